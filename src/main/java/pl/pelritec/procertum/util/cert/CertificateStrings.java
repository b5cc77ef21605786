/*
 * Renders certificate data as display strings: subject with serial number, hex public key,
 * filtered or mapped DN attributes, policy qualifiers, basic constraints, Netscape certificate
 * type, CRL distribution points, authority info access, friendly names and role attributes.
 * Display labels come from one resource bundle loaded when the class initialises. Most extension
 * readers first convert to the iaik certificate through CertificateConverter, then fetch the
 * extension by OID. When the extension is absent or has another type, they return an empty string.
 * Decoding failures are mostly logged and mapped to an empty string, null or an empty array
 * instead of being thrown.
 */
package pl.pelritec.procertum.util.cert;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1String;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AccessDescription;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.DistributionPoint;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.asn1.structures.PolicyInformation;
import iaik.asn1.structures.PolicyQualifierInfo;
import iaik.security.dsa.DSAPublicKey;
import iaik.security.rsa.RSAPublicKey;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.attr.attributes.Role;
import iaik.x509.extensions.AuthorityInfoAccess;
import iaik.x509.extensions.SubjectDirectoryAttributes;
import iaik.x509.extensions.netscape.NetscapeCertType;

import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.util.HexUtils;
import pl.pelritec.procertum.util.TextHelper;
import pl.pelritec.procertum.util.x500.X500Utils;
import pl.pelritec.procertum.clide.Asn1Utils;

/**
 * Zbior roznych statycznych metod do stringowego przedstawienia danych z
 * certyfikatu
 */
public class CertificateStrings {
	private static final Logger LOG = LoggerFactory.getLogger(CertificateStrings.class);

	/**
	 * The bundle is loaded in static initialisation, so a missing bundle makes the whole class
	 * fail to initialise. Keys are the Polish label texts themselves; a key missing from the
	 * bundle throws MissingResourceException at the call that needs it.
	 */
	private final static ResourceBundle messages = ResourceBundle.getBundle("pl/pelritec/procertum/util/cert/Messages");

	/**
	 * Pobiera sam string z podmiotem (subject) i numerem seryjnym.
	 *
	 * @param cert
	 * @param separator
	 * @return String a subject and serial number or empty string
	 */
	public static String getSubjectAndSerialNumberString(final X509Certificate cert, final String separator) {
		if (null == cert) {
			return "";
		}

		// Example with separator ", ": the formatted subject DN, then ", ", the localised serial
		// label, "=" and the spaced hex serial from getSerialNumberString.
		return X500Utils.format(cert.getSubjectX500Principal(), separator)
				+ separator
				+ messages.getString("Numer seryjny")
				+ "="
				+ getSerialNumberString(cert);
	}

	/**
	 * @see {@link #getSubjectAndSerialNumberString(X509Certificate, String)}
	 * @param cert
	 * @return String
	 */
	public static String getSubjectAndSerialNumberString(final X509Certificate cert) {
		return CertificateStrings.getSubjectAndSerialNumberString(cert, ", ");
	}

        /**
	 * @see {@link #getSubjectAndSerialNumberString(X509Certificate, String)}
	 * @param certs
	 * @return String
	 */
	public static String getSubjectAndSerialNumberString(final Collection<X509Certificate> certs) {
            // A null collection gives the literal "null" and an empty one gives "[]". Two
            // certificates give "[[a]; [b]]". A null element renders as "[]", because the
            // single-certificate method returns "" for null.
            if (null == certs) {
                return "null";
            }
            boolean first = true;
            StringBuilder sb = new StringBuilder("[");
            for (X509Certificate cert : certs) {
                if (!first) {
                    sb.append("; ");
                }
                sb.append("[" + CertificateStrings.getSubjectAndSerialNumberString(cert) + "]");
                first = false;
            }
            sb.append("]");
            return sb.toString();
	}

	/**
	 * Pobiera numer seryjny z certyfikatu
	 */
	public static String getSerialNumberString(final X509Certificate cert) {
		// Unlike getSubjectAndSerialNumberString, a null certificate throws here instead of
		// producing an empty string.
		if (null == cert) {
			throw new IllegalArgumentException("cert is null");
		}
		return getBigIntegerHexString(cert.getSerialNumber());
	}

