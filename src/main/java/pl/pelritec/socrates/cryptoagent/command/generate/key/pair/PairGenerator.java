/*
 * Generates an asymmetric key pair of the requested type and size through the JCA. It saves the
 * whole pair to the injected KeyStorage and returns only the public key's encoded form as Base64
 * text.
 */
package pl.pelritec.socrates.cryptoagent.command.generate.key.pair;

import java.nio.charset.Charset;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import pl.pelritec.socrates.cryptoagent.keys.KeyStorage;
import pl.pelritec.socrates.cryptoagent.keys.exception.CryptoException;
import pl.pelritec.socrates.cryptoagent.command.generate.key.params.GenerateKeyParameters;
import pl.pelritec.socrates.cryptoagent.command.generate.key.provider.ProviderCleaner;

public class PairGenerator {

    private KeyStorage storage;

    public PairGenerator(KeyStorage storage) {
        this.storage = storage;
    }

    /**
     * Generates key pair and store it.
     *
     * @param params parameters
     * @return the base64 encoded public key.
     * @throws CryptoException cryptoException
     * @throws NoSuchAlgorithmException if algorithm is not supported
     */
    public String generateKeyPair(GenerateKeyParameters params) throws NoSuchAlgorithmException,
            CryptoException {
        // Provider names starting with IAIK PKCS#11 are removed first, so getInstance looks up the
        // algorithm among the remaining registered providers.
        ProviderCleaner.removeProviders();
        KeyPairGenerator keyPair = KeyPairGenerator.getInstance(params.getType().toString());
        // The size has already been checked against the per-type list in GenerateKeyParameters,
        // for example 2048 for RSA.
        keyPair.initialize(params.getKeySize());
        KeyPair generateKeyPair = keyPair.generateKeyPair();
        // The pair is stored before anything is returned, so a CryptoException from storage means
        // no public key is handed back.
        storePair(generateKeyPair);
        byte[] encode = Base64.getEncoder().encode(generateKeyPair.getPublic().getEncoded());
        // Base64 output contains only ASCII characters, so decoding it as US-ASCII gives the exact
        // text.
        return new String(encode, Charset.forName("US-ASCII"));
    }

    private void storePair(KeyPair keyPair) throws CryptoException {
        storage.save(keyPair);
    }

}
