/*
 * Turns the signed and unsigned attributes of a CAdES SignerInfo, and the qualifying properties of
 * a XAdES signature, into flat lists of CertificateProperty entries with labels taken from a
 * locale-specific resource bundle. Each public parse method loads the bundle, creates a fresh
 * result list and calls a fixed sequence of add* helpers, each appending zero or more entries, so
 * the list order follows the call order. CAdES helpers decode ASN.1 attribute values with IAIK and
 * ETS classes, while XAdES helpers read the library's property objects and, for leftovers, the
 * DOM. Most decoding failures are logged and turned into an entry holding raw attribute text or an
 * exception message instead of being thrown. The static OID lists tell the catch-all helpers which
 * attributes already have a dedicated handler, so only the rest are dumped as truncated hex.
 */
package pl.pelritec.procertum.dialogs;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.IA5String;
import iaik.asn1.NULL;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.Name;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.SigningTime;
import iaik.smime.ess.ContentHints;
import iaik.smime.ess.ContentIdentifier;
import iaik.smime.ess.ESSCertID;
import iaik.smime.ess.ESSIssuerSerial;
import iaik.smime.ess.SigningCertificate;
import iaik.smime.ess.SigningCertificateV2;
import iaik.tsp.TimeStampToken;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.attr.IssuerSerial;
import iaik.x509.extensions.CRLNumber;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.UnknownResponseException;
import iaik.xml.crypto.xades.AllDataObjectsTimeStamp;
import iaik.xml.crypto.xades.ArchiveTimeStamp;
import iaik.xml.crypto.xades.CertID;
import iaik.xml.crypto.xades.CommitmentTypeIndication;
import iaik.xml.crypto.xades.CounterSignature;
import iaik.xml.crypto.xades.DataObjectFormat;
import iaik.xml.crypto.xades.IndividualDataObjectsTimeStamp;
import iaik.xml.crypto.xades.ObjectIdentifier;
import iaik.xml.crypto.xades.QualifyingProperties;
import iaik.xml.crypto.xades.RefsOnlyTimeStamp;
import iaik.xml.crypto.xades.SigAndRefsTimeStamp;
import iaik.xml.crypto.xades.SignaturePolicyIdentifier;
import iaik.xml.crypto.xades.SignatureProductionPlace;
import iaik.xml.crypto.xades.SignatureTimeStamp;
import iaik.xml.crypto.xades.SignedDataObjectProperties;
import iaik.xml.crypto.xades.SignedProperties;
import iaik.xml.crypto.xades.SignedSignatureProperties;
import iaik.xml.crypto.xades.SignerRole;
import iaik.xml.crypto.xades.UnsignedDataObjectProperties;
import iaik.xml.crypto.xades.UnsignedDataObjectProperty;
import iaik.xml.crypto.xades.UnsignedProperties;
import iaik.xml.crypto.xades.UnsignedSignatureProperties;
import iaik.xml.crypto.xades.XAdESSignature;
import iaik.xml.crypto.xades.impl.dom.XAdESSignatureImpl;
import iaik.xml.crypto.xades.impl.dom.properties.CRLRefImpl;
import iaik.xml.crypto.xades.impl.dom.properties.CertIDImpl;
import iaik.xml.crypto.xades.impl.dom.properties.EncapsulatedCRLValueImpl;
import iaik.xml.crypto.xades.impl.dom.properties.EncapsulatedOCSPValueImpl;
import iaik.xml.crypto.xades.impl.dom.properties.EncapsulatedX509CertificateImpl;
import iaik.xml.crypto.xades.impl.dom.properties.OCSPRefImpl;
import iaik.xml.crypto.xades.impl.dom.properties.OtherRefImpl;
import iaik.xml.crypto.xades.impl.dom.properties.OtherValueImpl;
import iaik.xml.crypto.xades.timestamp.TSPTimeStampToken;

import java.io.IOException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.xml.crypto.dom.DOMStructure;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ets.attributes.CertificateValues;
import ets.attributes.CommitmentType;
import ets.attributes.CompleteCertificateRefs;
import ets.attributes.CompleteRevocationRefs;
import ets.attributes.CrlIdentifier;
import ets.attributes.OcspIdentifier;
import ets.attributes.OtherCertId;
import ets.attributes.RevocationValues;
import ets.asn1.attributes.SigPolicyId;
import ets.asn1.attributes.SignerAttributes;
import pl.pelritec.procertum.OidRegistry;
import pl.pelritec.procertum.signing.CadesUtils;
import pl.pelritec.procertum.clide.Asn1Utils;
import pl.pelritec.procertum.util.DomUtils;
import pl.pelritec.procertum.util.HexUtils;
import pl.pelritec.procertum.util.TextHelper;
import pl.pelritec.procertum.util.cert.CertificateConverter;
import pl.pelritec.procertum.util.cert.CertificateStrings;

/**
 * Keeps no per-call state: every parse method builds its own bundle and result list, and the only
 * shared instance members are the bundle base name and the date formatter used by most helpers
 * that print dates.
 */
public class SignatureAttributesReader {

    private final static Logger logger = LoggerFactory.getLogger(SignatureAttributesReader.class);

    /**
     * Base name handed to ResourceBundle.getBundle on every parse call. Every key later passed to
     * bundle.getString must exist for the chosen locale or a fallback, otherwise getString throws
     * MissingResourceException; inside the helpers that catch Exception that turns into an error
     * entry, elsewhere it propagates to the caller.
     */
    private final String bundleName = "pl/pelritec/procertum/dialogs/Messages";
    /**
     * Renders a Date as year-month-day, 24-hour time and a numeric zone offset such as +0100. It
     * is one instance per reader, shared by every helper that formats signing times, CRL update
     * times and OCSP production times.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
    /**
     * OIDs of signed attributes that have a dedicated handler. addOtherSignedAttrETSI skips any
     * signed attribute whose type equals an entry here, so a new handler also needs its OID added,
     * or the attribute would appear twice: once formatted and once as raw hex. Both the
     * OidRegistry and the SigningCertificateV2 form of the version 2 signing-certificate OID are
     * listed.
     */
    private static final List<ObjectID> signedAttributeIds = new ArrayList<ObjectID>();
    /**
     * OIDs of unsigned attributes that addOtherUnsignedPropsETSI must not dump as hex; together
     * with the keys of timeStampNames they decide what counts as unknown.
     */
    private static final List<ObjectID> unsignedAttributeIds = new ArrayList<ObjectID>();
    /**
     * Maps each unsigned time stamp attribute OID to the bundle key of its label;
     * parseCAdESUnsignedProperties walks it to call addTimeStampsTokensETSI once per OID.
     */
    private static final Map<ObjectID, String> timeStampNames;



    static {
        // Order here does not matter, because the list is only searched for membership.
        signedAttributeIds.add(OidRegistry.signingCertificate);
        signedAttributeIds.add(OidRegistry.signingCertificateV2);
        signedAttributeIds.add(SigningCertificateV2.oid);
        signedAttributeIds.add(OidRegistry.contentType);
        signedAttributeIds.add(OidRegistry.messageDigest);
        signedAttributeIds.add(OidRegistry.policyId);
        signedAttributeIds.add(OidRegistry.contentHint);
        signedAttributeIds.add(OidRegistry.signedFilename);
        signedAttributeIds.add(OidRegistry.signingTime);
        signedAttributeIds.add(OidRegistry.contentTimestamp);
        signedAttributeIds.add(CommitmentType.objectID);
        signedAttributeIds.add(ObjectID.contentIdentifier);
        signedAttributeIds.add(OidRegistry.revocationInfoArchival);
        signedAttributeIds.add(OidRegistry.id_aa_ets_signerAttr);
    }

    static {
        // The signing-certificate OIDs are listed as unsigned too, so such an attribute found
        // among the unsigned ones is hidden from the hex dump, even though no unsigned helper here
        // formats it.
        unsignedAttributeIds.add(OidRegistry.id_aa_ets_certValues);
        unsignedAttributeIds.add(OidRegistry.id_aa_ets_revocationValues);
        unsignedAttributeIds.add(OidRegistry.id_aa_ets_certificaterefs);
        unsignedAttributeIds.add(OidRegistry.id_aa_ets_revocationRefs);
        unsignedAttributeIds.add(OidRegistry.countersignature); // contrasygnatura
        unsignedAttributeIds.add(OidRegistry.signingCertificate);
        unsignedAttributeIds.add(OidRegistry.signingCertificateV2);
    }

    /**
     * A LinkedHashMap keeps insertion order, so the unsigned CAdES list shows the timeStampToken
     * group first, then the escTimeStamp and certCRLTimestamp groups, and the two archive groups
     * last.
     */
    static
    {
        // unsigned time stamp attributes and the bundle keys of their labels
        timeStampNames = new LinkedHashMap<ObjectID, String>();
        timeStampNames.put(OidRegistry.timeStampToken, "timeStamp");
        timeStampNames.put(OidRegistry.id_aa_ets_escTimeStamp, "refTimeStamp");
        timeStampNames.put(OidRegistry.id_aa_ets_certCRLTimestamp, "sigAndRefTimeStamp");
        // Both archive time stamp OIDs map to the same key, so entries of either version share one
        // label and are told apart only by their position in the list.
        timeStampNames.put(OidRegistry.id_aa_ets_archiveTimestamp, "archTimeStamp");
        timeStampNames.put(OidRegistry.id_aa_ets_archiveTimestamp2, "archTimeStamp");
    }

    /**
     * Lists the signed properties of a XAdES signature.
     */
    public List<CertificateProperty> parseXAdESSignedProperties(XAdESSignature signature, Locale locale) {
        // A null locale falls back to the JVM default, so callers may pass null; the one-argument
        // overload passes the default explicitly.
        if (locale == null) {
            locale = Locale.getDefault();
        }
        List<CertificateProperty> result = new ArrayList<CertificateProperty>();
        // The bundle is loaded on every call rather than cached, so each call may use a different
        // locale.
        ResourceBundle bundle = ResourceBundle.getBundle(bundleName, locale);
        // Each nesting level is checked for null and a missing level only drops its entries: a
        // signature without QualifyingProperties yields an empty list, not an error.
        QualifyingProperties qualifyingProperties = signature.getQualifyingProperties();
        if (qualifyingProperties != null) {
            SignedProperties signedProperties = qualifyingProperties.getSignedProperties();
            if (signedProperties != null) {
                SignedSignatureProperties signedSignatureProperties = signedProperties.getSignedSignatureProperties();
                if (signedSignatureProperties != null) {
                    // The signing certificate is added first, so it heads the list, ahead of
                    // signing time, policy, place and role.
                    addSigningCertificateXAdES(result, signedSignatureProperties, bundle);
                    if (signedSignatureProperties.getSigningTime() != null) {
                        // Uses the shared formatter, so the time is shown in the JVM default time
                        // zone with its offset.
                        Date time = signedSignatureProperties.getSigningTime().getDate();
                        String timeString = dateFormat.format(time);
                        result.add(new CertificateProperty(bundle.getString("sigPropTime"), timeString));
                    }
                    // Policy identifier, production place and signer role are not parsed field by
                    // field; the element is cast to DOMStructure and shown as serialized XML under
                    // a fixed English label that is not taken from the bundle.
                    SignaturePolicyIdentifier ideinifier = signedSignatureProperties.getSignaturePolicyIdentifier();
                    if (ideinifier != null) {
                        // If serialization fails, serializeNode returns the exception message, so
                        // the entry still appears, holding the error text.
                        String value = serializeNode((DOMStructure) ideinifier);
                        result.add(new CertificateProperty("SignaturePolicyIdentifier", value));
                    }

                    SignatureProductionPlace place = signedSignatureProperties.getSignatureProductionPlace();
                    if (place != null) {
                        String value = serializeNode((DOMStructure) place);
                        result.add(new CertificateProperty("SignatureProductionPlace", value));
                    }

                    SignerRole signerRole = signedSignatureProperties.getSignerRole();
                    if (signerRole != null) {
                        String value = serializeNode((DOMStructure) signerRole);
                        result.add(new CertificateProperty("SignerRole", value));
                    }
                }
                // Data object properties sit beside the signed signature properties, so they are
                // read even when the signature properties block is absent.
                SignedDataObjectProperties signedDataObjectProperties =
                        signedProperties.getSignedDataObjectProperties();
                if (signedDataObjectProperties != null) {
                    // Commitment types come first, then all-data-objects time stamps, data object
                    // formats and individual time stamps; this order is the order the entries
                    // appear in.
                    addCommitmentTypeIndicationXAdES(result, signedDataObjectProperties, bundle);
                    addSignatureTimeStampsTokensXAdES(result, signedDataObjectProperties, bundle);
                    addDataObjectFormatXAdES(result, signedDataObjectProperties, bundle);
                    addIndividualDataObjectsTimeStampsTokensXAdES(result, signedDataObjectProperties, bundle);
                }
            }
        }
        return result;
    }

    /**
     * Convenience overload that always uses the JVM default locale.
     */
    public List<CertificateProperty> parseXAdESSignedProperties(XAdESSignature signature) {
        return parseXAdESSignedProperties(signature, Locale.getDefault());
    }



