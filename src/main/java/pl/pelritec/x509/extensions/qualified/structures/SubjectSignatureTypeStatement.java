package pl.pelritec.x509.extensions.qualified.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ENUMERATED;
import iaik.asn1.ObjectID;
import iaik.x509.extensions.qualified.structures.QCStatement;
import iaik.x509.extensions.qualified.structures.QCStatementInfo;

public class SubjectSignatureTypeStatement extends QCStatementInfo {

	public final static ObjectID statementID = new ObjectID("1.2.616.1.101.3.1.1.2", "SubjectSignatureTypeQCStatement");

	public final static int SST_WE_WLASNYM_IMIENIU = 1;
	public final static int SST_UPOWAZNIONY_PRZEDSTAWICIEL = 2;
	public final static int SST_CZLONEK_ORGANU = 3;
	public final static int SST_ORGAN_WLADZY_PUBLICZNEJ = 4;
	
	private int subjectSignatureType = SST_WE_WLASNYM_IMIENIU;
	
	public SubjectSignatureTypeStatement() {
		// Maps statementID to this class in QCStatement. The mapping exists only once an instance
		// has been constructed, and every construction repeats it.
		QCStatement.register(statementID, SubjectSignatureTypeStatement.class);
	}
	
	public SubjectSignatureTypeStatement(int subjectSignatureType) {
		// OPIS: "Subjec signature type. Type of signature should be set to
		// values according to the following rules.
		// 1. "We własnym imieniu" - directly in own name
		// 2. "Upoważniony przedstawiciel" - by authorized representative
		// 3. "Członek organu" - as a member of an organ (i.e. in constitution)
		// 4. "Organ władzy publicznej" - by government organ representative.

		this();
		// The valid range is 1 to 4, the four SST_ constants. The default is 1.
		if ((subjectSignatureType < SST_WE_WLASNYM_IMIENIU) || (subjectSignatureType > SST_ORGAN_WLADZY_PUBLICZNEJ)) {
			throw new IllegalArgumentException("invalid subjectSignatureType");
		}
		this.subjectSignatureType = subjectSignatureType;
	}

	/* (non-Javadoc)
	 * @see iaik.x509.extensions.qualified.structures.QCStatementInfo#getStatementID()
	 */
	public ObjectID getStatementID() {
		return SubjectSignatureTypeStatement.statementID;
	}

	/* (non-Javadoc)
	 * @see iaik.x509.extensions.qualified.structures.QCStatementInfo#decode(iaik.asn1.ASN1Object)
	 */
	public void decode(ASN1Object asn1Object) {
		try {
			// The value is not range-checked here, unlike in the setter, so any ENUMERATED value
			// is stored as given.
			Integer subjectSignatureTypeObj = (Integer)((ENUMERATED )asn1Object).getValue();
			subjectSignatureType = subjectSignatureTypeObj.intValue();
			
		} catch (Exception ex) {
			// rethrow lets the checked CodingException leave a method that does not declare it.
			throw rethrow(new CodingException("B??d parsowanie struktury SubjectSignatureType."));
		}
	}

	/* (non-Javadoc)
	 * @see iaik.x509.extensions.qualified.structures.QCStatementInfo#toASN1Object()
	 */
	public ASN1Object toASN1Object() {
		
		return new ENUMERATED(subjectSignatureType);
	}

	public void setSubjectSignatureType(int subjectSignatureType) {
		// OPIS: "Subjec signature type. Type of signature should be set to
		// values according to the following rules.
		// 1. "We własnym imieniu" - directly in own name
		// 2. "Upoważniony przedstawiciel" - by authorized representative
		// 3. "Członek organu" - as a member of an organ (i.e. in constitution)
		// 4. "Organ władzy publicznej" - by government organ representative.

		if ((subjectSignatureType < SST_WE_WLASNYM_IMIENIU) || (subjectSignatureType > SST_ORGAN_WLADZY_PUBLICZNEJ)) {
			throw new IllegalArgumentException("invalid subjectSignatureType");
		}
		this.subjectSignatureType = subjectSignatureType;
	}
	
	public int getSubjectSignatureType() {
		return subjectSignatureType;
	}
	
	/* (non-Javadoc)
	 * @see iaik.x509.extensions.qualified.structures.QCStatementInfo#toString()
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();

		buffer.append("\nsubjectSignatureType: ");
		buffer.append(subjectSignatureType);

		return buffer.toString();
	}

	// Throws a checked exception from a method that does not declare it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// At the call site T is inferred as RuntimeException, so the compiler accepts it. The cast
		// is erased, so the original exception propagates unchanged. The RuntimeException return
		// type lets callers write "throw rethrow(...)", so the compiler treats that path as ending
		// there.
		throw (T) thrown;
	}
}
