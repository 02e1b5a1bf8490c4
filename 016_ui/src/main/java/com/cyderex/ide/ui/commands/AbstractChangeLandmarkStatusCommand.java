package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;
import com.cyderex.ide.model.IGenericLandmarkContributor;

import javax.annotation.Nonnull;

import org.eclipse.gef.EditPartViewer;

/**
 * Base command toggling the landmark status attribute of a landmark contributor.
 * 
 * @param <L> the landmark contributor type
 */
abstract class AbstractChangeLandmarkStatusCommand<L extends IGenericLandmarkContributor> extends SetAttributeCommand {
	public AbstractChangeLandmarkStatusCommand(@Nonnull IClipboardAttributeDescriptor attributeDescriptor,
			@Nonnull L genericLandmarkContributor, EditPartViewer viewer) {
		// Toggles the status. A contributor that already contributes landmarks gets null for the
		// attribute; any other gets "true".
		super(genericLandmarkContributor, attributeDescriptor.getAttributeName(), genericLandmarkContributor.contributeLandmarks() ? null : "true", //$NON-NLS-1$
				"webml", viewer);//$NON-NLS-1$
		setLabel("Change " + attributeDescriptor.getLabel()); 
	}

}
