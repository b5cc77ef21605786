/*
 * Builds the CMS attributes of one signer, either a SignerInfo or a CounterSignature, from a
 * signature policy's signer rules and from signing properties. addSignedAttributes first calls
 * addMandatedSignedAttributes to add content type, signing certificate (v1 or v2) and policy
 * identifier. It then adds the policy's other mandated signed attributes plus optional content
 * hints, signer declaration, commitment type and attribute certificate. addUnsignedAttributes and
 * addSignatureTimestamp time-stamp the signer's signature value, so they run once that value
 * exists. addCertificateRefs and addCertificateValues append chain data as unsigned attributes,
 * and the public helpers at the end read or strip unsigned attributes by OID.
 */
package pl.pelritec.procertum.signing;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.IA5String;
import iaik.asn1.NULL;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CMSContentType;
import iaik.cms.attributes.CounterSignature;
import iaik.cms.attributes.SigningTime;
import iaik.smime.attributes.SignatureTimeStampToken;
import iaik.smime.ess.ContentHints;
import iaik.smime.ess.SigningCertificate;
import iaik.smime.ess.SigningCertificateV2;
import iaik.tsp.TimeStampToken;
import iaik.x509.X509Certificate;
import iaik.x509.attr.AttributeCertificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.codec.EncoderException;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ets.attributes.CertificateValues;
import ets.attributes.CommitmentType;
import ets.attributes.CompleteCertificateRefs;
import ets.cms.attributes.SignaturePolicyId;
import pl.pelritec.pki.signpolicy.SignPolicyHash;
import pl.pelritec.pki.cms.attr.CertRefRequest;
import pl.pelritec.procertum.OidRegistry;
import pl.pelritec.procertum.ProcertumProperties;
import pl.pelritec.procertum.SigningProperties;
import pl.pelritec.procertum.certificatestore.CertificateStoreException;
import pl.pelritec.procertum.certificatestore.CertificateStoreFactory;
import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.ErrorCode;
import pl.pelritec.procertum.timestamp.TimeStampException;
import pl.pelritec.procertum.timestamp.TimeStampService;
import pl.pelritec.procertum.timestamp.TimeStampServiceFactory;
import pl.pelritec.procertum.util.Base64Codec;
import pl.pelritec.procertum.util.cert.CriticalExtensionChecker;
import pl.pelritec.procertum.util.internet.MimeHeaders;
import pl.pelritec.procertum.util.policy.PolicyRules;
import pl.pelritec.procertum.util.policy.RevocationRequirements;

/**
 * Every member is static and the only field is the logger, so calls share no state beyond the
 * signable object passed in.
 */
class SignerAttributes
{
	private static final Logger logger = LoggerFactory.getLogger(SignerAttributes.class);

