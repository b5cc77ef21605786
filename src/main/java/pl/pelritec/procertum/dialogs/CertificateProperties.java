/*
 * Builds display properties for X.509 certificates, each a CertificateProperty with a localized
 * label, a short one-line value and, for many of them, a longer multi-line value. Labels come from
 * the shared Messages resource bundle, and some of its keys are Polish phrases rather than short
 * identifiers. Basic fields (subject, issuer, validity dates, key, hashes, serial, version) are
 * read through the standard java.security.cert API. Extensions are handled through the IAIK
 * certificate type: getExtensionsProperties collects every extension OID, and getExtensionProperty
 * sends each one to a dedicated formatter or to the generic unknown-extension formatter. Parse
 * failures are caught and logged, and the exception message is then shown as the value, so one bad
 * extension does not stop the others from being listed.
 */
package pl.pelritec.procertum.dialogs;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.OtherName;
import iaik.utils.Util;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.X509Extensions;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.CertificatePolicies;
import iaik.x509.extensions.SubjectAltName;
import iaik.x509.extensions.SubjectDirectoryAttributes;
import iaik.x509.extensions.SubjectKeyIdentifier;
import iaik.x509.extensions.qualified.QCStatements;
import iaik.x509.extensions.smime.SMIMECapabilities;
import iaik.x509.extensions.smime.SMIMECapability;

import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.OidRegistry;
import pl.pelritec.procertum.clide.Asn1Utils;
import pl.pelritec.procertum.util.DigestUtils;
import pl.pelritec.procertum.util.HexUtils;
import pl.pelritec.procertum.util.TextHelper;
import pl.pelritec.procertum.util.cert.CertificateStrings;
import pl.pelritec.procertum.util.cert.CertificateValidator;
import pl.pelritec.procertum.util.x500.X500Utils;
import pl.pelritec.procertum.verification.x509.extensions.ApplicationPoliciesExtension;
import pl.pelritec.procertum.verification.x509.extensions.CertificateTemplateExtension;
import pl.pelritec.procertum.verification.x509.extensions.OtherNameType;

public class CertificateProperties {

    /**
     * Logger
     */
    private static final Logger logger = LoggerFactory.getLogger(CertificateProperties.class);

    /**
     * ResourceBundle z komunikatami
     */
    private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");

    /**
     * Format daty
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");

    /**
     * Checks validity against the current clock only. A null certificate, an expired certificate
     * and a not-yet-valid certificate all give false.
     */
    public static boolean certDateValid(X509Certificate certificate) {
        if (certificate != null) {

            try {
                certificate.checkValidity();
                return true;
            } catch (CertificateExpiredException ex) {
                return false;
            } catch (CertificateNotYetValidException ex) {
                return false;
            }

        }
        return false;
    }

    /**
     * Uses the provider's toString of the subject DN, so the text form depends on the provider. A
     * null certificate throws NullPointerException, and the same holds for buildIssuerInfo.
     */
    public static String buildSubjectInfo(X509Certificate certificate) {
        return certificate.getSubjectDN().toString();
    }

    public static String buildIssuerInfo(X509Certificate certificate) {
        return certificate.getIssuerDN().toString();
    }

    // zwraca właściwość klucza publicznego
    public static CertificateProperty getPublicKeyProperty(X509Certificate certificate) {
        // An empty info value marks an unsupported key type; the check at the end returns null for
        // it.
        String info = "";
        String allInfo = "";

        // The key size is read from the RSA modulus bit length, so a 2048-bit modulus gives "RSA
        // (2048 b)". The full value is the IAIK DER encoding of the key as hex, passed through
        // TextHelper.addSpaces with 2.
        if (certificate.getPublicKey() instanceof RSAPublicKey) {
            RSAPublicKey pk = (RSAPublicKey) certificate.getPublicKey();
            info = (pk.getAlgorithm() + " (" + pk.getModulus().bitLength() + " b)");

            iaik.security.rsa.RSAPublicKey pkIAIK = new iaik.security.rsa.RSAPublicKey(pk);
            String pklenHex = HexUtils.bytesToHex(pkIAIK.encode());
            pklenHex = TextHelper.addSpaces(pklenHex, 2);
            allInfo = pklenHex;

        } else if (certificate.getPublicKey() instanceof DSAPublicKey) {
            DSAPublicKey pk = (DSAPublicKey) certificate.getPublicKey();
            info = (pk.getAlgorithm() + " (" + pk.getParams().getP().bitLength() + " b)");

            iaik.security.dsa.DSAPublicKey pkIAIK = new iaik.security.dsa.DSAPublicKey(pk);
            String pklenHex = HexUtils.bytesToHex(pkIAIK.encode());
            pklenHex = TextHelper.addSpaces(pklenHex, 2);
            allInfo = pklenHex;
        }

        // Any key type other than RSA or DSA reaches this point with empty info and returns null,
        // so callers must handle a missing key property.
        if (!info.equals("")) {
            return new CertificateProperty(bundle.getString("certPropPK"), info, allInfo);
        } else {
            return null;
        }

    }

