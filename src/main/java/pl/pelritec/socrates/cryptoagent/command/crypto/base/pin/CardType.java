/*
 * Card types a request may name, each tied to its exact JSON string. fromString matches
 * case-sensitively ("gemalto" fails), throws IllegalArgumentException on no match, and toString
 * returns the string.
 */
package pl.pelritec.socrates.cryptoagent.command.crypto.base.pin;

public enum CardType {
  V_3_0("3.0"),
  V_2_3("2.3"),
  GEMALTO("GEMALTO"),
  OBERTHUR("OBERTHUR"),
   SIMPLY_SIGN("SIMPLY_SIGN");

  private final String string;

  CardType(String string) {
    this.string = string;
  }

  @Override
  public String toString() {
    return string;
  }


  public static CardType fromString(String value) {
    for (CardType t : CardType.values()) {
      if (t.string.equals(value)) {
        return t;
      }
    }

    throw new IllegalArgumentException("Niepoprawny typ karty: "+value);
  }
}
