package com.cyderex.commons.startup.commons.dialogs;

import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;

/**
 * Builds the controls of dialogs and wizard pages with the parent's font, and reads their values
 * into a map of settings. The "field" methods add a label and the control as two cells of the
 * parent's grid.
 */
public final class DialogUtils {

	private DialogUtils() {
	}

	/** A composite filling its cell, with a one-column grid. */
	public static Composite createComposite(Composite parent, int style) {
		Composite composite = new Composite(parent, style);
		composite.setFont(parent.getFont());
		composite.setLayout(new GridLayout(1, false));
		fill(composite, new GridData(GridData.FILL_BOTH));
		return composite;
	}

	public static ScrolledComposite createScrolledComposite(Composite parent, int style) {
		ScrolledComposite composite = new ScrolledComposite(parent, style);
		composite.setFont(parent.getFont());
		composite.setExpandHorizontal(true);
		composite.setExpandVertical(true);
		fill(composite, new GridData(GridData.FILL_BOTH));
		return composite;
	}

	public static Label createLabel(Composite parent, String text, int style) {
		Label label = new Label(parent, style);
		label.setFont(parent.getFont());
		label.setText(text == null ? "" : text);
		return label;
	}

	private static Button createButton(Composite parent, String text, int style) {
		Button button = new Button(parent, style);
		button.setFont(parent.getFont());
		button.setText(text == null ? "" : text);
		return button;
	}

	public static Button createButton(Composite parent, String text) {
		return createButton(parent, text, SWT.PUSH);
	}

	public static Button createRadioButton(Composite parent, String text) {
		return createButton(parent, text, SWT.RADIO);
	}

	public static Button createCheckButton(Composite parent, String text) {
		return createButton(parent, text, SWT.CHECK);
	}

	public static Button createToggleButton(Composite parent, String text) {
		return createButton(parent, text, SWT.TOGGLE);
	}

	/** A single-line text filling its cell horizontally. */
	public static Text createText(Composite parent) {
		Text text = new Text(parent, SWT.SINGLE | SWT.BORDER);
		text.setFont(parent.getFont());
		fill(text, new GridData(GridData.FILL_HORIZONTAL));
		return text;
	}

	public static Text createTextArea(Composite parent, int style) {
		Text text = new Text(parent, style);
		text.setFont(parent.getFont());
		fill(text, new GridData(GridData.FILL_BOTH));
		return text;
	}

	public static Table createTable(Composite parent, int style) {
		Table table = new Table(parent, style);
		table.setFont(parent.getFont());
		fill(table, new GridData(GridData.FILL_BOTH));
		return table;
	}

	/** A label and a text. */
	public static Text createStringField(Composite parent, String label) {
		createLabel(parent, label, SWT.NONE);
		return createText(parent);
	}

	/** A label and a check box. */
	public static Button createCheckBoxField(Composite parent, String label) {
		createLabel(parent, label, SWT.NONE);
		return createCheckButton(parent, "");
	}

	/** A check box and its label after it. */
	public static Button createCheckBoxFieldInverseOrder(Composite parent, String label) {
		Button button = createCheckButton(parent, "");
		fill(createLabel(parent, label, SWT.NONE), new GridData(GridData.FILL_HORIZONTAL));
		return button;
	}

	/** A label and a read-only combo of the items, the first one selected. */
	public static Combo createComboField(Composite parent, String label, String[] items) {
		return createComboField(parent, label, null, items);
	}

	public static Combo createComboField(Composite parent, String label, String toolTip, String[] items) {
		createLabel(parent, label, SWT.NONE);
		Combo combo = new Combo(parent, SWT.READ_ONLY | SWT.DROP_DOWN);
		combo.setFont(parent.getFont());
		combo.setItems(items == null ? new String[0] : items);
		if (combo.getItemCount() > 0) {
			combo.select(0);
		}
		combo.setToolTipText(toolTip);
		fill(combo, new GridData(GridData.FILL_HORIZONTAL));
		return combo;
	}

	/** Grid data only where the parent lays out with a grid; other layouts take other data. */
	private static void fill(Control control, GridData data) {
		if (control.getParent().getLayout() == null || control.getParent().getLayout() instanceof GridLayout) {
			control.setLayoutData(data);
		}
	}

	private static FontMetrics fontMetrics(Control control) {
		GC gc = new GC(control);
		try {
			gc.setFont(control.getFont());
			return gc.getFontMetrics();
		} finally {
			gc.dispose();
		}
	}

	public static int convertWidthInCharsToPixels(Control control, int chars) {
		return Dialog.convertWidthInCharsToPixels(fontMetrics(control), chars);
	}

	public static int convertHeightInCharsToPixels(Control control, int chars) {
		return Dialog.convertHeightInCharsToPixels(fontMetrics(control), chars);
	}

	/** The text of a Text or Combo, trimmed. */
	public static void putStringValue(Control control, String key, Map<String, Object> values) {
		String value;
		if (control instanceof Combo) {
			value = ((Combo) control).getText();
		} else {
			value = ((Text) control).getText();
		}
		values.put(key, value.trim());
	}

	public static void putBooleanValue(Button button, String key, Map<String, Object> values) {
		values.put(key, Boolean.valueOf(button.getSelection()));
	}

	/** The number in the text, else the default. */
	public static void putIntegerValue(Text text, String key, Map<String, Object> values, int defaultValue) {
		int value;
		try {
			value = Integer.parseInt(text.getText().trim());
		} catch (NumberFormatException e) {
			value = defaultValue;
		}
		values.put(key, Integer.valueOf(value));
	}

	/**
	 * An action of a button that repeats while the button is held down (after a short delay), and
	 * runs once for a click or the keyboard.
	 */
	public abstract static class LoopFire implements Runnable {
		private static final int FIRST_DELAY = 400;
		private static final int REPEAT_DELAY = 80;

		public static void addListener(final Button button, final LoopFire loopFire) {
			final boolean[] pressed = new boolean[1];
			final boolean[] repeated = new boolean[1];
			final Runnable repeat = new Runnable() {
				@Override
				public void run() {
					if (pressed[0] && !button.isDisposed() && button.isEnabled()) {
						repeated[0] = true;
						loopFire.run();
						button.getDisplay().timerExec(REPEAT_DELAY, this);
					}
				}
			};
			button.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseDown(MouseEvent e) {
					if (e.button == 1) {
						pressed[0] = true;
						repeated[0] = false;
						button.getDisplay().timerExec(FIRST_DELAY, repeat);
					}
				}

				@Override
				public void mouseUp(MouseEvent e) {
					pressed[0] = false;
				}
			});
			button.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					if (!repeated[0]) {
						loopFire.run();
					}
					repeated[0] = false;
				}
			});
		}
	}
}
