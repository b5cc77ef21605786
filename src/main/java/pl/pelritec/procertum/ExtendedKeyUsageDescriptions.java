package pl.pelritec.procertum;

import iaik.asn1.ObjectID;
import iaik.x509.extensions.ExtendedKeyUsage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ExtendedKeyUsageDescriptions extends ExtendedKeyUsage {

    /**
     * ASN.1 object identifier "smartCardLogon"
     */
    public static final ObjectID smartCardLogon = new ObjectID("1.3.6.1.4.1.311.20.2.2", "Logowanie karty inteligentnej");

    public ExtendedKeyUsageDescriptions() {
        super();
    }

    public ExtendedKeyUsageDescriptions(ObjectID keyPurposeId) {
        super(keyPurposeId);
    }

    public ExtendedKeyUsageDescriptions(ObjectID[] keyPurposeIds) {
        super(keyPurposeIds);
    }

    /**
     * Zwraca opisy zastosowań klucza dla identyfikatorów podanych w postaci tekstowej.
     * @param oids tablica identyfikatorów OID.
     * @return tablica opisów zastosowań klucza.
     */
    public static String[] getDescriptions(String[] oids) {
        List<String> descriptions = new ArrayList<String>();
        for (int indexOid = 0; indexOid < oids.length; indexOid++) {
            descriptions.add(OidRegistry.getFriendlyName(new ObjectID(oids[indexOid])));
        }

        return descriptions.toArray(new String[descriptions.size()]);
    }

    /**
     * Zwraca opisy w domyślnym języku systemu
     * @param oids identyfikatory OID.
     * @return tablica z opisami zastosowań atrybutu
     */
    public static String[] getDescriptions(ObjectID[] oids) {
        return getDescriptions(oids, Locale.getDefault());
    }

    /**
     * Zwraca opisy w podanym języku systemu
     * @param oids identyfikatory OID.
     * @param locale local 
     * @return tablica z opisami zastosowań atrybutu
     */
    public static String[] getDescriptions(ObjectID[] oids, Locale locale) {

        if(locale == null)
            locale = Locale.getDefault();

        List<String> descriptions = new ArrayList<String>();

        for (int indexOid = 0; indexOid < oids.length; indexOid++) {
            descriptions.add(OidRegistry.getFriendlyName(oids[indexOid], locale));
        }

        return descriptions.toArray(new String[descriptions.size()]);
    }
    
}
