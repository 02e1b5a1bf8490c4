/*
 * Checks that importing an old CydeRex 5 project folder works, by calling ImportWR5ProjectJob on a
 * prepared folder and inspecting the result. The test first creates and opens the "wr5referenced"
 * project. It then writes a temporary folder holding a .project that references it, a "deploy"
 * folder and a Model.wr. After the job runs, it checks the resulting workspace project. cleanUp
 * deletes both projects and the folder after each test, so the fixed names can be created again on
 * the next run.
 */
package com.cyderex.ide.ui.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.After;
import org.junit.Test;

/**
 * A project folder of CydeRex 5 imported into the workspace gets the old web project
 * nature, keeps its project references and its "deploy" folder is renamed "Deploy".
 */
public class ImportWR5ProjectJobTest {

	/**
	 * Set by the test and deleted in cleanUp; FileUtils.deleteQuietly accepts null, so a test that
	 * fails before creating the folder still cleans up.
	 */
	private File source;

	@After
	public void cleanUp() throws Exception {
		for (String name : new String[] { "wr5import", "wr5referenced" }) {
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
			// Only projects the test got as far as creating are deleted.
			if (project.exists()) {
				project.delete(true, true, null);
			}
		}
		FileUtils.deleteQuietly(source);
	}

	@Test
	public void importsTheFolderAsAnOldWebProject() throws Exception {
		IProject referenced = ResourcesPlugin.getWorkspace().getRoot().getProject("wr5referenced");
		// Created and opened before the import, so the name in .project resolves to a project that
		// exists in the workspace.
		referenced.create(null);
		referenced.open(null);
		source = Files.createTempDirectory("wr5").toFile();
		FileUtils.write(new File(source, ".project"), "<projectDescription><name>old</name><projects>"
				+ "<project>wr5referenced</project></projects></projectDescription>", StandardCharsets.UTF_8);
		FileUtils.write(new File(source, "deploy/app.properties"), "a=b", StandardCharsets.UTF_8);
		FileUtils.write(new File(source, "Model.wr"), "<WebProject/>", StandardCharsets.UTF_8);

		ImportWR5ProjectJob job = new ImportWR5ProjectJob("Importing Project", "wr5import", source);
		// Run directly on the test thread rather than scheduled, so the status is known as soon as
		// the call returns.
		assertTrue(job.runInWorkspace(new NullProgressMonitor()).isOK());

		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("wr5import");
		assertTrue(project.hasNature("com.cyderex.ide.wrprojectnature"));
		assertArrayEquals(new IProject[] { referenced }, project.getDescription().getReferencedProjects());
		assertTrue(project.getFile("Model.wr").exists());
		// members() reads the workspace tree, so a rename done on disk shows only after this
		// refresh.
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		assertTrue(exactName(project, "Deploy"));
		assertTrue(project.getFile("Deploy/app.properties").exists());
	}

	/**
	 * Names are compared exactly, so a folder still called "deploy" does not count as "Deploy".
	 */
	private static boolean exactName(IProject project, String name) throws CoreException {
		for (IResource member : project.members()) {
			if (member.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}
}
