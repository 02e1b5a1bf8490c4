/*
 * Turns an item from the grid tree's pool into the new model element to place in a grid.
 * isSupported filters the pool objects it accepts. get builds the matching element: default grids
 * for grid and cell containers, layout components and modules, a sub-page holding a default grid
 * for a page, and layout events, fragments, attributes and fields. Each reference element points
 * back to its owning view component or panel by id. Grid sizes come from the layout system in
 * effect for the columnCountOwner element.
 */
package com.cyderex.ide.ui.grid.grsys.commands;

import com.google.common.base.Preconditions;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.core.grid.grsys.converter.GridSystemFixerHelper;
import com.cyderex.ide.core.grid.grsys.converter.GridType;
import com.cyderex.ide.core.grid.managers.ILayoutSystem;
import com.cyderex.ide.core.grid.managers.LayoutSystemManager;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.ILayoutAttribute;
import com.cyderex.ide.model.ILayoutEvent;
import com.cyderex.ide.model.ILayoutField;
import com.cyderex.ide.model.ILayoutFragment;
import com.cyderex.ide.model.IModule;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IPanel;
import com.cyderex.ide.model.ISubPage;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.ui.grid.views.GridTreeNodes.Attribute;
import com.cyderex.ide.ui.grid.views.GridTreeNodes.CellContainer;
import com.cyderex.ide.ui.grid.views.GridTreeNodes.Event;
import com.cyderex.ide.ui.grid.views.GridTreeNodes.Field;
import com.cyderex.ide.ui.grid.views.GridTreeNodes.FooGridTreeNode;
import com.cyderex.ide.ui.grid.views.GridTreeNodes.FragmentType;
import com.cyderex.ide.ui.grid.views.GridTreeNodes.GridContainer;
import com.cyderex.ide.ui.grid.views.GridTreeNodes.IdRef;
import com.cyderex.ide.ui.grid.views.GridTreeNodes.IdRefOfPanel;
import com.cyderex.ide.ui.grid.views.GridTreeNodes.IdRefOfViewComponent;
import com.cyderex.ide.ui.grid.views.GridTreeNodes.Mode;
import com.cyderex.ide.ui.grid.views.GridTreeNodes.ModuleGridTreeNode;
import com.cyderex.ide.ui.grid.views.GridTreeNodes.PanelEvent;
import com.cyderex.ide.ui.grid.views.GridTreeNodes.RoamingEvent;
import com.cyderex.ide.ui.grid.views.GridTreeNodes.ViewComponentGridTreeNode;

final class ElementByPoolNodeFactory {

	private ElementByPoolNodeFactory() {}

