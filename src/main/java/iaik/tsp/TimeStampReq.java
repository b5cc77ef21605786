package iaik.tsp;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.BOOLEAN;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509Extensions;

import java.math.BigInteger;

/**
 * FUNCTIONALITY: implementation for TimeStampReq according to RFC 3161
 */
public class TimeStampReq {

	/**
	 * just make sure that the package is initialized
	 */
	static {
		// Runs once when the class is first loaded, before any request is built or parsed.
		InitGuard.ensureInit();
	}

	/**
	 * the current protocol version
	 * 
	 */
	public static final int PROTOCOL_VERSION = 1;

	/**
	 * the hash and data of the request
	 * 
	 */
	private MessageImprint messageImprint = null;

	/**
	 * optional policy id which we want to use.
	 * 
	 */
	private ObjectID tsaPolicyId = null;

	/**
	 * optional big nonce
	 * 
	 */
	private BigInteger nonce = null;

	/**
	 * whether the signer's certificate is requested in the time-stamp token.
	 */
	private boolean certReq = false;

	/**
	 * informations for the TSA to add some additional options
	 */
	private X509Extensions extensions = null;

	/**
	 * default constructor
	 */
	public TimeStampReq() {

		/** the fields must be set by the setters */
	}

	/**
	 * basic constructor for decoding purpose.
	 * 
	 * @param ins
	 *            the asnObject to decode
	 * @throws iaik.asn1.CodingException
	 *             when a asn coding error occures
	 */
	public TimeStampReq(ASN1Object ins) throws CodingException {

		parse(ins);
	}

	/**
	 * basic constructor. for the minimal set of information.
	 * 
	 * @param set_message_imprint
	 *            - the messageImprint.
	 */
	public TimeStampReq(final MessageImprint set_message_imprint) {

		// Null is rejected, so a request from this constructor always has the imprint that
		// toASN1Object dereferences.
		if (set_message_imprint == null) {
			throw new NullPointerException("Argument \"message_imprint\" must not be null");
		} // if
		messageImprint = set_message_imprint;
	}

	/**
	 * constructor for decoding the request from bytes.
	 * 
	 * @param in
	 *            the sequence to parse.
	 * @throws iaik.asn1.CodingException
	 *             when a coding exceptions occures.
	 */
	public TimeStampReq(final byte[] in) throws CodingException {
		this(DerCoder.decode(in));
	}

	/**
	 * @return the certificate request flag for the signer (see rfc3161).
	 */
	public boolean getCertReq() {

		return certReq;
	}

	/**
	 * method to return the DER encoded object.
	 * 
	 * @return the encoded object of the timeStampReq
	 */
	public byte[] getEncoded() {

		return DerCoder.encode(toASN1Object());
	}

	/**
	 * get the set extensions.
	 * 
	 * @return additional extensions for the tsa server addressed, or null if
	 *         none are set.
	 */
	public X509Extensions getExtensions() {

		return extensions;
	}

	/**
	 * getter for the currently set message imprint.
	 * 
	 * @return messageImprint to get.
	 */
	public MessageImprint getMessageImprint() {

		return messageImprint;
	}

	/**
	 * getter for the optional nonce, which can be used to explicitly support
	 * replay protection
	 * 
	 * @return set nonce.
	 */
	public BigInteger getNonce() {

		return nonce;
	}

	/**
	 * @return the policy id set for configuration.
	 */
	public ObjectID getTSAPolicyID() {

		return tsaPolicyId;
	}

	/**
	 * @return the version of the request.
	 * @see iaik.tsp.TimeStampReq#PROTOCOL_VERSION
	 */
	public int getVersion() {

		// Always returns PROTOCOL_VERSION. No decoded version is stored, because parse accepts
		// only 1.
		return PROTOCOL_VERSION;
	}

