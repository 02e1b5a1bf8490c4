/*
 * Builds an XsdSyncModel that sets the local domain model beside the XML schemas of a list of XSD
 * providers, marking each node as new (IN) or matched to a local element (INOUT).
 * computeSynchronizationModel first indexes local packages, local classes already mapped to a
 * schema object, and every local class name. It then runs processXsdProvider once per provider, in
 * phases: packages and entities (with attributes and annotation properties), generalizations,
 * relationships, and a final prune. The id counters, entityNames and the lookup maps are instance
 * state shared by all these methods. The maps exist only after computeSynchronizationModel has
 * reset them.
 */
package com.cyderex.ide.xsd.ui.model;

import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.core.DomainClassHelper;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.IGeneralization;
import com.cyderex.ide.model.IPackage;
import com.cyderex.ide.model.IProperty;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.IXsdProvider;
import com.cyderex.ide.xsd.ui.Constants;
import com.cyderex.ide.xsd.ui.Operation;
import com.cyderex.ide.xsd.ui.Status;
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
import com.cyderex.xsd.Naming;
import com.cyderex.xsd.XsdAnnotations;
import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.XsdHelper;
import com.cyderex.xsd.mapping.XsdMapping;
import com.cyderex.xsd.mapping.XsdObjectType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.xml.namespace.QName;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Generated ids take the form "#pkg", "#ent", "#att", "#rel", "#role" or "#prop" plus a counter.
 * getRoleMappingNames relies on local ids not starting with "#" to tell local nodes from generated
 * ones.
 */
public class ModelFactory {

	private final IDomainModel dataModel;
	private final List<IXsdProvider> xsdProviders;
	/**
	 * Each counter is pre-incremented before use, so the first generated id is "#pkg2", "#ent2"
	 * and so on. The counters are never reset, so ids keep growing across calls on the same
	 * instance.
	 */
	private int pkgId = 1;
	private int entId = 1;
	private int attrId = 1;
	private int relId = 1;
	private int roleId = 1;
	private int propId = 1;

	private XsdSyncModel syncModel;

	private Map<String, IPackage> modelPackageMap;
	/**
	 * Local classes that have an XSD provider and a non-blank XSD type attribute, keyed by prefix
	 * plus that attribute value. Lookups build keys from a QName path and an XsdObjectType suffix,
	 * so a class is only found when its stored type string has exactly that form.
	 */
	private Map<String, IDomainClass> mappedEntities;
	/**
	 * Sync packages keyed by schema source URI, so every schema with the same URI puts its
	 * entities into one package.
	 */
	private Map<String, EntityPackage> entityPackageMap;
	/**
	 * Entities created so far, keyed by the '/'-joined QName path plus an XsdObjectType suffix.
	 * For example, the path [{ns}Order, {ns}Item] gives "{ns}Order/{ns}Item" followed by the
	 * ELEMENT suffix. A present key stops a second creation, and later phases find relationship
	 * targets and supertypes here.
	 */
	private Map<String, Entity> entitiesByKey;
	/**
	 * Upper-cased toValidClassName forms of every class name in use, so new entity names avoid
	 * clashes without regard to case. The field is filled once and not cleared by
	 * computeSynchronizationModel, so it keeps growing across calls.
	 */
	private Set<String> entityNames = new HashSet<String>();

	/**
	 * The provider list is wrapped in an unmodifiable view, not copied. Later changes the caller
	 * makes to the list are still seen.
	 */
	public ModelFactory(IWebProject webProject,
			List<IXsdProvider> xsdProviders) {
		this.dataModel = webProject.getDomainModel();
		this.xsdProviders = Collections.unmodifiableList(xsdProviders);
	}

	/**
	 * Sets aside one progress unit for indexing the local model and one unit per provider, out of
	 * a total of providers + 2. Any CoreException from a provider ends the run, and no partial
	 * model is returned.
	 */
	public XsdSyncModel computeSynchronizationModel(IProgressMonitor monitor)
			throws CoreException {
		monitor.beginTask("Synchronize XSD Providers", xsdProviders.size() + 2);

		// The model and all maps are rebuilt on every call, so each run starts from an empty sync
		// model. The counters and entityNames carry over from earlier runs.
		syncModel = new XsdSyncModel(dataModel);

		modelPackageMap = new HashMap<String, IPackage>();
		mappedEntities = new HashMap<String, IDomainClass>();
		entityPackageMap = new HashMap<String, EntityPackage>();
		entitiesByKey = new HashMap<String, Entity>();

		// Only packages that belong to this project are indexed. Packages owned by another project
		// cannot be matched by name.
		for (IPackage entityPackage : dataModel
				.<IPackage>getElementsByQualifiedName("Package")) {
			if (isLocalDataModelElement(entityPackage)) {
				modelPackageMap.put(entityPackage.valueOf("@name"),
						entityPackage);
			}
		}

		for (IDomainClass entity : dataModel
				.<IDomainClass>getElementsByQualifiedName("Class")) {
			if (!isLocalDataModelElement(entity)) {
				continue;
			}
			// The provider is resolved from the id stored in the class's provider attribute. A
			// class with no provider, or with a blank XSD type, is not treated as mapped, but its
			// name is still reserved below.
			IXsdProvider xsdProvider = (IXsdProvider) entity
					.getElementById(entity.valueOf("@"
							+ Constants.XSD_PROVIDER_ATTR_NAME));
			if (xsdProvider != null) {
				String xsdType = entity.valueOf("@"
						+ Constants.XSD_TYPE_ATTR_NAME);
				if (!Strings2.isBlank(xsdType)) {
					mappedEntities.put(getEntityKeyPrefix(xsdProvider)
							+ xsdType, entity);
				}
			}

			// Reserves the name in normalized form. For example, "order-line" becomes "orderline"
			// and then "ORDERLINE".
			entityNames.add(toValidClassName(entity.valueOf("@name")).toUpperCase());
		}

		monitor.worked(1);

		for (IXsdProvider xsdProvider : xsdProviders) {
			processXsdProvider(xsdProvider);
			monitor.worked(1);
		}

		return syncModel;
	}

	/**
	 * The domain model root always counts as local. Any other element is local unless
	 * EnterpriseCore reports that it belongs to another project.
	 */
	private boolean isLocalDataModelElement(IMFElement element) {
		if (element instanceof IDomainModel) {
			return true;
		}
		return !EnterpriseCore.belongsToOtherProject(element);
	}

