/*
 * Moves a boundary event, with its single outgoing navigation flow, onto another boundary
 * container by deleting it and pasting a copy there, so the flow now leaves from the new
 * container. The constructor checks the move once through previewCanExecute and prepares the
 * clipboard set. The static support and forceShowTargetConnectionFeedback helpers apply the same
 * check to GEF requests and to feedback. execute records four operation groups in order: adding an
 * Events child to the target if it has none, deleting the original, pasting the copy, and
 * post-update. undo replays the undo lists in reverse order, and redo replays the redo lists in
 * forward order.
 */
package com.cyderex.ide.ui.commands;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.collect.Lists;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.AddChildMFOperation;
import com.cyderex.commons.mf.operations.ClipboardElementSet;
import com.cyderex.commons.mf.operations.CopyInfo;
import com.cyderex.commons.mf.operations.DeleteMFOperation;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFOperationManager;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.MFUpdater.MFUpdaterDebugInfo;
import com.cyderex.commons.mf.operations.PasteOperationInfo;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.ui.actions.ClipboardManager;
import com.cyderex.commons.mf.ui.commands.AbstractMFMoveCommand;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IActionEvent;
import com.cyderex.ide.model.IBoundaryElement;
import com.cyderex.ide.model.IBoundaryElementsContainer;
import com.cyderex.ide.model.IBoundaryEvent;
import com.cyderex.ide.model.IBoundaryEventsContainer;
import com.cyderex.ide.model.IEvent;
import com.cyderex.ide.model.IEvents;
import com.cyderex.ide.model.IEventsContainer;
import com.cyderex.ide.model.INavigationFlow;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.ISourceParameterFlowElement;
import com.cyderex.ide.model.ITargetParameterFlowElement;
import com.cyderex.ide.ui.editpolicies.BoundaryElementsPositions;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.requests.GroupRequest;

public final class ReconnectNavigationFlowBoundarySourceCommand extends AbstractMFMoveCommand {

	/**
	 * Container the event moves to; it must differ from fOldElementsContainer for the command to
	 * be executable.
	 */
	private final IBoundaryElementsContainer fNewElementsContainer;
	/**
	 * Copy of the moved event, prepared at construction; null when the move is not allowed, which
	 * is what fCanExecute records.
	 */
	private final ClipboardElementSet clipboardElementSet;
	/**
	 * Position given to the pasted element; may be null.
	 */
	public final BoundaryElementsPositions.BoundaryElementPosition newElementPosition;

	private final boolean fCanExecute;

	/**
	 * One redo and undo pair per phase of execute, so each phase can be replayed or reversed on
	 * its own.
	 */
	private List<IMFOperation> redoDeleteOp;
	private List<IMFOperation> undoDeleteOp;

	private List<IMFOperation> redoPrepareNewParentOp;
	private List<IMFOperation> undoPrepareNewParentOp;

	private List<IMFOperation> redoPasteOp;
	private List<IMFOperation> undoPasteOp;

	private List<IMFOperation> redoPostUpdateOp;
	private List<IMFOperation> undoPostUpdateOp;

	/**
	 * The pasted copy, selected after execute and redo; undo selects the original element instead.
	 */
	private IBoundaryElement newBoundaryElement = null;

	private final IBoundaryElementsContainer fOldElementsContainer;

	/**
	 * Shared rule for the constructor, support and feedback. The move is allowed only when every
	 * one of these holds: the container is an events container; the element is a boundary event
	 * but not an action event; it has exactly one outgoing flow and that flow is a navigation
	 * flow; the container is not that flow's target; the container supports the event's public
	 * type; and a navigation flow from the container to the same target passes canConnect with
	 * true.
	 */
	private static boolean previewCanExecute(IBoundaryElement element,
	                                         IBoundaryElementsContainer newElementsContainer) {
		if (!(newElementsContainer instanceof IEventsContainer)) {
			return false;
		}
		if (!(element instanceof IBoundaryEvent) || (element instanceof IActionEvent)) {
			return false;
		}
		INavigationFlow flow = getSingleOutgoingFlow(element);
		if (flow == null) {
			return false;
		}
		ITargetParameterFlowElement target = flow.getTargetElement();
		// Moving the event onto its own flow's target is rejected.
		if (newElementsContainer == target) {
			return false;
		}
		if (!WebModelHelper.supportEvent((IEventsContainer) newElementsContainer, element.getPublicType())) {
			return false;
		}
		if (!AddNavigationFlowCommand.canConnect(newElementsContainer, target, true)) {
			return false;
		}
		return true;
	}

