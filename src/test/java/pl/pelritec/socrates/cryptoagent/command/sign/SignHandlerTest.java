package pl.pelritec.socrates.cryptoagent.command.sign;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.pkcs.pkcs11.TokenException;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.swing.JOptionPane;
import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;

import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.inject.Injector;

import pl.pelritec.procertum.certificatestore.CertificateStoreFactory;
import pl.pelritec.procertum.entry.CertificateEntry;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.CertificateCryptoService;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.SoftHsmToken;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.cache.PinCache;
import pl.pelritec.socrates.cryptoagent.crypto.agent.CommandLineOptions;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.key.PublicKeyStore;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.license.LicenseInfoProvider;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.license.LicenseStoreApi;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.operation.OperationState;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.GuiContext;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.PinEntry;
import pl.pelritec.socrates.cryptoagent.crypto.agent.guice.CryptoAgentInjector;
import pl.pelritec.socrates.cryptoagent.crypto.agent.server.websocket.management.ManagementEndpoint;
import servers.CrlHost;
import servers.OcspResponder;
import servers.TestCa;
import servers.TsaServer;

/**
 * The sign command through the management endpoint (whose licence check is at onOpen, so onMessage is past
 * it), with a key made on the SoftHSM2 token and a certificate from the stand-in CA.
 */
class SignHandlerTest {

	private static TestCa ca;
	private static OcspResponder ocsp;
	private static CrlHost crl;
	private static TsaServer tsa;
	private static X509Certificate cert;
	private static SoftHsmToken token;

	private final List<String> replies = new ArrayList<>();

