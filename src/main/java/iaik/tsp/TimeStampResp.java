package iaik.tsp;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.SEQUENCE;
import iaik.cms.CMSException;

/**
 * FUNCTIONALITY: implements a TimeStampResp
 */
public class TimeStampResp {

	/**
	 * just make sure that the package is initialized
	 */
	static {
		// Runs once when the class is first loaded, before any response is built or parsed.
		InitGuard.ensureInit();
	}

	/**
	 * status info - must be set - succesfull or other
	 * 
	 */
	private PKIStatusInfo pkiStatusInfo = null;

	/**
	 * timeStampToken - optional
	 * 
	 */
	private TimeStampToken timeStampToken = null;

	/**
	 * simple constructor
	 */
	public TimeStampResp() {

		/** this object has to be filled up by hand */
	}

	/**
	 * basic constructor to parse the input
	 * 
	 * @param ins
	 *            the Object to decode
	 * @throws iaik.asn1.CodingException
	 *             thrown if the parsing of the response fails
	 */
	public TimeStampResp(ASN1Object ins) throws CodingException {

		parse(ins);
	}

	/**
	 * minimal constructor for the response. this information must be provided.
	 * 
	 * @param set_status
	 *            the set_status to set.
	 */
	public TimeStampResp(final PKIStatusInfo set_status) {

		// Null is rejected, so a response from this constructor always has the status that
		// toASN1Object and toString dereference.
		if (set_status != null) {
			pkiStatusInfo = set_status;
		} // if
		else {
			throw new NullPointerException("Argument \"status\" must not be null");
		} // else
	}

	/**
	 * basic constructor to decode the Timestamp Response from an byte array
	 * 
	 * @param in
	 *            the byte array containing the response.
	 * @throws iaik.asn1.CodingException
	 *             thrown if the parsing of the response fails
	 */
	public TimeStampResp(final byte[] in) throws CodingException {
		this(DerCoder.decode(in));
	}

	/**
	 * get the encoded object
	 * 
	 * @return the der encoded sequence
	 */
	public byte[] getEncoded() {

		return DerCoder.encode(toASN1Object());
	}

	/**
	 * returns the pki status info
	 * 
	 * @return the status information for this timestamp reponse object
	 */
	public PKIStatusInfo getPKIStatusInfo() {

		return pkiStatusInfo;
	}

	/**
	 * return the timestamptoken
	 * 
	 * @return the timestamp token for this object.
	 */
	public TimeStampToken getTimeStampToken() {

		return timeStampToken;
	}

	/**
	 * method to parse an ASN1 Object into its structured data elements.
	 * 
	 * @param ins
	 *            the asn1 object structure.
	 * @exception CodingException
	 *            this exception is thrown when the parsing fails.
	 */
	private void parse(final ASN1Object ins) throws CodingException {
		if (!ins.isA(ASN.SEQUENCE)) {
			throw new CodingException("No TimeStampResp!");
		} // if
		SEQUENCE tstrsp_seq = (SEQUENCE) ins;

		// The status is required and the token is optional, so only one or two components are
		// valid.
		if (tstrsp_seq.countComponents() < 1) {
			throw new CodingException("Too few elements.");
		} // if

		if (tstrsp_seq.countComponents() > 2) {
			throw new CodingException("Too many elements.");
		} // if

		/** decode the pki status info */
		pkiStatusInfo = new PKIStatusInfo(tstrsp_seq.getComponentAt(0));

		int next_element = 1;

		if (next_element == tstrsp_seq.countComponents()) {
			return;
		} // if

		// A second component that is not a SEQUENCE is not consumed, so it is rejected by the
		// final check.
		if (tstrsp_seq.getComponentAt(next_element).isA(ASN.SEQUENCE)) {

			try {
				timeStampToken = new TimeStampToken(tstrsp_seq.getComponentAt(next_element));
			} catch (CMSException ex) {
				// CMS decoding errors of the token are rethrown as CodingException with the same
				// message.
				throw new CodingException(ex.getMessage());
			} // catch

			++next_element;

		} // if
		if (next_element == tstrsp_seq.countComponents()) {
			return;
		} // if
		else {
			throw new CodingException("No TimeStampResp!");
		} // else
	}

	/**
	 * sets the pki status info
	 * 
	 * @param set_status
	 *            the set status info for this object.
	 */
	public void setPKIStatusInfo(final PKIStatusInfo set_status) {
		if (set_status != null) {
			pkiStatusInfo = set_status;
		} else {
			throw new NullPointerException("Argument \"status\" must not be null");
		} // else
	}

	/**
	 * sets the timestamp token.
	 * 
	 * @param get_token
	 *            the timestamp token.
	 */
	public void setTimeStampToken(final TimeStampToken get_token) {

		if (get_token != null) {
			timeStampToken = get_token;
		} else {
			throw new NullPointerException("Argument \"time_stamp_token\" must not be null");
		} // else
	}

	/**
	 * produce an asn1 object of this object.
	 * 
	 * @return the sequence containing the asn1 object
	 */
	public ASN1Object toASN1Object() {
		SEQUENCE rsp = new SEQUENCE();

		// pkiStatusInfo must be set beforehand. The default constructor leaves it null.
		rsp.addComponent(pkiStatusInfo.toASN1Object());

		if (timeStampToken != null) {
			try {
				// On failure no result is returned, so a response never silently loses its
				// token.
				rsp.addComponent(timeStampToken.toASN1Object());
			} catch (CMSException ex) {
				/** the token cannot be left out if it cannot be encoded */
				throw new IllegalStateException("TimeStampToken could not be encoded: " + ex.getMessage(), ex);
			} // catch
		}

		return rsp;
	}

	/**
	 * the string representation of this object.
	 * 
	 * @return the human readable representation of this object.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();

		buf.append("<TimeStampResp>\n");

		// Requires pkiStatusInfo to be set, or building the text throws NullPointerException.
		buf.append(pkiStatusInfo.toString() + "\n");

		if (timeStampToken != null) {
			buf.append(timeStampToken.toString() + "\n");
		}

		buf.append("</TimeStampResp>");

		return buf.toString();
	}
}
