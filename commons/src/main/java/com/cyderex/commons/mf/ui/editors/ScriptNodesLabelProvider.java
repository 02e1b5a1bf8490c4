package com.cyderex.commons.mf.ui.editors;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Labels of the nodes of an XML descriptor (scripts, layouts...) shown in a tree: the image of a
 * node gets an error or warning mark when a problem marker of the file locates that node (its
 * path among the marker's LOCATIONS).
 */
public class ScriptNodesLabelProvider extends LabelProvider {

	public static final String LOCATIONS_ATTRIBUTE = "LOCATIONS";

	private final IFile file;

	private final Map<String, Image> decorated = new HashMap<String, Image>();

	public ScriptNodesLabelProvider(IFile file) {
		this.file = file;
	}

	public IFile getFile() {
		return file;
	}

	/** The worst severity of the problems located on the element, -1 without any. */
	protected int getSeverity(Element element) {
		if (file == null || !file.exists() || element == null) {
			return -1;
		}
		String path = element.getUniquePath();
		int severity = -1;
		try {
			for (IMarker marker : file.findMarkers(IMarker.PROBLEM, true, 0)) {
				String locations = marker.getAttribute(LOCATIONS_ATTRIBUTE, null);
				if (locations == null) {
					continue;
				}
				for (String location : locations.split("[|,\\s]+")) {
					if (location.equals(path) || location.equals(element.getPath())) {
						severity = Math.max(severity, marker.getAttribute(IMarker.SEVERITY, -1));
					}
				}
			}
		} catch (CoreException e) {
			return -1;
		}
		return severity;
	}

	/** The image with the mark of the element's worst problem (the image itself without problem). */
	public Image decorateWithProblemTicks(Image image, Element element) {
		int severity = getSeverity(element);
		if (image == null || (severity != IMarker.SEVERITY_ERROR && severity != IMarker.SEVERITY_WARNING)) {
			return image;
		}
		String key = System.identityHashCode(image) + "/" + severity;
		Image result = decorated.get(key);
		if (result == null) {
			ImageDescriptor overlay = PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(
					severity == IMarker.SEVERITY_ERROR ? ISharedImages.IMG_DEC_FIELD_ERROR
							: ISharedImages.IMG_DEC_FIELD_WARNING);
			result = new DecorationOverlayIcon(image, overlay, IDecoration.BOTTOM_LEFT).createImage();
			decorated.put(key, result);
		}
		return result;
	}

	@Override
	public void dispose() {
		for (Image image : decorated.values()) {
			image.dispose();
		}
		decorated.clear();
		super.dispose();
	}
}
