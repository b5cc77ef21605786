/*
 * Embeds and reads long-term validation data in signed PDFs using iText with IAIK and Bouncy
 * Castle types. extendSignature writes caller-supplied certificates, CRLs and OCSP responses as
 * stream objects. collectSignatureData records them per signature in a SignatureStore.
 * writeValidationArrays merges them into the DSS arrays, and writeVriEntries adds one VRI
 * dictionary per signature, keyed by the uppercase hex SHA-1 of its /Contents bytes. The
 * getDSSFromPDF overloads read those streams back, from the DSS arrays or from one signature's VRI
 * entry found by the same key. addSignatureTimestamp patches a timestamp into the single
 * signature's CMS in place, and the remaining methods extract a signature's /Contents or
 * /ByteRange-covered bytes.
 */
package pl.pelritec.signature;

import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfDate;
import com.lowagie.text.pdf.PdfDeveloperExtension;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfIndirectReference;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfStream;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.TSAClientBouncyCastle;

import iaik.asn1.DerCoder;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.ContentInfo;
import iaik.cms.SignedData;
import iaik.cms.SignerInfo;
import iaik.smime.attributes.SignatureTimeStampToken;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.Response;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ocsp.ResponseBytes;

public class ValidationPolicyChecker
{
	/**
	 * Returns the offset of the first occurrence of what in where, or -1. Example: where
	 * {5,2,3,2,3} and what {2,3} give 1. what must be non-empty because what[0] is read; if it is
	 * longer than where, the loop never runs and -1 results.
	 */
	public static int findPositionOfBytes(byte[] where, byte[] what)
	{
		byte[] tmp = new byte[what.length];
		
		for (int x = 0; x <= (where.length-what.length); x++)
		{
			// A cheap first-byte check comes before copying a whole candidate window into tmp and
			// comparing it.
			if (what[0] == where[x])
			{
				System.arraycopy(where, x, tmp, 0, tmp.length);
				
				if (Arrays.equals(what, tmp) )
					return x;
			}
		}
		
		return -1;
	}
	
