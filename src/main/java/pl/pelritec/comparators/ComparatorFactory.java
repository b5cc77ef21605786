package pl.pelritec.comparators;

import pl.pelritec.procertum.entry.CertificateEntry;
import pl.pelritec.procertum.util.cert.CertificateStrings;

import java.security.cert.X509Certificate;
import java.text.Collator;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * Fabryka metod tworzących instancje komparatorów różnych obiektów i właściwości.
 *
 */
public class ComparatorFactory {
	/**
	 * Zwraca komparator stringów reprezentujących wielkość w bajtach. 
	 * Stringi powinny być postaci liczba znaków B/b/K/M/G 
	 * (B/b-bajty, K-kilobajty, M-megabajty, G-gigabajty; dopuszczalny
	 * przecinek jako separator ułamków dziesiętnych)
	 * 
	 * @return komparator do porównywania parametrów typu SIZE
	 */
	public static Comparator<String> getNumberComparator() {
		// Raw Comparator: both arguments are cast to String, so elements of any other type throw
		// ClassCastException.
		return new Comparator() {
			
			/**
			 * Porównuje stringi reprezentujące wielkości w bajtach. 
			 *  
			 * @param s1 pierwsza wielkość
			 * @param s2 druga wielkość
			 * @return wynik porównania liczbowego obu wielkości
			 */
			public int compareNumbers (String s1, String s2) {
				return parseSize(s1).compareTo(parseSize(s2));
			}
			
			/**
			 * Przekształca stringa przechowującego ilość w bajtach w liczbę.
			 * @param girdCellSize string w formacie liczba wartości i bajt/kilobajt/megabajt
			 * /gigabajt
			 * @return liczba bajtów
			 */
			private Double parseSize(String girdCellSize){
				// Strips an optional trailing B or b, then one K, M or G suffix, and scales by
				// powers of 1024. For example, "1,5 K" becomes "1.5" and then 1536.0. Null input
				// throws NullPointerException, and a number that cannot be parsed throws
				// NumberFormatException.
				Double sizeD = 0.0;
				boolean kilo = false;
				boolean mega = false;
				boolean giga = false;

				String size = girdCellSize.trim();
				if(size.endsWith("B")) size = size.replaceAll("B", "").trim();
				if(size.endsWith("b")) size = size.replaceAll("b", "").trim();
				
				if(size.endsWith("K")){
					size = size.replaceAll("K", "").trim();
					kilo = true;
				} else if(size.endsWith("M")){
					size = size.replaceAll("M", "").trim();
					mega = true;
				} else if(size.endsWith("G")){
					size = size.replaceAll("G", "").trim();
					giga = true;
				}

				// The comma is turned into a dot because Double parsing accepts only the dot as a
				// decimal separator.
				sizeD = new Double(size.replace(',', '.'));

				if(kilo){
					sizeD *= 1024;

				} else if(mega){
					sizeD *= 1024*1024;
				} else if (giga) {
					// 1024*1024*1024 is 1073741824, which still fits in an int, so the int product
					// does not overflow before it is widened to double.
					sizeD *= 1024*1024*1024;
				}
				return sizeD;
			}
			
			@Override
			public int compare(Object o1, Object o2) {
				String s1 = (String)o1;
				String s2 = (String)o2;
				return compareNumbers(s1, s2);
			}
		
		};
	}

	/**
	 * Zwraca {@link Comparator} dla dat. Porównywane są stringi reprezentujące daty
	 * lub obiekty typu {@link Date}.
	 * 
	 * @return komparator do porównywania parametrów typu DATE
	 */
	public static Comparator<Object> getDateComparator() {
		// Two Dates are compared directly. In every other case both arguments are cast to String
		// and parsed with Date(String), so a mix of Date and String throws ClassCastException.
		return new Comparator<Object>() {
			
			@Override
			public int compare(Object o1, Object o2) {
				Date d1 = null;
				Date d2 = null;
				
				if(o1 instanceof Date && o2 instanceof Date) {
					d1 = (Date)o1;
					d2 = (Date)o2;
				} else {
					d1 = new Date((String)o1);
					d2 = new Date((String)o2);
				}
				
				return d1.compareTo(d2);
			}
		};
	}

	/**
	 * Zwraca {@link Comparator} dla stringów z użyciem domyślnej lokalizacji
	 * i w trybie PRIMARY
	 * @return komparator do porównywania stringów
	 */
	public static Comparator<String> getStringComparator() {
		return new StringComparator();
	}

	/**
	 * Zwraca {@link Comparator} dla stringów z użyciem podanej lokalizacji
	 * i w trybie PRIMARY
	 * @return komparator do porównywania stringów
	 */
	public static Comparator<String> getStringComparator(final Locale locale) {
		return new StringComparator(locale);
	}
	
	/**
	 * Zwraca {@link Comparator} dla {@link X509Certificate} lub {@link CertificateEntry}.
	 * Porównywane są obiekty {@link X509Certificate} lub {@link CertificateEntry} (czyli
	 * mające w swojej strukturze taki certyfikat).<br/>
	 * Certyfikaty są porównywane według przyjaznej nazwy tematu, a przy równych
	 * nazwach według numeru seryjnego.
	 * 
	 * @return komparator do porównywania certyfikatów
	 */
	public static Comparator<Object> getCertificateSubjectFriendlyNameComparator() {
		return new CertificateSubjectComparator();
	}

