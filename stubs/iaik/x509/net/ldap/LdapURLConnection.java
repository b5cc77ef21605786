// Stand-in for IAIK's iaik.x509.net.ldap.LdapURLConnection: called members only, written from the callers.
// Searches the directory through JNDI (com.sun.jndi.ldap) and streams the found certificates one after another (DER).
package iaik.x509.net.ldap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.HashMap;
import java.util.Map;
import javax.naming.Context;
import javax.naming.LimitExceededException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Request properties: dn (search base), filter, attributeDescription (the attribute whose binary values are read),
 * scope (base, one, sub), sizeLimit. A size limit reached by the server ends the stream with an IOException caused
 * by LimitExceededException, after the certificates found so far.
 */
public class LdapURLConnection extends URLConnection {
  private final Map<String, String> props = new HashMap<>();
  private InitialDirContext ctx;
  private InputStream input;

  public LdapURLConnection(URL url) {
    super(url);
  }

  public void setRequestProperty(String key, String value) {
    if (connected) throw new IllegalStateException("Already connected");
    props.put(key, value);
  }

  public void connect() throws IOException {
    if (connected) return;
    Hashtable<String, String> env = new Hashtable<>();
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    env.put(Context.PROVIDER_URL, "ldap://" + url.getHost() + ":" + (url.getPort() == -1 ? 389 : url.getPort()));
    env.put("java.naming.ldap.attributes.binary", attribute());
    try {
      ctx = new InitialDirContext(env);
    } catch (NamingException e) {
      throw new IOException("Cannot connect to " + url + ": " + e.getMessage(), e);
    }
    connected = true;
  }

  private String attribute() {
    return props.getOrDefault("attributeDescription", "userCertificate;binary");
  }

  public InputStream getInputStream() throws IOException {
    if (input != null) return input;
    connect();
    SearchControls sc = new SearchControls();
    String scope = props.getOrDefault("scope", "sub");
    sc.setSearchScope(scope.equals("base") ? SearchControls.OBJECT_SCOPE : scope.equals("one") ? SearchControls.ONELEVEL_SCOPE : SearchControls.SUBTREE_SCOPE);
    sc.setCountLimit(Long.parseLong(props.getOrDefault("sizeLimit", "0")));
    sc.setReturningAttributes(new String[] {attribute()});
    ByteArrayOutputStream found = new ByteArrayOutputStream();
    LimitExceededException limit = null;
    try {
      NamingEnumeration<SearchResult> results = ctx.search(props.getOrDefault("dn", ""), props.getOrDefault("filter", "(objectClass=*)"), sc);
      try {
        while (results.hasMore()) {
          Attribute a = results.next().getAttributes().get(attribute());
          if (a == null) continue;
          for (int i = 0; i < a.size(); i++) if (a.get(i) instanceof byte[]) found.write((byte[]) a.get(i));
        }
      } catch (LimitExceededException e) {
        limit = e;
      }
    } catch (NamingException e) {
      throw new IOException("LDAP search failed: " + e.getMessage(), e);
    }
    final LimitExceededException reached = limit;
    InputStream tail = new InputStream() {
      public int read() throws IOException {
        if (reached != null) throw new IOException("LDAP size limit reached", reached);
        return -1;
      }
    };
    input = new SequenceInputStream(new java.io.ByteArrayInputStream(found.toByteArray()), tail);
    return input;
  }

  public void disconnect() {
    try {
      if (ctx != null) ctx.close();
    } catch (NamingException e) {
      // closing only
    }
    ctx = null;
    connected = false;
  }
}
