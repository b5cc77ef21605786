package iaik.security.rsa;

import iaik.asn1.structures.AlgorithmID;
import iaik.security.provider.IAIK;

/**
 * RSA signature algorithm using the MD5 message digest algorithm (MD5withRSA).
 */
public class Md5RSASignature extends RSASignature {
  
  /**
   * DigestInfo prefixes for this signature scheme.
   */
  private static final byte[][] digestInfoPrefixes = 
  { 
    { 0x30, 0x20, 0x30, 0x0C, 0x06, 0x08, 0x2A, (byte)0x86, 0x48, (byte)0x86, (byte)0xF7, 
      0x0D, 0x02, 0x05, 0x05, 0x00, 0x04, 0x10 },
    { 0x30, 0x1E, 0x30, 0x0A, 0x06, 0x08, 0x2A, (byte)0x86, 0x48, (byte)0x86, (byte)0xF7, 
     0x0D, 0x02, 0x05, 0x04, 0x10 }
  };
  
  /**
   * Algorithm id of the message digest algorithm used for this signature scheme.
   */
  private static final AlgorithmID digestAlgorithmId = (AlgorithmID)AlgorithmID.md5.clone();
  
  /**
   * Default constructor creating a new RSA signature algorithm using
   * the PKCS#1 v.1.5 RSA Signature Scheme with Appendix, specifying the hash
   * algorithm to be MD5.
   */
  public Md5RSASignature () {
    // The static prefix table and digest id are shared by every instance, so neither may be
    // modified; only the digest comes from the provider.
    super (digestAlgorithmId, IAIK.getMd5(), digestInfoPrefixes);
  }
  
}
