package pl.pelritec.procertum.util.policy;

import iaik.asn1.ObjectID;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import pl.pelritec.pki.timestamp.DeltaTime;
import pl.pelritec.procertum.OidRegistry;
import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.ErrorCode;
import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;
import pl.pelritec.procertum.unixades.policy.xml.CertificateRevReqType;
import pl.pelritec.procertum.unixades.policy.xml.CertificateTrustPointType;
import pl.pelritec.procertum.unixades.policy.xml.CertificateTrustTreesType;
import pl.pelritec.procertum.unixades.policy.xml.CommitmentRuleType;
import pl.pelritec.procertum.unixades.policy.xml.CommitmentRulesListType;
import pl.pelritec.procertum.unixades.policy.xml.CommonRulesType;
import pl.pelritec.procertum.unixades.policy.xml.DeltaTimeType;
import pl.pelritec.procertum.unixades.policy.xml.EnuRevReqType;
import pl.pelritec.procertum.unixades.policy.xml.IdentifierType;
import pl.pelritec.procertum.unixades.policy.xml.ObjectIdentifierType;
import pl.pelritec.procertum.unixades.policy.xml.QPropertiesListType;
import pl.pelritec.procertum.unixades.policy.xml.RevocationReqType;
import pl.pelritec.procertum.unixades.policy.xml.SignPolicyInfoType;
import pl.pelritec.procertum.unixades.policy.xml.SignatureValidationPolicyType;
import pl.pelritec.procertum.unixades.policy.xml.SignerAndVerifierRulesType;
import pl.pelritec.procertum.unixades.policy.xml.SignerRulesType;
import pl.pelritec.procertum.unixades.policy.xml.SigningCertTrustConditionType;
import pl.pelritec.procertum.unixades.policy.xml.TimeStampTrustConditionType;

/**
 * Adapter polityki podpisu XML (XMLSignaturePolicy).
 */
public class SignaturePolicyAdapter implements PolicyConfig
{
	private XMLSignaturePolicy policy;

	/**
	 * Standardowy konstruktor.
	 * @param pSignaturePolicy obiekt polityki podpisu
	 */
	public SignaturePolicyAdapter(XMLSignaturePolicy pSignaturePolicy)
	{
		// Rejecting null here lets every other method dereference policy without checking it.
		if (pSignaturePolicy == null)
			throw new IllegalArgumentException ("Parameter pSignaturePolicy is null"); 
		policy = pSignaturePolicy;
	}

	/**
	 * Ta implementacja nie wykorzystuje URL do polityki podpisu.
	 * @return pusty string
	 */
	@Override
	public String getPolicyURL()
	{
		// The result is an empty string, not null, so callers can use it without a null check.
		return "";
	}

	/**
	 * Zwraca identyfikator polityki podpisu
	 * @return identyfikator polityki podpisu
	 * @throws CodedException 
	 */
	@Override
	public String getPolicyId() throws CodedException
	{
		// Each missing level throws with the name of the absent field, so the error message points
		// at the first gap in the policy.
		SignPolicyInfoType spinfo = policy.getSignPolicyInfo();
		if ( null == spinfo )
			throw new CodedException (ErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "SignPolicyInfo");
		ObjectIdentifierType spID = spinfo.getSignPolicyIdentifier();
		if ( null == spID )
			throw new CodedException (ErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "SignPolicyIdentifier");
		IdentifierType identifier = spID.getIdentifier();
		if ( null == identifier )
			throw new CodedException (ErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "identifier");
		return identifier.getValue();
	}