	/**
	 * Zwraca {@link Comparator} dla {@link X509Certificate} lub {@link CertificateEntry}.
	 * Porównywane są obiekty {@link X509Certificate} lub {@link CertificateEntry} (czyli
	 * mające w swojej strukturze taki certyfikat).<br/>
	 * Certyfikaty są porównywane według przyjaznej nazwy tematu, a przy równych
	 * nazwach według numeru seryjnego.
	 * 
	 * @return komparator do porównywania certyfikatów
	 */
	public static Comparator<Object> getCertificateSubjectFriendlyNameComparator(final Locale locale) {
		return new CertificateSubjectComparator(locale);
	}
	
	/**
	 * Collator-based string order. With the default PRIMARY strength, "a", "A" and "ą" compare as
	 * equal.
	 */
	public static class StringComparator implements Comparator<String> {
		private Collator collator;
		
		/**
		 * Tworzy {@link Comparator} używający domyślnej lokalizacji i w trybie PRIMARY.
		 */
		public StringComparator() {
			this(Locale.getDefault());
		}
		
		/**
		 * Tworzy {@link Comparator} używający podanej lokalizacji i w trybie PRIMARY.
		 * @param locale lokalizacja do porównania stringów
		 */
		public StringComparator(final Locale locale) {
			this(locale, Collator.PRIMARY);
		}
		
		/**
		 * Tworzy {@link Comparator} używający podanej lokalizacji i podanego trybu.
		 * 
		 * @param locale lokalizacja do porównania stringów
		 * @param mode tryb porównywania (PRIMARY: bez wielkości i akcentów (czyli np. a == ą i a == A),
		 * SECONDARY: bez wielkości liter (czyli a &lt;&gt; ą i a == A,)
		 * TERTIARY: tak jako w COLLATOR (czyli a &lt;&gt; ą i a &lt;&gt; A, ale a &lt; ą),
		 * IDENTICAL: jak TERTIARY, ale dodatkowo, sprawdza binarnie
		 */
		public StringComparator(final Locale locale, final int mode) {
			collator = Collator.getInstance(locale);
			// The strength decides which differences count: case and accents are ignored at
			// PRIMARY, and only case is ignored at SECONDARY.
			collator.setStrength(mode);	
		}
		
		@Override
		public int compare(String o1, String o2) {
			return collator.compare(o1, o2);
		}
		
	}
	
	/**
	 * Orders certificates by subject friendly name under the collator, then by serial number.
	 * Certificates with equal names therefore compare equal only when their serials also match.
	 */
	public static class CertificateSubjectComparator implements Comparator<Object> {
		private Collator collator;
		
		/**
		 * Tworzy {@link Comparator} używający domyślnej lokalizacji i w trybie PRIMARY.
		 */
		public CertificateSubjectComparator() {
			this(Locale.getDefault());
		}
		
		/**
		 * Tworzy {@link Comparator} używający podanej lokalizacji i w trybie PRIMARY.
		 * @param locale lokalizacja do porównania stringów
		 */
		public CertificateSubjectComparator(final Locale locale) {
			this(locale, Collator.PRIMARY);
		}
		
		/**
		 * Tworzy {@link Comparator} używający podanej lokalizacji i podanego trybu.
		 * 
		 * @param locale lokalizacja do porównania stringów
		 * @param mode tryb porównywania (PRIMARY: bez wielkości i akcentów (czyli np. a == ą i a == A),
		 * SECONDARY: bez wielkości liter (czyli a <> ą i a == A,)
		 * TERTIARY: tak jako w COLLATOR (czyli a <> ą i a <> A, ale a < ą),
		 * IDENTICAL: jak TERTIARY, ale dodatkowo, sprawdza binarnie
		 */
		public CertificateSubjectComparator(final Locale locale, final int mode) {
			collator = Collator.getInstance(locale);
			collator.setStrength(mode);
		}
		
		/**
		 * Porównywane są obiekty {@link X509Certificate} lub {@link CertificateEntry}
		 */
		@Override
		public int compare(Object o1, Object o2) {
			X509Certificate cert1 = null;
			X509Certificate cert2 = null;
			
			// Pobranie certyfikatów
			if(o1 instanceof X509Certificate) {
				cert1 = (X509Certificate)o1;
			} else if(o1 instanceof CertificateEntry) {
				cert1 = ((CertificateEntry)o1).getCertificate();
			} else {
				throw new IllegalArgumentException("Próba porównania obiektów nie będących instancjami X509Certificate ani CertificateEntry");
			}
			if(o2 instanceof X509Certificate) {
				cert2 = (X509Certificate)o2;
			} else if(o2 instanceof CertificateEntry) {
				cert2 = ((CertificateEntry)o2).getCertificate();
			} else {
				throw new IllegalArgumentException("Próba porównania obiektów nie będących instancjami X509Certificate ani CertificateEntry");
			}
			
			// A CertificateEntry that holds no certificate gives null here, which is reported as
			// NullPointerException.
			if(cert1 != null && cert2 != null) {
				int r = collator.compare(CertificateStrings.getSubjectFriendlyName(cert1), CertificateStrings.getSubjectFriendlyName(cert2));
				if(r != 0) {
					return r;
				}
				// Certyfikaty były NULL
			} else {
				throw new NullPointerException("Jeden lub oba certyfikaty są null");
			}
			
			// Przy równych nazwach decyduje numer seryjny
			
			return cert1.getSerialNumber().compareTo(cert2.getSerialNumber());
		}
		
	};
}
