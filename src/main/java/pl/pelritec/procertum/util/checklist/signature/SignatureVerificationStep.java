package pl.pelritec.procertum.util.checklist.signature;

/**
 * These steps are used as checklist keys. A new constant is not on any checklist until it is put
 * there, and until then require() fails for it with TaskCheckException. The constant names appear
 * in log and exception messages through toString(), so renaming one changes that text. Storage is
 * a HashMap, so the declaration order has no effect on the checks.
 */
public enum SignatureVerificationStep {

	/**
	 * Zweryfikowano integralność danych
	 */
	INTEGRITY_VERIFICATION,

	/**
	 * Zweryfikowano poprawność struktur v1, v2
	 */
	SIGNATURE_POLICY_AND_STRUCTURE_VERIFICATION,
	
	/**
	 * Zbudowano ścieżkę certyfikacyjną certyfikatu podmiotu
	 */
	SIGNER_CERT_PATH_BUILDING,

	/**
	 * Sprawdzono aktualny status ścieżki certyfikacyjnej certyfikatu
	 * podmiotu
	 */
	SIGNER_CERT_PATH_CURRENT_STATUS_VERIFICATION,

	/**
	 * Zweryfikowano integralność TST
	 */
	SIGNATURE_TST_INTEGRITY_VERIFICATION,

	/**
	 * Zbudowano ścieżkę certyfikacyjną certyfikatu podpisu TST
	 */
	SIGNATURE_TST_CERT_PATH_BUILDING,

	/**
	 * Sprawdzono bieżący status ścieżki certyfikacyjnej certyfikatu TST
	 */
	SIGNATURE_TST_CERT_PATH_CURRENT_STATUS_VERIFICATION,

	/**
	 * Sprawdzono status ścieżki certyfikacyjnej certyfikatu podpisującego (z TST) 
	 * w chwili datowanie podpisu
	 */
	SIGNER_CERT_PATH_TST_TIME_STATUS_VERIFICATION,
	
	/**
	 * Sprawdzono status certyfikatów TSA w chwili datowanie podpisu TST
	 */
	SIGNATURE_TST_CERT_PATH_X_T1_TIME_STATUS_VERIFICATION,
	
	/**
	 * Sprawdzono status certyfikatów TSA w chwili datowanie podpisu atrybutu ArchiveTST
	 */
	SIGNATURE_TST_CERT_PATH_ARCHIVE_TST_TIME_STATUS_VERIFICATION,

	/**
	 * Zweryfikowano integralność podpisu i odniesień
	 */
	SIG_AND_REFS_TIMESTAMP_INTEGRITY_VERIFICATION, 

	/**
	 * Zweryfikowano, że certyfikat podpisu z oznaczenia czasu na podpisie i
	 * odniesieniach jest aktualnie ważny
	 */
	SIG_AND_REFS_TIMESTAMP_CURRENT_VERIFICATION, 


	/**
	 * Sprawdzono status ścieżki certyfikacyjnej certyfikatu podpisującego (ze  ArchiveTST) 
	 * w chwili datowanie podpisu
	 */
	SIG_AND_REFS_TIMESTAMP_ARCHIVE_TST_TIME_STATUS_VERIFICATION,
	
	/**
	 * Zweryfikowano integralność podpisu
	 */
	REFS_ONLY_TIMESTAMP_INTEGRITY_VERIFICATION,

	/**
	 * Zweryfikowano, że certyfikat podpisu z oznaczenia czasu na odniesieniach 
	 * jest aktualnie ważny
	 */
	REFS_ONLY_TIMESTAMP_CURRENT_VERIFICATION,

	/**
	 * Sprawdzono status ścieżki certyfikacyjnej certyfikatu podpisującego (z ArchiveTST) 
	 * w chwili datowanie podpisu
	 */
	REFS_ONLY_TIMESTAMP_ARCHIVE_TST_TIME_STATUS_VERIFICATION,

	/**
	 * Sprawdzono status ścieżki certyfikacyjnej certyfikatu podpisującego (z TST) 
	 * w chwili wniesienia CRLi lub OCSP
	 */
	SIGNER_CERT_PATH_TST_TIME_ON_VALUES_STATUS_VERIFICATION, 


	/**
	 * Załączono certyfikaty i CRLe
	 */
	CERT_AND_REV_VALUES_ADDING,

	/**
	 * Sprawdzono, że certyfikaty i CRLe są wewnątrz podpisu
	 */
	CERT_AND_REV_REFS_OK,

	/**
	 * Sprawdzono, że zweryfikowane certyfikaty i CRLe są wewnątrz podpisu
	 */
	CERT_AND_REV_VALUES_OK;



}
