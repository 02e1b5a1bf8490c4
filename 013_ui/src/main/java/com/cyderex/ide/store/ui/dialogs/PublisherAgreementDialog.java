/*
 * Shows publisher terms of use, read from a bundle resource, and registers the user as a publisher
 * when OK is pressed. createDialogArea builds the read-only terms text and an embedded progress
 * part. buttonPressed then runs the publisher operation against that progress part. The dialog
 * therefore must have built its area before OK can be handled. A failed or interrupted operation
 * leaves the dialog open, and only success or another button reaches the base handling.
 */
package com.cyderex.ide.store.ui.dialogs;

import com.google.common.base.Charsets;
import com.google.common.io.ByteSource;
import com.cyderex.commons.eclipse.osgi.Bundles;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.dialogs.CommonTitleAreaDialog;
import com.cyderex.commons.eclipse.ui.dialogs.DialogConfiguration;
import com.cyderex.commons.eclipse.ui.dialogs.Dialogs;
import com.cyderex.commons.eclipse.ui.dialogs.ErrorDialogBuilder;
import com.cyderex.commons.eclipse.ui.operations.IOperationWithProgress;
import com.cyderex.ide.store.core.model.IAuthorization;
import com.cyderex.ide.store.ui.StoreUI;
import com.cyderex.ide.store.ui.operations.StoreOperations;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.operation.ModalContext;
import org.eclipse.jface.wizard.ProgressMonitorPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public final class PublisherAgreementDialog extends CommonTitleAreaDialog {

	/**
	 * Set in createDialogArea and used as the progress monitor for the publisher operation, so it
	 * is null until the dialog area exists.
	 */
	private ProgressMonitorPart progressPart;
	
	public PublisherAgreementDialog(Shell parentShell) {
		super(parentShell, new DialogConfiguration.Builder()
				.dialogTitle("CydeRex Add-ons")
				.areaTitle("CydeRex Add-ons Terms of Use")
				.areaMessage("To start contributing to CydeRex Add-ons please review and accept the Terms of Use")
				.okCancelButtons().build());
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite mainArea = (Composite)super.createDialogArea(parent);
		Composite content = new Composite(mainArea, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(content);
		GridLayoutFactory.fillDefaults().margins(8, 8).equalWidth(false).applyTo(content); 
		
		StyledText styledText = new StyledText(content, 
				SWT.BORDER | SWT.V_SCROLL | SWT.READ_ONLY);
		setText(styledText);
		// The size hint is 80 columns by 10 rows of the widget's font. Only horizontal grab is
		// set, so the width follows the dialog while the height stays at the hint and longer text
		// scrolls.
		GridDataFactory.fillDefaults().hint(Dialogs.charsToPixels(styledText, 80, 10)).grab(true, false).applyTo(styledText);

		progressPart = new ProgressMonitorPart(content, new GridLayout(), -1);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(progressPart);
		
		return mainArea;
	}

	/**
	 * Reads the resource as UTF-8 lines, trims each one, and appends it followed by a newline. If
	 * reading throws, the text keeps whatever was appended before the failure.
	 */
	private void setText(final StyledText styledText) {
		styledText.setWordWrap(true);
		ByteSource in = Bundles.asByteSource(StoreUI.getDefault().getBundle(), "PublisherTermsOfUse.txt");
		try {
			List<String> lines = in.asCharSource(Charsets.UTF_8).readLines();
			for (String line : lines) {
				line = line.trim();
				// lines wrapped in <b>...</b> are shown in bold, without the markers
				if(line.startsWith("<b>") && line.endsWith("</b>")){
					// Strips the 3-character opening and 4-character closing markers; for example
					// "<b>Terms</b>" (length 12) becomes substring(3, 8), which is "Terms".
					line = line.substring(3, line.length() - 4);
					StyleRange styleRange = new StyleRange();
					// The start is taken from the character count before appending, so the range
					// covers exactly this line. The newline is appended after the style is set, so
					// it stays outside the bold range.
					styleRange.start = styledText.getCharCount();
					styleRange.length = line.length();
					styleRange.fontStyle = SWT.BOLD;
					styledText.append(line);
					styledText.setStyleRange(styleRange);
					styledText.append("\n");
				}else{
					styledText.append(line);
					styledText.append("\n");					
				}
			}
		} catch (IOException ignore) {
		}
	}
	
	@Override
	protected Control createButtonBar(Composite parent) {
		Control control = super.createButtonBar(parent);
		// The base button bar has just created the buttons, so OK can be enabled here.
		getButton(OK).setEnabled(true);
		return control;
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if(buttonId == OK){
			IOperationWithProgress<IAuthorization> op = StoreOperations.newMakePublisherOperation();
			try {
				// fork=true runs the operation outside the UI thread while progressPart reports on
				// it, and passing the display keeps the UI responsive during the run.
				ModalContext.run(op, true, progressPart, getShell().getDisplay());
			} catch (InterruptedException ignore) {
				// An interrupted run returns without closing the dialog.
				return;
			} catch (InvocationTargetException e) {
				new ErrorDialogBuilder()
					.shell(Workbenches.getActiveShell())
					.title("Error")
					.message("An error occurred registering the user's choice")
					.exception(e).build().open();
				// Besides the error dialog, the cause's message is shown in the title area. The
				// return keeps this dialog open so the user can retry or cancel.
				setErrorMessage(e.getCause().getMessage());
				return;
			}
		}
		super.buttonPressed(buttonId);
	}
	
}
