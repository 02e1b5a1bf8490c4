/*
 * XPath function get-source-entity-id(): yields the source entity id of a namespace-less
 * Relationship or of either of its role elements, else an empty string. The context node set is
 * only checked for emptiness.
 */
package com.cyderex.ide.core.functions;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.Namespace;
import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;
import org.jaxen.Navigator;

public class GetSourceEntityIdFunction implements Function {
	public Object call(Context context, List args)
			throws FunctionCallException {
		if (args.size() == 1) {
			return evaluate(context.getNodeSet(), args.get(0), context
					.getNavigator());
		} else {
			throw new FunctionCallException(
					"get-source-entity-id() requires one argument");
		}
	}

	public static final String evaluate(List contextNodes, Object arg,
			Navigator nav) {
		if (contextNodes.isEmpty()) {
			return "";
		}
		// From a node-set only the first item is used; an empty set falls through to the empty
		// string.
		if (arg instanceof List) {
			List list = (List) arg;
			if (!list.isEmpty()) {
				return evaluate(contextNodes, list.get(0), nav);
			}
		} else {
			if (!nav.isElement(arg)) {
				return "";
			}

			Element elem = (Element) arg;
			if (!elem.getNamespace().equals(Namespace.NO_NAMESPACE)) {
				return "";
			}
			String elemName = elem.getName();
			if (elemName.equals("Relationship")) {
				return elem.attributeValue("sourceEntity", "");
			}
			if (elemName.equals("RelationshipRole1")) {
				return elem.valueOf("../@sourceEntity");
			}
			// Role 2 reads the relationship in reverse, so its source is the relationship's
			// targetEntity.
			if (elemName.equals("RelationshipRole2")) {
				return elem.valueOf("../@targetEntity");
			}
		}

		return "";
	}

}
