package com.cyderex.ide.ui.reports;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;
import org.dom4j.XPath;

/**
 * XPath over report designs (JRXML) whether or not they declare the JasperReports namespace: in
 * an expression, ${name} stands for the element name in the document's namespace.
 */
final class ReportXmlUtils {

	private static final String PREFIX = "jr"; //$NON-NLS-1$

	private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)\\}"); //$NON-NLS-1$

	private ReportXmlUtils() {
	}

	static List<Element> selectNodes(Node context, String xpath) {
		List<Element> elements = new ArrayList<Element>();
		for (Object o : createXPath(context, xpath).selectNodes(context)) {
			if (o instanceof Element) {
				elements.add((Element) o);
			}
		}
		return elements;
	}

	static Element selectSingleNode(Node context, String xpath) {
		Node node = createXPath(context, xpath).selectSingleNode(context);
		return node instanceof Element ? (Element) node : null;
	}

	/**
	 * Puts an element added without a namespace, and its children, into the namespace of its
	 * parent (of the document's root when detached), so the design keeps one namespace.
	 */
	static void adjustNamespace(Element element) {
		if (element == null) {
			return;
		}
		Element parent = element.getParent();
		Namespace namespace = parent != null ? parent.getNamespace() : rootNamespace(element);
		if (namespace != null) {
			setNamespace(element, namespace);
		}
	}

	private static void setNamespace(Element element, Namespace namespace) {
		if (!namespace.equals(element.getNamespace())) {
			element.setQName(QName.get(element.getName(), namespace));
		}
		for (Iterator<?> it = element.elementIterator(); it.hasNext();) {
			setNamespace((Element) it.next(), namespace);
		}
	}

	private static Namespace rootNamespace(Node node) {
		Document document = node instanceof Document ? (Document) node : node.getDocument();
		return document != null && document.getRootElement() != null ? document.getRootElement().getNamespace() : null;
	}

	private static XPath createXPath(Node context, String expression) {
		Namespace namespace = rootNamespace(context);
		boolean qualified = namespace != null && namespace.getURI().length() > 0;
		Matcher m = PLACEHOLDER.matcher(expression);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(sb, Matcher.quoteReplacement(qualified ? PREFIX + ':' + m.group(1) : m.group(1)));
		}
		m.appendTail(sb);
		XPath xpath = DocumentHelper.createXPath(sb.toString());
		if (qualified) {
			xpath.setNamespaceURIs(Collections.singletonMap(PREFIX, namespace.getURI()));
		}
		return xpath;
	}
}
