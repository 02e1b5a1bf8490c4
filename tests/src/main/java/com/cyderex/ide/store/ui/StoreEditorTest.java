/*
 * Integration tests that drive the add-ons editor, its wizards and dialogs, and StoreCore against
 * a local StoreServer. The server is started once per class with a publisher, a manager and a
 * public user, and its address reaches the store core bundle through system properties before that
 * bundle is restarted. Before each test, the engine's configuration (read by reflection), the
 * credentials and the workspace's projects are captured; after each test they are restored,
 * editors are closed and new projects deleted. Tests that wait on asynchronous work pump the
 * display in polling loops bounded by a deadline. Helpers publish items and approved versions
 * through the core calls and wizards the UI itself uses, and find widgets by walking the control
 * tree.
 */
package com.cyderex.ide.store.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.cyderex.commons.eclipse.ui.dialogs.CommonTitleAreaDialog;
import com.cyderex.commons.eclipse.ui.dialogs.CommonTrayDialog;
import com.cyderex.commons.eclipse.ui.dialogs.DialogConfiguration;
import com.cyderex.commons.eclipse.ui.dialogs.Dialogs;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.startup.Configuration;
import com.cyderex.commons.startup.CredentialsInfo;
import com.cyderex.commons.startup.Engine;
import com.cyderex.commons.startup.SerialTypeHelper;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.core.WRVariablesUtils;
import com.cyderex.ide.deploy.DeployTests;
import com.cyderex.ide.deploy.core.DeployConstants;
import com.cyderex.ide.deploy.core.DeployCore;
import com.cyderex.ide.deploy.core.launching.LocalLaunchConfigurationDelegate;
import com.cyderex.ide.store.core.StoreCore;
import com.cyderex.ide.store.core.model.IItem;
import com.cyderex.ide.store.core.model.IVersion;
import com.cyderex.ide.store.core.model.StoreMetaModel;
import com.cyderex.ide.store.ui.dialogs.ItemCreatedDialog;
import com.cyderex.ide.store.ui.editors.StoreEditor;
import com.cyderex.ide.store.ui.preferences.StorePreferenceConstants;
import com.cyderex.ide.store.ui.preferences.StorePreferencePage;
import com.cyderex.ide.store.ui.viewers.StoreViewers;
import com.cyderex.ide.store.ui.wizards.NewStoreItemWizard;
import com.cyderex.ide.store.ui.wizards.NewStoreVersionWizard;
import com.cyderex.ide.store.ui.wizards.UpdateStoreItemWizard;
import com.cyderex.mf.core.IModelDocument;
import com.cyderex.mf.core.ModelReader;
import com.cyderex.stubs.store.StoreServer;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.eclipse.ui.internal.intro.IntroDescriptor;
import org.eclipse.ui.intro.IIntroManager;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;

/**
 * The add-ons editor against the store stand-in: the menu command opens it, its keyword field framed; without
 * activation an install is refused (the install's licence check); with the state an accepted
 * licence leaves and a store login, the automation entry opens the editor and installs by id, silently, an
 * item a publisher published and a manager approved, which the Search page then offers to update to its
 * next version. The publisher page's Add Component... offers the new item's
 * first version. The catalogue search keeps the items matching its text, the
 * store preferences a valid items-per-page only. The Learning Center command
 * shows the workbench intro. A manager's Roles page names the users. A build runs while the editor is open.
 */
public class StoreEditorTest {

	/**
	 * Shared by every test; started in pointTheStoreAtThisMachine and stopped in stopServer.
	 */
	private static StoreServer server;

	/**
	 * Engine's private static currentConfiguration: null stands for no activation, and
	 * acceptLicence fills it with a built Configuration.
	 */
	private Field configurationField;
	/**
	 * Value held before the test, written back by restoreLicenceState.
	 */
	private Object savedConfiguration;
	private CredentialsInfo savedCredentials;
	/**
	 * JUnit makes a new instance per test, so this set starts empty each time; any project not in
	 * it afterwards is deleted.
	 */
	private final Set<IProject> projectsBefore = new HashSet<>();

