/*
 * Shows a sub-project's id, name and nature in one grid and refreshes each item from the selected
 * model. refresh does not lock items when the project is not editable. Whether the section is
 * editable is decided in doEvaluateEditablePropertySection.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class SubProjectPropertySection extends AbstractWebMLPropertySection {

	private IdPropertyItem idItem;
	
	private TextFieldPropertyItem nameItem;
	
	private TextFieldPropertyItem natureIdItem;
	
	public SubProjectPropertySection() {
		super();
	}

	
	  @Override
	  public void createControls(Composite parent,
	      TabbedPropertySheetPage aTabbedPropertySheetPage) {
	    super.createControls(parent, aTabbedPropertySheetPage);
	    Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
	    // Zero is handed to every item here, whereas the page sections pass 1.
	    int externalEditorsCount = 0;
	    
	    // id
	    idItem = new IdPropertyItem(externalEditorsCount);
	    idItem.createControls(gridComposite, this);
	    
	    // name
	    nameItem = new TextFieldPropertyItem("name", "Name", true, externalEditorsCount);
	    nameItem.createControls(gridComposite, this);
	    //natureId
	    natureIdItem = new TextFieldPropertyItem("natureId", "Nature", true, externalEditorsCount);
	    natureIdItem.createControls(gridComposite, this);
	  }

	  /**
	   * isEditableProject is ignored here; each item refreshes itself from the model.
	   */
	  protected void refresh(List<IMFElement> models, IMFElement model,
	      IMFElement commonParent, boolean isEditableProject,
	      IMFRootElement rootElement, IProject[] referencedProjects) {
	    idItem.refresh(models, model, commonParent, null);
	    nameItem.refresh(models, model, commonParent, null);
	    natureIdItem.refresh(models, model, commonParent, null);
	  }

	  /**
	   * The section is editable only when the inherited check passes and belongToViewerModel()
	   * also returns true. The inherited check runs first and short-circuits.
	   */
	  protected boolean doEvaluateEditablePropertySection(IMFElement model, IProject project) {
		  if (!super.doEvaluateEditablePropertySection(model, project)) {
			  return false;
		  }
		  return belongToViewerModel();
	  }
}
