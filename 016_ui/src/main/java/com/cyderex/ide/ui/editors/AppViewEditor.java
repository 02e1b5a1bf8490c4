/*
 * Defines the graph editor for an application view model. It plugs view-specific configuration
 * into the MFGraphEditor base: the model id, refresh, selection and title strategies, node,
 * connection and tree configs, palette tools, context-menu actions, the outline and the toolbars.
 * The palette builds creation tools whose factories make a fresh add command for each use, bound
 * to this editor and its model id. Context-menu actions are collected in a fixed order, then
 * extended with actions from sub-plugin, VRule and plugin factories. Most hooks return constants
 * or new helper objects; only the refresh strategy is cached per editor instance.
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
import com.cyderex.ide.model.IAppView;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.actions.AddActionAction;
import com.cyderex.ide.ui.actions.AddDataFlowAction;
import com.cyderex.ide.ui.actions.AddNavigationFlowAction;
import com.cyderex.ide.ui.actions.AddPowerLinkAction;
import com.cyderex.ide.ui.actions.AddPropertyAction;
import com.cyderex.ide.ui.actions.AddScreenAction;
import com.cyderex.ide.ui.actions.AddScreenSetAction;
import com.cyderex.ide.ui.actions.AddToolbarAction;
import com.cyderex.ide.ui.actions.AddVRuleAction;
import com.cyderex.ide.ui.actions.ComponentReferenceAction;
import com.cyderex.ide.ui.actions.ContextualHelpAction;
import com.cyderex.ide.ui.actions.ConvertToAnotherComponentAction;
import com.cyderex.ide.ui.actions.ConvertToAnotherSubUnitAction;
import com.cyderex.ide.ui.actions.ConvertToDataFlowAction;
import com.cyderex.ide.ui.actions.ConvertToNavigationFlowAction;
import com.cyderex.ide.ui.actions.EventReferenceAction;
import com.cyderex.ide.ui.actions.FindModelProblemsAction;
import com.cyderex.ide.ui.actions.GoToComponentDescriptorAction;
import com.cyderex.ide.ui.actions.GoToEventDescriptorAction;
import com.cyderex.ide.ui.actions.GoToGenericModuleDefinitionAction;
import com.cyderex.ide.ui.actions.GoToLayoutViewAction;
import com.cyderex.ide.ui.actions.GoToSourceAction;
import com.cyderex.ide.ui.actions.GoToTargetAction;
import com.cyderex.ide.ui.actions.GotoAssociationRoleAction;
import com.cyderex.ide.ui.actions.GotoHomeViewElementAction;
import com.cyderex.ide.ui.actions.GotoLoginScreenAction;
import com.cyderex.ide.ui.actions.GotoMasterDomainClassAction;
import com.cyderex.ide.ui.actions.JoinWithDataFlowAction;
import com.cyderex.ide.ui.actions.JoinWithNavigationFlowAction;
import com.cyderex.ide.ui.actions.MoveElementsAction;
import com.cyderex.ide.ui.actions.ParametersCouplingAction;
import com.cyderex.ide.ui.actions.PasteWithoutExternalFlowsAction;
import com.cyderex.ide.ui.actions.PinElementsAction;
import com.cyderex.ide.ui.actions.SearchRecursiveReferencesAction;
import com.cyderex.ide.ui.actions.SearchReferencedEntitiesAction;
import com.cyderex.ide.ui.actions.SeparateOverlappingConnectionsAction;
import com.cyderex.ide.ui.actions.StraightenConnectionsAction;
import com.cyderex.ide.ui.actions.SubPluginElementActionFactory;
import com.cyderex.ide.ui.actions.SurroundWithScreenSetAction;
import com.cyderex.ide.ui.actions.UnpinElementsAction;
import com.cyderex.ide.ui.actions.VRuleActionFactory;
import com.cyderex.ide.ui.commands.AddActionCommand;
import com.cyderex.ide.ui.commands.AddDataFlowCommand;
import com.cyderex.ide.ui.commands.AddNavigationFlowCommand;
import com.cyderex.ide.ui.commands.AddScreenCommand;
import com.cyderex.ide.ui.commands.AddScreenSetCommand;
import com.cyderex.ide.ui.commands.AddToolbarCommand;
import com.cyderex.ide.ui.i18n.actions.LocalizeAction;
import com.cyderex.ide.ui.viewers.AppViewOutlineRefreshStrategy;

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

/**
 * Final subclass whose overrides are mostly fixed lookups or factory calls; the real building
 * happens in getLeftToolBarPaletteContainers and createSelectionActions. The three handler
 * constants are static, so every open editor of this type shares the same title presentation and
 * selection handler instances.
 */
