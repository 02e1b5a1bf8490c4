/*
 * Drives the path from the editor to the log end to end in the live workbench. The test switches
 * to a professional edition with an accepted licence. It builds a project whose model names an
 * output folder and writes a run-time log of four events there, two of them for one page. It then
 * opens the model in its editor, selects that page and runs Search in Log from the context menu.
 * Next it finds the log view's find bar and tree by walking the widgets, checks their layout at a
 * fixed width, and presses Next. cleanUp undoes the view, setting, file, editor, model
 * registration, project, edition and licence changes.
 */
package com.cyderex.ide.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.core.CoreTests;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.gef.ContextMenuProvider;
import org.eclipse.gef.EditPart;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The runtime log search from the editor (a professional edition offers it, put in place from test code only): Search in Log on a
 * page of the model's editor shows the page's events of the run-time log in the table presentation of the log view,
 * whose find bar's Next goes on to them.
 */
public class WRLogViewEditionTest {

	private File log;

	private File output;

	private final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("logged");

	/**
	 * This is the value CoreTests.edition returned when the professional edition was set, and
	 * cleanUp hands it back.
	 */
	private WRUIStartupPlugin.EditionId edition;

	@Before
	public void acceptLicence() throws Exception {
		CoreTests.acceptLicence(true);
		edition = CoreTests.edition(WRUIStartupPlugin.EditionId.Web_Platform_Professional_Edition);
	}

	@After
	public void cleanUp() throws Exception {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		page.hideView(page.findView(WRLogView.VIEW_ID));
		// The table presentation is set to true here just as the test sets it, so later tests open
		// the view in the same presentation.
		WRLogView.getDialogSettings().put("TOGGLE_TABLE_VIEWER", true);
		// log is still null if the test stopped before building it; deleteQuietly accepts null.
		FileUtils.deleteQuietly(log == null ? null : log.getParentFile());
		FileUtils.deleteQuietly(output);
		page.closeAllEditors(false);
		MFPlugin.getDefault().unregisterModel(project.getFile("Model.wr"));
		project.delete(true, true, null);
		CoreTests.edition(edition);
		CoreTests.acceptLicence(false);
	}

	private static void flush() {
		// readAndDispatch returns false once the queue is empty, so this returns without waiting
		// for events that come later, such as timers.
		while (Display.getCurrent().readAndDispatch()) {
			// the editor and the view lay out
		}
	}

