package com.cyderex.ide.store.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.cyderex.commons.startup.Configuration;
import com.cyderex.commons.startup.CredentialsInfo;
import com.cyderex.commons.startup.Engine;
import com.cyderex.commons.startup.SerialTypeHelper;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.store.core.StoreCore;
import com.cyderex.ide.store.core.model.IItem;
import com.cyderex.ide.store.core.model.IVersion;
import com.cyderex.ide.store.core.model.StoreMetaModel;
import com.cyderex.ide.store.ui.editors.StoreEditor;
import com.cyderex.ide.store.ui.preferences.StorePreferenceConstants;
import com.cyderex.ide.store.ui.preferences.StorePreferencePage;
import com.cyderex.ide.store.ui.viewers.StoreViewers;
import com.cyderex.mf.core.IModelDocument;
import com.cyderex.mf.core.ModelReader;
import com.cyderex.stubs.store.StoreServer;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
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
 * The add-ons editor against the store stand-in: the menu command opens it, its keyword field framed (013-01); without
 * activation an install is refused (the licence check of 013-03); with the state an accepted
 * licence leaves and a store login, the automation entry opens the editor and installs an item by id
 * silently (013-20, 013-03). The catalogue search keeps the items matching its text (013-02), the
 * store preferences a valid items-per-page only (013-18). Job 013-19: the Learning Center command
 * shows the workbench intro. Job 013-15: a manager's Roles page names the users.
 */
public class StoreEditorTest {

	private static StoreServer server;

	private Field configurationField;
	private Object savedConfiguration;
	private CredentialsInfo savedCredentials;
	private final Set<IProject> projectsBefore = new HashSet<>();

	@BeforeClass
	public static void pointTheStoreAtThisMachine() throws Exception {
		server = StoreServer.start(0);
		server.addUser("pub", "secret", "publisher");
		server.addUser("boss", "secret", "manager");
		server.addUser("joe", "secret", "publicUser");
		System.setProperty("wr.storeAddress", server.getBaseAddress());
		System.setProperty("Store.enableAllResourceType", "true");
		Bundle bundle = Platform.getBundle("com.cyderex.ide.store.core");
		bundle.stop();
		bundle.start();
	}

	@AfterClass
	public static void stopServer() {
		StoreCore.getDefault().saveCredentials("", "");
		server.stop();
	}

	@Before
	public void saveLicenceState() throws Exception {
		configurationField = Engine.class.getDeclaredField("currentConfiguration");
		configurationField.setAccessible(true);
		savedConfiguration = configurationField.get(null);
		savedCredentials = WRUIStartupPlugin.getCredentialsInfo();
		projectsBefore.addAll(Arrays.asList(ResourcesPlugin.getWorkspace().getRoot().getProjects()));
	}

