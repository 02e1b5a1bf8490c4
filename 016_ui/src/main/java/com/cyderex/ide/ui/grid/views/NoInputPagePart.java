/*
 * Shows a message in place of the layout when no page is the input, worded by the project's
 * nature. createControl must run once before update, since update writes into the label created
 * there, and each public method throws IllegalStateException after dispose.
 */
package com.cyderex.ide.ui.grid.views;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

final class NoInputPagePart {

	/**
	 * Set in dispose's finally block, so the part counts as disposed even if doDispose throws; a
	 * second dispose then fails checkState.
	 */
	private boolean disposed;

	private Composite noPageMessage;
	
	private Label noPageLabel;

	private void checkState() {
		Preconditions.checkState(!disposed, "Disposed");
	}

	public Control createControl(Composite parent) {
		checkState();
		// A second createControl call throws IllegalStateException instead of building another
		// composite.
		Preconditions.checkState(noPageMessage == null, "Control already created");
		noPageMessage = new Composite(parent, SWT.NONE);
		noPageMessage.setBackground(ColorConstants.listBackground);
		FillLayout noPageMessageLayout = new FillLayout();
		noPageMessageLayout.marginWidth = 5;
		noPageMessageLayout.marginHeight = 5;
		noPageMessage.setLayout(noPageMessageLayout);

		noPageLabel = new Label(noPageMessage, SWT.LEFT | SWT.WRAP);
		noPageLabel.setBackground(ColorConstants.listBackground);
		return noPageMessage;
	}

	public Composite getControl() {
		checkState();
		return noPageMessage;
	}

	public void dispose() {
		checkState();
		try {
			doDispose();
		} finally {
			this.disposed = true;
		}
	}

	private void doDispose() {
		
	}

	public void update(IMFRootElement rootElement) {
		checkState();
		IFile modelFile = MFPlugin.getDefault().getFile(rootElement);
		// A model file that cannot be found gives a null project, which is passed on to hasNature.
		IProject prj = modelFile != null ? modelFile.getProject() : null;
		// Projects with the mobile nature get wording about screens and toolbars instead of pages.
		if(ProjectNatures.hasNature(prj, "com.cyderex.ide.MobileNature")) {
			noPageLabel.setText("Select a screen or a toolbar from the Editor or the Outline to display its layout.");
		} else {
			noPageLabel.setText("Select a page from the Editor or the Outline to display its layout.");
		}
	}

}
