/*
 * Model node for an attribute of an Entity in the XSD sync tree. It carries its WebML type and a
 * key flag, and it chooses images for the model and XSD views.
 */
package com.cyderex.ide.xsd.ui.model;

import com.cyderex.ide.xsd.ui.Status;
import com.cyderex.ide.xsd.ui.XsdImages;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaType;
import com.cyderex.xsd.XsdHelper;

import org.eclipse.swt.graphics.Image;

public class Attribute extends PropertyHolder {
	private String webmlType;
	private boolean key;

	protected Attribute(Status status, SyncNode parent,
			XsdSyncModel syncModel) {
		super("Attribute", status, parent, syncModel);
	}

	/**
	 * @return the webmlType
	 */
	public String getWebmlType() {
		return this.webmlType;
	}

	/**
	 * @param webmlType
	 *            the webmlType to set
	 */
	public void setWebmlType(String webmlType) {
		this.webmlType = webmlType;
	}

	/**
	 * Looks up the XSD type through XsdHelper from this node's schema object and schema collection
	 * on every call; nothing is cached.
	 */
	public XmlSchemaType getXsdType() {
		return XsdHelper.getSchemaType(getXmlSchemaObject(),
				getXmlSchemaCollection());
	}

	public boolean isKey() {
		return this.key;
	}

	public void setKey(boolean key) {
		this.key = key;
	}

	/**
	 * Removes itself from the owning entity's list before unregistering from the sync model.
	 * Entity.delete relies on this removal, which is why it iterates over a copy.
	 */
	public void delete() {
		getParent().removeAttribute(this);
		getSyncModel().unregisterNode(this);
	}

	/**
	 * Narrows the parent type; Entity.addAttribute passes the entity as parent, and this cast
	 * depends on that.
	 */
	public Entity getParent() {
		return (Entity) super.getParent();
	}

	@Override
	public Image getModelImage() {
		// Key attributes get the key icon in the model view, and all others get the plain
		// attribute icon.
		if (isKey()) {
			return XsdImages.get(XsdImages.Key.KEY_ATTR);
		} else {
			return XsdImages.get(XsdImages.Key.ATTRIBUTE);
		}
	}

	@Override
	public Image getXsdImage() {
		return XsdImages.get(XsdImages.Key.XSD_SIMPLE_TYPE);
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("{"); //$NON-NLS-1$
		sb.append("id:").append(getId()); //$NON-NLS-1$
		sb.append(", name:").append(getName()); //$NON-NLS-1$
		sb.append(", webmlType:").append(getWebmlType()); //$NON-NLS-1$
		sb.append("}"); //$NON-NLS-1$
		return sb.toString();
	}
}
