/*
 * Makes RSA key pairs and user certificates for the dialog tests with Bouncy Castle. Each
 * certificate has the fixed SUBJECT and ISSUER names and a fixed serial number. It carries key
 * usage limited to digital signature and non-repudiation, a policy with a CPS qualifier, two
 * alternative names and a QC compliance statement. It is signed by a CA key pair made on that
 * call.
 */
package pl.pelritec.procertum.dialogs;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Certificates made at test time (Bouncy Castle), with the extensions the dialogs show. */
public final class TestCertificates {

	public static final String SUBJECT = "CN=Anna Testowa,O=Pelritec Test,C=PL";
	public static final String ISSUER = "CN=Test CA,O=Pelritec Test,C=PL";
	public static final String POLICY = "1.2.616.1.113527.2.4.1.1";
	/**
	 * Written into the certificate's otherName alternative name.
	 */
	public static final String UPN = "jan.kowalski@pelritec.test";

	private TestCertificates() {
	}

	public static KeyPair rsa() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// 2048-bit keys; each call gives a new pair.
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	/** A user certificate for SUBJECT issued by ISSUER, valid from yesterday for a year. */
	public static X509Certificate userCertificate(PublicKey key, Date notBefore, Date notAfter) throws Exception {
		// A new CA key pair per certificate, so certificates made here are signed by different
		// keys even though they name the same ISSUER.
		KeyPair ca = rsa();
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(ISSUER),
				BigInteger.valueOf(0x1234567890L), notBefore, notAfter, new X500Name(SUBJECT), key);
		// Marked critical. With no key encipherment bit the certificate does not suit encryption,
		// which the selection dialog test relies on.
		builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
		// Not a CA.
		builder.addExtension(Extension.basicConstraints, false, new BasicConstraints(false));
		builder.addExtension(Extension.certificatePolicies, false, new CertificatePolicies(new PolicyInformation(
				new ASN1ObjectIdentifier(POLICY), new DERSequence(new PolicyQualifierInfo("http://cps.pelritec.test")))));
		// An otherName: the type identifier followed by the UPN as an explicitly tagged [0] UTF8
		// string.
		GeneralName upn = new GeneralName(GeneralName.otherName, new DERSequence(new org.bouncycastle.asn1.ASN1Encodable[] {
				new ASN1ObjectIdentifier("1.3.6.1.4.1.311.20.2.3"), new DERTaggedObject(true, 0, new DERUTF8String(UPN)) }));
		builder.addExtension(Extension.subjectAlternativeName, false,
				new GeneralNames(new GeneralName[] { upn, new GeneralName(GeneralName.rfc822Name, "jan@pelritec.test") }));
		builder.addExtension(Extension.qCStatements, false,
				new DERSequence(new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance)));
		return new JcaX509CertificateConverter().getCertificate(
				builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate())));
	}

	public static X509Certificate userCertificate(PublicKey key) {
		long now = System.currentTimeMillis();
		try {
			// 86_400_000 ms is one day, so the certificate is valid from one day before now to 365
			// days after now.
			return userCertificate(key, new Date(now - 86_400_000L), new Date(now + 365L * 86_400_000L));
		} catch (Exception e) {
			// Wraps the checked exception so callers need not handle it.
			throw new IllegalStateException(e);
		}
	}
}
