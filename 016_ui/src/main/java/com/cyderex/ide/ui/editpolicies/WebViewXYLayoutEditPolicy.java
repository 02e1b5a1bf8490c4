/*
 * Decides which container part may take a creation request, by refusing drops that land in a
 * container's border band, and previews where boundary elements such as events and ports would go.
 * The framework calls postUpdateTargetFeedback after a target-feedback update. It picks CREATE or
 * MOVE mode from the request type and gathers BoundaryElementPosition values from the command. It
 * keeps one BoundaryElementsFeedback alive, replacing it only when the positions change.
 * eraseTargetFeedback and deactivate dispose that feedback, and a cached flag says whether the
 * host model can hold boundary elements at all.
 */
package com.cyderex.ide.ui.editpolicies;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.gef.commands.Commands;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.commons.mf.ui.editors.DefaultGraphicalNodeEditPart;
import com.cyderex.commons.mf.ui.editors.IMFGraphNodeConfig;
import com.cyderex.commons.mf.ui.editpolicies.AbsoluteMoveHandle;
import com.cyderex.commons.mf.ui.editpolicies.AbstractNonResizableEditPolicy;
import com.cyderex.commons.mf.ui.editpolicies.PostUpdateTargetFeedbackEditPolicy;
import com.cyderex.commons.mf.ui.figures.IFigureWithCustomDragSourceFeedbackShape;
import com.cyderex.commons.mf.ui.figures.IMFFigure;
import com.cyderex.commons.mf.ui.figures.NodeFigure;
import com.cyderex.ide.model.IBoundaryElement;
import com.cyderex.ide.model.IBoundaryElementsContainer;
import com.cyderex.ide.model.IEvents;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.commands.AbstractAddEventCommand;
import com.cyderex.ide.ui.commands.AbstractAddPortCommand;
import com.cyderex.ide.ui.commands.AddBoundaryElementCommandHelper;
import com.cyderex.ide.ui.commands.AddInputPortCommand;
import com.cyderex.ide.ui.commands.AddOutputPortCommand;
import com.cyderex.ide.ui.commands.PinElementCommand;
import com.cyderex.ide.ui.commands.ReconnectNavigationFlowBoundarySourceCommand;
import com.cyderex.ide.ui.editpolicies.BoundaryElementsPositions.BoundaryElementPosition;
import com.cyderex.ide.ui.figures.IBoundaryElementsContainerFigure;
import com.cyderex.ide.ui.figures.IWebGridableContainerFigure;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Shape;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.handles.AbstractHandle;
import org.eclipse.gef.requests.CreateRequest;

