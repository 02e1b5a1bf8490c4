/*
 * Opens Problems.groovy scripts in a scratch project marked with the web components nature and
 * checks the problem-script editor the workbench picks. The first test checks the editor class and
 * the simple class name of its proposal provider. The second runs content assist through the
 * workbench command and reads the proposals popup from the display's shells. It then applies one
 * proposal by firing a default selection and checks the resulting text. The @After hook closes all
 * editors without saving, then deletes the project with its contents.
 */
package com.cyderex.ide.ui.editors.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.keys.IBindingService;
import org.eclipse.ui.texteditor.ITextEditorActionDefinitionIds;
import org.junit.After;
import org.junit.Test;

/**
 * The Problems.groovy script of a validation rule of a web components project opens in
 * the problem-script editor, with the web proposals of the rule scripts.
 */
public class ProblemsScriptEditorTest {

	private final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("problemscripts");

	@After
	public void deleteProject() throws Exception {
		// Editors are closed first so none still holds the script when the project goes; false
		// discards unsaved changes instead of prompting.
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
		project.delete(true, true, null);
	}

	@Test
	public void opensWithTheWebProposals() throws Exception {
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { "com.cyderex.ide.units.webcomponentsnature" });
		// AVOID_NATURE_CONFIG records the nature id without running the nature's configure step.
		project.setDescription(description, IResource.AVOID_NATURE_CONFIG, null);
		IFolder folder = project.getFolder("ValidationRules");
		folder.create(true, true, null);
		folder = folder.getFolder("MyRule");
		folder.create(true, true, null);
		folder = folder.getFolder("Check");
		folder.create(true, true, null);
		IFile script = folder.getFile("Problems.groovy");
		script.create(new ByteArrayInputStream("return".getBytes()), true, null);

		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		IEditorPart editor = IDE.openEditor(page, script);
		assertTrue(editor instanceof ProblemsScriptEditor);
		// The assertion fixes the provider's simple class name, so renaming that class breaks this
		// test.
		assertEquals("WebProblemsScriptProposalProvider",
				((ProblemsScriptEditor) editor).getProposalProvider().getClass().getSimpleName());
	}

	/**
	 * In Problems.groovy of a component, Ctrl+Space (the workbench's content assist
	 * command) after "component." shows the members of the checked element the editor's proposals give.
	 * The member chosen is inserted as a call ("valueOf()"), not as its signature.
	 */
	@Test
	public void ctrlSpaceAfterADotShowsTheMembers() throws Exception {
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { "com.cyderex.ide.units.webcomponentsnature" });
		project.setDescription(description, IResource.AVOID_NATURE_CONFIG, null);
		IFolder folder = project.getFolder("Components");
		folder.create(true, true, null);
		folder = folder.getFolder("MyComponent");
		folder.create(true, true, null);
		folder = folder.getFolder("Check");
		folder.create(true, true, null);
		IFile script = folder.getFile("Problems.groovy");
		script.create(new ByteArrayInputStream("component.".getBytes()), true, null);

		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		ProblemsScriptEditor editor = (ProblemsScriptEditor) IDE.openEditor(page, script);
		editor.setFocus();
		// Offset 10 is the end of the 10-character content "component.", so the caret sits right
		// after the dot.
		editor.selectAndReveal(10, 0);
		// Fails early if no key binding for content assist is active, even though the command is
		// then executed directly rather than by a key press.
		assertTrue(PlatformUI.getWorkbench().getService(IBindingService.class)
				.getActiveBindingsFor(ITextEditorActionDefinitionIds.CONTENT_ASSIST_PROPOSALS).length > 0);
		PlatformUI.getWorkbench().getService(IHandlerService.class)
				.executeCommand(ITextEditorActionDefinitionIds.CONTENT_ASSIST_PROPOSALS, null);
		Display display = Display.getCurrent();
		// Drains pending UI events so the popup exists before the shells are searched; the loop
		// ends once the event queue is empty.
		while (display.readAndDispatch()) {
			// the proposals' popup opens
		}
		List<String> shown = new ArrayList<String>();
		Table proposals = null;
		// The popup is taken to be a visible Table directly under a shell; if several match, the
		// last one is kept and the items of all of them are collected.
		for (Shell shell : display.getShells()) {
			for (Control control : shell.getChildren()) {
				if (control instanceof Table && control.isVisible()) {
					proposals = (Table) control;
					for (TableItem item : proposals.getItems()) {
						shown.add(item.getText());
					}
				}
			}
		}
		assertTrue(shown.toString(), shown.contains("valueOf(String xpath) : String"));
		// The index in shown matches the table row because shown is filled in the table's item
		// order.
		proposals.setSelection(shown.indexOf("valueOf(String xpath) : String"));
		// A DefaultSelection event stands for Enter or a double-click on the row, which applies
		// the proposal.
		proposals.notifyListeners(SWT.DefaultSelection, new Event());
		while (display.readAndDispatch()) {
			// the proposal is inserted
		}
		// Checks the whole document: the proposal adds only the call with empty parentheses after
		// the dot, with no parameter names.
		assertEquals("component.valueOf()", editor.getDocumentProvider().getDocument(editor.getEditorInput()).get());
	}
}
