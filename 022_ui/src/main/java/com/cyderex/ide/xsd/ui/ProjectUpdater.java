/*
 * Applies the user's import choices from an XSD synchronization model to a domain model. Every
 * change is recorded in one UpdateProjectCommand, and that command runs on the model's command
 * stack only at the end of updateProject. The work follows the nodes' Status: entities and
 * relationships already imported (INOUT) are updated first, then newly selected entities (IN) are
 * created with their packages, attributes and properties, and after that their generalizations and
 * relationships. New elements are then laid out. The creation methods share idMap, and getId uses
 * it to resolve references to nodes created earlier in the same run, so the order of these steps
 * matters.
 */
package com.cyderex.ide.xsd.ui;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.ui.MFEditDomain;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole1;
import com.cyderex.ide.model.IAssociationRole2;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.IGeneralization;
import com.cyderex.ide.model.IPackage;
import com.cyderex.ide.model.IProperty;
import com.cyderex.ide.xsd.ui.commands.UpdateProjectCommand;
import com.cyderex.ide.xsd.ui.model.Attribute;
import com.cyderex.ide.xsd.ui.model.Entity;
import com.cyderex.ide.xsd.ui.model.EntityPackage;
import com.cyderex.ide.xsd.ui.model.Generalization;
import com.cyderex.ide.xsd.ui.model.Property;
import com.cyderex.ide.xsd.ui.model.PropertyHolder;
import com.cyderex.ide.xsd.ui.model.Relationship;
import com.cyderex.ide.xsd.ui.model.SyncNode;
import com.cyderex.ide.xsd.ui.model.XsdSyncModel;
import com.cyderex.xsd.Naming;
import com.cyderex.xsd.XsdHelper;
import com.cyderex.xsd.mapping.XsdMapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.draw2d.geometry.Point;

/**
 * Class responsible to update Webml model according to the user selection
 * operated on xsd schema resources
 */
public class ProjectUpdater {
	private IMFRootElement rootElem;
	private IDomainModel dataModel;
	private XsdSyncModel syncModel;
	/**
	 * Maps the id of each sync node created in this run to the model id allocated for it; getId
	 * reads it to resolve references, and updateElementLocations reads it to decide which new
	 * entities and packages get positioned.
	 */
	private Map<String, String> idMap;
	/**
	 * Collects every element addition and attribute change; the domain model is not touched until
	 * this command is executed on the command stack.
	 */
	private UpdateProjectCommand updateCommand;

	/**
	 * One instance serves one update; the command is bound to the domain model's root element,
	 * whose id provider allocates all new ids.
	 */
	public ProjectUpdater(XsdSyncModel syncModel) {
		this.rootElem = syncModel.getDataModel().getRootElement();
		this.syncModel = syncModel;
		this.dataModel = syncModel.getDataModel();
		this.idMap = new HashMap<String, String>();
		this.updateCommand = new UpdateProjectCommand(this.rootElem);
	}

