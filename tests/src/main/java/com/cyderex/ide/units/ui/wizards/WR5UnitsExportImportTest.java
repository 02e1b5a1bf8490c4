/*
 * Runs the 5.x round trip in one test. A component made in a web components project is exported by
 * WR5ExportUnitWizard, taken back by WR5ImportUnitWizard into a legacy project made by
 * ImportWR5UnitsProjectJob, and converted by ConvertProjectsHandler. The wizards are driven
 * through the fields their pages would set, reached by reflection with call and field. Message
 * dialogs that would block the UI thread are closed by timers. cleanUp then closes editors and
 * deletes both projects and the scratch folder.
 */
package com.cyderex.ide.units.ui.wizards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.ui.handlers.ConvertProjectsHandler;
import com.cyderex.ide.units.ComponentScope;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.ui.jobs.ImportWR5UnitsProjectJob;

import org.apache.commons.io.FileUtils;
import org.dom4j.io.SAXReader;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.junit.After;
import org.junit.Test;

/**
 * The 5.x export wizard's Finish zips a component under Units/ (its descriptor as
 * Units/Unit.xml) with its Unit.properties (name, author, version); the 5.x import wizard takes that
 * zip back into Units/&lt;name&gt; of a legacy components project, which Convert Projects turns
 * into a components project holding the component again.
 */
public class WR5UnitsExportImportTest {

	private final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("Web5Components");
	private final IProject legacy = ResourcesPlugin.getWorkspace().getRoot().getProject("Legacy5Components");
	/**
	 * The nanoTime suffix gives each test instance its own scratch folder, which exists only once
	 * the test calls mkdirs.
	 */
	private final File dir = new File(System.getProperty("java.io.tmpdir"), "wr5units" + System.nanoTime());

	@After
	public void cleanUp() throws Exception {
		// Editors are closed without saving before the projects under them are deleted.
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
		project.delete(true, true, null);
		legacy.delete(true, true, null);
		FileUtils.deleteQuietly(dir);
	}

