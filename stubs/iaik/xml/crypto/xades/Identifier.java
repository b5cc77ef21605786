// Stand-in for IAIK's iaik.xml.crypto.xades.Identifier (XAdES, ETSI TS 101 903): called members only, written from the callers.
package iaik.xml.crypto.xades;

import javax.xml.crypto.XMLStructure;

public interface Identifier extends XMLStructure {
  String getURI();

  Qualifier getQualifier();

  /** How an identifier is given: a URI, or an OID as URI or URN. */
  final class Qualifier {
    public static final Qualifier OID_AS_URI = new Qualifier("OIDAsURI");
    public static final Qualifier OID_AS_URN = new Qualifier("OIDAsURN");
    private final String name;

    private Qualifier(String name) {
      this.name = name;
    }

    public String toString() {
      return name;
    }
  }
}
