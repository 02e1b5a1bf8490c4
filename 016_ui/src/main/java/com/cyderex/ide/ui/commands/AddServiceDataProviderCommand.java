/*
 * Adds a service data provider whose type attribute and initial attributes come from a plugin type
 * descriptor. The constructor rejects any descriptor whose qualified name is not
 * ServiceDataProvider, so fillNewElement only ever sees that kind. fillNewElement runs the generic
 * filling first, then writes the type and the defaults.
 */
package com.cyderex.ide.ui.commands;

import com.google.common.base.Preconditions;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IServiceDataProvider;
import com.cyderex.ide.model.IServiceDataProviders;
import com.cyderex.ide.units.core.IPluginProperty;
import com.cyderex.ide.units.core.IServiceDataProviderType;

import org.apache.commons.lang.StringUtils;

public final class AddServiceDataProviderCommand extends AddGenericElementCommand {
  protected final IServiceDataProviderType<?, ?, ?> serviceDataProviderType;

  public AddServiceDataProviderCommand(final IServiceDataProviders element,
      final IServiceDataProviderType serviceDataProviderType) {
    super(element, IServiceDataProvider.class);
    this.serviceDataProviderType = serviceDataProviderType;
    // checkArgument throws IllegalArgumentException for any other qualified name, so a wrong
    // descriptor fails at construction rather than while filling the element.
    Preconditions.checkArgument(serviceDataProviderType.getQualifiedName()
        .equals("ServiceDataProvider"));
  }

  @Override
  protected String generateName(IMFElement newElement, int index) {
    // Returning null supplies no generated name, whatever the index.
    return null;
  }

  @Override
  protected void fillNewElement(final IMFElement newElement) {
    super.fillNewElement(newElement);
    ((MFElement) newElement).setAttribute("type",
        serviceDataProviderType.getType());
    for (final IPluginProperty prop : serviceDataProviderType.getProperties()) {
      final String attrName = prop.get("attributeName");
      // A property with a blank attribute name has no attribute to map to and is skipped.
      if (StringUtils.isBlank(attrName)) {
        continue;
      }
      final String defaultValue = prop.get("defaultValue");
      // Only non-empty defaults are written; e.g. attributeName timeout with defaultValue 30 sets
      // timeout=30, while an empty default leaves the attribute unset.
      if (!defaultValue.equals("")) {
        setAttribute(newElement, attrName, defaultValue);
      }
    }
  }
}