	/**
	 * Zwraca warunki unieważnienia dla certyfikatów CA dla certyfikatów TSA.
	 * Wartości:
	 * <ul>
	 * <li> 0 - CLR
	 * <li> 1 - OCSP
	 * <li> 2 - Oba w tym samym czasie
	 * <li> 3 - Dowolny
	 * <li> 4 - Brak
	 * <li> 5 - Inne
	 * </ul>
	 * @throws CodedException
	 */
	@Override
	public int getCAEnuRevReqTTS() throws CodedException
	{
		// -1 means the policy has no timestamp trust condition. The switch below also returns -1
		// for an unrecognised value, so callers cannot tell these two cases apart.
		if (!hasTimeStampTrustCondition())
			return -1;
		// hasTimeStampTrustCondition has just checked every level of this chain for null, so it is
		// dereferenced without further checks.
		CommonRulesType rules = policy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules();
		TimeStampTrustConditionType tstc = rules.getTimeStampTrustCondition();
		CertificateRevReqType crr = tstc.getTtsRevReq();
		if (null == crr)
			throw new CodedException (ErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "TtsRevReq");
		RevocationReqType rr = crr.getCACerts();
		if (null == rr)
			throw new CodedException (ErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "CACerts");
		EnuRevReqType erqt = rr.getEnuRevReq();
		if (erqt == null)
			throw new CodedException (ErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "EnuRevReq");
		// The numbers follow the code table in the method comment. They must stay in step with the
		// other three EnuRevReq getters and with any caller that switches on them.
		switch(erqt)
		{
			case CLRCHECK :
				return 0;
			case OCSPCHECK :
				return 1;
			case BOTHCHECK :
				return 2;
			case EITHERCHECK :
				return 3;
			case NOCHECK :
				return 4;
			case OTHER :
				return 5;
			default :
				return -1;
		}
	}

	/**
	 * Zwraca warunki unieważnienia dla certyfikatów podmiotu dla certyfikatów TSA.
	 * Wartości:
	 * <ul>
	 * <li> 0 - CLR
	 * <li> 1 - OCSP
	 * <li> 2 - Oba w tym samym czasie
	 * <li> 3 - Dowolny
	 * <li> 4 - Brak
	 * <li> 5 - Inne
	 * </ul>
	 * @throws CodedException
	 */
	@Override
	public int getEndEnuRevReqTTS() throws CodedException
	{
		if (!hasTimeStampTrustCondition())
			return -1;
		CommonRulesType rules = policy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules();
		TimeStampTrustConditionType tstc = rules.getTimeStampTrustCondition();
		CertificateRevReqType crr = tstc.getTtsRevReq();
		
		if ( null == crr )
			throw new CodedException (ErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "TtsRevReq");
		RevocationReqType rr = crr.getEndRevReq();
		if ( null == rr )
			throw new CodedException (ErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "EndRevReq");
		EnuRevReqType erqt = rr.getEnuRevReq();
		if (erqt == null)
			throw new CodedException (ErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "EnuRevReq");
		switch(erqt)
		{
			case CLRCHECK :
				return 0;
			case OCSPCHECK :
				return 1;
			case BOTHCHECK :
				return 2;
			case EITHERCHECK :
				return 3;
			case NOCHECK :
				return 4;
			case OTHER :
				return 5;
			default :
				return -1;
		}
	}
	
