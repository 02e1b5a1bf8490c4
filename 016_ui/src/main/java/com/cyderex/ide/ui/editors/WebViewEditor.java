/*
 * Configures a graph editor for the "webml" model. It supplies the element configuration maps,
 * palette tools, toolbar entries, context-menu actions and helper strategies that the
 * MFGraphEditor base class asks for through its overridable hooks. Most hooks return shared static
 * objects or build a fresh list or object on each call; only the refresh strategy is created
 * lazily and then kept for the life of the editor. Each palette creation tool produces a new
 * command bound back to this editor, built with the same model id that getModelId returns. The
 * palette viewer preferences are looked up by that id as well, so commands and preferences share
 * one key.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.MFUIRegistry;
import com.cyderex.commons.mf.ui.actions.AlignmentMenuAction;
import com.cyderex.commons.mf.ui.actions.CollapseAllAction;
import com.cyderex.commons.mf.ui.actions.ExpandAllAction;
import com.cyderex.commons.mf.ui.actions.PluginSelectionAction;
import com.cyderex.commons.mf.ui.commands.ConnectionCommand;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.commons.mf.ui.editors.IMFEditorRefreshStrategy;
import com.cyderex.commons.mf.ui.editors.IMFGotoMarkerHandler;
import com.cyderex.commons.mf.ui.editors.IMFGraphConnectionConfig;
import com.cyderex.commons.mf.ui.editors.IMFGraphNodeConfig;
import com.cyderex.commons.mf.ui.editors.IMFOutlineRefreshStrategy;
import com.cyderex.commons.mf.ui.editors.IMFSelectionHandler;
import com.cyderex.commons.mf.ui.editors.IMFTitlePresentation;
import com.cyderex.commons.mf.ui.editors.IMFTreeNodeConfig;
import com.cyderex.commons.mf.ui.editors.ITopToolBarContributor;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFGraphEditorEditPartFactory;
import com.cyderex.commons.mf.ui.palette.FloatingPaletteToolbar;
import com.cyderex.commons.mf.ui.palette.IMFPaletteEditPartFactory;
import com.cyderex.commons.mf.ui.palette.MFConnectionCreationToolEntry;
import com.cyderex.commons.mf.ui.palette.MFCreationToolEntry;
import com.cyderex.commons.mf.ui.tools.MFConnectionCreationTool;
import com.cyderex.commons.mf.ui.tools.MFCreationTool;
import com.cyderex.commons.mf.ui.viewers.IMFContextMenuContributor;
import com.cyderex.commons.mf.ui.viewers.MFContextMenuActionInfo;
import com.cyderex.ide.model.IWebView;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.actions.AddAbstractPageAction;
import com.cyderex.ide.ui.actions.AddAlternativeAction;
import com.cyderex.ide.ui.actions.AddAreaAction;
import com.cyderex.ide.ui.actions.AddNavigationFlowAction;
import com.cyderex.ide.ui.actions.AddPageAction;
import com.cyderex.ide.ui.actions.AddParameterDeclarationAction;
import com.cyderex.ide.ui.actions.AddPropertyAction;
import com.cyderex.ide.ui.actions.AddVRuleAction;
import com.cyderex.ide.ui.actions.ComponentReferenceAction;
import com.cyderex.ide.ui.actions.ContextualHelpAction;
import com.cyderex.ide.ui.actions.EventReferenceAction;
import com.cyderex.ide.ui.actions.ExportWebMLDiagramImageAction;
import com.cyderex.ide.ui.actions.FindModelProblemsAction;
import com.cyderex.ide.ui.actions.GoToComponentDescriptorAction;
import com.cyderex.ide.ui.actions.GoToEventDescriptorAction;
import com.cyderex.ide.ui.actions.GoToGenericModuleDefinitionAction;
import com.cyderex.ide.ui.actions.GoToSourceAction;
import com.cyderex.ide.ui.actions.GoToTargetAction;
import com.cyderex.ide.ui.actions.GoToValidationRuleAction;
import com.cyderex.ide.ui.actions.GotoAssociationRoleAction;
import com.cyderex.ide.ui.actions.GotoHomeViewElementAction;
import com.cyderex.ide.ui.actions.GotoLoginPageAction;
import com.cyderex.ide.ui.actions.MoveElementsAction;
import com.cyderex.ide.ui.actions.ParametersCouplingAction;
import com.cyderex.ide.ui.actions.PasteSpecialAction;
import com.cyderex.ide.ui.actions.PasteWithoutExternalFlowsAction;
import com.cyderex.ide.ui.actions.PinElementsAction;
import com.cyderex.ide.ui.actions.SearchRecursiveReferencesAction;
import com.cyderex.ide.ui.actions.SearchReferencedEntitiesAction;
import com.cyderex.ide.ui.actions.SeparateOverlappingConnectionsAction;
import com.cyderex.ide.ui.actions.StraightenConnectionsAction;
import com.cyderex.ide.ui.actions.SubPluginElementActionFactory;
import com.cyderex.ide.ui.actions.SurroundWithAreaAction;
import com.cyderex.ide.ui.actions.UnpinElementsAction;
import com.cyderex.ide.ui.actions.VRuleActionFactory;
import com.cyderex.ide.ui.commands.AddAbstractPageCommand;
import com.cyderex.ide.ui.commands.AddAlternativeCommand;
import com.cyderex.ide.ui.commands.AddAreaCommand;
import com.cyderex.ide.ui.commands.AddNavigationFlowCommand;
import com.cyderex.ide.ui.commands.AddPageCommand;
import com.cyderex.ide.ui.viewers.WebViewOutlineRefreshStrategy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.eclipse.gef.KeyStroke;
import org.eclipse.gef.Tool;
import org.eclipse.gef.palette.PaletteContainer;
import org.eclipse.gef.palette.PaletteEntry;
import org.eclipse.gef.palette.PaletteRoot;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.gef.ui.palette.PaletteViewer;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TreeListener;

public final class WebViewEditor extends MFGraphEditor {
	/**
	 * Static, so every WebViewEditor instance returns this same title presentation object from
	 * getTitlePresentation.
	 */
	private static final IMFTitlePresentation TITLE_PRES = new WebMLTitlePresentation();
	/**
	 * Shared by all instances and set to null, so getGotoMarkerHandler hands callers null rather
	 * than a handler object.
	 */
	private static final IMFGotoMarkerHandler GOTO_MARKER_HANDLER = null;
	/**
	 * The deprecation warning is suppressed here and on getSelectionHandler; one static handler
	 * instance is shared by every editor.
	 */
	@SuppressWarnings("deprecation")
	private static final IMFSelectionHandler SELECTION_HANDLER = new WebViewSelectionHandler();

	/**
	 * Per-editor cache for getRefreshStrategy; it stays null until the first call and is never
	 * reset afterwards.
	 */
	private IMFEditorRefreshStrategy refreshStrategy;
	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.editors.MFEditor#getModelId()
	 */
	@Override
	protected final String getModelId() {
		// This id is passed to every command the palette tools create and is the key for the
		// palette viewer preferences in setPaletteViewer, so changing it changes both.
		return "webml";
	}
	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.editors.MFEditor#getRefreshStrategy()
	 */
	@Override
	public final IMFEditorRefreshStrategy getRefreshStrategy() {
		// Lazy creation: the first call builds the strategy and later calls return the same
		// object. getOutlineRefreshStrategy below builds a new object on every call instead.
		if (refreshStrategy == null) {
			refreshStrategy = new WebViewEditorRefreshStrategy();
			Preconditions.checkNotNull(refreshStrategy);
		} 
		return refreshStrategy;
	}
	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.editors.MFEditor#getGotoMarkerHandler()
	 */
	@Override
	protected final IMFGotoMarkerHandler getGotoMarkerHandler() {
		// Returns the shared static constant, which is null.
		return GOTO_MARKER_HANDLER;
	}
	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.editors.MFEditor#getSelectionHandler()
	 */
	@SuppressWarnings("deprecation")
	@Override
	public final IMFSelectionHandler getSelectionHandler() {
		// Returns the single shared handler, not a per-editor copy.
		return SELECTION_HANDLER;
	}
	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.editors.MFEditor#getTitlePresentation()
	 */
	@Override
	public final IMFTitlePresentation getTitlePresentation() {
		return TITLE_PRES;
	}
	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.editors.MFEditor#getGraphNodeConfigs()
	 */
	@Override
	protected final Map<Class<? extends IMFElement>, IMFGraphNodeConfig> getGraphNodeConfigs() {
		// All editor instances share the same node configuration map from WebViewEditorConfigs;
		// the map is returned directly, not copied.
		return WebViewEditorConfigs.GRAPH_NODE_CONFIGS;
	}
	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.editors.MFEditor#getConnectionConfigs()
	 */
	@Override
	protected final Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> getConnectionConfigs() {
		// Returns the shared connection configuration map directly, as with the node configs.
		return WebViewEditorConfigs.CONNECTION_CONFIGS;
	}
	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.editors.MFEditor#getTreeNodeConfigs()
	 */
	@Override
	public final Map<Class<? extends IMFElement>, IMFTreeNodeConfig<? extends IMFElement>> getTreeNodeConfigs() {
		// Returns the shared tree node configuration map directly.
		return WebViewEditorConfigs.TREE_NODE_CONFIGS;
	}
	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.editors.MFEditor#setPaletteViewer(org.eclipse.gef.ui.palette.PaletteViewer)
	 */
	@Override
	protected void setPaletteViewer(PaletteViewer paletteViewer) {
		// The base class stores the viewer first; only then are the viewer preferences registered
		// for the "webml" id applied to it.
		super.setPaletteViewer(paletteViewer);
		paletteViewer.setPaletteViewerPreferences(MFUIRegistry.getPaletteViewerPreferences(getModelId()));
	}

	@Override
	protected IMFPaletteEditPartFactory createPaletteEditPartFactory() {
		// The palette edit parts are built by a factory specific to this view editor instead of
		// the inherited default.
		return new WebViewVerticalPaletteEditPartFactory();
	}
	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.editors.MFEditor#getReadOnlyTopToolBarEntries()
	 */
	@Override
	protected final List<ToolEntry> getReadOnlyTopToolBarEntries() {
		// Builds the read-only toolbar from control and zoom entries only. The editable variant
		// below also adds the insert-space entries.
		try {
			List<ToolEntry> entries = new ArrayList<ToolEntry>();
			// Relies on the inherited paletteRoot field; the control entries are derived from it.
			entries.addAll(createControlToolEntries(paletteRoot));
			entries.addAll(createZoomToolEntries());
			return entries;
		} catch (Throwable e) {
			// Any Throwable, including errors, is logged against the MFUIPlugin bundle and
			// swallowed, so the caller receives null rather than a partly filled list.
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
		}
		return null;
	}
	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.editors.MFEditor#getTopToolBarEntries()
	 */
	@Override
	protected final List<ToolEntry> getTopToolBarEntries() {
		// Builds the same entries as the read-only toolbar, in the same order, and then appends
		// the insert-space tools, which only make sense when the diagram can be edited.
		try {
			List<ToolEntry> entries = new ArrayList<ToolEntry>();
			entries.addAll(createControlToolEntries(paletteRoot));
			entries.addAll(createZoomToolEntries());
			entries.addAll(createInsertSpaceToolEntries());
			return entries;
		} catch (Throwable e) {
			// On failure the caller gets null instead of the partial list; the error is only
			// logged.
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
		}
		return null;
	}
	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.editors.MFEditor#getLeftToolBarPaletteContainers()
	 */
	@Override
	protected final List<PaletteContainer> getLeftToolBarPaletteContainers() {
		// Builds two floating palette toolbars in order: "View Containers" with four creation
		// tools and "Flows" with one connection tool. Each tool entry wraps a factory that creates
		// a fresh command per use. Each entry also overrides createTool so that the tool unloads
		// after one operation.
		try {
			List<PaletteContainer> paletteContainers = new ArrayList<PaletteContainer>();
			// These two locals are reused for each drawer and entry in turn; every entry is added
			// to the current drawer before the variable is reassigned.
			PaletteContainer drawer = null;
			ToolEntry entry = null;
			drawer = new FloatingPaletteToolbar("View Containers");
			// The first argument is the command class name used as the entry id. The anonymous
			// factory builds a new AddPageCommand on each request and calls setEditor so the
			// command acts on this editor.
			entry = new MFCreationToolEntry("com.cyderex.ide.ui.commands.AddPageCommand", "Page", "Page", new WebViewToolCommandCreationFactory() {
				public Object getNewObject() {
					// WebViewEditor.this is needed because a bare this inside the anonymous
					// factory would refer to the factory itself.
					SelectionCommand cmd = new AddPageCommand(WebViewEditor.this.getModelId());
					cmd.setEditor(WebViewEditor.this);
					return cmd;
				}

				// Reports the command class that getNewObject produces.
				public Object getObjectType() {
					return AddPageCommand.class;
				}
			}, WebMLImages.PAGE.getDescriptor(), WebMLImages.TOOL_LARGE_PAGE.getDescriptor()) {
				@Override
				public Tool createTool() {
					// The string is the status prompt shown while the tool is active. The entry's
					// tool properties are copied onto the tool, so the group properties set after
					// construction also reach it.
					MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
					tool.setProperties(getToolProperties());
					// Setting unload-when-finished means that, after one page is created, the tool
					// unloads instead of staying active for repeated drops.
					tool.setUnloadWhenFinished(true);
					return tool;
				}
			};
			// The grouping keys put Page and XOR Page in group "Containers_1", while Abstract Page
			// and Area below use "Containers_2". All four share the family "View Containers",
			// whose label is shown even when it would otherwise be hidden.
			entry.setToolProperty("$_TOOL_ENTRIES_GROUP_PROPERTY_$", "Containers_1");
			entry.setToolProperty("$_TOOL_ENTRIES_GROUP_FAMILY_$", "View Containers");
			entry.setToolProperty("$_TOOL_ENTRIES_GROUP_SHOW_LABEL_FAMILY_ANYWAY_$", Boolean.TRUE);
			// The entry joins the drawer here; the drawer itself is added to the result list only
			// after all four container tools are in it.
			drawer.add(entry);
			// Same pattern as the Page entry, but its factory yields AddAlternativeCommand under
			// the label "XOR Page".
			entry = new MFCreationToolEntry("com.cyderex.ide.ui.commands.AddAlternativeCommand", "XOR Page", "XOR Page", new WebViewToolCommandCreationFactory() {
				public Object getNewObject() {
					SelectionCommand cmd = new AddAlternativeCommand(WebViewEditor.this.getModelId());
					cmd.setEditor(WebViewEditor.this);
					return cmd;
				}

				public Object getObjectType() {
					return AddAlternativeCommand.class;
				}
			}, WebMLImages.ALTERNATIVE.getDescriptor(), WebMLImages.TOOL_LARGE_ALTERNATIVE.getDescriptor()) {
				@Override
				public Tool createTool() {
					MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
					tool.setProperties(getToolProperties());
					tool.setUnloadWhenFinished(true);
					return tool;
				}
			};
			// Same group as Page, so these two tools sit together in the first container group.
			entry.setToolProperty("$_TOOL_ENTRIES_GROUP_PROPERTY_$", "Containers_1");
			entry.setToolProperty("$_TOOL_ENTRIES_GROUP_FAMILY_$", "View Containers");
			entry.setToolProperty("$_TOOL_ENTRIES_GROUP_SHOW_LABEL_FAMILY_ANYWAY_$", Boolean.TRUE);
			drawer.add(entry);
			// Abstract Page entry; its factory yields AddAbstractPageCommand bound to this editor.
			entry = new MFCreationToolEntry("com.cyderex.ide.ui.commands.AddAbstractPageCommand", "Abstract Page", "Abstract Page", new WebViewToolCommandCreationFactory() {
				public Object getNewObject() {
					SelectionCommand cmd = new AddAbstractPageCommand(WebViewEditor.this.getModelId());
					cmd.setEditor(WebViewEditor.this);
					return cmd;
				}

				public Object getObjectType() {
					return AddAbstractPageCommand.class;
				}
			}, WebMLImages.ABSTRACT_PAGE.getDescriptor(), WebMLImages.TOOL_LARGE_ABSTRACT_PAGE.getDescriptor()) {
				@Override
				public Tool createTool() {
					MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
					tool.setProperties(getToolProperties());
					tool.setUnloadWhenFinished(true);
					return tool;
				}
			};
			// Starts the second container group, which Area below shares.
			entry.setToolProperty("$_TOOL_ENTRIES_GROUP_PROPERTY_$", "Containers_2");
			entry.setToolProperty("$_TOOL_ENTRIES_GROUP_FAMILY_$", "View Containers");
			entry.setToolProperty("$_TOOL_ENTRIES_GROUP_SHOW_LABEL_FAMILY_ANYWAY_$", Boolean.TRUE);
			drawer.add(entry);
			// Area entry; its factory yields AddAreaCommand bound to this editor.
			entry = new MFCreationToolEntry("com.cyderex.ide.ui.commands.AddAreaCommand", "Area", "Area", new WebViewToolCommandCreationFactory() {
				public Object getNewObject() {
					SelectionCommand cmd = new AddAreaCommand(WebViewEditor.this.getModelId());
					cmd.setEditor(WebViewEditor.this);
					return cmd;
				}

				public Object getObjectType() {
					return AddAreaCommand.class;
				}
			}, WebMLImages.AREA.getDescriptor(), WebMLImages.TOOL_LARGE_AREA.getDescriptor()) {
				@Override
				public Tool createTool() {
					MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
					tool.setProperties(getToolProperties());
					tool.setUnloadWhenFinished(true);
					return tool;
				}
			};
			entry.setToolProperty("$_TOOL_ENTRIES_GROUP_PROPERTY_$", "Containers_2");
			entry.setToolProperty("$_TOOL_ENTRIES_GROUP_FAMILY_$", "View Containers");
			entry.setToolProperty("$_TOOL_ENTRIES_GROUP_SHOW_LABEL_FAMILY_ANYWAY_$", Boolean.TRUE);
			drawer.add(entry);
			// The container drawer is complete with four entries and is added to the list before
			// the flows drawer is started.
			paletteContainers.add(drawer);
			drawer = new FloatingPaletteToolbar("Flows");
			// A connection creation entry is used here instead of a plain creation entry, and its
			// factory returns a ConnectionCommand built as AddNavigationFlowCommand.
			entry = new MFConnectionCreationToolEntry("com.cyderex.ide.ui.commands.AddNavigationFlowCommand", "Navigation Flow", "Navigation Flow", new WebViewToolCommandCreationFactory() {
				public Object getNewObject() {
					ConnectionCommand cmd = new AddNavigationFlowCommand(WebViewEditor.this.getModelId());
					cmd.setEditor(WebViewEditor.this);
					return cmd;
				}

				public Object getObjectType() {
					return AddNavigationFlowCommand.class;
				}
			}, WebMLImages.NAVIGATION_FLOW.getDescriptor(), WebMLImages.TOOL_LARGE_NAVIGATION_FLOW.getDescriptor()) {
				@Override
				public Tool createTool() {
					// The connection tool takes two prompts: the first is shown until a source
					// element is clicked, the second until a target element is clicked.
					MFConnectionCreationTool tool = new MFConnectionCreationTool("Click on the source element - Press ESC to cancel", "Click on the target element - Press ESC to cancel");
					tool.setProperties(getToolProperties());
					tool.setUnloadWhenFinished(true);
					return tool;
				}
			};
			// Only the family and label keys are set on this entry. Unlike the container tools, it
			// has no group property, so it sits alone in the "Flows" family.
			entry.setToolProperty("$_TOOL_ENTRIES_GROUP_FAMILY_$", "Flows");
			entry.setToolProperty("$_TOOL_ENTRIES_GROUP_SHOW_LABEL_FAMILY_ANYWAY_$", Boolean.TRUE);
			drawer.add(entry);
			paletteContainers.add(drawer);
			// The dynamic palette handler receives the finished list of both drawers together with
			// this editor, and is registered before the list is returned.
			setDynamicPaletteHandler(paletteContainers, new WebViewEditorPaletteHandler(this));
			return paletteContainers;
		} catch (Throwable e) {
			// Any failure while building entries or drawers ends with a logged error and a null
			// result, never a partial list.
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
		}
		return null;
	}
	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.editors.MFEditor#fillReadOnlyPalette(org.eclipse.gef.palette.PaletteRoot)
	 */
	@Override
	protected final void fillReadOnlyPalette(PaletteRoot palette) {
	}
	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.editors.MFEditor#fillPalette(org.eclipse.gef.palette.PaletteRoot)
	 */
	@Override
	protected final void fillPalette(PaletteRoot palette) {
	}
	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.editors.MFEditor#createSelectionActions()
	 */
	@Override
	public final List<MFContextMenuActionInfo> createSelectionActions() {
		// Builds the context-menu actions in a fixed order: each one gets its id and any label or
		// image, then is wrapped with its menu group. Factory-made actions and plugin actions are
		// appended at the end.
		List<MFContextMenuActionInfo> actions = new ArrayList<MFContextMenuActionInfo>();
		// A single variable is reused for each action; the action must be wrapped and added before
		// it is reassigned.
		Action action = null;
		// The expand and collapse actions use their own types and the "expand" group, and are
		// created without an explicit id. The two boolean flags differ from the other actions
		// (false, true instead of true, true).
		ExpandAllAction action1 = new ExpandAllAction(this) ;
		actions.add(new MFContextMenuActionInfo(action1, "com.cyderex.mf.ui.group.expand", false, true, null, 0));
		CollapseAllAction action2 = new CollapseAllAction(this) ;
		actions.add(new MFContextMenuActionInfo(action2, "com.cyderex.mf.ui.group.expand", false, true, null, 0));
		// The id set on each action is the same as its class's fully qualified name.
		action = new AddAreaAction(this);
		action.setId("com.cyderex.ide.ui.actions.AddAreaAction");
		actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));
		action = new AddAbstractPageAction(this);
		action.setId("com.cyderex.ide.ui.actions.AddAbstractPageAction");
		actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));
		action = new AddPageAction(this);
		action.setId("com.cyderex.ide.ui.actions.AddPageAction");
		actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));
		action = new AddAlternativeAction(this);
		action.setId("com.cyderex.ide.ui.actions.AddAlternativeAction");
		actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));
		action = new AddNavigationFlowAction(this);
		action.setId("com.cyderex.ide.ui.actions.AddNavigationFlowAction");
		// Only this action and ParametersCouplingAction are given a keystroke. The number after
		// the keystroke is passed as given to MFContextMenuActionInfo.
		actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, 
				KeyStroke.getPressed('\f', 'l', SWT.MOD1), 262220));
		action = new FindModelProblemsAction(this);
		action.setId("com.cyderex.ide.ui.actions.FindModelProblemsAction");
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.problem", true, true, null, 0));
		action = new GotoHomeViewElementAction(this);
		action.setId("com.cyderex.ide.ui.actions.GotoHomeViewElementAction");
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.goto", true, true, null, 0));
		// The same action type with the same id is added three times. The first two override text,
		// description and image to show a module or an action definition; the third keeps its own
		// defaults.
		action = new GoToGenericModuleDefinitionAction(this);
		action.setId("com.cyderex.ide.ui.actions.GoToGenericModuleDefinitionAction");
		action.setText("Go to Module Definition");
		action.setDescription("Go to Module Definition");
		action.setImageDescriptor(WebMLImages.MODULE.getDescriptor());
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.goto", true, true, null, 0));
		action = new GoToGenericModuleDefinitionAction(this);
		action.setId("com.cyderex.ide.ui.actions.GoToGenericModuleDefinitionAction");
		action.setText("Go to Action Definition");
		action.setDescription("Go to Action Definition");
		action.setImageDescriptor(WebMLImages.ACTION.getDescriptor());
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.goto", true, true, null, 0));
		action = new GotoAssociationRoleAction(this);
		action.setId("com.cyderex.ide.ui.actions.GotoAssociationRoleAction");
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.goto", true, true, null, 0));
		action = new GoToGenericModuleDefinitionAction(this);
		action.setId("com.cyderex.ide.ui.actions.GoToGenericModuleDefinitionAction");
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.goto", true, true, null, 0));
		action = new SearchRecursiveReferencesAction(this);
		action.setId("com.cyderex.ide.ui.actions.SearchRecursiveReferencesAction");
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.search", true, true, null, 0));
		action = new SearchReferencedEntitiesAction(this);
		action.setId("com.cyderex.ide.ui.actions.SearchReferencedEntitiesAction");
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.search", true, true, null, 0));
		action = new StraightenConnectionsAction(this);
		action.setId("com.cyderex.ide.ui.actions.StraightenConnectionsAction");
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.refactor", true, true, null, 0));
		action = new SeparateOverlappingConnectionsAction(this);
		action.setId("com.cyderex.ide.ui.actions.SeparateOverlappingConnectionsAction");
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.refactor", true, true, null, 0));
		action = new GoToSourceAction(this);
		action.setId("com.cyderex.ide.ui.actions.GoToSourceAction");
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.goto", true, true, null, 0));
		action = new GoToTargetAction(this);
		action.setId("com.cyderex.ide.ui.actions.GoToTargetAction");
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.goto", true, true, null, 0));
		action = new GotoLoginPageAction(this);
		action.setId("com.cyderex.ide.ui.actions.GotoLoginPageAction");
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.goto", true, true, null, 0));
		action = new AddPropertyAction(this);
		action.setId("com.cyderex.ide.ui.actions.AddPropertyAction");
		actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));
		action = new AddParameterDeclarationAction(this);
		action.setId("com.cyderex.ide.ui.actions.AddParameterDeclarationAction");
		actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));
		action = new AddVRuleAction(this);
		action.setId("com.cyderex.ide.ui.actions.AddVRuleAction");
		actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));
		action = new PasteWithoutExternalFlowsAction(this);
		action.setId("com.cyderex.ide.ui.actions.PasteWithoutExternalFlowsAction");
		actions.add(new MFContextMenuActionInfo(action, "org.eclipse.gef.group.copy", true, true, null, 0));
		action = new PasteSpecialAction(this);
		action.setId("com.cyderex.ide.ui.actions.PasteSpecialAction");
		// Text, description and image are set here because PasteSpecialAction is not given them
		// elsewhere in this file.
		action.setText("Paste Special...");
		action.setDescription("Paste Special...");
		action.setImageDescriptor(WebMLImages.PASTE.getDescriptor());
		actions.add(new MFContextMenuActionInfo(action, "org.eclipse.gef.group.copy", true, true, null, 0));
		action = new SurroundWithAreaAction(this);
		action.setId("com.cyderex.ide.ui.actions.SurroundWithAreaAction");
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.refactor", true, true, null, 0));
		action = new MoveElementsAction(this);
		action.setId("com.cyderex.ide.ui.actions.MoveElementsAction");
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.refactor", true, true, null, 0));
		action = new PinElementsAction(this);
		action.setId("com.cyderex.ide.ui.actions.PinElementsAction");
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.refactor", true, true, null, 0));
		action = new UnpinElementsAction(this);
		action.setId("com.cyderex.ide.ui.actions.UnpinElementsAction");
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.refactor", true, true, null, 0));
		action = new ParametersCouplingAction(this);
		action.setId("com.cyderex.ide.ui.actions.ParametersCouplingAction");
		// Bound to F8; here the trailing number is SWT.F8 itself.
		actions.add(new MFContextMenuActionInfo(action, "org.eclipse.gef.group.rest", true, true, 
				KeyStroke.getPressed(SWT.F8, 0), SWT.F8));
		action = new ExportWebMLDiagramImageAction(this);
		action.setId("com.cyderex.ide.ui.actions.ExportWebMLDiagramImageAction");
		// The export action gets its menu text and icon here and goes into the external-operations
		// group.
		action.setText("Export Diagram Image...");
		action.setDescription("Export Diagram Image...");
		action.setImageDescriptor(WebMLImages.EXPORT_DIAGRAM_IMAGE.getDescriptor());
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.externalOps", true, true, null, 0));
		action = new GoToValidationRuleAction(this);
		action.setId("com.cyderex.ide.ui.actions.GoToValidationRuleAction");
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.help", true, true, null, 0));
		action = new GoToComponentDescriptorAction(this);
		action.setId("com.cyderex.ide.ui.actions.GoToComponentDescriptorAction");
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.help", true, true, null, 0));
		action = new GoToEventDescriptorAction(this);
		action.setId("com.cyderex.ide.ui.actions.GoToEventDescriptorAction");
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.help", true, true, null, 0));
		// The component and event reference actions are labelled here and placed in the help group
		// with the go-to-descriptor actions.
		action = new ComponentReferenceAction(this);
		action.setId("com.cyderex.ide.ui.actions.ComponentReferenceAction");
		action.setText("Component Reference");
		action.setDescription("Component Reference");
		action.setImageDescriptor(WebMLImages.COMPONENT_REFERENCE.getDescriptor());
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.help", true, true, null, 0));
		action = new EventReferenceAction(this);
		action.setId("com.cyderex.ide.ui.actions.EventReferenceAction");
		action.setText("Event Reference");
		action.setDescription("Event Reference");
		action.setImageDescriptor(WebMLImages.EVENT_REFERENCE.getDescriptor());
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.help", true, true, null, 0));
		action = new ContextualHelpAction(this);
		action.setId("com.cyderex.ide.ui.actions.ContextualHelpAction");
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.help", true, true, null, 0));
		// Actions from both factories go into "group.add" and use the constructor without the
		// trailing 0 argument that the actions above pass.
		for (SelectionAction selAction : new SubPluginElementActionFactory().createActions(this)) {
			actions.add(new MFContextMenuActionInfo(selAction, "group.add", true, true, null));
		}
		for (SelectionAction selAction : new VRuleActionFactory().createActions(this)) {
			actions.add(new MFContextMenuActionInfo(selAction, "group.add", true, true, null));
		}
		// Plugin-contributed actions go through insertPluginAction instead of being appended
		// directly, so their position in the list is decided by that method.
		for (PluginSelectionAction pluginAction : MFUIPlugin.getDefault().createPluginActions(this)) {
			insertPluginAction(pluginAction, actions);
		}
		return actions;
	}
	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.editors.MFEditor#createContextMenuContributor(com.cyderex.commons.mf.ui.editors.MFGraphEditor)
	 */
	@Override
	protected final IMFContextMenuContributor createContextMenuContributor(@Nonnull MFGraphEditor graphEditor) {
		// A null editor fails here with a NullPointerException before any contributor is built.
		Preconditions.checkNotNull(graphEditor);
		return new WebViewEditorContextMenuContributor(graphEditor);
	}
	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.editors.MFEditor#getOutlineRefreshStrategy()
	 */
	@Override
	protected final IMFOutlineRefreshStrategy getOutlineRefreshStrategy() {
		// A new strategy is created on every call; nothing is cached, unlike getRefreshStrategy.
		return new WebViewOutlineRefreshStrategy();
	}
	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.editors.MFEditor#getMultiContentOutlineTreeListener()
	 */
	@Override
	protected TreeListener getMultiContentOutlineTreeListener() {
		// Each call returns a new listener instance.
		return new ContentOutlineTreeListener();
	}
	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.editors.MFGraphEditor#getRootPublicTypes()
	 */
	@Override
	protected Set<Class<? extends IMFElement>> getRootPublicTypes() {
		// A new mutable set is built on each call and holds only IWebView, so IWebView is the
		// single root public type.
		Set<Class<? extends IMFElement>> rootPublicTypes = new HashSet<Class<? extends IMFElement>>();
		rootPublicTypes.add(IWebView.class);
		return rootPublicTypes;
	}
	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.editors.MFGraphEditor#createMFGraphEditorEditPartFactory(java.util.Set, java.util.Map, java.util.Map)
	 */
	@Override
	protected MFGraphEditorEditPartFactory createMFGraphEditorEditPartFactory(Set<Class<? extends IMFElement>> rootPublicTypes,
			Map<Class<? extends IMFElement>, IMFGraphNodeConfig> nodeConfigs, 
			Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> connConfigs) {
		// The root types and both configuration maps are passed through as given to the
		// WebML-specific edit part factory.
		return new WebMLGraphEditorEditPartFactory(rootPublicTypes, nodeConfigs, connConfigs);
	}
	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.editors.MFGraphEditor#getInitialPaletteColumns()
	 */
	protected int getInitialPaletteColumns() {
		// The palette starts with three columns.
		return 3;
	}
	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.editors.MFGraphEditor#enableSnapToHelper()
	 */
	protected boolean enableSnapToHelper() {
		// Returning true turns on the snap-to helper for this editor.
		return true;
	}
	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.editors.MFEditor#isEnableTopToolBarShadow()
	 */
	@Override
	protected boolean isEnableTopToolBarShadow() {
		// No shadow is drawn under the top toolbar for this editor.
		return false;
	}
	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.editors.MFEditor#getAerialViewLayer()
	 */
	@Override
	protected String getAerialViewLayer() {
		// The aerial view is drawn from the layer named "Primary Layer".
		return "Primary Layer";
	}
	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.editors.MFEditor#createTopToolBarContributor()
	 */
	@Override
	protected ITopToolBarContributor createTopToolBarContributor() {
		// The top toolbar contributor is given this editor.
		return new WebViewTopToolBarContributor(this);
	}
	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.editors.MFEditor#createCustomAlignmentButtonContributor()
	 */
	@Override
	protected AlignmentMenuAction.ICustomAlignmentButtonContributor createCustomAlignmentButtonContributor() {
		// Custom alignment buttons come from a WebML-specific contributor bound to this editor.
		return new WebMLAlignmentButtonContributor(this);
	}
}
