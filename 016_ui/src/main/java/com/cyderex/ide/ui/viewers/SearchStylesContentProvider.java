/*
 * Walks a web project's model tree once, reading each element's style, layout-template and
 * style-page attributes, and then serves a styles tree that shows only what the project uses. The
 * constructor runs the walk either inline or on a new thread. process and doProcessElements
 * recurse depth first and turn each element into nodes: one StyleNode, one LayoutNode per layout
 * type and one PageNode per page type. The nodes' names go into explicit and all sets, and each
 * node is mapped to its elements in a multimap. When the walk ends isDone becomes true and
 * listeners get a SearchDoneEvent; getChildren then filters the base tree through the sets chosen
 * by inheritedFlag, caching results until the flag changes.
 */
package com.cyderex.ide.ui.viewers;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimaps;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IAppView;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IComponentConfiguration;
import com.cyderex.ide.model.IContentModuleDefinition;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IHybridModuleDefinition;
import com.cyderex.ide.model.ILayoutAttribute;
import com.cyderex.ide.model.ILayoutComponent;
import com.cyderex.ide.model.ILayoutEvent;
import com.cyderex.ide.model.ILayoutField;
import com.cyderex.ide.model.IMasterContainer;
import com.cyderex.ide.model.IModulePackage;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IRow;
import com.cyderex.ide.model.IScreen;
import com.cyderex.ide.model.IScreenSet;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.ISubPage;
import com.cyderex.ide.model.IToolbar;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.IWebView;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.core.IStyleComponentType;
import com.cyderex.ide.styles.core.IStyleModel;
import com.cyderex.ide.styles.core.IStylePage;
import com.cyderex.ide.styles.core.IStyleProject;
import com.cyderex.ide.styles.ui.viewers.ElementLayoutGroupNode;
import com.cyderex.ide.styles.ui.viewers.StylePageGroupNode;
import com.cyderex.ide.styles.ui.viewers.StylesContentProvider;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.editors.AbstractWebGraphNodeConfig;
import com.cyderex.ide.ui.search.StyleSearchValue;
import com.cyderex.model.query.AbstractLayoutModelExplorer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 *
 * @NotThreadSafe
 *
 */
@SuppressWarnings("restriction")
public class SearchStylesContentProvider extends StylesContentProvider {

  /**
   * Style names seen during the walk. The explicit set takes only values whose isInherited is
   * false, the all set takes every non-empty value, and getProjectStyles picks one of the two by
   * inheritedFlag. The sets are synchronized because the walk may fill them on its own thread.
   */
  private final Set<String> explicitProjectStyles = Collections.synchronizedSet(Sets.<String>newHashSet());
  private final Set<String> allProjectStyles = Collections.synchronizedSet(Sets.<String>newHashSet());
  /**
   * Template paths as built by getLayoutNode, split into explicit and all in the same way as the
   * style sets.
   */
  private final Set<String> explicitProjectTemplates = Collections.synchronizedSet(Sets.<String>newHashSet());
  private final Set<String> allProjectTemplates = Collections.synchronizedSet(Sets.<String>newHashSet());
  /**
   * Style page paths as built by getPageNode, split into explicit and all in the same way as the
   * style sets.
   */
  private final Set<String> explicitProjectStylePages = Collections.synchronizedSet(Sets.<String>newHashSet());
  private final Set<String> allProjectStylePages = Collections.synchronizedSet(Sets.<String>newHashSet());

  /**
   * When true the getters return the all sets, so inherited values count; when false only explicit
   * ones do. Changing it through setInheritedFlag drops the children cache.
   */
  private boolean inheritedFlag;

  /**
   * Maps each node to the elements whose attributes produced it. Because this is a set multimap,
   * the same element registered twice under equal nodes is stored once. Component configurations
   * are stored as their parent element.
   */
  private final SetMultimap<Node, IMFElement> fElementsByNodes =
      Multimaps.synchronizedSetMultimap(HashMultimap.<Node, IMFElement>create());

  /**
   * Built lazily by getChildren and set back to null by setInheritedFlag, so the next call
   * rebuilds it against the other sets.
   */
  private LoadingCache<Object, Object[]> childrenMap = null;

