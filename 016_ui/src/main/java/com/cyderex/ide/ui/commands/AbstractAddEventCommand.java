/*
 * Base for undoable commands that add one event of a fixed public type to the events node of the
 * single selected element, plus a static registry that maps each event public type to its concrete
 * add command class. execute() runs executeCreation, which resolves the parent from the selection,
 * creates an events node when the parent has none, builds the event with a first free id and a
 * default name, and adds it. Each add is recorded with its delete as a redo/undo pair, and the
 * model updater's follow-up operations go into the same RedoUndoOperations list. undo() and redo()
 * replay that list and move the selection back to the container or to the new event. canExecute()
 * goes through canAddTo, which needs an events container that supports the type and passes the
 * subclass hook doCanAddTo.
 */
package com.cyderex.ide.ui.commands;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.operations.AddChildMFOperation;
import com.cyderex.commons.mf.operations.DeleteMFOperation;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.ui.commands.IMFCreationCommandHelper;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.core.operations.AbstractEventClipboardHandler;
import com.cyderex.ide.model.IBackEvent;
import com.cyderex.ide.model.IBoundaryEvent;
import com.cyderex.ide.model.IBoundaryEventsContainer;
import com.cyderex.ide.model.IErrorEvent;
import com.cyderex.ide.model.IEvent;
import com.cyderex.ide.model.IEvents;
import com.cyderex.ide.model.IEventsContainer;
import com.cyderex.ide.model.IFloatingEventsContainer;
import com.cyderex.ide.model.IGenericSystemEvent;
import com.cyderex.ide.model.IJumpEvent;
import com.cyderex.ide.model.ILandingEvent;
import com.cyderex.ide.model.IOnLoadEvent;
import com.cyderex.ide.model.IOnSelectEvent;
import com.cyderex.ide.model.IOnSubmitEvent;
import com.cyderex.ide.model.ISetContextEvent;
import com.cyderex.ide.model.ISuccessEvent;
import com.cyderex.ide.model.IViewValidatingEvent;
import com.cyderex.ide.ui.editpolicies.BoundaryElementsPositions;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.Map;

import javax.annotation.Nonnull;

import org.eclipse.draw2d.geometry.Point;

