/*
 * Configures a graph editor for service view models by overriding the hooks of MFGraphEditor:
 * model id, edit part factories, node, connection and tree configurations, handlers, toolbars,
 * palette and context menu actions. The left toolbar's creation tools hand out fresh Add commands
 * bound to this editor and its model id. The context menu list is rebuilt with new action
 * instances on each call. Shared state is limited to three static handler constants and the
 * configuration maps held by ServiceViewEditorConfigs; the only per-instance state is a lazily
 * built refresh strategy. The toolbar and palette builders log any Throwable and return null
 * instead of a list.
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
import com.cyderex.ide.model.IServiceView;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.actions.AddActionAction;
import com.cyderex.ide.ui.actions.AddDataFlowAction;
import com.cyderex.ide.ui.actions.AddErrorFlowAction;
import com.cyderex.ide.ui.actions.AddJobAction;
import com.cyderex.ide.ui.actions.AddPowerLinkAction;
import com.cyderex.ide.ui.actions.AddPropertyAction;
import com.cyderex.ide.ui.actions.AddServicePortAction;
import com.cyderex.ide.ui.actions.AddSuccessFlowAction;
import com.cyderex.ide.ui.actions.AddTriggerAction;
import com.cyderex.ide.ui.actions.AddVRuleAction;
import com.cyderex.ide.ui.actions.ComponentReferenceAction;
import com.cyderex.ide.ui.actions.ContextualHelpAction;
import com.cyderex.ide.ui.actions.ConvertToAnotherComponentAction;
import com.cyderex.ide.ui.actions.ConvertToAnotherSubUnitAction;
import com.cyderex.ide.ui.actions.ConvertToDataFlowAction;
import com.cyderex.ide.ui.actions.ConvertToErrorFlowAction;
import com.cyderex.ide.ui.actions.ConvertToSetContextEventAction;
import com.cyderex.ide.ui.actions.ConvertToSuccessFlowAction;
import com.cyderex.ide.ui.actions.EventReferenceAction;
import com.cyderex.ide.ui.actions.ExportWebMLDiagramImageAction;
import com.cyderex.ide.ui.actions.FindModelProblemsAction;
import com.cyderex.ide.ui.actions.GoToComponentDescriptorAction;
import com.cyderex.ide.ui.actions.GoToEventDescriptorAction;
import com.cyderex.ide.ui.actions.GoToGenericModuleDefinitionAction;
import com.cyderex.ide.ui.actions.GoToJobAction;
import com.cyderex.ide.ui.actions.GoToSourceAction;
import com.cyderex.ide.ui.actions.GoToTargetAction;
import com.cyderex.ide.ui.actions.GoToValidationRuleAction;
import com.cyderex.ide.ui.actions.GotoAssociationRoleAction;
import com.cyderex.ide.ui.actions.GotoMasterDomainClassAction;
import com.cyderex.ide.ui.actions.JoinWithDataFlowAction;
import com.cyderex.ide.ui.actions.JoinWithErrorFlowAction;
import com.cyderex.ide.ui.actions.JoinWithSuccessFlowAction;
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
import com.cyderex.ide.ui.actions.UnpinElementsAction;
import com.cyderex.ide.ui.actions.VRuleActionFactory;
import com.cyderex.ide.ui.commands.AddActionCommand;
import com.cyderex.ide.ui.commands.AddDataFlowCommand;
import com.cyderex.ide.ui.commands.AddErrorFlowCommand;
import com.cyderex.ide.ui.commands.AddJobCommand;
import com.cyderex.ide.ui.commands.AddServicePortCommand;
import com.cyderex.ide.ui.commands.AddSuccessFlowCommand;
import com.cyderex.ide.ui.viewers.ServiceViewOutlineRefreshStrategy;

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
import org.eclipse.swt.events.TreeListener;

/**
 * The base class decides when each hook runs; this class only answers with service-view objects.
 * Some answers build new objects on every call, while others return shared constants or a cached
 * instance.
 */
public final class ServiceViewEditor extends MFGraphEditor {

