/*
 * Holds CRLs in memory grouped by a string key, keeping every CRL added under that key. Additions
 * go through addCrl, which rejects delta CRLs and then calls putCrl. Lookups filter a key's
 * entries by a CRLSelector and by CrlUtils.matchDate for the given date, and findCrlByKey and
 * findCrl reduce the result to the CRL with the latest thisUpdate. Because findAllCrls and
 * findCrlByKey call findCrlsByKey, and putCrl is protected, a subclass overriding them changes
 * every lookup and addition.
 */
package pl.pelritec.procertum.crl;

import iaik.x509.X509CRL;

import java.security.cert.CRLException;
import java.security.cert.CRLSelector;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.exception.ErrorCode;
import pl.pelritec.procertum.util.crl.CrlFormatter;
import pl.pelritec.procertum.util.crl.CrlUtils;

/**
 * Prosta implementacja <code>CrlStore</code>.
 */
class InMemoryCrlStore
    implements CrlStore {

  /**
   * Insertion-ordered, so keys are visited in the order they were first added; shared with
   * subclasses, which read and replace entry sets directly.
   */
  protected Map<String, Set<CrlEntry>> crlsByKey =
    Collections.synchronizedMap(new LinkedHashMap<String, Set<CrlEntry>>());

  private String name;

  private static final Logger log = LoggerFactory.getLogger(InMemoryCrlStore.class);

  /**
   * Konstruuje nowy magazyn list CRL o nadanej nazwie.
   * @param name Nazwa magazynu (używana wyłącznie celem
   * ułatwienia identyfikacji)
   */
  public InMemoryCrlStore(final String name) {
    this.name = name;
  }

  /**
   * Used in every log message to identify the store; falls back to the default Object form when no
   * name was given.
   */
  @Override
  public String toString() {
    return (name == null) ? super.toString() : name;
  }

  /**
   * Dodaje do magazynu listę CRL <code>crl</code> z przypisaniem do klucza
   * <code>key</code>. Metoda ta nie obsługuje delta list CRL i wywoła wyjątek przy próbie
   * wywołania z <code>crl</code> równym delta liście CRL.
   * @param key Klucz, do którego przypisana ma być lista CRL
   * @param crl Dodawana lista CRL
   * @return <code>true</code> Jeżeli lista została dodana, w przeciwnym razie <code>false</code>.
   * @throws CrlException W razie przekazania delta listy CRL
   */
  @Override
  public boolean addCrl(String key, X509CRL crl)
      throws CrlException
  {
    if (null != crl && CrlUtils.isDelta(crl)) {
      throw new CrlException(
          ErrorCode.UNI_CRL_DELTA_CRL_NOT_SUPPORTED,
          CrlFormatter.getIssuerAndThisUpdate(crl));
    }
    boolean added = putCrl(key, crl);
    if (log.isDebugEnabled()) {
      log.debug("Dodano listę CRL do magazynu '" + toString()
          + "'" + "(CRL: " + CrlFormatter.getIssuerAndThisUpdate(crl)
          + "; key: " + key + ")");
    }
    return added;
  }

  /**
   * A missing or null set is created, empty when crl is null, and true is returned; otherwise a
   * null crl gives false. CrlEntry does not override equals, so a new entry is always added and
   * repeated additions of the same CRL accumulate.
   */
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
    return crlsByKey.get(key).add(new CrlEntry(crl, key));
  }

  @Override
  public Set<X509CRL> findAllCrls(CRLSelector crlSelector, Date date) throws CrlException {
    if (null == crlSelector) {
      throw new IllegalArgumentException("crlSelector is null");
    }

    Set<X509CRL> crls = new HashSet<X509CRL>();
    Set<String> keys;
    // Keys are copied while holding the map's lock, so findCrlsByKey runs on a snapshot and keys
    // added in the meantime are not visited.
    synchronized (crlsByKey) {
      keys = new LinkedHashSet<String>(crlsByKey.keySet());
    }
    for (String key : keys) {
      crls.addAll(findCrlsByKey(key, crlSelector, date));
    }
    if (log.isDebugEnabled()) {
      log.debug("Pobrano " + crls.size() + " CRLi z magazynu '" + toString() + "'");
    }
    return crls;
  }

  @Override
  public synchronized Set<X509CRL> findCrlsByKey(String key, CRLSelector crlSelector, Date date)
      throws CrlException {
    if (null == key || null == crlSelector) {
      throw new IllegalArgumentException("key or crlSelectore is null");
    }

    // An unknown key yields an empty set, never null.
    Set<X509CRL> crls = new HashSet<X509CRL>();
    Set<CrlEntry> entries = null;
    if (crlsByKey.containsKey(key)) {
      entries = crlsByKey.get(key);
    }
    if (null != entries) {
      for (CrlEntry crlEntry : entries) {
        X509CRL crl = crlEntry.getCrl();
        try {
          if (crlSelector.match(crl)) {
            // Entries that match the selector but fail the date check are logged and left out of
            // the result; a CRLException from either check stops the loop and is rethrown as
            // CrlException.
            if (CrlUtils.matchDate(crl, date)) {
              log.debug("Lista CRL pobierana z magazynu '" + toString()
                  + "' ma prawidłową datę ważności " + "(CRL: " +
                  CrlFormatter.getIssuerThisUpdateNextUpdate(crl) + "; data weryfikacji: " +
                  date + "; klucz: '" + key + "')");

              crls.add(crlEntry.getCrl());
            }
            else {
              log.info("Lista CRL pobierana z magazynu '" + toString()
                  + "' jest przeterminowana " + "(CRL: " +
                  CrlFormatter.getIssuerThisUpdateNextUpdate(crl) + "; data weryfikacji: " +
                  date + "; klucz: '" + key + "')");
            }
          }
        }
        catch (CRLException e) {
          log.error("Błąd podczas przetwarzania listy CRL", e);
          throw new CrlException(e);
        }
      }
    }
    if (log.isDebugEnabled()) {
      log.debug("Pobrano " + crls.size() + " CRLi z magazynu '" + toString() + "'");
    }
    return crls;
  }

  @Override
  public synchronized void clear() {
    crlsByKey.clear();
    if (log.isDebugEnabled()) {
      log.debug("Wyczyszczono magazyn CRL '" + toString() + "'");
    }
  }

  /**
   * Returns the CRL with the latest thisUpdate; on equal dates the first one iterated wins because
   * before is strict, and an empty set gives null.
   */
  private static X509CRL newestCrl(Set<X509CRL> crls) {
    if (null == crls) {
      throw new IllegalArgumentException("crls is null");
    }
    X509CRL newest = null;
    for (X509CRL crl : crls) {
      if (null == newest || newest.getThisUpdate().before(crl.getThisUpdate())) {
        newest = crl;
      }
    }
    return newest;
  }

  @Override
  public X509CRL findCrlByKey(String key, CRLSelector crlSelector, Date date)
      throws CrlException {
    if (null == key || null == crlSelector) {
      throw new IllegalArgumentException("key or crlSelector is null");
    }
    Set<X509CRL> crls = findCrlsByKey(key, crlSelector, date);
    return (null == crls || crls.isEmpty()) ? null : newestCrl(crls);
  }

  @Override
  public X509CRL findCrl(CRLSelector crlSelector, Date date) throws CrlException {
    if (null == crlSelector) {
      throw new IllegalArgumentException("crlSelector is null");
    }
    Set<X509CRL> crls = findAllCrls(crlSelector, date);
    // findAllCrls never returns null, so an empty result reaches newestCrl and yields null.
    return (null == crls) ? null : newestCrl(crls);
  }

  /**
   * Returns a copy in insertion order, so callers can iterate it while the store changes.
   */
  @Override
  public synchronized Set<String> getKeys() {
    Set<String> keys = new LinkedHashSet<String>();
    for (String key : crlsByKey.keySet()) {
      keys.add(key);
    }
    return keys;
  }
}
