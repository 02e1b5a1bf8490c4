/*
 * Resizable dialog in which the user picks a class package from a list or types a new one. An
 * editable combo is filled with the given package names and preset to the initial name. A listener
 * copies every value change into packageName, which getPackageName returns after the dialog
 * closes.
 */
package com.cyderex.ide.ui.dbsync.dialogs;

import com.cyderex.commons.mf.ui.swt.CCombo2;
import com.cyderex.ide.ui.dbsync.viewers.ValueChangeHelper;

import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class SelectPackageDialog extends TrayDialog{

	private String[] packages;
	private String packageName;

	public SelectPackageDialog(String[] packages,String packageName, Shell parent){
		super(parent);
		// RESIZE is added to the default shell style so the user can widen the dialog.
		setShellStyle(getShellStyle() | SWT.RESIZE);
		this.packages = packages;
		this.packageName = packageName;
	}
	
	@Override
	protected void configureShell(Shell shell){
		super.configureShell(shell);
		// The help context id is built from the simple class name, for example
		// "com.cyderex.ide.ui.dbsync.SelectPackageDialog".
		PlatformUI.getWorkbench().getHelpSystem()
		.setHelp(shell, 
				new StringBuilder("com.cyderex.ide.ui.dbsync.").append(getClass().getSimpleName()).toString());
		shell.setText("Package Selection");
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
			
		Label label = new Label(composite, SWT.WRAP);
		label.setText("Select one of the available class packages or edit a new one.");
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		// A width hint of 300 dialog units gives the wrapping label a fixed width to wrap against.
		data.widthHint = convertHorizontalDLUsToPixels(300);
		label.setLayoutData(data);
		label.setFont(parent.getFont());

		CCombo2 combo = new CCombo2(composite, SWT.BORDER | SWT.DROP_DOWN);	
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.verticalAlignment = GridData.CENTER;
		gridData.horizontalAlignment = GridData.FILL;
		combo.setLayoutData(gridData);
		combo.setEditable(true);
		// The field is updated on each change, so the typed or selected value is still readable
		// after the widget is disposed.
		ValueChangeHelper listener = new ValueChangeHelper(){
			@Override
			public void valueChanged(String newValue) {
				packageName = newValue;
			}
		};
		listener.startListening(combo);
		combo.setItems(packages);
		combo.setText(packageName);
		
		return composite;
	}

	/**
	 * Returns the caller's initial name unless the combo reported a change.
	 */
	public String getPackageName() {
		return packageName;
	}
}