        public static String getBigIntegerHexString(final java.math.BigInteger serialNum) {
            String serialNumber = HexUtils.biToHex(serialNum).toUpperCase();

            // przy biToHex mogl zostac usuniety 0 wiodacy dlatego trzeba sprawdzic czy liczba znakow w ciagu jest parzysta

            if ((serialNumber.length() % 2) != 0) {
                    serialNumber = StringUtils.leftPad(serialNumber, serialNumber.length() + 1, '0');
            }

            serialNumber = TextHelper.addSpaces(serialNumber, 2);

            return serialNumber;
	}

	/**
	 * Pobiera zakodowany klucz publiczny certyfikatu w postaci szesnastkowej
	 *
	 * @param cert
	 * @return klucz publiczny jako ciag szesnastkowy lub pusty string
	 */
	public static String getPublicKeyString(final X509Certificate cert) {
		if (cert == null) {
			return "";
		}

		String publicKeyString = HexUtils.bytesToHex(cert.getPublicKey()
				.getEncoded());

		// Uses the same odd-length padding as the serial. Here upper-casing is applied after
		// grouping rather than before.
		if ((publicKeyString.length() % 2) != 0) {
			publicKeyString = StringUtils.leftPad(publicKeyString, publicKeyString.length() + 1, '0');
		}

		publicKeyString = TextHelper.addSpaces(publicKeyString, 2);

		return publicKeyString.toUpperCase();
	}

	/**
	 * Metoda wraca wybrane atrybuty wg. podanego filtra.
	 *
	 * @deprecated
	 * @param attributesString
	 *            - filtr: nazwy atrybutów oddzielone białymi znakami, np. "CN OU"
	 * @param toVisualizeString
	 *            - łańcuch znaków z atrybutami w postaci "CN=Nazwa, OU=Nazwa, O=Nazwa"
	 * @return
	 */
	@Deprecated()
	public static String getAttributes(final String attributesString, final String toVisualizeString) {
		if (attributesString == null || toVisualizeString == null) {
			return "";
		}

		// Trace: filter "CN OU" and input "CN=Jan, OU=Dział, O=Firma". The input is split on
		// commas, then each part on "=". The trimmed key is compared case-insensitively, giving
		// "Jan, Dział". Output order follows the input, not the filter. A filter name listed twice
		// appends its value twice.
		StringTokenizer t = new StringTokenizer(attributesString);
		List<String> listOfAttributesToCompare = new ArrayList<String>();

		while (t.hasMoreTokens()) {
			listOfAttributesToCompare.add(t.nextToken());
		}

		String[] arrayOfAttrsToVisualize = toVisualizeString.split(",");
		// A string made only of commas, such as ",,", splits into zero elements and returns here.
		if (arrayOfAttrsToVisualize.length < 1) {
			return "";
		}

		StringBuffer result = new StringBuffer();

		for (int i = 0; i < arrayOfAttrsToVisualize.length; i++) {
			String[] tmp = arrayOfAttrsToVisualize[i].split("=");
			// A part whose value contains "=" or has no "=" at all is logged and skipped. A value
			// containing a comma is cut at the comma.
			if (tmp.length != 2) {
				LOG.error("Bad data format. Input='" + toVisualizeString
						+ "'. Filter='"
						+ Arrays.toString(listOfAttributesToCompare.toArray(new String[0])) + "'");
				continue;
			}
			String frag = tmp[0].trim();
			for (int j = 0; j < listOfAttributesToCompare.size(); j++) {
				if (frag.equalsIgnoreCase(listOfAttributesToCompare.get(j))) {

					if (result.length() > 0) {
						result.append(", ");
					}

					if (tmp.length > 0) {
						result.append(tmp[1]);
					} else {
						result.append("");
					}
				}
			}
		}
		return result.toString();
	}

	/**
	 * Metoda wraca mape DN certyfikatu
	 *
	 * @param attributesString
	 *            - łańcuch znaków w postaci np. "CN=asdf, OU=test, O=test"
	 * @return
	 */
	public static Map<String, String> getAttributesMap(final String attributesString) {
		// Keys and values are stored untrimmed, so "CN=a, OU=b" gives the keys "CN" and " OU". For
		// a repeated key the later value wins. Parts without exactly one "=" are logged and
		// skipped.
		Map<String, String> result = new HashMap<String, String>();

		if (attributesString == null) {
			return result;
		}

		String[] attributes = attributesString.split(",");

		if (attributes.length < 1) {
			return result;
		}

		for (int i = 0; i < attributes.length; i++) {
			String[] t = attributes[i].split("=");
			if (t.length != 2) {
				LOG.error("Bad data format. Input='" + attributesString);
				continue;
			}

			String key = t[0];
			String val = t[1];
			result.put(key, val);
		}

		return result;
	}

