/*
 * Drives a one-page workbench wizard that creates a CydeRex Components project. On finish,
 * performFinish checks the name, then createNewProject builds a project description from the
 * creation page and runs createProject inside a workspace operation on the wizard container,
 * reporting failures in dialogs. createProject creates and opens the project and adds three
 * natures. It writes .classpath, plugin.xml, META-INF/MANIFEST.MF and build.properties from
 * templates, substituting the project name, and adds the content folders. The created project is
 * cached in newProject, which getNewProject exposes and which stops a second finish from creating
 * the project again.
 */
package com.cyderex.ide.units.ui.wizards;

import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.mf.ui.wizards.AbstractNewProjectWizard;
import com.cyderex.ide.units.ComponentsImages;
import com.cyderex.ide.units.UnitsPlugin;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceStatus;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jdt.launching.environments.IExecutionEnvironment;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.graphics.Color;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;

public final class UnitsProjectWizard extends AbstractComponentsProjectWizard {

	public static final String TITLE = "New CydeRex Components Project";
	public static final Color TEXT_FIELD_BG_COLOR = new Color(null, 255, 255, 217);
	
	private WizardNewProjectCreationPage mainPage;

	/**
	 * Null until a creation run succeeds; once set, createNewProject returns it without creating
	 * anything.
	 */
	private IProject newProject;

	private String initialProjectName;

	public UnitsProjectWizard () {
		this(null);
	}
	
	/**
	 * The name may be null, as the no-argument constructor passes; addPages hands it to the
	 * creation page to prefill the name field.
	 */
	public UnitsProjectWizard (String initialProjectName) {
		this.initialProjectName = initialProjectName;
	}
	
	public void init(final IWorkbench workbench, final IStructuredSelection currentSelection) {
		this.setNeedsProgressMonitor(true);
		this.setWindowTitle(TITLE);
		this.setDefaultPageImageDescriptor(ComponentsImages.ADD_UNITS_PROJECT_WIZBAN.getDescriptor());
	}

	@Override
	public void addPages() {
		super.addPages();
		mainPage = new WizardNewUnitsProjectCreationPage("NewProjectPage");
		mainPage.setTitle("CydeRex Components Project");
		mainPage.setDescription("Create a CydeRex Components Project in the workspace.");
		mainPage.setInitialProjectName(initialProjectName);
		this.addPage(mainPage);
	}

	/**
	 * Returning false keeps the wizard open. That happens when the name check fails, or when
	 * creation was cancelled or failed, because createNewProject leaves newProject null in those
	 * cases.
	 */
	public boolean performFinish() {
		if (!AbstractNewProjectWizard.checkInsensitiveCaseProjectName(mainPage
				.getProjectName())) {
			return false;
		}
		createNewProject();
		if (newProject == null) {
			return false;
		}
		return true;
	}

	private IProject createNewProject() {
		if (newProject != null) {
			return newProject;
		}

		// get a project handle
		final IProject newProjectHandle = mainPage.getProjectHandle();

		// get a project descriptor
		URI location = null;
		// A null location, kept when the page uses defaults, places the project in the default
		// location under the workspace root.
		if (!mainPage.useDefaults()) {
			location = mainPage.getLocationURI();
		}

		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		final IProjectDescription description = workspace
				.newProjectDescription(newProjectHandle.getName());
		description.setLocationURI(location);

		// Wrapping the work in a WorkspaceModifyOperation lets the workspace batch the resource
		// changes made by createProject into one operation.
		WorkspaceModifyOperation op = new WorkspaceModifyOperation() {
			protected void execute(IProgressMonitor monitor)
					throws CoreException {
				createProject(description, newProjectHandle, monitor);
			}
		};

		// run the new project creation operation
		try {
			// Runs in a forked, cancelable context. Cancellation arrives as InterruptedException,
			// and any exception thrown from createProject arrives wrapped in
			// InvocationTargetException.
			getContainer().run(true, true, op);
		} catch (InterruptedException e) {
			return null;
		} catch (InvocationTargetException e) {
			// ie.- one of the steps resulted in a core exception
			Throwable t = e.getTargetException();
			if (t instanceof CoreException) {
				// A case-variant clash gets a plain message naming the project. Other core
				// failures show the full exception, and non-core failures are logged against the
				// plugin bundle before a short internal-error message.
				if (((CoreException) t).getStatus().getCode() == IResourceStatus.CASE_VARIANT_EXISTS) {
					MessageDialog
							.openError(
									getShell(),
									"Creation Problems",
									NLS
											.bind(
													"The underlying file system is case insensitive. There is an existing project which conflicts with ''{0}''.",
													newProjectHandle.getName()));
				} else {
					ExceptionDialog.openException(getShell(),
							"Creation Problems",
							"Unable to create a new components project", t);
				}
			} else {
				Logs.logError(t, UnitsPlugin.getDefault().getBundle());
				MessageDialog.openError(getShell(), "Creation Problems", NLS
						.bind("Internal error: {0}", t.getMessage()));
			}
			return null;
		}

		newProject = newProjectHandle;

		return newProject;
	}

