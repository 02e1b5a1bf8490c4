/*
 * Starts a local StoreServer with a publisher and a manager account and points the store core
 * bundle at it through system properties. It then drives the shared StoreCore instance through
 * login, item creation, approval and catalogue reads. The login is held by StoreCore across calls,
 * so each step authenticates as the role it needs, and saveCredentials("", "") makes the following
 * reads anonymous.
 */
package com.cyderex.ide.store.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.cyderex.ide.store.core.model.IAuthorization;
import com.cyderex.ide.store.core.model.IItem;
import com.cyderex.ide.store.core.model.IStore;
import com.cyderex.ide.store.core.model.StoreMetaModel;
import com.cyderex.mf.core.IModelDocument;
import com.cyderex.mf.core.ModelReader;
import com.cyderex.stubs.store.StoreServer;

import org.eclipse.core.runtime.Platform;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;

/**
 * The store client (011) against the store stand-in on this machine, reached through the
 * wr.storeAddress setting: login, publishing an item, catalogue loading as its owner, a manager
 * and an anonymous user see it.
 */
public class StoreCoreTest {

	private static StoreServer server;

	@BeforeClass
	public static void pointTheStoreAtThisMachine() throws Exception {
		// Port 0 lets the server take any free port; getBaseAddress reports the address actually
		// bound.
		server = StoreServer.start(0);
		server.addUser("pub", "secret", "publisher");
		server.addUser("boss", "secret", "manager");
		System.setProperty("wr.storeAddress", server.getBaseAddress());
		System.setProperty("Store.enableAllResourceType", "true");
		// the setting is read when the bundle starts
		Bundle bundle = Platform.getBundle("com.cyderex.ide.store.core");
		// Stop then start, so the bundle's startup reads the properties just set; a bundle already
		// running would keep its earlier address.
		bundle.stop();
		bundle.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/**
	 * Exact-name linear search over the catalogue as the current login sees it; null when absent,
	 * which the tests use to prove an item is hidden.
	 */
	private static IItem find(IStore store, String name) {
		for (IItem item : store.getItemList()) {
			if (name.equals(item.getName())) {
				return item;
			}
		}
		return null;
	}

	@Test
	public void publishedItemIsFoundOnceApproved() throws Exception {
		StoreCore core = StoreCore.getDefault();
		IAuthorization auth = core.authenticate("pub", "secret");
		assertEquals(IAuthorization.Role.PUBLISHER, auth.getRole());

		IModelDocument doc = new ModelReader().newDocument(IItem.class, StoreMetaModel.INSTANCE);
		IItem item = (IItem) doc.getRootElement();
		// Setters run between startUpdate and endUpdate; the finally closes the update even if a
		// setter throws.
		doc.startUpdate();
		try {
			item.setName("Blue Pages");
			item.setAuthor("pub");
			item.setResourceType(IItem.ResourceType.TEMPLATE);
			item.setStatus(IItem.Status.ENABLED);
			item.setVisibility(IItem.Visibility.PUBLIC);
			// what the item wizard's tags field writes
			item.getXmlElement().addAttribute("tags", "blue, pages");
		} finally {
			doc.endUpdate();
		}
		// The id returned here is compared below with the one the catalogue reports.
		int id = core.createItem(item, null, null, null);

		IItem own = find(core.getItems(), "Blue Pages");
		assertNotNull("the publisher sees the item he created", own);
		assertEquals(id, own.getId());
		assertEquals(IItem.EditStatus.PENDING, own.getEditStatus());

		// Empty credentials make the next getItems anonymous, so the pending item must be missing.
		core.saveCredentials("", "");
		assertNull("others don't see an item not approved yet", find(core.getItems(), "Blue Pages"));

		core.authenticate("boss", "secret");
		// The manager approves the item found through the manager's own catalogue view.
		core.approveItem(find(core.getItems(), "Blue Pages"));
		core.saveCredentials("", "");
		IItem approved = find(core.getItems(), "Blue Pages");
		assertNotNull("an approved item is in everybody's catalogue", approved);
		assertEquals(IItem.ResourceType.TEMPLATE, approved.getResourceType());
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		// Only StoreException passes; a successful login reaches fail, and any other exception
		// fails the test.
		try {
			StoreCore.getDefault().authenticate("pub", "wrong");
			fail("a wrong password must not log in");
		} catch (StoreException expected) {
			// "User not authorized or invalid credentials"
		}
	}
}
