package iaik.security.cipher;

import java.security.spec.AlgorithmParameterSpec;

/**
 * The parameter specification class holding S-Boxes, P-Box and IV
 * for a DES cipher.
 */
public class DESParameterSpec implements AlgorithmParameterSpec  {

  /**
   * The S-Boxes.
   */
  private byte[] sBoxes;
  
  /**
   * The P-Box.
   */
  private byte[] pBox;

  /**
   * The 8 byte IV.
   */
  private byte[] iv;

  /**
   * The getter for S-Boxes
   */
  public byte[] getSBoxes() { return this.sBoxes; }
  
  /**
   * The getter for P-box
   */
  public byte[] getPBox() { return this.pBox; }
  
  /**
   * The getter for IV if available
   */
  public byte[] getIV() { return this.iv != null? this.iv.clone() : null; }

  
  /**
   * Creates a new spec; the IV is copied from 8 bytes of ivRaw starting at ivOffset.
   * @param sBoxParams the S-Boxes
   * @param pBoxParams the P-Box
   * @param ivRaw the array holding the IV
   * @param ivOffset the offset of the IV in ivRaw
   */
  public DESParameterSpec(byte[] sBoxParams, byte[] pBoxParams, byte[] ivRaw, int ivOffset) {
    // The S-Boxes and P-Box are kept and returned by reference, while the IV is copied in and
    // cloned on every getIV call.
    this.sBoxes = sBoxParams;
    this.pBox = pBoxParams;    
    this.iv = new byte[8];
    // ivRaw must hold at least ivOffset + 8 bytes, or arraycopy throws IndexOutOfBoundsException.
    // Bytes past those 8 are ignored.
    System.arraycopy(ivRaw, ivOffset, this.iv, 0, 8);
  } 

  /**
   * Creates a new spec; the IV is copied from the first 8 bytes of ivRaw.
   * @param sBoxParams the S-Boxes
   * @param pBoxParams the P-Box
   * @param ivRaw the array holding the IV
   */
  public DESParameterSpec(byte[] sBoxParams, byte[] pBoxParams, byte[] ivRaw) {
    this.sBoxes = sBoxParams;
    this.pBox = pBoxParams;    
    this.iv = new byte[8];
    // The same rule applies as above with offset 0: fewer than 8 bytes throws, and extra bytes are
    // ignored.
    System.arraycopy(ivRaw, 0, this.iv, 0, 8);
  } 

}