    // zwraca punkty dystrybucji CRL
    public static CertificateProperty getCRLDistributionPointsProperty(X509Certificate cert) {
        // The short value keeps the distribution points as CertificateStrings joins them, and the
        // detailed value turns each comma into a line break. A blank string, which is the result
        // when the certificate lists no points, returns null. getExtensionsProperties then skips
        // that null.
        String value = bundle.getString("certPropCRLDistPoint");
        String opis = CertificateStrings.getCRLDistributionPointsString(cert);
        String allopis = opis.replace(',', '\n');
        if (!StringUtils.isBlank(opis)) {
            return new CertificateProperty(value, opis, allopis);
        } else {
            return null;
        }
    }

    // zwraca przedmiot certyfikatu
    public static CertificateProperty getSubjectProperty(X509Certificate certificate) {
        String param = bundle.getString("certPropSubject");
        // Subject and issuer differ in their short values: the subject uses X500Utils with ", "
        // between parts, while the issuer uses the principal's own toString.
        String subjectInfo = X500Utils.format(certificate.getSubjectX500Principal(), ", ");
        String allSubjectInfo = X500Utils.format(certificate.getSubjectX500Principal(), "\n");
        return new CertificateProperty(param, subjectInfo, allSubjectInfo);
    }

    // zwraca wystawce certyfikatu
    public static CertificateProperty getIssuerProperty(X509Certificate certificate) {
        String param = bundle.getString("certPropIssuer");
        String issuerInfo = certificate.getIssuerX500Principal().toString();
        String allIssuerInfo = X500Utils.format(certificate.getIssuerX500Principal(), "\n");
        return new CertificateProperty(param, issuerInfo, allIssuerInfo);
    }

    // zwraca skrot klucza publicznego
    public static CertificateProperty getPublicKeyHashProperty(X509Certificate certificate) {
        // Adds four digests in a fixed order: SHA-1 over the key's value bytes, SHA-1 over the
        // full tag-length-value encoding, then MD5 over each of the same two inputs. The bundle
        // keys are the Polish label texts themselves.
        StringBuffer hashInfoBuffer = new StringBuffer();
        try {
            byte[] tlv = null;
            byte[] v = null;
            v = CertificateStrings.getPkcs1PublicKeyV(certificate);
            byte[] shaV = DigestUtils.digest(v, "SHA1");
            hashInfoBuffer.append(bundle.getString("sha1 (z warto\u015bci)") + ":\n");
            hashInfoBuffer.append(TextHelper.addSpaces(HexUtils.bytesToHex(shaV), 2));
            hashInfoBuffer.append("\n");

            tlv = CertificateStrings.getPkcs1PublicKeyTLV(certificate);
            byte[] shaTlv = DigestUtils.digest(tlv, "SHA1");
            hashInfoBuffer.append(bundle.getString("sha1 (ze znacznika, d\u0142ugo\u015bci i warto\u015bci)") + ":\n");
            hashInfoBuffer.append(TextHelper.addSpaces(HexUtils.bytesToHex(shaTlv), 2));
            hashInfoBuffer.append("\n");

            v = CertificateStrings.getPkcs1PublicKeyV(certificate);
            byte[] md5V = DigestUtils.digest(v, "MD5");
            hashInfoBuffer.append(bundle.getString("md5 (z warto\u015bci)") + ":\n");
            hashInfoBuffer.append(TextHelper.addSpaces(HexUtils.bytesToHex(md5V), 2));
            hashInfoBuffer.append("\n");

            tlv = CertificateStrings.getPkcs1PublicKeyTLV(certificate);
            byte[] md5Tlv = DigestUtils.digest(tlv, "MD5");
            hashInfoBuffer.append(bundle.getString("md5 (ze znacznika, d\u0142ugo\u015bci i warto\u015bci)") + ":\n");
            hashInfoBuffer.append(TextHelper.addSpaces(HexUtils.bytesToHex(md5Tlv), 2));
            hashInfoBuffer.append("\n");

        } catch (Exception ex) {
            logger.error("", ex);
        }
        // The short value is deliberately empty; all hash text goes into the detailed value.
        return new CertificateProperty(bundle.getString("Skr\u00f3t z klucza publicznego"),
                "", hashInfoBuffer.toString());
    }

