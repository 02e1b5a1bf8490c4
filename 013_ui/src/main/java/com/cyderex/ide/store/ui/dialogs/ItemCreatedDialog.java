/*
 * A Yes/No dialog telling the user that an item of the given resource type was created. It asks
 * whether to add a version now, and the caller reads the answer from the return code. The message
 * text is built from fixed line templates, with the resource type's name put into each one.
 */
package com.cyderex.ide.store.ui.dialogs;

import com.google.common.collect.ImmutableList;
import com.cyderex.commons.base.Enums2;
import com.cyderex.commons.base.WordFormat;
import com.cyderex.commons.eclipse.ui.dialogs.CommonDialog;
import com.cyderex.commons.eclipse.ui.dialogs.DialogConfiguration;
import com.cyderex.ide.store.core.model.IItem;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public final class ItemCreatedDialog extends CommonDialog {

	private IItem.ResourceType resType;

	public ItemCreatedDialog(Shell shell, IItem.ResourceType resType) {
		super(shell, new DialogConfiguration.Builder()
				.dialogTitle(String.format("%s Created",
						Enums2.toString(resType, WordFormat.CAPITALIZED_WORDS)))
				.buttons(IDialogConstants.YES_ID, IDialogConstants.NO_ID)
				.build());
		this.resType = resType;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite mainArea = (Composite) super.createDialogArea(parent);
		
		// Margins of 7 dialog units and the standard JFace spacing, converted to pixels using the
		// dialog font.
		GridLayoutFactory.fillDefaults()
				.margins(
						convertHorizontalDLUsToPixels(7),
						convertVerticalDLUsToPixels(7))
				.spacing(
						convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING),
						convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_SPACING))
				.applyTo(mainArea);
		
		Label label = new Label(mainArea, SWT.WRAP);
		// Each entry is a format template with at most one %s. Lines without %s, including the
		// empty ones, pass through String.format unchanged because the extra argument is ignored.
		List<String> lines = ImmutableList.of(
				"The %s has been created.",
				"",
				"To complete the publishing process of the %s you need to:",
				"1) Add a version to the %s",
				"2) Submit the newly created  version for approval",
				"",
				"Ok to add a version to your %s now?",
				"Otherwise you can add it at any moment from the components list.");

		// Every %s in every line gets the same lowercase-word form of the resource type.
		String itemLabel = Enums2.toString(resType, WordFormat.UNCAPITALIZED_WORDS);
		StringBuilder sb = new StringBuilder();
		// A newline is added after every line, the last one included.
		for (String line : lines) {
			sb.append(String.format(line, itemLabel));
			sb.append("\n");
		}
		label.setText(sb.toString());
		
		GridDataFactory.fillDefaults().grab(true, false).applyTo(label);
		
		return mainArea;
	}
}
