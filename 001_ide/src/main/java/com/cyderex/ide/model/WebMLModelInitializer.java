/*
 * Registers everything the "webml" model type needs with the static MFRegistry: namespace
 * prefixes, load and save processors, an operation manager, the element factory, XPath extension
 * functions, named XPath keys, a converter and a referenced-projects provider. init() builds eight
 * collections that link XML qualified names, public interfaces and implementation classes, and
 * passes them all to one MFFactory. It then hands that same factory to the keys that match by
 * interface. No state is kept in fields, and every object built leaves the method through a
 * registry call. The one order the code depends on is that the factory exists before the keys that
 * take it.
 */
package com.cyderex.ide.model;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.internal.mf.MFFactory;
import com.cyderex.commons.mf.IMFCustomConstructor;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFFactoryFilter;
import com.cyderex.commons.mf.IMFInitializer;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.XPathKey;
import com.cyderex.commons.mf.XPathKeySet;
import com.cyderex.commons.mf.operations.MFOperationManager;
import com.cyderex.ide.core.customconstructors.PluginEventConstructor;
import com.cyderex.ide.core.filters.OperationFactoryFilter;
import com.cyderex.ide.core.filters.SubEventElementFactoryFilter;
import com.cyderex.ide.core.filters.SubEventFactoryFilter;
import com.cyderex.ide.core.filters.SubUnitFactoryFilter;
import com.cyderex.ide.core.filters.SubVRuleFactoryFilter;
import com.cyderex.ide.core.filters.UnitSubElementFactoryFilter;
import com.cyderex.ide.core.filters.VRuleFactoryFilter;
import com.cyderex.ide.core.filters.VRuleSubElementFactoryFilter;
import com.cyderex.ide.core.filters.ViewComponentFactoryFilter;
import com.cyderex.ide.core.functions.GetAllAttributesFunction;
import com.cyderex.ide.core.functions.GetAncestorDomainClassesFunction;
import com.cyderex.ide.core.functions.GetSourceDomainClassIdFunction;
import com.cyderex.ide.core.functions.GetTargetDomainClassIdFunction;
import com.cyderex.ide.internal.model.AbstractPage;
import com.cyderex.ide.internal.model.AbstractPageProject;
import com.cyderex.ide.internal.model.Action;
import com.cyderex.ide.internal.model.ActionDefinition;
import com.cyderex.ide.internal.model.ActionDefinitionProject;
import com.cyderex.ide.internal.model.ActionDefinitionsBag;
import com.cyderex.ide.internal.model.ActionDefinitionsBagProject;
import com.cyderex.ide.internal.model.Alternative;
import com.cyderex.ide.internal.model.AppView;
import com.cyderex.ide.internal.model.AppViewProject;
import com.cyderex.ide.internal.model.Area;
import com.cyderex.ide.internal.model.AreaProject;
import com.cyderex.ide.internal.model.Association;
import com.cyderex.ide.internal.model.AssociationRole1;
import com.cyderex.ide.internal.model.AssociationRole2;
import com.cyderex.ide.internal.model.Attribute;
import com.cyderex.ide.internal.model.AttributesRestrictionCondition;
import com.cyderex.ide.internal.model.BPMResource;
import com.cyderex.ide.internal.model.BPMResources;
import com.cyderex.ide.internal.model.BackEvent;
import com.cyderex.ide.internal.model.BundleKey;
import com.cyderex.ide.internal.model.Cell;
import com.cyderex.ide.internal.model.Column;
import com.cyderex.ide.internal.model.Comment;
import com.cyderex.ide.internal.model.ComponentComputation;
import com.cyderex.ide.internal.model.ComponentConfiguration;
import com.cyderex.ide.internal.model.ConditionExpression;
import com.cyderex.ide.internal.model.ConditionalAttributeLayout;
import com.cyderex.ide.internal.model.ConditionalAttributeVisibility;
import com.cyderex.ide.internal.model.ConditionalCellVisibility;
import com.cyderex.ide.internal.model.ConditionalComponentVisibility;
import com.cyderex.ide.internal.model.ConditionalEventDisable;
import com.cyderex.ide.internal.model.ConditionalEventLayout;
import com.cyderex.ide.internal.model.ConditionalEventVisibility;
import com.cyderex.ide.internal.model.ConditionalFieldDisable;
import com.cyderex.ide.internal.model.ConditionalFieldLayout;
import com.cyderex.ide.internal.model.ConditionalFieldVisibility;
import com.cyderex.ide.internal.model.ConditionalGridVisibility;
import com.cyderex.ide.internal.model.ContentModuleDefinition;
import com.cyderex.ide.internal.model.ContentModuleDefinitionProject;
import com.cyderex.ide.internal.model.ContextParameter;
import com.cyderex.ide.internal.model.CookieStorageProvider;
import com.cyderex.ide.internal.model.CustomLinkPropagations;
import com.cyderex.ide.internal.model.CustomLocation;
import com.cyderex.ide.internal.model.DBError;
import com.cyderex.ide.internal.model.DBMetaData;
import com.cyderex.ide.internal.model.DataFlow;
import com.cyderex.ide.internal.model.DataServiceRestriction;
import com.cyderex.ide.internal.model.DataServices;
import com.cyderex.ide.internal.model.Database;
import com.cyderex.ide.internal.model.DomainClass;
import com.cyderex.ide.internal.model.DomainModel;
import com.cyderex.ide.internal.model.DomainModelProject;
import com.cyderex.ide.internal.model.ErrorEvent;
import com.cyderex.ide.internal.model.ErrorFlow;
import com.cyderex.ide.internal.model.ErrorPortDefinition;
import com.cyderex.ide.internal.model.Events;
import com.cyderex.ide.internal.model.ForeignKey;
import com.cyderex.ide.internal.model.Generalization;
import com.cyderex.ide.internal.model.GenericSystemEvent;
import com.cyderex.ide.internal.model.Grid;
import com.cyderex.ide.internal.model.HybridModuleDefinition;
import com.cyderex.ide.internal.model.HybridModuleDefinitionProject;
import com.cyderex.ide.internal.model.Index;
import com.cyderex.ide.internal.model.InputPort;
import com.cyderex.ide.internal.model.InputPortDefinition;
import com.cyderex.ide.internal.model.Job;
import com.cyderex.ide.internal.model.JobProject;
import com.cyderex.ide.internal.model.JoinColumn;
import com.cyderex.ide.internal.model.JumpBackEventParameter;
import com.cyderex.ide.internal.model.JumpEvent;
import com.cyderex.ide.internal.model.LandingEvent;
import com.cyderex.ide.internal.model.LandingEventParameter;
import com.cyderex.ide.internal.model.LayoutAttribute;
import com.cyderex.ide.internal.model.LayoutComponent;
import com.cyderex.ide.internal.model.LayoutEvent;
import com.cyderex.ide.internal.model.LayoutField;
import com.cyderex.ide.internal.model.LayoutFragment;
import com.cyderex.ide.internal.model.LayoutModule;
import com.cyderex.ide.internal.model.LayoutParameter;
import com.cyderex.ide.internal.model.LayoutViewer;
import com.cyderex.ide.internal.model.LayoutViewerProject;
import com.cyderex.ide.internal.model.LinkSequence;
import com.cyderex.ide.internal.model.LinkedResource;
import com.cyderex.ide.internal.model.Locale;
import com.cyderex.ide.internal.model.MasterContainer;
import com.cyderex.ide.internal.model.MasterContainerProject;
import com.cyderex.ide.internal.model.Module;
import com.cyderex.ide.internal.model.ModuleDefinitionsBag;
import com.cyderex.ide.internal.model.ModuleDefinitionsBagProject;
import com.cyderex.ide.internal.model.ModuleMapping;
import com.cyderex.ide.internal.model.ModulePackage;
import com.cyderex.ide.internal.model.ModulePackageProject;
import com.cyderex.ide.internal.model.ModuleView;
import com.cyderex.ide.internal.model.ModuleViewProject;
import com.cyderex.ide.internal.model.NavigationFlow;
import com.cyderex.ide.internal.model.OnLoadEvent;
import com.cyderex.ide.internal.model.OnSelectEvent;
import com.cyderex.ide.internal.model.OnSubmitEvent;
import com.cyderex.ide.internal.model.Operation;
import com.cyderex.ide.internal.model.Operations;
import com.cyderex.ide.internal.model.OutputPort;
import com.cyderex.ide.internal.model.OutputPortDefinition;
import com.cyderex.ide.internal.model.Page;
import com.cyderex.ide.internal.model.PageProject;
import com.cyderex.ide.internal.model.ParameterBinding;
import com.cyderex.ide.internal.model.ParameterDeclaration;
import com.cyderex.ide.internal.model.ParameterDeclarations;
import com.cyderex.ide.internal.model.PatternConfiguration;
import com.cyderex.ide.internal.model.PluginEvent;
import com.cyderex.ide.internal.model.PortDefinitionParameter;
import com.cyderex.ide.internal.model.Property;
import com.cyderex.ide.internal.model.ReferencedProject;
import com.cyderex.ide.internal.model.Role;
import com.cyderex.ide.internal.model.Roles;
import com.cyderex.ide.internal.model.Row;
import com.cyderex.ide.internal.model.RunningProfile;
import com.cyderex.ide.internal.model.RunningProfiles;
import com.cyderex.ide.internal.model.SMTPServer;
import com.cyderex.ide.internal.model.SQLDefinition;
import com.cyderex.ide.internal.model.Schema;
import com.cyderex.ide.internal.model.Screen;
import com.cyderex.ide.internal.model.ScreenProject;
import com.cyderex.ide.internal.model.ScreenSet;
import com.cyderex.ide.internal.model.ScreenSetProject;
import com.cyderex.ide.internal.model.Sequence;
import com.cyderex.ide.internal.model.ServiceClass;
import com.cyderex.ide.internal.model.ServiceDataProvider;
import com.cyderex.ide.internal.model.ServiceDataProviders;
import com.cyderex.ide.internal.model.ServiceMethod;
import com.cyderex.ide.internal.model.ServicePort;
import com.cyderex.ide.internal.model.ServicePortProject;
import com.cyderex.ide.internal.model.ServiceRole;
import com.cyderex.ide.internal.model.ServiceView;
import com.cyderex.ide.internal.model.ServiceViewProject;
import com.cyderex.ide.internal.model.SetContextEvent;
import com.cyderex.ide.internal.model.SiteView;
import com.cyderex.ide.internal.model.SiteViewProject;
import com.cyderex.ide.internal.model.StoredProcedure;
import com.cyderex.ide.internal.model.SubEvent;
import com.cyderex.ide.internal.model.SubEventElement;
import com.cyderex.ide.internal.model.SubPage;
import com.cyderex.ide.internal.model.SubProject;
import com.cyderex.ide.internal.model.SubType;
import com.cyderex.ide.internal.model.SubUnit;
import com.cyderex.ide.internal.model.SubVRule;
import com.cyderex.ide.internal.model.SuccessEvent;
import com.cyderex.ide.internal.model.SuccessFlow;
import com.cyderex.ide.internal.model.SuccessPortDefinition;
import com.cyderex.ide.internal.model.Table;
import com.cyderex.ide.internal.model.TextValue;
import com.cyderex.ide.internal.model.Toolbar;
import com.cyderex.ide.internal.model.ToolbarProject;
import com.cyderex.ide.internal.model.Trigger;
import com.cyderex.ide.internal.model.UnitSubElement;
import com.cyderex.ide.internal.model.UserAssociationRoleRestrictionCondition;
import com.cyderex.ide.internal.model.UserServiceOperation;
import com.cyderex.ide.internal.model.UserServices;
import com.cyderex.ide.internal.model.VRule;
import com.cyderex.ide.internal.model.VRuleSubElement;
import com.cyderex.ide.internal.model.VRules;
import com.cyderex.ide.internal.model.Variable;
import com.cyderex.ide.internal.model.ViewComponent;
import com.cyderex.ide.internal.model.ViewComponents;
import com.cyderex.ide.internal.model.WebModel;
import com.cyderex.ide.internal.model.WebModelProject;
import com.cyderex.ide.internal.model.WebProject;
import com.cyderex.ide.internal.model.WebServiceProvider;
import com.cyderex.ide.internal.model.WebView;
import com.cyderex.ide.internal.model.WebViewProject;
import com.cyderex.ide.internal.model.XsdProvider;
import com.cyderex.ide.internal.model.XsdResource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.QName;
import org.jaxen.XPathFunctionContext;

