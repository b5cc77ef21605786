/*
 * Entry point: parses the arguments into CommandLineOptions and builds the injector from them. On
 * the Swing event thread it then obtains CryptoAgentThread from the injector and starts it.
 * Invalid arguments stop the program with ParseException before the injector exists. A failure
 * while constructing the thread surfaces from invokeAndWait as InvocationTargetException.
 */
package pl.pelritec.socrates.cryptoagent.crypto.agent;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;

import org.apache.commons.cli.AlreadySelectedException;
import org.apache.commons.cli.MissingArgumentException;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.UnrecognizedOptionException;

import pl.pelritec.socrates.cryptoagent.crypto.agent.guice.CryptoAgentInjector;

public class CryptoAgentLauncher
{
	public static void main(String[] args)
			throws InterruptedException, InvocationTargetException,
			ParseException
	{
		/*
		  Utworzenie wstrzykiwacza
		 */
		CryptoAgentInjector.init(new CommandLineOptions(args));

		/*
		  Uruchomienie wątka
		 */
		EventQueue.invokeAndWait(() -> CryptoAgentInjector.getInjector()
				.getInstance(CryptoAgentThread.class).start());
	}
}
