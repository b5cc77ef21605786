/*
 * Keeps at most one CRL per key, where the key is also the address the CRL is downloaded from, and
 * refreshes it during lookup. findCrlsByKey downloads through downloadCrl when a registered key
 * has no entry, when the stored CRL fails the date check, or when its entry is past its one-minute
 * lifetime. downloadCrl stores the result through the inherited addCrl, which calls the overridden
 * putCrl to replace the previous entry. Keys that were never registered are not downloaded.
 */
package pl.pelritec.procertum.crl;

import iaik.x509.X509CRL;

import java.security.cert.CRLException;
import java.security.cert.CRLSelector;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.exception.ErrorCode;
import pl.pelritec.procertum.util.crl.CrlFormatter;
import pl.pelritec.procertum.util.crl.CrlUtils;

/**
 * Magazyn CRL przechowujący dla każdego klucza jedną listę CRL. Lista jest
 * pobierana ponownie spod adresu będącego kluczem, gdy jej brak, gdy jest
 * przeterminowana lub gdy upłynął czas przechowywania wpisu.
 */
class CachingCrlStore
    extends InMemoryCrlStore {
	
	private static final Logger log = LoggerFactory.getLogger(CachingCrlStore.class);

  public CachingCrlStore(String name) {
    super(name);
  }

  /**
   * Only the first entry is inspected, which is enough because putCrl keeps one entry per key. An
   * absent key returns an empty set without downloading; a registered key with no entry triggers a
   * download, and download failures propagate as CrlException.
   */
  @Override
  public synchronized Set<X509CRL> findCrlsByKey(String key, CRLSelector crlSelector, Date date)
      throws CrlException {
    if (null == key || null == crlSelector) {
      throw new IllegalArgumentException("key or crlSelector is null");
    }

    Set<X509CRL> crls = new HashSet<X509CRL>();
    Set<CrlEntry> entries = null;
    if (crlsByKey.containsKey(key)) {
      if ((entries = crlsByKey.get(key)) == null || entries.isEmpty()) {
        if (key != null) {
          downloadCrl(key);
          entries = crlsByKey.get(key);
        }
      }
    }
    if (null != entries && entries.iterator().hasNext()) {
      CrlEntry crlEntry = entries.iterator().next();
      X509CRL crl = crlEntry.getCrl();
      if (crlSelector.match(crl)) {
          try {
            // Refresh happens when the CRL does not cover the date or the entry has outlived its
            // lifetime. For example, an entry created at 1000000 ms expires at 1060000 ms, so a
            // lookup at 1070000 ms downloads again.
            if (!CrlUtils.matchDate(crl, date) ||
                  crlEntry.getExpiryTime() < System.currentTimeMillis()) {
              crl = downloadCrl(key);
              if (!crlSelector.match(crl)) {
                log.info("Lista CRL z magazynu '" + toString()
                    + "' nie spełnia zadanych wymagań " + "(CRL: " +
                    CrlFormatter.getIssuerThisUpdateNextUpdate(crl) + "; data weryfikacji: " +
                    date + "; klucz: '" + key + "')");
                return crls;
              }
              // A freshly downloaded CRL that still fails the date check is only logged and is
              // still added to the result below.
              if (!CrlUtils.matchDate(crl, date)) {
                log.info("Lista CRL z magazynu '" + toString()
                    + "' jest przeterminowana " + "(CRL: " +
                    CrlFormatter.getIssuerThisUpdateNextUpdate(crl) + "; data weryfikacji: " +
                    date + "; klucz: '" + key + "')");
              }
            }
            if (log.isDebugEnabled()) {
              log.debug("Lista CRL z magazynu '" + toString()
                + "' spełnia wstępne wymagania " + "(CRL: " +
                CrlFormatter.getIssuerThisUpdateNextUpdate(crl) + "; data weryfikacji: " +
                date + "; klucz: '" + key + "')");
            }
            crls.add(crl);
          }
          catch (CRLException e) {
            log.error("Błąd podczas przetwarzania listy CRL", e);
            throw new CrlException(e);
          }
      }
      else {
        log.debug("Lista CRL pobierana z magazynu '" + toString()
            + "' nie pasuje do weryfikowanego certyfikatu " + "(CRL: " +
            CrlFormatter.getIssuerThisUpdateNextUpdate(crl) + "; data weryfikacji: " +
            date + "; klucz: '" + key + "')");
      }
    }
    if (log.isDebugEnabled()) {
      log.debug("Pobrano " + crls.size() + " CRLi z magazynu '" + toString() + "'");
    }
    return crls;
  }

  /**
   * Unlike the base class, an existing set is cleared before adding, so a key never holds more
   * than one entry; a null CRL only registers an empty set for a new key.
   */
  @Override
  protected synchronized boolean putCrl(final String key, final X509CRL crl) {
    if (!crlsByKey.containsKey(key) || crlsByKey.get(key) == null) {
      Set<CrlEntry> set = new HashSet<CrlEntry>();
      if (crl != null) {
        set.add(new CrlEntry(crl, key));
      }
      crlsByKey.put(key, set);
      return true;
    }
    if (crl == null) {
      return false;
    }
    crlsByKey.get(key).clear();
    return crlsByKey.get(key).add(new CrlEntry(crl, key));
  }

  /**
   * Any failure while downloading, re-encoding into the iaik type or storing (including a rejected
   * delta CRL) becomes a CrlException with UNI_CRL_DOWNLOAD_ERROR and the key as parameter.
   */
  private X509CRL downloadCrl(final String key)
      throws CrlException {
    java.security.cert.X509CRL crl = null;
    try {
      crl = CrlUtils.download(new String[] {key});
      X509CRL x509crl = new X509CRL(crl.getEncoded());
      this.addCrl(key, x509crl);

      return x509crl;
    }
    catch (Exception e) {
      log.error("Nie udało się zaktualizować listy CRL: {}", key, e);
      throw new CrlException(e, ErrorCode.UNI_CRL_DOWNLOAD_ERROR, key);
    }
  }
}
