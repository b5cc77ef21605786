/*
 * Static helpers for reading string parameters from javax.json objects; the emptiness and equality
 * checks work on the JSON text form of a JsonString, which includes its surrounding quotes.
 */
package pl.pelritec.socrates.cryptoagent.command.sign.json;

import javax.json.JsonObject;
import javax.json.JsonString;

public final class JsonParams {

	public static boolean hasParameter(JsonObject object){
		return object != null;
	}
	public static JsonString getParam(JsonObject object, String param) {
		return object.getJsonString(param);
	}
	
	public static boolean isNotEmpty(JsonString param){
		// An empty value prints as just two quote characters, so that text or a null parameter
		// counts as empty.
		return null != param && !("\"\"".equals(param.toString()));
	}
	
	public static boolean jSonStringEquals(JsonString param, String compared){
		// A null parameter gives false; compared is matched against the lowercased, quoted text.
		return param != null && param.toString().toLowerCase().equals(compared);
	}
}
