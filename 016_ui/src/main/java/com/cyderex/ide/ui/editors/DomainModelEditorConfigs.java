/*
 * Configures the domain model editor for both its graph view and its tree view. A static
 * initializer builds three read-only registries keyed by model interface type: graph node configs,
 * graph connection configs and tree node configs. Each config handles one kind of element. It
 * decides which child elements and connections that element exposes, which figure or tree
 * presentation draws it, and which edit policies, direct-edit handlers and double-click handlers
 * act on it. Children are gathered by taking the base class result first and then appending the
 * element's own lists in a fixed order. The layout and tree-container edit policies that the
 * configs create receive these same registries, so nested elements are resolved through the same
 * maps.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.AbstractMFGraphConnectionConfig;
import com.cyderex.commons.mf.ui.editors.AbstractMFGraphNodeConfig;
import com.cyderex.commons.mf.ui.editors.AbstractMFTreeNodeConfig;
import com.cyderex.commons.mf.ui.editors.EmptyGraphConnectionDoubleClickHandler;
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
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole1;
import com.cyderex.ide.model.IAssociationRole2;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IAttributesRestrictionCondition;
import com.cyderex.ide.model.IColumn;
import com.cyderex.ide.model.IDBError;
import com.cyderex.ide.model.IDBMetaData;
import com.cyderex.ide.model.IDataServiceRestriction;
import com.cyderex.ide.model.IDataServices;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.IGeneralization;
import com.cyderex.ide.model.IIndex;
import com.cyderex.ide.model.IPackage;
import com.cyderex.ide.model.IProperty;
import com.cyderex.ide.model.IServiceClass;
import com.cyderex.ide.model.IServiceMethod;
import com.cyderex.ide.model.IServiceRole;
import com.cyderex.ide.model.IStoredProcedure;
import com.cyderex.ide.model.ISubType;
import com.cyderex.ide.model.ISubVRule;
import com.cyderex.ide.model.ITable;
import com.cyderex.ide.model.IUserAssociationRoleRestrictionCondition;
import com.cyderex.ide.model.IUserServiceOperation;
import com.cyderex.ide.model.IUserServices;
import com.cyderex.ide.model.IVRule;
import com.cyderex.ide.ui.commands.ReconnectAssociationSourceCommand;
import com.cyderex.ide.ui.commands.ReconnectAssociationTargetCommand;
import com.cyderex.ide.ui.commands.ReconnectGeneralizationTargetCommand;
import com.cyderex.ide.ui.editpolicies.DomainClassFlowLayout;
import com.cyderex.ide.ui.editpolicies.DomainModelXYLayoutEditPolicy;
import com.cyderex.ide.ui.editpolicies.WebMLGraphicalNodeEditPolicy;
import com.cyderex.ide.ui.figures.AssociationFigure;
import com.cyderex.ide.ui.figures.AttributeFigure;
import com.cyderex.ide.ui.figures.DomainClassFigure;
import com.cyderex.ide.ui.figures.DomainModelFigure;
import com.cyderex.ide.ui.figures.GeneralizationFigure;
import com.cyderex.ide.ui.figures.PackageFigure;
import com.cyderex.ide.ui.viewers.DefaultWebMLGraphNodePresentation;
import com.cyderex.ide.ui.viewers.WebMLTreePresentation;
import com.cyderex.ide.ui.viewers.WebMLXYGraphNodePresentation;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.ReconnectRequest;

/**
 * Holds only static state. Its nested configs are private, so other code reaches them only through
 * the three public maps filled below.
 */
public final class DomainModelEditorConfigs {

	/**
	 * Maps a model interface to the config that renders it as a node on the graph canvas. Only the
	 * domain model, package, domain class and attribute types are keys, so any other element type
	 * finds no graph node config here.
	 */
	public static final Map<Class<? extends IMFElement>, IMFGraphNodeConfig> GRAPH_NODE_CONFIGS;
	/**
	 * Maps the two edge-like model types, associations and generalizations, to the configs that
	 * draw them as connections between domain class nodes.
	 */
	public static final Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> CONNECTION_CONFIGS;
	/**
	 * Maps a model interface to the config for its outline-tree node. The wildcard lets each entry
	 * be typed on its own element interface while sharing one map.
	 */
	public static final Map<Class<? extends IMFElement>, IMFTreeNodeConfig<? extends IMFElement>> TREE_NODE_CONFIGS;

