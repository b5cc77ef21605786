// Stand-in for IAIK's iaik.utils.RFC2253NameParser: called members only, written from the callers; parsing hands on to Bouncy Castle's X500Name.
package iaik.utils;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;

/** Parses an RFC 2253 string (most significant RDN last) into a Name. */
public class RFC2253NameParser {
  private static final Map<String, ObjectID> KEYWORDS = new ConcurrentHashMap<>();

  private static final BCStyle STYLE = new BCStyle() {
    public ASN1ObjectIdentifier attrNameToOID(String attrName) {
      ObjectID oid = KEYWORDS.get(attrName.trim().toUpperCase());
      return oid != null ? new ASN1ObjectIdentifier(oid.getID()) : super.attrNameToOID(attrName);
    }
  };

  private final String name;

  public RFC2253NameParser(String name) {
    this.name = name;
  }

  public static void register(String keyword, ObjectID oid) {
    KEYWORDS.put(keyword.toUpperCase(), oid);
  }

  public Name parse() throws RFC2253NameParserException {
    try {
      RDN[] rdns = new X500Name(STYLE, name).getRDNs();
      RDN[] reversed = new RDN[rdns.length];
      for (int i = 0; i < rdns.length; i++) reversed[i] = rdns[rdns.length - 1 - i];
      return new Name(new X500Name(STYLE, reversed).getEncoded());
    } catch (IllegalArgumentException | java.io.IOException | CodingException e) {
      throw new RFC2253NameParserException("Cannot parse \"" + name + "\": " + e.getMessage());
    }
  }
}
