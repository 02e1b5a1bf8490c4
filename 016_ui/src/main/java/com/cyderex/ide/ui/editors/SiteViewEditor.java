/*
 * Configures a graph editor for the site-view model, registered under the model id "webml", by
 * answering the hook methods of MFGraphEditor. It supplies the node, connection and tree
 * configurations, the palette of creation tools, the top toolbar entries and the context-menu
 * actions. It also supplies the outline, title, selection and edit-part collaborators. Each
 * palette tool carries a factory that builds a fresh Add*Command tied to this editor, so a drawn
 * element goes into the model this editor shows. The title and selection handlers are static, so
 * every open instance shares them, while the refresh strategy is created lazily per instance.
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
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.actions.AddActionAction;
import com.cyderex.ide.ui.actions.AddAlternativeAction;
import com.cyderex.ide.ui.actions.AddAreaAction;
import com.cyderex.ide.ui.actions.AddConditionExpressionAction;
import com.cyderex.ide.ui.actions.AddDataFlowAction;
import com.cyderex.ide.ui.actions.AddJumpBackEventParameterAction;
import com.cyderex.ide.ui.actions.AddLandingEventParameterAction;
import com.cyderex.ide.ui.actions.AddMasterContainerAction;
import com.cyderex.ide.ui.actions.AddModuleAction;
import com.cyderex.ide.ui.actions.AddNavigationFlowAction;
import com.cyderex.ide.ui.actions.AddPageAction;
import com.cyderex.ide.ui.actions.AddPowerLinkAction;
import com.cyderex.ide.ui.actions.AddPropertyAction;
import com.cyderex.ide.ui.actions.AddVRuleAction;
import com.cyderex.ide.ui.actions.AddVariableAction;
import com.cyderex.ide.ui.actions.ComponentReferenceAction;
import com.cyderex.ide.ui.actions.ContextualHelpAction;
import com.cyderex.ide.ui.actions.ConvertToAnotherComponentAction;
import com.cyderex.ide.ui.actions.ConvertToAnotherSubUnitAction;
import com.cyderex.ide.ui.actions.ConvertToDataFlowAction;
import com.cyderex.ide.ui.actions.ConvertToJumpEventAction;
import com.cyderex.ide.ui.actions.ConvertToLandingEventAction;
import com.cyderex.ide.ui.actions.ConvertToNavigationFlowAction;
import com.cyderex.ide.ui.actions.ConvertToOnLoadEventAction;
import com.cyderex.ide.ui.actions.ConvertToOnSelectEventAction;
import com.cyderex.ide.ui.actions.ConvertToOnSubmitEventAction;
import com.cyderex.ide.ui.actions.ConvertToSetContextEventAction;
import com.cyderex.ide.ui.actions.EventReferenceAction;
import com.cyderex.ide.ui.actions.ExportWebMLDiagramImageAction;
import com.cyderex.ide.ui.actions.FindModelProblemsAction;
import com.cyderex.ide.ui.actions.GoToComponentDescriptorAction;
import com.cyderex.ide.ui.actions.GoToDefaultActionAction;
import com.cyderex.ide.ui.actions.GoToDefaultAreaAction;
import com.cyderex.ide.ui.actions.GoToDefaultModuleAction;
import com.cyderex.ide.ui.actions.GoToDefaultPageAction;
import com.cyderex.ide.ui.actions.GoToEventDescriptorAction;
import com.cyderex.ide.ui.actions.GoToGenericModuleDefinitionAction;
import com.cyderex.ide.ui.actions.GoToJobAction;
import com.cyderex.ide.ui.actions.GoToLayoutViewAction;
import com.cyderex.ide.ui.actions.GoToSourceAction;
import com.cyderex.ide.ui.actions.GoToTargetAction;
import com.cyderex.ide.ui.actions.GoToValidationRuleAction;
import com.cyderex.ide.ui.actions.GotoAssociationRoleAction;
import com.cyderex.ide.ui.actions.GotoHomeViewElementAction;
import com.cyderex.ide.ui.actions.GotoMasterContainerAction;
import com.cyderex.ide.ui.actions.GotoMasterDomainClassAction;
import com.cyderex.ide.ui.actions.JoinWithDataFlowAction;
import com.cyderex.ide.ui.actions.JoinWithNavigationFlowAction;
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
import com.cyderex.ide.ui.commands.AddActionCommand;
import com.cyderex.ide.ui.commands.AddAlternativeCommand;
import com.cyderex.ide.ui.commands.AddAreaCommand;
import com.cyderex.ide.ui.commands.AddDataFlowCommand;
import com.cyderex.ide.ui.commands.AddMasterContainerCommand;
import com.cyderex.ide.ui.commands.AddModuleCommand;
import com.cyderex.ide.ui.commands.AddNavigationFlowCommand;
import com.cyderex.ide.ui.commands.AddPageCommand;
import com.cyderex.ide.ui.i18n.actions.LocalizeAction;
import com.cyderex.ide.ui.viewers.SiteViewOutlineRefreshStrategy;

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
 * Declared final, so its behaviour is changed only by editing these overrides. Most hooks hand
 * back shared constants or fresh collaborator objects, and the toolbar, palette and menu builders
 * assemble their lists anew on each call.
 */
public final class SiteViewEditor extends MFGraphEditor {

	/**
	 * Static, so one title presentation object serves every SiteViewEditor instance at once; any
	 * state it keeps is shared across open editors.
	 */
	private static final IMFTitlePresentation TITLE_PRES = new WebMLTitlePresentation();
	/**
	 * Holds null, so getGotoMarkerHandler gives the base class no handler from this editor; what
	 * the base class does with null lies outside this file.
	 */
	private static final IMFGotoMarkerHandler GOTO_MARKER_HANDLER = null;
	/**
	 * Static like the title presentation, so one selection handler is shared by all open instances
	 * of this editor.
	 */
	private static final IMFSelectionHandler SELECTION_HANDLER = new SiteViewSelectionHandler();
	/**
	 * Per-instance and null until the first getRefreshStrategy call, which fills it in; nothing in
	 * this class resets it afterwards.
	 */
	private IMFEditorRefreshStrategy refreshStrategy;

	/**
	 * 
	 * {@inheritDoc}
	 * 
	 * 
	 */

	@Override
	protected final String getModelId() {
		// This id does two jobs: setPaletteViewer uses it to look up the palette preferences, and
		// every palette command factory passes it to its Add*Command constructor. Changing it
		// changes both at once.
		return "webml";
	}

