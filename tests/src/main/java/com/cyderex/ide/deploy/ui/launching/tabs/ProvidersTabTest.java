/*
 * Drives the workbench's launch configurations dialog against real workspace projects. Each test
 * builds a project with a given nature and the fixed model, then creates a deploy configuration of
 * a launch type. inDialog opens that configuration and waits on the UI thread until the tabs show
 * it, then runs a DialogAction inside it and closes it. The helpers reach widgets by walking the
 * control tree, or by reflection for members that are not public, and apply saves the edits so the
 * test can read attributes back. setUp accepts the licence, and tearDown closes dialogs, removes
 * every recorded project and clears the licence again.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import static com.cyderex.ide.deploy.DeployTests.CLOSE_DIALOGS;
import static com.cyderex.ide.deploy.DeployTests.acceptLicence;
import static com.cyderex.ide.deploy.DeployTests.clearLicence;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.internal.ui.launchConfigurations.LaunchConfigurationsDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.cyderex.commons.eclipse.ui.launching.AbstractLaunchConfigurationTab2;
import com.cyderex.commons.eclipse.ui.launching.TextLaunchBinding;
import com.cyderex.commons.eclipse.ui.launching.WidgetLaunchBinder;
import com.cyderex.commons.eclipse.ui.launching.WidgetLaunchBinding;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.ide.deploy.core.DeployConstants;
import com.cyderex.ide.deploy.core.DeployCore;
import com.cyderex.ide.deploy.core.launching.DeployLaunchAttribute;
import com.cyderex.ide.deploy.core.launching.LocalLaunchConfigurationDelegate;
import com.cyderex.ide.deploy.ui.CydeRexIDEPropertiesProvider;
import com.cyderex.ide.deploy.ui.DeployUI;
import com.cyderex.ide.model.WebMLModelConverter;
import com.cyderex.ide.ui.WRUIPlugin;

/**
 * The Providers tab of a configuration overrides a database of the model for that configuration
 * only (attributes keyed by the provider's id); the other providers start from the model's values; the
 * digest providers of the Model tab come from the preference RUNTIME_DIGEST_PROVIDERS. The BPM
 * engine and BPM processes configurations open with their tabs and save what the tabs write, without the BPM
 * engine bundle.
 */
public class ProvidersTabTest {

	private static final String MODEL = "<WebProject xmlns:db='http://www.cyderex.com/2006/WebML/Database'"
			+ " name='Prov' sample2='true'><ServiceDataProviders id='sdp'>"
			+ "<SMTPServer id='smtp1' name='Mail' url='smtp.model' port='25'/>"
			+ "<CookieStorageProvider id='csp1' name='Cookies' cookieName='c' encryptionKey='modelKey'/></ServiceDataProviders>"
			+ "<DomainModel id='DomainModel'><db:Database id='db1' name='Orders DB' type='PostgreSQL 9' url='jdbc:postgresql://localhost/orders'/>"
			+ "<Class id='cls1' name='Customer' duration='persistent'><Attribute id='att1' name='name' type='string'/></Class>"
			+ "</DomainModel><WebModel id='wm'/></WebProject>";

	/**
	 * Filled by createProject before the project exists, so tearDown also deletes a project whose
	 * creation failed halfway.
	 */
	private final List<IProject> projects = new ArrayList<IProject>();

	/**
	 * Runs on the UI thread inside the open dialog. Whatever it throws is held and rethrown by
	 * inDialog only after the dialog has closed.
	 */
	public interface DialogAction {
		void run(LaunchConfigurationsDialog dialog) throws Exception;
	}

	/** Reading the model is behind the licence: the state an accepted licence leaves. */
	@Before
	public void setUp() throws Exception {
		acceptLicence();
	}

	/**
	 * Dialogs are closed first so none still shows a configuration of a project being deleted.
	 * Each model is unregistered before its project is deleted.
	 */
	@After
	public void tearDown() throws Exception {
		CLOSE_DIALOGS.run();
		for (IProject project : projects) {
			MFPlugin.getDefault().unregisterModel(project.getFile("Model.wr"));
			project.delete(true, true, null);
		}
		clearLicence();
	}

