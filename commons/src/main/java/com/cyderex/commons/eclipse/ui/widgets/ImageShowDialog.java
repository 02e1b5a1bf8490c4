/*
 * Shows the images of a data provider one at a time on a canvas, with previous and next buttons.
 * createDialogArea sizes an image cache from getSize and calls show(0). show clamps the index,
 * updates the buttons and the position label and asks for a repaint. The paint listener fetches
 * the current image through getImage, which creates it on first use, and close disposes the cached
 * images once the dialog has actually closed.
 */
package com.cyderex.commons.eclipse.ui.widgets;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import com.cyderex.commons.eclipse.ui.dialogs.CommonDialog;
import com.cyderex.commons.eclipse.ui.dialogs.DialogConfiguration;

/**
 * Shows a series of images one at a time, scaled down to fit the area, with buttons to go to
 * the previous and next one. Images are made by the data provider when first shown and disposed
 * with the dialog.
 */
public class ImageShowDialog extends CommonDialog {

	/** The images to show. */
	public interface DataProvider {
		int getSize();

		/** The image at the index, made on the device (owned by the dialog); null if it can't be made. */
		Image create(int index, Device device);
	}

	private final DataProvider dataProvider;
	private final int width;
	private final int height;
	/**
	 * One slot per provider image, null until first painted; a slot stays null when the provider
	 * returns null, so creation is tried again on the next paint.
	 */
	private Image[] images;
	private int index;
	private Canvas canvas;
	private Label positionLabel;
	private Button previousButton;
	private Button nextButton;

	public ImageShowDialog(Shell shell, DialogConfiguration configuration, DataProvider dataProvider, int width, int height) {
		super(shell, configuration);
		this.dataProvider = dataProvider;
		this.width = width;
		this.height = height;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		// A negative size from the provider is treated as no images.
		images = new Image[Math.max(0, dataProvider.getSize())];
		canvas = new Canvas(area, SWT.DOUBLE_BUFFERED | SWT.BORDER);
		// width and height are only the canvas's preferred size; it still grabs any extra room.
		GridDataFactory.fillDefaults().grab(true, true).hint(width, height).applyTo(canvas);
		canvas.addPaintListener(e -> {
			Image image = getImage(index);
			Rectangle client = canvas.getClientArea();
			if (image == null) {
				String message = images.length == 0 ? "No images" : "The image cannot be shown";
				e.gc.drawText(message, 10, 10, true);
				return;
			}
			Rectangle bounds = image.getBounds();
			// Only scales down: an 800x600 image in a 400x400 area gets min(0.5, 0.667) = 0.5 and
			// is drawn at 400x300, centred at y 50; a smaller image keeps scale 1.
			double scale = Math.min(1.0, Math.min((double) client.width / bounds.width, (double) client.height / bounds.height));
			int w = (int) (bounds.width * scale);
			int h = (int) (bounds.height * scale);
			e.gc.drawImage(image, 0, 0, bounds.width, bounds.height, (client.width - w) / 2, (client.height - h) / 2, w, h);
		});
		Composite navigation = new Composite(area, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(navigation);
		GridLayoutFactory.fillDefaults().numColumns(3).applyTo(navigation);
		previousButton = new Button(navigation, SWT.PUSH);
		previousButton.setText("< Previous");
		positionLabel = new Label(navigation, SWT.CENTER);
		GridDataFactory.fillDefaults().grab(true, false).align(SWT.FILL, SWT.CENTER).applyTo(positionLabel);
		nextButton = new Button(navigation, SWT.PUSH);
		nextButton.setText("Next >");
		previousButton.addListener(SWT.Selection, e -> show(index - 1));
		nextButton.addListener(SWT.Selection, e -> show(index + 1));
		show(0);
		return area;
	}

	private Image getImage(int i) {
		if (i < 0 || i >= images.length) {
			return null;
		}
		if (images[i] == null) {
			images[i] = dataProvider.create(i, canvas.getDisplay());
		}
		return images[i];
	}

	private void show(int newIndex) {
		// Clamping keeps index in range; with no images min gives -1 and max raises it to 0, which
		// getImage treats as out of range.
		index = Math.max(0, Math.min(newIndex, images.length - 1));
		previousButton.setEnabled(index > 0);
		nextButton.setEnabled(index < images.length - 1);
		positionLabel.setText(images.length == 0 ? "" : (index + 1) + " / " + images.length);
		canvas.redraw();
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.CLOSE_ID, IDialogConstants.CLOSE_LABEL, true);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// Close is the only button this dialog creates, and it reports OK rather than cancel.
		if (buttonId == IDialogConstants.CLOSE_ID) {
			setReturnCode(OK);
			close();
		} else {
			super.buttonPressed(buttonId);
		}
	}

	@Override
	public boolean close() {
		boolean closed = super.close();
		// Images are disposed only when super.close succeeded, since a refused close leaves the
		// canvas painting them; images is null if the dialog area was never made.
		if (closed && images != null) {
			for (Image image : images) {
				if (image != null && !image.isDisposed()) {
					image.dispose();
				}
			}
		}
		return closed;
	}
}
