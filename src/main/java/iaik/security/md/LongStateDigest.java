/*
 * Computes a digest over 128-byte blocks, using a state of 16 longs and two table-driven
 * permutations, P and Q. compressBlock unpacks one block and runs the message alone through Q. It
 * runs the state XOR message through P and XORs both results into the inherited state.
 * finalizeDigest passes the state once more through P, XORs the result back, and copies trailing
 * bytes of the state out. The four scratch arrays belong to the instance and are rewritten on
 * every call, so one instance cannot serve two computations at once; clone gives each copy its own
 * arrays.
 */
package iaik.security.md;

import iaik.utils.CryptoUtils;

/**
 * Supplies the per-block compression and output steps for the table-driven base class. The base
 * supplies the tables, state, outputBuffer and digestLength fields that these methods read and
 * write.
 */
final class LongStateDigest extends AbstractTableDigest {
   /**
    * Ping-pong buffer paired with block: each round reads one of them and writes the other, and
    * P's final output ends here.
    */
   private long[] work;
   /**
    * Holds the unpacked message words, then serves as Q's round buffer and later as P's round
    * buffer within the same compressBlock call.
    */
   private long[] block;
   /**
    * Receives Q's result (the 14th Q round), kept apart from block and work so it survives until
    * the final XOR into state.
    */
   private long[] roundKey;
   /**
    * State XOR message, the input to P; it is computed before block is altered in place.
    */
   private long[] mixed;

   public LongStateDigest(int outputLength) {
      // Passes 16, the same word count that every array here and every loop over state use.
      super(outputLength, 16);
      this.work = new long[16];
      this.block = new long[16];
      this.roundKey = new long[16];
      this.mixed = new long[16];
      // Must run after the four arrays exist, because this class's engineReset zeroes each of
      // them.
      this.engineReset();
   }

   // XORs the round constant into the top byte of every word, together with the word's column index.
   private static void addRoundConstant(long[] words, long constant) {
      // Word 0 gets only the round constant, since its column index is zero.
      words[0] ^= constant;
      // Column index i sits in the top nibble as i<<60, next to the round number (r<<56). For
      // example, word 3 in round 2 has its top byte XORed with 0x32.
      words[1] ^= constant ^ 1152921504606846976L;
      words[2] ^= constant ^ 2305843009213693952L;
      words[3] ^= constant ^ 3458764513820540928L;
      words[4] ^= constant ^ 4611686018427387904L;
      words[5] ^= constant ^ 5764607523034234880L;
      words[6] ^= constant ^ 6917529027641081856L;
      words[7] ^= constant ^ 8070450532247928832L;
      words[8] ^= constant ^ Long.MIN_VALUE;
      words[9] ^= constant ^ -8070450532247928832L;
      words[10] ^= constant ^ -6917529027641081856L;
      words[11] ^= constant ^ -5764607523034234880L;
      words[12] ^= constant ^ -4611686018427387904L;
      words[13] ^= constant ^ -3458764513820540928L;
      words[14] ^= constant ^ -2305843009213693952L;
      words[15] ^= constant ^ -1152921504606846976L;
   }

