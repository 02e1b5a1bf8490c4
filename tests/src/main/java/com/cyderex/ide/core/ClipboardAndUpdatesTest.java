/*
 * Each test starts from the shared model text, stamped by CoreTests and written as Model.wr of a
 * new "clipboard" project, and reads it back as the model root. get looks ids up in whatever root
 * currently holds. The paste tests copy one element, run the paste operations from the target's
 * clipboard handler, find the copies through the old-to-new id map, and then run the undo
 * operations. The update tests queue changes on the model's MFUpdater and apply them with
 * update(true). Two tests build their own projects and delete them in finally, and one of them
 * points root at its own model. Teardown deletes the project and then clears the licence state.
 */
package com.cyderex.ide.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.ClipboardElementSet;
import com.cyderex.commons.mf.operations.CopyInfo;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.PasteOperationInfo;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.ui.actions.ClipboardManager;
import com.cyderex.ide.core.operations.GlobalURLFragmentAttributeDescriptor;
import com.cyderex.ide.core.operations.PageURLFragmentAttributeDescriptor;
import com.cyderex.ide.core.operations.VisibilityConditionTypes;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.IWebProject;

import java.util.Collections;
import java.util.HashMap;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Copy and paste of model elements through 001's clipboard handlers (new
 * ids, references inside the copy remapped), the attribute descriptors of the handlers, the update strategies that
 * keep the model consistent (with undo), and the creation and naming of new elements, on a project's Model.wr.
 */
public class ClipboardAndUpdatesTest {

	/**
	 * The fixture that the tests rely on by id. person is mapped to database db1 and table PERSON,
	 * customer generalizes person, and order sits at diagram position 50,60. as1 links customer to
	 * order, and in site view sv1 the home page1 has an event whose flow f1 goes to page2.
	 */
	private static final String MODEL = "<WebProject id='prj'><DomainModel id='dm'>"
			+ "<Class id='person' name='Person' db:database='db1' db:table='PERSON' xmlns:db='http://www.cyderex.com/2006/WebML/Database'>"
			+ "<Attribute id='pOid' name='oid' type='integer' key='true'/></Class>"
			+ "<Class id='customer' name='Customer'><Generalization id='gen1' superClass='person'/></Class>"
			+ "<Class id='order' name='Order' gr:x='50' gr:y='60' xmlns:gr='http://www.cyderex.com/2006/WebML/Graph'/>"
			+ "<Association id='as1' sourceClass='customer' targetClass='order'>"
			+ "<AssociationRole1 id='as1r1' name='CustomerToOrder'/><AssociationRole2 id='as1r2' name='OrderToCustomer'/>"
			+ "</Association></DomainModel>"
			+ "<WebModel id='wm'><ContextParameter id='cp1' name='lang'/><SiteView id='sv1' name='Public' home='page1'>"
			+ "<Page id='page1' name='Home'><Events id='evs1'><OnSelectEvent id='e1' name='select'>"
			+ "<NavigationFlow id='f1' to='page2'/></OnSelectEvent></Events></Page><Page id='page2' name='Orders'/>"
			+ "</SiteView></WebModel></WebProject>";

	private IProject project;

	/**
	 * Reassigned by pastedPageBringsBackItsIncomingEventAndItsLayout to its own project's model,
	 * and get follows it.
	 */
	private IWebProject root;

	@Before
	public void open() throws Exception {
		// Must run before CoreTests.model reads Model.wr; close clears the state again only after
		// deleting the project.
		CoreTests.acceptLicence(true);
		project = CoreTests.project("clipboard", "com.cyderex.ide.wrprojectnature", "Model.wr", CoreTests.stamped(MODEL));
		root = CoreTests.model(project);
	}

	@After
	public void close() throws Exception {
		CoreTests.delete(project);
		CoreTests.acceptLicence(false);
	}

	/**
	 * The tests treat a null result as proof that the element is gone.
	 */
	private IMFElement get(String id) {
		return root.getElementById(id);
	}

