/*
 * Keystore file binding for Android builds. It validates the chosen path, passes the "*.jks"
 * pattern to the base binding, and adds a "Create..." button. The abstract getters give access to
 * the sibling password and alias bindings, which the create flow fills from the dialog's results
 * before writing the configuration.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.ide.deploy.core.launching.DeployLaunchAttribute;
import com.cyderex.ide.deploy.ui.DeployUI;
import com.cyderex.ide.deploy.ui.dialogs.KeystoreCreationDialog;

import java.io.File;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

abstract class AndroidKeystoreBuildMobileBinding extends KeystoreBuildMobileBinding {

	public AndroidKeystoreBuildMobileBinding(DeployLaunchAttribute attr,
			AbstractMobileBuildPart mobileBuildPart) {
		// A non-empty path must name an existing regular file. An empty path is an error only in
		// release build mode, so other modes accept no keystore.
		super(attr, mobileBuildPart, new AbstractMobileBuildPart.AbstractBuildMobileBinding.IValidator() {
			public IStatus validate(AbstractMobileBuildPart.AbstractBuildMobileBinding binding) {
				String v = ((KeystoreBuildMobileBinding) binding)
						.getResolvedFilePath();

				if (!Strings.isNullOrEmpty(v)) {
					return (new File(v).isFile()) ? null : Statuses.getErrorStatus(null, "The "+binding.getLabel()+" file is not available.", null);
				} else if(binding.fMobileBuildPart.getBuildMode() == AbstractMobileBuildPart.BuildModeMobileBinding.Mode.RELEASE) {
					return Statuses.getErrorStatus(null, "In case of "+AbstractMobileBuildPart.BuildModeMobileBinding.Mode.RELEASE.label+" the "+binding.getLabel()+" is required.", null);
				}

				return null;
			}
		}, new String[] { "*.jks" });
	}

	/**
	 * Implemented by the owning part to return its sibling bindings; these are read only after the
	 * create dialog closes with OK.
	 */
	abstract AbstractMobileBuildPart.ComboBuildMobileBinding getKeyAliasBinding();

	abstract AbstractMobileBuildPart.TextBuildMobileBinding getKeystorePasswordBinding();

	abstract AbstractMobileBuildPart.TextBuildMobileBinding getKeyPasswordBinding();

	@Override
	protected void fillExtraButtons(Composite panel) {
		Button fCreateKeyStoreButton = new Button(panel, SWT.PUSH);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(false, false).applyTo(fCreateKeyStoreButton);
		fCreateKeyStoreButton.setText("Create...");
		fCreateKeyStoreButton.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				handleCreateKeystoreButtonSelected();
			}
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		});
	}

	/**
	 * Cancel leaves all fields untouched. On OK the fields are filled in the order path, keystore
	 * password, alias, key password, and then the configuration is written. If a checkState finds
	 * an empty value it throws; the catch logs it, and fields already set stay set without the
	 * final write.
	 */
	private void handleCreateKeystoreButtonSelected() {
		try {
			KeystoreCreationDialog dialog = new KeystoreCreationDialog(Workbenches.getActiveShell(), AndroidBuildPart.PASSWORD_VALIDATOR);
			int resultCode = dialog.open();
			if (resultCode != Window.OK) {
				return;
			}
			String ioPath = dialog.getIOPath();
			setPathOnText(ioPath);
			String keystorePassword = dialog.getKeystorePassword();
			Preconditions.checkState(!Strings.isNullOrEmpty(keystorePassword));
			getKeystorePasswordBinding().getText().setText(keystorePassword);
			String keyAlias = dialog.getKeyAlias();
			Preconditions.checkState(!Strings.isNullOrEmpty(keyAlias));
			getKeyAliasBinding().getText().setText(keyAlias);
			String keyPassword = dialog.getKeyPassword();
			Preconditions.checkState(!Strings.isNullOrEmpty(keyPassword));
			getKeyPasswordBinding().getText().setText(keyPassword);
			updateLaunchConfigurationNow();
		} catch (Throwable error) {
			Logs.logError(error, DeployUI.getDefault().getBundle());
		}
	}

}
