/*
 * Drives the native plugin manager of a mobile component and its Native Plugins editor page. Both
 * tests make a mobile components project and a Scanner component by calling ComponentWizard's
 * non-public methods through the call helper. The first test builds the manager class by
 * reflection over the component's Component.xml document. It places plugin definitions in the
 * component's folder and in the built-in directory, imports a zip, then checks offering, requiring
 * and a second require. The second test opens the component editor and answers the Add dialogs
 * from a repeating display timer while the test presses Add twice. Cleanup deletes the project and
 * whatever the test wrote into the built-in directory.
 */
package com.cyderex.ide.units.internal.nativ.editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.units.ComponentScope;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.ITopPluginType;
import com.cyderex.ide.units.ui.wizards.ComponentWizard;
import com.cyderex.ide.units.ui.wizards.MobileComponentsProjectWizard;
import com.cyderex.model.query.mobile.nativ.PluginInstance;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.ide.IDE;
import org.junit.After;
import org.junit.Test;

/**
 * The native plugins of a mobile component, as its Native Plugins page manages them: an
 * external plugin zip is imported into the project's NativePlugins folder and offered; once
 * required it is written as a RequiredPlugin with its condition and no longer offered; it cannot be
 * required twice. The project's and the type's own plugins are the user's, by their file names; a
 * built-in plug-in's is a system plugin.
 */
public class NativePluginsTest {

	private final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("MobileNatives");

	/** What the test made in the built-in components plug-in (which ships no native plugin), removed after it. */
	private File builtinMade;

	@After
	public void deleteProject() throws Exception {
		project.delete(true, true, null);
		// Sorting in reverse puts files before the folders that hold them, since File.delete does
		// not remove a non-empty directory.
		if (builtinMade != null) {
			try (Stream<Path> files = Files.walk(builtinMade.toPath())) {
				files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			}
		}
	}

	/**
	 * Searches declared methods from type, or from the target's class when type is null, up
	 * through the superclasses. It invokes the first match by name and argument count, so
	 * overloads with the same count are not told apart. Exceptions from the method arrive wrapped
	 * in InvocationTargetException.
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

	/**
	 * Returns null when no AvailableNativePluginItem has that local identifier, including when the
	 * plugin is listed as some other kind of item.
	 */
	private static NativePluginItem.AvailableNativePluginItem offeredItem(INativePluginManager manager, String localId) {
		for (NativePluginItem item : manager.computeSelectableNativePluginItems()) {
			if (item instanceof NativePluginItem.AvailableNativePluginItem
					&& localId.equals(((NativePluginItem.AvailableNativePluginItem) item).getLocalIdentifier())) {
				return (NativePluginItem.AvailableNativePluginItem) item;
			}
		}
		return null;
	}

	private static boolean offered(INativePluginManager manager, String localId) {
		return offeredItem(manager, localId) != null;
	}