    /**
     * Builds one multi-line entry listing every CertID of the XAdES SigningCertificate property: a
     * numbered header, the issuer name, the serial in spaced hex, the digest method URI and the
     * spaced hex digest. Only one entry is added however many CertIDs there are; with none, its
     * text is empty.
     */
    protected void addSigningCertificateXAdES(List<CertificateProperty> result, SignedSignatureProperties
            signedSignatureProperties, ResourceBundle bundle) {
            StringBuilder builder = new StringBuilder();
            List<CertID> certIDs = signedSignatureProperties.getSigningCertificate().getCertIDs();
            int counter = 0;
            for (CertID certID : certIDs) {
                // Pre-increment before printing numbers the certificates from 1, so the first
                // block reads [1].
                counter++;
                builder.append(bundle.getString("Certyfikat") + "[" + counter + "]:\n");
                builder.append("---------------\n");
                builder.append(bundle.getString("Wystawca") + ": ");
                builder.append(certID.getIssuerSerial().getIssuerName() + "\n");
                // The serial is uppercased hex; an odd-length result is padded on the left below
                // so that the digits split into whole bytes.
                String serialNumber = HexUtils.biToHex(certID.getIssuerSerial().getSerialNumber()).toUpperCase();
                // Example: a serial whose hex form is ABC has length 3, which is odd, so leftPad
                // to length 4 gives 0ABC, which is then split into 0A and BC instead of AB and C.
                if ((serialNumber.length() % 2) != 0) {
                    serialNumber = StringUtils.leftPad(serialNumber, serialNumber.length() + 1, '0');
                }
                serialNumber = TextHelper.addSpaces(serialNumber, 2);
                builder.append(bundle.getString("Numer seryjny") + ": " + serialNumber + "\n");
                // The digest method is printed as the full algorithm URI; unlike
                // addCompleteCertificateRefsXAdES, no SHA-1 URI is shortened to a name here.
                String algorithm = certID.getCertDigest().getDigestMethod().getAlgorithm();
                builder.append(bundle.getString("Algorytm skrótu") + ": " + algorithm + "\n");
                builder.append(bundle.getString("Skrót z certyfikatu") + ": ");
                // Digest bytes become hex and are passed to addSpaces with group size 4, while
                // serials use 2; two newlines separate consecutive certificates.
                builder.append(TextHelper.addSpaces(HexUtils.bytesToHex(certID.getCertDigest().getDigestValue())
                        , 4) + "\n\n");
            }
            // The label comes from the bundle, the second column is left empty and the whole text
            // goes into the third argument, with kind 1.
            result.add(new CertificateProperty(bundle.getString("signingCert"), "", builder.toString(),
                    1));
        }

    /**
     * Collects every XAdES CommitmentTypeIndication into one entry whose text is a
     * comma-and-newline separated list of localized names, keeping unrecognized URIs verbatim.
     */
    protected void addCommitmentTypeIndicationXAdES(List<CertificateProperty> result, SignedDataObjectProperties signedDataObjectProperties, ResourceBundle bundle) {
        // A null list means the element is absent and nothing is added.
        List<CommitmentTypeIndication> types = signedDataObjectProperties.getCommitmentTypeIndications();
        if (types != null) {
            String values = "";
            // An explicit Iterator is used instead of for-each so that hasNext can decide whether
            // a separator follows the current item.
            for (Iterator iterator = types.iterator(); iterator.hasNext();) {
                CommitmentTypeIndication typeIndication = (CommitmentTypeIndication) iterator.next();
                // Each of the six known URIs maps to a bundle key with the SignaturePanel prefix;
                // addCommitmentTypeIndicationETSI uses the same keys, so CAdES and XAdES show
                // identical names.
                if ("http://uri.etsi.org/01903/v1.2.2#ProofOfApproval".equals(typeIndication.getCommitmentTypeId().getIdentifer().getURI())) {
                    values += bundle.getString("SignaturePanel.addCommitmentTypeIndicationXAdES.PROOF_OF_APPROVAL");
                } else if ("http://uri.etsi.org/01903/v1.2.2#ProofOfCreation".equals(typeIndication.getCommitmentTypeId().getIdentifer().getURI())) {
                    values += bundle.getString("SignaturePanel.addCommitmentTypeIndicationXAdES.PROOF_OF_CREATION");
                } else if ("http://uri.etsi.org/01903/v1.2.2#ProofOfDelivery".equals(typeIndication.getCommitmentTypeId().getIdentifer().getURI())) {
                    values += bundle.getString("SignaturePanel.addCommitmentTypeIndicationXAdES.PROOF_OF_DELIVERY");
                } else if ("http://uri.etsi.org/01903/v1.2.2#ProofOfOrigin".equals(typeIndication.getCommitmentTypeId().getIdentifer().getURI())) {
                    values += bundle.getString("SignaturePanel.addCommitmentTypeIndicationXAdES.PROOF_OF_ORIGIN");
                } else if ("http://uri.etsi.org/01903/v1.2.2#ProofOfReceipt".equals(typeIndication.getCommitmentTypeId().getIdentifer().getURI())) {
                    values += bundle.getString("SignaturePanel.addCommitmentTypeIndicationXAdES.PROOF_OF_RECEIPT");
                } else if ("http://uri.etsi.org/01903/v1.2.2#ProofOfSender".equals(typeIndication.getCommitmentTypeId().getIdentifer().getURI())) {
                    values += bundle.getString("SignaturePanel.addCommitmentTypeIndicationXAdES.PROOF_OF_SENDER");
                } else {
                    // An unknown URI is logged as a warning and appended as is, so a custom
                    // commitment type is still visible.
                    logger.warn("Nieprawidłowa wartość Commitment Type Indication: " + typeIndication.getCommitmentTypeId().getIdentifer().getURI());
                    values += typeIndication.getCommitmentTypeId().getIdentifer().getURI();
                }

                // The separator goes only between items. Example: two indications give NameA,
                // newline, NameB, with nothing after the last one.
                if (iterator.hasNext()) {
                    values += ", \n";
                }
            }

            // A blank result, e.g. from an empty list, adds no entry.
            if (StringUtils.isNotBlank(values)) {
                result.add(new CertificateProperty(bundle.getString("SignaturePanel.addCommitmentTypeIndicationXAdES.name"), null, values));
            }
        }
    }

    /**
     * Adds one entry per AllDataObjectsTimeStamp among the signed data object properties, each
     * carrying the token as hex text, the timeStampToken OID and the raw DER bytes.
     */
    protected void addSignatureTimeStampsTokensXAdES(List<CertificateProperty> result, SignedDataObjectProperties signedDataObjectProperties,
                                                            ResourceBundle bundle) {
        List<AllDataObjectsTimeStamp> stamps = signedDataObjectProperties.getAllDataObjectsTimeStamps();
        if (stamps != null) {
            for (final AllDataObjectsTimeStamp allDataObjectsTimeStamp : stamps) {
                try {
                    // The token is cast to the library's TSPTimeStampToken and its DER is re-read
                    // as an IAIK TimeStampToken, so the entry holds the same token form as the
                    // CAdES time stamp entries; a failed cast is caught below like any parse
                    // error.
                    TSPTimeStampToken timeStampToken = (TSPTimeStampToken) allDataObjectsTimeStamp.getTimeStampToken();
                    TimeStampToken token = new TimeStampToken(timeStampToken.getDEREncoded());
                    String value = HexUtils.bytesToHex(token.getEncoded());
                    // The label is a fixed English string, not a bundle key; 5 is the kind every
                    // time stamp entry in this class uses.
                    CertificateProperty prop = new CertificateProperty("AllDataObjectsTimeStamp", value, 5);
                    prop.setOid(ObjectID.timeStampToken);
                    // The raw encoded token is stored besides the hex, so a consumer can re-parse
                    // it from getByteValue instead of decoding the hex.
                    prop.setByteValue(token.getEncoded());
                    result.add(prop);
                } catch (Exception e) {
                    logger.error(bundle.getString("Błąd pobierania informacji o znacznikach czasu"), e);
                    result.add(new CertificateProperty("AllDataObjectsTimeStamp", bundle.getString("Błąd pobierania informacji o znaczniku czasu"), 5));
                }
            }
        }
    }

    /**
     * Same steps as the all-data-objects variant, applied to IndividualDataObjectsTimeStamp
     * elements, with its own fixed label.
     */
    protected void addIndividualDataObjectsTimeStampsTokensXAdES(List<CertificateProperty> result, SignedDataObjectProperties signedDataObjectProperties, ResourceBundle bundle) {
        List<IndividualDataObjectsTimeStamp> stamps = signedDataObjectProperties.getIndividualDataObjectsTimeStamps();
        if (stamps != null) {
            for (final IndividualDataObjectsTimeStamp individualDataObjectTimeStamp : stamps) {
                try {
                    TSPTimeStampToken timeStampToken = (TSPTimeStampToken) individualDataObjectTimeStamp.getTimeStampToken();
                    TimeStampToken token = new TimeStampToken(timeStampToken.getDEREncoded());
                    String value = HexUtils.bytesToHex(token.getEncoded());
                    CertificateProperty prop = new CertificateProperty("IndividualDataObjectsTimeStamp",
                            value, 5);
                    prop.setOid(ObjectID.timeStampToken);
                    prop.setByteValue(token.getEncoded());
                    result.add(prop);
                } catch (Exception e) {
                    // Each failed stamp yields a placeholder entry, so later stamps are still
                    // listed.
                    logger.error("Błąd pobierania informacji o znacznikach czasu", e);
                    result.add(new CertificateProperty("IndividualDataObjectsTimeStamp", bundle.getString("Błąd pobierania informacji o znaczniku czasu"), 5));
                }
            }
        }
    }

    /**
     * Adds one entry per DataObjectFormat: a format with one specific object identifier URI is
     * shown as the signing reason, any other as a summary of its description, encoding, MIME type
     * and identifier.
     */
    protected void addDataObjectFormatXAdES(List<CertificateProperty> result, SignedDataObjectProperties signedDataObjectProperties, ResourceBundle bundle) {
        List<DataObjectFormat> dataObjectFormats = signedDataObjectProperties.getDataObjectFormats();
        if (dataObjectFormats != null) {
            for (final DataObjectFormat dataObjectFormat : dataObjectFormats) {

                // The identifier may be null; it is tested before its URI is compared with a fixed
                // URI assembled from string pieces.
                ObjectIdentifier objectIdentifier = dataObjectFormat.getObjectIdentifier();
                if (objectIdentifier != null
                        && objectIdentifier.getIdentifer().getURI().equals("http://www.certum.pl/OIDAsURI/signersDeclaration" + "/1.2.616" +
                        ".1.113527.3.1.1" +
                        ".3.2")) {
                    // For that identifier only the description is shown, under the
                    // sigPropSignReason label, in the third column.
                    result.add(new CertificateProperty(bundle.getString("sigPropSignReason"), "", dataObjectFormat.getDescription()));
                } else {
                    // Only non-blank fields are written, each with a fixed English prefix and the
                    // platform line separator; a format with no fields set still adds an entry
                    // whose text is empty.
                    StringBuilder builder = new StringBuilder();
                    if (StringUtils.isNotBlank(dataObjectFormat.getDescription())) {
                        builder.append("Description: ").append(dataObjectFormat.getDescription())
                                .append(SystemUtils.LINE_SEPARATOR);
                    }

                    if (StringUtils.isNotBlank(dataObjectFormat.getEncoding())) {
                        builder.append("Encoding: ").append(dataObjectFormat.getEncoding())
                                .append(SystemUtils.LINE_SEPARATOR);
                    }

                    if (StringUtils.isNotBlank(dataObjectFormat.getMIMEType())) {
                        builder.append("MIMEType: ").append(dataObjectFormat.getMIMEType())
                                .append(SystemUtils.LINE_SEPARATOR);
                    }

                    if (objectIdentifier != null) {
                        builder.append("ObjectIdentifier: ").append(objectIdentifier.getIdentifer().getURI())
                                .append(SystemUtils.LINE_SEPARATOR);
                    }

                    result.add(new CertificateProperty(bundle.getString("sigPropDataObjectFormat"), "", builder.toString()));
                }
            }
        }
    }


    /**
     * Serializes the node behind a DOMStructure to a string through DomUtils; on any failure it
     * logs and returns the exception message instead, which Throwable allows to be null, so
     * callers always get a value to show rather than an exception.
     */
    private String serializeNode(DOMStructure node) {
        String value;
        try {
            value = DomUtils.serializeNodeToString(node.getNode(), false);
        } catch (Exception e) {
            logger.error("", e);
            value = e.getMessage();
        }
        return value;
    }

    /**
     * Lists the signed attributes of a CAdES signer.
     */
    public List<CertificateProperty> parseCAdESSignedProperties(SignerInfo signerInfo, Locale locale) {
        // A null locale falls back to the JVM default.
        if (locale == null) {
            locale = Locale.getDefault();
        }
        ArrayList<CertificateProperty> result = new ArrayList<CertificateProperty>();
        ResourceBundle bundle = ResourceBundle.getBundle(bundleName, locale);
        // The helpers run in a fixed order that sets the display order; each reads its own
        // attribute from the SignerInfo and none depends on what another produced.
        addSigningCertificateETSI(result, signerInfo, bundle);
        addContentHintsETSI(result, signerInfo, bundle);
        // The signed file name helper takes the locale rather than the bundle because its label
        // comes from OidRegistry.getFriendlyName, not from the bundle.
        addSignedFilenameETSI(result, signerInfo, locale);
        addPolicyIdETSI(result, signerInfo, bundle);
        addContentTypeETSI(result, signerInfo, bundle);
        addMessageDigestETSI(result, signerInfo, bundle);
        addSigningTimeETSI(result, signerInfo, bundle);

        addContentTimestampETSI(result, signerInfo, bundle);

        addCommitmentTypeIndicationETSI(result, signerInfo, bundle);
        addContentIdentifierETSI(result, signerInfo, bundle);

        addRevocationInfoArchivalETSI(result, signerInfo, bundle);
        addSignerAttributesETSI(result, signerInfo, bundle);

        // Runs last and shows any signed attribute whose OID is not in signedAttributeIds, as
        // truncated hex; it filters by that list, not by which helpers ran.
        addOtherSignedAttrETSI(result, signerInfo, bundle);

        return result;
    }

