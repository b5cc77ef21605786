package pl.pelritec.procertum.dialogs;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.event.EventListenerList;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.comparators.ComparatorFactory;
import pl.pelritec.procertum.certificatestore.CertificateStore;
import pl.pelritec.procertum.certificatestore.CertificateStoreFactory;
import pl.pelritec.procertum.certificatestore.CertificationPath;
import pl.pelritec.procertum.entry.CertificateEntry;
import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.util.cert.CertificateStrings;
import pl.pelritec.procertum.util.cert.CertificateValidator;

/**
 * Holds every entry in certificates and, separately, the filtered and sorted visibleCertificates.
 * Row indexes used by the table and by the index-taking methods always refer to the visible list.
 * Every mutator refilters first and then fires a table event, so listeners see the new rows.
 */
public class CertificateTableModel implements TableModel {

    public final static String PROP_COLUMNS_TO_SHOW = "columnsToShow";
    public final static String PROP_SHOW_EXPIRED_CERTIFICATES = "showExpiredCertificates";
    public final static String PROP_SHOW_ONLY_QUALIFIED_CERTIFICATES = "showOnlyQualifiedCertificates";
    public final static String PROP_FILTER_BY_SUBJECT_NAME_TEXT = "filterBySubjectNameText";
    public final static String PROP_FILTER_BY_ENCRYPT_PURPOSE = "filterByEncryptPurpose";
    public final static String PROP_FILTER_BY_SIGN_PURPOSE = "filterBySignPurpose";

    /**
     * Lista mo¿liwych do wyœwietlenia kolumn
     */
    public static enum CertificateColumn {
        /**
         * Column titles are read from the bundle once, when the enum is first initialised. A later
         * change of the default locale does not rename the columns.
         */
        SUBJECT(messages.getString("issuedFor")),
        ISSUER(messages.getString("issuedBy")),
        VALID_NOT_AFTER(messages.getString("certPropNotAfter")),
        SERIAL(messages.getString("certPropSerial"));

        private String columnName;

        private CertificateColumn(String columnName) {
            this.columnName = columnName;
        }

        public String getColumnName() {
            return columnName;
        }
    }

    // Zasoby
    private static final ResourceBundle messages = ResourceBundle.getBundle("pl.pelritec.procertum.dialogs.Messages");

    /**
     * Logger
     */
    private final Logger logger = LoggerFactory.getLogger(CertificateTableModel.class);

    /**
     * Comparator u¿ywany do sortowania listy certyfikatów
     */
    private final Comparator subjectNameComparator = ComparatorFactory.getCertificateSubjectFriendlyNameComparator();

    /**
     * Formatter wykorzystywany do prezentacji daty z certyfikatu
     */
    private final Format dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Lista kolumn do wyœwietlenia
     */
    private final ArrayList<CertificateColumn> columns = new ArrayList<CertificateColumn>(
            Arrays.asList(CertificateColumn.values())
    );

    /**
     * Lista s³uchaczy modelu
     */
    private final EventListenerList listenerList = new EventListenerList();

    /**
     * Obs³uga s³uchaczy wymiany atrybutów modelu w³awnoœci
     */
    private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    /**
     * Lista przechowywanych w modelu certyfikatów
     */
    private final CopyOnWriteArrayList<CertificateEntry> certificates = new CopyOnWriteArrayList<CertificateEntry>();

    /**
     * Lista certyfikatów wyœwietlanych w tabeli
     */
    private final ArrayList<CertificateEntry> visibleCertificates = new ArrayList<CertificateEntry>();

    /**
     * Czy wyœwietlaæ certyfikaty przeterminowane
     */
    private boolean showExpiredCertificates = false;

    /**
     * Czy filtrowaæ certyfikaty po przeznaczeniu do podpisu
     */
    private boolean signPurposeFilter = false;

    /**
     * Czy filtrowaæ certyfikaty po przeznaczeniu do szyfrowania
     */
    private boolean encryptPurposeFilter = false;

    /**
     * Czy wyświetlać tylko certyfikaty kwalifikowane
     */
    private boolean showOnlyQualifiedCertificates = true;

