/*
 * Models an unsigned signature properties element as a DOM structure that is either built from
 * supplied parts (the list constructors and the append methods) or read back from an existing
 * node. Every child goes into one ordered list, children_, which fixes the order
 * getChildStructures reports and lets a TimeStampValidationData be tied to the child just before
 * it. The same child is also filed into a typed field or list, which the getters read.
 * putChildStructure is the single intake path used by every append method. Once the structure has
 * been marshaled, each append also writes its new child under this node at once.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.xades.AttrAuthoritiesCertValues;
import iaik.xml.crypto.xades.AttributeCertificateRefs;
import iaik.xml.crypto.xades.AttributeCertificateRefsV2;
import iaik.xml.crypto.xades.AttributeRevocationRefs;
import iaik.xml.crypto.xades.AttributeRevocationValues;
import iaik.xml.crypto.xades.CertificateValues;
import iaik.xml.crypto.xades.CompleteCertificateRefs;
import iaik.xml.crypto.xades.CompleteCertificateRefsV2;
import iaik.xml.crypto.xades.CompleteRevocationRefs;
import iaik.xml.crypto.xades.RefsOnlyTimeStampV2;
import iaik.xml.crypto.xades.RenewedDigests;
import iaik.xml.crypto.xades.RevocationValues;
import iaik.xml.crypto.xades.SigAndRefsTimeStampV2;
import iaik.xml.crypto.xades.SignaturePolicyStore;
import iaik.xml.crypto.xades.TimeStampValidationData;
import iaik.xml.crypto.xades.UnsignedSignatureProperties;
import iaik.xml.crypto.xades.XAdESTimeStamp;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Holds each kind of child twice: once in the shared ordered children_ list and once in a typed
 * field or list. Both copies must be updated together, which putChildStructure and the
 * constructors do.
 */
