/*
 * Collects an SMTP server's name, JNDI name, host, port, SSL flag, credentials and default sender,
 * and returns them as a map from getValues. getValues needs the widgets created by createControl.
 * Modify listeners on the JNDI, host and port fields call validate. validate disables the direct
 * connection fields while a JNDI name is given and decides whether the page is complete.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.model.ISMTPServer;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;

/**
 * This is a wizard page for the NewSMTPServer creation wizard.
 */
public class NewSMTPServerWizardPage extends WizardPage {

	private Text nameText;

	/**
	 * Number appended to the default name.
	 */
	private int index;

	/**
	 * Evaluated before the constructor body, so the title, description and default name can all
	 * use it.
	 */
	private String elementTitle = WebMLElementLabelProvider
	.getGenericText(ISMTPServer.class);

	/**
	 * Constructor for NewSMTPServerWizardPage.
	 * @param pageName the page name
	 */
	public NewSMTPServerWizardPage(String pageName, int index) {
		super(pageName);
		setTitle(elementTitle);
		setDescription("Create a " + elementTitle + " in the project.");
		this.index = index;
		// The page starts incomplete and only validate can complete it, so the user must first
		// type in the JNDI, Host or Port field.
		setPageComplete(false);
	}

	private Text jndiNameText;
	
	private Text urlText;

	private Text portText;
	
	private Button useSslBtn;

	private Text usernameText;

	private Button cryptedPswBtn;

	private Text passwordText;

	private Text defaultFromText;

	/**
	 * The Host field is stored under the key "url". The password is stored as typed next to the
	 * cryptedPassword flag, and this page does no encryption.
	 */
	public Map<String, Object> getValues() {
		Map<String, Object> values = new HashMap<String, Object>();
		DialogUtils.putStringValue(nameText, "name", values);
		DialogUtils.putStringValue(jndiNameText, "jndiName", values);
		DialogUtils.putStringValue(urlText, "url", values);
		DialogUtils.putStringValue(portText, "port", values);
		DialogUtils.putBooleanValue(useSslBtn, "useSsl", values);
		DialogUtils.putStringValue(usernameText, "username", values);
		DialogUtils.putBooleanValue(cryptedPswBtn, "cryptedPassword", values);
		DialogUtils.putStringValue(passwordText, "password", values);
		DialogUtils.putStringValue(defaultFromText, "defaultFrom", values);
		return values;
	}
	
	@Override
  public void createControl(Composite parent) {

		initializeDialogUnits(parent);

		Composite topLevel = DialogUtils.createComposite(parent, SWT.NONE);
		topLevel.setLayout(new GridLayout());
		topLevel.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL
				| GridData.HORIZONTAL_ALIGN_FILL));

		Composite generalArea = DialogUtils.createComposite(topLevel, SWT.NONE);
		generalArea.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout generalGridLayout = new GridLayout(2, false);
		generalGridLayout.marginWidth = 0;
		generalGridLayout.marginHeight = 0;
		generalArea.setLayout(generalGridLayout);
		
		nameText = DialogUtils.createStringField(generalArea, "Name:");
		nameText.setText(elementTitle + " " + index);
		// Selecting the whole default name lets the first keystroke replace it.
		nameText.setSelection(0, nameText.getText().length());

		jndiNameText = DialogUtils.createStringField(generalArea, "JNDI Name:");
		jndiNameText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				validate();
			}
		});

		urlText = DialogUtils.createStringField(generalArea, "Host:");
		urlText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				validate();
			}
		});

		portText = DialogUtils.createStringField(generalArea, "Port:");
		portText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				validate();
			}
		});
		// Spanning both grid columns puts the SSL checkbox on its own row under the port field.
		Composite sslComposite = DialogUtils.createComposite(generalArea, SWT.NONE);
		GridData sslGridData = new GridData(GridData.FILL_HORIZONTAL);
		sslGridData.horizontalSpan = 2;
		sslComposite.setLayoutData(sslGridData);
		GridLayout sslGridLayout = new GridLayout(2, false);
		sslGridLayout.marginWidth = 5;
		sslGridLayout.marginHeight = 0;
		sslComposite.setLayout(sslGridLayout);
		useSslBtn = DialogUtils.createCheckBoxFieldInverseOrder(sslComposite, "Use SSL (Secure Socket Layer)");
		
		
		// The Authentication group spans both columns and holds the username, password and encrypt
		// checkbox in its own two-column grid.
		Group group = new Group(generalArea, SWT.NONE);
		group.setText("Authentication");
		GridData groupGrid = new GridData(GridData.FILL_HORIZONTAL);
		groupGrid.horizontalSpan = 2;
		group.setLayoutData(groupGrid);

		GridLayout groupGridLayout = new GridLayout(2, false);
		groupGridLayout.marginWidth = 5;
		groupGridLayout.marginHeight = 15;
		group.setLayout(groupGridLayout);

		usernameText = DialogUtils.createStringField(group, "Username:");
		passwordText = DialogUtils.createStringField(group, "Password:");
		Composite pswComposite = DialogUtils.createComposite(group, SWT.NONE);
		GridData pswGridData = new GridData(GridData.FILL_HORIZONTAL);
		pswGridData.horizontalSpan = 2;
		pswComposite.setLayoutData(pswGridData);
		GridLayout pswGridLayout = new GridLayout(2, false);
		// The 25-pixel margin indents the encrypt checkbox beneath the password field.
		pswGridLayout.marginWidth = 25;
		pswGridLayout.marginHeight = 0;
		pswComposite.setLayout(pswGridLayout);
		cryptedPswBtn = DialogUtils.createCheckBoxFieldInverseOrder(pswComposite,"Encrypt Password");
		cryptedPswBtn.pack();
		passwordText.setEchoChar('*');
		// Default From is outside the JNDI rule, so validate never disables it.
		defaultFromText = DialogUtils.createStringField(generalArea, "Default From:");
		
		// Unlike the other pages, completion is not set here and is left to validate.
		setErrorMessage(null);
		setMessage(null);
		setControl(topLevel);
	}

	/**
	 * A non-blank JNDI name makes host, port, SSL, username, password and encrypt read-only and
	 * disabled, and marks the page complete. Otherwise those fields are re-enabled and completion
	 * needs a non-blank host. For example, a JNDI of "  " is blank, so the page completes only
	 * once Host holds text such as "mail".
	 */
	private void validate() {
		boolean useJNDI = !StringUtils.isBlank(jndiNameText.getText());
		// Text fields get both setEditable and setEnabled, while the checkboxes only get
		// setEnabled.
		usernameText.setEditable(!useJNDI);
		passwordText.setEditable(!useJNDI);
		urlText.setEditable(!useJNDI);
		portText.setEditable(!useJNDI);
		useSslBtn.setEnabled(!useJNDI);
		usernameText.setEnabled(!useJNDI);
		passwordText.setEnabled(!useJNDI);
		urlText.setEnabled(!useJNDI);
		portText.setEnabled(!useJNDI);
		cryptedPswBtn.setEnabled(!useJNDI);
		if (useJNDI) {
			setPageComplete(true);
		} else {
			setPageComplete(!StringUtils.isBlank(urlText.getText()));			
		}
	}
}
