/*
 * Turns drag-and-drop onto the hosting layout element into commands that change its ordered,
 * vertically laid out list of children. A drop from the grid tree view comes in as a
 * GridTransferRequest, and the type of its first selected node decides which add command is built.
 * Each add command gets the host model as parent, the sibling to insert before and the host's
 * viewer. Moving an existing layout item, within the host or in from another container, goes
 * through createAddCommand and becomes a MoveElementCommand.
 */
package com.cyderex.ide.ui.grid.std.editparts;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.editpolicies.AbstractOrderedLayoutEditPolicy;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IBoundaryEvent;
import com.cyderex.ide.model.ILayoutAttribute;
import com.cyderex.ide.model.ILayoutEvent;
import com.cyderex.ide.model.ILayoutField;
import com.cyderex.ide.model.ILayoutItem;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.commands.MoveElementCommand;
import com.cyderex.ide.ui.grid.dnd.GridTransferRequest;
import com.cyderex.ide.ui.grid.std.commands.AddLayoutComponentCommand;
import com.cyderex.ide.ui.grid.std.commands.AddLayoutComponentPartCommand;
import com.cyderex.ide.ui.grid.std.commands.AddLayoutFragmentCommand;
import com.cyderex.ide.ui.grid.std.commands.AddLayoutModuleCommand;
import com.cyderex.ide.ui.grid.std.commands.AddLayoutSubPageCommand;
import com.cyderex.ide.ui.grid.std.commands.AddRoamingEventCommand;
import com.cyderex.ide.ui.grid.views.GridTreeNodes;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.NonResizableEditPolicy;
import org.eclipse.gef.requests.CreateRequest;

final class LocationLayoutEditPolicy extends AbstractOrderedLayoutEditPolicy {

	/**
	 * Children are placed only by their order in the list, so a constraint change yields no
	 * command and GEF treats the request as not executable.
	 */
	protected Command createChangeConstraintCommand(final EditPart child, final Object constraint) {
		return null;
	}

	/**
	 * Children can be selected and dragged but get no resize handles.
	 */
	protected final EditPolicy createChildEditPolicy(final EditPart child) {
		return new NonResizableEditPolicy();
	}

