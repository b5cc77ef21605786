package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.DelegateProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

/**
 * Hashes the data in software with a delegate digest and hands only the digest, after prepareHash,
 * to the token, so the mechanism from getMechanism never sees the raw message.
 */
public abstract class ExternalHashSignature extends PKCS11Signature 
{
    
    /**
     * Created by the first init call and reused on every later init, where it is only reset.
     */
    protected MessageDigest messageDigest_;

    protected abstract Mechanism getMechanism();

    protected ExternalHashSignature()
    {
    }
    
    /**
     * Uses the delegate provider of the token manager's provider when a token manager is set, and
     * otherwise the global delegate provider.
     */
    protected MessageDigest getMessageDigest()
    {
        DelegateProvider delegateProvider;
        if (tokenManager_ != null) {
            IAIKPkcs11 pkcs11Provider = tokenManager_.getProvider();
            delegateProvider = pkcs11Provider.getDelegateProvider();
        } else {
            delegateProvider = IAIKPkcs11.getGlobalDelegateProvider();
        }
        
        String messageDigestName = getMessageDigestName();
        MessageDigest messageDigest = delegateProvider.getMessageDigest(messageDigestName);
        // A missing digest engine is reported as an unchecked exception at init time, so the
        // update and finish methods are not handed a null digest from here.
        if (messageDigest == null) {
            throw new IAIKPkcs11Exception("Could not get delegate message digest engine for "+messageDigestName);
        }
        
        return messageDigest;
    }

    protected abstract String getMessageDigestName();
    
    /**
     * Try to initialize PKCS#11 signature. This may fail if the token
     * is not able to handle the key we are using.
     * 
     * @param key The key used to generate/verify the signatures.
     * @exception InvalidKeyException If the specified key is unacceptable.
     */
    protected void pkcs11InitSign (PrivateKey key)
            throws InvalidKeyException
    {
        // Key initialization runs first; if it throws, the digest keeps its previous state and is
        // not reset.
        super.pkcs11InitSign(key);
        
        // Resetting drops bytes fed before a re-init, so the next signature covers only data
        // passed after this call.
        if (messageDigest_ == null) {
            messageDigest_ = getMessageDigest();
        } else {
            messageDigest_.reset();
        }
    }
    
    /**
     * Try to initialize PKCS#11 signature for verifiying. This may fail if 
     * the token is not able to handle the key we are using.
     * 
     * @param key The key for the verification of signatures.
     * @exception InvalidKeyException If the specified key is unacceptable.
     */
    protected void pkcs11InitVerify (PublicKey key)
            throws InvalidKeyException
    {
        super.pkcs11InitVerify(key);
        
        if (messageDigest_ == null) {
            messageDigest_ = getMessageDigest();
        } else {
            messageDigest_.reset();
        }
    }
    
    /**
     * Finishes the signature operation.
     * This method should be called after all bytes have been passed
     * through the <code>pkcs11Update</code> method.
     * After <code>pkcs11Sign</code> has finished successfully
     * the signature is reset to the state it was in after last
     * initialization.
     * <b>
     * Internal method, don't call directly.
     * </b>
     * 
     * @return The signature bytes.
     * @exception SignatureException If the engine was not initialized 
     * for signing.
     */
    protected byte[] pkcs11Sign()
            throws SignatureException
    {
        // 1 = sign state
        if (operationState_ != 1) {
            throw new SignatureException("Signature object not in sign state");
        }
        if (!initialized_) {
            throw new SignatureException("Signature object not initialzed");
        }
        // A finished sign or verify clears pkcs11OperationInitialized_, so the token operation is
        // started again here before the next result.
        if (!pkcs11OperationInitialized_) {
            try {
                initializePkcs11Operation();
            } catch (InvalidKeyException ex) {
                throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 signature for next operation: "+ex.toString());
            }
        }
        
        // digest() also resets the digest, so the next operation starts from empty input without
        // another init.
        byte[] hash = messageDigest_.digest();
        hash = prepareHash(hash);
        
        byte[] result;
        
        try {
            result = session_.sign(hash);
            // Cleared only when the token call succeeds; finalizePkcs11Operation runs in either
            // case.
            pkcs11OperationInitialized_ = false;
        } catch (TokenException ex) {
            throw new SignatureException(ex.toString());
        } finally {
            finalizePkcs11Operation();
        }
        
        return result;
    }
    
    /**
     * Updates the signature with the specified byte.
     * <b>
     * Internal method, don't call directly.
     * </b>
     * 
     * @param b The data that should be signed or verified.
     * @exception SignatureException If the engine was not initialized.
     */
    protected void pkcs11Update(byte b)
            throws SignatureException
    {
        if (!initialized_) {
            throw new SignatureException("Signature object not initialzed");
        }
        messageDigest_.update(b);
    }

    /**
     * Updates the signature with the specified bytes.
     * <b>
     * Internal method, don't call directly.
     * </b>
     * 
     * @param buffer Contains the data bytes that should be signed or 
     * verified.
     * @exception SignatureException If the engine was not initialized.
     */
    protected void pkcs11Update(byte[] buffer, int bufferOffset, int length)
            throws SignatureException
    {
        if (!initialized_) {
            throw new SignatureException("Signature object not initialzed");
        }
        messageDigest_.update(buffer, bufferOffset, length);
    }
    
    /**
     * Finishes the signature operation.
     * This method should be called after all bytes have been passed
     * through the <code>pkcs11Update</code> method.
     * After <code>pkcs11Verify</code> has finished successfully
     * the signature is reset to the state it was in after last
     * initialization.
     * <b>
     * Internal method, don't call directly.
     * </b>
     * 
     * @param signature The bytes to be checked.
     * @return True, if the specified data bytes are 
     * a correct signature for this engine, false otherwise.
     * @exception SignatureException If the engine was not initialized 
     * for verifying.
     */
    protected boolean pkcs11Verify(byte[] signature)
            throws SignatureException
    {
        // 2 = verify state
        if (operationState_ != 2) {
            throw new SignatureException("Signature object not in verify state");
        }
        if (!initialized_) {
            throw new SignatureException("Signature object not initialzed");
        }
        if (!pkcs11OperationInitialized_) {
            try {
                initializePkcs11Operation();
            } catch (InvalidKeyException ex) {
                throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 signature for next operation: "+ex.toString());
            }
        }
        
        byte[] hash = messageDigest_.digest();
        hash = prepareHash(hash);
        
        boolean result;
        try {
            // Only success and CKR_SIGNATURE_INVALID clear pkcs11OperationInitialized_; any other
            // token error yields false with the flag unchanged, and finalizePkcs11Operation runs
            // in every case.
            session_.verify(hash, signature);
            result = true;
            // force the operation to be regarded as finished
            pkcs11OperationInitialized_ = false; 
        } catch (PKCS11Exception ex) {
            if (ex.getErrorCode() != PKCS11Constants.CKR_SIGNATURE_INVALID) {
                result = false;
            } else {
                result = false;
                // an invalid signature also ends the operation
                pkcs11OperationInitialized_ = false;
            }
        } catch (TokenException ex) {
            result = false;
        } finally {
            finalizePkcs11Operation();
        }
        
        return result;
    }
    
    /** 
     *  Method can be overridden by subclasses to prepare the hash bytes.
     *  The default implementation is to do nothing and return the provided
     *  byts unmodified.
     */
    protected byte[] prepareHash(byte[] hash)
    {
        // Subclasses wrap or extend the digest to match the input their mechanism expects.
        return hash;
    }

}