	@After
	public void restoreLicenceState() throws Exception {
		StoreUI.getDefault().setSilentMode(false);
		configurationField.set(null, savedConfiguration);
		SerialTypeHelper.setCredentials(savedCredentials);
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		page.closeAllEditors(false);
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			if (!projectsBefore.contains(project)) {
				project.delete(true, null);
			}
		}
	}

	/** What an accepted activation leaves: the stored credentials with a serial, and the engine's configuration. */
	private void acceptLicence() throws Exception {
		CredentialsInfo credentials = new CredentialsInfo("joe", "secret", "SERIAL-1");
		SerialTypeHelper.setCredentials(credentials);
		Constructor<?> newConfiguration = Configuration.class.getDeclaredConstructors()[0];
		newConfiguration.setAccessible(true);
		configurationField.set(null,
				newConfiguration.newInstance(credentials, null, Configuration.BombRTMode.DAYS_90, false));
	}

	@Test
	public void menuCommandOpensTheStoreEditor() throws Exception {
		PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand("com.cyderex.ide.store.ui.openStoreEditor", null);
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		StoreEditor editor = (StoreEditor) page.findEditor(StoreEditor.EDITOR_INPUT);
		assertNotNull(editor);
		Field searchPage = StoreEditor.class.getDeclaredField("fSearchPage");
		searchPage.setAccessible(true);
		Field searchText = searchPage.getType().getDeclaredField("searchText");
		searchText.setAccessible(true);
		Text keywords = (Text) searchText.get(searchPage.get(editor));
		assertTrue("the keyword field shows its border", (keywords.getStyle() & SWT.BORDER) != 0);
	}

	/** Job 013-15: a manager's login adds the Roles page, whose table names each privileged user. */
	@Test
	public void rolesPageNamesTheManager() throws Exception {
		StoreCore.getDefault().authenticate("joe", "secret");
		PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand("com.cyderex.ide.store.ui.openStoreEditor", null);
		StoreEditor editor = (StoreEditor) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.findEditor(StoreEditor.EDITOR_INPUT);
		StoreCore.getDefault().authenticate("boss", "secret");
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + 30000;
		Table table = null;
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
			users.add(row.getText(0));
		}
		assertTrue(users.toString(), users.contains("boss"));
	}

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
		StorePreferencePage preferences = new StorePreferencePage();
		preferences.init(PlatformUI.getWorkbench());
		Shell shell = new Shell(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
		try {
			preferences.createControl(shell);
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
			store.setToDefault(StorePreferenceConstants.ITEMS_PER_PAGE);
		}
	}

	@Test
	public void installWithoutActivationIsRefused() throws Exception {
		configurationField.set(null, null);
		StoreUI.getDefault().setSilentMode(true);
		try {
			StoreUI.getDefault().checkProfile(null);
			fail("no install without activation");
		} catch (RuntimeException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("activated"));
		}
	}

	/** Publishes an enabled public component item as "pub" and returns its id. */
	private static int publishItem(String name, String tags) throws Exception {
		StoreCore.getDefault().authenticate("pub", "secret");
		IModelDocument doc = new ModelReader().newDocument(IItem.class, StoreMetaModel.INSTANCE);
		IItem newItem = (IItem) doc.getRootElement();
		doc.startUpdate();
		try {
			newItem.setName(name);
			newItem.setAuthor("pub");
			newItem.setResourceType(IItem.ResourceType.COMPONENT);
			newItem.setStatus(IItem.Status.ENABLED);
			newItem.setVisibility(IItem.Visibility.PUBLIC);
			// what the item wizard's tags field writes
			newItem.getXmlElement().addAttribute("tags", tags);
		} finally {
			doc.endUpdate();
		}
		// the item wizard asks for a 64 px icon and a 128x96 thumbnail
		File icon = png(64, 64);
		File thumbnail = png(128, 96);
		try {
			return StoreCore.getDefault().createItem(newItem, icon, null, thumbnail);
		} finally {
			icon.delete();
			thumbnail.delete();
		}
	}

	private static File png(int width, int height) throws Exception {
		File file = File.createTempFile("image", ".png");
		ImageLoader loader = new ImageLoader();
		loader.data = new ImageData[] { new ImageData(width, height, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF)) };
		loader.save(file.getPath(), SWT.IMAGE_PNG);
		return file;
	}

	@Test
	public void searchKeepsTheItemsMatchingItsText() throws Exception {
		publishItem("Blue Pages", "blue, pages");
		publishItem("Red Grid", "grid");
		List<IItem> items = new ArrayList<>(StoreCore.getDefault().getItems().getItemList());
		ClassLoader part = StoreUI.class.getClassLoader();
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

	@Test
	public void itemIsInstalledSilentlyById() throws Exception {
		StoreCore core = StoreCore.getDefault();
		int itemId = publishItem("Silent Component", "");
		File zip = File.createTempFile("binary", ".zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("Components/Silent/Component.xml"));
			out.write("<Component id=\"Silent\"/>".getBytes(StandardCharsets.UTF_8));
			out.closeEntry();
		}
		IModelDocument doc = new ModelReader().newDocument(IVersion.class, StoreMetaModel.INSTANCE);
		IVersion newVersion = (IVersion) doc.getRootElement();
		doc.startUpdate();
		try {
			newVersion.setName("1.0");
			newVersion.setOrdinal(1);
			newVersion.setReleaseType(IVersion.ReleaseType.STABLE);
			// what the version wizard's tool-version combos write (no bound)
			newVersion.getXmlElement().addAttribute("minVersion", "");
			newVersion.getXmlElement().addAttribute("maxVersion", "");
		} finally {
			doc.endUpdate();
		}
		core.createVersion(newVersion, core.getItem(itemId), zip, null, null, null);
		zip.delete();
		core.authenticate("boss", "secret");
		IItem item = core.getItem(itemId);
		core.approveItem(item);
		core.approveVersion(item.getVersionList().get(0));

		core.authenticate("joe", "secret");
		acceptLicence();
		StoreViewers.openAndInstall(String.valueOf(itemId), null, null, true);
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		assertNotNull("the add-ons editor is open", page.findEditor(StoreEditor.EDITOR_INPUT));

		Display display = Display.getCurrent();
		// a dialog the silent mode still opens (an error) would block the run: closed after a minute
		Shell workbenchShell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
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
	}
}