public class UnsignedSignaturePropertiesImpl extends XadesDOMStructure
    implements UnsignedSignatureProperties {

  /**
   * Ordered list of all children in the order they were added. It is initialised before any
   * constructor body runs, so every constructor can add to it.
   */
  protected ChildStructureList children_ = new ChildStructureList();
  /**
   * Lists start empty rather than null, so the unmodifiable getters and putChildStructure work
   * even when a constructor received null for them.
   */
  protected List counterSignatures_ = new ArrayList();
  protected List signatureTimeStamps_ = new ArrayList();
  protected CompleteCertificateRefsImpl completeCertificateRefs_;
  protected CompleteCertificateRefsV2Impl completeCertificateRefsV2_;
  protected CompleteRevocationRefsImpl completeRevocationRefs_;
  protected AttributeCertificateRefsImpl attributeCertificateRefs_;
  protected AttributeCertificateRefsV2Impl attributeCertificateRefsV2_;
  protected AttributeRevocationRefsImpl attributeRevocationRefs_;
  protected List refsTimeStamps_ = new ArrayList();
  protected CertificateValuesImpl certificateValues_;
  protected AttrAuthoritiesCertValues attrAuthoritiesCertValues_;
  protected RevocationValuesImpl revocationValues_;
  protected AttributeRevocationValues attributeRevocationValues_;
  /**
   * Maps a timestamp child to the TimeStampValidationData that followed it. Lookups use the key's
   * equals and hashCode, and a later entry for the same timestamp replaces the earlier one.
   */
  protected Map timestampValidationData_ = new HashMap();
  protected List archiveTimeStamps_ = new ArrayList();
  protected List timeStampValidationDatas_ = new ArrayList();
  protected SignaturePolicyStoreImpl signaturePolicyStore_;
  protected RenewedDigests renewedDigests_;
  protected String id_;

  /**
   * Cached Class object for DOMStructure, filled lazily through classForName the first time
   * addChildren needs its name for an error message.
   */
  static Class class$iaik$xml$crypto$dom$DOMStructure;

  /**
   * Reads an existing element: super(node) must come first, so the context check follows it, and
   * unmarshal only runs with a non-null context.
   */
  public UnsignedSignaturePropertiesImpl(DOMCryptoContext context, Node node)
      throws MarshalException {
    super(node);
    if (context == null)
      throw new NullPointerException("Argument 'context' must not be null");
    unmarshal(context);
  }

  /**
   * Creates an empty structure with only an Id; children are added later through the append
   * methods.
   */
  public UnsignedSignaturePropertiesImpl(String id_) {
    this.id_ = id_;
  }

  /**
   * Builds the structure from first-version reference parts. The order of the statements below is
   * the order children_ and getChildStructures report: counter signatures, signature timestamps,
   * certificate refs, revocation refs, attribute refs, refs timestamps, value elements, then
   * archive timestamps. Supplied lists are kept by reference, not copied.
   */
  public UnsignedSignaturePropertiesImpl(List counterSignatures_,
      List signatureTimeStamps_,
      CompleteCertificateRefsImpl completeCertificateRefs_,
      CompleteRevocationRefsImpl completeRevocationRefs_,
      AttributeCertificateRefsImpl attributeCertificateRefs_,
      AttributeRevocationRefsImpl attributeRevocationRefs_,
      List refsTimeStamps_, CertificateValuesImpl certificateValues_,
      RevocationValuesImpl revocationValues_,
      AttrAuthoritiesCertValuesImpl attrAuthoritiesCertValues_,
      AttributeRevocationValuesImpl attrRevocationValues_,
      List archiveTimeStamps_, String id_) {

    // A null list keeps the empty default. addAllChildren would fail on a null collection, so the
    // guard is required.
    if (counterSignatures_ != null) {
      this.counterSignatures_ = counterSignatures_;
      ChildStructureList.addAllChildren(children_, counterSignatures_);
    }

    if (signatureTimeStamps_ != null) {
      this.signatureTimeStamps_ = signatureTimeStamps_;
      ChildStructureList.addAllChildren(children_, signatureTimeStamps_);
    }

    // addChildOf ignores null, so absent optional elements leave no gap in children_ while the
    // field stays null.
    this.completeCertificateRefs_ = completeCertificateRefs_;
    ChildStructureList.addChildOf(children_, completeCertificateRefs_);

    this.completeRevocationRefs_ = completeRevocationRefs_;
    ChildStructureList.addChildOf(children_, completeRevocationRefs_);

    this.attributeCertificateRefs_ = attributeCertificateRefs_;
    ChildStructureList.addChildOf(children_, attributeCertificateRefs_);

    this.attributeRevocationRefs_ = attributeRevocationRefs_;
    ChildStructureList.addChildOf(children_, attributeRevocationRefs_);

    if (refsTimeStamps_ != null) {
      this.refsTimeStamps_ = refsTimeStamps_;
      ChildStructureList.addAllChildren(children_, refsTimeStamps_);

    }

    this.certificateValues_ = certificateValues_;
    ChildStructureList.addChildOf(children_, certificateValues_);

    this.revocationValues_ = revocationValues_;
    ChildStructureList.addChildOf(children_, revocationValues_);

    this.attrAuthoritiesCertValues_ = attrAuthoritiesCertValues_;
    ChildStructureList.addChildOf(children_, attrAuthoritiesCertValues_);

    this.attributeRevocationValues_ = attrRevocationValues_;
    ChildStructureList.addChildOf(children_, attrRevocationValues_);

    if (archiveTimeStamps_ != null) {
      this.archiveTimeStamps_ = archiveTimeStamps_;
      ChildStructureList.addAllChildren(children_, archiveTimeStamps_);
    }

    this.id_ = id_;
  }

  /**
   * Same layout as the other list constructor, but it takes the V2 certificate and attribute refs
   * and a signature policy store, which is placed just before the archive timestamps. The refs
   * timestamps are restricted to the V2 kinds.
   */
  public UnsignedSignaturePropertiesImpl(List counterSignatures_,
      List signatureTimeStamps_,
      CompleteCertificateRefsV2Impl completeCertificateRefs_,
      CompleteRevocationRefsImpl completeRevocationRefs_,
      AttributeCertificateRefsV2Impl attributeCertificateRefs_,
      AttributeRevocationRefsImpl attributeRevocationRefs_,
      List refsTimeStamps_, CertificateValuesImpl certificateValues_,
      RevocationValuesImpl revocationValues_,
      AttrAuthoritiesCertValuesImpl attrAuthoritiesCertValues_,
      AttributeRevocationValuesImpl attrRevocationValues_,
      SignaturePolicyStoreImpl signaturePolicyStore_,
      List archiveTimeStamps_, String id_) {

    if (counterSignatures_ != null) {
      this.counterSignatures_ = counterSignatures_;
      ChildStructureList.addAllChildren(children_, counterSignatures_);
    }

    if (signatureTimeStamps_ != null) {
      this.signatureTimeStamps_ = signatureTimeStamps_;
      ChildStructureList.addAllChildren(children_, signatureTimeStamps_);
    }

    this.completeCertificateRefsV2_ = completeCertificateRefs_;
    ChildStructureList.addChildOf(children_, completeCertificateRefs_);

    this.completeRevocationRefs_ = completeRevocationRefs_;
    ChildStructureList.addChildOf(children_, completeRevocationRefs_);

    this.attributeCertificateRefsV2_ = attributeCertificateRefs_;
    ChildStructureList.addChildOf(children_, attributeCertificateRefs_);

    this.attributeRevocationRefs_ = attributeRevocationRefs_;
    ChildStructureList.addChildOf(children_, attributeRevocationRefs_);

    if (refsTimeStamps_ != null) {
      // Every element is checked before any is added. One wrong element, for example a
      // SigAndRefsTimeStamp, throws IllegalArgumentException, and an element that is not a
      // XadesDOMStructure fails the cast with ClassCastException.
      for (Iterator iterator = refsTimeStamps_.iterator(); iterator.hasNext();) {
        XadesDOMStructure structure = (XadesDOMStructure) iterator.next();
        if (!((structure instanceof SigAndRefsTimeStampV2) || (structure instanceof RefsOnlyTimeStampV2))) {
          throw new IllegalArgumentException(
              "TimeStamp must be of type SigAndRefsTimeStampV2 or RefsOnlyTimeStampV2");
        }

      }

      this.refsTimeStamps_ = refsTimeStamps_;
      ChildStructureList.addAllChildren(children_, refsTimeStamps_);
    }

    this.certificateValues_ = certificateValues_;
    ChildStructureList.addChildOf(children_, certificateValues_);

    this.revocationValues_ = revocationValues_;
    ChildStructureList.addChildOf(children_, revocationValues_);

    this.attrAuthoritiesCertValues_ = attrAuthoritiesCertValues_;
    ChildStructureList.addChildOf(children_, attrAuthoritiesCertValues_);

    this.attributeRevocationValues_ = attrRevocationValues_;
    ChildStructureList.addChildOf(children_, attrRevocationValues_);

    this.signaturePolicyStore_ = signaturePolicyStore_;
    ChildStructureList.addChildOf(children_, signaturePolicyStore_);

    if (archiveTimeStamps_ != null) {
      this.archiveTimeStamps_ = archiveTimeStamps_;
      ChildStructureList.addAllChildren(children_, archiveTimeStamps_);
    }

    this.id_ = id_;
  }

  /**
   * Returns a read-only view, so callers cannot change the list, but later appends still show
   * through it.
   */
  public List getArchiveTimeStamps() {
    return Collections.unmodifiableList(archiveTimeStamps_);
  }

  public AttributeCertificateRefs getAttributeCertificateRefs() {
    return attributeCertificateRefs_;
  }

  public AttributeCertificateRefsV2 getAttributeCertificateRefsV2() {
    return attributeCertificateRefsV2_;
  }

  public AttributeRevocationRefs getAttributeRevocationRefs() {
    return attributeRevocationRefs_;
  }

  public CompleteCertificateRefs getCompleteCertificateRefs() {
    return completeCertificateRefs_;
  }

  public CompleteCertificateRefsV2 getCompleteCertificateRefsV2() {
    return completeCertificateRefsV2_;
  }

  public CertificateValues getCertificateValues() {
    return certificateValues_;
  }

  public AttrAuthoritiesCertValues getAttrAuthoritiesCertValues() {
    return attrAuthoritiesCertValues_;
  }

  public CompleteRevocationRefs getCompleteRevocationRefs() {
    return completeRevocationRefs_;
  }

  public List getCounterSignatures() {
    return Collections.unmodifiableList(counterSignatures_);
  }

  public String getId() {
    return id_;
  }

  public List getRefsTimeStamps() {
    return Collections.unmodifiableList(refsTimeStamps_);
  }

  public RevocationValues getRevocationValues() {
    return revocationValues_;
  }

  public AttributeRevocationValues getAttributeRevocationValues() {
    return attributeRevocationValues_;
  }

  /**
   * Finds the validation data recorded for this timestamp by putChildStructure. Returns null when
   * none followed it.
   */
  public TimeStampValidationData getTimestampValidationData(
      XAdESTimeStamp timestamp) {
    return (TimeStampValidationData) timestampValidationData_.get(timestamp);
  }

  public List getSignatureTimeStamps() {
    return Collections.unmodifiableList(signatureTimeStamps_);
  }

  public SignaturePolicyStore getSignaturePolicyStore() {
    return signaturePolicyStore_;
  }

  public RenewedDigests getRenewedDigests() {
    return renewedDigests_;
  }

  public String getLocalName() {
    return "UnsignedSignatureProperties";
  }

  /**
   * The superclass result is discarded. The Id attribute is created in the element's owner
   * document with an empty namespace but is not set on element here; the returned Attr is what the
   * caller receives, and it is null when no Id was set.
   */
  protected Attr marshalIDAttribute(DOMCryptoContext context, Element element) {
    super.marshalIDAttribute(context, element);

    if (this.id_ != null) {
      Attr id = element.getOwnerDocument().createAttributeNS("", "Id");
      id.setValue(id_);
      return id;
    } else {
      return null;
    }

  }
  protected void unmarshalAttributes(NamedNodeMap attributes,
      DOMCryptoContext context) throws MarshalException {
    // Takes id_ from the attribute named Id before the superclass handles the remaining
    // attributes.
    this.id_ = unmarshalIDAttribute(attributes, context, "Id");

    super.unmarshalAttributes(attributes, context);
  }

  /**
   * Returns the live internal list, not a read-only view, in insertion order.
   */
  protected List getChildStructures() {
    return children_.getChildren();
  }

  /**
   * Adds the child to children_ first, then files it by type. The first matching instanceof branch
   * wins, so a child matching several tested types lands only under the earliest one. A child
   * matching no branch is kept only in children_. Because children_ is updated first, a child
   * rejected by a duplicate check has already been appended to it.
   */
  protected void putChildStructure(DOMStructure childStructure) {
    try {
      super.putChildStructure(childStructure);

      ChildStructureList.addChildOf(children_, childStructure);
      if (childStructure instanceof CounterSignatureImpl) {
        counterSignatures_.add(childStructure);
      } else if (childStructure instanceof XAdESTimeStampImpl) {
        // Timestamps share one implementation type, so the element's local name decides the list.
        // A timestamp with any other local name is kept only in children_.
        if (childStructure.getLocalName().equals("SignatureTimeStamp")) {
          signatureTimeStamps_.add(childStructure);
        } else if (childStructure.getLocalName().equals("ArchiveTimeStamp")) {
          archiveTimeStamps_.add(childStructure);
        } else if (childStructure.getLocalName().equals("RefsOnlyTimeStamp")
            || childStructure.getLocalName().equals("SigAndRefsTimeStamp")
            || childStructure.getLocalName().equals("RefsOnlyTimeStampV2")
            || childStructure.getLocalName().equals("SigAndRefsTimeStampV2")) {
          refsTimeStamps_.add(childStructure);
        }
      } else if (childStructure instanceof CompleteCertificateRefsImpl
          && childStructure.getLocalName().equals("CompleteCertificateRefs")) {
        // The local-name test means a CompleteCertificateRefsImpl with a different name skips this
        // branch and is tested next as a V2 instance.
        if (completeCertificateRefs_ != null)
          throw new MarshalException(
              "XAdES 1.4.2 clause 7.4.1: There SHALL be at most one CompleteCertificateRefs in the signature.");
        this.completeCertificateRefs_ = (CompleteCertificateRefsImpl) childStructure;
      } else if (childStructure instanceof CompleteCertificateRefsV2Impl) {
        // The V2 fields have no duplicate check here, so a second one replaces the field while
        // both stay in children_.
        this.completeCertificateRefsV2_ = (CompleteCertificateRefsV2Impl) childStructure;
      } else if (childStructure instanceof AttributeCertificateRefsImpl
          && childStructure.getLocalName().equals("AttributeCertificateRefs")) {
        if (attributeCertificateRefs_ != null)
          throw new MarshalException(
              "XAdES 1.4.2 clause 7.4.3: There SHALL be at most one AttributeCertificateRefs in the signature.");
        this.attributeCertificateRefs_ = (AttributeCertificateRefsImpl) childStructure;
      } else if (childStructure instanceof AttributeCertificateRefsV2Impl) {
        this.attributeCertificateRefsV2_ = (AttributeCertificateRefsV2Impl) childStructure;
      } else if (childStructure instanceof CompleteRevocationRefsTypeImpl) {
        if (childStructure instanceof CompleteRevocationRefsImpl) {
          if (completeRevocationRefs_ != null)
            throw new MarshalException(
                "XAdES 1.4.2 clause 7.4.2: There SHALL be at most one CompleteRevocationRefs in the signature.");
          this.completeRevocationRefs_ = (CompleteRevocationRefsImpl) childStructure;
        } else if (childStructure instanceof AttributeRevocationRefsImpl) {
          if (attributeRevocationRefs_ != null)
            throw new MarshalException(
                "XAdES 1.4.2 clause 7.4.2: There SHALL be at most one AttributeRevocationRefs in the signature.");
          this.attributeRevocationRefs_ = (AttributeRevocationRefsImpl) childStructure;
        }
      } else if (childStructure instanceof AttrAuthoritiesCertValuesImpl) {
        if (attrAuthoritiesCertValues_ != null)
          throw new MarshalException(
              "XAdES 1.4.2 clause 7.6.3: There SHALL be at most one AttrAuthoritiesCertValues in the signature.");
        this.attrAuthoritiesCertValues_ = (AttrAuthoritiesCertValuesImpl) childStructure;
      } else if (childStructure instanceof CertificateValuesImpl) {
        if (certificateValues_ != null)
          throw new MarshalException(
              "XAdES 1.4.2 clause 7.6.1: There SHALL be at most one CertificateValues in the signature.");
        this.certificateValues_ = (CertificateValuesImpl) childStructure;
      } else if (childStructure instanceof AttributeRevocationValuesImpl) {
        if (attributeRevocationValues_ != null)
          throw new MarshalException(
              "XAdES 1.4.2 clause 7.6.4: There SHALL be at most one AttributeRevocationValues in the signature.");
        this.attributeRevocationValues_ = (AttributeRevocationValuesImpl) childStructure;
      } else if (childStructure instanceof RevocationValuesImpl) {
        if (revocationValues_ != null)
          throw new MarshalException(
              "XAdES 1.4.2 clause 7.6.2: There SHALL be at most one RevocationValues in the signature.");
        this.revocationValues_ = (RevocationValuesImpl) childStructure;
      } else if (childStructure instanceof TimeStampValidationData) {
        TimeStampValidationDataImpl d = (TimeStampValidationDataImpl) childStructure;

        // The child just before d in children_ is handed to d.precedingTimeStamp, and the result
        // keys the map. If d is the first child, that predecessor is null.
        XAdESTimeStamp timeStampElement = d.precedingTimeStamp(ChildStructureList.previousChildOf(children_, d));
        // For children_ = [SignatureTimeStamp T, data D], D is added last, so its predecessor is T
        // and the map gets T mapped to D. getTimestampValidationData(T) then returns D.
        timestampValidationData_.put(timeStampElement, d);

      }
      else if (childStructure instanceof SignaturePolicyStoreImpl) {
        this.signaturePolicyStore_ = (SignaturePolicyStoreImpl) childStructure;
      } else if (childStructure instanceof RenewedDigestsImpl) {
        this.renewedDigests_ = (RenewedDigestsImpl) childStructure;
      }
    } catch (Throwable e) {
      // MarshalException is checked but not declared by this method, so it leaves here unwrapped
      // through rethrowUnchecked. Callers such as the append methods therefore see the original
      // exception type.
      throw rethrowUnchecked(e);
    }

  }

  /**
   * Counter signatures and the timestamp kinds have no presence check, so repeated calls add
   * further elements.
   */
  public void appendCounterSignature(CounterSignatureImpl counterSignature,
      DOMCryptoContext context) throws MarshalException {
    // Recording comes first; before marshaling, the child is only written when this structure
    // itself is marshaled from children_. After marshaling, marshal(context, getNode(), null)
    // writes it under this node immediately.
    putChildStructure(counterSignature);

    if (state_ >= STATE_MARSHALED)
      counterSignature.marshal(context, getNode(), null);

  }

  public void appendSignatureTimeStamp(SignatureTimeStampImpl timeStamp,
      DOMCryptoContext context) throws MarshalException {
    putChildStructure(timeStamp);
    if (state_ >= STATE_MARSHALED)
      timeStamp.marshal(context, getNode(), null);
  }

  public void appendCompleteCertificateRefs(
      CompleteCertificateRefsImpl certificateRefs, DOMCryptoContext context)
      throws MarshalException, XMLSignatureException {
    // Checked before putChildStructure so that nothing is recorded on failure. A duplicate is
    // reported as XMLSignatureException here, whereas putChildStructure would report
    // MarshalException.
    if (this.completeCertificateRefs_ != null)
      throw new XMLSignatureException(
          "CompleteCertificateRefs element is already present");

    putChildStructure(certificateRefs);
    if (state_ >= STATE_MARSHALED)
      certificateRefs.marshal(context, getNode(), null);
  }

  public void appendCompleteRevocationRefs(
      CompleteRevocationRefsImpl revocationRefs, DOMCryptoContext context)
      throws MarshalException, XMLSignatureException {
    if (this.completeRevocationRefs_ != null)
      throw new XMLSignatureException(
          "<CompleteRevocationRefs> element is already present");

    putChildStructure(revocationRefs);
    if (state_ >= STATE_MARSHALED)
      revocationRefs.marshal(context, getNode(), null);
  }

  public void appendAttributeCertificateRefs(
      AttributeCertificateRefsImpl attrCertRefs, DOMCryptoContext context)
      throws MarshalException, XMLSignatureException {
    if (this.attributeCertificateRefs_ != null)
      throw new XMLSignatureException(
          "AttributeCertificateRefs element is already present");

    putChildStructure(attrCertRefs);
    if (state_ >= STATE_MARSHALED)
      attrCertRefs.marshal(context, getNode(), null);
  }

  public void appendAttributeRevocationRefs(
      AttributeRevocationRefsImpl attrRevocationRefs, DOMCryptoContext context)
      throws MarshalException, XMLSignatureException {
    if (this.attributeRevocationRefs_ != null)
      throw new XMLSignatureException(
          "AttributeRevocationRefs element is already present");

    putChildStructure(attrRevocationRefs);

    if (state_ >= STATE_MARSHALED)
      attrRevocationRefs.marshal(context, getNode(), null);
  }

  public void appendSigAndRefsTimeStamp(SigAndRefsTimeStampImpl timeStamp,
      DOMCryptoContext context) throws MarshalException {
    putChildStructure(timeStamp);
    if (state_ >= STATE_MARSHALED)
      timeStamp.marshal(context, getNode(), null);

  }

  public void appendSigAndRefsTimeStampV2(SigAndRefsTimeStampV2Impl timeStamp,
      DOMCryptoContext context) throws MarshalException {
    putChildStructure(timeStamp);
    if (state_ >= STATE_MARSHALED)
      timeStamp.marshal(context, getNode(), null);
  }

  public void appendRefsOnlyTimeStamp(RefsOnlyTimeStampImpl timeStamp,
      DOMCryptoContext context) throws MarshalException {
    putChildStructure(timeStamp);
    if (state_ >= STATE_MARSHALED)
      timeStamp.marshal(context, getNode(), null);
  }

  public void appendRefsOnlyTimeStampV2(RefsOnlyTimeStampV2Impl timeStamp,
      DOMCryptoContext context) throws MarshalException {
    putChildStructure(timeStamp);
    if (state_ >= STATE_MARSHALED)
      timeStamp.marshal(context, getNode(), null);
  }

  public void appendCertificateValues(CertificateValuesImpl certValues,
      DOMCryptoContext context) throws MarshalException, XMLSignatureException {
    if (this.certificateValues_ != null)
      throw new XMLSignatureException(
          "CertificateValues element is already present");

    putChildStructure(certValues);
    if (state_ >= STATE_MARSHALED)
      certValues.marshal(context, getNode(), null);
  }

  public void appendRevocationValues(RevocationValuesImpl revocationValues,
      DOMCryptoContext context) throws MarshalException, XMLSignatureException {
    if (this.revocationValues_ != null)
      throw new XMLSignatureException(
          "RevocationValues element is already present");

    putChildStructure(revocationValues);
    if (state_ >= STATE_MARSHALED)
      revocationValues.marshal(context, getNode(), null);
  }

  public void appendAttributeAuthorityCertificateValues(
      AttrAuthoritiesCertValuesImpl attrAuthCertValues, DOMCryptoContext context)
      throws MarshalException, XMLSignatureException {
    if (this.attrAuthoritiesCertValues_ != null)
      throw new XMLSignatureException(
          "AttrAuthoritiesCertValues element is already present");

    putChildStructure(attrAuthCertValues);
    if (state_ >= STATE_MARSHALED)
      attrAuthCertValues.marshal(context, getNode(), null);
  }

  public void appendAttributeRevocationValues(
      AttributeRevocationValuesImpl attrRevocationValues, DOMCryptoContext context)
      throws MarshalException, XMLSignatureException {
    if (this.attributeRevocationValues_ != null)
      throw new XMLSignatureException(
          "AttributeRevocationValues element is already present");

    putChildStructure(attrRevocationValues);
    if (state_ >= STATE_MARSHALED)
      attrRevocationValues.marshal(context, getNode(), null);
  }

  public void appendArchiveTimeStamp(ArchiveTimeStampImpl archiveTimeStamp,
      DOMCryptoContext context) throws MarshalException {
    putChildStructure(archiveTimeStamp);
    if (state_ >= STATE_MARSHALED)
      archiveTimeStamp.marshal(context, getNode(), null);
  }

  public void appendTimeStampValidationData(
      TimeStampValidationDataImpl timestampValidationData,
      DOMCryptoContext context) throws MarshalException {

    // Runs before anything is recorded, so if it throws, children_ and the map stay unchanged. It
    // must precede putChildStructure, which keys the data by the child currently last in
    // children_.
    timestampValidationData.checkContent(context);

    putChildStructure(timestampValidationData);
    if (state_ >= STATE_MARSHALED)
      timestampValidationData.marshal(context, getNode(), null);

  }

  public void appendSignaturePolicyStore(
      SignaturePolicyStoreImpl signaturePolicyStore, DOMCryptoContext context)
      throws MarshalException {
    // No presence check: a second policy store replaces signaturePolicyStore_, while both remain
    // in children_ and, once marshaled, in the DOM.
    putChildStructure(signaturePolicyStore);
    if (state_ >= STATE_MARSHALED)
      signaturePolicyStore.marshal(context, getNode(), null);
  }

  public void appendRenewedDigests(RenewedDigestsImpl renewedDigests,
      DOMCryptoContext context) throws MarshalException {
    putChildStructure(renewedDigests);
    if (state_ >= STATE_MARSHALED)
      renewedDigests.marshal(context, getNode(), null);
  }


  /**
   * Unlike appendCompleteCertificateRefs there is no presence check, so a second call makes the
   * field point to the newer element.
   */
  public void appendCompleteCertificateRefsV2(
      CompleteCertificateRefsV2Impl certificateRefs, DOMCryptoContext context)
      throws MarshalException {
    putChildStructure(certificateRefs);
    if (state_ >= STATE_MARSHALED)
      certificateRefs.marshal(context, getNode(), null);
  }


  public void appendAttributeCertificateRefsV2(
      AttributeCertificateRefsV2Impl attrCertRefs, DOMCryptoContext context) throws MarshalException {
    putChildStructure(attrCertRefs);
    if (state_ >= STATE_MARSHALED)
      attrCertRefs.marshal(context, getNode(), null);
  }

  /**
   * Loads a class by name and turns the checked ClassNotFoundException into NoClassDefFoundError.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      // should never happen
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  // Throws the given throwable without wrapping, even if it is a checked exception.
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
    // The cast to T is unchecked and erased, so no runtime cast happens and the original throwable
    // propagates. The RuntimeException return type lets callers write throw rethrowUnchecked(e) so
    // the compiler sees the branch end.
    throw (T) thrown;
  }

  /**
   * Returns a subList view of the children before domStructure. For [A, B, C], passing C gives [A,
   * B] and passing A gives an empty list. A structure not in the list gives index -1, which
   * subChildList treats as the end, so the whole list is returned.
   */
  public List getPreviousSiblingsOf(DOMStructure domStructure) {
    return ChildStructureList.precedingChildrenOf(children_, domStructure);
  }

  /**
   * Ordered store of child structures. The static helpers delegate to the private instance methods
   * so that the enclosing class can reach them.
   */
  class ChildStructureList {
    List children;

    private final UnsignedSignaturePropertiesImpl owner;


    ChildStructureList() {
      owner = UnsignedSignaturePropertiesImpl.this;

      children = new ArrayList();
    }

    /**
     * Null elements are skipped and reported as false, which lets constructors pass absent
     * optional parts straight through.
     */
    private boolean addChild(DOMStructure element) {
      if (element == null)
        return false;

      return children.add(element);
    }

    /**
     * Validates every element first, so a null or non-DOMStructure element throws
     * ClassCastException before any element is added. A null collection itself throws on
     * iterator().
     */
    private boolean addChildren(Collection elements) {
      Iterator iter = elements.iterator();
      while (iter.hasNext()) {
        Object o = iter.next();
        if (!(o instanceof DOMStructure))
          throw new ClassCastException(
              "elements have to be of type"
                  + (class$iaik$xml$crypto$dom$DOMStructure == null ? (class$iaik$xml$crypto$dom$DOMStructure = classForName("iaik.xml.crypto.dom.DOMStructure"))
                      : class$iaik$xml$crypto$dom$DOMStructure).getName());
      }

      return children.addAll(elements);
    }

    private int indexOfChild(Object child) {
      return children.indexOf(child);
    }

    /**
     * An endIndex of -1 means up to the end of the list. Both forms return views backed by
     * children.
     */
    private List subChildList(int startIndex, int endIndex) {
      if (endIndex == -1)
        return children.subList(startIndex, children.size());
      else {
        return children.subList(startIndex, endIndex);
      }
    }

    /**
     * For [A, B, C], C has index 2, so B is returned. For A the index becomes -1, and for an
     * unknown child it becomes -2; get then throws IndexOutOfBoundsException, which is turned into
     * null.
     */
    private DOMStructure previousChild(DOMStructure child) {
      int currentIndex = indexOfChild(child);
      int prevIndex = currentIndex - 1;

      try {
        return (DOMStructure) children.get(prevIndex);
      } catch (IndexOutOfBoundsException e) {
        return null;
      }
    }

    /**
     * Uses the first occurrence found by indexOf, which compares with equals.
     */
    private List precedingChildren(DOMStructure child) {
      int currentIndex = indexOfChild(child);

      return subChildList(0, currentIndex);
    }

    public List getChildren() {
      return children;
    }


    static List precedingChildrenOf(ChildStructureList list, DOMStructure child) {
      return list.precedingChildren(child);
    }

    static boolean addAllChildren(ChildStructureList list, Collection elements) {
      return list.addChildren(elements);
    }

    static boolean addChildOf(ChildStructureList list, DOMStructure element) {
      return list.addChild(element);
    }

    static DOMStructure previousChildOf(ChildStructureList list,
        DOMStructure domStructure) {
      return list.previousChild(domStructure);
    }

  }
}
