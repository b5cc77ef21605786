/*
 * Decodes the certificate template extension into a template identifier plus major and optional
 * minor version numbers. init fills the three fields from the ASN.1 value and the getters then
 * convert them, so they need init to have run first. Encoding back is not supported.
 */
package pl.pelritec.procertum.verification.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import java.math.BigInteger;

public class CertificateTemplateExtension extends V3Extension {

    public final static ObjectID oid = new ObjectID("1.3.6.1.4.1.311.21.7", "certificateTemplate");

    private ObjectID objectId;
    private INTEGER majorVersion;
    private INTEGER minorVersion;

    @Override
    public ObjectID getObjectID() {
        return oid;
    }

    @Override
    public int hashCode() {
        // Hashes only the extension identifier, so all instances share one hash code.
        return oid.hashCode();
    }

    @Override
    public void init(ASN1Object asn1Object) throws X509ExtensionException {
        try {
            // Expects components in this order: OID, major, optional minor. A CodingException is rethrown
            // with its message only, so the cause is lost.
            objectId = (ObjectID)asn1Object.getComponentAt(0);
            majorVersion = (INTEGER)asn1Object.getComponentAt(1);
            if (asn1Object.countComponents() > 2) {
                minorVersion = (INTEGER)asn1Object.getComponentAt(2);
            }
        } catch (CodingException e) {
            throw new X509ExtensionException(e.getMessage());
        }
    }

    @Override
    public ASN1Object toASN1Object() throws X509ExtensionException {
        // Every call throws, so an instance can be decoded from a certificate but never encoded.
        throw new X509ExtensionException("Coding not implemented");
    }

    public String getID() {
        // Returns the name registered for the template OID read by init, not the extension's own
        // OID.
        return objectId.getName();
    }

    public BigInteger getMajorVersion() {
        // init always reads the major version, so this is non-null once init has succeeded, unlike
        // the minor version.
        return (BigInteger)majorVersion.getValue();
    }

    public BigInteger getMinorVersion() {
        // Null when the extension leaves out the optional minor version.
        return minorVersion == null ? null : (BigInteger)minorVersion.getValue();
    }
}
