/*
 * Reconciles the layout parts stored under a panel or view component with the part ids that are
 * currently available, and records every removal, insertion and attribute change in the given
 * undo/redo operations against the root element. fixByPanel and fixByViewComponent are the entry
 * points. Each first rebuilds or prunes the parts nested under layout elements through
 * fixLayoutElements. It then finds standalone parts with a key query on the owner's id and drops,
 * through removeInvalidLayoutComponentParts, those whose referenced id is no longer available. For
 * view components, the component type decides per kind (attribute, field, event) whether nested
 * parts are removed outright or reconciled, and whether standalone parts are kept at all.
 */
package com.cyderex.ide.core.operations;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.core.AvailableLayoutComponentPartIdsProvider;
import com.cyderex.ide.core.AvailableLayoutPanelPartIdsProvider;
import com.cyderex.ide.core.LayoutComponentPartType;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.ILayoutComponent;
import com.cyderex.ide.model.ILayoutComponentPart;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.units.core.IComponentType;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Static-only helper; the private constructor prevents instances.
 */
final class LayoutPartsFixer {
	
	private LayoutPartsFixer() {
	}
	
	/**
	 * Handles only event parts. Nested event elements are reconciled against the panel's available
	 * event ids, and standalone events keyed by the panel id are removed when their event
	 * attribute is not among those ids.
	 */
	static void fixByPanel(@Nonnull
	final IGenericPanelLike panel, @Nonnull
	final IMFRootElement rootElement, @Nonnull
	final RedoUndoOperations operations) {
		AvailableLayoutPanelPartIdsProvider availableLayoutIdsProvider = new AvailableLayoutPanelPartIdsProvider(
				panel);
		fixLayoutElements(panel,
				availableLayoutIdsProvider.getAvailableLayoutPanelEventIds(),
				LayoutComponentPartType.EVENT, rootElement, operations);
		
		String panelId = panel.valueOf("@id");
		// The panel id is spliced into the key() expression inside single quotes, so the lookup
		// returns the event parts indexed under layoutEventsByPanelId for this panel.
		List<ILayoutComponentPart> layoutEventsPlacedStandalone = panel.selectElements("key('layoutEventsByPanelId', '"
				+ panelId + "')");
		Collection<String> availableIds = availableLayoutIdsProvider
				.getAvailableLayoutPanelEventIds();
		removeInvalidLayoutComponentParts(layoutEventsPlacedStandalone,
				availableIds, "event", rootElement, operations);
	}
	
