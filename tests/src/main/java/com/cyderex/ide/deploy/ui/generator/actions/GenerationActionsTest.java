/*
 * Sets up a web-nature project, a temporary webapps folder bound to the webapps_loc variable, and
 * a deploy listener. It then runs GenerateLogicAndLayoutAction on a page element read from the
 * project's model, and checks the listener's outcome and the generated HTML file. setUp must
 * finish before the test creates Model.wr. tearDown undoes each step: it closes leftover dialogs,
 * removes the listener and restores the saved variables. It also unregisters the model before
 * deleting the project, then removes the temporary folder.
 */
package com.cyderex.ide.deploy.ui.generator.actions;

import static com.cyderex.ide.deploy.DeployTests.CLOSE_DIALOGS;
import static com.cyderex.ide.deploy.DeployTests.acceptLicence;
import static com.cyderex.ide.deploy.DeployTests.clearLicence;
import static com.cyderex.ide.deploy.DeployTests.launchAndWait;
import static com.cyderex.ide.deploy.DeployTests.storeVariables;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.ide.core.WRVariablesUtils;
import com.cyderex.ide.deploy.DeployTests.Recorder;
import com.cyderex.ide.deploy.core.DeployCore;

/**
 * Through DeployHelper.generate, "Generate Logic and Layout" on a page selected in the
 * model generates the application into the webapps folder.
 */
public class GenerationActionsTest {

	private final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("genshop");
	/**
	 * The map storeVariables returns when webapps_loc is set; tearDown hands it back to
	 * WRVariablesUtils.storeVariables.
	 */
	private Map<String, String> savedVariables;
	private File webapps;

	/**
	 * Registered with DeployCore in setUp and removed in tearDown; the test passes it to
	 * launchAndWait and reads its outcome field afterwards.
	 */
	private final Recorder listener = new Recorder(false);

	/** Reading the model is behind the licence: the state an accepted licence leaves. */
	@Before
	public void setUp() throws Exception {
		acceptLicence();
		webapps = Files.createTempDirectory("webapps").toFile();
		savedVariables = storeVariables("webapps_loc", webapps.getPath());
		DeployCore.getDefault().addDeployListener(listener);
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { "com.cyderex.ide.wrprojectnature" });
		// AVOID_NATURE_CONFIG sets the nature id without running the nature's configure step.
		project.setDescription(description, IResource.AVOID_NATURE_CONFIG, null);
	}

	@After
	public void tearDown() throws Exception {
		CLOSE_DIALOGS.run();
		DeployCore.getDefault().removeDeployListener(listener);
		WRVariablesUtils.storeVariables(savedVariables);
		MFPlugin.getDefault().unregisterModel(project.getFile("Model.wr"));
		project.delete(true, true, null);
		FileUtils.deleteQuietly(webapps);
		clearLicence();
	}

	@Test
	public void generatesTheSelectedPage() throws Exception {
		String model = "<WebProject id='prj' name='Shop'><ServiceDataProviders id='sdp'/><DomainModel id='dm'/><WebModel id='wm'>"
				+ "<SiteView id='sv1' name='Public'><Page id='sv1#page1' name='Home'/></SiteView></WebModel></WebProject>";
		IFile modelFile = project.getFile("Model.wr");
		modelFile.create(new ByteArrayInputStream(model.getBytes(StandardCharsets.UTF_8)), true, null);
		GenerateLogicAndLayoutAction action = new GenerateLogicAndLayoutAction();
		// The page is looked up by its id sv1#page1 in the model read from the file; the output
		// checked below, sv1_page1.html, has the '#' of that id as '_'.
		action.setSelection(new StructuredSelection(MFPlugin.getModelOrCreate(modelFile, "webml").getElementById("sv1#page1")));
		assertTrue(action.isEnabled());

		// The action runs through launchAndWait with the recorder, so its outcome can be read once
		// the call returns.
		launchAndWait(listener, () -> action.run());

		assertEquals("done", listener.outcome);
		assertTrue(new File(webapps, "genshop/sv1_page1.html").isFile());
	}
}