	/**
	 * Zwraca warunki unieważnienia dla certyfikatów CA dla certyfikatów podpisu.
	 * Wartości:
	 * <ul>
	 * <li> 0 - CLR
	 * <li> 1 - OCSP
	 * <li> 2 - Oba w tym samym czasie
	 * <li> 3 - Dowolny
	 * <li> 4 - Brak
	 * <li> 5 - Inne
	 * </ul>
	 */
	@Override
	public int getCAEnuRevReqSigner() throws CodedException
	{
		// -1 means the policy has no signing-certificate trust condition, as opposed to a value
		// that is present.
		if (!hasSigningCertTrustCondition())
			return -1;
		// hasSigningCertTrustCondition has just confirmed that each level of this chain is
		// non-null.
		CommonRulesType rules = policy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules();
		SigningCertTrustConditionType sctc = rules.getSigningCertTrustCondition();
		CertificateRevReqType crr = sctc.getSignerRevReq();
		if ( null == crr )
			throw new CodedException (ErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "SignerRevReq");
		RevocationReqType rr = crr.getCACerts();
		if (null == rr)
			throw new CodedException (ErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "CACerts");
		EnuRevReqType erqt = rr.getEnuRevReq();
		if (erqt == null)
			throw new CodedException (ErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "EnuRevReq");
		switch(erqt)
		{
			case CLRCHECK :
				return 0;
			case OCSPCHECK :
				return 1;
			case BOTHCHECK :
				return 2;
			case EITHERCHECK :
				return 3;
			case NOCHECK :
				return 4;
			case OTHER :
				return 5;
			default :
				return -1;
		}
	}
	
	
	/**
	 * Zwraca warunki unieważnienia dla certyfikatów podmiotu dla certyfikatów podpisu.
	 * Wartości:
	 * <ul>
	 * <li> 0 - CLR
	 * <li> 1 - OCSP
	 * <li> 2 - Oba w tym samym czasie
	 * <li> 3 - Dowolny
	 * <li> 4 - Brak
	 * <li> 5 - Inne
	 * </ul>
	 */
	@Override
	public int getEndEnuRevReqSigner() throws CodedException
	{
		if (!hasSigningCertTrustCondition())
			return -1;
		CommonRulesType rules = policy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules();
		SigningCertTrustConditionType sctc = rules.getSigningCertTrustCondition();
		CertificateRevReqType crr = sctc.getSignerRevReq();
		if ( null == crr )
			throw new CodedException (ErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "SignerRevReq");
		RevocationReqType rr = crr.getEndRevReq();
		if (null == rr)
			throw new CodedException (ErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "EndRevReq");
		EnuRevReqType erqt = rr.getEnuRevReq();
		if (erqt == null)
			throw new CodedException (ErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "EnuRevReq");
		switch(erqt)
		{
			case CLRCHECK :
				return 0;
			case OCSPCHECK :
				return 1;
			case BOTHCHECK :
				return 2;
			case EITHERCHECK :
				return 3;
			case NOCHECK :
				return 4;
			case OTHER :
				return 5;
			default :
				return -1;
		}	
	}	
	
	/**
	 * Weryfikuje czy jest wymagany podany atrybut podpisany.
	 * @param attrID identyfikator atrybutu (OID)
	 * @return true gdy atrybut podpisany jest wymagany
	 */
	@Override
	public boolean isSignedPropertyRequired(ObjectID attrID) throws CodedException
	{
		/** Kontrola podanych danych */
		if (attrID == null)
			return false;

		/** Pobranie informacji na temat polityki podpisu */
		SignPolicyInfoType spintype = policy.getSignPolicyInfo();
		// The first three levels are mandatory for this query, and a policy without them is
		// reported as malformed rather than answered with false.
		if ( null == spintype )
			throw new CodedException (ErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "SignPolicyInfo");
		/** Pobranie informacji na temat weryfikacji podpisu */
		SignatureValidationPolicyType sptype = spintype.getSignatureValidationPolicy();
		if ( null == sptype )
			throw new CodedException (ErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "SignatureValidationPolicy");
		/** Pobranie informacji na temat wspolnych regul */
		CommonRulesType crtype = sptype.getCommonRules();
		if ( null == crtype )
			throw new CodedException (ErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "CommonRules");
		/** Pobranie informacji na temat reguł dla podpisującego i weryfikującego */
		SignerAndVerifierRulesType svrtype = crtype.getSignerAndVerifierRules();
		// A policy without SignerAndVerifierRules mandates nothing, so the answer is false. Once
		// that element exists, a missing SignerRules inside it is treated as a malformed policy.
		if ( null == svrtype )
			return false;
		/** Pobranie informacji na temat reguł dla podpisującego */
		SignerRulesType srtype = svrtype.getSignerRules();
		if ( null == srtype )
			throw new CodedException (ErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "SignerRules");
		/** Pobranie listy atrybutów które musza być podpisane */
		QPropertiesListType mandatedPropertiesList = srtype.getMandatedSignedQProperties();
		// A missing signed-properties list is an error here. The unsigned variant below treats the
		// same absence as "not required".
		if ( null == mandatedPropertiesList )
			throw new CodedException (ErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "MandatedSignedQProperties");
		List attrIDs = mandatedPropertiesList.getQPropertyID();

		/** Sprawdzenie czy wśród atrybutów jest podany atrybut */
		if (null == attrIDs)
			return false;

		/** Porównywanie atrybutów ze wszystkimi obiektami */
		for (Iterator iter = attrIDs.iterator(); iter.hasNext();)
		{
			// Entries are cast to String, so the list must hold OID strings. The comparison is by
			// OID value, not by string text.
			ObjectID oid = new ObjectID((String) iter.next());
			if (attrID.equals(oid))
				return true;
		}
		return false; 
	}

