package com.cyderex.ide.ui.samples.wizards;

import com.cyderex.commons.db.DBPlugin;
import com.cyderex.commons.db.config.IDBType;
import com.cyderex.commons.db.utils.DerbyUtils;
import com.cyderex.commons.eclipse.core.resources.ProjectBuilders;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.ui.classpath.AntClassPathBuilder;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.explorer.views.MFExplorerHelper;
import com.cyderex.commons.mf.ui.samples.wizards.SampleProjectCreationHelper;
import com.cyderex.commons.mf.ui.samples.wizards.SampleProjectCreationPage;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.editors.WebProjectEditor;
import com.cyderex.ide.ui.samples.WRSamplesPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceStatus;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.intro.IIntroManager;
import org.eclipse.ui.intro.IIntroPart;
import org.osgi.framework.Bundle;

/**
 * Wizard used to create the sample Web project.
 */
public abstract class AbstractSampleProjectWizard extends Wizard implements
		INewWizard {

	/**
	 * Main page of the wizard.
	 */
	private SampleProjectCreationPage mainPage;

	/**
	 * Returns the identifier of the {@code Plugin} that contains the sample
	 * application resources;
	 * 
	 * @return the identifier of the {@code Plugin} that contains the sample
	 *         application resources
	 */
	protected String getPluginId() {
		// Sample resources, the SQL script included, are read from this bundle. Subclasses may
		// override it to use another bundle.
		return "com.cyderex.ide.ui.samples";
	}

	/**
	 * Returns the name of the Web project to be created in the workspace.
	 * 
	 * @return the name of the Web project to be created in the workspace
	 */
	abstract protected String getWebProjectName();

	/**
	 * Returns the name of the style project to be created in the workspace.
	 * 
	 * @return the name of the style project to be created in the workspace
	 */
	abstract protected String getStyleProjectName();

	/**
	 * Returns the URL of the database to be set in the created Web project.
	 * 
	 * @return the URL of the database to be set in the created Web project
	 */
	abstract protected String getDatabaseURL();

	/**
	 * Returns the username of the database to be set in the created Web
	 * project.
	 * 
	 * @return the username of the database to be set in the created Web project
	 */
	abstract protected String getDatabaseUsername();

	/**
	 * Returns the password of the database to be set in the created Web
	 * project.
	 * 
	 * @return the password of the database to be set in the created Web project
	 */
	abstract protected String getDatabasePassword();

	/**
	 * Returns the title of the sample Web project.
	 * 
	 * @return the title of the sample Web project
	 */
	abstract protected String getSampleTitle();

	/**
	 * Returns the description of the sample Web project.
	 * 
	 * @return the description of the sample Web project
	 */
	abstract protected String getSampleDescription();

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchWizard#init(org.eclipse.ui.IWorkbench, org.eclipse.jface.viewers.IStructuredSelection)
	 */
	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		// mainPage is created here, so init must run before addPages.
		setWindowTitle(getSampleTitle());
		setNeedsProgressMonitor(true);
		mainPage = new SampleProjectCreationPage(getSampleTitle(),
				getSampleDescription(), WebMLImages.ADD_WEB_PROJECT_WIZBAN
						.getDescriptor());
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.wizard.Wizard#addPages()
	 */
	@Override
	public void addPages() {
		super.addPages();
		addPage(mainPage);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.wizard.Wizard#performFinish()
	 */
	@Override
	public boolean performFinish() {
		IIntroManager introMgr = PlatformUI.getWorkbench().getIntroManager();
		IIntroPart introPart = introMgr.getIntro();
		if (introPart != null) {
			// Puts the intro into standby so the editor opened at the end is visible. This is
			// skipped when no intro is present.
			introMgr.setIntroStandby(introPart, true);
		}
		return createSampleProject();
	}

	/**
	 * Creates the sample project.
	 * 
	 * @return <code>true</code> if the project is created without problems or
	 *         <code>false</code> otherwise
	 */
	private boolean createSampleProject() {
		// checks if project already exists
		try {
			// A declined replacement returns true, which closes the wizard without creating
			// anything. The checks run in order, and each may already have deleted its project or
			// database before the next prompt. Declining a later prompt therefore leaves earlier
			// deletions in place.
			if (!checkExistingWebProject()) {
				return true;
			}
			if (!checkExistingStyleProject()) {
				return true;
			}
			if (!checkExistingDatabase()) {
				return true;
			}
		} catch (CoreException e) {
			ExceptionDialog
					.openException(Workbenches.getActiveShell(),
							"Creation Problems",
							"Unable to create the sample project",
							e);
			return false;
		}

		// The 100 ticks are split 30/30/30/10 across web project, style project, database and
		// editor. The order matters because the database step writes into the web project's
		// location and the editor opens its Model.wr.
		WorkspaceModifyOperation op = new WorkspaceModifyOperation() {
			protected void execute(IProgressMonitor monitor)
					throws CoreException {
				monitor
						.beginTask(
								"Preparing sample project",
								100);
				try {
					createWebProject(new SubProgressMonitor(monitor, 30,
							SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
					createStyleProject(new SubProgressMonitor(monitor, 30,
							SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
					createDatabase(new SubProgressMonitor(monitor, 30,
							SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
					openWebProject(new SubProgressMonitor(monitor, 10,
							SubProgressMonitor.SUPPRESS_SUBTASK_LABEL));
				} finally {
					monitor.done();
				}
			}
		};

		try {
			// The operation is forked and cancellable. A cancellation arrives as
			// InterruptedException and returns false, which keeps the wizard open.
			getContainer().run(true, true, op);
			return true;
		} catch (InterruptedException e1) {
			return false;
		} catch (InvocationTargetException e1) {
			Throwable t = e1.getTargetException();
			if (t instanceof CoreException) {
				// A project whose name differs only in letter case gets its own message instead of
				// the generic exception dialog.
				if (((CoreException) t).getStatus().getCode() == IResourceStatus.CASE_VARIANT_EXISTS) {
					MessageDialog
							.openError(
									getShell(),
									"Creation Problems",
									"The underlying file system is case insensitive. There is an existing project which conflicts with the new one");
				} else {
					ExceptionDialog
							.openException(
									Workbenches.getActiveShell(),
									"Creation Problems",
									"Unable to create the sample project",
									t);
				}
			} else {
				// Failures that are not CoreException, such as the unchecked exception for a
				// missing SQL resource, are logged against the UI plugin and shown as "Internal
				// error".
				Logs.logError(t, WRUIPlugin.getDefault().getBundle());
				MessageDialog.openError(getShell(),
						"Creation Problems", NLS.bind(
								"Internal error: {0}", t
										.getMessage()));
			}
			// Returning false keeps the wizard open after any reported failure.
			return false;
		}
	}

	/**
	 * Checks if the sample Web project is already in the workspace. In this
	 * case asks to the user if the project should be replaced with the sample
	 * one.
	 * 
	 * @return <code>true</code> if the project does not exist or the user
	 *         wants to replace the existing Web project or <code>false</code>
	 *         if the project exists and the user does not want to replace it
	 * @throws CoreException
	 */
	private boolean checkExistingWebProject() throws CoreException {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(
				getWebProjectName());
		if (project.exists()) {
			if (MessageDialog
					.openConfirm(
							getShell(),
							"Existing Project",
							"The project '" + getWebProjectName()
									+ "' already exists in the workspace and will be replaced. Proceed ?")) {
				// force=true so resources out of sync with the file system do not block the
				// deletion.
				project.delete(true, null);
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * Checks if the sample style project is already in the workspace. In this
	 * case asks to the user if the style project should be replaced with the
	 * sample one.
	 * 
	 * @return <code>true</code> if the style project does not exist or the user
	 *         wants to replace the existing style project or
	 *         <code>false</code> if the style project exists and the user does
	 *         not want to replace it
	 * @throws CoreException
	 */
	private boolean checkExistingStyleProject() throws CoreException {
		//if we have no style project skip the check
		if (getStyleProjectName() == null) {
			return true;
		}
		
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(
				getStyleProjectName());
		if (project.exists()) {
			if (MessageDialog
					.openConfirm(
							getShell(),
							"Existing Project",
							"The project '" + getStyleProjectName()
									+ "' already exists in the workspace and will be replaced. Proceed ?")) {
				project.delete(true, null);
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * Checks if the sample database already exists. In this case asks the
	 * user to confirm its replacement; on confirmation the Derby server is
	 * stopped and the database is deleted.
	 * 
	 * @return <code>true</code> if the database does not exist or the user
	 *         confirmed its replacement or <code>false</code> if the
	 *         database exists and the user doesn't want to remove it
	 * @throws CoreException if the existing database could not be deleted
	 */
	private boolean checkExistingDatabase() throws CoreException {
		// creates properties for the database deletion
		Map<String, String> props = new HashMap<String, String>();
		// The Derby home comes from the JVM system property, the same value createDatabase passes
		// to its Ant script, so both refer to the same database location.
		props.put("derby.system.home", System.getProperty("derby.system.home"));
		props.put("url", getDatabaseURL());
		
		if (DerbyUtils.databaseExists(props)) {
			if (MessageDialog
					.openConfirm(
							getShell(),
							"Existing database",
							"The database URL '" + getDatabaseURL()
									+ "' addresses an existing database which will be replaced . Proceed ?")) {
				try {
					// The server is stopped before deletion. A failure to stop it is ignored, while
					// a failed deletion is thrown, so nothing is created.
					DerbyUtils.stopServer(props);
				} catch (Exception e) {
					// do nothing
				}

				try {
					DerbyUtils.deleteDatabase(props);
				} catch (IOException e) {
					throw new CoreException(Statuses.getErrorStatus(e,
							"Unable to delete the existing database",
							WRSamplesPlugin.getDefault().getBundle()));
				}
				return true;
			} else {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Creates the Web project to be imported from sample resources.
	 * 
	 * @param monitor
	 * @throws CoreException
	 */
	private void createWebProject(IProgressMonitor monitor)
			throws CoreException, OperationCanceledException {
		// The ticks are 5 before creation, 5 for create, 5 for open and 85 for copying, which adds
		// up to 100.
		monitor.beginTask(" - Creating Web project", 100);
		monitor.subTask(""); //$NON-NLS-1$
		try {
			IWorkspace workspace = ResourcesPlugin.getWorkspace();
			IProject project = workspace.getRoot().getProject(
					getWebProjectName());

			IProjectDescription description = workspace
					.newProjectDescription(project.getName());
			// A null location URI places the project in the default workspace location.
			description.setLocationURI(null);
			description.setNatureIds(new String[] { "com.cyderex.ide.wrprojectnature" });

			// The builder is added to the description before create, so the project exists with it
			// from the start.
			ProjectBuilders.addBuilder(description, "com.cyderex.ide.core.wrcorebuilder");

			monitor.worked(5);
			project.create(description, new SubProgressMonitor(monitor, 5));
			// BACKGROUND_REFRESH lets open return without waiting for a full refresh of the copied
			// contents.
			project.open(IResource.BACKGROUND_REFRESH,
					new SubProgressMonitor(monitor, 5));

			// copies the resources from the Web project sample resources to the
			// workspace
			SampleProjectCreationHelper.copyResources(
					"Resources/WebProjects/" //$NON-NLS-1$
							+ getWebProjectName(), project,
					new SubProgressMonitor(monitor, 85), getPluginId());
		} catch (URISyntaxException e) {
			// URI and I/O failures are wrapped so the operation only throws CoreException, which
			// createSampleProject reports in a dialog.
			throw new CoreException(Statuses.getErrorStatus(e,
					"Could not create sample project",
					WRSamplesPlugin.getDefault().getBundle()));
		} catch (IOException e) {
			throw new CoreException(Statuses.getErrorStatus(e,
					"Could not create sample project",
					WRSamplesPlugin.getDefault().getBundle()));
		} finally {
			monitor.done();
		}
	}

	/**
	 * Creates the style project to be imported from sample resources.
	 * 
	 * @param monitor
	 * @throws CoreException
	 */
	private void createStyleProject(IProgressMonitor monitor)
			throws CoreException, OperationCanceledException {
		monitor.beginTask(" - Creating style project",
				100);
		monitor.subTask(""); //$NON-NLS-1$

		//if we have no style project skip the step
		try {
			// With no style project the step still reports all 100 ticks, so its 30-tick share of
			// the parent is used up.
			if (getStyleProjectName() != null) {
				IWorkspace workspace = ResourcesPlugin.getWorkspace();
				IProject project = workspace.getRoot().getProject(
						getStyleProjectName());

				IProjectDescription description = workspace
						.newProjectDescription(project.getName());
				description.setLocationURI(null);
				description.setNatureIds(new String[] {
						"com.cyderex.ide.styles.wrstylenature",
						"org.eclipse.pde.PluginNature" });

				boolean isBuilderPresent = ProjectBuilders.isBuilderPresent(
						description, "com.cyderex.ide.styles.stylebuilder");
				if (isBuilderPresent) {
					ProjectBuilders.removeBuilder(description,
							"com.cyderex.ide.styles.stylebuilder");
				} else {
					ProjectBuilders.addBuilder(description,
							"com.cyderex.ide.styles.stylebuilder");
				}

				monitor.worked(5);
				project.create(description, new SubProgressMonitor(monitor, 5));
				project.open(IResource.BACKGROUND_REFRESH,
						new SubProgressMonitor(monitor, 5));

				// copies the resources from the style project sample resources
				// to the workspace
				SampleProjectCreationHelper.copyResources(
						"Resources/Styles/" //$NON-NLS-1$
								+ getStyleProjectName(), project,
						new SubProgressMonitor(monitor, 85), getPluginId());

			} else {
				monitor.worked(100);
			}
		} catch (URISyntaxException e) {
			throw new CoreException(Statuses.getErrorStatus(e,
					"Could not create sample style project",
					WRSamplesPlugin.getDefault().getBundle()));
		} catch (IOException e) {
			throw new CoreException(Statuses.getErrorStatus(e,
					"Could not create sample style project",
					WRSamplesPlugin.getDefault().getBundle()));
		} finally {
			monitor.done();
		}
	}

	/**
	 * Creates the sample database from the sample resources.
	 * 
	 * @param monitor
	 * @throws CoreException
	 */
	private void createDatabase(SubProgressMonitor monitor)
			throws CoreException {
		monitor.beginTask(" - Preparing database", 100);
		monitor.subTask(""); //$NON-NLS-1$
		File scriptFile = null;
		try {
			// creates the file that will contain the sql statements executed on
			// the sample database
			scriptFile = File.createTempFile("wrsql", ".sql"); //$NON-NLS-1$ //$NON-NLS-2$
			// deleteOnExit is only a fallback, since the finally block deletes the file once the
			// step ends.
			scriptFile.deleteOnExit();

			// extracts the sql script from the sample resources
			Bundle bundle = Platform.getBundle(getPluginId());
			// For "Acme" this resolves to Resources/WebProjects/Acme/SQL/PrepareDB.sql inside the
			// getPluginId() bundle.
			String sourcePath = "Resources/WebProjects/" //$NON-NLS-1$
					+ getWebProjectName() + "/SQL/PrepareDB.sql";
			URL sqlURL = bundle.getEntry(sourcePath);
			if (sqlURL == null) {
				// This exception is unchecked, so it escapes the operation and reaches the user as
				// the "Internal error" message.
				throw new IllegalArgumentException("Unable to find resource '"
						+ sourcePath + "' in samples plug-in '"
						+ getPluginId() + "'");
			}
			InputStream inStream = null;
			OutputStream outStream = null;
			try {
				inStream = sqlURL.openStream();
				outStream = new FileOutputStream(scriptFile);
				IOUtils.copy(inStream, outStream);
			} finally {
				// Both streams are closed here even when opening or copying fails, and either may
				// still be null.
				IOUtils.closeQuietly(inStream);
				IOUtils.closeQuietly(outStream);
			}
			// Script extraction counts 20 ticks and the Ant run 80.
			monitor.worked(20);

			// obtains the workspace Web project
			IWorkspace workspace = ResourcesPlugin.getWorkspace();
			IProject wsProject = workspace.getRoot()
					.getProject(getWebProjectName());

			// properties for the SQL.xml Ant script
			Map<String, String> properties = new HashMap<String, String>();

			// The Ant output goes under the web project's .Temp~ folder, so the web project must
			// already exist on disk.
			File outputFile = new File(wsProject.getLocation().toFile(),
					".Temp~/SQL.xml"); //$NON-NLS-1$

			IDBType dbType = DBPlugin.getDefault().getDBConfig().getDBTypeByName(
					"Apache Derby");
			properties
					.put(
							"eclipse.home",
							Platform.getInstallLocation().getURL()
									.getFile());
			properties
					.put(
							"cyderex.classpath.file",
							AntClassPathBuilder.createClassPath(null));
			properties
					.put(
							"driverDir",
							DBPlugin.getDefault().getDriverLocationPath());
			// A null or empty driver file list becomes "dummy.jar", so the property always has a
			// value.
			properties
					.put(
							"driverFiles",
							StringUtils
									.defaultIfEmpty(
											dbType.getDriverFileNames(),
											"dummy.jar")); //$NON-NLS-1$
			properties
					.put(
							"driverClass",
							dbType.getDriverClass());
			properties.put("url",
					getDatabaseURL());
			properties
					.put("username",
							getDatabaseUsername());
			properties
					.put("password",
							getDatabasePassword());
			properties
					.put(
							"sqlScript",
							scriptFile.getAbsolutePath());
			// The script runs with auto-commit off, statements split on ';', and stops at the
			// first error.
			properties
					.put(
							"autoCommit",
							"false"); //$NON-NLS-1$
			properties
					.put(
							"statementSeparator",
							";"); //$NON-NLS-1$
			properties.put("onError",
					"abort"); //$NON-NLS-1$
			properties
					.put(
							"outputPath",
							outputFile.getAbsolutePath());
			// This is the same Derby home as in checkExistingDatabase.
			if (System.getProperty("derby.system.home") != null) {
				properties
						.put(
								"derby.system.home",
								System
										.getProperty("derby.system.home"));
			}

			// runs the database initialization Ant script
			Bundle commonsDBBundle = Platform
					.getBundle("com.cyderex.commons.db");
			// toFileURL gives a real file path even if the bundle is packed, which the Ant parser
			// needs.
			URL antScriptURL = FileLocator.toFileURL(commonsDBBundle
					.getEntry("SQL.xml")); //$NON-NLS-1$
			File antScriptFile = new File(antScriptURL.getFile());

			// Create, prime, and execute the Ant project
			Project project = new Project();
			project.init();
			ProjectHelper helper = ProjectHelper.getProjectHelper();
			for (Map.Entry<String, String> prop : properties.entrySet()) {
				// Ant user properties set before parsing cannot be overridden by property
				// definitions in SQL.xml.
				project.setUserProperty(prop.getKey(), prop.getValue());
			}
			project.addReference("ant.projectHelper", helper); //$NON-NLS-1$
			// ant.file gives the script its own path, as the Ant launcher would.
			project.setUserProperty("ant.file", antScriptFile //$NON-NLS-1$
					.getAbsolutePath());
			helper.parse(project, antScriptFile);
			Exception exc = null;
			try {
				// A BuildException reaches build listeners through fireBuildFinished and is then
				// rethrown as a CoreException.
				project.fireBuildStarted();
				project.executeTarget(project.getDefaultTarget());
			} catch (BuildException e) {
				exc = e;
				throw new CoreException(Statuses.getErrorStatus(e,
						"Could not create sample database",
						WRSamplesPlugin.getDefault().getBundle()));
			} finally {
				project.fireBuildFinished(exc);
			}
			monitor.worked(80);
		} catch (IOException e) {
			throw new CoreException(Statuses.getErrorStatus(e,
					"Could not create sample database",
					WRSamplesPlugin.getDefault().getBundle()));
		} finally {
			monitor.done();
			// The temporary script is removed whether or not the build succeeded.
			if (scriptFile != null) {
				scriptFile.delete();
			}
		}

	}

	/**
	 * Opens the Web project editor on the project's model.
	 * 
	 * @param monitor
	 */
	private void openWebProject(SubProgressMonitor monitor) {
		monitor.beginTask(" - Opening Web project", 100);
		monitor.subTask(""); //$NON-NLS-1$
		try {
			// obtains the workspace Web project
			IWorkspace workspace = ResourcesPlugin.getWorkspace();
			final IProject project = workspace.getRoot().getProject(
					getWebProjectName());
			// Model.wr is expected at the root of the web project.
			final IFile file = project.getFile("Model.wr");
			if (!file.isAccessible()) {
				// the model file is not available
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						MessageDialog
								.openError(
										getShell(),
										"Web Project Error",
										"Unable to open the Web project editor: Model.wr does not exist");
					}
				});
			} else {
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						try {
							IWorkbenchPage page = PlatformUI.getWorkbench()
									.getActiveWorkbenchWindow().getActivePage();
							IEditorPart editor = IDE
									.openEditor(page, file,
											WebProjectEditor.class.getName());
							// saves the editor if it is dirty after opening
							if (editor.isDirty()) {
								editor.doSave(null);
							}
							// The workspace root is refreshed along with the project so the new
							// project shows in the explorer views.
							MFExplorerHelper.refresh(new IResource[] {
									Workspaces.getRoot(),
									project }, true, MFExplorerHelper
									.findMFExplorerIds());
							if (editor instanceof MFMultiEditor) {
								((MFMultiEditor) editor).resetFileChanged();
							}
						} catch (PartInitException e) {
							Logs
									.logError(
											e,
											"Unable to open the Web project editor for the project: "
													+ project.getName(),
											WRUIPlugin.getDefault().getBundle());
						}
					}
				});
			}
		} finally {
			monitor.done();
		}
	}

}
