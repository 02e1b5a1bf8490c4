/*
 * Builds the edit parts for the page outline tree of standard grid elements. A static, read-only
 * map links each element's public type to a node config, and createEditPart wraps the config it
 * finds in a DefaultTreeNodeEditPart, or builds a TreeNodeWrapperEditPart for wrapper nodes.
 * Models it cannot match are logged and get null. All configs share one base class that supplies
 * the presentation and gathers child nodes in a fixed order. Every config's container edit policy
 * receives the same shared map.
 */
package com.cyderex.ide.ui.grid.std.editparts;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.AbstractMFTreeNodeConfig;
import com.cyderex.commons.mf.ui.editors.DefaultTreeNodeEditPart;
import com.cyderex.commons.mf.ui.editors.IMFDirectEditHandler;
import com.cyderex.commons.mf.ui.editors.IMFTreeNodeConfig;
import com.cyderex.commons.mf.ui.editors.IMFTreeNodePresentation;
import com.cyderex.commons.mf.ui.editors.NameDirectEditHandler;
import com.cyderex.commons.mf.ui.editors.TreeNodeWrapperEditPart;
import com.cyderex.commons.mf.ui.editpolicies.DefaultTreeContainerEditPolicy;
import com.cyderex.commons.mf.ui.viewers.TreeNodeWrapper;
import com.cyderex.ide.core.LayoutComponentPartType;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.core.grid.Grid;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.core.grid.GridItem;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IConditionExpression;
import com.cyderex.ide.model.IConditionExpressionHolder;
import com.cyderex.ide.model.IContentModuleDefinition;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.ICustomLocationContainer;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IGridContainer;
import com.cyderex.ide.model.ILayoutAttribute;
import com.cyderex.ide.model.ILayoutComponent;
import com.cyderex.ide.model.ILayoutEvent;
import com.cyderex.ide.model.ILayoutEventContainer;
import com.cyderex.ide.model.ILayoutField;
import com.cyderex.ide.model.ILayoutFragment;
import com.cyderex.ide.model.ILayoutModule;
import com.cyderex.ide.model.IMasterContainer;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IProperty;
import com.cyderex.ide.model.IRow;
import com.cyderex.ide.model.IScreen;
import com.cyderex.ide.model.ISubPage;
import com.cyderex.ide.model.IToolbar;
import com.cyderex.ide.model.IVariable;
import com.cyderex.ide.model.IVariableHolder;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.grid.grsys.editparts.GrSysOutlineEditPartFactory;
import com.cyderex.ide.ui.grid.std.views.StdTreeGridPresentation;
import com.cyderex.ide.ui.grid.views.AbstractGridContentOutlineEditPartFactory;
import com.cyderex.ide.ui.grid.views.AbstractGridContentOutlinePage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;

/**
 * Edit Part Factory for Standard Grid elements in the page outline.
 */
public final class StdOutlineEditPartFactory extends AbstractGridContentOutlineEditPartFactory {

	/**
	 * Keyed by the exact public type an element reports. Lookups are exact-match, so an element
	 * whose public type is not a key here gets no outline node even if it implements a registered
	 * interface.
	 */
	public static final Map<Class<? extends IMFElement>, IMFTreeNodeConfig<? extends IMFElement>> TREE_NODE_CONFIGS;
	/**
	 * A read-only view of the keys of TREE_NODE_CONFIGS, so it always holds the same types as the
	 * map.
	 */
	public static final Set<Class<? extends IMFElement>> TREE_NODE_CONFIG_KEYS;
	
