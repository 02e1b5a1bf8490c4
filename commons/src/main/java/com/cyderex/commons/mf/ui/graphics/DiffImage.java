package com.cyderex.commons.mf.ui.graphics;

import org.eclipse.jface.resource.CompositeImageDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;

/**
 * An image with a status mark beside it (on its left or its right), as in the comparison trees:
 * the result is as wide as both and as high as the taller one, at least the given height.
 */
public class DiffImage extends CompositeImageDescriptor {

	private final ImageData base;

	private final ImageData status;

	private final int height;

	private final boolean statusOnLeft;

	public DiffImage(Image image, ImageDescriptor statusDescriptor, int height, boolean statusOnLeft) {
		this.base = image == null ? null : image.getImageData();
		this.status = statusDescriptor == null ? null : statusDescriptor.getImageData(100);
		this.height = height;
		this.statusOnLeft = statusOnLeft;
	}

	private int width(ImageData data) {
		return data == null ? 0 : data.width;
	}

	@Override
	protected void drawCompositeImage(int width, int h) {
		int x = 0;
		if (statusOnLeft && status != null) {
			drawImage(status, 0, (h - status.height) / 2);
			x = status.width;
		}
		if (base != null) {
			drawImage(base, x, (h - base.height) / 2);
			x += base.width;
		}
		if (!statusOnLeft && status != null) {
			drawImage(status, x, (h - status.height) / 2);
		}
	}

	@Override
	protected Point getSize() {
		int h = Math.max(height, Math.max(base == null ? 0 : base.height, status == null ? 0 : status.height));
		return new Point(width(base) + width(status), h);
	}
}
