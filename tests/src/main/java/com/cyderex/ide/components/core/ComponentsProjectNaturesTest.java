/*
 * Checks the components core against a real workspace project named "Rules Project". Each test
 * creates it with chosen nature ids, asks ComponentsProjectType and ComponentsCore what they
 * derive from it, and the @After method deletes it so the next test can create it again. Nature
 * ids are set only after create and open, because the project's description can be read and
 * changed only once it is open.
 */
package com.cyderex.ide.components.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Collections;

import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.ide.components.core.model.validation.IValidationRule;
import com.cyderex.ide.components.core.resources.ComponentsNature;
import com.cyderex.ide.components.core.resources.MobileComponentsNature;
import com.cyderex.ide.components.core.resources.WebComponentsNature;
import com.google.common.base.Charsets;
import com.google.common.collect.Iterables;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.junit.After;
import org.junit.Test;

/**
 * Each components nature id marks a project as a components project of its type, which
 * the components model then lists; a legacy components project's class-path output folder
 * (only once it exists on disk) and the place of a generated service file; a project's rule
 * files whose root is not a rule are skipped.
 */
public class ComponentsProjectNaturesTest {

	/**
	 * One handle serves every test; create fails on an existing project, so a test that creates it
	 * twice must delete it in between.
	 */
	private final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("Rules Project");

	@After
	public void deleteProject() throws CoreException {
		project.delete(true, true, null);
	}

	private void create(String... natureIds) throws CoreException {
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(natureIds);
		project.setDescription(description, null);
	}

	private IComponentsProject modelProject(ComponentsProjectType type) {
		// Looks the project up by its name among a one-element candidate set, for the given type.
		return ComponentsCore.getDefault().findProject(project.getName(), Collections.singleton(project), type);
	}

	@Test
	public void eachNatureMarksAComponentsProjectOfItsType() throws CoreException {
		String[] natures = { ComponentsNature.ID, WebComponentsNature.ID, MobileComponentsNature.ID };
		// Paired with natures by index: the legacy ComponentsNature gives WEB_OLD, and the web and
		// mobile natures give WEB and MOBILE.
		ComponentsProjectType[] types = { ComponentsProjectType.WEB_OLD, ComponentsProjectType.WEB, ComponentsProjectType.MOBILE };
		for (int i = 0; i < natures.length; i++) {
			create(natures[i]);
			assertTrue(natures[i], project.hasNature(natures[i]));
			assertEquals(types[i], ComponentsProjectType.getByComponentsProject(project));
			assertEquals(project, modelProject(types[i]).getWorkspaceProject());
			// Deleted at the end of each round so that the next round's create does not meet an
			// existing project.
			project.delete(true, true, null);
		}
	}

	@Test
	public void legacyProjectGivesItsOutputFolderOnceBuiltAndItsServiceFile() throws CoreException {
		create(JavaCore.NATURE_ID, ComponentsNature.ID);
		IJavaProject javaProject = JavaCore.create(project);
		// Source folder src and output folder bin; the delete below then removes bin, so the state
		// before a build is checked first.
		javaProject.setRawClasspath(new IClasspathEntry[] { JavaCore.newSourceEntry(project.getFullPath().append("src")) },
				project.getFullPath().append("bin"), null);
		IComponentsProject components = modelProject(ComponentsProjectType.WEB_OLD);
		project.getFolder("bin").delete(true, null);
		assertTrue("no output folder yet", ComponentsCore.getClassPathFiles(components).isEmpty());
		project.getFolder("bin").create(true, true, null);
		assertEquals(Collections.singletonList(new File(project.getFolder("bin").getLocation().toOSString())),
				ComponentsCore.getClassPathFiles(components));

		// "zip code" plus "ValidationRuleService" gives ZipCodeValidationRuleService, in package
		// rulesproject, the project name lower-cased without its space; the file sits under src
		// with a .js extension.
		ComponentsCore.ServiceInfo service = new ComponentsCore.ServiceInfo("zip code", project, "ValidationRuleService");
		assertEquals("rulesproject.ZipCodeValidationRuleService", service.fullName);
		assertEquals(project.getFile("src/rulesproject/ZipCodeValidationRuleService.js"), service.serviceFile);
	}

	@Test
	public void ruleFileWhoseRootIsAnotherElementIsSkipped() throws CoreException {
		project.create(null);
		project.open(null);
		// ZipCode's root is a ValidationRule but Item's root is a SubElement, so only ZipCode is
		// expected to become a rule.
		write("ValidationRules/ZipCode/ValidationRule.xml", "<ValidationRule type=\"object\"/>");
		write("ValidationRules/Item/ValidationRule.xml", "<SubElement elementName=\"Item\"/>");
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { WebComponentsNature.ID });
		project.setDescription(description, null);

		// getOnlyElement fails on zero or several rules, so the Item file being skipped is checked
		// too.
		IValidationRule rule = Iterables.getOnlyElement(modelProject(ComponentsProjectType.WEB).getValidationRules());
		assertEquals(project.getFolder("ValidationRules/ZipCode"), rule.getWorkspaceFolder());
	}

	private void write(String path, String xml) throws CoreException {
		IFile file = project.getFile(path);
		// Parent folders are created first, because IFile.create fails when they are missing.
		Workspaces.createFolders(file, null);
		file.create(new ByteArrayInputStream(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes(Charsets.UTF_8)), true, null);
	}
}
