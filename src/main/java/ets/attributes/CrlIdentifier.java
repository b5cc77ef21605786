package ets.attributes;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509CRL;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * This class represents a reference to a CRL by its hash value.
 * <pre>
 * 	CrlValidatedID ::= SEQUENCE {
 * 		crlRef H_CRLRef,
 * 		crlBasicIdentifier KeyIdentifier OPTIONAL
 *     }
 *
 * 	H_CRLRef ::= SEQUENCE {
 * 		hashAlgorithm AlgorithmIdentifier,
 * 		hashValue HashValue OPTIONAL
 *     }
 * </pre>
 */
@SuppressWarnings("serial")
public class CrlIdentifier implements ASN1Type {

    /**
     * The constructors set either sha1Hash alone, or otherHashAlgorithm together with
     * otherHashValue.
     */
    private OCTET_STRING sha1Hash = null;
    private AlgorithmID otherHashAlgorithm;
    private OCTET_STRING otherHashValue = null;
    private SEQUENCE extraSequence;

    /**
     * Create a new CrlIdentifier from the given ASN1Object.
     * @param o the ASN.1 structure to decode.
     */
    public CrlIdentifier(ASN1Object o) {
        decode(o);
    }

    /**
     * Create a new CrlIdentifier from the given X509CRL.
     * @param crl the CRL to include in the CRLRef.
     * @throws java.security.NoSuchAlgorithmException if the hash algorithm cannot be fetched.
     */
    public CrlIdentifier(X509CRL crl) throws NoSuchAlgorithmException {
        // SHA-1 over the full DER encoding of the CRL, giving a 20-byte value.
        MessageDigest digest = AlgorithmID.sha1.getMessageDigestInstance();
        this.sha1Hash = new OCTET_STRING(digest.digest(crl.getEncoded()));
    }

    /**
     * Create a new CrlIdentifier from the given hashvalue.
     * @param hashOfCRL hashvalue of the CRL.
     */
    public CrlIdentifier(byte[] hashOfCRL) {
        // The bytes are used as given, with no length check, and are later written in the bare
        // SHA-1 form.
        this.sha1Hash = new OCTET_STRING(hashOfCRL);
    }

    /**
     * Create a new CrlIdentifier from the given hashvalue and the algorithm used for the hashing.
     * @param hashalgorithmIdentifier OID of the hash algorithm.
     * @param hashOfCRL hashvalue of the CRL.
     */

    public CrlIdentifier(AlgorithmID hashalgorithmIdentifier, byte[] hashOfCRL) {
        // Written as a nested SEQUENCE of algorithm and value, the form decode reads back.
        this.otherHashAlgorithm = hashalgorithmIdentifier;
        this.otherHashValue = new OCTET_STRING(hashOfCRL);
    }

    /**
     * Decode the given ASN.1 structure.
     * @param asn1Object the structure to decode
     */
    public void decode(ASN1Object asn1Object) {
        SEQUENCE[] seq = new SEQUENCE[1];

        SEQUENCE crlIdentifierID = (SEQUENCE) asn1Object;

        // The type of the first component selects the form: an OCTET STRING is the SHA-1 hash, and
        // a SEQUENCE holds algorithm and value. Any other type leaves all fields null. A second
        // component is not read.
        if (crlIdentifierID.getComponentAt(0) instanceof OCTET_STRING) {
            this.sha1Hash = (OCTET_STRING) crlIdentifierID.getComponentAt(0);
        } else if (crlIdentifierID.getComponentAt(0) instanceof SEQUENCE) {
            seq[0] = (SEQUENCE) crlIdentifierID.getComponentAt(0);
            this.otherHashAlgorithm = new AlgorithmID(seq[0].getComponentAt(0));
            this.otherHashValue = (OCTET_STRING) seq[0].getComponentAt(1);

        }
    }

    /**
     * Return the SHA1 value of the referenced CRL.
     * @return the sha1 hash value of the CRL.
     * @throws iaik.asn1.CodingException
     */
    public byte[] getSha1HashValue() throws CodingException{
        try {
            // Requires the SHA-1 form; sha1Hash is null when only the other-hash form is set.
            return this.sha1Hash.getWholeValue();

        } catch (IOException ex) {
            throw new CodingException(ex.getMessage());

        }
    }

    /**
     * Returns the algorithm identifier for the hash function not being SHA1.
     * @return algorithm identifier for the hash function not being SHA1.
     */
    public AlgorithmID getOtherHashAlgorithm() {
        return this.otherHashAlgorithm;
    }

    /**
     * Returns the hash value of the hash function not being SHA1.
     * @return the hash value of the hash function not being SHA1.
     * @throws iaik.asn1.CodingException
     */
    public byte[] getOtherHashValue() throws CodingException {
        try {
            // Requires the other-hash form; otherHashValue is null when only the SHA-1 form is
            // set.
            return this.otherHashValue.getWholeValue();
        } catch (IOException ex) {
            throw new CodingException(ex.getMessage());
        }
    }

    /**
     * Returns the ASN1 encoded structure.
     * @return the ASN1 encoded structure.
     */
    public ASN1Object toASN1Object() {
        SEQUENCE crlID = new SEQUENCE();

        // The SHA-1 form wins when set. Otherwise both other-hash fields must be set.
        if (this.sha1Hash != null) {
            crlID.addComponent(sha1Hash);
        } else {
            SEQUENCE idSequence = new SEQUENCE();
            idSequence.addComponent(this.otherHashAlgorithm.toASN1Object());
            idSequence.addComponent(this.otherHashValue);

            crlID.addComponent(idSequence);

        }
        if (this.extraSequence != null) {
            crlID.addComponent(this.extraSequence);
        }
        return crlID;
    }

}
