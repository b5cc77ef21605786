package iaik.pkcs.pkcs11.provider.random;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.DelegateProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.PKCS11EngineClass;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.SecureRandom;
import java.security.SecureRandomSpi;

/**
 * This class provides a random number generator chip on an PKCS#11 token.
 * 
 * @see java.security.SecureRandomSpi
 * 
 */
public class PKCS11RandomSpi extends SecureRandomSpi implements PKCS11EngineClass {
	
	
    
    /**
     * The secure random number engine we use in cases where the PKCS#11 token does not provide
     * a secure random number engine to do our delegated work.
     */
    protected static final String SOFTWARE_SECURE_RANDOM_ALGORITHM = "SHA1PRNG";
    
    
    /**
     * Our token manager from which we get tokens.
     */
    protected TokenManager tokenManager_;
    
    
    /**
     * The session used during PKCS#11 operations.
     */
    protected Session session_;
    
    
    /**
     * A flag which indicates whether we are initialized for PKCS#11 operations.
     */
    protected boolean pkcs11OperationInitialized_;
    
    
    /**
     * A flag which indicates whether we are to use delegation for software random number engines.
     */
    protected boolean useSoftwareDelegation_;
	
	
    
    /**
     * Optional delegate secure random number engine for generating seeds in software.
     */
    protected SecureRandom softwareDelegate_;
    
    
    
    /**
     * Constructor.
     * 
     */
    public PKCS11RandomSpi () {
        // Fails at once instead of leaving tokenManager_ null, because initialize and every later
        // operation use it.
        if (IAIKPkcs11.getProviderInstanceCount() > 0) {
            this.tokenManager_ = IAIKPkcs11.getProviderInstance(1).getTokenManager();
            // The choice between token and software is made once, here; useSoftwareDelegation_ is
            // not re-evaluated later.
            initialize();
        } else {
            throw new IAIKPkcs11Exception("No instance of IAIKPkcs11 available.");
        }
    }


    /**
     * Constructor.
     * 
     * @param tokenManager
     *            The token manager from which we can get a token.
     * 
     */
    public PKCS11RandomSpi (TokenManager tokenManager) {
    	if (tokenManager == null) {
    		throw new NullPointerException("Argument \"tokenManager\" must not be null.");
    	} else {
    		this.tokenManager_ = tokenManager;
    		initialize();
    	}
    }