	/**
	 * parse the asn1 object to the data structures of this object.
	 * 
	 * @param obj
	 *            the asn1 structure to deconstruct.
	 * @exception iaik.asn1.CodingException
	 *                when a coding exception occures
	 */
	private void parse(final ASN1Object obj) throws CodingException {

		if (!obj.isA(ASN.SEQUENCE)) {
			throw new CodingException("Parsed TimeStampReq is not a SEQUENCE");
		} // if
		SEQUENCE tstreq_seq = (SEQUENCE) obj;

		/** try to parse the sequence structure */
		if (tstreq_seq.countComponents() < 2) {

			// Version and imprint are required, and policy, nonce, certReq and extensions are
			// optional. That gives the 2..6 bounds.
			throw new CodingException("Too few elements in " + "TimeStampReq " + "SEQUENCE. Minimum is 2 elements.");
		} // if

		if (tstreq_seq.countComponents() > 6) {

			throw new CodingException("Too many elements in " + "TimeStampReq " + "SEQUENCE. Maximum is 6 " + "elements.");
		} // if

		/** handle the required types */
		/** version. - only value 1 is supported */
		if (tstreq_seq.getComponentAt(0).isA(ASN.INTEGER)) {
			int set_version = ((BigInteger) ((INTEGER) tstreq_seq.getComponentAt(0)).getValue()).intValue();

			// Any other version, read through intValue, is rejected below.
			if (set_version == 1) {

				messageImprint = new MessageImprint(tstreq_seq.getComponentAt(1));

				int next_element_index = 2;
				// Optional fields are matched by ASN.1 type in the fixed order policy, nonce,
				// certReq, extensions. Each match advances the index, and parsing returns once the
				// sequence is used up.
				if (next_element_index == tstreq_seq.countComponents()) {

					/** all fields were parsed successfully */
					return;
				} // if

				/** check for the optional tsa policy field */
				if (tstreq_seq.getComponentAt(next_element_index).isA(ASN.ObjectID)) {

					tsaPolicyId = (ObjectID) tstreq_seq.getComponentAt(next_element_index);

					next_element_index++;
					if (next_element_index == tstreq_seq.countComponents()) {

						/** all optional fields were parsed successfully */
						return;
					} // if
				} // if

				/** check for the optional nonce */
				if (tstreq_seq.getComponentAt(next_element_index).isA(ASN.INTEGER)) {

					nonce = (BigInteger) ((INTEGER) tstreq_seq.getComponentAt(next_element_index)).getValue();

					next_element_index++;

					if (next_element_index == tstreq_seq.countComponents()) {

						/** all optional fields were parsed successfully */
						return;
					} // if
				} // if

				/** check for certificate request */
				if (tstreq_seq.getComponentAt(next_element_index).isA(ASN.BOOLEAN)) {

					// When the element is absent, certReq keeps false.
					certReq = ((Boolean) ((BOOLEAN) tstreq_seq.getComponentAt(next_element_index)).getValue())
							.booleanValue();

					next_element_index++;

					if (next_element_index == tstreq_seq.countComponents()) {

						return;
					} // if
				} // if

				/** check for extensions */
				if (tstreq_seq.getComponentAt(next_element_index).isA(ASN.CON_SPEC)) {

					// The extensions are implicitly tagged [0], so the content is reinterpreted as
					// a SEQUENCE before reading. Any other context-specific tag is rejected.
					CON_SPEC tmp_spec = (CON_SPEC) tstreq_seq.getComponentAt(next_element_index);

					/** read out the extensions */
					tmp_spec.forceImplicitlyTagged(ASN.SEQUENCE);
					if (tmp_spec.getAsnType().getTag() == 0) {

						try {
							extensions = new X509Extensions((ASN1Object) tmp_spec.getValue());
						} catch (X509ExtensionException ex) {
							// Extension decoding errors are rethrown as CodingException with the
							// same message.
							throw new CodingException(ex.getMessage());
						}

						next_element_index++;
					} // if
					else {
						throw new CodingException("TimeStampReq" + ".Extension has wrong " + "tag "
								+ tmp_spec.getAsnType().getTag());
					} // else
				} // if

				/** last element reached */
				if (next_element_index == tstreq_seq.countComponents()) {

					return;
				} // if
				else {
					// Elements out of order, of an unknown type, or following the extensions end
					// up here.
					throw new CodingException("Parsed TimeStampReq has unknown elements.");
				} // else
			} // if
			else {
				/** just check for version */
				throw new CodingException("TimeStampReq" + ".Version " + tstreq_seq.getComponentAt(0)
						+ " is not provided");
			} // else - if
		} // if
		else {
			/** just check for version */
			throw new CodingException("TimeStampReq" + ".Version not found.");
		} // if - else
	}

	/**
	 * should a certificate be included for the given response?
	 * 
	 * @param set_cert_req
	 *            the certificate request flag to set.
	 */
	public void setCertReq(boolean set_cert_req) {

		certReq = set_cert_req;
	}

