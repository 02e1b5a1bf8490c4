package com.cyderex.commons.mf.ui.editpolicies;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.NonResizableEditPolicy;
import org.eclipse.gef.editpolicies.XYLayoutEditPolicy;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.gef.requests.CreateRequest;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.AbstractMFMoveCommand;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.commons.mf.ui.editors.DefaultGraphNodePresentation;
import com.cyderex.commons.mf.ui.editors.DefaultGraphicalNodeEditPart;
import com.cyderex.commons.mf.ui.editors.IMFGraphNodeConfig;

/**
 * Free placement of the child nodes: creating puts the new element where the user clicked,
 * moving writes the new coordinates into the coordinate attributes of the node configuration.
 */
public class DefaultXYLayoutEditPolicy extends XYLayoutEditPolicy implements MFLayoutEditPolicy {

	/** Result of adjusting a constraint: whether to go on with the default, and the constraint to use. */
	public static final class UpdateConstraintResult {

		public final boolean proceed;
		public final Rectangle constraint;

		public UpdateConstraintResult(boolean proceed, Rectangle constraint) {
			this.proceed = proceed;
			this.constraint = constraint;
		}
	}

	/** Moves an element by setting its two coordinate attributes; undo restores them. */
	static final class XYMoveCommand extends AbstractMFMoveCommand {

		private final String xQName;
		private final String yQName;
		private final String x;
		private final String y;
		private String oldX;
		private String oldY;

		XYMoveCommand(IMFElement element, String xQName, String yQName, int x, int y) {
			super(element);
			this.xQName = xQName;
			this.yQName = yQName;
			this.x = String.valueOf(x);
			this.y = String.valueOf(y);
		}

		@Override
		public void execute() {
			oldX = modelElem.valueOf("@" + xQName);
			oldY = modelElem.valueOf("@" + yQName);
			redo();
		}

		@Override
		public void redo() {
			setAttribute(modelElem, xQName, x);
			setAttribute(modelElem, yQName, y);
			select(modelElem);
			endOperationSession();
		}

		@Override
		public void undo() {
			setAttribute(modelElem, xQName, oldX.length() == 0 ? null : oldX);
			setAttribute(modelElem, yQName, oldY.length() == 0 ? null : oldY);
			select(modelElem);
			endOperationSession();
		}
	}

	private final Map<Class<? extends IMFElement>, IMFGraphNodeConfig> nodeConfigs;

	public DefaultXYLayoutEditPolicy(Map<Class<? extends IMFElement>, IMFGraphNodeConfig> nodeConfigs) {
		this.nodeConfigs = nodeConfigs == null ? Collections.<Class<? extends IMFElement>, IMFGraphNodeConfig> emptyMap()
				: nodeConfigs;
	}

	public CustomTargetPartProvider getCustomTargetPartProvider() {
		return null;
	}

	private IBorderFigureProviderEditPolicy borderFigureProviderEditPolicy;

	/** Gives the figures the children's selection borders go around; may be null. */
	public IBorderFigureProviderEditPolicy getBorderFigureProviderEditPolicy() {
		return borderFigureProviderEditPolicy;
	}

	public void setBorderFigureProviderEditPolicy(IBorderFigureProviderEditPolicy borderFigureProviderEditPolicy) {
		this.borderFigureProviderEditPolicy = borderFigureProviderEditPolicy;
	}

	@Override
	public DefaultGraphicalNodeEditPart getHost() {
		return (DefaultGraphicalNodeEditPart) super.getHost();
	}

	protected IMFGraphNodeConfig getNodeConfig(IMFElement element) {
		return element == null ? null : nodeConfigs.get(element.getPublicType());
	}

	@Override
	protected EditPolicy createChildEditPolicy(EditPart child) {
		if (child instanceof GraphicalEditPart && getBorderFigureProviderEditPolicy() != null) {
			final GraphicalEditPart part = (GraphicalEditPart) child;
			return new MFNonResizableEditPolicy() {
				@Override
				protected MFMoveHandle.MFMoveHandleBorderProvider getMFMoveHandleBorderProvider() {
					return getMFMoveHandleBorderProvider(getBorderFigureProviderEditPolicy(), part);
				}
			};
		}
		return new NonResizableEditPolicy();
	}

