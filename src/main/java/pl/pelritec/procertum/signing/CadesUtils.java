/*
 * Static helpers for reading CMS/CAdES signed data with the IAIK library. They parse a signature
 * stream, attaching detached content when needed. They find a signer's certificate in the
 * SignedData or else in the certificate store. They number signers and nested countersignatures
 * depth-first so one can be fetched by index together with its parent, and they extract ETSI
 * reference and revocation attributes. The index search keeps its counter in a static field, so it
 * runs under the class lock and resets that counter on every call.
 */
package pl.pelritec.procertum.signing;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.ContentInfoStream;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.SubjectKeyID;
import iaik.cms.attributes.CounterSignature;
import iaik.utils.ASN1InputStream;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.SubjectKeyIdentifier;
import iaik.x509.ocsp.BasicOCSPResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ets.attributes.CompleteCertificateRefs;
import ets.attributes.CompleteRevocationRefs;
import ets.attributes.RevocationValues;
import pl.pelritec.procertum.OidRegistry;
import pl.pelritec.procertum.certificatestore.CertificateStoreFactory;
import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.ErrorCode;
import pl.pelritec.procertum.util.HexUtils;

public class CadesUtils {
    private static final Logger logger = LoggerFactory.getLogger(CadesUtils.class);
    /**
     * Running position of the depth-first signer walk, shared by searchForSignnerAndParentById and
     * searchCounterSignature. It is reset to -1 at each search and incremented before each node is
     * compared, so the first SignerInfo gets index 0.
     */
    private static int searchIndex = -1;

    /**
     * Searches the certificates embedded in the SignedData first, then the certificate store, and
     * returns null when neither has a match. A certificate matches if certId identifies it
     * directly or, for a SubjectKeyID, if the trimmed key identifier equals the certificate's
     * SubjectKeyIdentifier extension value.
     */
    public static X509Certificate getCertificate(SignedDataStream signedDataStream, CertificateIdentifier certId) throws CertificateEncodingException, CodedException {
        X509Certificate foundCert = null;
        X509Certificate[] certs = signedDataStream.getX509Certificates();
        for (X509Certificate x509Certificate : certs) {
            if (certId.identifiesCert(x509Certificate)) {
                return x509Certificate;
            }
            if (certId instanceof SubjectKeyID) {
                SubjectKeyID subjectKeyId = (SubjectKeyID) certId;
                SubjectKeyIdentifier subjectKeyIdentifier = null;
                try {
                    // A failure to read the extension is only logged; subjectKeyIdentifier stays
                    // null and the loop moves on to the next certificate.
                    subjectKeyIdentifier = (SubjectKeyIdentifier) x509Certificate.getExtension(SubjectKeyIdentifier.oid);
                } catch (X509ExtensionInitException e) {
                    logger.error("Błąd podczas pobierania SubjectKeyIdentifier z certyfikatu", e);
                }
                if (subjectKeyIdentifier != null) {
                    // the key identifier is compared without its first 4 bytes
                    byte[] tmp = subjectKeyId.getKeyIdentifier();
                    // Example: a 24-byte identifier is compared as its bytes 4 to 23, that is 20
                    // bytes, against the extension value.
                    if (Arrays.equals(ArrayUtils.subarray(tmp, 4, tmp.length), subjectKeyIdentifier.get())) {
                        return x509Certificate;
                    }
                    continue;
                }
            }
        }
        if (null == foundCert && logger.isDebugEnabled()) {
            logger.debug("Nie znaleziono certyfikatu w SignedData (" + certId.toString() + ")");
        }
        java.security.cert.X509Certificate certFromStore = CertificateStoreFactory.getInstance().getCertificate(certId);
        if (null == certFromStore) {
            if (logger.isDebugEnabled()) {
                logger.debug("Nie znaleziono certyfikatu w magazynie certyfikatów (" + certId.toString() + ")");
            }
        } else {
            // The store returns a JCA certificate, which is re-parsed from its encoding into the
            // IAIK type this method returns; that step can throw CertificateEncodingException.
            foundCert = new X509Certificate(certFromStore.getEncoded());
        }
        return foundCert;
    }

    public static Object searchForSignById(SignedDataStream signedDataStream, int index) {
        Object[] searchResult = searchForSignnerAndParentById(signedDataStream, index);
        if (searchResult == null) {
            return null;
        }
        return searchResult[0];
    }

