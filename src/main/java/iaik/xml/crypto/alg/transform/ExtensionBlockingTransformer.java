/*
 * A Xalan transformer, built on the stylesheet of an existing transformer, that refuses XSLT
 * extensions: extension elements are reported as unavailable, while availability checks for
 * extension functions and calls to them throw a TransformerException.
 */
package iaik.xml.crypto.alg.transform;

import java.util.Vector;

import javax.xml.transform.TransformerException;

import org.apache.xalan.transformer.TransformerImpl;
import org.apache.xpath.functions.FuncExtFunction;

final class ExtensionBlockingTransformer extends org.apache.xalan.transformer.TransformerImpl {

  ExtensionBlockingTransformer(TransformerImpl source) {
    super(source.getStylesheet());
  }

  public boolean elementAvailable(String ns, String localName) {
    return false;
  }

  public boolean functionAvailable(String ns, String localName) {
      throw sneakyThrow(new TransformerException("Extensions are insecure: " + ns + ":" + localName));
  }

  public Object extFunction(String ns, String funcName, Vector argVec, Object methodKey) {
      throw sneakyThrow(new TransformerException("Extensions are insecure" + ns + ":" + funcName));
  }

  public Object extFunction(FuncExtFunction extFunction, Vector argVec) {
      throw sneakyThrow(new TransformerException("Extensions are insecure " + extFunction.getNamespace() + ":" +
          extFunction.getFunctionName()));
  }

  /**
   * Throws the given checked exception from a method that does not declare it.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to the erased type T is unchecked, so the checked exception passes out unchanged;
    // the RuntimeException return type only lets callers write throw sneakyThrow(...).
    throw (T) thrown;
  }
}
