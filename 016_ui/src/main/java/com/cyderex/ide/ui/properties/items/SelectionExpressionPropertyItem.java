/*
 * Shows a selection-expression attribute of the selected element as a read-only, abbreviated label
 * in a text field, with an edit link and a clear link beside it. The edit link opens
 * SelectionExpressionDialog on the raw attribute value and writes its string result back through
 * the property section. The clear link writes an empty string. refresh rebuilds the label from the
 * attribute, reports any error message from the label computation, and enables the clear link only
 * while the label is non-empty.
 */
package com.cyderex.ide.ui.properties.items;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.AbstractMFPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.ide.core.IWebMLElementLabelProvider;
import com.cyderex.ide.core.LabelConditionalExpressionCustom;
import com.cyderex.ide.ui.dialogs.SelectionExpressionDialog;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public class SelectionExpressionPropertyItem extends AbstractMFPropertyItem {



	/**
	 * This flag is handed to the dialog; the constructor sets it to true, and only the setter
	 * changes it.
	 */
	private boolean supportIfNullProperty;
	
	private final String attributeName;
	/**
	 * Kept because refresh toggles its enabled state; it is assigned when link number 1 is
	 * created, which has to happen before refresh runs.
	 */
	private ImageHyperlink clearLink;
	
	public SelectionExpressionPropertyItem(String attributeName, String labelText, int numCol) {
		super(labelText, numCol);
		this.attributeName = attributeName;
		// A null or empty name fails with IllegalArgumentException; the name builds the "@name"
		// lookup that edit and refresh use.
		Preconditions.checkArgument(!Strings.isNullOrEmpty(this.attributeName));
		setSupportIfNullProperty(true);
	}

	public void setSupportIfNullProperty(boolean supportIfNullProperty) {
		this.supportIfNullProperty = supportIfNullProperty;
	}
	
	private void edit(final MFPropertySection propSection, final Shell parentShell) {
		IMFElement model = propSection.getSingleModel();
		if (model == null) {
			return ;
		}
		String initialValue = model.valueOf("@" + attributeName);
		SelectionExpressionDialog dialog = new SelectionExpressionDialog(parentShell, model, initialValue, propSection.getWidgetFactory(), supportIfNullProperty);
		if ( dialog.open() == Dialog.OK) {
			Object[] result = dialog.getResult();
            // Only a String first result counts; cancel or any other result leaves the attribute
            // unchanged.
            if (result != null && result.length > 0 && (result[0] instanceof String)) {
                String newValue = (String) result[0];
                propSection.valueChanged(attributeName, newValue, new StringBuilder().append("Change ").append(getLabelText()).toString());
            }
		}
	}

	@Override
	protected final ImageHyperlink createImageHyperlink(
			Composite wrapper, final MFPropertySection propSection,
			int imageLinkNum) {
		// Link 0 is the edit link and link 1 the clear link; any other index gets no link.
		if (imageLinkNum == 0) {
            final ImageHyperlink editLink = createEditHyperlink(wrapper, propSection);
            editLink.addHyperlinkListener(new HyperlinkAdapter() {
                @Override
                public void linkActivated(HyperlinkEvent e) {
                    edit(propSection, editLink.getShell());
                }
            });
			return editLink;
		}
		else if (imageLinkNum == 1){
			clearLink = createClearHyperlink(wrapper, propSection);
            clearLink.addHyperlinkListener(new HyperlinkAdapter() {
                @Override
                public void linkActivated(HyperlinkEvent e) {
                    // Clearing writes the empty string as the new value, with an undo label of the
                    // form "Clear <label text>".
                    propSection.valueChanged(attributeName, "", new StringBuilder().append("Clear ").append(getLabelText()).toString());
                }
            });
			return clearLink;
		}
		return null;
	}
	
	@Override
	protected Control createPropertyControl(Composite wrapper, MFPropertySection propSection) {
		return propSection.getWidgetFactory().createText(wrapper, "");
	}
	
	@Override
	public void refresh(List<IMFElement> allSelected, IMFElement single, IMFElement commonParent, Object user) {
		// With no single model, the label is empty and no error is shown.
		LabelConditionalExpressionCustom pair = single == null ? null : getLabelExpression(single, single.valueOf("@" + attributeName));
		String value = pair != null ? pair.label : "";
		String msg =  pair != null ? pair.errorMessage : null;
		setErrorStatus(msg);
		String abbreviated = value;
		// A width of zero or less turns abbreviation off. Otherwise StringUtils.abbreviate cuts
		// the text and ends it with "..."; for example, width 10 turns "a = b and c = d" into "a =
		// b a...".
		if (WebMLElementLabelProvider.PROPERTY_ABBREVIATE_WIDTH > 0) {
            abbreviated = StringUtils.abbreviate(abbreviated, WebMLElementLabelProvider.PROPERTY_ABBREVIATE_WIDTH);
        }
        ((Text) ctrl).setText(abbreviated);
		// The clear link follows the full label, not the abbreviated text.
		boolean clearEnabled = !value.equals("");
        clearLink.setEnabled(clearEnabled);
	}
	
	@Override
	protected void setEnabledCtrl(boolean ctrlEditable) {
		// the text field is never editable; the value is changed through the edit dialog
		super.setEnabledCtrl(false);
	}

	/**
	 * The label and error message come from LabelConditionalExpressionCustom, which is given the
	 * same abbreviate width that refresh uses.
	 */
	private static final LabelConditionalExpressionCustom getLabelExpression(IMFElement selector, String xmlAttrValue) {
        int abbreviateWidth = WebMLElementLabelProvider.PROPERTY_ABBREVIATE_WIDTH;
        IWebMLElementLabelProvider labelProvider = WebMLElementLabelProvider.INSTANCE;
        return LabelConditionalExpressionCustom.getLabelConditionalExpressionCustom(selector, xmlAttrValue, abbreviateWidth, labelProvider);
    }

}
