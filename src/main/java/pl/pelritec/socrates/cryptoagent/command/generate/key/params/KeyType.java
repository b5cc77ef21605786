package pl.pelritec.socrates.cryptoagent.command.generate.key.params;

/**
 * Describes possible types of generated keys
 */
public enum KeyType {

    /**
     * The constant names are the accepted "type" values and also the algorithm names passed to
     * KeyPairGenerator.
     */
    RSA, EC;

}
