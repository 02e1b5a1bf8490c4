/*
 * Supplies the card for the older web project type, a Service group holding a class-name field.
 * The first time it is shown it pre-fills a qualified class name built from the rule name that
 * does not clash with an existing source file, then focuses and selects it. Every edit revalidates
 * the page. Validation rejects blank names and names whose source file already exists. The trimmed
 * name is passed into the operation.
 */
package com.cyderex.ide.components.ui.wizards;

import com.cyderex.commons.base.Strings2;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.components.ui.operations.CreateWebValidationRuleOperationOld;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

final class WebValidationRuleSettingsDetailsPartOld extends
		ValidationRuleSettingsDetailsPart<CreateWebValidationRuleOperationOld> {

	private Text classText;

	/**
	 * Makes the pre-fill happen only on the first visible update, so later showings keep whatever
	 * the user typed.
	 */
	private boolean firstTime = true;

	WebValidationRuleSettingsDetailsPartOld(
			NewValidationRuleSettingsWizardPage wizardPage,
			ILocationInfoProvider locationInfoProvider) {
		super(wizardPage, locationInfoProvider, ComponentsProjectType.WEB_OLD);
	}
	
	protected Composite doCreateControlPanel(Composite controlPanelParent) {
		Group group = new Group(controlPanelParent, SWT.NONE);
		group.setText("Service");
		GridDataFactory.fillDefaults().grab(true, false).applyTo(group);
		GridLayoutFactory.swtDefaults().numColumns(2).applyTo(group);

		Label label = new Label(group, SWT.NONE);
		label.setText("Class name:");
		GridDataFactory.swtDefaults().applyTo(label);

		classText = new Text(group, SWT.BORDER);
		GridDataFactory.fillDefaults().grab(true, false)
				.applyTo(classText);

		// Each text change reruns the page validation, which updates the page messages and
		// completion as the user types.
		classText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				updateWizardValidationStatus();
			}
		});
		
		return group ;
	}
	
	@Override
	protected void doDispose() {
	}
	
	protected void doUpdate(boolean visible) {
		if (visible && firstTime) {
			firstTime = false;
			classText.setText(computeInitialClassName());
			classText.setFocus();
			classText.selectAll();
		}		
	}
	
	Status validate() {
		// Blank or whitespace-only text is an error. The existence check below uses the text
		// trimmed.
		if (classText.getText().trim().equals("")) {
			return new Status(
					IStatus.ERROR,
					"unknown",
					IStatus.ERROR, "Class name not specified.", null);
		} else
		if (classNameExists(getServiceClassName())) {
			return new Status(
					IStatus.ERROR,
					"unknown",
					IStatus.ERROR, "Class already exists.", null);
		}
		return null;
	}	
	
	String getServiceClassName() {
		return classText.getText().trim();
	}
	
	private boolean classNameExists(String qualifiedName) {
		// Maps a qualified name to a path under the project's src folder. For example, a.b.C
		// becomes src/a/b/C.java.
		String path = "src/" + qualifiedName.replace('.', '/') + ".java";
		IFile srcFile = getProject().getFile(path);
		return srcFile.exists();
	}
	
	private String computeInitialClassName() {
		String name = getValidationRuleName();
		// The suffix test ignores case. For example, checkValidationrule is left as it is, while
		// check becomes checkValidationRule.
		if (!name.toLowerCase().endsWith("validationrule")) {
			name += "ValidationRule";
		}
		name = Strings2.capitalize(name);
		// The name goes under a fixed package prefix and gets a Service suffix.
		String baseQualifiedName = "com.cyderex.components.web.custom." + name
				+ "Service";
		String qualifiedName = baseQualifiedName;
		// Numbering starts at _1 after the Service suffix. For example, if both Base and Base_1
		// exist, the loop returns Base_2.
		int count = 1;
		while (classNameExists(qualifiedName)) {
			qualifiedName = baseQualifiedName + '_' + count;
			++count;
		}
		return qualifiedName;
	}
	
	/**
	 * Unlike the other parts, this one also passes the service class name as typed, trimmed.
	 */
	CreateWebValidationRuleOperationOld buildCreateValidationRuleOperation() {
		return new CreateWebValidationRuleOperationOld(
				getProject(), getValidationRuleName(),
				getTypeValue(), 
				getServiceClassName());
	}

}
