/*
 * Landmark status property item whose attribute is fully set by the parent class from the
 * LANDMARK_CONTRIBUTOR descriptor.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.ide.core.operations.AbstractWebMLElementClipboardHandler;

public final class LandmarkContributorStatusPropertyItem extends AbstractLandmarkStatusPropertyItem {

	public LandmarkContributorStatusPropertyItem(int externalEditorsCount) {
		
		super(AbstractWebMLElementClipboardHandler.LANDMARK_CONTRIBUTOR, externalEditorsCount);
	}
}
