/*
 * Warning dialog with a single OK button that shows a message above a
 * LayoutManagerConversionManuallyPart built from a non-empty map of pages to their validation
 * problems. The pages chosen in that part are captured when the dialog closes, so getChosenPages
 * returns null until close has run.
 */
package com.cyderex.ide.ui.dialogs;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.ide.core.grid.managers.PageValidation;
import com.cyderex.ide.model.IGenericPanelLike;

import java.util.Collection;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IconAndMessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public final class LayoutManagerConversionManuallyDialog extends IconAndMessageDialog {
	private final String title;
	private final LayoutManagerConversionManuallyPart fPart;
	private Collection<? extends IGenericPanelLike> chosenPages;

	public LayoutManagerConversionManuallyDialog(Shell parentShell, String title,
			String message, Map<? extends IGenericPanelLike, PageValidation> pages2problem) {
		super(parentShell);
		this.title= Strings.nullToEmpty(title);
		this.message= Strings.nullToEmpty(message);
		// A null or empty map fails with IllegalArgumentException before the part is built.
		Preconditions.checkArgument(pages2problem != null && 
				!pages2problem.isEmpty());
		this.fPart = new LayoutManagerConversionManuallyPart(pages2problem);
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}
	
	@Override
	protected Image getImage() {
		return getWarningImage();
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(this.title);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		createMessageArea(parent);
		final Control controlPart = fPart.createControl(parent );
		final GridData data= new GridData(GridData.FILL_BOTH);
		data.verticalIndent= 3;
		data.heightHint= 200;
		// The part spans both grid columns that createMessageArea uses for the warning image and
		// the message text, and is given a default height of 200 pixels.
		data.horizontalSpan= 2;
		controlPart.setLayoutData(data);
		controlPart.setFont(controlPart.getParent().getFont());
		return parent;
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
	}

	@Override
	public boolean close() {
		// Read before super.close disposes the widgets, so the chosen pages are still available to
		// callers afterwards.
		chosenPages = fPart.getChosenPages();
		return super.close();
	}

	public Collection<? extends IGenericPanelLike> getChosenPages() {
		return chosenPages;
	}
	
}
