package com.cyderex.commons.mf.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * A text field editing the attribute attrName. The value is written when the user presses Enter
 * or leaves the field, after the validator accepted it. For a multiple selection the field shows
 * the value shared by all models, or stays empty.
 */
public class TextFieldPropertyItem extends AbstractMFPropertyItem {

	private final String attrName;

	private final boolean readOnly;

	private TextChangeHelper listener;

	private String shownValue;

	public TextFieldPropertyItem(String attrName, String labelText, boolean readOnly, int externalEditorsCount) {
		super(labelText, externalEditorsCount);
		this.attrName = attrName;
		this.readOnly = readOnly;
	}

	public TextFieldPropertyItem(IClipboardAttributeDescriptor descriptor, boolean readOnly, int externalEditorsCount) {
		this(descriptor.getAttributeName(), descriptor.getLabel(), readOnly, externalEditorsCount);
	}

	@Override
	public String getPropertyId() {
		return getAttributeName();
	}

	public String getAttributeName() {
		return attrName;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	@Override
	protected Control createPropertyControl(Composite parent, final MFPropertySection propSection) {
		final Text text = propSection.getWidgetFactory().createText(parent, "", SWT.SINGLE | (readOnly ? SWT.READ_ONLY : SWT.NONE));
		if (!readOnly) {
			listener = new TextChangeHelper() {
				@Override
				public void textChanged(Control control) {
					commit(text.getText());
				}
			};
			listener.startListeningTo(text);
			listener.startListeningForEnter(text);
		}
		return text;
	}

	/** Validates and writes the typed value, unless it is the value shown. */
	protected void commit(String newValue) {
		if (newValue.equals(shownValue == null ? "" : shownValue)) {
			return;
		}
		if (validate(newValue) != null) {
			return;
		}
		shownValue = newValue;
		propSection.valueChanged(attrName, newValue, "Change " + getLabelText());
	}

	public Text getTextControl() {
		return (Text) ctrl;
	}

	/** The value of the model shown in the field: the attribute by default. */
	public String getModelValue(IMFElement model) {
		return model.valueOf("@" + attrName);
	}

	/** What the field shows for a model without value (an inherited or default value); "" by default. */
	protected String getTextWhenEmpty(IMFElement model) {
		return "";
	}

	/**
	 * The value of the item's attribute on model; with model null, the value all models share
	 * ("" when they differ or there are none).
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
					return "";
				}
			}
		}
		return value == null ? "" : value;
	}

	@Override
	public void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, Object data) {
		handlePreRefresh(models, model, commonParent, data);
		String value = null;
		if (model != null) {
			value = getModelValue(model);
		} else if (models != null && !models.isEmpty()) {
			for (IMFElement m : models) {
				String v = getModelValue(m);
				v = v == null ? "" : v;
				if (value == null) {
					value = v;
				} else if (!value.equals(v)) {
					value = "";
					break;
				}
			}
		}
		if (getTextControl() != null) {
			// a hint is one empty element's own: none left from an element shown before
			getTextControl().setMessage("");
		}
		if ((value == null || value.isEmpty()) && model != null) {
			String whenEmpty = getTextWhenEmpty(model);
			setText(value == null ? "" : value);
			if (whenEmpty != null && !whenEmpty.isEmpty() && getTextControl() != null) {
				getTextControl().setMessage(whenEmpty);
			}
		} else {
			setText(value);
		}
		setErrorStatus(null);
		handlePostRefresh(models, model, commonParent, data);
		notifyRefreshed(models, model, commonParent, data);
	}

	/** Shows value without reporting it as a user change. */
	public void setText(String value) {
		shownValue = value == null ? "" : value;
		Text text = getTextControl();
		if (text == null || text.isDisposed() || text.getText().equals(shownValue)) {
			return;
		}
		if (listener != null) {
			listener.startNonUserChange();
		}
		try {
			text.setText(shownValue);
		} finally {
			if (listener != null) {
				listener.finishNonUserChange();
			}
		}
	}

	/** The value last shown or written. */
	protected String getShownValue() {
		return shownValue;
	}

	public String getText() {
		Text text = getTextControl();
		return text == null || text.isDisposed() ? shownValue : text.getText();
	}

	@Override
	protected void setEnabledCtrl(boolean ctrlEditable) {
		Text text = getTextControl();
		if (text != null && !text.isDisposed()) {
			text.setEditable(ctrlEditable && !readOnly);
			text.setEnabled(isEnabled());
		}
	}
}
