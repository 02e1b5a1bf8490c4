/*
 * Model node for an entity in the XSD sync tree. It owns an ordered list of attributes, gets
 * properties from PropertyHolder, and holds at most one generalization to a super entity. Deleting
 * an entity first deletes its attributes, then detaches it from its package or the model root, and
 * then unregisters it from the sync model.
 */
package com.cyderex.ide.xsd.ui.model;

import com.cyderex.ide.xsd.ui.Operation;
import com.cyderex.ide.xsd.ui.Status;
import com.cyderex.ide.xsd.ui.XsdImages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.graphics.Image;

public class Entity extends PropertyHolder {
	private List<Attribute> attributes;
	/**
	 * Holds at most one generalization; addGeneralization replaces any earlier one without
	 * unregistering it.
	 */
	private Generalization generalization;

	protected Entity(Status status, SyncNode parent,
			XsdSyncModel syncModel) {
		super("Entity", status, parent, syncModel);
		this.attributes = new ArrayList<Attribute>();
	}

	public Attribute addAttribute(Status status) {
		Attribute a = new Attribute(status, this, getSyncModel());
		this.attributes.add(a);
		return a;
	}

	public List<Attribute> getAttributes() {
		return Collections.unmodifiableList(this.attributes);
	}

	/**
	 * Returns a new modifiable list of the attributes whose operation is the same constant as op,
	 * in insertion order. The list is empty when none match.
	 */
	public List<Attribute> getAttributes(Operation op) {
		List<Attribute> result = new ArrayList<Attribute>();
		for (Attribute a : getAttributes()) {
			if (a.getOperation() == op) {
				result.add(a);
			}
		}
		return result;
	}

	/**
	 * Same filtering as the operation variant, but by status.
	 */
	public List<Attribute> getAttributes(Status status) {
		List<Attribute> result = new ArrayList<Attribute>();
		for (Attribute a : getAttributes()) {
			if (a.getStatus() == status) {
				result.add(a);
			}
		}
		return result;
	}

	protected void removeAttribute(Attribute attribute) {
		this.attributes.remove(attribute);
	}

	public void delete() {
		// iterate over a copy, since each attribute removes itself from this list
		for (Attribute attribute : new ArrayList<Attribute>(this.attributes)) {
			attribute.delete();
		}
		// The parent may be a package or the model root itself; for any other parent type, nothing
		// is detached.
		SyncNode parent = getParent();
		if (parent instanceof EntityPackage) {
			((EntityPackage) parent).removeNode(this);
		} else if (parent instanceof XsdSyncModel) {
			((XsdSyncModel) parent).removeNode(this);
		}
		getSyncModel().unregisterNode(this);
	}

	/**
	 * Children come in this order: attributes, then properties and base children, then the
	 * generalization if there is one. Unlike the other getChildren overrides, this list is
	 * returned modifiable.
	 */
	public List<SyncNode> getChildren() {
		List<SyncNode> children = new ArrayList<SyncNode>();
		children.addAll(this.attributes);
		children.addAll(super.getChildren());
		if (generalization != null) {
			children.add(generalization);
		}
		return children;
	}

	@Override
	public Image getModelImage() {
		return XsdImages.get(XsdImages.Key.ENTITY);
	}

	@Override
	public Image getXsdImage() {
		return XsdImages.get(XsdImages.Key.XSD_COMPLEX_TYPE);
	}

	/**
	 * Builds the generalization with this entity as parent. Its id is this entity's id, "_", and
	 * the super id, for example "e1_e2".
	 */
	public Generalization addGeneralization(String superEntityId, Status status) {
		generalization = new Generalization(this, superEntityId, status, getSyncModel());
		return generalization;
	}

	public Generalization getGeneralization() {
		return generalization;
	}
	
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("{"); //$NON-NLS-1$
		sb.append("id:").append(getId()); //$NON-NLS-1$
		sb.append(",name:").append(getName()); //$NON-NLS-1$
		// The attribute block is written only when attributes exist, but the closing "\n]" is
		// appended in both cases.
		if (!attributes.isEmpty()) {
			sb.append(", attributes:[\n"); //$NON-NLS-1$
			for (Iterator<Attribute> iter = attributes.iterator(); iter
					.hasNext();) {
				sb.append("      ").append(iter.next() //$NON-NLS-1$
						.toString());
				if (iter.hasNext()) {
					sb.append(",\n"); //$NON-NLS-1$
				}
			}
		}
		sb.append("\n]"); //$NON-NLS-1$
		sb.append("}"); //$NON-NLS-1$
		return sb.toString();
	}
}
