package com.cyderex.commons.mf.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.ui.swt.CCombo2;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

/**
 * A read-only combo choosing the value of attrName among values shown by labels. An empty
 * current value shows the inherited value in grey (or emptyInheritedLabel); a current value that
 * is not among the values is shown with the ERROR status, a missing inherited one with
 * INHERITED_EMPTY. Each status may have an icon and tooltip.
 */
public class ComboPropertyItem extends AbstractMFPropertyItem {

	public enum Status {
		OK, INHERITED, INHERITED_EMPTY, ERROR
	}

	public static final Color INHERITED_ERROR_COLOR = new Color(Display.getDefault(), new RGB(200, 90, 90));

	public static final Color INHERITED_COLOR = Display.getDefault().getSystemColor(SWT.COLOR_DARK_GRAY);

	/** The attribute edited. */
	public final String id;

	private final boolean acceptEmptyCurrentValue;

	private final Map<Status, Image> iconImages = new EnumMap<Status, Image>(Status.class);

	private final Map<Status, String> iconToolTips = new EnumMap<Status, String>(Status.class);

	/** The values of the combo entries. */
	protected String[] values = new String[0];

	private String[] labels = new String[0];

	private String currentValue = "";

	private Status status = Status.OK;

	/** The error set last, shown or not by the item's state. */
	private String error;


	public ComboPropertyItem(String attrName, String labelText, int externalEditorsCount) {
		this(attrName, labelText, externalEditorsCount, true);
	}

	/** acceptEmptyCurrentValue: whether choosing the empty value (clearing the attribute) is allowed. */
	public ComboPropertyItem(String attrName, String labelText, int externalEditorsCount, boolean acceptEmptyCurrentValue) {
		super(labelText, externalEditorsCount);
		this.id = attrName;
		this.acceptEmptyCurrentValue = acceptEmptyCurrentValue;
	}

	public ComboPropertyItem(IClipboardAttributeDescriptor descriptor, int externalEditorsCount) {
		this(descriptor.getAttributeName(), descriptor.getLabel(), externalEditorsCount);
	}

	public ComboPropertyItem(IClipboardAttributeDescriptor descriptor, int externalEditorsCount,
			boolean acceptEmptyCurrentValue) {
		this(descriptor.getAttributeName(), descriptor.getLabel(), externalEditorsCount, acceptEmptyCurrentValue);
	}

	public String getAttributeName() {
		return id;
	}

	@Override
	protected Control createPropertyControl(Composite parent, final MFPropertySection propSection) {
		final CCombo2 combo = new CCombo2(parent, SWT.FLAT | SWT.READ_ONLY | SWT.BORDER);
		propSection.getWidgetFactory().adapt(combo, false, false);
		combo.setVisibleItemCount(20);
		combo.addSelectionListener(createSelectionListener(combo, propSection));
		return combo;
	}

