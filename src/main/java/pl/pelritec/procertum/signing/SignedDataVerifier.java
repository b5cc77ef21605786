package pl.pelritec.procertum.signing;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.CMSSignatureException;
import iaik.cms.ContentInfoStream;
import iaik.cms.InvalidContentHashException;
import iaik.cms.InvalidSignatureValueException;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CounterSignature;
import iaik.utils.ASN1InputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.SignatureList;
import pl.pelritec.procertum.VerificationProperties;
import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.ErrorCode;
import pl.pelritec.procertum.util.DigestUtils;

/**
 * Klasa implementuje logikę weryfikacji podpisów elektronicznych na podstawie
 * modułu IAIK.
 */
class SignedDataVerifier {

	private static final Logger log = LoggerFactory.getLogger(SignedDataVerifier.class);

	/**
	 * Indeks rozważanego podpisującego. W przypadku podpisów kontrasygnowanych
	 * może oznaczać zarówno kontrasygnata jak i sygnatura. Wartość
	 * zerowana przy odczycie podpisów i zwiększana dla każdego kolejnego
	 * podpisującego.
	 */
	int signerIndex = -1;
	/**
	 * Stała ustawiająca rozmiar bufora strumienia weryfikowanego podpisu (2048
	 * B).
	 */
	private final int blockSize = 2048;

	/**
	 * Metoda weryfikuje podpis niezależnie od jego formatu
	 * 
	 * @param signatureStream
	 *            strumień wejściowy, z którego czytany jest podpis
	 * @param explicitDataStream
	 *            strumień wejściowy, z którego czytane są dane podpisane.
	 *            Podawane wyłącznie w przypadku weryfikacji podpisów
	 *            niezawierających danych podpisanych.
	 * @param outputStream
	 *            strumień wyjściowy, do którego zapisywane są weryfikoway
	 *            podpis
	 * @param signatureId
	 *            identyfikator wprowadzony przez użytkownika. Jego wartość
	 *            interpretowana jest jako liczba, która określa zakres
	 *            weryfikacji podpisu, to znaczy czy dana sygnatura jest
	 *            weryfikowana w całości, czy na poziomie innych wybranych
	 *            sygnatur.
	 * @throws CMSParsingException
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws CodedException
	 */
	public void verify(
			InputStream signatureStream, InputStream explicitDataStream,
			OutputStream outputStream, String signatureId)
			throws CMSParsingException, IOException,
			NoSuchAlgorithmException, CodedException {

		// The stream is read lazily, so parsing the signed content and signer infos depends on the
		// later reads and writeTo.
		SignedDataStream signedDataStream = new SignedDataStream(new ASN1InputStream(signatureStream));

		// A detached (explicit) signature carries no content, so the caller must supply the signed
		// data here.
		if (signedDataStream.getMode() == SignedDataStream.EXPLICIT) {
			if (null == explicitDataStream)
				throw new IllegalArgumentException("explicitData can't be null in explicit signature");

			signedDataStream.setInputStream(explicitDataStream);
		}

		// Only the first declared digest algorithm is used to hash the data, even when the
		// signature lists several.
		AlgorithmID digestAlgorithm = signedDataStream.getDigestAlgorithms()[0];
		byte[] confirmedContentHash = null;

		// No countersignature checks, no policy and no format are set here, so only the signer
		// itself is verified.
		SignatureEncodeListener listener = new SignatureVerificationListener(false, null, null, signatureId);
		if (outputStream != null) {
			listener.setOutputStream(outputStream);
		}
		signedDataStream.setSDSEncodeListener(listener);
		signedDataStream.setBlockSize(blockSize);

		// The detached data is read through the signed-data stream so that the stream computes its
		// own digests while this hash is taken.
		if (signedDataStream.getMode() == SignedDataStream.EXPLICIT) {
			// obliczenie hasha z danych

			signedDataStream.setInputStream(explicitDataStream);
			MessageDigest digest = MessageDigest.getInstance(digestAlgorithm.getName());

			// przepisanie danych ze strumienia wejsciowego i obliczenie hasha
			DigestOutputStream digestStream = new DigestOutputStream(new NullOutputStream(), digest);

			// Draining the content must come before writeTo, because signer information is only
			// usable after the content has been read.
			IOUtils.copy(signedDataStream.getInputStream(), digestStream);
			// For detached data this is the hash of exactly the bytes the signature stream
			// consumed.
			confirmedContentHash = digest.digest();
		} else if (explicitDataStream != null) {
			// obliczenie hasha z danych przekazanych w strumieniu
			// explicitDataStream
			confirmedContentHash = DigestUtils.digest(explicitDataStream, digestAlgorithm);
		}

		// A null hash (attached content and no extra data) makes the listener skip the comparison
		// with the first signer's signed digest.
		listener.setContent(confirmedContentHash);

		// Verification runs as a side effect of re-encoding through the listener callbacks, and
		// the encoded output is discarded.
		ContentInfoStream contentInfo = new ContentInfoStream(signedDataStream);
		try {
			log.info("Sprawdzanie integralności podpisu");

			contentInfo.writeTo(new NullOutputStream());
		} catch (Exception e) {
			// The listener rethrows failures as a plain CMSException with only a message, so the
			// exception it recorded is preferred over the caught one.
			Exception ex = listener.getException();
			if (null == ex) {
				ex = e;
			}

			log.error("Wyjątek podczas weryfikacji podpisu: " + ex.getClass().getSimpleName(), ex);

			if (ex instanceof SignatureException2) {
				throw (SignatureException2) ex;
			} else if (ex instanceof CodedException) {
				throw (CodedException) ex;
			} else if (ex instanceof IOException) {
				throw (IOException) ex;
			} else if (ex instanceof CMSSignatureException) {
				CMSSignatureException cmsException = (CMSSignatureException) ex;

				// Only hash and signature value mismatches become an integrity error, reported
				// with "*" when no signature id was given.
				if ((null != cmsException.getWrappedException())
						&& ((cmsException.getWrappedException() instanceof InvalidContentHashException) || (cmsException.getWrappedException() instanceof InvalidSignatureValueException))) {
					throw new SignatureVerificationException(
							ErrorCode.UNI_ETSI_INTEGRITY_VALIDATION_ERROR,
							StringUtils.isNotBlank(signatureId) ? signatureId : "*");
				}
			}

			// Any other failure, including other CMS signature errors, is wrapped as unexpected
			// with its class name and message.
			throw new CodedException(ex, ErrorCode.UNEXPECTED_EXCEPTION, ex.getClass().getSimpleName(), ex.getMessage());
		}
	}

