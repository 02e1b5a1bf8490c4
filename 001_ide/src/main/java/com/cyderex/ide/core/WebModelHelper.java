package com.cyderex.ide.core;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IBag;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.core.mobile.DataServiceProject;
import com.cyderex.ide.core.mobile.MobileProject;
import com.cyderex.ide.core.operations.AbstractEventClipboardHandler;
import com.cyderex.ide.core.web.WebProject;
import com.cyderex.ide.model.IAction;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IBackEvent;
import com.cyderex.ide.model.IBoundaryElement;
import com.cyderex.ide.model.IBoundaryEvent;
import com.cyderex.ide.model.IBoundaryEventsContainer;
import com.cyderex.ide.model.IDefaultElementReference;
import com.cyderex.ide.model.IDefinitionsBag;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.IErrorEvent;
import com.cyderex.ide.model.IEvents;
import com.cyderex.ide.model.IEventsContainer;
import com.cyderex.ide.model.IFloatingEventsContainer;
import com.cyderex.ide.model.IGenericModuleDefinition;
import com.cyderex.ide.model.IGenericPage;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IGenericSystemEvent;
import com.cyderex.ide.model.IHomeViewElementReference;
import com.cyderex.ide.model.IHybridModuleDefinition;
import com.cyderex.ide.model.IInputPort;
import com.cyderex.ide.model.ILayoutElement;
import com.cyderex.ide.model.ILayoutViewer;
import com.cyderex.ide.model.ILoginPanelReference;
import com.cyderex.ide.model.IMasterContainer;
import com.cyderex.ide.model.IMobilePanel;
import com.cyderex.ide.model.IModule;
import com.cyderex.ide.model.IModuleDefinition;
import com.cyderex.ide.model.INavigationFlow;
import com.cyderex.ide.model.IOnLoadEvent;
import com.cyderex.ide.model.IOnSelectEvent;
import com.cyderex.ide.model.IOnSubmitEvent;
import com.cyderex.ide.model.IOperation;
import com.cyderex.ide.model.IOperations;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IPageComponent;
import com.cyderex.ide.model.IPanel;
import com.cyderex.ide.model.IParameterHolder;
import com.cyderex.ide.model.IPlaceableElement;
import com.cyderex.ide.model.IPlaceableElementContainer;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.IPluginComponentBag;
import com.cyderex.ide.model.IProperty;
import com.cyderex.ide.model.IScreen;
import com.cyderex.ide.model.IScreenSet;
import com.cyderex.ide.model.IServiceDataProviders;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.ISortableEvent;
import com.cyderex.ide.model.ISortableEventsReference;
import com.cyderex.ide.model.ISuccessEvent;
import com.cyderex.ide.model.IToolbar;
import com.cyderex.ide.model.IVRules;
import com.cyderex.ide.model.IVariable;
import com.cyderex.ide.model.IVariableHolder;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.model.IViewComponents;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebPanel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.ICydeRexView;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.model.query.ValidationExplorer;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.dom4j.Element;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

public final class WebModelHelper {

  public static final boolean ENABLE_GENERIC_SYSTEM_EVENT = false;

  private WebModelHelper() {
  }

  /**
   * A generic page that is not an IPage is accepted at once. An IPage is accepted only when top
   * level, so the search climbs past nested pages.
   */
  private static final Predicate<IMFElement> TOP_LEVEL_GENERIC_PAGE = new Predicate<IMFElement>() {

    public boolean apply(final IMFElement element) {
      if (!(element instanceof IGenericPage)) {
        return false;
      } else if (element instanceof IPage) {
        return ((IPage) element).isTopLevel();
      } else {
        return true;
      }
    }
  };

  /**
   * The outermost abstract page holding the element (a nested page is skipped for its top level one).
   */
  public static com.cyderex.ide.model.IAbstractPage getTopLevelAbstractPage(final IMFElement elem) {
    return (com.cyderex.ide.model.IAbstractPage) MFElementHelper.getAncestor(elem, true, new Predicate<IMFElement>() {
      public boolean apply(final IMFElement element) {
        return element instanceof com.cyderex.ide.model.IAbstractPage
            && (!(element instanceof IPage) || ((IPage) element).isTopLevel());
      }
    }, null);
  }

  public static IGenericPage getTopLevelGenericPage(final IMFElement elem) {
    return (IGenericPage) MFElementHelper.getAncestor(elem, true, TOP_LEVEL_GENERIC_PAGE, null);
  }

