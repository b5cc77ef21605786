package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.Debug;
import iaik.xml.crypto.utils.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.XMLSignContext;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This is the base class for all Transforms type elements.
 *
 */
public abstract class TransformsType extends DOMStructure {
  
  /**
   * The transforms.
   */
  protected List transforms_;

  /**
   * The applied transforms, or null if there are none.
   */
  protected List appliedTransforms_;


  /**
   * Instantiates a new <code>TransformsType</code> from the given DOM node.
   * 
   * @param node The node to instantiate from.
   */
  protected TransformsType(Node node) {
    super(node);
  }
  

  /**
   * Instantiates a new <code>TransformsType</code> with a given list of transforms.
   * 
   * @param transforms The list of transforms this <code>TransformsType</code> will hold.
   */
  protected TransformsType(List transforms) {
    this.transforms_ =
      Utils.copyList(transforms, TransformImpl.class, "transforms", false, false);
  }


  /**
   * Instantiates a new <code>TransformsType</code> with a given list of applied transforms and a list of transforms.
   * 
   * @param appliedTransforms The list of applied transforms this <code>TransformsType</code> will hold.
   * @param transforms The list of transforms this <code>TransformsType</code> will hold.
   */
  protected TransformsType(List appliedTransforms, List transforms) {
    this.appliedTransforms_ =
      Utils.copyList(appliedTransforms, TransformImpl.class, "appliedTransforms", true, true);
    this.transforms_ =
      Utils.copyList(transforms, TransformImpl.class, "transforms", true, true);
  }


  /**
   * Returns the applied transforms followed by the transforms.
   * 
   * @return An unmodifiable list of all transforms.
   */
  public List getTransforms() {
    // The result is a fresh list, so later changes to either field do not show in it.
    List retVal = new ArrayList();
    if (this.appliedTransforms_ != null) {
      retVal.addAll(this.appliedTransforms_);
    }
    retVal.addAll(this.transforms_);
    return Collections.unmodifiableList(retVal);
  }


  /**
   * @see iaik.xml.crypto.dom.DOMStructure#getLocalName()
   */
  public String getLocalName() {
    return "Transforms";
  }


  /**
   * @see iaik.xml.crypto.dom.DOMStructure#getChildStructures()
   */
  protected List getChildStructures() {
    // Applied transforms come before pending ones, and this fixes their order as child elements.
    List retVal = super.getChildStructures();
    if (this.appliedTransforms_ != null) {
      retVal.addAll(this.appliedTransforms_);
    }
    retVal.addAll(this.transforms_);
  
    return retVal;
  }
  

  /**
   * @see iaik.xml.crypto.dom.DOMStructure#marshal(javax.xml.crypto.dom.DOMCryptoContext, org.w3c.dom.Node, org.w3c.dom.Node)
   */
  public Node marshal(
    DOMCryptoContext context, Node previousSibling, Node nextSibling)
    throws MarshalException {

    // The limit comes from this context property and must be an Integer, or the cast throws
    // ClassCastException. Applied and pending transforms both count, and a null list counts as
    // zero. With a limit of 3, two applied plus two pending transforms give 4 and fail here.
    Object maxNumOfTransforms = context.getProperty("iaik.xml.crypto.dsig.TransformsType.maxNumOfTransforms");
    if (maxNumOfTransforms != null) {
      int num = ((this.transforms_ == null) ? 0 : this.transforms_.size()) + 
        ((this.appliedTransforms_ == null) ? 0 : this.appliedTransforms_.size());
      if (num > ((Integer)maxNumOfTransforms).intValue()) {
        throw new MarshalException("Denial of Service suspected as the Number of Transforms \"" + num + "\" exceeded maximum number of transforms \"" + ((Integer)maxNumOfTransforms).intValue() + "\"");
      }
    }
    
    return super.marshal(context, previousSibling, nextSibling);
  }


