/*
 * Gives every element of the "webml" model a shared base that hands the dom4j Element and model id
 * to MFElement and adds common services on top. Class initialization fills one static map from
 * public element interfaces to clipboard handler instances, passes that same map into every
 * handler it builds, and then registers it with MFRegistry under "webml". An instance picks its
 * handler by looking up its public type in the map, and falls back to one default handler when the
 * lookup misses. All instances also share one XPath cache map. A few helpers navigate to the root
 * project, to the nearest ancestor that is not a bag, and to the elements selected by the names
 * Property and Comment.
 */
package com.cyderex.ide.internal.model;

import com.google.common.collect.Maps;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IBag;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.core.operations.AbstractPageClipboardHandler;
import com.cyderex.ide.core.operations.ActionClipboardHandler;
import com.cyderex.ide.core.operations.ActionDefinitionClipboardHandler;
import com.cyderex.ide.core.operations.ActionFlowClipboardHandler;
import com.cyderex.ide.core.operations.ActionPortDefinitionClipboardHandler;
import com.cyderex.ide.core.operations.AlternativeClipboardHandler;
import com.cyderex.ide.core.operations.AppViewClipboardHandler;
import com.cyderex.ide.core.operations.AreaClipboardHandler;
import com.cyderex.ide.core.operations.AssociationClipboardHandler;
import com.cyderex.ide.core.operations.AssociationRoleClipboardHandler;
import com.cyderex.ide.core.operations.AttributeClipboardHandler;
import com.cyderex.ide.core.operations.AttributesRestrictionConditionClipboardHandler;
import com.cyderex.ide.core.operations.BPMResourceClipboardHandler;
import com.cyderex.ide.core.operations.BPMResourcesClipboardHandler;
import com.cyderex.ide.core.operations.BackEventClipboardHandler;
import com.cyderex.ide.core.operations.BundleKeyClipboardHandler;
import com.cyderex.ide.core.operations.CellClipboardHandler;
import com.cyderex.ide.core.operations.CommentClipboardHandler;
import com.cyderex.ide.core.operations.ComponentComputationClipboardHandler;
import com.cyderex.ide.core.operations.ComponentConfigurationClipboardHandler;
import com.cyderex.ide.core.operations.ConditionExpressionClipboardHandler;
import com.cyderex.ide.core.operations.ConditionalAttributeLayoutClipboardHandler;
import com.cyderex.ide.core.operations.ConditionalEventLayoutClipboardHandler;
import com.cyderex.ide.core.operations.ConditionalFieldLayoutClipboardHandler;
import com.cyderex.ide.core.operations.ConditionalVisibilityClipboardHandler;
import com.cyderex.ide.core.operations.ContentModuleDefinitionClipboardHandler;
import com.cyderex.ide.core.operations.ContextParameterClipboardHandler;
import com.cyderex.ide.core.operations.CookieStorageProviderClipboardHandler;
import com.cyderex.ide.core.operations.CustomLinkPropagationsClipboardHandler;
import com.cyderex.ide.core.operations.CustomLocationClipboardHandler;
import com.cyderex.ide.core.operations.DataFlowClipboardHandler;
import com.cyderex.ide.core.operations.DataServiceRestrictionClipboardHandler;
import com.cyderex.ide.core.operations.DataServicesClipboardHandler;
import com.cyderex.ide.core.operations.DatabaseClipboardHandler;
import com.cyderex.ide.core.operations.DefaultWebMLElementClipboardHandler;
import com.cyderex.ide.core.operations.DefinitionsBagClipboardHandler;
import com.cyderex.ide.core.operations.DomainClassClipboardHandler;
import com.cyderex.ide.core.operations.DomainModelClipboardHandler;
import com.cyderex.ide.core.operations.EmptyClipboardHandler;
import com.cyderex.ide.core.operations.ErrorEventClipboardHandler;
import com.cyderex.ide.core.operations.EventsClipboardHandler;
import com.cyderex.ide.core.operations.GeneralizationClipboardHandler;
import com.cyderex.ide.core.operations.GenericSystemEventClipboardHandler;
import com.cyderex.ide.core.operations.GridClipboardHandler;
import com.cyderex.ide.core.operations.HybridModuleDefinitionClipboardHandler;
import com.cyderex.ide.core.operations.InputPortClipboardHandler;
import com.cyderex.ide.core.operations.InputPortDefinitionClipboardHandler;
import com.cyderex.ide.core.operations.JobClipboardHandler;
import com.cyderex.ide.core.operations.JoinColumnClipboardHandler;
import com.cyderex.ide.core.operations.JumpBackEventParameterClipboardHandler;
import com.cyderex.ide.core.operations.JumpEventClipboardHandler;
import com.cyderex.ide.core.operations.LandingEventClipboardHandler;
import com.cyderex.ide.core.operations.LandingEventParameterClipboardHandler;
import com.cyderex.ide.core.operations.LayoutAttributeClipboardHandler;
import com.cyderex.ide.core.operations.LayoutComponentClipboardHandler;
import com.cyderex.ide.core.operations.LayoutEventClipboardHandler;
import com.cyderex.ide.core.operations.LayoutFieldClipboardHandler;
import com.cyderex.ide.core.operations.LayoutFragmentClipboardHandler;
import com.cyderex.ide.core.operations.LayoutModuleClipboardHandler;
import com.cyderex.ide.core.operations.LayoutParameterClipboardHandler;
import com.cyderex.ide.core.operations.LayoutSubPageClipboardHandler;
import com.cyderex.ide.core.operations.LayoutViewerClipboardHandler;
import com.cyderex.ide.core.operations.LinkSequenceClipboardHandler;
import com.cyderex.ide.core.operations.LinkedResourceClipboardHandler;
import com.cyderex.ide.core.operations.LocaleClipboardHandler;
import com.cyderex.ide.core.operations.MasterContainerClipboardHandler;
import com.cyderex.ide.core.operations.ModuleClipboardHandler;
import com.cyderex.ide.core.operations.ModuleMappingClipboardHandler;
import com.cyderex.ide.core.operations.ModulePackageClipboardHandler;
import com.cyderex.ide.core.operations.ModuleViewClipboardHandler;
import com.cyderex.ide.core.operations.NavigationFlowClipboardHandler;
import com.cyderex.ide.core.operations.OnLoadEventClipboardHandler;
import com.cyderex.ide.core.operations.OnSelectEventClipboardHandler;
import com.cyderex.ide.core.operations.OnSubmitEventClipboardHandler;
import com.cyderex.ide.core.operations.OperationClipboardHandler;
import com.cyderex.ide.core.operations.OperationsClipboardHandler;
import com.cyderex.ide.core.operations.OutputPortClipboardHandler;
import com.cyderex.ide.core.operations.OutputPortDefinitionClipboardHandler;
import com.cyderex.ide.core.operations.PackageClipboardHandler;
import com.cyderex.ide.core.operations.PageClipboardHandler;
import com.cyderex.ide.core.operations.ParameterBindingClipboardHandler;
import com.cyderex.ide.core.operations.ParameterDeclarationClipboardHandler;
import com.cyderex.ide.core.operations.ParameterDeclarationsClipboardHandler;
import com.cyderex.ide.core.operations.PatternConfigurationClipboardHandler;
import com.cyderex.ide.core.operations.PluginEventClipboardHandler;
import com.cyderex.ide.core.operations.PortDefinitionParameterClipboardHandler;
import com.cyderex.ide.core.operations.PropertyClipboardHandler;
import com.cyderex.ide.core.operations.ReferencedProjectClipboardHandler;
import com.cyderex.ide.core.operations.RoleClipboardHandler;
import com.cyderex.ide.core.operations.RolesClipboardHandler;
import com.cyderex.ide.core.operations.RowClipboardHandler;
import com.cyderex.ide.core.operations.RunningProfileClipboardHandler;
import com.cyderex.ide.core.operations.RunningProfilesClipboardHandler;
import com.cyderex.ide.core.operations.SMTPServerClipboardHandler;
import com.cyderex.ide.core.operations.ScreenClipboardHandler;
import com.cyderex.ide.core.operations.ScreenSetClipboardHandler;
import com.cyderex.ide.core.operations.ServiceClassClipboardHandler;
import com.cyderex.ide.core.operations.ServiceDataProviderClipboardHandler;
import com.cyderex.ide.core.operations.ServiceDataProvidersClipboardHandler;
import com.cyderex.ide.core.operations.ServiceMethodClipboardHandler;
import com.cyderex.ide.core.operations.ServicePortClipboardHandler;
import com.cyderex.ide.core.operations.ServiceRoleClipboardHandler;
import com.cyderex.ide.core.operations.ServiceViewClipboardHandler;
import com.cyderex.ide.core.operations.SetContextEventClipboardHandler;
import com.cyderex.ide.core.operations.SiteViewClipboardHandler;
import com.cyderex.ide.core.operations.SubEventClipboardHandler;
import com.cyderex.ide.core.operations.SubEventElementClipboardHandler;
import com.cyderex.ide.core.operations.SubProjectClipboardHandler;
import com.cyderex.ide.core.operations.SubTypeClipboardHandler;
import com.cyderex.ide.core.operations.SubUnitClipboardHandler;
import com.cyderex.ide.core.operations.SubVRuleClipboardHandler;
import com.cyderex.ide.core.operations.SuccessEventClipboardHandler;
import com.cyderex.ide.core.operations.TextValueClipboardHandler;
import com.cyderex.ide.core.operations.ToolbarClipboardHandler;
import com.cyderex.ide.core.operations.TriggerClipboardHandler;
import com.cyderex.ide.core.operations.UnitSubElementClipboardHandler;
import com.cyderex.ide.core.operations.UserAssociationRoleRestrictionConditionClipboardHandler;
import com.cyderex.ide.core.operations.UserServiceOperationClipboardHandler;
import com.cyderex.ide.core.operations.UserServicesClipboardHandler;
import com.cyderex.ide.core.operations.VRuleClipboardHandler;
import com.cyderex.ide.core.operations.VRuleSubElementClipboardHandler;
import com.cyderex.ide.core.operations.VRulesClipboardHandler;
import com.cyderex.ide.core.operations.VariableClipboardHandler;
import com.cyderex.ide.core.operations.ViewComponentClipboardHandler;
import com.cyderex.ide.core.operations.ViewComponentsClipboardHandler;
import com.cyderex.ide.core.operations.WebModelClipboardHandler;
import com.cyderex.ide.core.operations.WebProjectClipboardHandler;
import com.cyderex.ide.core.operations.WebServiceProviderClipboardHandler;
import com.cyderex.ide.core.operations.WebViewClipboardHandler;
import com.cyderex.ide.core.operations.XsdProviderClipboardHandler;
import com.cyderex.ide.core.operations.XsdResourceClipboardHandler;
import com.cyderex.ide.model.IAbstractPage;
import com.cyderex.ide.model.IAbstractPageProject;
import com.cyderex.ide.model.IAction;
import com.cyderex.ide.model.IActionDefinition;
import com.cyderex.ide.model.IActionDefinitionProject;
import com.cyderex.ide.model.IActionDefinitionsBag;
import com.cyderex.ide.model.IActionDefinitionsBagProject;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IAppView;
import com.cyderex.ide.model.IAppViewProject;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IAreaProject;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole1;
import com.cyderex.ide.model.IAssociationRole2;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IAttributesRestrictionCondition;
import com.cyderex.ide.model.IBPMResource;
import com.cyderex.ide.model.IBPMResources;
import com.cyderex.ide.model.IBackEvent;
import com.cyderex.ide.model.IBundleKey;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IColumn;
import com.cyderex.ide.model.IComment;
import com.cyderex.ide.model.IComponentComputation;
import com.cyderex.ide.model.IComponentConfiguration;
import com.cyderex.ide.model.IConditionExpression;
import com.cyderex.ide.model.IConditionalAttributeLayout;
import com.cyderex.ide.model.IConditionalAttributeVisibility;
import com.cyderex.ide.model.IConditionalCellVisibility;
import com.cyderex.ide.model.IConditionalComponentVisibility;
import com.cyderex.ide.model.IConditionalEventDisable;
import com.cyderex.ide.model.IConditionalEventLayout;
import com.cyderex.ide.model.IConditionalEventVisibility;
import com.cyderex.ide.model.IConditionalFieldDisable;
import com.cyderex.ide.model.IConditionalFieldLayout;
import com.cyderex.ide.model.IConditionalFieldVisibility;
import com.cyderex.ide.model.IConditionalGridVisibility;
import com.cyderex.ide.model.IContentModuleDefinition;
import com.cyderex.ide.model.IContentModuleDefinitionProject;
import com.cyderex.ide.model.IContextParameter;
import com.cyderex.ide.model.ICookieStorageProvider;
import com.cyderex.ide.model.ICustomLinkPropagations;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.IDBError;
import com.cyderex.ide.model.IDBMetaData;
import com.cyderex.ide.model.IDataFlow;
import com.cyderex.ide.model.IDataServiceRestriction;
import com.cyderex.ide.model.IDataServices;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.IDomainModelProject;
import com.cyderex.ide.model.IErrorEvent;
import com.cyderex.ide.model.IErrorFlow;
import com.cyderex.ide.model.IErrorPortDefinition;
import com.cyderex.ide.model.IEvents;
import com.cyderex.ide.model.IForeignKey;
import com.cyderex.ide.model.IGeneralization;
import com.cyderex.ide.model.IGenericSystemEvent;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IHybridModuleDefinition;
import com.cyderex.ide.model.IHybridModuleDefinitionProject;
import com.cyderex.ide.model.IIndex;
import com.cyderex.ide.model.IInputPort;
import com.cyderex.ide.model.IInputPortDefinition;
import com.cyderex.ide.model.IJob;
import com.cyderex.ide.model.IJobProject;
import com.cyderex.ide.model.IJoinColumn;
import com.cyderex.ide.model.IJumpBackEventParameter;
import com.cyderex.ide.model.IJumpEvent;
import com.cyderex.ide.model.ILandingEvent;
import com.cyderex.ide.model.ILandingEventParameter;
import com.cyderex.ide.model.ILayoutAttribute;
import com.cyderex.ide.model.ILayoutComponent;
import com.cyderex.ide.model.ILayoutEvent;
import com.cyderex.ide.model.ILayoutField;
import com.cyderex.ide.model.ILayoutFragment;
import com.cyderex.ide.model.ILayoutModule;
import com.cyderex.ide.model.ILayoutParameter;
import com.cyderex.ide.model.ILayoutViewer;
import com.cyderex.ide.model.ILayoutViewerProject;
import com.cyderex.ide.model.ILinkSequence;
import com.cyderex.ide.model.ILinkedResource;
import com.cyderex.ide.model.ILocale;
import com.cyderex.ide.model.IMasterContainer;
import com.cyderex.ide.model.IMasterContainerProject;
import com.cyderex.ide.model.IModule;
import com.cyderex.ide.model.IModuleDefinitionsBag;
import com.cyderex.ide.model.IModuleDefinitionsBagProject;
import com.cyderex.ide.model.IModuleMapping;
import com.cyderex.ide.model.IModulePackage;
import com.cyderex.ide.model.IModulePackageProject;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IModuleViewProject;
import com.cyderex.ide.model.INavigationFlow;
import com.cyderex.ide.model.IOnLoadEvent;
import com.cyderex.ide.model.IOnSelectEvent;
import com.cyderex.ide.model.IOnSubmitEvent;
import com.cyderex.ide.model.IOperation;
import com.cyderex.ide.model.IOperations;
import com.cyderex.ide.model.IOutputPort;
import com.cyderex.ide.model.IOutputPortDefinition;
import com.cyderex.ide.model.IPackage;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IPageProject;
import com.cyderex.ide.model.IParameterBinding;
import com.cyderex.ide.model.IParameterDeclaration;
import com.cyderex.ide.model.IParameterDeclarations;
import com.cyderex.ide.model.IPatternConfiguration;
import com.cyderex.ide.model.IPluginEvent;
import com.cyderex.ide.model.IPortDefinitionParameter;
import com.cyderex.ide.model.IProperty;
import com.cyderex.ide.model.IReferencedProject;
import com.cyderex.ide.model.IRole;
import com.cyderex.ide.model.IRoles;
import com.cyderex.ide.model.IRow;
import com.cyderex.ide.model.IRunningProfile;
import com.cyderex.ide.model.IRunningProfiles;
import com.cyderex.ide.model.ISMTPServer;
import com.cyderex.ide.model.ISQLDefinition;
import com.cyderex.ide.model.ISchema;
import com.cyderex.ide.model.IScreen;
import com.cyderex.ide.model.IScreenProject;
import com.cyderex.ide.model.IScreenSet;
import com.cyderex.ide.model.IScreenSetProject;
import com.cyderex.ide.model.ISequence;
import com.cyderex.ide.model.IServiceClass;
import com.cyderex.ide.model.IServiceDataProvider;
import com.cyderex.ide.model.IServiceDataProviders;
import com.cyderex.ide.model.IServiceMethod;
import com.cyderex.ide.model.IServicePort;
import com.cyderex.ide.model.IServicePortProject;
import com.cyderex.ide.model.IServiceRole;
import com.cyderex.ide.model.IServiceView;
import com.cyderex.ide.model.IServiceViewProject;
import com.cyderex.ide.model.ISetContextEvent;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.ISiteViewProject;
import com.cyderex.ide.model.IStoredProcedure;
import com.cyderex.ide.model.ISubEvent;
import com.cyderex.ide.model.ISubEventElement;
import com.cyderex.ide.model.ISubPage;
import com.cyderex.ide.model.ISubProject;
import com.cyderex.ide.model.ISubType;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.ISubVRule;
import com.cyderex.ide.model.ISuccessEvent;
import com.cyderex.ide.model.ISuccessFlow;
import com.cyderex.ide.model.ISuccessPortDefinition;
import com.cyderex.ide.model.ITable;
import com.cyderex.ide.model.ITextValue;
import com.cyderex.ide.model.IToolbar;
import com.cyderex.ide.model.IToolbarProject;
import com.cyderex.ide.model.ITrigger;
import com.cyderex.ide.model.IUnitSubElement;
import com.cyderex.ide.model.IUserAssociationRoleRestrictionCondition;
import com.cyderex.ide.model.IUserServiceOperation;
import com.cyderex.ide.model.IUserServices;
import com.cyderex.ide.model.IVRule;
import com.cyderex.ide.model.IVRuleSubElement;
import com.cyderex.ide.model.IVRules;
import com.cyderex.ide.model.IVariable;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.model.IViewComponents;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebModelProject;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.IWebServiceProvider;
import com.cyderex.ide.model.IWebView;
import com.cyderex.ide.model.IWebViewProject;
import com.cyderex.ide.model.IXsdProvider;
import com.cyderex.ide.model.IXsdResource;