  /**
   * Pages and toolbars must be top level; any other panel-like is accepted at the first hit.
   */
  private static final Predicate<IMFElement> TOP_LEVEL_GENERIC_PANEL_LIKE = new Predicate<IMFElement>() {

    public boolean apply(final IMFElement element) {
      if (!(element instanceof IGenericPanelLike)) {
        return false;
      } else if (element instanceof IPage) {
        return ((IPage) element).isTopLevel();
      } else if (element instanceof IToolbar) {
        return ((IToolbar) element).isTopLevel();
      } else {
        return true;
      }
    }
  };

  public static IGenericPanelLike getTopLevelGenericPanelLike(final IMFElement elem) {
    return (IGenericPanelLike) MFElementHelper.getAncestor(elem, true, TOP_LEVEL_GENERIC_PANEL_LIKE, null);
  }

  /**
   * Unlike the previous predicate, isTopLevel is not consulted. An IPanel counts only when its
   * direct parent is a view, screen set, area or hybrid module definition; any other panel-like,
   * such as a nested page, is accepted at the first hit.
   */
  private static final Predicate<IMFElement> TOP_LEVEL_GENERIC_PANEL_LIKE_INCLUDING_CONTENT_PAGE = new Predicate<IMFElement>() {

    public boolean apply(final IMFElement element) {
      if (!(element instanceof IGenericPanelLike)) {
        return false;
      } else {
        final IMFElement parent = element.getParentElement();
        if (element instanceof IPanel) {
          if (parent instanceof ICydeRexView || //
              parent instanceof IScreenSet || //
              parent instanceof IArea || //
              parent instanceof IHybridModuleDefinition) {
            return true;
          } else {
            return false;
          }
        }
        return true;
      }
    }
  };

  /**
   * Compute the top-level {@link IGenericPanelLike}, accepting any panel-like
   * that is not a panel and panels directly contained in a view, screen set,
   * area or hybrid module definition.
   */
  public final static IGenericPanelLike getTopLevelGenericPanelLikeIncludingContentPage(final IMFElement elem) {
    // The cast cannot fail, because the predicate accepts only IGenericPanelLike instances.
    return (IGenericPanelLike) MFElementHelper
        .getAncestor(elem, true, TOP_LEVEL_GENERIC_PANEL_LIKE_INCLUDING_CONTENT_PAGE, null);
  }

  private static final Predicate<IMFElement> GENERIC_MODULE_DEFINITION = new Predicate<IMFElement>() {
    public boolean apply(final IMFElement element) {
      return element instanceof IGenericModuleDefinition;
    }
  };

  /**
   * Compute the {@link IGenericModuleDefinition} ancestor of given element.
   * 
   * @param element
   * @return {@link IGenericModuleDefinition} or null if does not exists
   */
  public static IGenericModuleDefinition<?> getAncestorOrSelfGenericModuleDefinition(final IMFElement element) {
    return (IGenericModuleDefinition<?>) MFElementHelper.getAncestor(element, true, GENERIC_MODULE_DEFINITION, null);
  }

  private static final Predicate<IMFElement> PLUGIN_COMPONENT = new Predicate<IMFElement>() {
    public boolean apply(final IMFElement element) {
      return element instanceof IPluginComponent;
    }
  };

  /**
   * Compute the {@link IPluginComponent} ancestor of given element.
   * 
   * @param element
   * @return {@link IPluginComponent} or null if does not exists
   */
  public static IPluginComponent<?> getAncestorOrSelfPluginComponent(final IMFElement element) {
    return (IPluginComponent<?>) MFElementHelper.getAncestor(element, true, PLUGIN_COMPONENT, null);
  }

  private static final Predicate<IMFElement> MODULE_DEFINITION = new Predicate<IMFElement>() {
    public boolean apply(final IMFElement element) {
      return element instanceof IModuleDefinition;
    }
  };

  /**
   * Compute the {@link IModuleDefinition} ancestor of given element.
   * 
   * @param element
   * @return {@link IModuleDefinition} or null if does not exists
   */
  public static IModuleDefinition<?> getAncestorOrSelfModuleDefinition(final IMFElement element) {
    return (IModuleDefinition<?>) MFElementHelper.getAncestor(element, true, MODULE_DEFINITION, null);
  }