	/**
	 * Matches on name and argument count only, searching type or the target's class and then its
	 * superclasses.
	 */
	private static Object call(Object target, Class<?> type, String name, Object... args) throws Exception {
		for (Class<?> c = type != null ? type : target.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					return m.invoke(target, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static Object field(Object target, String name) throws Exception {
		// getDeclaredField searches only the runtime class itself, so a field declared in a
		// superclass throws NoSuchFieldException.
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void componentIsExportedAndImportedBack() throws Exception {
		WebComponentsProjectWizard.createProject(ResourcesPlugin.getWorkspace().newProjectDescription(project.getName()),
				project, new NullProgressMonitor());
		ComponentWizard componentWizard = new ComponentWizard();
		Object componentContext = call(componentWizard, ComponentWizard.class.getSuperclass(), "getPluginElementWizardContext");
		call(componentContext, null, "setTargetProject", project);
		call(componentContext, null, "setPluginElementName", "Greeting");
		call(componentContext, null, "setComponentScope", ComponentScope.BOTH);
		Object maker = call(componentWizard, ComponentWizard.class, "getMaker", ComponentsProjectType.WEB);
		((WorkspaceModifyOperation) call(componentWizard, ComponentWizard.class, "createCreationOperation", componentContext, maker))
				.run(new NullProgressMonitor());

		// what the export wizard's pages put in its context: the component, the place and name of the zip
		dir.mkdirs();
		WR5ExportUnitWizard export = new WR5ExportUnitWizard();
		export.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
		Field contextField = WR5ExportUnitWizard.class.getDeclaredField("wizardContext");
		contextField.setAccessible(true);
		// The export wizard keeps its page input in a map keyed by string, which the test fills
		// directly with unit, name and location.
		Map<String, Object> context = (Map<String, Object>) contextField.get(export);
		context.put("unit", UnitsPlugin.getUnitModel(ComponentsProjectType.WEB)
				.getUnitProjects(new IProject[] { project }).get(0).getComponentTypes().get(0));
		// The name becomes the zip's file name, which is read back below as greeting.zip.
		context.put("name", "greeting");
		// a zip that cannot be written is reported (its message closed here) and keeps the wizard open
		context.put("location", new File(dir, "missing").getPath());
		// JFace windows store themselves as their shell's data, so this finds open message
		// dialogs. The timer fires after two seconds, while performFinish is showing the error.
		Display.getCurrent().timerExec(2000, () -> {
			for (Shell shell : Display.getCurrent().getShells()) {
				if (shell.getData() instanceof MessageDialog) {
					shell.close();
				}
			}
		});
		// For the location that cannot be written, Finish returns false, so the wizard would stay
		// open.
		assertFalse(export.performFinish());
		// The same context now gets a writable folder, so the second Finish succeeds.
		context.put("location", dir.getPath());
		assertTrue(export.performFinish());
		List<String> entries = new ArrayList<>();
		Properties properties = new Properties();
		try (ZipFile zip = new ZipFile(new File(dir, "greeting.zip"))) {
			for (ZipEntry entry : Collections.list(zip.entries())) {
				// Separators are turned into slashes so the entry checks hold whichever separator
				// the exporter wrote.
				entries.add(entry.getName().replace('\\', '/'));
			}
			properties.load(zip.getInputStream(zip.getEntry("Unit.properties")));
		}
		assertTrue(entries.toString(), entries.contains("Units/Unit.xml"));
		assertTrue(entries.toString(), entries.contains("Units/Images/16.png"));
		assertEquals("Greeting", properties.getProperty("name"));

		// the zip imported back by the 5.x import wizard into a 5.x components project (its Units and ValidationRules folders,
		// brought in by the 5.x project import's job): the page's file and project
		File legacyFolder = new File(dir, legacy.getName());
		new File(legacyFolder, "Units").mkdirs();
		new File(legacyFolder, "ValidationRules").mkdirs();
		// runInWorkspace runs the job's body on this thread, so the legacy project exists before
		// the import wizard lists projects.
		assertTrue(new ImportWR5UnitsProjectJob("Import", legacy.getName(), legacyFolder).runInWorkspace(new NullProgressMonitor()).isOK());
		WR5ImportUnitWizard wizard = new WR5ImportUnitWizard();
		wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
		WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
		// With blocking off, open returns once the pages' controls are built, so the page fields
		// can be set from here.
		dialog.setBlockOnOpen(false);
		dialog.open();
		try {
			Object page = field(wizard, "mainPage");
			((FileFieldEditor) field(page, "fileEditor")).setStringValue(new File(dir, "greeting.zip").getPath());
			((TableViewer) field(page, "projectsViewer")).setSelection(new StructuredSelection(legacy));
			// A null error message means the page accepts the chosen zip and project.
			assertEquals(null, ((WizardPage) page).getErrorMessage());
			assertTrue(wizard.performFinish());
		} finally {
			dialog.close();
		}
		// The folder is Greeting, the component's name, not greeting from the zip's file name.
		assertTrue(legacy.getFile("Units/Greeting/Unit.xml").exists());
		assertTrue(legacy.getFile("Units/Greeting/Images/16.png").exists());
		assertTrue("Unit.properties is not copied", !legacy.getFile("Unit.properties").exists());

		// Convert Projects (its handler, for the selected project); a failure's message would block the run: closed after
		// half a minute
		Display display = Display.getCurrent();
		Runnable closeMessages = () -> {
			for (Shell shell : display.getShells()) {
				if (shell.getData() instanceof MessageDialog) {
					shell.close();
				}
			}
		};
		// This timer closes dialogs only if the handler is still showing one after 30 seconds; the
		// finally block cancels it.
		display.timerExec(30000, closeMessages);
		try {
			assertTrue(ConvertProjectsHandler.run(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), legacy));
		} finally {
			// A delay of -1 cancels the pending timer for that same runnable.
			display.timerExec(-1, closeMessages);
		}
		File component = legacy.getFile("Components/Greeting/Component.xml").getLocation().toFile();
		assertTrue("the unit is converted", component.exists());
		// The converted descriptor must parse as XML with Component as its root element.
		assertEquals("Component", new SAXReader().read(component).getRootElement().getName());
		assertTrue(legacy.getFile("Components/Greeting/Images/16.png").exists());
	}
}
