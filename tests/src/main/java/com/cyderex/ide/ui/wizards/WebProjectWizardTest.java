package com.cyderex.ide.ui.wizards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyderex.ide.model.WebMLModelConverter;

import java.io.InputStream;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.junit.After;
import org.junit.Test;

/**
 * A new web project made by the New Web Project wizard has the web nature and builder
 * and a Model.wr from the bundled template, with the model control code and the locale.
 */
public class WebProjectWizardTest {

	private final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("newweb");

	@After
	public void deleteProject() throws Exception {
		if (project.exists()) {
			project.delete(true, true, null);
		}
	}

	@Test
	public void createsTheProjectFromTheTemplate() throws Exception {
		WebProjectWizard.createProject(project, null, null, new NullProgressMonitor());

		assertTrue(project.hasNature("com.cyderex.ide.WebNature"));
		assertEquals("com.cyderex.ide.core.webprojectbuilder", project.getDescription().getBuildSpec()[0].getBuilderName());
		IFile model = project.getFile("Model.wr");
		Document doc;
		try (InputStream in = model.getContents()) {
			doc = new SAXReader().read(in);
		}
		assertEquals("true", doc.valueOf("/WebProject/@sample2"));
		// the control code the model check expects on load (the template has no base version: Base64 of "")
		assertEquals(WebMLModelConverter.computeControlValue(doc).controlCodeValue,
				doc.valueOf("/WebProject/WebModel/@control"));
		assertTrue(doc.selectSingleNode("/WebProject/WebModel/@control") != null);
		assertEquals(doc.valueOf("/WebProject/WebModel/@defaultLocale"), doc.valueOf("/WebProject/WebModel/Locale/@id"));
		assertEquals("${webapps_loc}/${project_name}", doc.valueOf("/WebProject/@outputPath"));
	}

	/** Cancel pressed while the project is made ends the creation as a cancel, not as an error to show. */
	@Test(expected = OperationCanceledException.class)
	public void cancelEndsTheCreationAsACancel() throws Exception {
		NullProgressMonitor monitor = new NullProgressMonitor();
		monitor.setCanceled(true);
		WebProjectWizard.createProject(project, null, null, monitor);
	}
}
