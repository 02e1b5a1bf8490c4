/*
 * Clipboard handler base for interaction model elements. Before the paste target is recomputed, it
 * makes sure that an events-container target has an Events child whenever the pasted content
 * includes events. It records that creation as undo and redo operations, then defers to the
 * superclass for the rest of the target computation.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.ClipboardElement;
import com.cyderex.commons.mf.operations.ClipboardElementSet;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.model.IEvent;
import com.cyderex.ide.model.IEvents;
import com.cyderex.ide.model.IEventsContainer;

import java.util.Collection;
import java.util.List;
import java.util.Map;

abstract class AbstractInteractionModelElementClipboardHandler extends
	AbstractWebMLElementClipboardHandler {

	public AbstractInteractionModelElementClipboardHandler(
			final Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			final Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}

	/**
     * Crea nel target il contenitore di eventi mancante quando vengono incollati degli eventi
     */
	protected final void fixMissingEventsBags(final IMFElement targetElem,
			final ClipboardElementSet copiedElements, final List<IMFOperation> redoOperations,
			final List<IMFOperation> undoOperations) {
		// All three clipboard collections are scanned, so events carried in any of them trigger
		// the fix.
		doFixMissingEventsBags(copiedElements.elements, targetElem, redoOperations, undoOperations);
		doFixMissingEventsBags(copiedElements.datas, targetElem, redoOperations, undoOperations);
		doFixMissingEventsBags(copiedElements.datas2, targetElem, redoOperations, undoOperations);
	}

	private static void doFixMissingEventsBags(
			final Collection<ClipboardElement> elements, final IMFElement targetElem,
			final List<IMFOperation> redoOperations, final List<IMFOperation> undoOperations) {
		// A null or empty collection is skipped.
		if (elements != null && !elements.isEmpty()) {
			for (final Object obj : elements) {
				final ClipboardElement copiedElem = (ClipboardElement) obj;
				// Only copied entries whose type is an IEvent subtype matter, and only when the
				// target can hold events; otherwise nothing changes.
				if (IEvent.class.isAssignableFrom(copiedElem.type)) {
					if (targetElem instanceof IEventsContainer) {
						final IEventsContainer<?> eventsContainer = (IEventsContainer<?>) targetElem;
						IEvents events = eventsContainer.getEvents();
						// The Events child is created only when it is missing, so a target that
						// already has one is left untouched.
						if (events == null) {
							events = (IEvents) WebMLElementHelper.createElement(IEvents.class, eventsContainer, false, false);
							// A null position is passed, and the add is written into both
							// operation lists so the creation can be undone with the paste.
							Operations.addNode(events, eventsContainer, null, false, undoOperations, redoOperations, targetElem.getRootElement());
						}

					}
				}
			}
		}
	}

	@Override
	public IMFElement recomputeTargetElement(final IMFElement targetElem, final ClipboardElementSet copiedElements, List<IMFOperation> redoOperations, List<IMFOperation> undoOperations)  {
		// The bags are fixed before the superclass call, so the superclass sees the target with
		// its Events child in place.
		fixMissingEventsBags(targetElem, copiedElements, redoOperations, undoOperations);
		return super.recomputeTargetElement(targetElem, copiedElements, redoOperations, undoOperations);
	}
}
