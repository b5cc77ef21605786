package ets.attributes;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509Certificate;

import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * This class represents the CompleteCertificateRefs attribute.
 * The CompleteCertificateRefs object is an unsigned property that qualifies the signature to provide with
 *  a mechanism to check that no references to certificates of the chain have been removed.
 *
 *  CompleteCertificateRefs ::= SEQUENCE OF OtherCertID
 *
 */
@SuppressWarnings("serial")
public class CompleteCertificateRefs implements ASN1Type {

    /** CompleteRefs object identifier */
    public final static ObjectID CompleteCertificateRefsID =
        new ObjectID("1.2.840.113549.1.9.16.2.21");


    /**
     * Created at declaration so decode can append to it. A second decode on the same object
     * appends to the existing references instead of replacing them.
     */
    private Collection<OtherCertId> certificateRefs = new ArrayList<OtherCertId>();

    /**
     * Constructs a CompleteCertificateRefs object from an array of X509Certificates.
     * @param certificates the certificate chain to evaluate
     * @throws java.security.NoSuchAlgorithmException if the digest algorithm SHA1 is not supported
     */
    public CompleteCertificateRefs(X509Certificate[] certificates) throws NoSuchAlgorithmException {
        // One OtherCertId per certificate in array order, each holding a SHA-1 hash and an
        // IssuerSerial.
        for (X509Certificate cert : certificates) {
            certificateRefs.add(new OtherCertId(cert));
        }
    }

    /**
     * Constructs a CompleteCertificateRefs object from the passed X509 certificate chain.
     * @param certificates an array of java.security.cert.X509Certificate objects.
     * @throws java.security.NoSuchAlgorithmException if the digest algorithm SHA1 is not supported
     * @throws java.security.cert.CertificateEncodingException if the encoding of the X.509 certificates
     * failed.
     */
    public CompleteCertificateRefs(java.security.cert.X509Certificate[] certificates) throws NoSuchAlgorithmException, CertificateEncodingException {
        for (java.security.cert.X509Certificate cert : certificates) {
            // The JCA certificate is re-parsed from its DER encoding to get the IAIK type that
            // OtherCertId takes.
            this.certificateRefs.add(new OtherCertId(new X509Certificate(cert.getEncoded())));
        }
    }


    /**
     * Construct a CompleteCertificateRefs object from an ASN.1 structure.
     * @param o The ASN.1 structure.
     */
    public CompleteCertificateRefs(ASN1Object o) {
        decode(o);
    }

    /**
     * This method returns the list of references to the certificates of the complete chain.
     * @return the list of OtherCertID objects
     */
    public Collection<OtherCertId> getCertificateRefs() {
        // Returns the live collection, so changes to it change what toASN1Object encodes.
        return this.certificateRefs;
    }

    /**
     * Read the SEQUENCE containing all OtherCertID references from the passed ASN.1 structure.
     * @param asn1Object the ASN.1 structure
     * @throws iaik.asn1.CodingException
     */
    public void decode(ASN1Object asn1Object) {
        if (!(asn1Object instanceof SEQUENCE)) {
            // decode declares no checked exception, so the checked CodingException is thrown
            // through sneakyThrow. A catch for RuntimeException alone will not see it.
            throw sneakyThrow(new CodingException("Error decoding CompleteCertificateRefs!"));
        }
        SEQUENCE refs = (SEQUENCE) asn1Object;
        int size = refs.countComponents();
        for (int i = 0; i < size; i++) {
           ASN1Object obj = refs.getComponentAt(i);
            OtherCertId otherCertId = new OtherCertId(obj);
            this.certificateRefs.add(otherCertId);
        }
    }

    /**
     * This method returns the CompleteCertificateRefs as ASN.1 structure.
     * @return the ASN.1 structure representing the CompleteCertificateRefs.
     * @throws iaik.asn1.CodingException
     */
    public ASN1Object toASN1Object() {
        try {
            SEQUENCE refs = new SEQUENCE();
            // An empty collection encodes as an empty SEQUENCE.
            if (this.certificateRefs.size() > 0) {
                for (OtherCertId ref : this.certificateRefs) {
                    refs.addComponent(ref.toASN1Object());
                }
            }
            return refs;
        } catch (Exception ex) {
            // Any failure is rethrown as a CodingException carrying only the message. The original
            // cause is not attached.
            throw sneakyThrow(new CodingException(ex.getMessage()));
        }
    }

    /**
     * This method returns a string listing all OtherCertID objects seperated by the string ", ".
     *
     * @return a String representation of the OtherCertID objects.
     */
    public String toString() {
        // Yields bracketed output such as "[a, b]", with each element taken from
        // OtherCertId.toString.
        return Arrays.deepToString(certificateRefs.toArray());
    }

    /**
     * Throws the passed exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable is rethrown unchanged. The
        // RuntimeException return type only lets callers write "throw sneakyThrow(...)"; this
        // method never returns.
        throw (T) thrown;
    }

}