  private IWebProject project;
  public final AbstractLayoutModelExplorer<?> layoutUtils;

  /**
   * Volatile so that a reader on another thread sees the write made by the search thread.
   */
  private volatile boolean isDone;

  /**
   * Starts the walk at once. Inline, the walk has finished before the constructor returns, and a
   * failure is rethrown wrapped in a RuntimeException. On a separate thread the constructor
   * returns straight away; a failure there is logged, isDone is set and listeners are notified, so
   * a listener waiting for the search still hears that it ended.
   */
  public SearchStylesContentProvider(IWebProject project,
      AbstractLayoutModelExplorer<?> layoutUtils, boolean inheritedFlag,
      boolean runInSeparedThread, String natureIdFilter) {
    super(natureIdFilter);
    this.inheritedFlag = inheritedFlag;
    this.layoutUtils = layoutUtils;
    this.project = project;

    // A one-slot array because the anonymous Runnable can only capture a final local, and the
    // constructor reads the slot after run.
    final Throwable[] exceptions = new Throwable[1];
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        try {
          startSearch();
        } catch (Throwable exception) {
          exceptions[0] = exception;
          if (runInSeparedThread) {
            Logs.logError(exception, exception.getLocalizedMessage(),
                WRUIPlugin.getDefault().getBundle());
            isDone = true;
            notifySearchDone(new SearchDoneEvent(SearchStylesContentProvider.this));
          }
        }
      }
    };

    if (runInSeparedThread) {
      new Thread(runnable).start();
    } else {
      runnable.run();
    }

    // In inline mode run has returned by now, so any failure it caught is in the slot and is
    // rethrown here.
    if (exceptions[0] != null) {
      throw new RuntimeException(exceptions[0]);
    }
  }

  /**
   * Walks the tree from the project, then marks the search done and notifies listeners. The
   * project itself is never registered; only its descendants pass through doProcessElements.
   */
  private void startSearch() {
    process(project);

    // Set before any listener is called, so a listener reading isDone() during searchDone sees
    // true.
    isDone = true;
    notifySearchDone(new SearchDoneEvent(this));
  }

  public boolean isDone() {
    return isDone;
  }

  /**
   * Collects the direct children of one element according to its model type, then hands them to
   * doProcessElements, which registers each child and recurses back here, giving a depth-first
   * walk. The instanceof checks run in order and only the first match adds children, so an element
   * that fits several interfaces is expanded by the earliest branch. A type with no branch adds no
   * children, but its list still goes through fillSourceConnections.
   */
  private void process(IMFElement elem) {
    List<IMFElement> children = Lists.newArrayList();
    if (elem instanceof IWebProject) {
      IWebProject project = (IWebProject) elem;
      // The model is added as a child so that it gets registered and then expanded by the
      // IWebModel branch.
      children.add(project.getWebModel());
      children.addAll(project.getWebModel().getComponentConfigurationList());
    } else if (elem instanceof IWebModel) {
      IWebModel webModel = (IWebModel) elem;
      children.addAll(webModel.getSiteViewList());
      children.addAll(webModel.getModuleViewList());
      children.add(webModel.getAppView());
      // The same component configuration list is also added in the IWebProject branch, so those
      // elements are reached twice; the sets and the set multimap keep each entry once.
      children.addAll(webModel.getWebProject().getWebModel()
          .getComponentConfigurationList());
    } else if (elem instanceof ISiteView) {
      ISiteView sv = (ISiteView) elem;
      children.addAll(sv.getAreaList());
      children.addAll(sv.getPageList());
      children.addAll(sv.getMasterContainerList());
      children.addAll(sv.getComponentConfigurationList());
    } else if (elem instanceof IWebView) {
      IWebView view = (IWebView) elem;
    } else if (elem instanceof IAppView) {
      IAppView av = (IAppView) elem;
      children.addAll(av.getScreenSetList());
      children.addAll(av.getScreenList());
    } else if (elem instanceof IScreenSet) {
      IScreenSet screenSet = (IScreenSet) elem;
      children.addAll(screenSet.getScreenSetList());
      children.addAll(screenSet.getScreenList());
    } else if (elem instanceof IModuleView) {
      IModuleView mv = (IModuleView) elem;
      children.addAll(mv.getContentModuleDefinitionList());
      children.addAll(mv.getHybridModuleDefinitionList());
      children.addAll(mv.getModulePackageList());
    } else if (elem instanceof IModulePackage) {
      IModulePackage mp = (IModulePackage) elem;
      children.addAll(mp.getContentModuleDefinitionList());
      children.addAll(mp.getHybridModuleDefinitionList());
      children.addAll(mp.getModulePackageList());
    } else if (elem instanceof IContentModuleDefinition) {
      IContentModuleDefinition cm = (IContentModuleDefinition) elem;
      children.addAll(cm.getAlternativeList());
      children.addAll(cm.getPluginComponentList());
      // If getGrid returns null, the null stays in the list and doProcessElements skips it.
      children.add(cm.getGrid());
      children.addAll(cm.getPageList());
    } else if (elem instanceof IHybridModuleDefinition) {
      IHybridModuleDefinition hm = (IHybridModuleDefinition) elem;
      children.addAll(hm.getAreaList());
      children.addAll(hm.getPageList());
      children.addAll(hm.getMasterContainerList());
    } else if (elem instanceof IArea) {
      IArea area = (IArea) elem;
      children.addAll(area.getAreaList());
      children.addAll(area.getPageList());
      children.addAll(area.getMasterContainerList());
      children.addAll(area.getComponentConfigurationList());
    } else if (elem instanceof IScreen) {
      IScreen screen = (IScreen) elem;
      children.addAll(screen.getPluginComponentList());
      children.addAll(screen.getCustomLocationList());
      children.add(screen.getGrid());
      children.addAll(screen.getComponentConfigurationList());
      children.addAll(screen.getLayoutEventList());
    } else if (elem instanceof IToolbar) {
      IToolbar toolbar = (IToolbar) elem;
      children.addAll(toolbar.getPluginComponentList());
      children.addAll(toolbar.getCustomLocationList());
      children.addAll(toolbar.getComponentConfigurationList());
    } else if (elem instanceof IPage) {
      IPage page = (IPage) elem;
      children.addAll(page.getAlternativeList());
      children.addAll(page.getPluginComponentList());
      children.addAll(page.getCustomLocationList());
      children.add(page.getGrid());
      children.addAll(page.getPageList());
      children.addAll(page.getComponentConfigurationList());
      children.addAll(page.getLayoutEventList());
    } else if (elem instanceof IMasterContainer) {
      IMasterContainer page = (IMasterContainer) elem;
      children.addAll(page.getAlternativeList());
      children.addAll(page.getPluginComponentList());
      children.addAll(page.getCustomLocationList());
      children.addAll(page.getPageList());
      children.addAll(page.selectElements("layout:ComponentConfiguration"));
    } else if (elem instanceof IAlternative) {
      IAlternative alt = (IAlternative) elem;
      children.addAll(alt.getPageList());
    } else if (elem instanceof ICustomLocation) {
      ICustomLocation location = (ICustomLocation) elem;
      children.addAll(location.getLayoutAttributeList());
      children.addAll(location.getLayoutFieldList());
      children.addAll(location.getLayoutEventList());
      children.addAll(location.getLayoutComponentList());
      children.addAll(location.getSubPageList());
      children.addAll(location.getGridList());
      children.addAll(location.selectElements("layout:ComponentConfiguration"));
    } else if (elem instanceof IGrid) {
      IGrid grid = (IGrid) elem;
      // Cells are flattened across all rows, so rows themselves are never registered, only their
      // cells.
      for (IRow row : grid.getRowList()) {
        children.addAll(row.getCellList());
      }
      children.addAll(grid.selectElements("layout:ComponentConfiguration"));
    } else if (elem instanceof ICell) {
      ICell cell = (ICell) elem;
      children.addAll(cell.getLayoutAttributeList());
      children.addAll(cell.getLayoutFieldList());
      children.addAll(cell.getLayoutEventList());
      children.addAll(cell.getLayoutComponentList());
      children.addAll(cell.getSubPageList());
      children.addAll(cell.getGridList());
      children.addAll(cell.selectElements("layout:ComponentConfiguration"));
    } else if (elem instanceof ISubPage) {
      ISubPage subPage = (ISubPage) elem;
      children.add(subPage.getGrid());
    } else if (elem instanceof ILayoutComponent) {
      ILayoutComponent layoutUnit = (ILayoutComponent) elem;
      children.addAll(layoutUnit.getLayoutAttributeList());
      children.addAll(layoutUnit.getLayoutFieldList());
      children.addAll(layoutUnit.getLayoutEventList());
      // Conditional layouts are fetched by element-name queries and walked like any other child,
      // so their style attributes are registered too.
      children.addAll(layoutUnit
          .selectElements("layout:ConditionalAttributeLayout"));
      children
          .addAll(layoutUnit.selectElements("layout:ConditionalFieldLayout"));
      children.addAll(layoutUnit.selectElements("layout:ConditionalEventLayout"));
    } else if (elem instanceof ILayoutAttribute) {
      ILayoutAttribute layoutAttribute = (ILayoutAttribute) elem;
      children.addAll(layoutAttribute
          .selectElements("layout:ConditionalAttributeLayout"));
    } else if (elem instanceof ILayoutField) {
      ILayoutField layoutField = (ILayoutField) elem;
      children.addAll(layoutField
          .selectElements("layout:ConditionalFieldLayout"));
    } else if (elem instanceof ILayoutEvent) {
      ILayoutEvent layoutEvent = (ILayoutEvent) elem;
      children.addAll(layoutEvent
          .selectElements("layout:ConditionalEventLayout"));
    }
    // The list handed on is whatever fillSourceConnections leaves in it, so anything that call
    // places in the list is walked as well.
    AbstractWebGraphNodeConfig.fillSourceConnections(elem, children);
    doProcessElements(children);
  }

  /**
   * Handles one child at a time and recurses into it before moving to the next sibling. For each
   * child it builds one StyleNode, one LayoutNode per IElementLayout.Type and one PageNode per
   * IStylePage.Type; the register methods drop nodes whose value is empty.
   */
  private void doProcessElements(List<? extends IMFElement> children) {
    if (children == null || children.isEmpty()) {
      return;
    }

    for (IMFElement child : children) {
      // Nulls come from single getters such as getGrid and are skipped rather than passed to
      // computeStyleValue.
      if (child == null) {
        continue;
      }

      StyleNode node = getStyleNode(child, layoutUtils);
      registerProjectStyle(node, child);

      for (IElementLayout.Type type : IElementLayout.Type.values()) {
        LayoutNode layoutNode = getLayoutNode(child, type, layoutUtils);
        registerProjectTemplates(layoutNode, child);
      }

      for (IStylePage.Type type : IStylePage.Type.values()) {
        PageNode pageNode = getPageNode(child, type, layoutUtils);
        registerProjectStylePages(pageNode, child);
      }

      // Recursion depth follows the depth of the model tree. No visited set is kept, so an element
      // reached by two paths is walked twice.
      process(child);
    }
  }

  /**
   * Records a style only when its value is non-empty. The element goes into the multimap under
   * this node, the name always goes into the all set, and it goes into the explicit set only when
   * isInherited is false. Example: a value Blue with isInherited false adds Blue to both sets; the
   * same value with isInherited true adds it only to the all set.
   */
  private void registerProjectStyle(StyleNode node, IMFElement child) {
    if (node != null && !Strings.isNullOrEmpty(node.styleSearchValue.content)) {
      IMFElement selectableElement = toSelectableElement(child);
      if (selectableElement != null) {
        fElementsByNodes.put(node, selectableElement);
      }

      if (!node.styleSearchValue.isInherited) {
        explicitProjectStyles.add(node.styleSearchValue.content);
      }

      allProjectStyles.add(node.styleSearchValue.content);
    }
  }

  /**
   * Same pattern as registerProjectStyle but for the template path, and it also registers the
   * owner style node. A style reached only through a template therefore still appears among the
   * project styles, carrying the template value's isInherited.
   */
  private void registerProjectTemplates(LayoutNode node, IMFElement child) {
    if (node != null && !Strings.isNullOrEmpty(node.styleSearchValue.content)) {
      IMFElement selectableElement = toSelectableElement(child);
      if (selectableElement != null) {
        fElementsByNodes.put(node, selectableElement);
      }

      if (!node.styleSearchValue.isInherited) {
        explicitProjectTemplates.add(node.template);
      }

      allProjectTemplates.add(node.template);

      registerProjectStyle(node.ownerStyleNode, child);
    }
  }

  /**
   * Same pattern for the page path, again registering the owner style node so the style behind a
   * page is counted too.
   */
  private void registerProjectStylePages(PageNode node, IMFElement child) {
    if (node != null && !Strings.isNullOrEmpty(node.styleSearchValue.content)) {
      IMFElement selectableElement = toSelectableElement(child);
      if (selectableElement != null) {
        fElementsByNodes.put(node, selectableElement);
      }

      if (!node.styleSearchValue.isInherited) {
        explicitProjectStylePages.add(node.page);
      }

      allProjectStylePages.add(node.page);

      registerProjectStyle(node.ownerStyleNode, child);
    }
  }

  // component configurations are represented by their parent element
  private static IMFElement toSelectableElement(IMFElement child) {
    if (child == null) {
      return null;
    } else if (child instanceof IComponentConfiguration) {
      return child.getParentElement();
    } else {
      return child;
    }
  }

  /**
   * Always returns a node, even for an empty value; registerProjectStyle filters the empty ones.
   * computeStyleValue is called with the true flag for every attribute read in this class.
   */
  private static StyleNode getStyleNode(IMFElement child,
      AbstractLayoutModelExplorer<?> layoutUtils) {
    StyleSearchValue styleSearchValue = StyleSearchValue.computeStyleValue(
        child, "layout:style", layoutUtils, true);
    return new StyleNode(styleSearchValue);
  }

  /**
   * Returns null when the attribute is empty. For COMPONENT the value is split at '/' and the
   * component type name is spliced between the first two parts. Example: Blue/Default on a
   * configuration whose componentType is Form gives Blue/Form/Default.<suffix>.template. Other
   * types only append the suffix, so Blue/Main gives Blue/Main.<suffix>.template.
   */
  private static LayoutNode getLayoutNode(IMFElement child,
      IElementLayout.Type type, AbstractLayoutModelExplorer<?> layoutUtils) {

    StyleSearchValue styleSearchValue = StyleSearchValue.computeStyleValue(
        child, "layout:" + type.attributeName, layoutUtils, true);

    if (Strings.isNullOrEmpty(styleSearchValue.content)) {
      return null;
    }

    if (IElementLayout.Type.COMPONENT == type) {
      String unitType = null;
      String[] templates = StringUtils.split(styleSearchValue.content, "/");
      if (child instanceof IComponentConfiguration) {
        unitType = child.valueOf("@componentType");
      } else if (child instanceof ILayoutComponent) {
        // For a layout component the type name is the local name of the referenced view
        // component's qualified name; without a reference unitType stays null.
        IViewComponent layoutComponent = ((ILayoutComponent) child)
            .getReferenceElement();
        if (layoutComponent != null) {
          unitType = layoutComponent.getQName().getName();
        }
      }
      return new LayoutNode(styleSearchValue, templates[0] + "/" + unitType
          + "/" + templates[1] + '.' + type.suffix + ".template", type);
    } else {
      return new LayoutNode(styleSearchValue, styleSearchValue.content + '.'
          + type.suffix + ".template", type);
    }
  }

  /**
   * Unlike getLayoutNode this has no empty check: the path is built from the raw value, and empty
   * values are dropped later in registerProjectStylePages. Example: Blue/Home gives
   * Blue/Home.<suffix>.page.
   */
  private static PageNode getPageNode(IMFElement child, IStylePage.Type type,
      AbstractLayoutModelExplorer<?> layoutUtils) {

    StyleSearchValue styleSearchValue = StyleSearchValue.computeStyleValue(
        child, "layout:" + type.attributeName, layoutUtils, true);

    return new PageNode(styleSearchValue, styleSearchValue.content + '.'
        + type.suffix + ".page", type);
  }

  /**
   * Returns a read-only view of the elements recorded for the node; a node never registered gives
   * an empty set. The view is live, so it can still grow while a threaded search runs.
   */
  public final Set<IMFElement> getOwnerElements(Node node) {
    return Collections.unmodifiableSet(fElementsByNodes.get(node));
  }

  /**
   * Read-only live view of every node registered so far.
   */
  public final Set<Node> getNodes() {
    return Collections.unmodifiableSet(fElementsByNodes.keySet());
  }

  /**
   * Results are cached per parent object, so each parent's filtered children are computed once per
   * inheritedFlag setting. The cache is created on first use, and getUnchecked wraps any exception
   * thrown by computeChildren.
   */
  @Override
  public Object[] getChildren(Object parentElement) {
    if (childrenMap == null) {
      childrenMap = CacheBuilder.newBuilder().build(
          new CacheLoader<Object, Object[]>() {
            @Override
            public Object[] load(Object input) throws Exception {
              return computeChildren(input);
            }
          });
    }
    return childrenMap.getUnchecked(parentElement);
  }

  /**
   * Filters the base tree. At model level only style projects are kept, and only those with
   * children or a name in the project styles. At project level only group nodes that carry
   * matching templates or pages are built. The listed deeper node kinds go straight to the base
   * provider, and any other parent gets no children.
   */
  private Object[] computeChildren(Object parentElement) {
    if (parentElement instanceof IStyleModel) {
      Object[] styles = super.getChildren(parentElement);
      List<Object> filteredStyles = new ArrayList<Object>(styles.length);
      for (Object obj : styles) {
        if (obj instanceof IStyleProject) {
          // The name check keeps a style that the project uses directly even when none of its
          // templates or pages are used.
          if (hasChildren(obj)
              || getProjectStyles().contains(obj.toString())) {
            filteredStyles.add(obj);
          }
        }
      }
      return filteredStyles.toArray();
    } else if (parentElement instanceof IStyleProject) {
      IStyleProject project = (IStyleProject) parentElement;
      List<Object> nodes = new ArrayList<Object>(8);
      for (IElementLayout.Type type : IElementLayout.Type.values()) {
        // The group node receives the current template set, so which templates show depends on
        // inheritedFlag.
        ElementLayoutGroupNode groupNode = new ElementLayoutGroupNode(type,
            project, 1, getProjectTemplates(), true);
        if (groupNode.getChildren().length > 0) {
          nodes.add(groupNode);
        }
      }
      for (IStylePage.Type type : IStylePage.Type.values()) {
        StylePageGroupNode groupNode = new StylePageGroupNode(type, project, 2,
            getProjectStylePages());
        // Page groups are kept when they reference one of the given pages, rather than by their
        // child count.
        if (groupNode.referenceGivenStylePages()) {
          nodes.add(groupNode);
        }
      }
      return nodes.toArray();
    } else if (parentElement instanceof IStyleComponentType) {
      return super.getChildren(parentElement);
    } else if (parentElement instanceof ElementLayoutGroupNode) {
      return super.getChildren(parentElement);
    } else if (parentElement instanceof ElementLayoutGroupNode.ElementComponentLayoutGroupNode) {
      return super.getChildren(parentElement);
    } else if (parentElement instanceof StylePageGroupNode) {
      return super.getChildren(parentElement);
    }

    return ArrayUtils.EMPTY_OBJECT_ARRAY;
  }

  /**
   * Returns the live set, not a copy, so its contents can change while a threaded search runs.
   */
  public Set<String> getProjectStyles() {
    if (!inheritedFlag) {
      return explicitProjectStyles;
    } else {
      return allProjectStyles;
    }
  }

  private Set<String> getProjectTemplates() {
    if (!inheritedFlag) {
      return explicitProjectTemplates;
    } else {
      return allProjectTemplates;
    }
  }

  private Set<String> getProjectStylePages() {
    if (!inheritedFlag) {
      return explicitProjectStylePages;
    } else {
      return allProjectStylePages;
    }
  }

  /**
   * Passing the current value does nothing and keeps the cache. Otherwise the cache is dropped and
   * rebuilt on the next getChildren call.
   */
  public void setInheritedFlag(boolean inheritedFlag) {
    if (this.inheritedFlag == inheritedFlag) {
      return;
    }
    this.inheritedFlag = inheritedFlag;
    childrenMap = null;
  }

  public boolean isInheritedFlag() {
    return inheritedFlag;
  }

  /**
   * Base of the search results. Each node wraps the attribute value it came from and a StyleNode
   * for the style that value belongs to. Equality compares the search values; subclasses add their
   * own class and field checks and define hashCode.
   */
  public static abstract class Node {
    public final StyleSearchValue styleSearchValue;
    public final StyleNode ownerStyleNode;

    Node(StyleSearchValue styleSearchValue) {
      this.styleSearchValue = styleSearchValue;
      Preconditions.checkNotNull(this.styleSearchValue);
      // A StyleNode is its own owner. For templates and pages the owner is built from the value,
      // so the owner is never null.
      if (this instanceof StyleNode) {
        this.ownerStyleNode = (StyleNode) this;
      } else {
        this.ownerStyleNode = createOwnerStyleNode(this.styleSearchValue);
      }
      Preconditions.checkNotNull(this.ownerStyleNode);
    }

    // the style name is the part of the value before the first '/'
    private static StyleNode createOwnerStyleNode(
        StyleSearchValue styleSearchValue) {
      String content = styleSearchValue.content;
      // Example: Blue/Main gives Blue, Blue gives Blue, and an empty or null value gives an empty
      // name; isInherited is carried over unchanged.
      String styleName = "";
      if (!Strings.isNullOrEmpty(content)) {
        int index = content.indexOf('/');
        if (index < 0) {
          styleName = content;
        } else {
          styleName = content.substring(0, index);
        }
      }
      return new StyleNode(new StyleSearchValue(styleName,
          styleSearchValue.isInherited));
    }

    public abstract int hashCode();

    public boolean equals(Object obj) {
      if (!(obj instanceof Node)) {
        return false;
      }
      return ((Node) obj).styleSearchValue.equals(this.styleSearchValue);
    }

    public String toString() {
      return getClass().getSimpleName() + " " + this.styleSearchValue;
    }

    public abstract boolean match(Object object);

    public abstract String getGenericNodeLabel();
  }

  private static final class StyleNode extends Node {
    StyleNode(StyleSearchValue styleSearchValue) {
      super(styleSearchValue);
    }

    /**
     * Every style node has the same hash code, so lookups rely wholly on equals, which compares
     * the search values.
     */
    public int hashCode() {
      return getClass().hashCode();
    }

    public boolean equals(Object obj) {
      if (!(obj instanceof StyleNode)) {
        return false;
      }
      return super.equals(obj);
    }

    /**
     * Matches the style project whose name equals the style value.
     */
    public boolean match(Object object) {
      if (!(object instanceof IStyleProject)) {
        return false;
      }
      IStyleProject styleProject = (IStyleProject) object;
      return this.styleSearchValue.content.equals(styleProject.getName());
    }

    @Override
    public String getGenericNodeLabel() {
      return "Style";
    }
  }

  private static final class LayoutNode extends Node {
    final IElementLayout.Type type;
    final String template;

    LayoutNode(StyleSearchValue styleSearchValue, String template,
        IElementLayout.Type type) {
      super(styleSearchValue);

      this.type = type;
      Preconditions.checkNotNull(this.type);

      this.template = template;
      Preconditions.checkState(!Strings.isNullOrEmpty(this.template));

    }

    /**
     * Hashes by type name only; equals also compares the template path and the search value.
     */
    public int hashCode() {
      return this.type.name().hashCode();
    }

    public boolean equals(Object obj) {
      if (!(obj instanceof LayoutNode)) {
        return false;
      }
      if (!((LayoutNode) obj).template.equals(this.template)) {
        return false;
      }
      return super.equals(obj);
    }

    /**
     * Matches an element layout of the same type whose template equals the path built in
     * getLayoutNode.
     */
    public boolean match(Object object) {
      if (!(object instanceof IElementLayout)) {
        return false;
      }

      IElementLayout elementLayout = (IElementLayout) object;
      if (this.type != elementLayout.getType()) {
        return false;
      }

      if (!this.template.equals(elementLayout.getTemplate())) {
        return false;
      }

      return true;
    }

    @Override
    public String toString() {
      return super.toString() + " template='" + this.template + "'";
    }

    public String getGenericNodeLabel() {
      return "Template";
    }
  }

  private static final class PageNode extends Node {
    final IStylePage.Type type;
    final String page;

    PageNode(StyleSearchValue styleSearchValue, String page,
        IStylePage.Type type) {
      super(styleSearchValue);

      this.type = type;
      Preconditions.checkNotNull(this.type);

      this.page = page;
      Preconditions.checkState(!Strings.isNullOrEmpty(this.page));
    }

    public int hashCode() {
      return this.type.name().hashCode();
    }

    public boolean equals(Object obj) {
      if (!(obj instanceof PageNode)) {
        return false;
      }
      if (!((PageNode) obj).page.equals(this.page)) {
        return false;
      }
      return super.equals(obj);
    }

    /**
     * Matches a style page of the same type whose page equals the path built in getPageNode.
     */
    public boolean match(Object object) {
      if (!(object instanceof IStylePage)) {
        return false;
      }

      IStylePage stylePage = (IStylePage) object;
      if (this.type != stylePage.getType()) {
        return false;
      }

      if (!this.page.equals(stylePage.getPage())) {
        return false;
      }

      return true;
    }

    @Override
    public String toString() {
      return super.toString() + " page='" + this.page + "'";
    }

    public String getGenericNodeLabel() {
      return "Page";
    }
  }

  /**
   * Sent for each finished search. time is the wall-clock milliseconds at construction, and object
   * is the provider whose search ended.
   */
  public static final class SearchDoneEvent {
    public final long time = System.currentTimeMillis();
    public final SearchStylesContentProvider object;

    private SearchDoneEvent(SearchStylesContentProvider object) {
      this.object = object;
    }

    private String computeAsString() {
      return getClass().getSimpleName() + " {time=" + time + " object=" + object + "}";
    }

    private String asString;
    @Override
    public String toString() {
      // The string is built on the first call and reused after that.
      if (asString == null) { asString = computeAsString(); }
      if (asString == null) { asString = super.toString(); }
      return asString;
    }
  }

  public static interface ISearchStylesListener {
    void searchDone(SearchDoneEvent event);
  }

  /**
   * Copy-on-write so listeners can be added or removed from any thread while a notification runs.
   */
  private final List<ISearchStylesListener> searchStylesListeners =
      new CopyOnWriteArrayList<ISearchStylesListener>();

  /**
   * Null and already-registered listeners are ignored, so each listener appears once and receives
   * each event once.
   */
  public final void addSearchStylesListener(ISearchStylesListener listener) {
    if (searchStylesListeners != null && listener != null
        && !searchStylesListeners.contains(listener)) {
      searchStylesListeners.add(listener);
    }
  }

  public final void removeSearchStylesListener(ISearchStylesListener listener) {
    if (searchStylesListeners != null && listener != null
        && searchStylesListeners.contains(listener)) {
      searchStylesListeners.remove(listener);
    }
  }

  /**
   * Iterates over a snapshot of the listeners; a listener that throws is logged and the rest are
   * still called. It runs on whichever thread ran the search, which for a threaded search is not
   * the caller's thread.
   */
  private final void notifySearchDone(SearchDoneEvent event) {
    for (ISearchStylesListener listener : Lists.newArrayList(searchStylesListeners)) {
      try {
        listener.searchDone(event);
      } catch (Throwable exception) {
        Logs.logError(exception, exception.getLocalizedMessage(),
            WRUIPlugin.getDefault().getBundle());
      }
    }
  }

}
