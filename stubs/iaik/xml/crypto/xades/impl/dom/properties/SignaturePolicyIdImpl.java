// Stand-in for IAIK's XAdES SignaturePolicyId structure (iaik.xml.crypto.xades.impl.dom.properties): written from the
// callers (QualifyingPropertiesFactory.newSignaturePolicyId); the XAdES SignaturePolicyId element: SigPolicyId (the
// first commit's ObjectIdentifierImpl under that name), SigPolicyHash (digest of the policy document) and SigPolicyQualifiers.
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dsig.DigestMethodImpl;
import iaik.xml.crypto.xades.DigestAlgAndValue;
import iaik.xml.crypto.xades.ObjectIdentifier;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

public class SignaturePolicyIdImpl extends XadesPropertyContainer {
  public SignaturePolicyIdImpl(ObjectIdentifierImpl policyId, DigestMethodImpl digestMethod, InputStream policy, List qualifiers)
      throws IOException {
    super(null, named(policyId), new SigPolicyHashImpl(digestMethod, digestMethod.calculateDigestValue(policy)),
        qualifiers == null || qualifiers.isEmpty() ? null : new XadesGroup("SigPolicyQualifiers", qualifiers));
  }

  public SignaturePolicyIdImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(context, node);
  }

  private static ObjectIdentifierImpl named(ObjectIdentifierImpl id) {
    id.setLocalName("SigPolicyId");
    return id;
  }

  public String getLocalName() {
    return "SignaturePolicyId";
  }

  public ObjectIdentifier getSigPolicyId() {
    return (ObjectIdentifier) child(ObjectIdentifier.class);
  }

  public DigestAlgAndValue getSigPolicyHash() {
    return (DigestAlgAndValue) child(SigPolicyHashImpl.class);
  }

  public List getSigPolicyQualifiers() {
    XadesGroup g = (XadesGroup) child(XadesGroup.class);
    return g == null ? Collections.EMPTY_LIST : g.getChildren();
  }
}
