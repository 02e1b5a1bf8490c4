/*
 * Builds the Alignment sub-menu of a graph editor's context menu. registerAlignmentActions puts
 * GEF's six AlignmentActions into the editor's registry. fillMenu later lists those that are
 * enabled, then a contributor's custom buttons, each run against the viewer and the nodes selected
 * when the menu was built. DistributeButtonInfo is such a button: it turns even spacing into GEF
 * move requests gathered in one compound command on the viewer's command stack.
 */
package com.cyderex.commons.mf.ui.actions;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.AlignmentAction;
import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

import com.cyderex.commons.mf.ui.editors.MFGraphEditor;

/**
 * The alignment menu of the graph editors: GEF's six alignments of the selected nodes, then the
 * buttons the editor's contributor adds (e.g. distributing the nodes evenly).
 */
public class AlignmentMenuAction {

	/** Adds editor-specific buttons to the alignment menu. */
	public interface ICustomAlignmentButtonContributor {

		List<CustomAlignmentButtonInfo> getButtonsInfo();
	}

	/** What a button works on: the viewer and its selected nodes. */
	public static final class AlignmentArgument {

		public final GraphicalViewer viewer;

		/**
		 * Holds the nodes fillMenu collected when it built the menu, not those selected when the
		 * button runs.
		 */
		public final List<GraphicalEditPart> editParts;

		public AlignmentArgument(GraphicalViewer viewer, List<GraphicalEditPart> editParts) {
			this.viewer = viewer;
			this.editParts = editParts;
		}
	}

	/** A button of the menu: its id, image and tool tip, and what it does. */
	public abstract static class CustomAlignmentButtonInfo {

		/**
		 * Becomes the id of the menu action fillMenu makes for the button.
		 */
		public final String id;

		public final Image image;

		public final String toolTip;

		protected CustomAlignmentButtonInfo(String id, Image image, String toolTip) {
			this.id = id;
			this.image = image;
			this.toolTip = toolTip;
		}

		public abstract void perform(AlignmentArgument alignmentArgument);
	}

	/**
	 * Spreads three or more selected nodes evenly, horizontally or vertically: the outer ones stay,
	 * the others are moved (through their move commands, one undoable step) so that the gaps
	 * between them are equal.
	 */
	public static class DistributeButtonInfo extends CustomAlignmentButtonInfo {

		/**
		 * Chooses x and width, or y and height, through position and size everywhere in the
		 * computation.
		 */
		private final boolean horizontal;

		public DistributeButtonInfo(boolean horizontal) {
			super(horizontal ? "DISTRIBUTE_HORIZONTALLY" : "DISTRIBUTE_VERTICALLY", null,
					horizontal ? "Distribute Horizontally" : "Distribute Vertically");
			this.horizontal = horizontal;
		}

		@Override
		public void perform(AlignmentArgument argument) {
			List<GraphicalEditPart> parts = new ArrayList<GraphicalEditPart>(argument.editParts);
			// With fewer than three nodes there is none between the outer two, so nothing moves.
			if (parts.size() < 3) {
				return;
			}
			// Sorted by left edge (or top edge), so the first and last nodes bound the span and
			// stay in place.
			parts.sort((a, b) -> Integer.compare(position(a.getFigure().getBounds()), position(b.getFigure().getBounds())));
			int total = 0;
			for (GraphicalEditPart part : parts) {
				total += size(part.getFigure().getBounds());
			}
			Rectangle first = parts.get(0).getFigure().getBounds();
			Rectangle last = parts.get(parts.size() - 1).getFigure().getBounds();
			// Free space of the span divided among the gaps. Example: widths 10 at x=0, 15 and 50
			// give a span of 60, total width 30, gap (60−30)/2=15.
			double gap = (double) (position(last) + size(last) - position(first) - total) / (parts.size() - 1);
			CompoundCommand command = new CompoundCommand(toolTip);
			// Kept as a double so rounding does not build up. Each node's target is rounded on its
			// own: in the example the middle node's target is 0+10+15=25, so delta=25−15=10.
			double next = position(first) + size(first) + gap;
			for (GraphicalEditPart part : parts.subList(1, parts.size() - 1)) {
				Rectangle bounds = part.getFigure().getBounds();
				int delta = (int) Math.round(next) - position(bounds);
				// Advances by the node's own size from its target position, not its current one.
				next += size(bounds) + gap;
				if (delta == 0) {
					continue;
				}
				ChangeBoundsRequest request = new ChangeBoundsRequest(RequestConstants.REQ_MOVE);
				request.setEditParts(part);
				Dimension moveDelta = horizontal ? new Dimension(delta, 0) : new Dimension(0, delta);
				// Bounds are in the figure's coordinates; the delta is converted to absolute ones
				// (e.g. for zoom), the space in which GEF move requests carry their deltas.
				part.getFigure().translateToAbsolute(moveDelta);
				request.setMoveDelta(new Point(moveDelta.width, moveDelta.height));
				// A node whose edit part gives no move command is left where it is.
				Command move = part.getCommand(request);
				if (move != null) {
					command.add(move);
				}
			}
			// Nothing runs when no node needed to move; a compound command cannot execute if any
			// of its commands cannot, so the nodes move together or not at all.
			if (!command.isEmpty() && command.canExecute()) {
				argument.viewer.getEditDomain().getCommandStack().execute(command);
			}
		}

