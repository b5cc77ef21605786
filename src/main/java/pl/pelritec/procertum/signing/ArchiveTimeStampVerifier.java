/*
 * Verifies CAdES signatures in the ES-A archive format on top of the inherited ES-X-Long checks,
 * and then stamps the signature with one more archive time-stamp. The verify entry point runs the
 * base verification first. It then checks any archive time-stamps already present by recomputing
 * the archive digest in computeArchiveDigest and comparing it with each token's message imprint.
 * Next it re-checks the signature, ESC and CertCRL time-stamps against the date from
 * getFirstArchiveTimeStampDate. Finally it adds a new archive time-stamp. The signer is passed as
 * Object and is handled by instanceof as either a SignerInfo or a CounterSignature. The methods
 * share the inherited signaturePolicy, verifyQualified and verifyProperties.
 */
package pl.pelritec.procertum.signing;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CounterSignature;
import iaik.smime.attributes.SignatureTimeStampToken;
import iaik.tsp.TimeStampToken;
import iaik.tsp.TspVerificationException;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.security.DigestOutputStream;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.ProviderException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.io.output.NullOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pki.signpolicy.SignPolicyHash;
import pl.pelritec.procertum.OidRegistry;
import pl.pelritec.procertum.VerificationProperties;
import pl.pelritec.procertum.clide.Asn1Utils;
import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.ErrorCode;
import pl.pelritec.procertum.timestamp.TimeStampSignerCertificates;
import pl.pelritec.procertum.util.HexUtils;
import pl.pelritec.procertum.util.TimestampTokens;
import pl.pelritec.procertum.util.cert.CertificateStrings;

/**
 * Klasa realizująca weryfikację podpisu spełniającego warunki formatu profilu
 * ES-A (ArchiveTimeStamp).
 */
class ArchiveTimeStampVerifier extends EsXLongVerifier
{

    /** Logger. */
    private static final Logger logger = LoggerFactory.getLogger(ArchiveTimeStampVerifier.class);

    /**
     * Tworzy weryfikator podpisu w formacie ES-A.
     * 
     * @param verifyQualified
     *            czy przeprowadzić weryfikację kwalifikowaną
     * @param verifyProperties
     *            szczegóły weryfikacji
     */
    ArchiveTimeStampVerifier(final boolean verifyQualified, final VerificationProperties verifyProperties) {
        // Hands the qualified flag and properties to the base verifier and fixes the format to
        // SignatureFormat.ES_A; the trailing false is passed to the base class as it stands.
        super(verifyQualified, verifyProperties, SignatureFormat.ES_A, false);
    }

