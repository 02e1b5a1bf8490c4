/*
 * Builds the property section for a view event and can add a Validate check box whose state and
 * enablement depend on the enclosing unit. The constructor flag decides whether fillGridComposite
 * creates that item; without it, validateItem stays null and refresh skips it. refresh takes the
 * components project type from the project of the root element's file and stores it in a field.
 * The check box's getSingleState reads that field later, so refresh must run before the state is
 * queried. Validation applies only when the event's parent container is a view component whose top
 * plug-in type is a form-based component type.
 */
package com.cyderex.ide.ui.properties;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.operations.AbstractActionEventClipboardHandler;
import com.cyderex.ide.model.IBoundaryElementsContainer;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.model.IViewValidatingEvent;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.ITopPluginType;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class GenericViewEventPropertySection extends AbstractEventNPortPropertySection {
	private NewBooleanPropertyItem validateItem;
	
	private ComponentsProjectType componentsProjectType;
	/**
	 * Fixed at construction. When false, no Validate item is built, so every later use of
	 * validateItem is guarded by a null check.
	 */
	private final boolean fSupportValidation;

	public GenericViewEventPropertySection() {
		this(true);
	}
	
	/**
	 * A subclass passing false here leaves out the Validate item.
	 */
	protected GenericViewEventPropertySection(boolean supportValidation) {
		super(0);
		fSupportValidation = supportValidation;
	}
	
	@Override
	protected void fillGridComposite(Composite gridComposite,
			int externalEditorsCount,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		if (fSupportValidation) {
			validateItem = new NewBooleanPropertyItem(AbstractActionEventClipboardHandler.VALIDATE.getAttributeName(),
					AbstractActionEventClipboardHandler.VALIDATE.getLabel(),
					externalEditorsCount) {
				@Override
				protected TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State getSingleState(IMFElement model, Object data) {
					IViewValidatingEvent event = (IViewValidatingEvent) model;
					IBoundaryElementsContainer parent = event.getParentBoundaryElementsContainer();
					ITopPluginType<?, ?, ?> unitType = (parent instanceof IViewComponent) ? UnitHelper.getTopPluginType(parent, componentsProjectType) : null;
					// Outside a form-based component the box reads as unchecked, whatever the
					// stored attribute holds. Otherwise the inherited state from the model is
					// shown.
					return (unitType instanceof IComponentType && ((IComponentType) unitType).isFormBased()) ? super.getSingleState(model, data) : TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.UNCHECKED;
				}
			};
			validateItem.createControls(gridComposite, this);
		}
	}
	
	@Override
	protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {

		IViewValidatingEvent event = (IViewValidatingEvent) model;		
		// checkNotNull throws NullPointerException when the project has no supported components
		// type, so refresh fails here rather than storing null.
		componentsProjectType = Preconditions.checkNotNull(ComponentsProjectType.getSupportedType(MFPlugin.getDefault().getFile(rootElement).getProject()));

		// The parent is read before super.refresh. A null model leaves parent null, so unitType is
		// null below and Validate is disabled.
		IBoundaryElementsContainer parent = event != null ? event.getParentBoundaryElementsContainer() : null;
		super.refresh(models, event, commonParent, isEditableProject,
				rootElement, referencedProjects);
		ITopPluginType<?, ?, ?> unitType = (parent instanceof IViewComponent) ? UnitHelper.getTopPluginType(parent, componentsProjectType) : null;

		if (validateItem != null) {
			validateItem.refresh(models, event, commonParent, null);
			if (unitType instanceof IComponentType && ((IComponentType) unitType).isFormBased()) {
				validateItem.setEnabled(true);
			} else {
				validateItem.setEnabled(false);
			}
		}
		
		if (!isEditableProject && validateItem != null) {
			validateItem.setEditable(false);
		}
	}
	
}
