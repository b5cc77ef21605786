package iaik.xml.filter.impl.dsig;

import iaik.xml.crypto.dom.DOMNodeSetData;

import java.io.InputStream;
import java.util.Iterator;

import javax.xml.crypto.Data;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMURIReference;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Lets an XSLT transformer resolve URIs through the same URIDereferencer and crypto context that
 * are used for signature references.
 */
public class URIResolverImpl implements URIResolver {

  private URIDereferencer dereferencer;
  private XMLCryptoContext context;
  private Document document;

  /**
   * Class Constructor.
   * 
   * @param dereferencer URIDereferencer
   * @param context XMLCryptoContext
   * @param document Document
   */
  public URIResolverImpl(URIDereferencer dereferencer, XMLCryptoContext context,
      Document document) {
    // Only the dereferencer is required. Context and document may be null and are passed on
    // unchanged.
    if (dereferencer == null) {
      throw new NullPointerException(
          "Argument 'dereferencer' can not be null");
    }
    
    this.dereferencer = dereferencer;
    this.context = context;
    this.document = document;
  }

  /**
   * A call back method for xslt transformer to resolve uri.
   * 
   * @param href String
   * @param base String
   * @return Source
   * @throws TransformerException
   */
  public Source resolve(String href, String base) throws TransformerException {
    // href is dereferenced as given: base is not applied, the type is null, and the document
    // serves as the here node.
    URIReferenceImpl dereferencerUri = new URIReferenceImpl(href, null, document);

    Data data;
    try {
      data = dereferencer.dereference(dereferencerUri, context);
    } catch (URIReferenceException e) {
      throw new TransformerException(e);
    }
    // Only the first node of a node set, in iteration order, becomes the source. An empty set
    // yields an empty DOMSource.
    if (data instanceof iaik.xml.crypto.dom.DOMNodeSetData) {
      Iterator di = ((DOMNodeSetData) data).iterator();
      if (di.hasNext()) {
        Node n = (Node) di.next();
        return new DOMSource(n);
      }
      return new DOMSource();

    } else if (data instanceof OctetStreamData) {
      InputStream is = ((OctetStreamData) data).getOctetStream();
      String uri = ((OctetStreamData) data).getURI();
      // The stream keeps the data's URI as its system id.
      return new StreamSource(is, uri);
    } else {
      // Any other result, including null from the dereferencer, is reported as unsupported.
      throw new TransformerException(
          "URIDereferencer " + dereferencer + " returned unsupported type "
              + data + ".");
    }
  }

  /**
   * Plain holder for the values handed to the dereferencer.
   */
  public class URIReferenceImpl implements javax.xml.crypto.dom.DOMURIReference {
    private String uri;
    private String type;
    private Node here;

    /**
     * Class Constructor.
     * 
     * @param uri String
     * @param type String
     * @param here Node
     */
    public URIReferenceImpl(String uri, String type, Node here) {
      this.uri = uri;
      this.type = type;
      this.here = here;
    }

    /**
     * Returns the URI.
     * 
     * @return the URI this object represents.
     */
    public String getURI() {
      return uri;
    }

    /**
     * Return the type.
     * 
     * @return type String
     */
    public String getType() {
      return type;
    }

    /**
     * get Here
     * 
     * @return Node
     */
    public Node getHere() {
      return here;
    }
  }

}
