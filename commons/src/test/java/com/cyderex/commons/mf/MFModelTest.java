/*
 * Builds a small MF model by hand and checks loading, XPath lookups, undoable updates and
 * clipboard paste on it. registerModel must run first. It registers the following under MODEL: the
 * graph namespace, a factory mapping the Page, Unit and Flow tags to their classes with Project as
 * root, the id and key XPath functions, the incomingFlows key, and one clipboard handler per type.
 * load then parses a fixed XML project into a Project root, which keeps id, qualified-name and key
 * indexes through the register and unregister hooks it overrides. Each test loads its own model,
 * so the changes one test makes never reach another.
 */
package com.cyderex.commons.mf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.internal.mf.MFFactory;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.AddChildMFOperation;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardElement;
import com.cyderex.commons.mf.operations.ClipboardIdRefsAttributeDescriptor;
import com.cyderex.commons.mf.operations.DeleteMFOperation;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.commons.mf.operations.MFAbstractClipboardContext;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.PasteOperationInfo;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.startup.commons.Pair;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.QName;
import org.jaxen.XPathFunctionContext;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Loads, changes (with undo) and pastes a small model of the framework: a project of pages holding
 * units and flows between them (a flow's "to" refers to a unit id; deleting a unit deletes the
 * flows into it).
 */
public class MFModelTest {

	/**
	 * Model id that every registry entry, QName, key cache and updater in these tests is keyed by.
	 */
	static final String MODEL = "mftest";

	/**
	 * QUALIFIED_NAME is the tag each type is stored under; IdProvider derives id prefixes from
	 * these interface names.
	 */
	public interface IPage extends IMFElement {
		String QUALIFIED_NAME = "Page";
	}

	public interface IUnit extends IMFElement {
		String QUALIFIED_NAME = "Unit";
	}

	public interface IFlow extends IMFElement {
		String QUALIFIED_NAME = "Flow";
	}

	public interface IProject extends IMFRootElement {
		String QUALIFIED_NAME = "Project";
	}

	/**
	 * Page and Flow add nothing to MFElement but the public type that the factory maps and the
	 * handlers compare against.
	 */
	public static class Page extends MFElement implements IPage {
		public Page(Element elem, String modelId) {
			super(elem, modelId);
		}

		public Class<? extends IMFElement> getPublicType() {
			return IPage.class;
		}
	}

	public static class Flow extends MFElement implements IFlow {
		public Flow(Element elem, String modelId) {
			super(elem, modelId);
		}

		public Class<? extends IMFElement> getPublicType() {
			return IFlow.class;
		}
	}

	/** Deleting a unit deletes the flows that lead to it. */
	static final IMFUpdateStrategy<IUnit> UNIT_STRATEGY = new IMFUpdateStrategy.Stub<IUnit>() {
		@Override
		public void aboutToDelete(IUnit unit, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debugInfo) {
			// Runs before a unit is removed. The incomingFlows key finds every Flow whose to
			// equals the unit's id, and these flows join the same update. That is why undo brings
			// flow1 back along with unit2.
			updater.prepareToDelete(unit.<IMFElement>selectElements("key('incomingFlows', @id)"), getClass(), debugInfo);
		}
	};

	public static class Unit extends MFElement implements IUnit {
		public Unit(Element elem, String modelId) {
			super(elem, modelId);
		}

		public Class<? extends IMFElement> getPublicType() {
			return IUnit.class;
		}

		@Override
		public IMFUpdateStrategy<?> getUpdateStrategy() {
			// This hook is what makes flow1 disappear together with unit2 in
			// updateIsUndoneAndRedone.
			return UNIT_STRATEGY;
		}
	}