	/**
	 * Returns null when the preview fails, when copying the element yields no clipboard elements,
	 * or when the new container's clipboard handler refuses to paste the set.
	 */
	private static ClipboardElementSet getClipboardElementSet(IBoundaryElement element,
							  IBoundaryElementsContainer newElementsContainer) {
		if (!previewCanExecute(element, newElementsContainer)) {
			return null;
		}
		Collection<IMFElement> mfElements = Collections.singleton(element);
		CopyInfo copyInfo = ClipboardManager.createCopyInfo(mfElements);
		if (copyInfo.clipboardElems.isEmpty()) {
			return null;
		}
		ClipboardElementSet clipboardElementSet = new ClipboardElementSet(copyInfo.clipboardElems,
                        copyInfo.oldCommonParent,
                        copyInfo.datas, copyInfo.datas2,
                        copyInfo.attrChanges, copyInfo.copyInfoContributor);

		AbstractMFClipboardHandler handler = (AbstractMFClipboardHandler) newElementsContainer
				.getClipboardHandler();
		if (!handler.canPaste(newElementsContainer, clipboardElementSet)) {
			return null;
		}
		return clipboardElementSet;
	}
        
	/**
	 * Returns the flow only when the element is a flow source with exactly one outgoing parameter
	 * flow and that flow is a navigation flow. Zero flows, two or more flows, or a flow of another
	 * kind all give null.
	 */
	private static INavigationFlow getSingleOutgoingFlow(IBoundaryElement element) {
		if (!(element instanceof ISourceParameterFlowElement)) {
			return null;
		}
		Collection<? extends IParameterFlow> flows = ((ISourceParameterFlowElement) element).getOutgoingParameterFlowList();
		if (flows.size() != 1) {
			return null;
		}
		IParameterFlow flow = flows.iterator().next();
		if (!(flow instanceof INavigationFlow)) {
			return null;
		}
		return (INavigationFlow) flow;
	}

	/**
	 * Both containers must be non-null, or checkNotNull throws NullPointerException. Dropping onto
	 * the current container skips the clipboard work and leaves the command disabled.
	 */
	public ReconnectNavigationFlowBoundarySourceCommand(IBoundaryElement element,
							    IBoundaryElementsContainer newElementsContainer,
							    @Nullable BoundaryElementsPositions.BoundaryElementPosition elementPosition) {
		super(element);
		fNewElementsContainer = checkNotNull(newElementsContainer);
		fOldElementsContainer = checkNotNull(element.getParentBoundaryElementsContainer());
		newElementPosition = elementPosition;
		clipboardElementSet = (newElementsContainer != fOldElementsContainer)
				? getClipboardElementSet(element, newElementsContainer) : null;
		fCanExecute = clipboardElementSet != null;
	}

	public IBoundaryElementsContainer getNewElementsContainer() {
		return fNewElementsContainer;
	}

	/**
	 * Description used by toString, built on first use and cached after that.
	 */
	private String asString;

	private String computeAsString() {
		return getClass().getSimpleName() + " move " + getBoundaryElement().valueOf("@id")
				+ " from " + fOldElementsContainer.valueOf("@id")
				+ " to " + fNewElementsContainer.valueOf("@id")
				+ " at " + newElementPosition;
	}

	@Override
	public final String toString() {
		if (asString == null) {
			asString = computeAsString();
		}
		if (asString == null) {
			asString = super.toString();
		}
		return asString;
	}

	private final IBoundaryElement getBoundaryElement() {
		return (IBoundaryElement) modelElem;
	}

	public boolean canExecute() {
		return fCanExecute;
	}