    /**
     * Adds an RFC 3161 timestamp token as an unsigned attribute to each signer of the document's
     * only signature, then writes the PDF to output. The new CMS is written over the old hex text
     * of /Contents, so no other byte of the file moves. The raw token of each signer also goes to
     * timestampData when that stream is not null.
     */
    public static void addSignatureTimestamp(InputStream input, OutputStream output, OutputStream timestampData, String tsaURI) throws Exception, CMSException, IOException, NoSuchAlgorithmException
    {
        PdfReader reader = null;
        
        try
        {
            // The whole file is kept in memory because the patched result is written back from
            // this array rather than through iText.
            byte[] pdfBytes = IOUtils.toByteArray(input);  
            reader = new PdfReader(pdfBytes);
            AcroFields acro = reader.getAcroFields(); 
            // Exactly one signed field is required; zero or several raise IllegalArgumentException
            // before any network call.
            ArrayList<?> sigNames = new ArrayList<>(acro.getSignedFieldNames());
            
            if (sigNames.size() == 0)
            	throw new IllegalArgumentException("iText: No signatures found in PDF Document");
            
            if (sigNames.size() > 1)
            	throw new IllegalArgumentException("iText: More than one signature found in PDF Document");
            
            byte[] contents = null;
            byte[] b64contents = null;
            int signaturePos = -1;
            
            PdfDictionary dic = acro.getSignatureDictionary(sigNames.get(0).toString());
            
            for (Iterator<?> iter = dic.getKeys().iterator(); iter.hasNext();)
            {
                Object value = iter.next();
                PdfObject pdfobj = dic.getDirectObject((PdfName) value);
                
                // /Contents is stored in the file as a hex string, so its decoded bytes are
                // re-encoded to hex to find their literal text in pdfBytes. Bouncy Castle's
                // encoder yields lowercase digits, and the byte search is case-sensitive.
                if (value.toString().equals("/Contents") && pdfobj instanceof PdfString)
                {
                    contents = ((PdfString) pdfobj).getBytes();
                    b64contents = org.bouncycastle.util.encoders.Hex.encode(contents);
                    signaturePos = findPositionOfBytes(pdfBytes, b64contents);
                    break;
                }
            }
            
            // Reached when there is no string /Contents or when its hex text does not appear in
            // the file.
            if (signaturePos == -1)
            	throw new IllegalStateException("iText: Cannot find signature in bytes of PDF file");
            
            SignedData signedData = null;
            // The decoded /Contents is parsed as a CMS ContentInfo whose content is SignedData.
            ContentInfo blah = new ContentInfo(new ByteArrayInputStream(contents));
            signedData = new SignedData(blah.getContentInputStream());
            
            SignerInfo[] signers = signedData.getSignerInfos();
            
            for (SignerInfo signer : signers)
            {
                // The message imprint is the SHA-1 of the signer's signature value, which is what
                // a signature timestamp covers.
                byte[] digest = MessageDigest.getInstance("SHA-1").digest(signer.getSignatureValue());
                
                // One TSA request is made per signer. A failing request propagates out, and
                // nothing reaches output.
                TSAClientBouncyCastle tspClient = new TSAClientBouncyCastle(tsaURI);
                byte[] tsresponse = tspClient.getTimeStampToken(null, digest);
                
                // With several signers, the tokens are written back to back to the same stream.
                if (timestampData != null)
                    IOUtils.write(tsresponse, timestampData);
                
                SignatureTimeStampToken rfc3161TimestampToken = null;
                rfc3161TimestampToken = new SignatureTimeStampToken(DerCoder.decode(tsresponse));
                // Unsigned attributes are not covered by the signer's signature, so adding one
                // leaves the existing signature value valid.
                signer.addUnSignedAttribute(new Attribute(rfc3161TimestampToken));
            }
         
            // Re-encoding the changed SignedData gives the new /Contents value, hex-encoded to
            // match the text it replaces.
            blah = new ContentInfo(signedData);
            byte[] p7 = org.bouncycastle.util.encoders.Hex.encode(blah.getEncoded());
            
            // The new hex text must fit in the span the old text occupied; if it is shorter, the
            // bytes after it stay as they were.
            if (b64contents.length < p7.length)
            	throw new IllegalArgumentException("iText: This PDF document doesn't allow to add more timestamps to signature");

            // Overwriting in place keeps the file length and every /ByteRange offset unchanged.
            System.arraycopy(p7, 0, pdfBytes, signaturePos, p7.length);
            IOUtils.write(pdfBytes, output);
        }
        finally
        {
        	if (reader != null)
        		reader.close();
        }
    }
    
