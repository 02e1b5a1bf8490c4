/*
 * Finds the model elements of a style-enabled project that own one of the query's selected style
 * nodes, and hands the sorted matches to the query's StyleSearchResult. search() loads the root of
 * the project's Model.wr. doSearch then walks the element tree depth first, and the PROCESSORS
 * table, keyed by each element's public type, decides both whether an element is tested and which
 * children are visited next. Each ElementProcessor tests an element against the owner sets that
 * the SearchStylesContentProvider reports for the nodes, and it lists children through shared
 * container checks plus a per-type hook. All matches go into one shared set, so an element reached
 * twice is reported once.
 */
package com.cyderex.ide.ui.search;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.search.ISearchResultElement;
import com.cyderex.commons.mf.ui.search.SearchResultElementsContainer;
import com.cyderex.ide.core.CydeRexNatures;
import com.cyderex.ide.model.IAbstractPage;
import com.cyderex.ide.model.IAbstractPageContainer;
import com.cyderex.ide.model.IActionContainer;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IAlternativeContainer;
import com.cyderex.ide.model.IAppView;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IAreaContainer;
import com.cyderex.ide.model.IAttributeLayoutConfigurator;
import com.cyderex.ide.model.IAttributeVisibilityConditionConfigurator;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.ICellVisibilityConditionConfigurator;
import com.cyderex.ide.model.IComponentConfiguration;
import com.cyderex.ide.model.IComponentConfigurationHolder;
import com.cyderex.ide.model.IComponentVisibilityConditionConfigurator;
import com.cyderex.ide.model.IConditionalAttributeLayout;
import com.cyderex.ide.model.IConditionalEventLayout;
import com.cyderex.ide.model.IConditionalFieldLayout;
import com.cyderex.ide.model.IContentModuleDefinition;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.ICustomLocationContainer;
import com.cyderex.ide.model.IEventLayoutConfigurator;
import com.cyderex.ide.model.IEventVisibilityConditionConfigurator;
import com.cyderex.ide.model.IFieldLayoutConfigurator;
import com.cyderex.ide.model.IFieldVisibilityConditionConfigurator;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IGridContainer;
import com.cyderex.ide.model.IGridVisibilityConditionConfigurator;
import com.cyderex.ide.model.IHybridModuleDefinition;
import com.cyderex.ide.model.ILayoutAttribute;
import com.cyderex.ide.model.ILayoutComponent;
import com.cyderex.ide.model.ILayoutEvent;
import com.cyderex.ide.model.ILayoutEventContainer;
import com.cyderex.ide.model.ILayoutField;
import com.cyderex.ide.model.ILayoutFragment;
import com.cyderex.ide.model.ILayoutLocation;
import com.cyderex.ide.model.ILayoutModule;
import com.cyderex.ide.model.IMasterContainer;
import com.cyderex.ide.model.IMasterContainerContainer;
import com.cyderex.ide.model.IModuleContainer;
import com.cyderex.ide.model.IModuleDefinitionContainer;
import com.cyderex.ide.model.IModulePackage;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IPageContainer;
import com.cyderex.ide.model.IRow;
import com.cyderex.ide.model.IScreen;
import com.cyderex.ide.model.IScreenContainer;
import com.cyderex.ide.model.IScreenSet;
import com.cyderex.ide.model.IScreenSetContainer;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.ISubPage;
import com.cyderex.ide.model.IToolbar;
import com.cyderex.ide.model.IToolbarContainer;
import com.cyderex.ide.model.IViewComponentContainer;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.IWebView;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.editors.AbstractWebGraphNodeConfig;
import com.cyderex.ide.ui.viewers.SearchStylesContentProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public class StyleSearchQueryEngine {

  private StyleSearchQuery query;
  
  /**
   * Set by the private search only when at least one match was found. Otherwise it keeps its
   * earlier value, which is null on a fresh engine, and search() then publishes null, which
   * StyleSearchResult treats as having no result.
   */
  private SearchResultModelBasedProject resultProject;
  
  public StyleSearchQueryEngine(StyleSearchQuery query) {
    this.query = query;
  }
  
  /**
   * Runs the walk with the query's own project and options, then publishes whatever resultProject
   * now holds. setResultProject also notifies the result's listeners, so it has to come after the
   * walk completes.
   */
  public void search() throws CoreException {
    search(query.project, query.includeInheritedValues, query.searchStylesContentProvider);
    ((StyleSearchResult)query.getSearchResult()).setResultProject(resultProject);
  }
  
  /**
   * Each of the first three checks ends the search quietly and leaves resultProject untouched: an
   * inaccessible project, a project without a supported style nature, or no accessible Model.wr at
   * the project root.
   */
  private void search(IProject project, boolean includeInheritedValues, SearchStylesContentProvider searchStylesContentProvider) throws CoreException {
    if (!project.isAccessible()) {
      return;
    }
    
    String primaryNature = CydeRexNatures.getSupportedStyleProjectNature(project);
    if (Strings.isNullOrEmpty(primaryNature)) {
      return;
    }
    
    IFile projectFile = project.getFile("Model.wr");
    if (!projectFile.isAccessible()) {
      return;
    }
    
    // The model cached by MFPlugin is preferred. When it is absent or its root is not an
    // IWebProject, the file is parsed afresh with the webml persister, and a parse failure
    // surfaces as a CoreException carrying an error status.
    IMFRootElement root = MFPlugin.getDefault().getModel(projectFile);
    if (!(root instanceof IWebProject)) {
      try {
        root = MFRegistry.getModelPersister("webml").readModel(projectFile, null).rootElement;
      } catch (MFException e) {
        throw new CoreException(Statuses.getErrorStatus(e, "Search Problems", WRUIPlugin.getDefault().getBundle()));
      }  
    }
 
    // This local shadows the field, so a run that finds nothing never replaces the field's value
    // with an empty container.
    SearchResultModelBasedProject resultProject = new SearchResultModelBasedProject(project);
    
    // The set collects matches across the whole recursive walk. Its iteration order does not
    // matter, because the list built from it is sorted with SEARCH_RESULT_COMPARATOR before it is
    // stored.
    Set<ISearchResultElement> resultElements = new HashSet<ISearchResultElement>();
    doSearch(projectFile, (IWebProject)root, resultElements, resultProject, searchStylesContentProvider, includeInheritedValues);
    
    if (!resultElements.isEmpty()) {
      List<ISearchResultElement> results = new ArrayList<ISearchResultElement>(resultElements); 
      Collections.sort(results, ISearchResultElement.SEARCH_RESULT_COMPARATOR);
      resultProject.setResultElements(results);
      this.resultProject = resultProject;
    }
  }

  /**
   * Visits elem and, recursively, the children its processor lists. An element is skipped together
   * with its whole subtree when it is null or when its public type has no entry in PROCESSORS, so
   * a new model type is neither tested nor descended into until it is registered there.
   */
  private void doSearch(IFile file, IWebMLElement elem, Set<ISearchResultElement> resultElements, SearchResultElementsContainer searchResultElementsContainer, SearchStylesContentProvider searchStylesContentProvider, boolean includeInheritedValues) {
    ElementProcessor<?> processor = null;
    if (elem != null) {
      processor = PROCESSORS.get(elem.getPublicType());
    }
    if (processor != null) {
      {
        ISearchResultElement resultElem = processor.getResultElement(file, elem, searchResultElementsContainer, searchStylesContentProvider, includeInheritedValues, query.getNodes());
        // A match is added only once and only when it belongs to this project. Its property tab is
        // set to layout just before insertion, so elements already in the set are not touched
        // again.
        if (resultElem != null && !resultElements.contains(resultElem) && !resultElem.belongsToOtherProject()) {
          resultElem.setPropertyTabId("layout");
          resultElements.add(resultElem);
        }
      }
      List<? extends IWebMLElement> children = processor.getChildren(elem);
      // Treats a null child list as no children, so fillSourceConnections and the loop always get
      // a list.
      if (children == null) children = Lists.newArrayList();
      
      // The child list is handed to fillSourceConnections before iteration, so any elements it
      // adds to the list are visited as well.
      AbstractWebGraphNodeConfig.fillSourceConnections(elem, children);
      // A child reachable through more than one container interface can appear twice in the list
      // and be walked twice; the result set absorbs the repeat.
      for (final IWebMLElement child : children) {
        doSearch(file, child, resultElements, searchResultElementsContainer, searchStylesContentProvider, includeInheritedValues);
      }
    }
  }

  /**
   * A strategy without state for one public type: getResultElement decides whether an element
   * matches, and getChildren decides where the walk goes next. Both public methods are final, so
   * subclasses only supply fillChildren.
   */
  @SuppressWarnings("rawtypes")
  private static abstract class ElementProcessor<E extends IWebMLElement> {

    public final ISearchResultElement getResultElement(IFile file, IWebMLElement elem, SearchResultElementsContainer searchResultElementsContainer, SearchStylesContentProvider searchStylesContentProvider, boolean includeInheritedValues, Set<SearchStylesContentProvider.Node> nodes) {
      return getResult(file, elem, searchResultElementsContainer, searchStylesContentProvider, includeInheritedValues, nodes);
    }

    /**
     * Returns a result for the first node whose owner set contains elem, or null when nodes is
     * empty or no node owns elem. Nodes holding inherited values are ignored unless
     * includeInheritedValues is set. For example, with the flag false, a node whose
     * styleSearchValue.isInherited is true never matches, even when elem is among its owners.
     */
    protected final ISearchResultElement getResult(IFile file, IWebMLElement elem, SearchResultElementsContainer searchResultElementsContainer, SearchStylesContentProvider searchStylesContentProvider, boolean includeInheritedValues, Set<SearchStylesContentProvider.Node> nodes) {
      for (final SearchStylesContentProvider.Node node : nodes) {
        if (!includeInheritedValues && node.styleSearchValue.isInherited) continue;
        Set<IMFElement> ownerElements = searchStylesContentProvider.getOwnerElements(node);
        if (ownerElements != null && ownerElements.contains(elem)) {
          return new SearchResultElement(file, elem, searchResultElementsContainer);
        }
      }
      return null;
    }
    
    /**
     * Builds the child list from every container interface elem implements, in a fixed order: a
     * project gives its web model, a model gives its site views, module views and app view, then
     * come module definitions, alternatives, components, grids and the rest. The checks are
     * independent ifs, so an element implementing several interfaces contributes children from
     * each. After the subclass hook, conditional layout and visibility elements are appended by
     * selecting a layout: path for each configurator interface elem implements. The order here
     * does not change the final result, which is sorted.
     */
    @SuppressWarnings("unchecked")
    public final List<? extends IWebMLElement> getChildren(IWebMLElement elem) {
      List<IWebMLElement> children = Lists.newArrayList();
      if (elem instanceof IWebProject) {
        IWebProject p = (IWebProject) elem;
        children.add(p.getWebModel());
      }
      if (elem instanceof IWebModel) {
        IWebModel m = (IWebModel) elem;
        children.addAll(m.getSiteViewList());
        children.addAll(m.getModuleViewList());
        children.add(m.getAppView());
      }
      if (elem instanceof IModuleDefinitionContainer) {
        IModuleDefinitionContainer m = (IModuleDefinitionContainer) elem;
        children.addAll(m.getModulePackageList());
        children.addAll(m.getContentModuleDefinitionList());
        children.addAll(m.getHybridModuleDefinitionList());
      }
      if (elem instanceof IAlternativeContainer) {
        IAlternativeContainer ac = (IAlternativeContainer) elem;
        children.addAll(ac.getAlternativeList());
      }
      if (elem instanceof IViewComponentContainer) {
        IViewComponentContainer cc = (IViewComponentContainer) elem;
        children.addAll(cc.getPluginComponentList());
      }
      if (elem instanceof IGridContainer) {
        IGridContainer gc = (IGridContainer) elem;
        children.addAll(gc.getGridList());
      }
      if (elem instanceof ICustomLocationContainer) {
        ICustomLocationContainer gc = (ICustomLocationContainer) elem;
        children.addAll(gc.getCustomLocationList());
      }
      if (elem instanceof IAreaContainer) {
        IAreaContainer ac = (IAreaContainer) elem;
        children.addAll(ac.getAreaList());
      }
      if (elem instanceof IPageContainer) {
        IPageContainer ac = (IPageContainer) elem;
        children.addAll(ac.getPageList());
      }
      if (elem instanceof IScreenSetContainer) {
        IScreenSetContainer ac = (IScreenSetContainer) elem;
        children.addAll(ac.getScreenSetList());
      }
      if (elem instanceof IScreenContainer) {
        IScreenContainer ac = (IScreenContainer) elem;
        children.addAll(ac.getScreenList());
      }
      if (elem instanceof IToolbarContainer) {
        IToolbarContainer ac = (IToolbarContainer) elem;
        children.addAll(ac.getToolbarList());
      }
      if (elem instanceof IMasterContainerContainer) {
        IMasterContainerContainer ac = (IMasterContainerContainer) elem;
        children.addAll(ac.getMasterContainerList());
      }
      if (elem instanceof IAbstractPageContainer) {
        IAbstractPageContainer ac = (IAbstractPageContainer) elem;
        children.addAll(ac.getAbstractPageList());
      }
      if (elem instanceof IActionContainer) {
        IActionContainer ac = (IActionContainer) elem;
        children.addAll(ac.getActionList());
      }
      if (elem instanceof IModuleContainer) {
        IModuleContainer mc = (IModuleContainer) elem;
        children.addAll(mc.getModuleList());
      }
      if (elem instanceof IComponentConfigurationHolder) {
        IComponentConfigurationHolder ac = (IComponentConfigurationHolder) elem;
        children.addAll(ac.getComponentConfigurationList());
      }
      if (elem instanceof ILayoutEventContainer) {
        ILayoutEventContainer lc = (ILayoutEventContainer) elem;
        children.addAll(lc.getLayoutEventList());
      }
      
      // The cast is unchecked and erased, so no type test happens here; the processor registered
      // for elem's public type must accept that element in fillChildren.
      fillChildren((E)elem, children);
      
      if (elem instanceof IAttributeLayoutConfigurator) {
        children.addAll(elem.selectElements("layout:ConditionalAttributeLayout"));
      }
      
      if (elem instanceof IFieldLayoutConfigurator) {
        children.addAll(elem.selectElements("layout:ConditionalFieldLayout"));
      }
      
      if (elem instanceof IEventLayoutConfigurator) {
        children.addAll(elem.selectElements("layout:ConditionalEventLayout"));
      }
      
      if (elem instanceof ICellVisibilityConditionConfigurator) {
        children.addAll(elem.selectElements("layout:ConditionalCellVisibility"));
      }
      
      if (elem instanceof IGridVisibilityConditionConfigurator) {
        children.addAll(elem.selectElements("layout:ConditionalGridVisibility"));
      }
      
      if (elem instanceof IComponentVisibilityConditionConfigurator) {
        children.addAll(elem.selectElements("layout:ConditionalComponentVisibility"));
      }
      
      if (elem instanceof IAttributeVisibilityConditionConfigurator) {
        children.addAll(elem.selectElements("layout:ConditionalAttributeVisibility"));
      }
      
      // Field and event configurators each contribute two kinds of children: visibility conditions
      // and disable conditions.
      if (elem instanceof IFieldVisibilityConditionConfigurator) {
        children.addAll(elem.selectElements("layout:ConditionalFieldVisibility"));
        children.addAll(elem.selectElements("layout:ConditionalFieldDisable"));
      }
      
      if (elem instanceof IEventVisibilityConditionConfigurator) {
        children.addAll(elem.selectElements("layout:ConditionalEventVisibility"));
        children.addAll(elem.selectElements("layout:ConditionalEventDisable"));
      }
      return children;
    }
    
    /**
     * Hook for type-specific children. It is called after the shared container children and before
     * the conditional layout children, and it appends to the given list rather than returning one.
     */
    abstract void fillChildren(E elem, List<IWebMLElement> children);
  }
  /**
   * Layout components and layout modules both contribute their layout attributes and then their
   * layout fields as children.
   */
  private static final class LayoutComponentProcessor extends ElementProcessor<ILayoutComponent> {
    
    @Override
    void fillChildren(ILayoutComponent elem, List<IWebMLElement> children) {
      children.addAll(elem.getLayoutAttributeList());
      children.addAll(elem.getLayoutFieldList());
    }
  }
  /**
   * Cells and custom locations contribute their layout items.
   */
  private static final class LayoutLocationProcessor extends ElementProcessor<ILayoutLocation> {
    
    @Override
    void fillChildren(ILayoutLocation elem, List<IWebMLElement> children) {
      children.addAll(elem.getLayoutItemList());
    }
  }
  /**
   * Adds nothing beyond the children that the shared container checks in getChildren already find.
   */
  private static final class DefaultElementProcessor extends ElementProcessor<IWebMLElement> {

    @Override
    void fillChildren(IWebMLElement elem, List<IWebMLElement> children) {
    }
    
  }
  /**
   * Flattens the grid: the cells of every row become direct children, while the rows themselves
   * are never visited.
   */
  private static final class GridProcessor extends ElementProcessor<IGrid> {

    @Override
    void fillChildren(IGrid elem, List<IWebMLElement> children) {
      for (final IRow row : elem.getRowList()) {
        children.addAll(row.getCellList());
      }
    }
    
  }
  /**
   * Maps a public type interface to its processor. It is filled once in the static block and only
   * read afterwards. Lookup is by exact key, so doSearch finds a processor only when getPublicType
   * returns one of these interfaces and not a subtype of one.
   */
  private static final Map<Class<? extends IMFElement>, ElementProcessor<?>> PROCESSORS;
  
  static {
    // Types with the same behaviour get separate instances of a processor class. ICell and
    // ICustomLocation walk layout items, ILayoutComponent and ILayoutModule walk attributes and
    // fields, IGrid walks cells, and all the others rely on the shared container checks alone.
    PROCESSORS = Maps.newHashMap();
    
    PROCESSORS.put(IAlternative.class, new DefaultElementProcessor());
    PROCESSORS.put(IArea.class, new DefaultElementProcessor());
    PROCESSORS.put(ICell.class, new LayoutLocationProcessor());
    PROCESSORS.put(IConditionalAttributeLayout.class, new DefaultElementProcessor());
    PROCESSORS.put(IConditionalFieldLayout.class, new DefaultElementProcessor());
    PROCESSORS.put(IConditionalEventLayout.class, new DefaultElementProcessor());
    PROCESSORS.put(IContentModuleDefinition.class, new DefaultElementProcessor());
    PROCESSORS.put(ICustomLocation.class, new LayoutLocationProcessor());
    PROCESSORS.put(IGrid.class, new GridProcessor());
    PROCESSORS.put(IHybridModuleDefinition.class, new DefaultElementProcessor());
    PROCESSORS.put(ILayoutAttribute.class, new DefaultElementProcessor());
    PROCESSORS.put(ILayoutComponent.class, new LayoutComponentProcessor());
    PROCESSORS.put(ILayoutField.class, new DefaultElementProcessor());
    PROCESSORS.put(ILayoutEvent.class, new DefaultElementProcessor());
    PROCESSORS.put(ILayoutFragment.class, new DefaultElementProcessor());
    PROCESSORS.put(ILayoutModule.class, new LayoutComponentProcessor());
    PROCESSORS.put(IMasterContainer.class, new DefaultElementProcessor());
    PROCESSORS.put(IAbstractPage.class, new DefaultElementProcessor());
    PROCESSORS.put(IModulePackage.class, new DefaultElementProcessor());
    PROCESSORS.put(IModuleView.class, new DefaultElementProcessor());
    PROCESSORS.put(IPage.class, new DefaultElementProcessor());
    PROCESSORS.put(ISiteView.class, new DefaultElementProcessor());
    PROCESSORS.put(IWebView.class, new DefaultElementProcessor());
    PROCESSORS.put(IAppView.class, new DefaultElementProcessor());
    PROCESSORS.put(IScreenSet.class, new DefaultElementProcessor());
    PROCESSORS.put(IScreen.class, new DefaultElementProcessor());
    PROCESSORS.put(IToolbar.class, new DefaultElementProcessor());
    PROCESSORS.put(ISubPage.class, new DefaultElementProcessor());
    PROCESSORS.put(IComponentConfiguration.class, new DefaultElementProcessor());
    PROCESSORS.put(IWebModel.class, new DefaultElementProcessor());
    PROCESSORS.put(IWebProject.class, new DefaultElementProcessor());
  }
}
