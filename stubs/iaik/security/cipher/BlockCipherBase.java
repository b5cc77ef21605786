// Stand-in for IAIK's iaik.security.cipher.BlockCipherBase: called members only, written from the caller (RC2Cipher, which
// only names itself and its block and key sizes); keeps those and the hook for clearing key state.
package iaik.security.cipher;

class BlockCipherBase {
  final String algorithm;
  final int blockSize;
  final int keySize;

  BlockCipherBase(String algorithm, int blockSize, int keySize) {
    this.algorithm = algorithm;
    this.blockSize = blockSize;
    this.keySize = keySize;
  }

  public void zeroState() {
  }
}