    /**
     * Formats each id_aa_ets_signerAttr signed attribute, decoded as SignerAttributes, into one
     * kind 7 entry: claimed attributes are listed with friendly names and values, certified
     * attributes by their toString.
     */
    private void addSignerAttributesETSI(List<CertificateProperty> result, SignerInfo signerInfo, ResourceBundle bundle) {

        // A null array is treated as no such attribute, and nothing is added.
        final Attribute[] attributes = signerInfo.getSignedAttributes(OidRegistry.id_aa_ets_signerAttr);
        if (attributes == null) {
            return;
        }

        // A fresh buffer per attribute keeps each attribute's text in its own entry.
        for (Attribute attribute : attributes) {
            final StringBuffer message = new StringBuffer();
            try {
                // The value is decoded into a new SignerAttributes, which then reports whether it
                // holds claimed or certified attributes.
                final ASN1Object seq = attribute.getAttributeValue().toASN1Object();
                final SignerAttributes sigAttr = new SignerAttributes();
                sigAttr.decode(seq);
                if (sigAttr.isClaimedAttributes()) {
                    final List<Attribute> claimedAttributes = sigAttr.getClaimedAttributes();
                    int idx = 0;
                    // Each claimed attribute gets a 1-based index and friendly name, then each of
                    // its values on its own line. Example: two claimed attributes, the second with
                    // two values, give [1] NameA: v, then [2] NameB: v1, then v2 on the next line.
                    for (Attribute a : claimedAttributes) {
                        final AttributeValue[] values = a.getAttributeValues();
                        final String friendlyName = OidRegistry.getFriendlyName(a.getType());
                        message.append("[").append(++idx).append("] ").append(friendlyName).append(": ");
                        for (int i = 0; i < values.length; i++) {
                            String valueString = Asn1Utils.getAttributeValueString(values[i]);
                            message.append(valueString.toString() + SystemUtils.LINE_SEPARATOR);
                        }
                    }
                }
                else if (sigAttr.isCertifiedAttributes()) {
                    // Certified attributes are not broken down; their object's toString is shown
                    // as is.
                    message.append(sigAttr.getCertifiedAttributes().toString());
                }
            }
            catch (CodingException e) {
                logger.error("Błąd pobierania wartości atrybutu id_aa_ets_signerAttr", e);
                result.add(new CertificateProperty(bundle.getString("signerAttributes"), "",
                        attribute.toString(), 7));
                continue;
            }
            // Reached on success; when the value is neither claimed nor certified, the entry is
            // added with empty text.
            result.add(new CertificateProperty(bundle.getString("signerAttributes"), "",
                    message.toString(), 7));

        }


    }

    /**
     * Decodes each revocationInfoArchival signed attribute as RevocationValues and formats it with
     * generateRevocationValueString, the same layout and label as the unsigned revocation values.
     */
    private void addRevocationInfoArchivalETSI(List<CertificateProperty> result, SignerInfo signerInfo, ResourceBundle bundle) {

        Attribute[] attributes = signerInfo.getSignedAttributes(OidRegistry.revocationInfoArchival);
        if (attributes == null) {
            return;
        }
        for (Attribute attribute : attributes) {
            RevocationValues revocationValues = new RevocationValues();
            try {
                // A fresh RevocationValues per attribute is filled by decode from the attribute
                // value.
                revocationValues.decode(attribute.getAttributeValue().toASN1Object());
            } catch (CodingException e) {
                // On failure the raw attribute text becomes the entry, and nulling
                // revocationValues keeps the success branch below from adding a second one.
                logger.error("Błąd pobierania wartości odnośników do unieważnień", e);
                result.add(new CertificateProperty(bundle.getString("revocationValues"), "",
                        attribute.toString(), 7));
                revocationValues = null;
            }
            if (revocationValues != null) {
                String value = generateRevocationValueString(revocationValues, bundle);
                result.add(new CertificateProperty(bundle.getString("revocationValues"), "", value, 7));
            }
        }


    }

    /**
     * Convenience overload that always uses the JVM default locale.
     */
    public List<CertificateProperty> parseCAdESSignedProperties(SignerInfo signerInfo) {
        return parseCAdESSignedProperties(signerInfo, Locale.getDefault());
    }

    /**
     * Adds one entry per signedFilename attribute, labelled with the OID's friendly name; the file
     * name is extracted by CadesUtils.getSignedFileName.
     */
    protected void addSignedFilenameETSI(List<CertificateProperty> result, SignerInfo signerInfo, Locale locale) {
        Attribute[] attributes = signerInfo.getSignedAttributes(OidRegistry.signedFilename);
        if (attributes != null) {
            for (final Attribute attr : attributes) {
                try {
                    String fileName = CadesUtils.getSignedFileName(attr);
                    result.add(new CertificateProperty(OidRegistry.getFriendlyName(OidRegistry.signedFilename), fileName));
                } catch (Exception e) {
                    logger.error("Błąd podczas pobierania wartości atrybutu signedFilename", e);
                    result.add(new CertificateProperty(OidRegistry.getFriendlyName(OidRegistry
                            .signedFilename), e.getMessage()));
                }
            }
        }

    }

    /**
     * Shows the contentType signed attribute: the data and TSTInfo content types as localized
     * names, any other OID in dotted form, and a non-OID value through its getValue.
     */
    protected void addContentTypeETSI(List<CertificateProperty> result, SignerInfo signerInfo, ResourceBundle bundle) {
        StringBuilder builder = new StringBuilder();
        Attribute attr = signerInfo.getSignedAttribute(OidRegistry.contentType);
        if (attr != null) {
            try {
                // Only one contentType attribute is read, through the singular getSignedAttribute.
                ASN1Object value = attr.getAttributeValue().toASN1Object();
                if (value instanceof ObjectID) {
                    ObjectID id = (ObjectID)value;
                    if (OidRegistry.pkcs7_data.equals(id)) {
                        builder.append(bundle.getString("Dane"));
                    }
                    else if (OidRegistry.tstInfo.equals(id)) {
                        builder.append(bundle.getString("Znacznik czasu"));
                    }
                    else {
                        // An unrecognized content type falls back to the dotted OID string.
                        builder.append(id.getID());
                    }
                }
                else {
                    // A value that is not an ObjectID is shown through its getValue, whatever that
                    // object's string form is.
                    builder.append(value.getValue());
                }

            } catch (CodingException e) {
                // After a decoding failure the builder stays empty and the length check below adds
                // no entry, so an unreadable content type is only logged.
                logger.error("Błąd pobierania informacji o typie danych", e);
            }
            if (builder.length() > 0) {
                result.add(new CertificateProperty(bundle.getString("contentType"),
                        builder.toString(), 1));
            }
        }
    }

    /**
     * Shows the messageDigest signed attribute as spaced hex; an entry is added whenever the
     * attribute exists, even if its value cannot be read.
     */
    protected void addMessageDigestETSI(List<CertificateProperty> result,
                                               SignerInfo signerInfo, ResourceBundle bundle) {
        StringBuilder builder = new StringBuilder();
        Attribute digestAttr = signerInfo.getSignedAttribute(OidRegistry.messageDigest);
        if (digestAttr != null) {
            // Stays null if decoding fails; the instanceof test below is then false, so the entry
            // is added with empty text.
            ASN1Object digestValue = null;
            try {
                digestValue = digestAttr.getAttributeValue().toASN1Object();
            } catch (CodingException e) {
                logger.error("Błąd pobierania informacji o skrócie podpisu", e);
            }
            if (digestValue instanceof OCTET_STRING) {
                String hexString = "";
                try {
                    // getWholeValue returns the complete octets; if it throws, the hex stays empty
                    // and the entry is still added.
                    hexString = HexUtils.bytesToHex(((OCTET_STRING) digestValue).getWholeValue());
                } catch (IOException e) {
                    logger.error("Błąd pobierania skrótu podpisu", e);
                }
                hexString = TextHelper.addSpaces(hexString, 2);
                builder.append(hexString);
            }
            result.add(new CertificateProperty(bundle.getString("messageDigest"),
                    builder.toString(), 1));
        }
    }

    /**
     * Shows the signature policy identifier: an ASN.1 NULL as the word NULL, otherwise the policy
     * OID, hash algorithm, spaced hex hash and qualifier strings, each part only when present.
     */
    protected void addPolicyIdETSI(List<CertificateProperty> result, SignerInfo signerInfo, ResourceBundle bundle) {
        StringBuilder builder = new StringBuilder();
        Attribute attr = signerInfo.getSignedAttribute(OidRegistry.policyId);
        // Holds the dotted policy OID, which becomes the second column of the entry; it stays null
        // when the policy has no OID.
        String name = null;
        if (attr != null) {
            try {
                ASN1Object attrValue = attr.getAttributeValue().toASN1Object();
                // For a NULL value the text NULL fills both the value and the detail column.
                if (attrValue instanceof NULL) {
                    builder.append("NULL");
                    result.add(new CertificateProperty(bundle.getString("policyId"), builder.toString(), builder.toString(),
                            1));
                }
                else	{
                    // Any other value is parsed as SigPolicyId; a failure there, or any other
                    // exception, is caught by the broad catch below.
                    SigPolicyId policyId = new SigPolicyId(attrValue);
                    if (policyId.getSigPolicyID() != null) {
                        name = policyId.getSigPolicyID().getID();
                        builder.append("ID").append(": ")
                                .append(name).append(SystemUtils.LINE_SEPARATOR);
                    }

                    if (policyId.getHashAlgorithm() != null) {
                        builder.append(bundle.getString("Algorytm skrótu")).append(": ")
                                .append(policyId.getHashAlgorithm()).append(SystemUtils.LINE_SEPARATOR);
                    }
                    if (policyId.getHashValue() != null) {
                        builder.append(bundle.getString("Skrót")).append(": ")
                                .append(TextHelper.addSpaces(HexUtils.bytesToHex(policyId.getHashValue()), 2));
                        builder.append(SystemUtils.LINE_SEPARATOR);
                    }

                    // Each qualifier string goes on its own line, ending with a plain newline
                    // rather than the platform separator used above.
                    if (policyId.getSigQualifiers() != null) {
                        for (IA5String qf : policyId.getSigQualifiers()) {
                            builder.append(qf.getValue() + "\n");
                        }
                    }

                    // If none of the parts were present, the SigPolicyId toString is shown, so the
                    // entry is never empty.
                    if (builder.length() > 0)
                        result.add(new CertificateProperty(bundle.getString("policyId"), name, builder.toString(),
                                1));
                    else
						result.add(new CertificateProperty(bundle.getString("policyId"), name, policyId.toString(),
                                1));
				}
            } catch (Exception e) {
                // The exception message is shown in the value column, so an unparsable policy
                // still yields an entry.
                logger.error("Błąd pobierania informacji o polityce podpisu", e);
                result.add(new CertificateProperty(bundle.getString("policyId"), e.getMessage(),
                        1));
            }
        }
    }

    /**
     * Adds one entry per contentHint attribute, listing the content description of every value
     * decoded as ContentHints, one per line.
     */
    protected void addContentHintsETSI(List<CertificateProperty> result, SignerInfo signerInfo, ResourceBundle bundle) {
        Attribute[] contentHints = signerInfo.getSignedAttributes(OidRegistry.contentHint);
        if (contentHints != null) {
            for (final Attribute contentHint : contentHints) {
                StringBuilder builder = new StringBuilder();
                try {
                    final AttributeValue[] attrValues = contentHint.getAttributeValues();
                    for (int i = 0; i < attrValues.length; i++) {
                        // Each value is decoded on its own; the first failure ends this attribute
                        // and turns its entry into the exception message.
                        ContentHints hint = new ContentHints(attrValues[i].toASN1Object());
                        builder.append(hint.getContentDescription()).append(SystemUtils.LINE_SEPARATOR);
                    }
                    result.add(new CertificateProperty(bundle.getString("contentHint"), builder.toString(),
                            1));
                } catch (CodingException e) {
                    logger.error("Błąd podczas pobierania wartości atrybutu ContentHints", e);
                    result.add(new CertificateProperty(bundle.getString("contentHint"),
                            e.getMessage(), 1));
                }
            }
        }
    }

    /**
     * Shows the contentIdentifier signed attribute by the toString of its decoded
     * ContentIdentifier, under a fixed English label that is not a bundle key.
     */
    private void addContentIdentifierETSI(List<CertificateProperty> result, SignerInfo signerInfo, ResourceBundle bundle) {
        Attribute contentIdentifier = signerInfo.getSignedAttribute(OidRegistry.contentIdentifier);
        if (contentIdentifier != null) {
            StringBuilder builder = new StringBuilder();
            try {
                ContentIdentifier ident = new ContentIdentifier(contentIdentifier.getAttributeValue().toASN1Object());
                StringBuilder message = new StringBuilder();
                message.append(ident);
                result.add(new CertificateProperty("Content Identifier", null, message.toString()));

            } catch (CodingException e) {
                logger.error("Błąd pobierania informacji o Commitment Type Indication", e);
                builder.append(contentIdentifier.toString());
            }
        }

    }


