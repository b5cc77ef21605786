package iaik.smime.ess.utils;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.cms.DebugCMS;
import iaik.cms.SignerInfo;
import iaik.smime.SignedContent;
import iaik.smime.ess.ESSException;
import iaik.smime.ess.ESSSecurityLabel;
import iaik.smime.ess.EquivalentLabels;
import iaik.smime.ess.MLExpansionHistory;
import iaik.smime.ess.ReceiptRequest;
import iaik.utils.CryptoUtils;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;

/**
 * Static helpers for ESS processing: comparing names, converting certificates and keys, and
 * reading signed attributes that must agree across all SignerInfos.
 */
public class ESSUtil {

    private static boolean debugMode = false;

    private ESSUtil() {
    }

    static {
        // Debug output is on only when both the CMS-wide debug mode and this class's own flag are
        // set.
        debugMode = DebugCMS.getDebugMode() && debugMode;
    }

    /**
     * Compares two GeneralNames.
     *
     * @throws NullPointerException if either gn1 or gn2 is <b>null</b>.
     * @throws IllegalArgumentException if a GeneralName comparison is not implemented yet for a
     *         type.
     */
    public static boolean compareGeneralName(GeneralName gn1, GeneralName gn2) {
        if ((gn1 == null) || (gn2 == null)) {
            throw new NullPointerException("Cannot compare null names!");
        }

        // A type mismatch returns false before any name is cast, so the casts below only ever see
        // two names of the same type.
        int type = gn1.getType();
        if (type != gn2.getType()) {
            return false;
        }

        boolean result = false;
        Object n1 = gn1.getName();
        Object n2 = gn2.getName();
        switch (type) {

            case GeneralName.otherName:
            case GeneralName.x400Address:
            case GeneralName.ediPartyName:
                // compare DER-encodings
                result = CryptoUtils.equalsBlock(DerCoder.encode((ASN1Object) n1), DerCoder
                        .encode((ASN1Object) n2));
                break;

            case GeneralName.rfc822Name:
                // parse address and compare
                result = parseAddress((String) n1).equals(parseAddress((String) n2));
                break;

            case GeneralName.dNSName:
            case GeneralName.directoryName:
            case GeneralName.uniformResourceIdentifier:
            case GeneralName.iPAddress:
            case GeneralName.registeredID:
                // compare with equals
                result = n1.equals(n2);
                break;

            default:
                // Any name type not listed above is rejected rather than reported as unequal.
                throw new IllegalArgumentException("GeneralName: type " + type
                        + " not implemented yet!");
        }

        return result;
    }

