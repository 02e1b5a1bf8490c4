package com.cyderex.commons.mf.ui.palette;

import java.util.Map;

import org.eclipse.gef.palette.CreationToolEntry;
import org.eclipse.gef.requests.CreationFactory;
import org.eclipse.jface.resource.ImageDescriptor;

/** A palette entry creating model elements; its id names the command it creates. */
public class MFCreationToolEntry extends CreationToolEntry {

	public MFCreationToolEntry(String id, String label, String description, CreationFactory factory,
			ImageDescriptor iconSmall, ImageDescriptor iconLarge) {
		super(label, description, factory, iconSmall, iconLarge);
		setId(id);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Map getToolProperties() {
		return super.getToolProperties();
	}
}
