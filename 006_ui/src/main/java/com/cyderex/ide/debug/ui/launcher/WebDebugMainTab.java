/*
 * Provides the main tab of a web debug launch configuration dialog. In this tab the user picks a
 * workspace project and can optionally override the host, port, application name and debug port
 * used to connect. When the custom-properties checkbox is clear, those four fields are disabled
 * and filled from the URL info derived from the chosen project. When it is checked, they become
 * editable and keep what the user typed. Values move from the configuration into the widgets
 * through initializeFrom and back through performApply, and each edit triggers a dialog refresh
 * that calls isValid.
 */
package com.cyderex.ide.debug.ui.launcher;

import static com.cyderex.ide.debug.core.WebDebugLaunchConfigurations.Constants.USE_CUSTOM_PROPERTIES;
import static com.cyderex.ide.debug.core.WebDebugLaunchConfigurations.Constants.WEB_APPLICATION_HOST;
import static com.cyderex.ide.debug.core.WebDebugLaunchConfigurations.Constants.WEB_APPLICATION_NAME;
import static com.cyderex.ide.debug.core.WebDebugLaunchConfigurations.Constants.WEB_APPLICATION_PORT;
import static com.cyderex.ide.debug.core.WebDebugLaunchConfigurations.Constants.WEB_APPLICATION_PREFERRED_DEBUG_PORT;
import static com.cyderex.ide.debug.core.WebDebugLaunchConfigurations.Constants.WEB_PROJECT;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.dialogs.ElementListSelectionDialogBuilder;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.ide.debug.core.WebDebugConstants;
import com.cyderex.ide.debug.core.WebDebugLaunchConfigurations;
import com.cyderex.ide.debug.ui.WebDebugUI;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * All attribute values this tab stores are strings, and the checkbox is persisted as "true" or as
 * the empty string.
 */
