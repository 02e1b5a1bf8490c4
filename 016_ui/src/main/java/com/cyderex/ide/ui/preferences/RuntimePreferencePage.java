/*
 * Edits runtime settings for Apache Tomcat, encryption algorithms, digest providers and Apache
 * Derby, split over two preference stores. The Tomcat home directory and port are read from and
 * written to the MFUIPlugin store. The algorithm and provider lists and the Derby port use this
 * page's own store, which init sets to the WRUIPlugin store. createContents fills each widget from
 * its store, performOk copies the widget values back, and performDefaults refills the widgets from
 * the stores' defaults without saving.
 */
package com.cyderex.ide.ui.preferences;

import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.ui.WRUIPlugin;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

public class RuntimePreferencePage extends PreferencePage implements 
	IWorkbenchPreferencePage {
	
	/**
	 * Holds the Tomcat home path, typed directly or filled in by the Change... directory dialog.
	 */
	private Text tomcatHomeText;
	private Text tomcatDefaultPortText;
	/**
	 * Table for the algorithm list, which is loaded from and saved to one key as the single string
	 * given to setInput and returned by getNewPreferenceValue.
	 */
	private NameValueTable cryptAlgorithms;
	private NameValueTable digestProviders;
	private Text apacheDefaultDerbyPortText;
	

	protected Control createContents(Composite parent) {
		Composite composite  = new Composite(parent, SWT.LEFT);
		composite.setLayout(new GridLayout(1, false));
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		composite.setLayoutData(gd);
		
		// Tomcat Group
		Group tomcatGroup = new Group(composite, SWT.NONE);
		tomcatGroup.setText("Apache Tomcat");
		tomcatGroup.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		// Three columns: label, text field and Change... button; the port row below makes its text
		// span the last two columns, so the row has no empty cell.
		GridLayout tomcatGroupLayout = new GridLayout(3, false);
		tomcatGroup.setLayout(tomcatGroupLayout);
		
		
		DialogUtils.createLabel(tomcatGroup, "Home directory: ", SWT.NONE);
		tomcatHomeText = DialogUtils.createText(tomcatGroup);
		tomcatHomeText.setText(MFUIPlugin.getDefault().getPreferenceStore()
			.getString("RUNTIME_TOMCAT_HOME"));
		Button changeButton = new Button(tomcatGroup, SWT.NONE);
		changeButton.setText("Change...");
		changeButton.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Starts at the path currently typed; open returns null when the user cancels,
				// which leaves the field as it was.
				DirectoryDialog dialog = new DirectoryDialog(getShell(), SWT.OPEN);
				dialog.setMessage("Select the Apache Tomcat home directory");
				dialog.setFilterPath(tomcatHomeText.getText());
				String dir = dialog.open();
				if (dir != null)
					tomcatHomeText.setText(dir);
			}
			
		});
		
		DialogUtils.createLabel(tomcatGroup, "Default Port: ", SWT.NONE);
		tomcatDefaultPortText = DialogUtils.createText(tomcatGroup);
		tomcatDefaultPortText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
		tomcatDefaultPortText.setText(MFUIPlugin.getDefault().getPreferenceStore()
			.getString("RUNTIME_TOMCAT_DEFAULT_PORT"));
		
		// Read through getPreferenceStore, which is only set once init has run, so init has to be
		// called before createContents.
		String algorithms = getPreferenceStore().getString("RUNTIME_CRYPTALGORITHMS");
		cryptAlgorithms = new NameValueTable("Encryption Algorithms", "Algorithm", "Class Name", 2);
		cryptAlgorithms.setValidateJavaClassNames(true);
		cryptAlgorithms.createControl(composite);
		cryptAlgorithms.setInput(algorithms);
		
		algorithms = getPreferenceStore().getString("RUNTIME_DIGEST_PROVIDERS");
		digestProviders = new NameValueTable("Digest Providers", "Provider", "Class Name", 1);
		digestProviders.setValidateJavaClassNames(true);
		digestProviders.createControl(composite);
		digestProviders.setInput(algorithms);
		
		// ApacheDerby Group
		Group apacheDerbyGroup = new Group(composite, SWT.NONE);
		apacheDerbyGroup.setText("Apache Derby");
		apacheDerbyGroup.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		// The Derby group has no button, so label and text need only two columns.
		GridLayout apacheDerbyGroupLayout = new GridLayout(2, false);
		apacheDerbyGroup.setLayout(apacheDerbyGroupLayout);
		
		
		DialogUtils.createLabel(apacheDerbyGroup, "Default Port: ", SWT.NONE);
		apacheDefaultDerbyPortText = DialogUtils.createText(apacheDerbyGroup);
		apacheDefaultDerbyPortText.setText(getPreferenceStore().getString(
				"APACHE_DEFAULT_DERBY_PORT"));
		
		PlatformUI
		.getWorkbench()
		.getHelpSystem()
		.setHelp(parent, "com.cyderex.ide.ui." + this.getClass().getSimpleName()); //$NON-NLS-1$
		
		return composite;
	}
	
	public boolean performOk() {
		
		String newValue = tomcatHomeText.getText();
		// isBlank treats null, empty and whitespace-only text alike, so clearing a Tomcat field
		// keeps the stored value instead of erasing it.
		if (!StringUtils.isBlank(newValue))
			MFUIPlugin.getDefault().getPreferenceStore().setValue(
					"RUNTIME_TOMCAT_HOME", newValue);
		
		newValue = tomcatDefaultPortText.getText();
		if (!StringUtils.isBlank(newValue))
			MFUIPlugin.getDefault().getPreferenceStore().setValue(
					"RUNTIME_TOMCAT_DEFAULT_PORT", newValue);
		
		
		// The table values and the Derby port are written as they are, even when empty.
		newValue = cryptAlgorithms.getNewPreferenceValue();
		getPreferenceStore().setValue(
				"RUNTIME_CRYPTALGORITHMS", newValue);

		newValue = digestProviders.getNewPreferenceValue();
		getPreferenceStore().setValue(
				"RUNTIME_DIGEST_PROVIDERS", newValue);
		
		newValue = apacheDefaultDerbyPortText.getText();
		getPreferenceStore().setValue(
				"APACHE_DEFAULT_DERBY_PORT", newValue);
		
		// Always true, so OK closes the page.
		return true;
	}
	
	public void performApply() {
		// Apply stores the same values as OK.
		performOk();
	}
	
	/**
	 * Reloads the default values held in the stores, using the same keys and stores as
	 * createContents.
	 */
	public void performDefaults() {
		
		tomcatHomeText.setText(MFUIPlugin.getDefault().getPreferenceStore()
			.getDefaultString("RUNTIME_TOMCAT_HOME"));
		tomcatDefaultPortText.setText(MFUIPlugin.getDefault().getPreferenceStore()
				.getDefaultString("RUNTIME_TOMCAT_DEFAULT_PORT"));
		
		// Only the widgets change; the stores keep their values until performOk writes them.
		// Relies on the widgets created in createContents.
		String algorithms = getPreferenceStore().getDefaultString("RUNTIME_CRYPTALGORITHMS");
		cryptAlgorithms.setInput(algorithms);
		
		algorithms = getPreferenceStore().getDefaultString("RUNTIME_DIGEST_PROVIDERS");
		digestProviders.setInput(algorithms);
		
		apacheDefaultDerbyPortText.setText(getPreferenceStore().getDefaultString(
				"APACHE_DEFAULT_DERBY_PORT"));
	}
	
	public void init(IWorkbench workbench) {
		setPreferenceStore(WRUIPlugin.getDefault().getPreferenceStore());
	}
	
}