	/**
	 * Runs the whole synchronization for one provider. The phases must run in this order: entities
	 * first, then generalizations, then relationships, then pruning. Generalization and
	 * relationship lookups only succeed against entities already present in entitiesByKey, and
	 * pruning depends on the properties and generalizations added before it.
	 */
	private void processXsdProvider(IXsdProvider xsdProvider)
			throws CoreException {
		// Check XSD properties
		boolean filterContainerElements = xsdProvider.getRootElement()
				.selectSingleElement2(
						"Property[@name=$p0 and @value=$p1]",
						new Object[] { "xsd.filter.container.elements",
								"true" }) != null;

		// All four later passes skip schemas whose source URI is blank, so only file-backed
		// schemas contribute objects.
		XmlSchemaCollection schemas = XsdProviderHelper
				.getSchemaCollection(xsdProvider);
		// The provider package reuses a local package of the same derived name, as INOUT with the
		// local id. Otherwise it is a new IN package with a generated id.
		String providerPackageName = getPackageName(xsdProvider
				.valueOf("@name"));
		EntityPackage providerPackage = null;
		if (modelPackageMap.containsKey(providerPackageName)) {
			IPackage modelPackage = modelPackageMap.get(providerPackageName);
			providerPackage = syncModel.addPackage(Status.INOUT);
			providerPackage.setName(modelPackage.valueOf("@name"));
			providerPackage.setId(modelPackage.valueOf("@id"));
		} else {
			providerPackage = syncModel.addPackage(Status.IN);
			providerPackage.setName(providerPackageName);
			providerPackage.setId("#pkg" + (++pkgId));
		}

		// find top level elements and complexTypes
		Set<XmlSchemaObject> topLevelObjects = new HashSet<XmlSchemaObject>();
		// Collects every top-level item. isContained later compares these by identity.
		for (XmlSchema schema : schemas.getXmlSchemas()) {
			if (!Strings2.isBlank(schema.getSourceURI())) {
				for (Iterator<?> i = schema.getItems().getIterator(); i
						.hasNext();) {
					topLevelObjects.add((XmlSchemaObject) i.next());
				}
			}
		}

		// find top level elements for explicit relationships (references to
		// top-level elements)
		Set<XmlSchemaObject> topLevelReferencedObjects = new HashSet<XmlSchemaObject>();
		// This pass needs the complete topLevelObjects set, because
		// collectTopLevelReferencedObjects must know whether a nested complex type is itself
		// top-level.
		for (XmlSchema schema : schemas.getXmlSchemas()) {
			if (!Strings2.isBlank(schema.getSourceURI())) {
				for (Iterator<?> i = schema.getItems().getIterator(); i
						.hasNext();) {
					collectTopLevelReferencedObjects(
							(XmlSchemaObject) i.next(), schema, schemas,
							topLevelReferencedObjects, topLevelObjects);
				}
			}
		}

		for (XmlSchema schema : schemas.getXmlSchemas()) {
			if (Strings2.isBlank(schema.getSourceURI())) {
				continue;
			}

			// The package name comes from the schema file name. For example, ".../orders.xsd"
			// gives "orders", which is then passed through Naming.toValidPackageName.
			String schemaPackageName = getPackageName(new File(schema
					.getSourceURI()).getName());
			EntityPackage entityPackage = entityPackageMap.get(schema
					.getSourceURI());
			if (entityPackage == null) {
				// When no local package matches, a child package with the same name under the
				// provider package is reused. Two schema files with the same base name in
				// different folders therefore share one IN package.
				if (!modelPackageMap.containsKey(schemaPackageName)) {
					for (EntityPackage pkg : providerPackage.getPackages()) {
						if (schemaPackageName.equals(pkg.getName())) {
							entityPackage = pkg;
							break;
						}
					}
					if (entityPackage == null) {
						entityPackage = providerPackage.addPackage(Status.IN);
						entityPackage.setName(schemaPackageName);
						entityPackage
								.setId("#pkg" + (++pkgId));
					}
				} else {
					// A local package with this name exists, so a new INOUT child mirroring its
					// name and id is added for this URI.
					IPackage modelPackage = modelPackageMap
							.get(schemaPackageName);
					entityPackage = providerPackage.addPackage(Status.INOUT);
					entityPackage.setName(modelPackage.valueOf("@name"));
					entityPackage.setId(modelPackage.valueOf("@id"));
				}
				entityPackageMap.put(schema.getSourceURI(), entityPackage);
			}

			for (Iterator<?> i = schema.getItems().getIterator(); i.hasNext();) {
				XmlSchemaObject obj = (XmlSchemaObject) i.next();

				// A mappable complex type becomes one entity keyed by its own QName. A mappable
				// element becomes an element entity. If the element's type is named rather than
				// anonymous, the named type is synchronized as well.
				if (isEntityMappable(obj, schemas, topLevelObjects,
						topLevelReferencedObjects, filterContainerElements)) {
					if (obj instanceof XmlSchemaComplexType) {
						XmlSchemaComplexType complexType = (XmlSchemaComplexType) obj;
						Stack<QName> objectPath = new Stack<QName>();
						objectPath.push(XsdHelper.getQName(complexType));
						synchronizeEntity(complexType, schema, objectPath,
								schemas, xsdProvider, entityPackage);
					} else if (obj instanceof XmlSchemaElement) {
						Stack<QName> objectPath = new Stack<QName>();
						objectPath.push(XsdHelper.getQName(obj));
						synchronizeEntity((XmlSchemaElement) obj, schema,
								objectPath, schemas, xsdProvider,
								entityPackage, null);

						// For a named type, the path is reset to the type's QName so the key
						// matches the one built when the type itself is met as a top-level item.
						// The entitiesByKey check in synchronizeEntity then stops a second copy.
						if (!XsdHelper.hasAnonymousComplexType(
								(XmlSchemaElement) obj, schemas)) {
							objectPath.clear();
							XmlSchemaComplexType ct = XsdHelper
									.getComplextType(obj, schemas);
							if (ct != null) {
								objectPath.push(XsdHelper.getQName(ct));
								synchronizeEntity(ct, schema, objectPath,
										schemas, xsdProvider, entityPackage);
							}
						}
					}
				} else {
					// A top-level object that is not mappable still gets its nested anonymous
					// elements scanned. These inner entities get no parent entity.
					if ((obj instanceof XmlSchemaElement)
							&& XsdHelper.hasAnonymousComplexType(
									(XmlSchemaElement) obj, schemas)) {
						XmlSchemaComplexType complexType = XsdHelper
								.getComplextType(obj, schemas);
						if (complexType != null) {
							Stack<QName> objectPath = new Stack<QName>();
							objectPath.push(XsdHelper.getQName(obj));
							synchronizeInnerEntities(
									XsdHelper.getParticle(complexType), schema,
									objectPath, xsdProvider, schemas,
									entityPackage, null);
						}
					} else if (obj instanceof XmlSchemaComplexType) {
						XmlSchemaComplexType complexType = (XmlSchemaComplexType) obj;
						Stack<QName> objectPath = new Stack<QName>();
						objectPath.push(XsdHelper.getQName(obj));
						synchronizeInnerEntities(
								XsdHelper.getParticle(complexType), schema,
								objectPath, xsdProvider, schemas, entityPackage,
								null);
					} else {
						// Any other unmappable object, such as a top-level simple type, becomes an
						// entity only if a local class is already mapped to it. The key is its
						// QName plus its object type suffix.
						QName qName = XsdHelper.getQName(obj);
						if (qName != null) {
							String key = getEntityKeyPrefix(xsdProvider)
									+ qName
									+ XsdObjectType.get(obj).suffix;
							if (!entitiesByKey.containsKey(key)) {
								IDomainClass entity = mappedEntities.get(key);
								if (entity != null) {
									Stack<QName> objectPath = new Stack<QName>();
									objectPath.push(XsdHelper.getQName(obj));
									entitiesByKey.put(
											key,
											addMappedEntity(
													mappedEntities.get(key), obj,
													schema, objectPath, schemas));
								}
							}
						}
					}
				}

			}
		}

		// adjust entity inheritances (must be done after all entities has
		// processed)
		for (Entity entity : entitiesByKey.values()) {
			// The supertype is the extension base if there is one, otherwise the object's own
			// schema type. For example, an element typed by the named complex type T becomes a
			// subclass of T's entity when T has one.
			XmlSchemaType type = XsdHelper.getExtendedType(
					entity.getXmlSchemaObject(), schemas);
			if (type == null) {
				type = XsdHelper.getSchemaType(entity.getXmlSchemaObject(),
						schemas);
			}
			if (type instanceof XmlSchemaComplexType) {
				String key = getEntityKeyPrefix(xsdProvider) + XsdHelper.getQName(type)
						+ XsdObjectType.COMPLEX_TYPE.suffix;
				Entity superEntity = entitiesByKey.get(key);
				// A complex type entity resolves to itself, so it is excluded here. This stops an
				// entity from generalizing itself.
				if (superEntity != null && !superEntity.equals(entity)) {
					// When both entities are matched local classes, a generalization is only
					// proposed if the local subclass has none yet. In every other case an IN
					// generalization is added.
					if (entity.getStatus() == Status.INOUT &&
							superEntity.getStatus() == Status.INOUT) {
						IDomainClass subEntity = (IDomainClass) syncModel
								.getWebMLElementById(entity.getId());
						IGeneralization gen = subEntity.getGeneralization();
						if (gen == null) {
							entity.addGeneralization(superEntity.getId(),
									Status.IN);
						}
					} else {
						entity.addGeneralization(superEntity.getId(),
								Status.IN);
					}
				}
			}
		}

		// Relationship pass. It covers each top-level complex type, and each top-level element
		// with an anonymous complex type, that became an entity in the earlier pass.
		for (XmlSchema schema : schemas.getXmlSchemas()) {
			if (Strings2.isBlank(schema.getSourceURI())) {
				continue;
			}

			for (Iterator<?> i = schema.getItems().getIterator(); i.hasNext();) {
				XmlSchemaObject obj = (XmlSchemaObject) i.next();

				XmlSchemaComplexType sourceComplexType = null;
				if (obj instanceof XmlSchemaComplexType) {
					sourceComplexType = (XmlSchemaComplexType) obj;
				} else if ((obj instanceof XmlSchemaElement)
						&& XsdHelper.hasAnonymousComplexType(
								(XmlSchemaElement) obj, schemas)) {
					sourceComplexType = XsdHelper.getComplextType(obj, schemas);
				}

				if (sourceComplexType == null) {
					continue;
				}

				// The key uses the single-QName path form, which is the same form used when the
				// top-level entity was created.
				String key = getEntityKeyPrefix(xsdProvider)+ XsdHelper.getQName(obj).toString()
						+ XsdObjectType.get(obj).suffix;
				Entity sourceEntity = entitiesByKey.get(key);
				if (sourceEntity == null) {
					continue;
				}

				// Seeded with role names already mapped by local associations and by sync
				// relationships, so matching paths become mapped relationships instead of
				// duplicates.
				Set<String> mappingNames = getRoleMappingNames(sourceEntity,
						schemas);
				Stack<QName> objectPath = new Stack<QName>();
				objectPath.push(XsdHelper.getQName(obj));
				synchronizeRelationships(sourceEntity,
						XsdHelper.getParticle(sourceComplexType), schema,
						objectPath, mappingNames, false, schemas);
			}
		}

		// Delete un-needed synchronization entities
		for (Entity entity : syncModel.<Entity>findNodes(Entity.class, Status.INOUT)) {
			// Drops matched entities that carry no change. These have no property changes and no
			// new IN generalization, and they have either no attributes or a single attribute with
			// no schema object.
			if (entity.getProperties().isEmpty()
					&& (entity.getGeneralization() == null || entity
							.getGeneralization().getStatus() != Status.IN)) {
				if (entity.getAttributes().isEmpty()) {
					entity.delete();
				} else if (entity.getAttributes().size() == 1
						&& entity.getAttributes().get(0).getXmlSchemaObject() == null) {
					entity.delete();
				}
			}
		}

		// Remove the key attributes of entities having a generalization
		for (Entity ent : syncModel.<Entity>findNodes(Entity.class, Status.IN)) {
			// New entities were given an "oid" key before generalizations were known. Once an
			// entity has a supertype, its own key attributes are marked for removal.
			Generalization gen = ent.getGeneralization();
			if (gen != null) {
				for (Attribute attribute : ent.getAttributes(Status.IN)) {
					if (attribute.isKey()) {
						attribute.setOperation(Operation.REMOVE);
					}
				}
			}
		}
	}

