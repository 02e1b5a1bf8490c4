package com.cyderex.ide.ui.viewers;

import com.cyderex.commons.mf.ui.graphics.DiffImage;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The image of a resource with the compare overlay of its synchronization state beside it, as the
 * synchronize views show it.
 */
public final class WRDiffImage extends DiffImage {

	/** Overlay names by compare kind (change type in bits 0-1, direction in bits 2-3). */
	private static final String[] OVERLAYS = { null, "add_ov", "del_ov", "chg_ov", null, "outadd_ov", "outdel_ov",
			"outchg_ov", null, "inadd_ov", "indel_ov", "inchg_ov", null, "confadd_ov", "confdel_ov", "confchg_ov" };

	public WRDiffImage(Image base, ImageDescriptor overlay) {
		super(base, overlay, 16, false);
	}

	/**
	 * The overlay of the compare plug-in for the kind; null when the kind has none. With leftIsLocal
	 * false the incoming and outgoing overlays are the mirrored ones.
	 */
	public static ImageDescriptor getImageDescriptorByKind(int kind, boolean leftIsLocal) {
		String name = kind >= 0 && kind < OVERLAYS.length ? OVERLAYS[kind] : null;
		if (name == null) {
			return null;
		}
		if (!leftIsLocal && (name.startsWith("in") || name.startsWith("out"))) {
			name = "r_" + name;
		}
		return AbstractUIPlugin.imageDescriptorFromPlugin("org.eclipse.compare", "icons/full/ovr16/" + name + ".png");
	}
}
