/*
 * Adapts the inherited long-term signature verification and extension to one named PDF signature,
 * read through reader and written, when a stamper is given, through stamper. When the signature
 * itself carries no certificate values, revocation values or first time stamp, the overrides fall
 * back to the PDF's DSS data or to the first document time stamp that follows the signature.
 * addValues does not write these values as signature attributes: it gathers the inherited
 * certVals, crlVals and ocspVals and hands them to ValidationPolicyChecker.extendSignature.
 * Reference checks and complete references are switched off. Adding a signature time stamp is
 * replaced by a property change event to registered listeners.
 */
package pl.pelritec.procertum.pdf;

import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import ets.attributes.CertificateValues;
import ets.attributes.RevocationValues;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.cms.CMSParsingException;
import iaik.cms.SignedDataStream;
import iaik.tsp.TimeStampToken;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.OCSPResponse;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.desktop.error.WrappedCodingException;
import pl.pelritec.signature.ValidationPolicyChecker;
import pl.pelritec.signature.ValidationData;
import pl.pelritec.pki.signpolicy.SignPolicyHash;
import pl.pelritec.procertum.VerificationProperties;
import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.signing.EsXLongVerifier;
import pl.pelritec.procertum.signing.SignatureFormat;
import pl.pelritec.procertum.util.checklist.TaskStatus;
import pl.pelritec.procertum.util.checklist.signature.SignatureVerificationStep;

public class PadesLtvSigner extends EsXLongVerifier {
	
	private static final Logger logger = LoggerFactory.getLogger(PadesLtvSigner.class);
	/**
	 * Source of the ADD_DOCUMENT_TIME_STAMP event fired in addSignatureTimeStamp; listeners are
	 * registered through the public add/remove methods at the end of the class.
	 */
	private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
	/**
	 * Used for every lookup here: DSS data, document time stamps, the sign date and the target of
	 * extendSignature.
	 */
	protected PdfReader reader;
	/**
	 * May be null; addValues then writes nothing, so an instance without a stamper only verifies.
	 */
	protected PdfStamper stamper;
	
	/**
	 * Signed field name of the signature being processed; it is the key for DSS lookups, for the
	 * search for later document time stamps and for the map passed to extendSignature.
	 */
	protected String signatureName;
	
	/**
	 * Only read back by isVerifyIntegrityEnabled.
	 */
	private boolean verifyIntegrity;
	
	protected PadesLtvSigner(PdfReader reader, PdfStamper stamper, String signatureName, boolean verifyIntegrity
			, boolean verifyRefs, VerificationProperties verifyProperties, SignatureFormat signFormat, boolean verifyRefTimestampsAndValuesFormat) {
		super(verifyRefs, verifyProperties, signFormat, verifyRefTimestampsAndValuesFormat);
		this.reader = reader;
		this.stamper = stamper;
		this.signatureName = signatureName;
		this.verifyIntegrity = verifyIntegrity;
	}
	
	@Override
	protected RevocationValues getRevocationValues(Object signinfo) throws WrappedCodingException {
		// Jesli nie ma RevocationValues w podpisie to spróbuj je pobrać z DSS
		RevocationValues revVal = super.getRevocationValues(signinfo);
		
		// The DSS is consulted only when the signature yields no RevocationValues; if the PDF has
		// no DSS either, null is returned.
		if (revVal == null) {
			try {
				ValidationData vd = ValidationPolicyChecker.getDSSFromPDF(reader, signatureName);
				if (vd != null) {
					List<X509CRL> crlList = vd.getCrlList();
					Vector<iaik.x509.X509CRL> crls = new Vector<iaik.x509.X509CRL>();
					for (X509CRL crl : crlList) {
						// CRLs are re-parsed from their encoding into the IAIK objects that
						// RevocationValues takes.
						crls.add(new iaik.x509.X509CRL(crl.getEncoded()));
					}
					List<OCSPResponse> ocspList = vd.getOcspList();
					Vector<BasicOCSPResponse> basics = new Vector<BasicOCSPResponse>();
					for (OCSPResponse ocsp : ocspList) {
						// Each OCSP response is unwrapped to its basic response by a cast, so a
						// response of another type raises ClassCastException, which the catch
						// below wraps.
						basics.add((BasicOCSPResponse)ocsp.getResponse());
					}
					revVal = new RevocationValues(crls,basics);
				}
			} catch (Exception ex) {
				// Any failure, including CRL re-encoding or a cast, is reported as a
				// WrappedCodingException carrying the original as its cause.
				throw new WrappedCodingException("Błąd podczas pobierania RevocationValues: "+ex.getMessage(),ex);
			}
		}
		
		return revVal;
	}
	
	@Override
	protected CertificateValues getCertificateValues(Object signinfo) throws WrappedCodingException {
		// Jesli nie ma CertificateValues w podpisie to spróbuj je pobrać z DSS
		CertificateValues certVal = super.getCertificateValues(signinfo);
		
		// Same fallback as for revocation values: the DSS certificate list is used only when the
		// signature holds no CertificateValues.
		if (certVal == null) {
			try {
				ValidationData vd = ValidationPolicyChecker.getDSSFromPDF(reader, signatureName);
				if (vd != null) {
					List<X509Certificate> certList = vd.getCertList();
					certVal = new CertificateValues(certList.toArray(new X509Certificate[0]));
				}
			} catch (Exception ex) {
				throw new WrappedCodingException("Błąd podczas pobierania CertificateValues"+ex.getMessage(),ex);
			}
		}
		
		return certVal;
	}
	
