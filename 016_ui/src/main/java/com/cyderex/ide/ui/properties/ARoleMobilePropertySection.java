/*
 * Property sheet section for an association role in the mobile model: it lays out id, name, source
 * class, target class, maximum cardinality and inverse role fields, refreshes them from the
 * selected role, and turns edits into commands. The source, target and inverse fields get their
 * text from WebMLElementLabelProvider rather than from a model attribute. When the project is not
 * editable, every field except the id is made read-only after the refresh.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Composite;

public final class ARoleMobilePropertySection extends
		AbstractMobilePropertySection {
	private IdPropertyItem idItem;
	private TextFieldPropertyItem nameItem;
	private TextFieldPropertyItem source;
	private TextFieldPropertyItem target;
	private MaxCardinalityPropertyItem maxCard;
	private TextFieldPropertyItem inverse;
	
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);

		// The same count is passed to every item created below.
		int externalEditorsCount = 0;
		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);
		nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount);
		nameItem.createControls(gridComposite, this);
		source = new TextFieldPropertyItem("source", "Source Class", true, externalEditorsCount);
		source.createControls(gridComposite, this);
		target = new TextFieldPropertyItem("target", "Target Class", true, externalEditorsCount);
		target.createControls(gridComposite, this);
		maxCard = new MaxCardinalityPropertyItem("maxCard", "Maximum Cardinality", externalEditorsCount);
		maxCard.createControls(gridComposite, this);
		inverse = new TextFieldPropertyItem("inverse", "Inverse Role Name", true, externalEditorsCount);
		inverse.createControls(gridComposite, this);
	}
	
	@SuppressWarnings("restriction")
	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
		// refresh casts model to IAssociationRole, so this section must be shown only for
		// association roles.
		idItem.refresh(models, model, commonParent, null);
        nameItem.refresh(models, model, commonParent, null);
        source.setText(WebMLElementLabelProvider.INSTANCE.getText(((IAssociationRole)model).getSourceDomainClass()));
        target.setText(WebMLElementLabelProvider.INSTANCE.getText(((IAssociationRole)model).getTargetDomainClass()));
        // The second argument keeps cardinality editable here; only a non-editable project
        // disables it below.
        maxCard.refresh((IAssociationRole)model, true);
        inverse.setText(WebMLElementLabelProvider.INSTANCE.getText(((IAssociationRole)model).getInverseRole()));

		if (!isEditableProject) {
			nameItem.setReadOnly(true);
			source.setReadOnly(true);
			target.setReadOnly(true);
			maxCard.setEditable(false);
			inverse.setReadOnly(true);
		}
	}
	
	@Override
	public Command getCommand(String propertyId, IMFElement model, Object value, boolean isSingleModel) {
		if (model != null && isSingleModel) {
			IMFElement role = model;
			if ("maxCard".equals(propertyId)) {
				// The cardinality item reports a label; "one" is stored as "1" and every other
				// value as "N".
				value = value.equals("one") ? "1" : "N";
			}
			return super.getCommand(propertyId, role, value);
		} else {
			// With several models or no model selected, no command is built, so the edit has no
			// effect.
			return null;
		}
	}

}
