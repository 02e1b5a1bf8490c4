/*
 * Works out which outline items to refresh after a model change event. The final refreshOutline
 * either marks every element of each root, when ALL_REFRESH is set, or calls doRefreshOutline.
 * doRefreshOutline queues refreshes for each node type and parameter flow type that subclasses
 * supply, then the parameter bindings found by BindingLabelsRefresher, then the references handled
 * by doRefresh2. The type lists are built once per instance, sorted, and reused for every later
 * event.
 */
package com.cyderex.ide.ui.viewers;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFElementDelta;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementChangedEvent;
import com.cyderex.commons.mf.ui.editors.AbstractOutlineRefreshStrategy;
import com.cyderex.commons.mf.ui.editors.MFRefreshHandler;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.ide.model.IBoundaryElementsContainer;
import com.cyderex.ide.model.IEvents;
import com.cyderex.ide.model.IGenericDefinitionElement;
import com.cyderex.ide.model.IGenericModuleDefinition;
import com.cyderex.ide.model.IParameterBinding;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.ISourceParameterFlowElement;
import com.cyderex.ide.model.ITargetParameterFlowElement;
import com.cyderex.ide.model.IVRules;
import com.cyderex.ide.model.ICydeRexView;
import com.cyderex.ide.ui.WRUIPlugin;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.gef.EditPart;

public abstract class AbstractCydeRexViewOutlineRefreshStrategy extends AbstractOutlineRefreshStrategy {

  /**
   * Switches refreshOutline into full-refresh mode. It is evaluated once, when the class loads.
   */
  private static final boolean ALL_REFRESH = "".equals("xx");

  /**
   * Stays null until getParameterFlowPublicTypes first runs; after that it holds the sorted,
   * unmodifiable list.
   */
  private Collection<Class<? extends IParameterFlow>> involvedParameterFlowPublicTypes;

  private Collection<Class<? extends IMFElement>> involvedNodePublicTypes;

  static {
    // When full-refresh mode is on, the pending debug output is printed once, at class load.
    if (ALL_REFRESH) {
      MFDebugHelper.printOutPending();
    }
  }

  /**
   * On first call this copies the subclass set into a list, because a set cannot be sorted, sorts
   * it with the tree comparator and caches it read-only. checkNotNull throws a
   * NullPointerException if the subclass returns null; the cache then stays empty and the next
   * call tries again.
   */
  private Collection<Class<? extends IParameterFlow>> getParameterFlowPublicTypes() {
    if (involvedParameterFlowPublicTypes == null) {
      List<Class<? extends IParameterFlow>> list = Lists.newArrayList(Preconditions.checkNotNull(
          computeParameterFlowPublicTypes()));
      Collections.sort(list, WebMLTreeChildrenComparator.INSTANCE);
      involvedParameterFlowPublicTypes = Collections.unmodifiableList(list);
    }
    return involvedParameterFlowPublicTypes;
  }

  private Collection<Class<? extends IMFElement>> getNodePublicTypes() {
    if (involvedNodePublicTypes == null) {
      List<Class<? extends IMFElement>> list = Lists.newArrayList(Preconditions.checkNotNull(
          computeNodePublicTypes()));
      // IEvents and IVRules are added to whatever node types the subclass returns, so every
      // outline refreshes them. A type the subclass already lists ends up in the list twice.
      list.add(IEvents.class);
      list.add(IVRules.class);
      Collections.sort(list, WebMLTreeChildrenComparator.INSTANCE);
      involvedNodePublicTypes = Collections.unmodifiableList(list);
    }
    return involvedNodePublicTypes;
  }

  /**
   * Called on first use and not again once its result is cached. It must not return null.
   */
  protected abstract Set<Class<? extends IParameterFlow>> computeParameterFlowPublicTypes();

  protected abstract Set<Class<? extends IMFElement>> computeNodePublicTypes();

  /**
   * Entry point for each change event. In full-refresh mode it skips doRefreshOutline completely.
   */
  protected final void refreshOutline(MFElementChangedEvent event,
      MFRefreshHandler<Object, EditPart> refresher) {
    if (ALL_REFRESH) {
      try {
        for (IMFRootElement root : event.getRootElements()) {
          refresher.prepareToRefresh(root.selectElements("//*"));
        }
      } catch (Throwable t) {
        Logs.logError(t, WRUIPlugin.getDefault().getBundle());
      }
      return;
    }
    doRefreshOutline(event, refresher);
  }

  /**
   * Subclasses override this, call super first, then add their own steps. The order here is node
   * types, flow types, binding labels and then doRefresh2.
   */
  protected void doRefreshOutline(MFElementChangedEvent event,
      MFRefreshHandler<Object, EditPart> refresher) {
    for (Class<? extends IMFElement> publicType : getNodePublicTypes()) {
      // For each type, this queues the elements of that type whose attributes changed, then the
      // parents of elements of that type whose children were added or removed.
      refresher.prepareToRefreshAll(publicType, IMFElementDelta.ATTRIBUTE_CHANGED, event);
      refresher.prepareToRefreshAllParentsDueStructureChanges(publicType, event);
    }
    for (Class<? extends IParameterFlow> publicType : getParameterFlowPublicTypes()) {
      refresher.prepareToRefreshAll(publicType, IMFElementDelta.ATTRIBUTE_CHANGED, event);
      refresher.prepareToRefreshAllParentsDueStructureChanges(publicType, event);
    }
    BindingLabelsRefresher.refresh(event, refresher);

    doRefresh2(event, refresher);

  }

