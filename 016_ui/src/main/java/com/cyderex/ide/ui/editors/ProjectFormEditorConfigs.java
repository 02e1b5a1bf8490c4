/*
 * Builds three read-only registries, once when the class initializes, that map model element
 * interfaces to the config objects a form editor uses for each element type: graph node configs,
 * connection configs and tree node configs. The static block fills local HashMaps with one config
 * instance per interface and then publishes them through Collections.unmodifiableMap, so every
 * reader shares the same config objects. Graph configs supply figures and GEF edit policies. Tree
 * configs supply a presentation, child lists built by appending model getters after the inherited
 * children, and a container edit policy that receives the whole tree registry. Some tree configs
 * also supply double-click or direct-edit handlers.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.AbstractMFGraphNodeConfig;
import com.cyderex.commons.mf.ui.editors.IMFDirectEditHandler;
import com.cyderex.commons.mf.ui.editors.IMFDoubleClickHandler;
import com.cyderex.commons.mf.ui.editors.IMFFigureBuilderContext;
import com.cyderex.commons.mf.ui.editors.IMFGraphConnectionConfig;
import com.cyderex.commons.mf.ui.editors.IMFGraphNodeConfig;
import com.cyderex.commons.mf.ui.editors.IMFTreeNodeConfig;
import com.cyderex.commons.mf.ui.editors.IMFTreeNodePresentation;
import com.cyderex.commons.mf.ui.editors.IModelChildrenBuilderContext;
import com.cyderex.commons.mf.ui.editors.NameDirectEditHandler;
import com.cyderex.commons.mf.ui.editpolicies.DefaultLayoutEditPolicy;
import com.cyderex.commons.mf.ui.editpolicies.DefaultTreeContainerEditPolicy;
import com.cyderex.commons.mf.ui.editpolicies.MFLayoutEditPolicy;
import com.cyderex.commons.mf.ui.figures.IMFFigure;
import com.cyderex.ide.model.IActionDefinitionsBag;
import com.cyderex.ide.model.IAppView;
import com.cyderex.ide.model.IBPMResource;
import com.cyderex.ide.model.IBPMResources;
import com.cyderex.ide.model.IColumn;
import com.cyderex.ide.model.IConditionExpression;
import com.cyderex.ide.model.IContextParameter;
import com.cyderex.ide.model.ICookieStorageProvider;
import com.cyderex.ide.model.IDBError;
import com.cyderex.ide.model.IDBMetaData;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.IIndex;
import com.cyderex.ide.model.ILayoutViewer;
import com.cyderex.ide.model.IModuleDefinitionsBag;
import com.cyderex.ide.model.IParameterDeclaration;
import com.cyderex.ide.model.IParameterDeclarations;
import com.cyderex.ide.model.IProperty;
import com.cyderex.ide.model.IRole;
import com.cyderex.ide.model.IRoles;
import com.cyderex.ide.model.IRunningProfile;
import com.cyderex.ide.model.IRunningProfiles;
import com.cyderex.ide.model.ISMTPServer;
import com.cyderex.ide.model.IServiceDataProvider;
import com.cyderex.ide.model.IServiceDataProviders;
import com.cyderex.ide.model.IServiceView;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.IStoredProcedure;
import com.cyderex.ide.model.ISubProject;
import com.cyderex.ide.model.ITable;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.IWebServiceProvider;
import com.cyderex.ide.model.IWebView;
import com.cyderex.ide.model.IXsdProvider;
import com.cyderex.ide.model.IXsdResource;
import com.cyderex.ide.ui.editpolicies.WebMLGraphicalNodeEditPolicy;
import com.cyderex.ide.ui.figures.FooGraphNodeFigure;
import com.cyderex.ide.ui.figures.WebProjectFigure;
import com.cyderex.ide.ui.viewers.DefaultWebMLGraphNodePresentation;
import com.cyderex.ide.ui.viewers.WebMLTreePresentation;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.gef.EditPolicy;

/**
 * All state is static. The three public maps are the only outputs, and each nested config class is
 * private and reachable only through the map entry created for it below.
 */