	/** The root: it indexes ids, qualified names and keys of its document. */
	public static class Project extends MFElement implements IProject {
		/**
		 * byId maps an id to its bound element, and byQName groups bound elements by tag. keys is
		 * built from the key set registered for MODEL when the field is initialised, so
		 * registerModel must run before any Project is constructed.
		 */
		private final Map<String, IMFElement> byId = new HashMap<String, IMFElement>();
		private final Map<QName, Set<IMFElement>> byQName = new HashMap<QName, Set<IMFElement>>();
		private final XPathKeyCache keys = new XPathKeyCache(MFRegistry.getKeySet(MODEL));
		/**
		 * One updater per root; all prepareTo calls and the update in the tests go through it.
		 */
		private final MFUpdater updater = new MFUpdater(MODEL, this);
		/**
		 * idProvider is set by load after construction; expander is only stored and handed back.
		 */
		private IMFIdProvider idProvider;
		private IMFExpander expander;

		public Project(Element elem, String modelId) {
			super(elem, modelId);
		}

		public Class<? extends IMFElement> getPublicType() {
			return IProject.class;
		}

		public MFUpdater getModelUpdater() {
			return updater;
		}

		public IMFIdProvider getIdProvider() {
			return idProvider;
		}

		public void setIdProvider(IMFIdProvider idProvider) {
			this.idProvider = idProvider;
		}

		@Override
		public IMFElement getElementById(String id) {
			// A null id yields null without touching the map.
			return id == null ? null : byId.get(id);
		}

		public Collection<IMFElement> getElementsWithId() {
			return byId.values();
		}

		public List<IMFElement> getElementsById(String ids) {
			List<IMFElement> result = new ArrayList<IMFElement>();
			// ids is a whitespace-separated list, as in an IDREFS value. Unknown ids are skipped,
			// so "unit1 x unit2" yields the two units in that order.
			for (StringTokenizer t = new StringTokenizer(ids); t.hasMoreTokens();) {
				IMFElement e = byId.get(t.nextToken());
				if (e != null) {
					result.add(e);
				}
			}
			return result;
		}

		public List<IMFElement> getElementsByKey(String name, String value) {
			// Wrapped in a new list, so callers can change what they get without touching the
			// index.
			return new ArrayList<IMFElement>(keys.get(name, value));
		}

		@SuppressWarnings("unchecked")
		@Override
		public <T extends IMFElement> Set<T> getElementsByQualifiedName(String qualifiedName) {
			// The name is turned into the model's QName so that it matches the element QNames
			// stored by walk. An unknown tag yields an empty set, never null. The cast is
			// unchecked, so T must match the tag's type.
			Set<IMFElement> set = byQName.get(MFElementHelper.getQName(qualifiedName, MODEL));
			return set != null ? (Set<T>) set : Collections.<T>emptySet();
		}

		public Set<String> getIdsByFinalId(String id) {
			// No id aliasing: each id maps only to itself, and the alias map is empty.
			return Collections.singleton(id);
		}

		public Map<String, Set<String>> getIdsByFinalIdMap() {
			return Collections.emptyMap();
		}

		/**
		 * Counts only indexed elements that carry a non-empty id, not every descendant.
		 */
		public long getChildrenCountDeeply() {
			return byId.size();
		}

		public void setElementExpander(IMFExpander expander) {
			this.expander = expander;
		}

		public IMFExpander getElementExpander() {
			return expander;
		}

		/**
		 * Visits e and all its descendants depth-first. what picks the index: 0 for ids, 1 for
		 * qualified names, 2 for keys. register chooses between adding and removing. An element
		 * that binds to no model object is skipped, but its children are still visited.
		 */
		private void walk(Element e, boolean register, int what) {
			IMFElement m = bind(e);
			if (m != null) {
				String id = e.attributeValue("id", "");
				// An element without an id attribute falls back to the empty default and is left
				// out of byId.
				if (what == 0 && id.length() > 0) {
					if (register) {
						byId.put(id, m);
					} else if (byId.get(id) == m) {
						byId.remove(id);
					}
				} else if (what == 1) {
					// A tag's set is created on first use, even when unregistering, and stays in
					// the map after it becomes empty.
					Set<IMFElement> set = byQName.get(e.getQName());
					if (set == null) {
						byQName.put(e.getQName(), set = new HashSet<IMFElement>());
					}
					if (register) {
						set.add(m);
					} else {
						set.remove(m);
					}
				} else if (what == 2) {
					if (register) {
						// Keys register under the element's tag name, which the XPathKey's "Flow"
						// match is compared against.
						keys.register(m, e.getQualifiedName());
					} else {
						keys.unregister(m);
					}
				}
			}
			for (Object child : e.elements()) {
				walk((Element) child, register, what);
			}
		}