    /**
     * Compares two GeneralNames fields element by element, as long as gns1 has further
     * elements.
     * 
     * @return <b>true</b> if all elements of gns1 equal the corresponding elements of gns2,
     *         <b>false</b> otherwise.
     */
    public static boolean compareGeneralNames(GeneralNames gns1, GeneralNames gns2) {

        if ((gns1 == null) || (gns2 == null)) {
            throw new NullPointerException("Cannot compare null names!");
        }

        Enumeration names1 = gns1.getNames();
        Enumeration names2 = gns2.getNames();

        // Only the elements of gns1 drive the loop: gns1 = [a] and gns2 = [a, b] yields true,
        // while the reverse yields false.
        while (names1.hasMoreElements()) {
            if (!names2.hasMoreElements()) {
                return false;
            }

            Object name1 = names1.nextElement();
            Object name2 = names2.nextElement();

            // compare
            if (!name1.equals(name2)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Convert a <tt>java.security.cert.Certificate</tt> into an
     * <tt>iaik.x509.X509Certificate</tt>. If the <em>cert</em> already is an
     * <tt>iaik.x509.X509Certificate</tt> only a type cast is done.
     * 
     * @throws CertificateEncodingException
     * @return a <b>null</b> values results in a <b>null</b> return value
     */
    public static X509Certificate convertCertificate(Certificate cert) throws
            CertificateEncodingException {
        X509Certificate iaikCert = null;
        if (cert != null) {
            // An existing IAIK certificate is returned as is, without re-encoding.
            if (cert instanceof iaik.x509.X509Certificate) {
                iaikCert = (iaik.x509.X509Certificate) cert;
            } else {
                iaikCert = new iaik.x509.X509Certificate(cert.getEncoded());
            }
        }
        return iaikCert;
    }

    /**
     * Convert a <tt>java.security.cert.Certificate</tt> into a
     * <tt>java.security.cert.X509Certificate</tt> of the given provider.
     * 
     * @throws CertificateException
     * @throws NoSuchProviderException
     * @return a <b>null</b> values results in a <b>null</b> return value
     */
    public static java.security.cert.X509Certificate convertCertificate(Certificate cert,
            String provider) throws NoSuchProviderException, CertificateException {
        java.security.cert.X509Certificate x509Cert = null;
        if (cert != null) {
            // Always re-parses the encoding with the given provider's factory, even if the
            // certificate already comes from that provider.
            x509Cert = (java.security.cert.X509Certificate) CertificateFactory.getInstance(
                    "X.509", provider).generateCertificate(
                    new ByteArrayInputStream(cert.getEncoded()));
        }
        return x509Cert;
    }

    /**
     * Convert a chain of <tt>java.security.cert.Certificate</tt>s into a
     * chain of <tt>iaik.x509.X509Certificate</tt>s.
     * 
     * @throws CertificateEncodingException
     * @return a <b>null</b> or empty chain results in a <b>null</b> return value
     */
    public static X509Certificate[] convertCertificateChain(Certificate[] certs)
            throws CertificateEncodingException {
        X509Certificate[] iaik_X509Chain = null;

        // An empty array gives null, not an empty array; null elements become null entries.
        if ((certs != null) && (certs.length > 0)) {
            iaik_X509Chain = new X509Certificate[certs.length];
            int i = 0;
            while (i < certs.length) {
                iaik_X509Chain[i] = convertCertificate(certs[i]);
                i++;
            }
        }
        return iaik_X509Chain;
    }

    /**
     * Convert a chain of <tt>java.security.cert.Certificate</tt>s into a chain of
     * <tt>java.security.cert.X509Certificate</tt>s of the given provider.
     * 
     * @throws CertificateException
     * @throws NoSuchProviderException
     * @return a <b>null</b> values results in a <b>null</b> return value
     */
    public static java.security.cert.X509Certificate[] convertCertificateChain(
            Certificate[] certs, String provider) throws NoSuchProviderException,
            CertificateException {
        java.security.cert.X509Certificate[] x509Certs = null;

        // Unlike the single-argument overload, an empty array gives an empty array here, and a
        // null element throws NullPointerException.
        if (certs != null) {
            x509Certs = new java.security.cert.X509Certificate[certs.length];
            // The factory is looked up once and reused for every certificate in the chain.
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509", provider);
            for (int i = 0; i < certs.length; i++) {
                x509Certs[i] = (java.security.cert.X509Certificate) certFactory
                        .generateCertificate(new ByteArrayInputStream(certs[i].getEncoded()));
            }
        }

        return x509Certs;
    }

    /**
     * Translates <em>key</em> into a <b>key</b> of the appropriate provider. Note, if you want to
     * translate a secret key the key algorithm of the translated key is the same as the key
     * algorithm of <em>key</em>.
     * 
     * @param key the key to be translated
     * @return the key converted into one of the appropriate provider
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     */
    public static Key convertKey(Key key, String provider) throws InvalidKeyException,
            NoSuchAlgorithmException, NoSuchProviderException {
        // Secret keys go through SecretKeyFactory, all other keys through KeyFactory. The provider
        // must know the key's algorithm name; a null key throws NullPointerException.
        if (key instanceof SecretKey) {
            return SecretKeyFactory.getInstance(key.getAlgorithm(), provider)
                    .translateKey((SecretKey) key);
        }
        return KeyFactory.getInstance(key.getAlgorithm(), provider).translateKey(
                key);
    }

    /**
     * Create a rfc822Name GeneralName from an email address.
     */
    public static GeneralName createGeneralName(String mailbox) {
        // The stored rfc822Name is the bare address with any angle-bracket notation and
        // surrounding text removed.
        return new GeneralName(GeneralName.rfc822Name, parseAddress(mailbox));
    }

    /**
     * Create a GeneralNames field with just one (rfc822Name) element.
     */
    public static GeneralNames createGeneralNames(String mailbox) {
        return new GeneralNames(createGeneralName(mailbox));
    }

    /**
     * Retrieves the AttributeValue object for the specified attribute type.
     * 
     * @throws ESSException if attribute values are different among the SignerInfos or required
     *         but not present
     */
    public static AttributeValue getAttributeValue(SignedContent content, ObjectID attributeType,
            boolean required) throws ESSException {
        // Defaults requireInAll to false.
        return getAttributeValue(content.getSignerInfos(), attributeType, required, false);
    }

    /**
     * Retrieves the AttributeValue object for the specified attribute type.
     * 
     * @throws ESSException if attribute values are different among the SignerInfos or required
     *         but not present
     */
    public static AttributeValue getAttributeValue(SignedContent content, ObjectID attributeType,
            boolean required, boolean requireInAll) throws ESSException {
        return getAttributeValue(content.getSignerInfos(), attributeType, required, requireInAll);
    }

    /**
     * Retrieves the AttributeValue object for the specified attribute type.
     * 
     * @throws ESSException if attribute values are different among the SignerInfos or required
     *         but not present
     */
    public static AttributeValue getAttributeValue(SignerInfo[] signerInfos,
            ObjectID attributeType, boolean required) throws ESSException {
        // Defaults requireInAll to false.
        return getAttributeValue(signerInfos, attributeType, required, false);
    }

    /**
     * Retrieves the AttributeValue object for the specified attribute type.
     * 
     * @throws ESSException if attribute values are different among the SignerInfos or required
     *         but not present
     */
    public static AttributeValue getAttributeValue(SignerInfo[] signerInfos,
            ObjectID attributeType, boolean required, boolean requireInAll) throws ESSException {
        AttributeValue val = null;
        Attribute attribute;
        AttributeValue value = null;
        boolean valueRequired = false;
        int i;
        // Stops at the first SignerInfo whose attribute has a value. When the loop ends, i is that
        // index, or signerInfos.length if none was found. Attributes present with no value only
        // set valueRequired.
        for (i = 0; i < signerInfos.length; i++) {
            attribute = signerInfos[i].getSignedAttribute(attributeType);
            if (attribute != null) {
                val = attribute.getAttributeValue();
                if (val != null) {
                    value = val;
                    break;
                }
                valueRequired = true;
            }
        }

        // Without "required", the first value is returned unchecked. When no SignerInfo has a
        // value, including an empty array, the checks are skipped and null is returned.
        if ((value != null) && required) {
            // An earlier SignerInfo carried the attribute without a value, which counts as a
            // mismatch.
            if (valueRequired) {
                throw new ESSException("SignerInfos contain different " + attributeType.getName()
                        + " attributes!");
            } else if (requireInAll && (i > 0)) {
                throw new ESSException(attributeType.getName()
                        + " attribute not included in all SignerInfos as required!");
            }
            // Skips the SignerInfo that supplied the value. For [A (none), B (v), C (v)] with
            // requireInAll false, only C is compared.
            i++;
            for (int j = i; j < signerInfos.length; j++) {
                attribute = signerInfos[j].getSignedAttribute(attributeType);
                if (attribute == null) {
                    if (requireInAll) {
                        throw new ESSException(attributeType.getName()
                                + " attribute not included in all SignerInfos as required!");
                    }
                } else if (!value.equals(attribute.getAttributeValue())) {
                    throw new ESSException("SignerInfos contain different "
                            + attributeType.getName() + " attributes!");
                }
            }
        }

        return value;
    }

    /**
     * Retrieves the ESSSecurityLabel authenticated attribute from each SignerInfo.
     * 
     * @throws ESSException if the ESSSecurityLabels are different among the signers or not
     *         included in all SignerInfos.
     */
    public static ESSSecurityLabel getESSSecurityLabel(SignedContent content) throws ESSException {
        return getESSSecurityLabel(content.getSignerInfos());
    }

    /**
     * Retrieves the ESSSecurityLabel authenticated attribute from each SignerInfo.
     * 
     * @throws ESSException if the ESSSecurityLabels are different among the signers or not
     *         included in all SignerInfos.
     */
    public static ESSSecurityLabel getESSSecurityLabel(SignerInfo[] signerInfos)
            throws ESSException {
        ESSSecurityLabel ssl = null;
        // A security label must be present in every SignerInfo and identical wherever it appears.
        AttributeValue value = getAttributeValue(signerInfos, ESSSecurityLabel.oid, true, true);
        if (value != null) {
            // Values that were not decoded as ESSSecurityLabel are rebuilt from their ASN.1 form.
            ssl = (value instanceof ESSSecurityLabel) ? (ESSSecurityLabel) value
                    : new ESSSecurityLabel(value.toASN1Object());
        }
        return ssl;
    }

    /**
     * Retrieves the EquivalentLabels authenticated attribute from each SignerInfo.
     * 
     * @throws ESSException if the EquivalentLabels are different among the signers or not
     *         included in all SignerInfos.
     */
    public static EquivalentLabels getEquivalentLabels(SignedContent content) throws ESSException {
        return getEquivalentLabels(content.getSignerInfos());
    }

    /**
     * Retrieves the EquivalentLabels authenticated attribute from each SignerInfo.
     * 
     * @throws ESSException if the EquivalentLabels are different among the signers or not
     *         included in all SignerInfos.
     */
    public static EquivalentLabels getEquivalentLabels(SignerInfo[] signerInfos)
            throws ESSException {
        EquivalentLabels eql = null;
        // Equivalent labels must be present in every SignerInfo and identical.
        AttributeValue value = getAttributeValue(signerInfos, EquivalentLabels.oid, true, true);
        if (value != null) {
            eql = (value instanceof EquivalentLabels) ? (EquivalentLabels) value
                    : new EquivalentLabels(value.toASN1Object());
        }
        return eql;
    }

    /**
     * Returns the first SignerInfo with an authenticated attribute object id of the object
     * identifier <code>ObjectID</code>.
     * 
     * @return the first SignerInfo with an authenticated attribute object id of the object
     *         identifier <code>ObjectID</code>, <b>null</b>, if no such SignerInfo was found.
     */
    public static SignerInfo getFirstSignerInfoWithAttribute(SignedContent content,
            ObjectID attributeType) {
        return getFirstSignerInfoWithAttribute(content.getSignerInfos(), attributeType);
    }

    /**
     * Returns the first SignerInfo with an authenticated attribute object id of the object
     * identifier <code>ObjectID</code>
     * 
     * @return the first SignerInfo with an authenticated attribute object id of the object
     *         identifier <code>ObjectID</code>, <b>null</b>, if no such SignerInfo was found.
     */
    public static SignerInfo getFirstSignerInfoWithAttribute(SignerInfo[] signerInfos,
            ObjectID attributeType) {
        SignerInfo signerInfo = null;

        for (int i = 0; i < signerInfos.length; i++) {
            // Only presence counts; the attribute's value may still be null.
            if (signerInfos[i].getSignedAttribute(attributeType) != null) {
                signerInfo = signerInfos[i];
                break;
            }
        }

        return signerInfo;
    }

    /**
     * Retrieves the MLExpansionHistory authenticated attribute from each SignerInfo.
     * 
     * @throws ESSException if the MLExpansionHistory attributes are different among the signers.
     */
    public static MLExpansionHistory getMLExpansionHistory(SignedContent content)
            throws ESSException {
        return getMLExpansionHistory(content.getSignerInfos());
    }

    /**
     * Retrieves the MLExpansionHistory authenticated attribute from each SignerInfo.
     * 
     * @throws ESSException if the MLExpansionHistory attributes are different among the signers.
     */
    public static MLExpansionHistory getMLExpansionHistory(SignerInfo[] signerInfos)
            throws ESSException {
        MLExpansionHistory mleh = null;
        // requireInAll is false: SignerInfos may omit the history, but those that carry it must
        // agree.
        AttributeValue value = getAttributeValue(signerInfos, MLExpansionHistory.oid, true, false);
        if (value != null) {
            mleh = (value instanceof MLExpansionHistory) ? (MLExpansionHistory) value
                    : new MLExpansionHistory(value.toASN1Object());
        }
        return mleh;
    }

    /**
     * Gets all rfc822 addresses contained in the GeneralNames field.
     * 
     * @param names the GeneralNames field for which the rfc822 addresses should be returned. This
     *        argument may be <b>null</b>.
     * @return all rfc822 addresses contained in the GeneralNames field. This array may have length
     *         zero, if no rfc822 names are present.
     */
    public static String[] getMailAddresses(GeneralNames names) {
        GeneralName name;
        Vector addresses = new Vector();

        if (names != null) {
            Enumeration en = names.getNames();
            while (en.hasMoreElements()) {
                name = (GeneralName) en.nextElement();
                if (name.getType() == GeneralName.rfc822Name) {
                    // Names are returned as stored; they are not passed through parseAddress.
                    addresses.addElement(name.getName());
                }
            }

        }

        String str[] = new String[addresses.size()];
        addresses.copyInto(str);

        return str;
    }

    /**
     * Gets all rfc822 addresses contained in the GeneralNames field array.
     * 
     * @param names the GeneralNames field array for which the rfc822 addresses should be returned.
     *        This argument may be <b>null</b>.
     * @return all rfc822 addresses contained in the GeneralNames field array. This array may have
     *         length zero, if no rfc822 names are present.
     */
    public static String[] getMailAddresses(GeneralNames[] names) {
        GeneralName name;
        Vector addresses = new Vector();

        // A null array gives an empty result, but a null element inside the array throws
        // NullPointerException.
        if (names != null) {

            for (int i = 0; i < names.length; i++) {
                Enumeration en = names[i].getNames();
                while (en.hasMoreElements()) {
                    name = (GeneralName) en.nextElement();
                    if (name.getType() == GeneralName.rfc822Name) {
                        addresses.addElement(name.getName());
                    }
                }
            }
        }

        String str[] = new String[addresses.size()];
        addresses.copyInto(str);

        return str;
    }

    /**
     * Retrieves the ReceiptRequest authenticated attribute from each SignerInfo.
     * 
     * @throws ESSException if the ReceiptRequests are different among the signers.
     */
    public static ReceiptRequest getReceiptRequest(SignedContent content) throws ESSException {
        return getReceiptRequest(content.getSignerInfos());
    }

    /**
     * Retrieves the ReceiptRequest authenticated attribute from each SignerInfo.
     * 
     * @throws ESSException if the ReceiptRequests are different among the signers.
     */
    public static ReceiptRequest getReceiptRequest(SignerInfo[] signerInfos) throws ESSException {
        ReceiptRequest rr = null;
        // requireInAll is false: SignerInfos may omit the request, but those that carry it must
        // agree.
        AttributeValue value = getAttributeValue(signerInfos, ReceiptRequest.oid, true, false);
        if (value != null) {
            rr = (value instanceof ReceiptRequest) ? (ReceiptRequest) value : new ReceiptRequest(
                    value.toASN1Object());
        }
        return rr;
    }

    /**
     * Returns the SignerInfos with authenticated attribute object ids of the object identifier
     * <code>ObjectID</code>. This method checks, if the authenticated attributes are consistent
     * for the specified attribute type.
     * 
     * @throws ESSException if required and attribute values are inconsistent
     */
    public static SignerInfo[] getSignerInfosWithAttribute(SignedContent content,
            ObjectID attributeType, boolean required) {
        return getSignerInfosWithAttribute(content.getSignerInfos(), attributeType, required);
    }

    /**
     * Returns the SignerInfos with authenticated attribute object ids of the object identifier
     * <code>ObjectID</code>. This method checks, if the authenticated attributes are consistent
     * for the specified attribute type.
     * 
     * @throws ESSException if required, requireInAll and attribute values are inconsistent
     */
    public static SignerInfo[] getSignerInfosWithAttribute(SignedContent content,
            ObjectID attributeType, boolean required, boolean requireInAll) {
        return getSignerInfosWithAttribute(content.getSignerInfos(), attributeType, required,
                requireInAll);
    }

    /**
     * Returns the SignerInfos with authenticated attribute object ids of the object identifier
     * <code>ObjectID</code>. This method checks, if the authenticated attributes are consistent
     * for the specified attribute type.
     * 
     * @throws ESSException if required and attribute values are inconsistent
     */
    public static SignerInfo[] getSignerInfosWithAttribute(SignerInfo[] signerInfos,
            ObjectID attributeType, boolean required) {
        return getSignerInfosWithAttribute(signerInfos, attributeType, required, false);
    }

    /**
     * Returns the SignerInfos with authenticated attribute object ids of the object identifier
     * <code>ObjectID</code>. This method checks, if the authenticated attributes are consistent
     * for the specified attribute type.
     * 
     * @throws ESSException if required, requireInAll and attribute values are inconsistent
     */
    public static SignerInfo[] getSignerInfosWithAttribute(SignerInfo[] signerInfos,
            ObjectID attributeType, boolean required, boolean requireInAll) {
        // ESSException is thrown without being declared
        try {
            Vector signerInfosVector = new Vector();
            Attribute attribute;
            AttributeValue value = null;
            boolean valueRequired = false;
            int i;
            // Collects SignerInfos that have the attribute up to and including the first one with
            // a value.
            for (i = 0; i < signerInfos.length; i++) {
                attribute = signerInfos[i].getSignedAttribute(attributeType);
                if (attribute != null) {
                    value = attribute.getAttributeValue();
                    signerInfosVector.addElement(signerInfos[i]);
                    if (value != null) {
                        break;
                    }
                    valueRequired = true;
                }
            }

            // Throws whenever the first value-carrying SignerInfo is not at index 0. This includes
            // a non-empty array where no SignerInfo has a value.
            if (required && requireInAll && (i > 0)) {
                throw new ESSException(attributeType.getName()
                        + " attribute not included in all SignerInfos as required!");
            }
            // Moves past the SignerInfo that supplied the value. If none did, i becomes length + 1
            // and the next loop does nothing.
            i++;
            for (int j = i; j < signerInfos.length; j++) {
                attribute = signerInfos[j].getSignedAttribute(attributeType);
                if (attribute != null) {
                    if (value != null) {
                        if (required && !value.equals(attribute.getAttributeValue())) {
                            throw new ESSException("SignerInfos contain different "
                                    + attributeType.getName() + " attributes!");
                        } else if (valueRequired) {
                            throw new ESSException("SignerInfos contain different "
                                    + attributeType.getName() + " attributes!");
                        }
                    }
                    signerInfosVector.addElement(signerInfos[j]);
                } else if (required && requireInAll) {
                    throw new ESSException(attributeType.getName()
                            + " attribute not included in all SignerInfos as required!");
                }
            }

            // The result keeps the input order of the matching SignerInfos.
            SignerInfo[] result = new SignerInfo[signerInfosVector.size()];
            signerInfosVector.copyInto(result);
            return result;
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Extracts the address from a mailbox in &lt;...&gt; notation. If no <i>&gt;</i> is found,
     * everything after <i>&lt;</i> (or the whole string, if there is no <i>&lt;</i>) is returned.
     *
     * @param address the address string to parse
     * @return the parsed address
     */
    public static String parseAddress(String address) {
        if (address == null) {
            throw new NullPointerException("Cannot parse null address!");
        }
        // handle mailbox: [comment] < address > [comment]
        int begin = address.indexOf('<');
        int end = address.indexOf('>');

        if (end == -1) {
            end = address.length();
        } // else: begin may == -1 now

        return address.substring(begin + 1, end);
    }

    /**
     * Rethrows the given throwable without requiring it to be declared.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the cast is erased, so any
        // Throwable passes through unchecked. This method never returns normally; the return type
        // lets callers write "throw rethrowUnchecked(...)".
        throw (T) thrown;
    }
}