	public void updateProject(IProgressMonitor monitor) {
		// INOUT nodes already exist in the domain model under their sync id, while IN nodes are
		// newly selected and may need creating.
		List<Entity> inOutEntities = syncModel.findNodes(Entity.class, Status.INOUT);
		List<Entity> inEntities = syncModel.findNodes(Entity.class, Status.IN);
		List<Relationship> inOutRels = syncModel.findNodes(Relationship.class, Status.INOUT);
		List<Relationship> inRelationships = syncModel.findNodes(Relationship.class, Status.IN);
		List<Generalization> importedGeneralizations = new ArrayList<Generalization>();

		// The total work equals the number of nodes in the four lists; each loop below reports one
		// unit per node, except the generalization loop, which reports none.
		monitor.beginTask("Updating DomainModel", inOutEntities.size() + inEntities.size() + inRelationships.size()
				+ inOutRels.size());

		monitor.subTask("");

		/*
		 * Update and create operation on entities and their attributes
		 */
		for (Entity syncEntity : inOutEntities) {
			// An INOUT entity is found in the model by its sync id, because it was imported
			// earlier under that id.
			IDomainClass modelEntity = (IDomainClass) syncModel.getWebMLElementById(syncEntity.getId());
			for (Attribute syncAttribute : syncEntity.getAttributes()) {
				// Attributes marked IMPORT are rewritten if already present (INOUT) and created
				// otherwise; other attributes that already exist only get their annotation
				// properties refreshed.
				if (syncAttribute.getOperation() == Operation.IMPORT) {
					if (syncAttribute.getStatus() == Status.INOUT) {
						updateAttribute(syncAttribute, modelEntity, false);
					} else {
						createAttribute(syncAttribute, modelEntity, false);
					}
				} else {
					if (syncAttribute.getStatus() == Status.INOUT) {
						IAttribute modelAttribute = (IAttribute) syncModel.getWebMLElementById(syncAttribute.getId());
						updateAnnotationProperties(syncAttribute, modelAttribute);
					}
				}
			}
			Generalization gen = syncEntity.getGeneralization();
			// The generalization is only collected here, because its superclass may be an entity
			// created later in this run whose model id is known only after createEntity fills
			// idMap.
			if (gen != null && Operation.IMPORT == gen.getOperation()) {
				importedGeneralizations.add(gen);

				/*
				 * If the current entity is imported with generalization the
				 * imported entity shouldn't contain any OID attribute
				 */
				@SuppressWarnings("unchecked")
				List<IAttribute> keyAttributes = modelEntity.selectElements("Attribute[@key='true']");
				for (IAttribute keyAttr : keyAttributes) {
					updateCommand.setElementAttribute(keyAttr, "key", "false");
				}
			}
			updateAnnotationProperties(syncEntity, modelEntity);
			monitor.worked(1);
		}

		/*
		 * Update operation on relationships
		 */
		for (Relationship syncRel : inOutRels) {
			// Updates the relationship's name, the cardinality of its first role and its
			// annotation properties.
			updateRelationship(syncRel);
			monitor.worked(1);
		}

		/*
		 * Create operation on entities
		 */
		for (Entity entity : inEntities) {
			// Only entities marked IMPORT are created, but the monitor advances for every IN
			// entity so the total set in beginTask is reached.
			if (entity.getOperation() == Operation.IMPORT) {
				createEntity(entity);
				if (entity.getGeneralization() != null
						&& Operation.IMPORT == entity.getGeneralization().getOperation()) {
					importedGeneralizations.add(entity.getGeneralization());
				}
			}
			monitor.worked(1);
		}

		/*
		 * Create generalization operations (this must be after entity creation
		 * step)
		 */
		for (Generalization gen : importedGeneralizations) {
			createGeneralization(gen);
		}

		/*
		 * Create relationship operation (this must be after entity creation
		 * step)
		 */
		for (Relationship rel : inRelationships) {
			if (rel.getOperation() == Operation.IMPORT) {
				createRelationship(rel);
			}
			monitor.worked(1);
		}

		try {
			// Layout runs before the command executes, so the positions are applied together with
			// the rest of the update; any failure here is only logged and the command still runs
			// without the locations.
			updateElementLocations();
		} catch (Throwable t) {
			Logs.logError(t, "Unable to update domain model elements locations", XsdUIPlugin.getDefault().getBundle()); //$NON-NLS-1$
		}

		/*
		 * Execute command on domain model
		 */
		if (!updateCommand.isEmpty()) {
			MFEditDomain editDomain = MFUIPlugin.getDefault().getEditDomain(dataModel);
			if (editDomain != null) {
				editDomain.getCommandStack().execute(updateCommand);
			}
		}
	}

