/*
 * Resolves reference URIs to data sources registered under the exact URI string. It falls back to
 * the IAIK default dereferencer for URIs that were not registered. Each dereference opens a new
 * stream from the source.
 */
package pl.pelritec.procertum.xades;

import iaik.xml.crypto.utils.URIDereferencerImpl;

import java.io.IOException;
import java.util.HashMap;

import javax.xml.crypto.Data;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;

import pl.pelritec.procertum.util.SignableDataSource;

class ReferenceDataDereferencer extends URIDereferencerImpl {
    /**
     * Keyed by the exact string that URIReference.getURI returns, with no normalisation.
     */
    private HashMap<String, SignableDataSource> referenceSources = new HashMap<String,SignableDataSource>();

    public ReferenceDataDereferencer() {
    }

    public void registerReferenceSource(String id, SignableDataSource source)
    {
        // Rejecting duplicates keeps each URI bound to a single source, so the data cannot change
        // after the first registration.
        if(referenceSources.containsKey(id))
        {
            throw new IllegalArgumentException("Duplicated reference URI in ReferenceDataSource collection. URI: " + id);
        }
        referenceSources.put(id,source);
    }

    @Override
    public Data dereference(URIReference uriRef, XMLCryptoContext context) throws URIReferenceException {

        SignableDataSource referenced = referenceSources.get(uriRef.getURI());
        if(null == referenced)
        {
            //pomimo, ze nie mamy referencji zlecimy to naszemu rodzicowi
            return super.dereference(uriRef,context);
        }
        try {
            // IOException is wrapped because dereference may only throw URIReferenceException.
            return new OctetStreamData(referenced.getInputStream());
        } catch (IOException e)
        {
            //opakowanie w URIReferenceException
            throw new URIReferenceException(e);
        }
    }
}
