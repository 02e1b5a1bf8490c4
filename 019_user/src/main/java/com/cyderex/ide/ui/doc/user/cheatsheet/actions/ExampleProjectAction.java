/*
 * Creates a sample workspace project from a template folder bundled with a cheat sheet, then opens
 * its Model.wr in an editor. run reads the cheat-sheet parameters, stores the optional database
 * name in dbName, builds a project description with one nature and hands it to createProject. For
 * a new project, createProject copies the template's top-level files, writes Model.wr from the
 * template model and, when dbName is non-empty, drops any existing Derby database of that name and
 * has createDatabase rebuild it through an Ant SQL script. A project that already exists is only
 * opened. dbName is shared state, so run must set it before createProject and createDatabase read
 * it.
 */
package com.cyderex.ide.ui.doc.user.cheatsheet.actions;

import com.cyderex.commons.db.DBPlugin;
import com.cyderex.commons.db.config.IDBType;
import com.cyderex.commons.db.utils.DerbyUtils;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.mf.ui.classpath.AntClassPathBuilder;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.ide.ui.doc.user.DocPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.cheatsheets.ICheatSheetAction;
import org.eclipse.ui.cheatsheets.ICheatSheetManager;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.osgi.framework.Bundle;

public class ExampleProjectAction extends Action implements ICheatSheetAction {
	/**
	 * Set again on every run from the second parameter; an empty string turns off the database
	 * step in createProject.
	 */
	private String dbName;
	
    /**
     * params[0] names both the project and its template folder, and params[1] optionally names the
     * database. For example, {"Shop", "shopdb"} gives project "Shop" built from
     * /CheatSheets/Projects/Shop with database shopdb. An empty array does nothing.
     */
    @Override
	public void run(String[] params, ICheatSheetManager manager) {
		// Check parameters and arguments
		if (params.length > 0) {
			String templateName = params[0];
			// A missing or null second parameter becomes "", so no database is created.
			dbName = params.length > 1 && params[1] != null ? params[1] : "";

			// Checks that template has been declared
			if (templateName != null) {
				// Only a handle at this point; nothing exists on disk until createProject calls
				// create.
				IProject projectHandle = ResourcesPlugin.getWorkspace()
						.getRoot().getProject(templateName);
				IWorkspace workspace = ResourcesPlugin.getWorkspace();

				IProjectDescription description = workspace
						.newProjectDescription(projectHandle.getName());

				// Sets location URI
				description.setLocationURI(projectHandle.getLocationURI());

				String[] natureIds = new String[] {
						"com.cyderex.ide.wrprojectnature"
						};

				// Sets Project Nature that manages the project
				description.setNatureIds(natureIds);

				// Creates the project
				try {
					// Cancellation is ignored; core failures are logged and shown to the user.
					createProject(description, projectHandle);
				} catch (OperationCanceledException e) {
					// ignore operation canceled
				} catch (CoreException e) {
					// The failure is logged to this plugin's log before the dialog opens, so the
					// status is kept even after the dialog is closed.
					Platform.getLog(DocPlugin.getDefault().getBundle()).log(e.getStatus());
					ErrorDialog.openError(null, "Sample Project",
							"Could not create the sample project.", e.getStatus());
				}
			}
		}
	}

	/**
	 * Returns quietly when there is no active page or when Model.wr is missing. Otherwise it
	 * reveals the file in the focused part if that part accepts selections, then opens it. A
	 * PartInitException also ends the method without a message.
	 */
	private void openProject(IProject projectHandle) {
		IWorkbenchWindow window = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow();

		IWorkbenchPage page = window.getActivePage();
		if (page == null) {
			return;
		}
		IWorkbenchPart focusPart = page.getActivePart();
		IFile file = projectHandle.getFile("Model.wr");
		if (!file.exists()) {
			return;
		}
		if (focusPart instanceof ISetSelectionTarget) {
			ISelection selection = new StructuredSelection(file);
			((ISetSelectionTarget) focusPart).selectReveal(selection);
		}

		try {
			IEditorPart editor = IDE.openEditor(page, file, true);
			// An editor that is dirty right after opening is saved at once, with no progress
			// monitor.
			if (editor.isDirty()) {
				editor.doSave(null);
			}
			if(editor instanceof MFMultiEditor){
				((MFMultiEditor)editor).resetFileChanged();
			}
		} catch (PartInitException e) {
			return;
		}
	}