	static {
		// Each public type may be put only once, because a second put for the same class would
		// silently replace the earlier config.
		Map<Class<? extends IMFElement>, IMFTreeNodeConfig<? extends IMFElement>> treeNodeMap = Maps.newHashMap();

		treeNodeMap.put(IConditionExpression.class, new ConditionExpressionTreeNodeConfig());
		
		// Basic Web Model parts
		treeNodeMap.put(IProperty.class, new PropertyTreeNodeConfig());

		// Standard Grid parts
		treeNodeMap.put(IPage.class, new PageTreeNodeConfig());
		// The Screen and Toolbar configs add no type-specific children, so these nodes show only
		// what the shared fill step gathers.
		treeNodeMap.put(IScreen.class, new ScreenTreeNodeConfig());
		treeNodeMap.put(IToolbar.class, new ToolbarTreeNodeConfig());
		treeNodeMap.put(IContentModuleDefinition.class, new ContentModuleTreeNodeConfig());
		treeNodeMap.put(ICustomLocation.class, new CustomLocationTreeNodeConfig());
		treeNodeMap.put(IMasterContainer.class, new MasterContainerTreeNodeConfig());
		treeNodeMap.put(IGrid.class, new GridTreeNodeConfig());
		treeNodeMap.put(IRow.class, new RowTreeNodeConfig());
		treeNodeMap.put(ICell.class, new CellTreeNodeConfig());
		
		// Layout parts
		treeNodeMap.put(ILayoutAttribute.class, new LayoutAttributeTreeNodeConfig());
		treeNodeMap.put(ILayoutField.class, new LayoutFieldTreeNodeConfig());
		treeNodeMap.put(ILayoutEvent.class, new LayoutEventTreeNodeConfig());
		treeNodeMap.put(ILayoutFragment.class, new LayoutFragmentTreeNodeConfig());
		treeNodeMap.put(ISubPage.class, new SubPageTreeNodeConfig());
		treeNodeMap.put(ILayoutComponent.class, new LayoutComponentTreeNodeConfig());
		treeNodeMap.put(ILayoutModule.class, new LayoutModuleTreeNodeConfig());
		treeNodeMap.put(IVariable.class, new VariableTreeNodeConfig());

		// The map is wrapped before it is published, so the public field cannot be used to add or
		// replace configs after class initialisation.
		TREE_NODE_CONFIGS = Collections.unmodifiableMap(treeNodeMap);
		TREE_NODE_CONFIG_KEYS = Collections.unmodifiableSet(TREE_NODE_CONFIGS.keySet());
	}
	
	
	/**
	 * Constructor.
	 * @param gridContentOutlinePage
	 */
	public StdOutlineEditPartFactory(AbstractGridContentOutlinePage gridContentOutlinePage) {
		// The outline page is kept by the base factory.
		super(gridContentOutlinePage);
	}

	/**
	 * @see org.eclipse.gef.EditPartFactory#createEditPart(org.eclipse.gef.EditPart,
	 *      java.lang.Object)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public EditPart createEditPart(EditPart context, Object model) {
		EditPart editPart = null;
		// Only elements and tree node wrappers are handled here; any other model type falls
		// through to the error branch.
		if (model instanceof IMFElement) {
			IMFElement mfElem = (IMFElement) model;
			Class<? extends IMFElement> publicType = mfElem.getPublicType();
			// containsKey is checked before get so that an unregistered type leaves editPart null
			// instead of passing a null config to the edit part.
			if (TREE_NODE_CONFIGS.containsKey(publicType)) {
				editPart = new DefaultTreeNodeEditPart(TREE_NODE_CONFIGS.get(publicType));
			}
		} else if (model instanceof TreeNodeWrapper) {
			TreeNodeWrapper wrapper = (TreeNodeWrapper) model;
			// The wrapper edit part receives true only when the wrapper carries a graph editor
			// input element.
			editPart = new TreeNodeWrapperEditPart(wrapper.getGraphEditorInputElement() != null);
		}
		
		if (editPart != null) {
			// The model is attached only after an edit part exists, so callers receive either a
			// fully bound part or null.
			editPart.setModel(model);
		} else {
			// This branch covers an unregistered public type, a wrapper that is not an element,
			// and any other object. The message records both the runtime class and the model's
			// string form.
			String msg = new StringBuilder()
				.append("Grid edit part not registered for model of type ")
				.append(model.getClass()).append(": ")
				.append(model)
				.toString();
			Logs.logError(msg, MFUIPlugin.getDefault().getBundle());
		}
		
		// The result may be null, so callers must handle a missing outline node.
		return editPart;
	}

	
	/**
	 * Shared base for every outline config. It fixes the presentation and the order of children,
	 * and lets subclasses contribute only through doFillModelChildren.
	 */
	private static abstract class AbstractTreeGridNodeConfig<E extends IWebMLElement> extends AbstractMFTreeNodeConfig<E> {
		
		public AbstractTreeGridNodeConfig() {
			super("webml");
		}
		
