/*
 * Moves the source end of a navigation flow and rejects new sources that
 * AddNavigationFlowCommand.canConnect refuses. When the flow currently leaves from a boundary
 * element and the new source is a boundary events container, prepareNewParentElement creates a
 * default boundary event on that container to become the flow's new parent. It adds that event at
 * once and records the add, and the delete that reverses it, in the caller's lists.
 */
package com.cyderex.ide.ui.commands;

import static com.google.common.base.Preconditions.checkNotNull;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.AddChildMFOperation;
import com.cyderex.commons.mf.operations.DeleteMFOperation;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFOperationManager;
import com.cyderex.ide.model.IBoundaryElement;
import com.cyderex.ide.model.IBoundaryEvent;
import com.cyderex.ide.model.IBoundaryEventsContainer;
import com.cyderex.ide.model.IEvent;
import com.cyderex.ide.model.IEvents;
import com.cyderex.ide.model.INavigationFlow;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.List;

import org.eclipse.gef.requests.ReconnectRequest;

public final class ReconnectNavigationFlowSourceCommand extends AbstractWebMLReconnectSourceCommand {

	public ReconnectNavigationFlowSourceCommand(ReconnectRequest rq) {
		super(rq);

		setLabel("Reconnect " + WebMLElementLabelProvider.getGenericText(INavigationFlow.class));         //$NON-NLS-1$
	}

	/**
	 * Invalid exactly when canConnect refuses the new source and current target, called with true
	 * as its last argument.
	 */
	protected boolean doIsInvalidTarget() {
		IMFElement sourceModel = getConnectorSource();
		IMFElement targetModel = getConnectorTarget();

		if (!AddNavigationFlowCommand.canConnect(sourceModel, targetModel, true)) {
			return true;
		}   

		return false;
	}

	/**
	 * Returns null, adding nothing, when the new source is not a boundary events container or when
	 * the old flow's parent is not a boundary element.
	 */
	protected final IMFElement prepareNewParentElement(IMFElement newSourceElem, IMFElement oldConnector,
	                                                   List<IMFOperation> redoPrepareNewParentOp,
	                                                   List<IMFOperation> undoPrepareNewParentOp) {
		if (!(newSourceElem instanceof IBoundaryEventsContainer<?>)) {
			return null;
		}
		IBoundaryEventsContainer<?> eventsContainer = (IBoundaryEventsContainer<?>) newSourceElem;

		if (!(oldConnector.getParentElement() instanceof IBoundaryElement)) {
			return null;
		}
		INavigationFlow flow = ((INavigationFlow) oldConnector);

		// The event type is chosen from the container and the flow's current target, and the
		// add-event command registered for that type builds the event; checkNotNull fails if none
		// is built.
		Class<? extends IBoundaryEvent> newPublicType =
				AddNavigationFlowCommand.computeDefaultBoundaryEventPublicType(eventsContainer, 
				                                                               flow.getTargetElement());
		@SuppressWarnings("unchecked")
		Class<? extends AbstractAddEventCommand<?>> commandClass =
				(Class<? extends AbstractAddEventCommand<?>>) AbstractAddEventCommand
				.getAddingCommandClassFor(newPublicType);
		final AbstractAddEventCommand<?> addEventCommand = AbstractAddEventCommand
				.createAddEventCommand(commandClass, false);
		IEvent<?> newEvent = checkNotNull(addEventCommand.createEvent((com.cyderex.ide.model.IEventsContainer) eventsContainer));
		IEvents events = eventsContainer.getEvents();

		IMFElement elementToAppend;
		IMFElement destintationElement;
		// If the container has no Events child, a new one wrapping the event is appended to the
		// container. Otherwise the event goes straight into the existing Events element.
		if (events == null) {
			IEvents newEvents = createElement(IEvents.class, "webml");
			((MFElement)newEvents).addChild(newEvent, null);
			elementToAppend = newEvents;
			destintationElement = newSourceElem;
		} else {
			elementToAppend = newEvent;
			destintationElement = (IMFElement) events;
		}

		IMFOperation addOp = new AddChildMFOperation(elementToAppend, destintationElement, null, getRootElement()) {
			@Override
			public Object execute() {
				Object res = super.execute();
				final MFOperationManager opMgr = MFRegistry.getOperationManager(getModelId());
				// Each descendant of the appended element is reported as added once the child is
				// attached.
				for (IMFElement e : elem.selectElements(".//*")) {
					opMgr.added(e, rootElem);
				}
				return res;
			}
		};

		addOp.execute(); // add the new event to the new source element right away
		IMFOperation delOp = new DeleteMFOperation(elementToAppend, getRootElement()) {
			@Override
			public Object execute() {
				final MFOperationManager opMgr = MFRegistry.getOperationManager(getModelId());
				// Descendants are reported as about to be deleted before removal.
				for (IMFElement e : elem.selectElements(".//*")) {
					opMgr.aboutToDelete(e, rootElem);
				}
				return super.execute();
			}
		};

		redoPrepareNewParentOp.add(addOp);
		// The undo entry goes to the front so that the caller's undo list runs in reverse of its
		// redo list.
		undoPrepareNewParentOp.add(0, delOp);

		// The returned value is the event itself, not any Events wrapper, and it becomes the
		// flow's new parent.
		return newEvent;
	}
}
