/*
 * Property section for an app view with id, home view element and Login Screen rows.
 * createControls builds the rows, which refresh then reloads from the selected element, locking
 * the home view and login rows when the project is not editable. getCommand only forwards edits
 * for a single non-null model to the base three-argument getCommand.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.model.IAppView;
import com.cyderex.ide.ui.properties.items.HomeViewElementPropertyItem;
import com.cyderex.ide.ui.properties.items.LoginPanelPropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Composite;

public final class AppViewPropertySection extends AbstractWebMLPropertySection {

	private IdPropertyItem idItem;
	private HomeViewElementPropertyItem homeViewElementItem;
	private LoginPanelPropertyItem loginPanelItem;

	@Override
	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(
				parent);

		int externalEditorsCount = 1;
		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);

		homeViewElementItem = new HomeViewElementPropertyItem(
				externalEditorsCount);
		homeViewElementItem.createControls(gridComposite, this);

		loginPanelItem = new LoginPanelPropertyItem("Login Screen",
				externalEditorsCount);
		loginPanelItem.createControls(gridComposite, this);
	}

	@Override
	protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		// The selection is assumed to be an IAppView; any other type throws ClassCastException
		// here.
		IAppView appView = (IAppView) model;
		idItem.refresh(models, appView, commonParent, null);
		homeViewElementItem.refresh(models, appView, commonParent, null);
		loginPanelItem.refresh(models, appView, commonParent, null);

		// The id row is left as it is; only the two reference rows are locked.
		if (!isEditableProject) {
			homeViewElementItem.setEditable(false);
			loginPanelItem.setEditable(false);
		}
	}

	@Override
	public Command getCommand(String propertyId, IMFElement model,
			Object value, boolean isSingleModel) {
		// For a null model or a multi-element selection no command is returned, so such edits are
		// not forwarded to the base getCommand.
		if (model != null && isSingleModel) {
			return super.getCommand(propertyId, model, value);
		}
		return null;
	}
}
