/*
 * Lists the layout event ids available to a panel-like element, computing the list on first
 * request and caching it. The constructor records the panel's DOM element and whether its kind
 * supports layout events. The single supplier consults a layout model explorer, built on demand,
 * only when events are supported. Any failure is logged and answered with an empty list.
 */
package com.cyderex.ide.core;

import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IScreen;
import com.cyderex.ide.model.IToolbar;
import com.cyderex.model.query.AbstractLayoutModelExplorer;

import java.util.List;

import javax.annotation.Nonnull;

import org.dom4j.Element;

public final class AvailableLayoutPanelPartIdsProvider {

  private final IMFRootElement rootElement;
  private final Element panel;

  private final boolean supportsLayoutEvents;

  /**
   * A successful result is kept. A thrown failure is logged and answered with an empty list that
   * is not cached, so later calls retry, and a null result throws to the caller.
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
        Preconditions.checkNotNull(result);
      }
      return result;
    }

    @Nonnull
    abstract List<String> computeResult();

  }

  private final Supplier<AbstractLayoutModelExplorer<?>> layoutModelExplorerSupplier =
      new Supplier<AbstractLayoutModelExplorer<?>>() {

        private AbstractLayoutModelExplorer<?> explorer = null;

        @Override
        public AbstractLayoutModelExplorer<?> get() {
          if (explorer == null) {
            // The explorer is built from the root element on first use only, and a null from
            // create throws.
            explorer = Preconditions.<AbstractLayoutModelExplorer<?>> checkNotNull(create());
          }
          return explorer;
        }

        private AbstractLayoutModelExplorer<?> create() {
          WRContext context = new WRContext(rootElement);
          return context.getExplorer().layoutModel();
        }
      };

  public AvailableLayoutPanelPartIdsProvider(@Nonnull IGenericPanelLike panel, @Nonnull IMFRootElement rootElement) {
    this.rootElement = Preconditions.checkNotNull(rootElement);
    // The cast requires the panel to be an MFElement, and the layout query later runs on its DOM
    // element.
    this.panel = ((MFElement) panel).getDOMElement();
    // layout events are supported only for pages, screens and toolbars
    this.supportsLayoutEvents = panel instanceof IPage || panel instanceof IScreen || panel instanceof IToolbar;

  }

  public AvailableLayoutPanelPartIdsProvider(@Nonnull IGenericPanelLike panel) {
    this(panel, panel.getRootElement());
  }

  /**
   * Like every field initialiser, this runs before the constructor body. It reads
   * supportsLayoutEvents only when computeResult runs, by which time the flag has been set.
   */
  private final AvailableIdsSupplier availablePanelEventIdsSupplier = new AvailableIdsSupplier() {

    @Override
    List<String> computeResult() {
      if (!supportsLayoutEvents) {
        return ImmutableList.of();
      }
      return layoutModelExplorerSupplier.get().getAvailablePanelLayoutEventIds(panel);
    }

  };

  @Nonnull
  public List<String> getAvailableLayoutPanelEventIds() {
    return availablePanelEventIdsSupplier.get();
  }

}
