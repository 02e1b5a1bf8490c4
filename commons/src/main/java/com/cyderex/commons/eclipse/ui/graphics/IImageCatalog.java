package com.cyderex.commons.eclipse.ui.graphics;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

/** Images kept by key; the catalog owns (and disposes) the images it creates. */
public interface IImageCatalog {

	/** The image for the key, created on first use; null when the key is unknown. */
	Image get(String key);

	ImageDescriptor getDescriptor(String key);

	void put(String key, ImageDescriptor descriptor);

	/** Forgets the key and disposes its image, if one was made. */
	void remove(String key);
}
