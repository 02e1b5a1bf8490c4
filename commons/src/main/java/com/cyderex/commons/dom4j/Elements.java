package com.cyderex.commons.dom4j;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.QName;

/**
 * Typed views of the raw lists that dom4j returns. An instance is such a view: a list of child
 * elements backed by their parent, as {@link Element#elements()} is.
 */
public final class Elements extends AbstractList<Element> {

	private final List<Element> list;

	private Elements(List<Element> list) {
		this.list = list;
	}

	@Override
	public Element get(int index) {
		return list.get(index);
	}

	@Override
	public int size() {
		return list.size();
	}

	@Override
	public Element set(int index, Element element) {
		return list.set(index, element);
	}

	@Override
	public void add(int index, Element element) {
		list.add(index, element);
	}

	@Override
	public Element remove(int index) {
		return list.remove(index);
	}

	/** The child elements. */
	@SuppressWarnings("unchecked")
	public static Elements elements(Element element) {
		return new Elements(element.elements());
	}

	/** The child elements with that qualified name. */
	@SuppressWarnings("unchecked")
	public static Elements elements(Element element, String name) {
		return new Elements(element.elements(name));
	}

	/** The child elements with that name. */
	@SuppressWarnings("unchecked")
	public static Elements elements(Element element, QName name) {
		return new Elements(element.elements(name));
	}

	/** The child elements with that name, as a new list. */
	public static List<Element> selectChildElements(Element element, String name) {
		return new ArrayList<Element>(elements(element, name));
	}

	@SuppressWarnings("unchecked")
	public static Iterator<Element> elementIterator(Element element) {
		return element.elementIterator();
	}

	@SuppressWarnings("unchecked")
	public static Iterator<Element> elementIterator(Element element, String name) {
		return element.elementIterator(name);
	}

	public static Iterable<Element> elementIterable(final Element element, final String name) {
		return new Iterable<Element>() {
			@Override
			public Iterator<Element> iterator() {
				return elementIterator(element, name);
			}
		};
	}

	@SuppressWarnings("unchecked")
	public static List<Attribute> attributes(Element element) {
		return element.attributes();
	}

	@SuppressWarnings("unchecked")
	public static Iterator<Attribute> attributeIterator(Element element) {
		return element.attributeIterator();
	}

	@SuppressWarnings("unchecked")
	public static Iterable<Attribute> attributeIterable(final Element element) {
		return new Iterable<Attribute>() {
			@Override
			public Iterator<Attribute> iterator() {
				return element.attributeIterator();
			}
		};
	}

	/** The elements the XPath selects from the node; nodes of other kinds are left out. */
	public static List<Element> selectElements(Node node, String xpath) {
		List<Element> elements = new ArrayList<Element>();
		for (Object o : node.selectNodes(xpath)) {
			if (o instanceof Element) {
				elements.add((Element) o);
			}
		}
		return elements;
	}

	/** The first element the XPath selects from the node, null if none. */
	public static Element selectSingleElement(Node node, String xpath) {
		for (Object o : node.selectNodes(xpath)) {
			if (o instanceof Element) {
				return (Element) o;
			}
		}
		return null;
	}
}
