/*
 * Enumerates two locations, CARD and LOCAL, with no behaviour.
 */
package pl.pelritec.socrates.cryptoagent.command.crypto.base.pin;

public enum Location {
  CARD,
  LOCAL
}