import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.QName;
import org.dom4j.XPath;

/**
 * Abstract and package-private, so only subclasses in this package ever become instances. Every
 * static member below belongs to this class alone, so all subclasses read the same cache and the
 * same handler map. Creating any subclass instance, or calling getQName from a subclass, first
 * initializes this class, and that runs the registration block exactly once per class loader.
 */
abstract class WebMLElement extends MFElement implements IWebMLElement {
	
	/**
	 * A single cache shared across every instance of every subclass. It starts empty here, and
	 * because it is private, the only way in is the map that getXPathCache returns. Entries that
	 * one element adds are therefore visible to all the others.
	 */
	private static final Map<String, XPath> XPATH_CACHE = Maps.newHashMap();
	/**
	 * Keyed by the exact Class object of a public interface. HashMap.get matches only that key, so
	 * registering a supertype does not cover a subtype that has no entry of its own. The same map
	 * object is passed to each handler constructor and to MFRegistry, so any receiver that keeps
	 * the reference also sees puts made after it was handed over.
	 */
	private static final Map<Class<? extends IMFElement>, IMFClipboardHandler> CLIPBOARD_HANDLERS = Maps.newHashMap();
	/**
	 * Static field initializers run in textual order before the static block, so this constructor
	 * receives CLIPBOARD_HANDLERS while the map is still empty. A handler that keeps the reference
	 * sees the entries added later. The default is never put into the map, and getClipboardHandler
	 * returns it only when a lookup misses.
	 */
	private static final IMFClipboardHandler DEFAULT_CLIPBOARD_HANDLER = new DefaultWebMLElementClipboardHandler(CLIPBOARD_HANDLERS);
	
