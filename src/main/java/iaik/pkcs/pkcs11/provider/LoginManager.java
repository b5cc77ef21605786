package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.Session;

/**
 * This interface defines methods used by some Provider classes to manage
 * tokens and to allow the standard {@link java.security.KeyStore}
 * {@link java.security.KeyStore#store(OutputStream, char[]) store} and
 * {@link java.security.KeyStore#load(InputStream, char[]) load} methods to
 * use standard Java conventions to manage the user PIN.
 *
 * Classes implementing this interface generally work with the
 * {@link TokenManager} class.
 */
public interface LoginManager {

  /**
   * This method calls
   * {@link Token#login(iaik.pkcs.pkcs11.State) Token.login()}
   * to login a user.
   *
   * @param tm the {@link TokenManager} that contains the token to log in.
   * @param session the Session object to which to login.
   * @param pin the user PIN.
   * @exception PKCS11RuntimeException if the login fails.
   */
  public void loginUser(TokenManager tm, Session session, char[] pin);

  /**
   * This method calls {@link Token#logout Token.logout()}
   * to logout a user.
   *
   * @param tm the {@link TokenManager} that contains the token to log out.
   * @param session the Session object from which to logout.
   * @exception PKCS11RuntimeException if the logout fails.
   */
  public void logout(TokenManager tm, Session session);

  /**
   * This method calls {@link Session#setPIN Session.setPIN()}
   * to change the value of the user PIN.
   *
   * @param tm the {@link TokenManager} that contains the token.
   * @param session the Session object used to change the PIN.
   * @param oldPin the old user PIN.
   * @param newPin the new user PIN.
   * @exception PKCS11RuntimeException if changing the PIN fails.
   */
  public void setUserPIN(TokenManager tm, Session session, char[] oldPin,
      char[] newPin);

} // interface LoginManager
