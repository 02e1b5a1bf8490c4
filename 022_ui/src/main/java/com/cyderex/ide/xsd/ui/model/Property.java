/*
 * Name/value node attached to a PropertyHolder, with an optional group label. It shows the
 * property icon in the model view and the annotation icon in the XSD view.
 */
package com.cyderex.ide.xsd.ui.model;

import com.cyderex.ide.xsd.ui.Status;
import com.cyderex.ide.xsd.ui.XsdImages;

import org.eclipse.swt.graphics.Image;

public class Property extends SyncNode {
	private String value;
	private String group;

	protected Property(Status status, SyncNode parent,
			XsdSyncModel syncModel) {
		super("Property", status, parent, syncModel);
	}

	public String getValue() {
		return this.value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * @param group
	 *            the group to set
	 */
	public void setGroup(String group) {
		this.group = group;
	}

	/**
	 * @return the group
	 */
	public String getGroup() {
		return this.group;
	}

	@Override
	public Image getModelImage() {
		return XsdImages.get(XsdImages.Key.PROPERTY);
	}

	@Override
	public Image getXsdImage() {
		return XsdImages.get(XsdImages.Key.XSD_ANNOTATION);
	}

	@Override
	public String toString() {
		// Renders as name=value, for example "color=red"; a null value prints as "null".
		return getName() + '=' + this.value;
	}
}