  /**
   * Compute all variables defined in this {@link IPage} or in its
   * {@link IMasterContainer}.
   * 
   * @param elem
   *          the start element
   * @param excludeUnitBased
   *          tell if have to exclude variables that need unit injection
   * @return the available {@link IVariable}
   */
  public static Collection<IVariable> getAvailableVariables(final IMFElement elem, final boolean excludeUnitBased) {
    // Check if there is a top-level generic panel-like
    final List<IVariable> variables = Lists.newArrayList();
    // Without a matching panel-like, the list stays empty and an empty list is returned.
    final IGenericPanelLike page = getTopLevelGenericPanelLikeIncludingContentPage(elem);
    if (page != null) {
      // Collect page defined variable
      if (page instanceof IVariableHolder) {
        variables.addAll(((IVariableHolder) page).getVariableList());
      }
      // Collect master container defined variable
      if (page instanceof IPage && !page.valueOf("@ignoreMasterContainer").equals("true")) {
        final IMasterContainer masterContainer = WebModelHelper.getMasterContainer(page);
        if (masterContainer != null) {
          variables.addAll(masterContainer.getVariableList());
        }
      }
    }

    // Check if must exclude unit based variable
    if (excludeUnitBased) {
      // Remove all variables that need unit injection
      final Iterator<IVariable> i = variables.iterator();
      while (i.hasNext()) {
        final IVariable var = i.next();
        if (!Strings.isNullOrEmpty(var.getPageComponentId()) || //
            !Strings.isNullOrEmpty(var.valueOf("@parameter"))) {
          i.remove();
        }
      }
      return variables;
    } else {
      return variables;
    }
  }

  /**
   * Find the {@link IMasterContainer} defined in the view element.
   * 
   * @param elem
   *          the view element (ex. {@link ISiteView}, {@link IArea}, etc ..)
   * @return the {@link IMasterContainer} or null if no container are defined
   */
  public static IMasterContainer getMasterContainer(final IMFElement elem) {
    // The climb ends above the root with null.
    if (elem == null) { // Root element
      return null;
    }
    final IMFElement masterContainer = elem.selectSingleElement("MasterContainer");
    // The climb stops at an ISiteView even when it has no MasterContainer, so a master container
    // above a site view is never reached. A "MasterContainer" child that is not an
    // IMasterContainer also yields null instead of a further climb.
    if (masterContainer == null && !(elem instanceof ISiteView)) { // go up
      return getMasterContainer(elem.getParentElement());
    } else { // return master container or null if contain not a master container
      return masterContainer instanceof IMasterContainer ? (IMasterContainer) masterContainer : null;
    }
  }

  public static ICydeRexView getAncestorOrSelfCydeRexView(final IMFElement elem) {
    // The climb ends above the root with null.
    if (elem == null) { // root
      return null;
    } else if (elem instanceof ICydeRexView) { // ok
      return (ICydeRexView) elem;
    } else { // go up
      return getAncestorOrSelfCydeRexView(elem.getParentElement());
    }
  }

  /**
   * Compute the link visibility policy of given element starting from moving up
   * in the model tree.
   * 
   * @param element
   * @return the policy or empty string if is not found
   */

  public static String getLinkVisibilityPolicy(final IMFElement element) {
    // Reaching above the root ends the climb with an empty string.
    if (element == null) { // no policy
      return "";
    }
    String policy = element.valueOf("@linkVisibilityPolicy");
    // Only an empty value inherits. For example, with "" here and "x" on the parent, the result is
    // "x"; the nearest non-empty value wins.
    if (policy.equals("")) {
      policy = getLinkVisibilityPolicy(element.getParentElement());
    }
    return policy;
  }

  /**
   * Compute the list of {@link IProperty} that have to be deployed with given
   * element.
   * 
   * @param element
   *          the element
   * @return a {@link List} of {@link IProperty}, never null
   */

  public static List<IProperty> getDeployingPropertyList(final IWebMLElement element) {
    // A non-empty @localDeploy on the project suppresses every property. Otherwise the element's
    // Property elements are returned.
    if (element == null || element.getWebProject() == null) { // root
      return Collections.emptyList();
    } else if (!Strings.isNullOrEmpty(element.getWebProject().valueOf("@localDeploy"))) {
      return Collections.emptyList();
    } else {
      // return valid properties
      return element.selectElements("Property", null);
    }
  }

  public static IDomainModel getGraphDomainModel(final IWebProject webProject) {
    if (webProject == null) {
      return null;
    }
    if (EnterpriseCore.isEnabled()) {
      // Check if data model defined in separated project
      if (webProject.selectSingleElement("SubProject[string(@natureId) = 'com.cyderex.ide.DataModelNature']") != null) {
        return null;
      }
    }
    return webProject.getDomainModel();
  }