	/**
	 * {@inheritDoc}
	 */
	public final IMFEditorRefreshStrategy getRefreshStrategy() {
		// Lazy creation: the first call builds the strategy and every later call on the same
		// instance returns that same object.
		if (refreshStrategy == null) {
			refreshStrategy = new SiteViewEditorRefreshStrategy();
			// A freshly constructed object is never null, so this check cannot fail here; it only
			// matters if the line above is changed to get the strategy from somewhere that may
			// return null.
			Preconditions.checkNotNull(refreshStrategy);
		}
		
		return refreshStrategy;
	}


	/**
	 * 
	 * {@inheritDoc}
	 * 
	 * 
	 */

	@Override
	protected final IMFGotoMarkerHandler getGotoMarkerHandler() {
		// Returns the static null constant, so no marker handler comes from this editor.
		return GOTO_MARKER_HANDLER;
	}

	/**
	 * 
	 * {@inheritDoc}
	 * 
	 * 
	 */

	@Override
	public final IMFSelectionHandler getSelectionHandler() {
		// Returns the shared static handler, not a new one per call, so state kept by the handler
		// is visible to every instance.
		return SELECTION_HANDLER;
	}

	/**
	 * 
	 * {@inheritDoc}
	 * 
	 * 
	 */

	@Override
	public final IMFTitlePresentation getTitlePresentation() {
		// Same shared-instance rule as the selection handler: one presentation object for all
		// editors.
		return TITLE_PRES;
	}

	/**
	 * 
	 * {@inheritDoc}
	 * 
	 * 
	 */

	@Override
	protected final Map<Class<? extends IMFElement>, IMFGraphNodeConfig> getGraphNodeConfigs() {
		// Hands back the static map from SiteViewEditorConfigs directly, with no copy made here. A
		// caller that changes the map changes it for every editor that reads the same constant.
		return SiteViewEditorConfigs.GRAPH_NODE_CONFIGS;
	}

	/**
	 * 
	 * {@inheritDoc}
	 * 
	 * 
	 */

	@Override
	protected final Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> getConnectionConfigs() {
		// Connection configurations come from the same shared config holder and are likewise
		// returned without copying.
		return SiteViewEditorConfigs.CONNECTION_CONFIGS;
	}

	/**
	 * 
	 * {@inheritDoc}
	 * 
	 * 
	 */