	/**
	 * Returns true for any class-mappable object. A container node that is not class-mappable
	 * passes only when it is top-level, is not referenced from another top-level object, and is
	 * not an element when container filtering is on. For example, with the provider property
	 * xsd.filter.container.elements set to true, a top-level container element is rejected but a
	 * top-level container type is accepted.
	 */
	private boolean isEntityMappable(XmlSchemaObject obj,
			XmlSchemaCollection schemas,
			Set<XmlSchemaObject> topLevelObjects,
			Set<XmlSchemaObject> topLevelReferencedObjects,
			boolean filterContainerElements) {
		boolean entityMappable = XsdMapping.isClassMappable(obj, schemas);
		if (!entityMappable && XsdMapping.isContainerNode(obj, schemas)) {
			if (isContained(topLevelObjects, obj)) {
				return !isContained(topLevelReferencedObjects, obj)
						&& !(filterContainerElements && obj instanceof XmlSchemaElement);
			} else {
				return false;
			}
		} else {
			return entityMappable;
		}
	}

	/**
	 * Compares by identity (==), not equals, so two schema objects with the same content still
	 * count as different.
	 */
	private boolean isContained(Collection<?> collection, Object obj) {
		for (Iterator<?> i = collection.iterator(); i.hasNext();) {
			Object o = i.next();
			if (o == obj) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Walks a top-level object's content and records the top-level objects it points to. A ref
	 * element records the element it refers to. An element whose complex type is top-level records
	 * that type. Any other complex type is walked in turn, and groups are walked item by item.
	 * Other object kinds end the walk.
	 */
	private void collectTopLevelReferencedObjects(XmlSchemaObject obj,
			XmlSchema schema, XmlSchemaCollection schemas,
			Set<XmlSchemaObject> topLevelReferencedObjects,
			Set<XmlSchemaObject> topLevelObjects) {
		XmlSchemaComplexType complexType = null;
		if (obj instanceof XmlSchemaElement) {
			XmlSchemaElement element = (XmlSchemaElement) obj;

			if (element.getRefName() != null) {
				element = schemas.getElementByQName(element.getRefName());
				topLevelReferencedObjects.add(element);
			} else {
				complexType = XsdHelper.getComplextType(obj, schemas);
				if (complexType != null) {
					if (isContained(topLevelObjects, complexType)) {
						topLevelReferencedObjects.add(complexType);
					} else {
						collectTopLevelReferencedObjects(complexType, schema,
								schemas, topLevelReferencedObjects,
								topLevelObjects);
					}
				}
			}
		} else if (obj instanceof XmlSchemaComplexType) {
			collectTopLevelReferencedObjects(
					XsdHelper.getParticle((XmlSchemaComplexType) obj), schema,
					schemas, topLevelReferencedObjects, topLevelObjects);
		} else if (obj instanceof XmlSchemaGroupBase) {
			for (Iterator<?> i = ((XmlSchemaGroupBase) obj).getItems()
					.getIterator(); i.hasNext();) {
				collectTopLevelReferencedObjects((XmlSchemaObject) i.next(),
						schema, schemas, topLevelReferencedObjects,
						topLevelObjects);
			}
		} else {
			return;
		}
	}

	/**
	 * Walks a group's items to create child entities under parentEntity. Elements with an
	 * anonymous complex type (no QName), and repeating elements of simple type, become entities,
	 * while ref elements are skipped. A particle that is not a group does nothing.
	 */
	private void synchronizeInnerEntities(XmlSchemaParticle particle,
			XmlSchema schema, Stack<QName> objectPath, IXsdProvider xsdProvider,
			XmlSchemaCollection schemas, EntityPackage entityPackage,
			Entity parentEntity) {
		if (particle instanceof XmlSchemaGroupBase) {
			for (Iterator<?> i = ((XmlSchemaGroupBase) particle).getItems()
					.getIterator(); i.hasNext();) {
				XmlSchemaObject xmlSchemaObject = (XmlSchemaObject) i.next();
				if (xmlSchemaObject instanceof XmlSchemaElement) {
					XmlSchemaElement xmlSchemaElement = (XmlSchemaElement) xmlSchemaObject;

					if (xmlSchemaElement.getRefName() != null) {
						continue;
					}

					XmlSchemaType type = XsdHelper.getSchemaType(
							xmlSchemaElement, schemas);
					boolean maxCardMany = XsdHelper.isCardMany(xmlSchemaElement);

					// The push and the pop below must stay paired even when no entity is made.
					// This keeps objectPath equal to the current element path for the entity keys
					// built from it.
					objectPath
							.push(XsdHelper.getQName(xmlSchemaElement));
					if (type instanceof XmlSchemaComplexType) {
						XmlSchemaComplexType xmlSchemaComplexType = (XmlSchemaComplexType) type;
						if (xmlSchemaComplexType != null
								&& XsdHelper.getQName(xmlSchemaComplexType) == null) {
							synchronizeEntity(xmlSchemaElement, schema,
									objectPath, schemas, xsdProvider,
									entityPackage, parentEntity);
						}
					} else if (maxCardMany && (type instanceof XmlSchemaSimpleType)) {
						synchronizeEntity(xmlSchemaElement, schema, objectPath,
								schemas, xsdProvider, entityPackage, parentEntity);
					}
					objectPath.pop();
				} else if (xmlSchemaObject instanceof XmlSchemaGroupBase) {
					// Nested groups add no path segment, so their elements keep the enclosing
					// element's path.
					synchronizeInnerEntities(
							(XmlSchemaGroupBase) xmlSchemaObject, schema,
							objectPath, xsdProvider, schemas, entityPackage,
							parentEntity);
				}
			}
		}
	}

	/**
	 * Returns early when the path key already exists, so a type reached in more than one way gives
	 * one entity. The entity is mapped (INOUT) when a local class holds the same key, otherwise
	 * new (IN). Its anonymous inner elements are then walked with it as parent.
	 */
	private void synchronizeEntity(XmlSchemaComplexType complexType,
			XmlSchema schema, Stack<QName> objectPath,
			XmlSchemaCollection schemas, IXsdProvider xsdProvider,
			EntityPackage entityPackage) {
		String key = getEntityKeyPrefix(xsdProvider)+ Joiner.on('/').join(objectPath)
				+ XsdObjectType.COMPLEX_TYPE.suffix;

		if (entitiesByKey.containsKey(key)) {
			return;
		}

		Entity entity = null;
		if (mappedEntities.get(key) != null) {
			entity = addMappedEntity(mappedEntities.get(key), complexType,
					schema, objectPath, schemas);
		} else {
			entity = addIncomingEntity(entityPackage, complexType, schema,
					objectPath, xsdProvider, schemas);
		}

		if (entity != null) {
			entitiesByKey.put(key, entity);
		}

		if (entity == null) {
			return;
		}

		XmlSchemaParticle particle = XsdHelper.getParticle(complexType);
		synchronizeInnerEntities(particle, schema, objectPath, xsdProvider,
				schemas, entityPackage, entity);
	}

	/**
	 * Below the top level (path size above 1), a complex-typed element is skipped when its type is
	 * named or the element is a ref, since those entities come from their own top-level items. An
	 * anonymous nested type becomes an entity only if it is class-mappable; otherwise only its
	 * inner elements are walked, under the current parent. Top-level elements and simple-typed
	 * elements always count as entity nodes.
	 */
	private void synchronizeEntity(XmlSchemaElement element,
			XmlSchema schema, Stack<QName> objectPath,
			XmlSchemaCollection schemas, IXsdProvider xsdProvider,
			EntityPackage entityPackage, Entity parentEntity) {
		XmlSchemaType schemaType = element.getSchemaType();

		boolean isEntityNode = true;
		if ((schemaType instanceof XmlSchemaComplexType) && objectPath.size() > 1) {
			if (schemaType.getQName() != null || element.getRefName() != null) {
				return;
			}
			isEntityNode = XsdMapping.isClassMappable(schemaType,
					schemas);
		}

		if (isEntityNode) {
			String key = getEntityKeyPrefix(xsdProvider)+ Joiner.on('/').join(objectPath)
					+ XsdObjectType.ELEMENT.suffix;

			if (entitiesByKey.containsKey(key)) {
				return;
			}

			Entity entity = null;

			if (mappedEntities.get(key) != null) {
				entity = addMappedEntity(mappedEntities.get(key), element,
						schema, objectPath, schemas);
			} else {
				entity = addIncomingEntity(entityPackage, element, schema,
						objectPath, xsdProvider, schemas);
			}

			if (entity != null) {
				// A child entity is recorded as a dependency of its enclosing entity's id.
				if (parentEntity != null) {
					parentEntity.addDependency(entity.getId());
				}
				entitiesByKey.put(key, entity);
				// Inner elements found below now hang off the new entity instead of the outer
				// parent.
				parentEntity = entity;
			}
		}

		// Only anonymous types are descended into here. Named types get their inner entities when
		// they are processed on their own.
		if ((schemaType instanceof XmlSchemaComplexType)
				&& parentEntity != null
				&& XsdHelper.isAnonymousComplexType((XmlSchemaComplexType)schemaType)) {
			XmlSchemaParticle particle = XsdHelper
					.getParticle((XmlSchemaComplexType) schemaType);
			synchronizeInnerEntities(particle, schema, objectPath, xsdProvider,
					schemas, entityPackage, parentEntity);
		}

	}

	/**
	 * Keeps the text after the last "/" and then drops the text from the last "." on. Each step
	 * keeps the previous value when its result is empty. For example, "schemas/orders.v1.xsd"
	 * gives "orders.v1" before Naming.toValidPackageName.
	 */
	private String getPackageName(String name) {
		name = Strings2.defaultIfEmpty(Strings2.substringAfterLast(name, "/"),
				name);
		name = Strings2.defaultIfEmpty(Strings2.substringBeforeLast(name, "."),
				name);
		return Naming.toValidPackageName(name);
	}

	/**
	 * Creates an INOUT entity that mirrors a local class, with the local id and name, placed in
	 * the sync copy of the class's package chain (or no package if its parent is not a package).
	 * Attributes are compared only for complex types, elements with anonymous types, and repeating
	 * elements. Names in the local attributes' XSD element attribute are seeded first, so those
	 * schema items become mapped attributes.
	 */
	private Entity addMappedEntity(IDomainClass modelEntity,
			XmlSchemaObject xmlSchemaObject,
			XmlSchema schema, Stack<QName> objectPath, XmlSchemaCollection schemas) {
		IXsdProvider xsdProvider = (IXsdProvider) modelEntity
				.getElementById(modelEntity.valueOf("@wrxsd:provider"));

		IMFElement entityParent = modelEntity.getParentElement();
		EntityPackage pkg = null;
		if (entityParent instanceof IPackage) {
			pkg = locateEntityPackage((IPackage) entityParent);
		}

		Entity entity = syncModel.addEntity(pkg, Status.INOUT);
		entity.setId(modelEntity.valueOf("@id"));
		entity.setName(modelEntity.valueOf("@name"));

		entity.setXsdLocation(xsdProvider, schema, schemas, xmlSchemaObject, objectPath);

		boolean syncAttributes = !(xmlSchemaObject instanceof XmlSchemaElement) ||
				XsdHelper.hasAnonymousComplexType((XmlSchemaElement)xmlSchemaObject, schemas) ||
				XsdHelper.isCardMany(xmlSchemaObject);
		if (syncAttributes) {
			Set<String> mappingNames = new HashSet<String>();
			for (IAttribute modelAttribute : modelEntity.getAllAttributeList()) {
				String name = modelAttribute.valueOf("@"
						+ Constants.XSD_ELEMENT_ATTR_NAME);
				if (!Strings2.isBlank(name)) {
					mappingNames.add(name);
				}
			}
			synchronizeAttributes(entity, xmlSchemaObject, schema, mappingNames, schemas);
		}

		synchronizeAnnotations(entity, xmlSchemaObject);
		return entity;
	}

	/**
	 * Objects without an annotation add nothing. Otherwise each annotation key/value pair is
	 * compared through synchronizeProperty.
	 */
	private void synchronizeAnnotations(PropertyHolder propertyHolder,
			XmlSchemaObject xmlSchemaObject) {
		XmlSchemaAnnotation annotation = XsdAnnotations
				.getAnnotation(xmlSchemaObject);

		if (annotation == null) {
			return;
		}

		Map<String, String> annotationProperties = XsdAnnotations
				.getProperties(annotation);
		for (Map.Entry<String, String> property : annotationProperties.entrySet()) {
			synchronizeProperty(propertyHolder, property.getKey(),
					property.getValue());
		}
	}

	/**
	 * Emits a property node only for a change. A value equal to the local one emits nothing, a
	 * different value emits INOUT with the local id, and a missing property emits IN with a new
	 * "#prop" id. For a relationship, the property is looked up on the element with role 1's id,
	 * and that id is also stored as the property group.
	 */
	private void synchronizeProperty(PropertyHolder propertyHolder,
			String name,
			String value) {

		boolean newProperty = true;
		String group = null;

		String id = propertyHolder.getId();
		if (propertyHolder instanceof Relationship) {
			id = ((Relationship)propertyHolder).getRole1().getId();
			group = id;
		}

		IMFElement modelElement = syncModel.getWebMLElementById(id);

		IProperty modelProperty = null;

		if (modelElement != null) {
			modelProperty = (IProperty) modelElement.selectSingleElement2(
					"Property[@name=$p0]", new Object[] { name });
			if (modelProperty != null) {
				if (modelProperty.valueOf("@value").equals(value)) {
					return;
				} else {
					newProperty = false;
				}
			}
		}

		Property property = propertyHolder.addProperty(newProperty? Status.IN : Status.INOUT);
		if (modelProperty != null) {
			property.setId(modelProperty.valueOf("@id"));
		} else {
			property.setId("#prop" + (++propId));
		}
		property.setName(name);
		property.setGroup(group);
		property.setValue(value);
	}

	/**
	 * Creates a new IN entity with a generated id and a non-clashing name. An "oid" key is added
	 * unless the object has an enumeration type or extends another type. For enumerations, every
	 * attribute synced here is made a key, and the key is renamed last if its name clashes.
	 */
	private Entity addIncomingEntity(EntityPackage pkg,
			XmlSchemaObject xmlSchemaObject,
			XmlSchema schema, Stack<QName> objectPath, IXsdProvider xsdProvider,
			XmlSchemaCollection schemas) {

		String name = computeIncomingEntityName(objectPath);

		Entity entity = syncModel.addEntity(pkg, Status.IN);
		entity.setId("#ent" + (++entId));
		entity.setName(name);

		entity.setXsdLocation(xsdProvider, schema, schemas, xmlSchemaObject, objectPath);

		boolean enumType = isEnumerationType(xmlSchemaObject, schemas);

		if (!enumType && XsdHelper.getExtendedType(xmlSchemaObject, schemas) == null) {
			addKeyAttribute(entity);
		}

		boolean syncAttributes = !(xmlSchemaObject instanceof XmlSchemaElement) ||
				XsdHelper.hasAnonymousComplexType((XmlSchemaElement)xmlSchemaObject, schemas) ||
				XsdHelper.isCardMany(xmlSchemaObject);
		if (syncAttributes) {
			synchronizeAttributes(entity, xmlSchemaObject, schema, new HashSet<String>(), schemas);
			if (enumType) {
				for (Attribute attribute : entity.getAttributes()) {
					attribute.setKey(true);
				}
			}
		}

		synchronizeAnnotations(entity, xmlSchemaObject);

		fixKeyAttributeName(entity);

		return entity;
	}

	/**
	 * Tries the last path segment's local name, then appends 2, 3, and so on, comparing
	 * upper-cased class-name forms. For example, "Order" becomes "Order2" if ORDER is taken. The
	 * search stops at "Order10", which is returned even if that name is also taken, and the chosen
	 * name is then reserved.
	 */
	private String computeIncomingEntityName(Stack<QName> objectPath) {
		String candidateName = objectPath.lastElement().getLocalPart();
		String name = candidateName;
		int pos = 2;
		while (entityNames
				.contains(toValidClassName(name).toUpperCase()) && pos < 11) {
			name = candidateName + (pos++);
		}
		entityNames.add(toValidClassName(name).toUpperCase());
		return name;
	}

	/**
	 * If the key's name equals another attribute's name regardless of case, the key becomes "uid",
	 * or becomes the key's name plus "_2" when "uid" is also taken. For example, "oid" beside a
	 * schema attribute "OID" becomes "uid". If several attributes are keys, only the last one
	 * found is checked.
	 */
	private void fixKeyAttributeName(Entity entity) {
		Attribute keyAttribute = null;
		Set<String> attributeNames = new HashSet<String>();
		for (Attribute attribute : entity.getAttributes()) {
			if (attribute.isKey()) {
				keyAttribute = attribute;
			} else {
				attributeNames.add(attribute.getName().toUpperCase());
			}
		}
		if (keyAttribute == null) {
			return;
		}

		String name = keyAttribute.getName();
		// if the current key name exist in attribute names
		if (attributeNames.contains(name.toUpperCase())) {
			// try with "uid"
			name = "uid";
			if (attributeNames.contains(name.toUpperCase())) {
				name = keyAttribute.getName() + "_2";
			}
			keyAttribute.setName(name);
		}
	}

	/**
	 * Counts a type as an enumeration when it is simple and XsdHelper returns enumeration values
	 * for it, even an empty list.
	 */
	private boolean isEnumerationType(XmlSchemaObject xmlSchemaObject,
			XmlSchemaCollection schemas) {
		XmlSchemaType type = XsdHelper.getSchemaType(xmlSchemaObject, schemas);
		if ((type instanceof XmlSchemaSimpleType)
				&& XsdHelper.getEnumerationValues((XmlSchemaSimpleType)type) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Adds attributes for the scalar content of obj and recurses through groups. The mappingNames
	 * set decides the outcome: a name added for the first time gives a new IN attribute. A name
	 * already present (claimed by a local attribute or an earlier item) goes to addMappedAttribute
	 * instead, which compares it with the local attribute.
	 */
	private void synchronizeAttributes(Entity entity,
			XmlSchemaObject obj,
			XmlSchema schema, Set<String> mappingNames, XmlSchemaCollection schemas) {
		if (obj instanceof XmlSchemaElement) {
			XmlSchemaElement element = (XmlSchemaElement) obj;
			XmlSchemaType type = XsdHelper.getSchemaType(obj, schemas);
			if (type instanceof XmlSchemaSimpleType) {
				// A simple-typed element becomes a single attribute. If its name is already taken,
				// nothing is added and no complex type applies below, so the call ends.
				String mappingName = XsdMapping.getAttributeMappingName(element);
				if (!mappingNames.contains(mappingName)) {
					addAttribute(entity, obj, schema, schemas);
					mappingNames.add(mappingName);
					return;
				}
			}
		} else if (obj instanceof XmlSchemaGroupBase) {
			for (Iterator<?> i = ((XmlSchemaGroupBase) obj)
					.getItems().getIterator(); i.hasNext();) {
				XmlSchemaObject xmlSchemaObject = (XmlSchemaObject) i.next();
				if (xmlSchemaObject instanceof XmlSchemaElement) {
					XmlSchemaElement xmlSchemaElement = (XmlSchemaElement) xmlSchemaObject;
					if (xmlSchemaElement.getRefName() != null) {
						xmlSchemaElement = schemas.getElementByQName(xmlSchemaElement.getRefName());
					}
					// Group items whose (dereferenced) type is class-mappable are left out, since
					// they become entities rather than attributes.
					if (!XsdMapping.isClassMappable(xmlSchemaElement.getSchemaType(), schemas)) {
						synchronizeAttributes(entity,
								xmlSchemaObject, schema, mappingNames, schemas);
					}
				} else {
					synchronizeAttributes(entity, xmlSchemaObject,
							schema, mappingNames, schemas);
				}
			}
		}

		XmlSchemaComplexType complexType = null;
		if ((obj instanceof XmlSchemaElement)
				&& ((XmlSchemaElement) obj).getSchemaType() instanceof XmlSchemaComplexType) {
			complexType = (XmlSchemaComplexType) ((XmlSchemaElement) obj)
					.getSchemaType();
		} else if (obj instanceof XmlSchemaComplexType) {
			complexType = (XmlSchemaComplexType) obj;
		}

		if (complexType != null) {
			XmlSchemaParticle particle = XsdHelper.getParticle(complexType);
			if (particle instanceof XmlSchemaGroupBase) {
				for (Iterator<?> i = ((XmlSchemaGroupBase) particle).getItems().getIterator(); i.hasNext();) {
					XmlSchemaObject xmlSchemaObject = (XmlSchemaObject) i.next();
					if (xmlSchemaObject instanceof XmlSchemaElement) {
						XmlSchemaElement xmlSchemaElement = (XmlSchemaElement) xmlSchemaObject;
						xmlSchemaElement = (XmlSchemaElement) XsdHelper.dereference(xmlSchemaElement, schemas);
						// Only single-valued simple elements become attributes. Repeating ones
						// become entities and relationships in the other passes.
						if ((!XsdHelper.isCardMany(xmlSchemaElement)) &&
								(xmlSchemaElement.getSchemaType() instanceof XmlSchemaSimpleType)) {
							if (mappingNames.add(XsdMapping
									.getAttributeMappingName(xmlSchemaElement))) {
								addAttribute(entity, xmlSchemaElement, schema, schemas);
							} else {
								addMappedAttribute(entity,
										xmlSchemaElement, schema, schemas);
							}
						}
					} else {
						synchronizeAttributes(entity,
								xmlSchemaObject, schema, mappingNames, schemas);
					}
				}
			}

			// XML attributes of the type are handled after the element content, using the same
			// first-seen rule.
			for (Iterator<?> i = complexType.getAttributes().getIterator(); i.hasNext();) {
				XmlSchemaObject xmlSchemaObject = (XmlSchemaObject) i.next();
				XmlSchemaAttribute xmlSchemaAttribute = (XmlSchemaAttribute) XsdHelper.dereference(xmlSchemaObject, schemas);
				if (mappingNames.add(XsdMapping
						.getAttributeMappingName(xmlSchemaAttribute))) {
					addAttribute(entity, xmlSchemaAttribute, schema, schemas);
				} else {
					addMappedAttribute(entity, xmlSchemaAttribute, schema,
							schemas);
				}
			}
		}
	}

	/**
	 * New IN attribute with a generated "#att" id. The WebML type comes from XsdBaseType, and the
	 * location path is the object's single QName. The cast needs a simple schema type, which every
	 * caller checks beforehand.
	 */
	private Attribute addAttribute(Entity entity,
			XmlSchemaObject xmlSchemaObject, XmlSchema schema, XmlSchemaCollection schemas) {
		XmlSchemaSimpleType xmlSchemaType = (XmlSchemaSimpleType) XsdHelper
				.getSchemaType(xmlSchemaObject, schemas);
		Attribute attribute = entity.addAttribute(Status.IN);
		attribute.setId("#att" + (++attrId));
		attribute.setName(normalizeAttributeName(XsdHelper.getName(xmlSchemaObject)));
		attribute.setWebmlType(XsdBaseType.get(xmlSchemaType, schemas).webmlType);
		List<QName> pathQNames = new ArrayList<QName>();
		pathQNames.add(XsdHelper.getQName(xmlSchemaObject));
		attribute.setXsdLocation(entity.getXsdProvider(), schema, schemas, xmlSchemaObject, pathQNames);
		synchronizeAnnotations(attribute, xmlSchemaObject);
		return attribute;
	}

	/**
	 * Any case of "id" becomes "ID", for example "Id" becomes "ID". Other names pass through
	 * unchanged.
	 */
	private String normalizeAttributeName(String name) {
		if (name.equalsIgnoreCase("id")) {
			return "ID";
		}
		return name;
	}

	/**
	 * Only matched entities get mapped attributes, and only when a local attribute's XSD element
	 * value equals the mapping name. A local boolean with both a true and a false value counts as
	 * "string". The attribute is deleted again when its types agree and no annotation property was
	 * added, so only attributes that differ remain.
	 */
	private Attribute addMappedAttribute(Entity entity,
			XmlSchemaObject xmlSchemaObject, XmlSchema schema, XmlSchemaCollection schemas) {
		if (entity.getStatus() != Status.INOUT) {
			return null;
		}
		String mappingName = XsdMapping
				.getAttributeMappingName(xmlSchemaObject);
		IDomainClass modelEntity = (IDomainClass) syncModel
				.getWebMLElementById(entity.getId());
		IAttribute modelAttribute = null;
		for (IAttribute attr : modelEntity.getAttributeList()) {
			if (attr.valueOf("@wrxsd:element").equals(mappingName)) {
				modelAttribute = attr;
				break;
			}
		}
		if (modelAttribute == null) {
			return null;
		}
		String attrType = modelAttribute.valueOf("@type");
		if ("boolean".equals(attrType)
				&& !Strings2.isBlank(modelAttribute
						.valueOf("@wrxsd:trueValue"))
				&& !Strings2.isBlank(modelAttribute
						.valueOf("@wrxsd:falseValue"))) {
			attrType = "string";
		}
		XmlSchemaSimpleType xmlSchemaType = (XmlSchemaSimpleType) XsdHelper
				.getSchemaType(xmlSchemaObject, schemas);
		XsdBaseType baseType = XsdBaseType.get(xmlSchemaType, schemas);
		Attribute attribute = entity.addAttribute(Status.INOUT);
		attribute.setId(modelAttribute.valueOf("@id"));
		attribute.setName(modelAttribute.valueOf("@name"));
		attribute.setWebmlType(baseType.webmlType);
		attribute.setKey("true".equals(modelAttribute.valueOf("@key")));
		List<QName> pathQNames = new ArrayList<QName>();
		pathQNames.add(XsdHelper.getQName(xmlSchemaObject));
		attribute.setXsdLocation(entity.getXsdProvider(), schema, schemas, xmlSchemaObject, pathQNames);
		synchronizeAnnotations(attribute, xmlSchemaObject);
		if (baseType.webmlType.equals(attrType)
				&& attribute.getChildren().isEmpty()) {
			attribute.delete();
			return null;
		}
		return attribute;
	}

	/**
	 * Every generated key is an int attribute named "oid". fixKeyAttributeName and the final phase
	 * may rename it or mark it for removal.
	 */
	private Attribute addKeyAttribute(Entity entity) {
		Attribute attribute = entity.addAttribute(Status.IN);
		attribute.setId("#att" + (++attrId));
		attribute.setName("oid");
		attribute.setWebmlType(XsdBaseType.INT.webmlType);
		attribute.setKey(true);
		return attribute;
	}

	/**
	 * A repeating group makes everything inside it many-valued. The flag is ORed in and passed
	 * down, for example for elements inside a repeating sequence.
	 */
	private void synchronizeRelationships(Entity srcEnt,
			XmlSchemaObject xsdObject,
			XmlSchema schema, Stack<QName> absolutePath, Set<String> mappingNames,
			boolean cardMany, XmlSchemaCollection schemas) {
		if (xsdObject instanceof XmlSchemaGroupBase) {
			cardMany |= XsdHelper.isCardMany(xsdObject);
			for (Iterator<?> i = ((XmlSchemaGroupBase) xsdObject).getItems()
					.getIterator(); i.hasNext();) {
				synchronizeRelationships(srcEnt, (XmlSchemaObject) i.next(),
						schema, absolutePath, mappingNames, cardMany, schemas);
			}
		} else if (xsdObject instanceof XmlSchemaElement) {
			synchronizeRelationships(srcEnt, (XmlSchemaElement) xsdObject,
					schema, absolutePath, mappingNames, cardMany, schemas);
		}
	}

	/**
	 * Looks for the entity behind a complex or repeating simple element and records a relationship
	 * to it. If the element itself has no entity, it tries the single element wrapped by its
	 * complex type, first along the full path and then along the path [type, contained element].
	 * Otherwise it continues into the type's content. The absolutePath pushes and pops must
	 * balance so the caller's path is unchanged on return.
	 */
	private void synchronizeRelationships(Entity srcEnt,
			XmlSchemaElement element,
			XmlSchema schema, Stack<QName> absolutePath, Set<String> mappingNames,
			boolean cardMany, XmlSchemaCollection schemas) {
		cardMany |= XsdHelper.isCardMany(element);
		boolean refElement = (element.getRefName() != null);
		if (refElement) {
			element = schemas.getElementByQName(element.getRefName());
		}
		XmlSchemaType xmlSchemaType = XsdHelper.getSchemaType(element, schemas);
		if ((xmlSchemaType instanceof XmlSchemaComplexType)
				|| (cardMany && (xmlSchemaType instanceof XmlSchemaSimpleType))) {
			String xsdProviderId = getEntityKeyPrefix(srcEnt.getXsdProvider());
			// The relationship path is the part of the absolute path below the source's own path.
			// For example, source path [Order] and absolute path [Order, items, item] give [items,
			// item].
			int sourcePathSize = srcEnt.getXmlSchemaObjectPath().size();
			absolutePath.push(XsdHelper.getQName(element));
			Entity trgEnt = getEntity(xsdProviderId, absolutePath,
					element, schemas);
			if (trgEnt == null) {
				if (xmlSchemaType instanceof XmlSchemaComplexType) {
					XmlSchemaComplexType complexType = (XmlSchemaComplexType) xmlSchemaType;
					XmlSchemaElement containedElement = XsdMapping.getContainedElement(
							complexType, schemas);
					if (containedElement != null) {
						cardMany |= XsdHelper.isCardMany(containedElement);
						absolutePath.push(XsdHelper.getQName(containedElement));
						trgEnt = getEntity(xsdProviderId, absolutePath, containedElement, schemas);
						if (trgEnt == null) {
							Stack<QName> absolutePath2 = new Stack<QName>();
							absolutePath2.push(XsdHelper.getQName(complexType));
							absolutePath2.push(XsdHelper.getQName(containedElement));
							trgEnt = getEntity(xsdProviderId, absolutePath2, containedElement, schemas);
							// Removes the contained element pushed above, so that only the
							// element's own push remains for the final pop.
							absolutePath.pop();
							if (trgEnt != null) {
								List<QName> relativePath = new ArrayList<QName>(
										absolutePath.subList(sourcePathSize,
												absolutePath.size()));
								relativePath.add(XsdHelper.getQName(containedElement));
								processRelationshipPath(relativePath, srcEnt, trgEnt,
										containedElement, cardMany, mappingNames, schema, schemas);
								XmlSchemaComplexType trgCplxType = XsdHelper.getComplextType(
										trgEnt.getXmlSchemaObject(), schemas);
								if (trgCplxType != null) {
									Set<String> mappingNames2 = getRoleMappingNames(trgEnt, schemas);
									// The target found through the type path is walked with
									// absolutePath2, so its own relationships are keyed from the
									// type.
									synchronizeRelationships(trgEnt, XsdHelper.getParticle(trgCplxType),
											schema, absolutePath2, mappingNames2, false, schemas);
								}
							} else {
								synchronizeRelationships(srcEnt, containedElement, schema,
										absolutePath, mappingNames, cardMany, schemas);
							}
						} else {
							if (trgEnt != null) {
								List<QName> relativePath = new ArrayList<QName>(
										absolutePath.subList(sourcePathSize,
												absolutePath.size()));
								processRelationshipPath(relativePath, srcEnt, trgEnt, element,
										cardMany, mappingNames, schema, schemas);
								if (isInnerEntity(srcEnt, trgEnt)) {
									XmlSchemaComplexType trgCplxType = XsdHelper.getComplextType(
											trgEnt.getXmlSchemaObject(), schemas);
									if (trgCplxType != null) {
										Set<String> mappingNames2 = getRoleMappingNames(trgEnt, schemas);
										synchronizeRelationships(trgEnt, XsdHelper.getParticle(trgCplxType),
												schema, absolutePath, mappingNames2, false, schemas);
									}
								}
								// Removes the contained element pushed above, before the final pop
								// of the element itself.
								absolutePath.pop();
							}
						}
					} else {
						if (trgEnt == null) {
							synchronizeRelationships(srcEnt, XsdHelper.getParticle(complexType),
									schema, absolutePath, mappingNames, cardMany, schemas);
						}
					}
				}
			} else {
				List<QName> relativePath = absolutePath.subList(sourcePathSize,
						absolutePath.size());
				processRelationshipPath(relativePath, srcEnt, trgEnt, element,
						cardMany, mappingNames, schema, schemas);

				if (isInnerEntity(srcEnt, trgEnt)) {
					XmlSchemaComplexType trgCplxType = XsdHelper.getComplextType(
							trgEnt.getXmlSchemaObject(), schemas);
					if (trgCplxType != null) {
						Set<String> mappingNames2 = getRoleMappingNames(trgEnt, schemas);
						synchronizeRelationships(
								trgEnt,
								XsdHelper.getParticle(trgCplxType),
								schema, absolutePath, mappingNames2, false, schemas);
					}
				}
			}
			absolutePath.pop();
		}
	}

	/**
	 * A mapping name seen for the first time gives a new IN relationship. A name already in the
	 * set, whether from a local association or an earlier relationship, goes to
	 * addMappedRelationship for comparison.
	 */
	private void processRelationshipPath(
			List<QName> relativePath, Entity srcEnt,
			Entity trgEnt, XmlSchemaElement element, boolean cardMany,
			Set<String> mappingNames, XmlSchema schema, XmlSchemaCollection schemas) {
		if (mappingNames.add(XsdMapping
				.getRelationshipMappingName(relativePath))) {
			addIncomingRelationship(srcEnt, trgEnt, element, relativePath,
					cardMany, schema, schemas);
		} else {
			addMappedRelationship(srcEnt, trgEnt, element, relativePath,
					cardMany, schema, schemas);
		}
	}

	/**
	 * True only when the target's path strictly extends the source's path. For example, [A] is
	 * extended by [A, B], but [A] is not extended by [A] or by [B, A].
	 */
	private boolean isInnerEntity(Entity source, Entity target) {
		List<QName> sourcePath = source.getXmlSchemaObjectPath();
		List<QName> targetPath = target.getXmlSchemaObjectPath();
		if (targetPath.size() > sourcePath.size()
				&& targetPath.subList(0, sourcePath.size()).equals(sourcePath)) {
			return true;
		}
		return false;
	}

	/**
	 * Tries the element key for the full path, then the key for the element's own QName, then its
	 * complex type's key. If all miss, it drops the first segment and retries with the path alone.
	 * For example, [A, B, C] is tried, then [B, C], then [C]. skipNulls keeps null QNames, such as
	 * an unnamed type's, out of the key.
	 */
	private Entity getEntity(String xsdProviderId,
			List<QName> xmlObjectPath, XmlSchemaElement element, XmlSchemaCollection schemas) {
		Entity entity = entitiesByKey.get(xsdProviderId
				+ Joiner.on('/').skipNulls().join(xmlObjectPath)
				+ XsdObjectType.ELEMENT.suffix);
		if (entity == null && element != null) {
			entity = entitiesByKey.get(xsdProviderId
					+ XsdHelper.getQName(element)
					+ XsdObjectType.ELEMENT.suffix);
			if (entity == null) {
				entity = entitiesByKey.get(xsdProviderId
						+ XsdHelper.getQName(XsdHelper.getComplextType(element, schemas))
						+ XsdObjectType.COMPLEX_TYPE.suffix);
			}
		}
		if (entity == null && xmlObjectPath.size() > 1) {
			xmlObjectPath = xmlObjectPath.subList(1, xmlObjectPath.size());
			entity = getEntity(xsdProviderId, xmlObjectPath, null, schemas);
		}
		return entity;
	}

	private void addIncomingRelationship(Entity sourceEntity,
			Entity targetEntity, XmlSchemaElement element,
			List<QName> relativePath, boolean maxCardMany, XmlSchema schema, XmlSchemaCollection schemas) {
		IXsdProvider xsdProvider = sourceEntity.getXsdProvider();

		StringBuilder sb = new StringBuilder();
		for (QName qName : relativePath) {
			sb.append('_').append(qName.getLocalPart());
		}
		// The name joins the local parts of the relative path with "_". For example, [items, item]
		// gives "items_item". The relative path must be non-empty, or substring(1) throws.
		String relName = sb.substring(1);
		Relationship rel = syncModel.addRelationship(sourceEntity.getId(),
				targetEntity.getId(), Status.IN);
		rel.setId("#rel" + (++relId));
		rel.getRole1().setId("#role" + (++roleId));
		rel.getRole1().setName(getDirectRoleName(sourceEntity, relName));
		rel.getRole1().setCardinality(
				maxCardMany ? RelationshipRole.Cardinality.MANY
						: RelationshipRole.Cardinality.ONE);
		rel.getRole2().setId("#role" + (++roleId));
		rel.getRole2().setName(getInverseRoleName(targetEntity, relName));

		// Role 2 is many-valued only when the target is an enumeration type, since many sources
		// can point to one enumeration value.
		if (isEnumerationType(targetEntity.getXmlSchemaObject(), schemas)) {
			rel.getRole2().setCardinality(RelationshipRole.Cardinality.MANY);
		} else {
			rel.getRole2().setCardinality(RelationshipRole.Cardinality.ONE);
		}

		rel.setName(sourceEntity.getName() + "_" + targetEntity.getName());

		rel.setXsdLocation(xsdProvider, schema, schemas, element, relativePath);

		// When the target object is nested in the source object, both entities depend on the
		// relationship.
		if (XsdHelper.isInnerObject(sourceEntity.getXmlSchemaObject(), targetEntity.getXmlSchemaObject(), schemas)) {
			sourceEntity.addDependency(rel.getId());
			targetEntity.addDependency(rel.getId());
		}

		synchronizeAnnotations(rel, element);
	}

	/**
	 * Matches a local association by source id, target id and XSD element value, and does nothing
	 * when none exists. Role 1's cardinality comes from the schema, and role 2 keeps the local
	 * one. The node is deleted again when it has no property changes, the same role 1 cardinality,
	 * and the same name as the local association.
	 */
	private void addMappedRelationship(Entity sourceEntity,
			Entity targetEntity, XmlSchemaElement element,
			List<QName> relativePath, boolean maxCardMany, XmlSchema schema, XmlSchemaCollection schemas) {
		String mappingName = XsdMapping
				.getRelationshipMappingName(relativePath);
		IAssociation modelRel = (IAssociation) dataModel
				.selectSingleElement2(
						"Association[@sourceClass=$p0 and @targetClass=$p1 and @wrxsd:element=$p2]",
						new Object[] { sourceEntity.getId(),
								targetEntity.getId(), mappingName });
		if (modelRel == null) {
			return;
		}

		RelationshipRole.Cardinality expMaxCard = (maxCardMany ? RelationshipRole.Cardinality.MANY
				: RelationshipRole.Cardinality.ONE);
		RelationshipRole.Cardinality relMaxCard = RelationshipRole.Cardinality
				.get(modelRel.valueOf("AssociationRole1/@maxCard"));

		Relationship rel = syncModel.addRelationship(sourceEntity.getId(),
				targetEntity.getId(), Status.INOUT);
		rel.setId(modelRel.valueOf("@id"));
		rel.getRole1().setId(modelRel.getAssociationRole1().valueOf("@id"));
		rel.getRole1().setName(modelRel.valueOf("AssociationRole1/@name"));
		rel.getRole1().setCardinality(expMaxCard);
		rel.getRole2().setId(modelRel.getAssociationRole2().valueOf("@id"));
		rel.getRole2().setName(modelRel.valueOf("AssociationRole2/@name"));
		rel.getRole2().setCardinality(
				modelRel.valueOf("AssociationRole2/@maxCard").equals("many") ? RelationshipRole.Cardinality.MANY
						: RelationshipRole.Cardinality.ONE);

		rel.setName(sourceEntity.getName() + "_" + targetEntity.getName());

		IXsdProvider xsdProvider = sourceEntity.getXsdProvider();

		rel.setXsdLocation(xsdProvider, schema, schemas, element, relativePath);

		synchronizeAnnotations(rel, element);

		if (rel.getProperties().isEmpty()
				&& expMaxCard == relMaxCard
				&& modelRel.valueOf("@name").equals(rel.getName())) {
			rel.delete();
		}
	}

	/**
	 * Appends 2, 3, and so on until the name is free among the source's field names, ignoring
	 * case. For example, "items_item" becomes "items_item2" when taken.
	 */
	private String getDirectRoleName(Entity sourceEntity, String relName) {
		Set<String> names = collectFieldNames(sourceEntity, false);
		String tempName = relName;
		int pos = 2;
		while (names.contains(tempName.toLowerCase())) {
			tempName = relName + (pos++);
		}
		return tempName;
	}

	/**
	 * Works like getDirectRoleName on the target side, with "Inverse" appended first. For example,
	 * "items_item" becomes "items_itemInverse", then "items_itemInverse2".
	 */
	private String getInverseRoleName(Entity targetEntity, String relName) {
		Set<String> names = collectFieldNames(targetEntity, true);
		relName += "Inverse";
		String tempName = relName;
		int pos = 2;
		while (names.contains(tempName.toLowerCase())) {
			tempName = relName + (pos++);
		}
		return tempName;
	}

	/**
	 * Gathers lower-cased names from the sync entity's attributes and from role names of sync
	 * relationships. With outgoingRoles set, that is role 2 of relationships ending at the entity;
	 * otherwise it is role 1 of relationships leaving it. For a matched local class, its attribute
	 * names and outgoing or incoming association role names are added. The supertype's names are
	 * added recursively, which ends only if the generalization chain has no cycle.
	 */
	private Set<String> collectFieldNames(Entity syncEntity,
			boolean outgoingRoles) {
		Set<String> names = new HashSet<String>();

		for (Attribute attr : syncEntity.getAttributes()) {
			names.add(attr.getName().toLowerCase());
		}

		if (outgoingRoles) {
			for (Relationship rel : syncModel.getRelationships()) {
				if (rel.getTargetDomainClassId().equals(syncEntity.getId())
						&& rel.getRole2().getName() != null) {
					names.add(rel.getRole2().getName().toLowerCase());
				}
			}
		} else {
			for (Relationship rel : syncModel.getRelationships()) {
				if (rel.getSourceDomainClassId()
						.equals(syncEntity.getId())
						&& rel.getRole1().getName() != null) {
					names.add(rel.getRole1().getName().toLowerCase());
				}
			}
		}

		IDomainClass entity = (IDomainClass) syncModel
				.getWebMLElementById(syncEntity.getId());
		if (entity != null) {
			for (IAttribute attr : entity.getAllAttributeList()) {
				names.add(attr.valueOf("@name").toLowerCase());
			}
			if (outgoingRoles) {
				for (IAssociationRole role : DomainClassHelper
						.getAllOutgoingAssociationRoles(entity)) {
					names.add(role.valueOf("@name").toLowerCase());
				}
			} else {
				for (IAssociationRole role : DomainClassHelper
						.getAllIncomingAssociationRoles(entity)) {
					names.add(role.valueOf("@name").toLowerCase());
				}
			}
		}

		if (syncEntity.getGeneralization() != null) {
			Entity superEntity = (Entity) syncModel.getNodeById(syncEntity
					.getGeneralization().getSuperDomainClassId());
			if (superEntity != null) {
				names.addAll(collectFieldNames(superEntity, outgoingRoles));
			}
		}

		return names;
	}

	/**
	 * Builds the local package chain from the root down to modelPackage. For each package, it
	 * reuses the sync node with the same id or creates a new IN package under the previous one.
	 * For example, with chain A/B/C where only A exists, B is added under A and C under B, and C
	 * is returned.
	 */
	private EntityPackage locateEntityPackage(IPackage modelPackage) {
		List<IPackage> packages = new ArrayList<IPackage>();
		packages.add(modelPackage);
		for (IMFElement parent = modelPackage.getParentElement(); parent instanceof IPackage; parent = parent.getParentElement()) {
			packages.add(0, (IPackage) parent);
		}
		EntityPackage entityPackage = null;
		for (IPackage pkg : packages) {
			if (syncModel.getNodeById(pkg.valueOf("@id")) == null) {
				if (entityPackage == null) {
					entityPackage = syncModel.addPackage(Status.IN);
				} else {
					entityPackage = entityPackage.addPackage(Status.IN);
				}
				entityPackage.setId(pkg.valueOf("@id"));
				entityPackage.setName(pkg.valueOf("@name"));
			} else {
				entityPackage = (EntityPackage) syncModel.getNodeById(pkg
						.valueOf("@id"));
			}
		}
		return entityPackage;
	}

	/**
	 * Only local entities, whose ids do not start with "#", consult local associations. Those keep
	 * only mapping names that still match the schemas. Mapping names of sync relationships already
	 * leaving the entity are always added.
	 */
	private Set<String> getRoleMappingNames(Entity entity, XmlSchemaCollection schemas) {
		Set<String> mappingNames = new HashSet<String>();
		if (!entity.getId().startsWith("#")) {
			IDomainClass modelEntity = (IDomainClass) syncModel
					.getWebMLElementById(entity.getId());
			for (IAssociation modelRel : DomainClassHelper
					.getAllOutgoingRelationships(modelEntity)) {
				String mappingName = modelRel.valueOf("@"
						+ Constants.XSD_ELEMENT_ATTR_NAME);
				if (!Strings2.isBlank(mappingName)
						&& isValidRelationshipMapping(modelEntity,
								modelRel.getTargetDomainClass(), mappingName, schemas)) {
					mappingNames.add(mappingName);
				}
			}
		}
		for (Relationship rel : syncModel.getOutgoingRelationships(entity.getId())) {
			mappingNames
					.add(XsdMapping.getRelationshipMappingName(rel.getXmlSchemaObjectPath()));
		}
		return mappingNames;
	}

	/**
	 * Resolves both classes' mapped schema objects to types. When both are complex, the name must
	 * be among XsdMapping's names for that pair. When the target is a simple-typed element, the
	 * name must equal the mapping name of the single-QName path to that element. In every other
	 * case the mapping is invalid.
	 */
	private boolean isValidRelationshipMapping(IDomainClass sourceEntity,
			IDomainClass targetEntity, String mappingName, XmlSchemaCollection schemas) {
		XmlSchemaObject sourceObj = XsdMapping.getClassMappedObject(
				sourceEntity.valueOf("@" + Constants.XSD_TYPE_ATTR_NAME),
				schemas);
		XmlSchemaObject targetObj = XsdMapping.getClassMappedObject(
				targetEntity.valueOf("@" + Constants.XSD_TYPE_ATTR_NAME),
				schemas);
		XmlSchemaType sourceType = null;
		if (sourceObj instanceof XmlSchemaElement) {
			sourceType = XsdHelper
					.getSchemaType(sourceObj, schemas);
		} else if (sourceObj instanceof XmlSchemaType) {
			sourceType = (XmlSchemaType) sourceObj;
		}
		XmlSchemaType targetType = null;
		if (targetObj instanceof XmlSchemaElement) {
			targetType = XsdHelper
					.getSchemaType(targetObj, schemas);
		} else if (targetObj instanceof XmlSchemaType) {
			targetType = (XmlSchemaType) targetObj;
		}
		if (sourceType instanceof XmlSchemaComplexType
				&& targetType instanceof XmlSchemaComplexType) {
			List<String> names = XsdMapping.getMappingNames(
					(XmlSchemaComplexType) sourceType,
					(XmlSchemaComplexType) targetType, schemas);
			if (names != null && names.contains(mappingName)) {
				return true;
			} else {
				return false;
			}
		}
		if (targetType instanceof XmlSchemaSimpleType
				&& targetObj instanceof XmlSchemaElement) {
			return mappingName
					.equals(XsdMapping
							.getRelationshipMappingName(new QName[] { XsdHelper
									.getQName(targetObj) }));
		}
		return false;
	}

	/**
	 * Builds a class name by removing every character that is not an ASCII
	 * letter or digit. The result is prefixed with "E" when it is empty or does
	 * not start with a valid Java identifier character.
	 */
	public static final String toValidClassName(String name) {
		// For example, "2nd order" splits into "2nd" and "order" and joins to "2ndorder". That
		// starts with a digit, so "E2ndorder" is returned. An empty or all-symbol name gives "E".
		CharMatcher matcher = CharMatcher.inRange('a', 'z')
				.or(CharMatcher.inRange('A', 'Z'))
				.or(CharMatcher.inRange('0', '9')).negate();
		Iterable<String> iter = Splitter.on(matcher).omitEmptyStrings()
				.trimResults().split(name);
		String result = Joiner.on("").join(iter);
		if (result.length() == 0 || !Character.isJavaIdentifierStart(result.charAt(0))) {
			return "E" + result;
		}
		return result;
	}

	private static String getEntityKeyPrefix(IXsdProvider xsdProvider) {
		// Entity keys are unique in the whole project, so no provider prefix is used
		return "";
	}
}