  /**
   * Refreshes definition references when a module icon or a definition name changes, and the
   * incoming parameter flows of renamed target elements.
   */
  public static void doRefresh2(MFElementChangedEvent event,
      MFRefreshHandler<Object, ? extends EditPart> refresher) {
    // A changed gr:icon on a module definition refreshes that definition and every element the key
    // lookup returns for its id. For example, id m1 builds
    // key('definitionReferencesByDefinition','m1').
    for (IMFElementDelta delta : event.getDeltasByAttributeName("gr:icon")) {
      IMFElement element = delta.getElement();
      if (element instanceof IGenericModuleDefinition) {
        refresher.prepareToRefresh(element);
        IMFRootElement rootElement = delta.getRootElement();
        String idValue = element.valueOf("@id");
        refresher.prepareToRefresh(rootElement.selectElements(//
            "key('definitionReferencesByDefinition','" + idValue + "')"));
      }
    }   
   
    // A renamed definition refreshes only the elements that reference it, not the definition
    // itself. A renamed target element refreshes its incoming parameter flows instead.
    for (IMFElementDelta delta : event.getDeltasByAttributeName("name")) {
      IMFElement element = delta.getElement();
      if (element instanceof IGenericDefinitionElement) {
        IMFRootElement rootElement = delta.getRootElement();
        String idValue = element.valueOf("@id");
        refresher.prepareToRefresh(rootElement.selectElements(//
            "key('definitionReferencesByDefinition','" + idValue + "')"));
      } else if (element instanceof ITargetParameterFlowElement) {
        ITargetParameterFlowElement targetParameterFlowElement = (ITargetParameterFlowElement) element;
        refresher.prepareToRefresh(targetParameterFlowElement.getIncomingParameterFlowList());
      }
    }
  }
  
  
  

  /**
   * Single-use collector. Each refresh call makes a new instance, so visited and elementsToRefresh
   * only cover one event.
   */
  private static final class BindingLabelsRefresher {

    static void refresh(MFElementChangedEvent event, MFRefreshHandler<Object, EditPart> refresher) {
      BindingLabelsRefresher visitor = new BindingLabelsRefresher();
      // For added and attribute-changed deltas, and for kind 4096, the walk starts at the changed
      // element itself.
      for (int deltaKind : new int[] { IMFElementDelta.ADDED, IMFElementDelta.ATTRIBUTE_CHANGED, 4096 }) {
        for (IMFElementDelta delta : event.getDeltas(deltaKind)) {
          visitor.fill(delta.getElement());
        }
      }
      // A removed element is detached, so the walk starts at its old parent. Kind 4096 is walked
      // from both the element and its old parent.
      for (int deltaKind : new int[] { IMFElementDelta.REMOVED, 4096 }) {
        for (IMFElementDelta delta : event.getDeltas(deltaKind)) {
          visitor.fill(delta.getOldParentElement());
        }
      }

      // All bindings collected from both walks are queued in one call. The set means each binding
      // is queued once.
      refresher.prepareToRefresh(visitor.elementsToRefresh);
    }

    private final Set<IMFElement> visited = Sets.newHashSet();

    private final Collection<IParameterBinding> elementsToRefresh = Sets.newHashSet();

    /**
     * Climbs the parent chain until an ICydeRexView or null. The visited set keeps shared
     * ancestors and boundary element loops from being walked twice or forever.
     */
    private void fill(IMFElement element) {
      if (element instanceof ICydeRexView || element == null) {
        return;
      }
      if (visited.contains(element)) {
        return;
      }
      visited.add(element);

      // Each boundary element is walked as a further starting point and climbs its own parent
      // chain.
      if (element instanceof IBoundaryElementsContainer) {
        IBoundaryElementsContainer boundaryElementsContainer = (IBoundaryElementsContainer) element;
        for (IMFElement boundaryElement : boundaryElementsContainer.getBoundaryElementList()) {
          fill(boundaryElement);
        }
      }
      // Collects bindings on outgoing flows here and on incoming flows below, so an element that
      // is both source and target contributes both.
      if (element instanceof ISourceParameterFlowElement) {
        ISourceParameterFlowElement srcParameterFlowElement = (ISourceParameterFlowElement) element;
        for (IParameterFlow parameterFlow : srcParameterFlowElement.getOutgoingParameterFlowList()) {
          for (IParameterBinding parameterBinding : parameterFlow.getParameterBindingList()) {
            fillBinding(parameterBinding);
          }
        }
      }
      if (element instanceof ITargetParameterFlowElement) {
        ITargetParameterFlowElement targetParameterFlowElement = (ITargetParameterFlowElement) element;
        for (IParameterFlow parameterFlow : targetParameterFlowElement.getIncomingParameterFlowList()) {
          for (IParameterBinding parameterBinding : parameterFlow.getParameterBindingList()) {
            fillBinding(parameterBinding);
          }
        }
      }
      // The recursion depth grows with the length of the parent chain. It stops at the first
      // ICydeRexView or at the root's null parent.
      fill(element.getParentElement());
    }

    private void fillBinding(IParameterBinding binding) {

      if (elementsToRefresh.contains(binding)) {
        return;
      }
      elementsToRefresh.add(binding);
      String passing = binding.valueOf("@passing");
      if (!"true".equals(passing)) {
        return;
      }
      for (IMFElement element : binding.selectElements("key('"
          + "parameterBindingsBySourceParameterBinding" + "','"
          + binding.valueOf("@id") + "')")) {
        if (element instanceof IParameterBinding) {
          fillBinding((IParameterBinding) element);
        }
      }
    }
  }
}