	/**
	 * Weryfikuje czy jest wymagany podany atrybut niepodpisany.
	 * @param attrID identyfikator atrybutu (OID)
	 * @return true gdy atrybut niepodpisany jest wymagany
	 */
	@Override
	public boolean isUnsignedPropertyRequired(ObjectID attrID) throws CodedException
	{
		/** Kontrola podanych danych */
		if (attrID == null)
			return false;

		/** Pobranie informacji na temat polityki podpisu */
		SignPolicyInfoType spintype = policy.getSignPolicyInfo();
		if ( null == spintype )
			throw new CodedException (ErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "SignPolicyInfo");
		/** Pobranie informacji na temat weryfikacji podpisu */
		SignatureValidationPolicyType sptype = spintype.getSignatureValidationPolicy();
		if ( null == sptype )
			throw new CodedException (ErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "SignatureValidationPolicy");
		/** Pobranie informacji na temat wspolnych regul */
		CommonRulesType crtype = sptype.getCommonRules();
		if ( null == crtype )
			throw new CodedException (ErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "CommonRules");
		/** Pobranie informacji na temat reguł dla podpisującego i weryfikującego */
		SignerAndVerifierRulesType svrtype = crtype.getSignerAndVerifierRules();
		if ( null == svrtype )
			return false;
		/** Pobranie informacji na temat reguł dla podpisującego */
		SignerRulesType srtype = svrtype.getSignerRules();
		if ( null == srtype )
			throw new CodedException (ErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "SignerRules");
		
		QPropertiesListType mandatedPropertiesList = srtype.getMandatedUnsignedQProperties();

		/** Pobranie listy atrybutów które muszą być obecne jako niepodpisane */
		if ( null == mandatedPropertiesList )
			return false;
		List attrIDs = mandatedPropertiesList.getQPropertyID();
		
		/** Sprawdzenie czy wśród atrybutów jest podany atrybut */
		if (null == attrIDs)
			return false;

		/** Porównywanie atrybutów ze wszystkimi obiektami */
		for (Iterator iter = attrIDs.iterator(); iter.hasNext();)
		{
			ObjectID oid = new ObjectID((String) iter.next());
			if (attrID.equals(oid))
				return true;
		}
		return false;
	}
	
