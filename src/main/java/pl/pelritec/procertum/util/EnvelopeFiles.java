package pl.pelritec.procertum.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.NotImplementedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.EncryptedDataInfo;
import pl.pelritec.procertum.RecipientInfo2;
import pl.pelritec.procertum.cms.CmsEnvelopeCipher;
import pl.pelritec.procertum.encryption.XmlEncryptorFactory;
import pl.pelritec.procertum.exception.CodedException;

/**
 * Klasa posiada metody przydatne do obsługi plików kopert.
 * 
 */
public class EnvelopeFiles {

	/**
	 * Logger
	 */
	private static final Logger log = LoggerFactory.getLogger(EnvelopeFiles.class);
	
	/** Obsługiwane rozszerzenia plików zawierających szyfrogram CMS (BER) */
	public static final String[] CMS_CRYPTOGRAM_FILE_EXTS = { "enc" };
	/** Obsługiwane rozszerzenia plików zawierających kopertę CMS (BER) */
	public static final String[] CMS_ENVELOPE_FILE_EXTS = { "env" };
	/** Obsługiwane rozszerzenia plików zawierających szyfrogram XMLENC */
	public static final String[] XML_CRYPTOGRAM_FILE_EXTS = { "xnc" };
	/** Obsługiwane rozszerzenia plików zawierających kopertę XMLENC */
	public static final String[] XML_ENVELOPE_FILE_EXTS = { "xnv" };
	
	/**
	 * Envelope encoding as detected by getEnvelopeFormat. UNKNOWN means neither the XML parser nor
	 * the CMS parser accepted the file.
	 */
	public enum EnvelopeFormat {
		
		/** Format do szyfrowania XML (XMLENC) */
		XML,
		/** Format do szyfrowania binarnego (CMS) */
		CMS,
		/** Niezdefiniowany format koperty */
		UNKNOWN;
		
		/** 
		 * Metoda przydatna do sprawdzenia czy obsługiwany jest wskazany typ koperty
		 * @return dla XML - zwraca true
		 */
		public boolean isXml() {
			return equals(XML) ? true : false;
		}
		
		/**
		 * Metoda przydatna do sprawdzenia czy obsługiwany jest wskazany typ koperty
		 * @return dla CMS - zwraca true
		 */
		public boolean isBinary() {
			return equals(CMS) ? true : false;
		}
		
	}
	
	/**
	 * Says whether the encrypted content sits inside the envelope file or in a separate cryptogram
	 * file. UNKNOWN means the envelope could not be read.
	 */
	public enum EnvelopeType {
		
		/** Koperta wewnętrzna (zawartość zaszyfrowana zawarta jest w pliku koperty) */
		INCLUSIVE,
		/** Koperta zewnętrzna (zawartość zaszyfrowana przechowywana w osobnym pliku */
		EXCLUSIVE,
		/** Niezdefiniowany typ koperty */
		UNKNOWN;
		
		/**
		 * Metoda przydatna do sprawdzenia czy obsługiwany jest wskazany tryb koperty
		 * @return dla EXCLUSIVE zwraca true
		 */
		public boolean isExternal() { 
			return equals(EXCLUSIVE) ? true : false;
		}
		
		/**
		 * True only for INCLUSIVE, so UNKNOWN counts as neither internal nor external.
		 */
		public boolean isInternal() { 
			return equals(INCLUSIVE) ? true : false;
		}
		
	}