	/**
	 * The 9000 work units cover seven 1000-unit steps (create, open, .classpath, plugin.xml,
	 * META-INF, manifest, build.properties) and four 500-unit folders. When EventWizard.TEMP_FLAG
	 * is true the Events folder is skipped, so only 8500 units are reported before done.
	 * Cancellation is checked after create, after open and at the end, each time throwing
	 * OperationCanceledException.
	 */
	public static void createProject(final IProjectDescription description,
			final IProject projectHandle, final IProgressMonitor monitor)
			throws CoreException, OperationCanceledException {
		try {
			monitor.beginTask("", 9000);
			projectHandle.create(description, new SubProgressMonitor(monitor,
					1000));
			if (monitor.isCanceled()) {
				throw new OperationCanceledException();
			}

			projectHandle.open(IResource.BACKGROUND_REFRESH,
					new SubProgressMonitor(monitor, 1000));
			if (monitor.isCanceled()) {
				throw new OperationCanceledException();
			}

			// Natures are added before any file is written; .classpath is copied verbatim from the
			// classpath.xml resource next to this class.
			addAllNatures(projectHandle);
			IFile classpathFile = projectHandle.getFile(".classpath");
			classpathFile.create(UnitsProjectWizard.class.getResourceAsStream(
					"classpath.xml"), true, new SubProgressMonitor(monitor,
					1000));
			IFile pluginFile = projectHandle.getFile("plugin.xml");
			String pluginFileContent = readResource("web_eclipsePlugin.xml");
			// Every #ProjectName# marker in the plugin template is replaced with the project name;
			// for a project called Shop, Shop appears wherever the marker stood.
			pluginFile.create(IOUtils.toInputStream(StringUtils.replace(
					pluginFileContent, "#ProjectName#", projectHandle.getName())),
					true, new SubProgressMonitor(monitor, 1000));
			IFolder folder = projectHandle.getFolder("META-INF");
			folder.create(true, true, new SubProgressMonitor(monitor, 1000));
			IFile manifestFile = folder.getFile("MANIFEST.MF");
			String manifestFileContent = readResource("web_eclipseMANIFEST.MF");

			boolean java17Available = false;
			boolean java16Available = false;
			boolean java15Available = false;
			// Scans the known execution environments and notes which of JavaSE-1.7, JavaSE-1.6 and
			// J2SE-1.5 have at least one compatible installed VM.
			for (IExecutionEnvironment env : JavaRuntime
					.getExecutionEnvironmentsManager()
					.getExecutionEnvironments()) {
				if ("JavaSE-1.7".equals(env.getId())
						&& env.getCompatibleVMs().length > 0) {
					java17Available = true;
				} else if ("JavaSE-1.6".equals(env.getId())
						&& env.getCompatibleVMs().length > 0) {
					java16Available = true;
				} else if ("J2SE-1.5".equals(env.getId())
						&& env.getCompatibleVMs().length > 0) {
					java15Available = true;
				}
			}

			// Only the newest available of the three is written, as one header line ending with
			// the platform line separator. With VMs only for 1.6 and 1.5, the text is
			// Bundle-RequiredExecutionEnvironment: JavaSE-1.6. If none qualifies, the text stays
			// empty and the #ExecutionEnvironment# marker is simply removed.
			StringBuilder execEnv = new StringBuilder();
			if (java17Available) {
				execEnv.append(
						"Bundle-RequiredExecutionEnvironment: JavaSE-1.7")
						.append(System.getProperty("line.separator"));
			} else if (java16Available) {
				execEnv.append(
						"Bundle-RequiredExecutionEnvironment: JavaSE-1.6")
						.append(System.getProperty("line.separator"));
			} else if (java15Available) {
				execEnv.append(
						"Bundle-RequiredExecutionEnvironment: J2SE-1.5")
						.append(System.getProperty("line.separator"));
			}

			manifestFileContent = StringUtils.replace(manifestFileContent,
					"#ProjectName#", projectHandle.getName());
			manifestFileContent = StringUtils.replace(manifestFileContent,
					"#ExecutionEnvironment#", execEnv.toString());
			manifestFile.create(IOUtils.toInputStream(manifestFileContent),
					true, new SubProgressMonitor(monitor, 1000));
			IFile buildPropsFile = projectHandle.getFile("build.properties");
			String buildPropsFileContent = readResource("eclipseBuild.properties");

			buildPropsFile.create(IOUtils.toInputStream(buildPropsFileContent),
					true, new SubProgressMonitor(monitor, 1000));

			folder = projectHandle.getFolder("Components");
			folder.create(true, true, new SubProgressMonitor(monitor, 500));
			if (!EventWizard.TEMP_FLAG) {
				folder = projectHandle.getFolder("Events");
				folder.create(true, true, new SubProgressMonitor(monitor, 500));
			}
			folder = projectHandle.getFolder("ValidationRules");
			folder.create(true, true, new SubProgressMonitor(monitor, 500));
			folder = projectHandle.getFolder("src");
			folder.create(true, true, new SubProgressMonitor(monitor, 500));
			if (monitor.isCanceled()) {
				throw new OperationCanceledException();
			}
		} catch (IOException e) {
			// An IOException while reading a template is only logged, so the method returns
			// normally with whatever was created so far; the finally block still calls done.
			Logs.logError(e, UnitsPlugin.getDefault().getBundle());
		} finally {
			monitor.done();
		}
	}

	/**
	 * Checks each of the three natures and adds only the missing ones, so a nature already on the
	 * project is not added twice.
	 */
	public final static void addAllNatures(final IProject projectHandle)
			throws CoreException {
		for (String nature : new String[] {
				"com.cyderex.ide.units.wrunitsnature",
				"org.eclipse.jdt.core.javanature",
				"org.eclipse.pde.PluginNature" }) {
			if (!ProjectNatures.hasNature(projectHandle, nature)) {
				ProjectNatures.addNature(projectHandle, nature, null);
			}
		}
	}

	@Override
	public IProject getNewProject() {
		return newProject;
	}
}
