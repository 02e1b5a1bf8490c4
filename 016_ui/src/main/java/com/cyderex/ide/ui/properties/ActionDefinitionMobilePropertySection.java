/*
 * Property section for mobile action definitions with default success and error port references
 * and a login-definition flag. The flag's checkbox state is computed from the model itself. Edits
 * to it are routed by getCommand to the owning web model, where the chosen definition's id is
 * stored. Items are created in createInnerControls and must exist before refreshInnerControls
 * runs.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;
import com.cyderex.ide.core.operations.ActionDefinitionClipboardHandler;
import com.cyderex.ide.core.operations.WebModelClipboardHandler;
import com.cyderex.ide.model.ILoginDefinition;
import com.cyderex.ide.ui.properties.items.DefaultActionPortReferencePropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Composite;

public final class ActionDefinitionMobilePropertySection
		extends
		AbstractGenericModuleDefinitionPropertySection {

	public ActionDefinitionMobilePropertySection() {
		super(1);
	}

	private DefaultActionPortReferencePropertyItem defaultSuccessPortDefinitionPropertyItem;
	private DefaultActionPortReferencePropertyItem defaultErrorPortDefinitionPropertyItem;
	private NewBooleanPropertyItem loginDefinitionItem;

	@Override
	protected void createInnerControls(Composite grid,
			int externalEditorsCount) {
		this.defaultSuccessPortDefinitionPropertyItem = new DefaultActionPortReferencePropertyItem(
				ActionDefinitionClipboardHandler.DEFAULT_SUCCESS_PORT_DEFINITION,
				externalEditorsCount);
		this.defaultSuccessPortDefinitionPropertyItem
				.createControls(grid, this);

		this.defaultErrorPortDefinitionPropertyItem = new DefaultActionPortReferencePropertyItem(
				ActionDefinitionClipboardHandler.DEFAULT_ERROR_PORT_DEFINITION,
				externalEditorsCount);
		this.defaultErrorPortDefinitionPropertyItem.createControls(grid, this);

		loginDefinitionItem = new NewBooleanPropertyItem(
				WebModelClipboardHandler.LOGIN_DEFINITION_PROPERTY.getAttributeName(), 
				WebModelClipboardHandler.LOGIN_DEFINITION_PROPERTY.getLabel(),
				externalEditorsCount) {
			
			// Overrides the per-model state: CHECKED only when the model is an ILoginDefinition
			// reporting isLoginDefinition, UNCHECKED for everything else; the data argument is
			// ignored.
			@Override
			protected TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State getSingleState(IMFElement model, Object data) {
				if (model instanceof ILoginDefinition && ((ILoginDefinition)model).isLoginDefinition())
					return TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.CHECKED;
				else
					return TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.UNCHECKED;
			}
		};
		loginDefinitionItem.createControls(grid, this);
	}

	@Override
	protected void refreshInnerControls(List<IMFElement> models,
			IMFElement model, IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		this.defaultSuccessPortDefinitionPropertyItem.refresh(models, model,
				commonParent, null);
		this.defaultErrorPortDefinitionPropertyItem.refresh(models, model,
				commonParent, null);
	        this.loginDefinitionItem.refresh (models, model,
	        		commonParent, null);

		// Only the login flag is made non-editable here.
		if (!isEditableProject) {
			this.defaultSuccessPortDefinitionPropertyItem.setEditable(true);
			this.defaultErrorPortDefinitionPropertyItem.setEditable(true);
			this.loginDefinitionItem.setEditable (false);
		}
	}
	
	
	  @Override
	  public Command getCommand( String propertyId, IMFElement model, Object value, boolean isSingleModel )
	  {
		  // Edits are supported only for a single non-null model; a null model or a
		  // multi-selection yields no command.
		  if (model == null || !isSingleModel)
			  return null;
		  
		  // the login definition flag is stored on the web model as the id of the chosen definition
		  if (WebModelClipboardHandler.LOGIN_DEFINITION_PROPERTY.getAttributeName().equals(propertyId)) {
			  // The value must be a Boolean: true becomes this model's "@id" value and false
			  // becomes null.
			  value = ((Boolean) value).booleanValue() ? 
					  model.valueOf("@id")  
                    : 
                    null;
			  
			  // The target moves from the definition to its web project's web model, so the model
			  // must be an ILoginDefinition or this cast throws ClassCastException.
			  model = ((ILoginDefinition)model).getWebProject().getWebModel();
		  }
		  
		  // Other properties reach the superclass unchanged, with the original model and value.
		  return super.getCommand( propertyId, model, value );
	  }
}
