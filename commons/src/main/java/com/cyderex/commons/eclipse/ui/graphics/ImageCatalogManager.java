/*
 * Hands out one IImageCatalog per manager, backed by a JFace ImageRegistry. The catalog is
 * replaced when the display it was made on has been disposed. Every access to the catalog field
 * and to a registry goes through synchronized methods.
 */
package com.cyderex.commons.eclipse.ui.graphics;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

import com.cyderex.commons.eclipse.ui.widgets.Displays;

/**
 * Creates an image catalog on first use, on the display of that moment. With disposeWithDisplay
 * the catalog's images are disposed when the display is; otherwise only by {@link #dispose()}.
 */
public class ImageCatalogManager {

	private final boolean disposeWithDisplay;
	private Catalog catalog;

	public ImageCatalogManager(boolean disposeWithDisplay) {
		this.disposeWithDisplay = disposeWithDisplay;
	}

	public synchronized IImageCatalog get() {
		// A catalog whose display is gone is dropped, and a new one is made on the display current
		// at this call.
		if (catalog == null || catalog.display.isDisposed()) {
			catalog = new Catalog(Displays.getDisplay(), disposeWithDisplay);
		}
		return catalog;
	}

	public synchronized void dispose() {
		if (catalog != null) {
			// Disposing the registry disposes the images it created. Clearing the field makes the
			// next get() build a new catalog.
			catalog.registry.dispose();
			catalog = null;
		}
	}

	private static final class Catalog implements IImageCatalog {
		private final Display display;
		private final ImageRegistry registry;

		Catalog(Display display, boolean disposeWithDisplay) {
			this.display = display;
			// With disposeWithDisplay, the registry is bound to the catalog's display.
			this.registry = disposeWithDisplay ? new ImageRegistry(display) : new ImageRegistry();
		}

		public synchronized Image get(String key) {
			return registry.get(key);
		}

		public synchronized ImageDescriptor getDescriptor(String key) {
			return registry.getDescriptor(key);
		}

		public synchronized void put(String key, ImageDescriptor descriptor) {
			// ImageRegistry.put refuses a key that is already present. Removing first also
			// disposes any image made from the old descriptor.
			registry.remove(key);
			registry.put(key, descriptor);
		}

		public synchronized void remove(String key) {
			registry.remove(key);
		}
	}
}
