/*
 * Single-page wizard that collects a cloud account's type, name and credentials, builds the
 * matching ICloudService and registers it through CloudCore on finish. The page builds one field
 * panel per CloudServiceType up front and stacks them so only the selected type's panel shows;
 * panels and texts are indexed by the type's ordinal. Every edit and type change reruns validate,
 * which keeps the page incomplete until the name is new and every field of the shown type is
 * filled. setPredefinedServiceType takes effect only if called before the page's controls are
 * created.
 */
package com.cyderex.eclipse.cloud.ui.wizards;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

import com.cyderex.cloud.CloudServiceType;
import com.cyderex.cloud.model.AmazonElasticBeanstalkService;
import com.cyderex.cloud.model.CydeRexCloudService;
import com.cyderex.cloud.model.ICloudService;
import com.cyderex.cloud.model.OpenShiftService;
import com.cyderex.commons.eclipse.ui.wizards.CommonWizard;
import com.cyderex.commons.eclipse.ui.wizards.CommonWizardPage;
import com.cyderex.commons.eclipse.ui.wizards.WizardConfiguration;
import com.cyderex.eclipse.cloud.core.CloudCore;

/**
 * Registers a cloud account: its type (fixed when predefined), a name and the credentials the
 * type needs. After finishing, getNewCloudService() answers the new account (null if canceled).
 */
public class NewCloudServiceWizard extends CommonWizard implements INewWizard {

	/**
	 * When set before the controls are built, preselects this type and disables the combo.
	 */
	private CloudServiceType predefinedServiceType;
	/**
	 * Null until performFinish runs.
	 */
	private ICloudService newCloudService;
	private ServicePage page;

	public NewCloudServiceWizard() {
		super(new WizardConfiguration.Builder().windowTitle("New Cloud Service").build());
	}

	public void init(IWorkbench workbench, IStructuredSelection selection) {
	}

	public void setPredefinedServiceType(CloudServiceType type) {
		this.predefinedServiceType = type;
	}

	public ICloudService getNewCloudService() {
		return newCloudService;
	}

	@Override
	public void addPages() {
		page = new ServicePage();
		addPage(page);
	}

	@Override
	public boolean performFinish() {
		newCloudService = page.createService();
		// Stores the account and notifies registry listeners, such as the cloud services view.
		CloudCore.getDefault().addCloudService(newCloudService);
		return true;
	}

	private final class ServicePage extends CommonWizardPage {
		private Combo typeCombo;
		private Text nameText;
		private Composite fieldsArea;
		private final StackLayout fieldsStack = new StackLayout();
		/**
		 * Sized by the enum, so every constant has a slot; both arrays are filled in
		 * doCreateControl.
		 */
		private final Composite[] typeFields = new Composite[CloudServiceType.values().length];
		private final Text[][] fieldTexts = new Text[CloudServiceType.values().length][];

		ServicePage() {
			super(ServicePage.class.getName());
			setTitle("Cloud Service");
			setDescription("Enter the name and the credentials of the cloud account.");
			// Becomes complete only when validate finds no error.
			setPageComplete(false);
		}

		@Override
		protected Control doCreateControl(Composite parent) {
			Composite area = new Composite(parent, SWT.NONE);
			GridLayoutFactory.swtDefaults().numColumns(2).applyTo(area);
			new Label(area, SWT.NONE).setText("Type:");
			typeCombo = new Combo(area, SWT.READ_ONLY);
			for (CloudServiceType type : CloudServiceType.values()) {
				typeCombo.add(type.getLabel());
			}
			GridDataFactory.fillDefaults().grab(true, false).applyTo(typeCombo);
			new Label(area, SWT.NONE).setText("Name:");
			nameText = new Text(area, SWT.BORDER);
			GridDataFactory.fillDefaults().grab(true, false).applyTo(nameText);
			nameText.addModifyListener(e -> validate());

			fieldsArea = new Composite(area, SWT.NONE);
			fieldsArea.setLayout(fieldsStack);
			GridDataFactory.fillDefaults().grab(true, true).span(2, 1).applyTo(fieldsArea);
			for (CloudServiceType type : CloudServiceType.values()) {
				typeFields[type.ordinal()] = createFields(fieldsArea, type);
			}
			CloudServiceType initial = predefinedServiceType != null ? predefinedServiceType : CloudServiceType.values()[0];
			// Items were added in values() order, so an ordinal is also the combo index.
			typeCombo.select(initial.ordinal());
			typeCombo.setEnabled(predefinedServiceType == null);
			typeCombo.addListener(SWT.Selection, e -> showFields());
			showFields();
			return area;
		}