	/**
	 * Each layout component is handled first. If the type cannot place layout components, the
	 * component is removed with all its parts. Otherwise every part kind the type does not support
	 * has its nested elements removed, and every supported kind is reconciled with
	 * fixLayoutElements. Standalone parts of each kind are pruned afterwards.
	 */
	static void fixByViewComponent(@Nonnull
	final IViewComponent viewComponent,
			@Nonnull
			final List<ILayoutComponent> layoutComponents, @Nonnull
			final IComponentType componentType, @Nonnull
			final IMFRootElement rootElement, @Nonnull
			final RedoUndoOperations operations) {
		boolean supportsLayoutAttributes = componentType
				.supportsLayoutAttributes();
		boolean supportsLayoutFields = componentType.supportsLayoutFields();
		boolean supportsLayoutEvents = componentType.supportsLayoutEvents();
		String viewComponentId = viewComponent.valueOf("@id");
		
		AvailableLayoutComponentPartIdsProvider availableLayoutIdsProvider = new AvailableLayoutComponentPartIdsProvider(
				viewComponent, componentType.getPluginModel().getType());
		// Read once outside the loop; when false, every layout component in the list is removed
		// and the per-kind checks are skipped.
		boolean canPlaceLayoutComponent = componentType
				.canPlaceLayoutComponent();
		for (ILayoutComponent layoutComponent : layoutComponents) {
			if (!canPlaceLayoutComponent) {
				Operations.removeNode(layoutComponent, operations, rootElement);
			} else {
				if (!supportsLayoutAttributes) {
					for (IMFElement oldLayoutElem : layoutComponent
							.getLayoutAttributeList())
						Operations.removeNode(oldLayoutElem, operations,
								rootElement);
				} else {
					fixLayoutElements(layoutComponent,
							availableLayoutIdsProvider
									.getAvailableLayoutAttributeIds(),
							LayoutComponentPartType.ATRIBUTE, rootElement,
							operations);
				}
				if (!supportsLayoutFields) {
					for (IMFElement oldLayoutElem : layoutComponent
							.getLayoutFieldList())
						Operations.removeNode(oldLayoutElem, operations,
								rootElement);
				} else {
					fixLayoutElements(layoutComponent,
							availableLayoutIdsProvider
									.getAvailableLayoutFieldIds(),
							LayoutComponentPartType.FIELD, rootElement,
							operations);
				}
				if (!supportsLayoutEvents) {
					for (IMFElement oldLayoutElem : layoutComponent
							.getLayoutEventList())
						Operations.removeNode(oldLayoutElem, operations,
								rootElement);
				} else {
					fixLayoutElements(layoutComponent,
							availableLayoutIdsProvider
									.getAvailableLayoutEventIds(),
							LayoutComponentPartType.EVENT, rootElement,
							operations);
				}
			}
		}
		
		// Standalone parts are found through key lookups on the view component id, apart from the
		// layout components handled above.
		List<ILayoutComponentPart> layoutAttributesPlacedStandalone = viewComponent
				.selectElements("key('layoutAttributesByComponentId', '"
						+ viewComponentId + "')");
		Collection<String> availableIds;
		// A null collection here, when the type cannot place standalone attributes, makes
		// removeInvalidLayoutComponentParts remove every attribute found; fields and events below
		// follow the same rule.
		if (componentType.canPlaceLayoutAttributes())
			availableIds = availableLayoutIdsProvider
					.getAvailableLayoutAttributeIds();
		else
			availableIds = null;
		
		removeInvalidLayoutComponentParts(layoutAttributesPlacedStandalone,
				availableIds, "attribute", rootElement, operations);
		
		List<ILayoutComponentPart> layoutFieldsPlacedStandalone = viewComponent
				.selectElements("key('layoutFieldsByComponentId', '"
						+ viewComponentId + "')");
		Collection<String> availableFieldIds;
		if (componentType.canPlaceLayoutFields())
			availableFieldIds = availableLayoutIdsProvider
					.getAvailableLayoutFieldIds();
		else
			availableFieldIds = null;
		
		removeInvalidLayoutComponentParts(layoutFieldsPlacedStandalone,
				availableFieldIds, "field", rootElement, operations);
		
		List<ILayoutComponentPart> layoutEventsPlacedStandalone = viewComponent
				.selectElements("key('layoutEventsByComponentId', '"
						+ viewComponentId + "')");
		Collection<String> availableEventIds;
		if (componentType.canPlaceLayoutEvents())
			availableEventIds = availableLayoutIdsProvider
					.getAvailableLayoutEventIds();
		else
			availableEventIds = null;
		
		removeInvalidLayoutComponentParts(layoutEventsPlacedStandalone,
				availableEventIds, "event", rootElement, operations);
	}
	
	/**
	 * Removes each part whose attribute named by attributeName, read as '@' plus the name, is not
	 * in availableIds; a null or empty collection removes every part. Example: with available ids
	 * [a, b], parts whose event attribute is a, c and b lose only the c part.
	 */
	private final static void removeInvalidLayoutComponentParts(
			List<ILayoutComponentPart> layoutComponentParts,
			@Nullable
			Collection<String> availableIds, String attributeName,
			IMFRootElement rootElement, RedoUndoOperations operations) {
		boolean removeAll = availableIds == null || availableIds.isEmpty();
		for (ILayoutComponentPart elem : layoutComponentParts) {
			if (removeAll
					|| !availableIds.contains(elem.valueOf('@' + attributeName)))
				Operations.removeNode(elem, operations, rootElement);
		}
	}
	
