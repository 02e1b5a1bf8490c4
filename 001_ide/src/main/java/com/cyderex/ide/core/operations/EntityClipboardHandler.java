/*
 * Decides clipboard rules for entity elements. Deletion is refused for an entity whose id is in a
 * reserved set, or for one that has a direct attribute child with a reserved id. Cutting is always
 * refused and copying always allowed. Pasting is allowed only when every copied element is an
 * attribute or a property. Static blocks fill the child-type tables and the ordered list of
 * attribute descriptors that a copy carries, and the two getters hand back these shared
 * collections. A documentation sheet is built only for the standard sheet kind, and entities
 * report no diagram of their own.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.DocSheetKind;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.ModelDocSheetProvider;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardBooleanAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardElement;
import com.cyderex.commons.mf.operations.ClipboardElementSet;
import com.cyderex.commons.mf.operations.ClipboardIdRefsAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardOrderAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.core.modeldoc.WebMLDocAttributeType;
import com.cyderex.ide.core.modeldoc.sheets.EntityDocSheet;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IComment;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IGeneralization;
import com.cyderex.ide.model.IProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EntityClipboardHandler extends AbstractWebMLElementClipboardHandler implements ModelDocSheetProvider {

	/**
	 * Filled by a static block further down. Because it is a LinkedHashMap, callers iterate it in
	 * insertion order: Attribute, Generalization, Property, Comment.
	 */
	private static final Map<String, Class<? extends IMFElement>> CHILD_NODE_TYPES = new LinkedHashMap<>();

	/**
	 * Filled once by the static block below, and the order of the add calls is the order
	 * getAttributesToCopy returns. The getter returns this live list, not a copy.
	 */
	private static final List<IClipboardAttributeDescriptor> ATTRIBUTES_TO_COPY = new ArrayList<>();

	public EntityClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers, Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}

	/**
	 * Entity ids that may never be deleted. The set is public and mutable, and each static block
	 * must come after the field it fills because static initializers run in source order.
	 */
	public static final Set<String> RESERVED_IDS = new HashSet<>();
	static {
		RESERVED_IDS.add("User");
		RESERVED_IDS.add("Group");
		RESERVED_IDS.add("Module");
		RESERVED_IDS.add("SiteView");
		RESERVED_IDS.add("BAMLog");
	}

	/**
	 * The selection is ignored, so the answer depends only on the element itself.
	 */
	public boolean canDelete(IMFElement elem, Set<IMFElement> selection) {
		return doCanDelete(elem);
	}

	private boolean doCanDelete(IMFElement elem) {
		// The entity's own id is checked first. For example, an entity with id "User" is never
		// deletable, whatever its children are.
		if (RESERVED_IDS.contains(elem.valueOf("@id"))) {
			return false;
		}

		// Only direct children are scanned, and only IAttribute children count. A single attribute
		// whose id is in AttributeClipboardHandler.RESERVED_IDS blocks deleting the whole entity.
		for (IMFElement child : elem.selectElements("*")) {
			if (child instanceof IAttribute) {
				String attrId = child.valueOf("@id");
				if (AttributeClipboardHandler.RESERVED_IDS.contains(attrId)) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Entities can never be cut, even when their whole content is selected, although canCopy
	 * always allows copying.
	 */
	public boolean canCut(IMFElement elem, Set<IMFElement> elems) {
		return false;
	}

	public boolean canCopy(IMFElement elem, Set<IMFElement> elems) {
		return true;
	}

	public static final Set<Class<? extends IMFElement>> CHILD_TYPES = new HashSet<>();
	static {
		CHILD_TYPES.add(IAttribute.class);
		CHILD_TYPES.add(IProperty.class);
	}

	/**
	 * The target element is not consulted. An empty copied set passes because the loop never runs.
	 * A set holding an attribute and a comment is refused, since the comment's type is not in
	 * CHILD_TYPES.
	 */
	public boolean canPaste(IMFElement targetElem, ClipboardElementSet copiedElements) {

		for (ClipboardElement elem : copiedElements.elements) {
			// The lookup is a HashSet contains on the class object, so the element type must equal
			// IAttribute.class or IProperty.class exactly.
			if (!CHILD_TYPES.contains(elem.type)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public Map<String, Class<? extends IMFElement>> getChildNodeTypesMap() {
		return CHILD_NODE_TYPES;
	}

	@Override
	public List<IClipboardAttributeDescriptor> getAttributesToCopy() {
		return ATTRIBUTES_TO_COPY;
	}

	/**
	 * Any sheet kind other than the standard one yields null, so callers must check the result
	 * before use.
	 */
	public ModelDocSheet createModelDocSheet(IMFElement model, String id, IModelDocContext modelDocContext,
			DocSheetKind sheetKind) {
		if (!ModelDocSheet.STANDARD_SHEET_KIND.equals(sheetKind)) {
			return null;
		}
		ModelDocSheet webMLDocSheet = new EntityDocSheet(model, id, modelDocContext);
		return webMLDocSheet;
	}

	static {
		// The name descriptor comes first, then general, mapping and appearance attributes. After
		// those come the descriptors derived from IEntity, and XY_ATTRIBUTES_TO_COPY is added
		// last.
		ATTRIBUTES_TO_COPY.add(NAME_ATTRIBUTE_TO_COPY);

		ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor("derivationQuery", "Derivation",
				ModelDocAttributeType.GENERAL));

		ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor("duration", "Duration", ModelDocAttributeType.GENERAL));

		ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor("volatileScope", "Volatile Scope",
				ModelDocAttributeType.GENERAL));

		ClipboardOrderAttributeDescriptor attributeOrderDescr = new ClipboardOrderAttributeDescriptor("attributeOrder",
				"Attribute Order", null, ModelDocAttributeType.GENERAL);
		attributeOrderDescr.setUseStructuredCompareLayout(true);
		ATTRIBUTES_TO_COPY.add(attributeOrderDescr);

		// db:database is copied as an id reference, while db:schema and db:table below are copied
		// as plain values.
		ATTRIBUTES_TO_COPY.add(new ClipboardIdRefsAttributeDescriptor("db:database", "Database",
				WebMLDocAttributeType.MAPPING));

		ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor("db:schema", "Schema", WebMLDocAttributeType.MAPPING));

		ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor("db:table", "Table", WebMLDocAttributeType.MAPPING));

		ATTRIBUTES_TO_COPY.add(new ClipboardBooleanAttributeDescriptor("db:isView", "Database View",
				WebMLDocAttributeType.MAPPING));

		ATTRIBUTES_TO_COPY.add(new ClipboardBooleanAttributeDescriptor("gr:hideAttributes", "Hide Attributes",
				ModelDocAttributeType.APPEARANCE));

		ATTRIBUTES_TO_COPY.addAll(getAttributeDescriptors(IEntity.class));

		ATTRIBUTES_TO_COPY.addAll(XY_ATTRIBUTES_TO_COPY);

	}

	static {
		CHILD_NODE_TYPES.put("Attribute", IAttribute.class);
		CHILD_NODE_TYPES.put("Generalization", IGeneralization.class);
		CHILD_NODE_TYPES.put("Property", IProperty.class);
		CHILD_NODE_TYPES.put("Comment", IComment.class);
	}

	public final boolean canContainOtherMainModel() {
		return true;
	}

	/**
	 * Returns null, not an empty collection, which matches hasDiagram reporting false.
	 */
	public Collection<? extends IMFElement> getDiagramChildren(IMFElement diagramElem, IMFElement elem) {
		return null;
	}

	/**
	 * The XPath test matches only elements named Entity.
	 */
	public String getXPathCondition() {
		return "self::Entity";
	}

	public boolean hasDiagram() {
		return false;
	}

	/**
	 * Delegates to hasDiagram, so links are never shown for entities here.
	 */
	public boolean showLinksInDiagram(IMFElement element) {
		return hasDiagram();
	}
}
