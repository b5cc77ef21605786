package pl.pelritec.procertum.xades;

import iaik.xml.crypto.utils.URIDereferencerImpl;

import java.io.IOException;
import java.util.HashMap;

import javax.xml.crypto.Data;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.util.SignableDataSource;

/**
 * ReferenceDereferencer.java
 * 
 * The ReferenceDereferencer is used during the XMLSignature verification
 * process to retrieve the data referenced by XMLSignature's Reference URIs.
 * URIs registered in the referenceMap are read from the supplied data
 * sources, all other URIs are dereferenced the default way.
 */

class ReferenceDereferencer extends URIDereferencerImpl {
  private static final Logger log = LoggerFactory
      .getLogger(ReferenceDereferencer.class);

  /**
   * Keys are exact Reference URI strings with no normalisation, so "#a" and "a" are different
   * entries.
   */
  private HashMap<String, SignableDataSource> referenceMap;

  public ReferenceDereferencer() {
    referenceMap = new HashMap<String, SignableDataSource>();
  }

  public void addReference(String uri, SignableDataSource data) {
    log.debug("Dodawanie referencji '{}'", uri);
    // Registering the same URI again replaces the earlier data source.
    referenceMap.put(uri, data);
  }

  /**
   * Dereferences the passed URIReference.
   * 
   * 
   * @param uriReference
   *          the URIReference to be dereferenced
   * @param context
   *          the XMLCryptoContext
   * @return the resulting Data object
   * @throws URIReferenceException
   *           if the data cannot be read
   */
  public Data dereference(URIReference uriReference, XMLCryptoContext context)
      throws URIReferenceException {
    log.debug("Pobieranie danych wskazywanych przez URI: '{}'",
        uriReference.getURI());
    // URIs with no registered source fall through to the default dereferencing below.
    SignableDataSource sourceData = referenceMap.get(uriReference.getURI());

    if (null == sourceData) {
      log.debug("Dane pobierane z domyślnego źródła danych");
      return super.dereference(uriReference, context);
    }

    log.debug("Dane pobierane z przekazanego przez wywołującego źródła danych");
    try {
      // The data is returned as raw octets, so any transforms start from a byte stream, not a node
      // set; a read failure surfaces as URIReferenceException.
      return new OctetStreamData(sourceData.getInputStream());
    } catch (IOException e) {
      throw new URIReferenceException(e);
    }

  }

}
