package pl.pelritec.socrates.cryptoagent.keys.store;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** The text form in which the database encryption key is kept in the auxiliary repository (Base64). */
final class KeyCodec {

	private KeyCodec() {
	}

	static byte[] encode(String key) {
		return Base64.getEncoder().encode(key.getBytes(StandardCharsets.UTF_8));
	}

	static byte[] decode(String encoded) {
		return Base64.getDecoder().decode(encoded);
	}
}