		@Override
		protected void registerId(Element e) {
			// Unlike registerIds, the single-element hooks touch only e itself and not its
			// children.
			String id = e.attributeValue("id", "");
			if (id.length() > 0) {
				byId.put(id, bind(e));
			}
		}

		@Override
		protected void unregisterId(Element e) {
			// Removes by id without the identity check that walk makes.
			byId.remove(e.attributeValue("id", ""));
		}

		@Override
		protected void registerIds(Element e) {
			walk(e, true, 0);
		}

		@Override
		protected void unregisterIds(Element e) {
			walk(e, false, 0);
		}

		@Override
		protected void registerQNames(Element e) {
			walk(e, true, 1);
		}

		@Override
		protected void unregisterQNames(Element e) {
			walk(e, false, 1);
		}

		@Override
		protected void registerKeys(Element e) {
			walk(e, true, 2);
		}

		@Override
		protected void unregisterKeys(Element e) {
			walk(e, false, 2);
		}

		@Override
		protected boolean affectKeys(String attributeQName, Element e) {
			// False for elements with no model binding; otherwise the key cache decides whether
			// this attribute (such as to on a Flow) feeds a key.
			IMFElement m = bind(e);
			return m != null && keys.affectKeys(attributeQName, m);
		}
	}

	/** Ids are the type's name and the first free number ("unit3"). */
	static final class IdProvider implements IMFIdProvider {
		private final IMFRootElement root;

		IdProvider(IMFRootElement root) {
			this.root = root;
		}

		public FirstFreeId getFirstFreeId(String parentId, Class<? extends IMFElement> publicType, Set<String> reservedIds,
				boolean fullId) {
			return getFirstFreeId(parentId, getIdPrefixFor(publicType), reservedIds, fullId);
		}

		public FirstFreeId getFirstFreeId(String parentId, String idPrefix, Set<String> reservedIds, boolean fullId) {
			// Tries prefix1, prefix2 and so on, and returns the first id that is neither in the
			// model nor reserved; parentId and fullId play no part. With unit1 and unit2 loaded
			// and no reserved ids, prefix "unit" yields "unit3" with number 3.
			for (int i = 1;; i++) {
				String id = idPrefix + i;
				if (root.getElementById(id) == null && (reservedIds == null || !reservedIds.contains(id))) {
					return new FirstFreeId(id, i);
				}
			}
		}

		public String getIdPrefixFor(Class<? extends IMFElement> publicType) {
			// Drops the first letter of the interface name and lowercases the rest: IUnit gives
			// "unit" and IPage gives "page".
			return publicType.getSimpleName().substring(1).toLowerCase();
		}

		/**
		 * The provider caches nothing, so reinit and dispose have nothing to reset.
		 */
		public void reinit() {
		}

		public void dispose() {
		}
	}

	static final class Handler extends AbstractMFClipboardHandler {
		/**
		 * Every handler receives the shared HANDLERS map, which registerModel fills with all three
		 * types.
		 */
		Handler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers, Class<? extends IMFElement> type) {
			super(handlers, type, MODEL);
		}