	/** The listener of the combo's choices; by default it writes the value chosen ({@link #select(String)}). */
	protected SelectionListener createSelectionListener(final CCombo2 combo, MFPropertySection propSection) {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int index = combo.getSelectionIndex();
				if (index < 0 || index >= values.length) {
					return;
				}
				select(values[index]);
			}
		};
	}

	/** Writes value, unless it is the current value or an empty value that is not accepted. */
	protected void select(String value) {
		if (value.equals(currentValue) || (value.isEmpty() && !acceptEmptyCurrentValue)) {
			return;
		}
		if (validate(value) != null) {
			return;
		}
		currentValue = value;
		propSection.valueChanged(id, value, "Change " + getLabelText());
	}

	public CCombo2 getComboControl() {
		return (CCombo2) ctrl;
	}

	public void registerIconImage(Status status, Image image) {
		iconImages.put(status, image);
	}

	public void registerIconToolTipText(Status status, String toolTip) {
		iconToolTips.put(status, toolTip);
	}

	public Status getStatus() {
		return status;
	}

	/** Values shown by themselves. */
	public void setItems(String[] values, String currentValue, String inheritedValue, String emptyInheritedLabel) {
		setItems(values, values, currentValue, inheritedValue, emptyInheritedLabel);
	}

	/**
	 * Fills the combo and shows currentValue, or when it is empty the inherited value in grey (or
	 * emptyInheritedLabel when there is none).
	 */
	public void setItems(String[] values, String[] labels, String currentValue, String inheritedValue,
			String emptyInheritedLabel) {
		this.values = values == null ? new String[0] : values;
		String[] shown = labels == null ? this.values : labels;
		this.labels = shown;
		this.currentValue = currentValue == null ? "" : currentValue;
		String inherited = inheritedValue == null ? "" : inheritedValue;
		CCombo2 combo = getComboControl();
		if (combo == null || combo.isDisposed()) {
			return;
		}
		combo.setItems(shown);
		int index = Arrays.asList(this.values).indexOf(this.currentValue);
		if (!this.currentValue.isEmpty()) {
			if (index >= 0) {
				combo.select(index);
				status = Status.OK;
				combo.setTextForeground(combo.getForeground());
			} else {
				combo.setText(this.currentValue);
				status = Status.ERROR;
				combo.setTextForeground(INHERITED_ERROR_COLOR);
			}
		} else {
			int inheritedIndex = Arrays.asList(this.values).indexOf(inherited);
			if (index >= 0 && inherited.isEmpty()) {
				combo.select(index);
				status = Status.OK;
				combo.setTextForeground(combo.getForeground());
			} else if (!inherited.isEmpty()) {
				combo.setText(inheritedIndex >= 0 && inheritedIndex < shown.length ? shown[inheritedIndex] : inherited);
				status = inheritedIndex >= 0 ? Status.INHERITED : Status.INHERITED_EMPTY;
				combo.setTextForeground(inheritedIndex >= 0 ? INHERITED_COLOR : INHERITED_ERROR_COLOR);
			} else {
				combo.setText(emptyInheritedLabel == null ? "" : emptyInheritedLabel);
				status = Status.INHERITED_EMPTY;
				combo.setTextForeground(INHERITED_COLOR);
			}
		}
		String tip = iconToolTips.get(status);
		Image img = iconImages.get(status);
		setErrorStatus(img != null || status == Status.ERROR ? (tip != null ? tip : status == Status.ERROR ? "Invalid value" : null) : null);
	}

	/** The value of the model shown in the combo: the attribute by default. */
	public String getModelValue(IMFElement model) {
		return model.valueOf("@" + id);
	}

	/**
	 * The value of the item's attribute on model; with model null, the value all models share
	 * (null when they differ, "" when there are none).
	 */
	protected String getCommonValue(List<IMFElement> models, IMFElement model, Object data) {
		if (model != null) {
			return getModelValue(model);
		}
		String value = null;
		if (models != null) {
			for (IMFElement m : models) {
				String v = getModelValue(m);
				v = v == null ? "" : v;
				if (value == null) {
					value = v;
				} else if (!value.equals(v)) {
					return null;
				}
			}
		}
		return value == null ? "" : value;
	}

	@Override
	public void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, Object data) {
		handlePreRefresh(models, model, commonParent, data);
		// several elements (model null): the value they share, none from an element shown before
		if ((model != null || (models != null && !models.isEmpty())) && getComboControl() != null) {
			String value = getCommonValue(models, model, data);
			if (value == null) {
				// their values differ: no entry, and the one chosen is written to them all
				setItems(values, labels, "", "", "");
				getComboControl().setText("");
				currentValue = null;
			} else if (!value.equals(currentValue)) {
				setItems(values, labels, value, "", "");
			}
		}
		handlePostRefresh(models, model, commonParent, data);
		notifyRefreshed(models, model, commonParent, data);
	}

	/** Shows currentValue among the entries already set. */
	public void setText(String currentValue) {
		setItems(values, labels, currentValue, "", "");
	}

	/** Shows currentValue, or inheritedValue (or emptyInheritedLabel) when it is empty. */
	public void setText(String currentValue, String inheritedValue, String emptyInheritedLabel) {
		setItems(values, labels, currentValue, inheritedValue, emptyInheritedLabel);
	}

	/** The value selected, or "" for none (null while the elements shown differ). */
	public String getCurrentValue() {
		return currentValue;
	}

	@Override
	protected void setEnabledCtrl(boolean ctrlEditable) {
		CCombo2 combo = getComboControl();
		if (combo != null && !combo.isDisposed()) {
			combo.setEnabled(ctrlEditable);
		}
		setErrorStatus(error);
	}

	/**
	 * Whether an error (e.g. a table not found) is still shown while the item is disabled or not
	 * editable; by default it is not.
	 */
	protected boolean accectErrorStatusIfNotEditable() {
		return false;
	}

	/** Keeps the error, shown while the item is enabled and editable (or accepts it otherwise). */
	@Override
	public void setErrorStatus(String message) {
		error = message;
		super.setErrorStatus((isEnabled() && isEditable()) || accectErrorStatusIfNotEditable() ? message : null);
	}
}
