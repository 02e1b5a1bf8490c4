/*
 * Presents a non-editable combo of the parameters offered by the component a variable points to,
 * plus a clear link. refresh reads the element's "componentId" and current parameter, asks
 * VariableHelper for the parameter list under the top-level panel's root element, sorted by the
 * coupling dialog's comparator, and hands matching value and label arrays to setItems. The clear
 * link writes an empty string to the parameter attribute. setEnabledBtns enables that link only
 * while the item is editable and the combo shows text.
 */
package com.cyderex.ide.ui.properties.items;

import com.google.common.collect.Lists;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.mf.ui.swt.CCombo2;
import com.cyderex.ide.core.VariableHelper;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.core.operations.VariableClipboardHandler;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.ui.dialogs.CouplingDialog;
import com.cyderex.ide.ui.dialogs.VariablesDialog;

import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public final class VariableParameterPropertyItem extends ComboPropertyItem {

	/**
	 * Same attribute name that the constructor passes to super as the property's attribute.
	 */
	private String parameterAttrName = VariableClipboardHandler.PARAMETER_ATTRIBUTE_TO_COPY.getAttributeName();
	/**
	 * Attribute holding the component whose parameters are listed.
	 */
	private String pageComponentIdAttrName = "componentId";
	protected ImageHyperlink clearLink;

	public VariableParameterPropertyItem(int externalEditorsCount) {
		super(VariableClipboardHandler.PARAMETER_ATTRIBUTE_TO_COPY.getAttributeName(),
				VariableClipboardHandler.PARAMETER_ATTRIBUTE_TO_COPY.getLabel(), externalEditorsCount, false);
	}

	protected ImageHyperlink createImageHyperlink(Composite parent, final MFPropertySection propSection, int index) {
		if (index == 0) {
			// clearLink stays null until index 0 is built, which is why setEnabledBtns checks it.
			clearLink = createClearHyperlink(parent, propSection);	
			clearLink.addHyperlinkListener(new HyperlinkAdapter() {
	            public void linkActivated(HyperlinkEvent e) {
					// Clearing passes the empty string as the new value directly, not a command.
					propSection.valueChanged(parameterAttrName, "", "Change " + getLabelText());
	            }
	        });
			return clearLink;													
		}
		return null;
	}
	
	@Override
	protected void setEnabledBtns(boolean ctrlEditable) {
		super.setEnabledBtns(ctrlEditable);
		if (clearLink != null) {
			CCombo2 combo = (CCombo2) ctrl;
			// The clear link is enabled only while the property is editable and the combo shows a value.
			boolean clearEnabled = ctrlEditable && !combo.getText().equals("");
			clearLink.setEnabled(clearEnabled);
		}
	}

	@Override
	public void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, Object data) {
		CCombo2 combo = (CCombo2) ctrl;
		// Typing is turned off, so only listed parameters can be picked.
		combo.setEditable(false);
		// model is dereferenced at once, so refresh needs a non-null element placed under a
		// generic panel-like.
		String pageComponentId = model.valueOf("@" + pageComponentIdAttrName);
		String parameter = model.valueOf("@" + parameterAttrName);
		IGenericPanelLike genericPage = WebModelHelper.getTopLevelGenericPanelLikeIncludingContentPage(model);
		List<String> valuesList = Lists.newArrayList();
		List<String> labelsList = Lists.newArrayList();
		List<VariableHelper.ParameterInfo> paramInfos = VariableHelper.getParameterInfoList(pageComponentId,
				genericPage.getRootElement(), CouplingDialog.IO_PARAMETER_COMPARATOR, VariablesDialog.PARAMETER_HOLDER_NAME_PROVIDER);
		
		// Values and labels stay index-aligned: a parameter named "p1" with label "Param 1" lands
		// at the same index in both lists.
		for (VariableHelper.ParameterInfo info : paramInfos) {
			valuesList.add(info.name);
			labelsList.add(info.label);
		}
		String[] values = valuesList.toArray(new String[0]);
		String[] labels = labelsList.toArray(new String[0]);
		// The element's current parameter is passed along with the values and labels.
		setItems(values, labels, parameter, "", "");
	}
}
