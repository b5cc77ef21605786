package iaik.tsp;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.BOOLEAN;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.asn1.structures.GeneralName;
import iaik.cms.CMSParsingException;
import iaik.cms.Content;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509Extensions;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Date;

/**
 * The eContent of a time-stamp token, identified by ID_CT_TSTINFO. Fields follow the fixed order
 * version, policy, imprint, serial, genTime, then the optional accuracy, ordering, nonce, tsa and
 * extensions. Both parse and toASN1Object depend on that order.
 */
public class TSTInfo implements Content {

	/**
	 * id-ct-TSTInfo OBJECT IDENTIFIER ::== { iso(1) member-body(2) us(840)
	 * rsadsi(113549) pkcs(1) pkcs-9(9) smime(16) ct(1) 4 }
	 */
	public static final ObjectID ID_CT_TSTINFO = new ObjectID("1.2.840.113549.1.9.16.1.4", "id-ct-TSTInfo");

	/**
	 * number representing the version
	 * 
	 */
	private int version = 1;

	/**
	 * Type of the Policy associated with this response (OID)
	 */
	private ObjectID tsaPolicyId = null;

	/**
	 * Message Imprint
	 * 
	 */
	private MessageImprint messageImprint = null;

	/**
	 * Serialnumber, must be unique for each issued response.
	 */
	private BigInteger serialNumber = null;

	/**
	 * Time at which the token has been generated.
	 * 
	 * @see iaik.asn1.structures.ChoiceOfTime
	 */
	private ChoiceOfTime genTime = null;

	/**
	 * Accuracy of the time at which the token has been generated
	 * 
	 * @see iaik.tsp.Accuracy
	 */
	private Accuracy accuracy = null;

	/**
	 * define the exact order the Response used.
	 */
	private boolean ordering = false;

	/**
	 * parrot back the nonce from the Request (if one was given)
	 */
	private BigInteger nonce = null;

	/**
	 * Reference to the name of the TSA.
	 */
	private GeneralName tsa = null;

	/**
	 * Extensions sent from the TSA
	 * 
	 * @see iaik.x509.X509Extensions
	 */
	private X509Extensions extensions = null;

	/**
	 * did we set a nonce?
	 */
	private boolean hasNonce = false;

	/**
	 * default constructor
	 */
	public TSTInfo() {

	}

	/**
	 * constructor for the tst info. The serial Number must be unique for each
	 * request.
	 * 
	 * @param set_policy
	 *                   the type of policy for this response.
	 * @param set_message_imprint
	 *                   the message imprint
	 * @param set_serial_number
	 *                   the serial nuber of this response
	 * @param get_time
	 *                   the generation time.
	 */
	public TSTInfo(ObjectID set_policy, MessageImprint set_message_imprint, BigInteger set_serial_number,
			Date get_time) {

		// A null among the four required values aborts construction with NullPointerException. The
		// optional fields stay unset until their setters are called.
		if (set_policy != null && set_message_imprint != null && set_serial_number != null && get_time != null) {
			tsaPolicyId = set_policy;

			messageImprint = set_message_imprint;

			serialNumber = set_serial_number;

			// The date is stored as a GeneralizedTime, the only time form parse accepts for
			// genTime.
			setGenTime(get_time);
		} else {
			throw new NullPointerException("All parameters must be set!");
		}
	}

	/**
	 * constructor for an asn1 object in order to decode it.
	 * 
	 * @param asn_object
	 *                   the ASN1Object to decode
	 * @exception CodingException
	 *                        when the decoding fails.
	 */
	public TSTInfo(final ASN1Object asn_object) throws CodingException {

		parse(asn_object);
	}

	/**
	 * reads a given timestamp token from the input stream...
	 * 
	 * @param input
	 *              the inputstream to read from
	 * @exception CMSParsingException
	 *                        thrown when the parsing fails.
	 * @exception IOException
	 *                        thrown when an io error occures
	 */
	@Override
	public void decode(InputStream input) throws CMSParsingException, IOException {
		try {
			// Decoding failures reach the caller as CMSParsingException, which carries only the
			// message of the CodingException.
			parse(DerCoder.decode(input));
		} catch (CodingException ce) {
			throw new CMSParsingException(ce.getMessage());
		}
	}

	@Override
	public void decode(ASN1Object asn) throws CMSParsingException {
		try {
			parse(asn);
		} catch (CodingException ce) {
			throw new CMSParsingException(ce.getMessage());
		}
	}

