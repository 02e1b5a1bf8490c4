/*
 * Checks a domain model, held as a dom4j tree, against the XML schemas of the XSD providers its
 * classes name, and collects warnings. detect indexes every class that carries a provider,
 * validates each selected class against its provider's schema collection, and then scans the
 * collections it gathered for mappable complex types and elements that no class maps.
 * validateEntity checks a class's mapping name, generalization, attribute types, relationship
 * elements, role cardinalities and annotation properties, using the path and annotation helpers
 * below. One warning list is passed down and filled in place, and a set of reported relationship
 * keys lets verifyMissingRelationships report each missing relationship once.
 */
package com.cyderex.ide.xsd.ui.generator;

import com.google.common.base.Joiner;
import com.cyderex.commons.base.Strings2;
import com.cyderex.generator.contributors.AbstractProblemsDetector;
import com.cyderex.generator.contributors.Warning;
import com.cyderex.ide.xsd.ui.XsdProviderHelper;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchema;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaAnnotation;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaAttribute;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaComplexType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaElement;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaGroupBase;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaParticle;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaType;
import com.cyderex.model.query.Context;
import com.cyderex.model.query.cache.Cache;
import com.cyderex.xsd.XmlSchemaObjectProvider;
import com.cyderex.xsd.XsdAnnotations;
import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.XsdHelper;
import com.cyderex.xsd.XsdPath;
import com.cyderex.xsd.mapping.XsdMapping;
import com.cyderex.xsd.mapping.XsdObjectType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.dom4j.Element;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;

/**
 * Problem detector for the "XSD" task; isEnabled returns true for every context.
 */
public class DomainModelProblemsDetector extends AbstractProblemsDetector {

	@Override
	public boolean isEnabled(Context context) {
		return true;
	}

	@Override
	public String getTaskName() {
		return "XSD";
	}