    /**
     * Funkcja weryfikuje poprawność elementu SignedData formatu CAdES w formacie
     * ES-A i dodaje do podpisu atrybut ArchiveTimeStamp.
     * 
     * @param signedData
     *            element SignedData formatu CAdES.
     * @param signer
     *            element SignerInfo lub CounterSignature, dla którego należy
     *            przeprowadzić weryfikację.
     * @param eContent
     *            przekazywany do weryfikacji w klasie bazowej.
     * @param signerCertificate
     *            certyfikat podpisującego.
     * @param digest
     *            algorytm skrótu używany do weryfikacji.
     */
    @Override
    @SneakyThrows
    public void verify(final SignedDataStream signedData, final Object signer, final Object eContent,
                       final X509Certificate signerCertificate, final MessageDigest digest) {
        // The archive steps below run only after the inherited verification returns; an exception
        // thrown there skips all of them.
        super.verify(signedData, signer, eContent, signerCertificate, digest);
        try {
            Attribute[] archiveAttrs = null;
            // A SignerInfo can filter its unsigned attributes by OID directly, while a
            // CounterSignature returns all of them and is filtered by type in the loop below. A
            // signer of any other type leaves archiveAttrs null, so the archive check is skipped.
            if (signer instanceof SignerInfo) {
                archiveAttrs = ((SignerInfo) signer).getUnsignedAttributes(OidRegistry.id_aa_ets_archiveTimestamp);
            } else if (signer instanceof CounterSignature) {
                Attribute[] attributes = ((CounterSignature) signer).getUnsignedAttributes();
                // A counter-signature without unsigned attributes leaves archiveAttrs null, which
                // the guard below treats the same as having no archive stamps.
                if (attributes != null) {
                    List<Attribute> filteredAttributes = new ArrayList<Attribute>();
                    for (int i = 0; i < attributes.length; i++) {
                        if (attributes[i].getType().equals(OidRegistry.id_aa_ets_archiveTimestamp))
                            filteredAttributes.add(attributes[i]);
                    }
                    archiveAttrs = filteredAttributes.toArray(new Attribute[filteredAttributes.size()]);
                }
            }
            // - jezeli istnieje atrybut archive-time-stamp:
            // - - wykonaj procedure weryfikacji podpisu w formacie
            // ArchiveTimeStamp
            if (archiveAttrs != null && archiveAttrs.length > 0) {
                // Existing archive stamps are verified before any date is derived from them. A
                // stamp whose digest or token signature fails throws here, before the later
                // certificate checks and before a new stamp is added. The new stamp is added last,
                // after all checks, so it never enters the digests recomputed during this call.
                verifyArchiveTimeStamps(signedData, signer, digest);
            }

            // - - - pobierz najstarsza date z atrybutow archive-time-stamp;
            Date archiveTSTDate = getFirstArchiveTimeStampDate(signer);

            // - - - zweryfikuj sign-timestamp z uwzglednieniem daty archive
            // time stamp
            verifySignatureTimeStamp(archiveTSTDate, signer);

            // - - - zweryfikuj ESC i CertCRL timestamp z uwzglednieniem daty
            // archive
            // time stamp
            verifyEscAndCertCrlTimeStamps(archiveTSTDate, signer);

            // - dodaj atrybut archive-time-stamp
            addArchiveTimeStampToken(signedData, signer, signaturePolicy, digest);

        } catch (InvalidKeyException e) {
            // Only these four exception types are wrapped, each as SignatureException2 with
            // EXTERNAL_EXCEPTION and the exception's simple name, after logging the signer
            // certificate's subject and serial number. Other checked exceptions from the helpers,
            // such as CodingException or CMSException, leave the method unwrapped through
            // @SneakyThrows.
            logger.error("Błąd podczas weryfikacji podpisu: "
                          + CertificateStrings.getSubjectAndSerialNumberString(signerCertificate));
            throw new SignatureException2(e, ErrorCode.EXTERNAL_EXCEPTION, "InvalidKeyException");
        } catch (KeyStoreException e) {
            logger.error("Błąd podczas weryfikacji podpisu: "
                          + CertificateStrings.getSubjectAndSerialNumberString(signerCertificate));
            throw new SignatureException2(e, ErrorCode.EXTERNAL_EXCEPTION, "KeyStoreException");
        } catch (NoSuchProviderException e) {
            logger.error("Błąd podczas weryfikacji podpisu: "
                          + CertificateStrings.getSubjectAndSerialNumberString(signerCertificate));
            throw new SignatureException2(e, ErrorCode.EXTERNAL_EXCEPTION, "NoSuchProviderException");

        } catch (NoSuchAlgorithmException e) {
            logger.error("Błąd podczas weryfikacji podpisu: "
                          + CertificateStrings.getSubjectAndSerialNumberString(signerCertificate));
            throw new SignatureException2(e, ErrorCode.EXTERNAL_EXCEPTION, "NoSuchAlgorithmException");
        }

    }