    // zwraca date konca waznosci
    public static CertificateProperty getValidNotAfterProperty(X509Certificate certificate) {

        return new CertificateProperty(bundle.getString("certPropNotAfter"),
                dateFormat.format(certificate.getNotAfter()),
                null);
    }

    // zwraca date poczatku waznosci
    public static CertificateProperty getValidNotBeforeProperty(X509Certificate certificate) {

        return new CertificateProperty(bundle.getString("certPropNotBefore"),
                dateFormat.format(certificate.getNotBefore()),
                null);
    }

    // zwraca wersje certyfikatu
    public static CertificateProperty getVersionProperty(X509Certificate certificate) {
        // getVersion returns the version number, so a v3 certificate is shown as "V3".
        return new CertificateProperty(bundle.getString("certPropVer"),
                "V" + certificate.getVersion());
    }

    // zwraca numer seryjny certyfikatu
    public static CertificateProperty getSerialNumberProperty(X509Certificate certificate) {
        return new CertificateProperty(bundle.getString("certPropSerial"),
                CertificateStrings.getSerialNumberString(certificate));
    }

    // zwraca algorytm certyfikatu
    public static CertificateProperty getSigAlgProperty(X509Certificate certificate) {
        return new CertificateProperty(bundle.getString("certPropAlg"),
                certificate.getSigAlgName());
    }

    /**
     * Zwraca listę rozszerzeń zawartych w certyfikacie.
     */
    public static Set<CertificateProperty> getExtensionsProperties(iaik.x509.X509Certificate cert) {

        // Critical and non-critical OIDs are merged into one set. Either getter may return null
        // when the certificate has no extensions of that kind, which is why each one is checked
        // before addAll.
        Set<String> oids = new HashSet<String>();

        Set<String> criticicalOIDs = cert.getCriticalExtensionOIDs();
        if (criticicalOIDs != null) {
            oids.addAll(criticicalOIDs);
        }

        Set<String> nonCriticicalOIDs = cert.getNonCriticalExtensionOIDs();
        if (nonCriticicalOIDs != null) {
            oids.addAll(nonCriticicalOIDs);
        }

        // Results go into a HashSet, so the extension order in the certificate is not kept.
        // Whether two properties collapse into one depends on CertificateProperty's equals and
        // hashCode.
        Set<CertificateProperty> extensionsProperties = new HashSet<CertificateProperty>();

        for (String oidStr : oids) {

            CertificateProperty certificateProperty = getExtensionProperty(cert, new ObjectID(oidStr));
            // A formatter can return null; the CRL distribution points one does so for a blank
            // value. Such extensions are left out instead of being added as null.
            if (null == certificateProperty) {
                continue;
            }
            extensionsProperties.add(certificateProperty);
        }
        return extensionsProperties;
    }

