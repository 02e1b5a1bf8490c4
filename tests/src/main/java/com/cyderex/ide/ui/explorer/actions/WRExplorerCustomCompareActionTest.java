package com.cyderex.ide.ui.explorer.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.model.IModelPersister;
import com.cyderex.commons.mf.ui.compare.MFComparePlugin;
import com.cyderex.commons.mf.ui.compare.MFContentMergeComposite;
import com.cyderex.commons.mf.ui.compare.MFStructureDiffViewer;
import com.cyderex.commons.mf.ui.compare.comparators.IMFStructureComparator;
import com.cyderex.ide.core.CoreTests;
import com.cyderex.ide.ui.explorer.views.WRCustomCompareInput;
import com.cyderex.ide.ui.wizards.WebProjectWizard;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.IEditableContent;
import org.eclipse.compare.ResourceNode;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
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
 * Compare and merge from the CydeRex Explorer's Compare With > Compare Each Other: opening a difference of two
 * model files shows the properties of its element side by side; copying a property, or an element present on one
 * side only, makes the compare dirty, and Save writes the whole changed model to its file.
 */
public class WRExplorerCustomCompareActionTest {

	private static final String MODEL = "<WebProject><DomainModel><Class id='cls1' name='Book'>"
			+ "<Attribute id='att1' name='title' type='%s'/>%s</Class>%s</DomainModel>"
			+ "<WebModel><SiteView id='sv1' name='Public'/></WebModel></WebProject>";

	private final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("comparemerge");

	private final IProject other = ResourcesPlugin.getWorkspace().getRoot().getProject("comparemerge2");

	private final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

	private final List<MFStructureDiffViewer> viewers = new CopyOnWriteArrayList<MFStructureDiffViewer>();

	private final MFStructureDiffViewer.MFStructureDiffListener listener = new MFStructureDiffViewer.MFStructureDiffListener() {
		@Override
		public void preDiff(MFStructureDiffViewer viewer, IProgressMonitor monitor) {
			viewers.add(viewer);
		}

		@Override
		public void postDiff(MFStructureDiffViewer viewer, IProgressMonitor monitor) {
		}
	};

	@After
	public void deleteProject() throws Exception {
		MFComparePlugin.getDefault().removeWRStructureDiffListener(listener);
		page.closeAllEditors(false);
		project.delete(true, true, null);
		other.delete(true, true, null);
		CoreTests.acceptLicence(false);
	}

	private IFile file(String name, String type, String attribute, String other) throws Exception {
		IFile file = project.getFile(name);
		file.create(new ByteArrayInputStream(String.format(MODEL, type, attribute, other).getBytes(StandardCharsets.UTF_8)), true, null);
		return file;
	}

	/** Lists the ids in the order of the Book class of the file. */
	private static void order(IFile file, String ids) throws Exception {
		String xml = new String(Files.readAllBytes(file.getLocation().toFile().toPath()), StandardCharsets.UTF_8);
		file.setContents(new ByteArrayInputStream(xml.replace("name='Book'>", "name='Book' attributeOrder='" + ids + "'>")
				.getBytes(StandardCharsets.UTF_8)), true, false, null);
	}

	/**
	 * The Model.wr of a project of the New Web Project wizard named as the project, its Book's title of the type, saved by
	 * the program in files of their own.
	 */
	private static IFile multiFileModel(IProject project, String type) throws Exception {
		WebProjectWizard.createProject(project, null, null, new NullProgressMonitor());
		IFile file = project.getFile("Model.wr");
		String xml = new String(Files.readAllBytes(file.getLocation().toFile().toPath()), StandardCharsets.UTF_8)
				.replace("<WebProject ", "<WebProject name='" + project.getName() + "' ").replace("<DomainModel/>",
				"<DomainModel><Class id='cls1' name='Book' attributeOrder='cls1#att1'><Attribute id='cls1#att1' name='title' type='"
						+ type + "'/></Class></DomainModel>");
		file.setContents(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), true, false, null);
		IModelPersister persister = MFRegistry.getModelPersister("webml");
		persister.writeModel(persister.readModel(file, null).getRootElement(), file, false);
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

