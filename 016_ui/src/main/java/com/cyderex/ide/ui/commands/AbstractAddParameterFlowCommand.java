/*
 * Creates a parameter flow between a source and a target element in the diagram editor, and can
 * also create a boundary event to carry it. canStart must run first, because it stores the source
 * that canComplete and execute read later. execute resolves the real endpoints: a module becomes
 * its single port, and an action becomes its single success event. It then builds the flow, inside
 * a new boundary event and events element when the subclass asks for one. The top new element is
 * inserted at once, the add/delete pair is recorded for redo and undo, and the model updater's
 * follow-up operations are appended. Last, execute stores bendpoints, validates the flow, and
 * selects or direct-edits the result.
 */
package com.cyderex.ide.ui.commands;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.AddChildMFOperation;
import com.cyderex.commons.mf.operations.DeleteMFOperation;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFOperationManager;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.ui.editors.MFConnectionRouter;
import com.cyderex.ide.core.WRCorePlugin;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.core.operations.ParameterFlowClipboardHandler;
import com.cyderex.ide.model.IAction;
import com.cyderex.ide.model.IActionEvent;
import com.cyderex.ide.model.IBoundaryElement;
import com.cyderex.ide.model.IBoundaryEvent;
import com.cyderex.ide.model.IBoundaryEventsContainer;
import com.cyderex.ide.model.IEvent;
import com.cyderex.ide.model.IEvents;
import com.cyderex.ide.model.IEventsContainer;
import com.cyderex.ide.model.IInputPort;
import com.cyderex.ide.model.IModule;
import com.cyderex.ide.model.INavigationFlow;
import com.cyderex.ide.model.IOperation;
import com.cyderex.ide.model.IOutputPort;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.ISourceParameterFlowElement;
import com.cyderex.ide.model.ISuccessEvent;
import com.cyderex.ide.model.ISuccessFlow;
import com.cyderex.ide.model.ITargetParameterFlowElement;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.draw2d.ConnectionLayer;
import org.eclipse.draw2d.ConnectionRouter;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.editparts.LayerManager;

/**
 * A command to create parameter flows (data, navigation, success, exception).
 * In particular, for action classes with a boundary flow, this command creates
 * the relative boundary event, the parameter flow, and links them.
 * 
 * 
 * @param <T>
 *            the parameter flow type
 * @param <SRC>
 *            the source parameter flow element
 * @param <TGX>
 *            the target parameter flow element
 */