	// Creates the sample project
	private void createProject(IProjectDescription description,
			IProject projectHandle) throws CoreException,
			OperationCanceledException {
		// Declared outside the try so that the IOException handler can close it.
		InputStream inStream = null;
		try {
			// An existing project gets no file copy and no database rebuild, so running the cheat
			// sheet again leaves its contents and database as they are.
			if (projectHandle.exists()) {
				openProject(projectHandle);
				return;
			}
			// Creates the project
			projectHandle.create(description, null);
			// Opens sample project
			projectHandle.open(IResource.BACKGROUND_REFRESH, null);

			// The template files and SQL scripts are read from this bundle, under
			// /CheatSheets/Projects/<project name>.
			Bundle bundle = Platform.getBundle("com.cyderex.ide.ui.doc.user");

			// Copies project resources to the sample project
			@SuppressWarnings("unchecked")
			Enumeration<URL> entries = bundle.findEntries("/CheatSheets/Projects/" + projectHandle.getName(), "*", false);
			if (entries != null) {
				while (entries.hasMoreElements()) {
					URL url = entries.nextElement();
					try {
						// resolve turns the bundle URL into a native URL whose path is then read
						// as a local file path.
						url = FileLocator.resolve(url);
						File file = new File(url.getFile());
						// .wr files are skipped here because the template model is written
						// separately as Model.wr below.
						if (!file.getName().endsWith(".wr")) {
							// Each copied file keeps its name and lands at the project root.
							importFile(file, projectHandle.getFile(file.getName()));
						}
					} catch (IOException e) {
						// Ignore FileLocator.resolve() exceptions
					}
				}
			}
			// The template model is <name>/<name>.wr. For project "Shop" that is
			// /CheatSheets/Projects/Shop/Shop.wr.
			URL templateURL = bundle.getEntry("/CheatSheets/Projects/" + projectHandle.getName() + "/" +projectHandle.getName()
					+ ".wr");
			inStream = templateURL.openStream();
			IFile file = projectHandle.getFile("Model.wr");
			// The database step sits inside this check, so it runs only when Model.wr is created
			// on this call.
			if (!file.exists()) {
				file.create(inStream, true, null);
				
				// Recreates the sample database
				if(!"".equals(dbName)) {
					// DerbyUtils receives the JVM's derby.system.home and a network URL on
					// localhost port 1527. create=true makes Derby create the database when a
					// connection is made.
					Map<String, String> props = new HashMap<String, String>();
					props.put("derby.system.home", System.getProperty("derby.system.home"));
					props.put("url", "jdbc:derby://localhost:1527/" + dbName + ";create=true");
					// An existing database is dropped so the script runs on an empty one. A failure
					// while stopping the server is ignored; a failed deletion is thrown.
					if(DerbyUtils.databaseExists(props)) {
						try {
							DerbyUtils.stopServer(props);
						} catch (Exception e) {
							// do nothing
						}
						try {
							DerbyUtils.deleteDatabase(props);
						} catch (IOException e) {
							throw new CoreException(Statuses.getErrorStatus(e,
									"Could not delete the existing sample database", DocPlugin.getDefault()
											.getBundle()));
						}
					}
					createDatabase(projectHandle, bundle);
				}
			}
			// Reached only when no IOException was thrown; the editor opens after the files and
			// database are in place.
			openProject(projectHandle);
		} catch (IOException e) {
			// An I/O failure closes the template stream and ends the method without opening the
			// editor.
			IOUtils.closeQuietly(inStream);
		}
	}

