/*
 * Shows and edits the properties of an area element: its id, name, default element, landmark
 * status, default status, protected flag, roles and URL name. createControls builds one property
 * item per row in a single grid and stores each item in a field. refresh and getCommand read those
 * fields, so createControls must run before either of them. refresh loads the selected model into
 * every item, sets which rows are enabled and locks rows when the project is not editable.
 * getCommand builds dedicated commands for landmark and default status edits and hands every other
 * attribute to the superclass.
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
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IDefaultElementReference;
import com.cyderex.ide.model.ILandmarkElementsReference;
import com.cyderex.ide.ui.commands.ChangeDefaultStatusCommand;
import com.cyderex.ide.ui.commands.ChangeLandmarkStatusCommand;
import com.cyderex.ide.ui.properties.items.DefaultElementReferencePropertyItem;
import com.cyderex.ide.ui.properties.items.DefaultStatusPropertyItem;
import com.cyderex.ide.ui.properties.items.LandmarkStatusPropertyItem;
import com.cyderex.ide.ui.properties.items.RolesPropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Composite;

public final class AreaPropertySection extends AbstractWebMLPropertySection
		implements IBulkSection {

	private IdPropertyItem idItem;
	private NamePropertyItem nameItem;
	private DefaultElementReferencePropertyItem defaultElementItem;
	private LandmarkStatusPropertyItem landmarkStatusItem;
	private DefaultStatusPropertyItem defaultStatusItem;
	private NewBooleanPropertyItem protectedItem;
	private RolesPropertyItem rolesItem;
	private URLNamePropertyItem urlNamePropertyItem;

	public AreaPropertySection() {
	}

	@Override
	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		// Every item is built with the same external editor count of 1, so all rows of the grid
		// are laid out alike.
		int externalEditorsCount = 1;
		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);
		nameItem = new NamePropertyItem(externalEditorsCount);
		nameItem.createControls(gridComposite, this);
		defaultElementItem = new DefaultElementReferencePropertyItem("Default Element", externalEditorsCount);
		defaultElementItem.createControls(gridComposite, this);
		landmarkStatusItem = new LandmarkStatusPropertyItem(externalEditorsCount);
		landmarkStatusItem.createControls(gridComposite, this);
		defaultStatusItem = new DefaultStatusPropertyItem(externalEditorsCount);
		defaultStatusItem.createControls(gridComposite, this);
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
			IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		// The model may be null when there is no single area, which is why several rows below test
		// the area for null. A model that is not an IArea fails this cast with a
		// ClassCastException.
		IArea area = (IArea) model;
		idItem.refresh(models, area, commonParent, null);
		nameItem.refresh(models, area, commonParent, null);
		defaultElementItem.refresh(models, area, commonParent, null);
		defaultElementItem.setEnabled(area != null);
		landmarkStatusItem.refresh(models, area, commonParent, null);
		defaultStatusItem.refresh(models, area, commonParent, null);
		protectedItem.refresh(models, area, commonParent, null);
		// Unlike the default element and URL name rows, the protected row stays enabled even when
		// the area is null.
		protectedItem.setEnabled(true);
		rolesItem.refresh(models, model, commonParent, null);
		rolesItem.setEnabled(RolesPropertyItem.computeEnabled(area));
		urlNamePropertyItem.refresh(models, area, commonParent, null);
		urlNamePropertyItem.setEnabled(area != null);
		// For a project that cannot be edited, the name and URL name rows are made read-only and
		// the other editable rows are set non-editable. The id row is left as refresh set it.
		if (!isEditableProject) {
			nameItem.setReadOnly(true);
			defaultElementItem.setEditable(false);
			landmarkStatusItem.setEditable(false);
			defaultStatusItem.setEditable(false);
			protectedItem.setEditable(false);
			rolesItem.setEditable(false);
			urlNamePropertyItem.setReadOnly(true);
		}
	}

	@Override
	public Command getCommand(String attributeName, IMFElement model,
			Object value, boolean isSingleModel) {
		// With no model there is nothing to change, so no command is returned.
		if (model == null)
			return null;
		IArea area = (IArea) model;
		// A landmark status edit needs the area to sit under a landmark elements reference.
		// Without one the edit yields no command. The command receives only the area and the
		// viewer, not the edited value.
		if (landmarkStatusItem.getAttributeName().equals(attributeName)) {
			ILandmarkElementsReference landmarkElementsReference = area
					.getParentLandmarkElementsReference();
			if (landmarkElementsReference == null) {
				return null;
			}
			return new ChangeLandmarkStatusCommand(area, getEditPartViewer());
		} else if (defaultStatusItem.getAttributeName().equals(attributeName)) {
			IDefaultElementReference parentDefaultElementReference = area
					.getParentDefaultElementReference();
			if (parentDefaultElementReference == null) {
				return null;
			}
			// Only Boolean.TRUE makes the area the new default. A value of false, null or any
			// other object passes null instead, for example to clear the area's default status.
			return new ChangeDefaultStatusCommand(
					parentDefaultElementReference,
					Boolean.TRUE.equals(value) ? area : null,
					getEditPartViewer());
		}
		// Any other attribute goes to the superclass's three-argument getCommand, so isSingleModel
		// is not passed on.
		return super.getCommand(attributeName, model, value);
	}
}
