package iaik.smime.ess;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.cms.DebugCMS;
import iaik.cms.IssuerAndSerialNumber;
import iaik.utils.InternalErrorException;
import iaik.x509.X509Certificate;
import iaik.x509.attr.AttCertIssuer;
import iaik.x509.attr.AttributeCertificate;
import iaik.x509.attr.V1Form;
import iaik.x509.attr.V2Form;

import java.math.BigInteger;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

/**
 * Represents an <code>IssuerSerial</code> used by the Enhanced Security Services as defined in the <code>SigningCertificate</code>
 * attribute, and <code>ESSCertID</code> structure. <br>
 * <pre>
 * IssuerSerial ::= SEQUENCE {
 *   issuer GeneralNames,
 *   serialNumber CertificateSerialNumber }
 * </pre>
 * 
 */
public class ESSIssuerSerial {

    /**
     * Debug switch.
     */
    private static boolean debug = false;

    static {
        // Debug output is on only when this class's own switch and the global CMS debug mode are
        // both true.
        debug = DebugCMS.getDebugMode() && debug;
    }

    /**
     * GeneralNames of the issuer.
     */
    private GeneralNames issuer;

    /**
     * The serial number.
     */
    private BigInteger serialNumber;

    /**
     * Reads the issuer serial from the given ASN.1 structure.
     * 
     * @param essIssuerSerial
     *          the ASN.1 encoded IssuerSerial.
     * @throws NullPointerException
     *           if the given ASN.1 object is null.
     */
    public ESSIssuerSerial (ASN1Object essIssuerSerial) {
        // A null input is rejected here so the failure names the argument, rather than surfacing
        // inside decode.
        if (essIssuerSerial == null) {
            throw new NullPointerException ("ASN.1 object must not be null!");
        }
        // Fills both fields from the encoding. equals, hashCode and toASN1Object dereference them
        // without null checks.
        decode (essIssuerSerial);
    }

    /**
     * Creates a new ESSIssuerSerial object with the given issuer data.
     * 
     * @param issuer
     *          the GeneralNames for the issuer.
     * @param serialNumber
     *          the serial number.
     * @throws NullPointerException
     *           if one the given argument is null.
     */
    public ESSIssuerSerial (GeneralNames issuer, BigInteger serialNumber) {
        // Both fields are required, because equals and hashCode use them without null checks.
        if (issuer == null) {
            throw new NullPointerException ("Issuer must not be null!");
        }
        if (serialNumber == null) {
            throw new NullPointerException ("SerialNumber must not be null!");
        }
        this.issuer = issuer;
        this.serialNumber = serialNumber;
    }

    /**
     * Creates a new ESSIssuerSerial object with the given issuer name and serial number. The given Name representing the
     * issuer will be converted to a GeneralNames object with a single GeneralName of type directoryName.
     * 
     * @param issuer
     *          the Name representing the issuer.
     * @param serialNumber
     *          the serial number.
     * @throws NullPointerException
     *           if one the given arguments is null.
     */
    public ESSIssuerSerial (Name issuer, BigInteger serialNumber) {
        if (issuer == null) {
            throw new NullPointerException ("Issuer must not be null!");
        }
        if (serialNumber == null) {
            throw new NullPointerException ("SerialNumber must not be null!");
        }

        // create the GeneralName representing the issuer
        final GeneralName generalName = new GeneralName (GeneralName.directoryName, issuer);
        // A Name is wrapped as a single directoryName entry. An object built here therefore equals
        // one built from an X.509 certificate with the same issuer DN and serial number.
        this.issuer = new GeneralNames (generalName);
        this.serialNumber = serialNumber;
    }

