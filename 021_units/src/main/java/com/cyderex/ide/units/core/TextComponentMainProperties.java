/*
 * Picks a component's TEXT property, matched on element name, and its FILE property, matched on
 * attribute name, both ignoring case, and bundles them with a priority that says which one must
 * exist.
 */
package com.cyderex.ide.units.core;

import com.google.common.base.Preconditions;

import java.util.Iterator;

/**
 * Finds the main properties of the text wrapper of a web component.
 *
 */
public final class TextComponentMainProperties {
	
	public final IPluginProperty messageProperty;
	
	public final IPluginProperty fileMessageProperty;
	
	public final int priority;
	
	private TextComponentMainProperties(IPluginProperty messageProperty, IPluginProperty fileMessageProperty, int priority) {
		this.messageProperty = messageProperty;
		this.fileMessageProperty = fileMessageProperty;
		this.priority = priority;
	}
	
	/**
	 * Priority 0 needs the text property and priority 1 the file property, else null is returned;
	 * any other priority returns a result even if both are null. Example: priority 1 with only a
	 * TEXT match returns null.
	 */
	public static TextComponentMainProperties get(IPluginPropertyHolder<?, ?, ?> componentType, String textElementName, String textFileAttributeName, int priority) {
		IPluginProperty messageProperty = null;
		IPluginProperty fileMessageProperty = null;
		for (Iterator iterator = componentType.getProperties().iterator(); iterator.hasNext();) {
			IPluginProperty property = (IPluginProperty) iterator.next();
			if (IComponentProperty.Type.TEXT == property.getPropertyType() && textElementName.equalsIgnoreCase(property.get("elementName"))) {
				// A second matching property fails with IllegalStateException, so each match must
				// be unique within the holder.
				Preconditions.checkState(messageProperty == null);
				messageProperty = property;
			} else if (IComponentProperty.Type.FILE == property.getPropertyType() && textFileAttributeName.equalsIgnoreCase(property.get("attributeName"))) {
				Preconditions.checkState(fileMessageProperty == null);
				fileMessageProperty = property;
			}
		}
		if (priority == 0 && messageProperty == null) {
			return null;
		} else if (priority == 1 && fileMessageProperty == null) {
			return null;
		}
		return new TextComponentMainProperties(messageProperty, fileMessageProperty, priority);
	}
}
