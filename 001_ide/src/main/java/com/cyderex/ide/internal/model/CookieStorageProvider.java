/*
 * Models a cookie storage provider element, exposing its public type, a shared static update
 * strategy and its property list.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.core.operations.CookieStorageProviderUpdateStrategy;
import com.cyderex.ide.model.ICookieStorageProvider;
import com.cyderex.ide.model.IProperty;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

@SuppressWarnings("deprecation")
public final class CookieStorageProvider extends WebMLElement implements ICookieStorageProvider {

  public static final QName QNAME = WebMLElement.getQName("CookieStorageProvider");

  private static final Class<ICookieStorageProvider> PUBLIC_TYPE = ICookieStorageProvider.class;
  private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new CookieStorageProviderUpdateStrategy();

  public CookieStorageProvider(final Element elem, final String modelId) {
    super(elem, modelId);
  }

  public final IMFUpdateStrategy<?> getUpdateStrategy() {
    return UPDATE_STRATEGY;
  }

  @Override
  public final Class<ICookieStorageProvider> getPublicType() {
    return PUBLIC_TYPE;
  }
  
  @Override
  public final List<IProperty> getPropertyList() {
      // The property list is built by WebModelHelper.getDeployingPropertyList from this element,
      // not by a path query like the ones the other model classes use.
      return WebModelHelper.getDeployingPropertyList(this);
  }
}
