/*
 * Edits a figure's gr:color attribute, stored as the "r,g,b" text that StringConverter reads and
 * writes. The choose button opens a color dialog seeded with the single selected model's color and
 * writes the picked RGB through the section. The clear link writes an empty value instead. refresh
 * parses the shown model's attribute into a new Color for the swatch, and the Color held is
 * disposed before each replacement and when the control is disposed.
 */
package com.cyderex.commons.mf.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.figures.FigureCustomColorsManager;

import java.util.List;

import org.eclipse.jface.resource.StringConverter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

/**
 * The custom color of a figure (attribute gr:color, "r,g,b"): a swatch, a button choosing the
 * color and a link going back to the default color.
 */
public class CustomColorPropertyItem extends AbstractMFPropertyItem {

	public static final String ATTR_NAME = "gr:color";

	private final FigureCustomColorsManager colorsManager;

	private Label swatch;

	/**
	 * Owned by this item: created in refresh and released by disposeColor, so at most one is alive
	 * at a time.
	 */
	private Color color;

	public CustomColorPropertyItem(FigureCustomColorsManager colorsManager, int externalEditorsCount) {
		super("Color", externalEditorsCount);
		this.colorsManager = colorsManager;
	}

	public FigureCustomColorsManager getColorsManager() {
		return colorsManager;
	}

	@Override
	protected Control createPropertyControl(Composite parent, final MFPropertySection propSection) {
		Composite c = propSection.getWidgetFactory().createComposite(parent);
		c.setLayout(new org.eclipse.swt.layout.GridLayout(2, false));
		// The blank text gives the bordered label a width; only its background shows the color.
		swatch = propSection.getWidgetFactory().createLabel(c, "      ", SWT.BORDER);
		Button choose = propSection.getWidgetFactory().createButton(c, "Choose...", SWT.PUSH);
		choose.addListener(SWT.Selection, e -> {
			ColorDialog dialog = new ColorDialog(choose.getShell());
			IMFElement model = propSection.getSingleModel();
			// A missing or unparsable value gives null here, so the dialog then opens with its own
			// default color.
			RGB current = model == null ? null : StringConverter.asRGB(model.valueOf("@" + ATTR_NAME), null);
			if (current != null) {
				dialog.setRGB(current);
			}
			// open returns null when the dialog is cancelled, so nothing is written then.
			RGB rgb = dialog.open();
			if (rgb != null) {
				propSection.valueChanged(ATTR_NAME, StringConverter.asString(rgb), "Change " + getLabelText());
			}
		});
		c.addListener(SWT.Dispose, e -> disposeColor());
		return c;
	}

	@Override
	protected ImageHyperlink createImageHyperlink(Composite parent, final MFPropertySection propSection, int index) {
		if (index != 0) {
			return null;
		}
		ImageHyperlink link = createClearHyperlink(parent, propSection);
		link.addHyperlinkListener(new HyperlinkAdapter() {
			@Override
			public void linkActivated(HyperlinkEvent e) {
				// An empty value parses to null in refresh, so the swatch goes back to its default
				// background.
				propSection.valueChanged(ATTR_NAME, "", "Reset " + getLabelText());
			}
		});
		return link;
	}

	private void disposeColor() {
		if (color != null) {
			color.dispose();
			color = null;
		}
	}

	@Override
	public void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, Object data) {
		RGB rgb = model == null ? null : StringConverter.asRGB(model.valueOf("@" + ATTR_NAME), null);
		// Disposed before parsing the new value, so the previous Color is released even when the
		// new value does not parse.
		disposeColor();
		if (rgb != null) {
			color = new Color(swatch.getDisplay(), rgb);
		}
		swatch.setBackground(color);
		handlePostRefresh(models, model, commonParent, data);
	}
}
