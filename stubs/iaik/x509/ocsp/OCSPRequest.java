// Stand-in for IAIK's iaik.x509.ocsp.OCSPRequest: called members only, written from the callers; encodes and parses with Bouncy Castle's OCSP ASN.1 classes (RFC 6960).
package iaik.x509.ocsp;

import iaik.asn1.CodingException;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509Extensions;
import java.util.ArrayList;
import java.util.List;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.TBSRequest;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;

/** An unsigned OCSP request. */
public class OCSPRequest {
  private Request[] requests = new Request[0];
  private byte[] nonce;
  private final List<Extension> extensions = new ArrayList<>();

  public OCSPRequest() {
  }

  public OCSPRequest(byte[] der) throws CodingException {
    try {
      TBSRequest tbs = org.bouncycastle.asn1.ocsp.OCSPRequest.getInstance(der).getTbsRequest();
      ASN1Sequence list = tbs.getRequestList();
      requests = new Request[list.size()];
      for (int i = 0; i < requests.length; i++) {
        org.bouncycastle.asn1.ocsp.Request r = org.bouncycastle.asn1.ocsp.Request.getInstance(list.getObjectAt(i));
        // Only each entry's CertID is kept; any per-request extensions and the optional signature
        // of a parsed request are dropped, whereas IAIK's OCSPRequest keeps a signature and can
        // verify a signed request.
        requests[i] = new Request(new ReqCert(ReqCert.certID, new CertID(r.getReqCert())));
      }
      if (tbs.getRequestExtensions() != null) {
        for (org.bouncycastle.asn1.ASN1ObjectIdentifier oid : tbs.getRequestExtensions().getExtensionOIDs()) {
          Extension e = tbs.getRequestExtensions().getExtension(oid);
          if (oid.equals(OCSPObjectIdentifiers.id_pkix_ocsp_nonce)) nonce = OcspCoding.nonce(e.getExtnValue().getOctets());
          else extensions.add(e);
        }
      }
    } catch (RuntimeException e) {
      throw new CodingException("No OCSPRequest: " + e.getMessage());
    }
  }

  public void setRequestList(Request[] requests) {
    this.requests = requests.clone();
  }

  public Request[] getRequestList() {
    return requests.clone();
  }

  /** The nonce goes into an id-pkix-ocsp-nonce extension as an OCTET STRING (RFC 8954). */
  public void setNonce(byte[] nonce) {
    this.nonce = nonce == null ? null : nonce.clone();
  }

  public byte[] getNonce() {
    return nonce == null ? null : nonce.clone();
  }

  public void addExtension(V3Extension ext) throws X509ExtensionException {
    Extension e = Extension.getInstance(OcspCoding.toBC(X509Extensions.encode(ext)));
    extensions.removeIf(x -> x.getExtnId().equals(e.getExtnId()));
    extensions.add(e);
  }

  public byte[] getEncoded() {
    ASN1EncodableVector list = new ASN1EncodableVector();
    for (Request r : requests) list.add(new org.bouncycastle.asn1.ocsp.Request(r.getReqCert().certId().bc, null));
    List<Extension> all = new ArrayList<>(extensions);
    if (nonce != null) all.add(0, new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false, OcspCoding.der(new DEROctetString(nonce))));
    Extensions exts = all.isEmpty() ? null : new Extensions(all.toArray(new Extension[0]));
    // The request is always encoded unsigned and with no requestorName, unlike IAIK's OCSPRequest,
    // which can be signed before encoding.
    return OcspCoding.der(new org.bouncycastle.asn1.ocsp.OCSPRequest(new TBSRequest(null, new DERSequence(list), exts), null));
  }

  public String toString() {
    return "OCSPRequest " + java.util.Arrays.toString(requests);
  }
}