	/**
	 * Static, so one title presentation instance serves every open editor of this type.
	 */
	private static final IMFTitlePresentation TITLE_PRES = new WebMLTitlePresentation();
	/**
	 * Constant null, so getGotoMarkerHandler supplies no marker handler for any instance.
	 */
	private static final IMFGotoMarkerHandler GOTO_MARKER_HANDLER = null;
	/**
	 * Shared by every editor instance, like the title presentation, and returned unchanged by
	 * getSelectionHandler.
	 */
	private static final IMFSelectionHandler SELECTION_HANDLER = new ServiceViewSelectionHandler();

	/**
	 * Null until the first call to getRefreshStrategy, which creates it and then keeps it for the
	 * life of this editor.
	 */
	private IMFEditorRefreshStrategy refreshStrategy;

	/**
	 * Within this class the id is used to look up palette viewer preferences in setPaletteViewer
	 * and as the constructor argument of every Add command the palette tools create.
	 */
	@Override
	protected final String getModelId() {
		return "webml";
	}

	/**
	 * Passes the root types and both configuration maps through unchanged to the concrete edit
	 * part factory.
	 */
	@Override
	protected MFGraphEditorEditPartFactory createMFGraphEditorEditPartFactory(Set<Class<? extends IMFElement>> rootPublicTypes, Map<Class<? extends IMFElement>, IMFGraphNodeConfig> gnconfigs,
			Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> gcconfigs) {
		return new WebMLGraphEditorEditPartFactory(rootPublicTypes, gnconfigs, gcconfigs);
	}

	/**
	 * The palette starts out laid out in three columns.
	 */
	@Override
	protected int getInitialPaletteColumns() {
		return 3;
	}

	/**
	 * Builds the strategy on first request and returns that same object on every later call.
	 * Callers that keep the reference and callers that ask again therefore see one instance per
	 * editor.
	 */
	@Override
	public final IMFEditorRefreshStrategy getRefreshStrategy() {
		if (refreshStrategy==null) {
			refreshStrategy = new ServiceViewEditorRefreshStrategy();
			Preconditions.checkNotNull(refreshStrategy);
		}
		return refreshStrategy;
	}

	/**
	 * Always returns the null constant, so no goto-marker handler is supplied.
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
	 * Returns the static map from ServiceViewEditorConfigs itself rather than a copy, so every
	 * editor instance reads the same node configurations.
	 */
	@Override
	protected final Map<Class<? extends IMFElement>, IMFGraphNodeConfig> getGraphNodeConfigs() {
		return ServiceViewEditorConfigs.GRAPH_NODE_CONFIGS;
	}

	/**
	 * Same shared-map pattern as the node configurations, here for connections.
	 */
	@Override
	protected final Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> getConnectionConfigs() {
		return ServiceViewEditorConfigs.CONNECTION_CONFIGS;
	}

	/**
	 * Same shared-map pattern again, for the outline tree node configurations.
	 */
	@Override
	public final Map<Class<? extends IMFElement>, IMFTreeNodeConfig<? extends IMFElement>> getTreeNodeConfigs() {
		return ServiceViewEditorConfigs.TREE_NODE_CONFIGS;
	}
	
	/**
	 * Lets the base class handle the viewer first, then replaces the viewer's preferences with the
	 * ones MFUIRegistry gives for this editor's model id. If the order were reversed, the super
	 * call would act on the viewer before the model-specific preferences are in place.
	 */
	@Override
	protected void setPaletteViewer(PaletteViewer paletteViewer) {
		super.setPaletteViewer(paletteViewer);
		paletteViewer.setPaletteViewerPreferences(MFUIRegistry.getPaletteViewerPreferences(getModelId()));
	}
	
	/**
	 * Supplies the factory that creates the palette's edit parts.
	 */
	@Override
	protected IMFPaletteEditPartFactory createPaletteEditPartFactory() {
		return new ServiceEditorViewVerticalPaletteEditPartFactory();
	}

