/*
 * IAIK time-stamp token that caches the TSA signing certificate and returns it from
 * getTSACertificate. The constructor taking encoded bytes extracts the certificate and verifies
 * the token's signature against it. The constructor taking a parsed token only extracts the
 * certificate and does not verify the signature. Failures in either constructor become
 * TimeStampTokenException.
 */
package pl.pelritec.procertum.xades;

import iaik.tsp.TimeStampToken;
import iaik.tsp.TspVerificationException;
import iaik.xml.crypto.xades.timestamp.TimeStampTokenException;
import iaik.xml.crypto.xades.timestamp.impl.TSPTimeStampTokenImpl;

import java.security.cert.X509Certificate;

import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.timestamp.TimeStampSignerCertificates;

/**
 * Time-stamp token that exposes the signing certificate of the TSA.
 */
class SigningCertTimeStampToken extends TSPTimeStampTokenImpl {
    /**
     * Set once in a constructor and never changed afterwards.
     */
    private X509Certificate signingCertificate;
    
    public SigningCertTimeStampToken(byte[] i_timeStampTokenEncoded) throws TimeStampTokenException {
        super(i_timeStampTokenEncoded);
        try {
            // token_ is filled by the superclass constructor, so the certificate can only be
            // extracted after super returns.
            signingCertificate = TimeStampSignerCertificates.getSigningCertificate(token_);

            //verify TTS
            token_.verifyTimeStampToken(signingCertificate);


        } catch (TspVerificationException e) {
            throw new TimeStampTokenException(e);
        } catch (CodedException e) {
            throw new TimeStampTokenException(e);
        }

    }

    public SigningCertTimeStampToken(TimeStampToken i_timeStampToken) throws TimeStampTokenException {
        super(i_timeStampToken);
        try {
            signingCertificate = TimeStampSignerCertificates.getSigningCertificate(token_);
        } catch (Exception e) {
            throw new TimeStampTokenException(e);
        }
    }

    @Override
    public X509Certificate getTSACertificate() {
        return signingCertificate;
    }
}
