/*
 * Lazily creates one shared CrlVerifier on the first getInstance call, under the class lock, then
 * resets its CRLs and sets the java.protocol.handler.pkgs system property; a failure in either
 * step is logged and the instance is still returned.
 */
package pl.pelritec.procertum.crl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CrlVerifierProvider
{
  private static CrlVerifier instance = null;
  private static final Logger log = LoggerFactory.getLogger(CrlVerifierProvider.class);

  public static synchronized CrlVerifier getInstance()
  {
    if (null == instance) {
      instance = new CrlRevocationChecker();
      try {
        instance.resetCRLs();
      }
      catch (Exception e) {
        log.error("Nie udało się dodać adresów podstawowych CRL", e);
      }

      try {
        System.getProperties().put("java.protocol.handler.pkgs", "iaik.x509.net");
      }
      catch (Exception e) {
          log.error("Błąd ustawiania właściwości 'java.protocol.handler.pkgs'", e);
      }
    }

    return instance;
  }
}