	@BeforeClass
	public static void pointTheStoreAtThisMachine() throws Exception {
		server = StoreServer.start(0);
		server.addUser("pub", "secret", "publisher");
		server.addUser("boss", "secret", "manager");
		server.addUser("joe", "secret", "publicUser");
		// The properties are set before the core bundle is stopped and started again, so that its
		// fresh start sees the local server's address.
		System.setProperty("wr.storeAddress", server.getBaseAddress());
		System.setProperty("Store.enableAllResourceType", "true");
		Bundle bundle = Platform.getBundle("com.cyderex.ide.store.core");
		bundle.stop();
		bundle.start();
	}

	@AfterClass
	public static void stopServer() {
		// Clears the stored store login so these tests' accounts don't outlive the class.
		StoreCore.getDefault().saveCredentials("", "");
		server.stop();
	}

	@Before
	public void saveLicenceState() throws Exception {
		// getDeclaredField with setAccessible because the field is private; get(null) because it
		// is static.
		configurationField = Engine.class.getDeclaredField("currentConfiguration");
		configurationField.setAccessible(true);
		savedConfiguration = configurationField.get(null);
		savedCredentials = WRUIStartupPlugin.getCredentialsInfo();
		projectsBefore.addAll(Arrays.asList(ResourcesPlugin.getWorkspace().getRoot().getProjects()));
	}

