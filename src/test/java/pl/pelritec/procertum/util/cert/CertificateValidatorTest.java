/*
 * Builds EC certificates in memory with Bouncy Castle, turns them into IAIK X509Certificate
 * objects, and checks how CertificateValidator, CertificateStrings and X500Utils judge them.
 * Separately, it round-trips the project's SubjectAlternativeNameExtension and
 * SubjectDirectoryAttributesExtension through DER. The encoded bytes are read once with Bouncy
 * Castle and once through the IAIK extension classes and the wrappers' decoding constructors. One
 * test changes the JVM-wide default time zone and restores it in a finally block. The last test
 * expects malformed extension content to be refused with IAIK's extension exceptions.
 */
package pl.pelritec.procertum.util.cert;

import static org.junit.jupiter.api.Assertions.*;

import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.SubjectAltName;
import iaik.x509.extensions.qualified.QCStatements;
import iaik.x509.extensions.SubjectDirectoryAttributes;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import org.bouncycastle.asn1.*;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.*;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import pl.pelritec.procertum.util.x500.X500Utils;
import pl.pelritec.x509.extensions.qualified.structures.SubjectAlternativeNameExtension;
import pl.pelritec.x509.extensions.qualified.structures.SubjectDirectoryAttributesExtension;
import pl.pelritec.x509.extensions.qualified.structures.SubjectSignatureTypeStatement;

/**
 * Certificates made at test time with Bouncy Castle, judged by CertificateValidator and CertificateStrings.
 */
class CertificateValidatorTest {
    /**
     * Every generated certificate carries this subject, so the friendly-name and DN tests can
     * expect Jan Kowalski.
     */
    private static final String SUBJECT = "CN=Jan Kowalski,O=Firma,C=PL";

