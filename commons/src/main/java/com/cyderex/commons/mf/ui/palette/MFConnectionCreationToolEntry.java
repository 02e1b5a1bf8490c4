/*
 * A GEF connection creation tool entry that takes an explicit id, set right after the base
 * constructor, apart from its label.
 */
package com.cyderex.commons.mf.ui.palette;

import java.util.Map;

import org.eclipse.gef.palette.ConnectionCreationToolEntry;
import org.eclipse.gef.requests.CreationFactory;
import org.eclipse.jface.resource.ImageDescriptor;

/** A palette entry creating connections; its id names the command it creates. */
public class MFConnectionCreationToolEntry extends ConnectionCreationToolEntry {

	public MFConnectionCreationToolEntry(String id, String label, String description, CreationFactory factory,
			ImageDescriptor iconSmall, ImageDescriptor iconLarge) {
		super(label, description, factory, iconSmall, iconLarge);
		setId(id);
	}

	/**
	 * The override returns the base properties unchanged; rawtypes is suppressed because the
	 * signature uses the raw Map.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public Map getToolProperties() {
		return super.getToolProperties();
	}
}