  public static IWebModel getGraphWebModel(final IWebProject webProject) {
    if (webProject == null) {
      return null;
    }
    // Check if enterprise core is inactive
    if (!EnterpriseCore.isEnabled()) {
      // With enterprise disabled, the project's web model is always returned.
      return webProject.getWebModel();
    } else {
      // Under enterprise a project without a model file, or one with the data model nature, gets
      // null.
      final IFile file = MFPlugin.getDefault().getFile(webProject);
      if (file != null) {
        // Check if is not a data model project
        if (!ProjectNatures.hasNature(file.getProject(), "com.cyderex.ide.DataModelNature")) {
          return webProject.getWebModel();
        }
      }
    }
    return null;
  }

  public static IServiceDataProviders getGraphServiceDataProviders(final IWebProject webProject) {
    if (webProject == null) {
      return null;
    }
    final IFile file = MFPlugin.getDefault().getFile(webProject);
    if (file != null) {
      // Check if is mobile nature
      ProjectNatures.hasNature(file.getProject(), "com.cyderex.ide.MobileNature");
    }
    return webProject.getServiceDataProviders();
  }

  public static Set<INavigationFlow> getLogicSubmitFlows(final IMFElement element) {
    final IMFRootElement rootElement = element.getRootElement();
    // A set, so a flow reported more than once appears once.
    final Set<INavigationFlow> set = Sets.newHashSet();
    final Element viewCompPart = ((MFElement) element).getDOMElement();
    final WRContext context = new WRContext(rootElement);
    final ValidationExplorer validationExplorer = context.getExplorer().validation();
    for (final Element flowElement : validationExplorer.getLogicSubmitFlows(viewCompPart)) {
      // Every flow id returned by the explorer must resolve in the root element, or checkNotNull
      // throws NullPointerException. The element must also be an MFElement for the cast above.
      final INavigationFlow flow = (INavigationFlow) Preconditions
          .checkNotNull(rootElement.getElementById(flowElement.attributeValue("id")));
      set.add(flow);
    }
    return set;
  }

  /**
   * Get all {@link IParameterHolder} in given {@link IMFRootElement}: view
   * components, operations, events, actions, modules and ports.
   */
  public static Collection<IParameterHolder> getAllParameterHolder(@Nonnull final IMFRootElement rootElement) {
    // Order is view components, operations, events, actions, modules, input ports, then output
    // ports. The list is not deduplicated.
    final List<IParameterHolder> parameterHolders = Lists.newArrayList();
    // View component and operation
    for (String bagTag : new String[] {
        "ViewComponents", "Operations"
    }) {
      for (@SuppressWarnings("rawtypes") final IPluginComponentBag bag : rootElement.<IPluginComponentBag>getElementsByQualifiedName(bagTag)) {
        parameterHolders.addAll(bag.getPluginComponentList());
      }
    }
    for (final IEvents bag : rootElement.<IEvents>getElementsByQualifiedName("Events")) {
      parameterHolders.addAll(bag.getEventList());
    }
    parameterHolders.addAll(rootElement.getElementsByQualifiedName("Action"));
    parameterHolders.addAll(rootElement.getElementsByQualifiedName("Module"));
    parameterHolders.addAll(rootElement.getElementsByQualifiedName("InputPort"));
    parameterHolders.addAll(rootElement.getElementsByQualifiedName("OutputPort"));
    return parameterHolders;
  }

  /**
   * Get all {@link IPluginComponent} in given {@link IMFRootElement}: view
   * component and operations.
   */
  public static Collection<IPluginComponent<?>> getAllPluginComponents(@Nonnull final IMFRootElement rootElement) {
    final List<IPluginComponent<?>> pluginComponents = Lists.newArrayList();
    for (final String bagTag : new String[] {
        "ViewComponents", "Operations"
    }) {
      for (@SuppressWarnings("rawtypes") final IPluginComponentBag bag : rootElement.<IPluginComponentBag>getElementsByQualifiedName(bagTag)) {
        pluginComponents.addAll(bag.getPluginComponentList());
      }
    }
    return pluginComponents;
  }

