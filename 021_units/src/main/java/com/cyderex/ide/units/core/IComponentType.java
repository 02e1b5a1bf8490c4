/*
 * Top plugin type for components. It adds a 24-pixel icon, content, operation and validation
 * flags, and enablement per view type and subtype. It also adds layout queries for attributes,
 * fields and events, each with a support flag, a placement flag and script text, plus a stub
 * template.
 */
package com.cyderex.ide.units.core;

import org.eclipse.jface.resource.ImageDescriptor;

public interface IComponentType extends
		ITopPluginType<IComponentProperty, IComponentType, ISubComponentType> {

	ImageDescriptor getIconDescriptor24();

	boolean isContent();

	boolean isOperation();

	boolean isValidationAware();

	/**
	 * Takes both a view type and a view subtype; the decision is left entirely to implementers.
	 */
	boolean isEnabledForViewType(String viewType, String viewSubType);

	String getBeanDescription();

	boolean supportsLayoutAttributes();
	
	boolean supportsLayoutFields();

	boolean supportsLayoutEvents();

	String getLayoutAttributesScriptText();

	String getLayoutFieldsScriptText();

	String getLayoutEventsScriptText();

	boolean isAutoPlaceLayoutUnit();

	boolean isFormBased();

	boolean canPlaceLayoutComponent();

	boolean canPlaceLayoutAttributes();
	
	boolean canPlaceLayoutFields();

	boolean canPlaceLayoutEvents();

	boolean forbidPassingBindings();

	String getLayoutStubComponentTemplate();

}
