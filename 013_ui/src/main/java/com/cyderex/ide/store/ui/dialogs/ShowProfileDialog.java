/*
 * Displays a profile's user id, first name and last name as read-only label/text pairs in a
 * two-column grid, with OK as the only button. Each row's label comes from the property class's
 * simple name and its value from the profile.
 */
package com.cyderex.ide.store.ui.dialogs;

import com.cyderex.commons.base.WordFormat;
import com.cyderex.commons.eclipse.ui.dialogs.CommonDialog;
import com.cyderex.commons.eclipse.ui.dialogs.DialogConfiguration;
import com.cyderex.commons.eclipse.ui.dialogs.Dialogs;
import com.cyderex.ide.store.core.model.IProfile;
import com.cyderex.mf.core.IModelProperty;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public final class ShowProfileDialog extends CommonDialog {

	private final IProfile profile;

	public ShowProfileDialog(Shell parentShell, IProfile profile) {
		super(parentShell, new DialogConfiguration.Builder()
				.dialogTitle("Profile").buttons(new Integer[] { IDialogConstants.OK_ID }).build());
		this.profile = profile;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite mainArea = (Composite) super.createDialogArea(parent);
		// Two columns, so each label and its text field fall on one row in the order the fields
		// are added.
		GridLayoutFactory.fillDefaults().margins(4, 4).numColumns(2).equalWidth(false).applyTo(mainArea);
		addInfoField(mainArea, IProfile.UserId.class);
		addInfoField(mainArea, IProfile.FirstName.class);
		addInfoField(mainArea, IProfile.LastName.class);
		return mainArea;
	}
	
	/**
	 * Adds one label and one text field to the parent, so each call fills exactly one two-column
	 * row.
	 */
	private void addInfoField(Composite parent, Class<? extends IModelProperty> prop){
		Label label = new Label(parent, SWT.NONE);
		// The label is the property class's simple name converted from upper camel case to
		// capitalized words, followed by a colon.
		label.setText(WordFormat.UPPER_CAMEL.to(WordFormat.CAPITALIZED_WORDS, prop.getSimpleName()) + ":");
		GridDataFactory.fillDefaults().grab(false, false).align(SWT.FILL, SWT.CENTER).applyTo(label);
		Text text = new Text(parent, SWT.BORDER | SWT.LEFT | SWT.READ_ONLY);
		text.setText(profile.getStringValue(prop));
		// Only the width from the 60-character, one-row measurement is used; the height stays
		// SWT.DEFAULT, and the field also grabs extra horizontal space.
		GridDataFactory.fillDefaults().grab(true, false).align(SWT.FILL, SWT.CENTER).hint(Dialogs.charsToPixels(text, 60, 1).x, SWT.DEFAULT).applyTo(text);
	}

}
