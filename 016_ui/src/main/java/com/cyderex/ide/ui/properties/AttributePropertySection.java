/*
 * Builds the desktop attribute tab with seven items: id, name, key, type, content type, derivation
 * and default value. refresh works out enablement in layers. It starts from whether the attribute
 * is part of the system model, adds a reserved-id check over each selected element's ancestors,
 * then locks three fixed attribute ids and attributes with special behavior. After that it applies
 * default-value eligibility, and finally project editability. getCommand turns type and derivation
 * edits into dedicated commands and hands all other edits to the base section.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.IBulkSection;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.NamePropertyItem;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IMFSpecialBehavior;
import com.cyderex.ide.ui.commands.SetDerivationQueryCommand;
import com.cyderex.ide.ui.commands.SetTypeCommand;
import com.cyderex.ide.ui.properties.items.ContentTypePropertyItem;
import com.cyderex.ide.ui.properties.items.DerivationPropertyItem;
import com.cyderex.ide.ui.properties.items.TypePropertyItem;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Composite;

public final class AttributePropertySection extends
        AbstractWebMLPropertySection implements IBulkSection {
    
    private IdPropertyItem idItem;
    private NamePropertyItem nameItem;
    private NewBooleanPropertyItem keyItem;
    private TypePropertyItem typeItem;
    private ContentTypePropertyItem contentTypeItem;
    private DerivationPropertyItem derivationItem;
    private TextFieldPropertyItem defaultValue;
    
    /**
     * @see com.cyderex.commons.mf.ui.views.properties.tabbed.AbstractPropertySection#createControls(org.eclipse.swt.widgets.Composite,
     *      com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage)
     */
    public void createControls(Composite parent,
            TabbedPropertySheetPage tabbedPropertySheetPage) {
        super.createControls(parent, tabbedPropertySheetPage);
        Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
        // All items are created with an external editor count of 2.
        int externalEditorsCount = 2;
        idItem = new IdPropertyItem(externalEditorsCount);
        idItem.createControls(gridComposite, this);
        nameItem = new NamePropertyItem(externalEditorsCount);
        nameItem.createControls(gridComposite, this);
        keyItem = new NewBooleanPropertyItem("key", "Key", externalEditorsCount);
        keyItem.createControls(gridComposite, this);
        typeItem = new TypePropertyItem("Type", "type", "subType",
                externalEditorsCount);
        typeItem.createControls(gridComposite, this);
        contentTypeItem = new ContentTypePropertyItem("contentType", "type", "Content Type",
                externalEditorsCount, true);
        contentTypeItem.createControls(gridComposite, this);
        derivationItem = new DerivationPropertyItem("derivationQuery",
                "Derivation", externalEditorsCount);
        derivationItem.createControls(gridComposite, this);
        defaultValue = new TextFieldPropertyItem("defaultValue", "Default Value", false,
                externalEditorsCount);
        defaultValue.createControls(gridComposite, this);
    }
    
    protected void refresh(List<IMFElement> models, IMFElement model,
            IMFElement commonParent, boolean isEditableProject,
            IMFRootElement rootElement, IProject[] referencedProjects) {
        
    	// Computed once. It drives the enabled state of derivation, default value, name, type and
    	// key.
    	boolean isSystemModelPart = DomainModelHelper.isSystemModelPart(model);
    	IAttribute attribute = (IAttribute) model;
        
        idItem.refresh(models, model, commonParent, null);
        nameItem.refresh(models, model, commonParent, null);
        keyItem.refresh(models, model, commonParent, null);
        // Walks from each selected element up through its ancestors, looking for an id in the
        // unchangeable-id set. Both loops stop at the first hit. For example, take two selected
        // attributes where the second one's parent class has a reserved id. The first walk climbs
        // until it reaches null. The second walk stops at that class, and the outer loop breaks.
        boolean belongToReservedId = false;
        for (IMFElement m : models) {
        	IMFElement elem = m;
        	while (elem != null && !belongToReservedId) {
        		if (WebMLElementHelper.getUnchangeableIds().contains(elem.valueOf("@id"))) {
        			belongToReservedId = true;
        		} else {
        			elem = elem.getParentElement();
        		}
        	}
        	if (belongToReservedId) {
        		break;
        	}
        }
        keyItem.setEnabled(!belongToReservedId);
        typeItem.refresh(models, model, commonParent, null);
        contentTypeItem.refresh(models, model, commonParent, null);
        derivationItem.refresh(models, model, commonParent, null);
        derivationItem.setEnabled(!isSystemModelPart);
        
        // An eligible attribute shows its stored default value, editable unless it is a
        // system-model part. Otherwise the field is cleared and disabled, so text from the
        // previous selection is not left showing.
        if (isDefaultValueAllowed(model)) {
	        defaultValue.refresh(models, model, commonParent, null);
	        defaultValue.setEnabled(!isSystemModelPart);
        } else {
	        defaultValue.setText("");
	        defaultValue.setEnabled(false);
        }
        
        // With no model, derivation is disabled. isDefaultValueAllowed has also already returned
        // false for this case.
        if (model == null) {
            derivationItem.setEnabled(false);
        }
        
        // These three start from the system-model rule, key also from the reserved-id check; the
        // checks below only ever disable further, never re-enable.
        nameItem.setEnabled(!isSystemModelPart);
        typeItem.setEnabled(!isSystemModelPart);
        keyItem.setEnabled(!isSystemModelPart && !belongToReservedId);
        
        // The ids "secretKey", "token" and "tokenExpirationDate" always lock name, type, key,
        // derivation and default value. For other attributes, name and type are disabled only if
        // the special behavior forbids that specific change. Key, derivation and default value are
        // disabled by any special behavior, even one that permits renaming.
        if (attribute != null) {
        	String attributeId = attribute.valueOf("@id");
        	
			IMFSpecialBehavior specialBehavior = attribute.getSpecialBehavior();
			
			if ("secretKey".equals(attributeId) || "token".equals(attributeId) || "tokenExpirationDate".equals(attributeId) || ((specialBehavior != null && !specialBehavior.canBeRenamed()))) {
				nameItem.setEnabled(false);
			}
			if ("secretKey".equals(attributeId) || "token".equals(attributeId) || "tokenExpirationDate".equals(attributeId) || ((specialBehavior != null && !specialBehavior.canBeModifiedType()))) {
				typeItem.setEnabled(false);
			}
			if ("secretKey".equals(attributeId) || "token".equals(attributeId) || "tokenExpirationDate".equals(attributeId) || ((specialBehavior != null))) {
				keyItem.setEnabled(false);
				derivationItem.setEnabled(false);
				defaultValue.setEnabled(false);
			}
        }
        
        // Runs after all type disabling, so content type is enabled only when the type item is
        // enabled and the common type supports content types.
        String type = contentTypeItem.getCommonType(models);
        boolean enableContentType = ContentTypePropertyItem.supportContentTypes(type);
        contentTypeItem.setEnabled(enableContentType && typeItem.isEnabled());
        
		// Read-only project handling comes last. It sets editability on every item except id, on
		// top of whatever enablement was computed above.
		if (!isEditableProject) {
			nameItem.setReadOnly(true);
			keyItem.setEditable(false);
            typeItem.setEditable(false);
			contentTypeItem.setEditable(false);
			derivationItem.setEditable(false);
			defaultValue.setEditable(false);
		}
    }

	private boolean isDefaultValueAllowed(IMFElement model) {
		if (model instanceof IAttribute) {
			IAttribute attribute = (IAttribute) model;
			
			if (attribute.isKey()) {
		        return false;
			}
			
			if (attribute.getSpecialBehavior() != null) {
				return false;
			}

            if (DomainModelHelper.isDerived(attribute)) {
                return false;
            }

			if (!StringUtils.isBlank(attribute.valueOf("@db:table"))) {
		        return false;
			}
			
			if (DomainModelHelper.isDerived(attribute.getParentDomainClass())) {
		        return false;
			}
			
			return true;
		}
		return false;
	}
    
    /**
     * @see com.cyderex.ide.ui.properties.AbstractWebMLPropertySection#getCommand(java.lang.String,
     *      com.cyderex.commons.mf.IMFElement, java.lang.Object, boolean)
     */
    public Command getCommand(String propertyId, IMFElement model,
            Object value, boolean isSingleModel) {
        if (model == null) {
            return null;
        }
        if (TypePropertyItem.ID.equals(propertyId)) {
            // This form of SetTypeCommand takes the TypeValue as a whole, unlike the mobile
            // section, which unpacks its fields.
            return new SetTypeCommand(model,
                    (TypePropertyItem.TypeValue) value,
                    null);
        } else if ("derivationQuery".equals(propertyId)) {
            // The derivation edit receives the attribute, the Info value, the model id and the
            // edit part viewer. The label gives the command a readable name.
            Command cmd = new SetDerivationQueryCommand((IAttribute) model,
                    (DerivationPropertyItem.Info) value, model.getModelId(), getEditPartViewer());
            cmd.setLabel("Change Derivation Query");
            return cmd;
        }
        return super.getCommand(propertyId, model, value);
    }
    
}
