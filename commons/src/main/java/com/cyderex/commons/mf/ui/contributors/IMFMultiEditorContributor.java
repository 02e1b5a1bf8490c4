package com.cyderex.commons.mf.ui.contributors;

import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;

import com.cyderex.commons.mf.IMFElement;

/**
 * A plug-in's part in the multi-page model editors of an id: checks run before the editor opens
 * (a failure stops the opening) and the paths of the pages.
 */
public interface IMFMultiEditorContributor {

	/** Whether the contributor applies to the editor (its id is the editor's class name). */
	boolean contributeTo(String editorId);

	void preInit(IEditorSite site, IEditorInput input) throws PartInitException;

	String computeGraphEditorPath(IMFElement element);

	String computeGraphEditorInputPath(IMFElement element);
}
