package pl.pelritec.procertum.crl;

import java.security.cert.X509CRLSelector;
import java.util.Date;

/**
 * Klasa NextUpdateCrlSelector rozszerza <code>X509CRLSelector</code> o mozliwosc
 * definiowania wymagania co do daty waznosci NextUpdate na liscie CRL
 *
 */
class NextUpdateCrlSelector extends X509CRLSelector {

    /** Data, przed ktora musi przypadac NextUpdate listy CRL */
    private Date validBefore = null;

    /**
     * Metoda <code>setValidBefore</code> okreslenie przedzialu waznosci listy CRL 
     * 
     * @param dataWujecia data, ktorej NextUpdate musi byc poprzednikiem
     */
    public void setValidBefore(java.util.Date dataWujecia) {
        this.validBefore = dataWujecia;
    }

    /**
     * Metoda <code>matchesNextUpdate</code> test daty waznosci CRL z okreslonym
     * przedzialem czasowym.
     *
     * @param  crl listy crl
     * @return boolean test wyniku
     */
    private boolean matchesNextUpdate(java.security.cert.CRL crl) {
        // Only iaik.x509.X509CRL is accepted here; any other CRL that passed super.match causes a
        // ClassCastException.
        iaik.x509.X509CRL x509CRL = (iaik.x509.X509CRL)crl;

        //Gdy nie jest zdefiniowana żadna data do porównania zwracamy true.
        if (null == this.validBefore) {
            // A null validBefore turns the NextUpdate test off.
            return true;
        }

        // The comparison is strict: a NextUpdate equal to validBefore does not match.
        if (x509CRL.getNextUpdate() != null && x509CRL.getNextUpdate().before(this.validBefore)) {
            return true;
        } 
        
        return false;
    }

    /**
     * Metoda <code>match</code> ta metoda rozszerza z punktu widzenia obiektu dziedziczacego stara wersje.
     *
     * @param  crl listy crl
     * @return boolean test wyniku
     */
    @Override
    public boolean match(java.security.cert.CRL crl) {
        // Short-circuit order: the NextUpdate test and its cast run only for CRLs the standard
        // criteria already matched.
        return super.match(crl) && matchesNextUpdate(crl);
    }
}
