package com.cyderex.commons.mf.ui.views.properties.tabbed;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

/**
 * The Eclipse tabbed sheet widget factory plus the MF hyperlinks: image links that swap their
 * image with the enabled state, and a three-state check link.
 */
public class TabbedPropertySheetWidgetFactory extends
		org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory {

	public PropertyHyperlink createPropertyHyperlink(Composite parent, int style) {
		PropertyHyperlink link = new PropertyHyperlink(parent, style | getOrientation());
		adapt(link, false, false);
		return link;
	}

	public PropertyBoolean3StateHyperlink createPropertyBoolean3StateHyperlink(Composite parent, int style) {
		PropertyBoolean3StateHyperlink link = new PropertyBoolean3StateHyperlink(parent, style | getOrientation());
		adapt(link, false, false);
		return link;
	}

	/**
	 * An image hyperlink that shows currentImageOk while enabled and currentImageKo while
	 * disabled, and can carry an input (the element the link works on).
	 */
	public static class PropertyHyperlink extends ImageHyperlink {

		private Image currentImageOk;

		private Image currentImageKo;

		private Object currentInput;

		public PropertyHyperlink(Composite parent, int style) {
			super(parent, style);
		}

		public void setCurrentImageOk(Image image) {
			this.currentImageOk = image;
			updateImage();
		}

		public void setCurrentImageKo(Image image) {
			this.currentImageKo = image;
			updateImage();
		}

		public Image getCurrentImageOk() {
			return currentImageOk;
		}

		public Image getCurrentImageKo() {
			return currentImageKo;
		}

		public Object getCurrentInput() {
			return currentInput;
		}

		public void setCurrentInput(Object currentInput) {
			this.currentInput = currentInput;
		}

		@Override
		public void setEnabled(boolean enabled) {
			super.setEnabled(enabled);
			updateImage();
		}

		private void updateImage() {
			if (isDisposed()) {
				return;
			}
			Image img = getEnabled() ? currentImageOk : (currentImageKo != null ? currentImageKo : currentImageOk);
			if (img != null && img != getImage()) {
				setImage(img);
			}
		}
	}

	/**
	 * A hyperlink toggling between checked and unchecked; UNKNOWN is shown for a mixed or missing
	 * value; toggle() gives CHECKED for it.
	 */
	public static class PropertyBoolean3StateHyperlink extends PropertyHyperlink {

		public enum State {
			CHECKED, UNCHECKED, UNKNOWN;

			public State toggle() {
				return this == CHECKED ? UNCHECKED : CHECKED;
			}
		}

		private State state = State.UNKNOWN;

		private Image checkedImage;

		private Image uncheckedImage;

		private Image unknownImage;

		public PropertyBoolean3StateHyperlink(Composite parent, int style) {
			super(parent, style);
		}

		public void setImages(Image checked, Image unchecked, Image unknown) {
			this.checkedImage = checked;
			this.uncheckedImage = unchecked;
			this.unknownImage = unknown;
			setState(state);
		}

		public State getState() {
			return state;
		}

		public void setState(State state) {
			this.state = state == null ? State.UNKNOWN : state;
			Image img = this.state == State.CHECKED ? checkedImage
					: this.state == State.UNCHECKED ? uncheckedImage : unknownImage;
			if (img != null && !isDisposed()) {
				setImage(img);
			}
		}
	}
}