public final class AppViewEditor extends MFGraphEditor {

	/**
	 * Shared by all instances; returned unchanged by getTitlePresentation.
	 */
	private static final IMFTitlePresentation TITLE_PRES = new WebMLTitlePresentation();
	/**
	 * Holds null, so getGotoMarkerHandler passes null to the base editor for every instance.
	 */
	private static final IMFGotoMarkerHandler GOTO_MARKER_HANDLER = null;
	/**
	 * One selection handler instance is shared across all editors of this class.
	 */
	private static final IMFSelectionHandler SELECTION_HANDLER = new AppViewSelectionHandler();
	/**
	 * Filled lazily by getRefreshStrategy on first call and then reused for the life of this
	 * editor; null until then.
	 */
	private IMFEditorRefreshStrategy refreshStrategy;

	/**
	 * The id "webml" is passed to every add command built in the palette factories and is the key
	 * for looking up palette viewer preferences, so changing it changes both.
	 */
	@Override
	protected final String getModelId() {
		return "webml";
	}

	/**
	 * Lazy creation: the first call builds an AppViewEditorRefreshStrategy and later calls return
	 * that same object. There is no locking, so two threads calling it first at the same time
	 * could each create one.
	 */
	@Override
	public final IMFEditorRefreshStrategy getRefreshStrategy() {
		if (refreshStrategy == null) {
			refreshStrategy = new AppViewEditorRefreshStrategy();
			{
				Preconditions.checkNotNull(refreshStrategy);
			}
		}
		return refreshStrategy;
	}

	/**
	 * Returns the static constant, which is null.
	 */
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

	/**
	 * The three config getters return shared static maps from AppViewEditorConfigs, so each editor
	 * instance sees the same map objects.
	 */
	@Override
	protected final Map<Class<? extends IMFElement>, IMFGraphNodeConfig> getGraphNodeConfigs() {
		return AppViewEditorConfigs.GRAPH_NODE_CONFIGS;
	}

	@Override
	protected final Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> getConnectionConfigs() {
		return AppViewEditorConfigs.CONNECTION_CONFIGS;
	}

	@Override
	public final Map<Class<? extends IMFElement>, IMFTreeNodeConfig<? extends IMFElement>> getTreeNodeConfigs() {
		return AppViewEditorConfigs.TREE_NODE_CONFIGS;
	}

	/**
	 * Calls the base method first and then applies preferences looked up in MFUIRegistry by
	 * getModelId(), so these preferences are the ones registered for "webml".
	 */
	@Override
	protected void setPaletteViewer(PaletteViewer paletteViewer) {
		super.setPaletteViewer(paletteViewer);
		paletteViewer.setPaletteViewerPreferences(MFUIRegistry.getPaletteViewerPreferences(getModelId()));
	}

	/**
	 * Returns a new factory on each call; it supplies the edit parts that draw the vertical
	 * palette.
	 */
	@Override
	protected IMFPaletteEditPartFactory createPaletteEditPartFactory() {

		return new AppViewEditorViewVerticalPaletteEditPartFactory() ;
	}

	// --------------------------------------------------------------------------
	// Readonly TopToolBar
	// --------------------------------------------------------------------------

	@Override
	protected final List<ToolEntry> getReadOnlyTopToolBarEntries() {
		// Builds the read-only top toolbar: control tool entries built from the inherited
		// paletteRoot field, then zoom entries, in that order. Any Throwable, errors included, is
		// logged against the MF UI plugin bundle and the method returns null rather than a partial
		// list.
		try {
			List<ToolEntry> entries = new ArrayList<ToolEntry>();

			// Control Tool Entries
			entries.addAll(createControlToolEntries(paletteRoot));

			// Zoom Tool Entries
			entries.addAll(createZoomToolEntries());

			return entries;
		} catch (Throwable ex) {
			Logs.logError(ex, MFUIPlugin.getDefault().getBundle());
		}
		return null;
	}

