/*
 * Link from an entity to its super entity, stored as a child of the sub entity with an id built
 * from both ids.
 */
package com.cyderex.ide.xsd.ui.model;

import com.cyderex.ide.xsd.ui.Status;
import com.cyderex.ide.xsd.ui.XsdImages;

import java.security.InvalidParameterException;

import org.eclipse.swt.graphics.Image;

public class Generalization extends SyncNode {
	private final String superDomainClassId;

	protected Generalization(Entity entity, String superEntityId,
			Status status, XsdSyncModel syncModel) {
		super("Generalization", status, entity, syncModel);
		// These checks run after the super call, so the base constructor sees a null entity first.
		// A null entity or null super id throws InvalidParameterException.
		if (entity == null) {
			throw new InvalidParameterException(
					"Missing sub class");
		}
		if (superEntityId == null) {
			throw new InvalidParameterException(
					"Missing super class id");
		}
		this.superDomainClassId = superEntityId;
		setId(entity.getId() + "_" + superEntityId);
	}
	
	public Entity getParent() {
		return (Entity) super.getParent();
	}
	
	public Entity getEntity() {
		return getParent();
	}

	public String getSuperDomainClassId() {
		return this.superDomainClassId;
	}

	@Override
	public String getDiffName() {
		// Ids starting with "#" name nodes in this sync tree; any other id is looked up as a WebML
		// element and its name attribute is used. For example, sub entity Car and super entity
		// Vehicle give "GENERALIZATION: Car  -->  Vehicle".
		String superEntName = superDomainClassId;
		if (superEntName.startsWith("#")) { //$NON-NLS-1$
			superEntName = getNodeById(superEntName).getName();
		} else {
			superEntName = getSyncModel().getWebMLElementById(superEntName)
					.valueOf("@name"); //$NON-NLS-1$
		}
		return "GENERALIZATION: " + getParent().getName() + "  -->  " + superEntName; //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public Image getModelImage() {
		return XsdImages.get(XsdImages.Key.SUB_ENTITY);
	}

	@Override
	public Image getXsdImage() {
		return XsdImages.get(XsdImages.Key.XSD_EXTENSION);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getStatus() + "GEN ");
		sb.append("superClass: " + superDomainClassId);

		return sb.toString();
	}
}
