/*
 * Shows a question dialog with OK and Cancel whose custom area holds one radio button per choice,
 * with the default index checked at first. Each radio stores its own index in the selection field
 * when it becomes checked. The field is not reset on Cancel, so callers read getSelection only
 * after open() returned 0.
 */
package com.cyderex.commons.mf.ui.dialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks to choose one of several options (radio buttons); open() gives 0 for OK and
 * {@link #getSelection()} the index chosen.
 */
public class ChooserDialog extends MessageDialog {

	private final String[] choices;

	private int selection;

	public ChooserDialog(Shell parentShell, String title, Image titleImage, String message, String[] choices,
			int defaultChoice) {
		super(parentShell, title, titleImage, message, QUESTION,
				new String[] { IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL }, 0);
		this.choices = choices;
		this.selection = defaultChoice;
	}

	@Override
	protected Control createCustomArea(Composite parent) {
		Composite area = new Composite(parent, SWT.NONE);
		area.setLayout(new GridLayout(1, false));
		for (int i = 0; i < choices.length; i++) {
			final int index = i;
			Button b = new Button(area, SWT.RADIO);
			b.setText(choices[i]);
			// If the default index is outside 0..length-1, no radio starts checked and
			// getSelection keeps returning that index until the user picks one.
			b.setSelection(i == selection);
			b.addListener(SWT.Selection, e -> {
				// SWT fires Selection on the radio being unchecked too; this check keeps that
				// event from overwriting the index.
				if (b.getSelection()) {
					selection = index;
				}
			});
		}
		return area;
	}

	public int getSelection() {
		return selection;
	}
}
