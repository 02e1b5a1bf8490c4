package com.cyderex.ide.ui.figures;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Image;

/**
 * The toggle button.
 */
abstract class ToggleButtonPart {

	/**
	 * The button size.
	 */
	public static final int SIZE = 16;

	/**
	 * The checked image.
	 */
	private Image checkedImage;

	/**
	 * The unchecked image.
	 */
	private Image uncheckedImage;

	/**
	 * The selection status.
	 */
	private boolean checked = false;

	/**
	 * The bounds.
	 */
	private Rectangle bounds;

	private IMFElement element;

	/**
	 * The current image.
	 */
	private Image image;

	/**
	 * The owner.
	 */
	private final IFigure owner;

	/**
	 * Instantiates a new toggle button.
	 * 
	 * @param owner
	 *            the owner
	 * @param checkedImage
	 *            the checked image
	 * @param uncheckedImage
	 *            the unchecked image
	 */
	public ToggleButtonPart(IFigure owner, Image checkedImage, Image uncheckedImage) {
		this.checkedImage = Preconditions.checkNotNull(checkedImage);
		this.uncheckedImage = Preconditions.checkNotNull(uncheckedImage);
		this.owner = owner;
		owner.addMouseListener(new MouseListener() {

			@Override
			public void mousePressed(MouseEvent me) {
				// Clicks are ignored until the first drawImage sets bounds.
				if (bounds != null && bounds.contains(me.getLocation()))
					perform();
			}

			@Override
			public void mouseReleased(MouseEvent me) {
			}

			@Override
			public void mouseDoubleClicked(MouseEvent me) {
			}
		});
	}

	/**
	 * Sets the selection status.
	 * 
	 * @param checked
	 *            the new selection status
	 */
	public final void setChecked(boolean checked) {
		this.checked = checked;
	}

	/**
	 * Returns the selection status.
	 */
	public final boolean isChecked() {
		return checked;
	}

	/**
	 * Perform the click action.
	 */
	private void perform() {
		// The state flips before the hook runs. If the hook throws, the flip is kept and the image
		// still updates.
		setChecked(!isChecked());
		try {
			doStateChanged(isChecked(), element);
		} catch (Throwable exception) {
			Logs.logError(exception, MFUIPlugin.getDefault().getBundle());
		}
		updateImage();
	}

	/**
	 * Update the image according to the toggle status.
	 */
	private void updateImage() {
		// Until setElement or a click, image is null and nothing is drawn.
		if (isChecked())
			image = checkedImage;
		else
			image = uncheckedImage;
	}

	/**
	 * Draw the image.
	 * 
	 * @param graphics
	 *            the target graphics
	 * @param localLocation
	 *            the location
	 */
	public final void drawImage(Graphics graphics, Point localLocation) {
		try {
			Preconditions.checkNotNull(graphics);
			Preconditions.checkNotNull(localLocation);
			// The hit area is recomputed on each paint. Owner at (100,50) with local (4,2) gives
			// bounds (104,52,16,16).
			Point loc = owner.getBounds().getLocation().getCopy().translate(localLocation);
			bounds = new Rectangle(loc.x, loc.y, SIZE, SIZE);
			if (image != null) {
				int oldAlpha = graphics.getAlpha();
				try {
					// Drawn fully opaque whatever alpha the owner paints with; the old alpha is
					// restored afterwards.
					if (oldAlpha != 255)
						graphics.setAlpha(255);
					graphics.drawImage(image, localLocation);
				} finally {
					graphics.setAlpha(oldAlpha);
				}
			}
		} catch (Throwable exception) {
			// Failures are logged, not rethrown, so the owner's painting continues.
			Logs.logError(exception, MFUIPlugin.getDefault().getBundle());
		}
	}

	/**
	 * Sets the model.
	 * 
	 * @param element
	 *            the model
	 */
	public final void setElement(IMFElement element) {
		// The element can be bound only once; later calls must pass the same instance or fail. The
		// checked state is reread from the model on every call.
		if (this.element != null)
			Preconditions.checkState(this.element == element);
		else
			this.element = Preconditions.checkNotNull(element);
		boolean checkedState = readCheckedState(element);
		setChecked(checkedState);
		updateImage();
	}

	/**
	 * Read the checked state from model.
	 * 
	 * @param element
	 *            the model
	 * @return true, if the checked state
	 */
	protected abstract boolean readCheckedState(IMFElement element);

	/**
	 * State changed.
	 * 
	 * @param checked
	 *            the new checked state
	 * @param element
	 *            the model
	 */
	protected abstract void doStateChanged(boolean checked, IMFElement element);

}
