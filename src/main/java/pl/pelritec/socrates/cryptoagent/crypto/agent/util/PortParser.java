package pl.pelritec.socrates.cryptoagent.crypto.agent.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits the -o value into the ports the websocket server listens on.
 */
public final class PortParser {

	/**
	 * "8765,8766" or "8765 8766" gives ["8765", "8766"]; blank entries are skipped.
	 */
	public static List<String> parseStringPorts(String ports) {
		List<String> result = new ArrayList<>();
		if (ports == null) {
			return result;
		}
		for (String port : ports.split("[,;\\s]+")) {
			if (!port.isEmpty()) {
				result.add(port);
			}
		}
		return result;
	}

	private PortParser() {
	}
}
