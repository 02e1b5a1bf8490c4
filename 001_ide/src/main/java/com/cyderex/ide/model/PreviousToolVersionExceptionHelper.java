/*
 * Builds the model-converter exception raised when a project was saved by a newer version of the
 * tool. The exception carries a message with a link anchor, the id of the handler class, and a
 * filler that writes the message onto the root element under MESSAGE_ATTRIBUTE_NAME.
 */
package com.cyderex.ide.model;

import com.google.common.base.Strings;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFModelConverter;
import com.cyderex.commons.mf.IMFRootElement;

import javax.annotation.Nonnull;

import org.eclipse.core.resources.IProject;

public final class PreviousToolVersionExceptionHelper {
	
	public static final String MESSAGE_ATTRIBUTE_NAME = "wrExceptionMessage";
	/**
	 * Matches the text inside the message's <a>here</a> anchor.
	 */
	public static final String MESSAGE_ANCHOR_1 = "here";
	public static final String EXCEPTION_HANDLER = "com.cyderex.ide.ui.editors.PreviousToolVersionExceptionHandler";

	private PreviousToolVersionExceptionHelper() {
		
	}
	
	/**
	 * Creates a new exception and a new filler on each call, with the same fixed message each
	 * time.
	 */
	public static IMFModelConverter.ModelConverterException getException(@Nonnull final IProject project) {
		final String message = "This project has been saved with a newer version of CydeRex, please consider to update your CydeRex installation to get all the new enhancements.\n"
				+ "Click <a>here</a> to open the project anyway.";
		return new IMFModelConverter.ModelConverterException(message, project, new _ModelFiller(message), EXCEPTION_HANDLER, null);
	}
	
	private static final class _ModelFiller implements IMFModelConverter.ModelConverterException.IModelFiller {
		
		private final String message;
		
		private _ModelFiller(final String message) {
			this.message = Strings.nullToEmpty(message);
		}
		
		/**
		 * Casts the root to MFElement, so a root of any other implementation causes a
		 * ClassCastException.
		 */
		@Override
		public void fill(@Nonnull final IMFRootElement rootElement) {
			((MFElement) rootElement).setAttribute(MESSAGE_ATTRIBUTE_NAME, message);
		}
		
	}
	
}
