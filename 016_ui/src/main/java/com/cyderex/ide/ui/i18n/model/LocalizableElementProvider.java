/*
 * Computes the child nodes of a localization tree, and the parent of a node. Nodes are projects,
 * web projects, model elements or I18N info nodes. Child lists come from a dispatch on the
 * element's model type. Validation-rule children are then appended, and elements belonging to
 * another project are removed. Per-element results are memoized in a caller-owned ChildrenCache,
 * whose labeled-element search recurses back into getChildrenNew with the same cache. Cached lists
 * are never invalidated, so a cache reflects the model as it was when each element was first
 * visited. getChildrenOld and the list-based getLabeledElements build a similar tree without any
 * caching.
 */
package com.cyderex.ide.ui.i18n.model;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.mf.IBag;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.i18n.I18NObjectInfo;
import com.cyderex.commons.mf.ui.i18n.I18NRootNodeInfo;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IAppView;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IContentModuleDefinition;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.ICustomLocationContainer;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.IGenericLandmarkContributor;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IHybridModuleDefinition;
import com.cyderex.ide.model.ILandmarkElementsReference;
import com.cyderex.ide.model.ILayoutComponent;
import com.cyderex.ide.model.ILayoutEventContainer;
import com.cyderex.ide.model.ILayoutLocation;
import com.cyderex.ide.model.IMasterContainer;
import com.cyderex.ide.model.IModulePackage;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IPackage;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IRow;
import com.cyderex.ide.model.IScreen;
import com.cyderex.ide.model.IScreenSet;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.ISubPage;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.IToolbar;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.ISubPluginType;
import com.cyderex.ide.units.core.ITopPluginType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;

/**
 * Holds only static members and a nested cache; the private constructor keeps it from being
 * instantiated.
 */
final class LocalizableElementProvider {
	private LocalizableElementProvider() {}

	/**
	 * Memoizes three lookups per element for the lifetime of one instance: generic landmark
	 * contributors, labeled direct children and full child lists. Maps are keyed by element
	 * equality and entries are never removed, so later model edits are not seen by an existing
	 * cache.
	 */
	public static final class ChildrenCache {
		/**
		 * Keyed by the landmark-element reference passed to getGenericLandmarkContributors; holds
		 * the helper's search result as returned.
		 */
		private final Map<IMFElement, List<IGenericLandmarkContributor>> landmarkMap = Maps.newHashMap();
		/**
		 * Also caches empty lists, so elements with nothing labeled are not searched twice.
		 */
		private final Map<IMFElement, List<IMFElement>> labeledMap = Maps.newHashMap();
		/**
		 * Keyed by any tree node, including I18N info objects and projects; filled only through
		 * putChildren.
		 */
		private final Map<Object, List<Object>> childrenMap = Maps.newHashMap();

		/**
		 * Collects candidate child lists for a panel-like element, grid, row, layout location or
		 * layout component, then keeps those that are labeled or lead to a labeled descendant. The
		 * first matching instanceof branch wins, so an element implementing several of these types
		 * is handled as the earliest one. For any other type the list stays null, which yields an
		 * empty result that is still cached.
		 */
		@Nonnull
		private List<IMFElement> getLabeledElements(IMFElement element, ComponentsProjectType componentsProjectType) {
			// null means not yet computed; an empty cached list is a real answer and is returned
			// as is.
			List<IMFElement> result = labeledMap.get(element);
			if (result != null) {
				return result;
			}
			// Raw list because the branches mix custom locations, events, rows, cells and layout
			// items.
			List list = null;
			if (element instanceof IGenericPanelLike) {
				IGenericPanelLike page = (IGenericPanelLike)element;
				list = Lists.newArrayList();
				// Custom locations are added before layout events, which fixes their order in the
				// tree.
				if (page instanceof ICustomLocationContainer) {
					list.addAll(((ICustomLocationContainer) page).getCustomLocationList());
				}
				if (page instanceof ILayoutEventContainer) {
					list.addAll(((ILayoutEventContainer) page).getLayoutEventList());
				}
			} else if (element instanceof IGrid) {
				IGrid grid = (IGrid)element;
				// The grid's own row list is used directly; fillWithLabeledElements only reads it.
				list = grid.getRowList();
			} else if (element instanceof IRow) {
				IRow row = (IRow)element;
				list = row.getCellList();
			} else if (element instanceof ILayoutLocation) {
				ILayoutLocation loc = (ILayoutLocation)element;
				// Each non-empty sublist is appended in this fixed order: sub pages, layout
				// components, attributes, fields, events, grids. Null or empty sublists are
				// skipped, so an element with none keeps list null.
				for (List<?> temp : new List<?>[] {
						loc.getSubPageList(), loc.getLayoutComponentList(), loc.getLayoutAttributeList(),
						loc.getLayoutFieldList(), loc.getLayoutEventList(), loc.getGridList() }) {
					if (temp != null && !temp.isEmpty()) {
						if (list == null) {
							list = Lists.newArrayList();
						}
						list.addAll(temp);
					}
				}
			} else if (element instanceof ILayoutComponent) {
				ILayoutComponent layoutUnit = (ILayoutComponent)element;
				for (List<?> temp : new List<?>[] {
						layoutUnit.getLayoutAttributeList(), layoutUnit.getLayoutFieldList(), layoutUnit.getLayoutEventList() }) {
					if (temp != null && !temp.isEmpty()) {
						if (list == null) {
							list = Lists.newArrayList();
						}
						list.addAll(temp);
					}
				}
			}
			// false so every qualifying child is kept, not just the first.
			result = fillWithLabeledElements(list, false, componentsProjectType);
			labeledMap.put(element, result);
			return result;
		}

