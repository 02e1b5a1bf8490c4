/*
 * Exports the deployment plans of a model held in a single Model.wr file, then checks the task
 * list stored in the result. Setup puts the licence state in place first, then creates a project
 * with the web project nature and a model with one deployment configuration and one plan of two
 * tasks. Teardown reverses this: it unregisters the model, deletes the project and clears the
 * licence state. The test exports once with OVERWRITE, reads the tasks back by numbered attribute
 * keys, then exports a second time with SKIP.
 */
package com.cyderex.ide.deploy.core;

import static com.cyderex.ide.deploy.DeployTests.acceptLicence;
import static com.cyderex.ide.deploy.DeployTests.clearLicence;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.ide.deploy.core.launching.DeployLaunchAttribute;
import com.cyderex.ide.deploy.ui.DeployUI;

/**
 * Through the API the model converter calls, the deployment configurations and plans of
 * an older model become Deploy/*.launch files with the plan's tasks; SKIP leaves an existing one alone.
 */
public class DeployExportTest {

	/**
	 * JUnit creates a new instance for each test, so every test gets its own handle to the same
	 * project name.
	 */
	private final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("exportshop");

	/** Reading the model is behind the licence: the state an accepted licence leaves. */
	@Before
	public void setUp() throws Exception {
		// The licence state is set before any model is read; tearDown clears it only after the
		// model is unregistered and the project deleted.
		acceptLicence();
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { "com.cyderex.ide.wrprojectnature" });
		project.setDescription(description, IResource.AVOID_NATURE_CONFIG, null);
		// The first task refers to the deployment configuration dc1 by id; the second carries only
		// a file name.
		String model = "<WebProject id='prj' name='Shop'><DomainModel id='dm'/><WebModel id='wm'/>"
				+ "<DeploymentConfiguration id='dc1' name='Production'/>"
				+ "<DeploymentPlan id='dp1' name='Release'>"
				+ "<DeploymentTask id='t1' type='Generate Web Application' deploymentConfiguration='dc1'/>"
				+ "<DeploymentTask id='t2' type='WAR' fileName='shop.war'/></DeploymentPlan></WebProject>";
		project.getFile("Model.wr").create(new ByteArrayInputStream(model.getBytes(StandardCharsets.UTF_8)), true, null);
	}

	@After
	public void tearDown() throws Exception {
		// Drops whatever model is held for Model.wr before the project and its files are deleted.
		MFPlugin.getDefault().unregisterModel(project.getFile("Model.wr"));
		project.delete(true, true, null);
		clearLicence();
	}

	@Test
	public void planBecomesALaunchFile() throws Exception {
		Collection<ILaunchConfiguration> exported = DeployUI.exportDeployLaunchConfigurations(project, "OVERWRITE");

		// One plan in the model gives exactly one configuration.
		assertEquals(1, exported.size());
		ILaunchConfiguration configuration = exported.iterator().next();
		// The launch file is stored in the project's Deploy folder.
		assertEquals(project.getFolder("Deploy"), configuration.getFile().getParent());
		// Each task is stored as a map under the tasks key plus .task and an index.
		String key = DeployLaunchAttribute.TASKS.getKey() + ".task";
		List<String> types = new ArrayList<String>();
		// Reads index 0, 1 and so on until an index is missing, so a gap in the numbering would
		// end the list early.
		for (int i = 0; configuration.getAttribute(key + i, (Map<String, String>) null) != null; i++) {
			types.add(configuration.getAttribute(key + i, (Map<String, String>) null).get("type"));
		}
		// Only membership is checked, so the order in which the tasks were stored does not matter.
		assertTrue(String.valueOf(types), types.contains("Generate Web Application") && types.contains("WAR"));
		// The second export finds the file the first one wrote and, under SKIP, returns an empty
		// collection.
		assertTrue("SKIP keeps the existing file", DeployUI.exportDeployLaunchConfigurations(project, "SKIP").isEmpty());
	}
}
