package com.cyderex.ide.ui.explorer.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.ide.core.CoreTests;
import com.cyderex.ide.styles.StylesImages;
import com.cyderex.ide.styles.core.StyleNature;
import com.cyderex.ide.styles.ui.wizards.StyleProjectCreatorHelper;
import com.cyderex.ide.ui.IWRUIConstants;
import com.cyderex.ide.ui.wizards.WebProjectWizard;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.apache.commons.io.IOUtils;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The CydeRex Explorer shows a web project of the workspace (the web edition of the
 * tests offers web modeling) under its name, and the files added to it as they are made; it opens its Model.wr
 * in the Web Project editor on Enter or double-click, or with Open from its context menu; Edit's Copy, Paste and
 * Delete work on its selected files, and Clone... of its context menu copies a style project under a new name.
 */
public class WRExplorerViewTest {

	private final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("explorerweb");

	private final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

	/** As the IDE's workbench advisor does: the workspace root lists its projects through these adapters. */
	@Before
	public void registerIdeAdapters() {
		IDE.registerAdapters();
	}

	private final IProject style = ResourcesPlugin.getWorkspace().getRoot().getProject("BlueStyle");

	private final IProject clone = ResourcesPlugin.getWorkspace().getRoot().getProject("GreenStyle");

	@After
	public void deleteProject() throws Exception {
		page.closeAllEditors(false);
		MFPlugin.getDefault().unregisterModel(project.getFile("Model.wr"));
		project.delete(true, true, null);
		style.delete(true, true, null);
		clone.delete(true, true, null);
		CoreTests.acceptLicence(false);
	}

	private static void flush() {
		while (Display.getCurrent().readAndDispatch()) {
			// the explorer refreshes itself asynchronously
		}
	}

	/** The explorer (it follows the workspace without being refreshed). */
	private WRExplorerView showView() throws Exception {
		return (WRExplorerView) page.showView(IWRUIConstants.ID_WR_EXPLORER_VIEW);
	}

	@Test
	public void showsAWebProjectUnderItsNameAndFollowsItsFiles() throws Exception {
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { "com.cyderex.ide.WebNature" });
		project.setDescription(description, IResource.AVOID_NATURE_CONFIG, null);
		project.getFile("A.wr").create(new ByteArrayInputStream(new byte[0]), true, null);
		WRExplorerView view = showView();
		flush();

		ITreeContentProvider content = view.getContentProvider();
		assertTrue(contains(content, content.getElements(view.getViewer().getInput()), 3));
		view.getViewer().expandToLevel(3);
		TreeItem item = (TreeItem) view.getViewer().testFindItem(project);
		assertNotNull(item);
		assertTrue(item.getText(), item.getText().startsWith(project.getName()));

