/*
 * Exposes three icons under the older package by mapping each constant to the commons CommonImage
 * constant of the same name, looked up with valueOf on every call. Each method forwards to that
 * constant, so images, descriptors and overlaid variants all come from the commons enum. A
 * constant here without a namesake there makes valueOf throw IllegalArgumentException when that
 * icon is first used.
 */
package com.cyderex.eclipse.ui.graphics;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

import com.cyderex.commons.eclipse.ui.graphics.IImageProvider;

/** The common icons under the package name that older parts import; each is the commons icon of the same name. */
public enum CommonImage implements IImageProvider {
	HALF_STAR,
	REFRESH_TOOL,
	STAR;

	private com.cyderex.commons.eclipse.ui.graphics.CommonImage image() {
		return com.cyderex.commons.eclipse.ui.graphics.CommonImage.valueOf(name());
	}

	public Image get() {
		return image().get();
	}

	public Image getDisabled() {
		return image().getDisabled();
	}

	public ImageDescriptor getDescriptor() {
		return image().getDescriptor();
	}

	public ImageDescriptor getDisabledDescriptor() {
		return image().getDisabledDescriptor();
	}

	/**
	 * The overlay providers are passed on in the same order: top left, top right, bottom right,
	 * bottom left.
	 */
	public Image get(IImageProvider topLeftOverlayProvider, IImageProvider topRightOverlayProvider,
			IImageProvider bottomRightOverlayProvider, IImageProvider bottomLeftOverlayProvider) {
		return image().get(topLeftOverlayProvider, topRightOverlayProvider, bottomRightOverlayProvider,
				bottomLeftOverlayProvider);
	}

	public ImageDescriptor getDescriptor(IImageProvider topLeftOverlayProvider, IImageProvider topRightOverlayProvider,
			IImageProvider bottomRightOverlayProvider, IImageProvider bottomLeftOverlayProvider) {
		return image().getDescriptor(topLeftOverlayProvider, topRightOverlayProvider, bottomRightOverlayProvider,
				bottomLeftOverlayProvider);
	}
}