    /**
     * Ciąg znaków, po którym filtrowane są dane podmiotu certyfikatu
     */
    private String subjectTextFilter = null;

    /**
     * Wype³nia model listê certyfikatów do wyœwietlenia
     *
     * @param certificates Lista certyfikatów do wyœwietlenia
     */
    public CertificateTableModel(Collection<CertificateEntry> certificates) {
        setCertificates(certificates);
    }

    /**
     * Tworzy pusty model
     */
    public CertificateTableModel() {
    }

    /**
     * The column order is fixed by the enum declaration, not by the order of the argument, and
     * duplicates collapse. For example, {SERIAL, SUBJECT, SERIAL} gives [SUBJECT, SERIAL]. An
     * empty array leaves the table with no columns.
     */
    public void setColumnsToShow(CertificateColumn[] columnsToShow) {
        if (columnsToShow == null) {
            throw new NullPointerException("Tablica kolumn do wy\u015bwietlenia nie mo\u017ce by\u0107 null");
        }

        // zapamiêtaj star¹ wartoœæ w³asnoœci
        CertificateColumn[] oldValue = columns.toArray(new CertificateColumn[0]);

        // czyœæ listê kolumn
        columns.clear();

        // przepisz kolumny do wyœwietlemia w ustalonej przez model kolejnoœci
        Set set = new HashSet<CertificateColumn>(Arrays.asList(columnsToShow));
        if (set.contains(CertificateColumn.SUBJECT)) {
            columns.add(CertificateColumn.SUBJECT);
        }
        if (set.contains(CertificateColumn.ISSUER)) {
            columns.add(CertificateColumn.ISSUER);
        }
        if (set.contains(CertificateColumn.VALID_NOT_AFTER)) {
            columns.add(CertificateColumn.VALID_NOT_AFTER);
        }
        if (set.contains(CertificateColumn.SERIAL)) {
            columns.add(CertificateColumn.SERIAL);
        }

        // poinformuj widoki
        fireTableStructureChanged();

        // zmieñ wartoœæ w³asnoœci i poinformuj wszystkich s³uchaczy
        CertificateColumn[] newValue = columns.toArray(new CertificateColumn[0]);
        // Old and new values are distinct array objects, and arrays compare by identity, so this
        // event fires even when the column set did not change.
        propertyChangeSupport.firePropertyChange(PROP_COLUMNS_TO_SHOW, oldValue, newValue);
    }

    /**
     * Dodaje nowy certyfikat do modelu
     *
     * @param certificate Nowy certyfikat do przechowania w modelu
     */
    public void addCertificate(CertificateEntry certificate) {
        if (certificate == null) {
            throw new NullPointerException("Dodawane CertyficateEntry nie mo\u017ce by\u0107 null");
        }

        // The list does not reject duplicates. Adding an entry that is already held stores it
        // again, and it shows as a second row.
        if (true == certificates.add(certificate)) {
            logger.debug("Dodano nowy certyfikat: " + CertificateStrings.getSubjectFriendlyName(certificate.getCertificate()));
            // zaktualzuj listê certyfikatów widocznych
            filterCertificates();

            // informuj o zmianie wewnêtrznych datach modelu (wiele zmian)
            fireTableDataChanged();
        } else {
            logger.debug("Nie uda\u0142o si\u0119 doda\u0107 certyfikatu do listy: " + CertificateStrings.getSubjectFriendlyName(certificate.getCertificate()));
        }
    }

