/*
 * Collects exceptions in registration order for implementations of ExceptionRegister; register
 * rejects null with IllegalArgumentException and reset empties the list, which subclasses read
 * through the protected field.
 */
package pl.pelritec.procertum.exception;

import java.util.ArrayList;
import java.util.List;

abstract class ExceptionCollector <E extends Exception>
implements ExceptionRegister<E>
{
  protected List<E> exceptions = new ArrayList<E>();

  /* (non-Javadoc)
   * @see pl.pelritec.procertum.exception.ExceptionRegister#register(java.lang.Exception)
   */
  @Override
  public void register(final E e)
  {
    if (null == e) {
      throw new IllegalArgumentException("'e' mustn't be null");
    }
    exceptions.add(e);
  }

  /* (non-Javadoc)
   * @see pl.pelritec.procertum.exception.ExceptionRegister#reset()
   */
  @Override
  public void reset()
  {
    exceptions.clear();
  }
}