	/**
	 * Pobiera zawartość Policy Qualifier o wartości UserNotice, jeżeli takie
	 * istnieją.
	 *
	 * @param cert
	 * @return
	 * @throws CertificateEncodingException
	 */
	public static String getPolicyQualifierUserNotice(final X509Certificate cert)
			throws CertificateEncodingException {
		iaik.x509.X509Certificate ic = CertificateConverter.convert(cert);
		iaik.x509.extensions.CertificatePolicies xt = null;
		V3Extension ext = null;
		try {
			// A failure to initialise the extension is ignored. The certificate is then treated as
			// having no policies, and the method returns "".
			ext = ic.getExtension(iaik.x509.extensions.CertificatePolicies.oid);
		} catch (X509ExtensionInitException e) {
		}
		if (ext == null) {
			return "";
		}
		if (!(ext instanceof iaik.x509.extensions.CertificatePolicies)) {
			return "";
		}
		xt = (iaik.x509.extensions.CertificatePolicies) ext;
		PolicyInformation[] pi = xt.getPolicyInformation();

		String res = "";
		// Every policy is scanned. Inside each user-notice qualifier, the last direct ASN1String
		// component becomes the result; nested components are not searched. The break ends only
		// this policy's qualifier loop, so a user notice in a later policy overwrites the result.
		// On a decoding exception the result becomes the exception message and the scan goes on.
		for (int x = 0; x < pi.length; x++) {
			PolicyQualifierInfo[] qualifiers = pi[x].getPolicyQualifiers();
			if (qualifiers == null) {
				continue;
			}
			for (int i = 0; i < qualifiers.length; i++) {
				PolicyQualifierInfo qualifier = qualifiers[i];
				ObjectID id = qualifier.getPolicyQualifier();
				if (!id.equals(ObjectID.id_pkix_unotice)) {
					continue;
				}
				ASN1Object obj = qualifier.getQualifierValue();
				ASN1String str = null;
				try {
					for (int j = 0; j < obj.countComponents(); j++) {
						ASN1Object p = obj.getComponentAt(j);
						if (p instanceof ASN1String) {
							str = (ASN1String) p;
							res = (String) str.getValue();
						}
					}
					break;
				} catch (Exception e) {
					LOG.error("Błąd dekodowania PolicyQualifierInfo", e);
					res = e.getMessage();
				}
			}
		}
		return res;
	}

	/**
	 * Pobiera zawartość Policy Qualifier o wartości CPS, jeżeli taki się znajdzie.
	 *
	 * @param cert
	 * @return
	 * @throws CertificateEncodingException
	 */
	public static String getPolicyQualifierCPSURI(final X509Certificate cert)
			throws CertificateEncodingException {
		iaik.x509.X509Certificate ic = CertificateConverter.convert(cert);
		iaik.x509.extensions.CertificatePolicies xt = null;
		V3Extension ext = null;
		try {
			ext = ic.getExtension(iaik.x509.extensions.CertificatePolicies.oid);
		} catch (X509ExtensionInitException e) {
		}
		if (ext == null) {
			return "";
		}
		if (!(ext instanceof iaik.x509.extensions.CertificatePolicies)) {
			return "";
		}
		xt = (iaik.x509.extensions.CertificatePolicies) ext;
		PolicyInformation[] pi = xt.getPolicyInformation();

		String res = "";
		// For each policy only the first CPS qualifier is taken. A CPS URI in a later policy
		// overwrites the earlier one, so the result comes from the last policy that has one, or ""
		// when none does.
		for (int x = 0; x < pi.length; x++) {
			PolicyQualifierInfo[] qualifiers = pi[x].getPolicyQualifiers();
			if (qualifiers == null) {
				continue;
			}
			for (int i = 0; i < qualifiers.length; i++) {
				PolicyQualifierInfo qualifier = qualifiers[i];
				ObjectID id = qualifier.getPolicyQualifier();
				if (!id.equals(ObjectID.id_pkix_cps)) {
					continue;
				}
				res = qualifier.getCPSuri();
				break;
			}
		}
		return res;
	}

