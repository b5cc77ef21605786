package pl.pelritec.procertum.dialogs;

import java.util.Collection;

import pl.pelritec.procertum.entry.CertificateEntry;

/**
 * Supplies the certificate entries again when a selection list is refreshed.
 */
@FunctionalInterface
public interface CertificateSource {

	Collection<CertificateEntry> getCertificates() throws Exception;
}