	private final Session session = (Session) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { Session.class }, (proxy, method, args) -> {
				if (method.getName().equals("getBasicRemote")) {
					return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { RemoteEndpoint.Basic.class },
							(p, m, a) -> m.getName().equals("sendText") && replies.add((String) a[0]) ? null : null);
				}
				return method.getName().equals("getId") ? "test" : null;
			});

	@BeforeAll
	static void startServers() throws Exception {
		ca = new TestCa();
		ocsp = OcspResponder.start(ca, 0);
		crl = CrlHost.start(ca, 0);
		tsa = TsaServer.start(ca, 0);
		token = SoftHsmToken.get();
		cert = token.putKeyAndCertificate(publicKey -> {
			try {
				return ca.issue("CN=Jan Testowy,O=Stand-in,C=PL", publicKey);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// the library builds the signer's path and checks the TSA's certificate against its certificate store
		KeyStore trusted = KeyStore.getInstance("JKS");
		trusted.load(null, null);
		trusted.setCertificateEntry("root", ca.root());
		trusted.setCertificateEntry("tsa", tsa.certificate());
		CertificateStoreFactory.getInstance().removeCertificateStore("ROOT");
		CertificateStoreFactory.getInstance().addCertificateStore(trusted, "ROOT");
	}

	@AfterAll
	static void stopServers() {
		tsa.stop();
		crl.stop();
		ocsp.stop();
	}

	/**
	 * The handler choosing the token's entry of the test certificate in place of the certificate selection dialog
	 * (the key then comes from the token, with the PIN from the PIN cache). Named as the handler, since
	 * HandlerMessages finds its messages by the class's simple name.
	 */
	static class SignHandler extends pl.pelritec.socrates.cryptoagent.command.sign.SignHandler {

		private final CertificateCryptoService service;

		SignHandler(GuiContext guiContext, CertificateCryptoService service, PinCache pinCache, Locale locale, CommandLineOptions options) {
			super(guiContext, service, pinCache, locale, options);
			this.service = service;
		}

		@Override
		public CertificateEntry getCertificate(boolean qualifiedOnly) throws TokenException {
			return service.getCertificateEntries().stream().filter(entry -> entry.getCertificate().equals(cert)).findFirst().get();
		}
	}

	private ManagementEndpoint endpoint() throws Exception {
		CommandLineOptions options = new CommandLineOptions(new String[] { "-t", "en" });
		CryptoAgentInjector.init(options);
		Injector injector = CryptoAgentInjector.getInjector();
		PinCache pinCache = injector.getInstance(PinCache.class);
		pinCache.add(token.getSerialNumber(), false, new PinEntry(SoftHsmToken.PIN.toCharArray()), 600, 100);
		SignHandler handler = new SignHandler(injector.getInstance(GuiContext.class), injector.getInstance(CertificateCryptoService.class),
				pinCache, Locale.ENGLISH, options);
		// the TSA is not the default one, so the handler asks whether to go on: the user says OK
		handler.setOptionPane((parent, message, title, type) -> JOptionPane.OK_OPTION);
		return new ManagementEndpoint(Set.of(handler), injector.getInstance(LicenseInfoProvider.class),
				injector.getInstance(LicenseStoreApi.class), injector.getInstance(PublicKeyStore.class), options,
				injector.getInstance(OperationState.class), Locale.ENGLISH);
	}

	private JsonObject send(String message) throws Exception {
		endpoint().onMessage(message, session);
		return Json.createReader(new java.io.StringReader(replies.get(replies.size() - 1))).readObject();
	}

	private static String item(byte[] content, String name, String format, String type) {
		return "{\"content\":\"" + Base64.getEncoder().encodeToString(content) + "\",\"fileName\":\"" + name
				+ "\",\"format\":\"" + format + "\",\"type\":\"" + type + "\",\"signatureAlgorithm\":\"sha256\"}";
	}

	private static String sign(String... items) {
		return "{\"name\":\"sign\",\"parameters\":{\"timeStampAuthority\":{\"address\":\"" + tsa.url() + "\"},\"data\":["
				+ String.join(",", items) + "]}}";
	}

	private static SignerInformation verify(JsonObject signature, byte[] detachedContent) throws Exception {
		byte[] der = Base64.getDecoder().decode(signature.getString("signature").replaceAll("\\s", ""));
		CMSSignedData signed = detachedContent == null ? new CMSSignedData(der)
				: new CMSSignedData(new CMSProcessableByteArray(detachedContent), der);
		SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
		assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
		return signer;
	}

	@Test
	void signsTwoItemsAsCadesImplicitAndExplicit() throws Exception {
		byte[] first = "pierwszy dokument".getBytes(StandardCharsets.UTF_8);
		byte[] second = "drugi dokument".getBytes(StandardCharsets.UTF_8);
		JsonObject reply = send(sign(item(first, "a.txt", "cades", "implicit"), item(second, "b.txt", "cades", "explicit")));

		assertEquals("ok", reply.getString("status"), reply.toString());
		JsonArray signatures = reply.getJsonObject("result").getJsonArray("signatures");
		assertEquals(2, signatures.size());
		assertEquals("a.txt.sig", signatures.getJsonObject(0).getString("fileName"));
		verify(signatures.getJsonObject(0), null);
		assertArrayEquals(first, (byte[]) new CMSSignedData(Base64.getDecoder().decode(
				signatures.getJsonObject(0).getString("signature").replaceAll("\\s", ""))).getSignedContent().getContent());
		verify(signatures.getJsonObject(1), second);
	}

	@Test
	void cadesTCarriesATokenFromTheTsa() throws Exception {
		byte[] content = "dokument z czasem".getBytes(StandardCharsets.UTF_8);
		JsonObject reply = send(sign(item(content, "c.txt", "cades-t", "implicit")));

		assertEquals("ok", reply.getString("status"), reply.toString());
		SignerInformation signer = verify(reply.getJsonObject("result").getJsonArray("signatures").getJsonObject(0), null);
		Attribute attribute = signer.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
		TimeStampToken token = new TimeStampToken(ContentInfo.getInstance(attribute.getAttrValues().getObjectAt(0)));
		token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(tsa.certificate()));
		MessageDigest digest = MessageDigest.getInstance(token.getTimeStampInfo().getHashAlgorithm().getAlgorithm().getId());
		assertArrayEquals(digest.digest(signer.getSignature()), token.getTimeStampInfo().getMessageImprintDigest());
	}

	@Test
	void refusesATooLargeItemAndAnUnknownFormat() throws Exception {
		JsonObject tooLarge = send(sign(item(new byte[15 * 1024 * 1024 + 1], "big.bin", "cades", "implicit")));
		assertEquals("error", tooLarge.getString("status"));
		assertEquals("The file is too large", tooLarge.getString("message"));

		JsonObject unknown = send(sign(item(new byte[] { 1 }, "a.bin", "cades-x", "implicit")));
		assertEquals("error", unknown.getString("status"));
		assertEquals("Unsupported value of {0}", unknown.getString("message"));
	}
}