	/**
	 * Takes an iaik certificate directly, with no conversion. Example: a CA certificate with a
	 * negative path-length value gives the CA label, "=" and the localised "Brak" label. A
	 * non-negative value is appended as a decimal number. A missing extension gives "".
	 */
	public static String getBasicConstraintsString(final iaik.x509.X509Certificate cert) {
		String res = "";
		V3Extension ext = null;

		ObjectID id = iaik.x509.extensions.BasicConstraints.oid;
		try {
			ext = cert.getExtension(id);
		} catch (X509ExtensionInitException e) {
			LOG.error("", e);
		}
		if (ext != null && ext instanceof iaik.x509.extensions.BasicConstraints) {
			iaik.x509.extensions.BasicConstraints bc = (iaik.x509.extensions.BasicConstraints) ext;
			boolean ca = bc.ca();
			Integer pathConstraint = bc.getPathLenConstraint();
			if (ca) {
				res = messages.getString("Typ podmiotu=UC, Warunki ograniczające długości ścieżki") + "=";
			} else {
				res = messages.getString("Typ podmiotu=Jednostka końcowa, Warunki ograniczające długości ścieżki") + "=";
			}

			if (pathConstraint < 0) {
				res += messages.getString("Brak");
			} else {
				res += pathConstraint.toString();
			}
		}
		return res;
	}

	public static String getNetscapeCertTypeString(final iaik.x509.X509Certificate cert) {
		V3Extension ext = null;
		ObjectID id = NetscapeCertType.oid;
		List<String> perferences = new ArrayList<String>();
		try {
			ext = cert.getExtension(id);
		} catch (X509ExtensionInitException e) {
			LOG.error("", e);
		}
		if (ext == null) {
			return "";
		}
		if (!(ext instanceof iaik.x509.extensions.netscape.NetscapeCertType)) {
			return "";
		}
		NetscapeCertType netscape = (NetscapeCertType) ext;
		// Reversing the bytes moves the low byte of getCertType to the top. Padding to 32 binary
		// digits then puts its bits 7..0 at indexes 0..7. Example: 0x80 becomes 0x80000000, whose
		// binary string starts with '1', which selects the SSL client label. Index 4 is not
		// checked.
		int i = Integer.reverseBytes(netscape.getCertType());

		// uzupelnienie do 32 znakow, aby pozycje bitow sie zgadzaly
		String bits = StringUtils.leftPad(Integer.toBinaryString(Integer.valueOf(i)), 32, '0');

		if (bits.charAt(0) == '1') {
			perferences.add(messages.getString("Uwierzytelnianie klienta SSL"));
		}
		if (bits.charAt(1) == '1') {
			perferences.add(messages.getString("Uwierzytelnianie serwera SSL"));
		}
		if (bits.charAt(2) == '1') {
			perferences.add(messages.getString("S/MIME"));
		}
		if (bits.charAt(3) == '1') {
			perferences.add(messages.getString("Podpisywanie obiektu"));
		}
		if (bits.charAt(5) == '1') {
			perferences.add(messages.getString("SSL CA"));
		}
		if (bits.charAt(6) == '1') {
			perferences.add(messages.getString("S/MIME CA"));
		}
		if (bits.charAt(7) == '1') {
			perferences.add(messages.getString("Podpisywanie obiektu CA"));
		}

		return TextHelper.join(perferences, ", ");
	}