	/**
	 * Dodaje obowiazkowe i wymagane podpisane atrybuty
	 * @param signable signatureToSign musi byc instancja SignerInfo lub CounterSignature
	 */
	static void addSignedAttributes(Object signable, SignPolicyHash policy, X509Certificate cert, SigningProperties props)
		throws CMSException, NoSuchAlgorithmException, CertificateException, SignatureException2, CodedException
	{
		logger.debug("Dodawanie atrybut\u00f3w podpisanych");
		// The type check runs before any work. The later instanceof branches only handle these two
		// types, so attributes built for any other type would never be attached.
		if (!(signable instanceof SignerInfo || signable instanceof CounterSignature))
			throw new IllegalArgumentException("signatureToSign must be instance of SignerInfo or CounterSignature");
		
		// Mandated attributes are added in their own call before the loop, which is why the loop
		// below skips the signing certificate, SigningCertificateV2 and policy id OIDs.
		addMandatedSignedAttributes(signable, policy, cert, props);
		
		// Set when the policy mandates content hints, so the optional content hint further down is
		// not added a second time.
		boolean shouldRemoveDefaultContentHints = false;
		try
		{
			Vector v;
			// The getter chain expects the policy to carry signer rules with a mandated signed
			// attribute list. Each listed OID must be one of the cases handled below, or signing
			// fails with SignatureException2.
			v = policy.getSignPolicyInfo().getSignatureValidationPolicy().
			getCommonRules().getSignerAndVerifierRules().
			getSignerRules().getMandatedSignedAttr().getObjectsIDs();
			
			List attrs = new ArrayList();
			for (Enumeration enumer = v.elements(); enumer.hasMoreElements();)
			{ 
				ObjectID oid = (ObjectID) enumer.nextElement();
				// No attribute is built here for message digest or content type. Content type
				// comes from addMandatedSignedAttributes, and only for a SignerInfo.
				if (oid.equals(ObjectID.messageDigest))
					;
				else if (oid.equals(ObjectID.contentType))
					;
				else if (oid.equals(ObjectID.signingTime))
				{
					SigningTime st = new SigningTime();
					attrs.add(new Attribute(st));
				}
				else if(oid.equals(ObjectID.signingCertificate) || oid.equals(SigningCertificateV2.oid) || oid.equals(OidRegistry.policyId))
				{
					//dodane powyzej
				}
				else if (oid.equals(ObjectID.contentHint))
				{
					shouldRemoveDefaultContentHints = true;
					// When the policy mandates content hints, a non-blank filename is required.
					// Type and description may be null and are passed as they are to
					// MimeHeaders.createMimeContentDescription.
					String name = props.getProperty("content.filename");
					String desc = props.getProperty("content.description");
					String type = props.getProperty("content.type");
					if(StringUtils.isBlank(name))
						throw new IllegalArgumentException("Nie ustawiono parametru SignProperties.CONTENT_FILENAME");
					String cd = MimeHeaders.createMimeContentDescription(name, type, desc);
					// The hint's content type is OidRegistry.signedFile, and its description is
					// the MIME description string built just above.
					ContentHints contentHints = new ContentHints(OidRegistry.signedFile);
					contentHints.setContentDescription(cd); 
					attrs.add(new Attribute(contentHints));
						
				}
				else
					throw new SignatureException2(ErrorCode.UNI_ETSI_NOT_SUPPORTED_SIGNATURE_POLICY, oid.toString());
			}
			/*
			dodajemy content hint:
			-jesli byl w polityce
			-(jesli nie byl w polityce i) podamy name, o ile wlaczono addContentHintIfContentFilenameProvided
			*/
			
			String addCHIfnotInPolicyAndNotBlankFN = props.getProperty("pl.pelritec.procertum.etsi.addContentHintIfContentFilenameProvided", "true");
			// The switch defaults to true, so with no setting a non-blank filename adds a content
			// hint even when the policy does not mandate one. BooleanUtils.toBoolean maps "true",
			// "yes" and "on" (any case) to true and everything else, including null, to false.
			boolean theValueOfAddCH = BooleanUtils.toBoolean(addCHIfnotInPolicyAndNotBlankFN);
			if(!shouldRemoveDefaultContentHints && theValueOfAddCH)
			{
				String name = props.getProperty("content.filename");
				// A blank or missing filename here simply adds no hint, unlike the mandated case
				// above, which throws.
				if(StringUtils.isNotBlank(name))
				{
					String desc = props.getProperty("content.description");
					String type = props.getProperty("content.type");
					String cd = MimeHeaders.createMimeContentDescription(name, type, desc);
					ContentHints contentHints = new ContentHints(OidRegistry.signedFile);
					contentHints.setContentDescription(cd); 
					attrs.add(new Attribute(contentHints));
				}
			}
			
			
			// declaration
			{
				// A non-blank declaration is stored as a second ContentHints attribute typed
				// OidRegistry.signersDeclaration. One signature can therefore carry two
				// ContentHints attributes: the file hint and the declaration.
				String content = props.getProperty("pl.pelritec.procertum.sign.signer.declaration", null);
				if(StringUtils.isNotBlank(content))
				{
					ContentHints contentHints = new ContentHints(OidRegistry.signersDeclaration);
					contentHints.setContentDescription(content);
					attrs.add(new Attribute(contentHints));
				}
			}

			// Commitment type and attribute certificate depend only on properties, never on the
			// policy.
			addCommitmentType(attrs, props); //bez polityki

			//bez polityki
			addAttributeCertificate(attrs, props);
			
			// All policy-driven and optional attributes go onto the signable in one batch, after
			// the mandated ones were added by the earlier call.
			Attribute[] sAttrs = (Attribute[]) attrs.toArray(new Attribute[attrs.size()]);
			if(signable instanceof SignerInfo) {
				((SignerInfo) signable).addSignedAttributes(sAttrs);	
			} else if(signable instanceof CounterSignature) {
				((CounterSignature) signable).addSignedAttributes(sAttrs);
			}
		}
		catch (CodingException e)
		{
			// Both encoding failures are logged and rethrown as CMSException with the original
			// message.
			logger.error("B\u0142\u0105d podczas dodawania atrybut\u00f3w podpisanych do struktury SignerInfo", e);
			throw new CMSException(e.getMessage());
		} catch (EncoderException e) {
			logger.error("B\u0142\u0105d podczas dodawania atrybut\u00f3w podpisanych do struktury SignerInfo", e);
			throw new CMSException(e.getMessage());
		}
		logger.debug("Dodawanie atrybut\u00f3w podpisanych zako\u0144czone");
	}		
	