	/**
	 * The read-only toolbar has control entries, built from the inherited paletteRoot, followed by
	 * zoom entries; it omits the insert-space tools. Any Throwable from the builders is logged
	 * against the MF UI plugin bundle, and the caller gets null instead of a partial list.
	 */
	@Override
	protected final List<ToolEntry> getReadOnlyTopToolBarEntries() {
		try {
			List<ToolEntry> entries = new ArrayList<ToolEntry>();
			entries.addAll(createControlToolEntries(paletteRoot));
			entries.addAll(createZoomToolEntries());
			return entries;
		} catch (Throwable ex) {
			Logs.logError(ex, MFUIPlugin.getDefault().getBundle());
			return null;
		}
	}

	/**
	 * Same sequence as the read-only variant, with insert-space entries appended last, so the
	 * groups appear in control, zoom, insert-space order. Failures are logged and yield null in
	 * the same way.
	 */
	@Override
	protected final List<ToolEntry> getTopToolBarEntries() {
		try {
			List<ToolEntry> entries = new ArrayList<ToolEntry>();
			entries.addAll(createControlToolEntries(paletteRoot));
			entries.addAll(createZoomToolEntries());
			entries.addAll(createInsertSpaceToolEntries());
			return entries;
		} catch (Throwable ex) {
			Logs.logError(ex, MFUIPlugin.getDefault().getBundle());
			return null;
		}
	}