	public static String getCRLDistributionPointsString(final X509Certificate cert) {
		iaik.x509.extensions.CRLDistributionPoints crlPoints = null;
		DistributionPoint dp = null;
		Name name = null;
		V3Extension ext = null;

		List<String> adresses = new ArrayList<String>();

		try {
			ext = CertificateConverter.convert(cert).getExtension(
					iaik.x509.extensions.CRLDistributionPoints.oid);
		} catch (X509ExtensionInitException e) {
			LOG.error("", e);
		} catch (CertificateException e) {
			LOG.error("", e);
		}

		if (ext == null) {
			return "";
		}
		if (!(ext instanceof iaik.x509.extensions.CRLDistributionPoints)) {
			return "";
		}

		crlPoints = (iaik.x509.extensions.CRLDistributionPoints) ext;
		// For each distribution point the code adds a numbered header "[1]", "[2]" and so on with
		// the label. When the point names a CRL issuer, it adds that name. It then adds one URL
		// entry, ending in "\n", for each URI. All pieces are joined with ",".
		Enumeration enums = crlPoints.getDistributionPoints();

		Integer i = 1;
		while (enums.hasMoreElements()) {
			adresses.add("[" + i + "]"
					+ messages.getString("Punkt dystrybucji CRL"));
			dp = (DistributionPoint) enums.nextElement();
			name = dp.getCrlIssuerName();
			if (name != null) {
				adresses.add(messages.getString("Pełna nazwa") + ": " + name.getName());
			}

			String[] tmp = dp.getDistributionPointNameURIs();
			for (int j = 0; j < tmp.length; j++) {
				adresses.add(messages.getString("Adres URL") + "=" + tmp[j] + "\n");
			}
			i++;
		}

		return TextHelper.join(adresses, ",");
	}

	public static String getAuthorityInfoAccessString(final iaik.x509.X509Certificate cert) {
		AuthorityInfoAccess aia = null;
		AccessDescription desc = null;
		StringBuilder desctiptions = new StringBuilder();

		try {
			// Each access description produces four parts: an "[n]" line, an access-method line, a
			// URL line and a blank line. Line breaks use the platform's line separator.
			aia = (AuthorityInfoAccess) cert
					.getExtension(AuthorityInfoAccess.oid);
		} catch (X509ExtensionInitException e) {
			LOG.error("", e);
		}

		if (aia == null) {
			return desctiptions.toString();
		}

		Enumeration enums = aia.getAccessDescriptions();
		int i = 1;
		while (enums.hasMoreElements()) {
			desctiptions.append("[" + i + "]").append(SystemUtils.LINE_SEPARATOR);
			desc = (AccessDescription) enums.nextElement();

			String method = desc.getAccessMethod().getID();
			// Two specific access-method OIDs are shown as localised labels. Any other method is
			// shown as its raw dotted OID.
			if (method.equals("1.3.6.1.5.5.7.48.1")) {
				method = messages.getString("Protokół stanu certyfikatu online");
			} else if (method.equals("1.3.6.1.5.5.7.48.2")) {
				method = messages.getString("Urząd certyfikacji - wystawca");
			}

			desctiptions.append(messages.getString("Metoda dostępu")).append("=").append(method).append(SystemUtils.LINE_SEPARATOR);
			desctiptions.append(messages.getString("Adres URL")).append("=").append(desc.getUriAccessLocation());
			desctiptions.append(SystemUtils.LINE_SEPARATOR).append(SystemUtils.LINE_SEPARATOR);
			i++;
		}

		return desctiptions.toString();
	}

	public static int getPublicKeyLength(final iaik.x509.X509Certificate cert) throws CertificateException {
		// For RSA the length is the bit length of the modulus; for DSA it is the bit length of the
		// prime p. Any other key class, including other providers' RSA or DSA key objects, throws
		// CertificateException with a localised message.
		if (cert.getPublicKey() instanceof RSAPublicKey) {
			return ((RSAPublicKey) cert.getPublicKey()).getModulus().bitLength();
		} else if (cert.getPublicKey() instanceof DSAPublicKey) {
			return ((DSAPublicKey) cert.getPublicKey()).getParams().getP().bitLength();
		} else {
			throw new CertificateException(messages.getString("Nieprawidłowy typ klucza publicznego"));
		}
	}

	public static String getSubjectFriendlyName(final X509Certificate cert) {
		return friendlyName(cert.getSubjectX500Principal());
	}

	public static String getIssuerFriendlyName(final X509Certificate cert) {
		return friendlyName(cert.getIssuerX500Principal());
	}

