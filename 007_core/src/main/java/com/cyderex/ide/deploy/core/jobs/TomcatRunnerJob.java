/*
 * Runs Tomcat's startup or shutdown scripts as an Eclipse background job by parsing a bundled Ant
 * script and executing a target chosen from the command. After a start or restart it can open a
 * URL in the external browser. Script names and paths reach the Ant script only as user
 * properties. Failures are logged and reported as a cancelled job rather than an error status.
 */
package com.cyderex.ide.deploy.core.jobs;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.deploy.core.DeployCore;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.SystemUtils;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.eclipse.ant.core.AntCorePlugin;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.osgi.framework.Bundle;

public class TomcatRunnerJob extends Job{
	
	/**
	 * Each constant's label names the job and the progress task; its lower-cased name selects the
	 * Ant target.
	 */
	public static enum Command {
		START("Starting Tomcat"),
		STOP("Stopping Tomcat"),
		RESTART("Restarting Tomcat");
		
		public final String jobName;
		
		private Command(String jobName) {
			this.jobName = jobName;
		}
	}
	
	private final File tomcatHome;
	private final Command command; 
	/**
	 * Optional; when set, the Ant target gets a ".wait" suffix, the URL is passed as "checkURL",
	 * and the browser is opened after the command.
	 */
	private URL browseURL;
	
	public TomcatRunnerJob(File tomcatHome, Command command) {
		super(command.jobName);
		this.tomcatHome = tomcatHome;
		this.command = command;
		Preconditions.checkNotNull(this.tomcatHome);
		Preconditions.checkNotNull(this.command);
	}
	
	public void setBrowseURL(URL browseURL) {
		this.browseURL = browseURL;
	}
	
  protected IStatus run(IProgressMonitor monitor) {
    if (synchExec(monitor)) {
      return Status.OK_STATUS;
    }
    return Status.CANCEL_STATUS;
  }	
  
  /**
   * Returns false if the Tomcat directory is missing or the Ant run fails; once the command
   * succeeds it returns true even if the browser cannot be opened.
   */
  public boolean synchExec(IProgressMonitor monitor) {
    if (!tomcatHome.exists())
      return false;
    if (!executeCommand(monitor))
      return false;
    if (browseURL != null && command != Command.STOP) {
      // Waits two seconds before opening the browser; an interrupted sleep is ignored.
      try { Thread.sleep(2000); } catch(Throwable e) { }
      try {
    		monitor.setTaskName(new StringBuilder("Opening Browser [").append(browseURL).append("]").toString());
    		IWorkbenchBrowserSupport support = PlatformUI.getWorkbench().getBrowserSupport();
  	    IWebBrowser browser = support.getExternalBrowser();
        browser.openURL(browseURL);
      } catch(Throwable e) {
        
      }
    }
    return true;
  }

	private boolean executeCommand(IProgressMonitor monitor) {
		try {
			String startBatchFile = null;
			String stopBatchFile = null;
			Map<String, String> properties = new HashMap<String, String>();
			File commandFolder = null;
			
			commandFolder = new File(tomcatHome, "bin");
			File startFile = new File(commandFolder, "startup.bat");
			File catalinaFile = new File(commandFolder, "catalina.bat");
			// Tomcat is recognised only by startup.bat and catalina.bat in bin, on every OS;
			// non-Windows systems then use the .sh scripts from the same folder.
			if(startFile.exists() && catalinaFile.exists()) {
			  startBatchFile = SystemUtils.IS_OS_WINDOWS ? "startup.bat" : "./startup.sh";
			  stopBatchFile = SystemUtils.IS_OS_WINDOWS ? "shutdown.bat" : "./shutdown.sh";
			  // Backslashes become forward slashes so Windows paths can be used in the Ant script.
			  properties.put("commandFolder", commandFolder.getCanonicalPath().replace("\\", "/"));
			} else {
				return false;
			}
			// Ten units in all: three after the properties are set, three after parsing, and done
			// after the target runs.
			monitor.beginTask(command.jobName, 10);
			monitor.setTaskName(new StringBuilder(command.jobName).append(" [").append(new File(commandFolder, startBatchFile).getCanonicalPath()).append("]").toString());
      properties.put("startBatchFile", startBatchFile);
      properties.put("stopBatchFile", stopBatchFile);
      if(browseURL != null) {
        properties.put("checkURL", browseURL.toString());
      }
			Bundle bundle = DeployCore.getDefault().getBundle();
			URL antScriptURL = FileLocator.toFileURL(bundle.getEntry("Scripts/TomcatRunner.xml"));
      File antScriptFile = new File(antScriptURL.getFile());
			Project project = new Project();
      project.init();
      ProjectHelper helper = ProjectHelper.getProjectHelper();
      for (Map.Entry<String, String> prop : properties.entrySet()) {
    		project.setUserProperty(prop.getKey(), prop.getValue());
    	}			  
      project.setUserProperty("ant.file", antScriptFile.getAbsolutePath());
      project.setUserProperty("ant.home", AntCorePlugin.getPlugin().getPreferences().getDefaultAntHome());
      monitor.worked(3);
      helper.parse(project, antScriptFile);
      monitor.worked(3);
      // For example, RESTART with a browse URL runs target "restart.wait", and STOP without one
      // runs "stop".
      String antTask = command.name().toLowerCase();
      if(browseURL != null) antTask += ".wait";
      project.executeTarget(antTask);
			monitor.done();
			return true;
		} catch (Throwable  e) {
			// Any exception, including an Ant build failure, is logged here and turned into false,
			// which run reports as CANCEL_STATUS.
			Logs.logError(e, new StringBuilder("Unable to ").append(command.name().toLowerCase()).append(" Apache Tomcat").toString(), DeployCore.getDefault().getBundle());
			return false;
		}
	}

}
