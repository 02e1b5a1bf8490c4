/*
 * Builds the deploy-to-cloud wizard and picks its page sequence from the controller's state at the
 * time addPages runs. A provisioning pair of pages (a message, then a progress bar) appears only
 * while the environment is not ready. It is followed by a database-synchronization pair and a
 * final deploy page whose Finish calls controller.deploy. Each progress page first checks that the
 * build host answers and cancels the whole dialog if the user stops retrying. The wizard holds the
 * controller and disposes of it together with itself.
 */
package com.cyderex.ide.deploy.ui.wizard;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.wizards.MFWizard;
import com.cyderex.eclipse.cloud.core.CloudCore;
import com.cyderex.ide.deploy.ui.DeployUI;
import com.cyderex.ide.deploy.ui.graphics.DeployImage;

import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.URI;
import java.util.concurrent.TimeUnit;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.ProgressMonitorPart;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * The wizard to generate and deploy the application on cloud.
 * 
 */
public final class GenerateAndRunOnCloudWizard extends MFWizard {

	/**
	 * Resolves to "GenerateAndRunOnCloudWizard.settings", the name of this wizard's section in the
	 * plugin's dialog settings.
	 */
	private static final String DIALOG_SETTINGS_KEY = GenerateAndRunOnCloudWizard.class
			.getSimpleName() + ".settings";

	private final GenerateAndRunOnCloudWizardController controller;

	public GenerateAndRunOnCloudWizard(
			GenerateAndRunOnCloudWizardController controller) {
		this.controller = Preconditions.checkNotNull(controller);

		setWindowTitle("Generate and Run on Cloud");
		setDefaultPageImageDescriptor(DeployImage.WR_CLOUD_WIZBAN
				.getDescriptor());
		setHelpAvailable(false);

		IDialogSettings globalSettings = DeployUI.getDefault()
				.getDialogSettings();
		IDialogSettings settings = globalSettings
				.getSection(DIALOG_SETTINGS_KEY);
		// The section is created on first use, so later runs reuse the same stored settings.
		if (settings == null) {
			settings = globalSettings.addNewSection(DIALOG_SETTINGS_KEY);
		}
		setDialogSettings(settings);
		// Back and Next buttons are always created, since the progress pages advance through Next.
		setForcePreviousAndNextButtons(true);
	}

	/**
	 * Returns the controller.
	 * 
	 * @return the controller.
	 */
	GenerateAndRunOnCloudWizardController getController() {
		return controller;
	}

	/**
	 * @see org.eclipse.jface.wizard.Wizard#dispose()
	 */
	@Override
	public void dispose() {
		super.dispose();
		// The controller is disposed after the wizard's own pages and resources.
		controller.dispose();
	}

