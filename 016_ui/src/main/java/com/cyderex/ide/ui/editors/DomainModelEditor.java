/*
 * Configures the graph editor for domain models on top of MFGraphEditor. Most members are
 * overrides that hand the base class its parts: node, connection and tree configurations from
 * DomainModelEditorConfigs, title, selection and refresh helpers, palette toolbars, top toolbar
 * entries and context-menu actions. The only per-editor state is the refresh strategy, built
 * lazily on first request; the title presentation and selection handler are static and shared by
 * every instance. Palette entries create fresh Package, Class and Association commands bound to
 * this editor and to the model id "webml". The same id selects the palette viewer preferences. The
 * context-menu list is built in a fixed order, then extended with validation-rule actions and with
 * actions contributed through MFUIPlugin.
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
import com.cyderex.commons.mf.ui.palette.IMFPaletteEditPartFactory;
import com.cyderex.commons.mf.ui.palette.MFConnectionCreationToolEntry;
import com.cyderex.commons.mf.ui.palette.MFCreationToolEntry;
import com.cyderex.commons.mf.ui.palette.MFPaletteToolbar;
import com.cyderex.commons.mf.ui.palette.VerticalPaletteEditPartFactory;
import com.cyderex.commons.mf.ui.tools.MFConnectionCreationTool;
import com.cyderex.commons.mf.ui.tools.MFCreationTool;
import com.cyderex.commons.mf.ui.viewers.IMFContextMenuContributor;
import com.cyderex.commons.mf.ui.viewers.MFContextMenuActionInfo;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.actions.AddAssociationAction;
import com.cyderex.ide.ui.actions.AddAttributeAction;
import com.cyderex.ide.ui.actions.AddAttributesRestrictionConditionAction;
import com.cyderex.ide.ui.actions.AddDatabaseAction;
import com.cyderex.ide.ui.actions.AddDomainClassAction;
import com.cyderex.ide.ui.actions.AddGeneralizationAction;
import com.cyderex.ide.ui.actions.AddPackageAction;
import com.cyderex.ide.ui.actions.AddPropertyAction;
import com.cyderex.ide.ui.actions.AddSubTypeAction;
import com.cyderex.ide.ui.actions.AddUserAssociationRoleRestrictionConditionAction;
import com.cyderex.ide.ui.actions.AddVRuleAction;
import com.cyderex.ide.ui.actions.AddXsdProviderAction;
import com.cyderex.ide.ui.actions.AddXsdResourceAction;
import com.cyderex.ide.ui.actions.ClearMappingAction;
import com.cyderex.ide.ui.actions.ConfigureUserServicesAction;
import com.cyderex.ide.ui.actions.ContextualHelpAction;
import com.cyderex.ide.ui.actions.DemoteFromEnterpriseProjectAction;
import com.cyderex.ide.ui.actions.ExecuteSQLAction;
import com.cyderex.ide.ui.actions.ExportWebMLDiagramImageAction;
import com.cyderex.ide.ui.actions.FindModelProblemsAction;
import com.cyderex.ide.ui.actions.GoToGenericModuleDefinitionAction;
import com.cyderex.ide.ui.actions.GoToMetadataAction;
import com.cyderex.ide.ui.actions.GoToSourceAction;
import com.cyderex.ide.ui.actions.GoToTargetAction;
import com.cyderex.ide.ui.actions.JoinWithAssociationAction;
import com.cyderex.ide.ui.actions.JoinWithGeneralizationAction;
import com.cyderex.ide.ui.actions.MoveElementsAction;
import com.cyderex.ide.ui.actions.PasteWithoutAssociationAction;
import com.cyderex.ide.ui.actions.PermissionsConfigurationAction;
import com.cyderex.ide.ui.actions.PromoteToEnterpriseProjectAction;
import com.cyderex.ide.ui.actions.RefreshDatabaseAction;
import com.cyderex.ide.ui.actions.RefreshReferredDatabaseAction;
import com.cyderex.ide.ui.actions.SearchRecursiveReferencesAction;
import com.cyderex.ide.ui.actions.SeparateOverlappingConnectionsAction;
import com.cyderex.ide.ui.actions.ServicesConfigurationAction;
import com.cyderex.ide.ui.actions.StraightenConnectionsAction;
import com.cyderex.ide.ui.actions.SurroundWithPackageAction;
import com.cyderex.ide.ui.actions.VRuleActionFactory;
import com.cyderex.ide.ui.commands.AddAssociationCommand;
import com.cyderex.ide.ui.commands.AddDomainClassCommand;
import com.cyderex.ide.ui.commands.AddPackageCommand;
import com.cyderex.ide.ui.i18n.actions.LocalizeAction;
import com.cyderex.ide.ui.viewers.DomainModelOutlineRefreshStrategy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.eclipse.gef.KeyStroke;
import org.eclipse.gef.Tool;
import org.eclipse.gef.palette.PaletteContainer;
import org.eclipse.gef.palette.PaletteRoot;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.gef.requests.CreationFactory;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.gef.ui.palette.PaletteViewer;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;

/**
 * Declared final, so none of the hooks below can be overridden further; every instance shares the
 * static helpers declared first.
 */
