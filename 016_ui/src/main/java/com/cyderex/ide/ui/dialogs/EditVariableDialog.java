/*
 * Dialog for entering a variable's name and value, titled "New" or "Edit" depending on the add
 * flag. The name is checked on every key release in the name field. A browse button fills the
 * value from a chosen directory. computeResult reports the final name and value as the selection
 * result.
 */
package com.cyderex.ide.ui.dialogs;

import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.core.WRVariablesUtils;
import com.cyderex.ide.ui.WRUIPlugin;

import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

public class EditVariableDialog extends SelectionStatusDialog {
	private boolean add;
	private Text nameText;
	private Text valueText;
	private String startName;
	private String startValue;
	private Set<String> existingVarNames;
	
	public EditVariableDialog(Shell parent, boolean add, String startName, String startValue, Set<String> existingVarNames) {
		super(parent);
		setTitle((add?"New":"Edit") + " Variable");
		this.add = add;
		this.startName = startName;
		this.startValue = startValue;
		this.existingVarNames = existingVarNames;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite)super.createDialogArea(parent);
		Composite selComponent = createSelectionComponent(area);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		selComponent.setLayoutData(gd);
		// Setting minimumWidth after setLayoutData still takes effect because it changes the same
		// GridData object already attached to the control.
		gd.minimumWidth = 450;
		return area;
	}
	
	private Composite createSelectionComponent(Composite parent) {
		Composite composite = DialogUtils.createComposite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.marginHeight = 7;
		layout.marginWidth = 7;
		composite.setLayout(layout);
		nameText = DialogUtils.createStringField(composite, "Name:");
		nameText.setText(startName);
		// Names of predefined variables are shown read-only, so only their value can be changed.
		if (WRVariablesUtils.isPredefinedVariable(startName))
			nameText.setEditable(false);
		valueText = DialogUtils.createStringField(composite, "Value:");
		valueText.setText(startValue);
		nameText.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				validate();
			}
		});
		Button browseButton = DialogUtils.createButton(composite, "Browse File System...");
		GridData gd = new GridData(SWT.RIGHT, SWT.CENTER, true, false);
		gd.horizontalSpan = 2;
		browseButton.setLayoutData(gd);
		browseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The directory chooser opens at the current value. Cancelling returns null and
				// keeps the old value, but the value field is still selected and focused.
				DirectoryDialog dialog = new DirectoryDialog(getShell(), SWT.OPEN);
				dialog.setMessage("Select the path");
				dialog.setFilterPath(valueText.getText());
				String dir = dialog.open();
				if (dir != null) {
					valueText.setText(dir);
				}
				valueText.selectAll();
				valueText.setFocus();
			}
		});
		// An empty starting name puts the dialog into an error status with a blank message, so it
		// opens in error until a name is typed and validate runs. Edits to the value alone never
		// re-run validation.
		if (StringUtils.isEmpty(nameText.getText())) {
			updateStatus(Statuses.getErrorStatus(null, "", WRUIPlugin.getDefault().getBundle()));
		}
		if (add) {
			nameText.setFocus();
		} else {
			valueText.selectAll();
			valueText.setFocus();
		}
		PlatformUI.getWorkbench().getHelpSystem().setHelp(composite, "com.cyderex.ide.ui." + getClass().getSimpleName());

		return composite;
	}

	/**
	 * Checks run in a fixed order and only the first failure is reported; e.g. "a,$" reports the
	 * comma. A name equal to startName passes the duplicate check, so an edited variable may keep
	 * its own name. The comparison is exact and case-sensitive.
	 */
	protected void validate() {
		String name = nameText.getText();
		if (StringUtils.isEmpty(name)) {
			updateStatus(Statuses.getErrorStatus(null, "Name not specified", WRUIPlugin.getDefault().getBundle()));
		} else if (name.indexOf(",") != -1) {
			updateStatus(Statuses.getErrorStatus(null, "Invalid character: ,", WRUIPlugin.getDefault().getBundle()));
		} else if (name.indexOf("$") != -1) {
			updateStatus(Statuses.getErrorStatus(null, "Invalid character: $", WRUIPlugin.getDefault().getBundle()));
		} else if (name.indexOf("{") != -1) {
			updateStatus(Statuses.getErrorStatus(null, "Invalid character: {", WRUIPlugin.getDefault().getBundle()));
		} else if (name.indexOf("}") != -1) {
			updateStatus(Statuses.getErrorStatus(null, "Invalid character: }", WRUIPlugin.getDefault().getBundle()));
		} else if (name.indexOf("|") != -1) {
			updateStatus(Statuses.getErrorStatus(null, "Invalid character: |", WRUIPlugin.getDefault().getBundle()));
		} else if (!name.equals(startName) && existingVarNames.contains(name)) {
			updateStatus(Statuses.getErrorStatus(null, "Name already exists", WRUIPlugin.getDefault().getBundle()));
		} else {
			updateStatus(new Status(Status.OK, "com.cyderex.ide.ui", Status.OK, "", null));
		}
	}

	/**
	 * The result array always holds the name first and the value second.
	 */
	protected void computeResult() {
		setSelectionResult(new Object[] { nameText.getText(), valueText.getText() });
	}

}
