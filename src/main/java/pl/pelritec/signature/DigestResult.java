/*
 * A public-field holder for a verify flag, two digests and an algorithm name.
 */
package pl.pelritec.signature;

public class DigestResult
{
  public boolean verifyStatus;
  public byte[] digest;
  public byte[] msgDigest;
  public String hashAlg; 
}