   // Byte shift and table lookup for the P permutation; each 256-entry slice of the table serves one byte row.
   private static void substituteAndPermute(long[] in, long[] out) {
      // Each output word takes one byte from each of eight input words, one per byte row, with the
      // row's source column offset by 0, 1, 2, 3, 4, 5, 6 and 11 (mod 16). The (byte) cast
      // followed by & 255 yields 0..255, so every index stays inside its row's 256-entry slice.
      // Wrap example: out[5]'s low byte comes from in[(5+11) mod 16] = in[0].
      out[0] = tables[(byte)((int)(in[0] >>> 56)) & 255] ^ tables[256 + ((byte)((int)(in[1] >>> 48)) & 255)] ^ tables[512 + ((byte)((int)(in[2] >>> 40)) & 255)] ^ tables[768 + ((byte)((int)(in[3] >>> 32)) & 255)] ^ tables[1024 + ((byte)((int)(in[4] >>> 24)) & 255)] ^ tables[1280 + ((byte)((int)(in[5] >>> 16)) & 255)] ^ tables[1536 + ((byte)((int)(in[6] >>> 8)) & 255)] ^ tables[1792 + ((byte)((int)in[11]) & 255)];
      out[1] = tables[(byte)((int)(in[1] >>> 56)) & 255] ^ tables[256 + ((byte)((int)(in[2] >>> 48)) & 255)] ^ tables[512 + ((byte)((int)(in[3] >>> 40)) & 255)] ^ tables[768 + ((byte)((int)(in[4] >>> 32)) & 255)] ^ tables[1024 + ((byte)((int)(in[5] >>> 24)) & 255)] ^ tables[1280 + ((byte)((int)(in[6] >>> 16)) & 255)] ^ tables[1536 + ((byte)((int)(in[7] >>> 8)) & 255)] ^ tables[1792 + ((byte)((int)in[12]) & 255)];
      out[2] = tables[(byte)((int)(in[2] >>> 56)) & 255] ^ tables[256 + ((byte)((int)(in[3] >>> 48)) & 255)] ^ tables[512 + ((byte)((int)(in[4] >>> 40)) & 255)] ^ tables[768 + ((byte)((int)(in[5] >>> 32)) & 255)] ^ tables[1024 + ((byte)((int)(in[6] >>> 24)) & 255)] ^ tables[1280 + ((byte)((int)(in[7] >>> 16)) & 255)] ^ tables[1536 + ((byte)((int)(in[8] >>> 8)) & 255)] ^ tables[1792 + ((byte)((int)in[13]) & 255)];
      out[3] = tables[(byte)((int)(in[3] >>> 56)) & 255] ^ tables[256 + ((byte)((int)(in[4] >>> 48)) & 255)] ^ tables[512 + ((byte)((int)(in[5] >>> 40)) & 255)] ^ tables[768 + ((byte)((int)(in[6] >>> 32)) & 255)] ^ tables[1024 + ((byte)((int)(in[7] >>> 24)) & 255)] ^ tables[1280 + ((byte)((int)(in[8] >>> 16)) & 255)] ^ tables[1536 + ((byte)((int)(in[9] >>> 8)) & 255)] ^ tables[1792 + ((byte)((int)in[14]) & 255)];
      out[4] = tables[(byte)((int)(in[4] >>> 56)) & 255] ^ tables[256 + ((byte)((int)(in[5] >>> 48)) & 255)] ^ tables[512 + ((byte)((int)(in[6] >>> 40)) & 255)] ^ tables[768 + ((byte)((int)(in[7] >>> 32)) & 255)] ^ tables[1024 + ((byte)((int)(in[8] >>> 24)) & 255)] ^ tables[1280 + ((byte)((int)(in[9] >>> 16)) & 255)] ^ tables[1536 + ((byte)((int)(in[10] >>> 8)) & 255)] ^ tables[1792 + ((byte)((int)in[15]) & 255)];
      out[5] = tables[(byte)((int)(in[5] >>> 56)) & 255] ^ tables[256 + ((byte)((int)(in[6] >>> 48)) & 255)] ^ tables[512 + ((byte)((int)(in[7] >>> 40)) & 255)] ^ tables[768 + ((byte)((int)(in[8] >>> 32)) & 255)] ^ tables[1024 + ((byte)((int)(in[9] >>> 24)) & 255)] ^ tables[1280 + ((byte)((int)(in[10] >>> 16)) & 255)] ^ tables[1536 + ((byte)((int)(in[11] >>> 8)) & 255)] ^ tables[1792 + ((byte)((int)in[0]) & 255)];
      out[6] = tables[(byte)((int)(in[6] >>> 56)) & 255] ^ tables[256 + ((byte)((int)(in[7] >>> 48)) & 255)] ^ tables[512 + ((byte)((int)(in[8] >>> 40)) & 255)] ^ tables[768 + ((byte)((int)(in[9] >>> 32)) & 255)] ^ tables[1024 + ((byte)((int)(in[10] >>> 24)) & 255)] ^ tables[1280 + ((byte)((int)(in[11] >>> 16)) & 255)] ^ tables[1536 + ((byte)((int)(in[12] >>> 8)) & 255)] ^ tables[1792 + ((byte)((int)in[1]) & 255)];
      out[7] = tables[(byte)((int)(in[7] >>> 56)) & 255] ^ tables[256 + ((byte)((int)(in[8] >>> 48)) & 255)] ^ tables[512 + ((byte)((int)(in[9] >>> 40)) & 255)] ^ tables[768 + ((byte)((int)(in[10] >>> 32)) & 255)] ^ tables[1024 + ((byte)((int)(in[11] >>> 24)) & 255)] ^ tables[1280 + ((byte)((int)(in[12] >>> 16)) & 255)] ^ tables[1536 + ((byte)((int)(in[13] >>> 8)) & 255)] ^ tables[1792 + ((byte)((int)in[2]) & 255)];
      out[8] = tables[(byte)((int)(in[8] >>> 56)) & 255] ^ tables[256 + ((byte)((int)(in[9] >>> 48)) & 255)] ^ tables[512 + ((byte)((int)(in[10] >>> 40)) & 255)] ^ tables[768 + ((byte)((int)(in[11] >>> 32)) & 255)] ^ tables[1024 + ((byte)((int)(in[12] >>> 24)) & 255)] ^ tables[1280 + ((byte)((int)(in[13] >>> 16)) & 255)] ^ tables[1536 + ((byte)((int)(in[14] >>> 8)) & 255)] ^ tables[1792 + ((byte)((int)in[3]) & 255)];
      out[9] = tables[(byte)((int)(in[9] >>> 56)) & 255] ^ tables[256 + ((byte)((int)(in[10] >>> 48)) & 255)] ^ tables[512 + ((byte)((int)(in[11] >>> 40)) & 255)] ^ tables[768 + ((byte)((int)(in[12] >>> 32)) & 255)] ^ tables[1024 + ((byte)((int)(in[13] >>> 24)) & 255)] ^ tables[1280 + ((byte)((int)(in[14] >>> 16)) & 255)] ^ tables[1536 + ((byte)((int)(in[15] >>> 8)) & 255)] ^ tables[1792 + ((byte)((int)in[4]) & 255)];
      out[10] = tables[(byte)((int)(in[10] >>> 56)) & 255] ^ tables[256 + ((byte)((int)(in[11] >>> 48)) & 255)] ^ tables[512 + ((byte)((int)(in[12] >>> 40)) & 255)] ^ tables[768 + ((byte)((int)(in[13] >>> 32)) & 255)] ^ tables[1024 + ((byte)((int)(in[14] >>> 24)) & 255)] ^ tables[1280 + ((byte)((int)(in[15] >>> 16)) & 255)] ^ tables[1536 + ((byte)((int)(in[0] >>> 8)) & 255)] ^ tables[1792 + ((byte)((int)in[5]) & 255)];
      out[11] = tables[(byte)((int)(in[11] >>> 56)) & 255] ^ tables[256 + ((byte)((int)(in[12] >>> 48)) & 255)] ^ tables[512 + ((byte)((int)(in[13] >>> 40)) & 255)] ^ tables[768 + ((byte)((int)(in[14] >>> 32)) & 255)] ^ tables[1024 + ((byte)((int)(in[15] >>> 24)) & 255)] ^ tables[1280 + ((byte)((int)(in[0] >>> 16)) & 255)] ^ tables[1536 + ((byte)((int)(in[1] >>> 8)) & 255)] ^ tables[1792 + ((byte)((int)in[6]) & 255)];
      out[12] = tables[(byte)((int)(in[12] >>> 56)) & 255] ^ tables[256 + ((byte)((int)(in[13] >>> 48)) & 255)] ^ tables[512 + ((byte)((int)(in[14] >>> 40)) & 255)] ^ tables[768 + ((byte)((int)(in[15] >>> 32)) & 255)] ^ tables[1024 + ((byte)((int)(in[0] >>> 24)) & 255)] ^ tables[1280 + ((byte)((int)(in[1] >>> 16)) & 255)] ^ tables[1536 + ((byte)((int)(in[2] >>> 8)) & 255)] ^ tables[1792 + ((byte)((int)in[7]) & 255)];
      out[13] = tables[(byte)((int)(in[13] >>> 56)) & 255] ^ tables[256 + ((byte)((int)(in[14] >>> 48)) & 255)] ^ tables[512 + ((byte)((int)(in[15] >>> 40)) & 255)] ^ tables[768 + ((byte)((int)(in[0] >>> 32)) & 255)] ^ tables[1024 + ((byte)((int)(in[1] >>> 24)) & 255)] ^ tables[1280 + ((byte)((int)(in[2] >>> 16)) & 255)] ^ tables[1536 + ((byte)((int)(in[3] >>> 8)) & 255)] ^ tables[1792 + ((byte)((int)in[8]) & 255)];
      out[14] = tables[(byte)((int)(in[14] >>> 56)) & 255] ^ tables[256 + ((byte)((int)(in[15] >>> 48)) & 255)] ^ tables[512 + ((byte)((int)(in[0] >>> 40)) & 255)] ^ tables[768 + ((byte)((int)(in[1] >>> 32)) & 255)] ^ tables[1024 + ((byte)((int)(in[2] >>> 24)) & 255)] ^ tables[1280 + ((byte)((int)(in[3] >>> 16)) & 255)] ^ tables[1536 + ((byte)((int)(in[4] >>> 8)) & 255)] ^ tables[1792 + ((byte)((int)in[9]) & 255)];
      out[15] = tables[(byte)((int)(in[15] >>> 56)) & 255] ^ tables[256 + ((byte)((int)(in[0] >>> 48)) & 255)] ^ tables[512 + ((byte)((int)(in[1] >>> 40)) & 255)] ^ tables[768 + ((byte)((int)(in[2] >>> 32)) & 255)] ^ tables[1024 + ((byte)((int)(in[3] >>> 24)) & 255)] ^ tables[1280 + ((byte)((int)(in[4] >>> 16)) & 255)] ^ tables[1536 + ((byte)((int)(in[5] >>> 8)) & 255)] ^ tables[1792 + ((byte)((int)in[10]) & 255)];
   }