    /**
     * Starts the recursive walk over signatures and their earlier revisions with no revision yet
     * processed.
     */
    private static void collectSignatureData(PdfReader reader, PdfStamper stamper, SignatureStore store)
            throws IOException, CRLException, CertificateEncodingException
    {
        collectSignatureDataRecursive(reader, stamper, store, null, new ArrayList<String>());
    }
    
    
    /**
     * Turns a Bouncy Castle BasicOCSPResp into a full OCSPResp via its encoding; an IOException
     * from encoding is rethrown unchecked.
     */
    private static final org.bouncycastle.cert.ocsp.OCSPResp wrapOcspResponse(final org.bouncycastle.cert.ocsp.BasicOCSPResp resp)
    {
        try
        {
            return buildBasicOcspResponse(resp.getEncoded());
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Wraps DER-encoded basic response bytes in an OCSPResponse with status 0, the successful
     * status, and the id-pkix-ocsp-basic response type. Every OCSP response written here takes
     * this full form.
     */
    private static final org.bouncycastle.cert.ocsp.OCSPResp buildBasicOcspResponse(final byte[] resp)
    {
        final org.bouncycastle.asn1.ocsp.OCSPResponse basicResp = new org.bouncycastle.asn1.ocsp.OCSPResponse(new org.bouncycastle.asn1.ocsp.OCSPResponseStatus(0),
                new ResponseBytes(org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers.id_pkix_ocsp_basic, new org.bouncycastle.asn1.DEROctetString(resp)));
        return new org.bouncycastle.cert.ocsp.OCSPResp(basicResp);
    }
    
    /**
     * For each name in store.inputObjects, the signature is registered and its objects written
     * once the current reader's revision ends at that signature. Otherwise the method recurses
     * into the revision that signature signed, where it covers the whole document.
     * checkedRevisions is shared by all levels and keeps a revision from being processed twice,
     * since every level loops over all names again.
     */
    @SuppressWarnings("unchecked")
    private static void collectSignatureDataRecursive(PdfReader reader, PdfStamper stamper, 
    				SignatureStore store, PdfDictionary catalog, List<String> checkedRevisions)
            throws IOException, CRLException, CertificateEncodingException
    {
        AcroFields acro = reader.getAcroFields();

    	for(Map.Entry<String, Collection<Object>> entry : store.inputObjects.entrySet())
    	{
    		String signatureName = entry.getKey();
    		
    		PdfDictionary sigDic = acro.getSignatureDictionary(signatureName);
            // Names that are not signed fields in this reader's revision are skipped, including
            // names not in the document at all.
            if (sigDic == null) continue;
    		
    		SignatureValidationData sigValData = new SignatureValidationData();
    		
    		if (acro.signatureCoversWholeDocument(signatureName))
    		{
    			// The revision number is turned into a string only to serve as the deduplication
    			// key.
    			String revision = Integer.toString(acro.getRevision(signatureName));
    			
    			if (checkedRevisions.contains(revision)) continue;
    			
    			store.signatureMap.put(signatureName, sigValData);
    			
    			// The raw /Contents bytes are stored because the VRI key is hashed from them
    			// later.
    			sigValData.signatureBlock = sigDic.get(PdfName.CONTENTS).getBytes();
	    		
	    		Collection<Object> inputObjects = entry.getValue();
	    		
	    		// A null collection still registers the signature, which then gets a VRI entry
	    		// with empty arrays.
	    		if (inputObjects != null)
		    		for(Object inputObject : inputObjects)
					{
						// Each object is written as its own stream at a fresh indirect reference
						// and added to the matching DSS-level array in the store. It is also
						// recorded per signature so that writeVriEntries can place it in that
						// signature's arrays.
						if (inputObject instanceof org.bouncycastle.cert.ocsp.BasicOCSPResp)
						{
							org.bouncycastle.cert.ocsp.BasicOCSPResp ocspResp = (org.bouncycastle.cert.ocsp.BasicOCSPResp) inputObject;
				            
							PdfIndirectReference ref = stamper.getWriter().getPdfIndirectReference();
				            PdfStream str = new PdfStream(wrapOcspResponse(ocspResp).getEncoded());
				            stamper.getWriter().addToBody(str, ref, false);
				            store.ocspsArray.add(ref);
				            
				            sigValData.objectRefs.put(ocspResp, ref);
						}
						else if (inputObject instanceof X509CRL)
						{
							X509CRL crl = (X509CRL) inputObject;
				            
							PdfIndirectReference ref = stamper.getWriter().getPdfIndirectReference();
				            PdfStream str = new PdfStream(crl.getEncoded());
				            stamper.getWriter().addToBody(str, ref, false);
				            store.crlsArray.add(ref);
				            
				            sigValData.objectRefs.put(crl, ref);
						}
						else if (inputObject instanceof BasicOCSPResponse)
						{
							// IAIK basic responses are wrapped through their DER encoding the same
							// way; full IAIK OCSP responses below are written as they are.
							BasicOCSPResponse ocspResp = (BasicOCSPResponse) inputObject;
				            
							PdfIndirectReference ref = stamper.getWriter().getPdfIndirectReference();
				            PdfStream str = new PdfStream(buildBasicOcspResponse(ocspResp.getEncoded()).getEncoded());
				            stamper.getWriter().addToBody(str, ref, false);
				            store.ocspsArray.add(ref);
				            
				            sigValData.objectRefs.put(ocspResp, ref);
						}
						else if (inputObject instanceof OCSPResponse)
						{
							OCSPResponse ocspResp = (OCSPResponse) inputObject;
				            
							PdfIndirectReference ref = stamper.getWriter().getPdfIndirectReference();
				            PdfStream str = new PdfStream(ocspResp.getEncoded());
				            stamper.getWriter().addToBody(str, ref, false);
				            store.ocspsArray.add(ref);
				            
				            sigValData.objectRefs.put(ocspResp, ref);
						}
						else if (inputObject instanceof Certificate)
						{
							Certificate cert = (Certificate) inputObject;
				            
							PdfIndirectReference ref = stamper.getWriter().getPdfIndirectReference();
				            PdfStream str = new PdfStream(cert.getEncoded());
				            stamper.getWriter().addToBody(str, ref, false);
				            store.certsArray.add(ref);
				            
				            sigValData.objectRefs.put(cert, ref);
						}
						else
							throw new IllegalStateException("Unknown type of inputObject");
					}
	    		
	    		// The revision is marked only after all its objects are written, so an exception
	    		// leaves it unmarked.
	    		checkedRevisions.add(revision);
    		}
    		else
    		{
                catalog = reader.getCatalog();

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // extractRevision yields the document as this signature signed it. Parsing it with
                // a new PdfReader makes this signature cover the whole document on the next level.
                InputStream is = acro.extractRevision(signatureName);
                IOUtils.copy(is, baos);
                baos.close();
                is.close();

                // Objects still go into the current document's stamper; only the lookup uses the
                // older revision.
                collectSignatureDataRecursive(new PdfReader(baos.toByteArray()), stamper,
                		store, catalog, checkedRevisions);
    		}
    	}
    }
    
    /**
     * Create time stamped object
     */
    private static PdfIndirectReference addDateObject(PdfStamper stamper, Object obj) throws IOException
    {
    	// Writes a new dictionary holding only /TU, set to the current time in GMT, and returns
    	// its reference. Each call creates a separate object.
    	PdfIndirectReference timeRef = stamper.getWriter().getPdfIndirectReference();
    	PdfDictionary datDic = new PdfDictionary();
    	
        PdfDate date = new PdfDate(Calendar.getInstance(TimeZone.getTimeZone("GMT")));
        datDic.put(new PdfName("TU"), date);
        stamper.getWriter().addToBody(datDic, timeRef, false);
       
        return timeRef;
    }
    
    private static void writeValidationArrays(SignatureStore store, PdfStamper stamper, 
    		PdfDictionary dss) throws IOException
    {
        // The DSS-level arrays are added only when non-empty. They hold the references of every
        // signature processed in this run, followed by those the DSS already held.
        if (store.crlsArray.size() > 0)
        {
        	// getPdfObject returns entries as stored, so indirect references to earlier streams
        	// are copied rather than the streams themselves.
        	PdfArray existing = dss.getAsArray(ValidationData.OBJECT_CRLS);
        	if (existing != null)
        		for (int i = 0; i < existing.size(); i++)
        			store.crlsArray.add(existing.getPdfObject(i));
        	// The merged array becomes a new indirect object and replaces the DSS entry's previous
        	// value.
        	PdfIndirectReference crlsArrayRef = stamper.getWriter().getPdfIndirectReference();
            stamper.getWriter().addToBody(store.crlsArray, crlsArrayRef, false);
            dss.put(ValidationData.OBJECT_CRLS, crlsArrayRef);
        }

        if (store.ocspsArray.size() > 0)
        {
        	// Same merge as for CRLs, applied to the OCSP references.
        	PdfArray existing = dss.getAsArray(ValidationData.OBJECT_OCSPS);
        	if (existing != null)
        		for (int i = 0; i < existing.size(); i++)
        			store.ocspsArray.add(existing.getPdfObject(i));
        	PdfIndirectReference ocspsArrayRef = stamper.getWriter().getPdfIndirectReference();
            stamper.getWriter().addToBody(store.ocspsArray, ocspsArrayRef, false);
            dss.put(ValidationData.OBJECT_OCSPS, ocspsArrayRef);
        }

        if (store.certsArray.size() > 0)
        {
        	// Same merge again, for the certificate references.
        	PdfArray existing = dss.getAsArray(ValidationData.OBJECT_CERTIFCIATES);
        	if (existing != null)
        		for (int i = 0; i < existing.size(); i++)
        			store.certsArray.add(existing.getPdfObject(i));
        	PdfIndirectReference certsArrayRef = stamper.getWriter().getPdfIndirectReference();
            stamper.getWriter().addToBody(store.certsArray, certsArrayRef, false);
            dss.put(ValidationData.OBJECT_CERTIFCIATES, certsArrayRef);
        }
    }

    /**
     * For each signature registered by collectSignatureData, puts into vri a dictionary keyed by
     * the uppercase hex SHA-1 of its /Contents bytes; the 20-byte digest gives a 40-character
     * name. An existing VRI entry with the same key is replaced.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
	private static void writeVriEntries(SignatureStore store, PdfStamper stamper, PdfDictionary vri) 
    		throws IOException, NoSuchAlgorithmException
    {
        for (Map.Entry<String, SignatureValidationData> entry : store.signatureMap.entrySet())
        {
        	SignatureValidationData sigValData = entry.getValue();
        	
            MessageDigest outer = MessageDigest.getInstance("SHA-1");
            byte[] outerDg = outer.digest(sigValData.signatureBlock);
            String outerDigKey = new String(Hex.encodeHex(outerDg)).toUpperCase();
    		
    		PdfDictionary sigValDic = new PdfDictionary();
    		PdfIndirectReference sigValRef = stamper.getWriter().getPdfIndirectReference();
    		
    		// Each validation object adds its reference to the matching array and maps a name to a
    		// fresh /TU date object. The name is the uppercase hex SHA-1 of the object's own
    		// signature value.
    		Set<?> entrySet = sigValData.objectRefs.entrySet();
    		
    		PdfArray crlsArray = new PdfArray();
    		PdfArray ocspArray = new PdfArray();
    		PdfArray certsArray = new PdfArray();
    		
    		for(Map.Entry en : (Set<Map.Entry>) entrySet)
    		{
    			Object object = en.getKey();
    			// The date object is created before the type check, so an unsupported object has
    			// already added it to the body when the exception is thrown.
    			PdfIndirectReference dateRef = addDateObject(stamper, object);
    			
                MessageDigest inner = MessageDigest.getInstance("SHA-1");
                byte[] innerDg = null;
				
                // The digest is taken over getSignature, the signature bits of the response, CRL
                // or certificate, not over the whole encoding.
                if (object instanceof org.bouncycastle.cert.ocsp.BasicOCSPResp)
				{
					innerDg = inner.digest(((org.bouncycastle.cert.ocsp.BasicOCSPResp)object).getSignature());
					ocspArray.add((PdfObject) en.getValue());
				}
				else if (object instanceof BasicOCSPResponse)
				{
					innerDg = inner.digest(((BasicOCSPResponse)object).getSignature());
					ocspArray.add((PdfObject) en.getValue());
				}
				else if (object instanceof X509CRL)
				{
					innerDg = inner.digest(((X509CRL)object).getSignature());
					crlsArray.add((PdfObject) en.getValue());
				}
				else if (object instanceof OCSPResponse)
				{
					// Full IAIK OCSP responses are keyed by the signature of their basic response;
					// any other response type is rejected.
					Response response = ((OCSPResponse) object).getResponse();
					
					if (response instanceof BasicOCSPResponse)
					{
						innerDg = inner.digest(((BasicOCSPResponse)response).getSignature());
						ocspArray.add((PdfObject) en.getValue());
					}
					else
						throw new IllegalStateException("Unknown type of inputObject");
				}
				else if (object instanceof X509Certificate)
				{
					innerDg = inner.digest(((X509Certificate)object).getSignature());
					certsArray.add((PdfObject) en.getValue());
				}
				else
					throw new IllegalStateException("Unknown type of inputObject");
				
				String innerDigKey = new String(Hex.encodeHex(innerDg)).toUpperCase();
				
    			// Two objects with the same signature value produce the same name, and the later
    			// date reference replaces the earlier one.
    			sigValDic.put(new PdfName(innerDigKey), dateRef);
    		}
    		
    		// All three arrays are always written, even when empty, each as its own indirect
    		// object.
    		PdfIndirectReference tmp = stamper.getWriter().getPdfIndirectReference();
    		stamper.getWriter().addToBody(crlsArray, tmp, false);
    		sigValDic.put(ValidationData.OBJECT_CRL, tmp);

    		tmp = stamper.getWriter().getPdfIndirectReference();
    		stamper.getWriter().addToBody(ocspArray, tmp, false);
    		sigValDic.put(ValidationData.OBJECT_OCSP, tmp);
    		
    		tmp = stamper.getWriter().getPdfIndirectReference();
    		stamper.getWriter().addToBody(certsArray, tmp, false);
    		sigValDic.put(ValidationData.OBJECT_CERTIFCIATE, tmp);
    		
    		// The dictionary is written at the reference reserved before the loop, once all its
    		// entries are set.
    		stamper.getWriter().addToBody(sigValDic, sigValRef, false);

    		vri.put(new PdfName(outerDigKey), sigValRef);
        }
    }

    /**
     * Collection must run first so the store holds every written reference; then the DSS arrays
     * are merged and the VRI entries are added. An existing DSS and VRI are reused, and new ones
     * get /Type /DSS or /VRI. Each is then written again as a new object, and the catalog is
     * pointed at it.
     */
    @SuppressWarnings("unchecked")
	public static void extendSignature(PdfReader reader, PdfStamper stamper, Map<String, Collection<Object>> certs) 
    		throws IOException, NoSuchAlgorithmException, CRLException, CertificateEncodingException
    {
    	SignatureStore store = new SignatureStore();
    	store.inputObjects = certs;

        collectSignatureData(reader, stamper, store);

        /*
         * DSS 
         */
        
        PdfDictionary catalog = reader.getCatalog();

        PdfDictionary dss = null;
        PdfObject dssObj = catalog.getDirectObject(ValidationData.OBJECT_DSS);
        
        // getDirectObject resolves an indirect /DSS; a value that is not a dictionary makes this
        // cast throw ClassCastException.
        if (dssObj != null)
        	dss = (PdfDictionary) dssObj;
        else
        	dss = new PdfDictionary(ValidationData.OBJECT_DSS);
   
        PdfDictionary vri = null;
        PdfObject vriObj = dss.getDirectObject(ValidationData.OBJECT_VRI);
        
        if (vriObj != null)
        	vri = (PdfDictionary) vriObj;
        else
        	vri = new PdfDictionary(ValidationData.OBJECT_VRI);
        
        writeValidationArrays(store, stamper, dss);
       
        writeVriEntries(store, stamper, vri);

        // The VRI is written only after writeVriEntries has filled it, so the body object holds
        // its final entries.
        PdfIndirectReference vriRef = stamper.getWriter().getPdfIndirectReference();
        stamper.getWriter().addToBody(vri, vriRef, false);

        dss.put(ValidationData.OBJECT_VRI, vriRef);

        PdfIndirectReference dssRef = stamper.getWriter().getPdfIndirectReference();
        stamper.getWriter().addToBody(dss, dssRef, false);

        catalog.put(ValidationData.OBJECT_DSS, dssRef);
        
        // Registers the ADBE developer extension at level 5 on base version 1.7.
        PdfDeveloperExtension LTV_EXTENSION = new PdfDeveloperExtension(
        		PdfName.ADBE, new PdfName("1.7"), 5);
        
        stamper.getWriter().addDeveloperExtension(LTV_EXTENSION);
        // The catalog is re-added at its own reference so the new /DSS entry and the extension are
        // part of the output.
        stamper.getWriter().addToBody(reader.getCatalog(), reader.getCatalog().getIndRef(), false);
    }

    /**
     * The stamper opens in append mode, and the version char '\0' keeps the header version. The
     * existing signed bytes are therefore kept, and the new objects follow as an incremental
     * update. Closing the stamper writes the output.
     */
    public static void extendSignature(InputStream input, OutputStream output, Map<String, Collection<Object>> certs) 
    		throws DocumentException, IOException, NoSuchAlgorithmException, CRLException, CertificateEncodingException
    {
    	PdfReader reader = null;
    	PdfStamper stamper = null;
    	
    	try
    	{
	        reader = new PdfReader(input);
	        stamper = new PdfStamper(reader, output, '\0', true);
	        
	        extendSignature(reader, stamper, certs);
    	}
    	finally
    	{
    		if (stamper != null)
    			stamper.close();
    	}
    }
    
    /**
     * Adds the bytes of each stream in the array stored under code to validationData, filed under
     * that same code. A missing array adds nothing, and entries that are not streams are skipped.
     */
    private static void collectStreamBytes(ValidationData validationData, PdfDictionary dss, PdfName code) throws IOException
    {
    	PdfArray array = dss.getAsArray(code);
    	
        if (array != null)
        {
            for (int i = 0; i < array.size(); i++)
            {
                PdfObject obj = array.getDirectObject(i);

                if (obj != null && obj instanceof PRStream)
                {
                    // PdfReader.getStreamBytes applies the stream's filters, so the decoded
                    // content is stored.
                    validationData.addBytesAs(PdfReader.getStreamBytes((PRStream) obj), code);
                }
            }
        }
    }
    
    /**
     * Returns null when the catalog has no /DSS or it is not a dictionary. Otherwise returns every
     * CRL, OCSP and certificate stream from the DSS-level arrays, possibly none.
     */
    public static ValidationData getDSSFromPDF(PdfReader reader) throws IOException
    {
    	PdfObject obj = reader.getCatalog().getDirectObject(ValidationData.OBJECT_DSS);
    	
    	if (obj == null)
    		return null;
    	
    	if (!(obj instanceof PdfDictionary))
    		return null;
    	
    	PdfDictionary dss = (PdfDictionary) obj;
    	ValidationData validationData = new ValidationData();
    
    	collectStreamBytes(validationData, dss, ValidationData.OBJECT_CRLS);
    	collectStreamBytes(validationData, dss, ValidationData.OBJECT_OCSPS);
    	collectStreamBytes(validationData, dss, ValidationData.OBJECT_CERTIFCIATES);
    	
    	return validationData;
    }
    
    public static ValidationData getDSSFromPDF(InputStream input) throws IOException
    {
    	return getDSSFromPDF(new PdfReader(input));
    }

    /**
     * Finds one signature's VRI entry by recomputing the key writeVriEntries uses, so the
     * /Contents bytes must be identical to those hashed at write time. Returns null when the DSS,
     * the VRI, the form fields, the signature or its entry is missing.
     */
    public static ValidationData getDSSFromPDF(PdfReader reader, String signatureName) 
    		throws IOException, NoSuchAlgorithmException
    {
    	PdfDictionary dss = reader.getCatalog().getAsDict(ValidationData.OBJECT_DSS);
    	
    	if (dss == null)
    		return null;
    	
    	PdfDictionary vri = dss.getAsDict(ValidationData.OBJECT_VRI);
    	
    	if (vri == null)
    		return null; 
    	
        AcroFields acro = reader.getAcroFields();
        
        if (acro == null)
        	return null; 
        
		PdfDictionary sigDic = acro.getSignatureDictionary(signatureName);
        
        if (sigDic == null) 
        	return null;
        
		byte[] signatureBlock = sigDic.get(PdfName.CONTENTS).getBytes();
        
        MessageDigest outer = MessageDigest.getInstance("SHA-1");
        byte[] outerDg = outer.digest(signatureBlock);
        
        String outerDigKey = new String(Hex.encodeHex(outerDg)).toUpperCase();
        
		PdfDictionary sigValDic = vri.getAsDict(new PdfName(outerDigKey));

		if (sigValDic == null)
			return null;
		
    	ValidationData validationData = new ValidationData();
    	
    	// The singular per-signature keys are read here, unlike the plural DSS-level arrays read
    	// by the other overload.
    	collectStreamBytes(validationData, sigValDic, ValidationData.OBJECT_CERTIFCIATE);
    	collectStreamBytes(validationData, sigValDic, ValidationData.OBJECT_CRL);
    	collectStreamBytes(validationData, sigValDic, ValidationData.OBJECT_OCSP);
    	
    	return validationData;
    }
    
    public static ValidationData getDSSFromPDF(InputStream input, String signatureName) 
    		throws IOException, NoSuchAlgorithmException
    {
    	return getDSSFromPDF(new PdfReader(input), signatureName);
    }
    
    /**
     * Writes the bytes covered by the /ByteRange of the first signed field, segment after segment,
     * which is the data that signature was computed over. Nothing is written when there is no
     * signed field or the first one has no /ByteRange.
     */
    public static void writeRangedPDF(File pdfInput, OutputStream output) throws IOException
    {
    	PdfReader reader = null;
    	
    	try
        {
    		byte[] pdfBytes = FileUtils.readFileToByteArray(pdfInput);
    		
    		reader = new PdfReader(pdfBytes);
            AcroFields acro = reader.getAcroFields(); 
            ArrayList<?> sigNames = new ArrayList<>(acro.getSignedFieldNames());
            
            PdfDictionary dic = null;

            if (sigNames.size() > 0)
            	for (int s = 0; s < sigNames.size(); s++)
	            {
            		dic = acro.getSignatureDictionary(sigNames.get(s).toString());
	                
	                Object[] keys = dic.getKeys().toArray();
	            
	                for (int i = 0; i < keys.length; i++)
	                {
	                    Object value = keys[i]; 
	                    PdfObject pdfobj = dic.getDirectObject((PdfName)value);
	            
	                    if (keys[i].toString().equals("/ByteRange"))
	                    {
	                        PdfArray range = (PdfArray) pdfobj;
	                        int ranges = range.size();
	                        
	                        // /ByteRange holds offset and length pairs, so [0 840 960 240] writes
	                        // bytes 0 to 839 and then 960 to 1199.
	                        for (int x = 0; x < ranges; x+=2)
	                        {
	                            int position = range.getAsNumber(x).intValue();
	                            int endposition = range.getAsNumber(x+1).intValue();
	                            
	                            // The length is compared with the bytes left after the offset,
	                            // which keeps position plus length within the file without int
	                            // overflow.
	                            if (position < 0 || endposition < 0 || position >= pdfBytes.length || endposition > pdfBytes.length - position)
	                            	throw new IOException("Out of PDF document size");

	                            byte[] saved = new byte[endposition];
	                            System.arraycopy(pdfBytes, position, saved, 0, saved.length);
	                            IOUtils.write(saved, output);
	                        }
	                    }
	                }

	                // only the ranges of the first signature are written
	                break;
	            }
        }
        finally
        {
            if (reader != null)
                reader.close();
        }
    }

	/**
	 * Returns the raw decoded bytes of the named signature's /Contents string. Throws
	 * IllegalStateException when the field or a string /Contents is missing.
	 */
	public static byte[] getSignatureFromPDF(byte[] pdfBytes, String signatureName) throws IOException
	{
		byte[] contents = null;
		PdfReader reader = null;
		PdfDictionary dic = null;
		
        reader = new PdfReader(pdfBytes);
        AcroFields acroField = reader.getAcroFields();
        
		dic = acroField.getSignatureDictionary(signatureName);
        
        if (dic == null)
        	throw new IllegalStateException("Cannot find signature named [" + signatureName + "] in PDF document");
        
        Object[] keys = dic.getKeys().toArray();
    
        for (int i = 0; i < keys.length; i++)
        {
            Object value = keys[i];
            PdfObject pdfobj = dic.getDirectObject((PdfName)value);
    
            if (keys[i].toString().equals("/Contents") && pdfobj instanceof PdfString)
            {
                contents = ((PdfString) pdfobj).getBytes();
            	break;
            }
        }

        if (contents == null)
        	throw new IllegalStateException("Cannot find signature named [" + signatureName + "] in PDF document");

        return contents;
	}
    
    /**
     * Same /ByteRange extraction as writeRangedPDF, but for the named signature and read from a
     * stream; an unknown name raises IllegalStateException.
     */
    public static void getSignedPartOfPDF(InputStream input, String signatureName, OutputStream output) throws IOException
    {
        PdfReader reader = null;
        
        try
        {
            byte[] pdfBytes = IOUtils.toByteArray(input);  
            reader = new PdfReader(pdfBytes);
            AcroFields acro = reader.getAcroFields(); 
            
            PdfDictionary dic = null;

	        dic = acro.getSignatureDictionary(signatureName);
	        
	        if (dic == null)
	        	throw new IllegalStateException("Cannot find signature named [" + signatureName + "] in PDF document");
	        
	        Object[] keys = dic.getKeys().toArray();
	    
	        for (int i = 0; i < keys.length; i++)
	        {
	            Object value = keys[i]; 
	            PdfObject pdfobj = dic.getDirectObject((PdfName)value);
	    
	            if (keys[i].toString().equals("/ByteRange"))
	            {
	                PdfArray range = (PdfArray) pdfobj;
	                int ranges = range.size();
	                
	                for (int x = 0; x < ranges; x+=2)
	                {
	                    int position = range.getAsNumber(x).intValue();
	                    int endposition = range.getAsNumber(x+1).intValue();
	                    
	                    // A segment outside the file raises IOException, while segments already
	                    // written to output stay written.
	                    if (position < 0 || endposition < 0 || position >= pdfBytes.length || endposition > pdfBytes.length - position)
	                    	throw new IOException("Out of PDF document size");
	                    
	                    byte[] saved = new byte[endposition];

	                    System.arraycopy(pdfBytes, position, saved, 0, saved.length);
	                    IOUtils.write(saved, output);
	                }
	            }
	        }
        }
        finally
        {
            if (reader != null)
                reader.close();
        }
    }
}