	static {
		// Each put pairs an interface with a new handler that gets both the shared map and that
		// same interface object. A handler class used for several keys therefore gets one instance
		// per key, each bound to its own type. If a key were put twice, the later put would
		// silently replace the earlier handler, so a new entry needs a key that is not already in
		// the map.
		CLIPBOARD_HANDLERS.put(IWebProject.class, new WebProjectClipboardHandler(CLIPBOARD_HANDLERS, IWebProject.class));
		CLIPBOARD_HANDLERS.put(ILayoutViewer.class, new LayoutViewerClipboardHandler(CLIPBOARD_HANDLERS, ILayoutViewer.class));
		CLIPBOARD_HANDLERS.put(IDomainModel.class, new DomainModelClipboardHandler(CLIPBOARD_HANDLERS, IDomainModel.class));
		CLIPBOARD_HANDLERS.put(IPackage.class, new PackageClipboardHandler(CLIPBOARD_HANDLERS, IPackage.class));
		CLIPBOARD_HANDLERS.put(IDatabase.class, new DatabaseClipboardHandler(CLIPBOARD_HANDLERS, IDatabase.class));
		// From here through ISQLDefinition, every key except IJoinColumn gets its own
		// EmptyClipboardHandler instance rather than a dedicated handler class. Because these keys
		// are registered explicitly, lookups for them return these instances and never reach
		// DEFAULT_CLIPBOARD_HANDLER.
		CLIPBOARD_HANDLERS.put(IDBMetaData.class, new EmptyClipboardHandler(CLIPBOARD_HANDLERS, IDBMetaData.class));
		CLIPBOARD_HANDLERS.put(IDBError.class, new EmptyClipboardHandler(CLIPBOARD_HANDLERS, IDBError.class));
		CLIPBOARD_HANDLERS.put(ISchema.class, new EmptyClipboardHandler(CLIPBOARD_HANDLERS, ISchema.class));
		CLIPBOARD_HANDLERS.put(ISequence.class, new EmptyClipboardHandler(CLIPBOARD_HANDLERS, ISequence.class));
		CLIPBOARD_HANDLERS.put(ITable.class, new EmptyClipboardHandler(CLIPBOARD_HANDLERS, ITable.class));
		CLIPBOARD_HANDLERS.put(IStoredProcedure.class, new EmptyClipboardHandler(CLIPBOARD_HANDLERS, IStoredProcedure.class));
		// IJoinColumn sits in the middle of the EmptyClipboardHandler keys but gets its own
		// JoinColumnClipboardHandler class, so moving it into that group would change what a join
		// column's handler does.
		CLIPBOARD_HANDLERS.put(IJoinColumn.class, new JoinColumnClipboardHandler(CLIPBOARD_HANDLERS, IJoinColumn.class));
		CLIPBOARD_HANDLERS.put(IForeignKey.class, new EmptyClipboardHandler(CLIPBOARD_HANDLERS, IForeignKey.class));
		CLIPBOARD_HANDLERS.put(IColumn.class, new EmptyClipboardHandler(CLIPBOARD_HANDLERS, IColumn.class));
		CLIPBOARD_HANDLERS.put(IIndex.class, new EmptyClipboardHandler(CLIPBOARD_HANDLERS, IIndex.class));
		CLIPBOARD_HANDLERS.put(ISQLDefinition.class, new EmptyClipboardHandler(CLIPBOARD_HANDLERS, ISQLDefinition.class));
		// The order of the puts has no effect on lookups, because HashMap.get depends only on the
		// key. Iterating the map would not follow this order either, since HashMap does not keep
		// insertion order.
		CLIPBOARD_HANDLERS.put(IDomainClass.class, new DomainClassClipboardHandler(CLIPBOARD_HANDLERS, IDomainClass.class));
		CLIPBOARD_HANDLERS.put(ILinkedResource.class, new LinkedResourceClipboardHandler(CLIPBOARD_HANDLERS, ILinkedResource.class));
		// IServiceDataProviders, registered here, and IServiceDataProvider, registered further
		// down, use different handler classes, so the container type and its item type never share
		// an instance.
		CLIPBOARD_HANDLERS.put(IServiceDataProviders.class, new ServiceDataProvidersClipboardHandler(CLIPBOARD_HANDLERS, IServiceDataProviders.class));
		CLIPBOARD_HANDLERS.put(IDataServices.class, new DataServicesClipboardHandler(CLIPBOARD_HANDLERS, IDataServices.class));
		CLIPBOARD_HANDLERS.put(IServiceClass.class, new ServiceClassClipboardHandler(CLIPBOARD_HANDLERS, IServiceClass.class));
		CLIPBOARD_HANDLERS.put(IServiceRole.class, new ServiceRoleClipboardHandler(CLIPBOARD_HANDLERS, IServiceRole.class));
		CLIPBOARD_HANDLERS.put(IServiceMethod.class, new ServiceMethodClipboardHandler(CLIPBOARD_HANDLERS, IServiceMethod.class));
		CLIPBOARD_HANDLERS.put(IDataServiceRestriction.class, new DataServiceRestrictionClipboardHandler(CLIPBOARD_HANDLERS, IDataServiceRestriction.class));
		CLIPBOARD_HANDLERS.put(IAttributesRestrictionCondition.class, new AttributesRestrictionConditionClipboardHandler(CLIPBOARD_HANDLERS, IAttributesRestrictionCondition.class));
		CLIPBOARD_HANDLERS.put(IUserAssociationRoleRestrictionCondition.class, new UserAssociationRoleRestrictionConditionClipboardHandler(CLIPBOARD_HANDLERS, IUserAssociationRoleRestrictionCondition.class));
		CLIPBOARD_HANDLERS.put(IUserServices.class, new UserServicesClipboardHandler(CLIPBOARD_HANDLERS, IUserServices.class));
		CLIPBOARD_HANDLERS.put(IUserServiceOperation.class, new UserServiceOperationClipboardHandler(CLIPBOARD_HANDLERS, IUserServiceOperation.class));
		// IRoles and IRole get separate handler classes. The same split between plural and
		// singular keys recurs for BPM resources, running profiles, parameter declarations,
		// VRules, view components and operations, and each side needs its own put.
		CLIPBOARD_HANDLERS.put(IRoles.class, new RolesClipboardHandler(CLIPBOARD_HANDLERS, IRoles.class));
		CLIPBOARD_HANDLERS.put(IRole.class, new RoleClipboardHandler(CLIPBOARD_HANDLERS, IRole.class));
		CLIPBOARD_HANDLERS.put(IBPMResources.class, new BPMResourcesClipboardHandler(CLIPBOARD_HANDLERS, IBPMResources.class));
		CLIPBOARD_HANDLERS.put(IBPMResource.class, new BPMResourceClipboardHandler(CLIPBOARD_HANDLERS, IBPMResource.class));
		CLIPBOARD_HANDLERS.put(IRunningProfiles.class, new RunningProfilesClipboardHandler(CLIPBOARD_HANDLERS, IRunningProfiles.class));
		CLIPBOARD_HANDLERS.put(IRunningProfile.class, new RunningProfileClipboardHandler(CLIPBOARD_HANDLERS, IRunningProfile.class));
		CLIPBOARD_HANDLERS.put(ISMTPServer.class, new SMTPServerClipboardHandler(CLIPBOARD_HANDLERS, ISMTPServer.class));
		CLIPBOARD_HANDLERS.put(ICookieStorageProvider.class, new CookieStorageProviderClipboardHandler(CLIPBOARD_HANDLERS, ICookieStorageProvider.class));
		CLIPBOARD_HANDLERS.put(IXsdProvider.class, new XsdProviderClipboardHandler(CLIPBOARD_HANDLERS, IXsdProvider.class));
		CLIPBOARD_HANDLERS.put(IXsdResource.class, new XsdResourceClipboardHandler(CLIPBOARD_HANDLERS, IXsdResource.class));
		CLIPBOARD_HANDLERS.put(IWebServiceProvider.class, new WebServiceProviderClipboardHandler(CLIPBOARD_HANDLERS, IWebServiceProvider.class));
		CLIPBOARD_HANDLERS.put(IServiceDataProvider.class, new ServiceDataProviderClipboardHandler(CLIPBOARD_HANDLERS, IServiceDataProvider.class));
		CLIPBOARD_HANDLERS.put(ISubProject.class, new SubProjectClipboardHandler(CLIPBOARD_HANDLERS, ISubProject.class));
		CLIPBOARD_HANDLERS.put(IReferencedProject.class, new ReferencedProjectClipboardHandler(CLIPBOARD_HANDLERS, IReferencedProject.class));
		CLIPBOARD_HANDLERS.put(IBundleKey.class, new BundleKeyClipboardHandler(CLIPBOARD_HANDLERS, IBundleKey.class));
		CLIPBOARD_HANDLERS.put(IAssociation.class, new AssociationClipboardHandler(CLIPBOARD_HANDLERS, IAssociation.class));
		// IAssociationRole1 and IAssociationRole2 map to two separate
		// AssociationRoleClipboardHandler instances. The two differ only in the interface object
		// passed to the constructor.
		CLIPBOARD_HANDLERS.put(IAssociationRole1.class, new AssociationRoleClipboardHandler(CLIPBOARD_HANDLERS, IAssociationRole1.class));
		CLIPBOARD_HANDLERS.put(IAssociationRole2.class, new AssociationRoleClipboardHandler(CLIPBOARD_HANDLERS, IAssociationRole2.class));
		CLIPBOARD_HANDLERS.put(IGeneralization.class, new GeneralizationClipboardHandler(CLIPBOARD_HANDLERS, IGeneralization.class));
		CLIPBOARD_HANDLERS.put(ISubType.class, new SubTypeClipboardHandler(CLIPBOARD_HANDLERS, ISubType.class));
		CLIPBOARD_HANDLERS.put(IProperty.class, new PropertyClipboardHandler(CLIPBOARD_HANDLERS, IProperty.class));
		CLIPBOARD_HANDLERS.put(ILayoutModule.class, new LayoutModuleClipboardHandler(CLIPBOARD_HANDLERS, ILayoutModule.class));
		CLIPBOARD_HANDLERS.put(ILayoutComponent.class, new LayoutComponentClipboardHandler(CLIPBOARD_HANDLERS, ILayoutComponent.class));
		CLIPBOARD_HANDLERS.put(ILayoutFragment.class, new LayoutFragmentClipboardHandler(CLIPBOARD_HANDLERS, ILayoutFragment.class));
		CLIPBOARD_HANDLERS.put(ILandingEventParameter.class, new LandingEventParameterClipboardHandler(CLIPBOARD_HANDLERS, ILandingEventParameter.class));
		CLIPBOARD_HANDLERS.put(IJumpBackEventParameter.class, new JumpBackEventParameterClipboardHandler(CLIPBOARD_HANDLERS, IJumpBackEventParameter.class));
		CLIPBOARD_HANDLERS.put(IParameterDeclarations.class, new ParameterDeclarationsClipboardHandler(CLIPBOARD_HANDLERS, IParameterDeclarations.class));
		CLIPBOARD_HANDLERS.put(IParameterDeclaration.class, new ParameterDeclarationClipboardHandler(CLIPBOARD_HANDLERS, IParameterDeclaration.class));
		CLIPBOARD_HANDLERS.put(IVariable.class, new VariableClipboardHandler(CLIPBOARD_HANDLERS, IVariable.class));
		CLIPBOARD_HANDLERS.put(IComment.class, new CommentClipboardHandler(CLIPBOARD_HANDLERS, IComment.class));
		CLIPBOARD_HANDLERS.put(IAttribute.class, new AttributeClipboardHandler(CLIPBOARD_HANDLERS, IAttribute.class));
		CLIPBOARD_HANDLERS.put(ILayoutField.class, new LayoutFieldClipboardHandler(CLIPBOARD_HANDLERS, ILayoutField.class));
		CLIPBOARD_HANDLERS.put(ILayoutEvent.class, new LayoutEventClipboardHandler(CLIPBOARD_HANDLERS, ILayoutEvent.class));
		CLIPBOARD_HANDLERS.put(IWebModel.class, new WebModelClipboardHandler(CLIPBOARD_HANDLERS, IWebModel.class));
		CLIPBOARD_HANDLERS.put(IComponentConfiguration.class, new ComponentConfigurationClipboardHandler(CLIPBOARD_HANDLERS, IComponentConfiguration.class));
		CLIPBOARD_HANDLERS.put(ILocale.class, new LocaleClipboardHandler(CLIPBOARD_HANDLERS, ILocale.class));
		CLIPBOARD_HANDLERS.put(IPatternConfiguration.class, new PatternConfigurationClipboardHandler(CLIPBOARD_HANDLERS, IPatternConfiguration.class));
		CLIPBOARD_HANDLERS.put(ILayoutParameter.class, new LayoutParameterClipboardHandler(CLIPBOARD_HANDLERS, ILayoutParameter.class));
		CLIPBOARD_HANDLERS.put(IConditionalAttributeLayout.class, new ConditionalAttributeLayoutClipboardHandler(CLIPBOARD_HANDLERS, IConditionalAttributeLayout.class));
		CLIPBOARD_HANDLERS.put(IConditionalFieldLayout.class, new ConditionalFieldLayoutClipboardHandler(CLIPBOARD_HANDLERS, IConditionalFieldLayout.class));
		CLIPBOARD_HANDLERS.put(IConditionalEventLayout.class, new ConditionalEventLayoutClipboardHandler(CLIPBOARD_HANDLERS, IConditionalEventLayout.class));
		// The eight keys from here down to IConditionalEventDisable all use
		// ConditionalVisibilityClipboardHandler, including the two disable interfaces, and each
		// instance is built with its own interface. Another interface of this kind would need its
		// own put here, or it gets the default handler.
		CLIPBOARD_HANDLERS.put(IConditionalGridVisibility.class, new ConditionalVisibilityClipboardHandler(CLIPBOARD_HANDLERS, IConditionalGridVisibility.class));
		CLIPBOARD_HANDLERS.put(IConditionalCellVisibility.class, new ConditionalVisibilityClipboardHandler(CLIPBOARD_HANDLERS, IConditionalCellVisibility.class));
		CLIPBOARD_HANDLERS.put(IConditionalComponentVisibility.class, new ConditionalVisibilityClipboardHandler(CLIPBOARD_HANDLERS, IConditionalComponentVisibility.class));
		CLIPBOARD_HANDLERS.put(IConditionalAttributeVisibility.class, new ConditionalVisibilityClipboardHandler(CLIPBOARD_HANDLERS, IConditionalAttributeVisibility.class));
		CLIPBOARD_HANDLERS.put(IConditionalFieldVisibility.class, new ConditionalVisibilityClipboardHandler(CLIPBOARD_HANDLERS, IConditionalFieldVisibility.class));
		CLIPBOARD_HANDLERS.put(IConditionalFieldDisable.class, new ConditionalVisibilityClipboardHandler(CLIPBOARD_HANDLERS, IConditionalFieldDisable.class));
		CLIPBOARD_HANDLERS.put(IConditionalEventVisibility.class, new ConditionalVisibilityClipboardHandler(CLIPBOARD_HANDLERS, IConditionalEventVisibility.class));
		CLIPBOARD_HANDLERS.put(IConditionalEventDisable.class, new ConditionalVisibilityClipboardHandler(CLIPBOARD_HANDLERS, IConditionalEventDisable.class));
		CLIPBOARD_HANDLERS.put(IServiceView.class, new ServiceViewClipboardHandler(CLIPBOARD_HANDLERS, IServiceView.class));
		CLIPBOARD_HANDLERS.put(IServicePort.class, new ServicePortClipboardHandler(CLIPBOARD_HANDLERS, IServicePort.class));
		CLIPBOARD_HANDLERS.put(IJob.class, new JobClipboardHandler(CLIPBOARD_HANDLERS, IJob.class));
		CLIPBOARD_HANDLERS.put(ITrigger.class, new TriggerClipboardHandler(CLIPBOARD_HANDLERS, ITrigger.class));
		CLIPBOARD_HANDLERS.put(IContextParameter.class, new ContextParameterClipboardHandler(CLIPBOARD_HANDLERS, IContextParameter.class));
		// ISiteView, IWebView and IArea each reappear below in Project form, and those entries
		// reuse these same handler classes with separate instances.
		CLIPBOARD_HANDLERS.put(ISiteView.class, new SiteViewClipboardHandler(CLIPBOARD_HANDLERS, ISiteView.class));
		CLIPBOARD_HANDLERS.put(IWebView.class, new WebViewClipboardHandler(CLIPBOARD_HANDLERS, IWebView.class));
		CLIPBOARD_HANDLERS.put(IArea.class, new AreaClipboardHandler(CLIPBOARD_HANDLERS, IArea.class));
		CLIPBOARD_HANDLERS.put(IGrid.class, new GridClipboardHandler(CLIPBOARD_HANDLERS, IGrid.class));
		CLIPBOARD_HANDLERS.put(IRow.class, new RowClipboardHandler(CLIPBOARD_HANDLERS, IRow.class));
		CLIPBOARD_HANDLERS.put(ICustomLocation.class, new CustomLocationClipboardHandler(CLIPBOARD_HANDLERS, ICustomLocation.class));
		CLIPBOARD_HANDLERS.put(ICell.class, new CellClipboardHandler(CLIPBOARD_HANDLERS, ICell.class));
		CLIPBOARD_HANDLERS.put(ISubPage.class, new LayoutSubPageClipboardHandler(CLIPBOARD_HANDLERS, ISubPage.class));
		CLIPBOARD_HANDLERS.put(ITextValue.class, new TextValueClipboardHandler(CLIPBOARD_HANDLERS, ITextValue.class));
		CLIPBOARD_HANDLERS.put(IConditionExpression.class, new ConditionExpressionClipboardHandler(CLIPBOARD_HANDLERS, IConditionExpression.class));
		CLIPBOARD_HANDLERS.put(ILayoutAttribute.class, new LayoutAttributeClipboardHandler(CLIPBOARD_HANDLERS, ILayoutAttribute.class));
		CLIPBOARD_HANDLERS.put(IPage.class, new PageClipboardHandler(CLIPBOARD_HANDLERS, IPage.class));
		CLIPBOARD_HANDLERS.put(IMasterContainer.class, new MasterContainerClipboardHandler(CLIPBOARD_HANDLERS, IMasterContainer.class));
		CLIPBOARD_HANDLERS.put(IAlternative.class, new AlternativeClipboardHandler(CLIPBOARD_HANDLERS, IAlternative.class));
		CLIPBOARD_HANDLERS.put(ILinkSequence.class, new LinkSequenceClipboardHandler(CLIPBOARD_HANDLERS, ILinkSequence.class));
		CLIPBOARD_HANDLERS.put(IToolbar.class, new ToolbarClipboardHandler(CLIPBOARD_HANDLERS, IToolbar.class));
		CLIPBOARD_HANDLERS.put(ICustomLinkPropagations.class, new CustomLinkPropagationsClipboardHandler(CLIPBOARD_HANDLERS, ICustomLinkPropagations.class));
		CLIPBOARD_HANDLERS.put(IViewComponents.class, new ViewComponentsClipboardHandler(CLIPBOARD_HANDLERS, IViewComponents.class));
		CLIPBOARD_HANDLERS.put(IVRules.class, new VRulesClipboardHandler(CLIPBOARD_HANDLERS, IVRules.class));
		CLIPBOARD_HANDLERS.put(IVRule.class, new VRuleClipboardHandler(CLIPBOARD_HANDLERS, IVRule.class));
		CLIPBOARD_HANDLERS.put(ISubVRule.class, new SubVRuleClipboardHandler(CLIPBOARD_HANDLERS, ISubVRule.class));
		CLIPBOARD_HANDLERS.put(IVRuleSubElement.class, new VRuleSubElementClipboardHandler(CLIPBOARD_HANDLERS, IVRuleSubElement.class));
		// IEvents gets its own handler, separate from the handlers of the individual event
		// interfaces that follow. An element whose public type is, say, IJumpEvent gets
		// JumpEventClipboardHandler, never the IEvents handler.
		CLIPBOARD_HANDLERS.put(IEvents.class, new EventsClipboardHandler(CLIPBOARD_HANDLERS, IEvents.class));
		CLIPBOARD_HANDLERS.put(IJumpEvent.class, new JumpEventClipboardHandler(CLIPBOARD_HANDLERS, IJumpEvent.class));
		CLIPBOARD_HANDLERS.put(ILandingEvent.class, new LandingEventClipboardHandler(CLIPBOARD_HANDLERS, ILandingEvent.class));
		CLIPBOARD_HANDLERS.put(IOnLoadEvent.class, new OnLoadEventClipboardHandler(CLIPBOARD_HANDLERS, IOnLoadEvent.class));
		CLIPBOARD_HANDLERS.put(IOnSelectEvent.class, new OnSelectEventClipboardHandler(CLIPBOARD_HANDLERS, IOnSelectEvent.class));
		CLIPBOARD_HANDLERS.put(IOnSubmitEvent.class, new OnSubmitEventClipboardHandler(CLIPBOARD_HANDLERS, IOnSubmitEvent.class));
		CLIPBOARD_HANDLERS.put(IBackEvent.class, new BackEventClipboardHandler(CLIPBOARD_HANDLERS, IBackEvent.class));
		CLIPBOARD_HANDLERS.put(ISetContextEvent.class, new SetContextEventClipboardHandler(CLIPBOARD_HANDLERS, ISetContextEvent.class));
		CLIPBOARD_HANDLERS.put(IGenericSystemEvent.class, new GenericSystemEventClipboardHandler(CLIPBOARD_HANDLERS, IGenericSystemEvent.class));
		CLIPBOARD_HANDLERS.put(IPluginEvent.class, new PluginEventClipboardHandler(CLIPBOARD_HANDLERS, IPluginEvent.class));
		CLIPBOARD_HANDLERS.put(ISubEvent.class, new SubEventClipboardHandler(CLIPBOARD_HANDLERS, ISubEvent.class));
		CLIPBOARD_HANDLERS.put(ISubEventElement.class, new SubEventElementClipboardHandler(CLIPBOARD_HANDLERS, ISubEventElement.class));
		CLIPBOARD_HANDLERS.put(ISuccessEvent.class, new SuccessEventClipboardHandler(CLIPBOARD_HANDLERS, ISuccessEvent.class));
		CLIPBOARD_HANDLERS.put(IErrorEvent.class, new ErrorEventClipboardHandler(CLIPBOARD_HANDLERS, IErrorEvent.class));
		CLIPBOARD_HANDLERS.put(IModule.class, new ModuleClipboardHandler(CLIPBOARD_HANDLERS, IModule.class));
		CLIPBOARD_HANDLERS.put(IAction.class, new ActionClipboardHandler(CLIPBOARD_HANDLERS, IAction.class));
		CLIPBOARD_HANDLERS.put(IInputPortDefinition.class, new InputPortDefinitionClipboardHandler(CLIPBOARD_HANDLERS, IInputPortDefinition.class));
		CLIPBOARD_HANDLERS.put(IOutputPortDefinition.class, new OutputPortDefinitionClipboardHandler(CLIPBOARD_HANDLERS, IOutputPortDefinition.class));
		// ISuccessPortDefinition and IErrorPortDefinition share the
		// ActionPortDefinitionClipboardHandler class, with one instance for each key.
		CLIPBOARD_HANDLERS.put(ISuccessPortDefinition.class, new ActionPortDefinitionClipboardHandler(CLIPBOARD_HANDLERS, ISuccessPortDefinition.class));
		CLIPBOARD_HANDLERS.put(IErrorPortDefinition.class, new ActionPortDefinitionClipboardHandler(CLIPBOARD_HANDLERS, IErrorPortDefinition.class));
		CLIPBOARD_HANDLERS.put(IPortDefinitionParameter.class, new PortDefinitionParameterClipboardHandler(CLIPBOARD_HANDLERS, IPortDefinitionParameter.class));
		CLIPBOARD_HANDLERS.put(IInputPort.class, new InputPortClipboardHandler(CLIPBOARD_HANDLERS, IInputPort.class));
		CLIPBOARD_HANDLERS.put(IOutputPort.class, new OutputPortClipboardHandler(CLIPBOARD_HANDLERS, IOutputPort.class));
		CLIPBOARD_HANDLERS.put(ISubUnit.class, new SubUnitClipboardHandler(CLIPBOARD_HANDLERS, ISubUnit.class));
		CLIPBOARD_HANDLERS.put(IUnitSubElement.class, new UnitSubElementClipboardHandler(CLIPBOARD_HANDLERS, IUnitSubElement.class));
		CLIPBOARD_HANDLERS.put(IViewComponent.class, new ViewComponentClipboardHandler(CLIPBOARD_HANDLERS, IViewComponent.class));
		CLIPBOARD_HANDLERS.put(IOperation.class, new OperationClipboardHandler(CLIPBOARD_HANDLERS, IOperation.class));
		CLIPBOARD_HANDLERS.put(IOperations.class, new OperationsClipboardHandler(CLIPBOARD_HANDLERS, IOperations.class));
		CLIPBOARD_HANDLERS.put(IDataFlow.class, new DataFlowClipboardHandler(CLIPBOARD_HANDLERS, IDataFlow.class));
		CLIPBOARD_HANDLERS.put(INavigationFlow.class, new NavigationFlowClipboardHandler(CLIPBOARD_HANDLERS, INavigationFlow.class));
		// ISuccessFlow and IErrorFlow likewise share ActionFlowClipboardHandler, with one instance
		// constructed for each key.
		CLIPBOARD_HANDLERS.put(ISuccessFlow.class, new ActionFlowClipboardHandler(CLIPBOARD_HANDLERS, ISuccessFlow.class));
		CLIPBOARD_HANDLERS.put(IErrorFlow.class, new ActionFlowClipboardHandler(CLIPBOARD_HANDLERS, IErrorFlow.class));
		CLIPBOARD_HANDLERS.put(IParameterBinding.class, new ParameterBindingClipboardHandler(CLIPBOARD_HANDLERS, IParameterBinding.class));
		CLIPBOARD_HANDLERS.put(IComponentComputation.class, new ComponentComputationClipboardHandler(CLIPBOARD_HANDLERS, IComponentComputation.class));
		// The two definitions bag interfaces and, further down, their two Project forms all use
		// DefinitionsBagClipboardHandler, which gives four separate instances of one class.
		CLIPBOARD_HANDLERS.put(IModuleDefinitionsBag.class, new DefinitionsBagClipboardHandler(CLIPBOARD_HANDLERS, IModuleDefinitionsBag.class));
		CLIPBOARD_HANDLERS.put(IActionDefinitionsBag.class, new DefinitionsBagClipboardHandler(CLIPBOARD_HANDLERS, IActionDefinitionsBag.class));
		CLIPBOARD_HANDLERS.put(IModuleView.class, new ModuleViewClipboardHandler(CLIPBOARD_HANDLERS, IModuleView.class));
		CLIPBOARD_HANDLERS.put(IModulePackage.class, new ModulePackageClipboardHandler(CLIPBOARD_HANDLERS, IModulePackage.class));
		CLIPBOARD_HANDLERS.put(IContentModuleDefinition.class, new ContentModuleDefinitionClipboardHandler(CLIPBOARD_HANDLERS, IContentModuleDefinition.class));
		CLIPBOARD_HANDLERS.put(IActionDefinition.class, new ActionDefinitionClipboardHandler(CLIPBOARD_HANDLERS, IActionDefinition.class));
		CLIPBOARD_HANDLERS.put(IHybridModuleDefinition.class, new HybridModuleDefinitionClipboardHandler(CLIPBOARD_HANDLERS, IHybridModuleDefinition.class));
		CLIPBOARD_HANDLERS.put(IModuleMapping.class, new ModuleMappingClipboardHandler(CLIPBOARD_HANDLERS, IModuleMapping.class));
		CLIPBOARD_HANDLERS.put(IAppView.class, new AppViewClipboardHandler(CLIPBOARD_HANDLERS, IAppView.class));
		CLIPBOARD_HANDLERS.put(IScreenSet.class, new ScreenSetClipboardHandler(CLIPBOARD_HANDLERS, IScreenSet.class));
		CLIPBOARD_HANDLERS.put(IScreen.class, new ScreenClipboardHandler(CLIPBOARD_HANDLERS, IScreen.class));
		// IAbstractPage and IPage are registered with different handler classes. Because lookups
		// match keys exactly, an element's public type alone decides which of the two handlers it
		// gets.
		CLIPBOARD_HANDLERS.put(IAbstractPage.class, new AbstractPageClipboardHandler(CLIPBOARD_HANDLERS, IAbstractPage.class));
		// From here to the end of the block, each Project interface reuses the handler class of
		// its counterpart registered above, with a new instance built with the Project interface.
		// A lookup for a Project type never falls back to its counterpart's entry, so every
		// Project type needs its own line.
		CLIPBOARD_HANDLERS.put(ILayoutViewerProject.class, new LayoutViewerClipboardHandler(CLIPBOARD_HANDLERS, ILayoutViewerProject.class));
		CLIPBOARD_HANDLERS.put(IDomainModelProject.class, new DomainModelClipboardHandler(CLIPBOARD_HANDLERS, IDomainModelProject.class));
		CLIPBOARD_HANDLERS.put(IWebModelProject.class, new WebModelClipboardHandler(CLIPBOARD_HANDLERS, IWebModelProject.class));
		CLIPBOARD_HANDLERS.put(IServiceViewProject.class, new ServiceViewClipboardHandler(CLIPBOARD_HANDLERS, IServiceViewProject.class));
		CLIPBOARD_HANDLERS.put(IServicePortProject.class, new ServicePortClipboardHandler(CLIPBOARD_HANDLERS, IServicePortProject.class));
		CLIPBOARD_HANDLERS.put(IJobProject.class, new JobClipboardHandler(CLIPBOARD_HANDLERS, IJobProject.class));
		CLIPBOARD_HANDLERS.put(ISiteViewProject.class, new SiteViewClipboardHandler(CLIPBOARD_HANDLERS, ISiteViewProject.class));
		CLIPBOARD_HANDLERS.put(IWebViewProject.class, new WebViewClipboardHandler(CLIPBOARD_HANDLERS, IWebViewProject.class));
		CLIPBOARD_HANDLERS.put(IAreaProject.class, new AreaClipboardHandler(CLIPBOARD_HANDLERS, IAreaProject.class));
		CLIPBOARD_HANDLERS.put(IPageProject.class, new PageClipboardHandler(CLIPBOARD_HANDLERS, IPageProject.class));
		CLIPBOARD_HANDLERS.put(IMasterContainerProject.class, new MasterContainerClipboardHandler(CLIPBOARD_HANDLERS, IMasterContainerProject.class));
		CLIPBOARD_HANDLERS.put(IToolbarProject.class, new ToolbarClipboardHandler(CLIPBOARD_HANDLERS, IToolbarProject.class));
		CLIPBOARD_HANDLERS.put(IModuleDefinitionsBagProject.class, new DefinitionsBagClipboardHandler(CLIPBOARD_HANDLERS, IModuleDefinitionsBagProject.class));
		CLIPBOARD_HANDLERS.put(IActionDefinitionsBagProject.class, new DefinitionsBagClipboardHandler(CLIPBOARD_HANDLERS, IActionDefinitionsBagProject.class));
		CLIPBOARD_HANDLERS.put(IModuleViewProject.class, new ModuleViewClipboardHandler(CLIPBOARD_HANDLERS, IModuleViewProject.class));
		CLIPBOARD_HANDLERS.put(IModulePackageProject.class, new ModulePackageClipboardHandler(CLIPBOARD_HANDLERS, IModulePackageProject.class));
		CLIPBOARD_HANDLERS.put(IContentModuleDefinitionProject.class, new ContentModuleDefinitionClipboardHandler(CLIPBOARD_HANDLERS, IContentModuleDefinitionProject.class));
		CLIPBOARD_HANDLERS.put(IActionDefinitionProject.class, new ActionDefinitionClipboardHandler(CLIPBOARD_HANDLERS, IActionDefinitionProject.class));
		CLIPBOARD_HANDLERS.put(IHybridModuleDefinitionProject.class, new HybridModuleDefinitionClipboardHandler(CLIPBOARD_HANDLERS, IHybridModuleDefinitionProject.class));
		CLIPBOARD_HANDLERS.put(IAppViewProject.class, new AppViewClipboardHandler(CLIPBOARD_HANDLERS, IAppViewProject.class));
		CLIPBOARD_HANDLERS.put(IScreenSetProject.class, new ScreenSetClipboardHandler(CLIPBOARD_HANDLERS, IScreenSetProject.class));
		CLIPBOARD_HANDLERS.put(IScreenProject.class, new ScreenClipboardHandler(CLIPBOARD_HANDLERS, IScreenProject.class));
		CLIPBOARD_HANDLERS.put(IAbstractPageProject.class, new AbstractPageClipboardHandler(CLIPBOARD_HANDLERS, IAbstractPageProject.class));
		
		// Called only after every put, so the registry receives the map with all entries already
		// in place. Calling it earlier would hand over a partly filled map to anything that reads
		// it during registration. The "webml" key is the same literal that getQName passes to
		// MFElementHelper.
		MFRegistry.registerClipboardHandlers("webml", CLIPBOARD_HANDLERS);
	}
	
