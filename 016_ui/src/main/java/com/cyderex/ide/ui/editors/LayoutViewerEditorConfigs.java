/*
 * Builds, once at class load, the unmodifiable configuration maps that LayoutViewerEditor returns
 * for graph nodes, connections and tree nodes. ILayoutViewer gets a dedicated node config whose
 * children come from the layout viewer editor part's current input page. Every other public type
 * registered with the "webml" model factory gets a LayoutViewerFooGraphNodeConfig. No connection
 * configs are registered, and ILayoutViewer is the only type with a tree node config.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.editors.AbstractMFGraphNodeConfig;
import com.cyderex.commons.mf.ui.editors.IMFFigureBuilderContext;
import com.cyderex.commons.mf.ui.editors.IMFGraphConnectionConfig;
import com.cyderex.commons.mf.ui.editors.IMFGraphNodeConfig;
import com.cyderex.commons.mf.ui.editors.IMFTreeNodeConfig;
import com.cyderex.commons.mf.ui.editors.IMFTreeNodePresentation;
import com.cyderex.commons.mf.ui.editors.IModelChildrenBuilderContext;
import com.cyderex.commons.mf.ui.editpolicies.DefaultLayoutEditPolicy;
import com.cyderex.commons.mf.ui.editpolicies.DefaultTreeContainerEditPolicy;
import com.cyderex.commons.mf.ui.editpolicies.MFLayoutEditPolicy;
import com.cyderex.commons.mf.ui.figures.IMFFigure;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.ICustomLocationContainer;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IGridContainer;
import com.cyderex.ide.model.ILayoutViewer;
import com.cyderex.ide.ui.editpolicies.WebMLGraphicalNodeEditPolicy;
import com.cyderex.ide.ui.figures.LayoutViewersRootFigure;
import com.cyderex.ide.ui.grid.views.GridViewHelper;
import com.cyderex.ide.ui.grid.views.LayoutViewerEditorPart;
import com.cyderex.ide.ui.viewers.LayoutViewerFooGraphNodeConfig;
import com.cyderex.ide.ui.viewers.LayoutViewerGraphNodePresentation;
import com.cyderex.ide.ui.viewers.WebMLTreePresentation;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.gef.EditPolicy;

public final class LayoutViewerEditorConfigs {
	public static final Map<Class<? extends IMFElement>, IMFGraphNodeConfig> GRAPH_NODE_CONFIGS;
	public static final Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> CONNECTION_CONFIGS;
	public static final Map<Class<? extends IMFElement>, IMFTreeNodeConfig<? extends IMFElement>> TREE_NODE_CONFIGS;
	
	static {
		Map<Class<? extends IMFElement>, IMFGraphNodeConfig> nodeConfigs = Maps.newHashMap();
		// This entry is added before the loop, so the containsKey check there keeps it rather than
		// replacing it with the fallback.
		nodeConfigs.put(ILayoutViewer.class, new LayoutViewerGraphNodeConfig());
		
		Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> connectionConfigs = Maps.newHashMap();
		Map<Class<? extends IMFElement>, IMFTreeNodeConfig<? extends IMFElement>> treeNodeConfigs = Maps.newHashMap();
		
		treeNodeConfigs.put(ILayoutViewer.class, new LayoutViewerTreeNodeConfig());
							
		// This runs in the static initializer, so the "webml" model factory must be available when
		// the class is first used; an exception here stops the class from initializing.
		for (Class<? extends IMFElement> cl : MFRegistry.getModelFactory("webml").getQualifiedNameByPublicTypes().keySet()) {
			if (nodeConfigs.containsKey(cl)) {
				continue;
			}
			// Each remaining type gets its own new fallback config instance.
			nodeConfigs.put(cl, new LayoutViewerFooGraphNodeConfig());
		}
		
		// The maps are wrapped as unmodifiable, so callers cannot change the shared maps.
		GRAPH_NODE_CONFIGS = Collections.unmodifiableMap(nodeConfigs);
		CONNECTION_CONFIGS = Collections.unmodifiableMap(connectionConfigs);
		TREE_NODE_CONFIGS = Collections.unmodifiableMap(treeNodeConfigs);
	}

	private static final class LayoutViewerGraphNodeConfig extends AbstractMFGraphNodeConfig {
		public LayoutViewerGraphNodeConfig() {
			super(new LayoutViewerGraphNodePresentation());
		}

		@Override
		public final List<?> doGetModelChildren(IMFElement modelElem, IModelChildrenBuilderContext context) {
			// The base children are copied into a mutable list, and the input page and its content
			// are appended after them.
			List<Object> children = Lists.newArrayList(super.doGetModelChildren(modelElem, context));

			// If no layout viewer editor part is found for this multi-editor, only the base
			// children are returned.
			LayoutViewerEditorPart layoutViewerEditorPart = GridViewHelper.retrieveLayoutViewerEditorPart(context.getGraphEditor().getMultiEditor());
			if (layoutViewerEditorPart != null) {
				IGenericPanelLike inputPage = layoutViewerEditorPart.getInputPage();
				// The input page is added even when it is neither a grid container nor a custom
				// location container.
				children.add(inputPage);
				if (inputPage instanceof IGridContainer) {
					IGridContainer gridContainer = (IGridContainer) inputPage;
					List<IGrid> gridList = gridContainer.getGridList();
					
					for (IGrid grid : gridList) {
						children.add(grid);
						children.addAll(grid.selectElements(".//*"));
					}
				}
				
				// This is not an else branch: a page that is both kinds contributes its grids
				// first, then its custom locations.
				if (inputPage instanceof ICustomLocationContainer) {
					ICustomLocationContainer customlocationContainer = (ICustomLocationContainer) inputPage;
					List<ICustomLocation> customLocationList = customlocationContainer.getCustomLocationList();
					
					for (ICustomLocation customLocation : customLocationList) {
						children.add(customLocation);
						children.addAll(customLocation.selectElements(".//*"));
					}
				}
			}
	
			return children;
		}
	
		@Override
		public final IMFFigure createFigure(IMFElement modelElem, IMFFigureBuilderContext context) {
			// The same root figure type is used for every layout viewer element.
			return new LayoutViewersRootFigure();
		}
		
		@Override
		public final EditPolicy createGraphicalNodeEditPolicy() {
			return new WebMLGraphicalNodeEditPolicy();
		}
		
		@Override
		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new DefaultLayoutEditPolicy();
		}
	}
	
	private static final class LayoutViewerTreeNodeConfig extends AbstractWebTreeNodeConfig<ILayoutViewer> {
		public LayoutViewerTreeNodeConfig() {
			super("webml");
		}

		@Override
		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}
		
		@Override
		public final EditPolicy createTreeContainerEditPolicy() {
			// TREE_NODE_CONFIGS is read only when this method runs. The method must not be called
			// before the static initializer finishes, because the field is still null until then.
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
	}
}