   // XORs the constant into every word, together with the word's column index in the low byte.
   private static void addIndexConstant(long[] words, long constant) {
      // The constants passed in are -1 through -14, which equal ~0 through ~13, so every byte of
      // the word is inverted. The low byte then becomes ~((column<<4)|round); for column 2 with
      // constant -3 (round 2), the low byte is XORed with 0xDD, which is ~0x22.
      words[0] ^= constant;
      words[1] ^= constant ^ 16L;
      words[2] ^= constant ^ 32L;
      words[3] ^= constant ^ 48L;
      words[4] ^= constant ^ 64L;
      words[5] ^= constant ^ 80L;
      words[6] ^= constant ^ 96L;
      words[7] ^= constant ^ 112L;
      words[8] ^= constant ^ 128L;
      words[9] ^= constant ^ 144L;
      words[10] ^= constant ^ 160L;
      words[11] ^= constant ^ 176L;
      words[12] ^= constant ^ 192L;
      words[13] ^= constant ^ 208L;
      words[14] ^= constant ^ 224L;
      words[15] ^= constant ^ 240L;
   }

   // Byte shift and table lookup for the Q permutation, which uses different shift offsets than P.
   private static void permuteAndSubstitute(long[] in, long[] out) {
      // Row column offsets here are 1, 3, 5, 11, 0, 2, 4, 6, from top byte to low byte. For
      // example, out[15]'s top byte comes from in[(15+1) mod 16] = in[0], and its fourth row from
      // in[(15+11) mod 16] = in[10].
      out[0] = tables[(byte)((int)(in[1] >>> 56)) & 255] ^ tables[256 + ((byte)((int)(in[3] >>> 48)) & 255)] ^ tables[512 + ((byte)((int)(in[5] >>> 40)) & 255)] ^ tables[768 + ((byte)((int)(in[11] >>> 32)) & 255)] ^ tables[1024 + ((byte)((int)(in[0] >>> 24)) & 255)] ^ tables[1280 + ((byte)((int)(in[2] >>> 16)) & 255)] ^ tables[1536 + ((byte)((int)(in[4] >>> 8)) & 255)] ^ tables[1792 + ((byte)((int)in[6]) & 255)];
      out[1] = tables[(byte)((int)(in[2] >>> 56)) & 255] ^ tables[256 + ((byte)((int)(in[4] >>> 48)) & 255)] ^ tables[512 + ((byte)((int)(in[6] >>> 40)) & 255)] ^ tables[768 + ((byte)((int)(in[12] >>> 32)) & 255)] ^ tables[1024 + ((byte)((int)(in[1] >>> 24)) & 255)] ^ tables[1280 + ((byte)((int)(in[3] >>> 16)) & 255)] ^ tables[1536 + ((byte)((int)(in[5] >>> 8)) & 255)] ^ tables[1792 + ((byte)((int)in[7]) & 255)];
      out[2] = tables[(byte)((int)(in[3] >>> 56)) & 255] ^ tables[256 + ((byte)((int)(in[5] >>> 48)) & 255)] ^ tables[512 + ((byte)((int)(in[7] >>> 40)) & 255)] ^ tables[768 + ((byte)((int)(in[13] >>> 32)) & 255)] ^ tables[1024 + ((byte)((int)(in[2] >>> 24)) & 255)] ^ tables[1280 + ((byte)((int)(in[4] >>> 16)) & 255)] ^ tables[1536 + ((byte)((int)(in[6] >>> 8)) & 255)] ^ tables[1792 + ((byte)((int)in[8]) & 255)];
      out[3] = tables[(byte)((int)(in[4] >>> 56)) & 255] ^ tables[256 + ((byte)((int)(in[6] >>> 48)) & 255)] ^ tables[512 + ((byte)((int)(in[8] >>> 40)) & 255)] ^ tables[768 + ((byte)((int)(in[14] >>> 32)) & 255)] ^ tables[1024 + ((byte)((int)(in[3] >>> 24)) & 255)] ^ tables[1280 + ((byte)((int)(in[5] >>> 16)) & 255)] ^ tables[1536 + ((byte)((int)(in[7] >>> 8)) & 255)] ^ tables[1792 + ((byte)((int)in[9]) & 255)];
      out[4] = tables[(byte)((int)(in[5] >>> 56)) & 255] ^ tables[256 + ((byte)((int)(in[7] >>> 48)) & 255)] ^ tables[512 + ((byte)((int)(in[9] >>> 40)) & 255)] ^ tables[768 + ((byte)((int)(in[15] >>> 32)) & 255)] ^ tables[1024 + ((byte)((int)(in[4] >>> 24)) & 255)] ^ tables[1280 + ((byte)((int)(in[6] >>> 16)) & 255)] ^ tables[1536 + ((byte)((int)(in[8] >>> 8)) & 255)] ^ tables[1792 + ((byte)((int)in[10]) & 255)];
      out[5] = tables[(byte)((int)(in[6] >>> 56)) & 255] ^ tables[256 + ((byte)((int)(in[8] >>> 48)) & 255)] ^ tables[512 + ((byte)((int)(in[10] >>> 40)) & 255)] ^ tables[768 + ((byte)((int)(in[0] >>> 32)) & 255)] ^ tables[1024 + ((byte)((int)(in[5] >>> 24)) & 255)] ^ tables[1280 + ((byte)((int)(in[7] >>> 16)) & 255)] ^ tables[1536 + ((byte)((int)(in[9] >>> 8)) & 255)] ^ tables[1792 + ((byte)((int)in[11]) & 255)];
      out[6] = tables[(byte)((int)(in[7] >>> 56)) & 255] ^ tables[256 + ((byte)((int)(in[9] >>> 48)) & 255)] ^ tables[512 + ((byte)((int)(in[11] >>> 40)) & 255)] ^ tables[768 + ((byte)((int)(in[1] >>> 32)) & 255)] ^ tables[1024 + ((byte)((int)(in[6] >>> 24)) & 255)] ^ tables[1280 + ((byte)((int)(in[8] >>> 16)) & 255)] ^ tables[1536 + ((byte)((int)(in[10] >>> 8)) & 255)] ^ tables[1792 + ((byte)((int)in[12]) & 255)];
      out[7] = tables[(byte)((int)(in[8] >>> 56)) & 255] ^ tables[256 + ((byte)((int)(in[10] >>> 48)) & 255)] ^ tables[512 + ((byte)((int)(in[12] >>> 40)) & 255)] ^ tables[768 + ((byte)((int)(in[2] >>> 32)) & 255)] ^ tables[1024 + ((byte)((int)(in[7] >>> 24)) & 255)] ^ tables[1280 + ((byte)((int)(in[9] >>> 16)) & 255)] ^ tables[1536 + ((byte)((int)(in[11] >>> 8)) & 255)] ^ tables[1792 + ((byte)((int)in[13]) & 255)];
      out[8] = tables[(byte)((int)(in[9] >>> 56)) & 255] ^ tables[256 + ((byte)((int)(in[11] >>> 48)) & 255)] ^ tables[512 + ((byte)((int)(in[13] >>> 40)) & 255)] ^ tables[768 + ((byte)((int)(in[3] >>> 32)) & 255)] ^ tables[1024 + ((byte)((int)(in[8] >>> 24)) & 255)] ^ tables[1280 + ((byte)((int)(in[10] >>> 16)) & 255)] ^ tables[1536 + ((byte)((int)(in[12] >>> 8)) & 255)] ^ tables[1792 + ((byte)((int)in[14]) & 255)];
      out[9] = tables[(byte)((int)(in[10] >>> 56)) & 255] ^ tables[256 + ((byte)((int)(in[12] >>> 48)) & 255)] ^ tables[512 + ((byte)((int)(in[14] >>> 40)) & 255)] ^ tables[768 + ((byte)((int)(in[4] >>> 32)) & 255)] ^ tables[1024 + ((byte)((int)(in[9] >>> 24)) & 255)] ^ tables[1280 + ((byte)((int)(in[11] >>> 16)) & 255)] ^ tables[1536 + ((byte)((int)(in[13] >>> 8)) & 255)] ^ tables[1792 + ((byte)((int)in[15]) & 255)];
      out[10] = tables[(byte)((int)(in[11] >>> 56)) & 255] ^ tables[256 + ((byte)((int)(in[13] >>> 48)) & 255)] ^ tables[512 + ((byte)((int)(in[15] >>> 40)) & 255)] ^ tables[768 + ((byte)((int)(in[5] >>> 32)) & 255)] ^ tables[1024 + ((byte)((int)(in[10] >>> 24)) & 255)] ^ tables[1280 + ((byte)((int)(in[12] >>> 16)) & 255)] ^ tables[1536 + ((byte)((int)(in[14] >>> 8)) & 255)] ^ tables[1792 + ((byte)((int)in[0]) & 255)];
      out[11] = tables[(byte)((int)(in[12] >>> 56)) & 255] ^ tables[256 + ((byte)((int)(in[14] >>> 48)) & 255)] ^ tables[512 + ((byte)((int)(in[0] >>> 40)) & 255)] ^ tables[768 + ((byte)((int)(in[6] >>> 32)) & 255)] ^ tables[1024 + ((byte)((int)(in[11] >>> 24)) & 255)] ^ tables[1280 + ((byte)((int)(in[13] >>> 16)) & 255)] ^ tables[1536 + ((byte)((int)(in[15] >>> 8)) & 255)] ^ tables[1792 + ((byte)((int)in[1]) & 255)];
      out[12] = tables[(byte)((int)(in[13] >>> 56)) & 255] ^ tables[256 + ((byte)((int)(in[15] >>> 48)) & 255)] ^ tables[512 + ((byte)((int)(in[1] >>> 40)) & 255)] ^ tables[768 + ((byte)((int)(in[7] >>> 32)) & 255)] ^ tables[1024 + ((byte)((int)(in[12] >>> 24)) & 255)] ^ tables[1280 + ((byte)((int)(in[14] >>> 16)) & 255)] ^ tables[1536 + ((byte)((int)(in[0] >>> 8)) & 255)] ^ tables[1792 + ((byte)((int)in[2]) & 255)];
      out[13] = tables[(byte)((int)(in[14] >>> 56)) & 255] ^ tables[256 + ((byte)((int)(in[0] >>> 48)) & 255)] ^ tables[512 + ((byte)((int)(in[2] >>> 40)) & 255)] ^ tables[768 + ((byte)((int)(in[8] >>> 32)) & 255)] ^ tables[1024 + ((byte)((int)(in[13] >>> 24)) & 255)] ^ tables[1280 + ((byte)((int)(in[15] >>> 16)) & 255)] ^ tables[1536 + ((byte)((int)(in[1] >>> 8)) & 255)] ^ tables[1792 + ((byte)((int)in[3]) & 255)];
      out[14] = tables[(byte)((int)(in[15] >>> 56)) & 255] ^ tables[256 + ((byte)((int)(in[1] >>> 48)) & 255)] ^ tables[512 + ((byte)((int)(in[3] >>> 40)) & 255)] ^ tables[768 + ((byte)((int)(in[9] >>> 32)) & 255)] ^ tables[1024 + ((byte)((int)(in[14] >>> 24)) & 255)] ^ tables[1280 + ((byte)((int)(in[0] >>> 16)) & 255)] ^ tables[1536 + ((byte)((int)(in[2] >>> 8)) & 255)] ^ tables[1792 + ((byte)((int)in[4]) & 255)];
      out[15] = tables[(byte)((int)(in[0] >>> 56)) & 255] ^ tables[256 + ((byte)((int)(in[2] >>> 48)) & 255)] ^ tables[512 + ((byte)((int)(in[4] >>> 40)) & 255)] ^ tables[768 + ((byte)((int)(in[10] >>> 32)) & 255)] ^ tables[1024 + ((byte)((int)(in[15] >>> 24)) & 255)] ^ tables[1280 + ((byte)((int)(in[1] >>> 16)) & 255)] ^ tables[1536 + ((byte)((int)(in[3] >>> 8)) & 255)] ^ tables[1792 + ((byte)((int)in[5]) & 255)];
   }

