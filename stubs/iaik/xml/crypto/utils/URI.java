// Stand-in for IAIK's iaik.xml.crypto.utils.URI: called members only, written from the callers; an RFC 2396 URI
// reference handed on to java.net.URI (escaped parts as written, unescaped parts decoded).
package iaik.xml.crypto.utils;

import java.net.URISyntaxException;

public class URI {
  private final java.net.URI uri;

  public URI(String uri) throws URIException {
    if (uri == null) throw new URIException("URI must not be null");
    try {
      this.uri = new java.net.URI(uri);
    } catch (URISyntaxException e) {
      throw new URIException(e.getMessage(), e);
    }
  }

  public URI(String scheme, String authority, String path, String query, String fragment) {
    try {
      this.uri = new java.net.URI(scheme, authority, path, query, fragment);
    } catch (URISyntaxException e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }

  public String getScheme() { return uri.getScheme(); }
  public String getAuthority() { return uri.getRawAuthority(); }
  public String getAuthorityUnescaped() { return uri.getAuthority(); }
  public String getPath() { return uri.getRawPath(); }
  public String getPathUnescaped() { return uri.getPath(); }
  public String getQuery() { return uri.getRawQuery(); }
  /** The fragment (the part after '#'). */
  public String getReference() { return uri.getRawFragment(); }
  public boolean isEmpty() { return uri.toString().isEmpty(); }
  /** A same-document reference: nothing but an (optional) fragment. */
  public boolean isReference() {
    return uri.getScheme() == null && uri.getRawAuthority() == null
        && (uri.getRawPath() == null || uri.getRawPath().isEmpty()) && uri.getRawQuery() == null;
  }
  public String toUnescapedString() {
    StringBuilder sb = new StringBuilder();
    if (uri.getScheme() != null) sb.append(uri.getScheme()).append(':');
    if (uri.isOpaque()) sb.append(uri.getSchemeSpecificPart());
    else {
      if (uri.getAuthority() != null) sb.append("//").append(uri.getAuthority());
      if (uri.getPath() != null) sb.append(uri.getPath());
      if (uri.getQuery() != null) sb.append('?').append(uri.getQuery());
    }
    if (uri.getFragment() != null) sb.append('#').append(uri.getFragment());
    return sb.toString();
  }
  public String toString() { return uri.toString(); }
  public boolean equals(Object o) { return o instanceof URI && uri.equals(((URI) o).uri); }
  public int hashCode() { return uri.hashCode(); }
}
