package com.cyderex.commons.mf.modeldoc;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.model.Item;
import com.cyderex.commons.mf.modeldoc.sections.AbstractSection;
import com.cyderex.commons.mf.modeldoc.sections.DetailsSection;
import com.cyderex.commons.mf.modeldoc.sections.DiagramSection;
import com.cyderex.commons.mf.modeldoc.sections.HeaderSection;
import com.cyderex.commons.mf.modeldoc.sections.PropertySection;
import com.cyderex.commons.mf.modeldoc.sections.SummarySection;
import com.cyderex.commons.mf.modeldoc.sheets.SheetChildrenMapKey;
import com.cyderex.commons.startup.commons.Pair;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.map.ListOrderedMap;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * The documentation page of one model element: a header, an optional diagram, the element's
 * properties, a summary of its children and their details. Subclasses choose the sections and
 * group the children (initSheet) before the sections are filled.
 */
public abstract class ModelDocSheet {

	/** The standard sheet of an element (its page has no prefix). */
	public static final DocSheetKind STANDARD_SHEET_KIND = new DocSheetKind("STANDARD", "", "", "");

	/** Whether layout sheets (of the pages' grids) are left out. */
	public static boolean DISABLE_PAGE_LAYOUT_GENERATION = false;

	/** Whether children are sorted (by the context's comparators) rather than kept in model order. */
	public static final boolean ENABLE_ELEMENT_SORTING = true;

	protected static final boolean DEBUG_PRINT_OUT_SECTION_STEPS = false;

	/** Settings of the property sections (set from the generation settings). */
	public static final class PropertySectionConfiguration {
		/** The attribute types whose properties are not documented. */
		public static final Set<ModelDocAttributeType> HIDDEN_DOC_ATTRIBUTE_TYPES = new HashSet<ModelDocAttributeType>();

		public static boolean PROPERTY_SECTION_HIDE_TRANSPORT_LINKS_FOR_COUPLING_PROPERTY = true;

		private PropertySectionConfiguration() {
		}
	}

	/** Settings of the summary sections (set from the generation settings). */
	public static final class SummarySectionConfiguration {
		public static boolean SUMMARY_SECTION_HIDE_ALL = false;

		public static boolean SUMMARY_SECTION_HIDE_ALL_UNCOMMENTED_CHILDREN = false;

		public static boolean SUMMARY_SECTION_HIDE_UNCOMMENTED_TRANSPORT_LINKS = true;

		private SummarySectionConfiguration() {
		}
	}

	/** Settings of the details sections (set from the generation settings). */
	public static final class DetailsSectionConfiguration {
		public static boolean DETAILS_SECTION_HIDE_ALL = false;

		public static boolean DETAILS_SECTION_HIDE_ALL_UNCOMMENTED_CHILDREN = false;

		public static boolean DETAILS_SECTION_HIDE_UNCOMMENTED_TRANSPORT_LINKS = true;

		private DetailsSectionConfiguration() {
		}
	}

	/** A child shown on a sheet, with its comments and label; ordered by label, then id. */
	public static class ChildInfo implements Comparable<ChildInfo> {
		public final IMFElement element;
		public final List<Item.ItemCommentData> comments;
		public final String label;

		public ChildInfo(IMFElement element, List<Item.ItemCommentData> comments, String label) {
			this.element = element;
			this.comments = comments != null ? comments : new ArrayList<Item.ItemCommentData>();
			this.label = label != null ? label : "";
		}

		public boolean isCommented() {
			return !comments.isEmpty();
		}

		@Override
		public int compareTo(ChildInfo o) {
			if (!ENABLE_ELEMENT_SORTING) {
				return 0;
			}
			int r = label.compareToIgnoreCase(o.label);
			if (r == 0) {
				r = label.compareTo(o.label);
			}
			if (r == 0 && element != null && o.element != null) {
				r = element.valueOf("@id").compareTo(o.element.valueOf("@id"));
			}
			return r;
		}

		@Override
		public String toString() {
			return label;
		}

