/*
 * Leaf node holding a string value and an optional group label under its parent; it shows the same
 * property icon on both sides.
 */
package com.cyderex.ide.mobile.ui.model;

import com.cyderex.ide.mobile.ui.MobileUIImages;
import com.cyderex.ide.mobile.ui.Status;

import org.eclipse.swt.graphics.Image;

public class Property extends SyncNode {
	private String value;
	private String group;

	protected Property(Status status, SyncNode parent, MobileSyncModel syncModel) {
		super("Property", status, parent, syncModel);
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
	public void setGroup(String group) {
		this.group = group;
	}
	public String getGroup() {
		return group;
	}

	@Override
	public Image getMobileImage() {
		return getServerImage();
	}

	@Override
	public Image getServerImage() {
		return MobileUIImages.get(MobileUIImages.Key.PROPERTY);
	}

	/**
	 * Renders name=value, for example size=10; a missing value prints as null.
	 */
	public String toString() {
		return getName()+'='+value;
	}
}
