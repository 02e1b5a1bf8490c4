/*
 * Builds the Main tab of the deploy launch dialog: a Project group with a text field, a Browse
 * button and, when the configurations dialog is off, a Reload button, followed by
 * subclass-supplied status parts and an optional dependency-validation part. Subclasses supply the
 * image, the parts and whether dependency validation is used. ensureInit builds the image and the
 * part list once, and it is reached only through getImage, so createControl, initialization, apply
 * and status all rely on getImage having run first. A project change reloads defaults from the
 * project, and LoadingListeners hides the tab folder and paints a "Reloading..." message while
 * defaults load.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProviderContext;
import com.cyderex.commons.eclipse.core.debug.LaunchConfigurations;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.eclipse.ui.dialogs.ElementListSelectionDialogBuilder;
import com.cyderex.commons.eclipse.ui.graphics.SystemColor;
import com.cyderex.commons.eclipse.ui.launching.AbstractLaunchConfigurationTab2;
import com.cyderex.commons.eclipse.ui.widgets.Controls;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.ide.deploy.core.DeployConstants;
import com.cyderex.ide.deploy.core.WebProjectPropertiesProvider;
import com.cyderex.ide.deploy.core.launching.DeployLaunchAttribute;
import com.cyderex.ide.deploy.ui.DeployUI;
import com.cyderex.ide.deploy.ui.dialogs.DeployConfigurationsDialog;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;
import org.eclipse.ui.model.WorkbenchLabelProvider;

@SuppressWarnings("deprecation")
abstract class MainTab extends AbstractDeployTab implements IMainTab {
	/**
	 * Filled once by ensureInit and read-only afterwards; null until getImage has been called.
	 * Every loop over it keeps the subclass's fill order.
	 */
	private List<AbstractTabPartWithStatus> fTabPartsWithStatus;
	/**
	 * Null when useValidateProjectDependencies returned false at construction; every use checks
	 * for null first.
	 */
	private final ValidateProjectDependenciesPart validateProjectDependenciesPart;
	private Text projectText;
	private Button loadFromProjectButton;
	private Image fImage;
	/**
	 * Makes ensureInit a one-time step, so buildImage and fillTabPartsWithStatus each run at most
	 * once per tab.
	 */
	private boolean initDone = false;
	/**
	 * A project is valid when it has any one of these natures; the constructor rejects a null or
	 * empty array.
	 */
	private final String[] fProjectNaturedIds;
	/**
	 * Its archiveFolderName picks the folder inside the project where performApply stores the
	 * configuration.
	 */
	private final DeployConstants.LaunchMode fLaunchMode;

	MainTab(final WebProjectPropertiesProvider webProjectPropertiesProvider, final String[] projectNaturedIds,
			final DeployConstants.LaunchMode launchMode) {
		super(DeployLaunchAttribute.MAIN, webProjectPropertiesProvider);
		this.fLaunchMode = Preconditions.checkNotNull(launchMode);
		this.fProjectNaturedIds = projectNaturedIds;
		Preconditions.checkArgument(projectNaturedIds != null && projectNaturedIds.length > 0);
		// useValidateProjectDependencies is called from this constructor, before a subclass's own
		// field initializers run, so an override must not depend on subclass fields.
		if (useValidateProjectDependencies()) {
			validateProjectDependenciesPart = new ValidateProjectDependenciesPart();
		} else {
			validateProjectDependenciesPart = null;
		}
	}

	protected abstract boolean useValidateProjectDependencies();

	private void ensureInit() {
		if (initDone)
			return;
		initDone = true;
		// image
		Preconditions.checkState(fImage == null);
		// buildImage must not return null; the check fails fast here instead of when the dialog
		// draws the tab.
		fImage = Preconditions.checkNotNull(buildImage());
		// tab parts with status
		Preconditions.checkState(fTabPartsWithStatus == null);
		{
			final List<AbstractTabPartWithStatus> parts = Lists.newArrayList();
			fillTabPartsWithStatus(parts);
			// The subclass fills a mutable list, and only an unmodifiable view is kept, so the
			// parts cannot change after init.
			fTabPartsWithStatus = Collections.unmodifiableList(parts);
		}
	}

	protected abstract void fillTabPartsWithStatus(final List<AbstractTabPartWithStatus> parts);

	/**
	 * @return the tab image, returned by {@link #getTabImage()}
	 */
	protected abstract Image buildImage();

	private Image getTabImage() {
		ensureInit();
		return fImage;
	}

	/**
	 * {@inheritDoc}
	 */
	public void createControl(final Composite parent) {
		// Controls are created in the same order that apply and status checks use: the project
		// group, then the parts in list order, then the dependency part last.
		final Composite mainArea = createMainArea(parent);
		createProjectGroup(mainArea);
		for (final AbstractTabPartWithStatus p : fTabPartsWithStatus) {
			p.createControl(mainArea, this);
		}
		if (validateProjectDependenciesPart != null) {
			validateProjectDependenciesPart.createControl(mainArea, this);
		}
	}

	protected final List<AbstractTabPartWithStatus> getTabPartsWithStatus() {
		return fTabPartsWithStatus;
	}

	private void createProjectGroup(final Composite parent) {
		final Group group = new Group(parent, SWT.NONE);
		group.setText("Project");
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).applyTo(group);
		GridLayoutFactory.swtDefaults().numColumns(2).equalWidth(false).applyTo(group);
		projectText = new Text(group, SWT.SINGLE | SWT.BORDER);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(projectText);
		// Each edit revalidates the dialog and refreshes the Reload button. The button's state
		// follows the provider's current project, not the typed text, which is only applied in
		// performApply.
		projectText.addModifyListener(new ModifyListener() {
			public void modifyText(final ModifyEvent e) {
				updateLaunchConfigurationDialog();
				updateLoadFromProjectButton();
			}
		});
		final Button browseButton = new Button(group, SWT.PUSH);
		browseButton.setText("Browse...");
		browseButton.addSelectionListener(new SelectionListener() {
			public void widgetSelected(final SelectionEvent e) {
				handleBrowseButtonSelected();
			}

			public void widgetDefaultSelected(final SelectionEvent e) {
				widgetSelected(e);
			}
		});
		GridDataFactory.swtDefaults().applyTo(browseButton);
		// With the configurations dialog enabled, no Reload button is made and
		// loadFromProjectButton stays null; updateLoadFromProjectButton skips it, and
		// performLoadFromProject is the reload path instead.
		if (!DeployConfigurationsDialog.ENABLED) {
			loadFromProjectButton = new Button(group, SWT.NONE);
			loadFromProjectButton.setText("Reload from Project");
			loadFromProjectButton.addSelectionListener(new SelectionListener() {
				public void widgetSelected(final SelectionEvent e) {
					loadFromProject(true);
				}

				public void widgetDefaultSelected(final SelectionEvent e) {
					widgetSelected(e);
				}
			});
			// Spanning both columns puts the button on its own row, aligned to the right.
			GridDataFactory.swtDefaults().align(SWT.END, SWT.CENTER).grab(true, false).span(2, 1)
					.applyTo(loadFromProjectButton);
		}
	}

	@Override
	protected void doAdditionalPreInitializeFrom(ILaunchConfiguration configuration) {
	}

	/**
	 * After settings default parameters in given config, should also set the
	 * name of the launch configuration.
	 */
	public void setDefaults(final ILaunchConfigurationWorkingCopy configuration) {
		try {
			// get project from current editor or selection
			// Set name of launch configuration to project name + " - " + type
			// name (if not local)
			final IProject currentEditingProject = DeployUI.getCurrentEditingProject();
			// With no accessible current project, the configuration is neither renamed nor filled,
			// and no background thread starts.
			if (currentEditingProject == null || !currentEditingProject.isAccessible()) {
				return;
			}
			String candidateName = currentEditingProject.getName();
			final String confTypeId = configuration.getType().getIdentifier();
			// Local types, and a null type id, keep the bare project name. For other types, the
			// part of the type name after its first '-' is appended; for example, project "shop"
			// with type "Deploy - Cloud" gives "shop - Cloud".
			if (confTypeId == null || (confTypeId.equals("com.cyderex.ide.deploy.core.LocalLaunchConfigurationType")
					|| confTypeId.equals("com.cyderex.ide.deploy.core.LocalEnterpriseLaunchConfigurationType"))) {
			} else {
				String typeName = configuration.getType().getName();
				final int i = typeName.indexOf('-');
				if (i >= 0 && typeName.length() > 2) {
					typeName = typeName.substring(i + 1).trim();
				}
				candidateName += " - " + typeName;
			}
			// The launch manager turns the candidate into a name not already used by another
			// launch configuration.
			candidateName = updateCandidateName(candidateName);
			if (!Strings.isNullOrEmpty(candidateName)) {
				configuration.rename(candidateName);
			}
			// The dialog's tabs may not exist yet while defaults are being set, so a background
			// thread polls for them up to 1000 times, 200 ms apart (about 200 seconds), before
			// applying the project.
			new Thread(new Runnable() {
				public void run() {
					try {
						final ILaunchConfigurationDialog dialog = MainTab.this.getLaunchConfigurationDialog();
						// wait for the dialog tabs to be shown
						for (int count = 1000; count > 0; count--) {
							if (dialog.getTabs() != null)
								break;
							Thread.sleep(200);
						}
						final ILaunchConfigurationTab[] shownTabs = dialog.getTabs();
						Preconditions.checkNotNull(shownTabs);
						// The first shown tab is cast to MainTab, and the project is set on that
						// displayed instance, which can differ from this one.
						final MainTab shownMainTab = (MainTab) shownTabs[0];
						Preconditions.checkState(currentEditingProject != null && currentEditingProject.isAccessible());
						// Widget access has to run on the display thread, so the actual filling is
						// posted there.
						Displays.getDisplay().asyncExec(new Runnable() {
							public void run() {
								try {
									shownMainTab.setProject(currentEditingProject);
									shownMainTab.updateProjectText();
									shownMainTab.loadFromProject(false);
									for (final AbstractTabPartWithStatus part : shownMainTab.fTabPartsWithStatus) {
										part.setDefaults();
									}
									if (shownMainTab.validateProjectDependenciesPart != null) {
										shownMainTab.validateProjectDependenciesPart.setDefaults();
									}
									// Sleeps at least once, then in 100 ms steps, until the shown
									// tab reports that loading defaults has finished.
									do {
										Thread.sleep(100);
									} while (shownMainTab.isLoadingDefaults());
									// The working copy is saved only when every shown tab reports
									// it can save; one refusing tab skips the save.
									boolean canSave = true;
									for (ILaunchConfigurationTab shownTab : shownTabs) {
										if (!shownTab.canSave()) {
											canSave = false;
											break;
										}
									}
									if (canSave) {
										shownMainTab.saveCurrentWorkingCopyConfiguration();
									}
								} catch (final Throwable exception) {
									Logs.logError(exception, exception.getLocalizedMessage(), DeployUI.getDefault().getBundle());
								}
							}
						});
					} catch (final Throwable exception) {
						Logs.logError(exception, exception.getLocalizedMessage(), DeployUI.getDefault().getBundle());
					}
				}
			}).start();
		} catch (final Throwable exception) {
			Logs.logError(exception, exception.getLocalizedMessage(), DeployUI.getDefault().getBundle());
		}
	}

	private static String updateCandidateName(String candidateName) {
		return DebugPlugin.getDefault().getLaunchManager().generateLaunchConfigurationName(candidateName);
	}

	/**
	 * Each part is selected from the configuration independently; a failing part sets the error
	 * message, and a later failure replaces an earlier message.
	 */
	protected void doAdditionalInitializeFrom(final ILaunchConfiguration configuration) {
		updateProjectText();
		for (final AbstractTabPartWithStatus p : fTabPartsWithStatus) {
			try {
				p.select(configuration);
			} catch (CoreException e) {
				setErrorMessage(e.getStatus().getMessage());
			}
		}
		if (validateProjectDependenciesPart != null) {
			try {
				validateProjectDependenciesPart.select(configuration);
			} catch (CoreException e) {
				setErrorMessage(e.getStatus().getMessage());
			}
		}
	}

	/**
	 * The project is resolved from the trimmed text. Any exception, a null or inaccessible
	 * project, or a folder that LaunchConfigurations.setFolder rejects leaves the configuration
	 * with a null container, which Eclipse stores in its local metadata area.
	 */
	protected void doAdditionalPerformApply(final ILaunchConfigurationWorkingCopy configuration) {
		try {
			IProject project = null;
			try {
				project = Workspaces.getRoot().getProject(projectText.getText().trim());
			} catch (Throwable e) {
			}
			setProject(project);
			if (project == null || !project.isAccessible()) {
				configuration.setContainer(null);
			} else {
				if (!LaunchConfigurations.setFolder(configuration, project.getFolder(fLaunchMode.archiveFolderName))) {
					configuration.setContainer(null);
				}
			}
		} catch (Throwable e) {
			configuration.setContainer(null);
		}
		// Parts are applied whether or not the project step succeeded.
		for (final AbstractTabPartWithStatus p : fTabPartsWithStatus) {
			p.performApply(configuration);
		}
		if (validateProjectDependenciesPart != null) {
			validateProjectDependenciesPart.performApply(configuration);
		}
	}

	public final Image getImage() {
		return getTabImage();
	}

	/**
	 * Checks run in a fixed order: the project first, then the parts in list order, then the
	 * dependency part. The first non-OK status is returned, and null means there is no further
	 * error.
	 */
	protected IStatus computeAdditionalStatus(final ILaunchConfiguration configuration,
			final Iterable<ILaunchAttributeProviderContext> contexts) {
		// Project validation
		if (!validateProject(getWebProjectPropertiesProvider().getProject())) {
			// "Missing project" is used only when the text field exists and is blank; otherwise,
			// including before the controls exist, the message is "Invalid project".
			return Statuses
					.getErrorStatus(null,
							projectText != null && Strings2.isBlank(projectText.getText()) ? "Missing project"
									: "Invalid project",
							DeployUI.getDefault().getBundle());
		}
		// Check tab parts with status
		for (final AbstractTabPartWithStatus p : fTabPartsWithStatus) {
			final IStatus partStatus = p.getStatus();
			if (partStatus != null && !partStatus.isOK())
				return partStatus;
		}
		{
			final IStatus validateProjectDependenciesPartStatus = (validateProjectDependenciesPart != null) ? validateProjectDependenciesPart
					.getStatus() : null;
			if (validateProjectDependenciesPartStatus != null && !validateProjectDependenciesPartStatus.isOK()) {
				return validateProjectDependenciesPartStatus;
			}
		}
		return null;
	}

	private final boolean validateProject(final IProject project) {
		if (project == null) {
			return false;
		}
		for (final String projectNaturedId : fProjectNaturedIds) {
			if (ProjectNatures.hasNature(project, projectNaturedId)) {
				return true;
			}
		}
		return false;
	}

	private void handleBrowseButtonSelected() {
		final IProject newProject = chooseWebProject();
		if (newProject == null) {
			return;
		}
		setProject(newProject);
		updateProjectText();
	}

	/**
	 * Returns the selected web project or <code>null</code>.
	 * 
	 * @return the selected web project or <code>null</code>.
	 */
	private IProject chooseWebProject() {
		// Only workspace projects carrying one of the configured natures are offered for
		// selection.
		List<IProject> projects = ImmutableList.copyOf(Workspaces.getProjects(new Predicate<IProject>() {
			public boolean apply(IProject project) {
				return validateProject(project);
			}
		}));

		ElementListSelectionDialog dialog = new ElementListSelectionDialogBuilder().shell(getShell())
				.title("Project Selection").message("Select a project to deploy.").items(projects)
				.labelProvider(new WorkbenchLabelProvider()).singleSelection().build();
		IProject project = getWebProjectPropertiesProvider().getProject();
		if (project != null) {
			// Preselects the current project so the dialog opens on it.
			dialog.setInitialSelections(new IProject[] { project });
		}
		if (dialog.open() == ElementListSelectionDialog.OK) {
			return (IProject) dialog.getFirstResult();
		}
		return null;
	}

	/**
	 * The text is replaced only when it differs after trimming. This avoids a modify event, and
	 * the dialog refresh it triggers, when nothing has changed.
	 */
	private void updateProjectText() {
		IProject newProject = getWebProjectPropertiesProvider().getProject();
		String projectName = newProject != null ? newProject.getName().trim() : "";
		if (!projectText.getText().trim().equals(projectName)) {
			projectText.setText(projectName);
		}
		updateLoadFromProjectButton();
	}

	private void updateLoadFromProjectButton() {
		IProject newProject = getWebProjectPropertiesProvider().getProject();
		if (loadFromProjectButton != null) {
			loadFromProjectButton.setEnabled(newProject != null && newProject.isAccessible());
		}
	}

	/**
	 * Ignored while initializing, for a null or inaccessible project, and when the project did not
	 * change. The reload asks for confirmation only when a previous project existed, so a first
	 * choice loads silently.
	 */
	protected void projectChanged(final IProject oldProject, final IProject newProject) {
		if (isInitializing()) {
			return;
		}
		if (newProject == null || !newProject.isAccessible() || Objects.equal(oldProject, newProject))
			return;
		Displays.getDisplay().asyncExec(new Runnable() {
			public void run() {
				loadFromProject(oldProject != null);
			}
		});
	}

	/**
	 * Does nothing when the provider has no web project root. A negative answer to the
	 * confirmation leaves the configuration unchanged.
	 */
	private void loadFromProject(final boolean showWarningMessage) {
		final WebProjectPropertiesProvider.IWebProjectNode webProjectRoot = getWebProjectPropertiesProvider()
				.getWebProjectRoot();
		if (webProjectRoot == null) {
			return;
		}
		if (showWarningMessage
				&& !MessageDialog.openQuestion(getShell(), "Confirm",
						"Do you want to overwrite the current configuration with the properties of the selected project?")) {
			return;
		}
		loadDefault();
	}

	public void performLoadFromProject() {
		final WebProjectPropertiesProvider.IWebProjectNode webProjectRoot = getWebProjectPropertiesProvider()
				.getWebProjectRoot();
		if (webProjectRoot == null) {
			MessageDialog.openInformation(getShell(), "Information",
					"Choose a project before reloading deploy configuration.");
			return;
		}
		// The listeners live for a single reload: they are added only when the configurations
		// dialog is enabled and are always removed and disposed in finally, even if loading
		// throws.
		LoadingListeners loadingListeners = null;
		try {
			if (DeployConfigurationsDialog.ENABLED) {
				loadingListeners = new LoadingListeners(this);
				addLoadingDefaultsListener(loadingListeners);
			}
			loadFromProject(true);
		} finally {
			if (loadingListeners != null) {
				removeLoadingDefaultsListener(loadingListeners);
				loadingListeners.dispose();
			}
		}
	}

	/**
	 * While defaults load, it saves the active tab, hides the tab folder, paints "Reloading..."
	 * over its parent, and switches to the Main tab. When loading ends, it shows a busy cursor for
	 * a second and then restores the saved tab.
	 */
	private static final class LoadingListeners implements AbstractLaunchConfigurationTab2.ILoadingDefaultsListener,
			PaintListener {
		private static final String MSG = "Reloading...";
		private boolean fIsLoadingFromProject;
		private Composite fControlToRedraw;
		private final MainTab fMaintTab;
		private final CTabFolder fTabFolder;
		private final Point textSize;
		private ILaunchConfigurationTab oldActiveTab;

		private LoadingListeners(MainTab maintTab) {
			try {
				this.fMaintTab = maintTab;
				Preconditions.checkNotNull(maintTab);
				Preconditions.checkState(!fIsLoadingFromProject);
				Preconditions.checkState(fControlToRedraw == null);
				// Expects the tab control's grandparent to be the dialog's CTabFolder. A failed
				// cast or check disposes the listener and rethrows.
				fTabFolder = (CTabFolder) maintTab.getControl().getParent().getParent();
				Preconditions.checkState(fTabFolder != null && !fTabFolder.isDisposed());
				textSize = Controls.textExtent(MSG, fTabFolder);
			} catch (final RuntimeException exception) {
				dispose();
				throw exception;
			}
		}

		public void paintControl(final PaintEvent e) {
			try {
				if (fTabFolder == null) {
					return;
				}
				if (!fIsLoadingFromProject) {
					return;
				}
				final Rectangle bounds = fTabFolder.getBounds();
				// Centers the message over the folder; for example, a 400 px wide folder and 100
				// px wide text give an x offset of 150.
				final Point offset = new Point((bounds.width - textSize.x) / 2, (bounds.height - textSize.y) / 2);
				e.gc.drawText(MSG, bounds.x + offset.x, bounds.y + offset.y, true);
				final Color color = SystemColor.GRAY.get();
				e.gc.setForeground(color);
				e.gc.drawRectangle(bounds);
			} catch (final Throwable exception) {
				logError(exception);
			}
		}

		/**
		 * If the active tab cannot be read, the listener is disposed before rethrowing. If
		 * switching fails after waiting mode is on, waiting mode is turned off first, so the
		 * folder is shown again.
		 */
		public void loadingDefaultsStarted(final AbstractLaunchConfigurationTab2.LoadingDefaultsStartedEvent event) {
			try {
				oldActiveTab = fMaintTab.getLaunchConfigurationDialog().getActiveTab();
				Preconditions.checkNotNull(oldActiveTab);
			} catch (final RuntimeException exception) {
				dispose();
				throw exception;
			}
			try {
				switchOnWaintingMode();
				// setActiveTab alone does not fire a selection, so the folder's listeners are
				// notified explicitly to bring the Main tab's page up.
				fMaintTab.getLaunchConfigurationDialog().setActiveTab(fMaintTab);
				notifyTabSelected();
			} catch (final RuntimeException exception) {
				switchOffWaintingMode();
				throw exception;
			}
		}

		public void loadingDefaultsFinished(final AbstractLaunchConfigurationTab2.LoadingDefaultsFinishedEvent event) {
			try {
				BusyIndicator.showWhile(Displays.getDisplay(), new Runnable() {
					public void run() {
						try {
							// Show busy cursor for one second
							Thread.sleep(1000);
						} catch (final Throwable exception) {
							logError(exception);
						}
					}
				});
			} catch (final Throwable exception) {
				logError(exception);
			}
			fMaintTab.getLaunchConfigurationDialog().setActiveTab(oldActiveTab);
			notifyTabSelected();
			fTabFolder.setVisible(true);
			switchOffWaintingMode();
		}

		/** The dialog's tab folder listener reads the selected item from the event, as a click gives it. */
		private void notifyTabSelected() {
			final Event event = new Event();
			event.item = fTabFolder.getSelection();
			fTabFolder.notifyListeners(SWT.Selection, event);
		}

		private void switchOnWaintingMode() {
			Preconditions.checkArgument(!fIsLoadingFromProject);
			fIsLoadingFromProject = true;
			fControlToRedraw = fTabFolder.getParent();
			// Removing before adding keeps the listener from being registered twice on the same
			// parent.
			fControlToRedraw.removePaintListener(this);
			fControlToRedraw.addPaintListener(this);
			// Hiding the folder exposes its parent, where paintControl draws the message.
			fTabFolder.setVisible(false);
			fControlToRedraw.redraw();
		}

		private void switchOffWaintingMode() {
			try {
				fIsLoadingFromProject = false;
				fTabFolder.setVisible(true);
				fControlToRedraw.redraw();
			} catch (final Throwable exception) {
				logError(exception);
			} finally {
				// Always disposes, so each LoadingListeners instance covers only one loading
				// cycle.
				dispose();
			}
		}

		/**
		 * Safe to call repeatedly: it clears the state and removes the paint listener only when
		 * one was registered.
		 */
		private void dispose() {
			try {
				if (fControlToRedraw != null) {
					fControlToRedraw.removePaintListener(this);
				}
			} catch (final Throwable exception) {
				logError(exception);
			}
			fIsLoadingFromProject = false;
			oldActiveTab = null;
			fControlToRedraw = null;
		}

		final void logError(final Throwable exception) {
			Logs.logError(exception, exception.getLocalizedMessage(), DeployUI.getDefault().getBundle());
		}
	}
}
