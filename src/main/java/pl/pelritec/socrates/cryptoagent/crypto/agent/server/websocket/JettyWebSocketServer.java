package pl.pelritec.socrates.cryptoagent.crypto.agent.server.websocket;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.websocket.HandshakeResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerContainer;
import javax.websocket.server.ServerEndpointConfig;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;

import com.google.inject.Injector;

import pl.pelritec.socrates.cryptoagent.crypto.agent.base.option.Options;
import pl.pelritec.socrates.cryptoagent.crypto.agent.server.websocket.management.ManagementEndpoint;

/**
 * Serves ManagementEndpoint at /management on every port of the -o option, on the loopback
 * interface. Each connection gets its own endpoint made by Guice.
 */
@Singleton
public class JettyWebSocketServer {

	public static final String DEFAULT_PORT = "8765";
	private static final String HOST = "127.0.0.1";
	private static final String ORIGIN_PROPERTY = "requestOrigin";

	private final Options options;
	private final Injector injector;

	@Inject
	public JettyWebSocketServer(Options options, Injector injector) {
		this.options = options;
		this.injector = injector;
	}

	public void start() throws Exception {
		Server server = new Server();
		List<String> ports = options.getPorts().orElse(Collections.singletonList(DEFAULT_PORT));
		for (String port : ports) {
			ServerConnector connector = new ServerConnector(server);
			connector.setHost(HOST);
			connector.setPort(Integer.parseInt(port.trim()));
			server.addConnector(connector);
		}
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/");
		server.setHandler(context);
		ServerContainer container = WebSocketServerContainerInitializer.configureContext(context);
		container.addEndpoint(ServerEndpointConfig.Builder.create(ManagementEndpoint.class, "/management")
				.configurator(new ServerEndpointConfig.Configurator() {
					@Override
					public void modifyHandshake(ServerEndpointConfig config, HandshakeRequest request, HandshakeResponse response) {
						// The page's Origin header; the endpoint checks the licence of its domain.
						config.getUserProperties().put(ORIGIN_PROPERTY, request.getHeaders().get("Origin"));
					}

					@Override
					public <T> T getEndpointInstance(Class<T> endpointClass) {
						return injector.getInstance(endpointClass);
					}
				}).build());
		try {
			server.start();
		} catch (Exception e) {
			// A port that can't be bound leaves the other ports and the thread pool running.
			server.stop();
			throw e;
		}
	}
}
