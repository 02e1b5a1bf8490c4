/*
 * Shows the web model's "Home Web View" as a text field with no external editors. On refresh, the
 * field shows the label of the view that homeWebView refers to.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.model.IWebView;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public final class WebModelPropertySection extends AbstractWebMLPropertySection {

	private TextFieldPropertyItem homeWebViewItem;

	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		int externalEditorsCount = 0;

		homeWebViewItem = new TextFieldPropertyItem(
			"homeWebView", "Home Web View",
			true, externalEditorsCount);
		homeWebViewItem.createControls(gridComposite, this);
	}

	@Override
	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
		// The XPath id() function finds the element whose id equals the homeWebView attribute. It
		// yields null when there is no match.
		IWebView webView = (IWebView)model.selectSingleElement("id(@homeWebView)");
		homeWebViewItem.setText(WebMLElementLabelProvider.INSTANCE.getText(webView));
		// Only read-only projects change the field. Nothing here clears read-only again.
		if (!isEditableProject) {
			homeWebViewItem.setReadOnly(true);
		}
	}

}