    /**
     * Re-checks every ESC time-stamp and then every CertCRL time-stamp on the signer. Each token
     * is parsed, its signing certificate is looked up, the token is checked against the inherited
     * signaturePolicy, and that certificate is verified with archiveTSTDate as the reference date.
     */
    private void verifyEscAndCertCrlTimeStamps(final Date archiveTSTDate, final Object signer)
            throws CodedException, InvalidKeyException, KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException {
        logger.debug("Weryfikacja elementu ESCTimeStamp i CertCRLTimeStamp");
        try {
            Attribute[] timestampAttrs = null;
            if (signer instanceof SignerInfo) {
                // Same OID-based selection as in verify: direct lookup for SignerInfo, manual
                // filtering by type for CounterSignature.
                timestampAttrs = ((SignerInfo) signer).getUnsignedAttributes(OidRegistry.id_aa_ets_escTimeStamp);
            } else if (signer instanceof CounterSignature) {
                Attribute[] attributes = ((CounterSignature) signer).getUnsignedAttributes();
                if (attributes != null) {
                    List<Attribute> filteredAttributes = new ArrayList<Attribute>();
                    for (int i = 0; i < attributes.length; i++) {
                        if (attributes[i].getType().equals(OidRegistry.id_aa_ets_escTimeStamp))
                            filteredAttributes.add(attributes[i]);
                    }
                    timestampAttrs = filteredAttributes.toArray(new Attribute[filteredAttributes.size()]);
                }
            }
            // - jezeli istnieje atrybut esc-time-stamp:
            // - - weryfikacja znacznika i certyfikatu jego wystawcy na date
            // archive time stamp

            if (timestampAttrs != null) {
                for (int i = 0; i < timestampAttrs.length; i++) {

                    AttributeValue attributeValue = timestampAttrs[i].getAttributeValue();
                    // The attribute value is re-parsed from its ASN.1 form. A malformed value
                    // raises a coding or parsing exception, which the catch blocks below convert.
                    TimeStampToken escTimeStamp = new TimeStampToken(attributeValue.toASN1Object());

                    java.security.cert.X509Certificate signingCertificate = TimeStampSignerCertificates
                                                                                    .getSigningCertificate(escTimeStamp);

                    // ESC tokens are checked with the qualified flag fixed to false, whereas the
                    // CertCRL tokens below pass the inherited verifyQualified to both checks.
                    SignaturePolicyValidator.checkTimeStampToken(signaturePolicy, false, escTimeStamp);

                    verifyTimeStampCertificate(signingCertificate, signaturePolicy, false, archiveTSTDate);
                }
            }

            // timestampAttrs is reused for the CertCRL pass; for either signer type it is
            // overwritten by the new lookup before the second loop reads it.
            if (signer instanceof SignerInfo) {
                timestampAttrs = ((SignerInfo) signer).getUnsignedAttributes(OidRegistry.id_aa_ets_certCRLTimestamp);
            } else if (signer instanceof CounterSignature) {
                Attribute[] attributes = ((CounterSignature) signer).getUnsignedAttributes();
                if (attributes != null) {
                    List<Attribute> filteredAttributes = new ArrayList<Attribute>();
                    for (int i = 0; i < attributes.length; i++) {
                        if (attributes[i].getType().equals(OidRegistry.id_aa_ets_certCRLTimestamp))
                            filteredAttributes.add(attributes[i]);
                    }
                    timestampAttrs = filteredAttributes.toArray(new Attribute[filteredAttributes.size()]);
                }
            }
            // - jezeli istnieje atrybut certcrl-time-stamp:
            // - - weryfikacja znacznika i certyfikatu jego wystawcy na date
            // archive time stamp
            if (timestampAttrs != null) {
                for (int i = 0; i < timestampAttrs.length; i++) {

                    AttributeValue attributeValue = timestampAttrs[i].getAttributeValue();
                    TimeStampToken certCrlTimeStamp = new TimeStampToken(attributeValue.toASN1Object());
                    java.security.cert.X509Certificate signingCertificate = TimeStampSignerCertificates
                                                                                    .getSigningCertificate(certCrlTimeStamp);
                    // Unlike the ESC pass, the policy check and the certificate check for CertCRL
                    // tokens follow the caller's qualified setting.
                    SignaturePolicyValidator.checkTimeStampToken(signaturePolicy, verifyQualified,
                                                                                               certCrlTimeStamp);
                    verifyTimeStampCertificate(signingCertificate, signaturePolicy, verifyQualified,
                                                                             archiveTSTDate);
                }
            }
        } catch (CodingException e) {
            // Each listed checked exception is logged with its stack trace and rethrown as
            // SignatureVerificationException, carrying EXTERNAL_EXCEPTION and the exception's full
            // class name. CodedException is not caught and propagates as thrown.
            logger.error("Błąd podczas weryfikacji ESCTimeStamp lub CertCRLTimeStamp", e);
            throw new SignatureVerificationException(ErrorCode.EXTERNAL_EXCEPTION, e.getClass()
                                                                                                              .getName());
        } catch (CMSParsingException e) {
            logger.error("Błąd podczas weryfikacji ESCTimeStamp lub CertCRLTimeStamp", e);
            throw new SignatureVerificationException(ErrorCode.EXTERNAL_EXCEPTION, e.getClass()
                                                                                                              .getName());
        } catch (IOException e) {
            logger.error("Błąd podczas weryfikacji ESCTimeStamp lub CertCRLTimeStamp", e);
            throw new SignatureVerificationException(ErrorCode.EXTERNAL_EXCEPTION, e.getClass()
                                                                                                              .getName());
        } catch (InvalidKeyException e) {
            logger.error("Błąd podczas weryfikacji ESCTimeStamp lub CertCRLTimeStamp", e);
            throw new SignatureVerificationException(ErrorCode.EXTERNAL_EXCEPTION, e.getClass()
                                                                                                              .getName());
        } catch (KeyStoreException e) {
            logger.error("Błąd podczas weryfikacji ESCTimeStamp lub CertCRLTimeStamp", e);
            throw new SignatureVerificationException(ErrorCode.EXTERNAL_EXCEPTION, e.getClass()
                                                                                                              .getName());
        } catch (NoSuchProviderException e) {
            logger.error("Błąd podczas weryfikacji ESCTimeStamp lub CertCRLTimeStamp", e);
            throw new SignatureVerificationException(ErrorCode.EXTERNAL_EXCEPTION, e.getClass()
                                                                                                              .getName());
        } catch (CertificateException e) {
            logger.error("Błąd podczas weryfikacji ESCTimeStamp lub CertCRLTimeStamp", e);
            throw new SignatureVerificationException(ErrorCode.EXTERNAL_EXCEPTION, e.getClass()
                                                                                                              .getName());
        } catch (NoSuchAlgorithmException e) {
            logger.error("Błąd podczas weryfikacji ESCTimeStamp lub CertCRLTimeStamp", e);
            throw new SignatureVerificationException(ErrorCode.EXTERNAL_EXCEPTION, e.getClass()
                                                                                                              .getName());
        }
        // Reached only when every ESC and CertCRL token passed both checks.
        logger.debug("Weryfikacja elementu ESCTimeStamp i CertCRLTimeStamp zakończona");
    }

