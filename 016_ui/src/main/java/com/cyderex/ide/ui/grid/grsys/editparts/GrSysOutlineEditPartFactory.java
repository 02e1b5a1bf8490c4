/*
 * Builds the GEF tree edit parts for a grid layout outline and decides which model children each
 * tree node shows, and in what order. createEditPart picks an edit part by model kind; for model
 * elements it looks up a per-public-type node config in a map built by the constructor. Each
 * config's fillModelChildren merges the base children, a type-specific hook and a fixed series of
 * container lists into one ordered list. The static key set and the constructor's map must hold
 * the same classes. Subclasses supply the GridHelper that the grid config needs to skip hidden
 * cells.
 */
package com.cyderex.ide.ui.grid.grsys.editparts;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.AbstractMFTreeNodeConfig;
import com.cyderex.commons.mf.ui.editors.DefaultTreeNodeEditPart;
import com.cyderex.commons.mf.ui.editors.IMFDirectEditHandler;
import com.cyderex.commons.mf.ui.editors.IMFTreeNodeConfig;
import com.cyderex.commons.mf.ui.editors.IMFTreeNodePresentation;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.editors.NameDirectEditHandler;
import com.cyderex.commons.mf.ui.editors.TreeNodeWrapperEditPart;
import com.cyderex.commons.mf.ui.editpolicies.DefaultTreeContainerEditPolicy;
import com.cyderex.commons.mf.ui.viewers.TreeNodeWrapper;
import com.cyderex.ide.core.LayoutComponentPartType;
import com.cyderex.ide.core.grid.Grid;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.core.grid.grsys.converter.GridType;
import com.cyderex.ide.model.IAppView;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IConditionExpression;
import com.cyderex.ide.model.IConditionExpressionHolder;
import com.cyderex.ide.model.IContentModuleDefinition;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.ICustomLocationContainer;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IGridContainer;
import com.cyderex.ide.model.ILayoutAttribute;
import com.cyderex.ide.model.ILayoutComponent;
import com.cyderex.ide.model.ILayoutEvent;
import com.cyderex.ide.model.ILayoutEventContainer;
import com.cyderex.ide.model.ILayoutField;
import com.cyderex.ide.model.ILayoutFragment;
import com.cyderex.ide.model.ILayoutLocation;
import com.cyderex.ide.model.ILayoutModule;
import com.cyderex.ide.model.IMasterContainer;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IProperty;
import com.cyderex.ide.model.IRow;
import com.cyderex.ide.model.IScreen;
import com.cyderex.ide.model.IScreenContainer;
import com.cyderex.ide.model.IScreenSet;
import com.cyderex.ide.model.IScreenSetContainer;
import com.cyderex.ide.model.ISubPage;
import com.cyderex.ide.model.IToolbar;
import com.cyderex.ide.model.IToolbarContainer;
import com.cyderex.ide.model.IVariable;
import com.cyderex.ide.model.IVariableHolder;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.grid.grsys.views.GrSysTreeNodePresentation;
import com.cyderex.ide.ui.grid.views.AbstractGridContentOutlineEditPartFactory;
import com.cyderex.ide.ui.grid.views.AbstractGridContentOutlinePage;
import com.cyderex.ide.ui.grid.views.LayoutViewerEditorPart;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;

