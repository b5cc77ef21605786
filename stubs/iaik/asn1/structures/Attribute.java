// Stand-in for IAIK's iaik.asn1.structures.Attribute: called members only, written from the callers.
package iaik.asn1.structures;

import iaik.asn1.*;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Attribute ::= SEQUENCE { type OBJECT IDENTIFIER, values SET OF ANY }. */
public class Attribute implements ASN1Type {
  private static final Map<ObjectID, Class<? extends AttributeValue>> REGISTERED = new ConcurrentHashMap<>();

  private ObjectID type;
  private final List<AttributeValue> values = new ArrayList<>();

  public static void register(ObjectID type, Class<? extends AttributeValue> cls) {
    REGISTERED.put(type, cls);
  }

  /** Initialises the value classes that register themselves from their static initialisers, before the first lookup. */
  private static final class SelfRegistered {
    static {
      for (String c : new String[] { "iaik.cms.attributes.CMSContentType", "iaik.cms.attributes.CounterSignature",
          "iaik.cms.attributes.SigningTime", "iaik.smime.attributes.MSOEEncryptionKeyPreference",
          "iaik.smime.attributes.SMIMECapabilities", "iaik.smime.attributes.SMIMEEncryptionKeyPreference",
          "iaik.smime.attributes.SignatureTimeStampToken", "iaik.smime.ess.ContentHints", "iaik.smime.ess.ContentIdentifier",
          "iaik.smime.ess.ESSSecurityLabel", "iaik.smime.ess.EquivalentLabels", "iaik.smime.ess.MLExpansionHistory",
          "iaik.smime.ess.MsgSigDigest", "iaik.smime.ess.ReceiptRequest", "iaik.smime.ess.SigningCertificate",
          "iaik.smime.ess.SigningCertificateV2" }) {
        try {
          Class.forName(c);
        } catch (ClassNotFoundException e) {
          throw new ExceptionInInitializerError(e);
        }
      }
    }

    static void load() {
    }
  }

  public Attribute() {
  }

  public Attribute(AttributeValue value) {
    type = value.getAttributeType();
    values.add(value);
  }

  public Attribute(ObjectID type, ASN1Object[] values) {
    this.type = type;
    for (ASN1Object v : values) this.values.add(toValue(type, v));
  }

  public Attribute(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  /** The registered class's view of a value, or an UnknownAttributeValue. */
  static AttributeValue toValue(ObjectID type, ASN1Object v) {
    SelfRegistered.load();
    Class<? extends AttributeValue> cls = REGISTERED.get(type);
    if (cls != null) {
      try {
        AttributeValue av = cls.getDeclaredConstructor().newInstance();
        av.decode(v);
        return av;
      } catch (Exception e) {
        // fall back to the value as read
      }
    }
    return new UnknownAttributeValue(type, v);
  }

  public void decode(ASN1Object obj) throws CodingException {
    if (!obj.isA(ASN.SEQUENCE) || obj.countComponents() != 2 || !obj.getComponentAt(0).isA(ASN.ObjectID))
      throw new CodingException("Not an Attribute: " + obj);
    type = (ObjectID) obj.getComponentAt(0);
    values.clear();
    ASN1Object set = obj.getComponentAt(1);
    for (int i = 0; i < set.countComponents(); i++) values.add(toValue(type, set.getComponentAt(i)));
  }

  public ObjectID getType() {
    return type;
  }

  public void addAttributeValue(AttributeValue value) {
    if (type == null) type = value.getAttributeType();
    values.add(value);
  }

  public void setAttributeValue(AttributeValue value) {
    values.clear();
    addAttributeValue(value);
  }

  public AttributeValue getAttributeValue() {
    return values.isEmpty() ? null : values.get(0);
  }

  public AttributeValue[] getAttributeValues() {
    return values.toArray(new AttributeValue[0]);
  }

  public ASN1Object[] getValue() {
    ASN1Object[] out = new ASN1Object[values.size()];
    for (int i = 0; i < out.length; i++) {
      try {
        out[i] = values.get(i).toASN1Object();
      } catch (CodingException e) {
        throw new IllegalStateException(e.getMessage(), e);
      }
    }
    return out;
  }

  public ASN1Object toASN1Object() {
    return toASN1Object(false);
  }

  public ASN1Object toASN1Object(boolean indefinite) {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(type);
    SET set = new SET(indefinite);
    for (ASN1Object v : getValue()) set.addComponent(v);
    seq.addComponent(set);
    return seq;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder(type.getName()).append(':');
    for (AttributeValue v : values) sb.append(' ').append(v);
    return sb.toString();
  }
}
