package com.cyderex.ide.styles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.ide.styles.core.IStyleProject;
import com.cyderex.ide.styles.core.MobileStyleNature;
import com.cyderex.ide.styles.core.StyleNature;
import com.cyderex.ide.styles.core.resources.LayoutXMLPersister;
import com.cyderex.ide.styles.internal.core.resources.StyleMarker;
import com.cyderex.ide.styles.internal.editors.StyleNativePluginManager;
import com.cyderex.ide.styles.ui.jobs.ImportWR5StyleJob;
import com.cyderex.ide.styles.ui.wizards.StyleProjectCreatorHelper;
import com.cyderex.ide.styles.ui.wizards.StyleProjectWizard;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Test;

/**
 * A style project made as the wizard makes it, found by the style
 * model; the style builder marks an output folder that doesn't exist; renaming
 * the output folder rewrites Layout.xml; a style folder from disk imported as a style project.
 * A mobile style inherits the generator's built-in style and the default style its styling profile names,
 * both read from disk.
 */
public class StyleProjectsTest {

	private final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("BlueStyle");

	@After
	public void deleteProject() throws Exception {
		project.delete(true, null);
	}

	private String layout() throws Exception {
		return IOUtils.toString(project.getFile("Layout.xml").getContents(), "UTF-8");
	}

	private void createLegacyStyleProject(String layoutXml) throws Exception {
		project.create(null);
		project.open(null);
		project.getFile("Layout.xml").create(new ByteArrayInputStream(layoutXml.getBytes(StandardCharsets.UTF_8)), true, null);
		ProjectNatures.addNature(project, StyleNature.ID, null);
	}

	/** Handles the display's events until done, at most 30 s: a busy workspace sends its change notices and runs its jobs late. */
	private static void dispatchUntil(Callable<Boolean> done) throws Exception {
		for (long end = System.currentTimeMillis() + 30000; !done.call() && System.currentTimeMillis() < end;) {
			if (!Display.getCurrent().readAndDispatch()) {
				Thread.sleep(50);
			}
		}
	}

	/** The style model hears of a new style project from the workspace's change notices. */
	private IStyleProject styleProject(String natureId) throws Exception {
		dispatchUntil(() -> StylesPlugin.getStyleModel().getStyleProject(project.getName(), natureId, null) != null);
		return StylesPlugin.getStyleModel().getStyleProject(project.getName(), natureId, null);
	}

	@Test
	public void newStyleProjectIsInTheStyleModel() throws Throwable {
		StyleProjectCreatorHelper.createProject(
				StyleProjectCreatorHelper.createStyleProjectDescription(project.getName(), null, StyleNature.ID), project,
				new NullProgressMonitor());
		assertTrue(project.hasNature(StyleNature.ID));
		assertTrue(layout().contains("<Layout"));
		assertTrue(IOUtils.toString(project.getFile("plugin.xml").getContents(), "UTF-8").contains("BlueStyle"));
		assertTrue(project.getFolder("BlueStyle/css").exists());
		boolean found = false;
		for (IStyleProject styleProject : StylesPlugin.getAllStyleProjects()) {
			found |= styleProject.isWorkspaceProject() && "BlueStyle".equals(styleProject.getName());
		}
		assertTrue("the style model lists the new project", found);
	}

	/** When the project can't be made (a file takes its folder's place), the wizard says so and stays open. */
	@Test
	public void wizardStaysOpenWhenTheProjectCannotBeMade() throws Exception {
		File blocker = project.getWorkspace().getRoot().getLocation().append(project.getName()).toFile();
		Files.write(blocker.toPath(), new byte[0]);
		try {
			StyleProjectWizard wizard = new StyleProjectWizard(project.getName());
			wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
			Shell workbenchShell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
			WizardDialog dialog = new WizardDialog(workbenchShell, wizard);
			dialog.create();
			// the error dialog would block the run: closed after ten seconds
			Display display = Display.getCurrent();
			Runnable closeDialogs = () -> {
				for (Shell shell : display.getShells()) {
					if (shell != workbenchShell && shell != dialog.getShell()) {
						shell.close();
					}
				}
			};
			display.timerExec(10000, closeDialogs);
			try {
				assertFalse(wizard.performFinish());
			} finally {
				display.timerExec(-1, closeDialogs);
				dialog.close();
			}
		} finally {
			Files.deleteIfExists(blocker.toPath());
		}
	}

