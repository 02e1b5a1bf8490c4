/*
 * Checks that the CydeRex classpath container resolves to existing library jars. The test turns a
 * new project into a Java project and puts only the container, with a 2 segment appended to its
 * id, on the raw classpath. It then asks JDT for the container, which runs the registered
 * initializer. The project is deleted after the test.
 */
package com.cyderex.ide.ui.buildpath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.junit.After;
import org.junit.Test;

/**
 * A Java project with the CydeRex Library on its build path (mask 2, the common
 * libraries) gets the library jars of the installed commons bundle.
 */
public class CydeRexClasspathContainerInitializerTest {

	private final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("cyderexlib");

	@After
	public void deleteProject() throws Exception {
		project.delete(true, true, null);
	}

	@Test
	public void containerHoldsTheCommonLibraries() throws Exception {
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { JavaCore.NATURE_ID });
		// No flags are passed, so the Java nature's configure step runs and JDT treats the project
		// as a Java project.
		project.setDescription(description, null);
		IJavaProject javaProject = JavaCore.create(project);
		// The container id plus one extra segment. Both the classpath entry and the lookup below
		// use this same full path.
		IPath path = new Path(CydeRexClasspathContainerInitializer.CYDEREX_CONTAINER_ID).append("2");
		javaProject.setRawClasspath(new IClasspathEntry[] { JavaCore.newContainerEntry(path) }, null);

		// The lookup must use the same path as the entry, extra segment included, to reach this
		// container.
		IClasspathContainer container = JavaCore.getClasspathContainer(path, javaProject);
		assertEquals("CydeRex Library", container.getDescription());
		IClasspathEntry[] entries = container.getClasspathEntries();
		// The container must hold at least one entry. Each one has to be a library whose path
		// names an existing file on disk.
		assertTrue(entries.length > 0);
		for (IClasspathEntry entry : entries) {
			assertEquals(IClasspathEntry.CPE_LIBRARY, entry.getEntryKind());
			assertTrue(entry.getPath().toFile().isFile());
		}
	}
}
