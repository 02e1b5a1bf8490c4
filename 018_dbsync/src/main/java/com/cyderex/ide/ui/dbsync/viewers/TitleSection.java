/*
 * Hosts one banner-font CLabel that fills the composite and paints a gradient title background
 * with a border behind it once a title is set. setTitle stores the text and image, passes them to
 * the label and asks for a redraw. The paint listener then hides the label when both are empty, or
 * shows it and calls drawTitleBackground. The painted height comes from getHeight, the label's
 * preferred height and a fixed margin. The public mWidth and mHeight fields shift the painted
 * shape inward from the left, right and top edges.
 */
package com.cyderex.ide.ui.dbsync.viewers;

import org.apache.commons.lang.StringUtils;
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
import org.eclipse.ui.forms.IFormColors;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * A composite that takes care of creating and maintaining a title label that has a gradient 
 * background.
 */

public class TitleSection extends Composite {
		
	private CLabel label;
	private Image image = null;
	private String text = null;

	private final static String BLANK = ""; //$NON-NLS-1$

	public int mWidth = 0;
	public int mHeight = 0;
	
	private FormToolkit toolkit;
	
	/**
	 * Constructor 
	 * 
	 * @param parent
	 * @param toolkit
	 */	
	
	public TitleSection(Composite parent, FormToolkit toolkit) {
		super(parent, SWT.NO_FOCUS);

		this.toolkit = toolkit;

		// Visibility is decided again on every repaint, so a title cleared through setTitle hides
		// the label on the next paint.
		addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				if (image == null && (text == null || text.equals(BLANK))) {
					//hide label
					label.setVisible(false);
				} else {
					label.setVisible(true);
					drawTitleBackground(e);
				}
			}
		});
		
		// The TB_* colours looked up below and in drawTitleBackground are registered by this call,
		// so it has to run before any getColor call.
		toolkit.getColors().initializeSectionToolBarColors();
		setBackground(toolkit.getColors().getBackground());
		setForeground(toolkit.getColors().getForeground());

		FormLayout layout = new FormLayout();
		layout.marginWidth = 4;
		layout.marginHeight = 2;
		setLayout(layout);
		
		label = new CLabel(this, SWT.NONE);
		label.setBackground(parent.getBackground());
		label.setText(text);
		// Both gradient stops are TB_BG at 100 percent, so the label shows a flat TB_BG fill.
		label.setBackground(
				new Color[]{toolkit.getColors().getColor(IFormColors.TB_BG), toolkit.getColors().getColor(IFormColors.TB_BG)},
				new int[]{100}, true);
		label.setFont(JFaceResources.getBannerFont());
		
		// Attaching every side at 0 or 100 percent with no offset stretches the label over the
		// area inside the 4-pixel horizontal and 2-pixel vertical layout margins.
		FormData data = new FormData();
		data.left = new FormAttachment(0,0);
		data.top = new FormAttachment(0,0);
		data.right = new FormAttachment(100,0);
		data.bottom = new FormAttachment(100,0);
		label.setLayoutData(data);
	}

	protected void drawTitleBackground(PaintEvent e) {
		final Color bg = toolkit.getColors().getColor(IFormColors.TB_BG);
		final Color gbg = toolkit.getColors().getColor(IFormColors.TB_BG);
		final Color border = toolkit.getColors().getColor(IFormColors.TB_BORDER);

		Rectangle bounds = getClientArea();
		Point labelSize = null;
		int width = bounds.width;
		if (label != null) {
			labelSize = label.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
		}
		if (labelSize != null) {
			int x = labelSize.x;
		}
		// Example: getHeight gives 20 and the label wants 24, so theight becomes 24 + 8 = 32.
		// midpoint is 32*66/100 = 21 and rem is 11.
		int tvmargin=4;
		int theight = getHeight();
		if (labelSize != null) theight = Math.max(theight, labelSize.y);
		theight += tvmargin+tvmargin;
		int midpoint = theight * 66/100;
		int rem = theight-midpoint;
		final GC gc = e.gc;

		gc.setForeground(bg);
		gc.setBackground(gbg);
		// The upper band starts at mHeight and is midpoint-1 pixels high and
		// bounds.width-1-2*mWidth pixels wide.
		gc.fillGradientRectangle(mWidth, mHeight, bounds.width-1-mWidth-mWidth, midpoint-1, true);
		
		gc.setForeground(gbg);
		gc.setBackground(getBackground());
		// The lower band starts one pixel above the end of the upper band and fades from TB_BG
		// into the composite's own background.
		gc.fillGradientRectangle(mWidth, mHeight+midpoint-1, bounds.width-1-mWidth-mWidth, rem-1, true);
		
		gc.setForeground(border);

		// These five lines draw the left side, a 2-pixel bevelled corner, the top, the other
		// corner and the right side, with no bottom edge.
		gc.drawLine(mWidth, mHeight+2, mWidth, mHeight+theight-1);
		gc.drawLine(mWidth, mHeight+2, mWidth+2, mHeight);
		gc.drawLine(mWidth+2, mHeight, bounds.width-mWidth-3, mHeight);
		gc.drawLine(bounds.width-mWidth-3, mHeight, bounds.width-mWidth-1, mHeight+2);
		gc.drawLine(bounds.width-mWidth-1, mHeight+2, bounds.width-mWidth-1, mHeight+theight-1);
	}


	/**
	 * Null or empty text reaches the label as BLANK, while the field keeps the raw value that the
	 * paint listener tests.
	 */
	public void setTitle(String text, Image image) {
		this.text = text;
		this.image = image;
		
		// set the text
		label.setText(StringUtils.defaultIfEmpty(text, BLANK));
		
		// set the image
		label.setImage(image);
		
		redraw();
	}
	
	/**
	 * Measures an empty string in this control's font on a temporary Shell and GC, which are both
	 * disposed. The result is at least 16 + 4 = 20.
	 */
	public int getHeight() {
		Shell shell = new Shell();
		GC gc = new GC(shell);
		
		gc.setFont(getFont());
		Point point = gc.textExtent(BLANK);
		point.y++;
		
		int textOrImageHeight = Math.max(point.y, 16);
		
		gc.dispose();
		shell.dispose();
		return textOrImageHeight + 2 * 2;
	}
	
	/**
	 * Disposing this composite also disposes the toolkit passed to the constructor.
	 */
	public void dispose() {
		if(toolkit!=null) {
			toolkit.dispose();
		}
		super.dispose();
	}
}