		/**
		 * Returns the elements of list that are labeled themselves or have at least one labeled
		 * element somewhere below them, in list order. Descendants are found through
		 * getChildrenNew, so each inspected element's children are cached as a side effect. With
		 * breakAfterFirstMatch the loop stops at the first hit, turning the call into an existence
		 * test; the nested call uses this because only emptiness matters there. Example: for [A
		 * labeled, B unlabeled with a labeled child, C unlabeled and childless] the result is [A,
		 * B], or [A] when breaking early.
		 */
		@Nonnull
		private List<IMFElement> fillWithLabeledElements(List<?> list, boolean breakAfterFirstMatch,
				ComponentsProjectType componentsProjectType) {
			// Allocated lazily so the no-match case returns a shared empty list.
			List<IMFElement> result = null;
			if (list != null && !list.isEmpty()) {
				for (Object obj : list) {
					// Every entry must be a model element; any other object raises
					// ClassCastException.
					IMFElement e = (IMFElement)obj;
					boolean hasLabels = false;
					if (LocalizableElementProvider.isLabeled(e)) {
						hasLabels = true;
					} else {
						// Recursion ends at elements without children; each nested level asks only
						// whether one labeled element exists.
						List<Object> children = LocalizableElementProvider.getChildrenNew(e, this, componentsProjectType);
						List<IMFElement> labeled = fillWithLabeledElements(children, true, componentsProjectType);
						if (!labeled.isEmpty()) {
							hasLabels = true;
						}
					}
					if (!hasLabels) {
						continue;
					}
					if (result == null) {
						result = Lists.newArrayList();
					}
					result.add(e);
					if (breakAfterFirstMatch) {
						break;
					}
				}
			}
			// Collections.emptyList is immutable, so callers must not add to an empty result.
			if (result == null) {
				result = Collections.emptyList();
			}
			return result;
		}

		/**
		 * Searches landmark contributors for the element once and caches the helper's list; the
		 * second argument is always true here.
		 */
		@Nonnull
		private List<IGenericLandmarkContributor> getGenericLandmarkContributors(ILandmarkElementsReference element) {
			List<IGenericLandmarkContributor> result = landmarkMap.get(element);
			if (result != null) {
				return result;
			}
			result = WebMLElementHelper.searchGenericLandmarkContributors(element, true);
			((Map) landmarkMap).put(element, result);
			return result;
		}

		/**
		 * Returns null when the element has not been cached yet, which getChildrenNew uses as the
		 * miss signal.
		 */
		private List<Object> getChildren(Object element) {
			return childrenMap.get(element);
		}

		private void putChildren(Object element, List<Object> children) {
			Preconditions.checkNotNull(element);
			Preconditions.checkNotNull(children);
			// A null key or list throws NullPointerException, and a key already present throws
			// IllegalArgumentException, so each element is stored exactly once.
			Preconditions.checkArgument(!childrenMap.containsKey(element));
			childrenMap.put(element, children);
		}
	}