    /**
     * Maps the commitment type OID of the CAdES commitment-type attribute to the same localized
     * names as the XAdES helper, keeping unknown OIDs in their string form.
     */
    protected void addCommitmentTypeIndicationETSI(List<CertificateProperty> result, SignerInfo signerInfo, ResourceBundle bundle) {
        // Only one attribute is read, through the singular getSignedAttribute.
        Attribute commitmentTypeIndication = signerInfo.getSignedAttribute(CommitmentType
                .objectID);
        if (commitmentTypeIndication != null) {
            StringBuilder builder = new StringBuilder();
            try {
                CommitmentType commitmentType = new CommitmentType(commitmentTypeIndication.getAttributeValue()
                        .toASN1Object());
                ObjectID id = commitmentType.getCommitmentTypeIdentifier();
                String value = "";

                // Each of the six CommitmentType constants maps to the bundle key used for the
                // XAdES URI of the same name.
                if (CommitmentType.proofOfApproval.equals(id)) {
                    value += bundle.getString("SignaturePanel.addCommitmentTypeIndicationXAdES.PROOF_OF_APPROVAL");
                } else if (CommitmentType.proofOfCreation.equals(id)) {
                    value += bundle.getString("SignaturePanel.addCommitmentTypeIndicationXAdES.PROOF_OF_CREATION");
                } else if (CommitmentType.proofOfDelivery.equals(id)) {
                    value += bundle.getString("SignaturePanel.addCommitmentTypeIndicationXAdES.PROOF_OF_DELIVERY");
                } else if (CommitmentType.proofOfOrigin.equals(id)) {
                    value += bundle.getString("SignaturePanel.addCommitmentTypeIndicationXAdES.PROOF_OF_ORIGIN");
                } else if (CommitmentType.proofOfReceipt.equals(id)) {
                    value += bundle.getString("SignaturePanel.addCommitmentTypeIndicationXAdES.PROOF_OF_RECEIPT");
                } else if (CommitmentType.proofOfSender.equals(id)) {
                    value += bundle.getString("SignaturePanel.addCommitmentTypeIndicationXAdES.PROOF_OF_SENDER");
                } else {
                    // An unknown OID is logged as a warning and shown through its string form.
                    logger.warn("Nieprawidłowa wartość Commitment Type Indication: " + id);
                    value += id;
                }
                if (StringUtils.isNotBlank(value)) {
                    result.add(new CertificateProperty(bundle.getString("SignaturePanel.addCommitmentTypeIndicationXAdES.name"), null, value));
                }
            } catch (CodingException e) {
                // On a decoding failure the attribute's own toString is shown under the same
                // label, so the attribute never disappears silently.
                logger.error("Błąd pobierania informacji o Commitment Type Indication", e);
                builder.append(commitmentTypeIndication.toString());
                result.add(new CertificateProperty(bundle.getString("SignaturePanel.addCommitmentTypeIndicationXAdES.name"), null, builder.toString()));
            }
        }
    }

    /**
     * Shows the content time stamp signed attribute as a time stamp entry (kind 5) with hex text,
     * the timeStampToken OID and the raw encoded bytes.
     */
    protected void addContentTimestampETSI(List<CertificateProperty> result, SignerInfo signerInfo, ResourceBundle bundle) {
        Attribute contentTimestamp = signerInfo.getSignedAttribute(OidRegistry.contentTimestamp);
        if (contentTimestamp != null) {
            try {
                // The attribute value is parsed directly as a TimeStampToken; errors are caught by
                // the broad catch below.
                TimeStampToken tst = new TimeStampToken(contentTimestamp.getAttributeValue().toASN1Object());
                String value = "";
                value = HexUtils.bytesToHex(tst.getEncoded());

                CertificateProperty prop = new CertificateProperty(bundle.getString("Znacznik czasu z danych"),
                        value, 5);
                prop.setOid(ObjectID.timeStampToken);
                prop.setByteValue(tst.getEncoded());

                result.add(prop);
            } catch (Exception e) {
                logger.error("Błąd pobierania informacji o znaczniku czasu", e);
                // On failure the exception message fills both the value and the detail column.
                result.add(new CertificateProperty(bundle.getString("Znacznik czasu z danych"), e.getMessage(), e.getMessage(),
                        5));
            }
        }
    }

    /**
     * Shows the signingTime signed attribute formatted by the shared date formatter; an entry is
     * added whenever the attribute exists.
     */
    protected void addSigningTimeETSI(List<CertificateProperty> result, SignerInfo signerInfo, ResourceBundle bundle) {
        Attribute signingTimeAttr = signerInfo.getSignedAttribute(OidRegistry.signingTime);
        if (signingTimeAttr != null) {
            StringBuilder builder = new StringBuilder();
            try {
                // The decoded SigningTime yields a Date, which is formatted in the JVM default
                // time zone.
                SigningTime stime = new SigningTime(signingTimeAttr.getAttributeValue().toASN1Object());
                Date time = stime.get();
                builder.append(dateFormat.format(time));
            } catch (CodingException e) {
                logger.error("Błąd pobierania informacji o certyfikacie podpisującym", e);
                // On a decoding failure the raw attribute text is shown instead of a date.
                builder.append(signingTimeAttr.toString());
            }
            result.add(new CertificateProperty(bundle.getString("sigPropTime"),
                    builder.toString(), 1));
        }
    }

    /**
     * Shows the ESS signing certificate attribute, version 1 or 2, as one entry listing every
     * ESSCertID with its issuer, padded serial and hash.
     */
    protected void addSigningCertificateETSI(List<CertificateProperty> result, SignerInfo signerInfo, ResourceBundle bundle) {
        // Version 1 is looked up first and version 2 only when version 1 is absent, so if both are
        // present only version 1 is shown; the flag records which decoder to use.
        boolean signingCert_V2 = false;
        Attribute signingCert = signerInfo.getSignedAttribute(OidRegistry.signingCertificate);
        if (signingCert == null) {
            // Version 2 is looked up by SigningCertificateV2.oid, one of the two version 2 OIDs
            // listed in signedAttributeIds.
            signingCert = signerInfo.getSignedAttribute(SigningCertificateV2.oid);
            signingCert_V2 = (signingCert != null);
        }
        if (signingCert != null) {
            StringBuilder builder = new StringBuilder();
            try {
                SigningCertificate scert = null;
                // Assigning a SigningCertificateV2 to a SigningCertificate variable compiles only
                // because V2 is a subtype, so the loop below handles both versions the same way.
                if (signingCert_V2)
                    scert = new SigningCertificateV2(signingCert.getAttributeValue().toASN1Object());
                else
                    scert = new SigningCertificate(signingCert.getAttributeValue().toASN1Object());
                ESSCertID[] certIDs = scert.getESSCertIDs();
                int counter = 0;
                for (ESSCertID certID : certIDs) {
                    counter++;
                    builder.append(bundle.getString("Certyfikat") + "[" + counter + "]:\n");
                    builder.append("---------------\n");
                    // The issuer and serial are optional in an ESSCertID; when absent only the
                    // hash part is printed.
                    ESSIssuerSerial issuerSerial = certID.getIssuerSerial();
                    if (issuerSerial != null) {
                        // Only directoryName forms of the issuer are printed, each on its own line
                        // after a single issuer label.
                        GeneralName[] names = issuerSerial.getIssuer().getNames(GeneralName.directoryName);
                        builder.append(bundle.getString("Wystawca") + ": ");
                        for (GeneralName name : names) {
                            builder.append(name.getName()).append("\n");
                        }
                        // Padded to an even number of hex digits exactly as in
                        // addSigningCertificateXAdES, so ABC is shown as 0A BC.
                        String serialNumber = HexUtils.biToHex(issuerSerial.getSerialNumber()).toUpperCase();
                        if ((serialNumber.length() % 2) != 0) {
                            serialNumber = StringUtils.leftPad(serialNumber, serialNumber.length() + 1, '0');
                        }
                        serialNumber = TextHelper.addSpaces(serialNumber, 2);
                        builder.append(bundle.getString("Numer seryjny") + ": " + serialNumber + "\n");
                    }
                    String algorithm = null;
                    // The algorithm and hash lines appear only when a hash is present.
                    byte[] certHash = certID.getCertHash();
                    if (certHash != null) {
                        algorithm = certID.getHashAlgorithm();
                        builder.append(bundle.getString("Algorytm skrótu") + ": " + algorithm + "\n");
                        builder.append(bundle.getString("Skrót z certyfikatu") + ": ");
                        builder.append(TextHelper.addSpaces(HexUtils.bytesToHex(certHash), 4)
                                + "\n");
                    }
                    // Two blank lines separate consecutive certificate blocks.
                    builder.append("\n\n");
                }
            } catch (CodingException e) {
                // On a decoding failure the raw attribute text is appended after whatever was
                // already built.
                logger.error("Błąd pobierania informacji o certyfikacie podpisującym", e);
                builder.append(signingCert.toString());
            }
            result.add(new CertificateProperty(bundle.getString("signingCert"), "", builder.toString(),
                    1));
        }
    }

    /**
     * Shows every signed attribute whose OID is not in signedAttributeIds as spaced hex of its DER
     * value, cut to 128 bytes, labelled with the dotted OID.
     */
    protected void addOtherSignedAttrETSI(List<CertificateProperty> result, SignerInfo signerInfo, ResourceBundle bundle) {
        Attribute[] otherSignedAttributes = signerInfo.getSignedAttributes();
        if (otherSignedAttributes != null) {
            for (final Attribute signedAttribute : otherSignedAttributes) {
                boolean unknown = true;
                // The scan does not stop at a match; the result is the same, it only checks every
                // entry.
                for (ObjectID oid : signedAttributeIds) {
                    if (signedAttribute.getType().equals(oid))
                        unknown = false;
                }
                if (unknown) {
                    String name = "";
                    try {
                        // The value is DER-encoded again, so the hex shows the full TLV encoding,
                        // tag and length included.
                        byte[] value = DerCoder.encode(signedAttribute.getAttributeValue().toASN1Object());
                        // sprawdz rozmiar wartosci
                        int maxLen = 128;
                        // Example: a 200-byte encoding is longer than 128, so tailLen becomes 72
                        // and only the first 128 bytes are kept for display.
                        int tailLen = 0;
                        if (value.length > maxLen) {
                            tailLen = value.length - maxLen;
                            byte[] newValue = new byte[maxLen];
                            System.arraycopy(value, 0, newValue, 0, maxLen);
                            value = newValue;
                        }
                        name = TextHelper.addSpaces(HexUtils.bytesToHex(value), 2);
                        if (tailLen > 0) {
                            // The percent sign in the localized skip message is replaced by the
                            // number of bytes left out, 72 in the example above.
                            name = name + " " +
                                    bundle.getString("skip.other.attribute.bytes").replace("%", Integer.toString(tailLen));
                        }
                        // With no dedicated label, the dotted OID string names the entry.
                        result.add(new CertificateProperty(signedAttribute.getType().getID(), name, 1));
                    } catch (CodingException e) {
                        // The localized fallback text is followed by the exception's toString on a
                        // new line.
                        logger.error("Błąd pobierania wartość nieznanego atrybutu podpisanego", e);
                        name = bundle.getString("Nie można wyświetlić opisu atrybutu podpisu") + "\n" + e;
                        result.add(new CertificateProperty(signedAttribute.getType().getID(), name, 1));
                    }
                }
            }
        }
    }

