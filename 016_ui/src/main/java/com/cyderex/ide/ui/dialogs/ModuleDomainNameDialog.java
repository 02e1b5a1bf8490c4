/*
 * Edits a single name in a resizable selection dialog and returns the edited text as a one-element
 * result list. createDialogArea sets margins and dialog units, then builds a row with the text
 * field (filled with the name given to the constructor) and a right-aligned button row. "Restore
 * Defaults" puts the constructor's default name back into the field, and "Variables..." opens the
 * variables preference page. computeResult reads the text field, so it works only after the dialog
 * area has been created.
 */
package com.cyderex.ide.ui.dialogs;

import com.google.common.base.Strings;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.ui.actions.VariablesPreferenceHelper;

import java.util.Collections;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

public class ModuleDomainNameDialog extends SelectionStatusDialog {
	private final String fModuleDomainName;
	private final String fDefaultModuleDomainName;

	public ModuleDomainNameDialog(Shell parent, String moduleDomainName, String defaultModuleDomainName) {
		super(parent);
		setTitle("Model Element Domain Name");
		setShellStyle(getShellStyle() | SWT.RESIZE);
		setMessage("Select the model element domain name");
		fModuleDomainName = moduleDomainName;
		// A null default becomes an empty string, so Restore Defaults never passes null to
		// setText; the initial name is stored as given and is passed to setText unchanged.
		fDefaultModuleDomainName = Strings.nullToEmpty(defaultModuleDomainName);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);

		GridLayout layout = new GridLayout();
		layout.marginWidth = 10;
		layout.marginHeight = 10;
		area.setLayout(layout);
		// Must run before createSelectionComponent, because convertWidthInCharsToPixels measures
		// with the font metrics recorded here.
		initializeDialogUnits(area);

		createSelectionComponent(area);
		return area;
	}

	/**
	 * Assigned in createSelectionComponent and read by computeResult and the Restore Defaults
	 * listener.
	 */
	private Text text;

	private void createSelectionComponent(Composite parent) {
		Composite textComp = DialogUtils.createComposite(parent, SWT.NONE);
		textComp.setLayoutData(new GridData(
				SWT.FILL, SWT.CENTER, true, false));
		textComp.setLayout(new GridLayout(2, false));
		DialogUtils.createLabel(textComp, "Name:", SWT.NONE);
		text = DialogUtils.createText(textComp);
		GridData gd = new GridData(SWT.FILL,
				SWT.CENTER, true, false);
		// Keeps the field at least 80 average characters wide, even when the dialog is shrunk.
		gd.minimumWidth = convertWidthInCharsToPixels(80);
		text.setLayoutData(gd);
		text.setText(fModuleDomainName);

		Composite buttonsComp = DialogUtils.createComposite(parent, SWT.NONE);
		buttonsComp.setLayoutData(new GridData(
				SWT.FILL, SWT.CENTER, true, false));
		buttonsComp.setLayout(new GridLayout(3, false));
		// The empty label is the only column that grabs extra width, which pushes the two buttons
		// to the right end of the three-column row.
		Label fillLabel = DialogUtils.createLabel(buttonsComp, "", SWT.NONE);
		fillLabel.setLayoutData(new GridData(SWT.FILL,
				SWT.CENTER, true, false));

		Button defaultButton = new Button(buttonsComp, SWT.PUSH);
		defaultButton.setText("Restore Defaults");
		defaultButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				text.setText(fDefaultModuleDomainName);
			}
		});

		Button varButton = new Button(buttonsComp, SWT.PUSH);
		varButton.setText("Variables...");
		varButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				VariablesPreferenceHelper.openVariablesPreferencePage();
			}
		});

		// The help context id follows the class name, e.g.
		// "com.cyderex.ide.ui.ModuleDomainNameDialog", so renaming the class changes it.
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.cyderex.ide.ui."
				+ getClass().getSimpleName());
	}

	@Override
	protected void computeResult() {
		// Whatever the field holds, including an empty string, becomes the single result entry.
		setResult(Collections.singletonList(text.getText()));
	}
}
