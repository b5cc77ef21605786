package pl.pelritec.procertum.util.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HttpUtils klasa do wysylania zadan GET oraz POST
 */
public class HttpUtils {

	private static final Logger logger = LoggerFactory.getLogger(HttpUtils.class);

	private HttpUtils() {
		// klasa narzedziowa
	}

	/**
	 * The caller keeps ownership of every stream passed to these methods, because none of them is
	 * closed here. The null check gives an error that names the parameter instead of failing
	 * inside the stream constructor.
	 */
	public static byte[] doPOST ( byte[] request, URL url, String contentType )
		throws IOException
	{
		if ( null == request ) {
			throw new IllegalArgumentException("request");
		}

		return doPOST(new ByteArrayInputStream(request), url, contentType);
	}

	/**
	 * Wysyla dane przez protokol HTTP POST do wskazanego URL'a i zwraca odpowiedz serwera.
	 * @param is dane do wyslania
	 * @param url adres docelowy
	 * @param contentType wartosc naglowka Content-type (pomijana, gdy pusta)
	 * @return dane zwrocone przez serwer
	 * @throws IOException
	 */
	public static byte[] doPOST ( InputStream is, URL url, String contentType )
		throws IOException
	{
		return doPOST( is, url, contentType, true );
	}

	/**
	 * Wysyla dane przez protokol HTTP POST do wskazanego URL'a.
	 * @param is dane do wyslania
	 * @param url adres docelowy
	 * @param contentType wartosc naglowka Content-type (pomijana, gdy pusta)
	 * @param shouldReadOutput ustawienie tej flagi na FALSE spowoduje, ze nie zostana pobrane dane zwrocone przez serwer
	 * @return dane zwrocone przez serwer albo null, gdy nie sa pobierane
	 * @throws IOException
	 */
	public static byte[] doPOST ( InputStream is, URL url, String contentType, boolean shouldReadOutput )
		throws IOException
	{
		return doPOST(is, url, contentType, shouldReadOutput, null);
	}

	/**
	 * Wysyla dane przez protokol HTTP POST do wskazanego URL'a.
	 * @param is dane do wyslania
	 * @param url adres docelowy
	 * @param contentType wartosc naglowka Content-type (pomijana, gdy pusta)
	 * @param shouldReadOutput ustawienie tej flagi na FALSE spowoduje, ze nie zostana pobrane dane zwrocone przez serwer
	 * @param verifier host name verifier
	 * @return dane zwrocone przez serwer albo null, gdy nie sa pobierane
	 * @throws IOException
	 */
	public static byte[] doPOST ( InputStream is, URL url, String contentType, boolean shouldReadOutput,
			HostnameVerifier verifier)
		throws IOException
	{
		if ( null == is ) {
			throw new IllegalArgumentException("is");
		}

		if ( null == url ) {
			throw new IllegalArgumentException("url");
		}

		// The connection configuration calls below must run before getOutputStream, because the
		// request is committed at that point.
		HttpURLConnection urlConnection =  (HttpURLConnection) url.openConnection();
		// The verifier applies only to HTTPS connections and is ignored for plain HTTP. If it is
		// null, the connection keeps its default verifier.
		if(verifier!=null){
			if(urlConnection instanceof HttpsURLConnection){
				((HttpsURLConnection)urlConnection).setHostnameVerifier(verifier);
			}
		}
		urlConnection.setUseCaches(false);
		urlConnection.setDoInput(true);
		// setDoOutput(true) is needed to obtain a body stream, and for HTTP it turns the request
		// into a POST.
		urlConnection.setDoOutput(true);
		// A blank value, including a whitespace-only one, sends no Content-type header.
		if(StringUtils.isNotBlank(contentType)){
			urlConnection.setRequestProperty("Content-type", contentType);
		}

		logger.debug("Przesyłanie żądania do serwera " + url.toString());
		BufferedOutputStream bos = new BufferedOutputStream(urlConnection.getOutputStream());
		IOUtils.copy(is, bos);
		bos.flush();
		// The body must be fully written and closed before getResponseCode, which completes the
		// exchange.
		bos.close();

		int status = urlConnection.getResponseCode();
		
		// Codes beginning with 4 or 5 are rejected. For example, 404 and 503 both throw, but 302
		// passes.
		if ( Integer.toString(status).startsWith("4") || Integer.toString(status).startsWith("5") ) {
			throw new IOException("Wystąpił błąd podczas wysyłania danych na serwer: "+ urlConnection.getResponseMessage());
		}

		if ( shouldReadOutput ) {
			if ( urlConnection.getInputStream() != null ) {
				ByteArrayOutputStream response = new ByteArrayOutputStream();
				logger.debug("Odbieranie odpowiedzi od serwera");
				// The whole response is buffered in memory.
				InputStream in = new BufferedInputStream(urlConnection.getInputStream());
				try {
					IOUtils.copy(in, response);
				} finally {
					in.close();
				}
				logger.debug("Odpowiedź odebrana od serwera (" + urlConnection.getContentType() + ")");
				logger.debug("Operacja zakończona");
				return response.toByteArray();
			}
			else {
				throw new IOException("Serwer nie zwrócił żadnych danych");
			}
		}
		else {
			logger.debug("Operacja zakończona");
			return null;
		}
	}

	/**
	 * Wysyla dane ze strumieni, spakowane jako archiwum ZIP, do zadanego URL'a
	 * @param stream tablica strumieni wejsciowych
	 * @param name nazwy pozycji archiwum, po jednej dla kazdego strumienia
	 * @param url adres docelowy
	 * @param contentType wartosc naglowka Content-type (pomijana, gdy pusta)
	 * @return dane zwrocone przez serwer
	 * @throws IOException
	 */
	public static byte[] doZipPOST ( InputStream[] stream, String[] name, URL url, String contentType )
		throws IOException
	{
		return doZipPOST(stream, name, url, contentType,true);
	}

