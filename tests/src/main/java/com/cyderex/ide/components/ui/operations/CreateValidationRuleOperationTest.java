/*
 * Runs the web validation-rule creation operation on a new project that carries only the web
 * components nature, then checks the generated files on disk and the rule as the components model
 * reports it. createProject makes and opens "WebRules" before each test, and deleteProject removes
 * it with its contents afterwards, so each run starts from an empty project. The read helper feeds
 * the content checks. The service file must name the generated service class, and the logic
 * template must reference that service's full name. A polling loop then waits until the model can
 * find the rule by name.
 */
package com.cyderex.ide.components.ui.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cyderex.ide.components.core.ComponentProjectSearchingFilter;
import com.cyderex.ide.components.core.ComponentsCore;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.components.core.model.validation.IValidationRule;
import com.cyderex.ide.components.core.model.validation.ValidationSearchCriteria;

import java.io.InputStream;
import java.util.Scanner;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A new validation rule in a web components project, from the bundled templates, and
 * the components model picking the new rule up from the workspace and finding it by name.
 */
public class CreateValidationRuleOperationTest {

	/**
	 * Set by createProject and deleted by deleteProject; the name is fixed, so creating it fails
	 * while a project of that name is still in the workspace.
	 */
	private IProject project;

	@Before
	public void createProject() throws CoreException {
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("WebRules");
		// The project must be opened after it is created, because a closed project's description
		// cannot be read or set.
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { ComponentsProjectType.WEB.projectNatureId });
		// the nature id is what marks a components project; its builder is not what is tested here
		project.setDescription(description, IResource.AVOID_NATURE_CONFIG, null);
	}

	@After
	public void deleteProject() throws CoreException {
		project.delete(true, true, null);
	}

	@Test
	public void createsRuleFilesAndModelFindsIt() throws Exception {
		// run is given a null monitor, and the assertions below run right after it returns, so
		// they expect every file to be written by then.
		new CreateWebValidationRuleOperation(project, "CheckCode", IValidationRule.Type.Value.SINGLE_PROPERTY).run(null);

		IFile xml = project.getFile("ValidationRules/CheckCode/ValidationRule.xml");
		assertTrue(xml.exists());
		assertTrue(project.getFile("ValidationRules/CheckCode/Layout/Bundle.xml").exists());
		assertTrue(project.getFile("ValidationRules/CheckCode/Images/16.png").exists());
		// Built from the rule name, the project and a suffix; for "CheckCode" the checks expect a
		// class named CheckCodeValidationRuleService in the service file.
		ComponentsCore.ServiceInfo service = new ComponentsCore.ServiceInfo("CheckCode", project, "ValidationRuleService");
		assertTrue(service.serviceFile.exists());
		assertTrue(read(service.serviceFile).contains("CheckCodeValidationRuleService"));
		// The logic template must hold the service's full name, which is what ties the rule to its
		// service.
		assertTrue(read(project.getFile("ValidationRules/CheckCode/Logic/Logic.template")).contains(service.fullName));

		ValidationSearchCriteria criteria = new ValidationSearchCriteria.Builder(
				ComponentProjectSearchingFilter.of(ComponentsProjectType.WEB, new IProject[] { project })).build();
		IValidationRule rule = null;
		// Polls at most 50 times with 100 ms pauses (about 5 s) because the model may not know the
		// new rule when run returns; it stops at the first non-null result.
		for (int i = 0; i < 50 && rule == null; i++) {
			rule = ComponentsCore.getDefault().findValidationRule("CheckCode", criteria);
			if (rule == null) {
				Thread.sleep(100);
			}
		}
		assertNotNull(rule);
		assertEquals(IValidationRule.Type.Value.SINGLE_PROPERTY.get(), rule.getType());
		assertEquals(project.getFolder("ValidationRules/CheckCode"), rule.getWorkspaceFolder());
	}

	private static String read(IFile file) throws CoreException {
		// ISO-8859-1 maps every byte to one char, so any content decodes; with the "\A" delimiter
		// next() returns the whole text, and an empty file makes next() throw
		// NoSuchElementException.
		try (InputStream in = file.getContents(); Scanner scanner = new Scanner(in, "ISO-8859-1")) {
			return scanner.useDelimiter("\\A").next();
		} catch (java.io.IOException e) {
			// Only an IOException from closing the stream or scanner arrives here; a CoreException
			// from getContents passes straight to the caller.
			throw new IllegalStateException(e);
		}
	}
}