	/** A project whose model is kept in the multi-file layout, as the IDE keeps it. */
	private IProject createProject(String name, String nature) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		projects.add(project);
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { nature });
		// AVOID_NATURE_CONFIG records the nature id on the project without running the nature's
		// configure step.
		project.setDescription(description, IResource.AVOID_NATURE_CONFIG, null);
		Document doc = new SAXReader().read(new StringReader(MODEL));
		WebMLModelConverter.updateControlCode(doc);
		IFile modelFile = project.getFile("Model.wr");
		modelFile.create(new ByteArrayInputStream(doc.asXML().getBytes(StandardCharsets.UTF_8)), true, null);
		// Reading the single-file model with the webml persister and writing its root element back
		// rewrites Model.wr in the persister's own layout. Reading needs the licence that setUp
		// accepted.
		MFRegistry.getModelPersister("webml").writeModel(MFRegistry.getModelPersister("webml")
				.readModel(modelFile, new NullProgressMonitor()).getRootElement(), modelFile, true);
		return project;
	}

	private static IFile newConfiguration(IProject project, String typeId) throws Exception {
		// The configuration is created in DEPLOY mode with no name given. Only the file backing it
		// is returned, and that file is what inDialog opens.
		return DeployCore.createNewLaunchConfiguration(DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurationType(typeId),
				project, null, DeployConstants.LaunchMode.DEPLOY).getFile();
	}

	/** Opens the Build configurations dialog on the file, runs the action in it, closes it (bounded waits). */
	public static void inDialog(IFile file, final DialogAction action) throws Throwable {
		// Must be called on the UI thread: Display.getCurrent is null on any other thread, and the
		// timerExec calls below would then fail.
		final Display display = Display.getCurrent();
		// Polling every 500 ms until 60 s have passed gives roughly 120 tries. After that the
		// dialogs are closed so the blocking open call can return.
		final long deadline = System.currentTimeMillis() + 60000;
		// One-element arrays let the anonymous Runnable write results that the enclosing method
		// reads afterwards.
		final boolean[] done = { false };
		final Throwable[] failure = { null };
		// runDefaultOpenAction blocks in the dialog's modal loop. This timer fires inside that
		// loop, and it reschedules itself until the dialog is ready.
		display.timerExec(500, new Runnable() {
			public void run() {
				if (done[0]) {
					return;
				}
				LaunchConfigurationsDialog dialog = (LaunchConfigurationsDialog) LaunchConfigurationsDialog
						.getCurrentlyVisibleLaunchConfigurationDialog();
				// what the dialog does while it opens (the first selection applied under a progress dialog) is let run first:
				// its tabs show a configuration
				if (dialog == null || dialog.getShell() == null || !dialog.getShell().isVisible() || dialog.getTabs() == null
						|| !(dialog.getTabViewer().getInput() instanceof ILaunchConfiguration)) {
					if (System.currentTimeMillis() < deadline) {
						display.timerExec(500, this);
					} else {
						CLOSE_DIALOGS.run();
					}
					return;
				}
				// Set before the action runs, so the action never runs twice and the finally block
				// below also stops any pending tick.
				done[0] = true;
				try {
					action.run(dialog);
				} catch (Throwable e) {
					failure[0] = e;
				} finally {
					// Closing in finally lets the blocking open call return even when the action
					// throws.
					dialog.close();
				}
			}
		});
		// a question left open by the dialog is closed after two minutes
		display.timerExec(120000, CLOSE_DIALOGS);
		try {
			// Blocks until the dialog is closed, either by the action's finally block or by a
			// fallback timer.
			assertTrue(DeployUI.runDefaultOpenAction(file));
		} finally {
			// Stops further polling and cancels the two-minute fallback, so it cannot close
			// dialogs of a later test.
			done[0] = true;
			display.timerExec(-1, CLOSE_DIALOGS);
		}
		// The test fails with the action's own error rather than a generic one.
		if (failure[0] != null) {
			throw failure[0];
		}
	}

	/**
	 * Matches the exact tab name and makes that tab the active one before returning it. It throws
	 * AssertionError when the dialog has no tab of that name.
	 */
	public static ILaunchConfigurationTab tab(LaunchConfigurationsDialog dialog, String name) {
		for (ILaunchConfigurationTab tab : dialog.getTabs()) {
			if (name.equals(tab.getName())) {
				dialog.setActiveTab(tab);
				return tab;
			}
		}
		throw new AssertionError("no tab " + name);
	}

	private static List<String> tabNames(LaunchConfigurationsDialog dialog) {
		List<String> names = new ArrayList<String>();
		for (ILaunchConfigurationTab tab : dialog.getTabs()) {
			names.add(tab.getName());
		}
		return names;
	}

	/** The field the tab shows for the attribute, of the type (getBinder is the tab's own, protected). */
	public static <B extends WidgetLaunchBinding<?>> B field(ILaunchConfigurationTab tab, DeployLaunchAttribute attribute, Class<B> type)
			throws Exception {
		// Looked up on AbstractLaunchConfigurationTab2, where it is declared. getDeclaredMethod on
		// the tab's concrete class would not find an inherited method.
		Method getBinder = AbstractLaunchConfigurationTab2.class.getDeclaredMethod("getBinder");
		getBinder.setAccessible(true);
		for (WidgetLaunchBinding<?> binding : ((WidgetLaunchBinder) getBinder.invoke(tab)).getBindings()) {
			// Attributes are compared by identity, and the first binding matching both the
			// attribute and the type wins.
			if (binding.getAttribute() == attribute && type.isInstance(binding)) {
				return type.cast(binding);
			}
		}
		throw new AssertionError("no field " + attribute);
	}

	private static TextLaunchBinding<?> field(ILaunchConfigurationTab tab, DeployLaunchAttribute attribute) throws Exception {
		return field(tab, attribute, TextLaunchBinding.class);
	}

	/** The first control of the type under the composite whose text (a button's without its mnemonic) is text, if any. */
	public static <T extends Control> T find(Composite composite, Class<T> type, String text) {
		for (Control child : composite.getChildren()) {
			if (type.isInstance(child) && (text == null || text.equals(child instanceof Text ? ((Text) child).getText()
					: ((Button) child).getText().replace("&", "")))) {
				return type.cast(child);
			}
			if (child instanceof Composite) {
				T found = find((Composite) child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Depth-first search for an exact label, returning null when none matches. Items under
	 * collapsed nodes become searchable once providersTree has expanded the tree.
	 */
	public static TreeItem item(TreeItem[] items, String text) {
		for (TreeItem item : items) {
			if (text.equals(item.getText())) {
				return item;
			}
			TreeItem found = item(item.getItems(), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Applies the changes as the dialog's (enabled) Apply button does; the configuration saved. */
	public static ILaunchConfiguration apply(LaunchConfigurationsDialog dialog) {
		Button apply = find(dialog.getShell(), Button.class, "Apply");
		// On failure, the assertion message carries the dialog's message and the tab viewer's
		// error, which say why Apply is disabled.
		assertTrue("Apply disabled: " + dialog.getMessage() + " / " + dialog.getTabViewer().getErrorMesssage(), apply.isEnabled());
		// Returns the saved configuration, which the tests keep and read attributes from after the
		// dialog closes.
		return dialog.getTabViewer().handleApplyPressed();
	}

	/** The providers tree of the tab, expanded (its viewer is the part's own, private). */
	public static TreeViewer providersTree(ILaunchConfigurationTab tab) throws Exception {
		// Relies on the field names providersTreePart on the tab's concrete class and fViewer on
		// that field's declared type. Renaming either makes this throw NoSuchFieldException.
		Field part = tab.getClass().getDeclaredField("providersTreePart");
		part.setAccessible(true);
		Field viewer = part.getType().getDeclaredField("fViewer");
		viewer.setAccessible(true);
		TreeViewer tree = (TreeViewer) viewer.get(part.get(tab));
		tree.expandAll();
		return tree;
	}

	/**
	 * Appends labels in pre-order to the given list. The first test uses this to show the whole
	 * tree when a provider is not found.
	 */
	public static List<String> texts(TreeItem[] items, List<String> texts) {
		for (TreeItem item : items) {
			texts.add(item.getText());
			texts(item.getItems(), texts);
		}
		return texts;
	}

	/**
	 * Only the first dot gets the id inserted. For example, a key 'a.b.c' with id db1 becomes
	 * 'a.$db1$.b.c', and a key without a dot is returned unchanged.
	 */
	private static String perProvider(DeployLaunchAttribute attribute, String id) {
		return attribute.getKey().replaceFirst("\\.", ".\\$" + id + "\\$.");
	}

	@Test
	public void overridesADatabaseForTheConfiguration() throws Throwable {
		IProject project = createProject("provshop", "com.cyderex.ide.wrprojectnature");
		IFile file = newConfiguration(project, LocalLaunchConfigurationDelegate.TYPE_ID);
		final ILaunchConfiguration[] applied = { null };
		inDialog(file, new DialogAction() {
			public void run(LaunchConfigurationsDialog dialog) throws Exception {
				ILaunchConfigurationTab providers = tab(dialog, "Providers");
				TreeViewer tree = providersTree(providers);
				TreeItem database = item(tree.getTree().getItems(), "Orders DB");
				assertNotNull(String.valueOf(texts(tree.getTree().getItems(), new ArrayList<String>())), database);
				// Selecting the element behind the item makes the tab's fields show that
				// provider's values.
				tree.setSelection(new StructuredSelection(database.getData()), true);
				TextLaunchBinding<?> url = field(providers, DeployLaunchAttribute.DATABASE_MAPPING_URL);
				assertEquals("jdbc:postgresql://localhost/orders", url.getText().getText());
				url.getText().setText("jdbc:postgresql://deployed/orders");
				applied[0] = apply(dialog);
			}
		});

		ILaunchConfiguration saved = applied[0];
		assertEquals(file, saved.getFile());
		// Only db1's URL was edited. The SMTP and cookie providers are still saved under their own
		// per-provider keys, holding the model's values.
		assertEquals("jdbc:postgresql://deployed/orders", saved.getAttribute(perProvider(DeployLaunchAttribute.DATABASE_MAPPING_URL, "db1"), ""));
		assertEquals("smtp.model", saved.getAttribute(perProvider(DeployLaunchAttribute.SMTP_URL, "smtp1"), ""));
		assertEquals("modelKey", saved.getAttribute(perProvider(DeployLaunchAttribute.COOKIE_STORAGE_PROVIDER_ENCRYPTION_KEY, "csp1"), ""));
		// the model keeps its own database
		assertEquals("", saved.getAttribute(DeployLaunchAttribute.DATABASE_MAPPING_URL.getKey(), ""));
	}

	@Test
	public void digestProvidersComeFromThePreference() throws Exception {
		// The preference is read first and restored in finally, so other tests see the value they
		// started with.
		IPreferenceStore store = WRUIPlugin.getDefault().getPreferenceStore();
		String saved = store.getString("RUNTIME_DIGEST_PROVIDERS");
		try {
			store.setValue("RUNTIME_DIGEST_PROVIDERS", "SHA=com.acme.Sha|MD5=com.acme.Md5");
			// 'SHA=...|MD5=...' yields the names SHA and MD5 and their class names in the same
			// order. Each list is led by an empty entry.
			assertEquals(Arrays.asList("", "SHA", "MD5"), CydeRexIDEPropertiesProvider.getDigestProviders().first);
			assertEquals(Arrays.asList("", "com.acme.Sha", "com.acme.Md5"), CydeRexIDEPropertiesProvider.getDigestProviders().second);
		} finally {
			store.setValue("RUNTIME_DIGEST_PROVIDERS", saved);
		}
	}

	/** The BPM launch types are registered with their tab groups and open without the BPM engine. */
	@Test
	public void bpmConfigurationsOpenAndSaveTheirTabs() throws Throwable {
		// A project of the business-modeling nature gives the BPM launch types a project to
		// deploy.
		IProject project = createProject("bpmshop", "com.cyderex.bpm.businessmodelingnature");
		final List<String> engineTabs = new ArrayList<String>();
		inDialog(newConfiguration(project, "com.cyderex.ide.deploy.core.BPMEngineLocalLaunchConfigurationType"), new DialogAction() {
			public void run(LaunchConfigurationsDialog dialog) {
				engineTabs.addAll(tabNames(dialog));
			}
		});
		// The engine type is expected to show Providers where the processes type shows Model.
		assertEquals(Arrays.asList("Main", "Providers", "Tasks"), engineTabs);

		final List<String> processesTabs = new ArrayList<String>();
		final ILaunchConfiguration[] applied = { null };
		IFile processes = newConfiguration(project, "com.cyderex.ide.deploy.core.BPMProcessesLaunchConfigurationType");
		inDialog(processes, new DialogAction() {
			public void run(LaunchConfigurationsDialog dialog) throws Exception {
				processesTabs.addAll(tabNames(dialog));
				field(tab(dialog, "Model"), DeployLaunchAttribute.BPM_ENGINE_SCHEMA).getText().setText("bpm");
				applied[0] = apply(dialog);
			}
		});
		assertEquals(Arrays.asList("Main", "Model", "Tasks"), processesTabs);
		ILaunchConfiguration saved = applied[0];
		assertEquals(processes, saved.getFile());
		assertEquals("bpm", saved.getAttribute(DeployLaunchAttribute.BPM_ENGINE_SCHEMA.getKey(), ""));
		// the plan of a processes deploy starts with its required task
		Map<String, String> task = saved.getAttribute(DeployLaunchAttribute.TASKS.getKey() + ".task0", (Map<String, String>) null);
		assertEquals("Deploy Process Archive", task.get("type"));
	}
}
