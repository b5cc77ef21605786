/*
 * Base for elements pairing a DigestMethod child with a DigestValue child. The two children are
 * handed to the DOMStructure machinery through getChildStructures for marshalling and filled back
 * through putChildStructure during unmarshalling. The digest value may start empty and be computed
 * later from a stream with the stored digest method.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.DigestMethod;

import org.w3c.dom.Node;

public abstract class DigestAlgAndValueType extends DOMStructure {

  protected DigestMethodImpl digestMethod_;

  protected DigestValueImpl digestValue_;

  protected DigestAlgAndValueType(Node node) {
    super(node);
  }

  /**
   * Starts with an empty digest value, to be filled by calculateAndAppendDigestValue.
   */
  protected DigestAlgAndValueType(DigestMethodImpl digestMethod) {
    if (digestMethod == null) {
      throw new NullPointerException("Argument 'digestMethod' must not be null");
    }

    digestMethod_ = digestMethod;
    digestValue_ = new DigestValueImpl();
  }

  protected DigestAlgAndValueType(DigestMethodImpl digestMethod, byte[] digestValue) {
    if (digestMethod == null) {
      throw new NullPointerException("Argument 'digestMethod' must not be null");
    }

    digestMethod_ = digestMethod;

    if (digestValue == null) {
      throw new NullPointerException("Argument 'digestValue' must not be null");
    }

    digestValue_ = new DigestValueImpl(digestValue);
  }

  public DigestMethod getDigestMethod() {
    return digestMethod_;
  }

  public byte[] getDigestValue() {
    return (digestValue_ != null) ? digestValue_.getDigestValue() : null;
  }

  /**
   * Appends method then value to the superclass's list, skipping any still null, so the marshalled
   * order is DigestMethod before DigestValue.
   */
  protected List getChildStructures() {
    List result = super.getChildStructures();
    if (digestMethod_ != null) {
      result.add(digestMethod_);
    }

    if (digestValue_ != null) {
      result.add(digestValue_);
    }

    return result;
  }

  /**
   * Children of other types are handled only by the superclass.
   */
  protected void putChildStructure(DOMStructure structure) {
    super.putChildStructure(structure);
    if (structure instanceof DigestMethod) {
      digestMethod_ = (DigestMethodImpl) structure;
      return;
    }
    if (structure instanceof DigestValueImpl) {
      digestValue_ = (DigestValueImpl) structure;
      return;
    }
  }

  /**
   * The digest comes wholly from the digest method, which reads the stream to its end.
   */
  public byte[] calculateDigestValue(InputStream is, XMLCryptoContext context) throws IOException {
    return digestMethod_.calculateDigestValue(is);
  }

  /**
   * Computes only while no value is present, so repeated calls keep the first value and leave
   * later streams unread.
   */
  public void calculateAndAppendDigestValue(DOMCryptoContext context, InputStream is) throws IOException, MarshalException {
    if (digestValue_.getDigestValue() == null) {
      byte[] digestValue = calculateDigestValue(is, context);
      digestValue_.appendValue(context, digestValue);
    }
  }

  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("  " + getLocalName() + ":\n");
    buffer.append("    DigestMethod : " + getDigestMethod().getAlgorithm() + "\n");
    buffer.append("    DigestValue : ");
    try {
      // An encoding IOException is printed and its text appended in place of the value.
      buffer.append(DOMUtils.bytesToBase64String(getDigestValue(), new byte[0]) + "\n");
    }
    catch (IOException e) {
      e.printStackTrace();
      buffer.append(e);
    }
    return buffer.toString();
  }

}