    /**
     * Re-checks each signature time-stamp. The token is checked against signaturePolicy with
     * qualified false, and its signing certificate is verified with archiveTSTDate as the
     * reference date, so the certificate is judged at the archive date passed in by verify.
     */
    private void verifySignatureTimeStamp(final Date archiveTSTDate, final Object signer)
            throws CodedException, InvalidKeyException, KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException {
        logger.debug("Weryfikacja certyfikatu podpisującego SignatureTimeStamp");
        try {
            // Starting from an empty array rather than null lets the loop below run zero times
            // when the signer is of neither type or a counter-signature has no unsigned
            // attributes.
            Attribute[] tsAttrs = new Attribute[] {};
            if (signer instanceof SignerInfo) {
                tsAttrs = ((SignerInfo) signer).getUnsignedAttributes(OidRegistry.timeStampToken);
            } else if (signer instanceof CounterSignature) {
                Attribute[] attributes = ((CounterSignature) signer).getUnsignedAttributes();
                if (attributes != null) {
                    List<Attribute> filteredAttributes = new ArrayList<Attribute>();
                    for (int i = 0; i < attributes.length; i++) {
                        if (attributes[i].getType().equals(OidRegistry.timeStampToken))
                            filteredAttributes.add(attributes[i]);
                    }
                    tsAttrs = filteredAttributes.toArray(new Attribute[filteredAttributes.size()]);
                }
            }
            // Every matching attribute is checked; unlike verifyArchiveTimeStamp, this method does
            // not restrict the signer to one signature time-stamp.
            for (int j = 0; j < tsAttrs.length; j++) {
                AttributeValue attributeValue = tsAttrs[j].getAttributeValue();

                TimeStampToken tsToken = new TimeStampToken(attributeValue.toASN1Object());

                java.security.cert.X509Certificate signingCertificate = TimeStampSignerCertificates
                                                                                .getSigningCertificate(tsToken);

                // The qualified flag is fixed to false for signature time-stamps, independent of
                // verifyQualified.
                SignaturePolicyValidator.checkTimeStampToken(signaturePolicy, false, tsToken);

                verifyTimeStampCertificate(signingCertificate, signaturePolicy, false, archiveTSTDate);
            }
        } catch (CodingException e) {
            // Same wrapping as in verifyEscAndCertCrlTimeStamps: the log message differs, and the
            // error code and class-name detail are the same.
            logger.error("Błąd podczas weryfikacji znacznika czasu podpisu", e);
            throw new SignatureVerificationException(ErrorCode.EXTERNAL_EXCEPTION, e.getClass()
                                                                                                              .getName());
        } catch (IOException e) {
            logger.error("Błąd podczas weryfikacji znacznika czasu podpisu", e);
            throw new SignatureVerificationException(ErrorCode.EXTERNAL_EXCEPTION, e.getClass()
                                                                                                              .getName());
        } catch (CMSParsingException e) {
            logger.error("Błąd podczas weryfikacji znacznika czasu podpisu", e);
            throw new SignatureVerificationException(ErrorCode.EXTERNAL_EXCEPTION, e.getClass()
                                                                                                              .getName());
        } catch (InvalidKeyException e) {
            logger.error("Błąd podczas weryfikacji znacznika czasu podpisu", e);
            throw new SignatureVerificationException(ErrorCode.EXTERNAL_EXCEPTION, e.getClass()
                                                                                                              .getName());
        } catch (KeyStoreException e) {
            logger.error("Błąd podczas weryfikacji znacznika czasu podpisu", e);
            throw new SignatureVerificationException(ErrorCode.EXTERNAL_EXCEPTION, e.getClass()
                                                                                                              .getName());
        } catch (NoSuchProviderException e) {
            logger.error("Błąd podczas weryfikacji znacznika czasu podpisu", e);
            throw new SignatureVerificationException(ErrorCode.EXTERNAL_EXCEPTION, e.getClass()
                                                                                                              .getName());
        } catch (CertificateException e) {
            logger.error("Błąd podczas weryfikacji znacznika czasu podpisu", e);
            throw new SignatureVerificationException(ErrorCode.EXTERNAL_EXCEPTION, e.getClass()
                                                                                                              .getName());
        } catch (NoSuchAlgorithmException e) {
            logger.error("Błąd podczas weryfikacji znacznika czasu podpisu", e);
            throw new SignatureVerificationException(ErrorCode.EXTERNAL_EXCEPTION, e.getClass()
                                                                                                              .getName());
        }
        logger.debug("Weryfikacja certyfikatu podpisującego SignatureTimeStamp zakończona");
    }

