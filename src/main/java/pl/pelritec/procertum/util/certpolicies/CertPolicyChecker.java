/*
 * Checks the certificate-policy OIDs of every certificate in a certification path against a set of
 * acceptable policies. A static default set is parsed from configuration when the class loads.
 * reloadPolicies can replace it and setDefaultPolicySet can extend it. The no-argument constructor
 * takes that default set by reference, so the instance shares it. checkPoliciesInPath walks the
 * path from its last element to its first, checking each certificate and then, unless
 * configuration disables it, narrowing the set for the next certificate; a null set turns all
 * checking off.
 */
package pl.pelritec.procertum.util.certpolicies;

import iaik.asn1.ObjectID;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pki.asn12.PolicyOidReader;
import pl.pelritec.procertum.certificatestore.CertificationPath;
import pl.pelritec.procertum.config.ConfigManager;
import pl.pelritec.procertum.exception.ErrorCode;
import pl.pelritec.procertum.util.cert.CertificateConverter;
import pl.pelritec.procertum.util.cert.CertificateStrings;
import pl.pelritec.procertum.util.certpolicies.exception.CertPolicyException;

public class CertPolicyChecker {

	private static final Logger log = LoggerFactory.getLogger(CertPolicyChecker.class);

	/**
	 * Zbi&oacute;r zaufanych polityk wczytywanych z niekrytycznego miejsca np.
	 * pliku konfiguracyjnego.
	 */
	private static Set<String> defaultPolicySet;
	
	/**
	 * Policies the path must meet; null means every certificate is accepted. After the default
	 * constructor this is the same object as the static default, so setDefaultPolicySet additions
	 * show here too.
	 */
	private Set<String> userInitialPolicySet;	

	/**
	 * Wczytywanie statycznego zbioru zaufanych polityk
	 */
	static {
		reloadPolicies();		
	}
	
	/**
	 * Konstruktor oparty o zaufane polityki wczytane z niekrytycznego miejsca
	 * np. pliku konfiguracyjnego.
	 */
	public CertPolicyChecker() {		
		// A later reloadPolicies replaces the static field, but this instance keeps the set it
		// received here.
		setUserInitialPolicySet(defaultPolicySet);
	}

	/**
	 * Konstruktor oparty o dostarczony zbiór polityk.
	 * 
	 * @param policySet -
	 *            zbi&oacute;r polityk
	 */
	public CertPolicyChecker(Set<String> policySet) {
		setUserInitialPolicySet(policySet);		
	}
	
	/**
	 * Przeładowuje zaufane polityki wczytując je z niekrytycznego miejsca np.
	 * pliku konfiguracyjnego.
	 */
	public static void reloadPolicies() {		
		ConfigManager config = ConfigManager.getInstance();
		String cfgName = "pl.pelritec.procertum.util.certpolicies.defaultUserInitialPolicySet";
		String cfgValue = null;

		try {
			cfgValue = config.getProperty(cfgName);
		} catch (Exception e) {
			log.warn("Błąd w czasie odczytu '"+cfgName+"' z pliku ustawień");
		}

		// A missing, unreadable or blank value leaves the default null, which turns off policy
		// checking for instances built from it.
		if (null != cfgValue && !StringUtils.isBlank(cfgValue)) {
			Set<String> set = new HashSet<String>();
			// For example "A, ,B " yields the tokens "A", " " and "B "; the blank one is dropped
			// and the rest trimmed, giving {A, B}.
			String[] policies = StringUtils.split(cfgValue, ",");
			for (String pol : policies) {
				if (!StringUtils.isBlank(pol))
					set.add(pol.trim());
			}
			// A value of only commas and spaces gives an empty set, stored as null so it means "no
			// check" rather than "match nothing".
			if (!set.isEmpty())
				defaultPolicySet = set;
			else
				defaultPolicySet = null;
		} else
			defaultPolicySet = null;		
		
		log.info(cfgName + " = " + defaultPolicySet);
	}
	
	public static Set<String> getDefaultPolicySet() {
		return defaultPolicySet;
	}

	public static void setDefaultPolicySet(Set<String> defaultPolicySet) {
		// Null or empty input is ignored; otherwise the OIDs are merged into the existing default
		// instead of replacing it.
		if(defaultPolicySet==null || defaultPolicySet.size()==0)
			return;
			
		if(null==CertPolicyChecker.defaultPolicySet)
			CertPolicyChecker.defaultPolicySet = new HashSet<String>();
				
		CertPolicyChecker.defaultPolicySet.addAll(defaultPolicySet);		
	}

	public Set<String> getUserInitialPolicySet() {
		return userInitialPolicySet;
	}

	public void setUserInitialPolicySet(Set<String> userInitialPolicySet) {
		this.userInitialPolicySet = userInitialPolicySet;
	}
	