		@Override
		protected final IMFTreeNodePresentation computePresentation() {
			// All configs return the same presentation singleton. The method is final, so no
			// subclass can change how nodes look.
			return StdTreeGridPresentation.INSTANCE;
		}
		
		
		@Override
		protected final void fillModelChildren(ModelChildrenInfo<E> modelChildrenInfo) {
			// Whatever the superclass contributes comes before everything appended below. The list
			// order is the order of nodes in the tree.
			super.fillModelChildren(modelChildrenInfo);
			
			E element = modelChildrenInfo.getModelElement();
			List<Object> children = modelChildrenInfo.getChildren();
			
			// Type-specific children come first. The interface checks below then add the grid,
			// variables, condition expressions, custom locations, layout parts and finally
			// properties, in that order.
			doFillModelChildren(element, children);
			if (element instanceof IGridContainer) {
				appendToList(children, ((IGridContainer) element).getGrid());
			}
			if (element instanceof IVariableHolder) {
				appendToList(children, ((IVariableHolder) element).getVariableList());
			}
			if(element instanceof IConditionExpressionHolder) {
				appendToList(children, ((IConditionExpressionHolder) element).getConditionExpressionList());
			}
			if (element instanceof ICustomLocationContainer) {
				appendToList(children, ((ICustomLocationContainer)element).getCustomLocationList());
			}
			if (element instanceof ILayoutComponent) {
				// Layout attributes are placed before layout fields. The order inside each group
				// comes from the grid system factory's helper.
				appendToList(children, GrSysOutlineEditPartFactory.getOrderedLayoutChildren(element, LayoutComponentPartType.ATRIBUTE));
				appendToList(children, GrSysOutlineEditPartFactory.getOrderedLayoutChildren(element, LayoutComponentPartType.FIELD));
			}
			if (element instanceof ILayoutEventContainer) {
				appendToList(children, GrSysOutlineEditPartFactory.getOrderedLayoutChildren(element, LayoutComponentPartType.EVENT));
			}
			// Properties are always appended last. RowTreeNodeConfig relies on this when it cuts
			// the properties off the end of its row children.
			appendToList(children, element.getPropertyList());
		}
		
		/** @param element The element already casted. */
		void doFillModelChildren(E element, List<Object> children) {
			// Nothing by default
		}
		
	}
	
	
	
	/**
	 * A cell node lists its layout items before the shared children.
	 */
	private static final class CellTreeNodeConfig extends AbstractTreeGridNodeConfig<ICell> {
		
		@Override
		void doFillModelChildren(ICell element, List<Object> children) {
			appendToList(children, element.getLayoutItemList());
		}
		
		@Override
		public final EditPolicy createTreeContainerEditPolicy() {
			// The policy receives the whole config map, the same map that every other config
			// passes.
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
		
	}
	
	private static final class CustomLocationTreeNodeConfig extends AbstractTreeGridNodeConfig<ICustomLocation> {
		
		@Override
		void doFillModelChildren(ICustomLocation element, List<Object> children) {
			appendToList(children, element.getLayoutItemList());
		}
		
		@Override
		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
		
	}
	
	/**
	 * Grid nodes list only those rows that would show at least one child.
	 */
	private static final class GridTreeNodeConfig extends AbstractTreeGridNodeConfig<IGrid> {
		
		@Override
		void doFillModelChildren(IGrid element, List<Object> children) {
			List<IRow> rows = new ArrayList<IRow>();
			for (IRow row : element.getRowList()) {
				// The row children include properties, so a row whose cells are all hidden is
				// still listed if it has a property. A row with three hidden cells and no
				// properties yields an empty list and is left out.
				if (!RowTreeNodeConfig.getRowChildren(row).isEmpty())
					rows.add(row);
			}
			appendToList(children, rows);
		}
		
		@Override
		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
		
	}
	
	private static final class RowTreeNodeConfig extends AbstractTreeGridNodeConfig<IRow> {
		
		@Override
		void doFillModelChildren(IRow element, List<Object> children) {
			// Properties are added by the common fill step, so only the visible cells are taken here.
			List<?> rowChildren = getRowChildren(element);
			// The row children are the visible cells followed by the row properties, so dropping
			// the last getPropertyList().size() entries leaves only the cells. With two visible
			// cells and one property, the list has three entries and subList(0, 2) keeps the two
			// cells.
			appendToList(children, rowChildren.subList(0, rowChildren.size() - element.getPropertyList().size()));
		}
		
