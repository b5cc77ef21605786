package iaik.x509.attr.extensions;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.utils.Util;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;
import iaik.x509.attr.Holder;
import iaik.x509.attr.Target;
import iaik.x509.attr.TargetException;
import iaik.x509.attr.Targets;

import java.util.Enumeration;
import java.util.Vector;


/**
 * This class implements the Proxy Certificate Information X.509 v3 AC extension.
 * The ProxyInfo extension provides a means to express restrictions in the asserted
 * proxying abilities of the AC holder.
 * <p>
 * ProxyInfo is defined (see RFC 3281) as follows:
 * <p>
 *  <code>
 *  id-pe-proxyInfo OBJECT IDENTIFIER ::= { id-pe 10 }
 * <p>
 *  ProxyInfo  ::=  SEQUENCE OF Targets
 *  </code>
 */
public class ProxyInfo extends V3Extension {


  // private variables:

  /**
   * The optional holder, used e.g. for verifying.
   */
  private Holder holder;

  /**
   * Targets are kept in insertion order. This order is both the SEQUENCE order in the encoding and
   * the search order of getTargets(Object), where the first match wins.
   */
  private Vector targetsList = new Vector();


  /**
   * The object identifier defining the ProxyInfo extension: "id-pe-proxyInfo"
   */
  public final static ObjectID oid = new ObjectID("1.3.6.1.5.5.7.1.10", "ProxyInfo");


  // methods:

  /**
   * Specifies the holder of the AC.  This will be used to check if proxying
   * is allowed (i.e. if the used proxy 'sends' an AC which is really
   * signed by the holder).
   *
   * @param  holder the AC holder.
   */
  public void specifyHolder(Holder holder) {
    this.holder = holder;
  }


  /**
   * Sets the given array of <code>Targets</code> as the current Targets
   * objects modeling proxying permissions.  Since, usually, only one
   * Targets object is needed, you can simply use this method to specify
   * a (new) Targets object.
   * <p>
   * All previously added <code>Targets</code> objects are silently removed
   * first; thus if you pass <code>null</code> or an empty array, all
   * Targets objects are removed.
   *
   * @param targets the array of Targets objects that model proxying permissions.
   */
  public void setTargets(Targets [] targets) {
    // The list is cleared before the null check. A null or empty array leaves no Targets, and
    // checkProxy then treats proxying as unrestricted.
    targetsList.removeAllElements();
    if (targets != null) {
      for (int i=0; i<targets.length; i++) {
        targetsList.addElement(targets[i]);
      }
    }
  }


  /**
   * Adds the given <code>Targets</code> object to the list of Targets
   * objects modeling proxying permissions.
   * If the passed <code>Targets</code> object
   * was added before, no modification takes place and the method returns false.
   *
   * @param targets the <code>Targets</code> object to add.
   * @return true if the Targets object was added (i.e. not added before);
   *         false if the Targets object was not added (i.e. added before).
   */
  public boolean addTargets(Targets targets) {
    boolean modified = true;
    // Duplicates are detected with equals() of Targets, so an equal but distinct Targets object is
    // also rejected.
    if (targetsList.contains(targets)) {
      modified = false;
    } else {
      targetsList.addElement(targets);
    }
    return modified;
  }


  /**
   * Removes the specified <code>Target</code> object from all Targets
   * objects in the list.  Targets objects that become empty
   * (i.e. do not contain any Target elements) by the removal are
   * removed from the list as well.
   *
   * @param target the Target object to remove from all Targets objects.
   * @return true if the Target object was removed from at least one
   *         Targets object; false otherwise.
   */
  public boolean removeTargetElement(Target target) {
    boolean removed = false;
    // enumerate a copy since emptied Targets objects are removed from the list
    Enumeration targetsEnum = ((Vector) targetsList.clone()).elements();
    Targets ts = null;
    while (targetsEnum.hasMoreElements()) {
      ts = (Targets) targetsEnum.nextElement();
      // Every Targets in the list is checked, so the Target is removed from all of them, not just
      // the first one that holds it.
      if (ts.removeTarget(target)) {
        removed = true;
        // Emptied Targets are dropped so that no empty Targets is encoded.
        if (ts.size() == 0) {
          targetsList.removeElement(ts);
        }
      }
    }
    return removed;
  }


