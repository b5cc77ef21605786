/*
 * Holds the parameters of a signature to create or already created: operation mode, format, type,
 * digest algorithm and the decoded signature bytes. All values come from the constructor, and mode
 * is the only field with a setter. isSignature reports whether signature bytes are present. equals
 * and hashCode cover all five fields, and they compare the signature array by content.
 */
package pl.pelritec.socrates.cryptoagent.command.sign.document;

import java.util.Arrays;

import pl.pelritec.socrates.cryptoagent.command.sign.model.type.DigestAlgorithm;
import pl.pelritec.socrates.cryptoagent.command.sign.model.type.SignOperation;
import pl.pelritec.socrates.cryptoagent.command.sign.model.type.SignatureFormat;
import pl.pelritec.socrates.cryptoagent.command.sign.model.type.SignatureType2;

/**
 * Klasa przechowująca najważniejsze informacje o formacie podpisu, który został/ma zostać wygenerowany.
 *
 * @see SignatureFormat
 * @see SignatureType2
 */
public class SignatureInfo {

    private SignOperation mode;
    private SignatureFormat format;
    private SignatureType2 type;
    /**
     * Set from the constructor's digestAlgorithm argument and returned by getSignatureAlgorithm.
     */
    private DigestAlgorithm signatureAlgorithm;
    /**
     * Stored as given, and getDecodedSignature returns the same array.
     */
    private byte[] signature;

    public SignatureInfo(SignOperation mode, SignatureFormat format, SignatureType2 type, DigestAlgorithm digestAlgorithm, byte[] decodedSignature) {
        this.mode = mode;
        this.format = format;
        this.type = type;
        this.signatureAlgorithm = digestAlgorithm;
        this.signature = decodedSignature;
    }

    public SignOperation getMode() {
        return mode;
    }

    /**
     * Mode takes part in hashCode, so changing it alters the hash of an object already stored in a
     * hash-based collection.
     */
    public void setMode(SignOperation mode) {
        this.mode = mode;
    }

    public SignatureFormat getFormat() {
        return format;
    }

    public SignatureType2 getType() {
        return type;
    }

    public DigestAlgorithm getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    public byte[] getDecodedSignature() {
        return signature;
    }

    public boolean isSignature() {
        // Null gives false, new byte[0] gives false, and an array of one byte or more gives true.
        return null != getDecodedSignature() && getDecodedSignature().length > 0;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((format == null) ? 0 : format.hashCode());
        result = prime * result + ((mode == null) ? 0 : mode.hashCode());
        // Arrays.hashCode hashes the array by content, so two objects holding equal bytes in
        // different arrays get the same hash, in line with equals.
        result = prime * result + ((signature == null) ? 0 : Arrays.hashCode(signature));
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        result = prime * result + ((signatureAlgorithm == null) ? 0 : signatureAlgorithm.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Because of the exact class check, a SignatureInfo never equals a SignableDocument even
        // when all five fields match.
        if (getClass() != obj.getClass()) {
            return false;
        }
        SignatureInfo other = (SignatureInfo) obj;
        // These three fields and signatureAlgorithm are compared by reference.
        if (format != other.format) {
            return false;
        }
        if (mode != other.mode) {
            return false;
        }
        if (signature == null) {
            if (other.signature != null) {
                return false;
            }
        } else if (!Arrays.equals(signature, other.signature)) {
            return false;
        }
        if (type != other.type) {
            return false;
        }
        if (signatureAlgorithm != other.signatureAlgorithm) {
            return false;
        }
        return true;
    }

}
