/*
 * Collects field descriptions through addTextField and addCustomField, then builds one label and
 * one control per description, in the order added, when the dialog area is created. Each Text
 * created carries its id as widget data under "FIELD_ID" and is kept in controlList. Each field
 * that refuses empty text or brings a validator adds to the shared validators list, which
 * validateFields runs after every edit and once the buttons exist. On OK the texts are copied into
 * valueMap and controlList is cleared, so getValue reads the saved values once the widgets are
 * gone. Fields must be added before open, since fieldList is read only while the dialog area is
 * built.
 */
package com.cyderex.commons.mf.ui.dialogs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * A dialog of labelled text fields, each with an id; OK is enabled while every validator passes.
 * The values are read with {@link #getValue(String)} after OK.
 */
public class MFMultipleInputDialog extends Dialog {

	/** Decides whether the fields allow OK. */
	public abstract static class Validator {

		/**
		 * Called through validateFields after each edit of any field and takes no argument, so it
		 * reads the widgets it checks itself.
		 */
		public abstract boolean validate();
	}

	/**
	 * Holds one field's settings from its add call until createDialogArea builds it; custom picks
	 * createCustomField over createTextField.
	 */
	private static final class FieldSummary {
		final String id;
		final String label;
		final String initialValue;
		final boolean allowEmpty;
		final Validator validator;
		final boolean enabled;
		final boolean editable;
		final boolean custom;

		FieldSummary(String id, String label, String initialValue, boolean allowEmpty, Validator validator, boolean enabled,
				boolean editable, boolean custom) {
			this.id = id;
			this.label = label;
			this.initialValue = initialValue;
			this.allowEmpty = allowEmpty;
			this.validator = validator;
			this.enabled = enabled;
			this.editable = editable;
			this.custom = custom;
		}
	}

	private final String title;

	private final String message;

	private final List<FieldSummary> fieldList = new ArrayList<FieldSummary>();

	/**
	 * The texts in creation order; getValue and okPressed find a field by its "FIELD_ID" data, and
	 * OK empties the list.
	 */
	protected final List<Control> controlList = new ArrayList<Control>();

	/**
	 * Grows as fields are created, so it is empty until createDialogArea runs; OK is enabled only
	 * when every entry passes.
	 */
	protected final List<Validator> validators = new ArrayList<Validator>();

	/**
	 * Field id to text, filled on OK so the values outlive the disposed widgets.
	 */
	private final Map<String, String> valueMap = new HashMap<String, String>();

	protected Composite panel;

	public MFMultipleInputDialog(Shell shell, String title, String message) {
		super(shell);
		this.title = title;
		this.message = message;
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		if (title != null) {
			shell.setText(title);
		}
	}

	public void addTextField(String id, String label, String initialValue, boolean allowEmpty, Validator validator,
			boolean enabled, boolean editable) {
		fieldList.add(new FieldSummary(id, label, initialValue, allowEmpty, validator, enabled, editable, false));
	}

	/** A field created by {@link #createCustomField}. */
	public void addCustomField(String id, String label, String initialValue, boolean allowEmpty, Validator validator,
			boolean enabled, boolean editable) {
		fieldList.add(new FieldSummary(id, label, initialValue, allowEmpty, validator, enabled, editable, true));
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		if (message != null) {
			new Label(container, SWT.WRAP).setText(message);
		}
		panel = new Composite(container, SWT.NONE);
		// Two columns: each text field adds a label then its Text, one row per field; a custom
		// field that adds another number of controls shifts the rows after it.
		panel.setLayout(new GridLayout(2, false));
		panel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		for (FieldSummary f : fieldList) {
			if (f.custom) {
				createCustomField(f.id, f.label, f.initialValue, f.allowEmpty, f.validator, f.enabled, f.editable);
			} else {
				createTextField(f);
			}
		}
		return container;
	}

	private void createTextField(FieldSummary f) {
		new Label(panel, SWT.NONE).setText(f.label);
		final Text text = new Text(panel, SWT.SINGLE | SWT.BORDER);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.widthHint = 300;
		text.setLayoutData(data);
		text.setData("FIELD_ID", f.id);
		if (f.initialValue != null) {
			text.setText(f.initialValue);
		}
		text.setEnabled(f.enabled);
		text.setEditable(f.editable);
		// The check keeps the Text itself, so it tests the live text each time rather than the
		// initial value.
		if (!f.allowEmpty) {
			validators.add(new Validator() {
				@Override
				public boolean validate() {
					return !text.getText().isEmpty();
				}
			});
		}
		if (f.validator != null) {
			validators.add(f.validator);
		}
		// Every edit re-runs all validators, not just this field's.
		text.addModifyListener(e -> validateFields());
		controlList.add(text);
	}

	/** Creates a field added with {@link #addCustomField}; a text field by default. */
	protected void createCustomField(String id, String label, String initialValue, boolean allowEmpty, Validator validator,
			boolean enabled, boolean editable) {
		// custom is false here, so createTextField is reached without coming back to this method.
		createTextField(new FieldSummary(id, label, initialValue, allowEmpty, validator, enabled, editable, false));
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		// The initial texts were set before any listener existed and validateFields did nothing
		// while OK was missing, so OK gets its first state here.
		validateFields();
	}

	/** The value of field id: its current text, or the value on OK. */
	public String getValue(String id) {
		// While the dialog is open the live text wins; after Cancel the disposed texts are skipped
		// and, with no earlier OK, the map gives null.
		for (Control c : controlList) {
			if (c instanceof Text && !c.isDisposed() && id.equals(c.getData("FIELD_ID"))) {
				return ((Text) c).getText();
			}
		}
		return valueMap.get(id);
	}

	@Override
	protected void okPressed() {
		for (Control c : controlList) {
			if (c instanceof Text) {
				// With two fields of one id, the later text wins here, while getValue on the open
				// dialog returns the earlier one.
				valueMap.put((String) c.getData("FIELD_ID"), ((Text) c).getText());
			}
		}
		// Cleared before super.okPressed closes the dialog, so getValue afterwards reads valueMap
		// only.
		controlList.clear();
		super.okPressed();
	}

	public void validateFields() {
		// Null until createButtonsForButtonBar has run, so edits made before then change nothing.
		Button ok = getButton(IDialogConstants.OK_ID);
		if (ok == null) {
			return;
		}
		for (Validator v : validators) {
			if (!v.validate()) {
				ok.setEnabled(false);
				return;
			}
		}
		ok.setEnabled(true);
	}
}
