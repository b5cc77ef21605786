/*
 * Forwards each SignatureSpi call to a java.security.Signature kept in signature_. Subclasses only
 * name the algorithm through getSignatureName, and may override engineSign or engineVerify to
 * convert between the XML form of a signature and the delegate's form. The delegate is created in
 * the constructor unless XSecProvider asks for late instantiation. In that case the first
 * engineInitSign or engineInitVerify creates it for that purpose. Every other method needs the
 * delegate to exist and throws IllegalStateException otherwise, so with late instantiation an init
 * call must come first.
 */
package iaik.xml.crypto.alg.signature;

import iaik.xml.crypto.XSecProvider;

import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;

/**
 * An abstract Signature, that referes the calls to a delegation signature.<br/>
 * This is used for signature algorithms that do not match exactly the specified representatation of them in XML.<br/>
 * For example XML DSIG uses r||s concatenation for DSA, but the delegation signature uses a ASN.1 structure <code>Dsa-Sig-Value  ::=  SEQUENCE  { r  INTEGER, s  INTEGER }</code>
 */
public abstract class ProxySignature extends SignatureSpi {

  /**
   * Delegate that receives every call. It stays null until created, and once set it is kept for
   * both signing and verifying, whichever purpose created it.
   */
  protected Signature signature_;

  public ProxySignature() throws NoSuchAlgorithmException,
  NoSuchProviderException {
    // With late instantiation the delegate is left null here and is created on the first init call
    // instead.
    if (!XSecProvider.lateAlgorithmProxyInstantiation()) {
      getInstanceUncaught(null);
    }
  }

  /**
   * Looks up a provider registered for the key "Signature.<name>" and the given purpose, which is
   * null when called from the constructor, and asks that provider for the algorithm. If no such
   * provider is registered, the default JCA search by name is used. A NoSuchAlgorithmException
   * from the delegation provider itself is not caught, so there is no fall back in that case.
   */
  protected void getInstanceUncaught(XSecProvider.Purpose purpose) throws NoSuchAlgorithmException,
  NoSuchProviderException {
    // Prefer the delegation provider, fall back to any registered provider
    String sigName = getSignatureName();
    String String = "Signature" + "." + sigName;
    Provider delegationProvider = XSecProvider.getDelegationProvider(String, purpose);
    if (delegationProvider != null) {
      try {
        signature_ = Signature.getInstance(sigName, delegationProvider);
      } catch (NoSuchMethodError e) {
        // This branch runs on a runtime that lacks the getInstance overload taking a Provider
        // object. The provider is then looked up again by its name, which throws
        // NoSuchProviderException if it is no longer registered.
        signature_ = Signature.getInstance(sigName, delegationProvider.getName());
      }
    }
    if (signature_ == null) signature_ = Signature.getInstance(sigName);
  }

  protected void getInstance(XSecProvider.Purpose purpose) {
    // Returning early means the delegate is created at most once per instance, even when init is
    // called repeatedly.
    if (signature_ != null) return;
    // The checked lookup exceptions become RuntimeExceptions whose getCause returns the original,
    // because the init methods may only throw InvalidKeyException.
    try { getInstanceUncaught(purpose); }
    catch (final NoSuchProviderException e) { throw new RuntimeException("Delegation provider not registered, any more.") { private final NoSuchProviderException cause = e; public Throwable getCause() { return cause; } }; }
    catch (final NoSuchAlgorithmException e) { throw new RuntimeException(e.getMessage()) { private final NoSuchAlgorithmException cause = e; public Throwable getCause() { return cause; } }; }
  }

  protected abstract String getSignatureName();

  protected void engineInitSign(PrivateKey privateKey)
      throws InvalidKeyException {
    // Creates the delegate on demand for signing. A later engineInitVerify reuses this same
    // delegate rather than creating one for verifying.
    if (signature_ == null) getInstance(XSecProvider.Purpose.SignaturePurpose.SIGN);
    signature_.initSign(privateKey);
  }

  protected void
  engineInitSign(PrivateKey privateKey, SecureRandom random)
      throws InvalidKeyException
  {
    if (signature_ == null) getInstance(XSecProvider.Purpose.SignaturePurpose.SIGN);
    signature_.initSign(privateKey, random);
  }

  protected byte[] engineSign() throws SignatureException {
    if (signature_ == null) throw new IllegalStateException("Signature not initialized");
    return signature_.sign();
  }

  protected int engineSign(byte[] outbuf, int offset, int len)
      throws SignatureException
  {
    if (signature_ == null) throw new IllegalStateException("Signature not initialized");
    return signature_.sign(outbuf, offset, len);
  }

  protected void engineUpdate(byte b) throws SignatureException {
    if (signature_ == null) throw new IllegalStateException("Signature not initialized");
    signature_.update(b);
  }

  protected void engineUpdate(ByteBuffer input) {
    if (signature_ == null) throw new IllegalStateException("Signature not initialized");
    try {
      signature_.update(input);
    } catch (SignatureException e) {
      // SignatureSpi declares this overload without SignatureException, so a delegate failure is
      // rethrown as ProviderException with the cause kept.
      throw new ProviderException("update() failed", e);
    }
  }

  protected void engineUpdate(byte[] b, int off, int len)
      throws SignatureException
  {
    if (signature_ == null) throw new IllegalStateException("Signature not initialized");
    signature_.update(b, off, len);
  }

  protected void engineInitVerify(PublicKey publicKey)
      throws InvalidKeyException {
    if (signature_ == null) getInstance(XSecProvider.Purpose.SignaturePurpose.VERIFY);
    signature_.initVerify(publicKey);
  }

  protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
    if (signature_ == null) throw new IllegalStateException("Signature not initialized");
    return signature_.verify(sigBytes);
  }

  protected boolean engineVerify(byte[] sigBytes, int offset, int length)
      throws SignatureException
  {
    if (signature_ == null) throw new IllegalStateException("Signature not initialized");
    return signature_.verify(sigBytes, offset, length);
  }

  protected AlgorithmParameters engineGetParameters() {
    if (signature_ == null) throw new IllegalStateException("Signature not initialized");
    return signature_.getParameters();
  }

  protected Object engineGetParameter(String param) {
    if (signature_ == null) throw new IllegalStateException("Signature not initialized");
    return signature_.getParameter(param);
  }

  protected void engineSetParameter(String param, Object value) {
    if (signature_ == null) throw new IllegalStateException("Signature not initialized");
    signature_.setParameter(param, value);
  }

  protected void engineSetParameter(AlgorithmParameterSpec params)
      throws InvalidAlgorithmParameterException
  {
    // The delegate must already exist, so with late instantiation parameters can only be set after
    // an init call. RSASSAPSSProxySignature relies on this for its converted PSS spec.
    if (signature_ == null) throw new IllegalStateException("Signature not initialized");
    signature_.setParameter(params);
  }

}