	// --------------------------------------------------------------------------
	// TopToolBar
	// --------------------------------------------------------------------------

	@Override
	protected final List<ToolEntry> getTopToolBarEntries() {
		// Same as the read-only variant, with insert-space entries appended after the control and
		// zoom entries. On any Throwable it logs and returns null, so a caller receives either the
		// full list of three groups or null.
		try {
			List<ToolEntry> entries = new ArrayList<ToolEntry>();

			// Control Tool Entries
			entries.addAll(createControlToolEntries(paletteRoot));

			// Zoom Tool Entries
			entries.addAll(createZoomToolEntries());

			// Insert Space Tool Entries
			entries.addAll(createInsertSpaceToolEntries());

			return entries;
		} catch (Throwable ex) {
			Logs.logError(ex, MFUIPlugin.getDefault().getBundle());
		}
		return null;
	}

	// --------------------------------------------------------------------------
	// ToolBar (Palette)
	// --------------------------------------------------------------------------

	@Override
	protected final List<PaletteContainer> getLeftToolBarPaletteContainers() {
		// Builds the left palette as an ordered list of three floating toolbars: View Containers
		// (Screen, Toolbar, Screen Set), Action, then Flows (Navigation Flow, Data Flow). The
		// order of the paletteContainers.add calls fixes the order of the drawers, and within a
		// drawer the order of drawer.add fixes the order of the entries. The drawer and entry
		// variables are reused for each item, so each must be added before it is reassigned.
		try {
			List<PaletteContainer> paletteContainers = new ArrayList<PaletteContainer>();
			PaletteContainer drawer = null;
			ToolEntry entry = null;

			// Containers (Drawer)
			drawer = new FloatingPaletteToolbar("View Containers");
				
			// The first argument is the command's fully qualified class name, followed by label,
			// description, a creation factory, and small and large icons. getNewObject makes a new
			// AddScreenCommand on each call, tagged with the model id and bound to this editor, so
			// no command object is shared between two creations.
			entry = new MFCreationToolEntry ("com.cyderex.ide.ui.commands.AddScreenCommand","Screen","Screen",new AppViewToolCommandCreationFactory () {
				@Override
				public Object getNewObject() {
					SelectionCommand cmd = new AddScreenCommand(AppViewEditor.this.getModelId());
					cmd.setEditor(AppViewEditor.this);
					return cmd;
				}
				// Reports the command class, which the creation tool can use as the object type
				// without building a command.
				public Object getObjectType() {
	          		return AddScreenCommand.class;
	          	}
			}, WebMLImages.SCREEN.getDescriptor(), WebMLImages.TOOL_LARGE_SCREEN.getDescriptor()) {public Tool createTool() {MFCreationTool tool = new MFCreationTool ("Press ESC to cancel");tool.setProperties(getToolProperties());tool.setUnloadWhenFinished(true);return tool;}};
		// Screen and Toolbar both carry group value "Containers_1", while Screen Set uses
		// "Containers_2". All three share the family "View Containers", and the show-label flag is
		// set to TRUE for each.
		entry.setToolProperty("$_TOOL_ENTRIES_GROUP_PROPERTY_$","Containers_1");
		entry.setToolProperty("$_TOOL_ENTRIES_GROUP_FAMILY_$","View Containers");
		entry.setToolProperty("$_TOOL_ENTRIES_GROUP_SHOW_LABEL_FAMILY_ANYWAY_$",Boolean.TRUE);
	// The cast only widens ToolEntry to PaletteEntry for the add call.
	drawer.add((PaletteEntry)entry);
		
			// Built the same way as the Screen entry, but creates AddToolbarCommand instances with
			// the toolbar icons. Its createTool override likewise makes a one-shot MFCreationTool
			// carrying the entry's tool properties.
			entry = new MFCreationToolEntry ("com.cyderex.ide.ui.commands.AddToolbarCommand","Toolbar","Toolbar",new AppViewToolCommandCreationFactory () {
				@Override
				public Object getNewObject() {
					SelectionCommand cmd = new AddToolbarCommand(AppViewEditor.this.getModelId());
					cmd.setEditor(AppViewEditor.this);
					return cmd;
				}
				public Object getObjectType() {
	          		return AddToolbarCommand.class;
	          	}
			}, WebMLImages.TOOLBAR.getDescriptor(), WebMLImages.TOOL_LARGE_TOOLBAR.getDescriptor()) {public Tool createTool() {MFCreationTool tool = new MFCreationTool ("Press ESC to cancel");tool.setProperties(getToolProperties());tool.setUnloadWhenFinished(true);return tool;}};
		entry.setToolProperty("$_TOOL_ENTRIES_GROUP_PROPERTY_$","Containers_1");
		entry.setToolProperty("$_TOOL_ENTRIES_GROUP_FAMILY_$","View Containers");
		entry.setToolProperty("$_TOOL_ENTRIES_GROUP_SHOW_LABEL_FAMILY_ANYWAY_$",Boolean.TRUE);
	drawer.add((PaletteEntry)entry);
		
			// Same pattern for AddScreenSetCommand; only its group value differs from the other
			// two containers.
			entry = new MFCreationToolEntry ("com.cyderex.ide.ui.commands.AddScreenSetCommand","Screen Set","Screen Set",new AppViewToolCommandCreationFactory () {
				@Override
				public Object getNewObject() {
					SelectionCommand cmd = new AddScreenSetCommand(AppViewEditor.this.getModelId());
					cmd.setEditor(AppViewEditor.this);
					return cmd;
				}
				public Object getObjectType() {
	          		return AddScreenSetCommand.class;
	          	}
			}, WebMLImages.SCREEN_SET.getDescriptor(), WebMLImages.TOOL_LARGE_SCREEN_SET.getDescriptor()) {public Tool createTool() {MFCreationTool tool = new MFCreationTool ("Press ESC to cancel");tool.setProperties(getToolProperties());tool.setUnloadWhenFinished(true);return tool;}};
		// "Containers_2" places Screen Set under a different group value from Screen and Toolbar,
		// though all three share the same family.
		entry.setToolProperty("$_TOOL_ENTRIES_GROUP_PROPERTY_$","Containers_2");
		entry.setToolProperty("$_TOOL_ENTRIES_GROUP_FAMILY_$","View Containers");
		entry.setToolProperty("$_TOOL_ENTRIES_GROUP_SHOW_LABEL_FAMILY_ANYWAY_$",Boolean.TRUE);
	drawer.add((PaletteEntry)entry);
		
	// The finished View Containers drawer is added first, so it leads the palette list.
	paletteContainers.add(drawer);
			// Action (Drawer)
			drawer = new FloatingPaletteToolbar("Action");
				
			// The single Action entry follows the same creation pattern. It sets only a group
			// property, with no family and no show-label flag.
			entry = new MFCreationToolEntry ("com.cyderex.ide.ui.commands.AddActionCommand","Action","Action",new AppViewToolCommandCreationFactory () {
				@Override
				public Object getNewObject() {
					SelectionCommand cmd = new AddActionCommand(AppViewEditor.this.getModelId());
					cmd.setEditor(AppViewEditor.this);
					return cmd;
				}
				public Object getObjectType() {
	          		return AddActionCommand.class;
	          	}
			}, WebMLImages.ACTION.getDescriptor(), WebMLImages.TOOL_LARGE_ACTION.getDescriptor()) {public Tool createTool() {MFCreationTool tool = new MFCreationTool ("Press ESC to cancel");tool.setProperties(getToolProperties());tool.setUnloadWhenFinished(true);return tool;}};
		entry.setToolProperty("$_TOOL_ENTRIES_GROUP_PROPERTY_$","Action");
	drawer.add((PaletteEntry)entry);
		
	// The Action drawer is added second, after View Containers and before Flows.
	paletteContainers.add(drawer);
			// Flows (Drawer)
			drawer = new FloatingPaletteToolbar("Flows");
				
			// Flow entries use MFConnectionCreationToolEntry and produce ConnectionCommand
			// subclasses instead of SelectionCommands. Their tools take two status prompts, one
			// for picking the source element and one for picking the target. As with the other
			// tools, setUnloadWhenFinished(true) makes the tool unload once a connection is made.
			entry = new MFConnectionCreationToolEntry ("com.cyderex.ide.ui.commands.AddNavigationFlowCommand","Navigation Flow","Navigation Flow",new AppViewToolCommandCreationFactory () {
				@Override
				public Object getNewObject() {
					ConnectionCommand cmd = new AddNavigationFlowCommand(AppViewEditor.this.getModelId());
					cmd.setEditor(AppViewEditor.this);
					return cmd;
				}
				public Object getObjectType() {
	          		return AddNavigationFlowCommand.class;
	          	}
			}, WebMLImages.NAVIGATION_FLOW.getDescriptor(), WebMLImages.TOOL_LARGE_NAVIGATION_FLOW.getDescriptor()) {public Tool createTool() {MFConnectionCreationTool tool = new MFConnectionCreationTool("Click on the source element - Press ESC to cancel", "Click on the target element - Press ESC to cancel");tool.setProperties(getToolProperties());tool.setUnloadWhenFinished(true);return tool;}};
		// Flow entries set a family and the show-label flag, but no group property, unlike the
		// container entries.
		entry.setToolProperty("$_TOOL_ENTRIES_GROUP_FAMILY_$","Flows");
		entry.setToolProperty("$_TOOL_ENTRIES_GROUP_SHOW_LABEL_FAMILY_ANYWAY_$",Boolean.TRUE);
	drawer.add((PaletteEntry)entry);
		
			// Same as the Navigation Flow entry, but it creates AddDataFlowCommand instances and
			// uses the data-flow icons.
			entry = new MFConnectionCreationToolEntry ("com.cyderex.ide.ui.commands.AddDataFlowCommand","Data Flow","Data Flow",new AppViewToolCommandCreationFactory () {
				@Override
				public Object getNewObject() {
					ConnectionCommand cmd = new AddDataFlowCommand(AppViewEditor.this.getModelId());
					cmd.setEditor(AppViewEditor.this);
					return cmd;
				}
				public Object getObjectType() {
	          		return AddDataFlowCommand.class;
	          	}
			}, WebMLImages.DATA_FLOW.getDescriptor(), WebMLImages.TOOL_LARGE_DATA_FLOW.getDescriptor()) {public Tool createTool() {MFConnectionCreationTool tool = new MFConnectionCreationTool("Click on the source element - Press ESC to cancel", "Click on the target element - Press ESC to cancel");tool.setProperties(getToolProperties());tool.setUnloadWhenFinished(true);return tool;}};
		entry.setToolProperty("$_TOOL_ENTRIES_GROUP_FAMILY_$","Flows");
		entry.setToolProperty("$_TOOL_ENTRIES_GROUP_SHOW_LABEL_FAMILY_ANYWAY_$",Boolean.TRUE);
	drawer.add((PaletteEntry)entry);
		
	// The Flows drawer is added last, so the list holds exactly three containers.
	paletteContainers.add(drawer);
	
			// The dynamic handler is registered against the completed list and is bound to this
			// editor. It runs after every drawer is in place, so the handler receives all three.
			setDynamicPaletteHandler(paletteContainers, new AppViewEditorPaletteHandler(this));
			return paletteContainers;
		} catch (Throwable ex) {
			Logs.logError(ex, MFUIPlugin.getDefault().getBundle());
		}
		return null;
	}
	
