/*
 * Tree presentation that marks elements holding a layout:LayoutParameter child, or a null element,
 * with a top-left parameter overlay on their usual icon. Overlaid images are cached per base image
 * in a static map shared by all callers.
 */
package com.cyderex.ide.ui.grid.std.views;

import com.google.common.collect.Maps;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.styles.StylesImages;
import com.cyderex.ide.ui.viewers.WebMLTreePresentation;

import java.util.Map;

import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.swt.graphics.Image;

public final class StdTreeGridPresentation extends WebMLTreePresentation {

	public static final StdTreeGridPresentation INSTANCE = new StdTreeGridPresentation();
	
	/**
	 * One entry per distinct base image; entries are never removed here.
	 */
	private static final Map<Image, Image> IMAGES = Maps.newHashMap();
	
	
	@Override
	public Image getImage(IMFElement modelElem) {
		Image baseImage = super.getImage(modelElem);
		
		if(modelElem == null || modelElem.selectSingleElement("layout:LayoutParameter") != null) {
			Image imgWithOvr = IMAGES.get(baseImage);
			if(imgWithOvr == null) {
				// Quadrant 0 is the top-left corner in JFace's IDecoration constants.
				imgWithOvr = new DecorationOverlayIcon(baseImage, StylesImages.getDescriptor(StylesImages.Key.PARAMETER_OVR), 0).createImage();
				IMAGES.put(baseImage, imgWithOvr);
			}
			return imgWithOvr;
		}
		return baseImage;
	}
	
}