    /**
     * Creates a new ESSIssuerSerial copying the data from the given IssuerAndSerialNumber.
     * 
     * @param issuerAndSerialNumber
     *          the IssuerAndSerialNumber to copy the data from.
     * @throws NullPointerException
     *           if the given IssuerAndSerialNumber is null.
     */
    public ESSIssuerSerial (IssuerAndSerialNumber issuerAndSerialNumber) {
        // Delegates to the Name constructor. A null IssuerAndSerialNumber throws
        // NullPointerException here, before that constructor's own null checks run.
        this (issuerAndSerialNumber.getIssuer (), issuerAndSerialNumber.getSerialNumber ());
    }

    /**
     * Creates a new ESSIssuerSerial object out of the given certificate. Only iaik.x509.X509Certificate and
     * iaik.x509.attr.AttributeCertificate objects are allowed.
     * 
     * @param certificate
     *          the certificate to build the ESSIssuerSerial from.
     * @throws CertificateException
     *           if an error occurs while extracting the necessary information from the certificate.
     * @throws IllegalArgumentException
     *           if an unsupported type of certificate is passed.
     */
    public ESSIssuerSerial (Certificate certificate) throws CertificateException {
        // Only the IAIK certificate classes are accepted. A null certificate fails both instanceof
        // tests and gets the IllegalArgumentException.
        if (certificate instanceof X509Certificate) {
            fromX509Certificate ( (X509Certificate) certificate);
        } else if (certificate instanceof AttributeCertificate) {
            fromAttributeCertificate ( (AttributeCertificate) certificate);
        } else {
            throw new IllegalArgumentException (
                                                "Only iaik.x509.X509Certificate and iaik.x509.attr.AttributeCertificate objects are allowed!");
        }
    }

    /**
     * Decodes the ASN.1 encoded ESSIssuerSerial structure.
     * 
     * @param essIssuerSerial the ASN.1 encoded ESSIssuerSerial.
     */
    public void decode (ASN1Object essIssuerSerial) {
        // Expects the issuer GeneralNames at index 0 and the serial INTEGER at index 1, in the
        // order of the IssuerSerial SEQUENCE. The INTEGER value is read as a BigInteger.
        issuer = new GeneralNames (essIssuerSerial.getComponentAt (0));
        serialNumber = (BigInteger) essIssuerSerial.getComponentAt (1).getValue ();
    }

    /**
     * Compares this ESSIssuerSerial to the given object.
     * 
     * @param obj
     *          the Object to compare with.
     * @return true If the given object describes the same issuer and serial number, false otherwise.
     */
    public boolean equals (Object obj) {
        boolean equals = false;

        if (this == obj) {
            equals = true;
        } else if (obj instanceof ESSIssuerSerial) {
            // Serial numbers are compared with compareTo, so numeric equality decides the match.
            ESSIssuerSerial other = (ESSIssuerSerial) obj;
            // compare issuer names and serial number
            equals = this.issuer.equals (other.issuer)
                && this.serialNumber.compareTo (other.serialNumber) == 0;
        }

        return equals;
    }

    /**
     * Get the issuer of this ESSIssuerSerial.
     * 
     * @return issuer the issuer of this ESSIssuerSerial.
     */
    public GeneralNames getIssuer () {
        return this.issuer;
    }

    /**
     * Get the serial number of this ESSIssuerSerial.
     * 
     * @return serialNumber the serial number of this ESSIssuerSerial.
     */
    public BigInteger getSerialNumber () {
        return this.serialNumber;
    }

    /**
     * Returns a hash code value for this ESSIssuerSerial. Two ESSIssuerSerial, that are reported to be equals, MUST return
     * the same hashcode. Correct implementation of this method is important when using hash data structures for storing
     * ESSIssuerSerial objects.
     * 
     * @return a hash code value for this ESSIssuerSerial.
     */
    public int hashCode () {
        // Sums the hashes of the same two fields that equals compares, so equal objects always
        // hash alike.
        return this.issuer.hashCode () + this.serialNumber.hashCode ();
    }

