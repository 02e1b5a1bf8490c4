/*
 * Specializes the XPath-based id-ref item so the browse dialog allows only single selection and
 * both dialog and element labels come from WebMLElementLabelProvider.INSTANCE. refresh runs the
 * base refresh first and then overwrites the text control with the static text of the referenced
 * ids, so that text is what the user sees.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.IdRefByXPathPropertyItem;
import com.cyderex.commons.mf.ui.viewers.IMFElementLabelProvider;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.List;

import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Text;

public class WebMLIdRefByXPathPropertyItem extends
		IdRefByXPathPropertyItem {

	public WebMLIdRefByXPathPropertyItem(String attrName, String labelText,
			String descriptionDialog, int externalEditorsCount) {
		super(attrName, labelText, descriptionDialog, true, externalEditorsCount);
	}

	public WebMLIdRefByXPathPropertyItem(String attrName, String labelText,
			String descriptionDialog, int clearLinkIndex,
			int externalEditorsCount, String jumperBtnToolTip,
			Image jumperBtnImg, Image jumperBtnDisImg) {
		super(attrName, labelText, descriptionDialog, clearLinkIndex,
				externalEditorsCount, jumperBtnToolTip, jumperBtnImg,
				jumperBtnDisImg);
	}

	/**
	 * Final, so no subclass can switch the dialog to multiple selection.
	 */
	public final boolean enableDialogMultiSelection(IMFElement elem) {
		return false;
	}

	protected final IBaseLabelProvider getDialogLabelProvider() {
		return WebMLElementLabelProvider.INSTANCE;
	}
	
	protected String getHelpContextId() {
		// For example, this class gives "com.cyderex.ide.ui.WebMLIdRefByXPathPropertyItemDialog";
		// each subclass gets its own id from its simple name.
		return "com.cyderex.ide.ui." + getClass().getSimpleName() + "Dialog";
	}

	@Override
	public final void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, Object data) {
		// Must run before the setText below, otherwise the base refresh could replace the static
		// id-ref text.
		super.refresh(models, model, commonParent, data);
		((Text)ctrl).setText( WebMLElementLabelProvider.getIdRefsAttributeAsStaticText(model, getAttributeName()));
	}
	
	/**
	 * Final, so every subclass labels elements with the same shared provider.
	 */
	protected final IMFElementLabelProvider getMFElementLabelProvider() {
		return WebMLElementLabelProvider.INSTANCE;
	}
}
