package com.cyderex.ide.ui.dbsync.model;

import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.dbsync.Constants;
import com.cyderex.ide.ui.dbsync.DBSyncImages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.graphics.Image;

/**
 * SyncNode entity represents a db table
 * 
 */
public class Entity extends TableBasedNode {

	/**
	 * optional element representing generalization info
	 */
	private Generalization generalization;

	/** primary key attributes */
	private List<KeyAttribute> keyAttributes;

	/** attributes */
	private List<Attribute> attributes = new ArrayList<Attribute>();

	/**
	 * Constructor for building a new SyncModel entity
	 * 
	 * @param status
	 *            status of the entity
	 * @param parent
	 *            parent node of the entity
	 * @param syncModel
	 *            sync model owning the entity
	 */
	protected Entity(Constants.Status status, SyncNode parent, DBSyncModel syncModel) {
		super("Entity", status, parent, syncModel);
		keyAttributes = new ArrayList<KeyAttribute>();
	}

	/**
	 * Acquires the generalization element which links the entity with a
	 * superentity
	 * 
	 * @return the generalization element or null if the entity is not
	 *         generalized.
	 */
	public Generalization getGeneralization() {
		return generalization;
	}

	/**
	 * Acquires the ForeignKey of the generalization
	 * 
	 * @return the ForeignKey or null if the entity has no
	 *         <code>Generalization</code> element
	 * @see #getGeneralization()
	 */
	public ForeignKey getGeneralizationForeignKey() {
		return generalization != null ? generalization.getForeignKey() : null;
	}

	/**
	 * Adds a generalization relationship to this class
	 * 
	 * @param superEntityId
	 *            id of the superentity
	 * @param status
	 *            status of the generalization
	 * @return the added Generalization element
	 */
	public Generalization addGeneralization(String superEntityId, Constants.Status status) {
		// Any existing generalization is replaced without its delete() being called.
		this.generalization = new Generalization(this, superEntityId, status,
				getSyncModel());
		return generalization;
	}

	/**
	 * Removes a generalization previously set on this class
	 */
	public void removeGeneralization() {
		if (generalization != null) {
			// The field is cleared after deletion, so a second call does nothing and
			// getGeneralization returns null.
			generalization.delete();
			generalization = null;
		}
	}

	/**
	 * Adds a new key attribute to this class
	 * 
	 * @param attributeId
	 *            id of the attribute
	 * @return the new key attribute
	 */
	public KeyAttribute addKeyAttribute(String attributeId) {
		// Only the attribute id is stored; it is not checked, and duplicates are allowed.
		KeyAttribute keyAttribute = new KeyAttribute(this, attributeId,
				getSyncModel());
		keyAttributes.add(keyAttribute);
		return keyAttribute;
	}

	/**
	 * Adds a new attribute to this class
	 * 
	 * @param status
	 *            the new attribute's status
	 * @return the new added attribute
	 */
	public Attribute addAttribute(Constants.Status status) {
		Attribute attribute = new Attribute(status, this, getSyncModel());
		attributes.add(attribute);
		return attribute;
	}

	/**
	 * Acquires the node attributes
	 * 
	 * @return the node attributes
	 */
	public List<Attribute> getAttributes() {
		// A read-only view; add attributes through addAttribute.
		return Collections.unmodifiableList(attributes);
	}

	/**
	 * Acquires the node attributes with a specified operation
	 * @param operation models an operation
	 * @return the node attributes with the requested operation
	 */
	public List<Attribute> getAttributes(Constants.Operation operation) {
		List<Attribute> result = new ArrayList<Attribute>();
		for (Attribute attribute : getAttributes()) {
			if (attribute.getOperation() == operation)
				result.add(attribute);
		}
		return result;
	}

	/**
	 * Acquires the node attributes with a specified status
	 * @param status models a status
	 * @return the node attributes with the requested status
	 */
	public List<Attribute> getAttributes(Constants.Status status) {
		List<Attribute> result = new ArrayList<Attribute>();
		for (Attribute attribute : getAttributes()) {
			if (attribute.getStatus() == status)
				result.add(attribute);
		}
		return result;
	}

	/**
	 * Acquires the node key attributes
	 * 
	 * @return the node key attributes
	 */
	public List<KeyAttribute> getKeyAttributes() {
		// Returns the live list, so callers can change the keys directly, unlike with
		// getAttributes.
		return keyAttributes;
	}

	@Override
	public String getDatabaseName() {
		return getQualifiedTable();
	}

	@Override
	public Image getImage() {
		// Derived entities get their own icon and show as views on the database side.
		if (isDerived())
			return DBSyncImages.get(DBSyncImages.Key.DER_ENTITY);
		return DBSyncImages.get(DBSyncImages.Key.ENTITY);
	}

	@Override
	public Image getDatabaseImage() {
		if (isDerived())
			return DBSyncImages.get(DBSyncImages.Key.VIEW);
		return WebMLImages.TABLE.get();
	}

	protected void removeAttribute(Attribute attribute) {
		attributes.remove(attribute);
	}

	/**
	 * Deletes the class and its attributes
	 */
	public void delete() {
		// Attributes are deleted first. The entity is then detached from whichever container holds
		// it, and unregistered from the model last.
		for (Attribute attribute : attributes) {
			attribute.delete();
		}
		// class cleanup
		SyncNode parent = getParent();
		if (parent instanceof EntityPackage) {
			((EntityPackage) parent).removeNode(this);
		} else if (parent instanceof DBSyncModel) {
			((DBSyncModel) parent).removeNode(this);
		}
		getSyncModel().unregisterNode(this);
	}

	public List<SyncNode> getChildren() {
		List<SyncNode> children = new ArrayList<SyncNode>();
		// Children come in the order: key attributes, attributes, then the generalization if
		// present.
		children.addAll(keyAttributes);
		children.addAll(attributes);
		if (generalization != null)
			children.add(generalization);
		return children;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(new StringBuilder().append("Class").append("[id:")
				.append(getId()).append("]").toString());
		sb.append(new StringBuilder().append("[table:")
				.append(getQualifiedTable()).append("]").toString());
		if (generalization != null)
			sb.append(new StringBuilder().append("[").append(
					generalization.toString()).append("]").toString());
		sb.append("{\n");
		// Each attribute is printed on its own line, indented by 10 spaces.
		for (Attribute attribute : attributes)
			sb.append(new StringBuilder().append(
					StringUtils.repeat(" ", 10)).append(
					attribute).append("\n").toString());
		sb.append('}');
		return sb.toString();
	}

}