	@Override
	public final Map<Class<? extends IMFElement>, IMFTreeNodeConfig<? extends IMFElement>> getTreeNodeConfigs() {
		// Tree node configurations feed the outline tree; the map is shared and returned as is, as
		// with the graph configurations.
		return SiteViewEditorConfigs.TREE_NODE_CONFIGS;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void setPaletteViewer(PaletteViewer paletteViewer) {
		// The base implementation runs first, and the preferences are applied afterwards to the
		// same viewer. They are looked up by getModelId(), so the preference set used is the one
		// keyed to "webml".
		super.setPaletteViewer(paletteViewer);
		
		// Set palette viewer preferences
		paletteViewer.setPaletteViewerPreferences(MFUIRegistry.getPaletteViewerPreferences(getModelId()));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected IMFPaletteEditPartFactory createPaletteEditPartFactory() {
		// Every call builds a new vertical palette edit-part factory; no instance is cached.
		return new WebViewVerticalPaletteEditPartFactory();
	}

	/**
	 * 
	 * {@inheritDoc}
	 * 
	 * 
	 */

	@Override
	protected final List<ToolEntry> getReadOnlyTopToolBarEntries() {
		// The read-only toolbar gets only the control and zoom entries. Compared with
		// getTopToolBarEntries, it leaves out the insert-space entries, so a read-only view has no
		// tool that changes layout spacing.
		try {
			List<ToolEntry> entries = new ArrayList<ToolEntry>();

			// paletteRoot is inherited state; the control entries are built from whatever palette
			// root the base class holds at the time this runs.
			entries.addAll(createControlToolEntries(paletteRoot));
			entries.addAll(createZoomToolEntries());

			return entries;
		} catch (Throwable e) {
			// Any Throwable, Errors included, is logged against the MFUIPlugin bundle instead of
			// being rethrown. The method then falls through to return null, so a caller gets null
			// rather than a partly filled list.
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
		}
		return null;
	}

	/**
	 * 
	 * {@inheritDoc}
	 * 
	 * 
	 */

	@Override
	protected final List<ToolEntry> getTopToolBarEntries() {
		// Builds the editable toolbar in three steps: control entries, then zoom, then
		// insert-space. The order of the addAll calls is the order of the entries in the returned
		// list.
		try {
			List<ToolEntry> entries = new ArrayList<ToolEntry>();

			entries.addAll(createControlToolEntries(paletteRoot));

			entries.addAll(createZoomToolEntries());

			// Only the editable toolbar gets insert-space tools; this is the single difference
			// from getReadOnlyTopToolBarEntries.
			entries.addAll(createInsertSpaceToolEntries());

			return entries;

		} catch (Throwable e) {
			// Same failure rule as the read-only variant: the error is logged and null is returned
			// instead of a list.
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
		}
		return null;
	}

	/**
	 * 
	 * {@inheritDoc}
	 * 
	 * 
	 */

	@Override
	protected final List<PaletteContainer> getLeftToolBarPaletteContainers() {
		// Builds four floating toolbars in a fixed order. View Containers holds Page, XOR Page,
		// Master Container and Area. Module and Action each hold a single tool, and Flows holds
		// Navigation Flow and Data Flow. The full list is then registered with a dynamic palette
		// handler. Any failure is logged and yields null.
		try {
			List<PaletteContainer> paletteContainers = new ArrayList<PaletteContainer>();
			// drawer and entry are reused for each toolbar and tool; each new toolbar is assigned
			// only after the previous one has been added to paletteContainers.
			PaletteContainer drawer = null;
			ToolEntry entry = null;

			// The label given here reappears as the family property on the four entries below, so
			// the toolbar name and the family value match.
			drawer = new FloatingPaletteToolbar("View Containers");

			// Each creation entry takes the command class name as its id, a label, a description,
			// a command factory and a small and a large icon. The anonymous subclass then
			// overrides createTool to set the status prompt and the unload behaviour.
			entry = new MFCreationToolEntry(
					"com.cyderex.ide.ui.commands.AddPageCommand", "Page",
					"Page", new SiteViewToolCommandCreationFactory() {

						@Override
						public Object getNewObject() {
							// A new command is built on each call, so every drop gets its own
							// command object. The qualified SiteViewEditor.this is needed because
							// a plain this inside the anonymous factory would mean the factory,
							// not the editor.
							SelectionCommand cmd = new AddPageCommand(
									SiteViewEditor.this.getModelId());
							// Binds the command to this editor before it is returned, so the
							// command refers to the editor whose palette created it.
							cmd.setEditor(SiteViewEditor.this);
							return cmd;
						}

						@Override
						public Object getObjectType() {
							// Reports the command class, so code that asks the factory for its
							// type sees the concrete Add*Command without building one.
							return AddPageCommand.class;
						}
					}, WebMLImages.PAGE.getDescriptor(),
					WebMLImages.TOOL_LARGE_PAGE.getDescriptor()) {
				@Override
				public Tool createTool() {
					// The tool shows "Press ESC to cancel" as its prompt. setProperties copies in
					// the entry's tool properties, including the group properties set below, which
					// already exist by the time a tool is created.
					MFCreationTool tool = new MFCreationTool(
							"Press ESC to cancel");
					tool.setProperties(getToolProperties());
					// In GEF an unload-when-finished tool is unloaded once its one operation
					// completes, so the palette leaves this creation tool after a single Page is
					// placed.
					tool.setUnloadWhenFinished(true);
					return tool;
				}
			};
			// Page and XOR Page both carry group "Containers_1", while Master Container and Area
			// carry "Containers_2". All four share the family "View Containers" and set the
			// show-label-anyway flag to TRUE.
			entry.setToolProperty("$_TOOL_ENTRIES_GROUP_PROPERTY_$",
					"Containers_1");
			entry.setToolProperty("$_TOOL_ENTRIES_GROUP_FAMILY_$",
					"View Containers");
			entry.setToolProperty(
					"$_TOOL_ENTRIES_GROUP_SHOW_LABEL_FAMILY_ANYWAY_$",
					Boolean.TRUE);
			drawer.add(entry);

			// Same structure as the Page entry; only the command class, the labels "XOR Page" and
			// the ALTERNATIVE icons differ, and it joins the same "Containers_1" group.
			entry = new MFCreationToolEntry(
					"com.cyderex.ide.ui.commands.AddAlternativeCommand",
					"XOR Page", "XOR Page", new SiteViewToolCommandCreationFactory() {

						@Override
						public Object getNewObject() {
							// The factory builds an AddAlternativeCommand, which is why the label
							// "XOR Page" and the command class name differ.
							SelectionCommand cmd = new AddAlternativeCommand(
									SiteViewEditor.this.getModelId());
							cmd.setEditor(SiteViewEditor.this);
							return cmd;
						}

						@Override
						public Object getObjectType() {
							return AddAlternativeCommand.class;
						}
					}, WebMLImages.ALTERNATIVE.getDescriptor(),
					WebMLImages.TOOL_LARGE_ALTERNATIVE.getDescriptor()) {
				@Override
				public Tool createTool() {
					MFCreationTool tool = new MFCreationTool(
							"Press ESC to cancel");
					tool.setProperties(getToolProperties());
					tool.setUnloadWhenFinished(true);
					return tool;
				}
			};
			entry.setToolProperty("$_TOOL_ENTRIES_GROUP_PROPERTY_$",
					"Containers_1");
			entry.setToolProperty("$_TOOL_ENTRIES_GROUP_FAMILY_$",
					"View Containers");
			entry.setToolProperty(
					"$_TOOL_ENTRIES_GROUP_SHOW_LABEL_FAMILY_ANYWAY_$",
					Boolean.TRUE);
			drawer.add(entry);

			// The Master Container entry starts the second group, "Containers_2", but stays in the
			// "View Containers" family.
			entry = new MFCreationToolEntry(
					"com.cyderex.ide.ui.commands.AddMasterContainerCommand",
					"Master Container", "Master Container", new SiteViewToolCommandCreationFactory() {

						@Override
						public Object getNewObject() {
							SelectionCommand cmd = new AddMasterContainerCommand(
									SiteViewEditor.this.getModelId());
							cmd.setEditor(SiteViewEditor.this);
							return cmd;
						}

						@Override
						public Object getObjectType() {
							return AddMasterContainerCommand.class;
						}
					}, WebMLImages.MASTER_CONTAINER.getDescriptor(),
					WebMLImages.TOOL_LARGE_MASTER_CONTAINER.getDescriptor()) {
				@Override
				public Tool createTool() {
					MFCreationTool tool = new MFCreationTool(
							"Press ESC to cancel");
					tool.setProperties(getToolProperties());
					tool.setUnloadWhenFinished(true);
					return tool;
				}
			};
			entry.setToolProperty("$_TOOL_ENTRIES_GROUP_PROPERTY_$",
					"Containers_2");
			entry.setToolProperty("$_TOOL_ENTRIES_GROUP_FAMILY_$",
					"View Containers");
			entry.setToolProperty(
					"$_TOOL_ENTRIES_GROUP_SHOW_LABEL_FAMILY_ANYWAY_$",
					Boolean.TRUE);
			drawer.add(entry);

			// The Area entry is the last in the View Containers toolbar and joins Master Container
			// in "Containers_2".
			entry = new MFCreationToolEntry(
					"com.cyderex.ide.ui.commands.AddAreaCommand", "Area",
					"Area", new SiteViewToolCommandCreationFactory() {

						@Override
						public Object getNewObject() {
							SelectionCommand cmd = new AddAreaCommand(
									SiteViewEditor.this.getModelId());
							cmd.setEditor(SiteViewEditor.this);
							return cmd;
						}

						@Override
						public Object getObjectType() {
							return AddAreaCommand.class;
						}
					}, WebMLImages.AREA.getDescriptor(),
					WebMLImages.TOOL_LARGE_AREA.getDescriptor()) {
				@Override
				public Tool createTool() {
					MFCreationTool tool = new MFCreationTool(
							"Press ESC to cancel");
					tool.setProperties(getToolProperties());
					tool.setUnloadWhenFinished(true);
					return tool;
				}
			};
			entry.setToolProperty("$_TOOL_ENTRIES_GROUP_PROPERTY_$",
					"Containers_2");
			entry.setToolProperty("$_TOOL_ENTRIES_GROUP_FAMILY_$",
					"View Containers");
			entry.setToolProperty(
					"$_TOOL_ENTRIES_GROUP_SHOW_LABEL_FAMILY_ANYWAY_$",
					Boolean.TRUE);
			drawer.add(entry);

			// The first toolbar is added only after all four of its entries are in it, so the list
			// order follows the order of construction.
			paletteContainers.add(drawer);

			// The Module toolbar holds one tool and, unlike the container tools, sets only a group
			// property, with no family and no show-label flag.
			drawer = new FloatingPaletteToolbar("Module");

			entry = new MFCreationToolEntry(
					"com.cyderex.ide.ui.commands.AddModuleCommand", "Module",
					"Module", new SiteViewToolCommandCreationFactory() {

						@Override
						public Object getNewObject() {
							SelectionCommand cmd = new AddModuleCommand(
									SiteViewEditor.this.getModelId());
							cmd.setEditor(SiteViewEditor.this);
							return cmd;
						}

						@Override
						public Object getObjectType() {
							return AddModuleCommand.class;
						}
					}, WebMLImages.MODULE.getDescriptor(),
					WebMLImages.TOOL_LARGE_MODULE.getDescriptor()) {
				@Override
				public Tool createTool() {
					MFCreationTool tool = new MFCreationTool(
							"Press ESC to cancel");
					tool.setProperties(getToolProperties());
					tool.setUnloadWhenFinished(true);
					return tool;
				}
			};
			// The group value "Module" matches the toolbar label; no family property is set for
			// this entry.
			entry.setToolProperty("$_TOOL_ENTRIES_GROUP_PROPERTY_$", "Module");
			drawer.add(entry);

			paletteContainers.add(drawer);

			// The Action toolbar mirrors the Module one: one creation tool, and only the group
			// property "Action".
			drawer = new FloatingPaletteToolbar("Action");

			entry = new MFCreationToolEntry(
					"com.cyderex.ide.ui.commands.AddActionCommand", "Action",
					"Action", new SiteViewToolCommandCreationFactory() {

						@Override
						public Object getNewObject() {
							SelectionCommand cmd = new AddActionCommand(
									SiteViewEditor.this.getModelId());
							cmd.setEditor(SiteViewEditor.this);
							return cmd;
						}

						@Override
						public Object getObjectType() {
							return AddActionCommand.class;
						}
					}, WebMLImages.ACTION.getDescriptor(),
					WebMLImages.TOOL_LARGE_ACTION.getDescriptor()) {
				@Override
				public Tool createTool() {
					MFCreationTool tool = new MFCreationTool(
							"Press ESC to cancel");
					tool.setProperties(getToolProperties());
					tool.setUnloadWhenFinished(true);
					return tool;
				}
			};
			// As with Module, only the group property is set here; the entry has no family
			// property.
			entry.setToolProperty("$_TOOL_ENTRIES_GROUP_PROPERTY_$", "Action");
			drawer.add(entry);

			paletteContainers.add(drawer);

			// The Flows toolbar holds connection tools, which take two clicks, instead of
			// single-drop creation tools.
			drawer = new FloatingPaletteToolbar("Flows");

			// MFConnectionCreationToolEntry is used instead of MFCreationToolEntry, and the
			// factory returns a ConnectionCommand subtype rather than a SelectionCommand.
			entry = new MFConnectionCreationToolEntry(
					"com.cyderex.ide.ui.commands.AddNavigationFlowCommand",
					"Navigation Flow", "Navigation Flow", new SiteViewToolCommandCreationFactory() {

						@Override
						public Object getNewObject() {
							ConnectionCommand cmd = new AddNavigationFlowCommand(
									SiteViewEditor.this.getModelId());
							cmd.setEditor(SiteViewEditor.this);
							return cmd;
						}

						@Override
						public Object getObjectType() {
							return AddNavigationFlowCommand.class;
						}
					}, WebMLImages.NAVIGATION_FLOW.getDescriptor(),
					WebMLImages.TOOL_LARGE_NAVIGATION_FLOW.getDescriptor()) {
				@Override
				public Tool createTool() {
					// The connection tool takes two prompts: the first is shown while the source
					// element is awaited, the second while the target is awaited. Both mention ESC
					// to cancel.
					MFConnectionCreationTool tool = new MFConnectionCreationTool(
							"Click on the source element - Press ESC to cancel",
							"Click on the target element - Press ESC to cancel");
					tool.setProperties(getToolProperties());
					tool.setUnloadWhenFinished(true);
					return tool;
				}
			};
			// Flow entries set only the family "Flows" and the show-label flag, with no group
			// property, unlike every container entry.
			entry.setToolProperty("$_TOOL_ENTRIES_GROUP_FAMILY_$", "Flows");
			entry.setToolProperty(
					"$_TOOL_ENTRIES_GROUP_SHOW_LABEL_FAMILY_ANYWAY_$",
					Boolean.TRUE);
			drawer.add(entry);

			// The Data Flow entry is built exactly like Navigation Flow, with AddDataFlowCommand
			// and the data-flow icons in their place.
			entry = new MFConnectionCreationToolEntry(
					"com.cyderex.ide.ui.commands.AddDataFlowCommand",
					"Data Flow", "Data Flow", new SiteViewToolCommandCreationFactory() {

						@Override
						public Object getNewObject() {
							ConnectionCommand cmd = new AddDataFlowCommand(
									SiteViewEditor.this.getModelId());
							cmd.setEditor(SiteViewEditor.this);
							return cmd;
						}

						@Override
						public Object getObjectType() {
							return AddDataFlowCommand.class;
						}
					}, WebMLImages.DATA_FLOW.getDescriptor(),
					WebMLImages.TOOL_LARGE_DATA_FLOW.getDescriptor()) {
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
			entry.setToolProperty(
					"$_TOOL_ENTRIES_GROUP_SHOW_LABEL_FAMILY_ANYWAY_$",
					Boolean.TRUE);
			drawer.add(entry);

			paletteContainers.add(drawer);

			// Called only after all four toolbars are in the list, so the handler is given the
			// complete set. The handler is built around this editor instance.
			setDynamicPaletteHandler(paletteContainers,
					new SiteViewEditorPaletteHandler(this));
			return paletteContainers;
		} catch (Throwable e) {
			// A failure anywhere in building the toolbars or registering the handler is logged,
			// and the method returns null instead of the partly built list.
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
		}
		return null;
	}

	/**
	 * 
	 * {@inheritDoc}
	 * 
	 * 
	 */

	@Override
	protected final void fillReadOnlyPalette(PaletteRoot palette) {
	}

	/**
	 * 
	 * {@inheritDoc}
	 * 
	 * 
	 */

	@Override
	protected final void fillPalette(PaletteRoot palette) {
	}

	/**
	 * 
	 * {@inheritDoc}
	 * 
	 * 
	 */

	@Override
	public final List<MFContextMenuActionInfo> createSelectionActions() {
		// Builds every context-menu action in a fixed order. Each action gets an id and, for some,
		// text, description and an icon, and is wrapped in an MFContextMenuActionInfo with a menu
		// group, two flags, an optional keystroke and an int. Factory-made and plugin actions are
		// added after the fixed ones.
		List<MFContextMenuActionInfo> actions = new ArrayList<MFContextMenuActionInfo>();

		// One Action variable is reused for each fixed action; each wrapper is added to the list
		// before the variable is reassigned.
		Action action = null;
		// Expand-all and collapse-all go to the "expand" group and are the only entries built with
		// false as the first flag; every other fixed action passes true, true.
		ExpandAllAction expandAllAction = new ExpandAllAction(this);
		MFContextMenuActionInfo expandAllActionInfo = new MFContextMenuActionInfo(
				expandAllAction, "com.cyderex.mf.ui.group.expand", false, true, null, 0);
		actions.add(expandAllActionInfo);

		CollapseAllAction collapseAllAction = new CollapseAllAction(this);
		MFContextMenuActionInfo collapseAllActionInfo = new MFContextMenuActionInfo(
				collapseAllAction, "com.cyderex.mf.ui.group.expand", false, true, null, 0);
		actions.add(collapseAllActionInfo);

		// Only some actions get text, description and an image set here; the rest, such as this
		// one, keep whatever their own classes set.
		action = new AddAreaAction(this);
		action.setId("com.cyderex.ide.ui.actions.AddAreaAction");
		actions.add(new MFContextMenuActionInfo(action,
				org.eclipse.ui.IWorkbenchActionConstants.GROUP_ADD, true, true, null, 0));

		action = new AddPageAction(this);
		action.setId("com.cyderex.ide.ui.actions.AddPageAction");
		action.setText("Add Page");
		action.setDescription("Add Page");
		action.setImageDescriptor(WebMLImages.PAGE.getDescriptor());
		actions.add(new MFContextMenuActionInfo(action,
				org.eclipse.ui.IWorkbenchActionConstants.GROUP_ADD, true, true, null, 0));

		action = new AddMasterContainerAction(this);
		action.setId("com.cyderex.ide.ui.actions.AddMasterContainerAction");
		actions.add(new MFContextMenuActionInfo(action,
				org.eclipse.ui.IWorkbenchActionConstants.GROUP_ADD, true, true, null, 0));

		action = new AddAlternativeAction(this);
		action.setId("com.cyderex.ide.ui.actions.AddAlternativeAction");
		action.setText("Add XOR Page");
		action.setDescription("Add XOR Page");
		action.setImageDescriptor(WebMLImages.ALTERNATIVE.getDescriptor());
		actions.add(new MFContextMenuActionInfo(action,
				org.eclipse.ui.IWorkbenchActionConstants.GROUP_ADD, true, true, null, 0));

		action = new AddModuleAction(this);
		action.setId("com.cyderex.ide.ui.actions.AddModuleAction");
		action.setText("Add Module");
		action.setDescription("Add Module");
		action.setImageDescriptor(WebMLImages.MODULE.getDescriptor());
		actions.add(new MFContextMenuActionInfo(action,
				org.eclipse.ui.IWorkbenchActionConstants.GROUP_ADD, true, true, null, 0));

		action = new AddActionAction(this);
		action.setId("com.cyderex.ide.ui.actions.AddActionAction");
		actions.add(new MFContextMenuActionInfo(action,
				org.eclipse.ui.IWorkbenchActionConstants.GROUP_ADD, true, true, null, 0));

		// The only GROUP_ADD action built with a keystroke and a nonzero int value; the other add
		// actions pass null and 0.
		action = new AddNavigationFlowAction(this);
		action.setId("com.cyderex.ide.ui.actions.AddNavigationFlowAction");
		actions.add(new MFContextMenuActionInfo(action,
				org.eclipse.ui.IWorkbenchActionConstants.GROUP_ADD, true, true,
				KeyStroke.getPressed('\f', 108, SWT.MOD1), 262220));

		action = new AddDataFlowAction(this);
		action.setId("com.cyderex.ide.ui.actions.AddDataFlowAction");
		actions.add(new MFContextMenuActionInfo(action,
				org.eclipse.ui.IWorkbenchActionConstants.GROUP_ADD, true, true, null, 0));

		action = new AddPowerLinkAction(this);
		action.setId("com.cyderex.ide.ui.actions.AddPowerLinkAction");
		actions.add(new MFContextMenuActionInfo(action,
				org.eclipse.ui.IWorkbenchActionConstants.GROUP_ADD, true, true, null, 0));

		action = new JoinWithNavigationFlowAction(this);
		action.setId("com.cyderex.ide.ui.actions.JoinWithNavigationFlowAction");
		actions.add(new MFContextMenuActionInfo(action,
				org.eclipse.ui.IWorkbenchActionConstants.GROUP_ADD, true, true, null, 0));

		action = new JoinWithDataFlowAction(this);
		action.setId("com.cyderex.ide.ui.actions.JoinWithDataFlowAction");
		actions.add(new MFContextMenuActionInfo(action,
				org.eclipse.ui.IWorkbenchActionConstants.GROUP_ADD, true, true, null, 0));

		// The conversion actions all go to the "refactor" group, each with its own text and the
		// icon of the kind it converts to.
		action = new ConvertToNavigationFlowAction(this);
		action.setId("com.cyderex.ide.ui.actions.ConvertToNavigationFlowAction");
		action.setText("Convert to Navigation Flow");
		action.setDescription("Convert to Navigation Flow");
		action.setImageDescriptor(WebMLImages.NAVIGATION_FLOW.getDescriptor());
		actions.add(new MFContextMenuActionInfo(action,
				"com.cyderex.mf.ui.group.refactor", true, true, null, 0));

		action = new ConvertToDataFlowAction(this);
		action.setId("com.cyderex.ide.ui.actions.ConvertToDataFlowAction");
		action.setText("Convert to Data Flow");
		action.setDescription("Convert to Data Flow");
		action.setImageDescriptor(WebMLImages.DATA_FLOW.getDescriptor());
		actions.add(new MFContextMenuActionInfo(action,
				"com.cyderex.mf.ui.group.refactor", true, true, null, 0));

		// This and the next action share the visible text "Convert To..."; only their descriptions
		// and icons tell them apart.
		action = new ConvertToAnotherComponentAction(this);
		action.setId("com.cyderex.ide.ui.actions.ConvertToAnotherComponentAction");
		action.setText("Convert To...");
		action.setDescription("Convert to another component");
		action.setImageDescriptor(WebMLImages.CONVERT_TO_ANOTHER_UNIT.getDescriptor());
		actions.add(new MFContextMenuActionInfo(action,
				"com.cyderex.mf.ui.group.refactor", true, true, null, 0));

		action = new ConvertToAnotherSubUnitAction(this);
		action.setId("com.cyderex.ide.ui.actions.ConvertToAnotherSubUnitAction");
		action.setText("Convert To...");
		action.setDescription("Convert to another sub component");
		action.setImageDescriptor(WebMLImages.CONVERT_TO_ANOTHER_SUB_UNIT.getDescriptor());
		actions.add(new MFContextMenuActionInfo(action,
				"com.cyderex.mf.ui.group.refactor", true, true, null, 0));

		action = new ConvertToJumpEventAction(this);
		action.setId("com.cyderex.ide.ui.actions.ConvertToJumpEventAction");
		action.setText("Convert to Jump Event");
		action.setDescription("Convert to Jump Event");
		action.setImageDescriptor(WebMLImages.JUMP_EVENT.getDescriptor());
		actions.add(new MFContextMenuActionInfo(action,
				"com.cyderex.mf.ui.group.refactor", true, true, null, 0));

		action = new ConvertToLandingEventAction(this);
		action.setId("com.cyderex.ide.ui.actions.ConvertToLandingEventAction");
		action.setText("Convert to Landing Event");
		action.setDescription("Convert to Landing Event");
		action.setImageDescriptor(WebMLImages.LANDING_EVENT.getDescriptor());
		actions.add(new MFContextMenuActionInfo(action,
				"com.cyderex.mf.ui.group.refactor", true, true, null, 0));

		action = new ConvertToOnSelectEventAction(this);
		action.setId("com.cyderex.ide.ui.actions.ConvertToOnSelectEventAction");
		action.setText("Convert to On Select Event");
		action.setDescription("Convert to On Select Event");
		action.setImageDescriptor(WebMLImages.ON_SELECT_EVENT.getDescriptor());
		actions.add(new MFContextMenuActionInfo(action,
				"com.cyderex.mf.ui.group.refactor", true, true, null, 0));

		action = new ConvertToOnLoadEventAction(this);
		action.setId("com.cyderex.ide.ui.actions.ConvertToOnLoadEventAction");
		action.setText("Convert to On Load Event");
		action.setDescription("Convert to On Load Event");
		action.setImageDescriptor(WebMLImages.ON_LOAD_EVENT.getDescriptor());
		actions.add(new MFContextMenuActionInfo(action,
				"com.cyderex.mf.ui.group.refactor", true, true, null, 0));

		action = new ConvertToOnSubmitEventAction(this);
		action.setId("com.cyderex.ide.ui.actions.ConvertToOnSubmitEventAction");
		action.setText("Convert to On Submit Event");
		action.setDescription("Convert to On Submit Event");
		action.setImageDescriptor(WebMLImages.ON_SUBMIT_EVENT.getDescriptor());
		actions.add(new MFContextMenuActionInfo(action,
				"com.cyderex.mf.ui.group.refactor", true, true, null, 0));

		action = new ConvertToSetContextEventAction(this);
		action.setId("com.cyderex.ide.ui.actions.ConvertToSetContextEventAction");
		action.setText("Convert to Set Context Event");
		action.setDescription("Convert to Set Context Event");
		action.setImageDescriptor(WebMLImages.SET_CONTEXT_EVENT.getDescriptor());
		actions.add(new MFContextMenuActionInfo(action,
				"com.cyderex.mf.ui.group.refactor", true, true, null, 0));

		action = new FindModelProblemsAction(this);
		action.setId("com.cyderex.ide.ui.actions.FindModelProblemsAction");
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.problem",
				true, true, null, 0));

		// Navigation actions from here onward go to the "goto" group, in the order in which they
		// are added.
		action = new GotoHomeViewElementAction(this);
		action.setId("com.cyderex.ide.ui.actions.GotoHomeViewElementAction");
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.goto",
				true, true, null, 0));

