package com.cyderex.ide.styles.ui.wizards;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import com.cyderex.ide.styles.core.StyleNature;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Test;

/**
 * A 4.x style folder (its _style.xml, static resources under html/) is imported by
 * the wizard's Finish into a new legacy style project with a Layout.xml; a page layout becomes a
 * page template without the 4.x namespace declarations.
 */
public class WR4ImportStyleWizardTest {

	private final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("OldBlue");
	private File dir;

	@After
	public void cleanUp() throws Exception {
		project.delete(true, null);
		FileUtils.deleteQuietly(dir);
	}

	private void write(String path, String content) throws Exception {
		File file = new File(dir, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	/** Runs the wizard's Finish on the style folder, as its first page leaves the context. */
	@SuppressWarnings("unchecked")
	private void importStyle() throws Exception {
		WR4ImportStyleWizard wizard = new WR4ImportStyleWizard();
		wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
		Field contextField = WR4ImportStyleWizard.class.getDeclaredField("context");
		contextField.setAccessible(true);
		Map<String, Object> context = (Map<String, Object>) contextField.get(wizard);
		Shell workbenchShell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		WizardDialog dialog = new WizardDialog(workbenchShell, wizard);
		dialog.create();
		// an error dialog (or the report of files not imported) would block the run: closed after a minute
		Display display = Display.getCurrent();
		Runnable closeDialogs = () -> {
			for (Shell shell : display.getShells()) {
				if (shell != workbenchShell && shell != dialog.getShell()) {
					shell.close();
				}
			}
		};
		display.timerExec(60000, closeDialogs);
		try {
			context.put("sourceDir", dir);
			context.put("styleName", project.getName());
			assertTrue(wizard.performFinish());
		} finally {
			display.timerExec(-1, closeDialogs);
			dialog.close();
		}
	}

	@Test
	public void finishImportsTheStyleIntoANewStyleProject() throws Exception {
		dir = Files.createTempDirectory("wr4style").toFile();
		write("_style.xml", "<stylesheet/>");
		write("html/css/site.css", "body { color: blue; }");
		importStyle();
		assertTrue(project.hasNature(StyleNature.ID));
		assertTrue(project.getFile("Layout.xml").exists());
		assertTrue(project.getFile("css/site.css").exists());
	}

	@Test
	public void pageLayoutBecomesAPageTemplate() throws Exception {
		dir = Files.createTempDirectory("wr4style").toFile();
		write("_style.xml", "<stylesheet><page-layouts>"
				+ "<page-layout name=\"Main\" rendering-language=\"html\" src=\"main.xsl\"/></page-layouts></stylesheet>");
		write("html/main.xsl", "<html xmlns:wr=\"http://www.cyderex.com/2006/WebML/GenTagLib\"><body><wr:Content/></body></html>");
		importStyle();
		String template = IOUtils.toString(project.getFile("Main.page.template").getContents(), "UTF-8");
		assertTrue(template, template.startsWith("#?delimiters "));
		assertTrue(template, template.contains("<wr:Content/>"));
		assertFalse(template, template.contains("xmlns:wr"));
	}

	/** A unit's template keeps its name, less its extension and its dot, before the template suffix. */
	@Test
	public void unitTemplateIsNamedWithoutItsExtension() throws Exception {
		dir = Files.createTempDirectory("wr4style").toFile();
		write("_style.xml", "<stylesheet/>");
		write("units/dataunit/templates/Default.xsl", "<xsl:stylesheet/>");
		importStyle();
		assertTrue(project.getFile("Units/DataUnit/Default.unit.template").exists());
	}
}