    /**
     * Dodaje kolekcje nowych certyfikatów do modelu
     *
     * @param certificates Nowe certyfikaty do przechowania w modelu
     */
    public void addCertificates(Collection<CertificateEntry> certificates) {
        if (certificates == null) {
            throw new NullPointerException("Dodawana kolekcja CertyficateEntry nie mo\u017ce by\u0107 null");
        }

        // The batch is refiltered and announced once at the end rather than per entry. An empty
        // collection fires nothing.
        boolean added = false;
        for (CertificateEntry cert : certificates) {
            if (true == this.certificates.add(cert)) {
                logger.debug("Dodano nowy certyfikat: " + CertificateStrings.getSubjectFriendlyName(cert.getCertificate()));
                added = true;
            } else {
                logger.debug("Nie uda\u0142o si\u0119 doda\u0107 certyfikatu do listy: " + CertificateStrings.getSubjectFriendlyName(cert.getCertificate()));
            }
        }

        if (added) {
            // zaktualzuj listê certyfikatów widocznych
            filterCertificates();

            // informuj o zmianie wewnêtrznych datach modelu (wiele zmian)
            fireTableDataChanged();
        }
    }

    /**
     * Czy model zawiera przechowywany certyfikat
     *
     * @param certificate Przechowywany certyfikat
     * @return Czy model zawiera przechowywany certyfikat
     */
    public boolean contains(CertificateEntry certificate) {
        // Membership is decided by CertificateEntry.equals.
        return certificates.contains(certificate);
    }

    /**
     * Usuwa wskazany certyfikat
     *
     * @param certificateIndexToRemove Indeks usuwanego certyfikatu
     */
    public void removeCertificate(int certificateIndexToRemove) {
        // The index is a visible-row index, so an entry hidden by the filters cannot be removed
        // this way. An out-of-range index throws IndexOutOfBoundsException.
        removeCertificate(getCertificateEntryAt(certificateIndexToRemove));
    }

    /**
     * Usuwa wskazany certyfikat
     *
     * @param certificate Usuwany certyfikat
     */
    public void removeCertificate(CertificateEntry certificate) {
        if (certificate == null) {
            throw new NullPointerException("Usuwany CertyficateEntry nie mo\u017ce by\u0107 null");
        }

        // Only the first matching occurrence is removed, so a duplicate entry stays listed.
        if (certificates.remove(certificate)) {
            logger.debug("Usuni\u0119to certyfikat: " + CertificateStrings.getSubjectFriendlyName(certificate.getCertificate()));
            // zaktualzuj listê certyfikatów widocznych
            filterCertificates();

            // informuj o zmianie wewnêtrznych datach modelu (wiele zmian)
            fireTableDataChanged();
        } else {
            logger.debug("Nie usuni\u0119to certyfikatu, gdy\u017c nie ma go na li\u015bcie: " + CertificateStrings.getSubjectFriendlyName(certificate.getCertificate()));
        }
    }

    /**
     * Usuwa wszystkie certyfikaty z listy
     */
    public void removeAllCertificates() {
        certificates.clear();
        logger.debug("Usuwanie wszystkich certyfikwat\u00f3w z listy");

        // zaktualzuj listê certyfikatów widocznych
        filterCertificates();

        // informuj o zmianie wewnêtrznych datach modelu (wiele zmian)
        fireTableDataChanged();
    }

    /**
     * Ustawia listê certyfikatów do wyœwietlenia
     *
     * @param certificates Lista certyfikatów do wyœwietlenia
     */
    public void setCertificates(Collection<CertificateEntry> certificates) {
        // Replaces the whole content. A null collection leaves the model empty.
        this.certificates.clear();

        if (certificates != null) {
            this.certificates.addAll(certificates);
        }
        logger.debug("Ustawiono now\u0105 list\u0119 certyfikat\u00f3w: " + this.certificates.size());
        // zaktualzuj listê certyfikatów widocznych
        filterCertificates();

        // informuj o zmianie wewnêtrznych datach modelu (wiele zmian)
        fireTableDataChanged();
    }

    /**
     * Zwraca listê certyfikatów zawartych w modelu
     *
     * @return Lista certyfikatów w modelu
     */
    public Collection<CertificateEntry> getAllCertificates() {
        // A copy, so callers cannot change the model's list through it.
        return new ArrayList<CertificateEntry>(certificates);
    }

    /**
     * Zwraca listê wyœwietlanych w tabeli certyfikatów
     *
     * @return Certyfikaty aktualnie wyœwietlane w tabeli
     */
    public Collection<CertificateEntry> getVisibleCertificates() {
        // A copy of the current filtered and sorted rows. It does not follow later filter changes.
        return new ArrayList<CertificateEntry>(visibleCertificates);
    }