    /**
     * Each call makes a new 256-bit EC key pair and signs the certificate with its own private
     * key. The serial is always 42 and validity runs from one minute ago to one day ahead. The BC
     * result is re-parsed from DER into the IAIK class the validators take.
     */
    private static X509Certificate certificate(Extension... extensions) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(256);
        KeyPair kp = g.generateKeyPair();
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name("CN=Test CA,C=PL"), BigInteger.valueOf(42),
                new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 86400000L), new X500Name(SUBJECT), kp.getPublic());
        for (Extension e : extensions) b.addExtension(e);
        return new X509Certificate(b.build(new JcaContentSignerBuilder("SHA256withECDSA").build(kp.getPrivate())).getEncoded());
    }

    /**
     * Builds a QCStatements extension holding three statements, each a SEQUENCE that starts with
     * its statement OID. The second wraps a nested SEQUENCE and the third pairs its OID with
     * ENUMERATED 1. The extension is marked non-critical.
     */
    private static Extension qcStatements() throws Exception {
        new SubjectSignatureTypeStatement(); // registers its statement class
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new DERSequence(new ASN1ObjectIdentifier("0.4.0.1862.1.1")));
        v.add(new DERSequence(new ASN1Encodable[] {new ASN1ObjectIdentifier("0.4.0.1862.1.6"), new DERSequence(new ASN1ObjectIdentifier("0.4.0.1862.1.6.1"))}));
        v.add(new DERSequence(new ASN1Encodable[] {new ASN1ObjectIdentifier("1.2.616.1.101.3.1.1.2"), new ASN1Enumerated(1)}));
        return new Extension(Extension.qCStatements, false, new DERSequence(v).getEncoded());
    }

    @Test
    void qualifiedAndNonQualifiedCertificates() throws Exception {
        // qualified has the statements with nonRepudiation alone. plain has digitalSignature plus
        // keyEncipherment and no statements. encryptionOnly has keyEncipherment only.
        X509Certificate qualified = certificate(qcStatements(),
                new Extension(Extension.keyUsage, true, new org.bouncycastle.asn1.x509.KeyUsage(org.bouncycastle.asn1.x509.KeyUsage.nonRepudiation).getEncoded()));
        X509Certificate plain = certificate(new Extension(Extension.keyUsage, true,
                new org.bouncycastle.asn1.x509.KeyUsage(org.bouncycastle.asn1.x509.KeyUsage.digitalSignature | org.bouncycastle.asn1.x509.KeyUsage.keyEncipherment).getEncoded()));
        X509Certificate encryptionOnly = certificate(new Extension(Extension.keyUsage, true,
                new org.bouncycastle.asn1.x509.KeyUsage(org.bouncycastle.asn1.x509.KeyUsage.keyEncipherment).getEncoded()));

        assertTrue(CertificateValidator.isEtsiQualified(qualified));
        assertTrue(CertificateValidator.isQualified(qualified));
        assertFalse(CertificateValidator.isQualified(plain));
        assertTrue(CertificateValidator.isForDigitalSignature(qualified)); // nonRepudiation only counts
        assertTrue(CertificateValidator.isForDigitalSignature(plain));
        // keyEncipherment alone must not count as a signing certificate.
        assertFalse(CertificateValidator.isForDigitalSignature(encryptionOnly));
        // The friendly name is expected to be the CN value of SUBJECT.
        assertEquals("Jan Kowalski", CertificateStrings.getSubjectFriendlyName(qualified));
    }

    @Test
    void x500NamesCompareByValueNotOrder() throws Exception {
        X509Certificate cert = certificate();
        // The string lists the RDNs in the reverse order of SUBJECT, so equals must compare
        // attribute values rather than the text.
        assertTrue(X500Utils.equals("C=PL,O=Firma,CN=Jan Kowalski", cert.getSubjectX500Principal()));
        assertFalse(X500Utils.equals("CN=Anna Nowak,O=Firma,C=PL", cert.getSubjectX500Principal()));
        assertEquals("Jan Kowalski", cert.getSubjectDN().getRDN(ObjectID.commonName));
    }

    @Test
    void subjectAlternativeNameEncodesAndDecodes() throws Exception {
        // Three names are set. The BC check expects encoding order email, DNS, UPN, so index 0 is
        // an rfc822Name and index 2, the UPN, is an otherName.
        SubjectAlternativeNameExtension san = new SubjectAlternativeNameExtension();
        san.setEmail("jan@example.pl");
        san.setDns("example.pl");
        san.setUpn("jan@firma.local");
        byte[] der = DerCoder.encode(san.toASN1Object());
        GeneralName[] bc = GeneralNames.getInstance(der).getNames();
        assertEquals(GeneralName.rfc822Name, bc[0].getTagNo());
        assertEquals("jan@example.pl", bc[0].getName().toString());
        assertEquals(GeneralName.otherName, bc[2].getTagNo());

        // Decoding goes through IAIK's SubjectAltName and the wrapper's constructor, so the
        // setters and the decoding path must agree on all three fields.
        SubjectAltName decoded = new SubjectAltName();
        decoded.init(DerCoder.decode(der));
        SubjectAlternativeNameExtension back = new SubjectAlternativeNameExtension(decoded);
        assertEquals("jan@example.pl", back.getEmail());
        assertEquals("example.pl", back.getDns());
        assertEquals("jan@firma.local", back.getUpn());
    }

    @Test
    void subjectDirectoryAttributesEncodeAndDecode() throws Exception {
        Calendar cal = Calendar.getInstance();
        // clear() zeroes every field, milliseconds included, so the date is exact to the second in
        // the default zone.
        cal.clear();
        cal.set(1980, Calendar.MARCH, 5, 14, 7, 9);
        SubjectDirectoryAttributesExtension sda = new SubjectDirectoryAttributesExtension();
        sda.setGender("M");
        sda.setDateOfBirth(cal.getTime());
        sda.setCountryOfCitizenship("PL");
        byte[] der = DerCoder.encode(sda.toASN1Object());
        // One attribute per field that was set: gender, date of birth and citizenship give a
        // SEQUENCE of 3.
        assertEquals(3, ASN1Sequence.getInstance(der).size());

        SubjectDirectoryAttributes decoded = new SubjectDirectoryAttributes();
        decoded.init(DerCoder.decode(der));
        SubjectDirectoryAttributesExtension back = new SubjectDirectoryAttributesExtension(decoded);
        assertEquals("M", back.getGender());
        assertEquals(cal.getTimeInMillis() / 1000, back.getDateOfBirth().getTime() / 1000); // decode keeps whole seconds
        assertEquals("PL", back.getCountryOfCitizenship());
    }

    @Test
    void dateOfBirthIsWrittenAndReadAsUtcInAnyZone() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is set to one that is offset from UTC, so a date written in local time
        // would give digits other than 19800305140709Z.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Warsaw"));
        try {
            Date born = Date.from(java.time.Instant.parse("1980-03-05T14:07:09Z"));
            SubjectDirectoryAttributesExtension sda = new SubjectDirectoryAttributesExtension();
            sda.setDateOfBirth(born);
            byte[] der = DerCoder.encode(sda.toASN1Object());
            // The DER bytes are searched as ISO-8859-1 text for the time digits, which must show
            // hour 14 and the Z suffix.
            assertTrue(new String(der, java.nio.charset.StandardCharsets.ISO_8859_1).contains("19800305140709Z"));

            SubjectDirectoryAttributes decoded = new SubjectDirectoryAttributes();
            decoded.init(DerCoder.decode(der));
            // Full Date equality: the instant read back must be the instant written, while the
            // default zone is still the changed one.
            assertEquals(born, new SubjectDirectoryAttributesExtension(decoded).getDateOfBirth());
        } finally {
            // The default zone is JVM-wide, so it is restored even when an assertion fails.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    void badExtensionIsRefused() throws Exception {
        // An INTEGER takes the place of the expected statement sequence, and the extension is
        // marked critical. The failure is expected only when getExtension parses it, as an init
        // exception flagged as critical.
        X509Certificate cert = certificate(new Extension(Extension.qCStatements, true, new ASN1Integer(7).getEncoded()));
        X509ExtensionInitException e = assertThrows(X509ExtensionInitException.class, () -> cert.getExtension(QCStatements.oid));
        assertTrue(e.isCriticalExtension());
        // An empty SEQUENCE must be rejected by SubjectAltName.init with X509ExtensionException.
        assertThrows(X509ExtensionException.class, () -> new SubjectAltName().init(new SEQUENCE()));
    }
}
