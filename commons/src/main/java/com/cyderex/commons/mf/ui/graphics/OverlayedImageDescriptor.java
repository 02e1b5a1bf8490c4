/*
 * Composes an image of fixed size from a base image drawn unscaled at the origin, plus up to four
 * overlays placed in its corners. equals and hashCode compare the base, the overlays and the size,
 * so two descriptors built from equal parts are interchangeable.
 */
package com.cyderex.commons.mf.ui.graphics;

import org.eclipse.jface.resource.CompositeImageDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;

/**
 * An image drawn over by overlay images in its corners: overlays[0] top-left, [1] top-right,
 * [2] bottom-right, [3] bottom-left (null for none), at the given size.
 */
public class OverlayedImageDescriptor extends CompositeImageDescriptor {

	private final ImageDescriptor base;

	private final ImageDescriptor[] overlays;

	private final Point size;

	public OverlayedImageDescriptor(ImageDescriptor base, ImageDescriptor[] overlays, Point size) {
		this.base = base;
		// A null overlay array is treated as having no overlays.
		this.overlays = overlays == null ? new ImageDescriptor[0] : overlays;
		this.size = size;
	}

	@Override
	protected void drawCompositeImage(int width, int height) {
		// If the base is missing or gives no data, only the overlays are drawn.
		ImageData baseData = base == null ? null : base.getImageData(100);
		if (baseData != null) {
			drawImage(baseData, 0, 0);
		}
		// Only the first four entries are used; any entries beyond them are ignored.
		for (int i = 0; i < overlays.length && i < 4; i++) {
			ImageData data = overlays[i] == null ? null : overlays[i].getImageData(100);
			if (data == null) {
				continue;
			}
			// Right-hand corners are indices 1 and 2. For example, with width 16 and an overlay 7
			// wide at index 2, x = 9 and y = height minus the overlay's height.
			int x = i == 1 || i == 2 ? width - data.width : 0;
			int y = i == 2 || i == 3 ? height - data.height : 0;
			drawImage(data, x, y);
		}
	}

	@Override
	protected Point getSize() {
		// The size comes from the constructor, not from the base image, so a larger base is
		// clipped.
		return size;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof OverlayedImageDescriptor)) {
			return false;
		}
		OverlayedImageDescriptor other = (OverlayedImageDescriptor) obj;
		// Arrays.equals compares the overlays element by element with equals, in corner order.
		return java.util.Objects.equals(base, other.base) && java.util.Arrays.equals(overlays, other.overlays)
				&& size.equals(other.size);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(base, java.util.Arrays.hashCode(overlays), size);
	}
}