	/**
	 * Brings the child layout elements of one kind under parentElement in line with availableIds.
	 * In automatic mode the children must match availableIds exactly and in order. In manual mode
	 * the existing children and order are kept and only unavailable ids are dropped.
	 */
	private final static void fixLayoutElements(IWebMLElement parentElement,
			List<String> availableIds, LayoutComponentPartType type,
			IMFRootElement rootElement, RedoUndoOperations operations) {
		List<IMFElement> oldLayoutElems = parentElement
				.selectElements(MFElementHelper.readQualifiedName(type
						.elementPublicType));
		
		// Only the literal string true turns on manual mode; any other value, including an empty
		// one, counts as automatic.
		boolean isManualElements = parentElement.valueOf(
				'@' + type.manualAttributeName).equals("true");
		String manualOrder = parentElement.valueOf('@' + type.orderAttributeName);
		if (!isManualElements) {
			List<String> oldIds = Lists.newArrayList();
			// Keyed by referenced id so existing elements can be reused below; if two children
			// reference the same id, the later one wins in the map.
			Map<String, IMFElement> oldElemsById = Maps.newHashMap();
			for (IMFElement oldLayoutElem : oldLayoutElems) {
				String oldId = oldLayoutElem.valueOf('@'
						+ type.referenceAttributeName);
				oldIds.add(oldId);
				oldElemsById.put(oldId, oldLayoutElem);
			}
			// List equality compares order as well as content. Example: old [a, b] against
			// available [b, a] differs, so all children are removed and re-added as b, a, reusing
			// the existing elements.
			if (!oldIds.equals(availableIds)) {
				// Removing all children before re-adding them in availableIds order is what
				// imposes the new order; an id with no existing element gets a fresh element from
				// the part type.
				for (IMFElement oldLayoutElem : oldLayoutElems)
					Operations.removeNode(oldLayoutElem, operations, rootElement);
				
				for (String newId : availableIds) {
					IMFElement newElem = oldElemsById.get(newId);
					if (newElem == null)
						newElem = type.createElemnt(rootElement, newId);
					// Each add is recorded in the undo and redo lists taken from operations.
					Operations.addNode(newElem, parentElement, null, false,
							operations.getUndoOperations(),
							operations.getRedoOperations(), rootElement);
				}
			}
			// Automatic mode keeps no manual order, so a stored order attribute is cleared by
			// setting it to null.
			if (!Strings.isNullOrEmpty(manualOrder)) {
				Operations.changeAttributeValue(parentElement,
						type.orderAttributeName, null, operations, rootElement);
			}
		} else {
			// Manual mode: only children whose referenced id is unavailable are removed; the rest
			// stay where they are and no new elements are added.
			for (IMFElement oldLayoutElem : oldLayoutElems) {
				String oldId = oldLayoutElem.valueOf('@'
						+ type.referenceAttributeName);
				if (!availableIds.contains(oldId))
					Operations.removeNode(oldLayoutElem, operations, rootElement);
			}
			
			if (!Strings.isNullOrEmpty(manualOrder)) {
				List<String> newManualOrderList = Lists.newArrayList();
				boolean change = false;
				// The order attribute is a space-separated id list; empty tokens from repeated
				// spaces are skipped. Example: order "a  c b" with available [a, b] yields [a, b]
				// and sets change.
				for (String idRef : Splitter.on(' ').omitEmptyStrings()
						.split(manualOrder)) {
					if (availableIds.contains(idRef))
						newManualOrderList.add(idRef);
					else
						change = true;
				}
				// The attribute is rewritten only when an id was dropped, so an order that is
				// still valid records no operation.
				if (change) {
					String newManualOrder = Joiner.on(' ').join(
							newManualOrderList);
					Operations.changeAttributeValue(parentElement,
							type.orderAttributeName, newManualOrder,
							operations, rootElement);
				}
			}
		}
	}
}
