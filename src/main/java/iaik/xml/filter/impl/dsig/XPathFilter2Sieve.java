/*
 * Filters an iterator of DOM nodes by a sequence of union, subtract and intersect steps. When the
 * first node arrives, each step's XPath is evaluated once against the whole document, and the
 * nodes it matches are kept in a set for that step. For each node, skip builds a stack of states
 * for the node and its ancestors, outermost first. Each state inherits its inclusion and intersect
 * data from the state beneath it, then the steps matching its own node adjust it. A node is kept
 * only when its final state is both included and active.
 */
package iaik.xml.filter.impl.dsig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.spec.XPathType;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Creates a XPathFilter2 sieve. Skips the nodes of the input iterator that are not selected by the XPath filter steps. A XPath Filter can be a UNION, SUBTRACT,
 * or INTERSECT filter
 */
public class XPathFilter2Sieve extends FilterIterator {

	private boolean initialized = false;

	private List steps;

	private Stack states = new java.util.Stack();

	private Stack pending = new java.util.Stack();
	
	private Map visited = new HashMap();

	public XPathFilter2Sieve(Iterator iterator, List xpathList, List ownerList, DOMCryptoContext cryptoCtx) throws XPathException {
		super(iterator);

		// The two lists pair up by position: the node at index i is the here node for the XPath at
		// index i.
		if (xpathList == null || ownerList == null || xpathList.size() != ownerList.size()) {
			throw new IllegalArgumentException("List xpathList and onwerList " +
				"can not be null and must be of same size");
		}

		steps = new ArrayList(xpathList.size());
		// This leading UNION step has no evaluator and matches only the document node, so the
		// document starts out included and its descendants inherit that inclusion.
		steps.add(new XPathFilterStep(XPathType.Filter.UNION, null));

		Iterator xpathTypes = xpathList.iterator();
		Iterator owners = ownerList.iterator();
		while (xpathTypes.hasNext()) {
			XPathType xpathType = (XPathType)xpathTypes.next();
			Node owner = (Node)owners.next();

			// build matcher
			XPathEvaluator evaluator = XPathEvaluator.newXPathEvaluator(xpathType.getExpression(),
				owner, xpathType.getNamespaceMap(), cryptoCtx);

			steps.add(new XPathFilterStep(xpathType.getFilter(), evaluator));
		}
	}
	
	private Node parentOf(Node node) {
		// An Attr has no DOM parent node, so its owner element is used as its parent.
		if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
			return ((Attr) node).getOwnerElement();
		} else {
			return node.getParentNode();
		}
	}

	protected boolean skip(Object object) {
		// Step evaluation waits for the first node, because only then is the document known. Every
		// step runs against that document, and all later nodes reuse the resulting sets.
		if (!initialized) {
			try {
				Document doc = ((Node)object).getNodeType() == Node.DOCUMENT_NODE
					? (Document)object : ((Node)object).getOwnerDocument();
				Iterator stepsIt = steps.iterator();
				while (stepsIt.hasNext()) {
					XPathFilterStep step = (XPathFilterStep)stepsIt.next();
					step.collect(doc);
				}

				initialized = true;
			} catch (XPathException ex) {
				// skip cannot throw a checked exception, so an XPath failure is wrapped in
				// SkipException.
				throw new SkipException(ex);
			}
		}

		// Push current node on pending stack
		pending.push(object);
		
		// Push the ancestors that have not been visited yet
		Node parent;
		for (parent = parentOf((Node) object);
				parent != null && !visited.containsKey(parent);
				parent = parentOf(parent)) {
			pending.push(parent);	
		}
		
		// clean up
		while (!states.isEmpty() && ((NodeState) states.peek()).node != parent) {
			NodeState s = (NodeState) states.pop();
			visited.remove(s);
		}
		
		while (!pending.isEmpty()) {
			// pending is a stack, so the ancestors pushed last are popped first. Each state is
			// therefore built after its parent's state, whose values it copies.
			NodeState state = new NodeState((Node) pending.pop());
	    	
	    	// copy from parent
	    	if (!states.isEmpty()) {
	    		state.filters.addAll(((NodeState) states.peek()).filters);
	    		state.included = ((NodeState) states.peek()).included;
	    		state.active = ((NodeState) states.peek()).active;
	    	}
		
	    	ListIterator it = steps.listIterator(steps.size());
			
			// search backwards for the last UNION step that contains the node
			while (it.hasPrevious()) {
				XPathFilterStep step = (XPathFilterStep) it.previous();
				if (step.type == XPathType.Filter.UNION && step.matched.contains(state.node)) {
					break;
				}
			}

			while (it.hasNext()) {
				XPathFilterStep step = (XPathFilterStep) it.next();
				// filters records each INTERSECT step matched by this node or an ancestor. A step
				// matched by neither makes the node inactive.
				if (step.type == XPathType.Filter.INTERSECT) {
					if (step.matched.contains(state.node)) {
						state.filters.add(step);
						state.active = true;
					} else if (!state.filters.contains(step)) {
						state.active = false;
					}
				} else {
					// later union and subtract steps override earlier ones
					if (step.matched.contains(state.node)) {
						// Example: with steps UNION(document), SUBTRACT S, UNION U, an element
						// matched by S but not by U gets included set to false here. Its
						// descendants inherit false unless U matches one of them, which sets it
						// back to true.
						state.included = (step.type == XPathType.Filter.UNION);
					}
				}
			}
			
			states.push(state);
			visited.put(state, null);
		}

		NodeState state = (NodeState) states.peek();
		
		// A node passes only when it is both included and active; skip returns true for every
		// other node.
		return states.isEmpty() ? true : !state.included || !state.active;
	}

	private static class NodeState {

		Node node;
		
		boolean included = false;

		boolean active = true;

		Set filters = new HashSet();

		public NodeState(Node node) {
			this.node = node;
		}

	}

	private class XPathFilterStep {

		XPathType.Filter type;

		Set matched = new HashSet();

		XPathEvaluator evaluator;

		XPathFilterStep(XPathType.Filter type, XPathEvaluator evaluator) {
			if (type == null) {
				throw new NullPointerException();
			}
			this.type = type;
			this.evaluator = evaluator;
		}

		/**
		 * Storing every matched object turns later checks into plain set membership tests. The
		 * step without an evaluator stores just the given root.
		 */
		void collect(Node root) throws XPathException {
			if (evaluator != null) {
				Iterator it = evaluator.evaluate(root);
				while (it.hasNext()) {
					matched.add(it.next());
				}
			} else {
				matched.add(root);
			}
		}
	}

}