	/**
	 * Public entry point: returns the element's children as a fresh array, empty when there are
	 * none. The array is a copy, so callers may change it without touching the cached list.
	 */
	public static Object[] getChildren(Object element, ChildrenCache childrenCache,
			ComponentsProjectType componentsProjectType) {
		try {
			List<Object> list = getChildrenNew(element, childrenCache, componentsProjectType);
			Object[] children;
			if (list != null && !list.isEmpty()) {
				children = list.toArray();
			} else {
				children = new Object[0];
			}
			return children;
		} catch (Throwable e) {
			// Throwables.propagate rethrows unchecked exceptions and errors unchanged and wraps
			// checked ones in a RuntimeException, so callers see only unchecked failures.
			throw Throwables.propagate(e);
		}
	}

	/**
	 * Cache-first lookup: a hit returns the stored list itself, and a miss computes the list and
	 * stores it before returning. Callers receiving the list share it with the cache, so modifying
	 * it would change later answers.
	 */
	private static List<Object> getChildrenNew(Object element, ChildrenCache childrenCache,
			ComponentsProjectType componentsProjectType) {
		List<Object> result = childrenCache.getChildren(element);
		if (result != null) {
			return result;
		}
		// The list is fully computed before it is stored, so nested lookups made during the
		// computation see no entry for this element yet.
		result = doGetChildrenNew(element, childrenCache, componentsProjectType);
		childrenCache.putChildren(element, result);
		return result;
	}

