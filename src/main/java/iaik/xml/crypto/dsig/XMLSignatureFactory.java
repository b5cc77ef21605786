/*
 * Builds XML Signature objects for the standard javax.xml.crypto.dsig factory API by handing each
 * call to a concrete class of this package, and reads existing Signature elements back from DOM
 * nodes. Each shorter overload passes null for its missing optional arguments to the fullest
 * overload of the same name, so only one constructor call per object kind has to be kept in step.
 * Arguments typed as interfaces are cast to this package's own classes, so they must have been
 * created by this factory or its provider. Unmarshalling accepts only DOM inputs and hands the
 * node to the package's DOMStructure lookup, which picks the class that parses it.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.dom.DOMCryptoContext;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Manifest;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignatureProperties;
import javax.xml.crypto.dsig.SignatureProperty;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLValidateContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.DigestMethodParameterSpec;
import javax.xml.crypto.dsig.spec.SignatureMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.w3c.dom.Node;

/**
 * This is the implementation of the abstract XMLSignatureFactory
 * class.
 * 
 * @see javax.xml.crypto.dsig.XMLSignatureFactory
 * 
 */
public class XMLSignatureFactory extends javax.xml.crypto.dsig.XMLSignatureFactory {
  
  /**
   * @see javax.xml.crypto.dsig.XMLSignatureFactory#newXMLSignature(javax.xml.crypto.dsig.SignedInfo, javax.xml.crypto.dsig.keyinfo.KeyInfo)
   */
  public XMLSignature newXMLSignature(SignedInfo signedInfo, KeyInfo keyInfo) {
    
    // Passes null for the objects list, the signature Id and the SignatureValue Id.
    return this.newXMLSignature(signedInfo, keyInfo, null, null, null);
  }


  /**
   * @see javax.xml.crypto.dsig.XMLSignatureFactory#newXMLSignature(javax.xml.crypto.dsig.SignedInfo, javax.xml.crypto.dsig.keyinfo.KeyInfo, java.util.List, java.lang.String, java.lang.String)
   */
  public XMLSignature newXMLSignature(SignedInfo signedInfo, KeyInfo keyInfo, List objects, String id, String signatureValueId) {
    // The cast means signedInfo must be a SignedInfoImpl; a SignedInfo from another provider fails
    // here with a ClassCastException rather than a MarshalException.
    return new XMLSignatureImpl((SignedInfoImpl)signedInfo, keyInfo, objects, id, signatureValueId);
  }


  /**
   * @see javax.xml.crypto.dsig.XMLSignatureFactory#newReference(java.lang.String, javax.xml.crypto.dsig.DigestMethod)
   */
  public Reference newReference(String URI, DigestMethod dm) {
    // Passes null for the transforms, the type and the Id, so the reference has no transforms.
    return this.newReference(URI, dm, null, null, null);
  }


  /**
   * @see javax.xml.crypto.dsig.XMLSignatureFactory#newReference(java.lang.String, javax.xml.crypto.dsig.DigestMethod, java.util.List, java.lang.String, java.lang.String)
   */
  public Reference newReference(String URI, DigestMethod dm, List transforms, String type, String id) {
    // The digest method is cast to DigestMethodImpl, so it has to come from newDigestMethod or
    // from unmarshalling by this package.
    return new ReferenceImpl(URI, (DigestMethodImpl)dm, transforms, type, id);
  }


  /**
   * @see javax.xml.crypto.dsig.XMLSignatureFactory#newReference(java.lang.String, javax.xml.crypto.dsig.DigestMethod, java.util.List, java.lang.String, java.lang.String, byte[])
   */
  public Reference newReference(String URI, DigestMethod dm, List transforms, String type, String id, byte[] digestValue) {
    // Same as the five-argument form but also carries a digest value given up front.
    return new ReferenceImpl(URI, (DigestMethodImpl)dm, transforms, type, id, digestValue);
  }


  /**
   * @see javax.xml.crypto.dsig.XMLSignatureFactory#newReference(java.lang.String, javax.xml.crypto.dsig.DigestMethod, java.util.List, javax.xml.crypto.Data, java.util.List, java.lang.String, java.lang.String)
   */
  public Reference newReference(String URI, DigestMethod dm, List appliedTransforms, Data result, List transforms, String type, String id) {
    // Applied transforms and their result come before the transforms still to be run;
    // TransformsType keeps the two lists apart and lists the applied ones first.
    return new ReferenceImpl(URI, (DigestMethodImpl)dm, appliedTransforms, result, transforms, type, id);
  }