	/**
	 * reads the asn object from a given byte array. This is just a convenient
	 * method only.
	 * 
	 * @param input
	 *              a DER encoded byte array.
	 */
	public void decode(final byte[] input) throws CMSParsingException {

		try { decode(DerCoder.decode(input)); } catch (CodingException ce) { throw new CMSParsingException(ce.getMessage()); }
	}

	/**
	 * @return the accuracy of the gen time, or null if none has been set.
	 * 
	 */
	public Accuracy getAccuracy() {

		return accuracy;
	}

	/**
	 * method declared by the content interface. There is no ability to set a
	 * block size; always returns 0.
	 * 
	 * @see iaik.cms.Content
	 */
	@Override
	public int getBlockSize() {
		return 0;
	}

	/**
	 * @return ID_CT_TSTINFO
	 * @see iaik.cms.Content
	 */
	@Override
	public ObjectID getContentType() {

		return ID_CT_TSTINFO;
	}

	/**
	 * encodes the object to its DER encoded byte array based on the underlying
	 * asn1 type.
	 * 
	 * @return a byte array containing the DER encoded asn1 structure
	 */
	public byte[] getEncoded() {

		return DerCoder.encode(toASN1Object());
	}

	/**
	 * @return the x509 extensions of the response.
	 */
	public X509Extensions getExtensions() {

		return extensions;
	}

	/**
	 * get the value of the generation time.
	 * 
	 * @return the generation time of this object.
	 */
	public Date getGenTime() {

		// genTime must first be set by the four-argument constructor, setGenTime or parsing. After
		// the default constructor it is null and this call throws.
		return genTime.getDate();
	}

	/**
	 * @return the message imprint, which shall be compared for validity with
	 *         the request.
	 */
	public MessageImprint getMessageImprint() {

		return messageImprint;
	}

	/**
	 * getter method for the nonce. return null if no nonce was set.
	 * 
	 * @return the set nonce, else null.
	 */
	public BigInteger getNonce() {

		return nonce;
	}

	/**
	 * getter method for the ordering attribute. True says, the elements are
	 * ordered as given in the timestamp token.
	 * 
	 * @return the ordering flag.
	 */
	public boolean getOrdering() {

		return ordering;
	}

	/**
	 * @return the serial number of the TST Info.
	 */
	public BigInteger getSerialNumber() {

		return serialNumber;
	}

	/**
	 * @return returns the TSA Policy ID.
	 */
	public ObjectID getTSAPolicyID() {

		return tsaPolicyId;
	}

	/**
	 * @return the defined name of the TSA.
	 */
	public GeneralName getTsa() {

		return tsa;
	}

	/**
	 * @return the version of the structure. default = 1
	 */
	public int getVersion() {

		return version;
	}