public final class ProjectFormEditorConfigs {
    static {
        // Keys are the model interfaces and values are single config instances, so one config
        // object serves every element of that type in every editor that reads the map. HashMap.put
        // replaces an earlier value for the same key, so each interface must be put once; the nine
        // keys here are all distinct.
        Map<Class<? extends IMFElement>, IMFGraphNodeConfig> graphNodeConfigs = Maps.newHashMap();
        // This is the only graph config that overrides doGetModelChildren. The others keep the
        // superclass default for their children.
        graphNodeConfigs.put(IWebProject.class, new WebProjectGraphNodeConfig());
        graphNodeConfigs.put(IDomainModel.class, new DomainModelGraphNodeConfig());
        graphNodeConfigs.put(ISiteView.class, new SiteViewGraphNodeConfig());
        graphNodeConfigs.put(IWebView.class, new WebViewGraphNodeConfig());
        graphNodeConfigs.put(IServiceView.class, new ServiceViewGraphNodeConfig());
        graphNodeConfigs.put(IModuleDefinitionsBag.class, new ModuleDefinitionsBagGraphNodeConfig());
        graphNodeConfigs.put(IActionDefinitionsBag.class, new ActionDefinitionsBagGraphNodeConfig());
        graphNodeConfigs.put(ILayoutViewer.class, new LayoutViewerGraphNodeConfig());
        graphNodeConfigs.put(IAppView.class, new AppViewGraphNodeConfig());
        
        // Nothing is ever put into this map, so CONNECTION_CONFIGS is empty and any get on it
        // returns null.
        Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> connectionConfigs = Maps.newHashMap();
        
        // The wildcard value type lets each config be typed on its own element interface, for
        // example AbstractProjectFormEditorTreeNodeConfig<ITable> under ITable.class. The
        // thirty-six keys below are all distinct, so no put overwrites another.
        Map<Class<? extends IMFElement>, IMFTreeNodeConfig<? extends IMFElement>> treeNodeConfigs = Maps.newHashMap();
        // Every config is constructed before TREE_NODE_CONFIGS is assigned at the end of this
        // block. Their constructors do not read that field; only createTreeContainerEditPolicy
        // does, and only when it is called.
        treeNodeConfigs.put(IWebProject.class, new WebProjectTreeNodeConfig());
        treeNodeConfigs.put(ISubProject.class, new SubProjectTreeNodeConfig());
        treeNodeConfigs.put(IDomainModel.class, new DomainModelTreeNodeConfig());
        treeNodeConfigs.put(IDatabase.class, new DatabaseTreeNodeConfig());
        treeNodeConfigs.put(IDBMetaData.class, new DBMetaDataTreeNodeConfig());
        treeNodeConfigs.put(ITable.class, new TableTreeNodeConfig());
        treeNodeConfigs.put(IStoredProcedure.class, new StoredProcedureTreeNodeConfig());
        treeNodeConfigs.put(IColumn.class, new ColumnTreeNodeConfig());
        treeNodeConfigs.put(IIndex.class, new IndexTreeNodeConfig());
        treeNodeConfigs.put(IDBError.class, new DBErrorTreeNodeConfig());
        // IWebModel's tree config appends site, web, service and app views. SiteView, WebView,
        // AppView and ServiceView are therefore registered further down so those children resolve
        // to configs.
        treeNodeConfigs.put(IWebModel.class, new WebModelTreeNodeConfig());
        treeNodeConfigs.put(IConditionExpression.class, new ConditionExpressionTreeNodeConfig());
        treeNodeConfigs.put(IServiceDataProviders.class, new ServiceDataProvidersTreeNodeConfig());
        treeNodeConfigs.put(IRoles.class, new RolesTreeNodeConfig());
        treeNodeConfigs.put(IBPMResources.class, new BPMResourcesTreeNodeConfig());
        treeNodeConfigs.put(IBPMResource.class, new BPMResourceTreeNodeConfig());
        treeNodeConfigs.put(IRunningProfiles.class, new RunningProfilesTreeNodeConfig());
        treeNodeConfigs.put(IRunningProfile.class, new RunningProfileTreeNodeConfig());
        treeNodeConfigs.put(ISMTPServer.class, new SMTPServerTreeNodeConfig());
        treeNodeConfigs.put(IRole.class, new RoleTreeNodeConfig());
        treeNodeConfigs.put(IParameterDeclarations.class, new ParameterDeclarationsTreeNodeConfig());
        treeNodeConfigs.put(IParameterDeclaration.class, new ParameterDeclarationTreeNodeConfig());
        treeNodeConfigs.put(ICookieStorageProvider.class, new CookieStorageProviderTreeNodeConfig());
        treeNodeConfigs.put(IXsdProvider.class, new XsdProviderTreeNodeConfig());
        treeNodeConfigs.put(IXsdResource.class, new XsdResourceTreeNodeConfig());
        treeNodeConfigs.put(IWebServiceProvider.class, new WebServiceProviderTreeNodeConfig());
        treeNodeConfigs.put(IServiceDataProvider.class, new ServiceDataProviderTreeNodeConfig());
        treeNodeConfigs.put(IProperty.class, new PropertyTreeNodeConfig());
        // Same keys as four of the graph configs above. The tree and graph maps are separate, so
        // an interface can have a different config in each.
        treeNodeConfigs.put(ISiteView.class, new SiteViewTreeNodeConfig());
        treeNodeConfigs.put(IWebView.class, new WebViewTreeNodeConfig());
        treeNodeConfigs.put(IAppView.class, new AppViewTreeNodeConfig());
        treeNodeConfigs.put(IServiceView.class, new ServiceViewTreeNodeConfig());
        treeNodeConfigs.put(IModuleDefinitionsBag.class, new ModuleDefinitionsBagTreeNodeConfig());
        treeNodeConfigs.put(IActionDefinitionsBag.class, new ActionDefinitionsBagTreeNodeConfig());
        treeNodeConfigs.put(ILayoutViewer.class, new LayoutViewerTreeNodeConfig());
        treeNodeConfigs.put(IContextParameter.class, new ContextParameterTreeNodeConfig());
        
        // The local maps go out of scope after this block, so the wrapped views are the only
        // access to them and the registries cannot change after class initialization. A put on a
        // wrapped map throws UnsupportedOperationException. A get matches the Class object exactly
        // and does not search superinterfaces or implementation classes.
        GRAPH_NODE_CONFIGS = Collections.unmodifiableMap(graphNodeConfigs);
        CONNECTION_CONFIGS = Collections.unmodifiableMap(connectionConfigs);
        TREE_NODE_CONFIGS = Collections.unmodifiableMap(treeNodeConfigs);
    }
    
