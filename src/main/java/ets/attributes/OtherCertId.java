package ets.attributes;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;
import iaik.x509.attr.IssuerSerial;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * This class represents the OtherCertID type.
 *
 *  CertID ::= OtherCertID

    OtherCertID ::= SEQUENCE {
         otherCertHash    OtherHash,
         issuerSerial     IssuerSerial OPTIONAL
    }

    OtherHash ::= CHOICE {
         sha1Hash    OtherHashValue,        -- This contains a SHA1 hash
         otherHash   OtherHashAlgAndValue
    }

    OtherHashAlgAndValue ::= SEQUENCE {
         hashAlgorithm   AlgorithmIdentifier,
         hashValue       OtherHashValue
    }

    OtherHashValue ::= OCTET STRING


 */

@SuppressWarnings("serial")
public class OtherCertId implements ASN1Type {

    /**
     * Either sha1Hash or the pair otherHashAlgorithm and otherHashValue carries the hash.
     * issuerSerial is optional.
     */
    private OCTET_STRING sha1Hash;
    private AlgorithmID otherHashAlgorithm;
    private OCTET_STRING otherHashValue;
    private IssuerSerial issuerSerial;


    /**
     * Create an OtherCert instance for the given X509Certificate by applying
     * the SHA1 algorithm to the certificate encoding for the certHash value.
     * @param cert the certificate to reference
     * @throws java.security.NoSuchAlgorithmException if the SHA1 algorithm is not supported
     */
    public OtherCertId(X509Certificate cert) throws NoSuchAlgorithmException {
        this.setCertHash(cert);
        // The IssuerSerial is taken from the certificate's issuer and serial number.
        this.issuerSerial = new IssuerSerial(cert);
    }

    /**
     * Create an OtherCert instance for the given X509Certificate by applying
     * the passed digest algorithm to the certificate encoding for the certHash value.
     * @param cert the certificate to reference
     * @param digestAlgId the digest algorithm to use
     * @throws java.security.NoSuchAlgorithmException if the passed algorithm is not supported
     */
    public OtherCertId(X509Certificate cert, AlgorithmID digestAlgId) throws NoSuchAlgorithmException {
        // Uses the other-hash form only; sha1Hash stays null.
        this.setCertHash(cert, digestAlgId);
        this.issuerSerial = new IssuerSerial(cert);
    }

    /**
     * Creates an instance of OtherCertId from the given ASN.1 object.
     * @param o ASN.1 object to decode
     */
    public OtherCertId(ASN1Object o) {
        decode(o);
    }

    /** Decode an ASN.1 Representation of this class.
     * @param o the ASN.1 structure.
     */
    public void decode(ASN1Object o) {
        // Octet String = SHA
        SEQUENCE other = (SEQUENCE) o;
        int size = other.countComponents();
        // The first component selects the OtherHash choice: a SEQUENCE is OtherHashAlgAndValue,
        // and an OCTET STRING is the SHA-1 hash. Any other type leaves both forms null.
        if (other.getComponentAt(0) instanceof SEQUENCE) {
            SEQUENCE hash = (SEQUENCE) other.getComponentAt(0);
            this.otherHashAlgorithm = new AlgorithmID(hash.getComponentAt(0));
            this.otherHashValue = (OCTET_STRING) hash.getComponentAt(1);
        } else if (other.getComponentAt(0) instanceof OCTET_STRING) {
            this.sha1Hash = (OCTET_STRING) other.getComponentAt(0);
        }

        // The second component, if any, is taken as IssuerSerial by position alone.
        if (size > 1) {
            this.issuerSerial = new IssuerSerial(other.getComponentAt(1));
        }
    }

    /**
     * Set the certificate hash value. This method computes the hash over
     * the encoded certificate.
     * @param cert the certificate to hash
     * @throws java.security.NoSuchAlgorithmException if SHA1 is not supported
     */
    public void setCertHash(X509Certificate cert) throws NoSuchAlgorithmException {
        // SHA-1 over the DER encoding of the certificate, giving 20 bytes.
        MessageDigest md = MessageDigest.getInstance("SHA1");
        byte[] hash;
        hash = md.digest(cert.getEncoded());
        // The other-hash fields are not cleared. When both forms are set, toASN1Object and
        // identifiesCert use the SHA-1 one.
        this.sha1Hash = new OCTET_STRING(hash);
    }

    /**
     * Get the OtherHashValue
     *
     * @return  OtherHashValue
     */
    public byte[] getOtherHashValue() throws CodingException {
        try {
            if (this.otherHashValue == null) {
                // Returns null, not an exception, when the other-hash form is not set.
                return null;
            } else {
                return this.otherHashValue.getWholeValue();
            }
        } catch (IOException ex) {
            throw new CodingException(ex.getMessage());
        }
    }