/**
 * Holds no fields, so each call to init builds fresh maps and fresh registry objects. A second
 * call passes a second set of new instances to the same registry methods under the same id. Names
 * used below without an import, such as IWebProject, IParameterFlow, WRModelPersister and
 * WebMLModelConverter, resolve from this class's own package. Java needs no import for types in
 * the same package.
 */
public class WebMLModelInitializer implements IMFInitializer {
	
	/**
	 * Declared final, so a subclass cannot replace or reorder the registration sequence. It takes
	 * no arguments and returns nothing. Its whole effect is the set of registry calls it makes,
	 * and a failure can only show up as an exception from one of the constructors or registry
	 * methods it invokes.
	 */
	public final void init() {
		// The one id that ties together the namespace map, operation manager, factory, function
		// context, key set, converter and provider registered below. The factory also receives it
		// as its last argument. Changing this literal changes every one of those registrations at
		// once. Any lookup made elsewhere with the old literal would then no longer match.
		String modelId="webml";
		// Namespace URIS
		Map<String, String> nsURIs = new HashMap<String, String>(); 
		// Prefix-to-URI pairs for six prefixes: bpm, db, gr, layout, temp and wrxsd. Of these,
		// only db and layout appear in the key patterns at the end of init, as in "db:JoinColumn"
		// and "layout:SubPage". A HashMap keeps one URI per prefix, so a repeated prefix here
		// would silently replace the earlier URI.
		nsURIs.put("bpm", "http://www.cyderex.com/2009/WebML/BPM"); 
		nsURIs.put("db", "http://www.cyderex.com/2006/WebML/Database"); 
		nsURIs.put("gr", "http://www.cyderex.com/2006/WebML/Graph"); 
		nsURIs.put("layout", "http://www.cyderex.com/2006/WebML/Layout"); 
		nsURIs.put("temp", "http://www.cyderex.com/2006/WebML/Temp");
		nsURIs.put("wrxsd", "http://www.cyderex.com/2012/WebML/WRXSD"); 
		// The map is handed over only after all six puts. A prefix added to nsURIs after this call
		// would reach the registry only if the registry keeps this same map instance rather than
		// copying it. New prefixes therefore belong above this line.
		MFRegistry.registerNamespaceURIs(modelId, nsURIs);
		
		// Persisters
		MFRegistry.registerModelPersister(new WRModelPersister());
		// The load and save processors, like the persister just before them, are registered
		// without the model id. These are the only registry calls in init that do not take modelId
		// as their first argument.
		MFRegistry.registerLoadProcessor(new WRLoadProcessor());
		MFRegistry.registerSaveProcessor(new WRSaveProcessor());
		
		// Operation manager
		MFOperationManager opManager=new MFOperationManager(); 
		// A fresh manager is created with its no-argument constructor and registered under the
		// model id. Nothing else in this method refers to opManager after this line.
		MFRegistry.registerOperationManager(modelId, opManager);
		
		// Model data structure
		Map<QName, Class<? extends MFElement>> classesByQName = Maps.newHashMap();
		// Maps each element QName to the implementation class the factory builds for it: 140
		// entries, from WebProject through AbstractPage. Every class put here has a matching
		// interface put, in the same order, in both qNamesByInterfaces and classesByInterfaces
		// below. A new element type therefore takes three puts. Because a HashMap keeps one class
		// per QName, a second put with an equal QName would silently replace the first.
		classesByQName.put(WebProject.QNAME, WebProject.class);
		classesByQName.put(LayoutViewer.QNAME, LayoutViewer.class);
		classesByQName.put(DomainModel.QNAME, DomainModel.class);
		// Written fully qualified because the model's Package class has no import. Without the
		// qualification, the simple name Package would resolve to java.lang.Package. The same
		// applies to the two interface-map entries for IPackage.
		classesByQName.put(com.cyderex.ide.internal.model.Package.QNAME, com.cyderex.ide.internal.model.Package.class);
		classesByQName.put(Database.QNAME, Database.class);
		classesByQName.put(DBMetaData.QNAME, DBMetaData.class);
		classesByQName.put(DBError.QNAME, DBError.class);
		classesByQName.put(Schema.QNAME, Schema.class);
		classesByQName.put(Sequence.QNAME, Sequence.class);
		classesByQName.put(Table.QNAME, Table.class);
		classesByQName.put(StoredProcedure.QNAME, StoredProcedure.class);
		classesByQName.put(JoinColumn.QNAME, JoinColumn.class);
		classesByQName.put(ForeignKey.QNAME, ForeignKey.class);
		classesByQName.put(Column.QNAME, Column.class);
		classesByQName.put(Index.QNAME, Index.class);
		classesByQName.put(SQLDefinition.QNAME, SQLDefinition.class);
		// DomainClass is registered here like any other element. The function get-ancestor-classes
		// and the two class-id functions registered near the end of init are the domain-class
		// helpers that work alongside it in XPath.
		classesByQName.put(DomainClass.QNAME, DomainClass.class);
		classesByQName.put(LinkedResource.QNAME, LinkedResource.class);
		classesByQName.put(ServiceDataProviders.QNAME, ServiceDataProviders.class);
		classesByQName.put(DataServices.QNAME, DataServices.class);
		classesByQName.put(ServiceClass.QNAME, ServiceClass.class);
		classesByQName.put(ServiceRole.QNAME, ServiceRole.class);
		classesByQName.put(ServiceMethod.QNAME, ServiceMethod.class);
		classesByQName.put(DataServiceRestriction.QNAME, DataServiceRestriction.class);
		classesByQName.put(AttributesRestrictionCondition.QNAME, AttributesRestrictionCondition.class);
		classesByQName.put(UserAssociationRoleRestrictionCondition.QNAME, UserAssociationRoleRestrictionCondition.class);
		classesByQName.put(UserServices.QNAME, UserServices.class);
		classesByQName.put(UserServiceOperation.QNAME, UserServiceOperation.class);
		classesByQName.put(Roles.QNAME, Roles.class);
		classesByQName.put(Role.QNAME, Role.class);
		classesByQName.put(BPMResources.QNAME, BPMResources.class);
		classesByQName.put(BPMResource.QNAME, BPMResource.class);
		classesByQName.put(RunningProfiles.QNAME, RunningProfiles.class);
		classesByQName.put(RunningProfile.QNAME, RunningProfile.class);
		classesByQName.put(SMTPServer.QNAME, SMTPServer.class);
		classesByQName.put(CookieStorageProvider.QNAME, CookieStorageProvider.class);
		classesByQName.put(XsdProvider.QNAME, XsdProvider.class);
		classesByQName.put(XsdResource.QNAME, XsdResource.class);
		classesByQName.put(WebServiceProvider.QNAME, WebServiceProvider.class);
		classesByQName.put(ServiceDataProvider.QNAME, ServiceDataProvider.class);
		classesByQName.put(SubProject.QNAME, SubProject.class);
		classesByQName.put(ReferencedProject.QNAME, ReferencedProject.class);
		classesByQName.put(BundleKey.QNAME, BundleKey.class);
		// Association, its two role classes and Generalization are indexed later by the
		// outgoingAssociations, incomingAssociations and incomingGeneralizations keys. Those keys
		// match these elements by the plain names "Association" and "Generalization".
		classesByQName.put(Association.QNAME, Association.class);
		classesByQName.put(AssociationRole1.QNAME, AssociationRole1.class);
		classesByQName.put(AssociationRole2.QNAME, AssociationRole2.class);
		classesByQName.put(Generalization.QNAME, Generalization.class);
		classesByQName.put(SubType.QNAME, SubType.class);
		classesByQName.put(Property.QNAME, Property.class);
		classesByQName.put(LayoutModule.QNAME, LayoutModule.class);
		classesByQName.put(LayoutComponent.QNAME, LayoutComponent.class);
		classesByQName.put(LayoutFragment.QNAME, LayoutFragment.class);
		classesByQName.put(LandingEventParameter.QNAME, LandingEventParameter.class);
		classesByQName.put(JumpBackEventParameter.QNAME, JumpBackEventParameter.class);
		classesByQName.put(ParameterDeclarations.QNAME, ParameterDeclarations.class);
		classesByQName.put(ParameterDeclaration.QNAME, ParameterDeclaration.class);
		classesByQName.put(Variable.QNAME, Variable.class);
		classesByQName.put(Comment.QNAME, Comment.class);
		classesByQName.put(Attribute.QNAME, Attribute.class);
		classesByQName.put(LayoutField.QNAME, LayoutField.class);
		classesByQName.put(LayoutEvent.QNAME, LayoutEvent.class);
		classesByQName.put(WebModel.QNAME, WebModel.class);
		classesByQName.put(ComponentConfiguration.QNAME, ComponentConfiguration.class);
		classesByQName.put(Locale.QNAME, Locale.class);
		classesByQName.put(PatternConfiguration.QNAME, PatternConfiguration.class);
		classesByQName.put(LayoutParameter.QNAME, LayoutParameter.class);
		// The eleven conditional layout, visibility and disable classes are registered one by one
		// here. Separately, two XPath keys at the end of init match them through the
		// IConditionalVisibility interface rather than by these QNames.
		classesByQName.put(ConditionalAttributeLayout.QNAME, ConditionalAttributeLayout.class);
		classesByQName.put(ConditionalFieldLayout.QNAME, ConditionalFieldLayout.class);
		classesByQName.put(ConditionalEventLayout.QNAME, ConditionalEventLayout.class);
		classesByQName.put(ConditionalGridVisibility.QNAME, ConditionalGridVisibility.class);
		classesByQName.put(ConditionalCellVisibility.QNAME, ConditionalCellVisibility.class);
		classesByQName.put(ConditionalComponentVisibility.QNAME, ConditionalComponentVisibility.class);
		classesByQName.put(ConditionalAttributeVisibility.QNAME, ConditionalAttributeVisibility.class);
		classesByQName.put(ConditionalFieldVisibility.QNAME, ConditionalFieldVisibility.class);
		classesByQName.put(ConditionalFieldDisable.QNAME, ConditionalFieldDisable.class);
		classesByQName.put(ConditionalEventVisibility.QNAME, ConditionalEventVisibility.class);
		classesByQName.put(ConditionalEventDisable.QNAME, ConditionalEventDisable.class);
		classesByQName.put(ServiceView.QNAME, ServiceView.class);
		classesByQName.put(ServicePort.QNAME, ServicePort.class);
		classesByQName.put(Job.QNAME, Job.class);
		classesByQName.put(Trigger.QNAME, Trigger.class);
		classesByQName.put(ContextParameter.QNAME, ContextParameter.class);
		classesByQName.put(SiteView.QNAME, SiteView.class);
		classesByQName.put(WebView.QNAME, WebView.class);
		classesByQName.put(Area.QNAME, Area.class);
		classesByQName.put(Grid.QNAME, Grid.class);
		classesByQName.put(Row.QNAME, Row.class);
		classesByQName.put(CustomLocation.QNAME, CustomLocation.class);
		classesByQName.put(Cell.QNAME, Cell.class);
		classesByQName.put(SubPage.QNAME, SubPage.class);
		classesByQName.put(TextValue.QNAME, TextValue.class);
		classesByQName.put(ConditionExpression.QNAME, ConditionExpression.class);
		classesByQName.put(LayoutAttribute.QNAME, LayoutAttribute.class);
		classesByQName.put(Page.QNAME, Page.class);
		classesByQName.put(MasterContainer.QNAME, MasterContainer.class);
		classesByQName.put(Alternative.QNAME, Alternative.class);
		classesByQName.put(LinkSequence.QNAME, LinkSequence.class);
		classesByQName.put(Toolbar.QNAME, Toolbar.class);
		classesByQName.put(CustomLinkPropagations.QNAME, CustomLinkPropagations.class);
		// ViewComponents is mapped by QName, but ViewComponent itself is not in this map. The same
		// holds for VRules versus VRule, Events versus the SubEvent classes, and Operations versus
		// Operation. The contained classes are reached through classesByFilters and
		// classesByInterfaces instead.
		classesByQName.put(ViewComponents.QNAME, ViewComponents.class);
		classesByQName.put(VRules.QNAME, VRules.class);
		classesByQName.put(Events.QNAME, Events.class);
		classesByQName.put(JumpEvent.QNAME, JumpEvent.class);
		classesByQName.put(LandingEvent.QNAME, LandingEvent.class);
		classesByQName.put(OnLoadEvent.QNAME, OnLoadEvent.class);
		classesByQName.put(OnSelectEvent.QNAME, OnSelectEvent.class);
		classesByQName.put(OnSubmitEvent.QNAME, OnSubmitEvent.class);
		classesByQName.put(BackEvent.QNAME, BackEvent.class);
		classesByQName.put(SetContextEvent.QNAME, SetContextEvent.class);
		classesByQName.put(GenericSystemEvent.QNAME, GenericSystemEvent.class);
		classesByQName.put(SuccessEvent.QNAME, SuccessEvent.class);
		classesByQName.put(ErrorEvent.QNAME, ErrorEvent.class);
		// Module and Action are indexed later by their @definition attribute through the
		// modulesByDefinition and actionsByDefinition keys, which match the plain names "Module"
		// and "Action".
		classesByQName.put(Module.QNAME, Module.class);
		classesByQName.put(Action.QNAME, Action.class);
		classesByQName.put(InputPortDefinition.QNAME, InputPortDefinition.class);
		classesByQName.put(OutputPortDefinition.QNAME, OutputPortDefinition.class);
		classesByQName.put(SuccessPortDefinition.QNAME, SuccessPortDefinition.class);
		classesByQName.put(ErrorPortDefinition.QNAME, ErrorPortDefinition.class);
		classesByQName.put(PortDefinitionParameter.QNAME, PortDefinitionParameter.class);
		classesByQName.put(InputPort.QNAME, InputPort.class);
		classesByQName.put(OutputPort.QNAME, OutputPort.class);
		classesByQName.put(Operations.QNAME, Operations.class);
		// These four flow classes are each indexed later by @to, under one key per element name.
		classesByQName.put(DataFlow.QNAME, DataFlow.class);
		classesByQName.put(NavigationFlow.QNAME, NavigationFlow.class);
		classesByQName.put(SuccessFlow.QNAME, SuccessFlow.class);
		classesByQName.put(ErrorFlow.QNAME, ErrorFlow.class);
		classesByQName.put(ParameterBinding.QNAME, ParameterBinding.class);
		classesByQName.put(ComponentComputation.QNAME, ComponentComputation.class);
		classesByQName.put(ModuleDefinitionsBag.QNAME, ModuleDefinitionsBag.class);
		classesByQName.put(ActionDefinitionsBag.QNAME, ActionDefinitionsBag.class);
		classesByQName.put(ModuleView.QNAME, ModuleView.class);
		classesByQName.put(ModulePackage.QNAME, ModulePackage.class);
		classesByQName.put(ContentModuleDefinition.QNAME, ContentModuleDefinition.class);
		classesByQName.put(ActionDefinition.QNAME, ActionDefinition.class);
		classesByQName.put(HybridModuleDefinition.QNAME, HybridModuleDefinition.class);
		classesByQName.put(ModuleMapping.QNAME, ModuleMapping.class);
		classesByQName.put(AppView.QNAME, AppView.class);
		classesByQName.put(ScreenSet.QNAME, ScreenSet.class);
		classesByQName.put(Screen.QNAME, Screen.class);
		classesByQName.put(AbstractPage.QNAME, AbstractPage.class);
		// Root element classes, keyed by their QName, with 24 entries in alphabetical order.
		// WebProject is the only class that is also in classesByQName; every other entry is a
		// *Project class that appears in no other QName map. The alphabetical order has no effect
		// on a HashMap. It does make the map easy to check against rootPublicTypes, which lists
		// the matching interfaces in the same order.
		Map<QName, Class<? extends IMFRootElement>> rootClassesByQName = new HashMap<QName, Class<? extends IMFRootElement>>();
		rootClassesByQName.put(AbstractPageProject.QNAME, AbstractPageProject.class);
		rootClassesByQName.put(ActionDefinitionProject.QNAME, ActionDefinitionProject.class);
		rootClassesByQName.put(ActionDefinitionsBagProject.QNAME, ActionDefinitionsBagProject.class);
		rootClassesByQName.put(AppViewProject.QNAME, AppViewProject.class);
		rootClassesByQName.put(AreaProject.QNAME, AreaProject.class);
		rootClassesByQName.put(ContentModuleDefinitionProject.QNAME, ContentModuleDefinitionProject.class);
		rootClassesByQName.put(DomainModelProject.QNAME, DomainModelProject.class);
		rootClassesByQName.put(HybridModuleDefinitionProject.QNAME, HybridModuleDefinitionProject.class);
		rootClassesByQName.put(JobProject.QNAME, JobProject.class);
		rootClassesByQName.put(LayoutViewerProject.QNAME, LayoutViewerProject.class);
		rootClassesByQName.put(MasterContainerProject.QNAME, MasterContainerProject.class);
		rootClassesByQName.put(ModuleDefinitionsBagProject.QNAME, ModuleDefinitionsBagProject.class);
		rootClassesByQName.put(ModulePackageProject.QNAME, ModulePackageProject.class);
		rootClassesByQName.put(ModuleViewProject.QNAME, ModuleViewProject.class);
		rootClassesByQName.put(PageProject.QNAME, PageProject.class);
		rootClassesByQName.put(ScreenProject.QNAME, ScreenProject.class);
		rootClassesByQName.put(ScreenSetProject.QNAME, ScreenSetProject.class);
		rootClassesByQName.put(ServicePortProject.QNAME, ServicePortProject.class);
		rootClassesByQName.put(ServiceViewProject.QNAME, ServiceViewProject.class);
		rootClassesByQName.put(SiteViewProject.QNAME, SiteViewProject.class);
		rootClassesByQName.put(ToolbarProject.QNAME, ToolbarProject.class);
		rootClassesByQName.put(WebModelProject.QNAME, WebModelProject.class);
		// WebProject is the one class present both here and in classesByQName. Its interface
		// IWebProject is also the first argument given to MFFactory.
		rootClassesByQName.put(WebProject.QNAME, WebProject.class);
		rootClassesByQName.put(WebViewProject.QNAME, WebViewProject.class);
		// A subset of the root map: each of its seven entries is also a put in rootClassesByQName.
		// Adding a leaf root here without the matching root put, or removing a root put without
		// removing the leaf one, would break that subset relation.
		Map<QName, Class<? extends IMFRootElement>> leafRootClassesByQName = new HashMap<QName, Class<? extends IMFRootElement>>();
		leafRootClassesByQName.put(AbstractPageProject.QNAME, AbstractPageProject.class);
		leafRootClassesByQName.put(ContentModuleDefinitionProject.QNAME, ContentModuleDefinitionProject.class);
		leafRootClassesByQName.put(JobProject.QNAME, JobProject.class);
		leafRootClassesByQName.put(MasterContainerProject.QNAME, MasterContainerProject.class);
		leafRootClassesByQName.put(PageProject.QNAME, PageProject.class);
		leafRootClassesByQName.put(ScreenProject.QNAME, ScreenProject.class);
		leafRootClassesByQName.put(ToolbarProject.QNAME, ToolbarProject.class);
		// Public interfaces of the root classes, one for each of the 24 entries in
		// rootClassesByQName and in the same alphabetical order. Unlike the maps, a List keeps
		// this order, and it would accept the same interface twice without complaint.
		List<Class<? extends IMFRootElement>> rootPublicTypes=new ArrayList<Class<? extends IMFRootElement>>();
		rootPublicTypes.add(IAbstractPageProject.class);
		rootPublicTypes.add(IActionDefinitionProject.class);
		rootPublicTypes.add(IActionDefinitionsBagProject.class);
		rootPublicTypes.add(IAppViewProject.class);
		rootPublicTypes.add(IAreaProject.class);
		rootPublicTypes.add(IContentModuleDefinitionProject.class);
		rootPublicTypes.add(IDomainModelProject.class);
		rootPublicTypes.add(IHybridModuleDefinitionProject.class);
		rootPublicTypes.add(IJobProject.class);
		rootPublicTypes.add(ILayoutViewerProject.class);
		rootPublicTypes.add(IMasterContainerProject.class);
		rootPublicTypes.add(IModuleDefinitionsBagProject.class);
		rootPublicTypes.add(IModulePackageProject.class);
		rootPublicTypes.add(IModuleViewProject.class);
		rootPublicTypes.add(IPageProject.class);
		rootPublicTypes.add(IScreenProject.class);
		rootPublicTypes.add(IScreenSetProject.class);
		rootPublicTypes.add(IServicePortProject.class);
		rootPublicTypes.add(IServiceViewProject.class);
		rootPublicTypes.add(ISiteViewProject.class);
		rootPublicTypes.add(IToolbarProject.class);
		rootPublicTypes.add(IWebModelProject.class);
		// IWebProject is the only root interface that also appears in qNamesByInterfaces and
		// classesByInterfaces. The other *Project interfaces are listed only here.
		rootPublicTypes.add(IWebProject.class);
		rootPublicTypes.add(IWebViewProject.class);
		// Classes that have no QName entry and are selected by a filter instead. Because this is a
		// LinkedHashMap, the factory receives the filters in insertion order: VRule, SubVRule,
		// VRuleSubElement, SubEvent, SubEventElement, SubUnit, UnitSubElement, ViewComponent,
		// Operation. Each key is a new filter instance, so no two entries can collide unless a
		// filter class defines equality that makes them equal. Moving a put changes the order the
		// factory sees.
		Map<IMFFactoryFilter, Class<? extends MFElement>> classesByFilters = Maps.newLinkedHashMap();
		// A HashSet, so unlike the filters the custom constructors carry no order. The only one
		// added is PluginEventConstructor.
		Collection<IMFCustomConstructor> customConstructors = Sets.newHashSet();
		classesByFilters.put(new VRuleFactoryFilter(), VRule.class);
		classesByFilters.put(new SubVRuleFactoryFilter(), SubVRule.class);
		classesByFilters.put(new VRuleSubElementFactoryFilter(), VRuleSubElement.class);
		// Goes into the constructor set, not the filter map, even though it sits among the filter
		// puts. Its position here has no effect on the order of classesByFilters. PluginEvent,
		// like the filtered classes, has no QName entry and appears otherwise only in
		// classesByInterfaces.
		customConstructors.add(new PluginEventConstructor());
		classesByFilters.put(new SubEventFactoryFilter(), SubEvent.class);
		classesByFilters.put(new SubEventElementFactoryFilter(), SubEventElement.class);
		classesByFilters.put(new SubUnitFactoryFilter(), SubUnit.class);
		classesByFilters.put(new UnitSubElementFactoryFilter(), UnitSubElement.class);
		classesByFilters.put(new ViewComponentFactoryFilter(), ViewComponent.class);
		classesByFilters.put(new OperationFactoryFilter(), Operation.class);
		// Maps each public interface to the QName of its element: the same 140 element types as
		// classesByQName, in the same order. The nine filter-built classes and PluginEvent have no
		// entry here, so none of those ten interfaces can be turned into a QName through this
		// table.
		Map<Class<? extends IMFElement>, QName> qNamesByInterfaces = Maps.newHashMap();
		// The value is the same WebProject.QNAME that keys both classesByQName and
		// rootClassesByQName.
		qNamesByInterfaces.put(IWebProject.class, WebProject.QNAME);
		qNamesByInterfaces.put(ILayoutViewer.class, LayoutViewer.QNAME);
		qNamesByInterfaces.put(IDomainModel.class, DomainModel.QNAME);
		// Uses the fully qualified Package class for the same reason as the QName map entry: the
		// simple name would otherwise mean java.lang.Package.
		qNamesByInterfaces.put(IPackage.class, com.cyderex.ide.internal.model.Package.QNAME);
		qNamesByInterfaces.put(IDatabase.class, Database.QNAME);
		qNamesByInterfaces.put(IDBMetaData.class, DBMetaData.QNAME);
		qNamesByInterfaces.put(IDBError.class, DBError.QNAME);
		qNamesByInterfaces.put(ISchema.class, Schema.QNAME);
		qNamesByInterfaces.put(ISequence.class, Sequence.QNAME);
		qNamesByInterfaces.put(ITable.class, Table.QNAME);
		qNamesByInterfaces.put(IStoredProcedure.class, StoredProcedure.QNAME);
		qNamesByInterfaces.put(IJoinColumn.class, JoinColumn.QNAME);
		qNamesByInterfaces.put(IForeignKey.class, ForeignKey.QNAME);
		qNamesByInterfaces.put(IColumn.class, Column.QNAME);
		qNamesByInterfaces.put(IIndex.class, Index.QNAME);
		qNamesByInterfaces.put(ISQLDefinition.class, SQLDefinition.QNAME);
		qNamesByInterfaces.put(IDomainClass.class, DomainClass.QNAME);
		qNamesByInterfaces.put(ILinkedResource.class, LinkedResource.QNAME);
		qNamesByInterfaces.put(IServiceDataProviders.class, ServiceDataProviders.QNAME);
		qNamesByInterfaces.put(IDataServices.class, DataServices.QNAME);
		qNamesByInterfaces.put(IServiceClass.class, ServiceClass.QNAME);
		qNamesByInterfaces.put(IServiceRole.class, ServiceRole.QNAME);
		qNamesByInterfaces.put(IServiceMethod.class, ServiceMethod.QNAME);
		qNamesByInterfaces.put(IDataServiceRestriction.class, DataServiceRestriction.QNAME);
		qNamesByInterfaces.put(IAttributesRestrictionCondition.class, AttributesRestrictionCondition.QNAME);
		qNamesByInterfaces.put(IUserAssociationRoleRestrictionCondition.class, UserAssociationRoleRestrictionCondition.QNAME);
		qNamesByInterfaces.put(IUserServices.class, UserServices.QNAME);
		qNamesByInterfaces.put(IUserServiceOperation.class, UserServiceOperation.QNAME);
		qNamesByInterfaces.put(IRoles.class, Roles.QNAME);
		qNamesByInterfaces.put(IRole.class, Role.QNAME);
		qNamesByInterfaces.put(IBPMResources.class, BPMResources.QNAME);
		qNamesByInterfaces.put(IBPMResource.class, BPMResource.QNAME);
		qNamesByInterfaces.put(IRunningProfiles.class, RunningProfiles.QNAME);
		qNamesByInterfaces.put(IRunningProfile.class, RunningProfile.QNAME);
		qNamesByInterfaces.put(ISMTPServer.class, SMTPServer.QNAME);
		qNamesByInterfaces.put(ICookieStorageProvider.class, CookieStorageProvider.QNAME);
		qNamesByInterfaces.put(IXsdProvider.class, XsdProvider.QNAME);
		qNamesByInterfaces.put(IXsdResource.class, XsdResource.QNAME);
		qNamesByInterfaces.put(IWebServiceProvider.class, WebServiceProvider.QNAME);
		qNamesByInterfaces.put(IServiceDataProvider.class, ServiceDataProvider.QNAME);
		qNamesByInterfaces.put(ISubProject.class, SubProject.QNAME);
		qNamesByInterfaces.put(IReferencedProject.class, ReferencedProject.QNAME);
		qNamesByInterfaces.put(IBundleKey.class, BundleKey.QNAME);
		qNamesByInterfaces.put(IAssociation.class, Association.QNAME);
		qNamesByInterfaces.put(IAssociationRole1.class, AssociationRole1.QNAME);
		qNamesByInterfaces.put(IAssociationRole2.class, AssociationRole2.QNAME);
		qNamesByInterfaces.put(IGeneralization.class, Generalization.QNAME);
		qNamesByInterfaces.put(ISubType.class, SubType.QNAME);
		qNamesByInterfaces.put(IProperty.class, Property.QNAME);
		qNamesByInterfaces.put(ILayoutModule.class, LayoutModule.QNAME);
		qNamesByInterfaces.put(ILayoutComponent.class, LayoutComponent.QNAME);
		qNamesByInterfaces.put(ILayoutFragment.class, LayoutFragment.QNAME);
		qNamesByInterfaces.put(ILandingEventParameter.class, LandingEventParameter.QNAME);
		qNamesByInterfaces.put(IJumpBackEventParameter.class, JumpBackEventParameter.QNAME);
		qNamesByInterfaces.put(IParameterDeclarations.class, ParameterDeclarations.QNAME);
		qNamesByInterfaces.put(IParameterDeclaration.class, ParameterDeclaration.QNAME);
		qNamesByInterfaces.put(IVariable.class, Variable.QNAME);
		qNamesByInterfaces.put(IComment.class, Comment.QNAME);
		qNamesByInterfaces.put(IAttribute.class, Attribute.QNAME);
		qNamesByInterfaces.put(ILayoutField.class, LayoutField.QNAME);
		qNamesByInterfaces.put(ILayoutEvent.class, LayoutEvent.QNAME);
		qNamesByInterfaces.put(IWebModel.class, WebModel.QNAME);
		qNamesByInterfaces.put(IComponentConfiguration.class, ComponentConfiguration.QNAME);
		qNamesByInterfaces.put(ILocale.class, Locale.QNAME);
		qNamesByInterfaces.put(IPatternConfiguration.class, PatternConfiguration.QNAME);
		qNamesByInterfaces.put(ILayoutParameter.class, LayoutParameter.QNAME);
		qNamesByInterfaces.put(IConditionalAttributeLayout.class, ConditionalAttributeLayout.QNAME);
		qNamesByInterfaces.put(IConditionalFieldLayout.class, ConditionalFieldLayout.QNAME);
		qNamesByInterfaces.put(IConditionalEventLayout.class, ConditionalEventLayout.QNAME);
		qNamesByInterfaces.put(IConditionalGridVisibility.class, ConditionalGridVisibility.QNAME);
		qNamesByInterfaces.put(IConditionalCellVisibility.class, ConditionalCellVisibility.QNAME);
		qNamesByInterfaces.put(IConditionalComponentVisibility.class, ConditionalComponentVisibility.QNAME);
		qNamesByInterfaces.put(IConditionalAttributeVisibility.class, ConditionalAttributeVisibility.QNAME);
		qNamesByInterfaces.put(IConditionalFieldVisibility.class, ConditionalFieldVisibility.QNAME);
		qNamesByInterfaces.put(IConditionalFieldDisable.class, ConditionalFieldDisable.QNAME);
		qNamesByInterfaces.put(IConditionalEventVisibility.class, ConditionalEventVisibility.QNAME);
		qNamesByInterfaces.put(IConditionalEventDisable.class, ConditionalEventDisable.QNAME);
		qNamesByInterfaces.put(IServiceView.class, ServiceView.QNAME);
		qNamesByInterfaces.put(IServicePort.class, ServicePort.QNAME);
		qNamesByInterfaces.put(IJob.class, Job.QNAME);
		qNamesByInterfaces.put(ITrigger.class, Trigger.QNAME);
		qNamesByInterfaces.put(IContextParameter.class, ContextParameter.QNAME);
		qNamesByInterfaces.put(ISiteView.class, SiteView.QNAME);
		qNamesByInterfaces.put(IWebView.class, WebView.QNAME);
		qNamesByInterfaces.put(IArea.class, Area.QNAME);
		qNamesByInterfaces.put(IGrid.class, Grid.QNAME);
		qNamesByInterfaces.put(IRow.class, Row.QNAME);
		qNamesByInterfaces.put(ICustomLocation.class, CustomLocation.QNAME);
		qNamesByInterfaces.put(ICell.class, Cell.QNAME);
		qNamesByInterfaces.put(ISubPage.class, SubPage.QNAME);
		qNamesByInterfaces.put(ITextValue.class, TextValue.QNAME);
		qNamesByInterfaces.put(IConditionExpression.class, ConditionExpression.QNAME);
		qNamesByInterfaces.put(ILayoutAttribute.class, LayoutAttribute.QNAME);
		qNamesByInterfaces.put(IPage.class, Page.QNAME);
		qNamesByInterfaces.put(IMasterContainer.class, MasterContainer.QNAME);
		qNamesByInterfaces.put(IAlternative.class, Alternative.QNAME);
		qNamesByInterfaces.put(ILinkSequence.class, LinkSequence.QNAME);
		qNamesByInterfaces.put(IToolbar.class, Toolbar.QNAME);
		qNamesByInterfaces.put(ICustomLinkPropagations.class, CustomLinkPropagations.QNAME);
		qNamesByInterfaces.put(IViewComponents.class, ViewComponents.QNAME);
		qNamesByInterfaces.put(IVRules.class, VRules.QNAME);
		qNamesByInterfaces.put(IEvents.class, Events.QNAME);
		qNamesByInterfaces.put(IJumpEvent.class, JumpEvent.QNAME);
		qNamesByInterfaces.put(ILandingEvent.class, LandingEvent.QNAME);
		qNamesByInterfaces.put(IOnLoadEvent.class, OnLoadEvent.QNAME);
		qNamesByInterfaces.put(IOnSelectEvent.class, OnSelectEvent.QNAME);
		qNamesByInterfaces.put(IOnSubmitEvent.class, OnSubmitEvent.QNAME);
		qNamesByInterfaces.put(IBackEvent.class, BackEvent.QNAME);
		qNamesByInterfaces.put(ISetContextEvent.class, SetContextEvent.QNAME);
		qNamesByInterfaces.put(IGenericSystemEvent.class, GenericSystemEvent.QNAME);
		qNamesByInterfaces.put(ISuccessEvent.class, SuccessEvent.QNAME);
		qNamesByInterfaces.put(IErrorEvent.class, ErrorEvent.QNAME);
		qNamesByInterfaces.put(IModule.class, Module.QNAME);
		qNamesByInterfaces.put(IAction.class, Action.QNAME);
		qNamesByInterfaces.put(IInputPortDefinition.class, InputPortDefinition.QNAME);
		qNamesByInterfaces.put(IOutputPortDefinition.class, OutputPortDefinition.QNAME);
		qNamesByInterfaces.put(ISuccessPortDefinition.class, SuccessPortDefinition.QNAME);
		qNamesByInterfaces.put(IErrorPortDefinition.class, ErrorPortDefinition.QNAME);
		qNamesByInterfaces.put(IPortDefinitionParameter.class, PortDefinitionParameter.QNAME);
		qNamesByInterfaces.put(IInputPort.class, InputPort.QNAME);
		qNamesByInterfaces.put(IOutputPort.class, OutputPort.QNAME);
		qNamesByInterfaces.put(IOperations.class, Operations.QNAME);
		qNamesByInterfaces.put(IDataFlow.class, DataFlow.QNAME);
		qNamesByInterfaces.put(INavigationFlow.class, NavigationFlow.QNAME);
		qNamesByInterfaces.put(ISuccessFlow.class, SuccessFlow.QNAME);
		qNamesByInterfaces.put(IErrorFlow.class, ErrorFlow.QNAME);
		qNamesByInterfaces.put(IParameterBinding.class, ParameterBinding.QNAME);
		qNamesByInterfaces.put(IComponentComputation.class, ComponentComputation.QNAME);
		qNamesByInterfaces.put(IModuleDefinitionsBag.class, ModuleDefinitionsBag.QNAME);
		qNamesByInterfaces.put(IActionDefinitionsBag.class, ActionDefinitionsBag.QNAME);
		qNamesByInterfaces.put(IModuleView.class, ModuleView.QNAME);
		qNamesByInterfaces.put(IModulePackage.class, ModulePackage.QNAME);
		qNamesByInterfaces.put(IContentModuleDefinition.class, ContentModuleDefinition.QNAME);
		qNamesByInterfaces.put(IActionDefinition.class, ActionDefinition.QNAME);
		qNamesByInterfaces.put(IHybridModuleDefinition.class, HybridModuleDefinition.QNAME);
		qNamesByInterfaces.put(IModuleMapping.class, ModuleMapping.QNAME);
		qNamesByInterfaces.put(IAppView.class, AppView.QNAME);
		qNamesByInterfaces.put(IScreenSet.class, ScreenSet.QNAME);
		qNamesByInterfaces.put(IScreen.class, Screen.QNAME);
		qNamesByInterfaces.put(IAbstractPage.class, AbstractPage.QNAME);
		// The widest table, with 150 entries mapping interface to implementation class. It holds
		// the 140 interfaces of qNamesByInterfaces plus ten more: IVRule, ISubVRule,
		// IVRuleSubElement, IPluginEvent, ISubEvent, ISubEventElement, ISubUnit, IUnitSubElement,
		// IViewComponent and IOperation. Those ten are exactly the classes reached through
		// classesByFilters or the custom constructor. Apart from IWebProject, no root *Project
		// interface is listed here.
		Map<Class<? extends IMFElement>, Class<? extends MFElement>> classesByInterfaces = Maps.newHashMap();
		classesByInterfaces.put(IWebProject.class, WebProject.class);
		classesByInterfaces.put(ILayoutViewer.class, LayoutViewer.class);
		classesByInterfaces.put(IDomainModel.class, DomainModel.class);
		classesByInterfaces.put(IPackage.class, com.cyderex.ide.internal.model.Package.class);
		classesByInterfaces.put(IDatabase.class, Database.class);
		classesByInterfaces.put(IDBMetaData.class, DBMetaData.class);
		classesByInterfaces.put(IDBError.class, DBError.class);
		classesByInterfaces.put(ISchema.class, Schema.class);
		classesByInterfaces.put(ISequence.class, Sequence.class);
		classesByInterfaces.put(ITable.class, Table.class);
		classesByInterfaces.put(IStoredProcedure.class, StoredProcedure.class);
		classesByInterfaces.put(IJoinColumn.class, JoinColumn.class);
		classesByInterfaces.put(IForeignKey.class, ForeignKey.class);
		classesByInterfaces.put(IColumn.class, Column.class);
		classesByInterfaces.put(IIndex.class, Index.class);
		classesByInterfaces.put(ISQLDefinition.class, SQLDefinition.class);
		classesByInterfaces.put(IDomainClass.class, DomainClass.class);
		classesByInterfaces.put(ILinkedResource.class, LinkedResource.class);
		classesByInterfaces.put(IServiceDataProviders.class, ServiceDataProviders.class);
		classesByInterfaces.put(IDataServices.class, DataServices.class);
		classesByInterfaces.put(IServiceClass.class, ServiceClass.class);
		classesByInterfaces.put(IServiceRole.class, ServiceRole.class);
		classesByInterfaces.put(IServiceMethod.class, ServiceMethod.class);
		classesByInterfaces.put(IDataServiceRestriction.class, DataServiceRestriction.class);
		classesByInterfaces.put(IAttributesRestrictionCondition.class, AttributesRestrictionCondition.class);
		classesByInterfaces.put(IUserAssociationRoleRestrictionCondition.class, UserAssociationRoleRestrictionCondition.class);
		classesByInterfaces.put(IUserServices.class, UserServices.class);
		classesByInterfaces.put(IUserServiceOperation.class, UserServiceOperation.class);
		classesByInterfaces.put(IRoles.class, Roles.class);
		classesByInterfaces.put(IRole.class, Role.class);
		classesByInterfaces.put(IBPMResources.class, BPMResources.class);
		classesByInterfaces.put(IBPMResource.class, BPMResource.class);
		classesByInterfaces.put(IRunningProfiles.class, RunningProfiles.class);
		classesByInterfaces.put(IRunningProfile.class, RunningProfile.class);
		classesByInterfaces.put(ISMTPServer.class, SMTPServer.class);
		classesByInterfaces.put(ICookieStorageProvider.class, CookieStorageProvider.class);
		classesByInterfaces.put(IXsdProvider.class, XsdProvider.class);
		classesByInterfaces.put(IXsdResource.class, XsdResource.class);
		classesByInterfaces.put(IWebServiceProvider.class, WebServiceProvider.class);
		classesByInterfaces.put(IServiceDataProvider.class, ServiceDataProvider.class);
		classesByInterfaces.put(ISubProject.class, SubProject.class);
		classesByInterfaces.put(IReferencedProject.class, ReferencedProject.class);
		classesByInterfaces.put(IBundleKey.class, BundleKey.class);
		classesByInterfaces.put(IAssociation.class, Association.class);
		classesByInterfaces.put(IAssociationRole1.class, AssociationRole1.class);
		classesByInterfaces.put(IAssociationRole2.class, AssociationRole2.class);
		classesByInterfaces.put(IGeneralization.class, Generalization.class);
		classesByInterfaces.put(ISubType.class, SubType.class);
		classesByInterfaces.put(IProperty.class, Property.class);
		classesByInterfaces.put(ILayoutModule.class, LayoutModule.class);
		classesByInterfaces.put(ILayoutComponent.class, LayoutComponent.class);
		classesByInterfaces.put(ILayoutFragment.class, LayoutFragment.class);
		classesByInterfaces.put(ILandingEventParameter.class, LandingEventParameter.class);
		classesByInterfaces.put(IJumpBackEventParameter.class, JumpBackEventParameter.class);
		classesByInterfaces.put(IParameterDeclarations.class, ParameterDeclarations.class);
		classesByInterfaces.put(IParameterDeclaration.class, ParameterDeclaration.class);
		classesByInterfaces.put(IVariable.class, Variable.class);
		classesByInterfaces.put(IComment.class, Comment.class);
		classesByInterfaces.put(IAttribute.class, Attribute.class);
		classesByInterfaces.put(ILayoutField.class, LayoutField.class);
		classesByInterfaces.put(ILayoutEvent.class, LayoutEvent.class);
		classesByInterfaces.put(IWebModel.class, WebModel.class);
		classesByInterfaces.put(IComponentConfiguration.class, ComponentConfiguration.class);
		classesByInterfaces.put(ILocale.class, Locale.class);
		classesByInterfaces.put(IPatternConfiguration.class, PatternConfiguration.class);
		classesByInterfaces.put(ILayoutParameter.class, LayoutParameter.class);
		classesByInterfaces.put(IConditionalAttributeLayout.class, ConditionalAttributeLayout.class);
		classesByInterfaces.put(IConditionalFieldLayout.class, ConditionalFieldLayout.class);
		classesByInterfaces.put(IConditionalEventLayout.class, ConditionalEventLayout.class);
		classesByInterfaces.put(IConditionalGridVisibility.class, ConditionalGridVisibility.class);
		classesByInterfaces.put(IConditionalCellVisibility.class, ConditionalCellVisibility.class);
		classesByInterfaces.put(IConditionalComponentVisibility.class, ConditionalComponentVisibility.class);
		classesByInterfaces.put(IConditionalAttributeVisibility.class, ConditionalAttributeVisibility.class);
		classesByInterfaces.put(IConditionalFieldVisibility.class, ConditionalFieldVisibility.class);
		classesByInterfaces.put(IConditionalFieldDisable.class, ConditionalFieldDisable.class);
		classesByInterfaces.put(IConditionalEventVisibility.class, ConditionalEventVisibility.class);
		classesByInterfaces.put(IConditionalEventDisable.class, ConditionalEventDisable.class);
		classesByInterfaces.put(IServiceView.class, ServiceView.class);
		classesByInterfaces.put(IServicePort.class, ServicePort.class);
		classesByInterfaces.put(IJob.class, Job.class);
		classesByInterfaces.put(ITrigger.class, Trigger.class);
		classesByInterfaces.put(IContextParameter.class, ContextParameter.class);
		classesByInterfaces.put(ISiteView.class, SiteView.class);
		classesByInterfaces.put(IWebView.class, WebView.class);
		classesByInterfaces.put(IArea.class, Area.class);
		classesByInterfaces.put(IGrid.class, Grid.class);
		classesByInterfaces.put(IRow.class, Row.class);
		classesByInterfaces.put(ICustomLocation.class, CustomLocation.class);
		classesByInterfaces.put(ICell.class, Cell.class);
		classesByInterfaces.put(ISubPage.class, SubPage.class);
		classesByInterfaces.put(ITextValue.class, TextValue.class);
		classesByInterfaces.put(IConditionExpression.class, ConditionExpression.class);
		classesByInterfaces.put(ILayoutAttribute.class, LayoutAttribute.class);
		classesByInterfaces.put(IPage.class, Page.class);
		classesByInterfaces.put(IMasterContainer.class, MasterContainer.class);
		classesByInterfaces.put(IAlternative.class, Alternative.class);
		classesByInterfaces.put(ILinkSequence.class, LinkSequence.class);
		classesByInterfaces.put(IToolbar.class, Toolbar.class);
		classesByInterfaces.put(ICustomLinkPropagations.class, CustomLinkPropagations.class);
		classesByInterfaces.put(IViewComponents.class, ViewComponents.class);
		classesByInterfaces.put(IVRules.class, VRules.class);
		// VRule, SubVRule and VRuleSubElement have no QName entry anywhere. Besides their filters,
		// this is their only registration, placed right after the VRules container they sit next
		// to in the QName map.
		classesByInterfaces.put(IVRule.class, VRule.class);
		classesByInterfaces.put(ISubVRule.class, SubVRule.class);
		classesByInterfaces.put(IVRuleSubElement.class, VRuleSubElement.class);
		classesByInterfaces.put(IEvents.class, Events.class);
		classesByInterfaces.put(IJumpEvent.class, JumpEvent.class);
		classesByInterfaces.put(ILandingEvent.class, LandingEvent.class);
		classesByInterfaces.put(IOnLoadEvent.class, OnLoadEvent.class);
		classesByInterfaces.put(IOnSelectEvent.class, OnSelectEvent.class);
		classesByInterfaces.put(IOnSubmitEvent.class, OnSubmitEvent.class);
		classesByInterfaces.put(IBackEvent.class, BackEvent.class);
		classesByInterfaces.put(ISetContextEvent.class, SetContextEvent.class);
		classesByInterfaces.put(IGenericSystemEvent.class, GenericSystemEvent.class);
		// PluginEvent appears in no QName map. Apart from this entry, its only registration is
		// PluginEventConstructor in customConstructors.
		classesByInterfaces.put(IPluginEvent.class, PluginEvent.class);
		classesByInterfaces.put(ISubEvent.class, SubEvent.class);
		classesByInterfaces.put(ISubEventElement.class, SubEventElement.class);
		classesByInterfaces.put(ISuccessEvent.class, SuccessEvent.class);
		classesByInterfaces.put(IErrorEvent.class, ErrorEvent.class);
		classesByInterfaces.put(IModule.class, Module.class);
		classesByInterfaces.put(IAction.class, Action.class);
		classesByInterfaces.put(IInputPortDefinition.class, InputPortDefinition.class);
		classesByInterfaces.put(IOutputPortDefinition.class, OutputPortDefinition.class);
		classesByInterfaces.put(ISuccessPortDefinition.class, SuccessPortDefinition.class);
		classesByInterfaces.put(IErrorPortDefinition.class, ErrorPortDefinition.class);
		classesByInterfaces.put(IPortDefinitionParameter.class, PortDefinitionParameter.class);
		classesByInterfaces.put(IInputPort.class, InputPort.class);
		classesByInterfaces.put(IOutputPort.class, OutputPort.class);
		// SubUnit, UnitSubElement, ViewComponent and Operation, like the rule and event
		// sub-classes above, each pair a filter in classesByFilters with this interface entry and
		// nothing in the QName tables.
		classesByInterfaces.put(ISubUnit.class, SubUnit.class);
		classesByInterfaces.put(IUnitSubElement.class, UnitSubElement.class);
		classesByInterfaces.put(IViewComponent.class, ViewComponent.class);
		classesByInterfaces.put(IOperation.class, Operation.class);
		classesByInterfaces.put(IOperations.class, Operations.class);
		classesByInterfaces.put(IDataFlow.class, DataFlow.class);
		classesByInterfaces.put(INavigationFlow.class, NavigationFlow.class);
		classesByInterfaces.put(ISuccessFlow.class, SuccessFlow.class);
		classesByInterfaces.put(IErrorFlow.class, ErrorFlow.class);
		classesByInterfaces.put(IParameterBinding.class, ParameterBinding.class);
		classesByInterfaces.put(IComponentComputation.class, ComponentComputation.class);
		classesByInterfaces.put(IModuleDefinitionsBag.class, ModuleDefinitionsBag.class);
		classesByInterfaces.put(IActionDefinitionsBag.class, ActionDefinitionsBag.class);
		classesByInterfaces.put(IModuleView.class, ModuleView.class);
		classesByInterfaces.put(IModulePackage.class, ModulePackage.class);
		classesByInterfaces.put(IContentModuleDefinition.class, ContentModuleDefinition.class);
		classesByInterfaces.put(IActionDefinition.class, ActionDefinition.class);
		classesByInterfaces.put(IHybridModuleDefinition.class, HybridModuleDefinition.class);
		classesByInterfaces.put(IModuleMapping.class, ModuleMapping.class);
		classesByInterfaces.put(IAppView.class, AppView.class);
		classesByInterfaces.put(IScreenSet.class, ScreenSet.class);
		classesByInterfaces.put(IScreen.class, Screen.class);
		classesByInterfaces.put(IAbstractPage.class, AbstractPage.class);
		// The factory receives the maps exactly as built above, and this method does not touch
		// them afterwards. IWebProject is passed as the first argument.
		// "com.cyderex.ide.internal.model" is the package of every implementation class
		// registered in these maps. The factory is created before the key set because several keys
		// need it.
		MFFactory modelFactory = new MFFactory(
				IWebProject.class,
				classesByQName,
				rootClassesByQName,
				leafRootClassesByQName,
				rootPublicTypes,
				classesByInterfaces,
				qNamesByInterfaces,
				classesByFilters,
				customConstructors,
				"com.cyderex.ide.internal.model",
				modelId);
		// Registered before the function context and the key set. The six interface-matching keys
		// below hold a direct reference to this same factory object rather than looking it up by
		// the model id.
		MFRegistry.registerModelFactory(modelId, modelFactory);

		// Model XPathFunctionContext
		XPathFunctionContext funcCtx = new XPathFunctionContext();
		// Jaxen's registerFunction takes a namespace URI, a local name and the function, and a
		// null URI makes each name callable without a prefix. XPathFunctionContext starts out
		// holding the core XPath functions, so registering "id" here replaces the core id() in
		// this context with MFElement.IdFunction.
		funcCtx.registerFunction(null, "id", new MFElement.IdFunction());
		// Names are plain strings and case-sensitive, so XPath expressions run against this model
		// must use exactly these spellings, such as key, get-by-qname and get-all-attributes.
		funcCtx.registerFunction(null, "key", new MFElement.KeyFunction());
		funcCtx.registerFunction(null, "get-by-qname", new MFElement.GetByQNameFunction());
		funcCtx.registerFunction(null, "get-all-attributes", new GetAllAttributesFunction());
		// The last three functions in this context are the domain-class helpers that work over
		// DomainClass, Association and Generalization elements. Their hyphenated names are
		// unrelated to the Java class names: an expression calls get-source-class-id, not
		// GetSourceDomainClassIdFunction.
		funcCtx.registerFunction(null, "get-ancestor-classes", new GetAncestorDomainClassesFunction());
		funcCtx.registerFunction(null, "get-source-class-id", new GetSourceDomainClassIdFunction());
		funcCtx.registerFunction(null, "get-target-class-id", new GetTargetDomainClassIdFunction());
		// Registered after all seven functions have been added. A function registered on funcCtx
		// after this line would take effect only if the registry keeps this same instance.
		MFRegistry.registerFunctionContext(modelId, funcCtx);

		// Model keys
		List<XPathKey> keys = Lists.newArrayList();
		// Each key takes a name, what to match and an attribute path. The match is either an
		// element name string, optionally prefixed as in "db:JoinColumn", or an interface class
		// passed together with the factory. For example, outgoingAssociations and
		// incomingAssociations both match "Association", one through @sourceClass and the other
		// through @targetClass.
		keys.add(new XPathKey("outgoingAssociations", "Association", "@sourceClass"));
		keys.add(new XPathKey("incomingAssociations", "Association", "@targetClass"));
		keys.add(new XPathKey("incomingGeneralizations", "Generalization", "@superClass"));
		// The first of six keys that match by interface rather than by element name. These use the
		// four-argument form and pass modelFactory, which the string form never receives. The
		// other five are linksCodeRef, portsByDefinition, definitionReferencesByDefinition and the
		// two conditional-element keys.
		keys.add(new XPathKey("allIncomingFlows", IParameterFlow.class, "@to", modelFactory));
		// Together with allIncomingFlows above, five keys read @to: one by the IParameterFlow
		// interface and one each for DataFlow, NavigationFlow, SuccessFlow and ErrorFlow by
		// element name.
		keys.add(new XPathKey("incomingDataFlows", "DataFlow", "@to"));
		keys.add(new XPathKey("incomingNavigationFlows", "NavigationFlow", "@to"));
		keys.add(new XPathKey("incomingSuccessFlows", "SuccessFlow", "@to"));
		keys.add(new XPathKey("incomingErrorFlows", "ErrorFlow", "@to"));
		// Both event keys match plain element names and read a single attribute, @landingEvent for
		// JumpEvent and @target for BackEvent.
		keys.add(new XPathKey("jumpEventsByLandingEvent", "JumpEvent", "@landingEvent"));
		keys.add(new XPathKey("backEventsByTargetScreen", "BackEvent", "@target"));
		// Matches by IActionFlow and reads @codeRef. This is the only key on that attribute, and,
		// like the other interface keys, it depends on modelFactory already being built.
		keys.add(new XPathKey("linksCodeRef", IActionFlow.class, "@codeRef", modelFactory));
		// Four keys read @definition: two by element name, "Action" and "Module", and two by
		// interface, IPortDefinitionReference and IGenericDefinitionReference, with only the
		// interface pair passing the factory.
		keys.add(new XPathKey("actionsByDefinition", "Action", "@definition"));
		keys.add(new XPathKey("modulesByDefinition", "Module", "@definition"));
		keys.add(new XPathKey("portsByDefinition", IPortDefinitionReference.class, "@definition", modelFactory));
		keys.add(new XPathKey("definitionReferencesByDefinition", IGenericDefinitionReference.class, "@definition", modelFactory));
		// Both the matched element name and the attribute name refer to ParameterBinding, so this
		// key relates ParameterBinding elements to values held by other elements of the same type.
		keys.add(new XPathKey("parameterBindingsBySourceParameterBinding", "ParameterBinding", "@sourceParameterBinding"));
		// The first key with a namespace prefix. The db prefix here, and the layout prefix in the
		// keys that follow, are the ones mapped to URIs in nsURIs at the start of init.
		keys.add(new XPathKey("joinColumns", "db:JoinColumn", "@attribute"));
		// The layout patterns use XML names with their prefix, such as layout:Component,
		// layout:Module, layout:Attribute, layout:Field and layout:Event. These are not the Java
		// class names LayoutComponent, LayoutModule and so on, so a renamed class does not change
		// these strings.
		keys.add(new XPathKey("subPages", "layout:SubPage", "@pageId"));
		keys.add(new XPathKey("layoutComponents", "layout:Component", "@componentId"));
		keys.add(new XPathKey("layoutModules", "layout:Module", "@moduleId"));
		keys.add(new XPathKey("layoutAttributes", "layout:Attribute", "@attribute"));
		keys.add(new XPathKey("layoutFields", "layout:Field", "@field"));
		keys.add(new XPathKey("layoutEvents", "layout:Event", "@event"));
		// The same layout:Attribute, layout:Field and layout:Event elements as in the keys just
		// above are indexed again, this time by @componentId. layout:Event also gets a third key
		// by @panelId, so one event element sits under three separate keys: event, componentId and
		// panelId.
		keys.add(new XPathKey("layoutAttributesByComponentId", "layout:Attribute", "@componentId"));
		keys.add(new XPathKey("layoutFieldsByComponentId", "layout:Field", "@componentId"));
		keys.add(new XPathKey("layoutEventsByComponentId", "layout:Event", "@componentId"));
		keys.add(new XPathKey("layoutEventsByPanelId", "layout:Event", "@panelId"));
		// Two keys over the same IConditionalVisibility interface with different attributes, one
		// on @condition and the other on @conditionVariable. Both pass the factory because they
		// match by interface.
		keys.add(new XPathKey("conditionalElementsByCondition", IConditionalVisibility.class, "@condition", modelFactory));
		keys.add(new XPathKey("conditionalElementsByConditionVariable", IConditionalVisibility.class, "@conditionVariable", modelFactory));
		// Built once the list holds all 29 keys, and each key name in it is distinct. A key added
		// to the list after this line would reach keySet only if XPathKeySet keeps this list
		// instance.
		XPathKeySet keySet=new XPathKeySet(keys);		
		// The last registration that depends on earlier objects in init. The converter and the
		// referenced-projects provider registered after it are built independently of the factory
		// and keys.
		MFRegistry.registerKeySet(modelId, keySet);

		//register converter
		MFRegistry.registerModelConverter(modelId, new WebMLModelConverter(modelId));

		//register referenced projects providers
		MFRegistry.registerReferencedProjectsProvider(modelId, new WebMLReferencedProjectsProvider());
	}
	
}
