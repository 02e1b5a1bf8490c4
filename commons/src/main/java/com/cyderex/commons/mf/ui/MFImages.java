/*
 * Enum of the framework's built-in icons, each constant holding a path inside this bundle. Every
 * accessor delegates to MFImageProviders with one lazily created ImageRegistry, so an image and
 * its disabled or overlaid variants are made once and then shared from that registry. The nested
 * Key enum maps each name to the constant of the same name, for callers that address images
 * through keys. A separate static getDisabled greys any SWT image and caches the result per source
 * image until the display is disposed.
 */
package com.cyderex.commons.mf.ui;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;

import com.cyderex.commons.eclipse.ui.graphics.IImageProvider;
import com.cyderex.commons.eclipse.ui.widgets.Displays;

/**
 * The framework's own images (files under icons/full of this bundle), kept in one registry.
 * Key is the older way to name them; each Key forwards to the constant of the same name.
 */
public enum MFImages implements IMFImageProvider {

	/**
	 * Paths are resolved against the bundle of MFImages (FrameworkUtil.getBundle), then its class
	 * loader; a path that is found in neither gives the missing-image descriptor.
	 */
	ALPHABETIC_SORT("icons/full/elcl16/alphab_sort.png"),
	BLANK("icons/full/obj16/blank.png"),
	BREAKPOINT("icons/full/obj16/breakpoint.png"),
	BROWSE("icons/full/elcl16/browse.png"),
	CHECKBOX_FALSE("icons/full/obj16/checkbox_false.png"),
	CHECKBOX_TRUE("icons/full/obj16/checkbox_true.png"),
	COLLAPSE_ALL("icons/full/elcl16/collapseall.png"),
	COMMENT_VALUE("icons/full/elcl16/comment_value.png"),
	EDIT("icons/full/elcl16/edit.png"),
	ERROR_OBJ("icons/full/obj16/error_obj.png"),
	ERROR_OVR("icons/full/ovr16/error_ovr.png"),
	EXPAND_ALL("icons/full/elcl16/expandall.png"),
	FIT_IN_WINDOW("icons/full/elcl16/fit_in_window.png"),
	INFO_OBJ("icons/full/obj16/info_obj.png"),
	LOG_EVENT_FOUND("icons/full/obj16/log_event_found.png"),
	NEW_OVR("icons/full/ovr16/new_ovr.png"),
	NO_ERROR_OVR("icons/full/ovr16/no_error_ovr.png"),
	NO_ZOOM("icons/full/elcl16/no_zoom.png"),
	PROJECT_OBJECT("icons/full/obj16/prj_obj.png"),
	SHOW_WORKING_SETS("icons/full/elcl16/show_working_sets.png"),
	TAG("icons/full/obj16/tag.png"),
	TEMPLATE("icons/full/obj16/template.png"),
	TOOLBAR_BUTTON_CHECKED("icons/full/gltool/toolbar_button_checked.png"),
	TOOLBAR_BUTTON_DROPDOWN("icons/full/gltool/toolbar_button_dropdown.png"),
	TOP_TOOL_BAR_BUTTON_SELECTED("icons/full/gltool/top_toolbar_button_selected.png"),
	TOP_TOOL_BAR_BUTTON_UNSELECTED("icons/full/gltool/top_toolbar_button_unselected.png"),
	WARNING_OBJ("icons/full/obj16/warning_obj.png"),
	WHITE("icons/full/obj16/white.png"),
	ZOOM_IN("icons/full/elcl16/zoom_in.png"),
	ZOOM_OUT("icons/full/elcl16/zoom_out.png");

	/** Marker of the image-key enums of the plug-ins; their registry key is the constant name. */
	public interface ImageKey {
	}

	/**
	 * Each Key holds the MFImages constant it stands for; get(Key) and getDescriptor(Key) just
	 * forward to it, so a new image needs a constant here as well as above.
	 */
	public static enum Key implements ImageKey {
		ALPHABETIC_SORT(MFImages.ALPHABETIC_SORT),
		BLANK(MFImages.BLANK),
		BREAKPOINT(MFImages.BREAKPOINT),
		BROWSE(MFImages.BROWSE),
		CHECKBOX_FALSE(MFImages.CHECKBOX_FALSE),
		CHECKBOX_TRUE(MFImages.CHECKBOX_TRUE),
		COLLAPSE_ALL(MFImages.COLLAPSE_ALL),
		COMMENT_VALUE(MFImages.COMMENT_VALUE),
		EDIT(MFImages.EDIT),
		ERROR_OBJ(MFImages.ERROR_OBJ),
		ERROR_OVR(MFImages.ERROR_OVR),
		EXPAND_ALL(MFImages.EXPAND_ALL),
		FIT_IN_WINDOW(MFImages.FIT_IN_WINDOW),
		INFO_OBJ(MFImages.INFO_OBJ),
		LOG_EVENT_FOUND(MFImages.LOG_EVENT_FOUND),
		NEW_OVR(MFImages.NEW_OVR),
		NO_ERROR_OVR(MFImages.NO_ERROR_OVR),
		NO_ZOOM(MFImages.NO_ZOOM),
		PROJECT_OBJECT(MFImages.PROJECT_OBJECT),
		SHOW_WORKING_SETS(MFImages.SHOW_WORKING_SETS),
		TAG(MFImages.TAG),
		TEMPLATE(MFImages.TEMPLATE),
		TOOLBAR_BUTTON_CHECKED(MFImages.TOOLBAR_BUTTON_CHECKED),
		TOOLBAR_BUTTON_DROPDOWN(MFImages.TOOLBAR_BUTTON_DROPDOWN),
		TOP_TOOL_BAR_BUTTON_SELECTED(MFImages.TOP_TOOL_BAR_BUTTON_SELECTED),
		TOP_TOOL_BAR_BUTTON_UNSELECTED(MFImages.TOP_TOOL_BAR_BUTTON_UNSELECTED),
		WARNING_OBJ(MFImages.WARNING_OBJ),
		WHITE(MFImages.WHITE),
		ZOOM_IN(MFImages.ZOOM_IN),
		ZOOM_OUT(MFImages.ZOOM_OUT);

