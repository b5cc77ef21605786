package pl.pelritec.procertum.xades;

import iaik.asn1.ObjectID;
import iaik.xml.crypto.xades.ArchiveTimeStamp;
import iaik.xml.crypto.xades.CertificateValues;
import iaik.xml.crypto.xades.CompleteCertificateRefs;
import iaik.xml.crypto.xades.CompleteRevocationRefs;
import iaik.xml.crypto.xades.RefsOnlyTimeStamp;
import iaik.xml.crypto.xades.RevocationValues;
import iaik.xml.crypto.xades.SigAndRefsTimeStamp;
import iaik.xml.crypto.xades.SignatureTimeStamp;
import iaik.xml.crypto.xades.XAdESSignature;

import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.exception.CodedException;

/**
 * Sprawdzanie spełniania przez podpis XAdES kryteriów formatu
 */
class SignatureFormatChecker
{

   private static Logger LOGGER = LoggerFactory.getLogger(SignatureFormatChecker.class);

   /**
    * Bit flagi oznaczającej wystąpienie atrybutu SigningCertificate
    */
   private static final int SIGNING_CERTIFICATE_FLAG = 1;

   /**
    * Bit flagi oznaczającej wystąpienie elementu SignatureTimeStamp
    */
   private static final int SIGNATURE_TIMESTAMP_FLAG = 2;

   /**
    * Bit flagi oznaczającej wystąpienie elementu CompleteRevocationRefs
    */
   private static final int REVOCATION_REFS_FLAG = 4;

   /**
    * Bit flagi oznaczającej wystąpienie elementu CompleteCertificateRefs
    */
   private static final int CERTIFICATE_REFS_FLAG = 8;

   /**
    * Bit flagi oznaczającej wystąpienie elementu CertificateValues
    */
   private static final int CERTIFICATE_VALUES_FLAG = 16;

   /**
   * Bit flagi oznaczającej wystąpienie elementu RevocationValues
   */
   private static final int REVOCATION_VALUES_FLAG = 32;

   /**
   * Bit flagi oznaczającej wystąpienie elementu ArchiveTimeStamp
   */
   private static final int ARCHIVE_TIMESTAMP_FLAG = 256;

   /**
   * Bit flagi oznaczającej wystąpienie elementu RefsOnlyTimeStamp
   */
   private static final int REFS_ONLY_TIMESTAMP_FLAG = 64;

   /**
   * Bit flagi oznaczającej wystąpienie elementu SigAndRefsTimeStamp
   */
   private static final int SIG_AND_REFS_TIMESTAMP_FLAG = 128;

   /**
    * Minimalne kryteria formatu
    */
   static final int LEVEL_MASK_1 = SIGNING_CERTIFICATE_FLAG;

   /**
    * Minimalne kryteria formatu
    */
   static final int LEVEL_MASK_2 = SIGNATURE_TIMESTAMP_FLAG + LEVEL_MASK_1;

   /**
    * Minimalne kryteria formatu
    */
   static final int LEVEL_MASK_3 = CERTIFICATE_REFS_FLAG +
                                   REVOCATION_REFS_FLAG +
                                   LEVEL_MASK_2;

   /**
    * Minimalne kryteria formatu
    */
   static final int LEVEL_MASK_4 = SIG_AND_REFS_TIMESTAMP_FLAG + LEVEL_MASK_3;

   /**
   * Minimalne kryteria formatu
   */
   static final int LEVEL_MASK_5 =
      SIGNING_CERTIFICATE_FLAG + REFS_ONLY_TIMESTAMP_FLAG + SIGNATURE_TIMESTAMP_FLAG
         + CERTIFICATE_REFS_FLAG + REVOCATION_REFS_FLAG;

   /**
   * Minimalne kryteria formatu
   */
   static final int LEVEL_MASK_6 =
      LEVEL_MASK_3 + CERTIFICATE_VALUES_FLAG + REVOCATION_VALUES_FLAG;
      
   /**
   * Minimalne kryteria formatu
   */
   static final int LEVEL_MASK_7 = LEVEL_MASK_6 + SIG_AND_REFS_TIMESTAMP_FLAG;