	static {
		// Each registry is filled in a local mutable map and published only at the end of this
		// block. Each config is created exactly once here, so one instance per key is shared by
		// every lookup and should not hold per-element state.
		Map<Class<? extends IMFElement>, IMFGraphNodeConfig> graphNodeMap = Maps
				.newHashMap();
		// The domain model, package, domain class and attribute keys also appear in the tree map,
		// each with a separate config class. Graph and tree behaviour for the same type are
		// therefore set independently, and changing one does not change the other.
		graphNodeMap.put(IDomainModel.class, new DomainModelGraphNodeConfig());
		graphNodeMap.put(IPackage.class, new PackageGraphNodeConfig());
		graphNodeMap.put(IDomainClass.class, new DomainClassGraphNodeConfig());
		graphNodeMap.put(IAttribute.class, new AttributeGraphNodeConfig());

		Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> connMap = Maps
				.newHashMap();
		// Association is drawn as a connection here but also listed in the tree map, where it
		// becomes an ordinary tree node with role and property children.
		connMap.put(IAssociation.class, new AssociationConnectionConfig());
		connMap.put(IGeneralization.class, new GeneralizationConnectionConfig());

		Map<Class<? extends IMFElement>, IMFTreeNodeConfig<? extends IMFElement>> treeNodeMap = Maps
				.newHashMap();
		// Insertion order is irrelevant in a hash map, but a second put for the same key would
		// silently replace the first. Each interface is therefore put exactly once.
		treeNodeMap.put(IDomainModel.class, new DomainModelTreeNodeConfig());
		treeNodeMap.put(IDataServices.class, new DataServicesTreeNodeConfig());
		treeNodeMap.put(IServiceClass.class, new ServiceClassTreeNodeConfig());
		treeNodeMap.put(IServiceRole.class, new ServiceRoleTreeNodeConfig());
		treeNodeMap
				.put(IServiceMethod.class, new ServiceMethodTreeNodeConfig());
		treeNodeMap.put(IDataServiceRestriction.class,
				new DataServiceRestrictionTreeNodeConfig());
		treeNodeMap
				.put(IAttributesRestrictionCondition.class,
						new AttributesRestrictionConditionTreeNodeConfig());
		treeNodeMap
				.put(IUserAssociationRoleRestrictionCondition.class,
						new UserAssociationRoleRestrictionConditionTreeNodeConfig());
		treeNodeMap.put(IUserServices.class, new UserServicesTreeNodeConfig());
		treeNodeMap.put(IUserServiceOperation.class,
				new UserServiceOperationTreeNodeConfig());
		treeNodeMap.put(IPackage.class, new PackageTreeNodeConfig());
		treeNodeMap.put(IDatabase.class, new DatabaseTreeNodeConfig());
		treeNodeMap.put(ISubType.class, new SubTypeTreeNodeConfig());
		treeNodeMap.put(IDBMetaData.class, new DBMetaDataTreeNodeConfig());
		treeNodeMap.put(ITable.class, new TableTreeNodeConfig());
		treeNodeMap.put(IStoredProcedure.class,
				new StoredProcedureTreeNodeConfig());
		treeNodeMap.put(IColumn.class, new ColumnTreeNodeConfig());
		treeNodeMap.put(IIndex.class, new IndexTreeNodeConfig());
		treeNodeMap.put(IDBError.class, new DBErrorTreeNodeConfig());
		treeNodeMap.put(IVRule.class, new VRuleTreeNodeConfig());
		treeNodeMap.put(ISubVRule.class, new SubVRuleTreeNodeConfig());
		treeNodeMap.put(IDomainClass.class, new DomainClassTreeNodeConfig());
		treeNodeMap.put(IAssociation.class, new AssociationTreeNodeConfig());
		treeNodeMap.put(IAssociationRole1.class,
				new AssociationRole1TreeNodeConfig());
		treeNodeMap.put(IAssociationRole2.class,
				new AssociationRole2TreeNodeConfig());
		treeNodeMap.put(IAttribute.class, new AttributeTreeNodeConfig());
		treeNodeMap.put(IProperty.class, new PropertyTreeNodeConfig());

		// The local maps go out of scope after this block and are reachable only through the
		// unmodifiable views, so the registry contents are fixed once class initialization
		// finishes.
		GRAPH_NODE_CONFIGS = Collections.unmodifiableMap(graphNodeMap);
		CONNECTION_CONFIGS = Collections.unmodifiableMap(connMap);
		TREE_NODE_CONFIGS = Collections.unmodifiableMap(treeNodeMap);
	}

