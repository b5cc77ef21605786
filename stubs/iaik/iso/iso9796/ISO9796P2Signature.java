// Stand-in for IAIK's iaik.iso.iso9796.ISO9796P2Signature: called members only, written from the caller
// (RSAISO9796P2Signature, which supplies the raw private/public operations). ISO/IEC 9796-2 scheme 1 (message recovery)
// is Bouncy Castle's ISO9796d2Signer, run over those two operations: SHA-1 with the implicit trailer 0xBC by default,
// or the hash named by the identifier byte with the explicit trailer.
package iaik.iso.iso9796;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.RIPEMD128Digest;
import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA224Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.signers.ISO9796d2Signer;

public abstract class ISO9796P2Signature extends SignatureSpi {
  private final Digest digest;
  private final boolean implicit;
  private SecureRandom random;
  private ISO9796d2Signer signer;
  private boolean signing;

  protected ISO9796P2Signature(String algorithm) {
    this.digest = new SHA1Digest();
    this.implicit = true;
  }

  protected ISO9796P2Signature(String algorithm, int digestLen, byte cid) {
    switch (cid) {
      case 0x31: digest = new RIPEMD160Digest(); break;
      case 0x32: digest = new RIPEMD128Digest(); break;
      case 0x33: digest = new SHA1Digest(); break;
      case 0x34: digest = new SHA256Digest(); break;
      case 0x35: digest = new SHA512Digest(); break;
      case 0x36: digest = new SHA384Digest(); break;
      case 0x38: digest = new SHA224Digest(); break;
      default: throw new IllegalArgumentException("Unknown hash identifier " + cid);
    }
    if (digest.getDigestSize() != digestLen) throw new IllegalArgumentException("Digest length " + digestLen + " does not fit " + cid);
    this.implicit = false;
  }

  /** The raw private-key operation on a formatted block. */
  protected abstract byte[] produceSignature(byte[] data) throws SignatureException;

  /** The raw public-key operation recovering the formatted block. */
  protected abstract byte[] openSignature(byte[] signature) throws SignatureException;

  public SecureRandom getSecureRandom() {
    return random;
  }

  public void setSecureRandom(SecureRandom random) {
    this.random = random;
  }

  /** Starts a new signature or verification for a key with this modulus. */
  protected void reset(BigInteger modulus) throws InvalidKeyException {
    signer = new ISO9796d2Signer(new RawOperation(modulus), digest, implicit);
    signer.init(true, new RSAKeyParameters(false, modulus, BigInteger.ONE));
  }

  protected void engineUpdate(byte b) { signer.update(b); }

  protected void engineUpdate(byte[] b, int off, int len) { signer.update(b, off, len); }

  protected byte[] engineSign() throws SignatureException {
    signing = true;
    try {
      return signer.generateSignature();
    } catch (Exception e) {
      throw e instanceof SignatureException ? (SignatureException) e : new SignatureException(e.toString(), e);
    }
  }

  protected boolean engineVerify(byte[] sig) throws SignatureException {
    signing = false;
    return signer.verifySignature(sig);
  }

  @Deprecated
  protected void engineSetParameter(String param, Object value) {
    throw new java.security.InvalidParameterException("No parameters");
  }

  @Deprecated
  protected Object engineGetParameter(String param) {
    return null;
  }

  /** Hands Bouncy Castle's block operations on to produceSignature / openSignature. */
  private final class RawOperation implements AsymmetricBlockCipher {
    private final int bits;

    RawOperation(BigInteger modulus) {
      bits = modulus.bitLength();
    }

    public void init(boolean forEncryption, CipherParameters param) {
    }

    public int getInputBlockSize() { return (bits + 7) / 8; }

    public int getOutputBlockSize() { return (bits + 7) / 8; }

    public byte[] processBlock(byte[] in, int off, int len) throws InvalidCipherTextException {
      byte[] data = java.util.Arrays.copyOfRange(in, off, off + len);
      try {
        return signing ? produceSignature(data) : openSignature(data);
      } catch (SignatureException e) {
        throw new InvalidCipherTextException(e.getMessage(), e);
      }
    }
  }
}