    /**
     * Generate seed bytes.
     * 
     * @param numBytes
     *            The number of bytes to generate.
     * 
     * @return A byte array with the number of requested seed bytes.
     */
    protected byte[] engineGenerateSeed (int numBytes) {
    	// Zero is allowed; on the token path it still opens and releases a session.
    	if (numBytes < 0) {
    		throw new IllegalArgumentException("Argument \"numBytes\" must be greater than or equal to zero.");
    	} else {
    		byte[] seedBytes;
            if (useSoftwareDelegation_) {
                seedBytes = softwareDelegate_.generateSeed(numBytes); 
            } else {
                // Each call gets its own session; the finally block below releases it and clears
                // the flag, so the next call initializes again.
                if (!pkcs11OperationInitialized_) {
                    initializePkcs11Operation();
                }
                try {
                    seedBytes = session_.generateRandom(numBytes);
                } catch (TokenException tex) {
                	// Only a not-logged-in error gets one retry on the same session; every other
                	// token error becomes an unchecked IAIKPkcs11Exception.
                	if (tex instanceof PKCS11Exception) {
                		// 257L is CKR_USER_NOT_LOGGED_IN
                		if (((PKCS11Exception)tex).getErrorCode() == 257L) {
                			try {
                				// re-login and try again
                				tokenManager_.makeAuthorizedSession(session_, null);
                				seedBytes = session_.generateRandom(numBytes);
                			} catch (TokenException tex2) {
                				// ignore and re-raise original exception
                				throw new IAIKPkcs11Exception(tex.toString());
                			}
                		} else {
                			throw new IAIKPkcs11Exception(tex.toString());
                		}
                	} else {
                		throw new IAIKPkcs11Exception(tex.toString());
                	}
                } finally {
                    // Runs on success and on every failure path, including a failed retry, so no
                    // session outlives the call.
                    finalizePkcs11Operation();
                }
            }           
            return seedBytes;
    	}
    }

    
    /**
     * Get the next bytes from the random number engine.
     * 
     * @param arrayToFill
     *            The array to fill with bytes.
     */
    protected void engineNextBytes (byte[] arrayToFill) {
    	if (arrayToFill == null) {
    		throw new NullPointerException("Argument \"arrayToFill\" must not be null.");
    	} else {
            if (useSoftwareDelegation_) {
                softwareDelegate_.nextBytes(arrayToFill); 
            } else {
                if (!pkcs11OperationInitialized_) {
                    initializePkcs11Operation();
                }
                final int numRandomBytes = arrayToFill.length;
                if (numRandomBytes > 0) {
                    try {
                        final byte[] randomBytes = session_.generateRandom(numRandomBytes);
                        // Fills the whole caller array from the token output; for example, a
                        // 16-byte array receives all 16 generated bytes.
                        System.arraycopy(randomBytes, 0, arrayToFill, 0, numRandomBytes);
                    } catch (TokenException tex) {
                    	if (tex instanceof PKCS11Exception) {
                    		// 257L is CKR_USER_NOT_LOGGED_IN
                    		if (((PKCS11Exception)tex).getErrorCode() == 257L) {
                    			try {
                    				// re-login and try again
                    				tokenManager_.makeAuthorizedSession(session_, null);
                                    final byte[] randomBytes = session_.generateRandom(numRandomBytes);
                                    System.arraycopy(randomBytes, 0, arrayToFill, 0, numRandomBytes);
                    			} catch (TokenException tex2) {
                    				// ignore and re-raise original exception
                    				throw new IAIKPkcs11Exception(tex.toString());
                    			}
                    		} else {
                    			throw new IAIKPkcs11Exception(tex.toString());
                    		}
                    	} else {
                    		throw new IAIKPkcs11Exception(tex.toString());
                    	}
                    } finally {
                        finalizePkcs11Operation();
                    }
                } else {
                    finalizePkcs11Operation();
                }
            }
    	}
    } // engineNextBytes
        
    
    /**
     * Set a seed for the random number generator.
     * 
     * @param seedBytes
     *            The seed bytes.
     */
    protected void engineSetSeed (byte[] seedBytes) {
    	if (seedBytes == null) {
    		throw new NullPointerException("Argument \"seedBytes\" must not be null.");
    	} else {
            if (useSoftwareDelegation_) {
                softwareDelegate_.setSeed(seedBytes); 
            } else {
                if (!pkcs11OperationInitialized_) {
                    initializePkcs11Operation();
                }
                try {
                    // In PKCS#11, C_SeedRandom adds the bytes to the token RNG state; a token that
                    // refuses seeding raises a TokenException, which is wrapped below.
                    session_.seedRandom(seedBytes);
                } catch (TokenException tex) {
                	if (tex instanceof PKCS11Exception) {
                		// 257L is CKR_USER_NOT_LOGGED_IN
                		if (((PKCS11Exception)tex).getErrorCode() == 257L) {
                			try {
                				// re-login and try again
                				tokenManager_.makeAuthorizedSession(session_, null);
                                session_.seedRandom(seedBytes);
                			} catch (TokenException tex2) {
                				// ignore and re-raise original exception
                				throw new IAIKPkcs11Exception(tex.toString());
                			}
                		} else {
                			throw new IAIKPkcs11Exception(tex.toString());
                		}
                	} else {
                		throw new IAIKPkcs11Exception(tex.toString());
                	}
                } finally {
                    finalizePkcs11Operation();
                }
            }
    	}
    } // engineSetSeed
    
    
    /**
     * Called when this object is garbage collected.
     * 
     * @throws Throwable
     *            If any error occurs.
     */
    protected void finalize () throws Throwable {
        // Releases a session only if an operation did not reach finalizePkcs11Operation.
        if (session_ != null) {
            tokenManager_.disposeSession(session_);
        }
    	super.finalize();
    }
	
    
    /**
     * Cleanup after PKCS#11 operation.
     * 
     */
    protected void finalizePkcs11Operation () {
        // Clearing the flag and nulling session_ makes initializeSession fetch a new session next
        // time, since it only fetches when session_ is null.
        pkcs11OperationInitialized_ = false;
        tokenManager_.disposeSession(session_);
        session_ = null;
    }
    
    
    /**
     * Get the algorithm for the software delegate. By default, {@link #SOFTWARE_SECURE_RANDOM_ALGORITHM}
     * will be used. Subclasses may override this method to provide
     * an alternative software delegate secure random algorithm.
     * 
     * @return The software delegate secure random algorithm.
     */
    protected String getSoftwareDelegateAlgorithm () {
    	return PKCS11RandomSpi.SOFTWARE_SECURE_RANDOM_ALGORITHM;
    }
    
    
    /**
     * Initialize ourself to use delegation if necessary.
     * 
     */
    protected void initialize () {
        boolean tokenSupportsRng;
    	try {
            final Token token = tokenManager_.getToken();
            // A missing token counts as one without an RNG, so the software engine is used instead
            // of failing.
            if (token != null) {
                tokenSupportsRng = token.getTokenInfo().isRNG();
            } else {
                tokenSupportsRng = false;
            }
	    } catch (TokenException tex) {
	        throw new IAIKPkcs11Exception("Could not get token info: " + tex);
	    }
        // A software delegate is created only when the token lacks an RNG; otherwise
        // softwareDelegate_ stays null, and subclasses that use it must create it themselves.
        if (tokenSupportsRng == false) {
            useSoftwareDelegation_ = true;
            initializeSoftwareDelegate();
        } else {
            useSoftwareDelegation_ = false;
        }
    }

    
    /**
     * Initialize ourself for a PKCS#11 operation that requires a session.
     * 
     */
    protected void initializePkcs11Operation () {
        // make sure we have random on the token
        try {
            final Token token = tokenManager_.getToken();
            // Checked again before every token operation; a token without an RNG fails here rather
            // than falling back to software.
            final boolean tokenHasRNG = token.getTokenInfo().isRNG();
        	if (!tokenHasRNG) {
        		throw new IAIKPkcs11Exception("The PKCS#11 token does not have a random number generator.");
        	}
        } catch (TokenException tex) {
            throw new IAIKPkcs11Exception(tex.toString());
        }
        initializeSession();
        pkcs11OperationInitialized_ = true;
    }
    
    
    /**
     * Initialize our PKCS#11 session. The base implementation gets the session once.
     * Subclasses may change this. 
     * 
     */
    protected void initializeSession () {
        try {
        	// An existing session is reused; a new one is fetched only after
        	// finalizePkcs11Operation has cleared it.
        	if (session_ == null) {
        		session_ = tokenManager_.getSession(false);
        	}
    	} catch (TokenException tex) {
    		throw new IAIKPkcs11Exception(tex.toString());
    	}
    }
    
    
    /**
     * Initialize the software delegate secure random number engine in case we
     * do not have delegation. Subclasses may call this method to initialize a
     * software delegate.
     */
    protected void initializeSoftwareDelegate () {
        final DelegateProvider delegateProvider;
        // Both constructors set tokenManager_, so the delegate provider normally comes from the
        // manager's provider.
        if (tokenManager_ != null) {
            delegateProvider = tokenManager_.getProvider().getDelegateProvider();
        } else {
            delegateProvider = IAIKPkcs11.getGlobalDelegateProvider();
        }
		final String algorithm = getSoftwareDelegateAlgorithm();
		softwareDelegate_ = delegateProvider.getSecureRandom(algorithm);
		// An unavailable algorithm fails during construction, when initialize calls this, not on
		// first use.
		if (softwareDelegate_ == null) {
			throw new IAIKPkcs11Exception("Could not get delegate secure random engine for " + algorithm);
		}
	}

    
	/**
	 * Check whether the RNG implemented by this class is supported by the given
	 * token manager.
	 * 
	 * @param manager
	 *          The manager to check for support.
	 * 
	 * @return True if the RNG implemented by this class is supported by the
	 *         given token manager.
	 */
	public boolean isSupportedBy (TokenManager manager) {
	    // the token of the given manager is checked
		boolean supported;
		try {
		    final Token token = manager.getToken();
		    if (token != null) {
		        supported = token.getTokenInfo().isRNG();
		    } else {
		        supported = false;
		    }
		} catch (TokenException e) {
		    supported = false;
		}
		return supported;
	}
	
} // class PKCS11RandomSpi
