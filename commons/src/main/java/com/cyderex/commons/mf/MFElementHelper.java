package com.cyderex.commons.mf;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.internal.mf.MFFactory;
import com.google.common.base.Function;
import com.google.common.base.Predicate;

import java.lang.reflect.Field;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;

/**
 * Static helpers on model elements and on the XML elements they wrap.
 */
public final class MFElementHelper {

	/** Separator between the parent part and the final part of a full id. */
	public static final String ID_SEPARATOR = "#";

	private MFElementHelper() {
	}

	/**
	 * @param qualifiedName a name, optionally prefixed with a namespace prefix registered for the
	 *            model (e.g. "layout:Component").
	 * @return the QName, made by the model's document factory; null if the prefix is unknown.
	 */
	public static QName getQName(String qualifiedName, String modelId) {
		DocumentFactory factory = MFRegistry.getDocumentFactory(modelId);
		int colon = qualifiedName.indexOf(':');
		if (colon < 0) {
			return factory.createQName(qualifiedName);
		}
		String prefix = qualifiedName.substring(0, colon);
		Map<String, String> uris = MFRegistry.getNamespaceURIs(modelId);
		String uri = uris != null ? uris.get(prefix) : null;
		if (uri == null) {
			return null;
		}
		return factory.createQName(qualifiedName.substring(colon + 1), Namespace.get(prefix, uri));
	}