  public static Collection<IPageComponent> getAllPageComponents(@Nonnull final IMFElement element) {
    // A null element is rejected at once.
    Preconditions.checkNotNull(element);
    // Layout elements never hold components.
    if (element instanceof ILayoutElement) {
      return Collections.emptySet();
    }
    final Realm realm = Realm.get(element);
    // The OML and UML realms hold no page components.
    if ((realm == Realm.OML) || (realm == Realm.UML)) {
      return Collections.emptySet();
    } else if ((element instanceof IWebProject) || (element instanceof IWebModel)) {
      // The set is created only when a bag exists. With no ViewComponents bag the shared empty set
      // is returned.
      Collection<IPageComponent> result = null;
      for (final IMFElement bag : element.getElementsByQualifiedName("ViewComponents")) {
        if (result == null) {
          result = Sets.newHashSet();
        }
        result.addAll(bag.selectElements("*"));
      }
      if (result == null) {
        return Collections.emptySet();
      }
      return Collections.unmodifiableCollection(result);
    } else {
      // The HashSet drops a component reached twice, and the result is handed out read-only.
      final Collection<IPageComponent> result = Sets.newHashSet();
      fillPageComponents(result, element);
      return Collections.unmodifiableCollection(result);
    }
  }

  private static void fillPageComponents(final Collection<IPageComponent> result, final IMFElement element) {
    // Layout, events and validation-rule subtrees are skipped whole. Any other IBag throws, so
    // each new bag kind that can sit under a walked element needs its own branch before this one.
    // A page component is added without looking inside it.
    if ((element instanceof ILayoutElement) || (element instanceof IEvents) || //
        (element instanceof IVRules)) {
      return;
    } else if (element instanceof IPageComponent) {
      result.add((IPageComponent) element);
    } else if (element instanceof IViewComponents) {
      // The children of the view components bag are taken as they are, without descending further.
      result.addAll(element.selectElements("*"));
    } else if (element instanceof IBag) {
      throw new RuntimeException("Manage this " + IBag.class.getSimpleName() + " : " + element);
    } else {
      for (final IMFElement child : element.selectElements("*")) {
        fillPageComponents(result, child);
      }
    }
  }

  public static Collection<IViewComponent> getAllViewComponents(final IMFElement element) {
    if (element instanceof ILayoutElement) {
      return Collections.emptySet();
    }
    final Realm realm = Realm.get(element);
    if ((realm == Realm.OML) || (realm == Realm.UML)) {
      return Collections.emptySet();
    } else if ((element instanceof IWebProject) || (element instanceof IWebModel)) {
      Collection<IViewComponent> result = null;
      for (final IMFElement bag : element.getElementsByQualifiedName("ViewComponents")) {
        if (result == null) {
          result = Sets.newHashSet();
        }
        result.addAll(bag.selectElements("*"));
      }
      if (result == null) {
        return Collections.emptySet();
      }
      return Collections.unmodifiableCollection(result);
    } else {
      final Collection<IViewComponent> result = Sets.newHashSet();
      fillViewComponents(result, element);
      return Collections.unmodifiableCollection(result);
    }
  }

  /**
   * There is no page-component branch here. A component outside an IViewComponents bag is walked
   * into, not added.
   */
  private static void fillViewComponents(final Collection<IViewComponent> result, final IMFElement element) {
    if ((element instanceof ILayoutElement) || (element instanceof IEvents) || //
        (element instanceof IVRules)) {
      return;
    } else if (element instanceof IViewComponents) {
      result.addAll(element.selectElements("*"));
    } else if (element instanceof IBag) {
      throw new RuntimeException("Manage this " + IBag.class.getSimpleName() + " : " + element);
    } else {
      for (final IMFElement child : element.selectElements("*")) {
        fillViewComponents(result, child);
      }
    }
  }

  public static Collection<IOperation> getAllOperations(final IMFElement element) {
    if (element instanceof ILayoutElement) {
      return Collections.emptySet();
    }
    final Realm realm = Realm.get(element);
    // Operations are excluded for the IFML and UML realms, while view and page components are
    // excluded for OML and UML.
    if ((realm == Realm.IFML) || (realm == Realm.UML)) {
      return Collections.emptySet();
    } else if ((element instanceof IWebProject) || (element instanceof IWebModel)) {
      Collection<IOperation> result = null;
      for (final IMFElement bag : element.getElementsByQualifiedName("Operations")) {
        if (result == null) {
          result = Sets.newHashSet();
        }
        result.addAll(bag.selectElements("*"));
      }
      if (result == null) {
        return Collections.emptySet();
      }
      return Collections.unmodifiableCollection(result);
    } else {
      final Collection<IOperation> result = Sets.newHashSet();
      fillOperations(result, element);
      return Collections.unmodifiableCollection(result);
    }
  }