    /**
     * Dispatches on the extension OID through a fixed chain of equality checks, and any OID not
     * matched falls through to getUnknownExtensionProperty. The ExtendedKeyUsage branch calls the
     * private two-separator variant, not the public getExtensionExtendedKeyUsageProperty.
     */
    static CertificateProperty getExtensionProperty(iaik.x509.X509Certificate cert, ObjectID extOid) {

        CertificateProperty extensionProperty = null;

        if (extOid.equals(iaik.x509.extensions.KeyUsage.oid)) {
            extensionProperty = getExtensionKeyUsageProperty(cert);
        } else if (extOid.equals(iaik.x509.extensions.CertificatePolicies.oid)) {
            extensionProperty = getExtensionCertificatePoliciesProperty(cert);
        } else if (extOid.equals(iaik.x509.extensions.BasicConstraints.oid)) {
            extensionProperty = getExtensionBasicConstraintsProperty(cert);
        } else if (extOid.equals(iaik.x509.extensions.qualified.QCStatements.oid)) {
            extensionProperty = getExtensionQCStatementsProperty(cert);
        } else if (extOid.equals(OidRegistry.authorityKeyIdentifier)) {
            extensionProperty = getAuthorityKeyIdentifierProperty(cert);
        } else if (extOid.equals(OidRegistry.subjectKeyIdentifier)) {
            extensionProperty = getSubjectKeyIdentifierProperty(cert);
        } else if (extOid.equals(OidRegistry.cRLDistributionPoints)) {
            // The CRL branch passes the IAIK certificate to the method that takes the standard
            // X509Certificate type, which works because the IAIK class is used as one.
            extensionProperty = getCRLDistributionPointsProperty(cert);
        } else if (extOid.equals(iaik.x509.extensions.SubjectDirectoryAttributes.oid)) {
            extensionProperty = getSubjectDirectoryAttributesProperty(cert);
        } else if (extOid.equals(OidRegistry.subjectAltName)) {
            extensionProperty = getSubjectAltNameProperty(cert);
        } else if (extOid.equals(iaik.x509.extensions.netscape.NetscapeCertType.oid)) {
            extensionProperty = getNetscapeCertTypeProperty(cert);
        } else if (extOid.equals(iaik.x509.extensions.AuthorityInfoAccess.oid)) {
            extensionProperty = getAuthorityInfoAccessProperty(cert);
        } else if (extOid.equals(iaik.x509.extensions.ExtendedKeyUsage.oid)) {
            extensionProperty = getExtendedKeyUsageStringsProperty(cert);
        } else if (extOid.equals(ApplicationPoliciesExtension.oid)) {
            extensionProperty = getApplicationPoliciesProperty(cert);
        } else if (extOid.equals(CertificateTemplateExtension.oid)) {
            extensionProperty = getCertificateTemplateProperty(cert);
        } else if (extOid.equals(iaik.x509.extensions.smime.SMIMECapabilities.oid)) {
            extensionProperty = getSMIMECapabilitiesProperty(cert);
        } else {
            extensionProperty = getUnknownExtensionProperty(cert, extOid);
        }

        return extensionProperty;
    }

    private static CertificateProperty getAuthorityInfoAccessProperty(iaik.x509.X509Certificate cert) {

        // The formatted string from CertificateStrings is preferred. When it is blank, the raw
        // toString of the extension is shown instead, and a decoding failure shows the exception
        // message.
        String value = CertificateStrings.getAuthorityInfoAccessString(cert);
        if (StringUtils.isNotBlank(value)) {
            return new CertificateProperty(bundle.getString("certPropAcces"), value, 2);
        } else {
            try {
                return new CertificateProperty(bundle.getString("certPropAcces"),
                        cert.getExtension(iaik.x509.extensions.AuthorityInfoAccess.oid).toString(), 2);
            } catch (X509ExtensionInitException ex) {
                return new CertificateProperty(bundle.getString("certPropAcces"), ex.getMessage(), 2);
            }
        }
    }

    private static CertificateProperty getExtendedKeyUsageStringsProperty(iaik.x509.X509Certificate cert) {
        try {
            // Any failure, not only certificate parsing errors, is caught here and shown as the
            // exception message. The short value joins usages with ", " and the detailed value
            // uses the platform line separator.
            String[] extendedKeyUsageStrings = CertificateValidator.getExtendedKeyUsageStrings(cert);
            return new CertificateProperty(bundle.getString("Rozszerzone u\u017cycie klucza"),
                    StringUtils.join(extendedKeyUsageStrings, ", "),
                    StringUtils.join(extendedKeyUsageStrings, SystemUtils.LINE_SEPARATOR), 2);

        } catch (Exception ex) {
            return new CertificateProperty(bundle.getString("Rozszerzone u\u017cycie klucza"), ex.getMessage(), 2);
        }
    }

