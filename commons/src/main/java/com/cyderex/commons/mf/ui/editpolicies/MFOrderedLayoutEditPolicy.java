/*
 * Reorders children whose order is stored in one attribute of the parent element. A drag becomes
 * the list of the parent's accepted child elements with the dragged ones reinserted before the
 * insertion reference. That list is written back as space-separated id values through a
 * SetAttributeCommand. Creating is not supported, and children get plain non-resizable selection.
 */
package com.cyderex.commons.mf.ui.editpolicies;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.Predicate;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.NonResizableEditPolicy;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.gef.requests.CreateRequest;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;

/**
 * Children shown in an order kept by the parent in one attribute (the ids of the children that
 * the filter accepts, separated by spaces). Dragging a child rewrites that attribute.
 */
public class MFOrderedLayoutEditPolicy extends AbstractOrderedLayoutEditPolicy {

	/**
	 * Chooses which child models count in the order; null accepts every element child.
	 */
	private final Predicate childrenFilter;

	private final String orderAttribute;

	private final String commandLabel;

	public MFOrderedLayoutEditPolicy(Predicate childrenFilter, String orderAttribute, String commandLabel) {
		this.childrenFilter = childrenFilter;
		this.orderAttribute = orderAttribute;
		this.commandLabel = commandLabel;
	}

	@Override
	protected EditPolicy createChildEditPolicy(EditPart child) {
		return new NonResizableEditPolicy();
	}

	@Override
	protected Command getCreateCommand(CreateRequest request) {
		return null;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected Command getMoveChildrenCommand(Request request) {
		List<EditPart> parts = new ArrayList<EditPart>(((ChangeBoundsRequest) request).getEditParts());
		if (parts.isEmpty()) {
			return null;
		}
		// The part from getInsertionReference is the one the dragged parts are put before.
		return createMoveChildCommand(parts, getInsertionReference(request), childrenFilter);
	}

	/** Puts the parts before after (at the end when null), among the children the filter accepts. */
	protected Command createMoveChildCommand(List<EditPart> editParts, EditPart after, Predicate childrenFilter) {
		// The first part's parent is taken as the parent of all dragged parts.
		EditPart parent = editParts.get(0).getParent();
		if (!(parent.getModel() instanceof IMFElement)) {
			return null;
		}
		List<IMFElement> order = new ArrayList<IMFElement>();
		for (Object child : parent.getChildren()) {
			Object model = ((EditPart) child).getModel();
			if (model instanceof IMFElement && (childrenFilter == null || childrenFilter.evaluate(model))) {
				order.add((IMFElement) model);
			}
		}
		List<IMFElement> moved = new ArrayList<IMFElement>();
		for (EditPart part : editParts) {
			// A part that is not an accepted child of that parent, or that appears twice, fails
			// remove and cancels the move.
			if (!order.remove(part.getModel())) {
				return null;
			}
			moved.add((IMFElement) part.getModel());
		}
		// The index is looked up after the moved ones were removed, so a reference that is itself
		// dragged, or missing, puts them at the end. Example: for order A B C D, dragging D before
		// B removes D (A B C), finds B at 1 and gives A D B C.
		int index = after == null ? -1 : order.indexOf(after.getModel());
		order.addAll(index < 0 ? order.size() : index, moved);
		StringBuilder ids = new StringBuilder();
		for (IMFElement element : order) {
			if (ids.length() > 0) {
				ids.append(' ');
			}
			ids.append(element.valueOf("@id"));
		}
		IMFElement parentModel = (IMFElement) parent.getModel();
		// An unchanged id list means the drop changes nothing, so no command is returned.
		if (ids.toString().equals(parentModel.valueOf("@" + orderAttribute))) {
			return null;
		}
		SetAttributeCommand command = new SetAttributeCommand(parentModel, orderAttribute, ids.toString(),
				parentModel.getModelId(), parent.getViewer());
		command.setLabel(commandLabel);
		return command;
	}
}