		/**
		 * This helper is static so that the grid config can test rows without an edit part. It
		 * casts its argument to IRow, so any other element raises a ClassCastException.
		 */
		public static final List<?> getRowChildren(IMFElement modelElem) {
			IRow row = (IRow) modelElem;
			List<IMFElement> children = Lists.newArrayList();
			// By default every cell is visible. This copy is kept when the row has no top-level
			// panel ancestor or when its grid does not resolve to a Grid item.
			List<ICell> visibleCells = Lists.newArrayList(row.getCellList());
			
			IGenericPanelLike topLevelAncestorPage = WebModelHelper.getTopLevelGenericPanelLike(row);
			if (topLevelAncestorPage != null) {
				// The row index is the row's position in its parent's row list, so the parent must
				// be an IGrid.
				int rowIndex = ((IGrid) row.getParentElement()).getRowList().indexOf(row);
				// A new helper is built from the top-level panel on every call, so visibility
				// always reflects the current layout.
				GridHelper helper = new GridHelper(topLevelAncestorPage);
				GridItem gridItem = helper.getGridItem((IWebMLElement) row.getParentElement());
				// only cells not hidden by the grid layout are shown
				if (gridItem instanceof Grid) {
					visibleCells = new ArrayList<ICell>();
					List<ICell> cells = row.getCellList();
					for (int columnIndex = 0; columnIndex < cells.size(); columnIndex++) {
						// A cell's column index is its position in the row's cell list. For
						// example, if the layout hides (1, 1), row 1 with cells c0, c1, c2 keeps
						// only c0 and c2.
						if (!((Grid) gridItem).isHidden(rowIndex, columnIndex)) {
							visibleCells.add(cells.get(columnIndex));
						}
					}
				}
			}
			appendToList(children, visibleCells);
			// Properties follow the cells. Both doFillModelChildren and the grid's emptiness check
			// depend on this order.
			appendToList(children, row.getPropertyList());
			return children;
		}
		
		@Override
		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
		
	}
	

	
	

	// Parts which require special management
	
	
	private static final class PropertyTreeNodeConfig extends AbstractTreeGridNodeConfig<IProperty> {
		
		@Override
		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
		
		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			// Property nodes can be renamed in place through the name handler. The same applies to
			// condition expressions, variables, pages, content modules and master containers.
			return new NameDirectEditHandler();
		}
		
	}
	
	private static final class ConditionExpressionTreeNodeConfig extends AbstractTreeGridNodeConfig<IConditionExpression> {
		
		@Override
		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
		
		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
		
	}
	
	private static final class VariableTreeNodeConfig extends AbstractTreeGridNodeConfig<IVariable> {
		
		@Override
		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
		
		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
		
	}
	
	

	private static final class PageTreeNodeConfig extends AbstractTreeGridNodeConfig<IPage> {
		
		@Override
		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
		
		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
		
	}
	
	/**
	 * Unlike the page config, the screen and toolbar configs provide no direct edit handler.
	 */
	private static final class ScreenTreeNodeConfig extends AbstractTreeGridNodeConfig<IWebMLElement> {
		
		@Override
		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
		
	}
	
	private static final class ToolbarTreeNodeConfig extends AbstractTreeGridNodeConfig<IWebMLElement> {
		
		@Override
		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
		
	}
	
	private static final class ContentModuleTreeNodeConfig extends AbstractTreeGridNodeConfig<IContentModuleDefinition> {
		
		@Override
		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
		
		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
		
	}
	
	private static final class MasterContainerTreeNodeConfig extends AbstractTreeGridNodeConfig<IMasterContainer> {
		
		@Override
		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
		
		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
		
	}
	
	/**
	 * None of the layout part configs provides a direct edit handler, so these nodes cannot be
	 * renamed in the tree.
	 */
	private static final class LayoutAttributeTreeNodeConfig extends AbstractTreeGridNodeConfig<ILayoutAttribute> {
		
		@Override
		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
		
	}
	
	private static final class LayoutFieldTreeNodeConfig extends AbstractTreeGridNodeConfig<ILayoutField> {
		
		@Override
		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
		
	}
	
	private static final class LayoutEventTreeNodeConfig extends AbstractTreeGridNodeConfig<ILayoutEvent> {
		
		@Override
		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
		
	}
	
	private static final class LayoutFragmentTreeNodeConfig extends AbstractTreeGridNodeConfig<ILayoutFragment> {
		
		@Override
		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
		
	}
	
	private static final class SubPageTreeNodeConfig extends AbstractTreeGridNodeConfig<ISubPage> {
		
		/**
		 * This method overrides the base method even though it carries no annotation, so it
		 * behaves like the other configs.
		 */
		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
		
	}
	
	private static final class LayoutComponentTreeNodeConfig extends AbstractTreeGridNodeConfig<ILayoutComponent> {
		
		@Override
		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
		
	}
	
	private static final class LayoutModuleTreeNodeConfig extends AbstractTreeGridNodeConfig<ILayoutModule> {
		
		@Override
		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
		
		
	}



}
