/*
 * Works on a web components project "EditedRules" that @Before creates. It holds one rule made by
 * the rule creation operation, whose XML then gets a SubElement without a label. @After closes all
 * editors without saving and deletes the project. One test finds the rule in the Components view's
 * tree and opens it through the viewer's double-click path; the other opens the rule file with
 * IDE.openEditor and inspects the editor's pages. Private state is reached by reflection: the
 * view's viewer field and StructuredViewer.fireDoubleClick.
 */
package com.cyderex.ide.components.ui.editors.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.ide.IDE;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.cyderex.ide.components.core.ComponentsCore;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.components.core.model.validation.ISubElement;
import com.cyderex.ide.components.core.model.validation.IValidationRule;
import com.cyderex.ide.components.ui.operations.CreateWebValidationRuleOperation;
import com.cyderex.ide.components.ui.views.ComponentsView;

/**
 * A rule of a web components project shows in the Components view, with its
 * sub-element written without a label under its element name; a double click opens it in the validation rule
 * editor, bound to its file, at the page of its "go to" marker. The rule's file opens in that editor as the new
 * rule wizard opens it, and the editor's trees hold the rule once, as their root.
 */
public class ValidationRuleEditorTest {

	private IProject project;

	@Before
	public void createProjectWithRule() throws Exception {
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("EditedRules");
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { ComponentsProjectType.WEB.projectNatureId });
		// AVOID_NATURE_CONFIG adds the nature id without running the nature's configure step, so
		// the project's content comes only from the operation below.
		project.setDescription(description, IResource.AVOID_NATURE_CONFIG, null);
		// Creates ValidationRules/CheckName/ValidationRule.xml for an object-type rule; that file
		// is read next.
		new CreateWebValidationRuleOperation(project, "CheckName", IValidationRule.Type.Value.OBJECT).run(null);
		IFile file = project.getFile("ValidationRules/CheckName/ValidationRule.xml");
		// The sub-element is spliced in just before the closing tag, making it a direct child of
		// the rule; with no label, the view is expected to show its element name "Bound".
		String xml = new String(file.getContents().readAllBytes(), "UTF-8").replace("</ValidationRule>",
				"<SubElement elementName=\"Bound\"/></ValidationRule>");
		// Arguments force true and keepHistory false: the write goes through even if the file is
		// out of sync, and no local history entry is kept.
		file.setContents(new java.io.ByteArrayInputStream(xml.getBytes("UTF-8")), true, false, null);
	}

	@After
	public void closeAndDelete() throws Exception {
		// false closes without saving, so a dirty editor brings up no prompt.
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
		project.delete(true, true, null);
	}

	@Test
	public void ruleShowsInTheViewAndOpensInItsEditorAtAGotoMarker() throws Exception {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		ComponentsView view = (ComponentsView) page.showView("com.cyderex.ide.components.ui.views.ComponentsView");
		// viewer is a private field of ComponentsView, so it is read by reflection.
		java.lang.reflect.Field viewerField = ComponentsView.class.getDeclaredField("viewer");
		viewerField.setAccessible(true);
		TreeViewer viewer = (TreeViewer) viewerField.get(view);
		Object ruleNode = null;
		StringBuilder items = new StringBuilder();
		// Up to 50 rounds of about 100 ms each. Every round drains pending UI events, expands the
		// tree and looks for the project item whose single child has a sub-element child. The top
		// items' texts and child counts are kept for the failure message.
		for (int i = 0; i < 50 && ruleNode == null; i++) {
			while (Display.getCurrent().readAndDispatch()) {
			}
			viewer.expandAll();
			items.setLength(0);
			for (TreeItem item : viewer.getTree().getItems()) {
				items.append(item.getText()).append('(').append(item.getItemCount()).append(") ");
				// The project must have exactly one child, the rule, so item.getItem(0) is the
				// rule node.
				if (item.getText().contains("EditedRules") && item.getItemCount() == 1) {
					for (TreeItem child : item.getItem(0).getItems()) {
						if (child.getData() instanceof ISubElement) {
							ruleNode = item.getItem(0).getData();
							assertEquals("a sub-element without label shows its element name", "Bound", child.getText());
						}
					}
				}
			}
			if (ruleNode == null) {
				Thread.sleep(100);
			}
		}
		assertTrue("the project and its rule are in the view: " + items, ruleNode instanceof IValidationRule);

		// a double click on the rule opens it in its editor, at the rule's "go to" marker
		viewer.setSelection(new StructuredSelection(ruleNode));
		// fireDoubleClick is protected, so it is invoked by reflection; this runs the view's
		// double-click listeners as a real double click would.
		Method fireDoubleClick = StructuredViewer.class.getDeclaredMethod("fireDoubleClick", DoubleClickEvent.class);
		fireDoubleClick.setAccessible(true);
		fireDoubleClick.invoke(viewer, new DoubleClickEvent(viewer, viewer.getSelection()));
		IEditorPart editor = page.getActiveEditor();
		assertTrue(String.valueOf(editor), editor instanceof ValidationRuleEditor);
		assertEquals("CheckName", editor.getTitle());
		assertFalse(editor.isDirty());
		// The editor must be on its first page, the page the rule's go-to marker leads to.
		assertEquals(0, ((FormEditor) editor).getActivePage());
		assertEquals(project.getFolder("ValidationRules/CheckName"), ((IValidationRule) ruleNode).getWorkspaceFolder());
		// The go-to marker the core makes for the rule must exist.
		assertTrue(ComponentsCore.getDefault().newGotoMarker((IValidationRule) ruleNode).exists());
	}

	@Test
	public void ruleFileOpensInTheRuleEditorWhoseTreesHoldTheRuleOnce() throws Exception {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		IEditorPart editor = IDE.openEditor(page, project.getFile("ValidationRules/CheckName/ValidationRule.xml"), true);
		assertTrue(String.valueOf(editor), editor instanceof ValidationRuleEditor);
		FormEditor form = (FormEditor) editor;
		// Each page, activated by id, must hold exactly one tree. That tree's single root item
		// must be the rule, and none of the root's direct children may be the rule again.
		for (String pageId : new String[] { "Sub-Elements", "Documentation" }) {
			java.util.List<Tree> trees = trees((Composite) form.setActivePage(pageId).getPartControl());
			assertEquals(1, trees.size());
			for (Tree tree : trees) {
				assertEquals(1, tree.getItemCount());
				Object rule = tree.getItem(0).getData();
				assertTrue(String.valueOf(rule), rule instanceof IValidationRule);
				for (TreeItem child : tree.getItem(0).getItems()) {
					assertTrue("the rule is not its own child", child.getData() != rule);
				}
			}
		}
	}

	/**
	 * Collects every Tree under the page control depth-first; a Tree's own children are not
	 * searched.
	 */
	private static java.util.List<Tree> trees(Composite parent) {
		java.util.List<Tree> found = new java.util.ArrayList<>();
		for (Control child : parent.getChildren()) {
			if (child instanceof Tree) {
				found.add((Tree) child);
			} else if (child instanceof Composite) {
				found.addAll(trees((Composite) child));
			}
		}
		return found;
	}
}
