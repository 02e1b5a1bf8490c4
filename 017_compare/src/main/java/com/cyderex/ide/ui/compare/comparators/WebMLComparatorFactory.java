/*
 * Holds the tables that choose a structure-comparator class for each model element interface in
 * the compare view. DEFAULT_COMPARATORS_BY_TYPES is the broad table and goes to the superclass
 * constructor. WEB_COMPARATORS_BY_TYPES is a small table of alternative comparators from the web
 * subpackage. Both are built once in static initializers, in textual order, before any instance
 * exists. Each instance turns the web table into a map of constructors, and
 * getComparatorConstructor reads that map only when the project carries the web nature id;
 * otherwise it returns null.
 */
package com.cyderex.ide.ui.compare.comparators;

import com.google.common.collect.ImmutableMap;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.comparators.AbstractComparatorFactory;
import com.cyderex.commons.mf.ui.compare.comparators.IMFStructureComparator;
import com.cyderex.commons.mf.ui.compare.comparators.MFIdComparator;
import com.cyderex.commons.mf.ui.compare.comparators.MFPositionComparator;
import com.cyderex.commons.mf.ui.compare.comparators.NameComparator;
import com.cyderex.ide.core.operations.AbstractEventClipboardHandler;
import com.cyderex.ide.model.IAbstractPage;
import com.cyderex.ide.model.IAction;
import com.cyderex.ide.model.IActionDefinition;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IAppView;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole1;
import com.cyderex.ide.model.IAssociationRole2;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IAttributesRestrictionCondition;
import com.cyderex.ide.model.IBPMResource;
import com.cyderex.ide.model.IBPMResources;
import com.cyderex.ide.model.IBundleKey;
import com.cyderex.ide.model.ICell;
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
import com.cyderex.ide.model.IContextParameter;
import com.cyderex.ide.model.ICookieStorageProvider;
import com.cyderex.ide.model.ICustomLinkPropagations;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.IDataFlow;
import com.cyderex.ide.model.IDataServiceRestriction;
import com.cyderex.ide.model.IDataServices;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.IErrorFlow;
import com.cyderex.ide.model.IErrorPortDefinition;
import com.cyderex.ide.model.IEvent;
import com.cyderex.ide.model.IEvents;
import com.cyderex.ide.model.IGeneralization;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IHybridModuleDefinition;
import com.cyderex.ide.model.IInputPort;
import com.cyderex.ide.model.IInputPortDefinition;
import com.cyderex.ide.model.IJob;
import com.cyderex.ide.model.IJoinColumn;
import com.cyderex.ide.model.IJumpBackEventParameter;
import com.cyderex.ide.model.ILandingEventParameter;
import com.cyderex.ide.model.ILayoutAttribute;
import com.cyderex.ide.model.ILayoutComponent;
import com.cyderex.ide.model.ILayoutEvent;
import com.cyderex.ide.model.ILayoutField;
import com.cyderex.ide.model.ILayoutFragment;
import com.cyderex.ide.model.ILayoutModule;
import com.cyderex.ide.model.ILayoutParameter;
import com.cyderex.ide.model.ILinkSequence;
import com.cyderex.ide.model.ILinkedResource;
import com.cyderex.ide.model.ILocale;
import com.cyderex.ide.model.IMasterContainer;
import com.cyderex.ide.model.IModule;
import com.cyderex.ide.model.IModuleMapping;
import com.cyderex.ide.model.IModulePackage;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.INavigationFlow;
import com.cyderex.ide.model.IOperation;
import com.cyderex.ide.model.IOperations;
import com.cyderex.ide.model.IOutputPort;
import com.cyderex.ide.model.IOutputPortDefinition;
import com.cyderex.ide.model.IPackage;
import com.cyderex.ide.model.IPage;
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
import com.cyderex.ide.model.IScreen;
import com.cyderex.ide.model.IScreenSet;
import com.cyderex.ide.model.IServiceClass;
import com.cyderex.ide.model.IServiceDataProvider;
import com.cyderex.ide.model.IServiceDataProviders;
import com.cyderex.ide.model.IServiceMethod;
import com.cyderex.ide.model.IServicePort;
import com.cyderex.ide.model.IServiceRole;
import com.cyderex.ide.model.IServiceView;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.ISubEvent;
import com.cyderex.ide.model.ISubPage;
import com.cyderex.ide.model.ISubProject;
import com.cyderex.ide.model.ISubType;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.ISubVRule;
import com.cyderex.ide.model.ISuccessFlow;
import com.cyderex.ide.model.ISuccessPortDefinition;
import com.cyderex.ide.model.ITextValue;
import com.cyderex.ide.model.IToolbar;
import com.cyderex.ide.model.ITrigger;
import com.cyderex.ide.model.IUserAssociationRoleRestrictionCondition;
import com.cyderex.ide.model.IUserServiceOperation;
import com.cyderex.ide.model.IUserServices;
import com.cyderex.ide.model.IVRule;
import com.cyderex.ide.model.IVRules;
import com.cyderex.ide.model.IVariable;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.model.IViewComponents;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.IWebServiceProvider;
import com.cyderex.ide.model.IWebView;
import com.cyderex.ide.model.IXsdProvider;
import com.cyderex.ide.model.IXsdResource;
import com.cyderex.ide.ui.compare.comparators.web.AbstractPageComparator;
import com.cyderex.ide.ui.compare.comparators.web.AlternativeComparator;
import com.cyderex.ide.ui.compare.comparators.web.AreaComparator;
import com.cyderex.ide.ui.compare.comparators.web.BuiltinEventComparator;
import com.cyderex.ide.ui.compare.comparators.web.NavigationFlowComparator;
import com.cyderex.ide.ui.compare.comparators.web.PageComparator;
import com.cyderex.ide.ui.compare.comparators.web.WebViewComparator;

