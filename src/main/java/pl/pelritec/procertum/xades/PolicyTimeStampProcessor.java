/*
 * Obtains a time-stamp token for a message imprint and checks its TSA certificate against a
 * signature policy. timeStamp reads the TSA address and an optional client certificate and private
 * key from the configuration, then requests the token through TimeStampService. It wraps the
 * response in SigningCertTimeStampToken and, when a policy was given, verifies the TSA
 * certificate. Failures are not thrown: the error is stored in lastException and null is returned,
 * so a caller that gets null reads getLastException. Each call resets and overwrites that field,
 * so it describes only the most recent call on this instance.
 */
package pl.pelritec.procertum.xades;

import iaik.xml.crypto.xades.impl.TSPTimeStampProcessor;
import iaik.xml.crypto.xades.timestamp.TimeStampToken;
import iaik.xml.crypto.xades.timestamp.TimeStampTokenException;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.xml.crypto.OctetStreamData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.ProcertumProperties;
import pl.pelritec.procertum.timestamp.TimeStampService;
import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;

/**
 * Klasa odpowiedzialna za pobranie i sprawdzenie zgodności z polityką podpisu znacznika czasu. Wykorzystuje TimeStampService do komunikacji z
 * serwerem znaczników
 *
 */
class PolicyTimeStampProcessor extends TSPTimeStampProcessor {

    private static final Logger logger = LoggerFactory.getLogger(PolicyTimeStampProcessor.class);
    private TimeStampService timeStampService;
    private XMLSignaturePolicy policy;
    private boolean qualified = false;
    private ProcertumProperties configuration;
    /**
     * Error from the most recent timeStamp call, converted to TimeStampTokenException when it was
     * some other type; null when that call succeeded.
     */
    private TimeStampTokenException lastException = null;

    /**
     * @param policy
     * @param qualified - if signature requires qualified certificates
     * @param  conf - configuration
     */
    public PolicyTimeStampProcessor(TimeStampService timeStampService, XMLSignaturePolicy policy, boolean qualified, ProcertumProperties conf) {
        this.timeStampService = timeStampService;
        this.policy = policy;
        this.qualified = qualified;
        this.configuration = conf;
    }

    /**
     * Returns null before any call and after a successful one; otherwise it returns the stored
     * error, already wrapped as TimeStampTokenException.
     */
    public Throwable getLastException() {
        return lastException;
    }

    /**
     * Please note ze nie wywalam tutaj zadnego wyjatku i nie ma sensu wyrzucac wewnetrznych. Mamy wyrzucic ten z IAIK, dlatego go lapie
     */
    @Override
    public TimeStampToken timeStamp(OctetStreamData messageImprint) {

        iaik.tsp.TimeStampToken tst = null;
        TimeStampToken ret = null;
        // Cleared first so that an error from an earlier call is not reported after this call
        // succeeds.
        lastException = null;

        try {

            String tsaUrl = null;




            logger.debug("Pobieranie znacznika czasu z serwera");
            // Used only when the configuration has no tsaServerAddress property.
            String defaultTSAServerAddress = "http://tsa.example";
            tsaUrl = this.configuration.getProperty("pl.pelritec.procertum.tst.tsaServerAddress", defaultTSAServerAddress);

            // The address is set on the shared service before each request, so the service keeps
            // the last configured URL after the call returns.
            timeStampService.setTSAURL(tsaUrl);
            X509Certificate clideCert = null;
            PrivateKey clidePrivateKey = null;


            clideCert = (X509Certificate) configuration.get("pl.pelritec.procertum.tst.clide.certificate");
            clidePrivateKey = (PrivateKey) configuration.get("pl.pelritec.procertum.tst.clide.privateKey");


            // The client certificate and key must both be present, for an authenticated request,
            // or both be absent, for a plain request. If only one is set, the
            // IllegalArgumentException below is caught and stored in lastException.
            if (clideCert == null && clidePrivateKey == null) {
                tst = new iaik.tsp.TimeStampToken(timeStampService.getTimeStamp(messageImprint.getOctetStream()));
            } else if (clideCert != null && clidePrivateKey != null) {
                tst = new iaik.tsp.TimeStampToken(timeStampService.getTimeStampTokenAuth(messageImprint.getOctetStream(), clideCert, clidePrivateKey));
            } else {
                throw new IllegalArgumentException("Nie ustawiono parametrów pl.pelritec.procertum.tst.clide.certificate lub pl.pelritec.procertum.tst.clide.privateKey");
            }

            logger.debug("Pobranie znacznika czasu zakończone");

            // This constructor extracts the TSA signing certificate from the token; a failure
            // there also goes to the catch block.
            ret = new SigningCertTimeStampToken(tst);

            if (null != policy) {
                logger.debug("Weryfikacja zgodności znacznika czasu z polityką");
                // The TSA certificate is checked with the qualified flag given to the constructor. No check
                // runs when there is no policy.
                SignaturePolicyChecker.verifyTtsCertificate(policy, ret.getTSACertificate(), qualified);
                logger.debug("Znacznik czasu jest zgodny z polityką");
            }
        } catch (Throwable e) {
            logger.error("Błąd podczas pobierania znacznika czasu lub weryfikacji jego zgodności z polityka",e);
            if (e instanceof TimeStampTokenException){
                lastException = (TimeStampTokenException)e;
            }else {
                //opakowanie w TimeStampTokenException
                lastException = new TimeStampTokenException(e);
            }
            // Any failure, whether in the request, in parsing or in the policy check, gives a null
            // token.
            ret = null;
        }
        return ret;
    }
}
