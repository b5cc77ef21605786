/*
 * Signature packaging types parsed from lowercase request tokens, with one grouping predicate.
 */
package pl.pelritec.socrates.cryptoagent.command.sign.model.type;

public enum SignatureType2 {
    IMPLICIT("implicit"),
    ENVELOPING("enveloping"),
    EXPLICIT("explicit"),
    DETACHED("detached"),
    ENVELOPED("enveloped");
    
    private String value;

    private SignatureType2(String value) {
        this.value = value;
    }

    /**
     * Case-insensitive match; null or unknown tokens throw IllegalArgumentException.
     */
    public static SignatureType2 fromString(String value) {
        for (SignatureType2 item : values()) {
            if (item.value.equalsIgnoreCase(value)) {
                return item;
            }
        }        
        throw new IllegalArgumentException("Przekazano nie obsługiwaną wartość: " + value);
        
    }

    /**
     * EXPLICIT and DETACHED both count as explicit; IMPLICIT, ENVELOPING and ENVELOPED do not.
     */
    public boolean isExplicit() {
        return this == EXPLICIT || this == DETACHED;
    }
    
}