	@Override
	public List<Warning> detect(final Context context) {
		List<Warning> warnings = new ArrayList<Warning>();
		// The project element is the root the XPath queries below start from; with no DomainModel
		// child, an empty list is returned.
		Element webProject = context.getProject();

		Element dataModel = (Element) webProject.selectSingleNode("DomainModel");
		Set<XmlSchemaCollection> schemaSet = new HashSet<XmlSchemaCollection>();
		if (dataModel == null) {
			// nothing to do
			return warnings;
		}

		// build indices
		/*
		 * Entities mapped on an xsd
		 */
		List<Element> entities = new ArrayList<Element>();

		/*
		 * Keys of missing relationships already reported
		 */
		Set<String> missingRelsFound = new HashSet<String>();
		Map<String, Element> entitiesById = new HashMap<String, Element>();
		Map<String, Element> entitiesByMapping = new HashMap<String, Element>();
		// Every class at any depth with a non-blank wrxsd:provider is indexed by id and by mapping
		// name, but only those whose @_sel is "t" are verified. Unselected classes still serve as
		// relationship targets and superclasses.
		for (Object object : dataModel.selectNodes(".//Class[string(@wrxsd:provider)!='']")) {
			Element entity = (Element) object;

			/*
			 * Add selected entities
			 */
			if (entity.valueOf("@_sel").equals("t")) {
				entities.add(entity);
			}
			entitiesById.put(entity.valueOf("@id"), entity);
			String mappingName = entity.valueOf("@wrxsd:type");
			if (!Strings2.isBlank(mappingName)) {
				// Blank mapping names are not indexed. When two classes share a mapping name, the
				// later one in document order replaces the earlier in the map.
				entitiesByMapping.put(mappingName, entity);
			}
		}

		/*
		 * Start verification
		 */
		for (Iterator<Element> iterator = entities.iterator(); iterator.hasNext();) {
			Element entity = iterator.next();
			String xsdProviderId = entity.valueOf("@wrxsd:provider");
			String entityId = entity.valueOf("@id");
			// An unknown provider id gets a WRONG_XSD_PROVIDER warning, and the class is skipped
			// without any schema checks.
			Element xsdProvider = context.getExplorer().getByIdOptional(xsdProviderId).orNull();
			if (xsdProvider == null) {
				// XSD provider not found
				Warning warning = new Warning(true, "id('" + entityId + "')", "xsd", getNameAndId(entity));
				warning.addMessage("Invalid XSD Provider '" + xsdProviderId + "'");
				warning.setKey("WRONG_XSD_PROVIDER");
				warnings.add(warning);
				// The clear-property resolution is offered only when there is a non-blank provider
				// value to clear.
				if (!Strings2.isBlank(xsdProviderId)) {
					warning.addResolution("com.cyderex.ide.ui.resources.ChangeAttributeResolutionGenerator", "wrxsd:provider", null,
							"Clear the XSD provider property");
				}
				continue;
			}
			// Collections are gathered in a set so that the scan for unmapped objects visits each
			// distinct collection once, even when many classes share a provider.
			XmlSchemaCollection schemas = getSchemas(xsdProviderId, context);
			schemaSet.add(schemas);
			validateEntity(entity, warnings, context, entitiesById, entitiesByMapping, schemas, missingRelsFound);
		}

		// Shared across all collections and schemas, so a mapping name that turns up in several
		// schemas is checked and reported only once.
		Set<String> visitedNames = new HashSet<String>();
		for (XmlSchemaCollection schemas : schemaSet) {
			for (XmlSchema schema : schemas.getXmlSchemas()) {
				for (Iterator<?> itemIterator = schema.getItems().getIterator(); itemIterator.hasNext();) {
					// find full complex type list and check a complete mapping
					// or at least an associated class
					XmlSchemaObject obj = (XmlSchemaObject) itemIterator.next();
					// The mapping name is the QName text plus a kind suffix. For example, complex
					// type {urn:a}Order gives "{urn:a}Order" followed by the complex-type suffix,
					// which is the form the classes' wrxsd:type values are indexed under.
					if (XsdMapping.isClassMappable(obj, schemas)) {
						String mappingName = null;
						String type = null;
						if (obj instanceof XmlSchemaComplexType) {
							XmlSchemaComplexType complexType = (XmlSchemaComplexType) obj;
							mappingName = complexType.getQName() + XsdObjectType.COMPLEX_TYPE.suffix;
							type = "complex type";
						} else if (obj instanceof XmlSchemaElement) {
							XmlSchemaElement element = (XmlSchemaElement) obj;
							mappingName = element.getQName() + XsdObjectType.ELEMENT.suffix;
							type = "element";
						}
						if (visitedNames.contains(mappingName)) {
							continue;
						}
						// A top-level element whose complex type wraps a contained element is
						// skipped here. It is not added to visitedNames, so it is not marked as
						// seen.
						if (obj instanceof XmlSchemaElement) {
							// if a complex type which is anonymous and map a
							// class element then skip it
							XmlSchemaComplexType complextType = XsdHelper.getComplextType(obj, schemas);
							if (complextType != null && XsdMapping.getContainedElement(complextType, schemas) != null) {
								continue;
							}
						}
						if (!entitiesByMapping.containsKey(mappingName)) {
							// missing class for mappable object
							Warning warning = new Warning(false, "/WebProject/DomainModel", "xsd", "Missing Class");
							warning.addMessage("Missing class for XSD " + type + " " + mappingName);
							warning.setKey("UNMAPPED_XSD_OBJECT");
							warnings.add(warning);
						}
						visitedNames.add(mappingName);
					}
				}
			}
		}
		return warnings;
	}

