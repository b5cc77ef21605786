/*
 * Verifies the integrity of one XAdES signature in a fixed order: it takes the signer certificate
 * from the signature, checks every SignedInfo reference, matches the signer certificate against
 * the SigningCertificate property, checks that the signature algorithm is supported, validates the
 * SignatureValue and finally runs core validation. Any failed step throws UniXAdESVerifyException
 * and stops the rest. The INTEGRITY_VERIFICATION checklist task moves to SUCCEEDED only when every
 * step passes. References can be checked either by normal digest recomputation or, when
 * verifyByHash is enabled, by comparing against precomputed digests supplied through the inherited
 * data source map.
 */
package pl.pelritec.procertum.xades;

import iaik.asn1.CodingException;
import iaik.xml.crypto.xades.CertID;
import iaik.xml.crypto.xades.SigningCertificate;

import java.io.ByteArrayInputStream;
import java.io.CharConversionException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.util.Arrays;
import java.util.List;

import javax.security.auth.x500.X500Principal;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.XMLSignatureException;

import lombok.SneakyThrows;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

import org.apache.commons.lang.reflect.FieldUtils;
import pl.pelritec.procertum.AlgorithmChecker;
import pl.pelritec.procertum.OidRegistry;
import pl.pelritec.procertum.VerificationProperties;
import pl.pelritec.procertum.config.ConfigManager;
import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.ErrorCode;
import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;
import pl.pelritec.procertum.util.Base64Codec;
import javax.activation.DataSource;
import pl.pelritec.procertum.util.DigestUtils;
import pl.pelritec.procertum.util.HexUtils;
import pl.pelritec.procertum.util.checklist.TaskStatus;
import pl.pelritec.procertum.util.checklist.signature.SignatureChecklist;
import pl.pelritec.procertum.util.checklist.signature.SignatureVerificationStep;
import pl.pelritec.procertum.util.x500.X500Utils;

/**
 * Weryfikator podpisu XAdES 
 */
class XAdESSignatureVerifier extends AbstractXAdESVerifier
{

   protected final static Logger LOGGER = LoggerFactory.getLogger(XAdESSignatureVerifier.class);

