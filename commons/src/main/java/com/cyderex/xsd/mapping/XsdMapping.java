package com.cyderex.xsd.mapping;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaAttribute;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaComplexType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaElement;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaType;
import com.cyderex.xsd.XmlSchemaObjectProvider;
import com.cyderex.xsd.XsdHelper;
import com.cyderex.xsd.XsdPath;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * The names under which model elements are mapped on schema objects.
 * <ul>
 * <li>a class: the path of qualified names from a top-level element or type, joined by '/', plus
 * the kind suffix, e.g. <code>{urn:a}Order/{urn:a}line[element]</code> or
 * <code>{urn:a}Person[complexType]</code>;</li>
 * <li>an attribute: the local name of the element or attribute plus the kind suffix, e.g.
 * <code>name[element]</code>;</li>
 * <li>a relationship: the path of qualified names from the source class, joined by '/'.</li>
 * </ul>
 */
public final class XsdMapping {

	private static final int MAX_DEPTH = 8;

	private XsdMapping() {
	}

	/** The qualified names of a mapping name, its kind suffix removed; '/' inside braces is kept. */
	public static List<QName> getQNames(String mappingName) {
		List<QName> qNames = new ArrayList<QName>();
		String path = XsdObjectType.removeSuffix(mappingName);
		if (path == null || path.trim().length() == 0) {
			return qNames;
		}
		int depth = 0;
		StringBuilder segment = new StringBuilder();
		for (char c : path.toCharArray()) {
			if (c == '{') {
				depth++;
			} else if (c == '}') {
				depth--;
			}
			if (c == '/' && depth == 0) {
				if (segment.length() > 0) {
					qNames.add(QName.valueOf(segment.toString()));
				}
				segment.setLength(0);
			} else {
				segment.append(c);
			}
		}
		if (segment.length() > 0) {
			qNames.add(QName.valueOf(segment.toString()));
		}
		return qNames;
	}

	public static String getMappingName(List<QName> path, XmlSchemaObject obj) {
		XsdObjectType type = XsdObjectType.get(obj);
		return join(path) + (type != null ? type.suffix : "");
	}

	/** Null for no object (an attribute the schema lacks, as the key a synchronization adds). */
	public static String getAttributeMappingName(XmlSchemaObject obj) {
		if (obj == null) {
			return null;
		}
		XsdObjectType type = XsdObjectType.get(obj);
		return XsdHelper.getName(obj) + (type != null ? type.suffix : "");
	}

	public static String getRelationshipMappingName(List<QName> path) {
		return join(path);
	}

	public static String getRelationshipMappingName(QName[] path) {
		return join(java.util.Arrays.asList(path));
	}