	/**
	 * Reads a base64 DER attribute certificate from properties. When the property is absent,
	 * nothing is added. Otherwise the value is decoded, parsed by the AttributeCertificate
	 * constructor (which may throw CertificateException) and stored under
	 * OidRegistry.id_aa_ets_signerAttr as the attribute's only value.
	 */
	private static void addAttributeCertificate(List<Attribute> attrs, SigningProperties props) throws CertificateException {
		String b64DER_SerializedAttributeCertificate = props.getProperty("pl.pelritec.procertum.sign.attribute.certificate",null);
		if(b64DER_SerializedAttributeCertificate != null)
		{

			byte[] derEnc = Base64Codec.decode(b64DER_SerializedAttributeCertificate);
			AttributeCertificate attrCert;
			attrCert = new AttributeCertificate(derEnc);
			attrs.add(new Attribute(OidRegistry.id_aa_ets_signerAttr, new ASN1Object[]{attrCert.toASN1Object()}));
		}
	}

	/**
	 * Maps one of six PROOF_OF_* names to its CommitmentType OID. Matching is exact and
	 * case-sensitive, so "proof_of_origin", an unknown name or a missing property adds nothing.
	 */
	private static void addCommitmentType(List<Attribute> attrs, SigningProperties props) {
		String indication = props.getProperty("pl.pelritec.procertum.sign.commitmentTypeIndication", null);
		ObjectID commitmentIndicationOid = null;
		
		if("PROOF_OF_APPROVAL".equals(indication)) {
			commitmentIndicationOid = CommitmentType.proofOfApproval;
		}
		if("PROOF_OF_CREATION".equals(indication)) {
			commitmentIndicationOid = CommitmentType.proofOfCreation;
		}
		if("PROOF_OF_DELIVERY".equals(indication)) {
			commitmentIndicationOid = CommitmentType.proofOfDelivery;
		}
		if("PROOF_OF_ORIGIN".equals(indication)) {
			commitmentIndicationOid = CommitmentType.proofOfOrigin;
		}
		if("PROOF_OF_RECEIPT".equals(indication)) {
			commitmentIndicationOid = CommitmentType.proofOfReceipt;
		}
		if("PROOF_OF_SENDER".equals(indication)) {
			commitmentIndicationOid = CommitmentType.proofOfSender;
		}
		
		if(commitmentIndicationOid != null) {
			CommitmentType commitmentType = new CommitmentType(commitmentIndicationOid);
			// The attribute value is the encoded CommitmentType holding only the indication OID.
			attrs.add(new Attribute(CommitmentType.objectID, new ASN1Object[]{commitmentType.toASN1Object()}));
		}
	}