	/**
	 * add additional informations to the time stamp request for the tsa.
	 * 
	 * @param set_extensions
	 *            the set_extensions to set.
	 */
	public void setExtensions(final X509Extensions set_extensions) {

		if (set_extensions != null) {

			extensions = set_extensions;
		}// if
		else {

			throw new NullPointerException("Extensions must be set!");
		}// else
	}

	/**
	 * method to set the message Imprint.
	 * 
	 * @param message_imprint
	 *            the message imprint to set.
	 */
	public void setMessageImprint(final MessageImprint message_imprint) {

		if (message_imprint != null) {
			messageImprint = message_imprint;
		} else {
			throw new NullPointerException("Argument \"mesage_imprint\" must not be null");
		} // else

	}

	/**
	 * add the nonce to the Request.
	 * 
	 * @param set_nonce
	 *            the set nonce.
	 */
	public void setNonce(final BigInteger set_nonce) {

		if (set_nonce == null) {

			throw new NullPointerException("Argument \"nonce\" must not be null");
		} // if

		nonce = set_nonce;
	}

	/**
	 * @param policy_id
	 *            The policy id to set.
	 */
	public void setTSAPolicyID(final ObjectID policy_id) {

		if (policy_id == null) {
			throw new NullPointerException("Argument \"req_policy\" must not be null");
		} // if

		tsaPolicyId = policy_id;
	}

	/**
	 * method to convert into a asn1 object.
	 * 
	 * @return the asn1 type of this object.
	 */
	public ASN1Object toASN1Object() {

		// messageImprint is dereferenced and must be set beforehand. The default constructor
		// leaves it null.
		SEQUENCE tstreq = new SEQUENCE();

		/** only version 1 is supported */
		tstreq.addComponent(new INTEGER(PROTOCOL_VERSION));

		/** add the message imprint */
		tstreq.addComponent(messageImprint.toASN1Object());

		/** add the optional policy id */
		if (tsaPolicyId != null) {
			tstreq.addComponent(tsaPolicyId);
		} // if

		/** add the optional nonce */
		if (nonce != null) {
			tstreq.addComponent(new INTEGER(nonce));
		} // if

		/** add the certReq value */
		if (certReq) {
			tstreq.addComponent(new BOOLEAN(certReq));
		} // if

		/** add an optional extension */
		if (extensions != null) {
			// A failure becomes InternalError, so toASN1Object and getEncoded declare no checked
			// exception.
			try {

				// The implicit [0] tag replaces the SEQUENCE tag. parse undoes this with
				// forceImplicitlyTagged.
				tstreq.addComponent(new CON_SPEC(0, extensions.toASN1Object(), true));
			} catch (X509ExtensionException ex) {

				/** this exception can never occur */
				throw new InternalError("Exception occured where no " + "exception has been thrown!");
			} // catch
		} // if

		return tstreq;
	}

	/**
	 * method to convert this object into its string representation of this
	 * object.
	 * 
	 * @return the text representation.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();

		buf.append("<TimeStampReq>\n");
		buf.append("<Version>\n");
		buf.append("\t" + String.valueOf(PROTOCOL_VERSION) + "\n");
		buf.append("</Version>\n");
		// messageImprint must be set, or building the text throws NullPointerException.
		buf.append(messageImprint.toString() + "\n");

		if (tsaPolicyId != null) {
			buf.append("<RegPolicy>\n");
			buf.append("\t" + tsaPolicyId.toString() + "\n");
			buf.append("</RegPolicy>\n");
		} // if

		if (nonce != null) {
			buf.append("<nonce (low-order 64 bits)>\n");
			// longValue keeps only the low 64 bits, so a nonce of 2^64 + 7 prints as 7.
			buf.append("\t" + String.valueOf(nonce.longValue()) + "\n");
			buf.append("</nonce>\n");
		} // if

		buf.append("<CertReq>\n");
		buf.append("\t" + String.valueOf(certReq) + "\n");
		buf.append("</CertReq>\n");

		if (extensions != null) {
			buf.append("<Extensions>\n");
			buf.append(extensions.toString() + "\n");
			buf.append("</Extensions>\n");
		} // if

		buf.append("</TimeStampReq>");

		return buf.toString();
	}
}
