/*
 * Follows the same path for the older web project type, whose creation operation also takes a
 * fully qualified Java class name. The operation must write that class as a source file under src,
 * at the path of its package, and the logic template must reference it. The test then polls the
 * model for the rule and asks the UI plugin for its image. That image must not be the shared
 * default validation-rule icon. As in the newer test, the project is created before and deleted
 * after each test.
 */
package com.cyderex.ide.components.ui.operations;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.Scanner;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.graphics.Image;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.cyderex.ide.components.core.ComponentProjectSearchingFilter;
import com.cyderex.ide.components.core.ComponentsCore;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.components.core.model.validation.ValidationSearchCriteria;
import com.cyderex.ide.components.core.model.validation.IValidationRule;
import com.cyderex.ide.components.ui.ComponentsUI;
import com.cyderex.ide.components.ui.graphics.ValidationImage;

/**
 * A legacy validation rule backed by a Java service class, and the rule's own
 * 16 px icon, which is what the UI shows for it.
 */
public class LegacyValidationRuleOperationTest {

	/**
	 * Created in createProject with only the old web nature id, and deleted with its contents in
	 * deleteProject.
	 */
	private IProject project;

	@Before
	public void createProject() throws CoreException {
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("LegacyRules");
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { ComponentsProjectType.WEB_OLD.projectNatureId });
		project.setDescription(description, IResource.AVOID_NATURE_CONFIG, null);
	}

	@After
	public void deleteProject() throws CoreException {
		project.delete(true, true, null);
	}

	@Test
	public void createsJavaServiceAndRuleWithItsIcon() throws Exception {
		// The qualified name splits into the package com.acme.rules and the class CheckVatService,
		// which gives the path src/com/acme/rules/CheckVatService.java checked below.
		new CreateWebValidationRuleOperationOld(project, "CheckVat", IValidationRule.Type.Value.OBJECT,
				"com.acme.rules.CheckVatService").run(null);

		assertTrue(read(project.getFile("ValidationRules/CheckVat/Logic/Logic.template")).contains("com.acme.rules.CheckVatService"));
		String service = read(project.getFile("src/com/acme/rules/CheckVatService.java"));
		// The file text is the failure message, so a failed check shows the generated source.
		assertTrue(service, service.contains("package com.acme.rules;"));
		assertTrue(service, service.contains("CheckVatService"));

		ValidationSearchCriteria criteria = new ValidationSearchCriteria.Builder(
				ComponentProjectSearchingFilter.of(ComponentsProjectType.WEB_OLD, new IProject[] { project })).build();
		IValidationRule rule = null;
		// Same bounded wait as in the newer test: up to 50 tries 100 ms apart, because the rule
		// may not be in the model as soon as the operation returns.
		for (int i = 0; i < 50 && rule == null; i++) {
			rule = ComponentsCore.getDefault().findValidationRule("CheckVat", criteria);
			if (rule == null) {
				Thread.sleep(100);
			}
		}
		assertNotNull(rule);
		// The image is asked for through the UI plugin, from the rule the model found, rather than
		// from the file on disk.
		Image image = ComponentsUI.getDefault().getImage(rule);
		assertNotNull(image);
		// The check compares identity only, so any image instance other than the shared default
		// icon passes.
		assertNotSame("the rule's Images/16.png, not the default icon", ValidationImage.VALIDATION_RULE.get(), image);
	}

	private static String read(IFile file) throws CoreException {
		// Whole-file read, as in the other test: every byte decodes under ISO-8859-1, and an empty
		// file makes next() throw.
		try (InputStream in = file.getContents(); Scanner scanner = new Scanner(in, "ISO-8859-1")) {
			return scanner.useDelimiter("\\A").next();
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
