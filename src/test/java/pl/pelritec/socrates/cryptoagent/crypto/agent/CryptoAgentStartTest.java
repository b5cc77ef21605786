/*
 * Checks that the crypto agent starts, serves its management WebSocket endpoint, dispatches
 * commands, enforces pairing and parses its command line. The launcher tests call
 * CryptoAgentLauncher.main and then connect a real WebSocket client, or probe a TCP port. The
 * endpoint tests call CryptoAgentInjector.init and take the ManagementEndpoint from its injector.
 * They then call onMessage directly with a proxy Session that records each reply into replies.
 * When a command opens a Swing question, sendAndAnswer runs the command on a second thread, so the
 * test thread can find the dialog and click a button.
 */
package pl.pelritec.socrates.cryptoagent.crypto.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.json.Json;
import javax.json.JsonObject;
import javax.swing.JDialog;
import javax.swing.UIManager;
import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;

import org.junit.jupiter.api.Test;

import licence.LicenceServerStandIn;
import pl.pelritec.procertum.dialogs.SwingDriver;
import pl.pelritec.socrates.cryptoagent.crypto.agent.guice.CryptoAgentInjector;
import pl.pelritec.socrates.cryptoagent.crypto.agent.server.websocket.management.ManagementEndpoint;

class CryptoAgentStartTest {

	/** Replies the endpoint sends, in order. */
	private final List<String> replies = new ArrayList<>();