		private int position(Rectangle r) {
			return horizontal ? r.x : r.y;
		}

		private int size(Rectangle r) {
			return horizontal ? r.width : r.height;
		}
	}

	/**
	 * Parallel to ALIGNMENTS: index i pairs an action id with its PositionConstants alignment.
	 */
	private static final String[] ALIGNMENT_IDS = { GEFActionConstants.ALIGN_LEFT, GEFActionConstants.ALIGN_CENTER,
			GEFActionConstants.ALIGN_RIGHT, GEFActionConstants.ALIGN_TOP, GEFActionConstants.ALIGN_MIDDLE,
			GEFActionConstants.ALIGN_BOTTOM };

	private static final int[] ALIGNMENTS = { PositionConstants.LEFT, PositionConstants.CENTER, PositionConstants.RIGHT,
			PositionConstants.TOP, PositionConstants.MIDDLE, PositionConstants.BOTTOM };

	private AlignmentMenuAction() {
	}

	/** Registers GEF's alignment actions of the editor (selection actions: the caller updates them). */
	public static List<String> registerAlignmentActions(MFGraphEditor editor, ActionRegistry registry) {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < ALIGNMENT_IDS.length; i++) {
			// Registered only when absent, so repeated calls keep the existing actions. The six
			// ids are returned every time, whether new or not.
			if (registry.getAction(ALIGNMENT_IDS[i]) == null) {
				registry.registerAction(new AlignmentAction((org.eclipse.ui.IWorkbenchPart) editor, ALIGNMENTS[i]));
			}
			ids.add(ALIGNMENT_IDS[i]);
		}
		return ids;
	}

	/** Adds the alignment sub-menu (when two or more nodes are selected) to the context menu. */
	public static void fillMenu(IMenuManager menu, final MFGraphEditor editor, ActionRegistry registry,
			ICustomAlignmentButtonContributor contributor) {
		final GraphicalViewer viewer = editor.getGraphicalViewer();
		final List<GraphicalEditPart> parts = new ArrayList<GraphicalEditPart>();
		if (viewer != null) {
			for (Object o : viewer.getSelectedEditParts()) {
				// Keeps only graphical parts that report a selected state.
				if (o instanceof GraphicalEditPart && ((EditPart) o).getSelected() != EditPart.SELECTED_NONE) {
					parts.add((GraphicalEditPart) o);
				}
			}
		}
		// Below two selected nodes no sub-menu is added at all, not even the custom buttons.
		if (parts.size() < 2) {
			return;
		}
		MenuManager alignment = new MenuManager("Alignment");
		for (String id : ALIGNMENT_IDS) {
			IAction action = registry.getAction(id);
			// Enablement comes from each action's own selection state, so the caller updates the
			// actions before filling the menu.
			if (action != null && action.isEnabled()) {
				alignment.add(action);
			}
		}
		if (contributor != null && contributor.getButtonsInfo() != null) {
			alignment.add(new Separator());
			for (final CustomAlignmentButtonInfo info : contributor.getButtonsInfo()) {
				Action action = new Action(info.toolTip) {
					@Override
					public void run() {
						// Runs on the viewer and nodes captured when the menu was filled.
						info.perform(new AlignmentArgument(viewer, parts));
					}
				};
				action.setId(info.id);
				if (info.image != null) {
					action.setImageDescriptor(ImageDescriptor.createFromImage(info.image));
				}
				alignment.add(action);
			}
		}
		// The sub-menu is empty when no alignment action is enabled and no contributor is given,
		// and then nothing is added.
		if (!alignment.isEmpty()) {
			menu.add(new Separator());
			menu.add(alignment);
		}
	}
}
