package com.cyderex.commons.dom4j;

import org.dom4j.Attribute;
import org.dom4j.Node;
import org.dom4j.NodeFilter;
import org.dom4j.QName;

public final class NodeFilters {

	private NodeFilters() {
	}

	/** Matches the document node. */
	public static NodeFilter document() {
		return new NodeFilter() {
			@Override
			public boolean matches(Node node) {
				return node != null && node.getNodeType() == Node.DOCUMENT_NODE;
			}

			@Override
			public String toString() {
				return "document()";
			}
		};
	}

	/** Matches every element. */
	public static NodeFilter element() {
		return new NodeFilter() {
			@Override
			public boolean matches(Node node) {
				return node != null && node.getNodeType() == Node.ELEMENT_NODE;
			}

			@Override
			public String toString() {
				return "element()";
			}
		};
	}

	/** Matches the elements with that name (local name and namespace URI). */
	public static NodeFilter element(final QName name) {
		return new NodeFilter() {
			@Override
			public boolean matches(Node node) {
				return node != null && node.getNodeType() == Node.ELEMENT_NODE && name.equals(((org.dom4j.Element) node).getQName());
			}

			@Override
			public String toString() {
				return "element(" + name.getQualifiedName() + ")";
			}
		};
	}

	/** Matches the attributes with that name (local name and namespace URI) on the elements with the given name. */
	public static NodeFilter attributeLimited(final QName name, final QName elementName) {
		return new NodeFilter() {
			@Override
			public boolean matches(Node node) {
				if (node == null || node.getNodeType() != Node.ATTRIBUTE_NODE || !name.equals(((Attribute) node).getQName())) {
					return false;
				}
				org.dom4j.Element parent = ((Attribute) node).getParent();
				return parent != null && elementName.equals(parent.getQName());
			}

			@Override
			public String toString() {
				return "attribute(" + elementName.getQualifiedName() + "/@" + name.getQualifiedName() + ")";
			}
		};
	}

	/** Matches the elements with that qualified name. */
	public static NodeFilter element(final String name) {
		return new NodeFilter() {
			@Override
			public boolean matches(Node node) {
				return node != null && node.getNodeType() == Node.ELEMENT_NODE && name.equals(((org.dom4j.Element) node).getQualifiedName());
			}

			@Override
			public String toString() {
				return "element(" + name + ")";
			}
		};
	}

	/** Matches the attributes with that qualified name, on any element. */
	public static NodeFilter attribute(final String name) {
		return new NodeFilter() {
			@Override
			public boolean matches(Node node) {
				return node != null && node.getNodeType() == Node.ATTRIBUTE_NODE && name.equals(((Attribute) node).getQualifiedName());
			}

			@Override
			public String toString() {
				return "attribute(" + name + ")";
			}
		};
	}

	/** Matches the attributes with that name on the elements with the given name. */
	public static NodeFilter attributeLimited(final String name, final String elementName) {
		return new NodeFilter() {
			@Override
			public boolean matches(Node node) {
				if (node == null || node.getNodeType() != Node.ATTRIBUTE_NODE || !name.equals(((Attribute) node).getQualifiedName())) {
					return false;
				}
				org.dom4j.Element parent = ((Attribute) node).getParent();
				return parent != null && elementName.equals(parent.getQualifiedName());
			}

			@Override
			public String toString() {
				return "attribute(" + elementName + "/@" + name + ")";
			}
		};
	}
}
