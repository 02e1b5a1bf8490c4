package com.cyderex.commons.mf.ui.editors;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IEditorInput;

import com.cyderex.commons.mf.IMFRootElement;

/** Model-specific steps of a multi-page editor's life: opening, title, disposal. */
public interface IMFMultiEditorHelper {

	void openedEditor(MFMultiEditor multiEditor);

	/** The title image, or null for the editor's own. */
	Image getEditorTitleImage(ImageDescriptor imageDescriptor, IFile file);

	void createdPages(MFMultiEditor multiEditor, long startTime);

	boolean computeLoadingProgressBarRequired(IFile file);

	void dispose(MFMultiEditor multiEditor);

	IModelConverterExceptionHandler buildModelConverterExceptionHandler(IMFRootElement inputModel,
			String sourceModelUri) throws Exception;

	String getModelTitle(IEditorInput input);
}