public final class DomainModelEditor extends MFGraphEditor {

  /**
   * One presentation object, created when the class loads and returned by getTitlePresentation to
   * every editor instance.
   */
  private static final IMFTitlePresentation TITLE_PRES =
      new WebMLTitlePresentation();

  /**
   * Always null, so getGotoMarkerHandler hands the base class no marker handler.
   */
  private static final IMFGotoMarkerHandler GOTO_MARKER_HANDLER = null;
  /**
   * Shared by all instances of this editor, since getSelectionHandler returns this same object
   * every time.
   */
  private static final IMFSelectionHandler SELECTION_HANDLER =
      new DomainModelSelectionHandler();

  /**
   * Null until the first getRefreshStrategy call, then holds that editor's single strategy for the
   * rest of its life.
   */
  private IMFEditorRefreshStrategy refreshStrategy;

  /**
   * The id "webml" is read by setPaletteViewer to look up palette preferences, and it is passed to
   * every command the palette creation factories build.
   */
  @Override
  protected final String getModelId() {
    return "webml";
  }

  @Override
  public final IMFEditorRefreshStrategy getRefreshStrategy() {
    // Lazy creation: the first call builds the strategy and later calls return the same object.
    // There is no locking, so this assumes calls come from one thread.
    if (refreshStrategy == null) {
      refreshStrategy = new DomainModelEditorRefreshStrategy();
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
    return DomainModelEditorConfigs.GRAPH_NODE_CONFIGS;
  }

  @Override
  protected final Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> getConnectionConfigs() {
    return DomainModelEditorConfigs.CONNECTION_CONFIGS;
  }

  @Override
  public final Map<Class<? extends IMFElement>, IMFTreeNodeConfig<? extends IMFElement>> getTreeNodeConfigs() {
    return DomainModelEditorConfigs.TREE_NODE_CONFIGS;
  }

  /**
   * The palette viewer is set up by the base class first; only then are the preferences registered
   * in MFUIRegistry under the model id applied to it.
   */
  @Override
  protected void setPaletteViewer(PaletteViewer paletteViewer) {
    super.setPaletteViewer(paletteViewer);

    paletteViewer.setPaletteViewerPreferences(MFUIRegistry
        .getPaletteViewerPreferences(getModelId()));
  }

  /**
   * Palette entries are drawn by the vertical edit part factory rather than a default layout.
   */
  @Override
  protected IMFPaletteEditPartFactory createPaletteEditPartFactory() {
    return new VerticalPaletteEditPartFactory();
  }

  /**
   * Entry list for a read-only editor: control entries built from the inherited paletteRoot, then
   * zoom entries, with nothing that changes the model. Any Throwable is logged against the
   * MFUIPlugin bundle and null is returned, so callers must handle a null list instead of an
   * exception.
   */
  @Override
  protected final List<ToolEntry> getReadOnlyTopToolBarEntries() {
    try {
      List<ToolEntry> entries = new ArrayList<ToolEntry>();
      entries.addAll(createControlToolEntries(paletteRoot));
      entries.addAll(createZoomToolEntries());
      return entries;
    } catch (Throwable e) {
      Logs.logError(e, MFUIPlugin.getDefault().getBundle());
      return null;
    }
  }

  /**
   * Editable variant: the same control and zoom entries, followed by the insert-space entries
   * last. Failures are logged and turned into a null return, as in the read-only version.
   */
  @Override
  protected final List<ToolEntry> getTopToolBarEntries() {
    try {
      List<ToolEntry> entries = new ArrayList<ToolEntry>();
      entries.addAll(createControlToolEntries(paletteRoot));
      entries.addAll(createZoomToolEntries());
      entries.addAll(createInsertSpaceToolEntries());
      return entries;
    } catch (Throwable e) {
      Logs.logError(e, MFUIPlugin.getDefault().getBundle());
      return null;
    }
  }

  /**
   * Builds three MFPaletteToolbar containers, in the order Containers, DomainClass and
   * Association, each holding exactly one creation entry. The drawer and entry variables are
   * reused for each group, so each toolbar must be added to the list before the next is assigned.
   */
  @Override
  protected final List<PaletteContainer> getLeftToolBarPaletteContainers() {
    try {
      List<PaletteContainer> paletteContainers = new ArrayList<PaletteContainer>();
      PaletteContainer drawer = null;
      ToolEntry entry = null;

      drawer = new MFPaletteToolbar(
          "Containers");
      // Arguments: an id string, two text strings, a factory that supplies the command, and small
      // and large icon descriptors. The anonymous subclass replaces how the tool itself is made.
      entry = new MFCreationToolEntry("com.cyderex.ide.ui.commands.AddPackageCommand",
          "Package", "Package", new CreationFactory() {

            // Each call returns a new command, so separate creations never share one command
            // object. The command gets this editor's model id ("webml") and a back reference to
            // the editor.
            @Override
            public Object getNewObject() {
              SelectionCommand cmd =
                  new AddPackageCommand(DomainModelEditor.this.getModelId());
              cmd.setEditor(DomainModelEditor.this);
              return cmd;
            }

            @Override
            public Object getObjectType() {
              // Reports the command class, not an instance, as the kind of object this factory
              // produces.
              return AddPackageCommand.class;
            }
          }, WebMLImages.PACKAGE.getDescriptor(),
          WebMLImages.TOOL_LARGE_PACKAGE.getDescriptor()) {

        // The tool shows the ESC hint as its status text and copies the entry's tool properties.
        // setUnloadWhenFinished(true) makes GEF unload the tool after one creation, so the palette
        // goes back to its default tool instead of staying in creation mode.
        @Override
        public Tool createTool() {
          MFCreationTool tool =
              new MFCreationTool("Press ESC to cancel");
          tool.setProperties(getToolProperties());
          tool.setUnloadWhenFinished(true);
          return tool;
        }
      };
      drawer.add(entry);
      paletteContainers.add(drawer);
      drawer = new MFPaletteToolbar(
          "DomainClass");
      // Same pattern as the package entry, but the factory builds AddDomainClassCommand objects
      // with the class icons.
      entry = new MFCreationToolEntry("com.cyderex.ide.ui.commands.AddDomainClassCommand",
          "Class", "Class", new CreationFactory() {

            @Override
            public Object getNewObject() {
              SelectionCommand cmd =
                  new AddDomainClassCommand(DomainModelEditor.this.getModelId());
              cmd.setEditor(DomainModelEditor.this);
              return cmd;
            }

            @Override
            public Object getObjectType() {
              return AddDomainClassCommand.class;
            }
          }, WebMLImages.DOMAIN_CLASS.getDescriptor(),
          WebMLImages.TOOL_LARGE_DOMAIN_CLASS.getDescriptor()) {

        @Override
        public Tool createTool() {
          MFCreationTool tool =
              new MFCreationTool("Press ESC to cancel");
          tool.setProperties(getToolProperties());
          tool.setUnloadWhenFinished(true);
          return tool;
        }
      };
      drawer.add(entry);
      paletteContainers.add(drawer);
      drawer = new MFPaletteToolbar(
          "Association");
      // A connection entry. Its factory returns a ConnectionCommand subtype rather than a
      // SelectionCommand, because an association needs both a source and a target.
      entry = new MFConnectionCreationToolEntry("com.cyderex.ide.ui.commands.AddAssociationCommand ",
          "Association", "Association", new CreationFactory() {

            @Override
            public Object getNewObject() {
              ConnectionCommand cmd =
                  new AddAssociationCommand(DomainModelEditor.this.getModelId());
              cmd.setEditor(DomainModelEditor.this);
              return cmd;
            }

            @Override
            public Object getObjectType() {
              return AddAssociationCommand.class;
            }
          }, WebMLImages.ASSOCIATION.getDescriptor(),
          WebMLImages.TOOL_LARGE_ASSOCIATION.getDescriptor()) {

        @Override
        public Tool createTool() {
          // Two status prompts: the first is shown while the user picks the source class, the
          // second while picking the target. As with the node tools, the tool unloads after one
          // association is made.
          MFConnectionCreationTool tool =
              new MFConnectionCreationTool("Click on the source class - Press ESC to cancel",
                  "Click on the target class - Press ESC to cancel");
          tool.setProperties(getToolProperties());
          tool.setUnloadWhenFinished(true);
          return tool;
        }
      };
      drawer.add(entry);
      paletteContainers.add(drawer);

      // Runs only after all three containers exist, so the dynamic handler receives the complete
      // list. It is built with a reference to this editor.
      setDynamicPaletteHandler(paletteContainers,
          new DomainModelEditorPaletteHandler(this));

      return paletteContainers;
    } catch (Throwable e) {
      Logs.logError(e, MFUIPlugin.getDefault().getBundle());
      return null;
    }
  }

  /**
   * Empty on purpose: the palette root gets no entries here in read-only mode.
   */
  @Override
  protected final void fillReadOnlyPalette(PaletteRoot palette) {
  }

  /**
   * Also empty, so tools reach the user only through the left toolbar containers and the top
   * toolbar entries.
   */
  @Override
  protected final void fillPalette(PaletteRoot palette) {
  }

  /**
   * Returns the context-menu actions in the order they are added. Each MFContextMenuActionInfo
   * pairs an action with a group id string, two flags, an optional KeyStroke and an int
   * accelerator, where 0 means none. A new list and new action objects are created on every call.
   */
  @Override
  public final List<MFContextMenuActionInfo> createSelectionActions() {
    List<MFContextMenuActionInfo> actions = new ArrayList<MFContextMenuActionInfo>();
    Action action = null;
    // Expand all and collapse all share one group and are the only entries built with false as the
    // first flag.
    ExpandAllAction expandAllAction = new ExpandAllAction(this);
    actions.add(new MFContextMenuActionInfo(expandAllAction,
        "com.cyderex.mf.ui.group.expand", false, true, null, 0));
    CollapseAllAction collapseAllAction = new CollapseAllAction(this);
    actions.add(new MFContextMenuActionInfo(collapseAllAction,
        "com.cyderex.mf.ui.group.expand", false, true, null, 0));
    // For each action the id is set before it is wrapped, so the menu sees the id at the moment it
    // receives the action. Most model-adding actions share the "group.add" group.
    action = new AddAttributeAction(this);
    action.setId("com.cyderex.ide.ui.actions.AddAttributeAction");
    actions.add(new MFContextMenuActionInfo(action, "group.add",
        true, true, null, 0));
    action = new AddPackageAction(this);
    action.setId("com.cyderex.ide.ui.actions.AddPackageAction");
    actions.add(new MFContextMenuActionInfo(action, "group.add",
        true, true, null, 0));
    action = new AddDomainClassAction(this);
    action.setId("com.cyderex.ide.ui.actions.AddDomainClassAction");
    actions.add(new MFContextMenuActionInfo(action, "group.add",
        true, true, null, 0));
    action = new AddAssociationAction(this);
    action.setId("com.cyderex.ide.ui.actions.AddAssociationAction");
    actions.add(new MFContextMenuActionInfo(action, "group.add",
        true, true, null, 0));
    action = new JoinWithAssociationAction(this);
    action.setId("com.cyderex.ide.ui.actions.JoinWithAssociationAction");
    actions.add(new MFContextMenuActionInfo(action, "group.add",
        true, true, null, 0));
    action = new AddGeneralizationAction(this);
    action.setId("com.cyderex.ide.ui.actions.AddGeneralizationAction");
    actions.add(new MFContextMenuActionInfo(action, "group.add",
        true, true, null, 0));
    action = new JoinWithGeneralizationAction(this);
    action.setId("com.cyderex.ide.ui.actions.JoinWithGeneralizationAction");
    actions.add(new MFContextMenuActionInfo(action, "group.add",
        true, true, null, 0));
    action = new AddDatabaseAction(this);
    action.setId("com.cyderex.ide.ui.actions.AddDatabaseAction");
    actions.add(new MFContextMenuActionInfo(action, "group.add",
        true, true, null, 0));
    action = new AddXsdProviderAction(this);
    action.setId("com.cyderex.ide.ui.actions.AddXsdProviderAction");
    actions.add(new MFContextMenuActionInfo(action, "group.add",
        true, true, null, 0));
    action = new AddXsdResourceAction(this);
    action.setId("com.cyderex.ide.ui.actions.AddXsdResourceAction");
    actions.add(new MFContextMenuActionInfo(action, "group.add",
        true, true, null, 0));
    action = new AddSubTypeAction(this);
    action.setId("com.cyderex.ide.ui.actions.AddSubTypeAction");
    actions.add(new MFContextMenuActionInfo(action, "group.add",
        true, true, null, 0));
    action = new AddAttributesRestrictionConditionAction(this);
    action.setId("com.cyderex.ide.ui.actions.AddAttributesRestrictionConditionAction");
    actions.add(new MFContextMenuActionInfo(action, "group.add",
        true, true, null, 0));
    action = new AddUserAssociationRoleRestrictionConditionAction(
        this);
    action.setId("com.cyderex.ide.ui.actions.AddUserAssociationRoleRestrictionConditionAction");
    actions.add(new MFContextMenuActionInfo(action, "group.add",
        true, true, null, 0));
    // Text, description and icon are set here, after construction, just before the action is
    // wrapped for the copy group.
    action = new PasteWithoutAssociationAction(this);
    action.setId("com.cyderex.ide.ui.actions.PasteWithoutAssociationAction");
    action.setText("Paste without Associations");
    action.setDescription("Paste without Associations");
    action.setImageDescriptor(WebMLImages.PASTE.getDescriptor());
    actions.add(new MFContextMenuActionInfo(action, "org.eclipse.gef.group.copy",
        true, true, null, 0));
    // Surround-with-package uses the same package icon as the palette's Package tool.
    action = new SurroundWithPackageAction(this);
    action.setId("com.cyderex.ide.ui.actions.SurroundWithPackageAction");
    action.setText("Surround with Package");
    action.setDescription("Surround with Package");
    action.setImageDescriptor(WebMLImages.PACKAGE.getDescriptor());
    actions.add(new MFContextMenuActionInfo(action,
        "com.cyderex.mf.ui.group.refactor", true, true, null, 0));
    action = new MoveElementsAction(this);
    action.setId("com.cyderex.ide.ui.actions.MoveElementsAction");
    actions.add(new MFContextMenuActionInfo(action,
        "com.cyderex.mf.ui.group.refactor", true, true, null, 0));
    // The label and metadata icon are assigned here, before the action joins the goto group.
    action = new GoToMetadataAction(this);
    action.setId("com.cyderex.ide.ui.actions.GoToMetadataAction");
    action.setText("Go to Metadata");
    action.setDescription("Go to Metadata");
    action.setImageDescriptor(WebMLImages.DB_META_DATA.getDescriptor());
    actions.add(new MFContextMenuActionInfo(action,
        "com.cyderex.mf.ui.group.goto", true, true, null, 0));
    action = new ContextualHelpAction(this);
    action.setId("com.cyderex.ide.ui.actions.ContextualHelpAction");
    actions.add(new MFContextMenuActionInfo(action,
        "com.cyderex.mf.ui.group.help", true, true, null, 0));
    // The only action with a key binding. The KeyStroke pairs the character '\r' and key code 109
    // with MOD1|MOD2, and the int accelerator is Ctrl+Shift+M built from SWT constants. MOD1 is
    // Ctrl on most platforms and Command on macOS.
    action = new LocalizeAction(this);
    action.setId("com.cyderex.ide.ui.i18n.actions.LocalizeAction");
    actions.add(new MFContextMenuActionInfo(action, "org.eclipse.gef.group.rest",
        true, true, KeyStroke.getPressed('\r', 109, SWT.MOD1 | SWT.MOD2), SWT.CTRL | SWT.SHIFT | 'M'));
    // The three database-related actions that follow all go into the externalOps group.
    action = new RefreshDatabaseAction(this);
    action.setId("com.cyderex.ide.ui.actions.RefreshDatabaseAction");
    actions.add(new MFContextMenuActionInfo(action,
        "com.cyderex.mf.ui.group.externalOps", true, true, null, 0));
    action = new RefreshReferredDatabaseAction(this);
    action.setId("com.cyderex.ide.ui.actions.RefreshReferredDatabaseAction");
    actions.add(new MFContextMenuActionInfo(action,
        "com.cyderex.mf.ui.group.externalOps", true, true, null, 0));
    action = new ExecuteSQLAction(this);
    action.setId("com.cyderex.ide.ui.actions.ExecuteSQLAction");
    actions.add(new MFContextMenuActionInfo(action,
        "com.cyderex.mf.ui.group.externalOps", true, true, null, 0));
    // The visible label and action icon come from these calls, not from the class name.
    action = new GoToGenericModuleDefinitionAction(this);
    action.setId("com.cyderex.ide.ui.actions.GoToGenericModuleDefinitionAction");
    action.setText("Go to Action Definition");
    action.setDescription("Go to Action Definition");
    action.setImageDescriptor(WebMLImages.ACTION.getDescriptor());
    actions.add(new MFContextMenuActionInfo(action,
        "com.cyderex.mf.ui.group.goto", true, true, null, 0));
    // Its menu text, "Remove Mapping", is set here.
    action = new ClearMappingAction(this);
    action.setId("com.cyderex.ide.ui.actions.ClearMappingAction");
    action.setText("Remove Mapping");
    action.setDescription("Remove Mapping");
    action.setImageDescriptor(WebMLImages.CLEAR_MAPPING.getDescriptor());
    actions.add(new MFContextMenuActionInfo(action, "org.eclipse.gef.group.rest",
        true, true, null, 0));
    action = new ServicesConfigurationAction(this);
    action.setId("com.cyderex.ide.ui.actions.ServicesConfigurationAction");
    actions.add(new MFContextMenuActionInfo(action, "org.eclipse.gef.group.rest",
        true, true, null, 0));
    action = new PermissionsConfigurationAction(this);
    action.setId("com.cyderex.ide.ui.actions.PermissionsConfigurationAction");
    actions.add(new MFContextMenuActionInfo(action, "org.eclipse.gef.group.rest",
        true, true, null, 0));
    action = new ConfigureUserServicesAction(this);
    action.setId("com.cyderex.ide.ui.actions.ConfigureUserServicesAction");
    actions.add(new MFContextMenuActionInfo(action, "org.eclipse.gef.group.rest",
        true, true, null, 0));
    // The two connection-layout actions join the refactor group, next to surround and move.
    action = new StraightenConnectionsAction(this);
    action.setId("com.cyderex.ide.ui.actions.StraightenConnectionsAction");
    actions.add(new MFContextMenuActionInfo(action,
        "com.cyderex.mf.ui.group.refactor", true, true, null, 0));
    action = new SeparateOverlappingConnectionsAction(this);
    action.setId("com.cyderex.ide.ui.actions.SeparateOverlappingConnectionsAction");
    actions.add(new MFContextMenuActionInfo(action,
        "com.cyderex.mf.ui.group.refactor", true, true, null, 0));
    // Source and target navigation actions are added to the goto group.
    action = new GoToSourceAction(this);
    action.setId("com.cyderex.ide.ui.actions.GoToSourceAction");
    actions.add(new MFContextMenuActionInfo(action,
        "com.cyderex.mf.ui.group.goto", true, true, null, 0));
    action = new GoToTargetAction(this);
    action.setId("com.cyderex.ide.ui.actions.GoToTargetAction");
    actions.add(new MFContextMenuActionInfo(action,
        "com.cyderex.mf.ui.group.goto", true, true, null, 0));
    // Property and validation-rule actions join the add group, after the actions listed earlier.
    action = new AddPropertyAction(this);
    action.setId("com.cyderex.ide.ui.actions.AddPropertyAction");
    actions.add(new MFContextMenuActionInfo(action, "group.add",
        true, true, null, 0));
    action = new AddVRuleAction(this);
    action.setId("com.cyderex.ide.ui.actions.AddVRuleAction");
    actions.add(new MFContextMenuActionInfo(action, "group.add",
        true, true, null, 0));
    action = new FindModelProblemsAction(this);
    action.setId("com.cyderex.ide.ui.actions.FindModelProblemsAction");
    actions.add(new MFContextMenuActionInfo(action,
        "com.cyderex.mf.ui.group.problem", true, true, null, 0));
    action = new SearchRecursiveReferencesAction(this);
    action.setId("com.cyderex.ide.ui.actions.SearchRecursiveReferencesAction");
    actions.add(new MFContextMenuActionInfo(action,
        "com.cyderex.mf.ui.group.search", true, true, null, 0));
    // The export action gets its label, which ends with an ellipsis, and its icon here, and is
    // grouped with the external operations.
    action = new ExportWebMLDiagramImageAction(this);
    action.setId("com.cyderex.ide.ui.actions.ExportWebMLDiagramImageAction");
    action.setText("Export Diagram Image...");
    action.setDescription("Export Diagram Image...");
    action.setImageDescriptor(WebMLImages.EXPORT_DIAGRAM_IMAGE.getDescriptor());
    actions.add(new MFContextMenuActionInfo(action,
        "com.cyderex.mf.ui.group.externalOps", true, true, null, 0));
    // Promote and demote are both placed in the refactor group, promote first.
    action = new PromoteToEnterpriseProjectAction(this);
    action.setId("com.cyderex.ide.ui.actions.PromoteToEnterpriseProjectAction");
    actions.add(new MFContextMenuActionInfo(action,
        "com.cyderex.mf.ui.group.refactor", true, true, null, 0));
    action = new DemoteFromEnterpriseProjectAction(this);
    action.setId("com.cyderex.ide.ui.actions.DemoteFromEnterpriseProjectAction");
    actions.add(new MFContextMenuActionInfo(action,
        "com.cyderex.mf.ui.group.refactor", true, true, null, 0));

    // Extra actions from VRuleActionFactory go into "group.add" through the five-argument
    // constructor, which gives no accelerator.
    for (SelectionAction selAction : new VRuleActionFactory().createActions(this))
      actions.add(new MFContextMenuActionInfo(selAction,
          "group.add", true, true, null));
    // Plugin actions are handled last, once every built-in action is in the list. Each one is
    // passed to the inherited insertPluginAction together with the list, rather than being
    // appended directly.
    for (PluginSelectionAction pluginAction : MFUIPlugin.getDefault()
        .createPluginActions(this))
      insertPluginAction(pluginAction, actions);
    return actions;
  }

  /**
   * A null editor makes checkNotNull throw NullPointerException before any contributor is built.
   */
  @Override
  protected final IMFContextMenuContributor createContextMenuContributor(
      @Nonnull MFGraphEditor graphEditor) {
    Preconditions.checkNotNull(graphEditor);
    return new DomainModelEditorContextMenuContributor(graphEditor);
  }

  /**
   * Unlike getRefreshStrategy, this returns a new outline strategy on every call.
   */
  @Override
  protected final IMFOutlineRefreshStrategy getOutlineRefreshStrategy() {
    return new DomainModelOutlineRefreshStrategy();
  }

  /**
   * Returns a new mutable set on every call, holding only IDomainModel, so a caller that changes
   * it does not affect later results.
   */
  @Override
  protected Set<Class<? extends IMFElement>> getRootPublicTypes() {
    Set<Class<? extends IMFElement>> rootPublicTypes = new HashSet<Class<? extends IMFElement>>();
    rootPublicTypes.add(IDomainModel.class);
    return rootPublicTypes;
  }

  /**
   * Passes the root types and both config maps unchanged to the domain-model edit part factory.
   */
  @Override
  protected MFGraphEditorEditPartFactory createMFGraphEditorEditPartFactory(
      Set<Class<? extends IMFElement>> rootPublicTypes,
      Map<Class<? extends IMFElement>, IMFGraphNodeConfig> nodeConfigs,
      Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> connConfigs) {
    return new DomainModelGraphEditorEditPartFactory(rootPublicTypes,
        nodeConfigs, connConfigs);
  }

  /**
   * The palette starts with three columns.
   */
  @Override
  protected int getInitialPaletteColumns() {
    return 3;
  }

  /**
   * Returning true turns on the base class's snap-to helper for this editor.
   */
  @Override
  protected boolean enableSnapToHelper() {
    return true;
  }

  /**
   * Returning false turns off the top toolbar shadow.
   */
  @Override
  protected boolean isEnableTopToolBarShadow() {
    return false;
  }

  /**
   * "Primary Layer" is the name GEF uses for its primary layer, so the aerial view shows that
   * layer.
   */
  @Override
  protected String getAerialViewLayer() {
    return "Primary Layer";
  }

  /**
   * Each call builds a new top toolbar contributor tied to this editor.
   */
  @Override
  protected ITopToolBarContributor createTopToolBarContributor() {
    return new DomainModelTopToolBarContributor(this);
  }

  /**
   * The alignment menu gets its custom buttons from a new WebML contributor tied to this editor.
   */
  @Override
  protected AlignmentMenuAction.ICustomAlignmentButtonContributor createCustomAlignmentButtonContributor() {
    return new WebMLAlignmentButtonContributor(this);
  }

}
