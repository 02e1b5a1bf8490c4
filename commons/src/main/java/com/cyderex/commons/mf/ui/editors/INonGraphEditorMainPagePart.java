package com.cyderex.commons.mf.ui.editors;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Composite;

import com.cyderex.commons.mf.MFElementChangedEvent;

/** The content of a page of the multi-page editor that is not a graph (a form, a layout viewer). */
public interface INonGraphEditorMainPagePart {

	void createControl(Composite parent);

	void refresh(MFElementChangedEvent event);

	void notifyMultiEditorSelectionChanged(MFGraphEditor graphEditor, ISelection selection);

	void dispose();
}
