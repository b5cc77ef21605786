// Stand-in for IAIK's iaik.cms.RevocationInfoChoices: called members only, written from the callers (OriginatorInfo).
// RevocationInfoChoices ::= SET OF CHOICE { crl CertificateList, other [1] IMPLICIT OtherRevocationInfoFormat }.
package iaik.cms;

import iaik.asn1.*;
import iaik.x509.X509CRL;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RevocationInfoChoices {
  private final List<X509CRL> crls = new ArrayList<>();
  private final List<OtherRevocationInfo> others = new ArrayList<>();

  public RevocationInfoChoices() {
  }

  public RevocationInfoChoices(DerInputStream in) throws IOException {
    try {
      ASN1Object set = DerCoder.decode(in);
      for (int i = 0; i < set.countComponents(); i++) {
        ASN1Object c = set.getComponentAt(i);
        if (c.isA(ASN.CON_SPEC)) {
          ASN1Object inner = (ASN1Object) c.getValue();
          others.add(new OtherRevocationInfo((ObjectID) inner.getComponentAt(0), inner.getComponentAt(1)));
        } else {
          crls.add(new X509CRL(DerCoder.encode(c)));
        }
      }
    } catch (java.security.cert.CRLException | RuntimeException e) {
      throw new IOException("Cannot read RevocationInfoChoices: " + e.getMessage(), e);
    }
  }

  public boolean isEmpty() {
    return crls.isEmpty() && others.isEmpty();
  }

  public void setRevocationInfos(X509CRL[] list) {
    crls.clear();
    if (list != null) for (X509CRL c : list) crls.add(c);
  }

  public void removeAllRevocationInfos() {
    crls.clear();
    others.clear();
  }

  public X509CRL[] getX509CRLs() {
    return crls.toArray(new X509CRL[0]);
  }

  public OtherRevocationInfo[] getOtherRevocationInfos() {
    return others.toArray(new OtherRevocationInfo[0]);
  }

  public ASN1Object toASN1Object() throws CodingException {
    SET set = new SET();
    for (X509CRL c : crls) set.addComponent(DerCoder.decode(c.getEncoded()));
    for (OtherRevocationInfo o : others) set.addComponent(new CON_SPEC(1, o.toASN1Object(), true));
    return set;
  }
}