	/**
	 * Wysyla dane ze strumieni, spakowane jako archiwum ZIP, do zadanego URL'a
	 * @param stream tablica strumieni wejsciowych
	 * @param name nazwy pozycji archiwum, po jednej dla kazdego strumienia
	 * @param url adres docelowy
	 * @param contentType wartosc naglowka Content-type (pomijana, gdy pusta)
	 * @param shouldReadOutput ustawienie tej flagi na FALSE spowoduje, ze nie zostana pobrane dane zwrocone przez serwer
	 * @return dane zwrocone przez serwer albo null, gdy nie sa pobierane
	 * @throws IOException
	 */
	public static byte[] doZipPOST ( InputStream[] stream, String[] name, URL url, String contentType, boolean shouldReadOutput )
		throws IOException
	{

		if ( null == stream ) {
			throw new IllegalArgumentException("streams can't be null");
		}

		if ( null == url ) {
			throw new IllegalArgumentException("url can't be null");
		}

		// Each name[i] is the entry name for stream[i], and entries are written in array order. A
		// repeated name makes ZipOutputStream throw a ZipException.
		if(stream.length != name.length){
			throw new IllegalArgumentException("lenght of streams and names must be equal");
		}

		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		urlConnection.setUseCaches(false);
		urlConnection.setDoInput(true);
		urlConnection.setDoOutput(true);
		// Unlike doPOST, only null or empty is skipped here, so a whitespace-only value is still
		// sent.
		if(null != contentType && !contentType.equals("")){
			urlConnection.setRequestProperty("Content-type", contentType);
		}

		logger.debug("Przesyłanie żądania do serwera " + url.toString());

		ZipOutputStream zos = new ZipOutputStream(urlConnection.getOutputStream());
		for(int i=0; i<stream.length;i++){
			zos.putNextEntry(new ZipEntry(name[i]));
			IOUtils.copy(stream[i], zos);
			zos.closeEntry();
		}

		zos.flush();
		// close() finishes the archive and closes the connection's output stream, which must
		// happen before reading the status. With zero entries, finishing the archive throws a
		// ZipException.
		zos.close();

		int status = urlConnection.getResponseCode();
		if ( Integer.toString(status).startsWith("4") || Integer.toString(status).startsWith("5") ) {
			throw new IOException("Wystąpił błąd podczas wysyłania danych na serwer: "+ urlConnection.getResponseMessage());
		}

		if ( shouldReadOutput ) {
			if ( urlConnection.getInputStream() != null ) {
				ByteArrayOutputStream response = new ByteArrayOutputStream();
				logger.debug("Odbieranie odpowiedzi od serwera");
				InputStream in = new BufferedInputStream(urlConnection.getInputStream());
				try {
					IOUtils.copy(in, response);
				} finally {
					in.close();
				}
				logger.debug("Odpowiedź odebrana od serwera (" + urlConnection.getContentType() + ")");
				logger.debug("Operacja zakończona");
				return response.toByteArray();
			}
			else {
				throw new IOException("Serwer nie zwrócił żadnych danych");
			}
		}
		else {
			logger.debug("Operacja zakończona");
			return null;
		}
	}

	/**
	 * The method works with any URL scheme, and there is no explicit status check. For HTTP, an
	 * error status surfaces as an IOException from getInputStream.
	 */
	public static byte[] doGET ( URL url )
		throws IOException
	{
		if ( null == url ) {
			throw new IllegalArgumentException("url");
		}

		URLConnection urlConnection = url.openConnection();
		urlConnection.setUseCaches(false);
		urlConnection.setDoInput(true);
		urlConnection.setDoOutput(false);

		ByteArrayOutputStream response = new ByteArrayOutputStream();
		logger.debug("Odbieranie odpowiedzi od serwera");
		InputStream in = new BufferedInputStream(urlConnection.getInputStream());
		try {
			IOUtils.copy(in, response);
			// Read before close: a jar URL's content type needs the still open jar file.
			logger.debug("Odpowiedź odebrana od serwera (" + urlConnection.getContentType() + ")");
		} finally {
			in.close();
		}
		return response.toByteArray();
	}

	public static byte[] doGETviaHttp ( URL url )
		throws IOException
	{
		
		if ( null == url ) {
			throw new IllegalArgumentException("url");
		}

		// The cast requires an http or https URL and throws ClassCastException otherwise.
		URLConnection urlConnection =  ((HttpURLConnection) url.openConnection());
		urlConnection.setUseCaches(false);
		urlConnection.setDoInput(true);
		urlConnection.setDoOutput(false);
		
		logger.debug("Status odpowiedzi serwera: "+((HttpURLConnection) urlConnection).getResponseCode());
		// Any code of 400 or higher is rejected, and the message carries both the code and the
		// server's message.
		if ( ((HttpURLConnection) urlConnection).getResponseCode() >= 400 ) {
			throw new IOException("Http connection error (code: "+((HttpURLConnection) urlConnection).getResponseCode()+"; message: "+((HttpURLConnection) urlConnection).getResponseMessage()+")");
		}
		
		ByteArrayOutputStream response = new ByteArrayOutputStream();
		logger.debug("Odbieranie odpowiedzi od serwera");
		InputStream in = new BufferedInputStream(urlConnection.getInputStream());
		try {
			IOUtils.copy(in, response);
		} finally {
			in.close();
		}
		logger.debug("Odpowiedź odebrana od serwera (" + urlConnection.getContentType() + ")");
		
		return response.toByteArray();
	}

}