  /**
   * @see iaik.xml.crypto.dom.DOMStructure#unmarshalStructures(org.w3c.dom.NodeList, javax.xml.crypto.dom.DOMCryptoContext)
   */
  protected void unmarshalStructures(NodeList childNodes, DOMCryptoContext context)
    throws MarshalException {

    super.unmarshalStructures(childNodes, context);

    // The check runs after super, so parsed children have already been put into transforms_
    // through putChildStructure. Only that list is counted here, not appliedTransforms_.
    Object maxNumOfTransforms = context.getProperty("iaik.xml.crypto.dsig.TransformsType.maxNumOfTransforms");
    if (maxNumOfTransforms != null) {
      if (this.transforms_.size() > ((Integer)maxNumOfTransforms).intValue()) {
        throw new MarshalException("Denial of Service suspected as the Number of Transforms \"" + this.transforms_.size() + "\" exceeded maximum number of transforms \"" + ((Integer)maxNumOfTransforms).intValue() + "\"");
      }
    }
  }


  /**
   * @see iaik.xml.crypto.dom.DOMStructure#putChildStructure(iaik.xml.crypto.dom.DOMStructure)
   */
  protected void putChildStructure(DOMStructure structure) {
    // Children of any other type are ignored.
    if (structure instanceof TransformImpl) {
      this.transforms_.add(structure);
    }
  }


  /**
   * Applies all transforms to incoming data.
   * 
   * @param output The incoming data.
   * @param context The context.
   * @return The transformed data.
   * @throws TransformException Is thrown if transformation fails.
   */
  public Data applyTransforms(XMLCryptoContext context, Data output)
    throws TransformException {

    // check for debugging mode
    OutputStream out = Debug.getOutputStreamFrom(context);
    OutputStreamWriter writer = null;
    int count = 0;
    
    // Only transforms_ is run. appliedTransforms_ are kept for marshalling and getTransforms, but
    // they are not applied again.
    ListIterator transformIterator = this.transforms_.listIterator();
    
    // wrap the data before the first transform if needed
    output = NodeSetData2OctetStreamDataExpatiator.wrapNodeSetData(
      this, transformIterator, output, context);
      
    while (transformIterator.hasNext()) {
      TransformImpl transform = (TransformImpl)transformIterator.next();
      // check if in debugging mode
      if (out != null) {
        // A new writer per transform is flushed but never closed, so out stays open for later
        // writes. Without the flush, the buffered text would not reach out.
        writer = new OutputStreamWriter(out);
        count++;
        try {
          writer.write("==================================" +
            "========================================\n");
          writer.write(
            "Transform " + count + " (" + transform.getAlgorithm() + ")" + "\n");
          writer.write(transform.toString() + "\n");
          writer.flush();
        } catch (IOException iox) {
          Debug.topLevelLog("Failed to write to debug output stream. " + 
            iox.getMessage()); 
        }
      } // end check if in debugging mode 
      // Each result feeds the next transform, so output is reassigned in list order.
      output = transform.transform(output, context);
      // check if in debugging mode
      if (out != null) {
        try {
          // Debug.data returns the Data to continue with, and it replaces output so the next
          // transform sees it.
          output = Debug.data(output, out);
        } catch (IOException iox) {
          Debug.topLevelLog("Failed to write to debug output stream. " + 
            iox.getMessage()); 
        }
      }
      
      // wrap the transformed data if needed
      output = NodeSetData2OctetStreamDataExpatiator.wrapNodeSetData(
        this, transformIterator, output, context);
    } // end while loop
  
    // done with debugging output
    if (out != null) {
      writer = new OutputStreamWriter(out);
      try {
        writer.write("==================================" +
          "========================================\n");
        writer.flush();
      } catch (IOException iox) {
        Debug.topLevelLog("Failed to write to debug output stream. " + 
          iox.getMessage()); 
      }
    }

    // With a sign context, data still wrapped after the last transform is turned into octet-stream
    // data before returning. Other contexts get the wrapper back as it is.
    if (context instanceof XMLSignContext) {
      if (output instanceof NodeSetData2OctetStreamDataExpatiator) {
        output = ((NodeSetData2OctetStreamDataExpatiator)output).expatiateNodeSetData2OctetstreamData((XMLSignContext)context, true);
      }
    }

    return output;
  }

}