	/**
	 * After the default constructor this adds to the shared default set, if one was loaded.
	 */
	public void addToUserInitialPolicySet(String... policies) {
		// When checking was off, a new set is created, so adding policies turns checking on with
		// only those OIDs.
		if (null == userInitialPolicySet)
			userInitialPolicySet = new HashSet<String>();
		userInitialPolicySet.addAll(Arrays.asList(policies));
	}

	/**
	 * Weryfikacja poprawno&s'ci certyfikat&oacute;w w &s'cie&zdot;ce
	 * certyfikacji.
	 * 
	 * @param certPath -
	 *            &s'cie&zdot;ka certyfikacji do sprawdzenia
	 * @throws CertificateEncodingException
	 * @throws CertPolicyException
	 */
	public void checkPoliciesInPath(CertificationPath certPath)
			throws CertificateEncodingException, CertPolicyException {
		if (certPath == null)
			throw new IllegalArgumentException(
					"'certPath' mustn't be null");

		Vector<X509Certificate> path = certPath.getPath();
		if (path.isEmpty())
			throw new IllegalArgumentException(
					"'certPath' mustn't be empty");

		Set<String> nextCheckPoliciesSet = getUserInitialPolicySet();

		// Counts down, so the last element of the path is checked first and index 0 last.
		for (int i = path.size(); i > 0; i--) {
			
			X509Certificate x509Cert = path.get(i - 1);			
			checkPolicyMatch(x509Cert, nextCheckPoliciesSet);

			// Read on every iteration; when true, every certificate is checked against the same
			// initial set.
			boolean disablePolicySetUpdate = BooleanUtils.toBoolean(ConfigManager
					.getInstance()
					.getProperty(
							"pl.pelritec.procertum.util.certpolicies.disablePolicySetUpdate",
							"false"));
			if (!disablePolicySetUpdate) {
				nextCheckPoliciesSet = filterPolicies(x509Cert, nextCheckPoliciesSet);
			}
		}
		
	}
	
	/**
	 * Returns the OIDs kept for the next certificate, the intersection of the certificate's
	 * policies with the current set, or the current set unchanged when the reader returns null,
	 * checking is off, or the certificate lists anyPolicy. Example: current {A, B} and certificate
	 * [B, C] give {B}; an empty OID list gives an empty set, after which only certificates with
	 * anyPolicy or no policies pass.
	 */
	private Set<String> filterPolicies(X509Certificate cert, Set<String> curCheckPolicySet) throws CertificateEncodingException {
		
		iaik.x509.X509Certificate iaikCert = CertificateConverter.convert(cert);		
		Vector<String> policies = PolicyOidReader.getPoliciesOID(iaikCert);
		
		if (null == policies)
			return curCheckPolicySet;

		if (null == curCheckPolicySet
				|| policies.contains(ObjectID.anyPolicy.getID())) {
			return curCheckPolicySet;
		}

		Set<String> result = new HashSet<String>();

		for (String oid : policies) {
			if (curCheckPolicySet.contains(oid)) {
				result.add(oid);
			}
		}
		
		return result;
	}

	/**
	 * Throws unless the certificate shares an OID with the set or carries anyPolicy. Example: set
	 * {B} and certificate [C] throw with its subject and serial number.
	 */
	private void checkPolicyMatch(X509Certificate cert, Set<String> curCheckPolicySet)
			throws CertificateEncodingException, CertPolicyException {
		if (null == curCheckPolicySet)
			return;

		iaik.x509.X509Certificate iaikCert = CertificateConverter.convert(cert);
		Vector<String> certPolicies = getPoliciesOrAnyPolicy(iaikCert);

		// jeśli brak listy polityk, nie sprawdzamy
		if (null == certPolicies)
			return;

		for (String oid : certPolicies) {
			// sprawdzenie czy istnieje przynajmniej jeden wspólny element z listą curCheckPolicySet
			// lub certyfikat ma politykę anyPolicy
			if (curCheckPolicySet.contains(oid)
					|| oid.equals(ObjectID.anyPolicy.getID())) 
				return;			
		}

		// brak wspólnej polityki - certyfikat nie spełnia zaufanych polityk
		
		log.info("Polityki certyfikacji certyfikatu: {}", certPolicies);		
		log.info("Zaufane polityki certyfikacji: {}", curCheckPolicySet);		
		
		throw new CertPolicyException(ErrorCode.CERT_POLICY_DOES_NOT_MATCH_TRUSTED_POLICIES, 
				CertificateStrings.getSubjectAndSerialNumberString(cert));		
	}

	/**
	 * A null or empty reader result becomes a one-element list holding anyPolicy, so a certificate
	 * without policies always passes checkPolicyMatch.
	 */
	private Vector<String> getPoliciesOrAnyPolicy(iaik.x509.X509Certificate iaikCert) {

		Vector<String> policies = PolicyOidReader.getPoliciesOID(iaikCert);
		if (policies == null)
			policies = new Vector<String>();

		if (policies.isEmpty())
			policies.add(ObjectID.anyPolicy.getID());

		return policies;
	}	
}
