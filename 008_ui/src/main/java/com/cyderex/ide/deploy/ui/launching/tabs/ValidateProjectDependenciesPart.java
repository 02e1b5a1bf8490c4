/*
 * Shows one check box bound to the VALIDATE_PROJECT_DEPENDENCIES boolean attribute. select copies
 * the stored value into the box, performApply writes the box back, and setDefaults unchecks it.
 * The part never reports an invalid state or a status.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProviderContext;
import com.cyderex.commons.eclipse.core.debug.LaunchConfigurations;
import com.cyderex.ide.deploy.core.launching.DeployLaunchAttribute;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * The check box of VALIDATE_PROJECT_DEPENDENCIES: whether the launch first checks that the
 * projects the model depends on are in the workspace (DeployHelper.validateProjectDependencies).
 */
final class ValidateProjectDependenciesPart extends AbstractTabPartWithStatus {

	private AbstractDeployTab tab;
	private Button button;
	/**
	 * True only while select writes the stored value into the box, so that writing does not count
	 * as a user edit.
	 */
	private boolean isUpdating;

	@Override
	void doCreateControl(Composite parent, AbstractDeployTab tab) {
		this.tab = tab;
		button = new Button(parent, SWT.CHECK);
		button.setText("Validate project dependencies");
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(button);
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Only a change made by the user refreshes the launch dialog, which lets the tab
				// pick up the change.
				if (!isUpdating) {
					ValidateProjectDependenciesPart.this.tab.updateLaunchConfigurationDialog();
				}
			}
		});
	}

	@Override
	void select(ILaunchConfiguration configuration) throws CoreException {
		// The flag is cleared in finally, so an exception from reading the attribute does not
		// leave user clicks ignored.
		isUpdating = true;
		try {
			button.setSelection(LaunchConfigurations.getBoolean(DeployLaunchAttribute.VALIDATE_PROJECT_DEPENDENCIES, configuration));
		} finally {
			isUpdating = false;
		}
	}

	@Override
	void performApply(ILaunchConfigurationWorkingCopy configuration) {
		LaunchConfigurations.set(DeployLaunchAttribute.VALIDATE_PROJECT_DEPENDENCIES, Boolean.valueOf(button.getSelection()), configuration);
	}

	/**
	 * Leaves the configuration untouched; the unchecked default is applied through setDefaults
	 * instead.
	 */
	@Override
	void performDefault(ILaunchConfigurationWorkingCopy configuration, Iterable<ILaunchAttributeProviderContext> contexts) {
	}

	@Override
	boolean isValid() {
		return true;
	}

	@Override
	void setDefaults() {
		// Requires doCreateControl to have run first, because both the button and the tab are set
		// there.
		button.setSelection(false);
		tab.updateLaunchConfigurationDialog();
	}

	@Override
	IStatus getStatus() {
		return null;
	}
}