  /**
   * Removes the specified <code>Targets</code> object from the list of
   * Targets objects modeling proxying permissions.
   * If the passed <code>Targets</code> object was not added before,
   * no modification takes place and the method returns false.
   *
   * @param targets the <code>Targets</code> object to remove.
   * @return the <code>true</code> if the Targets object was removed;
   *           false if the Targets object was not added before.
   */
  public boolean removeTargets(Targets targets) {
    return targetsList.removeElement(targets);
  }


  /**
   * Removes all previously added <code>Targets</code> objects.
   */
  public void removeAllTargets() {
    targetsList.removeAllElements();
  }


  /**
   * Returns the number of Targets objects in the list.
   *
   * @return the number of Targets objects in the list.
   * @see     iaik.x509.attr.Targets
   */
  public int numberOfTargets() {
    return targetsList.size();
  }


  /**
   * Returns the number of all Target elements in this ProxyInfo extension,
   * i.e. the number of Target elements of all Targets objects together.
   *
   * @return the number of all Target elements.
   * @see    Target
   */
  public int numberOfTargetElements() {
    // The full flattened array is built just to count it. A Target held by two Targets objects is
    // counted twice.
    return getTargetElements().length;
  }


  /**
   * Returns a string representation of the ProxyInfo extension; only
   * includes information on the list of Targets objects.
   *
   * @param detailed if true, more detailled output is generated,
   *        if false, simple output is generated.
   * @return a string representation of this ProxyInfo extension.
   */
  public String toString(boolean detailed) {
    StringBuffer sb = new StringBuffer();
    if (targetsList.isEmpty()) {
      sb.append("This ProxyInfo does not contain any Targets.");
    } else {
      int numTargets = targetsList.size();
      if (detailed) {
        sb.append( new StringBuffer("This ProxyInfo contains ").append(numTargets).
                                    append(" Targets object(s):\n").toString() );
        Enumeration targets = targetsList.elements();
        int cnt=1;
        while (targets.hasMoreElements()) {
          if (cnt > 1) {
            sb.append("\n");
          }
          sb.append( new StringBuffer("Targets ").append(cnt++).append(":\n").toString() );
          Util.printIndented( ((Targets) targets.nextElement()).toString(true), true, sb );
        }
      } else {
        sb.append( new StringBuffer("This ProxyInfo contains ").append(numTargets).
                                    append(" Targets object(s).").toString() );
      }
    }
    return sb.toString();
  }


  /**
   * Returns a string representation of the ProxyInfo extension;
   * the returned string contains just a short statement and is
   * equivalent to calling
   * <pre>
   *   toString(false);
   * </pre>
   *
   * @return a string representation of this ProxyInfo extension.
   */
  public String toString() {
    return toString(false);
  }


  /**
   * Returns this ProxyInfo object in an ASN.1 structure as defined in RFC 3281.
   *
   * @return the ASN.1 representation of this ProxyInfo extension.
   * @exception X509ExtensionException if a Targets object cannot be encoded.
   */
  public ASN1Object toASN1Object() throws X509ExtensionException {

    // An empty list encodes as an empty SEQUENCE.
    ConstructedType proxyInfo = new SEQUENCE();
    Enumeration targets = targetsList.elements();
    try {
      while (targets.hasMoreElements()) {
        proxyInfo.addComponent(((Targets) targets.nextElement()).toASN1Object());
      }
    } catch (CodingException ce) {
      // The CodingException is turned into an X509ExtensionException, keeping only its message.
      throw new X509ExtensionException("Cannot create ASN.1 Targets: " + ce.getMessage());
    }

    return proxyInfo;
  }


  /**
   * Sets the value of this ProxyInfo extension to the ASN.1 encoded value,
   * i.e. parses the extension.
   *
   * @param extension the ASN.1 representation of the extension.
   * @exception X509ExtensionException if the passed ASN.1 object is not a
   *            SEQUENCE or a Targets object cannot be parsed.
   */
  public void init (ASN1Object extension) throws X509ExtensionException {

    // The type is checked before the list is cleared, so a rejected non-SEQUENCE leaves the
    // current Targets untouched.
    if ( !(extension.isA(ASN.SEQUENCE)) ) {
      throw new X509ExtensionException("Invalid ASN.1 type (" +
                                       extension.getAsnType().getName() +
                                       ") of " +
                                       "ProxyInfo extension; must be a SEQUENCE!");
    }

    targetsList.removeAllElements();
    try {
      for (int i=0; i<extension.countComponents(); i++) {
        // Each component becomes one Targets, kept in encoded order.
        targetsList.addElement(new Targets(extension.getComponentAt(i)));
      }
    } catch (CodingException ce) {
      throw new X509ExtensionException("Error parsing Targets object: " +
                                       ce.getMessage());
    }
  }