		private final MFImages image;

		Key(MFImages image) {
			this.image = image;
		}
	}

	/**
	 * Created on the first getImageRegistry call, for the display returned by
	 * Displays.getDisplay(); every constant shares it.
	 */
	private static ImageRegistry IMAGE_REGISTRY;

	/**
	 * Greyed copies keyed by their source image; only getDisabled(Image) fills this map.
	 */
	private static final Map<Image, Image> DISABLED_IMAGES = new HashMap<Image, Image>();

	private final String path;

	private MFImages(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	/**
	 * No custom builder, so MFImageProviders.baseDescriptor falls back to getPath for every
	 * constant.
	 */
	public IMFCustomImageDescriptorBuilder getCustomImageDescriptorBuilder() {
		return null;
	}

	public static ImageRegistry getImageRegistry() {
		if (IMAGE_REGISTRY == null) {
			IMAGE_REGISTRY = new ImageRegistry(Displays.getDisplay());
		}
		return IMAGE_REGISTRY;
	}

	/**
	 * The image belongs to the registry; callers use it without disposing it.
	 */
	public Image get() {
		return MFImageProviders.getImage(getImageRegistry(), this, false);
	}

	/**
	 * Stored under its own key ending in "|true", separate from the normal image.
	 */
	public Image getDisabled() {
		return MFImageProviders.getImage(getImageRegistry(), this, true);
	}

	public ImageDescriptor getDescriptor() {
		return MFImageProviders.getImageDescriptor(getImageRegistry(), this, false);
	}

	public ImageDescriptor getDisabledDescriptor() {
		return MFImageProviders.getImageDescriptor(getImageRegistry(), this, true);
	}

	/**
	 * A null provider leaves that corner empty; with all four null the key, and so the image, is
	 * the same as get() returns.
	 */
	public Image get(IImageProvider topLeftOverlayProvider, IImageProvider topRightOverlayProvider,
			IImageProvider bottomRightOverlayProvider, IImageProvider bottomLeftOverlayProvider) {
		return MFImageProviders.getImage(getImageRegistry(), this, topLeftOverlayProvider, topRightOverlayProvider,
				bottomRightOverlayProvider, bottomLeftOverlayProvider, false);
	}

	public ImageDescriptor getDescriptor(IImageProvider topLeftOverlayProvider, IImageProvider topRightOverlayProvider,
			IImageProvider bottomRightOverlayProvider, IImageProvider bottomLeftOverlayProvider) {
		return MFImageProviders.getImageDescriptor(getImageRegistry(), this, topLeftOverlayProvider,
				topRightOverlayProvider, bottomRightOverlayProvider, bottomLeftOverlayProvider, false);
	}

	public static Image get(Key key) {
		return key.image.get();
	}

	public static ImageDescriptor getDescriptor(Key key) {
		return key.image.getDescriptor();
	}

	/** The greyed form of any image; created once per image and disposed with the display. */
	public static synchronized Image getDisabled(final Image image) {
		// Null in, null out, with nothing cached.
		if (image == null) {
			return null;
		}
		Image disabled = DISABLED_IMAGES.get(image);
		// A cached copy that has been disposed is replaced rather than returned.
		if (disabled == null || disabled.isDisposed()) {
			// Made on the source image's device with SWT's disabled style; the source image itself
			// is left unchanged.
			disabled = new Image(image.getDevice(), image, SWT.IMAGE_DISABLE);
			DISABLED_IMAGES.put(image, disabled);
			final Image created = disabled;
			// Each new copy is disposed when the display from Displays.getDisplay() is disposed;
			// its entry stays in the map and is replaced on the next request once found disposed.
			Displays.getDisplay().disposeExec(new Runnable() {
				public void run() {
					created.dispose();
				}
			});
		}
		return disabled;
	}
}