    /**
     * Verifies the archive stamps in the order the lookup returns them. Each stamp except the last
     * gets the generation time of the stamp after it as the reference date for its certificate
     * check; the last gets null. Example with attributes A0, A1, A2: A0 is checked at A1's
     * genTime, A1 at A2's genTime, and A2 with null.
     */
    private void verifyArchiveTimeStamps(final SignedDataStream signedData, final Object signer,
                                         final MessageDigest digest) throws CodingException, CMSParsingException,
                                                                    IOException, CertificateEncodingException,
                                                                    CodedException, InvalidKeyException, KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException {
        logger.debug("Weryfikacja elementu ArchiveTimeStamp");
        Attribute[] attributes = null;
        if (signer instanceof SignerInfo)
            attributes = ((SignerInfo) signer).getUnsignedAttributes(OidRegistry.id_aa_ets_archiveTimestamp);
        else if (signer instanceof CounterSignature) {
            // For a counter-signature the lookup goes through
            // SignerAttributes.getUnsignedAttributesOfType instead of the inline filtering used in
            // verify.
            attributes = SignerAttributes.getUnsignedAttributesOfType(signer, OidRegistry.id_aa_ets_archiveTimestamp);
        }
        if (attributes != null) {
            for (int i = 0; i < attributes.length; i++) {
                // This test singles out the last element, so the else branch's access to
                // attributes[i + 1] stays in range.
                if (attributes.length == i + 1) {
                    verifyArchiveTimeStamp(attributes[i], signedData, signer, signaturePolicy, null, digest);
                } else {
                    // Only the next stamp's generation time is needed, so it is parsed just to
                    // read its TSTInfo genTime.
                    TimeStampToken tst = new TimeStampToken(attributes[i + 1]
                                                                                  .getAttributeValue().toASN1Object());
                    verifyArchiveTimeStamp(attributes[i], signedData, signer, signaturePolicy,
                                           tst.getTSTInfo().getGenTime(), digest);
                }
            }
        }
        logger.debug("Weryfikacja elementu ArchiveTimeStamp zakończona");
    }

    /**
     * For each signature time-stamp on the signer, obtains a new archive time-stamp over the
     * archive digest and appends it as an unsigned attribute. The digest is computed with no
     * current archive token, so every archive stamp already present is covered. The token is
     * fetched through TimestampTokens.getTimestampTokenFromHash using the inherited
     * verifyProperties. It is then checked against the given policy with qualified false before it
     * is attached.
     */
    private void addArchiveTimeStampToken(final SignedDataStream signedData, final Object signer,
                                          final SignPolicyHash policy, final MessageDigest digest)
                                                                                                  throws CodingException,
                                                                                                  CMSException,
                                                                                                  IOException,
                                                                                                  CertificateEncodingException,
                                                                                                  CodedException {
        logger.info("Dodawanie atrybutu ArchiveTimeStampToken");
        // An empty starting array makes the loop below a no-op for a signer of neither type; in
        // that case only the log lines are written.
        Attribute[] tsAttrs = new Attribute[] {};
        if (signer instanceof SignerInfo) {
            tsAttrs = ((SignerInfo) signer).getUnsignedAttributes(ObjectID.timeStampToken);
        } else if (signer instanceof CounterSignature) {
            Attribute[] attributes = ((CounterSignature) signer).getUnsignedAttributes();
            if (attributes != null) {
                List<Attribute> filteredAttributes = new ArrayList<Attribute>();
                for (int i = 0; i < attributes.length; i++) {
                    if (attributes[i].getType().equals(OidRegistry.timeStampToken))
                        filteredAttributes.add(attributes[i]);
                }
                tsAttrs = filteredAttributes.toArray(new Attribute[filteredAttributes.size()]);
            }
        }

        // One archive stamp is requested per signature time-stamp attribute. A signer without any
        // signature time-stamp gets no new stamp, and no error is raised here.
        for (int j = 0; j < tsAttrs.length; j++) {
            SignatureTimeStampToken timeStampToken = (SignatureTimeStampToken) tsAttrs[j]
                                                                                                         .getAttributeValue();

            // A null attribute value is reported as a missing required SignatureTimeStampToken
            // property.
            if (null == timeStampToken) {
                throw new SignatureVerificationException(
                                                                               ErrorCode.UNI_ETSI_VERIFY_SIGNATURE_DOES_NOT_CONTAIN_REQUIRED_UNSIGNED_PROPERTY,
                                                                               "SignatureTimeStampToken");
            }
            // Passing null as currArcTST means computeArchiveDigest skips no existing archive
            // stamp, so the new stamp covers all of them.
            byte[] archiveDigest = computeArchiveDigest(signedData, signer, timeStampToken, null, digest);

            // The raw token bytes returned for the digest are parsed into a TimeStampToken on the
            // next line.
            byte[] archiveTSToken = TimestampTokens.getTimestampTokenFromHash(archiveDigest, verifyProperties);
            // weryfikacja znacznika czasu

            TimeStampToken archiveTST = new TimeStampToken(archiveTSToken);
            // If the policy check throws, the method exits before the attribute is built, so the
            // token is never attached to the signer.
            SignaturePolicyValidator.checkTimeStampToken(policy, false, archiveTST);
            // The token's ASN.1 form becomes the single value of an attribute typed
            // id_aa_ets_archiveTimestamp, the OID that the verification paths above filter on.
            Attribute archiveTimeStamp = new Attribute(
                                                                                         OidRegistry.id_aa_ets_archiveTimestamp,
                                                                                         new ASN1Object[] { archiveTST
                                                                                                                     .toASN1Object() });
            // SignerInfo takes one attribute, while CounterSignature takes an array; a signer of
            // any other type is left unchanged.
            if (signer instanceof SignerInfo) {
                ((SignerInfo) signer).addUnSignedAttribute(archiveTimeStamp);
            } else if (signer instanceof CounterSignature) {
                ((CounterSignature) signer).addUnsignedAttributes(new Attribute[] { archiveTimeStamp });
            }
        }
        logger.info("Dodawanie atrybutu ArchiveTimeStampToken zakończone");
    }