	/**
	 * Creates a domain model entity starting from the input synchronization
	 * model entity
	 * 
	 * @param syncEntity
	 */
	private IDomainClass createEntity(Entity syncEntity) {
		IDomainClass entity;
		// A null result means the sync entity is not inside a package, so the entity is added
		// directly under the domain model.
		IMFElement parent = getEntityPackage(syncEntity);
		if (parent == null) {
			parent = dataModel;
		}

		/*
		 * set the new entity id, name, duration and xsd information
		 */
		entity = (IDomainClass) updateCommand.addElement(IDomainClass.class, parent);
		String parentId = MFElementHelper.getParentId(parent);
		String id = rootElem.getIdProvider().getFirstFreeId(parentId, IDomainClass.class, null, true).idValue;
		updateCommand.setElementAttribute(entity, "id", id);
		updateCommand.setElementAttribute(entity, "name", syncEntity.getName());
		// For example, SESSION_VDB sets duration to volatile and volatileStorage to database and
		// leaves the scope unset; a duration matching none of the five branches leaves all three
		// attributes unset.
		EntityDuration duration = syncModel.getEntityDuration();
		if (EntityDuration.APP_VDB == duration) {
			updateCommand.setElementAttribute(entity, "duration", "volatile");
			updateCommand.setElementAttribute(entity, "volatileStorage", "database");
			updateCommand.setElementAttribute(entity, "volatileScope", "application");
		} else if (EntityDuration.SESSION_VDB == duration) {
			updateCommand.setElementAttribute(entity, "duration", "volatile");
			updateCommand.setElementAttribute(entity, "volatileStorage", "database");
		} else if (EntityDuration.APP_JAVA_BEANS == duration) {
			updateCommand.setElementAttribute(entity, "duration", "volatile");
			updateCommand.setElementAttribute(entity, "volatileScope", "application");
		} else if (EntityDuration.SESSION_JAVA_BEANS == duration) {
			updateCommand.setElementAttribute(entity, "duration", "volatile");
		} else if (EntityDuration.PERSISTENT_DB == duration) {
			updateCommand.setElementAttribute(entity, "duration", "persistent");
		}
		// Stores the schema provider's @id and the mapping name of the schema object on the new
		// entity.
		updateCommand.setElementAttribute(entity, Constants.XSD_PROVIDER_ATTR_NAME, syncEntity.getXsdProvider()
				.valueOf("@id")); //$NON-NLS-1$
		updateCommand.setElementAttribute(entity, Constants.XSD_TYPE_ATTR_NAME, XsdMapping.getMappingName(
				syncEntity.getXmlSchemaObjectPath(), syncEntity.getXmlSchemaObject())); //$NON-NLS-1$

		/*
		 * Add all attributes whose operation is equal to import
		 */
		for (Attribute syncAttribute : syncEntity.getAttributes()) {
			// Only attributes marked IMPORT are added to a newly created entity.
			if (Operation.IMPORT == syncAttribute.getOperation()) {
				createAttribute(syncAttribute, entity, true);
			}
		}

		// The entry is made after allocating the id, so later generalizations and relationships
		// that refer to this entity by its "#" sync id can resolve it through getId.
		idMap.put(syncEntity.getId(), id);

		updateAnnotationProperties(syncEntity, entity);

		return entity;
	}

	/**
	 * Locates or, if it does not exist, creates the package containing the
	 * synchronization entity
	 * 
	 * @param syncEntity
	 */
	private IMFElement getEntityPackage(Entity syncEntity) {
		// Returns null when the entity's parent is not an EntityPackage, which makes createEntity
		// place the entity at the model root.
		if (!(syncEntity.getParent() instanceof EntityPackage)) {
			return null;
		}

		List<String> tokens = new ArrayList<String>();
		SyncNode syncPkg = syncEntity.getParent();
		// Collects ancestor names from the root down: for an entity in package B nested in package
		// A, tokens becomes ["A", "B"]. Each level is then located, or created, under the previous
		// one, starting at the domain model.
		while (syncPkg != null && syncPkg != syncModel) {
			tokens.add(0, syncPkg.getName());
			syncPkg = syncPkg.getParent();
		}
		IMFElement element;

		EntityPackage entityPackage = (EntityPackage) syncEntity.getParent();

		IPackage pkg = locatePackage(tokens.get(0), dataModel, entityPackage);
		if (tokens.size() > 1) {
			for (int i = 1; i < tokens.size(); i++) {
				pkg = locatePackage(tokens.get(i), pkg, entityPackage);
			}
			element = pkg;
		} else {
			element = pkg;
		}
		return element;
	}