public final class WebViewXYLayoutEditPolicy extends WebMLXYLayoutEditPolicy
		implements PostUpdateTargetFeedbackEditPolicy {

	/**
	 * The preview currently shown, or null. This policy owns it and disposes it before replacing
	 * it and on erase or deactivate.
	 */
	private BoundaryElementsFeedback boundaryElementsFeedback;

	public WebViewXYLayoutEditPolicy(
			Map<Class<? extends IMFElement>, IMFGraphNodeConfig> nodeConfigs) {
		super(nodeConfigs);
	}

	@Override
	public EditPart getTargetEditPart(Request request) {
		// Only creation requests on graphical parts get the border-band check; every other request
		// keeps the target chosen by the superclass.
		EditPart editPart = super.getTargetEditPart(request);

		if (editPart instanceof GraphicalEditPart
				&& request instanceof CreateRequest) {
			GraphicalEditPart graphicalEditPart = (GraphicalEditPart) editPart;
			return getTargetEditPartForCreateRequest(graphicalEditPart,
					(CreateRequest) request);
		}

		return editPart;
	}

	/**
	 * Returns null to refuse a drop in the border band, meaning inside the figure but outside its
	 * border figure. Both rectangles are shifted by the figure's negated top-left. For example, a
	 * figure at (100,50) sized 200x100 becomes (0,0,200,100), and a border figure at (110,70)
	 * sized 180x70 becomes (10,20,180,70). A location of (5,5) is then in the band.
	 */
	private EditPart getTargetEditPartForCreateRequest(
			GraphicalEditPart graphicalEditPart, CreateRequest createRequest) {
		IFigure figure = graphicalEditPart.getFigure();
		if (!(figure instanceof IMFFigure)) {
			return graphicalEditPart;
		}
		IFigure figureForBorder = ((IMFFigure) figure).getFigureForBorder();
		// With no separate border figure there is no band, so the part is returned unchanged.
		if (figureForBorder == null || figureForBorder == figure) {
			return graphicalEditPart;
		}
		Rectangle figureBounds = figure.getBounds().getCopy();
		Point offset = figureBounds.getTopLeft().negate();
		figureBounds.translate(offset);

		Rectangle figureForBorderBounds = figureForBorder.getBounds().getCopy();
		figureForBorderBounds.translate(offset);

		if (figure instanceof IBoundaryElementsContainerFigure) {
			Point location = ((Rectangle) getConstraintFor(createRequest))
					.getLocation();
			// For a boundary-element container the band is where events and ports attach, so only
			// those creations keep this part as target.
			if (figureBounds.contains(location)
					&& !figureForBorderBounds.contains(location)) {
				// It is a boundary element container and the location is not
				// overlapping the content pane
				Object newObject = createRequest.getNewObject();

				// In the border band of a boundary element container, only event and port
				// creation may proceed. Anything else gets no target.
				if (!AbstractAddEventCommand.class.isInstance(newObject)
						&& !AbstractAddPortCommand.class.isInstance(newObject)) {
					return null;
				}
			}
		} else if (figure instanceof IWebGridableContainerFigure) {
			Point location = ((Rectangle) getConstraintFor(createRequest))
					.getLocation();
			// The constraint location is shifted by the left and top content-pane and dead-zone
			// insets before the test. Any creation whose shifted point still falls in the band is
			// refused.
			location.translate(
					IWebGridableContainerFigure.CONTENT_PANE_INSETS.left
							+ IWebGridableContainerFigure.DEAD_ZONE_INSETS.left,
					IWebGridableContainerFigure.CONTENT_PANE_INSETS.top
							+ IWebGridableContainerFigure.DEAD_ZONE_INSETS.top);
			if (figureBounds.contains(location)
					&& !figureForBorderBounds.contains(location)) {
				return null;
			}
		}

		return graphicalEditPart;
	}

	protected final EditPolicy createChildEditPolicy(EditPart child) {
		// Every child part gets the same move-only policy defined below.
		return new WebViewNonResizableEditPolicy();
	}

	/**
	 * Leaves the request alone for the root, for event or port creation, or when the host already
	 * has a child that is not a boundary element. Otherwise it moves the request to the content
	 * pane's client-area origin.
	 */
	protected void updateCreateRequest(CreateRequest request) {
		if (getHost().isRoot()) {
			return;
		}

		@SuppressWarnings("unchecked")
		Class<? extends SelectionCommand> commandClass = (Class<? extends SelectionCommand>) request
				.getNewObjectType();

		if (AbstractAddEventCommand.isAddEventCommand(commandClass)
				|| AddInputPortCommand.class == commandClass
				|| AddOutputPortCommand.class == commandClass) {
			return;
		}

		boolean hasChildren = false;
		for (Object child : getHost().getChildren()) {
			GraphicalEditPart childEditPart = (GraphicalEditPart) child;
			// Boundary-element children sit on the border, so they do not count as content.
			if (!(childEditPart.getModel() instanceof IBoundaryElement)) {
				hasChildren = true;
				break;
			}
		}
		if (hasChildren) {
			return;
		}

		IFigure figure = getHost().getContentPane();
		Point location = figure.getClientArea().getLocation();
		// The client-area origin is in the figure's own coordinates and must be converted to
		// absolute ones before it is put on the request.
		figure.translateToAbsolute(location);
		request.setLocation(location);
	}

	@Override
	public void setHost(EditPart host) {
		// Clears the cached flag so it is worked out again for the new host.
		supportBoundaryElements = null;
		super.setHost(host);
	}

	/**
	 * Lazily filled by supportBoundaryElements(); null means not yet computed.
	 */
	private Boolean supportBoundaryElements;

	/**
	 * True only when the host model is an IBoundaryElementsContainer. A missing host is logged and
	 * cached as false until setHost runs again.
	 */
	private boolean supportBoundaryElements() {
		if (supportBoundaryElements == null) {
			DefaultGraphicalNodeEditPart model = getHost();
			if (model == null) {
				supportBoundaryElements = false;
				Logs.logError("Missing host", WRUIPlugin.getDefault().getBundle());
			} else {
				supportBoundaryElements = model.getModel() instanceof IBoundaryElementsContainer;
			}
		}
		return supportBoundaryElements;
	}

	/**
	 * Can be called repeatedly; with no feedback it only leaves the field null.
	 */
	private void doRemoveBoundaryElementsFeedback() {
		if (boundaryElementsFeedback != null) {
			boundaryElementsFeedback.dispose();
		}
		boundaryElementsFeedback = null;
	}

	@Override
	public void eraseTargetFeedback(Request request) {
		doRemoveBoundaryElementsFeedback();
		super.eraseTargetFeedback(request);
	}

	@Override
	public void deactivate() {
		doRemoveBoundaryElementsFeedback();
		super.deactivate();
	}

	private enum FeedbackMode {
		CREATE, MOVE
	}

	/**
	 * Returns true when a boundary preview is kept. removeFeedback starts true, so each early
	 * return and each exception path disposes any earlier preview in the finally block.
	 */
	public boolean postUpdateTargetFeedback(Command command, Request request) {
		boolean removeFeedback = true;
		try {
			// A command that cannot run must not leave an old preview on screen.
			if (command == null || !command.canExecute() || request == null) {
				return false;
			}
			FeedbackMode feedbackMode;
			Object requestType = request.getType();
			if (requestType == REQ_CREATE) {
				// Creating a new boundary element
				feedbackMode = FeedbackMode.CREATE;
			} else if (requestType == REQ_MOVE || requestType == REQ_CLONE) {
				// An element (probably a boundary element) is moved
				feedbackMode = FeedbackMode.MOVE;
			} else if (requestType == REQ_ADD) {
				// An add, where a part arrives from another container, is previewed like a move.
				feedbackMode = FeedbackMode.MOVE;
			} else {
				return false;
			}
			// The helper returns true when there is nothing to show.
			removeFeedback = showBoundaryElementsFeedback(command,
					feedbackMode);
		} finally {
			if (removeFeedback) {
				doRemoveBoundaryElementsFeedback();
			}
		}
		return !removeFeedback;
	}

	private boolean showBoundaryElementsFeedback(Command command,
			FeedbackMode feedbackMode) {
		try {
			if (!supportBoundaryElements()) {
				return true;
			}
			return doShowBoundaryElementsFeedback(command, feedbackMode);
		} catch (Throwable exception) {
			Logs.logError(exception,
					WRUIPlugin.getDefault().getBundle());
			return true;
		}
	}

	/**
	 * Returns false once a preview for the gathered positions is in place. Returns true when the
	 * command does not add a boundary element to this host's model.
	 */
	private boolean doShowBoundaryElementsFeedback(Command command,
			FeedbackMode feedbackMode) {
		DefaultGraphicalNodeEditPart graphEditPart = getHost();
		// The casts hold only because supportBoundaryElements() has already confirmed the model
		// type.
		IBoundaryElementsContainer model = (IBoundaryElementsContainer) graphEditPart
				.getModel();
		IFigure figure = Preconditions.checkNotNull(graphEditPart.getFigure());
		@SuppressWarnings("unchecked")
		IBoundaryElementsContainerFigure<IBoundaryElement> boundaryElementsContainerFigure = (IBoundaryElementsContainerFigure<IBoundaryElement>) figure;

		Set<BoundaryElementPosition> elementPositionList = Sets
				.newHashSet();

		if (FeedbackMode.CREATE == feedbackMode) {
			SelectionCommand cmd = (SelectionCommand) command;
			IMFElement parent = null;
			if (cmd instanceof AbstractAddEventCommand) {
				AbstractAddEventCommand<?> addElementCommand = (AbstractAddEventCommand<?>) cmd;
				parent = addElementCommand.computeParent();
				// An event command may name the Events node as parent, so one more step up reaches
				// the node that is compared with the host model.
				if (parent instanceof IEvents) {
					// boundary element added to Events of this node
					parent = parent.getParentElement();
				}
			} else if (cmd instanceof AbstractAddPortCommand) {
				AbstractAddPortCommand<?> addElementCommand = (AbstractAddPortCommand<?>) cmd;
				parent = addElementCommand.computeParent();
			} else {
				return true;
			}

			if (!(parent instanceof IBoundaryElementsContainer)
					|| model != parent) {
				return true;
			}

			BoundaryElementPosition elementPosition = AddBoundaryElementCommandHelper
					.computeElementPosition(cmd, model);
			// A null position leaves the set empty, which is still passed to the feedback.
			if (elementPosition != null) {
				elementPositionList.add(elementPosition);
			}
		} else if (FeedbackMode.MOVE == feedbackMode) {
			retrieveAllChangingElementPositions(command, elementPositionList,
					model);
		} else {
			throw new RuntimeException("Unsupported mode " + feedbackMode);
		}

		// Rebuilt only when no preview exists or isChanged reports a difference, so repeated
		// updates with the same result reuse the current figure.
		if (boundaryElementsFeedback == null
				|| boundaryElementsFeedback.isChanged(elementPositionList,
						boundaryElementsContainerFigure)) {
			doRemoveBoundaryElementsFeedback();
			boundaryElementsFeedback = BoundaryElementsFeedback.showFeedback(
					getFeedbackLayer(), elementPositionList,
					boundaryElementsContainerFigure);
		}

		return false;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void retrieveAllChangingElementPositions(Command command,
			Set<BoundaryElementPosition> elementPositionList,
			IBoundaryElementsContainer model) {
		if (command instanceof PinElementCommand) {
			PinElementCommand cmd = (PinElementCommand) command;
			// Pins of elements that belong to another container are skipped.
			if (cmd.getElement().getParentBoundaryElementsContainer() != model) {
				return;
			}
			BoundaryElementPosition elementPosition = cmd.newElementPosition;
			if (elementPosition != null) {
				elementPositionList.add(elementPosition);
			}
		} else if (command instanceof ReconnectNavigationFlowBoundarySourceCommand) {
			ReconnectNavigationFlowBoundarySourceCommand cmd = (ReconnectNavigationFlowBoundarySourceCommand) command;
			// A reconnect aimed at another container is logged and adds nothing.
			if (cmd.getNewElementsContainer() != model) {
				// This probably shouldn't happen
				Logs.logError("Pending... investigate this state");
				return;
			}
			BoundaryElementPosition elementPosition = cmd.newElementPosition;
			if (elementPosition != null) {
				elementPositionList.add(elementPosition);
			}
		} else if (command instanceof CompoundCommand) {
			for (Command cmd : (List<Command>) (List) Commands
					.getCommands((CompoundCommand) command)) {
				retrieveAllChangingElementPositions(cmd, elementPositionList,
						model);
			}
		}
	}

	/**
	 * Gives children a single absolute move handle and no resize handles.
	 */
	private static final class WebViewNonResizableEditPolicy extends
			AbstractNonResizableEditPolicy {
		@Override
		protected final List<AbstractHandle> createSelectionHandles() {
			GraphicalEditPart owner = (GraphicalEditPart) getHost();
			List<AbstractHandle> handles = Lists.newArrayList();
			handles.add(new AbsoluteMoveHandle(owner));
			return handles;
		}

		@Override
		protected Shape createDragSourceFeedbackShape() {
			IFigure figure = ((GraphicalEditPart) getHost()).getFigure();
			// The figure's own drag shape is used when it supplies one; a null shape falls back to
			// the default.
			if (figure instanceof IFigureWithCustomDragSourceFeedbackShape) {
				Shape shape = ((IFigureWithCustomDragSourceFeedbackShape) figure)
						.createDragSourceFeedbackShape();
				if (shape != null) {
					return shape;
				}
			}
			return super.createDragSourceFeedbackShape();
		}

		@Override
		protected Rectangle getInitialFeedbackBounds() {
			IFigure figure = ((GraphicalEditPart) getHost()).getFigure();
			// A NodeFigure may supply its own starting bounds; null falls back to the superclass.
			if (figure instanceof NodeFigure) {
				Rectangle initialFeedbackBounds = null;
				initialFeedbackBounds = ((NodeFigure) figure)
						.getInitialFeedbackBounds();
				if (initialFeedbackBounds != null) {
					return initialFeedbackBounds;
				}
			}
			return super.getInitialFeedbackBounds();
		}
	}
}
