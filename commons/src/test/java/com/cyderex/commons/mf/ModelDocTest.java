/*
 * Builds HTML documentation of page1 from MFModelTest's model and checks the links inside it.
 * Context supplies the documented page, the labels (an element's name), the identifiers and the
 * id-reference lookups. PageSheet groups the page's children by tag and creates header, property,
 * summary and details sections; every container these create is a TestDiv, TestCard or cell that
 * makes items and nested containers the same way. PROPERTIES turns the clipboard handler's
 * descriptors into documented properties, with Flow's to as an id reference. The test builds one
 * sheet per model, writes HTML to a fresh directory and reads the files back.
 */
package com.cyderex.commons.mf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyderex.commons.mf.modeldoc.AppendixInfoKind;
import com.cyderex.commons.mf.modeldoc.DocSheetKind;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.IModelDocProperty;
import com.cyderex.commons.mf.modeldoc.ModelDoc;
import com.cyderex.commons.mf.modeldoc.ModelDocAppendix;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.modeldoc.ModelDocPropertyFactory;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.ModelDocSheetProvider;
import com.cyderex.commons.mf.modeldoc.model.AbstractAppendixPage;
import com.cyderex.commons.mf.modeldoc.model.AbstractContainer;
import com.cyderex.commons.mf.modeldoc.model.Card;
import com.cyderex.commons.mf.modeldoc.model.Cell;
import com.cyderex.commons.mf.modeldoc.model.Div;
import com.cyderex.commons.mf.modeldoc.model.Item;
import com.cyderex.commons.mf.modeldoc.modes.AbstractGenerationModeKind;
import com.cyderex.commons.mf.modeldoc.modes.HTMLGenerationMode;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationMode;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationModeKindFactory;
import com.cyderex.commons.mf.modeldoc.sections.DefaultDetailsSection;
import com.cyderex.commons.mf.modeldoc.sections.DefaultHeaderSection;
import com.cyderex.commons.mf.modeldoc.sections.DefaultPropertySection;
import com.cyderex.commons.mf.modeldoc.sections.DetailsSection;
import com.cyderex.commons.mf.modeldoc.sections.HeaderSection;
import com.cyderex.commons.mf.modeldoc.sections.PropertySection;
import com.cyderex.commons.mf.modeldoc.sections.SummarySection;
import com.cyderex.commons.mf.modeldoc.sheets.SheetChildrenMapKey;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.startup.commons.Pair;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.map.ListOrderedMap;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Generates the HTML documentation of the small model of {@link MFModelTest} (a page holding two
 * units and a flow to the second one) through a sheet and sections made as 001_ide's sheets make
 * them: the sheet groups the page's children by tag, the summary links each child to its details,
 * and the details show the properties of each child (the flow's "To" as a link to the unit).
 */
public class ModelDocTest {

	/** The sheet: groups the children of the model by tag (as AbstractWebMLDocSheet does). */
	static final class PageSheet extends ModelDocSheet {
		/**
		 * Tag-to-children map filled by initSheet; the summary and details sections receive this
		 * field, so it must be filled by the time they are created.
		 */
		private ListOrderedMap childrenMap;

		PageSheet(IMFElement model, String id, IModelDocContext ctx) {
			super(model, id, ctx, STANDARD_SHEET_KIND);
		}

		@Override
		protected void initSheet(IMFElement model) {
			// A fresh map on each call, so calling initSheet again does not keep children from an
			// earlier run.
			childrenMap = new ListOrderedMap();
			Map<SheetChildrenMapKey, List<IMFElement>> map = new HashMap<SheetChildrenMapKey, List<IMFElement>>();
			// The page's direct element children are unit1, unit2 and flow1. They give two keys:
			// Unit with two entries and Flow with one.
			for (IMFElement child : model.<IMFElement>selectElements("*")) {
				SheetChildrenMapKey key = SheetChildrenMapKey.createTagKey(child.getQName().getQualifiedName());
				if (!map.containsKey(key)) {
					map.put(key, new ArrayList<IMFElement>());
				}
				map.get(key).add(child);
			}
			List<SheetChildrenMapKey> keys = new ArrayList<SheetChildrenMapKey>(map.keySet());
			// The keys and then each key's child infos are sorted, so the output order does not
			// depend on HashMap iteration.
			Collections.sort(keys);
			for (SheetChildrenMapKey key : keys) {
				// Each key gets the sheet id before its children are registered under it.
				key.setModelDocSheetId(getId());
				List<ChildInfo> list = ChildInfo.computeChildInfoList(map.get(key), modelDocContext);
				Collections.sort(list);
				ChildInfo.registerChildren(key, list, childrenMap, modelDocContext);
			}
		}

		@Override
		protected HeaderSection createHeaderSection(IMFElement model) {
			return new DefaultHeaderSection(model, this, modelDocContext, true, true) {
				protected Item createItem(String label, IMFElement ref, String tag, boolean isName, String img,
						List<Item.ItemCommentData> comments, DocSheetKind kind, IModelDocContext ctx) {
					return new Item(label, ref, tag, isName, img, comments, kind, ctx);
				}

				protected Div addDiv(String className, boolean addAnyway) {
					return TestDiv.add(this, className, addAnyway);
				}

				protected Card createCard(String name, String className) {
					return new TestCard(name, className, modelDocContext);
				}

				// The header accepts a reference only for an element with a non-empty id, which is
				// stricter than the plain non-null check of the other sections.
				protected boolean canHaveReference(IMFElement node) {
					return node != null && node.valueOf("@id").length() > 0;
				}

				protected void addPathElements(IMFElement element, Set<IMFElement> c, Set<IMFElement> end, boolean href) {
					TestDiv.path(this, element, end);
				}
			};
		}

		@Override
		protected PropertySection createPropertySection(IMFElement model) {
			return new DefaultPropertySection(model, this, modelDocContext) {
				protected void addPropertyCard(String localName, String group, IMFElement element, IMFElement mainModel, boolean inProps,
						AbstractContainer container, String type) {
					// Forwards to the longer overload, passing this section, false and an empty
					// name set.
					addPropertyCard(localName, group, element, mainModel, inProps, this, container, type, false,
							Collections.<String>emptySet());
				}

				protected Item createItem(String label, IMFElement ref, String tag, boolean isName, String img,
						List<Item.ItemCommentData> comments, DocSheetKind kind, IModelDocContext ctx) {
					return new Item(label, ref, tag, isName, img, comments, kind, ctx);
				}

				protected Div addDiv(String className, boolean addAnyway) {
					return TestDiv.add(this, className, addAnyway);
				}

				protected Card createCard(String name, String className) {
					return new TestCard(name, className, modelDocContext);
				}

				protected boolean canHaveReference(IMFElement node) {
					return node != null;
				}

				protected void addPathElements(IMFElement element, Set<IMFElement> c, Set<IMFElement> end, boolean href) {
					TestDiv.path(this, element, end);
				}
			};
		}

		@Override
		protected SummarySection createSummarySection(IMFElement model) {
			return new SummarySection(model, this, modelDocContext, childrenMap) {
				protected List<String> getPrimaryPropertyIds(String keyValue) {
					// Flow rows show their to property in the summary; every other tag gets null
					// here.
					return "Flow".equals(keyValue) ? Collections.singletonList("to") : null;
				}

				protected Item createItem(String label, IMFElement ref, String tag, boolean isName, String img,
						List<Item.ItemCommentData> comments, DocSheetKind kind, IModelDocContext ctx) {
					return new Item(label, ref, tag, isName, img, comments, kind, ctx);
				}

				protected Div addDiv(String className, boolean addAnyway) {
					return TestDiv.add(this, className, addAnyway);
				}

				protected Card createCard(String name, String className) {
					return new TestCard(name, className, modelDocContext);
				}

				protected boolean canHaveReference(IMFElement node) {
					return node != null;
				}

				protected void addPathElements(IMFElement element, Set<IMFElement> c, Set<IMFElement> end, boolean href) {
					TestDiv.path(this, element, end);
				}
			};
		}

		@Override
		protected DetailsSection createDetailsSection(IMFElement model) {
			return new DefaultDetailsSection(model, this, modelDocContext, childrenMap) {
				protected void addPropertyCard(String localName, String group, IMFElement element, IMFElement mainModel, boolean inProps,
						AbstractContainer container, String type) {
					addPropertyCard(localName, group, element, mainModel, inProps, this, container, type, false,
							Collections.<String>emptySet());
				}

				protected Item createItem(String label, IMFElement ref, String tag, boolean isName, String img,
						List<Item.ItemCommentData> comments, DocSheetKind kind, IModelDocContext ctx) {
					return new Item(label, ref, tag, isName, img, comments, kind, ctx);
				}

				protected Div addDiv(String className, boolean addAnyway) {
					return TestDiv.add(this, className, addAnyway);
				}

				protected Card createCard(String name, String className) {
					return new TestCard(name, className, modelDocContext);
				}

				protected boolean canHaveReference(IMFElement node) {
					return node != null;
				}

				protected void addPathElements(IMFElement element, Set<IMFElement> c, Set<IMFElement> end, boolean href) {
					TestDiv.path(this, element, end);
				}
			};
		}
	}

	/** Nested containers (as WebMLDiv/WebMLCard/WebMLCell and WebMLContainerUtils). */
	static final class TestDiv extends Div {
		/**
		 * Every override makes the same test containers, so nesting at any depth stays within
		 * TestDiv, TestCard and their cells.
		 */
		TestDiv(String className, boolean addAnyway, IModelDocContext ctx) {
			super(className, addAnyway, ctx);
		}

		/**
		 * The div is added to the container's contents before it is returned, so callers fill a
		 * div that is already in place.
		 */
		static Div add(AbstractContainer container, String className, boolean addAnyway) {
			Div div = new TestDiv(className, addAnyway, container.modelDocContext);
			container.addToContents(div);
			return div;
		}

		/**
		 * Collects the element and its ancestors up to, but not including, the first one in end,
		 * or all the way up when end is null. Each is inserted at the front so that the outermost
		 * comes first, and each adds one name item. Example: flow1 with end {page1} gives one
		 * item, flow1; with a null end it gives the project, page1 and flow1.
		 */
		static void path(AbstractContainer container, IMFElement element, Set<IMFElement> end) {
			List<IMFElement> nodes = new ArrayList<IMFElement>();
			for (IMFElement n = element; n != null && (end == null || !end.contains(n)); n = n.getParentElement()) {
				nodes.add(0, n);
			}
			for (IMFElement n : nodes) {
				container.addItem(container.modelDocContext.getText(n), n, null, true, null, null);
			}
		}

		protected Item createItem(String label, IMFElement ref, String tag, boolean isName, String img,
				List<Item.ItemCommentData> comments, DocSheetKind kind, IModelDocContext ctx) {
			return new Item(label, ref, tag, isName, img, comments, kind, ctx);
		}

		protected Div addDiv(String className, boolean addAnyway) {
			return add(this, className, addAnyway);
		}

		protected Card createCard(String name, String className) {
			return new TestCard(name, className, modelDocContext);
		}

		protected boolean canHaveReference(IMFElement node) {
			return node != null;
		}

		protected void addPathElements(IMFElement element, Set<IMFElement> c, Set<IMFElement> end, boolean href) {
			path(this, element, end);
		}
	}

	static final class TestCard extends Card {
		TestCard(String name, String className, IModelDocContext ctx) {
			super(name, className, ctx);
		}

		/**
		 * Cells create the same test items, divs and cards, so property cards nest without any
		 * other container kind.
		 */
		public Cell createCell(String columnKey, String className, IModelDocContext ctx) {
			return new Cell(columnKey, className, ctx) {
				protected Item createItem(String label, IMFElement ref, String tag, boolean isName, String img,
						List<Item.ItemCommentData> comments, DocSheetKind kind, IModelDocContext c) {
					return new Item(label, ref, tag, isName, img, comments, kind, c);
				}

				protected Div addDiv(String className, boolean addAnyway) {
					return TestDiv.add(this, className, addAnyway);
				}

				protected Card createCard(String name, String className) {
					return new TestCard(name, className, modelDocContext);
				}

				protected boolean canHaveReference(IMFElement node) {
					return node != null;
				}

				protected void addPathElements(IMFElement element, Set<IMFElement> c, Set<IMFElement> end, boolean href) {
					TestDiv.path(this, element, end);
				}
			};
		}
	}

	/** The properties are the clipboard handler's documented attributes (as WebMLDocPropertyFactory makes them). */
	static final ModelDocPropertyFactory PROPERTIES = new ModelDocPropertyFactory() {
		@Override
		public List<IModelDocProperty> createModelDocPropertyList(IMFElement element, ModelDocAttributeType type, IModelDocContext ctx) {
			// Keeps only the descriptors of the requested attribute type. An id-reference
			// descriptor becomes an IdRefsModelDocProperty shown as a single path; any other
			// becomes a plain attribute property. With MFModelTest's handler, a Flow yields Name
			// and To.
			List<IModelDocProperty> list = new ArrayList<IModelDocProperty>();
			for (IClipboardAttributeDescriptor d : ((AbstractMFClipboardHandler) element.getClipboardHandler())
					.getModelDocAttributeDescriptors()) {
				if (d.getDocAttributeType() == type) {
					list.add(d.isIdRefsType()
							? new IdRefsModelDocProperty(d.getAttributeName(), d.getLabel(), IModelDocProperty.IdRefType.SINGLE_PATH)
							: new AttributeModelDocProperty(d.getAttributeName(), d.getLabel(), null, IModelDocProperty.IdRefType.NONE));
				}
			}
			return list;
		}
	};

	/** The context documenting the page (the documented model) of the project. */
	static final class Context implements IModelDocContext {
		final IMFRootElement root;
		final IMFElement page;
		final IGenerationMode mode;

		Context(IMFRootElement root, IGenerationMode mode) {
			this.root = root;
			// The documented page is fixed as page1 at construction, so the root must already hold
			// it; getModels and getOwnerMainModel both use it.
			this.page = root.getElementById("page1");
			this.mode = mode;
		}

		public List<IMFElement> getModels() {
			return Collections.singletonList(page);
		}

		public Set<IMFElement> getDiagramModels() {
			return new HashSet<IMFElement>();
		}

		public IMFRootElement getProjectRootElement() {
			return root;
		}

		public String getTitle() {
			return "Test project";
		}

		public String getText(Object element) {
			// A model element is labelled by its name (unit2 gives "Details"). A class is labelled
			// by its simple name without the first letter (IUnit gives "Unit"). Anything else is
			// labelled by String.valueOf.
			return element instanceof IMFElement ? ((IMFElement) element).valueOf("@name") : element instanceof Class
					? ((Class<?>) element).getSimpleName().substring(1) : String.valueOf(element);
		}

		public String getImagePath(Object element) {
			return null;
		}

		public String getIdentifier(Object element) {
			// Only model elements are expected; the cast throws for anything else.
			return ((IMFElement) element).valueOf("@id");
		}

		public IMFElement getOwnerMainModel(IMFElement element) {
			// Climbs through the parents: page1 and anything inside it belong to page1, while the
			// project yields null.
			for (IMFElement e = element; e != null; e = e.getParentElement()) {
				if (e == page) {
					return page;
				}
			}
			return null;
		}

		public Collection<? extends IMFElement> getDiagramChildren(IMFElement diagramElement, IMFElement element) {
			return Collections.emptyList();
		}

		public List<Item.ItemCommentDataType> getCommentDataTypes() {
			return Collections.singletonList(IMFCommentProvider.DESCRIPTION_COMMENT_DATA_TYPE);
		}

		public Comparator<? super IMFElement> getFlatElementComparator() {
			return null;
		}

		public Comparator<? super IMFElement> getHierarchicalElementComparator() {
			return null;
		}

		public DocSheetKind[] getAvailableDocSheetKinds() {
			// Only the standard kind, the one every PageSheet is built with.
			return new DocSheetKind[] { ModelDocSheet.STANDARD_SHEET_KIND };
		}

		public String getPropertyLabel(Object property) {
			return String.valueOf(property);
		}

		public String getLabelConditionalExpressionCustom(IMFElement element, String value) {
			return value;
		}

		public List<Pair<String, IMFElement>> getIdRefs(IMFRootElement rootElement, String value, String invalidIdRefChar) {
			List<Pair<String, IMFElement>> list = new ArrayList<Pair<String, IMFElement>>();
			// Splits the reference value on whitespace. Each id becomes a pair of label and
			// element, or invalidIdRefChar and null when the root does not know the id. For flow1,
			// to='unit2' gives the single pair ("Details", unit2), which becomes the link the test
			// counts.
			for (String id : value.split("\\s+")) {
				IMFElement e = rootElement.getElementById(id);
				list.add(new Pair<String, IMFElement>(e != null ? getText(e) : invalidIdRefChar, e));
			}
			return list;
		}

		public AppendixInfoKind[] getAppendixInfoKindValues() {
			return new AppendixInfoKind[0];
		}

		public String getLabelDerivationQuery(IMFElement element) {
			return "";
		}

		public IGenerationMode getMode() {
			return mode;
		}

		public ModelDocPropertyFactory getModelDocPropertyFactory() {
			return PROPERTIES;
		}

		public ModelDocAppendix createModelDocAppendix(AppendixInfo appendixInfo) {
			return null;
		}

		public AbstractAppendixPage createAppendixPage(AppendixInfoKind appendixInfoKind) {
			return null;
		}
	}

	@BeforeClass
	public static void registerModel() {
		// Reuses MFModelTest's registrations, because load needs the factory, the XPath functions,
		// the key set and the handlers under MODEL.
		MFModelTest.registerModel();
	}

	@Test
	public void generatesHtmlDocumentationOfAPage() throws Exception {
		IMFRootElement root = MFModelTest.load();
		// A fresh temp directory, so pages left by other runs cannot satisfy the checks.
		File dir = Files.createTempDirectory("modeldoc").toFile();
		// Multi-file HTML with index.html as the index file; write hands back the index that the
		// first assertion reads.
		IGenerationMode mode = new HTMLGenerationMode(
				new AbstractGenerationModeKind(IGenerationModeKindFactory.Kind.MULTI_HTML, "style", "index.html") {
				}, dir);
		Context ctx = new Context(root, mode);
		ModelDocSheetProvider provider = new ModelDocSheetProvider() {
			public ModelDocSheet createModelDocSheet(IMFElement model, String id, IModelDocContext c, DocSheetKind kind) {
				return new PageSheet(model, id, c);
			}

			public boolean canContainOtherMainModel() {
				return false;
			}

			public boolean hasDiagram() {
				return false;
			}
		};
		List<ModelDocSheet> sheets = new ArrayList<ModelDocSheet>();
		// One sheet per documented model; getPageId gives page1 here, which is why the page file
		// is page1.html.
		for (IMFElement model : ctx.getModels()) {
			sheets.add(provider.createModelDocSheet(model, ModelDoc.getPageId(model, ctx), ctx, ModelDocSheet.STANDARD_SHEET_KIND));
		}

		File index = mode.write(ModelDoc.createDocument(ctx, sheets, null));
		// The index links page1.html under the page's name, Home.
		assertTrue(read(index).contains("<a href=\"page1.html\">Home</a>"));
		String page = read(new File(dir, "page1.html"));
		// the summary lists the units and the flow, linked to their details
		assertTrue(page, page.contains("<a href=\"page1.html#DetailsSection_unit1\">List</a>"));
		assertTrue(page, page.contains("<a id=\"DetailsSection_unit2\"></a>"));
		// the flow's "To" (an id reference) links to the unit it refers to, in the summary and the details
		String toUnit2 = "<a href=\"page1.html#DetailsSection_unit2\">Details</a>";
		// Counts matches: split with limit -1 keeps trailing empty pieces, so the number of pieces
		// minus one equals the number of matches. Three are expected: the summary row of unit2,
		// whose name is Details, and flow1's To in the summary and again in the details.
		assertEquals(page, 3, page.split(java.util.regex.Pattern.quote(toUnit2), -1).length - 1);
		assertTrue(page, page.contains("<span class=\"Label\">To</span>"));
		// The last match lies after flow1's details anchor, so it belongs to the details section's
		// To.
		assertTrue(page, page.indexOf("DetailsSection_flow1") < page.lastIndexOf(toUnit2));
		// properties without a value are left out: the flow has no name
		String flowDetails = page.substring(page.indexOf("<a id=\"DetailsSection_flow1\">"), page.indexOf("<a id=\"DetailsSection_unit2\">"));
		assertFalse(flowDetails, flowDetails.contains("<span class=\"Label\">Name</span>"));
	}

	private static String read(File file) throws java.io.IOException {
		// Files are decoded as UTF-8.
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
