/*
 * Bundles an Element with filtering data: an inclusion flag that starts false, a node set,
 * namespaces kept sorted in a TreeMap, a prefix map and a cache.
 */
package iaik.xml.filter.impl.dsig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.w3c.dom.Element;

class FilterState {

	boolean included;
	
	Set nodes;

	Map namespaces;

  Map prefixes;

	Map cache = new HashMap();

	Element element;

	FilterState(Element element) {
	  prefixes = new HashMap();
		namespaces = new TreeMap();
		nodes = new HashSet();
		included = false;
		this.element = element;
	}

}
