package com.cyderex.ide.ui.figures;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.figures.FigureCustomColorsManager;
import com.cyderex.commons.mf.ui.properties.CustomColorPropertyItem;

import java.util.Iterator;
import java.util.Map;

import com.google.common.collect.Maps;

import org.eclipse.jface.resource.StringConverter;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

/**
 * The colours of the packages of the domain models: a package with a custom colour (attribute
 * gr:color, "r,g,b") paints itself, and with gr:colorOnlyOnEntity its classes, in that colour.
 * Colours are made on first use and kept until the package's colour changes or its editor is
 * closed.
 */
public final class PackageColorsManager extends FigureCustomColorsManager {

	private static final PackageColorsManager INSTANCE = new PackageColorsManager();

	private static final Color DEFAULT_MIDDLE_COLOR = new Color(null, 230, 230, 230);

	private final Map<IMFElement, FigureCustomColors> customColors = Maps.newHashMap();

	public static PackageColorsManager getDefault() {
		return INSTANCE;
	}

	private PackageColorsManager() {
	}

	public Color getDefaultMiddleColor() {
		return DEFAULT_MIDDLE_COLOR;
	}

	/** The colours of the package; the default ones when it has no (valid) custom colour. */
	public synchronized FigureCustomColors getCustomColors(IMFElement element) {
		FigureCustomColors colors = customColors.get(element);
		if (colors == null) {
			RGB rgb = StringConverter.asRGB(element.valueOf("@" + CustomColorPropertyItem.ATTR_NAME), null);
			colors = new FigureCustomColors(rgb == null ? DEFAULT_MIDDLE_COLOR : new Color(null, rgb));
			customColors.put(element, colors);
		}
		return colors;
	}

	/** Forgets the package's colours, so that the next query reads its colour again. */
	public synchronized void resetCustomColors(IMFElement element) {
		disposeColors(customColors.remove(element));
	}

	/** Disposes the colours of the packages of the editor's model. */
	public synchronized void dispose(MFMultiEditor multiEditor) {
		Object root = multiEditor.getInputModel();
		for (Iterator<Map.Entry<IMFElement, FigureCustomColors>> it = customColors.entrySet().iterator(); it.hasNext();) {
			Map.Entry<IMFElement, FigureCustomColors> entry = it.next();
			if (root == null || entry.getKey().getRootElement() == null || entry.getKey().getRootElement() == root) {
				disposeColors(entry.getValue());
				it.remove();
			}
		}
	}

	private static void disposeColors(FigureCustomColors colors) {
		if (colors != null && colors.middleColor != DEFAULT_MIDDLE_COLOR && !colors.middleColor.isDisposed()) {
			colors.middleColor.dispose();
		}
	}
}