   /**
   * Minimalne kryteria formatu
   */
   static final int LEVEL_MASK_8 = LEVEL_MASK_6 + REFS_ONLY_TIMESTAMP_FLAG;

   /**
   * Minimalne kryteria formatu
   */
   static final int LEVEL_MASK_9 = ARCHIVE_TIMESTAMP_FLAG + CERTIFICATE_VALUES_FLAG
         + REVOCATION_VALUES_FLAG + LEVEL_MASK_2;

   /**
   * Sprawdza czy podpis XAdES spełnia warunki minimalne określonego formatu.
   * @param signature podpis XAdES
   * @param signatureId identyfikator podpisu
   * @param format poziom formatu sprawdzanej zgodności
   * @throws CodedException
   * @return prawda, jeśli podpis spełnia warunki minimalne formatu
   */
   public static boolean meetsMinimumFormat(InputStream signature, String signatureId, ValidationDataFormat format)
      throws CodedException
   {
      // Arguments are checked before the stream is read, so a null fails with
      // IllegalArgumentException before any loading starts.
      if (null == signature)
         throw new IllegalArgumentException("'signature' mustn't be null");
      if (null == signatureId)
         throw new IllegalArgumentException("'signatureId' mustn't be null");
      if (null == format)
         throw new IllegalArgumentException("'format' mustn't be null");
      XAdESSignature xadesSignature = SignatureUtil.loadSignatureById(signature, signatureId);
      return meetsMinimumFormat(xadesSignature, format);
   }

   /**
    * A format is met when every bit of its code is also set in the flags built from the signature.
    */
   static boolean meetsMinimumFormat(XAdESSignature signature, ValidationDataFormat format)
   {
      // The guard keeps the message from being built when debug logging is off.
      if (LOGGER.isDebugEnabled()) LOGGER.debug(
         "Sprawdzenie czy wskazany podpis XAdES spełnia warunki minimalne formatu " + format
            + "(signatureId: " + signature.getId() + ")");
      int flags = computeSignatureFlags(signature);
      return hasRequiredFlags(flags,format);
   }

   /**
   * Metoda sprawdza czy podany format jest najwyższy, do jakiego można zaliczyć podany podpis XAdES.
   * @param signature podpis
   * @param signatureId identyfikator podpisu
   * @param format format, który ma być najwyższy
   * @throws CodedException
   */
   public static boolean isHighestFormat(InputStream signature, String signatureId, ValidationDataFormat format)
      throws CodedException
   {
      if (null == signature)
         throw new IllegalArgumentException("'signature' mustn't be null");
      if (null == signatureId)
         throw new IllegalArgumentException("'signatureId' mustn't be null");
      if (null == format)
         throw new IllegalArgumentException("'format' mustn't be null");
      XAdESSignature xadesSignature = SignatureUtil.loadSignatureById(signature, signatureId);
      return isHighestFormat(xadesSignature, format);
   }
   
   /**
    * True only when the format's code is met and no format of a strictly higher level is also met.
    * Formats on the same level do not rule each other out.
    */
   static boolean isHighestFormat(XAdESSignature signature, ValidationDataFormat format)
   {
      if (LOGGER.isDebugEnabled()) LOGGER.debug(
         "Sprawdzenie czy format '" + format + "' jest najwyższy, do jakiego można zaliczyć podany podpis "
            + "XAdES (signatureId: " + signature.getId() + ")");
      int flags = computeSignatureFlags(signature);
      return isHighestFormatForFlags(flags, format);
   }

