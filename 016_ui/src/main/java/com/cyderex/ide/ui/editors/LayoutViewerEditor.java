/*
 * Configures a graph editor for the "webml" model that shows a layout viewer. Node, connection and
 * tree configurations come from the shared maps in LayoutViewerEditorConfigs, and ILayoutViewer is
 * the only root public type. Both palette fill hooks leave the palette empty, and both top
 * toolbars get the same control and zoom entries. The context menu contributor it creates offers
 * no menu. The editor refresh strategy is created lazily and kept per editor, while the title
 * presentation and selection handler are static instances shared by every editor of this class.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.MFUIRegistry;
import com.cyderex.commons.mf.ui.actions.CollapseAllAction;
import com.cyderex.commons.mf.ui.actions.ExpandAllAction;
import com.cyderex.commons.mf.ui.actions.PluginSelectionAction;
import com.cyderex.commons.mf.ui.editors.IMFEditorRefreshStrategy;
import com.cyderex.commons.mf.ui.editors.IMFGotoMarkerHandler;
import com.cyderex.commons.mf.ui.editors.IMFGraphConnectionConfig;
import com.cyderex.commons.mf.ui.editors.IMFGraphNodeConfig;
import com.cyderex.commons.mf.ui.editors.IMFOutlineRefreshStrategy;
import com.cyderex.commons.mf.ui.editors.IMFSelectionHandler;
import com.cyderex.commons.mf.ui.editors.IMFTitlePresentation;
import com.cyderex.commons.mf.ui.editors.IMFTreeNodeConfig;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFGraphEditorEditPartFactory;
import com.cyderex.commons.mf.ui.palette.IMFPaletteEditPartFactory;
import com.cyderex.commons.mf.ui.palette.VerticalPaletteEditPartFactory;
import com.cyderex.commons.mf.ui.viewers.IMFContextMenuContributor;
import com.cyderex.commons.mf.ui.viewers.MFContextMenuActionInfo;
import com.cyderex.ide.model.ILayoutViewer;
import com.cyderex.ide.ui.viewers.LayoutViewerOutlineRefreshStrategy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.eclipse.gef.LayerConstants;
import org.eclipse.gef.palette.PaletteContainer;
import org.eclipse.gef.palette.PaletteRoot;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.gef.ui.palette.PaletteViewer;
import org.eclipse.jface.action.Action;

public final class LayoutViewerEditor extends MFGraphEditor {
	/**
	 * Shared by all instances of this editor; only the refresh strategy below is held per
	 * instance.
	 */
	private static final IMFTitlePresentation TITLE_PRES = new WebMLTitlePresentation();
	private static final IMFGotoMarkerHandler GOTO_MARKER_HANDLER = null;
	private static final IMFSelectionHandler SELECTION_HANDLER = new LayoutViewerEditorSelectionHandler();
	
	/**
	 * Set on the first call to getRefreshStrategy and reused for this editor's lifetime.
	 */
	private IMFEditorRefreshStrategy refreshStrategy = null;

	@Override
	protected final String getModelId() {
		// Also used as the key for palette viewer preferences in setPaletteViewer.
		// LayoutViewerEditorConfigs builds its maps from the "webml" model factory, so the two ids
		// must stay in step.
		return "webml";
	}

	@Override
	public final IMFEditorRefreshStrategy getRefreshStrategy() {
		// Lazy creation means every caller on this editor gets the same strategy instance.
		if (refreshStrategy == null) {
			refreshStrategy = new LayoutViewerEditorRefreshStrategy();
			Preconditions.checkNotNull(refreshStrategy);
		}
		return refreshStrategy;
	}

	@Override
	protected final IMFGotoMarkerHandler getGotoMarkerHandler() {
		return GOTO_MARKER_HANDLER;
	}

	@Override
	public final IMFSelectionHandler getSelectionHandler() {
		return SELECTION_HANDLER;
	}

	@Override
	public final IMFTitlePresentation getTitlePresentation() {
		return TITLE_PRES;
	}

	@Override
	protected final Map<Class<? extends IMFElement>, IMFGraphNodeConfig> getGraphNodeConfigs() {
		// The config maps are unmodifiable and built once when LayoutViewerEditorConfigs is
		// loaded, so every editor shares the same config objects.
		return LayoutViewerEditorConfigs.GRAPH_NODE_CONFIGS;
	}

	@Override
	protected final Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> getConnectionConfigs() {
		return LayoutViewerEditorConfigs.CONNECTION_CONFIGS;
	}

	@Override
	public final Map<Class<? extends IMFElement>, IMFTreeNodeConfig<? extends IMFElement>> getTreeNodeConfigs() {
		return LayoutViewerEditorConfigs.TREE_NODE_CONFIGS;
	}
	
	@Override
	protected void setPaletteViewer(PaletteViewer paletteViewer) {
		// The base setup runs first, and then the model-specific palette preferences are applied
		// to the same viewer.
		super.setPaletteViewer(paletteViewer);
		paletteViewer.setPaletteViewerPreferences(MFUIRegistry.getPaletteViewerPreferences(getModelId()));
	}
	
	@Override
	protected IMFPaletteEditPartFactory createPaletteEditPartFactory() {
		return new VerticalPaletteEditPartFactory();
	}

	/**
	 * Builds the same list as getTopToolBarEntries, so read-only and editable modes show an
	 * identical top toolbar: the control entries for paletteRoot, followed by the zoom entries. On
	 * any failure the error is logged to the MF UI bundle and null is returned instead of a
	 * partial list.
	 */
	@Override
	protected final List<ToolEntry> getReadOnlyTopToolBarEntries() {
		try {
			List<ToolEntry> entries = new ArrayList<ToolEntry>();
			entries.addAll(createControlToolEntries(paletteRoot));
			entries.addAll(createZoomToolEntries());
			return entries;
		} catch (Throwable t) {
			Logs.logError(t, MFUIPlugin.getDefault().getBundle());
			return null;
		}
	}
	
	@Override
	protected final List<ToolEntry> getTopToolBarEntries() {
		try {
			List<ToolEntry> entries = new ArrayList<ToolEntry>();
			entries.addAll(createControlToolEntries(paletteRoot));
			entries.addAll(createZoomToolEntries());
			return entries;
		} catch (Throwable t) {
			Logs.logError(t, MFUIPlugin.getDefault().getBundle());
			return null;
		}
	}

	/**
	 * Returns a fresh empty list, so no left toolbar containers are contributed.
	 */
	protected final List<PaletteContainer> getLeftToolBarPaletteContainers() {
		try {
			return new ArrayList<PaletteContainer>();
		} catch (Throwable t) {
			Logs.logError(t, MFUIPlugin.getDefault().getBundle());
			return null;
		}
	}
	
	/**
	 * Together with fillPalette, this leaves the palette with no entries in both read-only and
	 * editable modes.
	 */
	@Override
	protected final void fillReadOnlyPalette(PaletteRoot palette) {
		// do nothing on purpose
	}
	
	@Override
	protected final void fillPalette(PaletteRoot palette) {
		// do nothing on purpose
	}
	
	@Override
	public final List<MFContextMenuActionInfo> createSelectionActions() {
		// Expand-all and collapse-all go into the same menu group with identical flags. The
		// actions the MF UI plugin creates for this editor are then passed one by one to
		// insertPluginAction against this list.
		List<MFContextMenuActionInfo> actions = new ArrayList<MFContextMenuActionInfo>();
		Action a = null;
		a = new ExpandAllAction(this);
		actions.add(new MFContextMenuActionInfo(a, "com.cyderex.mf.ui.group.expand", false, true, null, 0));
		a = new CollapseAllAction(this);
		actions.add(new MFContextMenuActionInfo(a, "com.cyderex.mf.ui.group.expand", false, true, null, 0));
		for (PluginSelectionAction action : MFUIPlugin.getDefault().createPluginActions(this)) {
			insertPluginAction(action, actions);
		}
		return actions;
	}
	
	@Override
	protected final IMFContextMenuContributor createContextMenuContributor(@Nonnull MFGraphEditor graphEditor) {
		// A null editor fails immediately with NullPointerException instead of producing a
		// contributor around null.
		Preconditions.checkNotNull(graphEditor);
		return new LayoutViewerEditorContextMenuContributor(graphEditor);
	}

	@Override
	protected final IMFOutlineRefreshStrategy getOutlineRefreshStrategy() {
		// A new outline strategy is created on each call, unlike the cached editor refresh
		// strategy.
		return new LayoutViewerOutlineRefreshStrategy();
	}

	@Override
	protected Set<Class<? extends IMFElement>> getRootPublicTypes() {
		// A new set is built on each call and holds only ILayoutViewer.
		Set<Class<? extends IMFElement>> rootPublicTypes = new HashSet<Class<? extends IMFElement>>();
		rootPublicTypes.add(ILayoutViewer.class);
		return rootPublicTypes;
	}

	@Override
	protected MFGraphEditorEditPartFactory createMFGraphEditorEditPartFactory(
			Set<Class<? extends IMFElement>> rootPublicTypes,
			Map<Class<? extends IMFElement>, IMFGraphNodeConfig> nodeConfigs,
			Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> connectionConfigs) {
		// The WebML factory is built from the root types and config maps passed in as arguments.
		return new WebMLGraphEditorEditPartFactory(rootPublicTypes, nodeConfigs, connectionConfigs);
	}

	@Override
	protected int getInitialPaletteColumns() {
		// The palette starts with three columns and is shown through the vertical palette edit
		// part factory.
		return 3;
	}
	
	@Override
	protected boolean enableSnapToHelper() {
		return true;
	}
	
	@Override
	protected boolean isEnableTopToolBarShadow() {
		return false;
	}

	@Override
	protected boolean isEnableAlignmentMenu() {
		return false;
	}
	
	@Override
	protected String getAerialViewLayer() {
		// The aerial view is drawn from GEF's primary layer.
		return LayerConstants.PRIMARY_LAYER;
	}
}
