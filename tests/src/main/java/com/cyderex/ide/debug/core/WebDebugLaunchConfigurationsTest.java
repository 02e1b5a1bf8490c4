/*
 * Checks how getURLInfo turns a module project into a host, a port and an application name. The
 * module's model names its enterprise project; the port, 8181, comes from that enterprise
 * project's model. The module's .Temp~/.deployPath gives the path "C:\deploy\shop.ear\admin.war",
 * from which the name "shop/admin" results. Once the deploy path file is deleted, the same call
 * must throw a CoreException carrying a fixed message.
 */
package com.cyderex.ide.debug.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.cyderex.ide.debug.core.WebDebugLaunchConfigurations.URLInfo;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Where a debug launch finds a project's web application (host, port, application name). */
public class WebDebugLaunchConfigurationsTest {

	private IProject enterprise;

	private IProject module;

	@Before
	public void createProjects() throws Exception {
		// httpPort 8181 here is what the module's lookup must report.
		enterprise = project("shopent", "com.cyderex.ide.EnterpriseNature", "<EnterpriseProject httpPort=\"8181\"/>");
		module = project("admin", "com.cyderex.ide.ModuleNature", "<Module name=\"admin\" enterpriseProject=\"shopent\"/>");
	}

	@After
	public void deleteProjects() throws Exception {
		enterprise.delete(true, true, null);
		module.delete(true, true, null);
	}

	@Test
	public void aModuleIsServedOnItsEnterpriseProjectsPortUnderEarAndWarNames() throws Exception {
		module.getFolder(".Temp~").create(true, true, null);
		// A Windows-style path. Its shop.ear and admin.war folders match the expected name
		// "shop/admin".
		module.getFile(".Temp~/.deployPath").create(stream("C:\\deploy\\shop.ear\\admin.war"), true, null);

		URLInfo info = WebDebugLaunchConfigurations.getURLInfo("admin");
		assertEquals("localhost", info.host);
		assertEquals(Integer.valueOf(8181), info.port);
		assertEquals("shop/admin", info.applicationName);

		// not generated yet: no deployment information
		module.getFile(".Temp~/.deployPath").delete(true, null);
		try {
			WebDebugLaunchConfigurations.getURLInfo("admin");
			fail("found an application that was never generated");
		} catch (CoreException e) {
			assertEquals("Deployment information not found for project admin: regenerate the project and retry.",
					e.getStatus().getMessage());
		}
	}

	/**
	 * Creates and opens a project, gives it the nature without running the nature's configuration,
	 * and writes the given text as Model.wr.
	 */
	private static IProject project(String name, String nature, String model) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { nature });
		project.setDescription(description, IResource.AVOID_NATURE_CONFIG, null);
		project.getFile("Model.wr").create(stream(model), true, null);
		return project;
	}

	private static ByteArrayInputStream stream(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}
}
