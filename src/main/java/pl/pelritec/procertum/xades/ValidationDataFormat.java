package pl.pelritec.procertum.xades;

import iaik.xml.crypto.xades.XAdESSignature;

import java.io.InputStream;
import java.util.List;
import java.util.Set;

import javax.xml.crypto.MarshalException;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.ErrorCode;

/**
 * Enumeracja formatów podpisów zgodnych ze standardem XAdES.
 * <p/>
 * Udostępnia również metody statyczne do sprawdzania formatów podpisów.
 */
public enum ValidationDataFormat {
	/**
	 * Level orders the formats but is not unique: both X types share 4 and all three X-L variants
	 * share 5, so only code tells every constant apart. The sums are constant expressions, so
	 * XADES_T has code 3 and XADES_C has code 15.
	 */
	XADES(1,1),
	XADES_T(2,1+1+1),
	XADES_C(3,1+2+4+8),
	XADES_X_TYPE_1(4,143),
	XADES_X_TYPE_2(4,79),
	XADES_X_LONG(5,63),
	XADES_X_LONG_TYPE_1(5,191),
	XADES_X_LONG_TYPE_2(5,127),
	XADES_A(6,307);
	
	private int level = 0;
	private int code = 0;
	
	
	/**
	 * Konstruktor enumeratora, ustawia poziom i kod formatu.
	 * @param level poziom formatu
	 * @param code kod formatu
	 */
	private ValidationDataFormat(int level, int code) {
		this.level = level;
		this.code = code;
	}
	
	/**
	 * Zwraca poziom formatu.
	 * @return poziom formatu
	 */
	public int getLevel() {
		return level;
	}
	
	/**
	 * Zwraca kod formatu.
	 * @return kod formatu
	 */
	int getCode()
	{
		// Package-private, so code stays inside this package while level is public.
		return code;
	}
	
	/**
	 * Pobiera formaty walidacyjne spełniane przez podpisy w strumieniu wejściowym.
	 * @param xadesSignatures strumień z podpisem lub listą podpisów
	 * @param unixadesPubKey identyfikator przekazywany do sprawdzenia formatów
	 * @throws CodedException
	 */
	public static Set<ValidationDataFormat> getFormats(InputStream xadesSignatures, String unixadesPubKey) throws CodedException {
		return SignatureFormatChecker.getSatisfiedFormats(xadesSignatures, unixadesPubKey);
	}
	
	/**
	 * Zwraca formaty spełniane przez pojedynczy podpis (bez kontrasygnat) ze strumienia.
	 * @param data strumień z podpisem
	 * @return zbiór spełnianych formatów
	 * @throws UniXAdESException w razie błędu odczytu podpisu
	 * @throws IllegalArgumentException gdy strumień nie zawiera dokładnie jednego podpisu
	 */
	public static Set<ValidationDataFormat> getFormatsOfSingleSignature(InputStream data) throws UniXAdESException {
		
		List<XAdESSignature> sigs = null;
		try {
			Document signatureDocument = SignatureUtil.parseSignatureStream(data);
			sigs = SignatureUtil.unmarshalSignatures(signatureDocument, false);
			// Zero or several signatures throw IllegalArgumentException, which escapes unwrapped
			// rather than as UniXAdESException.
			if(sigs.size() != 1) {
				throw new IllegalArgumentException("Funkcja przyjmuje tylko pojedyńczy podpis bez kontrasygnat");
			}
			return SignatureFormatChecker.getSatisfiedFormats(sigs.get(0));
		} catch (MarshalException e) {
			// Only the class name of the parser exception is passed on as the error parameter.
			throw new UniXAdESException(ErrorCode.EXTERNAL_EXCEPTION,e.getClass().getName());
		} catch (ParserConfigurationException e) {
			throw new UniXAdESException(ErrorCode.EXTERNAL_EXCEPTION,e.getClass().getName());
		} catch (SAXException e) {
			throw new UniXAdESException(ErrorCode.EXTERNAL_EXCEPTION,e.getClass().getName());
		}
		
	}
	
	/**
	 * Sprawdza czy podpis lub lista podpisów spełnia co najmniej ten format.
	 * @param xadesSignatures strumień z podpisami
	 * @param unixadesUPubKey identyfikator przekazywany do sprawdzenia formatów
	 * @return
	 */
	public boolean isAtLeast(InputStream xadesSignatures, String unixadesUPubKey) throws CodedException {
		return SignatureFormatChecker.meetsMinimumFormat(xadesSignatures, unixadesUPubKey, this);
	}
	
	/**
	 * Sprawdza czy format podpisu nie przekracza tego formatu.
	 * @param xadesSignatures strumień z podpisami
	 * @param unixadesPubKey identyfikator przekazywany do sprawdzenia formatów
	 * @return
	 */
	public boolean isAtMost(InputStream xadesSignatures, String unixadesPubKey) throws CodedException {
		return SignatureFormatChecker.isHighestFormat(xadesSignatures, unixadesPubKey, this);
	}
	
	/**
	 * Zwraca formaty spełniane przez podany podpis.
	 * @param xadesSignature podpis
	 * @return
	 */
	static Set<ValidationDataFormat> formatsOf(XAdESSignature xadesSignature) {
		return SignatureFormatChecker.getSatisfiedFormats(xadesSignature);
	}
	
	/**
	 * Sprawdza czy podpis spełnia co najmniej ten format.
	 * @param signatureInfo podpis
	 * @return
	 */
	boolean matchesAtLeast(XAdESSignature signatureInfo) {
		return SignatureFormatChecker.meetsMinimumFormat(signatureInfo, this);
	}
	
	/**
	 * Sprawdza czy format podpisu nie przekracza tego formatu.
	 * @param signatureInfo podpis
	 * @return
	 */
	boolean matchesAtMost(XAdESSignature signatureInfo) {
		return SignatureFormatChecker.isHighestFormat(signatureInfo, this);
	}
}