		action = new GotoMasterContainerAction(this);
		action.setId("com.cyderex.ide.ui.actions.GotoMasterContainerAction");
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.goto",
				true, true, null, 0));

		action = new GoToDefaultPageAction(this);
		action.setId("com.cyderex.ide.ui.actions.GoToDefaultPageAction");
		action.setText("Go to Default Page");
		action.setDescription("Go to Default Page");
		action.setImageDescriptor(WebMLImages.PAGE.getDescriptor());
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.goto",
				true, true, null, 0));

		action = new GoToDefaultAreaAction(this);
		action.setId("com.cyderex.ide.ui.actions.GoToDefaultAreaAction");
		action.setText("Go to Default Area");
		action.setDescription("Go to Default Area");
		action.setImageDescriptor(WebMLImages.AREA.getDescriptor());
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.goto",
				true, true, null, 0));

		action = new GoToDefaultActionAction(this);
		action.setId("com.cyderex.ide.ui.actions.GoToDefaultActionAction");
		action.setText("Go to Default Action");
		action.setDescription("Go to Default Action");
		action.setImageDescriptor(WebMLImages.ACTION.getDescriptor());
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.goto",
				true, true, null, 0));

		action = new GoToDefaultModuleAction(this);
		action.setId("com.cyderex.ide.ui.actions.GoToDefaultModuleAction");
		action.setText("Go to Default Module");
		action.setDescription("Go to Default Module");
		action.setImageDescriptor(WebMLImages.MODULE.getDescriptor());
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.goto",
				true, true, null, 0));

		action = new GotoMasterDomainClassAction(this);
		action.setId("com.cyderex.ide.ui.actions.GotoMasterDomainClassAction");
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.goto",
				true, true, null, 0));

		// GoToGenericModuleDefinitionAction is added three times with the same id. This first copy
		// is labelled for modules, the second for actions, and the third keeps its class defaults.
		action = new GoToGenericModuleDefinitionAction(this);
		action.setId("com.cyderex.ide.ui.actions.GoToGenericModuleDefinitionAction");
		action.setText("Go to Module Definition");
		action.setDescription("Go to Module Definition");
		action.setImageDescriptor(WebMLImages.MODULE.getDescriptor());
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.goto",
				true, true, null, 0));

		// Second instance of the same class and id, given the "Go to Action Definition" text and
		// the ACTION icon.
		action = new GoToGenericModuleDefinitionAction(this);
		action.setId("com.cyderex.ide.ui.actions.GoToGenericModuleDefinitionAction");
		action.setText("Go to Action Definition");
		action.setDescription("Go to Action Definition");
		action.setImageDescriptor(WebMLImages.ACTION.getDescriptor());
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.goto",
				true, true, null, 0));

		action = new GotoAssociationRoleAction(this);
		action.setId("com.cyderex.ide.ui.actions.GotoAssociationRoleAction");
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.goto",
				true, true, null, 0));

		action = new GoToJobAction(this);
		action.setId("com.cyderex.ide.ui.actions.GoToJobAction");
		action.setText("Go to Job");
		action.setDescription("Go to Job");
		action.setImageDescriptor(WebMLImages.JOB.getDescriptor());
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.goto",
				true, true, null, 0));

		// Third instance of the same class and id, with no text, description or image set here.
		action = new GoToGenericModuleDefinitionAction(this);
		action.setId("com.cyderex.ide.ui.actions.GoToGenericModuleDefinitionAction");
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.goto",
				true, true, null, 0));

		action = new GoToLayoutViewAction(this);
		action.setId("com.cyderex.ide.ui.actions.GoToLayoutViewAction");
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.goto",
				true, true, null, 0));

		// Goes to GEF's GROUP_REST. The int argument is built from SWT.CTRL, SWT.SHIFT and the
		// character 'M', next to a keystroke made with the MOD1 and MOD2 modifier masks.
		action = new LocalizeAction(this);
		action.setId("com.cyderex.ide.ui.i18n.actions.LocalizeAction");
		actions.add(new MFContextMenuActionInfo(action,
				org.eclipse.gef.ui.actions.GEFActionConstants.GROUP_REST, true, true,
				KeyStroke.getPressed('\r', 109, SWT.MOD1 | SWT.MOD2), SWT.CTRL | SWT.SHIFT | 'M'));

		action = new SearchRecursiveReferencesAction(this);
		action.setId("com.cyderex.ide.ui.actions.SearchRecursiveReferencesAction");
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.search",
				true, true, null, 0));

		action = new SearchReferencedEntitiesAction(this);
		action.setId("com.cyderex.ide.ui.actions.SearchReferencedEntitiesAction");
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.search",
				true, true, null, 0));

		// The connection-layout actions, straighten and separate, sit in the "refactor" group with
		// the conversion actions.
		action = new StraightenConnectionsAction(this);
		action.setId("com.cyderex.ide.ui.actions.StraightenConnectionsAction");
		actions.add(new MFContextMenuActionInfo(action,
				"com.cyderex.mf.ui.group.refactor", true, true, null, 0));

		action = new SeparateOverlappingConnectionsAction(this);
		action.setId("com.cyderex.ide.ui.actions.SeparateOverlappingConnectionsAction");
		actions.add(new MFContextMenuActionInfo(action,
				"com.cyderex.mf.ui.group.refactor", true, true, null, 0));

		action = new GoToSourceAction(this);
		action.setId("com.cyderex.ide.ui.actions.GoToSourceAction");
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.goto",
				true, true, null, 0));

		action = new GoToTargetAction(this);
		action.setId("com.cyderex.ide.ui.actions.GoToTargetAction");
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.goto",
				true, true, null, 0));

		action = new AddVariableAction(this);
		action.setId("com.cyderex.ide.ui.actions.AddVariableAction");
		actions.add(new MFContextMenuActionInfo(action,
				org.eclipse.ui.IWorkbenchActionConstants.GROUP_ADD, true, true, null, 0));

		action = new AddConditionExpressionAction(this);
		action.setId("com.cyderex.ide.ui.actions.AddConditionExpressionAction");
		action.setText("Add Activation Expression");
		action.setDescription("Add Activation Expression");
		action.setImageDescriptor(WebMLImages.ADD_CONDITION_EXPRESSION.getDescriptor());
		actions.add(new MFContextMenuActionInfo(action,
				org.eclipse.ui.IWorkbenchActionConstants.GROUP_ADD, true, true, null, 0));

		action = new AddPropertyAction(this);
		action.setId("com.cyderex.ide.ui.actions.AddPropertyAction");
		actions.add(new MFContextMenuActionInfo(action,
				org.eclipse.ui.IWorkbenchActionConstants.GROUP_ADD, true, true, null, 0));

		action = new AddVRuleAction(this);
		action.setId("com.cyderex.ide.ui.actions.AddVRuleAction");
		actions.add(new MFContextMenuActionInfo(action,
				org.eclipse.ui.IWorkbenchActionConstants.GROUP_ADD, true, true, null, 0));

		// Both paste variants go to GEF's GROUP_COPY, so they appear with the standard copy and
		// paste entries.
		action = new PasteWithoutExternalFlowsAction(this);
		action.setId("com.cyderex.ide.ui.actions.PasteWithoutExternalFlowsAction");
		actions.add(new MFContextMenuActionInfo(action,
				org.eclipse.gef.ui.actions.GEFActionConstants.GROUP_COPY, true, true, null, 0));

		action = new PasteSpecialAction(this);
		action.setId("com.cyderex.ide.ui.actions.PasteSpecialAction");
		action.setText("Paste Special...");
		action.setDescription("Paste Special...");
		action.setImageDescriptor(WebMLImages.PASTE.getDescriptor());
		actions.add(new MFContextMenuActionInfo(action,
				org.eclipse.gef.ui.actions.GEFActionConstants.GROUP_COPY, true, true, null, 0));

		action = new SurroundWithAreaAction(this);
		action.setId("com.cyderex.ide.ui.actions.SurroundWithAreaAction");
		actions.add(new MFContextMenuActionInfo(action,
				"com.cyderex.mf.ui.group.refactor", true, true, null, 0));

		action = new MoveElementsAction(this);
		action.setId("com.cyderex.ide.ui.actions.MoveElementsAction");
		actions.add(new MFContextMenuActionInfo(action,
				"com.cyderex.mf.ui.group.refactor", true, true, null, 0));

		action = new PinElementsAction(this);
		action.setId("com.cyderex.ide.ui.actions.PinElementsAction");
		actions.add(new MFContextMenuActionInfo(action,
				"com.cyderex.mf.ui.group.refactor", true, true, null, 0));

		action = new UnpinElementsAction(this);
		action.setId("com.cyderex.ide.ui.actions.UnpinElementsAction");
		actions.add(new MFContextMenuActionInfo(action,
				"com.cyderex.mf.ui.group.refactor", true, true, null, 0));

		// The keystroke here is built without modifiers, and the same code is passed again as the
		// int argument.
		action = new ParametersCouplingAction(this);
		action.setId("com.cyderex.ide.ui.actions.ParametersCouplingAction");
		actions.add(new MFContextMenuActionInfo(action,
				org.eclipse.gef.ui.actions.GEFActionConstants.GROUP_REST, true, true,
				KeyStroke.getPressed(16777233, 0), 16777233));

		// The diagram image export is the only fixed action in the "externalOps" group.
		action = new ExportWebMLDiagramImageAction(this);
		action.setId("com.cyderex.ide.ui.actions.ExportWebMLDiagramImageAction");
		action.setText("Export Diagram Image...");
		action.setDescription("Export Diagram Image...");
		action.setImageDescriptor(WebMLImages.EXPORT_DIAGRAM_IMAGE.getDescriptor());
		actions.add(new MFContextMenuActionInfo(action,
				"com.cyderex.mf.ui.group.externalOps", true, true, null, 0));

		// The validation-rule, descriptor, reference and contextual-help actions all go to the
		// "help" group.
		action = new GoToValidationRuleAction(this);
		action.setId("com.cyderex.ide.ui.actions.GoToValidationRuleAction");
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.help",
				true, true, null, 0));

		action = new GoToComponentDescriptorAction(this);
		action.setId("com.cyderex.ide.ui.actions.GoToComponentDescriptorAction");
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.help",
				true, true, null, 0));

		action = new GoToEventDescriptorAction(this);
		action.setId("com.cyderex.ide.ui.actions.GoToEventDescriptorAction");
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.help",
				true, true, null, 0));

		action = new ComponentReferenceAction(this);
		action.setId("com.cyderex.ide.ui.actions.ComponentReferenceAction");
		action.setText("Component Reference");
		action.setDescription("Component Reference");
		action.setImageDescriptor(WebMLImages.COMPONENT_REFERENCE.getDescriptor());
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.help",
				true, true, null, 0));

		action = new EventReferenceAction(this);
		action.setId("com.cyderex.ide.ui.actions.EventReferenceAction");
		action.setText("Event Reference");
		action.setDescription("Event Reference");
		action.setImageDescriptor(WebMLImages.EVENT_REFERENCE.getDescriptor());
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.help",
				true, true, null, 0));

		action = new ContextualHelpAction(this);
		action.setId("com.cyderex.ide.ui.actions.ContextualHelpAction");
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.help",
				true, true, null, 0));

		// The landing-event and jump-back parameter actions are the last fixed entries and go to
		// GROUP_ADD.
		action = new AddLandingEventParameterAction(this);
		action.setId("com.cyderex.ide.ui.actions.AddLandingEventParameterAction");
		actions.add(new MFContextMenuActionInfo(action,
				org.eclipse.ui.IWorkbenchActionConstants.GROUP_ADD, true, true, null, 0));

		action = new AddJumpBackEventParameterAction(this);
		action.setId("com.cyderex.ide.ui.actions.AddJumpBackEventParameterAction");
		actions.add(new MFContextMenuActionInfo(action,
				org.eclipse.ui.IWorkbenchActionConstants.GROUP_ADD, true, true, null, 0));

		// Actions made by the sub-plugin element factory are appended after all fixed actions,
		// wrapped with the five-argument constructor that takes no int value.
		for (SelectionAction selAction : new SubPluginElementActionFactory().createActions(this)) {
			actions.add(new MFContextMenuActionInfo(selAction,
					org.eclipse.ui.IWorkbenchActionConstants.GROUP_ADD, true, true, null));
		}
		// Validation-rule actions from their factory follow the sub-plugin actions, in the same
		// group and with the same constructor form.
		for (SelectionAction selAction : new VRuleActionFactory().createActions(this)) {
			actions.add(new MFContextMenuActionInfo(selAction,
					org.eclipse.ui.IWorkbenchActionConstants.GROUP_ADD, true, true, null));
		}
		// Plugin actions are not simply appended. Each is passed with the whole list to
		// insertPluginAction, which decides how it is placed among the entries built above.
		for (PluginSelectionAction pluginAction : MFUIPlugin.getDefault().createPluginActions(this)) {
			insertPluginAction(pluginAction, actions);
		}
		return actions;
	}
	
	@Override
	protected final IMFContextMenuContributor createContextMenuContributor(@Nonnull MFGraphEditor graphEditor) {
		// Fails fast with a NullPointerException from Guava when the editor is null, instead of
		// passing null into the contributor.
		Preconditions.checkNotNull(graphEditor);
		return new SiteViewEditorContextMenuContributor(graphEditor);
	}
	
	/**
	 * 
	 * {@inheritDoc}
	 * 
	 * 
	 */

	@Override
	protected final IMFOutlineRefreshStrategy getOutlineRefreshStrategy() {
		// Unlike getRefreshStrategy, this builds a new outline strategy on every call and caches
		// nothing.
		return new SiteViewOutlineRefreshStrategy();
	}

	/**
	 * 
	 * {@inheritDoc}
	 * 
	 * 
	 */

	@Override
	protected TreeListener getMultiContentOutlineTreeListener() {
		// A new tree listener is created on each call; nothing is kept between calls.
		return new ContentOutlineTreeListener();
	}

	/**
	 * 
	 * {@inheritDoc}
	 * 
	 * 
	 */

	@Override
	protected Set<Class<? extends IMFElement>> getRootPublicTypes() {
		// Builds a new set on every call containing only ISiteView.class, so a caller that changes
		// the returned set does not affect later calls.
		Set<Class<? extends IMFElement>> rootPublicTypes = new HashSet<Class<? extends IMFElement>>();
		rootPublicTypes.add(ISiteView.class);
		return rootPublicTypes;
	}

	/**
	 * 
	 * {@inheritDoc}
	 * 
	 * 
	 */

	@Override
	protected MFGraphEditorEditPartFactory createMFGraphEditorEditPartFactory(
			Set<Class<? extends IMFElement>> rootPublicTypes,
			Map<Class<? extends IMFElement>, IMFGraphNodeConfig> nodeConfigs,
			Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> connConfigs) {
		// Passes the three collections straight through to the WebML edit-part factory, so parts
		// are made from the same root types and configurations the base class supplies.
		return new WebMLGraphEditorEditPartFactory(rootPublicTypes, nodeConfigs, connConfigs);
	}

	@Override
	protected int getInitialPaletteColumns() {
		// The palette opens with three columns.
		return 3;
	}
	
	@Override
	protected boolean enableSnapToHelper() {
		// Returning true turns on the base class's snap-to helper for this editor.
		return true;
	}
	
	@Override
	protected boolean isEnableTopToolBarShadow() {
		// Returning false turns off the top toolbar shadow.
		return false;
	}
	
	/**
	 * 
	 * Returns "Primary Layer"
	 * 
	 * 
	 */
	@Override
	protected String getAerialViewLayer() {
		// The overview is drawn from the layer named "Primary Layer"; the name has to match a
		// layer the base editor registers.
		return "Primary Layer";
	}
	
	/**
	 * 
	 * Creates a {@link WebViewTopToolBarContributor} object
	 * 
	 * @return an {@link ITopToolBarContributor} implementation
	 */
	@Override
	protected ITopToolBarContributor createTopToolBarContributor() {
		// Every call builds a new contributor bound to this editor.
		return new WebViewTopToolBarContributor(this);
	}
	
	@Override
	protected AlignmentMenuAction.ICustomAlignmentButtonContributor createCustomAlignmentButtonContributor() {
		// Custom alignment buttons come from a WebML contributor built around this editor on each
		// call.
		return new WebMLAlignmentButtonContributor(this);
	}
}