	/**
	 * Runs the bundled <project>Database.sql through the SQL.xml Ant script of
	 * com.cyderex.commons.db against the Derby database dbName. A missing script throws
	 * IllegalArgumentException; I/O and script failures become a CoreException.
	 */
	private void createDatabase(IProject projectHandle, Bundle bundle) throws CoreException {
		File scriptFile = null;
		try {
			// The script is copied to a temporary file because the Ant script receives it as a
			// file path. The finally block below deletes it, and deleteOnExit also marks it for
			// removal at JVM exit.
			scriptFile = File.createTempFile("wrsql", ".sql");
			scriptFile.deleteOnExit();
			String sourcePath = "/CheatSheets/Projects/" + projectHandle.getName() + "/" + projectHandle.getName() + "Database.sql";
			URL sqlURL = bundle.getEntry(sourcePath);
			if (sqlURL == null) {
				throw new IllegalArgumentException("Unable to find resource '" + sourcePath + "' in cheatsheet");
			}
			InputStream inStream = null;
			OutputStream outStream = null;
			try {
				inStream = sqlURL.openStream();
				outStream = new FileOutputStream(scriptFile);
				// Both streams are closed in the finally block before Ant reads the file, so the
				// copy is complete when the script runs.
				IOUtils.copy(inStream, outStream);
			} finally {
				IOUtils.closeQuietly(inStream);
				IOUtils.closeQuietly(outStream);
			}
			
			IWorkspace workspace = ResourcesPlugin.getWorkspace();
			IProject wsProject = workspace.getRoot()
					.getProject(projectHandle.getName());
			Map<String, String> properties = new HashMap<String, String>();
			// Passed to the Ant script as outputPath, at .Temp~/SQL.xml inside the project's
			// folder on disk.
			File outputFile = new File(wsProject.getLocation().toFile(), ".Temp~/SQL.xml");
			// The driver class and driver file names come from the configured database type named
			// "Apache Derby".
			IDBType dbType = DBPlugin.getDefault().getDBConfig().getDBTypeByName("Apache Derby");
			
			properties.put("eclipse.home", Platform.getInstallLocation()
					.getURL().getFile());
			properties.put("cyderex.classpath.file",
					AntClassPathBuilder.createClassPath(projectHandle));
			
			properties.put("driverDir", 
					DBPlugin.getDefault().getDriverLocationPath());
			// defaultIfEmpty replaces a null or empty driver list with "dummy.jar", so the
			// property always has a value.
			properties.put("driverFiles", StringUtils.defaultIfEmpty(dbType.getDriverFileNames(), "dummy.jar"));
			properties.put("driverClass", dbType.getDriverClass());
			// The same URL that createProject checked and dropped, so the script runs against a
			// freshly created database.
			properties.put("url", "jdbc:derby://localhost:1527/" + dbName + ";create=true");
			properties.put("username", "manager");
			properties.put("password", "manager");
			properties.put("sqlScript", scriptFile.getAbsolutePath());
			properties.put("autoCommit", "false");
			properties.put("statementSeparator", ";");
			properties.put("onError", "abort");
			properties.put("outputPath", outputFile.getAbsolutePath());
			properties.put("derby.system.home", System.getProperty("derby.system.home"));
			

			Bundle commonsDBBundle = Platform
					.getBundle("com.cyderex.commons.db");

			// toFileURL gives a file: URL, extracting the entry to disk if needed, so the script
			// can be parsed as a java.io.File.
			URL antScriptURL = FileLocator.toFileURL(commonsDBBundle
					.getEntry("SQL.xml"));

			File antScriptFile = new File(antScriptURL.getFile());

			Project project = new Project();

			// init must come before the properties are set and the script is parsed.
			project.init();

			ProjectHelper helper = ProjectHelper.getProjectHelper();

			// In Ant, user properties cannot be overridden by property tasks inside the script, so
			// these values are the ones SQL.xml sees.
			for (Map.Entry<String, String> prop : properties.entrySet()) {
				project.setUserProperty(prop.getKey(), prop.getValue());
			}

			// The helper reference and ant.file are set before parsing, the same way Ant's own
			// launcher sets them.
			project.addReference("ant.projectHelper", helper);

			project.setUserProperty("ant.file", antScriptFile.getAbsolutePath());

			helper.parse(project, antScriptFile);

			BuildException exc = null;

			// fireBuildFinished runs even on failure so listeners get the end event. The
			// BuildException is handed to it and then rethrown as a CoreException.
			try {
				project.fireBuildStarted();
				// Runs only the script's default target.
				project.executeTarget(project.getDefaultTarget());
			} catch (BuildException e) {
				exc = e;
				throw new CoreException(Statuses.getErrorStatus(e,
						"Could not create sample database", DocPlugin.getDefault()
								.getBundle()));
			} finally {
				project.fireBuildFinished(exc);
			}

		} catch (IOException e) {
			throw new CoreException(Statuses.getErrorStatus(e,
					"Could not create sample database", DocPlugin.getDefault()
							.getBundle()));
		} finally {
			// The temporary script is removed whether the build succeeded or failed.
			if (scriptFile != null) {
				scriptFile.delete();
			}
		}

	}

	/**
	 * Creates targetFile from the contents of sourceFile, with force set to true. A CoreException
	 * from create, for example when the file already exists, is ignored, and an IOException only
	 * closes the stream.
	 */
	private final static void importFile(File sourceFile, IFile targetFile) {
		InputStream inStream = null;
		try {
			inStream = FileUtils.openInputStream(sourceFile);
			try {
				targetFile.create(inStream, true, null);
			} catch (CoreException e) {
			}

		} catch (IOException e) {
			IOUtils.closeQuietly(inStream);
		}
	}
}
