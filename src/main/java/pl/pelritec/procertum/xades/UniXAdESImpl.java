/*
 * Implements the UniXAdES facade for creating, extending, countersigning, validating and reading
 * XAdES signatures. Each public method first checks its arguments, including that the private key
 * matches the certificate's public key, and then hands off to a few private helpers. Data-source
 * builders turn URIs and streams into SignableDataSource objects. Signing helpers choose a policy,
 * build and check the signer's certification path and drive XAdESVerifier, while verification
 * helpers obtain an AbstractXAdESVerifier from ValidationDataFactory. Default signing and
 * verification policies are parsed lazily from class-path resources into static fields shared by
 * every instance, while the custom signing policy and the signing and verification properties are
 * per-instance state read on every later call, so setters must run before the operations they
 * should affect.
 */
package pl.pelritec.procertum.xades;

import iaik.xml.crypto.xades.XAdESSignature;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.xml.crypto.dsig.XMLObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.SignatureList;
import pl.pelritec.procertum.SigningProperties;
import pl.pelritec.procertum.VerificationProperties;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.certificatestore.CertificateStoreFactory;
import pl.pelritec.procertum.certificatestore.CertificationPath;
import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.ErrorCode;
import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;
import pl.pelritec.procertum.util.SignableDataSource;
import pl.pelritec.procertum.util.SignatureReferenceDataSource;
import pl.pelritec.procertum.util.SignableFileDataSource;
import pl.pelritec.procertum.util.InputStreamDataSource;
import pl.pelritec.procertum.util.UrlDocumentReference;
import pl.pelritec.procertum.util.keys.KeyPairUtils;
import pl.pelritec.procertum.util.http.HttpUtils;
import pl.pelritec.procertum.util.policy.PolicyConfig;
import pl.pelritec.procertum.util.policy.SignaturePolicyAdapter;
import pl.pelritec.procertum.util.internet.UriUtils;

/**
 * Klasa implementująca generyczny interfejs obsługi plików w formacie XAdES (XML Advanced Electronic Signature).
 */
class UniXAdESImpl implements UniXAdES {

	/**
	 * Lista dostępnych schematów.
	 */
	private final String[] supportedSchemes = {"http","https"};
	
	/**
	 * Ścieżka do zasobu, w którym znajdują się domyślne ustawienia polityki podpisu.
	 */
	private static final String QUALIFIED_SIGNING_POLICY_PATH = "policy/default_signing_qualified.xml";
	
	/**
	 * Ścieżka do zasobu, w którym znajdują się domyślne ustawienia polityki podpisu.
	 */	
	private static final String SIGNING_POLICY_PATH = "policy/default_signing.xml";
	
	/**
	 * Ścieżka do zasobu, w którym znajdują się domyślne ustawienia polityki walidacji.
	 */		
	private static final String QUALIFIED_VERIFICATION_POLICY_PATH = "policy/default_bes_verification_qualified.xml";
	
	/**
	 * Ścieżka do zasobu, w którym znajdują się domyślne ustawienia polityki walidacji.
	 */		
	private static final String VERIFICATION_POLICY_PATH = "policy/default_bes_verification.xml";
		
	/**
	 * Polityka podpisu kwalifikowanego.
	 */
	private static XMLSignaturePolicy qualifiedSigningPolicy = null;
	
	/**
	 * Polityka podpisu.
	 */	
	private static XMLSignaturePolicy signingPolicy = null;
	
	/**
	 * Polityka walidacji podpisu kwalifikowanego.
	 */		
	private static XMLSignaturePolicy qualifiedVerificationPolicy = null;	
	
	/**
	 * Polityka walidacji podpisu.
	 */		
	private static XMLSignaturePolicy verificationPolicy = null;
	
	/**
	 * Logger.
	 */
	private static final Logger	LOG	= LoggerFactory.getLogger(UniXAdESImpl.class);		
	
	/**
	 * Polityka podpisu, jaka będzie użyta do podpisywania plików.
	 */
	private XMLSignaturePolicy signaturePolicy = null;
	
	/**
	 * Właściwości podpisu.
	 */
	private SigningProperties signProperties = new SigningProperties();
	
	/**
	 * Właściwości weryfikacji podpisu.
	 */
	private VerificationProperties verifyProperties = new VerificationProperties();
	
	/**
	 * Zwraca domyślną politykę podpisu (kwalifikowanego lub niekwalifikowanego).
	 * @throws UniXAdESException
	 */
	XMLSignaturePolicy getSigningPolicy(boolean qualified) throws UniXAdESException {
		// Each branch below either stores a loaded policy in this variable or throws
		// UniXAdESException, so the debug block and the return that follow always work with the
		// policy of the requested kind.
		XMLSignaturePolicy policy = null;
		
		// The flag selects one of two independent static caches, so qualified and non-qualified
		// defaults are parsed from different resources and never share an instance. Because the
		// caches are static, a policy loaded through one object of this class is reused by every
		// other object in the same class loader.
		if(true == qualified) {

			// Ustawiamy domyślną politykę pyodpisu kwalifikowanego
			if(null == qualifiedSigningPolicy) {
				
				
				// The lookup goes through the class loader, so the path is taken from the
				// class-path root and not from this class's package. If the resource is absent,
				// getResourceAsStream returns null, and that null goes straight to the
				// XMLSignaturePolicy constructor; whatever it throws is handled by the catch
				// below.
				InputStream policyStream = this.getClass().getClassLoader().getResourceAsStream(QUALIFIED_SIGNING_POLICY_PATH);
				
				// Any exception from parsing, checked or unchecked, is logged and rethrown as
				// UniXAdESException with UNI_XADES_LOADING_SIGNATURE_POLICY_FAILED, so callers see
				// one error code for every policy-loading failure. The cache field is assigned
				// only when the constructor returns, so after a failure it stays null and the next
				// call tries the resource again.
				try {
					qualifiedSigningPolicy = new XMLSignaturePolicy(policyStream);
				} 
				catch (Exception ex)
				{
					LOG.error("Błąd podczas ustawiania polityki podpisu" , ex);
					throw new UniXAdESException(ex , ErrorCode.UNI_XADES_LOADING_SIGNATURE_POLICY_FAILED);
				}
			}
			
			// From here on the cached qualified instance is returned as it is, so every signing
			// call that resolves the qualified default works with the same policy object.
			policy = qualifiedSigningPolicy;
		}
		else {
			
			// Ustawiamy domyślną politykę pyodpisu
			if(null == signingPolicy) {
				
				
				// Same lazy pattern as the qualified branch, but reading SIGNING_POLICY_PATH into
				// the non-qualified cache; the two caches fill independently, so loading one never
				// loads the other.
				InputStream policyStream = this.getClass().getClassLoader().getResourceAsStream(SIGNING_POLICY_PATH);
				
				try {
					// On success the parsed policy stays cached for the life of the class, so a
					// later change to the resource on the class path is not picked up without
					// reloading the class.
					signingPolicy = new XMLSignaturePolicy(policyStream);
				} 
				catch (Exception ex)
				{
					LOG.error("Błąd podczas ustawiania polityki podpisu" , ex);
					throw new UniXAdESException(ex , ErrorCode.UNI_XADES_LOADING_SIGNATURE_POLICY_FAILED);
				}
			}

			policy = signingPolicy;
		}
		
		// The adapter is built only when debug logging is enabled, so the policy URL and id are
		// read only for the log message. A CodedException raised while reading them is logged and
		// swallowed, so a broken or incomplete policy description never stops the policy itself
		// from being returned.
		if(LOG.isDebugEnabled()) {
			PolicyConfig config = new SignaturePolicyAdapter(policy);
			try{							
					LOG.debug("Ustawiono politykę podpisu: " + config.getPolicyURL() + " (" + config.getPolicyId() + ")");
			}
			catch(CodedException cex){
					LOG.error("" , cex);
			}							
		}
		
		return policy;
	}
	
	/**
	 * Zwraca domyślną politykę walidacji (podpisu kwalifikowanego lub niekwalifikowanego).
	 * @throws UniXAdESException
	 */
	synchronized XMLSignaturePolicy getVerificationPolicy(boolean qualified) throws UniXAdESException {
		// The method holds this object's monitor while it checks and fills the caches, and
		// otherwise mirrors getSigningPolicy, using the two verification resources and the two
		// verification caches instead of the signing ones.
		XMLSignaturePolicy policy = null;
		
		if(true == qualified) {

			// The first request for the qualified kind parses QUALIFIED_VERIFICATION_POLICY_PATH;
			// later requests skip the parse and reuse the cached object, even when they come
			// through another instance.
			if(qualifiedVerificationPolicy == null) {
				
				InputStream policyStream = this.getClass().getClassLoader().getResourceAsStream(QUALIFIED_VERIFICATION_POLICY_PATH);
				    
				try {
					// A parse failure leaves qualifiedVerificationPolicy null and is reported with
					// the same error code used for signing policies, so callers cannot tell
					// signing-policy and verification-policy load errors apart by the code alone.
					qualifiedVerificationPolicy = new XMLSignaturePolicy(policyStream);
				} catch (Exception ex) {
					LOG.error("Błąd podczas ustawiania polityki weryfikacji podpisu" , ex);
					throw new UniXAdESException(ex , ErrorCode.UNI_XADES_LOADING_SIGNATURE_POLICY_FAILED);
				}
			}
			
			policy = qualifiedVerificationPolicy;			
		}
		else {

			if(verificationPolicy == null) {
				
				// The non-qualified verification default comes from VERIFICATION_POLICY_PATH and
				// is cached in verificationPolicy, separate from the qualified verification cache
				// and from both signing caches.
				InputStream policyStream = this.getClass().getClassLoader().getResourceAsStream(VERIFICATION_POLICY_PATH);
				
				try {
					verificationPolicy = new XMLSignaturePolicy(policyStream);
				} 
				catch (Exception ex)
				{
					LOG.error("Błąd podczas ustawiania polityki weryfikacji podpisu" , ex);
					throw new UniXAdESException(ex , ErrorCode.UNI_XADES_LOADING_SIGNATURE_POLICY_FAILED);
				}
			}		
			
			 policy = verificationPolicy;
		}
		
		// As in getSigningPolicy, the URL and id are read only to write a debug line, and an error
		// while reading them is logged without affecting the returned policy.
		if(LOG.isDebugEnabled()) {
			PolicyConfig config = new SignaturePolicyAdapter(policy);
			try {							
				LOG.debug("Ustawiono politykę weryfikacji podpisu: " + config.getPolicyURL() + " (" + config.getPolicyId() + ")");
			}
			catch(CodedException cex){
				LOG.error("" , cex);
			}							
		}
		
		return policy;
	}	
	
	/**
	 * Otwiera strumien dla zasobu, którego lokalizację podaje
	 * obiekt klasy <code>java.net.URI</code>
	 * @throws IOException
	 */
	private InputStream openSourceStream(URI resource) throws IOException
	{
		// The stream returned here belongs to the caller, who must close it; the method only
		// chooses where the bytes come from based on the URI scheme.
		InputStream result = null;

		// Arrays.binarySearch requires a sorted array; {"http","https"} is in ascending order, so
		// "http" is found at index 0, "https" at index 1, and a scheme such as "file" gives a
		// negative insertion point and falls to the local-file branch. The match is
		// case-sensitive, so "HTTP" is also treated as local. The null test must come first, since
		// searching for null would throw NullPointerException when the strings are compared.
		if( (resource.getScheme() != null) && ( Arrays.binarySearch(supportedSchemes,resource.getScheme())) >= 0) {
			
			// Jeśli mamy schemat http(s) to czytamy go z URL
			result = new ByteArrayInputStream(HttpUtils.doGET(new URL(resource.toString())));
		}
		else {
			// Only the decoded path part of the URI is used, so "file:/data/in.xml" opens
			// "/data/in.xml" and any query or fragment is dropped; a missing file raises
			// FileNotFoundException from the FileInputStream constructor.
			String resourcePath = resource.getPath();
			result = new FileInputStream(resourcePath);
		}	
		
		return result;			
	}
	
	/**
	 * Tworzy obiekt zrodla danych do podpisu na podstawie podanych parametrow.
	 * @throws IOException
	 */
	private SignableDataSource createDataSource(URI uri, InputStream dataToSign, SignatureType type, String elementsToSign, 
			                                    boolean isBinary, boolean verification, boolean isReference) throws IOException 
   {
	   // The source class is chosen from three inputs: whether a stream is given, whether a URI is
	   // given and what its scheme is, and the verification and isReference flags. Every branch
	   // that creates a source then applies elementsToSign and isBinary to it; the only paths that
	   // create nothing throw IllegalArgumentException instead of returning null.
	   SignableDataSource dataSource = null;
		
	   // Both URI forms are logged because toASCIIString percent-encodes non-ASCII characters, so
	   // a path containing a Polish letter appears once as typed and once escaped, which is the
	   // form used later for URL-based sources.
	   if(null != uri) 
		   LOG.debug("Rozpoczęcie tworzenia żródła danych dla URI: " + uri.toString()+" escaped: "+uri.toASCIIString());
	   else
		   LOG.debug("Rozpoczęcie tworzenia żródła danych bez podanej lokalizacji");
	   
	   // Jezeli nie ma strumienia z danymi - czytaj plik ze wskazanej lokalizacji
	   if(null == dataToSign)
	   {
		   // Without a stream the URI is the only place the bytes can come from, so a call with
		   // both the stream and the URI null ends in the IllegalArgumentException at the end of
		   // this branch.
		   LOG.debug("Nie podano strumienia z danymi. Tworzymy żródło danych z lokalizacji");
           
		   if(null != uri) 
		   {	   			   
			   // Tworzenie domyslnego zrodla
			   if(null == uri.getScheme())
			   {
				  // A URI with no scheme, such as a relative "docs/a.xml", is treated as a local
				  // file; UriUtils supplies both the full path used to open the File and the raw
				  // file name that becomes the reference name in the signature.
				  LOG.debug("URI lokalizuje plik w lokalnym systemie plików");
				  
				  dataSource = new SignableFileDataSource(new File(UriUtils.getFullPath(uri)) , UriUtils.getRawFileName(uri) , type);
					   
				  // Filter and binary flag are set after construction, so every source type
				  // receives them the same way whatever constructor was used.
				  dataSource.setElementsToSign(elementsToSign);
				  dataSource.setBinary(isBinary);					   
					   
			   }
			   //sprawdzenie czy istnieje implementacja obsługująca protokół
			   else 
			   {
				   // Ogólna obsługa protokołu wykorzystująca objekt UrlDocumentReference
				   if(UrlDocumentReference.supportsProtocol(uri)) 
				   {
					  // For any scheme UrlDocumentReference accepts, the ASCII form of the URI is
					  // used both to build the URL and as the reference string, so the signature
					  // refers to exactly the escaped address that is read.
					  LOG.debug("Żródło danych pobiera dane ze zdalnego pliku");
					  dataSource = new UrlDocumentReference(new URL(uri.toASCIIString()) , uri.toASCIIString() , type);
					  dataSource.setElementsToSign(elementsToSign);
					  dataSource.setBinary(isBinary);
				   } 
				   else 
				   {
					  // When UrlDocumentReference rejects the scheme, "file" is still handled, by
					  // the same SignableFileDataSource used for scheme-less URIs; the comparison
					  // is case-sensitive, so a scheme written "FILE" is rejected along with every
					  // other scheme the class does not accept.
					  LOG.debug("Protokół podanego URI (" + uri.getScheme() + ") nie jest obsługiwany przez URLReferenceDataSource");
					  if(uri.getScheme().equals("file")) 
					  {
						 LOG.debug("Protokuł URI to file (używamy FileReferenceDataSource)");
						 
						 // A "file" URI and a scheme-less URI end up as the same kind of source,
						 // so a caller gets the same reference name from UriUtils.getRawFileName
						 // whichever of the two forms it passes.
						 dataSource = new SignableFileDataSource(new File(UriUtils.getFullPath(uri)) , UriUtils.getRawFileName(uri) , type);
						 
						 dataSource.setElementsToSign(elementsToSign);
						 dataSource.setBinary(isBinary);
						 
					  } 
					  else 
						  throw new IllegalArgumentException("Protokuł URI nie jest obsługiwany");
				   }
			   }
		   }
		   else 
			   throw new IllegalArgumentException("Nie została określona lokalizacja określona lokalizacja");
	   }
	   // Jest strumień, sprawdź czy istnieje wskazanie do pliku
	   else 
	   {
		   // With a stream present the bytes always come from that stream; a URI, if also given,
		   // only decides the name the reference carries inside the signature.
		   LOG.debug("Tworzymy żródło danych ze strumienia");
		   
		   if(null == uri) 
		   {
			   LOG.debug("Nie podana lokalizacja pliku");
			   
				// The verification branch uses constructors that take the name first, with an
				// empty string as the name, and no signature type, while the signing branch below
				// passes the stream first, the fixed name "DetachedReference" and the type.
				if(verification) 
				{
				   LOG.debug("Tworzymy żródło danych do użycia podczas weryfikacji");
				   
				   if(isReference)
					   dataSource = new InputStreamDataSource("" , dataToSign);
				   else
					   dataSource = new SignatureReferenceDataSource("" , dataToSign);
				   
				   dataSource.setElementsToSign(elementsToSign);
				   dataSource.setBinary(isBinary);
				} 
				else 
				{
					// For signing without a URI the reference name is always the literal
					// "DetachedReference", so two stream-only sources in one signature would carry
					// the same name.
					LOG.debug("Tworzymy żródło danych do użycia podczas podpisu");
					
					// The element-filtered signXML and signXMLQualified overloads pass isReference
					// as true and so get SignatureReferenceDataSource here or in the URI branch
					// below; every other public signing call passes false and gets
					// InputStreamDataSource.
					if(isReference)
						dataSource = new SignatureReferenceDataSource(dataToSign , "DetachedReference" , type);
					else
						dataSource = new InputStreamDataSource(dataToSign , "DetachedReference" , type);	
					
					dataSource.setElementsToSign(elementsToSign);
					dataSource.setBinary(isBinary);	
				}
		   }
		   else 
		   {
			  LOG.debug("Podana lokalizacja pliku");
			  
			  // The reference name depends only on whether UrlDocumentReference accepts the URI:
			  // if it does, the full ASCII URI is stored, and if it does not, only the raw file
			  // name from UriUtils, so a local path ending in "doc.xml" is referenced simply as
			  // "doc.xml".
			  String reference = null;
			 
			  // Obsługiwany, więc całe URI
			  if(UrlDocumentReference.supportsProtocol(uri))
			  {
				 LOG.debug("Pole ReferenceURI żródła danych zawiera kompletne URI");
				 reference = uri.toASCIIString();
			  }
			  // Nie obsługiwany, więc sama nazwa
			  else
			  {
				 LOG.debug("Pole ReferenceURI żródła danych zawiera nazwę pliku");			  
				 reference = UriUtils.getRawFileName(uri);
			  }
			  
			  // The isReference flag picks the source class exactly as in the stream-only signing
			  // branch, but with the URI-derived name instead of "DetachedReference".
			  if(isReference)
				  dataSource = new SignatureReferenceDataSource(dataToSign , reference , type);
			  else
				  dataSource = new InputStreamDataSource(dataToSign , reference , type);
			  
			  dataSource.setElementsToSign(elementsToSign);
			  dataSource.setBinary(isBinary);			  
		   }
	   }
	   
	   // The returned source is never null: every branch above either assigns one or throws
	   // IllegalArgumentException.
	   return dataSource;		

   }
	
