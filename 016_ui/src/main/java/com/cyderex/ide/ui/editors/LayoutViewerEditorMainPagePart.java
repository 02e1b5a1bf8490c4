/*
 * Supplies the non-graph main page of the layout viewer editor by wrapping a
 * LayoutViewerEditorPart built for the given graph editor. The part's actions are registered at
 * construction, and its widgets are filled into a content panel in createControl. The panel is
 * laid out again whenever the part receives a new input page. The model file and project are
 * resolved lazily from the multi-editor's input and then cached. Model change events and
 * multi-editor selection changes are ignored, and dispose only disposes the wrapped part.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Adaptables;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.MFElementChangedEvent;
import com.cyderex.commons.mf.ui.editors.INonGraphEditorMainPagePart;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.grid.views.LayoutViewerEditorPart;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public final class LayoutViewerEditorMainPagePart implements INonGraphEditorMainPagePart {
	private final MFGraphEditor fGraphEditor;
	private IFile modelFile;
	private IProject project;
	private Composite contentPanel;

	private final LayoutViewerEditorPart fLayoutViewerEditorPart;
	
	public LayoutViewerEditorMainPagePart(MFGraphEditor graphEditor) {
		fGraphEditor = graphEditor;
		Preconditions.checkNotNull(graphEditor);
		
		// This anonymous subclass re-lays out the panel after each input page change, so sizes are
		// recomputed for all nested widgets.
		fLayoutViewerEditorPart = new LayoutViewerEditorPart(graphEditor) {
			@Override
			public void setInputPage(IGenericPanelLike page, IStructuredSelection sel) {
				super.setInputPage(page, sel);
				relayoutContentPanel();
			}
		};
		fLayoutViewerEditorPart.registerActions();
	}

	public LayoutViewerEditorPart getLayoutViewerEditorPart() {
		return fLayoutViewerEditorPart; 
	}
	
	MFGraphEditor getGraphEditor() {
		return fGraphEditor;
	}
	
	IFile getModelFile() {
		if (modelFile == null) {
			// The multi-editor's input is adapted to an IFile. A null result throws
			// NullPointerException, but the field has already been set to null, so the next call
			// tries the lookup again.
			modelFile = Adaptables.getAdapter(fGraphEditor.getMultiEditor().getEditorInput(), IFile.class);
			Preconditions.checkNotNull(modelFile);
		}
		return modelFile;
	}
	
	IProject getProject() {
		if (project == null) {
			project = getModelFile().getProject();
			Preconditions.checkNotNull(project);
		}
		return project;
	}
	
	@Override
	public void createControl(Composite parent) {
		// createControl may run only once per instance; a second call throws
		// IllegalStateException.
		Preconditions.checkState(contentPanel == null);

		contentPanel = new Composite(parent, SWT.NONE);
		contentPanel.setFont(contentPanel.getParent().getFont());
		GridDataFactory.fillDefaults().grab(true, true).applyTo(contentPanel);
		GridLayoutFactory.fillDefaults().spacing(0, 0).applyTo(contentPanel);
		
		// The part fills the panel before the first layout, so that layout covers the part's
		// widgets.
		fLayoutViewerEditorPart.fillPanel(contentPanel);
		
		relayoutContentPanel();
	}	

	private void relayoutContentPanel() {
		try {
			// This is also reached from setInputPage. If that happens before createControl,
			// contentPanel is still null, and the resulting exception is logged rather than
			// thrown.
			contentPanel.layout(true, true);	
		} catch (Throwable t) {
			Logs.logError(t, t.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
		}
	}
		
	@Override
	public void refresh(MFElementChangedEvent event) {
	}
	
	@Override
	public void dispose() {
		fLayoutViewerEditorPart.dispose();
	}

	@Override
	public void notifyMultiEditorSelectionChanged(MFGraphEditor graphEditor, ISelection selection) {
	}
}
