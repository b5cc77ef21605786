/*
 * Builds the list of displayable properties of one X.509 certificate and can write that list out
 * as simple XML. The constructor asks CertificateProperties for each basic field in a fixed order
 * and skips any that comes back null. It then appends all extension properties and, last, two
 * SHA-1 fingerprint rows. The properties list and the bundle are inherited from
 * PropertyTableModel, and toXMLString reads the list exactly as the constructor built it.
 */
package pl.pelritec.procertum.dialogs;

import iaik.x509.X509Certificate;

import java.util.ArrayList;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.util.HexUtils;
import pl.pelritec.procertum.util.TextHelper;

public class CertificatePropertyTableModel extends PropertyTableModel
{
    private final static Logger logger = LoggerFactory.getLogger(CertificatePropertyTableModel.class);

    private X509Certificate certificate;

    public CertificatePropertyTableModel(X509Certificate certificate)
    {
        super();
        this.certificate = certificate;
        // A fresh list replaces whatever the superclass set up, so the rows appear only in the
        // order added below.
        properties = new ArrayList<CertificateProperty>();
        CertificateProperty p = null;
        // Each getter may return null for a field it cannot render; the assignment inside the
        // condition adds only non-null results, so a missing field leaves no row at all rather
        // than an empty one.
        if ((p = CertificateProperties.getVersionProperty(this.certificate)) != null)
            properties.add(p);
        if ((p = CertificateProperties.getSerialNumberProperty(this.certificate)) != null)
            properties.add(p);
        if ((p = CertificateProperties.getSigAlgProperty(this.certificate)) != null)
            properties.add(p);
        if ((p = CertificateProperties.getIssuerProperty(this.certificate)) != null)
            properties.add(p);
        if ((p = CertificateProperties.getValidNotBeforeProperty(this.certificate)) != null)
            properties.add(p);
        if ((p = CertificateProperties.getValidNotAfterProperty(this.certificate)) != null)
            properties.add(p);
        if ((p = CertificateProperties.getSubjectProperty(this.certificate)) != null)
            properties.add(p);
        if ((p = CertificateProperties.getPublicKeyProperty(this.certificate)) != null)
            properties.add(p);
        if ((p = CertificateProperties.getPublicKeyHashProperty(this.certificate)) != null)
            properties.add(p);
        // Extension rows always follow the basic fields and precede the fingerprint rows.
        properties.addAll(CertificateProperties.getExtensionsProperties(this.certificate));

        // Any failure while computing the fingerprint is only logged. The algorithm row is added
        // after the hex string is computed, so a failure leaves out both fingerprint rows and
        // keeps every row added above.
        try {
            String fingerPrint = HexUtils.bytesToHex(this.certificate.getFingerprint("SHA1"));
            properties.add(new CertificateProperty(bundle.getString("certPropFingerPrintAlg"), "sha1", 4));
            properties.add(new CertificateProperty(bundle.getString("certPropFingerPrint"), TextHelper.addSpaces(fingerPrint, 2), 4));
        } catch (Exception ex) {
            logger.error("", ex);
        }
    }

    public X509Certificate getCertificate()
    {
        return certificate;
    }

    /**
     * Only the reference changes here; the properties list keeps the rows built from the
     * certificate given to the constructor.
     */
    public void setCertificate(X509Certificate certificate)
    {
        this.certificate = certificate;
    }

    /**
     * Serializuje właściwości certyfikatu do XML-a.
     * @return XML zserializowanego certyfikatu
     */
    public String toXMLString()
    {
        // Each property becomes one attribute element holding name, value and extended value, in
        // list order. Every text is passed through escapeXml, so characters such as < or & in
        // certificate fields come out as entities and do not break the markup.
        StringBuilder builder = new StringBuilder();

        builder.append("<X509ertificate>" + SystemUtils.LINE_SEPARATOR);
        for (CertificateProperty property : properties) {
            builder.append("<attribute>" + SystemUtils.LINE_SEPARATOR);
            builder.append("<name>" + StringEscapeUtils.escapeXml(property.getPropName()) + "</name>" + SystemUtils.LINE_SEPARATOR);
            builder.append("<value>" + StringEscapeUtils.escapeXml(property.getPropValue().toString()) + "</value>" + SystemUtils.LINE_SEPARATOR);
            builder.append("<extendedValue>" + StringEscapeUtils.escapeXml(property.getExtendedPropValue().toString()) + "</extendedValue>" + SystemUtils.LINE_SEPARATOR);
            builder.append("</attribute>" + SystemUtils.LINE_SEPARATOR);
        }
        builder.append("</X509ertificate>" + SystemUtils.LINE_SEPARATOR);

        return builder.toString();
    }
}