	/** A pasted site view gets new ids, and its flow points to the pasted page; undo takes it away. */
	@Test
	public void pastedViewHasNewIdsAndRemappedFlow() {
		PasteOperationInfo info = paste(get("sv1"), get("wm"));
		// The map is keyed by original ids; nested elements of the copy, such as the flow f1 and
		// the page page2, get new ids as well.
		String newView = info.oldId2newIdMap.get("sv1");
		String newFlow = info.oldId2newIdMap.get("f1");
		String newTarget = info.oldId2newIdMap.get("page2");
		assertFalse("sv1".equals(newView));
		assertTrue(get(newView) instanceof ISiteView);
		assertSame(get("wm"), get(newView).getParentElement());
		// f1 originally points to page2, and since both were copied, the copy of f1 must point to
		// the copy of page2.
		assertEquals("the pasted flow points to the pasted page", newTarget, get(newFlow).valueOf("@to"));
		assertEquals("the original is unchanged", "page2", get("f1").valueOf("@to"));
		assertEquals("Orders", get(newTarget).valueOf("@name"));

		RedoUndoOperations.execute(info.undoOperations);
		assertNull(get(newView));
		// After undo, wm again holds exactly one site view, the original.
		assertEquals(1, get("wm").selectElements("SiteView").size());
	}

	private PasteOperationInfo paste(IMFElement element, IMFElement target) {
		// The copy info is unpacked field by field into the element set that the paste handler
		// takes.
		CopyInfo copy = ClipboardManager.createCopyInfo(Collections.singleton(element));
		ClipboardElementSet copied = new ClipboardElementSet(copy.clipboardElems, copy.oldCommonParent, copy.datas,
				copy.datas2, copy.attrChanges, copy.copyInfoContributor);
		// through the target's handler, as the editor's paste (PasteCommand) and the first commit's commands paste
		PasteOperationInfo info = target.getClipboardHandler().getPasteOperations(target, copied,
				new HashMap<String, Object>(), new NullProgressMonitor());
		// The model is checked only after the redo operations run; the info is returned so that
		// callers can run its undo operations.
		RedoUndoOperations.execute(info.redoOperations);
		return info;
	}

	/**
	 * A page pasted in its site view brings back the event of another page that flows into it: the event goes into
	 * that page's Events with a flow to the new page, and the layout item placing the event is pasted beside the old
	 * one; undo takes both away.
	 */
	@Test
	public void pastedPageBringsBackItsIncomingEventAndItsLayout() throws Exception {
		// A second project whose page1 holds, besides the event e1 flowing to page2, a layout grid
		// whose only cell places e1 through a layout:Event item.
		IProject layout = CoreTests.project("clipboardlayout", "com.cyderex.ide.wrprojectnature", "Model.wr", CoreTests.stamped(
				"<WebProject id='prj' xmlns:layout='http://www.cyderex.com/2006/WebML/Layout'><DomainModel id='dm'/>"
						+ "<WebModel id='wm'><SiteView id='sv1' name='Public' home='page1'><Page id='page1' name='Home'>"
						+ "<Events><OnSelectEvent id='e1' name='select'><NavigationFlow id='f1' to='page2'/></OnSelectEvent></Events>"
						+ "<layout:Grid><layout:Row><layout:Cell><layout:Event event='e1' eventType='OnSelectEvent'/></layout:Cell>"
						+ "</layout:Row></layout:Grid></Page><Page id='page2' name='Orders'/></SiteView></WebModel></WebProject>"));
		// The try/finally deletes the extra project even when an assertion fails; the setup
		// project is deleted by close as usual.
		try {
			root = CoreTests.model(layout);
			// Only page2 is copied; e1 lives in page1, yet the map below must still give it a new
			// id.
			PasteOperationInfo info = paste(get("page2"), get("sv1"));
			String newEvent = info.oldId2newIdMap.get("e1");
			assertNotNull("the incoming event is pasted", newEvent);
			assertSame(get("page1").selectSingleElement("Events"), get(newEvent).getParentElement());
			// The pasted event's flow, the copy of f1, must target the copy of page2.
			assertEquals(info.oldId2newIdMap.get("page2"), get(info.oldId2newIdMap.get("f1")).valueOf("@to"));
			IMFElement cell = get("page1").selectSingleElement("layout:Grid/layout:Row/layout:Cell");
			// The cell must now hold two layout:Event items: the original for e1 and one for the
			// pasted event.
			assertEquals(2, cell.selectElements("layout:Event").size());
			assertNotNull("the layout item of the pasted event", cell.selectSingleElement("layout:Event[@event='" + newEvent + "']"));

			RedoUndoOperations.execute(info.undoOperations);
			assertNull(get(newEvent));
			// The cell is looked up once, before undo, and must be back to its single original
			// item afterwards.
			assertEquals(1, cell.selectElements("layout:Event").size());
		} finally {
			CoreTests.delete(layout);
		}
	}

