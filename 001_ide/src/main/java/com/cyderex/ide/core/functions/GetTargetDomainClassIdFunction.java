/*
 * Implements the Jaxen XPath function get-target-class-id(arg), the mirror of get-source-class-id:
 * it returns the target class id of an unnamespaced Association or association-role element, or an
 * empty string for anything else.
 */
package com.cyderex.ide.core.functions;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.Namespace;
import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;
import org.jaxen.Navigator;

public class GetTargetDomainClassIdFunction implements Function {

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.jaxen.Function#call(org.jaxen.Context, java.util.List)
	 */
	public Object call(Context context, List args) throws FunctionCallException {
		// Other argument counts throw FunctionCallException.
		if (args.size() == 1) {
			return evaluate(context.getNodeSet(), args.get(0), context
					.getNavigator());
		} else {
			throw new FunctionCallException(
					"get-target-class-id() requires one argument");
		}
	}

	private static final String evaluate(List<?> contextNodes, Object arg, Navigator nav) {
		// No context node means an empty string.
		if (contextNodes.isEmpty()) {
			return "";
		}
		if (arg instanceof List) {
			List<?> list = (List<?>) arg;
			// Only the first node of a node-set is used; an empty node-set returns the empty
			// string.
			if (!list.isEmpty()) {
				return evaluate(contextNodes, list.get(0), nav);
			}
		} else if (nav.isElement(arg)) {
			Element elem = (Element) arg;
			if (!elem.getNamespace().equals(Namespace.NO_NAMESPACE)) {
				return "";
			}
			String elemName = elem.getName();
			if (elemName.equals("Association")) {
				return elem.attributeValue("targetClass", "");
			}
			// Role 1 shares the association's direction, so its target is the parent's
			// targetClass.
			if (elemName.equals("AssociationRole1")) {
				Element parent = elem.getParent();
				if (parent == null) {
					return "";
				}
				return parent.attributeValue("targetClass", "");
			}
			// Role 2 reverses the direction, so its target is the parent's sourceClass; a role
			// with no parent yields an empty string.
			if (elemName.equals("AssociationRole2")) {
				Element parent = elem.getParent();
				if (parent == null) {
					return "";
				}
				return parent.attributeValue("sourceClass", "");
			}
		}
		return "";
	}

}