    /**
     * Checks if the issuer and serial number contained in given certificate matches those in this ESSIssuerSerial.
     * 
     * @param certificate
     *          the certificate.
     * @return true If the given certificate is identified by this ESSIssuerSerial, false otherwise.
     */
    public boolean identifiesCert (Certificate certificate) {
        try {
            // Only CertificateException becomes false. An unsupported certificate type still
            // throws IllegalArgumentException out of this method.
            ESSIssuerSerial issuerSerial = new ESSIssuerSerial (certificate);
            return equals (issuerSerial);
        } catch (CertificateException ex) {
            // certificate not valid
            return false;
        }
    }

    /**
     * Sets the ESSIssuerSerial data from given attribute certificate.
     * 
     * @param attributeCertificate
     *          the attribute certificate to initialise ESSIssuerSerial from.
     * @throws CertificateException
     *           if the certificate contains insufficient data to setup the ESSIssuerSerial.
     */
    private void fromAttributeCertificate (AttributeCertificate attributeCertificate) throws CertificateException {
        AttCertIssuer attCertIssuer = attributeCertificate.getIssuer ();
        // 1 denotes the V1Form issuer
        if (attCertIssuer.getVForm () == 1) {
            // issuer contains a single iaik.asn1.structures.GeneralNames structure
            V1Form v1Issuer = (V1Form) attCertIssuer;
            // A V1Form issuer is taken as its GeneralNames, unchanged.
            this.issuer = v1Issuer.getGeneralNames ();
        } else {
            // issuer contains a iaik.asn1.structures.V2Form structure
            V2Form v2Issuer = (V2Form) attCertIssuer;
            GeneralNames baseCertificateIssuer = v2Issuer.getIssuerName ();
            // A V2Form without issuerName gives nothing to match on. Construction fails here
            // rather than leave issuer null.
            if (baseCertificateIssuer != null) {
                this.issuer = baseCertificateIssuer;
            } else {
                throw new CertificateException (
                                                "Cannot create IssuerSerial from given attribute certificate: insufficient issuer information!");
            }
        }
        // set the serial number
        this.serialNumber = attributeCertificate.getSerialNumber ();
    }

    /**
     * Sets the ESSIssuerSerial data from given X509 public key certificate.
     * 
     * @param x509Certificate
     *          the X509 certificate to initialise ESSIssuerSerial from.
     */
    private void fromX509Certificate (X509Certificate x509Certificate) {
        // The issuer DN is cast to the IAIK Name type. A Principal of any other type throws
        // ClassCastException.
        GeneralName genName = new GeneralName (GeneralName.directoryName, (Name) x509Certificate.getIssuerDN ());
        this.issuer = new GeneralNames (genName);
        this.serialNumber = x509Certificate.getSerialNumber ();
    }

    /**
     * Returns the ASN.1 encoded form of this IssuerSerial. This method encodes the ESSIssuerSerial based on its data it
     * holds. If this ESSIssuerSerial has been created from an ASN.1 encoded data structure, it will not return the original
     * ASN.1 encoded structure.
     * 
     * @return the ASN.1 encoded IssuerSerial data.
     */
    public ASN1Object toASN1Object () {
        // Issuer comes first, then serial number, following the IssuerSerial definition. decode
        // reads the same positions.
        final ConstructedType asn1IssuerSerial = new SEQUENCE ();
        try {
            // keeps the catch clause for CodingException legal
            if (false) {
                throw (CodingException) null;
            }
            asn1IssuerSerial.addComponent (this.issuer.toASN1Object ());
            asn1IssuerSerial.addComponent (new INTEGER (this.serialNumber));
        } catch (CodingException ex) {
            // should NEVER occur! 
            throw new InternalErrorException (ex);
        }
        return asn1IssuerSerial;
    }

    /**
     * Returns a readable description of this ESSIssuerSerial.
     * 
     * @return a readable description of this ESSIssuerSerial.
     */
    public String toString () {
        final StringBuffer sbuff = new StringBuffer ();
        sbuff.append ("SerialNumber: ").append (this.serialNumber).append ("\n");
        sbuff.append ("Issuer: ").append (this.issuer).append ("\n");
        return sbuff.toString ();
    }
}
