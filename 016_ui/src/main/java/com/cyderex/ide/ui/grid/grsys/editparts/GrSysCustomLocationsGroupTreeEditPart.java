/*
 * Shows one group of custom location nodes as a tree item whose children are the group's nodes,
 * with the group's label and image and no way to delete the group.
 */
package com.cyderex.ide.ui.grid.grsys.editparts;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.ui.editpolicies.DefaultTreeContainerEditPolicy;

import java.util.List;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.ComponentEditPolicy;
import org.eclipse.gef.requests.GroupRequest;
import org.eclipse.swt.widgets.Tree;

public final class GrSysCustomLocationsGroupTreeEditPart
		extends AbstractGrSysCustomTreeEditPart {
	private final GrSysCustomLocationNode.GrSysCustomLocationsGroup group;

	public GrSysCustomLocationsGroupTreeEditPart(GrSysCustomLocationNode.GrSysCustomLocationsGroup group) {
		this.group = group;
		Preconditions.checkNotNull(this.group);
	}

	@Override
	protected void createEditPolicies() {
		super.createEditPolicies();
		installEditPolicy("TreeContainerEditPolicy",
				new DefaultTreeContainerEditPolicy(null));
		// Returning no command for delete requests means a group can never be deleted.
		installEditPolicy("ComponentEditPolicy", new ComponentEditPolicy() {
			protected Command createDeleteCommand(GroupRequest deleteRequest) {
				return null;
			}
		});
	}

	@Override
	protected List<?> getModelChildren() {
		// The group's list cannot be modified, so the tree cannot change it through this list.
		return group.nodes;
	}

	@Override
	public final void refreshVisuals() {
		// The root Tree widget gets no text or image.
		if (getWidget() instanceof Tree) {
			return;
		}
		setWidgetText(group.getLabel());
		setWidgetImage(group.getImage());
	}
}
