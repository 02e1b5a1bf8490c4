/*
 * Shows and edits a model attribute that holds a web service operation id in a property section.
 * refresh reads the attribute into a plain text control, inserts two spaces before the first "["
 * and shortens the part before the first "/" to 25 characters. The first external editor link
 * opens an operation chooser for the provider found through webServiceIdExpr, and the last link
 * clears the attribute. Both links write through propSection.valueChanged, and setEnabledBtns
 * keeps the clear link disabled while the shown text is blank.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.dialogs.NavigateTreeSelectionDialog;
import com.cyderex.commons.mf.ui.properties.AbstractMFPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.ide.model.IWebServiceProvider;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.xsd.ui.dialogs.WebServiceOperationChooser;
import com.cyderex.ws.WebServiceOperation;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public class WebServiceOperationPropertyItem extends AbstractMFPropertyItem {
	
	/**
	 * Attribute name without the "@"; it is prefixed whenever the value is read through valueOf.
	 */
	private final String attrName;
	
	private ImageHyperlink selectOpLink;
	
	private ImageHyperlink clearLink;

	/**
	 * Expression evaluated on the selected model; its result is used as the id of the web service
	 * provider element.
	 */
	private String webServiceIdExpr;

	public WebServiceOperationPropertyItem(String attrName, String labelText, String webServiceIdExpr, int externalEditorsCount) {
		super(labelText, externalEditorsCount);
		this.attrName = attrName;
		this.webServiceIdExpr = webServiceIdExpr;
	}

	@Override
	protected Control createPropertyControl(Composite parent,
			final MFPropertySection propSection) {
		// The text gets no listener, so the attribute changes only through the select and clear
		// links.
		return propSection.getWidgetFactory().createText(parent, "");
	}

	@Override
	public void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, Object d) {
		// With no model the text is simply emptied.
		String value=model!=null?model.valueOf("@"+attrName):"";
		if (StringUtils.isBlank(value)) {
			((Text)ctrl).setText("");
		} else {
			// Only a "[" after the first character is spaced out, e.g. "getQuote[in]/x" has index
			// 8 and becomes "getQuote  [in]/x"; a leading "[" (index 0) is left as is.
			int index = value.indexOf("[");
			if (index > 0) {
				value=value.substring(0, index)+"  "+value.substring(index);
			}
			// StringUtils.split treats adjacent separators as one and drops empty tokens, so
			// "a//b" is shown as "a/b" after the join.
			String[] tokens = StringUtils.split(value, "/");
			// abbreviate keeps at most 25 characters and ends a longer first token with "...",
			// e.g. a 30-character token becomes its first 22 characters plus "...".
			tokens[0] = StringUtils.abbreviate(tokens[0], 25);
			((Text)ctrl).setText(StringUtils.join(tokens, "/"));
		}
	}

	@Override
	protected void setEnabledBtns(boolean btnEditable) {
		super.setEnabledBtns(btnEditable);
		if (selectOpLink != null) {
			selectOpLink.setEnabled(btnEditable);
		}
		if (clearLink != null) {
			// Clearing is offered only when the item is editable and there is something to clear.
			clearLink.setEnabled(btnEditable && !StringUtils.isBlank(((Text)ctrl).getText()));
		}
	}

	@Override
	protected ImageHyperlink createImageHyperlink(Composite parent,
			final MFPropertySection propSection, int index) {
		// Index 0 is the selector and the last index is the clear link; any index in between gets
		// no link, and with a single editor only the selector is created.
		if (index == 0) {
			selectOpLink = createImageHyperlink(parent, propSection, "Select Operation", WebMLImages.SELECT_WS_OPERATION.get(), WebMLImages.SELECT_WS_OPERATION_DIS
					.get());
			selectOpLink.addHyperlinkListener(new HyperlinkAdapter() {
				@Override
				public void linkActivated(HyperlinkEvent e) {
					WebServiceOperationPropertyItem.this.selectOperation(propSection);
				}
			});
			return selectOpLink;
		} else if (index == externalEditorsCount - 1) {
			clearLink = createClearHyperlink(parent, propSection);
			clearLink.addHyperlinkListener(new HyperlinkAdapter() {
				@Override
				public void linkActivated(HyperlinkEvent e) {
					propSection.valueChanged(attrName, "", "Clear " + getLabelText());
				}
			});
			return clearLink;
		}
		return null;
	}

	/**
	 * Needs exactly one selected model; it returns quietly when there is none, when the provider
	 * id resolves to nothing, when no dialog is built or when the dialog is cancelled.
	 */
	private void selectOperation(MFPropertySection propSection) {
		IMFElement model = propSection.getSingleModel();
		if (model != null) {
			IWebServiceProvider wsProvider = (IWebServiceProvider) model.getElementById(model.valueOf(webServiceIdExpr));
			if (wsProvider != null) {
				NavigateTreeSelectionDialog dialog = WebServiceOperationChooser.createDialog(wsProvider, model.valueOf("@"+attrName));
				if (dialog != null) {
					// The help id follows the runtime class name, e.g.
					// "com.cyderex.ide.ui.WebServiceOperationPropertyItemDialog" for this class.
					dialog.setHelpContextId("com.cyderex.ide.ui." + this.getClass().getSimpleName() + "Dialog");
					if (dialog.open() == Window.OK) {
						Object operation = dialog.getFirstResult();
						// Only a WebServiceOperation result is stored, as its id; any other
						// selection is ignored.
						if (operation instanceof WebServiceOperation) {
							propSection.valueChanged(attrName, ((WebServiceOperation) operation).getId(), "Change " + getLabelText());
						}
					}
				}
			}
		}
	}
}
