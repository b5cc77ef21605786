/*
 * Digest choice parsed from request tokens "sha1" and "sha256". It is translated into the
 * algorithm name strings each signature family expects.
 */
package pl.pelritec.socrates.cryptoagent.command.sign.model.type;

public enum DigestAlgorithm {

    SHA1("sha1"),
    SHA256("sha256");

    private String value;

    private DigestAlgorithm(String value) {
        this.value = value;
    }

    /**
     * Matching ignores case; null or unknown tokens throw IllegalArgumentException, because
     * equalsIgnoreCase(null) is false.
     */
    public static DigestAlgorithm fromString(String value) {
        for (DigestAlgorithm item : values()) {
            if (item.value.equalsIgnoreCase(value)) {
                return item;
            }
        }
        throw new IllegalArgumentException("Przekazano nie obsługiwaną wartość: " + value);

    }

    /**
     * Every naming method sends anything that is not SHA256 down the default branch, so SHA1 gets
     * the SHA-1 names and any added constant would too.
     */
    public String getPADESAlgorithmName() {
        switch (this) {
            case SHA256: return "SHA-256";
            default: return "SHA-1";
        }
    }

    public String getXADESDigestAlgorithmName() {
        switch (this) {
            case SHA256: return "SHA256";
            default: return "SHA1";
        }
    }
    
    /**
     * Pairs RSA with the digest, e.g. SHA256 gives "RSA_SHA256".
     */
    public String getXADESSignatureAlgorithmName() {
        switch (this) {
            case SHA256: return "RSA_SHA256";
            default: return "RSA_SHA1";
        }
    }
    
    public String getCADESDigestAlgorithmName() {
        switch (this) {
            case SHA256: return "SHA256";
            default: return "SHA1";
        }
    }
    
}
