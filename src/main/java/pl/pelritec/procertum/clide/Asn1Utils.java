package pl.pelritec.procertum.clide;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1String;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.x509.attr.attributes.Role;

import java.util.Enumeration;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.OidRegistry;
import pl.pelritec.procertum.util.HexUtils;

/**
 * Utility związane ze strukturami ASN.1
 * Biblioteka bazowa - IAIK-JCE
 */
public class Asn1Utils {

	private static final Logger logger = LoggerFactory.getLogger(Asn1Utils.class);

    /**
     * Metoda wyciąga wartości z TLV.
     *
     * @param tlv
     * @return Wartość pozbawiona nagłówków
     * @throws CodingException
     */
	public static byte[] getValueFromTLV(byte[] tlv) throws CodingException {
		// Returns only the content octets of a single DER TLV. The array must hold exactly one
		// element with no trailing bytes, or CodingException is thrown.
		if (tlv == null || tlv.length == 0)
			throw new IllegalArgumentException("tlv is null or empty");

		byte[] value;
		int ndx = 0, length = tlv.length;
		byte identifierByte;

		// Get the identifier octets.

		identifierByte = tlv[ndx];

		// Only the low-tag-number form is supported.

		if ((identifierByte & 31) == 31) {
			// 11111 means it is high-tag-number form
			throw new CodingException("Obsługa tej struktury nie jest jeszcze zaimplementowana");
		}

        // Tag numbers up to 30 fit in the identifier byte, so the length octets always start at
        // index 1.
        ndx++;

		// Get the length octets.

		identifierByte = tlv[ndx];
		// length counts the bytes not yet consumed; this drops the identifier byte.
		length--;

		if ((identifierByte & 128) == 0) {
			// short form: the length equals the last seven bits of the byte
			length--;
			// The content must fill the rest of the array exactly. For example, {0x04, 0x02, 0xAA,
			// 0xBB} leaves 4 - 2 = 2 bytes, which matches the length byte, and the value is {0xAA,
			// 0xBB}.
			if (length != (identifierByte & 0x7f)) {
				throw new CodingException("Invalid DER");
			}
			ndx++;
		} else {
			// long form: if the length is encoded with more than four
			// bytes, or is longer then the remaining available bytes, it
			// is definitely not DER coded the remaining length bits say how
			// many bytes are needed to encode the length
			int k, l = 0;
			if ((identifierByte & 128) == 0) {
                throw new CodingException("Obsługa tej struktury nie jest jeszcze zaimplementowana");
			}
			// k is the number of length octets that follow; more than four would not fit in the
			// int l.
			k = identifierByte & 127;

			if (k > 4 || k > length) {
				throw new CodingException("Invalid DER");
			}

			length--;
            ndx++;
			int lengthOctet = tlv[ndx];

			for (int i = 0; i < k; i++) {
                if (i != 0) {
                    l <<= 8;
                }
                // Java bytes are signed, so 0x80 reads as -128; masking restores 128 before it is
                // OR-ed into l.
                if (lengthOctet < 0) {
                    lengthOctet &= 255;
                }
                l |= lengthOctet;
				length--;
                ndx++;
				if (ndx >= tlv.length) {
					throw new CodingException("Invalid DER");
				}
				lengthOctet = tlv[ndx];
			}

			// In the long form, an element with no content bytes left is rejected.
			if (length == 0) {
				throw new CodingException("Invalid DER");
			}

            // For example, {0x04, 0x81, 0x80, then 128 content bytes} has 131 bytes. Removing the
            // identifier, the count byte and one length octet leaves 128, which equals l.
            if (l != length) {
				throw new CodingException("Invalid DER");
			}

		}
		// Here ndx points at the first content byte, and length equals the number of bytes from
		// there to the end.
		value = new byte[length];
		for (int j = ndx, i = 0; j < tlv.length; j++, i++) {
			value[i] = tlv[j];
		}
		return value;
	}

	/**
	 * Zamienia obiekt <code>X500Principal</code> na <code>GeneralName</code>
	 * 
	 * @param x500Principal
	 *            Obiekt zawierający X.500 DN
	 * @throws CodingException Problem z dekodowaniem DER
	 */
	public static GeneralName x500PrincipalToGeneralName(X500Principal x500Principal) throws CodingException {
		if (null == x500Principal)
			throw new IllegalArgumentException("'x500Principal' mustn't be null");
		
		// The principal's DER encoding is parsed into an IAIK Name and carried as the
		// directoryName choice.
		byte[] encoded = x500Principal.getEncoded();
		Name x500Name = new Name(encoded);
		
		return new GeneralName(GeneralName.directoryName, x500Name);
	}
	
