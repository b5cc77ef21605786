/*
 * Makes SHA-1 RSA signatures with the RSA_X9_31 mechanism. The inherited code digests the data in
 * software with the delegate "SHA" engine, and prepareHash adds two trailer bytes before the token
 * signs or verifies.
 */
package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.Mechanism;

public class ExternalSha1RsaX931Signature extends ExternalHashSignature 
{
    
    protected static String MESSAGE_DIGEST_ALGORITHM_NAME = "SHA";
    protected static String  SIGNATURE_ALGORITHM_NAME = "SHA1withRSAX931";
    
    protected String getAlgorithmName()
    {
        return SIGNATURE_ALGORITHM_NAME;
    }
    
    protected Mechanism getMechanism()
    {
        return Mechanism.RSA_X9_31;
    }
    
    protected String getMessageDigestName() 
    {
        return MESSAGE_DIGEST_ALGORITHM_NAME;
    }

    protected byte[] prepareHash(byte[] hash)
    {
        // append the X9.31 trailer for SHA-1
        byte[] newHash = new byte[hash.length + 2];
        System.arraycopy(hash, 0, newHash, 0, hash.length);
        // The digest is copied unchanged to the front, and 0x33 then 0xCC fill the last two slots,
        // so a 20-byte SHA-1 digest becomes 22 bytes.
        newHash[newHash.length - 2] = (byte) 0x33;
        newHash[newHash.length - 1] = (byte) 0xCC;
        
        return newHash;
    }
    
}
