/*
 * Provides the base for web-editor main page parts that are not graphs: a scrolled form acts as a
 * title strip, and a content panel below it is filled by subclasses. createControl runs the build
 * under a busy indicator in this order: title bar, toolbar, content panel, fillFormBody, an
 * initial refresh(null), then relayout. The model file and project are resolved lazily from the
 * editor input and cached in fields. Selection changes are passed to subclasses only while this
 * part's editor is the active one in the multi-editor.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Adaptables;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.editors.INonGraphEditorMainPagePart;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.ide.ui.WRUIPlugin;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;

/**
 * Default abstract page part for web editors.
 */
abstract class AbstractWebEditorPagePart implements
		INonGraphEditorMainPagePart {

	/** Parent editor */
	private final MFGraphEditor fGraphEditor;

	/** Model file */
	private IFile modelFile;

	/** Project */
	private IProject project;

	/** The content panel */
	private Composite contentPanel;

	/**
	 * Creates a new AbstractWebEditorPagePart instance.
	 * 
	 * @param graphEditor
	 *            source editor
	 */
	public AbstractWebEditorPagePart(MFGraphEditor graphEditor) {
		// The field is assigned before the null check, but a null editor still throws at
		// construction.
		fGraphEditor = graphEditor;
		Preconditions.checkNotNull(graphEditor);
	}
	
	protected final FormToolkit getFormToolkit() {
		// The toolkit is obtained through ProjectEditorMainPagePart's static accessor rather than
		// created per part.
		return ProjectEditorMainPagePart.getFormToolkit();
	}

	final MFGraphEditor getGraphEditor() {
		return fGraphEditor;
	}

	final IFile getModelFile() {
		// Resolved once by adapting the editor input to IFile. If adaptation yields null,
		// checkNotNull throws and the field stays null, so the next call tries again.
		if (modelFile == null) {
			modelFile = Adaptables.getAdapter(
					fGraphEditor.getMultiEditor().getEditorInput(), IFile.class);
			Preconditions.checkNotNull(modelFile);
		}
		return modelFile;
	}

	final IProject getProject() {
		if (project == null) {
			// Derived from the model file, so calling this first also resolves and caches the
			// model file.
			project = getModelFile().getProject();
			Preconditions.checkNotNull(project);
		}
		return project;
	}

	@Override
	public final void createControl(final Composite parent) {
		final ScrolledForm form = new ScrolledForm(parent, SWT.NONE);
		// The form grabs only horizontal space and has a height hint of 40, so it stays a narrow
		// title strip. The content panel created later takes the remaining height.
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.BEGINNING)
				.grab(true, false).hint(SWT.DEFAULT, 40).applyTo(form);
		
		parent.setBackground(ColorConstants.white);
		Display display = parent.getDisplay();
		BusyIndicator.showWhile(display, new Runnable() {
			@Override
			public void run() {
				createFormContent(form, parent);
			}
		});
	}

	private void createFormContent(final ScrolledForm form, final Composite parent) {
		doInitTitleBar(form, parent);
		// A toolbar failure is logged and does not stop the page from being built. The toolbar is
		// refreshed only when the subclass reports that it added useful actions.
		try {
			IToolBarManager toolBarManager = form.getToolBarManager();
			if (fillToolBarManager(toolBarManager)) {
				toolBarManager.update(true);
			}
		} catch (Throwable exception) {
			Logs.logError(exception, "Cannot fill the title toolbar",
					WRUIPlugin.getDefault().getBundle());
		}
		// Created on the parent, not inside the form, so the panel is a sibling placed below the
		// title strip in the parent's layout.
		contentPanel = new Composite(parent, SWT.NONE);
		contentPanel.setFont(contentPanel.getParent().getFont());
		getFormToolkit().adapt(contentPanel);
		GridDataFactory.fillDefaults().grab(true, true).indent(0, 2)
				.applyTo(contentPanel);
		GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false)
				.spacing(0, 0).margins(0, 0).applyTo(contentPanel);

		fillFormBody(contentPanel);
		// Runs after fillFormBody so the refresh sees the widgets the subclass created. A null
		// selection is passed because nothing has been selected yet.
		refresh(null);
		relayoutContentPanel();
	}


	protected void doInitTitleBar(final ScrolledForm form,
			final Composite parent) {
		ProjectEditorMainPagePart.initTitleBar(form);
	}

	/**
	 * Fills the toolbar manager with the local actions.
	 * 
	 * @param toolBarManager
	 * @return true if it contains useful actions
	 */
	protected abstract boolean fillToolBarManager(IToolBarManager toolBarManager);

	/**
	 * Relayouts the content panel.
	 */
	final void relayoutContentPanel() {
		// Any failure during layout is logged rather than thrown to the caller.
		try {
			contentPanel.layout(true, true);
		} catch (Throwable exception) {
			Logs.logError(exception, exception.getLocalizedMessage(),
					WRUIPlugin.getDefault().getBundle());
		}
	}

	/** Fills the form body */
	abstract void fillFormBody(Composite contentPanel);

	@Override
	public final void notifyMultiEditorSelectionChanged(MFGraphEditor graphEditor, ISelection selection) {
		// This part is bound to one editor, so a notification meant for a different editor throws
		// IllegalStateException.
		Preconditions.checkState(fGraphEditor == graphEditor);
		// Notifications for an editor that is not active are ignored, so subclasses react only to
		// the visible editor.
		if(graphEditor.getMultiEditor().getActiveGraphEditor() != graphEditor)
			return;
		doNotifyMultiEditorSelectionChanged(graphEditor, selection);
	}

	protected abstract void doNotifyMultiEditorSelectionChanged(MFGraphEditor graphEditor, ISelection selection);
}