	/**
	 * @see org.eclipse.jface.wizard.Wizard#addPages()
	 */
	@Override
	public void addPages() {

		// Created first so the provisioning progress page can jump to it, but added last so it
		// ends the sequence.
		final GenerateAndRunOnCloudMessagePage deployPage = new GenerateAndRunOnCloudMessagePage(
				this, "Application Deployment", "") {

			/**
			 * @see com.cyderex.ide.deploy.ui.wizard.GenerateAndRunOnCloudMessagePage#getMessageText()
			 */
			@Override
			protected String getMessageText() {
				return "Your application is going to be deployed on cloud.\n"
						+ "This operation may take several minutes. Press Finish to proceed.";
			}

			@Override
			boolean isEnabled(int buttonId) {
				// Only Cancel and Finish are enabled; Finish runs performFinish, which deploys.
				if (IDialogConstants.CANCEL_ID == buttonId) {
					return true;
				}
				if (IDialogConstants.FINISH_ID == buttonId) {
					return true;
				}
				return false;
			}

		};

		// Worked orders: if the environment is ready, the pages are sync message, sync progress,
		// deploy. If it is not ready and not in progress, the provisioning message and progress
		// pages come first. If it is not ready but already in progress, only the provisioning
		// progress page is added in front, so the wizard opens on the progress bar and work starts
		// at once.
		if (!controller.isEnvironmenteAndCheckDBReady()) {

			if (!controller.isEnvironmenteAndCheckDBInProgress()) {
				addPage(new GenerateAndRunOnCloudMessagePage(this,
						"Free Cloud Account Provisioning", "") {

					@Override
					protected String getMessageText() {
						return "Your free cloud account is going to be prepared.\n"
								+ "This operation may take several minutes. Press Next to proceed.";
					}

					@Override
					boolean isEnabled(int buttonId) {
						if (IDialogConstants.CANCEL_ID == buttonId
								|| IDialogConstants.NEXT_ID == buttonId) {
							return true;
						}
						return false;
					}

				});
			}

			addPage(new GenerateAndRunOnCloudProgressPage(this,
					"Free Cloud Account Provisioning", "") {

				/**
				 * @see com.cyderex.ide.deploy.ui.wizard.GenerateAndRunOnCloudProgressPage#getProgressMessageText()
				 */
				@Override
				protected String getProgressMessageText() {
					return "Waiting for your free cloud account provisioning...";
				}

				/**
				 * @see com.cyderex.ide.deploy.ui.wizard.AbstractGenerateAndRunOnCloudWizardPage#isEnabled(int)
				 */
				@Override
				boolean isEnabled(int buttonId) {
					if (IDialogConstants.CANCEL_ID == buttonId) {
						return true;
					}
					if (IDialogConstants.NEXT_ID == buttonId) {
						// Next stays disabled until the controller reports the environment ready.
						return getController().isEnvironmenteAndCheckDBReady();
					}
					return false;
				}

				@Override
				protected void start(Display display,
						ProgressMonitorPart progressMonitorPart)
						throws InvocationTargetException, InterruptedException {
					// If the host is unreachable and the user declines to retry, the dialog is
					// cancelled and provisioning is never started.
					if (!checkFreeDomainConnection(display, getWindowTitle())) {
						getWizard().getMFWizardDialog().cancelPressed();
						return;
					}
					getController().prepareEnvironmenteAndCheckDB(
							progressMonitorPart, display);

				}

				/**
				 * @see org.eclipse.jface.wizard.WizardPage#getNextPage()
				 */
				@Override
				public IWizardPage getNextPage() {
					IWizardPage nextPage = super.getNextPage();
					// When no database sync is needed, both synchronization pages are skipped and
					// the wizard goes straight to deploy.
					if (!getController().isDBSynchRequired()) {
						return deployPage;
					}
					return nextPage;
				}
			});

		}

		addPage(new GenerateAndRunOnCloudMessagePage(this,
				"Cloud Database Synchronization", "") {

			@Override
			protected String getMessageText() {
				return "Your cloud database is going to be aligned with the latest changes.\n"
						+ "This operation may take several minutes. Press Next to proceed.";
			}

			@Override
			boolean isEnabled(int buttonId) {
				if (IDialogConstants.CANCEL_ID == buttonId
						|| IDialogConstants.NEXT_ID == buttonId) {
					return true;
				}
				return false;
			}

		});

		addPage(new GenerateAndRunOnCloudProgressPage(this,
				"Cloud Database Synchronization", "") {

			/**
			 * @see com.cyderex.ide.deploy.ui.wizard.GenerateAndRunOnCloudProgressPage#getProgressMessageText()
			 */
			@Override
			protected String getProgressMessageText() {
				return "Waiting for your cloud database synchronization...";
			}

			/**
			 * @see com.cyderex.ide.deploy.ui.wizard.AbstractGenerateAndRunOnCloudWizardPage#isEnabled(int)
			 */
			@Override
			boolean isEnabled(int buttonId) {
				if (IDialogConstants.CANCEL_ID == buttonId) {
					return true;
				}
				if (IDialogConstants.NEXT_ID == buttonId) {
					// Next is enabled only after the controller reports the database aligned.
					return getController().isAligned();
				}
				return false;
			}

			@Override
			protected void start(Display display,
					ProgressMonitorPart progressMonitorPart)
					throws InvocationTargetException, InterruptedException {
				// This is the same reachability gate as the provisioning page, applied before the
				// database is aligned.
				if (!checkFreeDomainConnection(display, getWindowTitle())) {
					getWizard().getMFWizardDialog().cancelPressed();
					return;
				}
				getController().alignDatabase(progressMonitorPart, display);
			}

		});

		addPage(deployPage);
	}

	/**
	 * Checks if free domain is reachable by the Internet connection.
	 * <p>
	 * If free domain is not reachable by the Internet connection, show a dialog
	 * to user invites to check his connection and retry.
	 * </p>
	 * 
	 * @param display
	 *            the display.
	 * @param title
	 *            the dialog title.
	 * @return true if the free domain is reachable, false otherwise.
	 */
	private static boolean checkFreeDomainConnection(Display display,
			String title) {

		// Loops until the host answers (true) or the user stops retrying (false). Each round reads
		// the address again and resolves the host again.
		for (;;) {
			try {
				String freeDomainAddress = CloudCore.getFreeDomainAddress();

				URI uri = URI.create(freeDomainAddress);
				String host = uri.getHost();

				InetAddress address = InetAddress.getByName(host);
				// 10 seconds gives a 10000 ms limit for the reachability probe.
				final int TIMEOUT_MILLIS = (int) TimeUnit.SECONDS.toMillis(10);
				// An unreachable host throws IllegalStateException here, so it reaches the same
				// retry dialog as a malformed address or a failed lookup.
				Preconditions.checkState(address.isReachable(TIMEOUT_MILLIS));
				return true;
			} catch (Exception exception) {
				Logs.logError(exception, DeployUI.getDefault().getBundle());
				Shell shell = display.getActiveShell();
				String dialogMessage = "The build host is not reachable.\n"
						+ "Please check your network connection and try again.";

				// Button index 0 is Retry and is the default; index 1 is Cancel.
				MessageDialog dialog = new MessageDialog(shell, title, null,
						dialogMessage, MessageDialog.WARNING, new String[] {
								"Retry", IDialogConstants.CANCEL_LABEL }, 0);

				int result = dialog.open();
				// Any result other than Retry, such as Cancel, ends the check with false.
				if (result != 0) {
					return false;
				}
			}
		}

	}

	/**
	 * @see org.eclipse.jface.wizard.Wizard#performFinish()
	 */
	@Override
	public boolean performFinish() {
		// JFace closes the wizard only when this returns true, so a failed deploy keeps it open.
		return controller.deploy();
	}

}
