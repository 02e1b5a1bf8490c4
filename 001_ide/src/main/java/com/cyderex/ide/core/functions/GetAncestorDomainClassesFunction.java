/*
 * Implements the Jaxen XPath function get-ancestor-classes(arg), which returns the DOM elements of
 * the superclasses reached from each unnamespaced Class element in arg by following
 * Generalization/@superClass ids. call enforces a single argument, and evaluate flattens node-set
 * arguments and resolves ids through the model root attached to the document's root element.
 * addEntities walks the chain. The class itself is not included, and ancestors come out farthest
 * first.
 */
package com.cyderex.ide.core.functions;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;
import org.jaxen.Navigator;

public class GetAncestorDomainClassesFunction implements Function {
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.jaxen.Function#call(org.jaxen.Context, java.util.List)
	 */
	public Object call(Context context, List args) throws FunctionCallException {
		// Any other argument count raises FunctionCallException.
		if (args.size() == 1) {
			return evaluate(context.getNodeSet(), args.get(0), context
					.getNavigator());
		} else {
			throw new FunctionCallException(
					"get-ancestor-classes() requires one argument");
		}
	}

	private static final List<Element> evaluate(List<?> contextNodes, Object arg, Navigator nav) {
		// Without a context node the owning document cannot be found, so the result is empty.
		if (contextNodes.isEmpty()) {
			return Collections.emptyList();
		}
		Object contextNode = contextNodes.get(0);
		// Each member of a node-set argument is evaluated separately and the results are
		// concatenated in order; classes sharing an ancestor each contribute it, so duplicates can
		// appear.
		if (arg instanceof List) {
			List<Element> nodes = new ArrayList<Element>();
			for (Object node : (List) arg) {
                nodes.addAll(evaluate(contextNodes, node, nav));
			}
			return nodes;
		}
		if (!nav.isElement(arg)) {
			return Collections.emptyList();
		}
		Element elem = (Element) arg;
		// Elements not named Class, or in a namespace, yield an empty list.
		if (!elem.getName().equals("Class") || !elem.getNamespace().equals(Namespace.NO_NAMESPACE)) {
			return Collections.emptyList();
		}
		List<Element> entities = new ArrayList<Element>();		
		// A class without a superclass reference has no ancestors and returns an empty list.
		if (!elem.valueOf("Generalization/@superClass").equals("")) {
			Document doc = (Document)nav.getDocumentNode(contextNode);
			if (doc != null) {
                MFElement root = (MFElement)doc.getRootElement().getData();
                if (root != null) {
                    // Seeding seen with this class's id means a chain that loops back to it ends
                    // before the class is added as its own ancestor.
                    addEntities(
							entities,
							elem.valueOf("Generalization/@superClass"), root,
                            new HashSet<String>(Collections.singleton(elem.valueOf("@id"))));
                }
			}
		}
		return entities;
	}

	/**
	 * Recursing before the add orders ancestors from the top down: for C extends B extends A,
	 * evaluate(C) gives [A, B]. An unresolved id or one already in seen stops the walk.
	 */
	private static void addEntities(List<Element> entities, String entityId, IMFElement root, Set<String> seen) {
		IMFElement entity = root.getElementById(entityId);
		// An id already walked ends a generalization loop.
		if (entity != null && seen.add(entityId)) {
			addEntities(entities, entity.valueOf("Generalization/@superClass"), root, seen);
			entities.add(((MFElement)entity).getDOMElement());
		}
	}

}