  /**
   * Returns the ObjectID defining this extension type.
   * This is the ObjectID that uniquely
   * identifies the extension.
   *
   * @return the ObjectID of this extension.
   * @see iaik.asn1.ObjectID
   */
  public ObjectID getObjectID() {
    return oid;
  }


  /**
   * Returns a hash code value for this <code>ProxyInfo</code> object.
   *
   * @return a hash code value for this <code>ProxyInfo</code> object.
   */
  public int hashCode() {
    // The hash depends only on the extension OID. All ProxyInfo instances share one hash code,
    // whatever their Targets.
    return oid.hashCode();
  }


  /**
   * Returns the <code>Targets</code> object that would grant the AC holder proxying
   * permission for the passed proxy.  Note that if no <code>Targets</code> objects
   * are set (as is the case after calling
   * <pre>
   *   this.removeAllTargets();</pre>
   * or
   * after calling this.setTargets(null)), this method returns null.
   *
   * @param proxy the proxy to check for which permission should be found.
   * @return the <code>Targets</code> object that grants permission to the given proxy for the
   *         AC holder (if any, returns null otherwise).
   * @exception TargetException if no Targets object matches and checking a
   *            Targets object failed.
   */
  public Targets getTargets(Object proxy) {

    // With an empty list this returns null without checking anything.
    Targets matchedTargets = null;
    if (targetsList.size() > 0) {
      // check each entry for actual proxy grant permissions
      TargetException lastDetectedException = null;
      Enumeration targets = targetsList.elements();
      while (targets.hasMoreElements()) {
        Targets nextTargets = (Targets) targets.nextElement();
        try {
          // The first matching Targets wins. Later Targets are not checked once one matches.
          if (nextTargets.isTargetFor(proxy)) {
            matchedTargets = nextTargets;
            break;
          }
        } catch (TargetException te) {
          // A failing Targets does not stop the search. Only the last exception is kept, and it
          // matters only if nothing matches.
          lastDetectedException = te;
        }
      }
      if ( (matchedTargets == null) && (lastDetectedException != null) ) {
        // The checked TargetException escapes even though this method declares no throws clause.
        throw rethrowUnchecked(lastDetectedException);
      }
    }

    return matchedTargets;
  }


  /**
   * Returns the array of all <code>Targets</code> objects used in this
   * ProxyInfo extension.  If no Targets have been added before
   * (i.e. the return value of <code>numberOfTargets()</code> is 0),
   * an array of length 0 will be returned.
   *
   * @return the array of the <code>Targets</code> objects used.
   */
  public Targets [] getTargets() {
    Targets [] targetsArray = new Targets[targetsList.size()];
    // The array is new, but it holds the same Targets objects. Changing one of them changes this
    // extension.
    targetsList.copyInto(targetsArray);
    return targetsArray;
  }


  /**
   * Returns the array of all <code>Target</code> elements used in this
   * ProxyInfo extension.  If no Target elements (or no Targets objects)
   * have been added before (i.e. the return value of
   * <code>numberOfTargetElements()</code> is 0), an array of length 0 will be returned.
   *
   * @return the array of the <code>Target</code> elements used.
   */
  public Target [] getTargetElements() {

    // Target elements are flattened in list order, and duplicates across Targets objects are kept.
    Vector targetElements = new Vector();
    Enumeration targetsEnum = targetsList.elements();
    while (targetsEnum.hasMoreElements()) {
      Targets nextTargets = (Targets) targetsEnum.nextElement();
      Target [] ts = nextTargets.getTargets();
      for (int i=0; i<ts.length; i++) {
        targetElements.addElement(ts[i]);
      }
    }
    Target [] targetElementsArray = new Target[targetElements.size()];
    targetElements.copyInto(targetElementsArray);
    return targetElementsArray;
  }


