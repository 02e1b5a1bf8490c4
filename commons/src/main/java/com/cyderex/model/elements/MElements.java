package com.cyderex.model.elements;

import com.cyderex.model.Constants;
import com.cyderex.model.ElementRetriever;
import com.cyderex.model.ModelDocuments;
import com.cyderex.model.FlowType;
import com.cyderex.model.ModelRealm;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;

/**
 * Static queries over the model's XML elements. The helpers of each element kind extend this
 * class, so these queries are reachable through any of them.
 */
public class MElements {

	protected MElements() {
	}

	public static String getId(Element element) {
		return element.attributeValue("id");
	}

	public static String getName(Element element) {
		return element.attributeValue("name", "");
	}

	/** The last part of a path-like id: "p#a#b" gives "b". */
	public static String getFinalId(Element element) {
		String id = Optional.fromNullable(getId(element)).or("");
		int index = id.lastIndexOf(Constants.ID_SEPARATOR_PATH);
		return index < 0 ? id : id.substring(index + Constants.ID_SEPARATOR_PATH.length());
	}

	/** True when the element has no namespace and one of the given names. */
	protected static boolean isNamed(Element element, Collection<String> names) {
		return element != null && Namespace.NO_NAMESPACE.equals(element.getNamespace())
				&& names.contains(element.getName());
	}

	protected static boolean isNamed(Element element, String... names) {
		return isNamed(element, Arrays.asList(names));
	}

	protected static Element checkNamed(Element element, String... names) {
		if (!isNamed(element, names)) {
			throw new IllegalArgumentException("Expected one of " + Arrays.toString(names) + ", found "
					+ (element == null ? null : element.getQualifiedName()));
		}
		return element;
	}

	/** The element of the same document that has that id, or null. */
	public static Element getById(Element context, String id) {
		if (id == null || context == null) {
			return null;
		}
		Document document = context.getDocument();
		ElementRetriever retriever = ModelDocuments.getElementRetriever(document);
		if (retriever != null) {
			Element found = retriever.getById(id);
			if (found != null) {
				return found;
			}
		}
		Element root = document != null ? document.getRootElement() : topOf(context);
		return findById(root, id);
	}

	private static Element topOf(Element element) {
		Element top = element;
		while (top.getParent() != null) {
			top = top.getParent();
		}
		return top;
	}

	private static Element findById(Element element, String id) {
		if (id.equals(element.attributeValue("id"))) {
			return element;
		}
		for (Iterator<?> it = element.elementIterator(); it.hasNext();) {
			Element found = findById((Element) it.next(), id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Children of the element with one of the given local names (no namespace). */
	protected static List<Element> children(Element element, String... names) {
		List<Element> result = Lists.newArrayList();
		if (element == null) {
			return result;
		}
		Set<String> set = ImmutableSet.copyOf(names);
		for (Iterator<?> it = element.elementIterator(); it.hasNext();) {
			Element child = (Element) it.next();
			if (isNamed(child, set)) {
				result.add(child);
			}
		}
		return result;
	}

	/** Descendants of the element with one of the given local names (no namespace), in document order. */
	protected static List<Element> descendants(Element element, String... names) {
		List<Element> result = Lists.newArrayList();
		collect(element, ImmutableSet.copyOf(names), result);
		return result;
	}

	private static void collect(Element element, Set<String> names, List<Element> result) {
		if (element == null) {
			return;
		}
		for (Iterator<?> it = element.elementIterator(); it.hasNext();) {
			Element child = (Element) it.next();
			if (isNamed(child, names)) {
				result.add(child);
			}
			collect(child, names, result);
		}
	}

	/** The closest ancestor-or-self with one of the given names, or null. */
	protected static Element closest(Element element, String... names) {
		Set<String> set = ImmutableSet.copyOf(names);
		for (Element e = element; e != null; e = e.getParent()) {
			if (isNamed(e, set)) {
				return e;
			}
		}
		return null;
	}

	/** The element an id reference attribute points at, or null. */
	protected static Element getReferenced(Element element, String attributeName) {
		return getById(element, element.attributeValue(attributeName));
	}

	private static String[] flowNames(FlowType... types) {
		FlowType[] all = types == null || types.length == 0 ? FlowType.values() : types;
		String[] names = new String[all.length];
		for (int i = 0; i < all.length; i++) {
			names[i] = all[i].getElementName();
		}
		return names;
	}

	/** The flows leaving the element (its flow children), of the given types or of all types. */
	public static List<Element> getOutgoingFlows(Element element, FlowType... types) {
		return children(element, flowNames(types));
	}

	/** The flows of the document whose "to" attribute points at the element. */
	public static List<Element> getIncomingFlows(Element element, FlowType... types) {
		List<Element> result = Lists.newArrayList();
		String id = getId(element);
		if (id == null) {
			return result;
		}
		Document document = element.getDocument();
		ElementRetriever retriever = ModelDocuments.getElementRetriever(document);
		if (retriever != null) {
			try {
				for (String name : flowNames(types)) {
					result.addAll(retriever.getByIdRef(id, QName.get("to"), QName.get(name)));
				}
				return result;
			} catch (UnsupportedOperationException e) {
				result.clear();
			}
		}
		Element root = document != null ? document.getRootElement() : topOf(element);
		for (Element flow : descendants(root, flowNames(types))) {
			if (id.equals(flow.attributeValue("to"))) {
				result.add(flow);
			}
		}
		return result;
	}

	/** The default child of a container, named by its "default" attribute, or null. */
	public static Element getDefault(Element container) {
		return getReferenced(container, "default");
	}

	/** The model realm of the closest definer ancestor-or-self, or null outside any realm. */
	public static ModelRealm getEnclosingModelRealm(Element element) {
		for (Element e = element; e != null; e = e.getParent()) {
			if (Namespace.NO_NAMESPACE.equals(e.getNamespace()) && ModelRealm.isDefinerElement(e.getName())) {
				return ModelRealm.forDefinerElement(e.getName());
			}
		}
		return null;
	}

	public static Optional<Element> getClosestActionDefinition(Element element) {
		return Optional.fromNullable(closest(element, "ActionDefinition"));
	}

	/** The closest page (ancestor-or-self) that is a sub-page of an XOR container (Alternative). */
	public static Optional<Element> getClosestXorSubPage(Element element) {
		for (Element e = element; e != null; e = e.getParent()) {
			if (isNamed(e, "Page") && isNamed(e.getParent(), "Alternative")) {
				return Optional.of(e);
			}
		}
		return Optional.absent();
	}

	/** The outermost panel (Page, Screen, MasterContainer, Toolbar) that holds the element. */
	public static Optional<Element> getClosestTopPanel(Element element) {
		Element top = null;
		for (Element e = element; e != null; e = e.getParent()) {
			if (isNamed(e, PanelElements.PANEL_NAMES)) {
				top = e;
			}
		}
		return Optional.fromNullable(top);
	}

	/** Evaluates an XPath expression relative to the element and returns the element nodes. */
	protected static List<Element> select(Element element, String xpath) {
		List<Element> result = Lists.newArrayList();
		for (Object o : element.selectNodes(xpath)) {
			if (o instanceof Element) {
				result.add((Element) o);
			}
		}
		return result;
	}

	protected static boolean isTrue(Node element, String attribute) {
		return element instanceof Element && "true".equals(((Element) element).attributeValue(attribute));
	}
}
