/*
 * Supplies the synchronization tree's icons from the plugin's shared image registry. Plain icons
 * are looked up by Key name, while node icons are composed on demand by laying a direction arrow,
 * and optionally an error or warning marker, over the node's own image. Each composite is built
 * once per cache key, which is derived from node type, status, key or derived flag and
 * subclassing. It is then stored in the same registry, so later calls for an equal node reuse it.
 */
package com.cyderex.ide.ui.dbsync;

import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.graphics.DiffImage;
import com.cyderex.ide.ui.dbsync.model.Attribute;
import com.cyderex.ide.ui.dbsync.model.Entity;
import com.cyderex.ide.ui.dbsync.model.KeyAttribute;
import com.cyderex.ide.ui.dbsync.model.SyncNode;

import org.apache.commons.lang.ObjectUtils;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;

public final class DBSyncImages {
	public enum Key implements MFImages.ImageKey {
		ATTRIBUTE,
		COLLAPSE_ALL,
		DATA_SERVICES_MAPPING,
		DB_SYNC_WIZBAN,
		DER_ATTRIBUTE,
		DER_ENTITY,
		DER_REL,
		ENTITY,
		ENTITIES,
		ERROR_OVR,
		EXPAND_ALL,
		EXPORT_ALL,
		FK,
		FKCOL,
		GEN_SQL_WIZBAN,
		IGNORE_INDEXES,
		IGNORE_FKS,
		IMPORT_ALL,
		IN_ARROW_OVR,
		INCOMING_FILTER,
		INDEX,
		JOB_STORE_MAPPING,
		KEY_ATTR,
		NO_FILTER,
		OUT_ARROW_OVR,
		OUTGOING_FILTER,
		PKCOL,
		REL,
		RELATIONSHIPS,
		RELTABLE,
		SUB_ENTITY,
		VIEW,
		WARN_OVR,
		;
	}

	/**
	 * Returns the registry image whose name is the key's enum name; each Key constant is
	 * registered in DBSyncPlugin.initializeImageRegistry.
	 */
	public static final Image get(final Key key) {
		return DBSyncPlugin.getDefault().getImageRegistry().get(key.toString());
	}

	public static final ImageDescriptor getDescriptor(final Key key) {
		return DBSyncPlugin.getDefault().getImageRegistry().getDescriptor(key.toString());
	}
	
	/**
	 * Gets an image representing the status of the given node. 
	 * The image is constructed by applying an arrow overlay on the node image;
	 * created images are cached in the plugin image registry.
	 */
	public static Image getDiffImage(SyncNode node) {
		String key = getImageCacheKey(node);
		key = key.toUpperCase();
		
		ImageRegistry imageRegistry = DBSyncPlugin.getDefault().getImageRegistry();
		// A hit returns the image built by an earlier call, so each key is composed once and put
		// is only reached for a key not yet in the registry.
		Image image = imageRegistry.get(key);
		if ( image != null ) {
			return image;
		}
		
		// Only IN and OUT get an arrow; INOUT, NONE or a null status leave the overlay descriptor
		// null.
		ImageDescriptor statusImage = null;
		if ( Constants.Status.IN == node.getStatus() ) {
			statusImage = DBSyncImages.getDescriptor(Key.IN_ARROW_OVR);
		} else if ( Constants.Status.OUT == node.getStatus() ) {
			statusImage = DBSyncImages.getDescriptor(Key.OUT_ARROW_OVR);
		}
		
		// The side flag passed to DiffImage is true only for IN.
		boolean onleft = (node.getStatus() == Constants.Status.IN);
		image = new DiffImage(node.getImage(), statusImage, 22, onleft).createImage();
		imageRegistry.put(key, image);
		return image;
	}
	
	/**
	 * Adds an error marker (isError true) or a warning marker on top of the node's arrow image;
	 * the lowercase "true"/"false" suffix keeps both variants apart from each other and from the
	 * plain diff image, e.g. KEYATTRIBUTEIN becomes KEYATTRIBUTEINtrue.
	 */
	public static Image getProblemDiffImage(SyncNode node, boolean isError) {
		String key = getImageCacheKey(node);
		key = key.toUpperCase();
		key += Boolean.toString(isError);
		ImageRegistry imageRegistry = DBSyncPlugin.getDefault().getImageRegistry();
		Image image = imageRegistry.get(key);
		if ( image != null ) {
			return image;
		}
		
		// Reuses the arrow image as the base, creating and caching it first if needed.
		Image baseImage = getDiffImage(node);
		ImageDescriptor ovrImage = null;
		if (isError)
			ovrImage = DBSyncImages.getDescriptor(Key.ERROR_OVR); 
		else
			ovrImage = DBSyncImages.getDescriptor(Key.WARN_OVR);
		image = new DiffImage(baseImage, ovrImage, 22, true).createImage();
		imageRegistry.put(key, image);
		
		return image;
	}

	/**
	 * Appends the status text to the type, with a null status adding nothing through
	 * ObjectUtils.toString. Key attributes get a KEY prefix, otherwise derived nodes get DER, and
	 * entities with a generalization also get SUB in front. Example: a key attribute of type
	 * "attribute" with status OUT gives attributeOUT, then KEYattributeOUT, returned as
	 * KEYATTRIBUTEOUT.
	 */
	private static String getImageCacheKey(SyncNode node) {
		final String type = node.getType();
		String key = type.concat(ObjectUtils.toString(node.getStatus()));
		
		if ( (node instanceof KeyAttribute) || ((node instanceof Attribute) && ((Attribute)node).isKey()) ) {
			key = "KEY" + key;
		} else if ( SyncNode.isDerived(node) ) {
			key = "DER" + key;
		}
		
		if ( (node instanceof Entity) && (((Entity)node).getGeneralization() != null) ) {
			key = "SUB".concat(key);
		}

		return key.toUpperCase();
	}
	
}