		public static List<ChildInfo> computeChildInfoList(List<IMFElement> elements, IModelDocContext modelDocContext) {
			List<ChildInfo> list = new ArrayList<ChildInfo>();
			for (IMFElement element : elements) {
				list.add(new ChildInfo(element, ModelDoc.getComment(element, modelDocContext.getCommentDataTypes()),
						modelDocContext.getText(element)));
			}
			return list;
		}

		/**
		 * Registers a group in a sheet's children map: key -> (children, type label of the group).
		 * Empty groups are not registered.
		 */
		@SuppressWarnings("unchecked")
		public static void registerChildren(SheetChildrenMapKey key, List<ChildInfo> children, ListOrderedMap childrenMap,
				IModelDocContext modelDocContext) {
			if (children == null || children.isEmpty()) {
				return;
			}
			String typeLabel = key.getLabel();
			if (key.getElement() != null) {
				typeLabel = modelDocContext.getText(key.getElement());
			}
			childrenMap.put(key, new Pair<List<ChildInfo>, String>(children, typeLabel));
		}
	}

	protected final IModelDocContext modelDocContext;
	private final IMFElement model;
	private final String id;
	private final DocSheetKind sheetKind;
	private List<AbstractSection> sections;

	public ModelDocSheet(IMFElement model, String id, IModelDocContext modelDocContext, DocSheetKind sheetKind) {
		this.model = model;
		this.id = id;
		this.modelDocContext = modelDocContext;
		this.sheetKind = sheetKind != null ? sheetKind : STANDARD_SHEET_KIND;
	}

	public final IMFElement getModel() {
		return model;
	}

	/** The id of the sheet's page. */
	public final String getId() {
		return id;
	}

	public final DocSheetKind getSheetKind() {
		return sheetKind;
	}

	public final IModelDocContext getModelDocContext() {
		return modelDocContext;
	}

	/** Whether the children of the element are listed only in the details section. */
	public boolean showChildrenOnlyInDetailsSection(IMFElement element) {
		return false;
	}

	/** Prepares the sheet (e.g. groups the children) before its sections are created. */
	protected void initSheet(IMFElement model) {
	}

	protected HeaderSection createHeaderSection(IMFElement model) {
		return null;
	}

	protected DiagramSection createDiagramSection(IMFElement model) {
		return null;
	}

	protected PropertySection createPropertySection(IMFElement model) {
		return null;
	}

	protected SummarySection createSummarySection(IMFElement model) {
		return null;
	}

	protected DetailsSection createDetailsSection(IMFElement model) {
		return null;
	}

	/**
	 * The filled sections, in page order; the diagram section only when the model's diagram is
	 * drawn, the summary and details sections unless the settings hide them.
	 */
	public final List<AbstractSection> getSections() {
		if (sections == null) {
			initSheet(model);
			List<AbstractSection> list = new ArrayList<AbstractSection>();
			add(list, createHeaderSection(model));
			if (modelDocContext.getDiagramModels() != null && modelDocContext.getDiagramModels().contains(model)) {
				add(list, createDiagramSection(model));
			}
			add(list, createPropertySection(model));
			if (!SummarySectionConfiguration.SUMMARY_SECTION_HIDE_ALL) {
				add(list, createSummarySection(model));
			}
			if (!DetailsSectionConfiguration.DETAILS_SECTION_HIDE_ALL) {
				add(list, createDetailsSection(model));
			}
			sections = list;
		}
		return sections;
	}

	private void add(List<AbstractSection> list, AbstractSection section) {
		if (section != null) {
			if (DEBUG_PRINT_OUT_SECTION_STEPS) {
				System.out.println("S => " + section.getClass().getSimpleName() + " " + id);
			}
			section.fillSection();
			list.add(section);
		}
	}

	/** The sheet as an XML element: {@code <Sheet id kind title tag>} holding its sections (tag: the element's name). */
	public Element createElement() {
		Element sheet = DocumentHelper.createElement("Sheet");
		sheet.addAttribute("id", id);
		sheet.addAttribute("kind", sheetKind.id);
		sheet.addAttribute("title", modelDocContext.getText(model));
		sheet.addAttribute("tag", model.getQualifiedName());
		for (AbstractSection section : getSections()) {
			Element e = section.createElement();
			if (e != null) {
				sheet.add(e);
			}
		}
		return sheet;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + id + ", " + sheetKind + "]";
	}
}
