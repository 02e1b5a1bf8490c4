/*
 * Base class for a group of property items that edit one plug-in property holder inside its own
 * grid composite. Subclasses create controls in two passes: createPluginPropertyControls first,
 * then createPluginPropertyBelowControls. These passes add a name item when the holder can be
 * named, and one item per property from the factory. Each created item is registered in two maps
 * so items and properties can be found from each other. refreshPluginProperties pushes the
 * selection into these items and sets their enabled and read-only state. getPropertyItems returns
 * the name item followed by the registered items, in the holder's property order.
 */
package com.cyderex.ide.ui.properties.units;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.AbstractMFPropertyItem;
import com.cyderex.commons.mf.ui.properties.IPluginPropertyItemActivator;
import com.cyderex.commons.mf.ui.properties.IPropertyItem;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.NamePropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.ide.units.core.IPluginProperty;
import com.cyderex.ide.units.core.IPluginPropertyHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.Composite;

public abstract class AbstractPluginComponentTypePropertySet<T extends IPluginPropertyHolder<?, ?, ?>> {

  /**
   * Created only in the first pass, and only when the holder can be named; it stays null
   * otherwise.
   */
  private NamePropertyItem      nameItem;
  /**
   * Property-to-item map, kept in step with propItemsInv by registerPropertyItem. Properties that
   * the factory skipped or whose item refused activation have no entry.
   */
  private final Map<IPluginProperty<?>, IPropertyItem> propItems = Maps
                                                                     .newHashMap();
  private final Map<IPropertyItem, IPluginProperty<?>> propItemsInv = Maps.newHashMap();

  private final T fPropertyHolder;
  private final Composite composite;
  private final Composite parentComposite;
  private final AbstractPluginComponentPropertySection<T> propSection;
  /**
   * Fixed at construction; a null holder counts as not nameable.
   */
  private final boolean canBeNamed;

  public AbstractPluginComponentTypePropertySet(
                                                T propertyHolder,
                                                Composite parent,
                                                AbstractPluginComponentPropertySection<T> propSection) {
    fPropertyHolder = propertyHolder;
    composite = propSection.getWidgetHelper().createMainGridComposite(parent);
    // The section compares this parent, not the grid composite itself, with the top control of its
    // stack.
    parentComposite = composite.getParent();
    this.propSection = propSection;
    this.canBeNamed = propertyHolder != null ? propertyHolder.canBeNamed() : false;
  }

  /**
   * The returned id item prefixes the holder's label to the text set by the base refresh. For
   * example, the label "Form" and the text "f1" become "Form f1". A null model clears the text.
   */
  protected final IdPropertyItem createIdPropertyItem(int externalEditorsCount) {
    return new IdPropertyItem(externalEditorsCount) {

      @Override
      public void refresh(
                          List<IMFElement> models,
                          IMFElement model,
                          IMFElement commonParent,
                          Object data) {
        super.refresh(models, model, commonParent, data);
        if (model == null) {
          setText("");
        } else {
          String text = getText();
          T propertyHolder = AbstractPluginComponentTypePropertySet.this.getPropertyHolder();
          setText((propertyHolder != null ? propertyHolder.getLabel() + " "
              : "")
              + text);
        }

      }

    };
  }

  protected final T getPropertyHolder() {
    return fPropertyHolder;
  }

  protected final Composite getComposite() {
    return composite;
  }

  protected final Composite getParentComposite() {
    return parentComposite;
  }

  protected final AbstractPluginComponentPropertySection<T> getPropertySection() {
    return propSection;
  }