public abstract class AbstractAddParameterFlowCommand<T extends IParameterFlow, SRC extends ISourceParameterFlowElement, TGX extends ITargetParameterFlowElement>
		extends AbstractAddWebMLConnectorCommand {

	/**
	 * Holds the new flow, the topmost new element to insert, and the existing element it goes
	 * under. The topmost element is the flow itself, a new boundary event, or a new events element
	 * wrapping that event. The constructor rejects null for all three.
	 */
	private final class CreatedFlowInfo {
		private CreatedFlowInfo(T flow, IMFElement elementToAppend,
				IMFElement destintationElement) {
			this.flow = Preconditions.checkNotNull(flow);
			this.elementToAppend = Preconditions
					.checkNotNull(elementToAppend);
			this.destintationElement = Preconditions
					.checkNotNull(destintationElement);
		}

		final T flow;
		final IMFElement elementToAppend;
		final IMFElement destintationElement;
	}

	/**
	 * When set, execute stops after the model changes and validation. It then skips
	 * endOperationSession, the label, selection and direct edit.
	 */
	private boolean disableEndingCommand;

	/**
	 * Model interface of the flow to create. extractSource also uses it to decide whether an
	 * action resolves to its success event.
	 */
	protected final Class<? extends IParameterFlow> publicType;
	/**
	 * Filled once by execute, then replayed by undo and redo.
	 */
	private final RedoUndoOperations operations = new RedoUndoOperations();

	/**
	 * Captured by canStart and read by execute, canComplete and updateBendpointsAttribute, so
	 * canStart must come before them.
	 */
	private IMFElement sourceModel;

	private T newFlow;

	/**
	 * Passed as the last argument of WebMLElementHelper.createElement in createFlow, unlike
	 * addFlow, which passes false.
	 */
	private final boolean fCreateFlowWithDefaultName;

	public final T getNewFlow() {
		return newFlow;
	}

	public AbstractAddParameterFlowCommand(
			Class<? extends IParameterFlow> publicType,
			boolean createFlowWithDefaultName, String modelId) {
		super(modelId);
		// The raw cast lets the wildcard class be stored; a null class is rejected here.
		this.publicType = (Class) Preconditions.checkNotNull(publicType);
		fCreateFlowWithDefaultName = createFlowWithDefaultName;
	}

	/**
	 * SRC is erased, so this cast does no runtime check.
	 */
	private SRC asSourceFlow(IMFElement source) {
		return (SRC) source;
	}

	private TGX asTargetFlow(IMFElement target) {
		return (TGX) target;
	}

	private T asFlow(IMFElement newElement) {
		return (T) newElement;
	}

	/**
	 * Retrieves the target model for a parameter flow. The default
	 * implementation looks for the input port in case of a module.
	 * 
	 * @see #extractTarget(IMFElement, Class)
	 */
	@Override
	public IMFElement getTargetModel() {
		IMFElement tgx = super.getTargetModel();
		// A module with exactly one input port resolves to that port; with zero or several ports
		// the module itself is kept.
		return extractTarget(tgx, publicType);
	}

	/**
	 * Retrieves the type of the event to associate with the flow, if any.
	 * 
	 * @param boundaryEventsContainer
	 * @param targetModel
	 * @return the type of the boundary event to associate with the flow, or
	 *         <code>null</code> if no event should be created
	 */
	abstract Class<? extends IBoundaryEvent> getEventPublicType(
			@Nonnull IBoundaryEventsContainer<?> boundaryEventsContainer,
			@Nonnull TGX targetModel);

	/**
	 * Returns null, so the flow goes straight onto the source, in four cases. These are: the
	 * source is not a boundary events container, it is an operation, the subclass gives no event
	 * type, or the container does not support that type. Otherwise it returns a new command of the
	 * class registered for the event type.
	 */
	private AbstractAddEventCommand<?> createAddEventCommand(
			IMFElement sourceModel, TGX targetModel) {
		if (!(sourceModel instanceof IBoundaryEventsContainer)) {
			return null;
		}
		if (sourceModel instanceof IOperation) {
			// no events are created inside an operation
			return null;
		}
		// A null source already returned null at the instanceof test, so only a null target can
		// fail here.
		Preconditions.checkNotNull(sourceModel);
		Preconditions.checkNotNull(targetModel);
		IBoundaryEventsContainer<?> boundaryEventsContainer = (IBoundaryEventsContainer<?>) sourceModel;
		Class<? extends IBoundaryEvent> eventPublicType = getEventPublicType(
				boundaryEventsContainer, targetModel);
		if (eventPublicType == null) {
			return null;
		}
		if (!WebModelHelper.supportEvent(boundaryEventsContainer,
				eventPublicType)) {
			return null;
		}
		Class<? extends AbstractAddEventCommand<?>> commandClass = AbstractAddEventCommand
				.getAddingCommandClassFor((Class) eventPublicType);
		return AbstractAddEventCommand.createAddEventCommand(commandClass,
				false);
	}

	/**
	 * Decides what gets inserted where. With an event command, the flow goes under a new boundary
	 * event, and that event is inserted into src or into src's existing events element. Without
	 * one, the flow itself is inserted into src.
	 */
	private CreatedFlowInfo createFlow() {
		TGX targetModel = asTargetFlow(getTargetModel());
		IMFElement src = extractSource(sourceModel, publicType);
		AbstractAddEventCommand<?> addEventCommand = createAddEventCommand(src,
				targetModel);
		T newFlow;
		IMFElement elementToAppend;
		IMFElement destintationElement;
		if (addEventCommand != null) {
			Preconditions.checkState(src instanceof IBoundaryEventsContainer);
			IEventsContainer<IEvent<?>> eventsContainer = (IBoundaryEventsContainer) src;
			Preconditions.checkState(addEventCommand
					.canAddTo((IBoundaryEventsContainer) eventsContainer));
			IBoundaryEvent newBoundaryEvent = (IBoundaryEvent) addEventCommand
					.createEvent((IBoundaryEventsContainer) eventsContainer);
			newFlow = createFlow(asSourceFlow(newBoundaryEvent), targetModel);
			((MFElement) newBoundaryEvent).addChild(newFlow, null);
			IEvents events = eventsContainer.getEvents();
			// The container has no events element yet, so a new one is created holding the event,
			// and that wrapper is inserted into src.
			if (events == null) {
				IEvents newEvents = createElement(IEvents.class,
						"webml");
				((MFElement) newEvents).addChild(newBoundaryEvent, null);
				elementToAppend = newEvents;
				destintationElement = src;
			} else {
				elementToAppend = newBoundaryEvent;
				destintationElement = (IMFElement) events;
			}
		} else {
			// No event is needed: the flow is the element appended, and src is its destination.
			newFlow = createFlow(asSourceFlow(src), targetModel);
			elementToAppend = newFlow;
			destintationElement = src;
		}
		return new CreatedFlowInfo(newFlow, elementToAppend,
				destintationElement);
	}

	/**
	 * Creates the element for the parent. It sets the TO attribute to the target's id and
	 * automatic coupling to "true", then lets the subclass fill in the rest.
	 */
	private T createFlow(SRC parentFlow, TGX targetModel) {
		MFElement newElement = WebMLElementHelper.createElement(publicType,
				parentFlow, getRootElement(), true, fCreateFlowWithDefaultName);
		newElement.setAttribute(
				ParameterFlowClipboardHandler.TO.getAttributeName(),
				targetModel.valueOf("@id"));
		newElement
				.setAttribute(
						ParameterFlowClipboardHandler.AUTOMATIC_COUPLING
								.getAttributeName(), "true");
		fillFlow(newElement);
		return asFlow(newElement);
	}

	/**
	 * Subclasses implement this method to fill the flow element.
	 * 
	 * @param flowElement
	 */
	protected abstract void fillFlow(MFElement flowElement);

	@Override
	public final void execute() {
		// The root comes from the source captured in canStart; execute needs canStart to have run.
		setRootElement(this.sourceModel.getRootElement());
		CreatedFlowInfo createdFlowInfo = Preconditions
				.checkNotNull(createFlow());
		newFlow = createdFlowInfo.flow;
		IMFOperation addOp = new AddChildMFOperation(
				createdFlowInfo.elementToAppend,
				createdFlowInfo.destintationElement, null,
				getRootElement()) {
			@Override
			public Object execute() {
				Object res = super.execute();
				MFOperationManager opMgr = MFRegistry
						.getOperationManager(getModelId());
				for (IMFElement e : elem.selectElements(".//*"))
					opMgr.added(e, rootElem);
				return res;
			}
		};
		// Runs immediately; the same operation is also stored as the redo step.
		addOp.execute();

		// The undo step reports each descendant as about to be deleted before super.execute
		// removes the subtree.
		IMFOperation delOp = new DeleteMFOperation(
				createdFlowInfo.elementToAppend, getRootElement()) {
			@Override
			public Object execute() {
				MFOperationManager opMgr = MFRegistry
						.getOperationManager(getModelId());
				for (IMFElement e : elem.selectElements(".//*"))
					opMgr.aboutToDelete(e, rootElem);
				return super.execute();
			}
		};
		this.operations.addRedoOperation(addOp);
		this.operations.addUndoOperation(delOp);

		// The updater is told about the inserted element and each descendant. update(false)
		// returns follow-up operations, which are appended so that undo and redo replay them as
		// well.
		MFUpdater updater = getRootElement().getModelUpdater();
		Class<?> sourceClass = getClass();
		MFUpdater.MFUpdaterDebugInfo debugInfo = MFUpdater.MFUpdaterDebugInfo.get();
		updater.added(createdFlowInfo.elementToAppend,
				sourceClass, debugInfo);
		for (IMFElement child : createdFlowInfo.elementToAppend
				.selectElements(".//*")) {
			updater.added(child, sourceClass, debugInfo);
		}
		RedoUndoOperations postOperations = updater.update(false);
		this.operations.addAll(postOperations);

		// Bendpoints are computed and stored on the flow only when the connection layer's router
		// is not an MFConnectionRouter.
		LayerManager layerManager = LayerManager.Helper.find(getSource());
		ConnectionLayer connectionLayer = (ConnectionLayer) layerManager
				.getLayer("Connection Layer");
		ConnectionRouter connectionRouter = connectionLayer.getConnectionRouter();
		Preconditions.checkNotNull(connectionRouter);
		if (!(connectionRouter instanceof MFConnectionRouter)) {
			updateBendpointsAttribute(this.newFlow);
		}
		// Validation failures are logged, not thrown, so the model change stays in place.
		try {
			checkNewCreatedFlow(this.newFlow);
		} catch (Throwable exception) {
			Logs.logError(exception, WRCorePlugin.getDefault().getBundle());
		}
		if (this.disableEndingCommand) {
			return;
		}
		endOperationSession();
		setLabel("Add " + WebMLElementLabelProvider.INSTANCE.getText(this.newFlow));
		// When the flow hangs off a boundary event, the event is the element to edit; otherwise
		// the flow is.
		IMFElement parent = this.newFlow.getSourceElement();
		IMFElement newElement;
		if (parent instanceof IBoundaryEvent) {
			newElement = parent;
		} else {
			newElement = this.newFlow;
		}
		Preconditions.checkNotNull(newElement);
		// Subclasses decide per element; when no direct edit is wanted, the new flow is just
		// selected.
		if (!requireDirectEdit(newElement)) {
			select((IMFElement) this.newFlow);
			return;
		}
		// The flow was inserted directly, yet its source is a boundary event this command did not
		// insert. The flow is selected instead of editing that existing event.
		if (createdFlowInfo.elementToAppend instanceof IParameterFlow
				&& createdFlowInfo.elementToAppend != newElement) {
			select((IMFElement) this.newFlow);
			return;
		}
		directEdit(newElement);
	}

	/**
	 * Lets a caller apply the model change without ending the operation session or touching
	 * selection.
	 */
	public void disableEndingCommand() {
		this.disableEndingCommand = true;
	}

	abstract boolean requireDirectEdit(IMFElement element);

	abstract void checkNewCreatedFlow(T flow);

	@Override
	public final boolean canStart() {
		// Stores the raw source for the later calls, then asks the subclass about the resolved
		// source.
		this.sourceModel = getSourceModel();
		IMFElement src = extractSource(this.sourceModel, this.publicType);
		return doCanStart(src);
	}

	protected abstract boolean doCanStart(IMFElement src);

	@Override
	public final boolean canComplete() {
		IMFElement targetModel = getTargetModel();
		// The subclass sees both endpoints already resolved, for example a module's single output
		// port and a module's single input port.
		IMFElement src = extractSource(this.sourceModel, this.publicType);
		return doCanComplete(src, targetModel);
	}

	private static IMFElement extractTarget(IMFElement tgx,
			Class<? extends IParameterFlow> flowPublicType) {
		if (tgx instanceof IModule) {
			List<IInputPort> inputPorts = ((IModule) tgx).getInputPortList();
			if (inputPorts.size() == 1) {
				return (IMFElement) inputPorts.iterator().next();
			}
		}
		return tgx;
	}

	/**
	 * Resolves the real source. A module with exactly one output port gives that port. For success
	 * or navigation flows, an action with exactly one success event gives that event. In every
	 * other case src is returned unchanged.
	 */
	public static IMFElement extractSource(IMFElement src,
			Class<? extends IParameterFlow> flowPublicType) {
		if (src instanceof IModule) {
			IModule module = (IModule) src;
			List<IOutputPort> outputPorts = module.getOutputPortList();
			if (outputPorts.size() == 1) {
				return (IMFElement) outputPorts.iterator().next();
			}
		} else if (src instanceof IAction
				&& (flowPublicType == ISuccessFlow.class
						|| flowPublicType == INavigationFlow.class)) {
			ISuccessEvent successEvent = null;
			for (IActionEvent<?> actionEvent : ((IAction) src).getEventList()) {
				if (!(actionEvent instanceof ISuccessEvent)) {
					continue;
				}
				// A second success event makes the choice ambiguous, so the action itself is used.
				// For example, an action with two success events resolves to the action.
				if (successEvent != null) {
					successEvent = null;
					break;
				}
				successEvent = (ISuccessEvent) actionEvent;
			}
			if (successEvent != null) {
				return (IMFElement) successEvent;
			}
			return src;
		}
		return src;
	}

	protected abstract boolean doCanComplete(IMFElement src,
			IMFElement targetModel);

	@Override
	public final void undo() {
		// Replays the recorded delete and updater steps, then selects the original source.
		if (this.operations != null && !this.operations.isEmpty()) {
			this.operations.executeUndoOperations();
		}
		endOperationSession();
		select(this.sourceModel);
	}

	@Override
	public final void redo() {
		// Replays the add and updater steps, then selects the flow created by execute.
		if (this.operations != null && !this.operations.isEmpty()) {
			this.operations.executeRedoOperations();
		}
		endOperationSession();
		select((IMFElement) this.newFlow);
	}

	/**
	 * Looks up the edit parts of the resolved source and target and computes bendpoints between
	 * them. A non-null result is stored comma-joined, for example {10,20,30,40} becomes
	 * "10,20,30,40". Any failure is only logged.
	 */
	private final void updateBendpointsAttribute(T newFlow) {
		try {
			IMFElement targetModel = getTargetModel();
			IMFElement src = extractSource(this.sourceModel, this.publicType);
			GraphicalEditPart srcEditPart = (GraphicalEditPart) getSource()
					.getViewer().getEditPartRegistry().get(src);
			GraphicalEditPart tgxEditPart = (GraphicalEditPart) getSource()
					.getViewer().getEditPartRegistry().get(targetModel);
			int[] bendpointValues = WebMLConnectionHelper.computeBendpoints(
					srcEditPart, tgxEditPart, null);
			if (bendpointValues != null) {
				((MFElement) newFlow).setAttribute(
						AbstractMFClipboardHandler.BENDPOINTS_ATTRIBUTE_TO_COPY
								.getAttributeName(),
						StringUtils.join(ArrayUtils.toObject(bendpointValues),
								","));
			}
		} catch (Throwable e) {
			Logs.logError(e, WRUIPlugin.getDefault().getBundle());
		}
	}

	/**
	 * Sets the same TO and automatic-coupling attributes as createFlow, but calls no fillFlow and
	 * passes false as the last argument. It then inserts the element under parentFlow through
	 * Operations.addNode, which records into the caller's operations.
	 */
	public static IParameterFlow addFlow(
			Class<? extends IMFElement> publicType, IMFElement parentFlow,
			IMFElement targetModel, IMFRootElement rootElement,
			RedoUndoOperations operations) {
		MFElement newElement = WebMLElementHelper
				.createElement(publicType, parentFlow, rootElement, true, false);
		newElement
				.setAttribute(
						ParameterFlowClipboardHandler.TO.getAttributeName(),
						targetModel.valueOf("@id"));
		newElement
				.setAttribute(
						ParameterFlowClipboardHandler.AUTOMATIC_COUPLING
								.getAttributeName(), "true");
		Operations.addNode(newElement, parentFlow, null, false, operations,
				rootElement);
		return (IParameterFlow) newElement;
	}

	/**
	 * Maps each boundary element to its parent container and compares the two by identity. For
	 * example, two boundary events on the same action count as a loop, and so do an action and one
	 * of its own boundary events.
	 */
	protected static final boolean areLoop(@Nonnull IMFElement sourceModel,
			@Nonnull IMFElement targetModel) {
		Preconditions.checkNotNull(sourceModel);
		Preconditions.checkNotNull(targetModel);
		IMFElement src;
		if (sourceModel instanceof IBoundaryElement) {
			src = (IMFElement) Preconditions
					.checkNotNull(((IBoundaryElement) sourceModel)
							.getParentBoundaryElementsContainer());
		} else {
			src = sourceModel;
		}
		IMFElement tgx;
		if (targetModel instanceof IBoundaryElement) {
			tgx = (IMFElement) Preconditions
					.checkNotNull(((IBoundaryElement) targetModel)
							.getParentBoundaryElementsContainer());
		} else {
			tgx = targetModel;
		}
		if (src == tgx) {
			return true;
		}
		return false;
	}
}