	@After
	public void restoreLicenceState() throws Exception {
		// Some tests switch silent mode on, so it is reset first.
		StoreUI.getDefault().setSilentMode(false);
		configurationField.set(null, savedConfiguration);
		SerialTypeHelper.setCredentials(savedCredentials);
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		// false closes the editors without asking to save.
		page.closeAllEditors(false);
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			if (!projectsBefore.contains(project)) {
				// true forces deletion even when the resource tree is out of sync with the disk.
				project.delete(true, null);
			}
		}
	}

	/** What an accepted activation leaves: the stored credentials with a serial, and the engine's configuration. */
	private void acceptLicence() throws Exception {
		// The serial is what sets these credentials apart from the plain ones other tests store.
		CredentialsInfo credentials = new CredentialsInfo("joe", "secret", "SERIAL-1");
		SerialTypeHelper.setCredentials(credentials);
		// Takes the first declared constructor and passes credentials, null, DAYS_90 and false, so
		// that constructor must have that parameter list.
		Constructor<?> newConfiguration = Configuration.class.getDeclaredConstructors()[0];
		newConfiguration.setAccessible(true);
		configurationField.set(null,
				newConfiguration.newInstance(credentials, null, Configuration.BombRTMode.DAYS_90, false));
	}

	@Test
	public void menuCommandOpensTheStoreEditor() throws Exception {
		// The same command id the menu runs; the editor is then looked up by its shared
		// EDITOR_INPUT.
		PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand("com.cyderex.ide.store.ui.openStoreEditor", null);
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		StoreEditor editor = (StoreEditor) page.findEditor(StoreEditor.EDITOR_INPUT);
		assertNotNull(editor);
		// fSearchPage's declared type is used to reach the search page's private searchText field,
		// whose style must include the SWT.BORDER bit.
		Field searchPage = StoreEditor.class.getDeclaredField("fSearchPage");
		searchPage.setAccessible(true);
		Field searchText = searchPage.getType().getDeclaredField("searchText");
		searchText.setAccessible(true);
		Text keywords = (Text) searchText.get(searchPage.get(editor));
		assertTrue("the keyword field shows its border", (keywords.getStyle() & SWT.BORDER) != 0);
	}

	/**
	 * A project's build configuration, run as its Build As entry runs it (in the background), ends
	 * while the add-ons editor is open: the build saves the dirty editors before it starts.
	 */
	@Test
	public void buildRunsWhileTheStoreEditorIsOpen() throws Exception {
		// Activation and the publisher's login come first so that the Publisher page has nodes to
		// show.
		acceptLicence();
		StoreCore.getDefault().authenticate("pub", "secret");
		PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand("com.cyderex.ide.store.ui.openStoreEditor", null);
		StoreEditor editor = (StoreEditor) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.findEditor(StoreEditor.EDITOR_INPUT);
		// the Publisher page with its first node selected, its details shown
		editor.setActivePage("Publisher");
		Display display = Display.getCurrent();
		// Waits up to 30 s: readAndDispatch runs one pending UI event, and the 50 ms sleep happens
		// only when none was pending; if the tree is still empty at the deadline, getItem(0)
		// fails.
		long end = System.currentTimeMillis() + 30000;
		Tree tree = findTree(editor.findPage("Publisher").getPartControl());
		while (tree.getItemCount() == 0 && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				Thread.sleep(50);
			}
		}
		// setSelection alone sends no Selection event in SWT, so one carrying the item is sent by
		// hand to run the page's listener.
		Event click = new Event();
		click.item = tree.getItem(0);
		tree.setSelection(tree.getItem(0));
		tree.notifyListeners(SWT.Selection, click);
		// Drains every pending event without sleeping, so the details page is built before the
		// build starts.
		while (display.readAndDispatch()) {
			// the details page is shown
		}
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("storebuild");
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { "com.cyderex.ide.wrprojectnature" });
		// AVOID_NATURE_CONFIG attaches the nature id without running its configure step.
		project.setDescription(description, IResource.AVOID_NATURE_CONFIG, null);
		// Smallest model file the build is given here: a project with empty provider, domain and
		// web models.
		String model = "<WebProject id='prj' name='Shop'><ServiceDataProviders id='sdp'/><DomainModel id='dm'/><WebModel id='wm'/></WebProject>";
		project.getFile("Model.wr").create(new ByteArrayInputStream(model.getBytes(StandardCharsets.UTF_8)), true, null);
		File deployDir = java.nio.file.Files.createTempDirectory("deploy").toFile();
		// The three deploy variables are pointed into the temp directory; the previous values come
		// back and are restored in the finally block.
		Map<String, String> savedVariables = DeployTests.storeVariables("deploy_loc", deployDir.getPath(),
				"webapps_loc", new File(deployDir, "webapps").getPath(), "build_loc", new File(deployDir, "build").getPath());
		// The recorder listens for deploy events; launchAndWait runs the launch and its recorded
		// outcome must read "done".
		DeployTests.Recorder recorder = new DeployTests.Recorder(false);
		DeployCore.getDefault().addDeployListener(recorder);
		try {
			ILaunchConfiguration configuration = DeployCore.createNewLaunchConfiguration(DebugPlugin
					.getDefault().getLaunchManager().getLaunchConfigurationType(LocalLaunchConfigurationDelegate.TYPE_ID),
					project, "storebuild", DeployConstants.LaunchMode.BUILD);
			DeployTests.launchAndWait(recorder, () -> DebugUITools.launch(configuration, "cyderexBuild"));
			assertEquals("done", recorder.outcome);
		} finally {
			DeployCore.getDefault().removeDeployListener(recorder);
			WRVariablesUtils.storeVariables(savedVariables);
			// The model is unregistered before its project is deleted.
			MFPlugin.getDefault().unregisterModel(project.getFile("Model.wr"));
			project.delete(true, true, null);
			FileUtils.deleteQuietly(deployDir);
		}
	}

	/** A manager's login adds the Roles page, whose table names each privileged user. */
	@Test
	public void rolesPageNamesTheManager() throws Exception {
		// Logs in as "joe" and opens the editor first, then switches to the manager, so the Roles
		// page has to appear on a login change while the editor is open.
		StoreCore.getDefault().authenticate("joe", "secret");
		PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand("com.cyderex.ide.store.ui.openStoreEditor", null);
		StoreEditor editor = (StoreEditor) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.findEditor(StoreEditor.EDITOR_INPUT);
		StoreCore.getDefault().authenticate("boss", "secret");
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + 30000;
		Table table = null;
		// Each round looks for the Roles page until it exists, activates it and takes its table,
		// then keeps waiting until rows arrive or 30 s pass; a table still null fails the next
		// assertion.
		while ((table == null || table.getItemCount() == 0) && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				Thread.sleep(50);
			}
			if (table == null && editor.findPage("Roles") != null) {
				editor.setActivePage("Roles");
				table = findTable(editor.findPage("Roles").getPartControl());
			}
		}
		assertNotNull("the manager gets the Roles page", table);
		List<String> users = new ArrayList<>();
		for (TableItem row : table.getItems()) {
			// The first column holds the user name.
			users.add(row.getText(0));
		}
		assertTrue(users.toString(), users.contains("boss"));
	}

	/**
	 * Depth-first search in pre-order returning the first Tree; a control that isn't a Composite
	 * gives an empty child array, and null means none was found.
	 */
	private static Tree findTree(Control control) {
		if (control instanceof Tree) {
			return (Tree) control;
		}
		for (Control child : control instanceof Composite ? ((Composite) control).getChildren() : new Control[0]) {
			Tree tree = findTree(child);
			if (tree != null) {
				return tree;
			}
		}
		return null;
	}

	/**
	 * Same walk as findTree, looking for a Table.
	 */
	private static Table findTable(Control control) {
		if (control instanceof Table) {
			return (Table) control;
		}
		for (Control child : control instanceof Composite ? ((Composite) control).getChildren() : new Control[0]) {
			Table table = findTable(child);
			if (table != null) {
				return table;
			}
		}
		return null;
	}

	@Test
	@SuppressWarnings("restriction")
	public void learningCenterCommandShowsTheIntro() throws Exception {
		// the intro bound as the product binds it (the test application runs without the product)
		((Workbench) PlatformUI.getWorkbench()).setIntroDescriptor((IntroDescriptor) WorkbenchPlugin.getDefault()
				.getIntroRegistry().getIntro("com.cyderex.ide.branding.intro"));
		IIntroManager intro = PlatformUI.getWorkbench().getIntroManager();
		// The intro is closed in the finally block so that it doesn't cover the workbench for
		// later tests.
		PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand("com.cyderex.ide.store.ui.openLearningCenter", null);
		try {
			assertNotNull(intro.getIntro());
		} finally {
			if (intro.getIntro() != null) {
				intro.closeIntro(intro.getIntro());
			}
		}
	}

	@Test
	public void preferencePageKeepsOnlyAPositiveItemsPerPage() throws Exception {
		IPreferenceStore store = StoreUI.getDefault().getPreferenceStore();
		// init and createControl on a throwaway shell build the page outside the preferences
		// dialog; the shell is disposed in the finally block.
		StorePreferencePage preferences = new StorePreferencePage();
		preferences.init(PlatformUI.getWorkbench());
		Shell shell = new Shell(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
		try {
			preferences.createControl(shell);
			// The private text field is filled by reflection and performOk then stores it.
			Field itemsPerPage = StorePreferencePage.class.getDeclaredField("itemsPerPageText");
			itemsPerPage.setAccessible(true);
			((Text) itemsPerPage.get(preferences)).setText("7");
			preferences.performOk();
			assertEquals(7, store.getInt(StorePreferenceConstants.ITEMS_PER_PAGE));
			((Text) itemsPerPage.get(preferences)).setText("none");
			preferences.performOk();
			assertEquals("a value that is no positive number is not kept", 7, store.getInt(StorePreferenceConstants.ITEMS_PER_PAGE));
		} finally {
			shell.dispose();
			// Resetting to the default keeps the 7 from reaching later tests.
			store.setToDefault(StorePreferenceConstants.ITEMS_PER_PAGE);
		}
	}

	@Test
	public void switchedOffEditorFilterStaysOff() throws Exception {
		StorePreference preference = StorePreference.STORE_EDITOR_HIDE_DISABLED_ELEMENTS;
		IPreferenceStore store = preference.getStore();
		try {
			// the value stored in an earlier session, its default not registered yet in this one
			DefaultScope.INSTANCE.getNode(StoreUI.getDefault().getBundle().getSymbolicName()).remove(preference.name());
			store.setValue(preference.name(), "true");
			preference.set(false);
			assertFalse(preference.getBoolean());
		} finally {
			store.setToDefault(preference.name());
		}
	}

	@Test
	public void installWithoutActivationIsRefused() throws Exception {
		// A null configuration is how no activation looks; with silent mode on, checkProfile(null)
		// must throw a RuntimeException whose message mentions activation, and returning normally
		// fails.
		configurationField.set(null, null);
		StoreUI.getDefault().setSilentMode(true);
		try {
			StoreUI.getDefault().checkProfile(null);
			fail("no install without activation");
		} catch (RuntimeException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("activated"));
		}
	}

	/** Publishes an enabled component item as "pub", internal as the item wizard's page makes it, and returns its id. */
	private static int publishItem(String name, String tags) throws Exception {
		StoreCore.getDefault().authenticate("pub", "secret");
		// A fresh IItem document; its edits are bracketed by startUpdate and endUpdate, the latter
		// in finally so that a failing setter doesn't leave the document mid-update.
		IModelDocument doc = new ModelReader().newDocument(IItem.class, StoreMetaModel.INSTANCE);
		IItem newItem = (IItem) doc.getRootElement();
		doc.startUpdate();
		try {
			newItem.setName(name);
			newItem.setAuthor("pub");
			newItem.setResourceType(IItem.ResourceType.COMPONENT);
			newItem.setStatus(IItem.Status.ENABLED);
			newItem.setVisibility(IItem.Visibility.INTERNAL);
			// what the item wizard's tags field writes
			newItem.getXmlElement().addAttribute("tags", tags);
		} finally {
			doc.endUpdate();
		}
		// the item wizard asks for a 64 px icon and a 128x96 thumbnail
		File icon = png(64, 64);
		File thumbnail = png(128, 96);
		try {
			// createItem returns the new item's id; both temp images are deleted whether or not it
			// succeeds.
			return StoreCore.getDefault().createItem(newItem, icon, null, thumbnail);
		} finally {
			icon.delete();
			thumbnail.delete();
		}
	}

	private static File png(int width, int height) throws Exception {
		File file = File.createTempFile("image", ".png");
		ImageLoader loader = new ImageLoader();
		// A 24-bit direct palette with one mask per red, green and blue channel, saved as PNG to a
		// temp file the caller deletes.
		loader.data = new ImageData[] { new ImageData(width, height, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF)) };
		loader.save(file.getPath(), SWT.IMAGE_PNG);
		return file;
	}

	@Test
	public void searchKeepsTheItemsMatchingItsText() throws Exception {
		// Of the two items only "Blue Pages" has "blue" in its name or tags, so the filter must
		// leave exactly that one.
		publishItem("Blue Pages", "blue, pages");
		publishItem("Red Grid", "grid");
		// A copy, because search removes from the list it is given the items that don't match.
		List<IItem> items = new ArrayList<>(StoreCore.getDefault().getItems().getItemList());
		ClassLoader part = StoreUI.class.getClassLoader();
		// SearchEngine and its nested SearchFilter are loaded by name through the UI bundle's
		// class loader, and their constructors and the search method are made accessible.
		Constructor<?> newEngine = part.loadClass("com.cyderex.ide.store.ui.editors.SearchEngine").getDeclaredConstructor();
		newEngine.setAccessible(true);
		Object engine = newEngine.newInstance();
		Class<?> filterClass = part.loadClass("com.cyderex.ide.store.ui.editors.SearchEngine$SearchFilter");
		Constructor<?> newFilter = filterClass.getDeclaredConstructor(String.class, boolean.class);
		newFilter.setAccessible(true);
		Method search = engine.getClass().getDeclaredMethod("search", List.class, filterClass);
		search.setAccessible(true);
		search.invoke(engine, items, newFilter.newInstance("blue", false));
		assertEquals(1, items.size());
		assertEquals("Blue Pages", items.get(0).getName());
	}

	/**
	 * A version as the publisher page's version wizard makes it (its zip chosen as the main file, no release type),
	 * submitted by "pub", then approved by the manager with its item while that waits; returns the version's id.
	 */
	private static int publishApprovedVersion(int itemId, String descriptor) throws Exception {
		StoreCore core = StoreCore.getDefault();
		core.authenticate("pub", "secret");
		// The zip's single entry, Components/Silent/Component.xml, is the path the install test
		// later looks for in the workspace.
		File zip = File.createTempFile("binary", ".zip");
		zip.deleteOnExit();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("Components/Silent/Component.xml"));
			out.write(descriptor.getBytes(StandardCharsets.UTF_8));
			out.closeEntry();
		}
		// what the Browse button of the main file leaves for a zip chosen on disk (a new version's id is the lowest int)
		Dialogs.getDialogSettings(StoreUI.getDefault(), "com.cyderex.ide.store.ui.wizards.EditWizardSettings")
				.addNewSection("version." + Integer.MIN_VALUE).put("MAIN.paths", zip.getPath());
		// create builds the wizard's pages without opening the dialog, and performFinish is then
		// called directly; the dialog is closed in finally.
		NewStoreVersionWizard wizard = new NewStoreVersionWizard(core.getItem(itemId), core.getNextOrdinal(itemId), core.getToolVersions());
		WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
		dialog.create();
		try {
			assertTrue(wizard.performFinish());
		} finally {
			dialog.close();
		}
		// The newest version is the one with the highest id; e.g. ids 3 and 7 pick 7.
		IVersion version = null;
		for (IVersion v : core.getItem(itemId).getVersionList()) {
			version = version == null || v.getId() > version.getId() ? v : version;
		}
		core.submitForApprovalVersion(version);
		core.authenticate("boss", "secret");
		IItem item = core.getItem(itemId);
		// Only the first version finds its item pending; for a later one the item is already
		// approved, so only the version is approved.
		if (item.getEditStatus() == IItem.EditStatus.PENDING) {
			core.approveItem(item);
		}
		core.approveVersion(version);
		return version.getId();
	}

	/**
	 * The store's whole job with the items and versions the program makes: a publisher's component, approved by the
	 * manager, is found by another user through the Search page (its silent install by id) and installed; its second
	 * version, approved, is the update the Search page offers, and the update wizard writes its file.
	 */
	@Test
	public void publishedComponentIsInstalledThenUpdatedByAnotherUser() throws Exception {
		StoreCore core = StoreCore.getDefault();
		// Empty tags; the item's versions then carry descriptors v="1" and v="2", which tell the
		// installed file apart from the updated one.
		int itemId = publishItem("Silent Component", "");
		publishApprovedVersion(itemId, "<Component id=\"Silent\" v=\"1\"/>");

		core.authenticate("joe", "secret");
		acceptLicence();
		// Opens the editor and installs the item by its id as a string.
		StoreViewers.openAndInstall(String.valueOf(itemId), null, null, true);
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		StoreEditor editor = (StoreEditor) page.findEditor(StoreEditor.EDITOR_INPUT);
		assertNotNull("the add-ons editor is open", editor);

		Display display = Display.getCurrent();
		// a dialog the silent mode still opens (an error) would block the run: closed after a minute
		Shell workbenchShell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		// Closes every shell but the workbench window's; scheduled for 60 s and cancelled in
		// finally by timerExec(-1).
		Runnable closeDialogs = () -> {
			for (Shell shell : display.getShells()) {
				if (shell != workbenchShell) {
					shell.close();
				}
			}
		};
		display.timerExec(60000, closeDialogs);
		long end = System.currentTimeMillis() + 60000;
		IProject installed = null;
		try {
			// Polls up to 60 s until some project holds the component file.
			while (installed == null && System.currentTimeMillis() < end) {
				if (!display.readAndDispatch()) {
					Thread.sleep(50);
				}
				for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
					if (project.getFile("Components/Silent/Component.xml").exists()) {
						installed = project;
					}
				}
			}
		} finally {
			display.timerExec(-1, closeDialogs);
		}
		assertNotNull("the component is installed into a components project", installed);

		// After the second approved version, "joe" logs in again and the stores are reloaded so
		// the installed item sees it.
		int second = publishApprovedVersion(itemId, "<Component id=\"Silent\" v=\"2\"/>");
		core.authenticate("joe", "secret");
		core.getStoreModel().loadStores();
		// the Search page's engine: its installed items and whether one is to update
		Field searchPageField = StoreEditor.class.getDeclaredField("fSearchPage");
		searchPageField.setAccessible(true);
		Object searchPage = searchPageField.get(editor);
		Field engineField = searchPage.getClass().getDeclaredField("engine");
		engineField.setAccessible(true);
		Object engine = engineField.get(searchPage);
		Class<?> category = engine.getClass().getClassLoader().loadClass("com.cyderex.ide.store.ui.editors.SearchCategory");
		@SuppressWarnings({ "unchecked", "rawtypes" })
		Object installedCategory = Enum.valueOf((Class) category, "INSTALLED");
		Method filtered = engine.getClass().getDeclaredMethod("getFilteredItems", category, Set.class, Set.class);
		Method updateRequired = engine.getClass().getDeclaredMethod("isUpdateRequired", IItem.class);
		filtered.setAccessible(true);
		updateRequired.setAccessible(true);
		IItem toUpdate = null;
		end = System.currentTimeMillis() + 30000;
		while (toUpdate == null && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				Thread.sleep(50);
			}
			// With INSTALLED and two empty sets, getFilteredItems lists the installed items; the
			// loop waits up to 30 s for this item to report an update.
			for (Object item : (List<?>) filtered.invoke(engine, installedCategory, Set.of(), Set.of())) {
				if (((IItem) item).getId() == itemId && (Boolean) updateRequired.invoke(engine, item)) {
					toUpdate = (IItem) item;
				}
			}
		}
		assertNotNull("the Search page offers the update", toUpdate);
		// The update offered must be the second version.
		IVersion last = toUpdate.getLastInstallableVersion();
		assertEquals(second, last.getId());
		// the update wizard the item's Update link opens, finished
		StoreUI.getDefault().setSilentMode(true);
		UpdateStoreItemWizard wizard = new UpdateStoreItemWizard(last, Collections.singleton(installed));
		WizardDialog dialog = new WizardDialog(workbenchShell, wizard);
		dialog.create();
		try {
			assertTrue(wizard.performFinish());
		} finally {
			dialog.close();
		}
		// The file in the project must now hold the second descriptor.
		assertTrue(new String(java.nio.file.Files.readAllBytes(installed.getFile("Components/Silent/Component.xml").getLocation()
				.toFile().toPath()), StandardCharsets.UTF_8).contains("v=\"2\""));
	}

	/** The publisher page's Add Component...: after its wizard's Finish, Yes in "Component Created" opens the version wizard of the new item. */
	@Test
	public void yesAfterAddComponentOpensTheVersionWizard() throws Exception {
		acceptLicence();
		StoreCore.getDefault().authenticate("pub", "secret");
		// The same login and activation as the build test, so that the Publisher page has its Add
		// Component tool item.
		PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand("com.cyderex.ide.store.ui.openStoreEditor", null);
		StoreEditor editor = (StoreEditor) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.findEditor(StoreEditor.EDITOR_INPUT);
		editor.setActivePage("Publisher");
		ToolItem addComponent = findToolItem(editor.findPage("Publisher").getPartControl(), "Add Component");
		assertNotNull(addComponent);
		// Screenshots zip with one 200x150 PNG, put in the wizard's settings by the driver.
		File screenshots = File.createTempFile("shots", ".zip");
		screenshots.deleteOnExit();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(screenshots))) {
			out.putNextEntry(new ZipEntry("shot.png"));
			out.write(java.nio.file.Files.readAllBytes(png(200, 150).toPath()));
		}
		Display display = Display.getCurrent();
		// One-element arrays let the anonymous driver write results that the test reads
		// afterwards.
		NewStoreItemWizard[] itemWizard = new NewStoreItemWizard[1];
		IItem[] versionWizardItem = new IItem[1];
		boolean[] yesPressed = { false };
		boolean[] done = { false };
		// Runs every 500 ms on the UI thread while the Add Component handler runs, and acts on
		// whatever dialogs are open.
		Runnable driver = new Runnable() {
			@Override
			public void run() {
				try {
					for (Shell shell : display.getShells()) {
						if (shell.isDisposed()) {
							continue;
						}
						Object data = shell.getData();
						// A JFace window's shell data is the window itself, so a WizardDialog is
						// recognised and its wizard taken from its current page.
						Object wizard = data instanceof WizardDialog && ((WizardDialog) data).getCurrentPage() != null
								? ((WizardDialog) data).getCurrentPage().getWizard() : null;
						// The item wizard is handled only once: file paths go into its settings
						// section, the name goes into the page's second child, and Finish is
						// pressed.
						if (wizard instanceof NewStoreItemWizard && itemWizard[0] == null) {
							// what the Browse buttons leave for files chosen on disk, then the name typed and Finish
							itemWizard[0] = (NewStoreItemWizard) wizard;
							IDialogSettings chosen = Dialogs.getDialogSettings(StoreUI.getDefault(),
									"com.cyderex.ide.store.ui.wizards.EditWizardSettings").addNewSection("item." + itemWizard[0].getNewItemId());
							chosen.put("ICON.paths", png(64, 64).getPath());
							chosen.put("THUMBNAIL.paths", png(128, 96).getPath());
							chosen.put("SCREENSHOTS.paths", screenshots.getPath());
							((Text) ((Composite) ((WizardDialog) data).getCurrentPage().getControl()).getChildren()[1]).setText("Yes Component");
							// finishPressed is protected in WizardDialog, so it is invoked by
							// reflection.
							Method finish = WizardDialog.class.getDeclaredMethod("finishPressed");
							finish.setAccessible(true);
							finish.invoke(data);
						} else if (wizard instanceof NewStoreVersionWizard) {
							// The version wizard's private item field shows which item Yes passed
							// on; the dialog is then closed.
							Field item = NewStoreVersionWizard.class.getDeclaredField("item");
							item.setAccessible(true);
							versionWizardItem[0] = (IItem) item.get(wizard);
							((WizardDialog) data).close();
						} else if (data instanceof ItemCreatedDialog && !yesPressed[0]) {
							// Yes is pressed only once; getButton is protected in Dialog, so it is
							// reached by reflection.
							yesPressed[0] = true;
							Method getButton = Dialog.class.getDeclaredMethod("getButton", int.class);
							getButton.setAccessible(true);
							((Button) getButton.invoke(data, IDialogConstants.YES_ID)).notifyListeners(SWT.Selection, new Event());
						} else if (data instanceof ItemCreatedDialog) {
							// a Yes that did nothing: the dialog is closed by the next round
							((Dialog) data).close();
						}
					}
				} catch (Exception e) {
					// Checked reflection errors are rethrown unchecked, since run can't throw
					// them.
					throw new RuntimeException(e);
				}
				// Reschedules itself until done is set.
				if (!done[0]) {
					display.timerExec(500, this);
				}
			}
		};
		// The driver is scheduled before the click so that it is already running while the
		// handler's dialogs are open.
		display.timerExec(500, driver);
		try {
			addComponent.notifyListeners(SWT.Selection, new Event());
		} finally {
			// done is set and the timer cancelled even if the handler throws.
			done[0] = true;
			display.timerExec(-1, driver);
		}
		assertNotNull("the item wizard opened", itemWizard[0]);
		// A published item has an id greater than 0.
		assertTrue("the item wizard published", itemWizard[0].getNewItemId() > 0);
		assertNotNull("Yes opens the version wizard", versionWizardItem[0]);
		// Yes must open the version wizard for the very item just created.
		assertEquals(itemWizard[0].getNewItemId(), versionWizardItem[0].getId());
	}

	/** Yes in a title area or a tray dialog set up with Yes and No closes it with Yes, as in the store's other dialogs. */
	@Test
	public void yesClosesATitleAreaOrTrayDialogWithYes() throws Exception {
		// Both dialog kinds are built from one configuration with the title "Confirm" and the
		// buttons Yes and No.
		DialogConfiguration yesNo = new DialogConfiguration.Builder().dialogTitle("Confirm")
				.buttons(IDialogConstants.YES_ID, IDialogConstants.NO_ID).build();
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		Method getButton = Dialog.class.getDeclaredMethod("getButton", int.class);
		getButton.setAccessible(true);
		for (Dialog dialog : new Dialog[] { new CommonTitleAreaDialog(shell, yesNo), new CommonTrayDialog(shell, yesNo) }) {
			// Non-blocking open lets the test press Yes itself.
			dialog.setBlockOnOpen(false);
			dialog.open();
			try {
				((Button) getButton.invoke(dialog, IDialogConstants.YES_ID)).notifyListeners(SWT.Selection, new Event());
				// A closed dialog's getShell returns null.
				assertNull(dialog.getClass().getSimpleName(), dialog.getShell());
				assertEquals(IDialogConstants.YES_ID, dialog.getReturnCode());
			} finally {
				dialog.close();
			}
		}
	}

	/**
	 * Same walk as findTree, but it checks each ToolBar's items for an exact tooltip match, such
	 * as "Add Component".
	 */
	private static ToolItem findToolItem(Control control, String toolTip) {
		if (control instanceof ToolBar) {
			for (ToolItem item : ((ToolBar) control).getItems()) {
				if (toolTip.equals(item.getToolTipText())) {
					return item;
				}
			}
		}
		for (Control child : control instanceof Composite ? ((Composite) control).getChildren() : new Control[0]) {
			ToolItem item = findToolItem(child, toolTip);
			if (item != null) {
				return item;
			}
		}
		return null;
	}
}