	/**
	 * Reads the QUALIFIED_NAME constant of a public type; a type without one is named as its
	 * element class is, by the type's simple name without the leading I (IVRule: "VRule").
	 */
	public static String readQualifiedName(Class<? extends IMFElement> publicType) {
		try {
			Field field = publicType.getField("QUALIFIED_NAME");
			return (String) field.get(null);
		} catch (NoSuchFieldException e) {
			String name = publicType.getSimpleName();
			return name.length() > 1 && name.charAt(0) == 'I' && Character.isUpperCase(name.charAt(1))
					? name.substring(1) : name;
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * The words of the public type's name: IDomainClass gives "Domain Class".
	 */
	public static String getGenericText(Class<? extends IMFElement> publicType) {
		String name = publicType.getSimpleName();
		if (name.length() > 1 && name.charAt(0) == 'I' && Character.isUpperCase(name.charAt(1))) {
			name = name.substring(1);
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (i > 0 && Character.isUpperCase(c)
					&& (Character.isLowerCase(name.charAt(i - 1))
							|| (i + 1 < name.length() && Character.isLowerCase(name.charAt(i + 1))))) {
				sb.append(' ');
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * The last part of a full id ("page1#area2" gives "area2").
	 */
	public static String getFinalId(String id) {
		if (id == null) {
			return null;
		}
		int index = id.lastIndexOf(ID_SEPARATOR);
		return index < 0 ? id : id.substring(index + 1);
	}

	/**
	 * The parent id of the children of the element: the id of the element or, when it has none, of
	 * its nearest ancestor that has one; "" when none has.
	 */
	public static String getParentId(IMFElement elem) {
		IMFElement withId = getAncestorOrSelfWithId(elem);
		return withId != null ? withId.valueOf("@id") : "";
	}

	public static String getParentId(Element elem) {
		while (elem != null && elem.attributeValue("id", "").length() == 0) {
			elem = elem.getParent();
		}
		return elem != null ? elem.attributeValue("id") : "";
	}

	public static String normalizeLineSeparator(String text) {
		if (text == null) {
			return null;
		}
		return text.replace("\r\n", "\n").replace('\r', '\n');
	}

	public static IMFElement getAncestor(IMFElement elem, boolean includeSelf, Predicate<? super IMFElement> predicate,
			Predicate<? super IMFElement> stopPredicate) {
		IMFElement current = elem == null ? null : includeSelf ? elem : elem.getParentElement();
		while (current != null) {
			if (stopPredicate != null && stopPredicate.apply(current)) {
				return null;
			}
			if (predicate == null || predicate.apply(current)) {
				return current;
			}
			current = current.getParentElement();
		}
		return null;
	}

	private static final Predicate<IMFElement> HAS_ID = new Predicate<IMFElement>() {
		public boolean apply(IMFElement input) {
			return !input.valueOf("@id").equals("");
		}
	};

	public static IMFElement getAncestorWithId(IMFElement elem) {
		return getAncestor(elem, false, HAS_ID, null);
	}

	public static IMFElement getAncestorOrSelfWithId(IMFElement elem) {
		return getAncestor(elem, true, HAS_ID, null);
	}

	public static boolean hasAsAncestorOrSelf(IMFElement elem, IMFElement ancestor) {
		for (IMFElement current = elem; current != null; current = current.getParentElement()) {
			if (current == ancestor) {
				return true;
			}
		}
		return false;
	}

	public static boolean isDescendantFrom(IMFElement elem, IMFElement ancestor) {
		return elem != null && elem != ancestor && hasAsAncestorOrSelf(elem, ancestor);
	}

	/**
	 * An absolute XPath locating the element: each step is the qualified name with its position
	 * among the siblings of the same name.
	 */
	public static String computeXPath(IMFElement elem) {
		return computeXPath(((MFElement) elem).getDOMElement());
	}

	/** The path of the element from the document root, each step with its position. */
	public static String computeXPath(Element dom) {
		return computeXPath(dom, null);
	}

	/**
	 * The path of the element from the nearest element (itself or an ancestor below the document's
	 * root) that the root finds by its id x, written id('x'), each step below it with its position;
	 * without one (or without a root), from the document root, written by its name (as
	 * /WebProject/DomainModel[1]), which holds in the model of each project.
	 */
	public static String computeXPath(Element dom, IMFRootElement root) {
		StringBuilder sb = new StringBuilder();
		for (Element current = dom; current != null; current = current.getParent()) {
			String id = root != null && current.getParent() != null ? current.attributeValue("id", "") : "";
			IMFElement found = id.isEmpty() ? null : root.getElementById(id);
			if (found instanceof MFElement && ((MFElement) found).getDOMElement() == current) {
				return sb.insert(0, "id('" + id + "')").toString();
			}
			Element parent = current.getParent();
			String step = current.getQualifiedName();
			if (parent != null) {
				int position = parent.elements(current.getQName()).indexOf(current) + 1;
				step = step + "[" + position + "]";
			}
			sb.insert(0, "/" + step);
		}
		return sb.toString();
	}

	/**
	 * A deep copy of the XML element, made with the model's document factory so that it can hold
	 * a model element. The notifier, if any, is called on each element of the copy.
	 */
	public static Element createCopy(Element element, String modelId, Function<Element, Void> notifier) {
		DocumentFactory factory = MFRegistry.getDocumentFactory(modelId);
		Element copy = copy(element, factory);
		if (notifier != null) {
			notify(copy, notifier);
		}
		return copy;
	}

	public static Element createCopy(Element element, String modelId) {
		return createCopy(element, modelId, null);
	}

	private static void notify(Element element, Function<Element, Void> notifier) {
		notifier.apply(element);
		for (Object child : element.elements()) {
			notify((Element) child, notifier);
		}
	}

	private static Element copy(Element element, DocumentFactory factory) {
		Element copy = factory.createElement(element.getQName());
		for (Object ns : element.additionalNamespaces()) {
			copy.add((Namespace) ((Namespace) ns).clone());
		}
		for (int i = 0, n = element.attributeCount(); i < n; i++) {
			org.dom4j.Attribute a = element.attribute(i);
			copy.addAttribute(a.getQName(), a.getValue());
		}
		for (int i = 0, n = element.nodeCount(); i < n; i++) {
			Node node = element.node(i);
			if (node instanceof Element) {
				copy.add(copy((Element) node, factory));
			} else if (!(node instanceof Namespace)) {
				copy.add((Node) node.clone());
			}
		}
		return copy;
	}

	/**
	 * A deep copy of the XML element that keeps the element's own document factory.
	 */
	public static Element createClone(Element element) {
		DocumentFactory factory = element.getQName().getDocumentFactory();
		return copy(element, factory != null ? factory : DocumentFactory.getInstance());
	}

	/**
	 * Builds the model element of a detached XML element (and of its descendants).
	 */
	public static IMFElement createElement(Element element, String modelId) {
		MFFactory factory = MFRegistry.getModelFactory(modelId);
		return factory.getElement(element);
	}

	static Document documentOf(IMFElement elem) {
		return ((MFElement) elem).getDOMElement().getDocument();
	}
}