		/**
		 * The labels also drive createFields, which masks those starting with Secret or Password,
		 * and validate, which builds its messages from them. The default branch covers every type
		 * other than the two listed, the CydeRex cloud included.
		 */
		private String[] getFieldNames(CloudServiceType type) {
			switch (type) {
			case AMAZON_ELASTIC_BEANSTALK:
				return new String[] { "Access key:", "Secret key:", "Region:" };
			case OPENSHIFT:
				return new String[] { "User name:", "Password:", "Server URL:" };
			default:
				return new String[] { "API key:", "Secret key:" };
			}
		}

		private Composite createFields(Composite parent, CloudServiceType type) {
			Composite fields = new Composite(parent, SWT.NONE);
			GridLayoutFactory.fillDefaults().numColumns(2).applyTo(fields);
			String[] names = getFieldNames(type);
			Text[] texts = new Text[names.length];
			for (int i = 0; i < names.length; i++) {
				new Label(fields, SWT.NONE).setText(names[i]);
				// E.g. "Secret key:" and "Password:" get a masking field, "Access key:" does not.
				boolean secret = names[i].startsWith("Secret") || names[i].startsWith("Password");
				texts[i] = new Text(fields, SWT.BORDER | (secret ? SWT.PASSWORD : SWT.NONE));
				GridDataFactory.fillDefaults().grab(true, false).applyTo(texts[i]);
				texts[i].addModifyListener(e -> validate());
			}
			fieldTexts[type.ordinal()] = texts;
			return fields;
		}

		private CloudServiceType getType() {
			// Math.max turns the -1 a combo reports with no selection into the first type.
			return CloudServiceType.values()[Math.max(0, typeCombo.getSelectionIndex())];
		}

		private void showFields() {
			fieldsStack.topControl = typeFields[getType().ordinal()];
			// The stack shows its new top control only after a relayout.
			fieldsArea.layout(true, true);
			// Revalidates because the shown fields differ per type.
			validate();
		}

		private void validate() {
			String error = null;
			String name = nameText.getText().trim();
			if (name.isEmpty()) {
				error = "Enter a name";
			} else {
				// Names are compared exactly against the trimmed input, so "Prod" and "prod" can
				// both exist.
				for (ICloudService service : CloudCore.getDefault().getCloudServices().getCloudServiceList()) {
					if (service.getName().equals(name)) {
						error = "A cloud service with this name already exists";
					}
				}
			}
			if (error == null) {
				String[] names = getFieldNames(getType());
				Text[] texts = fieldTexts[getType().ordinal()];
				// Stops at the first empty field, e.g. an empty "Secret key:" field gives "Enter
				// the secret key".
				for (int i = 0; i < texts.length && error == null; i++) {
					if (texts[i].getText().trim().isEmpty()) {
						error = "Enter the " + names[i].replace(":", "").toLowerCase();
					}
				}
			}
			setErrorMessage(error);
			setPageComplete(error == null);
		}

		ICloudService createService() {
			String id = CloudCore.newId();
			String name = nameText.getText().trim();
			Text[] t = fieldTexts[getType().ordinal()];
			switch (getType()) {
			case AMAZON_ELASTIC_BEANSTALK:
				// Positions follow getFieldNames; the second field, the secret or password, is
				// kept untrimmed, unlike the others.
				return new AmazonElasticBeanstalkService(id, name, t[0].getText().trim(), t[1].getText(), t[2].getText().trim());
			case OPENSHIFT:
				return new OpenShiftService(id, name, t[0].getText().trim(), t[1].getText(), t[2].getText().trim());
			default:
				return new CydeRexCloudService(id, name, t[0].getText().trim(), t[1].getText());
			}
		}
	}
}
