/*
 * Checks the Connect tab of a web debug launch configuration against a workspace project that is
 * created before each test and deleted after it. A working copy of the launch configuration
 * carries the connection attributes. After each change the test calls initializeFrom again so the
 * tab's controls pick up the new values, then reads isValid and getErrorMessage. The test moves
 * from an out-of-range port, to a debug port that is not a number, to a valid set that
 * performApply writes back, and last to a project whose natures have been taken away.
 */
package com.cyderex.ide.debug.ui.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyderex.ide.debug.core.WebDebugLaunchConfigurations;
import com.cyderex.ide.debug.core.WebDebugLaunchConfigurations.Constants;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The Connect tab of a web debug configuration: which projects and connection values it accepts. */
public class WebDebugMainTabTest {

	/**
	 * Workspace project named tab; the configuration's project attribute points at it by that
	 * name.
	 */
	private IProject project;

	/**
	 * Parent of the tab's controls; tearDown disposes it before the project is deleted.
	 */
	private Shell shell;

	@Before
	public void createProject() throws Exception {
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("tab");
		// The project must be open before getDescription can read it.
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { "com.cyderex.ide.DataServiceNature" });
		// AVOID_NATURE_CONFIG records the nature id without running the nature's configure step.
		project.setDescription(description, IResource.AVOID_NATURE_CONFIG, null);
		shell = new Shell();
	}

	@After
	public void deleteProject() throws Exception {
		shell.dispose();
		// Force plus content deletion also removes the files on disk, so the next test can create
		// the same name again.
		project.delete(true, true, null);
	}

	@Test
	public void acceptsSupportedProjectsAndPortsUpTo65535() throws Exception {
		// A null container makes the working copy a local configuration, not a file inside the
		// project.
		ILaunchConfigurationWorkingCopy configuration = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType(WebDebugLaunchConfigurations.ID_WEB_LAUNCH_CONFIGURATION_TYPE).newInstance(null, "tab");
		configuration.setAttribute(Constants.WEB_PROJECT.key, "tab");
		// The flag is stored as the string true; the applied copy is checked later to carry the
		// same string.
		configuration.setAttribute(Constants.USE_CUSTOM_PROPERTIES.key, "true");
		configuration.setAttribute(Constants.WEB_APPLICATION_HOST.key, "localhost");
		// 65536 is one more than the largest TCP port, so the tab must refuse it.
		configuration.setAttribute(Constants.WEB_APPLICATION_PORT.key, "65536");
		configuration.setAttribute(Constants.WEB_APPLICATION_NAME.key, "tabapp");
		WebDebugMainTab tab = new WebDebugMainTab();
		tab.createControl(shell);

		// initializeFrom copies the attributes into the controls; isValid is then asked about the
		// same configuration.
		tab.initializeFrom(configuration);
		assertFalse(tab.isValid(configuration));
		assertEquals("Specified custom connection port is invalid", tab.getErrorMessage());

		// 65535, the top of the port range, passes, so the next error comes from the debug port,
		// which is not a number.
		configuration.setAttribute(Constants.WEB_APPLICATION_PORT.key, "65535");
		configuration.setAttribute(Constants.WEB_APPLICATION_PREFERRED_DEBUG_PORT.key, "x");
		tab.initializeFrom(configuration);
		assertFalse(tab.isValid(configuration));
		assertEquals("Specified custom connection debug port is invalid", tab.getErrorMessage());

		configuration.setAttribute(Constants.WEB_APPLICATION_PREFERRED_DEBUG_PORT.key, "9000");
		// With both ports valid, no error message remains: null is expected, not an empty string.
		tab.initializeFrom(configuration);
		assertTrue(tab.isValid(configuration));
		assertNull(tab.getErrorMessage());
		// A second working copy receives the tab's values, so the checks below test what
		// performApply writes rather than what the test set.
		ILaunchConfigurationWorkingCopy applied = configuration.getWorkingCopy();
		tab.performApply(applied);
		assertEquals("9000", applied.getAttribute(Constants.WEB_APPLICATION_PREFERRED_DEBUG_PORT.key, ""));
		assertEquals("true", applied.getAttribute(Constants.USE_CUSTOM_PROPERTIES.key, ""));

		// a project without a web nature is refused
		IProjectDescription description = project.getDescription();
		// An empty nature list removes the project's only nature, while the project still exists
		// and stays open.
		description.setNatureIds(new String[0]);
		project.setDescription(description, IResource.AVOID_NATURE_CONFIG, null);
		// The tab reads the project again; the same configuration, with valid ports, now fails on
		// the project alone.
		tab.initializeFrom(configuration);
		assertFalse(tab.isValid(configuration));
		assertEquals("Specified project is invalid", tab.getErrorMessage());
	}
}