	/**
	 * An IPage counts only when it sits in a panel-like element or an alternative. Everything
	 * else not listed is rejected.
	 */
	public static boolean isSupported(Object poolNode) {
		// FooGridTreeNode, module and view-component nodes, any IdRef and any IAlternative are
		// accepted with no further check.
		if (poolNode instanceof FooGridTreeNode) {
			return true;
		} else if (poolNode instanceof ModuleGridTreeNode) {
			return true;
		} else if (poolNode instanceof ViewComponentGridTreeNode) {
			return true;
		} else if (poolNode instanceof IdRef) {
			return true;
		} else if (poolNode instanceof IAlternative) {
			return true;
		} else if (poolNode instanceof IPage) {
			IMFElement parent = ((IPage) poolNode).getParentElement();
			if (parent instanceof IGenericPanelLike) {
				return true;
			}
			if (parent instanceof IAlternative) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds a new element for poolNode. columnCountOwner is used only to look up the layout
	 * system for grid column counts. The order of the instanceof checks decides which branch a
	 * node takes.
	 */
	static IMFElement get(Object poolNode, IMFElement columnCountOwner) {

		if (poolNode instanceof CellContainer) {
			// checkNotNull throws NullPointerException when no layout system applies to the owner.
			// In this branch the system's column count is not used, because a cell grid is always
			// built with one column.
			final ILayoutSystem layoutSystem = LayoutSystemManager.INSTANCE.getCurrentLayoutSystem(columnCountOwner);
			Preconditions.checkNotNull(layoutSystem);
			return GridSystemFixerHelper.createDefaultGrid(1, false, GridType.CELL);
		}

		if (poolNode instanceof GridContainer) {
			final ILayoutSystem layoutSystem = LayoutSystemManager.INSTANCE.getCurrentLayoutSystem(columnCountOwner);
			Preconditions.checkNotNull(layoutSystem);
			// The column count comes from the layout system, so the new grid matches the grids of
			// the surrounding owner.
			return GridSystemFixerHelper.createDefaultGrid(layoutSystem.getGridColumnCount(columnCountOwner), true,
					GridType.GRID);
		}
		// A raw IViewComponent has its project type looked up from the project of the file that
		// holds its model; a tree node already carries one.
		if (poolNode instanceof ViewComponentGridTreeNode || poolNode instanceof IViewComponent) {
			IViewComponent viewComponent = null;
			ComponentsProjectType componentsProjectType;
			if (poolNode instanceof IViewComponent) {
				viewComponent = (IViewComponent) poolNode;
				componentsProjectType = ComponentsProjectType.getSupportedType(MFPlugin.getDefault()
						.getFile(viewComponent.getRootElement()).getProject());
			} else {
				viewComponent = ((ViewComponentGridTreeNode) poolNode).getViewComponent();
				componentsProjectType = ((ViewComponentGridTreeNode) poolNode).componentsProjectType;
			}
			return WebMLElementHelper.createLayoutComponent(viewComponent, viewComponent.getRootElement(),
					componentsProjectType);
		}
		// Accepts either the module itself or its tree node, and builds a layout module in the
		// module's own model.
		if (poolNode instanceof ModuleGridTreeNode || poolNode instanceof IModule) {
			IModule module = null;
			if (poolNode instanceof IModule) {
				module = (IModule) poolNode;
			} else {
				module = ((ModuleGridTreeNode) poolNode).getModule();
			}
			return WebMLElementHelper.createLayoutModule(module, module.getRootElement());
		}

		// A page becomes a sub-page created under the page's parent. It refers to the page by its
		// id and holds a new default grid sized by the layout system. A page outside a panel-like
		// element or alternative throws IllegalStateException, which matches the rule in
		// isSupported.
		if (poolNode instanceof IPage) {
			IPage page = (IPage) poolNode;
			IMFElement parent = page.getParentElement();
			if (parent instanceof IGenericPanelLike || parent instanceof IAlternative) {
				final String pageId = ((IPage) poolNode).valueOf("@id");
				MFElement newLayoutSubPage = WebMLElementHelper.createElement(ISubPage.class, parent,
						parent.getRootElement(), false, false);
				newLayoutSubPage.setAttribute("pageId", pageId);

				final ILayoutSystem layoutSystem = LayoutSystemManager.INSTANCE
						.getCurrentLayoutSystem(columnCountOwner);
				Preconditions.checkNotNull(layoutSystem);
				final IGrid grid = GridSystemFixerHelper.createDefaultGrid(layoutSystem.getGridColumnCount(columnCountOwner), true,
						GridType.GRID);
				newLayoutSubPage.addChild(grid, null);
				return newLayoutSubPage;
			} else {
				throw new IllegalStateException();
			}
		}

		// Creates a roaming event under its parent. The descriptor's event type is written after
		// setEventType, so that call cannot replace it.
		if (poolNode instanceof RoamingEvent) {
			final RoamingEvent roamingEvent = (RoamingEvent) poolNode;
			final IMFRootElement rootElement = roamingEvent.getParent().getRootElement();
			MFElement newLayoutSubElem = WebMLElementHelper.createElement(ILayoutEvent.class, roamingEvent.getParent(),
					rootElement, false, false);
			WebMLElementHelper.setEventType((ILayoutEvent) newLayoutSubElem, rootElement);
			newLayoutSubElem.setAttribute("eventType", roamingEvent.roamingEventDescriptor.getEventType());
			return newLayoutSubElem;
		}

		if (poolNode instanceof FragmentType) {
			final FragmentType fragmentType = (FragmentType) poolNode;
			final IMFRootElement rootElement = fragmentType.getParent().getRootElement();
			MFElement newLayoutSubElem = WebMLElementHelper.createElement(ILayoutFragment.class,
					fragmentType.getParent(), rootElement, false, false);
			// Stores the fragment's type as its value string, under the fragment's parent.
			newLayoutSubElem.setAttribute("type", fragmentType.layoutFragmentType.value);
			return newLayoutSubElem;
		}

		// Attribute and field references default to FULL mode, which is written lowercased as
		// "full". Event references get no mode attribute; instead setEventType runs after their
		// attributes are set. The new element records the owner's id under componentId and the
		// reference id under attrName. Any other subtype throws IllegalStateException.
		if (poolNode instanceof IdRefOfViewComponent) {

			String attrName = null;
			Class<? extends IMFElement> publicType = null;

			IdRefOfViewComponent node = (IdRefOfViewComponent) poolNode;
			Mode mode = null;

			if (poolNode instanceof Attribute) {
				attrName = "attribute";
				publicType = ILayoutAttribute.class;
				mode = node.mode;
				if (mode == null) {
					mode = Mode.FULL;
				}
			} else if (poolNode instanceof Field) {
				attrName = "field";
				publicType = ILayoutField.class;
				mode = node.mode;
				if (mode == null) {
					mode = Mode.FULL;
				}
			} else if (poolNode instanceof Event) {
				attrName = "event";
				publicType = ILayoutEvent.class;
			} else {
				throw new IllegalStateException();
			}

			IViewComponent viewComponent = node.owner;
			final IMFRootElement rootElement = viewComponent.getRootElement();
			MFElement newLayoutSubElem = WebMLElementHelper.createElement(publicType, viewComponent, rootElement, false,
					false);
			newLayoutSubElem.setAttribute("componentId", viewComponent.valueOf("@id"));
			if (mode != null) {
				newLayoutSubElem.setAttribute("mode", mode.name().toLowerCase());
			}
			newLayoutSubElem.setAttribute(attrName, node.idRef);
			if (newLayoutSubElem instanceof ILayoutEvent) {
				WebMLElementHelper.setEventType((ILayoutEvent) newLayoutSubElem, rootElement);
			}
			return newLayoutSubElem;
		}

		// Panel references support only PanelEvent. The element records the panel's id under
		// panelId and the referenced event under event; any other subtype throws
		// IllegalStateException.
		if (poolNode instanceof IdRefOfPanel) {

			String attrName = null;
			Class<? extends IMFElement> publicType = null;

			IdRefOfPanel node = (IdRefOfPanel) poolNode;
			if (poolNode instanceof PanelEvent) {
				attrName = "event";
				publicType = ILayoutEvent.class;
			} else {
				throw new IllegalStateException();
			}

			IGenericPanelLike panel = node.owner;
			final IMFRootElement rootElement = panel.getRootElement();
			MFElement newLayoutSubElem = WebMLElementHelper.createElement(publicType, panel, rootElement, false, false);
			newLayoutSubElem.setAttribute("panelId", panel.valueOf("@id"));
			newLayoutSubElem.setAttribute(attrName, node.idRef);
			if (newLayoutSubElem instanceof ILayoutEvent) {
				WebMLElementHelper.setEventType((ILayoutEvent) newLayoutSubElem, rootElement);
			}
			return newLayoutSubElem;

		}

		// Reached for any pool object that no branch above handles, so the caller receives null.
		return null;
	}
}
