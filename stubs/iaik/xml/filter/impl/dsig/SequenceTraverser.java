// Stand-in for IAIK's iaik.xml.filter.impl.dsig.SequenceTraverser: called members only, written from the callers;
// the nodes of each subtree in a sequence of roots, in document order (by the first commit's Traverser).
package iaik.xml.filter.impl.dsig;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.w3c.dom.Node;

public class SequenceTraverser implements Iterator {
  private final Iterator roots_;
  private final boolean includeComments_, coalesceText_;
  private Iterator current_ = Collections.emptyIterator();

  public SequenceTraverser(Iterator roots, boolean includeComments, boolean coalesceText) {
    roots_ = roots;
    includeComments_ = includeComments;
    coalesceText_ = coalesceText;
  }

  public boolean hasNext() {
    while (!current_.hasNext() && roots_.hasNext())
      current_ = new Traverser((Node) roots_.next(), includeComments_, coalesceText_);
    return current_.hasNext();
  }

  public Object next() {
    if (!hasNext()) throw new NoSuchElementException();
    return current_.next();
  }
}