    private static CertificateProperty getApplicationPoliciesProperty(iaik.x509.X509Certificate cert) {
        // Registers the implementation class before reading, so that getExtension decodes this OID
        // into ApplicationPoliciesExtension and the cast below holds. Registration is repeated on
        // every call.
        X509Extensions.register(ApplicationPoliciesExtension.oid, ApplicationPoliciesExtension.class);
        try {
            ObjectID[] policies = ((ApplicationPoliciesExtension) cert.getExtension(ApplicationPoliciesExtension.oid))
                    .getApplicationPolicies();
            StringBuilder sb = new StringBuilder();
            StringBuilder all = new StringBuilder();

            // The short value is a comma-separated list of OID names with no trailing separator,
            // so policies A and B give "A, B".
            for (int i = 0; i < policies.length; i++) {
                sb.append(policies[i].getName());
                if (i < policies.length - 1) {
                    sb.append(", ");
                }
            }

            // The detailed value numbers entries from 1, as "[1]label:", followed by an indented
            // line with the registry's friendly name for the policy OID.
            for (int i = 0; i < policies.length; i++) {
                ObjectID pol = policies[i];
                all.append("[").append(i + 1).append("]").append(bundle.getString("Zasady certyfikatu aplikacji")).append(":").
                        append(SystemUtils.LINE_SEPARATOR);
                all.append("   ").append(bundle.getString("Identyfikator zasad")).append("=");
                all.append(OidRegistry.getFriendlyName(pol)).append(SystemUtils.LINE_SEPARATOR);

            }

            return new CertificateProperty(bundle.getString("Zasady aplikacji"), sb.toString(), all.toString(), 2);
        } catch (Exception ex) {
            logger.error("B\u0142\u0105d podczas parsowania ApplicationPolicies", ex);
            return new CertificateProperty(bundle.getString("Zasady aplikacji"), ex.getMessage(), 2);
        }
    }

    private static CertificateProperty getCertificateTemplateProperty(iaik.x509.X509Certificate cert) {
        // Registration has the same purpose as for application policies: without it the cast to
        // CertificateTemplateExtension would not hold. A failed cast is caught by the generic
        // handler.
        X509Extensions.register(CertificateTemplateExtension.oid, CertificateTemplateExtension.class);
        try {
            StringBuilder sb = new StringBuilder();

            CertificateTemplateExtension ext = (CertificateTemplateExtension) cert.getExtension(CertificateTemplateExtension.oid);

            // Gives three lines: the template ID, the major version and the minor version, each
            // written as label=value.
            sb.append(bundle.getString("Szablon")).append("=").append(ext.getID()).append(SystemUtils.LINE_SEPARATOR);
            sb.append(bundle.getString("G\u0142\u00f3wny numer wersji")).append("=").append(ext.getMajorVersion()).append(SystemUtils.LINE_SEPARATOR);
            sb.append(bundle.getString("Numer podrz\u0119dny wersji")).append("=").append(ext.getMinorVersion()).append(SystemUtils.LINE_SEPARATOR);

            return new CertificateProperty(bundle.getString("Informacje o szablonie certyfikatu"), sb.toString(), 2);
        } catch (Exception ex) {
            logger.error("B\u0142\u0105d podczas parsowania CertificateTemplate", ex);
            return new CertificateProperty(bundle.getString("Informacje o szablonie certyfikatu"), ex.getMessage(), 2);
        }
    }

    private static CertificateProperty getSMIMECapabilitiesProperty(iaik.x509.X509Certificate cert) {
        try {
            StringBuilder sb = new StringBuilder();
            SMIMECapabilities smimeCap = (SMIMECapabilities) cert.getExtension(SMIMECapabilities.oid);
            SMIMECapability[] caps = smimeCap.getCapabilities();
            // Capabilities are numbered from 1. A parameters line is written only when the
            // capability carries parameters, so entries can be two or three lines long.
            for (int i = 0; i < caps.length; i++) {
                SMIMECapability smimeCapability = caps[i];
                sb.append("[").append(i + 1).append("]").append(bundle.getString("Mo\u017cliwo\u015bci SMIME")).append(":").
                        append(SystemUtils.LINE_SEPARATOR);
                sb.append("   ").append(bundle.getString("Identyfikator obiektu")).append("=");
                sb.append(smimeCapability.getCapabilityID().getName()).append(SystemUtils.LINE_SEPARATOR);
                if (smimeCapability.getParameters() != null) {
                    sb.append("   ").append(bundle.getString("Parametry")).append("=");
                    sb.append(smimeCapability.getParameters().getValue()).append(SystemUtils.LINE_SEPARATOR);

                }
            }
            return new CertificateProperty(bundle.getString("Mo\u017cliwo\u015bci edytora SMIME"), sb.toString(), 2);
        } catch (Exception ex) {
            logger.error("B\u0142\u0105d podczas parsowania SMIMECapabilities", ex);
            return new CertificateProperty(bundle.getString("Mo\u017cliwo\u015bci edytora SMIME"), ex.getMessage(), 2);
        }

    }

