/*
 * Post-update step for events and ports. It first clears layout attributes that do not fit the
 * element's placement, then runs the subclass hook, and collects both sets of changes into one
 * RedoUndoOperations.
 */
package com.cyderex.ide.core.operations;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.model.IBoundaryElement;
import com.cyderex.ide.model.IEvent;
import com.cyderex.ide.model.IFloatingEventsContainer;
import com.cyderex.ide.model.IWebMLElement;

import java.util.List;

abstract class AbstractEventNPortPostUpdateStrategy<T extends IWebMLElement>
		extends AbstractWebModelElementPostUpdateStrategy<T> {

	/**
	 * Final so the graph cleanup always runs before doPostUpdate, with both steps writing into the
	 * same operations object.
	 */
	@Override
	final RedoUndoOperations postUpdate(T element, IMFRootElement rootElement) {
		RedoUndoOperations operations = new RedoUndoOperations();
		fixGraphAttributes(element, rootElement, operations);

		doPostUpdate(element, rootElement, operations);

		return operations;
	}

	private static void fixGraphAttributes(IWebMLElement element,
			IMFRootElement rootElement, RedoUndoOperations operations) {
		final List<? extends IClipboardAttributeDescriptor> attributesToClean;
		// Boundary elements lose their x/y attributes. Events lose the boundary graph attributes,
		// but only after a check that any event attached to a root sits in a floating events
		// container.
		if (element instanceof IBoundaryElement) {
			attributesToClean = AbstractMFClipboardHandler.XY_ATTRIBUTES_TO_COPY;
		} else if (element instanceof IEvent) {
			Preconditions
					.checkState(
							(element.getRootElement() == null)
									|| ((IEvent<?>) element)
											.getParentEventContainer() instanceof IFloatingEventsContainer);
			attributesToClean = ElementPinState.BOUNDARY_GRAPH_ATTRIBUTES;
		} else {
			return;
		}

		for (IClipboardAttributeDescriptor attrDescr : attributesToClean) {
			String attrName = attrDescr.getAttributeName();
			String oldValue = element.valueOf(new StringBuilder().append('@')
					.append(attrName).toString());
			// Only non-empty attributes are changed to null, so attributes that are already empty
			// add no operation.
			if (!Strings.isNullOrEmpty(oldValue)) {
				Operations.changeAttributeValue(element, attrName,
						null, operations, rootElement);
			}
		}
	}

	abstract void doPostUpdate(T element, IMFRootElement rootElement,
			RedoUndoOperations operations);
}