	/** The style builder finds in a new style project's Layout.xml its main folder as its output. */
	@Test
	public void newStyleProjectHasItsOutputFolder() throws Throwable {
		StyleProjectCreatorHelper.createProject(
				StyleProjectCreatorHelper.createStyleProjectDescription(project.getName(), null, StyleNature.ID), project,
				new NullProgressMonitor());
		project.build(IncrementalProjectBuilder.FULL_BUILD, null);
		for (IMarker marker : project.findMarkers(StyleMarker.PROBLEM, true, IResource.DEPTH_INFINITE)) {
			fail(String.valueOf(marker.getAttribute(IMarker.MESSAGE)));
		}
	}

	@Test
	public void mobileStyleInheritsTheBuiltinAndTheDefaultStyle() throws Throwable {
		StyleProjectCreatorHelper.createProject(
				StyleProjectCreatorHelper.createStyleProjectDescription(project.getName(), null, MobileStyleNature.ID), project,
				new NullProgressMonitor());
		IStyleProject style = styleProject(MobileStyleNature.ID);
		assertEquals(2, style.getInheritedStyleProject().size());
		for (IStyleProject inherited : style.getInheritedStyleProject()) {
			assertNotNull(LayoutXMLPersister.readDocument(inherited).document);
		}
		// the layout editor's native plug-ins look in the style, the built-in and the default style
		new StyleNativePluginManager(style).resetNativePluginsExplorer();
	}

	@Test
	public void missingOutputFolderIsMarked() throws Exception {
		createLegacyStyleProject("<Layout><OutputFolder path=\"Nowhere\"/></Layout>");
		project.build(IncrementalProjectBuilder.FULL_BUILD, null);
		IFile layoutFile = project.getFile("Layout.xml");
		boolean marked = false;
		for (IMarker marker : layoutFile.findMarkers(StyleMarker.PROBLEM, true, IResource.DEPTH_ZERO)) {
			marked |= String.valueOf(marker.getAttribute(IMarker.MESSAGE)).contains("Nowhere");
		}
		assertTrue("the builder marks the missing output folder", marked);
	}

	@Test
	public void styleFolderIsImportedAsAStyleProject() throws Exception {
		File dir = Files.createTempDirectory("OldStyle").toFile();
		try {
			Files.write(new File(dir, "Layout.xml").toPath(), "<Layout/>".getBytes(StandardCharsets.UTF_8));
			new File(dir, "css").mkdir();
			Files.write(new File(dir, "css/site.css").toPath(), "body { color: red; }".getBytes(StandardCharsets.UTF_8));
			ImportWR5StyleJob job = new ImportWR5StyleJob("Import", project.getName(), dir);
			job.schedule();
			job.join();
			assertTrue(job.getResult().isOK());
			assertTrue(project.hasNature(StyleNature.ID));
			assertTrue(project.getFile("css/site.css").exists());
			assertTrue(layout().contains("<Layout"));
		} finally {
			FileUtils.deleteQuietly(dir);
		}
	}

	@Test
	public void renamingTheOutputFolderRewritesLayoutXml() throws Exception {
		createLegacyStyleProject("<Layout><OutputFolder path=\"Out\"/></Layout>");
		project.getFolder("Out").create(true, true, null);
		assertNotNull(styleProject(StyleNature.ID));
		project.getFolder("Out").move(project.getFolder("Published").getFullPath(), true, null);
		// the layout is rewritten on a thread of its own, once the workspace's jobs let it write
		dispatchUntil(() -> layout().contains("Published"));
		assertTrue(layout(), layout().contains("path=\"Published\""));
	}
}
