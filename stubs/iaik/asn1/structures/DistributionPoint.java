// Stand-in for IAIK's iaik.asn1.structures.DistributionPoint: called members only, written from the callers; CRLs fetched with java.net and parsed as iaik.x509.X509CRL.
package iaik.asn1.structures;

import iaik.asn1.*;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.cert.CRLException;
import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.List;

/**
 * DistributionPoint ::= SEQUENCE { distributionPoint [0] DistributionPointName OPTIONAL,
 * reasons [1] ReasonFlags OPTIONAL, cRLIssuer [2] GeneralNames OPTIONAL }; the name kept is fullName [0] GeneralNames.
 */
public class DistributionPoint implements ASN1Type {
  private GeneralNames name;
  private int reasonFlags = -1;
  private GeneralNames crlIssuer;

  public DistributionPoint() {
  }

  /** A point whose full name is the given URIs. */
  public DistributionPoint(String[] uris) {
    name = new GeneralNames();
    for (String u : uris) name.addName(new GeneralName(GeneralName.uniformResourceIdentifier, u));
  }

  public DistributionPoint(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  public void decode(ASN1Object obj) throws CodingException {
    if (!obj.isA(ASN.SEQUENCE)) throw new CodingException("Not a DistributionPoint: " + obj.getAsnType());
    for (int i = 0; i < obj.countComponents(); i++) {
      CON_SPEC c = (CON_SPEC) obj.getComponentAt(i);
      int tag = c.getAsnType().getTag();
      if (tag == 0) {
        ASN1Object dpName = (ASN1Object) c.getValue();
        // A nameRelativeToCRLIssuer choice [1] is skipped in this stub, so the name stays null,
        // getDistributionPointName() gives null and no URIs are found; IAIK's class also decodes
        // that choice and gives it back as an RDN.
        if (dpName instanceof CON_SPEC && dpName.getAsnType().getTag() == 0) {
          ((CON_SPEC) dpName).forceImplicitlyTagged(ASN.SEQUENCE);
          name = new GeneralNames((ASN1Object) dpName.getValue());
        }
      } else if (tag == 1) {
        c.forceImplicitlyTagged(ASN.BIT_STRING);
        String bits = ((BIT_STRING) c.getValue()).getBinaryString();
        reasonFlags = 0;
        for (int b = 0; b < bits.length(); b++) if (bits.charAt(b) == '1') reasonFlags |= 1 << b;
      } else if (tag == 2) {
        c.forceImplicitlyTagged(ASN.SEQUENCE);
        crlIssuer = new GeneralNames((ASN1Object) c.getValue());
      }
    }
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    if (name != null) seq.addComponent(new CON_SPEC(0, new CON_SPEC(0, name.toASN1Object(), true)));
    if (reasonFlags != -1) {
      StringBuilder bits = new StringBuilder(Integer.toBinaryString(reasonFlags)).reverse();
      seq.addComponent(new CON_SPEC(1, new BIT_STRING(bits.toString()), true));
    }
    if (crlIssuer != null) seq.addComponent(new CON_SPEC(2, crlIssuer.toASN1Object(), true));
    return seq;
  }

  public void setDistributionPointName(GeneralNames name) {
    this.name = name;
  }

  public ASN1Type getDistributionPointName() {
    return name;
  }

  public String[] getDistributionPointNameURIs() {
    List<String> out = new ArrayList<>();
    if (name != null) for (GeneralName g : name.getNames(GeneralName.uniformResourceIdentifier)) out.add((String) g.getName());
    return out.toArray(new String[0]);
  }

  public boolean containsUriDpName() {
    return getDistributionPointNameURIs().length > 0;
  }

  /** The reason bits (bit n of ReasonFlags as 1 << n), or -1 when absent. */
  public int getReasonFlags() {
    return reasonFlags;
  }

  public GeneralNames getCrlIssuer() {
    return crlIssuer;
  }

  /** The first directoryName of cRLIssuer, or null. */
  public Name getCrlIssuerName() {
    if (crlIssuer == null) return null;
    GeneralName[] dn = crlIssuer.getNames(GeneralName.directoryName);
    return dn.length > 0 ? (Name) dn[0].getName() : null;
  }

  /** Downloads the CRL from the first URI that serves one (http, https, file, ...). */
  public X509CRL loadCrl() throws IOException, CRLException {
    IOException last = new IOException("No URI in distribution point");
    for (String uri : getDistributionPointNameURIs()) {
      try (InputStream in = new URL(uri).openStream()) {
        return new iaik.x509.X509CRL(in.readAllBytes());
      } catch (IOException e) {
        last = e;
      }
    }
    throw last;
  }

  public String toString() {
    return "DistributionPoint: " + name + (crlIssuer != null ? ", cRLIssuer: " + crlIssuer : "") + (reasonFlags != -1 ? ", reasons: " + reasonFlags : "");
  }
}
