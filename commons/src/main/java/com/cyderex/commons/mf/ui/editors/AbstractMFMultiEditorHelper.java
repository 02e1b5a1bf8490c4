/*
 * Every hook is empty or answers null or false, except getModelTitle, which falls back to the
 * editor input's name.
 */
package com.cyderex.commons.mf.ui.editors;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IEditorInput;

import com.cyderex.commons.mf.IMFRootElement;

/** A multi-editor helper that does nothing extra; subclasses override the steps they need. */
public abstract class AbstractMFMultiEditorHelper implements IMFMultiEditorHelper {

	public void openedEditor(MFMultiEditor multiEditor) {
	}

	public Image getEditorTitleImage(ImageDescriptor imageDescriptor, IFile file) {
		return null;
	}

	public void createdPages(MFMultiEditor multiEditor, long startTime) {
	}

	/**
	 * False by default, so no loading progress bar is asked for.
	 */
	public boolean computeLoadingProgressBarRequired(IFile file) {
		return false;
	}

	public void dispose(MFMultiEditor multiEditor) {
	}

	public IModelConverterExceptionHandler buildModelConverterExceptionHandler(IMFRootElement inputModel,
			String sourceModelUri) throws Exception {
		return null;
	}

	public String getModelTitle(IEditorInput input) {
		// A null input gives an empty title instead of a NullPointerException; otherwise the
		// input's own name is used.
		return input == null ? "" : input.getName();
	}
}