  /**
   * @see javax.xml.crypto.dsig.XMLSignatureFactory#newSignedInfo(javax.xml.crypto.dsig.CanonicalizationMethod, javax.xml.crypto.dsig.SignatureMethod, java.util.List)
   */
  public SignedInfo newSignedInfo(CanonicalizationMethod cm, SignatureMethod sm, List references) {
    // Passes null for the SignedInfo Id.
    return this.newSignedInfo(cm, sm, references, null);
  }


  /**
   * @see javax.xml.crypto.dsig.XMLSignatureFactory#newSignedInfo(javax.xml.crypto.dsig.CanonicalizationMethod, javax.xml.crypto.dsig.SignatureMethod, java.util.List, java.lang.String)
   */
  public SignedInfo newSignedInfo(CanonicalizationMethod cm, SignatureMethod sm, List references, String id) {
    // The signature method must extend AbstractSignatureMethodImpl; the canonicalization method is
    // passed on without a cast.
    return new SignedInfoImpl(cm, (AbstractSignatureMethodImpl)sm, references, id);
  }


  /**
   * @see javax.xml.crypto.dsig.XMLSignatureFactory#newXMLObject(java.util.List, java.lang.String, java.lang.String, java.lang.String)
   */
  public XMLObject newXMLObject(List content, String id, String mimeType, String encoding) {
    // XMLObjectImpl copies the content list and checks that each entry is an XMLStructure.
    return new XMLObjectImpl(content, id, mimeType, encoding);
  }


  /**
   * @see javax.xml.crypto.dsig.XMLSignatureFactory#newManifest(java.util.List)
   */
  public Manifest newManifest(List references) {
    // Passes null for the Manifest Id.
    return this.newManifest(references, null);
  }


  /**
   * @see javax.xml.crypto.dsig.XMLSignatureFactory#newManifest(java.util.List, java.lang.String)
   */
  public Manifest newManifest(List references, String id) {
    // The references list goes to ManifestImpl unchanged.
    return new ManifestImpl(references, id);
  }


  /**
   * @see javax.xml.crypto.dsig.XMLSignatureFactory#newSignatureProperty(java.util.List, java.lang.String, java.lang.String)
   */
  public SignatureProperty newSignatureProperty(List info, String target, String id) {
    // The constructor receives the Id ahead of the target, so the order here differs from this
    // method's parameter order.
    return new SignaturePropertyImpl(info, id, target);
  }


  /**
   * @see javax.xml.crypto.dsig.XMLSignatureFactory#newSignatureProperties(java.util.List, java.lang.String)
   */
  public SignatureProperties newSignatureProperties(List props, String id) {
    // The properties list goes to SignaturePropertiesImpl unchanged.
    return new SignaturePropertiesImpl(props, id);
  }


  /**
   * @see javax.xml.crypto.dsig.XMLSignatureFactory#newDigestMethod(java.lang.String, javax.xml.crypto.dsig.spec.DigestMethodParameterSpec)
   */
  public DigestMethod newDigestMethod(String algorithm, DigestMethodParameterSpec params) throws NoSuchAlgorithmException {
    // An unknown algorithm URI surfaces as the NoSuchAlgorithmException declared here.
    return new DigestMethodImpl(algorithm, params);
  }


