package com.cyderex.commons.mf.modeldoc.sections;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.modeldoc.DocSheetKind;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.IModelDocProperty;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.modeldoc.ModelDocPropertyFactory;
import com.cyderex.commons.mf.modeldoc.ModelDocPropertyValue;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.model.AbstractContainer;
import com.cyderex.commons.mf.modeldoc.model.Card;
import com.cyderex.commons.mf.modeldoc.model.Cell;
import com.cyderex.commons.mf.modeldoc.model.Div;
import com.cyderex.commons.mf.modeldoc.model.MFContainerUtils;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.startup.commons.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * A section of a doc sheet: a container that the sheet fills (fillSection) and turns into XML
 * (createElement). It also writes the property cards of elements.
 */
public abstract class AbstractSection extends AbstractContainer {

	protected final ModelDocSheet ownerModelDocSheet;
	/** The kind of section (e.g. "SummarySection"): its class and the prefix of its anchors. */
	protected final String sectionType;
	protected final IMFElement mainModel;
	/** The clipboard handler of the documented element (it knows the handlers of the other types). */
	protected final IMFClipboardHandler mainModelClipboardHandler;

	protected AbstractSection(String sectionType, IMFElement mainModel, ModelDocSheet ownerModelDocSheet,
			IModelDocContext modelDocContext) {
		super(sectionType, modelDocContext);
		this.sectionType = sectionType;
		this.mainModel = mainModel;
		this.ownerModelDocSheet = ownerModelDocSheet;
		this.mainModelClipboardHandler = mainModel != null ? mainModel.getClipboardHandler() : null;
	}

	public final String getSectionType() {
		return sectionType;
	}

	public final IMFElement getMainModel() {
		return mainModel;
	}

	public final ModelDocSheet getOwnerModelDocSheet() {
		return ownerModelDocSheet;
	}

	public final String getSheetId() {
		return ownerModelDocSheet.getId();
	}

	public final DocSheetKind getSheetKind() {
		return ownerModelDocSheet.getSheetKind();
	}

	/** Builds the contents of the section. */
	public abstract void fillSection();

	/** The section as an XML element. */
	public Element createElement() {
		return MFContainerUtils.createSectionElement(this);
	}

	/** The properties of the element documented under the attribute type. */
	protected List<IModelDocProperty> createModelDocPropertyList(IMFElement element, IMFElement mainModel,
			ModelDocAttributeType docAttributeType) {
		ModelDocPropertyFactory factory = modelDocContext.getModelDocPropertyFactory();
		if (factory == null) {
			return Collections.emptyList();
		}
		List<IModelDocProperty> list = factory.createModelDocPropertyList(element, docAttributeType, modelDocContext);
		return list != null ? list : Collections.<IModelDocProperty>emptyList();
	}

	/** The attribute types that are documented (not hidden by the settings), in order. */
	protected final List<ModelDocAttributeType> getShownDocAttributeTypes() {
		List<ModelDocAttributeType> types = new ArrayList<ModelDocAttributeType>();
		for (ModelDocAttributeType type : modelDocContext.getModelDocAttributeTypes()) {
			if (!ModelDocSheet.PropertySectionConfiguration.HIDDEN_DOC_ATTRIBUTE_TYPES.contains(type) && !types.contains(type)) {
				types.add(type);
			}
		}
		return types;
	}