   /**
    * Tworzy tablicę SignableDataSource na podstawie podanej tablicy Reference
    * @throws IOException
    */
   private SignableDataSource[] createDataSources(Reference[] references) throws IOException {
	   // The rules are checked while sources are being built, so an error at index i is raised
	   // after sources for indexes 0 to i-1 already exist. The enveloped counter runs across the
	   // whole array: with ENVELOPED at indexes 0 and 2, sources are built for 0 and 1 and the
	   // exception is thrown at index 2.
	   int i = 0;
	   int envelopedCount = 0;
	   // The result has exactly one slot per reference and is filled in order, so source i always
	   // belongs to reference i.
	   SignableDataSource[] dataSources = new SignableDataSource[references.length];
	  
	   for(i = 0; i < references.length; i++)
	   {
		   if(references[i].getType() == SignatureType.ENVELOPED) 
		   { 
			  envelopedCount++; 
			  if(envelopedCount > 1)
				  throw new IllegalArgumentException("XAdES signature must not contain more than one ENVELOPED reference"); 
			  // Binary data cannot be ENVELOPED, the same rule the signBinary methods apply to
			  // their signatureType argument.
			  if(references[i].isBinary()) 
				  throw new IllegalArgumentException("Can not create ENVELOPED signature of binary data");
		   }
		   
		   // A binary reference must not carry any element filter; any non-null value, even an
		   // empty string, is rejected, because filtering applies only to XML.
		   if(references[i].isBinary() && (null != references[i].getElementsToSign()))		   
			  throw new IllegalArgumentException("Binary data can not be filtered");
		   
		   // Every reference is built with verification and isReference both false, so the result
		   // is a file, URL or InputStreamDataSource; a reference carrying both a URI and a stream
		   // gets the stream's bytes and a URI-derived name.
		   dataSources[i] = createDataSource(references[i].getFileToSignURI(), references[i].getDataToSign(), references[i].getType(), 
				                             references[i].getElementsToSign(), references[i].isBinary(), false ,false); // verification = false
	   }
	   
	   return dataSources;		   
   }   
	