	/**
	 * Public, but the class is abstract and package-private, so this constructor runs only as the
	 * first step of a subclass constructor. By then class initialization, including handler
	 * registration, has already finished.
	 */
	public WebMLElement(Element elem, String modelId) {
		// Both values go straight to MFElement without checks. This class declares no instance
		// fields, so all per-element state lives in the superclass.
		super(elem, modelId);
	}

	/**
	 * Static and final, so subclasses can call it to build names but cannot replace it. Calling it
	 * from a subclass initializes this class if that has not happened yet.
	 */
	protected static final QName getQName(String name) {
		// Always passes "webml" as the second argument, the same literal that the static block
		// uses as the registry key.
		return MFElementHelper.getQName(name, "webml");
	}
	
	/**
	 * Returns the shared static map itself, not a per-instance map, so every element of every
	 * subclass reads and writes the same entries. Because the method is final, no subclass can
	 * supply a separate cache.
	 */
	protected final Map<String, XPath> getXPathCache() {
		return XPATH_CACHE;
	}
	
	/**
	 * Final, so every element finds its handler through its public type. It goes through the
	 * one-argument form below, which is not final, so a subclass that overrides that form also
	 * changes what this method returns. For example, an element whose public type is
	 * IConditionalCellVisibility.class gets the ConditionalVisibilityClipboardHandler instance
	 * that was built with that same class.
	 */
	public final IMFClipboardHandler getClipboardHandler() {
		// getPublicType is inherited, and its result is the only key used, so the element's
		// runtime implementation class plays no part in the lookup.
		return getClipboardHandler(getPublicType());
	}
	