   // Compression: state ^= P(state ^ message) ^ Q(message), with 14 rounds for each permutation.
   public final void compressBlock(byte[] input, int offset) {
      // Local copies of the fields only shorten the long unrolled expressions; all writes still
      // land in the shared arrays.
      long[] block = this.block;
      long[] work = this.work;
      long[] mixed = this.mixed;
      long[] roundKey = this.roundKey;
      long[] state = this.state;
      // Reads 16 longs (128 bytes) from input starting at offset, so the caller must supply at
      // least offset+128 bytes.
      CryptoUtils.squashBytesToLongs(input, offset, block, 0, 16);
      // mixed has to be taken now, because the Q rounds below modify block in place starting with
      // the next step.
      mixed[0] = state[0] ^ block[0];
      mixed[1] = state[1] ^ block[1];
      mixed[2] = state[2] ^ block[2];
      mixed[3] = state[3] ^ block[3];
      mixed[4] = state[4] ^ block[4];
      mixed[5] = state[5] ^ block[5];
      mixed[6] = state[6] ^ block[6];
      mixed[7] = state[7] ^ block[7];
      mixed[8] = state[8] ^ block[8];
      mixed[9] = state[9] ^ block[9];
      mixed[10] = state[10] ^ block[10];
      mixed[11] = state[11] ^ block[11];
      mixed[12] = state[12] ^ block[12];
      mixed[13] = state[13] ^ block[13];
      mixed[14] = state[14] ^ block[14];
      mixed[15] = state[15] ^ block[15];
      // Q rounds 0 to 13 alternate between block and work, with constants ~0 to ~13 (written -1 to
      // -14).
      addIndexConstant(block, -1L);
      permuteAndSubstitute(block, work);
      addIndexConstant(work, -2L);
      permuteAndSubstitute(work, block);
      addIndexConstant(block, -3L);
      permuteAndSubstitute(block, work);
      addIndexConstant(work, -4L);
      permuteAndSubstitute(work, block);
      addIndexConstant(block, -5L);
      permuteAndSubstitute(block, work);
      addIndexConstant(work, -6L);
      permuteAndSubstitute(work, block);
      addIndexConstant(block, -7L);
      permuteAndSubstitute(block, work);
      addIndexConstant(work, -8L);
      permuteAndSubstitute(work, block);
      addIndexConstant(block, -9L);
      permuteAndSubstitute(block, work);
      addIndexConstant(work, -10L);
      permuteAndSubstitute(work, block);
      addIndexConstant(block, -11L);
      permuteAndSubstitute(block, work);
      addIndexConstant(work, -12L);
      permuteAndSubstitute(work, block);
      addIndexConstant(block, -13L);
      permuteAndSubstitute(block, work);
      addIndexConstant(work, -14L);
      // The last Q round writes into roundKey instead of block, so block and work are free as P's
      // buffers without losing Q's result.
      permuteAndSubstitute(work, roundKey);
      // first round constant of P (round 0) applied inline
      mixed[1] = mixed[1] ^ 1152921504606846976L;
      mixed[2] = mixed[2] ^ 2305843009213693952L;
      mixed[3] = mixed[3] ^ 3458764513820540928L;
      mixed[4] = mixed[4] ^ 4611686018427387904L;
      mixed[5] = mixed[5] ^ 5764607523034234880L;
      mixed[6] = mixed[6] ^ 6917529027641081856L;
      mixed[7] = mixed[7] ^ 8070450532247928832L;
      mixed[8] = mixed[8] ^ Long.MIN_VALUE;
      mixed[9] = mixed[9] ^ -8070450532247928832L;
      mixed[10] = mixed[10] ^ -6917529027641081856L;
      mixed[11] = mixed[11] ^ -5764607523034234880L;
      mixed[12] = mixed[12] ^ -4611686018427387904L;
      mixed[13] = mixed[13] ^ -3458764513820540928L;
      mixed[14] = mixed[14] ^ -2305843009213693952L;
      mixed[15] = mixed[15] ^ -1152921504606846976L;
      // P round 0 (the inline constants above, with mixed[0] untouched because round 0 and column
      // 0 both contribute zero) moves mixed into block. The next 13 rounds alternate block and
      // work with constant r<<56 for round r (72057594037927936 = 1<<56 up to 936748722493063168 =
      // 13<<56). After these 14 applications the result ends in work.
      substituteAndPermute(mixed, block);
      addRoundConstant(block, 72057594037927936L);
      substituteAndPermute(block, work);
      addRoundConstant(work, 144115188075855872L);
      substituteAndPermute(work, block);
      addRoundConstant(block, 216172782113783808L);
      substituteAndPermute(block, work);
      addRoundConstant(work, 288230376151711744L);
      substituteAndPermute(work, block);
      addRoundConstant(block, 360287970189639680L);
      substituteAndPermute(block, work);
      addRoundConstant(work, 432345564227567616L);
      substituteAndPermute(work, block);
      addRoundConstant(block, 504403158265495552L);
      substituteAndPermute(block, work);
      addRoundConstant(work, 576460752303423488L);
      substituteAndPermute(work, block);
      addRoundConstant(block, 648518346341351424L);
      substituteAndPermute(block, work);
      addRoundConstant(work, 720575940379279360L);
      substituteAndPermute(work, block);
      addRoundConstant(block, 792633534417207296L);
      substituteAndPermute(block, work);
      addRoundConstant(work, 864691128455135232L);
      substituteAndPermute(work, block);
      addRoundConstant(block, 936748722493063168L);
      substituteAndPermute(block, work);
      // Each state word depends only on its own index in all three arrays, so updating in place
      // word by word reads no value that has already been changed.
      state[0] = state[0] ^ roundKey[0] ^ work[0];
      state[1] = state[1] ^ roundKey[1] ^ work[1];
      state[2] = state[2] ^ roundKey[2] ^ work[2];
      state[3] = state[3] ^ roundKey[3] ^ work[3];
      state[4] = state[4] ^ roundKey[4] ^ work[4];
      state[5] = state[5] ^ roundKey[5] ^ work[5];
      state[6] = state[6] ^ roundKey[6] ^ work[6];
      state[7] = state[7] ^ roundKey[7] ^ work[7];
      state[8] = state[8] ^ roundKey[8] ^ work[8];
      state[9] = state[9] ^ roundKey[9] ^ work[9];
      state[10] = state[10] ^ roundKey[10] ^ work[10];
      state[11] = state[11] ^ roundKey[11] ^ work[11];
      state[12] = state[12] ^ roundKey[12] ^ work[12];
      state[13] = state[13] ^ roundKey[13] ^ work[13];
      state[14] = state[14] ^ roundKey[14] ^ work[14];
      state[15] = state[15] ^ roundKey[15] ^ work[15];
   }