  /**
   * Checks whether the <code>Target</code> element
   * is contained in any of the Targets objects used in this
   * extension; returns true if it is included,
   * return false otherwise.
   *
   * @param target the <code>Target</code> object to check.
   * @return true if <code>target</code> is a <code>Target</code> object
   *         of this extension.
   */
  public boolean containsTargetElement(Target target) {
    boolean contained = false;
    Enumeration targets = targetsList.elements();
    while (targets.hasMoreElements()) {
      // The search stops at the first Targets that contains the element.
      if ( ((Targets) targets.nextElement()).containsTarget(target) ) {
        contained = true;
        break;
      }
    }
    return contained;
  }


  /**
   * Checks the given chain of proxies: the Targets object that grants
   * permission to the first element must also be a target for every
   * following element.
   *
   * @param proxyPath the array containing the chain of proxies.
   * @return true if the proxy path is valid; returns false otherwise.
   * @see #checkProxy(Object, Object)
   * @exception TargetException if no Targets are included in this extension
   *            or some error (defined in TargetException) occurs.
   * @exception NullPointerException if <code>proxyPath</code> is null or an empty array.
   */
  public boolean checkProxyChain(Target [] proxyPath) throws TargetException {

    // Both null and empty input are reported as NullPointerException, not
    // IllegalArgumentException.
    if (proxyPath == null) {
      throw new NullPointerException("Cannot check null array of Target elements.");
    }
    if (proxyPath.length == 0) {
      throw new NullPointerException("Cannot check empty array of Target elements.");
    }
    boolean verified = false;
    if (targetsList.size() > 0) {
      // The whole chain is judged against only the first Targets matching proxyPath[0]. For
      // example, with Targets {A} then {A,B}, the path [A,B] gives false, because {A,B} is never
      // tried.
      Targets firstTargets = getTargets(proxyPath[0]);
      if (firstTargets != null) {
        verified = true;
        // next, check if each element of the list is allowed to act on behalf of the next
        // element
        for (int i=1; i<proxyPath.length; i++) {
          // A TargetException from isTargetFor propagates to the caller.
          if (!firstTargets.isTargetFor(proxyPath[i])) {
            verified = false;
            break;
          }
        }
      }
    } else {
      // in this special case, an exception should be thrown to indicate this case.
      throw new TargetException("Cannot verify proxy chain since no "+
                                "Targets are included in this "+
                                "ProxyInfo extension.");
    }
    return verified;
  }


  /**
    * Checks whether <code>sender</code> acts on behalf of <code>proxy</code>.
    * <br>
    * Note: this method uses the specified holder if <code>sender</code> is a
    * <code>Holder</code> object.
    *
    * @param sender the proxy that acts on behalf of <code>proxy</code>.
    * @param proxy the proxy that is actually represented by <code>sender</code>.
    * @return true, if <code>sender</code> is allowed to act on behalf of
    *         <code>proxy</code> according to this ProxyInfo
    *         extension; returns false otherwise.
    *
    * @exception TargetException if some error (defined in TargetException) occurs.
    * @exception NullPointerException if <code>sender</code> is a Holder and no
    *            holder is specified.
    * @see #specifyHolder(Holder)
    */
  public boolean checkProxy(Object sender, Object proxy) {
    boolean allowed = false;

    // A Holder sender is compared with the holder given to specifyHolder, not matched against any
    // Targets.
    if (sender instanceof Holder) {
      if (holder == null) {
        throw new NullPointerException("Cannot verify sender identity " +
                                       "since AC holder not specified!");
      }
      // first, check if requesting entity is the AC holder.
      allowed = holder.equals(sender);
      // Short-circuiting means getTargets is called only when the sender is the holder and Targets
      // exist. Any TargetException it raises escapes unchecked.
      allowed = allowed && ( (targetsList.size() == 0) || (getTargets(proxy) != null) );
    } else {
      // without any Targets, proxying is not restricted
      if (targetsList.size() == 0) {
        allowed = true;
      } else {
        // A non-Holder sender must be granted by some Targets, and that same Targets must also
        // cover proxy. A proxy covered only by a different Targets is refused.
        Targets targets = getTargets(sender);
        if (targets == null) {
          allowed = false;
        } else {
          allowed = targets.isTargetFor(proxy);
        }
      }
    }
    return allowed;
  }


  /**
   * Throws the given exception without declaring it.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
    // At the call site, T is inferred as RuntimeException, so a checked exception passes without
    // being declared. The RuntimeException return type lets callers write "throw
    // rethrowUnchecked(...)", which the compiler treats as ending the flow.
    throw (T) thrown;
  }

} // end ProxyInfo
