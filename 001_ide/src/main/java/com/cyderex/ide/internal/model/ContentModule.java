/*
 * Model wrapper for a webml ContentModule page. It adds the update and post-update strategies for
 * this element type and access to its layout grid.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.operations.ContentModulePostUpdateStrategy;
import com.cyderex.ide.core.operations.ContentModuleUpdateStrategy;
import com.cyderex.ide.model.IContentModule;
import com.cyderex.ide.model.IGrid;

import org.dom4j.Element;
import org.dom4j.QName;

public class ContentModule extends AbstractPage implements IContentModule {
  @SuppressWarnings("hiding")
  public static final QName QNAME = getQName("ContentModule", "webml");

  private static final Class<IContentModule> PUBLIC_TYPE = IContentModule.class;

  /**
   * Both strategies are static. Every ContentModule, and every subclass that keeps these getters,
   * shares one instance of each.
   */
  private static final IMFUpdateStrategy UPDATE_STRATEGY = new ContentModuleUpdateStrategy();

  private static final IMFPostUpdateStrategy POST_UPDATE_STRATEGY = new ContentModulePostUpdateStrategy();

  public ContentModule(final Element elem, final String modelId) {
    super(elem, modelId);
  }

  public IMFUpdateStrategy getUpdateStrategy() {
    return UPDATE_STRATEGY;
  }

  public IMFPostUpdateStrategy getPostUpdateStrategy() {
	  return POST_UPDATE_STRATEGY;
  }
  
  public Class<IContentModule> getPublicType() {
    return PUBLIC_TYPE;
  }

  /**
   * Casts whatever selectSingleElement finds for the layout:Grid child. A null result passes
   * through the cast unchanged.
   */
  public IGrid getGrid() {
    return (IGrid) selectSingleElement("layout:Grid", null);
  }
}
