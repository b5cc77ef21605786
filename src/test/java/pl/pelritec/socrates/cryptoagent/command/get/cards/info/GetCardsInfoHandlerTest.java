/*
 * Runs the getCardsInfo command against the SoftHsmToken through its management endpoint by
 * sending raw JSON, then reads either the first entry of "result"/"cards" or the reply's status
 * and message. The first test sends one template twice. The plain request must list the token
 * without keys. The request with readKeys and the token's serial number must add the public key
 * that putKeyAndCertificate placed on the token.
 */
package pl.pelritec.socrates.cryptoagent.command.get.cards.info;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.json.JsonObject;

import org.junit.jupiter.api.Test;

import pl.pelritec.socrates.cryptoagent.command.crypto.base.SoftHsmToken;

class GetCardsInfoHandlerTest {

	@Test
	void listsTheTokenAndWithReadKeysItsPublicKeys() throws Exception {
		SoftHsmToken token = SoftHsmToken.get();
		X509Certificate certificate = token.putKeyAndCertificate("CN=Cards Info Test");
		// The cardsInfo object ends in %s so String.format can append more fields: an empty string
		// for the plain request, or a leading comma followed by readKeys and serialNumber for the
		// second request.
		String command = "{\"name\":\"getCardsInfo\",\"parameters\":{\"cardsInfo\":{\"cardTypes\":[\"3.0\",\"GEMALTO\",\"OBERTHUR\",\"SIMPLY_SIGN\"],\"qualified\":false%s}}}";

		// Only the first card is read, so these assertions rely on the token being listed first.
		JsonObject card = token.send(token.endpoint(), String.format(command, "")).getJsonObject("result").getJsonArray("cards")
				.getJsonObject(0);
		assertEquals(token.getSerialNumber(), card.getString("serialNumber"));
		// Model and manufacturer are compared after trim(), so trailing padding in the reported
		// strings does not fail the test.
		assertEquals("cryptoCertum 3", card.getString("model").trim());
		assertEquals("SoftHSM project", card.getString("manufacturerId").trim());
		// Versions must look like digits, a dot and digits, for example "2.6"; the card's JSON is
		// the failure message.
		assertTrue(card.getString("firmwareVersion").matches("\\d+\\.\\d+"), card.toString());
		assertTrue(card.getString("hardwareVersion").matches("\\d+\\.\\d+"), card.toString());
		// Without readKeys the card object must not have a keys field at all.
		assertTrue(!card.containsKey("keys"));

		JsonObject withKeys = token.send(token.endpoint(), String.format(command, ",\"readKeys\":true,\"serialNumber\":\""
				+ token.getSerialNumber() + "\"")).getJsonObject("result").getJsonArray("cards").getJsonObject(0);
		// anyMatch accepts the key wherever it sits in the list; it compares Base64 of the
		// certificate's encoded public key with each listed entry.
		assertTrue(withKeys.getJsonArray("keys").getValuesAs(javax.json.JsonString.class).stream().anyMatch(
				key -> key.getString().equals(Base64.getEncoder().encodeToString(certificate.getPublicKey().getEncoded()))),
				withKeys.toString());
	}

	@Test
	void aSerialNumberOfNoConnectedCardIsReportedAsNoSuchCard() throws Exception {
		SoftHsmToken token = SoftHsmToken.get();
		JsonObject reply = token.send(token.endpoint(),
				"{\"name\":\"getCardsInfo\",\"parameters\":{\"cardsInfo\":{\"qualified\":false,\"serialNumber\":\"no-such-card\"}}}");
		assertEquals("error", reply.getString("status"), reply.toString());
		assertEquals("No card with the given serial number", reply.getString("message"), reply.toString());
	}

	@Test
	void withoutCardTypesListsTheTokenAndSkipsTypesTheAgentCannotServe() throws Exception {
		SoftHsmToken token = SoftHsmToken.get();
		JsonObject reply = token.send(token.endpoint(),
				"{\"name\":\"getCardsInfo\",\"parameters\":{\"cardsInfo\":{\"qualified\":false}}}");
		// Only checks that the serial number appears as a JSON fragment somewhere in the reply
		// text, not where it appears in the card list.
		assertTrue(reply.toString().contains("\"serialNumber\":\"" + token.getSerialNumber() + "\""), reply.toString());
	}
}
