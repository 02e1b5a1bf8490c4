/*
 * Property sheet section for an association role in the web model. Beside the fields of the mobile
 * section it shows a derivation query and a cascade-delete flag. refresh disables editing when the
 * role belongs to the system model and makes fields read-only when the project is not editable.
 * getCommand builds a dedicated command for the derivation query and maps the cardinality label
 * before handing other properties to the base class.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.ui.commands.SetDerivationRoleQueryCommand;
import com.cyderex.ide.ui.properties.items.DerivationPropertyItem;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Composite;

public class ARoleWebPropertySection extends AbstractWebMLPropertySection {
   private IdPropertyItem idItem;
   private TextFieldPropertyItem nameItem;
   private TextFieldPropertyItem source;
   private TextFieldPropertyItem target;
   private MaxCardinalityPropertyItem maxCard;
   private TextFieldPropertyItem inverse;
   private NewBooleanPropertyItem cascadeDelete;
   private DerivationPropertyItem derivationItem;
   
   /* (non-Javadoc)
    * @see com.cyderex.commons.mf.ui.views.properties.tabbed.AbstractMFExtendedPropertySection#createControls(org.eclipse.swt.widgets.Composite, com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage)
    */
   public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
      super.createControls(parent, aTabbedPropertySheetPage);
      Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);

      // Passed unchanged to every item created below.
      int externalEditorsCount = 2;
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
      derivationItem = new DerivationPropertyItem(
            "derivationQuery",
            "Derivation",
            externalEditorsCount);
      derivationItem.createControls(gridComposite, this);
      cascadeDelete = new NewBooleanPropertyItem("cascadeDelete", "Cascade Delete", externalEditorsCount);
      cascadeDelete.createControls(gridComposite, this);
   }
   
   protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
      // Computed once and used to enable or disable each editable item, so roles from the system
      // model stay visible but cannot be changed.
      boolean isSystemModelPart = DomainModelHelper.isSystemModelPart(model);
      idItem.refresh(models, model, commonParent, null);
      nameItem.refresh(models, model, commonParent, null);
      nameItem.setEnabled(!isSystemModelPart); 
      // Source, target and inverse show labels from WebMLElementLabelProvider rather than raw
      // attribute values.
      source.setText(WebMLElementLabelProvider.INSTANCE.getText(((IAssociationRole)model).getSourceDomainClass()));
      target.setText(WebMLElementLabelProvider.INSTANCE.getText(((IAssociationRole)model).getTargetDomainClass()));
      source.setEnabled(!isSystemModelPart); 
      target.setEnabled(!isSystemModelPart); 
      // The second argument is the editability flag, so cardinality follows the same system-model
      // rule as the other fields.
      maxCard.refresh((IAssociationRole)model, !isSystemModelPart);
      inverse.setText(WebMLElementLabelProvider.INSTANCE.getText(((IAssociationRole)model).getInverseRole()));
      inverse.setEnabled(!isSystemModelPart); 
      derivationItem.refresh(models, model, commonParent, null);
      derivationItem.setEnabled(!isSystemModelPart);
	  cascadeDelete.refresh(models, model, commonParent, null);
	  cascadeDelete.setEnabled(!isSystemModelPart);

      // A non-editable project adds read-only on top of the enablement above; the id item is
      // affected by neither.
      if (!isEditableProject) {
         nameItem.setReadOnly(true);
         source.setReadOnly(true);
         target.setReadOnly(true);
         maxCard.setEditable(false);
         inverse.setReadOnly(true);
         derivationItem.setEditable(false);
         cascadeDelete.setEditable(false);
      }
   }
   
   @Override
   public Command getCommand(String propertyId, IMFElement model, Object value, boolean isSingleModel) {
      if (model != null && isSingleModel) {
         IMFElement role = model;
         if ("derivationQuery".equals(propertyId)) {
            // The derivation item delivers an Info object, from which only the query text is kept.
            value = ((DerivationPropertyItem.Info)value).getDerivationQuery();
            // A query that is blank once its prefix is removed is stored as "", so a prefix-only
            // query clears the derivation.
            if (StringUtils.isBlank(DomainModelHelper.removeQueryPrefix(value.toString()))) {
               value = "";
            }
            // Derivation changes go through SetDerivationRoleQueryCommand, which also receives the
            // model id and edit-part viewer; this branch returns here and never reaches
            // super.getCommand.
            Command cmd = new SetDerivationRoleQueryCommand((IAssociationRole) role, propertyId, value
               .toString(), role.getModelId(), getEditPartViewer());
            cmd.setLabel("Change Derivation Query");
            return cmd;
         } else if ("maxCard".equals(propertyId)) {
            // "one" becomes "1", anything else "N".
            value = value.equals("one") ? "1" : "N";
         }
         return super.getCommand(propertyId, role, value);
      } else {
         // No command when no model or several models are selected.
         return null;
      }
   }

}
