package com.cyderex.ide.styles.ui.wizards;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.core.StyleNature;
import com.cyderex.ide.styles.editors.LayoutConfigurationEditor;
import com.cyderex.ide.styles.editors.LayoutTemplateEditor;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.After;
import org.junit.Test;

/**
 * Job 014-02: the layout template wizard's Finish writes a page template into a style project,
 * and 014-05: the template opens in the layout template editor (the wizard's context is
 * package-private: its project and name are set by reflection, as its pages set them); 014-04: the
 * project's Layout.xml opens in the layout configuration editor.
 */
public class StyleEditorsTest {

	private final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("TemplateStyle");

	@After
	public void deleteProject() throws Exception {
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
		project.delete(true, null);
	}

	private static Object call(Object target, String name, Object arg) throws Exception {
		for (Method m : target.getClass().getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == 1) {
				m.setAccessible(true);
				return m.invoke(target, arg);
			}
		}
		throw new NoSuchMethodException(name);
	}

	private void createWebStyleProject() throws Throwable {
		StyleProjectCreatorHelper.createProject(
				StyleProjectCreatorHelper.createStyleProjectDescription(project.getName(), null, StyleNature.ID), project,
				new NullProgressMonitor());
	}

	@Test
	public void layoutXmlOpensInTheLayoutConfigurationEditor() throws Throwable {
		createWebStyleProject();
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		IEditorPart editor = IDE.openEditor(page, project.getFile("Layout.xml"));
		assertTrue(editor instanceof LayoutConfigurationEditor);
		assertFalse(editor.isDirty());
	}

	@Test
	public void finishWritesAPageTemplateThatOpensInItsEditor() throws Throwable {
		createWebStyleProject();
		LayoutTemplateWizard wizard = new LayoutTemplateWizard(IElementLayout.Type.PAGE);
		wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(project));
		WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
		dialog.create();
		try {
			Field contextField = LayoutTemplateWizard.class.getDeclaredField("wizardContext");
			contextField.setAccessible(true);
			Object context = contextField.get(wizard);
			call(context, "setTargetProject", project);
			call(context, "setName", "Main");
			assertTrue(wizard.performFinish());
		} finally {
			dialog.close();
		}
		IFile template = project.getFile("Main." + IElementLayout.Type.PAGE.suffix + ".template");
		assertTrue(template.exists());
		String content = IOUtils.toString(template.getContents(), "UTF-8");
		assertTrue(content, content.startsWith("#?delimiters "));
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		assertTrue(page.getActiveEditor() instanceof LayoutTemplateEditor);
	}
}
