/*
 * Builds the activation panel inside the splash: a title, the name, password and serial fields,
 * and Activate and Cancel buttons, with turn choosing which of them show for the current step.
 * Activate either hands the stored credentials straight to tryToActive, or first runs a wizard of
 * licence terms and, on Finish, hands over what was typed. Cancel takes the launcher's splash down
 * and then calls cancel. The stored credentials are read lazily and cached, and canLoadPlugins is
 * a volatile flag the owner sets.
 */
package com.cyderex.commons.startup.commons.dialogs;

import com.cyderex.commons.startup.CredentialsInfo;
import com.cyderex.commons.startup.Engine;
import com.cyderex.commons.startup.SerialTypeHelper;
import com.cyderex.commons.startup.UsageStatisticsManager;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.osgi.service.runnable.StartupMonitor;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * The activation step shown in the splash: the user's credentials, then (Activate) a wizard with
 * the licence terms whose Finish hands the answers to {@link #tryToActive}; Cancel calls
 * {@link #cancel()}. The owner decides, through {@link #setCanLoadPlugins(boolean)}, when startup
 * goes on.
 */
public abstract class StartupWizardPart {

	/**
	 * Used for the title, the field labels and the painted registration text.
	 */
	public static final Color SHELL_COLOR = new Color(38, 52, 77);

	/** NP: name and password; NPS: also the serial; AUTO_REACTIVE: the stored credentials again. */
	public enum StepId {
		NP, NPS, AUTO_REACTIVE
	}

	/**
	 * Volatile, so a write from one thread is seen by reads from other threads.
	 */
	private volatile boolean canLoadPlugins;
	/**
	 * Null until it is first read; readCurrentNameAndSerial replaces it.
	 */
	private CredentialsInfo oldCredentialsInfo;
	/**
	 * Kept even before the control exists, so a turn before createControl takes effect when the
	 * control is built.
	 */
	private StepId stepId = StepId.NP;
	private Composite control;
	private Label titleLabel;
	private Composite fieldsPanel;
	private Text nameText;
	private Text passwordText;
	private Label serialLabel;
	private Text serialText;

	/** Activates with the answers of the last step. */
	public abstract void tryToActive(AbstractStartupWizardEndingPagePart startupWizardEndingPagePart);

	public abstract void cancel();

	public boolean canLoadPlugins() {
		return canLoadPlugins;
	}

	public void setCanLoadPlugins(boolean canLoadPlugins) {
		this.canLoadPlugins = canLoadPlugins;
	}

	/** The credentials stored when this part was first asked, before any activation of this run. */
	public synchronized CredentialsInfo getOldCredentialsInfo() {
		if (oldCredentialsInfo == null) {
			oldCredentialsInfo = SerialTypeHelper.getCredentials();
		}
		return oldCredentialsInfo;
	}

	/** Takes the credentials stored now (after an activation) as the ones shown. */
	public synchronized void readCurrentNameAndSerial() {
		oldCredentialsInfo = SerialTypeHelper.getCredentials();
	}

	public Composite createControl(Composite parent) {
		control = new Composite(parent, SWT.NONE);
		control.setFont(parent.getFont());
		control.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		control.setLayout(new GridLayout(1, false));

		titleLabel = new Label(control, SWT.WRAP);
		titleLabel.setFont(control.getFont());
		titleLabel.setForeground(SHELL_COLOR);
		titleLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		fieldsPanel = new Composite(control, SWT.NONE);
		fieldsPanel.setFont(control.getFont());
		fieldsPanel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		fieldsPanel.setLayout(new GridLayout(2, false));
		nameText = createField("User name:", StartupWizardFields.USERNAME, SWT.BORDER);
		passwordText = createField("Password:", StartupWizardFields.PASSWORD, SWT.BORDER | SWT.PASSWORD);
		serialText = createField("Serial:", StartupWizardFields.SERIAL, SWT.BORDER);
		// Each createField call adds a label and then a text, so the children are name label 0,
		// text 1, password label 2, text 3 and serial label 4. Adding a field before the serial
		// one moves this index.
		serialLabel = (Label) fieldsPanel.getChildren()[4];

		Composite buttons = new Composite(control, SWT.NONE);
		buttons.setLayoutData(new GridData(SWT.END, SWT.BOTTOM, true, true));
		buttons.setLayout(new GridLayout(2, true));
		Button activateButton = createButton(buttons, "Activate");
		activateButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				activate();
			}
		});
		Button cancelButton = createButton(buttons, "Cancel");
		cancelButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					// Because cancel runs in the finally block, it runs even if taking the splash
					// down throws.
					takeDownSplash();
				} finally {
					cancel();
				}
			}
		});
		// Applies the step recorded so far, which sets the visibility of the fields and the title
		// text.
		turn(stepId);
		return control;
	}

	private Text createField(String label, String key, int style) {
		Label fieldLabel = new Label(fieldsPanel, SWT.NONE);
		fieldLabel.setFont(fieldsPanel.getFont());
		fieldLabel.setForeground(SHELL_COLOR);
		fieldLabel.setText(label);
		fieldLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		Text text = new Text(fieldsPanel, style);
		text.setFont(fieldsPanel.getFont());
		// The tag lets StartupWizardFields find this text without a reference to it.
		text.setData(StartupWizardFields.KEY, key);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.widthHint = 220;
		text.setLayoutData(data);
		return text;
	}

	private static Button createButton(Composite parent, String label) {
		Button button = new Button(parent, SWT.PUSH);
		button.setFont(parent.getFont());
		button.setText(label);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.widthHint = 90;
		button.setLayoutData(data);
		return button;
	}

	/**
	 * Takes the launcher's splash window down before the owner ends the program, on this display
	 * thread: the framework's startup monitor (the system bundle's). Left up, the launcher's shutdown
	 * hook takes the window down from another thread, which hangs the exit. The workbench's monitor is
	 * left alone: it would dispose the splash handler, whose cancel still closes the other shells of
	 * the splash's display.
	 */
	private static void takeDownSplash() {
		Bundle bundle = FrameworkUtil.getBundle(StartupWizardPart.class);
		BundleContext context = bundle == null ? null : bundle.getBundleContext();
		if (context == null) {
			return;
		}
		try {
			for (ServiceReference<StartupMonitor> reference : context.getServiceReferences(StartupMonitor.class, null)) {
				// Services from other bundles are never fetched, so only the fetched one needs
				// ungetService.
				StartupMonitor monitor = reference.getBundle().getBundleId() == 0 ? context.getService(reference) : null;
				if (monitor != null) {
					monitor.applicationRunning();
					context.ungetService(reference);
				}
			}
		} catch (InvalidSyntaxException e) {
			// With a null filter no syntax error can arise; the checked exception is rethrown
			// unchecked.
			throw new IllegalStateException(e);
		}
	}

	/** Shows the fields of the step; NPS starts from the stored credentials. */
	public void turn(StepId newStepId) {
		stepId = newStepId;
		// Before createControl, only the step is recorded.
		if (control == null) {
			return;
		}
		String edition = WRUIStartupPlugin.EDITION_ID.label;
		// AUTO_REACTIVE hides the whole field panel, and the serial row shows only for NPS.
		boolean fields = stepId != StepId.AUTO_REACTIVE;
		setShown(fieldsPanel, fields);
		setShown(serialLabel, stepId == StepId.NPS);
		setShown(serialText, stepId == StepId.NPS);
		if (stepId == StepId.AUTO_REACTIVE) {
			// The title names the user of the stored credentials, which are read on first use.
			titleLabel.setText("Activate " + edition + " again for " + getOldCredentialsInfo().name + ".");
		} else {
			titleLabel.setText("Activate " + edition + " with your account"
					+ (stepId == StepId.NPS ? " and serial." : "."));
		}
		if (stepId == StepId.NPS) {
			CredentialsInfo old = getOldCredentialsInfo();
			// NPS fills all three fields from the stored credentials and overwrites anything
			// typed; NP leaves the fields as they are.
			nameText.setText(old.name);
			passwordText.setText(old.password);
			serialText.setText(old.serial);
		}
		control.layout(true, true);
	}

	private static void setShown(Control control, boolean shown) {
		control.setVisible(shown);
		((GridData) control.getLayoutData()).exclude = !shown;
	}

	private void activate() {
		// The statistics choice starts from the stored setting, and only ENABLED counts as yes.
		boolean statistics = UsageStatisticsManager.getUsageStatistics() == UsageStatisticsManager.UsageStatisticsState.ENABLED;
		if (stepId == StepId.AUTO_REACTIVE) {
			// The stored credentials go out directly, with no wizard and no licence pages.
			tryToActive(new StartupWizardAutoReactivePagePart(getOldCredentialsInfo(), statistics));
			return;
		}
		// The typed values are read before the modal wizard opens and are captured by the
		// anonymous parts below, so later edits to the fields don't reach them.
		final String name = nameText.getText();
		final String password = passwordText.getText();
		final String serial = serialText.getText();
		ActivationWizard wizard = new ActivationWizard(stepId == StepId.NPS, statistics);
		WizardDialog dialog = new WizardDialog(control.getShell(), wizard);
		// Cancelling the wizard leaves the step unchanged and activates nothing.
		if (dialog.open() != Window.OK) {
			return;
		}
		if (stepId == StepId.NPS) {
			// The serial path builds credentials from exactly what was typed, while the community
			// part later trims the name and rejects an empty name or password.
			tryToActive(new AbstractStartupWizardProfessionalEndingPagePart(wizard.collectUsageStatistics) {
				@Override
				public CredentialsInfo getCredentialsInfo() {
					return new CredentialsInfo(name, password, serial);
				}
			});
		} else {
			tryToActive(new AbstractStartupWizardCommunityEndingPagePart(wizard.collectUsageStatistics) {
				@Override
				protected String getName() {
					return name;
				}

				@Override
				protected String getPassword() {
					return password;
				}
			});
		}
	}

	/**
	 * Paints who the product is registered to and the state of its licence: "Not activated", or
	 * the days left when the activation expires.
	 */
	public static void paintRegistrationInfo(PaintEvent e, CredentialsInfo credentialsInfo, Integer daysLeft) {
		GC gc = e.gc;
		gc.setForeground(SHELL_COLOR);
		int y = 10;
		// Each line is the font height plus 4 pixels; with a 14-pixel font the lines start at y
		// 10, 28 and 46. Without a serial, the licence line moves up to 28.
		int lineHeight = gc.getFontMetrics().getHeight() + 4;
		String name = credentialsInfo == null ? "" : credentialsInfo.name;
		gc.drawText("Registered to: " + (name.isEmpty() ? "-" : name), 10, y, true);
		y += lineHeight;
		if (credentialsInfo != null && !credentialsInfo.serial.isEmpty()) {
			gc.drawText("Serial: " + credentialsInfo.serial, 10, y, true);
			y += lineHeight;
		}
		String state;
		// Without a current configuration the state is "Not activated" whatever daysLeft is; a
		// null daysLeft shows plain "Activated".
		if (Engine.getCurrentConfiguration() == null) {
			state = "Not activated";
		} else if (daysLeft == null) {
			state = "Activated";
		} else {
			state = "Activated, " + daysLeft + " days left";
		}
		gc.drawText("Licence: " + state, 10, y, true);
	}

	/**
	 * The licence terms: for a serial activation a page for the licence agreement and one for the
	 * data sent, then the page where both are accepted and usage statistics chosen.
	 */
	private static final class ActivationWizard extends Wizard {
		/**
		 * True for a serial activation, which adds the two text pages before the accept page.
		 */
		private final boolean professional;
		/**
		 * Starts from the stored setting and holds the check box's state after Finish; activate
		 * reads it directly.
		 */
		private boolean collectUsageStatistics;
		private Button licenceAccept;
		private Button privacyAccept;
		private Button statisticsCheck;

		ActivationWizard(boolean professional, boolean collectUsageStatistics) {
			this.professional = professional;
			this.collectUsageStatistics = collectUsageStatistics;
			setWindowTitle("CydeRex Activation");
		}

		@Override
		public void addPages() {
			if (professional) {
				addPage(new TextPage("licence", "Licence Agreement", "The licence agreement of " + WRUIStartupPlugin.EDITION_ID.label,
						"The software is licensed, not sold, to the registered user named by the activation. It may be used "
								+ "only while the activation is valid and only by that user. The terms are accepted on the last page."));
				addPage(new TextPage("privacy", "Privacy", "What the activation sends",
						"The activation sends your user name, password and serial to the licence service. Usage statistics "
								+ "(how often features are used, no model content) are sent only if you choose so on the last page."));
			}
			addPage(new WizardPage("accept", "Accept the terms", null) {
				@Override
				public void createControl(Composite parent) {
					setDescription("Accept the terms to activate " + WRUIStartupPlugin.EDITION_ID.label + ".");
					Composite page = new Composite(parent, SWT.NONE);
					page.setLayout(new GridLayout(2, false));
					licenceAccept = createAccept(page, "I accept the licence agreement.");
					privacyAccept = createAccept(page, "I accept that the activation sends my credentials to the licence service.");
					statisticsCheck = new Button(page, SWT.CHECK);
					statisticsCheck.setText("Send anonymous usage statistics");
					statisticsCheck.setSelection(collectUsageStatistics);
					statisticsCheck.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
					setControl(page);
					// Finish stays disabled until both accept boxes are checked; the statistics
					// box does not count.
					setPageComplete(false);
				}

				private Button createAccept(Composite page, String text) {
					Label label = new Label(page, SWT.WRAP);
					label.setText(text);
					GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
					data.widthHint = 360;
					label.setLayoutData(data);
					Button accept = new Button(page, SWT.CHECK);
					accept.setText("Accept");
					accept.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e) {
							// Both accept boxes share this check, so unticking either one disables
							// Finish again.
							setPageComplete(licenceAccept.getSelection() && privacyAccept.getSelection());
						}
					});
					return accept;
				}
			});
		}

		@Override
		public boolean performFinish() {
			// Finish is enabled only while the accept page is complete, so this stores the
			// statistics choice from that page after both terms are accepted.
			collectUsageStatistics = statisticsCheck.getSelection();
			return true;
		}
	}

	/**
	 * Shows the given terms in a read-only, wrapping, scrollable text. The page is complete from
	 * the start, so Next is available at once.
	 */
	private static final class TextPage extends WizardPage {
		private final String text;

		TextPage(String name, String title, String description, String text) {
			super(name, title, null);
			setDescription(description);
			this.text = text;
		}

		@Override
		public void createControl(Composite parent) {
			Composite page = new Composite(parent, SWT.NONE);
			page.setLayout(new GridLayout(1, false));
			Text area = new Text(page, SWT.MULTI | SWT.WRAP | SWT.READ_ONLY | SWT.BORDER | SWT.V_SCROLL);
			area.setText(text);
			GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
			data.widthHint = 420;
			data.heightHint = 120;
			area.setLayoutData(data);
			setControl(page);
		}
	}
}