	/**
	 * Metoda weryfikuje podpis we wskazanym formacie. Jeśli podpis nie zawiera
	 * danych, wymagane jest ich podanie w argumencie explicitData.
	 * 
	 * @param signatureStream
	 *            strumień wejściowy, z którego czytany jest podpis
	 * @param explicitDataStream
	 *            strumień wejściowy, z którego czytane są dane podpisane.
	 *            Podawane wyłącznie w przypadku weryfikacji podpisów
	 *            niezawierających danych podpisanych.
	 * @param validationDataFormat
	 *            format podpisu, użyty podczas weryfikacji
	 * @param checkCountersignatures
	 *            informacja o konieczności weryfikacji kontrasygnatur
	 *            (wykonywana na żądanie)
	 * @param verificationPolicy
	 *            polityka weryfikacji certyfikatu podpisującego
	 * @param outputStream
	 *            strumień wyjściowy, do którego zapisywane są weryfikoway
	 *            podpis
	 * @param verificationOutputStream
	 *            strumień wyjściowy, do którego zapisywane są weryfikoway
	 *            podpis
	 * @param signatureId
	 *            identyfikator wprowadzony przez użytkownika. Jego wartość
	 *            interpretowana jest jako liczba, która określa zakres
	 *            weryfikacji podpisu, to znaczy czy dana sygnatura jest
	 *            weryfikowana w całości, czy na poziomie innych wybranych
	 *            sygnatur.
	 * 
	 * @throws CMSParsingException
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws CodedException
	 */
	public void verifyWithFormat(
			InputStream signatureStream, InputStream explicitDataStream,
			SignatureFormat validationDataFormat,
			boolean checkCountersignatures,
			VerificationProperties verificationPolicy,
			OutputStream outputStream, OutputStream verificationOutputStream, String signatureId)
			throws CMSParsingException, IOException, NoSuchAlgorithmException,
			CodedException, java.security.cert.CertificateExpiredException {
		if (null == validationDataFormat)
			throw new IllegalArgumentException("validationDataFormat is null");

		SignedDataStream signedDataStream = new SignedDataStream(new ASN1InputStream(signatureStream));
		if (signedDataStream.getMode() == SignedDataStream.EXPLICIT) {
			if (null == explicitDataStream)
				throw new IllegalArgumentException("explicitData can't be null in explicit signature");

			signedDataStream.setInputStream(explicitDataStream);
		}

		SignatureEncodeListener listener = new SignatureVerificationListener(checkCountersignatures, verificationPolicy, validationDataFormat, signatureId);
		if (verificationOutputStream != null) {
			listener.setOutputStream(verificationOutputStream);
		} else {
			// A stream is always set so that the listener's digest wrapper has a target even when
			// no verification output was requested.
			listener.setOutputStream(new NullOutputStream());
		}
		signedDataStream.setSDSEncodeListener(listener);
		signedDataStream.setBlockSize(blockSize);

		if (signedDataStream.getMode() == SignedDataStream.EXPLICIT) {
			// Detached content must be drained before encoding, or signer information is not
			// available.
			IOUtils.copy(signedDataStream.getInputStream(),	new NullOutputStream());
		}

		ContentInfoStream contentInfo = new ContentInfoStream(signedDataStream);
		try {
			// Unlike verify, the re-encoded signature is written to the caller's stream here.
			contentInfo.writeTo(outputStream);
		} catch (Exception e) {
			Exception ex = listener.getException();
			if (null == ex) {
				ex = e;
			}

			log.error("Błąd podczas weryfikacji podpisu: " + ex.getMessage());

			if (ex instanceof CodedException) {
				throw (CodedException) ex;
			} else if (ex instanceof IOException) {
				throw (IOException) ex;
			} else if (ex instanceof RuntimeException) {
				// Runtime exceptions pass through unchanged instead of being wrapped as
				// unexpected.
				throw (RuntimeException) ex;
			}

			throw new CodedException(ex, ErrorCode.UNEXPECTED_EXCEPTION, ex.getClass().getSimpleName(), ex.getMessage());

		}
	}

