package com.cyderex.commons.eclipse.ui.graphics;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.Supplier;

import org.eclipse.jface.resource.CompositeImageDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;

import com.google.common.io.ByteSource;

public class Images {

	protected Images() {
	}

	/**
	 * Puts an icon of an {@link IImageProvider} into the registry once, drawn over by overlays
	 * (clockwise from the top-left corner, null for none) and/or disabled, and returns its key;
	 * base makes the plain icon's descriptor the first time it is needed.
	 */
	public static String register(ImageRegistry registry, IImageProvider image, Supplier<ImageDescriptor> base,
			boolean disabled, IImageProvider tl, IImageProvider tr, IImageProvider br, IImageProvider bl) {
		String key = key(image) + (disabled ? "/dis" : "") + '/' + key(tl) + '/' + key(tr) + '/' + key(br) + '/' + key(bl);
		synchronized (registry) {
			if (registry.getDescriptor(key) == null) {
				ImageDescriptor desc = base.get();
				if (tl != null || tr != null || br != null || bl != null) {
					desc = newOverlayDescriptor(desc, descriptor(tl), descriptor(tr), descriptor(br), descriptor(bl));
				}
				if (disabled) {
					desc = newDisabledDescriptor(desc);
				}
				registry.put(key, desc);
			}
		}
		return key;
	}

	private static ImageDescriptor descriptor(IImageProvider provider) {
		return provider != null ? provider.getDescriptor() : null;
	}

	private static String key(IImageProvider provider) {
		return provider == null ? "" : provider.getClass().getName() + '#' + provider;
	}

	/** Reads an image from the bytes; the caller owns (and disposes) the result. */
	public static Image loadImage(ByteSource source, Device device) throws IOException {
		try (InputStream in = source.openBufferedStream()) {
			return new Image(device, new ImageData(in));
		}
	}

	public static ImageDescriptor newDisabledDescriptor(ImageDescriptor descriptor) {
		return ImageDescriptor.createWithFlags(descriptor, SWT.IMAGE_DISABLE);
	}

	/** The image scaled to width x height. */
	public static ImageDescriptor newResizedDescriptor(final ImageDescriptor descriptor, final int width, final int height) {
		return ImageDescriptor.createFromImageDataProvider(zoom -> {
			ImageData data = descriptor.getImageData(zoom);
			return data != null ? data.scaledTo(width * zoom / 100, height * zoom / 100) : null;
		});
	}

	/** The image, unscaled, centred on a transparent canvas of width x height. */
	public static ImageDescriptor newExpandedDescriptor(final ImageDescriptor descriptor, final int width, final int height) {
		return new CompositeImageDescriptor() {
			@Override
			protected void drawCompositeImage(int w, int h) {
				CachedImageDataProvider provider = createCachedImageDataProvider(descriptor);
				drawImage(provider, (w - provider.getWidth()) / 2, (h - provider.getHeight()) / 2);
			}

			@Override
			protected Point getSize() {
				return new Point(width, height);
			}
		};
	}

	/**
	 * The base decorated with up to four overlays (null for none), clockwise from the top left
	 * corner. The result has the size of the base.
	 */
	public static ImageDescriptor newOverlayDescriptor(final ImageDescriptor base, final ImageDescriptor topLeft,
			final ImageDescriptor topRight, final ImageDescriptor bottomRight, final ImageDescriptor bottomLeft) {
		return new OverlayDescriptor(base, new ImageDescriptor[] { topLeft, topRight, bottomRight, bottomLeft });
	}

	private static final class OverlayDescriptor extends CompositeImageDescriptor {
		private final ImageDescriptor base;
		private final ImageDescriptor[] overlays;
		private Point size;

		OverlayDescriptor(ImageDescriptor base, ImageDescriptor[] overlays) {
			this.base = base;
			this.overlays = overlays;
		}

		@Override
		protected void drawCompositeImage(int width, int height) {
			CachedImageDataProvider baseProvider = createCachedImageDataProvider(base);
			drawImage(baseProvider, 0, 0);
			for (int i = 0; i < overlays.length; i++) {
				if (overlays[i] == null) {
					continue;
				}
				CachedImageDataProvider p = createCachedImageDataProvider(overlays[i]);
				int x = i == 1 || i == 2 ? width - p.getWidth() : 0;
				int y = i >= 2 ? height - p.getHeight() : 0;
				drawImage(p, x, y);
			}
		}

		@Override
		protected Point getSize() {
			if (size == null) {
				ImageData data = base.getImageData(100);
				size = data != null ? new Point(data.width, data.height) : new Point(16, 16);
			}
			return size;
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof OverlayDescriptor && ((OverlayDescriptor) obj).base.equals(base)
					&& java.util.Arrays.equals(((OverlayDescriptor) obj).overlays, overlays);
		}

		@Override
		public int hashCode() {
			return base.hashCode() * 31 + java.util.Arrays.hashCode(overlays);
		}
	}
}