  /**
   * @see javax.xml.crypto.dsig.XMLSignatureFactory#newSignatureMethod(java.lang.String, javax.xml.crypto.dsig.spec.SignatureMethodParameterSpec)
   */
  public SignatureMethod newSignatureMethod(String algorithm, SignatureMethodParameterSpec params) throws NoSuchAlgorithmException {
    // Any checks on the algorithm and its parameters happen inside SignatureMethodImpl.
    return new SignatureMethodImpl(algorithm, params);
  }

  
  /**
   * @see javax.xml.crypto.dsig.XMLSignatureFactory#newTransform(java.lang.String, javax.xml.crypto.dsig.spec.TransformParameterSpec)
   */
  public Transform newTransform(String algorithm, TransformParameterSpec params) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
    // Parameters given as a spec object, as opposed to the DOM form taken by the next overload.
    return new TransformImpl(algorithm, params);
  }


  /**
   * @see javax.xml.crypto.dsig.XMLSignatureFactory#newTransform(java.lang.String, javax.xml.crypto.XMLStructure)
   */
  public Transform newTransform(String algorithm, XMLStructure params) throws NoSuchAlgorithmException {
    // The params must be a javax DOMStructure; anything else throws ClassCastException, and the
    // declared exceptions do not cover that.
    return new TransformImpl(algorithm, (DOMStructure)params);
  }


  /**
   * @see javax.xml.crypto.dsig.XMLSignatureFactory#newCanonicalizationMethod(java.lang.String, javax.xml.crypto.dsig.spec.C14NMethodParameterSpec)
   */
  public CanonicalizationMethod newCanonicalizationMethod(String algorithm, C14NMethodParameterSpec params) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
    // Spec-based form, matching newTransform above.
    return new CanonicalizationMethodImpl(algorithm, params);
  }


  /**
   * @see javax.xml.crypto.dsig.XMLSignatureFactory#newCanonicalizationMethod(java.lang.String, javax.xml.crypto.XMLStructure)
   */
  public CanonicalizationMethod newCanonicalizationMethod(String algorithm, XMLStructure params) throws NoSuchAlgorithmException {
    // DOM-based form; the same cast rule as the XMLStructure form of newTransform applies.
    return new CanonicalizationMethodImpl(algorithm, (DOMStructure)params);
  }


  /**
   * @see javax.xml.crypto.dsig.XMLSignatureFactory#unmarshalXMLSignature(javax.xml.crypto.dsig.XMLValidateContext)
   */
  public XMLSignature unmarshalXMLSignature(XMLValidateContext context) throws MarshalException {
    // Only a DOMValidateContext carries the DOM node to start from.
    if (!(context instanceof DOMValidateContext)) {
      throw new MarshalException("This XMLSignatureFactory supports the DOM mechanism only.");
    }
    Node node = ((DOMValidateContext)context).getNode();
    try {
      // The validate context is passed on, so its properties, such as the transform limit read by
      // TransformsType, apply while parsing.
      return (XMLSignatureImpl)iaik.xml.crypto.dom.DOMStructure.getInstance(node, (DOMValidateContext)context);
    } catch (ClassCastException ccx) {
      // Turns a node that parsed into some other structure type into a MarshalException, as the
      // API expects.
      throw new MarshalException("Node specified in context is not a valid Signature element.");
    }
  }


  /**
   * @see javax.xml.crypto.dsig.XMLSignatureFactory#unmarshalXMLSignature(javax.xml.crypto.XMLStructure)
   */
  public XMLSignature unmarshalXMLSignature(XMLStructure xmlStructure) throws MarshalException {
    // The javax DOMStructure wrapper is the only way to get at a node here.
    if (!(xmlStructure instanceof javax.xml.crypto.dom.DOMStructure)) {
      throw new MarshalException("This XMLSignatureFactory supports the DOM mechanism only.");
    }
    Node node = ((DOMStructure)xmlStructure).getNode();
    try {
      // With no caller context, parsing runs under a new DOMCryptoContext, so no caller-set
      // properties are consulted.
      return (XMLSignatureImpl)iaik.xml.crypto.dom.DOMStructure.getInstance(node, new DOMCryptoContext());
    } catch (ClassCastException ccx) {
      throw new MarshalException("Node specified in context is not a valid Signature element.");
    }
  }


  /**
   * @see javax.xml.crypto.dsig.XMLSignatureFactory#isFeatureSupported(java.lang.String)
   */
  public boolean isFeatureSupported(String feature) {
    // Every feature name, null included, is reported as unsupported.
    return false;
  }
  
  /**
   * @see javax.xml.crypto.dsig.XMLSignatureFactory#getURIDereferencer()
   */
  public URIDereferencer getURIDereferencer() {
    // The cast holds only when this factory was obtained through XSecProvider; the dereferencer
    // comes from that provider.
    return ((XSecProvider)this.getProvider()).getURIDereferencer();
  }

}