	/**
	 * Zwraca dopuszczalne punkty zaufania dla podmiotów.
	 * @return kolekcja (List) zawierająca X509Certificates
	 */
	@Override
	public Collection<X509Certificate> getSignerTrustPoints() throws CodedException, java.security.cert.CertificateException
	{
		// With no signing-certificate trust condition the result is an empty list, never null.
		List<X509Certificate> trustpoints = new ArrayList<X509Certificate>();
		if (hasSigningCertTrustCondition())
		{
			CommonRulesType rules = policy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules();
			SigningCertTrustConditionType sctc = rules.getSigningCertTrustCondition();
			// Once the trust condition exists, SignerTrustTrees is mandatory, but an absent
			// trust-point list inside it still gives an empty result.
			CertificateTrustTreesType cttt = sctc.getSignerTrustTrees();
			if ( null == cttt )
				throw new CodedException (ErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "SigningCertTrustCondition::SignerTrustTrees");
			List listax509 = cttt.getCertificateTrustPoint();
			if (listax509 != null)
			{
				for (Iterator iter = listax509.iterator(); iter.hasNext();)
				{
					CertificateTrustPointType element = (CertificateTrustPointType) iter.next();
					byte[] trustpointbytes = element.getTrustPoint();
					// Trust points without encoded bytes are skipped rather than reported. The
					// result can therefore hold fewer certificates than the policy lists.
					if(trustpointbytes!=null)
						trustpoints.add(new iaik.x509.X509Certificate(trustpointbytes));
				}
			}
		}
		return trustpoints;
	}
	
	/**
	 * Zwraca dopuszczalne punkty zaufania dla TSA.
	 * @return kolekcja (List) zawierająca X509Certificates
	 */
	@Override
	public Collection<X509Certificate> getTtsTrustPoints() throws CodedException, java.security.cert.CertificateException
	{
		// With no timestamp trust condition the result is an empty list, never null.
		List<X509Certificate> trustpoints = new ArrayList<X509Certificate>();
		if (hasTimeStampTrustCondition())
		{
			CommonRulesType rules = policy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules();
			TimeStampTrustConditionType sctc = rules.getTimeStampTrustCondition();
			CertificateTrustTreesType cttt = sctc.getTtsCertificateTrustTrees();
			if ( null == cttt )
				throw new CodedException (ErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "TtsCertificateTrustTrees");
			List listax509 = cttt.getCertificateTrustPoint();
			if (listax509 != null)
			{
				for (Iterator iter = listax509.iterator(); iter.hasNext();)
				{
					CertificateTrustPointType element = (CertificateTrustPointType) iter.next();
					byte[] trustpointbytes = element.getTrustPoint();
					if(trustpointbytes!=null)
						trustpoints.add(new iaik.x509.X509Certificate(trustpointbytes));
				}
			}
		}
		return trustpoints;
	}
	
	/**
	 * Zwraca oryginalną zawartość polityki podpisu.
	 * @return zawartość polityki podpisu.
	 */
	@Override
	public byte[] getContent()
	{
		// The content is returned as the policy object supplies it, with no parsing or re-encoding
		// here.
		return policy.getContent();
	}

	/**
	 * Pobiera dopuszczalną różnicę czasową dla wygenerowanego przez TSA czasu.
	 * @return dopuszczalna różnica czasowa lub null, jeżeli nie ma takiej reguły w polityce
	 */
	@Override
	public DeltaTime getCautionPeriodTTS()
	{
		// null covers both a missing timestamp trust condition and a missing caution period.
		// Callers must treat null as "no limit configured".
		if (!hasTimeStampTrustCondition())
			return null;
		CommonRulesType rules = policy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules();
		TimeStampTrustConditionType sctc = rules.getTimeStampTrustCondition();
		DeltaTimeType dt = sctc.getCautionPeriod();
		if (null == dt)
			return null;
		//up to caller to put negative sign here
		return new DeltaTime(dt.getDeltaDays(), dt.getDeltaHours(), 
							dt.getDeltaMinutes(), dt.getDeltaSeconds());
	}