   /**
    * SneakyThrows lets checked exceptions that are neither declared nor caught below leave the
    * method unwrapped.
    */
   @SuppressWarnings("unchecked")
   @SneakyThrows
   @Override
   protected void verifyElement(Element elem, boolean interimCertValidation,
      XMLSignaturePolicy policy, boolean allowDerefence) throws CodedException, java.io.IOException
   {
      SignatureChecklist verificationState = getVerificationState();
      verificationState.putTask(SignatureVerificationStep.INTEGRITY_VERIFICATION, TaskStatus.TODO);
      try
      {
         LOGGER.debug("Pobranie z podpisu certyfikatu podpisującego");
         // The certificate comes from the signature being verified, and the inherited
         // signerCertificate field is then used by the SigningCertificate match and the digest
         // check.
         signerCertificate = new XAdESSignatureInfo(signature).getCertificate();
         // This must run before any validate call, because the key selector always returns this
         // certificate's public key, so the SignatureValue is checked against the embedded signer
         // certificate.
         validateContext.setKeySelector(new SingleKeySelector(signerCertificate.getPublicKey()));
         
         LOGGER.debug("Walidacja sygnatury id: " + signature.getId());
         // References are checked before the SignatureValue, so a bad or unsupported reference
         // fails with its own error code.
         verifyReferences(elem, signature.getSignedInfo().getReferences(), config);

         LOGGER.debug("Walidacja elementu SigningCertificate");
         SigningCertificate signingCertElem = (SigningCertificate)SignatureUtil.getSignedPropertyValue(
            signature, OidRegistry.signingCertificate);
         // When the property is absent, or holds no Cert entries, this check is skipped and
         // verification continues.
         if (null != signingCertElem)
         {
            LOGGER.debug("Walidacja elementów Cert zawartych w elemencie SigningCertificate");
            List<CertID> certIDList = signingCertElem.getCertIDs();
            if (CollectionUtils.isNotEmpty(certIDList))
            {
               LOGGER.debug("Znaleziono {} elementów Cert w elemencie SigningCertificate", certIDList.size());
               X500Principal sigCertIssuer = signerCertificate.getIssuerX500Principal();
               BigInteger sigCertSerial = signerCertificate.getSerialNumber();
               boolean found = false;
               // The loop stops at the first issuer and serial match; if that entry's digest
               // fails, the method throws at once and later entries are not tried.
               for (CertID certId : certIDList)
               {
                  boolean match = false;
                  // This is read again for every entry. When true, issuer names are compared with
                  // X500Utils.equals, otherwise with containsAllAvas. Either way, the serial number must
                  // match exactly.
                  boolean strictSigningCertificateAttributeCheck = BooleanUtils.toBoolean(ConfigManager.getInstance().getProperty("pl.pelritec.procertum.strictSigningCertificateAttributeCheck", "false"));
                  if(strictSigningCertificateAttributeCheck)
                  {
                    match = X500Utils.equals(sigCertIssuer, certId.getIssuerSerial().getIssuerName())
                            && certId.getIssuerSerial().getSerialNumber().equals(sigCertSerial);
                  }
                  else
                  {
                    match = X500Utils.containsAllAvas(sigCertIssuer, certId.getIssuerSerial().getIssuerName())
                            && certId.getIssuerSerial().getSerialNumber().equals(sigCertSerial);
                  }

                  if (match)
                  {
                     LOGGER.debug("Znaleziono element Cert odpowiadający certyfikatowi podpisującemu");
                     LOGGER.debug("Walidacja integralności znalezionego elementu");
                     LOGGER.debug("CertDigest value from signature:           {}", HexUtils.bytesToHex(certId.getCertDigest().getDigestValue()));
                     LOGGER.debug("CertDigest value calculated:               {}", HexUtils.bytesToHex(DigestUtils.digest(signerCertificate.getEncoded(), "SHA1")));
                     LOGGER.debug("CertDigest value from signature base64:    {}", Base64Codec.encode(certId.getCertDigest().getDigestValue()));
                     LOGGER.debug("CertDigest value calculated base64:        {}", Base64Codec.encode(DigestUtils.digest(signerCertificate.getEncoded(), "SHA1")));
                     // Checks the CertDigest against the DER encoding of the signer certificate.
                     if (!certId.validate(validateContext, new OctetStreamData(
                        new ByteArrayInputStream(signerCertificate.getEncoded()))))
                     {
                        LOGGER.debug("Walidacja elementu Cert odpowiadającego certyfikatowi podpisującemu nie powiodła się");
                        throw new UniXAdESVerifyException(
                           ErrorCode.UNI_XADES_VERIFY_SIGNING_CERTIFICATE_VALIDATION_FAILED);
                     }
                     LOGGER.debug("Walidacja elementu Cert odpowiadającego certyfikatowi podpisującemu zakończona");
                     found = true;
                     break;
                  }
               }
               // Reached when the list is non-empty but no entry names the signer's issuer and
               // serial, e.g. a serial of 5 against entries for 6 and 7.
               if (!found)
               {
                  LOGGER.debug("Nie znaleziono elementu Cert odpowiadającego certyfikatowi podpisującemu");
                  throw new UniXAdESVerifyException(
                     ErrorCode.UNI_XADES_VERIFY_SIGNING_CERTIFICATE_IS_NOT_FOUND_IN_SIGNINGCERTIFICATE_ELEMENT);
               }
            } else
               LOGGER.debug("Nie znaleziono elementów Cert w elemencie SigningCertificate");
         } else
            LOGGER.debug("Nie znaleziono elementu SigningCertificate");
         LOGGER.debug("Walidacja wartości sygnatury id: {}", signature.getId());
         SignatureMethod signatureMethod = signature.getSignedInfo().getSignatureMethod();
         try
         {
            // Rejects a signature whose signature algorithm is not accepted by AlgorithmChecker,
            // before any cryptographic check on the value.
            AlgorithmChecker.checkSupportedAlgorithm(signatureMethod.getAlgorithm());
         } catch (CodedException e)
         {
            throw new UniXAdESVerifyException(e);
         }
         // Uses the key from SingleKeySelector, so a value made with a different key fails here
         // with UNI_XADES_VERIFY_VALUE_VALIDATION_FAILED.
         if (!signature.getSignatureValue().validate(validateContext))
         {
            LOGGER.debug("Walidacja wartości sygnatury id: {} nie powiodła się", signature.getId());
            throw new UniXAdESVerifyException(
               ErrorCode.UNI_XADES_VERIFY_VALUE_VALIDATION_FAILED, signature.getId());
         }
         LOGGER.debug("Walidacja wartości sygnatury id: {} zakończona", signature.getId());
         LOGGER.debug("Walidacja sygnatury id: {}", signature.getId());
         // Core validation covers the whole signature through the same context, after the separate
         // reference and value checks.
         if (!signature.validate(validateContext))
         {
            LOGGER.debug("Walidacja sygnatury id: {} nie powiodła się", signature.getId());
            throw new UniXAdESVerifyException(ErrorCode.UNI_XADES_VERIFY_CORE_VALIDATION_FAILED,
               signature.getId());
         }

         // Set only here, after all three checks have passed without an exception.
         verificationState.putTask(SignatureVerificationStep.INTEGRITY_VERIFICATION,
                                   TaskStatus.SUCCEEDED);
         
         LOGGER.debug("Walidacja sygnatury id: {} zakończona", signature.getId());
      } 
      catch (CharConversionException e) 
      {
    	  // Each library or parsing exception becomes a CodedException with EXTERNAL_EXCEPTION and
    	  // the exception class name as its parameter.
    	  throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
	  } 
      catch (org.w3c.dom.ls.LSException e) 
      {
    	  throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
	  }
      catch (XMLSignatureException e) 
      {
    	  throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
	  }
      catch (CertificateEncodingException e) 
      {
    	  throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
	  }
      catch (CodingException e) 
      {
    	  throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
	  } 
      catch (NoSuchAlgorithmException e) 
      {
    	  throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
	  }

   }

