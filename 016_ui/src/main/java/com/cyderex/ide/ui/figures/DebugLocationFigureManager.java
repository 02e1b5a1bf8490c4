package com.cyderex.ide.ui.figures;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.ui.editors.AbstractMFBookmarkLayer;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.ide.model.IActionDefinition;
import com.cyderex.ide.model.IJob;
import com.cyderex.ide.model.IOperation;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.debug.profile.IDistinctStep;
import com.cyderex.rtx.debug.LocationType;
import com.cyderex.rtx.debug.StepGroup;

import java.util.List;

import com.google.common.collect.Lists;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalEditPart;

/**
 * The debug locations of one figure: a border figure that highlights the figure while its
 * element is the selected executing location, and one bullet per debug step the run time can
 * stop at for the element's location type. The bullets stand in a row above the figure's top
 * left corner (a flow's: above the middle of its line); only those with a breakpoint or an execution take space.
 */
public final class DebugLocationFigureManager {

	private final IFigure fOwnerFigure;

	public DebugLocationFigureManager(IFigure ownerFigure) {
		fOwnerFigure = Preconditions.checkNotNull(ownerFigure);
	}

	public List<AbstractMFBookmarkLayer.AbstractMFBookmarkFigure> createMFBookmarkFigures(GraphicalEditPart child,
			MFScrollingGraphicalViewer viewer) {
		AbstractMFBookmarkLayer.IMFBookmarkFigureManager manager = (AbstractMFBookmarkLayer.IMFBookmarkFigureManager) fOwnerFigure;
		List<AbstractMFBookmarkLayer.AbstractMFBookmarkFigure> figures = Lists.newArrayList();
		figures.add(new WebMLDebugLocationBorderFigure(child, manager, viewer));
		LocationType type = getLocationType(child.getModel());
		if (type != null) {
			int index = 0;
			for (StepGroup group : type.getStepGroups()) {
				for (Object step : group.getSteps()) {
					figures.add(new WebMLDebugLocationFigure(child, manager, type.name(), ((IDistinctStep) step).name(),
							index++, viewer, true));
				}
			}
		}
		return figures;
	}

	/** The location type of the element, as the breakpoint menu of the editors gives it; null for none. */
	static LocationType getLocationType(Object element) {
		if (element instanceof IPage && ((IPage) element).isTopLevel()) {
			return LocationType.PAGE;
		}
		if (element instanceof IViewComponent) {
			return LocationType.VIEW_COMPONENT;
		}
		if (element instanceof IOperation) {
			return LocationType.OPERATION;
		}
		if (element instanceof IJob) {
			return LocationType.JOB;
		}
		if (element instanceof IActionDefinition) {
			return LocationType.OPERATION_MODULE;
		}
		if (element instanceof IParameterFlow) {
			return LocationType.LINK;
		}
		return null;
	}

	/** The owner's figures are ordered by the layer as created. */
	public int getBookmarkIndex() {
		return 0;
	}

	/**
	 * The border figure covers the owner's bounds; a bullet takes its place in the row above the
	 * owner's top left corner, after the bullets with information that come before it.
	 */
	public void relocateBookmarkFigure(AbstractMFBookmarkLayer.AbstractMFBookmarkFigure bookmarkFigure,
			MFScrollingGraphicalViewer viewer) {
		Rectangle owner = fOwnerFigure.getBounds().getCopy();
		if (fOwnerFigure instanceof Connection && ((Connection) fOwnerFigure).getPoints().size() > 0
				&& !(bookmarkFigure instanceof WebMLDebugLocationBorderFigure)) {
			// a flow's bounds also hold its labels: its bullets stand at the middle of its line
			owner = new Rectangle(((Connection) fOwnerFigure).getPoints().getMidpoint(), new Dimension());
		}
		fOwnerFigure.translateToAbsolute(owner);
		if (bookmarkFigure.getParent() != null) {
			bookmarkFigure.getParent().translateToRelative(owner);
		}
		if (bookmarkFigure instanceof WebMLDebugLocationBorderFigure) {
			bookmarkFigure.setBounds(owner);
			return;
		}
		Dimension size = bookmarkFigure.getPreferredSize();
		int x = owner.x;
		if (bookmarkFigure instanceof WebMLDebugLocationFigure && bookmarkFigure.getParent() != null) {
			int index = ((WebMLDebugLocationFigure) bookmarkFigure).index;
			for (Object sibling : bookmarkFigure.getParent().getChildren()) {
				if (sibling instanceof WebMLDebugLocationFigure && sibling != bookmarkFigure
						&& ((WebMLDebugLocationFigure) sibling).getBookmarkFigureManager() == bookmarkFigure.getBookmarkFigureManager()
						&& ((WebMLDebugLocationFigure) sibling).index < index) {
					x += ((IFigure) sibling).getBounds().width;
				}
			}
		}
		bookmarkFigure.setBounds(new Rectangle(x, owner.y - size.height, size.width, size.height));
	}
}
