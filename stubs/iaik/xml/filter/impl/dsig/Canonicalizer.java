// Stand-in for IAIK's iaik.xml.filter.impl.dsig.Canonicalizer: called members only, written from the callers;
// canonicalizes an XPath node set (C14N 1.0 or exclusive C14N, with or without comments) by Santuario's canonicalizers.
package iaik.xml.filter.impl.dsig;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.w3c.dom.Node;

public class Canonicalizer {
  private final Iterator nodes_;
  private final String algorithm_;
  private final String inclusivePrefixes_;
  private boolean done_;

  static {
    org.apache.xml.security.Init.init();
  }

  public Canonicalizer(Iterator nodes, boolean withComments, boolean exclusive, String inclusivePrefixes) {
    nodes_ = nodes;
    inclusivePrefixes_ = inclusivePrefixes;
    algorithm_ = exclusive
        ? (withComments ? org.apache.xml.security.c14n.Canonicalizer.ALGO_ID_C14N_EXCL_WITH_COMMENTS
            : org.apache.xml.security.c14n.Canonicalizer.ALGO_ID_C14N_EXCL_OMIT_COMMENTS)
        : (withComments ? org.apache.xml.security.c14n.Canonicalizer.ALGO_ID_C14N_WITH_COMMENTS
            : org.apache.xml.security.c14n.Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS);
  }

  /** The canonical form of the whole node set on the first call, null afterwards. */
  public byte[] processNextNode() {
    if (done_) return null;
    done_ = true;
    Set<Node> set = new LinkedHashSet<>();
    while (nodes_.hasNext()) set.add((Node) nodes_.next());
    if (set.isEmpty()) return null;
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      org.apache.xml.security.c14n.Canonicalizer c = org.apache.xml.security.c14n.Canonicalizer.getInstance(algorithm_);
      if (inclusivePrefixes_ != null) c.canonicalizeXPathNodeSet(set, inclusivePrefixes_, out);
      else c.canonicalizeXPathNodeSet(set, out);
      return out.toByteArray();
    } catch (Exception e) {
      throw new IllegalStateException("Canonicalization failed: " + e.getMessage(), e);
    }
  }
}