    /**
     * These blank finals are declared after the static block. Java lets a static initializer
     * assign a blank static final by its simple name before its declaration, and it requires the
     * block to assign each one exactly once.
     */
    public static final Map<Class<? extends IMFElement>, IMFGraphNodeConfig> GRAPH_NODE_CONFIGS;
    public static final Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> CONNECTION_CONFIGS;
    /**
     * The nested tree configs read this field inside createTreeContainerEditPolicy, so each
     * container policy receives the complete registry rather than a subset.
     */
    public static final Map<Class<? extends IMFElement>, IMFTreeNodeConfig<? extends IMFElement>> TREE_NODE_CONFIGS;
    
    /**
     * Graph config for the project root. It is the only graph config that builds its own child
     * list and the only one that uses WebProjectFigure.
     */
    private static final class WebProjectGraphNodeConfig extends AbstractMFGraphNodeConfig {

        /**
         * Each graph config gets its own DefaultWebMLGraphNodePresentation instance; none is
         * shared between configs.
         */
        public WebProjectGraphNodeConfig() {
            super(new DefaultWebMLGraphNodePresentation());
        }

        /**
         * Builds the graph children in two stages: the superclass's children first, then the
         * project's own parts appended in a fixed order.
         */
        @Override
        public final List<?> doGetModelChildren(IMFElement modelElem, IModelChildrenBuilderContext context) {
            // The cast relies on this config being registered only under IWebProject.class. An
            // element of any other type reaching this method throws ClassCastException.
            IWebProject webProject = (IWebProject)modelElem;
            // The inherited children are fetched first, so they stay at the front of the returned
            // list ahead of every appended part.
            List<?> children = super.doGetModelChildren(modelElem, context);
            // Copies the inherited list into a new ArrayList before appending. Appends then go to
            // a list this method owns and leave the superclass's list untouched.
            children = Lists.newArrayList(children);
            // The appends run in the order of the returned list: domain model, site views, web
            // views, service views, definitions bags, layout viewer, then app view. Moving a call
            // changes the child order. The same appendToList call takes both single getters and
            // list getters.
            appendToList(children, webProject.getDomainModel());
            appendToList(children, webProject.getSiteViewList());
            appendToList(children, webProject.getWebViewList());
            appendToList(children, webProject.getServiceViewList());
            appendToList(children, webProject.getGraphDefinitionsBagList());
            appendToList(children, webProject.getGraphLayoutViewer());
            appendToList(children, webProject.getAppView());
            return children;
        }

        /**
         * Returns a new figure on every call and ignores both the element and the context, so
         * every project node looks the same regardless of its data.
         */
        @Override
        public final IMFFigure createFigure(IMFElement modelElem, IMFFigureBuilderContext context) {
            return new WebProjectFigure();
        }

        /**
         * A GEF EditPolicy is installed on a single host edit part, so each call builds a fresh
         * WebMLGraphicalNodeEditPolicy instead of sharing one instance across nodes.
         */
        @Override
        public final EditPolicy createGraphicalNodeEditPolicy() {
            return new WebMLGraphicalNodeEditPolicy();
        }
        
        /**
         * A fresh DefaultLayoutEditPolicy per call, for the same single-host reason as the
         * graphical node policy above.
         */
        @Override
        public MFLayoutEditPolicy createLayoutEditPolicy() {
            return new DefaultLayoutEditPolicy();
        }
    }
    
    /**
     * Same policies as the project config, but it draws a FooGraphNodeFigure and keeps the
     * inherited children.
     */
    private static final class DomainModelGraphNodeConfig extends AbstractMFGraphNodeConfig {

        public DomainModelGraphNodeConfig() {
            super(new DefaultWebMLGraphNodePresentation());
        }

        /**
         * A new FooGraphNodeFigure per call, with the element and context unused. Seven of the
         * graph configs below return this same figure class.
         */
        @Override
        public final IMFFigure createFigure(IMFElement modelElem, IMFFigureBuilderContext context) {
            return new FooGraphNodeFigure();
        }

        /**
         * Each call returns a new policy instance, since GEF binds a policy to one host edit part.
         */
        @Override
        public final EditPolicy createGraphicalNodeEditPolicy() {
            return new WebMLGraphicalNodeEditPolicy();
        }
        
        @Override
        public MFLayoutEditPolicy createLayoutEditPolicy() {
            return new DefaultLayoutEditPolicy();
        }
    }

    /**
     * Graph config for site views, with the same shape as the domain model config: inherited
     * children, FooGraphNodeFigure, and fresh node and layout policies.
     */
    private static final class SiteViewGraphNodeConfig extends AbstractMFGraphNodeConfig {

        public SiteViewGraphNodeConfig() {
            super(new DefaultWebMLGraphNodePresentation());
        }

