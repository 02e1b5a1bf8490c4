/*
 * Serves images and descriptors from the plugin's image registry, looked up by the name of an
 * image key. Two enum maps, filled in static blocks, turn layout types and page types into keys. A
 * style project gets STYLE_PROJECT when it is a workspace project and STYLE_PLUGIN otherwise.
 */
package com.cyderex.ide.styles;

import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.core.IStylePage;
import com.cyderex.ide.styles.core.IStyleProject;

import java.util.EnumMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

public final class StylesImages {

    /**
     * Registry entries are looked up by these constant names through toString, so renaming a
     * constant changes which entry it finds.
     */
    public enum Key implements MFImages.ImageKey {

	ADD_STYLE_PROJECT_WIZBAN,

	ADD_TEMPLATE_WIZBAN,

	ATTRIBUTE_LAYOUT,

        CELL,

	CELL_LAYOUT,

        CUSTOM_LOCATION,

        DEFINED_PARAMETER,

        PARAMETER_OVR,

        STYLE_OVR,

	ELEMENT_LAYOUT_NODE,

	ERROR_PAGE,

	EXPIRE_PAGE,

	FIELD_LAYOUT,

	FRAME_LAYOUT,

        GRID,

	GRID_LAYOUT,

	@Deprecated
	LINK_LAYOUT,

	EVENT_LAYOUT,

	LOGIN_PAGE,

	PAGE_LAYOUT,

	SCREEN_LAYOUT,

	PARAMETER,

	PREVIEW,

	ROW,

        STYLE,

	STYLE_PLUGIN,

        STYLE_PROJECT,

	UNIT_LAYOUT,
	
	W3CVALIDATOR,
	
	JAVA_SCRIPT,
	
	CSS_STYLESHEET,
	
	ANGURAL_TAG,
	
	ANGURAL_ATTR,

	ANGURAL_ATTR_REQ,
	
	HTML5_TAG,
	;

    }

    // ------------------------------------------------------------------------

    private static final Map<IElementLayout.Type, Key> KEYS_BY_LAYOUT_TYPE = new EnumMap<IElementLayout.Type, Key>(
	    IElementLayout.Type.class);

    private static final Map<IStylePage.Type, Key> KEYS_BY_PAGE_TYPE = new EnumMap<IStylePage.Type, Key>(
	    IStylePage.Type.class);

    static {
	// COMPONENT layouts use the UNIT_LAYOUT image. A layout type not put here maps to a null key.
	KEYS_BY_LAYOUT_TYPE.put(IElementLayout.Type.ATTRIBUTE,
		Key.ATTRIBUTE_LAYOUT);
	KEYS_BY_LAYOUT_TYPE.put(IElementLayout.Type.CELL, Key.CELL_LAYOUT);
	KEYS_BY_LAYOUT_TYPE.put(IElementLayout.Type.FIELD, Key.FIELD_LAYOUT);
	KEYS_BY_LAYOUT_TYPE.put(IElementLayout.Type.FRAME, Key.FRAME_LAYOUT);
	KEYS_BY_LAYOUT_TYPE.put(IElementLayout.Type.GRID, Key.GRID_LAYOUT);
	KEYS_BY_LAYOUT_TYPE.put(IElementLayout.Type.EVENT, Key.EVENT_LAYOUT);
	KEYS_BY_LAYOUT_TYPE.put(IElementLayout.Type.PAGE, Key.PAGE_LAYOUT);
	KEYS_BY_LAYOUT_TYPE.put(IElementLayout.Type.SCREEN, Key.SCREEN_LAYOUT);
	KEYS_BY_LAYOUT_TYPE.put(IElementLayout.Type.COMPONENT, Key.UNIT_LAYOUT);
    }

    static {
	// Only these three page types have images. Any other type yields a null key.
	KEYS_BY_PAGE_TYPE.put(IStylePage.Type.ERROR, Key.ERROR_PAGE);
	KEYS_BY_PAGE_TYPE.put(IStylePage.Type.EXPIRE, Key.EXPIRE_PAGE);
	KEYS_BY_PAGE_TYPE.put(IStylePage.Type.LOGIN, Key.LOGIN_PAGE);
    }

    // ------------------------------------------------------------------------

    public static final Image get(Key key) {
	// The key must be non-null, because its enum name is the registry lookup string.
	return StylesPlugin.getDefault().getImageRegistry().get(
		key.toString());
    }

    public static final Image get(IStyleProject styleProject) {
	if (styleProject.isWorkspaceProject()) {
	    return get(Key.STYLE_PROJECT);
	}
	return get(Key.STYLE_PLUGIN);
    }

    public static final ImageDescriptor getDescriptor(
	    IStyleProject styleProject) {
	if (styleProject.isWorkspaceProject()) {
	    return getDescriptor(Key.STYLE_PROJECT);
	}
	return getDescriptor(Key.STYLE_PLUGIN);
    }

    public static final Image getByLayoutType(IElementLayout.Type elemLayoutType) {
	// An unmapped layout type gives a null key, and get then throws NullPointerException when it
	// calls toString.
	return get(KEYS_BY_LAYOUT_TYPE.get(elemLayoutType));
    }

    public static final Image getByStylePageType(IStylePage.Type stylePageType) {
	return get(KEYS_BY_PAGE_TYPE.get(stylePageType));
    }

    public static final ImageDescriptor getDescriptor(Key key) {
	// Same name-based lookup as get, but returns the descriptor instead of a created image.
	return StylesPlugin.getDefault().getImageRegistry().getDescriptor(
		key.toString());
    }

    public static final ImageDescriptor getDescriptorByLayoutType(
	    IElementLayout.Type elemLayoutType) {
	return getDescriptor(KEYS_BY_LAYOUT_TYPE.get(elemLayoutType));
    }

    public static final ImageDescriptor getDescriptorByStylePageType(
	    IStylePage.Type stylePageType) {
	return getDescriptor(KEYS_BY_PAGE_TYPE.get(stylePageType));
    }

}
