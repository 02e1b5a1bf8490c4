package com.cyderex.commons.startup;

import java.util.EnumMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/** Images of the startup plug-in, taken from the platform's browser icons. */
public final class WRUIStartupImages {

	public enum Key {
		REFRESH("icons/clcl16/nav_refresh.png"), START("icons/clcl16/nav_go.png");

		final String path;

		Key(String path) {
			this.path = path;
		}
	}

	private static final Map<Key, Image> IMAGES = new EnumMap<Key, Image>(Key.class);

	private WRUIStartupImages() {
	}

	/** The image, made once; null when the icon can't be found. */
	public static synchronized Image get(Key key) {
		Image image = IMAGES.get(key);
		if (image == null) {
			ImageDescriptor descriptor = AbstractUIPlugin.imageDescriptorFromPlugin("org.eclipse.ui.browser", key.path);
			if (descriptor == null) {
				return null;
			}
			image = descriptor.createImage(false);
			IMAGES.put(key, image);
		}
		return image;
	}
}