	/**
	 * The argument need not be this element's own type, so callers can ask for the handler of any
	 * registered interface. The method never returns null: every value put in the static block is
	 * a newly constructed handler, and the default field is assigned during class initialization,
	 * before any instance exists.
	 */
	public IMFClipboardHandler getClipboardHandler(Class<? extends IMFElement> publicType) {
		IMFClipboardHandler handler = CLIPBOARD_HANDLERS.get(publicType);
		// get yields null both for a type with no entry and for a null publicType, since HashMap
		// accepts a null key and no entry uses one. Either case falls through to the default.
		if (handler != null) {
			return handler;
		} else {
			// The same default instance is returned for every miss, whatever type was asked for.
			return DEFAULT_CLIPBOARD_HANDLER;
		}
	}

	/**
	 * Casts whatever getRootElement returns to IWebProject. A root of any other type throws
	 * ClassCastException at this cast, while a null root passes the cast and is returned as null.
	 */
	public final IWebProject getWebProject() {
		return (IWebProject)getRootElement();
	}

	/**
	 * Climbs past any chain of IBag containers and returns the first ancestor that is not a bag.
	 * Example: a child held in bag B1, which sits in bag B2 under element M, starts at B1, moves
	 * to B2, then to M; M fails the instanceof test and is returned.
	 */
	public final IMFElement getParentElementLogically() {
		// Starts at the direct parent, so this element itself is never returned, even when it is
		// not a bag.
		IMFElement parent = getParentElement();
		// instanceof is false for null, so a walk that runs out of parents stops here and returns
		// null. The loop ends only when the chain reaches a non-bag or null parent.
		while (parent instanceof IBag) {
			parent = parent.getParentElement();
		}
		return parent;
	}

	/**
	 * Not final, unlike getComment, so a subclass may select its properties differently. The
	 * lookup delegates to the inherited selectElements with the name "Property" and null as the
	 * second argument.
	 */
	public List<IProperty> getPropertyList() {
		return selectElements("Property", null);
	}

	/**
	 * Final, so all elements fetch their comment the same way. The result of selectSingleElement
	 * is cast to IComment: a null result passes the cast and is returned as null, while an element
	 * of another type throws ClassCastException.
	 */
	public final IComment getComment() {
		return (IComment)selectSingleElement("Comment", null);
	}
}