	/**
	 * Dodaje obowiazkowe podpisane atrybuty
	 * @param signable musi byc instancja SignerInfo lub CounterSignature
	 */
	private static void addMandatedSignedAttributes(
			Object signable,
			SignPolicyHash policy,
			X509Certificate cert, SigningProperties props)
		throws NoSuchAlgorithmException, CertificateException, CodedException
	{
		logger.debug("Dodawanie obowi\u0105zkowych atrybut\u00f3w podpisanych");
		if (!(signable instanceof SignerInfo || signable instanceof CounterSignature))
			throw new IllegalArgumentException("signatureToSign must be instance of SignerInfo or CounterSignature");

		// Content type cms_data is added only for a SignerInfo; a CounterSignature gets no content
		// type attribute here.
		List attrs = new ArrayList();
		Attribute cs = null;
		if(signable instanceof SignerInfo) {
			CMSContentType ct = new CMSContentType(ObjectID.cms_data);
			cs = new Attribute(ct);
			attrs.add(cs);
		}
		
		
		
		//dodawac signing certificate v2 zamiast v1
		//-jesli jest ustawiony przelacznik true (useSigningCertificateV2)
		//-jesli w polityce byl oid id_aa_signingCertificateV2 - wtedy zawsze v2 (bez wzgledu na flage useSigningCertificateV2)
		boolean addSigningCertificateV2 = BooleanUtils.toBoolean(props.getProperty("pl.pelritec.procertum.etsi.useSigningCertificateV2", "false"));
		// A policy that mandates SigningCertificateV2 forces v2 whatever the property says;
		// otherwise the property (default false) decides. For example, property false with the OID
		// listed gives v2, property true with the OID absent also gives v2, and property false
		// with the OID absent gives v1.
		Vector<ObjectID> signRules = policy.getSignPolicyInfo().getSignatureValidationPolicy()
		.getCommonRules().getSignerAndVerifierRules()
		.getSignerRules().getMandatedSignedAttr().getObjectsIDs();
		if(signRules.contains(SigningCertificateV2.oid)) {
			addSigningCertificateV2 = true;
		}
		
		
		if(addSigningCertificateV2) {
			// The cast holds because createSigningCertificate builds a SigningCertificateV2
			// whenever its flag is true.
			SigningCertificateV2 signingCertV2 = (SigningCertificateV2)createSigningCertificate(cert, policy, true);
	    	attrs.add(new Attribute(SigningCertificateV2.oid,
	    			new ASN1Object[]{signingCertV2.toASN1Object()}));
	    			
		} else {
	    	SigningCertificate signingCert = createSigningCertificate(cert, policy, false);
	    	attrs.add(new Attribute(ObjectID.signingCertificate,
	    			new ASN1Object[]{signingCert.toASN1Object()}));
	    			
		}
		
		//polityka id
		boolean shouldAddPolicyId = false;
        // The policy id is added when PolicyRules lists it as mandated, or else when
        // forceAddPolicyId is true. The property can only add the attribute, never suppress a
        // mandated one.
        PolicyRules pr = new PolicyRules(policy);
        if ( pr.getMandatedSignedAttr().contains(OidRegistry.policyId)){
        	shouldAddPolicyId = true;
        }
        if(!shouldAddPolicyId && BooleanUtils.toBoolean(props.getProperty("pl.pelritec.procertum.etsi.forceAddPolicyId", "false"))) {
        	shouldAddPolicyId = true;
        }
            
        if (shouldAddPolicyId) 
        {
    		// The policy id carries the policy identifier, the policy hash algorithm and the hash
    		// value wrapped as OCTET_STRING.
    		SignaturePolicyId psi =
                new SignaturePolicyId(policy.getSignPolicyInfo().getSignPolicyIdentifier(),
                    policy.getSignPolicyHashAlg(),
                    new OCTET_STRING(policy.getSignPolicyHash()));
                // set the signature policy URL (if present)
            String polUrl = RevocationRequirements.getPolicyURL(policy);

            // A policy URL, when RevocationRequirements returns one, becomes the single qualifier;
            // otherwise no qualifiers are set.
            if (polUrl != null) {
                IA5String[] qualifier = new IA5String[1];
                qualifier[0] = new IA5String(polUrl);
                psi.setSigPolicyQualifiers(qualifier);
            }
            attrs.add(new Attribute(OidRegistry.policyId, new ASN1Object[]{psi.toASN1Object()}));
		} 
        else 
        {
        	// add dummy policyId
        	boolean compatibilityMode = BooleanUtils.toBoolean(props.getProperty("pl.pelritec.procertum.etsi.compatibilityMode","true"));
        	// With no policy id and compatibilityMode on (the default), a placeholder policyId
        	// attribute whose value is ASN.1 NULL is still added. Setting the property to false
        	// omits the attribute entirely.
        	if(compatibilityMode) {
        		attrs.add(new Attribute(OidRegistry.policyId, new ASN1Object[]{new NULL()}));
        	}
		}

		// Content type, signing certificate and policy id are attached together in one call.
		Attribute[] sAttrs = (Attribute[]) attrs.toArray(new Attribute[attrs.size()]);

		if(signable instanceof SignerInfo) {
			((SignerInfo) signable).addSignedAttributes(sAttrs);	
		} else if(signable instanceof CounterSignature) {
			((CounterSignature) signable).addSignedAttributes(sAttrs);
		}
		
		logger.debug("Dodawanie obowi\u0105zkowych atrybut\u00f3w podpisanych zako\u0144czone");
	}
	
