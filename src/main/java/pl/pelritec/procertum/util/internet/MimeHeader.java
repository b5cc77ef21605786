package pl.pelritec.procertum.util.internet;

/** One MIME header line; {@link MimeHeaders} joins these into a content description ("Name: value" lines). */
public class MimeHeader {
	private final String name;
	private final String value;

	public MimeHeader(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return name + ": " + value;
	}
}
