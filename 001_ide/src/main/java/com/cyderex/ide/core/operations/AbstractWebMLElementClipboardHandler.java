/*
 * Copies and pastes web-model elements through the clipboard. On copy, doCreateCopy builds a Copy
 * from four parts: the element, the incoming connections found in its subtree (or a useless
 * boundary event wrapping such a connection), the layout and sub-page items that place them, and
 * the attribute changes that restore reference flags such as home, login or default. On paste,
 * getPasteOperations keeps only the copied elements this handler's public types accept and builds
 * a WRClipboardContext from the params map. It pastes those elements, then external connections
 * and their layout links, then grid placements or sub-page grids, collecting paired redo and undo
 * operations. It then applies attribute changes, id replacement, coordinate realignment and
 * contributor fixes. The child-type map, required-child map and attribute-descriptor list each
 * depend on the interfaces the public type implements plus subclass hooks, and each is computed
 * once, validated and cached as an unmodifiable collection.
 */
package com.cyderex.ide.core.operations;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.internal.mf.MFFactory;
import com.cyderex.commons.mf.IBag;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFCommonPropertyGroup;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.AddChildMFOperation;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardBooleanAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardContext;
import com.cyderex.commons.mf.operations.ClipboardElement;
import com.cyderex.commons.mf.operations.ClipboardElementSet;
import com.cyderex.commons.mf.operations.ClipboardIdRefsAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardOrderAttributeDescriptor;
import com.cyderex.commons.mf.operations.CopyInfo;
import com.cyderex.commons.mf.operations.DeleteMFOperation;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.mf.operations.IMFClipboardHandlerContributor;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFAbstractClipboardContext;
import com.cyderex.commons.mf.operations.MFOperationManager;
import com.cyderex.commons.mf.operations.PasteOperationInfo;
import com.cyderex.commons.mf.operations.UnknownElement;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.components.core.model.validation.IValidationContainer;
import com.cyderex.ide.core.LayoutComponentPartType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.VRuleHelper;
import com.cyderex.ide.core.WRCorePlugin;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.core.CydeRexNatures;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.core.grid.AutoPlacer;
import com.cyderex.ide.core.modeldoc.WebMLDocAttributeType;
import com.cyderex.ide.model.IAbstractPage;
import com.cyderex.ide.model.IAbstractPageContainer;
import com.cyderex.ide.model.IAction;
import com.cyderex.ide.model.IActionContainer;
import com.cyderex.ide.model.IActionDefinition;
import com.cyderex.ide.model.IActionEvent;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IAlternativeContainer;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IAreaContainer;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAttributeLayoutConfigurator;
import com.cyderex.ide.model.IAttributeVisibilityConditionConfigurator;
import com.cyderex.ide.model.IBoundaryElement;
import com.cyderex.ide.model.IBoundaryEvent;
import com.cyderex.ide.model.ICellLayoutConfigurator;
import com.cyderex.ide.model.ICellVisibilityConditionConfigurator;
import com.cyderex.ide.model.IComment;
import com.cyderex.ide.model.IComponentConfiguration;
import com.cyderex.ide.model.IComponentConfigurationHolder;
import com.cyderex.ide.model.IComponentLayoutConfigurator;
import com.cyderex.ide.model.IComponentVisibilityConditionConfigurator;
import com.cyderex.ide.model.IConditionExpression;
import com.cyderex.ide.model.IConditionExpressionHolder;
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
import com.cyderex.ide.model.ICustomDescriptorElement;
import com.cyderex.ide.model.ICustomLinkPropagations;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.ICustomLocationContainer;
import com.cyderex.ide.model.ICustomURLNameElement;
import com.cyderex.ide.model.IDataFlow;
import com.cyderex.ide.model.IDataSynchronizer;
import com.cyderex.ide.model.IDefaultElement;
import com.cyderex.ide.model.IDefaultElementReference;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IDomainClassContainer;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.IErrorFlow;
import com.cyderex.ide.model.IEventLayoutConfigurator;
import com.cyderex.ide.model.IEventVisibilityConditionConfigurator;
import com.cyderex.ide.model.IEvents;
import com.cyderex.ide.model.IEventsContainer;
import com.cyderex.ide.model.IFieldLayoutConfigurator;
import com.cyderex.ide.model.IFieldVisibilityConditionConfigurator;
import com.cyderex.ide.model.IFrameLayoutConfigurator;
import com.cyderex.ide.model.IGenericDefinitionReference;
import com.cyderex.ide.model.IGenericPage;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IGridContainer;
import com.cyderex.ide.model.IGridLayoutConfigurator;
import com.cyderex.ide.model.IGridVisibilityConditionConfigurator;
import com.cyderex.ide.model.IHomeViewElement;
import com.cyderex.ide.model.IHomeViewElementReference;
import com.cyderex.ide.model.IHybridModuleDefinition;
import com.cyderex.ide.model.ILandmarkContributor;
import com.cyderex.ide.model.ILandmarkElement;
import com.cyderex.ide.model.ILandmarkElementsReference;
import com.cyderex.ide.model.ILayoutComponent;
import com.cyderex.ide.model.ILayoutConfigurator;
import com.cyderex.ide.model.ILayoutElement;
import com.cyderex.ide.model.ILayoutEvent;
import com.cyderex.ide.model.ILayoutManagerConfigurator;
import com.cyderex.ide.model.ILayoutParameter;
import com.cyderex.ide.model.ILinkSequence;
import com.cyderex.ide.model.ILinkedResource;
import com.cyderex.ide.model.ILocalizedElement;
import com.cyderex.ide.model.ILoginDefinition;
import com.cyderex.ide.model.ILoginPanel;
import com.cyderex.ide.model.ILoginPanelReference;
import com.cyderex.ide.model.IMasterContainer;
import com.cyderex.ide.model.IMasterContainerContainer;
import com.cyderex.ide.model.IModule;
import com.cyderex.ide.model.IModuleContainer;
import com.cyderex.ide.model.IModuleDefinitionContainer;
import com.cyderex.ide.model.IModulePackage;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.INavigationFlow;
import com.cyderex.ide.model.IOperation;
import com.cyderex.ide.model.IOperationContainer;
import com.cyderex.ide.model.IOperations;
import com.cyderex.ide.model.IPackage;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IPageContainer;
import com.cyderex.ide.model.IPageLayoutConfigurator;
import com.cyderex.ide.model.IParameterBinding;
import com.cyderex.ide.model.IParameterDeclarationHolder;
import com.cyderex.ide.model.IParameterDeclarations;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.IPluginComponentLike;
import com.cyderex.ide.model.IPluginEvent;
import com.cyderex.ide.model.IPluginEventLike;
import com.cyderex.ide.model.IProperty;
import com.cyderex.ide.model.IProtectedElement;
import com.cyderex.ide.model.IRolesReference;
import com.cyderex.ide.model.IRunningProfilesReference;
import com.cyderex.ide.model.IScreen;
import com.cyderex.ide.model.IScreenContainer;
import com.cyderex.ide.model.IScreenLayoutConfigurator;
import com.cyderex.ide.model.IScreenSet;
import com.cyderex.ide.model.IScreenSetContainer;
import com.cyderex.ide.model.ISecureElement;
import com.cyderex.ide.model.IServiceDataProvider;
import com.cyderex.ide.model.IServiceMethod;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.ISortableEventsReference;
import com.cyderex.ide.model.ISourceDataFlowElement;
import com.cyderex.ide.model.ISourceErrorFlowElement;
import com.cyderex.ide.model.ISourceNavigationFlowElement;
import com.cyderex.ide.model.ISourceSuccessFlowElement;
import com.cyderex.ide.model.ISpecialPageHolder;
import com.cyderex.ide.model.ISubEventElement;
import com.cyderex.ide.model.ISubPage;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.ISubUnitsContainer;
import com.cyderex.ide.model.ISubVRule;
import com.cyderex.ide.model.ISubVRulesContainer;
import com.cyderex.ide.model.ISuccessFlow;
import com.cyderex.ide.model.IToolbar;
import com.cyderex.ide.model.IToolbarContainer;
import com.cyderex.ide.model.ITransparencyElement;
import com.cyderex.ide.model.IURLNameCustomer;
import com.cyderex.ide.model.IURLPathCustomer;
import com.cyderex.ide.model.IUnitSubElement;
import com.cyderex.ide.model.IVRule;
import com.cyderex.ide.model.IVRuleLike;
import com.cyderex.ide.model.IVRuleSubElement;
import com.cyderex.ide.model.IVRules;
import com.cyderex.ide.model.IVRulesContainer;
import com.cyderex.ide.model.IVariable;
import com.cyderex.ide.model.IVariableHolder;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.model.IViewComponentContainer;
import com.cyderex.ide.model.IViewComponents;
import com.cyderex.ide.model.IWebMLConnection;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebMLXYElement;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.IWebView;
import com.cyderex.ide.model.WebMLPropertyGroup;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.IEventType;
import com.cyderex.ide.units.core.IPluginPropertyHolder;
import com.cyderex.ide.units.core.ITopPluginType;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Subclasses must implement the package-private fillChildNodeTypesMap and fillAttributesToCopy, so
 * they have to live in this package. They can also override the hooks hasNameAttribute,
 * updateTargetElement, fillRequiredChildNodeTypes and doFillExtraClipboardAttributeChanges.
 */