	/**
	 * Builds the ESS signing certificate structure. The signing certificate alone is covered when
	 * the policy gives no mandated certificate reference (a NullPointerException in the getter
	 * chain counts as none) or asks for SIGNERONLY. Otherwise the certification path from
	 * CertificateStoreFactory is referenced in full. The v2 flag selects SigningCertificateV2 over
	 * SigningCertificate, and both get true as the second constructor argument.
	 */
	private static SigningCertificate createSigningCertificate(X509Certificate signingCert, SignPolicyHash policy, boolean v2) throws NoSuchAlgorithmException, CertificateException, CodedException {
		boolean isMandatedCertificateRefNull = false;
		CertRefRequest mcr = null;
		try
		{
			mcr = policy.getSignPolicyInfo().getSignatureValidationPolicy().
			getCommonRules().getSignerAndVerifierRules().
			getSignerRules().getMandatedCertificateRef();
		}
		catch (NullPointerException e)
		{
			//polityka nie podala sciezki
			isMandatedCertificateRefNull = true;
		}

    	SigningCertificate signingCert1 = null;
		// The flag is tested first, so mcr is not used when the lookup threw.
		if(isMandatedCertificateRefNull || mcr.getCertRefReq() == CertRefRequest.SIGNERONLY)
    	{
			if(v2)
				signingCert1 =
					new SigningCertificateV2(new Certificate[]{signingCert} , true);
			else
	        	signingCert1 =
	            	new SigningCertificate(new Certificate[]{signingCert} , true);
    	}
		else
		{
    		//caly lancuch certyfikatow przy polityce
            Vector path =
                 CertificateStoreFactory.getInstance().
                 getCertificationPath(signingCert).getPath();
            // Each path entry is re-encoded and parsed again so that the array holds IAIK
            // X509Certificate instances in the path's own order. An entry that fails to encode
            // throws CertificateEncodingException, which is a CertificateException.
            X509Certificate[] certpath = new X509Certificate[path.size()];
            int i = 0;
            Iterator it = path.iterator();
            while (it.hasNext()) {
				certpath[i++] = new X509Certificate(((java.security.cert.X509Certificate)it.next()).getEncoded());
			}
			if(v2)
				signingCert1 =
					new SigningCertificateV2(certpath, true);
			else
            	signingCert1 =
                	new SigningCertificate(certpath, true);
    	}
		return signingCert1;
	}