	/**
	 * Adds the property cards of an element to the container: one card per documented attribute
	 * type that has properties with a value (of every property for plugin elements, whose
	 * properties come from their type definition). A card holding only placeholder properties
	 * (their ids in placeholderPropertyIds) is left out of the details.
	 *
	 * @param localName the name of the element's cards
	 * @param sectionGroup a class added to the cards
	 * @param usedInPropertySection whether the cards are the sheet's own property section
	 */
	protected final void addPropertyCard(String localName, String sectionGroup, IMFElement element, IMFElement mainModel,
			boolean usedInPropertySection, AbstractSection section, AbstractContainer container, String elementType,
			boolean pluginElement, Set<String> placeholderPropertyIds) {
		IMFRootElement rootElem = element.getRootElement();
		for (ModelDocAttributeType type : getShownDocAttributeTypes()) {
			List<IModelDocProperty> shown = new ArrayList<IModelDocProperty>();
			boolean onlyPlaceholders = true;
			for (IModelDocProperty prop : section.createModelDocPropertyList(element, mainModel, type)) {
				prop.setModelDocContext(modelDocContext);
				if (pluginElement || hasValue(prop, element)) {
					shown.add(prop);
					onlyPlaceholders &= placeholderPropertyIds != null && placeholderPropertyIds.contains(prop.getPropertyId());
				}
			}
			if (shown.isEmpty() || (onlyPlaceholders && !usedInPropertySection)) {
				continue;
			}
			Div typeDiv = container.addDiv("PropertyGroup");
			typeDiv.appendClassName(type.getId());
			typeDiv.appendClassName(sectionGroup);
			typeDiv.addDiv("PropertyGroupTitle").addLabel(type.getLabel());
			Card card = typeDiv.addCard("PropertyCard[" + localName + "][" + type.getId() + "]", "PropertyCard");
			card.addColumn(type.nameColumnKey);
			card.addColumn(type.valueColumnKey);
			for (IModelDocProperty prop : shown) {
				addPropertyRow(card, prop, type, element, mainModel, rootElem);
			}
		}
	}

	/** Whether a child of the property has a non-empty value in a column. */
	protected static boolean hasValue(IModelDocProperty prop, IMFElement element) {
		Pair<String, String>[] keys = prop.getKeys();
		if (keys == null) {
			return false;
		}
		for (Object child : prop.getChildren(element)) {
			for (Pair<String, String> k : keys) {
				Pair<ModelDocPropertyValue, IModelDocProperty.IdRefType> v = prop.getValue(k.first, child);
				if (v != null && v.first != null && !StringUtils.isEmpty(v.first.value)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A row of a property card: the label, then a card of the values (one column per key, one row
	 * per child of the property).
	 */
	protected final void addPropertyRow(Card card, IModelDocProperty prop, ModelDocAttributeType type, IMFElement element,
			IMFElement mainModel, IMFRootElement rootElem) {
		ModelDocPropertyFactory factory = modelDocContext.getModelDocPropertyFactory();
		Card.Row row = card.addRow();
		Pair<ModelDocPropertyValue, IModelDocProperty.IdRefType> labelPair = prop.getLabel();
		Cell valueCell;
		if (!StringUtils.isEmpty(labelPair.first.value)) {
			Cell labelCell = row.addCell(type.nameColumnKey, "ColumnName");
			factory.addModelDocPropertyValue(labelPair.first, labelPair.second, labelCell, modelDocContext, rootElem, element,
					mainModel, "");
			valueCell = row.addCell(type.valueColumnKey, "ColumnValue");
		} else {
			valueCell = row.addCell(type.nameColumnKey, "ColumnValue");
		}
		Pair<String, String>[] keys = prop.getKeys();
		if (keys == null) {
			return;
		}
		List<Object> children = prop.getChildren(element);
		if (keys.length == 1 && children.size() == 1) {
			addValue(prop, keys[0].first, children.get(0), valueCell, element, mainModel, rootElem);
			return;
		}
		String className = prop.getClass().getSimpleName();
		Card values = valueCell.addCard(card.getName() + " " + labelPair.first.value, className);
		for (Pair<String, String> k : keys) {
			values.addColumn(k.first, k.second);
		}
		for (Object child : children) {
			Card.Row valueRow = values.addRow();
			for (Pair<String, String> k : keys) {
				addValue(prop, k.first, child, valueRow.addCell(k.first, className + "_" + k.first), element, mainModel, rootElem);
			}
		}
	}

	private void addValue(IModelDocProperty prop, String key, Object child, Cell cell, IMFElement element, IMFElement mainModel,
			IMFRootElement rootElem) {
		Pair<ModelDocPropertyValue, IModelDocProperty.IdRefType> v = prop.getValue(key, child);
		ModelDocPropertyValue value = v != null && v.first != null ? v.first : ModelDocPropertyValue.EMPTY;
		cell.appendClassName(value.className);
		modelDocContext.getModelDocPropertyFactory().addModelDocPropertyValue(value, v != null ? v.second : null, cell,
				modelDocContext, rootElem, element, mainModel, prop.getInvalidIdRefChar(child));
	}
}
