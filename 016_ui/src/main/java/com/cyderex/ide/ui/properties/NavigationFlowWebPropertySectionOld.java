/*
 * Builds the fuller property page for a web navigation flow: id, name, source, target, coupling,
 * new window, preserve form and a custom descriptor row. createControls creates the eight items in
 * display order, and refresh, which depends on them, reloads each from the selection cast to
 * INavigationFlow. On every refresh the preserve form row is enabled or disabled according to
 * whether NavigationFlowPostUpdateStrategy reports that the flow's chain ends in a generic flow.
 * For a non-editable project every row except id, source and target is locked. getCommand, for
 * single selections only, maps automaticCoupling to an UpdateLinkCouplingCommand and passes other
 * properties to the base section.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.core.operations.NavigationFlowClipboardHandler;
import com.cyderex.ide.core.operations.NavigationFlowPostUpdateStrategy;
import com.cyderex.ide.model.INavigationFlow;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.ui.commands.UpdateLinkCouplingCommand;
import com.cyderex.ide.ui.properties.items.CouplingPropertyItem;
import com.cyderex.ide.ui.properties.items.CustomDescriptorPropertyItem;
import com.cyderex.ide.ui.properties.items.SourceAnchorElementPropertyItem;
import com.cyderex.ide.ui.properties.items.TargetAnchorElementPropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Composite;

/**
 * Property section for navigation flows connecting web elements.
 */
public final class NavigationFlowWebPropertySectionOld extends
		AbstractWebMLPropertySection {

	/**
	 * The Id item.
	 */
	private IdPropertyItem idItem;
	/**
	 * The Name item.
	 */
	private TextFieldPropertyItem nameItem;
	/**
	 * The Coupling item.
	 */
	private CouplingPropertyItem couplingItem;
	/**
	 * The open link in a new window item.
	 */
	private NewBooleanPropertyItem newWindowItem;
	/**
	 * The Preserve form item.
	 */
	private NewBooleanPropertyItem preserveFormItem;
	/**
	 * The custom descriptor item.
	 */
	private CustomDescriptorPropertyItem customDescriptorItem;
	/**
	 * The Source item.
	 */
	private SourceAnchorElementPropertyItem sourceItem;
	/**
	 * The Target item.
	 */
	private TargetAnchorElementPropertyItem targetItem;

	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		
		final int externalEditorsCount = 1;
		
		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);
		
		nameItem = new TextFieldPropertyItem("name", 
				"Name", false, externalEditorsCount);
		nameItem.createControls(gridComposite, this);
		
		sourceItem = new SourceAnchorElementPropertyItem(externalEditorsCount);
		sourceItem.createControls(gridComposite, this);
		
		targetItem = new TargetAnchorElementPropertyItem(externalEditorsCount);
		targetItem.createControls(gridComposite, this);
		
		couplingItem = new CouplingPropertyItem("Binding", externalEditorsCount);
		couplingItem.createControls(gridComposite, this);
		
		newWindowItem = new NewBooleanPropertyItem("newWindow",
				"New Window",externalEditorsCount);
		newWindowItem.createControls(gridComposite, this);	
		
		// The attribute name and label come from the clipboard handler's preserve-form constant,
		// so this row edits the attribute that constant names.
		preserveFormItem = new NewBooleanPropertyItem(NavigationFlowClipboardHandler.PRESERVE_FORM_ATTRIBUTE_TO_COPY.getAttributeName(),
				NavigationFlowClipboardHandler.PRESERVE_FORM_ATTRIBUTE_TO_COPY.getLabel(),externalEditorsCount);
		preserveFormItem.createControls(gridComposite, this);	
		
		customDescriptorItem = new CustomDescriptorPropertyItem(externalEditorsCount);
		customDescriptorItem.createControls(gridComposite, this);		
	}
	
	protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject, 
			IMFRootElement rootElement, IProject[] referencedProjects) 
	{
		// A model that is not an INavigationFlow makes this cast throw before any row is touched.
		INavigationFlow flow = (INavigationFlow) model;
		
		idItem.refresh(models, model, commonParent, null);
		nameItem.refresh(models, model, commonParent, null);
		sourceItem.refresh(models, model, commonParent, null);
		targetItem.refresh(models, model, commonParent, null);
		newWindowItem.refresh(models, flow, commonParent, null);
		couplingItem.refresh(models, flow, commonParent, null);
		//The preserveForm property must to be available only when the last 
		//edge in the Chain of navigation flows ends outgoing into a generic flow.
		preserveFormItem.setEnabled(true);
		// The row is enabled before refresh so that a disable left by an earlier selection does
		// not carry over; it is disabled again only after its value has been loaded.
		preserveFormItem.refresh(models, flow, commonParent, null);
		// If the chain check fails, the row still shows the refreshed value but is disabled.
		if(!NavigationFlowPostUpdateStrategy.isChainEndingGenericFlow(flow)) {
			preserveFormItem.setEnabled(false);
		}
		customDescriptorItem.refresh(models, flow, commonParent, null);
				
		// preserveForm is also set non-editable here, whether or not the chain check above
		// disabled it.
		if (!isEditableProject) {
			nameItem.setReadOnly(true);
			newWindowItem.setEditable(false);
			couplingItem.setEditable(false);
			preserveFormItem.setEditable(false);
			customDescriptorItem.setEditable(false);
		}
	}
	
	public Command getCommand(String propertyId, IMFElement model,
			Object value, boolean isSingleModel) 
	{
		// Null is returned for a null model or a multiple selection.
		if (model != null && isSingleModel) {
			IParameterFlow flow = (IParameterFlow) model;
			
			// Only a Boolean true value switches automatic coupling on; null or any other object
			// gives false.
			if (propertyId.equals("automaticCoupling")) {
				return new UpdateLinkCouplingCommand(flow, 
							new UpdateLinkCouplingCommand.ParameterBindingGroupInfo(Boolean.TRUE.equals(value)));
			}
			
			// The base getCommand gets the flow cast to IParameterFlow, without isSingleModel.
			return super.getCommand(propertyId, flow, value);
		}
		
		return null;
	}
}
