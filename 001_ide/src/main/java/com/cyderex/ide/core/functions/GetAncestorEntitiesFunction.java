/*
 * XPath function get-ancestor-entities(): for Entity elements it returns the DOM elements of their
 * super entities, following Generalization/@superEntity ids through the model of the first context
 * node's document. call checks arity and delegates to the static evaluate; addEntities walks the
 * chain.
 */
package com.cyderex.ide.core.functions;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;
import org.jaxen.Navigator;

public class GetAncestorEntitiesFunction implements Function {
	public Object call(Context context, List args)
			throws FunctionCallException {
		if (args.size() == 1) {
			return evaluate(context.getNodeSet(), args.get(0), context
					.getNavigator());
		} else {
			throw new FunctionCallException(
					"get-ancestor-entities() requires one argument");
		}
	}

	public static final List<Element> evaluate(List contextNodes,
			Object arg, Navigator nav) {
		if (contextNodes.isEmpty()) {
			return Collections.<Element>emptyList();
		}
		Object contextNode = contextNodes.get(0);
		// A node-set argument is flattened: each item is evaluated on its own and the results are
		// concatenated in item order.
		if (arg instanceof List) {
			List<Element> nodes = new ArrayList<Element>();
			for (Object node : (List) arg) {
				nodes.addAll(evaluate(contextNodes, node, nav));
			}

			return nodes;
		} else {
			if (!nav.isElement(arg)) {
				return Collections.emptyList();
			}
			Element elem = (Element) arg;
			if (!elem.getName().equals("Entity")
					|| !elem.getNamespace().equals(Namespace.NO_NAMESPACE)) {
				return Collections.emptyList();
			}
			List<Element> entities = new ArrayList<Element>();
			// Only a namespace-less Entity naming a super entity gets a lookup; the entity itself
			// is never returned.
			if (!elem.valueOf("Generalization/@superEntity").equals("")) {
				Document doc = (Document) nav.getDocumentNode(contextNode);
				if (doc != null) {
					MFElement root = (MFElement) doc.getRootElement().getData();
					if (root != null) {
						addEntities(entities, elem
								.valueOf("Generalization/@superEntity"), root);
					}
				}
			}
			return entities;
		}

	}

	/**
	 * Recursing before adding puts the most distant ancestor first: for C extends B extends A,
	 * evaluating C yields [A, B]; the walk stops at an id that getElementById does not find.
	 */
	private static void addEntities(List<Element> entities, String entityId,
			IMFElement root) {
		IMFElement entity = root.getElementById(entityId);
		if (entity != null) {
			addEntities(entities, entity
					.valueOf("Generalization/@superEntity"), root);
			entities.add(((MFElement) entity).getDOMElement());
		}
	}

}