		// a file added to the project shown (without refreshing the view)
		IFile added = project.getFile("B.wr");
		added.create(new ByteArrayInputStream(new byte[0]), true, null);
		flush();
		view.getViewer().expandToLevel(3);
		assertNotNull(view.getViewer().testFindItem(added));
	}

	@Test
	public void opensTheModel() throws Exception {
		CoreTests.acceptLicence(true);
		WRExplorerView view = showView();
		WebProjectWizard.createProject(project, null, null, new NullProgressMonitor());
		flush();
		IFile model = project.getFile("Model.wr");
		view.getViewer().expandToLevel(3);
		view.selectReveal(model);

		Menu menu = view.getViewer().getControl().getMenu();
		menu.notifyListeners(SWT.Show, new Event());
		List<String> items = new ArrayList<String>();
		for (MenuItem item : menu.getItems()) {
			items.add(item.getText().replace("&", "").split("\t")[0]);
		}
		menu.notifyListeners(SWT.Hide, new Event());
		assertTrue(items.toString(), items.contains("Open"));

		// Enter or double-click on the selected file
		view.getViewer().getControl().notifyListeners(SWT.DefaultSelection, new Event());
		flush();
		IEditorPart editor = page.getActiveEditor();
		assertNotNull(editor);
		assertEquals("com.cyderex.ide.ui.editors.WebProjectEditor", editor.getSite().getId());
		assertEquals(model, editor.getEditorInput().getAdapter(IFile.class));
	}

	/** The labels of the explorer's context menu on its selection; the item of the label is run when given. */
	private static List<String> menu(WRExplorerView view, String run) {
		Menu menu = view.getViewer().getControl().getMenu();
		menu.notifyListeners(SWT.Show, new Event());
		List<String> items = new ArrayList<String>();
		for (MenuItem item : menu.getItems()) {
			items.add(item.getText().replace("&", "").split("\t")[0]);
			if (items.get(items.size() - 1).equals(run)) {
				item.notifyListeners(SWT.Selection, new Event());
			}
		}
		menu.notifyListeners(SWT.Hide, new Event());
		return items;
	}

	/** Answers the next dialog of the title, once it shows, while the job runs. */
	private static void answer(String title, Consumer<Shell> answer, Runnable job) {
		Display display = Display.getCurrent();
		Runnable poll = new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					if (title.equals(shell.getText()) && shell.isVisible()) {
						answer.accept(shell);
						return;
					}
				}
				display.timerExec(100, this);
			}
		};
		display.timerExec(100, poll);
		try {
			job.run();
		} finally {
			display.timerExec(-1, poll);
		}
	}

	private static <T extends Control> T control(Composite composite, Class<T> type, String text) {
		for (Control child : composite.getChildren()) {
			if (type.isInstance(child) && (text == null || child instanceof Button && text.equals(((Button) child).getText()))) {
				return type.cast(child);
			}
			T found = child instanceof Composite ? control((Composite) child, type, text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			flush();
			Thread.sleep(100);
		}
	}

	private void runCommand(WRExplorerView view, String commandId, Object selected) throws Exception {
		page.activate(view);
		view.getViewer().setSelection(new StructuredSelection(selected), true);
		assertFalse(view.getViewer().getSelection().isEmpty());
		view.getSite().getService(IHandlerService.class).executeCommand(commandId, null);
	}

	/** Edit's Copy and Paste copy a file of the explorer into a folder, Edit's Delete deletes the copy. */
	@Test
	public void copiesPastesAndDeletesAFile() throws Exception {
		project.create(null);
		project.open(null);
		IFile file = project.getFile("notes.txt");
		file.create(new ByteArrayInputStream("notes".getBytes(StandardCharsets.UTF_8)), true, null);
		project.getFolder("archive").create(true, true, null);
		WRExplorerView view = showView();
		flush();
		view.getViewer().expandToLevel(3);

		runCommand(view, "org.eclipse.ui.edit.copy", file);
		runCommand(view, "org.eclipse.ui.edit.paste", project.getFolder("archive"));
		IFile copy = project.getFile("archive/notes.txt");
		waitFor(copy::exists);
		assertTrue(copy.exists());
		assertTrue(file.exists());

		flush();
		view.getViewer().expandToLevel(4);
		answer("Delete Resources", shell -> shell.getDefaultButton().notifyListeners(SWT.Selection, new Event()),
				() -> {
					try {
						runCommand(view, "org.eclipse.ui.edit.delete", copy);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				});
		waitFor(() -> !copy.exists());
		assertFalse(copy.exists());
		assertTrue(file.exists());
	}

	/**
	 * Clone... of a style project's context menu asks for a new name (a name in use is refused), copies the project
	 * under it, and its Layout.xml names the resources and the output folder in the copy's folder. Its row shows the
	 * style project's icon.
	 */
	@Test
	public void clonesAStyleProject() throws Throwable {
		StyleProjectCreatorHelper.createProject(
				StyleProjectCreatorHelper.createStyleProjectDescription(style.getName(), null, StyleNature.ID), style,
				new NullProgressMonitor());
		style.getFile("Layout.xml").setContents(new ByteArrayInputStream(
				"<Layout><OutputFolder path=\"BlueStyle\"/><Resources><Resource path=\"BlueStyle/css/site.css\"/></Resources></Layout>"
						.getBytes(StandardCharsets.UTF_8)),
				true, false, null);
		style.getFile("BlueStyle/css/site.css").create(new ByteArrayInputStream("body {}".getBytes(StandardCharsets.UTF_8)), true, null);
		WRExplorerView view = showView();
		flush();
		view.getViewer().expandToLevel(3);
		view.selectReveal(style);
		// its row shows the icon the explorer's labels choose for a style project
		assertSame(StylesImages.get(StylesImages.Key.STYLE_PROJECT), ((TreeItem) view.getViewer().testFindItem(style)).getImage());

		List<String> refused = new ArrayList<String>();
		answer("Clone Style", shell -> {
			Text name = control(shell, Text.class, null);
			Button ok = control(shell, Button.class, "OK");
			name.setText(style.getName());
			if (!ok.isEnabled()) {
				refused.add(name.getText());
			}
			name.setText(clone.getName());
			ok.notifyListeners(SWT.Selection, new Event());
		}, () -> assertTrue(menu(view, "Clone...").contains("Clone...")));
		waitFor(() -> clone.getFile("GreenStyle/css/site.css").exists());

		assertEquals("[BlueStyle]", refused.toString());
		assertTrue(clone.hasNature(StyleNature.ID));
		assertTrue(clone.getFile("GreenStyle/css/site.css").exists());
		assertFalse(clone.getFolder("BlueStyle").exists());
		String layout = IOUtils.toString(clone.getFile("Layout.xml").getContents(), "UTF-8");
		assertTrue(layout, layout.contains("GreenStyle/css/site.css"));
		// its output folder too
		assertTrue(layout, layout.contains("<OutputFolder path=\"GreenStyle\"/>"));
		assertTrue(style.getFile("BlueStyle/css/site.css").exists());
	}

	private boolean contains(ITreeContentProvider content, Object[] elements, int depth) {
		for (Object element : elements) {
			if (project.equals(element)
					|| element instanceof IAdaptable && project.equals(((IAdaptable) element).getAdapter(IProject.class))) {
				return true;
			}
			if (depth > 1 && contains(content, content.getChildren(element), depth - 1)) {
				return true;
			}
		}
		return false;
	}
}