  private static void fillOperations(final Collection<IOperation> result, final IMFElement element) {
    if ((element instanceof ILayoutElement) || (element instanceof IEvents) || //
        (element instanceof IVRules)) {
      return;
    } else if (element instanceof IOperations) {
      result.addAll(element.selectElements("*"));
    } else if (element instanceof IBag) {
      throw new RuntimeException("Manage this " + IBag.class.getSimpleName() + " : " + element);
    } else {
      for (final IMFElement child : element.selectElements("*")) {
        fillOperations(result, child);
      }
    }
  }

  /**
   * Check if both source and target are an {@link IAction}; a boundary element
   * source is replaced by its container.
   * 
   * @param sourceModel
   *          the source model
   * @param targetModel
   *          the target model
   * @return true if source and target are actions, false otherwise
   */
  public final static boolean isActionToAction(@Nullable IMFElement sourceModel, @Nullable IMFElement targetModel) {
    // Use the container of a boundary element as source
    if (sourceModel instanceof IBoundaryElement) {
      // A boundary element, for example an event on an action's border, counts as its container.
      // The target is not replaced, and null on either side yields false.
      sourceModel = ((IBoundaryElement) sourceModel).getParentBoundaryElementsContainer();
    }
    // Check if both source and target are an action
    return (sourceModel instanceof IAction && //
        targetModel instanceof IAction);
  }

  /**
   * Tell if given event (referencing a factory public type) is supported or not
   * from given event container.
   * 
   * @param eventsContainer
   * @param eventPublicType
   * @return true if supported, false otherwise
   */
  public static boolean supportEvent(final IEventsContainer<?> eventsContainer,
    final Class<? extends IMFElement> eventPublicType) {
    Preconditions.checkNotNull(eventPublicType);
    Preconditions.checkNotNull(eventsContainer);
    // The container's root must map to a file. If getFile returns null, this line stops with a
    // NullPointerException.
    final IProject project = MFPlugin.getDefault().getFile(eventsContainer.getRootElement()).getProject();
    // Check for data service event
    if (ProjectNatures.hasNature(project, "com.cyderex.ide.DataServiceNature")) {
      if (!DataServiceProject.supportEvent(eventsContainer, eventPublicType)) {
        return false;
      }
    }
    // Check for bpm event
    if (ProjectNatures.hasNature(project, "com.cyderex.bpm.businessmodelingnature")) {
      if (!BusinessProject.supportEvent(eventsContainer, eventPublicType)) {
        return false;
      }
    }
    // Check for mobile event
    if (ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature")) {
      if (!MobileProject.supportEvent(eventsContainer, eventPublicType)) {
        return false;
      }
    }
    // Check for web event
    if (ProjectNatures.hasNature(project, "com.cyderex.ide.WebNature")) {
      if (!WebProject.supportEvent(eventsContainer, eventPublicType)) {
        return false;
      }
    }
    // The order matters: generic system events, screens, toolbars, pages and actions are decided
    // outright here, before any realm or component-type check runs.
    if (IGenericSystemEvent.class == eventPublicType) {
      // Disable generic system event
      return ENABLE_GENERIC_SYSTEM_EVENT;
    } else if (eventsContainer instanceof IScreen) {
      return (IBackEvent.class == eventPublicType);
    } else if (eventsContainer instanceof IToolbar) {
      // Toolbar events
      return (IOnSelectEvent.class == eventPublicType || //
          IBackEvent.class == eventPublicType);
    } else if (eventsContainer instanceof IPage && !((IPage) eventsContainer).isTopLevel()) {
      // Non top-level page
      return false;
    } else if (eventsContainer instanceof IPage) {
      // Top-level pages
      return (IOnSelectEvent.class == eventPublicType);
    } else if (eventsContainer instanceof IAction) {
      // Actions event
      return (ISuccessEvent.class == eventPublicType || //
          IErrorEvent.class == eventPublicType);
    }
    // Realm specific event types (IFML, OML)
    final Realm realm = Realm.get(eventsContainer);
    if (Realm.IFML == realm && !AbstractEventClipboardHandler.IFML_EVENT_PUBLIC_TYPES.contains(eventPublicType)) {
      return false;
    }
    if (Realm.OML == realm && !AbstractEventClipboardHandler.OML_EVENT_PUBLIC_TYPES.contains(eventPublicType)) {
      return false;
    }
    // Page components
    if (eventsContainer instanceof IViewComponent) {
      final IComponentType unitType = (IComponentType) UnitHelper.getTopPluginType(eventsContainer,
          ComponentsProjectType.getSupportedType(project));
      // Check if unit is a content and a navigation flow source
      if (unitType == null || !unitType.isContent() || !unitType.isNavigationFlowSource()) {
        return false;
      } else if (!unitType.isContent()) {
        return false;
      } else {
        // Check generic unit
        if ((IOnLoadEvent.class == eventPublicType || //
            IOnSelectEvent.class == eventPublicType || //
            IOnSubmitEvent.class == eventPublicType)) {
          // Ok
        } else {
          return false;
        }
      }
    } else if (eventsContainer instanceof IOperation) {
      // Operations events
      return false;
    }
    // Check boundary and floating events
    if (eventsContainer instanceof IBoundaryEventsContainer) {
      return AbstractEventClipboardHandler.BOUNDARY_EVENT_PUBLIC_TYPES.contains(eventPublicType);
    } else if (eventsContainer instanceof IFloatingEventsContainer) {
      return AbstractEventClipboardHandler.FLOATING_EVENT_PUBLIC_TYPES.contains(eventPublicType);
    }
    return false;
  }

