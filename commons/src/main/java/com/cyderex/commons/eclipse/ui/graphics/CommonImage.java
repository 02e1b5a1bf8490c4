/*
 * Enumerates shared icons, each with an optional workbench shared-image key. Every getter first
 * obtains a key from Images.register, which stores a descriptor the first time that key is seen.
 * It then reads the image or descriptor from one ImageRegistry, created lazily on the current
 * display. The descriptor comes from the workbench's shared images when a key is given and the
 * workbench is running. Otherwise it comes from icons/<name>.png beside this class, and failing
 * that from BLANK's file. Disabled and overlaid variants are derived from that descriptor and
 * stored under their own keys.
 */
package com.cyderex.commons.eclipse.ui.graphics;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

import com.cyderex.commons.eclipse.ui.widgets.Displays;

/**
 * Icons shared by all parts. Where the workbench has the same icon its shared image is used;
 * the others are files next to this class (icons/NAME.png). All images live in one registry
 * bound to the display and are never disposed by callers.
 */
public enum CommonImage implements IImageProvider {
	BACK(ISharedImages.IMG_TOOL_BACK),
	BLANK(null),
	COMPLETED_OVR(null),
	COOKIE_STORAGE_PROVIDER(null),
	DATABASE(null),
	DELETE(ISharedImages.IMG_TOOL_DELETE),
	DENY_OVR(null),
	EDIT(null),
	EDIT_OVR(null),
	ERROR(ISharedImages.IMG_OBJS_ERROR_TSK),
	ERROR_OVR(ISharedImages.IMG_DEC_FIELD_ERROR),
	FILE(ISharedImages.IMG_OBJ_FILE),
	FOLDER(ISharedImages.IMG_OBJ_FOLDER),
	HALF_STAR(null),
	HASH(null),
	INFO(ISharedImages.IMG_OBJS_INFO_TSK),
	INSTALL_TOOL(null),
	NEW_OVR(null),
	PINNED_OVR(null),
	PROPERTIES(null),
	QUESTION(null),
	REFRESH_TOOL(null),
	SECURE_OVR(null),
	SMTP_SERVER(null),
	STAR(null),
	TRANSPARENT(null),
	TYPES(null),
	USER(null),
	USERS(null),
	WARNING(ISharedImages.IMG_OBJS_WARN_TSK),
	WEB_SERVICE(null),
	XSD_PROVIDER(null),
	XSD_RESOURCE(null);

	/**
	 * Created on the first request and kept afterwards. The getter is synchronized so concurrent
	 * first calls create only one registry.
	 */
	private static ImageRegistry registry;

	private final String sharedImageKey;

	private CommonImage(String sharedImageKey) {
		this.sharedImageKey = sharedImageKey;
	}

	public static synchronized ImageRegistry getImageRegistry() {
		if (registry == null) {
			// Bound to the display current at the first call; the registry's images are disposed
			// with that display.
			registry = new ImageRegistry(Displays.getDisplay());
		}
		return registry;
	}

	/** The path of the icon file, relative to this class. */
	public String getPath() {
		// Example: XSD_PROVIDER gives "icons/xsd_provider.png", resolved relative to this class's
		// package.
		return "icons/" + name().toLowerCase() + ".png";
	}

	private ImageDescriptor newDescriptor() {
		// Shared images need a running workbench. Without one, even keyed icons fall through to
		// the file lookup.
		if (sharedImageKey != null && PlatformUI.isWorkbenchRunning()) {
			ImageDescriptor shared = PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(sharedImageKey);
			if (shared != null) {
				return shared;
			}
		}
		if (CommonImage.class.getResource(getPath()) != null) {
			return ImageDescriptor.createFromFile(CommonImage.class, getPath());
		}
		// An icon with neither a shared image nor its own file is shown with BLANK's file.
		return ImageDescriptor.createFromFile(CommonImage.class, BLANK.getPath());
	}

	private String register(boolean disabled, IImageProvider tl, IImageProvider tr, IImageProvider br,
			IImageProvider bl) {
		// newDescriptor is passed as a supplier, so the shared image or file is looked up only
		// when a key is registered for the first time.
		return Images.register(getImageRegistry(), this, this::newDescriptor, disabled, tl, tr, br, bl);
	}

	public Image get() {
		// Null in all four corners selects the plain image's key; the disabled getters differ only
		// in the flag.
		return getImageRegistry().get(register(false, null, null, null, null));
	}

	public Image getDisabled() {
		return getImageRegistry().get(register(true, null, null, null, null));
	}

	public ImageDescriptor getDescriptor() {
		return getImageRegistry().getDescriptor(register(false, null, null, null, null));
	}

	public ImageDescriptor getDisabledDescriptor() {
		return getImageRegistry().getDescriptor(register(true, null, null, null, null));
	}

	public Image get(IImageProvider topLeftOverlayProvider, IImageProvider topRightOverlayProvider,
			IImageProvider bottomRightOverlayProvider, IImageProvider bottomLeftOverlayProvider) {
		// Each distinct combination of overlays and disabled flag gets its own registry entry,
		// kept as long as the registry lives.
		return getImageRegistry().get(register(false, topLeftOverlayProvider, topRightOverlayProvider,
				bottomRightOverlayProvider, bottomLeftOverlayProvider));
	}

	public Image getDisabled(IImageProvider topLeftOverlayProvider, IImageProvider topRightOverlayProvider,
			IImageProvider bottomRightOverlayProvider, IImageProvider bottomLeftOverlayProvider) {
		return getImageRegistry().get(register(true, topLeftOverlayProvider, topRightOverlayProvider,
				bottomRightOverlayProvider, bottomLeftOverlayProvider));
	}

	public ImageDescriptor getDescriptor(IImageProvider topLeftOverlayProvider, IImageProvider topRightOverlayProvider,
			IImageProvider bottomRightOverlayProvider, IImageProvider bottomLeftOverlayProvider) {
		return getImageRegistry().getDescriptor(register(false, topLeftOverlayProvider, topRightOverlayProvider,
				bottomRightOverlayProvider, bottomLeftOverlayProvider));
	}
}
