package iaik.security.rsa;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs1.MGF1;
import iaik.security.md.RipeMd160;

/** 
 * RSA signature algorithm using the RIPEMD-160 message digest algorithm and MGF1 as mask generating function.
 */
public class RIPEMD160withRSAandMGF1Signature extends MGF1RSASignatureBase {
  
  /**
   * Default constructor creating a new RSA signature algorithm 
   * using the PKCS#1-v2 RSA Signature Scheme with Appendix and MGF1, 
   * specifying the hash algorithm to be RIPEMD-160.
   */
  public RIPEMD160withRSAandMGF1Signature () {
    
    super("RIPEMD160withRSAandMGF1");
    
    hashAlgorithmId = (AlgorithmID)AlgorithmID.ripeMd160.clone();
    mgf1AlgorithmId = (AlgorithmID)AlgorithmID.mgf1.clone();
    // The id is cloned so the shared mgf1 constant stays unchanged; its parameter names
    // RIPEMD-160, the digest the mask generator uses.
    mgf1AlgorithmId.setParameter(hashAlgorithmId.toASN1Object());
    hash = new RipeMd160();
        
    mgf1 = new MGF1(hashAlgorithmId, hash);
    
    // Must equal the 20-byte RIPEMD-160 output.
    hashLength = 20;
  }
  
}
