/*
 * Starts a CssValidatorServer and points the validator address property at it. It then builds a
 * style project holding a CSS file with a misspelled property, opens that file in the default text
 * editor and runs the Validate CSS action on the workbench window. The report is looked up as an
 * .html file in the project's .Temp~ folder and must count one error and name the misspelled
 * property. cleanUp closes the editors, deletes the project, stops the server and clears the
 * property.
 */
package com.cyderex.ide.styles.ui.actions;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.ide.styles.core.StyleNature;
import com.cyderex.stubs.css.CssValidatorServer;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.After;
import org.junit.Test;

/**
 * The Validate CSS action, on a .css file open in a text editor, sends it to the CSS
 * validator (the stand-in on this machine) and writes the report of its answer beside the style.
 */
public class ValidateCSSTest {

	private final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("CssStyle");
	private CssValidatorServer validator;

	@After
	public void cleanUp() throws Exception {
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
		project.delete(true, null);
		validator.stop();
		System.clearProperty("wr.cssValidatorAddress");
	}

	@Test
	public void reportListsTheErrorsOfTheOpenCss() throws Exception {
		validator = CssValidatorServer.start(0);
		// The property is set before the action runs and cleared again in cleanUp.
		System.setProperty("wr.cssValidatorAddress", validator.getUrl());
		project.create(null);
		project.open(null);
		project.getFile("Layout.xml").create(new ByteArrayInputStream("<Layout/>".getBytes(StandardCharsets.UTF_8)), true, null);
		ProjectNatures.addNature(project, StyleNature.ID, null);
		IFile css = project.getFile("site.css");
		// "colr" is the single misspelling the report must count and name.
		css.create(new ByteArrayInputStream("body { colr: red; }".getBytes(StandardCharsets.UTF_8)), true, null);
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IWorkbenchPage page = window.getActivePage();
		IDE.openEditor(page, css, "org.eclipse.ui.DefaultTextEditor");

		ValidateCSS validateCSS = new ValidateCSS();
		validateCSS.init(window);
		Action action = new Action() {
		};
		// The selection is empty; the action's enablement depends on the active editor holding a
		// .css file.
		validateCSS.selectionChanged(action, StructuredSelection.EMPTY);
		assertTrue("enabled for a .css file in a text editor", action.isEnabled());
		// an error dialog (or a browser that cannot show the report) would block the run: closed after a minute
		Display display = Display.getCurrent();
		Runnable closeDialogs = () -> {
			for (Shell shell : display.getShells()) {
				if (shell != window.getShell()) {
					shell.close();
				}
			}
		};
		// The timer is set to 60000 ms and cancelled in finally with a negative delay, so it never
		// fires after the run.
		display.timerExec(60000, closeDialogs);
		try {
			validateCSS.run(action);
		} finally {
			display.timerExec(-1, closeDialogs);
		}
		IResource[] reports = project.getFolder(".Temp~").members();
		String report = null;
		// If several .html files exist, the last one in member order is the one kept.
		for (IResource member : reports) {
			if (member.getName().endsWith(".html")) {
				report = IOUtils.toString(((IFile) member).getContents(), "UTF-8");
			}
		}
		// String.valueOf gives a readable message when no report was found.
		assertTrue(String.valueOf(report), report != null && report.contains("1 error(s)"));
		assertTrue(report, report.contains("colr"));
	}
}
