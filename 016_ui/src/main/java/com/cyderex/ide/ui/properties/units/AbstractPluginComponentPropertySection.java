/*
 * Abstract tabbed property section that shows one of several per-type property sets at a time,
 * using a stacked composite. createControls builds the main composite and its StackLayout before
 * subclasses create any sets under it. refresh, getPropertyItems and getCustomLabelToolTip each
 * work out the components project type from the project of the model file. They then ask the
 * subclass for the matching property set and delegate to it. refresh also brings that set's page
 * to the top of the stack. Changes to the type property become a SetTypeCommand, and editability
 * combines the superclass check with the bulk-section filter.
 */
package com.cyderex.ide.ui.properties.units;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.properties.AbstractMFPropertyItem;
import com.cyderex.commons.mf.ui.properties.IBulkSection;
import com.cyderex.commons.mf.ui.properties.IPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertyItemDescriptionProvider;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.ui.commands.SetTypeCommand;
import com.cyderex.ide.ui.properties.WRPropertyDescriptionHelper;
import com.cyderex.ide.ui.properties.WebMLBulkPropertySectionFilter;
import com.cyderex.ide.ui.properties.items.TypePropertyItem;
import com.cyderex.ide.units.core.IPluginProperty;
import com.cyderex.ide.units.core.IPluginPropertyHolder;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * @param <T>
 *          Property Holder Type
 */
public abstract class AbstractPluginComponentPropertySection<T extends IPluginPropertyHolder<?, ?, ?>>
    extends MFPropertySection implements IBulkSection {

  /**
   * Parent of every property set's page; its StackLayout displays only the page held in
   * topControl.
   */
  private Composite mainComposite;
  
  private StackLayout mainCompositeLayout;

  @Override
  public final void createControls(
                                   Composite parent,
                                   TabbedPropertySheetPage aTabbedPropertySheetPage) {
    super.createControls(parent, aTabbedPropertySheetPage);
    
    // Create the main composite and initialize the layout
    mainComposite = getWidgetFactory().createComposite(parent, SWT.NO_FOCUS);
    mainCompositeLayout = new StackLayout();
    mainComposite.setLayout(mainCompositeLayout);
  }

  protected final Composite getMainComposite() {
	return mainComposite;
  }
  
  /**
   * The project is null when the root element has no backing file, and the project type is still
   * resolved from it and handed to the subclass.
   */
  protected void refresh(
                         List<IMFElement> models,
                         IMFElement model,
                         IMFElement commonParent,
                         boolean isEditableProject,
                         IMFRootElement rootElement,
                         IProject[] referencedProjects) {
    IFile modelFile = MFPlugin.getDefault().getFile(rootElement);
    IProject project = modelFile != null ? modelFile.getProject() : null;
    ComponentsProjectType componentsProjectType = ComponentsProjectType
        .getSupportedType(project);
    AbstractPluginComponentTypePropertySet<T> propertySet = getPluginComponentTypePropertySet(
        models, componentsProjectType);
    // With no set for this selection, nothing is refreshed and the page already on top stays
    // visible.
    if (propertySet == null) {
      return;
    }
    propertySet.refresh(models, model, commonParent, isEditableProject);
    
    // Activate the page relatively to the current Type
    if(propertySet.getParentComposite()!=mainCompositeLayout.topControl){
    	mainCompositeLayout.topControl = propertySet.getParentComposite();
    }
  }

  /**
   * Subclass hook that picks the property set for the selection and project type; a null result
   * makes the section callers show no items, an empty tooltip and no refresh.
   */
  protected abstract AbstractPluginComponentTypePropertySet<T> getPluginComponentTypePropertySet(
                                                                                                 List<IMFElement> models,
                                                                                                 ComponentsProjectType componentsProjectType);

  /**
   * Only the first model's root element is used to find the project, so the whole selection is
   * treated as belonging to that project.
   */
  public final List<IPropertyItem> getPropertyItems(List<IMFElement> models) {
    if (models == null || models.isEmpty()) {
      return Collections.<IPropertyItem> emptyList();
    }
    IFile modelFile = MFPlugin.getDefault().getFile(
        models.iterator().next().getRootElement());
    IProject project = modelFile != null ? modelFile.getProject() : null;
    ComponentsProjectType componentsProjectType = ComponentsProjectType
        .getSupportedType(project);
    AbstractPluginComponentTypePropertySet<T> propertySet = getPluginComponentTypePropertySet(
        models, componentsProjectType);
    if (propertySet == null) {
      return Collections.<IPropertyItem> emptyList();
    }
    return propertySet.getPropertyItems(models);
  }

  /**
   * Returns "" for an empty selection or when no set applies, and null when the item is null.
   * Otherwise it returns the description of the plug-in property that the set mapped to this item.
   */
  protected final String getCustomLabelToolTip(
                                               AbstractMFPropertyItem abstractPropertyItem,
                                               List<IMFElement> models) {
    if (models == null || models.isEmpty()) {
      return "";
    }
    String descr = null;
    if (abstractPropertyItem != null) {
      IFile modelFile = MFPlugin.getDefault().getFile(
          models.iterator().next().getRootElement());
      IProject project = modelFile != null ? modelFile.getProject() : null;
      ComponentsProjectType componentsProjectType = ComponentsProjectType
          .getSupportedType(project);
      AbstractPluginComponentTypePropertySet<T> typePropertySet = getPluginComponentTypePropertySet(
          models, componentsProjectType);
      if (typePropertySet == null) {
        return "";
      }
      IPluginProperty<?> property = typePropertySet.getProperty(abstractPropertyItem);
      // The cast is needed because getDefault is used as a generic description provider elsewhere,
      // while getPropertyDescription takes a plug-in property.
      descr = ((WRPropertyDescriptionHelper) WRPropertyDescriptionHelper
          .getDefault()).getPropertyDescription(property);
    }
    return descr;
  }

  protected final MFPropertyItemDescriptionProvider getPropertyItemDescriptionProvider() {
    return WRPropertyDescriptionHelper.getDefault();
  }

  /**
   * A null model yields no command. For the type property, the value must be a
   * TypePropertyItem.TypeValue, or the cast throws ClassCastException. Its type and subtype names
   * and values feed SetTypeCommand with a null last argument. Every other property uses the
   * superclass command.
   */
  @Override
  public Command getCommand(
                            String propertyId,
                            IMFElement model,
                            Object value,
                            boolean isSingleModel) {
    if (model == null) {
      return null;
    }
    if (TypePropertyItem.ID.equals(propertyId)) {
      TypePropertyItem.TypeValue typeValue = (TypePropertyItem.TypeValue) value;
      Command cmd = new SetTypeCommand(
                                       model,
                                       typeValue.typeAttrName,
                                       typeValue.subTypeAttrName,
                                       typeValue.newTypeValue,
                                       typeValue.newSubTypeValue,
                                       null);
      return cmd;
    }
    return super.getCommand(propertyId, model, value, isSingleModel);
  }

  @Override
  public final boolean evaluateEditablePropertySection(
      IMFElement model, IProject project) {
    // The bulk filter is consulted only when the superclass already allows editing; both must
    // agree.
    boolean value = super.evaluateEditablePropertySection(model, project);
    if (!value) {
      return false;
    }
    return WebMLBulkPropertySectionFilter
        .evaluateEditablePropertySection(model, project, this);
  }

}
