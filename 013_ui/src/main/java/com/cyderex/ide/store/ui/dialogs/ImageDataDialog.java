/*
 * Shows an image decoded from a Base64 string in a centered label, or the text "No image" when the
 * string is empty. The decoded Image is released when the dialog's area is disposed.
 */
package com.cyderex.ide.store.ui.dialogs;

import com.cyderex.commons.eclipse.ui.dialogs.CommonDialog;
import com.cyderex.commons.eclipse.ui.dialogs.DialogConfiguration;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Base64;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public final class ImageDataDialog extends CommonDialog {

	/**
	 * Must not be null, since the empty check calls equals on it.
	 */
	private final String imageData;

	public ImageDataDialog(Shell shell, String imageData) {
		super(shell, new DialogConfiguration.Builder()
				.dialogTitle("Image")
				.buttons(IDialogConstants.OK_ID)
				.build());
		this.imageData = imageData;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite mainArea = (Composite) super.createDialogArea(parent);

		Label label = new Label(mainArea, SWT.CENTER);
		if (!imageData.equals("")) {
			try {
				// The string is read as ASCII bytes and decoded from Base64. SWT then parses the
				// resulting bytes as an image file.
				byte[] data = Base64.decodeBase64(imageData.getBytes("ASCII"));
				final Image img = new Image(getShell().getDisplay(),
						new ByteArrayInputStream(data));
				// An SWT Image holds a native resource that is not freed along with the label. It
				// is disposed together with the parent composite instead.
				parent.addDisposeListener(new DisposeListener() {
					@Override
					public void widgetDisposed(DisposeEvent e) {
						img.dispose();
					}
				});
				label.setImage(img);
			} catch (UnsupportedEncodingException e) {
			}
		} else {
			label.setText("No image");
		}
		GridDataFactory.fillDefaults().grab(true, true).applyTo(label);

		return mainArea;
	}
}