	/**
	 * method to parse a given asn1 object. if the given object cannot be parsed
	 * a CodingException holds the description of the error.
	 * 
	 * @param obj
	 *            the object to parse.
	 * @exception CodingException
	 *                thrown when the parsing fails.
	 */
	private void parse(final ASN1Object obj) throws CodingException {

		if (!obj.isA(ASN.SEQUENCE)) {
			throw new CodingException("No TSTInfo!");
		} // if
		SEQUENCE tstinfo_seq = (SEQUENCE) obj;

		// Five required components plus at most five optional ones give the 5..10 bounds. A count
		// in range can still be rejected below if an optional element is out of order or of an
		// unknown type.
		if (tstinfo_seq.countComponents() < 5) {
			throw new CodingException("Too few elements.");
		} // if

		if (tstinfo_seq.countComponents() > 10) {
			throw new CodingException("Too many elements.");
		} // if

		/** handle the minimum set of required types */
		/** version. - only value 1 is supported */
		if (tstinfo_seq.getComponentAt(0).isA(ASN.INTEGER)) {

			int set_version = ((BigInteger) ((INTEGER) tstinfo_seq.getComponentAt(0)).getValue()).intValue();

			// version is never reassigned, so only 1 is accepted. The decoded value is read
			// through intValue.
			if (version == set_version) {

				try {
					/** time stamp policy */
					if (!(tstinfo_seq.getComponentAt(1) instanceof ObjectID)) {
						throw new CodingException("No tsaPolicyId found!");
					}
					tsaPolicyId = (ObjectID) tstinfo_seq.getComponentAt(1);

					/** message imprint */
					messageImprint = new MessageImprint(tstinfo_seq.getComponentAt(2));

					/** serialnumber */
					if (tstinfo_seq.getComponentAt(3).isA(ASN.INTEGER)) {
						serialNumber = (BigInteger) ((INTEGER) tstinfo_seq.getComponentAt(3)).getValue();
					} else {
						throw new CodingException("No serialNumber found!");
					}

					/** general time */
					if (tstinfo_seq.getComponentAt(4).isA(ASN.GeneralizedTime)) {

						genTime = new ChoiceOfTime((GeneralizedTime) tstinfo_seq.getComponentAt(4));
					} else {
						throw new CodingException("No genTime found!");
					}

					/** now handle all optional parts */
					int next_element_index = 5;
					// Each optional field is recognised by its ASN.1 type at the current index,
					// and a match advances the index. The method returns as soon as the sequence
					// is used up, so no index past the end is read.
					if (next_element_index == tstinfo_seq.countComponents()) {
						return;
					} // if

					/** check next for the optional accuracy field */
					if (tstinfo_seq.getComponentAt(next_element_index).isA(ASN.SEQUENCE)) {
						// Accuracy is the only optional field encoded as a SEQUENCE, which tells
						// it apart from the others.
						accuracy = new Accuracy(tstinfo_seq.getComponentAt(next_element_index));
						next_element_index++;
						if (next_element_index == tstinfo_seq.countComponents()) {
							return;
						}
					} // if

					/** check for optional ordering field */
					if (tstinfo_seq.getComponentAt(next_element_index).isA(ASN.BOOLEAN)) {
						// When the element is absent, ordering keeps false, its DEFAULT value.
						ordering = ((Boolean) ((BOOLEAN) tstinfo_seq.getComponentAt(next_element_index)).getValue())
								.booleanValue();

						next_element_index++;
						if (next_element_index == tstinfo_seq.countComponents()) {
							return;
						}// if
					} // if

					/** check for optional nonce */
					if (tstinfo_seq.getComponentAt(next_element_index).isA(ASN.INTEGER)) {

						nonce = (BigInteger) ((INTEGER) tstinfo_seq.getComponentAt(next_element_index)).getValue();
						// hasNonce records the nonce's presence, so toASN1Object and toString emit
						// it only when one was decoded or set.
						hasNonce = true;

						next_element_index++;
						if (next_element_index == tstinfo_seq.countComponents()) {
							return;
						}// if
					} // if

					/** check for optional tsa */
					if (tstinfo_seq.getComponentAt(next_element_index).isA(ASN.CON_SPEC)) {

						CON_SPEC tmp_spec = (CON_SPEC) tstinfo_seq.getComponentAt(next_element_index);

						// Only tag [0] is a TSA name. A context-specific element with another tag
						// is left for the extensions check below, which accepts only [1].
						if (tmp_spec.getAsnType().getTag() == 0) {
							// The [0] tag is explicit around the GeneralName, matching the false
							// flag used in toASN1Object.
							ASN1Object tsa_object = (ASN1Object) tmp_spec.getValue();

							tsa = new GeneralName(tsa_object);

							next_element_index++;
							if (next_element_index == tstinfo_seq.countComponents()) {
								return;
							} // if
						} // if
					} // if

					/** check for optional extensions */
					if (tstinfo_seq.getComponentAt(next_element_index).isA(ASN.CON_SPEC)) {

						CON_SPEC tmp_spec = (CON_SPEC) tstinfo_seq.getComponentAt(next_element_index);
						// The extensions are implicitly tagged, so the content is reinterpreted as
						// a SEQUENCE before the tag is checked and the value read.
						tmp_spec.forceImplicitlyTagged(ASN.SEQUENCE);

						if (tmp_spec.getAsnType().getTag() == 1) {

							ASN1Object extensions_object = (ASN1Object) tmp_spec.getValue();
							extensions = new X509Extensions(extensions_object);
							next_element_index++;
						} else {
							throw new CodingException("Wrong extensions tag " + tmp_spec.getAsnType().getTag());
						} // else
					} // if

					/** last element reached */

					if (next_element_index == tstinfo_seq.countComponents()) {
						return;
					} else {
						throw new CodingException("No TimeStampReq!");
					} // else
				} catch (X509ExtensionException ex) {
					// Extension decoding errors are rethrown as CodingException with the same
					// message, so parse has one failure type.
					throw new CodingException(ex.getMessage());
				}

			} else {
				throw new CodingException("Version " + tstinfo_seq.getComponentAt(0) + " not provided");
			} // if - else
		} else {
			throw new CodingException("No TSTInfo!");
		}
	}