	/**
	 * Dispatches on the element's runtime type, with the first matching branch winning, and
	 * appends child lists in a fixed order that becomes the display order. Afterwards every model
	 * element gets its VRules children appended, even one matching no branch. Children that belong
	 * to another project are then removed in place. Returns a new, mutable list, possibly empty.
	 */
	private static List<Object> doGetChildrenNew(Object element, ChildrenCache childrenCache,
			ComponentsProjectType componentsProjectType) {
		List<Object> children = Lists.newArrayList();
		if (element instanceof IWebProject) {
			IWebProject webProject = (IWebProject)element;
			children.add(webProject.getDomainModel());
			children.add(webProject.getWebModel());
		} else if (element instanceof IProject) {
			IProject project = (IProject)element;
			// Fails with IllegalStateException unless the project has at least one of the four
			// listed natures.
			Preconditions
					.checkState(ProjectNatures.hasNature(project, "com.cyderex.ide.EnterpriseNature")
							|| ProjectNatures.hasNature(project, "com.cyderex.ide.DataModelNature")
							|| ProjectNatures.hasNature(project, "com.cyderex.ide.WebModelNature")
							|| ProjectNatures.hasNature(project, "com.cyderex.ide.ModuleNature"));
			// Loads or creates the model root from the project's Model.wr file; the root must be a
			// web project, otherwise the cast throws ClassCastException.
			IMFRootElement rootElement = MFPlugin.getModelOrCreate(project.getFile("Model.wr"), "webml");
			IWebProject webProjectRoot = (IWebProject)rootElement;
			// The project contributes the web project's children directly, so the model root never
			// appears as a node; the web project's own entry is cached too.
			children.addAll(getChildrenNew(webProjectRoot, childrenCache, componentsProjectType));
		} else if (element instanceof IDomainModel) {
			IDomainModel dataModel = (IDomainModel)element;
			children.addAll(dataModel.getPackageList());
			children.addAll(dataModel.getDomainClassList());
			children.addAll(dataModel.getSubTypeList());
		} else if (element instanceof IPackage) {
			IPackage _package = (IPackage)element;
			children.addAll(_package.getPackageList());
			children.addAll(_package.getDomainClassList());
		} else if (element instanceof IDomainClass) {
			IDomainClass entity = (IDomainClass)element;
			children.addAll(entity.getAttributeList());
		} else if (element instanceof IWebModel) {
			IWebModel webModel = (IWebModel)element;
			children.addAll(webModel.getSiteViewList());
			// The app view is optional; only a non-null one is added, after all site views.
			IAppView appView = webModel.getAppView();
			if (appView != null) {
				children.add(appView);
			}
			for (IModuleView moduleView : webModel.getModuleViewList()) {
				// A module view whose @id equals this literal is left out of the tree; all others
				// are kept in model order.
				if ("tlads0".equals(moduleView.valueOf("@id"))) {
					continue;
				}
				children.add(moduleView);
			}
		} else if (element instanceof ISiteView) {
			ISiteView sv = (ISiteView)element;
			children.addAll(sv.getAreaList());
			children.addAll(sv.getPageList());
			children.addAll(sv.getMasterContainerList());
			// Landmark contributors come from the cache, so the same site view is searched only
			// once per cache.
			children.addAll(childrenCache.getGenericLandmarkContributors(sv));
		} else if (element instanceof IAppView) {
			IAppView av = (IAppView)element;
			children.addAll(av.getScreenSetList());
			children.addAll(av.getScreenList());
			children.addAll(av.getToolbarList());
		} else if (element instanceof IScreenSet) {
			IScreenSet screenSet = (IScreenSet)element;
			children.addAll(screenSet.getScreenSetList());
			children.addAll(screenSet.getScreenList());
			children.addAll(screenSet.getToolbarList());
		} else if (element instanceof IScreen) {
			IScreen screen = (IScreen)element;
			children.addAll(screen.getToolbarList());
			// Placeable elements depend on componentsProjectType, which is why that value is
			// passed through every call.
			children.addAll(WebModelHelper.getPlaceableElementList(screen, componentsProjectType));
			children.addAll(screen.getBoundaryElementList());
			// Only custom locations and layout events that are labeled or lead to labels are
			// shown; grids are added unfiltered after them.
			children.addAll(childrenCache.getLabeledElements(screen, componentsProjectType));
			children.addAll(screen.getGridList());
		} else if (element instanceof IToolbar) {
			IToolbar toolbar = (IToolbar)element;
			children.addAll(WebModelHelper.getPlaceableElementList(toolbar, componentsProjectType));
			children.addAll(toolbar.getBoundaryElementList());
			children.addAll(childrenCache.getLabeledElements(toolbar, componentsProjectType));
		} else if (element instanceof IModuleView) {
			IModuleView moduleView = (IModuleView)element;
			children.addAll(moduleView.getModulePackageList());
			children.addAll(moduleView.getContentModuleDefinitionList());
			children.addAll(moduleView.getHybridModuleDefinitionList());
		} else if (element instanceof IModulePackage) {
			IModulePackage modulePackage = (IModulePackage)element;
			children.addAll(modulePackage.getModulePackageList());
			children.addAll(modulePackage.getContentModuleDefinitionList());
			children.addAll(modulePackage.getHybridModuleDefinitionList());
		} else if (element instanceof IContentModuleDefinition) {
			IContentModuleDefinition contentModuleDefinition = (IContentModuleDefinition)element;
			children.addAll(WebModelHelper.getPlaceableElementList(contentModuleDefinition, componentsProjectType));
			children.addAll(contentModuleDefinition.getGridList());
		} else if (element instanceof IHybridModuleDefinition) {
			IHybridModuleDefinition hybridModuleDefinition = (IHybridModuleDefinition)element;
			children.addAll(hybridModuleDefinition.getPageList());
			children.addAll(hybridModuleDefinition.getAreaList());
			children.addAll(hybridModuleDefinition.getMasterContainerList());
			children.addAll(childrenCache.getGenericLandmarkContributors(hybridModuleDefinition));
		} else if (element instanceof IArea) {
			IArea area = (IArea)element;
			children.addAll(area.getAreaList());
			children.addAll(area.getPageList());
			children.addAll(area.getMasterContainerList());
			children.addAll(childrenCache.getGenericLandmarkContributors(area));
		} else if (element instanceof IPage) {
			IPage page = (IPage)element;
			children.addAll(WebModelHelper.getPlaceableElementList(page, componentsProjectType));
			children.addAll(page.getBoundaryElementList());
			children.addAll(childrenCache.getLabeledElements(page, componentsProjectType));
			children.addAll(page.getGridList());
		} else if (element instanceof IAlternative) {
			IAlternative alt = (IAlternative)element;
			children.addAll(alt.getPageList());
		} else if (element instanceof IMasterContainer) {
			IMasterContainer masterContainer = (IMasterContainer)element;
			children.addAll(WebModelHelper.getPlaceableElementList(masterContainer, componentsProjectType));
			children.addAll(childrenCache.getLabeledElements(masterContainer, componentsProjectType));
		} else if (element instanceof IViewComponent) {
			IViewComponent viewComponent = (IViewComponent)element;
			for (ISubUnit subUnit : viewComponent.getSubUnitList()) {
				// A sub unit is shown only if it or a nested sub unit has validation rules or an
				// I18N-relevant type.
				if (hasLocalizableChildren(subUnit, componentsProjectType)) {
					children.add(subUnit);
				}
			}
			children.addAll(viewComponent.getBoundaryElementList());
		} else if (element instanceof ISubUnit) {
			ISubUnit subUnit = (ISubUnit)element;
			for (ISubUnit subSubUnit : subUnit.getSubUnitList()) {
				if (hasLocalizableChildren(subSubUnit, componentsProjectType)) {
					children.add(subSubUnit);
				}
			}
		} else if (element instanceof IGrid) {
			children.addAll(childrenCache.getLabeledElements((IGrid)element, componentsProjectType));
		} else if (element instanceof IRow) {
			IRow row = (IRow)element;
			children.addAll(childrenCache.fillWithLabeledElements(
					childrenCache.getLabeledElements(row, componentsProjectType), false, componentsProjectType));
		} else if (element instanceof ILayoutLocation) {
			ILayoutLocation layoutLocation = (ILayoutLocation)element;
			children.addAll(childrenCache.getLabeledElements(layoutLocation, componentsProjectType));
		} else if (element instanceof ISubPage) {
			ISubPage page = (ISubPage)element;
			children.addAll(page.getGridList());
		} else if (element instanceof ILayoutComponent) {
			ILayoutComponent layoutUnit = (ILayoutComponent)element;
			children.addAll(childrenCache.getLabeledElements(layoutUnit, componentsProjectType));
		} else if (element instanceof I18NObjectInfo) {
			// An info node's children are its own list; a null list adds nothing.
			List<I18NObjectInfo> infoChildren = ((I18NObjectInfo)element).getChildren();
			if (infoChildren != null) {
				children.addAll(infoChildren);
			}
		} else if (element instanceof I18NRootNodeInfo) {
			List<I18NObjectInfo> infoChildren = ((I18NRootNodeInfo)element).getChildren();
			if (infoChildren != null) {
				children.addAll(infoChildren);
			}
		}
		if (element instanceof IMFElement) {
			// Validation rules are the elements under a VRules child, added last so they follow
			// the type-specific children.
			children.addAll(((IMFElement)element).selectElements("VRules/*"));
		}
		if (children == null || children.isEmpty()) {
			return children;
		}
		Iterator<Object> i = children.iterator();
		while (i.hasNext()) {
			Object child = i.next();
			// Only model elements are checked; I18N info objects and other values always stay.
			if (child instanceof IMFElement && EnterpriseCore.belongsToOtherProject((IMFElement)child)) {
				i.remove();
			}
		}
		return children;
	}

