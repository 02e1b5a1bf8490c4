package com.cyderex.xsd;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaAttribute;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaComplexContentExtension;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaComplexContentRestriction;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaComplexType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaContent;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaContentModel;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaElement;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaEnumerationFacet;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaGroupBase;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaParticle;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleContentExtension;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleTypeRestriction;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Static helpers over Apache XmlSchema objects: names, references, types and cardinality.
 */
public final class XsdHelper {

	private XsdHelper() {
	}

	/** The qualified name of an element, attribute or type (the referenced name for refs); null otherwise. */
	public static QName getQName(XmlSchemaObject obj) {
		if (obj instanceof XmlSchemaElement) {
			XmlSchemaElement element = (XmlSchemaElement) obj;
			return element.getRefName() != null ? element.getRefName() : element.getQName();
		} else if (obj instanceof XmlSchemaAttribute) {
			XmlSchemaAttribute attribute = (XmlSchemaAttribute) obj;
			return attribute.getRefName() != null ? attribute.getRefName() : attribute.getQName();
		} else if (obj instanceof XmlSchemaType) {
			return ((XmlSchemaType) obj).getQName();
		}
		return null;
	}

	/** The local name of an element, attribute or type; null for anonymous objects. */
	public static String getName(XmlSchemaObject obj) {
		if (obj instanceof XmlSchemaElement && ((XmlSchemaElement) obj).getName() != null) {
			return ((XmlSchemaElement) obj).getName();
		} else if (obj instanceof XmlSchemaAttribute && ((XmlSchemaAttribute) obj).getName() != null) {
			return ((XmlSchemaAttribute) obj).getName();
		} else if (obj instanceof XmlSchemaType && ((XmlSchemaType) obj).getName() != null) {
			return ((XmlSchemaType) obj).getName();
		}
		QName qName = getQName(obj);
		return qName != null ? qName.getLocalPart() : null;
	}

	/** The declaration a ref element or attribute points at; the object itself otherwise. */
	public static XmlSchemaObject dereference(XmlSchemaObject obj, XmlSchemaCollection schemas) {
		if (obj instanceof XmlSchemaElement && ((XmlSchemaElement) obj).getRefName() != null && schemas != null) {
			XmlSchemaElement target = schemas.getElementByQName(((XmlSchemaElement) obj).getRefName());
			return target != null ? target : obj;
		} else if (obj instanceof XmlSchemaAttribute && ((XmlSchemaAttribute) obj).getRefName() != null && schemas != null) {
			XmlSchemaAttribute target = schemas.getAttributeByQName(((XmlSchemaAttribute) obj).getRefName());
			return target != null ? target : obj;
		}
		return obj;
	}

	/** The type of an element or attribute (inline or named), or the type itself. */
	public static XmlSchemaType getSchemaType(XmlSchemaObject obj, XmlSchemaCollection schemas) {
		obj = dereference(obj, schemas);
		if (obj instanceof XmlSchemaType) {
			return (XmlSchemaType) obj;
		}
		QName typeName = null;
		if (obj instanceof XmlSchemaElement) {
			XmlSchemaElement element = (XmlSchemaElement) obj;
			if (element.getSchemaType() != null) {
				return element.getSchemaType();
			}
			typeName = element.getSchemaTypeName();
		} else if (obj instanceof XmlSchemaAttribute) {
			XmlSchemaAttribute attribute = (XmlSchemaAttribute) obj;
			if (attribute.getSchemaType() != null) {
				return attribute.getSchemaType();
			}
			typeName = attribute.getSchemaTypeName();
		}
		if (typeName != null && schemas != null) {
			return schemas.getTypeByQName(typeName);
		}
		return null;
	}

	/** The complex type of an object (itself, or the type of an element); null when simple. */
	public static XmlSchemaComplexType getComplextType(XmlSchemaObject obj, XmlSchemaCollection schemas) {
		XmlSchemaType type = getSchemaType(obj, schemas);
		return type instanceof XmlSchemaComplexType ? (XmlSchemaComplexType) type : null;
	}

	/** The content particle of a complex type, taken from its complex content when derived. */
	public static XmlSchemaParticle getParticle(XmlSchemaComplexType complexType) {
		if (complexType == null) {
			return null;
		}
		if (complexType.getParticle() != null) {
			return complexType.getParticle();
		}
		XmlSchemaContentModel model = complexType.getContentModel();
		if (model != null) {
			XmlSchemaContent content = model.getContent();
			if (content instanceof XmlSchemaComplexContentExtension) {
				return ((XmlSchemaComplexContentExtension) content).getParticle();
			} else if (content instanceof XmlSchemaComplexContentRestriction) {
				return ((XmlSchemaComplexContentRestriction) content).getParticle();
			}
		}
		return null;
	}