	private IPackage locatePackage(String name, IMFElement element, EntityPackage entityPackage) {
		IPackage pkg;
		// Names are compared without regard to case, after both are normalized with
		// Naming.toValidPackageName. Only packages whose ownerProjectId is empty or missing are
		// candidates, because string() of a missing attribute is the empty string.
		String validName = Naming.toValidPackageName(name).toUpperCase();
		@SuppressWarnings("unchecked")
		List<IPackage> pkgs = element.selectElements("Package[string(@ownerProjectId) = '']");
		for (Iterator itr = pkgs.iterator(); itr.hasNext();) {
			pkg = (IPackage) itr.next();
			if (validName.equals(Naming.toValidPackageName(pkg.valueOf("@name")).toUpperCase())) {
				return pkg;
			}
		}

		/*
		 * create operation on package
		 */
		pkg = (IPackage) updateCommand.addElement(IPackage.class, element);
		String parentId = MFElementHelper.getParentId(element);
		String id = rootElem.getIdProvider().getFirstFreeId(parentId, IPackage.class, null, true).idValue;
		updateCommand.setElementAttribute(pkg, "id", id);
		// The new package keeps the original name rather than the normalized one used for
		// matching.
		updateCommand.setElementAttribute(pkg, "name", name);

		// The new package id is recorded under the sync id of the entity's immediate package.
		idMap.put(entityPackage.getId(), id);

		return pkg;
	}

	/**
	 * Update an existing attribute
	 * 
	 * @param attr
	 * @param entity
	 * @param isNewEntity
	 */
	private void updateAttribute(Attribute attr, IDomainClass entity, boolean isNewEntity) {
		// The attribute is looked up inside the entity by its sync id; if it is not found, nothing
		// is changed.
		IAttribute modelAttribute = (IAttribute) entity.getElementById(attr.getId());
		if (modelAttribute == null) {
			return;
		}

		updateCommand.setElementAttribute(modelAttribute, "name", attr.getName());
		updateCommand.setElementAttribute(modelAttribute, "type", attr.getWebmlType());
		// The key flag is stored as the string "true" or "false".
		updateCommand.setElementAttribute(modelAttribute, "key", Boolean.toString(attr.isKey()));
		updateCommand.setElementAttribute(modelAttribute, Constants.XSD_ELEMENT_ATTR_NAME,
				XsdHelper.getName(attr.getXmlSchemaObject()));

		updateAnnotationProperties(attr, modelAttribute);
	}

	/**
	 * Create an attribute
	 * 
	 * @param attr
	 * @param entity
	 * @param isNewEntity
	 */
	private void createAttribute(Attribute attr, IDomainClass entity, boolean isNewEntity) {
		IAttribute modelAttribute = (IAttribute) updateCommand.addElement(IAttribute.class, entity);
		String parentId = MFElementHelper.getParentId(entity);
		String id = rootElem.getIdProvider().getFirstFreeId(parentId, IAttribute.class, null, true).idValue;
		// Recorded so that updateElementLocations and getId can recognise ids created in this run.
		idMap.put(attr.getId(), id);
		updateCommand.setElementAttribute(modelAttribute, "id", id);
		updateCommand.setElementAttribute(modelAttribute, "name", attr.getName());
		updateCommand.setElementAttribute(modelAttribute, "type", attr.getWebmlType());
		updateCommand.setElementAttribute(modelAttribute, "key", Boolean.toString(attr.isKey()));
		updateCommand.setElementAttribute(modelAttribute, Constants.XSD_ELEMENT_ATTR_NAME,
				XsdMapping.getAttributeMappingName(attr.getXmlSchemaObject()));

		updateAnnotationProperties(attr, modelAttribute);
	}

	/**
	 * Create a new generalization
	 * 
	 * @param syncGen
	 */
	private IGeneralization createGeneralization(Generalization syncGen) {
		// Both ends are resolved through getId. If the superclass cannot be resolved, for example
		// a "#" id with no entity created in this run, no generalization is made.
		String entityId = getId(syncGen.getEntity().getId());
		String superId = getId(syncGen.getSuperDomainClassId());
		if (superId == null) {
			return null;
		}

		IDomainClass entity = (IDomainClass) syncModel.getWebMLElementById(entityId);
		IGeneralization gen = entity.getGeneralization();

		// An existing generalization element is reused, and only its superClass is replaced.
		if (gen == null) {
			gen = (IGeneralization) updateCommand.addElement(IGeneralization.class, entity);
		}
		updateCommand.setElementAttribute(gen, "superClass", superId);

		return gen;
	}