	/**
	 * Builds a child array with a similar dispatch but no cache. Landmark searches run on every
	 * call, and labeled filtering goes through the list-based getLabeledElements, which calls back
	 * into this method. Content module definitions, pages and master containers also list
	 * alternatives and nested pages. Plugin components appear only when their top plugin type is a
	 * component type that can place a layout component. Returns a new array, with the same removal
	 * of other-project children as getChildrenNew.
	 */
	@SuppressWarnings("unused")
	private static Object[] getChildrenOld(Object element, ComponentsProjectType componentsProjectType) {
		List<Object> children = new ArrayList<>();
		if (element instanceof IWebProject) {
			IWebProject webProject = (IWebProject)element;
			children.add(webProject.getDomainModel());
			children.add(webProject.getWebModel());
		} else if (element instanceof IProject) {
			IProject project = (IProject)element;
			Preconditions
					.checkState(ProjectNatures.hasNature(project, "com.cyderex.ide.EnterpriseNature")
							|| ProjectNatures.hasNature(project, "com.cyderex.ide.DataModelNature")
							|| ProjectNatures.hasNature(project, "com.cyderex.ide.WebModelNature")
							|| ProjectNatures.hasNature(project, "com.cyderex.ide.ModuleNature"));
			IMFRootElement rootElement = MFPlugin.getModelOrCreate(project.getFile("Model.wr"), "webml");
			IWebProject webProjectRoot = (IWebProject)rootElement;
			// Recurses on the loaded web project, so the result is its domain and web models plus
			// any validation rules.
			children.addAll(Arrays.asList(getChildrenOld(webProjectRoot, componentsProjectType)));
		} else if (element instanceof IDomainModel) {
			IDomainModel dataModel = (IDomainModel)element;
			children.addAll(dataModel.getPackageList());
			children.addAll(dataModel.getDomainClassList());
			children.addAll(dataModel.getSubTypeList());
		} else if (element instanceof IPackage) {
			IPackage _package = (IPackage)element;
			children.addAll(_package.getPackageList());
			children.addAll(_package.getDomainClassList());
		} else if (element instanceof IDomainClass) {
			IDomainClass entity = (IDomainClass)element;
			children.addAll(entity.getAttributeList());
		} else if (element instanceof IWebModel) {
			IWebModel webModel = (IWebModel)element;
			children.addAll(webModel.getSiteViewList());
			IAppView appView = webModel.getAppView();
			if (appView != null) {
				children.add(appView);
			}
			// Every module view is listed here, with no @id exclusion.
			children.addAll(webModel.getModuleViewList());
		} else if (element instanceof ISiteView) {
			ISiteView sv = (ISiteView)element;
			children.addAll(sv.getAreaList());
			children.addAll(sv.getPageList());
			children.addAll(sv.getMasterContainerList());
			children.addAll(WebMLElementHelper.searchGenericLandmarkContributors(sv, Boolean.valueOf(true)));
		} else if (element instanceof IAppView) {
			IAppView av = (IAppView)element;
			children.addAll(av.getScreenSetList());
			children.addAll(av.getScreenList());
			children.addAll(av.getToolbarList());
		} else if (element instanceof IModuleView) {
			IModuleView moduleView = (IModuleView)element;
			children.addAll(moduleView.getModulePackageList());
			children.addAll(moduleView.getContentModuleDefinitionList());
			children.addAll(moduleView.getHybridModuleDefinitionList());
		} else if (element instanceof IModulePackage) {
			IModulePackage modulePackage = (IModulePackage)element;
			children.addAll(modulePackage.getModulePackageList());
			children.addAll(modulePackage.getContentModuleDefinitionList());
			children.addAll(modulePackage.getHybridModuleDefinitionList());
		} else if (element instanceof IContentModuleDefinition) {
			IContentModuleDefinition contentModuleDefinition = (IContentModuleDefinition)element;
			children.addAll(contentModuleDefinition.getAlternativeList());
			children.addAll(contentModuleDefinition.getPageList());
			for (IViewComponent viewComponent : contentModuleDefinition.getPluginComponentList()) {
				ITopPluginType<?, ?, ?> unitType = UnitHelper.getTopPluginType(viewComponent, componentsProjectType);
				// unitType may be null or another kind of plugin type; both fail the instanceof
				// and the component is skipped.
				if (unitType instanceof IComponentType && ((IComponentType)unitType).canPlaceLayoutComponent()) {
					children.add(viewComponent);
				}
			}
			children.addAll(contentModuleDefinition.getGridList());
		} else if (element instanceof IHybridModuleDefinition) {
			IHybridModuleDefinition hybridModuleDefinition = (IHybridModuleDefinition)element;
			children.addAll(hybridModuleDefinition.getPageList());
			children.addAll(hybridModuleDefinition.getAreaList());
			children.addAll(hybridModuleDefinition.getMasterContainerList());
			children.addAll(WebMLElementHelper.searchGenericLandmarkContributors(hybridModuleDefinition,
					Boolean.valueOf(true)));
		} else if (element instanceof IArea) {
			IArea area = (IArea)element;
			children.addAll(area.getAreaList());
			children.addAll(area.getPageList());
			children.addAll(area.getMasterContainerList());
			children.addAll(WebMLElementHelper.searchGenericLandmarkContributors(area, Boolean.valueOf(true)));
		} else if (element instanceof IScreenSet) {
			IScreenSet screenSet = (IScreenSet)element;
			children.addAll(screenSet.getToolbarList());
			children.addAll(screenSet.getScreenSetList());
			children.addAll(screenSet.getScreenList());
		} else if (element instanceof IScreen) {
			IScreen screen = (IScreen)element;
			children.addAll(screen.getToolbarList());
			for (IViewComponent viewComponent : screen.getPluginComponentList()) {
				ITopPluginType<?, ?, ?> unitType = UnitHelper.getTopPluginType(viewComponent, componentsProjectType);
				if (unitType instanceof IComponentType && ((IComponentType)unitType).canPlaceLayoutComponent()) {
					children.add(viewComponent);
				}
			}
			children.addAll(screen.getBoundaryElementList());
			children.addAll(getLabeledElements(screen.getCustomLocationList(), componentsProjectType));
			children.addAll(screen.getGridList());
			children.addAll(getLabeledElements(screen.getLayoutEventList(), componentsProjectType));
		} else if (element instanceof IToolbar) {
			IToolbar toolbar = (IToolbar)element;
			for (IViewComponent viewComponent : toolbar.getPluginComponentList()) {
				ITopPluginType<?, ?, ?> unitType = UnitHelper.getTopPluginType(viewComponent, componentsProjectType);
				if (unitType instanceof IComponentType && ((IComponentType)unitType).canPlaceLayoutComponent()) {
					children.add(viewComponent);
				}
			}
			children.addAll(toolbar.getBoundaryElementList());
			children.addAll(getLabeledElements(toolbar.getCustomLocationList(), componentsProjectType));
		} else if (element instanceof IPage) {
			IPage page = (IPage)element;
			children.addAll(page.getAlternativeList());
			children.addAll(page.getPageList());
			for (IViewComponent viewComponent : page.getPluginComponentList()) {
				ITopPluginType<?, ?, ?> unitType = UnitHelper.getTopPluginType(viewComponent, componentsProjectType);
				if (unitType instanceof IComponentType && ((IComponentType)unitType).canPlaceLayoutComponent()) {
					children.add(viewComponent);
				}
			}
			children.addAll(page.getBoundaryElementList());
			children.addAll(getLabeledElements(page.getCustomLocationList(), componentsProjectType));
			children.addAll(page.getGridList());
			children.addAll(getLabeledElements(page.getLayoutEventList(), componentsProjectType));
		} else if (element instanceof IAlternative) {
			IAlternative alt = (IAlternative)element;
			children.addAll(alt.getPageList());
		} else if (element instanceof IMasterContainer) {
			IMasterContainer page = (IMasterContainer)element;
			children.addAll(page.getAlternativeList());
			children.addAll(page.getPageList());
			for (IViewComponent viewComponent : page.getPluginComponentList()) {
				ITopPluginType<?, ?, ?> unitType = UnitHelper.getTopPluginType(viewComponent, componentsProjectType);
				if (unitType instanceof IComponentType && ((IComponentType)unitType).canPlaceLayoutComponent()) {
					children.add(viewComponent);
				}
			}
			children.addAll(getLabeledElements(page.getCustomLocationList(), componentsProjectType));
		} else if (element instanceof IViewComponent) {
			IViewComponent viewComponent = (IViewComponent)element;
			for (ISubUnit subUnit : viewComponent.getSubUnitList()) {
				if (hasLocalizableChildren(subUnit, componentsProjectType)) {
					children.add(subUnit);
				}
			}
			children.addAll(viewComponent.getBoundaryElementList());
		} else if (element instanceof ISubUnit) {
			ISubUnit subUnit = (ISubUnit)element;
			for (ISubUnit subSubUnit : subUnit.getSubUnitList()) {
				if (hasLocalizableChildren(subSubUnit, componentsProjectType)) {
					children.add(subSubUnit);
				}
			}
		} else if (element instanceof IGrid) {
			// Rows are selected by the layout:Row element path rather than a typed row list.
			List<?> rows = ((IGrid)element).selectElements("layout:Row");
			children.addAll(getLabeledElements(rows, componentsProjectType));
		} else if (element instanceof IRow) {
			IRow row = (IRow)element;
			children.addAll(getLabeledElements(getLabeledElements(row.getCellList(), componentsProjectType),
					componentsProjectType));
		} else if (element instanceof ICell) {
			ICell cell = (ICell)element;
			// Each layout list of the cell is filtered separately, so the order is sub pages,
			// layout components, attributes, fields, events, grids.
			children.addAll(getLabeledElements(cell.getSubPageList(), componentsProjectType));
			children.addAll(getLabeledElements(cell.getLayoutComponentList(), componentsProjectType));
			children.addAll(getLabeledElements(cell.getLayoutAttributeList(), componentsProjectType));
			children.addAll(getLabeledElements(cell.getLayoutFieldList(), componentsProjectType));
			children.addAll(getLabeledElements(cell.getLayoutEventList(), componentsProjectType));
			children.addAll(getLabeledElements(cell.getGridList(), componentsProjectType));
		} else if (element instanceof ISubPage) {
			ISubPage page = (ISubPage)element;
			children.addAll(page.getGridList());
		} else if (element instanceof ILayoutComponent) {
			ILayoutComponent layoutUnit = (ILayoutComponent)element;
			children.addAll(getLabeledElements(layoutUnit.getLayoutAttributeList(), componentsProjectType));
			children.addAll(getLabeledElements(layoutUnit.getLayoutFieldList(), componentsProjectType));
			children.addAll(getLabeledElements(layoutUnit.getLayoutEventList(), componentsProjectType));
		} else if (element instanceof ICustomLocation) {
			ICustomLocation cell = (ICustomLocation)element;
			children.addAll(getLabeledElements(cell.getSubPageList(), componentsProjectType));
			children.addAll(getLabeledElements(cell.getLayoutComponentList(), componentsProjectType));
			children.addAll(getLabeledElements(cell.getLayoutAttributeList(), componentsProjectType));
			children.addAll(getLabeledElements(cell.getLayoutFieldList(), componentsProjectType));
			children.addAll(getLabeledElements(cell.getLayoutEventList(), componentsProjectType));
			children.addAll(getLabeledElements(cell.getGridList(), componentsProjectType));
		} else if (element instanceof I18NObjectInfo) {
			List<I18NObjectInfo> infoChildren = ((I18NObjectInfo)element).getChildren();
			if (infoChildren != null) {
				children.addAll(infoChildren);
			}
		} else if (element instanceof I18NRootNodeInfo) {
			List<I18NObjectInfo> infoChildren = ((I18NRootNodeInfo)element).getChildren();
			if (infoChildren != null) {
				children.addAll(infoChildren);
			}
		}
		if (element instanceof IMFElement) {
			children.addAll(((IMFElement)element).selectElements("VRules/*"));
		}
		// Removal goes through the iterator, which drops entries from the ArrayList during
		// traversal without a ConcurrentModificationException.
		Iterator<Object> i = children.iterator();
		while (i.hasNext()) {
			Object child = i.next();
			if (child instanceof IMFElement && EnterpriseCore.belongsToOtherProject((IMFElement)child)) {
				i.remove();
			}
		}
		return children.toArray();
	}

