/*
 * Defines how domain classes behave in the clipboard and model documentation. It declares the
 * attribute descriptors that travel with a copied class, the fixed system and reserved class ids,
 * and the permission checks for delete, cut, copy and paste. Deletion is refused when the class
 * id, or the id of any of its direct attribute children, is in WebMLElementHelper's unchangeable
 * set. Pasting into a system model part is refused. The declared child node types are attributes
 * and generalizations, and createModelDocSheet builds a DomainClassDocSheet only for the standard
 * sheet kind.
 */
package com.cyderex.ide.core.operations;

import com.google.common.collect.ImmutableSet;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFCommonPropertyGroup;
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
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.core.modeldoc.WebMLDocAttributeType;
import com.cyderex.ide.core.modeldoc.sheets.DomainClassDocSheet;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IGeneralization;
import com.cyderex.ide.model.IProperty;
import com.cyderex.ide.model.WebMLPropertyGroup;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DomainClassClipboardHandler extends AbstractWebMLElementClipboardHandler implements ModelDocSheetProvider {

	public static final IClipboardAttributeDescriptor SINGLETON_PROPERTY = new ClipboardBooleanAttributeDescriptor("singleton", //$NON-NLS-1$
			"Singleton", ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL); //$NON-NLS-1$

	/**
	 * The three server descriptors share the mobile mapping group, and fillAttributesToCopy
	 * appends all three one after another; DomainClassPostUpdateStrategy reads serverClass and
	 * rewrites serverResourceMethods.
	 */
	public static final IClipboardAttributeDescriptor SERVER_CLASS_ID_PROPERTY = new ClipboardAttributeDescriptor("serverClass", //$NON-NLS-1$
			"Service Class", WebMLDocAttributeType.MAPPING, WebMLPropertyGroup.MOBILEMAPPING); //$NON-NLS-1$

	public static final IClipboardAttributeDescriptor SERVER_RESOURCE_PROPERTY = new ClipboardAttributeDescriptor("serverResource", //$NON-NLS-1$
			"Server Resource", WebMLDocAttributeType.MAPPING, WebMLPropertyGroup.MOBILEMAPPING); //$NON-NLS-1$

	public static final IClipboardAttributeDescriptor SERVER_RESOURCE_METHODS_PROPERTY = new ClipboardAttributeDescriptor("serverResourceMethods", //$NON-NLS-1$
			"Server Resource Methods", WebMLDocAttributeType.MAPPING, WebMLPropertyGroup.MOBILEMAPPING); //$NON-NLS-1$

	/**
	 * User and Device also go into SYSTEM_MODEL_IDS, while the four mobile and web user and role
	 * ids go only into RESERVED_IDS; MUser is also matched by DomainClassPostUpdateStrategy.
	 */
	public static final String USER_DOMAIN_CLASS_ID = "User"; //$NON-NLS-1$
	
	public static final String MOBILE_USER_DOMAIN_CLASS_ID = "MUser"; //$NON-NLS-1$
	
	public static final String MOBILE_ROLE_DOMAIN_CLASS_ID = "MRole"; //$NON-NLS-1$
	
	public static final String WEB_USER_DOMAIN_CLASS_ID = "WUser"; //$NON-NLS-1$
	
	public static final String WEB_ROLE_DOMAIN_CLASS_ID = "WRole"; //$NON-NLS-1$
	
	public static final String DEVICE_DOMAIN_CLASS_ID = "Device"; //$NON-NLS-1$
	
	/**
	 * Built once in the static block below and immutable afterwards; it holds 15 distinct ids, and
	 * because it is a set, the order of the add calls does not matter.
	 */
	public static final Set<String> SYSTEM_MODEL_IDS;
	static {
		SYSTEM_MODEL_IDS = ImmutableSet.<String>builder().add(USER_DOMAIN_CLASS_ID).add("Role").add(DEVICE_DOMAIN_CLASS_ID).add("Process").add("Parameter").add("Task")
				.add("ProcessDefinition").add("TaskDefinition").add("Note").add("Attachment").
				add("HistoricProcess").add("HistoricTask").add("HistoricParameter").add("HistoricNote").add("HistoricAttachment").build();
	}
	
	/**
	 * The static block below unions five fixed names, the four mobile and web ids and every
	 * SYSTEM_MODEL_IDS entry, 24 distinct ids in all; static initialisers run in textual order, so
	 * SYSTEM_MODEL_IDS is already built when addAll runs.
	 */
	@Deprecated
	public static final Set<String> RESERVED_IDS = new HashSet<String>();
	static {
		RESERVED_IDS.add("Group"); //$NON-NLS-1$
		RESERVED_IDS.add("Module"); //$NON-NLS-1$
		RESERVED_IDS.add("SiteView"); //$NON-NLS-1$
		RESERVED_IDS.add("BAMLog"); //$NON-NLS-1$
		RESERVED_IDS.add("ModelElement"); //$NON-NLS-1$
		RESERVED_IDS.add(MOBILE_USER_DOMAIN_CLASS_ID); //$NON-NLS-1$
		RESERVED_IDS.add(MOBILE_ROLE_DOMAIN_CLASS_ID); //$NON-NLS-1$
		RESERVED_IDS.add(WEB_USER_DOMAIN_CLASS_ID); //$NON-NLS-1$
		RESERVED_IDS.add(WEB_ROLE_DOMAIN_CLASS_ID); //$NON-NLS-1$
		RESERVED_IDS.addAll(SYSTEM_MODEL_IDS);
	}

	/**
	 * Created with a null third argument; the static block below casts it back to
	 * ClipboardOrderAttributeDescriptor to turn on the structured compare layout, and the cast
	 * holds because the field is constructed as that type.
	 */
	public static final IClipboardAttributeDescriptor ATTRIBUTE_ORDER = new ClipboardOrderAttributeDescriptor("attributeOrder", //$NON-NLS-1$
			"Attribute Order", //$NON-NLS-1$
			null,
			ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL);
	static {
		((ClipboardOrderAttributeDescriptor) ATTRIBUTE_ORDER).setUseStructuredCompareLayout(true);
	}

	public DomainClassClipboardHandler(
			final Map<Class<? extends IMFElement>, IMFClipboardHandler> map,
			final Class<? extends IMFElement> type) {
		super(map, type);
	}
	
	/**
	 * Follows hasDiagram, which returns false in this class, so links are not shown for any
	 * element.
	 */
	public boolean showLinksInDiagram(IMFElement element) {
		return hasDiagram();
	}

	/**
	 * The selection is not consulted; the answer depends only on the element itself.
	 */
	public boolean canDelete(IMFElement elem, Set<IMFElement> selection) {
		return doCanDelete(elem);
	}
	
	/**
	 * Checks the class id first and then only direct children that are IAttribute, so an
	 * unchangeable id on a generalization child does not block deletion; for example, a class
	 * whose attribute id is in the set returns false.
	 */
	private boolean doCanDelete(IMFElement elem) {
		// do not delete special elements
		if (WebMLElementHelper.getUnchangeableIds().contains(elem.valueOf("@id"))) { //$NON-NLS-1$
			return false;
		}
		if (elem != null) {

			List<IMFElement> elements = elem.selectElements("*"); //$NON-NLS-1$
			for (IMFElement element : elements) {
				if (element instanceof IAttribute) {
					String attrId = element.valueOf("@id"); //$NON-NLS-1$
					if (WebMLElementHelper.getUnchangeableIds().contains(attrId)) {
						return false;
					}
				}

			}
			return true;
		}
		return true;
	}

	/**
	 * Cut is refused for every domain class, while copy is allowed for every one.
	 */
	public boolean canCut(IMFElement elem, Set<IMFElement> elems) {
		return false;
	}

	public boolean canCopy(IMFElement elem, Set<IMFElement> elems) {
		return true;
	}

	public boolean canPaste(final IMFElement targetElem,
			final ClipboardElementSet copiedElements) {
		// A target that belongs to the system model refuses any paste, before the copied elements
		// are looked at.
		if(DomainModelHelper.isSystemModelPart(targetElem)) {
			return false;
		}
		for (ClipboardElement elem : copiedElements.elements) {
			if (IAttribute.class == elem.type) {
				if (IProperty.class == elem.type) {
					return false;
				}
			}
		}
		return true;
	}
	
	public final boolean canContainOtherMainModel() {
		return true;
	}

	/**
	 * Registers IAttribute and IGeneralization through the inherited addChildNodeType as the node
	 * types that may appear under a domain class.
	 */
	void fillChildNodeTypesMap(
			final Map<String, Class<? extends IMFElement>> map) {
		addChildNodeType(map, IAttribute.class);
		addChildNodeType(map, IGeneralization.class);
	}

	/**
	 * Appends descriptors in a fixed sequence; DERIVATION_QUERY_PROPERTY and
	 * APPEARANCE_PROPERTY_TYPE come from the superclass, and ATTRIBUTE_ORDER is shared with the
	 * order fix in DomainClassPostUpdateStrategy.
	 */
	@SuppressWarnings("deprecation")
	void fillAttributesToCopy(final List<IClipboardAttributeDescriptor> list) {
		list.add(DERIVATION_QUERY_PROPERTY);
		list.add(new ClipboardAttributeDescriptor("duration", //$NON-NLS-1$
				"Duration", //$NON-NLS-1$
				ModelDocAttributeType.GENERAL,
				MFCommonPropertyGroup.GENERAL));
		list.add(new ClipboardAttributeDescriptor("volatileScope", //$NON-NLS-1$
				"Volatile Scope", //$NON-NLS-1$
				ModelDocAttributeType.GENERAL,
				MFCommonPropertyGroup.GENERAL));
		list.add(ATTRIBUTE_ORDER);
		list.add(new ClipboardAttributeDescriptor("volatileStorage", //$NON-NLS-1$
				"Volatile Storage", //$NON-NLS-1$
				WebMLDocAttributeType.MAPPING, WebMLPropertyGroup.MAPPING));
		// The database, schema, table and XSD provider descriptors are anonymous subclasses whose
		// canUsedByExtraSearch returns true; the other descriptors keep the inherited answer.
		list.add(new ClipboardIdRefsAttributeDescriptor("db:database", "Database", false, //$NON-NLS-1$ //$NON-NLS-2$
				WebMLDocAttributeType.MAPPING, WebMLPropertyGroup.MAPPING) {
			@Override
			public boolean canUsedByExtraSearch() {
				return true;
			}
		});
		list.add(new ClipboardAttributeDescriptor("db:schema", "Schema", //$NON-NLS-1$ //$NON-NLS-2$
				WebMLDocAttributeType.MAPPING, WebMLPropertyGroup.MAPPING) {
			@Override
			public boolean canUsedByExtraSearch() {
				return true;
			}
		});
		list.add(new ClipboardAttributeDescriptor("db:table", "Table", //$NON-NLS-1$ //$NON-NLS-2$
				WebMLDocAttributeType.MAPPING, WebMLPropertyGroup.MAPPING) {
			@Override
			public boolean canUsedByExtraSearch() {
				return true;
			}
		});
		list.add(new ClipboardBooleanAttributeDescriptor("db:isView", "Database View", //$NON-NLS-1$ //$NON-NLS-2$
				WebMLDocAttributeType.MAPPING, WebMLPropertyGroup.MAPPING));
		list.add(SERVER_CLASS_ID_PROPERTY);
		list.add(SERVER_RESOURCE_PROPERTY);
		list.add(SERVER_RESOURCE_METHODS_PROPERTY);
		list.add(new ClipboardBooleanAttributeDescriptor("gr:hideAttributes", //$NON-NLS-1$
				"Hide Attributes", //$NON-NLS-1$
				ModelDocAttributeType.APPEARANCE,
				APPEARANCE_PROPERTY_TYPE));
		list.add(new ClipboardIdRefsAttributeDescriptor("wrxsd:provider", "XSD Provider", false, //$NON-NLS-1$ //$NON-NLS-2$
				WebMLDocAttributeType.XSD, WebMLPropertyGroup.XSD) {
			@Override
			public boolean canUsedByExtraSearch() {
				return true;
			}
		});
		list.add(new ClipboardAttributeDescriptor("wrxsd:type", "XSD Type", //$NON-NLS-1$ //$NON-NLS-2$
				WebMLDocAttributeType.XSD, WebMLPropertyGroup.XSD));
	}

	/**
	 * Any sheet kind other than the standard one yields null; otherwise the model, condition and
	 * context go unchanged into a new DomainClassDocSheet.
	 */
	public ModelDocSheet createModelDocSheet(final IMFElement model, final String condition,
			final IModelDocContext modelDocContext, final DocSheetKind sheetKind) {
		if (!ModelDocSheet.STANDARD_SHEET_KIND.equals(sheetKind)) {
			return null;
		}
		ModelDocSheet webMLDocSheet = new DomainClassDocSheet(model, condition,
				modelDocContext);
		return webMLDocSheet;
	}

	public boolean hasDiagram() {
		return false;
	}

	/**
	 * Returns null rather than an empty collection, so callers must treat null as no children.
	 */
	public Collection<? extends IMFElement> getDiagramChildren(
			final IMFElement diagramElem,
			final IMFElement elem) {
		// Currently there is no parent child relation in domain diagram
		return null;
	}

}