	/** The item of the tree whose node is the element of the name, on either side. */
	private static TreeItem item(TreeItem[] items, String name) {
		for (TreeItem item : items) {
			DiffNode node = item.getData() instanceof DiffNode ? (DiffNode) item.getData() : null;
			Object side = node == null ? null : node.getLeft() != null ? node.getLeft() : node.getRight();
			if (side instanceof IMFStructureComparator && name.equals(((IMFStructureComparator) side).getElement().valueOf("@name"))) {
				return item;
			}
			TreeItem child = item(item.getItems(), name);
			if (child != null) {
				return child;
			}
		}
		return null;
	}

	/** The button of the tool tip on the row of the label, in the properties shown. */
	private Button button(String label, String toolTip) {
		for (MFContentMergeComposite panel : find(page.getWorkbenchWindow().getShell(), MFContentMergeComposite.class,
				new ArrayList<MFContentMergeComposite>())) {
			Control[] cells = panel.getChildren();
			for (int i = 0; i + 1 < cells.length; i += 3) {
				for (Label l : find((Composite) cells[i], Label.class, new ArrayList<Label>())) {
					for (Button button : find((Composite) cells[i + 1], Button.class, new ArrayList<Button>())) {
						if (label.equals(l.getText()) && toolTip.equals(button.getToolTipText())) {
							return button;
						}
					}
				}
			}
		}
		return null;
	}

	/** Compares the files each other, double-clicks the difference of the name and clicks the button of its row. */
	private void compareAndCopy(IFile left, IFile right, String name, String label, String toolTip) throws Exception {
		CoreTests.acceptLicence(true);
		MFComparePlugin.getDefault().addWRStructureDiffListener(listener);
		WRExplorerCustomCompareAction action = new WRExplorerCustomCompareAction(page);
		action.setSelection(new StructuredSelection(new Object[] { left, right }));
		assertTrue(action.isEnabled());
		action.run();
		for (int i = 0; i < 200 && (viewers.isEmpty() || item(viewers.get(0).getTree().getItems(), name) == null); i++) {
			flush();
			Thread.sleep(50);
			if (!viewers.isEmpty()) {
				viewers.get(0).expandAll();
			}
		}
		IEditorPart editor = page.getActiveEditor();

		// double-click on the difference: its properties are shown
		MFStructureDiffViewer viewer = viewers.get(0);
		TreeItem element = item(viewer.getTree().getItems(), name);
		assertNotNull(element);
		viewer.setSelection(new StructuredSelection(element.getData()));
		viewer.getControl().notifyListeners(SWT.DefaultSelection, new Event());
		Button button = null;
		for (int i = 0; i < 100 && button == null; i++) {
			flush();
			button = button(label, toolTip);
			Thread.sleep(button == null ? 50 : 0);
		}
		assertNotNull(button);
		button.notifyListeners(SWT.Selection, new Event());
		assertTrue(editor.isDirty());
		editor.doSave(new NullProgressMonitor());
		flush();
		assertFalse(editor.isDirty());
	}

