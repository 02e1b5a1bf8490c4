/*
 * Picks the property set shown for service data provider components. It looks up the plugin
 * property holder shared by the selected models. When that holder is a service data provider type,
 * it returns one property set per type, kept in a synchronized map and built on the main composite
 * the first time it is needed. Any other holder, or none at all, gets a single empty set with a
 * null type, built once when first needed.
 */
package com.cyderex.ide.ui.properties;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.ui.properties.units.AbstractPluginComponentPropertySection;
import com.cyderex.ide.ui.properties.units.AbstractPluginComponentTypePropertySet;
import com.cyderex.ide.ui.properties.units.ServiceDataProviderTypePropertySet;
import com.cyderex.ide.units.core.IPluginPropertyHolder;
import com.cyderex.ide.units.core.IServiceDataProviderType;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceDataProviderPropertySection
    extends
      AbstractPluginComponentPropertySection<IServiceDataProviderType<?, ?, ?>> {

  /**
   * Keyed by provider type, so the controls for each type are built once and reused on later
   * selections.
   */
  private final Map<IServiceDataProviderType<?, ?, ?>, AbstractPluginComponentTypePropertySet<IServiceDataProviderType<?, ?, ?>>> propertySets = Collections
      .synchronizedMap(new HashMap<IServiceDataProviderType<?, ?, ?>, AbstractPluginComponentTypePropertySet<IServiceDataProviderType<?, ?, ?>>>());

  /**
   * A fallback set for selections without a provider type; it is built once and then reused.
   */
  private ServiceDataProviderTypePropertySet emptyPropertySet;

  @Override
  protected AbstractPluginComponentTypePropertySet<IServiceDataProviderType<?, ?, ?>> getPluginComponentTypePropertySet(
      List<IMFElement> models, ComponentsProjectType componentsProjectType) {

    UnitHelper.CommonComponentPropertyHolderInfo propertyHolderInfo = UnitHelper
        .getCommonPluginPropertyHolder(models, componentsProjectType);
    // A null info gives a null holder, which fails the instanceof check below and leads to the
    // empty set.
    IPluginPropertyHolder propertyHolder = propertyHolderInfo != null
        ? propertyHolderInfo.propertyHolder
        : null;
    if(propertyHolder instanceof IServiceDataProviderType) {
      // A holder of provider type must come with SERVICE_DATA_PROVIDER usage; any other usage
      // throws IllegalStateException, and the usage appears in the message.
      Preconditions.checkState(
          UnitHelper.CommonComponentPropertyHolderInfo.Usage.SERVICE_DATA_PROVIDER == propertyHolderInfo.usage,
          "Invalid usage %s", propertyHolderInfo.usage);
      IServiceDataProviderType<?, ?, ?> serviceDataProviderType = (IServiceDataProviderType<?, ?, ?>)propertyHolder;
      AbstractPluginComponentTypePropertySet<IServiceDataProviderType<?, ?, ?>> propertySet = propertySets
          .get(serviceDataProviderType);
      // The first request for a type builds its set, and later requests for an equal type reuse it
      // through the map's key lookup.
      if(propertySet == null) {
        propertySets.put(serviceDataProviderType,
            propertySet = new ServiceDataProviderTypePropertySet(
                serviceDataProviderType, getMainComposite(), this));
      }
      return propertySet;
    } else {
      //return empty propertyset
      if(emptyPropertySet == null) {
        // The empty set is built with a null type.
        emptyPropertySet = new ServiceDataProviderTypePropertySet(null,
            getMainComposite(), this);
      }
      return emptyPropertySet;
    }
  }

  @Override
  protected String getHelpContextId(IMFElement model) {
    // No help context is supplied for any model.
    return null;
  }
}
