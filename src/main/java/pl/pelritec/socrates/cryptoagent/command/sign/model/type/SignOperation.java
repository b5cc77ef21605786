/*
 * Signing operation parsed from a request token, with one predicate per constant.
 */
package pl.pelritec.socrates.cryptoagent.command.sign.model.type;

public enum SignOperation {
    SIGN("sign"),
    AUTO("auto"),
    ADD_SIGN("add_sign"),
    COUNTER_SIGN("counter_sign");

    private String value;

    private SignOperation(String value) {
        this.value = value;
    }

    /**
     * Matches the underscore tokens case-insensitively, e.g. "ADD_SIGN" is accepted but "add-sign"
     * throws IllegalArgumentException.
     */
    public static SignOperation fromString(String value) {
        for (SignOperation item : values()) {
            if (item.value.equalsIgnoreCase(value)) {
                return item;
            }
        }
        throw new IllegalArgumentException("Przekazano nie obsługiwaną wartość: " + value);
    }

    public boolean isSign() {
        return this == SIGN;
    }

    public boolean isAuto() {
        return this == AUTO;
    }

    public boolean isAddSign() {
        return this == ADD_SIGN;
    }

    public boolean isCounterSign() {
        return this == COUNTER_SIGN;
    }
}
