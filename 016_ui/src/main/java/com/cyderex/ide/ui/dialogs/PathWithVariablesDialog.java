/*
 * Base selection dialog for editing a path that may contain variables, returned as a one-element
 * result list. createDialogArea sets margins and dialog units, then builds a text field, filled
 * with the given path, and a right-aligned row of Restore Defaults, Browse File System and
 * Variables buttons. Restore Defaults writes the default path, and Variables opens the variables
 * preference page. Browse delegates to the subclass's browseFileSystem and copies back only a new,
 * non-null answer. computeResult reads the text field, so it needs the dialog area to exist.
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
import org.eclipse.ui.dialogs.SelectionStatusDialog;

public abstract class PathWithVariablesDialog extends SelectionStatusDialog {

	private final String outputPath;
	private Text text;
	private final String description;
	private final String defaultPath;
	
	public PathWithVariablesDialog(Shell parent, String title, String description, String defaultPath, String outputPath) {
		super(parent);
		setTitle(Strings.nullToEmpty(title));
		setShellStyle(getShellStyle() | SWT.RESIZE);
		setMessage(description);
		this.outputPath = outputPath;
		// The title, description and default are turned from null into empty strings, but the
		// initial path is not, because it is passed straight to setText.
		this.description = Strings.nullToEmpty(description);
		this.defaultPath = Strings.nullToEmpty(defaultPath);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);

		GridLayout layout = new GridLayout();
		layout.marginWidth = 10;
		layout.marginHeight = 10;
		area.setLayout(layout);
		// Must come before createSelectionComponent, whose convertWidthInCharsToPixels call
		// depends on the font metrics recorded here.
		initializeDialogUnits(area);

		createSelectionComponent(area);
		return area;
	}

	private void createSelectionComponent(Composite parent) {
		Composite textComp = DialogUtils.createComposite(parent, SWT.NONE);
		textComp.setLayoutData(new GridData(
				SWT.FILL, SWT.CENTER,
				true, false));
		textComp.setLayout(new GridLayout(2, false));
		DialogUtils.createLabel(textComp, "Path:", SWT.NONE);
		text = DialogUtils.createText(textComp);
		GridData gd = new GridData(SWT.FILL,
				SWT.CENTER, true, false);
		gd.minimumWidth = convertWidthInCharsToPixels(80);
		text.setLayoutData(gd);
		text.setText(outputPath);

		Composite buttonsComp = DialogUtils.createComposite(parent, SWT.NONE);
		buttonsComp
				.setLayoutData(new GridData(SWT.FILL,
						SWT.CENTER, true, false));
		// Four columns: the space-filling empty label and three buttons, which end up at the right
		// edge.
		buttonsComp.setLayout(new GridLayout(4, false));
		Label fillLabel = DialogUtils.createLabel(buttonsComp, "", SWT.NONE);
		fillLabel.setLayoutData(new GridData(SWT.FILL,
				SWT.CENTER, true, false));

		Button defaultButton = new Button(buttonsComp, SWT.PUSH);
		defaultButton.setText("Restore Defaults");
		defaultButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				text.setText(defaultPath);
			}
		});

		Button browseButton = new Button(buttonsComp, SWT.PUSH);
		browseButton.setText("Browse File System...");
		browseButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				String oldValue = text.getText();
				String newValue = browseFileSystem(getShell(), oldValue, description);
				// Null (cancelled) or an unchanged answer leaves the field as typed.
				if (newValue != null && !newValue.equals(oldValue)) {
					text.setText(newValue);
				}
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
		// This dialog shows no help button.
		setHelpAvailable(false);
	}

	/**
	 * Gets the current text and the description as its message, and returns the chosen path, or
	 * null to keep the current text.
	 */
	protected abstract String browseFileSystem(Shell shell, String initialValue, String description);

	@Override
	protected void computeResult() {
		// The field's text, even if empty, is the single result entry.
		setResult(Collections.singletonList(text.getText()));
	}

}
