/*
 * Gives each constant an icon loaded from icons/ plus its lowercased name plus .png beside this
 * class, so VOTE_UP reads icons/vote_up.png. Every getter goes through register. It hands the
 * shared registry, the constant, a lazy descriptor supplier, the disabled flag and four corner
 * overlays to Images.register, then uses the returned string as the registry key to look up the
 * image or descriptor. The single registry is created on first use and bound to
 * Displays.getDisplay().
 */
package com.cyderex.ide.store.ui.graphics;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;

import com.cyderex.commons.eclipse.ui.graphics.IImageProvider;
import com.cyderex.commons.eclipse.ui.graphics.Images;
import com.cyderex.commons.eclipse.ui.widgets.Displays;

/**
 * Icons of the store UI: files next to this class (icons/NAME.png). All images live in one
 * registry bound to the display and are never disposed by callers.
 */
public enum StoreImage implements IImageProvider {
	BPM_PROJECT,
	COMPONENT,
	CYDEREX_LOGO_64,
	DONE_32,
	INTERNAL_OVR,
	MOBILE_COMPONENT,
	MOBILE_PROJECT,
	MOBILE_STYLE_PROJECT,
	MOBILE_TEMPLATE,
	PENDING_OVR,
	REOPEN_FOR_EDIT_TOOL,
	STORE,
	STORE_WIZBAN,
	STYLE_PROJECT,
	SUBMIT_FOR_APPROVAL_TOOL,
	TEMPLATE,
	TOOL_VERSION,
	VERSION,
	VOTE_UP,
	VOTE_UP_DISABLED,
	WEB_PROJECT;

	private static ImageRegistry registry;

	/**
	 * Synchronized so that concurrent first calls create only one registry.
	 */
	private static synchronized ImageRegistry getImageRegistry() {
		if (registry == null) {
			registry = new ImageRegistry(Displays.getDisplay());
		}
		return registry;
	}

	private String getPath() {
		return "icons/" + name().toLowerCase() + ".png";
	}

	/**
	 * The overlays come in the order top-left, top-right, bottom-right, bottom-left, and the
	 * getters pass them through in that order.
	 */
	private String register(boolean disabled, IImageProvider tl, IImageProvider tr, IImageProvider br,
			IImageProvider bl) {
		return Images.register(getImageRegistry(), this, () -> ImageDescriptor.createFromFile(StoreImage.class, getPath()), disabled,
				tl, tr, br, bl);
	}

	@Override
	public Image get() {
		return getImageRegistry().get(register(false, null, null, null, null));
	}

	@Override
	public ImageDescriptor getDescriptor() {
		return getImageRegistry().getDescriptor(register(false, null, null, null, null));
	}

	@Override
	public ImageDescriptor getDisabledDescriptor() {
		// This is the only getter that asks for the disabled variant; all the others pass false.
		return getImageRegistry().getDescriptor(register(true, null, null, null, null));
	}

	@Override
	public Image get(IImageProvider topLeftOverlayProvider, IImageProvider topRightOverlayProvider,
			IImageProvider bottomRightOverlayProvider, IImageProvider bottomLeftOverlayProvider) {
		return getImageRegistry().get(register(false, topLeftOverlayProvider, topRightOverlayProvider,
				bottomRightOverlayProvider, bottomLeftOverlayProvider));
	}

	@Override
	public ImageDescriptor getDescriptor(IImageProvider topLeftOverlayProvider, IImageProvider topRightOverlayProvider,
			IImageProvider bottomRightOverlayProvider, IImageProvider bottomLeftOverlayProvider) {
		return getImageRegistry().getDescriptor(register(false, topLeftOverlayProvider, topRightOverlayProvider,
				bottomRightOverlayProvider, bottomLeftOverlayProvider));
	}
}