	/** The model saved in the file, read back from the disk. */
	private static Document saved(IFile file) throws Exception {
		return DocumentHelper.parseText(new String(Files.readAllBytes(file.getLocation().toFile().toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void mergesAPropertyAndSavesIt() throws Exception {
		project.create(null);
		project.open(null);
		IFile left = file("A.wr", "string", "", "");
		IFile right = file("B.wr", "integer", "", "");
		compareAndCopy(left, right, "title", "Type:", "Copy to the right");

		// the whole model is saved, with the left type
		Document saved = saved(right);
		assertEquals("string", saved.valueOf("/WebProject/DomainModel/Class/Attribute[@id='att1']/@type"));
		assertEquals("Public", saved.valueOf("/WebProject/WebModel/SiteView/@name"));
		assertEquals(String.format(MODEL, "string", "", ""),
				new String(Files.readAllBytes(left.getLocation().toFile().toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void copiesAnElementOfOneSideOnly() throws Exception {
		project.create(null);
		project.open(null);
		// the left's other attribute of the id is renumbered, its class's reference following
		IFile left = file("A.wr", "string", "", "<Class id='cls2' name='Author' attributeOrder='att2'><Attribute id='att2' name='isbn'/></Class>");
		IFile right = file("B.wr", "string", "<Attribute id='att2' name='code' type='integer'/>", "<Class id='cls2' name='Author'/>");
		order(left, "att1");
		order(right, "att1 att2");
		compareAndCopy(left, right, "code", "Name:", "Copy to the left");

		Document saved = saved(left);
		assertEquals("code integer", saved.valueOf("concat(//Class[@id='cls1']/Attribute[@id='att2']/@name, ' ', "
				+ "//Class[@id='cls1']/Attribute[@id='att2']/@type)"));
		assertEquals("title", saved.valueOf("//Class[@id='cls1']/Attribute[@id='att1']/@name"));
		assertEquals("isbn att3", saved.valueOf("concat(//Attribute[@id='att3']/@name, ' ', //Class[@id='cls2']/@attributeOrder)"));
		assertEquals("the copy in its place of the class", "att1 att2", saved.valueOf("//Class[@id='cls1']/@attributeOrder"));
	}

	/**
	 * The Model.wr files of two projects whose model is in files of their own compare as the whole models of
	 * the projects; the merge is saved into the project's files, which the program reads back.
	 */
	@Test
	public void comparesTheModelsOfTwoProjectsAndSavesTheMergeInTheirFiles() throws Exception {
		CoreTests.acceptLicence(true);
		IFile left = multiFileModel(project, "string");
		IFile right = multiFileModel(other, "integer");
		compareAndCopy(left, right, "title", "Type:", "Copy to the right");

		IMFRootElement saved = MFRegistry.getModelPersister("webml").readModel(right, new NullProgressMonitor()).getRootElement();
		assertEquals("string", saved.getElementById("cls1#att1").valueOf("@type"));
		assertEquals(1, saved.getElementsByQualifiedName("Class").size());
		assertEquals("Model.wr holds the root alone", 0, saved(right).selectNodes("/WebProject/DomainModel").size());
	}

	/** Comparing two folders, a merge into a file they hold is written by Save. */
	@Test
	public void savesAMergeIntoAFileOfTwoComparedFolders() throws Exception {
		project.create(null);
		project.open(null);
		IFolder a = project.getFolder("a");
		IFolder b = project.getFolder("b");
		a.create(true, true, null);
		b.create(true, true, null);
		IFile left = a.getFile("x.txt");
		left.create(new ByteArrayInputStream("one".getBytes(StandardCharsets.UTF_8)), true, null);
		b.getFile("x.txt").create(new ByteArrayInputStream("two".getBytes(StandardCharsets.UTF_8)), true, null);
		WRCustomCompareInput input = new WRCustomCompareInput(new CompareConfiguration());
		input.setSelection(new StructuredSelection(new Object[] { a, b }));
		input.run(new NullProgressMonitor());
		DiffNode file = (DiffNode) input.getCompareResult();
		while (!(((ResourceNode) file.getLeft()).getResource() instanceof IFile)) {
			file = (DiffNode) file.getChildren()[0];
		}
		((IEditableContent) file.getLeft()).setContent("two".getBytes(StandardCharsets.UTF_8));
		input.saveChanges(new NullProgressMonitor());
		assertEquals("two", new String(Files.readAllBytes(left.getLocation().toFile().toPath()), StandardCharsets.UTF_8));
	}
}