	/**
	 * Create a new relationship
	 * 
	 * @param syncRel
	 */
	private IAssociation createRelationship(Relationship syncRel) {
		String sourceId = getId(syncRel.getSourceDomainClassId());
		String targetId = getId(syncRel.getTargetDomainClassId());
		// The relationship is skipped when either end cannot be resolved to a model id.
		if (sourceId == null || targetId == null) {
			return null;
		}

		IAssociation modelRel = (IAssociation) updateCommand.addElement(IAssociation.class, dataModel);
		String parentId = MFElementHelper.getParentId(dataModel);
		// Relationship, role and property ids are allocated with the prefixes "rel", "role" and
		// "prop" rather than with an element class.
		IMFIdProvider.FirstFreeId firstFreeId = rootElem.getIdProvider().getFirstFreeId(parentId, "rel", null, true);
		updateCommand.setElementAttribute(modelRel, "id", firstFreeId.idValue);
		updateCommand.setElementAttribute(modelRel, "name", syncRel.getName());
		updateCommand.setElementAttribute(modelRel, "sourceClass", sourceId);
		updateCommand.setElementAttribute(modelRel, "targetClass", targetId);

		// Each role gets its own id, name and maxCard, the last taken from the value of the sync
		// role's cardinality.
		IAssociationRole1 role1 = (IAssociationRole1) updateCommand.addElement(IAssociationRole1.class, modelRel);
		String parentId1 = MFElementHelper.getParentId(modelRel);
		IMFIdProvider.FirstFreeId roleFirstFreeId = rootElem.getIdProvider().getFirstFreeId(parentId1, "role", null,
				true);
		updateCommand.setElementAttribute(role1, "id", roleFirstFreeId.idValue);
		updateCommand.setElementAttribute(role1, "name", syncRel.getRole1().getName());
		updateCommand.setElementAttribute(role1, "maxCard", syncRel.getRole1().getCardinality().value);

		IAssociationRole2 role2 = (IAssociationRole2) updateCommand.addElement(IAssociationRole2.class, modelRel);
		String parentId2 = MFElementHelper.getParentId(modelRel);
		roleFirstFreeId = rootElem.getIdProvider().getFirstFreeId(parentId2, "role", null, true);
		updateCommand.setElementAttribute(role2, "id", roleFirstFreeId.idValue);
		updateCommand.setElementAttribute(role2, "name", syncRel.getRole2().getName());
		updateCommand.setElementAttribute(role2, "maxCard", syncRel.getRole2().getCardinality().value);

		updateCommand.setElementAttribute(modelRel, Constants.XSD_ELEMENT_ATTR_NAME,
				XsdMapping.getRelationshipMappingName(syncRel.getXmlSchemaObjectPath())); //$NON-NLS-1$

		updateAnnotationProperties(syncRel, modelRel);

		return modelRel;
	}

	/**
	 * Update name and cardinality on the relationship
	 * 
	 * @param syncRel
	 */
	private void updateRelationship(Relationship syncRel) {
		// Only relationships already in the model are updated; if the sync id finds nothing, the
		// call does nothing.
		IAssociation modelRel = (IAssociation) syncModel.getWebMLElementById(syncRel.getId());
		if (modelRel == null) {
			return;
		}
		updateCommand.setElementAttribute(modelRel, "name", syncRel.getName());
		IAssociationRole1 role1 = modelRel.getAssociationRole1();
		updateCommand.setElementAttribute(role1, "maxCard", syncRel.getRole1().getCardinality().value);
		updateAnnotationProperties(syncRel, modelRel);
	}

	/**
	 * Adds properties or updates value of the existing ones
	 * 
	 * @param propertyHolder
	 * @param element
	 */
	private void updateAnnotationProperties(PropertyHolder propertyHolder, IMFElement element) {
		for (Iterator<Property> itr = propertyHolder.getProperties().iterator(); itr.hasNext();) {
			Property property = itr.next();
			// Properties not marked IMPORT are ignored.
			if (Operation.IMPORT != property.getOperation()) {
				continue;
			}
			IMFElement targetElement = element;
			// For a relationship, a property whose group equals a role's id is placed on that
			// role; any other property goes on the association itself.
			if (propertyHolder instanceof Relationship && targetElement instanceof IAssociation) {
				if (((Relationship) propertyHolder).getRole1().getId().equals(property.getGroup())) {
					targetElement = ((IAssociation) targetElement).getAssociationRole1();
				} else if (((Relationship) propertyHolder).getRole2().getId().equals(property.getGroup())) {
					targetElement = ((IAssociation) targetElement).getAssociationRole2();
				}
			}
			String name = property.getName();
			// A property with the same name is updated in place; otherwise a new Property with a
			// fresh "prop" id is added under the target.
			IProperty modelProp = (IProperty) targetElement.selectSingleElement2("Property[@name=$p0]",
					new Object[] { name });
			if (modelProp == null) {
				modelProp = (IProperty) updateCommand.addElement(IProperty.class, targetElement);
				String parentId = MFElementHelper.getParentId(targetElement);
				IMFIdProvider.FirstFreeId firstFreeId = rootElem.getIdProvider().getFirstFreeId(parentId, "prop",
						null, true);
				updateCommand.setElementAttribute(modelProp, "id", firstFreeId.idValue);
			}
			updateCommand.setElementAttribute(modelProp, "name", name);
			updateCommand.setElementAttribute(modelProp, "value", property.getValue());
		}
	}

