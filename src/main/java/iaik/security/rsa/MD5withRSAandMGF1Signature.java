package iaik.security.rsa;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs1.MGF1;
import iaik.security.provider.IAIK;

/** 
 * RSA signature algorithm using the MD5 message digest algorithm and MGF1 as mask generating function.
 */
public class MD5withRSAandMGF1Signature extends MGF1RSASignatureBase {
  
  /**
   * Default constructor creating a new RSA signature algorithm using
   * the PKCS#1-v2 RSA Signature Scheme with Appendix and MGF1, specifying the hash algorithm to be md5.
   */
  public MD5withRSAandMGF1Signature () {
    
    super("MD5withRSAandMGF1");
    
    hashAlgorithmId = (AlgorithmID)AlgorithmID.md5.clone();
    mgf1AlgorithmId = (AlgorithmID)AlgorithmID.mgf1.clone();
    // The id is cloned so the shared mgf1 constant stays unchanged; its parameter names MD5, the
    // digest the mask generator uses.
    mgf1AlgorithmId.setParameter(hashAlgorithmId.toASN1Object());
    hash = IAIK.getMd5();
        
    mgf1 = new MGF1(hashAlgorithmId, hash);
    
    // Must equal the 16-byte MD5 output.
    hashLength = 16;
  }
  
}
