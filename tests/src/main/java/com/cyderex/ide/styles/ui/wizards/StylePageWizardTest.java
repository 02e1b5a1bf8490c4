package com.cyderex.ide.styles.ui.wizards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.ide.styles.core.IStylePage;
import com.cyderex.ide.styles.core.StyleNature;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.After;
import org.junit.Test;

/**
 * The style page wizard, on a selected style project, writes an error page from its
 * default prototype and opens it in the text editor; a second page of the same name is refused.
 */
public class StylePageWizardTest {

	private final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("PageStyle");

	@After
	public void deleteProject() throws Exception {
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
		project.delete(true, null);
	}

	/** Opens the wizard on the project, types the name; returns whether the page accepts it. */
	private boolean finish(String name) throws Exception {
		StylePageWizard wizard = new StylePageWizard(IStylePage.Type.ERROR);
		wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(project));
		WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
		dialog.create();
		try {
			// the page class is package-private: its name field is set by reflection, as typing sets it
			IWizardPage target = wizard.getPages()[0];
			Field nameEditor = target.getClass().getDeclaredField("nameEditor");
			nameEditor.setAccessible(true);
			((Text) nameEditor.get(target)).setText(name);
			return target.isPageComplete() && wizard.performFinish();
		} finally {
			dialog.close();
		}
	}

	@Test
	public void wizardWritesTheDefaultErrorPageAndOpensIt() throws Exception {
		project.create(null);
		project.open(null);
		project.getFile("Layout.xml").create(new ByteArrayInputStream("<Layout/>".getBytes(StandardCharsets.UTF_8)), true, null);
		ProjectNatures.addNature(project, StyleNature.ID, null);

		assertTrue(finish("Oops"));
		IFile page = project.getFile("Oops.error.page");
		assertTrue(page.exists());
		assertEquals(IOUtils.toString(StylePageWizard.class.getResourceAsStream("Default.error.page"), "UTF-8"),
				IOUtils.toString(page.getContents(), "UTF-8"));
		IWorkbenchPage workbenchPage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		assertTrue(workbenchPage.getActiveEditor() instanceof ITextEditor);

		assertFalse("a page of that name is there already", finish("Oops.error.page"));
	}
}