    /**
     * Returns null both for a top-level SignerInfo and for an index that matches nothing, so this
     * result alone cannot tell the two cases apart.
     */
    public static Object searchForSignParentById(SignedDataStream signedDataStream, int index) {
        Object[] searchResult = searchForSignnerAndParentById(signedDataStream, index);
        if (searchResult == null) {
            return null;
        }
        return searchResult[1];
    }

    /**
     * Numbers every visited node from 0, taking signers in order and each signer's
     * countersignatures depth-first, and returns {found, parent} or null. Example: signers S1 and
     * S2, with S1 countersigned by C and C countersigned by D, give 0=S1, 1=C (parent S1), 2=D
     * (parent C) and 3=S2 (parent null); index 4 or -1 returns null.
     */
    public static synchronized Object[] searchForSignnerAndParentById(SignedDataStream signedDataStream, int index) {
        searchIndex = -1;
        Object[] result = new Object[2];
        SignerInfo[] signerInfos = signedDataStream.getSignerInfos();
        for (int i = 0; i < signerInfos.length; i++) {
            SignerInfo signerInfo = signerInfos[i];
            searchIndex++;
            if (index == searchIndex) {
                result[1] = null;
                result[0] = signerInfo;
                return result;
            }
            // At top level only countersignature attributes are fetched by OID, whereas nested
            // levels get all unsigned attributes and filter them by type.
            Attribute[] counterSigsAttr = signerInfo.getUnsignedAttributes(OidRegistry.countersignature);
            if (counterSigsAttr != null) {
                for (int j = 0; j < counterSigsAttr.length; j++) {
                    Object o = null;
                    try {
                        // A value that cannot be decoded ends the whole search with an unchecked
                        // exception instead of skipping that attribute.
                        o = (CounterSignature) counterSigsAttr[j].getAttributeValue();
                    } catch (CodingException e) {
                        logger.error("Błąd wyszukiwania podpisu o id = " + index, e);
                        throw new RuntimeException(e);
                    }
                    searchIndex++;
                    if (index == searchIndex) {
                        result[1] = signerInfo;
                        result[0] = o;
                        return result;
                    }
                    // The shared result array is passed down and filled only by the level that
                    // reaches the index, so a non-null return is already complete.
                    Object[] searchResult = searchCounterSignature(index, result, (CounterSignature) o);
                    if (searchResult != null) {
                        return searchResult;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Numbers each nested countersignature in attribute order and descends into it before moving
     * to the next sibling, which makes the numbering pre-order. It returns null when the index
     * lies outside this subtree, leaving searchIndex advanced past every node visited.
     */
    private static Object[] searchCounterSignature(int index, Object[] result, CounterSignature counterSignature) {
        CounterSignature tmpSignature;
        Attribute[] counterSigsAttr = counterSignature.getUnsignedAttributes();
        if (counterSigsAttr != null) {
            for (int j = 0; j < counterSigsAttr.length; j++) {
                if (counterSigsAttr[j].getType().equals(OidRegistry.countersignature)) {
                    try {
                        tmpSignature = (CounterSignature) counterSigsAttr[j].getAttributeValue();
                    } catch (CodingException e) {
                        logger.error("Błąd wyszukiwania podpisu o id = " + index, e);
                        throw new RuntimeException(e);
                    }
                    searchIndex++;
                    if (searchIndex == index) {
                        result[1] = counterSignature;
                        result[0] = tmpSignature;
                        return result;
                    }
                    Object[] searchResult = searchCounterSignature(index, result, tmpSignature);
                    if (searchResult != null) {
                        return searchResult;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Parses the signature and drains its content so the returned object is ready for signer
     * queries. A parse error becomes SignatureException2 with UNI_ETSI_SIGNATURE_NOT_SIGNED, while
     * I/O errors propagate unchanged.
     */
    public static SignedDataStream inputStream2SignedDataStream(InputStream signatureStream, InputStream documentStream) throws IOException, SignatureException2 {
        if (null == signatureStream) {
            throw new IllegalArgumentException("'signatureStream' mustn't be null");
        }
        SignedDataStream sds = null;
        try {
            sds = new SignedDataStream(new ASN1InputStream(signatureStream));
            // Mode 2 is the explicit form, whose content lies outside the structure. A missing
            // document is replaced by an empty stream so that parsing can still finish.
            if (2 == sds.getMode()) {
                if (null == documentStream) {
                    documentStream = new ByteArrayInputStream(new byte[0]);
                }
                sds.setInputStream(documentStream);
            }
            // Reading the content to its end lets the stream parser reach the signer infos that
            // follow it; getFormatsOfSingleSignature reads getSignerInfos right after this call.
            IOUtils.copy(sds.getInputStream(), new NullOutputStream());
        } catch (CMSParsingException e) {
            logger.warn("Bład podczas wczytywania podpisu CAdES", e);
            throw new SignatureException2(e, ErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED);
        }
        return sds;
    }

    /**
     * Accepts the SignerInfo or CounterSignature objects returned by the index search. Any other
     * type, like a signer without the attribute, yields null.
     */
    public static CompleteCertificateRefs getCompleteCertificateRefs(Object signer) {
        Attribute attribute = null;
        if (signer instanceof SignerInfo) {
            attribute = ((SignerInfo) signer).getUnsignedAttribute(OidRegistry.id_aa_ets_certificaterefs);
        } else if (signer instanceof CounterSignature) {
            attribute = ((CounterSignature) signer).getUnsignedAttribute(OidRegistry.id_aa_ets_certificaterefs);
        }
        if (attribute == null) {
            return null;
        }
        return new CompleteCertificateRefs(attribute.getAttributeValue().toASN1Object());
    }

    public static CompleteRevocationRefs getCompleteRevocationRefs(Object signer) {
        Attribute attribute = null;
        if (signer instanceof SignerInfo) {
            attribute = ((SignerInfo) signer).getUnsignedAttribute(OidRegistry.id_aa_ets_revocationRefs);
        } else if (signer instanceof CounterSignature) {
            attribute = ((CounterSignature) signer).getUnsignedAttribute(OidRegistry.id_aa_ets_revocationRefs);
        }
        if (attribute == null) {
            return null;
        }
        return new CompleteRevocationRefs(attribute.getAttributeValue().toASN1Object());
    }

    /**
     * Decodes the revocation-values attribute and returns its CRL list. Unlike the refs getters,
     * it rejects any other signer type with IllegalArgumentException, and it expects the attribute
     * to be present.
     */
    public static List<X509CRL> getCRLVals(Object signer) {
        Attribute attribute = null;
        if (signer instanceof SignerInfo) {
            attribute = ((SignerInfo) signer).getUnsignedAttribute(OidRegistry.id_aa_ets_revocationValues);
        } else if (signer instanceof CounterSignature) {
            attribute = ((CounterSignature) signer).getUnsignedAttribute(OidRegistry.id_aa_ets_revocationValues);
        } else {
            throw new IllegalArgumentException("Signer must be SignerInfo or CounterSignature");
        }
        RevocationValues revVals = new RevocationValues();
        ASN1Object obj = attribute.getAttributeValue().toASN1Object();
        revVals.decode(obj);
        return revVals.getCRLs();
    }

    /**
     * Decodes the attribute the same way as getCRLVals but returns its OCSP responses.
     */
    public static List<BasicOCSPResponse> getOCSPVals(Object signer) {
        Attribute attribute = null;
        if (signer instanceof SignerInfo) {
            attribute = ((SignerInfo) signer).getUnsignedAttribute(OidRegistry.id_aa_ets_revocationValues);
        } else if (signer instanceof CounterSignature) {
            attribute = ((CounterSignature) signer).getUnsignedAttribute(OidRegistry.id_aa_ets_revocationValues);
        } else {
            throw new IllegalArgumentException("Signer must be SignerInfo or CounterSignature");
        }
        RevocationValues revVals = new RevocationValues();
        ASN1Object obj = attribute.getAttributeValue().toASN1Object();
        revVals.decode(obj);
        return revVals.getOCSPs();
    }

    /**
     * Compares every signer's signed digest and digest algorithm with those of signer 0.
     * Mismatches are only logged and neither stop the loop nor raise an exception. The signer
     * array must not be empty.
     */
    public static void checkSignerInfoDigests(SignedDataStream signedDataStream) throws CMSException, SignatureException2 {
        SignerInfo[] signerInfos = signedDataStream.getSignerInfos();
        byte[] digest0 = signerInfos[0].getSignedDigest();
        AlgorithmID digestAlgId = signerInfos[0].getDigestAlgorithm();
        logger.debug("Hash[0]: {}", HexUtils.bytesToHex(digest0));
        for (int i = 1; i < signerInfos.length; i++) {
            SignerInfo si = signerInfos[i];
            byte[] digest = si.getSignedDigest();
            logger.debug("Hash[{}]: {}", Integer.valueOf(i), HexUtils.bytesToHex(digest));
            if (!si.getDigestAlgorithm().equals(digestAlgId)) {
                logger.error("Algorytmy skrótów są różne");
            }
            if (false == Arrays.equals(digest0, digest)) {
                logger.error("Skróty w podpisach są różne");
            }
        }
    }

    /**
     * Recomputes the content digest with the first listed digest algorithm and compares it with
     * signer 0's signed digest. On a mismatch it throws SignatureException2 with
     * SIGNED_DATA_DIFFERENT_THAN_INPUT_DATA.
     */
    public static void checkContentDigest(InputStream signatureStream, InputStream documentStream) throws IOException, NoSuchAlgorithmException, CodedException {
        SignedDataStream signedDataStream;
        try {
            signedDataStream = new SignedDataStream(new ASN1InputStream(signatureStream));
        } catch (CMSParsingException e) {
            throw new SignatureException2(e, ErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED);
        }
        AlgorithmID digestAlgId = signedDataStream.getDigestAlgorithms()[0];
        byte[] dataDigest = null;
        // In the explicit form the document is attached as the content and hashed as it is read
        // through the SignedDataStream. Otherwise the document stream is hashed directly, so
        // documentStream must be non-null there too.
        if (2 == signedDataStream.getMode()) {
            if (null == documentStream) {
                throw new IllegalArgumentException("document can't be null in explicit signature");
            }
            signedDataStream.setInputStream(documentStream);
            // The IAIK algorithm name is passed to the JCA, and a name the installed providers do
            // not know raises NoSuchAlgorithmException.
            DigestOutputStream dos = new DigestOutputStream(new NullOutputStream(), MessageDigest.getInstance(digestAlgId.getName()));
            IOUtils.copy(signedDataStream.getInputStream(), dos);
            dataDigest = dos.getMessageDigest().digest();
        } else {
            DigestOutputStream dos2 = new DigestOutputStream(new NullOutputStream(), MessageDigest.getInstance(digestAlgId.getName()));
            IOUtils.copy(documentStream, dos2);
            dataDigest = dos2.getMessageDigest().digest();
        }
        signedDataStream.setBlockSize(2048);
        // Writing the whole structure to a null sink consumes any unread content and finishes
        // parsing, after which the signer digest can be read.
        ContentInfoStream cis = new ContentInfoStream(signedDataStream);
        try {
            cis.writeTo(new NullOutputStream());
            byte[] digestFromSignedData = signedDataStream.getSignedDigest(0);
            if (false == Arrays.equals(dataDigest, digestFromSignedData)) {
                logger.error("Skrót (" + digestAlgId.getName() + ") obliczony z danych i skrót w strukturze są różne");
                logger.error("Skrót obliczony z danych: " + HexUtils.bytesToHex(dataDigest));
                logger.error("Skrót w strukturze:       " + HexUtils.bytesToHex(digestFromSignedData));
                throw new SignatureException2(ErrorCode.SIGNED_DATA_DIFFERENT_THAN_INPUT_DATA);
            }
        } catch (Exception ex) {
            logger.error("Błąd podczas sprawdzania skrótu z dokumentu i znajdującego się w podpisie", ex);
            if (ex instanceof CodedException) {
                throw ((CodedException) ex);
            }
            throw new CodedException(ex, ErrorCode.UNEXPECTED_EXCEPTION, new String[]{ex.getClass().getSimpleName(), ex.getMessage()});
        }
    }

    /**
     * Requires an attribute of type signedFilename, else IllegalArgumentException, whose value is
     * an OCTET_STRING decoded as windows-1250 text. Any other ASN.1 value type raises
     * CodingException.
     */
    public static String getSignedFileName(Attribute signedFilenameAttribute) throws CodingException, UnsupportedEncodingException {
        if (false == signedFilenameAttribute.getType().equals(OidRegistry.signedFilename)) {
            throw new IllegalArgumentException("Illegal attribute type. Expected type: " + OidRegistry.signedFilename.getNameAndID());
        }
        String result = null;
        ASN1Object obj = signedFilenameAttribute.getAttributeValue().toASN1Object();
        if (obj instanceof OCTET_STRING) {
            OCTET_STRING octetString = (OCTET_STRING) obj;
            result = new String((byte[]) octetString.getValue(), "windows-1250");
        } else {
            throw new CodingException("Cannot decode signedFilename attribute. Expected OCTET_STRING!");
        }
        return result;
    }
}
