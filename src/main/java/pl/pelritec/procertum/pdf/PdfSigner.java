package pl.pelritec.procertum.pdf;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.SigningProperties;
import pl.pelritec.procertum.VerificationProperties;

/**
 * Signing and verification of PDF signatures. sign and signQualified create a signature, while
 * addSign and addSignQualified add one to an already signed file; the result goes to the given
 * stream. Each validate and verify pair either checks every signature in the file or only the
 * named one, throwing PdfException if a check fails. The overloads taking a SignatureLevel also
 * take an output stream. Properties and the signature policy are state held by the signer and read
 * back by their getters, so set them before signing or verifying.
 */
public interface PdfSigner {
	
	/**
	 * The two PAdES profile names this interface defines.
	 */
	public static final String PADES_PROFILE_BASIC = "Basic";
	public static final String PADES_PROFILE_ENHANCED = "Enhanced";
	
	/**
	 * Metoda dodaje podpis do pliku PDF
	 * @param inputStream strumień PDF
	 * @param cert certyfikat do podpisu
	 * @param key klucz do podpisu
	 * @throws PdfException wyjątek PDF z opisem błędu jaki wystąpił w trakcie generowania podpisu
	 * wygenerowanie podpisu się nie powiodło
	 */
	public void sign(InputStream inputStream, X509Certificate cert, PrivateKey key, OutputStream out) throws PdfException;
	
	/**
	 * Metoda dodaje podpis kwalifikowany do pliku PDF
	 * @param inputStream strumień PDF
	 * @param cert certyfikat do podpisu
	 * @param key klucz do podpisu
	 * @throws PdfException wyjątek PDF z opisem błędu jaki wystąpił w trakcie generowania podpisu
	 * wygenerowanie podpisu się nie powiodło
	 */
	public void signQualified(InputStream inputStream, X509Certificate cert, PrivateKey key, OutputStream out) throws PdfException;
	
	/**
	 * Metoda dodaje podpis niekwalifikowany do podpisanego pliku PDF
	 * @param inputStream strumień PDF
	 * @param cert certyfikat do podpisu
	 * @param key klucz do podpisu
	 * @throws PdfException wyjątek PDF z opisem błędu jaki wystąpił w trakcie
	 * wygenerowanie podpisu się nie powiodło
	 */
	public void addSign(InputStream inputStream, X509Certificate cert, PrivateKey key, OutputStream out) throws PdfException;
	
	/**
	 * Metoda dodaje podpis kwalifikowany do podpisanego pliku PDF
	 * @param inputStream strumień PDF
	 * @param cert certyfikat do podpisu
	 * @param key klucz do podpisu
	 * @throws PdfException wyjątek PDF z opisem błędu jaki wystąpił w trakcie
	 * wygenerowanie podpisu się nie powiodło
	 */
	public void addSignQualified(InputStream inputStream, X509Certificate cert, PrivateKey key, OutputStream out) throws PdfException;
	
	/**
	 * Metoda weryfikuje wszystkie podpisy po kolei w pliku PDF
	 * @param inputStream strumień PDF
	 * @throws PdfException jeśli którykolwiek z podpisów nie przeszedł weryfikacji
	 */
	public void validate(InputStream inputStream) throws PdfException;
	
	/**
	 * Metoda weryfikuje podpis o podanej nazwie w pliku PDF
	 * @param inputStream strumień PDF
	 * @param signatureName nazwa podpisu
	 * @throws PdfException jeśli podpis nie przeszedł weryfikacji
	 */
	public void validate(InputStream inputStream, String signatureName) throws PdfException;
	
	/**
	 * Metoda weryfikuje wszystkie podpisy po kolei w pliku PDF
	 * @param inputStream strumień PDF
	 * @throws PdfException jeśli którykolwiek z podpisów nie przeszedł weryfikacji
	 */
	public void verify(InputStream inputStream) throws PdfException;
	
	/**
	 * Metoda weryfikuje podpis o podanej nazwie w pliku PDF
	 * @param inputStream strumień PDF
	 * @param signatureName nazwa podpisu
	 * @throws PdfException jeśli podpis nie przeszedł weryfikacji
	 */
	public void verify(InputStream inputStream, String signatureName) throws PdfException;
	
