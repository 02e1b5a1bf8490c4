package com.cyderex.commons.mf.ui.graphics;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;

/**
 * Images read from workspace files (custom component icons), scaled to a size and drawn over by
 * up to four corner overlays taken from a registry; each combination is made once and kept.
 */
public final class MFResizableImages {

	private static final String NO_OVERLAY = "."; //$NON-NLS-1$

	private MFResizableImages() {
	}

	/**
	 * @param workspaceFilePath the image file, as a workspace path
	 * @param ovrKeyNames the keys of the overlays in ovrImageReg, clockwise from the top-left corner,
	 *            "." for none; null for no overlay at all
	 * @return the image, or null when the file does not exist or is no image
	 */
	public static Image get(String workspaceFilePath, int width, int height, String[] ovrKeyNames,
			ImageRegistry ovrImageReg) {
		IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(workspaceFilePath));
		if (!file.exists()) {
			return null;
		}
		String key = MFResizableImages.class.getName() + ':' + workspaceFilePath + ':' + file.getModificationStamp()
				+ ':' + width + 'x' + height + ':' + Arrays.toString(ovrKeyNames);
		ImageRegistry registry = JFaceResources.getImageRegistry();
		Image image = registry.get(key);
		if (image != null) {
			return image;
		}
		ImageData data = ImageDescriptor.createFromURL(toURL(file)).getImageData(100);
		if (data == null) {
			return null;
		}
		if (data.width != width || data.height != height) {
			data = data.scaledTo(width, height);
		}
		ImageDescriptor[] overlays = new ImageDescriptor[4];
		for (int i = 0; ovrKeyNames != null && i < overlays.length && i < ovrKeyNames.length; i++) {
			if (ovrKeyNames[i] != null && !NO_OVERLAY.equals(ovrKeyNames[i])) {
				overlays[i] = ovrImageReg.getDescriptor(ovrKeyNames[i]);
			}
		}
		registry.put(key, new OverlayedImageDescriptor(ImageDescriptor.createFromImageData(data), overlays,
				new Point(width, height)));
		return registry.get(key);
	}

	private static URL toURL(IFile file) {
		try {
			return file.getLocationURI().toURL();
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
