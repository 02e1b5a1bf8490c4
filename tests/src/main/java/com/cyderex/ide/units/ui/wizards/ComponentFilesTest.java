/*
 * Builds components in scratch projects through the same operations the wizards use, then
 * exercises their editors, the version dialog, the HTML guide action and a zip round trip between
 * two projects. Every test starts with createComponent, which makes a web components project with
 * one component. deleteProjects closes all editors without saving, then removes both projects so
 * their names are free for the next test.
 */
package com.cyderex.ide.units.ui.wizards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.FileEditorInput;
import org.junit.After;
import org.junit.Test;

import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.units.ComponentScope;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.actions.CreateHTMLGuideAction;
import com.cyderex.ide.units.core.ITopPluginType;
import com.cyderex.ide.units.dialogs.ConfigureVersionDialog;
import com.cyderex.ide.units.editors.ComponentFormEditor;
import com.cyderex.ide.units.editors.LogicUnitEditor;

/**
 * A component of a web components project is exported to a zip with its
 * Component.properties, and the zip imported into another project puts it back under Components/
 * (the exporter, importer and wizard context are package-private: reached by reflection);
 * its definition and its logic template open in their editors; the project's
 * reference guide is written as HTML.
 */
public class ComponentFilesTest {

	private final IProject source = ResourcesPlugin.getWorkspace().getRoot().getProject("ExportingComponents");
	private final IProject target = ResourcesPlugin.getWorkspace().getRoot().getProject("ImportingComponents");

	@After
	public void deleteProjects() throws Exception {
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
		source.delete(true, true, null);
		target.delete(true, true, null);
	}

	/**
	 * Starts at type, or at the target's own class when type is null, and walks up through the
	 * superclasses. It invokes the first declared method whose name and argument count match;
	 * parameter types are ignored, so with overloads of equal count the getDeclaredMethods order
	 * decides. Static methods are called with a null target and an explicit type.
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

	private static Class<?> part(String simpleName) throws ClassNotFoundException {
		// The class is loaded by its full name through the loader that loaded UnitsPlugin, not the
		// test's own, for classes the test does not reference directly.
		return UnitsPlugin.class.getClassLoader().loadClass("com.cyderex.ide.units.ui.wizards." + simpleName);
	}

	private void createComponent(IProject project, String name) throws Exception {
		WebComponentsProjectWizard.createProject(ResourcesPlugin.getWorkspace().newProjectDescription(project.getName()),
				project, new NullProgressMonitor());
		ComponentWizard wizard = new ComponentWizard();
		// getPluginElementWizardContext is declared on the wizard's superclass, so the lookup
		// starts there. The context is then filled as the wizard's pages would fill it.
		Object wizardContext = call(wizard, ComponentWizard.class.getSuperclass(), "getPluginElementWizardContext");
		call(wizardContext, null, "setTargetProject", project);
		call(wizardContext, null, "setPluginElementName", name);
		call(wizardContext, null, "setComponentScope", ComponentScope.BOTH);
		// The maker is chosen by project type and passed, with the context, to the creation
		// operation, which runs on this thread instead of through the wizard's Finish.
		Object maker = call(wizard, ComponentWizard.class, "getMaker", ComponentsProjectType.WEB);
		((WorkspaceModifyOperation) call(wizard, ComponentWizard.class, "createCreationOperation", wizardContext, maker))
				.run(new NullProgressMonitor());
	}

	@Test
	public void componentFilesOpenInTheirEditors() throws Exception {
		createComponent(source, "Greeting");
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		// as the new component wizard opens the new descriptor: in the editor its file name binds
		IEditorPart editor = IDE.openEditor(page, source.getFile("Components/Greeting/Component.xml"), true);
		// The class name is the message, so a failure shows which editor opened instead.
		assertTrue(editor.getClass().getName(), editor instanceof ComponentFormEditor);
		// as the IDE's "go to component descriptor" opens a workspace component
		assertTrue(editor == page.openEditor(new FileEditorInput(source.getFile("Components/Greeting/Component.xml")),
				ComponentFormEditor.class.getName()));
		// getPageCount is protected in the multi-page editor base class, hence the reflective
		// call, which finds it by walking up from the editor's class.
		assertTrue("general, sub-elements, logic, layout, documentation, version",
				(Integer) call(editor, null, "getPageCount") >= 6);
		assertFalse(editor.isDirty());
		editor = IDE.openEditor(page, source.getFile("Components/Greeting/Logic/Logic.template"),
				"com.cyderex.ide.units.editors.LogicUnitEditor");
		assertTrue(editor instanceof LogicUnitEditor);
	}

	/** The first text field under parent: the author field of the version page and of the version dialog. */
	private static Text firstText(Composite parent) {
		for (Control control : parent.getChildren()) {
			Text found = control instanceof Text ? (Text) control
					: control instanceof Composite ? firstText((Composite) control) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void anAuthorPastedOnTheVersionPageMakesTheEditorDirty() throws Exception {
		createComponent(source, "Greeting");
		FormEditor editor = (FormEditor) IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(),
				source.getFile("Components/Greeting/Component.xml"), true);
		// Pages are found by id. setActivePage returns null when no page has that id, and the next
		// line would then fail.
		FormPage version = (FormPage) editor.setActivePage("version");
		// a paste from the field's context menu changes the text without a key event
		firstText(version.getManagedForm().getForm().getBody()).setText("Someone");
		assertTrue(editor.isDirty());
	}

	@Test
	public void anAuthorTypedInTheVersionDialogIsNotWrittenOnCancel() throws Exception {
		createComponent(source, "Greeting");
		IFile descriptor = source.getFile("Components/Greeting/Component.xml");
		String before = IOUtils.toString(descriptor.getContents(), "UTF-8");
		// The dialog edits the first component type the model holds for the project, which is the
		// one just created.
		ConfigureVersionDialog dialog = new ConfigureVersionDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow()
				.getShell(), UnitsPlugin.getUnitModel(ComponentsProjectType.WEB).getUnitProjects(new IProject[] { source })
				.get(0).getComponentTypes().get(0));
		dialog.create();
		Text author = firstText(dialog.getShell());
		// typed: the text changes, then the key is released
		author.setText("Someone");
		// notifyListeners reaches the field's own KeyUp listeners with an empty event. setText
		// above has already sent Modify, so both notices of a keystroke arrive.
		author.notifyListeners(SWT.KeyUp, new Event());
		dialog.close();
		assertEquals(before, IOUtils.toString(descriptor.getContents(), "UTF-8"));
	}