   @SuppressWarnings("unchecked")
   private void verifyReferences(Element elem, List<Reference> referencesList,
      VerificationProperties config) throws XMLSignatureException, UniXAdESVerifyException
   {
      // Every reference must pass; the first failure throws and the remaining references are not
      // checked.
      for (Reference reference : referencesList)
      {
         LOGGER.debug("Walidacja sygnatury id: {} referencja id: {} URI: {}",
                      signature.getId(), reference.getId(), reference.getURI());
         
         // References of the Manifest type are refused as unsupported before any digest work is
         // done.
         if ("http://www.w3.org/2000/09/xmldsig#Manifest".equals(reference.getType()))
         {
            throw new UniXAdESVerifyException(ErrorCode.UNSUPPORTED_SIGNATURE,
                                              "Reference with type: http://www.w3.org/2000/09/xmldsig#Manifest");
         }

         try
         {
            // The digest algorithm is checked for every reference, whichever path validates it
            // below.
            AlgorithmChecker.checkSupportedAlgorithm(reference.getDigestMethod().getAlgorithm());
         } catch (CodedException e1)
         {
            throw new UniXAdESVerifyException(e1);
         }

         // Read from the config passed in and defaulting to false; commons-lang also accepts
         // values such as "yes" or "on" as true.
         final boolean inlineData = BooleanUtils.toBoolean(config.getProperty(
            "pl.pelritec.procertum.verifyByHash", "false"));
         
         boolean valid = false;
         
         // źródło danych dostarcza gotową wartość skrótu, porównywaną bezpośrednio z referencją
         if(inlineData && (reference.getType() == null || reference.getType().equals("http://www.w3.org/2000/09/xmldsig#Object"))) {
            final byte[] digestValue = reference.getDigestValue();
            DataSource dataSource = null;
            
            // The reference id is tried first and the URI second, e.g. id "r1" with URI "#obj"
            // uses the "#obj" entry only if no "r1" entry exists.
            dataSource = dataSources.get(reference.getId());
            if (dataSource == null) {
                dataSource = dataSources.get(reference.getURI());
            }
            
            // This check is outside the try block, so a missing entry escapes as
            // IllegalArgumentException rather than UniXAdESVerifyException.
            if(dataSource == null) {
                throw new IllegalArgumentException("W mapie źródeł danych nie przekazano źródła danych powiązanego z przetwarzaną referencją");
            }
            
            InputStream in = null;
            try {
                in = dataSource.getInputStream();
                // The whole stream is read and compared byte for byte with DigestValue, so it must
                // hold the stored digest itself; supplying the document content makes the
                // reference fail.
                final byte[] data = IOUtils.toByteArray(in);
                if(Arrays.equals(digestValue, data)) {
                    // oznaczenie referencji jako poprawnej bez ponownego liczenia skrótu
                    FieldUtils.writeField(
                            
                            reference, "valid_", true, true);
                    // Writes the private fields by reflection, setting valid_ to true and
                    // calculatedDigestValue_ to the supplied bytes without computing a digest.
                    FieldUtils.writeField(reference, "calculatedDigestValue_", data, true);
                    valid = true;
                }
            }
            catch(Exception e) {
                LOGGER.error("Błąd podczas weryfikacji referencji", e);
                throw new UniXAdESVerifyException(e);
            }
            finally {
                IOUtils.closeQuietly(in);
            }
         }
         else {
            // walidacja normalna
            if(reference.validate(validateContext)) {
                valid = true;
            }
         }
         
         // Covers both paths: a byte mismatch on the hash path and a failed digest recomputation
         // on the normal path.
         if (!valid)
         {
            LOGGER.error("Walidacja sygnatury id: {} referencja id: {} URI: {} nie powiodła się",
                         signature.getId(), reference.getId(), reference.getURI());
            throw new UniXAdESVerifyException(
               ErrorCode.UNI_XADES_VERIFY_REFERENCE_VALIDATION_FAILED, signature.getId(),
               reference.getId());
         }
         if (LOGGER.isDebugEnabled())
         {
            LOGGER.debug("Walidacja sygnatury id: {} referencja id: {} URI: {} zakończona",
                         signature.getId(), reference.getId(), reference.getURI());
         }
      }

   }

    /**
     * Passes the stream and config to the superclass and then tags the verifier's data format as
     * XADES.
     */
    public XAdESSignatureVerifier(InputStream signature, VerificationProperties config) throws CodedException {
        super(signature, config);
        this.dataFormat = ValidationDataFormat.XADES;
    }

}