	@Override
	protected TimeStampToken getFirstSignatureTimeStampToken(Object signinfo) throws CodingException,
		CMSParsingException {
		
		TimeStampToken tsToken = super.getFirstSignatureTimeStampToken(signinfo);
		
		// Pobierz znacznik czasu z pierwszego podpisu, jeśli nie istnieje pobierz go z pierwszego znacznika dokumentu
		if (tsToken == null) {
			// Fallback search among the signatures listed after this one; see
			// PdfSignatureUtils.getFirstDocumentTimeStampName. Null stays null when none is found.
			tsToken = PdfSignatureUtils.getFirstDocumentTimestampToken(reader, signatureName);
		}
		
		return tsToken;
	}
	
	@Override
	protected TimeStampToken getFirstValidSignatureTimeStampToken(Object signinfo, Date validationTime) {
		return super.getFirstValidSignatureTimeStampToken(signinfo,validationTime);
	}
	
	@Override
	protected void addValues(SignedDataStream signedData, Object signinfo, SignPolicyHash signPolHash)
			throws IOException, NoSuchAlgorithmException, CertificateEncodingException,
			CodedException {
		
		// Without a stamper the document cannot be changed, so extension is skipped silently.
		if (stamper == null) {
			return;
		}
		
		logger.info("Tworzenie struktury PAdES LTV podpisu");
		logger.debug("Dodanie atrybutów CertificateValues i RevocationValues do podpisu");
		
		// One flat collection holds certificates, every CRL and the basic form of every OCSP
		// response, in that order, because extendSignature takes a mixed collection per signature.
		Collection<Object> objs = new ArrayList<Object>();
		for (X509Certificate cert : certVals) {
			objs.add(cert);
		}
		for (Collection<? extends X509CRL> crls : crlVals) {
			for (X509CRL crl : crls) {
				objs.add(crl);
			}
		}
		for (Collection<OCSPResponse> resp : ocspVals) {
			for (OCSPResponse oresp : resp) {
				objs.add((BasicOCSPResponse)oresp.getResponse());
			}
		}
		
		// The map has a single entry, keyed by this signature's name, so only this signature is
		// extended.
		Map<String,Collection<Object>> map = new HashMap<String,Collection<Object>>();
		map.put(signatureName,objs);
		
		try {
			ValidationPolicyChecker.extendSignature(reader, stamper, map);
		} catch (CRLException crle) {
			throw new CodedException(crle);
		} catch (DocumentException docex) {
			throw new CodedException(docex);
		}
		
		logger.debug("Dodanie atrybutów CertificateValues i RevocationValues do podpisu zakończone");
		logger.info("Tworzenie struktury PAdES LTV podpisu zakończone");
		
	}
	
	@Override
	protected boolean isValidateRefsWithValuesEnabled() {
		// CertificateValues i RevocationValues w pliku 
		return false;
	}
	
	@Override
	protected boolean isAddCompleteRefsEnabled() {
		// False because the values are written to the PDF instead of being referenced from
		// signature attributes.
		return false;
	}
	
	@Override
	protected void addSignatureTimeStamp(Object signinfo) {
		// Nie dodajemy znacznika podpisu
		changeSupport.firePropertyChange("ADD_DOCUMENT_TIME_STAMP", "false", "true");
	}
	
	@Override
	protected void verifyCompleteRefs(SignedDataStream pkcs7, Object signinfo, SignPolicyHash signPolHash) {
		// Nie wykonuj weryfikacji referencji
		getCheckList().putTask(SignatureVerificationStep.CERT_AND_REV_REFS_OK,TaskStatus.SUCCEEDED);
	}
	
	@Override
	protected boolean isVerifyIntegrityEnabled() {
		return verifyIntegrity;
	}
	
	@Override
	protected Map<ObjectID,Object> getOtherAttributesValues() {
		
		Map<ObjectID,Object> result = new HashMap<ObjectID,Object>();
		
		// Pobierz data podpisu z verifySignatures
		AcroFields acroFields = reader.getAcroFields();
		// The sign date comes from the signature parsed by AcroFields.verifySignature; when it
		// reports none, the map is returned empty and no signingTime is supplied.
		Calendar signDate = acroFields.verifySignature(signatureName).getSignDate();
		if (signDate != null) {
			Date date = signDate.getTime();
			result.put(ObjectID.signingTime, date);
		}
		
		return result;
	}
	
	
	public void addPropertyChangeListener(PropertyChangeListener pcl) {
		changeSupport.addPropertyChangeListener(pcl);
	}
	
	public void removePropertyChangeListener(PropertyChangeListener pcl) {
		changeSupport.removePropertyChangeListener(pcl);
	}

}
