package com.cyderex.commons.mf.ui.figures;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.draw2d.ActionEvent;
import org.eclipse.draw2d.ActionListener;
import org.eclipse.draw2d.Clickable;
import org.eclipse.draw2d.Label;
import org.eclipse.swt.graphics.Image;

/** A diagram toggle button showing one image when checked and another when not. */
public class MFToggleButton extends Clickable {

	/** Told when the user turns the button on or off. */
	public interface IToggleStateListener {
		void stateChanged(boolean checked);
	}

	private final Image checkedImage;
	private final Image uncheckedImage;
	private final Label label;
	private final List<IToggleStateListener> listeners = new CopyOnWriteArrayList<IToggleStateListener>();

	public MFToggleButton(Image checkedImage, Image uncheckedImage, boolean checked) {
		super(new Label(), STYLE_TOGGLE);
		this.checkedImage = checkedImage;
		this.uncheckedImage = uncheckedImage;
		this.label = (Label) getChildren().get(0);
		setOpaque(false);
		setBorder(null);
		setSelected(checked);
		updateImage();
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				updateImage();
				for (IToggleStateListener listener : listeners) {
					listener.stateChanged(isSelected());
				}
			}
		});
	}

	public void addToggleStateListener(IToggleStateListener listener) {
		listeners.add(listener);
	}

	public void removeToggleStateListener(IToggleStateListener listener) {
		listeners.remove(listener);
	}

	public boolean isChecked() {
		return isSelected();
	}

	/** Sets the state without telling the listeners (the model's value shown). */
	public void setChecked(boolean checked) {
		setSelected(checked);
		updateImage();
	}

	private void updateImage() {
		label.setIcon(isSelected() ? checkedImage : uncheckedImage);
	}
}
