/*
 * Renders the summary of a sheet. For each group key in getSortedKeys order, it filters the
 * group's children and adds a group div with an optional title, holding a card with one row per
 * child. Each row has a linked name cell with the child's comment. When a subclass lists primary
 * property ids for the group, the row also gets one column per matching property, filled from its
 * values. Group divs are recorded per key in a map that chooseContainer receives, so an override
 * can place a group inside one added earlier; by default every group goes straight into the
 * section.
 */
package com.cyderex.commons.mf.modeldoc.sections;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.IModelDocProperty;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.modeldoc.ModelDocPropertyValue;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.model.AbstractContainer;
import com.cyderex.commons.mf.modeldoc.model.Card;
import com.cyderex.commons.mf.modeldoc.model.Cell;
import com.cyderex.commons.mf.modeldoc.model.Div;
import com.cyderex.commons.mf.modeldoc.sheets.SheetChildrenMapKey;
import com.cyderex.commons.startup.commons.Pair;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.ListOrderedMap;
import org.apache.commons.lang.StringUtils;

/**
 * The summary of a sheet: one table per group of children, a row per child (a link to its
 * details, its comments and its primary properties).
 */
public abstract class SummarySection extends AbstractChildrenSection {

	protected SummarySection(IMFElement mainModel, ModelDocSheet ownerModelDocSheet, IModelDocContext modelDocContext,
			ListOrderedMap childrenMap) {
		super("SummarySection", mainModel, ownerModelDocSheet, modelDocContext, childrenMap);
	}

	@Override
	public void fillSection() {
		Map<SheetChildrenMapKey, AbstractContainer> containerMap = new HashMap<SheetChildrenMapKey, AbstractContainer>();
		for (SheetChildrenMapKey key : getSortedKeys()) {
			Pair<List<ModelDocSheet.ChildInfo>, String> group = getGroup(key);
			// Sub-element groups show here unless their element's children are reserved for the
			// details section; tag and custom groups always pass this check.
			if (group == null || (key.getElement() != null && ownerModelDocSheet.showChildrenOnlyInDetailsSection(key.getElement()))) {
				continue;
			}
			List<ModelDocSheet.ChildInfo> children = getRelevantChildren(key, group.first,
					ModelDocSheet.SummarySectionConfiguration.SUMMARY_SECTION_HIDE_ALL_UNCOMMENTED_CHILDREN);
			if (children.isEmpty()) {
				continue;
			}
			// The map only holds groups already added, so a chooser can only nest under a key
			// sorted earlier. A null result falls back to the section itself.
			AbstractContainer parent = chooseContainer(key, containerMap);
			Div groupDiv = (parent != null ? parent : this).addDiv("SummaryGroup");
			containerMap.put(key, groupDiv);
			String title = getGroupTitle(key, group.second);
			if (title != null) {
				groupDiv.addDiv("SummaryGroupTitle").addLabel(title);
			}
			fillSummaryCard(groupDiv, key, children, mainModel);
		}
	}

	/** The container of a group's table (the section by default). */
	protected AbstractContainer chooseContainer(SheetChildrenMapKey key, Map<SheetChildrenMapKey, AbstractContainer> containerMap) {
		// The map lets overrides return an earlier group's div instead of the section.
		return this;
	}

	protected void fillSummaryCard(AbstractContainer container, SheetChildrenMapKey key, List<ModelDocSheet.ChildInfo> children,
			IMFElement mainModel) {
		// This overload uses only the GENERAL attribute type.
		fillSummaryCard(container, key, children, mainModel, new ModelDocAttributeType[] { ModelDocAttributeType.GENERAL });
	}

	/**
	 * The table of a group: the name of each child (linked) with its comments, then the values of
	 * its primary properties (of the given attribute types).
	 */
	protected void fillSummaryCard(AbstractContainer container, SheetChildrenMapKey key, List<ModelDocSheet.ChildInfo> children,
			IMFElement mainModel, ModelDocAttributeType[] modelDocAttributeTypes) {
		// The card id is the key's value with spaces removed, e.g. "Incoming links" becomes
		// "Incominglinks".
		String keyValue = StringUtils.replace(key.value, " ", "");
		Card card = container.addCard(keyValue, "SummaryCard");
		card.addColumn("Name");
		// Primary ids are looked up by the raw value, spaces kept, unlike the card id.
		List<String> primaryIds = getPrimaryPropertyIds(key.value);
		for (ModelDocSheet.ChildInfo child : children) {
			Card.Row row = card.addRow();
			Cell nameCell = row.addCell("Name", "Name");
			nameCell.addItem(child.label, child.element, null, true, modelDocContext.getImagePath(child.element), null);
			addCommentTo(child, nameCell);
			// Without primary ids each row has only its name cell, and no properties are created.
			if (primaryIds == null || primaryIds.isEmpty()) {
				continue;
			}
			for (ModelDocAttributeType type : modelDocAttributeTypes) {
				// Attribute types hidden in the property section are kept out of these columns
				// too.
				if (ModelDocSheet.PropertySectionConfiguration.HIDDEN_DOC_ATTRIBUTE_TYPES.contains(type)) {
					continue;
				}
				for (IModelDocProperty prop : createModelDocPropertyList(child.element, mainModel, type)) {
					// A property becomes a column only if its id is listed and it has at least one
					// key; only its first key is read below.
					if (!primaryIds.contains(prop.getPropertyId()) || prop.getKeys() == null || prop.getKeys().length == 0) {
						continue;
					}
					// The context must be set before the label and values are read.
					prop.setModelDocContext(modelDocContext);
					card.addColumn(prop.getPropertyId(), prop.getLabel().first.value);
					Cell cell = row.addCell(prop.getPropertyId(), "Primary");
					String firstKey = prop.getKeys()[0].first;
					// Every item the property yields for the child adds its value to the same
					// cell, so a multi-valued property lists several entries; null values add
					// nothing.
					for (Object c : prop.getChildren(child.element)) {
						Pair<ModelDocPropertyValue, IModelDocProperty.IdRefType> v = prop.getValue(firstKey, c);
						if (v != null && v.first != null) {
							modelDocContext.getModelDocPropertyFactory().addModelDocPropertyValue(v.first, v.second, cell, modelDocContext,
									child.element.getRootElement(), child.element, mainModel, prop.getInvalidIdRefChar(c));
						}
					}
				}
			}
		}
	}

	/** The ids of the properties shown as columns for a group (by its key's value), null for none. */
	protected List<String> getPrimaryPropertyIds(String keyValue) {
		// Returning null means no property columns appear until a subclass returns ids for a key
		// value.
		return null;
	}

	protected void addCommentTo(ModelDocSheet.ChildInfo child, AbstractContainer childContainer) {
		// A null child adds no comment; otherwise its comments go into the given container, which
		// is the name cell when called from the summary table.
		if (child != null) {
			childContainer.addComment(child.comments);
		}
	}
}