		/**
		 * Every type copies name. Only Flow also copies to, declared as an id reference, and the
		 * paste test relies on this to see the pasted flow follow the pasted unit.
		 */
		public List<IClipboardAttributeDescriptor> getAttributesToCopy() {
			List<IClipboardAttributeDescriptor> list = new ArrayList<IClipboardAttributeDescriptor>();
			list.add(new ClipboardAttributeDescriptor("name", "Name", ModelDocAttributeType.GENERAL));
			if (getPublicType() == IFlow.class) {
				list.add(new ClipboardIdRefsAttributeDescriptor("to", "To", ModelDocAttributeType.GENERAL));
			}
			return list;
		}

		/**
		 * Only Page declares children: Unit then Flow, in insertion order. Copying a page
		 * therefore carries its units and flows, while units and flows carry no children.
		 */
		public Map<String, Class<? extends IMFElement>> getChildNodeTypesMap() {
			Map<String, Class<? extends IMFElement>> map = new LinkedHashMap<String, Class<? extends IMFElement>>();
			if (getPublicType() == IPage.class) {
				map.put("Unit", IUnit.class);
				map.put("Flow", IFlow.class);
			}
			return map;
		}

		public PasteOperationInfo getPasteOperations(IMFElement mainTargetElem, com.cyderex.commons.mf.operations.ClipboardElementSet copiedElements,
				Map<String, Object> params, org.eclipse.core.runtime.IProgressMonitor monitor) {
			throw new UnsupportedOperationException();
		}
	}

	static final class Context extends MFAbstractClipboardContext {
		Context(Set<ClipboardElement> copied, IMFRootElement root, IMFElement target) {
			super(copied, root, target, 0, 0, false, false, false, null, null);
		}

		@Override
		protected String computeNewId(IdPrefixInfo idPrefixInfo, IMFElement elem, String parentId, Set<String> usedIds) {
			// Ids in usedIds are passed as reserved, so an id already handed out during the same
			// paste is skipped.
			return getIdProvider().getFirstFreeId(parentId, elem.getPublicType(), usedIds, true).idValue;
		}
	}

	/**
	 * Filled by registerModel and shared by every Handler.
	 */
	static final Map<Class<? extends IMFElement>, IMFClipboardHandler> HANDLERS = new HashMap<Class<? extends IMFElement>, IMFClipboardHandler>();

	@BeforeClass
	public static void registerModel() {
		// Maps the gr prefix to the graph namespace; the @gr:x query in the first test reads the
		// flow's gr:x through it.
		Map<String, String> ns = new HashMap<String, String>();
		ns.put("gr", "http://test/graph");
		MFRegistry.registerNamespaceURIs(MODEL, ns);
		Map<QName, Class<? extends MFElement>> classes = new HashMap<QName, Class<? extends MFElement>>();
		Map<Class<? extends IMFElement>, QName> qnames = new HashMap<Class<? extends IMFElement>, QName>();
		Map<Class<? extends IMFElement>, Class<? extends MFElement>> byInterface = new HashMap<Class<? extends IMFElement>, Class<? extends MFElement>>();
		// Each row holds a tag, a public interface and a class; together they fill the
		// tag-to-class, interface-to-QName and interface-to-class maps.
		for (Object[] t : new Object[][] { { "Page", IPage.class, Page.class }, { "Unit", IUnit.class, Unit.class },
				{ "Flow", IFlow.class, Flow.class } }) {
			QName q = MFElementHelper.getQName((String) t[0], MODEL);
			classes.put(q, (Class<? extends MFElement>) t[2]);
			qnames.put((Class<? extends IMFElement>) t[1], q);
			byInterface.put((Class<? extends IMFElement>) t[1], (Class<? extends MFElement>) t[2]);
		}
		Map<QName, Class<? extends IMFRootElement>> roots = new HashMap<QName, Class<? extends IMFRootElement>>();
		roots.put(MFElementHelper.getQName("Project", MODEL), Project.class);
		MFFactory factory = new MFFactory(IProject.class, classes, roots, roots,
				Arrays.<Class<? extends IMFRootElement>>asList(IProject.class), byInterface, qnames,
				new LinkedHashMap<IMFFactoryFilter, Class<? extends MFElement>>(), new HashSet<IMFCustomConstructor>(), "test", MODEL);
		MFRegistry.registerModelFactory(MODEL, factory);
		// The id(@to) and key('incomingFlows', @id) queries used by the tests and by UNIT_STRATEGY
		// go through these functions.
		XPathFunctionContext functions = new XPathFunctionContext();
		functions.registerFunction(null, "id", new MFElement.IdFunction());
		functions.registerFunction(null, "key", new MFElement.KeyFunction());
		MFRegistry.registerFunctionContext(MODEL, functions);
		// incomingFlows indexes Flow elements by their to attribute, so key('incomingFlows', @id)
		// on a unit yields the flows pointing at it.
		MFRegistry.registerKeySet(MODEL, new XPathKeySet(Arrays.asList(new XPathKey("incomingFlows", "Flow", "@to"))));
		// Every handler gets the same map, so each one holds all three handlers once the loop has
		// ended.
		for (Class<? extends IMFElement> type : qnames.keySet()) {
			HANDLERS.put(type, new Handler(HANDLERS, type));
		}
		MFRegistry.registerClipboardHandlers(MODEL, HANDLERS);
	}

	static Project load() throws Exception {
		// One page holding unit1 "List", unit2 "Details" and flow1 pointing to unit2; the gr
		// namespace is declared on the flow itself.
		String xml = "<Project id='prj'><Page id='page1' name='Home'><Unit id='unit1' name='List'/>"
				+ "<Unit id='unit2' name='Details'/><Flow id='flow1' to='unit2' gr:x='10' xmlns:gr='http://test/graph'/>"
				+ "</Page></Project>";
		Document doc = MFPlugin.createReader(MODEL).read(new StringReader(xml));
		Project root = (Project) MFRegistry.getModelFactory(MODEL).createRootElement(doc);
		// Set after creation because IdProvider needs the root; paste ids come from it.
		root.setIdProvider(new IdProvider(root));
		return root;
	}

	@Test
	public void loadsRegisteredElementsAndAnswersXPath() throws Exception {
		Project root = load();
		IMFElement unit2 = root.getElementById("unit2");
		assertTrue(unit2 instanceof Unit);
		assertSame(root, unit2.getRootElement());
		assertTrue(unit2.getParentElement() instanceof Page);
		assertEquals("Details", unit2.valueOf("@name"));
		// Relative to the root: Page, then its Unit children, which gives the two units.
		assertEquals(2, root.<IMFElement>selectElements("Page/Unit").size());
		IFlow flow = (IFlow) root.getElementById("flow1");
		// The key links unit2 to flow1 through to='unit2', and id(@to) follows the same link back
		// from the flow.
		assertEquals(Collections.singletonList(flow), unit2.selectElements("key('incomingFlows', @id)"));
		assertSame(unit2, flow.selectSingleElement("id(@to)"));
		assertEquals("10", flow.valueOf("@gr:x"));
		// From the qualified-name index: 2 units + 1 flow = 3.
		assertEquals(3, root.getElementsByQualifiedName("Unit").size() + root.getElementsByQualifiedName("Flow").size());
	}

	@Test
	public void updateIsUndoneAndRedone() throws Exception {
		Project root = load();
		IMFElement unit1 = root.getElementById("unit1");
		IMFElement unit2 = root.getElementById("unit2");
		IMFElement page = unit2.getParentElement();
		MFUpdater updater = root.getModelUpdater();
		// Both changes are only queued here; update applies them together and returns the redo and
		// undo operations.
		updater.prepareToSetAttribute(unit1, "name", "Index", getClass(), MFUpdater.MFUpdaterDebugInfo.get());
		updater.prepareToDelete(unit2, getClass(), MFUpdater.MFUpdaterDebugInfo.get());
		RedoUndoOperations ops = updater.update(true);

		assertEquals("Index", unit1.valueOf("@name"));
		assertNull("deleted", root.getElementById("unit2"));
		// flow1 is gone too because UNIT_STRATEGY queued it while unit2 was about to be deleted.
		assertNull("strategy deleted the flow into the unit", root.getElementById("flow1"));

		// Undo restores the old name, the same unit2 object and flow1. It puts them back in their
		// former places among the page's children and makes the key find the flow again.
		RedoUndoOperations.execute(ops.getUndoOperations());
		assertEquals("List", unit1.valueOf("@name"));
		assertSame(unit2, root.getElementById("unit2"));
		assertNotNull(root.getElementById("flow1"));
		List<String> order = new ArrayList<String>();
		for (IMFElement child : page.getChildren()) {
			order.add(child.valueOf("@id"));
		}
		assertEquals(Arrays.asList("unit1", "unit2", "flow1"), order);
		assertEquals(1, unit2.selectElements("key('incomingFlows', @id)").size());

		// Redo repeats both changes: unit2 is removed and the name becomes Index again.
		RedoUndoOperations.execute(ops.getRedoOperations());
		assertNull(root.getElementById("unit2"));
		assertEquals("Index", unit1.valueOf("@name"));
	}

	@Test
	public void pasteGivesNewIdsAndRemapsReferences() throws Exception {
		Project root = load();
		IMFElement page = root.getElementById("page1");
		IMFClipboardHandler handler = page.getClipboardHandler();
		// Copies page1 with its children into a clipboard element, then builds a context that
		// pastes into the root.
		ClipboardElement copied = handler.createCopy(page, null, Collections.singleton("page1")).clipboardElement;
		Context context = new Context(Collections.singleton(copied), root, root);

		Pair<IMFElement, IMFElement> pair = handler.getElementToPaste(copied.copy, context, "", root, "", null);
		List<IMFOperation> redo = new ArrayList<IMFOperation>();
		List<IMFOperation> undo = new ArrayList<IMFOperation>();
		// The redo adds the element to paste, and the undo deletes that same element.
		redo.add(new AddChildMFOperation(pair.first, pair.second, null, root));
		undo.add(new DeleteMFOperation(pair.first, root));
		// As the assertions show, after replaceIds the pasted elements carry new ids and the
		// pasted flow's to follows its unit.
		context.replaceIds(redo, undo);
		PasteOperationInfo info = context.buildPasteOperationInfo(redo, undo);
		RedoUndoOperations.execute(info.redoOperations);

		// page1 is taken, so the provider's loop for the prefix "page" stops at page2.
		assertEquals("page2", info.oldId2newIdMap.get("page1"));
		IMFElement newUnit = root.getElementById(info.oldId2newIdMap.get("unit2"));
		IMFElement newFlow = root.getElementById(info.oldId2newIdMap.get("flow1"));
		assertNotSame(root.getElementById("unit2"), newUnit);
		assertEquals("Details", newUnit.valueOf("@name"));
		assertEquals("pasted flow points to the pasted unit", newUnit.valueOf("@id"), newFlow.valueOf("@to"));
		// Only the copies are remapped; the original flow still points at unit2.
		assertEquals("original flow unchanged", "unit2", root.getElementById("flow1").valueOf("@to"));
		// The key index now holds the pasted elements: the new unit's only incoming flow is the
		// new flow.
		assertEquals(Collections.singletonList(newFlow), newUnit.selectElements("key('incomingFlows', @id)"));

		// Undo deletes the pasted page, which leaves the one original page.
		RedoUndoOperations.execute(info.undoOperations);
		assertNull(root.getElementById(info.oldId2newIdMap.get("unit2")));
		assertEquals(1, root.<IMFElement>selectElements("Page").size());
	}
}
