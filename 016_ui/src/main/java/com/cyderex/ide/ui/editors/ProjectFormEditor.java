/*
 * Configures a graph-based model editor for the "webml" model whose root element is an
 * IWebProject, by overriding hooks of MFGraphEditor. Node, connection and tree configurations come
 * from shared static maps in ProjectFormEditorConfigs, and the title presentation and selection
 * handler are static instances shared by every editor. The palette gets preferences keyed by the
 * model id, a vertical palette edit-part factory, three initial columns and no entries of its own,
 * while the top toolbar holds control and zoom tool entries. createSelectionActions assembles the
 * context-menu actions, each bound to this editor, and showRootElement switches the editor input
 * to the root project's graph.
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
import com.cyderex.commons.mf.ui.viewers.IMFContextMenuContributor;
import com.cyderex.commons.mf.ui.viewers.MFContextMenuActionInfo;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.actions.AddBPMResourceAction;
import com.cyderex.ide.ui.actions.AddConditionExpressionAction;
import com.cyderex.ide.ui.actions.AddContextParameterAction;
import com.cyderex.ide.ui.actions.AddCookieStorageProviderAction;
import com.cyderex.ide.ui.actions.AddDatabaseInWebProjectAction;
import com.cyderex.ide.ui.actions.AddModuleProjectAction;
import com.cyderex.ide.ui.actions.AddParameterDeclarationAction;
import com.cyderex.ide.ui.actions.AddPropertyAction;
import com.cyderex.ide.ui.actions.AddRoleAction;
import com.cyderex.ide.ui.actions.AddRunningProfileAction;
import com.cyderex.ide.ui.actions.AddSMTPServerAction;
import com.cyderex.ide.ui.actions.AddServiceViewAction;
import com.cyderex.ide.ui.actions.AddSiteViewAction;
import com.cyderex.ide.ui.actions.AddWebModelProjectAction;
import com.cyderex.ide.ui.actions.AddWebServiceProviderAction;
import com.cyderex.ide.ui.actions.AddWebViewAction;
import com.cyderex.ide.ui.actions.AddXsdProviderAction;
import com.cyderex.ide.ui.actions.AddXsdResourceAction;
import com.cyderex.ide.ui.actions.ClearMappingAction;
import com.cyderex.ide.ui.actions.ContextualHelpAction;
import com.cyderex.ide.ui.actions.DemoteFromEnterpriseProjectAction;
import com.cyderex.ide.ui.actions.ExecuteSQLAction;
import com.cyderex.ide.ui.actions.FindModelProblemsAction;
import com.cyderex.ide.ui.actions.GotoAssociationRoleAction;
import com.cyderex.ide.ui.actions.GotoHomeViewElementAction;
import com.cyderex.ide.ui.actions.GotoMasterContainerAction;
import com.cyderex.ide.ui.actions.GotoMasterDomainClassAction;
import com.cyderex.ide.ui.actions.PromoteToEnterpriseProjectAction;
import com.cyderex.ide.ui.actions.RefreshDatabaseAction;
import com.cyderex.ide.ui.actions.SearchRecursiveReferencesAction;
import com.cyderex.ide.ui.actions.ServiceDataProviderActionFactory;
import com.cyderex.ide.ui.actions.ServiceDataProviderReferenceAction;
import com.cyderex.ide.ui.i18n.actions.LocalizeAction;
import com.cyderex.ide.ui.viewers.WebProjectOutlineRefreshStrategy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.eclipse.gef.KeyStroke;
import org.eclipse.gef.palette.PaletteContainer;
import org.eclipse.gef.palette.PaletteRoot;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.gef.ui.palette.PaletteViewer;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.ui.IWorkbenchActionConstants;

public final class ProjectFormEditor extends MFGraphEditor implements WebMLEditor {

    /**
     * Static, so one title presentation instance serves every open ProjectFormEditor.
     */
    private static final IMFTitlePresentation TITLE_PRES = new WebMLTitlePresentation();

    private static final IMFGotoMarkerHandler GOTO_MARKER_HANDLER = null;

    /**
     * Static like TITLE_PRES: all editors of this class share one selection handler.
     */
    private static final IMFSelectionHandler SELECTION_HANDLER = new ProjectFormEditorSelectionHandler();

    /**
     * Per-editor refresh strategy, built lazily by getRefreshStrategy; stays null until the first
     * call.
     */
    private IMFEditorRefreshStrategy refreshStrategy;

    /**
     * The "webml" id returned here is also the key setPaletteViewer uses to look up palette viewer
     * preferences in MFUIRegistry.
     */
    protected final String getModelId() {
        return "webml";
    }

    /**
     * Creates the WebProjectEditorRefreshStrategy on the first call and caches it in the field, so
     * later calls on the same editor return that same instance.
     */
    public final IMFEditorRefreshStrategy getRefreshStrategy() {
        if (refreshStrategy == null) {
            refreshStrategy = new WebProjectEditorRefreshStrategy();
            Preconditions.checkNotNull(refreshStrategy);
        }
        return refreshStrategy;
    }

    protected final IMFGotoMarkerHandler getGotoMarkerHandler() {
        return GOTO_MARKER_HANDLER;
    }

    /**
     * Returns the class-wide static handler, so no per-editor selection state is kept here.
     */
    public final IMFSelectionHandler getSelectionHandler() {
        return SELECTION_HANDLER;
    }

    public final IMFTitlePresentation getTitlePresentation() {
        return TITLE_PRES;
    }

    /**
     * The three config getters below return static maps shared by all instances, so changing an
     * entry in one of them changes it for every editor of this class.
     */
    protected final Map<Class<? extends IMFElement>, IMFGraphNodeConfig> getGraphNodeConfigs() {
        return ProjectFormEditorConfigs.GRAPH_NODE_CONFIGS;
    }

    protected final Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> getConnectionConfigs() {
        return ProjectFormEditorConfigs.CONNECTION_CONFIGS;
    }

    public final Map<Class<? extends IMFElement>, IMFTreeNodeConfig<? extends IMFElement>> getTreeNodeConfigs() {
        return ProjectFormEditorConfigs.TREE_NODE_CONFIGS;
    }

    /**
     * Calls the superclass first and then replaces the viewer's preferences with the ones
     * registered under getModelId(), so every editor with the "webml" id gets the same palette
     * viewer preferences.
     */
    protected void setPaletteViewer(PaletteViewer paletteViewer) {
        super.setPaletteViewer(paletteViewer);

        paletteViewer.setPaletteViewerPreferences(MFUIRegistry.getPaletteViewerPreferences(getModelId()));
    }

    /**
     * Supplies the factory that builds the palette's edit parts.
     */
    protected IMFPaletteEditPartFactory createPaletteEditPartFactory() {
        return new WebProjectViewVerticalPaletteEditPartFactory();
    }

    /**
     * Names the layer shown in the aerial view; the returned string has to match a layer name
     * known to the graph viewer.
     */
    protected String getAerialViewLayer() {
        return "Primary Layer";
    }

    protected boolean enableSnapToHelper() {
        return true;
    }

    /**
     * Builds the read-only toolbar entries, control entries first and then zoom entries, using the
     * inherited paletteRoot. Any Throwable along the way is logged against the MFUIPlugin bundle
     * and the method returns null instead of throwing.
     */
    protected final List<ToolEntry> getReadOnlyTopToolBarEntries() {
        try {
            List<ToolEntry> entries = new ArrayList<ToolEntry>();
            // paletteRoot is an inherited field; the control entries are created from it, so it
            // must already be set when this runs.
            entries.addAll(createControlToolEntries(paletteRoot));
            entries.addAll(createZoomToolEntries());
            return entries;
        } catch (Throwable e) {
            Logs.logError(e, MFUIPlugin.getDefault().getBundle());
        }
        return null;
    }

    /**
     * Same assembly as the read-only variant: control entries from paletteRoot followed by zoom
     * entries, with null returned after logging any Throwable.
     */
    protected final List<ToolEntry> getTopToolBarEntries() {
        try {
            List<ToolEntry> entries = new ArrayList<ToolEntry>();
            entries.addAll(createControlToolEntries(paletteRoot));
            entries.addAll(createZoomToolEntries());
            return entries;
        } catch (Throwable e) {
            Logs.logError(e, MFUIPlugin.getDefault().getBundle());
        }
        return null;
    }

    /**
     * Returns a fresh empty list on success, so no palette containers are added to the left
     * toolbar; null is returned only after a logged Throwable.
     */
    protected final List<PaletteContainer> getLeftToolBarPaletteContainers() {
        try {
            List<PaletteContainer> paletteContainers = new ArrayList<PaletteContainer>();

            return paletteContainers;
        } catch (Throwable e) {
            Logs.logError(e, MFUIPlugin.getDefault().getBundle());
        }
        return null;
    }

    /**
     * Intentionally empty: the read-only palette root receives no entries from this editor.
     */
    protected final void fillReadOnlyPalette(PaletteRoot palette) {
    }

    /**
     * Empty as well, so the editable palette root gets nothing from this method.
     */
    protected final void fillPalette(PaletteRoot palette) {
    }

    /**
     * Builds a new list of context-menu entries on every call, each wrapping a freshly created
     * action bound to this editor. Entries are added in a fixed order: expand/collapse, then
     * built-in add, problem, help, localize, goto, search, external and refactor actions, then the
     * service/data provider factory actions, and plugin actions last. Each entry also names the
     * menu group it belongs to.
     */
    public final List<MFContextMenuActionInfo> createSelectionActions() {
        List<MFContextMenuActionInfo> actions = new ArrayList<MFContextMenuActionInfo>();

        // Reused for every built-in action so each one can get its id (and in two cases its text
        // and image) through the Action API before it is wrapped.
        Action action = null;

        // Expand and collapse go into the shared "expand" group and are the only entries created
        // with false as the third constructor argument.
        ExpandAllAction expandAllAction = new ExpandAllAction(this);
        actions.add(new MFContextMenuActionInfo(expandAllAction,
                                                "com.cyderex.mf.ui.group.expand",
                                                false,
                                                true,
                                                null,
                                                0));

        CollapseAllAction collapseAllAction = new CollapseAllAction(this);
        actions.add(new MFContextMenuActionInfo(collapseAllAction,
                                                "com.cyderex.mf.ui.group.expand",
                                                false,
                                                true,
                                                null,
                                                0));

        // Each built-in action gets its fully qualified class name as its id, which makes ids
        // unique within this list.
        action = new AddDatabaseInWebProjectAction(this);
        action.setId("com.cyderex.ide.ui.actions.AddDatabaseInWebProjectAction");
        actions.add(new MFContextMenuActionInfo(action,
                                                IWorkbenchActionConstants.GROUP_ADD,
                                                true,
                                                true,
                                                null,
                                                0));

        action = new AddSiteViewAction(this);
        action.setId("com.cyderex.ide.ui.actions.AddSiteViewAction");
        actions.add(new MFContextMenuActionInfo(action,
                                                IWorkbenchActionConstants.GROUP_ADD,
                                                true,
                                                true,
                                                null,
                                                0));

        action = new AddWebViewAction(this);
        action.setId("com.cyderex.ide.ui.actions.AddWebViewAction");
        actions.add(new MFContextMenuActionInfo(action,
                                                IWorkbenchActionConstants.GROUP_ADD,
                                                true,
                                                true,
                                                null,
                                                0));

        action = new AddServiceViewAction(this);
        action.setId("com.cyderex.ide.ui.actions.AddServiceViewAction");
        actions.add(new MFContextMenuActionInfo(action,
                                                IWorkbenchActionConstants.GROUP_ADD,
                                                true,
                                                true,
                                                null,
                                                0));

        action = new AddWebModelProjectAction(this);
        action.setId("com.cyderex.ide.ui.actions.AddWebModelProjectAction");
        actions.add(new MFContextMenuActionInfo(action,
                                                IWorkbenchActionConstants.GROUP_ADD,
                                                true,
                                                true,
                                                null,
                                                0));

        action = new AddModuleProjectAction(this);
        action.setId("com.cyderex.ide.ui.actions.AddModuleProjectAction");
        actions.add(new MFContextMenuActionInfo(action,
                                                IWorkbenchActionConstants.GROUP_ADD,
                                                true,
                                                true,
                                                null,
                                                0));

        action = new AddContextParameterAction(this);
        action.setId("com.cyderex.ide.ui.actions.AddContextParameterAction");
        actions.add(new MFContextMenuActionInfo(action,
                                                IWorkbenchActionConstants.GROUP_ADD,
                                                true,
                                                true,
                                                null,
                                                0));

        // Entries from here on use the short single-line form of the same six-argument
        // constructor.
        action = new FindModelProblemsAction(this);
        action.setId("com.cyderex.ide.ui.actions.FindModelProblemsAction");
        actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.problem", true, true, null, 0));

        action = new ContextualHelpAction(this);
        action.setId("com.cyderex.ide.ui.actions.ContextualHelpAction");
        actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.help", true, true, null, 0));

        action = new LocalizeAction(this);
        action.setId("com.cyderex.ide.ui.i18n.actions.LocalizeAction");
        // Builds the key stroke passed with the localize entry, using SWT.MOD1 | SWT.MOD2 as
        // modifiers; it is the only built-in entry given a key stroke.
        KeyStroke localizeActionKeyStroke = KeyStroke.getPressed(SWT.CR, 109, SWT.MOD1 | SWT.MOD2);
        // The final argument is the accelerator Ctrl+Shift+M (SWT.CTRL | SWT.SHIFT | 'M'); every
        // other built-in entry passes null and 0 here.
        actions.add(new MFContextMenuActionInfo(action, GEFActionConstants.GROUP_REST, true, true, localizeActionKeyStroke, SWT.CTRL | SWT.SHIFT | 'M'));

        // The four goto actions share the "goto" group and are appended in this order, so their
        // relative order is fixed by this sequence.
        action = new GotoHomeViewElementAction(this);
        action.setId("com.cyderex.ide.ui.actions.GotoHomeViewElementAction");
        actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.goto", true, true, null, 0));
        action = new GotoMasterContainerAction(this);
        action.setId("com.cyderex.ide.ui.actions.GotoMasterContainerAction");
        actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.goto", true, true, null, 0));
        action = new GotoMasterDomainClassAction(this);
        action.setId("com.cyderex.ide.ui.actions.GotoMasterDomainClassAction");
        actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.goto", true, true, null, 0));
        action = new GotoAssociationRoleAction(this);
        action.setId("com.cyderex.ide.ui.actions.GotoAssociationRoleAction");
        actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.goto", true, true, null, 0));

        action = new SearchRecursiveReferencesAction(this);
        action.setId("com.cyderex.ide.ui.actions.SearchRecursiveReferencesAction");
        actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.search", true, true, null, 0));

        // Refresh-database and execute-SQL both go into the "externalOps" group.
        action = new RefreshDatabaseAction(this);
        action.setId("com.cyderex.ide.ui.actions.RefreshDatabaseAction");
        actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.externalOps", true, true, null, 0));

        action = new ExecuteSQLAction(this);
        action.setId("com.cyderex.ide.ui.actions.ExecuteSQLAction");
        actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.externalOps", true, true, null, 0));

        action = new ClearMappingAction(this);
        action.setId("com.cyderex.ide.ui.actions.ClearMappingAction");
        actions.add(new MFContextMenuActionInfo(action, GEFActionConstants.GROUP_REST, true, true, null, 0));

        action = new AddRoleAction(this);
        action.setId("com.cyderex.ide.ui.actions.AddRoleAction");
        actions.add(new MFContextMenuActionInfo(action, IWorkbenchActionConstants.GROUP_ADD, true, true, null, 0));

        action = new AddSMTPServerAction(this);
        action.setId("com.cyderex.ide.ui.actions.AddSMTPServerAction");
        actions.add(new MFContextMenuActionInfo(action, IWorkbenchActionConstants.GROUP_ADD, true, true, null, 0));

        action = new AddCookieStorageProviderAction(this);
        action.setId("com.cyderex.ide.ui.actions.AddCookieStorageProviderAction");
        actions.add(new MFContextMenuActionInfo(action, IWorkbenchActionConstants.GROUP_ADD, true, true, null, 0));

        action = new AddXsdProviderAction(this);
        action.setId("com.cyderex.ide.ui.actions.AddXsdProviderAction");
        actions.add(new MFContextMenuActionInfo(action, IWorkbenchActionConstants.GROUP_ADD, true, true, null, 0));

        action = new AddXsdResourceAction(this);
        action.setId("com.cyderex.ide.ui.actions.AddXsdResourceAction");
        actions.add(new MFContextMenuActionInfo(action, IWorkbenchActionConstants.GROUP_ADD, true, true, null, 0));

        action = new AddWebServiceProviderAction(this);
        action.setId("com.cyderex.ide.ui.actions.AddWebServiceProviderAction");
        actions.add(new MFContextMenuActionInfo(action, IWorkbenchActionConstants.GROUP_ADD, true, true, null, 0));

        // Text, description and image are overridden here after construction, so the menu shows
        // "Add Activation Expression" with the ADD_CONDITION_EXPRESSION image whatever the action
        // sets for itself.
        action = new AddConditionExpressionAction(this);
        action.setId("com.cyderex.ide.ui.actions.AddConditionExpressionAction");
        action.setText("Add Activation Expression");
        action.setDescription("Add Activation Expression");
        action.setImageDescriptor(WebMLImages.ADD_CONDITION_EXPRESSION.getDescriptor());
        actions.add(new MFContextMenuActionInfo(action, IWorkbenchActionConstants.GROUP_ADD, true, true, null, 0));

        action = new AddPropertyAction(this);
        action.setId("com.cyderex.ide.ui.actions.AddPropertyAction");
        actions.add(new MFContextMenuActionInfo(action, IWorkbenchActionConstants.GROUP_ADD, true, true, null, 0));

        action = new AddParameterDeclarationAction(this);
        action.setId("com.cyderex.ide.ui.actions.AddParameterDeclarationAction");
        actions.add(new MFContextMenuActionInfo(action, IWorkbenchActionConstants.GROUP_ADD, true, true, null, 0));

        action = new AddRunningProfileAction(this);
        action.setId("com.cyderex.ide.ui.actions.AddRunningProfileAction");
        actions.add(new MFContextMenuActionInfo(action, IWorkbenchActionConstants.GROUP_ADD, true, true, null, 0));

        action = new AddBPMResourceAction(this);
        action.setId("com.cyderex.ide.ui.actions.AddBPMResourceAction");
        actions.add(new MFContextMenuActionInfo(action, IWorkbenchActionConstants.GROUP_ADD, true, true, null, 0));

        // Overridden the same way as the condition-expression action; this entry is placed in the
        // "help" group, not the add group.
        action = new ServiceDataProviderReferenceAction(this);
        action.setId("com.cyderex.ide.ui.actions.ServiceDataProviderReferenceAction");
        action.setText("Service/Data Provider Reference");
        action.setDescription("Service/Data Provider Reference");
        action.setImageDescriptor(WebMLImages.SERVICE_DATA_PROVIDER_REFERENCE.getDescriptor());
        actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.help", true, true, null, 0));

        // Promote and demote are paired in the "refactor" group.
        action = new PromoteToEnterpriseProjectAction(this);
        action.setId("com.cyderex.ide.ui.actions.PromoteToEnterpriseProjectAction");
        actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.refactor", true, true, null, 0));

        action = new DemoteFromEnterpriseProjectAction(this);
        action.setId("com.cyderex.ide.ui.actions.DemoteFromEnterpriseProjectAction");
        actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.refactor", true, true, null, 0));

        // The factory returns any number of selection actions for this editor; each is wrapped
        // with the five-argument constructor in the add group, with no id set here.
        ServiceDataProviderActionFactory actionFactory = new ServiceDataProviderActionFactory();
        for (SelectionAction selAction : actionFactory.createActions(this)) {
            actions.add(new MFContextMenuActionInfo(selAction, IWorkbenchActionConstants.GROUP_ADD, true, true, null));
        }

        // Plugin actions are handled last and go through insertPluginAction, which receives the
        // list built so far, so they come after every action above.
        for (PluginSelectionAction pluginAction : MFUIPlugin.getDefault().createPluginActions(this)) {
            insertPluginAction(pluginAction, actions);
        }
        return actions;
    }

    /**
     * Fails fast with a NullPointerException from Preconditions when graphEditor is null, before
     * any contributor is created.
     */
    protected final IMFContextMenuContributor createContextMenuContributor(@Nonnull MFGraphEditor graphEditor) {
        Preconditions.checkNotNull(graphEditor);
        return new WebProjectEditorContextMenuContributor(graphEditor);
    }

    /**
     * Unlike getRefreshStrategy, this returns a new outline strategy on every call rather than a
     * cached one.
     */
    protected final IMFOutlineRefreshStrategy getOutlineRefreshStrategy() {
        return new WebProjectOutlineRefreshStrategy();
    }

    /**
     * Builds a new set on each call holding only IWebProject, so only that type counts as a public
     * root type; its type matches the first parameter of createMFGraphEditorEditPartFactory.
     */
    protected Set<Class<? extends IMFElement>> getRootPublicTypes() {
        Set<Class<? extends IMFElement>> rootPublicTypes = new HashSet<Class<? extends IMFElement>>();
        rootPublicTypes.add(IWebProject.class);
        return rootPublicTypes;
    }

    /**
     * Hands the root types and both config maps unchanged to the WebML-specific edit-part factory.
     */
    protected MFGraphEditorEditPartFactory createMFGraphEditorEditPartFactory(Set<Class<? extends IMFElement>> rootPublicTypes,
                                                                              Map<Class<? extends IMFElement>, IMFGraphNodeConfig> nodeConfigs,
                                                                              Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> connConfigs) {
        return new WebMLGraphEditorEditPartFactory(rootPublicTypes, nodeConfigs, connConfigs);
    }

    /**
     * The palette starts out three columns wide.
     */
    protected int getInitialPaletteColumns() {
        return 3;
    }

    /**
     * Both flags below return false, turning off the top toolbar shadow and the alignment menu for
     * this editor.
     */
    protected boolean isEnableTopToolBarShadow() {
        return false;
    }

    protected boolean isEnableAlignmentMenu() {
        return false;
    }

    /**
     * Requires the root model element to be an IWebProject; any other type makes the cast throw
     * ClassCastException. On success the editor input switches to that project's graph view via
     * changeInput.
     */
    public void showRootElement() {
        changeInput(((IWebProject) getRootModelElement()).getGraphWebProject());
    }

}
