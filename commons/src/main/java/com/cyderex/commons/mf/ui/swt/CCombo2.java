package com.cyderex.commons.mf.ui.swt;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * A custom combo that tells listeners before and after its list drops down, exposes its text
 * field, and selects by Integer (null clears the selection).
 */
public class CCombo2 extends CCombo {

	/** Told when the user opens the list. */
	public interface DropDownListener {

		void aboutToDropDown();

		void droppedDown();
	}

	private final List<DropDownListener> dropDownListeners = new ArrayList<DropDownListener>();

	public CCombo2(Composite parent, int style) {
		super(parent, style);
		for (Control child : getChildren()) {
			if (child instanceof Button) {
				child.addListener(SWT.MouseDown, new Listener() {
					public void handleEvent(Event event) {
						fireDropDown();
					}
				});
			}
		}
	}

	/** CCombo may be subclassed here (SWT refuses subclasses of its widgets unless they say so). */
	@Override
	protected void checkSubclass() {
	}

	public static CCombo2 createCCombo2(Composite parent, String[] items) {
		CCombo2 combo = new CCombo2(parent, SWT.BORDER | SWT.READ_ONLY);
		combo.setItems(items);
		return combo;
	}

	/** A combo painted like the form's other widgets, without a border of its own. */
	public static CCombo2 createFormCCombo2(Composite parent, int style, FormToolkit toolkit) {
		CCombo2 combo = new CCombo2(parent, style | SWT.FLAT);
		toolkit.adapt(combo, true, false);
		return combo;
	}

	/** A form combo with the toolkit's painted border. */
	public static CCombo2 createFormCCombo2WithBorder(Composite parent, int style, FormToolkit toolkit) {
		CCombo2 combo = createFormCCombo2(parent, style, toolkit);
		combo.setData(FormToolkit.KEY_DRAW_BORDER, FormToolkit.TEXT_BORDER);
		toolkit.paintBordersFor(parent);
		return combo;
	}

	public void addDropDownListener(DropDownListener listener) {
		dropDownListeners.add(listener);
	}

	public void removeDropDownListener(DropDownListener listener) {
		dropDownListeners.remove(listener);
	}

	private void fireDropDown() {
		for (DropDownListener listener : new ArrayList<DropDownListener>(dropDownListeners)) {
			listener.aboutToDropDown();
		}
		getDisplay().asyncExec(new Runnable() {
			public void run() {
				if (!isDisposed()) {
					for (DropDownListener listener : new ArrayList<DropDownListener>(dropDownListeners)) {
						listener.droppedDown();
					}
				}
			}
		});
	}

	private boolean arrowVisible = true;

	private boolean arrowLayoutHooked;

	/** Shows or hides the drop-down arrow; without it the text takes the whole combo. */
	public void setArrowVisibility(boolean visible) {
		if (arrowVisible == visible) {
			return;
		}
		arrowVisible = visible;
		if (!arrowLayoutHooked) {
			arrowLayoutHooked = true;
			// runs after the combo's own layout on resize
			addListener(SWT.Resize, event -> layoutWithoutArrow());
		}
		for (Control child : getChildren()) {
			if (child instanceof Button) {
				child.setVisible(visible);
			}
		}
		notifyListeners(SWT.Resize, new Event());
	}

	private void layoutWithoutArrow() {
		Text text = getTextWidget();
		if (!arrowVisible && text != null) {
			org.eclipse.swt.graphics.Rectangle area = getClientArea();
			text.setBounds(area.x, area.y, area.width, area.height);
		}
	}

	/** The text field of the combo. */
	public Text getTextWidget() {
		for (Control child : getChildren()) {
			if (child instanceof Text) {
				return (Text) child;
			}
		}
		return null;
	}

	public void setTextForeground(Color color) {
		Text text = getTextWidget();
		if (text != null) {
			text.setForeground(color);
		}
	}

	/** Selects the item at the index; null clears the selection and the text. */
	public void select(Integer index) {
		if (index == null) {
			deselectAll();
			setText("");
		} else {
			select(index.intValue());
		}
	}
}
