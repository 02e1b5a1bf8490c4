/*
 * Property section that shows a web model's home site view and default locale as two text fields.
 * createControls must run first, since it creates both items that refresh later fills. refresh
 * resolves each id reference on the model to its element and shows that element's label. It makes
 * both fields read-only when the project cannot be edited.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.model.ILocale;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public final class WebModelPropertySectionOld extends AbstractWebMLPropertySection {
	private TextFieldPropertyItem homeSiteViewItem;
	private TextFieldPropertyItem defaultLocaleItem;

	public WebModelPropertySectionOld() {
		super();
	}

	@Override
	public void createControls(Composite parent,
			TabbedPropertySheetPage tabbedPropertySheetPage) {
		super.createControls(parent, tabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		int externalEditorsCount = 0;
		homeSiteViewItem = new TextFieldPropertyItem("homeSiteView", "Home Site View", true, externalEditorsCount); //$NON-NLS-1$ //$NON-NLS-2$
		homeSiteViewItem.createControls(gridComposite, this);
		defaultLocaleItem = new TextFieldPropertyItem("defaultLocale", "Default Locale", true, externalEditorsCount); //$NON-NLS-1$ //$NON-NLS-2$
		defaultLocaleItem.createControls(gridComposite, this);
	}

	protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		// The XPath id() lookup finds the element whose id matches the defaultLocale attribute;
		// the result is cast, so an element of another type there throws ClassCastException.
		ILocale locale = (ILocale) model.selectSingleElement("id(@defaultLocale)"); //$NON-NLS-1$
		defaultLocaleItem.setText(WebMLElementLabelProvider.INSTANCE.getText(locale));
		// Same id lookup for the home site view, shown through the shared label provider.
		ISiteView siteView = (ISiteView) model.selectSingleElement("id(@homeSiteView)"); //$NON-NLS-1$
		homeSiteViewItem.setText(WebMLElementLabelProvider.INSTANCE.getText(siteView));
		if (!isEditableProject) {
			defaultLocaleItem.setReadOnly(true);
			homeSiteViewItem.setReadOnly(true);
		}
	}
}
