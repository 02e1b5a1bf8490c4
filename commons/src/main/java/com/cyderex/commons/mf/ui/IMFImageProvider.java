package com.cyderex.commons.mf.ui;

import com.cyderex.commons.eclipse.ui.graphics.IImageProvider;

/**
 * An image of a catalog enum: loaded from a path inside the bundle of the implementing class, or
 * built by a custom descriptor builder (exactly one of the two is non-null).
 */
public interface IMFImageProvider extends IImageProvider {

	String getPath();

	IMFCustomImageDescriptorBuilder getCustomImageDescriptorBuilder();
}
