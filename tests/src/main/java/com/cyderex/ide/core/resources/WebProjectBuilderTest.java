/*
 * Checks that setting the web nature installs exactly one builder, WebProjectBuilder.ID, and that
 * the builder puts problem markers on Groovy scripts under WebContent/WEB-INF. The same broken
 * script is written inside and outside that folder, so only location separates a marked file from
 * an unmarked one. A full build must mark the inner script and leave the outer one alone. After
 * the inner script is mended, an incremental build must remove its markers.
 */
package com.cyderex.ide.core.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The web nature brings its builder, which marks the scripts of WEB-INF that do not compile. */
public class WebProjectBuilderTest {

	/**
	 * Marker type searched with includeSubtypes true, so markers of its subtypes count as well.
	 */
	private static final String PROBLEM = "com.cyderex.ide.core.problem";

	private IProject project;

	@Before
	public void createProject() throws CoreException {
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("webbuilder");
		project.create(null);
		project.open(null);
	}

	@After
	public void deleteProject() throws CoreException {
		project.delete(true, true, null);
	}

	@Test
	public void webNatureAddsBuilderThatMarksBrokenScripts() throws CoreException {
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { "com.cyderex.ide.WebNature" });
		// Unlike the other tests, this call omits AVOID_NATURE_CONFIG, so the nature's
		// configuration runs and adds its builder to the build spec.
		project.setDescription(description, null);

		ICommand[] commands = project.getDescription().getBuildSpec();
		assertEquals(1, commands.length);
		assertEquals(WebProjectBuilder.ID, commands[0].getBuilderName());

		IFolder webInf = project.getFolder("WebContent");
		webInf.create(true, true, null);
		webInf = webInf.getFolder("WEB-INF");
		webInf.create(true, true, null);
		IFile script = webInf.getFile("broken.groovy");
		// The parenthesis is never closed, so the script cannot compile.
		script.create(new ByteArrayInputStream("def x = (1 + \n".getBytes(StandardCharsets.UTF_8)), true, null);
		IFile outside = project.getFile("outside.groovy");
		outside.create(new ByteArrayInputStream("def x = (1 + \n".getBytes(StandardCharsets.UTF_8)), true, null);

		project.build(IncrementalProjectBuilder.FULL_BUILD, null);
		// DEPTH_ZERO counts only markers on the file itself.
		assertTrue("a problem on the broken script", script.findMarkers(PROBLEM, true, IResource.DEPTH_ZERO).length > 0);
		assertEquals("scripts outside WEB-INF are not built", 0,
				outside.findMarkers(PROBLEM, true, IResource.DEPTH_ZERO).length);

		// force is true and keepHistory is false. The change gives the next incremental build a
		// delta for this file.
		script.setContents(new ByteArrayInputStream("def x = (1 + 2)\n".getBytes(StandardCharsets.UTF_8)), true, false, null);
		project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
		IMarker[] markers = script.findMarkers(PROBLEM, true, IResource.DEPTH_ZERO);
		assertEquals("the mended script has no problem left", 0, markers.length);
	}
}
