/*
 * Edits a sub-type's id, name and type. The type is picked from a combo filled with the attribute
 * types that support a locale pattern. Both an invalid value and an inherited empty value are
 * marked with an error icon and the tooltip "Invalid type". refresh copies the name and type
 * attributes straight into the fields.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.core.DomainModelHelper;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class SubTypePropertySection extends AbstractWebMLPropertySection {

	private IdPropertyItem idItem;
	
	private TextFieldPropertyItem nameItem;
	private ComboPropertyItem typeItem;
	

	public SubTypePropertySection() {
		super();
	}

	  @Override
	  public void createControls(Composite parent,
	      TabbedPropertySheetPage aTabbedPropertySheetPage) {
	    super.createControls(parent, aTabbedPropertySheetPage);
	    Composite composite = getWidgetHelper().createMainGridComposite(parent);
	    int externalEditorsCount = 0;
	    
	    // id
	    idItem = new IdPropertyItem(externalEditorsCount);
	    idItem.createControls(composite, this);
	    
	    // name
	    nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount);
	    nameItem.createControls(composite, this);
	    // type
	    typeItem = new ComboPropertyItem("type", "Type", externalEditorsCount);
	    typeItem.createControls(composite, this);
	    // The choice list is set once, when the controls are built, and not on each refresh.
	    typeItem.setItems(DomainModelHelper.getAttributeTypesSupportingLocalePattern(), "float", "", "");
	    registerDefaultErrorIcons(typeItem, "Invalid type", "");
	    // setup inherited_empty status
	    typeItem.registerIconImage(ComboPropertyItem.Status.INHERITED_EMPTY, MFImages.get(MFImages.Key.ERROR_OVR));
	    typeItem.registerIconToolTipText(ComboPropertyItem.Status.INHERITED_EMPTY, "Invalid type");
	  }

	
	  protected void refresh(List<IMFElement> models, IMFElement model,
	      IMFElement commonParent, boolean isEditableProject,
	      IMFRootElement rootElement, IProject[] referencedProjects) {
	    idItem.refresh(models, model, commonParent, null);
	    // Name and type are read as raw attribute strings, while the id goes through its item's
	    // own refresh.
	    nameItem.setText(model.valueOf("@name"));
	    typeItem.setText(model.valueOf("@type"));
	    // A non-editable project makes the name read-only and the combo non-editable.
	    if(!isEditableProject) {
	      nameItem.setReadOnly(true);
	      typeItem.setEditable(false);
	    }
	  }
}
