/*
 * Starts a local StoreServer with publisher, manager and public-user accounts, restarts the store
 * core bundle so it reads the new address, then exercises StoreCore and its jobs end to end. Items
 * are published through publishItem, then versioned with a zip binary, installed into a workspace
 * project and recorded in its mapping, uninstalled, reviewed and voted on, listed by a background
 * catalogue load, and used to check tool versions and roles. All tests share StoreCore's current
 * login, so each one authenticates as the role it needs. The server keeps every item between
 * tests, so each test publishes under its own name.
 */
package com.cyderex.ide.store.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.cyderex.ide.store.core.expressions.StorePropertyTester;
import com.cyderex.ide.store.core.model.IAuthorization;
import com.cyderex.ide.store.core.model.IItem;
import com.cyderex.ide.store.core.model.IReview;
import com.cyderex.ide.store.core.model.IStore;
import com.cyderex.ide.store.core.model.IStoreMapping;
import com.cyderex.ide.store.core.model.IToolVersion;
import com.cyderex.ide.store.core.model.IVersion;
import com.cyderex.ide.store.core.model.StoreMetaModel;
import com.cyderex.mf.core.IModelDocument;
import com.cyderex.mf.core.ModelReader;
import com.cyderex.stubs.store.StoreServer;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;

/**
 * The store jobs behind the catalogue, against the store stand-in on this machine: a publisher
 * publishes a component with a version, it is downloaded, installed into a
 * project and recorded in its mapping, then uninstalled; reviews, votes
 * and installs counts; a manager's tool versions and roles, and a public user becoming a
 * publisher; the catalogue loaded in the background while the store
 * menus show.
 */
public class StoreInstallationTest {