	/** A class pasted (or dropped) beside its original is moved off it on the diagram. */
	@Test
	public void pastedClassIsMovedOffTheOriginal() {
		// The original order sits at 50,60, the base of the offsets below.
		PasteOperationInfo info = paste(get("order"), get("dm"));
		IMFElement pasted = get(info.oldId2newIdMap.get("order"));
		int dx = Integer.parseInt(pasted.valueOf("@gr:x")) - 50;
		int dy = Integer.parseInt(pasted.valueOf("@gr:y")) - 60;
		// The offsets are the failure message; the copy must move right, and because of the next
		// check, by the same amount down.
		assertTrue(dx + "," + dy, dx > 0);
		assertEquals(dx, dy);
		assertEquals("Order", pasted.valueOf("@name"));
	}

	/** The descriptors the handlers give for copying, documenting and the property sheets. */
	@Test
	public void attributeDescriptorsOfTheHandlers() {
		// Handlers are registered per model kind and keyed by element interface; the cast gives
		// access to getAttributesToCopy.
		AbstractMFClipboardHandler handler = (AbstractMFClipboardHandler) MFRegistry.getClipboardHandlers("webml").get(IPage.class);
		IClipboardAttributeDescriptor urlFragment = null;
		// If several descriptors had that name, the last one would be kept.
		for (IClipboardAttributeDescriptor descriptor : handler.getAttributesToCopy()) {
			if ("urlFragment".equals(descriptor.getAttributeName())) {
				urlFragment = descriptor;
			}
		}
		// instanceof is false on null, so a missing descriptor also fails here.
		assertTrue(urlFragment instanceof PageURLFragmentAttributeDescriptor);
		// Neither a nor b is an id in the model, so each word becomes "{...}".
		assertEquals("/{...}/{...}", PageURLFragmentAttributeDescriptor.getPropertyLabel(root, "a b"));
		// Traced word by word: targetURLName gives {Target URL Name}, cp1 gives the context
		// parameter's name, lang, and the unknown x9 gives {?x9?}.
		assertEquals("/{Target URL Name}/{lang}/{?x9?}",
				GlobalURLFragmentAttributeDescriptor.getPropertyLabel(root, "targetURLName cp1 x9"));
		// A null value gives an empty label rather than an exception.
		assertEquals("", GlobalURLFragmentAttributeDescriptor.getPropertyLabel(root, null));
		assertEquals("layout:fieldDisableCondition", VisibilityConditionTypes.Type.FIELD_DISABLE.attrName);
		assertEquals("layout:fieldVisibilityConditionVariable", VisibilityConditionTypes.Type.FIELD.attrNameVariable);
	}

