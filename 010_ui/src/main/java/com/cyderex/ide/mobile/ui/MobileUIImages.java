/*
 * Looks up plugin images by key name and builds composite icons for sync nodes that overlay a
 * status arrow on the node's mobile image. Each composite is cached in the plugin's image registry
 * under a key built from the node's type, status, key flag and operation.
 */
package com.cyderex.ide.mobile.ui;

import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.graphics.DiffImage;
import com.cyderex.ide.mobile.ui.model.Attribute;
import com.cyderex.ide.mobile.ui.model.DomainClassPackage;
import com.cyderex.ide.mobile.ui.model.SyncNode;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;

public final class MobileUIImages {

    /**
     * The name of each constant is the registry key used by get and getDescriptor.
     */
    public static enum Key implements MFImages.ImageKey {

        ATTRIBUTE,
        COLLAPSE_ALL,
        CLASSES,
        CLASS,
        DATA_SERVICES,
        EXPAND_ALL,
        IMPORT,
        IMPORT_ALL,
        IN_ARROW_OVR,
        INOUT_ARROW_OVR,
        KEY_ATTR,
        PACKAGE,
        PROPERTY,
        ASSOCIATION,
        ASSOCIATIONS,
        SUB_CLASS,
        MOBILE_SYNC_WIZBAN,
        NO_CHANGES,
        USER_SERVICES
    }

    public static final Image get(Key key) {
        return MobileUIPlugin.getDefault().getImageRegistry().get(key.toString());
    }

    public static final ImageDescriptor getDescriptor(Key key) {
        return MobileUIPlugin.getDefault().getImageRegistry().getDescriptor(key.toString());
    }

    /**
     * Builds the image once per cache key and stores it in the registry, which returns it on later
     * calls. IN nodes get the IN arrow. INOUT nodes and nodes marked for import get the INOUT
     * arrow, except packages, which get none. The overlay goes on the left when the status is IN
     * or INOUT.
     */
    public static Image getDiffImage(SyncNode node) {
        String key = getImageCacheKey(node).toUpperCase();
        ImageRegistry imageRegistry = MobileUIPlugin.getDefault().getImageRegistry();

        Image image = imageRegistry.get(key);
        if (image == null) {
            ImageDescriptor statusImage = null;

            if (Status.INOUT == node.getStatus() || node.getOperation() == Operation.IMPORT) {
                if (!(node instanceof DomainClassPackage)) {
                    statusImage = getDescriptor(Key.INOUT_ARROW_OVR);
                }
            } else if (Status.IN == node.getStatus()) {
                statusImage = getDescriptor(Key.IN_ARROW_OVR);
            }

            boolean onleft = (node.getStatus() == Status.IN || node.getStatus() == Status.INOUT);

            image = new DiffImage(node.getMobileImage(), statusImage, 22, onleft).createImage();
            imageRegistry.put(key, image);
        }

        return image;
    }

    /**
     * The key is the type plus the status, with "KEY" prefixed for key attributes and the
     * operation appended, all uppercased. For example, a key Attribute whose status and operation
     * print as IN and IMPORT gives "KEYATTRIBUTEINIMPORT", so each combination caches its own
     * image.
     */
    private static String getImageCacheKey(SyncNode node) {
        String type = node.getType();
        String key = type.concat(node.getStatus() != null ? node.getStatus().toString() : "");
        if (node instanceof Attribute && ((Attribute) node).isKey()) {
            key = new StringBuilder("KEY").append(key).toString();
        }
        if (node.getOperation() != null) {
            key = new StringBuilder(String.valueOf(key)).append(node.getOperation()).toString();
        }
        return key.toUpperCase();
    }
}
