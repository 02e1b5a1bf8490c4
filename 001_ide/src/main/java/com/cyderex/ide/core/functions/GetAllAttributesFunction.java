/*
 * Implements the Jaxen XPath function get-all-attributes(arg), which returns the Attribute child
 * elements of each unnamespaced Class element in arg together with those inherited through
 * Generalization/@superClass. call checks the argument count and delegates to evaluate, which
 * flattens node-set arguments recursively. For a class with a superclass, evaluate resolves ids
 * through the model root attached to the document's root element. addAttributes walks up the
 * superclass chain before adding, so inherited attributes come before a class's own, and a shared
 * seen set stops the walk at an id already visited.
 */
package com.cyderex.ide.core.functions;

import com.cyderex.commons.dom4j.Elements;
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

public class GetAllAttributesFunction implements Function {

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.jaxen.Function#call(org.jaxen.Context, java.util.List)
	 */
	public Object call(Context context, List args) throws FunctionCallException {
		// Any count other than one fails the call with FunctionCallException rather than returning
		// an empty result.
		if (args.size() == 1) {
			return evaluate(context.getNodeSet(), args.get(0), context
					.getNavigator());
		} else {
			throw new FunctionCallException(
					"get-all-attributes() requires one argument");
		}
	}

	private static final List<Element> evaluate(List<?> contextNodes, Object arg, Navigator nav) {
		// With no context node the document cannot be reached, so nothing is returned even for a
		// valid argument.
		if (contextNodes.isEmpty()) {
			return Collections.emptyList();
		}
		Object contextNode = contextNodes.get(0);
		// A node-set argument is flattened: each member is evaluated alone and the results are
		// concatenated in order, so duplicates are kept.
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
		// Only an element named Class in no namespace qualifies; any other element yields an empty
		// list.
		if (!elem.getName().equals("Class") || !elem.getNamespace().equals(Namespace.NO_NAMESPACE)) {
			return Collections.emptyList();
		}
		List<Element> atts = new ArrayList<Element>();		
		// valueOf yields an empty string when there is no Generalization/@superClass, and then the
		// inheritance walk is skipped.
		if (!elem.valueOf("Generalization/@superClass").equals("")) {
			Document doc = (Document)nav.getDocumentNode(contextNode);
			if (doc != null) {
                // The model is read from the root element's attached data; seeding seen with this
                // class's own id makes a chain that leads back to it stop there.
                MFElement root = (MFElement)doc.getRootElement().getData();
                if (root != null) {
                    addAttributes(
                    		atts,
                            elem.valueOf("Generalization/@superClass"), root,
                            new HashSet<String>(Collections.singleton(elem.valueOf("@id"))));
                }
			}
		}
		atts.addAll(Elements.elements(elem, "Attribute"));
		return atts;
	}

	/**
	 * Recurses on the superclass before adding, so for C extends B extends A the list gets A's
	 * attributes, then B's, and evaluate then appends C's own; an unresolved id or one already in
	 * seen ends the walk.
	 */
	private static void addAttributes(List<Element> atts, String entityId, IMFElement root, Set<String> seen) {
		IMFElement entity = root.getElementById(entityId);
		// An id already walked ends a generalization loop.
		if (entity != null && seen.add(entityId)) {
			addAttributes(atts, entity.valueOf("Generalization/@superClass"), root, seen);
			for (Object modelElem : entity.selectElements("Attribute")) {
				atts.add(((MFElement)modelElem).getDOMElement());
			}
		}
	}

}
