package com.cyderex.commons.mf.ui.editors;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPartSite;

import com.cyderex.commons.mf.model.IModelPersister;

/** Checks (and may convert) a model file before a multi-page editor loads it. */
public interface IModelCreationPreChecker {

	/** false stops the opening of the editor. */
	boolean check(IFile file, String modelId, IWorkbenchPartSite partSite, IProgressMonitor monitor) throws Exception;

	/** Whether the check changed the model so that the editor opens dirty. */
	boolean isDirty(IFileEditorInput fileEditorInput, IModelPersister modelPersister);
}
