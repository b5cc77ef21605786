package iaik.pkcs.pkcs11.provider;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Map class for using an object's identity as hash key. Uses IdentityObject.
 */
class IdentityMap {

  /**
   * The map from IdentityObject keys to values.
   */
  private Map identityEntries;

  /**
   * Creates a new IdentityMap.
   */
  IdentityMap() {
    identityEntries = new HashMap();
  }

  /**
   * Creates a new IdentityMap.
   *
   * @param initialCapacity
   *  the initial capacity of the HashMap
   */
  IdentityMap(int initialCapacity) {
    identityEntries = new HashMap(initialCapacity);
  }

  /**
   * gets the value for the given key.
   *
   * @param key
   *  the key to get.
   * @return
   *  the value for the given key.
   */
  Object get(Object key) {
    // Each call wraps the key in a new IdentityObject, so key equality is decided by
    // IdentityObject, in the same way for get, put and remove.
    return identityEntries.get(new IdentityObject(key));
  }

  /**
   * gets the keys of this map.
   * @return
   *  the keys of this map.
   */
  Collection keySet() {
    // This returns a snapshot of the unwrapped keys. Later changes to the map do not show in it,
    // and the order is HashMap iteration order, not insertion order.
    Vector keys = new Vector(identityEntries.size());
    IdentityObject actual;
    for(Object aSet : identityEntries.keySet()) {
      actual = (IdentityObject) aSet;
      keys.addElement(actual.getObject());
    }

    return keys;
  }

  /**
   * Put a new object to the IdentityMap.
   *
   * @param key
   *  the key to put.
   * @param value
   *    the value for that key.
   * @return
   *    the previous value, if any.
   */
  Object put(Object key, Object value) {
    return identityEntries.put(new IdentityObject(key), value);
  }

  /**
   * Remove the given key from the IdentityMap.
   *
   * @param key
   *  the key to remove.
   * @return
   *  the value removed, if any.
   */
  Object remove(Object key) {
    return identityEntries.remove(new IdentityObject(key));
  }

  /**
   * Gets the size of the IdentityMap.
   * @return
   *  the size of the IdentityMap.
   */
  int size() {
    return identityEntries.size();
  }

} // IdentityMap
