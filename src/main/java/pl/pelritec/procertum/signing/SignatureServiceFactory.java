/*
 * Returns a new CmsSignatureService on every call, without caching it.
 */
package pl.pelritec.procertum.signing;

public class SignatureServiceFactory {
    public static SignatureService getInstance() {
        return new CmsSignatureService();
    }
}