	private static <T extends Control> List<T> find(Composite composite, Class<T> type, List<T> found) {
		// Depth-first and in child order. It recurses into every Composite even after a match, so
		// a matching composite's own descendants are collected too, all appended to the list
		// passed in.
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

	private static ActionContributionItem item(MenuManager menu, String text) {
		for (IContributionItem item : menu.getItems()) {
			// A submenu is searched first, but a direct action with the same text at this item
			// replaces that result. The first non-null result in item order is returned, and null
			// if nothing matches.
			ActionContributionItem found = item instanceof MenuManager ? item((MenuManager) item, text) : null;
			if (item instanceof ActionContributionItem && text.equals(((ActionContributionItem) item).getAction().getText())) {
				found = (ActionContributionItem) item;
			}
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The texts of the columns of the selected row of the table. */
	private static String selectedRow(Tree tree) {
		StringBuilder row = new StringBuilder();
		for (TreeItem item : tree.getSelection()) {
			// Math.max keeps one pass for a tree without columns, reading its single text at index
			// 0. Each text is followed by a space, and no selection gives an empty string.
			for (int i = 0; i < Math.max(1, tree.getColumnCount()); i++) {
				row.append(item.getText(i)).append(' ');
			}
		}
		return row.toString();
	}

	/**
	 * Search in Log on a page of the site view selects the page's first event of the project's run-time
	 * log, Next of the find bar its next one, and the find bar lies whole in the view at the screen's width.
	 */
	@Test
	public void searchInLogThenNextLandsOnThePagesEvents() throws Exception {
		output = Files.createTempDirectory("logged").toFile();
		// The model's outputPath names this folder, and the log goes under its WEB-INF/log as the
		// project's run-time log.
		log = new File(output, "WEB-INF/log/" + WRLogView.RTX_LOG_FILE_NAME);
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { "com.cyderex.ide.wrprojectnature" });
		// AVOID_NATURE_CONFIG records the nature id without running the nature's configure step.
		project.setDescription(description, IResource.AVOID_NATURE_CONFIG, null);
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<?webml version=\"8.6.0.0\"?>\n"
				+ "<WebProject sample2=\"true\" xmlns:gr=\"http://www.cyderex.com/2006/WebML/Graph\" outputPath=\""
				+ output.getAbsolutePath() + "\"><DomainModel/><WebModel homeSiteView=\"sv1\"><SiteView id=\"sv1\" name=\"Public\">"
				+ "<Page id=\"sv1#page1\" name=\"Products\" gr:x=\"30\" gr:y=\"25\"/>"
				+ "<Page id=\"sv1#page2\" name=\"Results\" gr:x=\"330\" gr:y=\"25\"/></SiteView></WebModel></WebProject>";
		project.getFile("Model.wr").create(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), true, null);
		IWorkbenchPage workbenchPage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		Shell window = workbenchPage.getWorkbenchWindow().getShell();
		// A fixed 1280 by 1024 window gives the layout check below a known width.
		window.setBounds(0, 0, 1280, 1024);
		MFMultiEditor editor = (MFMultiEditor) IDE.openEditor(workbenchPage, project.getFile("Model.wr"),
				"com.cyderex.ide.ui.editors.WebProjectEditor");
		flush();
		IMFElement products = editor.getInputModel().getElementById("sv1#page1");
		IMFElement results = editor.getInputModel().getElementById("sv1#page2");
		// The placeholders fill in order: the last digit of the seconds, the http thread number,
		// the s number, the bracketed element id and the message. Of the four events, the first
		// has an empty id, two carry the Products page's final id and one the Results page's.
		String line = "2026-12-15 01:00:0%d,000 INFO  [http-%d] com.shop.Page:12 [s%d] [%s] - %s%n";
		log.getParentFile().mkdirs();
		FileUtils.write(log, String.format(line, 0, 1, 1, "", "Started") + String.format(line, 1, 1, 1, products.getFinalId(), "Products shown")
				+ String.format(line, 2, 2, 2, results.getFinalId(), "Results shown")
				+ String.format(line, 3, 3, 3, products.getFinalId(), "Products shown again"), StandardCharsets.UTF_8);
		WRLogView.getDialogSettings().put("TOGGLE_TABLE_VIEWER", true);

		MFGraphEditor siteView = editor.getEditor(products);
		editor.setActiveEditor(siteView);
		flush();
		EditPart part = (EditPart) siteView.getGraphicalViewer().getEditPartRegistry().get(products);
		// The page's edit part is selected so that it becomes the target of the context menu's
		// actions.
		siteView.getGraphicalViewer().setSelection(new StructuredSelection(part));
		flush();
		ContextMenuProvider menu = (ContextMenuProvider) siteView.getGraphicalViewer().getContextMenu();
		// menuAboutToShow builds the items for the current selection, as opening the menu would;
		// item then searches them.
		menu.menuAboutToShow(menu);
		ActionContributionItem searchInLog = item(menu, "Search in Log");
		assertNotNull(searchInLog);
		searchInLog.getAction().run();
		flush();

		IViewPart view = workbenchPage.findView(WRLogView.VIEW_ID);
		// Maximizing gives the view the window's full width for the layout check.
		workbenchPage.setPartState(workbenchPage.getReference(view), IWorkbenchPage.STATE_MAXIMIZED);
		flush();
		// the find bar (its text, Regex, Previous and Next) above the table of the events
		Composite finder = null;
		for (Shell shell : Display.getCurrent().getShells()) {
			for (Button button : find(shell, Button.class, new ArrayList<Button>())) {
				// Each visible Regex button is taken as a candidate across all shells, and the
				// last one found wins; its parent is treated as the find bar.
				finder = "Regex".equals(button.getText()) && button.isVisible() ? button.getParent() : finder;
			}
		}
		assertNotNull(finder);
		Button next = null;
		for (Button button : find(finder, Button.class, new ArrayList<Button>())) {
			next = "Next".equals(button.getText()) ? button : next;
		}
		Composite area = finder.getParent();
		// The loop climbs from the find bar to the first ancestor that contains a Tree; that
		// ancestor is the area whose width the check below measures.
		while (find(area, Tree.class, new ArrayList<Tree>()).isEmpty()) {
			area = area.getParent();
		}
		Tree tree = find(area, Tree.class, new ArrayList<Tree>()).get(0);
		// The search must select the first Products event, not the later one whose message ends in
		// again.
		assertTrue(selectedRow(tree), selectedRow(tree).contains("Products shown") && !selectedRow(tree).contains("again"));
		// the filters, Group by, Find and Next lie whole in the view
		for (Control control : find(area, Control.class, new ArrayList<Control>())) {
			if (control instanceof Button || control instanceof DateTime || control instanceof Combo || control instanceof Text) {
				// Bounds are mapped from each control's parent into the area's coordinates, so the
				// right edge can be compared with the area's client width.
				Rectangle bounds = Display.getCurrent().map(control.getParent(), area, control.getBounds());
				assertTrue(control + " " + bounds + " in " + area.getClientArea(), bounds.x + bounds.width <= area.getClientArea().width);
			}
		}

		List<String> messages = new ArrayList<String>();
		Runnable close = () -> {
			for (Shell shell : Display.getCurrent().getShells()) {
				if ("Search".equals(shell.getText())) {
					messages.add(shell.getText());
					shell.close();
				}
			}
		};
		// The timer closes and records any shell titled Search still open 500 ms later. A dialog
		// opened during the Next press would be caught this way, and the assertion below would
		// then fail on its title.
		Display.getCurrent().timerExec(500, close);
		next.notifyListeners(SWT.Selection, new Event());
		// A delay of -1 cancels the pending timer once Next has returned.
		Display.getCurrent().timerExec(-1, close);
		flush();
		// An empty list means no Search dialog appeared, so Next reached a further event, which
		// must be the second Products one.
		assertEquals("[]", messages.toString());
		assertTrue(selectedRow(tree), selectedRow(tree).contains("Products shown again"));
	}
}