public abstract class AbstractWebMLElementClipboardHandler extends
AbstractMFClipboardHandler {

  /**
   * Always true, and final, so no web-model handler can opt out of reusing the old common parent's
   * position on paste.
   */
  public final boolean useOldCommonParentPosition() {
    return true;
  }

  /* (non-Javadoc)
   * @see com.cyderex.commons.mf.operations.AbstractMFClipboardHandler#getOldCommonElement(com.cyderex.commons.mf.IMFElement, com.cyderex.commons.mf.operations.CopyInfo.OldCommonParent)
   */
  @Override
  public final IMFElement getOldCommonElement(final IMFElement targetElem,
      final CopyInfo.OldCommonParent oldCommonParent) {
    // A DomainModel common parent resolves to the target project's own domain model instead of
    // going through the base lookup. This branch assumes targetElem is an IWebMLElement; any other
    // element would fail the cast. Every other qualified name falls through to super.
    if ("DomainModel".equals(oldCommonParent.qualifiedName)) {
      return ((IWebMLElement) targetElem).getWebProject().getDomainModel();
    }
    return super.getOldCommonElement(targetElem, oldCommonParent);
  }

  /**
   * Descriptors that override canUsedByExtraSearch to return true take part in the extra search.
   * Descriptors left without the override keep whatever the base descriptor class returns.
   */
  public static final IClipboardAttributeDescriptor VALUE_PROPERTY_GENERAL = new ClipboardAttributeDescriptor(
      "value", "Value", ModelDocAttributeType.GENERAL,
      MFCommonPropertyGroup.GENERAL) {
    @Override
    public boolean canUsedByExtraSearch() {
      return true;
    }
  };

  /**
   * Describes the plain-text "path" attribute in the general group, and opts into extra search
   * like the value descriptor.
   */
  public static final IClipboardAttributeDescriptor PATH_PROPERTY = new ClipboardAttributeDescriptor(
      "path", "Path", ModelDocAttributeType.GENERAL,
      MFCommonPropertyGroup.GENERAL) {
    @Override
    public boolean canUsedByExtraSearch() {
      return true;
    }
  };

  /**
   * Describes "version" with no override, so it keeps the base descriptor's extra-search
   * behaviour.
   */
  public static final IClipboardAttributeDescriptor VERSION_PROPERTY = new ClipboardAttributeDescriptor(
      "version", "Version", ModelDocAttributeType.GENERAL,
      MFCommonPropertyGroup.GENERAL);

  /**
   * Declared with the concrete ClipboardAttributeDescriptor type rather than the interface, so
   * callers can use members of the class itself; it also opts into extra search.
   */
  public static final ClipboardAttributeDescriptor DERIVATION_QUERY_PROPERTY = new ClipboardAttributeDescriptor(
      "derivationQuery", "Derivation", ModelDocAttributeType.GENERAL,
      MFCommonPropertyGroup.GENERAL) {
    @Override
    public boolean canUsedByExtraSearch() {
      return true;
    }
  };

  /**
   * Id-reference descriptor for the "roles" list, passed false as its third argument.
   * computeAttributesToCopy adds it for IRolesReference types.
   */
  public static final IClipboardAttributeDescriptor ROLES_PROPERTY = new ClipboardIdRefsAttributeDescriptor("roles",
      "Roles", false, ModelDocAttributeType.GENERAL,
      MFCommonPropertyGroup.GENERAL);

  /**
   * Id-reference descriptor for "runningProfiles", added only for IRunningProfilesReference types.
   */
  public static final IClipboardAttributeDescriptor RUNNING_PROFILES_PROPERTY = new ClipboardIdRefsAttributeDescriptor("runningProfiles",
      "Running Profiles", false, ModelDocAttributeType.GENERAL,
      MFCommonPropertyGroup.GENERAL);

  /**
   * The two private "definition" descriptors differ only in the boolean third argument.
   * computeAttributesToCopy picks the false variant when the public type is exactly
   * IServiceMethod, and this true variant for every other IGenericDefinitionReference.
   */
  private static final IClipboardAttributeDescriptor REQUIRED_DEFINITION_PROPERTY = new ClipboardIdRefsAttributeDescriptor("definition",
      "Definition", true, ModelDocAttributeType.GENERAL,
      MFCommonPropertyGroup.GENERAL);

  private static final IClipboardAttributeDescriptor NON_REQUIRED_DEFINITION_PROPERTY = new ClipboardIdRefsAttributeDescriptor("definition",
      "Definition", false, ModelDocAttributeType.GENERAL,
      MFCommonPropertyGroup.GENERAL);

  /**
   * Boolean descriptor for "customDescriptor", added for ICustomDescriptorElement types.
   */
  public static final IClipboardAttributeDescriptor CUSTOM_DESCRIPTOR_PROPERTY = new ClipboardBooleanAttributeDescriptor("customDescriptor",
      "Custom Descriptor", ModelDocAttributeType.GENERAL,
      MFCommonPropertyGroup.GENERAL);

  /**
   * Id-reference to the element flagged as home, built with true as its third argument.
   * fillExtraClipboardAttributeChanges uses the same "home" attribute name when it restores the
   * flag on paste.
   */
  public static final IClipboardAttributeDescriptor HOME_ELEMENT_PROPERTY = new ClipboardIdRefsAttributeDescriptor("home",
      "Home Element", true, ModelDocAttributeType.GENERAL,
      MFCommonPropertyGroup.GENERAL);

  /**
   * Id-reference for "login", set on ILoginPanelReference types.
   * fillExtraClipboardAttributeChanges rewrites the same attribute name when a login panel is
   * pasted.
   */
  public static final IClipboardAttributeDescriptor LOGIN_PANEL_PROPERTY = new ClipboardIdRefsAttributeDescriptor("login",
      "Login", false, ModelDocAttributeType.GENERAL,
      MFCommonPropertyGroup.GENERAL);

  /**
   * Boolean flags for protected and secure elements; computeAttributesToCopy adds each one only
   * when the public type implements the matching interface.
   */
  public static final IClipboardAttributeDescriptor PROTECTED_PROPERTY = new ClipboardBooleanAttributeDescriptor("protected",
      "Protected", ModelDocAttributeType.GENERAL,
      MFCommonPropertyGroup.GENERAL);

  public static final IClipboardAttributeDescriptor SECURE_PROPERTY = new ClipboardBooleanAttributeDescriptor("secure",
      "Secure", ModelDocAttributeType.GENERAL,
      MFCommonPropertyGroup.GENERAL);

  /**
   * Order descriptor for "eventOrder", built with a null third argument and added for
   * ISortableEventsReference types.
   */
  public static final IClipboardAttributeDescriptor EVENT_ORDER_PROPERTY = new ClipboardOrderAttributeDescriptor("eventOrder",
      "Event Order", null, ModelDocAttributeType.GENERAL,
      MFCommonPropertyGroup.GENERAL);

  /**
   * Id-reference to the default element, built with true as its third argument. It opts into extra
   * search and shares its "default" attribute name with the change recorded for IDefaultElement
   * elements on copy.
   */
  public static final IClipboardAttributeDescriptor DEFAULT_PROPERTY = new ClipboardIdRefsAttributeDescriptor("default",
      "Default Element", true, ModelDocAttributeType.GENERAL,
      MFCommonPropertyGroup.GENERAL) {
    @Override
    public boolean canUsedByExtraSearch() {
      return true;
    }
  };

  /**
   * Id-reference list "landmarks" for ILandmarkElementsReference types. The two boolean
   * descriptors below mark an element as a landmark or as a contributor of landmarks.
   */
  public static final IClipboardAttributeDescriptor LANDMARKS_PROPERTY = new ClipboardIdRefsAttributeDescriptor(
      "landmarks", "Landmarks", false, ModelDocAttributeType.GENERAL,
      MFCommonPropertyGroup.GENERAL);

  public static final IClipboardAttributeDescriptor LANDMARK = new ClipboardBooleanAttributeDescriptor("landmark",
      "Landmark", ModelDocAttributeType.GENERAL,
      MFCommonPropertyGroup.GENERAL);

  public static final IClipboardAttributeDescriptor LANDMARK_CONTRIBUTOR = new ClipboardBooleanAttributeDescriptor("contributeLandmarks",
      "Contribute Landmarks", ModelDocAttributeType.GENERAL,
      MFCommonPropertyGroup.GENERAL);

  /**
   * Boolean "localized" flag, added only for ILocalizedElement types.
   */
  public static final IClipboardAttributeDescriptor LOCALIZED_PROPERTY = new ClipboardBooleanAttributeDescriptor("localized",
      "Localized", ModelDocAttributeType.GENERAL,
      MFCommonPropertyGroup.GENERAL);

  /**
   * Three plain-text URL descriptors: customURLName, urlPath and urlName. Each is added
   * independently according to the customer interface the public type implements.
   */
  public static final IClipboardAttributeDescriptor CUSTOM_URL_NAME_PROPERTY = new ClipboardAttributeDescriptor(
      "customURLName",
      "Custom URL Name",
      ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL);

  public static final IClipboardAttributeDescriptor URL_PATH_PROPERTY = new ClipboardAttributeDescriptor("urlPath",
      "URL Path", ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL);

  public static final IClipboardAttributeDescriptor URL_NAME_PROPERTY = new ClipboardAttributeDescriptor("urlName",
      "URL Name", ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL);

  /**
   * Unlike the general descriptors, computationMode belongs to the AJAX doc type and property
   * group.
   */
  public static final IClipboardAttributeDescriptor COMPUTATION_MODE_PROPERTY = new ClipboardBooleanAttributeDescriptor("computationMode",
      "Computation Mode", WebMLDocAttributeType.AJAX,
      WebMLPropertyGroup.AJAX);

  /**
   * Qualified attribute name including the "gr" prefix. ICON_PROPERTY reuses it and files it under
   * the appearance group inherited from the base handler.
   */
  public static final String GR_ICON_ATTR_NAME = "gr:icon";

  public static final IClipboardAttributeDescriptor ICON_PROPERTY = new ClipboardAttributeDescriptor(
      GR_ICON_ATTR_NAME, "Icon", ModelDocAttributeType.APPEARANCE,
      APPEARANCE_PROPERTY_TYPE);

  /**
   * "layout:layoutManager" is added for ILayoutManagerConfigurator types after the subclass hook
   * runs, so it lands among the layout attributes.
   */
  public static final IClipboardAttributeDescriptor LAYOUT_MANAGER_PROPERTY = new ClipboardAttributeDescriptor(
      "layout:layoutManager", "Layout Manager", WebMLDocAttributeType.LAYOUT,
      WebMLPropertyGroup.LAYOUT);

  /**
   * The label belongs to the layout doc type and group even though it is plain text, and it opts
   * into extra search.
   */
  public static final IClipboardAttributeDescriptor LABEL_PROPERTY = new ClipboardAttributeDescriptor("label", "Label",
      WebMLDocAttributeType.LAYOUT, WebMLPropertyGroup.LAYOUT) {
    @Override
    public boolean canUsedByExtraSearch() {
      return true;
    }
  };

  /**
   * Notification message is documented as a general attribute but is shown in the mobile property
   * group.
   */
  public static final IClipboardAttributeDescriptor NOTIFICATION_MESSAGE_PROPERTY = new ClipboardAttributeDescriptor(
      "notificationMessage",
      "Notification Message", ModelDocAttributeType.GENERAL,
      WebMLPropertyGroup.MOBILE);

  /**
   * Style reference descriptors use ClipboardStyleRefAttributeDescriptor instead of the plain
   * descriptor. The attribute names for page and screen layouts come from the configurator
   * interfaces' constants.
   */
  public static final IClipboardAttributeDescriptor STYLE_PROPERTY = new ClipboardStyleRefAttributeDescriptor("layout:style",
      "Style", WebMLDocAttributeType.LAYOUT, WebMLPropertyGroup.LAYOUT) {
    @Override
    public boolean canUsedByExtraSearch() {
      return true;
    }
  };

  public static final IClipboardAttributeDescriptor PAGE_LAYOUT_PROPERTY = new ClipboardStyleRefAttributeDescriptor(
      IPageLayoutConfigurator.PAGE_LAYOUT_ATTRIBUTE_NAME,
      "Page Layout", WebMLDocAttributeType.LAYOUT, WebMLPropertyGroup.LAYOUT) {
    @Override
    public boolean canUsedByExtraSearch() {
      return true;
    }
  };

  public static final IClipboardAttributeDescriptor SCREEN_LAYOUT_PROPERTY = new ClipboardStyleRefAttributeDescriptor(
      IScreenLayoutConfigurator.SCREEN_LAYOUT_ATTRIBUTE_NAME,
      "Screen Layout", WebMLDocAttributeType.LAYOUT, WebMLPropertyGroup.LAYOUT) {
    @Override
    public boolean canUsedByExtraSearch() {
      return true;
    }
  };

  /**
   * Order descriptor for linked resources; computeAttributesToCopy always adds it together with
   * PAGE_LAYOUT_PROPERTY.
   */
  public static final IClipboardAttributeDescriptor LINKED_RESOURCE_ORDER_PROPERTY = new ClipboardOrderAttributeDescriptor(
      "linkedResourceOrder",
      "Linked Resource Order", null, WebMLDocAttributeType.LAYOUT, WebMLPropertyGroup.LAYOUT);

  /**
   * Plain-text "styleClass" in the layout group; it is not added by this class's
   * computeAttributesToCopy, so subclasses or other callers use it.
   */
  public static final IClipboardAttributeDescriptor STYLE_CLASS_PROPERTY = new ClipboardAttributeDescriptor("styleClass",
      "Style Class", WebMLDocAttributeType.LAYOUT, WebMLPropertyGroup.LAYOUT);

  /**
   * The four data-sync descriptors belong to the mapping doc type and the mobile-mapping group.
   * computeAttributesToCopy adds all four together for IDataSynchronizer types.
   */
  public static final IClipboardAttributeDescriptor DATA_SYNC_MANUAL_PROPERTY = new ClipboardBooleanAttributeDescriptor(
      "dataSyncManual", "Manual",
      WebMLDocAttributeType.MAPPING, WebMLPropertyGroup.MOBILEMAPPING);

  public static final IClipboardAttributeDescriptor DATA_SYNC_ON_REOPEN_PROPERTY = new ClipboardBooleanAttributeDescriptor(
      "dataSyncOnReopen", "On Reopen",
      WebMLDocAttributeType.MAPPING, WebMLPropertyGroup.MOBILEMAPPING);

  public static final IClipboardAttributeDescriptor DATA_SYNC_PERIODICALLY_PROPERTY = new ClipboardBooleanAttributeDescriptor(
      "dataSyncPeriodically", "Periodically",
      WebMLDocAttributeType.MAPPING, WebMLPropertyGroup.MOBILEMAPPING);

  public static final IClipboardAttributeDescriptor DATA_SYNC_INTERVAL_PROPERTY = new ClipboardAttributeDescriptor(
      "dataSyncInterval", "Interval",
      WebMLDocAttributeType.MAPPING, WebMLPropertyGroup.MOBILEMAPPING);

  /**
   * Qualified name read from the public type at construction; null when the handler was built
   * without a public type.
   */
  protected final String qualifiedName;
  /**
   * Lazily built caches. Each is null until its first getter call, then holds an unmodifiable
   * collection for the rest of the handler's life.
   */
  private List<IClipboardAttributeDescriptor> fAttributesToCopy;
  private Map<String, Class<? extends IMFElement>> fChildNodeTypesMap;
  private Map<String, Class<? extends IMFElement>> fRequiredChildNodeTypesMap;

  /**
   * Constructor of the clipboard handler. It computes the qualified name
   * of the given {@code publicType} element.
   *
   * @param handlers
   *          the clipboard handlers map.
   * @param publicType
   *          the element type related to this handler.
   */
  public AbstractWebMLElementClipboardHandler(
      final Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
      final Class<? extends IMFElement> publicType) {
    // Passes the handler map, the public type and the fixed string "webml" on to the base handler.
    super(handlers, publicType, "webml");
    // A null publicType is tolerated here and simply yields a null qualified name.
    this.qualifiedName = publicType != null ? MFElementHelper
        .readQualifiedName(publicType) : null;
  }

  public final String getQualifiedName() {
    return this.qualifiedName;
  }

  /**
   * Collects every element in elem's subtree, elem included, whose plugin, sub-component or
   * service-data-provider type cannot be resolved. A null elem yields an empty set, because the
   * recursion stops at a null parent.
   */
  public final Collection<UnknownElement> getUnknownChildren(final IMFElement elem) {
    final Collection<UnknownElement> coll = new HashSet<UnknownElement>();
    // The project is derived from the file that holds elem's root. Each link of the chain falls
    // back to null instead of throwing.
    final IFile modelFile = elem != null ? MFPlugin.getDefault()
        .getFile(elem.getRootElement()) : null;
    final IProject project = modelFile != null ? modelFile.getProject() : null;

    final ComponentsProjectType componentsProjectType = ComponentsProjectType
        .getSupportedType(project);

    // A missing components project type is only logged. The search still runs with a null type,
    // and UnitHelper then decides how the lookups behave.
    if (componentsProjectType == null) {
      Logs.logError("Missing supported components project type",
          WRCorePlugin.getDefault().getBundle());
    }
    findUnknownChildren(elem, coll, componentsProjectType);
    return coll;
  }

  /**
   * Depth-first walk over the direct children of each node. The three checks are independent, so
   * one element implementing several of these interfaces can be recorded once per failed lookup.
   */
  private static final void findUnknownChildren(final IMFElement parent,
      final Collection<UnknownElement> coll,
      final ComponentsProjectType componentsProjectType) {
    if ((parent == null) || (coll == null)) {
      return;
    }
    if ((parent instanceof IPluginComponent)
        && UnitHelper.getTopPluginType(parent, componentsProjectType) == null) {
      // The two booleans tell the three kinds apart: true/false for an unresolved top plugin
      // component, false/true for a sub-unit, false/false for a service data provider.
      coll.add(new UnknownElement(parent, true, false));
    }
    if ((parent instanceof ISubUnit)
        && UnitHelper.getSubComponentType((ISubUnit) parent,
            componentsProjectType) == null) {
      coll.add(new UnknownElement(parent, false, true));
    }
    if ((parent instanceof IServiceDataProvider)
        && UnitHelper.getServiceDataProviderType(
            (IServiceDataProvider) parent, componentsProjectType) == null) {
      coll.add(new UnknownElement(parent, false, false));
    }
    for (final IMFElement child : parent.selectElements("*")) {
      findUnknownChildren(child, coll, componentsProjectType);
    }
  }

  /**
   * allInputElements holds the ids of all elements in the same copy operation. doCreateCopy uses
   * it to skip layout events whose referenced event is itself being copied.
   */
  public Copy createCopy(final IMFElement elem,
      final Collection<UnknownElement> unknownElements, final Set<String> allInputElements) {
    return doCreateCopy(elem, unknownElements, allInputElements);
  }

  /**
   * Returns null when elem itself is listed as unknown. Otherwise the Copy holds the main clip
   * element, extra data (connections, wrapping events, a sub-page item), layout data, and every
   * attribute change to replay on paste.
   */
  private static final Copy doCreateCopy(final IMFElement elem,
      final Collection<UnknownElement> unknownElements, final Set<String> allInputIds) {
    // Every clip element and attribute change is stamped with this id: the copied element's
    // top-level view, or "" when there is none. Paste compares it with the target's own top-level
    // view id.
    final IMFElement topLevelView = MFAbstractClipboardContext
        .computeClipboardTopLevelView(elem);
    final String ownerRootElementId = topLevelView != null ? topLevelView
        .valueOf("@id") : ""; //$NON-NLS-1$
    // Unknown elements without an id are skipped, so an empty id can never match anything.
    final Set<String> invalidIdSet = Sets.newHashSet();
    if ((unknownElements != null) && !unknownElements.isEmpty()) {
      for (final UnknownElement unknowElem : unknownElements) {
        if (!unknowElem.id.equals("")) {
          invalidIdSet.add(unknowElem.id);
        }
      }
    }
    // An element without an id is never treated as unknown, even if the set held an empty id.
    final String elemId = elem.valueOf("@id");
    if (!elemId.equals("") && invalidIdSet.contains(elemId)) {
      return null;
    }

    // Compute incoming connections to pass to connection's owner clipboard
    // handler
    final Collection<IWebMLConnection> incomingConnections = Sets
        .newHashSet();
    // Connections are gathered from the whole subtree of elem, not just elem itself.
    fillIncomingConnections(elem, incomingConnections, invalidIdSet);

    // Fill the CopyInfo object
    final List<ExtraClipboardAttributeChange> attrChanges = Lists.newArrayList();
    final Collection<ClipboardElement> datas = Sets.newHashSet();
    final Collection<ClipboardElement> layoutDatas = Sets
        .newHashSet();
    for (final IWebMLConnection conn : incomingConnections) {
      final String id = conn.valueOf("@id");
      // Connections that are themselves unknown are left out of the copy.
      if (!id.equals("") && invalidIdSet.contains(id)) {
        continue;
      }
      IMFElement copyTarget = conn;
      final IMFElement parent = conn.getParentElement();
      IBoundaryEvent parentBoundaryEvent = null;
      // When the connection sits in a boundary event that is not an action event and
      // BoundaryElementEvaluator.isUseless reports true for it (called with false), the event is
      // copied in place of the bare connection. That keeps the connection inside its container on
      // paste.
      if ((parent instanceof IBoundaryEvent)
          && !(parent instanceof IActionEvent)
          && BoundaryElementEvaluator.isUseless(
              (IBoundaryEvent) parent, false)) {
        copyTarget = parent;
        parentBoundaryEvent = (IBoundaryEvent) parent;
      }
      // Extra data gets an empty parent path, unlike the main element. The placement map is still
      // looked up from the connection, not from copyTarget.
      datas.add(new WRClipboardElement(copyTarget, "", //$NON-NLS-1$
          getPlacedElemMap(conn), invalidIdSet, ownerRootElementId));

      // Every connection's handler must be an AbstractMFClipboardHandler; otherwise the cast
      // throws.
      final AbstractMFClipboardHandler connClipboardHandler = (AbstractMFClipboardHandler) conn
          .getClipboardHandler();
      attrChanges.addAll(connClipboardHandler.getExtraClipboardAttributeChange(conn));
      // When the wrapping event was copied, its attribute changes are recorded too. Each layout
      // event that references it is copied as well, unless its reference is empty or already among
      // the input ids. For example, an event E7 that is not being copied directly has its layout
      // item added here, with an empty placement map.
      if (parentBoundaryEvent != null) {
        final AbstractMFClipboardHandler eventClipboardHandler = (AbstractMFClipboardHandler) parentBoundaryEvent.getClipboardHandler();
        attrChanges.addAll(eventClipboardHandler.getExtraClipboardAttributeChange(parentBoundaryEvent));
        for (final ILayoutEvent layoutElem : elem.<ILayoutEvent>selectElements(
            "key('layoutEvents', '"
                + parentBoundaryEvent.valueOf("@id") + "')")) {
          final String eventId = layoutElem.getReferenceValue();
          if (!Strings.isNullOrEmpty(eventId) && !allInputIds.contains(eventId)) {
            layoutDatas.add(new WRClipboardElement(layoutElem,
                "", new HashMap<String, Element>(), //$NON-NLS-1$
                invalidIdSet, ownerRootElementId));
            attrChanges.addAll(((AbstractMFClipboardHandler) layoutElem.getClipboardHandler()).getExtraClipboardAttributeChange(layoutElem));
          }
        }
      }
    }
    // The main element's attribute changes come after those of its connections, so the list keeps
    // that order on paste.
    attrChanges.addAll(((AbstractMFClipboardHandler) elem
        .getClipboardHandler()).getExtraClipboardAttributeChange(elem));
    // Done once, after all changes are gathered, so every change carries the same owner id as the
    // clip elements.
    ExtraClipboardAttributeChange.setOwnerRootElementId(ownerRootElementId,
        attrChanges);

    // Subpage management
    if ((elem instanceof IPage) && !((IPage) elem).isTopLevel()) {
      final IGenericPage topLevelPage = WebModelHelper
          .getTopLevelGenericPage(elem);
      if (topLevelPage != null) {
        for (final IMFElement subPage : elem.selectElements("key('subPages', '"
            + elemId + "')")) {
          final IGenericPage subPageTopLevelPage = WebModelHelper
              .getTopLevelGenericPage(subPage);
          if (subPageTopLevelPage == topLevelPage) {
            datas.add(new WRClipboardElement(subPage, "", //$NON-NLS-1$
                getPlacedElemMap(subPage), invalidIdSet, ownerRootElementId));
            break;
          }
        }
      }
    }

    // Layout management
    IMFElement parent = elem.getParentElement();
    // A bag is only a grouping node, so the name path is taken from the element above it.
    if (parent instanceof IBag) {
      parent = parent.getParentElement();
    }
    // Only the main element carries a real parent name path; paste uses it as pathToUnit when
    // handing the copy to the sub-handler.
    final ClipboardElement clipElem = new WRClipboardElement(elem,
        UnitHelper.getNamePath(parent), getPlacedElemMap(elem), invalidIdSet, ownerRootElementId);
    return new Copy(clipElem, datas, layoutDatas,
        attrChanges);
  }

  /**
   * Compute connections between elements originally contained in
   * elements.
   *
   * @param elem to retrieve connections from.
   * @param incomingConnections where found connections are stored into.
   * @param invalidIdSet containing original ids of invalid elements
   */
  private static void fillIncomingConnections(@Nonnull final IMFElement elem,
      @Nonnull final Collection<IWebMLConnection> incomingConnections,
      @Nullable final Set<String> invalidIdSet) {
    // Layout elements neither contribute connections nor have their subtrees walked.
    if (elem instanceof ILayoutElement) {
      return;
    }
    final String elemId = elem.valueOf("@id");
    // Domain classes contribute both incoming and outgoing associations, and their children are
    // not walked. A class whose id is unknown contributes none.
    if (elem instanceof IDomainClass) {
      if (!invalidIdSet.contains(elemId)) {
        final IDomainClass dClass = (IDomainClass) elem;
        incomingConnections.addAll(dClass.getIncomingAssociationList());
        incomingConnections.addAll(dClass.getOutgoingAssociationList());
      }
      return;
    }
    // Uses the model's 'allIncomingFlows' key on the element's id; unknown elements are skipped,
    // but their children are still visited.
    if (!invalidIdSet.contains(elemId)) {
      incomingConnections.addAll(elem
          .selectElements("key('allIncomingFlows','" +
              elemId + "')"));
    }
    for (final IMFElement child : elem.selectElements("*")) {
      fillIncomingConnections(child, incomingConnections, invalidIdSet);
    }
  }

  /**
   * Tries the layout keys in a fixed order (components, modules, sub-pages, attributes, fields,
   * events), and the first hit wins. The result maps elem's id to a deep dom4j copy of that layout
   * item, has at most one entry, and is empty when nothing places the element.
   */
  private static final Map<String, Element> getPlacedElemMap(final IMFElement elem) {
    IMFElement layoutElem = null;
    final Map<String, Element> res = Maps.newHashMap();
    //ContentItem
    final String id = elem.valueOf("@id");
    layoutElem = elem.selectSingleElement("key('layoutComponents', '" + id
        + "')");
    if (layoutElem != null) {
      res.put(id, ((MFElement) layoutElem).getDOMElement().createCopy());
      return res;
    }
    //Module View
    layoutElem = elem.selectSingleElement("key('layoutModules', '" + id
        + "')");
    if (layoutElem != null) {
      res.put(id, ((MFElement) layoutElem).getDOMElement().createCopy());
      return res;
    }
    //Sub Page
    layoutElem = elem.selectSingleElement("key('subPages', '" + id + "')");
    if (layoutElem != null) {
      res.put(id, ((MFElement) layoutElem).getDOMElement().createCopy());
      return res;
    }
    //Attribute viewComponent
    layoutElem = elem.selectSingleElement("key('layoutAttributes', '" + id
        + "')");
    if (layoutElem != null) {
      res.put(id, ((MFElement) layoutElem).getDOMElement().createCopy());
      return res;
    }
    //Operation viewComponent fields
    layoutElem = elem.selectSingleElement("key('layoutFields', '" + id
        + "')");
    if (layoutElem != null) {
      res.put(id, ((MFElement) layoutElem).getDOMElement().createCopy());
      return res;
    }
    //Operation viewComponent events
    layoutElem = elem.selectSingleElement("key('layoutEvents', '" + id
        + "')");
    if (layoutElem != null) {
      res.put(id, ((MFElement) layoutElem).getDOMElement().createCopy());
      return res;
    }

    // Only reached when none of the keys matched the alternative itself. Each of its pages with a
    // sub-page layout item gets its own entry, keyed by the page id, and pages without one are
    // left out.
    if (elem instanceof IAlternative) {
      final IAlternative alternative = (IAlternative) elem;
      for (final IPage page : alternative.getPageList()) {
        final String pageId = page.valueOf("@id");
        layoutElem = elem.selectSingleElement("key('subPages', '" + pageId + "')");
        if (layoutElem != null) {
          final Element layoutCopy = ((MFElement) layoutElem).getDOMElement()
              .createCopy();
          res.put(pageId, layoutCopy);
        }
      }
      return res;
    }
    return res;
  }

  /**
   * Convenience overload that pastes into the root element holding mainTargetElem.
   */
  public final PasteOperationInfo getPasteOperations(final IMFElement mainTargetElem,
      final ClipboardElementSet copiedElements, final Map<String, Object> params,
      final IProgressMonitor monitor) {
    return getPasteOperations(mainTargetElem.getRootElement(), mainTargetElem,
        copiedElements, params, monitor);
  }

  /**
   * Returns null when no copied element matches this handler or when pasting them yields no redo
   * operation; otherwise the context builds the result from the collected operation lists. The
   * operations are paired: redo entries add or change elements, and undo entries revert them.
   */
  public final PasteOperationInfo getPasteOperations(final IMFRootElement targetRootElement,
      final IMFElement mainTargetElem, final ClipboardElementSet copiedElements,
      final Map<String, Object> params, final IProgressMonitor monitor) {
    // Fails fast with an exception when the target root has no project behind it, since plugin and
    // validation lookups below need one.
    final IProject project = Preconditions.checkNotNull(MFPlugin.getDefault()
        .getFile(targetRootElement).getProject());
    final IProject[] referencedProjects = MFPlugin.getDefault()
        .getReferencedProjects(targetRootElement);
    // An element matches by its declared type, or by extra types derived from its qualified name.
    // A plugin component type adds IViewComponent when it is content and IOperation when it is an
    // operation, and an event type adds IPluginEvent. When no top plugin type is found, a
    // validation container adds IVRule.
    final Set<ClipboardElement> copiedElemSet = copiedElements.getElementsByTypes(
        getPublicTypes(),
        new ClipboardElementSet.ElementsByTypeHelper() {
          public Set<Class<? extends IMFElement>> getAllTypesFor(
              final ClipboardElement elem) {
            final Set<Class<? extends IMFElement>> res = new HashSet<Class<? extends IMFElement>>();
            res.add(elem.type);
            final String qualifiedName = elem.copy.getQualifiedName();
            final ComponentsProjectType componentsProjectType = ComponentsProjectType.getSupportedType(project);
            final IPluginPropertyHolder<?, ?, ?> pluginPropertyHolder = UnitHelper
                .getTypeByName(qualifiedName, referencedProjects, componentsProjectType);
            if (pluginPropertyHolder instanceof ITopPluginType) {
              final ITopPluginType<?, ?, ?> pluginType = (ITopPluginType<?, ?, ?>) pluginPropertyHolder;
              if ((pluginType instanceof IComponentType)
                  && ((IComponentType) pluginType).isContent()) {
                res.add(IViewComponent.class);
              }
              if ((pluginType instanceof IComponentType)
                  && ((IComponentType) pluginType).isOperation()) {
                res.add(IOperation.class);
              }
              if (pluginType instanceof IEventType) {
                res.add(IPluginEvent.class);
              }
              return res;
            }
            final IValidationContainer validationContainer = VRuleHelper
                .getValidationContainer(qualifiedName, project,
                    referencedProjects);
            if (validationContainer != null) {
              res.add(IVRule.class);
              return res;
            }

            return res;
          }
        });

    // Nothing this handler can paste, so the caller gets no operations at all.
    if (copiedElemSet.isEmpty()) {
    	return null;
    }

    final IMFElement topLevelView = MFAbstractClipboardContext
        .computeClipboardTopLevelView(mainTargetElem);
    final String ownerRootElementId = topLevelView != null ? topLevelView
        .valueOf("@id") : ""; //$NON-NLS-1$

    // Only an explicit Boolean.TRUE enables exclusion; a missing key, a null map or any other
    // value leaves it off.
    final boolean excludeExtConn = Boolean.TRUE
        .equals(params != null ? params
            .get("excludeExternalConnections")
            : null);

    // These three maps are passed through unchecked to the context. They are null when the params
    // map is null or the key is absent.
    final Map<String, String[]> moduleAndJobUnitId2DescIdsMap = (Map<String, String[]>) (params != null ? params
        .get("moduleAndJobUnitId2DescIdsMap")
            : null);

    final Set<IParameterBinding> moduleAndJobUnitParameterBindings = (Set<IParameterBinding>) (params != null ? params
        .get("moduleAndJobUnitParameterBindings")
            : null);

            final Map<String, String> initOldId2newIdMap = (Map<String, String>) (params != null ? params
                .get("initOldId2newIdMap")
                    : null);

  // Missing coordinates fall back to 0. hasCursorLocation only checks that a lastCursorLocation
  // value exists and ignores what it holds.
  final Integer xInt = (Integer) (params != null ? params
      .get("x")
          : null);

  final Integer yInt = (Integer) (params != null ? params
      .get("y")
          : null);

  final boolean hasCursorLocation = params != null
  && params.get("lastCursorLocation") != null;

  final int x = xInt != null ? xInt.intValue() : 0;
  final int y = yInt != null ? yInt.intValue() : 0;

  // Translation is on unless the flag is explicitly Boolean.FALSE, but a null params map turns it
  // off. For example, an empty map gives true and null gives false.
  final boolean translateCoordinates =
      params != null && !Boolean.FALSE.equals(params.get("$_TRANSLATE_COORDINATES_$"));
  final WRClipboardContext clipboardContext = new WRClipboardContext(copiedElemSet, targetRootElement,
      mainTargetElem, x, y, hasCursorLocation, translateCoordinates, excludeExtConn,
      moduleAndJobUnitId2DescIdsMap, moduleAndJobUnitParameterBindings, initOldId2newIdMap, referencedProjects, project);

  // Holds the copied connection data to replay after the main elements, once their new ids and
  // parents exist.
  final Collection<Object> externalConnectionSet = new HashSet<Object>();
  // ISubPage paste relocation
  final Collection<ClipboardElement> extraSubPageClipElements = new HashSet<ClipboardElement>();
  // When pasting into a domain model, only associations are candidates. Without exclusion, one
  // included end is enough; with exclusion, both ends are required. For example, an association A
  // to B with only A pasted is kept in the first case and dropped in the second.
  if (mainTargetElem instanceof IDomainModel) {
    for (final Object obj : copiedElements.datas) {
      final ClipboardElement copiedElem = (ClipboardElement) obj;
      if (copiedElem.type == IAssociation.class) {
        final String srcEntId = copiedElem.copy.attributeValue(
            "sourceClass", ""); //$NON-NLS-1$ //$NON-NLS-2$
        final String tgxEntId = copiedElem.copy.attributeValue(
            "targetClass", ""); //$NON-NLS-1$ //$NON-NLS-2$
        final boolean srcEntityIncluded = clipboardContext
            .isUsedInClipboardElementSet(srcEntId);
        final boolean tgxEntityIncluded = clipboardContext
            .isUsedInClipboardElementSet(tgxEntId);
        boolean isExternalConnection = false;
        if (!excludeExtConn) {
          isExternalConnection = srcEntityIncluded || tgxEntityIncluded;
        } else {
          isExternalConnection = srcEntityIncluded && tgxEntityIncluded;
        }
        if (isExternalConnection) {
          externalConnectionSet.add(obj);
        }
      }
    }
  } else {
    // Elsewhere, sub-page data is set aside for relocation. Connections and boundary events become
    // candidates only when exclusion is off, and action events only when their parent is part of
    // the pasted set.
    for (final Object obj : copiedElements.datas) {
      final ClipboardElement copiedElem = (ClipboardElement) obj;
      if (copiedElem.type == ISubPage.class) {
        extraSubPageClipElements.add(copiedElem);
      } else {
        if (!excludeExtConn && ((IWebMLConnection.class
            .isAssignableFrom(copiedElem.type)) || (IBoundaryEvent.class.isAssignableFrom(copiedElem.type)))
            && (!IActionEvent.class
                .isAssignableFrom(copiedElem.type) || clipboardContext
                .isUsedInClipboardElementSet(copiedElem.parentId))) {
          externalConnectionSet.add(obj);
        }
      }
    }
  }

  final Collection<ClipboardElement> externalConnectionLayoutLinks = Sets
      .newHashSet();

  // Must be set before the main elements are copied, so the context already knows which
  // connections will be replayed separately.
  clipboardContext.setExternalConnectionSet(externalConnectionSet);

  final List<IMFOperation> redoOperations = Lists.newArrayList();
  final List<IMFOperation> undoOperations = Lists.newArrayList();
  for (final ClipboardElement copiedElem : copiedElemSet) {
    copyClipboardElement(copiedElem, clipboardContext, redoOperations,
        undoOperations, mainTargetElem, monitor);
  }

  // Stopping here means external connections, placements and attribute changes are never attempted
  // when no main element was pasted.
  if (redoOperations.isEmpty()) {
    return null;
  }

  // Replays each candidate whose id was not already pasted with the main elements. Associations go
  // back under the target's DomainModel; others go under their old parent, but only when that id
  // still exists in the project. Candidates with no such parent are dropped.
  for (final Object obj : externalConnectionSet) {

    final ClipboardElement copiedElem = (ClipboardElement) obj;
    if (!clipboardContext
        .isUsedInClipboardElementSet(copiedElem.id)) {
      IMFElement oldParent = null;
      if (copiedElem.type == IAssociation.class) {
        oldParent = targetRootElement
            .selectSingleElement("DomainModel");
      } else {
        final String parentId = copiedElem.parentId;
        if (clipboardContext.isUsedInProject(parentId)) {
          oldParent = targetRootElement.getElementById(parentId);
        }
      }
      if (oldParent != null) {
        copyClipboardElement(copiedElem, clipboardContext,
            redoOperations, undoOperations, oldParent, monitor);
        // The layout links copied with the pasted event are replayed with it.
        for (final ClipboardElement layoutLink : copiedElements.datas2) {
          if (copiedElem.id.equals(layoutLink.copy
              .attributeValue(LayoutComponentPartType.EVENT.referenceAttributeName))) {
            externalConnectionLayoutLinks.add(layoutLink);
          }
        }
      }
    }
  }

  // Layout links are replayed only when they were copied from the same top-level view as the paste
  // target. Their parent is found by unique path, and a missing parent silently skips the link.
  for (final ClipboardElement copiedElem : externalConnectionLayoutLinks) {
    if (!copiedElem.ownerRootElementId.equals(ownerRootElementId)) {
      continue;
    }
    final String parentUniquePath = copiedElem.parentUniquePath;
    final IMFElement oldParent = targetRootElement
        .selectSingleElement(parentUniquePath);
    if (oldParent != null) {
      copyClipboardElement(copiedElem, clipboardContext,
          redoOperations, undoOperations, oldParent, monitor);
    }
  }

  // Grid auto-placement runs only for panel-like or alternative targets, and only when a top-level
  // panel-like ancestor exists.
  if ((mainTargetElem instanceof IGenericPanelLike)
      || (mainTargetElem instanceof IAlternative)) {

    final IGenericPanelLike topLevelAncestorPage = WebModelHelper
        .getTopLevelGenericPanelLike(mainTargetElem);
    if (topLevelAncestorPage != null) {
      // The insertion order follows placedElemOldIds. When several old ids map to one created
      // element, the first old id is kept, and it later selects which copied layout item is used.
      final Map<IMFElement, String> elemsToOldPlacedId = new LinkedHashMap<IMFElement, String>();
      for (final String oldPlaceId : copiedElements.placedElemOldIds) {
        final IMFElement elemToPlace = clipboardContext
            .getCreatedElement(oldPlaceId);
        if (elemToPlace != null) {
          if (!elemsToOldPlacedId.containsKey(elemToPlace)) {
            elemsToOldPlacedId.put(elemToPlace, oldPlaceId);
          }
        }
      }
      for (final IMFElement newElemToPlace : elemsToOldPlacedId.keySet()) {
        final List<IMFOperation> undoAutoPlaceOperations = Lists
            .newArrayList();
        final List<IMFOperation> redoAutoPlaceOperations = Lists
            .newArrayList();
        // AutoPlacer fills the two local lists and returns the grid location and layout item to
        // use; either may be null.
        final AutoPlacer.LayoutPlacement placement = AutoPlacer.placeOnGrid(
            newElemToPlace, topLevelAncestorPage,
            undoAutoPlaceOperations, redoAutoPlaceOperations, targetRootElement);

        final IMFElement location = placement.getLocation();
        final IMFElement newLayoutElem = placement.getLayoutItem();

        // Each undo operation runs right away, reverting the changes it covers, and the redo list
        // gets the AutoPlacer's redo operations in reverse. With three operations, undo[0],
        // undo[1] and undo[2] run while redo[2], redo[1] and redo[0] are appended, so the paste's
        // redo list reapplies them later.
        final int autoPlaceOpSize = redoAutoPlaceOperations.size();
        for (int cnt = 0; cnt < autoPlaceOpSize; cnt++) {
          final IMFOperation undoOp = undoAutoPlaceOperations.get(cnt);
          undoOp.execute();

          final IMFOperation redoOp = redoAutoPlaceOperations
              .get(autoPlaceOpSize - 1 - cnt);
          redoOperations.add(redoOp);
          undoOperations.add(undoOp);
        }

        // With a copied layout item for that old id, the copy is pasted into the location.
        // Otherwise the auto-created layout item itself is added through its own add and delete
        // operations.
        if ((location != null) && (newLayoutElem != null)) {
          final String oldPlaceId = elemsToOldPlacedId
              .get(newElemToPlace);
          final Element layoutCopy = copiedElements.placedElemOldId2copiedLayoutElem
              .get(oldPlaceId);
          if (layoutCopy != null) {
            copyClipboardElement(newLayoutElem.getPublicType(), layoutCopy,
                "", clipboardContext, redoOperations, //$NON-NLS-1$
                undoOperations, location, monitor);
          } else {
            clipboardContext.notifyCreatedElement(newLayoutElem);
            //no layout copy found: it is an "automatically created" layout.
            redoOperations.add(new AddChildMFOperation(
                newLayoutElem, location, null, targetRootElement) {
              @Override
              public Object execute() {
                final Object res = super.execute();
                final MFOperationManager opMgr = MFRegistry
                    .getOperationManager(getModelId());
                for (final IMFElement e : elem
                    .selectElements(".//*")) {
                  opMgr.added(e, rootElem);
                }
                return res;
              }
            });
            // Descendants are reported as about to be deleted before super.execute removes them,
            // so listeners still see them attached.
            undoOperations.add(new DeleteMFOperation(newLayoutElem, targetRootElement) {
              @Override
              public Object execute() {
                final MFOperationManager opMgr = MFRegistry
                    .getOperationManager(getModelId());
                for (final IMFElement e : elem
                    .selectElements(".//*")) {
                  opMgr.aboutToDelete(e, rootElem);
                }
                return super.execute();
              }
            });
          }
        }
      }
    }
  } else {
    // Sub-page relocation only applies when the paste target is a site view, module view, area or
    // hybrid module definition.
    if (!extraSubPageClipElements.isEmpty() && (mainTargetElem instanceof ISiteView
        || mainTargetElem instanceof IModuleView || mainTargetElem instanceof IArea
        || mainTargetElem instanceof IHybridModuleDefinition)) {
      for (final ClipboardElement extraSubPageClipElement : extraSubPageClipElements) {
        final Element copy = extraSubPageClipElement.copy;
        // The old page id is mapped through the context's old-to-new id map; when there is no
        // mapping, the old id is used.
        final String oldPageId = copy.attributeValue("pageId", ""); //$NON-NLS-1$ //$NON-NLS-2$
        final String newPageId = StringUtils.defaultIfEmpty(clipboardContext
            .getOldId2newIdMapCloned().get(oldPageId), oldPageId);
        // Linear search over the elements created so far. An empty page id never matches, and the
        // page stays null.
        IMFElement newTopLevelPage = null;
        if (!newPageId.equals("")) { //$NON-NLS-1$
          for (final IMFElement createdElem : clipboardContext.getCreatedElements()) {
            if (newPageId.equals(createdElem.valueOf("@id"))) {
              newTopLevelPage = createdElem;
              break;
            }
          }
        }
        // The copied grid is used only when the top-level page was found among the created
        // elements.
        Element copiedGrid = newTopLevelPage != null ? (Element) copy
            .selectSingleNode("layout:Grid") : null;
            if (copiedGrid != null) {
              // Existing grids are removed straight from the new page, not through operations, and
              // the context is told they were never created. The copied grid then goes in through
              // the normal redo and undo path.
              for (final IMFElement gridToRemove : newTopLevelPage
                  .selectElements("layout:Grid")) {
                ((MFElement) newTopLevelPage).removeChild(gridToRemove);
                clipboardContext.notifyUnCreatedElement(gridToRemove);
              }
              copyClipboardElement(IGrid.class, copiedGrid, "", //$NON-NLS-1$
                  clipboardContext, redoOperations, undoOperations,
                  newTopLevelPage, monitor);
            }
      }
    }
  }

  // Runs after every creation step so that the reference flags recorded on copy can find their
  // owners among the pasted elements.
  AbstractMFClipboardHandler.fillOperationsWithExtraClipboardAttributeChange(redoOperations,
      undoOperations, copiedElements.attrChanges, mainTargetElem,
      targetRootElement, ownerRootElementId, clipboardContext);

  // Id replacement has to follow all creation, because operations added by later steps also hold
  // old ids.
  clipboardContext.replaceIds(redoOperations, undoOperations);

  clipboardContext.realignCoordinates();

  // Contributors run last, and only when the copy carried contributor info; each may add to or
  // change both operation lists.
  final Set<IMFClipboardHandlerContributor.Info> contributorsInfo = copiedElements.contributorsInfo;
  if ((contributorsInfo != null) && !contributorsInfo.isEmpty()) {
    for (final IMFClipboardHandlerContributor contributor : copiedElements.clipboardHandlerContributors) {
      contributor.fix(contributorsInfo, redoOperations, undoOperations, clipboardContext);
    }
  }
  return clipboardContext.buildPasteOperationInfo(redoOperations, undoOperations);
}

/**
 * A definitions bag receives module views as IModuleView rather than as the type computed for the
 * copy. After pasting, when the target is plugin-component-like (but not an operation) and its
 * closest plugin component is a view component, the element's layout copies are replayed into each
 * layout component of that component.
 */
private final void copyClipboardElement(final ClipboardElement copiedElem,
    final ClipboardContext clipboardContext,
    final List<IMFOperation> redoOperations,
    final List<IMFOperation> undoOperations, final IMFElement targetElem,
    final IProgressMonitor monitor) {
  final Class<? extends IMFElement> publicTypeForPaste;
  if ((this instanceof DefinitionsBagClipboardHandler)
      && (copiedElem.type == ModuleViewClipboardHandler
          .computePublicTypeForCopy())) {
    publicTypeForPaste = IModuleView.class;
  } else {
    publicTypeForPaste = copiedElem.type;
  }
  copyClipboardElement(publicTypeForPaste, copiedElem.copy,
      copiedElem.pathToUnit, clipboardContext, redoOperations,
      undoOperations, targetElem, monitor);

  if ((targetElem instanceof IPluginComponentLike)
      && !(targetElem instanceof IOperation)) {
    final IMFRootElement rootElement = targetElem.getRootElement();
    // A target detached from any root has no layouts to update.
    if (rootElement == null) {
      return;
    }
    final IPluginComponentLike pluginComponentLike = (IPluginComponentLike) targetElem;
    final IPluginComponent<?> pluginComponent = pluginComponentLike
        .getClosestPluginComponent();
    if (!(pluginComponent instanceof IViewComponent)) {
      return;
    }
    final List<ILayoutComponent> layoutComponents = pluginComponent
        .selectElements("key('layoutComponents', '"
            + pluginComponent.valueOf("@id") + "')");
    for (final ILayoutComponent layoutElement : layoutComponents) {
      for (final Element layoutCopy : copiedElem.getLayoutCopies()) {
        if (layoutCopy == null) {
          continue;
        }
        Class<? extends IMFElement> layoutPublicType = null;
        final String tag = layoutCopy.getQualifiedName();
        // Picks the first part type whose element name matches the copy's tag and whose manual
        // flag is not "true" on the layout component. So a layout marked manual for that part
        // keeps its own items, and the copy is skipped.
        for (final LayoutComponentPartType type : LayoutComponentPartType
            .values()) {
          if (type.elementQualifiedName.equals(tag)
              && !layoutElement.valueOf('@'
                  + type.manualAttributeName).equals("true")) {
            layoutPublicType = type.elementPublicType;
            break;
          }
        }
        if (layoutPublicType != null) {
          copyClipboardElement(layoutPublicType, layoutCopy, "", clipboardContext, //$NON-NLS-1$
              redoOperations, undoOperations, layoutElement, monitor);
        }
      }
    }
  }
}

/**
 * Silently does nothing when the target is null, no sub-handler exists for the type, the
 * enterprise nature forbids the type, or the sub-handler returns no pair. Otherwise it records an
 * add operation and a matching delete operation for the new element and notifies the context that
 * the element was created.
 */
private final void copyClipboardElement(
    final Class<? extends IMFElement> publicType, final Element copy,
    final String pathToUnit, final ClipboardContext clipboardContext,
    final List<IMFOperation> redoOperations,
    final List<IMFOperation> undoOperations, IMFElement targetElem,
    final IProgressMonitor monitor) {
  if (targetElem == null) {
    return;
  }
  // The parent id is read from the original target, before any sub-handler redirects it.
  final String parentId = MFElementHelper.getParentId(targetElem);
  final IMFRootElement rootElem = clipboardContext.getRootElement();
  final IMFClipboardHandler subHandler = getClipboardHandler(publicType);
  if (subHandler == null) {
    return;
  }

  // Check for Enterprise support
  final String projectNatureId = CydeRexNatures.getComponingEnterpriseProjectNature(clipboardContext.getProject());
  // With no enterprise nature, any type may be pasted; with one, EnterpriseCore decides.
  if (!Strings.isNullOrEmpty(projectNatureId) && !EnterpriseCore.canBeContainedBy(publicType, projectNatureId)) {
    return;
  }

  // Only web-model sub-handlers may redirect the target. Any operations they need for that are
  // added to the lists before this element's own operations, and a null result fails the
  // precondition.
  if (subHandler instanceof AbstractWebMLElementClipboardHandler) {
    targetElem = ((AbstractWebMLElementClipboardHandler) subHandler)
        .updateTargetElement(targetElem,
            redoOperations, undoOperations, rootElem);
    Preconditions.checkNotNull(targetElem);
  }
  // pair.first is the element to add and pair.second is the parent to add it under.
  final Pair<IMFElement, IMFElement> pair = subHandler
      .getElementToPaste(copy, clipboardContext, pathToUnit,
      targetElem, parentId, monitor);

  if (pair == null) {
    return;
  }

  fixElementToPaste(pair);

  // The context learns about the element before any operation runs, so later lookups such as
  // getCreatedElement and id replacement can find it.
  clipboardContext.notifyCreatedElement(pair.first);
  redoOperations.add(new AddChildMFOperation(pair.first, pair.second, null, rootElem) {
    @Override
    public Object execute() {
      final Object res = super.execute();
      final MFOperationManager opMgr = MFRegistry
          .getOperationManager(getModelId());
      for (final IMFElement e : elem.selectElements(".//*")) {
        opMgr.added(e, this.rootElem);
      }
      return res;
    }
  });
  undoOperations.add(new DeleteMFOperation(pair.first, rootElem) {
    @Override
    public Object execute() {
      final MFOperationManager opMgr = MFRegistry.getOperationManager(getModelId());
      for (final IMFElement e : elem
          .selectElements(".//*")) {
        opMgr.aboutToDelete(e, this.rootElem);
      }
      return super.execute();
    }
  });
}

/**
 * Default keeps the target as given. Overrides may return another container, appending any
 * operations that prepare it to both lists, but must not return null.
 */
protected IMFElement updateTargetElement(final IMFElement targetElem,
    final List<IMFOperation> redoOperations,
    final List<IMFOperation> undoOperations, final IMFRootElement rootElem) {
  return targetElem;
}

/**
 * Copies every source attribute except "id" and those named by this handler's descriptors, then
 * any text that is not only whitespace. For example, with a label descriptor, source attributes
 * id, label and foo leave only foo on the target.
 */
protected final void copyAttributes(final Element source, final Element target) {
  final Collection<IClipboardAttributeDescriptor> attrDescrs = getAttributesToCopy();
  final Set<String> attrsNameSetToSkip = new HashSet<String>();
  attrsNameSetToSkip.add("id");
  for (final IClipboardAttributeDescriptor attrDescr : attrDescrs) {
    attrsNameSetToSkip.add(attrDescr.getAttributeName());
  }
  for (int i = 0, size = source.attributeCount(); i < size; i++) {
    final Attribute attribute = source.attribute(i);
    if (!attrsNameSetToSkip.contains(attribute.getQName()
        .getQualifiedName())) {
      // Attributes that support a parent are rebuilt by qualified name and value; others are added
      // as the same object.
      if (attribute.supportsParent()) {
        target.addAttribute(attribute.getQName(), attribute.getValue());
      } else {
        target.add(attribute);
      }
    }
  }
  final String text = source.getText();
  // Text that is only whitespace, including empty text, is not copied. Copied text marks the
  // target xml:space="preserve" so that its spaces are kept.
  if (!StringUtils.isWhitespace(text)) {
    target.addAttribute(DocumentHelper.createQName("space",
        Namespace.XML_NAMESPACE), "preserve");
    target.setText(text);
  }
}

/* (non-Javadoc)
 * @see com.cyderex.commons.mf.operations.IMFClipboardHandler#getChildNodeTypesMap()
 */
@Override
public final Map<String, Class<? extends IMFElement>> getChildNodeTypesMap() {
  // Built on the first call, checked by checkTypesMap, and cached as an unmodifiable map, so later
  // calls return the same instance.
  if (fChildNodeTypesMap == null) {
    final Map<String, Class<? extends IMFElement>> map = computeChildNodeTypesMap();
    checkTypesMap(map);
    fChildNodeTypesMap = Collections.unmodifiableMap(map);
  }
  return fChildNodeTypesMap;
}

/**
 * Insertion order is kept. It runs container children first, then the subclass's children, then
 * any required child types not yet present, then layout, condition and flow children, and finally
 * property and comment. Comments get an empty map.
 */
private Map<String, Class<? extends IMFElement>> computeChildNodeTypesMap() {
  final Map<String, Class<? extends IMFElement>> map = new LinkedHashMap<String, Class<? extends IMFElement>>();

  if (IComment.class.isAssignableFrom(getPublicType())) {
    return map;
  }

  if (IPageContainer.class
      .isAssignableFrom(getPublicType())) {
    addChildNodeType(map, IPage.class);
  }
  if (IScreenSetContainer.class
      .isAssignableFrom(getPublicType())) {
    addChildNodeType(map, IScreenSet.class);
  }
  if (IScreenContainer.class
      .isAssignableFrom(getPublicType())) {
    addChildNodeType(map, IScreen.class);
  }
  if (IToolbarContainer.class
      .isAssignableFrom(getPublicType())) {
    addChildNodeType(map, IToolbar.class);
  }
  if (IAreaContainer.class
      .isAssignableFrom(getPublicType())) {
    addChildNodeType(map, IArea.class);
  }
  if (IDomainClassContainer.class
      .isAssignableFrom(getPublicType())) {
    addChildNodeType(map, IPackage.class);
    addChildNodeType(map, IDomainClass.class);
  }
  if (IModuleContainer.class
      .isAssignableFrom(getPublicType())) {
    addChildNodeType(map, IModule.class);
  }
  if (IActionContainer.class
      .isAssignableFrom(getPublicType())) {
    addChildNodeType(map, IAction.class);
  }
  if (IAlternativeContainer.class
      .isAssignableFrom(getPublicType())) {
    addChildNodeType(map, IAlternative.class);
  }
  if (IMasterContainerContainer.class
      .isAssignableFrom(getPublicType())) {
    addChildNodeType(map, IMasterContainer.class);
  }
  if (IAbstractPageContainer.class
      .isAssignableFrom(getPublicType())) {
    addChildNodeType(map, IAbstractPage.class);
  }
  if (IGridContainer.class
      .isAssignableFrom(getPublicType())) {
    addChildNodeType(map, IGrid.class);
  }
  if (IModuleDefinitionContainer.class
      .isAssignableFrom(getPublicType())) {
    addChildNodeType(map, IModulePackage.class);
    addChildNodeType(map, IContentModuleDefinition.class);
    addChildNodeType(map, IActionDefinition.class);
    addChildNodeType(map, IHybridModuleDefinition.class);
  }
  if (IEventsContainer.class
      .isAssignableFrom(getPublicType())) {
    addChildNodeType(map, IEvents.class);
  }
  if (IVariableHolder.class
      .isAssignableFrom(getPublicType())) {
    addChildNodeType(map, IVariable.class);
  }
  if (IConditionExpressionHolder.class
      .isAssignableFrom(getPublicType())) {
    addChildNodeType(map, IConditionExpression.class);
  }
  if (IOperationContainer.class
      .isAssignableFrom(getPublicType())) {
    addChildNodeType(map, IOperations.class);
  }
  if (IViewComponentContainer.class
      .isAssignableFrom(getPublicType())) {
    addChildNodeType(map, IViewComponents.class);
  }
  if (ICustomLocationContainer.class.isAssignableFrom(
      getPublicType())) {
    addChildNodeType(map, ICustomLocation.class);
  }
  if (IGenericPage.class
      .isAssignableFrom(getPublicType())) {
    addChildNodeType(map, ILinkSequence.class);
    addChildNodeType(map, ICustomLinkPropagations.class);
  }
  if (IComponentConfigurationHolder.class.isAssignableFrom(
      getPublicType())) {
    addChildNodeType(map, IComponentConfiguration.class);
  }
  if (IVRulesContainer.class
      .isAssignableFrom(getPublicType())) {
    addChildNodeType(map, IVRules.class);
  }
  if (IParameterDeclarationHolder.class.isAssignableFrom(
      getPublicType())) {
    addChildNodeType(map, IParameterDeclarations.class);
  }
  // Runs before the required types are merged, so a subclass entry under the same qualified name
  // wins.
  fillChildNodeTypesMap(map);

  // Only required types whose qualified name is not yet a key are appended, in the required map's
  // hash order.
  for (final Map.Entry<String, Class<? extends IMFElement>> entry : getRequiredChildNodeTypesMap()
      .entrySet()) {
    if (!map.containsKey(entry.getKey())) {
      addChildNodeType(map, entry.getValue());
    }
  }

  if (ILayoutConfigurator.class
      .isAssignableFrom(getPublicType())) {
    addChildNodeType(map, ILayoutParameter.class);
  }
  if (IPageLayoutConfigurator.class
      .isAssignableFrom(getPublicType())) {
    addChildNodeType(map, ILinkedResource.class);
  }
  if (IAttributeLayoutConfigurator.class
      .isAssignableFrom(getPublicType())) {
    addChildNodeType(map, IConditionalAttributeLayout.class);
  }
  if (IFieldLayoutConfigurator.class
      .isAssignableFrom(getPublicType())) {
    addChildNodeType(map, IConditionalFieldLayout.class);
  }
  if (IEventLayoutConfigurator.class
      .isAssignableFrom(getPublicType())) {
    addChildNodeType(map, IConditionalEventLayout.class);
  }
  if (ICellVisibilityConditionConfigurator.class
      .isAssignableFrom(getPublicType())) {
    addChildNodeType(map, IConditionalCellVisibility.class);
  }
  if (IGridVisibilityConditionConfigurator.class
      .isAssignableFrom(getPublicType())) {
    addChildNodeType(map, IConditionalGridVisibility.class);
  }
  if (IComponentVisibilityConditionConfigurator.class
      .isAssignableFrom(getPublicType())) {
    addChildNodeType(map, IConditionalComponentVisibility.class);
  }
  if (IAttributeVisibilityConditionConfigurator.class
      .isAssignableFrom(getPublicType())) {
    addChildNodeType(map, IConditionalAttributeVisibility.class);
  }
  if (IFieldVisibilityConditionConfigurator.class
      .isAssignableFrom(getPublicType())) {
    addChildNodeType(map, IConditionalFieldVisibility.class);
    addChildNodeType(map, IConditionalFieldDisable.class);
  }
  if (IEventVisibilityConditionConfigurator.class
      .isAssignableFrom(getPublicType())) {
    addChildNodeType(map, IConditionalEventVisibility.class);
    addChildNodeType(map, IConditionalEventDisable.class);
  }
  if (ISourceDataFlowElement.class
      .isAssignableFrom(getPublicType())) {
    addChildNodeType(map, IDataFlow.class);
  }
  if (ISourceNavigationFlowElement.class.isAssignableFrom(getPublicType())) {
    addChildNodeType(map, INavigationFlow.class);
  }
  if (ISourceSuccessFlowElement.class.isAssignableFrom(getPublicType())) {
    addChildNodeType(map, ISuccessFlow.class);
  }
  if (ISourceErrorFlowElement.class.isAssignableFrom(getPublicType())) {
    addChildNodeType(map, IErrorFlow.class);
  }

  // common property elements added at last position
  if (!IBag.class
      .isAssignableFrom(getPublicType())
      && !IProperty.class
          .isAssignableFrom(getPublicType())
          && !IComment.class
              .isAssignableFrom(getPublicType())) {
    addChildNodeType(map, IProperty.class);
    addChildNodeType(map, IComment.class);
  }
  return map;
}

/**
 * Adds children node types.
 *
 * @param map a {@code Map} object, to be filled by children node types.
 */
abstract void fillChildNodeTypesMap(Map<String, Class<? extends IMFElement>> map);

/**
 * Final, so subclasses extend it only through doFillExtraClipboardAttributeChanges. For each flag
 * the element holds (home, login, login definition, home site view, home web view, default), it
 * records a change that sets the matching attribute on the owning reference element. On paste,
 * selectOwnerRefElement chooses the owner in the target.
 */
@Override
public final void fillExtraClipboardAttributeChanges(
    final List<ExtraClipboardAttributeChange> extraClipboardAttributeChanges,
    final IMFElement element) {
  super.fillExtraClipboardAttributeChanges(extraClipboardAttributeChanges,
      element);
  // On paste, the home reference owner is computed from the paste target, not from the source's
  // old owner.
  if ((element instanceof IHomeViewElement)
      && ((IHomeViewElement) element).isHome()) {
    final IHomeViewElementReference ownerRefElement = ((IHomeViewElement) element)
        .getParentHomeViewElementReference();
    extraClipboardAttributeChanges.add(new ExtraClipboardAttributeChange(
        ownerRefElement, "home", true, true) {
          @Override
          public IMFElement selectOwnerRefElement(
              final IMFRootElement targetRootElement,
              final IMFElement mainTargetElem) {
            return WebModelHelper
                .computeParentHomeViewElementReference(mainTargetElem);
          }
        });
  }
  if ((element instanceof ILoginPanel)
      && ((ILoginPanel) element).isLogin()) {
    final ILoginPanelReference ownerRefElement = ((ILoginPanel) element)
        .getParentLoginPanelReference();
    extraClipboardAttributeChanges.add(new ExtraClipboardAttributeChange(
        ownerRefElement, "login", true, true) {
          @Override
          public IMFElement selectOwnerRefElement(
              final IMFRootElement targetRootElement,
              final IMFElement mainTargetElem) {
            return WebModelHelper
                .computeParentLoginPanelReference(mainTargetElem);
          }
        });
  }
  // For login definitions and home views, the owner is the source project's web model. In the
  // target it is the target root's web model, which assumes that root is an IWebProject.
  if ((element instanceof ILoginDefinition)
      && ((ILoginDefinition) element).isLoginDefinition()) {
    final IWebModel ownerRefElement = ((IWebMLElement) element).getWebProject()
        .getWebModel();
    extraClipboardAttributeChanges.add(new ExtraClipboardAttributeChange(
        ownerRefElement, "loginDefinition", true, true) {
          @Override
          public IMFElement selectOwnerRefElement(
              final IMFRootElement targetRootElement,
              final IMFElement mainTargetElem) {
            return ((IWebProject) targetRootElement).getWebModel();
          }
        });
  }
  if ((element instanceof ISiteView)
      && ((ISiteView) element)
          .isHomeSiteView()) {
    final IWebModel ownerRefElement = ((IWebMLElement) element).getWebProject()
        .getWebModel();
    extraClipboardAttributeChanges.add(new ExtraClipboardAttributeChange(ownerRefElement,
        "homeSiteView", true, true) {
      @Override
      public IMFElement selectOwnerRefElement(
          final IMFRootElement targetRootElement,
          final IMFElement mainTargetElem) {
        return ((IWebProject) targetRootElement).getWebModel();
      }
    });
  }
  if ((element instanceof IWebView)
      && ((IWebView) element)
          .isHomeWebView()) {
    final IWebModel ownerRefElement = ((IWebMLElement) element).getWebProject()
        .getWebModel();
    extraClipboardAttributeChanges.add(new ExtraClipboardAttributeChange(ownerRefElement,
        "homeWebView", true, true) {
      @Override
      public IMFElement selectOwnerRefElement(
          final IMFRootElement targetRootElement,
          final IMFElement mainTargetElem) {
        return ((IWebProject) targetRootElement).getWebModel();
      }
    });
  }
  if ((element instanceof IDefaultElement)
      && ((IDefaultElement) element).isDefault()) {
    final IDefaultElementReference ownerRefElement = ((IDefaultElement) element)
        .getParentDefaultElementReference();
    extraClipboardAttributeChanges.add(new ExtraClipboardAttributeChange(
        ownerRefElement, "default", true, true) {
          @Override
          public IMFElement selectOwnerRefElement(
              final IMFRootElement targetRootElement,
              final IMFElement mainTargetElem) {
            return WebModelHelper
                .computeParentDefaultElementReference(mainTargetElem);
          }
        });
  }
  // The subclass hook runs after the common changes, so its entries follow them in the list.
  doFillExtraClipboardAttributeChanges(extraClipboardAttributeChanges, element);
}

/**
 * Fills extra clipboard change attributes.
 *
 * @param extraClipboardAttributeChanges a collection, to be filled with extra clipboard changes.
 * @param element the element.
 */
protected void doFillExtraClipboardAttributeChanges(
    final List<ExtraClipboardAttributeChange> extraClipboardAttributeChanges,
    final IMFElement element) {
}

/**
 * The hook fills a set of public types, and each is keyed by the qualified name the model factory
 * registers for it. A type without one fails the state check. The result is cached unmodifiable,
 * and an empty set gives an empty map.
 */
public final Map<String, Class<? extends IMFElement>> getRequiredChildNodeTypesMap() {
  if (fRequiredChildNodeTypesMap == null) {
    final Map<String, Class<? extends IMFElement>> map = Maps.newHashMap();
    final Set<Class<? extends IMFElement>> set = Sets.newHashSet();
    fillRequiredChildNodeTypes(set);
    if ((set != null) && !set.isEmpty()) {
      final MFFactory modelFactory = MFRegistry.getModelFactory(getModelId());
      for (final Class<? extends IMFElement> publicType : set) {
        final String qualifiedName = modelFactory
            .getQualifiedNameByPublicType(publicType);
        Preconditions.checkState(!Strings.isNullOrEmpty(qualifiedName));
        map.put(qualifiedName, publicType);
      }
    }
    fRequiredChildNodeTypesMap = Collections.unmodifiableMap(map);
  }
  return fRequiredChildNodeTypesMap;
}

/**
 * Fills required children node types. By default, does nothing.
 *
 * @param set
 *          a {@code Set} object, to be filled by required children types.
 */
/** The extension point of the contributors that add property descriptors to sub-elements. */
public static final String CLIPBOARD_HANDLER_CONTRIBUTORS_EXTENSION_POINT = "com.cyderex.ide.core.clipboardHandlerContributors";

/**
 * The contributor elements (attribute "class" implementing IClipboardHandlerContributor) whose
 * optional "type" attribute is empty or the simple name of this handler's public type.
 */
protected final List<org.eclipse.core.runtime.IConfigurationElement> getConfElements() {
  // Returns an empty list when there is no extension registry. Otherwise it returns the
  // contributions whose "type" attribute is missing, empty, or equal to the public type's simple
  // name; for example, a handler for IPage matches "IPage" and untyped entries.
  final List<org.eclipse.core.runtime.IConfigurationElement> result = new java.util.ArrayList<org.eclipse.core.runtime.IConfigurationElement>();
  final org.eclipse.core.runtime.IExtensionRegistry registry = org.eclipse.core.runtime.Platform.getExtensionRegistry();
  if (registry == null) {
    return result;
  }
  // With no public type, typeName is null and only untyped contributions match.
  final String typeName = getPublicType() != null ? getPublicType().getSimpleName() : null;
  for (final org.eclipse.core.runtime.IConfigurationElement element : registry
      .getConfigurationElementsFor(CLIPBOARD_HANDLER_CONTRIBUTORS_EXTENSION_POINT)) {
    final String type = element.getAttribute("type");
    if (Strings.isNullOrEmpty(type) || type.equals(typeName)) {
      result.add(element);
    }
  }
  return result;
}

/**
 * Checks a computed child map: every entry names a type by a non-empty qualified name.
 */
protected static void checkTypesMap(final Map<String, Class<? extends IMFElement>> map) {
  // Fails with IllegalStateException on an empty key or a null type, naming the offending key.
  for (final Map.Entry<String, Class<? extends IMFElement>> entry : map.entrySet()) {
    Preconditions.checkState(!Strings.isNullOrEmpty(entry.getKey()), "child type without a qualified name");
    Preconditions.checkState(entry.getValue() != null, "no type for child %s", entry.getKey());
  }
}

/**
 * Checks a computed descriptor list: no descriptor is null and no attribute is named twice.
 */
protected static void checkAttributes(final List<IClipboardAttributeDescriptor> list) {
  // Set.add returns false for a name already seen, so two descriptors for one attribute, such as
  // two named "label", fail with "attribute label described twice".
  final Set<String> names = new HashSet<String>();
  for (final IClipboardAttributeDescriptor descr : list) {
    Preconditions.checkState(descr != null, "null attribute descriptor");
    Preconditions.checkState(names.add(descr.getAttributeName()), "attribute %s described twice", descr.getAttributeName());
  }
}

/**
 * The descriptors that a model type declares itself: its public static
 * {@link IClipboardAttributeDescriptor} constants (those of its super-interfaces included).
 */
static List<IClipboardAttributeDescriptor> getAttributeDescriptors(final Class<?> type) {
  final List<IClipboardAttributeDescriptor> result = new java.util.ArrayList<IClipboardAttributeDescriptor>();
  if (type == null) {
    return result;
  }
  // Class.getFields yields public fields, including those inherited from super-interfaces. Static
  // ones of descriptor type are read with a null receiver, and the same descriptor object is kept
  // only once.
  for (final java.lang.reflect.Field field : type.getFields()) {
    if (java.lang.reflect.Modifier.isStatic(field.getModifiers())
        && IClipboardAttributeDescriptor.class.isAssignableFrom(field.getType())) {
      try {
        final IClipboardAttributeDescriptor descr = (IClipboardAttributeDescriptor) field.get(null);
        if (descr != null && !result.contains(descr)) {
          result.add(descr);
        }
      } catch (final IllegalAccessException e) {
        // public fields only
      }
    }
  }
  return result;
}

/**
 * Default: no required child types. Subclasses in this package override it to add types that must
 * always be present as children.
 */
void fillRequiredChildNodeTypes(final Set<Class<? extends IMFElement>> set) {
}

/* (non-Javadoc)
 * @see com.cyderex.commons.mf.operations.IMFClipboardHandler#getAttributesToCopy()
 */
@Override
public final List<IClipboardAttributeDescriptor> getAttributesToCopy() {
  // Same lazy pattern as the child map: computed once, checked for nulls and duplicate names, then
  // cached unmodifiable.
  if (fAttributesToCopy == null) {
    final List<IClipboardAttributeDescriptor> list = computeAttributesToCopy();
    checkAttributes(list);
    fAttributesToCopy = Collections.unmodifiableList(list);
  }
  return fAttributesToCopy;
}

/**
 * Bags and comments copy no attributes. Everything else gets name (unless hasNameAttribute is
 * false), interface flags, the subclass's attributes, layout style references, condition triples,
 * constants declared by the public type, and then exactly one group of graph attributes. Every
 * attribute name must stay unique across all of these.
 */
private List<IClipboardAttributeDescriptor> computeAttributesToCopy() {
  final List<IClipboardAttributeDescriptor> list = Lists
      .newArrayList();
  // common property attributes
  if (IBag.class
      .isAssignableFrom(getPublicType())) {
    return list;
  }
  if (IComment.class
      .isAssignableFrom(getPublicType())) {
    return list;
  }
  if (hasNameAttribute()) {
    list.add(NAME_PROPERTY);
  }
  if (ISortableEventsReference.class.isAssignableFrom(getPublicType())) {
    list.add(EVENT_ORDER_PROPERTY);
  }
  if (ILandmarkElement.class
      .isAssignableFrom(getPublicType())) {
    list.add(LANDMARK);
  }
  if (ILandmarkContributor.class
      .isAssignableFrom(getPublicType())) {
    list.add(LANDMARK_CONTRIBUTOR);
  }
  if (IDefaultElementReference.class
      .isAssignableFrom(getPublicType())) {
    list.add(DEFAULT_PROPERTY);
  }
  if (IProtectedElement.class
      .isAssignableFrom(getPublicType())) {
    list.add(PROTECTED_PROPERTY);
  }
  if (ISecureElement.class
      .isAssignableFrom(getPublicType())) {
    list.add(SECURE_PROPERTY);
  }
  if (ILocalizedElement.class
      .isAssignableFrom(getPublicType())) {
    list.add(LOCALIZED_PROPERTY);
  }
  if (ICustomDescriptorElement.class.isAssignableFrom(getPublicType())) {
    list.add(CUSTOM_DESCRIPTOR_PROPERTY);
  }
  if (ICustomURLNameElement.class.isAssignableFrom(getPublicType())) {
    list.add(CUSTOM_URL_NAME_PROPERTY);
  }
  if (IURLPathCustomer.class.isAssignableFrom(getPublicType())) {
    list.add(URL_PATH_PROPERTY);
  }
  if (IURLNameCustomer.class
      .isAssignableFrom(getPublicType())) {
    list.add(URL_NAME_PROPERTY);
  }
  if (ILandmarkElementsReference.class.isAssignableFrom(getPublicType())) {
    list.add(LANDMARKS_PROPERTY);
  }
  if (IGenericDefinitionReference.class
      .isAssignableFrom(getPublicType())) {
    // Exact class equality, so subtypes of IServiceMethod still get the other variant.
    if (IServiceMethod.class == getPublicType()) {
      list.add(NON_REQUIRED_DEFINITION_PROPERTY);
    } else {
      list.add(REQUIRED_DEFINITION_PROPERTY);
    }
  }
  if (IRunningProfilesReference.class.isAssignableFrom(getPublicType())) {
    list.add(RUNNING_PROFILES_PROPERTY);
  }
  if (IRolesReference.class
      .isAssignableFrom(getPublicType())) {
    list.add(ROLES_PROPERTY);
  }
  if (ITransparencyElement.class
      .isAssignableFrom(getPublicType())) {
    list.add(AbstractContainerClipboardHandler.GR_HIDE_PROPERTY);
  }
  if (IHomeViewElementReference.class
      .isAssignableFrom(getPublicType())) {
    list.add(HOME_ELEMENT_PROPERTY);
  }
  if (ILoginPanelReference.class.isAssignableFrom(getPublicType())) {
    list.add(LOGIN_PANEL_PROPERTY);
  }
  if (IDataSynchronizer.class.isAssignableFrom(getPublicType())) {
    list.add(DATA_SYNC_MANUAL_PROPERTY);
    list.add(DATA_SYNC_ON_REOPEN_PROPERTY);
    list.add(DATA_SYNC_PERIODICALLY_PROPERTY);
    list.add(DATA_SYNC_INTERVAL_PROPERTY);
  }
  // The subclass hook sits between the general and the layout attributes, so its entries keep that
  // position in the list.
  fillAttributesToCopy(list);

  // layout property attributes
  if (IPageLayoutConfigurator.class
      .isAssignableFrom(getPublicType())) {
    list.add(PAGE_LAYOUT_PROPERTY);
    list.add(LINKED_RESOURCE_ORDER_PROPERTY);
  }

  if (IScreenLayoutConfigurator.class
      .isAssignableFrom(getPublicType())) {
    list.add(SCREEN_LAYOUT_PROPERTY);
  }

  if (ILayoutManagerConfigurator.class
      .isAssignableFrom(getPublicType())) {
    list.add(LAYOUT_MANAGER_PROPERTY);
  }

  if (ICellLayoutConfigurator.class
      .isAssignableFrom(getPublicType())) {
    // Cell, grid, frame, component, attribute, field and event layouts each get a fresh
    // style-reference descriptor, named by their configurator's constant, and all opt into extra
    // search.
    list.add(new ClipboardStyleRefAttributeDescriptor(
        ICellLayoutConfigurator.CELL_LAYOUT_ATTRIBUTE_NAME,
        "Cell Layout", WebMLDocAttributeType.LAYOUT, WebMLPropertyGroup.LAYOUT) {
          @Override
          public boolean canUsedByExtraSearch() {
            return true;
          }
        });
  }
  if (IGridLayoutConfigurator.class
      .isAssignableFrom(getPublicType())) {
    list.add(new ClipboardStyleRefAttributeDescriptor(
        IGridLayoutConfigurator.GRID_LAYOUT_ATTRIBUTE_NAME,
        "Grid Layout", WebMLDocAttributeType.LAYOUT, WebMLPropertyGroup.LAYOUT) {
          @Override
          public boolean canUsedByExtraSearch() {
            return true;
          }
        });
  }
  if (IFrameLayoutConfigurator.class
      .isAssignableFrom(getPublicType())) {
    list.add(new ClipboardStyleRefAttributeDescriptor(
        IFrameLayoutConfigurator.FRAME_LAYOUT_ATTRIBUTE_NAME,
        "Frame Layout", WebMLDocAttributeType.LAYOUT, WebMLPropertyGroup.LAYOUT) {
          @Override
          public boolean canUsedByExtraSearch() {
            return true;
          }
        });
  }
  if (IComponentLayoutConfigurator.class
      .isAssignableFrom(getPublicType())) {
    list.add(new ClipboardStyleRefAttributeDescriptor(
        IComponentLayoutConfigurator.COMPONENT_LAYOUT_ATTRIBUTE_NAME,
        "Component Layout", WebMLDocAttributeType.LAYOUT, WebMLPropertyGroup.LAYOUT) {
          @Override
          public boolean canUsedByExtraSearch() {
            return true;
          }
        });
  }
  if (IAttributeLayoutConfigurator.class
      .isAssignableFrom(getPublicType())) {
    list.add(new ClipboardStyleRefAttributeDescriptor(
        IAttributeLayoutConfigurator.ATTRIBUTE_LAYOUT_ATTRIBUTE_NAME,
        "Attribute Layout", WebMLDocAttributeType.LAYOUT, WebMLPropertyGroup.LAYOUT) {
          @Override
          public boolean canUsedByExtraSearch() {
            return true;
          }
        });
  }
  if (IFieldLayoutConfigurator.class
      .isAssignableFrom(getPublicType())) {
    list.add(new ClipboardStyleRefAttributeDescriptor(
        IFieldLayoutConfigurator.FIELD_LAYOUT_ATTRIBUTE_NAME,
        "Field Layout", WebMLDocAttributeType.LAYOUT, WebMLPropertyGroup.LAYOUT) {
          @Override
          public boolean canUsedByExtraSearch() {
            return true;
          }
        });
  }
  if (IEventLayoutConfigurator.class
      .isAssignableFrom(getPublicType())) {
    list.add(new ClipboardStyleRefAttributeDescriptor(
        IEventLayoutConfigurator.EVENT_LAYOUT_ATTRIBUTE_NAME,
        "Event Layout", WebMLDocAttributeType.LAYOUT, WebMLPropertyGroup.LAYOUT) {
          @Override
          public boolean canUsedByExtraSearch() {
            return true;
          }
        });
  }
  // Special page holders reference three style pages: error, expire and login.
  if (ISpecialPageHolder.class.isAssignableFrom(getPublicType())) {
    list.add(new ClipboardStyleRefAttributeDescriptor(
        "layout:errorPage",
        "Error Style Page", WebMLDocAttributeType.LAYOUT, WebMLPropertyGroup.LAYOUT) {
          @Override
          public boolean canUsedByExtraSearch() {
            return true;
          }
        });
    list.add(new ClipboardStyleRefAttributeDescriptor(
        "layout:expirePage",
        "Expire Style Page", WebMLDocAttributeType.LAYOUT, WebMLPropertyGroup.LAYOUT) {
          @Override
          public boolean canUsedByExtraSearch() {
            return true;
          }
        });
    list.add(new ClipboardStyleRefAttributeDescriptor(
        "layout:loginPage",
        "Login Style Page", WebMLDocAttributeType.LAYOUT, WebMLPropertyGroup.LAYOUT) {
          @Override
          public boolean canUsedByExtraSearch() {
            return true;
          }
        });
  }

  // condition property attributes
  if (ICellVisibilityConditionConfigurator.class
      .isAssignableFrom(getPublicType())) {
    // Each visibility or disable condition adds three descriptors through
    // addVisibilityConditionProperties. Field and event configurators get two conditions, hence
    // six descriptors.
    addVisibilityConditionProperties(list, new ClipboardIdRefsAttributeDescriptor(
        "layout:cellVisibilityCondition",
        "Cell Visibility Cond.", false, WebMLDocAttributeType.CONDITION, WebMLPropertyGroup.CONDITION) {
          @Override
          public boolean canUsedByExtraSearch() {
            return true;
          }
        });
  }
  if (IGridVisibilityConditionConfigurator.class
      .isAssignableFrom(getPublicType())) {
    addVisibilityConditionProperties(list, new ClipboardIdRefsAttributeDescriptor(
        "layout:gridVisibilityCondition",
        "Grid Visibility Cond.", false, WebMLDocAttributeType.CONDITION, WebMLPropertyGroup.CONDITION) {
          @Override
          public boolean canUsedByExtraSearch() {
            return true;
          }
        });
  }
  if (IComponentVisibilityConditionConfigurator.class
      .isAssignableFrom(getPublicType())) {
    addVisibilityConditionProperties(list, new ClipboardIdRefsAttributeDescriptor(
        "layout:componentVisibilityCondition",
        "Component Visibility Cond.", false, WebMLDocAttributeType.CONDITION, WebMLPropertyGroup.CONDITION) {
          @Override
          public boolean canUsedByExtraSearch() {
            return true;
          }
        });
  }
  if (IAttributeVisibilityConditionConfigurator.class
      .isAssignableFrom(getPublicType())) {
    addVisibilityConditionProperties(list, new ClipboardIdRefsAttributeDescriptor(
        "layout:attributeVisibilityCondition",
        "Attribute Visibility Cond.", false, WebMLDocAttributeType.CONDITION, WebMLPropertyGroup.CONDITION) {
          @Override
          public boolean canUsedByExtraSearch() {
            return true;
          }
        });
  }
  if (IFieldVisibilityConditionConfigurator.class.isAssignableFrom(getPublicType())) {
    addVisibilityConditionProperties(list, new ClipboardIdRefsAttributeDescriptor(
        "layout:fieldVisibilityCondition",
        "Field Visibility Cond.", false, WebMLDocAttributeType.CONDITION, WebMLPropertyGroup.CONDITION) {
          @Override
          public boolean canUsedByExtraSearch() {
            return true;
          }
        });
    addVisibilityConditionProperties(list, new ClipboardIdRefsAttributeDescriptor(
        "layout:fieldDisableCondition",
        "Field Disable Cond.", false, WebMLDocAttributeType.CONDITION, WebMLPropertyGroup.CONDITION) {
          @Override
          public boolean canUsedByExtraSearch() {
            return true;
          }
        });
  }
  if (IEventVisibilityConditionConfigurator.class
      .isAssignableFrom(getPublicType())) {
    addVisibilityConditionProperties(list, new ClipboardIdRefsAttributeDescriptor(
        "layout:eventVisibilityCondition",
        "Event Visibility Cond.", false, WebMLDocAttributeType.CONDITION, WebMLPropertyGroup.CONDITION) {
          @Override
          public boolean canUsedByExtraSearch() {
            return true;
          }
        });
    addVisibilityConditionProperties(list, new ClipboardIdRefsAttributeDescriptor(
        "layout:eventDisableCondition",
        "Event Disable Cond.", false, WebMLDocAttributeType.CONDITION, WebMLPropertyGroup.CONDITION) {
          @Override
          public boolean canUsedByExtraSearch() {
            return true;
          }
        });
  }

  // Constants declared on the public type are appended here; their attribute names must not repeat
  // any added above, or checkAttributes fails.
  final List<IClipboardAttributeDescriptor> extra = getAttributeDescriptors(getPublicType());

  if (extra != null && !extra.isEmpty()) {
    list.addAll(extra);
  }
  // A public type may be only one of boundary element, XY element or connection. Implementing two
  // makes the second state check throw, for example a type that is both IWebMLXYElement and
  // IWebMLConnection.
  boolean graphAttributesAdded = false;
  if (IBoundaryElement.class.isAssignableFrom(getPublicType())) {
    Preconditions.checkState(!graphAttributesAdded);
    list.addAll(ElementPinState.BOUNDARY_GRAPH_ATTRIBUTES);
    graphAttributesAdded = true;
  }
  if (IWebMLXYElement.class.isAssignableFrom(getPublicType())) {
    Preconditions.checkState(!graphAttributesAdded);
    list.addAll(XY_ATTRIBUTES_TO_COPY);
    graphAttributesAdded = true;
  }
  if (IWebMLConnection.class.isAssignableFrom(getPublicType())) {
    Preconditions.checkState(!graphAttributesAdded);
    list.add(BENDPOINTS_ATTRIBUTE_TO_COPY);
    graphAttributesAdded = true;
  }
  return list;
}

/**
 * Adds the condition itself plus two companions. For example, "layout:cellVisibilityCondition"
 * also yields the boolean "layout:cellVisibilityConditionNegated", labelled "Negated Cell
 * Visibility Cond.", and the id reference "layout:cellVisibilityConditionVariable", labelled "Cell
 * Visibility Cond. Var.".
 */
private static void addVisibilityConditionProperties(
    final List<IClipboardAttributeDescriptor> list,
    final IClipboardAttributeDescriptor visibilityConditionProperty) {
  list.add(visibilityConditionProperty);

  final String attributeName = visibilityConditionProperty.getAttributeName();
  final String attributeLabel = visibilityConditionProperty.getLabel();
  list.add(new ClipboardBooleanAttributeDescriptor(attributeName
      + "Negated", "Negated " + attributeLabel,
      WebMLDocAttributeType.CONDITION, WebMLPropertyGroup.CONDITION));
  list.add(new ClipboardIdRefsAttributeDescriptor(attributeName
      + "Variable", attributeLabel + " Var.",
      false, WebMLDocAttributeType.CONDITION, WebMLPropertyGroup.CONDITION));
}

/**
 * Overrides returning false leave NAME_PROPERTY out of the copied attributes.
 */
protected boolean hasNameAttribute() {
  return true;
}

/**
 * Fills list of attributes to be copied during the copy operation.
 *
 * @param list
 *          the list to be filled with property names.
 */
abstract void fillAttributesToCopy(List<IClipboardAttributeDescriptor> list);

/* (non-Javadoc)
 * @see com.cyderex.commons.mf.operations.AbstractMFClipboardHandler#fillCustomPublicTypes(java.util.Set)
 */
@Override
protected void fillCustomPublicTypes(final Set<Class<? extends IMFElement>> types) {
  // Adds, after the base types, the generic interfaces that this handler's public type can
  // contain: operations, view components, sub-units, unit sub-elements, plugin events, sub-event
  // elements, rules, sub-rules and rule sub-elements. Each is added only when the public type
  // implements the matching container interface.
  super.fillCustomPublicTypes(types);
  final Class<? extends IMFElement> publicType = getPublicType();
  if (IOperationContainer.class.isAssignableFrom(publicType)) {
    types.add(IOperation.class);
  }
  if (IViewComponentContainer.class.isAssignableFrom(publicType)) {
    types.add(IViewComponent.class);
  }
  if (ISubUnitsContainer.class.isAssignableFrom(publicType)) {
    types.add(ISubUnit.class);
  }
  if (IPluginComponentLike.class.isAssignableFrom(publicType)) {
    types.add(IUnitSubElement.class);
  }
  if (IEventsContainer.class.isAssignableFrom(publicType)) {
    types.add(IPluginEvent.class);
  }
  if (IPluginEventLike.class.isAssignableFrom(publicType)) {
    types.add(ISubEventElement.class);
  }
  if (IVRulesContainer.class.isAssignableFrom(publicType)) {
    types.add(IVRule.class);
  }
  if (ISubVRulesContainer.class.isAssignableFrom(publicType)) {
    types.add(ISubVRule.class);
  }
  if (IVRuleLike.class.isAssignableFrom(publicType)) {
    types.add(IVRuleSubElement.class);
  }
}
}