	/**
	 * Add required unsigned attributes
	 */
	static void addUnsignedAttributes(SignedDataStream signedData, Object signable, SignPolicyHash policy, boolean isClide, X509Certificate signingCert, ProcertumProperties config)
		throws CMSException, CodedException
	{
		// Requests a time stamp for each mandated unsigned attribute OID that the policy lists.
		// Only timeStampToken is supported; any other OID throws SignatureException2.
		Vector v;
		v = policy.getSignPolicyInfo().getSignatureValidationPolicy().
		getCommonRules().getSignerAndVerifierRules().
		getSignerRules().getMandatedUnsignedAttr().getObjectsIDs();

		List attrs = new ArrayList();
		for (Enumeration enumer = v.elements(); enumer.hasMoreElements();)
		{
			ObjectID oid = (ObjectID) enumer.nextElement();
			if (oid.equals(ObjectID.timeStampToken))
			{
				// The time stamp covers the signer's signature value, so the signature must
				// already be computed when this runs.
				TimeStampToken tst = requestTimeStamp(signable, policy, isClide, config);
				SignatureTimeStampToken tst2 = new SignatureTimeStampToken(tst.toASN1Object());
				attrs.add(new Attribute(tst2));
			}
			else
				throw new SignatureException2(ErrorCode.UNI_ETSI_NOT_SUPPORTED_SIGNATURE_POLICY, oid.toString());
		}
		// When the policy lists nothing, setUnsignedAttributes is not called and existing unsigned
		// attributes stay. Otherwise the built list is passed to setUnsignedAttributes.
		if (!attrs.isEmpty())
		{
			Attribute[] uAttrs = (Attribute[]) attrs.toArray(new Attribute[ attrs.size() ]);
			if(signable instanceof SignerInfo) {
				((SignerInfo) signable).setUnsignedAttributes(uAttrs);	
			} else if(signable instanceof CounterSignature) {
				((CounterSignature) signable).setUnsignedAttributes(uAttrs);
			}
			
		}
	}
	
	/**
	 * 
	 * @param signable Musi byc instancja SignerInfo lub CounterSignature
	 * @throws CodedException
	 */
	static void addSignatureTimestamp(Object signable, SignPolicyHash policy, boolean isClide, ProcertumProperties config)
			throws CodedException
	{
		// Unlike addUnsignedAttributes, a time stamp is always requested here, whatever the policy
		// lists, and it is added to the existing unsigned attributes.
		logger.info("Tworzenie struktury ES-T podpisu");
		
		try
		{
			TimeStampToken tst = requestTimeStamp(signable, policy, isClide, config);
			SignatureTimeStampToken tst2 = new SignatureTimeStampToken(
					tst.toASN1Object());
			// A SignerInfo takes the single attribute and a CounterSignature an array of one; both
			// use add methods.
			if(signable instanceof SignerInfo) {
				((SignerInfo) signable).addUnSignedAttribute(new Attribute(tst2));
			} else if(signable instanceof CounterSignature) {
				((CounterSignature) signable).addUnsignedAttributes(new Attribute[]{new Attribute(tst2)});
			}
			
		}
		catch (CMSException e)
		{
			// CMS and coding failures while wrapping the token are reported as TimeStampException.
			throw new TimeStampException(e);
		}
		catch (CodingException e)
		{
			throw new TimeStampException(e);
		}
		
		logger.info("Tworzenie struktury ES-T podpisu zako\u0144czone");
	}
	