   // Output transformation: state ^= P(state), then the trailing bytes are truncated into the output.
   public void finalizeDigest(byte[] output, int offset) {
      // The state is copied because P has to run on it while its original value is still needed
      // for the XOR below. The copy also serves as the destination of the last round.
      long[] saved = this.state.clone();
      // Round 0 carries constant 0, so only the column indices in the top nibble are added.
      addRoundConstant(saved, 0L);
      substituteAndPermute(saved, this.work);
      long round = 1L;

      // Each pass runs two rounds: round = 1, 3, ..., 11 covers rounds 1 to 12. In round + 1L <<
      // 56 the addition binds before the shift, so round 11 also applies 12<<56.
      while(round < 13L) {
         addRoundConstant(this.work, round << 56);
         substituteAndPermute(this.work, this.block);
         addRoundConstant(this.block, round + 1L << 56);
         substituteAndPermute(this.block, this.work);
         round += 2L;
      }

      // Round 13 (13<<56) completes 14 P rounds, the same count compressBlock uses, and writes
      // into saved.
      addRoundConstant(this.work, 936748722493063168L);
      substituteAndPermute(this.work, saved);

      // state now holds state XOR P(state) and no longer holds the chaining value it had before
      // this call.
      for(int i = 0; i < 16; ++i) {
         this.state[i] ^= saved[i];
      }

      // Copies the last outputBuffer.length/8 words of state into outputBuffer. For example, a
      // 64-byte buffer takes words 8 to 15.
      CryptoUtils.spreadLongsToBytes(this.state, this.state.length - (this.outputBuffer.length >>> 3), this.outputBuffer, 0, this.outputBuffer.length >>> 3);
      // Takes the trailing digestLength bytes of outputBuffer, so digestLength must not exceed
      // outputBuffer.length. With a 64-byte buffer and a digestLength of 48, bytes 16 to 63 are
      // copied.
      System.arraycopy(this.outputBuffer, this.outputBuffer.length - this.digestLength, output, offset, this.digestLength);
   }

   public void engineReset() {
      // The base reset runs first, then the scratch arrays are zeroed, so no values derived from
      // earlier blocks remain in this instance.
      super.engineReset();
      CryptoUtils.zeroBlock(this.work);
      CryptoUtils.zeroBlock(this.block);
      CryptoUtils.zeroBlock(this.roundKey);
      CryptoUtils.zeroBlock(this.mixed);
   }

   public Object clone() throws CloneNotSupportedException {
      // super.clone copies field references only, so each scratch array is cloned below; otherwise
      // the original and the copy would overwrite each other's round buffers.
      LongStateDigest copy = (LongStateDigest)super.clone();
      copy.work = this.work.clone();
      copy.block = this.block.clone();
      copy.roundKey = this.roundKey.clone();
      copy.mixed = this.mixed.clone();
      return copy;
   }
}