public final class WebDebugMainTab extends AbstractLaunchConfigurationTab
		implements ILaunchConfigurationTab {

	/**
	 * Shared by all instances of the tab; it renders projects in the Browse dialog with their
	 * workbench names and icons.
	 */
	private static final WorkbenchLabelProvider PROJECT_LABEL_PROVIDER = new WorkbenchLabelProvider();

	private Text fProjText;

	private Button fUseCustomConnectionProps;

	/**
	 * Holds the four custom connection text fields, which updateCustomConnectionProperiesGroup
	 * enables or disables together with the group.
	 */
	private Group fCustomConnectionPropsGroup;

	private Text fCustomHost;

	private Text fCustomPort;

	private Text fCustomApplName;

	private Text fCustomDebugPort;

	/**
	 * Checks the widgets rather than the passed configuration and stops at the first problem.
	 * Missing input gets an informational message and unparsable or out-of-range input gets an
	 * error message; both block the launch by returning false.
	 */
	public boolean isValid(ILaunchConfiguration launchConfig) {
		setErrorMessage(null);
		setMessage(null);

		String prjName = fProjText.getText().trim();
		if (prjName.equals("")) {
			setMessage("Specify a project");
			return false;
		}
		// A non-empty name still fails when getWebProject finds no project that passes the
		// supported-natures predicate.
		IProject prj = getWebProject();
		if (prj == null) {
			setErrorMessage("Specified project is invalid");
			return false;
		}

		// The connection fields are checked only while the custom checkbox is ticked; otherwise
		// they hold project-derived values and are not validated here.
		if (fUseCustomConnectionProps.getSelection()) {
			String host = fCustomHost.getText().trim();
			if (host.equals("")) {
				setMessage("Specify a valid custom connection host");
				return false;
			}

			String port = fCustomPort.getText().trim();
			if (port.equals("")) {
				setMessage("Specify a custom connection port");
				return false;
			}

			// Non-numeric text makes parseInt throw, and an out-of-range number is turned into an
			// exception, so both reach the same error. For example, "8080" passes, while "70000"
			// and "80a" fail.
			try {
				int p = Integer.parseInt(port);
				if (p < 0 || p > 65535)
					throw new RuntimeException();
			} catch (Throwable e) {
				setErrorMessage("Specified custom connection port is invalid");
				return false;
			}

			String applName = fCustomApplName.getText().trim();
			if (applName.equals("")) {
				setMessage("Specify a custom application name");
				return false;
			}

			// The debug port is optional: empty text skips the check, but any non-empty text must
			// be an integer from 0 to 65535.
			String debugPort = fCustomDebugPort.getText().trim();
			if (!debugPort.equals(""))
				try {
					int p = Integer.parseInt(debugPort);
					if (p < 0 || p > 65535)
						throw new RuntimeException();
				} catch (Throwable e) {
					setErrorMessage("Specified custom connection debug port is invalid");
					return false;
				}
		}

		return true;
	}

	public String getName() {
		return "Connect";
	}

	public Image getImage() {
		return DebugUITools.getImage("IMG_LCL_DISCONNECT");
	}

	/**
	 * Runs for new configurations. Unlike the package-level overload, it also tries to name the
	 * configuration after the project of the active editor.
	 */
	public void setDefaults(ILaunchConfigurationWorkingCopy config) {
		applyDefaults(config, true);
	}

	/**
	 * Performs the same reset without consulting the active editor, so the configuration name is
	 * kept and the project stays empty.
	 */
	static void applyDefaults(ILaunchConfigurationWorkingCopy config) {
		applyDefaults(config, false);
	}

	/**
	 * Resets every attribute this tab edits. The custom flag is stored as the empty string, which
	 * initializeFrom reads as unchecked, and host and port start as localhost and 8080.
	 */
	private static void applyDefaults(ILaunchConfigurationWorkingCopy config,
			boolean setCurrentEditingProjectName) {
		// A null container keeps the configuration in workspace metadata rather than in a project
		// file.
		config.setContainer(null);
		config.setAttribute(WEB_PROJECT.key, "");

		config.setAttribute(USE_CUSTOM_PROPERTIES.key, "");
		config.setAttribute(WEB_APPLICATION_HOST.key, "localhost");
		config.setAttribute(WEB_APPLICATION_PORT.key, "8080");
		config.setAttribute(WEB_APPLICATION_NAME.key, "");
		config.setAttribute(WEB_APPLICATION_PREFERRED_DEBUG_PORT.key, "");

		if (setCurrentEditingProjectName) {
			IProject currentEditingProject = getCurrentEditingProject();
			if (currentEditingProject != null
					&& currentEditingProject.isAccessible()) {

				String candidateName = currentEditingProject.getName();
				// The launch manager turns the project name into a configuration name that is not
				// already in use, so the rename does not collide with an existing configuration.
				candidateName = DebugPlugin.getDefault().getLaunchManager()
						.generateLaunchConfigurationName(candidateName);
				if (!Strings.isNullOrEmpty(candidateName)) {
					config.rename(candidateName);

					String projectName = currentEditingProject.getName();
					config.setAttribute(WEB_PROJECT.key, projectName);

					WebDebugLaunchConfigurations.URLInfo urlInfo = null;
					// If the URL info cannot be computed, the method returns early: the project
					// attribute stays set and the application name stays empty.
					try {
						urlInfo = WebDebugLaunchConfigurations.getURLInfo(projectName);
					} catch (Throwable e) {
						return;
					}
					if (urlInfo != null
							&& !Strings.isNullOrEmpty(urlInfo.applicationName)) {
						config.setAttribute(WEB_APPLICATION_NAME.key,
								urlInfo.applicationName);
					}
				}
			}
		}
	}

	/**
	 * Returns the project of the active editor only when that editor shows an accessible file
	 * named exactly Model.wr; otherwise, or on any failure, it returns null.
	 */
	private static final IProject getCurrentEditingProject() {
		try {
			final IProject[] prj = new IProject[1];
			// syncExec runs the workbench lookup on the display thread and blocks until it
			// finishes. The one-element array carries the result out of the anonymous Runnable.
			Displays.getDisplay().syncExec(new Runnable() {

				public void run() {
					try {
						prj[0] = null;
						IEditorPart activeEditorPart = Workbenches
								.getActiveEditor();
						IEditorInput input = activeEditorPart.getEditorInput();
						if (input instanceof IFileEditorInput) {
							IFile file = ((IFileEditorInput) input).getFile();
							if (file != null && file.isAccessible()
									&& file.getName().equals("Model.wr"))
								prj[0] = file.getProject();
						}
					} catch (Throwable exception) {
						// A failure inside the runnable is logged and leaves the result null.
						Logs.logError(exception, exception.getLocalizedMessage(),
								WebDebugUI.getDefault().getBundle());
					}
				}
			});
			return prj[0];
		} catch (Throwable e1) {
			return null;
		}
	}

	public void createControl(Composite parent) {
		Composite panel = new Composite(parent, SWT.NONE);
		setControl(panel);

		panel.setFont(panel.getParent().getFont());
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true)
				.applyTo(panel);
		GridLayoutFactory.swtDefaults().applyTo(panel);

		createProjectEditor(panel);

		createVerticalSpacer(panel, 1);
		createUseCustomConnectionProperiesEditor(panel);
		createCustomConnectionPropertiesEditors(panel);
		// This call must come after both the checkbox and the group exist, because it reads one
		// and enables the other. When the box is clear, it also fills the fields from the project.
		updateCustomConnectionProperiesGroup();

		// This filler grabs the remaining space, so the groups above keep their natural height at
		// the top.
		Composite emptyPanel = new Composite(panel, SWT.NONE);
		emptyPanel.setFont(emptyPanel.getParent().getFont());
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true)
				.applyTo(emptyPanel);
		GridLayoutFactory.swtDefaults().spacing(0, 0).margins(0, 0)
				.applyTo(emptyPanel);
	}

	private void createCustomConnectionPropertiesEditors(Composite parent) {
		fCustomConnectionPropsGroup = new Group(parent, SWT.NONE);
		fCustomConnectionPropsGroup.setText("Connection Properties:");
		fCustomConnectionPropsGroup.setFont(fCustomConnectionPropsGroup
				.getParent().getFont());
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER)
				.grab(true, false).applyTo(fCustomConnectionPropsGroup);
		GridLayoutFactory.swtDefaults().numColumns(2)
				.applyTo(fCustomConnectionPropsGroup);

		Label label = new Label(fCustomConnectionPropsGroup, SWT.NONE);
		label.setFont(fCustomConnectionPropsGroup.getFont());
		label.setText("Host:");
		fCustomHost = new Text(fCustomConnectionPropsGroup, SWT.SINGLE
				| SWT.BORDER);
		fCustomHost.setFont(fCustomConnectionPropsGroup.getFont());
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER)
				.grab(true, false).applyTo(fCustomHost);
		// Each field edit refreshes the dialog, which re-runs isValid and updates the dialog's
		// buttons.
		fCustomHost.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				updateLaunchConfigurationDialog();
			}
		});

		Label label1 = new Label(fCustomConnectionPropsGroup, SWT.NONE);
		label1.setFont(fCustomConnectionPropsGroup.getFont());
		label1.setText("Port:");
		fCustomPort = new Text(fCustomConnectionPropsGroup, SWT.SINGLE
				| SWT.BORDER);
		fCustomPort.setFont(fCustomConnectionPropsGroup.getFont());
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER)
				.grab(true, false).applyTo(fCustomPort);
		fCustomPort.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				updateLaunchConfigurationDialog();
			}
		});

		Label label2 = new Label(fCustomConnectionPropsGroup, SWT.NONE);
		label2.setFont(fCustomConnectionPropsGroup.getFont());
		label2.setText("Application Name:");
		fCustomApplName = new Text(fCustomConnectionPropsGroup, SWT.SINGLE
				| SWT.BORDER);
		fCustomApplName.setFont(fCustomConnectionPropsGroup.getFont());
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER)
				.grab(true, false).applyTo(fCustomApplName);
		fCustomApplName.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				updateLaunchConfigurationDialog();
			}
		});

		Label label3 = new Label(fCustomConnectionPropsGroup, SWT.NONE);
		label3.setFont(fCustomConnectionPropsGroup.getFont());
		label3.setText("Debug Port:");
		fCustomDebugPort = new Text(fCustomConnectionPropsGroup, SWT.SINGLE
				| SWT.BORDER);
		fCustomDebugPort.setFont(fCustomConnectionPropsGroup.getFont());
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER)
				.grab(true, false).applyTo(fCustomDebugPort);
		fCustomDebugPort.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				updateLaunchConfigurationDialog();
			}
		});
	}

	private final void createProjectEditor(Composite parent) {

		Group group = new Group(parent, SWT.NONE);
		group.setText("Project:");
		group.setFont(group.getParent().getFont());
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER)
				.grab(true, false).applyTo(group);
		GridLayoutFactory.swtDefaults().numColumns(2).applyTo(group);

		fProjText = new Text(group, SWT.SINGLE | SWT.BORDER);
		fProjText.setFont(fProjText.getParent().getFont());
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER)
				.grab(true, false).applyTo(fProjText);
		fProjText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// The derived connection values are refreshed first, so the validation that
				// follows sees fields that match the new project.
				recomputeCustomConnectionProperties();
				updateLaunchConfigurationDialog();
			}
		});

		Button browseBtn = new Button(group, SWT.PUSH);
		browseBtn.setText("Browse...");
		browseBtn.setFont(browseBtn.getParent().getFont());
		GridDataFactory.swtDefaults().applyTo(browseBtn);
		browseBtn.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				handleProjectButtonSelected();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		});
	}

	/**
	 * Does nothing on cancel or when the chosen name equals the current text, so re-selecting the
	 * same project leaves the fields untouched.
	 */
	private void handleProjectButtonSelected() {
		IProject project = chooseWebProject();
		if (project == null) {
			return;
		}
		String projectName = project.getName();
		if (fProjText.getText().trim().equals(projectName))
			return;
		fProjText.setText(projectName);
		recomputeCustomConnectionProperties();
	}

	/**
	 * Acts only while the checkbox is clear, so typed custom values are never overwritten. If
	 * getURLInfo throws, the fields keep their old text; if it returns null, or one of its parts
	 * is null, that field is cleared. For example, info with host "localhost", port 8080 and no
	 * preferred debug port fills Host and Port and empties Debug Port.
	 */
	private void recomputeCustomConnectionProperties() {
		boolean enabled = fUseCustomConnectionProps.getSelection();
		if (enabled)
			return;

		WebDebugLaunchConfigurations.URLInfo urlInfo = null;
		try {
			urlInfo = WebDebugLaunchConfigurations.getURLInfo(fProjText.getText().trim());
		} catch (Throwable e) {
			return;
		}
		String host = urlInfo != null ? urlInfo.host : null;
		String port = urlInfo != null && urlInfo.port != null ? urlInfo.port
				.toString() : null;
		String applName = urlInfo != null ? urlInfo.applicationName : null;
		String preferredDebugPort = urlInfo != null
				&& urlInfo.getPreferredDebugPort() != null ? urlInfo
				.getPreferredDebugPort().toString() : null;

		// Setting these texts fires their modify listeners, so each change also refreshes the
		// dialog.
		fCustomHost.setText(Strings.nullToEmpty(host));
		fCustomPort.setText(Strings.nullToEmpty(port));
		fCustomApplName.setText(Strings.nullToEmpty(applName));
		fCustomDebugPort.setText(Strings.nullToEmpty(preferredDebugPort));
	}

	/**
	 * Offers only workspace projects that match the supported natures and preselects the current
	 * valid project. Returns null when the dialog is cancelled.
	 */
	private IProject chooseWebProject() {
		List<IProject> webProjects = Lists.newArrayList(Workspaces.getProjects(
				WebDebugConstants.SUPPORTED_PROJECT_NATURES_PREDICATE));
		ElementListSelectionDialog dialog = new ElementListSelectionDialogBuilder()
				.shell(getShell()).title("Project Selection")
				.message("Select a project to constrain your search.")
				.items(webProjects).labelProvider(PROJECT_LABEL_PROVIDER)
				.singleSelection().build();
		IProject project = getWebProject();
		if (project != null) {
			dialog.setInitialSelections(new IProject[] { project });
		}
		if (dialog.open() == Window.OK) {
			return (IProject) dialog.getFirstResult();
		}
		return null;
	}

	/**
	 * Resolves the trimmed text to a project and returns it only if it satisfies the
	 * supported-natures predicate; empty text yields null.
	 */
	private IProject getWebProject() {
		String projectName = fProjText.getText().trim();

		if (projectName.length() < 1) {
			return null;
		}

		IProject prj = Workspaces.getRoot().getProject(projectName);
		if (prj == null)
			return null;

		if (WebDebugConstants.SUPPORTED_PROJECT_NATURES_PREDICATE.apply(prj)) {
			return prj;
		}
		return null;
	}

	private void createUseCustomConnectionProperiesEditor(Composite panel) {
		fUseCustomConnectionProps = new Button(panel, SWT.CHECK);
		GridDataFactory.swtDefaults().applyTo(fUseCustomConnectionProps);
		fUseCustomConnectionProps.setFont(fUseCustomConnectionProps.getParent()
				.getFont());
		fUseCustomConnectionProps.setText("Use Custom Connection Properties");
		fUseCustomConnectionProps.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {
				performedUseCustomConnectionPropertiesButton();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		});
	}

	private void performedUseCustomConnectionPropertiesButton() {
		updateCustomConnectionProperiesGroup();
		updateLaunchConfigurationDialog();
	}

	/**
	 * Disables the children as well as the group, so each field is greyed out individually.
	 * Turning the checkbox off discards custom entries by recomputing them from the project.
	 */
	private void updateCustomConnectionProperiesGroup() {
		boolean enabled = fUseCustomConnectionProps.getSelection();
		fCustomConnectionPropsGroup.setEnabled(enabled);
		for (Control ctrl : fCustomConnectionPropsGroup.getChildren()) {
			ctrl.setEnabled(enabled);
		}

		if (!enabled)
			recomputeCustomConnectionProperties();
	}

	/**
	 * Order matters here. The project name must be set before the checkbox handler recomputes the
	 * derived values, and the stored connection attributes are applied last so that they overwrite
	 * those derived values.
	 */
	public void initializeFrom(ILaunchConfiguration configuration) {
		scheduleUpdateJob();

		updateProjectFromConfig(configuration);
		updateUseCustomConnectionPropsFromConfig(configuration);
		updateCustomConnectionPropsFromConfig(configuration);
	}

	private void updateProjectFromConfig(ILaunchConfiguration config) {
		String projectName = "";
		try {
			projectName = config.getAttribute(WEB_PROJECT.key, projectName);
		} catch (CoreException ce) {
			// A read failure shows the error and leaves the project field empty.
			setErrorMessage(ce.getStatus().getMessage());
		}
		fProjText.setText(projectName);
	}

	private void updateUseCustomConnectionPropsFromConfig(
			ILaunchConfiguration config) {
		boolean checked = false;
		try {
			// Only "true", in any letter case, ticks the box; an empty or absent value leaves it
			// clear.
			checked = "true".equalsIgnoreCase(config.getAttribute(
					USE_CUSTOM_PROPERTIES.key, ""));
		} catch (CoreException ce) {
			setErrorMessage(ce.getStatus().getMessage());
		}
		fUseCustomConnectionProps.setSelection(checked);
		// Called directly because setSelection does not fire the selection listener, so the
		// group's enablement would otherwise not follow the loaded state.
		performedUseCustomConnectionPropertiesButton();
	}

	private void updateCustomConnectionPropsFromConfig(
			ILaunchConfiguration config) {
		// Each attribute is read in its own try block, so one failure does not stop the others
		// from loading; the last failure's message is the one left shown.
		try {
			fCustomHost.setText(config.getAttribute(
					WEB_APPLICATION_HOST.key, ""));
		} catch (CoreException ce) {
			setErrorMessage(ce.getStatus().getMessage());
		}
		try {
			fCustomPort.setText(config.getAttribute(
					WEB_APPLICATION_PORT.key, ""));
		} catch (CoreException ce) {
			setErrorMessage(ce.getStatus().getMessage());
		}
		try {
			fCustomApplName.setText(config.getAttribute(
					WEB_APPLICATION_NAME.key, ""));
		} catch (CoreException ce) {
			setErrorMessage(ce.getStatus().getMessage());
		}
		try {
			fCustomDebugPort.setText(config.getAttribute(
					WEB_APPLICATION_PREFERRED_DEBUG_PORT.key, ""));
		} catch (CoreException ce) {
			setErrorMessage(ce.getStatus().getMessage());
		}
	}

	/**
	 * Writes all fields trimmed, including the connection fields when the checkbox is clear, so
	 * project-derived values are stored as well. The flag is written as "true" or empty to match
	 * what initializeFrom reads.
	 */
	public void performApply(ILaunchConfigurationWorkingCopy configuration) {
		String projectName = fProjText.getText().trim();
		configuration.setAttribute(WEB_PROJECT.key, projectName);

		configuration.setAttribute(USE_CUSTOM_PROPERTIES.key,
				fUseCustomConnectionProps.getSelection() ? "true" : "");
		configuration.setAttribute(WEB_APPLICATION_HOST.key, fCustomHost
				.getText().trim());
		configuration.setAttribute(WEB_APPLICATION_PORT.key, fCustomPort
				.getText().trim());
		configuration.setAttribute(WEB_APPLICATION_NAME.key, fCustomApplName
				.getText().trim());
		configuration.setAttribute(WEB_APPLICATION_PREFERRED_DEBUG_PORT.key,
				fCustomDebugPort.getText().trim());
	}
}
