/*
 * Builds and refreshes the property section for a page. Its items are id, name, home status,
 * landmark status, default status, a protected flag, roles, URL name and URL path. createControls
 * must run before refresh, which uses the items it creates and casts the model to IPage. Edits to
 * the three status attributes become change commands that act through the page's parent
 * references. Other attributes go to the inherited command lookup, and a null model yields no
 * command.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.IBulkSection;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.NamePropertyItem;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.core.operations.AbstractWebMLElementClipboardHandler;
import com.cyderex.ide.model.IDefaultElementReference;
import com.cyderex.ide.model.IHomeViewElementReference;
import com.cyderex.ide.model.ILandmarkElementsReference;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.ui.commands.ChangeDefaultStatusCommand;
import com.cyderex.ide.ui.commands.ChangeHomeStatusCommand;
import com.cyderex.ide.ui.commands.ChangeLandmarkStatusCommand;
import com.cyderex.ide.ui.properties.items.DefaultStatusPropertyItem;
import com.cyderex.ide.ui.properties.items.HomeStatusPropertyItem;
import com.cyderex.ide.ui.properties.items.LandmarkStatusPropertyItem;
import com.cyderex.ide.ui.properties.items.RolesPropertyItem;
import com.cyderex.ide.ui.properties.items.UrlPathPropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Composite;

public final class PagePropertySection extends AbstractWebMLPropertySection
		implements IBulkSection {

	private IdPropertyItem idItem;

	private NamePropertyItem nameItem;

	private HomeStatusPropertyItem homeStatusItem;

	private LandmarkStatusPropertyItem landmarkStatusItem;

	private DefaultStatusPropertyItem defaultStatusItem;

	private NewBooleanPropertyItem protectedItem;

	private RolesPropertyItem rolesItem;
	
	private URLNamePropertyItem urlNamePropertyItem;

	private UrlPathPropertyItem urlPathPropertyItem;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.cyderex.ide.ui.properties.AbstractWebMLPropertySection#createControls(org.eclipse.swt.widgets.Composite,
	 * com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage)
	 */
	public void createControls(Composite parent,
			TabbedPropertySheetPage tabbedPropertySheetPage) {
		super.createControls(parent, tabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(
				parent);

		idItem = new IdPropertyItem(1);
		idItem.createControls(gridComposite, this);

		nameItem = new NamePropertyItem(1);
		nameItem.createControls(gridComposite, this);

		homeStatusItem = new HomeStatusPropertyItem(1);
		homeStatusItem.createControls(gridComposite, this);

		landmarkStatusItem = new LandmarkStatusPropertyItem(1);
		landmarkStatusItem.createControls(gridComposite, this);

		defaultStatusItem = new DefaultStatusPropertyItem(1);
		defaultStatusItem.createControls(gridComposite, this);

		// The protected flag's definition comes from
		// AbstractWebMLElementClipboardHandler.PROTECTED_PROPERTY, so it edits the attribute that
		// the handler's property names.
		protectedItem = new NewBooleanPropertyItem(
				AbstractWebMLElementClipboardHandler.PROTECTED_PROPERTY, 1);
		protectedItem.createControls(gridComposite, this);

		rolesItem = new RolesPropertyItem(1);
		rolesItem.createControls(gridComposite, this);

		urlNamePropertyItem = new URLNamePropertyItem(1);
		urlNamePropertyItem.createControls(gridComposite, this);
		
		urlPathPropertyItem = new UrlPathPropertyItem(1);
		urlPathPropertyItem.createControls(gridComposite, this);
	}

	protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		// Casting null is allowed in Java, so a null model reaches the items as null, and the
		// later m != null checks then disable both URL items.
		IPage m = (IPage) model;
		idItem.refresh(models, m, commonParent, null);
		nameItem.refresh(models, m, commonParent, null);
		homeStatusItem.refresh(models, m, commonParent, null);
		landmarkStatusItem.refresh(models, m, commonParent, null);
		defaultStatusItem.refresh(models, m, commonParent, null);
		protectedItem.refresh(models, m, commonParent, null);
		// The protected flag is enabled only when the selection has a common parent.
		protectedItem.setEnabled(commonParent != null);
		// The roles item receives the uncast model, but its enabled state is computed by
		// RolesPropertyItem.computeEnabled from the cast page.
		rolesItem.refresh(models, model, commonParent, null);
		rolesItem.setEnabled(RolesPropertyItem.computeEnabled(m));
		urlNamePropertyItem.refresh(models, m, commonParent, null);
		urlNamePropertyItem.setEnabled(m != null);
		urlPathPropertyItem.refresh(models, m, commonParent, null);
		urlPathPropertyItem.setEnabled(m != null);
		// In a project that is not editable, every item except id is locked. Name and URL name use
		// setReadOnly(true), and the other six use setEditable(false).
		if(!isEditableProject) {
			nameItem.setReadOnly(true);
			homeStatusItem.setEditable(false);
			landmarkStatusItem.setEditable(false);
			defaultStatusItem.setEditable(false);
			protectedItem.setEditable(false);
			rolesItem.setEditable(false);
			urlNamePropertyItem.setReadOnly(true);
			urlPathPropertyItem.setEditable(false);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.cyderex.ide.ui.properties.AbstractWebMLPropertySection#getCommand(java.lang.String,
	 * com.cyderex.commons.mf.IMFElement, java.lang.Object, boolean)
	 */
	public Command getCommand(String attributeName, IMFElement model,
			Object value, boolean isSingleModel) {
		if (model == null)
			return null;
		// The cast assumes the section only receives pages. Any other element type would throw
		// here.
		IPage page = (IPage) model;
		// Attributes are matched against each item's own getAttributeName, so these branches
		// follow whatever attributes the items edit.
		if (landmarkStatusItem.getAttributeName().equals(attributeName)) {
			ILandmarkElementsReference parentLandmarkElementsReference = page
					.getParentLandmarkElementsReference();
			// A page without a parent landmark reference gets no command.
			if (parentLandmarkElementsReference == null)
				return null;
			// Unlike the default and home branches, this command takes the page itself and is not
			// given the value. It is built the same way whether the box is set to true or false.
			return new ChangeLandmarkStatusCommand(page,
					getEditPartViewer());
		} else if (defaultStatusItem.getAttributeName().equals(attributeName)) {
			IDefaultElementReference parentDefaultElementReference = page
					.getParentDefaultElementReference();
			if (parentDefaultElementReference == null)
				return null;
			// Only Boolean.TRUE passes the page. For example, Boolean.FALSE or null gives a
			// command whose page argument is null.
			return new ChangeDefaultStatusCommand(parentDefaultElementReference, Boolean.TRUE.equals(value) ? page : null, getEditPartViewer());
		} else if (homeStatusItem.getAttributeName().equals(attributeName)) {
			IHomeViewElementReference parentHomeViewElementReference = page
					.getParentHomeViewElementReference();
			// As with the landmark and default branches, a page without a parent home reference
			// gets no command.
			if (parentHomeViewElementReference == null)
				return null;
			// Uses the same pattern as the default branch: TRUE passes the page and any other
			// value passes null to the home reference.
			return new ChangeHomeStatusCommand(
					parentHomeViewElementReference, Boolean.TRUE.equals(value) ? page : null, getEditPartViewer());
		} else {
			// Every remaining attribute is resolved by the inherited lookup, which takes three
			// arguments.
			return super.getCommand(attributeName, model, value);
		}
	}

}
