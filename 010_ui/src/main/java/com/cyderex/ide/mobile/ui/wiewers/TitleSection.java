/*
 * Shows a title bar: a label that fills the composite holds the title text and image. A paint
 * listener paints a two-band gradient with a border behind the label, but only while a title is
 * set. setTitle stores the values and asks for a repaint, and the listener uses those stored
 * values to decide whether the label shows. Colors come from the supplied form toolkit, which this
 * composite disposes along with itself.
 */
package com.cyderex.ide.mobile.ui.wiewers;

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
import org.eclipse.ui.forms.IFormColors;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class TitleSection extends Composite {
  private CLabel label;
  private Image image = null;
  private String text = null;
  private static final String BLANK = "";
  // Margins
  public int mWidth = 0;
  public int mHeight = 0;
  private FormToolkit toolkit;
  
  public TitleSection(Composite parent, FormToolkit toolkit) {
    super(parent, SWT.NO_FOCUS);

    this.toolkit = toolkit;
	  addPaintListener(new PaintListener() {
		public void paintControl(PaintEvent e) {
	      // Text counts only when it is non-null and non-empty; with neither text nor image the
	      // label is hidden and no background is painted.
	      if (image != null || (text != null && !text.equals(BLANK))) {
	    	  label.setVisible(true);
	    	  drawTitleBackground(e);
	      }
		  else {
			  label.setVisible(false);
		  }
		}
	  });
	    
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
	  // Two identical TB_BG colors at 100 percent give the label a flat fill of that one color.
	  label.setBackground(new Color[]{toolkit.getColors().getColor(IFormColors.TB_BG), toolkit.getColors().getColor(IFormColors.TB_BG) }, new int[] { 100 }, true);
	  label.setFont(JFaceResources.getBannerFont());
	  FormData data = new FormData();
	  data.left = new FormAttachment(0, 0);
	  data.top = new FormAttachment(0, 0);
	  data.right = new FormAttachment(100, 0);
	  data.bottom = new FormAttachment(100, 0);
	  label.setLayoutData(data);
	}
  
	/*
	 * Paints the gradient background and the rounded border of the title bar.
	 */
	protected void drawTitleBackground(PaintEvent e) {
		Color bg = toolkit.getColors().getColor(IFormColors.TB_BG);
		Color gbg = toolkit.getColors().getColor(IFormColors.TB_BG);
		Color border = toolkit.getColors().getColor(IFormColors.TB_BORDER);
		Rectangle bounds = getClientArea();
		Point labelSize = null;
		if (label != null)
			labelSize = label.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
		int tvmargin = 4;
		// Bar height is the larger of the measured line height and the label's preferred height,
		// plus 4 pixels above and below, e.g. 20 and 18 give 28.
		int theight = getHeight();
		if (labelSize != null) {
			// noinspection SuspiciousNameCombination
			theight = Math.max(theight, labelSize.y);
		}
		theight += tvmargin + tvmargin;
		// The upper band takes 66 percent by integer division, so a height of 28 gives midpoint 18
		// and rem 10.
		int midpoint = theight * 66 / 100;
		int rem = theight - midpoint;
		GC gc = e.gc;
		// Both colors are TB_BG, so the upper band is solid; the lower band then fades from TB_BG
		// into the composite background.
		gc.setForeground(bg);
		gc.setBackground(gbg);
		gc.fillGradientRectangle(mWidth, mHeight, bounds.width - 1 - mWidth - mWidth, midpoint - 1,
				true);
		gc.setForeground(gbg);
		gc.setBackground(getBackground());
		gc.fillGradientRectangle(mWidth, mHeight + midpoint - 1, bounds.width - 1 - mWidth - mWidth,
				rem - 1, true);
		gc.setForeground(border);
		// These lines draw the left edge, a top-left diagonal, the top edge, a top-right diagonal
		// and the right edge; the bottom stays open and the top corners are cut by 2 pixels.
		gc.drawLine(mWidth, mHeight + 2, mWidth, mHeight + theight - 1);
		gc.drawLine(mWidth, mHeight + 2, mWidth + 2, mHeight);
		gc.drawLine(mWidth + 2, mHeight, bounds.width - mWidth - 3, mHeight);
		gc.drawLine(bounds.width - mWidth - 3, mHeight, bounds.width - mWidth - 1, mHeight + 2);
		gc.drawLine(bounds.width - mWidth - 1, mHeight + 2, bounds.width - mWidth - 1, mHeight
				+ theight - 1);
	}
	
	public void setTitle(String text, Image image) {
		this.text = text;
		this.image = image;
		label.setText(Strings2.defaultIfEmpty(text, ""));
		label.setImage(image);
		redraw();
	}
	
	public int getHeight() {
		// Measures one line of the current font on a temporary shell that is disposed before
		// returning; the result is at least 16, plus 4, so at least 20.
		Shell shell = new Shell();
		GC gc = new GC(shell);
		gc.setFont(getFont());
		Point point = gc.textExtent(BLANK);
		point.x++;
		int textOrImageHeight = Math.max(point.y, 16);
		gc.dispose();
		shell.dispose();
		return textOrImageHeight + 4;
	}
	
	@Override
	public void dispose() {
		// The toolkit given to the constructor is disposed here, so this section owns it.
		if (toolkit!=null) {
			toolkit.dispose();
		}
		super.dispose();
	}
}