public abstract class GrSysOutlineEditPartFactory extends
		AbstractGridContentOutlineEditPartFactory {

	/**
	 * Public, unmodifiable set of the element types that have a tree node config; the constructor
	 * requires its config map's keys to equal this set exactly.
	 */
	public static final Set<Class<? extends IMFElement>> TREE_NODE_CONFIG_KEYS;

	static {
		// IMPORTANT NOTE: when adding a new IMFTreeNodeConfig,
		// the relative key must be added to this set.
		Set<Class<? extends IMFElement>> set = Sets.newHashSet();
		set.add(IConditionExpression.class);
		set.add(IProperty.class);
		set.add(IPage.class);
		set.add(IScreen.class);
		set.add(IToolbar.class);
		set.add(IContentModuleDefinition.class);
		set.add(IMasterContainer.class);
		set.add(IGrid.class);
		set.add(ICell.class);
		set.add(ILayoutAttribute.class);
		set.add(ILayoutField.class);
		set.add(ILayoutEvent.class);
		set.add(ISubPage.class);
		set.add(ILayoutFragment.class);
		set.add(ILayoutComponent.class);
		set.add(ILayoutModule.class);
		set.add(IVariable.class);
		set.add(IAppView.class);
		set.add(IScreenSet.class);

		TREE_NODE_CONFIG_KEYS = Collections.unmodifiableSet(set);
	}

	// ================================================
	// Fields
	// ================================================

	private final Map<Class<? extends IMFElement>, AbstractTreeGridNodeConfig<? extends IMFElement>> treeNodeConfigs;

	// ================================================
	// Constructors
	// ================================================

	public GrSysOutlineEditPartFactory(AbstractGridContentOutlinePage contentOutlinePage) {
		super(contentOutlinePage);
		// Each value is an inner-class config, so every config can reach this factory's
		// getGridHelper and the shared treeNodeConfigs map.
		Map<Class<? extends IMFElement>, AbstractTreeGridNodeConfig<? extends IMFElement>> treeNodeMap = Maps
				.newHashMap();
		treeNodeMap.put(IConditionExpression.class,
				new ConditionExpressionTreeNodeConfig());
		treeNodeMap.put(IProperty.class, new PropertyTreeNodeConfig());
		treeNodeMap.put(IPage.class, new PageTreeNodeConfig());
		treeNodeMap.put(IScreen.class, new ScreenTreeNodeConfig());
		treeNodeMap.put(IToolbar.class, new ToolbarTreeNodeConfig());
		treeNodeMap.put(IContentModuleDefinition.class,
				new ContentModuleTreeNodeConfig());
		treeNodeMap.put(IMasterContainer.class,
				new MasterContainerTreeNodeConfig());
		treeNodeMap.put(IGrid.class, new GridTreeNodeConfig());
		treeNodeMap.put(ICell.class, new CellTreeNodeConfig());
		treeNodeMap.put(ILayoutAttribute.class,
				new LayoutAttributeTreeNodeConfig());
		treeNodeMap.put(ILayoutField.class, new LayoutFieldTreeNodeConfig());
		treeNodeMap.put(ILayoutEvent.class, new LayoutEventTreeNodeConfig());
		treeNodeMap
				.put(ILayoutFragment.class, new LayoutFragmentTreeNodeConfig());
		treeNodeMap.put(ISubPage.class, new SubPageTreeNodeConfig());
		treeNodeMap.put(ILayoutComponent.class,
				new LayoutComponentTreeNodeConfig());
		treeNodeMap.put(ILayoutModule.class, new LayoutModuleTreeNodeConfig());
		treeNodeMap.put(IVariable.class, new VariableTreeNodeConfig());
		treeNodeMap.put(IAppView.class, new AppViewTreeNodeConfig());
		treeNodeMap.put(IScreenSet.class, new ScreenSetTreeNodeConfig());

		// Wrapped read-only so the map handed to every DefaultTreeContainerEditPolicy cannot be
		// changed through it.
		treeNodeConfigs = Collections.unmodifiableMap(treeNodeMap);
		// A key added here but not to TREE_NODE_CONFIG_KEYS, or the reverse, makes checkArgument
		// throw IllegalArgumentException, so no factory can be built until both lists agree.
		Preconditions.checkArgument(treeNodeConfigs.keySet().equals(
				TREE_NODE_CONFIG_KEYS));
	}

	// ================================================
	// Accessors
	// ================================================

	IMFTreeNodeConfig<? extends IMFElement> getTreeNodeConfig(Class<?> publicType) {
		// Lookup is by exact class equality with no supertype search, so an unregistered public
		// type, or a subtype of a registered one, gets null and createEditPart logs an error for
		// it.
		return treeNodeConfigs.get(publicType);
	}

	// ================================================
	// Model element management
	// ================================================

	@Override
	public IMFElement getOutlineInputModel() {
		MFMultiEditor multiEditor = gridContentOutlinePage.getWebProjectEditor();
		// The project is taken from the editor's model file; checkNotNull throws
		// NullPointerException if there is none.
		IProject project = multiEditor.getModelFile().getProject();
		Preconditions.checkNotNull(project);
		// Only a project with the mobile nature, and only while the experiment flag is on, uses
		// the web project's app view as the outline root; every other case keeps the superclass
		// root.
		if (ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature") && LayoutViewerEditorPart.EXPERIMENT) {
			// The cast requires the multi-editor's input model to be an IWebProject in this
			// branch.
			IWebProject webProject = (IWebProject)multiEditor.getInputModel();
			IAppView appView = webProject.getAppView();
			Preconditions.checkNotNull(appView);
			return appView;
		} else {
			return super.getOutlineInputModel();
		}
	}
	
	// ================================================
	// Edit-part management
	// ================================================

	@Override
	public EditPart createEditPart(EditPart context, Object model) {
		EditPart result = null;
		// Custom location nodes and groups are tested before the IMFElement branch, so they get
		// their dedicated edit parts.
		if (model instanceof GrSysCustomLocationNode) {
			GrSysCustomLocationNode customLocationNode = (GrSysCustomLocationNode) model;
			result = new GrSysCustomLocationTreeEditPart(customLocationNode);
			if (GrSysCustomLocationNode.GrSysCustomLocationsGroup.Type.PLACED_LOCALLY == customLocationNode
					.getOwnerGroup().type) {
				// For a node in a PLACED_LOCALLY group, the edit part is built from the node but
				// receives the wrapped custom location as its model in the setModel call below.
				model = customLocationNode.getWrappingCustomLocation();
			}
		} else if (model instanceof GrSysCustomLocationNode.GrSysCustomLocationsGroup) {
			GrSysCustomLocationNode.GrSysCustomLocationsGroup customLocationsGroup = (GrSysCustomLocationNode.GrSysCustomLocationsGroup) model;
			result = new GrSysCustomLocationsGroupTreeEditPart(
					customLocationsGroup);
		} else if (model instanceof IMFElement) {
			IMFElement mfElem = (IMFElement) model;
			Class<? extends IMFElement> publicType = mfElem.getPublicType();
			// A null config means the element type has no registered config; result stays null and
			// the error branch below runs.
			IMFTreeNodeConfig<? extends IMFElement> treeNodeConfig = getTreeNodeConfig(publicType);
			if (treeNodeConfig != null) {
				// Raw cast because a wildcard-typed config cannot be passed where a config of one
				// element type is expected.
				result = new DefaultTreeNodeEditPart((IMFTreeNodeConfig) treeNodeConfig);
			}
		} else if (model instanceof TreeNodeWrapper) {
			TreeNodeWrapper treeNode = (TreeNodeWrapper) model;
			// Flags the wrapper as a graph editor node only when it carries a graph editor input
			// element.
			boolean graphEditorNode = treeNode.getGraphEditorInputElement() != null;
			result = new TreeNodeWrapperEditPart(graphEditorNode);
		}

		// A null model matches no branch, so it also ends here and the logged type reads null;
		// callers receive null for any unhandled model.
		if (result != null) {
			result.setModel(model);
		} else {
			Logs.logError(new StringBuilder(
							"Grid edit part not registered for model type ").append(
							model != null ? model.getClass() : null).toString(),
					MFUIPlugin.getDefault().getBundle());
		}

		return result;
	}

	// ================================================
	// Nested types
	// ================================================

	private final class PropertyTreeNodeConfig extends
			AbstractTreeGridNodeConfig<IProperty> {

		private PropertyTreeNodeConfig() {
			// Passing true gives this node type rename-in-tree through NameDirectEditHandler;
			// false falls back to the base handler.
			super(true);
		}

	}

	private final class ConditionExpressionTreeNodeConfig extends
			AbstractTreeGridNodeConfig<IConditionExpression> {

		private ConditionExpressionTreeNodeConfig() {
			super(true);
		}

	}

	private final class VariableTreeNodeConfig extends
			AbstractTreeGridNodeConfig<IVariable> {

		private VariableTreeNodeConfig() {
			super(true);
		}

	}

	private final class PageTreeNodeConfig extends
			AbstractTreeGridNodeConfig<IPage> {

		private PageTreeNodeConfig() {
			super(true);
		}

	}

	private final class ScreenTreeNodeConfig extends
			AbstractTreeGridNodeConfig<IWebMLElement> {

		private ScreenTreeNodeConfig() {
			super(false);
		}

	}

	private final class ToolbarTreeNodeConfig extends
			AbstractTreeGridNodeConfig<IWebMLElement> {

		private ToolbarTreeNodeConfig() {
			super(false);
		}

	}

	private final class ContentModuleTreeNodeConfig extends
			AbstractTreeGridNodeConfig<IContentModuleDefinition> {

		private ContentModuleTreeNodeConfig() {
			super(true);
		}

	}

	private final class MasterContainerTreeNodeConfig extends
			AbstractTreeGridNodeConfig<IMasterContainer> {

		private MasterContainerTreeNodeConfig() {
			super(true);
		}

	}

	private final class GridTreeNodeConfig extends
			AbstractTreeGridNodeConfig<IGrid> {

		private GridTreeNodeConfig() {
			super(false);
		}

		@Override
		void doFillModelChildren(IGrid model, List<Object> children) {
			// With no helper the hook adds nothing, but the base fillModelChildren still appends
			// the grid's container lists and properties.
			GridHelper gridHelper = getGridHelper();
			if (gridHelper == null) {
				return;
			}

			Grid gridItem = gridHelper.getGridItem(model);
			// Both indices start at -1 and are incremented before use, so the first cell checked
			// is (0, 0); in a 2x2 grid with (0, 1) hidden, children come from (0, 0), (1, 0) and
			// (1, 1) in that order.
			int rowIndex = -1;
			for (IRow row : model.getRowList()) {
				rowIndex++;
				int columnIndex = -1;
				for (ILayoutLocation cell : row.getCellList()) {
					columnIndex++;

					// Hidden positions are skipped entirely, including their properties.
					if (gridItem.isHidden(rowIndex, columnIndex)) {
						continue;
					}

					// A cell holding a single grid shows a GRID-type grid itself or a CELL-type
					// grid's core cell; any other grid type adds nothing, and the cell's placeable
					// items are then not shown.
					IGrid grid = GridHelper.getSingleGrid(cell, false);
					if (grid != null) {
						GridType gridType = GridType.getType(grid);
						if (GridType.GRID == gridType) {
							appendToList(children, grid);
						} else if (GridType.CELL == gridType) {
							// A failure resolving the core cell is logged and that cell's
							// contribution is dropped, while the walk continues.
							try {
								ICell coreCell = GridType
										.getCoreCell(grid);
								appendToList(children, coreCell);
							} catch (Throwable t) {
								Logs.logError(t, t.getLocalizedMessage(),
										WRUIPlugin.getDefault().getBundle());
							}
						}
					} else
						appendToList(children, cell.getLayoutPlaceableItemList());

					// Cell properties are appended for every visible cell whether or not it held a
					// grid; the grid's own properties come later from the base method.
					appendToList(children, cell.getPropertyList());
				}
			}
		}
	}

	private final class CellTreeNodeConfig extends
			AbstractTreeGridNodeConfig<ILayoutLocation> {

		private CellTreeNodeConfig() {
			super(false);
		}

		@Override
		void doFillModelChildren(ILayoutLocation model, List<Object> children) {

			// Placeable items come before any grids, unlike the grid config, which shows one or
			// the other.
			appendToList(children, model.getLayoutPlaceableItemList());

			for (IGrid grid : model.getGridList()) {
				// Here only CELL-type grids are replaced by their core cell; every other grid, of
				// any type, is appended as itself.
				if (GridType.CELL == GridType.getType(grid)) {
					try {
						ICell coreCell = GridType.getCoreCell(grid);
						appendToList(children, coreCell);
					} catch (Throwable t) {
						Logs.logError(t,
								new StringBuilder("Core cell not found ")
										.append(grid).toString(), WRUIPlugin
										.getDefault().getBundle());
					}
				} else
					appendToList(children, grid);

			}

		}
	}

	private final class LayoutAttributeTreeNodeConfig extends
			AbstractTreeGridNodeConfig<ILayoutAttribute> {

		private LayoutAttributeTreeNodeConfig() {
			super(false);
		}

	}

	private final class LayoutFieldTreeNodeConfig extends
			AbstractTreeGridNodeConfig<ILayoutField> {

		private LayoutFieldTreeNodeConfig() {
			super(false);
		}

	}

	private final class LayoutEventTreeNodeConfig extends
			AbstractTreeGridNodeConfig<ILayoutEvent> {

		private LayoutEventTreeNodeConfig() {
			super(false);
		}

	}

	private final class LayoutFragmentTreeNodeConfig extends
			AbstractTreeGridNodeConfig<ILayoutFragment> {

		private LayoutFragmentTreeNodeConfig() {
			super(false);
		}

	}

	private final class SubPageTreeNodeConfig extends
			AbstractTreeGridNodeConfig<ISubPage> {

		private SubPageTreeNodeConfig() {
			super(false);
		}

	}

	private final class LayoutComponentTreeNodeConfig extends
			AbstractTreeGridNodeConfig<ILayoutComponent> {

		private LayoutComponentTreeNodeConfig() {
			super(false);
		}

	}

	private final class LayoutModuleTreeNodeConfig extends
			AbstractTreeGridNodeConfig<ILayoutModule> {

		private LayoutModuleTreeNodeConfig() {
			super(false);
		}

	}
	
	private final class AppViewTreeNodeConfig extends
			AbstractTreeGridNodeConfig<IAppView> {

		private AppViewTreeNodeConfig() {
			super(false);
		}

	}
	
	private final class ScreenSetTreeNodeConfig extends
			AbstractTreeGridNodeConfig<IScreenSet> {

		private ScreenSetTreeNodeConfig() {
			super(false);
		}

	}

	private abstract class AbstractTreeGridNodeConfig<E extends IWebMLElement>
			extends AbstractMFTreeNodeConfig<E> {

		private final boolean fSupportNameDirectEditor;

		public AbstractTreeGridNodeConfig(boolean supportNameDirectEditor) {
			// All configs register under the same "webml" key for the base config.
			super("webml");
			this.fSupportNameDirectEditor = supportNameDirectEditor;
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			// A new handler is created on each call when name editing is enabled.
			if (fSupportNameDirectEditor) {
				return new NameDirectEditHandler();
			}
			return super.getDirectEditHandler();
		}

		protected final IMFTreeNodePresentation computePresentation() {
			// Every config shares the one GrSysTreeNodePresentation instance.
			return GrSysTreeNodePresentation.INSTANCE;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			// Each policy gets the factory's full type-to-config map.
			return new DefaultTreeContainerEditPolicy(treeNodeConfigs);
		}

		@Override
		protected final void fillModelChildren(
				ModelChildrenInfo<E> modelChildrenInfo) {
			// Base children come first; everything below is appended after them, so the order of
			// the following steps is the order of the child list.
			super.fillModelChildren(modelChildrenInfo);
			E element = modelChildrenInfo.getModelElement();
			List<Object> children = modelChildrenInfo.getChildren();

			// Type-specific children from the subclass hook come before the generic container
			// lists.
			doFillModelChildren(element, children);

			// Toolbar container case
			if (element instanceof IToolbarContainer) {
				appendToList(children,
						((IToolbarContainer) element).getToolbarList());
			}

			// ScreenSet container case
			if (element instanceof IScreenSetContainer) {
				appendToList(children,
						((IScreenSetContainer) element).getScreenSetList());
			}

			// Screen container case
			if (element instanceof IScreenContainer) {
				appendToList(children,
						((IScreenContainer) element).getScreenList());
			}

			// Grid container case: the sub grid is skipped when already reached through a child
			if (element instanceof IGridContainer) {
				// A child whose grandparent is this same grid object means the grid is already
				// reached through that child, so subGrid is cleared and not appended again; the
				// comparison is by identity.
				IGrid subGrid = ((IGridContainer) element).getGrid();
				for(Object child : children){
					if(!(child instanceof IMFElement)) continue;
					IMFElement c = (IMFElement)child;
					// Every element child is dereferenced through two parent levels, so each one
					// needs a non-null parent here.
					IMFElement p = c.getParentElement().getParentElement();
					if(p == subGrid){
						subGrid = null;
						break;
					}
				}
				appendToList(children, subGrid);
			}
			
			if (element instanceof IVariableHolder) {
				appendToList(children,
						((IVariableHolder) element).getVariableList());
			}

			if (element instanceof IConditionExpressionHolder) {
				appendToList(children,
						((IConditionExpressionHolder) element)
								.getConditionExpressionList());
			}

			if (element instanceof ICustomLocationContainer) {
				appendCustomLocationsToList(
						(ICustomLocationContainer) element, children);
			}

			// Attributes precede fields, each ordered by the element's stored id order list.
			if (element instanceof ILayoutComponent) {
				appendToList(children, getOrderedLayoutChildren(element,
						LayoutComponentPartType.ATRIBUTE));
				appendToList(children, getOrderedLayoutChildren(element,
						LayoutComponentPartType.FIELD));
			}

			if (element instanceof ILayoutEventContainer) {
				appendToList(children, getOrderedLayoutChildren(element,
						LayoutComponentPartType.EVENT));
			}
			
			// The element's own properties are always appended last, after all other children.
			appendToList(children, element.getPropertyList());
		}

		/**
		 * Empty by default; only the grid and cell configs add children here.
		 */
		void doFillModelChildren(E model, List<Object> children) {
		}

		private void appendCustomLocationsToList(
				ICustomLocationContainer customLocationContainer,
				List<Object> children) {

			List<ICustomLocation> customLocations = customLocationContainer
					.getCustomLocationList();

			// only custom locations holding a cell grid contribute their core cell
			for (ICustomLocation customLocation : customLocations) {
				// A custom location with no single grid, or with a GRID-type one, contributes
				// nothing; only a CELL-type grid adds its core cell.
				IGrid grid = GridHelper
						.getSingleGrid(customLocation, false);
				if (grid != null && GridType.CELL == GridType.getType(grid)) {
					try {
						ICell coreCell = GridType.getCoreCell(grid);
						appendToList(children, coreCell);
					} catch (Throwable t) {
						Logs.logError(t,
								new StringBuilder("Core cell not found ")
										.append(grid).toString(), WRUIPlugin
										.getDefault().getBundle());
					}
				}
			}

		}

	}

	// Util
	public static List<IMFElement> getOrderedLayoutChildren(IWebMLElement element,
			LayoutComponentPartType childType) {
		// Returns children of the given part type, those named in the order attribute first, then
		// the rest.
		List<IMFElement> layoutChildren = Lists.newArrayList();
		// The order attribute holds space-separated reference ids; StringUtils.split merges runs
		// of spaces, so no empty ids are produced.
		String orderedIDRefs = element.valueOf("@"
				+ childType.orderAttributeName);
		for (String childId : StringUtils.split(orderedIDRefs, ' ')) {
			// Selects the first child of the part's element name whose reference attribute equals
			// the id; ids with no match are dropped.
			IMFElement child = element
					.selectSingleElement(childType.elementQualifiedName
							+ "[@" + childType.referenceAttributeName
							+ " = '" + childId + "']");
			if (child != null) {
				// This loop has no contains check, so an id listed twice, as in "a a", adds the
				// same child twice.
				layoutChildren.add(child);
			}
		}
		// Children missing from the order list are appended afterwards in the order selectElements
		// returns; with order "b a" and children a, b, c the result is b, a, c.
		for (IMFElement child : element
				.selectElements(childType.elementQualifiedName)) {
			// contains uses equals on the list, giving quadratic work in the number of children.
			if (!layoutChildren.contains(child)) {
				layoutChildren.add(child);
			}
		}
		return layoutChildren;
	}

	// ================================================
	// Abstract methods
	// ================================================
	public abstract GridHelper getGridHelper();

}
