// Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.CRLRefImpl: called members only, written from the callers;
// the XAdES CRLRef element: DigestAlgAndValue over the CRL's DER encoding and CRLIdentifier (issuer, thisUpdate, CRL
// number read by Bouncy Castle), for CompleteRevocationRefs/CRLRefs.
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dsig.DigestMethodImpl;
import iaik.xml.crypto.xades.CRLRef;
import iaik.xml.crypto.xades.DigestAlgAndValue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.CRLException;
import java.security.cert.X509CRL;

import javax.security.auth.x500.X500Principal;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.w3c.dom.Node;

public class CRLRefImpl extends XadesPropertyContainer implements CRLRef {
  public CRLRefImpl(X509CRL crl, DigestMethodImpl digestMethod, String uri) throws CRLException, IOException {
    super(null, new DigestAlgAndValueImpl(digestMethod, digestMethod.calculateDigestValue(new ByteArrayInputStream(crl.getEncoded()))),
        new CRLIdentifierImpl(uri, crl.getIssuerX500Principal().getName(X500Principal.RFC2253), crl.getThisUpdate(), number(crl)));
  }

  public CRLRefImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(context, node);
  }

  private static BigInteger number(X509CRL crl) throws IOException {
    byte[] ext = crl.getExtensionValue(Extension.cRLNumber.getId());
    return ext == null ? null : ASN1Integer.getInstance(JcaX509ExtensionUtils.parseExtensionValue(ext)).getValue();
  }

  public String getLocalName() {
    return "CRLRef";
  }

  public DigestAlgAndValue getDigestAlgAndValue() {
    return (DigestAlgAndValue) child(DigestAlgAndValue.class);
  }

  public CRLIdentifier getCRLIdentifier() {
    return (CRLIdentifier) child(CRLIdentifier.class);
  }
}
