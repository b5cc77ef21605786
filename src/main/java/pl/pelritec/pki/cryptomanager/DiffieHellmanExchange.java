/*
 * Generates a Diffie-Hellman key pair through the IAIK provider and derives a shared secret from
 * it and a peer's public key. generateDHKeys must run before the instance generateSymmetricalKey
 * or the key getters, because they read the keyPair field it sets. The no-argument variant builds
 * its own p and g and funnels into the DHParameterSpec variant. The static generateSymmetricalKey
 * needs no instance state.
 */
package pl.pelritec.pki.cryptomanager;

import iaik.security.dh.DHKeyPairGenerator;
import iaik.security.random.SecRandom;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.crypto.KeyAgreement;
import javax.crypto.spec.DHParameterSpec;

public class DiffieHellmanExchange
{
        /**
         * Set only after a key pair has been generated successfully, so it matches keyPair.
         */
        DHParameterSpec dhParameterSpec = null;

        /**
         * Taken once in the constructor and reused for every key generation.
         */
        SecureRandom random = null;

        KeyPair keyPair = null;

        byte[] symmetricalKey = null;

        public DiffieHellmanExchange()
        {
                random = SecRandom.getDefault();
        }

        /**
         * p is the first probable prime above RandomByteGenerator output read as a non-negative
         * integer, and g is fixed at 2. If the generator cannot be created, the method returns
         * without keys and without throwing.
         */
        public void generateDHKeys() throws CryptoException
        {
                RandomByteGenerator generator;
                try
                {
                        generator = new RandomByteGenerator(
                                128, 2);
                }
                catch (CryptoException ex)
                {
                        // The failure is printed and swallowed, so keyPair keeps its previous
                        // value, which is null on a fresh object.
                        ex.printStackTrace();
                        return;
                }

                // BigInteger reads the bytes as a signed big-endian value, and abs removes a
                // negative sign before the search moves upward to a prime.
                BigInteger p = new BigInteger(
                        generator.getRandomByteString()).abs().nextProbablePrime();
                generator.generate();
                BigInteger g = BigInteger.valueOf(2);

                generateDHKeys(p, g);
        }

        public void generateDHKeys(BigInteger p, BigInteger g)
                throws CryptoException
        {
                generateDHKeys(new DHParameterSpec(p, g));
        }

        public void generateDHKeys(DHParameterSpec dhParameterSpec)
                throws CryptoException
        {
                try
                {

                        DHKeyPairGenerator keyGen = null;
                        // The IAIK provider must be registered, otherwise getInstance throws
                        // NoSuchProviderException, which is rethrown as CryptoException; the cast
                        // requires the IAIK generator class.
                        keyGen = (DHKeyPairGenerator) KeyPairGenerator
                                .getInstance("DH", "IAIK");

                        // The parameter spec fixes the group, so both parties must use the same p
                        // and g for their secrets to match.
                        keyGen.initialize(dhParameterSpec, random);
                        keyPair = keyGen.generateKeyPair();

                        this.dhParameterSpec = dhParameterSpec;
                }
                catch (NoSuchAlgorithmException ex)
                {
                        // Each checked provider exception is wrapped with its toString as the
                        // message, so the caller handles one exception type.
                        throw new CryptoException(ex.toString());
                }
                catch (NoSuchProviderException ex)
                {
                        throw new CryptoException(ex.toString());
                }
                catch (InvalidAlgorithmParameterException ex)
                {
                        throw new CryptoException(ex.toString());
                }
        }

        public byte[] generateSymmetricalKey(Key publicKey)
                throws CryptoException
        {
                try
                {
                        KeyAgreement ka = KeyAgreement.getInstance("DH", "IAIK");
                        // keyPair must already hold a pair from generateDHKeys; on a fresh object
                        // it is null and this line throws NullPointerException.
                        ka.init(keyPair.getPrivate());
                        // true marks this as the last phase, which is the only phase in a
                        // two-party exchange; the public key must belong to the same DH group.
                        ka.doPhase(publicKey,true);
                        return ka.generateSecret();
                }
                catch (InvalidKeyException ex)
                {
                        throw new CryptoException(ex.toString());
                }
                catch (NoSuchProviderException ex)
                {
                        throw new CryptoException(ex.toString());
                }
                catch (NoSuchAlgorithmException ex)
                {
                        throw new CryptoException(ex.toString());
                }
        }


      
        /**
         * Performs the same agreement as the instance method but with a caller-supplied private
         * key, so no generateDHKeys call is needed.
         */
        public static byte[] generateSymmetricalKey(Key publicKey, Key privateKey)
                throws CryptoException
        {
                try
                {
                        KeyAgreement ka = KeyAgreement.getInstance("DH", "IAIK");
                        ka.init(privateKey);
                        ka.doPhase(publicKey,true);
                        return ka.generateSecret();
                }
                catch (InvalidKeyException ex)
                {
                        throw new CryptoException(ex.toString());
                }
                catch (NoSuchProviderException ex)
                {
                        throw new CryptoException(ex.toString());
                }
                catch (NoSuchAlgorithmException ex)
                {
                        throw new CryptoException(ex.toString());
                }
        }

        public KeyPair getKeyPair()
        {
                return keyPair;
        }

        /**
         * Throws NullPointerException until a key pair has been generated.
         */
        public Key getPublicKey()
        {
                return keyPair.getPublic();
        }

        public Key getPrivateKey()
        {
                return keyPair.getPrivate();
        }

        public DHParameterSpec getDHParamiterSpec()
        {
                return dhParameterSpec;
        }

        public byte[] getSymmetricalKey()
        {
                return symmetricalKey;
        }
}
