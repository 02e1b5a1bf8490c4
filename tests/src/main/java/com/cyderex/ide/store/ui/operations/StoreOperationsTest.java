/*
 * Runs the store operations against one StoreServer shared by the whole class, with the core
 * bundle restarted so that it uses that server's address. Every operation goes through run, which
 * executes it and returns its result, so a failure reaches the test wrapped in an
 * InvocationTargetException. Login state is shared between calls: each operation runs as whichever
 * user logged in last. createItem logs in as "pub", and createVersion and installFirstVersion then
 * rely on that login, so a test switches user only after these helpers. Items and versions are
 * filled in as model documents between startUpdate and endUpdate before they are sent.
 */
package com.cyderex.ide.store.ui.operations;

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
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import com.cyderex.commons.eclipse.ui.dialogs.Dialogs;
import com.cyderex.commons.eclipse.ui.operations.IOperationWithProgress;
import com.cyderex.ide.store.core.StoreCore;
import com.cyderex.ide.store.core.StoreException;
import com.cyderex.ide.store.core.StoreInstallationAssembly;
import com.cyderex.ide.store.core.model.IAuthorization;
import com.cyderex.ide.store.core.model.IItem;
import com.cyderex.ide.store.core.model.IToolVersion;
import com.cyderex.ide.store.core.model.IVersion;
import com.cyderex.ide.store.core.model.StoreMetaModel;
import com.cyderex.ide.store.core.validators.StoreValidators;
import com.cyderex.ide.store.ui.StoreUI;
import com.cyderex.ide.store.ui.wizards.NewStoreItemWizard;
import com.cyderex.ide.store.ui.wizards.UpdateStoreItemWizard;
import com.cyderex.mf.core.IModelDocument;
import com.cyderex.mf.core.ModelReader;
import com.cyderex.stubs.store.StoreServer;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;

/**
 * The store editor's operations, as its links, wizards and publisher page run them, against the
 * store stand-in on this machine. Login (and a wrong password refused); a
 * public user becomes a publisher; a new item; its version with the next ordinal
 * and the tool versions offered; the item edited; submit, reopen, delete;
 * a manager approves and rejects; tool versions; roles; a version's
 * archive saved by the Download link of its details; the whole catalogue validated;
 * a review, the reviews, a vote and the screenshots; an installed component
 * uninstalled; one updated by the update wizard.
 */
public class StoreOperationsTest {

	/**
	 * Started once before the first test and stopped after the last, so items made by one test
	 * stay on the server for the later ones.
	 */
	private static StoreServer server;

	@BeforeClass
	public static void pointTheStoreAtThisMachine() throws Exception {
		// The port argument is 0; the address actually in use is read back through getBaseAddress
		// below.
		server = StoreServer.start(0);
		// All five users share the password "secret", which login relies on. Their roles decide
		// what each test may do: only "boss" moderates, and "joe" starts as a public user so that
		// makePublisher can promote him.
		server.addUser("pub", "secret", "publisher");
		server.addUser("boss", "secret", "manager");
		server.addUser("joe", "secret", "publicUser");
		server.addUser("ann", "secret", "publicUser");
		server.addUser("zoe", "secret", "publicUser");
		// Both properties are set before the core bundle is stopped and started, so its restart
		// happens with them already in place.
		System.setProperty("wr.storeAddress", server.getBaseAddress());
		System.setProperty("Store.enableAllResourceType", "true");
		Bundle bundle = Platform.getBundle("com.cyderex.ide.store.core");
		bundle.stop();
		bundle.start();
	}

	@AfterClass
	public static void stopServer() {
		// The saved credentials are overwritten before the server stops, replacing the login left
		// by the last test.
		StoreCore.getDefault().saveCredentials("", "");
		server.stop();
	}

	/**
	 * Picks out message and error dialog shells by the dialog object each shell holds as its data,
	 * so the workbench window and an open wizard stay up.
	 */
	private final Runnable closeDialogs = () -> {
		for (Shell shell : Display.getCurrent().getShells()) {
			if (shell.getData() instanceof MessageDialog || shell.getData() instanceof ErrorDialog) {
				shell.close();
			}
		}
	};

	/** An error dialog an operation run by the program's own code may open would block the run: closed after two minutes. */
	@Before
	public void closeDialogsAfterAMinute() {
		// The timer is armed anew for each test and fires once on this display's thread.
		// Display.getCurrent returns a display only on the UI thread, so the tests must run there.
		Display.getCurrent().timerExec(120000, closeDialogs);
	}