	/**
	 * Schema collections are cached per provider id, and the initializer runs only on a cache
	 * miss. It resolves the Eclipse workspace project whose name equals the project folder's name,
	 * then loads the provider's collection relative to that project's location. It returns null
	 * when no project handle is obtained.
	 */
	private XmlSchemaCollection getSchemas(final String xsdProviderId, final Context context) {
		return context.getCache().get(xsdProviderId, new Cache.Initializer1<String, XmlSchemaCollection>() {
			@Override
			public XmlSchemaCollection init(String key) throws Exception {
				final File projectFolder = context.getProjectDir();
				IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectFolder.getName());
				if (project == null) {
					return null;
				}
				Element xsdProvider = context.getExplorer().getById(xsdProviderId);
				return XsdProviderHelper.getSchemaCollection(xsdProvider, project.getLocation().toFile());
			}
		});
	}

	/**
	 * Validates one selected class whose provider exists. The complex type that its attributes and
	 * relationships are resolved against is found first.
	 */
	private void validateEntity(Element entity, List<Warning> warnings, Context context, Map<String, Element> entitiesById,
			Map<String, Element> entitiesByMapping, XmlSchemaCollection schemas, Set<String> missingRelsFound) {
		String entityId = entity.valueOf("@id");
		String mappingName = entity.valueOf("@wrxsd:type");
		XmlSchemaObject xmlSchemaObject = XsdMapping.getClassMappedObject(mappingName, schemas);
		XmlSchemaComplexType entityComplexType = null;
		// A mapped complex type is used directly. A mapped element is used only when its type is
		// an anonymous complex type: simple types and named complex types return early and skip
		// every later check for this class.
		if (xmlSchemaObject instanceof XmlSchemaComplexType) {
			entityComplexType = (XmlSchemaComplexType) xmlSchemaObject;
		} else if (xmlSchemaObject instanceof XmlSchemaElement) {
			XmlSchemaType elementType = XsdHelper.getSchemaType(xmlSchemaObject, schemas);
			if (!(elementType instanceof XmlSchemaComplexType)) {
				// don't care since we can only handle complex type
				return;
			}
			if (elementType.getQName() != null) {
				// namespase assigned so it will be mapped as standalone class
				// so we don't want care
				return;
			}
			entityComplexType = (XmlSchemaComplexType) elementType;
		}
		// When the mapping name resolves to neither form, the warning is added but checking goes
		// on. Attribute paths then resolve to null and relationships fail isValid, so each mapped
		// attribute and relationship is reported as well.
		if (entityComplexType == null) {
			// found missing XML Complex Type
			Warning warning = new Warning(true, "id('" + entityId + "')", "xsd", getNameAndId(entity));
			warning.addMessage("Invalid class XSD mapping name '" + mappingName + "'");
			warning.setKey("WRONG_XSD_MAPPING_NAME");
			warning.addResolution("com.cyderex.ide.ui.resources.ChangeAttributeResolutionGenerator", "wrxsd:type", null,
					"Clear the XSD mapping property");
			warnings.add(warning);
		}
		// When the mapped object extends a complex base type, a class mapped on that base must
		// exist. That class's id must also equal Generalization/@superClass. Both failures share
		// the MISSING_GENERALIZATION key with different messages.
		XmlSchemaType xsdType = XsdHelper.getExtendedType(xmlSchemaObject, schemas);
		if (xsdType instanceof XmlSchemaComplexType) {
			QName qName = XsdHelper.getQName(xsdType);
			Element superEntity = entitiesByMapping.get(qName + XsdObjectType.COMPLEX_TYPE.suffix);
			if (superEntity == null) {
				Warning warning = new Warning(true, "id('" + entityId + "')", "xsd", getNameAndId(entity));
				warning.addMessage("The class '" + getNameAndId(entity) + "' must be a specialization of an class mapped on the complex type '"
						+ qName + "'");
				warning.setKey("MISSING_GENERALIZATION");
				warnings.add(warning);
			} else if (!superEntity.valueOf("@id").equals(entity.valueOf("Generalization/@superClass"))) {
				Warning warning = new Warning(true, "id('" + entityId + "')", "xsd", getNameAndId(entity));
				warning.addMessage("The class '" + getNameAndId(entity) + "' must extend the super class '" + getNameAndId(superEntity) + "'");
				warning.setKey("MISSING_GENERALIZATION");
				warnings.add(warning);
			}
		}
		Map<String, Element> mappedAttributes = new HashMap<String, Element>();
		XmlSchemaObjectProvider xmlSchemaObjProvider = new XmlSchemaObjectProvider(schemas);
		// Only attributes with a non-blank wrxsd:element are checked. The mapping name is resolved
		// as a path inside the class's complex type.
		List<?> attributes = entity.selectNodes("Attribute[string(@wrxsd:element)!='']");
		for (Iterator<?> iterator = attributes.iterator(); iterator.hasNext();) {
			Element attribute = (Element) iterator.next();
			String attrMappingName = attribute.valueOf("@wrxsd:element");
			mappedAttributes.put(attrMappingName, attribute);
			XsdPath path = getXsdPath(attrMappingName, entityComplexType, xmlSchemaObjProvider);
			XmlSchemaSimpleType xmlSchemaSimpleType = null;
			// A path is invalid when it is null (no complex type, or resolution threw), when it is
			// empty, or when its last segment's type is not a simple type.
			boolean invalidPath = (path == null) || path.isEmpty();
			if (!invalidPath) {
				XmlSchemaType xmlSchemaType = XsdHelper.getSchemaType(path.lastSegment, xmlSchemaObjProvider.getSchemas());
				if (xmlSchemaType instanceof XmlSchemaSimpleType) {
					xmlSchemaSimpleType = (XmlSchemaSimpleType) xmlSchemaType;
				} else {
					invalidPath = true;
				}
			}
			if (invalidPath) {
				// found missing XML Schema Element
				Warning warning = new Warning(true, "id('" + attribute.valueOf("@id") + "')", "xsd", getNameAndId(attribute));
				warning.addMessage("Invalid attribute XSD element '" + attrMappingName + "'");
				warning.setKey("WRONG_XSD_ELEMENT");
				warning.addResolution("com.cyderex.ide.ui.resources.ChangeAttributeResolutionGenerator", "wrxsd:element", null,
						"Clear the XSD mapping property");
				warnings.add(warning);
				continue;
			}
			// The XSD base type supplies the expected model type. Before comparing, password, text
			// and url count as string. A boolean with both wrxsd:trueValue and wrxsd:falseValue
			// also counts as string, since its values are written as text.
			XsdBaseType xsdBaseType = XsdBaseType.get(xmlSchemaSimpleType, schemas);
			String currenType = attribute.valueOf("@type");
			if ((currenType.equals("password") || currenType.equals("text") || currenType.equals("url"))) {
				currenType = "string";
			} else if (currenType.equals("boolean") && !Strings2.isBlank(attribute.valueOf("@wrxsd:trueValue"))
					&& !Strings2.isBlank(attribute.valueOf("@wrxsd:falseValue"))) {
				currenType = "string";
			}

			// For example, an attribute of type "url" on an element whose base webmlType is
			// "string" passes. Type "integer" against "string" gets a warning whose resolution
			// sets the type to "string".
			if (!currenType.equals(xsdBaseType.webmlType)) {
				// A boolean carrying both db:trueValue and db:falseValue is accepted against a
				// string base type. The continue also skips the annotation check for this
				// attribute.
				if ("string".equals(xsdBaseType.webmlType) && "boolean".equals(currenType)
						&& !Strings2.isBlank(attribute.valueOf("@db:trueValue")) && !Strings2.isBlank(attribute.valueOf("@db:falseValue"))) {
					continue;
				}
				// found attribute type mis-alignment
				Warning warning = new Warning(true, "id('" + attribute.valueOf("@id") + "')", "xsd", getNameAndId(attribute));
				warning.addMessage("Invalid attribute type '" + attribute.valueOf("@type") + "', expected '" + xsdBaseType.webmlType
						+ "' for XSD type '" + xsdBaseType.qName + "'");
				warning.setKey("WRONG_XSD_TO_WEBML_TYPE_MAPPING");
				warning.addResolution("com.cyderex.ide.ui.resources.ChangeAttributeResolutionGenerator", "type", xsdBaseType.webmlType,
						"Change attribute type to '" + xsdBaseType.webmlType + "'");
				warnings.add(warning);
			}
			// Compares the schema annotation on the element at the end of the path with the
			// attribute's Property children.
			verifyAnnotations(attribute, path.lastSegment, warnings);
		}
		// Class annotations are read from the mapped object itself, which may be an element, not
		// from its anonymous complex type.
		verifyAnnotations(entity, xmlSchemaObject, warnings);

		Map<String, Element> mappedRelationships = new HashMap<String, Element>();
		Element webProject = context.getProject();
		Element dataModel = (Element) webProject.selectSingleNode("DomainModel");
		// Associations whose source is this class and that carry a non-blank wrxsd:element.
		List<?> relationships = dataModel.selectNodes("Association[@sourceClass='" + entityId + "'][string(@wrxsd:element)!='']");
		for (Iterator<?> iterator = relationships.iterator(); iterator.hasNext();) {
			Element relationship = (Element) iterator.next();
			String relMappingName = relationship.valueOf("@wrxsd:element");
			// Associations whose target class has no provider are not in the index and are skipped
			// without a warning.
			Element targetEntity = entitiesById.get(relationship.valueOf("@targetClass"));
			if (targetEntity == null) {
				// target class is not mapped on an XSD provider
				continue;
			}
			XmlSchemaObject targetXmlObject = XsdMapping.getClassMappedObject(targetEntity.valueOf("@wrxsd:type"), schemas);
			// The element must resolve under the source complex type to the object that the target
			// class maps; see isValid.
			if (!isValid(relMappingName, entityComplexType, targetXmlObject, xmlSchemaObjProvider)) {
				// found missing XML Schema Element
				Warning warning = new Warning(true, "id('" + relationship.valueOf("@id") + "')", "xsd", getNameAndId(relationship));
				warning.addMessage("Invalid relationship XSD element '" + relMappingName + "' mapping the relationship '"
						+ getNameOrId(relationship) + "' ('" + getNameOrId(entity) + "' -> '" + getNameOrId(targetEntity) + "')");
				warning.setKey("WRONG_XSD_ELEMENT");
				warning.addResolution("com.cyderex.ide.ui.resources.ChangeAttributeResolutionGenerator", "wrxsd:element", null,
						"Clear the XSD mapping property");
				warnings.add(warning);
				continue;
			}
			mappedRelationships.put(relMappingName, relationship);
			XsdPath path = xmlSchemaObjProvider.getXsdPath(entityComplexType, relMappingName);
			// Role 1's max cardinality must be "N" exactly when the schema element is
			// multi-valued. For example, a multi-valued element with maxCard "1" expects "N", and
			// the resolution sets "N".
			boolean cardMany = xmlSchemaObjProvider.isCardMany(entityComplexType, relMappingName);
			Element role1 = (Element) relationship.selectSingleNode("AssociationRole1");
			if ("N".equals(role1.valueOf("@maxCard")) != cardMany) {
				String expectedCard = cardMany ? "N" : "1";
				String currentCard = role1.valueOf("@maxCard");
				Warning warning = new Warning(true, "id('" + role1.valueOf("@id") + "')", "xsd", getNameAndId(role1));
				warning.addMessage("Wrong relationship role cardinality expected '" + expectedCard + "' but found '" + currentCard + "'");
				warning.addResolution("com.cyderex.ide.ui.resources.ChangeAttributeResolutionGenerator", "maxCard", expectedCard,
						"Set max cardinality to '" + expectedCard + "'");
				warning.setKey("WRONG_XSD_DIRECT_ROLE_MAX_CARD");
				warnings.add(warning);
			}
			// The inverse role must have max cardinality "1". This warning is built with false as
			// its first argument, unlike the direct-role one.
			Element role2 = (Element) relationship.selectSingleNode("AssociationRole2");
			if (!"1".equals(role2.valueOf("@maxCard"))) {
				String currentCard = role2.valueOf("@maxCard");
				Warning warning = new Warning(false, "id('" + role2.valueOf("@id") + "')", "xsd", getNameAndId(role2));
				warning.addMessage("Wrong relationship role cardinality expected '1' but found '" + currentCard + "'");
				warning.addResolution("com.cyderex.ide.ui.resources.ChangeAttributeResolutionGenerator", "maxCard", "1",
						"Set max cardinality to '1'");
				warning.setKey("WRONG_XSD_INVERSE_ROLE_MAX_CARD");
				warnings.add(warning);
			}
			// Role 1's Property children are compared with the annotation of the element the
			// relationship maps.
			verifyAnnotations((Element) relationship.selectSingleNode("AssociationRole1"), path.lastSegment, warnings);
		}
	}

	/**
	 * Walks the items of the complex type's group particle. Each simple-typed element is keyed by
	 * its unqualified name plus the element suffix. A mapped element with maxOccurs above 1 is
	 * reported, and an unmapped single-valued one is reported as missing. Non-element items are
	 * recursed into with the same class. The type's attributes are checked only when the particle
	 * is a group.
	 */
	@SuppressWarnings("unused")
	private void verifyMissingAttributes(Element entity, XmlSchemaObject obj, Map<String, Element> mappedAttributes, XmlSchemaCollection schemas,
			List<Warning> warnings) {
		XmlSchemaComplexType complexType = XsdHelper.getComplextType(obj, schemas);

		if (complexType != null) {
			XmlSchemaParticle particle = XsdHelper.getParticle(complexType);
			if (particle instanceof XmlSchemaGroupBase) {
				for (Iterator<?> iterator = ((XmlSchemaGroupBase) particle).getItems().getIterator(); iterator.hasNext();) {
					XmlSchemaObject xmlSchemaObject = (XmlSchemaObject) iterator.next();
					if (xmlSchemaObject instanceof XmlSchemaElement) {
						final XmlSchemaElement xmlSchemaElement = (XmlSchemaElement) xmlSchemaObject;
						if (xmlSchemaElement.getSchemaType() instanceof XmlSchemaSimpleType) {
							boolean cardMany = xmlSchemaElement.getMaxOccurs() > 1;
							if (mappedAttributes.containsKey(xmlSchemaElement.getName() + XsdObjectType.ELEMENT.suffix)) {
								// check valid unbounded annotation
								if (cardMany) {
									Element attribute = mappedAttributes.get(xmlSchemaElement.getName() + XsdObjectType.ELEMENT.suffix);
									Warning warning = new Warning(true, "id('" + attribute.valueOf("@id") + "')", "xsd", getNameAndId(attribute));
									warning.addMessage("Found attribute XSD element '" + xmlSchemaElement.getQName()
											+ "' with cardinality 'unbounded' mapping the attribute '" + getNameAndId(attribute) + "'");
									warning.setKey("WRONG_XSD_ELEMENT");
									warnings.add(warning);
								}
							} else if (!cardMany) {
								// found missing attribute mapping required
								// element
								Warning warning = new Warning(true, "id('" + entity.valueOf("@id") + "')", "xsd", getNameAndId(entity));
								warning.addMessage("Found missing attribute mapping the XSD element '" + xmlSchemaElement.getQName() + "' on class '"
										+ getNameAndId(entity) + "'");
								warning.setKey("UNMAPPED_XSD_ELEMENT");
								warnings.add(warning);
							}
						}
					} else {
						verifyMissingAttributes(entity, xmlSchemaObject, mappedAttributes, schemas, warnings);
					}
				}
				for (Iterator<?> attributeIterator = complexType.getAttributes().getIterator(); attributeIterator.hasNext();) {
					XmlSchemaAttribute xmlSchemaAttribute = (XmlSchemaAttribute) attributeIterator.next();
					// XSD attributes are keyed by unqualified name plus the attribute suffix. Each
					// one not in the mapped set is reported as unmapped.
					if (!mappedAttributes.containsKey(xmlSchemaAttribute.getName() + XsdObjectType.ATTRIBUTE.suffix)) {
						// found missing attribute mapping required element
						Warning warning = new Warning(true, "id('" + entity.valueOf("@id") + "')", "xsd", getNameAndId(entity));
						warning.addMessage("Found missing attribute mapping the XSD attribute '" + xmlSchemaAttribute.getQName() + "' on entity '"
								+ getNameAndId(entity) + "'");
						warning.setKey("UNMAPPED_XSD_ATTRIBUTE");
						warnings.add(warning);
					}
				}
			}
		}
	}

	/**
	 * Finds the relationship mapping names of the complex type that no association covers, and
	 * walks each one segment by segment. When an intermediate segment resolves to a class, that
	 * class becomes the new source and the path restarts relative to it.
	 */
	private void verifyMissingRelationships(Element entity, XmlSchemaComplexType complexType, Map<String, Element> mappedRelationships,
			XmlSchemaObjectProvider xmlSchemaObjProvider, List<Warning> warnings, Map<String, Element> entitiesByMapping, Set<String> missingRelsFound) {
		List<String> names = XsdMapping.getMappingNames(complexType, null, xmlSchemaObjProvider.getSchemas());
		if (names == null || names.isEmpty()) {
			return;
		}
		// A copy is used so that removing the mapped names leaves the returned list untouched.
		Set<String> temp = new HashSet<String>(names);

		temp.removeAll(mappedRelationships.keySet());
		if (temp.isEmpty()) {
			return;
		}

		// The class's wrxsd:type with "/" appended and both kind suffixes removed, used as a
		// prefix for nested mapping names.
		String entityMappingName = entity.valueOf("@wrxsd:type") + "/";
		entityMappingName = entityMappingName.replace(XsdObjectType.ELEMENT.suffix, "");
		entityMappingName = entityMappingName.replace(XsdObjectType.COMPLEX_TYPE.suffix, "");
		for (String mappingName : temp) {
			Element curEntity = entity;
			String curEntityMappingName = entityMappingName;
			XmlSchemaComplexType curComplexType = complexType;
			List<QName> qNames = new ArrayList<QName>();
			for (Iterator<QName> iterator = XsdMapping.getQNames(mappingName).iterator(); iterator.hasNext();) {
				qNames.add(iterator.next());
				// qNames accumulates the segments since the last hop and is resolved against the
				// current complex type.
				XmlSchemaObject xmlSchemaObject = xmlSchemaObjProvider.getXmlSchemaObject(curComplexType, qNames);
				if (xmlSchemaObject instanceof XmlSchemaElement) {
					XmlSchemaElement xmlSchemaElement = (XmlSchemaElement) xmlSchemaObject;
					XmlSchemaType targetType = XsdHelper.getSchemaType(xmlSchemaElement, xmlSchemaObjProvider.getSchemas());
					String relMapping = Joiner.on('/').join(qNames);
					// For example, prefix "{urn:a}Order/" and relMapping "{urn:a}item" give
					// "{urn:a}Order/{urn:a}item".
					String fullMappingName = curEntityMappingName + relMapping;
					Element targetEntity = entitiesByMapping.get(fullMappingName);
					// The target class is looked up by the referenced element's name when the
					// element is a ref. For an anonymous type it is looked up by the element path.
					// Otherwise it is looked up by the named complex type, falling back to the
					// path. Only a hit on the named type moves curComplexType.
					if (xmlSchemaElement.getRefName() != null) {
						fullMappingName = xmlSchemaElement.getRefName().toString();
						targetEntity = entitiesByMapping.get(fullMappingName + XsdObjectType.ELEMENT.suffix);
					} else if (targetType.getQName() == null) {
						// mapped on element no complex type
						targetEntity = entitiesByMapping.get(fullMappingName + XsdObjectType.ELEMENT.suffix);
					} else {
						// mapped on complex type
						targetEntity = entitiesByMapping.get(targetType.getQName() + XsdObjectType.COMPLEX_TYPE.suffix);
						if (targetEntity == null) {
							targetEntity = entitiesByMapping.get(fullMappingName + XsdObjectType.COMPLEX_TYPE.suffix);
						} else {
							curComplexType = (XmlSchemaComplexType) targetType;
						}
					}
					// Intermediate segments only hop when a target class was found. Otherwise the
					// segments stay accumulated and the next segment is resolved as a longer path.
					if (iterator.hasNext()) {
						if (targetEntity != null) {
							curEntity = targetEntity;
							curEntityMappingName = curEntity.valueOf("@wrxsd:type") + "/";
							curEntityMappingName = curEntityMappingName.replace(XsdObjectType.ELEMENT.suffix, "");
							curEntityMappingName = curEntityMappingName.replace(XsdObjectType.COMPLEX_TYPE.suffix, "");
							qNames.clear();
						}
						continue;
					}
					// At the last segment, a missing target class gets one warning naming the full
					// mapping path.
					if (targetEntity == null) {
						// found missing related class for XSD object
						Warning warning = new Warning(true, "id('" + curEntity.valueOf("@id") + "')", "xsd", getNameAndId(curEntity));
						warning.addMessage("Found missing related class for XSD object '" + fullMappingName + "'");
						warning.setKey("UNMAPPED_XSD_ELEMENT");
						warnings.add(warning);
						continue;
					}
					// An existing target with no matching association is reported once per source
					// id, target id and relative mapping. The shared set suppresses repeats across
					// classes.
					if (!isRelationshipMapped(curEntity, targetEntity, relMapping)) {
						// check only if both class and target class are
						// identified
						String key = curEntity.valueOf("@id") + "_" + targetEntity.valueOf("@id") + "_" + relMapping;
						if (!missingRelsFound.contains(key)) {
							missingRelsFound.add(key);
							Warning warning = new Warning(true, "id('" + curEntity.valueOf("@id") + "')", "xsd", getNameAndId(curEntity));
							warning.addMessage("Found missing relationship '" + getNameOrId(curEntity) + "' -> '" + getNameOrId(targetEntity)
									+ "' for XSD element '" + mappingName + "'");
							warning.setKey("UNMAPPED_XSD_ELEMENT");
							warnings.add(warning);
						}
					}
				}
			}
		}
	}

	/**
	 * Reads DomainModel from the source's document root rather than the context. It matches any
	 * association between the two ids whose wrxsd:element equals the mapping name exactly.
	 */
	private boolean isRelationshipMapped(Element source, Element target, String mappingName) {
		Element root = source.getDocument().getRootElement();
		Element dataModel = (Element) root.selectSingleNode("DomainModel");
		List<?> relationships = dataModel
				.selectNodes("Association[@sourceClass='" + source.valueOf("@id") + "']" + "[@" + "targetClass" + "='" + target.valueOf("@id") + "']");
		for (Iterator<?> iterator = relationships.iterator(); iterator.hasNext();) {
			Element rel = (Element) iterator.next();
			if (rel.valueOf("@wrxsd:element").equals(mappingName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A relationship element is valid when its path's last segment matches the target's mapped
	 * object in one of three ways. The dereferenced segment may equal it, the single element
	 * contained in the segment's complex type may equal it, or the segment's schema type may equal
	 * it. A null input, an unresolved path or type, or any exception gives false.
	 */
	private boolean isValid(String element, XmlSchemaComplexType sourceComplexType, XmlSchemaObject targetXmlObject,
			XmlSchemaObjectProvider xmlSchemaObjProvider) {
		if (sourceComplexType == null || targetXmlObject == null) {
			return false;
		}
		try {
			XsdPath path = xmlSchemaObjProvider.getXsdPath(sourceComplexType, element);
			if (path == null || path.isEmpty()) {
				return false;
			}
			XmlSchemaType foundTargetType = XsdHelper.getSchemaType(path.lastSegment, xmlSchemaObjProvider.getSchemas());
			if (foundTargetType == null) {
				return false;
			}
			XmlSchemaObject foundTargetXmlSchemaObject = XsdHelper.dereference(path.lastSegment, xmlSchemaObjProvider.getSchemas());
			if (XsdMapping.equals(targetXmlObject, foundTargetXmlSchemaObject)) {
				// found via ref attribute on group
				return true;
			}
			XmlSchemaComplexType foundTargetComplexType = XsdHelper.getComplextType(foundTargetXmlSchemaObject, xmlSchemaObjProvider.getSchemas());
			if (foundTargetComplexType != null) {
				XmlSchemaElement foundContainedElement = XsdMapping.getContainedElement(foundTargetComplexType, xmlSchemaObjProvider.getSchemas());
				if (XsdMapping.equals(targetXmlObject, foundContainedElement)) {
					// found via single sequence element xml schema object
					return true;
				}
			}
			return XsdMapping.equals(targetXmlObject, foundTargetType);
		} catch (Exception e) {
			// ignore all invalid reference check
		}
		return false;
	}

	/**
	 * Returns null when there is no complex type or when resolution throws, which the caller
	 * treats as an invalid mapping.
	 */
	private XsdPath getXsdPath(String xsdMapping, XmlSchemaComplexType complexType, XmlSchemaObjectProvider xmlSchemaObjProvider) {
		if (complexType != null) {
			try {
				return xmlSchemaObjProvider.getXsdPath(complexType, xsdMapping);
			} catch (Exception e) {
				// ignore all invalid reference check
			}
		}
		return null;
	}

	private void verifyAnnotations(Element element, XmlSchemaObject xmlSchemaObject, List<Warning> warnings) {
		XmlSchemaAnnotation annotation = XsdAnnotations.getAnnotation(xmlSchemaObject);
		if (annotation == null) {
			return;
		}
		Map<String, String> properties = new HashMap<String, String>(XsdAnnotations.getProperties(annotation));
		List<?> modelProps = element.selectNodes("Property");
		for (Iterator<?> iterator = modelProps.iterator(); iterator.hasNext();) {
			Element modelProp = (Element) iterator.next();
			String name = modelProp.valueOf("@name");

			String propId = modelProp.valueOf("@id");

			// check misalignment of the property value
			if (properties.containsKey(name) && !modelProp.valueOf("@value").equals(properties.get(name))) {
				Warning warning = new Warning(true, "id('" + propId + "')", "xsd", getNameAndId(modelProp));
				warning.addMessage("Found misaligned XSD annotation property value, expecting '" + properties.get(name) + "' but got '"
						+ modelProp.valueOf("@value") + "'");
				warning.setKey("WRONG_XSD_ANNOTATION");
				warnings.add(warning);
			}
			// Removing the name means a second Property with the same name is not compared again.
			// Model properties that the annotation lacks are never reported.
			properties.remove(name);
		}
		String id = element.valueOf("@id");
		for (Map.Entry<String, String> entry : properties.entrySet()) {
			Warning warning = new Warning(true, "id('" + id + "')", "xsd", getNameAndId(element));
			warning.addMessage("Found missing XSD annotation property ( " + entry.getKey() + '=' + entry.getValue() + " )");
			warning.setKey("MISSING_XSD_ANNOTATION");
			warnings.add(warning);
		}
	}
}
