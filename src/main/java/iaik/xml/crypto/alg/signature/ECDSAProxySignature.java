package iaik.xml.crypto.alg.signature;

import iaik.asn1.ASN1;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;

/**
 * Subclasses the ProxySignature class in order to convert to and from the XML representation of a ECDSA Signature.<br/>
 * 
 * A ECDSA Signature consists of to Integers, r and s. In XML Signatures these two integers are encoded in the IEEE P1363 format
 * like this: <code>r || s</code>.<br/>
 * When signing, r and s are each padded with leading 0s to the byte length of the longer of the two.
 */
public class ECDSAProxySignature extends ProxySignature {

  public ECDSAProxySignature() throws NoSuchAlgorithmException,
      NoSuchProviderException {
    super();
  }

  protected String getSignatureName() {
    return "ECDSA";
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

    BigInteger
        rInt = (BigInteger) r.getValue(),
        sInt = (BigInteger) s.getValue();

    byte[]
        rBytes = unsignedBigIntergerToByteArray(rInt),
        sBytes = unsignedBigIntergerToByteArray(sInt);

    // Both halves take the longer length so the verifier can split at the midpoint; e.g. r of 31
    // bytes and s of 32 bytes give 64 bytes, with one zero byte before r.
    int lengthInByte = Math.max(rBytes.length, sBytes.length);
    
    byte[] sigValBytesXML = new byte[lengthInByte + lengthInByte];

    System.arraycopy(rBytes, 0, sigValBytesXML, lengthInByte - rBytes.length, rBytes.length);
    System.arraycopy(sBytes, 0, sigValBytesXML, 2*lengthInByte - sBytes.length, sBytes.length);

    return sigValBytesXML;
  }

  protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
    // Verification splits the value exactly in half, so an odd length cannot be separated into r
    // and s and is rejected.
    int lengthInByte = sigBytes.length / 2;
    if (sigBytes.length % 2 != 0) throw new SignatureException("Specified ECDSA signature (r || s) "
        + "does not consist of an even number of bytes, wich is necessary to seperate r and s.");
    
    byte[]
            rBytes = new byte[lengthInByte],
            sBytes = new byte[lengthInByte];

    System.arraycopy(sigBytes, 0, rBytes, 0, rBytes.length);
    System.arraycopy(sigBytes, lengthInByte, sBytes, 0, sBytes.length);
    
    // Signum 1 reads each half as unsigned, so a first byte of 0x80 or more still gives a positive
    // value.
    BigInteger
        r = new BigInteger(1, rBytes),
        s = new BigInteger(1, sBytes);

    SEQUENCE sequence = new SEQUENCE();
    sequence.addComponent(new INTEGER(r));
    sequence.addComponent(new INTEGER(s));

    byte[] sigBytesDER = null;
    try { sigBytesDER = new ASN1(sequence).toByteArray(); }
    catch (CodingException e) { throw new SignatureException(e.getMessage()); }
    
    return super.engineVerify(sigBytesDER);
  }

  /**
   * Only one zero byte is dropped, the one toByteArray adds when the top bit is set. Null gives
   * null; zero gives an empty array; negative values keep their two's complement bytes.
   */
  public static byte[] unsignedBigIntergerToByteArray(BigInteger value) {
    // Drops the leading zero signum byte, if present
    if (value== null) return null;
    
    byte[] data= value.toByteArray();

    if ((data.length>0)&&(data[0]==0)) {
      byte[] tmp= new byte[data.length-1];
      System.arraycopy(data, 1, tmp, 0, tmp.length);
      return tmp;
    } else return data;
  }
}
