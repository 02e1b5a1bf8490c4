/*
 * Landmark status property item set up by the parent class from the LANDMARK descriptor.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.ide.core.operations.AbstractWebMLElementClipboardHandler;

public final class LandmarkStatusPropertyItem extends AbstractLandmarkStatusPropertyItem {

	public LandmarkStatusPropertyItem(int externalEditorsCount) {
		
		super(AbstractWebMLElementClipboardHandler.LANDMARK, externalEditorsCount);
	}
}