	/**
	 * Returns the tree parent: an info node's stored parent, or a model element's parent with one
	 * IBag level skipped, so bag containers never appear as nodes. Only one bag is skipped: if the
	 * bag's parent is also a bag, that bag is returned. Any other object yields null.
	 */
	public static Object getParent(Object element) {
		if (element instanceof I18NObjectInfo) {
			return ((I18NObjectInfo)element).parent;
		}
		if (element instanceof IMFElement) {
			IMFElement parent = ((IMFElement)element).getParentElement();
			if (parent instanceof IBag) {
				return parent.getParentElement();
			}
			return parent;
		}
		return null;
	}

	/**
	 * Returns the elements of elemList that are labeled or have a labeled descendant, found by
	 * recursively computing children through getChildrenOld. Unlike fillWithLabeledElements it
	 * never stops early and caches nothing, so the labeled subtree under each unlabeled element is
	 * rebuilt on every call. Example: [A labeled, B with a child C whose attribute is "x.y"]
	 * returns [A, B]. Every entry must be a model element, or the cast fails.
	 */
	private static List<Object> getLabeledElements(List<?> elemList, ComponentsProjectType componentsProjectType) {
		List<Object> children = new ArrayList<>();
		for (Object element : elemList) {
			if (isLabeled((IMFElement)element)) {
				children.add(element);
				continue;
			}
			Object[] objs = getChildrenOld(element, componentsProjectType);
			List<?> subList = Arrays.asList(objs);
			List<Object> res = getLabeledElements(subList, componentsProjectType);
			if (!res.isEmpty()) {
				children.add(element);
			}
		}
		return children;
	}

