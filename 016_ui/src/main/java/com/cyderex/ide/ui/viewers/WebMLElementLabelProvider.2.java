package com.cyderex.ide.ui.viewers;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.IMFImageProvider;
import com.cyderex.commons.mf.ui.viewers.AbstractMFElementLabelProvider;
import com.cyderex.ide.components.ui.graphics.ValidationImage;
import com.cyderex.ide.core.IDataServiceMethodType;
import com.cyderex.ide.core.IWebMLElementLabelProvider;
import com.cyderex.ide.core.operations.AbstractEventClipboardHandler;
import com.cyderex.ide.core.operations.ParameterFlowClipboardHandler;
import com.cyderex.ide.model.IAbstractPage;
import com.cyderex.ide.model.IAction;
import com.cyderex.ide.model.IActionDefinition;
import com.cyderex.ide.model.IActionDefinitionsBag;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IAppView;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole;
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
import com.cyderex.ide.model.IErrorEvent;
import com.cyderex.ide.model.IErrorFlow;
import com.cyderex.ide.model.IErrorPortDefinition;
import com.cyderex.ide.model.IEvent;
import com.cyderex.ide.model.IEvents;
import com.cyderex.ide.model.IGeneralization;
import com.cyderex.ide.model.IGenericSystemEvent;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IHybridModuleDefinition;
import com.cyderex.ide.model.IIndex;
import com.cyderex.ide.model.IInputPort;
import com.cyderex.ide.model.IInputPortDefinition;
import com.cyderex.ide.model.IJob;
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
import com.cyderex.ide.model.ILinkSequence;
import com.cyderex.ide.model.ILinkedResource;
import com.cyderex.ide.model.ILocale;
import com.cyderex.ide.model.IMasterContainer;
import com.cyderex.ide.model.IModule;
import com.cyderex.ide.model.IModuleDefinitionsBag;
import com.cyderex.ide.model.IModulePackage;
import com.cyderex.ide.model.IModuleView;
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
import com.cyderex.ide.model.IParameterBinding;
import com.cyderex.ide.model.IParameterDeclaration;
import com.cyderex.ide.model.IParameterDeclarations;
import com.cyderex.ide.model.IParameterFlow;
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
import com.cyderex.ide.model.ISetContextEvent;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.IStoredProcedure;
import com.cyderex.ide.model.ISubEvent;
import com.cyderex.ide.model.ISubPage;
import com.cyderex.ide.model.ISubProject;
import com.cyderex.ide.model.ISubType;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.ISubVRule;
import com.cyderex.ide.model.ISuccessEvent;
import com.cyderex.ide.model.ISuccessFlow;
import com.cyderex.ide.model.ISuccessPortDefinition;
import com.cyderex.ide.model.ITable;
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
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.IWebServiceProvider;
import com.cyderex.ide.model.IWebView;
import com.cyderex.ide.model.IXsdProvider;
import com.cyderex.ide.model.IXsdResource;
import com.cyderex.ide.styles.StylesImages;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.units.ComponentsImages;
import java.util.Map;
import java.util.Set;
import org.dom4j.Element;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.PlatformUI;

/**
 * Maps WebML model element types to label texts, images and custom label providers. All tables are
 * static and filled once in the static initializer below. Java class initialization guarantees
 * they are fully populated before any other code can read them. The order of registrations inside
 * that block matters; see the propagation loop.
 */
public final class WebMLElementLabelProvider extends AbstractMFElementLabelProvider implements IWebMLElementLabelProvider {

    /**
     * Keys are exact classes. The map first holds public interfaces, then also the root
     * implementation types that declare them, each sharing the same provider instance as its
     * interface.
     */
    private static final Map<Class<? extends IWebMLElement>, AbstractCustomLabelProvider> CUSTOM_PROVIDERS = Maps
            .newHashMap();

    /**
     * Expected to hold the same keys as IMAGE_DESCRIPTORS; every registration in the static block
     * fills both.
     */
    private static final Map<Class<? extends IWebMLElement>, Image> IMAGES = Maps.newHashMap();

    private static final Map<Class<? extends IWebMLElement>, ImageDescriptor> IMAGE_DESCRIPTORS = Maps.newHashMap();

    /**
     * Membership is by exact class. Root implementation types are added during propagation when
     * they declare a listed interface.
     */
    private static final Set<Class<? extends IWebMLElement>> NAME_ID_TYPES = Sets.newHashSet();

    /**
     * Unlike the other tables, this one is keyed by IMFElement rather than IWebMLElement.
     */
    private static final Map<Class<? extends IMFElement>, String> WEBML_STATIC_TEXTS = Maps.newHashMap();

    /**
     * Values are attribute names. During propagation the same array instance is shared between an
     * interface and its root types, so changing one array changes the entry for all of them.
     */
    private static final Map<Class<? extends IWebMLElement>, String[]> IDREFS_TYPES = Maps.newHashMap();

    /**
     * Starts empty; it gets its map at the very end of the static block.
     */
    private static final Map<IMFImageProvider, Image> IMAGES_WITH_VRULES_OVR;

    /**
     * Input port definitions whose parent is an action definition get the fixed text "Input Port".
     * All others keep the inherited port definition label.
     */
    private static final class InputPortDefinitionLabelProvider extends GenericPortDefinitionLabelProvider<IInputPortDefinition> {

        private static final String INPUT_PORT_DEFINITION = "Input Port";

        private InputPortDefinitionLabelProvider() {
            // Passes null for both constructor arguments. The other port definition kinds are
            // registered with the no-argument constructor.
            super(null, null);
        }

        @Override
        protected String getPortDefinitionText(IInputPortDefinition portDefinition) {
            // The test looks at the port's parent module definition, not the port itself. The same
            // port type is therefore labelled differently depending on where it sits.
            if (portDefinition.getParentGenericModuleDefinition() instanceof IActionDefinition) {
                return INPUT_PORT_DEFINITION;
            } else {
                return super.getPortDefinitionText(portDefinition);
            }
        }

