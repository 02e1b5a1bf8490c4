/*
 * Flattens a schema element, or a named complex type, into a list of DocumentNode entries, each
 * holding a path of QNames from the root and an ObjectInfo. The walk is depth first: an element's
 * own node comes first, then the attributes of its type, then its child elements. The content of a
 * base type is walked before the type's own, so inherited attributes and elements come before
 * declared ones. A list of the complex types on the current path stops recursion, and an indexed
 * flag passes down once any element on the path can repeat. Subclasses add nothing beyond choosing
 * a constructor.
 */
package com.cyderex.xsd.xml;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaAttribute;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaComplexContentExtension;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaComplexType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaContent;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaElement;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleContentExtension;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaType;
import com.cyderex.xsd.ObjectInfo;
import com.cyderex.xsd.XsdHelper;
import com.cyderex.xsd.documents.DocumentNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * The nodes of a document whose root is an element, or a named root of a complex type: every
 * element and attribute in document order. Recursive types stop where a type repeats on the path.
 */
abstract class XmlDocumentNodes {

	private final XmlSchemaCollection schemas;
	/**
	 * Filled completely during construction; getNodes hands out only a read-only view.
	 */
	private final List<DocumentNode> nodes = new ArrayList<DocumentNode>();

	XmlDocumentNodes(XmlSchemaElement root, XmlSchemaCollection schemas) {
		this.schemas = schemas;
		List<QName> path = new ArrayList<QName>();
		path.add(XsdHelper.getQName(root));
		// The root starts unindexed with an empty type path; its own type is pushed inside
		// addElement.
		addElement(root, path, false, new ArrayList<XmlSchemaType>());
	}

	XmlDocumentNodes(QName rootName, XmlSchemaComplexType root, XmlSchemaCollection schemas) {
		this.schemas = schemas;
		List<QName> path = new ArrayList<QName>();
		path.add(rootName);
		// The root of a named complex type gets a node of its own, built directly from the type.
		nodes.add(new DocumentNode(path, new ObjectInfo(root, true, false, false, false, false)));
		List<XmlSchemaType> types = new ArrayList<XmlSchemaType>();
		// The root type is placed on the path first, so a descendant of the same type is listed
		// but not expanded again.
		types.add(root);
		addContent(root, path, false, types);
	}

	public List<DocumentNode> getNodes() {
		return Collections.unmodifiableList(nodes);
	}

	private void addElement(XmlSchemaElement element, List<QName> path, boolean parentIndexed, List<XmlSchemaType> types) {
		ObjectInfo info = ObjectInfo.create(element, schemas, parentIndexed);
		// The path is copied because the caller pushes and pops on the same list while walking
		// siblings.
		nodes.add(new DocumentNode(new ArrayList<QName>(path), info));
		XmlSchemaType type = XsdHelper.getSchemaType(element, schemas);
		// A complex type already on the path is not expanded: for a type Node with a child of type
		// Node, the child gets a node but its content is not walked, which ends the recursion.
		if (type instanceof XmlSchemaComplexType && !types.contains(type)) {
			types.add(type);
			// The flag, once true, stays true for the whole subtree, so every node under a
			// repeating element is indexed.
			addContent((XmlSchemaComplexType) type, path, parentIndexed || info.isMaxCardMany(), types);
			// The type is popped afterwards, so the same type can still be expanded in sibling
			// subtrees; only a repeat on one path is cut.
			types.remove(types.size() - 1);
		}
	}

	private void addContent(XmlSchemaComplexType type, List<QName> path, boolean indexed, List<XmlSchemaType> types) {
		XmlSchemaType base = XsdHelper.getExtendedType(type, schemas);
		// The base type uses the same cycle guard and the same path and indexed flag, so its
		// members appear as if declared on this type.
		if (base instanceof XmlSchemaComplexType && !types.contains(base)) {
			types.add(base);
			addContent((XmlSchemaComplexType) base, path, indexed, types);
			types.remove(types.size() - 1);
		}
		// Attributes are collected from the type and from a complex or simple content extension;
		// addAll keeps only XmlSchemaAttribute objects and skips objects of any other class.
		List<XmlSchemaObject> attributes = new ArrayList<XmlSchemaObject>();
		addAll(type.getAttributes().getIterator(), attributes);
		if (type.getContentModel() != null) {
			XmlSchemaContent content = type.getContentModel().getContent();
			if (content instanceof XmlSchemaComplexContentExtension) {
				addAll(((XmlSchemaComplexContentExtension) content).getAttributes().getIterator(), attributes);
			} else if (content instanceof XmlSchemaSimpleContentExtension) {
				addAll(((XmlSchemaSimpleContentExtension) content).getAttributes().getIterator(), attributes);
			}
		}
		for (XmlSchemaObject attribute : attributes) {
			// Each attribute gets a fresh path, the owner's path plus its own QName, and the
			// indexed flag of its owner.
			List<QName> attributePath = new ArrayList<QName>(path);
			attributePath.add(XsdHelper.getQName(attribute));
			nodes.add(new DocumentNode(attributePath, ObjectInfo.create(attribute, schemas, indexed)));
		}
		for (XmlSchemaElement child : XsdHelper.getElements(XsdHelper.getParticle(type))) {
			// The child's name is pushed for the recursive call and popped afterwards, so path is
			// back to this type's path for the next child.
			path.add(XsdHelper.getQName(child));
			addElement(child, path, indexed, types);
			path.remove(path.size() - 1);
		}
	}

	private static void addAll(Iterator<?> iterator, List<XmlSchemaObject> attributes) {
		while (iterator.hasNext()) {
			Object obj = iterator.next();
			if (obj instanceof XmlSchemaAttribute) {
				attributes.add((XmlSchemaObject) obj);
			}
		}
	}
}