	/**
	 * True when the sub unit has any VRules child, or has a resolved sub-component type that does
	 * not ignore I18N, or has a nested sub unit that passes the same test, checked depth first.
	 * Returns false only after every nested sub unit has been checked.
	 */
	private static boolean hasLocalizableChildren(ISubUnit subUnit, ComponentsProjectType componentsProjectType) {
		if (subUnit.selectSingleElement("VRules/*") != null) {
			return true;
		}
		// A null type passes the cast and falls through to the nested check; a non-null type that
		// is not an ISubPluginType throws ClassCastException.
		ISubPluginType type = (ISubPluginType)UnitHelper.getSubComponentType(subUnit, componentsProjectType);
		if (type != null && !type.ignoreI18N()) {
			return true;
		}
		Iterator<ISubUnit> iterator = subUnit.getSubUnitList().iterator();
		while (iterator.hasNext()) {
			ISubUnit child = iterator.next();
			if (hasLocalizableChildren(child, componentsProjectType)) {
				return true;
			}
		}
		return false;
	}

	private static final boolean isLabeled(IMFElement e) {
		if (Strings.isNullOrEmpty(e.valueOf("@label")) && !StringUtils.containsAny(e.valueOf("@attribute"), ".(")) {
			return false;
		}
		return true;
	}
}
