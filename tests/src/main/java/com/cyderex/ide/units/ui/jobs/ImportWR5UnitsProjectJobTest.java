/*
 * Imports a folder on disk as a workspace project by running ImportWR5UnitsProjectJob to
 * completion, then checks the copied descriptor, the project type, the natures, and that a repeat
 * import fails. The project handle and the temporary folder are fields, so cleanUp can remove both
 * after the test whether it passed or not.
 */
package com.cyderex.ide.units.ui.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.cyderex.ide.components.core.ComponentsProjectType;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.junit.After;
import org.junit.Test;

/**
 * A 5.x components project folder from disk is copied into a new workspace project that
 * gets the legacy components, Java and plug-in natures; a second import under the same name fails.
 */
public class ImportWR5UnitsProjectJobTest {

	/**
	 * This is only a handle. The project exists once the job has made it, and cleanUp deletes it
	 * together with its contents on disk.
	 */
	private final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("OldUnits");
	private File dir;

	@After
	public void cleanUp() throws Exception {
		project.delete(true, true, null);
		FileUtils.deleteQuietly(dir);
	}

	private ImportWR5UnitsProjectJob importFolder() throws InterruptedException {
		ImportWR5UnitsProjectJob job = new ImportWR5UnitsProjectJob("Import", project.getName(), dir);
		// join blocks until the job has finished, so getResult is set when the caller reads it. A
		// job that has not finished yet has a null result.
		job.schedule();
		job.join();
		return job;
	}

	@Test
	public void folderBecomesALegacyComponentsProject() throws Exception {
		dir = Files.createTempDirectory("OldUnits").toFile();
		File descriptor = new File(dir, "Components/Clock/Component.xml");
		descriptor.getParentFile().mkdirs();
		Files.write(descriptor.toPath(), "<Component id=\"Clock\"/>".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, ".project").toPath(), "<projectDescription/>".getBytes(StandardCharsets.UTF_8));

		assertTrue(importFolder().getResult().isOK());
		assertTrue(project.getFile("Components/Clock/Component.xml").exists());
		assertEquals(ComponentsProjectType.WEB_OLD, ComponentsProjectType.getByComponentsProject(project));
		assertTrue(project.hasNature("org.eclipse.jdt.core.javanature"));
		assertTrue(project.hasNature("org.eclipse.pde.PluginNature"));

		assertFalse("the project is there already", importFolder().getResult().isOK());
	}
}
