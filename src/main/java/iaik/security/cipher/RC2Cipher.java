package iaik.security.cipher;

import iaik.utils.CryptoUtils;
import iaik.utils.Util;

/**
 * RC2 implementation as BlockCipher in one package-private JCE class.
 */
final class RC2Cipher extends BlockCipherBase {

  /**
   * Expanded sub keys
   */
  private int[] expandedKey;

  /**
   * Intermediate work block.
   */
  private final int[] workBlock = new int[8];

  /**
   * The internal block buffer.
   */
  private final int[] blockBuffer = new int[8];

  /**
   * Creates a new instance of RC2Cipher.
   *
   */
  RC2Cipher() {
    super("RC2", 8, 8);
    this.expandedKey = new int[32];
  }

  /**
   * This method is intended to make sure that the key-dependent
   * data and intermediate results are not left in memory.
   */
  public void zeroState() {
    // This clears the expanded key and the working buffers so key-dependent values do not remain
    // after use.
    CryptoUtils.zeroBlock(this.expandedKey);
    // Field initializers run only after the superclass constructor returns, so a call made earlier
    // sees these buffers as null.
    if (this.blockBuffer != null){
      CryptoUtils.zeroBlock(this.blockBuffer);
      CryptoUtils.zeroBlock(this.workBlock);
    }
  }

  /**
   * Clears the key-dependent state when this instance is garbage collected.
   */
  protected void finalize() {
      // The garbage collector calls this at most once and may never call it, so explicit zeroState
      // calls are still needed.
      zeroState();
  }

  /**
   * The table is decoded once when the class is initialized, and every instance shares this array.
   */
  private static final byte[] encodedTable =
      Util.decodeByteArray(
          "2Xj5xBndte0o6f15SqDYncZ+N4MrdlOOYkxkiESL+6IXmln1h7NPE2FFbY0JgX0yvY9A64"
      +   "a3ewvwlSEiXGtOglTWZZPOYLIcc1bAFKeM8dwSdcofO77k0UI91DCjPLYmb78O2kZpB1cn"
      +   "8h2bvJRDA/gRx/aQ7z7nBsPVL8hmHtcI6OregFLu94Sqcqw1TWoqlhrScVoVSXRLn9BeBB"
      +   "ik7MLgQW4PUcvMJJGvUKH0cDmZfDqFI7i0evwCNlslVZcxLV36mOOKkq4F3ykQZ2y6ydMA"
      +   "5s/hnqgsYxYBP1jiiakNODQbqzP/sLtIDF+5sc0uxfPbR+WlnHcKpiBo/n/BrQ=="
  );

}