    private static CertificateProperty getNetscapeCertTypeProperty(iaik.x509.X509Certificate cert) {

        String value = CertificateStrings.getNetscapeCertTypeString(cert);

        if (StringUtils.isNotBlank(value)) {
            return new CertificateProperty(bundle.getString("certPropType"), value, 2);
        } else {
            try {
                return new CertificateProperty(bundle.getString("certPropType"),
                        cert.getExtension(iaik.x509.extensions.netscape.NetscapeCertType.oid).toString(), 2);
            } catch (X509ExtensionInitException ex) {
                return new CertificateProperty(bundle.getString("certPropType"), ex.getMessage(), 2);
            }
        }
    }

    public static CertificateProperty getSubjectAltNameProperty(iaik.x509.X509Certificate cert) {
        // Registers OtherNameType for its type ID so that otherName entries with that ID decode
        // into it. The cast to OtherNameType below relies on this registration.
        OtherName.register(OtherNameType.TYPE_ID, OtherNameType.class);
        CertificateProperty properties = null;
        StringBuilder sb = new StringBuilder();
        String name = OidRegistry.getFriendlyName(SubjectAltName.oid);
        try {
            SubjectAltName san = (SubjectAltName) cert.getExtension(SubjectAltName.oid);
            GeneralNames gns = san.getGeneralNames();
            Enumeration enumeration = gns.getNames();
            while (enumeration.hasMoreElements()) {
                GeneralName generalName = (GeneralName) enumeration.nextElement();
                // An otherName always gets a heading line. Only the registered type is shown as an
                // indented main-name value; any other otherName falls back to the GeneralName's
                // toString.
                if (generalName.getType() == GeneralName.otherName) {
                    Object valueObj = generalName.getName();
                    sb.append(bundle.getString("Druga nazwa")).append(":").append(SystemUtils.LINE_SEPARATOR);
                    if (valueObj instanceof OtherName) {
                        OtherName on = (OtherName) valueObj;
                        if (on.getTypeId().equals(OtherNameType.TYPE_ID)) {
                            OtherNameType otherNameType = (OtherNameType) on;
                            String value = otherNameType.getValue();
                            sb.append("   ").append(bundle.getString("Nazwa g\u0142\u00f3wna")).append("=");
                            sb.append(value).append(SystemUtils.LINE_SEPARATOR);
                        } else {
                            sb.append(generalName.toString()).append(SystemUtils.LINE_SEPARATOR);
                        }
                    } else {
                        sb.append(generalName.toString()).append(SystemUtils.LINE_SEPARATOR);
                    }
                } else if (generalName.getType() == GeneralName.rfc822Name) {
                    sb.append(bundle.getString("Nazwa RFC822")).append(": ").append(SystemUtils.LINE_SEPARATOR);
                    sb.append("   ").append(generalName.getName()).append(SystemUtils.LINE_SEPARATOR);
                } else {
                    sb.append(generalName.toString()).append(SystemUtils.LINE_SEPARATOR);
                }

            }

            properties = new CertificateProperty(name, sb.toString());
        } catch (Exception ex) {
            logger.error("B\u0142\u0105d podczas parsowania SubjectAltName", ex);
            // Unlike the other formatters, this one shows ex.toString(), which includes the
            // exception class name, and the label is the registry's friendly OID name rather than
            // a bundle key.
            properties = new CertificateProperty(name, ex.toString());

        }
        return properties;

    }

    private static CertificateProperty getSubjectDirectoryAttributesProperty(iaik.x509.X509Certificate cert) {
        CertificateProperty properties = null;
        StringBuilder sb = new StringBuilder();
        String name = OidRegistry.getFriendlyName(SubjectDirectoryAttributes.oid);
        try {
            SubjectDirectoryAttributes ext = (SubjectDirectoryAttributes) cert.getExtension(SubjectDirectoryAttributes.oid);
            Attribute[] attributes = ext.getAttributes();
            // Attributes are numbered from 1 and shown with the registry's friendly type name.
            // Each value is then written on its own line as rendered by Asn1Utils.
            for (int i = 0; i < attributes.length; i++) {
                Attribute attribute = attributes[i];
                AttributeValue[] vals = attribute.getAttributeValues();
                String atrType = OidRegistry.getFriendlyName(attribute.getType());
                sb.append("[" + (i + 1) + "] " + atrType).append(":").append(SystemUtils.LINE_SEPARATOR);
                for (int j = 0; j < vals.length; j++) {
                    AttributeValue attributeValue = vals[j];
                    String attributeValueString = Asn1Utils.getAttributeValueString(attributeValue);
                    sb.append(attributeValueString.toString() + SystemUtils.LINE_SEPARATOR);
                }
            }
            properties = new CertificateProperty(name, sb.toString());
        } catch (Exception ex) {
            // Here the log message is looked up in the bundle, while the other formatters log
            // literal text.
            logger.error(bundle.getString("B\u0142\u0105d podczas parsowania SubjectDirectoryAttributes"), ex);
            properties = new CertificateProperty(name, ex.getMessage());
        }
        return properties;
    }

