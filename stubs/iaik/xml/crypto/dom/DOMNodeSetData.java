// Stand-in for IAIK's iaik.xml.crypto.dom.DOMNodeSetData: called members only, written from the callers; an XPath
// node set (javax.xml.crypto.NodeSetData) over the nodes an iterator yields, read once and kept.
package iaik.xml.crypto.dom;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.NodeSetData;

public class DOMNodeSetData implements NodeSetData {
  private Iterator source_;
  private List nodes_;

  public DOMNodeSetData(Iterator nodes) {
    source_ = nodes;
  }

  public synchronized Iterator iterator() {
    if (nodes_ == null) {
      nodes_ = new ArrayList();
      while (source_.hasNext()) nodes_.add(source_.next());
      source_ = null;
    }
    return nodes_.iterator();
  }
}
