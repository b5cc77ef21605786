// Stand-in for IAIK's iaik.x509.extensions.IssuingDistributionPoint: called members only, written from the callers; decodes/encodes the value (RFC 5280 5.2.5).
package iaik.x509.extensions;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BIT_STRING;
import iaik.asn1.BOOLEAN;
import iaik.asn1.CON_SPEC;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.GeneralNames;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

public class IssuingDistributionPoint extends V3Extension {
  public static final ObjectID oid = new ObjectID("2.5.29.28", "IssuingDistributionPoint");
  private GeneralNames fullName;
  private final boolean[] flags = new boolean[6]; // [1] user, [2] CA, [4] indirect, [5] attribute certs
  private int reasonFlags = -1;

  public ObjectID getObjectID() {
    return oid;
  }

  public void init(ASN1Object obj) throws X509ExtensionException {
    if (!(obj instanceof iaik.asn1.SEQUENCE)) throw new X509ExtensionException("IssuingDistributionPoint is not a SEQUENCE");
    try {
      for (int i = 0; i < obj.countComponents(); i++) {
        CON_SPEC c = (CON_SPEC) obj.getComponentAt(i);
        int tag = c.getAsnType().getTag();
        if (tag == 0) {
          ASN1Object name = (ASN1Object) c.getValue();
          // Only the fullName choice (inner tag 0) is decoded here; a nameRelativeToCRLIssuer
          // (inner tag 1) is skipped, so getDistributionPointName then gives null and toASN1Object
          // writes no distributionPoint at all. The library class keeps that choice as well, since
          // its distribution point name may be either GeneralNames or an RDN.
          if (name instanceof CON_SPEC && name.getAsnType().getTag() == 0) {
            ((CON_SPEC) name).forceImplicitlyTagged(ASN.SEQUENCE);
            fullName = new GeneralNames((ASN1Object) name.getValue());
          }
        } else if (tag == 3) {
          c.forceImplicitlyTagged(ASN.BIT_STRING);
          String bits = ((BIT_STRING) c.getValue()).getBinaryString();
          reasonFlags = 0;
          for (int b = 0; b < bits.length(); b++) if (bits.charAt(b) == '1') reasonFlags |= 1 << b;
        } else if (tag < 6) {
          c.forceImplicitlyTagged(ASN.BOOLEAN);
          flags[tag] = (Boolean) ((ASN1Object) c.getValue()).getValue();
        } else {
          throw new X509ExtensionException("Unknown tag " + tag);
        }
      }
    } catch (X509ExtensionException e) {
      throw e;
    } catch (Exception e) {
      throw new X509ExtensionException("Invalid IssuingDistributionPoint: " + e);
    }
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    if (fullName != null) seq.addComponent(new CON_SPEC(0, new CON_SPEC(0, fullName.toASN1Object(), true)));
    for (int tag = 1; tag < 6; tag++) {
      if (tag == 3 && reasonFlags != -1) {
        seq.addComponent(new CON_SPEC(3, new BIT_STRING(new StringBuilder(Integer.toBinaryString(reasonFlags)).reverse().toString()), true));
      } else if (tag != 3 && flags[tag]) {
        seq.addComponent(new CON_SPEC(tag, new BOOLEAN(true), true));
      }
    }
    return seq;
  }

  /** The fullName GeneralNames, or null. */
  public ASN1Type getDistributionPointName() {
    return fullName;
  }

  public boolean getOnlyContainsUserCerts() {
    return flags[1];
  }

  public boolean getOnlyContainsCaCerts() {
    return flags[2];
  }

  public boolean getIndirectCRL() {
    return flags[4];
  }

  public boolean getOnlyContainsAttributeCerts() {
    return flags[5];
  }

  /** onlySomeReasons bits (bit n as 1 << n), or -1 when absent. */
  public int getReasonFlags() {
    return reasonFlags;
  }
}