	@Test
	public void referenceGuideIsWrittenAsHtml() throws Exception {
		createComponent(source, "Greeting");
		CreateHTMLGuideAction action = new CreateHTMLGuideAction();
		// Action is abstract, hence the empty anonymous subclass. selectionChanged gives the
		// action the project as its selection before run is called with no action argument.
		action.selectionChanged(new Action("HTML Guide") {
		}, new StructuredSelection(source));
		action.run(null);
		// Doc~/<project's external name>.html, written by a background job
		IFile html = null;
		// Polls at most 300 times at 100 ms each, about 30 seconds, and stops once an html file is
		// found. refreshLocal is needed each round because files written to disk are not seen by
		// exists or members until the workspace is refreshed.
		for (int i = 0; i < 300 && html == null; i++) {
			Thread.sleep(100);
			source.refreshLocal(IResource.DEPTH_INFINITE, null);
			if (source.getFolder("Doc~").exists()) {
				for (IResource member : source.getFolder("Doc~").members()) {
					if ("html".equals(member.getFileExtension())) {
						html = (IFile) member;
					}
				}
			}
		}
		assertNotNull("the guide is written", html);
		assertTrue(IOUtils.toString(html.getContents(), "UTF-8").contains("Greeting"));
	}

	@Test
	public void exportedComponentIsImportedIntoAnotherProject() throws Exception {
		createComponent(source, "Greeting");
		// a subfolder named like the component keeps its place in the archive
		source.getFolder("Components/Greeting/Images/Greeting").create(true, true, null);
		source.getFile("Components/Greeting/Images/Greeting/32.png").create(IOUtils.toInputStream("png"), true, null);
		ITopPluginType type = UnitsPlugin.getUnitModel(ComponentsProjectType.WEB)
				.getUnitProjects(new IProject[] { source }).get(0).getComponentTypes().get(0);

		// The export context has a non-public no-argument constructor. It is filled with the
		// source project and the component type just read from the model.
		Constructor<?> newContext = part("WR8ExportComponentWizardContext").getDeclaredConstructor();
		newContext.setAccessible(true);
		Object context = newContext.newInstance();
		call(context, null, "setProject", source);
		call(context, null, "setComponentType", type);
		File zip = File.createTempFile("Greeting", ".zip");
		File dir = Files.createTempDirectory("Greeting").toFile();
		try {
			// export is static, so the target is null and part supplies the declaring class.
			call(null, part("WR8ComponentExporter"), "export", zip, context);

			try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
				for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
					// Backslashes in entry names become slashes so nested entries land in
					// subfolders, and mkdirs creates those folders before the copy.
					File file = new File(dir, entry.getName().replace('\\', '/'));
					file.getParentFile().mkdirs();
					// Copies only the current entry's bytes. Without REPLACE_EXISTING, a repeated
					// entry name would throw FileAlreadyExistsException.
					Files.copy(in, file.toPath());
				}
			}
			Properties properties = new Properties();
			try (FileInputStream in = new FileInputStream(new File(dir, "Component.properties"))) {
				properties.load(in);
			}
			assertEquals("Greeting", properties.getProperty("name"));
			assertEquals(ComponentsProjectType.WEB.toString(), properties.getProperty("ComponentsProjectType"));

			createComponent(target, "Other");
			// The importer reads the unpacked folder, not the zip, and is given the component's
			// name and the target project.
			call(null, part("WR8ComponentImporter"), "importUnitFiles", dir, "Greeting", target);
			assertTrue(target.getFile("Components/Greeting/Component.xml").exists());
			// 16.png was made along with the component, so it checks plain copying; 32.png checks
			// the nested folder added above.
			assertTrue(target.getFile("Components/Greeting/Images/16.png").exists());
			assertTrue(target.getFile("Components/Greeting/Images/Greeting/32.png").exists());
			// The imported descriptor must have the same byte length on disk as the source one.
			assertEquals(source.getFile("Components/Greeting/Component.xml").getLocation().toFile().length(),
					target.getFile("Components/Greeting/Component.xml").getLocation().toFile().length());
		} finally {
			zip.delete();
			FileUtils.deleteQuietly(dir);
		}
	}
}