	/**
	 * @param set_accuracy
	 *                     the accuracy of the gen time.
	 */
	public void setAccuracy(final Accuracy set_accuracy) {

		// None of the setters accept null, so an optional field that has been set cannot be
		// cleared again through them.
		if (set_accuracy == null) {
			throw new NullPointerException("Argument \"accuracy\" must not be null");
		} // if

		accuracy = set_accuracy;
	}

	/**
	 * method declared by the content interface. There is no ability to set a
	 * block size.
	 * 
	 * @see iaik.cms.Content
	 */
	@Override
	public void setBlockSize(int block_size) {

		/** do nothing */
	}

	/**
	 * setter for the x509 extensions.
	 * 
	 * @param set_extensions
	 *                       the x509 extensions.
	 */
	public void setExtensions(final X509Extensions set_extensions) {

		if (set_extensions != null) {
			extensions = set_extensions;
			return;
		} else {
			throw new NullPointerException("Argument \"extensions\" must not be null");
		} // else
	}

	/**
	 * @param get_time
	 *                 the generation time to set
	 */
	public void setGenTime(final Date get_time) {

		if (get_time == null) {
			throw new NullPointerException("Argument \"get_time\" must not be null");
		} // if

		// Stored as GeneralizedTime, so the encoding matches what parse requires at index 4.
		genTime = new ChoiceOfTime(get_time, ASN.GeneralizedTime);
	}

	/**
	 * @param set_message_imprint
	 *                            the message imprint to set.
	 * @see iaik.tsp.MessageImprint
	 */
	public void setMessageImprint(final MessageImprint set_message_imprint) {

		if (set_message_imprint != null) {
			messageImprint = set_message_imprint;
		} else {
			throw new NullPointerException("Argument \" message_imprint\" must not be null");
		} // else
	}

	/**
	 * setter method for the nonce.
	 * 
	 * @param set_nonce
	 *                  the nonce to set.
	 */
	public void setNonce(final BigInteger set_nonce) {

		if (set_nonce != null) {
			nonce = set_nonce;
			// Keeps hasNonce in step with nonce. Null is rejected, so hasNonce being true always
			// means nonce is non-null.
			hasNonce = true;
		} else {
			throw new NullPointerException("Argument \"nonce\" must not be null");
		} // else
	}

	/**
	 * setter for the ordering attribute. True says, the elements are ordered as
	 * given in the timestamp token.
	 * 
	 * @param set_ordering
	 *                     the ordering flag to set.
	 */
	public void setOrdering(boolean set_ordering) {
		ordering = set_ordering;
	}

	/**
	 * @param set_serial_number
	 *                          the serial number to set.
	 */
	public void setSerialNumber(final BigInteger set_serial_number) {

		if (set_serial_number != null) {
			serialNumber = set_serial_number;
			return;
		} else {
			throw new NullPointerException("Argument \"serial_number\" must not be null");
		} // else
	}

	/**
	 * setter method to set the TSA Policy Id
	 * 
	 * @param policy_id
	 *                  the TSA policy ID.
	 */
	public void setTSAPolicyID(final ObjectID policy_id) {

		if (policy_id != null) {
			tsaPolicyId = policy_id;
			return;
		} else {
			throw new NullPointerException("Argument \"policy\" must not be null");
		} // else
	}

	/**
	 * setter for the tsa general name.
	 * 
	 * @param general_name
	 *                     the generl name to set as tsa.
	 */
	public void setTsa(final GeneralName general_name) {

		if (general_name != null) {
			tsa = general_name;
			return;
		} else {
			throw new NullPointerException("Argument \"genName\" must noat be null");
		} // else
	}

