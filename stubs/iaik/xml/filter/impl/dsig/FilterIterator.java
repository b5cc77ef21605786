// Stand-in for IAIK's iaik.xml.filter.impl.dsig.FilterIterator: called members only, written from the callers; an
// iterator over the nodes of another iterator that subclasses do not skip.
package iaik.xml.filter.impl.dsig;

import java.util.Iterator;
import java.util.NoSuchElementException;

public abstract class FilterIterator implements Iterator {
  protected Iterator iterator_;
  private Object next_;
  private boolean hasNext_;

  public FilterIterator(Iterator iterator) {
    iterator_ = iterator;
  }

  /** True if obj is to be left out. */
  protected abstract boolean skip(Object obj);

  public boolean hasNext() {
    while (!hasNext_ && iterator_.hasNext()) {
      Object o = iterator_.next();
      if (!skip(o)) {
        next_ = o;
        hasNext_ = true;
      }
    }
    return hasNext_;
  }

  public Object next() {
    if (!hasNext()) throw new NoSuchElementException();
    hasNext_ = false;
    return next_;
  }
}
