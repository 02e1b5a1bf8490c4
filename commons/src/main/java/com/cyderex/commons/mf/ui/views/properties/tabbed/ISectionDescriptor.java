package com.cyderex.commons.mf.ui.views.properties.tabbed;

/**
 * Describes one property section: its tab, its section instance and the filter deciding where it
 * applies.
 */
public interface ISectionDescriptor extends org.eclipse.ui.views.properties.tabbed.ISectionDescriptor {

	@Override
	ISection getSectionClass();
}
