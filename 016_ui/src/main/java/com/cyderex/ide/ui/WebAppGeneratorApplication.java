/*
 * Runs as an Equinox application that starts the standard IDE workbench and registers itself as
 * that workbench's test harness, so a headless generation run executes inside the live UI once the
 * workbench calls runTests. The run reads the project name, optional projects to refresh, an
 * optional deployment plan and an optional expected version from the command line. It then
 * creates, opens, refreshes and fully builds projects, checks engine activation, waits for build
 * jobs, and invokes runDeploy reflectively. Fields filled by extractArguments are read by
 * prepareWorkspace and generateWebApp, so argument parsing must come first. Any failure in the run
 * is logged and ends the VM with exit code -1.
 */
package com.cyderex.ide.ui;

import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.startup.Engine;
import com.cyderex.ide.core.CydeRexNatures;
import com.cyderex.ide.core.operations.WebProjectClipboardHandler;
import com.cyderex.ide.ui.editors.WebProjectMultiEditorContributor;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IBundleGroup;
import org.eclipse.core.runtime.IBundleGroupProvider;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.testing.ITestHarness;
import org.eclipse.ui.testing.TestableObject;

public class WebAppGeneratorApplication implements IApplication, ITestHarness {

	/**
	 * Each flag is matched as an exact command-line token, and its value is the token right after
	 * it.
	 */
	private static final String PROJECT_ARG = "-cyderexProject";
	private static final String PROJECTS_TO_REFRESH_ARG = "-projectsToRefresh";
	private static final String DEPLOYMENT_PLAN_ARG = "-cyderexDeploymentPlan";
	private static final String CYDEREX_VERSION_ARG = "-cyderexVersion";	
	
	private IApplicationContext context;
	private TestableObject testableObject;
	private String projectName;
	private String[] refreshNames;
	private String deploymentPlanName;
	/**
	 * Polled by generateWebApp after deployment, which keeps waiting while this is false; volatile
	 * so a write from another thread is seen by that loop.
	 */
	private volatile boolean done = true;
	
	@Override
	public Object start(IApplicationContext context) throws Exception {
		System.setProperty("$IGNORE_PING_WARNING_LICENSE_SERVER_DIALOG$", "true");
		// The display is created before anything else and is disposed in the finally block,
		// whatever start returns or throws.
		Display display = PlatformUI.createDisplay();
		try {
			Shell testShell = new Shell(display, SWT.ON_TOP);
			testShell.dispose();
			
			// Stored before the delegate starts, because runApplication passes it on and
			// extractArguments reads its argument map.
			this.context = context;
		
			IApplication application = getApplication();
			Object result = runApplication(application);
			// A result other than EXIT_OK is only reported on stderr and is still returned to the
			// platform.
			if (!IApplication.EXIT_OK.equals(result)) {
				System.err.println("WebAppGeneratorApplication: Unexpected result from running application " + application + ": " + result);
			}
			return result;
		} finally {
			if (display != null) {
				display.dispose();
			}
		}
	}

	/**
	 * Instantiates the class named by the first run element of the org.eclipse.ui.ide.workbench
	 * application extension; returns null when there is no configuration element, no run child, or
	 * the instance is not an IApplication.
	 */
	private IApplication getApplication() throws CoreException {
		IExtension extension = Platform.getExtensionRegistry().getExtension(
				Platform.PI_RUNTIME, Platform.PT_APPLICATIONS,
				"org.eclipse.ui.ide.workbench"); //$NON-NLS-1$
		IConfigurationElement[] elements = extension
				.getConfigurationElements();
		if (elements.length > 0) {
			IConfigurationElement[] runs = elements[0].getChildren("run"); //$NON-NLS-1$
			if (runs.length > 0) {
				Object runnable = runs[0].createExecutableExtension("class"); //$NON-NLS-1$
				if (runnable instanceof IApplication) {
					return (IApplication) runnable;
				}						
			}
		}	
		return null;
	}

	private Object runApplication(IApplication application)
			throws Exception {
		// The harness must be registered before application.start, because start blocks while the
		// workbench runs and the workbench calls runTests on this harness.
		testableObject = PlatformUI.getTestableObject();
		testableObject.setTestHarness(this);
		return application.start(context);
	}

