/*
 * Builds the converter exception raised when a project needs another edition, with a filler that
 * records the same message on the model's root element.
 */
package com.cyderex.commons.mf;

import com.cyderex.commons.startup.WRUIStartupPlugin;

import org.eclipse.core.resources.IProject;

/**
 * The failure of opening a project that needs a higher edition than the running one.
 */
public final class UnsupportedProjectTypeExceptionHelper {

	public static final String MESSAGE_ATTRIBUTE_NAME = "wrExceptionMessage";

	private UnsupportedProjectTypeExceptionHelper() {
	}

	public static IMFModelConverter.ModelConverterException getException(final WRUIStartupPlugin.EditionId requiredEdition,
			IProject project) {
		// With project "Shop" and an edition labelled "Pro" this gives "The project Shop requires
		// Pro."; with both null it gives "The project requires another edition.".
		final String message = "The project " + (project != null ? project.getName() + " " : "") + "requires "
				+ (requiredEdition != null ? requiredEdition.label : "another edition") + ".";
		return new IMFModelConverter.ModelConverterException(message, project, new IMFModelConverter.ModelConverterException.IModelFiller() {
			// Casts the root to MFElement, so any other root implementation fails here with a
			// ClassCastException.
			public void fill(IMFRootElement rootElement) {
				((com.cyderex.commons.internal.mf.MFElement) rootElement).setAttribute(MESSAGE_ATTRIBUTE_NAME, message);
			}
		}, null, null);
	}
}
