package iaik.tsp;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.Attributes;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.CertificateNotFoundException;
import iaik.cms.ContentInfo;
import iaik.cms.IaikProvider;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SecurityProvider;
import iaik.cms.SignedData;
import iaik.cms.SignerInfo;
import iaik.cms.SubjectKeyID;
import iaik.cms.Utils;
import iaik.cms.attributes.CMSContentType;
import iaik.smime.ess.ESSCertID;
import iaik.smime.ess.ESSCertIDv2;
import iaik.smime.ess.ESSIssuerSerial;
import iaik.smime.ess.SigningCertificate;
import iaik.smime.ess.SigningCertificateV2;
import iaik.utils.Util;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.ExtendedKeyUsage;
import iaik.x509.extensions.KeyUsage;

import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * This class represents a time stamp token, that is the result of a
 * time-stamping operation.
 * <p>
 * A TimeStampToken is a CMS <code>SignedData</code>
 * object whose <code>encapContentInfo</code> has a content type of
 * {@link iaik.tsp.TSTInfo#ID_CT_TSTINFO id-ct-TSTInfo} and which contains
 * a {@link iaik.tsp.TSTInfo TSTInfo} object. Note that the signed data may
 * only have one <code>SignerInfo</code> structure.
 *
 * @see         iaik.tsp.TSTInfo
 *
 */
public class TimeStampToken extends ContentInfo {
	
    // lets ContentInfo parse id-ct-TSTInfo content as TSTInfo
    static {
    	register(TSTInfo.ID_CT_TSTINFO, TSTInfo.class);
    }

	/**
	   Constant to indicate use of IssuerAndSerialNumber in SignerInfo.
	*/
	public static final int ISSUER_AND_SERIALNUMBER  = 0;

	/**
	   Constant to indicate use of SubjectKeyIdentifier in SignerInfo.
	*/
	public static final int SUBJECT_KEY_IDENTIFIER = 1;

    private AlgorithmID hashAlgorithm;
    private SignerInfo signerInfo;
    private SignedData signedData;
    private TSTInfo tstInfo;
    private X509Certificate[] certificates;
    private X509Certificate signingCertificate;
    private PrivateKey privateKey;
    private boolean addSha1CertId;
    /**
     * This flag is static, so setCheckKeyUsage changes the check for every TimeStampToken in the
     * class loader.
     */
    private static boolean checkKeyUsageEnabled;

    static {
    	// Makes sure InitGuard is initialized before the key usage check is switched on.
    	InitGuard.ensureInit();
    	checkKeyUsageEnabled = true;
    }

    /**
     * Create a TimeStampToken from an encoded ASN.1 object.
     * <p>
     * The passed ASN.1 object must be a CMS <code>ContentInfo</code> whose
     * content is a <code>SignedData</code> with a <code>encapContentInfo</code>
     * of content type {@link iaik.tsp.TSTInfo#ID_CT_TSTINFO id-ct-TSTInfo}
     * which contains a {@link iaik.tsp.TSTInfo TSTInfo} object.
     *
     * @param obj The ASN.1 encoded time stamp token represented by an
     * <code>ASN1Object</code>.
     * @exception iaik.asn1.CodingException If the passed object does not
     * contain a 'valid' time stamp token.
     * @exception iaik.cms.CMSParsingException If the passed object cannot
     * be parsed as a CMS <code>ContentInfo</code>.
     */
    public TimeStampToken(ASN1Object obj) throws
            CodingException, CMSParsingException {
        // ContentInfo parsing must run first, because parseToken reads the content type and
        // content it sets up.
        super(obj);
        parseToken(obj);
    }

    /**
     * Creates a new TimeStampToken with the specified TSTInfo object.
     * <p>
     * <b>Note</b> that the token cannot be signed in the constructor, the
     * methods
     * {@link #setHashAlgorithm(iaik.asn1.structures.AlgorithmID) setHashAlgorithm},
     * {@link #setPrivateKey(java.security.PrivateKey) setPrivateKey}, and
     * {@link #setSigningCertificate(java.security.cert.X509Certificate) setSigningCertificate}
     * have to be used, before the token may be signed.
     *
     * @param tstInfo The TSTInfo object, on which to base the time stamp token.
     * @exception NullPointerException If <code>tstInfo</code> is
     * <code>null</code>.
     */
    public TimeStampToken(TSTInfo tstInfo) {
    	super(tstInfo);
        // The digest is SHA-1 until setHashAlgorithm is called.
        hashAlgorithm = AlgorithmID.sha1;
        this.tstInfo = tstInfo;
        // The TSTInfo encoding is taken at this point and carried implicitly inside the
        // SignedData; that encoding is what gets signed.
        signedData = new SignedData(this.tstInfo.getEncoded(), TSTInfo.ID_CT_TSTINFO, SignedData.IMPLICIT);
        // Replaces the content set by super(tstInfo) with the SignedData wrapper.
        setContent(signedData);
    }

    /**
     * Create a TimeStampToken from an encoded byte array.
     *
     * @param rawData The ASN.1 DER encoded time stamp token given as a byte
     * array.
     * @exception iaik.asn1.CodingException If the passed object does not
     * contain a 'valid' time stamp token.
     * @exception iaik.cms.CMSParsingException If the passed data cannot
     * be parsed as a CMS <code>ContentInfo</code>.
     */
    public TimeStampToken(byte[] rawData) throws
            CodingException, CMSParsingException {
        // DER decoding errors surface as CodingException before any CMS parsing.
        this(DerCoder.decode(rawData));
    }

     /**
     * Sets whether a SHA-1 ESSCertID (SigningCertificate attribute) is added
     * to the SignerInfo in addition to the SigningCertificateV2 attribute
     * when the used message digest is not SHA-1.
     * If the used message digest is SHA-1, a SHA-1 ESSCertID is always added.
     * <p>
     * The default mode is <code>false</code>, which means no SHA-1 ESSCertID
     * is added, if the used message digest is not SHA-1.
     *
     * @param addSha1CertId If set to <code>true</code>, then a SHA-1 ESSCertID
     * is added to the SignerInfo of TSA.
     */
    public void addSha1ESSCertID(boolean addSha1CertId) {
        // Ignored when the digest is SHA-1, because SigningCertificate is then always added.
        this.addSha1CertId = addSha1CertId;
    }
    
    /**
     * Check whether the TSA certificate has the necessary key usage settings
     * for eligiblity of a TSA certificate. The following is checked:
     * <ul>
     * <li>ExtendedKeyUsage extension must be present.</li>
     * <li>The ExtendedKeyUsage extension must be critical.</li>
     * <li>The ExtendedKeyUsage extension must contain the PurposeID id-kp-timeStamping.</li>
     * <li>The KeyUsage extension, if present, must specify digital signature or non-repudiation as key usage.</li>
     * </ul>
     * <p>
     * This behaviour is enabled by default. To allow the processing of TSA certificates
     * which do not have such key usage extensions, you must call
     * {@link TimeStampToken#setCheckKeyUsage(boolean)} with boolean argument set to <code>false</code>.
     * 
     * @param tsaCert The TSA certificate to check.
     * @throws TspVerificationException If the checks as described above failed.
     */
    protected void checkKeyUsage(iaik.x509.X509Certificate tsaCert)
    	throws TspVerificationException {
    	
    	if (checkKeyUsageEnabled) {

    		try {
	    		ExtendedKeyUsage extKeyUsage = (ExtendedKeyUsage)
	    				tsaCert.getExtension(ExtendedKeyUsage.oid);
	    		// The checks run in order: presence, criticality, then the timeStamping purpose.
	    		// The first failure is the one reported.
	    		if (extKeyUsage == null) {
	    			throw new TspVerificationException("TSA certificate does not contain " +
	    					"ExtendedKeyUsage extension!");
	    		} else if (extKeyUsage.isCritical() == false) {
	    			throw new TspVerificationException("ExtendedKeyUsage extension of " +
	    					"TSA certificate must be critical!");
	    		} else {
	    			ObjectID[] purposeIDs = extKeyUsage.getKeyPurposeIDs();
	    			boolean timeStamping = false;
	    			// A null purpose list is treated like a list without timeStamping.
	    			if (purposeIDs != null) {
	    				for (int i=0; i<purposeIDs.length; i++) {
	    					if (ExtendedKeyUsage.timeStamping.equals(purposeIDs[i])) {
	    						timeStamping = true;
	    						break;
	    					}
	    				}
	    			}
	    			if (timeStamping == false) {
		    			throw new TspVerificationException("ExtendedKeyUsage extension of " +
		    					"TSA certificate must contain timeStamping purpose id!");
	    			}
	    		}
    		} catch (X509ExtensionInitException ex) {
    			// A parse failure of the extension surfaces as TspVerificationException, with the
    			// original exception as its cause.
    			throw new TspVerificationException("Error parsing ExtendedKeyUsage extension of TSA certificate: " +
    					ex.toString()) {
    				public Throwable getCause() {
    					return ex;
    				}
    			};
    		}
			// KeyUsage is optional. Its absence passes, and when present, either digitalSignature
			// or nonRepudiation is enough.
			try {
	    		KeyUsage keyUsage = (KeyUsage) tsaCert.getExtension(KeyUsage.oid);
	    		if (keyUsage != null) {
	   				if (keyUsage.isSet(KeyUsage.digitalSignature) == false &&
	   						keyUsage.isSet(KeyUsage.nonRepudiation) == false) {
	   	    			throw new TspVerificationException("KeyUsage extension of TSA certificate not eligible for signing!");
	   				}
	    		}
    		} catch (X509ExtensionInitException ex) {
    			throw new TspVerificationException("Error parsing KeyUsage extension of TSA certificate: " +
    					ex.toString()) {
    				public Throwable getCause() {
    					return ex;
    				}
    			};
    		}
    	}
    	
    }

    /**
     * Get the certID of the SignerInfo of this TimeStampToken.
     * Only the first ESSCertID of the SigningCertificate attribute is
     * returned. If there is no SigningCertificate attribute, the result of
     * {@link #getCertIDv2() getCertIDv2} is returned.
     * <p>
     * A <code>CodingException</code> is thrown (undeclared) if the
     * SigningCertificate attribute cannot be parsed.
     *
     * @return The ESSCertID of this TimeStampToken's SignerInfo
     * or <code>null</code>, if there is no SignerInfo or if
     * no SigningCertificate attributes were included in the SignerInfo.
     *
     */
    public ESSCertID getCertID() {
        try {
            ESSCertID certID = null;
            if (signerInfo != null) {
                SigningCertificate signingCert = null;
                try {
                    signingCert = getSigningCertificateAttribute();
                } catch (CMSException ex) {
                    // The CMSException is wrapped as a CodingException that keeps the cause, and
                    // it escapes undeclared through rethrowUnchecked below.
                    throw new CodingException("Error parsing SigningCertificate attribute: " + ex.toString()) {
                        public Throwable getCause() {
                            return ex;
                        }
                    };
                }
                if (signingCert != null) {
                	ESSCertID[] certIDs = signingCert.getESSCertIDs();
                	if (certIDs != null) {
                		// Only the first ESSCertID is returned; later entries are ignored.
                		certID = certIDs[0];
                	}
                } else {
                	// The V2 attribute is consulted only when no SigningCertificate attribute
                	// exists. A SigningCertificate with no ESSCertIDs yields null without falling
                	// back.
                	certID = getCertIDv2();
                }
            }
            return certID;
        } catch (CodingException ex) {
            // passed on to the caller without being declared
            throw TimeStampToken.<RuntimeException>rethrowUnchecked(ex);
        }
    }

    /**
     * Get the second version certID of the SignerInfo of this TimeStampToken.
     * Only the first ESSCertID of the SigningCertificateV2 attribute is
     * returned.
     *
     * @return The ESSCertIDv2 of this TimeStampToken's SignerInfo
     * or <code>null</code>, if there is no SignerInfo or if
     * no SigningCertificateV2 attributes were included in the SignerInfo.
     * @exception iaik.asn1.CodingException If the SigningCertificateV2
     * attribute cannot be parsed.
     *
     */
    public ESSCertIDv2 getCertIDv2() throws CodingException {
    	ESSCertIDv2 certID = null;
    	if (signerInfo != null) {
    		SigningCertificate signingCert = null;
    		try {
    			signingCert = getSigningCertificateV2Attribute();
    		} catch (CMSException ex) {
    			throw new CodingException("Error parsing SigningCertificateV2 attribute: " + ex.toString()) {
    				public Throwable getCause() {
    					return ex;
    				}
    			};
    		}
    		if (signingCert != null) {
    			ESSCertID[] certIDs = signingCert.getESSCertIDs();
    			if (certIDs != null) {
    				// The entries of a SigningCertificateV2 are taken to be ESSCertIDv2, hence the
    				// cast.
    				certID = (ESSCertIDv2) certIDs[0];
    			}
    		}
    	}
    	return certID;
    }

    /**
     * Lets a checked exception escape a method that does not declare it. Callers write "throw
     * rethrowUnchecked(ex)" with T bound to RuntimeException, so the compiler sees only an
     * unchecked throw. The cast to T is erased at runtime, so the original CodingException itself
     * propagates unchanged. The RuntimeException return type is never produced; it only lets the
     * call site be written as a throw statement.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
    
    /**
     * Get the (certificate) chain of this TimeStampToken.
     *
     * @return The chain of this token as an array of X.509 certificates.
     * If there is no certificate chain, <code>null</code> is returned.
     */
    public X509Certificate[] getCertificates() {
        // The stored array itself is returned, so changes to it alter the chain that is added at
        // signing.
        return certificates;
    }

    /**
     * Get the digest algorithm of this TimeStampToken.
     *
     * @return The digest algorithm of this TimeStampToken as an
     * <code>AlgorithmID</code>.
     */
    public AlgorithmID getHashAlgorithm() {
        return hashAlgorithm;
    }

    /**
     * Get the IssuerSerial of the ESSCertID returned by
     * {@link #getCertID() getCertID}.
     *
     * @return The IssuerSerial of the SigningCertificate included in the
     * SignerInfo as an ESSIssuerSerial or <code>null</code>, if there is
     * no ESSCertID or it contains no IssuerSerial.
     *
     * @see         iaik.smime.ess.ESSIssuerSerial#getIssuerV3
     */
    public ESSIssuerSerial getIssuerSerial() {
        ESSIssuerSerial issuerSerial = null;
        ESSCertID certID = getCertID();
        if (certID != null) {
        	issuerSerial = certID.getIssuerSerial();
        }
        return issuerSerial;
    }

    /**
     * Get the IssuerSerial of the ESSCertIDv2 returned by
     * {@link #getCertIDv2() getCertIDv2}.
     *
     * @return The IssuerSerial of the SigningCertificateV2 included in the
     * SignerInfo as an ESSIssuerSerial or <code>null</code>, if there is
     * no ESSCertIDv2 or it contains no IssuerSerial.
     * @exception iaik.asn1.CodingException If the SigningCertificateV2
     * attribute cannot be parsed.
     */
    public ESSIssuerSerial getIssuerSerialv2() throws CodingException {
        ESSIssuerSerial issuerSerial = null;
        ESSCertID certID = getCertIDv2();
        if (certID != null) {
        	issuerSerial = certID.getIssuerSerial();
        }
        return issuerSerial;
    }

    /**
     * Get the SignedData object of this TimeStampToken.
     * This is the signed data (content info) of this TimeStampToken.
     *
     * @return The SignedData object of this TimeStampToken.
     */
    public SignedData getSignedData() {
        return signedData;
    }

    /**
     * Get the SignerInfo of this TimeStampToken.
     *
     * @return The SignerInfo object of this TimeStampToken.
     */
    public SignerInfo getSignerInfo() {
        return signerInfo;
    }

    /**
     * Get the signer certificate of this TimeStampToken.
     *
     * @return The signer of this time stamp token as a X.509 certificate, or
     * <code>null</code>, if the signer certificate was not found.
     */
    public X509Certificate getSigningCertificate() {
        return signingCertificate;
    }

    private SigningCertificate getSigningCertificateAttribute() throws CMSException {
        SigningCertificate signingCertificate = null;
        if (signerInfo != null) {
            Attribute[] signingCertificates = signerInfo.getSignedAttributes(ObjectID.signingCertificate);
            if (signingCertificates != null && signingCertificates.length > 0) {
                // At most one SigningCertificate attribute is accepted, and it must hold exactly
                // one value; zero or several values throw CMSException. A null value array is
                // treated as if the attribute were absent and yields null.
                if (signingCertificates.length > 1) {
                    throw new CMSException("SignerInfo contains more than only one SigningCertificate attributes!");
                }
                try {
                    AttributeValue[] values = signingCertificates[0].getAttributeValues();
                    if (values != null) {
                        int attrValuesLength = values.length;
                        if (attrValuesLength == 0) {
                            throw new CMSException("SigningCertificate attribute must not be empty!");
                        } else if (attrValuesLength > 1) {
                            throw new CMSException("SigningCertificate attribute contains more than only one value!");
                        } else {
                            AttributeValue value = values[0];
                            // An already decoded value is reused; otherwise its ASN.1 form is
                            // parsed.
                            if (value instanceof SigningCertificate) {
                                signingCertificate = (SigningCertificate) value;
                            } else {
                                signingCertificate = new SigningCertificate(value.toASN1Object());
                            }
                            // Gives the attribute the same provider as the SignerInfo, so
                            // operations on it use that provider.
                            signingCertificate.setSecurityProvider(signerInfo.getSecurityProvider());
                        }
                    }
                } catch (CodingException ex) {
                    // Only the message of the CodingException is carried over; its cause is not
                    // attached.
                    throw new CMSException("Error when parsing SigningCertificate attribute: " + ex.getMessage());
                }
            }
        }
        return signingCertificate;
    }

    /**
     * Follows the same rules as getSigningCertificateAttribute (one attribute, exactly one value),
     * for the SigningCertificateV2 OID.
     */
    private SigningCertificateV2 getSigningCertificateV2Attribute() throws CMSException {
    	SigningCertificateV2 signingCertificateV2 = null;
    	if (signerInfo != null) {
    		Attribute[] signingCertificates = signerInfo.getSignedAttributes(SigningCertificateV2.oid);
    		if (signingCertificates != null && signingCertificates.length > 0) {
    			if (signingCertificates.length > 1) {
    				throw new CMSException("SignerInfo contains more than only one SigningCertificateV2 attributes!");
    			}
    			try {
    				AttributeValue[] values = signingCertificates[0].getAttributeValues();
    				if (values != null) {
    					int attrValuesLength = values.length;
    					if (attrValuesLength == 0) {
    						throw new CMSException("SigningCertificateV2 attribute must not be empty!");
    					} else if (attrValuesLength > 1) {
    						throw new CMSException("SigningCertificateV2 attribute contains more than only one value!");
    					} else {
    						AttributeValue value = values[0];
    						if (value instanceof SigningCertificateV2) {
    							signingCertificateV2 = (SigningCertificateV2) value;
    						} else {
    							signingCertificateV2 = new SigningCertificateV2(value.toASN1Object());
    						}
    						signingCertificateV2.setSecurityProvider(signerInfo.getSecurityProvider());
    					}
    				}
    			} catch (CodingException ex) {
    				throw new CMSException("Error when parsing SigningCertificateV2 attribute: " + ex.getMessage());
    			}
    		}
    	}
    	return signingCertificateV2;
    }

    /**
     * Get the time-stamp information of this TimeStampToken.
     *
     * @return The TSTInfo object (this is the encapsulated content of this
     * SignedData).
     */
    public TSTInfo getTSTInfo() {
        return tstInfo;
    }

    /**
     * Checks the passed certificate if it is the signing certificate of the
     * token.
     *
     * @param certificate The certificate to check.
     * @return <code>true</code> if the certificate matches with the signer of
     * the token, <code>false</code> else.
     * @exception java.security.cert.CertificateEncodingException If an error is encountered while
     * processing the certificate data.
     */
    public boolean isSigningCertificate(X509Certificate certificate)
             throws CertificateException,
            CertificateEncodingException {
        if (signerInfo == null) {
            // A token built from a TSTInfo has no SignerInfo until it is signed, so this throws
            // NullPointerException instead of returning false.
            throw new NullPointerException("Cannot check signer cert. No SignerInfo present!");
        } else {
        	try {
        		return signerInfo.isSignerCertificate(Util.convertCertificate(certificate));
        	} catch (CertificateException ex) {
        		throw ex;
        	} catch (Exception ex) {
        		throw new CertificateException("Error checking signing certificate: " + ex.toString()) {
        			private final Exception cause = ex;
        			
        			public Throwable getCause() {
        				return cause;
        			}
        		};
        	}
        }
    }

    private void parseToken(ASN1Object obj) throws CodingException {
        // Three layers are checked in order: the ContentInfo type must be signedData, the
        // encapsulated type must be TSTInfo, and there must be exactly one SignerInfo. Failing any
        // of them throws CodingException.
        if (getContentType().equals(ObjectID.cms_signedData)) {
            signedData = (SignedData) getContent();
            if (signedData.getEncapsulatedContentType().equals(ObjectID.tstInfo)) {
                // The encapsulated content bytes are decoded into the TSTInfo.
                ASN1 tstInfoObj = new ASN1(signedData.getContent());
                tstInfo = new TSTInfo(tstInfoObj.toASN1Object());
                // Set only when present, since setCertificates rejects null; otherwise
                // getCertificates returns null.
                if (signedData.getX509Certificates() != null) {
                    setCertificates(signedData.getX509Certificates());
                }
                SignerInfo[] signerInfos = signedData.getSignerInfos();
                if (signerInfos.length == 1) {
                    signerInfo = signerInfos[0];
                    // The digest algorithm of a parsed token is taken from its SignerInfo.
                    setHashAlgorithm(signerInfo.getDigestAlgorithm());
                    try {
                        // If the signer's certificate is not among the token's certificates,
                        // signingCertificate stays null. verifyTimeStampToken() then throws
                        // CertificateNotFoundException until setSigningCertificate or the
                        // one-argument verify is used.
                        setSigningCertificate(signedData.getCertificate(signerInfo.getSignerIdentifier()));
                    } catch (CMSException ex) {
                    	// signer certificate not included; it stays unset
                    }
                } else {
                    throw new CodingException("Illegal count of SignerInfos in the ASN.1 object");
                }
            } else {
                throw new CodingException("Can't decode the ASN.1 object");
            }
        } else {
            throw new CodingException("Can't decode the ASN.1 object");
        }
    }

    /**
     * Sets the certificate chain for this TimeStampToken.
     *
     * @param certs The chain of certificates to set as an array of
     * <code>X509Certificates</code>.
     * @exception NullPointerException If <code>certs</code> is <code>null</code>.
     */
    public void setCertificates(X509Certificate[] certs) {
        if (certs == null) {
            throw new NullPointerException("Argument \"certs\" must not be null");
        } else {
            certificates = certs;
        }
    }

    /**
     * Allows to disable the {@link TimeStampToken#checkKeyUsage(iaik.x509.X509Certificate) checkKeyUsage}
     * routine during signature verification.
     * @param checkKeyUsage If set to <code>false</code>, the key usage check of the
     * signer certificate is omitted.
     * @see TimeStampToken#checkKeyUsage(iaik.x509.X509Certificate)
     */
    public static void setCheckKeyUsage(boolean checkKeyUsage) {
    	// This setting applies to all tokens, and checkKeyUsage reads it on every call.
    	checkKeyUsageEnabled = checkKeyUsage;
    }

    /**
     * Sets the digest algorithm to be used.
     *
     * @param hashAlgorithm The AlgorithmID to use.
     * @exception NullPointerException If <code>algorithmId</code> is
     * <code>null</code>.
     */
    public void setHashAlgorithm(AlgorithmID hashAlgorithm) {
        if (hashAlgorithm == null) {
            throw new NullPointerException("Argument \"algorithmId\" must not be null");
        } else {
            this.hashAlgorithm = hashAlgorithm;
        }
    }

    /**
     * Set the private key to be used for signing.
     *
     * @param privKey The private key to set.
     * @exception NullPointerException If <code>privateKey</code> is
     * <code>null</code>.
     */
    public void setPrivateKey(PrivateKey privKey) {
        if (privKey == null) {
            throw new NullPointerException("Argument \"privateKey\" must not be null");
        } else {
            privateKey = privKey;
		}
    }
  
    /**
     * The name "IAIK" selects IaikProvider, any other name wraps that provider name, and null
     * keeps the provider already on signedData. A non-null name replaces signedData's provider for
     * all later operations on it.
     */
    private static SecurityProvider createSecurityProvider(String preferredProvider, SignedData signedData) {
        SecurityProvider provider = null;
        if (preferredProvider != null) {
            if (preferredProvider.equals("IAIK")) {
                provider = new IaikProvider();
            } else {
                provider = new SecurityProvider(preferredProvider);
            }
            signedData.setSecurityProvider(provider);
        } else {
            provider = signedData.getSecurityProvider();
        }
        return provider;
    }

    /**
     * Sets the TSA (signer) certificate.
     *
     * @param tsaCertificate The certificate of the TSA to set.
     * @exception NullPointerException If <code>tsaCertificate</code> is
     * <code>null</code>.
     */
    public void setSigningCertificate(X509Certificate tsaCertificate) {
        if (tsaCertificate == null) {
            throw new NullPointerException("Argument \"tsaCertificate\" must not be null");
        } else {
            signingCertificate = tsaCertificate;
        }
    }

    /**
     * Signs this TimeStampToken using the (default) preferred provider of the
     * time stamp token, the private key's default signature algorithm and
     * an IssuerAndSerialNumber as certificate identifier.
     *
     * @throws TspSigningException If any of the preconditions is not met.
     */
    public void signTimeStampToken()
            throws TspSigningException {
        // Keeps the provider already on signedData, uses the key's default signature algorithm,
        // and identifies the signer by IssuerAndSerialNumber.
        signTimeStampToken(null, null, ISSUER_AND_SERIALNUMBER);
    }

    /**
     * Signs this TimeStampToken.
     * The message digest algorithm must be set by calling
     * {@link #setHashAlgorithm(iaik.asn1.structures.AlgorithmID) setHashAlgorithm}.
     * And the private key to be used must be set by calling
     * {@link #setPrivateKey(java.security.PrivateKey) setPrivateKey}.
     * The security provider used for the signing operation is
     * either the (default) preferred provider of the time stamp token, or a
     * provider set by {@link SignedData#setSecurityProvider(iaik.cms.SecurityProvider) setSecurityProvider}.
     *
     * @param provider The preferred security provider. This argument overrides the (default)
     * preferred provider of the time stamp token. If it is not set ( <code>null</code>)
     * the token uses its (default) preferred provider.
     * @throws TspSigningException If any of the preconditions is not met.
     */
    public void signTimeStampToken(String provider)
            throws TspSigningException {
        signTimeStampToken(provider, null, ISSUER_AND_SERIALNUMBER);
    }


    /**
     * Sign this TimeStampToken.
     * The message digest algorithm must be first set by calling
     * {@link #setHashAlgorithm(iaik.asn1.structures.AlgorithmID) setHashAlgorithm}
     * and the private key to be used must be set by calling
     * {@link #setPrivateKey(java.security.PrivateKey) setPrivateKey}.
     * The security provider used for the signing operation is
     * either the (default) preferred provider of the time stamp token, or a
     * provider set by {@link SignedData#setSecurityProvider(iaik.cms.SecurityProvider) setSecurityProvider}.
     *
     * @param provider The preferred security provider. This argument overrides the (default)
     * preferred provider of the time stamp token. If it is not set ( <code>null</code>)
     * the token uses its (default) preferred provider.
     * @param algorithmID The signature algorithm to be used for the hash signing operation.
     * If <code>null</code>, the private key's default signature algorithm is used.
     * @exception TspSigningException If any of the preconditions is not met.
     */
    public void signTimeStampToken(String provider,
            AlgorithmID algorithmID)
            throws TspSigningException {
        signTimeStampToken(provider, algorithmID, ISSUER_AND_SERIALNUMBER);
    }

    /**
     * Sign this TimeStampToken.
     * The message digest algorithm must be first set by calling
     * {@link #setHashAlgorithm(iaik.asn1.structures.AlgorithmID) setHashAlgorithm}
     * and the private key to be used must be set by calling
     * {@link #setPrivateKey(java.security.PrivateKey) setPrivateKey}.
     * The security provider used for the signing operation is
     * either the (default) preferred provider of the time stamp token, or a
     * provider set by {@link SignedData#setSecurityProvider(iaik.cms.SecurityProvider) setSecurityProvider}.
     *
     * @param provider The preferred security provider. This argument overrides the (default)
     * preferred provider of the time stamp token. If it is not set ( <code>null</code>)
     * the token uses its (default) preferred provider.
     * @param algorithmID The signature algorithm to be used for the hash signing operation.
     * If <code>null</code>, the private key's default signature algorithm is used.
     * @param certificateIdentifier This argument indicates what kind of CertificateIdentifier
     * to be used. Allowed values are {@link #ISSUER_AND_SERIALNUMBER
     * ISSUER_AND_SERIALNUMBER} and {@link #SUBJECT_KEY_IDENTIFIER
     * SUBJECT_KEY_IDENTIFIER}.
     * @exception TspSigningException If any of the preconditions is not met.
     */
    public void signTimeStampToken(String provider,
            AlgorithmID algorithmID,
            int certificateIdentifier)
            throws TspSigningException {
        // These checks are repeated here because the ESS attributes need the signer certificate
        // and the digest before the inner call checks the key and the TSTInfo.
        if (signingCertificate == null) {
            throw new TspSigningException("Signing certificate not set. Use setTSACertificate method first");
        }
        if (hashAlgorithm == null) {
            throw new TspSigningException("Hash AlgorithmID not set. Use setHashAlgorithm method first");
        }
        // The provider is resolved once. A non-null name is stored on signedData here, and the
        // same provider is used to build the ESS attributes below.
        SecurityProvider provider_ = createSecurityProvider(provider, signedData);

        iaik.x509.X509Certificate signerCert = null;
        try {
        	signerCert = Util.convertCertificate(signingCertificate);
        } catch (CertificateException ex) {
        	throw new TspSigningException("Signer certificate encoding error: " + ex.toString()) {
        		private final CertificateException cause = ex;

        		public Throwable getCause() {
        			return cause;
        		}
        	};
        }

        // The ESS attributes reference only the signer certificate, not the chain set by
        // setCertificates.
        iaik.x509.X509Certificate[] tsaCert = new iaik.x509.X509Certificate[]{signerCert};
        
        /*
         * With a SHA-1 message digest, a SigningCertificate (ESSCertID) attribute is added.
         * Otherwise a SigningCertificateV2 (ESSCertIDv2) attribute is added, and a
         * SigningCertificate attribute in addition only if addSha1ESSCertID(true) was called.
         */
        
        SigningCertificate essCert = null;
        SigningCertificateV2 essCertV2 = null;
        boolean addEssCertV1 = false;
        // SHA-1 is recognised either by OID (sha1 or the sha entry) or by the algorithm name, so
        // an AlgorithmID with another OID but named SHA-1 or SHA1 also counts. With SHA-256 and
        // addSha1ESSCertID(false), only SigningCertificateV2 is added. With SHA-256 and true, both
        // attributes are added. With SHA-1, only SigningCertificate is added.
        ObjectID algo = hashAlgorithm.getAlgorithm();
        String algoName = algo.getName().toUpperCase();
        // SHA-1 message digest: only the SigningCertificate attribute is used
        if (algo.equals(AlgorithmID.sha1.getAlgorithm())
        		|| algo.equals(AlgorithmID.sha.getAlgorithm())
        		|| algoName.equals("SHA-1")
        		|| algoName.equals("SHA1")) {
        	addEssCertV1 = true;
        } else {
        	try {
        		/*
				 * if not using SHA-1; use SigningCertificateV2
				 */
        		essCertV2 = Utils.makeSigningCertificateV2(tsaCert, hashAlgorithm, null, true, provider_);
        	} catch (CMSException ex) {
        		throw new TspSigningException("Cannot create SigningCertificateV2 attribute: " + ex.toString()) {
        			private final CMSException cause = ex;

        			public Throwable getCause() {
        				return cause;
        			}
        		};
        	}
        	// furthermore, add additionally SigningCertificate, if client wanted to
        	addEssCertV1 = addSha1CertId;
        }
        if (addEssCertV1) {
        	try {
        		essCert = Utils.makeSigningCertificate(tsaCert, null, true, provider_);
        	} catch (CMSException ex) {
        		throw new TspSigningException("Cannot create SigningCertificate attribute: " + ex.toString()) {
        			private final CMSException cause = ex;

        			public Throwable getCause() {
        				return cause;
        			}
        		};
        	}
        }
        
        Attributes signedAttributes = new Attributes();
        try {
        	// The content type is always signed as id-ct-TSTInfo. Any failure while adding
        	// attributes is wrapped with its cause.
        	signedAttributes.addAttribute(new Attribute(new CMSContentType(ObjectID.tstInfo)));
        	if (essCert != null) {
        		signedAttributes.addAttribute(new Attribute(essCert));
        	}
        	if (essCertV2 != null) {
        		signedAttributes.addAttribute(new Attribute(essCertV2));
        	}
        } catch (Exception ex) {
        	throw new TspSigningException("Cannot add attributes: " + ex.toString()) {
        		private final Exception cause = ex;

        		public Throwable getCause() {
        			return cause;
        		}
        	};
        }
        // The provider is passed as null on purpose. createSecurityProvider above has already
        // stored any requested provider on signedData, and null makes the inner call keep that
        // provider instead of building a new one. The attributes keep the order they were added:
        // content type first, then SigningCertificate, then SigningCertificateV2, each only if it
        // was created.
        signTimeStampToken(null, algorithmID, certificateIdentifier, signedAttributes.toArray(), null);
    }
    
	/**
	 * Sign this TimeStampToken with given signed and unsigned attributes.
	 * The message digest algorithm must be first set by calling
	 * {@link #setHashAlgorithm(iaik.asn1.structures.AlgorithmID) setHashAlgorithm}
	 * and the private key to be used must be set by calling
	 * {@link #setPrivateKey(java.security.PrivateKey) setPrivateKey}.
	 * The security provider used for the signing operation is
	 * either the (default) preferred provider of the time stamp token, or a
	 * provider set by {@link SignedData#setSecurityProvider(SecurityProvider) setSecurityProvider}.
	 * 
	 * @param preferredProvider The preferred security provider. This argument overrides the (default)
	 * preferred provider of the time stamp token. If it is not set (<code>null</code>)
	 * the token uses its (default) preferred provider.
	 * @param algorithmID The signature algorithm to be used for the hash signing operation.
	 * If <code>null</code>, the private key's default signature algorithm is used.
	 * @param certificateIdentifier This argument indicates what kind of CertificateIdentifier
	 * to be used. Allowed values are {@link #ISSUER_AND_SERIALNUMBER
	 * ISSUER_AND_SERIALNUMBER} and {@link #SUBJECT_KEY_IDENTIFIER
	 * SUBJECT_KEY_IDENTIFIER}.
	 * @param signedAttributes The signed attributes to use, or <code>null</code>
	 * to leave the signed attributes of the SignerInfo unset.
	 * @param unsignedAttributes The unsigned attributes to use, or <code>null</code>
	 * to leave the unsigned attributes of the SignerInfo unset.
	 * 
	 * @throws TspSigningException if signing operation failed
	 */
	public void signTimeStampToken(String preferredProvider, AlgorithmID algorithmID, int certificateIdentifier,
			Attribute[] signedAttributes, Attribute[] unsignedAttributes) throws TspSigningException {
		// ensure that all preconditions are fulfilled
		if (signingCertificate == null) {
			throw new TspSigningException(
					"Signing certificate not set. Use setTSACertificate method first");
		}
		if (hashAlgorithm == null) {
			throw new TspSigningException(
					"Hash AlgorithmID not set. Use setHashAlgorithm method first");
		}
		// privateKey has no default, so signing cannot proceed until setPrivateKey has been
		// called.
		if (privateKey == null) {
			throw new TspSigningException(
					"PrivateKey not set. Use setTSAPrivateKey method first");
		}
		if (tstInfo == null) {
			throw new TspSigningException(
					"TSTInfo not set. Use setTSTInfo method first");
		}
		// Only the two constants, 0 and 1, are accepted.
		if (certificateIdentifier != ISSUER_AND_SERIALNUMBER
				&& certificateIdentifier != SUBJECT_KEY_IDENTIFIER) {
			throw new TspSigningException(
					"Illegal argument for \"certificateIdentifier\" : "
							+ certificateIdentifier
							+ " only \"0\" or \"1\"");
		}
		// The return value is unused; the call only matters for storing a non-null provider on
		// signedData.
		createSecurityProvider(preferredProvider, signedData);
		iaik.x509.X509Certificate signerCert = null;
		// An IAIK certificate is used directly; any other implementation is re-parsed from its
		// encoding.
		if (signingCertificate instanceof iaik.x509.X509Certificate) {
			signerCert = (iaik.x509.X509Certificate) signingCertificate;
		} else {
			try {
				signerCert = new iaik.x509.X509Certificate(
						signingCertificate.getEncoded());
			} catch (CertificateEncodingException ex) {
				throw new TspSigningException(ex.getMessage());
			} catch (CertificateException ex) {
				throw new TspSigningException(ex.getMessage());
			}
		}
		// create the corresponding CertificateIdentifier
		CertificateIdentifier certId = null;
		if (certificateIdentifier == TimeStampToken.ISSUER_AND_SERIALNUMBER) {
			// create IssuerAndSerialNumber structure
			certId = new IssuerAndSerialNumber(signerCert);
		} else {
			// create SubjectKeyIdentifier structure
			try {
				// Signing fails here with TspSigningException when a subject key identifier cannot
				// be built from the signer certificate.
				certId = new SubjectKeyID(signerCert);
			} catch (X509ExtensionException ex) {
				throw new TspSigningException(
						"Can't create SubjectKeyIdentifier: " + ex.getMessage());
			}
		}

		// create the signer object according to the passed type of
		// CertificateIdentifier
		SignerInfo infoToSign;
		// check whether we got a signature algorithm
		if (algorithmID == null) {
			// create SignerInfo with default signature algorithm
			infoToSign = new SignerInfo(certId, hashAlgorithm, privateKey);
		} else {
			// create SignerInfo with specified signature algorithm
			infoToSign = new SignerInfo(certId, hashAlgorithm, algorithmID,
					privateKey);
		}
		// A null array leaves that attribute set unset on the new SignerInfo.
		if (signedAttributes != null) {
			infoToSign.setSignedAttributes(signedAttributes);
		}
		if (unsignedAttributes != null) {
			infoToSign.setUnsignedAttributes(unsignedAttributes);
		}
		// sign
		try {
			// signerInfo is updated only after addSignerInfo returns, so a failed signing keeps
			// the previous SignerInfo. Each successful call adds one more SignerInfo to
			// signedData, while parseToken accepts exactly one. A token meant to be parsed again
			// must therefore be signed only once.
			signedData.addSignerInfo(infoToSign);
		} catch (NoSuchAlgorithmException ex) {
			throw new TspSigningException("Can't sign TimeStampToken: "
					+ ex.toString());
		}
		// everything ok
		signerInfo = infoToSign;

		// add the certificates if necessary
		if (certificates != null && certificates.length != 0) {
			try {
				// The chain is written after the SignerInfo is added. A null or empty chain leaves
				// the SignedData certificates untouched.
				signedData.setCertificates(Util.convertCertificateChain(certificates));
			} catch (CertificateException ex) {
				throw new TspSigningException(ex.getMessage());
			}
		}
		// Re-installs signedData as the content, so this ContentInfo carries the SignedData in its
		// signed state.
		setContent(signedData);
	}
    /**
   * Returns a string representation of this TimeStampToken object.
   *
   * @return A string representation.
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("<TimeStampToken>" + "\n");
    buffer.append(tstInfo.toString() + "\n");
    buffer.append("</TimeStampToken>");
    return buffer.toString();

  } // toString

    /**
     * Verifies this time stamp token. That is, the signature of this token is
     * checked assuming a set signing certificate.
     * <p>
     * Note that the method
     * {@link #setSigningCertificate(java.security.cert.X509Certificate) setSigningCertificate}
     * must be used before calling this method.
     *
     * @exception iaik.cms.CertificateNotFoundException If the signing certificate is not
     * set.
     * @exception TspVerificationException If the signature is invalid or could not
     * be verified.
     * @see			#verifyTimeStampToken(java.security.cert.X509Certificate)
     * @see         #setSigningCertificate(java.security.cert.X509Certificate)
     */
    public void verifyTimeStampToken()
            throws CertificateNotFoundException,
            TspVerificationException {
        // Without a signing certificate, from parsing or from setSigningCertificate, this throws
        // before any verification takes place.
        if (signingCertificate == null) {
            throw new CertificateNotFoundException("Signer certificate not included");
        } else {
            verifyTimeStampToken(signingCertificate);
        }
    }

    /**
     * Verifies this time stamp token. That is, the signature of this token is
     * checked assuming the key from the specified certificate.
     *
     * @param cert The certificate belonging to the key to be used to verify
     * the token.
     * @exception TspVerificationException If the signature is invalid or could not
     * be verified, or if the key usage check of the certificate fails.
     */
    public void verifyTimeStampToken(X509Certificate cert)
            throws TspVerificationException {
    	iaik.x509.X509Certificate iaikCert = null;

    	try {
    		iaikCert = Util.convertCertificate(cert);
    		// The signature is verified before the key usage check, so a bad signature is reported
    		// even if the certificate is also unsuitable. checkKeyUsage needs the converted IAIK
    		// certificate.
    		signedData.verify(iaikCert);
    	} catch (CertificateException ex) {
    		throw new TspVerificationException("Error parsing TSA certificate: " + ex.toString()) {
    			private final CertificateException cause = ex;

    			public Throwable getCause() {
    				return cause;
    			}
    		};
    	} catch (SignatureException ex) {
    		throw new TspVerificationException(ex.toString()) {
    			private final SignatureException cause = ex;
				
    			public Throwable getCause() {
    				return cause;
    			}
			};
    	}

    	// and check, wheather the correct key usage is used
    	checkKeyUsage(iaikCert);
    }
}