    /**
     * Get the SHA1 hash value
     *
     * @return  the SHA1 hash value
     */
    public byte[] getSha1HashValue() throws CodingException {
        try {
            if (this.sha1Hash == null) {
                // Returns null, not an exception, when the SHA-1 form is not set.
                return null;
            } else {
                return this.sha1Hash.getWholeValue();
            }
        } catch (IOException ex) {
            throw new CodingException(ex.getMessage());
        }
    }

    /**
     * Get the algorithm of the OtherHashAlgAndValue
     *
     * @return  the hash algorithm
     */
    public AlgorithmID getOtherHashAlgorithm() {
        return this.otherHashAlgorithm;
    }

    /**
     * Get the  IssuerSerial
     *
     * @return  IssuerSerial
     */
    public IssuerSerial getIssuerSerial() {
        return this.issuerSerial;
    }

    /**
     * Set the certificate hash value. This method computes the hash over
     * the encoded certificate with the passed digest algorithm.
     *
     * @param cert the certificate
     * @param algorithm the digest algorithm to use
     * @throws java.security.NoSuchAlgorithmException if passed algorithm is not supported
     */
    public void setCertHash(X509Certificate cert, AlgorithmID algorithm) throws NoSuchAlgorithmException{
        this.otherHashAlgorithm = algorithm;
        // The AlgorithmID string is used as the JCA algorithm name, so an algorithm only works if
        // the installed providers accept that name.
        MessageDigest md = MessageDigest.getInstance(
                algorithm.toString());
        byte[] hash;
        hash = md.digest(cert.getEncoded());
        this.otherHashValue = new OCTET_STRING(hash);
    }

    /**
     * Convert this object to a DER encoded ASN.1 ASN1Object.
     *
     * @return DER encoded ASN.1 object representing this object
     */
    public ASN1Object toASN1Object() {
        SEQUENCE sequence = new SEQUENCE();
        // Same precedence as identifiesCert: SHA-1 first, then the other form. With neither set,
        // the hash is omitted and the SEQUENCE holds at most the IssuerSerial.
        if (this.sha1Hash != null) {
            sequence.addComponent(this.sha1Hash);
        } else if (this.otherHashAlgorithm != null) {
            // OtherHashAlgAndValue is a nested SEQUENCE, as read by decode
            SEQUENCE hashSequence = new SEQUENCE();
            hashSequence.addComponent(this.otherHashAlgorithm.toASN1Object());
            hashSequence.addComponent(this.otherHashValue);
            sequence.addComponent(hashSequence);
        }
        if (this.issuerSerial != null) {
            sequence.addComponent(this.issuerSerial.toASN1Object());
        }
        return sequence;
    }

    /**
     * Return value indicating whether certificate has same hash by applying the
     * same digest algorithm to it. If that's not the case a value of FALSE is returned.
     *
     * @param certificate the certificate to compare the certificate hash value with
     * @throws iaik.asn1.CodingException
     * @throws java.security.NoSuchAlgorithmException
     */
    public boolean identifiesCert(X509Certificate certificate) throws CodingException, NoSuchAlgorithmException {
        MessageDigest digest;
        byte[] newHashvalue;
        try {
            // Only the hash is compared; IssuerSerial plays no part in the match.
            if (this.sha1Hash != null) {
                digest = MessageDigest.getInstance("SHA1");
                newHashvalue = digest.digest(certificate.getEncoded());
                if (Arrays.equals(this.sha1Hash.getWholeValue(), newHashvalue)) {
                    return true;
                } else {
                    return false;
                }
            } else if (this.otherHashValue != null) {
                // Same algorithm-name lookup as setCertHash. An unknown name throws
                // NoSuchAlgorithmException.
                digest = MessageDigest.getInstance(this.otherHashAlgorithm.toString());
                newHashvalue = digest.digest(certificate.getEncoded());
                if (Arrays.equals(this.otherHashValue.getWholeValue(), newHashvalue)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                // With no hash set, no certificate ever matches.
                return false;
            }
        } catch (IOException ex) {
            throw new CodingException(ex.getMessage());
        }

    }

    /**
     * This method returns the issuer and serial number of the referenced certificate.
     *
     * @return a String representation of the IssuerSerial, or an empty string if none is set.
     */
    public String toString() {

        StringBuffer buffy = new StringBuffer();

        // write issuer, serial
        if (this.issuerSerial != null) {
            if (false == buffy.toString().equals("")) {
                buffy.append(", ");
            }

            buffy.append(this.issuerSerial.toString());
        }
        // Empty when no IssuerSerial is set.
        return buffy.toString();
    }

}
