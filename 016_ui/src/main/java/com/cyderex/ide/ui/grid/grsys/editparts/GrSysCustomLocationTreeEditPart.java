/*
 * Shows one custom location node as a tree item. Only nodes placed locally list children, which
 * are the outline children of the single grid inside the wrapped location; the item's colour shows
 * the node's status and placement.
 */
package com.cyderex.ide.ui.grid.grsys.editparts;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.cyderex.commons.mf.ui.editors.IMFTreeNodeConfig;
import com.cyderex.commons.mf.ui.editpolicies.DefaultComponentEditPolicy;
import com.cyderex.commons.mf.ui.editpolicies.DefaultTreeContainerEditPolicy;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.IGrid;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public final class GrSysCustomLocationTreeEditPart
		extends AbstractGrSysCustomTreeEditPart {
	/**
	 * The node must already be in a group, since the constructor reads its owner group.
	 */
	public final GrSysCustomLocationNode node;

	private List<?> children;

	public GrSysCustomLocationTreeEditPart(GrSysCustomLocationNode node) {
		this.node = node;
		Preconditions.checkNotNull(this.node);
		// Nodes of the other groups get a fixed empty child list, so getModelChildren never
		// computes grid children for them.
		if (node
				.getOwnerGroup().type != GrSysCustomLocationNode.GrSysCustomLocationsGroup.Type.PLACED_LOCALLY) {
			this.children = Collections.emptyList();
		}
	}

	@Override
	protected void createEditPolicies() {
		super.createEditPolicies();
		installEditPolicy("TreeContainerEditPolicy",
				new DefaultTreeContainerEditPolicy(null));
		installEditPolicy("ComponentEditPolicy",
				new DefaultComponentEditPolicy());
	}

	/**
	 * The children are computed once and cached; any later change to the grid does not show until
	 * a new edit part is made.
	 */
	@Override
	protected List<?> getModelChildren() {
		if (children == null) {
			children = computeModelChildren();
			Preconditions.checkNotNull(children);
		}
		return children;
	}

	private List<?> computeModelChildren() {
		ICustomLocation wrappingCustomLocation = node
				.getWrappingCustomLocation();
		if (wrappingCustomLocation == null) {
			return Collections.emptyList();
		}
		IGrid grid = GridHelper.getSingleGrid(wrappingCustomLocation);
		if (grid == null) {
			return Collections.emptyList();
		}
		List<Object> list = Lists.newArrayList();
		// Reuses the factory's tree config for IGrid, so these children match what a grid item
		// itself shows.
		GrSysOutlineEditPartFactory editPartFactory = (GrSysOutlineEditPartFactory) getViewer()
				.getEditPartFactory();
		IMFTreeNodeConfig gridTreeNodeConfig = editPartFactory
				.getTreeNodeConfig(IGrid.class);
		list.addAll(gridTreeNodeConfig.getModelChildren(grid));
		return list;
	}

	@Override
	public final void refreshVisuals() {
		// The root Tree widget has no text or colour to set.
		if (getWidget() instanceof Tree) {
			return;
		}
		setWidgetText(node.getLabel());
		setWidgetImage(node.getImage());

		IStatus status = node.getStatus();
		// Red for any error status; grey for an unplaced node, or for an inherited-only node whose
		// name has ignoreMasterContainer set; black otherwise.
		Color fgColor = ColorConstants.black;
		if (status != null && !status.isOK()) {
			fgColor = ColorConstants.red;
		} else if (!node.isPlaced()) {
			fgColor = ColorConstants.gray;
		} else if (!node.isPlacedLocally() && node.isPlacedInMasterContainer()
				&& node.ignoreMasterContainer) {
			fgColor = ColorConstants.gray;
		} else if (!node.isPlacedLocally() && node.isPlacedInToolbar()
				&& node.ignoreMasterContainer) {
			fgColor = ColorConstants.gray;
		}

		((TreeItem) getWidget()).setForeground(fgColor);
	}
}
