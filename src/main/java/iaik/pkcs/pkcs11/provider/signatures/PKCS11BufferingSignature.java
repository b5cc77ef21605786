package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

/**
 * Superclass of PKCS#11 signatures.
 * This default implementation buffers all data to be signed or verified
 * and does the signing or verifying when the signature is finished.
 * Subclasses should implement is the proper mechanism that should be used.
 */
public abstract class PKCS11BufferingSignature extends PKCS11Signature 
{

    /**
     * Nothing is hashed in this class; the complete message is collected in memory and handed to
     * the token in one sign or verify call, so memory use grows with message length.
     */
    protected abstract Mechanism getMechanism();
    
    /**
     * 64 bytes is only the initial capacity; the stream grows as updates arrive.
     */
    protected ByteArrayOutputStream buffer_ = new ByteArrayOutputStream(64);

    protected PKCS11BufferingSignature()
    {
    }
    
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
        // The buffer is cleared only after key initialization succeeds, so data written before a
        // re-init is not signed.
        super.pkcs11InitSign(key);
        buffer_.reset();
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
        buffer_.reset();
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
        // Restarts the token operation when a previous sign or verify has marked it finished.
        if (!pkcs11OperationInitialized_) {
            try {
                initializePkcs11Operation();
            } catch (InvalidKeyException ex) {
                throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 signature for next operation: "+ex.toString());
            }
        }
        
        byte[] result;
        
        try {
            // The whole buffered message goes to the token as a single-part sign call.
            result = session_.sign(buffer_.toByteArray());
            pkcs11OperationInitialized_ = false;
        } catch (TokenException ex) {
            result = null;
            throw new SignatureException(ex.toString());
        } finally {
            finalizePkcs11Operation();
            buffer_.reset();
        }
        
        return result;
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
        // Offset and length are not checked here; ByteArrayOutputStream.write throws
        // IndexOutOfBoundsException for out-of-range values.
        buffer_.write(buffer, bufferOffset, length);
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
        
        boolean result;
        try {
            // Only success and CKR_SIGNATURE_INVALID clear pkcs11OperationInitialized_; other
            // token errors return false with the flag unchanged, and finalizePkcs11Operation runs
            // in every case.
            byte[] buf = buffer_.toByteArray();
            session_.verify(buf, signature);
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
            buffer_.reset();
        }
        
        return result;
    }

}
