package com.cyderex.ide.ui.editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyderex.commons.mf.AbstractMFModelConverter;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.editors.ModelConverterExceptionEditor;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.CoreTests;
import com.cyderex.ide.core.resources.MultiFileProjectSaver;
import com.cyderex.ide.model.IActionDefinition;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.MultiFileProjectChecker;
import com.cyderex.ide.model.WebMLModelConverter;
import com.cyderex.ide.ui.commands.AddActionDefinitionCommand;
import com.cyderex.ide.ui.commands.AddDomainClassCommand;
import com.cyderex.ide.ui.wizards.WebProjectWizard;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.dom4j.io.SAXReader;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Jobs 001-002/003/004 and 016-04: a model the Web Project editor saved is read again from its files (the cache
 * dropped), and a model it refuses opens in its place a page saying why.
 */
public class SavedModelEditorTest {

	private static final String EDITOR_ID = "com.cyderex.ide.ui.editors.WebProjectEditor";

	private final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("saved");

	private IWorkbenchPage workbenchPage;

	@Before
	public void createProject() throws Exception {
		CoreTests.acceptLicence(true);
		WebProjectWizard.createProject(project, null, null, new NullProgressMonitor());
		workbenchPage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	@After
	public void deleteProject() throws Exception {
		workbenchPage.closeAllEditors(false);
		MFPlugin.getDefault().unregisterModel(project.getFile("Model.wr"));
		project.delete(true, true, null);
		CoreTests.acceptLicence(false);
	}

	private static void flush() {
		Display display = Display.getCurrent();
		while (display.readAndDispatch()) {
			// process the pending UI events
		}
	}

	private MFMultiEditor open() throws Exception {
		MFMultiEditor editor = (MFMultiEditor) IDE.openEditor(workbenchPage, project.getFile("Model.wr"), EDITOR_ID);
		flush();
		return editor;
	}

	/**
	 * Jobs 001-002/003/004 and 016-04: the model the editor saved opens again from its files alone (the cache
	 * dropped): each file declares the namespaces it uses, Model.wr keeps the model's version, and the ids made under
	 * an element (an action definition's ports) begin with the element's id.
	 */
	@Test
	public void savedModelOpensAgainFromItsFiles() throws Exception {
		MFMultiEditor editor = open();
		IWebProject root = (IWebProject) editor.getInputModel();
		editor.setActiveEditor(editor.getEditor(root.getDomainModel()));
		flush();
		AddDomainClassCommand addClass = new AddDomainClassCommand("webml");
		addClass.setSelection(Collections.singletonList(root.getDomainModel()));
		addClass.setLocation(new Point(40, 40));
		editor.getCommandStack().execute(addClass);
		IMFElement book = root.getDomainModel().selectSingleElement("Class");
		DefinitionsEditor definitionsPage = (DefinitionsEditor) editor.getEditor(root.getActionDefinitionsBag());
		editor.setActiveEditor(definitionsPage);
		flush();
		AddActionDefinitionCommand command = new AddActionDefinitionCommand("webml");
		command.setSelection(Collections.singletonList(root.getActionDefinitionsBag()));
		command.setEditor(definitionsPage);
		editor.getCommandStack().execute(command);
		editor.doSave(new NullProgressMonitor());
		workbenchPage.closeAllEditors(false);
		MFPlugin.getDefault().unregisterModel(project.getFile("Model.wr"));

		for (IFile file : MultiFileProjectSaver.getModelFiles(project, true)) {
			try (InputStream in = file.getContents()) {
				new SAXReader().read(in);
			}
		}
		try (InputStream in = project.getFile("Model.wr").getContents()) {
			assertEquals(((AbstractMFModelConverter) MFRegistry.getModelConverter("webml")).getLastVersion(),
					WebMLModelConverter.getWebMLVersion(new SAXReader().read(in)));
		}
		editor = open();
		IWebProject again = (IWebProject) editor.getInputModel();
		assertEquals(book.valueOf("@gr:x"), again.getElementById(book.valueOf("@id")).valueOf("@gr:x"));
		assertEquals(1, again.getElementsByQualifiedName(IActionDefinition.QUALIFIED_NAME).size());
		MultiFileProjectChecker.CheckInfo ids = MultiFileProjectChecker.checkSyntaxId(again,
				ComponentsProjectType.getSupportedType(project));
		assertTrue(ids.getDetails(), ids.getInvalidElements().isEmpty());
	}

	/**
	 * Job 001-004/016-04: a model saved by a newer CydeRex is refused, and the editor says so in its place, with the
	 * link that opens it anyway (the model is given the running version and the editor opens it again).
	 */
	@Test
	public void modelOfANewerVersionIsRefusedWithItsMessage() throws Exception {
		open().doSave(new NullProgressMonitor());
		workbenchPage.closeAllEditors(false);
		MFPlugin.getDefault().unregisterModel(project.getFile("Model.wr"));
		IFile modelFile = project.getFile("Model.wr");
		String text = new String(modelFile.getContents().readAllBytes(), StandardCharsets.UTF_8);
		modelFile.setContents(new ByteArrayInputStream(text.replaceFirst("toolVersion=\"[^\"]*\"", "toolVersion=\"99.0.0\"")
				.getBytes(StandardCharsets.UTF_8)), true, false, null);

		MFMultiEditor editor = open();
		assertTrue(editor.getEditor(0) instanceof ModelConverterExceptionEditor);
		assertTrue(editor.getInputModel().valueOf("@wrExceptionMessage").contains("saved with a newer version"));
		Link link = find(((ModelConverterExceptionEditor) editor.getEditor(0)).getGraphicalViewer().getControl().getParent()
				.getParent(), Link.class);
		assertTrue(link.getText(), link.getText().contains("<a>here</a>"));
		Event click = new Event();
		click.text = "here";
		link.notifyListeners(SWT.Selection, click);
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
				&& !(workbenchPage.getActiveEditor() instanceof MFMultiEditor
						&& ((MFMultiEditor) workbenchPage.getActiveEditor()).getInputModel() instanceof IWebProject
						&& ((MFMultiEditor) workbenchPage.getActiveEditor()).getEditor(0) instanceof ProjectFormEditor);) {
			flush();
			Thread.sleep(50);
		}
		assertTrue(((MFMultiEditor) workbenchPage.getActiveEditor()).getEditor(0) instanceof ProjectFormEditor);
	}

	private static <T extends Control> T find(Control control, Class<T> type) {
		if (type.isInstance(control)) {
			return type.cast(control);
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				T found = find(child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