        @Override
        public final IMFFigure createFigure(IMFElement modelElem, IMFFigureBuilderContext context) {
            // The figure is chosen by config only; the site view element passed in is not read.
            return new FooGraphNodeFigure();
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

    /**
     * Graph config for web views, with the same figure and policies as the site view config. It is
     * registered under IWebView.class, which the project's getWebViewList children need to
     * resolve.
     */
    private static final class WebViewGraphNodeConfig extends AbstractMFGraphNodeConfig {

        public WebViewGraphNodeConfig() {
            super(new DefaultWebMLGraphNodePresentation());
        }

        @Override
        public final IMFFigure createFigure(IMFElement modelElem, IMFFigureBuilderContext context) {
            return new FooGraphNodeFigure();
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

    /**
     * Graph config for service views, identical in behaviour to the site and web view configs.
     */
    private static final class ServiceViewGraphNodeConfig extends AbstractMFGraphNodeConfig {

        public ServiceViewGraphNodeConfig() {
            super(new DefaultWebMLGraphNodePresentation());
        }

        @Override
        public final IMFFigure createFigure(IMFElement modelElem, IMFFigureBuilderContext context) {
            return new FooGraphNodeFigure();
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
    
    /**
     * Graph config for module definitions bags, with the same FooGraphNodeFigure and fresh
     * policies as the view configs.
     */
    private static final class ModuleDefinitionsBagGraphNodeConfig extends AbstractMFGraphNodeConfig {

        public ModuleDefinitionsBagGraphNodeConfig() {
            super(new DefaultWebMLGraphNodePresentation());
        }

        @Override
        public final IMFFigure createFigure(IMFElement modelElem, IMFFigureBuilderContext context) {
            return new FooGraphNodeFigure();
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

    /**
     * Graph config for action definitions bags. Apart from its class and map key, it matches the
     * module definitions bag config exactly.
     */
    private static final class ActionDefinitionsBagGraphNodeConfig extends AbstractMFGraphNodeConfig {

        public ActionDefinitionsBagGraphNodeConfig() {
            super(new DefaultWebMLGraphNodePresentation());
        }

        @Override
        public final IMFFigure createFigure(IMFElement modelElem, IMFFigureBuilderContext context) {
            return new FooGraphNodeFigure();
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

    /**
     * Graph config for the layout viewer, which the project config appends through
     * getGraphLayoutViewer. Its figure and policies are the same as the configs above.
     */
    private static final class LayoutViewerGraphNodeConfig extends AbstractMFGraphNodeConfig {

        public LayoutViewerGraphNodeConfig() {
            super(new DefaultWebMLGraphNodePresentation());
        }

        @Override
        public final IMFFigure createFigure(IMFElement modelElem, IMFFigureBuilderContext context) {
            return new FooGraphNodeFigure();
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

    /**
     * Graph config for the app view, the last part the project config appends. It uses the same
     * figure and policies as the other non-root graph configs.
     */
    private static final class AppViewGraphNodeConfig extends AbstractMFGraphNodeConfig {

        public AppViewGraphNodeConfig() {
            super(new DefaultWebMLGraphNodePresentation());
        }

        @Override
        public final IMFFigure createFigure(IMFElement modelElem, IMFFigureBuilderContext context) {
            return new FooGraphNodeFigure();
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
    
    /**
     * Tree config for the project root. Its children are the graph domain model, web model,
     * service data providers, roles, BPM resources and running profiles, each of which has its own
     * entry in TREE_NODE_CONFIGS.
     */
    private static final class WebProjectTreeNodeConfig extends AbstractProjectFormEditorTreeNodeConfig<IWebProject> {

        public WebProjectTreeNodeConfig() {
            // Every tree config in this class passes this same string to the superclass
            // constructor.
            super("webml");
        }

        /**
         * Returns the shared WebMLTreePresentation.INSTANCE rather than a new object; every tree
         * config here returns that one instance.
         */
        @Override
        protected IMFTreeNodePresentation computePresentation() {
            return WebMLTreePresentation.INSTANCE;
        }

        @Override
        protected void fillModelChildren(ModelChildrenInfo<IWebProject> modelChildrenInfo) {
            super.fillModelChildren(modelChildrenInfo);
            IWebProject element = modelChildrenInfo.getModelElement();
            List<Object> children = modelChildrenInfo.getChildren();
            // Append order is the display order: domain model, web model, service data providers,
            // roles, BPM resources, running profiles.
            appendToList(children, element.getGraphDomainModel());
            appendToList(children, element.getGraphWebModel());
            appendToList(children, element.getGraphServiceDataProviders());
            appendToList(children, element.getRoles());
            appendToList(children, element.getBPMResources());
            appendToList(children, element.getRunningProfiles());
        }

        @Override
        public final EditPolicy createTreeContainerEditPolicy() {
            // Passes the whole registry, not just this type's config, so the policy can reach the
            // config of any element type that appears under this node.
            return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
        }
    }

    /**
     * Tree config for sub projects. It keeps the inherited children and handlers and only fixes
     * the presentation and the container policy.
     */
    private static final class SubProjectTreeNodeConfig extends AbstractProjectFormEditorTreeNodeConfig<ISubProject> {

        public SubProjectTreeNodeConfig() {
            super("webml");
        }

        @Override
        protected IMFTreeNodePresentation computePresentation() {
            return WebMLTreePresentation.INSTANCE;
        }

        @Override
        public final EditPolicy createTreeContainerEditPolicy() {
            return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
        }
    }
    
    /**
     * Tree config for the domain model. It adds a double-click handler but no direct-edit handler
     * and no extra children.
     */
    private static final class DomainModelTreeNodeConfig extends AbstractProjectFormEditorTreeNodeConfig<IDomainModel> {

        public DomainModelTreeNodeConfig() {
            super("webml");
        }

        @Override
        protected IMFTreeNodePresentation computePresentation() {
            return WebMLTreePresentation.INSTANCE;
        }

        @Override
        public final EditPolicy createTreeContainerEditPolicy() {
            return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
        }

        @Override
        public final IMFDoubleClickHandler.IMFTreeNodeDoubleClickHandler getDoubleClickHandler() {
            // A new handler per call. The same JumpToGraphEditorDoubleClickHandler class is used
            // for the domain model and for both definitions bags.
            return new JumpToGraphEditorDoubleClickHandler();
        }
    }
    
    /**
     * Tree config for a database. It appends metadata and error children and is the only config
     * with a type-specific direct-edit handler.
     */
    private static final class DatabaseTreeNodeConfig extends AbstractProjectFormEditorTreeNodeConfig<IDatabase> {

        public DatabaseTreeNodeConfig() {
            super("webml");
        }

        @Override
        protected IMFTreeNodePresentation computePresentation() {
            return WebMLTreePresentation.INSTANCE;
        }

        @Override
        protected void fillModelChildren(ModelChildrenInfo<IDatabase> modelChildrenInfo) {
            super.fillModelChildren(modelChildrenInfo);
            IDatabase element = modelChildrenInfo.getModelElement();
            List<Object> children = modelChildrenInfo.getChildren();
            appendToList(children, element.getDBMetaData());
            appendToList(children, element.getDBError());
        }

        @Override
        public final EditPolicy createTreeContainerEditPolicy() {
            return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
        }

        @Override
        public final IMFDirectEditHandler getDirectEditHandler() {
            // Returns DatabaseDirectEditHandler rather than the NameDirectEditHandler most
            // editable types use, so in-place edits on a database node follow that handler's
            // rules.
            return new DatabaseDirectEditHandler();
        }
    }
    
    /**
     * Tree config for database metadata. Tables are listed before stored procedures.
     */
    private static final class DBMetaDataTreeNodeConfig extends AbstractProjectFormEditorTreeNodeConfig<IDBMetaData> {

        public DBMetaDataTreeNodeConfig() {
            super("webml");
        }

        @Override
        protected IMFTreeNodePresentation computePresentation() {
            return WebMLTreePresentation.INSTANCE;
        }

        @Override
        protected void fillModelChildren(ModelChildrenInfo<IDBMetaData> modelChildrenInfo) {
            super.fillModelChildren(modelChildrenInfo);
            IDBMetaData element = modelChildrenInfo.getModelElement();
            List<Object> children = modelChildrenInfo.getChildren();
            appendToList(children, element.getTableList());
            appendToList(children, element.getStoredProcedureList());
        }

        @Override
        public final EditPolicy createTreeContainerEditPolicy() {
            return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
        }
    }

    /**
     * Tree config for a table. Columns are listed before indexes, and both are registered types
     * with configs of their own.
     */
    private static final class TableTreeNodeConfig extends AbstractProjectFormEditorTreeNodeConfig<ITable> {

        public TableTreeNodeConfig() {
            super("webml");
        }

        @Override
        protected IMFTreeNodePresentation computePresentation() {
            return WebMLTreePresentation.INSTANCE;
        }

        @Override
        protected void fillModelChildren(ModelChildrenInfo<ITable> modelChildrenInfo) {
            super.fillModelChildren(modelChildrenInfo);
            ITable element = modelChildrenInfo.getModelElement();
            List<Object> children = modelChildrenInfo.getChildren();
            appendToList(children, element.getColumnList());
            appendToList(children, element.getIndexList());
        }

        @Override
        public final EditPolicy createTreeContainerEditPolicy() {
            return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
        }
    }
    
    /**
     * Tree config for stored procedures. It has no children of its own beyond the inherited ones
     * and no edit or click handlers.
     */
    private static final class StoredProcedureTreeNodeConfig extends AbstractProjectFormEditorTreeNodeConfig<IStoredProcedure> {

        public StoredProcedureTreeNodeConfig() {
            super("webml");
        }

        @Override
        protected IMFTreeNodePresentation computePresentation() {
            return WebMLTreePresentation.INSTANCE;
        }

        @Override
        public final EditPolicy createTreeContainerEditPolicy() {
            return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
        }
    }

    /**
     * Tree config for a column, with the same minimal shape as the stored procedure config.
     */
    private static final class ColumnTreeNodeConfig extends AbstractProjectFormEditorTreeNodeConfig<IColumn> {

        public ColumnTreeNodeConfig() {
            super("webml");
        }

        @Override
        protected IMFTreeNodePresentation computePresentation() {
            return WebMLTreePresentation.INSTANCE;
        }

        @Override
        public final EditPolicy createTreeContainerEditPolicy() {
            return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
        }
    }

    /**
     * Tree config for an index, with only the presentation and container policy overridden.
     */
    private static final class IndexTreeNodeConfig extends AbstractProjectFormEditorTreeNodeConfig<IIndex> {

        public IndexTreeNodeConfig() {
            super("webml");
        }

        @Override
        protected IMFTreeNodePresentation computePresentation() {
            return WebMLTreePresentation.INSTANCE;
        }

        @Override
        public final EditPolicy createTreeContainerEditPolicy() {
            return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
        }
    }
    
    /**
     * Tree config for the database error entry appended by the database config. It has no children
     * and no handlers of its own.
     */
    private static final class DBErrorTreeNodeConfig extends AbstractProjectFormEditorTreeNodeConfig<IDBError> {

        public DBErrorTreeNodeConfig() {
            super("webml");
        }

        @Override
        protected IMFTreeNodePresentation computePresentation() {
            return WebMLTreePresentation.INSTANCE;
        }

        @Override
        public final EditPolicy createTreeContainerEditPolicy() {
            return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
        }
    }

    /**
     * Tree config for the web model. It appends more child groups than any other tree config here.
     */
    private static final class WebModelTreeNodeConfig extends AbstractProjectFormEditorTreeNodeConfig<IWebModel> {

        public WebModelTreeNodeConfig() {
            super("webml");
        }

        @Override
        protected IMFTreeNodePresentation computePresentation() {
            return WebMLTreePresentation.INSTANCE;
        }

        @Override
        protected void fillModelChildren(ModelChildrenInfo<IWebModel> modelChildrenInfo) {
            super.fillModelChildren(modelChildrenInfo);
            IWebModel element = modelChildrenInfo.getModelElement();
            List<Object> children = modelChildrenInfo.getChildren();
            appendToList(children, element.getSiteViewList());
            appendToList(children, element.getWebViewList());
            appendToList(children, element.getServiceViewList());
            appendToList(children, element.getAppView());
            appendToList(children, element.getContextParameterList());
            appendToList(children, element.getConditionExpressionList());
            appendToList(children, element.getParameterDeclarations());
        }

        @Override
        public final EditPolicy createTreeContainerEditPolicy() {
            return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
        }
    }

    /**
     * Tree config for condition expressions, which can be renamed in place through
     * NameDirectEditHandler.
     */
    private static final class ConditionExpressionTreeNodeConfig extends AbstractProjectFormEditorTreeNodeConfig<IConditionExpression> {

        public ConditionExpressionTreeNodeConfig() {
            super("webml");
        }

        @Override
        protected IMFTreeNodePresentation computePresentation() {
            return WebMLTreePresentation.INSTANCE;
        }

        @Override
        public final EditPolicy createTreeContainerEditPolicy() {
            return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
        }

        @Override
        public final IMFDirectEditHandler getDirectEditHandler() {
            // A new NameDirectEditHandler per call. The handler is not cached on the config, so no
            // edit state is shared between nodes.
            return new NameDirectEditHandler();
        }
    }
    
    /**
     * Tree config for the service data providers container. It groups six kinds of provider
     * children.
     */
    private static final class ServiceDataProvidersTreeNodeConfig extends AbstractProjectFormEditorTreeNodeConfig<IServiceDataProviders> {

        public ServiceDataProvidersTreeNodeConfig() {
            super("webml");
        }

        @Override
        protected IMFTreeNodePresentation computePresentation() {
            return WebMLTreePresentation.INSTANCE;
        }

        @Override
        protected void fillModelChildren(ModelChildrenInfo<IServiceDataProviders> modelChildrenInfo) {
            super.fillModelChildren(modelChildrenInfo);
            IServiceDataProviders element = modelChildrenInfo.getModelElement();
            List<Object> children = modelChildrenInfo.getChildren();
            appendToList(children, element.getSMTPServerList());
            appendToList(children, element.getCookieStorageProviderList());
            appendToList(children, element.getXsdProviderList());
            appendToList(children, element.getDatabaseList());
            appendToList(children, element.getWebServiceProviderList());
            appendToList(children, element.getServiceDataProviderList());
        }

        @Override
        public final EditPolicy createTreeContainerEditPolicy() {
            return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
        }
    }
    
    /**
     * Tree config for the roles container. Its only appended children are the role list.
     */
    private static final class RolesTreeNodeConfig extends AbstractProjectFormEditorTreeNodeConfig<IRoles> {

        public RolesTreeNodeConfig() {
            super("webml");
        }

        @Override
        protected IMFTreeNodePresentation computePresentation() {
            return WebMLTreePresentation.INSTANCE;
        }

        @Override
        protected void fillModelChildren(ModelChildrenInfo<IRoles> modelChildrenInfo) {
            super.fillModelChildren(modelChildrenInfo);
            IRoles element = modelChildrenInfo.getModelElement();
            List<Object> children = modelChildrenInfo.getChildren();
            appendToList(children, element.getRoleList());
        }

        @Override
        public final EditPolicy createTreeContainerEditPolicy() {
            return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
        }
    }
    
    /**
     * Tree config for the BPM resources container, which lists each BPM resource as a child.
     */
    private static final class BPMResourcesTreeNodeConfig extends AbstractProjectFormEditorTreeNodeConfig<IBPMResources> {

        public BPMResourcesTreeNodeConfig() {
            super("webml");
        }

        @Override
        protected IMFTreeNodePresentation computePresentation() {
            return WebMLTreePresentation.INSTANCE;
        }

        @Override
        protected void fillModelChildren(ModelChildrenInfo<IBPMResources> modelChildrenInfo) {
            super.fillModelChildren(modelChildrenInfo);
            IBPMResources element = modelChildrenInfo.getModelElement();
            List<Object> children = modelChildrenInfo.getChildren();
            appendToList(children, element.getBPMResourceList());
        }

        @Override
        public final EditPolicy createTreeContainerEditPolicy() {
            return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
        }
    }
    
    /**
     * Tree config for a single BPM resource. It is the only tree config that supplies
     * BPMResouceDoubleClickHandler, and it also allows rename by name.
     */
    private static final class BPMResourceTreeNodeConfig extends AbstractProjectFormEditorTreeNodeConfig<IBPMResource> {

        public BPMResourceTreeNodeConfig() {
            super("webml");
        }

        @Override
        protected IMFTreeNodePresentation computePresentation() {
            return WebMLTreePresentation.INSTANCE;
        }

        @Override
        public final EditPolicy createTreeContainerEditPolicy() {
            return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
        }

        @Override
        public final IMFDoubleClickHandler.IMFTreeNodeDoubleClickHandler getDoubleClickHandler() {
            // A new handler per call, as with the jump handler used by the domain model and the
            // definitions bags.
            return new BPMResouceDoubleClickHandler();
        }

        @Override
        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }
    }
    
    /**
     * Tree config for the running profiles container. Each profile becomes a child and uses the
     * config registered under IRunningProfile.class.
     */
    private static final class RunningProfilesTreeNodeConfig extends AbstractProjectFormEditorTreeNodeConfig<IRunningProfiles> {

        public RunningProfilesTreeNodeConfig() {
            super("webml");
        }

        @Override
        protected IMFTreeNodePresentation computePresentation() {
            return WebMLTreePresentation.INSTANCE;
        }

        @Override
        protected void fillModelChildren(ModelChildrenInfo<IRunningProfiles> modelChildrenInfo) {
            super.fillModelChildren(modelChildrenInfo);
            IRunningProfiles element = modelChildrenInfo.getModelElement();
            List<Object> children = modelChildrenInfo.getChildren();
            appendToList(children, element.getRunningProfileList());
        }

        @Override
        public final EditPolicy createTreeContainerEditPolicy() {
            return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
        }
    }
    
    /**
     * Tree config for one running profile, which can be renamed in place and has no children of
     * its own.
     */
    private static final class RunningProfileTreeNodeConfig extends AbstractProjectFormEditorTreeNodeConfig<IRunningProfile> {

        public RunningProfileTreeNodeConfig() {
            super("webml");
        }

        @Override
        protected IMFTreeNodePresentation computePresentation() {
            return WebMLTreePresentation.INSTANCE;
        }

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
     * Tree config for an SMTP server entry. It is a leaf with in-place rename.
     */
    private static final class SMTPServerTreeNodeConfig extends AbstractProjectFormEditorTreeNodeConfig<ISMTPServer> {

        public SMTPServerTreeNodeConfig() {
            super("webml");
        }

        @Override
        protected IMFTreeNodePresentation computePresentation() {
            return WebMLTreePresentation.INSTANCE;
        }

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
     * Tree config for a role, a leaf under the roles container with in-place rename.
     */
    private static final class RoleTreeNodeConfig extends AbstractProjectFormEditorTreeNodeConfig<IRole> {

        public RoleTreeNodeConfig() {
            super("webml");
        }

        @Override
        protected IMFTreeNodePresentation computePresentation() {
            return WebMLTreePresentation.INSTANCE;
        }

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
     * Tree config for the parameter declarations container appended by the web model config.
     */
    private static final class ParameterDeclarationsTreeNodeConfig extends AbstractProjectFormEditorTreeNodeConfig<IParameterDeclarations> {

        public ParameterDeclarationsTreeNodeConfig() {
            super("webml");
        }

        @Override
        protected IMFTreeNodePresentation computePresentation() {
            return WebMLTreePresentation.INSTANCE;
        }

        @Override
        protected void fillModelChildren(ModelChildrenInfo<IParameterDeclarations> modelChildrenInfo) {
            super.fillModelChildren(modelChildrenInfo);
            IParameterDeclarations element = modelChildrenInfo.getModelElement();
            List<Object> children = modelChildrenInfo.getChildren();
            appendToList(children, element.getParameterDeclarationList());
        }

        @Override
        public final EditPolicy createTreeContainerEditPolicy() {
            return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
        }
    }
    
    /**
     * Tree config for one parameter declaration, editable by name.
     */
    private static final class ParameterDeclarationTreeNodeConfig extends AbstractProjectFormEditorTreeNodeConfig<IParameterDeclaration> {

        public ParameterDeclarationTreeNodeConfig() {
            super("webml");
        }

        @Override
        protected IMFTreeNodePresentation computePresentation() {
            return WebMLTreePresentation.INSTANCE;
        }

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
     * Tree config for a cookie storage provider, a renamable leaf under the service data providers
     * container.
     */
    private static final class CookieStorageProviderTreeNodeConfig extends AbstractProjectFormEditorTreeNodeConfig<ICookieStorageProvider> {

        public CookieStorageProviderTreeNodeConfig() {
            super("webml");
        }

        @Override
        protected IMFTreeNodePresentation computePresentation() {
            return WebMLTreePresentation.INSTANCE;
        }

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
     * Tree config for an XSD provider. It is both a container of XSD resources and renamable, the
     * only provider type here with children of its own.
     */
    private static final class XsdProviderTreeNodeConfig extends AbstractProjectFormEditorTreeNodeConfig<IXsdProvider> {

        public XsdProviderTreeNodeConfig() {
            super("webml");
        }

        @Override
        protected IMFTreeNodePresentation computePresentation() {
            return WebMLTreePresentation.INSTANCE;
        }

        @Override
        protected void fillModelChildren(ModelChildrenInfo<IXsdProvider> modelChildrenInfo) {
            super.fillModelChildren(modelChildrenInfo);
            IXsdProvider element = modelChildrenInfo.getModelElement();
            List<Object> children = modelChildrenInfo.getChildren();
            appendToList(children, element.getXsdResourceList());
        }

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
     * Tree config for an XSD resource, a renamable leaf under its provider.
     */
    private static final class XsdResourceTreeNodeConfig extends AbstractProjectFormEditorTreeNodeConfig<IXsdResource> {

        public XsdResourceTreeNodeConfig() {
            super("webml");
        }

        @Override
        protected IMFTreeNodePresentation computePresentation() {
            return WebMLTreePresentation.INSTANCE;
        }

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
     * Tree config for a web service provider, a renamable leaf.
     */
    private static final class WebServiceProviderTreeNodeConfig extends AbstractProjectFormEditorTreeNodeConfig<IWebServiceProvider> {

        public WebServiceProviderTreeNodeConfig() {
            super("webml");
        }

        @Override
        protected IMFTreeNodePresentation computePresentation() {
            return WebMLTreePresentation.INSTANCE;
        }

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
     * Tree config for a generic service data provider. Unlike the other provider types, it does
     * not override the direct-edit handler.
     */
    private static final class ServiceDataProviderTreeNodeConfig extends AbstractProjectFormEditorTreeNodeConfig<IServiceDataProvider> {

        public ServiceDataProviderTreeNodeConfig() {
            super("webml");
        }

        @Override
        protected IMFTreeNodePresentation computePresentation() {
            return WebMLTreePresentation.INSTANCE;
        }

        @Override
        public final EditPolicy createTreeContainerEditPolicy() {
            return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
        }
    }
    
    /**
     * Tree config for properties. It is registered in the map, though none of the child lists
     * built in this class appends properties directly.
     */
    private static final class PropertyTreeNodeConfig extends AbstractProjectFormEditorTreeNodeConfig<IProperty> {

        public PropertyTreeNodeConfig() {
            super("webml");
        }

        @Override
        protected IMFTreeNodePresentation computePresentation() {
            return WebMLTreePresentation.INSTANCE;
        }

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
     * Tree config for a site view in the tree. It is separate from the graph config for the same
     * interface and adds in-place rename.
     */
    private static final class SiteViewTreeNodeConfig extends AbstractProjectFormEditorTreeNodeConfig<ISiteView> {

        public SiteViewTreeNodeConfig() {
            super("webml");
        }

        @Override
        protected IMFTreeNodePresentation computePresentation() {
            return WebMLTreePresentation.INSTANCE;
        }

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
     * Tree config for a web view, with the same shape as the site view tree config.
     */
    private static final class WebViewTreeNodeConfig extends AbstractProjectFormEditorTreeNodeConfig<IWebView> {

        public WebViewTreeNodeConfig() {
            super("webml");
        }

        @Override
        protected IMFTreeNodePresentation computePresentation() {
            return WebMLTreePresentation.INSTANCE;
        }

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
     * Tree config for the app view. Unlike the other view tree configs, it does not override the
     * direct-edit handler.
     */
    private static final class AppViewTreeNodeConfig extends AbstractProjectFormEditorTreeNodeConfig<IAppView> {

        public AppViewTreeNodeConfig() {
            super("webml");
        }

        @Override
        protected IMFTreeNodePresentation computePresentation() {
            return WebMLTreePresentation.INSTANCE;
        }

        @Override
        public final EditPolicy createTreeContainerEditPolicy() {
            return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
        }
    }
    
    /**
     * Tree config for a service view, renamable like the site and web view configs.
     */
    private static final class ServiceViewTreeNodeConfig extends AbstractProjectFormEditorTreeNodeConfig<IServiceView> {

        public ServiceViewTreeNodeConfig() {
            super("webml");
        }

        @Override
        protected IMFTreeNodePresentation computePresentation() {
            return WebMLTreePresentation.INSTANCE;
        }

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
     * Tree config for a module definitions bag. Double-click uses the jump handler and there is no
     * rename override.
     */
    private static final class ModuleDefinitionsBagTreeNodeConfig extends AbstractProjectFormEditorTreeNodeConfig<IModuleDefinitionsBag> {

        public ModuleDefinitionsBagTreeNodeConfig() {
            super("webml");
        }

        @Override
        protected IMFTreeNodePresentation computePresentation() {
            return WebMLTreePresentation.INSTANCE;
        }

        @Override
        public final EditPolicy createTreeContainerEditPolicy() {
            return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
        }

        @Override
        public final IMFDoubleClickHandler.IMFTreeNodeDoubleClickHandler getDoubleClickHandler() {
            return new JumpToGraphEditorDoubleClickHandler();
        }
    }
    
    /**
     * Tree config for an action definitions bag, matching the module definitions bag config.
     */
    private static final class ActionDefinitionsBagTreeNodeConfig extends AbstractProjectFormEditorTreeNodeConfig<IActionDefinitionsBag> {

        public ActionDefinitionsBagTreeNodeConfig() {
            super("webml");
        }

        @Override
        protected IMFTreeNodePresentation computePresentation() {
            return WebMLTreePresentation.INSTANCE;
        }

        @Override
        public final EditPolicy createTreeContainerEditPolicy() {
            return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
        }

        @Override
        public final IMFDoubleClickHandler.IMFTreeNodeDoubleClickHandler getDoubleClickHandler() {
            return new JumpToGraphEditorDoubleClickHandler();
        }
    }
    
    /**
     * Tree config for the layout viewer. Only the presentation and container policy are
     * overridden.
     */
    private static final class LayoutViewerTreeNodeConfig extends AbstractProjectFormEditorTreeNodeConfig<ILayoutViewer> {

        public LayoutViewerTreeNodeConfig() {
            super("webml");
        }

        @Override
        protected IMFTreeNodePresentation computePresentation() {
            return WebMLTreePresentation.INSTANCE;
        }

        @Override
        public final EditPolicy createTreeContainerEditPolicy() {
            return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
        }
    }
    
    /**
     * Tree config for a context parameter, the last registered type. It is a renamable leaf under
     * the web model.
     */
    private static final class ContextParameterTreeNodeConfig extends AbstractProjectFormEditorTreeNodeConfig<IContextParameter> {

        public ContextParameterTreeNodeConfig() {
            super("webml");
        }

        @Override
        protected IMFTreeNodePresentation computePresentation() {
            return WebMLTreePresentation.INSTANCE;
        }

        @Override
        public final EditPolicy createTreeContainerEditPolicy() {
            return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
        }

        @Override
        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }
    }
}