	/** Elements of the diagram's comments (they are placed like nodes but are not model nodes). */
	protected boolean isGraphicalCommentElement(IMFElement child) {
		return false;
	}

	/** Lets a subclass add constraints of other parts moved along. */
	protected void updateConstraintsMap(DefaultGraphicalNodeEditPart graphicalNodeEditPart,
			Map<GraphicalEditPart, Rectangle> constraintsMap) {
	}

	/** Lets a subclass adjust the constraint of a part (e.g. snap it on a border). */
	protected UpdateConstraintResult updateConstraint(Rectangle constraint, GraphicalEditPart graphicalNodeEditPart,
			List<?> requestEditParts) {
		return new UpdateConstraintResult(true, constraint);
	}

	/** Lets a subclass change the create request (e.g. its location) before the command is made. */
	protected void updateCreateRequest(CreateRequest request) {
	}

	protected AbstractMFMoveCommand createMoveCommand(IMFElement modelElem, String xQName, String yQName, int xValue,
			int yValue, String modelId, GraphicalViewer graphicalViewer) {
		return new XYMoveCommand(modelElem, xQName, yQName, xValue, yValue);
	}

	@Override
	protected Command getCreateCommand(CreateRequest request) {
		updateCreateRequest(request);
		Object newObject = request.getNewObject();
		if (!(newObject instanceof SelectionCommand)) {
			return null;
		}
		SelectionCommand command = (SelectionCommand) newObject;
		command.setSelection(Collections.singletonList(getHost()));
		Rectangle constraint = (Rectangle) getConstraintFor(request);
		command.setLocation(constraint.getLocation());
		if (getHost().getViewer() != null && command.getEditPartViewer() == null) {
			command.setEditPartViewer(getHost().getViewer());
		}
		return command.canExecute() ? command : null;
	}

	@Override
	protected Command createChangeConstraintCommand(ChangeBoundsRequest request, EditPart child, Object constraint) {
		if (!(child.getModel() instanceof IMFElement) || !(child instanceof GraphicalEditPart)) {
			return null;
		}
		IMFElement element = (IMFElement) child.getModel();
		IMFGraphNodeConfig config = getNodeConfig(element);
		if (config == null || !(config.getPresentation() instanceof DefaultGraphNodePresentation)) {
			return null;
		}
		DefaultGraphNodePresentation presentation = (DefaultGraphNodePresentation) config.getPresentation();
		if (presentation.getXQualifiedName().length() == 0 || presentation.getYQualifiedName().length() == 0) {
			return null;
		}
		Rectangle rectangle = ((Rectangle) constraint).getCopy();
		UpdateConstraintResult result = updateConstraint(rectangle, (GraphicalEditPart) child,
				request.getEditParts());
		if (result.constraint == null) {
			return null;
		}
		return createMoveCommand(element, presentation.getXQualifiedName(), presentation.getYQualifiedName(),
				result.constraint.x, result.constraint.y, element.getModelId(),
				(GraphicalViewer) getHost().getViewer());
	}

	@Override
	protected Command createChangeConstraintCommand(EditPart child, Object constraint) {
		return null;
	}

	/**
	 * A child of another part dropped here, when its layout names its targets (an event, getCustomTargetPartProvider):
	 * the subclass's move command takes it over; other parts are not moved between parents.
	 */
	@Override
	protected Command createAddCommand(EditPart child, Object constraint) {
		if (MFLayoutEditPolicy.getCustomTargetPartProvider(child) == null) {
			return null;
		}
		ChangeBoundsRequest request = new ChangeBoundsRequest(REQ_ADD);
		request.setEditParts(child);
		return createChangeConstraintCommand(request, child, constraint);
	}

	@Override
	public Command getCommand(Request request) {
		Command command = super.getCommand(request);
		if (this instanceof PostUpdateTargetFeedbackEditPolicy && command != null) {
			((PostUpdateTargetFeedbackEditPolicy) this).postUpdateTargetFeedback(command, request);
		}
		return command;
	}
}