	/**
	 * Left empty: this editor adds nothing to a PaletteRoot through this hook, and its tools are
	 * supplied by getLeftToolBarPaletteContainers.
	 */
	@Override
	protected final void fillReadOnlyPalette(PaletteRoot palette) {
	}
	
	/**
	 * Empty for the same reason as fillReadOnlyPalette.
	 */
	@Override
	protected final void fillPalette(PaletteRoot palette) {
	}

	// --------------------------------------------------------------------------
	// Selection actions
	// --------------------------------------------------------------------------

	@Override
	public final List<MFContextMenuActionInfo> createSelectionActions() {
		// Builds the ordered context-menu action list. Each MFContextMenuActionInfo takes the
		// action, a menu group id, two boolean flags, an optional keystroke and an int. Most
		// entries pass null and 0 for the last two. The shared variable action is reassigned for
		// each entry only after the previous one has been wrapped and added.
		List<MFContextMenuActionInfo> actions = new ArrayList<MFContextMenuActionInfo>();
		Action action = null;

		// Expand and Collapse share one group and pass false as the first flag, whereas every
		// later explicit entry passes true.
		ExpandAllAction expandAllAction = new ExpandAllAction(this);
		actions
				.add(new MFContextMenuActionInfo(
						expandAllAction,
						"com.cyderex.mf.ui.group.expand",false, true, null, 0));
		
		CollapseAllAction collapseAllAction = new CollapseAllAction(this);
		actions
				.add(new MFContextMenuActionInfo(
						collapseAllAction,
						"com.cyderex.mf.ui.group.expand",false, true, null, 0));
		
		action = new AddScreenAction(this);
		// Each action's id is set to its fully qualified class name as a string, so renaming or
		// moving an action class does not change its id.
		action.setId("com.cyderex.ide.ui.actions.AddScreenAction");
		actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));
		action = new AddScreenSetAction(this);
		action.setId("com.cyderex.ide.ui.actions.AddScreenSetAction");
		actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));
		action = new AddToolbarAction(this);
		action.setId("com.cyderex.ide.ui.actions.AddToolbarAction");
		actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));
		action = new AddActionAction(this);
		action.setId("com.cyderex.ide.ui.actions.AddActionAction");
		actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));
		action = new AddNavigationFlowAction(this);
		action.setId("com.cyderex.ide.ui.actions.AddNavigationFlowAction");
		// Of the explicitly built entries, only Add Navigation Flow, Localize and Parameters
		// Coupling pass a non-null keystroke and a non-zero int. The values are passed through
		// unchanged.
		actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, KeyStroke.getPressed('\f', 108, SWT.MOD1), 262220));
		action = new AddDataFlowAction(this);
		action.setId("com.cyderex.ide.ui.actions.AddDataFlowAction");
		actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));
		action = new AddPowerLinkAction(this);
		action.setId("com.cyderex.ide.ui.actions.AddPowerLinkAction");
		actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));
		action = new JoinWithNavigationFlowAction(this);
		action.setId("com.cyderex.ide.ui.actions.JoinWithNavigationFlowAction");
		actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));
		action = new JoinWithDataFlowAction(this);
		action.setId("com.cyderex.ide.ui.actions.JoinWithDataFlowAction");
		actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));
		// Surround with Screen Set, the two flow conversions, the two Convert To actions and the
		// two reference actions get their text, description and icon here rather than from their
		// own classes.
		action = new SurroundWithScreenSetAction(this);
		action.setId("com.cyderex.ide.ui.actions.SurroundWithScreenSetAction");
		action.setText("Surround with Screen Set");
		action.setDescription("Surround with Screen Set"); 
		action.setImageDescriptor(WebMLImages.SCREEN_SET.getDescriptor());
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.refactor", true, true, null, 0));
		action = new MoveElementsAction(this);
		action.setId("com.cyderex.ide.ui.actions.MoveElementsAction");
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.refactor", true, true, null, 0));
		action = new ConvertToNavigationFlowAction(this);
		action.setId("com.cyderex.ide.ui.actions.ConvertToNavigationFlowAction");
		action.setText("Convert to Navigation Flow");
		action.setDescription("Convert to Navigation Flow");
		action.setImageDescriptor(WebMLImages.NAVIGATION_FLOW.getDescriptor());
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.refactor", true, true, null, 0));
		action = new ConvertToDataFlowAction(this);
		action.setId("com.cyderex.ide.ui.actions.ConvertToDataFlowAction");
		action.setText("Convert to Data Flow");
		action.setDescription("Convert to Data Flow");
		action.setImageDescriptor(WebMLImages.DATA_FLOW.getDescriptor());
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.refactor", true, true, null, 0));
		// Both Convert To entries show the same text, "Convert To...", and are told apart only by
		// their description and icon.
		action = new ConvertToAnotherComponentAction(this);
		action.setId("com.cyderex.ide.ui.actions.ConvertToAnotherComponentAction");
		action.setText("Convert To...");
		action.setDescription("Convert to another component"); 
		action.setImageDescriptor(WebMLImages.CONVERT_TO_ANOTHER_UNIT.getDescriptor());
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.refactor", true, true, null, 0));
		action = new ConvertToAnotherSubUnitAction(this);
		action.setId("com.cyderex.ide.ui.actions.ConvertToAnotherSubUnitAction");
		action.setText("Convert To...");
		action.setDescription("Convert to another sub component"); 
		action.setImageDescriptor(WebMLImages.CONVERT_TO_ANOTHER_SUB_UNIT.getDescriptor());
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.refactor", true, true, null, 0));
		action = new FindModelProblemsAction(this);
		action.setId("com.cyderex.ide.ui.actions.FindModelProblemsAction");
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.problem", true, true, null, 0));
		action = new GotoHomeViewElementAction(this);
		action.setId("com.cyderex.ide.ui.actions.GotoHomeViewElementAction");
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.goto", true, true, null, 0));
		action = new GotoMasterDomainClassAction(this);
		action.setId("com.cyderex.ide.ui.actions.GotoMasterDomainClassAction");
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.goto", true, true, null, 0));
		action = new GotoAssociationRoleAction(this);
		action.setId("com.cyderex.ide.ui.actions.GotoAssociationRoleAction");
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.goto", true, true, null, 0));
		action = new GoToGenericModuleDefinitionAction(this);
		action.setId("com.cyderex.ide.ui.actions.GoToGenericModuleDefinitionAction");
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.goto", true, true, null, 0));
		action = new GoToLayoutViewAction(this);
		action.setId("com.cyderex.ide.ui.actions.GoToLayoutViewAction");
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.goto", true, true, null, 0));
		action = new LocalizeAction(this);
		action.setId("com.cyderex.ide.ui.i18n.actions.LocalizeAction");
		// The int here is built from the SWT CTRL and SHIFT modifier flags combined with the
		// character 'M'.
		actions.add(new MFContextMenuActionInfo(action, "org.eclipse.gef.group.rest", true, true, KeyStroke.getPressed('\r', 109, SWT.MOD1 | SWT.MOD2), SWT.CTRL | SWT.SHIFT | 'M'));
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
		action = new GotoLoginScreenAction(this);
		action.setId("com.cyderex.ide.ui.actions.GotoLoginScreenAction");
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.goto", true, true, null, 0));
		action = new GoToSourceAction(this);
		action.setId("com.cyderex.ide.ui.actions.GoToSourceAction");
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.goto", true, true, null, 0));
		action = new GoToTargetAction(this);
		action.setId("com.cyderex.ide.ui.actions.GoToTargetAction");
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.goto", true, true, null, 0));
		action = new AddPropertyAction(this);
		action.setId("com.cyderex.ide.ui.actions.AddPropertyAction");
		actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));
		action = new AddVRuleAction(this);
		action.setId("com.cyderex.ide.ui.actions.AddVRuleAction");
		actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));
		// Paste Without External Flows goes in GEF's copy group, so it appears with the other copy
		// and paste entries rather than in an editor-specific group.
		action = new PasteWithoutExternalFlowsAction(this);
		action.setId("com.cyderex.ide.ui.actions.PasteWithoutExternalFlowsAction");
		actions.add(new MFContextMenuActionInfo(action, "org.eclipse.gef.group.copy", true, true, null, 0));
		action = new PinElementsAction(this);
		action.setId("com.cyderex.ide.ui.actions.PinElementsAction");
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.refactor", true, true, null, 0));
		action = new UnpinElementsAction(this);
		action.setId("com.cyderex.ide.ui.actions.UnpinElementsAction");
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.refactor", true, true, null, 0));
		action = new ParametersCouplingAction(this);
		action.setId("com.cyderex.ide.ui.actions.ParametersCouplingAction");
		// Parameters Coupling passes the same integer both as the keystroke code, with no
		// modifiers, and as the int argument.
		actions.add(new MFContextMenuActionInfo(action, "org.eclipse.gef.group.rest", true, true, KeyStroke.getPressed(16777233, 0), 16777233));
		action = new GoToComponentDescriptorAction(this);
		action.setId("com.cyderex.ide.ui.actions.GoToComponentDescriptorAction");
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.help", true, true, null, 0));
		action = new GoToEventDescriptorAction(this);
		action.setId("com.cyderex.ide.ui.actions.GoToEventDescriptorAction");
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.help", true, true, null, 0));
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

		// Sub-plugin element actions
		for (SelectionAction selAction : new SubPluginElementActionFactory()
				.createActions(this)) {
			actions.add(new MFContextMenuActionInfo(selAction, "group.add",
					true, true, null));
		}

		// VRule actions
		for (SelectionAction selAction : new VRuleActionFactory().createActions(this)) {
			actions.add(new MFContextMenuActionInfo(selAction, "group.add",
					true, true, null));
		}

		// Plugin Selection Actions
		for (PluginSelectionAction pluginAction : MFUIPlugin.getDefault()
				.createPluginActions(this)) {
			insertPluginAction(pluginAction, actions);
		}

		// The caller receives a new, mutable list on each call; nothing is cached.
		return actions;
	}

	// --------------------------------------------------------------------------
	// Context Menu
	// --------------------------------------------------------------------------

	@Override
	protected final IMFContextMenuContributor createContextMenuContributor(
			@Nonnull MFGraphEditor graphEditor) {
		{
			// A null editor throws NullPointerException here, before any contributor is built.
			Preconditions.checkNotNull(graphEditor);
		}
		
		return new AppViewEditorContextMenuContributor(graphEditor);
	}

	// --------------------------------------------------------------------------
	// Outline
	// --------------------------------------------------------------------------
	
	@Override
	protected final IMFOutlineRefreshStrategy getOutlineRefreshStrategy() {
		// Unlike getRefreshStrategy, this returns a new outline strategy on every call.
		return new AppViewOutlineRefreshStrategy();
	}

	@Override
	protected TreeListener getMultiContentOutlineTreeListener() {
		// Also returns a new listener on each call.
		return new ContentOutlineTreeListener();
	}
	
	@Override
	protected Set<Class<? extends IMFElement>> getRootPublicTypes() {
		// Returns a new mutable set each time, holding only IAppView.class, so callers may change
		// it without affecting later calls.
		Set<Class<? extends IMFElement>> rootPublicTypes = new HashSet<Class<? extends IMFElement>>();
		rootPublicTypes.add(IAppView.class);
		return rootPublicTypes;
	}
	
	@Override
	 protected MFGraphEditorEditPartFactory createMFGraphEditorEditPartFactory(Set<Class<? extends IMFElement>> rootPublicTypes, Map<Class<? extends IMFElement>, IMFGraphNodeConfig> nodeConfigs, Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> connConfigs) {
		// Passes the three arguments through unchanged to WebMLGraphEditorEditPartFactory.
		return new WebMLGraphEditorEditPartFactory(rootPublicTypes, nodeConfigs, connConfigs);
	}
	
	@Override
	protected int getInitialPaletteColumns() {
		// The palette opens with 3 columns.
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
	
	/**
	 * "Primary Layer" is the name GEF uses for its primary layer, so that layer is the one named
	 * for the aerial view.
	 */
	@Override
	protected String getAerialViewLayer() {
		return "Primary Layer";
	}
	
	@Override
	protected ITopToolBarContributor createTopToolBarContributor() {
		// Creates a new contributor bound to this editor on each call.
		return new WebViewTopToolBarContributor(this);
	}
	
	@Override
	protected AlignmentMenuAction.ICustomAlignmentButtonContributor createCustomAlignmentButtonContributor() {
		// Creates a new alignment contributor bound to this editor on each call.
		return new WebMLAlignmentButtonContributor(this);
	}
}
