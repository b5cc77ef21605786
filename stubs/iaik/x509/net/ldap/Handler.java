// Stand-in for IAIK's iaik.x509.net.ldap.Handler: the "ldap" URL handler found through java.protocol.handler.pkgs=iaik.x509.net.
package iaik.x509.net.ldap;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {
  protected URLConnection openConnection(URL url) {
    return new LdapURLConnection(url);
  }

  protected int getDefaultPort() {
    return 389;
  }
}