        @Override
        protected String getPortDefinitionTeamLabelText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
            // The team label works on the raw dom4j element, so the action definition test from
            // getPortDefinitionText is repeated on the XML. getParent() is null for a root
            // element, which falls through to the inherited label. getQualifiedName() includes any
            // namespace prefix, so only a parent named exactly "ActionDefinition" matches.
            org.dom4j.Element parent = teamLabelInfo.modelRootElement.getParent();
            if (parent != null && "ActionDefinition".equals(parent.getQualifiedName())) {
                return INPUT_PORT_DEFINITION;
            } else {
                return super.getPortDefinitionTeamLabelText(teamLabelInfo);
            }
        }

    }

    /**
     * Base for the per-type providers. Every method returns null, and subclasses override only the
     * parts they customize, so a provider may supply text but no image, or the other way round.
     */
    private abstract static class AbstractCustomLabelProvider implements ICustomLabelProvider {

        @Override
        public String getWebMLElementText(IWebMLElement element, IProject derivedFromProject) {
            return null;
        }

        public String getTeamLabelText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
            return null;
        }

        @Override
        public Image getWebMLElementImage(IWebMLElement element, IProject derivedFromProject) {
            return null;
        }

    }

    /**
     * The three conditional layout providers differ only in the type and the string they hand to
     * the shared base class.
     */
    private static final class ConditionalAttributeLayoutLabelProvider extends AbstractConditionalLayoutLabelProvider {

        public ConditionalAttributeLayoutLabelProvider() {
            super(IConditionalAttributeLayout.class, "attributeLayout");
        }

    }

    private static final class ConditionalFieldLayoutLabelProvider extends AbstractConditionalLayoutLabelProvider {

        public ConditionalFieldLayoutLabelProvider() {
            super(IConditionalFieldLayout.class, "fieldLayout");
        }

    }

    private static final class ConditionalEventLayoutLabelProvider extends AbstractConditionalLayoutLabelProvider {

        public ConditionalEventLayoutLabelProvider() {
            super(IConditionalEventLayout.class, "eventLayout");
        }

    }

    private static final class ColumnLabelProvider extends AbstractCustomLabelProvider {

        private ColumnLabelProvider() {
            super();
        }

        @Override
        public String getWebMLElementText(IWebMLElement element, IProject project) {
            return element.valueOf("@name");
        }

        @Override
        public String getTeamLabelText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
            // Falls back to an empty string when the column has no name attribute.
            return teamLabelInfo.modelRootElement.attributeValue("name", "");
        }

        @Override
        public Image getWebMLElementImage(IWebMLElement element, IProject project) {
            // Calling equals directly assumes valueOf never returns null. Only the exact lowercase
            // string "true" selects the primary key icon; any other value or a missing attribute
            // gives the plain column icon.
            if (element.valueOf("@primaryKey").equals("true")) {
                return WebMLImages.get(WebMLImages.Key.PK_COLUMN);
            }
            return WebMLImages.get(WebMLImages.Key.COLUMN);
        }

    }

    private static final class DatabaseLabelProvider extends AbstractCustomLabelProvider {

        private DatabaseLabelProvider() {
            super();
        }

        @Override
        public Image getWebMLElementImage(IWebMLElement element, IProject project) {
            // The cast assumes this provider is registered only for IDatabase and the root types
            // propagated from it.
            IDatabase db = (IDatabase) element;
            // Metadata is checked first, so a database with both metadata and an error still shows
            // the connected icon. The error icon appears only when there is no metadata.
            if (db.getDBMetaData() != null) {
                return WebMLImages.get(WebMLImages.Key.CONNECTED_DB);
            } else {
                if (db.getDBError() != null)
                    return WebMLImages.get(WebMLImages.Key.ERROR_DB);
                else
                    return WebMLImages.get(WebMLImages.Key.DB);
            }
        }

    }

    private static final class ServiceMethodProvider extends AbstractCustomLabelProvider {

        private ServiceMethodProvider() {
            super();
        }

        @Override
        public String getWebMLElementText(IWebMLElement element, IProject project) {
            // The cast assumes this provider is reached only for service methods.
            IServiceMethod sMethod = (IServiceMethod) element;
            IDataServiceMethodType m = sMethod.getMethod();
            if (m != null) {
                return m.getName();
            }
            // When the method type is not resolved, the label is "?" rather than null, so the
            // element still shows some text.
            return "?";
        }

    }

    static {
        // Fill custom label provider set
        CUSTOM_PROVIDERS.put(IWebModel.class, new WebModelLabelProvider());
        // The same class often appears in several of the tables below. Each table is independent,
        // so a type can have a custom provider and also a static text and an image.
        CUSTOM_PROVIDERS.put(IAttribute.class, new AttributeLabelProvider());
        CUSTOM_PROVIDERS.put(IArea.class, new AreaLabelProvider());
        CUSTOM_PROVIDERS.put(IBundleKey.class, new BundleKeyProvider());
        CUSTOM_PROVIDERS.put(ICell.class, new CellLabelProvider());
        CUSTOM_PROVIDERS.put(IColumn.class, new ColumnLabelProvider());
        CUSTOM_PROVIDERS.put(IConditionalAttributeLayout.class, new ConditionalAttributeLayoutLabelProvider());
        CUSTOM_PROVIDERS.put(IConditionalFieldLayout.class, new ConditionalFieldLayoutLabelProvider());
        CUSTOM_PROVIDERS.put(IConditionalEventLayout.class, new ConditionalEventLayoutLabelProvider());
        // Each visibility and disable type gets its own ConditionalVisibilityLabelProvider
        // instance of the same class.
        CUSTOM_PROVIDERS.put(IConditionalGridVisibility.class, new ConditionalVisibilityLabelProvider());
        CUSTOM_PROVIDERS.put(IConditionalCellVisibility.class, new ConditionalVisibilityLabelProvider());
        CUSTOM_PROVIDERS.put(IConditionalComponentVisibility.class, new ConditionalVisibilityLabelProvider());
        CUSTOM_PROVIDERS.put(IConditionalAttributeVisibility.class, new ConditionalVisibilityLabelProvider());
        CUSTOM_PROVIDERS.put(IConditionalFieldVisibility.class, new ConditionalVisibilityLabelProvider());
        CUSTOM_PROVIDERS.put(IConditionalFieldDisable.class, new ConditionalVisibilityLabelProvider());
        CUSTOM_PROVIDERS.put(IConditionalEventVisibility.class, new ConditionalVisibilityLabelProvider());
        CUSTOM_PROVIDERS.put(IConditionalEventDisable.class, new ConditionalVisibilityLabelProvider());
        // IViewComponent and IOperation each get their own PluginComponentLabelProvider instance.
        CUSTOM_PROVIDERS.put(IViewComponent.class, new PluginComponentLabelProvider());
        CUSTOM_PROVIDERS.put(ICustomLinkPropagations.class, new CustomLinkPropagationsProvider());
        CUSTOM_PROVIDERS.put(ICustomLocation.class, new CustomLocationLabelProvider());
        CUSTOM_PROVIDERS.put(IDatabase.class, new DatabaseLabelProvider());
        CUSTOM_PROVIDERS.put(IDomainModel.class, new DomainModelLabelProvider());
        CUSTOM_PROVIDERS.put(IDomainClass.class, new DomainClassLabelProvider());
        CUSTOM_PROVIDERS.put(IIndex.class, new IndexLabelProvider());
        CUSTOM_PROVIDERS.put(IJoinColumn.class, new JoinColumnLabelProvider());
        CUSTOM_PROVIDERS.put(IGrid.class, new GridLabelProvider());
        CUSTOM_PROVIDERS.put(ILayoutAttribute.class, new LayoutAttributeElementLabelProvider());
        CUSTOM_PROVIDERS.put(ILayoutField.class, new LayoutElementLabelProvider("field"));
        CUSTOM_PROVIDERS.put(ILayoutEvent.class, new LayoutElementLabelProvider("event"));
        CUSTOM_PROVIDERS.put(ILayoutComponent.class, new LayoutComponentLabelProvider());
        CUSTOM_PROVIDERS.put(ILayoutModule.class, new LayoutModuleLabelProvider());
        CUSTOM_PROVIDERS.put(ILayoutFragment.class, new LayoutFragmentLabelProvider());
        CUSTOM_PROVIDERS.put(ILayoutParameter.class, new LayoutParameterProvider());
        CUSTOM_PROVIDERS.put(ILinkedResource.class, new LinkedResourcesProvider());
        CUSTOM_PROVIDERS.put(IParameterBinding.class, new ParameterBindingProvider());
        CUSTOM_PROVIDERS.put(ILocale.class, new LocaleLabelProvider());
        CUSTOM_PROVIDERS.put(IOperation.class, new PluginComponentLabelProvider());
        CUSTOM_PROVIDERS.put(IPage.class, new PageLabelProvider());
        CUSTOM_PROVIDERS.put(IScreen.class, new ScreenLabelProvider());
        CUSTOM_PROVIDERS.put(IScreenSet.class, new ScreenSetLabelProvider());
        CUSTOM_PROVIDERS.put(IToolbar.class, new ToolbarLabelProvider());
        CUSTOM_PROVIDERS.put(IPatternConfiguration.class, new PatternConfigurationLabelProvider());
        CUSTOM_PROVIDERS.put(IAssociation.class, new AssociationLabelProvider());
        CUSTOM_PROVIDERS.put(IAssociationRole1.class, new AssociationRoleLabelProvider());
        CUSTOM_PROVIDERS.put(IAssociationRole2.class, new AssociationRoleLabelProvider());
        CUSTOM_PROVIDERS.put(IServiceDataProvider.class, new ServiceDataProviderLabelProvider());
        CUSTOM_PROVIDERS.put(ISiteView.class, new SiteViewLabelProvider());
        CUSTOM_PROVIDERS.put(IWebView.class, new WebViewLabelProvider());
        // ISubPage reuses LayoutElementLabelProvider, passing "pageId" where layout fields and
        // events pass "field" and "event".
        CUSTOM_PROVIDERS.put(ISubPage.class, new LayoutElementLabelProvider("pageId"));
        CUSTOM_PROVIDERS.put(ISubUnit.class, new SubUnitLabelProvider());
        CUSTOM_PROVIDERS.put(ITable.class, new TableLabelProvider());
        CUSTOM_PROVIDERS.put(IStoredProcedure.class, new StoredProcedureLabelProvider());
        CUSTOM_PROVIDERS.put(IComponentConfiguration.class, new ComponentConfigurationLabelProvider());
        CUSTOM_PROVIDERS.put(IContentModuleDefinition.class, new GenericModuleLabelProvider());
        CUSTOM_PROVIDERS.put(IHybridModuleDefinition.class, new GenericModuleLabelProvider());
        CUSTOM_PROVIDERS.put(IActionDefinition.class, new ActionDefinitionLabelProvider());
        CUSTOM_PROVIDERS.put(IVRule.class, new VRuleElementLabelProvider());
        CUSTOM_PROVIDERS.put(ISubVRule.class, new VRuleElementLabelProvider());
        CUSTOM_PROVIDERS.put(ISubProject.class, new SubProjectLabelProvider());
        CUSTOM_PROVIDERS.put(IComponentComputation.class, new ComponentComputationLabelProvider());
        // Events
        CUSTOM_PROVIDERS.put(IJumpEvent.class, new JumpEventLabelProvider());
        CUSTOM_PROVIDERS.put(IBackEvent.class, new BackEventLabelProvider());
        CUSTOM_PROVIDERS.put(ISetContextEvent.class, new SetContextEventLabelProvider());
        // Definition References
        CUSTOM_PROVIDERS.put(ISuccessEvent.class, new GenericDefinitionReferenceLabelProvider());
        CUSTOM_PROVIDERS.put(IErrorEvent.class, new GenericDefinitionReferenceLabelProvider());
        CUSTOM_PROVIDERS.put(IInputPort.class, new GenericDefinitionReferenceLabelProvider());
        CUSTOM_PROVIDERS.put(IOutputPort.class, new GenericDefinitionReferenceLabelProvider());
        // Actions and Modules
        CUSTOM_PROVIDERS.put(IAction.class, new ActionLabelProvider());
        CUSTOM_PROVIDERS.put(IModule.class, new ModuleLabelProvider());
        // Port Definitions
        CUSTOM_PROVIDERS.put(IInputPortDefinition.class, new InputPortDefinitionLabelProvider());
        CUSTOM_PROVIDERS.put(IOutputPortDefinition.class, new GenericPortDefinitionLabelProvider<IOutputPortDefinition>());
        CUSTOM_PROVIDERS.put(ISuccessPortDefinition.class, new GenericPortDefinitionLabelProvider<ISuccessPortDefinition>());
        CUSTOM_PROVIDERS.put(IErrorPortDefinition.class, new GenericPortDefinitionLabelProvider<IErrorPortDefinition>());
        // Parameter Flows
        for (Class<? extends IParameterFlow> publicType : ParameterFlowClipboardHandler.GENERIC_FLOW_PUBLIC_TYPES) {
            CUSTOM_PROVIDERS.put(publicType, new ParameterFlowLabelProvider());
        }

        // DataServices

        CUSTOM_PROVIDERS.put(IServiceClass.class, new ServiceClassProvider());
        CUSTOM_PROVIDERS.put(IServiceRole.class, new ServiceRoleProvider());
        CUSTOM_PROVIDERS.put(IServiceMethod.class, new ServiceMethodProvider());

        // UserServices

        CUSTOM_PROVIDERS.put(IUserServiceOperation.class, new UserServiceOperationProvider());

        // Plugin events
        CUSTOM_PROVIDERS.put(IPluginEvent.class, new PluginEventLabelProvider());

        CUSTOM_PROVIDERS.put(ISubEvent.class, new SubEventLabelProvider());

        CUSTOM_PROVIDERS.put(IDataServiceRestriction.class, new DataServiceRestrictionProvider());

        // Layout Viewer

        CUSTOM_PROVIDERS.put(ILayoutViewer.class, new LayoutViewerProvider());

        // Fill elements of a certain type with a name ID
        NAME_ID_TYPES.add(IAlternative.class);
        NAME_ID_TYPES.add(IArea.class);
        NAME_ID_TYPES.add(IServicePort.class);
        NAME_ID_TYPES.add(IAttribute.class);
        NAME_ID_TYPES.add(ICookieStorageProvider.class);
        NAME_ID_TYPES.add(IConditionExpression.class);
        NAME_ID_TYPES.add(IContentModuleDefinition.class);
        NAME_ID_TYPES.add(IViewComponent.class);
        NAME_ID_TYPES.add(IContextParameter.class);
        NAME_ID_TYPES.add(IDatabase.class);
        NAME_ID_TYPES.add(IPackage.class);
        NAME_ID_TYPES.add(IDomainClass.class);
        NAME_ID_TYPES.add(IJob.class);
        NAME_ID_TYPES.add(IHybridModuleDefinition.class);
        NAME_ID_TYPES.add(ILayoutComponent.class);
        // This is the same list used for the parameter flow providers above.
        NAME_ID_TYPES.addAll(ParameterFlowClipboardHandler.GENERIC_FLOW_PUBLIC_TYPES);
        NAME_ID_TYPES.add(IParameterBinding.class);
        NAME_ID_TYPES.add(ILinkSequence.class);
        NAME_ID_TYPES.add(IActionDefinition.class);
        NAME_ID_TYPES.add(IOperation.class);
        NAME_ID_TYPES.add(IPage.class);
        NAME_ID_TYPES.add(IScreenSet.class);
        NAME_ID_TYPES.add(IScreen.class);
        NAME_ID_TYPES.add(IToolbar.class);
        NAME_ID_TYPES.add(IMasterContainer.class);
        NAME_ID_TYPES.add(IAbstractPage.class);
        NAME_ID_TYPES.add(IModulePackage.class);
        NAME_ID_TYPES.add(IModuleView.class);
        NAME_ID_TYPES.add(IProperty.class);
        NAME_ID_TYPES.add(IRole.class);
        NAME_ID_TYPES.add(IParameterDeclaration.class);
        NAME_ID_TYPES.add(IAssociation.class);
        NAME_ID_TYPES.add(IAssociationRole1.class);
        NAME_ID_TYPES.add(IAssociationRole2.class);
        NAME_ID_TYPES.add(ISiteView.class);
        NAME_ID_TYPES.add(IWebView.class);
        NAME_ID_TYPES.add(IServiceView.class);
        NAME_ID_TYPES.add(ISMTPServer.class);
        NAME_ID_TYPES.add(ISubType.class);
        NAME_ID_TYPES.add(ISubUnit.class);
        NAME_ID_TYPES.add(ISubPage.class);
        NAME_ID_TYPES.add(ITrigger.class);
        NAME_ID_TYPES.add(IVariable.class);
        NAME_ID_TYPES.add(IVRule.class);
        NAME_ID_TYPES.add(ISubVRule.class);
        NAME_ID_TYPES.add(IWebServiceProvider.class);
        NAME_ID_TYPES.add(IBPMResource.class);
        NAME_ID_TYPES.add(IRunningProfile.class);
        NAME_ID_TYPES.add(IXsdProvider.class);
        NAME_ID_TYPES.add(IXsdResource.class);
        NAME_ID_TYPES.add(IReferencedProject.class);
        NAME_ID_TYPES.add(ILandingEventParameter.class);
        NAME_ID_TYPES.add(IJumpBackEventParameter.class);
        // Event types are added before the propagation loop, so root event types join the set too.
        for (Class<? extends IEvent<?>> eventPublicType : AbstractEventClipboardHandler.ALL_EVENT_PUBPLIC_TYPES) {
            NAME_ID_TYPES.add(eventPublicType);
        }
        NAME_ID_TYPES.add(IPluginEvent.class);
        NAME_ID_TYPES.add(ISubEvent.class);
        NAME_ID_TYPES.add(IInputPort.class);
        NAME_ID_TYPES.add(IOutputPort.class);
        NAME_ID_TYPES.add(IInputPortDefinition.class);
        NAME_ID_TYPES.add(IOutputPortDefinition.class);
        NAME_ID_TYPES.add(ISuccessPortDefinition.class);
        NAME_ID_TYPES.add(IErrorPortDefinition.class);
        NAME_ID_TYPES.add(IPortDefinitionParameter.class);
        NAME_ID_TYPES.add(IAttributesRestrictionCondition.class);
        NAME_ID_TYPES.add(IUserAssociationRoleRestrictionCondition.class);

        // Fill common attribute names for idrefs attributes pointing to other
        // external elements inside of 'elements'
        IDREFS_TYPES.put(ILayoutAttribute.class, new String[]{"attribute", "componentId"});
        IDREFS_TYPES.put(ILayoutField.class, new String[]{"field", "componentId"});
        IDREFS_TYPES.put(ILayoutEvent.class, new String[]{"event", "componentId", "panelId"});
        IDREFS_TYPES.put(ILayoutComponent.class, new String[]{"componentId"});

        // Fill static labels
        registerWebMLStaticText(ICell.class, "Cell", true);
        registerWebMLStaticText(ICookieStorageProvider.class, "Cookie Storage Provider", true);
        registerWebMLStaticText(IComment.class, "Comment", true);
        registerWebMLStaticText(IViewComponents.class, "View Components", true);
        registerWebMLStaticText(IViewComponent.class, "View Component", true);
        registerWebMLStaticText(IDomainModel.class, "Domain Model", true);
        registerWebMLStaticText(IDomainClass.class, "Class", true);
        registerWebMLStaticText(IDBError.class, "Error", true);
        registerWebMLStaticText(IDBMetaData.class, "Metadata", true);
        registerWebMLStaticText(IGeneralization.class, "Generalization", true);
        registerWebMLStaticText(IGrid.class, "Grid", true);
        registerWebMLStaticText(IDataFlow.class, "Data Flow", true);
        registerWebMLStaticText(INavigationFlow.class, "Navigation Flow", true);
        registerWebMLStaticText(IErrorFlow.class, "Error Flow", true);
        registerWebMLStaticText(ISuccessFlow.class, "Success Flow", true);
        registerWebMLStaticText(IOperations.class, "Operations", true);
        registerWebMLStaticText(IOperation.class, "Operation", true);
        registerWebMLStaticText(IAssociation.class, "Association", true);
        registerWebMLStaticText(IAssociationRole1.class, "Association Role 1", true);
        registerWebMLStaticText(IAssociationRole2.class, "Association Role 2", true);
        registerWebMLStaticText(IRow.class, "Row", true);
        registerWebMLStaticText(IServiceDataProvider.class, "Service/Data Provider", true);
        registerWebMLStaticText(IServiceDataProviders.class, "Service/Data Providers", true);
        registerWebMLStaticText(IRoles.class, "Roles", true);
        registerWebMLStaticText(IParameterDeclarations.class, "Parameters", true);
        registerWebMLStaticText(IParameterDeclaration.class, "Parameter", true);
        registerWebMLStaticText(ISMTPServer.class, "SMTP Server", true);
        registerWebMLStaticText(ISubPage.class, "Sub-Page", true);
        registerWebMLStaticText(IWebProject.class, "Project", true);
        registerWebMLStaticText(IWebModel.class, "Web Model", true);
        registerWebMLStaticText(IWebServiceProvider.class, "Web Service Provider", true);
        registerWebMLStaticText(IBPMResources.class, "BPMN Resources", true);
        registerWebMLStaticText(IBPMResource.class, "BPMN Resource", true);
        registerWebMLStaticText(IRunningProfiles.class, "Running Profiles", true);
        registerWebMLStaticText(IRunningProfile.class, "Running Profile", true);
        registerWebMLStaticText(IXsdProvider.class, "XSD Provider", true);
        registerWebMLStaticText(IXsdResource.class, "XSD Resource", true);
        registerWebMLStaticText(IVRules.class, "Validation Rules", true);
        registerWebMLStaticText(IEvents.class, "Events", true);
        registerWebMLStaticText(IActionDefinitionsBag.class, "Action Definitions", true);
        registerWebMLStaticText(IModuleDefinitionsBag.class, "Module Definitions", true);
        // The port, action and module definitions and the system and plugin events are the only
        // static texts registered with false.
        registerWebMLStaticText(IInputPortDefinition.class, "Input Port Definition", false);
        registerWebMLStaticText(IOutputPortDefinition.class, "Output Port Definition", false);
        registerWebMLStaticText(ISuccessPortDefinition.class, "Success Port Definition", false);
        registerWebMLStaticText(IErrorPortDefinition.class, "Error Port Definition", false);
        registerWebMLStaticText(IActionDefinition.class, "Action Definition", false);
        registerWebMLStaticText(IContentModuleDefinition.class, "Content Module Definition", false);
        registerWebMLStaticText(IHybridModuleDefinition.class, "Hybrid Module Definition", false);
        registerWebMLStaticText(IModulePackage.class, "Package", true);
        // This reads the text stored for IModulePackage on the line above, so IModuleView shows
        // the same label. The IModulePackage registration must stay before this line, or null is
        // passed instead of a label.
        registerWebMLStaticText(IModuleView.class, WEBML_STATIC_TEXTS.get(IModulePackage.class), true);
        registerWebMLStaticText(IAppView.class, "App View", true);
        registerWebMLStaticText(IAlternative.class, "XOR Page", true);
        registerWebMLStaticText(IDataServices.class, "Data Services", true);
        registerWebMLStaticText(IUserServices.class, "User Services", true);
        registerWebMLStaticText(IDataServiceRestriction.class, "Restriction Expression", true);
        registerWebMLStaticText(IAttributesRestrictionCondition.class, "Attributes Condition", true);
        registerWebMLStaticText(IUserAssociationRoleRestrictionCondition.class, "User Association Condition", true);
        registerWebMLStaticText(ILayoutViewer.class, "Layout", true);

        // These are registered before the propagation loop, unlike the event images registered
        // after it.
        registerWebMLStaticText(IGenericSystemEvent.class, "System Event", false);
        registerWebMLStaticText(IPluginEvent.class, "Plugin Event", false);

        // Fill image map
        registerImage(IAlternative.class, WebMLImages.Key.ALTERNATIVE);
        registerImage(IArea.class, WebMLImages.Key.AREA);
        registerImage(IScreenSet.class, WebMLImages.Key.SCREEN_SET);
        registerImage(IAttribute.class, WebMLImages.Key.ATTRIBUTE);
        registerImage(IBundleKey.class, WebMLImages.Key.BUNDLE_KEY);
        // Images from StylesImages, the workbench, ComponentsImages and ValidationImage don't go
        // through registerImage, so each one is put into IMAGES and IMAGE_DESCRIPTORS separately.
        // Keep both puts together, because the event check at the end expects an entry in both
        // maps.
        IMAGES.put(ICell.class, StylesImages.get(StylesImages.Key.CELL));
        IMAGE_DESCRIPTORS.put(ICell.class, StylesImages.getDescriptor(StylesImages.Key.CELL));
        registerImage(ICookieStorageProvider.class, WebMLImages.Key.COOKIE_STORAGE_PROVIDER);
        registerImage(IColumn.class, WebMLImages.Key.COLUMN);
        registerImage(IComment.class, WebMLImages.Key.COMMENT);
        registerImage(ILayoutComponent.class, WebMLImages.Key.CONTENT_UNIT);
        registerImage(ILayoutModule.class, WebMLImages.Key.MODULE);
        registerImage(IConditionExpression.class, WebMLImages.Key.CONDITION_EXPRESSION);
        registerImage(IConditionalAttributeLayout.class, WebMLImages.Key.CONDITIONAL);
        registerImage(IConditionalFieldLayout.class, WebMLImages.Key.CONDITIONAL);
        registerImage(IConditionalEventLayout.class, WebMLImages.Key.CONDITIONAL);
        registerImage(IConditionalGridVisibility.class, WebMLImages.Key.CONDITIONAL);
        registerImage(IConditionalCellVisibility.class, WebMLImages.Key.CONDITIONAL);
        registerImage(IConditionalComponentVisibility.class, WebMLImages.Key.CONDITIONAL);
        registerImage(IConditionalAttributeVisibility.class, WebMLImages.Key.CONDITIONAL);
        registerImage(IConditionalFieldVisibility.class, WebMLImages.Key.CONDITIONAL);
        registerImage(IConditionalFieldDisable.class, WebMLImages.Key.CONDITIONAL);
        registerImage(IConditionalEventVisibility.class, WebMLImages.Key.CONDITIONAL);
        registerImage(IConditionalEventDisable.class, WebMLImages.Key.CONDITIONAL);
        registerImage(IContentModuleDefinition.class, WebMLImages.Key.CONTENT_MODULE_DEFINITION);
        registerImage(IViewComponent.class, WebMLImages.Key.CONTENT_UNIT);
        registerImage(IContextParameter.class, WebMLImages.Key.CONTEXT_PARAMETER);
        registerImage(ICustomLinkPropagations.class, WebMLImages.Key.CUSTOM_LINK_PROPAGATIONS);
        IMAGES.put(ICustomLocation.class, StylesImages.get(StylesImages.Key.CUSTOM_LOCATION));
        IMAGE_DESCRIPTORS.put(ICustomLocation.class, StylesImages.getDescriptor(StylesImages.Key.CUSTOM_LOCATION));
        registerImage(IDBMetaData.class, WebMLImages.Key.DB_META_DATA);
        registerImage(IDatabase.class, WebMLImages.Key.DB);
        registerImage(IDomainModel.class, WebMLImages.Key.DATA_MODEL);
        // PlatformUI.getWorkbench() throws IllegalStateException when no workbench has been
        // created, so initializing this class requires a running workbench. The error image comes
        // from the workbench shared images, not from WebMLImages, so it is put into both maps by
        // hand.
        IMAGES.put(IDBError.class, PlatformUI.getWorkbench().getSharedImages().getImage("IMG_OBJS_ERROR_TSK"));
        IMAGE_DESCRIPTORS.put(IDBError.class, PlatformUI.getWorkbench().getSharedImages()
                .getImageDescriptor("IMG_OBJS_ERROR_TSK"));
        registerImage(IDomainClass.class, WebMLImages.Key.DOMAIN_CLASS);
        registerImage(IPackage.class, WebMLImages.Key.PACKAGE);
        registerImage(IGeneralization.class, WebMLImages.Key.GENERALIZATION);
        IMAGES.put(IGrid.class, StylesImages.get(StylesImages.Key.GRID));
        IMAGE_DESCRIPTORS.put(IGrid.class, StylesImages.getDescriptor(StylesImages.Key.GRID));
        registerImage(IJob.class, WebMLImages.Key.JOB);
        registerImage(IJoinColumn.class, WebMLImages.Key.JOIN_COLUMN);
        registerImage(IHybridModuleDefinition.class, WebMLImages.Key.HYBRID_MODULE_DEFINITION);
        registerImage(IErrorFlow.class, WebMLImages.Key.ERROR_FLOW);
        registerImage(ILayoutAttribute.class, WebMLImages.Key.LAYOUT_ATTRIBUTE);
        registerImage(ILayoutField.class, WebMLImages.Key.LAYOUT_FIELD);
        registerImage(ILayoutEvent.class, WebMLImages.Key.LAYOUT_EVENT);
        registerImage(ILayoutFragment.class, WebMLImages.Key.LAYOUT_FRAGMENT);
        registerImage(ILayoutParameter.class, WebMLImages.Key.LAYOUT_PARAMETER);
        registerImage(IDataFlow.class, WebMLImages.Key.DATA_FLOW);
        registerImage(INavigationFlow.class, WebMLImages.Key.NAVIGATION_FLOW);
        registerImage(ILinkedResource.class, WebMLImages.Key.LINKED_RESOURCES);
        registerImage(IParameterBinding.class, WebMLImages.Key.PARAMETER_BINDING);
        registerImage(ILinkSequence.class, WebMLImages.Key.LINK_SEQUENCE);
        registerImage(ILocale.class, WebMLImages.Key.I18N);
        registerImage(IMasterContainer.class, WebMLImages.Key.MASTER_CONTAINER);
        registerImage(IAbstractPage.class, WebMLImages.Key.ABSTRACT_PAGE);
        registerImage(IModulePackage.class, WebMLImages.Key.MODULE_PACKAGE);
        registerImage(IModuleView.class, WebMLImages.Key.MODULE_PACKAGE);
        registerImage(ISuccessFlow.class, WebMLImages.Key.SUCCESS_FLOW);
        registerImage(IActionDefinition.class, WebMLImages.Key.ACTION_DEFINITION);
        registerImage(IOperation.class, WebMLImages.Key.OPERATION_UNIT);
        registerImage(IPage.class, WebMLImages.Key.PAGE);
        registerImage(IScreen.class, WebMLImages.Key.SCREEN);
        registerImage(IToolbar.class, WebMLImages.Key.TOOLBAR);
        registerImage(IPatternConfiguration.class, WebMLImages.Key.PATTERN_CONFIGURATION);
        registerImage(IServicePort.class, WebMLImages.Key.SERVICE_PORT);
        registerImage(IProperty.class, WebMLImages.Key.PROPERTY);
        registerImage(IRole.class, WebMLImages.Key.ROLE);
        registerImage(IParameterDeclaration.class, WebMLImages.Key.PARAMETER_DECLARATION);
        registerImage(IAssociation.class, WebMLImages.Key.ASSOCIATION);
        // IAssociationRole gets the association image alongside its two numbered variants. Only
        // IAssociationRole1 and IAssociationRole2 have custom providers and static texts.
        registerImage(IAssociationRole.class, WebMLImages.Key.ASSOCIATION);
        registerImage(IAssociationRole1.class, WebMLImages.Key.ASSOCIATION);
        registerImage(IAssociationRole2.class, WebMLImages.Key.ASSOCIATION);
        IMAGES.put(IRow.class, StylesImages.get(StylesImages.Key.ROW));
        IMAGE_DESCRIPTORS.put(IRow.class, StylesImages.getDescriptor(StylesImages.Key.ROW));
        registerImage(ISiteView.class, WebMLImages.Key.SITE_VIEW);
        registerImage(IWebView.class, WebMLImages.Key.WEB_VIEW);
        registerImage(IAppView.class, WebMLImages.Key.APP_VIEW);
        registerImage(IServiceDataProvider.class, WebMLImages.Key.SERVICE_DATA_PROVIDER);
        registerImage(IServiceDataProviders.class, WebMLImages.Key.SERVICE_DATA_PROVIDERS);
        registerImage(IParameterDeclarations.class, WebMLImages.Key.PARAMETER_DECLARATIONS);
        registerImage(IRoles.class, WebMLImages.Key.ROLES);
        registerImage(IDataServices.class, WebMLImages.Key.DATA_SERVICES);
        registerImage(IUserServices.class, WebMLImages.Key.USER_SERVICES);
        registerImage(IUserServiceOperation.class, WebMLImages.Key.USER_SERVICE_OPERATION);
        registerImage(IServiceView.class, WebMLImages.Key.SERVICE_VIEW);
        registerImage(ISMTPServer.class, WebMLImages.Key.SMTP_SERVER);
        registerImage(ISubPage.class, WebMLImages.Key.LAYOUT_SUB_PAGE);
        registerImage(ISubType.class, WebMLImages.Key.SUB_TYPE);
        registerImage(ITable.class, WebMLImages.Key.TABLE);
        registerImage(IStoredProcedure.class, WebMLImages.Key.STORED_PROC);
        registerImage(IIndex.class, WebMLImages.Key.INDEX);
        registerImage(IComponentConfiguration.class, WebMLImages.Key.LAYOUT_UNIT_CONF);
        registerImage(IWebModel.class, WebMLImages.Key.WEB_MODEL);
        registerImage(IWebProject.class, WebMLImages.Key.PROJECT);
        registerImage(IWebServiceProvider.class, WebMLImages.Key.WEB_SERVICE_PROVIDER);
        registerImage(ITrigger.class, WebMLImages.Key.TRIGGER);
        registerImage(IVariable.class, WebMLImages.Key.VARIABLE);
        registerImage(IBPMResources.class, WebMLImages.Key.BPM_RESOURCES);
        registerImage(IBPMResource.class, WebMLImages.Key.BPM_RESOURCE);
        registerImage(IRunningProfiles.class, WebMLImages.Key.RUNNING_PROFILES);
        registerImage(IRunningProfile.class, WebMLImages.Key.RUNNING_PROFILE);
        registerImage(IXsdProvider.class, WebMLImages.Key.XSD_PROVIDER);
        registerImage(IXsdResource.class, WebMLImages.Key.XSD_RESOURCE);
        registerImage(ISubProject.class, WebMLImages.Key.SUB_PROJECT);
        registerImage(IReferencedProject.class, WebMLImages.Key.REFERENCED_PROJECT);
        registerImage(ILandingEventParameter.class, WebMLImages.Key.LANDING_EVENT_PARAMETER);
        registerImage(IJumpBackEventParameter.class, WebMLImages.Key.JUMP_BACK_PARAMETER);
        registerImage(IModuleDefinitionsBag.class, WebMLImages.Key.MODULE_DEFINITIONS);
        registerImage(IActionDefinitionsBag.class, WebMLImages.Key.ACTION_DEFINITIONS);
        registerImage(IServiceClass.class, WebMLImages.Key.SERVICE_CLASS);
        registerImage(IServiceRole.class, WebMLImages.Key.SERVICE_ROLE);
        registerImage(IServiceMethod.class, WebMLImages.Key.SERVICE_METHOD);
        registerImage(ILayoutViewer.class, WebMLImages.Key.LAYOUT_VIEWER);

        // These entries are also filled in both maps by hand, for the same reason as the
        // StylesImages entries above.
        IMAGES.put(IDataServiceRestriction.class, ComponentsImages.CONDITIONAL_EXPRESSION.get());
        IMAGE_DESCRIPTORS.put(IDataServiceRestriction.class, ComponentsImages.CONDITIONAL_EXPRESSION.getDescriptor());
        IMAGES.put(IAttributesRestrictionCondition.class, ComponentsImages.ATTRIBUTES_CONDITION.get());
        IMAGE_DESCRIPTORS.put(IAttributesRestrictionCondition.class, ComponentsImages.ATTRIBUTES_CONDITION
                .getDescriptor());
        IMAGES.put(IUserAssociationRoleRestrictionCondition.class, ComponentsImages.ASSOCIATION_ROLE_CONDITION.get());
        IMAGE_DESCRIPTORS.put(IUserAssociationRoleRestrictionCondition.class, ComponentsImages.ASSOCIATION_ROLE_CONDITION
                .getDescriptor());

        IMAGES.put(IVRule.class, ValidationImage.VALIDATION_RULE.get());
        IMAGE_DESCRIPTORS.put(IVRule.class, ValidationImage.VALIDATION_RULE.getDescriptor());
        IMAGES.put(ISubVRule.class, ValidationImage.SUB_ELEMENT.get());
        IMAGE_DESCRIPTORS.put(ISubVRule.class, ValidationImage.SUB_ELEMENT.getDescriptor());

        // Propagate the registrations of each public interface to the root public types implementing it
        for (Class<? extends IMFRootElement> clazz : MFRegistry.getModelFactory("webml")
                .getRootPublicTypes()) {
            // The cast is unchecked and erased at runtime. It relies on every root public type of
            // the "webml" factory also being an IWebMLElement, and nothing here verifies that.
            Class<? extends IWebMLElement> webMLClazz = (Class<? extends IWebMLElement>) clazz;
            for (Class<?> interF : clazz.getInterfaces()) {
                // IMFRootElement is skipped because it has no entries in these maps. Only the
                // model-specific interfaces carry registrations.
                if (interF != IMFRootElement.class) {
                    Image img = IMAGES.get(interF);
                    if (img != null) {
                        IMAGES.put(webMLClazz, img);
                    }
                    ImageDescriptor imgDescr = IMAGE_DESCRIPTORS.get(interF);
                    if (imgDescr != null) {
                        IMAGE_DESCRIPTORS.put(webMLClazz, imgDescr);
                    }
                    String txt = WEBML_STATIC_TEXTS.get(interF);
                    if (txt != null) {
                        // The third argument is always true here, whatever flag the interface was
                        // registered with. For example, "Input Port Definition" is registered with
                        // false on its interface but reaches a root type declaring that interface
                        // with true.
                        registerWebMLStaticText(webMLClazz, txt, true);
                    }
                    String[] types = IDREFS_TYPES.get(interF);
                    if (types != null) {
                        IDREFS_TYPES.put(webMLClazz, types);
                    }
                    if (NAME_ID_TYPES.contains(interF)) {
                        NAME_ID_TYPES.add(webMLClazz);
                    }
                    AbstractCustomLabelProvider provider = CUSTOM_PROVIDERS.get(interF);
                    if (provider != null) {
                        CUSTOM_PROVIDERS.put(webMLClazz, provider);
                    }
                }
            }
        }
        // Everything registered from here on comes after the propagation loop, so these images are
        // stored only under the interface key and are never copied to root implementation types.
        // Moving a registration across the loop changes what a lookup by concrete class returns.
        registerImage(IEvents.class, WebMLImages.Key.EVENTS);
        registerImage(IJumpEvent.class, WebMLImages.Key.JUMP_EVENT);
        registerImage(ILandingEvent.class, WebMLImages.Key.LANDING_EVENT);
        registerImage(IOnSelectEvent.class, WebMLImages.Key.ON_SELECT_EVENT);
        registerImage(IOnSubmitEvent.class, WebMLImages.Key.ON_SUBMIT_EVENT);
        registerImage(IBackEvent.class, WebMLImages.Key.BACK_EVENT);
        registerImage(IOnLoadEvent.class, WebMLImages.Key.ON_LOAD_EVENT);
        registerImage(ISetContextEvent.class, WebMLImages.Key.SET_CONTEXT_EVENT);
        registerImage(IGenericSystemEvent.class, WebMLImages.Key.GENERIC_SYSTEM_EVENT);
        registerImage(IPluginEvent.class, WebMLImages.Key.PLUGIN_EVENT);
        registerImage(ISuccessEvent.class, WebMLImages.Key.SUCCESS_EVENT);
        registerImage(IErrorEvent.class, WebMLImages.Key.ERROR_EVENT);
        // Ports get both a custom provider (registered before the loop) and an image (registered
        // here). Only the provider is copied to root types.
        registerImage(IInputPort.class, WebMLImages.Key.INPUT_PORT);
        registerImage(IOutputPort.class, WebMLImages.Key.OUTPUT_PORT);
        registerImage(IAction.class, WebMLImages.Key.ACTION);
        registerImage(IModule.class, WebMLImages.Key.MODULE);
        registerImage(IInputPortDefinition.class, WebMLImages.Key.INPUT_PORT_DEFINITION);
        registerImage(IOutputPortDefinition.class, WebMLImages.Key.OUTPUT_PORT_DEFINITION);
        registerImage(ISuccessPortDefinition.class, WebMLImages.Key.SUCCESS_PORT_DEFINITION);
        registerImage(IErrorPortDefinition.class, WebMLImages.Key.ERROR_PORT_DEFINITION);
        registerImage(IPortDefinitionParameter.class, WebMLImages.Key.PORT_DEFINITION_PARAMETER);

        // This checks every event public type after all registrations are done. An event type
        // missing its image or its descriptor is only reported on standard error, and class
        // initialization still completes. Lookups use the exact class, so an image registered on
        // some other interface does not count.
        for (Class<? extends IEvent<?>> eventPublicType : AbstractEventClipboardHandler.ALL_EVENT_PUBPLIC_TYPES) {
            Image img = IMAGES.get(eventPublicType);
            ImageDescriptor imgDescr = IMAGE_DESCRIPTORS.get(eventPublicType);
            if (img == null || imgDescr == null) {
                System.err.println("Missing image for " + eventPublicType);
            }
        }

        // This is assigned last and left empty. As a final static field without an initializer, it
        // must be assigned exactly once inside this block.
        IMAGES_WITH_VRULES_OVR = Maps.newHashMap();

    }

}
