// Stand-in for a certification authority that can't be had here: a test CA made at run time (RSA root),
// issuing end-entity certificates whose AIA (OCSP, caIssuers) and CDP point at the local OcspResponder and
// CrlHost, keeping a revocation list that those servers answer from. Built on Bouncy Castle.
package servers;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class TestCa {

	private static final long DAY = 24L * 3600 * 1000;

	private final KeyPair key;
	private final X509Certificate root;
	private final Map<BigInteger, Date> revoked = new ConcurrentHashMap<>();
	private final SecureRandom random = new SecureRandom();
	private long crlNumber;
	/** Set by OcspResponder.start / CrlHost.start; written into the certificates issued afterwards. */
	volatile String ocspUrl, crlUrl, caCertUrl;

	public TestCa() throws Exception {
		this("CN=Test Root CA,O=Stand-in,C=PL");
	}

	public TestCa(String dn) throws Exception {
		key = newKeyPair();
		X500Name name = new X500Name(dn);
		JcaX509ExtensionUtils ext = new JcaX509ExtensionUtils();
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
				new Date(System.currentTimeMillis() - DAY), new Date(System.currentTimeMillis() + 3650 * DAY), name,
				key.getPublic())
				.addExtension(Extension.basicConstraints, true, new BasicConstraints(true))
				.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign | KeyUsage.digitalSignature))
				.addExtension(Extension.subjectKeyIdentifier, false, ext.createSubjectKeyIdentifier(key.getPublic()));
		root = new JcaX509CertificateConverter().getCertificate(b.build(signer()));
	}

	public static KeyPair newKeyPair() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		return g.generateKeyPair();
	}

	public X509Certificate root() {
		return root;
	}

	PrivateKey privateKey() {
		return key.getPrivate();
	}

	ContentSigner signer() throws Exception {
		return new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate());
	}

	/** An end-entity certificate for signing (digitalSignature, nonRepudiation) with AIA/CDP of the started servers. */
	public X509Certificate issue(String dn, PublicKey subjectKey) throws Exception {
		return issue(dn, subjectKey, null);
	}

	/** As issue(dn, key), with the given extended key usage (e.g. KeyPurposeId.id_kp_timeStamping, made critical). */
	public X509Certificate issue(String dn, PublicKey subjectKey, KeyPurposeId eku) throws Exception {
		JcaX509ExtensionUtils ext = new JcaX509ExtensionUtils();
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(root, new BigInteger(64, random).add(BigInteger.TWO),
				new Date(System.currentTimeMillis() - 3600_000L), new Date(System.currentTimeMillis() + 365 * DAY),
				new X500Name(dn), subjectKey)
				.addExtension(Extension.basicConstraints, true, new BasicConstraints(false))
				.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation))
				.addExtension(Extension.subjectKeyIdentifier, false, ext.createSubjectKeyIdentifier(subjectKey))
				.addExtension(Extension.authorityKeyIdentifier, false, ext.createAuthorityKeyIdentifier(root));
		if (eku != null) {
			b.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(eku));
		}
		List<AccessDescription> aia = new ArrayList<>();
		if (ocspUrl != null) {
			aia.add(new AccessDescription(AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, ocspUrl)));
		}
		if (caCertUrl != null) {
			aia.add(new AccessDescription(AccessDescription.id_ad_caIssuers, new GeneralName(GeneralName.uniformResourceIdentifier, caCertUrl)));
		}
		if (!aia.isEmpty()) {
			b.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(aia.toArray(new AccessDescription[0])));
		}
		if (crlUrl != null) {
			GeneralNames gn = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlUrl));
			b.addExtension(Extension.cRLDistributionPoints, false,
					new CRLDistPoint(new DistributionPoint[] { new DistributionPoint(new DistributionPointName(gn), null, null) }));
		}
		return new JcaX509CertificateConverter().getCertificate(b.build(signer()));
	}

	public void revoke(X509Certificate cert) {
		// The revocation time is always one second before the call, not a time the caller chooses.
		revoked.put(cert.getSerialNumber(), new Date(System.currentTimeMillis() - 1000));
	}

	/** The revocation time of the serial number, or null when it is not revoked. */
	public Date revokedAt(BigInteger serial) {
		return revoked.get(serial);
	}

	/** A freshly signed CRL of the revoked serial numbers (valid one day). */
	public synchronized X509CRL crl() throws Exception {
		Date now = new Date();
		X509v2CRLBuilder b = new X509v2CRLBuilder(X500Name.getInstance(root.getSubjectX500Principal().getEncoded()), now);
		b.setNextUpdate(new Date(now.getTime() + DAY));
		for (Map.Entry<BigInteger, Date> e : revoked.entrySet()) {
			// Each entry carries the fixed reason keyCompromise, as the OCSP answers do.
			b.addCRLEntry(e.getKey(), e.getValue(), CRLReason.keyCompromise);
		}
		// Every call signs a new CRL with the next CRL number, so two fetches give, say, numbers 1
		// and 2, even with no new revocation.
		b.addExtension(Extension.cRLNumber, false, new CRLNumber(BigInteger.valueOf(++crlNumber)));
		b.addExtension(Extension.authorityKeyIdentifier, false, new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(root));
		return new JcaX509CRLConverter().getCRL(b.build(signer()));
	}
}
