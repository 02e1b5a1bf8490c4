/*
 * Turns an image provider, up to four corner overlays and a disabled flag into an image or a
 * descriptor held in a JFace ImageRegistry. Both public pairs go through ensure, which builds a
 * string key from the inputs, creates and stores the descriptor only when that key is absent, and
 * returns the key for the registry lookup. The base descriptor comes from the provider's custom
 * builder or, failing that, from a path resolved against the bundle of the provider's class.
 */
package com.cyderex.commons.mf.ui;

import java.net.URL;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

import com.cyderex.commons.eclipse.ui.graphics.IImageProvider;

/**
 * Lookups of image providers in a registry. The registry key is made of the provider's class and
 * name, the overlays and the disabled flag, so each variant is created once and owned by the
 * registry.
 */
public final class MFImageProviders {

	private MFImageProviders() {
	}

	public static Image getImage(ImageRegistry registry, IMFImageProvider provider, boolean disabled) {
		return getImage(registry, provider, null, null, null, null, disabled);
	}

	public static ImageDescriptor getImageDescriptor(ImageRegistry registry, IMFImageProvider provider, boolean disabled) {
		return getImageDescriptor(registry, provider, null, null, null, null, disabled);
	}

	public static Image getImage(ImageRegistry registry, IMFImageProvider provider, IImageProvider topLeft,
			IImageProvider topRight, IImageProvider bottomRight, IImageProvider bottomLeft, boolean disabled) {
		String key = ensure(registry, provider, topLeft, topRight, bottomRight, bottomLeft, disabled);
		return registry.get(key);
	}

	public static ImageDescriptor getImageDescriptor(ImageRegistry registry, IMFImageProvider provider,
			IImageProvider topLeft, IImageProvider topRight, IImageProvider bottomRight, IImageProvider bottomLeft,
			boolean disabled) {
		String key = ensure(registry, provider, topLeft, topRight, bottomRight, bottomLeft, disabled);
		return registry.getDescriptor(key);
	}

	/**
	 * Class name plus toString, e.g. "com.cyderex.commons.mf.ui.MFImages#BLANK" for that enum
	 * constant; "-" marks an empty corner.
	 */
	private static String key(IImageProvider provider) {
		return provider == null ? "-" : provider.getClass().getName() + "#" + provider;
	}

	private static String ensure(ImageRegistry registry, IMFImageProvider provider, IImageProvider topLeft,
			IImageProvider topRight, IImageProvider bottomRight, IImageProvider bottomLeft, boolean disabled) {
		// For BLANK with no overlays and not disabled, the key is
		// "com.cyderex.commons.mf.ui.MFImages#BLANK|-|-|-|-|false"; a change in any corner or in
		// the flag gives another entry.
		String key = key(provider) + "|" + key(topLeft) + "|" + key(topRight) + "|" + key(bottomRight) + "|"
				+ key(bottomLeft) + "|" + disabled;
		// ImageRegistry.put rejects a key already in use, so each variant is put only the first
		// time it is asked for.
		if (registry.getDescriptor(key) == null) {
			ImageDescriptor descriptor = baseDescriptor(provider);
			if (topLeft != null || topRight != null || bottomRight != null || bottomLeft != null) {
				// DecorationOverlayIcon order: top-left, top-right, bottom-left, bottom-right
				ImageDescriptor[] overlays = new ImageDescriptor[] { descriptorOf(topLeft), descriptorOf(topRight),
						descriptorOf(bottomLeft), descriptorOf(bottomRight) };
				// The plain image is stored under its own key and shared by every overlay variant
				// of that provider; the overlay icon is drawn over that registry-owned Image.
				String baseKey = key(provider) + "|base";
				if (registry.getDescriptor(baseKey) == null) {
					registry.put(baseKey, descriptor);
				}
				descriptor = new DecorationOverlayIcon(registry.get(baseKey), overlays);
			}
			// Greying comes after the overlays are added, so the overlays are greyed along with
			// the base.
			if (disabled) {
				descriptor = ImageDescriptor.createWithFlags(descriptor, SWT.IMAGE_DISABLE);
			}
			registry.put(key, descriptor);
		}
		return key;
	}

	private static ImageDescriptor descriptorOf(IImageProvider provider) {
		return provider == null ? null : provider.getDescriptor();
	}

	/** The provider's own image: its custom builder, else its path in the bundle of its class. */
	static ImageDescriptor baseDescriptor(IMFImageProvider provider) {
		if (provider.getCustomImageDescriptorBuilder() != null) {
			return provider.getCustomImageDescriptorBuilder().get();
		}
		return fromPath(provider.getClass(), provider.getPath());
	}

	static ImageDescriptor fromPath(Class<?> owner, String path) {
		URL url = null;
		// Looks in the bundle of the owner class first, then in its class loader (null for
		// bootstrap classes); if neither finds the path, JFace's missing-image descriptor is
		// returned instead of null.
		Bundle bundle = FrameworkUtil.getBundle(owner);
		if (bundle != null) {
			url = bundle.getEntry(path);
		}
		if (url == null && owner.getClassLoader() != null) {
			url = owner.getClassLoader().getResource(path);
		}
		return url == null ? ImageDescriptor.getMissingImageDescriptor() : ImageDescriptor.createFromURL(url);
	}
}
