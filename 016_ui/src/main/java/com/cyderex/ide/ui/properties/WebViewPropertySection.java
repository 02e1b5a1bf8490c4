/*
 * Builds the property sheet section for web views: id, name, home view element, login page, home
 * flag, protection, roles and URL name. The home flag is not stored on the view itself. Its
 * checkbox state is read from isHomeWebView, and a change is redirected to the parent element as
 * that view's id. getCommand handles only single-element edits with a non-null model and returns
 * null otherwise.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;
import com.cyderex.ide.core.operations.AbstractWebMLElementClipboardHandler;
import com.cyderex.ide.model.IWebView;
import com.cyderex.ide.ui.properties.items.HomeViewElementPropertyItem;
import com.cyderex.ide.ui.properties.items.LoginPanelPropertyItem;
import com.cyderex.ide.ui.properties.items.RolesPropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Composite;

/**
 * {@link AbstractWebMLPropertySection} for {@link IWebView}s.
 */
public final class WebViewPropertySection extends AbstractWebMLPropertySection {

	private IdPropertyItem idItem;
	private TextFieldPropertyItem nameItem;
	private HomeViewElementPropertyItem homeViewElementItem;
	private LoginPanelPropertyItem loginPanelItem;
	private NewBooleanPropertyItem homeWebViewItem;
	private NewBooleanPropertyItem protectedItem;
	private RolesPropertyItem rolesItem;
	private URLNamePropertyItem urlNamePropertyItem;

	@Override
	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {

		super.createControls(parent, aTabbedPropertySheetPage);

		Composite gridComposite = getWidgetHelper().createMainGridComposite(
				parent);

		int externalEditorsCount = 1;

		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);

		nameItem = new TextFieldPropertyItem("name", "Name", false,
				externalEditorsCount);
		nameItem.createControls(gridComposite, this);
		
		homeViewElementItem = new HomeViewElementPropertyItem(externalEditorsCount);
		homeViewElementItem.createControls(gridComposite, this);

		loginPanelItem = new LoginPanelPropertyItem(
				"Login Page", externalEditorsCount);
		loginPanelItem.createControls(gridComposite, this);

		homeWebViewItem = new NewBooleanPropertyItem("homeWebView",
				"Home", externalEditorsCount) {
			
			// This specialized item doesn't store the state directly into
			// the model but checks the name against the homeWebView property
			// used as a 'flag' for describing this behaviour.
			@Override
			protected TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State getSingleState(
					IMFElement model, Object data) {
				if (model instanceof IWebView) {
					IWebView webView = (IWebView) model;
					if (webView.isHomeWebView()) {
						return TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.CHECKED;
					}
				}
				return TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.UNCHECKED;
			}

		};
		homeWebViewItem.createControls(gridComposite, this);

		protectedItem = new NewBooleanPropertyItem(
				AbstractWebMLElementClipboardHandler.PROTECTED_PROPERTY,
				externalEditorsCount);
		protectedItem.createControls(gridComposite, this);

		rolesItem = new RolesPropertyItem(externalEditorsCount);
		rolesItem.createControls(gridComposite, this);

		urlNamePropertyItem = new URLNamePropertyItem(externalEditorsCount);
		urlNamePropertyItem.createControls(gridComposite, this);
	}

	protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement baseContext, boolean isEditable,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		// Assumes every selected element is an IWebView. Any other type fails this cast.
		IWebView webView = (IWebView) model;
		idItem.refresh(models, webView, baseContext, null);
		// The name is copied straight from the attribute rather than going through the item's
		// refresh.
		nameItem.setText(webView.valueOf("@name"));
		homeViewElementItem.refresh(models, webView, baseContext, null);
		loginPanelItem.refresh(models, webView, baseContext, null);
		homeWebViewItem.refresh(models, webView, baseContext, null);
		protectedItem.refresh(models, model, baseContext, null);
		rolesItem.refresh(models, model, baseContext, null);

		// Roles are enabled by a rule taken from the view itself, separately from the project
		// editability handled below.
		rolesItem.setEnabled(RolesPropertyItem.computeEnabled(webView));
		urlNamePropertyItem.refresh(models, webView, baseContext, null);
		urlNamePropertyItem.setEnabled(webView != null);

		// When the project is not editable, every editing item except the id is made read-only.
		if (!isEditable) {
			nameItem.setReadOnly(true);
			homeViewElementItem.setEditable(false);
			loginPanelItem.setEditable(false);
			homeWebViewItem.setEditable(false);
			protectedItem.setEditable(false);
			rolesItem.setEditable(false);

			urlNamePropertyItem.setReadOnly(true);
		}
	}

	@Override
	public Command getCommand(String propertyId, IMFElement model,
			Object value, boolean isSingleModel) {
		// Multi-selection or a null model produces no command, so such edits are ignored.
		if (model != null && isSingleModel) {
			if ("homeWebView".equals(propertyId)) {
				// Checking "Home" passes this view's id as the new value and unchecking passes
				// null. Both are applied to the parent element, so setting one view as home
				// replaces whichever view the parent held before.
				value = ((Boolean) value) ? model.valueOf("@id") : null;
				model = model.getParentElement();
			}
			return super.getCommand(propertyId, model, value);
		}
		return null;
	}
}