	public void execute() {
		MFUpdaterDebugInfo debugInfo = MFUpdaterDebugInfo.get();
		IBoundaryElement boundaryElement = getBoundaryElement();
		// The outgoing flow is looked up on the original before it is deleted, so that its id can
		// later find the pasted copy of the flow.
		IParameterFlow flow = getSingleOutgoingFlow(boundaryElement);
		IMFRootElement targetRootElement = getRootElement();

		// execute may run only when canExecute is true; otherwise no clipboard set exists and
		// checkState throws IllegalStateException.
		checkState(clipboardElementSet != null);

		this.redoPrepareNewParentOp = Lists.newArrayList();
		this.undoPrepareNewParentOp = Lists.newArrayList();

		// A non-action event moving into a boundary events container is held by an Events child,
		// so one is created if the container lacks it.
		if (boundaryElement instanceof IEvent<?>
				&& !(boundaryElement instanceof IActionEvent)
				&& getNewElementsContainer() instanceof IBoundaryEventsContainer<?>) {
			IBoundaryEventsContainer<?> eventsContainer = (IBoundaryEventsContainer<?>) getNewElementsContainer();
			IEvents events = eventsContainer.getEvents();

			if (events == null) {
				IEvents newEvents = createElement(IEvents.class, "webml");
				IMFOperation addOp = new AddChildMFOperation(newEvents, (IMFElement) eventsContainer, null,
						getRootElement()) {
					@Override
					public Object execute() {
						Object res = super.execute();
						final MFOperationManager opMgr = MFRegistry.getOperationManager(getModelId());
						// Once the child is added, every descendant of the new element is reported
						// to the operation manager as added.
						for (IMFElement e : this.elem.selectElements(".//*")) {
							opMgr.added(e, rootElem);
						}
						return res;
					}
				};

				// Unlike the other phases, this add runs at once rather than when the redo list is
				// replayed, so the Events child is in place while the delete and paste below are
				// prepared.
				addOp.execute(); // add the new Events element to the target container right away
				IMFOperation delOp = new DeleteMFOperation(newEvents, getRootElement()) {
					@Override
					public Object execute() {
						final MFOperationManager opMgr = MFRegistry.getOperationManager(getModelId());
						// Descendants are reported as about to be deleted before the delete itself
						// runs.
						for (IMFElement e : this.elem.selectElements(".//*")) {
							opMgr.aboutToDelete(e, rootElem);
						}
						return super.execute();
					}
				};

				redoPrepareNewParentOp.add(addOp);
				// Inserted at the front so that the undo list stays in reverse order of the redo
				// list.
				undoPrepareNewParentOp.add(0, delOp);
			}
		}

		MFUpdater updater = targetRootElement.getModelUpdater();
		// The original element is scheduled for deletion, and update(false) returns the matching
		// redo and undo lists.
		updater.prepareToDelete(boundaryElement, getClass(), debugInfo);
		RedoUndoOperations undoRedoOperations = updater.update(false);
		redoDeleteOp = undoRedoOperations.getRedoOperations();
		undoDeleteOp = undoRedoOperations.getUndoOperations();

		IMFClipboardHandler handler = getNewElementsContainer().getClipboardHandler();


	        // The paste operations are built against the new container, and the elements they
	        // create are mapped by the ids of the originals.
	        PasteOperationInfo pasteOpInfo = handler.getPasteOperations(getNewElementsContainer(),
	                clipboardElementSet, null, null);
		checkNotNull(pasteOpInfo);
		redoPasteOp = Lists.newArrayList(pasteOpInfo.redoOperations);
		undoPasteOp = Lists.newArrayList(pasteOpInfo.undoOperations);

	        Collection<IMFElement> createdElements = pasteOpInfo.createdElements;
	        // The copy is found by the original's id; checkNotNull fails if the paste produced no
	        // match.
	        newBoundaryElement = (IBoundaryElement) pasteOpInfo.createdElementsByOldId.get(boundaryElement.valueOf("@id"));
		checkNotNull(newBoundaryElement);

		IParameterFlow newFlow = (IParameterFlow) pasteOpInfo.createdElementsByOldId.get(flow.valueOf("@id"));

		// The position, and the cleared code and codeRef attributes on the new flow, are set on
		// the copies before redoPasteOp is executed.
		PinElementCommand.setElementPosition(newBoundaryElement, newElementPosition);

		((MFElement) newFlow).setAttribute("code", null);
		((MFElement) newFlow).setAttribute("codeRef", null);

		// Runs the paste now; redo replays the same list later.
		executeOperations(redoPasteOp);
		
		// A paste that created no elements fails checkState here.
		checkState(createdElements != null && !createdElements.isEmpty());
		// Each created element is reported as added and queued for post-update; the resulting
		// operations form the last phase.
		for (IMFElement elem : createdElements) {
			updater.added(elem, getClass(), debugInfo);
			updater.prepareToPostUpdate(elem, getClass(), debugInfo);
		}

		RedoUndoOperations postOperations = updater.update(false);
		redoPostUpdateOp = postOperations.getRedoOperations();
		undoPostUpdateOp = postOperations.getUndoOperations();

		endOperationSession();
		
		select(newBoundaryElement);
	}

