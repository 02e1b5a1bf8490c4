package com.cyderex.ide.ui.explorer.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cyderex.commons.mf.ui.compare.MFComparePlugin;
import com.cyderex.commons.mf.ui.compare.MFContentMergeComposite;
import com.cyderex.commons.mf.ui.compare.MFStructureDiffViewer;
import com.cyderex.commons.mf.ui.compare.comparators.IMFStructureComparator;
import com.cyderex.ide.core.CoreTests;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.dom4j.DocumentHelper;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Test;

/**
 * Jobs 017-01 and 017-02 from the CydeRex Explorer's Compare With > Compare Each Other: opening a difference of two
 * model files shows the properties of its element side by side; copying one makes the compare dirty, and Save
 * writes the changed model to its file.
 */
public class WRExplorerCustomCompareActionTest {

	private static final String MODEL = "<DomainModel><Class id='cls1' name='Book'>"
			+ "<Attribute id='att1' name='title' type='%s'/></Class></DomainModel>";

	private final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("comparemerge");

	private final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

	@After
	public void deleteProject() throws Exception {
		page.closeAllEditors(false);
		project.delete(true, true, null);
		CoreTests.acceptLicence(false);
	}

	private IFile file(String name, String type) throws Exception {
		IFile file = project.getFile(name);
		file.create(new ByteArrayInputStream(String.format(MODEL, type).getBytes(StandardCharsets.UTF_8)), true, null);
		return file;
	}

	private static void flush() {
		while (Display.getCurrent().readAndDispatch()) {
			// the compare editor feeds its panes
		}
	}

	private static <T extends Control> List<T> find(Composite composite, Class<T> type, List<T> found) {
		for (Control child : composite.getChildren()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Composite) {
				find((Composite) child, type, found);
			}
		}
		return found;
	}

	/** The item of the tree whose node is the element of the id. */
	private static TreeItem item(TreeItem[] items, String id) {
		for (TreeItem item : items) {
			Object left = item.getData() instanceof DiffNode ? ((DiffNode) item.getData()).getLeft() : null;
			if (left instanceof IMFStructureComparator && id.equals(((IMFStructureComparator) left).getElement().valueOf("@id"))) {
				return item;
			}
			TreeItem child = item(item.getItems(), id);
			if (child != null) {
				return child;
			}
		}
		return null;
	}

	@Test
	public void mergesAPropertyAndSavesIt() throws Exception {
		CoreTests.acceptLicence(true);
		project.create(null);
		project.open(null);
		IFile left = file("A.wr", "string");
		IFile right = file("B.wr", "integer");
		final List<MFStructureDiffViewer> viewers = new CopyOnWriteArrayList<MFStructureDiffViewer>();
		MFStructureDiffViewer.MFStructureDiffListener listener = new MFStructureDiffViewer.MFStructureDiffListener() {
			@Override
			public void preDiff(MFStructureDiffViewer viewer, IProgressMonitor monitor) {
				viewers.add(viewer);
			}

			@Override
			public void postDiff(MFStructureDiffViewer viewer, IProgressMonitor monitor) {
			}
		};
		MFComparePlugin.getDefault().addWRStructureDiffListener(listener);
		try {
			WRExplorerCustomCompareAction action = new WRExplorerCustomCompareAction(page);
			action.setSelection(new StructuredSelection(new Object[] { left, right }));
			assertTrue(action.isEnabled());
			action.run();
			for (int i = 0; i < 200 && (viewers.isEmpty() || item(viewers.get(0).getTree().getItems(), "att1") == null); i++) {
				flush();
				Thread.sleep(50);
				if (!viewers.isEmpty()) {
					viewers.get(0).expandAll();
				}
			}
			IEditorPart editor = page.getActiveEditor();

			// double-click on the difference: the structure of its node is compared, its properties are shown
			MFStructureDiffViewer viewer = viewers.get(0);
			TreeItem attribute = item(viewer.getTree().getItems(), "att1");
			assertNotNull(attribute);
			viewer.setSelection(new StructuredSelection(attribute.getData()));
			viewer.getControl().notifyListeners(SWT.DefaultSelection, new Event());
			Object node = ((DiffNode) attribute.getData()).getLeft();
			MFStructureDiffViewer opened = null;
			for (int i = 0; i < 100 && opened == null; i++) {
				flush();
				for (MFStructureDiffViewer v : viewers) {
					if (v != viewer && v.getInput() instanceof DiffNode && ((DiffNode) v.getInput()).getLeft() == node) {
						opened = v;
					}
				}
				Thread.sleep(opened == null ? 50 : 0);
			}
			assertNotNull(opened);
			merge(editor, left, right);
		} finally {
			MFComparePlugin.getDefault().removeWRStructureDiffListener(listener);
		}
	}

	/** Copies the type of the left attribute to the right one, and saves. */
	private void merge(IEditorPart editor, IFile left, IFile right) throws Exception {
		Composite shell = page.getWorkbenchWindow().getShell();

		// the left type copied to the right
		Button copyToRight = null;
		for (MFContentMergeComposite panel : find(shell, MFContentMergeComposite.class, new ArrayList<MFContentMergeComposite>())) {
			Control[] cells = panel.getChildren();
			for (int i = 0; i + 1 < cells.length; i += 3) {
				for (Label label : find((Composite) cells[i], Label.class, new ArrayList<Label>())) {
					if ("Type:".equals(label.getText())) {
						for (Button button : find((Composite) cells[i + 1], Button.class, new ArrayList<Button>())) {
							if ("Copy to the right".equals(button.getToolTipText())) {
								copyToRight = button;
							}
						}
					}
				}
			}
		}
		assertNotNull(copyToRight);
		copyToRight.notifyListeners(SWT.Selection, new Event());
		assertTrue(editor.isDirty());
		editor.doSave(new NullProgressMonitor());
		flush();

		assertFalse(editor.isDirty());
		String saved = new String(Files.readAllBytes(right.getLocation().toFile().toPath()), StandardCharsets.UTF_8);
		assertEquals("string", DocumentHelper.parseText(saved).valueOf("//Attribute[@id='att1']/@type"));
		assertEquals(String.format(MODEL, "string"),
				new String(Files.readAllBytes(left.getLocation().toFile().toPath()), StandardCharsets.UTF_8));
	}
}