import java.lang.reflect.Constructor;
import java.util.Map;

import org.eclipse.core.resources.IProject;

/**
 * Final, so the lookup policy cannot be changed by subclassing; to change which comparator a type
 * gets, edit the two static tables.
 */
public final class WebMLComparatorFactory extends AbstractComparatorFactory {

    /**
     * Broad table from element interface to comparator class. The constructor hands it to the
     * superclass, and nothing else in this class reads it.
     */
    private static final Map<Class<? extends IMFElement>, Class<? extends IMFStructureComparator>> DEFAULT_COMPARATORS_BY_TYPES;
    static {
        // Guava's ImmutableMap.Builder throws IllegalArgumentException from build() when a key was
        // put twice. Because this runs in a static initializer, a repeated key makes class
        // initialization fail. Each element type may be put only once, and that includes the types
        // the event loop below adds.
        ImmutableMap.Builder<Class<? extends IMFElement>, Class<? extends IMFStructureComparator>> builder = ImmutableMap.builder();
        builder.put(IAlternative.class, MFIdComparator.class);
        // IArea, IAbstractPage and the other container-like types (pages, screens, views, modules,
        // jobs, toolbars, service ports) share WebMLContainerComparator, whose getChildElements
        // gathers events, view components and operations.
        builder.put(IArea.class, WebMLContainerComparator.class);
        builder.put(IAbstractPage.class, WebMLContainerComparator.class);
        builder.put(IAttribute.class, MFIdComparator.class);
        builder.put(IBundleKey.class, NameComparator.class);
        // ICell here and IRow further down map to MFPositionComparator rather than MFIdComparator.
        builder.put(ICell.class, MFPositionComparator.class);
        builder.put(IComment.class, CommentComparator.class);
        builder.put(IConditionalAttributeLayout.class, ConditionalAttributeLayoutComparator.class);
        builder.put(IConditionalFieldLayout.class, ConditionalFieldLayoutComparator.class);
        builder.put(IConditionalEventLayout.class, ConditionalEventLayoutComparator.class);
        builder.put(IConditionExpression.class, ConditionExpressionComparator.class);
        // Eight condition types share ConditionalVisibilityComparator: grid, cell, component,
        // attribute and field visibility, field disable, event visibility and event disable. Each
        // is still its own key.
        builder.put(IConditionalGridVisibility.class, ConditionalVisibilityComparator.class);
        builder.put(IConditionalCellVisibility.class, ConditionalVisibilityComparator.class);
        builder.put(IConditionalComponentVisibility.class, ConditionalVisibilityComparator.class);
        builder.put(IConditionalAttributeVisibility.class, ConditionalVisibilityComparator.class);
        builder.put(IConditionalFieldVisibility.class, ConditionalVisibilityComparator.class);
        builder.put(IConditionalFieldDisable.class, ConditionalVisibilityComparator.class);
        builder.put(IConditionalEventVisibility.class, ConditionalVisibilityComparator.class);
        builder.put(IConditionalEventDisable.class, ConditionalVisibilityComparator.class);
        // IViewComponent and IOperation share PluginComponentComparator, while their list types
        // IViewComponents and IOperations get dedicated comparators. WebMLContainerComparator
        // pulls the individual components and operations out of their wrapper elements.
        builder.put(IViewComponent.class, PluginComponentComparator.class);
        builder.put(IViewComponents.class, ViewComponentsComparator.class);
        builder.put(IContentModuleDefinition.class, WebMLContainerComparator.class);
        builder.put(IContextParameter.class, MFIdComparator.class);
        builder.put(ICustomLocation.class, NameComparator.class);
        builder.put(ICustomLinkPropagations.class, MFIdComparator.class);
        builder.put(IDatabase.class, MFIdComparator.class);
        builder.put(IDomainModel.class, DomainModelComparator.class);
        builder.put(IPackage.class, MFIdComparator.class);
        builder.put(IDomainClass.class, MFIdComparator.class);
        builder.put(IGeneralization.class, GeneralizationComparator.class);
        builder.put(IGrid.class, GridComparator.class);
        builder.put(IJob.class, WebMLContainerComparator.class);
        builder.put(IHybridModuleDefinition.class, WebMLContainerComparator.class);
        builder.put(IJoinColumn.class, JoinColumnComparator.class);
        builder.put(IErrorFlow.class, MFIdComparator.class);
        builder.put(ILayoutParameter.class, LayoutParameterComparator.class);
        builder.put(ILayoutAttribute.class, LayoutAttributeComparator.class);
        builder.put(ILayoutField.class, LayoutFieldComparator.class);
        builder.put(ILayoutEvent.class, LayoutEventComparator.class);
        builder.put(ILayoutComponent.class, LayoutComponentComparator.class);
        builder.put(ILayoutModule.class, LayoutModuleComparator.class);
        builder.put(ILayoutFragment.class, LayoutFragmentComparator.class);
        builder.put(IDataFlow.class, MFIdComparator.class);
        builder.put(INavigationFlow.class, MFIdComparator.class);
        builder.put(ILinkedResource.class, MFIdComparator.class);
        builder.put(IParameterBinding.class, MFIdComparator.class);
        builder.put(ILinkSequence.class, MFIdComparator.class);
        builder.put(ILocale.class, MFIdComparator.class);
        builder.put(IMasterContainer.class, WebMLContainerComparator.class);
        builder.put(IModulePackage.class, WebMLContainerComparator.class);
        builder.put(IModuleView.class, WebMLContainerComparator.class);
        builder.put(ISuccessFlow.class, MFIdComparator.class);
        builder.put(IActionDefinition.class, WebMLContainerComparator.class);
        builder.put(IOperation.class, PluginComponentComparator.class);
        builder.put(IOperations.class, OperationsComparator.class);
        builder.put(IPage.class, WebMLContainerComparator.class);
        builder.put(IScreen.class, WebMLContainerComparator.class);
        builder.put(IScreenSet.class, WebMLContainerComparator.class);
        builder.put(IToolbar.class, WebMLContainerComparator.class);
        builder.put(IPatternConfiguration.class, PatternConfigurationComparator.class);
        builder.put(IServicePort.class, WebMLContainerComparator.class);
        builder.put(IProperty.class, MFIdComparator.class);
        builder.put(IReferencedProject.class, NameComparator.class);
        builder.put(IAssociation.class, MFIdComparator.class);
        builder.put(IAssociationRole1.class, MFIdComparator.class);
        builder.put(IAssociationRole2.class, MFIdComparator.class);
        builder.put(IRow.class, MFPositionComparator.class);
        builder.put(IServiceView.class, MFIdComparator.class);
        builder.put(IServiceDataProviders.class, ServiceDataProvidersComparator.class);
        builder.put(IRoles.class, RolesComparator.class);
        builder.put(IRole.class, MFIdComparator.class);
        builder.put(IParameterDeclarations.class, ParameterDeclarationsComparator.class);
        builder.put(IParameterDeclaration.class, MFIdComparator.class);
        builder.put(ISiteView.class, WebMLContainerComparator.class);
        builder.put(IWebView.class, WebMLContainerComparator.class);
        builder.put(IAppView.class, WebMLContainerComparator.class);
        builder.put(ISMTPServer.class, MFIdComparator.class);
        builder.put(ICookieStorageProvider.class, MFIdComparator.class);
        builder.put(IServiceDataProvider.class, ServiceDataProviderComparator.class);
        builder.put(ISubPage.class, LayoutPageComparator.class);
        builder.put(ISubProject.class, MFIdComparator.class);
        builder.put(ISubType.class, MFIdComparator.class);
        builder.put(ISubUnit.class, SubUnitComparator.class);
        builder.put(ITextValue.class, TextValueComparator.class);
        builder.put(IComponentComputation.class, ComponentComputationComparator.class);
        builder.put(IComponentConfiguration.class, ComponentConfigurationComparator.class);
        // IWebModel and IWebProject use this package's classes here; the web table maps the same
        // two interfaces to same-named classes from the web subpackage.
        builder.put(IWebModel.class, WebModelComparator.class);
        builder.put(IWebProject.class, WebProjectComparator.class);
        builder.put(ITrigger.class, MFIdComparator.class);
        builder.put(IVariable.class, MFIdComparator.class);
        builder.put(IWebServiceProvider.class, MFIdComparator.class);
        builder.put(IVRules.class, VRulesComparator.class);
        builder.put(IVRule.class, VRuleComparator.class);
        builder.put(ISubVRule.class, SubVRuleComparator.class);
        builder.put(IBPMResources.class, BPMResourcesComparator.class);
        builder.put(IBPMResource.class, MFIdComparator.class);
        builder.put(IRunningProfiles.class, RunningProfilesComparator.class);
        builder.put(IRunningProfile.class, MFIdComparator.class);
        builder.put(IXsdProvider.class, MFIdComparator.class);
        builder.put(IXsdResource.class, MFIdComparator.class);
        builder.put(IEvents.class, EventsComparator.class);
        builder.put(ILandingEventParameter.class, MFIdComparator.class);
        builder.put(IJumpBackEventParameter.class, MFIdComparator.class);
        // Adds one entry per public event type listed by AbstractEventClipboardHandler, so the
        // table follows that list without edits here. The list must not contain IEvents, ISubEvent
        // or any other type already put in this builder, or build() throws.
        for(Class<? extends IEvent<?>> publicType: AbstractEventClipboardHandler.ALL_EVENT_PUBPLIC_TYPES){
            // Identity comparison is enough because a Class object is unique within its loader.
            // The plugin event type gets PluginEventComparator, and every other listed event type
            // gets MFIdComparator.
            if(publicType==IPluginEvent.class){
                builder.put(IPluginEvent.class, PluginEventComparator.class);
            }else{
                builder.put(publicType, MFIdComparator.class);
            }
        }
        builder.put(ISubEvent.class, SubEventComparator.class);
        builder.put(IInputPort.class, MFIdComparator.class);
        builder.put(IOutputPort.class, MFIdComparator.class);
        builder.put(IAction.class, MFIdComparator.class);
        builder.put(IModule.class, MFIdComparator.class);
        builder.put(IInputPortDefinition.class, MFIdComparator.class);
        builder.put(IOutputPortDefinition.class, MFIdComparator.class);
        builder.put(ISuccessPortDefinition.class, MFIdComparator.class);
        builder.put(IErrorPortDefinition.class, MFIdComparator.class);
        builder.put(IPortDefinitionParameter.class, MFIdComparator.class);
        builder.put(IModuleMapping.class, ModuleMappingComparator.class);
        builder.put(IDataServices.class, DataServicesComparator.class);
        builder.put(IUserServices.class, UserServicesComparator.class);
        builder.put(IServiceClass.class, ServiceClassComparator.class);
        builder.put(IServiceRole.class, ServiceRoleComparator.class);
        builder.put(IServiceMethod.class, ServiceMethodComparator.class);
        builder.put(IDataServiceRestriction.class, DataServiceRestrictionComparator.class);
        builder.put(IAttributesRestrictionCondition.class, MFIdComparator.class);
        builder.put(IUserAssociationRoleRestrictionCondition.class, MFIdComparator.class);
        builder.put(IUserServiceOperation.class, UserServiceOperationComparator.class);
        // ImmutableMap keeps insertion order for iteration, and from here on the table cannot
        // change at run time.
        DEFAULT_COMPARATORS_BY_TYPES = builder.build();
    }
    
    
    /**
     * Read only through fWebConstructorsMap. A type with no entry here, such as IAttribute, gets
     * no web-specific comparator even in a web project.
     */
    private static final Map<Class<? extends IMFElement>, Class<? extends IMFStructureComparator>> WEB_COMPARATORS_BY_TYPES;
    static {
        ImmutableMap.Builder<Class<? extends IMFElement>, Class<? extends IMFStructureComparator>> builder = ImmutableMap.builder();
        // The fully qualified names are required because WebProjectComparator, WebModelComparator,
        // DomainModelComparator and PluginEventComparator also exist as simple names in this
        // package, and the default table already uses those.
        builder.put(IWebProject.class, com.cyderex.ide.ui.compare.comparators.web.WebProjectComparator.class);        
        builder.put(IWebModel.class, com.cyderex.ide.ui.compare.comparators.web.WebModelComparator.class);        
        builder.put(IDomainModel.class, com.cyderex.ide.ui.compare.comparators.web.DomainModelComparator.class);        
        builder.put(IWebView.class, WebViewComparator.class);
        builder.put(IArea.class, AreaComparator.class);
        // IAbstractPage and IPage are separate keys, and each matches only its exact Class. IPage
        // therefore resolves to PageComparator, not AbstractPageComparator.
        builder.put(IAbstractPage.class, AbstractPageComparator.class);
        builder.put(IAlternative.class, AlternativeComparator.class);
        builder.put(IPage.class, PageComparator.class);        
        builder.put(INavigationFlow.class, NavigationFlowComparator.class);
        // Mirrors the default table's event loop. The plugin event type gets the web
        // PluginEventComparator, and every other listed event type gets BuiltinEventComparator.
        // The same duplicate-key rule applies, so the list must not repeat any of the nine
        // explicit keys above.
        for(Class<? extends IEvent<?>> publicType: AbstractEventClipboardHandler.ALL_EVENT_PUBPLIC_TYPES){
            if(publicType==IPluginEvent.class){
                builder.put(IPluginEvent.class, com.cyderex.ide.ui.compare.comparators.web.PluginEventComparator.class);
            }else{
                builder.put(publicType, BuiltinEventComparator.class);
            }
        }
        WEB_COMPARATORS_BY_TYPES = builder.build();
    }    
    
