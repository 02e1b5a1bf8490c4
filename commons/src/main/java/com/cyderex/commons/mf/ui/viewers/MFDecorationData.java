package com.cyderex.commons.mf.ui.viewers;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;

/**
 * How a decorator shows a resource: an overlay image, the text put before the resource name and
 * a suffix, a foreground color and other properties computed on the way.
 */
public class MFDecorationData {

	/** The keys of the properties the decorators keep. */
	public enum MFDecorationDataProperty {
		KIND, DECORATED_IMAGE_DESCRIPTOR
	}

	private static final org.eclipse.jface.resource.ColorRegistry COLORS = org.eclipse.jface.resource.JFaceResources
			.getColorRegistry();

	public final ImageDescriptor imageDescriptor;

	public final Image image;

	public final String resourceName;

	private String text;

	private final String suffix;

	private RGB resourceDecoratorColor;

	private final Map<String, Object> properties = new HashMap<String, Object>();

	public MFDecorationData(ImageDescriptor imageDescriptor, String text, Image image, String resourceName, String suffix) {
		this.imageDescriptor = imageDescriptor;
		this.text = text;
		this.image = image;
		this.resourceName = resourceName;
		this.suffix = suffix;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setResourceDecoratorColor(int red, int green, int blue) {
		this.resourceDecoratorColor = new RGB(red, green, blue);
	}

	/** The color of the resource's label, or null for the default one. */
	public Color getResourceDecoratorColor() {
		if (resourceDecoratorColor == null) {
			return null;
		}
		String key = MFDecorationData.class.getName() + resourceDecoratorColor;
		if (!COLORS.hasValueFor(key)) {
			COLORS.put(key, resourceDecoratorColor);
		}
		return COLORS.get(key);
	}

	public Object getProperty(String key) {
		return properties.get(key);
	}

	public void setProperty(String key, Object value) {
		properties.put(key, value);
	}
}