	/** The named base type that the complex type of the object extends; null when it extends none. */
	public static XmlSchemaType getExtendedType(XmlSchemaObject obj, XmlSchemaCollection schemas) {
		XmlSchemaComplexType complexType = getComplextType(obj, schemas);
		if (complexType == null || complexType.getContentModel() == null) {
			return null;
		}
		XmlSchemaContent content = complexType.getContentModel().getContent();
		QName base = null;
		if (content instanceof XmlSchemaComplexContentExtension) {
			base = ((XmlSchemaComplexContentExtension) content).getBaseTypeName();
		} else if (content instanceof XmlSchemaSimpleContentExtension) {
			base = ((XmlSchemaSimpleContentExtension) content).getBaseTypeName();
		}
		if (base == null || schemas == null) {
			return null;
		}
		return schemas.getTypeByQName(base);
	}

	/** Whether the particle (element or group) may occur more than once. */
	public static boolean isCardMany(XmlSchemaObject obj) {
		return obj instanceof XmlSchemaParticle && ((XmlSchemaParticle) obj).getMaxOccurs() > 1;
	}

	public static boolean isAnonymousComplexType(XmlSchemaComplexType complexType) {
		return complexType != null && complexType.getName() == null;
	}

	/** Whether the element declares its complex type inline. */
	public static boolean hasAnonymousComplexType(XmlSchemaElement element, XmlSchemaCollection schemas) {
		XmlSchemaObject obj = dereference(element, schemas);
		if (!(obj instanceof XmlSchemaElement)) {
			return false;
		}
		XmlSchemaType type = ((XmlSchemaElement) obj).getSchemaType();
		return type instanceof XmlSchemaComplexType && type.getName() == null;
	}

	/** The enumeration facet values of a simple type restriction; null when it has none. */
	public static List<String> getEnumerationValues(XmlSchemaSimpleType simpleType) {
		if (simpleType == null || !(simpleType.getContent() instanceof XmlSchemaSimpleTypeRestriction)) {
			return null;
		}
		List<String> values = new ArrayList<String>();
		XmlSchemaSimpleTypeRestriction restriction = (XmlSchemaSimpleTypeRestriction) simpleType.getContent();
		for (Iterator<?> i = restriction.getFacets().getIterator(); i.hasNext();) {
			Object facet = i.next();
			if (facet instanceof XmlSchemaEnumerationFacet) {
				values.add(String.valueOf(((XmlSchemaEnumerationFacet) facet).getValue()));
			}
		}
		return values.isEmpty() ? null : values;
	}

	/** The elements declared in a particle, descending into nested sequences, choices and alls. */
	public static List<XmlSchemaElement> getElements(XmlSchemaParticle particle) {
		List<XmlSchemaElement> elements = new ArrayList<XmlSchemaElement>();
		collectElements(particle, elements);
		return elements;
	}

	private static void collectElements(XmlSchemaObject obj, List<XmlSchemaElement> elements) {
		if (obj instanceof XmlSchemaElement) {
			elements.add((XmlSchemaElement) obj);
		} else if (obj instanceof XmlSchemaGroupBase) {
			for (Iterator<?> i = ((XmlSchemaGroupBase) obj).getItems().getIterator(); i.hasNext();) {
				collectElements((XmlSchemaObject) i.next(), elements);
			}
		}
	}

	/**
	 * Whether the target object is declared inside the complex type of the source (an inline
	 * element at any depth), rather than at the top level of a schema.
	 */
	public static boolean isInnerObject(XmlSchemaObject source, XmlSchemaObject target, XmlSchemaCollection schemas) {
		return isInnerObject(getComplextType(source, schemas), target, schemas, 0);
	}

	private static boolean isInnerObject(XmlSchemaComplexType complexType, XmlSchemaObject target, XmlSchemaCollection schemas, int depth) {
		if (complexType == null || target == null || depth > 16) {
			return false;
		}
		for (XmlSchemaElement element : getElements(getParticle(complexType))) {
			if (element == target) {
				return true;
			}
			if (hasAnonymousComplexType(element, schemas)
					&& isInnerObject((XmlSchemaComplexType) element.getSchemaType(), target, schemas, depth + 1)) {
				return true;
			}
		}
		return false;
	}
}
