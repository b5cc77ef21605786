package iaik.xml.crypto.alg.signature;

import iaik.asn1.ASN1;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.util.Arrays;

/**
 * Subclasses the ProxySignature class in order to convert to and from the XML representation of a DSA Signature.<br/>
 * 
 * A DSA Signature consists of to Integers, r and s. In XML Signatures these two integers are encoded in the IEEE P1363 format
 * like this: <code>r || s</code>.<br/>
 * r and s consist of each of exactly 20 bytes in the case of SHA1 and DSA
 */
public class DSASHA1ProxySignature extends ProxySignature {

  public DSASHA1ProxySignature() throws NoSuchAlgorithmException,
      NoSuchProviderException {
    super();
  }

  protected String getSignatureName() {
    return "DSA";
  }

  protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
    // The XML form is r || s with exactly 20 bytes each, so any other length is rejected before
    // the halves are split.
    if (sigBytes.length != 40) throw new SignatureException(
        "Specified signature does not consist of exactly 40 bytes.");

    // Each buffer has one extra leading byte left at zero, so BigInteger(byte[]) reads the 20
    // bytes as non-negative; a first byte of 0x80 or more would otherwise give a negative r or s.
    byte[] rBarr =
            new byte[1 + 20],
        sBarr =
            new byte[1 + 20];

    System.arraycopy(sigBytes, 0, rBarr, 1, 20);
    System.arraycopy(sigBytes, 0 + 20, sBarr, 1, 20);

    BigInteger
        r = new BigInteger(rBarr),
        s = new BigInteger(sBarr);

    SEQUENCE sequence = new SEQUENCE();
    sequence.addComponent(new INTEGER(r));
    sequence.addComponent(new INTEGER(s));

    byte[] sigBytesDER = null;
    try { sigBytesDER = new ASN1(sequence).toByteArray(); }
    catch (CodingException e) { throw new SignatureException(e.getMessage()); }

      // The delegate expects the DER SEQUENCE of two INTEGERs, not the raw r || s bytes.
      return super.engineVerify(sigBytesDER);
  }

  protected byte[] engineSign() throws SignatureException {
    byte[] sigValBytes_ = super.engineSign();
    INTEGER
        r = null,
        s = null;

    try {
      ASN1 sigValASN1 = new ASN1(sigValBytes_);
      r = (INTEGER) sigValASN1.getComponentAt(0);
      s = (INTEGER) sigValASN1.getComponentAt(1);
    } catch (CodingException e) { throw new SignatureException(e.getMessage()); }

    byte[]
        rBytes = ((BigInteger) r.getValue()).toByteArray(),
        sBytes = ((BigInteger) s.getValue()).toByteArray();

    rBytes = removeSignumAndAlign20(rBytes);
    sBytes = removeSignumAndAlign20(sBytes);

    byte[] sigValBytesXML = new byte[20 + 20];

    System.arraycopy(rBytes, 0, sigValBytesXML, 0, 20);
    System.arraycopy(sBytes, 0, sigValBytesXML, 20, 20);

    return sigValBytesXML;
  }

  /**
   * BigInteger.toByteArray gives minimal two's complement: 21 bytes when the top bit is set, fewer
   * when leading bytes are zero. A 19-byte value gets one leading zero byte. Input longer than 21
   * bytes is not handled.
   */
  protected byte[] removeSignumAndAlign20(byte[] bytes) {
    // Remove the leading signum byte and fill with leading zeros
    // to have an exact byte length of 20
    byte[] alignedBytes = new byte[20];
    Arrays.fill(alignedBytes, (byte) 0);
    if (bytes.length == 21) { // Most significant bit of the value is 1, so a zero signum byte was prepended
      System.arraycopy(bytes, 1, alignedBytes, 0, alignedBytes.length);
    } else {
      System.arraycopy(bytes, 0, alignedBytes, alignedBytes.length - bytes.length, bytes.length);
    }
    
    return alignedBytes;
  }

}
