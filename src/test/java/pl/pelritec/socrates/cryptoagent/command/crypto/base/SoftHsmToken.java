package pl.pelritec.socrates.cryptoagent.command.crypto.base;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import javax.json.Json;
import javax.json.JsonObject;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;

import javax.json.Json;
import javax.json.JsonObject;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import pl.pelritec.procertum.entry.Pkcs11Manager;
import pl.pelritec.socrates.cryptoagent.crypto.agent.CommandLineOptions;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.GuiContext;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.MainWindow;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.WaitableDialog;
import pl.pelritec.socrates.cryptoagent.crypto.agent.guice.CryptoAgentInjector;
import pl.pelritec.socrates.cryptoagent.crypto.agent.server.websocket.management.ManagementEndpoint;

/**
 * The card for tests: one SoftHSM2 token per test JVM (SoftHSM2 reads its store when the driver is
 * first initialised), in target/softhsm/tokens, reached through the Certum driver stand-in
 * stubs/pkcs11-shim/shim.c, built here with gcc as target/softhsm/libcrypto3PKCS.so, the name
 * DriverLoader looks for (card type "3.0", not qualified). The shim finds target/softhsm/softhsm2.conf
 * beside it. Call {@link #get()} before the injector is built: it puts target/softhsm on
 * java.library.path, where DriverLoader finds the driver.
 */
public final class SoftHsmToken {

	/** The card's PUK: the SoftHSM2 SO PIN. */
	public static final String PUK = "87654321";
	/** The user PIN; a test that changes it sets it back. */
	public static final String PIN = "1234";
	public static final String LABEL = "cryptoagent";

	private static SoftHsmToken instance;

	private final File dir;
	private final String serialNumber;
	/** Replies the endpoint sent, in order. */
	private final List<String> replies = new ArrayList<>();

	private SoftHsmToken(File dir) throws IOException, InterruptedException {
		this.dir = dir;
		File tokens = new File(dir, "tokens");
		FileUtils.deleteDirectory(tokens);
		tokens.mkdirs();
		File conf = new File(dir, "softhsm2.conf");
		Files.writeString(conf.toPath(), "directories.tokendir = " + tokens.getAbsolutePath()
				+ "\nobjectstore.backend = file\nlog.level = ERROR\n");
		File source = new File(System.getProperty("softhsm.shim", "stubs/pkcs11-shim/shim.c"));
		File built = new File(dir, "shim.tmp");
		run("gcc", "-shared", "-fPIC", "-o", built.getPath(), source.getPath(), "-ldl");
		Files.move(built.toPath(), new File(driverPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		String out = run("env", "SOFTHSM2_CONF=" + conf.getAbsolutePath(), "softhsm2-util", "--init-token", "--free",
				"--label", LABEL, "--so-pin", PUK, "--pin", PIN);
		String slots = run("env", "SOFTHSM2_CONF=" + conf.getAbsolutePath(), "softhsm2-util", "--show-slots");
		String beforeLabel = slots.substring(0, slots.indexOf("Label:            " + LABEL));
		String serialLine = beforeLabel.substring(beforeLabel.lastIndexOf("Serial number:") + "Serial number:".length());
		serialNumber = serialLine.substring(0, serialLine.indexOf('\n')).trim();
		if (serialNumber.isEmpty()) {
			throw new IOException("no token initialised: " + out);
		}
		String path = System.getProperty("java.library.path");
		System.setProperty("java.library.path", dir.getAbsolutePath() + File.pathSeparator + path);
	}

	/** The token of this JVM, made on the first call. */
	public static synchronized SoftHsmToken get() throws IOException, InterruptedException {
		if (instance == null) {
			instance = new SoftHsmToken(new File("target/softhsm").getAbsoluteFile());
		}
		return instance;
	}

	private static String run(String... command) throws IOException, InterruptedException {
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
			throw new IOException(String.join(" ", command) + ": " + out);
		}
		return out;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	/** The driver the program loads for this card. */
	public String driverPath() {
		return new File(dir, "libcrypto3PKCS.so").getAbsolutePath();
	}

	/** The "cardInfo" object of the card commands: {"type":"3.0","qualified":false,"serialNumber":...}. */
	public String cardInfo() {
		return "{\"type\":\"3.0\",\"qualified\":false,\"serialNumber\":\"" + serialNumber + "\"}";
	}

	/** Builds the agent's injector (system tray off, English), as CryptoAgentStartTest does. */
	public ManagementEndpoint endpoint() throws Exception {
		CryptoAgentInjector.init(new CommandLineOptions(new String[] { "-t", "en" }));
		return CryptoAgentInjector.getInjector().getInstance(ManagementEndpoint.class);
	}

	/**
	 * Hands a command to the endpoint as the websocket would (the licence is checked when a
	 * session opens, which tests skip) and returns its reply.
	 */
	public JsonObject send(ManagementEndpoint endpoint, String message) throws IOException {
		int before = replies.size();
		endpoint.onMessage(message, session);
		return replies.size() == before ? null
				: Json.createReader(new StringReader(replies.get(replies.size() - 1))).readObject();
	}

	private final Session session = (Session) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { Session.class }, (proxy, method, args) -> {
				if (method.getName().equals("getBasicRemote")) {
					return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { RemoteEndpoint.Basic.class },
							(p, m, a) -> m.getName().equals("sendText") && replies.add((String) a[0]) ? null : null);
				}
				return method.getName().equals("getId") ? "test" : null;
			});

