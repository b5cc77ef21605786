/*
 * Application thread whose constructor does the whole startup. It checks that injected command
 * handlers have distinct names, starts the WebSocket server, sets the Swing look and feel and
 * default locale, and shows the main window unless tray mode was requested. The launcher
 * constructs it on the Swing event thread, so showing the window is queued as a task that runs
 * after construction; run only parks the thread.
 */
package pl.pelritec.socrates.cryptoagent.crypto.agent;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.locks.LockSupport;

import javax.inject.Inject;
import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;

import pl.pelritec.socrates.cryptoagent.command.core.handler.CommandHandler;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.option.Options;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.GuiContext;
import pl.pelritec.socrates.cryptoagent.crypto.agent.server.websocket.JettyWebSocketServer;

public class CryptoAgentThread extends Thread {

	/**
	 * Sends java.util.logging output to SLF4J, removing the root logger's own handlers first so
	 * records are not printed twice.
	 */
	static
	{
		SLF4JBridgeHandler.removeHandlersForRootLogger();
		SLF4JBridgeHandler.install();
	}
	
	private final Logger log = LoggerFactory.getLogger(CryptoAgentThread.class);
	
	private final Set<CommandHandler> commandHandlers;

	@Inject
	public CryptoAgentThread(GuiContext guiContext,
			final JettyWebSocketServer webSocketServer,
			Set<CommandHandler> commandHandlerSet,
			Locale locale, Options options)
	{
		this.commandHandlers = commandHandlerSet;
		
		setName("CryptoAgent");

		// The default handler is static, so it logs uncaught exceptions from every thread in the
		// JVM, not just this one.
		setDefaultUncaughtExceptionHandler((t, e) -> {
			log.error("Wyjątek w wątku: " + t.getName(), e);
		});
		
		// Runs before the server starts, so two handlers sharing a name abort startup with
		// IllegalArgumentException.
		checkNamesUnique();
				
		try
		{
			// A start failure is logged and aborts construction; the look and feel, locale and
			// window are not set up.
			webSocketServer.start();
		}
		catch (Exception e)
		{
			log.error("", e);
			throw new IllegalStateException(e);
		}

		try
		{
			// A failure to set the system look and feel is only logged, and Swing keeps its
			// current one.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (Exception e)
		{
			log.error("", e);
		}
		
		UIManager.getDefaults().put("Button.defaultButtonFollowsFocus", true);
		
		Locale.setDefault(locale);
		/*
		  Show the main window unless the application starts hidden in the system tray
		 */
		
		if (!options.isSystemTrayEnabled())
		{
			EventQueue.invokeLater(() ->
					guiContext.getMainWindow().setVisible(true));
		}
		
	}

	private void checkNamesUnique()
	{
		List<String> names = new ArrayList<>();
		for (CommandHandler ch : commandHandlers)
		{
			if (names.contains(ch.getName()))
			{
				throw new IllegalArgumentException("Nazwa została już przypisana do innej implementacji: " + ch.getName());
			}
			names.add(ch.getName());
		}
	}
	
	@Override
	public void run()
	{
		// Parks with no timeout, so the thread does no work after start.
		LockSupport.park();
	}
}