	/**
	 * Node config for the root canvas of the graph view. It uses the XY presentation and exposes
	 * packages and domain classes as the diagram's top-level nodes.
	 */
	private static final class DomainModelGraphNodeConfig extends
			AbstractMFGraphNodeConfig {
		public DomainModelGraphNodeConfig() {
			super(new WebMLXYGraphNodePresentation());
		}

		@Override
		public final List<?> doGetModelChildren(IMFElement modelElem,
				IModelChildrenBuilderContext context) {
			IDomainModel domainModel = (IDomainModel) modelElem;
			// The base result is copied into a fresh list, which leaves the base class's list
			// untouched and gives a mutable list to append to.
			List<?> children = Lists.newArrayList(super.doGetModelChildren(
					modelElem, context));
			// Packages are appended before classes. For example, a model with two packages and
			// three classes yields the base children, then the two packages, then the three
			// classes.
			appendToList(children, domainModel.getPackageList());
			appendToList(children, domainModel.getDomainClassList());
			return children;
		}

		public final IMFFigure createFigure(IMFElement modelElem,
				IMFFigureBuilderContext context) {
			return new DomainModelFigure();
		}

		/**
		 * Every graph node config in this file returns this same node edit policy type, a new
		 * instance on each call.
		 */
		public final EditPolicy createGraphicalNodeEditPolicy() {
			return new WebMLGraphicalNodeEditPolicy();
		}

		/**
		 * Reads GRAPH_NODE_CONFIGS when the policy is created, not when this config is
		 * constructed. Called after class initialization, the field is already set, and the layout
		 * policy resolves child configs through the same registry.
		 */
		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new DomainModelXYLayoutEditPolicy(GRAPH_NODE_CONFIGS);
		}
	}

	/**
	 * Graph config for a package. It mirrors the root config: XY presentation, nested packages and
	 * classes as children, and the same layout policy. It adds a direct-edit handler so a package
	 * can be renamed on the canvas.
	 */
	private static final class PackageGraphNodeConfig extends
			AbstractMFGraphNodeConfig {
		public PackageGraphNodeConfig() {
			super(new WebMLXYGraphNodePresentation());
		}

		@Override
		public final List<?> doGetModelChildren(IMFElement modelElem,
				IModelChildrenBuilderContext context) {
			IPackage pkg = (IPackage) modelElem;
			List<?> children = Lists.newArrayList(super.doGetModelChildren(
					modelElem, context));
			// Nested packages come first, so a package inside a package is laid out as a child
			// node of its parent rather than of the root.
			appendToList(children, pkg.getPackageList());
			appendToList(children, pkg.getDomainClassList());
			return children;
		}

		public final IMFFigure createFigure(IMFElement modelElem,
				IMFFigureBuilderContext context) {
			return new PackageFigure();
		}

		/**
		 * A new handler is created on every call, so no edit state carries over between edits.
		 */
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new PackageDirectEditHandler();
		}

		public final EditPolicy createGraphicalNodeEditPolicy() {
			return new WebMLGraphicalNodeEditPolicy();
		}

		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new DomainModelXYLayoutEditPolicy(GRAPH_NODE_CONFIGS);
		}
	}

	/**
	 * Graph config for a domain class. It is the only graph node config here that contributes
	 * connections: its attributes become child nodes, while associations and generalizations are
	 * attached as edges.
	 */
	private static final class DomainClassGraphNodeConfig extends
			AbstractMFGraphNodeConfig {
		public DomainClassGraphNodeConfig() {
			super(new WebMLXYGraphNodePresentation());
		}

		@Override
		public final List<?> doGetModelChildren(IMFElement modelElem,
				IModelChildrenBuilderContext context) {
			IDomainClass domainClass = (IDomainClass) modelElem;
			List<?> children = Lists.newArrayList(super.doGetModelChildren(
					modelElem, context));
			// Uses the graph-specific attribute list, not the full attribute list that the tree
			// config shows. The two views can therefore list different attributes for the same
			// class.
			appendToList(children, domainClass.getGraphAttributeList());
			return children;
		}

		@Override
		public final List<?> getModelSourceConnections(IMFElement modelElem) {
			IDomainClass domainClass = (IDomainClass) modelElem;
			// Source connections are the outgoing associations followed by the class's own
			// generalization, a single value appended with the same helper. For example, two
			// outgoing associations plus one generalization give the base entries followed by
			// three more.
			List<?> conns = Lists.newArrayList(super
					.getModelSourceConnections(modelElem));
			appendToList(conns, domainClass.getOutgoingAssociationList());
			appendToList(conns, domainClass.getGeneralization());
			return conns;
		}

		@Override
		public final List<?> getModelTargetConnections(IMFElement modelElem) {
			IDomainClass domainClass = (IDomainClass) modelElem;
			List<?> conns = Lists.newArrayList(super
					.getModelTargetConnections(modelElem));
			// Target connections are incoming associations and incoming generalizations. An
			// association or generalization should therefore appear as a source on one class and
			// as a target on another, and the connection configs rely on that pairing.
			appendToList(conns, domainClass.getIncomingAssociationList());
			appendToList(conns, domainClass.getIncomingGeneralizationList());
			return conns;
		}

		public final IMFFigure createFigure(IMFElement modelElem,
				IMFFigureBuilderContext context) {
			return new DomainClassFigure();
		}

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new DomainClassDirectEditHandler();
		}

		public final EditPolicy createGraphicalNodeEditPolicy() {
			return new WebMLGraphicalNodeEditPolicy();
		}

		/**
		 * Unlike the root and package configs, this layout policy is built without the registry. A
		 * class's children, its attributes, are placed by this layout rather than by the XY
		 * policy.
		 */
		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new DomainClassFlowLayout();
		}
	}

	/**
	 * Graph config for an attribute shown inside a class node. It does not override
	 * doGetModelChildren, so an attribute node has only whatever children the base class supplies.
	 */
	private static final class AttributeGraphNodeConfig extends
			AbstractMFGraphNodeConfig {
		public AttributeGraphNodeConfig() {
			// This is the only graph node config using the default presentation instead of the XY
			// one, matching its placement by the parent class's flow layout.
			super(new DefaultWebMLGraphNodePresentation());
		}

		public final IMFFigure createFigure(IMFElement modelElem,
				IMFFigureBuilderContext context) {
			return new AttributeFigure();
		}

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new AttributeDirectEditHandler();
		}

		public final EditPolicy createGraphicalNodeEditPolicy() {
			return new WebMLGraphicalNodeEditPolicy();
		}

		public MFLayoutEditPolicy createLayoutEditPolicy() {
			// The default layout policy is used because attributes host no further graph children
			// from this config.
			return new DefaultLayoutEditPolicy();
		}
	}

	/**
	 * Connection config for an association. Both ends can be reconnected, each through its own
	 * association-specific command.
	 */
	private static final class AssociationConnectionConfig extends
			AbstractMFGraphConnectionConfig {
		public AssociationConnectionConfig() {
			// The generalization config passes the same two constructor arguments, so both
			// connection kinds share this base setup.
			super("gr:bendpoints", true);
		}

		public final IMFFigure createFigure() {
			return new AssociationFigure();
		}

		/**
		 * Double-clicking an association runs the empty handler, a fresh one per call, so the
		 * gesture has no association-specific effect here.
		 */
		public final IMFDoubleClickHandler.IMFGraphConnectionDoubleClickHandler getDoubleClickHandler() {
			return new EmptyGraphConnectionDoubleClickHandler();
		}

		public final Command getReconnectSourceCommand(
				ReconnectRequest request) {
			// Moving the source end wraps the GEF reconnect request in an association command. The
			// request carries the new source edit part.
			return new ReconnectAssociationSourceCommand(request);
		}

		public final Command getReconnectTargetCommand(
				ReconnectRequest request) {
			// The target end has a separate command, so the two ends can update different sides of
			// the association.
			return new ReconnectAssociationTargetCommand(request);
		}

	}

	/**
	 * Connection config for a generalization. It overrides only target reconnection, so moving the
	 * source end falls back to whatever the base class provides.
	 */
	private static final class GeneralizationConnectionConfig extends
			AbstractMFGraphConnectionConfig {
		public GeneralizationConnectionConfig() {
			super("gr:bendpoints", true);
		}

		public final IMFFigure createFigure() {
			return new GeneralizationFigure();
		}

		public final IMFDoubleClickHandler.IMFGraphConnectionDoubleClickHandler getDoubleClickHandler() {
			return new EmptyGraphConnectionDoubleClickHandler();
		}

		public final Command getReconnectTargetCommand(
				ReconnectRequest request) {
			// Retargeting a generalization is handled by its own command, built from the GEF
			// reconnect request.
			return new ReconnectGeneralizationTargetCommand(request);
		}

	}

	/*
	 * ****************************************************************************
	 * TREE CONFIG
	 * ****************************************************************************
	 */

	private static final class DomainModelTreeNodeConfig extends
			AbstractMFTreeNodeConfig<IDomainModel> {
		/**
		 * Tree configs all pass this same argument to the base constructor and return the shared
		 * WebMLTreePresentation instance. They differ in the children they append and in their
		 * handlers.
		 */
		public DomainModelTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			// A single shared presentation instance serves every tree config, so it must not hold
			// per-node state.
			return WebMLTreePresentation.INSTANCE;
		}

		@Override
		protected void fillModelChildren(
				ModelChildrenInfo<IDomainModel> modelChildrenInfo) {
			// The base children are filled first and the element's own lists are appended after
			// them, which fixes the order of nodes in the tree.
			super.fillModelChildren(modelChildrenInfo);
			IDomainModel element = modelChildrenInfo.getModelElement();
			List<Object> children = modelChildrenInfo.getChildren();
			appendToList(children, element.getPackageList());
			appendToList(children, element.getDomainClassList());
			// Unlike the graph view, the tree lists associations directly under the model, after
			// packages and classes, followed by databases, subtypes and properties.
			appendToList(children, element.getAssociationSet());
			appendToList(children, element.getDatabaseList());
			appendToList(children, element.getSubTypeList());
			appendToList(children, element.getPropertyList());
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			// The container policy receives the tree registry so that children dropped or moved
			// under this node are handled by their own configs. Tree configs all build their
			// policy this way.
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
	}

	/**
	 * Tree config for the data services node. Its children are service classes, and it adds a
	 * double-click handler.
	 */
	private static final class DataServicesTreeNodeConfig extends
			AbstractMFTreeNodeConfig<IDataServices> {
		public DataServicesTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		@Override
		protected void fillModelChildren(
				ModelChildrenInfo<IDataServices> modelChildrenInfo) {
			super.fillModelChildren(modelChildrenInfo);
			IDataServices element = modelChildrenInfo.getModelElement();
			List<Object> children = modelChildrenInfo.getChildren();
			appendToList(children, element.getServiceClassList());
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		public final IMFDoubleClickHandler.IMFTreeNodeDoubleClickHandler getDoubleClickHandler() {
			// A new double-click handler is returned on each call.
			return new DataServicesDoubleClickHandler();
		}
	}

	/**
	 * Tree config for a service class. Its children are service roles, and it has its own
	 * double-click handler.
	 */
	private static final class ServiceClassTreeNodeConfig extends
			AbstractMFTreeNodeConfig<IServiceClass> {
		public ServiceClassTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		@Override
		protected void fillModelChildren(
				ModelChildrenInfo<IServiceClass> modelChildrenInfo) {
			super.fillModelChildren(modelChildrenInfo);
			IServiceClass element = modelChildrenInfo.getModelElement();
			List<Object> children = modelChildrenInfo.getChildren();
			appendToList(children, element.getServiceRoleList());
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		public final IMFDoubleClickHandler.IMFTreeNodeDoubleClickHandler getDoubleClickHandler() {
			return new ServiceClassDoubleClickHandler();
		}
	}

	/**
	 * Tree config for a service role. It lists its service methods and then its data service
	 * restriction.
	 */
	private static final class ServiceRoleTreeNodeConfig extends
			AbstractMFTreeNodeConfig<IServiceRole> {
		public ServiceRoleTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		@Override
		protected void fillModelChildren(
				ModelChildrenInfo<IServiceRole> modelChildrenInfo) {
			super.fillModelChildren(modelChildrenInfo);
			IServiceRole element = modelChildrenInfo.getModelElement();
			List<Object> children = modelChildrenInfo.getChildren();
			appendToList(children, element.getServiceMethodList());
			// The restriction is appended after the methods. A role-level restriction therefore
			// follows all method nodes, which may carry restrictions of their own.
			appendToList(children, element.getDataServiceRestriction());
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
	}

	/**
	 * Tree config for a service method. Its only extra child is the method's data service
	 * restriction.
	 */
	private static final class ServiceMethodTreeNodeConfig extends
			AbstractMFTreeNodeConfig<IServiceMethod> {
		public ServiceMethodTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		@Override
		protected void fillModelChildren(
				ModelChildrenInfo<IServiceMethod> modelChildrenInfo) {
			super.fillModelChildren(modelChildrenInfo);
			IServiceMethod element = modelChildrenInfo.getModelElement();
			List<Object> children = modelChildrenInfo.getChildren();
			appendToList(children, element.getDataServiceRestriction());
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
	}

	/**
	 * Tree config for a data service restriction. Its children are its restriction conditions.
	 */
	private static final class DataServiceRestrictionTreeNodeConfig extends
			AbstractMFTreeNodeConfig<IDataServiceRestriction> {
		public DataServiceRestrictionTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		@Override
		protected void fillModelChildren(
				ModelChildrenInfo<IDataServiceRestriction> modelChildrenInfo) {
			super.fillModelChildren(modelChildrenInfo);
			IDataServiceRestriction element = modelChildrenInfo
					.getModelElement();
			List<Object> children = modelChildrenInfo.getChildren();
			// The conditions list can hold both condition kinds registered in the tree map, and
			// each kind is looked up to its own config.
			appendToList(children, element.getRestrictionConditions());
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
	}

	/**
	 * Leaf tree config for an attributes restriction condition. It has no fillModelChildren
	 * override and can be renamed through the generic name direct-edit handler.
	 */
	private static final class AttributesRestrictionConditionTreeNodeConfig
			extends
			AbstractMFTreeNodeConfig<IAttributesRestrictionCondition> {
		public AttributesRestrictionConditionTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	/**
	 * Leaf tree config for a user association role restriction condition. It behaves like the
	 * attributes condition config: no extra children and name-based direct edit.
	 */
	private static final class UserAssociationRoleRestrictionConditionTreeNodeConfig
			extends
			AbstractMFTreeNodeConfig<IUserAssociationRoleRestrictionCondition> {
		public UserAssociationRoleRestrictionConditionTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	/**
	 * Tree config for the user services node. Its children are user service operations, and it
	 * adds a double-click handler.
	 */
	private static final class UserServicesTreeNodeConfig extends
			AbstractMFTreeNodeConfig<IUserServices> {
		public UserServicesTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		@Override
		protected void fillModelChildren(
				ModelChildrenInfo<IUserServices> modelChildrenInfo) {
			super.fillModelChildren(modelChildrenInfo);
			IUserServices element = modelChildrenInfo.getModelElement();
			List<Object> children = modelChildrenInfo.getChildren();
			appendToList(children, element.getUserServiceOperationList());
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		public final IMFDoubleClickHandler.IMFTreeNodeDoubleClickHandler getDoubleClickHandler() {
			return new UserServicesDoubleClickHandler();
		}
	}

	/**
	 * Leaf tree config for a user service operation. It has no extra children and no direct-edit
	 * override.
	 */
	private static final class UserServiceOperationTreeNodeConfig extends
			AbstractMFTreeNodeConfig<IUserServiceOperation> {
		public UserServiceOperationTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
	}

	/**
	 * Tree config for a package. It lists nested packages, then classes, then properties, and
	 * supports package-specific direct edit as in the graph view.
	 */
	private static final class PackageTreeNodeConfig extends
			AbstractMFTreeNodeConfig<IPackage> {
		public PackageTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		@Override
		protected void fillModelChildren(
				ModelChildrenInfo<IPackage> modelChildrenInfo) {
			super.fillModelChildren(modelChildrenInfo);
			IPackage element = modelChildrenInfo.getModelElement();
			List<Object> children = modelChildrenInfo.getChildren();
			appendToList(children, element.getPackageList());
			appendToList(children, element.getDomainClassList());
			// Properties come after the structural children. The same ordering, properties last,
			// is used by every tree config that lists them.
			appendToList(children, element.getPropertyList());
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new PackageDirectEditHandler();
		}
	}

	/**
	 * Tree config for a database. It lists its metadata, then its error entry, then its
	 * properties, and supports database-specific direct edit.
	 */
	private static final class DatabaseTreeNodeConfig extends
			AbstractMFTreeNodeConfig<IDatabase> {
		public DatabaseTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		@Override
		protected void fillModelChildren(
				ModelChildrenInfo<IDatabase> modelChildrenInfo) {
			super.fillModelChildren(modelChildrenInfo);
			IDatabase element = modelChildrenInfo.getModelElement();
			List<Object> children = modelChildrenInfo.getChildren();
			// Metadata and error are single values appended with the same helper used for lists.
			appendToList(children, element.getDBMetaData());
			appendToList(children, element.getDBError());
			appendToList(children, element.getPropertyList());
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new DatabaseDirectEditHandler();
		}
	}

	/**
	 * Tree config for a subtype. It shows only its properties and is renamed through the generic
	 * name handler.
	 */
	private static final class SubTypeTreeNodeConfig extends
			AbstractMFTreeNodeConfig<ISubType> {
		public SubTypeTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		@Override
		protected void fillModelChildren(
				ModelChildrenInfo<ISubType> modelChildrenInfo) {
			super.fillModelChildren(modelChildrenInfo);
			ISubType element = modelChildrenInfo.getModelElement();
			List<Object> children = modelChildrenInfo.getChildren();
			appendToList(children, element.getPropertyList());
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	/**
	 * Tree config for database metadata. It lists tables first and stored procedures after them.
	 */
	private static final class DBMetaDataTreeNodeConfig extends
			AbstractMFTreeNodeConfig<IDBMetaData> {
		public DBMetaDataTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		@Override
		protected void fillModelChildren(
				ModelChildrenInfo<IDBMetaData> modelChildrenInfo) {
			super.fillModelChildren(modelChildrenInfo);
			IDBMetaData element = modelChildrenInfo.getModelElement();
			List<Object> children = modelChildrenInfo.getChildren();
			appendToList(children, element.getTableList());
			appendToList(children, element.getStoredProcedureList());
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
	}

	/**
	 * Tree config for a table. It lists columns and then indexes.
	 */
	private static final class TableTreeNodeConfig extends
			AbstractMFTreeNodeConfig<ITable> {
		public TableTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		@Override
		protected void fillModelChildren(
				ModelChildrenInfo<ITable> modelChildrenInfo) {
			super.fillModelChildren(modelChildrenInfo);
			ITable element = modelChildrenInfo.getModelElement();
			List<Object> children = modelChildrenInfo.getChildren();
			appendToList(children, element.getColumnList());
			appendToList(children, element.getIndexList());
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
	}

	/**
	 * Leaf tree config for a stored procedure. It has no extra children and no direct-edit
	 * override.
	 */
	private static final class StoredProcedureTreeNodeConfig extends
			AbstractMFTreeNodeConfig<IStoredProcedure> {
		public StoredProcedureTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
	}

	/**
	 * Leaf tree config for a column. It has no extra children and no direct-edit override.
	 */
	private static final class ColumnTreeNodeConfig extends
			AbstractMFTreeNodeConfig<IColumn> {
		public ColumnTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
	}

	/**
	 * Leaf tree config for an index. It has no extra children and no direct-edit override.
	 */
	private static final class IndexTreeNodeConfig extends
			AbstractMFTreeNodeConfig<IIndex> {
		public IndexTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
	}

	/**
	 * Leaf tree config for a database error entry. It has no extra children and no direct-edit
	 * override.
	 */
	private static final class DBErrorTreeNodeConfig extends
			AbstractMFTreeNodeConfig<IDBError> {
		public DBErrorTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
	}

	/**
	 * Tree config for a validation rule. Its children are its sub-rules, and it is renamed through
	 * the name handler.
	 */
	private static final class VRuleTreeNodeConfig extends
			AbstractMFTreeNodeConfig<IVRule> {
		public VRuleTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		@Override
		protected void fillModelChildren(
				ModelChildrenInfo<IVRule> modelChildrenInfo) {
			super.fillModelChildren(modelChildrenInfo);
			IVRule element = modelChildrenInfo.getModelElement();
			List<Object> children = modelChildrenInfo.getChildren();
			appendToList(children, element.getSubVRuleList());
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	/**
	 * Tree config for a sub-rule. Its children come from its own sub-rule list, so this single
	 * config serves every nesting level below a rule.
	 */
	private static final class SubVRuleTreeNodeConfig extends
			AbstractMFTreeNodeConfig<ISubVRule> {
		public SubVRuleTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		@Override
		protected void fillModelChildren(
				ModelChildrenInfo<ISubVRule> modelChildrenInfo) {
			super.fillModelChildren(modelChildrenInfo);
			ISubVRule element = modelChildrenInfo.getModelElement();
			List<Object> children = modelChildrenInfo.getChildren();
			appendToList(children, element.getSubVRuleList());
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			// Unlike the parent rule, a sub-rule has its own direct-edit handler rather than the
			// generic name handler.
			return new SubVRuleDirectEditHandler();
		}
	}

	/**
	 * Tree config for a domain class. It lists the full attribute list, then validation rules,
	 * then properties, and uses the same direct-edit handler as the graph view.
	 */
	private static final class DomainClassTreeNodeConfig extends
			AbstractMFTreeNodeConfig<IDomainClass> {
		public DomainClassTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		@Override
		protected void fillModelChildren(
				ModelChildrenInfo<IDomainClass> modelChildrenInfo) {
			super.fillModelChildren(modelChildrenInfo);
			IDomainClass element = modelChildrenInfo.getModelElement();
			List<Object> children = modelChildrenInfo.getChildren();
			// This is the full attribute list, not the graph attribute list used on the canvas, so
			// the tree can show attributes that the diagram omits.
			appendToList(children, element.getAttributeList());
			appendToList(children, element.getVRuleList());
			appendToList(children, element.getPropertyList());
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new DomainClassDirectEditHandler();
		}
	}

	/**
	 * Tree config for an association. It lists both roles and then its properties, and has its own
	 * direct-edit handler.
	 */
	private static final class AssociationTreeNodeConfig extends
			AbstractMFTreeNodeConfig<IAssociation> {
		public AssociationTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		@Override
		protected void fillModelChildren(
				ModelChildrenInfo<IAssociation> modelChildrenInfo) {
			super.fillModelChildren(modelChildrenInfo);
			IAssociation element = modelChildrenInfo.getModelElement();
			List<Object> children = modelChildrenInfo.getChildren();
			// Role 1 is appended before role 2, so the tree always shows the roles in that order.
			appendToList(children, element.getAssociationRole1());
			appendToList(children, element.getAssociationRole2());
			appendToList(children, element.getPropertyList());
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new AssociationDirectEditHandler();
		}
	}

	/**
	 * Tree config for the first association role. Its children are properties, and it shares its
	 * direct-edit handler type with the second role's config.
	 */
	private static final class AssociationRole1TreeNodeConfig extends
			AbstractMFTreeNodeConfig<IAssociationRole1> {
		public AssociationRole1TreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		@Override
		protected void fillModelChildren(
				ModelChildrenInfo<IAssociationRole1> modelChildrenInfo) {
			super.fillModelChildren(modelChildrenInfo);
			IAssociationRole1 element = modelChildrenInfo.getModelElement();
			List<Object> children = modelChildrenInfo.getChildren();
			appendToList(children, element.getPropertyList());
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new AssociationRoleDirectEditHandler();
		}
	}

	/**
	 * Tree config for the second association role. It is identical in behaviour to the first
	 * role's config, but is keyed by a separate interface.
	 */
	private static final class AssociationRole2TreeNodeConfig extends
			AbstractMFTreeNodeConfig<IAssociationRole2> {
		public AssociationRole2TreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		@Override
		protected void fillModelChildren(
				ModelChildrenInfo<IAssociationRole2> modelChildrenInfo) {
			super.fillModelChildren(modelChildrenInfo);
			IAssociationRole2 element = modelChildrenInfo.getModelElement();
			List<Object> children = modelChildrenInfo.getChildren();
			appendToList(children, element.getPropertyList());
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new AssociationRoleDirectEditHandler();
		}
	}

	/**
	 * Tree config for an attribute. It lists the attribute's validation rules, then its
	 * properties, and uses the attribute direct-edit handler shared with the graph view.
	 */
	private static final class AttributeTreeNodeConfig extends
			AbstractMFTreeNodeConfig<IAttribute> {
		public AttributeTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		@Override
		protected void fillModelChildren(
				ModelChildrenInfo<IAttribute> modelChildrenInfo) {
			super.fillModelChildren(modelChildrenInfo);
			IAttribute element = modelChildrenInfo.getModelElement();
			List<Object> children = modelChildrenInfo.getChildren();
			appendToList(children, element.getVRuleList());
			appendToList(children, element.getPropertyList());
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new AttributeDirectEditHandler();
		}
	}

	/**
	 * Leaf tree config for a property. Properties can appear under many of the nodes above, and
	 * each is renamed through the generic name handler.
	 */
	private static final class PropertyTreeNodeConfig extends
			AbstractMFTreeNodeConfig<IProperty> {
		public PropertyTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

}