    private static CertificateProperty getSubjectKeyIdentifierProperty(iaik.x509.X509Certificate cert) {
        CertificateProperty properties = null;
        String name = OidRegistry.getFriendlyName(SubjectKeyIdentifier.oid);
        try {
            SubjectKeyIdentifier subjectKeyIdentifier = (SubjectKeyIdentifier) cert.getExtension(OidRegistry.subjectKeyIdentifier);
            // The key identifier bytes are rendered with IAIK Util.toString.
            String value = Util.toString(subjectKeyIdentifier.get());
            properties = new CertificateProperty(name, value);
        } catch (X509ExtensionInitException ex) {
            logger.error("B\u0142\u0105d podczas parsowania SubjectKeyIdentifier", ex);
            properties = new CertificateProperty(name, ex.getMessage());
        }
        return properties;
    }

    private static CertificateProperty getAuthorityKeyIdentifierProperty(iaik.x509.X509Certificate cert) {
        CertificateProperty properties = null;
        String name = OidRegistry.getFriendlyName(AuthorityKeyIdentifier.oid);
        try {
            AuthorityKeyIdentifier authorityKeyIdentifier = (AuthorityKeyIdentifier) cert.getExtension(OidRegistry.authorityKeyIdentifier);

            String value = authorityKeyIdentifier.toString();
            properties = new CertificateProperty(name, value);
        } catch (X509ExtensionInitException ex) {
            logger.error("B\u0142\u0105d podczas parsowania AuthorityKeyIdentifier", ex);
            properties = new CertificateProperty(name, ex.getMessage());
        }
        return properties;
    }

    static CertificateProperty getUnknownExtensionProperty(iaik.x509.X509Certificate cert, ObjectID extOid) {
        CertificateProperty properties = null;
        // The label is the dotted OID string itself, since no friendly name is looked up for
        // unrecognised extensions.
        String name = extOid.getID();
        String value = null;
        String info = value;
        try {
            // The short and detailed values are the same toString of the decoded extension. On
            // failure, only the exception message is set.
            value = cert.getExtension(extOid).toString();
            info = value;
            properties = new CertificateProperty(name, value, info);
        } catch (X509ExtensionInitException ex) {
            logger.error("B\u0142\u0105d podczas parsowania atrybutu: " + name, ex);
            properties = new CertificateProperty(name, ex.getMessage());
        }
        return properties;

    }

    /**
     * Zwraca właściwość użycia klucza certyfikatu. W info znajduje się jedno
     * lub kilka użyć klucza oddzielonych przecinkiem, w allInfo każde w
     * osobnej linii.
     *
     * @param cert certyfikat
     * @return użycie klucza certyfikatu
     */
    public static CertificateProperty getExtensionKeyUsageProperty(iaik.x509.X509Certificate cert) {
        CertificateProperty property = null;

        String name = bundle.getString("U\u017cycie klucza");

        try {
            // Usages are joined twice from the same array: with ", " for the short value and with
            // the platform line separator for the detailed one.
            String[] keyUsageStrings = CertificateValidator.getKeyUsageStrings(cert);
            String usageInfo = TextHelper.join(Arrays.asList(keyUsageStrings), ", ");
            String usageAllInfo = TextHelper.join(Arrays.asList(keyUsageStrings), SystemUtils.LINE_SEPARATOR);

            property = new CertificateProperty(name, usageInfo, usageAllInfo);
        } catch (CertificateException ex) {
            logger.error("B\u0142\u0105d podczas parsowania KeyUsage", ex);
            property = new CertificateProperty(name, ex.getMessage());
        }
        return property;
    }