	/**
	 * Sprawdza, czy istniejący plik zawiera kopertę XML. 
	 * 
	 * @param envelope plik koperty do sprawdzenia
	 * @return true gdy sprawdzony plik jest poprawną kopertą XML, w przeciwnym wypadku - false
	 * @throws FileNotFoundException gdy nie znaleziono pliku
	 * @throws CloneNotSupportedException błąd w przypadku kodera/dekodera koperty
	 */
	public static boolean isXmlEnvelope(File envelope) throws FileNotFoundException, CloneNotSupportedException {
		// Declared outside the try so that finally can close it. It is still null when the file
		// cannot be opened, and closeQuietly accepts that.
		FileInputStream inputStream = null;
		
		try {
			// A missing file is not caught here and reaches the caller as FileNotFoundException.
			// Only a parse failure turns into false.
			inputStream = new FileInputStream(envelope);
			// Gdy dane nie są koperta to zostanie zwrócony błąd
			XmlEncryptorFactory.getInstance().getEncryptedDataElements(inputStream);
			// The parsed elements are thrown away. Only the absence of a CodedException matters,
			// yet the whole file is still read.
			return true;
		} catch (CodedException ex) {
			log.warn("Próba wczytania danych nie będących prawidłową kopertą XML", ex);
			return false;
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
	}
	
	/**
	 * Sprawdza, czy istniejący plik zawiera kopertę CMS. 
	 * 
	 * @param envelope plik koperty do sprawdzenia
	 * @return true gdy sprawdzony plik jest poprawną kopertą CMS, w przeciwnym wypadku - false
	 * @throws FileNotFoundException gdy nie znaleziono pliku
	 */
	public static boolean isCMSEnvelope(File envelope) throws FileNotFoundException {
		// Same pattern as isXmlEnvelope: a missing file propagates, and only a CodedException
		// gives false.
		FileInputStream inputStream = null;
		
		try {
			inputStream = new FileInputStream(envelope);
			// Gdy dane nie są koperta to zostanie zwrócony błąd
			CmsEnvelopeCipher.getInstance().getEncryptedDataElements(inputStream);
			return true;
		} catch (CodedException e) {
			log.warn("Próba wczytania danych nie będących prawidłową kopertą CMS", e);
			return false;
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
	}
	
	/**
	 * Zwraca format koperty. Metoda rozpoczyna odczyt formatu od rozszerzenia pliku 
	 * i dokonuje sprawdzenia zawartości pliku.
	 * 
	 * @param envelope plik koperty do sprawdzenia
	 * @return format znalezionej koperty
	 * @throws CloneNotSupportedException błąd w przypadku kodera/dekodera koperty
	 * @throws FileNotFoundException gdy nie znaleziono pliku
	 */
	public static EnvelopeFormat getEnvelopeFormat(File envelope) throws FileNotFoundException, CloneNotSupportedException {
		// These flags record which parser has already run, so the fallback below never repeats a
		// parser on the same file.
		boolean xmlEnvelopeChecked = false;
		boolean isXmlEnvelope = false;
		boolean cmsEnvelopeChecked = false;
		boolean isCmsEnvelope = false;

		// Gdy rozszerzenie wskazuje na że to może być koperta XML lub CMS później to sprawdzimy dokładniej
		if(ArrayUtils.contains(XML_ENVELOPE_FILE_EXTS, FilenameUtils.getExtension(envelope.getName()))) {
			isXmlEnvelope = isXmlEnvelope(envelope);
			xmlEnvelopeChecked = true;
		}
		// A file that already passed as XML is not parsed as CMS as well.
		if(!isXmlEnvelope && ArrayUtils.contains(CMS_ENVELOPE_FILE_EXTS, FilenameUtils.getExtension(envelope.getName()))) {
			isCmsEnvelope = isCMSEnvelope(envelope);
			cmsEnvelopeChecked = true;
		}
		
		// Any parser not yet run is tried here, XML first. "a.xnv" that fails XML is then tried as CMS, and
		// "a.env" that fails CMS is then tried as XML.
		if (!isXmlEnvelope && !isCmsEnvelope) {
			if (!xmlEnvelopeChecked) {
				isXmlEnvelope = isXmlEnvelope(envelope);
			}
			if (!isXmlEnvelope && !cmsEnvelopeChecked) {
				isCmsEnvelope = isCMSEnvelope(envelope);
			}
		}
		
		// XML wins because the CMS check is skipped once XML has passed.
		if (isXmlEnvelope) {
			return EnvelopeFormat.XML;
		} else if (isCmsEnvelope) {
			return EnvelopeFormat.CMS;
		}
		
		return EnvelopeFormat.UNKNOWN;
	}
	
	/**
	 * Classifies the envelope from its first EncryptedDataInfo. Because getEncryptedDataInfo
	 * rejects more than one, this is the only one. A CodedException or an empty collection gives
	 * UNKNOWN. A file in no known format raises IllegalArgumentException instead.
	 */
	public static EnvelopeType getEnvelopeType(File envelope) throws FileNotFoundException, CloneNotSupportedException {
		try {
			Iterator<EncryptedDataInfo> edIterator = getEncryptedDataInfo(envelope).iterator();
			if (edIterator.hasNext()) {
				EncryptedDataInfo edInfo = edIterator.next();
				if (edInfo.isInclusive()) {
					return EnvelopeType.INCLUSIVE;
				}
				else {
					return EnvelopeType.EXCLUSIVE;
				}
			}
		} catch (CodedException e) {
			log.error("Próba wczytania danych nie będących prawidłową kopertą", e);
		}
		
		return EnvelopeType.UNKNOWN;
	}
	
	/**
	 * Format detection parses the file at least once. The matching parser then opens and parses it
	 * again. The result holds at most one element.
	 */
	public static java.util.Collection<EncryptedDataInfo> getEncryptedDataInfo(File envelope) throws FileNotFoundException, CloneNotSupportedException, CodedException {
		
		EnvelopeFormat envFormat = getEnvelopeFormat(envelope);
		FileInputStream inputStream = null;
		Collection<EncryptedDataInfo> edInfoColection = null;
		
		try {
			switch (envFormat) {
			case XML:
				inputStream = new FileInputStream(envelope);
				edInfoColection = XmlEncryptorFactory.getInstance().getEncryptedDataElements(inputStream);
				break;
			case CMS:
				inputStream = new FileInputStream(envelope);
				edInfoColection = CmsEnvelopeCipher.getInstance().getEncryptedDataElements(inputStream);
				break;
			default:
				// Reached when getEnvelopeFormat returned UNKNOWN. In that case no stream has been
				// opened.
				throw new IllegalArgumentException("Unknown envelope format");
			}
			
			// Anything with two or more EncryptedDataInfo elements is rejected, so callers only
			// ever see zero or one.
			if (edInfoColection.size() > 1) {
				throw new NotImplementedException("Handling many of EncryptedDataInfo objects in one document is't implemented");
			}
		
			return edInfoColection;
			
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
	}
	
	/**
	 * Returns a new list made from the recipients of the single EncryptedDataInfo, in parser
	 * order. The list is empty when the envelope holds no EncryptedDataInfo.
	 */
	public static java.util.Collection<RecipientInfo2> getDataRecipientsInfo(File envelope) throws FileNotFoundException, CloneNotSupportedException, CodedException {
		java.util.Collection<EncryptedDataInfo> encryptedDataInfos = getEncryptedDataInfo(envelope);
		List<RecipientInfo2> rcpInfos = new ArrayList<RecipientInfo2>();
		for (EncryptedDataInfo edInfo : encryptedDataInfos) {
			rcpInfos.addAll(edInfo.getRecipientInfos());
		}
		return rcpInfos;
	}

	/**
	 * Zwraca plik zawierający szyfrogram do koperty. Jeżeli koperta nie jest
	 * trybu zewnętrznego (EXCLUSIVE) lub nie posiada bezpośredniego wskazania 
	 * na plik zawierający szyfrogram to zwracana jest wartość {@code null}
	 * 
	 * @param envelope plik koperty
	 * @return lokalizacja bezwzględna do pliku zawierającego szyfrogram lub 
	 * 	wartość {@code null} jeżeli nie spełnione zostały wymienione warunki 
	 * @throws CloneNotSupportedException błąd kodera/dekodera
	 * @throws FileNotFoundException gdy nie znaleziono pliku
	 */
	public static File getCryptogramFileForEnvelope(File envelope) throws FileNotFoundException, CloneNotSupportedException {
		
		// The type check already parses the file, and the format detection below parses it again.
		if (getEnvelopeType(envelope).isExternal()) {
			
			String cryptogramPath = envelope.getPath();
			EnvelopeFormat envFormat = getEnvelopeFormat(envelope);
			
			if (envFormat.equals(EnvelopeFormat.XML)) {
				// Only the first entry of each extension array is used. For example, /dir/doc.xnv
				// gives /dir/doc.xnc and /dir/doc.env gives /dir/doc.enc. The path is always
				// absolute.
				cryptogramPath = FilenameUtils.removeExtension(envelope.getAbsolutePath()) + "." + XML_CRYPTOGRAM_FILE_EXTS[0];
			} else if (envFormat.equals(EnvelopeFormat.CMS)) {
				cryptogramPath = FilenameUtils.removeExtension(envelope.getAbsolutePath()) + "." + CMS_CRYPTOGRAM_FILE_EXTS[0];
			} else {
				throw new IllegalArgumentException("Unknown envelope format");
			}
			
			File cryptogramFile = new File(cryptogramPath);
			// A computed path that is missing or is a directory also leads to null.
			if (cryptogramFile.exists() && cryptogramFile.isFile()) {
				return cryptogramFile;
			}
		}
		
		return null;
	}
	
	
	/**
	 * 
	 * @return tablica obsługiwanych rozszerzeń plików zawierających koperty
	 */
	public static String[] getEnvelopeFileExtenstions() {
		// XML extensions come first, giving {"xnv", "env"}. The cast holds because addAll builds
		// the result with the first array's component type.
		return (String[])ArrayUtils.addAll(XML_ENVELOPE_FILE_EXTS, CMS_ENVELOPE_FILE_EXTS);		
	}
	
	/**
	 * 
	 * @return tablica obsługiwanych rozszerzeń plików zawierających szyfrogram
	 */
	public static String[] getCryptogramFileExtenstions() {
		return (String[])ArrayUtils.addAll(XML_CRYPTOGRAM_FILE_EXTS, CMS_CRYPTOGRAM_FILE_EXTS);
	}
	
}