    /**
     * Lists the unsigned properties of a XAdES signature.
     */
    public List<CertificateProperty> parseXAdESUnsignedProperties(XAdESSignature signature, Locale
            locale) {
        // A null locale falls back to the JVM default.
        if (locale == null) {
            locale = Locale.getDefault();
        }
        ResourceBundle bundle = ResourceBundle.getBundle(bundleName, locale);
        List<CertificateProperty> result = new ArrayList<CertificateProperty>();
        // Each nesting level is checked for null; a signature without unsigned properties yields
        // an empty list.
        QualifyingProperties qualifyingProperties = signature.getQualifyingProperties();
        if (qualifyingProperties != null) {
            UnsignedProperties unsignedProperties = qualifyingProperties.getUnsignedProperties();
            if (unsignedProperties != null) {
                UnsignedSignatureProperties unsignedSignatureProperties =
                        unsignedProperties.getUnsignedSignatureProperties();
                if (unsignedSignatureProperties != null) {
                    // Calls the UnsignedSignatureProperties overload of
                    // addSignatureTimeStampsTokensXAdES, chosen by parameter type, not the signed
                    // data-object one of the same name.
                    addSignatureTimeStampsTokensXAdES(result, unsignedSignatureProperties, bundle);
                    addRefsTimeStampsTokensXAdES(result, unsignedSignatureProperties, bundle);
                    addArchiveTimeStampsTokensXAdES(result, unsignedSignatureProperties, bundle);
                    addCertificateValuesXAdES(result, unsignedSignatureProperties, bundle);
                    addRevocationValuesXAdES(result, unsignedSignatureProperties, bundle);
                    addCompleteCertificateRefsXAdES(result, unsignedSignatureProperties, bundle);
                    addCompleteRevocationRefsXAdES(result, unsignedSignatureProperties, bundle);
                    addAttrAuthoritiesCertValues(result, unsignedSignatureProperties, bundle);
                    addAttributeCertificateRefs(result, unsignedSignatureProperties, bundle);
                    addAttributeRevocationRefs(result, unsignedSignatureProperties, bundle);
                    addAttributeRevocationValuesCRL(result, unsignedSignatureProperties, bundle);
                    addCounterSignaturesXAdES(result, unsignedSignatureProperties, bundle);
                    // Gets the whole signature, not the properties object, because it walks the
                    // DOM to find child elements no helper above handles.
                    addOtherUnsignedPropsXAdES(result, signature);
                }

                // Unsigned data object properties are shown only through their toString, each on
                // its own line, in one entry with a fixed English label.
                UnsignedDataObjectProperties unsignedDataObjectProperties = unsignedProperties
                        .getUnsignedDataObjectProperties();
                if (unsignedDataObjectProperties != null) {
                    StringBuilder builder = new StringBuilder();
                    List<UnsignedDataObjectProperty> properties =
                            unsignedDataObjectProperties.getUnsignedDataObjectProperties();
                    if (properties != null) {
                        for (UnsignedDataObjectProperty property : properties) {
                            builder.append(property.toString() + SystemUtils.LINE_SEPARATOR);
                        }
                        result.add(new CertificateProperty("UnsignedDataObjectProperty",
                                builder.toString()));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Convenience overload that always uses the JVM default locale.
     */
    public List<CertificateProperty> parseXAdESUnsignedProperties(XAdESSignature signature) {
        return parseXAdESUnsignedProperties(signature, Locale.getDefault());
    }

    /**
     * Adds one entry per XAdES counter signature, listing the issuer, hex serial and unspaced
     * digest of every CertID in that counter signature's own signing certificate property.
     */
    protected void addCounterSignaturesXAdES(List<CertificateProperty> result,
                                             UnsignedSignatureProperties unsignedSignatureProperties, ResourceBundle bundle) {
        List<CounterSignature> counterSignatures = unsignedSignatureProperties.getCounterSignatures();
        for (CounterSignature counterSignature : counterSignatures) {
            // The nested signature is cast to XAdESSignature so its qualifying properties can be
            // read like those of the main signature.
            XAdESSignature signature = (XAdESSignature) counterSignature.getSignature();
            StringBuilder builder = new StringBuilder();
            List<CertID> certIDs = signature.getQualifyingProperties().getSignedProperties()
                    .getSignedSignatureProperties().getSigningCertificate().getCertIDs();
            for (CertID certID : certIDs) {
                builder.append(bundle.getString("Wystawca") + ": " +
                        certID.getIssuerSerial().getIssuerName()).append(SystemUtils.LINE_SEPARATOR);
                // The serial goes through CertificateStrings.getBigIntegerHexString rather than
                // the pad-and-space steps used by other helpers.
                builder.append(bundle.getString("Numer seryjny") + ": " +
                        CertificateStrings.getBigIntegerHexString(certID.getIssuerSerial().getSerialNumber()))
                        .append(SystemUtils.LINE_SEPARATOR);
                builder.append(bundle.getString("Skrót z certyfikatu") + ": " +
                        HexUtils.bytesToHex(certID.getCertDigest().getDigestValue()))
                        .append(SystemUtils.LINE_SEPARATOR);
            }
            result.add(new CertificateProperty(bundle.getString("countersignature"),
                    builder.toString(), 1));
        }
    }

    /**
     * Adds the children of UnsignedSignatureProperties that no other method handles.
     */
    protected void addOtherUnsignedPropsXAdES(List<CertificateProperty> result,
                                              XAdESSignature signature) {
        // The cast to the DOM implementation gives access to the underlying node, whose owning
        // document's root element is where the search starts.
        final Element root = ((XAdESSignatureImpl) signature).getNode().getOwnerDocument()
                .getDocumentElement();
        // Elements are looked up from the root by the signature's Id, and only the first match is
        // used, through get(0) below.
        final List<Element> qps = DomUtils.getElement(root, null, null, signature.getId());
        // Yields the direct element children of the first UnsignedSignatureProperties element
        // found under that match.
        List<Element> certValues = getChildElements(qps.get(0), "UnsignedSignatureProperties");


        for (Element certVal : certValues) {
            String localName = certVal.getLocalName();
            // Local names in this list are skipped because other helpers already show them; any
            // other child element is added by the branch below.
            if (!(
                    localName.equals("SignatureTimeStamp")
                            || localName.equals("RefsOnlyTimeStamp")
                            || localName.equals("CompleteCertificateRefs")
                            || localName.equals("CompleteRevocationRefs")
                            || localName.equals("SigAndRefsTimeStamp")
                            || localName.equals("CertificateValues")
                            || localName.equals("RevocationValues")
                            || localName.equals("CounterSignature")
                            || localName.equals("ArchiveTimeStamp")

            )) {
                // The entry is labelled with the element's local name and shows the text content
                // of its whole subtree, without markup.
                result.add(new CertificateProperty(localName, certVal.getTextContent(),
                        1));
            }
        }
    }

    /**
     * Returns the direct element children of the first element named name that DomUtils finds
     * under qcompProp; text and comment nodes are dropped. At least one match is required, as
     * get(0) throws IndexOutOfBoundsException on an empty list.
     */
    private List<Element> getChildElements(Element qcompProp, String name) {
        List<Element> result = new ArrayList<Element>();
        final List<Element> eproOnly1 = DomUtils.getElement(qcompProp, null, name, null);
        NodeList childNodes1 = eproOnly1.get(0).getChildNodes();
        if (childNodes1 != null) {
            for (int i = 0; i < childNodes1.getLength(); i++) {
                if (childNodes1.item(i).getNodeType() == Node.ELEMENT_NODE)
                    result.add((Element) childNodes1.item(i));
            }
        }
        return result;
    }


    /**
     * Shows the XAdES attribute revocation values in one compact entry: each CRL as algorithm,
     * version, issuer and spaced hex of its encoding, then OCSP responses as raw hex, then other
     * values as their content.
     */
    protected void addAttributeRevocationValuesCRL(List<CertificateProperty> result,
                                                   UnsignedSignatureProperties unsignedSignatureProperties, ResourceBundle bundle) {
        if (unsignedSignatureProperties.getAttributeRevocationValues() != null) {
            StringBuilder builder = new StringBuilder();
            List<EncapsulatedCRLValueImpl> crlValues = unsignedSignatureProperties.getAttributeRevocationValues()
                    .getCRLValues();
            for (EncapsulatedCRLValueImpl crlValue : crlValues) {
                // Fields are comma separated on one line rather than labelled, unlike the layout
                // of addRevocationValuesXAdES.
                builder.append(crlValue.getCRL().getSigAlgName() + ",");
                builder.append("V" + crlValue.getCRL().getVersion() + ",");
                builder.append(crlValue.getCRL().getIssuerDN() + ",");
                try {
                    builder.append(TextHelper.addSpaces(HexUtils.bytesToHex(crlValue.getCRL().getEncoded()), 2) + "\n\n");
                } catch (CRLException e) {
                    logger.error("Błąd pobierania odnośników do list CRL", e);
                }
            }

            List<EncapsulatedOCSPValueImpl> ocspValues = unsignedSignatureProperties.getAttributeRevocationValues()
                    .getOCSPValues();
            for (EncapsulatedOCSPValueImpl ocspValue : ocspValues) {
                builder.append(HexUtils.bytesToHex(ocspValue.getOCSPResponse()) + "\n\n");
            }

            List<OtherValueImpl> otherValues = unsignedSignatureProperties.getAttributeRevocationValues()
                    .getOtherValues();
            for (OtherValueImpl otherValue : otherValues) {
                builder.append(otherValue.getContent() + "\n\n");

            }
            result.add(new CertificateProperty(bundle.getString("attributeRevocationValues"),
                    "", builder.toString()));
        }
    }

    /**
     * Shows the XAdES RevocationValues as one entry: a numbered block per CRL with issuer, CRL
     * number, validity dates, version and algorithm, then a numbered block per readable OCSP
     * response with responder and production time.
     */
    protected void addRevocationValuesXAdES(List<CertificateProperty> result,
                                            UnsignedSignatureProperties unsignedSignatureProperties, ResourceBundle bundle) {
        if (unsignedSignatureProperties.getRevocationValues() != null) {
            StringBuilder builder = new StringBuilder();
            List<EncapsulatedCRLValueImpl> crlValues = unsignedSignatureProperties.getRevocationValues()
                    .getCRLValues();
            int counter = 0;
            for (EncapsulatedCRLValueImpl crlValue : crlValues) {
                builder.append("[" + (++counter) + "]" + bundle.getString("Lista_CRL") + ":\n");
                builder.append(bundle.getString("Wystawca") + ": " + crlValue.getCRL().getIssuerDN()
                        + ",\n");
                try {
                    // The encoded CRL is parsed again as an IAIK X509CRL to reach its CRLNumber
                    // extension; when the extension is absent the number line is left out.
                    X509CRL ucrl = new X509CRL(crlValue.getCRL().getEncoded());
                    CRLNumber number = (CRLNumber) ucrl.getExtension(CRLNumber.oid);
                    if (number != null) {
                        builder.append(bundle.getString("Numer seryjny") + ": "
                                + TextHelper.addSpaces(HexUtils.biToHex(number.getCRLNumber()).toUpperCase(), 2)
                                + ",\n");
                    }
                } catch (CRLException e1) {
                    // Either failure writes the exception into the number line, so the CRL block
                    // is still complete.
                    logger.error("Błąd pobierania numeru seryjnego listy CRL", e1);
                    builder.append(bundle.getString("Numer seryjny") + ": " + e1 + ",\n");
                } catch (X509ExtensionInitException e) {
                    logger.error("Błąd pobierania numeru seryjnego listy CRL", e);
                    builder.append(bundle.getString("Numer seryjny") + ": " + e + ",\n");

                }
                // Both update times go through the shared formatter.
                builder.append(bundle.getString("Wazna od") + ": "
                        + dateFormat.format(crlValue.getCRL().getThisUpdate()) + ",\n");
                builder.append(bundle.getString("Wazna do") + ": "
                        + dateFormat.format(crlValue.getCRL().getNextUpdate()) + ",\n");
                builder.append(bundle.getString("Wersja") + ": " + crlValue.getCRL().getVersion()
                        + ",\n");
                builder.append(bundle.getString("Algorytm") + ": "
                        + crlValue.getCRL().getSigAlgName() + "\n\n");
            }

            List<EncapsulatedOCSPValueImpl> ocspValues = unsignedSignatureProperties
                    .getRevocationValues().getOCSPValues();
            // The counter restarts, so OCSP responses are numbered from 1 independently of the
            // CRLs.
            counter = 0;
            OCSPResponse response = null;
            for (EncapsulatedOCSPValueImpl ocspValue : ocspValues) {
                response = null;
                try {
                    // A response that cannot be parsed is logged and skipped with no output and no
                    // number used.
                    response = new OCSPResponse(ocspValue.getOCSPResponse());
                } catch (CodingException e) {
                    logger.error("Błąd pobierania listy odpowiedzi OCSP", e);
                    continue;
                } catch (UnknownResponseException e) {
                    logger.error("Błąd pobierania listy odpowiedzi OCSP", e);
                    continue;
                }
                BasicOCSPResponse basicResponse = null;
                try {
                    // The inner basic response is parsed from the encoded response bytes; if that
                    // fails, the response is skipped below.
                    basicResponse = new BasicOCSPResponse(response.getResponse().getEncoded());
                } catch (CodingException e) {
                    logger.error("Błąd pobierania listy odpowiedzi OCSP", e);
                }

                if (basicResponse != null) {
                    builder.append("[" + (++counter) + "]" +
                            bundle.getString("Odpowiedź OCSP") + ":\n");
                    // The responder is identified either by name or by key hash; the hash is
                    // printed only when no name is given.
                    Name issuer = basicResponse.getResponderID().getName();

                    byte[] keyHash = basicResponse.getResponderID().getKeyHash();
                    if (issuer != null) {
                        builder.append(bundle.getString("Wystawca") + ": " + issuer + "\n");
                    } else {
                        builder.append(bundle.getString("Wystawca") + ": " +
                                HexUtils.bytesToHex(keyHash) + "\n");
                    }
                    builder.append(
                            bundle.getString("Data wystawienia odpowiedzi OCSP") + ": " +
                                    dateFormat.format(basicResponse.getProducedAt()) + "\n\n");
                }
            }
            // One entry is added even if every CRL and OCSP value was skipped, in which case its
            // text is empty.
            result.add(new CertificateProperty(bundle.getString("revocationValues"),
                    "", builder.toString()));
        }
    }

    /**
     * Shows the XAdES attribute revocation refs as comma-separated lines: CRL refs, OCSP refs,
     * then other refs as their content, all in one entry.
     */
    protected void addAttributeRevocationRefs(List<CertificateProperty> result,
                                              UnsignedSignatureProperties unsignedSignatureProperties, ResourceBundle bundle) {
        if (unsignedSignatureProperties.getAttributeRevocationRefs() != null) {
            StringBuilder builder = new StringBuilder();
            List<CRLRefImpl> crlRefs = unsignedSignatureProperties.getAttributeRevocationRefs().getCRLRefs();
            for (CRLRefImpl crlRef : crlRefs) {
                builder.append(crlRef.getCRLIdentifier().getIssuer() + ",");
                // The issue time is appended through its toString, not the shared formatter, and
                // the CRL digest method through the object's toString rather than its algorithm
                // URI.
                builder.append(crlRef.getCRLIdentifier().getIssuerTime() + ",");
                builder.append(crlRef.getDigestAlgAndValue().getDigestMethod() + ",");
                builder.append(HexUtils.bytesToHex(crlRef.getDigestAlgAndValue().getDigestValue())
                        + "\n\n");
            }

            List<OCSPRefImpl> ocspRefs = unsignedSignatureProperties.getAttributeRevocationRefs().getOCSPRefs();
            for (OCSPRefImpl ocspRef : ocspRefs) {
                // The responder is printed through byName, which may be null; the key-hash
                // fallback used in addCompleteRevocationRefsXAdES is not applied here.
                builder.append(ocspRef.getOCSPIdentifier().getResponderId().byName() + ",");
                builder.append(ocspRef.getOCSPIdentifier().getProducedAt() + ",");
                builder.append(ocspRef.getDigestAlgAndValue().getDigestMethod().getAlgorithm()
                        + ",");
                builder.append(HexUtils.bytesToHex(ocspRef.getDigestAlgAndValue().getDigestValue())
                        + "\n\n");
            }

            List<OtherRefImpl> otherRefs = unsignedSignatureProperties.getAttributeRevocationRefs().getOtherRefs();
            for (OtherRefImpl otherRef : otherRefs) {
                builder.append(otherRef.getContent() + "\n\n");
            }
            result.add(new CertificateProperty(bundle.getString("attributeRevocationRefs"), "",
                    builder.toString()));
        }
    }

    /**
     * Shows the XAdES CompleteRevocationRefs as one entry: a header line, numbered CRL references
     * with issuer, issue time, digest algorithm and digest, then numbered OCSP references.
     */
    protected void addCompleteRevocationRefsXAdES(List<CertificateProperty> result,
                                                  UnsignedSignatureProperties unsignedSignatureProperties, ResourceBundle bundle) {
        if (unsignedSignatureProperties.getCompleteRevocationRefs() != null) {
            StringBuilder builder = new StringBuilder();
            List<CRLRefImpl> crlRefs = unsignedSignatureProperties.getCompleteRevocationRefs()
                    .getCRLRefs();
            int counter = 0;
            // The header is written once, before the CRL and OCSP blocks.
            builder.append(bundle.getString("Odnośnik do statusów unieważnień") + ":\n\n");
            for (CRLRefImpl crlRef : crlRefs) {
                builder.append("[" + (++counter) + "]" + "CRL:\n");
                builder.append(bundle.getString("Wystawca") + ": ");
                builder.append(crlRef.getCRLIdentifier().getIssuer() + ",\n");
                builder.append(bundle.getString("Data wystawienia") + ": ");
                builder.append(dateFormat.format(crlRef.getCRLIdentifier().getIssuerTime()) + ",\n");
                builder.append(bundle.getString("Algorytm skrótu") + ": ");
                builder.append(crlRef.getDigestAlgAndValue().getDigestMethod().getAlgorithm()
                        + ",\n");
                builder.append(bundle.getString("Skrót") + ": ");
                builder.append(TextHelper.addSpaces(
                        HexUtils.bytesToHex(crlRef.getDigestAlgAndValue().getDigestValue()), 4)
                        + "\n\n");
            }

            List<OCSPRefImpl> ocspRefs = unsignedSignatureProperties.getCompleteRevocationRefs()
                    .getOCSPRefs();
            // The counter restarts, so OCSP references are numbered from 1 after the CRLs.
            counter = 0;
            for (OCSPRefImpl ocspRef : ocspRefs) {
                builder.append("[" + (++counter) + "]" + bundle.getString("Odpowiedź OCSP") + ":\n");
                builder.append(bundle.getString("Wystawca") + ": ");

                // When the responder has no name, its key hash is printed in hex instead.
                String issuerDN = ocspRef.getOCSPIdentifier().getResponderId().byName();
                byte[] issuerKeyHash = ocspRef.getOCSPIdentifier().getResponderId().byKey();
                if (issuerDN != null) {
                    builder.append(issuerDN + "\n");
                } else {
                    builder.append(HexUtils.bytesToHex(issuerKeyHash) + "\n");
                }
                builder.append(bundle.getString("Data wystawienia odpowiedzi OCSP") + ": "
                        + dateFormat.format(ocspRef.getOCSPIdentifier().getProducedAt()) + ",\n");
                String algo = "";
                // The XML-DSig SHA-1 digest URI is shortened to SHA1; any other algorithm URI is
                // shown whole.
                if (ocspRef.getDigestAlgAndValue().getDigestMethod().getAlgorithm()
                        .equals("http://www.w3.org/2000/09/xmldsig#sha1")) {
                    algo = "SHA1";
                } else {
                    algo = ocspRef.getDigestAlgAndValue().getDigestMethod().getAlgorithm();
                }
                builder.append(bundle.getString("Algorytm skrótu") + ": " + algo + ",\n");
                builder.append(bundle.getString("Skrót z odpowiedzi OCSP") + ": ");
                builder.append(TextHelper.addSpaces(
                        HexUtils.bytesToHex(ocspRef.getDigestAlgAndValue().getDigestValue()), 4));
                builder.append("\n\n");
            }
            result.add(new CertificateProperty(bundle.getString("completeRevocationRefs"), "",
                    builder.toString()));
        }
    }

    /**
     * Shows the XAdES attribute certificate refs as comma-separated lines of issuer, serial and
     * digest method URI, in one entry.
     */
    protected void addAttributeCertificateRefs(List<CertificateProperty> result,
                                               UnsignedSignatureProperties unagsignedSignatureProperties, ResourceBundle bundle) {
        if (unagsignedSignatureProperties.getAttributeCertificateRefs() != null) {
            StringBuilder builder = new StringBuilder();
            List<CertIDImpl> refs = unagsignedSignatureProperties.getAttributeCertificateRefs().getCertRefs();
            for (CertIDImpl ref : refs) {
                builder.append(ref.getIssuerSerial().getIssuerName() + ",");
                // The serial is appended by string concatenation, so it appears in the number's
                // toString form, not the padded hex used by the other certificate reference
                // helpers.
                builder.append(ref.getIssuerSerial().getSerialNumber() + ",");
                builder.append(ref.getCertDigest().getDigestMethod().getAlgorithm() + "\n\n");
            }

            result.add(new CertificateProperty(bundle.getString("attributeCertificateRefs"), "",
                    builder.toString()));
        }
    }

    /**
     * Shows every certificate in the attribute authorities certificate values through its full
     * toString, separated by blank lines, in one entry.
     */
    protected void addAttrAuthoritiesCertValues(List<CertificateProperty> result,
                                                UnsignedSignatureProperties unsignedSignatureProperties, ResourceBundle bundle) {
        if (unsignedSignatureProperties.getAttrAuthoritiesCertValues() != null) {
            StringBuilder builder = new StringBuilder();
            List<EncapsulatedX509CertificateImpl> certificates = unsignedSignatureProperties
                    .getAttrAuthoritiesCertValues().getCertificates();
            for (EncapsulatedX509CertificateImpl certificate : certificates) {
                builder.append(certificate.getX509Certificate().toString() + "\n\n");
            }
            result.add(new CertificateProperty(bundle.getString("attrAuthoritiesCertValues"), "",
                    builder.toString()));
        }
    }

    /**
     * Shows the XAdES CompleteCertificateRefs as one entry with a numbered block per reference:
     * issuer, padded hex serial and, when a digest is present, algorithm and spaced digest.
     */
    protected void addCompleteCertificateRefsXAdES(List<CertificateProperty> result,
                                                   UnsignedSignatureProperties unsignedSignatureProperties, ResourceBundle bundle) {
        if (unsignedSignatureProperties.getCompleteCertificateRefs() != null) {
            StringBuilder builder = new StringBuilder();
            List<CertIDImpl> certRefs = unsignedSignatureProperties.getCompleteCertificateRefs()
                    .getCertRefs();
            int counter = 0;
            for (CertIDImpl certRef : certRefs) {
                builder.append("[" + (++counter) + "]" + bundle.getString("Odnośnik do certyfikatu")
                        + ":\n");
                builder.append(bundle.getString("Wystawca") + ": "
                        + certRef.getIssuerSerial().getIssuerName() + "\n");
                String serialNumber = HexUtils.biToHex(certRef.getIssuerSerial().getSerialNumber())
                        .toUpperCase();
                // Same even-length padding as the signing certificate helpers, so ABC becomes 0ABC
                // before spacing.
                if ((serialNumber.length() % 2) != 0) {
                    serialNumber = StringUtils.leftPad(serialNumber, serialNumber.length() + 1, '0');
                }
                serialNumber = TextHelper.addSpaces(serialNumber, 2);
                builder.append(bundle.getString("Numer seryjny") + ": " + serialNumber + "\n");
                String digestAlgo = "";
                byte[] digestVal = null;
                digestVal = certRef.getCertDigest().getDigestValue();
                if (digestVal != null) {
                    // The XML-DSig SHA-1 URI is shortened to SHA1; other algorithm URIs are
                    // printed whole.
                    if (certRef.getCertDigest().getDigestMethod().getAlgorithm()
                            .equals("http://www.w3.org/2000/09/xmldsig#sha1")) {
                        digestAlgo = "SHA1";
                    } else {
                        digestAlgo = certRef.getCertDigest().getDigestMethod().getAlgorithm();
                    }
                    builder.append(bundle.getString("Algorytm skrótu") + ": " + digestAlgo + "\n");
                    builder.append(bundle.getString("Skrót z certyfikatu") + ": ");
                    builder.append(TextHelper.addSpaces(HexUtils.bytesToHex(digestVal), 4) + "\n");
                }
                builder.append("\n\n");
            }

            result.add(new CertificateProperty(bundle.getString("completeCertificateRefs"), "",
                    builder.toString()));
        }
    }

    /**
     * Shows the XAdES CertificateValues as a numbered list of issuer, subject and serial, and
     * attaches the IAIK certificates themselves to the entry with the certValues OID.
     */
    protected void addCertificateValuesXAdES(List<CertificateProperty> result,
                                             UnsignedSignatureProperties unsignedSignatureProperties, ResourceBundle bundle) {
        if (unsignedSignatureProperties.getCertificateValues() != null) {
            StringBuilder builder = new StringBuilder();
            List<EncapsulatedX509CertificateImpl> certValues =
                    unsignedSignatureProperties.getCertificateValues().getCertificates();
            int counter = 0;

            List<X509Certificate> certificates = new ArrayList<X509Certificate>();
            for (EncapsulatedX509CertificateImpl ecert : certValues) {
                iaik.x509.X509Certificate x509Cert = null;
                try {
                    // Each certificate is converted to IAIK's X509Certificate; only conversions
                    // that succeed go into the list attached to the entry, so that list can be
                    // shorter than the numbered text.
                    x509Cert = CertificateConverter.convert(ecert.getX509Certificate());
                    certificates.add(x509Cert);
                } catch (CertificateException e) {
                    logger.error("Błąd konwersji certyfikatu", e);
                }
                builder.append("[" + (++counter) + "]" +
                        bundle.getString("Certyfikat") + ":\n");
                String issuer = CertificateProperties.buildIssuerInfo(x509Cert);
                String subject = CertificateProperties.buildSubjectInfo(x509Cert);
                builder.append(bundle.getString("Wystawca") + ": " + issuer + "\n");
                builder.append(bundle.getString("Podmiot") + ": " + subject + "\n");
                builder.append(
                        bundle.getString("Numer seryjny") + ": " +
                                CertificateStrings.getSerialNumberString(x509Cert) + "\n\n");
            }

            final CertificateProperty prop = new CertificateProperty(bundle.getString("certificateValues"), "", builder.toString());
            // The certValues OID and the certificate list let a consumer reach the certificates
            // without parsing the text.
            prop.setOid(OidRegistry.id_aa_ets_certValues);
            prop.setValue(certificates);
            result.add(prop);
        }
    }

    /**
     * Adds one entry per unsigned SignatureTimeStamp, with the localized timeStamp label, hex
     * text, the timeStampToken OID and raw bytes.
     */
    protected void addSignatureTimeStampsTokensXAdES(List<CertificateProperty> result,
                                                            UnsignedSignatureProperties unsignedSignatureProperties, ResourceBundle bundle) {
        List<SignatureTimeStamp> signatureTimeStamps = unsignedSignatureProperties.getSignatureTimeStamps();
        if (signatureTimeStamps != null) {
            for (final SignatureTimeStamp signatureTimeStamp : signatureTimeStamps) {
                try {
                    TSPTimeStampToken timeStampToken = (TSPTimeStampToken) signatureTimeStamp
                            .getTimeStampToken();
                    // The token's DER is re-read as an IAIK TimeStampToken so it has the same form
                    // as the CAdES time stamp entries.
                    TimeStampToken token = new TimeStampToken(timeStampToken.getDEREncoded());
                    String value = HexUtils.bytesToHex(token.getEncoded());
                    CertificateProperty prop = new CertificateProperty(bundle.getString("timeStamp"),
                            value, 5);
                    prop.setOid(ObjectID.timeStampToken);
                    prop.setByteValue(token.getEncoded());
                    result.add(prop);
                } catch (Exception e) {
                    // A failing stamp becomes a placeholder entry with a localized message and the
                    // loop continues.
                    logger.error("Błąd pobierania informacji o znacznikach czasu", e);
                    result.add(new CertificateProperty(bundle.getString("timeStamp"),
                            bundle.getString("Błąd pobierania informacji o znaczniku czasu"),
                            5));
                }
            }
        }
    }

    /**
     * Adds one entry per refs time stamp; the list holds both RefsOnlyTimeStamp and
     * SigAndRefsTimeStamp objects, told apart by instanceof to pick the token and the label.
     */
    protected void addRefsTimeStampsTokensXAdES(List<CertificateProperty> result,
                                                       UnsignedSignatureProperties unsignedSignatureProperties, ResourceBundle bundle) {
        List refsTimeStamps = unsignedSignatureProperties.getRefsTimeStamps();
        if (refsTimeStamps != null) {
            for (final Object refsTimeStamp : refsTimeStamps) {
                TSPTimeStampToken timeStampToken = null;
                // Anything that is not a RefsOnlyTimeStamp is cast to SigAndRefsTimeStamp. These
                // casts are outside the try, so only failures in the parsing below become
                // placeholder entries.
                if (refsTimeStamp instanceof RefsOnlyTimeStamp) {
                    timeStampToken =
                            (TSPTimeStampToken) ((RefsOnlyTimeStamp) refsTimeStamp)
                                    .getTimeStampToken();
                } else {
                    timeStampToken =
                            (TSPTimeStampToken) ((SigAndRefsTimeStamp) refsTimeStamp)
                                    .getTimeStampToken();
                }
                String description = null;
                if (refsTimeStamp instanceof RefsOnlyTimeStamp) {
                    description = bundle.getString("refTimeStamp");
                } else {
                    description = bundle.getString("sigAndRefTimeStamp");
                }
                try {
                    // The token is re-read from its DER, as in the other XAdES time stamp helpers.
                    TimeStampToken token = new TimeStampToken(timeStampToken.getDEREncoded());
                    String value = HexUtils.bytesToHex(token.getEncoded());

                    CertificateProperty prop = new CertificateProperty(description,
                            value, 5);
                    prop.setOid(ObjectID.timeStampToken);
                    prop.setByteValue(token.getEncoded());
                    result.add(prop);

                } catch (Exception e) {
                    logger.error("Błąd pobierania informacji o znacznikach czasu", e);
                    result.add(new CertificateProperty(description,
                            bundle.getString("Błąd pobierania informacji o znaczniku czasu"),
                            5));
                }
            }
        }
    }

    /**
     * Adds one entry per ArchiveTimeStamp with the archTimeStamp label, hex text, the
     * timeStampToken OID and raw bytes.
     */
    protected void addArchiveTimeStampsTokensXAdES(List<CertificateProperty> result,
                                                   UnsignedSignatureProperties unsignedSignatureProperties, ResourceBundle bundle) {
        List<ArchiveTimeStamp> archiveTimeStamps = unsignedSignatureProperties.getArchiveTimeStamps();
        if (archiveTimeStamps != null) {
            for (final ArchiveTimeStamp archiveTimeStamp : archiveTimeStamps) {
                try {
                    TSPTimeStampToken timeStampToken = (TSPTimeStampToken) archiveTimeStamp
                            .getTimeStampToken();
                    TimeStampToken token = new TimeStampToken(timeStampToken.getDEREncoded());
                    String value = HexUtils.bytesToHex(token.getEncoded());
                    CertificateProperty prop = new CertificateProperty(bundle.getString("archTimeStamp"),
                            value, 5);
                    prop.setOid(ObjectID.timeStampToken);
                    prop.setByteValue(token.getEncoded());
                    result.add(prop);
                } catch (Exception e) {
                    // A failing stamp becomes a placeholder entry and the loop continues.
                    logger.error("Błąd pobierania informacji o znacznikach czasu", e);
                    result.add(new CertificateProperty(bundle.getString("archTimeStamp"), bundle.
                            getString("Błąd pobierania informacji o znaczniku czasu"), 5));
                }
            }
        }
    }



    /**
     * Lists the unsigned attributes of a CAdES signer.
     */
    public List<CertificateProperty> parseCAdESUnsignedProperties(SignerInfo signerInfo, Locale
            locale) {
        // A null locale falls back to the JVM default.
        if (locale == null) {
            locale = Locale.getDefault();
        }
        ResourceBundle bundle = ResourceBundle.getBundle(bundleName, locale);
        ArrayList<CertificateProperty> result = new ArrayList<CertificateProperty>();
        // Walks timeStampNames in insertion order and calls addTimeStampsTokensETSI with each OID
        // and its label key, so time stamps come first, grouped by type.
        Iterator<ObjectID> it = timeStampNames.keySet().iterator();
        ObjectID id = null;
        while (it.hasNext()) {
            id = it.next();
            addTimeStampsTokensETSI(result, id, timeStampNames.get(id), signerInfo, bundle);
        }
        // The fixed order of these helpers is the display order; the catch-all for unknown
        // attributes runs last.
        addCertificateValuesETSI(result, signerInfo, bundle);
        addRevocationValuesETSI(result, signerInfo, bundle);
        addCompleteCertificateRefsETSI(result, signerInfo, bundle);
        addCompleteRevocationRefsETSI(result, signerInfo, bundle);
        addCounterSignaturesETSI(result, signerInfo, bundle);
        addOtherUnsignedPropsETSI(result, signerInfo, bundle);
        return result;
    }

    /**
     * Convenience overload that always uses the JVM default locale.
     */
    public List<CertificateProperty> parseCAdESUnsignedProperties(SignerInfo signerInfo) {
        return parseCAdESUnsignedProperties(signerInfo, Locale.getDefault());
    }

    /**
     * Shows every unsigned attribute value whose type is neither a time stamp OID in
     * timeStampNames nor in unsignedAttributeIds, as spaced hex cut to 128 bytes, labelled with
     * the dotted type and kind 7.
     */
    protected void addOtherUnsignedPropsETSI(List<CertificateProperty> result, SignerInfo signerInfo, ResourceBundle bundle) {
        Attribute[] otherUnsignedProps = signerInfo.getUnsignedAttributes();
        if (otherUnsignedProps != null) {
            for (Attribute otherUnsignedProp : otherUnsignedProps) {
                AttributeValue[] attributes = null;
                try {
                    // An attribute whose values cannot be read is logged and skipped as a whole.
                    attributes = otherUnsignedProp.getAttributeValues();
                }
                catch (CodingException e) {
                    logger.error("Błąd pobierania wartości nieznanych atrybutów niepodpisanych", e);
                    continue;
                }
                for (AttributeValue attr : attributes) {

                    // The type is checked against the time stamp OIDs and then against
                    // unsignedAttributeIds; a match in either marks the value as known.
                    boolean unknown = true;
                    Iterator<ObjectID> it = timeStampNames.keySet().iterator();
                    ObjectID oid = null;
                    while (it.hasNext()) {
                        oid = it.next();
                        if (attr.getAttributeType().equals(oid))
                            unknown = false;
                    }

                    for (ObjectID oid2 : unsignedAttributeIds) {
                        if (attr.getAttributeType().equals(oid2))
                            unknown = false;
                    }
                    if (unknown) {
                        String name = "";
                        int tailLen = 0;
                        try {
                            // The value is DER-encoded again, so the hex includes its tag and
                            // length bytes.
                            byte[] value = DerCoder.encode(attr.toASN1Object());


                            int maxLen = 128;
                            // Example: a 300-byte encoding keeps its first 128 bytes and sets
                            // tailLen to 172, which is later written into the skip message.
                            if (value.length > maxLen) {
                                tailLen = value.length - maxLen;
                                byte[] newValue = new byte[maxLen];
                                System.arraycopy(value, 0, newValue, 0, maxLen);
                                value = newValue;
                            }

                            name = HexUtils.bytesToHex(value);
                        } catch (CodingException e) {
                            // On failure name stays empty and the length check below adds no
                            // entry, so the value is only logged.
                            logger.error("Błąd pobierania wartości nieznanego atrybutu niepodpisanego", e);
                        }
                        if (name.length() > 0) {
                            String hexValue = TextHelper.addSpaces(name, 2);
                            // The skip notice is added only when bytes were cut off, with the
                            // percent sign replaced by the count.
                            if (tailLen > 0)	{
                                 hexValue = hexValue
                                        + " "
                                        + bundle.getString("skip.other.attribute.bytes").replace(
                                        "%", Integer.toString(tailLen));
                            }
                            name = hexValue;
                            result.add(new CertificateProperty(attr.getAttributeType().getID(),
                                    name, 7));
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds one kind 5 entry per unsigned attribute with the given time stamp OID, labelled by the
     * bundle key passed from timeStampNames, with hex text, the timeStampToken OID and raw bytes.
     */
    protected void addTimeStampsTokensETSI(List<CertificateProperty> result,
                                                  ObjectID timeStampId, String attrName, SignerInfo signerInfo, ResourceBundle bundle) {
        Attribute[] timeStamps = signerInfo.getUnsignedAttributes(timeStampId);
        if (timeStamps != null) {

            for (final Attribute timeStamp : timeStamps) {
                try {
                    // The attribute value is parsed directly as a TimeStampToken; any failure is
                    // caught by the broad catch below.
                    TimeStampToken token = new TimeStampToken(timeStamp.getAttributeValue().toASN1Object());
                    String value = "";

                    value += HexUtils.bytesToHex(token.getEncoded());
                    CertificateProperty prop = new CertificateProperty(bundle.getString(attrName),
                            value, 5);
                    prop.setOid(ObjectID.timeStampToken);
                    prop.setByteValue(token.getEncoded());
                    result.add(prop);

                } catch (Exception e) {
                    logger.error("Błąd pobierania informacji o znaczniku czasu", e);
                    // On failure the exception message fills both the value and the detail column,
                    // under the same label.
                    result.add(new CertificateProperty(bundle.getString(attrName),
                            e.getMessage(), e.getMessage(), 5));
                }
            }
        }
    }

    /**
     * Shows the certValues unsigned attribute as a numbered list of issuer, subject and serial,
     * and attaches the certificates as a list with the certValues OID.
     */
    protected void addCertificateValuesETSI(List<CertificateProperty> result, SignerInfo signerInfo, ResourceBundle bundle) {
        Attribute certValuesAttr = signerInfo.getUnsignedAttribute(OidRegistry.id_aa_ets_certValues);
        CertificateValues certValues = null;
        StringBuilder builder = new StringBuilder();
        if (certValuesAttr != null) {
            try {
                // If the attribute cannot be decoded, the method returns without adding any entry.
                certValues = new CertificateValues(certValuesAttr.getAttributeValue().toASN1Object());
            } catch (CodingException e) {
                logger.error("Błąd pobierania wartości do listy certyfikatów", e);
                return;
            }
            X509Certificate[] certificates = null;
            try {
                // If the certificates cannot be extracted, they stay null and no entry is added.
                certificates = certValues.getCertificates();
            } catch (CertificateException e) {
                logger.error("Błąd pobierania certyfikatów do listy certyfikatów", e);
            }
            if (certificates != null) {
                int counter = 0;
                for (X509Certificate certificate : certificates) {
                    builder.append("[" + (++counter) + "]"
                            + bundle.getString("Certyfikat") + ":\n");
                    String issuer = CertificateProperties.buildIssuerInfo(certificate);
                    String subject = CertificateProperties.buildSubjectInfo(certificate);
                    builder.append(bundle.getString("Wystawca") + ": " + issuer + "\n");
                    builder.append(bundle.getString("Podmiot") + ": " + subject + "\n");
                    builder.append(
                            bundle.getString("Numer seryjny") + ": " +
                                    CertificateStrings.getSerialNumberString(certificate) + "\n\n");
                }
                CertificateProperty prop = new CertificateProperty(bundle.getString("certificateValues"), "",
                        builder.toString(), 7);
                prop.setOid(OidRegistry.id_aa_ets_certValues);
                // Arrays.asList gives a fixed-size list view backed by the certificate array.
                prop.setValue(Arrays.asList(certificates));
                result.add(prop);
            }
        }
    }

    /**
     * Shows the revocationRefs unsigned attribute as one entry: the OCSP reference groups first,
     * then the CRL reference groups, each non-empty group with its own header and numbering from
     * 1.
     */
    protected void addCompleteRevocationRefsETSI(List<CertificateProperty> result, SignerInfo signerInfo, ResourceBundle bundle) {
        Attribute revocationRefs = signerInfo
                .getUnsignedAttribute(OidRegistry.id_aa_ets_revocationRefs);
        CompleteRevocationRefs compRevRefs = null;
        StringBuilder builder = new StringBuilder();
        if (revocationRefs != null) {
            try {
                // A decoding failure is logged and nothing is added.
                compRevRefs = new CompleteRevocationRefs(revocationRefs.getAttributeValue().toASN1Object());
            } catch (CodingException e) {
                logger.error("Błąd pobierania kompletnej listy odnosników do unieważnień", e);
                return;
            }
            List<Collection<CrlIdentifier>> crlIdsList = compRevRefs.getCRLRefs();
            List<Collection<OcspIdentifier>> ocspIdsList = compRevRefs.getOCSPRefs();
            for (Collection<OcspIdentifier> ocspIds : ocspIdsList) {
                // Empty groups are skipped, so no header appears without references under it.
                if (ocspIds.size() > 0) {
                    int counter = 0;
                    builder.append(bundle.getString("Odnośnik do statusów unieważnień") + ":\n");
                    for (OcspIdentifier ocspId : ocspIds) {
                        builder.append(
                                "[" + (++counter) + "]" + bundle.getString("Odpowiedź OCSP") + ":\n");
                        builder.append(bundle.getString("Wystawca") + ": ");
                        try {
                            // The responder is shown by name, or by its key hash in hex when it
                            // has no name.
                            Name responderId = ocspId.getResponderID().getName();
                            byte[] keyHash = ocspId.getResponderID().getKeyHash();
                            if (responderId != null) {
                                builder.append(responderId.getName() + "\n");
                            } else {
                                builder.append(HexUtils.bytesToHex(keyHash) + "\n");
                            }
                        } catch (CodingException e) {
                            logger.error("Błąd pobierania danych wystawcy odpowiedzi OCSP", e);
                            builder.append(e + "\n");
                        }

                        // The production time is printed through getValue, not the shared
                        // formatter.
                        builder.append(bundle.getString("Data wystawienia odpowiedzi OCSP") + ": "
                                + ocspId.getProducedAt().getValue() + "\n");
                        String value = "";
                        try {
                            // The sha1 algorithm line is written before the hash is read, so if
                            // reading the hash fails the line remains without a hash line after
                            // it.
                            builder.append(
                                    bundle.getString("Algorytm skrótu") + ": " + "sha1" + "\n");
                            value = HexUtils.bytesToHex(ocspId.getSha1HashValue());
                            builder.append(bundle.getString("Skrót z odpowiedzi OCSP") + ": ");
                            builder.append(TextHelper.addSpaces(value, 4));
                            builder.append("\n");
                        } catch (CodingException e) {
                            logger.error("Błąd pobierania wartości skrótu dla odpowiedzi OCSP", e);
                        }
                    }
                    builder.append("\n");
                }
            }

            for (Collection<CrlIdentifier> crlIds : crlIdsList) {
                if (crlIds.size() <= 0) {
                    continue;
                }
                int counter = 0;
                builder.append(bundle.getString("Odnośnik do statusów unieważnień") + ":\n");

                for (CrlIdentifier crlId : crlIds) {
                    builder.append("[" + (++counter) + "]" + bundle.getString("Lista CRL") + ":\n");
                    byte[] value = null;
                    try {
                        // A CRL reference shows its SHA-1 hash when available; otherwise it tries
                        // the other hash and its algorithm; with neither, only the numbered header
                        // line is written.
                        value = crlId.getSha1HashValue();
                    } catch (Exception e) {
                        logger.error("Błąd pobierania skrótu sha1 z CRL", e);
                    }
                    if (value != null) {
                        builder.append(
                                bundle.getString("Algorytm skrótu") + ": " + "sha1" + "\n");
                        builder.append(bundle.getString("Skrót z CRL") + ": ");
                        builder.append(TextHelper.addSpaces(HexUtils.bytesToHex(value), 4) + "\n");

                    } else {
                        try {
                            value = crlId.getOtherHashValue();
                        } catch (CodingException e) {
                            logger.error("Błąd pobierania innego skrótu dla CRL", e);
                        }
                        if (value != null) {
                            builder.append(bundle.getString("Algorytm skrótu") + ": "
                                    + crlId.getOtherHashAlgorithm() + "\n");
                            builder.append(bundle.getString("Skrót z CRL") + ": ");
                            builder.append(TextHelper.addSpaces(HexUtils.bytesToHex(value), 4) + "\n");
                        }
                    }
                }
                builder.append("\n");
            }
            // The entry is added whenever the attribute decoded, even if every group was empty and
            // the text is blank.
            result.add(new CertificateProperty(bundle
                    .getString("completeRevocationRefs"), "", builder.toString(),
                    7));
        }
    }

    /**
     * Shows the certificaterefs unsigned attribute as one entry with a numbered block per
     * OtherCertId: issuer names, padded serial and a SHA-1 or other hash.
     */
    protected void addCompleteCertificateRefsETSI(List<CertificateProperty> result, SignerInfo signerInfo, ResourceBundle bundle) {
        Attribute refsAttr = signerInfo.getUnsignedAttribute(OidRegistry.id_aa_ets_certificaterefs);
        CompleteCertificateRefs certRefs = null;
        StringBuilder builder = new StringBuilder();
        if (refsAttr != null) {
            Collection refs = null;
            try {
                certRefs = new CompleteCertificateRefs(refsAttr.getAttributeValue().toASN1Object());
                // If decoding fails, refs stays null and no entry is added.
                refs = certRefs.getCertificateRefs();
            } catch (CodingException e) {
                logger.error("Błąd pobierania wartości odnośników dla "
                        + "kompletnej listy odnośników do certyfikatów", e);
            }
            if (refs != null) {
                int counter = 0;
                for (Object ref2 : refs) {
                    // The collection is raw, so each element is cast to OtherCertId.
                    OtherCertId ref = (OtherCertId) ref2;
                    builder.append(
                            "[" + (++counter) + "]" + bundle.getString("Odnośnik do certyfikatu")
                                    + ":\n");
                    IssuerSerial issuerSerial = ref.getIssuerSerial();
                    if (issuerSerial != null) {
                        GeneralName[] names = issuerSerial.getIssuer().getNames(
                                GeneralName.directoryName);
                        // Unlike the signing certificate layout, the issuer label is repeated
                        // before each directoryName.
                        for (GeneralName name : names) {
                            builder.append((bundle.getString("Wystawca") + ": " + name.getName()) + "\n");
                        }
                        String serialNumber = HexUtils.biToHex(issuerSerial.getSerialNumber())
                                .toUpperCase();
                        // Same even-length padding as elsewhere: a hex serial ABC becomes 0ABC.
                        if ((serialNumber.length() % 2) != 0) {
                            serialNumber = StringUtils.leftPad(serialNumber, serialNumber.length()
                                    + 1, '0');
                        }
                        serialNumber = TextHelper.addSpaces(serialNumber, 2);
                        builder.append(bundle.getString("Numer seryjny") + ": " + serialNumber + "\n");
                    }
                    byte[] hashValue = null;

                    try {
                        // The SHA-1 hash is preferred; the other hash and its algorithm are used
                        // only when no SHA-1 value could be read.
                        hashValue = ref.getSha1HashValue();
                    } catch (CodingException e) {
                        logger.error("Błąd pobierania skrótu sha1 certyfikatu", e);
                    }

                    if (hashValue != null) {
                        builder.append(bundle.getString("Algorytm skrótu") + ": "
                                + "sha1" +  "\n");
                        builder.append(bundle.getString("Skrót z certyfikatu") + ": ");
                        String value = HexUtils.bytesToHex(hashValue);
                        builder.append(TextHelper.addSpaces(value, 4) + "\n");
                    } else {
                        try {
                            hashValue = ref.getOtherHashValue();
                        } catch (CodingException e) {
                            logger.error("Błąd pobierania innego skrótu dla certyfikatu", e);
                        }
                        if (hashValue != null) {
                            builder.append(bundle.getString("Algorytm skrótu") + ": "
                                    + ref.getOtherHashAlgorithm() + "\n");
                            builder.append(bundle.getString("Skrót z certyfikatu") + ": ");
                            String value = HexUtils.bytesToHex(hashValue);
                            builder.append(TextHelper.addSpaces(value, 4) + "\n");
                        }
                    }
                    builder.append("\n");
                }
                result.add(new CertificateProperty(bundle.getString("completeCertificateRefs"), "",
                        builder.toString(), 7));
            }
        }
    }

    /**
     * Formats a RevocationValues object as text shared by the signed revocationInfoArchival and
     * the unsigned revocation values: numbered OCSP responses with responder and production time,
     * then numbered CRLs with issuer, number, validity, version and algorithm. A null input gives
     * an empty string.
     */
    protected String generateRevocationValueString(RevocationValues revVals,
                                                   ResourceBundle bundle) {
        StringBuffer buffer = new StringBuffer();
        if (revVals == null) {
            return buffer.toString();
        }
        Vector<BasicOCSPResponse> basicOCSPs = revVals.getOCSPs();
        int ocspsCount = 0;
        if (basicOCSPs != null) {
            for (BasicOCSPResponse basicResponse : basicOCSPs) {
                buffer.append("[").append(++ocspsCount).append("]")
                        .append(bundle.getString("Odpowiedź OCSP")).append(":\n");
                // The responder is shown by name, or by its key hash in hex when it has no name.
                Name issuer = basicResponse.getResponderID().getName();
                byte[] keyHash = basicResponse.getResponderID().getKeyHash();
                if (issuer != null) {
                    buffer.append(bundle.getString("Wystawca")).append(": ").append(issuer)
                            .append("\n");
                } else {
                    buffer.append(bundle.getString("Wystawca")).append(": ")
                            .append(HexUtils.bytesToHex(keyHash)).append("\n");
                }
                final Date producedAt = basicResponse.getProducedAt();
                buffer.append(
                        bundle.getString("Data wystawienia odpowiedzi OCSP")).append(
                        ": ").append(dateFormat.format(producedAt)).append("\n\n");
            }
        }
        Vector<X509CRL> crls = revVals.getCRLs();
        // The CRL counter is separate, so CRLs are numbered from 1 after the OCSP responses.
        int crlsCount = 0;
        if (crls != null) {
            for (X509CRL crl : crls) {
                buffer.append("[").append(++crlsCount).append("]")
                        .append(bundle.getString("Lista CRL")).append(":\n");
                buffer.append(bundle.getString("Wystawca")).append(": ")
                        .append(crl.getIssuerDN()).append(",\n");
                try {
                    // When the CRLNumber extension is absent the number line is left out; when
                    // reading it fails the exception text takes its place.
                    CRLNumber crlNum = (CRLNumber) crl.getExtension(CRLNumber.oid);
                    if (crlNum != null) {
                        buffer.append(bundle.getString("Numer seryjny")).append(": ")
                                .append(TextHelper.addSpaces(HexUtils.biToHex(
                                        crlNum.getCRLNumber()).toUpperCase(), 2)).append(",\n");
                    }
                } catch (X509ExtensionInitException e) {
                    logger.error("Błąd pobierania numeru seryjnego listy CRL", e);
                    buffer.append(bundle.getString("Numer seryjny")).append(": ").append(e)
                            .append(",\n");
                }
                // Both update times go through the shared formatter, in the JVM default time zone.
                buffer.append(bundle.getString("Wazna od")).append(": ")
                        .append(dateFormat.format(crl.getThisUpdate())).append(",\n");
                buffer.append(bundle.getString("Wazna do")).append(": ")
                        .append(dateFormat.format(crl.getNextUpdate())).append(",\n");
                buffer.append(bundle.getString("Wersja")).append(": ").append(crl.getVersion()).append(",\n");
                buffer.append(bundle.getString("Algorytm")).append(": ")
                        .append(crl.getSigAlgName()).append("\n\n");
            }
        }
        return buffer.toString();
    }

    /**
     * Decodes the single revocationValues unsigned attribute and formats it with
     * generateRevocationValueString, the same way as the signed revocation archival attribute.
     */
    protected void addRevocationValuesETSI(List<CertificateProperty> result, SignerInfo signerInfo, ResourceBundle bundle) {
        Attribute revValuesAttr = signerInfo
                .getUnsignedAttribute(OidRegistry.id_aa_ets_revocationValues);
        RevocationValues revVals = null;
        if (revValuesAttr != null) {
            try {
                revVals = new RevocationValues();
                revVals.decode(revValuesAttr.getAttributeValue().toASN1Object());

            } catch (CodingException e) {
                // On a decoding failure the raw attribute text becomes the entry, and nulling
                // revVals stops the success branch from adding another.
                logger.error("Błąd pobierania wartości odnośników do unieważnień", e);
                result.add(new CertificateProperty(bundle.getString("revocationValues"), "",
                        revValuesAttr.toString(), 7));
                revVals = null;
            }
            if (revVals != null) {
                String value = generateRevocationValueString(revVals, bundle);
                result.add(new CertificateProperty(bundle.getString("revocationValues"), "", value,
                        7));
            }
        }
    }

    /**
     * Shows each countersignature unsigned attribute as spaced hex of its DER-encoded value,
     * without parsing the nested signer.
     */
    protected void addCounterSignaturesETSI(List<CertificateProperty> result, SignerInfo signerInfo, ResourceBundle bundle) {

        Attribute[] counterSignatures = signerInfo.getUnsignedAttributes(OidRegistry.countersignature);
        if (counterSignatures != null) {
            for (final Attribute counterSignature : counterSignatures) {
                AttributeValue counterSignatureValue = null;
                try {
                    counterSignatureValue = counterSignature.getAttributeValue();
                    String value = "";
                    try {
                        // If encoding fails, value stays empty and the length check below adds no
                        // entry for that attribute.
                        value = HexUtils.bytesToHex(DerCoder.encode(counterSignatureValue.toASN1Object()));
                    } catch (CodingException e) {
                        logger.error("Błąd pobierania wartości binarnej kontrasygnaty", e);
                    }
                    if (value.length() > 0)	{
                        value = TextHelper.addSpaces(value, 2);
                        result.add(new CertificateProperty(bundle.getString("countersignature"),
                                value, 7));
                    }
                } catch (CodingException e) {
                    logger.error("Błąd pobiernia kontrasygnaty", e);
                }
            }
        }
    }


}