    /**
     * Works like the key usage property but joins detailed lines with "\n" instead of the platform
     * separator. Extension dispatch does not use it; it calls getExtendedKeyUsageStringsProperty
     * instead.
     */
    public static CertificateProperty getExtensionExtendedKeyUsageProperty(iaik.x509.X509Certificate cert) {
        CertificateProperty property = null;

        String name = bundle.getString("Rozszerzone u\u017cycie klucza");

        try {
            String[] extendedKeyUsageStrings = CertificateValidator.getExtendedKeyUsageStrings(cert);
            String usageInfo = TextHelper.join(Arrays.asList(extendedKeyUsageStrings), ", ");
            String usageAllInfo = TextHelper.join(Arrays.asList(extendedKeyUsageStrings), "\n");

            property = new CertificateProperty(name, usageInfo, usageAllInfo);
        } catch (CertificateException ex) {
            logger.error("B\u0142\u0105d podczas parsowania ExtendedKeyUsage", ex);
            property = new CertificateProperty(name, ex.getMessage());
        }
        return property;
    }

    // rozszerzenie CertificatePolicies - info i allInfo zawierają ten sam opis zasad
    public static CertificateProperty getExtensionCertificatePoliciesProperty(iaik.x509.X509Certificate cert) {
        CertificateProperty property = null;

        String name = bundle.getString("Zasady certyfikatu");

        try {
            CertificatePolicies cp = (CertificatePolicies) cert.getExtension(CertificatePolicies.oid);
            // CertificatePoliciesParser produces one text, which is used for both the short and
            // the detailed value.
            String policiesAllInfo = CertificatePoliciesParser.parse(cp);
            property = new CertificateProperty(name, policiesAllInfo, policiesAllInfo);
        } catch (X509ExtensionInitException ex) {
            logger.error("B\u0142\u0105d podczas parsowania CertificatePolicies", ex);
            property = new CertificateProperty(name, ex.getMessage());
        }
        return property;
    }

    // rozszerzenie BasicConstraints - czy urząd certyfikacji oraz, tylko dla
    // urzędu certyfikacji, ograniczenie długości ścieżki
    public static CertificateProperty getExtensionBasicConstraintsProperty(iaik.x509.X509Certificate cert) {
        CertificateProperty property = null;

        String name = bundle.getString("Podstawowe ograniczenia");

        try {
            // The list has one entry for an end-entity certificate and two for a CA, the second
            // being the path length. For example, a CA with path length 0 gives "...=Tak, ...=0".
            BasicConstraints bc = (BasicConstraints) cert.getExtension(BasicConstraints.oid);
            List basicsInfo = new ArrayList();
            if (bc.ca()) {
                basicsInfo.add(bundle.getString("Urz\u0105d certyfikacji") + "=" + bundle.getString("Tak"));
                int length = bc.getPathLenConstraint();
                String lengthAddInfo = bundle.getString("Ograniczenie d\u0142ugo\u015bci \u015bcie\u017cki") + "=";
                // A negative path length is shown as the bundle's "Brak" text rather than as the
                // number.
                if (length < 0) {
                    basicsInfo.add(lengthAddInfo + bundle.getString("Brak"));
                } else {
                    basicsInfo.add(lengthAddInfo + length);
                }
            } else {
                basicsInfo.add(bundle.getString("Urz\u0105d certyfikacji") + "=" + bundle.getString("Nie"));
            }
            // The same entries are joined twice, with ", " for the short value and "\n" for the
            // detailed value.
            String basicsInfoStr = TextHelper.join(basicsInfo, ", ");
            String basicsallInfoStr = TextHelper.join(basicsInfo, "\n");
            property = new CertificateProperty(name, basicsInfoStr, basicsallInfoStr);
        } catch (X509ExtensionInitException ex) {
            logger.error("B\u0142\u0105d podczas parsowania BasicConstraints", ex);
            property = new CertificateProperty(name, ex.getMessage());
        }
        return property;
    }

    public static CertificateProperty getExtensionQCStatementsProperty(iaik.x509.X509Certificate cert) {
        CertificateProperty property = null;

        String name = bundle.getString("Deklaracje wystawcy certyfikatu kwalifikowanego");

        // The "error" default is always replaced, either by the parsed text or by the exception
        // message, so a property is always built with the single-value constructor.
        String qcStatementsString = "error";
        try {
            QCStatements qcStatements = (QCStatements) cert.getExtension(QCStatements.oid);
            qcStatementsString = QCStatementsParser.parse(qcStatements);
        } catch (X509ExtensionInitException ex) {
            logger.error("B\u0142\u0105d podczas parsowania QCStatements", ex);
            qcStatementsString = ex.getMessage();
        }

        property = new CertificateProperty(name, qcStatementsString);
        return property;
    }


}
