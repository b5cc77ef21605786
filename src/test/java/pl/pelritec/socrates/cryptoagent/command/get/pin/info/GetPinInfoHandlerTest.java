/*
 * Sends getPinInfo for the token's cardInfo and checks the serial number, the length limits of 4
 * and 255, and that neither the PIN nor the PUK is on its final try or locked. A second request
 * with a serial number matching no card must come back with the no-card message.
 */
package pl.pelritec.socrates.cryptoagent.command.get.pin.info;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import javax.json.JsonObject;

import org.junit.jupiter.api.Test;

import pl.pelritec.socrates.cryptoagent.command.crypto.base.SoftHsmToken;

class GetPinInfoHandlerTest {

	@Test
	void givesThePinLengthsAndStates() throws Exception {
		SoftHsmToken token = SoftHsmToken.get();
		JsonObject result = token.send(token.endpoint(), "{\"name\":\"getPinInfo\",\"parameters\":{\"cardInfo\":"
				+ token.cardInfo() + "}}").getJsonObject("result");

		assertEquals(token.getSerialNumber(), result.getString("serialNumber"));
		assertEquals(4, result.getInt("minLength")); // SoftHSM2's limits
		assertEquals(255, result.getInt("maxLength"));
		// The same two flags are checked on both the "pin" and the "puk" objects of the result.
		for (String code : new String[] { "pin", "puk" }) {
			assertFalse(result.getJsonObject(code).getBoolean("finalTry"), result.toString());
			assertFalse(result.getJsonObject(code).getBoolean("locked"), result.toString());
		}
	}

	@Test
	void refusesAnUnknownSerialNumber() throws Exception {
		SoftHsmToken token = SoftHsmToken.get();
		// The cardInfo is written out by hand with serial number "0000" instead of
		// token.cardInfo(), so no connected card matches it.
		JsonObject reply = token.send(token.endpoint(), "{\"name\":\"getPinInfo\",\"parameters\":{\"cardInfo\":"
				+ "{\"type\":\"3.0\",\"qualified\":false,\"serialNumber\":\"0000\"}}}");
		assertEquals("No card with the given serial number", reply.getString("message"));
	}
}