	/**
	 * Order of preference: the pseudonym with a localised "Pseudonim: " prefix, then the common
	 * name, then the full DN string. The checks use isBlank, so a whitespace-only value falls
	 * through. Example: a DN with CN=Jan and no pseudonym gives "Jan".
	 */
	private static String friendlyName(final X500Principal dn) {
		String name = X500Utils.getElementsValues(dn, ObjectID.pseudonym);
		if (StringUtils.isNotBlank(name)) {
			name = messages.getString("Pseudonim") + ": " + name;
		}

		if (StringUtils.isBlank(name)) {
			name = X500Utils.getElementsValues(dn, ObjectID.commonName);
		}

		if (StringUtils.isBlank(name)) {
			name = dn.toString();
		}

		return name;
	}

	public static byte[] getPkcs1PublicKeyV(final X509Certificate cert) {
		// Only RSA keys are accepted, because the cast fails for any other key type. The PKCS#1
		// encoding is passed to Asn1Utils.getValueFromTLV, and a CodingException is logged and
		// gives null.
		RSAPublicKey rsaKey = new RSAPublicKey((java.security.interfaces.RSAPublicKey) cert.getPublicKey());
		try {
			return Asn1Utils.getValueFromTLV(rsaKey.encode());
		} catch (CodingException e) {
			LOG.error("", e);
			return null;
		}
	}

	public static byte[] getPkcs1PublicKeyTLV(final X509Certificate cert) {
		// Returns the complete PKCS#1 encoding from the iaik RSAPublicKey, without the TLV step of
		// getPkcs1PublicKeyV.
		RSAPublicKey rsaKey = new RSAPublicKey((java.security.interfaces.RSAPublicKey) cert.getPublicKey());

		return rsaKey.encode();
	}

        public static String getRoleName(final java.security.cert.X509Certificate cert) {
            try {
                iaik.x509.X509Certificate certificate = CertificateConverter.convert(cert);
                // Every failure, including conversion and a cast to the wrong extension type, is
                // caught below and gives null. The result is the first role name found, in
                // attribute order, among the Role values of the subject directory attributes.
                SubjectDirectoryAttributes subjectDirectoryAttributesExtension = (SubjectDirectoryAttributes) certificate.getExtension(SubjectDirectoryAttributes.oid);
                if (subjectDirectoryAttributesExtension != null) {
                    Attribute[] atributes = subjectDirectoryAttributesExtension.getAttributes();
                    for (int i = 0; i < atributes.length; i++) {
                        AttributeValue[] values = atributes[i].getAttributeValues();
                        for (int j = 0; j < values.length; j++) {
                            AttributeValue value = values[j];
                            if (value.getAttributeType().equals(Role.oid)) {
                                Role role = new Role(value.toASN1Object());
                                GeneralName name = role.getRoleName();
                                if (name != null) {
                                    return name.getName().toString();
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                LOG.error("", e);
            }
            return null;
        }

        public static String[] getRoleAuthorityNames(final java.security.cert.X509Certificate cert) {
            List<String> names = new ArrayList<String>();
            try {
                iaik.x509.X509Certificate certificate = CertificateConverter.convert(cert);
                // Collects every role-authority name from every Role value, in order. An exception
                // stops the scan, and the names gathered up to then are still returned. With no
                // names the result is an empty array, never null.
                SubjectDirectoryAttributes subjectDirectoryAttributesExtension = (SubjectDirectoryAttributes) certificate.getExtension(SubjectDirectoryAttributes.oid);
                if (subjectDirectoryAttributesExtension != null) {
                    Attribute[] atributes = subjectDirectoryAttributesExtension.getAttributes();
                    for (int i = 0; i < atributes.length; i++) {
                        AttributeValue[] values = atributes[i].getAttributeValues();
                        for (int j = 0; j < values.length; j++) {
                            AttributeValue value = values[j];
                            if (value.getAttributeType().equals(Role.oid)) {
                                Role role = new Role(value.toASN1Object());
                                GeneralNames roleAuthority = role.getRoleAuthority();
                                if (roleAuthority != null) {
                                    Enumeration en = roleAuthority.getNames();
                                    while (en.hasMoreElements()) {
                                        GeneralName name = (GeneralName) en.nextElement();
                                        names.add(name.getName().toString());
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                LOG.error("", e);
            }
            return names.toArray(new String[0]);
        }

	public static String getSubjectString(final X509Certificate certificate) {
		// There is no null check, so a null certificate throws NullPointerException, unlike
		// getSubjectAndSerialNumberString.
		return X500Utils.format(certificate.getSubjectX500Principal(), ", ");
	}
}