   /**
    * Builds a bit set of the signature's properties: 1 SigningCertificate, 2 SignatureTimeStamp, 4
    * CompleteRevocationRefs, 8 CompleteCertificateRefs, 16 CertificateValues, 32 RevocationValues,
    * 64 RefsOnlyTimeStamp, 128 SigAndRefsTimeStamp, 256 ArchiveTimeStamp. The result lies in
    * 0..511.
    */
   private static int computeSignatureFlags(XAdESSignature signature)
   {
      // This is checked only when the JVM runs with assertions enabled.
      assert null != signature;
      int flags = 0;
      // Only SigningCertificate is taken from the signed properties. Every other bit comes from
      // the unsigned signature properties.
      if (null != SignatureUtil.getSignedPropertyValue(
         signature, ObjectID.signingCertificate))
         flags = SIGNING_CERTIFICATE_FLAG;

      List<Object> unsignedElements = SignatureUtil.getUnsignedSignatureList(signature);
      // A repeated element sets the same bit again, so duplicates do not change the result.
      // Elements of any other type are ignored.
      for (Object o : unsignedElements)
      {
         if (o instanceof SignatureTimeStamp)
            flags |= SIGNATURE_TIMESTAMP_FLAG;
         else if (o instanceof CompleteCertificateRefs)
            flags |= CERTIFICATE_REFS_FLAG;
         else if (o instanceof CompleteRevocationRefs)
            flags |= REVOCATION_REFS_FLAG;
         else if (o instanceof CertificateValues)
            flags |= CERTIFICATE_VALUES_FLAG;
         else if (o instanceof RevocationValues)
            flags |= REVOCATION_VALUES_FLAG;
         else if (o instanceof RefsOnlyTimeStamp)
            flags |= REFS_ONLY_TIMESTAMP_FLAG;
         else if (o instanceof SigAndRefsTimeStamp)
            flags |= SIG_AND_REFS_TIMESTAMP_FLAG;
         else if (o instanceof ArchiveTimeStamp)
            flags |= ARCHIVE_TIMESTAMP_FLAG;
      }
      if (LOGGER.isDebugEnabled())
         LOGGER.debug("Flagi dla sprawdzanego podpisu: " + flags);
      return flags;
   }

   private static boolean hasRequiredFlags(int flags, ValidationDataFormat format)
   {
      // Example: a code of 15 against flags 31 gives 15, so it is met. Against flags 11 it gives
      // 11, so it is not met. A code of 0 is met by any flags.
      boolean result = ((format.getCode() & flags) == format.getCode());
      if (LOGGER.isDebugEnabled())
         LOGGER.debug("Podpis " + (result ? "spełnia warunki minimalne " : "NIE spełnia warunków minimalnych ")
            + "(wymagane flagi: " + format.getCode() + ")");
      return result;
   }

   private static boolean isHighestFormatForFlags(int flags, ValidationDataFormat format)
   {
      // A format that is not met cannot be the highest.
      if (!hasRequiredFlags(flags, format))
         return false;
      int level = format.getLevel();
      // Every higher level is tried, not only the next one, because a code need not contain the
      // codes below it. For example, LEVEL_MASK_4 (143) and LEVEL_MASK_5 (79) each lack the
      // other's timestamp bit.
      for (ValidationDataFormat f : ValidationDataFormat.values())
      {
         if (f.getLevel() > level && hasRequiredFlags(flags, f))
            return false;
      }
      return true;
   }

   /**
    * Zwraca formaty, których warunki minimalne podpis XAdES spełnia i dla których
    * nie jest spełniony żaden format wyższego poziomu.
    * @param signature InputStream z wejściowymi danymi do walidacji
    * @param signatureId identyfikator podpisu
    * @throws CodedException
    * @return formaty podpisu
    */
   public static Set<ValidationDataFormat> getSatisfiedFormats(InputStream signature, String signatureId)
      throws CodedException
   {
      XAdESSignature xadesSignature = SignatureUtil.loadSignatureById(signature, signatureId);
      return getSatisfiedFormats(xadesSignature);
   }
   
   /**
    * Returns every format that is met and has no met format above it. Several formats come back
    * when they share the top level, and the set is empty when no code is met.
    */
   static Set<ValidationDataFormat> getSatisfiedFormats(XAdESSignature signature)
   {
      int flags = computeSignatureFlags(signature);
      // Capacity 2 is only a sizing hint; the set grows as needed.
      Set<ValidationDataFormat> formats = new HashSet<ValidationDataFormat>(2);
      for (ValidationDataFormat f : ValidationDataFormat.values())
      {
         if (isHighestFormatForFlags(flags, f))
            formats.add(f);
      }
      return formats;
   }

}
