package com.cyderex.commons.mf.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State;

import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;

/**
 * A check box for the boolean attribute attrName ("true"/"false"). A multiple selection with
 * different values shows UNKNOWN; checking writes "true" to every model.
 */
public class NewBooleanPropertyItem extends AbstractMFPropertyItem {

	/** The attribute edited. */
	protected final String attrName;

	private State state = State.UNKNOWN;

	private final String[] stateLabels;

	public NewBooleanPropertyItem(String attrName, String labelText, int externalEditorsCount) {
		this(attrName, labelText, externalEditorsCount, null, null, null);
	}

	/** The check box is followed by checkedLabel, uncheckedLabel or unknownLabel. */
	public NewBooleanPropertyItem(String attrName, String labelText, int externalEditorsCount, String checkedLabel,
			String uncheckedLabel, String unknownLabel) {
		super(labelText, externalEditorsCount);
		this.attrName = attrName;
		this.stateLabels = checkedLabel == null ? null : new String[] { checkedLabel, uncheckedLabel, unknownLabel };
	}

	public NewBooleanPropertyItem(IClipboardAttributeDescriptor descriptor, int externalEditorsCount) {
		this(descriptor.getAttributeName(), descriptor.getLabel(), externalEditorsCount);
	}

	@Override
	public String getPropertyId() {
		return attrName;
	}

	public String getAttributeName() {
		return attrName;
	}

	@Override
	protected Control createPropertyControl(Composite parent, MFPropertySection propSection) {
		final PropertyBoolean3StateHyperlink link = propSection.getWidgetFactory()
				.createPropertyBoolean3StateHyperlink(parent, SWT.NONE);
		link.setImages(MFImages.CHECKBOX_TRUE.get(), MFImages.CHECKBOX_FALSE.get(), MFImages.CHECKBOX_FALSE.getDisabled());
		link.addHyperlinkListener(new HyperlinkAdapter() {
			@Override
			public void linkActivated(HyperlinkEvent e) {
				toggle();
			}
		});
		return link;
	}

	/**
	 * Whether the check box shows the inverse of the attribute (checked for "false"), e.g. "Show"
	 * over a hide attribute.
	 */
	protected boolean isNegative() {
		return false;
	}

	/** Writes the opposite of the shown state (CHECKED for UNKNOWN). */
	public void toggle() {
		State newState = state.toggle();
		boolean newValue = (newState == State.CHECKED) != isNegative();
		if (validate(Boolean.toString(newValue)) != null) {
			return;
		}
		setState(newState);
		applyChanges(newValue, propSection);
	}

	/**
	 * Hands newValue to the section as a Boolean (the sections' getCommand turn it into their
	 * commands; the default one writes "true"/"false" to the attribute of the selected models).
	 */
	protected void applyChanges(boolean newValue, MFPropertySection propSection) {
		propSection.valueChanged(attrName, Boolean.valueOf(newValue), "Change " + getLabelText());
	}

	/** The state of one model: CHECKED when the attribute is "true" (inverted when negative). */
	protected State getSingleState(IMFElement model, Object data) {
		if (model == null) {
			return State.UNKNOWN;
		}
		return "true".equals(model.valueOf("@" + attrName)) != isNegative() ? State.CHECKED : State.UNCHECKED;
	}

	@Override
	public void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, Object data) {
		handlePreRefresh(models, model, commonParent, data);
		State newState;
		List<IMFElement> elements = models;
		if (model != null || models == null || models.isEmpty()) {
			newState = getSingleState(model, data);
			elements = Collections.singletonList(model);
		} else {
			newState = null;
			for (IMFElement m : models) {
				State s = getSingleState(m, data);
				if (newState == null) {
					newState = s;
				} else if (newState != s) {
					newState = State.UNKNOWN;
					break;
				}
			}
		}
		setState(newState);
		// several elements: as for the state, the items' own step after it reads each of them
		for (IMFElement m : elements) {
			handlePostRefresh(models, m, commonParent, data);
		}
		notifyRefreshed(models, model, commonParent, data);
	}

	public State getState() {
		return state;
	}

	protected void setState(State state) {
		this.state = state == null ? State.UNKNOWN : state;
		if (ctrl != null && !ctrl.isDisposed()) {
			((PropertyBoolean3StateHyperlink) ctrl).setState(this.state);
			if (stateLabels != null) {
				((PropertyBoolean3StateHyperlink) ctrl).setText(stateLabels[this.state.ordinal()]);
				ctrl.getParent().layout(new org.eclipse.swt.widgets.Control[] { ctrl });
			}
		}
	}

	public boolean isChecked() {
		return state == State.CHECKED;
	}
}
