/*
 * Builds, for one page-like model element, a parallel tree of grid items (grids, cells, custom
 * locations, sub-page containers and plain layout items), each keyed by its model element. The
 * constructor does all the work eagerly: it builds the container's own grid, then its custom
 * locations, and adds locations inherited from an ancestor master container or from effective
 * mobile toolbars. While building, it records each element's children, the reference ids of placed
 * items, the empty cells and locations, and the grids grouped by owning page id. Callers then
 * query that state through getGridItem, getChildren, getFirstFreeLocation and isValidHierarchy.
 * Static helpers compute ordered custom-location names, walk model ancestors and collect top-level
 * pages.
 */
package com.cyderex.ide.core.grid;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.WRContext;
import com.cyderex.ide.core.WRCorePlugin;
import com.cyderex.ide.core.grid.grsys.converter.GridType;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IAppView;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IContentModuleDefinition;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.ICustomLocationContainer;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IGridContainer;
import com.cyderex.ide.model.IHybridModuleDefinition;
import com.cyderex.ide.model.IInteractionFlowElement;
import com.cyderex.ide.model.ILayoutComponentPart;
import com.cyderex.ide.model.ILayoutEvent;
import com.cyderex.ide.model.ILayoutInteractor;
import com.cyderex.ide.model.ILayoutItem;
import com.cyderex.ide.model.ILayoutLocation;
import com.cyderex.ide.model.IMasterContainer;
import com.cyderex.ide.model.IModule;
import com.cyderex.ide.model.IModuleContainer;
import com.cyderex.ide.model.IModuleDefinition;
import com.cyderex.ide.model.IModulePackage;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IPanel;
import com.cyderex.ide.model.IRow;
import com.cyderex.ide.model.IScreen;
import com.cyderex.ide.model.IScreenSet;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.ISubPage;
import com.cyderex.ide.model.IToolbar;
import com.cyderex.ide.model.IViewComponents;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.model.query.AbstractLayoutModelExplorer;
import com.cyderex.model.query.Explorer;
import com.cyderex.model.query.cache.CacheInitializationException;
import com.cyderex.model.query.layout.LocationInfo;
import com.cyderex.model.query.mobile.MobileExplorer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class GridHelper {

	/**
	 * Model element to its grid counterpart, filled by createGrid, createCell,
	 * createCustomLocation, createGridBaseItem and createGridContainer; getGridItem reads it.
	 */
	private final Map<IWebMLElement, GridItem> gridElements = Maps.newHashMap();
	/**
	 * Model element to its ordered child model elements; getChildren turns a missing key into an
	 * empty list.
	 */
	private final Map<IWebMLElement, List<? extends IWebMLElement>> childrens = Maps.newHashMap();
	/**
	 * Reference values of placed items: component parts are stored as "ref#mode", and sub-pages as
	 * their page attribute with no suffix.
	 */
	private final Set<String> visibleIds = Sets.newHashSet();
	/**
	 * Cells and custom locations that had no layout items, in creation order; inherited custom
	 * locations are never added here.
	 */
	private final List<ILayoutLocation> freeLocations = Lists.newArrayList();
	/**
	 * Grids keyed by the id of their closest owning page, or by the referenced page id when the
	 * owner is a sub-page; getFirstFreeLocations uses it to find a page's cells.
	 */
	private final Map<String, List<IGrid>> gridsByPageId = Maps.newHashMap();
	public final IGenericPanelLike genericPageLike;
	/**
	 * Set on the first call to evaluate and reused afterwards.
	 */
	private Predicate<IMFElement> childEvaluator;
	
	public interface GridHelperProvider {
		public GridHelper getGridHelper();
	}
	
	/**
	 * Throws NullPointerException for a null container; field assignment happens first, but
	 * nothing else runs before the check.
	 */
	public GridHelper(IGenericPanelLike genericPageLike) {
		long t = System.currentTimeMillis();
		try {
			this.genericPageLike = genericPageLike;
			Preconditions.checkNotNull(genericPageLike);
			// Only grid containers contribute a top-level grid; for other containers no Grid is
			// built here.
			IGrid modelGrid = genericPageLike instanceof IGridContainer ? ((IGridContainer) genericPageLike).getGrid()
					: null;
			List<IWebMLElement> children = Lists.newArrayList();
			// evaluate is false for null, so a container without a grid simply gets no grid child.
			if (evaluate(modelGrid)) {
				createGrid(modelGrid);
				children.add(modelGrid);
			}
			// Custom locations are processed only when a ViewComponents child exists; without it
			// the root's children hold at most the grid.
			IViewComponents customLocationGroup = (IViewComponents) genericPageLike.selectSingleElement("ViewComponents");
			if (customLocationGroup != null) {
				children.add(customLocationGroup);
				// Given the parameter type, this branch is taken for every container that is not a
				// master container.
				if (genericPageLike instanceof IGenericPanelLike && !(genericPageLike instanceof IMasterContainer)) {
					// create page positions
					List<ICustomLocation> locations;
					Set<String> pageLocationNames;
					// Locations whose names the layout explorer reports for this page are created
					// as valid; the others are kept but marked invalid.
					if (genericPageLike instanceof ICustomLocationContainer) {
						locations = ((ICustomLocationContainer) genericPageLike).getCustomLocationList();
						pageLocationNames = Sets.newHashSet(getOrderedCustomLocationNames((ICustomLocationContainer) genericPageLike));
					} else {
						locations = Lists.newArrayList();
						pageLocationNames = Sets.newHashSet();
					}
					// create master positions
					List<ICustomLocation> masterLocations = Collections.emptyList();
					Set<String> masterLocationNames = Sets.newHashSet();
					// Pages inherit master locations unless the ignoreMasterContainer attribute is
					// exactly "true".
					if (genericPageLike instanceof IPage && !genericPageLike.valueOf("@ignoreMasterContainer").equals("true")) {
						IMasterContainer masterContainer = getClosestAncestorMasterContainer((IPage)genericPageLike);
						if (masterContainer != null) {
							masterLocations = masterContainer.getCustomLocationList();				
						}
						// Collected so the page's own locations with the same name can be flagged
						// as overriding a master location.
						for (ICustomLocation masterLocation : masterLocations) {
							masterLocationNames.add(masterLocation.valueOf("@name"));
						}
					} else if (genericPageLike instanceof IScreen || genericPageLike instanceof IToolbar) {
						masterLocations = Lists.newArrayList();
						IMFRootElement rootElement = genericPageLike.getRootElement();
						if (rootElement != null) {
							MobileExplorer explorer = new WRContext(rootElement).getMobileExplorer().get();
							for (Element toolbarElement : explorer.mobileModel().getEffectiveToolbars(((MFElement)genericPageLike).getDOMElement())) {
								// Each effective toolbar is mapped back to its model element by
								// id; the container itself is skipped so it does not inherit its
								// own locations.
								ICustomLocationContainer clc = (ICustomLocationContainer)rootElement.getElementById(toolbarElement.attributeValue("id"));
								if (clc == genericPageLike) {
									// skip the current toolbar itself
									continue;
								}
								List<ICustomLocation> customLocations = clc.getCustomLocationList();
								// Locations that GridType reports as useless are dropped before
								// being inherited or used as names.
								Iterator<ICustomLocation> i = customLocations.iterator();
								while (i.hasNext()) {
									ICustomLocation cl = i.next();
									if (GridType.isUselessCustomLocation(cl)) {
										i.remove();
									}
								}
								masterLocations.addAll(customLocations);
								for (ICustomLocation masterLocation : customLocations) {
									masterLocationNames.add(masterLocation.valueOf("@name"));
								}
							}
						}
					}
		
					List<IWebMLElement> customLocationGroupChildren = new ArrayList<>();			
		
					Set<String> usedNames = new HashSet<>();
					// The page's own locations are never marked inherited, so the empty ones can
					// become free locations.
					for (ICustomLocation customLocation : locations) {
						if (!evaluate(customLocation)) {
							continue;
						}
						String name = customLocation.valueOf("@name");
						usedNames.add(name);
						createCustomLocation(customLocation, pageLocationNames.contains(name), false, masterLocationNames.contains(name));
						customLocationGroupChildren.add(customLocation);
					}
		
					// An inherited location is added only when the page reports its name. For
					// example, a master with "header" and "footer" and a page reporting only
					// "header" yields just the inherited "header". If the page also has its own
					// "header", both entries appear, and the page's one is flagged overridden.
					for (ICustomLocation customLocation : masterLocations) {
						if (!evaluate(customLocation)) {
							continue;
						}
						String name = customLocation.valueOf("@name");
						if (pageLocationNames.contains(name)) {
							createCustomLocation(customLocation, true, true, false);
							customLocationGroupChildren.add(customLocation);
						}
					}
					// The group's children list the page's own accepted locations first, then the
					// inherited ones.
					childrens.put(customLocationGroup, customLocationGroupChildren);
				} else if(genericPageLike instanceof IMasterContainer) {
					// A master container lists only its own locations: never inherited and never
					// overridden, with validity taken from its ordered names.
					IMasterContainer masterContainer = (IMasterContainer)genericPageLike;
					List<ICustomLocation> locations = masterContainer.getCustomLocationList();
					Set<String> locationNames = new HashSet<>(getOrderedCustomLocationNames(masterContainer));
					
					List<IWebMLElement> customLocationGroupChildren = new ArrayList<>();			
					for (ICustomLocation customLocation : locations) {
						if (!evaluate(customLocation)) {
							continue;
						}
						String name = customLocation.valueOf("@name");
						createCustomLocation(customLocation, locationNames.contains(name), false, false);
						customLocationGroupChildren.add(customLocation);
					}					
					childrens.put(customLocationGroup, customLocationGroupChildren);
				} else if (genericPageLike instanceof IToolbar) {
					IToolbar toolbar = (IToolbar)genericPageLike;
					
					List<ICustomLocation> locations = toolbar.getCustomLocationList();
					Set<String> locationNames = new HashSet<>(getOrderedCustomLocationNames(toolbar));
					
					List<IWebMLElement> customLocationGroupChildren = new ArrayList<>();			
					for (ICustomLocation customLocation : locations) {
						if (!evaluate(customLocation)) {
							continue;
						}
						String name = customLocation.valueOf("@name");
						createCustomLocation(customLocation, locationNames.contains(name), false, false);
						customLocationGroupChildren.add(customLocation);
					}					
					childrens.put(customLocationGroup, customLocationGroupChildren);
				}
			}
			// The root's children are the grid, when one was built, followed by the ViewComponents
			// group.
			childrens.put(genericPageLike, children);
		} finally {
			if ("".equals("x")) {
				long deltaT = System.currentTimeMillis() - t;
				System.out.println(GridHelper.class.getSimpleName() + " deltaT="+deltaT);	
			}			
		}
	}

	/**
	 * Returns the distinct custom-location infos visible from the container, sorted
	 * case-insensitively by name. The result is empty for null, for content pages and for elements
	 * with no root.
	 */
	public static List<LocationInfo> getOrderedCustomLocationInfos(ICustomLocationContainer page) {
		if (page == null) {
			return Lists.newArrayList();
		}
		if (page instanceof IPage && ((IPage)page).isContentPage()) {
			return Lists.newArrayList();
		}
		IMFRootElement rootElement = page.getRootElement();
		if (rootElement == null) {
			return Lists.newArrayList();
		}
        Explorer explorer = new WRContext(rootElement).getExplorer();
		AbstractLayoutModelExplorer<?> layoutUtils = explorer.layoutModel();

		List<LocationInfo> locationInfos = null;
		// Master containers and toolbars see the locations of every top-level page in their scope.
		// The scope is the enclosing activity ModuleView when there is one, otherwise the direct
		// parent.
		if (page instanceof IMasterContainer || page instanceof IToolbar) {
			// include top level pages.			
			IMFElement parent = page.selectSingleElement("ancestor::ModuleView[@bpm:activityView='true']");
			if (parent == null) {
				parent = page.getParentElement();
			}
			List<IPanel> topPages = getDescendantTopLevelPages(parent);    						
    		if (parent != null) {
    			// Modules anywhere below the scope add the pages of their hybrid definitions.
    			for (IMFElement module : parent.selectElements(".//Module")) {
    				@SuppressWarnings("unchecked")
					IModuleDefinition<?> moduleDefinition = ((IModule)module).getDefinition();
    				if (moduleDefinition instanceof IHybridModuleDefinition) {
    					topPages.addAll(((IHybridModuleDefinition)moduleDefinition).getPageList());
    				}
    			}
    		}
    		List<LocationInfo> allLocationInfos = Lists.newArrayList();
			for (IPanel topPage : topPages) {
				// Top pages are visible in master page/toolbar: create all their positions
				Element domElement = ((MFElement)topPage).getDOMElement();
				// A failure on one page is swallowed, and logged only when MF debugging is on, so
				// the other pages still contribute.
				try {
					allLocationInfos.addAll(layoutUtils.getCustomLocations(domElement));
				} catch (Exception e) {
					if (MFDebugHelper.ENABLED) {
						Logs.logWarning(e, WRCorePlugin.getDefault().getBundle());
					}
				}
			}
			// The container's own locations are added when it is not already among the collected
			// top pages.
			if (!topPages.contains(page)) {
				// Page is visible in master page/toolbar. create all their positions
				Element domElement = ((MFElement)page).getDOMElement();
				try {
					allLocationInfos.addAll(layoutUtils.getCustomLocations(domElement));
				} catch (Exception e) {
					if (MFDebugHelper.ENABLED) {
						Logs.logWarning(e, WRCorePlugin.getDefault().getBundle());
					}
				}
			}
			locationInfos = allLocationInfos;
		} else {
			// load locations of the page
			Element dom4jElement = ((MFElement)page).getDOMElement();			
			// Any Throwable yields an empty result; cache-initialisation failures are not logged.
			try {
				locationInfos = layoutUtils.getCustomLocations(dom4jElement);
			} catch (Throwable e) {
				// N.B. Do not log warning if an exception was thrown trying to access the cache
				if (!(e instanceof CacheInitializationException)) {
					Logs.logWarning(e, WRCorePlugin.getDefault().getBundle());
				}
				locationInfos = Collections.emptyList();
			}
		}

		// Duplicates are removed through LocationInfo equality. Iteration order from the set is
		// arbitrary, so names that differ only in case may come out in either order after the
		// sort.
		locationInfos = Lists.newArrayList(Sets.newHashSet(locationInfos)); // unique the list
		Collections.sort(locationInfos, new Comparator<LocationInfo>() {
			@Override
			public int compare(LocationInfo o1, LocationInfo o2) {
				return o1.getName().compareToIgnoreCase(o2.getName());
			}
		});

		return locationInfos;
	}

	/**
	 * Returns the ordered list of custom location names for the specified custom location container.
	 * @param page the page.
	 * @return the ordered list of custom location names.
	 */
	public static List<String> getOrderedCustomLocationNames(ICustomLocationContainer page) {
		// page must not be null; unlike getOrderedCustomLocationInfos, there is no null guard, so
		// getRootElement is called on it directly.
		if (page instanceof IPage && ((IPage)page).isContentPage()) {
			return new ArrayList<>();
		}
		IMFRootElement rootElement = page.getRootElement();
		if (rootElement == null) {
			return Lists.newArrayList();
		}

		Explorer explorer = new WRContext(rootElement).getExplorer();
		AbstractLayoutModelExplorer<?> layoutUtils = explorer.layoutModel();

		List<String> locationNames = null;
		// Same scope rules as getOrderedCustomLocationInfos, but only names are kept.
		if (page instanceof IMasterContainer || page instanceof IToolbar) {
			// include top level pages.			
			IMFElement parent = page.selectSingleElement("ancestor::ModuleView[@bpm:activityView='true']");
			if (parent == null) {
				parent = page.getParentElement();
			}
			List<IPanel> topPages = getDescendantTopLevelPages(parent);    						
    		if (parent != null) {
    			for (IMFElement module : parent.selectElements(".//Module")) {
    				@SuppressWarnings("unchecked")
					IModuleDefinition<?> moduleDefinition = ((IModule)module).getDefinition();
    				if (moduleDefinition instanceof IHybridModuleDefinition) {
    					topPages.addAll(((IHybridModuleDefinition)moduleDefinition).getPageList());
    				}
    			}
    		}
			List<String> allLocationNames = Lists.newArrayList();			
			for (IPanel topPage : topPages) {
				// Top pages are visible in master page/toolbar: create all their positions
				Element domElement = ((MFElement)topPage).getDOMElement();
				try {
					for (LocationInfo location : layoutUtils.getCustomLocations(domElement)) {
						allLocationNames.add(location.getName());
																	
					}
				} catch (Exception e) {
					if (MFDebugHelper.ENABLED) {
						Logs.logWarning(e, WRCorePlugin.getDefault().getBundle());
					}
				}
			}
			if (!topPages.contains(page)) {
				// Page is visible in master page/toolbar. create all their positions
				Element domElement = ((MFElement)page).getDOMElement();
				try {
					for (LocationInfo location : layoutUtils.getCustomLocations(domElement)) {										
						allLocationNames.add(location.getName());		
					}
				} catch (Exception e) {
					if (MFDebugHelper.ENABLED) {
						Logs.logWarning(e, WRCorePlugin.getDefault().getBundle());
					}
				}
			}
			locationNames = allLocationNames;
		} else {
			// load locations of the page
			Element dom4jElement = ((MFElement)page).getDOMElement();			
			try {
				locationNames = Lists.newArrayList();			
				for (LocationInfo location : layoutUtils.getCustomLocations(dom4jElement)) {
					locationNames.add(location.getName());
																
				}
			} catch (Throwable e) {
				// N.B. Do not log warning if an exception was thrown trying to access the cache
				if (!(e instanceof CacheInitializationException)) {
					Logs.logWarning(e, WRCorePlugin.getDefault().getBundle());
				}
				locationNames = Collections.emptyList();
			}
		}
		// The TreeSet removes exact duplicates using case-sensitive order, then the stable
		// case-insensitive sort reorders them. For example, {"b","A","a","b"} becomes
		// ["A","a","b"]; names differing only in case both survive.
		Set<String> nameSet = new TreeSet<>(locationNames);		
		locationNames = new ArrayList<String>(nameSet);
		
		Collections.sort(locationNames, String.CASE_INSENSITIVE_ORDER);
		
		return locationNames;
	}

	/**
	 * The caller chooses T, so a mismatched type fails with ClassCastException at the call site;
	 * elements that were not processed give null.
	 */
	@SuppressWarnings("unchecked")
	public final <T extends GridItem> T getGridItem(IWebMLElement elem) {
		return (T) gridElements.get(elem);
	}

	/**
	 * Returns the list stored during construction rather than a copy.
	 */
	public final List<? extends IWebMLElement> getChildren(IWebMLElement elem) {
		List<? extends IWebMLElement> children = childrens.get(elem);
		if (children != null) {
			return children;
		}
		return Collections.emptyList();
	}

	@SuppressWarnings("unused")
	private final boolean isElementVisible(String id) {
		return visibleIds.contains(id);
	}

	private final boolean isElementVisible(String id, String mode) {
		return visibleIds.contains(id + '#' + mode);
	}

	/**
	 * Null when the parent has no free location.
	 */
	public final ILayoutLocation getFirstFreeLocation(IWebMLElement parent) {
		List<ILayoutLocation> res = getFirstFreeLocations(parent, 1);
		return res != null && !res.isEmpty() ? res.get(0) : null;
	}

	/**
	 * Search order follows freeLocations insertion order, and results stop at count. An
	 * alternative is resolved to its parent element first.
	 */
	private final List<ILayoutLocation> getFirstFreeLocations(IWebMLElement parent, int count) {
		if (parent instanceof IAlternative) {
			parent = (IWebMLElement) parent.getParentElement();
		}
		List<ILayoutLocation> res = Lists.newArrayList();
		// Master containers and top-level toolbars may use any free custom location.
		if (parent instanceof IMasterContainer || (parent instanceof IToolbar && ((IToolbar)parent).isTopLevel())) {
			for (ILayoutLocation freeLocation : freeLocations) {
				if (freeLocation instanceof ICustomLocation && !res.contains(freeLocation)) {
					res.add(freeLocation);
					if (res.size() >= count) {
						return res;
					}
				}
			}
			return res;
		}
		if (parent instanceof IGenericPanelLike) {
			IGenericPanelLike page = (IGenericPanelLike) parent;
			List<IGrid> grids = gridsByPageId.get(page.valueOf("@id"));
			if (grids != null) {
				for (IGrid grid : grids) {
					for (ILayoutLocation freeLocation : freeLocations) {
						// A cell's parent is a row, and the row's parent is the grid, so this
						// picks empty cells of the page's registered grids, including grids of
						// sub-pages that reference this page.
						if (freeLocation.getParentElement().getParentElement() == grid && !res.contains(freeLocation)) {
							res.add(freeLocation);
							if (res.size() >= count) {
								return res;
							}
						}
					}
				}
			}
			// Free custom locations are offered only to panels that are not nested pages or nested
			// toolbars; other containers get only grid cells.
			if (!(page instanceof IPage) || ((IPage) page).isTopLevel()) {
				if (!(page instanceof IToolbar) || ((IToolbar) page).isTopLevel()) {
					if (page instanceof IPanel) {
						for (ILayoutLocation freeLocation : freeLocations) {
							if (freeLocation instanceof ICustomLocation && !res.contains(freeLocation)) {
								res.add(freeLocation);
								if (res.size() >= count) {
									return res;
								}
							}
						}
						return res;
					}
				}
			}
		}
		return res;
	}

	@SuppressWarnings("boxing")
	public final Pair<Boolean, IMFElement> isValidHierarchy(IWebMLElement elem) {
		IMFElement gridAncestor = getClosestGridAncestor(elem);
		IInteractionFlowElement modelAncestor = getClosestModelAncestor(elem);
		if (gridAncestor != null && modelAncestor != null) {
			if (gridAncestor instanceof IGenericPanelLike) {
				return new Pair<>(modelAncestor == gridAncestor, modelAncestor);
			} else {
				// The cast holds because getClosestGridAncestor returns only page-like elements or
				// sub-pages.
				ISubPage subPage = (ISubPage) gridAncestor;
				return new Pair<>(subPage.getReferenceValue().equals(modelAncestor.valueOf("@id")), modelAncestor);
			}
		} else {
			return new Pair<>(Boolean.TRUE, null);
		}
	}

	/**
	 * Starts at the parent and stops at the first page-like element or sub-page, so items inside a
	 * sub-page's grid are judged against the sub-page.
	 */
	private IMFElement getClosestGridAncestor(IWebMLElement gridElem) {
		for (IMFElement parent = gridElem.getParentElement(); parent != null; parent = parent.getParentElement()) {
			if (parent instanceof IGenericPanelLike || parent instanceof ISubPage) {
				return parent;
			}
		}
		return null;
	}

	/**
	 * Interactors resolve through their owner flow element and events through their referenced
	 * event; any other element gives null.
	 */
	private static IInteractionFlowElement getClosestModelAncestor(IWebMLElement gridElem) {
		IInteractionFlowElement modelElem = null;
		if (gridElem instanceof ILayoutInteractor) {
			modelElem = ((ILayoutInteractor) gridElem).getOwnerInteractionFlowElement();
		} else if (gridElem instanceof ILayoutEvent) {
			modelElem = ((ILayoutEvent) gridElem).getReferenceEvent();
		}
		if (modelElem == null) {
			return null;
		}
		for (IMFElement parent = modelElem.getParentElement(); parent != null; parent = parent.getParentElement()) {
			if (parent instanceof IGenericPanelLike) {
				return (IGenericPanelLike) parent;
			}
		}
		return null;
	}

	/**
	 * Null is never accepted. The filter is created once, and a null from createChildEvaluator
	 * means every element passes.
	 */
	private boolean evaluate(IMFElement layoutChild) {
		if (layoutChild == null) {
			return false;
		}
		if (childEvaluator == null) {
			childEvaluator = createChildEvaluator();
			if (childEvaluator == null) {
				childEvaluator = Predicates.alwaysTrue();
			}
		}
		return childEvaluator.apply(layoutChild);
	}

	/**
	 * Returns a Predicate to filter the children of the elements created by this
	 * GridHelper.
	 * 
	 * The returned Predicate is created once and cached by this helper instance.
	 * 
	 * @return a Predicate, or null to accept all children
	 */
	protected Predicate<IMFElement> createChildEvaluator() {
		// The constructor calls evaluate, so an override runs before the subclass's own field
		// initialisers and must not rely on them.
		return null;
	}

	/**
	 * Marks the elements that own a grid: content module definitions, pages, screens and
	 * sub-pages.
	 */
	private static final Predicate<IMFElement> CLOSEST_ANCESTOR_PAGE_PREDICATE = new Predicate<IMFElement>() {
		@Override
		public boolean apply(IMFElement element) {			
			if (element instanceof IContentModuleDefinition) {
				return true;
			} else if (element instanceof IPage) {
				return true;
			} else if (element instanceof IScreen) {
				return true;
			} else if (element instanceof ISubPage) {
				return true;
			}
			return false;
		}
	};

	private Grid createGrid(IGrid modelGrid) {
		// Here we find the parent element (page or sub-page) of the grid and we store
		// it in the map gridsByPageId.
		IMFElement closestAncestorPage = MFElementHelper.getAncestor(modelGrid, false,
				CLOSEST_ANCESTOR_PAGE_PREDICATE, null);
		if (closestAncestorPage != null) {
			// A sub-page is keyed by the page it references. For example, a grid in a sub-page
			// referencing "p2" is listed under "p2", not under the enclosing page.
			String pageId = closestAncestorPage instanceof ISubPage
					? ((ISubPage) closestAncestorPage).getReferenceValue()
					: closestAncestorPage.valueOf("@id");
			List<IGrid> grids = gridsByPageId.get(pageId);
			if (grids == null) {
				grids = Lists.newArrayList();
				gridsByPageId.put(pageId, grids);
			}
			grids.add(modelGrid);
		}
		// find the number of columns: max columns among rows
		List<IRow> rows = modelGrid.getRowList();
		// The column count is the length of the longest row. For example, rows with 3 and 1 cells
		// give a 2x3 grid, where the short row leaves two positions without a model.
		int columnCount = 0;
		for (IRow row : rows) {
			List<ICell> cells = row.getCellList();
			columnCount = Math.max(columnCount, cells.size());
		}
		List<IWebMLElement> children = new ArrayList<>();
		int rowCount = rows.size();

		Grid grid = new Grid(this, rowCount, columnCount, modelGrid);

		for (int i = 0; i < rowCount; i++) {
			IRow row = rows.get(i);
			List<ICell> cells = row.getCellList();
			for (int j = 0; j < cells.size(); j++) {
				ICell cell = cells.get(j);
				// The model is set even for positions covered by an earlier span, so every model
				// cell stays reachable by position.
				grid.setModel(i, j, cell);
				// A position hidden by an earlier span gets no GridCell, is not listed as a child
				// and never becomes a free location.
				if (!grid.isHidden(i, j)) {
					GridCell gridCell = createCell(cell, i, j, grid);
					grid.setHidden(i, j, false, gridCell);
					grid.set(i, j, gridCell);
					children.add(cell);
					// Example: a cell at (0,1) spanning 2 rows and 2 columns in a 3x3 grid hides
					// (0,2), (1,1) and (1,2). Positions past the grid edges are skipped.
					if (gridCell.rowSpan > 1 || gridCell.columnSpan > 1) {
						// hide spanned cells
						for (int p = 0; p < gridCell.rowSpan; p++) {
							for (int q = 0; q < gridCell.columnSpan; q++) {
								if (p != 0 || q != 0) {
									if (i + p < rowCount && j + q < columnCount) {
										grid.setHidden(i + p, j + q, true, gridCell);
									}
								}
							}
						}
					}
				}
			}
		}
		// Children are the visible cells in row-major order.
		childrens.put(modelGrid, children);
		gridElements.put(modelGrid, grid);
		return grid;
	}

	/**
	 * The flags are stored in the GridCustomLocation; the model location maps to it in
	 * gridElements.
	 */
	private void createCustomLocation(ICustomLocation modelLoc, boolean valid, boolean inherited, boolean overridden) {
		GridCustomLocation loc = new GridCustomLocation(this, valid, inherited, overridden);
		gridElements.put(modelLoc, loc);
		List<? extends IWebMLElement> children = modelLoc.getLayoutItemList();
		for (IWebMLElement child : children) {
			GridItem gridItem = null;
			if (!evaluate(child)) {
				continue;
			}
			// Nested grids and sub-pages recurse into the same build steps, so their cells and
			// locations join this helper's shared maps.
			if (child instanceof IGrid) {
				gridItem = createGrid((IGrid) child);
			} else if (child instanceof ISubPage) {
				gridItem = createGridContainer((ISubPage) child);
			} else {
				gridItem = createGridBaseItem(child);
			}
			loc.addChild(gridItem);
		}
		// Emptiness is tested on the unfiltered item list, and inherited locations are excluded so
		// only the current page's slots are offered.
		if (children.isEmpty() && !inherited) { // only if location is on current page
			freeLocations.add(modelLoc);
		}
		// Records the unfiltered item list, so items rejected by the evaluator still appear as
		// children even though they have no grid item.
		childrens.put(modelLoc, children);
	}

	private GridCell createCell(ICell modelCell, int rowIndex, int colIndex, Grid parentGrid) {
		GridCell cell = instanceGridCell(modelCell, rowIndex, colIndex, parentGrid);
		// instanceGridCell must not return null.
		Preconditions.checkNotNull(cell);
		gridElements.put(modelCell, cell);
		List<? extends IWebMLElement> children = modelCell.getLayoutItemList();
		for (IWebMLElement child : children) {
			GridItem gridItem = null;
			if (!evaluate(child)) {
				continue;
			}
			if (child instanceof IGrid) {
				gridItem = createGrid((IGrid) child);
			} else if (child instanceof ISubPage) {
				gridItem = createGridContainer((ISubPage) child);
			} else {
				gridItem = createGridBaseItem(child);
			}
			cell.addChild(gridItem);
		}
		if (children.isEmpty()) {
			freeLocations.add(modelCell);
		}
		// As with custom locations, this holds every layout item of the cell, filtered or not.
		childrens.put(modelCell, children);
		return cell;
	}

	protected GridCell instanceGridCell(ICell modelCell, int rowIndex, int colIndex, Grid parentGrid) {
		// Subclasses can return their own cell type; like createChildEvaluator, this runs during
		// construction.
		return new GridCell(this, modelCell, rowIndex, colIndex, parentGrid);
	}

	private GridBaseItem createGridBaseItem(IWebMLElement modelElem) {
		GridBaseItem item = new GridBaseItem(this);
		gridElements.put(modelElem, item);
		String refValue = null;
		if (modelElem instanceof ILayoutComponentPart) {
			refValue = ((ILayoutComponentPart) modelElem).getReferenceValue();
		} else if (modelElem instanceof ILayoutInteractor) {
			refValue = ((ILayoutInteractor) modelElem).getReferenceValue();
		}
		if (refValue != null && modelElem instanceof ILayoutComponentPart) {
			// Component parts are qualified by mode. For example, reference "c1" with no mode
			// attribute is recorded as "c1#value".
			refValue = new StringBuilder(String.valueOf(refValue)).append('#').append(getMode(modelElem)).toString();
		}
		if (refValue != null) {
			visibleIds.add(refValue);
		}
		return item;
	}

	private String getMode(IWebMLElement elem) {
		// Falls back to "value" when the mode attribute is null or empty.
		return StringUtils.defaultIfEmpty(elem.valueOf("@mode"), "value");
	}

	private GridContainer createGridContainer(ISubPage subPage) {
		GridContainer cont = new GridContainer(this);
		gridElements.put(subPage, cont);
		IGrid modelGrid = subPage.getGrid();
		// Without a grid the sub-page gets no children entry, so getChildren returns an empty list
		// for it.
		if (evaluate(modelGrid)) {
			cont.setGrid(createGrid(modelGrid));
			List<IWebMLElement> children = Lists.newArrayList();
			children.add(modelGrid);
			childrens.put(subPage, children);
		}
		visibleIds.add(subPage.valueOf("@page"));
		return cont;
	}

	@SuppressWarnings("unused")
	private static final List<ILayoutItem> getLayoutLocationChildren(ILayoutLocation layoutLocation) {
		return layoutLocation.getLayoutItemList();
	}

	/**
	 * Includes the element itself, unlike getParentGrid.
	 */
	public static IGrid getAncestorGrid(IMFElement elem) {
		while (elem != null) {
			if (elem instanceof IGrid) {
				return (IGrid) elem;
			}
			elem = elem.getParentElement();
		}
		return null;
	}
	
	private static void findDescendantTopLevelPages5(IHybridModuleDefinition module, List<IPanel> pages) {
		pages.addAll(module.getPageList());
	}

	private static void findDescendantTopLevelPages4(IArea area, List<IPanel> pages) {
		pages.addAll(area.getPageList());
		for (IArea subArea : area.getAreaList()) {
			findDescendantTopLevelPages4(subArea, pages);
		}
	}
	private static void findDescendantTopLevelPages3(IModulePackage modulePackage, List<IPanel> pages) {
		for (IHybridModuleDefinition module : modulePackage.getHybridModuleDefinitionList()) {
			findDescendantTopLevelPages5(module, pages);
		}
		for (IModulePackage childModulePackage : modulePackage.getModulePackageList()) {
			findDescendantTopLevelPages3(childModulePackage, pages);
		}
	}
	private static void findDescendantTopLevelPages2(IModuleView moduleView, List<IPanel> pages) {
		for (IHybridModuleDefinition module : moduleView.getHybridModuleDefinitionList()) {
			findDescendantTopLevelPages5(module, pages);
		}
		for (IModulePackage modulePackage : moduleView.getModulePackageList()) {
			findDescendantTopLevelPages3(modulePackage, pages);
		}
	}
	private static void findDescendantTopLevelPages(ISiteView siteView, List<IPanel> pages) {
		pages.addAll(siteView.getPageList());
		for (IArea area : siteView.getAreaList()) {
			findDescendantTopLevelPages4(area, pages);
		}
	}
	
	private static void findDescendantTopLevelPages6(IAppView appView, List<IPanel> pages) {
		pages.addAll(appView.getScreenList());
		for (IScreenSet screenSet : appView.getScreenSetList()) {
			findDescendantTopLevelPages7(screenSet, pages);
		}
	}
	
	private static void findDescendantTopLevelPages7(IScreenSet screenSet, List<IPanel> pages) {
		pages.addAll(screenSet.getScreenList());
		for (IScreenSet childScreenSet : screenSet.getScreenSetList()) {
			findDescendantTopLevelPages7(childScreenSet, pages);
		}
	}

	/**
	 * Dispatches on the element's type and recurses through nested areas, screen sets and module
	 * packages. A container's direct pages come before those of nested containers. Null or any
	 * other type gives an empty list.
	 */
	public static List<IPanel> getDescendantTopLevelPages(IMFElement elem) {
		List<IPanel> pages = Lists.newArrayList();
		if (elem instanceof ISiteView) {
			findDescendantTopLevelPages((ISiteView) elem, pages);
		} else if (elem instanceof IAppView) {
			findDescendantTopLevelPages6((IAppView) elem, pages);
		} else if (elem instanceof IScreenSet) {
			findDescendantTopLevelPages7((IScreenSet) elem, pages);
		} else if (elem instanceof IModuleView) {
			findDescendantTopLevelPages2((IModuleView) elem, pages);
		} else if (elem instanceof IModulePackage) {
			findDescendantTopLevelPages3((IModulePackage) elem, pages);
		} else if (elem instanceof IArea) {
			findDescendantTopLevelPages4((IArea) elem, pages);
		} else if (elem instanceof IHybridModuleDefinition) {
			findDescendantTopLevelPages5((IHybridModuleDefinition) elem, pages);
		}
		return pages;
	}


	/**
	 * Starts from the parent, so an element that is itself a grid is not returned. Any Throwable,
	 * such as one raised for a null element, is logged and yields null.
	 */
	public static IGrid getParentGrid(IMFElement element) {
		try {
			return getAncestorGrid(element.getParentElement());
		} catch (Throwable exception) {
			Logs.logError(exception, exception.getLocalizedMessage(), WRCorePlugin.getDefault().getBundle());
			return null;
		}
	}

	/**
	 * Returns the nearest page-like element whose parent is not a panel, alternative or content
	 * module definition. A panel nested in a page therefore resolves to the page.
	 */
	public static final IGenericPanelLike getPageGridOwner(IMFElement elem) {
		while (elem != null) {
			if (elem instanceof IGenericPanelLike) {
				IMFElement parent = elem.getParentElement();
				if (!(parent instanceof IPanel) && !(parent instanceof IAlternative)
						&& !(parent instanceof IContentModuleDefinition)) {
					return (IGenericPanelLike) elem;
				}
			}
			elem = elem.getParentElement();
		}
		return null;
	}

	/**
	 * The search stops at the first page-like ancestor, so locations outside the current page are
	 * never returned.
	 */
	public static final ICustomLocation getAncestorOrSelfCustomLocation(IMFElement elem) {
		while (elem != null) {
			if (elem instanceof ICustomLocation) {
				return (ICustomLocation) elem;
			}
			if (elem instanceof IGenericPanelLike) {
				return null;
			}
			elem = elem.getParentElement();
		}
		return null;
	}

	public static final IGrid getSingleGrid(IGridContainer gridContainer) {		
		return getSingleGrid(gridContainer, true);
	}
	
	/**
	 * Exactly one grid is required; zero or several give null, with a warning when logCheckResult
	 * is true.
	 */
	public static final IGrid getSingleGrid(IGridContainer gridContainer, boolean logCheckResult) {
		if (gridContainer == null) {
			if (logCheckResult) {
				Logs.logWarning("Missing grid container", WRCorePlugin.getDefault().getBundle());
			}
			return null;
		}
		List<IGrid> grids = gridContainer.getGridList();
		int gridsSize = grids.size();
		if (gridsSize != 1) {
			if (logCheckResult) {
				Logs.logWarning("Invalid grid count " + gridsSize + " instead of 1", WRCorePlugin.getDefault().getBundle());
			}
			return null;
		}
		return grids.iterator().next();
	}
	
	/**
	 * Each ancestor level starts with a fresh visited set, so the nearest level that has a master
	 * container, directly or through its modules, wins.
	 */
	public static IMasterContainer getClosestAncestorMasterContainer(IPage page) {
		for (IMFElement parent = page.getParentElement(); parent != null; parent = parent.getParentElement()) {
		    IMasterContainer masterContainer = doGetClosestAncestorMasterContainer(parent, new HashSet<IMFElement>());
		    if (masterContainer != null) {
		        return masterContainer;
		    }
		}
		return null;
	}
	
	/**
	 * Looks for a MasterContainer child and then follows hybrid module definitions. The visited
	 * set stops cycles when definitions reference each other.
	 */
	private static IMasterContainer doGetClosestAncestorMasterContainer(IMFElement parent, Set<IMFElement> visitedParents) {
	    if (visitedParents.contains(parent)) {
	        // avoid recursion
	        return null;
	    }
	    visitedParents.add(parent);
	    
	    IMasterContainer masterContainer = (IMasterContainer) parent.selectSingleElement("MasterContainer");
		if (masterContainer != null) {
			return masterContainer;
		}
		if (!(parent instanceof IModuleContainer)) {
			return null;
		}
		for (IModule module : ((IModuleContainer)parent).getModuleList()) {
			@SuppressWarnings("unchecked")
			IModuleDefinition<?> moduleDefinition = module.getDefinition();
			if (moduleDefinition instanceof IHybridModuleDefinition) {
			    masterContainer = doGetClosestAncestorMasterContainer(moduleDefinition, visitedParents);
			    if (masterContainer != null) {
			        return masterContainer;
			    }
			}
		}
		return null;
	}
}