  /**
   * Gets the {@link IWebProject} used for graph visualization
   */
  public static IWebProject getGraphWebProject(final IWebProject webProject) {
    Preconditions.checkNotNull(webProject);
    final IFile modelFile = MFPlugin.getDefault().getFile(webProject);
    if (modelFile == null) {
      return webProject;
    }
    return webProject;
  }

  /**
   *
   * @param webProject
   * @return the {@link IDefinitionsBag}s of an {@link IWebProject}
   */
  public static List<IDefinitionsBag> getGraphDefinitionsBagList(final IWebProject webProject) {
    final IFile modelFile = MFPlugin.getDefault().getFile(webProject);
    // There are at most two entries: module definitions first, then action definitions.
    final List<IDefinitionsBag> list = Lists.newArrayListWithCapacity(2);
    // Check if is mobile
    if (modelFile == null || //
        (!ProjectNatures.hasNature(modelFile.getProject(), "com.cyderex.ide.MobileNature") && //
         !ProjectNatures.hasNature(modelFile.getProject(), "com.cyderex.ide.DataServiceNature"))) {
      // Add module definitions
      final IDefinitionsBag bag = webProject.getModuleDefinitionsBag();
      if (bag != null) {
        list.add(bag);
      }
    }
    // Add action definitions
    final IDefinitionsBag bag = webProject.getActionDefinitionsBag();
    if (bag != null) {
      list.add(bag);
    }
    return list;
  }

  /**
   * @param webProject
   * @return the {@link ILayoutViewer} of an {@link IWebProject}
   */
  public static ILayoutViewer getGraphLayoutViewer(final IWebProject webProject) {
    // Yields null when no temp:LayoutViewer element exists.
    return (ILayoutViewer) webProject.selectSingleElement("temp:LayoutViewer");
  }

  /**
   * Retrieve the list of ordered {@link ISortableEvent} on specified
   * page, screen or {@link IViewComponent}.
   * 
   * @param sortableEventsReference
   * @return the sortable events, never null
   */
  public final static List<ISortableEvent> getOrderedEventList(final ISortableEventsReference sortableEventsReference,
    final ComponentsProjectType componentsProjectType) {
    // Each call returns a new mutable list, in the order of the container's event list.
    if (sortableEventsReference == null) {
      return Lists.newArrayList();
    } else if (sortableEventsReference instanceof IPage) { // sortable event of a page
      final IPage page = (IPage) sortableEventsReference;
      // Check if is top-level page
      if (!page.isTopLevel()) {
        return Lists.newArrayList();
      }
      // Collect sortable event
      final List<ISortableEvent> result = Lists.newArrayList();
      for (final IBoundaryEvent event : page.getEventList()) {
        if (event instanceof ISortableEvent) {
          result.add((ISortableEvent) event);
        }
      }
      return result;
    } else if (sortableEventsReference instanceof IScreen) { // sortable event of a screen
      final IScreen screen = (IScreen) sortableEventsReference;
      // Collect sortable event
      final List<ISortableEvent> result = Lists.newArrayList();
      for (final IBoundaryEvent event : screen.getEventList()) {
        if (event instanceof ISortableEvent) {
          result.add((ISortableEvent) event);
        }
      }
      return result;
    } else if (sortableEventsReference instanceof IViewComponent) { // sortable event of a view component
      final IViewComponent viewComponent = (IViewComponent) sortableEventsReference;
      final IComponentType unitType = (IComponentType) UnitHelper.getTopPluginType(viewComponent, componentsProjectType);
      // The component type must both place layout components and support layout events; an unknown
      // type yields an empty list.
      if (unitType == null || !unitType.canPlaceLayoutComponent() || //
          !unitType.supportsLayoutEvents()) {
        return Lists.newArrayList();
      }
      // Collect sortable event
      final List<ISortableEvent> result = Lists.newArrayList();
      for (final IBoundaryEvent event : viewComponent.getEventList()) {
        if (event instanceof ISortableEvent) {
          result.add((ISortableEvent) event);
        }
      }
      return result;
    } else {
      // Any other kind of reference throws instead of returning an empty list.
      throw new RuntimeException("Unexpected element " + sortableEventsReference);
    }
  }

