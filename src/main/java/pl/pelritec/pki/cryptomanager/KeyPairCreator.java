/*
 * Holds an algorithm name and a key size, and generate creates a key pair for them through the
 * IAIK provider. generate must be called before the getters, which read the stored pair.
 */
package pl.pelritec.pki.cryptomanager;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;

public class KeyPairCreator
{

        private String algorithm;
        private int keySize;
        private KeyPair keyPair;

        public KeyPairCreator(int keySize, String algorithm)
        {
                this.algorithm = algorithm;
                this.keySize = keySize;
        }

        public void generate() throws NoSuchAlgorithmException, NoSuchProviderException
        {
                KeyPairGenerator kpgen = KeyPairGenerator.getInstance(this.algorithm,"IAIK");
                // Prints the provider description to standard output on every call.
                System.out.println(kpgen.getProvider().toString());
                // Only the size is given, so the provider chooses default parameters and
                // randomness.
                kpgen.initialize(this.keySize);

                keyPair = kpgen.generateKeyPair();
        }

        public KeyPair getKeyPair()
        {
                return keyPair;
        }
        
        public PrivateKey getPrivateKey()
        {
                // Throws NullPointerException before generate has succeeded.
                return keyPair.getPrivate();
        }

        public PublicKey getPublicKey()
        {
                return keyPair.getPublic();
        }
}