	/**
	 * @param hex String reprezentujący ASN1StringowaWartość (ASN1String)
	 * @return Zdekodowana wartość ASN1String. 
	 * Gdy obiekt nie będący typem ASN1String zostanie podany jako parametr hex wyrzucony zostanie wyjątek CodingException 
	 */
	public static String decodeStringFromASN1HexString(String hex) throws CodingException, CloneNotSupportedException {

		// The hex may be a complete DER element or bare string content without a header.
		byte[] bytes = HexUtils.hexToBytes(hex);
		ASN1Object derObject = null;
		try {
			derObject = DerCoder.decode(bytes);
		} catch (CodingException e) {
			logger.error("",e);
		}

		// Decoding failed and was only logged, so the bytes are taken as raw content. They get a
		// header of universal tag 20 (TeletexString) and a DER length, in short form up to 127
		// bytes and in long form above that.
		if (derObject == null) {
			bytes = ArrayUtils.addAll(derHeader(20, bytes.length), bytes);
			try {
				derObject = DerCoder.decode(bytes);
			} catch (CodingException e) {
				logger.error("",e);
			}
		}

		if (derObject instanceof ASN1String) {
			ASN1String asn1String = (ASN1String) derObject;
			return (String) asn1String.getValue();
		} else if (derObject instanceof SEQUENCE) {
			// For a SEQUENCE, only the string components are joined with "; "; other components
			// are skipped.
			SEQUENCE seq = (SEQUENCE) derObject;
			Enumeration comp = seq.getComponents();
			StringBuilder componentsString = new StringBuilder();
			boolean first = true;
			while (comp.hasMoreElements()) {
				Object component = comp.nextElement();
				if (component instanceof ASN1String) {
					ASN1String obj = (ASN1String) component;
					if (!first) {
						componentsString.append("; ");
					}
					first = false;
					componentsString.append(obj.getValue());
				}
			}
			return componentsString.toString();
		} else {
			// Also reached when both decode attempts failed and derObject is still null.
			throw new CodingException("Error decoding ASN1String");
		}
	}

	private static byte[] derHeader(int tag, int length) {
		if (length < 128) {
			return new byte[]{(byte) tag, (byte) length};
		}
		int n = 0;
		for (int l = length; l != 0; l >>>= 8) {
			n++;
		}
		byte[] header = new byte[2 + n];
		header[0] = (byte) tag;
		header[1] = (byte) (0x80 | n);
		for (int i = 0; i < n; i++) {
			header[1 + n - i] = (byte) (length >>> (8 * i));
		}
		return header;
	}

	/**
	 * Builds display text for an attribute value according to its type. The result is trimmed, so
	 * trailing line separators are dropped.
	 */
	public static String getAttributeValueString(AttributeValue value) {
		StringBuilder valueString = new StringBuilder();
		ObjectID attValType = value.getAttributeType();
		if (attValType.equals(Role.oid)) {
			Role role = new Role(value.toASN1Object());
			GeneralNames roleAuth = role.getRoleAuthority();
			GeneralName roleName = role.getRoleName();

			if (roleName != null) {
				valueString.append("Rola: " + roleName.getName().toString() + SystemUtils.LINE_SEPARATOR);
			}
			if (roleAuth != null) {
				valueString.append("Wystawca roli: " + roleAuth.toString() + SystemUtils.LINE_SEPARATOR);
			}

		} else if (attValType.equals(OidRegistry.gender)) {
			// Compared case-insensitively with M and F; any other value yields a fixed text, not
			// an exception.
			ASN1String s = (ASN1String) value.toASN1Object();
			if (s.getValue().toString().equalsIgnoreCase("M"))
				valueString.append("Mężczyzna" + SystemUtils.LINE_SEPARATOR);
			else if (s.getValue().toString().equalsIgnoreCase("F"))
				valueString.append("Kobieta");
			else
				valueString.append("Nieprawidłowa płeć");
		} else if (attValType.equals(OidRegistry.countryOfCitizenship)
				|| attValType.equals(OidRegistry.countryOfResidence)) {
			// If the value is not an ASN1String, the ClassCastException is logged and the generic
			// toString of the ASN.1 object is used instead.
			try {
                valueString.append(((ASN1String) value.toASN1Object()).getValue().toString());
			} catch (Exception e1) {
				logger.error("",e1);
                valueString.append(value.toASN1Object().toString());
			}
		} else if (attValType.equals(OidRegistry.placeOfBirth)) {
			try {
                valueString.append(((ASN1String) value.toASN1Object()).getValue());
			} catch (Exception e1) {
				logger.error("",e1);
                valueString.append(value.toASN1Object().toString());
			}
		} else {
			ASN1Object obj = value.toASN1Object();
			if (obj instanceof ASN1String) {
				ASN1String s = (ASN1String) obj;
				valueString.append(s.getValue());
			} else if (obj instanceof GeneralizedTime) {
				valueString.append(((GeneralizedTime) obj).getValue().toString());
			} else {
				valueString.append(value.toASN1Object().toString());
			}
		}
		return valueString.toString().trim();
	}

}
