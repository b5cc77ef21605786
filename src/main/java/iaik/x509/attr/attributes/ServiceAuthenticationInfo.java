package iaik.x509.attr.attributes;

import iaik.asn1.ASN1Object;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralName;


/**
 * This class represents the ServiceAuthenticationInfo attribute, which is
 * defined in RFC 3281 [RFC3281] as follows:
 * <p>
 *  <code>
 *  SvceAuthInfo ::= SEQUENCE {
 *     service        GeneralName,
 *     ident          GeneralName,
 *     authInfo       OCTET STRING OPTIONAL
 *  }
 *  </code>
 * <p>
 * Class usage example:
 * <pre>
 *   // create attribute:
 *   ServiceAuthenticationInfo saInfo = new ServiceAuthenticationInfo(
 *                                                               allowedSvce,
 *                                                               identName);
 *   saInfo.setAuthInfo(authInfData);
 * <br>
 *   // parse attribute from encoded data bytes:
 *   ServiceAuthenticationInfo saInfo = new ServiceAuthenticationInfo(encodedData);
 * </pre>
 */
public class ServiceAuthenticationInfo extends SvceAuthInfo {


  /**
   * The AttributeType-Object representing this attribute:
   * "authenticationInfo".
   */
  public final static ObjectID oid = ObjectID.authenticationInfo;


  // constructors:

  /**
    * Creates an empty SvcAuthInfo object.
    */
  public ServiceAuthenticationInfo() {
  }


  /**
   * Creates an SvcAuthInfo object containing the passed service and
   * ident GeneralNames.
   *
   * @param  service the name of the service that the AC holder may access.
   * @param  ident the distinguished name associated with the service.
   */
  public ServiceAuthenticationInfo(GeneralName service, GeneralName ident) {
    // Construction rules for service and ident are those of SvceAuthInfo; this subclass adds only
    // the attribute type and access to authInfo.
    super(service, ident);
  }


  /**
   * Creates an SvcAuthInfo object from the passed ASN.1 object.
   *
   * @param  saInfo the ASN.1 representation of the SvcAuthInfo.
   */
  public ServiceAuthenticationInfo(ASN1Object saInfo) {
    // The passed ASN.1 object is parsed by the superclass constructor.
    super(saInfo);
  }


  // methods:

  /**
   * Returns the ObjectID that uniquely identifies the <code>authenticationInfo</code>
   * attribute.
   *
   * @return the ObjectID of this attribute.
   * @see iaik.asn1.ObjectID
   */
  public ObjectID getAttributeType() {
    // Every instance returns the same shared ObjectID constant.
    return oid;
  }


  /**
   * This method allows to set some data that holds the authentication
   * information (i.e. passwords, etc.) required by the service.
   *
   * @param authInfoData the service authentication information;
   *        <code>null</code> removes it.
   */
  public void setAuthInfo(byte [] authInfoData) {
    // Passing null clears the optional authInfo field rather than storing an empty OCTET STRING.
    if (authInfoData != null) {
      authInfo = new OCTET_STRING(authInfoData);
    } else {
      authInfo = null;
    }
  }


  /**
   * Returns the authentication information associated with the allowed
   * service.
   *
   * @return a copy of the service authentication information, or
   *         <code>null</code> if none is set.
   * @exception CloneNotSupportedException if the data cannot be copied.
   */
  public byte [] getAuthInfo() throws CloneNotSupportedException {
    byte [] authInfoData = null;
    if (authInfo != null) {
      // The value is cloned so that changing the returned array cannot change the bytes held by
      // this attribute.
      authInfoData = ((byte []) authInfo.getValue()).clone();
    }
    // Null means no authInfo is set, which is different from a zero-length value.
    return authInfoData;
  }

} // end ServiceAuthenticationInfo
