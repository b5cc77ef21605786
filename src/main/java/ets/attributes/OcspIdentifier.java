package ets.attributes;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.ResponderID;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * This class represents a reference to an OCSP response as used in the
 * CompleteRevocationRefs attribute.
 *
 * OCSPResponsesID ::= SEQUENCE {
 * ocspIdentifier OCSPIdentifier,
 * ocspRepHash HashValue OPTIONAL
 * }
 *
 * OcspIdentifier ::= SEQUENCE {
 * ResponderID ResponderID,
 * ProducedAt GeneralizedTime
 * }
 *
 */
@SuppressWarnings("serial")
public class OcspIdentifier implements ASN1Type {

    private OCTET_STRING sha1Hash = null;
    /**
     * Holds the OcspIdentifier SEQUENCE, ResponderID then ProducedAt. sha1Hash is the optional
     * ocspRepHash.
     */
    private SEQUENCE responderInfo;

    /**
     * Year down to seconds, with no fraction. toGeneralizedTime appends the trailing "Z".
     */
    public final static String DEFAULT_PATTERN = "yyyyMMddHHmmss";

    /**
     * Create a new instance of OcspIdentifier object from an ASN.1 structure
     *
     * @param o ASN.1 structure to decode.
     */
    public OcspIdentifier(ASN1Object o) {
        decode(o);
    }


    /**
     * Create a new instance of an OcspIdentifier object from the passed OCSPResponse.
     *
     * @param response the OCSPResponse to use for the OcspIdentifier.
     * @throws iaik.asn1.CodingException
     * @throws java.security.NoSuchAlgorithmException
     */
    public OcspIdentifier(OCSPResponse response) throws CodingException, NoSuchAlgorithmException {

        // The response bytes inside the OCSPResponse are parsed as a BasicOCSPResponse.
        BasicOCSPResponse basicResponse = new BasicOCSPResponse(response.getResponse().getEncoded());

        this.responderInfo = new SEQUENCE();
        this.responderInfo.addComponent(basicResponse.getResponderID().toASN1Object());
        this.responderInfo.addComponent(toGeneralizedTime(basicResponse.getProducedAt()));

        MessageDigest digest = AlgorithmID.sha1.getMessageDigestInstance();
        // Hashes the whole OCSPResponse encoding, while the BasicOCSPResponse constructor hashes
        // only the basic response. The two constructors therefore give different hashes for the
        // same reply.
        this.sha1Hash = new OCTET_STRING(digest.digest(response.getEncoded()));
    }

    /**
     * Create a new instance of an OcspIdentifier object from the passed BasicOCSPResponse.
     *
     * @param response the BasicOCSPResponse to use for the OcspIdentifier.
     * @throws java.security.NoSuchAlgorithmException
     */

    public OcspIdentifier(BasicOCSPResponse response) throws NoSuchAlgorithmException {
        this.responderInfo = new SEQUENCE();
        this.responderInfo.addComponent(response.getResponderID().toASN1Object());
        this.responderInfo.addComponent(toGeneralizedTime(response.getProducedAt()));

        MessageDigest digest = AlgorithmID.sha1.getMessageDigestInstance();
        this.sha1Hash = new OCTET_STRING(digest.digest(response.getEncoded()));
    }


    /**
     * The first component must be the OcspIdentifier SEQUENCE. The hash is read only when a second
     * component exists.
     */
    public void decode(ASN1Object o) {
        SEQUENCE ocspidentifier = (SEQUENCE) o;
        int size = ocspidentifier.countComponents();

        this.responderInfo = (SEQUENCE) ocspidentifier.getComponentAt(0);
        if (size > 1) {
            this.sha1Hash = (OCTET_STRING) ocspidentifier.getComponentAt(1);
        }
    }

    /**
     * Creates an ASN1 instance of this object.
     *
     * @return ASN1 represenation of this object
     */
    public ASN1Object toASN1Object() {
        SEQUENCE ocspIdentifier = new SEQUENCE();
        // Same order as decode reads: the identifier first, then the optional hash.
        ocspIdentifier.addComponent(responderInfo);
        if (sha1Hash != null) {
            ocspIdentifier.addComponent(sha1Hash);
        }

        return ocspIdentifier;
    }

    /**
     * Return the SHA1 value of the referenced OCSP Response.
     *
     * @return the sha1 hash value of the OCSP Response.
     * @throws iaik.asn1.CodingException
     */
    public byte[] getSha1HashValue() throws CodingException {
        try {
            // Requires a hash; sha1Hash is null when a decoded value had none.
            return this.sha1Hash.getWholeValue();
        } catch (IOException ex) {
            throw new CodingException(ex.getMessage());
        }
    }

    /**
     * Parsed on each call from the stored SEQUENCE.
     */
    public ResponderID getResponderID() throws CodingException {
        return new ResponderID(this.responderInfo.getComponentAt(0));
    }

    public GeneralizedTime getProducedAt() {
        return (GeneralizedTime) this.responderInfo.getComponentAt(1);
    }

    private GeneralizedTime toGeneralizedTime(Date date) {
        // A new formatter is made per call, as SimpleDateFormat is not thread-safe. The zone is
        // UTC, so the appended "Z" holds. Milliseconds are dropped.
        SimpleDateFormat formatter = new SimpleDateFormat(DEFAULT_PATTERN);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        String utcDate = formatter.format(date) + "Z";
        return new GeneralizedTime(utcDate);
    }

}