	@After
	public void stopClosingDialogs() {
		// A negative delay cancels the pending timer, so a timer armed for one test never fires
		// during the next.
		Display.getCurrent().timerExec(-1, closeDialogs);
	}

	/**
	 * The monitor reports nowhere; get then yields the operation's result. A failed run surfaces
	 * as the InvocationTargetException that loginIsRefusedWithAWrongPassword catches.
	 */
	private static <T> T run(IOperationWithProgress<T> op) throws Exception {
		op.run(new NullProgressMonitor());
		return op.get();
	}

	private static void login(String user) throws Exception {
		// Every user added in the class setup has the password "secret".
		run(StoreOperations.newLoginOperation(user, "secret"));
	}

	private static File zip(String entry, String content) throws Exception {
		// The try block closes the stream, which finishes the archive before the file is returned.
		// deleteOnExit removes the temp file when the JVM ends.
		File zip = File.createTempFile("store", ".zip");
		zip.deleteOnExit();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry(entry));
			out.write(content.getBytes(StandardCharsets.UTF_8));
			out.closeEntry();
		}
		return zip;
	}

	/** A new enabled public component item, as the new item wizard fills it, published as "pub". */
	private static int createItem(String name, File screenshots) throws Exception {
		// This login also makes "pub" the current user for the caller, so any later call runs as
		// "pub" until the caller logs in as someone else.
		login("pub");
		IModelDocument doc = new ModelReader().newDocument(IItem.class, StoreMetaModel.INSTANCE);
		IItem item = (IItem) doc.getRootElement();
		// The finally block ends the update even if a setter throws, so the document is never left
		// in the middle of an update.
		doc.startUpdate();
		try {
			item.setName(name);
			item.setAuthor("pub");
			item.setResourceType(IItem.ResourceType.COMPONENT);
			item.setStatus(IItem.Status.ENABLED);
			item.setVisibility(IItem.Visibility.PUBLIC);
			item.getXmlElement().addAttribute("tags", "");
		} finally {
			doc.endUpdate();
		}
		// Only the item and the screenshots archive, which may be null, are passed. The returned
		// int is the new item's id, which all later operations use.
		return run(StoreOperations.newCreateItemOperation(item, null, screenshots, null));
	}

	/** A new stable version of the item with that binary, as the version wizard fills it (logged in as "pub"). */
	private static IVersion createVersion(int itemId, String name, File binary) throws Exception {
		// Runs as whoever is logged in, so callers call createItem or login first.
		IModelDocument doc = new ModelReader().newDocument(IVersion.class, StoreMetaModel.INSTANCE);
		IVersion version = (IVersion) doc.getRootElement();
		doc.startUpdate();
		try {
			version.setName(name);
			// The ordinal is fetched from the server before the version is sent. For an item with
			// no version it is 1; once that version is published the next one is 2, as
			// publisherPublishesEditsSubmitsAndDeletes checks.
			version.setOrdinal(run(StoreOperations.newRetrieveNextOrdinalNumberOperation(itemId)));
			version.setReleaseType(IVersion.ReleaseType.STABLE);
			version.getXmlElement().addAttribute("minVersion", "");
			version.getXmlElement().addAttribute("maxVersion", "");
		} finally {
			doc.endUpdate();
		}
		// The item is fetched fresh so that the version is created against the item's current
		// server state.
		IItem item = run(StoreOperations.newRetrieveItemOperation(itemId));
		int id = run(StoreOperations.newCreateVersionOperation(version, item, binary, null, null, null));
		// The new version is found again by its returned id in the item's version list. The caller
		// thus gets the server's view of it, including its ordinal and edit status, rather than
		// the local document.
		for (IVersion v : run(StoreOperations.newRetrieveItemOperation(itemId)).getVersionList()) {
			if (v.getId() == id) {
				return v;
			}
		}
		// Reached only if none of the listed versions has the new id.
		throw new AssertionError("version " + id + " not listed");
	}

	@Test
	public void loginIsRefusedWithAWrongPassword() throws Exception {
		// A wrong password must fail the operation; run passes the failure on as an
		// InvocationTargetException whose cause is a StoreException.
		try {
			run(StoreOperations.newLoginOperation("zoe", "wrong"));
			fail("a wrong password logs no one in");
		} catch (InvocationTargetException expected) {
			assertTrue(expected.getCause() instanceof StoreException);
		}
		// The right password then succeeds, and the returned authorization carries zoe's
		// public-user role.
		assertEquals(IAuthorization.Role.PUBLIC_USER, run(StoreOperations.newLoginOperation("zoe", "secret")).getRole());
		// Asks the server for the current session as well, not just the login result.
		assertEquals("zoe", run(StoreOperations.newCheckCurrentAuthenticationOperation()).getUserId());
	}

	@Test
	public void publisherPublishesEditsSubmitsAndDeletes() throws Exception {
		int itemId = createItem("Draft Component", null);
		IVersion version = createVersion(itemId, "1.0", zip("Components/Draft/Component.xml", "<Component id=\"Draft\"/>"));
		// The first version of a new item gets ordinal 1 and starts out editable.
		assertEquals(1, version.getOrdinal());
		assertEquals(IVersion.EditStatus.EDITABLE, version.getEditStatus());
		assertEquals("the next ordinal follows the one published", Integer.valueOf(2),
				run(StoreOperations.newRetrieveNextOrdinalNumberOperation(itemId)));

		// The item is retrieved again and edited inside an update bracket, as in createItem.
		IItem item = run(StoreOperations.newRetrieveItemOperation(itemId));
		item.getDocument().startUpdate();
		try {
			item.setName("Final Component");
		} finally {
			item.getDocument().endUpdate();
		}
		// The name read back from a fresh retrieve shows that the change was stored on the server.
		run(StoreOperations.newModifyItemOperation(item, null, null, null));
		assertEquals("Final Component", run(StoreOperations.newRetrieveItemOperation(itemId)).getName());

		// Each status change is sent with the local version object and checked on a freshly
		// retrieved item; get(0) works because the item has exactly one version.
		run(StoreOperations.newSubmitForApprovalVersionOperation(version));
		assertEquals(IVersion.EditStatus.SUBMITTED,
				run(StoreOperations.newRetrieveItemOperation(itemId)).getVersionList().get(0).getEditStatus());
		run(StoreOperations.newReopenForEditVersionOperation(version));
		assertEquals(IVersion.EditStatus.EDITABLE,
				run(StoreOperations.newRetrieveItemOperation(itemId)).getVersionList().get(0).getEditStatus());
		// The version is removed before its item, and the item's version list must then be empty.
		run(StoreOperations.newRemoveVersionOperation(version));
		assertTrue(run(StoreOperations.newRetrieveItemOperation(itemId)).getVersionList().isEmpty());
		run(StoreOperations.newRemoveItemOperation(item));
		// Reads the catalogue held by StoreCore; no entry may keep the removed item's id.
		for (IItem left : StoreCore.getDefault().getItems().getItemList()) {
			assertFalse(left.getId() == itemId);
		}
	}

	/** The wizard the publisher page's Add Component action opens: a wrong icon size is refused, right files publish. */
	@Test
	public void newItemWizardChecksTheIconAndPublishes() throws Exception {
		// Logs in as "pub" before the wizard is built, because finishing the wizard publishes the
		// item.
		login("pub");
		NewStoreItemWizard wizard = new NewStoreItemWizard(IItem.ResourceType.COMPONENT);
		WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
		// create builds the dialog's pages without opening it modally, so the test can drive the
		// pages directly.
		dialog.create();
		try {
			// what the Browse buttons of the icon, thumbnail and screenshots leave for a file chosen on disk
			IDialogSettings chosen = Dialogs.getDialogSettings(StoreUI.getDefault(),
					"com.cyderex.ide.store.ui.wizards.EditWizardSettings").addNewSection("item." + wizard.getNewItemId());
			// The 32x32 icon is wrong on purpose; a 128x96 thumbnail and a 200x150 screenshot are
			// chosen as well.
			chosen.put("ICON.paths", png(32, 32).getPath());
			chosen.put("THUMBNAIL.paths", png(128, 96).getPath());
			File screenshots = File.createTempFile("shots", ".zip");
			screenshots.deleteOnExit();
			try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(screenshots))) {
				out.putNextEntry(new ZipEntry("shot.png"));
				out.write(java.nio.file.Files.readAllBytes(png(200, 150).toPath()));
			}
			chosen.put("SCREENSHOTS.paths", screenshots.getPath());
			// The name field is taken as the second child of the first page's control, so any
			// change to that page's layout breaks this lookup.
			Text name = (Text) ((Composite) dialog.getCurrentPage().getControl()).getChildren()[1];
			// Setting the text makes the page check its inputs, including the chosen icon path;
			// 32x32 yields the dimension error below.
			name.setText("Wizard Draft");
			assertEquals("Invalid icon file dimension: expected 64x64 but got 32x32", dialog.getCurrentPage().getErrorMessage());
			// After the icon is swapped for a 64x64 one, the name is changed again so that the
			// page checks once more, this time without error.
			chosen.put("ICON.paths", png(64, 64).getPath());
			name.setText("Wizard Component");
			assertTrue(wizard.canFinish());
			// After the wizard publishes, its new item id retrieves the item under the name that
			// was typed.
			assertTrue(wizard.performFinish());
			assertEquals("Wizard Component", run(StoreOperations.newRetrieveItemOperation(wizard.getNewItemId())).getName());
		} finally {
			// Closed in finally so that a failed assertion does not leave the dialog open for
			// later tests.
			dialog.close();
		}
	}

	/**
	 * Saves a 24-bit direct-colour PNG of the given size, with red, green and blue masks, to a
	 * temp file. The wizard test checks only its dimensions.
	 */
	private static File png(int width, int height) throws Exception {
		File file = File.createTempFile("image", ".png");
		file.deleteOnExit();
		ImageLoader loader = new ImageLoader();
		loader.data = new ImageData[] { new ImageData(width, height, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF)) };
		loader.save(file.getPath(), SWT.IMAGE_PNG);
		return file;
	}

	@Test
	public void managerModeratesKeepsToolVersionsRolesAndValidatesTheCatalogue() throws Exception {
		// Both items are created as "pub"; only the first gets a version, and the second is
		// rejected without one.
		int approvedId = createItem("Good Component", null);
		IVersion version = createVersion(approvedId, "1.0", zip("Components/Good/Component.xml", "<Component id=\"Good\"/>"));
		int rejectedId = createItem("Bad Component", null);

		// From here on, every call runs as the manager.
		login("boss");
		run(StoreOperations.newCreateToolVersionOperation("8.2"));
		IToolVersion created = null;
		// The loop keeps the last tool version named "8.2", or null if there is none.
		for (IToolVersion toolVersion : run(StoreOperations.newRetrieveToolVersionsOperation())) {
			created = "8.2".equals(toolVersion.getName()) ? toolVersion : created;
		}
		assertNotNull(created);

		// Approves the first item and its version and rejects the other item with a reason; each
		// is then read back from the server to check its status.
		run(StoreOperations.newApproveItemOperation(run(StoreOperations.newRetrieveItemOperation(approvedId))));
		run(StoreOperations.newApproveVersionOperation(version));
		run(StoreOperations.newRejectItemOperation(run(StoreOperations.newRetrieveItemOperation(rejectedId)), "No icon"));
		IItem approved = run(StoreOperations.newRetrieveItemOperation(approvedId));
		assertEquals(IItem.EditStatus.APPROVED, approved.getEditStatus());
		assertEquals(IVersion.EditStatus.APPROVED, approved.getVersionList().get(0).getEditStatus());
		IItem rejected = run(StoreOperations.newRetrieveItemOperation(rejectedId));
		assertEquals(IItem.EditStatus.REJECTED, rejected.getEditStatus());
		assertEquals("No icon", rejected.getRejectionReason());

		// the Validate All action: tool versions, then every item and version of the loaded catalogue
		StoreCore.getDefault().getStoreModel().loadStores();
		// Waits for the loading just started, so that validation covers the catalogue as it now
		// stands.
		run(StoreOperations.newWaitForStoreLoadingOperation());
		// The result pairs each validated element with its status; it is passed a one-element
		// list.
		var statuses = StoreValidators.validateAll(Collections.singletonList(""), new NullProgressMonitor());
		boolean versionChecked = false;
		boolean iconMissing = false;
		for (var entry : statuses.entries()) {
			// versionChecked becomes true if any entry is keyed by the created version.
			versionChecked |= entry.getKey() instanceof IVersion && ((IVersion) entry.getKey()).getId() == version.getId();
			// iconMissing becomes true if the approved item has an ERROR status; createItem never
			// gave it an icon.
			iconMissing |= entry.getKey() instanceof IItem && ((IItem) entry.getKey()).getId() == approvedId
					&& entry.getValue() != null && entry.getValue().getSeverity() == IStatus.ERROR;
		}
		assertTrue(versionChecked);
		assertTrue("an item without icon is an error", iconMissing);

		// Removes the tool version again, after which no listed tool version may be named "8.2".
		run(StoreOperations.newRemoveToolVersionOperation(created));
		for (IToolVersion toolVersion : run(StoreOperations.newRetrieveToolVersionsOperation())) {
			assertFalse("8.2".equals(toolVersion.getName()));
		}

		// Gives ann the publisher role and then takes it away; hasRole reads the full
		// authorization list each time.
		run(StoreOperations.newCreateAuthorizationOperation("ann", IAuthorization.Role.PUBLISHER));
		assertTrue(hasRole("ann", IAuthorization.Role.PUBLISHER));
		run(StoreOperations.newRemoveAuthorizationOperation("ann"));
		assertFalse(hasRole("ann", IAuthorization.Role.PUBLISHER));
	}

	/**
	 * Scans all authorizations and returns true at the first one with that user and exactly that
	 * role, and false when none matches.
	 */
	private static boolean hasRole(String user, IAuthorization.Role role) throws Exception {
		for (IAuthorization authorization : run(StoreOperations.newGetAuthorizationsOperation())) {
			if (user.equals(authorization.getUserId()) && authorization.getRole() == role) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void communityReviewsVotesScreenshotsAndPublisherAgreement() throws Exception {
		// The screenshots archive holds one entry named shot.png whose bytes are plain text; only
		// the entry name is checked later.
		int itemId = createItem("Shared Component", zip("shot.png", "png"));
		IVersion version = createVersion(itemId, "1.0", zip("Components/Shared/Component.xml", "<Component id=\"Shared\"/>"));
		// The binary data comes back as a tree whose "Components" child matches the archive's top
		// folder.
		assertNotNull("the version's archive downloads",
				run(StoreOperations.newRetrieveBinaryDataOperation(version)).getChild("Components"));
		// the Download link of the publisher page's version details saves the archive to the chosen file
		Class<?> details = StoreUI.class.getClassLoader()
				.loadClass("com.cyderex.ide.store.ui.editors.RemoteStoreElementDetailsFormPart$VersionDetailsFormPart");
		// The details part class is loaded by name through StoreUI's class loader. It is built
		// with its resource-type constructor, made accessible by reflection.
		Constructor<?> newDetails = details.getDeclaredConstructor(IItem.ResourceType.class);
		newDetails.setAccessible(true);
		Object versionDetails = newDetails.newInstance(IItem.ResourceType.COMPONENT);
		// currentStoreElem and download are declared on the superclass, so they are looked up
		// there. Setting the field is what tells download which version to save.
		Field current = details.getSuperclass().getDeclaredField("currentStoreElem");
		current.setAccessible(true);
		current.set(versionDetails, version);
		Method download = details.getSuperclass().getDeclaredMethod("download", File.class, Class.class);
		download.setAccessible(true);
		File saved = File.createTempFile("Shared_1.0", ".zip");
		saved.deleteOnExit();
		// Passes IVersion.Binary as the kind of data to save; the saved zip must hold the
		// component file.
		download.invoke(versionDetails, saved, IVersion.Binary.class);
		try (ZipFile zip = new ZipFile(saved)) {
			assertNotNull(zip.getEntry("Components/Shared/Component.xml"));
		}
		// The manager approves the item before a public user reviews and votes on it.
		login("boss");
		run(StoreOperations.newApproveItemOperation(run(StoreOperations.newRetrieveItemOperation(itemId))));

		login("joe");
		// joe writes the only review, so the returned item counts one.
		IItem item = run(StoreOperations.newWriteReviewOperation(itemId, "Nice"));
		assertEquals(1, item.getReviewCount());
		assertEquals("Nice", run(StoreOperations.newRetrieveReviewOperation(itemId)).getText());
		// The first toggle by joe votes up (count 1), and the second by the same user takes the
		// vote back (count 0).
		assertEquals(1, run(StoreOperations.newToggleVoteUpItemOperation(itemId)).getVoteUpCount());
		assertEquals("a second vote takes it back", 0, run(StoreOperations.newToggleVoteUpItemOperation(itemId)).getVoteUpCount());
		assertNotNull(run(StoreOperations.newRetrieveScreenshotsOperation(item)).getChild("shot.png"));

		// joe asks to become a publisher and gets that role at once.
		assertEquals(IAuthorization.Role.PUBLISHER, run(StoreOperations.newMakePublisherOperation()).getRole());
		// After the saved credentials are overwritten, the reviews are still listed, and there is
		// exactly the one joe wrote.
		StoreCore.getDefault().saveCredentials("", "");
		List<?> reviews = run(StoreOperations.newRetrieveReviewsOperation(itemId));
		assertEquals(1, reviews.size());
	}

	/** A legacy components project with version 1.0 of a new component item installed into it. */
	private static IVersion installFirstVersion(IProject project, int itemId) throws Exception {
		// Created as the user who logged in last; the tests arrange this by calling createItem
		// first.
		IVersion first = createVersion(itemId, "1.0", zip("Components/Growing/Component.xml", "<Component id=\"Growing\" v=\"1\"/>"));
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { "com.cyderex.ide.units.wrunitsnature" });
		// AVOID_NATURE_CONFIG records the nature id without running the nature's configure step.
		project.setDescription(description, IResource.AVOID_NATURE_CONFIG, null);
		// The assembly is driven in this order: binaries loaded, pre-installation data fetched,
		// then install, which writes the version's files into the project.
		StoreInstallationAssembly assembly = StoreInstallationAssembly.createForInstall(first, project, null, false);
		assembly.loadBinaries();
		assembly.getPreInstallationData();
		assembly.install();
		return first;
	}

	@Test
	public void installedComponentIsUninstalled() throws Exception {
		// The project is deleted with force in finally, so a later run finds no leftover project.
		int itemId = createItem("Leaving Component", null);
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("StoreUninstallTarget");
		try {
			installFirstVersion(project, itemId);
			// The install must have written the component file before uninstall is tried.
			assertTrue(project.getFile("Components/Growing/Component.xml").exists());
			// Uninstalls the item from this one project only; the whole component folder must then
			// be gone.
			run(StoreOperations.newUninstallItemOperation(run(StoreOperations.newRetrieveItemOperation(itemId)),
					Collections.singleton(project)));
			assertFalse(project.getFolder("Components/Growing").exists());
		} finally {
			project.delete(true, null);
		}
	}

	/** Finish of the update wizard the Update link opens; true when the wizard closes. */
	private static boolean finishUpdate(IVersion version, IProject project) {
		// Targets the single given project. create builds the pages so that performFinish can run
		// without a modal loop, and the dialog is closed even if finishing throws.
		UpdateStoreItemWizard wizard = new UpdateStoreItemWizard(version, Collections.singleton(project));
		WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
		dialog.create();
		try {
			return wizard.performFinish();
		} finally {
			dialog.close();
		}
	}

	@Test
	public void installedComponentIsUpdatedByTheUpdateWizard() throws Exception {
		int itemId = createItem("Growing Component", null);
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("StoreUpdateTarget");
		// Silent mode is switched on for this test only and switched off again in finally.
		StoreUI.getDefault().setSilentMode(true);
		try {
			installFirstVersion(project, itemId);
			// The second version (ordinal 2) has the same path but different content, so after the
			// update the file must show v="2".
			IVersion second = createVersion(itemId, "1.1", zip("Components/Growing/Component.xml", "<Component id=\"Growing\" v=\"2\"/>"));
			assertTrue(finishUpdate(second, project));
			assertTrue(IOUtils.toString(project.getFile("Components/Growing/Component.xml").getContents(), "UTF-8").contains("v=\"2\""));
			// a version whose files equal the installed ones writes none of them: the update still ends, the mapping names it
			IVersion third = createVersion(itemId, "1.2", zip("Components/Growing/Component.xml", "<Component id=\"Growing\" v=\"2\"/>"));
			assertTrue(finishUpdate(third, project));
			// The mapping file is read from disk through the project's location and must name the
			// third version's id.
			assertTrue(java.nio.file.Files.readString(project.getFile(".StoreMapping").getLocation().toFile().toPath())
					.contains("versionId=\"" + third.getId() + "\""));
		} finally {
			// Silent mode is restored before the project is deleted, so the setting does not carry
			// into other tests.
			StoreUI.getDefault().setSilentMode(false);
			project.delete(true, null);
		}
	}
}