	/**
	 * Sends the raw signature value of the signable to the time stamp service, parses the reply
	 * and, when a policy is given, verifies the token before returning it.
	 */
	private static TimeStampToken requestTimeStamp(Object signable, SignPolicyHash policy, boolean isClide, ProcertumProperties config) throws CodedException {

		TimeStampToken tst;
		byte[] tstdata = null;
		if(signable instanceof SignerInfo ){
			tstdata = ((SignerInfo)signable).getSignatureValue();
		} else if(signable instanceof CounterSignature) {
			tstdata = ((CounterSignature) signable).getSignatureValue();
		}
		try
		{
			TimeStampService t = TimeStampServiceFactory.getInstance();
			java.security.cert.X509Certificate clideCert = null; 
			PrivateKey clidePrivateKey = null;
			// The TSA address comes from config, with a fixed default address used when it is
			// unset.
			t.setTSAURL(config.getProperty("pl.pelritec.procertum.tst.tsaServerAddress", "http://time.certum.pl"));

			byte[] tstValue = null; 
			// Both values are stored in config as plain objects and cast here, so a value of the
			// wrong type throws ClassCastException.
			clideCert = (java.security.cert.X509Certificate)config.get("pl.pelritec.procertum.tst.clide.certificate");
			clidePrivateKey = (PrivateKey)config.get("pl.pelritec.procertum.tst.clide.privateKey");
			// The client certificate and private key go together. With both set, an authenticated
			// request is made; with neither, a plain one. With exactly one set,
			// IllegalArgumentException is thrown.
			if(clideCert != null || clidePrivateKey != null) {
				if(clideCert != null && clidePrivateKey != null) {
					tstValue = t.getTimeStampTokenAuth(new ByteArrayInputStream(tstdata), clideCert, clidePrivateKey);
				} else {
					throw new IllegalArgumentException("Nie ustawiono parametr\u00f3w pl.pelritec.procertum.tst.clide.certificate lub pl.pelritec.procertum.tst.clide.privateKey");
				}

			} else {
				tstValue = t.getTimeStamp(tstdata);
			}

			// The TSA reply is parsed as a TimeStampToken. Parse, transport and service failures,
			// including CodedException, are all rewrapped as TimeStampException.
			tst = new TimeStampToken(tstValue);
		}
		catch (CodingException e)
		{
			throw new TimeStampException(e);
		}
		catch (CMSException e)
		{
			throw new TimeStampException(e);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new TimeStampException(e);
		}
		catch (IOException e)
		{
			//chyba komunikacji z serwerem
			throw new TimeStampException(e);
		}
		catch (CodedException e)
		{
			throw new TimeStampException(e);
		}
		
        try
        {
            // Validate Timestamp
            if (policy != null) {
            	TimestampVerifier.verify(policy, isClide, tst);
            }
            
            return tst;
        }
        catch (KeyStoreException e)
        {
        	throw new TimeStampException(e);
        }
        catch (InvalidKeyException e)
        {
        	throw new TimeStampException(e);
        }
        catch (NoSuchProviderException e)
        {
        	throw new TimeStampException(e);
        }
        catch (CertificateException e)
        {
        	throw new TimeStampException(e);
        }
        catch (NoSuchAlgorithmException e)
        {
        	throw new TimeStampException(e);
        }
		catch (CertificateStoreException e)
		{
			throw new TimeStampException(e);
		}
		catch (IOException e)
		{
			throw new TimeStampException(e);
		}
	}

	static void addCertificateRefs(SignedDataStream sds, Object signatureToSign, SignPolicyHash policy, List<java.security.cert.X509Certificate> certificateChain)
	throws NoSuchAlgorithmException, CertificateEncodingException, CodedException
	{
		// An unsupported critical extension on any chain certificate ends the call before any
		// attribute is built.
		CriticalExtensionChecker.checkUnsupportedCriticalExtensions(certificateChain);
		
		// The chain is referenced in list order under OidRegistry.id_aa_ets_certificaterefs and
		// added to the existing unsigned attributes.
		CompleteCertificateRefs cERefs =
			new CompleteCertificateRefs(certificateChain.toArray(new java.security.cert.X509Certificate[0]));
		Attribute attr = new Attribute(OidRegistry.id_aa_ets_certificaterefs,
			new ASN1Object[]{cERefs.toASN1Object()});
		if(signatureToSign instanceof SignerInfo) {
			((SignerInfo) signatureToSign).addUnSignedAttribute(attr);	
		} else if(signatureToSign instanceof CounterSignature) {
			((CounterSignature) signatureToSign).addUnsignedAttributes(new Attribute[]{attr});
		}
	}