    /**
     * Instance field initializers run only after the superclass constructor returns, so this field
     * is still null while super(...) executes. getComparatorConstructor must not be reached from
     * that constructor. The static table it reads is already built, because class initialization
     * comes before any instance.
     */
    private final Map<Class<? extends IMFElement>, Constructor<? extends IMFStructureComparator>> fWebConstructorsMap=createConstructors(WEB_COMPARATORS_BY_TYPES);
    
    /**
     * Only the broad default table goes to the superclass; the web table is handled by
     * fWebConstructorsMap and getComparatorConstructor.
     */
    public WebMLComparatorFactory(IMFCompareManager<?> compareManager) {
        super(compareManager, DEFAULT_COMPARATORS_BY_TYPES);
    }
    
    /**
     * For a project with the web nature id, returns whatever fWebConstructorsMap holds for
     * publicType. Example: for IArea in a web project, that is the entry built from
     * AreaComparator. In any other project the result is null for every type.
     */
    protected Constructor<? extends IMFStructureComparator> getComparatorConstructor(
            Class<? extends IMFElement> publicType, IProject project) {
        // web-specific comparators apply only to projects with the web nature
        if(ProjectNatures.hasNature(project, "com.cyderex.ide.WebNature")){
            // Map.get matches Class keys by identity, so a sub-interface or implementing class
            // passed as publicType does not match a parent interface's entry.
            return fWebConstructorsMap.get(publicType);
        }
        // Non-web projects get null whatever the type; how the caller proceeds from there is
        // decided outside this class.
        return null;
    }
    
    

}