	/**
	 * Zwraca kolekcję zawierającą OID atrybutów, które muszą być obecne w podpisie jako atrybuty podpisane.
	 * @return kolekcja zawierająca obiekty klasy ObjectID
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Collection<ObjectID> getMandatedSignedAttr()
	{
		SignPolicyInfoType spintype = policy.getSignPolicyInfo();
		// The list is created before validation so the early return below can hand back an empty
		// result.
		List attridl = new ArrayList();
		if (spintype == null)
			throw sneakyThrow(new CodedException (ErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "SignPolicyInfo"));
		SignatureValidationPolicyType sptype = spintype.getSignatureValidationPolicy();
		if (sptype == null)
			throw sneakyThrow(new CodedException (ErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "SignatureValidationPolicy"));
		CommonRulesType crtype = sptype.getCommonRules();
		if (crtype == null)
			throw sneakyThrow(new CodedException (ErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "CommonRules"));
		SignerAndVerifierRulesType svrtype = crtype.getSignerAndVerifierRules();
		// Without SignerAndVerifierRules the result is an empty, modifiable list, not null.
		if(svrtype==null)
			return attridl;
		SignerRulesType srtype = svrtype.getSignerRules();
		if (srtype == null)
			throw sneakyThrow(new CodedException (ErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "SignerRules"));
		QPropertiesListType mandatedPropertiesList = srtype.getMandatedSignedQProperties();
		if (mandatedPropertiesList == null)
			throw sneakyThrow(new CodedException (ErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "MandatedSignedQProperties"));
		List attrIDs = mandatedPropertiesList.getQPropertyID();
		
		if (attrIDs != null)
		{
			for (Iterator iter = attrIDs.iterator(); iter.hasNext();)
			{
				String propertyOIDString = (String) iter.next();
				// Strings that OidRegistry does not accept as OIDs are skipped silently. A list of
				// only such entries gives an empty result rather than an error.
				if(OidRegistry.isOID(propertyOIDString))
					attridl.add(new ObjectID(propertyOIDString));
			}
		}
		return attridl;
	}


	/**
	 * Zwraca kolekcję zawierającą OID atrybutów, które muszą być obecne w podpisie jako atrybuty niepodpisane.
	 * @return kolekcja zawierająca obiekty klasy ObjectID
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Collection<ObjectID> getMandatedUnsignedAttr() throws CodedException
	{
		SignPolicyInfoType spintype = policy.getSignPolicyInfo();
		
		// The list is created before validation so the early return below can hand back an empty
		// result.
		List attridl = new ArrayList();
		if (spintype == null)
			throw sneakyThrow(new CodedException (ErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "SignPolicyInfo"));
		SignatureValidationPolicyType sptype = spintype.getSignatureValidationPolicy();
		if (sptype == null)
			throw sneakyThrow(new CodedException (ErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "SignatureValidationPolicy"));
		CommonRulesType crtype = sptype.getCommonRules();
		if (crtype == null)
			throw sneakyThrow(new CodedException (ErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "CommonRules"));
		SignerAndVerifierRulesType svrtype = crtype.getSignerAndVerifierRules();
		if(svrtype==null)
			return attridl;
		SignerRulesType srtype = svrtype.getSignerRules();
		if (srtype == null)
			throw sneakyThrow(new CodedException (ErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "SignerRules"));
		QPropertiesListType mandatedPropertiesList = srtype.getMandatedUnsignedQProperties();
		// A missing list throws here, although isUnsignedPropertyRequired returns false for the
		// same policy.
		if (mandatedPropertiesList == null)
			throw sneakyThrow(new CodedException (ErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "MandatedUnignedQProperties"));
		
		List attrIDs = mandatedPropertiesList.getQPropertyID();
		
		if (attrIDs != null)
		{
			for (Iterator iter = attrIDs.iterator(); iter.hasNext();)
			{
				String propertyOIDString = (String) iter.next();
				if(OidRegistry.isOID(propertyOIDString))
					attridl.add(new ObjectID(propertyOIDString));
			}
		}
		return attridl;
	}

	/**
	 * Określa czy w polityce istnieją zasady dla certyfikatu podpisującego.
	 * Jeżeli tak, to wywołania metod getSignerTrustPoints, getCAEnuRevReqSigner i getEndEnuRevReqSigner będą poprawne.
	 * @return true jeżeli istnieją zasady
	 */
	@Override
	public boolean hasSigningCertTrustCondition()
	{
		SignPolicyInfoType spintype = policy.getSignPolicyInfo();

		if (spintype == null)
			return false;
		SignatureValidationPolicyType sptype = spintype.getSignatureValidationPolicy();
		if (sptype == null)
			return false;
		CommonRulesType crtype = sptype.getCommonRules();
		if (crtype == null)
			return false;
		// True only when every level down to SigningCertTrustCondition is present. The signer
		// getters rely on this to walk the chain without null checks.
		return crtype.getSigningCertTrustCondition() != null;
	}
	