  /**
   * Pass order is enforced for nameable holders. Running the first pass twice, or the below pass
   * before it, fails checkState with IllegalStateException.
   */
  private final void createPluginPropertyControls(int externalEditorsCount, boolean below) {
    if (canBeNamed) {
      if (!below) {
        Preconditions.checkState(nameItem == null);
        nameItem = new NamePropertyItem(externalEditorsCount);
        nameItem.createControls(getComposite(), getPropertySection());
      } else {
        Preconditions.checkState(nameItem != null);
      }
    }
    T propertyHolder = getPropertyHolder();
    if (propertyHolder == null) {
      return;
    }
    for (IPluginProperty<?> prop : propertyHolder.getProperties()) {
      // A property joins the below pass only when its "below" attribute equals "true" ignoring
      // case. A missing attribute makes equalsIgnoreCase return false, so the property goes into
      // the first pass.
      if (below != "true".equalsIgnoreCase(prop.get("below"))) {
        continue;
      }
      IPluginPropertyItem propItem = PluginPropertyItemFactory
          .createPropertyItem(prop, externalEditorsCount);
      // A null item is skipped by the null test, since instanceof is false for null. Items that
      // refuse activation on this section are skipped as well and never registered.
      if ((propItem instanceof IPluginPropertyItemActivator && !((IPluginPropertyItemActivator) propItem)
          .canBeActivatedOn(getPropertySection()))
          || (propItem == null)) {
        continue;
      }
      ((AbstractMFPropertyItem) propItem).createControls(getComposite(), getPropertySection());
      // Every factory item is assumed to be an AbstractMFPropertyItem; anything else throws
      // ClassCastException.
      registerPropertyItem(prop, propItem);
    }
  }

  protected final void createPluginPropertyControls(int externalEditorsCount) {
    createPluginPropertyControls(externalEditorsCount, false);
  }

  protected final void createPluginPropertyBelowControls(int externalEditorsCount) {
    createPluginPropertyControls(externalEditorsCount, true);
  }

  private final void registerPropertyItem(
                                          IPluginProperty<?> property,
                                          IPropertyItem propItem) {
    propItems.put(property, propItem);
    propItemsInv.put(propItem, property);
  }

  protected final Collection<IPropertyItem> getPropertyItems() {
    // Read-only view in hash map order, not in the holder's property order.
    return Collections.unmodifiableCollection(propItems.values());
  }

  public final IPropertyItem getPropertyItem(IPluginProperty<?> property) {
    return propItems.get(property);
  }

  public final IPluginProperty<?> getProperty(IPropertyItem propItem) {
    return propItemsInv.get(propItem);
  }

  public abstract void refresh(
                               List<IMFElement> models,
                               IMFElement model,
                               IMFElement commonParent,
                               boolean isEditableProject);

  protected final void refreshPluginProperties(
                                               List<IMFElement> models,
                                               IMFElement model,
                                               IMFElement commonParent,
                                               boolean isEditableProject) {
    // The name item becomes read-only only when the project is not editable.
    if (nameItem != null) {
      nameItem.refresh(models, model, commonParent, null);
      if (!isEditableProject) {
        nameItem.setReadOnly(true);
      }
    }
    T propertyHolder = getPropertyHolder();
    if (propertyHolder == null) {
      return;
    }
    for (IPluginProperty<?> property : propertyHolder.getProperties()) {
      AbstractMFPropertyItem propItem = (AbstractMFPropertyItem) getPropertyItem(property);
      if (propItem != null) {
        // Enabled is reset on both sides of refresh, so a disable from an earlier selection does
        // not carry over. The item is disabled if the property rejects the selection, or if an
        // IPluginPropertyItem reports itself disabled.
        propItem.setEnabled(true);
        propItem.refresh(models, model, commonParent, null);
        propItem.setEnabled(true);
        if (!property.isEnabled(models)) {
          propItem.setEnabled(false);
        } else if (propItem instanceof IPluginPropertyItem
            && !((IPluginPropertyItem) propItem).isEnabled(
                models, model, commonParent, isEditableProject)) {
          propItem.setEnabled(false);
        }
        // In a non-editable project, text fields use setReadOnly and all other items use
        // setEditable(false).
        if (!isEditableProject) {
          if (propItem instanceof TextFieldPropertyItem) {
            ((TextFieldPropertyItem) propItem).setReadOnly(true);
          } else {
            propItem.setEditable(false);
          }
        }
      }
    }
  }

  /**
   * The order is the name item first, then the items of the holder's properties in getProperties
   * order. Properties without a registered item are skipped.
   */
  public List<IPropertyItem> getPropertyItems(List<IMFElement> models) {
    List<IPropertyItem> propItems = new ArrayList<IPropertyItem>();
    if (nameItem != null) {
      propItems.add(nameItem);
    }
    if (getPropertyHolder() != null) {
      for (IPluginProperty<?> unitProp : getPropertyHolder().getProperties()) {
        IPropertyItem propItem = getPropertyItem(unitProp);
        if (propItem != null) {
          propItems.add(propItem);
        }
      }
    }
    return propItems;
  }

}
