/*
 * Replaces an event with a new event of another public type in the same position, keeping its id,
 * copyable attributes and the children the new type accepts. canExecute decides whether conversion
 * applies. execute fills the redo and undo operation lists through the Operations helpers and
 * selects the result. undo and redo replay those lists and select the old or the new event. They
 * do nothing until execute has filled the lists.
 */
package com.cyderex.ide.ui.commands;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.model.IActionEvent;
import com.cyderex.ide.model.IBoundaryEvent;
import com.cyderex.ide.model.IEvent;
import com.cyderex.ide.model.IEvents;
import com.cyderex.ide.model.IEventsContainer;

import java.util.List;

import javax.annotation.Nonnull;

import org.dom4j.Element;

public final class ConvertToEventCommand extends SelectionCommand {
	private final Class<? extends IEvent<?>> publicType;
	private final IEvent<?> oldEvent;
	/**
	 * Set only by execute; redo selects it again after replaying the operations.
	 */
	private IEvent<?> newEvent;
	private final List<IMFOperation> redoOperations = Lists.newArrayList();
	private final List<IMFOperation> undoOperations = Lists.newArrayList();

	public ConvertToEventCommand(IEvent<?> oldEvent, Class<? extends IEvent<?>> publicType) {
		super("webml");
		this.publicType = (Class<? extends IEvent<?>>) Preconditions.checkNotNull(publicType);
		this.oldEvent = (IEvent<?>) Preconditions.checkNotNull(oldEvent);
	}

	@Override
	public boolean canExecute() {
		// Converting to the type the event already has would change nothing.
		if(this.oldEvent.getPublicType() == this.publicType) {
			return false;
		}
		if(this.oldEvent instanceof IActionEvent) {
			return false;
		}
		IEventsContainer<?> eventsContainer = this.oldEvent.getParentEventContainer();
		// The event's container must be attached to a root, and the target type must be allowed in
		// it.
		if(eventsContainer != null && eventsContainer.getRootElement() != null) {
			if(!AbstractAddEventCommand.evaluateCanAddTo(this.publicType, eventsContainer)) {
				return false;
			}
			return true;
		}
		return false;
	}

	@Override
	public void execute() {
		MFUpdater.MFUpdaterDebugInfo debugInfo = MFUpdater.MFUpdaterDebugInfo.get();
		this.setRootElement(this.oldEvent.getRootElement());
		// The direct parent must be the events node; checkNotNull fails at once when it is
		// missing.
		IEvents eventsNode = (IEvents)this.oldEvent.getParentElement();
		Preconditions.checkNotNull(eventsNode);
		this.newEvent = createNewEvent(this.oldEvent, this.publicType);
		// The new event is inserted before the old event's next sibling, which is the old event's
		// position, and only then is the old event removed.
		Operations.addNode(this.newEvent, eventsNode, this.oldEvent.getNextSiblingElement(), false, this.undoOperations, this.redoOperations, this.getRootElement());
		Operations.removeNode(this.oldEvent, this.undoOperations, this.redoOperations, this.getRootElement());
		Operations.postUpdate(this.newEvent, this.undoOperations, this.redoOperations, this.getRootElement(), false, this.getClass(), debugInfo);
		// Boundary events also post-update their container, in addition to the event itself.
		if(this.newEvent instanceof IBoundaryEvent) {
			Operations.postUpdate(this.newEvent.getParentEventContainer(), this.undoOperations, this.redoOperations, this.getRootElement(), false, this.getClass(), debugInfo);
		}

		this.endOperationSession();
		this.select(this.newEvent);
	}

	@Override
	public final void undo() {
		// While execute has not run, the lists are empty and undo has no effect.
		if(this.undoOperations != null && !this.undoOperations.isEmpty()) {
			this.executeOperations(this.undoOperations);
			this.endOperationSession();
			this.select(this.oldEvent);
		}
	}

	@Override
	public final void redo() {
		if(this.redoOperations != null && !this.redoOperations.isEmpty()) {
			this.executeOperations(this.redoOperations);
			this.endOperationSession();
			this.select(this.newEvent);
		}
	}

	/**
	 * Creates an event of the given public type, copying id, attributes and supported children of the old event.
	 */
	private static IEvent<?> createNewEvent(@Nonnull IEvent<?> oldEvent, @Nonnull Class<? extends IEvent<?>> newPublicType) {
		Preconditions.checkNotNull(newPublicType);
		Preconditions.checkNotNull(oldEvent);
		IEventsContainer<?> eventsContainer = (IEventsContainer<?>)Preconditions.checkNotNull(oldEvent.getParentEventContainer());
		// The add command registered for the target type builds the event, so it starts with that
		// command's default initialisation.
		Class<? extends AbstractAddEventCommand<?>> cmdClass = AbstractAddEventCommand.getAddingCommandClassFor(newPublicType);
		AbstractAddEventCommand addEventCommand = AbstractAddEventCommand.createAddEventCommand(cmdClass, false);
		IEvent<?> newEvent = addEventCommand.createEvent(eventsContainer);
		Preconditions.checkNotNull(newEvent);
		// The old id is set on the new event first, so references to the old event still resolve.
		AbstractMFClipboardHandler newEventClipboardHandler = (AbstractMFClipboardHandler)newEvent.getClipboardHandler();
		((MFElement)newEvent).setAttribute("id", oldEvent.valueOf("@id"));

		// Only attributes that the new type's clipboard handler copies are carried over. Empty
		// values are skipped, so the new event keeps its own defaults.
		for(String attributeName : newEventClipboardHandler.getAttributeNamesToCopy()) {
			// a default name is not carried over, so the new event gets its own
			if("name".equals(attributeName) && WebMLElementHelper.hasDefaultName(oldEvent, true)) {
				continue;
			}
			String value = oldEvent.valueOf("@" + attributeName);
			if(Strings.isNullOrEmpty(value)) {
				continue;
			}
			((MFElement)newEvent).setAttribute(attributeName, value);
		}

		for(IMFElement oldChild : oldEvent.selectElements("*")) {
			// Children whose qualified name is not in the new type's child map are dropped from
			// the new event.
			if(!newEventClipboardHandler.getChildNodeTypesMap().containsKey(oldChild.getQualifiedName())) {
				continue;
			}
			// The child's DOM element is copied and wrapped as a new element, and the copy is what
			// gets attached to the new event.
			Element clone = MFElementHelper.createCopy(((MFElement)oldChild).getDOMElement(), "webml");
			IMFElement newChild = MFElementHelper.createElement(clone, "webml");
			((MFElement)newEvent).addChild(newChild, null);
		}

		return newEvent;
	}
}
