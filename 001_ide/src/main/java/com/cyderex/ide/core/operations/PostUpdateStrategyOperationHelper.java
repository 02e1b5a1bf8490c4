package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.MFPostUpdateStrategyOperationHelper;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.model.IBoundaryEvent;
import com.cyderex.ide.model.IBoundaryEventsContainer;
import com.cyderex.ide.model.IConditionalVisibility;
import com.cyderex.ide.model.IEvent;
import com.cyderex.ide.model.IEvents;
import com.cyderex.ide.model.IEventsContainer;
import com.cyderex.ide.model.IGenericDefinitionReference;
import com.cyderex.ide.model.ILandmarkElementsReference;
import com.cyderex.ide.model.ISortableEventsReference;
import com.cyderex.ide.model.IVisibilityConditionConfigurator;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * The post-update fixes of the webml model that several post-update strategies share (events, event
 * order, landmarks, definitions, visibility conditions); each change is applied and recorded.
 */
final class PostUpdateStrategyOperationHelper {

	private PostUpdateStrategyOperationHelper() {
	}

	/**
	 * Removes the boundary events held in the events bag of an element that can no longer hold
	 * boundary events.
	 */
	static void removeUselessBoundaryEvents(IMFElement elem, IMFRootElement rootElement, RedoUndoOperations operations) {
		if (elem instanceof IBoundaryEventsContainer) {
			return;
		}
		List<IMFElement> useless = new ArrayList<IMFElement>();
		for (IMFElement bag : elem.<IMFElement>selectElements(IEvents.QUALIFIED_NAME)) {
			for (IMFElement event : bag.getChildren()) {
				if (event instanceof IBoundaryEvent) {
					useless.add(event);
				}
			}
		}
		if (!useless.isEmpty()) {
			Operations.removeNodes(useless, operations, rootElement);
		}
	}

	/**
	 * Removes the events bag of an element that holds no events or cannot hold events.
	 */
	static void removeUselessEventsBag(IMFElement elem, IMFRootElement rootElement, RedoUndoOperations operations) {
		for (IMFElement bag : elem.<IMFElement>selectElements(IEvents.QUALIFIED_NAME)) {
			if (!(elem instanceof IEventsContainer) || bag.getChildren().isEmpty()) {
				Operations.removeNode(bag, operations, rootElement);
			}
		}
	}

	/**
	 * Keeps in the event order attribute only the ids of the events the element holds, in their
	 * order (the project type tells which events are sortable: those of its bag).
	 */
	static void fixEventOrder(IMFElement elem, ComponentsProjectType projectType, IMFRootElement rootElement,
			RedoUndoOperations operations) {
		String value = elem.valueOf("@" + ISortableEventsReference.EVENT_ORDER_ATTRIBUTE_NAME);
		if (value.trim().length() == 0) {
			return;
		}
		Set<String> eventIds = new LinkedHashSet<String>();
		for (IMFElement bag : elem.<IMFElement>selectElements(IEvents.QUALIFIED_NAME)) {
			for (IMFElement event : bag.getChildren()) {
				if (event instanceof IEvent) {
					eventIds.add(event.valueOf("@id"));
				}
			}
		}
		StringBuilder kept = new StringBuilder();
		StringTokenizer tokenizer = new StringTokenizer(value);
		while (tokenizer.hasMoreTokens()) {
			String id = tokenizer.nextToken();
			if (eventIds.contains(id)) {
				if (kept.length() > 0) {
					kept.append(' ');
				}
				kept.append(id);
			}
		}
		String newValue = kept.length() > 0 ? kept.toString() : null;
		if (!value.equals(newValue)) {
			Operations.changeAttributeValue(elem, ISortableEventsReference.EVENT_ORDER_ATTRIBUTE_NAME, newValue, operations,
					rootElement);
		}
	}

	/**
	 * Clears a single id attribute whose element does not exist or is not of the given type.
	 *
	 * @return whether the reference was cleared.
	 */
	static boolean removeInvalidSingleReference(IMFElement elem, String attributeName,
			final Class<? extends IMFElement> type, IMFRootElement rootElement, RedoUndoOperations operations) {
		return !MFPostUpdateStrategyOperationHelper.removeInvalidSingleReference(elem, attributeName,
				new com.google.common.base.Predicate<IMFElement>() {
					@Override
					public boolean apply(IMFElement input) {
						return type.isInstance(input);
					}
				}, rootElement, operations);
	}

	/**
	 * Removes the landmark ids that no longer name an element.
	 */
	static void fixLandmarksReferences(ILandmarkElementsReference elem, IMFRootElement rootElement,
			RedoUndoOperations operations) {
		MFPostUpdateStrategyOperationHelper.removeInvalidReferences(elem, ILandmarkElementsReference.LANDMARKS_ATTRIBUTE_NAME,
				(String) null, rootElement, operations);
	}

	/**
	 * Clears a definition reference whose definition does not exist any more.
	 */
	static void clearDirtyDefinitionReference(IGenericDefinitionReference<?> elem, IMFRootElement rootElement,
			RedoUndoOperations operations) {
		String idRef = elem.getDefinitionIdRef();
		if (idRef != null && idRef.length() > 0 && elem.getDefinition() == null) {
			Operations.changeAttributeValue(elem, IGenericDefinitionReference.DEFINITION_ATTRIBUTE_NAME, null, operations,
					rootElement);
		}
	}

	/**
	 * Clears the condition and condition variable of a conditional visibility that name no element.
	 */
	static void removeInvalidConditionalVisibilityReferences(IConditionalVisibility elem, IMFRootElement rootElement,
			RedoUndoOperations operations) {
		MFPostUpdateStrategyOperationHelper.removeInvalidSingleReference(elem,
				IConditionalVisibility.CONDITION_ATTRIBUTE_NAME, null, rootElement, operations);
		MFPostUpdateStrategyOperationHelper.removeInvalidSingleReference(elem,
				IConditionalVisibility.CONDITION_VARIABLE_ATTRIBUTE_NAME, null, rootElement, operations);
	}

	/**
	 * Applies {@link #removeInvalidConditionalVisibilityReferences} to the conditional visibilities
	 * the configurator holds.
	 */
	static void removeInvalidVisibilityConditionReferences(IVisibilityConditionConfigurator elem,
			IMFRootElement rootElement, RedoUndoOperations operations) {
		for (IMFElement child : new ArrayList<IMFElement>(elem.getChildren())) {
			if (child instanceof IConditionalVisibility) {
				removeInvalidConditionalVisibilityReferences((IConditionalVisibility) child, rootElement, operations);
			}
		}
	}
}
