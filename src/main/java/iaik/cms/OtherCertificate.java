package iaik.cms;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

import java.io.IOException;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.cert.Certificate;

/**
 * This class implements support for OtherCertificate (which are not supported by the
 * iaik.x509 package). This is done by handling them as plain ASN.1 objects.
 */
public class OtherCertificate extends Certificate implements ASN1Type
{

  public OtherCertificate(ObjectID type, ASN1Object otherCert)
  {
    // The certificate type given to Certificate is the OID's short name. A null type fails here
    // with a NullPointerException before the null check below.
    super(type.getShortName());
    otherCertFormat = type;
    if (otherCert == null) {
      throw new NullPointerException("OtherCert must not be null!");
    }

    // The content is held in an ASN1 wrapper, and getEncoded, toASN1Object and toString all read
    // from it.
    asn1 = new ASN1(otherCert);
  }

  public OtherCertificate(ObjectID type, InputStream in) throws CodingException
  {
    super(type.getShortName());
    otherCertFormat = type;
    if (in == null) {
      throw new NullPointerException("OtherCert encoding must not be null!");
    }

    try {
      asn1 = new ASN1(in);
    }
    catch (IOException ex) {
      // Stream read errors become a CodingException that keeps only the message.
      throw new CodingException(ex.getMessage());
    }
  }


  public OtherCertificate(ObjectID type, byte[] encoded) throws CodingException
  {
    super(type.getShortName());
    otherCertFormat = type;
    if (encoded == null) {
      throw new NullPointerException("OtherCert encoding must not be null!");
    }

    asn1 = new ASN1(encoded);
  }


  /**
   * Decodes this OtherCertificate from the ASN.1 object.
   *
   * @param asn1 the ASN.1 object to read from.
   */
  public void decode(ASN1Object asn1)
  {
    // Replaces the content but keeps the existing otherCertFormat.
    this.asn1 = new ASN1(asn1);
  }


  /**
   * Returns this OtherCertificate.
   *
   * @return this OtherCertificate in DER-encoded format.
   */
  public byte[] getEncoded()
  {
    return asn1.toByteArray();
  }

  /**
   * Returns the OtherCertificateFormat of this OtherCertificate
   *
   * @return the OtherCertFormat.
   */
  public ObjectID getOtherCertFormat()
  {
    return otherCertFormat;
  }


  /**
   * This method is required by the Certificate class. It is not supported and will
   * always return null.
   */
  public PublicKey getPublicKey()
  {
    // Callers must handle the null key, because this type has no key to extract.
    return null;
  }


  /**
   * This method is required to be implemented for ASN1Type.
   *
   * @return this OtherCertificate as ASN.1 object.
   */
  public ASN1Object toASN1Object()
  {
    return asn1.toASN1Object();
  }

  public String toString()
  {
    return asn1.toString();
  }

  /**
   * Not supported; always throws a RuntimeException.
   */
  public void verify(PublicKey key)
  {
    throw new RuntimeException("Method not supported!");
  }


  /**
   * Not supported; always throws a RuntimeException.
   */
  public void verify(PublicKey key, String signatureProvider)
  {
    throw new RuntimeException("Method not supported!");
  }

  ObjectID otherCertFormat;
  ASN1 asn1;
}