    /**
     * Hashes, in a fixed order, the parts an archive time-stamp covers and returns the digest. The
     * order is: signed attributes, signature value, the signature time-stamp,
     * CompleteCertificateRefs, CompleteRevocationRefs, CertificateValues and RevocationValues, the
     * optional ESC and CertCRL time-stamps, then archive stamps. Changing the order or encoding of
     * any part changes the result, and the existing stamps then fail the imprint comparison in
     * verifyArchiveTimeStamp.
     */
    private byte[] computeArchiveDigest(final SignedDataStream signedData, final Object signer,
                                        final SignatureTimeStampToken signatureTimeStampToken,
                                        final TimeStampToken currArcTST, final MessageDigest digest)
                                                                                                    throws CodingException,
                                                                                                    CMSParsingException,
                                                                                                    IOException,
                                                                                                    SignatureException2 {
        ByteArrayOutputStream baos = null;
        DigestOutputStream dos = null;
        try {
            // The caller's digest is cloned so its state is left untouched. Bytes are written to a
            // NullOutputStream, so only the cloned digest takes them in. A digest that cannot be
            // cloned surfaces as ProviderException.
            dos = new DigestOutputStream(new NullOutputStream(), (MessageDigest) digest
                                                                                                                                                                            .clone());
        } catch (CloneNotSupportedException e1) {
            logger.error("", e1);
            throw new ProviderException(e1.getMessage());
        }
        // baos is a scratch buffer for DER encodings; it is reset before each reuse so that no
        // earlier encoding leaks into the next write.
        baos = new ByteArrayOutputStream();
        byte[] tmp = null;
        Attribute[] signedAttrs = null;
        // A signer of any other type is rejected here with IllegalArgumentException before
        // anything is hashed.
        if (signer instanceof SignerInfo) {
            signedAttrs = ((SignerInfo) signer).getSignedAttributes();
        } else if (signer instanceof CounterSignature) {
            signedAttrs = ((CounterSignature) signer).getSignedAttributes();
        } else {
            throw new IllegalArgumentException("Signer must be SignerInfo or CounterSignature");
        }
        // Signed attributes are hashed with their complete DER encoding, one after another, in the
        // order getSignedAttributes returns them.
        for (Attribute attribute : signedAttrs) {
            // Without this reset, each write would repeat the bytes of every earlier attribute and
            // change the digest.
            baos.reset();
            DerCoder.encodeTo(attribute.toASN1Object(), baos);
            tmp = baos.toByteArray();
            IOUtils.write(tmp, dos);
        }

        if (signer instanceof SignerInfo) {
            // The signature value goes in as raw bytes, with no ASN.1 wrapping of its own.
            IOUtils.write(((SignerInfo) signer).getSignatureValue(), dos);
        } else if (signer instanceof CounterSignature) {
            IOUtils.write(((CounterSignature) signer).getSignatureValue(), dos);
        } else {
            throw new IllegalArgumentException("Signer must be SignerInfo or CounterSignature");
        }

        baos.reset();
        DerCoder.encodeTo(signatureTimeStampToken.toASN1Object(), baos);
        tmp = baos.toByteArray();
        // Unlike the signed attributes, only what Asn1Utils.getValueFromTLV returns from the
        // token's encoding is hashed; every unsigned value below is treated the same way.
        tmp = Asn1Utils.getValueFromTLV(tmp);
        IOUtils.write(tmp, dos);

        Attribute attribute = SignerAttributes.getUnsignedAttribute(signer,
                                                                                                                                                                             OidRegistry.id_aa_ets_certificaterefs);

        // CompleteCertificateRefs is required. Its absence throws SignatureException2 naming the
        // missing property, so an ES-A digest cannot be formed for a signature without it.
        if (null == attribute) {
            throw new SignatureException2(
                                                                        ErrorCode.UNI_ETSI_VERIFY_SIGNATURE_DOES_NOT_CONTAIN_REQUIRED_UNSIGNED_PROPERTY,
                                                                        "CompleteCertificateRefs");
        }
        baos.reset();
        // The attribute's value is encoded, not the whole attribute, so the attribute type OID is
        // not part of the hashed bytes.
        DerCoder.encodeTo(attribute.getAttributeValue().toASN1Object(), baos);
        tmp = baos.toByteArray();
        tmp = Asn1Utils.getValueFromTLV(tmp);
        IOUtils.write(tmp, dos);

        attribute = SignerAttributes.getUnsignedAttribute(signer,
                                                                                                                                                                    OidRegistry.id_aa_ets_revocationRefs);

        // CompleteRevocationRefs is likewise required; a missing one ends the computation with the
        // same error code.
        if (null == attribute) {
            throw new SignatureException2(
                                                                        ErrorCode.UNI_ETSI_VERIFY_SIGNATURE_DOES_NOT_CONTAIN_REQUIRED_UNSIGNED_PROPERTY,
                                                                        "CompleteRevocationRefs");
        }
        baos.reset();
        DerCoder.encodeTo(attribute.getAttributeValue().toASN1Object(), baos);
        tmp = baos.toByteArray();
        tmp = Asn1Utils.getValueFromTLV(tmp);
        IOUtils.write(tmp, dos);

        attribute = SignerAttributes.getUnsignedAttribute(signer,
                                                                                                                                                               OidRegistry.id_aa_ets_certValues);

        // CertificateValues is required, with the same error handling as the two references above.
        if (null == attribute) {
            throw new SignatureException2(
                                                                        ErrorCode.UNI_ETSI_VERIFY_SIGNATURE_DOES_NOT_CONTAIN_REQUIRED_UNSIGNED_PROPERTY,
                                                                        "CertificateValues");
        }
        baos.reset();
        DerCoder.encodeTo(attribute.getAttributeValue().toASN1Object(), baos);
        tmp = baos.toByteArray();
        tmp = Asn1Utils.getValueFromTLV(tmp);
        IOUtils.write(tmp, dos);

        attribute = SignerAttributes.getUnsignedAttribute(signer,
                                                                                                                                                                    OidRegistry.id_aa_ets_revocationValues);

        // RevocationValues is the last required property; the ESC and CertCRL time-stamps after it
        // are optional.
        if (null == attribute) {
            throw new SignatureException2(
                                                                        ErrorCode.UNI_ETSI_VERIFY_SIGNATURE_DOES_NOT_CONTAIN_REQUIRED_UNSIGNED_PROPERTY,
                                                                        "RevoctionValues");
        }
        baos.reset();
        DerCoder.encodeTo(attribute.getAttributeValue().toASN1Object(), baos);
        tmp = baos.toByteArray();
        tmp = Asn1Utils.getValueFromTLV(tmp);
        IOUtils.write(tmp, dos);

        attribute = SignerAttributes.getUnsignedAttribute(signer,
                                                                                                                                                               OidRegistry.id_aa_ets_escTimeStamp);

        // The buffer is reset even when no ESC time-stamp exists; in that case nothing is written
        // and the digest simply leaves the ESC time-stamp out.
        baos.reset();

        if (attribute != null) {
            DerCoder.encodeTo(attribute.getAttributeValue().toASN1Object(), baos);
            tmp = baos.toByteArray();
            tmp = Asn1Utils.getValueFromTLV(tmp);
            IOUtils.write(tmp, dos);
        }
        attribute = SignerAttributes
                                    .getUnsignedAttribute(signer,
                                                                                OidRegistry.id_aa_ets_certCRLTimestamp);

        baos.reset();
        // The CertCRL time-stamp is optional in the same way as the ESC one above.
        if (attribute != null) {
            DerCoder.encodeTo(attribute.getAttributeValue().toASN1Object(), baos);
            tmp = baos.toByteArray();
            tmp = Asn1Utils.getValueFromTLV(tmp);
            IOUtils.write(tmp, dos);
        }

        // Archive stamps are hashed last, one after another, in the order of this lookup.
        Attribute[] attributes = SignerAttributes.getUnsignedAttributesOfType(signer,
                                                                                                                                                                                        OidRegistry.id_aa_ets_archiveTimestamp);

        if (attributes != null) {
            for (Attribute element : attributes) {
                TimeStampToken archiveTS = new TimeStampToken(element.getAttributeValue()
                                                                                                            .toASN1Object());
                Date newArchTSTDate = archiveTS.getTSTInfo().getGenTime();
                // pomin znaczniki archiwalne nie starsze niz weryfikowany
                if (currArcTST != null) {
                    Date archTSTDate = currArcTST.getTSTInfo().getGenTime();
                    if (newArchTSTDate.after(archTSTDate) || newArchTSTDate.equals(archTSTDate))
                        continue;
                }
                baos.reset();
                DerCoder.encodeTo(element.getAttributeValue().toASN1Object(), baos);
                tmp = baos.toByteArray();
                tmp = Asn1Utils.getValueFromTLV(tmp);
                IOUtils.write(tmp, dos);
            }
        }

        // digest() finishes the hash on the cloned digest only, so the caller's MessageDigest
        // stays reusable for the next call.
        final byte[] completeDigest = dos.getMessageDigest().digest();

        // The hex dump is built only when debug logging is enabled.
        if (logger.isDebugEnabled()) {
            logger.debug("Skrót wyliczony dla ArchiveTimeStamp: " + HexUtils.bytesToHex(completeDigest));
        }

        return completeDigest;

    }

