package pl.pelritec.procertum;

import java.security.cert.X509Certificate;

/**
 * Interfejs przechowujący informacje o odbiorcy zaszyfrowanych danych.
 */
public interface RecipientInfo2 {

    /**
     * @return identyfikator odbiorcy.
     */
    public String getId();

    /**
     * @return algorytm kodowania klucza symetrycznego kluczem certyfikatu odbiorcy.
     */
    public String getAlgorithm();

    /**
     * @return certyfikat odbiorcy używany do zaszyfrowania klucza symetrycznego.
     */
    public X509Certificate getX509Certificate();

    /**
     * @return klucz symetryczny zaszyfrowany kluczem certyfikatu <i>X509Certificate</i>.
     */
    public byte[] getEncryptedKey();
}
