/*
 * Builds the summary section for domain model documentation. It leaves out any child nested inside
 * a database element, picks which property ids lead a "Class" entry, and chooses which attribute
 * types the summary card shows. The static list of mapping attribute types drives both choices. In
 * RTF mode the mapping extras are narrowed to the "Class" key and to non-hidden types; every other
 * mode always gets the general type plus all five mapping types.
 */
package com.cyderex.ide.core.modeldoc.sections;

import com.google.common.collect.Lists;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.model.AbstractContainer;
import com.cyderex.commons.mf.modeldoc.sheets.SheetChildrenMapKey;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.ui.modeldoc.modes.rtf.RTFGenerationMode;
import com.cyderex.ide.core.modeldoc.WebMLDocAttributeType;
import com.cyderex.ide.model.IDomainClass;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.map.ListOrderedMap;

public class DomainModelSummarySection extends WebMLSummarySection {
	
	/**
	 * Mapping-related attribute types in a fixed order; this order is the order of the card's
	 * attribute types after GENERAL.
	 */
	public static final List<ModelDocAttributeType> MAPPING_DOC_ATTRIBUTES_TYPES;
	
	static {
		List<ModelDocAttributeType> list = Lists.newArrayList();
		list.add(WebMLDocAttributeType.MAPPING);
		list.add(WebMLDocAttributeType.BLOB);
		list.add(WebMLDocAttributeType.RUNTIME_MAPPING);
		list.add(WebMLDocAttributeType.ADVANCED_MAPPING);
		list.add(WebMLDocAttributeType.XSD);
		// The unmodifiable wrapper makes any later add or remove through this field throw
		// UnsupportedOperationException.
		MAPPING_DOC_ATTRIBUTES_TYPES = Collections.unmodifiableList(list);
	}
	
	public DomainModelSummarySection(IMFElement mainModel, ModelDocSheet ownerModelDocSheet, IModelDocContext modelDocContext,
			ListOrderedMap childrenMap) {
		super(mainModel, ownerModelDocSheet, modelDocContext, childrenMap);
	}
	
	@Override
	protected boolean isRelevant(ModelDocSheet.ChildInfo childInfo, SheetChildrenMapKey key, IMFElement mainModel) {
		if (!super.isRelevant(childInfo, key, mainModel)) {
			return false;
		}
		IMFElement element = childInfo.element;
		// The XPath ancestor axis matches a db:Database node at any depth above the element. A
		// non-null result means the element lives inside a database, so it gets no summary entry.
		if (element.selectSingleElement("ancestor::*[self::db:Database]") != null) {
			return false;
		}
		return true;
	}
	
	/**
	 * Returns null for any key other than "Class". For "Class" the list always starts with
	 * duration and derivationQuery. Only in RTF mode does it append the names of domain-class
	 * clipboard attributes whose doc type is a mapping type and is not hidden. Example: a
	 * descriptor of type MAPPING named "table" is appended once, and a later descriptor with the
	 * same name is skipped.
	 */
	protected List<String> getPrimaryPropertyIds(String keyValue) {
		if (!"Class".equals(keyValue)) {
			return null;
		}
		List<String> list = new ArrayList<String>();
		list.add("duration");
		list.add("derivationQuery");
		boolean isRTF = modelDocContext.getMode() instanceof RTFGenerationMode;
		if (isRTF) {
			// The cast is needed because getAttributesToCopy is reached through
			// AbstractMFClipboardHandler, so the handler registered for IDomainClass must be of
			// that type.
			AbstractMFClipboardHandler clipboardHandler = (AbstractMFClipboardHandler) mainModelClipboardHandler.getClipboardHandler(IDomainClass.class);
			for (IClipboardAttributeDescriptor attributeDescriptor : clipboardHandler.getAttributesToCopy()) {
				ModelDocAttributeType docAttributeType = attributeDescriptor.getDocAttributeType();
				if (!MAPPING_DOC_ATTRIBUTES_TYPES.contains(docAttributeType)
						|| ModelDocSheet.PropertySectionConfiguration.HIDDEN_DOC_ATTRIBUTE_TYPES.contains(docAttributeType)) {
					continue;
				}
				String attrName = attributeDescriptor.getAttributeName();
				// This keeps names unique, including against the two fixed ids added above.
				if (list.contains(attrName)) {
					continue;
				}
				list.add(attrName);
			}
		}
		return list;
	}
	
	@Override
	protected void fillSummaryCard(AbstractContainer container, SheetChildrenMapKey key, List<ModelDocSheet.ChildInfo> children, 
			IMFElement mainModel) {
		
		// Mapping counts as enabled unless MAPPING itself is among the hidden attribute types.
		boolean mappingEnabled = !ModelDocSheet.PropertySectionConfiguration.HIDDEN_DOC_ATTRIBUTE_TYPES.contains(WebMLDocAttributeType.MAPPING);
		boolean isRTF = modelDocContext.getMode() instanceof RTFGenerationMode;
		ModelDocAttributeType[] modelDocAttributeTypes;
		// Non-RTF output always gets GENERAL plus the mapping types, and RTF output gets them only
		// for the "Class" key with mapping enabled. Example: RTF with key "Attribute" yields just
		// [GENERAL].
		if (!isRTF || ("Class".equals(key.value) && mappingEnabled)) {
			List<ModelDocAttributeType> mappingDocAttrTypes = MAPPING_DOC_ATTRIBUTES_TYPES; 
			// The array has one extra slot for GENERAL, so with five mapping types it holds six
			// entries: GENERAL first, then the list order.
			modelDocAttributeTypes= new ModelDocAttributeType[mappingDocAttrTypes.size() + 1];
			int i = 0;
			modelDocAttributeTypes[i++] = ModelDocAttributeType.GENERAL;
			for (ModelDocAttributeType mdat : mappingDocAttrTypes) {
				modelDocAttributeTypes[i++] = mdat;
			}
		} else {
			modelDocAttributeTypes = new ModelDocAttributeType[] {ModelDocAttributeType.GENERAL};
		}
		// The chosen attribute types are passed to the base overload, which renders the card.
		super.fillSummaryCard(container, key, children, mainModel, modelDocAttributeTypes);
	}
}