	/**
	 * Builds three floating toolbars in a fixed order: Service Containers holds Service Port and
	 * Job, Action holds a single Action tool, and Flows holds the success, error and data flow
	 * tools. Each entry pairs a creation factory with a createTool override that builds a one-shot
	 * tool. The finished list is registered with a dynamic palette handler before it is returned.
	 * On any Throwable the error is logged and null is returned.
	 */
	@Override
	protected final List<PaletteContainer> getLeftToolBarPaletteContainers() {
		try {
			List<PaletteContainer> containers = new ArrayList<PaletteContainer>();
			// Both variables are reused for each toolbar and each entry in turn, so every entry
			// must be added to its container before the variable is reassigned.
			PaletteContainer pd = null;
			ToolEntry entry = null;

			//------------------------------------------------------------------
			// Drawer
			//------------------------------------------------------------------
			pd = new FloatingPaletteToolbar("Service Containers");

			//------------------------------------------------------------------
			// AddServicePortCommand
			//------------------------------------------------------------------
			entry = new MFCreationToolEntry("com.cyderex.ide.ui.commands.AddServicePortCommand", "Service Port", "Service Port", new ServiceViewToolCommandCreationFactory() {
				@Override
				public Object getNewObject() {
					// Makes a new command per request, carrying this editor's model id and a
					// reference to this editor, so no two creations share a command object.
					SelectionCommand cmd = new AddServicePortCommand(ServiceViewEditor.this.getModelId());
					cmd.setEditor(ServiceViewEditor.this);
					return cmd;
				}

				@Override
				public Object getObjectType() {
					// Reports the command class as the object type, matching what getNewObject
					// returns.
					return AddServicePortCommand.class;
				}
			}, WebMLImages.SERVICE_PORT.getDescriptor(), WebMLImages.TOOL_LARGE_SERVICE_PORT.getDescriptor()) {

				@Override
				public Tool createTool() {
					// The string is the status text while the tool is active. createTool runs
					// after the entry's properties are set below, so the tool copies them, group
					// keys included. The tool is also asked to unload once its creation completes,
					// so each pick from the palette places one element.
					MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
					tool.setProperties(getToolProperties());
					tool.setUnloadWhenFinished(true);
					return tool;
				}
			};
			// The group value here is Containers_1 while the Job entry uses Containers_2; both
			// share the Service Containers family and the show-label flag.
			entry.setToolProperty("$_TOOL_ENTRIES_GROUP_PROPERTY_$", "Containers_1");
			entry.setToolProperty("$_TOOL_ENTRIES_GROUP_FAMILY_$", "Service Containers");
			entry.setToolProperty("$_TOOL_ENTRIES_GROUP_SHOW_LABEL_FAMILY_ANYWAY_$", Boolean.TRUE);
			pd.add(entry);

			//------------------------------------------------------------------
			// AddJobCommand
			//------------------------------------------------------------------
			entry = new MFCreationToolEntry("com.cyderex.ide.ui.commands.AddJobCommand", "Job", "Job", new ServiceViewToolCommandCreationFactory() {
				@Override
				public Object getNewObject() {
					// Same pattern as the Service Port factory: a fresh AddJobCommand per request,
					// tied to this editor.
					SelectionCommand cmd = new AddJobCommand(ServiceViewEditor.this.getModelId());
					cmd.setEditor(ServiceViewEditor.this);
					return cmd;
				}

				@Override
				public Object getObjectType() {
					return AddJobCommand.class;
				}
			}, WebMLImages.JOB.getDescriptor(), WebMLImages.TOOL_LARGE_JOB.getDescriptor()) {

				@Override
				public Tool createTool() {
					MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
					tool.setProperties(getToolProperties());
					tool.setUnloadWhenFinished(true);
					return tool;
				}
			};
			// The second group in the Service Containers family; only the group value differs from
			// the Service Port entry.
			entry.setToolProperty("$_TOOL_ENTRIES_GROUP_PROPERTY_$", "Containers_2");
			entry.setToolProperty("$_TOOL_ENTRIES_GROUP_FAMILY_$", "Service Containers");
			entry.setToolProperty("$_TOOL_ENTRIES_GROUP_SHOW_LABEL_FAMILY_ANYWAY_$", Boolean.TRUE);
			pd.add(entry);

			// The Service Containers toolbar is added first, so it comes before the Action and
			// Flows toolbars in the returned list.
			containers.add(pd);


			//------------------------------------------------------------------
			// Drawer
			//------------------------------------------------------------------
			pd = new FloatingPaletteToolbar("Action");

			//------------------------------------------------------------------
			// AddActionCommand
			//------------------------------------------------------------------
			entry = new MFCreationToolEntry("com.cyderex.ide.ui.commands.AddActionCommand", "Action", "Action", new ServiceViewToolCommandCreationFactory() {
				@Override
				public Object getNewObject() {
					// A fresh AddActionCommand per creation request, bound to this editor and its
					// model id.
					SelectionCommand cmd = new AddActionCommand(ServiceViewEditor.this.getModelId());
					cmd.setEditor(ServiceViewEditor.this);
					return cmd;
				}

				@Override
				public Object getObjectType() {
					return AddActionCommand.class;
				}
			}, WebMLImages.ACTION.getDescriptor(), WebMLImages.TOOL_LARGE_ACTION.getDescriptor()) {

				@Override
				public Tool createTool() {
					MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
					tool.setProperties(getToolProperties());
					tool.setUnloadWhenFinished(true);
					return tool;
				}
			};
			// Only a group property is set here; unlike the other entries, this one has no family
			// or show-label property.
			entry.setToolProperty("$_TOOL_ENTRIES_GROUP_PROPERTY_$", "Action");
			pd.add(entry);

			// Second toolbar in the list, holding just the Action tool.
			containers.add(pd);

			//------------------------------------------------------------------
			// Drawer
			//------------------------------------------------------------------
			pd = new FloatingPaletteToolbar("Flows");

			//------------------------------------------------------------------
			// AddSuccessFlowCommand
			//------------------------------------------------------------------
			entry = new MFConnectionCreationToolEntry("com.cyderex.ide.ui.commands.AddSuccessFlowCommand", "Success Flow", "Success Flow", new ServiceViewToolCommandCreationFactory() {
				@Override
				public Object getNewObject() {
					// Typed as ConnectionCommand rather than SelectionCommand, but still bound to
					// this editor and model id before it is returned.
					ConnectionCommand cmd = new AddSuccessFlowCommand(ServiceViewEditor.this.getModelId());
					cmd.setEditor(ServiceViewEditor.this);
					return cmd;
				}

				@Override
				public Object getObjectType() {
					return AddSuccessFlowCommand.class;
				}
			}, WebMLImages.SUCCESS_FLOW.getDescriptor(), WebMLImages.TOOL_LARGE_SUCCESS_FLOW.getDescriptor()) {

				@Override
				public Tool createTool() {
					// A two-step tool: the first message prompts for the source element and the
					// second for the target. Like the node tools, it copies the entry's properties
					// and unloads after one connection is made.
					MFConnectionCreationTool tool = new MFConnectionCreationTool(
							"Click on the source element - Press ESC to cancel", 
							"Click on the target element - Press ESC to cancel");
					tool.setProperties(getToolProperties());
					tool.setUnloadWhenFinished(true);
					return tool;
				}
			};
			// Flow entries set a family and the show-label flag but no group property, so all
			// three flow tools share the Flows family without a group value.
			entry.setToolProperty("$_TOOL_ENTRIES_GROUP_FAMILY_$", "Flows");
			entry.setToolProperty("$_TOOL_ENTRIES_GROUP_SHOW_LABEL_FAMILY_ANYWAY_$", Boolean.TRUE);
			pd.add(entry);

			//------------------------------------------------------------------
			// AddErrorFlowCommand
			//------------------------------------------------------------------
			entry = new MFConnectionCreationToolEntry("com.cyderex.ide.ui.commands.AddErrorFlowCommand", "Error Flow", "Error Flow", new ServiceViewToolCommandCreationFactory() {
				@Override
				public Object getNewObject() {
					// A fresh error flow command per request, built the same way as the success
					// flow command.
					ConnectionCommand cmd = new AddErrorFlowCommand(ServiceViewEditor.this.getModelId());
					cmd.setEditor(ServiceViewEditor.this);
					return cmd;
				}

				@Override
				public Object getObjectType() {
					return AddErrorFlowCommand.class;
				}
			}, WebMLImages.ERROR_FLOW.getDescriptor(), WebMLImages.TOOL_LARGE_ERROR_FLOW.getDescriptor()) {

				@Override
				public Tool createTool() {
					MFConnectionCreationTool tool = new MFConnectionCreationTool(
							"Click on the source element - Press ESC to cancel", 
							"Click on the target element - Press ESC to cancel");
					tool.setProperties(getToolProperties());
					tool.setUnloadWhenFinished(true);
					return tool;
				}
			};
			entry.setToolProperty("$_TOOL_ENTRIES_GROUP_FAMILY_$", "Flows");
			entry.setToolProperty("$_TOOL_ENTRIES_GROUP_SHOW_LABEL_FAMILY_ANYWAY_$", Boolean.TRUE);
			pd.add(entry);

			//------------------------------------------------------------------
			// AddDataFlowCommand
			//------------------------------------------------------------------
			entry = new MFConnectionCreationToolEntry("com.cyderex.ide.ui.commands.AddDataFlowCommand", "Data Flow", "Data Flow", new ServiceViewToolCommandCreationFactory() {
				@Override
				public Object getNewObject() {
					// A fresh data flow command per request, again bound to this editor.
					ConnectionCommand cmd = new AddDataFlowCommand(ServiceViewEditor.this.getModelId());
					cmd.setEditor(ServiceViewEditor.this);
					return cmd;
				}

				@Override
				public Object getObjectType() {
					return AddDataFlowCommand.class;
				}
			}, WebMLImages.DATA_FLOW.getDescriptor(), WebMLImages.TOOL_LARGE_DATA_FLOW.getDescriptor()) {

				@Override
				public Tool createTool() {
					MFConnectionCreationTool tool = new MFConnectionCreationTool(
							"Click on the source element - Press ESC to cancel", 
							"Click on the target element - Press ESC to cancel");
					tool.setProperties(getToolProperties());
					tool.setUnloadWhenFinished(true);
					return tool;
				}
			};
			entry.setToolProperty("$_TOOL_ENTRIES_GROUP_FAMILY_$", "Flows");
			entry.setToolProperty("$_TOOL_ENTRIES_GROUP_SHOW_LABEL_FAMILY_ANYWAY_$", Boolean.TRUE);
			pd.add(entry);

			// Flows is the third and last toolbar in the returned list.
			containers.add(pd);

			// The handler is registered only after all three toolbars are in the list, so it
			// receives the complete set. If anything throws earlier, no handler is registered and
			// the method returns null.
			setDynamicPaletteHandler(containers, new ServiceViewEditorPaletteHandler(this));

			return containers;
		}

		catch (Throwable ex) {
			// Catching Throwable sends errors as well as exceptions here. They are logged against
			// the MF UI plugin bundle.
			Logs.logError(ex, MFUIPlugin.getDefault().getBundle());
			return null;
		}
	}
	