	@Test
	public void importedPluginIsOfferedThenRequiredOnce() throws Exception {
		MobileComponentsProjectWizard.createProject(ResourcesPlugin.getWorkspace().newProjectDescription(project.getName()),
				project, new NullProgressMonitor());
		ComponentWizard wizard = new ComponentWizard();
		// getPluginElementWizardContext is declared on the superclass, so that class is passed
		// explicitly. The operation returned by createCreationOperation is then run directly with
		// a null-progress monitor.
		Object context = call(wizard, ComponentWizard.class.getSuperclass(), "getPluginElementWizardContext");
		call(context, null, "setTargetProject", project);
		call(context, null, "setPluginElementName", "Scanner");
		call(context, null, "setComponentScope", ComponentScope.BOTH);
		Object maker = call(wizard, ComponentWizard.class, "getMaker", ComponentsProjectType.MOBILE);
		((WorkspaceModifyOperation) call(wizard, ComponentWizard.class, "createCreationOperation", context, maker))
				.run(new NullProgressMonitor());
		// Picks the workspace project among the unit projects found for this project, and its
		// first component type.
		ITopPluginType<?, ?, ?> type = UnitsPlugin.getUnitModel(ComponentsProjectType.MOBILE)
				.getUnitProjects(new IProject[] { project }).stream().filter(p -> p.isWorkspaceProject()).findFirst().get().getComponentTypes().get(0);
		// Read from the file on disk; the manager edits this same object, which the later XPath
		// check reads.
		Document document = new SAXReader().read(project.getFile("Components/Scanner/Component.xml").getLocation().toFile());
		// a plugin of the type's own NativePlugins folder
		File own = project.getFolder("Components/Scanner/NativePlugins").getLocation().toFile();
		own.mkdirs();
		Files.write(new File(own, "flash.xml").toPath(), "<plugin id=\"cordova-plugin-flash\" version=\"1.0.0\"/>".getBytes(StandardCharsets.UTF_8));
		// a plugin of the built-in components plug-in
		File builtin = new File(ComponentsProjectType.MOBILE.getBuiltinDirectory(), "NativePlugins");
		// If the built-in directory already exists, only torch.xml is marked for removal; if it
		// does not, the directory that mkdirs creates is marked instead.
		builtinMade = builtin.getParentFile().exists() ? new File(builtin, "torch.xml") : builtin.getParentFile();
		builtin.mkdirs();
		Files.write(new File(builtin, "torch.xml").toPath(), "<plugin id=\"cordova-plugin-torch\" version=\"1.0.0\"/>".getBytes(StandardCharsets.UTF_8));

		// what the Native Plugins page makes for the component open in its editor
		Constructor<?> newManager = Class.forName(getClass().getPackage().getName() + ".ComponentNativePluginManager", true,
				UnitsPlugin.class.getClassLoader()).getDeclaredConstructor(ITopPluginType.class, Document.class);
		newManager.setAccessible(true);
		INativePluginManager manager = (INativePluginManager) newManager.newInstance(type, document);

		// the zip the import dialog offers (*.zip), a plugin.xml at its root
		File external = new File(Files.createTempDirectory("plugins").toFile(), "barcode.zip");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(external))) {
			zip.putNextEntry(new ZipEntry("plugin.xml"));
			zip.write("<plugin id=\"cordova-plugin-barcode\" version=\"1.2.0\"><name>Barcode</name></plugin>".getBytes(StandardCharsets.UTF_8));
		}
		// The local identifier is the zip's name without its extension, and the zip is copied into
		// the project's NativePlugins folder.
		assertEquals("barcode", manager.importNativePlugin(external));
		assertTrue(project.getFile("NativePlugins/barcode.zip").exists());
		assertTrue(offered(manager, "barcode"));
		// the Add dialog lists the project's and the type's own plugins as the user's, by their file names
		for (String file : new String[] { "barcode.zip", "flash.xml" }) {
			// The local id is the file name up to its first dot: "barcode.zip" gives "barcode" and
			// "flash.xml" gives "flash".
			NativePluginItem.AvailableNativePluginItem item = offeredItem(manager, file.substring(0, file.indexOf('.')));
			assertFalse(file + " offered as a built-in plugin", item.isBuiltin());
			assertEquals(file, item.getDefinitionFileName());
		}
		assertTrue("the built-in plug-in's plugin offered as the user's", offeredItem(manager, "torch").isBuiltin());

		PluginInstance barcode = manager.getPluginInstanceByLocalIdentifier("barcode");
		// Id, version and name come from the plugin.xml inside the zip.
		assertEquals("cordova-plugin-barcode 1.2.0 Barcode", barcode.getPluginId() + " " + barcode.getPluginVersion() + " " + barcode.getName().get());
		// addRequiredNativePlugin is reached through call, as is each method of the returned item.
		Object required = call(manager, null, "addRequiredNativePlugin", barcode);
		// the required list shows it outside the System Plugins group, by its file name
		assertFalse("the imported plugin required as a built-in plugin", (Boolean) call(required, null, "isBuiltin"));
		assertEquals("barcode.zip", call(required, null, "getDefinitionFileName"));
		call(required, null, "setRequirementCondition", "platform == 'android'");
		// The requirement is written into the document as a RequiredPlugin with the local id and a
		// RequirementCondition child.
		assertNotNull(document.selectSingleNode("//NativePlugins/RequiredPlugin[@localId='barcode']"
				+ "[RequirementCondition = \"platform == 'android'\"]"));
		assertFalse("a required plugin is offered no more", offered(manager, "barcode"));
		try {
			// Invoked through reflection, so the IllegalStateException from the second require
			// arrives as the cause of an InvocationTargetException.
			call(manager, null, "addRequiredNativePlugin", barcode);
			fail("required twice");
		} catch (InvocationTargetException expected) {
			assertTrue(expected.getCause() instanceof IllegalStateException);
		}
		external.delete();
	}

	/**
	 * Adding again, from the same zip, a plugin that is already required replaces its entry in the
	 * component's document, so the editor is dirty and Save writes the replacement.
	 */
	@Test
	public void replacingARequiredPluginMakesTheEditorDirty() throws Exception {
		MobileComponentsProjectWizard.createProject(ResourcesPlugin.getWorkspace().newProjectDescription(project.getName()),
				project, new NullProgressMonitor());
		ComponentWizard wizard = new ComponentWizard();
		Object context = call(wizard, ComponentWizard.class.getSuperclass(), "getPluginElementWizardContext");
		call(context, null, "setTargetProject", project);
		call(context, null, "setPluginElementName", "Scanner");
		call(context, null, "setComponentScope", ComponentScope.BOTH);
		Object maker = call(wizard, ComponentWizard.class, "getMaker", ComponentsProjectType.MOBILE);
		((WorkspaceModifyOperation) call(wizard, ComponentWizard.class, "createCreationOperation", context, maker))
				.run(new NullProgressMonitor());
		File external = new File(Files.createTempDirectory("plugins").toFile(), "barcode.zip");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(external))) {
			zip.putNextEntry(new ZipEntry("plugin.xml"));
			zip.write("<plugin id=\"cordova-plugin-barcode\" version=\"1.2.0\"><name>Barcode</name></plugin>".getBytes(StandardCharsets.UTF_8));
		}
		FormEditor editor = (FormEditor) IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(),
				project.getFile("Components/Scanner/Component.xml"), true);
		// setActivePage by page id returns the page object, whose private field holds the part
		// behind the Add button.
		Object page = editor.setActivePage("NativePlugins");
		Field partField = page.getClass().getDeclaredField("fRequiredNativePluginsPart");
		partField.setAccessible(true);
		Object part = partField.get(page);
		// the Add dialog: import the zip, OK, and OK to overwrite the file already imported
		Display display = Display.getCurrent();
		// performAddButton opens modal dialogs and does not return until they close. This runnable
		// fires from inside their event loops through timerExec and presses their controls.
		Runnable importZip = new Runnable() {
			@Override
			public void run() {
				// scheduled first: pressing OK runs the next dialog's loop before this returns
				display.timerExec(200, this);
				for (Shell shell : display.getShells()) {
					// The Add dialog is recognised by the simple class name of its shell's data.
					if (shell.getData() != null && shell.getData().getClass().getSimpleName().equals("AddRequiredNativePluginSelectionDialog")) {
						Button available = button(shell, "Select an available native plugin");
						Button importing = button(shell, "Import and add a native plugin from a ZIP file");
						// Once the import option is selected, later ticks leave the dialog alone,
						// so each dialog is filled and confirmed only once.
						if (!importing.getSelection()) {
							available.setSelection(false);
							importing.setSelection(true);
							importing.notifyListeners(SWT.Selection, new Event());
							text(shell).setText(external.getPath());
							button(shell, "OK").notifyListeners(SWT.Selection, new Event());
						}
					} else if ("Overwrite".equals(shell.getText())) {
						button(shell, "OK").notifyListeners(SWT.Selection, new Event());
					}
				}
			}
		};
		display.timerExec(200, importZip);
		try {
			call(part, null, "performAddButton");
			assertTrue("the plugin first required makes the editor dirty", editor.isDirty());
			editor.doSave(new NullProgressMonitor());
			assertFalse(editor.isDirty());
			// The second Add imports the same zip again: the overwrite is confirmed, and the
			// required entry is replaced.
			call(part, null, "performAddButton");
		} finally {
			// A negative delay cancels the pending timer, so the runnable stops rescheduling
			// itself.
			display.timerExec(-1, importZip);
			external.delete();
		}
		assertTrue("replacing the required plugin makes the editor dirty", editor.isDirty());
		editor.close(false);
	}

	/**
	 * Depth-first search comparing button labels with the '&' mnemonic markers removed; null when
	 * none matches.
	 */
	private static Button button(Composite parent, String text) {
		for (Control child : parent.getChildren()) {
			if (child instanceof Button && text.equals(((Button) child).getText().replace("&", ""))) {
				return (Button) child;
			}
			Button found = child instanceof Composite ? button((Composite) child, text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Returns the first Text in depth-first order, which the test uses as the dialog's path field;
	 * null when there is none.
	 */
	private static Text text(Composite parent) {
		for (Control child : parent.getChildren()) {
			Text found = child instanceof Text ? (Text) child : child instanceof Composite ? text((Composite) child) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