	private void updateElementLocations() {
		// Only elements added by this command are laid out.
		Set<IMFElement> newElements = updateCommand.getNewElements();
		if (!newElements.isEmpty()) {
			Random random = new Random();
			GraphHelper graphHelper = new GraphHelper(newElements, new Point(200, 200));
			graphHelper.performLayout();
			for (Iterator<IMFElement> iter = newElements.iterator(); iter.hasNext();) {
				IMFElement elem = iter.next();
				if (elem instanceof IDomainClass) {
					IDomainClass entity = (IDomainClass) elem;
					// Only entities whose id was allocated in this run, and so appears among
					// idMap's values, get coordinates from the graph layout.
					if (idMap.containsValue(entity.valueOf("@id"))) {
						Point point = graphHelper.getLocation(entity);
						updateCommand.setElementAttribute(entity, "gr:x", Integer.toString(point.x));
						updateCommand.setElementAttribute(entity, "gr:y", Integer.toString(point.y));
					}
				} else if (elem instanceof IAssociation) {
					IAssociation rel = (IAssociation) elem;
					// A relationship from an entity to itself gets two bendpoints. For example,
					// randomInt 10 gives dx 60 and dy 30, which produces
					// "60,30,60,30;60,-30,60,-30".
					if (rel.getSourceDomainClass().equals(rel.getTargetDomainClass())) {
						int randomInt = random.nextInt(50);
						String dx = Integer.toString(50 + randomInt);
						String dy = Integer.toString(20 + randomInt);
						String bendpoints = "dx,dy,dx,dy;dx,-dy,dx,-dy";
						bendpoints = bendpoints.replace("dx", dx);
						bendpoints = bendpoints.replace("dy", dy);
						updateCommand.setElementAttribute(elem, "gr:bendpoints", bendpoints);
					}
				} else if (elem instanceof IPackage) {
					IPackage pkg = (IPackage) elem;
					// A new top-level package is placed below the entity with id "User", at the
					// same x and at y = User's y + 30 per attribute: y 100 with 4 attributes gives
					// 220. Without that entity, the package gets no position. A parse failure here
					// ends the layout, and the caller logs it.
					if (pkg.getParentElement() instanceof IDomainModel) {
						IDomainClass userEntity = (IDomainClass) dataModel.getElementById("User");
						if (userEntity != null) {
							int x = Integer.parseInt(userEntity.valueOf("@gr:x"));
							int y = Integer.parseInt(userEntity.valueOf("@gr:y"))
									+ userEntity.getAttributeList().size() * 30;
							updateCommand.setElementAttribute(pkg, "gr:x", Integer.toString(x));
							updateCommand.setElementAttribute(pkg, "gr:y", Integer.toString(y));
						}
					} else {
						// A nested package is positioned by the graph layout only if its id is
						// among the ids recorded in idMap.
						if (idMap.containsValue(pkg.valueOf("@id"))) {
							Point point = graphHelper.getLocation(pkg);
							updateCommand.setElementAttribute(pkg, "gr:x", Integer.toString(point.x));
							updateCommand.setElementAttribute(pkg, "gr:y", Integer.toString(point.y));
						}
					}
				}
			}
		}
	}

	/**
	 * Ids starting with "#" are resolved to the model id allocated in this run, or null if none
	 * was; any other id is returned unchanged. syncId must not be null.
	 */
	private String getId(String syncId) {
		if (syncId.startsWith("#")) {
			return idMap.get(syncId);
		}
		return syncId;
	}
}