	/**
	 * Add certificate values
	 */
	static void addCertificateValues(SignedDataStream sds, Object signatureToSign, SignPolicyHash policy, List<java.security.cert.X509Certificate> certificateChain)
	throws CertificateEncodingException, CodedException
	{
		// Runs the same critical-extension check as addCertificateRefs, but stores the full
		// certificates rather than references, under OidRegistry.id_aa_ets_certValues.
		CriticalExtensionChecker.checkUnsupportedCriticalExtensions(certificateChain);
		
		CertificateValues cVals =  new CertificateValues(certificateChain.toArray(new java.security.cert.X509Certificate[0]));
		Attribute attr = new Attribute(OidRegistry.id_aa_ets_certValues, new ASN1Object[]{cVals.toASN1Object()});
		if(signatureToSign instanceof SignerInfo) {
			((SignerInfo) signatureToSign).addUnSignedAttribute(attr);	
		} else if(signatureToSign instanceof CounterSignature) {
			((CounterSignature) signatureToSign).addUnsignedAttributes(new Attribute[]{attr});
		}
		
	}

	/**
	 * Removes a certain unsigned attribute from the given CMS counter signature object if such an attribute exists.
	 * 
	 * @param counterSignature the counter signature on which to remove the attribute
	 * @param attrOid the oid of the attribute to remove
	 */
	public static void removeUnsignedAttribute(CounterSignature counterSignature, ObjectID attrOid)
	{
		// Rebuilds the list and keeps every attribute whose type differs, so each copy of attrOid
		// is removed, not just the first. With no unsigned attributes at all, an empty array is
		// set.
		List attrs = new ArrayList();
		
		Attribute[] unsignedAttributes = counterSignature.getUnsignedAttributes();
		if (unsignedAttributes != null) 
		{
			for (int i = 0;  i < unsignedAttributes.length;  ++i)
			{
				if (false == unsignedAttributes[i].getType().equals(attrOid))
				{
					attrs.add(unsignedAttributes[i]);
				}
			}
		}

		counterSignature.setUnsignedAttributes((Attribute[])attrs.toArray(new Attribute[attrs.size()]));
	}

	/**
	 * @param signable CMS signable object (SignerInfo or CounterSignature)
	 * @param attrOid the oid of the attribute to find
	 * @return the first unsigned attribute of the given type, or null
	 */
	public static Attribute getUnsignedAttribute(Object signable, ObjectID attrOid)
	{
		// For a signable of any other type, unsignedAttrs stays null and null is returned.
		Attribute result = null;
		
		Attribute[] unsignedAttrs = null;
		if(signable instanceof SignerInfo)
			unsignedAttrs = ((SignerInfo) signable).getUnsignedAttributes();
		else if(signable instanceof CounterSignature)
			unsignedAttrs = ((CounterSignature) signable).getUnsignedAttributes();
		
		if(unsignedAttrs != null)
		{
			for(int i=0 ; i<unsignedAttrs.length ; ++i)
			{
				// The loop stops at the first match, so later attributes of the same type are
				// ignored.
				if(unsignedAttrs[i].getType().equals(attrOid))
				{
					result = unsignedAttrs[i];
					break;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * @param signable CMS signable object (SignerInfo or CounterSignature)
	 * @param attrOid the oid of the attributes to find
	 * @return all unsigned attributes of the given type, or null if there are no unsigned attributes
	 */
	public static Attribute[] getUnsignedAttributesOfType(Object signable, ObjectID attrOid)
	{
		// Returns an empty array when unsigned attributes exist but none match, and null when
		// there are none or the signable is neither type, so callers must handle both.
		Attribute[] result = null;
		
		Attribute[] unsignedAttrs = null;
		if(signable instanceof SignerInfo)
			unsignedAttrs = ((SignerInfo) signable).getUnsignedAttributes();
		else if(signable instanceof CounterSignature)
			unsignedAttrs = ((CounterSignature) signable).getUnsignedAttributes();
		
		if(unsignedAttrs != null)
		{
			List itemList = new ArrayList();
			for(int i=0 ; i<unsignedAttrs.length ; ++i)
			{
				if(unsignedAttrs[i].getType().equals(attrOid))
				{
					itemList.add(unsignedAttrs[i]);
				}
			}
			
			result = (Attribute[])itemList.toArray(new Attribute[itemList.size()]);
		}
		
		return result;
	}
}
