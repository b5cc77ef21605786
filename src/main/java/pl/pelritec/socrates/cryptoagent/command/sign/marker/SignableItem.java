package pl.pelritec.socrates.cryptoagent.command.sign.marker;

/**
 * Interfejs znacznikowy oznaczający obiekt podpisywalny.
 */
public interface SignableItem {
}
