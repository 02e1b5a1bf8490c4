/*
 * Supplies the children of the layout grid tree for a JFace viewer, building them from the model
 * on each call. Pages, screens, toolbars and content module definitions expand into toolbar nodes,
 * placed elements, panel events, roaming events, fragment types and placeholders for unused custom
 * locations, in that order. Placed view components and modules are wrapped in GridTreeNodes nodes.
 * A view component node then expands to its attribute, field and event ids, and a full-mode
 * attribute or field expands to its parts. getParent walks back up through the model or through
 * each node's stored parent, and hasChildren reuses getChildren except in the few cases it decides
 * itself.
 */
package com.cyderex.ide.ui.grid.views;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.AvailableLayoutComponentPartIdsProvider;
import com.cyderex.ide.core.AvailableLayoutPanelPartIdsProvider;
import com.cyderex.ide.core.IRoamingEventDescriptor;
import com.cyderex.ide.core.LayoutFragmentHelper;
import com.cyderex.ide.core.RoamingEventHelper;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.WRContext;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IContentModuleDefinition;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.ICustomLocationContainer;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IMasterContainer;
import com.cyderex.ide.model.IModule;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IPanel;
import com.cyderex.ide.model.IPlaceableElement;
import com.cyderex.ide.model.IPlaceableElementContainer;
import com.cyderex.ide.model.IScreen;
import com.cyderex.ide.model.IToolbar;
import com.cyderex.ide.model.IToolbarContainer;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.viewers.WebMLTreeChildrenComparator;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.ITopPluginType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.dom4j.Element;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class GridTreeContentProvider implements ITreeContentProvider {

  /**
   * Input that means there is nothing to show; getChildren matches it by reference, so only this
   * constant, not an equal string, yields an empty tree.
   */
  public static final String NO_INPUT_NODE = "";

  /**
   * Passed to the placeable-element lookup and into every view component, attribute, field and
   * event node, so that all of them resolve component types against the same project type.
   */
  protected final ComponentsProjectType componentsProjectType;

  public GridTreeContentProvider(ComponentsProjectType componentsProjectType) {
    this.componentsProjectType = componentsProjectType;
  }

  @Override
  public Object[] getChildren(Object parentElement) {
    
    if (parentElement == NO_INPUT_NODE)
      return ArrayUtils.EMPTY_OBJECT_ARRAY;
    
    // Module nodes are leaves: what a module contains is not shown in this tree.
    if (parentElement instanceof GridTreeNodes.ModuleGridTreeNode)
      return ArrayUtils.EMPTY_OBJECT_ARRAY;
    
    // Checked before any branch, so an element that has been removed shows no children instead of
    // querying a model it no longer belongs to.
    if (parentElement instanceof IMFElement
        && ((IMFElement) parentElement).getRootElement() == null) {
      /*
       * The element is no longer attached to a model
       */
      return ArrayUtils.EMPTY_OBJECT_ARRAY;
    }
    
    // A toolbar reached through a ToolbarGridTreeNode lists its placed elements followed by its
    // panel events. Unlike a toolbar expanded directly, it gets no nested toolbars, roaming
    // events, fragments or custom locations.
    if (parentElement instanceof GridTreeNodes.ToolbarGridTreeNode) {
      IToolbar toolbar = ((GridTreeNodes.ToolbarGridTreeNode) parentElement).getToolbar();
      List<Object> children = Lists.newArrayList();
      List<Object> list = Lists.newArrayList();
      List<GridTreeNodes.GenericGridTreeNode> nodes = Lists.newArrayList();
      // View components and modules are wrapped as nodes, and every other placeable element stays
      // as the raw model element. Both kinds are merged before sorting, so they interleave under
      // GridPageChildrenComparator.
      for (IPlaceableElement placeableElement : WebModelHelper.getPlaceableElementList(
          toolbar, componentsProjectType)) {
        if (placeableElement instanceof IViewComponent) {
          nodes.add(new GridTreeNodes.ViewComponentGridTreeNode(
              (IViewComponent) placeableElement, componentsProjectType));
        } else if (placeableElement instanceof IModule) {
          nodes.add(new GridTreeNodes.ModuleGridTreeNode((IModule) placeableElement));
        } else {
          list.add(placeableElement);
        }
      }
      list.addAll(nodes);
      Collections.sort(list, GridPageChildrenComparator.INSTANCE);
      children.addAll(list);
      // Events are computed separately and their failures are only logged, so the placed elements
      // are still shown when this part fails.
      try {
        AvailableLayoutPanelPartIdsProvider availableLayoutIdsProvider = new AvailableLayoutPanelPartIdsProvider(
            toolbar);
        List<GridTreeNodes.PanelEvent> eventNodes = Lists.newArrayList();
        for (String id : availableLayoutIdsProvider.getAvailableLayoutPanelEventIds()) {
          eventNodes.add(new GridTreeNodes.PanelEvent(id, toolbar));
        }
        // Events are sorted among themselves by id and always follow the placed elements.
        Collections.sort(eventNodes, GridTreeNodes.IdRef.COMPARATOR);
        children.addAll(eventNodes);
      } catch (Throwable e) {
        Logs.logError(e,
                "Unable to compute layout events for toolbar id='" + toolbar.valueOf("@id") + "'",
                WRUIPlugin.getDefault().getBundle());
      }
      return children.toArray();
    }

    
    // Each of these four types is cast to IGenericPanelLike, so the branch requires them to
    // implement it; otherwise the cast throws.
    if ((parentElement instanceof IPage) || (parentElement instanceof IScreen)
        || (parentElement instanceof IToolbar)
        || (parentElement instanceof IContentModuleDefinition)) {
      IGenericPanelLike panel = (IGenericPanelLike) parentElement;
      List<Object> children = Lists.newArrayList();
      // Toolbar nodes come first. They are the container's own toolbars, then the effective
      // toolbars the mobile model reports for this panel's DOM element, each resolved back to a
      // model toolbar by its id attribute.
      if (panel instanceof IToolbarContainer) {
        try {
          List<GridTreeNodes.ToolbarGridTreeNode> toolbarNodes = Lists.newArrayList();
          for (IToolbar toolbar : ((IToolbarContainer) panel).getToolbarList()) {
            toolbarNodes.add(new GridTreeNodes.ToolbarGridTreeNode(toolbar));
          }
          IMFRootElement rootElement = panel.getRootElement();
          for (Element e : new WRContext(rootElement).getMobileExplorer().get()
              .mobileModel().getEffectiveToolbars(((MFElement) panel).getDOMElement())) {
            // If the root cannot resolve an id, checkNotNull throws; the catch below then logs it
            // and drops every toolbar node for this panel, including those already collected.
            IToolbar toolbar = (IToolbar) Preconditions.checkNotNull(
                rootElement.getElementById(e.attributeValue("id")));
            toolbarNodes.add(new GridTreeNodes.ToolbarGridTreeNode(toolbar));
          }
          // Own and effective toolbars are sorted together as one list.
          Collections.sort(toolbarNodes, GridPageChildrenComparator.INSTANCE);
          children.addAll(toolbarNodes);
        } catch (Throwable e) {
          Logs.logError(e,
                  "Unable to compute layout toolbars for panel id='" + panel.valueOf("@id") + "'",
                  WRUIPlugin.getDefault().getBundle());
        }
      }
      // Same placement logic as in the toolbar-node branch; the result is appended after the
      // toolbar nodes.
      List<Object> list = Lists.newArrayList();
      List<GridTreeNodes.GenericGridTreeNode> nodes = Lists.newArrayList();
      for (IPlaceableElement placeableElement : WebModelHelper.getPlaceableElementList(panel,
          componentsProjectType)) {
        if (placeableElement instanceof IViewComponent) {
          nodes.add(new GridTreeNodes.ViewComponentGridTreeNode(
              (IViewComponent) placeableElement, componentsProjectType));
        } else if (placeableElement instanceof IModule) {
          nodes.add(new GridTreeNodes.ModuleGridTreeNode((IModule) placeableElement));
        } else {
          list.add(placeableElement);
        }
      }
      list.addAll(nodes);
      Collections.sort(list, GridPageChildrenComparator.INSTANCE);
      children.addAll(list);
      try {
        AvailableLayoutPanelPartIdsProvider availableLayoutIdsProvider = new AvailableLayoutPanelPartIdsProvider(
            panel);
        List<GridTreeNodes.PanelEvent> eventNodes = Lists.newArrayList();
        for (String id : availableLayoutIdsProvider.getAvailableLayoutPanelEventIds()) {
          eventNodes.add(new GridTreeNodes.PanelEvent(id, panel));
        }
        Collections.sort(eventNodes, GridTreeNodes.IdRef.COMPARATOR);
        children.addAll(eventNodes);
      } catch (Throwable e) {
        Logs.logError(e,
                "Unable to compute layout events for panel id='" + panel.valueOf("@id") + "'",
                WRUIPlugin.getDefault().getBundle());
      }
      // Roaming events and fragment types appear only under screens and under top-level pages or
      // toolbars, in the order the helpers return them, with no sorting. Because && binds tighter
      // than ||, each isTopLevel test applies only to its own type.
      if (panel instanceof IScreen || panel instanceof IPage && ((IPage) panel).isTopLevel()
          || panel instanceof IToolbar && ((IToolbar) panel).isTopLevel()) {
        for (IRoamingEventDescriptor roamingEventDescriptor : RoamingEventHelper
            .getAvailableRoamingEventDescriptors(panel.getRootElement())) {
          children.add(new GridTreeNodes.RoamingEvent(panel, roamingEventDescriptor));
        }
        for (LayoutFragmentHelper.LayoutFragmentType layoutFragmentType : LayoutFragmentHelper
            .getAvailableLayoutFragmentTypes(panel.getRootElement())) {
          children.add(new GridTreeNodes.FragmentType(panel, layoutFragmentType));
        }
      }
      // Placeholders for custom locations: nested pages and toolbars are excluded, and the panel
      // must also be a custom location container.
      if ((!(panel instanceof IToolbar) || ((IToolbar) panel).isTopLevel())
          && (!(panel instanceof IPage) || ((IPage) panel).isTopLevel())
          && panel instanceof ICustomLocationContainer) {
        List<String> locationNames = getOrderedCustomLocationNames(
            (ICustomLocationContainer) panel);
        // If the hook returns null, no placeholders are added.
        if (locationNames != null) {
          // Names already used by existing custom locations are skipped, so each location shows
          // only once. The empty name is seeded so that it is never offered as a placeholder. For
          // example, ordered names [header, footer] with an existing location named header yield
          // one placeholder, footer.
          Set<String> usedLocationNames = new HashSet<String>(1);
          usedLocationNames.add("");
          for (ICustomLocation location : ((ICustomLocationContainer) panel)
              .getCustomLocationList()) {
            usedLocationNames.add(location.valueOf("@name"));
          }
          for (String name : locationNames) {
            if (!usedLocationNames.contains(name)) {
              children.add(new GridTreeNodes.CustomLocationGridTreeNode(name));
            }
          }
        }
      }
      return children.toArray();
    }
    // Master containers show only placed elements and custom location placeholders. Here raw
    // elements and wrapped nodes are sorted in one list, and placeholders are appended after
    // sorting, in the hook's order.
    if (parentElement instanceof IMasterContainer) {
      IPlaceableElementContainer container = (IPlaceableElementContainer) parentElement;
      List<Object> children = Lists.newArrayList();
      List<GridTreeNodes.GenericGridTreeNode> nodes = Lists.newArrayList();
      for (IPlaceableElement placeableElement : WebModelHelper
          .getPlaceableElementList(container, componentsProjectType)) {
        if (placeableElement instanceof IViewComponent) {
          nodes.add(new GridTreeNodes.ViewComponentGridTreeNode(
              (IViewComponent) placeableElement, componentsProjectType));
        } else if (placeableElement instanceof IModule) {
          nodes.add(new GridTreeNodes.ModuleGridTreeNode((IModule) placeableElement));
        } else {
          children.add(placeableElement);
        }
      }
      children.addAll(nodes);
      Collections.sort(children, GridPageChildrenComparator.INSTANCE);
      if (container instanceof ICustomLocationContainer) {
        ICustomLocationContainer customLocationContainer = (ICustomLocationContainer) container;
        List<String> locationNames = getOrderedCustomLocationNames(customLocationContainer);
        if (locationNames != null) {
          Set<String> usedLocationNames = Sets.newHashSet();
          usedLocationNames.add("");
          for (ICustomLocation location : customLocationContainer
              .getCustomLocationList()) {
            usedLocationNames.add(location.valueOf("@name"));
          }
          for (String name : locationNames) {
            if (!usedLocationNames.contains(name)) {
              children.add(new GridTreeNodes.CustomLocationGridTreeNode(name));
            }
          }
        }
      }
      return children.toArray();
    } else if (parentElement instanceof IAlternative) {
      IAlternative alt = (IAlternative) parentElement;
      List<IWebMLElement> children = new ArrayList<>();
      children.addAll(alt.getPageList());
      Collections.sort(children, WebMLTreeChildrenComparator.INSTANCE);
      return children.toArray();
    } else if (parentElement instanceof GridTreeNodes.ViewComponentGridTreeNode) {
      GridTreeNodes.ViewComponentGridTreeNode node = (GridTreeNodes.ViewComponentGridTreeNode) parentElement;
      IViewComponent viewComponent = node.getViewComponent();
      // The unit type decides which part groups can be placed; a type that is not a component type
      // gives no children.
      ITopPluginType<?, ?, ?> unitType = UnitHelper.getTopPluginType(viewComponent,
          node.componentsProjectType);
      List<Object> children = Lists.newArrayList();
      if (unitType instanceof IComponentType) {
        IComponentType componentType = (IComponentType) unitType;
        // One ids provider serves all three groups. Each group has its own try, so a failure in
        // one group still leaves the others shown, and each group is sorted by id before it is
        // appended.
        AvailableLayoutComponentPartIdsProvider availableLayoutIdsProvider = new AvailableLayoutComponentPartIdsProvider(
            viewComponent, componentsProjectType);
        if (componentType.canPlaceLayoutAttributes())
          try {
            List<GridTreeNodes.Attribute> attrNodes = Lists.newArrayList();
            for (String id : availableLayoutIdsProvider.getAvailableLayoutAttributeIds()) {
              attrNodes.add(
                  new GridTreeNodes.Attribute(id, viewComponent, componentsProjectType));
            }
            Collections.sort(attrNodes, GridTreeNodes.IdRef.COMPARATOR);
            children.addAll(attrNodes);
          } catch (Throwable e) {
            Logs.logError(
                    e, new StringBuilder()
                            .append("Unable to compute layout attributes for component id='")
                            .append(viewComponent.valueOf("@id")).append("'").toString(),
                    WRUIPlugin.getDefault().getBundle());
          }
        if (componentType.canPlaceLayoutFields())
          try {
            List<GridTreeNodes.Field> fieldNodes = Lists.newArrayList();
            for (String id : availableLayoutIdsProvider.getAvailableLayoutFieldIds()) {
              fieldNodes.add(new GridTreeNodes.Field(id, viewComponent, componentsProjectType));
            }
            Collections.sort(fieldNodes, GridTreeNodes.IdRef.COMPARATOR);
            children.addAll(fieldNodes);
          } catch (Throwable e) {
            Logs.logError(
                    e, new StringBuilder()
                            .append("Unable to compute layout fields for component id='")
                            .append(viewComponent.valueOf("@id")).append("'").toString(),
                    WRUIPlugin.getDefault().getBundle());
          }
        if (componentType.canPlaceLayoutEvents())
          try {
            List<GridTreeNodes.Event> eventNodes = Lists.newArrayList();
            for (String id : availableLayoutIdsProvider.getAvailableLayoutEventIds()) {
              eventNodes.add(new GridTreeNodes.Event(id, viewComponent, componentsProjectType));
            }
            Collections.sort(eventNodes, GridTreeNodes.IdRef.COMPARATOR);
            children.addAll(eventNodes);
          } catch (Throwable e) {
            Logs.logError(
                    e, new StringBuilder()
                            .append("Unable to compute layout events for component id='")
                            .append(viewComponent.valueOf("@id")).append("'").toString(),
                    WRUIPlugin.getDefault().getBundle());
          }
      }
      return children.toArray();
    } else if (parentElement instanceof GridTreeNodes.Attribute) {
      GridTreeNodes.Attribute attr = (GridTreeNodes.Attribute) parentElement;
      // Only a full-mode attribute expands, into a label part and a value part. The parts are
      // copies of it with another mode and, not being FULL, expand no further.
      if (attr.mode == GridTreeNodes.Mode.FULL) {
        return new Object[] { new GridTreeNodes.Attribute(attr, GridTreeNodes.Mode.LABEL),
            new GridTreeNodes.Attribute(attr, GridTreeNodes.Mode.VALUE) };
      }
    } else if (parentElement instanceof GridTreeNodes.Field) {
      GridTreeNodes.Field field = (GridTreeNodes.Field) parentElement;
      // A full-mode field expands into three parts: label, value and error.
      if (field.mode == GridTreeNodes.Mode.FULL) {
        return new Object[] { new GridTreeNodes.Field(field, GridTreeNodes.Mode.LABEL),
            new GridTreeNodes.Field(field, GridTreeNodes.Mode.VALUE),
            new GridTreeNodes.Field(field, GridTreeNodes.Mode.ERROR) };
      }
    }
    // Reached by every other element, including attribute and field parts that are not FULL.
    return ArrayUtils.EMPTY_OBJECT_ARRAY;
  }

  /**
   * Overridable hook that supplies the ordered custom location names; the returned list drives
   * placeholder creation, and null turns it off.
   */
  protected List<String> getOrderedCustomLocationNames(ICustomLocationContainer page) {
    return GridHelper.getOrderedCustomLocationNames(page);
  }

  /**
   * The input element is expanded exactly like any other parent, so the top-level items are the
   * input's children.
   */
  @Override
  public final Object[] getElements(Object inputElement) {
    return getChildren(inputElement);
  }

  /**
   * Content module definitions, top-level panels and top-level toolbars are roots and return null.
   * Nested pages, alternatives and nested toolbars return their model parent, and generic grid
   * nodes return the parent stored in them. Anything else has no known parent.
   */
  @Override
  public final Object getParent(Object element) {
    if (element == null) {
      return null;
    }
    if (element instanceof IContentModuleDefinition) {
      return null;
    }
    if (element instanceof IPage && !((IPage) element).isTopLevel()
        || element instanceof IAlternative) {
      return ((IMFElement) element).getParentElement();
    }
    // This test must come before the IToolbar check below, which would otherwise return null for
    // nested toolbars too.
    if (element instanceof IToolbar && !((IToolbar) element).isTopLevel()) {
      return ((IMFElement) element).getParentElement();
    }
    if (element instanceof IPanel || element instanceof IToolbar) {
      return null;
    }
    if (element instanceof GridTreeNodes.GenericGridTreeNode) {
      return ((GridTreeNodes.GenericGridTreeNode) element).getParent();
    }
    return null;
  }

  /**
   * Module nodes are leaves. View component nodes answer from their component type's three
   * placement flags without computing ids, so they may show an expand arrow whose children turn
   * out empty. Every other element is answered by building its full child list.
   */
  @Override
  public final boolean hasChildren(Object element) {
    if (element instanceof GridTreeNodes.ModuleGridTreeNode)
      return false;
        
    if (element instanceof GridTreeNodes.ViewComponentGridTreeNode) {
      GridTreeNodes.ViewComponentGridTreeNode node = (GridTreeNodes.ViewComponentGridTreeNode) element;
      IViewComponent unit = node.getViewComponent();
      ITopPluginType<?, ?, ?> unitType = UnitHelper.getTopPluginType(unit,
          node.componentsProjectType);
      if (!(unitType instanceof IComponentType)) {
        return false;
      }
      IComponentType componentType = (IComponentType) unitType;
      if (componentType.canPlaceLayoutAttributes() || componentType.canPlaceLayoutFields()
          || componentType.canPlaceLayoutEvents())
        return true;
      return false;
    }
    if (getChildren(element).length > 0)
      return true;
    return false;
  }

  /**
   * Nothing to release: the provider holds only the project type.
   */
  @Override
  public final void dispose() {
  }

  /**
   * Children are recomputed from the element on each call, so a new input needs no bookkeeping.
   */
  @Override
  public final void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
  }
}
