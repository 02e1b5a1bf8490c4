package com.cyderex.ide.xsd.ui;

import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.graphics.DiffImage;
import com.cyderex.ide.xsd.ui.model.Attribute;
import com.cyderex.ide.xsd.ui.model.EntityPackage;
import com.cyderex.ide.xsd.ui.model.SyncNode;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;

/**
 * This class contains a list of icons used in the user interface
 */
public final class XsdImages {
	
	/**
	 * A collection of known image keys
	 */
	public enum Key implements MFImages.ImageKey {
		ATTRIBUTE,
		COLLAPSE_ALL,
		ENTITIES,
		ENTITY,
		EXPAND_ALL,
		FIELD,
		IMPORT,
		IMPORT_ALL,
		IN_ARROW_OVR,
		INOUT_ARROW_OVR,
		KEY_ATTR,
		MULTI_SELECTION_FIELD,
		PACKAGE,
		PROPERTY,
		REL,
		RELATIONSHIPS,
		SELECTION_FIELD,
		SUB_ENTITY,
		SERVICE_OPERATION,
		SERVICE_PORT,
		XSD,
		XSD_ANNOTATION,
		XSD_COMPLEX_TYPE,
		XSD_ELEMENT,
		XSD_EXTENSION,
		XSD_SIMPLE_TYPE,
		XSD_SYNC_WIZBAN
	}
	
	/**
	 * Retrieves the image corresponding to the given key.
	 * 
	 * @param key an image key
	 * @return an image, or null in case the given key does not exist
	 */
	public final static Image get(Key key) {
		// The registry is keyed by the enum constant's name.
		return XsdUIPlugin.getDefault().getImageRegistry().get(key.toString());
	}
	
	/**
	 * Retrieves the image descriptor corresponding to the given key.
	 * 
	 * @param key an image key
	 * @return an image descriptor, or null in case the given key does not exist
	 */
	public final static ImageDescriptor getDescriptor(Key key) {
		return XsdUIPlugin.getDefault().getImageRegistry().getDescriptor(key.toString());
	}
	
	/**
	 * Creates a diff image for a {@link SyncNode} object
	 * 
	 * @param node a {@link SyncNode} object
	 * @return a diff image for a node
	 */
	public static Image getDiffImage(SyncNode node) {
		// Each type/status combination is built once and kept in the plugin's image registry,
		// which owns and disposes the image.
		String key = getImageCacheKey(node).toUpperCase();
		ImageRegistry imageRegistry = XsdUIPlugin.getDefault().getImageRegistry();
		Image image = imageRegistry.get(key);
		// ImageRegistry.put fails for a key that is already present, so the image is stored only
		// after the lookup comes back empty.
		if(image == null) {
			ImageDescriptor statusImage = null;
			// IN gets the in-arrow overlay. INOUT gets the inout-arrow overlay except on an
			// EntityPackage. Any other status gets no overlay.
			if(Status.IN == node.getStatus()) {
				statusImage = XsdImages.getDescriptor(Key.IN_ARROW_OVR);
			} else if(Status.INOUT == node.getStatus() && !(node instanceof EntityPackage)) {
				statusImage = XsdImages.getDescriptor(Key.INOUT_ARROW_OVR);
			}
			boolean onleft = (node.getStatus() == Status.IN || node.getStatus()== Status.INOUT);
			image = new DiffImage(
				node.getModelImage(), statusImage, 22, onleft
			).createImage();
			imageRegistry.put(key, image);
		}
		return image;
	}
	
	private static String getImageCacheKey(SyncNode node) {
		String type = node.getType();
		// A null status adds nothing. For example, type "Attribute" with status text "IN" gives
		// "ATTRIBUTEIN".
		String key = type.concat((node.getStatus() != null? node.getStatus().toString() : ""));
		if (node instanceof Attribute && ((Attribute) node).isKey()) {
			// Key attributes get their own prefix, e.g. "KEYATTRIBUTEIN", so they cache a separate
			// image.
			key = "KEY".concat(key);
		}
		return key.toUpperCase();
	}

}
