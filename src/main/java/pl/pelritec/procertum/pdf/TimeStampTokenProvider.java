/*
 * Supplies timestamp tokens to the PDF signing library through its TSA client callbacks, fetching
 * each token from a timestamp service for the hash the library passes in. The constructor reads
 * the server address and optional client credentials once from the properties and falls back to a
 * default address. Each getTimeStampToken call then chooses plain or authenticated access from
 * those credentials. The length of the last token fetched becomes the size estimate reported
 * afterwards, which starts at 4096 before any fetch.
 */
package pl.pelritec.procertum.pdf;

import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.TSAClient;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.ProcertumProperties;
import pl.pelritec.procertum.timestamp.TimeStampService;
import pl.pelritec.procertum.timestamp.TimeStampServiceFactory;

/**
 * Klasa implementująca pobieranie (zgodnie z PAdES) znacznika czasu. Opcjonalnie uwierzytelnia
 * parametry klienta.
 *
 */
public class TimeStampTokenProvider implements TSAClient
{
    private static final Logger LOGGER = LoggerFactory.getLogger(TimeStampTokenProvider.class);

    private final String DEFAULT_TSA_URL = "http://time.certum.pl";

    private String tsaUrl = null;
    private X509Certificate certificate = null;
    private PrivateKey privateKey = null;
    /**
     * Size estimate given to the library: 4096 until the first successful fetch, then the exact
     * length of the most recent token.
     */
    private int tokenSize = 4096;


    public TimeStampTokenProvider()
    {
        this(null);
    }


    public TimeStampTokenProvider(ProcertumProperties props)
    {
        if (props != null)
        {
            certificate = (X509Certificate)props.get("pl.pelritec.procertum.tst.clide.certificate");
            privateKey = (PrivateKey)props.get("pl.pelritec.procertum.tst.clide.privateKey");
            tsaUrl = props.getProperty("pl.pelritec.procertum.tst.tsaServerAddress");
        }

        // isBlank covers absent properties, a missing key and an empty or whitespace-only value,
        // and each of these falls back to the default address.
        if (StringUtils.isBlank(tsaUrl))
        {
            LOGGER.debug("Using default TSA address: " + DEFAULT_TSA_URL);
            tsaUrl = DEFAULT_TSA_URL;
        }
    }


    @Override
    public byte[] getTimeStampToken(PdfPKCS7 signatureContext, byte[] hash) throws com.lowagie.text.ExceptionConverter
    {
        TimeStampService tst = null;

        try
        {
            tst = TimeStampServiceFactory.getInstance();
            tst.setTSAURL(tsaUrl);

            byte[] uploadTimeStamp;
            // Credentials must come as a pair: with neither, access is unauthenticated; with both,
            // it is authenticated; with only one, the call is rejected below.
            if (certificate == null && privateKey == null)
            {
                // Nie ustawiono certyfikatu ani klucza prywatnego, używamy
                // nieuwierzytelnionej usługi
                uploadTimeStamp = tst.getTimeStampFromHash(hash);
            }
            else if (certificate != null && privateKey != null)
            {
                // Podano certyfikat i klucz prywatny, używamy uwierzytelnionego dostępu
                uploadTimeStamp = tst.getTimeStampTokenFromHashAuth(hash, certificate, privateKey);
            }
            else
            {
                throw new IllegalArgumentException(
                        "Nie ustawiono parametrów pl.pelritec.procertum.tst.clide.certificate lub pl.pelritec.procertum.tst.clide.privateKey");
            }

            tokenSize = uploadTimeStamp.length;
            return uploadTimeStamp;
        }
        catch (Exception e)
        {
            // Every failure, including the incomplete-credentials case above, is logged and
            // rethrown wrapped in the library's unchecked ExceptionConverter, which is the only
            // exception the method signature declares.
            LOGGER.error("Błąd podczas pobierania znacznika czasu", e);
            throw new com.lowagie.text.ExceptionConverter(e);
        }
    }


    @Override
    public java.security.MessageDigest getMessageDigest() throws java.security.GeneralSecurityException
    {
        // Digest algorithm the library pairs with this client; a new MessageDigest instance is
        // created on each call.
        return java.security.MessageDigest.getInstance("SHA-256");
    }


    @Override
    public int getTokenSizeEstimate()
    {
        return tokenSize;
    }
}
