/*
 * Pulls the signature envelope out of a XAdES signature in the form the code here expects. The
 * stream is parsed and must hold exactly one signature. The code then walks from its qualifying
 * properties down to the signer role's claimed roles, and exactly one claimed role is needed. JAXB
 * then unmarshals that role's DOM content into a SignatureEnvelope. Parse and JAXB failures are
 * logged and wrapped in UniXAdESException; a wrong signature or role count, or a missing role,
 * ends in IllegalArgumentException.
 */
package pl.pelritec.procertum.xades;

import iaik.xml.crypto.xades.ClaimedRole;
import iaik.xml.crypto.xades.QualifyingProperties;
import iaik.xml.crypto.xades.SignedProperties;
import iaik.xml.crypto.xades.SignedSignatureProperties;
import iaik.xml.crypto.xades.SignerRole;
import iaik.xml.crypto.xades.XAdESSignature;

import java.io.InputStream;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import pl.b.a.a.a.signature.SignatureEnvelope;

public class EPUAPUtils {

	private static final Logger logger = LoggerFactory.getLogger(EPUAPUtils.class);
	
	public static SignatureEnvelope getPodpisZP(InputStream xadesSignatureStream) 
		throws UniXAdESException
	{

		// Past the try block this is non-null, since every failing path inside it throws.
		XAdESSignature xadesSignature = null;
		
		try {
			List xadesSignatures = SignatureUtil.unmarshalSignatures(SignatureUtil.parseSignatureStream(xadesSignatureStream), true);
			
			// Zero signatures or two or more are both rejected here.
			if ( xadesSignatures.size() != 1) {
				throw new IllegalArgumentException("Niepoprawny podpis ePUAP. Liczba podpisów różna od 1");
			}
			
			xadesSignature = (XAdESSignature) xadesSignatures.get(0);
		} 
		catch (MarshalException e) {
			logger.error("Błąd podczas parsowania podpisu", e);
			throw new UniXAdESException(e);
		}
		catch (ParserConfigurationException e) {
			logger.error("Błąd podczas parsowania podpisu", e);
			throw new UniXAdESException(e);
		} 
		catch (SAXException e) {
			logger.error("Błąd podczas parsowania podpisu", e);
			throw new UniXAdESException(e);
		}
		
		ClaimedRole claimedRole = null;
		// A null at any level leaves claimedRole null, which ends in the exception at the end of
		// the method.
		QualifyingProperties qualifyingProperties = xadesSignature.getQualifyingProperties();
		if ( qualifyingProperties != null ) {
			SignedProperties signedProperties = qualifyingProperties.getSignedProperties();
			if ( signedProperties != null ) {
				SignedSignatureProperties signedSignatureProperties = signedProperties.getSignedSignatureProperties();
				if ( signedSignatureProperties != null ) {
					SignerRole signerRole = signedSignatureProperties.getSignerRole();
					if ( signerRole != null ) {
						List claimedRoles = signerRole.getClaimedRoles();
						if ( claimedRoles != null ) {
							// An empty role list is also rejected by the else branch, not treated
							// as missing.
							if ( claimedRoles.size() == 1 ) {
								claimedRole = (ClaimedRole) claimedRoles.get(0);
							}
							else {
								throw new IllegalArgumentException("Niepoprawny podpis ePUAP. Liczba ról różna od 1");
							}
						}
					}
				}
			}
		}
		
		if ( claimedRole != null ) {
			// Only the first content item is read, and it must be a DOMStructure for the cast to
			// succeed.
			Object domStruct = claimedRole.getContent().get(0);
			Node claimedRoleNode = ((DOMStructure) domStruct).getNode();
			
			JAXBContext jc;
			try {
				// The context is built for each call from the classes generated in this package,
				// which must map the role node's element.
				jc = JAXBContext.newInstance("pl.gov.crd.xml.schematy.ppzp");
				Unmarshaller unmarshaller = jc.createUnmarshaller();
				
				Object sigEnvObj = unmarshaller.unmarshal(claimedRoleNode);
				// The unmarshalled root is taken to be a JAXBElement that wraps a
				// SignatureEnvelope.
				JAXBElement<SignatureEnvelope> sigEnvElement = (JAXBElement<SignatureEnvelope>) sigEnvObj;
				SignatureEnvelope podpisZP = sigEnvElement.getValue();
				
				return podpisZP;
			} 
			catch (JAXBException e) {
				logger.error("Błąd podczas parsowania struktury PodpisZP", e);
				throw new UniXAdESException(e);
			}
		}
		else {
			throw new IllegalArgumentException("Niepoprawny podpis ePUAP. Brak atrybutu ClaimedRole w atrybutach podpisanych");
		}
	}

}