	/**
	 * The Session is a dynamic proxy. getBasicRemote returns a second proxy whose sendText appends
	 * the text to replies; the conditional gives null either way, so it runs only for that side
	 * effect. getId gives "test", and every other method returns null, so a Session method with a
	 * primitive result would throw NullPointerException on unboxing.
	 */
	private final Session session = (Session) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { Session.class }, (proxy, method, args) -> {
				if (method.getName().equals("getBasicRemote")) {
					return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { RemoteEndpoint.Basic.class },
							(p, m, a) -> m.getName().equals("sendText") && replies.add((String) a[0]) ? null : null);
				}
				return method.getName().equals("getId") ? "test" : null;
			});

	/**
	 * Binding port 0 lets the OS choose a free port, and the socket is closed again before the
	 * number is returned. The port is therefore only known to be free at that moment, not when the
	 * launcher later binds it.
	 */
	private static String freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return String.valueOf(socket.getLocalPort());
		}
	}

	/**
	 * onMessage runs synchronously on the calling thread, and the reply parsed is the last entry
	 * in replies. This assumes the endpoint has sent at least one text before returning; with no
	 * reply, get(-1) throws IndexOutOfBoundsException.
	 */
	private JsonObject send(ManagementEndpoint endpoint, String message) throws Exception {
		endpoint.onMessage(message, session);
		return Json.createReader(new java.io.StringReader(replies.get(replies.size() - 1))).readObject();
	}

	/** Sends the message and presses, in the agent's question (a JOptionPane), the button of the UIManager text key. */
	private JsonObject sendAndAnswer(ManagementEndpoint endpoint, String message, String buttonTextKey) throws Exception {
		// The endpoint blocks while its dialog is open, so send runs on this executor while the
		// test thread waits for a JDialog. The button clicked is the one whose text equals the
		// UIManager string for the key in the button's own locale, for example
		// "OptionPane.noButtonText" for the refusing button.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			Future<JsonObject> reply = executor.submit(() -> send(endpoint, message));
			SwingDriver.click(SwingDriver.waitForWindow(JDialog.class), b -> UIManager.getString(buttonTextKey, b.getLocale()).equals(b.getText()));
			// After the click the endpoint has at most 10 seconds to reply; otherwise get throws
			// TimeoutException.
			return reply.get(10, TimeUnit.SECONDS);
		} finally {
			// shutdownNow interrupts a send that is still blocked, so the worker thread does not
			// outlive a failed test.
			executor.shutdownNow();
		}
	}

	@Test
	void startServesTheEndpointAndRefusesAPageWithoutLicence() throws Exception {
		// The licence server listens on its default port before the agent starts, so the agent's
		// licence check gets an answer rather than a connection failure.
		LicenceServerStandIn.start(LicenceServerStandIn.DEFAULT_PORT);
		String port = freePort();
		// -t turns the tray on, -o gives the port list and "en" is the locale, so the refusal text
		// below is the English one.
		CryptoAgentLauncher.main(new String[] { "-t", "-o", port, "en" });

		// The handler adds each message to a queue of capacity 4; a fifth unread message would
		// make add throw IllegalStateException on the client's thread.
		BlockingQueue<String> received = new ArrayBlockingQueue<>(4);
		// The Origin header is the page address that the agent looks up for a licence. With none
		// active, the agent refuses the page with the "no licence" reason.
		ClientEndpointConfig config = ClientEndpointConfig.Builder.create().configurator(new ClientEndpointConfig.Configurator() {
			@Override
			public void beforeRequest(Map<String, List<String>> headers) {
				headers.put("Origin", Collections.singletonList("https://www.shop.example"));
			}
		}).build();
		ContainerProvider.getWebSocketContainer().connectToServer(new Endpoint() {
			@Override
			public void onOpen(Session clientSession, EndpointConfig endpointConfig) {
				clientSession.addMessageHandler(new MessageHandler.Whole<String>() {
					@Override
					public void onMessage(String message) {
						received.add(message);
					}
				});
			}
		}, config, URI.create("ws://127.0.0.1:" + port + "/management"));

		// The client never sends anything, so this openConnection error is pushed by the agent as
		// soon as the connection opens. If nothing arrives within 20 seconds, poll returns null
		// and the StringReader constructor throws NullPointerException.
		JsonObject refusal = Json.createReader(new java.io.StringReader(received.poll(20, TimeUnit.SECONDS))).readObject();
		assertEquals("openConnection", refusal.getString("name"));
		assertEquals("error", refusal.getString("status"));
		assertEquals("The page has no active licence: no licence", refusal.getString("message"));
	}

	@Test
	void aPortInUseEndsTheStartAndLeavesNoOtherPortServing() throws Exception {
		try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			String free = freePort();
			// The free port is listed first, so it may already have been opened when the second
			// bind fails. The ConnectException on the next line shows that nothing is left
			// listening on it once main has thrown.
			assertThrows(InvocationTargetException.class,
					() -> CryptoAgentLauncher.main(new String[] { "-t", "-o", free + "," + taken.getLocalPort(), "en" }));
			assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", Integer.parseInt(free)).close());
		}
	}

	@Test
	void endpointDispatchesTheVersionCommandAndRefusesAnUnknownOne() throws Exception {
		// Only -t and a locale are given, so no ports and no pairing. The endpoint is built by the
		// injector and no server is started.
		CryptoAgentInjector.init(new CommandLineOptions(new String[] { "-t", "en" }));
		ManagementEndpoint endpoint = CryptoAgentInjector.getInjector().getInstance(ManagementEndpoint.class);

		JsonObject version = send(endpoint, "{\"name\":\"version\"}");
		assertEquals("version", version.getString("name"));
		// The version reply of a development build contains "DEV"; the whole JSON is printed if
		// the assertion fails.
		assertTrue(version.toString().contains("DEV"), version.toString());

		JsonObject unknown = send(endpoint, "{\"name\":\"noSuchCommand\"}");
		assertEquals("error", unknown.getString("status"));
		assertEquals("Command not recognized", unknown.getString("message"));
	}

	@Test
	void withPairingOnlyCommandsSignedWithAPairedKeyAreCarriedOut() throws Exception {
		// -p switches pairing on. Until a key is accepted, every command, even version, is
		// answered with the not-paired error.
		CryptoAgentInjector.init(new CommandLineOptions(new String[] { "-t", "-p", "en" }));
		ManagementEndpoint endpoint = CryptoAgentInjector.getInjector().getInstance(ManagementEndpoint.class);
		String command = "{\"name\":\"version\"}";

		assertEquals("The agent is not paired with the page", send(endpoint, command).getString("message"));

		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		// getEncoded on an RSA public key gives its X.509 SubjectPublicKeyInfo DER, sent here as
		// Base64.
		String key = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
		String pairing = "{\"name\":\"setPairingKey\",\"parameters\":{\"publicKey\":\"" + key + "\"}}";
		// the user is asked before the page's key is trusted
		assertEquals("The operation was cancelled by the user", sendAndAnswer(endpoint, pairing, "OptionPane.noButtonText").getString("message"));
		assertEquals("The agent is not paired with the page", send(endpoint, command).getString("message"));
		// The user now answers yes, so the key is stored. From here on, commands must carry a
		// signature, and the unsigned version command is refused.
		sendAndAnswer(endpoint, pairing, "OptionPane.yesButtonText");

		assertEquals("The command is not signed", send(endpoint, command).getString("message"));

		// The signature is SHA256withRSA over the UTF-8 bytes of the exact unsigned command text.
		// The signed message is that same JSON with a signature member added.
		Signature signer = Signature.getInstance("SHA256withRSA");
		signer.initSign(pair.getPrivate());
		signer.update(command.getBytes(StandardCharsets.UTF_8));
		String signature = Base64.getEncoder().encodeToString(signer.sign());
		String signed = "{\"name\":\"version\",\"signature\":\"" + signature + "\"}";
		assertTrue(send(endpoint, signed).toString().contains("DEV"));

		// 256 zero bytes match the length of a 2048-bit RSA signature, so the forged value fails
		// at verification rather than at parsing.
		String forged = signed.replace(signature, Base64.getEncoder().encodeToString(new byte[256]));
		assertEquals("The signature of the command could not be verified", send(endpoint, forged).getString("message"));
	}

	@Test
	void commandLineSetsTrayPortsLocaleAndSizeCap() throws Exception {
		// The ports are given as one comma-separated -o value, the locale as a language_COUNTRY
		// argument, and the size cap in key=value form.
		CommandLineOptions options = new CommandLineOptions(new String[] { "-t", "-o", "8765,8767", "pl_PL", "maxFilesSize=1024" });
		assertTrue(options.isSystemTrayEnabled());
		assertEquals(List.of("8765", "8767"), options.getPorts().get());
		assertEquals(new Locale("pl", "PL"), options.getLocale().get());
		assertEquals(1024L, options.getMaxFilesSize());
		// The size cap is also accepted as a flag followed by its value; with no arguments at all,
		// getPorts gives an empty Optional.
		assertEquals(2048L, new CommandLineOptions(new String[] { "-maxFilesSize", "2048" }).getMaxFilesSize());
		assertTrue(new CommandLineOptions(new String[0]).getPorts().isEmpty());
	}
}
