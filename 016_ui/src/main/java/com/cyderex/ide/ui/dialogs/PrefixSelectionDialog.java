/*
 * Lets the user edit the value of one prefix entry, checking each edit against the values of the
 * other entries in the same table. The constructor gathers those other values once; the text
 * field's modify listener then calls valueChanged, which runs isValidValue and shows any error in
 * the status line above the buttons. When OK is pressed, computeResult writes the text back into
 * the same PrefixInfo object that was passed in and returns it as the only selection result.
 */
package com.cyderex.ide.ui.dialogs;

import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.preferences.PrefixInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

public class PrefixSelectionDialog extends SelectionStatusDialog {
	/**
	 * Shared OK status, used to clear an earlier error before each new check.
	 */
	private static final Status OK_STATUS = new Status(IStatus.OK, "com.cyderex.ide.ui", 0, "", null);

	private PrefixInfo dialogInput;
	private Text prefixText;
	/**
	 * Values of every other PrefixInfo in the table, fixed when the dialog is constructed; the
	 * value being edited is left out.
	 */
	private Set<String> alreadyUsedValues;
	
	public PrefixSelectionDialog(Shell parent, PrefixInfo dialogInput, List tableInput) {
		super(parent);
		setTitle("Edit Prefix");
		setShellStyle(getShellStyle() | SWT.RESIZE);
		this.dialogInput = dialogInput;
		// Elements of the list that are not PrefixInfo are skipped.
		Set<String> alreadyUsedNamesTemp = new HashSet<String>();
		if (tableInput != null) {
			for (Object obj : tableInput) {
				// The equals check leaves out the entry being edited, so keeping or restoring its
				// own value is never reported as a duplicate.
				if (obj instanceof PrefixInfo && !((PrefixInfo) obj).equals(dialogInput)) {
					alreadyUsedNamesTemp.add(((PrefixInfo) obj).getValue());
				} 
			}
		}
		alreadyUsedValues = Collections.unmodifiableSet(alreadyUsedNamesTemp);
		setStatusLineAboveButtons(true);
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite selComponent = createSelectionComponent(area);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		selComponent.setLayoutData(gd);
		return area;
	}
	
	private Composite createSelectionComponent(Composite parent) {
		Composite composite = DialogUtils.createComposite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 3;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);

		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = GridData.CENTER;

		Label label = DialogUtils.createLabel(composite, "", SWT.NONE);
		label.setImage(dialogInput.getImage());
		this.prefixText = DialogUtils.createStringField(composite, dialogInput.getLabel());
		this.prefixText.setText(dialogInput.getValue());
		// Re-checks the value on every keystroke, so the status line always matches the current
		// text.
		this.prefixText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				valueChanged();
			}
		});
		// Checks the starting text at once, so the status is set before the user types anything.
		valueChanged();
		PlatformUI.getWorkbench().getHelpSystem().setHelp(composite, "com.cyderex.ide.ui." + getClass().getSimpleName());
		return composite;
	}
	
	private void valueChanged() {
		// The status is reset to OK first; without this, an error would stay on screen after the
		// text became valid again.
		updateStatus(OK_STATUS);
		if (prefixText == null || prefixText.isDisposed()) {
			return;
		}
		String newName = prefixText.getText();
		// A value equal to the original is accepted without further checks.
		if (dialogInput.getValue().equals(newName)) {
			return;
		} else {
			String errMsg = isValidValue(newName);
			if (errMsg != null) {
				updateStatus(Statuses.getErrorStatus(null, errMsg, WRUIPlugin.getDefault().getBundle()));
			}
		}
	}

	/**
	 * Returns null for a valid value, otherwise the first failing rule's message; for example,
	 * with other values {"ab","cd"}, "" gives empty, " cd " gives already used (after trimming),
	 * "c-d" gives invalid characters, and "ef" gives null.
	 */
	private String isValidValue(String name) {
		if (name == null || name.trim().equals("")) {
			return "Prefix cannot be empty";
		} else if (alreadyUsedValues.contains(name.trim())){
			return "Prefix already used";
		} else {
			// This loop checks the untrimmed text, so a value with leading or trailing spaces
			// fails here even when its trimmed form is free.
			for (char ch : name.toCharArray()) {
				if (!Character.isLetterOrDigit(ch)) {
					return "Prefix contains invalid characters";
				}
			}
		}
		return null;
	}

	protected void computeResult() {
		List<PrefixInfo> newList = new ArrayList<PrefixInfo>();
		// Changes the caller's PrefixInfo in place rather than a copy.
		dialogInput.setValue(prefixText.getText());
		newList.add(dialogInput);
		setSelectionResult(newList.toArray());
	}

	@Override
	protected void okPressed() {
		// The result is read before super.okPressed, which closes the dialog and disposes the text
		// widget that computeResult reads.
		computeResult();
		super.okPressed();
	}
	
	
}