	@Override
	protected final void fillReadOnlyPalette(PaletteRoot palette) {

	}

	@Override
	protected final void fillPalette(PaletteRoot palette) {

	}

	/**
	 * Builds the context menu list anew on each call, with fresh action instances each bound to
	 * this editor. Entries keep their creation order: expand and collapse, then add, join,
	 * convert, problem, search, goto, layout, paste, move and pin, coupling, export and help
	 * actions. Factory-made actions follow, and plugin actions placed by insertPluginAction come
	 * last. Only some actions get text, description and image here; the rest get just an id.
	 */
	@Override
	public final List<MFContextMenuActionInfo> createSelectionActions() {
		List<MFContextMenuActionInfo> actions = new ArrayList<MFContextMenuActionInfo>();
		// One holder reused for each action in turn; its id and any labels must be set before the
		// next assignment.
		Action action = null;
		ExpandAllAction expandAction = new ExpandAllAction(this);
		// Expand and collapse are the only entries whose first flag is false; every other entry in
		// this method passes true, true.
		actions.add(new MFContextMenuActionInfo(expandAction, "com.cyderex.mf.ui.group.expand", false, true, null, 0));
		CollapseAllAction collapseAction = new CollapseAllAction(this);
		actions.add(new MFContextMenuActionInfo(collapseAction, "com.cyderex.mf.ui.group.expand", false, true, null, 0));
		// Add actions go into group.add. This one and Add Job get explicit labels and icons, while
		// the trigger, action, flow and power link adds below get only an id.
		action = new AddServicePortAction(this);
		action.setId("com.cyderex.ide.ui.actions.AddServicePortAction");
		action.setText("Add Service Port");
		action.setDescription("Add Service Port");
		action.setImageDescriptor(WebMLImages.SERVICE_PORT.getDescriptor());
		actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));
		action = new AddJobAction(this);
		action.setId("com.cyderex.ide.ui.actions.AddJobAction");
		action.setText("Add Job");
		action.setDescription("Add Job");
		action.setImageDescriptor(WebMLImages.JOB.getDescriptor());
		actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));
		action = new AddTriggerAction(this);
		action.setId("com.cyderex.ide.ui.actions.AddTriggerAction");
		actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));
		action = new AddActionAction(this);
		action.setId("com.cyderex.ide.ui.actions.AddActionAction");
		actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));
		action = new AddSuccessFlowAction(this);
		action.setId("com.cyderex.ide.ui.actions.AddSuccessFlowAction");
		actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));
		action = new AddErrorFlowAction(this);
		action.setId("com.cyderex.ide.ui.actions.AddErrorFlowAction");
		actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));
		action = new AddDataFlowAction(this);
		action.setId("com.cyderex.ide.ui.actions.AddDataFlowAction");
		actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));
		action = new AddPowerLinkAction(this);
		action.setId("com.cyderex.ide.ui.actions.AddPowerLinkAction");
		actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));
		// The join actions share group.add with the add actions, following them in the menu list.
		action = new JoinWithSuccessFlowAction(this);
		action.setId("com.cyderex.ide.ui.actions.JoinWithSuccessFlowAction");
		actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));
		action = new JoinWithErrorFlowAction(this);
		action.setId("com.cyderex.ide.ui.actions.JoinWithErrorFlowAction");
		actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));
		action = new JoinWithDataFlowAction(this);
		action.setId("com.cyderex.ide.ui.actions.JoinWithDataFlowAction");
		actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));
		// Convert actions go into the refactor group with explicit labels and the matching flow
		// icons.
		action = new ConvertToSuccessFlowAction(this);
		action.setId("com.cyderex.ide.ui.actions.ConvertToSuccessFlowAction");
		action.setText("Convert to Success Flow");
		action.setDescription("Convert to Success Flow");
		action.setImageDescriptor(WebMLImages.SUCCESS_FLOW.getDescriptor());
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.refactor", true, true, null, 0));
		action = new ConvertToErrorFlowAction(this);
		action.setId("com.cyderex.ide.ui.actions.ConvertToErrorFlowAction");
		action.setText("Convert to Error Flow");
		action.setDescription("Convert to Error Flow");
		action.setImageDescriptor(WebMLImages.ERROR_FLOW.getDescriptor());
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.refactor", true, true, null, 0));
		action = new ConvertToDataFlowAction(this);
		action.setId("com.cyderex.ide.ui.actions.ConvertToDataFlowAction");
		action.setText("Convert to Data Flow");
		action.setDescription("Convert to Data Flow");
		action.setImageDescriptor(WebMLImages.DATA_FLOW.getDescriptor());
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.refactor", true, true, null, 0));
		// Both convert-to entries show the same text, Convert To..., and are told apart only by
		// their descriptions and images.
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
		action = new ConvertToSetContextEventAction(this);
		action.setId("com.cyderex.ide.ui.actions.ConvertToSetContextEventAction");
		action.setText("Convert to Set Context Event");
		action.setDescription("Convert to Set Context Event");
		action.setImageDescriptor(WebMLImages.SET_CONTEXT_EVENT.getDescriptor());
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.refactor", true, true, null, 0));
		// The only entry in the problem group.
		action = new FindModelProblemsAction(this);
		action.setId("com.cyderex.ide.ui.actions.FindModelProblemsAction");
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.problem", true, true, null, 0));
		// The two search actions make up the search group, with ids only.
		action = new SearchRecursiveReferencesAction(this);
		action.setId("com.cyderex.ide.ui.actions.SearchRecursiveReferencesAction");
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.search", true, true, null, 0));
		action = new SearchReferencedEntitiesAction(this);
		action.setId("com.cyderex.ide.ui.actions.SearchReferencedEntitiesAction");
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.search", true, true, null, 0));
		// Goto entries are spread across the list: domain class, action definition, association
		// role and job here, then source and target after the layout actions.
		action = new GotoMasterDomainClassAction(this);
		action.setId("com.cyderex.ide.ui.actions.GotoMasterDomainClassAction");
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
		action = new GoToJobAction(this);
		action.setId("com.cyderex.ide.ui.actions.GoToJobAction");
		action.setText("Go to Job");
		action.setDescription("Go to Job");
		action.setImageDescriptor(WebMLImages.JOB.getDescriptor());
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.goto", true, true, null, 0));
		// The connection layout actions also use the refactor group, although they sit between
		// goto entries in the list.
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
		// The property and validation rule add actions join group.add late in the list, after the
		// goto entries.
		action = new AddPropertyAction(this);
		action.setId("com.cyderex.ide.ui.actions.AddPropertyAction");
		actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));
		action = new AddVRuleAction(this);
		action.setId("com.cyderex.ide.ui.actions.AddVRuleAction");
		actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));
		// Both paste variants join the GEF copy group; only Paste Special gets explicit text and
		// an icon.
		action = new PasteWithoutExternalFlowsAction(this);
		action.setId("com.cyderex.ide.ui.actions.PasteWithoutExternalFlowsAction");
		actions.add(new MFContextMenuActionInfo(action, "org.eclipse.gef.group.copy", true, true, null, 0));
		action = new PasteSpecialAction(this);
		action.setId("com.cyderex.ide.ui.actions.PasteSpecialAction");
		action.setText("Paste Special...");
		action.setDescription("Paste Special...");
		action.setImageDescriptor(WebMLImages.PASTE.getDescriptor());
		actions.add(new MFContextMenuActionInfo(action, "org.eclipse.gef.group.copy", true, true, null, 0));
		// Move, pin and unpin share the refactor group with the convert and layout actions.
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
		// The only entry registered with a keystroke. The same key code goes both into
		// KeyStroke.getPressed, with 0 as the state mask, and into the last argument, under the
		// GEF rest group.
		actions.add(new MFContextMenuActionInfo(action, "org.eclipse.gef.group.rest", true, true, KeyStroke.getPressed(16777233, 0), 16777233));
		// The export action is the only entry in the external operations group.
		action = new ExportWebMLDiagramImageAction(this);
		action.setId("com.cyderex.ide.ui.actions.ExportWebMLDiagramImageAction");
		action.setText("Export Diagram Image...");
		action.setDescription("Export Diagram Image...");
		action.setImageDescriptor(WebMLImages.EXPORT_DIAGRAM_IMAGE.getDescriptor());
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.externalOps", true, true, null, 0));
		// The help group collects the validation rule, descriptor, reference and contextual help
		// actions; only the two reference actions get explicit labels here.
		action = new GoToValidationRuleAction(this);
		action.setId("com.cyderex.ide.ui.actions.GoToValidationRuleAction");
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.help", true, true, null, 0));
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
		// Factory-made actions use the five-argument constructor without the trailing int the
		// fixed entries pass, and all of them land in group.add after the fixed entries.
		for (SelectionAction selAction : new SubPluginElementActionFactory().createActions(this)) {
			actions.add(new MFContextMenuActionInfo(selAction, "group.add", true, true, null));
		}
		for (SelectionAction selAction : new VRuleActionFactory().createActions(this)) {
			actions.add(new MFContextMenuActionInfo(selAction, "group.add", true, true, null));
		}
		
		// Plugin actions go through insertPluginAction instead of being appended, so their place
		// in the list is decided there rather than by loop order.
		for (PluginSelectionAction pluginAction : MFUIPlugin.getDefault().createPluginActions(this)) {
			insertPluginAction(pluginAction, actions);
		}
		return actions;
	}

	/**
	 * Rejects a null editor with a NullPointerException, then builds the contributor around the
	 * given editor, which need not be this one.
	 */
	@Override
	protected final IMFContextMenuContributor createContextMenuContributor(@Nonnull MFGraphEditor graphEditor) {
		Preconditions.checkNotNull(graphEditor);
		return new ServiceViewEditorContextMenuContributor(graphEditor);
	}
	
	/**
	 * Unlike getRefreshStrategy, this returns a new outline strategy on every call.
	 */
	@Override
	protected final IMFOutlineRefreshStrategy getOutlineRefreshStrategy() {
		return new ServiceViewOutlineRefreshStrategy();
	}
	
	/**
	 * Returns a new listener instance on every call.
	 */
	@Override
	protected TreeListener getMultiContentOutlineTreeListener() {
		return new ContentOutlineTreeListener();
	}
	
	/**
	 * Returns a new mutable set holding only IServiceView on each call, so a caller can change it
	 * without affecting later calls.
	 */
	@Override
	protected Set<Class<? extends IMFElement>> getRootPublicTypes() {
		Set<Class<? extends IMFElement>> rootPublicTypes = new HashSet<Class<? extends IMFElement>>();
		rootPublicTypes.add(IServiceView.class);
		return rootPublicTypes;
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
	 * Names the layer the aerial view is built from.
	 */
	@Override
	protected String getAerialViewLayer() {
		return "Primary Layer";
	}
	
	/**
	 * The top toolbar contributor is built around this editor.
	 */
	@Override
	protected ITopToolBarContributor createTopToolBarContributor() {
		return new WebViewTopToolBarContributor(this);
	}

	/**
	 * The custom alignment button contributor is likewise built around this editor.
	 */
	@Override
	protected AlignmentMenuAction.ICustomAlignmentButtonContributor createCustomAlignmentButtonContributor() {
		return new WebMLAlignmentButtonContributor(this);
	}
	
}
