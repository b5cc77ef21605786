package pl.pelritec.procertum;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import pl.pelritec.procertum.certificatestore.CertificateStoreFactory;
import servers.CrlHost;
import servers.OcspResponder;
import servers.TestCa;
import servers.TsaServer;

/**
 * The tests' PKI (register with @RegisterExtension): before the tests, the stand-in CA, trusted as the library's ROOT
 * store, with its local OCSP responder and CRL host; on request the local TSA, trusted in the OTHER store, and a
 * signer's key and certificate issued by the CA. The servers stop after the tests.
 * Also: a self-signed encryption certificate.
 */
public final class TestPki implements BeforeAllCallback, AfterAllCallback {

	private final String caDn, signerDn;
	private final boolean withTsa;
	public TestCa ca;
	public OcspResponder ocsp;
	public CrlHost crl;
	public TsaServer tsa;
	public PrivateKey key;
	public X509Certificate cert;

	/** caDn null: TestCa's default name; signerDn null: no signer. */
	public TestPki(String caDn, String signerDn, boolean withTsa) {
		this.caDn = caDn;
		this.signerDn = signerDn;
		this.withTsa = withTsa;
	}

	@Override
	public void beforeAll(ExtensionContext context) throws Exception {
		ca = caDn == null ? new TestCa() : new TestCa(caDn);
		ocsp = OcspResponder.start(ca, 0);
		crl = CrlHost.start(ca, 0);
		trust("ROOT", ca.root());
		if (withTsa) {
			tsa = TsaServer.start(ca, 0);
			trust("OTHER", tsa.certificate());
		}
		if (signerDn != null) {
			KeyPair pair = TestCa.newKeyPair();
			cert = ca.issue(signerDn, pair.getPublic());
			key = pair.getPrivate();
		}
	}

	@Override
	public void afterAll(ExtensionContext context) {
		ocsp.stop();
		crl.stop();
		if (tsa != null) {
			tsa.stop();
		}
	}

	/** Makes the certificate the only one of the library's certificate store of that name. */
	private static void trust(String store, X509Certificate certificate) throws Exception {
		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(null, null);
		ks.setCertificateEntry("trusted", certificate);
		CertificateStoreFactory.getInstance().removeCertificateStore(store);
		CertificateStoreFactory.getInstance().addCertificateStore(ks, store);
	}

	/** A self-signed certificate of the key for key and data encipherment. */
	public static X509Certificate encryptionCertificate(String dn, KeyPair key) throws Exception {
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(dn), BigInteger.valueOf(System.nanoTime()),
				new Date(System.currentTimeMillis() - 60_000L), new Date(System.currentTimeMillis() + 86_400_000L), new X500Name(dn),
				key.getPublic());
		b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyEncipherment | KeyUsage.dataEncipherment));
		return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate())));
	}
}