	/**
	 * Requests of any other type, and selections of a kind not tested below, return null, which
	 * refuses the drop.
	 */
	protected Command getCreateCommand(final CreateRequest request) {
		if(!(request instanceof GridTransferRequest)) {
			return null;
		}
		// Only the first selected node is used, so a multi-selection drop adds just one element.
		final Object sourceElem = ((GridTransferRequest) request).getSelection().getFirstElement();
		final Object targetElem = getHost().getModel();
		if(sourceElem instanceof GridTreeNodes.ViewComponentGridTreeNode) {
			final GridTreeNodes.ViewComponentGridTreeNode node = (GridTreeNodes.ViewComponentGridTreeNode) sourceElem;
			// getNextSibling comes from the ordered superclass and gives the child the new element
			// goes before, as worked out from the drop location.
			final AddLayoutComponentCommand cmd = new AddLayoutComponentCommand((IMFElement) targetElem, getNextSibling(request), node.getViewComponent(),
					node.componentsProjectType);
			cmd.setEditPartViewer(getHost().getViewer());
			return cmd;
		}
		if(sourceElem instanceof GridTreeNodes.ModuleGridTreeNode) {
			final GridTreeNodes.ModuleGridTreeNode node = (GridTreeNodes.ModuleGridTreeNode) sourceElem;
			final AddLayoutModuleCommand cmd = new AddLayoutModuleCommand((IMFElement) targetElem, getNextSibling(request), node.getModule());
			cmd.setEditPartViewer(getHost().getViewer());
			return cmd;
		}
		if(sourceElem instanceof GridTreeNodes.Attribute) {
			final GridTreeNodes.Attribute node = (GridTreeNodes.Attribute) sourceElem;
			// A node without a mode falls back to the VALUE mode, and either way the mode is
			// passed on lowercased.
			final String mode = node.mode != null ? node.mode.toString().toLowerCase() : GridTreeNodes.Mode.VALUE.toString().toLowerCase();
			final AddLayoutComponentPartCommand<IAttribute> cmd = new AddLayoutComponentPartCommand<IAttribute>((IMFElement) targetElem, getNextSibling(request), node.owner, node.idRef, mode, "attribute", ILayoutAttribute.class);
			cmd.setEditPartViewer(getHost().getViewer());
			return cmd;
		}
		if(sourceElem instanceof GridTreeNodes.Field) {
			final GridTreeNodes.Field node = (GridTreeNodes.Field) sourceElem;
			final String mode = node.mode != null ? node.mode.toString().toLowerCase() : GridTreeNodes.Mode.VALUE.toString().toLowerCase();
			// Fields use the same generic part command as attributes, differing only in the owner
			// type, the "field" tag and the layout class to create.
			final AddLayoutComponentPartCommand<ISubUnit> cmd = new AddLayoutComponentPartCommand<ISubUnit>((IMFElement) targetElem, getNextSibling(request), node.owner, node.idRef, mode, "field", ILayoutField.class);
			cmd.setEditPartViewer(getHost().getViewer());
			return cmd;
		}
		if(sourceElem instanceof GridTreeNodes.Event) {
			final GridTreeNodes.Event node = (GridTreeNodes.Event) sourceElem;
			final AddLayoutComponentPartCommand<IBoundaryEvent> cmd;
			// Events carry no mode, so null is passed where attributes and fields pass one.
			cmd = new AddLayoutComponentPartCommand<IBoundaryEvent>((IMFElement) targetElem, getNextSibling(request), node.owner, node.idRef, null,
					 "event", ILayoutEvent.class);
			cmd.setEditPartViewer(getHost().getViewer());
			return cmd;
		}
		if(sourceElem instanceof GridTreeNodes.PanelEvent) {
			final GridTreeNodes.PanelEvent node = (GridTreeNodes.PanelEvent) sourceElem;
			final AddLayoutComponentPartCommand<IBoundaryEvent> cmd;
			// Panel events build exactly the same command as ordinary events.
			cmd = new AddLayoutComponentPartCommand<IBoundaryEvent>((IMFElement) targetElem, getNextSibling(request), node.owner, node.idRef, null,
					 "event", ILayoutEvent.class);
			cmd.setEditPartViewer(getHost().getViewer());
			return cmd;
		}
		// A page dropped here is added as a sub-page and needs no tree-node wrapper.
		if(sourceElem instanceof IPage) {
			final IPage subPage = (IPage) sourceElem;
			final AddLayoutSubPageCommand cmd = new AddLayoutSubPageCommand((IMFElement) targetElem, getNextSibling(request),subPage);
			cmd.setEditPartViewer(getHost().getViewer());
			return cmd;
		}
		if(sourceElem instanceof GridTreeNodes.RoamingEvent) {
			final GridTreeNodes.RoamingEvent node = (GridTreeNodes.RoamingEvent) sourceElem;
			final AddRoamingEventCommand cmd = new AddRoamingEventCommand((IMFElement) targetElem, getNextSibling(request), node.roamingEventDescriptor);
			cmd.setEditPartViewer(getHost().getViewer());
			return cmd;
		}
		if(sourceElem instanceof GridTreeNodes.FragmentType) {
			final GridTreeNodes.FragmentType node = (GridTreeNodes.FragmentType) sourceElem;
			final AddLayoutFragmentCommand cmd = new AddLayoutFragmentCommand((IMFElement) targetElem, getNextSibling(request), node.layoutFragmentType);
			cmd.setEditPartViewer(getHost().getViewer());
			return cmd;
		}
		return null;
	}

	protected Command createAddCommand(final EditPart child, final EditPart after) {
		final Object sourceModel = child.getModel();
		// Elements from a project that cannot be edited are refused before any type check.
		if (!MFMultiEditor.isEditableProject((IMFElement) sourceModel)) {
			return null;
		}
		final Object targetModel = getHost().getModel();
		if (sourceModel instanceof ILayoutItem) {
			// A null `after` means the item is dropped past the last child, and a null sibling
			// passed on to the move command stands for that case.
			IMFElement nextSibling = null;
			if (after != null) {
				nextSibling = (IMFElement) after.getModel();
			}
			// Only layout items can be moved here; any other model type falls through to null.
			final MoveElementCommand cmd = new MoveElementCommand((IWebMLElement) sourceModel, (IWebMLElement) targetModel, nextSibling);
			cmd.setEditPartViewer(getHost().getViewer());
			return cmd;
		}
		return null;
	}

	protected Command createMoveChildCommand(final EditPart child, final EditPart after) {
		// Reordering inside the same host is handled as an add with a new sibling, so both paths
		// share one editability check and one command.
		return createAddCommand(child, after);
	}

	/**
	 * False makes the superclass find the insertion point from vertical positions.
	 */
	protected boolean isHorizontal() {
		return false;
	}

}