  /**
   * Retrieve the list of ordered {@link IPlaceableElement} in specified
   * {@link IPlaceableElementContainer}.
   * 
   * @param placeableElementContainer
   * @return the placeable elements, never null
   */
  public final static List<IPlaceableElement> getPlaceableElementList(final IPlaceableElementContainer placeableElementContainer,
    final ComponentsProjectType componentsProjectType) {
    // Order is pages, alternatives, modules, then view components that can be placed.
    if (placeableElementContainer == null) {
      return Lists.newArrayList();
    } else if (placeableElementContainer instanceof IWebPanel) {
      // Web panel
      final IWebPanel panel = (IWebPanel) placeableElementContainer;
      final List<IPlaceableElement> list = Lists.newArrayList();
      // Get contained page, alternatives and modules
      list.addAll(panel.getPageList());
      list.addAll(panel.getAlternativeList());
      list.addAll(panel.getModuleList());
      // Get viewable view components
      for (final IViewComponent viewComponent : panel.getPluginComponentList()) {
        // Components whose type is unknown or cannot be placed in the layout are left out.
        final IComponentType unitType = (IComponentType) UnitHelper.getTopPluginType(viewComponent, componentsProjectType);
        if (unitType != null && unitType.canPlaceLayoutComponent()) {
          list.add(viewComponent);
        }
      }
      return list;
    } else if (placeableElementContainer instanceof IMobilePanel) {
      // Mobile container
      final IMobilePanel panel = (IMobilePanel) placeableElementContainer;
      final List<IPlaceableElement> list = Lists.newArrayList();
      for (final IViewComponent viewComponent : panel.getPluginComponentList()) {
        final IComponentType unitType = (IComponentType) UnitHelper.getTopPluginType(viewComponent, componentsProjectType);
        if (unitType != null && unitType.canPlaceLayoutComponent()) {
          list.add(viewComponent);
        }
      }
      return list;
    } else {
      throw new RuntimeException("Unexpected element " + placeableElementContainer);
    }
  }

  public final static IHomeViewElementReference computeParentHomeViewElementReference(final IMFElement element) {
    // Only the nearest ICydeRexView is checked. If it is not a reference holder, null is returned
    // even when a higher view would be.
    final IMFElement ownerRefElement = getAncestorOrSelfCydeRexView(element);
    if (ownerRefElement instanceof IHomeViewElementReference) {
      return (IHomeViewElementReference) ownerRefElement;
    } else {
      return null;
    }
  }

  public final static ILoginPanelReference computeParentLoginPanelReference(final IMFElement element) {
    final IMFElement ownerRefElement = getAncestorOrSelfCydeRexView(element);
    if (ownerRefElement instanceof ILoginPanelReference) {
      return (ILoginPanelReference) ownerRefElement;
    } else {
      return null;
    }
  }

  public final static IDefaultElementReference computeParentDefaultElementReference(final IMFElement element) {
    IMFElement ownerRefElement = null;
    // For an input port the reference is owned by the module's parent, not by the module. A port
    // without a module yields null.
    if (element instanceof IInputPort) { // the module container owns the reference
      final IModule module = ((IInputPort) element).getParentModule();
      if (module != null) {
        ownerRefElement = module.getParentElement();
      }
    } else {
      ownerRefElement = element.getParentElement();
      // One events bag level is skipped, so an event's owner is the element holding its events
      // bag.
      if (ownerRefElement instanceof IEvents) {
        ownerRefElement = ownerRefElement.getParentElement();
      }
    }
    if (ownerRefElement instanceof IDefaultElementReference) {
      return (IDefaultElementReference) ownerRefElement;
    } else {
      return null;
    }
  }
}
