/*
 * Builds deployment plans from numbered task maps stored on a launch configuration and checks what
 * JobsFactory.create makes of them. Each test gets a fresh "deployplan" project and a local launch
 * configuration from the before-method, and wraps both in a DeployContext through context(). One
 * test runs the single job it gets back and inspects the WAR written beside the output folder. The
 * other two expect create itself to throw a CoreException that names the task at fault. The
 * after-method deletes the project, so the next test can create it again under the same name.
 */
package com.cyderex.ide.deploy.core.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.cyderex.ide.deploy.core.DeployContext;
import com.cyderex.ide.deploy.core.launching.DeployLaunchAttribute;

/** A deployment plan becomes its jobs, and its WAR task packs the output folder. */
public class JobsFactoryTest {

	/**
	 * Task keys are this prefix plus an index, so TASK + 0 gives the key ending in ".task0"; the
	 * indices 0, 1 and 3 used below leave index 2 empty.
	 */
	private static final String TASK = DeployLaunchAttribute.TASKS.getKey() + ".task";

	private IProject project;
	private ILaunchConfigurationWorkingCopy configuration;

	@Before
	public void createProject() throws CoreException {
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("deployplan");
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { "com.cyderex.ide.wrprojectnature" });
		// AVOID_NATURE_CONFIG records the nature id on the project without running the nature's
		// configure step.
		project.setDescription(description, IResource.AVOID_NATURE_CONFIG, null);
		// This working copy is never saved here; the tests only set attributes on it and hand it
		// to the context.
		configuration = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType("com.cyderex.ide.deploy.core.LocalLaunchConfigurationType").newInstance(null, "plan");
	}

	@After
	public void deleteProject() throws CoreException {
		// The first flag deletes the project's content on disk too, and the second forces deletion
		// even if resources are out of sync with the file system.
		project.delete(true, true, null);
	}

	private DeployContext context(File output) throws CoreException {
		DeployContext context = new DeployContext(project, false);
		context.setLaunchConfiguration(configuration);
		context.setOutputFolder(output);
		return context;
	}

	private static Map<String, String> task(String type) {
		Map<String, String> task = new HashMap<String, String>();
		task.put("type", type);
		return task;
	}

	@Test
	public void planRunsItsTasksUpToTheFirstGap() throws Exception {
		// The output folder is "app" inside a fresh temp folder, so the WAR written into its
		// parent lands in that temp folder and not in a shared one.
		File output = new File(Files.createTempDirectory("deploy").toFile(), "app");
		new File(output, "WEB-INF").mkdirs();
		Files.write(new File(output, "index.html").toPath(), "<html/>".getBytes("UTF-8"));
		Map<String, String> war = task("WAR");
		// The name uses the project_name variable, so with the project "deployplan" it resolves to
		// deployplan.war, the archive opened below.
		war.put("fileName", "${project_name}.war");
		configuration.setAttribute(TASK + 0, task("Synchronize Databases"));
		configuration.setAttribute(TASK + 1, war);
		configuration.setAttribute(TASK + 3, task("Clear Deployment Folder"));

		List<Job> jobs = JobsFactory.create(context(output), false);
		// the databases are synchronized while the environment is prepared, not as a job; task3 follows a gap
		assertEquals(1, jobs.size());
		Job job = jobs.get(0);
		// The job is scheduled and then joined, so the result and the archive are checked only
		// after it has finished.
		job.schedule();
		job.join();
		assertTrue(String.valueOf(job.getResult()), job.getResult().isOK());
		try (ZipFile archive = new ZipFile(new File(output.getParentFile(), "deployplan.war"))) {
			assertTrue(archive.getEntry("index.html") != null);
		}
		// The folder the WAR was packed from still exists after the job has run.
		assertTrue("deleteDeploymentFolder was not set", output.isDirectory());
	}

	@Test
	public void unknownTaskTypeFailsThePlan() throws Exception {
		configuration.setAttribute(TASK + 0, task("Deploy to the moon"));
		try {
			// create throws here, before any job exists, and the message must carry the unknown
			// type name.
			JobsFactory.create(context(new File("unused")), false);
			fail("an unknown task type must fail the plan");
		} catch (CoreException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Deploy to the moon"));
		}
	}

	@Test
	public void taskThatCannotBeConfiguredFailsThePlan() throws Exception {
		Map<String, String> documentation = task("Generate Documentation");
		// Only a format is given, and no target path; that gap is what must make the task fail to
		// configure.
		documentation.put("docFormat", "PDF");
		configuration.setAttribute(TASK + 0, documentation);
		try {
			JobsFactory.create(context(new File("unused")), false);
			fail("a documentation task without a target path must fail the plan");
		} catch (CoreException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Generate Documentation"));
		}
	}
}