	/** The main window of the injector's GUI, where the agent shows its PIN dialogs. */
	public static MainWindow mainWindow() {
		return CryptoAgentInjector.getInjector().getInstance(GuiContext.class).getMainWindow();
	}

	/**
	 * Answers the next dialog the agent shows in the window as a user would: types the codes into
	 * its password fields in the order the dialog holds them (EnterPinDialog: PIN; SetPinDialog:
	 * new PIN, repeated new PIN, PUK) and presses its default button (OK). Returns at once; call it
	 * before the command that shows the dialog.
	 */
	public static void answerDialog(MainWindow window, String... codes) {
		Thread thread = new Thread(() -> {
			try {
				for (int i = 0; i < 300 && !(window.getContentPane() instanceof WaitableDialog && window.isShowing()); i++) {
					Thread.sleep(100);
				}
				SwingUtilities.invokeAndWait(() -> {
					List<JPasswordField> fields = new ArrayList<>();
					passwordFields(window.getContentPane(), fields);
					for (int i = 0; i < codes.length; i++) {
						fields.get(i).setText(codes[i]);
					}
				});
				SwingUtilities.invokeAndWait(() -> window.getRootPane().getDefaultButton().doClick());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	private static void passwordFields(Container container, List<JPasswordField> fields) {
		for (Component component : container.getComponents()) {
			if (component instanceof JPasswordField) {
				fields.add((JPasswordField) component);
			} else if (component instanceof Container) {
				passwordFields((Container) component, fields);
			}
		}
	}

	/** Makes an RSA key pair of the given size on the token (Pkcs11Manager.generateRSAKeyPair); returns its public key. */
	public PublicKey generateKey(int size) throws Exception {
		Pkcs11Manager manager = Pkcs11Manager.getInstance(driverPath());
		try {
			byte[] encoded = manager.generateRSAKeyPair(serialNumber, PIN.toCharArray(), null, size).getPublic().getEncoded();
			return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
		} finally {
			manager.finalize(null);
		}
	}

	/** Writes the certificate beside the token's key of the same public key (Pkcs11Manager.addCertificateToKey). */
	public void putCertificate(X509Certificate certificate) throws Exception {
		Pkcs11Manager manager = Pkcs11Manager.getInstance(driverPath());
		try {
			manager.addCertificateToKey(certificate, PIN.toCharArray(), serialNumber);
		} finally {
			manager.finalize(null);
		}
	}

	/**
	 * Makes an RSA 2048 key on the token and writes beside it the certificate the issuer makes for
	 * its public key (e.g. a test CA's, with AIA/CDP); returns that certificate.
	 */
	public X509Certificate putKeyAndCertificate(Function<PublicKey, X509Certificate> issuer) throws Exception {
		X509Certificate certificate = issuer.apply(generateKey(2048));
		putCertificate(certificate);
		return certificate;
	}

	/** As above, the certificate for the subject (e.g. "CN=Jan Kowalski") issued by {@link #testCa()}. */
	public X509Certificate putKeyAndCertificate(String subject) throws Exception {
		return putKeyAndCertificate(key -> issue(CA_KEY, CA, subject, key));
	}

	/** As above, the certificate for the subject issued by the stand-in CA (with its AIA/CDP). */
	public X509Certificate putKeyAndCertificate(servers.TestCa ca, String subject) throws Exception {
		return putKeyAndCertificate(key -> {
			try {
				return ca.issue(subject, key);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	/** The software CA that issues {@link #putKeyAndCertificate(String)}'s certificates. */
	public static X509Certificate testCa() {
		return CA;
	}

	private static final KeyPair CA_KEY = rsaKeyPair();
	private static final X509Certificate CA = issue(CA_KEY, null, "CN=SoftHSM Test CA", CA_KEY.getPublic());

	/** A certificate for the key, signed by the issuer's key (self-signed when issuerCertificate is null). */
	public static X509Certificate issue(KeyPair issuer, X509Certificate issuerCertificate, String subject, PublicKey key) {
		try {
			X500Name name = new X500Name(subject);
			X500Name issuerName = issuerCertificate == null ? name
					: X500Name.getInstance(issuerCertificate.getSubjectX500Principal().getEncoded());
			Date now = new Date();
			return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(issuerName,
					BigInteger.valueOf(System.nanoTime()), new Date(now.getTime() - 60_000), new Date(now.getTime() + 86_400_000L),
					name, key).build(new JcaContentSignerBuilder("SHA256withRSA").build(issuer.getPrivate())));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static KeyPair rsaKeyPair() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			return generator.generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
