package com.cyderex.commons.eclipse.ui.graphics;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

/**
 * Supplies one image, plain, disabled or decorated. Overlay providers come clockwise from the top
 * left corner: top-left, top-right, bottom-right, bottom-left; null leaves a corner empty.
 * Images are owned by the provider's registry: callers never dispose them.
 */
public interface IImageProvider {

	Image get();

	ImageDescriptor getDescriptor();

	Image get(IImageProvider topLeftOverlayProvider, IImageProvider topRightOverlayProvider,
			IImageProvider bottomRightOverlayProvider, IImageProvider bottomLeftOverlayProvider);

	ImageDescriptor getDescriptor(IImageProvider topLeftOverlayProvider, IImageProvider topRightOverlayProvider,
			IImageProvider bottomRightOverlayProvider, IImageProvider bottomLeftOverlayProvider);

	ImageDescriptor getDisabledDescriptor();
}