public abstract class AbstractAddEventCommand<E extends IEvent<?>> extends
		SelectionCommand implements IMFCreationCommandHelper {

	/**
	 * Lazily built, unmodifiable map from event public type to the add command class for it; null
	 * until getCommandClassByPublicType first runs.
	 */
	private static Map<Class<? extends IEvent<?>>, Class<? extends AbstractAddEventCommand<?>>> COMMAND_CLASS_BY_PUBLIC_TYPE;

	/**
	 * Builds the registry on the first call and returns the same map afterwards.
	 */
	private static Map<Class<? extends IEvent<?>>, Class<? extends AbstractAddEventCommand<?>>> getCommandClassByPublicType() {
		if (COMMAND_CLASS_BY_PUBLIC_TYPE == null) {
			Map<Class<? extends IEvent<?>>, Class<? extends AbstractAddEventCommand<?>>> map = Maps
					.newHashMap();
			map.put(ISuccessEvent.class, AddSuccessEventCommand.class);
			map.put(IErrorEvent.class, AddErrorEventCommand.class);
			map.put(IOnLoadEvent.class, AddOnLoadEventCommand.class);
			map.put(IOnSelectEvent.class, AddOnSelectEventCommand.class);
			map.put(IOnSubmitEvent.class, AddOnSubmitEventCommand.class);
			map.put(IBackEvent.class, AddBackEventCommand.class);
			map.put(IJumpEvent.class, AddJumpEventCommand.class);
			map.put(ILandingEvent.class, AddLandingEventCommand.class);
			map.put(ISetContextEvent.class, AddSetContextEventCommand.class);
			map.put(IGenericSystemEvent.class, AddGenericSystemEventCommand.class);
			COMMAND_CLASS_BY_PUBLIC_TYPE = Collections.unmodifiableMap(map);
			// Cross-checks against the clipboard handler's built-in event types: a type without a
			// registration is only logged, and getAddingCommandClassFor then returns null for it.
			for (Class<? extends IEvent<?>> publicType : AbstractEventClipboardHandler.ALL_EVENT_PUBLIC_BUILTIN_TYPES_BY_TAG
					.values()) {
				if (COMMAND_CLASS_BY_PUBLIC_TYPE.get(publicType) == null)
					Logs.logError("Missing command registration for event type "
							+ publicType);
			}
		}
		return COMMAND_CLASS_BY_PUBLIC_TYPE;
	}

	/**
	 * Returns the registered command class for the type, or null when the type has no entry; a
	 * null type throws NullPointerException.
	 */
	public static final Class<? extends AbstractAddEventCommand<?>> getAddingCommandClassFor(
			@Nonnull Class<? extends IEvent<?>> publicType) {
		Preconditions.checkNotNull(publicType);
		return getCommandClassByPublicType().get(publicType);
	}

	/**
	 * True only for classes that appear as values in the registry, so an unregistered subclass is
	 * not recognized.
	 */
	public static final boolean isAddEventCommand(
			@Nonnull Class<? extends SelectionCommand> commandClass) {
		return getCommandClassByPublicType().values().contains(commandClass);
	}

	/**
	 * Instantiates the class through its public (String, boolean) constructor, with model id
	 * "webml" and the auto-pin flag. Any failure, such as a missing constructor or an exception in
	 * the constructor, is rethrown unchecked by Throwables.propagate.
	 */
	public static final AbstractAddEventCommand<?> createAddEventCommand(
			@Nonnull Class<? extends SelectionCommand> commandClass,
			boolean autoPinBoundaryEvents) {
		try {
			Preconditions.checkNotNull(commandClass);
			Class<? extends AbstractAddEventCommand<?>> clazz = (Class<? extends AbstractAddEventCommand<?>>) commandClass;
			Constructor<? extends AbstractAddEventCommand<?>> constructor = clazz
					.getConstructor(String.class, boolean.class);
			return constructor.newInstance("webml",
					autoPinBoundaryEvents);
		} catch (Throwable e) {
			Throwables.propagate(e);
			return null;
		}
	}

	/**
	 * Generic label of publicType, used for the "Add ..." command label and as the prefix of
	 * default names.
	 */
	protected final String elementLabel;

	protected final Class<? extends E> publicType;

	/**
	 * When true, a new event in a boundary container gets a computed pinned position.
	 */
	private final boolean autoPinBoundaryEvents;

	/**
	 * Container that received the event; undo() reselects it.
	 */
	private IEventsContainer<?> selectedElement;

	/**
	 * Event created by the last execution; redo() reselects it, and execute() direct-edits or
	 * selects it.
	 */
	private IMFElement newElement;

	/**
	 * Holds the redo and undo operations collected during execute(); undo() and redo() replay it.
	 */
	private final RedoUndoOperations operations;

	public final Class<? extends IEvent<?>> getPublicType(){
		return publicType;
	}

	/**
	 * Only model id "webml" is accepted, otherwise IllegalArgumentException; publicType must be
	 * non-null, and its label is computed once here.
	 */
	public AbstractAddEventCommand(Class<? extends E> publicType, String modelId, boolean autoPinBoundaryEvents) {
		super(modelId);
		Preconditions.checkArgument("webml"
				.equals(modelId));
		this.autoPinBoundaryEvents = autoPinBoundaryEvents;
		operations = new RedoUndoOperations();
		this.publicType = Preconditions.checkNotNull(publicType);
		this.elementLabel = WebMLElementLabelProvider
				.getGenericText(publicType);
	}

	/**
	 * The label, direct edit and selection happen only when operations were recorded. When
	 * setDefaultName() is true the new event opens in direct edit so its name can be changed at
	 * once; otherwise it is only selected.
	 */
	public final void execute() {
		newElement = executeCreation(null, null, null, operations);
		if (operations != null && !operations.isEmpty()) {
			endOperationSession();
			setLabel("Add " + elementLabel);
			if (setDefaultName()) {
				directEdit(newElement);
			} else {
				select(newElement);
			}
		}
	}

	/**
	 * Hook: subclasses return false to skip the default name in createEvent and to select instead
	 * of direct-editing after execute().
	 */
	protected boolean setDefaultName() {
		return true;
	}

	/**
	 * Sets the root element only if none is set yet, and creates the event for the container that
	 * owns the events node. In a floating container the command's location, if any, goes through
	 * updateLocation and is stored before being written to the gr:x and gr:y attributes. In a
	 * boundary container with auto-pinning on, a computed position is applied only when one is
	 * found.
	 */
	private final E createElement(IEvents events, IMFRootElement rootElement){
		if (getRootElement() == null) {
			setRootElement(rootElement);
		}
		IEventsContainer<E> eventsContainer = (IEventsContainer<E>) events.getParentElement();
		E newEvent = createEvent(eventsContainer);
		if (eventsContainer instanceof IFloatingEventsContainer) {
			Point location = getLocation();
			if (location != null) {
				location = updateLocation(location);
				// An updateLocation override must not return null, or NullPointerException is
				// thrown here.
				location = Preconditions.checkNotNull(location);
				setLocation(location);
			}
			setLocation(newEvent, "gr:x",
				"gr:y");
		} else if (eventsContainer instanceof IBoundaryEventsContainer
				&& autoPinBoundaryEvents) {
			BoundaryElementsPositions.BoundaryElementPosition elementPosition = AddBoundaryElementCommandHelper
					.computeElementPosition(this,
							(IBoundaryEventsContainer<?>) eventsContainer);
			if (elementPosition != null) {
				PinElementCommand.setElementPosition((IBoundaryEvent)newEvent, elementPosition);
			}
		}
		return newEvent;
	}

	/**
	 * Hook for subclasses to adjust the drop location of a floating event; returns it unchanged by
	 * default.
	 */
	protected Point updateLocation(Point location) {
		return location;
	}

	/**
	 * Builds the event detached from the model. It gets the first free id under the container's
	 * parent id. When setDefaultName() is true it also gets a name made of the label and the id
	 * index: label "X" with idIndex 3 gives "X 3". Events that are IViewValidatingEvent get
	 * validate="true", and fillNewElement runs last.
	 */
	public final E createEvent(@Nonnull IEventsContainer<E> eventsContainer) {
		eventsContainer = Preconditions.checkNotNull(eventsContainer);
		MFElement newEvent = (MFElement)createElement(publicType, getModelId());
		IMFRootElement rootElement = eventsContainer.getRootElement();
		rootElement = Preconditions.checkNotNull(rootElement);
		IMFIdProvider.FirstFreeId firstFreeId = rootElement.getIdProvider().getFirstFreeId(
				MFElementHelper.getParentId(eventsContainer), publicType,
				null, true);
		String newId = firstFreeId.idValue;
		newId = Preconditions.checkNotNull(newId);
		newEvent.setAttribute("id", newId);
		if (setDefaultName()) {
			newEvent.setAttribute("name",
					(elementLabel + " " + firstFreeId.idIndex).trim());
			// The composed name must be recognized as a default name, otherwise
			// IllegalStateException.
			Preconditions.checkState(WebMLElementHelper
					.hasDefaultName(newEvent, true));
		}
		if (newEvent instanceof IViewValidatingEvent) {
			newEvent.setAttribute("validate", "true");
		}
		fillNewElement(newEvent, eventsContainer);
		Object result = newEvent;
		return (E)result;
	}

	/**
	 * Hook run at the end of createEvent, before the event is added to the model; does nothing by
	 * default.
	 */
	protected void fillNewElement(
			@Nonnull MFElement newEvent,
			@Nonnull IEventsContainer<E> eventsContainer) {
	}

	/**
	 * The parent argument is overwritten by computeParent(), so without a single selection a
	 * NullPointerException results. The add is executed at once, with its DeleteMFOperation
	 * recorded as the undo step, and nextSibling sets the insertion point within the events node.
	 */
	public final IMFElement executeCreation(IMFElement parent, IMFElement nextSibling,
			String orderAttrName, RedoUndoOperations operations) {
		parent = computeParent();
		parent = Preconditions.checkNotNull(parent);
		IMFRootElement rootElement = parent.getRootElement();
		setRootElement(rootElement);
		IEvents events = ensureEventsNodeExists(parent, rootElement, operations);
		// The owner of the events node is remembered so undo() can reselect it.
		selectedElement = (IEventsContainer) events.getParentElement();
		IMFElement newEvent = createElement(events, rootElement);
		IMFOperation op = new AddChildMFOperation(newEvent, events, nextSibling,
				rootElement);
		op.execute();
		IMFOperation delOp = new DeleteMFOperation(newEvent, rootElement);
		operations.addRedoOperation(op);
		operations.addUndoOperation(delOp);
		MFUpdater updater = rootElement.getModelUpdater();
		// Reports the addition to the model updater, then appends the operations returned by
		// update(false) to the same list, so undo and redo replay them together with the add.
		MFUpdater.MFUpdaterDebugInfo debugInfo = MFUpdater.MFUpdaterDebugInfo.get();
		updater.added(newEvent, getClass(), debugInfo);
		RedoUndoOperations postOperations = updater.update(false);
		operations.addAll(postOperations);
		return newEvent;
	}

	/**
	 * Returns the parent if it is itself an events node, else the container's existing events
	 * node. Only when neither exists is a new node created from the "webml" factory and added to
	 * the parent at once; its add/delete pair is recorded so that undo removes the node as well.
	 */
	@Nonnull
	private static IEvents ensureEventsNodeExists(IMFElement parent,
			IMFRootElement rootElement,
			RedoUndoOperations operations) {
		IEvents events = null;
		if (parent instanceof IEvents) {
			return (IEvents) parent;
		}
		if (parent instanceof IEventsContainer) {
			events = ((IEventsContainer<?>) parent).getEvents();
			if (events != null) {
				return events;
			}
		}
		events = (IEvents) com.cyderex.commons.mf.MFRegistry.getModelFactory("webml").createElement(IEvents.class);
		IMFOperation op = new AddChildMFOperation(events, parent, null, rootElement);
		op.execute();
		IMFOperation delOp = new DeleteMFOperation(events, rootElement);
		operations.addRedoOperation(op);
		operations.addUndoOperation(delOp);
		return Preconditions.checkNotNull(events);
	}

	/**
	 * Null unless exactly one element is selected; otherwise the single selected model element.
	 */
	public final IMFElement computeParent() {
		if ((getSelection() == null) || (getSelection().size() != 1)) {
			return null;
		}
		return getSingleSelectedModel();
	}

	/**
	 * Replays the recorded deletes, including any events node created by execute(), and reselects
	 * the container.
	 */
	public final void undo() {
		if (operations != null && !operations.isEmpty()) {
			operations.executeUndoOperations();
		}
		endOperationSession();
		select(selectedElement);
	}

	/**
	 * Replays the recorded adds and reselects the new event.
	 */
	public final void redo() {
		if (operations != null && !operations.isEmpty()) {
			operations.executeRedoOperations();
		}
		endOperationSession();
		select(newElement);
	}

	/**
	 * Accepts an events container, or an events node (logged as a warning) whose parent is then
	 * used; null or any other element gives false. The container must also support publicType
	 * according to WebModelHelper and pass doCanAddTo.
	 */
	public final boolean canAddTo(IMFElement targetModel) {
		if (targetModel == null) {
			return false;
		}
		IEventsContainer<E> eventsContainer = null;
		if (targetModel instanceof IEvents) {
			Logs.logWarning("Unexpectged target model " + targetModel);
			eventsContainer = (IEventsContainer<E>) targetModel.getParentElement();
		} else if (targetModel instanceof IEventsContainer) {
			eventsContainer = (IEventsContainer<E>) targetModel;
		}
		if (eventsContainer == null) {
			return false;
		}
		if (!evaluateCanAddTo(publicType, eventsContainer)) {
			return false;
		}
		return doCanAddTo(eventsContainer);
	}

	public static boolean evaluateCanAddTo(
			@Nonnull Class<? extends IEvent<?>> publicType,
			@Nonnull IEventsContainer<?> eventsContainer) {
		if (!WebModelHelper.supportEvent(eventsContainer, publicType)) {
			return false;
		}
		return true;
	}

	/**
	 * Package-private hook for further restrictions; accepts every container by default.
	 */
	boolean doCanAddTo(@Nonnull IEventsContainer<E> eventsContainer) {
		return true;
	}

	/**
	 * Uses the same selection rule as execution: false unless exactly one element is selected and
	 * it can take this event type.
	 */
	public final boolean canExecute() {
		IMFElement parent = computeParent();
		return canAddTo(parent);
	}

}
