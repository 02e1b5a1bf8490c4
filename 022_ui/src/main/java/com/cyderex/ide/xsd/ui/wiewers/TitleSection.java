/*
 * Draws a banner-style title bar. A CLabel fills the composite and shows the text and image, while
 * a paint listener paints a two-band gradient with a cornered border behind it. setTitle stores
 * the text and image and triggers a redraw. The listener then hides the label when there is
 * neither an image nor non-empty text, and otherwise draws the background. Colors come from the
 * form toolkit passed in, and this control disposes that toolkit along with itself.
 */
package com.cyderex.ide.xsd.ui.wiewers;

import com.cyderex.commons.base.Strings2;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class TitleSection extends Composite {
	private CLabel label;

	private Image image = null;

	private String text = null;

	private static final String BLANK = "";
	
	/**
	 * These are public pixel insets. drawTitleBackground shifts the gradient and border right by
	 * mWidth and down by mHeight, and takes mWidth off each side of the width.
	 */
	public int mWidth = 0;
	public int mHeight = 0;

	// Form toolkit associated with this part
	private FormToolkit toolkit;

	/**
	 * Creates a title bar on the given parent, painted with the toolbar
	 * colors of the given toolkit.
	 */
	public TitleSection(Composite parent, FormToolkit toolkit) {
		super(parent, SWT.NO_FOCUS);
		this.toolkit = toolkit;
		addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				if (image == null && (text == null || text.equals(BLANK)))
					label.setVisible(false);
				else {
					label.setVisible(true);
					drawTitleBackground(e);
				}
			}
		});
		// The toolbar colors are set up here, before the label gradient below and
		// drawTitleBackground read the TB_BG and TB_BORDER keys.
		toolkit.getColors().initializeSectionToolBarColors();
		setBackground(this.toolkit.getColors().getBackground());
		setForeground(this.toolkit.getColors().getForeground());
		FormLayout layout = new FormLayout();
		layout.marginWidth = 4;
		layout.marginHeight = 2;
		setLayout(layout);
		label = new CLabel(this, SWT.NULL);
		label.setBackground(parent.getBackground());
		label.setText(text);
		// Both gradient stops use the same color at 100 percent, so the label gets a flat toolbar
		// background.
		label.setBackground(new Color[] {
				toolkit.getColors().getColor("org.eclipse.ui.forms.TB_BG"),
				toolkit.getColors().getColor("org.eclipse.ui.forms.TB_BG") },
				new int[] { 100 }, true);
		label.setFont(JFaceResources.getBannerFont());
		// All four sides are attached to the edges, so the label fills the client area inside the
		// 4 by 2 pixel layout margins.
		FormData data = new FormData();
		data.left = new FormAttachment(0, 0);
		data.top = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		data.bottom = new FormAttachment(100, 0);
		label.setLayoutData(data);
		
	}

	protected void drawTitleBackground(PaintEvent e) {
		Color bg = toolkit.getColors().getColor("org.eclipse.ui.forms.TB_BG");
		Color gbg = toolkit.getColors().getColor("org.eclipse.ui.forms.TB_BG");
		Color border = toolkit.getColors().getColor("org.eclipse.ui.forms.TB_BORDER");
		Rectangle bounds = getClientArea();
		Point labelSize = null;
		int x = 0;
		int width = bounds.width;
		if (label != null) {
			labelSize = label.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
		}
		if (labelSize != null)
			x = labelSize.x;
		int tvmargin = 4;
		// The band height is the larger of the font-based height and the label's preferred height,
		// plus 4 pixels above and below. For example, 20 becomes 28, which is split at 66 percent
		// into 18 for the upper band and 10 for the lower band.
		int theight = getHeight();
		if (labelSize != null) {
			theight = Math.max(theight, labelSize.y);
		}
		theight = theight + tvmargin + tvmargin;
		int midpoint = theight * 66 / 100;
		int rem = theight - midpoint;
		GC gc = e.gc;
		gc.setForeground(bg);
		gc.setBackground(gbg);
		gc.fillGradientRectangle(mWidth, mHeight, bounds.width - 1 - mWidth
				- mWidth, midpoint - 1, true);
		// The lower band fades into the composite's own background.
		gc.setForeground(gbg);
		gc.setBackground(getBackground());
		gc.fillGradientRectangle(mWidth, mHeight + midpoint - 1, bounds.width
				- 1 - mWidth - mWidth, rem - 1, true);
		// The border has left and right edges, a top line and 2-pixel diagonal corners, with no
		// bottom line.
		gc.setForeground(border);
		gc.drawLine(mWidth, mHeight + 2, mWidth, mHeight + theight - 1);
		gc.drawLine(mWidth, mHeight + 2, mWidth + 2, mHeight);
		gc.drawLine(mWidth + 2, mHeight, bounds.width - mWidth - 3, mHeight);
		gc.drawLine(bounds.width - mWidth - 3, mHeight, bounds.width - mWidth
				- 1, mHeight + 2);
		gc.drawLine(bounds.width - mWidth - 1, mHeight + 2, bounds.width
				- mWidth - 1, mHeight + theight - 1);
	}
	
	/**
	 * The fields are stored so the paint listener can decide visibility. Null or empty text is
	 * shown as BLANK, and redraw runs the listener.
	 */
	public void setTitle(String text, Image image) {
		this.text = text;
		this.image = image;
		label.setText(Strings2.defaultIfEmpty(text, BLANK));
		label.setImage(image);
		redraw();
	}
	
	/**
	 * Measures with a temporary Shell and GC, both disposed before returning. The result is the
	 * font's text height plus one, raised to at least 16, plus 4; a 14-pixel height gives 15, then
	 * 16, then 20.
	 */
	public int getHeight() {
		Shell shell = new Shell();
		GC gc = new GC(shell);
		gc.setFont(getFont());
		Point point = gc.textExtent(BLANK);
		point.y = point.y + 1;
		int textOrImageHeight = Math.max(point.y, 16);
		gc.dispose();
		shell.dispose();
		return textOrImageHeight + 4;
	}
	
	@Override
	public void dispose() {
		// The toolkit received in the constructor is disposed here too, so it must not be shared
		// with controls that outlive this one.
		if (toolkit != null) {
			toolkit.dispose();
		}
		super.dispose();
	}
}