    /**
     * Checks one archive stamp. The archive digest is recomputed over everything older than this
     * stamp and compared with the token's message imprint. Then the token's signature is verified
     * against its signing certificate, the token is checked against the policy, and that
     * certificate is verified with archiveTSTDate as the reference date.
     */
    private void verifyArchiveTimeStamp(final Attribute attribute, final SignedDataStream signedData,
                                        final Object signer, final SignPolicyHash policy, final Date archiveTSTDate,
                                        final MessageDigest digest) throws CodingException, CMSParsingException,
                                                                   IOException, CertificateEncodingException,
                                                                   CodedException, InvalidKeyException, KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException {
        if (signer instanceof SignerInfo) {
            // Signers with more than one signature time-stamp are refused with
            // UNIMPLEMENTED_FEATURE, because the digest below is built from one such token only.
            if (((SignerInfo) signer).getUnsignedAttributes(ObjectID.timeStampToken).length > 1)
                throw new CodedException(ErrorCode.UNIMPLEMENTED_FEATURE,
                                         "Podpisy z więcej niż jednym znacznikiem czasu podpisu nie są obsługiwane");
        } else if (signer instanceof CounterSignature) {
            if (((CounterSignature) signer).getUnsignedAttributes(ObjectID.timeStampToken).length > 1)
                throw new CodedException(ErrorCode.UNIMPLEMENTED_FEATURE,
                                         "Podpisy z więcej niż jednym znacznikiem czasu podpisu nie są obsługiwane");
        }

        SignatureTimeStampToken timeStampToken = null;

        if (signer instanceof SignerInfo) {
            // The first signature time-stamp is rewrapped as a SignatureTimeStampToken, the type
            // that computeArchiveDigest takes.
            timeStampToken = new SignatureTimeStampToken(((SignerInfo) signer)
                                                                                                                                                .getUnsignedAttributes(ObjectID.timeStampToken)[0].getAttributeValue()
                                                                                                                                                                                                                                                              .toASN1Object());
        } else if (signer instanceof CounterSignature) {
            timeStampToken = new SignatureTimeStampToken(((CounterSignature) signer)
                                                                                                                                                       .getUnsignedAttributes(ObjectID.timeStampToken)[0].getAttributeValue()
                                                                                                                                                                                                                                .toASN1Object());
        }
        TimeStampToken archiveTimeStampToken = new TimeStampToken(attribute.getAttributeValue()
                                                                                                                 .toASN1Object());
        byte[] archiveDigest = null;

        // Passing this archive token as currArcTST makes the digest skip the token itself and
        // every archive stamp not older than it.
        archiveDigest = computeArchiveDigest(signedData, signer, timeStampToken, archiveTimeStampToken, digest);

        // Only the hash bytes are compared; the algorithm recorded in the imprint is not
        // consulted, so the digest passed in must use the same algorithm the stamp was made with
        // for the bytes to match.
        if (false == Arrays.equals(archiveTimeStampToken.getTSTInfo().getMessageImprint()
                                                                                                        .getHashedMessage(), archiveDigest)) {
            logger
                      .error("Błąd weryfikacji znacznika czasu ArchiveTimeStamp. Skrót w znaczniku różni się od skrótu z danych");
            // Both hashes are dumped in hex only at debug level, next to the error already logged.
            if (logger.isDebugEnabled()) {
                logger.debug("Skrót w znaczniku: "
                              + HexUtils.bytesToHex((archiveTimeStampToken.getTSTInfo().getMessageImprint()
                                                                                                                                          .getHashedMessage()))
                              + ", skrót obliczony z danych: " + HexUtils.bytesToHex(archiveDigest));
            }
            throw new SignatureVerificationException(
                                                                           ErrorCode.UNI_ETSI_VERIFY_ESA_TIME_STAMP_VALIDATION_FAILED);
        }

        // The signature is checked only after the digest has matched, and against the certificate
        // that TimeStampSignerCertificates extracts from the token itself.
        java.security.cert.X509Certificate signerCertificate = TimeStampSignerCertificates
                                                                                        .getSigningCertificate(archiveTimeStampToken);
        try {
            // A failed token signature maps to the same ESA validation error code as a digest
            // mismatch, with the cause logged but not attached to the thrown exception.
            archiveTimeStampToken.verifyTimeStampToken(signerCertificate);
        } catch (TspVerificationException e) {
            logger.error("", e);
            throw new SignatureVerificationException(
                                                                           ErrorCode.UNI_ETSI_VERIFY_ESA_TIME_STAMP_VALIDATION_FAILED);
        }
        logger.debug("Weryfikacja certyfikatu wystawcy znacznika czasu");
        SignaturePolicyValidator.checkTimeStampToken(policy, false, archiveTimeStampToken);

        // archiveTSTDate is the generation time of the next archive stamp, or null for the last
        // one, as chosen in verifyArchiveTimeStamps.
        verifyTimeStampCertificate(signerCertificate, policy, false, archiveTSTDate);
    }

}