	private static String join(List<QName> path) {
		StringBuilder sb = new StringBuilder();
		for (QName qName : path) {
			if (qName == null) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append('/');
			}
			sb.append(qName.toString());
		}
		return sb.toString();
	}

	/**
	 * The schema object a class mapping name designates: a top-level element or type, followed
	 * down the path through child elements. For a complex-type name with a path, the complex type
	 * of the last element.
	 */
	public static XmlSchemaObject getClassMappedObject(String mappingName, XmlSchemaCollection schemas) {
		if (mappingName == null || schemas == null) {
			return null;
		}
		XsdObjectType type = XsdObjectType.getBySuffix(mappingName);
		List<QName> qNames = getQNames(mappingName);
		if (qNames.isEmpty()) {
			return null;
		}
		XmlSchemaObject first;
		if (type == XsdObjectType.ELEMENT) {
			first = schemas.getElementByQName(qNames.get(0));
			if (first == null && qNames.size() > 1) {
				first = schemas.getTypeByQName(qNames.get(0));
			}
		} else {
			first = schemas.getTypeByQName(qNames.get(0));
			if (first == null && qNames.size() > 1) {
				first = schemas.getElementByQName(qNames.get(0));
			}
		}
		if (first == null || qNames.size() == 1) {
			return first;
		}
		XmlSchemaObject last = new XmlSchemaObjectProvider(schemas).getXmlSchemaObject(XsdHelper.getComplextType(first, schemas),
				qNames.subList(1, qNames.size()));
		if (type == XsdObjectType.COMPLEX_TYPE) {
			return XsdHelper.getComplextType(last, schemas);
		}
		return last;
	}

	/**
	 * Whether a class can be mapped on the object: it has (or is) a complex type that is not a mere
	 * container (see {@link #isContainerNode}).
	 */
	public static boolean isClassMappable(XmlSchemaObject obj, XmlSchemaCollection schemas) {
		XmlSchemaComplexType complexType = obj != null ? XsdHelper.getComplextType(obj, schemas) : null;
		return complexType != null && !isContainer(complexType, schemas);
	}

	/**
	 * Whether the object's complex type only wraps one repeated element (a list holder, e.g.
	 * &lt;addresses&gt; around &lt;address&gt;*): such a node gets no class of its own unless it
	 * stands alone at the top level.
	 */
	public static boolean isContainerNode(XmlSchemaObject obj, XmlSchemaCollection schemas) {
		XmlSchemaComplexType complexType = obj != null ? XsdHelper.getComplextType(obj, schemas) : null;
		return complexType != null && isContainer(complexType, schemas);
	}

	private static boolean isContainer(XmlSchemaComplexType complexType, XmlSchemaCollection schemas) {
		XmlSchemaElement contained = getContainedElement(complexType, schemas);
		return contained != null && XsdHelper.isCardMany(contained) && XsdHelper.getExtendedType(complexType, schemas) == null;
	}

	/** The single element a complex type wraps, when it declares exactly one element and no attribute. */
	public static XmlSchemaElement getContainedElement(XmlSchemaComplexType complexType, XmlSchemaCollection schemas) {
		if (complexType == null || complexType.getAttributes().getCount() > 0) {
			return null;
		}
		List<XmlSchemaElement> elements = XsdHelper.getElements(XsdHelper.getParticle(complexType));
		return elements.size() == 1 ? elements.get(0) : null;
	}

	/**
	 * The attribute mapping names of a class: its non-repeated simple elements and its attributes,
	 * those of an extended base type included.
	 */
	public static List<String> getMappingNames(XmlSchemaObject obj, XmlSchemaCollection schemas) {
		Set<String> names = new LinkedHashSet<String>();
		collectAttributeNames(XsdHelper.getComplextType(obj, schemas), schemas, names, 0);
		return new ArrayList<String>(names);
	}

	private static void collectAttributeNames(XmlSchemaComplexType complexType, XmlSchemaCollection schemas, Set<String> names, int depth) {
		if (complexType == null || depth > MAX_DEPTH) {
			return;
		}
		XmlSchemaType base = XsdHelper.getExtendedType(complexType, schemas);
		if (base instanceof XmlSchemaComplexType) {
			collectAttributeNames((XmlSchemaComplexType) base, schemas, names, depth + 1);
		}
		for (XmlSchemaElement element : XsdHelper.getElements(XsdHelper.getParticle(complexType))) {
			if (!XsdHelper.isCardMany(element) && XsdHelper.getSchemaType(element, schemas) instanceof XmlSchemaSimpleType) {
				names.add(getAttributeMappingName(XsdHelper.dereference(element, schemas)));
			}
		}
		for (XmlSchemaAttribute attribute : getAttributes(complexType)) {
			names.add(getAttributeMappingName(XsdHelper.dereference(attribute, schemas)));
		}
	}

	private static List<XmlSchemaAttribute> getAttributes(XmlSchemaComplexType complexType) {
		List<XmlSchemaAttribute> attributes = new ArrayList<XmlSchemaAttribute>();
		for (java.util.Iterator<?> i = complexType.getAttributes().getIterator(); i.hasNext();) {
			Object obj = i.next();
			if (obj instanceof XmlSchemaAttribute) {
				attributes.add((XmlSchemaAttribute) obj);
			}
		}
		return attributes;
	}

	/**
	 * The relationship mapping names from a complex type: the paths to its child elements that
	 * have a complex type or repeat, through wrapper types and inline types. With a target type,
	 * only the paths ending on that type (or on an element of that type).
	 */
	public static List<String> getMappingNames(XmlSchemaComplexType complexType, XmlSchemaComplexType targetComplexType,
			XmlSchemaCollection schemas) {
		Set<String> names = new LinkedHashSet<String>();
		collectRelationshipNames(complexType, targetComplexType, schemas, new ArrayList<QName>(), names, 0);
		return new ArrayList<String>(names);
	}

	private static void collectRelationshipNames(XmlSchemaComplexType complexType, XmlSchemaComplexType target, XmlSchemaCollection schemas,
			List<QName> path, Set<String> names, int depth) {
		if (complexType == null || depth > MAX_DEPTH) {
			return;
		}
		for (XmlSchemaElement element : XsdHelper.getElements(XsdHelper.getParticle(complexType))) {
			XmlSchemaType type = XsdHelper.getSchemaType(element, schemas);
			List<QName> elementPath = new ArrayList<QName>(path);
			elementPath.add(XsdHelper.getQName(element));
			if (type instanceof XmlSchemaComplexType) {
				if (target == null || equals(type, target)) {
					names.add(join(elementPath));
				}
				if (XsdHelper.hasAnonymousComplexType(element, schemas) || getContainedElement((XmlSchemaComplexType) type, schemas) != null) {
					collectRelationshipNames((XmlSchemaComplexType) type, target, schemas, elementPath, names, depth + 1);
				}
			} else if (target == null && XsdHelper.isCardMany(element)) {
				names.add(join(elementPath));
			}
		}
	}

	/** The local names of the elements a complex type declares. */
	public static List<String> getElementNames(XmlSchemaComplexType complexType, XmlSchemaCollection schemas) {
		List<String> names = new ArrayList<String>();
		if (complexType != null) {
			for (XmlSchemaElement element : XsdHelper.getElements(XsdHelper.getParticle(complexType))) {
				String name = XsdHelper.getName(element);
				if (name != null && !names.contains(name)) {
					names.add(name);
				}
			}
		}
		return names;
	}

	/** The object an attribute mapping name designates inside a complex type. */
	public static XmlSchemaObject getXmlSchemaObject(XmlSchemaComplexType complexType, String mappingName, XmlSchemaCollection schemas) {
		XsdPath path = new XmlSchemaObjectProvider(schemas).getXsdPath(complexType, mappingName);
		return path != null ? XsdHelper.dereference(path.lastSegment, schemas) : null;
	}

	/** The type of the object an attribute mapping name designates inside a complex type. */
	public static XmlSchemaType getXmlSchemaType(XmlSchemaComplexType complexType, String mappingName, XmlSchemaCollection schemas) {
		XmlSchemaObject obj = getXmlSchemaObject(complexType, mappingName, schemas);
		return obj != null ? XsdHelper.getSchemaType(obj, schemas) : null;
	}

	/** The same object, or two objects of the same kind with the same qualified name. */
	public static boolean equals(XmlSchemaObject a, XmlSchemaObject b) {
		if (a == b) {
			return true;
		}
		if (a == null || b == null || XsdObjectType.get(a) != XsdObjectType.get(b)) {
			return false;
		}
		QName qa = XsdHelper.getQName(a);
		return qa != null && qa.equals(XsdHelper.getQName(b));
	}
}
