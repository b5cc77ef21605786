package pl.pelritec.procertum.crl;

import iaik.x509.X509CRL;

import java.security.cert.CRLSelector;
import java.util.Date;
import java.util.Set;

interface CrlStore
{
  /**
   * Returns whether the store changed. Implementations may register the key even when crl is null.
   */
  boolean addCrl(String key, X509CRL crl)
	  throws CrlException;

  /**
   * Zwraca najnowszą listę CRL spełniającą warunki zawarte w
   * <code>selector</code> oraz kluczu <code>key</code>.
   * @param key Klucz, do którego przypisana ma być lista CRL
   * @param selector Selektor dla list CRL
   * @return Pobrana lista lub <code>null</code> w razie niepowodzenia
   * @throws CrlException W razie problemów z obsługą list CRL
   */
  X509CRL findCrlByKey(String key, CRLSelector selector, Date date)
    throws CrlException;

  /**
   * Picks the newest list over all keys, or null when none matches.
   */
  X509CRL findCrl(CRLSelector selector, Date date) throws CrlException;

  /**
   * Union of the per-key results. Keys are looked up one by one.
   */
  Set<X509CRL> findAllCrls(CRLSelector selector, Date date)
      throws CrlException;

  /**
   * date is the verification date that each CRL's validity is checked against.
   */
  Set<X509CRL> findCrlsByKey(String key, CRLSelector selector, Date date)
      throws CrlException;

  void clear();

  /**
   * Zwraca zbiór kluczy w magazynie.
   */
  Set<String> getKeys();
}