    /**
     * Zwraca liczbê wierszy w tabeli
     *
     * @return Liczba certyfkatów w tabeli
     */
    @Override
    public int getRowCount() {
        return visibleCertificates.size();
    }

    /**
     * Zwraca liczbê kolumn w tabeli
     *
     * @return Liczba ustalonych kolumn
     */
    @Override
    public int getColumnCount() {
        return columns.size();
    }

    /**
     * Zwraca nazwê kolumny o podanym indeksie
     *
     * @param columnIndex Indeks kolumny
     * @return Nazwa tej kolumny
     */
    @Override
    public String getColumnName(int columnIndex) {
        return columns.get(columnIndex).getColumnName();
    }

    /**
     * Zwraca klasę wartości w kolumnie o podanym indeksie
     *
     * @param columnIndex Indeks kolumny
     * @return String.class
     */
    @Override
    public Class<String> getColumnClass(int columnIndex) {
        return String.class;
    }

    /**
     * Ta tabela nie ma edytowalnych komórek
     *
     * @return false
     */
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }

    /**
     * Zwraca wartoœæ komórki tabeli
     *
     * @param rowIndex    Indeks wiersza komórki
     * @param columnIndex Indeks kolumny komórki
     * @return Wartość wskazanej komórki tabeli jako tekst
     */
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // rowIndex is taken from the visible list, in sorted order.
        X509Certificate cert = getCertificateAt(rowIndex);
        CertificateColumn col = columns.get(columnIndex);

        String retVal = null;
        Icon retIcon = null;
        switch (col) {
            case SUBJECT:
                retVal = CertificateStrings.getSubjectFriendlyName(cert);
                break;
            case ISSUER:
                retVal = CertificateStrings.getIssuerFriendlyName(cert);
                break;
            case VALID_NOT_AFTER:
                // Formatted as yyyy-MM-dd in the JVM default time zone, so the shown day can
                // differ from the UTC date in the certificate.
                retVal = dateFormat.format(cert.getNotAfter());
                break;
            case SERIAL:
                retVal = CertificateStrings.getSerialNumberString(cert);
                break;
            // A constant added to CertificateColumn without its own case shows an empty cell.
            default:
                retVal = "";
        }

        return retVal;
    }

    /**
     * Metoda pusta jako, ¿e komórki nie s¹ edytowalne
     */
    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        // nie ma edycji komórek
    }

    /**
     * Pobiera certyfikat o wskazanym indeksie
     *
     * @param certificateIndex Indeks certyfikatu do pobrania
     */
    public X509Certificate getCertificateAt(int certificateIndex) {
        return visibleCertificates.get(certificateIndex).getCertificate();
    }

    /**
     * Pobiera obiekt CetyficateEntry o wskazanym indeksie
     *
     * @param certificateIndex Indeks certyfikatu do pobrania
     * @return wskazany certyfikat
     */
    public CertificateEntry getCertificateEntryAt(int certificateIndex) {
        return visibleCertificates.get(certificateIndex);
    }

    /**
     * Czy wyœwietlaæ certyfaktu przeterminowane
     *
     * @return Czy wyœwietlaæ certyfaktu przeterminowane
     */
    public boolean isShowExpiredCertificates() {
        return showExpiredCertificates;
    }

    /**
     * Ustala czy wyœwietlaæ certyfaktu przeterminowane
     *
     * @param showExpiredCertificates Czy wyœwietlaæ certyfaktu przeterminowane
     */
    public void setShowExpiredCertificates(boolean showExpiredCertificates) {
        // The table is refiltered and refreshed even when the value is unchanged.
        // PropertyChangeSupport still fires the property event only when the old and new booleans
        // differ.
        boolean oldValue = this.showExpiredCertificates;
        this.showExpiredCertificates = showExpiredCertificates;

        // zaktualzuj listê certyfikatów widocznych
        filterCertificates();

        // informuj o zmianie wewnêtrznych datach modelu (wiele zmian)
        fireTableDataChanged();

        // informuj o zmianie w³asnoœci
        propertyChangeSupport.firePropertyChange(PROP_SHOW_EXPIRED_CERTIFICATES,
                oldValue, showExpiredCertificates);
    }

    /**
     * Czy wyświetlać tylko certyfikaty kwalifikowane
     *
     * @return Czy wyświetlać tylko certyfikaty kwalifikowane
     */
    public boolean isShowOnlyQualifiedCertificates() {
        return showOnlyQualifiedCertificates;
    }

    /**
     * Ustala czy wyświetlać tylko certyfikaty kwalifikowane
     *
     * @param showOnlyQualifiedCertificates Czy wyświetlać tylko certyfikaty kwalifikowane
     */
    public void setShowOnlyQualifiedCertificates(boolean showOnlyQualifiedCertificates) {
        boolean oldValue = this.showOnlyQualifiedCertificates;
        this.showOnlyQualifiedCertificates = showOnlyQualifiedCertificates;

        // zaktualzuj listê certyfikatów widocznych
        filterCertificates();

        // informuj o zmianie wewnêtrznych datach modelu (wiele zmian)
        fireTableDataChanged();

        // informuj o zmianie w³asnoœci
        propertyChangeSupport.firePropertyChange(PROP_SHOW_ONLY_QUALIFIED_CERTIFICATES,
                oldValue, showOnlyQualifiedCertificates);
    }

    /**
     * Ustala ciąg wykorzystywany do filtrowania po danych podmiotu
     *
     * @param filterSubjectText Ciąg wykorzystywany do filtrowania
     */
    public void setFilterCertificatesByTextInSubjectData(String filterSubjectText) {
        // Null turns the text filter off. Any other value is matched case-insensitively as a
        // substring; see filterCertificates.
        String oldValue = subjectTextFilter;
        subjectTextFilter = filterSubjectText;

        // zaktualzuj listê certyfikatów widocznych
        filterCertificates();

        // informuj o zmianie wewnêtrznych datach modelu (wiele zmian)
        fireTableDataChanged();

        // informuj o zmianie w³asnoœci
        propertyChangeSupport.firePropertyChange(PROP_FILTER_BY_SUBJECT_NAME_TEXT,
                oldValue, subjectTextFilter);
    }

    /**
     * Zwraca ci¹g wykorzystywany do filtrowania listy certyfikatów
     *
     * @return Ci¹g wykorzystywany do filtrowania
     */
    public String getFilterCertificatesByTextInSubjectData() {
        return subjectTextFilter;
    }

    /**
     * Ustala czy filtrowaæ certyfikaty po przeznaczeniu do podpisu
     *
     * @param filterSignPurpose Czy filtrowaæ certyfikaty po przeznaczeniu do podpisu
     */
    public void setFilterCertificatesBySignPurpose(boolean filterSignPurpose) {
        boolean oldValue = signPurposeFilter;
        signPurposeFilter = filterSignPurpose;

        // zaktualzuj listê certyfikatów widocznych
        filterCertificates();

        // informuj o zmianie wewnêtrznych datach modelu (wiele zmian)
        fireTableDataChanged();

        // informuj o zmianie w³asnoœci
        propertyChangeSupport.firePropertyChange(PROP_FILTER_BY_SIGN_PURPOSE,
                oldValue, signPurposeFilter);
    }

    /**
     * Czy wykorzystywane s¹ certyfikaty przeznaczone do podpisu elektronicznego
     *
     * @return Czy wykorzystywane s¹ certyfikaty przeznaczone do podpisu elektronicznego
     */
    public boolean isFilterCertificatesBySignPurpose() {
        return signPurposeFilter;
    }

    /**
     * Ustala czy filtrowaæ certyfikaty po przeznaczeniu do szyfrowania
     *
     * @param filterEncryptPurpose Czy filtrowaæ certyfikaty po przeznaczeniu do szyfrowania
     */
    public void setFilterCertificatesByEncryptPurpose(boolean filterEncryptPurpose) {
        boolean oldValue = encryptPurposeFilter;
        encryptPurposeFilter = filterEncryptPurpose;

        // zaktualzuj listê certyfikatów widocznych
        filterCertificates();

        // informuj o zmianie wewnêtrznych datach modelu (wiele zmian)
        fireTableDataChanged();

        // informuj o zmianie w³asnoœci
        propertyChangeSupport.firePropertyChange(PROP_FILTER_BY_ENCRYPT_PURPOSE,
                oldValue, encryptPurposeFilter);
    }

    /**
     * Czy wykorzystywane s¹ certyfikaty przeznaczone do szyfrowania
     *
     * @return Czy wykorzystywane s¹ certyfikaty przeznaczone do szyfrowania
     */
    public boolean isFilterCertificatesByEncryptPurpose() {
        return encryptPurposeFilter;
    }

    /**
     * Filtruje certyfikaty i ustala ich widocznoœæ w tabeli
     */
    protected void filterCertificates() {
        // The filters are applied in this order: validity period, purposes, qualified status,
        // subject text. Each one runs only while the entry is still visible. The result is then
        // re-sorted, so row indexes taken before a refilter may point at different entries
        // afterwards.
        logger.debug("Filtrowanie listy certyfikat\u00f3w");
        visibleCertificates.clear();

        for (CertificateEntry ce : certificates) {
            X509Certificate cert = ce.getCertificate();

            boolean visible = true;

            if (!showExpiredCertificates) {
                // nie pokazuj certyfikatów przeterminowanych

                // sprawdŸ czy certyfikat znajduje siê w swoim okresie wa¿noœci
                try {
                    // checkValidity uses the current time, so a certificate whose validity has not
                    // started yet is hidden as well as an expired one.
                    cert.checkValidity();
                } catch (CertificateExpiredException e) {
                    visible = false;
                } catch (CertificateNotYetValidException e) {
                    visible = false;
                }
            }

            // je¿eli certyfikat nie zosta³ ukryty, ale w ustawieniach
            // s¹ warunki co do przeznaczenia certyfikatów, to sprawdŸ je
            if (visible && signPurposeFilter) {
                // wymagane certyfikaty do podpisu
                try {
                    // A certificate passes if it allows digital signature or only
                    // non-repudiation. An error while reading the key usage hides the
                    // certificate.
                    if (!CertificateValidator.isForDigitalSignature(cert) &&
                            !CertificateValidator.isForNonRepudiationOnly(cert)) {
                        visible = false;
                    }
                } catch (CertificateException e) {
                    visible = false;
                } catch (RuntimeException e) {
                    visible = false;
                }
            }
            if (visible && encryptPurposeFilter) {
                // wymagane certyfikaty do szyfrowania
                try {
                    // An error while reading the key usage hides the certificate rather than
                    // showing it.
                    if (!CertificateValidator.isForKeyEncipherment(cert)) {
                        visible = false;
                    }
                } catch (CertificateException e) {
                    visible = false;
                } catch (RuntimeException e) {
                    visible = false;
                }
            }


            // This check runs whatever the expired setting is. It defaults to true, so a new model
            // lists only qualified entries until this is switched off.
            if (visible && showOnlyQualifiedCertificates) {
                if (!ce.isCertificateQualified()) {
                    // certyfikat nie kwalifikowany
                    visible = false;
                }
            }

            // jako kolejny, filtruj metodê po tekœcie zawartym w podmiocie certyfikatu
            if (visible && subjectTextFilter != null) {
                // poci¹g do filtrowania nie jest pustu (null)
                try {
                    // Both sides are lowercased with the default locale. The attribute values are
                    // joined with spaces, so a filter can match across two attributes. For
                    // example, for subject "CN=Test User,C=PL" the searched text is " PL Test
                    // User", which contains "pl test".
                    if (principalToString(cert.getSubjectX500Principal()).toLowerCase()
                            .contains(subjectTextFilter.toLowerCase())) {
                        visible = true;
                    } else {
                        visible = false;
                    }
                } catch (InvalidNameException e) {
                    // błąd listowania atrybutów w DN nie zmienia widoczności certyfikatu
                }
            }

            if (visible) {
                // dodaj certyfikat do listy widocznych
                visibleCertificates.add(ce);
            }
        }

        // posortuj certyfikaty
        sortCertificatesBySubjectFrendlyName(visibleCertificates);

        logger.debug("Filtrowanie listy certyfikat\u00f3w zako\u0144czone");
    }

    /**
     * Pobiera wartości atrybutów Podmiotu certyfikatu i zestawia je w ciąg
     *
     * @param pp Podmiot certyfikatu
     * @return Wartości atrybutów poprzedzone spacjami
     * @throws InvalidNameException gdy wystapi b³¹d podczas deserializacji podmiotu
     */
    protected String principalToString(X500Principal pp) throws InvalidNameException {
        // RFC 2253 form lists the most specific RDN first. LdapName.getRdns returns the RDNs in
        // the reverse order, so the country usually comes before the common name.
        String dn = pp.getName("RFC2253");
        LdapName ldapDN = new LdapName(dn);

        String retVal = "";
        for (Rdn rdn : ldapDN.getRdns()) {
            Object value = rdn.getValue();
            // Values written in hex form in RFC 2253 come back from Rdn as byte arrays and are
            // skipped. For a multi-valued RDN, Rdn.getValue returns only one of its values.
            if (value instanceof String) {
                retVal += " " + ((String) value);
            }
        }

        return retVal;
    }

    /**
     * Sortuje listê certyfikatów po polu "Przeznaczony dla"
     *
     * @param certs Lists do posortowania
     */
    protected void sortCertificatesBySubjectFrendlyName(List<CertificateEntry> certs) {
        if (certs == null) {
            return;
        }
        if (certs.isEmpty()) {
            return;
        }

        // The comparator is raw, so it must accept CertificateEntry elements. Collections.sort is
        // stable, so entries that compare equal keep their order from certificates.
        Collections.sort(certs, subjectNameComparator);
    }

    /**
     * Listeners are called synchronously on the thread that changed the model.
     */
    protected void fireTableChanged(TableModelEvent e) {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListeners(TableModelListener.class);

        // Notify the listeners in registration order
        for (int i = 0; i < listeners.length; i++) {
            ((TableModelListener) listeners[i]).tableChanged(e);
        }
    }

    protected void fireTableDataChanged() {
        // An event with only a source tells JTable that any row may have changed, including the
        // row count.
        fireTableChanged(new TableModelEvent(this));
    }

    protected void fireTableStructureChanged() {
        // A HEADER_ROW event makes JTable rebuild its columns when it creates them from the model,
        // which is needed after the column set changes.
        fireTableChanged(new TableModelEvent(
                this, TableModelEvent.HEADER_ROW));
    }

    @Override
    public void addTableModelListener(TableModelListener l) {
        listenerList.add(TableModelListener.class, l);
    }

    @Override
    public void removeTableModelListener(TableModelListener l) {
        listenerList.remove(TableModelListener.class, l);
    }

    /**
     * Dodaje listenera w³asnoœci modelu
     *
     * @param listener Dodawany listener
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    /**
     * Usuwa listenera w³asnoœci modelu
     *
     * @param listener Usuwany listener
     */
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(listener);
    }

    /**
     * Zwraca ikonê wyœwietlanego certyfikatu
     *
     * @param certificateIndex Indeks certyfikatu
     * @return Ikona odpowiadj¹ca danmu certyfikatowi
     */
    public Icon getCertificateMiniIconAt(int certificateIndex) {
        // A visible-row index. The path stored in the entry is used, so no store lookup happens
        // unless that path is null.
        CertificateEntry entry = getCertificateEntryAt(certificateIndex);
        return getCertificateMiniIcon(entry.getCertificate(), entry.getCertificationPath());
    }

    /**
     * Zwraca ikonê certyfikatu
     *
     * @param cert Certyfikat
     * @param isMini czy u¿yæ wersji mini
     * @return Ikona certyfikatu
     */
    public static Icon getCertificateIcon(X509Certificate cert, boolean isMini, CertificationPath certPath) {
        // Icon priority: the error icon (certDateValid false) replaces the warning icon for an
        // incomplete path. The qualified or plain icon is used only when neither of those applies.
        ImageIcon certIcon = null;
        boolean certQualified = false;
        boolean complete = false;
        // Without a path, one is looked up in the store. A path found there is treated as
        // complete. A CodedException leaves complete and certQualified false, which gives the
        // warning icon.
        if (certPath == null) {
            CertificateStore store = CertificateStoreFactory.getInstance();
            try {
                CertificationPath cp = store.getCertificationPath(cert);
                certQualified = cp.isQualified();
                complete = true;
            } catch (CodedException e) {
            }
        } else {
            complete = certPath.isComplete();
            certQualified = certPath.isQualified();
        }

        if (!complete) {
            // certyfikat ma ³añcuch niepe³ny
            if (isMini) {
                // Icons are loaded by class-loader resource path, so the images must be on the
                // classpath under this package.
                certIcon = DialogUtils.getInstance().getIconFromClassLoader("pl/pelritec/procertum/resources/images/cert_warning_mini.png");
            } else {
                certIcon = DialogUtils.getInstance().getIconFromClassLoader("pl/pelritec/procertum/resources/images/cert_warning_big.png");
            }
        }

        if (!CertificateProperties.certDateValid(cert)) {
            // certyfikat przeterminowany
            if (isMini) {
                certIcon = DialogUtils.getInstance().getIconFromClassLoader("pl/pelritec/procertum/resources/images/cert_error_mini.png");
            } else {
                certIcon = DialogUtils.getInstance().getIconFromClassLoader("pl/pelritec/procertum/resources/images/cert_error_big.png");
            }
        }

        if (certIcon == null) {
            if (certQualified) {
                if (isMini) {
                    certIcon = DialogUtils.getInstance().getIconFromClassLoader("pl/pelritec/procertum/resources/images/cert_mini_q.png");
                } else {
                    certIcon = DialogUtils.getInstance().getIconFromClassLoader("pl/pelritec/procertum/resources/images/cert_big_q.png");
                }
            } else {
                if (isMini) {
                    certIcon = DialogUtils.getInstance().getIconFromClassLoader("pl/pelritec/procertum/resources/images/cert_mini.png");
                } else {
                    certIcon = DialogUtils.getInstance().getIconFromClassLoader("pl/pelritec/procertum/resources/images/cert_big.png");
                }
            }
        }

        return certIcon;
    }

    /**
     * Zwraca ikonê mini certyfikatu
     *
     * @param cert Certyfikat
     * @return Ikona mini certyfikatu
     */
    public static Icon getCertificateMiniIcon(X509Certificate cert) {
        // Passing no path makes every call look the certificate up in the certificate store.
        return getCertificateIcon(cert, true, null);
    }

    /**
     * Zwraca ikonê wersji du¿ej certyfikatu
     *
     * @param cert Certyfikat
     * @return Ikona wersji du¿ej certyfikatu
     */
    public static Icon getCertificateBigIcon(X509Certificate cert) {
        return getCertificateIcon(cert, false, null);
    }

    /**
     * Zwraca ikonê mini certyfikatu
     *
     * @param cert     Certyfikat
     * @param certPath ³añcuch certyfikatu
     * @return Ikona mini certyfikatu
     */
    public static Icon getCertificateMiniIcon(X509Certificate cert, CertificationPath certPath) {
        return getCertificateIcon(cert, true, certPath);
    }

    /**
     * Zwraca ikonê wersji du¿ej certyfikatu
     *
     * @param cert     Certyfikat
     * @param certPath ³añcuch certyfikatu
     * @return Ikona wersji du¿ej certyfikatu
     */
    public static Icon getCertificateBigIcon(X509Certificate cert, CertificationPath certPath) {
        return getCertificateIcon(cert, false, certPath);
    }
}
