/*
 * Returns an empty Optional for any class loader passed, null included, so callers always take the
 * no-URLs path.
 */
package pl.pelritec.socrates.cryptoagent.crypto.agent.certificates;

import java.net.URL;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceUrls
{
	private static final Logger log = LoggerFactory.getLogger(ResourceUrls.class);

	public static Optional<URL[]> getUrls(ClassLoader classLoader)
	{
		return Optional.empty();
	}
}
