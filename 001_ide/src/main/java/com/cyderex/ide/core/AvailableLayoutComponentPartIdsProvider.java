/*
 * Lists the layout attribute, field and event ids a view component may use, computing each list on
 * its first request. The constructor resolves the component's unit type once and records which of
 * the three kinds it supports. A layout model explorer, built from the root element on demand, is
 * shared by three caching suppliers. Each getter returns an empty list when the unit type is
 * unknown, and each supplier returns an empty list when its kind is unsupported. As a result, the
 * explorer is built only when a supported list is first requested.
 */
package com.cyderex.ide.core;

import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.ITopPluginType;
import com.cyderex.model.query.AbstractLayoutModelExplorer;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import org.dom4j.Element;

public final class AvailableLayoutComponentPartIdsProvider {

  private final IMFRootElement rootElement;
  private final Element component;

  private final boolean fUnknownUnit;
  private final boolean supportsLayoutAttributes;
  private final boolean supportsLayoutFields;
  private final boolean supportsLayoutEvents;

  /**
   * Caches the first successful result. A failure is logged and answered with an empty list that
   * is not cached, so the next call tries again.
   */
  private abstract static class AvailableIdsSupplier implements Supplier<List<String>> {

    List<String> result = null;

    @Override
    public List<String> get() {
      if (result == null) {
        try {
          result = computeResult();
        } catch (Throwable e) {
          Logs.logError(e, WRCorePlugin.getDefault().getBundle());
          return ImmutableList.of();
        }
        // A null result throws here, outside the try, so it reaches the caller instead of being
        // logged.
        Preconditions.checkNotNull(result);
      }
      return result;
    }

    @Nonnull
    abstract List<String> computeResult();

  }

  /**
   * Builds the explorer on first use and reuses it for all three suppliers. A null from create
   * throws.
   */
  private final Supplier<AbstractLayoutModelExplorer<?>> layoutModelExplorerSupplier =
      new Supplier<AbstractLayoutModelExplorer<?>>() {

        private AbstractLayoutModelExplorer<?> explorer = null;

        @Override
        public AbstractLayoutModelExplorer<?> get() {
          if (explorer == null) {
            explorer = Preconditions.<AbstractLayoutModelExplorer<?>> checkNotNull(create());
          }
          return explorer;
        }

        private AbstractLayoutModelExplorer<?> create() {
          WRContext context = new WRContext(rootElement);
          return context.getExplorer().layoutModel();
        }
      };

  private final AvailableIdsSupplier availableAttributeIdsSupplier = new AvailableIdsSupplier() {

    @Override
    List<String> computeResult() {
      if (!supportsLayoutAttributes) {
        return ImmutableList.of();
      }
      return layoutModelExplorerSupplier.get().getAvailableLayoutAttributeIds(component);
    }

  };

  private final AvailableIdsSupplier availableFieldIdsSupplier = new AvailableIdsSupplier() {

    @Override
    List<String> computeResult() {
      if (!supportsLayoutFields) {
        return ImmutableList.of();
      }
      return layoutModelExplorerSupplier.get().getAvailableLayoutFieldIds(component);
    }

  };

  private final AvailableIdsSupplier availableEventIdsSupplier = new AvailableIdsSupplier() {

    @Override
    List<String> computeResult() {
      if (!supportsLayoutEvents) {
        return ImmutableList.of();
      }
      return layoutModelExplorerSupplier.get().getAvailableLayoutEventIds(component);
    }

  };

  public AvailableLayoutComponentPartIdsProvider(
      @Nonnull IViewComponent viewComponent,
      @Nonnull IMFRootElement rootElement,
      @Nonnull ComponentsProjectType componentsProjectType) {
    this.rootElement = Preconditions.checkNotNull(rootElement);
    // The cast requires the view component to be an MFElement, and the layout queries work on its
    // DOM element.
    this.component = ((MFElement) viewComponent).getDOMElement();
    ITopPluginType<?, ?, ?> unitType = UnitHelper.getTopPluginType(viewComponent, componentsProjectType);
    // A null unit type marks the unit as unknown and also leaves every supports flag false.
    this.fUnknownUnit = unitType == null;
    // The supports flags stay false for any unit type that is not an IComponentType.
    this.supportsLayoutAttributes = unitType instanceof IComponentType && ((IComponentType) unitType).supportsLayoutAttributes();
    this.supportsLayoutFields = unitType instanceof IComponentType && ((IComponentType) unitType).supportsLayoutFields();
    this.supportsLayoutEvents = unitType instanceof IComponentType && ((IComponentType) unitType).supportsLayoutEvents();

  }

  public AvailableLayoutComponentPartIdsProvider(
      @Nonnull IViewComponent viewComponent,
      @Nonnull ComponentsProjectType componentsProjectType) {
    this(viewComponent, viewComponent.getRootElement(), componentsProjectType);
  }

  @Nonnull
  public List<String> getAvailableLayoutAttributeIds() {
    // Unknown units return before reaching the supplier, so no explorer is built for them.
    if (fUnknownUnit) {
      return Collections.emptyList();
    }
    return availableAttributeIdsSupplier.get();
  }

  @Nonnull
  public List<String> getAvailableLayoutFieldIds() {
    if (fUnknownUnit) {
      return Collections.emptyList();
    }
    return availableFieldIdsSupplier.get();
  }

  @Nonnull
  public List<String> getAvailableLayoutEventIds() {
    if (fUnknownUnit) {
      return Collections.emptyList();
    }
    return availableEventIdsSupplier.get();
  }

}
