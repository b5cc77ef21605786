package be.brarivex.rsa;

import be.brarivex.nativecall.LowLevelCalls;
import be.brarivex.nativecall.NativeBuffer;
import be.brarivex.nativecall.NativeStructException;
import be.brarivex.nativecall.cryptoapi.CryptoAPICalls;
import be.brarivex.nativecall.cryptoapi.CryptoApiException;
import be.brarivex.nativecall.cryptoapi.RsaPublicKeyBlob;

import java.io.ByteArrayOutputStream;

/**
 * This class implements an RSA public key context
 */
public class RsaPublicKey extends CapiKey {
    private byte[] modulus;
    private int publicExponent;
    private int modulusLength;

    /**
     * Create a RSA public key context.
     *
     * @param cc       The crypto context to use.
     * @param keySize  The length of the modulus.
     * @param password The password used by the keys.
     * @throws be.brarivex.nativecall.cryptoapi.CryptoApiException CryptoApiException
     */
    public RsaPublicKey(CryptoContext cc, int keySize, char password[]) throws CryptoApiException {
        super(cc, keySize, password);
        try {
            CryptoAPICalls crypt = new CryptoAPICalls();
            LowLevelCalls low_level = new LowLevelCalls();

            // 6 = PUBLICKEYBLOB
            byte[] bp = crypt.CryptExportKey(this.phUserKey, 0, 6, 0);
            int p = low_level.allocAndCopyBytes(bp);
            try {
            // Skip the 8-byte BLOBHEADER so the struct maps onto RSAPUBKEY.
            RsaPublicKeyBlob blob = new RsaPublicKeyBlob(p + 8);

            this.publicExponent = blob.pubexp().get();
            // Bits to bytes, e.g. 1024 >> 3 = 128.
            this.modulusLength = blob.bitlen().get() >> 3;
            // The modulus starts 20 bytes into the blob: an 8-byte BLOBHEADER, then magic, bitlen
            // and pubexp.
            byte[] tmp = new NativeBuffer(bp.length - 20, p + 20).read();
            ByteArrayOutputStream lreturn = new ByteArrayOutputStream();
            // Two zero bytes lead the modulus, so it is modulusLength + 2 bytes long.
            lreturn.write(new Byte("0"));
            lreturn.write(new Byte("0"));
            // CryptoAPI stores the modulus little-endian, so this loop reverses it to big-endian.
            // The last blob byte is written first.
            for (int i = 1; i < modulusLength + 1; i++)
                lreturn.write(tmp[modulusLength - i]);
            this.modulus = lreturn.toByteArray();
            } finally {
            // Must follow every read, since blob and tmp both read from p.
            low_level.deleteAllocatedData(p);
            }
        } catch (NativeStructException e) {
            throw new CryptoApiException("NativeCallException", e);
        }
    }

    /**
     * Create a RSA public key context with the default key size.
     *
     * @param cc  The crypto context to use.
     * @param pwd The password used by the keys.
     * @throws be.brarivex.nativecall.cryptoapi.CryptoApiException CryptoApiException
     */
    public RsaPublicKey(CryptoContext cc, char pwd[]) throws CryptoApiException {
        this(cc, 0, pwd);
    }

    /**
     * Get the value of the public exponent.
     *
     * @return The value of the public exponent.
     */
    public int getPublicExponent() {
        return publicExponent;
    }

    /**
     * Get the value of the modulus.
     *
     * @return The value of the modulus.
     */
    public byte[] getModulus() {
        // The stored array itself, including the two leading zero bytes.
        return modulus;
    }

    /**
     * Get the length of the modulus.
     *
     * @return The length of the modulus.
     */
    public int getModulusLength() {
        return modulusLength;
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
    }
}
