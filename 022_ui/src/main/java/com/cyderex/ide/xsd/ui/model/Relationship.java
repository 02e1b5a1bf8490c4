/*
 * Relationship node between a source and a target entity id. It holds two roles that are created
 * in its constructor and take its status. Display names are resolved first from this sync tree,
 * then from WebML elements, and finally fall back to the raw id. Deleting unregisters both roles
 * and the relationship, then removes it from the sync model.
 */
package com.cyderex.ide.xsd.ui.model;

import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.xsd.ui.Status;
import com.cyderex.ide.xsd.ui.XsdImages;

import org.eclipse.swt.graphics.Image;

public class Relationship extends PropertyHolder {
	private final String sourceDomainClassId;
	private final String targetDomainClassId;
	private RelationshipRole role1;
	private RelationshipRole role2;

	protected Relationship(String sourceEntityId, String targetEntityId,
			Status status, SyncNode parent, XsdSyncModel syncModel) {
		super("Relationship", status, parent, syncModel);
		this.sourceDomainClassId = sourceEntityId;
		this.targetDomainClassId = targetEntityId;
		// Each role takes the status already set by the base constructor and has this relationship
		// as parent. RelationshipRole works out its direction from whether it is role1.
		this.role1 = new RelationshipRole("Role1", getStatus(), this,
				getSyncModel());
		this.role2 = new RelationshipRole("Role2", getStatus(), this,
				getSyncModel());
	}

	public String getSourceDomainClassId() {
		return this.sourceDomainClassId;
	}

	public String getTargetDomainClassId() {
		return this.targetDomainClassId;
	}

	public void delete() {
		getSyncModel().unregisterNode(this.role1);
		getSyncModel().unregisterNode(this.role2);
		getSyncModel().unregisterNode(this);
		// Removal goes to the sync model itself, whatever parent was passed at construction.
		getSyncModel().removeNode(this);
	}

	public RelationshipRole getRole1() {
		return this.role1;
	}

	public RelationshipRole getRole2() {
		return this.role2;
	}

	@Override
	public Image getModelImage() {
		return XsdImages.get(XsdImages.Key.REL);
	}

	@Override
	public String getDiffName() {
		// For a relationship named owns with source Person and target Car, this gives "owns
		// [Person -> Car]".
		String sourceName = getEntityName(getSourceDomainClassId());
		String targetName = getEntityName(getTargetDomainClassId());
		return getName() + " [" + sourceName + " -> " + targetName + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	private String getEntityName(String id) {
		SyncNode node = getSyncModel().getNodeById(id);
		if (node != null) {
			return node.getName();
		}
		IMFElement element = getSyncModel().getWebMLElementById(id);
		if (element != null) {
			// An element whose name attribute is empty yields the id instead.
			return Strings2.defaultIfEmpty(element.valueOf("@name"), id); //$NON-NLS-1$
		}
		return id;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("{"); //$NON-NLS-1$
		sb.append("id:").append(getId()); //$NON-NLS-1$
		sb.append(",name:").append(getName()); //$NON-NLS-1$
		// Cardinalities print as, for example, "1:N", or as null for a role whose cardinality was
		// never set.
		sb.append(",card:").append(role1.getCardinality()).append(':').append(role2.getCardinality()); //$NON-NLS-1$
		sb.append("\n      source:").append(getSourceDomainClassId()); //$NON-NLS-1$
		sb.append("\n      target:").append(getTargetDomainClassId()); //$NON-NLS-1$
		sb.append("\n]"); //$NON-NLS-1$
		sb.append("}"); //$NON-NLS-1$
		return sb.toString();
	}
}