	/**
	 * Shared by all tests; items created by one test remain visible to the others.
	 */
	private static StoreServer server;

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
		// Clears the stored login so StoreCore does not keep credentials for a server that is
		// about to stop.
		StoreCore.getDefault().saveCredentials("", "");
		server.stop();
	}

	/**
	 * Searches the catalogue as the current login sees it; returns null when the item is not
	 * there.
	 */
	private static IItem find(String name) throws StoreException {
		for (IItem item : StoreCore.getDefault().getItems().getItemList()) {
			if (name.equals(item.getName())) {
				return item;
			}
		}
		return null;
	}

	/** Publishes an enabled public component item as "pub" and returns its id. */
	private static int publishItem(String name) throws Exception {
		// Callers run as "pub" after this call and must authenticate again for any other role.
		StoreCore.getDefault().authenticate("pub", "secret");
		IModelDocument doc = new ModelReader().newDocument(IItem.class, StoreMetaModel.INSTANCE);
		IItem item = (IItem) doc.getRootElement();
		doc.startUpdate();
		try {
			item.setName(name);
			item.setAuthor("pub");
			item.setResourceType(IItem.ResourceType.COMPONENT);
			item.setStatus(IItem.Status.ENABLED);
			item.setVisibility(IItem.Visibility.PUBLIC);
			// what the item wizard's tags field writes
			item.getXmlElement().addAttribute("tags", "");
		} finally {
			doc.endUpdate();
		}
		// The new item is still pending approval; only its owner and a manager see it until
		// approved.
		return StoreCore.getDefault().createItem(item, null, null, null);
	}

	@Test
	public void publishedComponentIsInstalledMappedAndUninstalled() throws Exception {
		StoreCore core = StoreCore.getDefault();
		int itemId = publishItem("Hello Component");

		// A zip with a single Components/Hello/Component.xml entry, uploaded as the version's
		// binary and expected in the project after install.
		File zip = File.createTempFile("binary", ".zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("Components/Hello/Component.xml"));
			out.write("<Component id=\"Hello\"/>".getBytes(StandardCharsets.UTF_8));
			out.closeEntry();
		}
		IModelDocument doc = new ModelReader().newDocument(IVersion.class, StoreMetaModel.INSTANCE);
		IVersion newVersion = (IVersion) doc.getRootElement();
		doc.startUpdate();
		try {
			newVersion.setName("1.0");
			// Asked before any version exists; once this version is created the next ordinal is
			// expected to be 2.
			newVersion.setOrdinal(core.getNextOrdinal(itemId));
			newVersion.setReleaseType(IVersion.ReleaseType.STABLE);
			// what the version wizard's tool-version combos write (no bound)
			newVersion.getXmlElement().addAttribute("minVersion", "");
			newVersion.getXmlElement().addAttribute("maxVersion", "");
		} finally {
			doc.endUpdate();
		}
		core.createVersion(newVersion, core.getItem(itemId), zip, null, null, null);
		assertEquals("the next ordinal follows the one published", 2, core.getNextOrdinal(itemId));

		// Found without approval because "pub", the owner, is still logged in from publishItem.
		IItem item = find("Hello Component");
		List<IVersion> versions = item.getVersionList();
		assertEquals(1, versions.size());
		IVersion version = versions.get(0);
		assertTrue(version.hasBinary());
		// The downloaded binary must expose the Components folder the zip was built with.
		assertNotNull(core.getBinary(version).getZipResource().getChild("Components"));

		// a (legacy web) components project, where component items go
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("StoreTarget");
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { "com.cyderex.ide.units.wrunitsnature" });
		// AVOID_NATURE_CONFIG records the nature id without running the nature's configure step.
		project.setDescription(description, IResource.AVOID_NATURE_CONFIG, null);
		try {
			// The order matters: the assembly is created, its binaries loaded (which yields the
			// pre-installation data checked next), then installed.
			StoreInstallationAssembly assembly = StoreInstallationAssembly.createForInstall(version, project, null, false);
			assembly.loadBinaries();
			assertTrue(assembly.getPreInstallationData() != null);
			assembly.install();
			assertTrue(project.getFile("Components/Hello/Component.xml").exists());

			IStoreMapping mapping = core.getMapping(project);
			assertNotNull("the install is recorded in .StoreMapping", mapping);
			// The single binding records the item id and the installed folder path
			// Components/Hello.
			assertEquals(itemId, mapping.getResourceBindingList().get(0).getItemId());
			assertEquals("Components/Hello", mapping.getResourceBindingList().get(0).getPath());

			core.uninstallItem(item, Collections.singleton(project), new NullProgressMonitor());
			assertFalse(project.getFolder("Components/Hello").exists());
			// Either no mapping at all or a mapping with no bindings counts as uninstalled.
			assertTrue(core.getMapping(project) == null || core.getMapping(project).getResourceBindingList().isEmpty());
		} finally {
			project.delete(true, null);
			zip.delete();
		}
	}

	@Test
	public void reviewsVotesAndInstallsAreCounted() throws Exception {
		StoreCore core = StoreCore.getDefault();
		int itemId = publishItem("Reviewed Component");
		// Approved by the manager so that "joe" and anonymous users can see the item.
		core.authenticate("boss", "secret");
		core.approveItem(find("Reviewed Component"));

		core.authenticate("joe", "secret");
		core.writeReview(itemId, "Works well");
		core.toggleVoteUp(itemId);
		// Recording one install is expected to raise the download count from 0 to 1.
		core.itemInstalled(itemId);
		IReview review = core.getReview(itemId);
		assertNotNull(review);
		IItem item = find("Reviewed Component");
		assertEquals(1, item.getVoteUpCount());
		assertTrue(item.isVoteUp());
		assertEquals(1, item.getDownloadCount());

		// Anonymous again: reviews written by other users must still be readable.
		core.saveCredentials("", "");
		assertEquals("anonymous users read all reviews", 1, core.getReviews(itemId).size());
	}

	@Test
	public void catalogueLoadsInTheBackground() throws Exception {
		assertTrue("the store menus show while an address is set",
				new StorePropertyTester().test(null, "isStoreEnabled", new Object[0], Boolean.TRUE));
		publishItem("Listed Component");
		StoreModel model = StoreCore.getDefault().getStoreModel();
		// The listener may be called on another thread; poll waits up to 30 seconds and returns
		// null on timeout, so a stalled load fails the assertion instead of hanging the test.
		final BlockingQueue<StoreModel.State> states = new LinkedBlockingQueue<>();
		model.addListener(new IStoreModelListener() {
			@Override
			public void modelChanged(StoreModel.State state, List<IStore> stores, IStatus status) {
				states.add(state);
			}
		});
		model.loadStores();
		assertEquals(StoreModel.State.LOADING, states.poll(30, TimeUnit.SECONDS));
		assertEquals(StoreModel.State.DONE, states.poll(30, TimeUnit.SECONDS));
		boolean listed = false;
		// Reads the first store of the loaded model; the published item must be in its list.
		for (IItem item : model.getStores().get(0).getItemList()) {
			listed |= "Listed Component".equals(item.getName());
		}
		assertTrue(listed);
	}

	@Test
	public void managerKeepsToolVersionsAndRoles() throws Exception {
		StoreCore core = StoreCore.getDefault();
		core.authenticate("boss", "secret");
		// Created as the manager; the name is then looked up among all tool versions the server
		// returns.
		core.createToolVersion("9.1");
		boolean found = false;
		for (IToolVersion toolVersion : core.getToolVersions()) {
			found |= "9.1".equals(toolVersion.getName());
		}
		assertTrue(found);

		core.authenticate("joe", "secret");
		try {
			// As "joe", reading the roles must throw StoreException; returning normally reaches
			// fail.
			core.getAuthorizations();
			fail("only a manager reads the roles");
		} catch (StoreException expected) {
			// the server refuses
		}
		core.makePublisher();
		// makePublisher changes the current user's role, and checkCurrentAuthentication must
		// report the new role.
		assertEquals(IAuthorization.Role.PUBLISHER, core.checkCurrentAuthentication().getRole());
	}
}
