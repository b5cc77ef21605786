// Stand-in for IAIK's iaik.asn1.ObjectID: called members only, written from the callers.
package iaik.asn1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;

public class ObjectID extends ASN1Object {
  /**
   * Names come only from this short table and the constants below, so getName on any other ID
   * gives back the dotted ID itself; IAIK's ObjectID predefines a much longer list, algorithm IDs
   * among them.
   */
  private static final Map<String, String[]> NAMES = new ConcurrentHashMap<>();

  static {
    String[][] dn = {
      {"2.5.4.4", "surname", "SN"}, {"2.5.4.5", "serialNumber", "SERIALNUMBER"},
      {"2.5.4.7", "locality", "L"}, {"2.5.4.8", "stateOrProvince", "ST"}, {"2.5.4.9", "streetAddress", "STREET"},
      {"2.5.4.10", "organization", "O"}, {"2.5.4.11", "organizationalUnit", "OU"},
      {"2.5.4.42", "givenName", "GIVENNAME"}, {"2.5.4.43", "initials", "INITIALS"},
      {"2.5.4.44", "generationQualifier", "GENERATIONQUALIFIER"}, {"2.5.4.46", "dnQualifier", "DNQUALIFIER"},
      {"2.5.4.97", "organizationIdentifier", "ORGANIZATIONIDENTIFIER"},
      {"0.9.2342.19200300.100.1.25", "domainComponent", "DC"}, {"0.9.2342.19200300.100.1.1", "userID", "UID"}};
    for (String[] e : dn) new ObjectID(e[0], e[1], e[2]);
  }

  public static final ObjectID anyPolicy = new ObjectID("2.5.29.32.0", "anyPolicy");
  public static final ObjectID commonName = new ObjectID("2.5.4.3", "commonName", "CN");
  public static final ObjectID country = new ObjectID("2.5.4.6", "country", "C");
  public static final ObjectID title = new ObjectID("2.5.4.12", "title", "T");
  public static final ObjectID postalAddress = new ObjectID("2.5.4.16", "postalAddress");
  public static final ObjectID pseudonym = new ObjectID("2.5.4.65", "pseudonym", "PSEUDONYM");
  public static final ObjectID emailAddress = new ObjectID("1.2.840.113549.1.9.1", "emailAddress", "EMAIL");
  public static final ObjectID contentType = new ObjectID("1.2.840.113549.1.9.3", "contentType");
  public static final ObjectID messageDigest = new ObjectID("1.2.840.113549.1.9.4", "messageDigest");
  public static final ObjectID signingTime = new ObjectID("1.2.840.113549.1.9.5", "signingTime");
  public static final ObjectID countersignature = new ObjectID("1.2.840.113549.1.9.6", "countersignature");
  public static final ObjectID smimeCapabilities = new ObjectID("1.2.840.113549.1.9.15", "smimeCapabilities");
  public static final ObjectID cms_data = new ObjectID("1.2.840.113549.1.7.1", "data");
  public static final ObjectID pkcs7_data = cms_data;
  public static final ObjectID cms_signedData = new ObjectID("1.2.840.113549.1.7.2", "signedData");
  public static final ObjectID receipt = new ObjectID("1.2.840.113549.1.9.16.1.1", "receipt");
  public static final ObjectID tstInfo = new ObjectID("1.2.840.113549.1.9.16.1.4", "tstInfo");
  public static final ObjectID receiptRequest = new ObjectID("1.2.840.113549.1.9.16.2.1", "receiptRequest");
  public static final ObjectID securityLabel = new ObjectID("1.2.840.113549.1.9.16.2.2", "securityLabel");
  public static final ObjectID mlExpandHistory = new ObjectID("1.2.840.113549.1.9.16.2.3", "mlExpansionHistory");
  public static final ObjectID contentHint = new ObjectID("1.2.840.113549.1.9.16.2.4", "contentHint");
  public static final ObjectID msgSigDigest = new ObjectID("1.2.840.113549.1.9.16.2.5", "msgSigDigest");
  public static final ObjectID contentIdentifier = new ObjectID("1.2.840.113549.1.9.16.2.7", "contentIdentifier");
  public static final ObjectID equivalentLabels = new ObjectID("1.2.840.113549.1.9.16.2.9", "equivalentLabels");
  public static final ObjectID encrypKeyPref = new ObjectID("1.2.840.113549.1.9.16.2.11", "encrypKeyPref");
  public static final ObjectID signingCertificate = new ObjectID("1.2.840.113549.1.9.16.2.12", "signingCertificate");
  public static final ObjectID timeStampToken = new ObjectID("1.2.840.113549.1.9.16.2.14", "timeStampToken");
  public static final ObjectID signingCertificateV2 = new ObjectID("1.2.840.113549.1.9.16.2.47", "signingCertificateV2");
  public static final ObjectID id_pkix_cps = new ObjectID("1.3.6.1.5.5.7.2.1", "cps");
  public static final ObjectID id_pkix_unotice = new ObjectID("1.3.6.1.5.5.7.2.2", "unotice");
  public static final ObjectID dateOfBirth = new ObjectID("1.3.6.1.5.5.7.9.1", "dateOfBirth");
  public static final ObjectID placeOfBirth = new ObjectID("1.3.6.1.5.5.7.9.2", "placeOfBirth");
  public static final ObjectID gender = new ObjectID("1.3.6.1.5.5.7.9.3", "gender");
  public static final ObjectID countryOfCitizenship = new ObjectID("1.3.6.1.5.5.7.9.4", "countryOfCitizenship");
  public static final ObjectID countryOfResidence = new ObjectID("1.3.6.1.5.5.7.9.5", "countryOfResidence");
  public static final ObjectID authenticationInfo = new ObjectID("1.3.6.1.5.5.7.10.1", "authenticationInfo");
  public static final ObjectID ocsp = new ObjectID("1.3.6.1.5.5.7.48.1", "ocsp");

  public ObjectID() {
    asnType = ASN.ObjectID;
  }

  public ObjectID(String id) {
    this();
    value = new ASN1ObjectIdentifier(id).getId();
  }

  public ObjectID(String id, String name) {
    this(id, name, null);
  }

  public ObjectID(String id, String name, String shortName) {
    this(id);
    NAMES.putIfAbsent((String) value, new String[] {name, shortName});
  }

  public String getID() {
    return (String) value;
  }

  public String getName() {
    String[] n = NAMES.get(getID());
    return n != null && n[0] != null ? n[0] : getID();
  }

  public String getShortName() {
    String[] n = NAMES.get(getID());
    return n != null && n[1] != null ? n[1] : getName();
  }

  public String getNameAndID() {
    String name = getName();
    return name.equals(getID()) ? name : name + " (" + getID() + ")";
  }

  ASN1Primitive toBC() {
    return new ASN1ObjectIdentifier(getID());
  }

  public boolean equals(Object o) {
    return o instanceof ObjectID && getID() != null && getID().equals(((ObjectID) o).getID());
  }

  public int hashCode() {
    return getID() == null ? 0 : getID().hashCode();
  }

  public String toString() {
    return getName();
  }
}
