/*
 * Runs a long task while showing a message and a progress bar, then advances the wizard without
 * user input. Showing the page queues start on the UI thread, so the task begins only after the
 * page is visible and laid out. When start returns, the buttons are refreshed and Next is pressed
 * programmatically. The dialog's Cancel button sets the monitor's cancel flag, which is how start
 * learns that the user wants to stop.
 */
package com.cyderex.ide.deploy.ui.wizard;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.dialogs.MFWizardDialog;
import com.cyderex.ide.deploy.ui.DeployUI;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.wizard.ProgressMonitorPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

/**
 * A page to show a progress bar.
 * 
 */
abstract class GenerateAndRunOnCloudProgressPage extends
		AbstractGenerateAndRunOnCloudWizardPage {

	/**
	 * Shared by the cancel listener and start; assigned in doCreateControl.
	 */
	private ProgressMonitorPart progressMonitorPart;

	private Label label;

	public GenerateAndRunOnCloudProgressPage(GenerateAndRunOnCloudWizard wizard,
			String title, String description) {
		super(wizard, title, description);
	}

	/**
	 * @see com.cyderex.ide.deploy.ui.wizard.AbstractGenerateAndRunOnCloudWizardPage#doCreateControl(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected final Composite doCreateControl(Composite parent) {

		// A Cancel click sets the cancel flag on the monitor. The field is read at click time, by
		// which point the monitor below has been assigned.
		getWizard().getMFWizardDialog().addButtonSelectionListener(
				new MFWizardDialog.IButtonSelectionListener() {

					public void notifyCancelled() {
						progressMonitorPart.setCanceled(true);
					}

					@Override
					public void buttonSelected(MFWizardDialog.ButtonSelectedEvent event) {
						if (IDialogConstants.CANCEL_ID == event.buttonId) {
							notifyCancelled();
						}
					}
				});

		Composite mainPanel = new Composite(parent, SWT.NONE);
		mainPanel.setFont(mainPanel.getParent().getFont());
		GridDataFactory.fillDefaults().grab(true, true).applyTo(mainPanel);
		GridLayoutFactory.fillDefaults().applyTo(mainPanel);

		label = new Label(mainPanel, SWT.NONE);
		label.setText(getProgressMessageText());
		GridDataFactory.fillDefaults().grab(true, true).applyTo(label);

		progressMonitorPart = new ProgressMonitorPart(mainPanel,
				new GridLayout()) {
			// start can still report progress after the dialog has closed and its widgets are
			// disposed. These three overrides turn such calls into no-ops instead of letting SWT
			// fail on disposed widgets.
			@Override
			public void done() {
				if (isDisposed()) {
					return;
				}
				super.done();
			}

			@Override
			public void setFont(Font font) {
				if (isDisposed()) {
					return;
				}
				super.setFont(font);
			}

			@Override
			protected void updateLabel() {
				if (isDisposed()) {
					return;
				}
				super.updateLabel();
			}
		};
		// The width hint of 300 horizontal dialog units, converted to pixels with the current
		// font, sets the bar's preferred width. The bar fills horizontally but takes no extra
		// vertical space.
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.BEGINNING).grab(true,
				false).hint(convertHorizontalDLUsToPixels(300), SWT.DEFAULT)
				.applyTo(progressMonitorPart);

		return mainPanel;
	}

	/**
	 * The message to show.
	 * 
	 * @return the message to show.
	 */
	protected abstract String getProgressMessageText();

	/**
	 * @see com.cyderex.ide.deploy.ui.wizard.AbstractGenerateAndRunOnCloudWizardPage#handleShown()
	 */
	@Override
	final void handleShown() {
		final Display display = getControl().getDisplay();
		Runnable run = new Runnable() {

			@Override
			public void run() {
				try {
					start(display, progressMonitorPart);
					// start can end with the dialog cancelled and closed. Updating buttons then
					// would touch disposed widgets, so the run stops here.
					if (getControl().isDisposed()) {
						return;
					}
					getWizard().getMFWizardDialog().updateButtons();
					// The page advances by itself; which page comes next depends on the wizard's
					// page order and any getNextPage override.
					getWizard().nextPressed();
				} catch (Exception e) {
					// Exceptions from start, including interruption, are logged, and the page
					// stays where it is.
					Logs.logError(e, DeployUI.getDefault().getBundle());
				}
			}
		};
		// asyncExec defers the task until the current event, the setVisible call, has finished.
		display.asyncExec(run);
	}

	/**
	 * Called after progressmonitor is visible and layouted.
	 * 
	 * @param display
	 *            the display.
	 * @param progressMonitorPart
	 *            the progress monitor that the method can use to check if user
	 *            request cancelation.
	 * @throws InvocationTargetException
	 * @throws InterruptedException
	 */
	protected abstract void start(Display display,
			ProgressMonitorPart progressMonitorPart)
			throws InvocationTargetException, InterruptedException;
}
