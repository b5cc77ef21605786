/*
 * Supplies Signature objects for CMS processing by sending keys of two native key classes to their
 * own JCA providers. Each of those branches maps the name SHAwithRSA to SHA1withRSA, gets a
 * Signature from the matching provider and initializes it for the given mode. Any other key falls
 * through to the IaikProvider default. Both getSignature overloads route keys in the same way.
 */
package pl.pelritec.procertum.provider;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.IaikProvider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

@Deprecated
public class MscapiSignatureProvider extends IaikProvider {

	// mode 1 initializes the signature for signing, mode 2 for verification
	@Override
	public Signature getSignature(String algorithm, int mode, Key key)
			throws InvalidKeyException, NoSuchAlgorithmException {

		// The key is matched by its exact class name, so this class compiles without those key
		// classes, but subclasses of them are not matched.
		if (key.getClass().getName().equals("sun.security.mscapi.RSAPrivateKey")) {
			Signature signature = null;

			try {
				// The name SHAwithRSA, in any letter case, is replaced by SHA1withRSA. Every other
				// algorithm name is passed through unchanged.
				if (algorithm.equalsIgnoreCase("SHAwithRSA")) {
					signature = Signature.getInstance("SHA1withRSA", "SunMSCAPI");
				} else {
					signature = Signature.getInstance(algorithm, "SunMSCAPI");
				}
			} catch (NoSuchProviderException e1) {
				// A missing provider is rethrown as NoSuchAlgorithmException so that it fits the
				// exceptions the overridden method declares.
				throw new NoSuchAlgorithmException(e1);
			}

			// A mode other than sign or verify returns the signature without initializing it.
			if (mode == SIGNATURE_SIGN) {
				signature.initSign((PrivateKey) key);
			} else if (mode == SIGNATURE_VERIFY) {
				signature.initVerify((PublicKey) key);
			}

			return signature;
		}

		// Follows the same steps as the branch above, but for the second key class and its own
		// provider.
		if (key.getClass().getName().equals("be.brarivex.cryptoapi.provider.CryptoAPIPrivateKey")) {
			Signature signature = null;

			try {
				if (algorithm.equalsIgnoreCase("SHAwithRSA")) {
					signature = Signature.getInstance("SHA1withRSA", "MicrosoftCryptoAPIBridge");
				} else {
					signature = Signature.getInstance(algorithm, "MicrosoftCryptoAPIBridge");
				}
			} catch (NoSuchProviderException e1) {
				throw new NoSuchAlgorithmException(e1);
			}

			if (mode == SIGNATURE_SIGN) {
				signature.initSign((PrivateKey) key);
			} else if (mode == SIGNATURE_VERIFY) {
				signature.initVerify((PublicKey) key);
			}

			return signature;
		}

		// Every other key type gets the default IAIK signature handling.
		return super.getSignature(algorithm, mode, key);
	}

	@Override
	public Signature getSignature(AlgorithmID algorithm, int mode, Key key)
			throws InvalidKeyException, NoSuchAlgorithmException {

		// Turns the algorithm ID into its implementation name so the string overload applies the
		// same key routing.
		return getSignature(algorithm.getImplementationName(), mode, key);
	}

}