	/**
	 * Metoda implementuje odczytywanie podpisów z ich binarnych
	 * reprezentacji(DER).
	 * 
	 * @param is
	 *            strumień wejściowy, z którego czytany jest podpis
	 * @throws CodingException
	 * @throws CMSException
	 * @throws SignatureException2
	 * @return lista podpisów
	 */
	SignatureList readSignatures(InputStream is) throws CodingException,
			CMSException, SignatureException2, java.io.IOException {
		// Numbering restarts on every read so that ids from separate calls match.
		signerIndex = -1;
		if (null == is) {
			throw new IllegalArgumentException("is is null");
		}

		SignedDataStream signedDataStream = null;
		try {
			signedDataStream = new SignedDataStream(new ASN1InputStream(is));

		} catch (Exception e) {
			// Any failure to parse the input is reported as data that is not signed.
			throw new SignatureException2(e,
					ErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED);
		}
		// An empty stream stands in for detached content so that the content read below completes.
		if (SignedDataStream.EXPLICIT == signedDataStream.getMode()) {
			// zeby umoznic przeczytanie niezalaczonych danych
			signedDataStream.setInputStream(new ByteArrayInputStream(
					new byte[] {}));
		}

		// przeczytanie treści, aby dostępne były informacje o podpisujących
		IOUtils.copy(signedDataStream.getInputStream(), new NullOutputStream());

		return collectSignatures(signedDataStream);
	}

	/**
	 * Metoda pomocnicza umożliwia przejrzenie struktury podpisów i kontrasygnat
	 * 
	 * @param signedDataStream
	 *            odczytany podpis
	 * @throws CodingException
	 * @throws CMSException
	 * @throws SignatureException2
	 * @return lista podpisów
	 */
	private SignatureList collectSignatures(SignedDataStream signedDataStream)
			throws CodingException, CMSException, SignatureException2 {
		SignatureList signatureList = new SignatureList();

		SignerInfo[] signerInfos = signedDataStream.getSignerInfos();
		for (int i = 0; i < signerInfos.length; i++) {
			SignerInfo signerInfo = signerInfos[i];
			// Ids are assigned depth-first: two signers, the first with one countersignature that
			// has one nested countersignature, give ids 0, 1, 2 for the first chain and 3 for the
			// second signer.
			signerIndex++;
			SignatureInfoImpl sii = new SignatureInfoImpl(signedDataStream, signerInfo, signerIndex);
			signatureList.add(sii);

			// At the top level the countersignature attributes are selected by type in the call.
			// Below that level they are filtered by type in the loop.
			Attribute[] counterSignatures = signerInfos[i].getUnsignedAttributes(ObjectID.countersignature);
			if (counterSignatures != null) {
				for (int j = 0; j < counterSignatures.length; j++) {
					CounterSignature counterSignature = (CounterSignature) counterSignatures[j].getAttributeValue();
					signerIndex++;
					SignatureInfoImpl csii = new SignatureInfoImpl(signedDataStream, counterSignature, signerIndex);
					sii.addCounterSignature(csii);

					collectCounterSignatures(signedDataStream, counterSignature, csii);
				}
			}

		}
		return signatureList;
	}

	/**
	 * Recurses once per nesting level and keeps incrementing the shared signerIndex in visit
	 * order.
	 */
	private void collectCounterSignatures(SignedDataStream signedDataStream,
			CounterSignature counterSignature, SignatureInfo si)
			throws CodingException, CMSException, SignatureException2 {
		Attribute[] counterSignatures = counterSignature.getUnsignedAttributes();
		if (counterSignatures != null) {
			for (int j = 0; j < counterSignatures.length; j++) {
				if (counterSignatures[j].getType().equals(ObjectID.countersignature)) {
					CounterSignature counterSignature2 = (CounterSignature) counterSignatures[j].getAttributeValue();
					signerIndex++;
					SignatureInfoImpl csii = new SignatureInfoImpl(signedDataStream, counterSignature2, signerIndex);
					((SignatureInfoImpl) si).addCounterSignature(csii);

					collectCounterSignatures(signedDataStream,
							counterSignature2, csii);
				}
			}
		}
	}
}
