/*
 * Presents one custom-location node as a clickable location part over cells, with the node's
 * owner-group type deciding how it looks and reacts. That type is read once in the constructor,
 * and the mouse, background and tooltip methods all branch on the cached value. The name comes
 * from the wrapped grid container through the shared label provider, falling back to the node's
 * own label. Icon, status, position and owning page are read straight from the node on each call.
 */
package com.cyderex.ide.ui.grid.grsys.views;

import com.google.common.base.Preconditions;
import com.cyderex.ide.core.WRCoreDebug;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IGridContainer;
import com.cyderex.ide.ui.grid.grsys.editparts.GrSysCustomLocationNode;
import com.cyderex.ide.ui.grid.grsys.editparts.GrSysCustomLocationNode.GrSysCustomLocationsGroup.Type;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.model.query.layout.LocationInfo.IdePosition;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

public abstract class AbstractCustomLocationPart extends
		AbstractGridContainerLocationPart<ICell> {

	/**
	 * One grey shared by every instance, marking locations that are inherited from a master page
	 * or toolbar rather than placed here.
	 */
	static final Color ALREADY_USED_CUSTOM_LOCATION_BG_COLOR = new Color(null,
			240, 240, 240);

	protected final GrSysCustomLocationNode fCustomLocationNode;
	protected final Type fOwnerGroupType;

	AbstractCustomLocationPart(GrSysCustomLocationNode customLocationNode,
			GridContainerLocationsPart locationsPart) {
		super(locationsPart);
		this.fCustomLocationNode = Preconditions.checkNotNull(customLocationNode);
		// Cached once, so the group type the part was built with fixes its behaviour for the
		// part's whole life.
		this.fOwnerGroupType = fCustomLocationNode.getOwnerGroup().type;
	}

	@Override
	protected final boolean isEnabledMouseDownListener() {
		// Locations that only exist in the master page get no mouse-down handling at all; every
		// other group type keeps it.
		return (Type.PLACED_ONLY_IN_MASTER_PAGE != fOwnerGroupType);
	}

	@Override
	protected final Color getBackgroundColor() {
		if (Type.PLACED_ONLY_IN_MASTER_PAGE == fOwnerGroupType
				|| Type.PLACED_ONLY_IN_TOOLBAR == fOwnerGroupType) {
			return ALREADY_USED_CUSTOM_LOCATION_BG_COLOR;
		}
		// With the debug flag on, unplaced locations are highlighted dark green; with it off they
		// fall through to the inherited colour.
		if (WRCoreDebug.ISSUE_4917.isEnabled()
				&& Type.NOT_PLACED == fOwnerGroupType) {
			return ColorConstants.darkGreen;
		}
		return super.getBackgroundColor();
	}

	public final IdePosition getIdePosition() {
		return fCustomLocationNode.idePosition;
	}

	public final IGenericPanelLike getOwnerPage() {
		return fCustomLocationNode.page;
	}

	public final IGridContainer getGridContainer() {
		return fCustomLocationNode.getWrappingCustomLocation();
	}

	@Override
	protected final String getName() {
		// A wrapped grid container takes priority for the name; the node label is used only when
		// there is none.
		if (getGridContainer() != null) {
			return WebMLElementLabelProvider.INSTANCE.getText(getGridContainer());
		}
		return fCustomLocationNode.getLabel();
	}

	@Override
	protected final Image getIcon() {
		return fCustomLocationNode.getImage();
	}

	@Override
	protected final String getToolTipText() {
		if (Type.PLACED_ONLY_IN_MASTER_PAGE == fOwnerGroupType) {
			return "Inherited from master container";
		} else if (Type.PLACED_ONLY_IN_TOOLBAR == fOwnerGroupType) {
			return "Inherited from toolbar";
		}
		// Locally placed and unplaced locations have no tooltip.
		return null;
	}

	@Override
	protected final IStatus getStatus() {
		return fCustomLocationNode.getStatus();
	}

	protected final void doDispose() {
	}

	public final String getNotPlacedCustomLocationName() {
		return fCustomLocationNode.name;
	}

}