   /**
    * Shared end of every new-signature path. It resolves the policy, builds the signer's
    * certification path, checks the certificate against the policy with the qualified flag, then
    * lets XAdESVerifier assemble the signature and write it to the stream. Only
    * UnknownHostException is converted, to CodedException with EXTERNAL_EXCEPTION and the
    * exception class name; other IOExceptions and CodedExceptions propagate unchanged.
    */
   private void signDocument(boolean qualified, String elementToSign, X509Certificate cert, PrivateKey sk, OutputStream stream, 
		                     SignableDataSource ... dataSources) throws IOException, CodedException {

	   XMLSignaturePolicy policy = null;
       XAdESVerifier verifier = null;
       
       // A policy set through setSignaturePolicy takes precedence; otherwise the default from
       // getSigningPolicy(false) is used, and the qualified flag travels separately to the
       // certificate check and to the XAdESVerifier constructor.
       if(signaturePolicy != null) {

    	  policy = signaturePolicy;    	   
       }
       else {
    	   
    	   policy = getSigningPolicy(false);
       }

       try 
       {
    	   // The path is built from the signer certificate by the shared CertificateStoreFactory
    	   // instance, and it is the whole path, not just the certificate, that the checker and
    	   // the builder receive.
    	   CertificationPath path = CertificateStoreFactory.getInstance().getCertificationPath(cert);
    	   
    	   // The check runs before XAdESVerifier is created, so whatever it rejects stops the
    	   // operation before anything is written to the output stream.
    	   SignaturePolicyChecker.checkSignerCertificatePolicy(policy, path, qualified);
    	   
    	   if(LOG.isDebugEnabled()) {
    		   
    		   if(qualified)
    			   LOG.debug("Tworzenie podpisu kwalifikowanego.");
    		   else
    			   LOG.debug("Tworzenie podpisu niekwalifikowanego.");
    	   }
    	   
			// Construction and writing are separate steps: if building the signature throws,
			// writeDocument is never reached and the destination receives no partial output from
			// this call.
			verifier = new XAdESVerifier(path,sk,policy,qualified,signProperties, dataSources);
		
			verifier.writeDocument(stream);
       } 
       catch (UnknownHostException ex) 
	   {
		   // The host name is not resolvable at this point, so the failure is reported with the
		   // library's external-error code and the exception class name instead of a raw
		   // UnknownHostException.
		   throw new CodedException(ex,ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
	   }           		
   }   
   
   /**
    * Dopisuje nowy podpis do istniejącego dokumentu
    */
   private void addSignatureWithSources(boolean qualified, InputStream signature, String baseDir, X509Certificate cert, PrivateKey sk, OutputStream stream,
                                        SignableDataSource ... dataSources) throws IOException, CodedException 
   {
	   // Follows the same policy choice and certificate check as signDocument, but parses the
	   // existing signed document with the current signProperties and adds an equivalent signature
	   // to it. baseDir is handed to addEquivalentSignature together with the sources, and no
	   // exception is converted here.
	   XAdESVerifier verifier = null;
	   XMLSignaturePolicy policy = null;
       if(signaturePolicy != null) {
    	  policy = signaturePolicy;    	   
       }
       else {    	   
    	   policy = getSigningPolicy(false);
       }

	   CertificationPath path = CertificateStoreFactory.getInstance().getCertificationPath(cert);
	
	   // The new signer is checked exactly as for a first signature, so a certificate the policy
	   // refuses also blocks adding a signature to an existing document.
	   SignaturePolicyChecker.checkSignerCertificatePolicy(policy, path, qualified);	   
	   
	   verifier = new XAdESVerifier(signature,signProperties);
	   // Several public overloads pass an empty source array, so the new signature can be built
	   // from the parsed document and baseDir alone, without extra data.
	   verifier.addEquivalentSignature(baseDir, path,sk,policy,qualified, dataSources);
	   verifier.writeDocument(stream);		   
   
   }   
   
   
   /**
    * Kontrsygnuje podpis o podanym identyfikatorze lub wszystkie podpisy, jezeli 
    *  identyfikator pozostaje nie podany.
    * @throws CodedException
    */
   private void addSignatureOptionalId(boolean qualified, InputStream signature, String signatureId, X509Certificate cert, PrivateKey sk, OutputStream stream)
                                       throws CodedException
   {
	   // Shared body of every countersigning call: same policy choice and certificate check as the
	   // other signing helpers, then either all signatures or the one with the given id are
	   // countersigned and the whole document is written out.
	   XAdESVerifier verifier = null;
	   XMLSignaturePolicy policy = null;
	   if(signaturePolicy != null) {
		  policy = signaturePolicy;    	   
	   }
	   else {
		   policy = getSigningPolicy(false);
	   }

	   CertificationPath path = CertificateStoreFactory.getInstance().getCertificationPath(cert);
	
	   SignaturePolicyChecker.checkSignerCertificatePolicy(policy, path, qualified);	   	   
	   
	   verifier = new XAdESVerifier(signature,signProperties);
	   // A null id means countersign every signature. The public overloads that take an id reject
	   // null and blank ids first, so null reaches this point only from the overloads without an
	   // id.
	   if(null == signatureId)
		  verifier.countersignAll(path,sk,policy,qualified);
	   else
		  verifier.countersignById(signatureId,path,sk,policy,qualified);		   
	   
	   verifier.writeDocument(stream);
   }
   
   /**
    * Weryfikuje podpis odłączony
    * @throws IOException
    * @throws CodedException
    */
   private void verifyDetached(String signatureId, InputStream signature, String baseDir, InputStream signedData) 
           throws IOException, CodedException
   {
	   // The verifier is created with a null validation data format. The signature count of the
	   // parsed document then picks the source class: with 2 or more signatures the data is
	   // wrapped in SignatureReferenceDataSource, with 1 or 0 in InputStreamDataSource.
	   // Verification runs with qualified false and a null policy, so no default verification
	   // policy is loaded.
	   AbstractXAdESVerifier verifier = ValidationDataFactory.create(null, signature ,getVerifyProperties());
	   SignableDataSource dataSource = null;
	   
	  if(verifier.getSignatures().size() > 1)
		  dataSource = new SignatureReferenceDataSource(signedData);
	  else
		  dataSource = new InputStreamDataSource(signedData);
	  
	  // verifyAllSignatures takes the single source as varargs, while verifySignature gets it
	  // wrapped in a one-element array; both receive the same object.
	  if(null == signatureId)
		  verifier.verifyAllSignatures(baseDir,false,null,dataSource);
	  else
		  verifier.verifySignature(signatureId, baseDir,false,null,new SignableDataSource[] {dataSource});
   }
   	
   /**
    * Weryfikuje podpis z użyciem podanych źródeł danych, bez określania formatu danych walidacyjnych.
    */
   private void verifyWithSources(String signatureId, InputStream signature, String baseDir, SignableDataSource ... dataSources) throws IOException, CodedException
   {
	   // Same verifier setup as verifyDetached, but the caller's sources go through unchanged;
	   // validate(signature) and validate(signature, baseDir) pass none, so the array is empty and
	   // only what the document and baseDir provide is used.
	   AbstractXAdESVerifier verifier = ValidationDataFactory.create(null, signature ,getVerifyProperties());
	   
	   if(null == signatureId)
		  verifier.verifyAllSignatures(baseDir,false,null,dataSources);
	   else
		  verifier.verifySignature(signatureId,baseDir,false,null,dataSources);   
   }
   
   /**
    * Weryfikuje podpis w podanym formacie danych
    * @throws IOException
    * @throws CodedException
    */
   private void verifyWithFormat(String signatureId, InputStream signature, String baseDir, ValidationDataFormat validationDataFormat, boolean qualified, OutputStream stream,
                                 InputStream signedData) throws IOException, CodedException
   {
	   AbstractXAdESVerifier verifier = ValidationDataFactory.create(validationDataFormat,signature, getVerifyProperties());
	   // The source class is chosen as in verifyDetached, with one addition: XADES_A also forces
	   // SignatureReferenceDataSource. A document with one signature checked as XADES_A therefore
	   // gets the reference source, while one signature with a lower format gets
	   // InputStreamDataSource.
	   SignableDataSource dataSource = null;
	   
	   // Źródło z referencjami przy większej liczbie podpisów lub formacie XAdES-A
	   if( (verifier.getSignatures().size() > 1) || (validationDataFormat.equals(ValidationDataFormat.XADES_A)) )
		  dataSource = new SignatureReferenceDataSource(signedData);
	   else
		  dataSource = new InputStreamDataSource(signedData);
	   
	   // The default verification policy of the requested kind is loaded here, after the signature
	   // document has been parsed; the custom signing policy from setSignaturePolicy plays no part
	   // in verification.
	   XMLSignaturePolicy policy = getVerificationPolicy(qualified);
	   if(null == signatureId)
		  verifier.verifyAllSignatures(baseDir,qualified,policy,dataSource);
	   else
		  verifier.verifySignature(signatureId,baseDir,qualified,policy,dataSource);
	   
	   // The verifier's document is written to the stream only after verification returns, so a
	   // verification error leaves the destination untouched by this call.
	   verifier.saveDocument(stream);	   
   }
    
   
   /**
    * Like verifyWithFormat, but with caller-supplied sources and no signature count check; the
    * policy is loaded before the verifier is created, so a policy load failure occurs before the
    * signature is parsed.
    */
   private void verifyWithFormatAndSources(String signatureId, InputStream signature, String baseDir, ValidationDataFormat validationDataFormat, boolean qualified, OutputStream stream,
		                                   SignableDataSource ... dataSources) throws IOException, CodedException {

	   XMLSignaturePolicy policy = null;
	   
	   policy = getVerificationPolicy(qualified);
	   
	   AbstractXAdESVerifier verifier = ValidationDataFactory.create(validationDataFormat,signature, getVerifyProperties());
	   
	   if(null == signatureId)
		   verifier.verifyAllSignatures(baseDir,qualified,policy, dataSources);
	   else
		   verifier.verifySignature(signatureId,baseDir,qualified,policy, dataSources);
	   
	   verifier.saveDocument(stream);
   }   
  
   /**
	 * Podpisuje dokument podany w postaci tablicy obiektów dziedziczacych po Reference.
	 * @param certificate Certyfikat, który zostanie umieszczony w podpisie.
	 * @param key Klucz prywatny, którym zostanie dokonany podpis.
	 * @param stream Obiekt klasy OutputStream, do którego zapisywany (dopisywany) będzie wynikowy podpis.
	 * @param references Wskazanie na dokument, który zostanie podpisany.
	 * @throws IOException
	 * @throws CodedException
	 * @see pl.pelritec.procertum.xades.Reference
	 */
   @Override
   public void sign(X509Certificate certificate, PrivateKey key , OutputStream stream , Reference ... references) throws IOException, pl.pelritec.procertum.exception.CodedException {

       // Checks run in a fixed order and each failure throws IllegalArgumentException with its own
       // message, so callers can tell which argument was wrong.
       if(null == certificate)
		  throw new IllegalArgumentException("Parameter certificate is null");   
	   
	   if(null == key)
		   throw new IllegalArgumentException("Parameter key is null");
       	   
	   // The pairing check dereferences certificate and uses key, so it must stay after both null
	   // checks; a key that does not belong to the certificate is rejected before any data is
	   // read.
	   if(!KeyPairUtils.isKeyPair(key,certificate.getPublicKey()))
		   throw new IllegalArgumentException("Signing key and certificate public key are not pair");	   
	   
	   if(null == stream)
		   throw new IllegalArgumentException("Parameter destination is null");	   
	   
	   if(null == references)
		  throw new IllegalArgumentException("Parameter references is null");   
	   
	   // A null array and an empty one are both rejected; calling sign(certificate, key, out) with
	   // no references produces the empty case.
	   if(0 == references.length)
		  throw new IllegalArgumentException("Parameter references is empty");	   	   
		   
	   // createDataSources is evaluated before signDocument is entered, so reference-rule errors
	   // such as two ENVELOPED references appear before any policy or certification path work.
	   signDocument(false, null, certificate, key, stream, createDataSources(references));   	   
   }	
   	
   /**
    * Podpisuje kwalifiowaym certyfikatem dokument wskazywany przez tablicę obiektów dziedziczacych po Reference.
	 * @param certificate Kwalifikowany certyfikat, który zostanie umieszczony w podpisie.
	 * @param key Klucz prywatny, którym zostanie dokonany podpis.
	 * @param stream Obiekt klasy OutputStream, do którego zapisywany (dopisywany) będzie wynikowy podpis.
	 * @param references Wskazanie na dokument, który zostanie podpisany.
    * @throws IOException
    * @throws pl.pelritec.procertum.exception.CodedException
	 * @see pl.pelritec.procertum.xades.Reference
    */
   @Override
   public void signQualified(X509Certificate certificate, PrivateKey key, OutputStream stream, Reference ... references) 
           throws IOException, pl.pelritec.procertum.exception.CodedException {
	   
       if(null == certificate)
		  throw new IllegalArgumentException("Parameter certificate is null");   
	   
	   if(null == key)
		   throw new IllegalArgumentException("Parameter key is null");
       	   
	   // The same key-to-certificate test as in sign; a qualified signature gets no extra key test
	   // here, and the qualified requirements are checked later against the certification path.
	   if(!KeyPairUtils.isKeyPair(key,certificate.getPublicKey()))
		   throw new IllegalArgumentException("Signing key and certificate public key are not pair");	   
	   
	   if(null == stream)
		   throw new IllegalArgumentException("Parameter destination is null");	   
	   
	   if(null == references)
		  throw new IllegalArgumentException("Parameter references is null");   
	   
	   if(0 == references.length)
		  throw new IllegalArgumentException("Parameter references is empty");	   	   
		   
	   // Differs from sign only in the qualified flag passed down; the policy is still the custom
	   // one or the default from getSigningPolicy(false).
	   signDocument(true,null,certificate, key, stream, createDataSources(references));   	      
   }   
   
   /**
	 * Dopisuje nowy podpis do istniejącego podpisanego dokumentu.
	 * 
	 * @param signature Strumień wejściowy z podpisanym dokumentem, do którego zostanie dopisany podpis.
	 * @param baseDir Katalog bazowy dla dołączonych podpisem plików lub ścieżek w podpisie.
	 * @param certificate Certyfikat, który zostanie umieszczony w podpisie.
	 * @param key Klucz prywatny, którym zostanie dokonany podpis.
	 * @param stream Obiekt klasy OutputStream, do którego zapisywany będzie wynikowy podpis.
	 * @param dataSources Źródła danych, które będą użyte do zbudowania podpisu.
	 * @throws IOException
	 * @throws pl.pelritec.procertum.exception.CodedException
	 */
   @Override
   public void addSign(InputStream signature, String baseDir, X509Certificate certificate, PrivateKey key, OutputStream stream,
		               SignableDataSource ... dataSources) throws IOException, CodedException {
	   
	   if(null == signature)
		   throw new IllegalArgumentException("Parameter signature is null");
		   
	   // A base directory is required here, while the addSignXML and addSignBinary overloads
	   // without one use "." instead.
	   if(null == baseDir)
        throw new IllegalArgumentException("Parameter baseDir is null");	   
       
	   if(null == certificate)
		   throw new IllegalArgumentException("Parameter certificate is null");
	   
	   if(null == key)
		   throw new IllegalArgumentException("Parameter key is null");   
	   
	   if(!KeyPairUtils.isKeyPair(key,certificate.getPublicKey()))
		   throw new IllegalArgumentException("Signing key and certificate public key are not pair");	   
	   
	   if(null == stream)
		   throw new IllegalArgumentException("Parameter destination is null");
       
       // The varargs sources go to the helper as given; a call with none listed passes an empty
       // array.
       addSignatureWithSources(false,signature, baseDir, certificate, key, stream, dataSources);       
   }   
   
   /**
    * Dopisuje nowy kwalifikowany podpis do istniejącego podpisanego dokumentu.
    * 
    * @throws IOException
    * @throws pl.pelritec.procertum.exception.CodedException
    */
   @Override
   public void addSignQualified(InputStream signature, String baseDir, X509Certificate certificate, PrivateKey key, OutputStream stream,
		                        SignableDataSource ... dataSources) throws IOException, CodedException {
	   
	   if(null == signature)
		   throw new IllegalArgumentException("Parameter signature is null");
		   
	   if(null == baseDir)
        throw new IllegalArgumentException("Parameter baseDir is null");	   
       
	   if(null == certificate)
		   throw new IllegalArgumentException("Parameter certificate is null");
	   
	   if(null == key)
		   throw new IllegalArgumentException("Parameter key is null");   
	   
	   if(!KeyPairUtils.isKeyPair(key,certificate.getPublicKey()))
		   throw new IllegalArgumentException("Signing key and certificate public key are not pair");	   
	   
	   if(null == stream)
		   throw new IllegalArgumentException("Parameter destination is null");
       
       // Same checks as addSign, with the qualified flag set for the certificate check and for the
       // added signature.
       addSignatureWithSources(true,signature, baseDir, certificate, key, stream, dataSources);
   }
   
	/**
	 * Weryfikuje dokument, który jest podpisem zewnętrznym lub overlapping. Weryfikowane będą podpisy, dla
	 * dokumentów których podano źródła danych.
	 * @param signature Strumień z plikiem będącym podpisem zewnetrznym lub overlapping.
	 * @param dataSources Tablica z źródłami danych, dla których weryfikowane będą podpisy. 
	 * @throws IOException
	 * @throws CodedException
	 */
   @Override
   public void validate(InputStream signature, SignableDataSource ... dataSources) throws IOException, CodedException {
	   
	   if(null == signature)
		  throw new IllegalArgumentException("Parameter signature is null");
	   
	   // A call that lists no sources gets an empty array and passes; only an explicit null array
	   // is rejected.
	   if(null == dataSources)
		  throw new IllegalArgumentException("Parameter dataSources is null");	

	   // With no base directory given, relative references are resolved against the fixed base
	   // directory ".".
	   verifyWithSources(null, signature, ".", dataSources);
   }
  
   
   /**
    * Validates only the signature with the given id, against the given sources, with "." as base
    * directory; unlike the single-argument validate overloads, a blank id is not rejected here and
    * reaches the verifier.
    */
   @Override
   public void validate(String signatureId, InputStream signature, SignableDataSource ... dataSources) throws IOException, CodedException {

      if(null == signatureId)
         throw new IllegalArgumentException("Parameter signatureId is null");		   
	   
      if(null == signature)
		  throw new IllegalArgumentException("Parameter signature is null");

      if(null == dataSources)
		  throw new IllegalArgumentException("Parameter dataSources is null");      
      
      verifyWithSources(signatureId, signature, ".", dataSources);
   }
   
   /**
    * Validates every signature against the given sources, resolving relative references against
    * the caller's base directory instead of ".".
    */
   @Override
   public void validate(InputStream signature, String baseDir, SignableDataSource ... dataSources) throws IOException, CodedException {
	   
	   if(null == signature)
		  throw new IllegalArgumentException("Parameter signature is null");

	   if(null == baseDir)
	      throw new IllegalArgumentException("Parameter baseDir is null");		   
	   
	   if(null == dataSources)
		  throw new IllegalArgumentException("Parameter dataSources is null");	

	   verifyWithSources(null, signature, baseDir, dataSources);
   }
  
   /**
    * Combines both choices: a single signature by id and a caller-supplied base directory, each
    * null-checked before delegation.
    */
   @Override
   public void validate(String signatureId, InputStream signature, String baseDir, SignableDataSource ... dataSources) throws IOException, CodedException {
	   
      if(null == signatureId)
	         throw new IllegalArgumentException("Parameter signatureId is null");		   
	   
	   if(null == signature)
		  throw new IllegalArgumentException("Parameter signature is null");

	   if(null == baseDir)
	      throw new IllegalArgumentException("Parameter baseDir is null");		   
	   
	   if(null == dataSources)
		  throw new IllegalArgumentException("Parameter dataSources is null");	
	   
	   verifyWithSources(signatureId, signature, baseDir, dataSources);	  
   }
   
   /**
    * Weryfikuje plik jako overlapping lub external w odpowiednim formacie
    */
   @Override
   public void verify(InputStream signature, ValidationDataFormat validationDataFormat, OutputStream stream,
		              SignableDataSource ... dataSources) throws IOException, CodedException {
	   
	   // Verification that also produces an output document in the requested validation data
	   // format; the checks below rule out null inputs before verifyWithFormatAndSources creates
	   // the verifier.
	   if(null == signature)
		  throw new IllegalArgumentException("Parameter signature is null");
	   
	   
	   if(null == validationDataFormat)
		  throw new IllegalArgumentException("Parameter validationDataFormat is null");	   
	   
	   if(null == stream)
          throw new IllegalArgumentException("Parameter destination is null");	   
	   
	   if(null == dataSources)
		  throw new IllegalArgumentException("Parameter dataSources is null");	
	   
	   // Non-qualified verification: qualified is false, so the default loaded is the one from
	   // VERIFICATION_POLICY_PATH.
	   verifyWithFormatAndSources(null, signature, ".", validationDataFormat, false, stream, dataSources);
   }
  
   
   @Override
   public void verify(String signatureId, InputStream signature, ValidationDataFormat validationDataFormat, OutputStream stream,
		              SignableDataSource ... dataSources) throws IOException, CodedException {
	   
      if(null == signatureId)
		  throw new IllegalArgumentException("Parameter signatureId is null");	   
	   
	   if(null == signature)
		  throw new IllegalArgumentException("Parameter signature is null");
	   
	   if(null == validationDataFormat)
		  throw new IllegalArgumentException("Parameter validationDataFormat is null");

	   // Single-signature verification refuses every format whose level is at or above XADES_A,
	   // XADES_A included because the test is >=; the all-signatures overloads accept such
	   // formats.
	   if(validationDataFormat.getLevel() >= ValidationDataFormat.XADES_A.getLevel())
		  throw new IllegalArgumentException("XAdES-A validation data format is not respective for single signature verification");
	   	   
	   if(null == stream)
          throw new IllegalArgumentException("Parameter destination is null");	   
	   
	   if(null == dataSources)
		  throw new IllegalArgumentException("Parameter dataSources is null");	
	   
	   verifyWithFormatAndSources(signatureId, signature, ".", validationDataFormat, false, stream, dataSources);		
   }   
   
   /**
    * All-signatures verification with a caller base directory; no format level limit applies,
    * since no signature id is given.
    */
   @Override
   public void verify(InputStream signature, String baseDir, ValidationDataFormat validationDataFormat, OutputStream stream,
		              SignableDataSource ... dataSources) throws IOException, CodedException {
	   
	   if(null == signature)
		  throw new IllegalArgumentException("Parameter signature is null");
	   
	   if(null == baseDir)
          throw new IllegalArgumentException("Parameter baseDir is null");	   
	   
	   if(null == validationDataFormat)
		  throw new IllegalArgumentException("Parameter validationDataFormat is null");	   
	   
	   if(null == stream)
          throw new IllegalArgumentException("Parameter destination is null");	   
	   
	   if(null == dataSources)
		  throw new IllegalArgumentException("Parameter dataSources is null");	
	   
	   verifyWithFormatAndSources(null, signature, baseDir, validationDataFormat, false, stream, dataSources);		   
   }
    
   /**
    * Weryfikuje plik jako overlapping lub external w odpowiednim formacie
    */
   @Override
   public void verifyQualified(InputStream signature, ValidationDataFormat validationDataFormat, OutputStream stream,
		                       SignableDataSource ... dataSources) throws IOException, CodedException {

	   // Qualified counterpart of verify: identical checks, and the qualified flag makes
	   // getVerificationPolicy return the qualified default.
	   if(null == signature)
		  throw new IllegalArgumentException("Parameter signature is null");

	   if(null == validationDataFormat)
		  throw new IllegalArgumentException("Parameter validationDataFormat is null");
	   
	   if(null == stream)
          throw new IllegalArgumentException("Parameter destination is null");	   
	   
	   if(null == dataSources)
		  throw new IllegalArgumentException("Parameter dataSources is null");	
	   	   
	   // Passing true selects QUALIFIED_VERIFICATION_POLICY_PATH and also tells the verifier to
	   // check the signatures as qualified.
	   verifyWithFormatAndSources(null, signature, ".", validationDataFormat, true, stream, dataSources);	   
   }
   
   @Override
   public void verifyQualified(String signatureId, InputStream signature, ValidationDataFormat validationDataFormat, OutputStream stream,
		                       SignableDataSource ... dataSources) throws IOException, CodedException {

      if(null == signatureId)
		  throw new IllegalArgumentException("Parameter signatureId is null");	   
	   
	   if(null == signature)
		  throw new IllegalArgumentException("Parameter signature is null");
	   
	   if(null == validationDataFormat)
		  throw new IllegalArgumentException("Parameter validationDataFormat is null");

	   // The same XADES_A level limit as the non-qualified single-signature verify.
	   if(validationDataFormat.getLevel() >= ValidationDataFormat.XADES_A.getLevel())
		  throw new IllegalArgumentException("XAdES-A validation data format is not respective for single signature verification");
	   
	   if(null == stream)
        throw new IllegalArgumentException("Parameter destination is null");	   
	   
	   if(null == dataSources)
		  throw new IllegalArgumentException("Parameter dataSources is null");	  
	   
	   verifyWithFormatAndSources(signatureId, signature, ".", validationDataFormat, true, stream, dataSources);	   	   
   }   
   
   /**
    * Weryfikuje podpis jako overlapping lub external w odpowiednim formacie
    */
   @Override
   public void verifyQualified(InputStream signature, String baseDir, ValidationDataFormat validationDataFormat, OutputStream stream,
		                       SignableDataSource ... dataSources) throws IOException, CodedException {
	   
	   // Qualified all-signatures verification with a caller base directory; it takes the same
	   // path as the previous overload, only with baseDir forwarded.
	   if(null == signature)
		  throw new IllegalArgumentException("Parameter signature is null");
	   
	   if(null == baseDir)
	      throw new IllegalArgumentException("Parameter baseDir is null");	   
	   
	   if(null == validationDataFormat)
		  throw new IllegalArgumentException("Parameter validationDataFormat is null");	   
	   
	   if(null == stream)
         throw new IllegalArgumentException("Parameter destination is null");	   
	   
	   if(null == dataSources)
		  throw new IllegalArgumentException("Parameter dataSources is null");	
	   
	   verifyWithFormatAndSources(null, signature, baseDir, validationDataFormat, true, stream, dataSources);	   
   }   
   
   /**
	 * Podpisuje XMLa.
	 * @param dataToSign Strumień wejściowy z dokumentem XML, który ma zostać podpisany.
	 * @param certificate Certyfikat, jaki zostanie użyty podczas podpisu.
	 * @param key Klucz prywatny, jakim zostanie dokonany podpis.
	 * @param signatureType Rodzaj podpisu XAdES.
	 * @param destination Obiekt klasy OutputStream, do którego zapisywany (dopisywany) będzie wynikowy podpis.
	 * @throws IOException
	 * @throws CodedException
	 * @see java.security.cert.X509Certificate
	 * @see java.security.PrivateKey
	 * @see pl.pelritec.procertum.xades.SignatureType
	 */
   @Override
   public void signXML(InputStream dataToSign, X509Certificate certificate, PrivateKey key, SignatureType signatureType,
                       OutputStream destination) throws IOException, CodedException {

	   // The XML to sign comes only from the stream, so the signature refers to it by the fixed
	   // name "DetachedReference".
	   if(null == dataToSign)
        throw new IllegalArgumentException("Parameter dataToSign is null");	   
		   
	   if(null == certificate)
		   throw new IllegalArgumentException("Parameter certificate is null");
	   
	   if(null == key)
           throw new IllegalArgumentException("Parameter key is null");
	   
	   if(!KeyPairUtils.isKeyPair(key,certificate.getPublicKey()))
		   throw new IllegalArgumentException("Signing key and certificate public key are not pair");	   
	   
	   // The type is checked after the key pairing; unlike signBinary, any type is accepted here,
	   // ENVELOPED included.
	   if(null == signatureType)
		  throw new IllegalArgumentException("Parameter signatureType is null");	
	   
	   if(null == destination)
          throw new IllegalArgumentException("Parameter destination is null");       
           
	   // Trace: a null URI with a stream, verification false and isReference false leads to
	   // InputStreamDataSource(dataToSign, "DetachedReference", signatureType) with no element
	   // filter and binary false.
	   signDocument(false, null, certificate, key, destination, createDataSource(null, dataToSign, signatureType, null, false, false, false));
   }	

   /**
    * Podpisuje XMLa.
	 * @param fileToSign Lokalizacja pliku, który ma zostać podpisany.
	 * @param certificate Certyfikat, jaki zostanie użyty podczas podpisu.
	 * @param key Klucz prywatny, jakim zostanie dokonany podpis.
	 * @param signatureType Rodzaj podpisu XAdES.
	 * @param destination Obiekt klasy OutputStream, do którego zapisywany (dopisywany) będzie wynikowy podpis.
    * @throws IOException
    * @throws CodedException
    */
   @Override
   public void signXML(URI fileToSign, X509Certificate certificate, PrivateKey key, SignatureType signatureType,
                       OutputStream destination) throws IOException, CodedException {
	   
	   // The document is read from the URI: a scheme-less or "file" URI gives a file source, a
	   // scheme UrlDocumentReference accepts gives a URL source, and any other scheme fails with
	   // IllegalArgumentException.
	   if(null == fileToSign)
          throw new IllegalArgumentException("Parameter fileToSign is null");		   
		   
	   if(null == certificate)
		   throw new IllegalArgumentException("Parameter certificate is null");
	   
	   if(null == key)
           throw new IllegalArgumentException("Parameter key is null");
	   
	   if(!KeyPairUtils.isKeyPair(key,certificate.getPublicKey()))
		   throw new IllegalArgumentException("Signing key and certificate public key are not pair");	   
	   
	   if(null == signatureType)
		  throw new IllegalArgumentException("Parameter signatureType is null");	
	   
	   if(null == destination)
          throw new IllegalArgumentException("Parameter destination is null");       
           
	   // Trace: with a stream of null, createDataSource goes to the URI branch, so the bytes are
	   // read from the location and the reference name is the raw file name or the ASCII URI.
	   signDocument(false, null, certificate, key, destination, createDataSource(fileToSign, null, signatureType, null, false, false, false));
   }
   
   /**
    * Podpisuje XMLa.
	 * @param dataToSign Strumień wejściowy z dokumentem XML, który ma zostać podpisany.
	 * @param elementToSign Identyfikator elementów, które zostaną podpisane.
	 * @param certificate Certyfikat, jaki zostanie użyty podczas podpisu.
	 * @param key Klucz prywatny, jakim zostanie dokonany podpis.
	 * @param signatureType Rodzaj podpisu XAdES.
	 * @param destination Obiekt klasy OutputStream, do którego zapisywany (dopisywany) będzie wynikowy podpis.
	 * @throws IOException
	 * @throws CodedException
	 * @see #signXML(java.io.InputStream, java.security.cert.X509Certificate, java.security.PrivateKey, SignatureType, java.io.OutputStream) signXML
	 */
   @Override
   public void signXML(InputStream dataToSign, String elementToSign, X509Certificate certificate, PrivateKey key, SignatureType signatureType,
                       OutputStream destination) throws IOException, CodedException {
	   
	   if(null == dataToSign)
		   throw new IllegalArgumentException("Parameter dataToSign is null");
	   
	   // The filter must be non-null here; in createDataSources, by contrast, a null filter is the
	   // normal case for unfiltered references.
	   if(null == elementToSign)
		  throw new IllegalArgumentException("Parameter elementToSign is null");	   
	   
	   if(null == certificate)
		   throw new IllegalArgumentException("Parameter certificate is null");
	   
	   if(null == key)
           throw new IllegalArgumentException("Parameter key is null");
	   
	   if(!KeyPairUtils.isKeyPair(key,certificate.getPublicKey()))
		   throw new IllegalArgumentException("Signing key and certificate public key are not pair");	   
	   
	   if(null == signatureType)
		  throw new IllegalArgumentException("Parameter signatureType is null");	
	   
	   if(null == destination)
          throw new IllegalArgumentException("Parameter destination is null");          
          
	   // Trace: a null URI, a stream and isReference true give
	   // SignatureReferenceDataSource(dataToSign, "DetachedReference", signatureType) with
	   // elementToSign set as its filter.
	   signDocument(false, elementToSign, certificate, key, destination, createDataSource(null, dataToSign, signatureType, elementToSign, false, false, true));
   }	
	
   /**
    * Signs selected elements of a document read from a URI; isReference is true, but because no
    * stream is given the URI branch builds a file or URL source and the flag does not affect the
    * class chosen.
    */
   @Override
   public void signXML(URI fileToSign, String elementToSign, X509Certificate certificate, PrivateKey key, SignatureType signatureType,
                       OutputStream destination) throws IOException, CodedException {
	   
	   if(null == fileToSign)
          throw new IllegalArgumentException("Parameter fileToSign is null");	   
	   
	   if(null == elementToSign)
		  throw new IllegalArgumentException("Parameter elementToSign is null");	   
		   
	   if(null == certificate)
		   throw new IllegalArgumentException("Parameter certificate is null");
	   
	   if(null == key)
           throw new IllegalArgumentException("Parameter key is null");
	   
	   if(!KeyPairUtils.isKeyPair(key,certificate.getPublicKey()))
		   throw new IllegalArgumentException("Signing key and certificate public key are not pair");	   
	   
	   if(null == signatureType)
		  throw new IllegalArgumentException("Parameter signatureType is null");	
	   
	   if(null == destination)
          throw new IllegalArgumentException("Parameter destination is null");	   
          
	   // The element filter reaches the source through setElementsToSign on whichever file or URL
	   // source the scheme selects.
	   signDocument(false, elementToSign, certificate, key, destination, createDataSource(fileToSign, null, signatureType, elementToSign, false, false, true));
   }

   /**
    * Both a stream and a URI are required: the stream supplies the bytes and the URI only names
    * the reference, so the file need not exist at that location.
    */
   @Override
   public void signXML(InputStream dataToSign, URI fileToSign, X509Certificate certificate, PrivateKey key, SignatureType signatureType,
                       OutputStream destination) throws IOException, CodedException {
	   
	   if(null == dataToSign)
		   throw new IllegalArgumentException("Parameter dataToSign is null");	   
	   
	   if(null == fileToSign)
          throw new IllegalArgumentException("Parameter fileToSign is null");	   
		   
	   if(null == certificate)
		   throw new IllegalArgumentException("Parameter certificate is null");
	   
	   if(null == key)
           throw new IllegalArgumentException("Parameter key is null");
	   
	   if(!KeyPairUtils.isKeyPair(key,certificate.getPublicKey()))
		   throw new IllegalArgumentException("Signing key and certificate public key are not pair");	   
	   
	   if(null == signatureType)
		  throw new IllegalArgumentException("Parameter signatureType is null");	
	   
	   if(null == destination)
          throw new IllegalArgumentException("Parameter destination is null");	   
          
	   // Trace: stream and URI both present, isReference false, so InputStreamDataSource is built
	   // with either the full ASCII URI or just the raw file name as its reference, depending on
	   // UrlDocumentReference.supportsProtocol.
	   signDocument(false, null, certificate, key, destination, createDataSource(fileToSign, dataToSign,signatureType, null, false, false, false));
   }   
	
   /**
    * Podpis wykorzystujący referencje.
    * 
    * @throws IOException
    */
   @Override
   public void signXML(InputStream dataToSign, URI fileToSign,String elementToSign, X509Certificate certificate, PrivateKey key, SignatureType signatureType, OutputStream destination) throws IOException, CodedException 
   {	
	   // Signs selected elements of streamed XML while naming the reference after the URI; every
	   // argument is mandatory.
	   if(null == dataToSign)
          throw new IllegalArgumentException("Parameter dataToSign is null");        
	   
	   if(null == fileToSign)
          throw new IllegalArgumentException("Parameter fileToSign is null");	   
	   
	   if(null == elementToSign)
          throw new IllegalArgumentException("Parameter elementToSign is null");
	   
	   if(null == certificate)
           throw new IllegalArgumentException("Parameter certificate is null");
       
       if(null == key)
           throw new IllegalArgumentException("Parameter key is null");
       
	   if(!KeyPairUtils.isKeyPair(key,certificate.getPublicKey()))
		   throw new IllegalArgumentException("Signing key and certificate public key are not pair");          
       
       if(null == signatureType)
          throw new IllegalArgumentException("Parameter signatureType is null");       

	   if(null == destination)
		  throw new IllegalArgumentException("Parameter destination is null");	   
	   
	   
	   // Trace: stream and URI present with isReference true, so SignatureReferenceDataSource
	   // carries the stream, the URI-derived name and the element filter.
	   signDocument(false, elementToSign, certificate,key, destination, createDataSource(fileToSign, dataToSign, signatureType, elementToSign, false, false, true));
   }	
   
   /**
    * Signs several documents given by URI in one signature, all with the same signature type and
    * no element filter.
    */
   @Override
   public void signXML(X509Certificate certificate, PrivateKey key,  SignatureType signatureType, OutputStream destination, URI ... filesToSign) throws IOException, CodedException 
   {	   
       if(null == certificate)
          throw new IllegalArgumentException("Parameter certificate is null");
       
       if(null == key)
           throw new IllegalArgumentException("Parameter key is null");
       
	   if(!KeyPairUtils.isKeyPair(key,certificate.getPublicKey()))
		   throw new IllegalArgumentException("Signing key and certificate public key are not pair");     
       
       
       if(null == signatureType)
          throw new IllegalArgumentException("Parameter signatureType is null"); 
	   
	   if(null == destination)
		  throw new IllegalArgumentException("Parameter destination is null");	   
	   
	   if(null == filesToSign)
          throw new IllegalArgumentException("Parameter filesToSign is null"); 
	   
	   // A call listing no URIs gives an empty array and is rejected just like an explicit null
	   // array.
	   if(0 == filesToSign.length)
          throw new IllegalArgumentException("Parameter filesToSign is empty"); 	 

	   // ENVELOPED allows exactly one document: 1 URI with ENVELOPED passes, while 2 URIs with
	   // ENVELOPED are rejected before any source is built; other types accept any positive count.
	   if( (filesToSign.length > 1) && (signatureType.equals(SignatureType.ENVELOPED)) ) 
          throw new IllegalArgumentException("Too big number of files to sign (ENVELOPED signature type supports only one file to sign)"); 
	   	   
	   SignableDataSource[] dataSources = new SignableDataSource[filesToSign.length];
	   // Fixed at false, so every URI becomes a file or URL source without the reference variant.
	   boolean useReference = false;

	   for(int i = 0; i < filesToSign.length; i++)
	   {	   
		   // Sources are built in the URIs' order, so an unsupported scheme in any entry fails the
		   // whole call before signDocument is reached.
		   dataSources[i] = createDataSource(filesToSign[i], null, signatureType, null, false, false, useReference); 
	   }
	   
	   signDocument(false, null ,certificate, key, destination, dataSources);
   }


   /**
	 * Podpisuje dane w postaci binarnej.
	 * @param dataToSign Strumień wejściowy z danymi, które mają zostać podpisane.
	 * @param certificate Certyfikat, jaki zostanie użyty podczas podpisu.
	 * @param key Klucz prywatny, jakim zostanie dokonany podpis.
	 * @param signatureType Rodzaj podpisu XAdES.
	 * @param destination Obiekt klasy OutputStream, do którego zapisywany (dopisywany) będzie wynikowy podpis.
	 * @throws IOException
	 * @throws CodedException
	 * @see java.security.cert.X509Certificate
	 * @see java.security.PrivateKey
	 * @see pl.pelritec.procertum.xades.SignatureType
	 */
   @Override
   public void signBinary(InputStream dataToSign, X509Certificate certificate, PrivateKey key,  SignatureType signatureType, OutputStream destination) throws IOException, CodedException {

	   // Binary signing of streamed data; the bytes are not treated as XML, which is why element
	   // filters and ENVELOPED are excluded.
	   if(null == dataToSign)
          throw new IllegalArgumentException("Parameter dataToSign is null");        
	   
	   if(null == certificate)
		  throw new IllegalArgumentException("Parameter certificate is null");	   
	   
	   if(null == key)
           throw new IllegalArgumentException("Parameter key is null");
	   
	   if(!KeyPairUtils.isKeyPair(key,certificate.getPublicKey()))
		   throw new IllegalArgumentException("Signing key and certificate public key are not pair");	   

	   
	   if(null == signatureType)
		  throw new IllegalArgumentException("Parameter signatureType is null");
	   
	   if(null == destination)
		  throw new IllegalArgumentException("Parameter destination is null");	   
	   
	   // ENVELOPED is refused for binary data here, just as createDataSources refuses a binary
	   // ENVELOPED reference, since there is no XML tree to embed the signature in.
	   if(signatureType.equals(SignatureType.ENVELOPED))	   
	   {
		  throw new IllegalArgumentException("Can not create ENVELOPED signature of binary data");   
	   }
	   
	   // Trace: null URI, stream, isBinary true, isReference false, giving InputStreamDataSource
	   // named "DetachedReference" with binary set.
	   signDocument(false, null, certificate, key, destination, createDataSource(null, dataToSign, signatureType, null, true, false, false));   
   }	
	
   /**
    * Podpisuje plik w postaci binarnej.
    * @param fileToSign Lokalizacja pliku, który ma zostać podpisany.
	 * @param certificate Certyfikat, jaki zostanie użyty podczas podpisu.
	 * @param key Klucz prywatny, jakim zostanie dokonany podpis.
	 * @param signatureType Rodzaj podpisu XAdES.
	 * @param destination Obiekt klasy OutputStream, do którego zapisywany (dopisywany) będzie wynikowy podpis.
	 * @throws IOException
	 * @throws CodedException
    */
   @Override
   public void signBinary(URI fileToSign, X509Certificate certificate, PrivateKey key,  SignatureType signatureType, OutputStream destination) throws IOException, CodedException {
	   
	   // Binary signing of data read from a URI, using the same scheme rules as signXML(URI, ...).
	   if(null == fileToSign)
		 throw new IllegalArgumentException("Parameter fileToSign is null");        
	   
	   if(null == certificate)
		  throw new IllegalArgumentException("Parameter certificate is null");	   
	   
	   if(null == key)
           throw new IllegalArgumentException("Parameter key is null");
	   
	   if(!KeyPairUtils.isKeyPair(key,certificate.getPublicKey()))
		   throw new IllegalArgumentException("Signing key and certificate public key are not pair");	   	   
	   
	   if(null == signatureType)
		  throw new IllegalArgumentException("Parameter signatureType is null");
	   
	   if(null == destination)
		  throw new IllegalArgumentException("Parameter destination is null");	   
	   
	   if(signatureType.equals(SignatureType.ENVELOPED))	   
	   {
		  throw new IllegalArgumentException("Can not create ENVELOPED signature of binary data");   
	   }
	   
	   // The binary flag is set on the file or URL source after it is built, so the same source
	   // classes serve XML and binary data.
	   signDocument(false, null, certificate, key, destination, createDataSource(fileToSign, null, signatureType, null, true, false, false));  	   
   } 
   
   /**
    * Binary data from a stream, referenced under a name derived from the URI; the ENVELOPED ban
    * applies as in the other binary overloads.
    */
   @Override
   public void signBinary(InputStream dataToSign, URI fileToSign, X509Certificate certificate, PrivateKey key,  SignatureType signatureType, OutputStream destination) throws IOException, CodedException {
	   if(null == dataToSign)
		  throw new IllegalArgumentException("Parameter dataToSign is null");   
	   
	   if(null == fileToSign)
		 throw new IllegalArgumentException("Parameter fileToSign is null");        
	   
	   if(null == certificate)
		  throw new IllegalArgumentException("Parameter certificate is null");	   
	   
	   if(null == key)
           throw new IllegalArgumentException("Parameter key is null");
	   
	   if(!KeyPairUtils.isKeyPair(key,certificate.getPublicKey()))
		   throw new IllegalArgumentException("Signing key and certificate public key are not pair");	   
	   
	   if(null == signatureType)
		  throw new IllegalArgumentException("Parameter signatureType is null");
	   
	   if(null == destination)
		  throw new IllegalArgumentException("Parameter destination is null");	   
	   
	   if(signatureType.equals(SignatureType.ENVELOPED))	   
	   {
		  throw new IllegalArgumentException("Can not create ENVELOPED signature of binary data");   
	   }
	   
	   // Stream and URI both present with isReference false, so the result is
	   // InputStreamDataSource with the URI-derived reference and binary set.
	   signDocument(false, null, certificate, key, destination, createDataSource(fileToSign, dataToSign, signatureType, null, true, false, false));   	   
   }  
   
   /**
    * Several binary files in one signature; the same count rules as the multi-file signXML apply
    * before any source is built.
    */
   @Override
   public void signBinary(X509Certificate certificate, PrivateKey key,  SignatureType signatureType, OutputStream destination, URI ... filesToSign) throws IOException, CodedException 
   {
	   if(null == certificate)
		  throw new IllegalArgumentException("Parameter certificate is null");	   
	   
	   if(null == key)
           throw new IllegalArgumentException("Parameter key is null");
	   
	   if(!KeyPairUtils.isKeyPair(key,certificate.getPublicKey()))
		   throw new IllegalArgumentException("Signing key and certificate public key are not pair");	   	   
	   
	   if(null == signatureType)
		  throw new IllegalArgumentException("Parameter signatureType is null");
	   
	   if(null == destination)
		  throw new IllegalArgumentException("Parameter destination is null");	   
	    
	   if(null == filesToSign)
          throw new IllegalArgumentException("Parameter filesToSign is null"); 
	   
	   if(0 == filesToSign.length)
          throw new IllegalArgumentException("Parameter filesToSign is empty"); 
	   
	   // Rejects ENVELOPED only when more than one URI is given; the count test is evaluated
	   // first, so for a single URI the type is not compared here.
	   if( (filesToSign.length > 1) && (signatureType.equals(SignatureType.ENVELOPED)) ) 
          throw new IllegalArgumentException("Too big number of files to sign (ENVELOPED signature type supports only one file to sign)"); 
	   
	   SignableDataSource[] dataSources = new SignableDataSource[filesToSign.length];
	   
	   boolean useReference = false;
	   
	   // Every source is built with isBinary true and no filter, in the URIs' order.
	   for(int i = 0; i < filesToSign.length; i++)	   
		   dataSources[i] = createDataSource(filesToSign[i], null, signatureType, null, true, false, useReference); 	   
	   
		   // All files go into one signDocument call, so they end up in a single signature written
		   // to the destination.
		   signDocument(false, null ,certificate, key, destination, dataSources);
   } 
   
	/**
	 * Podpisuje kwalifikowanym certyfikatem XMLa.
	 * @param dataToSign Strumień wejściowy z dokumentem XML, który ma zostać podpisany.
	 * @param certificate Kwalifikowany certyfikat, jaki zostanie użyty podczas podpisu.
	 * @param key Klucz prywatny, jakim zostanie dokonany podpis.
	 * @param signatureType Rodzaj podpisu XAdES.
	 * @param destination Obiekt klasy OutputStream, do którego zapisywany (dopisywany) będzie wynikowy podpis.
	 * @throws IOException
	 * @throws CodedException
    */   
   @Override
   public void signXMLQualified(InputStream dataToSign, X509Certificate certificate, PrivateKey key, SignatureType signatureType,
                                OutputStream destination) throws IOException, CodedException {
	   
	   // Qualified version of stream-based XML signing; the argument checks are the same as in the
	   // non-qualified overload.
	   if(null == dataToSign)
          throw new IllegalArgumentException("Parameter dataToSign is null");		   
		   
	   if(null == certificate)
		   throw new IllegalArgumentException("Parameter certificate is null");
	   
	   if(null == key)
           throw new IllegalArgumentException("Parameter key is null");
	   
	   if(!KeyPairUtils.isKeyPair(key,certificate.getPublicKey()))
		   throw new IllegalArgumentException("Signing key and certificate public key are not pair");	   
	   
	   if(null == signatureType)
		  throw new IllegalArgumentException("Parameter signatureType is null");	
	   
	   if(null == destination)
          throw new IllegalArgumentException("Parameter destination is null");	   
           
	   // Trace matches signXML(InputStream, ...), giving InputStreamDataSource named
	   // "DetachedReference"; only the qualified flag passed down differs.
	   signDocument(true, null, certificate,key, destination,	createDataSource(null, dataToSign, signatureType, null, false, false, false));
   }
   
   /**
    * Podpisuje kwalifikowanym certyfikatem XMLa.
	 * @param fileToSign Lokalizacja pliku, który ma zostać podpisany.
	 * @param certificate Certyfikat, jaki zostanie użyty podczas podpisu.
	 * @param key Klucz prywatny, jakim zostanie dokonany podpis.
	 * @param signatureType Rodzaj podpisu XAdES.
	 * @param destination Obiekt klasy OutputStream, do którego zapisywany (dopisywany) będzie wynikowy podpis.
    * @throws IOException
    * @throws CodedException
    */
   @Override
   public void signXMLQualified(URI fileToSign, X509Certificate certificate, PrivateKey key, SignatureType signatureType,
                                OutputStream destination) throws IOException, CodedException {
	   
	   // Qualified signing of a document read from a URI, with the same scheme handling as the
	   // non-qualified version.
	   if(null == fileToSign)
          throw new IllegalArgumentException("Parameter fileToSign is null");		   
		   
	   if(null == certificate)
		   throw new IllegalArgumentException("Parameter certificate is null");
	   
	   if(null == key)
           throw new IllegalArgumentException("Parameter key is null");
	   
	   if(!KeyPairUtils.isKeyPair(key,certificate.getPublicKey()))
		   throw new IllegalArgumentException("Signing key and certificate public key are not pair");	   
	   
	   if(null == signatureType)
		  throw new IllegalArgumentException("Parameter signatureType is null");	
	   
	   if(null == destination)
          throw new IllegalArgumentException("Parameter destination is null");       
           
	   // With no stream the URI branch of createDataSource supplies the bytes, and the qualified
	   // flag drives the certificate policy check.
	   signDocument(true, null, certificate, key, destination, createDataSource(fileToSign, null, signatureType, null, false, false, false));
   }
   
   /**
    * Podpisuje kwalifikowanym certyfikatem XMLa.
	 * @param dataToSign Strumień wejściowy z dokumentem XML, który ma zostać podpisany.
	 * @param elementToSign Identyfikator elementów, które zostaną podpisane.
	 * @param certificate Kwalifikowany certyfikat, jaki zostanie użyty podczas podpisu.
	 * @param key Klucz prywatny, jakim zostanie dokonany podpis.
	 * @param signatureType Rodzaj podpisu XAdES.
	 * @param destination Obiekt klasy OutputStream, do którego zapisywany (dopisywany) będzie wynikowy podpis.
	 * @throws IOException
	 * @throws CodedException
    */
   @Override
   public void signXMLQualified(InputStream dataToSign, String elementToSign, X509Certificate certificate, PrivateKey key, SignatureType signatureType,
                                OutputStream destination) throws IOException, CodedException {

	   if(null == dataToSign)
          throw new IllegalArgumentException("Parameter dataToSign is null");		   

	   if(null == elementToSign)
		  throw new IllegalArgumentException("Parameter elementToSign is null");	   	   
		   
	   if(null == certificate)
		   throw new IllegalArgumentException("Parameter certificate is null");
	   
	   if(null == key)
           throw new IllegalArgumentException("Parameter key is null");
	   
	   if(!KeyPairUtils.isKeyPair(key,certificate.getPublicKey()))
		   throw new IllegalArgumentException("Signing key and certificate public key are not pair");	   
	   
	   if(null == signatureType)
		  throw new IllegalArgumentException("Parameter signatureType is null");	
	   
	   if(null == destination)
          throw new IllegalArgumentException("Parameter destination is null");	   
           
	   // isReference true with a null URI leads to SignatureReferenceDataSource named
	   // "DetachedReference" with elementToSign as filter, now under a qualified signature.
	   signDocument(true, elementToSign, certificate, key, destination, createDataSource(null, dataToSign, signatureType, elementToSign, false, false, true));
   }
   
   /**
    * Qualified element-filtered signing of a document read from a URI; as in the non-qualified
    * version, the isReference flag makes no difference without a stream.
    */
   @Override
   public void signXMLQualified(URI fileToSign, String elementToSign, X509Certificate certificate, PrivateKey key, SignatureType signatureType,
                                OutputStream destination) throws IOException, CodedException {
	   
	   if(null == fileToSign)
          throw new IllegalArgumentException("Parameter fileToSign is null");	   
		  
	   if(null == elementToSign)
		  throw new IllegalArgumentException("Parameter elementToSign is null");	   
		   
	   if(null == certificate)
		   throw new IllegalArgumentException("Parameter certificate is null");
	   
	   if(null == key)
           throw new IllegalArgumentException("Parameter key is null");
	   
	   if(!KeyPairUtils.isKeyPair(key,certificate.getPublicKey()))
		   throw new IllegalArgumentException("Signing key and certificate public key are not pair");	   
	   
	   if(null == signatureType)
		  throw new IllegalArgumentException("Parameter signatureType is null");	
	   
	   if(null == destination)
          throw new IllegalArgumentException("Parameter destination is null");	   
          
	   // The filter is set on the file or URL source that the scheme selects.
	   signDocument(true, elementToSign, certificate, key, destination, createDataSource(fileToSign, null, signatureType, elementToSign, false, false, true));	   
   }
   
   /**
    * Qualified signing of streamed XML whose reference name comes from the URI.
    */
   @Override
   public void signXMLQualified(InputStream dataToSign, URI fileToSign, X509Certificate certificate, PrivateKey key, SignatureType signatureType,
                                OutputStream destination) throws IOException, CodedException {
	   
	   if(null == dataToSign)
		   throw new IllegalArgumentException("Parameter dataToSign is null");   
	   
	   if(null == fileToSign)
          throw new IllegalArgumentException("Parameter fileToSign is null");	   
		   
	   if(null == certificate)
		   throw new IllegalArgumentException("Parameter certificate is null");
	   
	   if(null == key)
           throw new IllegalArgumentException("Parameter key is null");
	   
	   if(!KeyPairUtils.isKeyPair(key,certificate.getPublicKey()))
		   throw new IllegalArgumentException("Signing key and certificate public key are not pair");	   
	   
	   if(null == signatureType)
		  throw new IllegalArgumentException("Parameter signatureType is null");	
	   
	   if(null == destination)
          throw new IllegalArgumentException("Parameter destination is null");	   
          
	   // Result is InputStreamDataSource with the URI-derived name, signed with the qualified
	   // flag.
	   signDocument(true, null, certificate, key, destination, createDataSource(fileToSign, dataToSign, signatureType, null, false, false, false));	   
   }   
   
   /**
    * Podpis kwalifikowany, utworzony z podaniem referencji.
    * 
    * @throws IOException
    */
   @Override
   public void signXMLQualified(InputStream dataToSign, URI fileToSign, String elementToSign, X509Certificate certificate, PrivateKey key, SignatureType signatureType,
		                        OutputStream destination) throws IOException, CodedException {
	   
       // Qualified counterpart of the five-argument reference signXML; all seven arguments are
       // mandatory.
       if(null == dataToSign)
          throw new IllegalArgumentException("Parameter dataToSign is null");        
	   
	   if(null == fileToSign)
          throw new IllegalArgumentException("Parameter fileToSign is null");	   
	   
	   if(null == elementToSign)
          throw new IllegalArgumentException("Parameter elementToSign is null");
	   
	   if(null == certificate)
           throw new IllegalArgumentException("Parameter certificate is null");
	   
	   if(null == key)
           throw new IllegalArgumentException("Parameter key is null");
	   
	   if(!KeyPairUtils.isKeyPair(key,certificate.getPublicKey()))
		   throw new IllegalArgumentException("Signing key and certificate public key are not pair");          
	   
	   if(null == signatureType)
          throw new IllegalArgumentException("Parameter signatureType is null"); 
	   
	   if(null == destination)
          throw new IllegalArgumentException("Parameter destination is null");	   
	   	   
	   // Builds SignatureReferenceDataSource from the stream with the URI-derived name and the
	   // element filter.
	   signDocument(true, elementToSign, certificate, key, destination, createDataSource(fileToSign, dataToSign, signatureType, elementToSign, false, false, true));	   	   
   }   
   
   /**
    * Qualified multi-file XML signing, with the same count and ENVELOPED rules as the
    * non-qualified version.
    */
   @Override
   public void signXMLQualified(X509Certificate certificate, PrivateKey key, SignatureType signatureType,
                                OutputStream destination, URI ... filesToSign) throws IOException, CodedException 
   {
	   if(null == certificate)
		  throw new IllegalArgumentException("Parameter certificate is null");	   
	   
	   if(null == key)
           throw new IllegalArgumentException("Parameter key is null");
	   
	   if(!KeyPairUtils.isKeyPair(key,certificate.getPublicKey()))
		   throw new IllegalArgumentException("Signing key and certificate public key are not pair");	   
	   
	   if(null == signatureType)
		  throw new IllegalArgumentException("Parameter signatureType is null");	
	   
	   if(null == destination)
          throw new IllegalArgumentException("Parameter destination is null");	   
	   
	   if(null == filesToSign)
          throw new IllegalArgumentException("Parameter filesToSign is null"); 
	   
	   if(0 == filesToSign.length)
          throw new IllegalArgumentException("Parameter filesToSign is empty"); 	 

	   // Two or more URIs with ENVELOPED are refused; a single URI is accepted with any type.
	   if( (filesToSign.length > 1) && (signatureType.equals(SignatureType.ENVELOPED)) ) 
          throw new IllegalArgumentException("Too big number of files to sign (ENVELOPED signature type supports only one file to sign)"); 
	   	   
	   SignableDataSource[] dataSources = new SignableDataSource[filesToSign.length];
	   boolean useReference = false;

   for(int i = 0; i < filesToSign.length; i++) {
	   
		   // Each URI becomes a plain file or URL source, since useReference stays false.
		   dataSources[i] = createDataSource(filesToSign[i], null, signatureType, null, false, false, useReference); 
	   
   }
	   
	   // One qualified signature covers every listed file.
	   signDocument(true, null ,certificate, key, destination, dataSources);    	   
   }


   /**
    * Qualified binary signing of a stream, with ENVELOPED refused as in signBinary.
    */
   @Override
   public void signBinaryQualified(InputStream dataToSign, X509Certificate certificate, PrivateKey key,  SignatureType signatureType, OutputStream destination) throws IOException, CodedException {
	   
	   if(null == dataToSign)
          throw new IllegalArgumentException("Parameter dataToSign is null");        
	   
	   if(null == certificate)
		  throw new IllegalArgumentException("Parameter certificate is null");	   
	   
	   if(null == key)
          throw new IllegalArgumentException("Parameter key is null");
	   
	   if(!KeyPairUtils.isKeyPair(key,certificate.getPublicKey()))
		   throw new IllegalArgumentException("Signing key and certificate public key are not pair");	   	   
	   
	   if(null == signatureType)
		  throw new IllegalArgumentException("Parameter signatureType is null");
	   
	   if(null == destination)
		  throw new IllegalArgumentException("Parameter destination is null");	   
	   
	   if(signatureType.equals(SignatureType.ENVELOPED))	   
	   {
		  throw new IllegalArgumentException("Can not create ENVELOPED signature of binary data");   
	   }
	   
	   // InputStreamDataSource named "DetachedReference" with binary set, signed with the
	   // qualified flag.
	   signDocument(true, null, certificate, key, destination, createDataSource(null, dataToSign, signatureType, null, true, false, false));  	   
   }
   
   /**
    * Podpisuje binarnie kwalifikowanym certyfikatem. 
	 * @param fileToSign Lokalizacja pliku, który ma zostać podpisany.
	 * @param certificate Kwalifikowany certyfikat, jaki zostanie użyty podczas podpisu.
	 * @param key Klucz prywatny, jakim zostanie dokonany podpis.
	 * @param signatureType Rodzaj podpisu XAdES.
	 * @param destination Obiekt klasy OutputStream, do którego zapisywany (dopisywany) będzie wynikowy podpis.
	 * @throws IOException
	 * @throws CodedException
    */
   @Override
   public void signBinaryQualified(URI fileToSign, X509Certificate certificate, PrivateKey key,  SignatureType signatureType, OutputStream destination) throws IOException, CodedException {
	   
	   // Qualified binary signing of data read from a URI.
	   if(null == fileToSign)
		 throw new IllegalArgumentException("Parameter fileToSign is null");        
	   
	   if(null == certificate)
		  throw new IllegalArgumentException("Parameter certificate is null");	   
	   
	   if(null == key)
           throw new IllegalArgumentException("Parameter key is null");
	   
	   if(!KeyPairUtils.isKeyPair(key,certificate.getPublicKey()))
		   throw new IllegalArgumentException("Signing key and certificate public key are not pair");	   	   
	   
	   if(null == signatureType)
		  throw new IllegalArgumentException("Parameter signatureType is null");
	   
	   if(null == destination)
		  throw new IllegalArgumentException("Parameter destination is null");	   
	   
	   if(signatureType.equals(SignatureType.ENVELOPED))	   
	   {
		  throw new IllegalArgumentException("Can not create ENVELOPED signature of binary data");   
	   }
	   
	   // The URI branch selects a file or URL source and marks it binary.
	   signDocument(true, null, certificate, key, destination, createDataSource(fileToSign, null, signatureType, null, true, false, false));  	   
   }    
   
   /**
    * Qualified binary signing of a stream with a URI-derived reference name.
    */
   @Override
   public void signBinaryQualified(InputStream dataToSign, URI fileToSign, X509Certificate certificate, PrivateKey key,  SignatureType signatureType, OutputStream destination) throws IOException, CodedException {

	   if(null == dataToSign)
		  throw new IllegalArgumentException("Parameter dataToSign is null");   
	   
	   if(null == fileToSign)
		 throw new IllegalArgumentException("Parameter fileToSign is null");        
	   
	   if(null == certificate)
		  throw new IllegalArgumentException("Parameter certificate is null");	   
	   
	   if(null == key)
           throw new IllegalArgumentException("Parameter key is null");
	   
	   if(!KeyPairUtils.isKeyPair(key,certificate.getPublicKey()))
		   throw new IllegalArgumentException("Signing key and certificate public key are not pair");	   
	   
	   if(null == signatureType)
		  throw new IllegalArgumentException("Parameter signatureType is null");
	   
	   if(null == destination)
		  throw new IllegalArgumentException("Parameter destination is null");	   
	   
	   if(signatureType.equals(SignatureType.ENVELOPED))	   
	   {
		  throw new IllegalArgumentException("Can not create ENVELOPED signature of binary data");   
	   }
	   
	   // Stream and URI both given, isReference false, so InputStreamDataSource with the
	   // URI-derived name and binary set.
	   signDocument(true, null, certificate, key, destination, createDataSource(fileToSign, dataToSign, signatureType, null, true, false, false));  	   
   }   
   
   /**
    * Qualified multi-file binary signing, with the same count checks as the non-qualified version.
    */
   @Override
   public void signBinaryQualified(X509Certificate certificate, PrivateKey key,  SignatureType signatureType, OutputStream destination, URI ... filesToSign) throws IOException, CodedException 
   {
	   if(null == certificate)
		  throw new IllegalArgumentException("Parameter certificate is null");	   
	   
	   if(null == key)
           throw new IllegalArgumentException("Parameter key is null");
	   
	   if(!KeyPairUtils.isKeyPair(key,certificate.getPublicKey()))
		   throw new IllegalArgumentException("Signing key and certificate public key are not pair");	   	   
	   
	   if(null == signatureType)
		  throw new IllegalArgumentException("Parameter signatureType is null");
	   
	   if(null == destination)
		  throw new IllegalArgumentException("Parameter destination is null");	   
	    
	   if(null == filesToSign)
          throw new IllegalArgumentException("Parameter filesToSign is null"); 
	   
	   if(0 == filesToSign.length)
          throw new IllegalArgumentException("Parameter filesToSign is empty"); 
	   
	   if( (filesToSign.length > 1) && (signatureType.equals(SignatureType.ENVELOPED)) ) 
          throw new IllegalArgumentException("Too big number of files to sign (ENVELOPED signature type supports only one file to sign)"); 
	   
	   SignableDataSource[] dataSources = new SignableDataSource[filesToSign.length];
	   
	   boolean useReference = false;
	   
	   // Each file source is marked binary and none is filtered.
	   for(int i = 0; i < filesToSign.length; i++)	   
		   dataSources[i] = createDataSource(filesToSign[i], null, signatureType, null, true, false, useReference); 	   
	   
		   // All files are covered by one qualified signature.
		   signDocument(true, null ,certificate, key, destination, dataSources);
   }     	
   
   /**
	 * Kontrasygnuje wszystkie podpisy w dokumencie XML.
	 * @param signature Strumień wejściowy z podpisanym dokumentem XML.
	 * @param certificate Certyfikat, jaki zostanie użyty podczas podpisu.
	 * @param key Klucz prywatny, jakim zostanie dokonany podpis.
	 * @param destination Obiekt klasy OutputStream, do którego zapisywany (dopisywany) będzie wynikowy podpis.
	 * @throws CodedException
	 */
   @Override
   public void counterSign(InputStream signature, X509Certificate certificate, PrivateKey key, OutputStream destination) throws CodedException {

	   // Countersigns every signature in the document; no id is taken, and IOException is not
	   // declared because addSignatureOptionalId throws only CodedException.
	   if(null == signature)
		  throw new IllegalArgumentException("Parameter signature is null");	   
	   
	   if(null == certificate)
		  throw new IllegalArgumentException("Parameter certificate is null");	   
	   
	   if(null == key)
          throw new IllegalArgumentException("Parameter key is null");
	   
	   if(!KeyPairUtils.isKeyPair(key,certificate.getPublicKey()))
		   throw new IllegalArgumentException("Signing key and certificate public key are not pair");
	   
	   if(null == destination)
		  throw new IllegalArgumentException("Parameter destination is null");	   
	   
	   LOG.debug("Kontrasygnowanie podpisu");  	  
	    
	   // A null id is what makes the helper call countersignAll instead of countersignById.
	   addSignatureOptionalId(false,signature, null, certificate, key, destination);	   
   }
   
   @Override
   public void counterSign(InputStream signature, String signatureId, X509Certificate certificate, PrivateKey key, OutputStream destination) throws CodedException {
	   
	   if(null == signature)
		   throw new IllegalArgumentException("Parameter signature is null");
	   
	   if(null == signatureId)
		  throw new IllegalArgumentException("Parameter signatureId is null");
	   
	   // The id is trimmed only for this test: "   " is rejected as empty, while " sig1 " passes
	   // and is forwarded with its spaces to countersignById.
	   if(signatureId.trim().equals(""))
		  throw new IllegalArgumentException("Parameter signatureId is empty");
	   
	   if(null == certificate)
		   throw new IllegalArgumentException("Parameter certificate is null");
	   
	   if(null == key)
           throw new IllegalArgumentException("Parameter key is null");
	   
	   if(!KeyPairUtils.isKeyPair(key,certificate.getPublicKey()))
		   throw new IllegalArgumentException("Signing key and certificate public key are not pair");
	   
	   if(null == destination)
		   throw new IllegalArgumentException("Parameter destination is null");	   	   
	   
	   LOG.debug("Kontrasygnowanie podpisu, sygnatura id: "+signatureId);
	   
	   // The id goes through unchanged, so the verifier must find a signature whose id matches it
	   // exactly.
	   addSignatureOptionalId(false,signature, signatureId, certificate, key, destination);	   	   
   }

   /**
    * Kontrasygnuje kwalifikowanym podpisem wszystkie podpisy w dokumencie XML.
    * @throws CodedException
    */
   @Override
   public void counterSignQualified(InputStream signature, X509Certificate certificate, PrivateKey key, OutputStream destination) throws CodedException {
      
	   // Qualified countersigning of every signature; the certificate is checked with the
	   // qualified flag before anything is written.
	   if(null == signature)
          throw new IllegalArgumentException("Parameter signature is null");	   
	   
	   if(null == certificate)
		  throw new IllegalArgumentException("Parameter certificate is null");	   
	   
	   if(null == key)
          throw new IllegalArgumentException("Parameter key is null");
	   
	   if(!KeyPairUtils.isKeyPair(key,certificate.getPublicKey()))
		   throw new IllegalArgumentException("Signing key and certificate public key are not pair");
	   
	   if(null == destination)
		  throw new IllegalArgumentException("Parameter destination is null");	   
	   
	   LOG.debug("Kontrasygnowanie kwalifikowane podpisu");  
	   
	   // A null id again selects countersignAll, now with the qualified flag.
	   addSignatureOptionalId(true,signature, null, certificate, key, destination);	   	   
	   
   }
   
   @Override
   public void counterSignQualified(InputStream signature, String signatureId, X509Certificate certificate, PrivateKey key, OutputStream destination) throws CodedException {
      
	   if(null == signature)
		   throw new IllegalArgumentException("Parameter signature is null");
	   
	   if(null == signatureId)
		  throw new IllegalArgumentException("Parameter signatureId is null");	   
	   
	   // Same blank-id rule as counterSign: whitespace-only ids are refused and others are passed
	   // untrimmed.
	   if(signatureId.trim().equals(""))
		  throw new IllegalArgumentException("Parameter signatureId is empty");
	   
	   if(null == certificate)
		   throw new IllegalArgumentException("Parameter certificate is null");
	   
	   if(null == key)
           throw new IllegalArgumentException("Parameter key is null");
	   
	   if(!KeyPairUtils.isKeyPair(key,certificate.getPublicKey()))
		   throw new IllegalArgumentException("Signing key and certificate public key are not pair");
	   
	   if(null == destination)
		   throw new IllegalArgumentException("Parameter destination is null");	   	   
	   
	   LOG.debug("Kontrasygnowanie podpisu, sygnatura id: "+signatureId);
	   
	   // Qualified countersigning of the one signature with this id.
	   addSignatureOptionalId(true,signature, signatureId, certificate, key, destination);
   }   
   
   /**
	 * Dopisuje nowy podpis do podpisanego dokumentu XML.
	 * @param signature Strumień wejściowy z podpisanym dokumentem XML.
	 * @param certificate Certyfikat, jaki zostanie użyty podczas podpisu.
	 * @param key Klucz prywatny, jakim zostanie dokonany podpis.
	 * @param destination Obiekt klasy OutputStream, do którego zapisywany (dopisywany) będzie wynikowy podpis.
	 * @throws IOException
	 * @throws CodedException
    */
   @Override
   public void addSignXML(InputStream signature, X509Certificate certificate, PrivateKey key, OutputStream destination)
           throws IOException, CodedException {

	  // Adds a signature to an existing XML signature document using "." as base directory and no
	  // extra sources.
	  if(null == signature)
		 throw new IllegalArgumentException("Parameter signature is null");	  
	  
	  if(null == certificate)
		 throw new IllegalArgumentException("Parameter certificate is null");
	  
	  if(null == key)
      throw new IllegalArgumentException("Parameter key is null");	  
	  
	  if(!KeyPairUtils.isKeyPair(key,certificate.getPublicKey()))
		   throw new IllegalArgumentException("Signing key and certificate public key are not pair");	  
	  
	  if(null == destination)
         throw new IllegalArgumentException("Parameter destination is null");	  
	  
      // An empty source array is passed on purpose, so the new signature is built only from the
      // parsed document and the base directory.
      addSignatureWithSources(false, signature, ".", certificate, key, destination, new SignableDataSource[0]);      
   }
 
   /**
    * Dopisuje nowy podpis do podpisanego dokumentu XML.
    * @param signature Strumień wejściowy z podpisanym dokumentem XML.
    * @param baseDir Katalog bazowy dla dołączonych podpisem plików.
    * @throws IOException
    * @throws CodedException
    */
   @Override
   public void addSignXML(InputStream signature, String baseDir, X509Certificate certificate, PrivateKey key, OutputStream destination)
           throws IOException, CodedException 
   {
	   if(null == signature)
		  throw new IllegalArgumentException("Parameter signature is null");
	   
	   // Variant with a caller base directory, used to resolve files the existing signature refers
	   // to.
	   if(null == baseDir)
		  throw new IllegalArgumentException("Parameter baseDir is null");	   
	   
	   if(null == certificate)
		  throw new IllegalArgumentException("Parameter certificate is null");
	   
	   if(null == key)
         throw new IllegalArgumentException("Parameter key is null");	  
	  
	  if(!KeyPairUtils.isKeyPair(key,certificate.getPublicKey()))
		   throw new IllegalArgumentException("Signing key and certificate public key are not pair");	   
	  
	  if(null == destination)
        throw new IllegalArgumentException("Parameter destination is null");
	   
      // Same call as the previous overload except for the base directory.
      addSignatureWithSources(false, signature, baseDir, certificate, key, destination,new SignableDataSource[0]);	   	   
   }   
      
	/**
	 * Dopisuje nowy podpis do podpisanego dokumentu XML, z podpisanymi danymi podanymi w osobnym strumieniu.
	 * @param signature Strumień wejściowy z podpisanym dokumentem XML.
	 * @param dataToSign Strumień z podpisanymi danymi.
	 * @param certificate Certyfikat, jaki zostanie użyty podczas podpisu.
	 * @param key Klucz prywatny, jakim zostanie dokonany podpis.
	 * @param destination Obiekt klasy OutputStream, do którego zapisywany (dopisywany) będzie wynikowy podpis.
	 * @throws IOException
	 * @throws CodedException
	 */
   @Override
   public void addSignXML(InputStream signature, InputStream dataToSign, X509Certificate certificate, PrivateKey key, OutputStream destination)
           throws IOException, CodedException {
	  	   
	   if(null == signature)
		  throw new IllegalArgumentException("Parameter signature is null");
	   
	   // The signed data arrives as a separate stream, for documents whose data lies outside the
	   // signature file.
	   if(null == dataToSign)
		  throw new IllegalArgumentException("Parameter dataToSign is null");	   
	   
	   if(null == certificate)
		  throw new IllegalArgumentException("Parameter certificate is null");
	   
	   if(null == key)
         throw new IllegalArgumentException("Parameter key is null");	  
	  
	  if(!KeyPairUtils.isKeyPair(key,certificate.getPublicKey()))
		   throw new IllegalArgumentException("Signing key and certificate public key are not pair");	   
	  
	  if(null == destination)
        throw new IllegalArgumentException("Parameter destination is null");	   	  
		  
      // The data stream is wrapped as SignatureReferenceDataSource with an empty name, the
      // name-first constructor shape also used on the verification path of createDataSource.
      SignableDataSource dataSource = new SignatureReferenceDataSource("" , dataToSign);      

	  // The single source goes through the varargs parameter with "." as base directory.
	  addSignatureWithSources(false, signature, ".", certificate, key, destination, dataSource);
   }
   
   /**
	 * Dopisuje nowy podpis do podpisanego dokumentu XML z użyciem podanych źródeł danych.
    * @param signature Strumień wejściowy z podpisanym dokumentem XML.
    * @throws IOException
    * @throws CodedException
    */   
   @Override
   public void addSignXML(InputStream signature, X509Certificate certificate, PrivateKey key, OutputStream destination,
                          SignableDataSource ... dataSources) throws IOException, CodedException {
	   
	   if(null == signature)
          throw new IllegalArgumentException("Parameter signature is null");
	   	   
	   if(null == certificate)
		  throw new IllegalArgumentException("Parameter certificate is null");
	   
	   if(null == key)
         throw new IllegalArgumentException("Parameter key is null");	  
	  
	  if(!KeyPairUtils.isKeyPair(key,certificate.getPublicKey()))
		   throw new IllegalArgumentException("Signing key and certificate public key are not pair");	   
	  
	  if(null == destination)
        throw new IllegalArgumentException("Parameter destination is null");	   
	  
	  // Caller sources are passed as given, with "." as base directory.
	  addSignatureWithSources(false, signature, ".", certificate, key, destination, dataSources);
   }
     
   @Override
   public void addSignXML(InputStream signature, String baseDir, X509Certificate certificate, PrivateKey key, OutputStream destination,
                          SignableDataSource ... dataSources) throws IOException, CodedException {
	  
	   if(null == signature)
          throw new IllegalArgumentException("Parameter signature is null");
	   
	   if(null == baseDir)
          throw new IllegalArgumentException("Parameter baseDir is null");	   	   
	   
	   if(null == certificate)
		  throw new IllegalArgumentException("Parameter certificate is null");
	   
	   if(null == key)
         throw new IllegalArgumentException("Parameter key is null");	  
	  
	  if(!KeyPairUtils.isKeyPair(key,certificate.getPublicKey()))
		   throw new IllegalArgumentException("Signing key and certificate public key are not pair");	   
	  
	  if(null == destination)
        throw new IllegalArgumentException("Parameter destination is null");	   
	  
	  // Caller sources plus a caller base directory.
	  addSignatureWithSources(false, signature, baseDir, certificate, key, destination, dataSources);	  
   }
   
   /**
    * Dopisuje nowy podpis do dokumentu z podpisanymi danymi binarnymi.
    * @throws IOException
    * @throws CodedException
    */
   @Override
   public void addSignBinary(InputStream signature, X509Certificate certificate,PrivateKey key, OutputStream destination)
           throws IOException, CodedException {
	  
	   // Binary counterpart of addSignXML; the helper call is identical, so the same parsing and
	   // signing path runs for binary-signed documents.
	   if(null == signature)
          throw new IllegalArgumentException("Parameter signature is null");

	   if(null == certificate)
		  throw new IllegalArgumentException("Parameter certificate is null");
	   
	   if(null == key)
         throw new IllegalArgumentException("Parameter key is null");	  
	  
	  if(!KeyPairUtils.isKeyPair(key,certificate.getPublicKey()))
		   throw new IllegalArgumentException("Signing key and certificate public key are not pair");	   
	  
	  if(null == destination)
        throw new IllegalArgumentException("Parameter destination is null");	   
	  
	  // No sources and "." as base directory, as in addSignXML(signature, certificate, key,
	  // destination).
	  addSignatureWithSources(false, signature, ".", certificate, key, destination,new SignableDataSource[0]);      
	   
   }
   
   @Override
   public void addSignBinary(InputStream signature, String baseDir, X509Certificate certificate, PrivateKey key, OutputStream destination)
           throws IOException, CodedException {
	  
	   if(null == signature)
          throw new IllegalArgumentException("Parameter signature is null");
	   
	   if(null == baseDir)
          throw new IllegalArgumentException("Parameter baseDir is null");	   	   
	   
	   if(null == certificate)
		  throw new IllegalArgumentException("Parameter certificate is null");
	   
	   if(null == key)
         throw new IllegalArgumentException("Parameter key is null");	  
	  
	  if(!KeyPairUtils.isKeyPair(key,certificate.getPublicKey()))
		   throw new IllegalArgumentException("Signing key and certificate public key are not pair");	   
	  
	  if(null == destination)
        throw new IllegalArgumentException("Parameter destination is null");	   	   

      // Same empty-source call, with the caller's base directory.
      addSignatureWithSources(false, signature, baseDir, certificate, key, destination,new SignableDataSource[0]);      
   }   
   
	/**
	 * Dopisuje nowy podpis do dokumentu, z podpisanymi danymi binarnymi podanymi w osobnym strumieniu.
	 * @param signature Strumień wejściowy z podpisanym dokumentem XML.
	 * @param dataToSign Strumień z podpisanymi danymi.
	 * @param certificate Certyfikat, jaki zostanie użyty podczas podpisu.
	 * @param key Klucz prywatny, jakim zostanie dokonany podpis.
	 * @param destination Obiekt klasy OutputStream, do którego zapisywany (dopisywany) będzie wynikowy podpis.
	 * @throws IOException
	 * @throws CodedException
	 */   
   @Override
   public void addSignBinary(InputStream signature,  InputStream dataToSign, X509Certificate certificate, PrivateKey key, OutputStream destination)
           throws IOException, CodedException {

	   if(null == signature)
          throw new IllegalArgumentException("Parameter signature is null");
	   
	   if(null == dataToSign)
		  throw new IllegalArgumentException("Parameter dataToSign is null");	   
	   
	   if(null == certificate)
		  throw new IllegalArgumentException("Parameter certificate is null");
	   
	   if(null == key)
         throw new IllegalArgumentException("Parameter key is null");	  
	  
	  if(!KeyPairUtils.isKeyPair(key,certificate.getPublicKey()))
		   throw new IllegalArgumentException("Signing key and certificate public key are not pair");	   
	  
	  if(null == destination)
        throw new IllegalArgumentException("Parameter destination is null");	   	  
	   
      // The separate binary data stream is wrapped exactly as in addSignXML, in
      // SignatureReferenceDataSource with an empty name.
      SignableDataSource dataSource = new SignatureReferenceDataSource("" , dataToSign);

      addSignatureWithSources(false, signature, ".", certificate, key, destination, dataSource);      
       
   }
   
   @Override
   public void addSignBinary(InputStream signature, X509Certificate certificate, PrivateKey key, OutputStream destination,
                             SignableDataSource ... dataSources) throws IOException, CodedException {
	   
	   if(null == signature)
          throw new IllegalArgumentException("Parameter signature is null");
	   
	   if(null == certificate)
		  throw new IllegalArgumentException("Parameter certificate is null");
	   
	   if(null == key)
         throw new IllegalArgumentException("Parameter key is null");	  
	  
	  if(!KeyPairUtils.isKeyPair(key,certificate.getPublicKey()))
		   throw new IllegalArgumentException("Signing key and certificate public key are not pair");	   
	  
	  if(null == destination)
        throw new IllegalArgumentException("Parameter destination is null");	   	  
	   
	  // Caller sources and "." as base directory, forwarded unchanged.
	  addSignatureWithSources(false, signature, ".", certificate, key, destination, dataSources);
   }
   
   @Override
   public void addSignBinary(InputStream signature, String baseDir, X509Certificate certificate, PrivateKey key, OutputStream destination,
                             SignableDataSource ... dataSources) throws IOException, CodedException {
	   
	   if(null == signature)
          throw new IllegalArgumentException("Parameter signature is null");
	   
	   if(null == baseDir)
          throw new IllegalArgumentException("Parameter baseDir is null");	   	   
	   
	   if(null == certificate)
		  throw new IllegalArgumentException("Parameter certificate is null");
	   
	   if(null == key)
         throw new IllegalArgumentException("Parameter key is null");	  
	  
	  if(!KeyPairUtils.isKeyPair(key,certificate.getPublicKey()))
		   throw new IllegalArgumentException("Signing key and certificate public key are not pair");	   
	  
	  if(null == destination)
        throw new IllegalArgumentException("Parameter destination is null");	   	  
	   
	  // Caller sources and base directory, forwarded unchanged.
	  addSignatureWithSources(false, signature, baseDir, certificate, key, destination, dataSources);
   }
   
   /**
    * Dopisuje nowy kwalifikowany podpis do podpisanego dokumentu XML.
    * @param signature Strumień wejściowy z podpisanym dokumentem XML.
    * @param certificate Certyfikat, jaki zostanie użyty podczas podpisu.
    * @param key Klucz prywatny, jakim zostanie dokonany podpis.
    * @param destination Obiekt klasy OutputStream, do którego zapisywany (dopisywany) będzie wynikowy podpis.
    */
   @Override
   public void addSignXMLQualified(InputStream signature, X509Certificate certificate, PrivateKey key, OutputStream destination) 
           throws IOException, CodedException 
   {
	   // Qualified variant of adding a signature to an XML document without extra sources.
	   if(null == signature)
		  throw new IllegalArgumentException("Parameter signature is null");	  
	  
	  if(null == certificate)
		 throw new IllegalArgumentException("Parameter certificate is null");
	  
	  if(null == key)
      throw new IllegalArgumentException("Parameter key is null");	  
	  
	  if(!KeyPairUtils.isKeyPair(key,certificate.getPublicKey()))
		   throw new IllegalArgumentException("Signing key and certificate public key are not pair");	  
	  
	  if(null == destination)
         throw new IllegalArgumentException("Parameter destination is null");
      
      // The qualified flag reaches both the certificate policy check and addEquivalentSignature.
      addSignatureWithSources(true, signature, ".", certificate, key, destination, new SignableDataSource[0]); 	   
   }   
   
   /**
    * Dopisuje nowy kwalifikowany podpis do podpisanego dokumentu XML.
    * @param signature Strumień wejściowy z podpisanym dokumentem XML.
    * @param baseDir Katalog bazowy dla dołączonych podpisem plików.
    * @param certificate Kwalifikowany certyfikat, jaki zostanie użyty podczas podpisu.
    * @param key Klucz prywatny, jakim zostanie dokonany podpis.
    * @param destination Obiekt klasy OutputStream, do którego zapisywany (dopisywany) będzie wynikowy podpis.
    */
   @Override
   public void addSignXMLQualified(InputStream signature, String baseDir, X509Certificate certificate, PrivateKey key, OutputStream destination) 
           throws IOException, CodedException 
   {
	   if(null == signature)
		  throw new IllegalArgumentException("Parameter signature is null");	   
	   
	   if(null == baseDir)
		  throw new IllegalArgumentException("Parameter baseDir is null");	   	   
	   
	   if(null == certificate)
		  throw new IllegalArgumentException("Parameter certificate is null");
	   
	   if(null == key)
         throw new IllegalArgumentException("Parameter key is null");	  
	  
	  if(!KeyPairUtils.isKeyPair(key,certificate.getPublicKey()))
		   throw new IllegalArgumentException("Signing key and certificate public key are not pair");	   
	  
	  if(null == destination)
        throw new IllegalArgumentException("Parameter destination is null");	   	   

      // Qualified, with the caller's base directory and an empty source array.
      addSignatureWithSources(true, signature, baseDir, certificate, key, destination,new SignableDataSource[0]);      
   }
	
	/**
	 * Dopisuje nowy kwalifikowany podpis do podpisanego dokumentu XML, z podpisanymi danymi podanymi w osobnym strumieniu.
	 * @param signature Strumień wejściowy z podpisanym dokumentem XML.
	 * @param dataToSign Strumień z podpisanymi danymi.
	 * @param certificate Kwalifikowany certyfikat, jaki zostanie użyty podczas podpisu.
	 * @param key Klucz prywatny, jakim zostanie dokonany podpis.
	 * @param destination Obiekt klasy OutputStream, do którego zapisywany (dopisywany) będzie wynikowy podpis.
	 * @throws IOException
	 * @throws CodedException
	 */
	@Override
	public void addSignXMLQualified(InputStream signature, InputStream dataToSign, X509Certificate certificate, PrivateKey key,
			                        OutputStream destination) throws IOException, CodedException 
  {
	   if(null == signature)
		  throw new IllegalArgumentException("Parameter signature is null");
	   
	   if(null == dataToSign)
		  throw new IllegalArgumentException("Parameter dataToSign is null");	   
	   
	   if(null == certificate)
		  throw new IllegalArgumentException("Parameter certificate is null");
	   
	   if(null == key)
         throw new IllegalArgumentException("Parameter key is null");	  
	  
	  if(!KeyPairUtils.isKeyPair(key,certificate.getPublicKey()))
		   throw new IllegalArgumentException("Signing key and certificate public key are not pair");	   
	  
	  if(null == destination)
        throw new IllegalArgumentException("Parameter destination is null");	   	  
	   
	  // Qualified addition with the separate data stream wrapped as SignatureReferenceDataSource
	  // under an empty name.
	  SignableDataSource dataSource = new SignatureReferenceDataSource("" , dataToSign);

	  addSignatureWithSources(true, signature, ".", certificate, key, destination, dataSource);	   	   
   }   
		   
   /**
    * Dopisuje nowy kwalifikowany podpis do podpisanego dokumentu XML z użyciem podanych źródeł danych.
    * @param signature Strumień wejściowy z podpisanym dokumentem XML.
    * @param certificate Certyfikat, jaki zostanie użyty podczas podpisu.
    * @param key Klucz prywatny, jakim zostanie dokonany podpis.
    * @param destination Obiekt klasy OutputStream, do którego zapisywany (dopisywany) będzie wynikowy podpis.
    * @param dataSources Źródła danych użyte podczas podpisu.
    * @throws IOException
    * @throws CodedException
    */
   @Override
   public void addSignXMLQualified(InputStream signature, X509Certificate certificate, PrivateKey key, OutputStream destination,
                                   SignableDataSource ... dataSources) throws IOException, CodedException 
   {
	   if(null == signature)
          throw new IllegalArgumentException("Parameter signature is null");
       
	   if(null == certificate)
		  throw new IllegalArgumentException("Parameter certificate is null");
	   
	   if(null == key)
         throw new IllegalArgumentException("Parameter key is null");	  
	  
	  if(!KeyPairUtils.isKeyPair(key,certificate.getPublicKey()))
		   throw new IllegalArgumentException("Signing key and certificate public key are not pair");	   
	  
	  if(null == destination)
        throw new IllegalArgumentException("Parameter destination is null");	   
	  
	  // Qualified addition with caller sources and "." as base directory.
	  addSignatureWithSources(true, signature, ".", certificate, key, destination, dataSources);
   }   
	   
   @Override
   public void addSignXMLQualified(InputStream signature, String baseDir, X509Certificate certificate, PrivateKey key,OutputStream destination,
		                           SignableDataSource ... dataSources) throws IOException, CodedException {
		  
	   if(null == signature)
          throw new IllegalArgumentException("Parameter signature is null");
	   
	   if(null == baseDir)
          throw new IllegalArgumentException("Parameter baseDir is null");	   	   
	   
	   if(null == certificate)
		  throw new IllegalArgumentException("Parameter certificate is null");
	   
	   if(null == key)
         throw new IllegalArgumentException("Parameter key is null");	  
	  
	  if(!KeyPairUtils.isKeyPair(key,certificate.getPublicKey()))
		   throw new IllegalArgumentException("Signing key and certificate public key are not pair");	   
	  
	  if(null == destination)
        throw new IllegalArgumentException("Parameter destination is null");	   
	  
	  // Qualified addition with caller sources and base directory.
	  addSignatureWithSources(true,signature, baseDir, certificate, key, destination, dataSources);  
   }     
   
   /**
    * Dopisuje nowy kwalifikowany podpis do dokumentu z podpisanymi danymi binarnymi.
    * @param signature Strumień wejściowy z podpisanym dokumentem XML.
    * @param certificate Kwalifikowany certyfikat, jaki zostanie użyty podczas podpisu.
    * @param key Klucz prywatny, jakim zostanie dokonany podpis.
    * @param destination Obiekt klasy OutputStream, do którego zapisywany (dopisywany) będzie wynikowy podpis.
    * @throws IOException
    * @throws CodedException
    */
   @Override
   public void addSignBinaryQualified(InputStream signature, X509Certificate certificate, PrivateKey key, OutputStream destination)
           throws IOException, CodedException {
	  
	   if(null == signature)
          throw new IllegalArgumentException("Parameter signature is null");

	   if(null == certificate)
		  throw new IllegalArgumentException("Parameter certificate is null");
	   
	   if(null == key)
         throw new IllegalArgumentException("Parameter key is null");	  
	  
	  if(!KeyPairUtils.isKeyPair(key,certificate.getPublicKey()))
		   throw new IllegalArgumentException("Signing key and certificate public key are not pair");	   
	  
	  if(null == destination)
        throw new IllegalArgumentException("Parameter destination is null");	   	  
	  
	  // Qualified addition to a binary-signed document, with no sources and "." as base directory.
	  addSignatureWithSources(true, signature, ".", certificate,key,destination, new SignableDataSource[0]);
   }
	   
   /**
	 * Dopisuje nowy kwalifikowany podpis do dokumentu z podpisanymi danymi binarnymi.
    * @param signature Strumień wejściowy z podpisanym dokumentem XML.
    * @param baseDir Katalog bazowy dla dołączonych podpisem plików.
    * @param certificate Certyfikat, jaki zostanie użyty podczas podpisu.
    * @param key Klucz prywatny, jakim zostanie dokonany podpis.
    * @param destination Obiekt klasy OutputStream, do którego zapisywany (dopisywany) będzie wynikowy podpis.
    */
   @Override
   public void addSignBinaryQualified(InputStream signature, String baseDir, X509Certificate certificate, PrivateKey key, OutputStream destination)
           throws IOException, CodedException 
   {
	   if(null == signature)
          throw new IllegalArgumentException("Parameter signature is null");
	   
	   if(null == baseDir)
          throw new IllegalArgumentException("Parameter baseDir is null");	   	   
	   
	   if(null == certificate)
		  throw new IllegalArgumentException("Parameter certificate is null");
	   
	   if(null == key)
         throw new IllegalArgumentException("Parameter key is null");	  
	  
	  if(!KeyPairUtils.isKeyPair(key,certificate.getPublicKey()))
		   throw new IllegalArgumentException("Signing key and certificate public key are not pair");	   
	  
	  if(null == destination)
        throw new IllegalArgumentException("Parameter destination is null");	   	   

      // As above, with the caller's base directory.
      addSignatureWithSources(true, signature, baseDir, certificate, key, destination, new SignableDataSource[0]);      
   }
  
   /**
	 * Dopisuje nowy kwalifikowany podpis do dokumentu, z podpisanymi danymi binarnymi podanymi w osobnym strumieniu.
	 * @param signature Strumień wejściowy z podpisanym dokumentem XML.
	 * @param dataToSign Strumień z podpisanymi danymi.
	 * @param certificate Kwalifikowany certyfikat, jaki zostanie użyty podczas podpisu.
	 * @param key Klucz prywatny, jakim zostanie dokonany podpis.
	 * @param destination Obiekt klasy OutputStream, do którego zapisywany (dopisywany) będzie wynikowy podpis.
	 * @throws IOException
	 * @throws CodedException
	 */   
	@Override
	public void addSignBinaryQualified(InputStream signature,  InputStream dataToSign, X509Certificate certificate, PrivateKey key, OutputStream destination)
           throws IOException, CodedException {

	   if(null == signature)
          throw new IllegalArgumentException("Parameter signature is null");
	   
	   if(null == dataToSign)
		  throw new IllegalArgumentException("Parameter dataToSign is null");	   
	   
	   if(null == certificate)
		  throw new IllegalArgumentException("Parameter certificate is null");
	   
	   if(null == key)
         throw new IllegalArgumentException("Parameter key is null");	  
	  
	  if(!KeyPairUtils.isKeyPair(key,certificate.getPublicKey()))
		   throw new IllegalArgumentException("Signing key and certificate public key are not pair");	   
	  
	  if(null == destination)
        throw new IllegalArgumentException("Parameter destination is null");	   	  
	   
	  // Qualified addition with the binary data stream wrapped in a SignatureReferenceDataSource
	  // named "".
	  SignableDataSource dataSource = new SignatureReferenceDataSource("" , dataToSign);

	  addSignatureWithSources(true, signature, ".", certificate, key, destination, dataSource);       
   }
   
   /**
    * Dopisuje nowy kwalifikowany podpis do dokumentu z użyciem podanych źródeł danych.
    */
   @Override
   public void addSignBinaryQualified(InputStream signature, X509Certificate certificate,  PrivateKey key, OutputStream destination,
           						      SignableDataSource ... dataSources) throws IOException, CodedException 
   {
	   if(null == signature)
          throw new IllegalArgumentException("Parameter signature is null");
	   
	   if(null == certificate)
		  throw new IllegalArgumentException("Parameter certificate is null");
	   
	   if(null == key)
         throw new IllegalArgumentException("Parameter key is null");	  
	  
	  if(!KeyPairUtils.isKeyPair(key,certificate.getPublicKey()))
		   throw new IllegalArgumentException("Signing key and certificate public key are not pair");	   
	  
	  if(null == destination)
        throw new IllegalArgumentException("Parameter destination is null");	   	  
	   
	  // Qualified addition with caller sources, forwarded as given.
	  addSignatureWithSources(true, signature, ".", certificate, key, destination, dataSources);
   }  
   
   @Override
   public void addSignBinaryQualified(InputStream signature,  String baseDir, X509Certificate certificate, PrivateKey key, OutputStream destination,
	                                  SignableDataSource ... dataSources) throws IOException, CodedException 
   {
	   if(null == signature)
          throw new IllegalArgumentException("Parameter signature is null");
	   
	   if(null == baseDir)
          throw new IllegalArgumentException("Parameter baseDir is null");	   	   
	   
	   if(null == certificate)
		  throw new IllegalArgumentException("Parameter certificate is null");
	   
	   if(null == key)
         throw new IllegalArgumentException("Parameter key is null");	  
	  
	  if(!KeyPairUtils.isKeyPair(key,certificate.getPublicKey()))
		   throw new IllegalArgumentException("Signing key and certificate public key are not pair");	   
	  
	  if(null == destination)
        throw new IllegalArgumentException("Parameter destination is null");	   	  
	   
	  // Qualified addition with caller sources and base directory.
	  addSignatureWithSources(true, signature, baseDir, certificate, key, destination, dataSources);  
   }   


   	/**
	 * Weryfikuje podpis dołączony.
	 * @param signature Strumień zawierający podpisany dokument XML, który ma zostać zweryfikowany.
	 * @throws CodedException
	 */
   @Override
   public void validate(InputStream signature) throws IOException, CodedException {
	   
	   // Validates every signature with "." as base directory; no verification policy is loaded
	   // and no output is written.
	   if(null == signature)
		  throw new IllegalArgumentException("Parameter signature is null");
	   
	   // No sources are listed, so verifyWithSources receives an empty array and the signed data
	   // must be reachable from the document itself.
	   verifyWithSources(null, signature, ".");
   }
  
   @Override
   public void validate(InputStream signature, String baseDir) throws IOException, CodedException {
	   
	   if(null == signature)
		  throw new IllegalArgumentException("Parameter signature is null");
       
       if(null == baseDir)
           throw new IllegalArgumentException("Parameter baseDir is null");
	   
	   // Same as validate(signature), but relative references resolve against baseDir.
	   verifyWithSources(null, signature, baseDir);
   }   
   
   

/**
 * Weryfikuje podpis odłączony musimy podać osobno strumień z dokumentem sygnowanym
 */
@Override
public void validate(InputStream signature, InputStream signedData) throws IOException, CodedException {
	   
  // Detached validation of every signature against data given as a separate stream.
  if(null == signature)
	throw new IllegalArgumentException("Parameter signature is null");
  
  if(null == signedData)
    throw new IllegalArgumentException("Parameter signedData is null");
    
  // verifyDetached decides from the number of signatures in the document whether the data is
  // wrapped as a reference source or a plain stream source.
  verifyDetached(null, signature, ".",signedData); 
   
}

/**
 * Weryfikuje podpis odłączony musimy podać osobno strumień z dokumentem sygnowanym lokalizacja do plikow
 */
@Override
public void validate(InputStream signature, InputStream signedData, String baseDir) throws IOException, CodedException {
  if(signature == null)
	throw new IllegalArgumentException("Parameter signature is null");
  
  if(null == signedData)
    throw new IllegalArgumentException("Parameter signedData is null");
  
  if(null == baseDir)
      throw new IllegalArgumentException("Parameter baseDir is null");
  
  // Logs before delegating, so the debug log shows the start of validation even when the verifier
  // then fails.
  LOG.debug("Walidacja podpisu");
  verifyDetached(null, signature, baseDir, signedData);
}

@Override
public void validate(String signatureId,InputStream signature) throws IOException, CodedException {

   if(null == signatureId)
   throw new IllegalArgumentException("Parameter signatureId is null");
 
 // An id made only of whitespace is refused; otherwise the id is passed as given.
 if(signatureId.trim().equals(""))
   throw new IllegalArgumentException("Parameter signatureId is empty");
 
 if(null == signature)
   throw new IllegalArgumentException("Parameter signature is null");
 // One signature, found by id, is validated with "." as base directory and no extra sources.
 verifyWithSources(signatureId,signature, ".");
}
  
@Override
public void validate(String signatureId,InputStream signature, String baseDir) throws IOException, CodedException {
 
 if(null == signatureId)
    throw new IllegalArgumentException("Parameter signatureId is null");
  
  if(signatureId.trim().equals(""))
    throw new IllegalArgumentException("Parameter signatureId is empty");
  
  if(null == signature)
    throw new IllegalArgumentException("Parameter signature is null");
  
  if(null == baseDir)
      throw new IllegalArgumentException("Parameter baseDir is null");
 // Validation by id with a caller base directory.
 verifyWithSources(signatureId,signature, baseDir);
}
  
@Override
public void validate(String signatureId,InputStream signature, InputStream signedData) throws IOException, CodedException {

   if(null == signatureId)
      throw new IllegalArgumentException("Parameter signatureId is null");
    
    if(signatureId.trim().equals(""))
      throw new IllegalArgumentException("Parameter signatureId is empty");
    
    if(null == signature)
      throw new IllegalArgumentException("Parameter signature is null");
    
    if(null == signedData)
      throw new IllegalArgumentException("Parameter signedData is null");
    
  // Detached validation of one signature: verifyDetached hands it a one-element source array.
  verifyDetached(signatureId, signature, ".", signedData);
}
  
@Override
public void validate(String signatureId, InputStream signature, InputStream signedData, String baseDir) throws IOException,CodedException {
 
  if(null == signatureId)
    throw new IllegalArgumentException("Parameter signatureId is null");
  
  if(signatureId.trim().equals(""))
    throw new IllegalArgumentException("Parameter signatureId is empty");
  
  if(null == signature)
      throw new IllegalArgumentException("Parameter signature is null");

 if(null == signedData)
    throw new IllegalArgumentException("Parameter signedData is null");
 
 if(null == baseDir)
   throw new IllegalArgumentException("Parameter baseDir is null");
 
 // The id is logged before delegating, so a failure can be matched to the signature that was
 // requested.
 LOG.debug("Walidacja podpisu, sygnatura id: "+signatureId);
  // Detached validation by id with a caller base directory.
  verifyDetached(signatureId, signature, baseDir,signedData);
}

/**
 * Weryfikuje plik jako overlapping lub external w odpowiednim formacie
 */
@Override
public void verify(InputStream signature, ValidationDataFormat validationDataFormat, OutputStream stream) throws IOException, CodedException {
 
// Verification in a given format with no sources, no id and "." as base directory.
if(null == signature)
   throw new IllegalArgumentException("Parameter signature is null");


 if(null == validationDataFormat)
   throw new IllegalArgumentException("Parameter validationDataFormat is null");
 
 if(null == stream)
         throw new IllegalArgumentException("Parameter destination is null");
 
 // No varargs are given, so verifyWithFormatAndSources receives an empty source array.
 verifyWithFormatAndSources(null, signature,".",validationDataFormat,false,stream);
}
 

@Override
public void verify(String signatureId, InputStream signature, ValidationDataFormat validationDataFormat, OutputStream stream) throws IOException, CodedException {
 
 if(null == signatureId)
   throw new IllegalArgumentException("Parameter signatureId is null");
  
  if(null == signature)
   throw new IllegalArgumentException("Parameter signature is null");
  
  if(null == validationDataFormat)
   throw new IllegalArgumentException("Parameter validationDataFormat is null");

   // Single-signature calls refuse XADES_A and every format whose level is above it.
   if(validationDataFormat.getLevel() >= ValidationDataFormat.XADES_A.getLevel())
   throw new IllegalArgumentException("XAdES-A validation data format is not respective for single signature verification");
   
   if(null == stream)
          throw new IllegalArgumentException("Parameter destination is null");
  
  // Verifies one signature by id with no extra sources.
  verifyWithFormatAndSources(signatureId, signature,".",validationDataFormat,false,stream);
}   

@Override
public void verify(InputStream signature, String baseDir, ValidationDataFormat validationDataFormat, OutputStream stream) throws IOException, CodedException {
 
 if(null == signature)
   throw new IllegalArgumentException("Parameter signature is null");

 if(null == baseDir)
         throw new IllegalArgumentException("Parameter baseDir is null");
 
 if(null == validationDataFormat)
   throw new IllegalArgumentException("Parameter validationDataFormat is null");
 
 if(null == stream)
         throw new IllegalArgumentException("Parameter destination is null");
 
 // All signatures, caller base directory, no sources.
 verifyWithFormatAndSources(null, signature,baseDir,validationDataFormat,false,stream);
}  

@Override
public void verify(String signatureId, InputStream signature, String baseDir, ValidationDataFormat validationDataFormat, OutputStream stream) throws IOException, CodedException {
 
 if(null == signatureId)
   throw new IllegalArgumentException("Parameter signatureId is null");
  
  if(null == signature)
   throw new IllegalArgumentException("Parameter signature is null");

  if(null == baseDir)
   throw new IllegalArgumentException("Parameter baseDir is null");  
  
  if(null == validationDataFormat)
   throw new IllegalArgumentException("Parameter validationDataFormat is null");

   if(validationDataFormat.getLevel() >= ValidationDataFormat.XADES_A.getLevel())
   throw new IllegalArgumentException("XAdES-A validation data format is not respective for single signature verification");
   
   if(null == stream)
          throw new IllegalArgumentException("Parameter destination is null");
  
  // One signature by id, caller base directory, with the same format level limit checked above.
  verifyWithFormatAndSources(signatureId, signature,baseDir,validationDataFormat,false,stream);
}  

@Override
public void verify(InputStream signature, InputStream signedData, ValidationDataFormat validationDataFormat, OutputStream stream) throws IOException,CodedException {
 
 if(null == signature)
   throw new IllegalArgumentException("Parameter signature is null");

    if(null == signedData)
      throw new IllegalArgumentException("Parameter signedData is null");
    
    if(null == validationDataFormat)
   throw new IllegalArgumentException("Parameter validationDataFormat is null");
    
    if(null == stream)
      throw new IllegalArgumentException("Parameter destination is null");
    
    // The separate data stream sends this call through verifyWithFormat, where the signature count
    // and the XADES_A format decide the source class.
    verifyWithFormat(null,signature,".",validationDataFormat,false,stream,signedData);
}
 
 @Override
 public void verify(String signatureId, InputStream signature, InputStream signedData, ValidationDataFormat validationDataFormat, OutputStream stream) throws IOException,CodedException {
 
  if(null == signatureId)
    throw new IllegalArgumentException("Parameter signatureId is null");
  
  if(null == signature)
    throw new IllegalArgumentException("Parameter signature is null");

  if(null == signedData)
    throw new IllegalArgumentException("Parameter signedData is null");
  
  if(null == validationDataFormat)
     throw new IllegalArgumentException("Parameter validationDataFormat is null");

  // The level limit keeps XADES_A out of this call, so for a document with exactly one signature
  // the data becomes InputStreamDataSource.
  if(validationDataFormat.getLevel() >= ValidationDataFormat.XADES_A.getLevel())
    throw new IllegalArgumentException("XAdES-A validation data format is not respective for single signature verification");	      
  
  if(null == stream)
    throw new IllegalArgumentException("Parameter destination is null");	   
  
  // One signature by id, with the separate data stream and "." as base directory.
  verifyWithFormat(signatureId,signature,".",validationDataFormat,false,stream,signedData);
}   

 @Override
 public void verify(InputStream signature, InputStream signedData, String baseDir, ValidationDataFormat validationDataFormat, OutputStream stream) throws IOException,CodedException {

     if(null == signature)
   throw new IllegalArgumentException("Parameter signature is null");
    
    if(null == signedData)
      throw new IllegalArgumentException("Parameter signedData is null");
    
     if(null == baseDir)
         throw new IllegalArgumentException("Parameter baseDir is null");
     
    if(null == validationDataFormat)
   throw new IllegalArgumentException("Parameter validationDataFormat is null");
    
    if(null == stream)
      throw new IllegalArgumentException("Parameter destination is null");	   
     
     // All signatures, separate data stream and caller base directory.
     verifyWithFormat(null,signature,baseDir,validationDataFormat,false,stream,signedData);
 }
 
 
 
 /**
  * Weryfikuje plik jako overlapping lub external w odpowiednim formacie
  */
 @Override
 public void verifyQualified(InputStream signature, ValidationDataFormat validationDataFormat, OutputStream stream) throws IOException, CodedException {
  
 // Qualified verification in a given format with no sources; the qualified default verification
 // policy is loaded.
 if(null == signature)
   throw new IllegalArgumentException("Parameter signature is null");


  if(null == validationDataFormat)
    throw new IllegalArgumentException("Parameter validationDataFormat is null");
  
  if(null == stream)
          throw new IllegalArgumentException("Parameter destination is null");
  
  // The qualified flag selects QUALIFIED_VERIFICATION_POLICY_PATH inside
  // verifyWithFormatAndSources.
  verifyWithFormatAndSources(null, signature,".",validationDataFormat,true,stream);
 }
 

 @Override
 public void verifyQualified(String signatureId, InputStream signature, ValidationDataFormat validationDataFormat, OutputStream stream) throws IOException, CodedException {
 
  if(null == signatureId)
    throw new IllegalArgumentException("Parameter signatureId is null");
  
  if(null == signature)
    throw new IllegalArgumentException("Parameter signature is null");
  
  if(null == validationDataFormat)
    throw new IllegalArgumentException("Parameter validationDataFormat is null");
    
  // The same XADES_A limit applies to qualified single-signature verification.
  if(validationDataFormat.getLevel() >= ValidationDataFormat.XADES_A.getLevel())
    throw new IllegalArgumentException("XAdES-A validation data format is not respective for single signature verification");
    
  if(null == stream)
          throw new IllegalArgumentException("Parameter destination is null");
  
  // Qualified verification of one signature by id, without sources.
  verifyWithFormatAndSources(signatureId, signature,".",validationDataFormat,true,stream);
 }   

 @Override
 public void verifyQualified(InputStream signature, String baseDir, ValidationDataFormat validationDataFormat, OutputStream stream) throws IOException, CodedException {
 
 if(null == signature)
   throw new IllegalArgumentException("Parameter signature is null");

 if(null == baseDir)
         throw new IllegalArgumentException("Parameter baseDir is null");
 
 if(null == validationDataFormat)
   throw new IllegalArgumentException("Parameter validationDataFormat is null");
 
 if(null == stream)
         throw new IllegalArgumentException("Parameter destination is null");
 
 // Qualified verification of all signatures with a caller base directory.
 verifyWithFormatAndSources(null, signature,baseDir,validationDataFormat,true,stream);
}  

@Override
public void verifyQualified(String signatureId, InputStream signature, String baseDir, ValidationDataFormat validationDataFormat, OutputStream stream) throws IOException, CodedException {

if(null == signatureId)
   throw new IllegalArgumentException("Parameter signatureId is null");
  
  if(null == signature)
   throw new IllegalArgumentException("Parameter signature is null");
  
  if(null == baseDir)
         throw new IllegalArgumentException("Parameter baseDir is null");
  
  if(null == validationDataFormat)
   throw new IllegalArgumentException("Parameter validationDataFormat is null");
 
if(validationDataFormat.getLevel() >= ValidationDataFormat.XADES_A.getLevel())
   throw new IllegalArgumentException("XAdES-A validation data format is not respective for single signature verification");
   
   if(null == stream)
          throw new IllegalArgumentException("Parameter destination is null");
  
  // Qualified verification by id with a caller base directory.
  verifyWithFormatAndSources(signatureId, signature,baseDir,validationDataFormat,true,stream);
}   

@Override
public void verifyQualified(InputStream signature, InputStream signedData, ValidationDataFormat validationDataFormat, OutputStream stream) throws IOException,CodedException {
 
 if(null == signature)
   throw new IllegalArgumentException("Parameter signature is null");

    if(null == signedData)
      throw new IllegalArgumentException("Parameter signedData is null");
    
    if(null == validationDataFormat)
   throw new IllegalArgumentException("Parameter validationDataFormat is null");
    
    if(null == stream)
      throw new IllegalArgumentException("Parameter destination is null");
    
    // Qualified verification with a separate data stream; the source class follows the signature
    // count and format rule of verifyWithFormat.
    verifyWithFormat(null,signature,".",validationDataFormat,true,stream,signedData);
}
 
 @Override
 public void verifyQualified(String signatureId, InputStream signature, InputStream signedData, ValidationDataFormat validationDataFormat, OutputStream stream) throws IOException,CodedException {
  
  if(null == signatureId)
    throw new IllegalArgumentException("Parameter signatureId is null");
  
  if(null == signature)
    throw new IllegalArgumentException("Parameter signature is null");

  if(null == signedData)
    throw new IllegalArgumentException("Parameter signedData is null");
  
  if(null == validationDataFormat)
     throw new IllegalArgumentException("Parameter validationDataFormat is null");

  // XADES_A and higher are refused for a single qualified signature.
  if(validationDataFormat.getLevel() >= ValidationDataFormat.XADES_A.getLevel())
    throw new IllegalArgumentException("XAdES-A validation data format is not respective for single signature verification");	      
  
  if(null == stream)
    throw new IllegalArgumentException("Parameter destination is null");	   
  
   // Qualified verification by id with a separate data stream.
   verifyWithFormat(signatureId,signature,".",validationDataFormat,true,stream,signedData);
}   

 @Override
 public void verifyQualified(InputStream signature, InputStream signedData, String baseDir, ValidationDataFormat validationDataFormat, OutputStream stream) throws IOException,CodedException {

     if(null == signature)
   throw new IllegalArgumentException("Parameter signature is null");
    
    if(null == signedData)
      throw new IllegalArgumentException("Parameter signedData is null");
    
     if(null == baseDir)
         throw new IllegalArgumentException("Parameter baseDir is null");
     
    if(null == validationDataFormat)
   throw new IllegalArgumentException("Parameter validationDataFormat is null");
    
    if(null == stream)
      throw new IllegalArgumentException("Parameter destination is null");	   
     
     // Qualified verification of all signatures with a separate data stream and a caller base
     // directory.
     verifyWithFormat(null,signature,baseDir,validationDataFormat,true,stream,signedData);
 }

@Override
public byte[] getSignaturePolicy() {
	   // Only a custom policy is reported; when none is set this returns null even though signing
	   // falls back to a default policy.
	   if(null == signaturePolicy)
		   return null;
	   // The content comes from the stored XMLSignaturePolicy, not from the bytes originally
	   // passed to the setter.
	   return signaturePolicy.getContent();
}

@Override
public void setSignaturePolicy(byte[] signaturePolicy) throws UniXAdESException {
	
	   // A null argument clears the custom policy, so later signing falls back to the default from
	   // getSigningPolicy(false).
	   if(signaturePolicy == null) {this.signaturePolicy = null;
	                                return;}	   
	   // Delegates to the stream overload, so parsing and error wrapping live in one place.
	   setSignaturePolicy(new ByteArrayInputStream(signaturePolicy));
}

@Override
public void setSignaturePolicy(InputStream signaturePolicy) throws UniXAdESException {
	
	   if(signaturePolicy == null) {this.signaturePolicy = null;
	                                return;}
	   // The field is assigned only after the constructor returns, so a policy that fails to parse
	   // leaves the previous custom policy, or none, in place.
	   try {
		      this.signaturePolicy = new XMLSignaturePolicy(signaturePolicy);
	   }
	   catch (Exception ex)
	   {
		      LOG.error("Błąd podczas ustawiania polityki podpisu" , ex);
		      // The failure carries the same error code as a failed default-policy load.
		      throw new UniXAdESException(ex , ErrorCode.UNI_XADES_LOADING_SIGNATURE_POLICY_FAILED);
	   }	
	}


   @Override
   public List<SignatureInfo> getSignatures(InputStream signature) throws  CodedException {
	   
		// The document is parsed with the current signing properties, even though nothing is
		// signed here.
		XAdESVerifier verifier = new XAdESVerifier(signature,signProperties);
		
		// A SignatureList is filled with one XAdESSignatureInfo per signature, in the order
		// listSignatures(true) returns them; a document without signatures gives an empty list.
		List result = new SignatureList();
		
		for(XAdESSignature xadesSignature : verifier.listSignatures(true))
		  result.add(new XAdESSignatureInfo(xadesSignature));
		
		return result;
	}


   
   @Override
   public XMLObject getXMLObjectById(InputStream signature, String referenceId) throws CodedException {
	   
	   // Returns whatever the verifier finds for the given reference id in the parsed document.
	   XAdESVerifier verifier = new XAdESVerifier(signature,signProperties);
	   
	   return verifier.getXMLObject(referenceId);
   }


@Override
public void getContent(InputStream signature, OutputStream stream) throws IOException, CodedException {

	// Writes the signed data from the parsed document to the stream.
	XAdESVerifier verifier = new XAdESVerifier(signature,signProperties);
	
	verifier.extractSignedData(stream);
}

@Override
public void getContent(InputStream signature, String baseDir, String fileName, OutputStream stream) throws IOException,CodedException {
	
	// Extracts only the data for the given file name, resolving it against baseDir.
	XAdESVerifier verifier = new XAdESVerifier(signature,signProperties);
	
	verifier.extractSignedDataById(baseDir, fileName, stream);
}

   @Override
   public void checkDataAndSignature(InputStream signature, InputStream data) throws IOException, CodedException {		
		// The supplied data is wrapped as InputStreamDataSource with an empty name and checked
		// against the parsed signature.
		XAdESVerifier verifier = new XAdESVerifier(signature,signProperties);
		verifier.verifyAgainstDataSources(new SignableDataSource[] {new InputStreamDataSource(data , "")});
	}


@Override
public List<byte[]> getOCSPValues(InputStream in) throws CodedException {
		// The OCSP responses found in the document are returned as raw byte arrays, one per
		// response.
		XAdESVerifier verifier = new XAdESVerifier(in,signProperties);
		return verifier.getOcspResponses();
	}	
	

@Override
public void setSignProperties(SigningProperties properties) {
	
	// Null is refused, so signProperties is never null: it starts as a fresh SigningProperties and
	// can only be replaced by a real object.
	if(null == properties) 	   
       throw new IllegalArgumentException("Parameter signProperties is null");	   
		   
	// The field stores the caller's object itself, so changes the caller makes to it later also
	// affect later signing and parsing calls.
	signProperties = properties;
}

@Override
public SigningProperties getSignProperties() {

	// The live object is returned, so changing it changes every later call that passes
	// signProperties on.
	return signProperties;
}	
	 
@Override
public void setVerifyProperties(VerificationProperties properties) {
	
	// Null is refused for the same reason as in setSignProperties; the verification helpers read
	// this field through getVerifyProperties.
	if(null == properties) 	   
       throw new IllegalArgumentException("Parameter verifyProperties is null");	   
		   
	verifyProperties = properties;
}

@Override
public VerificationProperties getVerifyProperties() {

	// Each verification helper calls this getter when it creates its verifier, so the properties
	// in effect are those set before that call.
	return verifyProperties;
}




}