	/** Deleting a class deletes what refers to it, a new database clears the mapping; all undone. */
	@Test
	public void updateStrategiesCascadeAndAreUndone() {
		MFUpdater updater = root.getModelUpdater();
		// Both deletions are queued before one update, so the cascades are worked out together;
		// the test class and the debug info are passed with each request.
		updater.prepareToDelete(get("order"), getClass(), MFUpdater.MFUpdaterDebugInfo.get());
		updater.prepareToDelete(get("person"), getClass(), MFUpdater.MFUpdaterDebugInfo.get());
		// Returns the operations just applied, and their undo part is run below.
		RedoUndoOperations ops = updater.update(true);
		assertNull(get("order"));
		assertNull("the association into the deleted class", get("as1"));
		// Deleting person must also take away customer's generalization towards it, while customer
		// itself stays.
		assertNull("the generalization towards the deleted class", get("gen1"));
		assertNotNull(get("customer"));

		RedoUndoOperations.execute(ops.getUndoOperations());
		assertNotNull(get("as1"));
		// id(@superClass) resolves the reference, so after undo gen1 must point to person again,
		// not merely hold its id.
		assertSame(get("person"), get("gen1").selectSingleElement("id(@superClass)"));

		// Only the database is changed; the table mapping tied to db1 is expected to be cleared by
		// the update.
		updater.prepareToSetAttribute(get("person"), "db:database", "db2", getClass(), MFUpdater.MFUpdaterDebugInfo.get());
		updater.update(true);
		assertEquals("db2", get("person").valueOf("@db:database"));
		assertEquals("the table of the old database is cleared", "", get("person").valueOf("@db:table"));
	}

	/** The post-update of a user service operation drops unknown roles and keeps the valid ones. */
	@Test
	public void userServiceOperationKeepsItsValidRoles() throws Exception {
		// op1 lists the roles r1 and gone, but the model defines only r1.
		IProject services = CoreTests.project("userservices", "com.cyderex.ide.wrprojectnature", "Model.wr", CoreTests.stamped(
				"<WebProject id='prj'><DomainModel id='dm'><UserServices id='us'>"
						+ "<UserServiceOperation id='op1' type='login' assignedRoles='r1 gone'/></UserServices></DomainModel>"
						+ "<WebModel id='wm'/><Roles id='roles'><Role id='r1' name='Admin'/></Roles></WebProject>"));
		try {
			IWebProject model = CoreTests.model(services);
			MFUpdater updater = model.getModelUpdater();
			// Queued for op1 alone and applied by the update on the next line.
			updater.prepareToPostUpdate(model.getElementById("op1"));
			updater.update(true);
			// The unknown id gone is dropped and r1 stays, so the value is exactly "r1".
			assertEquals("r1", model.getElementById("op1").valueOf("@assignedRoles"));
		} finally {
			CoreTests.delete(services);
		}
	}

	/** A new element gets a free id and a default name; broken home references are found. */
	@Test
	public void newElementsGetIdAndDefaultName() {
		ISiteView siteView = (ISiteView) get("sv1");
		// The element is created as a page of sv1; the later checks read its id and name.
		MFElement page = WebMLElementHelper.createElement(IPage.class, siteView, true, true);
		String id = page.valueOf("@id");
		assertTrue(id.length() > 0);
		// get returns null, so the new id names no element reachable from root.
		assertNull("a free id", get(id));
		assertTrue(page.valueOf("@name"), WebMLElementHelper.hasDefaultName(page, true));
		// The default name is the generic page name followed by a space and more text.
		assertTrue(page.valueOf("@name").startsWith(WebMLElementHelper.getGenericName(IPage.class) + " "));
		page.setAttribute("name", WebMLElementHelper.getGenericName(IPage.class));
		// Set to the generic name alone, the page no longer counts as having a default name.
		assertFalse("the bare label has no index", WebMLElementHelper.hasDefaultName(page, true));
		// In the fixture, home is page1, which exists, so the site view's home reference is valid.
		assertFalse(WebMLElementHelper.hasInvalidHomeViewElement(siteView));
		((MFElement) siteView).setAttribute("home", "nowhere");
		// Once home points to an id no element has, the home reference must be reported as
		// invalid.
		assertTrue(WebMLElementHelper.hasInvalidHomeViewElement(siteView));
	}
}
