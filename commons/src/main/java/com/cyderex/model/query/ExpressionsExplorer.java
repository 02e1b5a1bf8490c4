package com.cyderex.model.query;

import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

/**
 * Queries over the expressions of the model: activation (condition) expressions and variables.
 */
public class ExpressionsExplorer {

	private final Explorer explorer;

	public ExpressionsExplorer(Explorer explorer) {
		this.explorer = explorer;
	}

	/** The condition expressions declared by the element and its ancestors, nearest first. */
	public List<Element> getAvailableActivationExpressions(Element element) {
		List<Element> result = Lists.newArrayList();
		for (Element e = element; e != null; e = e.getParent()) {
			result.addAll(children(e, "ConditionExpression"));
		}
		return result;
	}

	/** The variables declared by the element and its ancestors, nearest first. */
	public List<Element> getAvailableVariables(Element element) {
		List<Element> result = Lists.newArrayList();
		for (Element e = element; e != null; e = e.getParent()) {
			result.addAll(children(e, "Variable"));
		}
		return result;
	}

	/** The variables computed from a component (their "componentId" points at it). */
	public List<Element> getComponentBasedVariables(Element component) {
		List<Element> result = Lists.newArrayList();
		String id = component.attributeValue("id");
		for (Element variable : getAvailableVariables(component)) {
			if (id != null && id.equals(variable.attributeValue("componentId"))) {
				result.add(variable);
			}
		}
		return result;
	}

	private static List<Element> children(Element element, String name) {
		List<Element> result = Lists.newArrayList();
		for (Iterator<?> it = element.elementIterator(); it.hasNext();) {
			Element child = (Element) it.next();
			if (name.equals(child.getQualifiedName())) {
				result.add(child);
			}
		}
		return result;
	}

	public Explorer getExplorer() {
		return explorer;
	}
}