	@Override
	public final void undo() {
		// Phases are undone in reverse order: post-update, paste, delete, then removal of any
		// Events child that execute added.
		executeOperations(undoPostUpdateOp);
		executeOperations(undoPasteOp);
		executeOperations(undoDeleteOp);
		executeOperations(undoPrepareNewParentOp);
		endOperationSession();
		select(getBoundaryElement());
	}

	@Override
	public final void redo() {
		// Phases are replayed in the order execute recorded them, starting with re-adding any
		// Events child.
		executeOperations(redoPrepareNewParentOp);
		executeOperations(redoDeleteOp);
		executeOperations(redoPasteOp);
		executeOperations(redoPostUpdateOp);
		endOperationSession();
		select(newBoundaryElement);
	}

  /**
   * Accepts only a REQ_ADD GroupRequest that has a target edit part and carries exactly one edit
   * part, and that edit part must be editPart itself. Its model must be a boundary element, and
   * the drop target must be a graphical edit part whose model is a boundary container that passes
   * previewCanExecute. Every other request returns false.
   */
  public static boolean support(Request request, GraphicalEditPart editPart, EditPart targetEditPart) {
    Object type = request.getType();
    
    if (RequestConstants.REQ_ADD.equals(type) && request instanceof GroupRequest && targetEditPart != null) {
      if (!(editPart.getModel() instanceof IBoundaryElement)) {
	return false;
      }

      List<?> rqEditParts = ((GroupRequest) request).getEditParts();
      if (rqEditParts.size() != 1) {
        return false;
      }
      EditPart requestEditPart = (EditPart) rqEditParts.iterator().next();
      if (editPart != requestEditPart) {
        return false;
      }

      if (!(targetEditPart instanceof GraphicalEditPart)) {
        return false;
      }
      Object targetEditPartModel = targetEditPart.getModel();
      if (!(targetEditPartModel instanceof IBoundaryElementsContainer)) {
        return false;
      }
      IBoundaryElement element = (IBoundaryElement) editPart.getModel();
      IBoundaryElementsContainer newElementsContainer = (IBoundaryElementsContainer) targetEditPartModel;
      if (!previewCanExecute(element, newElementsContainer)) {
        return false;
      }
      return true;
    }
    
    return false;
  }
	
	/**
	 * Lets feedback show the target connection when a boundary element hovers over a boundary
	 * container it could be moved to, using the same preview rule.
	 */
	public static boolean forceShowTargetConnectionFeedback(IMFElement editPartModel,
			IMFElement requestPartModel) {
		if (requestPartModel instanceof IBoundaryElement
				&& editPartModel instanceof IBoundaryElementsContainer) {
			IBoundaryElement boundaryElement = (IBoundaryElement) requestPartModel;
			IBoundaryElementsContainer boundaryElementsContainer = (IBoundaryElementsContainer) editPartModel;
			return previewCanExecute(boundaryElement, boundaryElementsContainer);
		}
		return false;
	}

}
