// Stand-in for IAIK's iaik.x509.ocsp.BasicOCSPResponse: called members only, written from the callers.
// Parses with Bouncy Castle's OCSP ASN.1 classes; verify() checks the signature with Bouncy Castle's content verifiers.
package iaik.x509.ocsp;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.util.Arrays;
import java.util.Date;
import javax.security.auth.x500.X500Principal;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

public class BasicOCSPResponse extends Response {
  public static final ObjectID responseType = new ObjectID("1.3.6.1.5.5.7.48.1.1", "id-pkix-ocsp-basic");
  private org.bouncycastle.asn1.ocsp.BasicOCSPResponse bc;

  public BasicOCSPResponse() {
  }

  public BasicOCSPResponse(byte[] der) throws CodingException {
    try {
      bc = org.bouncycastle.asn1.ocsp.BasicOCSPResponse.getInstance(der);
    } catch (RuntimeException e) {
      throw new CodingException("No BasicOCSPResponse: " + e.getMessage());
    }
  }

  public void decode(ASN1Object obj) throws CodingException {
    try {
      bc = org.bouncycastle.asn1.ocsp.BasicOCSPResponse.getInstance(OcspCoding.toBC(obj));
    } catch (RuntimeException e) {
      throw new CodingException("No BasicOCSPResponse: " + e.getMessage());
    }
  }

  public ObjectID getResponseType() {
    return responseType;
  }

  public byte[] getEncoded() {
    return OcspCoding.der(bc);
  }

  public Date getProducedAt() {
    return SingleResponse.date(bc.getTbsResponseData().getProducedAt());
  }

  public ResponderID getResponderID() {
    return new ResponderID(bc.getTbsResponseData().getResponderID());
  }

  public byte[] getSignature() {
    return bc.getSignature().getOctets();
  }

  /** The nonce of the id-pkix-ocsp-nonce extension, or null. */
  public byte[] getNonce() {
    if (bc.getTbsResponseData().getResponseExtensions() == null) return null;
    Extension e = bc.getTbsResponseData().getResponseExtensions().getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
    return e == null ? null : OcspCoding.nonce(e.getExtnValue().getOctets());
  }

  public boolean containsCertificates() {
    return bc.getCerts() != null && bc.getCerts().size() > 0;
  }

  public X509Certificate[] getCertificates() throws CertificateEncodingException {
    ASN1Sequence certs = bc.getCerts();
    X509Certificate[] out = new X509Certificate[certs == null ? 0 : certs.size()];
    for (int i = 0; i < out.length; i++) out[i] = new X509Certificate(OcspCoding.der(certs.getObjectAt(i)));
    return out;
  }

  /** The single response for this CertID request, or null. */
  public SingleResponse getSingleResponse(ReqCert reqCert) throws OCSPException {
    CertID wanted;
    try {
      wanted = reqCert.certId();
    } catch (IllegalStateException e) {
      throw new OCSPException(e.getMessage());
    }
    ASN1Sequence list = bc.getTbsResponseData().getResponses();
    for (int i = 0; i < list.size(); i++) {
      SingleResponse r = new SingleResponse(org.bouncycastle.asn1.ocsp.SingleResponse.getInstance(list.getObjectAt(i)));
      if (r.getCertID().equals(wanted)) return r;
    }
    return null;
  }

  /** The single response for cert issued by issuer, its CertID hashed with hashAlgorithm (null: SHA-1). */
  public SingleResponse getSingleResponse(java.security.cert.X509Certificate cert, java.security.cert.X509Certificate issuer, AlgorithmID hashAlgorithm)
      throws OCSPException {
    try {
      CertID id = new CertID(hashAlgorithm == null ? AlgorithmID.sha1 : hashAlgorithm,
          new iaik.asn1.structures.Name(cert.getIssuerX500Principal().getEncoded()), issuer.getPublicKey(), cert.getSerialNumber());
      return getSingleResponse(new ReqCert(ReqCert.certID, id));
    } catch (NoSuchAlgorithmException | CodingException e) {
      throw new OCSPException("Cannot build CertID: " + e.getMessage());
    }
  }

  /** Verifies the signature with the included certificate that the ResponderID names; returns that certificate. */
  public X509Certificate verify() throws SignatureException, InvalidKeyException, OCSPException {
    ResponderID rid = getResponderID();
    X509Certificate signer = null;
    try {
      for (X509Certificate c : getCertificates()) {
        boolean match = rid.byName()
            ? new X500Principal(rid.getName().getEncoded()).equals(c.getSubjectX500Principal())
            : Arrays.equals(rid.getKeyHash(), MessageDigest.getInstance("SHA-1").digest(
                SubjectPublicKeyInfo.getInstance(c.getPublicKey().getEncoded()).getPublicKeyData().getBytes()));
        if (match) {
          signer = c;
          break;
        }
      }
    } catch (CertificateEncodingException | NoSuchAlgorithmException e) {
      throw new OCSPException("Cannot read the responder certificates: " + e.getMessage());
    }
    if (signer == null) throw new OCSPException("No certificate of responder " + rid + " in the response");
    boolean ok;
    try {
      ok = new BasicOCSPResp(bc).isSignatureValid(new JcaContentVerifierProviderBuilder().build(signer.getPublicKey()));
    } catch (org.bouncycastle.operator.OperatorCreationException e) {
      throw new InvalidKeyException("Cannot verify with the responder key: " + e.getMessage(), e);
    } catch (org.bouncycastle.cert.ocsp.OCSPException e) {
      throw new SignatureException(e.getMessage(), e);
    }
    if (!ok) throw new SignatureException("OCSP response signature invalid");
    return signer;
  }

  public String toString() {
    return "BasicOCSPResponse producedAt " + getProducedAt() + ", responder " + getResponderID();
  }
}
