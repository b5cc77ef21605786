/*
 * Hands out a new OcspStatusVerifier on every call, with no caching.
 */
package pl.pelritec.procertum.ocsp;

/**
 * Fabryka OcspCheckera
 */
public class OcspCheckerFactory {
    public static OcspChecker getInstance() {
        return new OcspStatusVerifier();
    }
}
