package com.cyderex.commons.eclipse.ui.graphics;

import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;

import com.cyderex.commons.eclipse.ui.widgets.Displays;

/**
 * A font derived from a JFace font: bold, italic, another height (in points). Derived fonts are
 * kept for the life of the display and never disposed by callers. Each step returns a new,
 * immutable provider.
 */
public final class FontProvider {

	private static LocalResourceManager resources;

	private final JFaceFont base;
	private final int style;
	private final int height;

	private FontProvider(JFaceFont base, int style, int height) {
		this.base = base;
		this.style = style;
		this.height = height;
	}

	public static FontProvider fromJFace(JFaceFont font) {
		return new FontProvider(font, SWT.NONE, -1);
	}

	public FontProvider bold() {
		return new FontProvider(base, style | SWT.BOLD, height);
	}

	public FontProvider italic() {
		return new FontProvider(base, style | SWT.ITALIC, height);
	}

	public FontProvider height(int points) {
		return new FontProvider(base, style, points);
	}

	public Font get() {
		Font font = base.get();
		if (style == SWT.NONE && height < 0) {
			return font;
		}
		FontDescriptor descriptor = FontDescriptor.createFrom(font);
		if (style != SWT.NONE) {
			descriptor = descriptor.setStyle(descriptor.getFontData()[0].getStyle() | style);
		}
		if (height >= 0) {
			descriptor = descriptor.setHeight(height);
		}
		return getResources().create(descriptor);
	}

	private static synchronized LocalResourceManager getResources() {
		if (resources == null) {
			resources = new LocalResourceManager(JFaceResources.getResources(Displays.getDisplay()));
		}
		return resources;
	}
}
