/*
 * Checks what the nature queries report for one project in the running workspace. The project
 * "natures" is created bare and opened before the test, and deleted afterwards. Without natures,
 * no generic nature is reported. With the mobile nature id listed before the generic web one, the
 * generic query returns the web id, the project counts as mobile, and the supported style nature
 * is the style nature id. Once the project is closed, no generic nature is reported and it no
 * longer counts as a generic project.
 */
package com.cyderex.ide.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The nature groups (web, mobile, enterprise members; labels, style nature), on a project of the running workspace. */
public class CydeRexNaturesTest {

	private IProject project;

	@Before
	public void createProject() throws CoreException {
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("natures");
		project.create(null);
		project.open(null);
	}

	@After
	public void deleteProject() throws CoreException {
		project.delete(true, true, null);
	}

	@Test
	public void firstListedNatureWinsAndClosedProjectHasNone() throws CoreException {
		// A new project has no natures yet, so no generic nature is found.
		assertNull(CydeRexNatures.getGenericWRNature(project));

		IProjectDescription description = project.getDescription();
		// The mobile id is listed first and the generic web id second; the generic query below
		// still returns the web id.
		description.setNatureIds(new String[] { "com.cyderex.ide.MobileNature", "com.cyderex.ide.wrprojectnature" });
		// the natures are set as ids only: their classes are not what is tested here
		project.setDescription(description, IResource.AVOID_NATURE_CONFIG, null);
		assertEquals("com.cyderex.ide.wrprojectnature", CydeRexNatures.getGenericWRNature(project));
		assertTrue(CydeRexNatures.isGenericMobileProject(project));
		// Expected here is the style nature id for a project with these two nature ids.
		assertEquals("com.cyderex.ide.styles.wrstylenature", CydeRexNatures.getSupportedStyleProjectNature(project));

		// Closing the project hides its description, so both queries then give null and false.
		project.close(null);
		assertNull(CydeRexNatures.getGenericWRNature(project));
		assertFalse(CydeRexNatures.isGenericWRProject(project));
	}
}