	/**
	 * method to convert this wrapper class into an ASN1Object.
	 * 
	 * @return the asn object structure.
	 */
	public ASN1Object toASN1Object() {

		// messageImprint and genTime are dereferenced here, so both must be set beforehand. The
		// policy and serial number are added as they are.
		SEQUENCE tstinfo_seq = new SEQUENCE();

		/** only version 1 is supported */
		tstinfo_seq.addComponent(new INTEGER(version));

		/** add currently set time-stamp-policy-object-id */
		tstinfo_seq.addComponent(tsaPolicyId);

		/** add the message imprint */
		tstinfo_seq.addComponent(messageImprint.toASN1Object());

		/** add the serial number */
		tstinfo_seq.addComponent(new INTEGER(serialNumber));

		/** add generation time */
		tstinfo_seq.addComponent(genTime.toASN1Object());

		/** add the optional accuracy field */
		if (accuracy != null) {
			tstinfo_seq.addComponent(accuracy.toASN1Object());
		} // if

		/** add the optional ordering field */
		if (ordering) {
			// False is the DEFAULT for ordering, so it is omitted and only true is written. parse
			// restores false when the element is absent.
			tstinfo_seq.addComponent(new BOOLEAN(ordering));
		} // if

		/** add the optional nonce field */
		if (hasNonce) {
			tstinfo_seq.addComponent(new INTEGER(nonce));
		} // if

		/** add optional tsa field */
		try {

			if (tsa != null) {
				// The explicit [0] tag wraps the GeneralName, because a CHOICE keeps its own tag.
				tstinfo_seq.addComponent(new CON_SPEC(0, tsa.toASN1Object(), false));
			} // if
		} catch (Exception ex) {
			/** can never happen */
			ex.printStackTrace();
			// A failure here becomes InternalError, so toASN1Object and getEncoded declare no
			// checked exception.
			throw new InternalError("Exception where no exception can be");
		}

		/** add optional extensions */
		try {

			if (extensions != null) {

				// The implicit [1] tag replaces the SEQUENCE tag. parse restores that tag with
				// forceImplicitlyTagged.
				tstinfo_seq.addComponent(new CON_SPEC(1, extensions.toASN1Object(), true));
			} // if
		} catch (X509ExtensionException ex) {
			ex.printStackTrace();
			throw new InternalError("Exception where no exception can be");
		} // catch

		return tstinfo_seq;
	}

	/**
	 * a string representation of the object
	 * 
	 * @return the textversion of this object.
	 */
	public String toString() {
		// Requires policy, imprint, serial and genTime to be set. Otherwise building the text
		// throws NullPointerException.
		StringBuffer buf = new StringBuffer();
		buf.append("<TSTInfo>\n");
		buf.append("<Version>\n");
		buf.append("\t" + String.valueOf(version) + "\n");
		buf.append("</Version>\n");
		buf.append("<Policy>\n");
		buf.append("\t" + tsaPolicyId.toString() + "\n");
		buf.append("</Policy>\n");
		buf.append(messageImprint.toString() + "\n");
		buf.append("<SerialNumber (low-order 64 bits)>\n");
		// longValue keeps only the low 64 bits, so a serial of 2^64 + 5 prints as 5. The full
		// value is available from getSerialNumber.
		buf.append("\t" + String.valueOf(serialNumber.longValue()) + "\n");
		buf.append("</SerialNumber>\n");
		buf.append("<GenTime>\n");
		buf.append("\t" + genTime + "\n");
		buf.append("</GenTime>\n");

		if (accuracy != null) {
			buf.append(accuracy.toString() + "\n");
		} // if

		buf.append("<Ordering>\n");
		buf.append("\t" + String.valueOf(ordering) + "\n");
		buf.append("</Ordering>\n");

		if (hasNonce) {
			buf.append("<nonce (low-order 64 bits)>\n");
			// Same truncation as the serial number: a nonce of 2^64 + 9 prints as 9.
			buf.append("\t" + String.valueOf(nonce.longValue()) + "\n");
			buf.append("</nonce>\n");
		} // if

		if (tsa != null) {
			buf.append("<tsa>\n");
			buf.append("\t" + tsa.toString() + "\n");
			buf.append("</tsa>\n");
		} // if

		if (extensions != null) {
			buf.append("<extensions>\n");
			buf.append("\t" + extensions.toString() + "\n");
			buf.append("</extensions>\n");
		} // if

		buf.append("</TSTInfo>");
		return buf.toString();
	}

	/**
	 * method declared by the content interface.
	 * 
	 * @param flag
	 *             true for the full text representation, false for the name
	 *             only.
	 */
	@Override
	public String toString(boolean flag) {
		// false yields only the type name, without touching any field, so it works even on an
		// unfilled object.
		if (flag) {
			return toString();
		} else {
			return "TSTInfo";
		}
	}
}
