/*
 * Builds the mobile attribute tab with five items (id, name, key, type and content type) in one
 * grid. refresh updates the items from the selection, then sets which ones are enabled based on
 * special behavior, the common type and project editability. createControls must run before
 * refresh, because refresh uses every field. getCommand turns a type edit into a SetTypeCommand
 * and hands every other property to the base section.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.NamePropertyItem;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IMFSpecialBehavior;
import com.cyderex.ide.ui.commands.SetTypeCommand;
import com.cyderex.ide.ui.properties.items.ContentTypePropertyItem;
import com.cyderex.ide.ui.properties.items.TypePropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Composite;

public final class AttributeMobilePropertySection extends
		AbstractMobilePropertySection {
	
	private IdPropertyItem idItem;
	
	private NamePropertyItem nameItem;
	
	private NewBooleanPropertyItem keyItem;
	
	private TypePropertyItem typeItem;
	
	private ContentTypePropertyItem contentTypeItem;

	/**
	 * @see com.cyderex.commons.mf.ui.views.properties.tabbed.AbstractPropertySection#createControls(org.eclipse.swt.widgets.Composite, com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage)
	 */
	public void createControls(Composite parent,
			TabbedPropertySheetPage tabbedPropertySheetPage) {
		super.createControls(parent, tabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		// Every item in this section is given 0 as its external editor count.
		int externalEditorsCount = 0;

		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);
		
		nameItem = new NamePropertyItem(externalEditorsCount);
		nameItem.createControls(gridComposite, this);
		
		keyItem = new NewBooleanPropertyItem("key", "Key", externalEditorsCount);
		keyItem.createControls(gridComposite, this);

		typeItem = new TypePropertyItem("Type", "type", "subType", externalEditorsCount);
		typeItem.createControls(gridComposite, this);

		contentTypeItem = new ContentTypePropertyItem("contentType", "type", "Content Type", externalEditorsCount, true);
		contentTypeItem.createControls(gridComposite, this);
	}
	
	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
		IAttribute attribute = (IAttribute) model;
		
		idItem.refresh(models, model, commonParent, null);
		nameItem.refresh(models, model, commonParent, null);
		keyItem.refresh(models, model, commonParent, null);
		// Key is always disabled in this section, even right after its refresh.
		keyItem.setEnabled(false);
		typeItem.refresh(models, model, commonParent, null);
		contentTypeItem.refresh(models, model, commonParent, null);
		
		// These three items are re-enabled on every refresh so that state from the previous
		// selection does not carry over. The checks that follow only disable them.
		nameItem.setEnabled(true);
		typeItem.setEnabled(true);
		contentTypeItem.setEnabled(true);

		// A null model skips the special behavior checks, so name and type stay enabled.
		if (attribute != null) {
			IMFSpecialBehavior specialBehavior = attribute.getSpecialBehavior();
			if (specialBehavior != null && !specialBehavior.canBeRenamed()) {
				nameItem.setEnabled(false);
			}		
			if (specialBehavior != null && !specialBehavior.canBeModifiedType()) {
				typeItem.setEnabled(false);
			}
		}
		
        // This step must come after the type checks. Content type is enabled only when the
        // selection's common type supports content types and the type item is still enabled. For
        // example, if the behavior forbids type changes, content type stays disabled even for a
        // type that supports it.
        String type = contentTypeItem.getCommonType(models);
        boolean enableContentType = ContentTypePropertyItem.supportContentTypes(type);
        contentTypeItem.setEnabled(enableContentType && typeItem.isEnabled());
        
		// Editability is applied last and is separate from the enabled state. Name is made
		// read-only, and the other items are made non-editable.
		if (!isEditableProject) {
			nameItem.setReadOnly(true);
            keyItem.setEditable(false);
            typeItem.setEditable(false);
			contentTypeItem.setEditable(false);
		}
	}

	/**
	 * @see com.cyderex.ide.ui.properties.AbstractWebMLPropertySection#getCommand(java.lang.String,
	 *      com.cyderex.commons.mf.IMFElement, java.lang.Object, boolean)
	 */
	public Command getCommand(String propertyId, IMFElement model, Object value, boolean isSingleModel) {
		// A null model produces no command.
		if (model == null) {
			return null;
		}

		if (TypePropertyItem.ID.equals(propertyId)) {
			TypePropertyItem.TypeValue typeValue = (TypePropertyItem.TypeValue) value;
			// The TypeValue is unpacked into its attribute names and new values, and the last
			// argument is passed as null.
			return new SetTypeCommand(model, typeValue.typeAttrName, typeValue.subTypeAttrName, typeValue.newTypeValue, typeValue.newSubTypeValue, null);
		} 
		
		// isSingleModel is not passed on to the base getCommand.
		return super.getCommand(propertyId, model, value);
	}

}