	/**
	 * Metoda weryfikuje wszystkie podpisy kwalifikowane po kolei w pliku PDF
	 * @param inputStream strumień PDF
	 * @throws PdfException jeśli którykolwiek z podpisów nie przeszedł weryfikacji
	 */
	public void verifyQualified(InputStream inputStream) throws PdfException;
	
	/**
	 * Metoda weryfikuje podpis kwalifikowany o podanej nazwie w pliku PDF
	 * @param inputStream strumień PDF
	 * @param signatureName nazwa podpisu
	 * @throws PdfException jeśli podpis nie przeszedł weryfikacji
	 */
	public void verifyQualified(InputStream inputStream, String signatureName) throws PdfException;
	
	/**
	 * Metoda weryfikuje podpis w pliku PDF
	 * @param inputFile strumień PDF
	 * @throws PdfException jeśli któryś z podpisów nie przeszedł weryfikacji
	 */
	public void verify(InputStream inputFile, String signatureName, SignatureLevel sigLevel, OutputStream outFile) throws PdfException;
	
	/**
	 * Metoda weryfikuje wszystkie podpisy po kolei w pliku PDF
	 * @param inputFile strumień PDF
	 * @throws PdfException jeśli któryś z podpisów nie przeszedł weryfikacji
	 */
	public void verify(InputStream inputFile, SignatureLevel sigLevel, OutputStream outFile) throws PdfException;
	
	/**
	 * Metoda weryfikuje podpis kwalifikowany w pliku PDF
	 * @param inputFile strumień PDF
	 * @throws PdfException jeśli któryś z podpisów nie przeszedł weryfikacji
	 */
	public void verifyQualified(InputStream inputFile, String signatureName, SignatureLevel sigLevel, OutputStream outFile) throws PdfException;
	
	/**
	 * Metoda weryfikuje wszystkie podpisy kwalifikowane po kolei w pliku PDF
	 * @param inputFile strumień PDF
	 * @throws PdfException jeśli któryś z podpisów nie przeszedł weryfikacji
	 */
	public void verifyQualified(InputStream inputFile, SignatureLevel sigLevel, OutputStream outFile) throws PdfException;
	
	/**
	 * Metoda ustawia właściwości znakowania dokumentu
	 * @param props
	 */
	public void setSignProperties(SigningProperties props);
	
	/**
	 * Metoda pobiera wlaściwości znakowania dokumentu
	 * @return lista zdefiniowanych właściwości znakowania
	 */
	public SigningProperties getSignProperties();
	
	/**
	 * Metoda ustawia właściwości weryfikacji
	 * @param props
	 */
	public void setVerifyProperties(VerificationProperties props);
	
	/**
	 * Metoda pobiera wlaściwości weryfikacji dokumentu
	 * @return lista zdefiniowanych właściwości weryfikacji
	 */
	public VerificationProperties getVerifyProperties();
	
	
	/**
	 * Metoda pobiera podpisy z pliku PDF
	 * @param inputStream strumień PDF
	 * @return lista podpisów w dokumencie
	 * @throws PdfException iteracja podpisów się nie powiodła
	 */
	public List<SignatureInfo> getSignatures(InputStream inputStream) throws PdfException;
	
	
	/**
	 * Ustawia politykę znakowania
	 * @param signaturePolicy plik polityki znakowania
	 */
	public void setSignaturePolicy(byte[] signaturePolicy);
	
	/**
	 * Metoda pobiera ustawioną politykę znakowania
	 * @return plik polityki podpisu
	 */
	public byte[] getSignaturePolicy();
	
	
	/**
	 * Adds a document time stamp to the PDF read from _inputFile and writes the result to
	 * _outFile; unlike the other methods it also declares IOException.
	 * getFirstDocumentTimestampToken finds such a stamp only when it follows the signature in
	 * field order.
	 */
	public void addDocumentTimeStamp(InputStream _inputFile, OutputStream _outFile) throws IOException, PdfException;
	
}