	/**
	 * Określa czy w polityce istnieją zasady dla certyfikatu TSA.
	 * Jeżeli tak, to wywołania metod getTtsTrustPoints, getCAEnuRevReqTTS, getEndEnuRevReqTTS oraz getCautionPeriodTTS  będą poprawne.
	 * @return true jeżeli istnieją zasady
	 */
	@Override
	public boolean hasTimeStampTrustCondition()
	{
		SignPolicyInfoType spintype = policy.getSignPolicyInfo();

		if (spintype == null)
			return false;
		SignatureValidationPolicyType sptype = spintype.getSignatureValidationPolicy();
		if (sptype == null)
			return false;
		CommonRulesType crtype = sptype.getCommonRules();
		if (crtype == null)
			return false;
		// True only when every level down to TimeStampTrustCondition is present. This is what lets
		// the TSA getters skip null checks on the chain.
		return crtype.getTimeStampTrustCondition() != null;
	}	

   /**
    * Sprawdza, czy polityka zawiera niepuste reguly zobowiazan.
    * Regula jest niepusta, gdy wskazuje niepuste typy zobowiazan lub
    * definiuje wlasne warunki (reguly podpisujacego i weryfikujacego,
    * zaufania do certyfikatow i znacznikow czasu, rol, algorytmow
    * albo rozszerzenia polityki).
    * @return boolean wskazujace czy polityka zawiera niepuste reguly 
    * zobowiazan
    */
   @Override
   public boolean hasNonEmptyCommitmentRules() {
      // Stays false unless a non-empty commitment rule is found.
      boolean result = false;
      SignPolicyInfoType spInfo = null;
      SignatureValidationPolicyType svPolicy  = null;
      CommitmentRulesListType cmmRulesList = null;
      List cmmRules = null;
      // Each assignment runs only if the one before it gave a non-null value. A missing level at
      // any depth leaves result false, and no exception is thrown.
      if ((spInfo = policy.getSignPolicyInfo()) != null 
      && (svPolicy = spInfo.getSignatureValidationPolicy()) != null 
      && (cmmRulesList = svPolicy.getCommitmentRules()) != null      
      && (cmmRules = cmmRulesList.getCommitmentRule()) != null) {
         CommitmentRuleType cmmRule = null;
         for (Iterator iter = cmmRules.iterator(); iter.hasNext() ;) {
            cmmRule = (CommitmentRuleType) iter.next();
            // A rule counts as non-empty when its selection of commitment types is not the Empty
            // marker, meaning it names specific types. Any single such rule makes the result true.
            if (cmmRule.getSelCommitmentTypes().getEmpty() == null) {
               result = true;
               break;
            }
            // A rule that selects no types still counts when it defines any of its own conditions.
            if (cmmRule.getSignerAndVerifierRules() != null 
            || cmmRule.getSigningCertTrustCondition() != null
            || cmmRule.getTimeStampTrustCondition() != null 
            || cmmRule.getRoleTrustCondition() != null
            || cmmRule.getAlgorithmConstraintSet() != null 
            || cmmRule.getSignPolExtension() != null) {
               result = true;
               break;
            }
         }
      }
      return result;
   }

	/**
	 * Rzuca podany wyjątek bez deklarowania go w sygnaturze metody.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast to T is erased at run time, so the checked exception passes through unchanged
		// without being declared. Callers write "throw sneakyThrow(...)" so the compiler sees the
		// statement end the branch; this method never returns normally.
		throw (T) thrown;
	}
}
