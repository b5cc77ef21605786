/*
 * Holds an ordered certificate chain in a Vector, with the end-entity certificate first and the
 * root, or the last certificate that could be found, at the end. It also holds two flags: whether
 * the chain was completed and whether it is qualified. A builder can start from the target
 * certificate, append intermediates with addCertificate, and finish with addRootCertificate or
 * complete(), which are the calls that set both flags. Every adder rejects null with
 * IllegalArgumentException.
 */
package pl.pelritec.procertum.certificatestore;

import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.util.HexUtils;

/* Ta klasa tworzona jest wyłącznie dla uproszczenia tworzenia i
 * porządkowania ścieżki certyfikacji.
 *
 * certificates.firstElement() - zawsze zwraca certyfikat końcowy
 * certificates.lastElement() - zawsze zwraca certyfikat główny lub certyfikat, dla którego
 *                               próba zbudowania ścieżki certyfikacji zakończyła się niepowodzeniem
 */
public class CertificationPath {

	/**
	 * complete and qualified start false and become true only through addRootCertificate,
	 * complete() or, for complete, the collection constructor; adding other certificates never
	 * changes them.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(CertificationPath.class);

	private boolean complete = false;
	private boolean qualified = false;
	/**
	 * Index 0 is the target and the last element is the root; addTargetCertificate inserts at the
	 * front and the other adders append at the end.
	 */
	private Vector<X509Certificate> certificates;

	/**
	 * Leaves the path empty, so getTargetCertificate and getRootCertificate throw
	 * NoSuchElementException until a certificate is added.
	 */
	public CertificationPath() {
		certificates = new Vector<X509Certificate>();
	}

	public CertificationPath(X509Certificate targetCertificate) {

		certificates = new Vector<X509Certificate>();

		if (null == targetCertificate) {
			throw new IllegalArgumentException("Parameter targetCertificate is null");
		}

		certificates.add(targetCertificate);
	}

	/**
	 * Copies the collection in its iteration order, so the caller must already supply target-first
	 * ordering; complete is taken as given while qualified stays false.
	 */
	public CertificationPath(Collection<X509Certificate> certificateCollection, boolean complete) {

		certificates = new Vector<X509Certificate>();

		if (null == certificateCollection) {
			throw new IllegalArgumentException("Parameter certificateCollection is null");
		}

		if (certificateCollection.size() == 0) {
			throw new IllegalArgumentException("Parameter certificateCollection is empty");
		}

		LOG.debug("Budowanie ścieżki certyfikacji z kolekcji certyfikatów");
		certificates.addAll(certificateCollection);
		this.complete = complete;
	}

	public boolean isEmpty() {
		return certificates.isEmpty();
	}

	public boolean isComplete() {
		return complete;
	}

	public boolean isQualified() {
		return qualified;
	}

	public X509Certificate getTargetCertificate() {
		return certificates.firstElement();
	}

	/**
	 * With a single certificate this returns the same object as getTargetCertificate.
	 */
	public X509Certificate getRootCertificate() {
		return certificates.lastElement();
	}

	public void addTargetCertificate(X509Certificate targetCertificate) {

		if (null == targetCertificate) {
			throw new IllegalArgumentException("Parameter certificate is null");
		}

		// Shifts existing certificates one place toward the end; for example a path [B, C] becomes
		// [A, B, C].
		certificates.add(0, targetCertificate);

	}

	public void addCertificate(X509Certificate certficate) {

		if (null == certficate) {
			throw new IllegalArgumentException("Parameter certificate is null");
		}

		certificates.add(certficate);

	}

	public void addRootCertificate(X509Certificate rootCertificate) {
		addRootCertificate(rootCertificate, false);
	}

	public void addRootCertificate(X509Certificate rootCertificate, boolean qualified) {

		if (null == rootCertificate) {
			throw new IllegalArgumentException("Parameter certificate is null");
		}

		certificates.add(rootCertificate);

		// Overwrites any earlier qualified value, so calling the one-argument form after
		// complete(true) resets qualified to false.
		this.qualified = qualified;
		this.complete = true;
	}

	/**
	 * Marks the path complete without adding a certificate, so the current last element is
	 * reported as the root.
	 */
	public void complete(boolean qualification) {
		this.complete = true;
		this.qualified = qualification;
	}

	/**
	 * Returns the internal Vector itself, so changes made by the caller alter this path's contents
	 * and order.
	 */
	public Vector<X509Certificate> getPath() {
		return certificates;
	}

	public X509Certificate[] toArray() {
		return certificates.toArray(new X509Certificate[certificates.size()]);
	}

	public String toString() {
		StringBuffer buf = new StringBuffer("CertificationPath = [\n");
		// Lists the subject DN and hexadecimal serial of each certificate from target to root,
		// with a comma and newline between entries and none after the last.
		Iterator it = getPath().iterator();
		while (it.hasNext()) {
			X509Certificate cert = (X509Certificate) it.next();
			buf.append(cert.getSubjectDN().toString()).append(", ").append(
			        HexUtils.biToHex(cert.getSerialNumber()));
			if (it.hasNext()) {
				buf.append(",\n");
			}
		}
		buf.append("\n]");
		return buf.toString();
	}

}