	@Override
	public void runTests() {
		// testingStarting and testingFinished bracket the run for the testable object; a failure
		// inside exits the VM, so testingFinished is then not reached.
		testableObject.testingStarting();
		testableObject.runTest(new Runnable() {
			public void run() {
				try {
					extractArguments();
					// Preparation runs as one workspace operation, so resource change
					// notifications are batched until it finishes.
					ResourcesPlugin.getWorkspace().run(new IWorkspaceRunnable() {
					
						@Override
						public void run(IProgressMonitor monitor) throws CoreException {
							logInfo("Preparing workspace for refresh and build");
							prepareWorkspace();
							logInfo("Workspace preparation done");
						}
					}, new NullProgressMonitor());
					checkActivation();
					logInfo("Waiting for the resource build jobs to finish");
					// The manual build family is joined first and then the auto build family, so
					// generation starts only after builds triggered by the preparation are done.
					Job.getJobManager().join(ResourcesPlugin.FAMILY_MANUAL_BUILD, new NullProgressMonitor());
					Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, new NullProgressMonitor());
					logInfo("Resource build jobs finished");					
					generateWebApp();
				} catch (Throwable e) {
					logError(null, e);					
					// Exits with -1 so a failed run does not fall through to testingFinished as if
					// it had succeeded.
					System.exit(-1);
				}
			}

		});		
		testableObject.testingFinished();

	}

	/**
	 * Tries one engine restart when no configuration is present; if there is still none, it throws
	 * a CoreException with an error status from this UI plug-in's bundle.
	 */
	private void checkActivation() throws Exception {
		if (Engine.getCurrentConfiguration() == null) {
			Engine.restart();
		}
		if (Engine.getCurrentConfiguration() == null) {
			throw new CoreException(Statuses.getErrorStatus(null, "CydeRex seems not to be active, check license information.", 
				WRUIPlugin.getDefault().getBundle()));
		}			
	}
	
	/**
	 * Logs every context argument and command-line token, then parses the flags; a flag that is
	 * the last token is ignored. For example, "-cyderexProject myWeb -projectsToRefresh a,b"
	 * yields projectName "myWeb" and refreshNames ["a", "b"]. Returns the logged text plus a
	 * summary of the parsed names.
	 */
	private String extractArguments() {
		StringBuffer sb = new StringBuffer();
		sb.append("Context arguments:");
		sb.append(SystemUtils.LINE_SEPARATOR);
		for (Iterator<?> i = context.getArguments().entrySet().iterator(); i
				.hasNext();) {
			Map.Entry<?,?> entry = (Map.Entry<?,?>) i.next();
			Object key = entry.getKey();
			Object value = entry.getValue();
			sb.append("    ");
			// Array values are shown as lists so their elements appear instead of the array
			// identity.
			if (value instanceof Object[]) {
				sb.append(key + "=" + Arrays.asList((Object[]) value));
			} else {
				sb.append(key + "=" + value);
			}
			sb.append(SystemUtils.LINE_SEPARATOR);
		}
		sb.append("Command line arguments:");
		sb.append(SystemUtils.LINE_SEPARATOR);			
		String[] args = Platform.getCommandLineArgs();
		for (String arg : args) {
			sb.append("    ");
			sb.append(arg);
			sb.append(SystemUtils.LINE_SEPARATOR);
		}

		logInfo(sb.toString());
	
		int projectIndex = ArrayUtils.indexOf(args, PROJECT_ARG);
		if (projectIndex != -1 && projectIndex + 1 < args.length) {
			projectName = StringUtils.trim(args[projectIndex + 1]);
		}
		// A missing or whitespace-only project value fails here, before any workspace change.
		if (StringUtils.isBlank(projectName)) {
			throw new IllegalArgumentException(
					"Unspecified CydeRex project (-cyderexProject)");
		}
		
		int refreshIndex = ArrayUtils.indexOf(args, PROJECTS_TO_REFRESH_ARG);
		if (refreshIndex != -1 && refreshIndex + 1 < args.length) {
			// StringUtils.split drops empty tokens, so "a,,b" gives two names; surrounding spaces
			// are trimmed later in prepareWorkspace.
			refreshNames = StringUtils.split(args[refreshIndex + 1], ",");
		}
		
		int deploymentPlanIndex = ArrayUtils.indexOf(args, DEPLOYMENT_PLAN_ARG);					
		if (deploymentPlanIndex != -1 && deploymentPlanIndex + 1 < args.length) {					
			deploymentPlanName = StringUtils.trim(args[deploymentPlanIndex + 1]);				
		}
		// A missing, empty or blank plan becomes null, which is what runDeploy then receives.
		deploymentPlanName = StringUtils.defaultIfEmpty(deploymentPlanName, null);
		
		int versionIndex = ArrayUtils.indexOf(args, CYDEREX_VERSION_ARG);					
		if (versionIndex != -1 && versionIndex + 1 < args.length) {
			String wrVersion = StringUtils.trim(args[versionIndex + 1]);
			// Scans every bundle group of every provider, and the last group whose id matches
			// wins. If none matches, currentVersion stays null, and any requested version then
			// fails the check below.
			IBundleGroupProvider[] providers = Platform.getBundleGroupProviders();
			String currentVersion = null;
			if (providers != null) {
				for (IBundleGroupProvider provider : providers) {
					for (IBundleGroup bundleGroup : provider.getBundleGroups()) {
						if ("com.cyderex.ide".equals(bundleGroup.getIdentifier())) {
							currentVersion = bundleGroup.getVersion();
						}
					}
				}
			}		
			if (!wrVersion.equals(currentVersion)) {
				throw new IllegalArgumentException("Invalid CydeRex version: expected " + wrVersion +  " but got " + currentVersion);
			}		
		}
		// These lines are added after logging, so they appear only in the returned text.
		sb.append("projectName=" + projectName + "\n");
		sb.append("deploymentPlanName=" + deploymentPlanName + "\n");
		return sb.toString();
	}

	/**
	 * Ensures the target project and each refresh project exist and are open, then refreshes every
	 * open project to full depth before fully building each one, so the builders see files changed
	 * on disk.
	 */
	private IProject prepareWorkspace() throws CoreException {
		IProject webProject = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		if (!webProject.exists()) {
			webProject.create(null);
		}
		if (!webProject.isOpen()) {
			webProject.open(null);
		}
		if (refreshNames != null) {
			for (String refreshName : refreshNames) {
				refreshName = refreshName.trim();
				IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(refreshName);
				if (!project.exists()) {
					project.create(null);
				}
				if (!project.isOpen()) {
					project.open(null);
				}			
			}
		}
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			if (project.isOpen()) {				
				project.refreshLocal(IProject.DEPTH_INFINITE, null);
			}
		}
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			if (project.isOpen()) {
				project.build(IncrementalProjectBuilder.FULL_BUILD, new NullProgressMonitor());
			}
		}
		// The nature check comes after the build, so a project that had to be created here without
		// that nature fails at this point.
		if (!CydeRexNatures.isGenericWebProject(webProject)) {
			throw new IllegalArgumentException("The project " + projectName + " is not a CydeRex project");
		}
		return webProject;
	}

	private void generateWebApp() throws Throwable {
		final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		IWorkbench workbench = PlatformUI.getWorkbench();
		IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
		IWorkbenchPage page = window.getActivePage();
		// Editors are closed without saving before the deployment starts.
		page.closeAllEditors(false);		
		workbench.showPerspective("com.cyderex.ide.ui.WRPerspective", window);						
		try {
			WebProjectMultiEditorContributor.preInit();
			// Polls for the debug plug-in at one-second steps for at most 100 tries, about 100
			// seconds, and proceeds even if it never appears; interrupts are swallowed.
			for (int i = 0; i < 100; ++i) {
				if (DebugPlugin.getDefault() != null) {
					break;
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {}
			}
			// runDeploy must be a public method taking (IProject, String) and, because it is
			// invoked with a null target, must be static. Its exceptions arrive wrapped in
			// InvocationTargetException and reach the catch in runTests.
			Method runDeployMethod = WebProjectClipboardHandler.DEPLOY_UI_PLUGIN_CLASS.getMethod("runDeploy", IProject.class, String.class);					
			runDeployMethod.invoke(null, project, deploymentPlanName);
		} finally {
			try {
				// Editors are closed again even on failure; errors here are swallowed so they
				// cannot replace the deployment's exception.
				page.closeAllEditors(false);		
			} catch (Throwable e) {}
		}
		// Sleeps in five-second steps while done is false.
		while (!done) {
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {}
		}
	}

	@Override
	public void stop() {
	}
	
    private static void logError(String msg, Throwable e) {
    	log(Status.ERROR, msg, e);
    }	
	
    private static void logInfo(String msg) {
    	log(Status.INFO, msg, null);
    }
    
    /**
     * Entries go to the runtime bundle's log, always tagged with the com.cyderex.ide.ui plug-in
     * id.
     */
    private static void log(int severity, String msg, Throwable e) {
    	Platform.getLog(Platform.getBundle("org.eclipse.core.runtime")).log(new Status(severity, "com.cyderex.ide.ui", msg, e));
    }		

}
