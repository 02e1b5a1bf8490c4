/*
 * Builds the documentation rows shown for a model element in one documentation section (general,
 * layout, ajax, mapping, incoming or outgoing parameters), and writes the rows' values into cells.
 * A static block fills two registries that map component property types and validation property
 * classes to constructors of the nested property classes. doCreateModelDocPropertyList uses these
 * registries for the element's plugin properties or validation rules, then adds rows built from
 * the clipboard handler's attribute descriptors and a few section-specific extras, and finally
 * gives every row the context and moves the "name" row first. The nested classes supply the
 * columns that turn an element into display values, and doAddModelDocPropertyValue renders such a
 * value as plain text or as element references.
 */
package com.cyderex.ide.core.modeldoc;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.IModelDocProperty;
import com.cyderex.commons.mf.modeldoc.IModelDocProperty.IdRefType;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.modeldoc.ModelDocPropertyFactory;
import com.cyderex.commons.mf.modeldoc.ModelDocPropertyValue;
import com.cyderex.commons.mf.modeldoc.model.Cell;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.ClipboardBooleanAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardOrderAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardPasswordDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.ICustomClipboardAttributeDescriptor;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.components.core.model.validation.IAssociationRoleChainProperty;
import com.cyderex.ide.components.core.model.validation.IAttributeProperty;
import com.cyderex.ide.components.core.model.validation.IAttributesProperty;
import com.cyderex.ide.components.core.model.validation.IBooleanProperty;
import com.cyderex.ide.components.core.model.validation.ICompanionProperty;
import com.cyderex.ide.components.core.model.validation.IDatabaseProperty;
import com.cyderex.ide.components.core.model.validation.IDomainClassProperty;
import com.cyderex.ide.components.core.model.validation.IEnumItem;
import com.cyderex.ide.components.core.model.validation.IEnumProperty;
import com.cyderex.ide.components.core.model.validation.IFileProperty;
import com.cyderex.ide.components.core.model.validation.IFloatProperty;
import com.cyderex.ide.components.core.model.validation.IIntegerProperty;
import com.cyderex.ide.components.core.model.validation.IListProperty;
import com.cyderex.ide.components.core.model.validation.IOrderingProperty;
import com.cyderex.ide.components.core.model.validation.ISelectionExpressionProperty;
import com.cyderex.ide.components.core.model.validation.IStoredProcedureProperty;
import com.cyderex.ide.components.core.model.validation.IStringProperty;
import com.cyderex.ide.components.core.model.validation.ITextProperty;
import com.cyderex.ide.components.core.model.validation.IValidationContainer;
import com.cyderex.ide.components.core.model.validation.IValidationLinksProperty;
import com.cyderex.ide.components.core.model.validation.IValidationProperty;
import com.cyderex.ide.components.core.model.validation.IXsdProviderProperty;
import com.cyderex.ide.components.core.model.validation.IXsdTypeProperty;
import com.cyderex.ide.components.core.model.validation.ValidationMetaModel;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.VRuleHelper;
import com.cyderex.ide.core.WRCorePlugin;
import com.cyderex.ide.core.modeldoc.WebMLDocCoupling.AbstractParam;
import com.cyderex.ide.core.modeldoc.WebMLDocCoupling.Group;
import com.cyderex.ide.core.modeldoc.WebMLDocCoupling.SourceParam;
import com.cyderex.ide.core.modeldoc.WebMLDocCoupling.TargetParam;
import com.cyderex.ide.core.modeldoc.WebMLDocCoupling.UnitParameter;
import com.cyderex.ide.core.operations.ClipboardManualLayoutElementOrderAttributeDescriptor;
import com.cyderex.ide.core.operations.ClipboardParameterRefAttributeDescriptor;
import com.cyderex.ide.core.operations.GlobalURLFragmentAttributeDescriptor;
import com.cyderex.ide.core.operations.LayoutComponentClipboardHandler;
import com.cyderex.ide.core.operations.PageURLFragmentAttributeDescriptor;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IInteractionFlow;
import com.cyderex.ide.model.IJoinColumn;
import com.cyderex.ide.model.ILayoutComponent;
import com.cyderex.ide.model.ILinkSequence;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.ISubVRulesContainer;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.ValidationAction;
import com.cyderex.ide.units.core.IComponentProperty;
import com.cyderex.ide.units.core.IEnumPluginProperty;
import com.cyderex.ide.units.core.IPluginProperty;
import com.cyderex.ide.units.core.IPluginPropertyHolder;
import com.cyderex.ide.units.core.IServiceDataProviderType;
import com.cyderex.ide.units.core.ISubComponentType;
import com.cyderex.ide.units.core.ISubPluginType;
import com.cyderex.mf.core.IModelElement;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Assert;

public final class WebMLDocPropertyFactory extends ModelDocPropertyFactory {
  /**
   * Shared factory instance; the list builder below also calls it to create the link-sequence
   * reference row.
   */
  public static final ModelDocPropertyFactory INSTANCE = new WebMLDocPropertyFactory();

  /**
   * Property id of the single constant row that replaces every ajax row when the element's
   * ajaxEnabled attribute is not "true".
   */
  static public final String AJAX_NOT_ENABLED = "AJAX_NOT_ENABLED";

  /*
   * Maps each component property type (and each validation property type) to
   * the constructor of the IModelDocProperty implementation that documents it.
   */
  private static final Map<String, Constructor<? extends IModelDocProperty>> UNIT_PROPERTY_CONSTRUCTORS = new HashMap<String, Constructor<? extends IModelDocProperty>>();
  /**
   * Keyed by validation property class. A lookup only hits when the key equals exactly what
   * getPublicType returns, so a class that is not registered here gets an error row.
   */
  private static final Map<Class<? extends IValidationProperty>, Constructor<? extends IModelDocProperty>> VALIDATION_PROPERTY_CONSTRUCTORS = new HashMap<Class<? extends IValidationProperty>, Constructor<? extends IModelDocProperty>>();

  static {
    registerConstructor(IComponentProperty.Type.ATTRIBUTE.getElementName(),
        IdRefsCydeRexDocProperty.class);
    registerConstructor(IComponentProperty.Type.ATTRIBUTES.getElementName(),
        IdRefsCydeRexDocProperty.class);
    registerConstructor(IComponentProperty.Type.BOOLEAN.getElementName(),
        BooleanCydeRexDocProperty.class);
    registerConstructor(IComponentProperty.Type.CONTENT_TYPE.getElementName(),
        AttributeCydeRexDocProperty.class);
    registerConstructor(IComponentProperty.Type.CONTEXT_PARAMETERS
        .getElementName(), IdRefsCydeRexDocProperty.class);
    registerConstructor(IComponentProperty.Type.DB.getElementName(),
        IdRefsCydeRexDocProperty.class);
    registerConstructor(IComponentProperty.Type.DOMAIN_CLASS.getElementName(),
        IdRefsCydeRexDocProperty.class);
    registerConstructor(IComponentProperty.Type.ENUM.getElementName(),
        EnumCydeRexDocProperty.class);
    registerConstructor(IComponentProperty.Type.FILE.getElementName(),
        AttributeCydeRexDocProperty.class);
    registerConstructor(IComponentProperty.Type.FLOAT.getElementName(),
        AttributeCydeRexDocProperty.class);
    registerConstructor(IComponentProperty.Type.INTEGER.getElementName(),
        AttributeCydeRexDocProperty.class);
    registerConstructor(IComponentProperty.Type.JOB.getElementName(),
        IdRefsCydeRexDocProperty.class);
    registerConstructor(IComponentProperty.Type.LIST.getElementName(),
        ListCydeRexDocProperty.class);
    registerConstructor(IComponentProperty.Type.ACTION.getElementName(),
        IdRefsCydeRexDocProperty.class);
    registerConstructor(IComponentProperty.Type.MODULE.getElementName(),
        IdRefsCydeRexDocProperty.class);
    registerConstructor(IComponentProperty.Type.ORDERING.getElementName(),
        IdRefsCydeRexDocProperty.class);
    registerConstructor(IComponentProperty.Type.PASSWORD.getElementName(),
        PasswordCydeRexDocProperty.class);
    registerConstructor(IComponentProperty.Type.ASSOCIATION_ROLE
        .getElementName(), IdRefsCydeRexDocProperty.class);
    registerConstructor(IComponentProperty.Type.ASSOCIATION_ROLE_CHAIN
        .getElementName(), IdRefsCydeRexDocProperty.class);
    registerConstructor(IComponentProperty.Type.ROLES.getElementName(),
        IdRefsCydeRexDocProperty.class);
    registerConstructor(IComponentProperty.Type.SELECTION_EXPRESSION
        .getElementName(), SelectionExpressionCydeRexDocProperty.class);
    registerConstructor(IComponentProperty.Type.SERVICE_DATA_PROVIDERS
        .getElementName(), IdRefsCydeRexDocProperty.class);
    registerConstructor(IComponentProperty.Type.SITE_VIEW.getElementName(),
        IdRefsCydeRexDocProperty.class);
    registerConstructor(IComponentProperty.Type.SMTP_SERVER.getElementName(),
        IdRefsCydeRexDocProperty.class);
    // SortAttributesCydeRexDocProperty has only an IPluginProperty constructor, so it can be
    // registered here but not in the validation registry.
    registerConstructor(IComponentProperty.Type.SORT_ATTRIBUTES.getElementName(),
        SortAttributesCydeRexDocProperty.class);
    registerConstructor(IComponentProperty.Type.STORE_PROCEDURE.getElementName(),
        AttributeCydeRexDocProperty.class);
    registerConstructor(IComponentProperty.Type.STRING.getElementName(),
        AttributeCydeRexDocProperty.class);
    registerConstructor(IComponentProperty.Type.TEXT.getElementName(),
        TextElementCydeRexDocProperty.class);
    // TypeCydeRexDocProperty also has only an IPluginProperty constructor, so it is registered
    // only for unit properties.
    registerConstructor(IComponentProperty.Type.TYPE.getElementName(),
        TypeCydeRexDocProperty.class);
    registerConstructor(IComponentProperty.Type.VALIDATION_LINKS.getElementName(),
        ValidationLinksCydeRexDocProperty.class);
    registerConstructor(IComponentProperty.Type.WEB_SERVICE_PROVIDER
        .getElementName(), IdRefsCydeRexDocProperty.class);
    registerConstructor(IComponentProperty.Type.XSD_TYPE.getElementName(),
        AttributeCydeRexDocProperty.class);
    registerConstructor(IComponentProperty.Type.XSD_ELEMENT_PROPERTY.getElementName(),
        AttributeCydeRexDocProperty.class);
    registerConstructor(IComponentProperty.Type.XSD_PROVIDER_PROPERTY.getElementName(),
        IdRefsCydeRexDocProperty.class);
    registerConstructor(IComponentProperty.Type.WEB_SERVICE_OPERATION.getElementName(),
        AttributeCydeRexDocProperty.class);
    registerConstructor(IComponentProperty.Type.MOBILE_PLATFORM_PROPERTY.getElementName(),
        AttributeCydeRexDocProperty.class);
    
    // Consistency check: prints a warning to stderr for each component property type, except
    // UNKNOWN, that has no constructor. The Throwable catch keeps any failure in this check from
    // breaking class initialisation.
    try {
      for (final IComponentProperty.Type type : IComponentProperty.Type
          .values()) {
        final String typeValue = type.getElementName();
        
        // The unbraced second if is the body of the first, so UNKNOWN is never checked.
        if (!IComponentProperty.Type.UNKNOWN.getElementName()
            .equals(typeValue))
        if (UNIT_PROPERTY_CONSTRUCTORS.get(typeValue) == null) {
          System.err.println("WARNING: " + IModelDocProperty.class.toString()
              + " not found the following unit type " + typeValue);
        }
      }
    }
    catch (Throwable th) {
      // Do nothing
    }

    // Only classes with a public (IValidationProperty, IModelDocContext) constructor can be
    // entered here; registering a class without one only logs an error and leaves no entry.
    registerConstructor(IAttributeProperty.class, IdRefsCydeRexDocProperty.class);
    registerConstructor(IAttributesProperty.class, IdRefsCydeRexDocProperty.class);
    registerConstructor(IBooleanProperty.class, BooleanCydeRexDocProperty.class);
    registerConstructor(IDatabaseProperty.class, IdRefsCydeRexDocProperty.class);
    registerConstructor(IDomainClassProperty.class, IdRefsCydeRexDocProperty.class);
    registerConstructor(IEnumProperty.class, EnumCydeRexDocProperty.class);
    registerConstructor(ICompanionProperty.class, IdRefsCydeRexDocProperty.class);
    registerConstructor(IFileProperty.class, AttributeCydeRexDocProperty.class);
    registerConstructor(IFloatProperty.class, AttributeCydeRexDocProperty.class);
    registerConstructor(IIntegerProperty.class, AttributeCydeRexDocProperty.class);
    registerConstructor(IListProperty.class, ListCydeRexDocProperty.class);
    registerConstructor(IOrderingProperty.class, IdRefsCydeRexDocProperty.class);
    registerConstructor(ISelectionExpressionProperty.class, SelectionExpressionCydeRexDocProperty.class);
    registerConstructor(IStoredProcedureProperty.class, AttributeCydeRexDocProperty.class);
    registerConstructor(IStringProperty.class, AttributeCydeRexDocProperty.class);
    registerConstructor(ITextProperty.class, TextElementCydeRexDocProperty.class);
    registerConstructor(IXsdTypeProperty.class, AttributeCydeRexDocProperty.class);
    registerConstructor(IXsdProviderProperty.class, IdRefsCydeRexDocProperty.class);
    registerConstructor(IAssociationRoleChainProperty.class, IdRefsCydeRexDocProperty.class);
    registerConstructor(IValidationLinksProperty.class, ValidationLinksCydeRexDocProperty.class);
    
    // Same check for validation metamodel types: only types assignable to IValidationProperty are
    // checked, and a missing entry only prints a warning.
    try {
      for (final Class<? extends IModelElement> type : ValidationMetaModel.INSTANCE.getPublicTypes()) {
        if (IValidationProperty.class.isAssignableFrom(type))
        if (VALIDATION_PROPERTY_CONSTRUCTORS.get(type) == null) {
          System.err.println("WARNING: " + IModelDocProperty.class.toString()
              + " not found the following validation property " + type);
        }
      }
    }
    catch (Throwable th) {
      // Do nothing
    }
  }

  /**
   * Looks up the two-argument constructor and stores it under the element name. A later
   * registration under the same name replaces the earlier one, because Map.put overwrites.
   */
  @SuppressWarnings("unchecked")
  private static void registerConstructor(final String type, final Class<? extends IModelDocProperty> cl) {
    try {
      // getConstructor finds only a public constructor whose parameter types are exactly
      // (IPluginProperty, IModelDocContext). If the class has none, the error is logged and the
      // type gets no map entry. At creation time the lookup then yields null and an
      // ErrorCydeRexDocProperty is produced.
      final Constructor<? extends IModelDocProperty> constr = cl
          .getConstructor(new Class[] { IPluginProperty.class, IModelDocContext.class });
      UNIT_PROPERTY_CONSTRUCTORS.put(type, constr);
    }
    catch (Throwable th) {
      Logs.logError(th,
          "Could not find a suitable public constructor for the class " + cl,
          WRCorePlugin.getDefault().getBundle());
    }
  }

  /**
   * Builds the row for one plugin property. It returns null for graph attributes, which the caller
   * skips, and an ErrorCydeRexDocProperty when the property carries an error status or when
   * construction fails.
   */
  @SuppressWarnings("unchecked")
  private final static IModelDocProperty createUnitWebMLDocProperty(
      final IPluginProperty unitProp, IModelDocContext modelDocContext) {
    // Only properties without an error status are instantiated; any others fall straight through
    // to the error row.
    if (unitProp.getErrorStatus() == null) {
      // Attributes listed in GRAPH_ATTRIBUTES never produce a row; returning null, not an error
      // row, signals the caller to leave them out.
      if (AbstractMFClipboardHandler.GRAPH_ATTRIBUTES.contains(unitProp.get("attributeName")))
        return null;
      // Holds the text "null" until the lookup below assigns a real value, so the log message
      // still has something to print if the failure happens earlier.
      String clazz = "" + null;
      try {
        // Lookup key is the element name of the property type, the same string used when
        // registering.
        String type = unitProp.getPropertyType().getElementName();
        Constructor<? extends IModelDocProperty> constr = UNIT_PROPERTY_CONSTRUCTORS.get(type);
        clazz = constr.getClass().toString();
        // Constructor exceptions, including the Assert in ListCydeRexDocProperty on a blank
        // element name, arrive wrapped and are caught here. They never escape the factory.
        return constr.newInstance(new Object[] { unitProp, modelDocContext });
      }
      catch (Throwable th) {
        Logs.logError(th,
            "Could not create an object of class " + clazz,
            WRCorePlugin.getDefault().getBundle());
      }
    }
    return new ErrorCydeRexDocProperty(unitProp, modelDocContext);
  }

  /**
   * Builds the row for one validation property. A null property, or a public type with no
   * registered constructor, gives an error row, and so does a constructor that throws.
   */
  @SuppressWarnings("unchecked")
  private final static IModelDocProperty createVRuleWebMLDocProperty(
      final IValidationProperty prop, IModelDocContext modelDocContext) {
    // Null-safe lookup: a null property skips the map and goes straight to the error row.
    Constructor<? extends IModelDocProperty> constr = prop != null ? VALIDATION_PROPERTY_CONSTRUCTORS
        .get(prop.getPublicType())
        : null;
    if (constr != null) {
      try {
        return constr.newInstance(new Object[] { prop, modelDocContext });
      }
      catch (Throwable th) {
        Logs.logError(th,
            "Could not create an object of class " + constr.getClass(),
            WRCorePlugin.getDefault().getBundle());
      }
    }
    return new ErrorCydeRexDocProperty(prop, modelDocContext);
  }

  /**
   * Validation-side registration, keyed by the validation property class. It needs a public
   * constructor taking exactly (IValidationProperty, IModelDocContext), and a failure is only
   * logged.
   */
  @SuppressWarnings("unchecked")
  private static void registerConstructor(final Class<? extends IValidationProperty> valPropClazz, 
      final Class<? extends IModelDocProperty> cl) {
    try {
      final Constructor<? extends IModelDocProperty> constr = cl
          .getConstructor(new Class[] { IValidationProperty.class, IModelDocContext.class });
      VALIDATION_PROPERTY_CONSTRUCTORS.put(valPropClazz, constr);
    }
    catch (Throwable th) {
      Logs.logError(th,
          "Could not find a suitable public constructor for the class " + cl,
          WRCorePlugin.getDefault().getBundle());
    }
  }

  /**
   * Returns a new constant reference row on each call; nothing is cached.
   */
  @Override
  public ConstantIdRefsModelDocProperty createConstantIdRefsModelDocProperty(
      String refIdValue, String labelText, IdRefType idRefType) {
    return new ConstantIdRefsModelDocProperty(refIdValue, labelText, idRefType);
  }

  /**
   * Maps one clipboard attribute descriptor to a row. The order of checks matters: manual-order
   * descriptors, manual switches, id-ref descriptors, then value descriptors by kind, with a plain
   * attribute row as the fallback. Graph attributes give null.
   */
  private final static IModelDocProperty createWebMLDocProperty(
      final IClipboardAttributeDescriptor attributeDescriptor) {
    final String id = attributeDescriptor.getAttributeName();
    if (AbstractMFClipboardHandler.GRAPH_ATTRIBUTES.contains(id))
      return null;
    final String labelText = attributeDescriptor.getLabel();
    // These are identity comparisons with the handler's constant descriptors, so only those exact
    // instances take this branch. The cast assumes the three order constants are
    // ClipboardManualLayoutElementOrderAttributeDescriptor instances.
    if (attributeDescriptor == LayoutComponentClipboardHandler.MANUAL_ATTRIBUTE_ORDER_PROPERTY
        || attributeDescriptor == LayoutComponentClipboardHandler.MANUAL_FIELD_ORDER_PROPERTY
        || attributeDescriptor == LayoutComponentClipboardHandler.MANUAL_EVENT_ORDER_PROPERTY) {
      final ClipboardManualLayoutElementOrderAttributeDescriptor orderAttributeDescriptor = (ClipboardManualLayoutElementOrderAttributeDescriptor) attributeDescriptor;
      // The id is built from the type label plus "s Order"; a type label "Field" gives "Fields
      // Order".
      return new ManualLayoutChildrenCydeRexDocProperty(orderAttributeDescriptor
          .getType().label + "s Order", labelText, IdRefType.SINGLE_PATH,
          orderAttributeDescriptor);
    }
    else if (attributeDescriptor == LayoutComponentClipboardHandler.MANUAL_ATTRIBUTES_PROPERTY
        || attributeDescriptor == LayoutComponentClipboardHandler.MANUAL_FIELDS_PROPERTY
        || attributeDescriptor == LayoutComponentClipboardHandler.MANUAL_EVENTS_PROPERTY) {
      // The three manual switches are documented as booleans with no default value.
      return new BooleanCydeRexDocProperty(id, labelText, null);
    }
    else if (attributeDescriptor.isIdRefsType()) {
      // navigatedLink values can hold the special tokens handled by
      // CLPNavigatedLinkRefsCydeRexDocProperty, which shows them as text rather than as
      // references.
      if ("navigatedLink".equals(id))
        return new CLPNavigatedLinkRefsCydeRexDocProperty(id, labelText, 
            IdRefType.SINGLE_PATH);
      else
        return new IdRefsCydeRexDocProperty(id, labelText, IdRefType.SINGLE_PATH);
    }
    else {
      // Checked before the derivationQuery test, so a boolean descriptor with that attribute name
      // still becomes a boolean row.
      if (attributeDescriptor instanceof ClipboardBooleanAttributeDescriptor) {
        return new BooleanCydeRexDocProperty(id, labelText, attributeDescriptor.getDefaultValue());
      }
      else if ("derivationQuery".equals(id)) {
        return new DerivationQueryCydeRexDocProperty(id, labelText);
      }
      else if (attributeDescriptor instanceof ClipboardParameterRefAttributeDescriptor) {
        // Anonymous subclass: the referred unit is the layout component's reference element, and
        // any other element gives null, so the parameter lookup gets no unit.
        return new ParameterRefCydeRexDocProperty(id, labelText, attributeDescriptor.getDefaultValue()) {
          @Override
          protected IViewComponent getReferredUnit(IMFElement element) {
            if (element instanceof ILayoutComponent)
              return ((ILayoutComponent)element).getReferenceElement();
            return null;
          }
        };
      }
      else if (attributeDescriptor instanceof ClipboardPasswordDescriptor)
        return new PasswordCydeRexDocProperty(id, labelText, attributeDescriptor.getDefaultValue());
      else {
        // A custom descriptor may build its own row; if it returns null, the plain attribute row
        // below is used instead.
        if (attributeDescriptor instanceof ICustomClipboardAttributeDescriptor) {
          IModelDocProperty modelDocProperty = ((ICustomClipboardAttributeDescriptor) attributeDescriptor)
              .createModelDocProperty();
          if (modelDocProperty != null)
            return  modelDocProperty;
        }
        return new AttributeCydeRexDocProperty(id, labelText, attributeDescriptor.getDefaultValue());
      }
    }
  }

  /**
   * Public entry point; all work happens in the static method below.
   */
  @Override
  public List<IModelDocProperty> createModelDocPropertyList(
      final IMFElement element, final ModelDocAttributeType docAttributeType,
      IModelDocContext modelDocContext) {
    return doCreateModelDocPropertyList(element, docAttributeType,
        modelDocContext);
  }

  /**
   * Builds the rows for one element and section. The general section gets plugin or validation
   * property rows first. Every section then gets descriptor rows and its own extras. Finally the
   * type and name rows are reordered and every row is given the context.
   */
  private static final List<IModelDocProperty> doCreateModelDocPropertyList(
      final IMFElement element, final ModelDocAttributeType docAttributeType,
      IModelDocContext modelDocContext) {
    // The element's root file must belong to a project; a null project makes checkNotNull throw
    // NullPointerException before any row is built.
    IProject project = Preconditions.checkNotNull(MFPlugin.getDefault().getFile(
        element.getRootElement()).getProject());
    final List<IModelDocProperty> res = new ArrayList<IModelDocProperty>();
    // At most one flag is true, because each compares the same value with a different section; the
    // mapping section is compared directly further down.
    final boolean _GENERAL = docAttributeType == ModelDocAttributeType.GENERAL;
    final boolean _LAYOUT = docAttributeType == WebMLDocAttributeType.LAYOUT;
    final boolean _AJAX = docAttributeType == WebMLDocAttributeType.AJAX;
    final boolean _INCOMING_PARAMETER = docAttributeType == WebMLDocAttributeType.INCOMING_PARAMETER;
    final boolean _OUTGOING_PARAMETER = docAttributeType == WebMLDocAttributeType.OUTGOING_PARAMETER;
    // When a plugin property holder exists it supplies the general rows, and the validation-rule
    // branch below is skipped even if the element is also a rule container.
    final IPluginPropertyHolder unitPropertyHolder = UnitHelper
        .getPluginPropertyHolder(element, ComponentsProjectType.WEB_OLD);
    if (unitPropertyHolder != null) {
      if (_GENERAL) {
        final List<IPluginProperty> properties = unitPropertyHolder
            .getProperties();
        for (final IPluginProperty prop : properties) {
          IModelDocProperty webMLDocProp = createUnitWebMLDocProperty(prop,
              modelDocContext);
          if (webMLDocProp != null)
            res.add(webMLDocProp);
          // An ATTRIBUTES property whose allAttributeName is not the empty string gets a second
          // "Display All" row, placed right after its own row.
          if (IComponentProperty.Type.ATTRIBUTES == prop.getPropertyType() && !"".equals(prop.get("allAttributeName"))) {
            res.add(new DisplayAllCydeRexDocProperty(prop, modelDocContext));
          }
        }
      }
    }
    else if (element instanceof ISubVRulesContainer) {
      if (_GENERAL) {
        final ISubVRulesContainer vRuleElement = (ISubVRulesContainer) element;
        final IValidationContainer validationContainer = VRuleHelper
            .getValidationContainer(vRuleElement, project);
        if (validationContainer != null) {
          for (IValidationProperty prop : validationContainer.getPropertyList()) {
            IModelDocProperty webMLDocProp = createVRuleWebMLDocProperty(prop,
                modelDocContext);
            if (webMLDocProp != null)
              res.add(webMLDocProp);
          }
        }
      }
    }
    // The map serves only the ajaxEnabled lookup below, while the list keeps the handler's order
    // for building rows. When two descriptors share an attribute name, the map keeps the last one
    // but the list keeps both.
    final Map<String, IClipboardAttributeDescriptor> clipboardAttributeDescriptorsMap = new HashMap<String, IClipboardAttributeDescriptor>();
    final List<IClipboardAttributeDescriptor> clipboardAttributeDescriptors = new ArrayList<IClipboardAttributeDescriptor>();
    final AbstractMFClipboardHandler clipboardHandler = (AbstractMFClipboardHandler) element.getClipboardHandler();
    if (clipboardHandler != null) {
      boolean veto = false;
      // The ajax properties (both element and sub elements) are not shown if
      // none of the ajax options is enabled on the unit's settings.
      if (unitPropertyHolder instanceof ISubPluginType) {
        if (_AJAX) {
          final ISubComponentType subUnitType = (ISubComponentType) unitPropertyHolder;
          if (!subUnitType.isEnableAjaxEvents()
              && !subUnitType.isEnableAjaxAutocomplete()
              && !subUnitType.isEnableAjaxUpload()) {
            veto = true;
          }
        }
      }
      if (!veto) {
        for (final IClipboardAttributeDescriptor descr : clipboardHandler
            .getModelDocAttributeDescriptors()) {
          // Only descriptors declared for the requested section are collected; any other section's
          // descriptors are ignored.
          if (descr.getDocAttributeType() == docAttributeType) {
            clipboardAttributeDescriptorsMap.put(descr.getAttributeName(), descr);
            clipboardAttributeDescriptors.add(descr);
          }
        }
      }
    }

    // When the handler declares an ajaxEnabled descriptor and the attribute is not exactly "true",
    // all descriptor rows are dropped and one constant row is shown instead. After a veto the map
    // is empty, so this test fails and the section stays without that row.
    if (_AJAX) {
      if (clipboardAttributeDescriptorsMap.get("ajaxEnabled") != null
          && !"true".equals(element.valueOf("@ajaxEnabled"))) {
        clipboardAttributeDescriptors.clear();
        res.add(new ConstantStringModelDocProperty(AJAX_NOT_ENABLED, "","Ajax not enabled"));
      }
    }

    // One row per collected descriptor, in handler order; a null result (a graph attribute) is
    // skipped.
    for (final IClipboardAttributeDescriptor descr : clipboardAttributeDescriptors) {
      IModelDocProperty webMLDocProp = createWebMLDocProperty(descr);
      if (webMLDocProp != null)
        res.add(webMLDocProp);
    }

    // mapping
    if (docAttributeType == WebMLDocAttributeType.MAPPING) {
      if (element instanceof IAssociationRole)
        res.add(new JoinColumnsDocProperty());
    }
    // For interaction flows in the general section, the custom propagation rules manager supplies
    // the link sequence, shown as a single reference by its id. The cast requires the context to
    // be an AbstractWebMLDocContext.
    if (_GENERAL && element instanceof IInteractionFlow) {
      final CustomPropagationRulesManager cprMgr = 
          ((AbstractWebMLDocContext)modelDocContext).getCustomPropagationRulesManager();
      final ILinkSequence linkSq = cprMgr.getLinkSequence((IInteractionFlow)element);
      if (linkSq != null) {
        ConstantIdRefsModelDocProperty property = 
            WebMLDocPropertyFactory.INSTANCE.createConstantIdRefsModelDocProperty(
                linkSq.valueOf("@id"), "", IdRefType.SINGLE_PATH);
        if (property != null)
          res.add(property);
      }
    }

    // Non-top-level pages list their layout sub pages through the 'subPages' key; a page with id
    // "p3" queries key('subPages', 'p3'). No row is added when the result is empty.
    if (_LAYOUT && element instanceof IPage && !((IPage) element).isTopLevel()) {
      List<IMFElement> layoutSubPages = element
          .selectElements("key('subPages', '" + element.valueOf("@id") + "')");
      if (!layoutSubPages.isEmpty()) {
        res.add(new ConstantListModelDocProperty("SUBPAGES_PROPERTY",
            "Layout Sub Pages", layoutSubPages));
      }
    }

    // In both parameter sections the property id is the section's name() plus "_PROPERTY".
    // Couplings are grouped, with the second argument true for outgoing, and each group becomes
    // one row.
    if (_INCOMING_PARAMETER || _OUTGOING_PARAMETER) {
      boolean incomingFlag = _INCOMING_PARAMETER;
      String propId = docAttributeType.name() + "_PROPERTY";
      @SuppressWarnings("deprecation")
      final Set<WebMLDocCoupling> couplings = ((AbstractWebMLDocContext)modelDocContext)
          .getCouplings((IWebMLElement)element, incomingFlag);
      if (couplings != null && !couplings.isEmpty()) {
        final List<Group> groups = WebMLDocCoupling.createGroups(couplings, !incomingFlag);
        for (final Group group : groups) {
          res.add(new CouplingParameterWebMLDocProperty(propId, element, group));
        }
      }
    }

    // For service data providers the first "type" row is moved to the front. The name step below
    // then moves "name" ahead of it, so [a, type, name] ends as [name, type, a].
    if (unitPropertyHolder instanceof IServiceDataProviderType) {
      IModelDocProperty propType = null;
      for (final IModelDocProperty prop : res) {
        prop.setModelDocContext(modelDocContext);
        if (propType == null) {
          if ("type".equals(prop.getPropertyId()))
            propType = prop;
        }
      }
      if (propType != null) {
        res.remove(propType);
        res.add(0, propType);
      }
    }

    // Every row gets the context here. This matters for rows built from descriptors, such as
    // DerivationQueryCydeRexDocProperty, which read modelDocContext during evaluation but take
    // none in their constructor. Only the first "name" row is moved to index 0.
    IModelDocProperty propName = null;
    for (final IModelDocProperty prop : res) {
      prop.setModelDocContext(modelDocContext);
      if (propName == null) {
        if ("name".equals(prop.getPropertyId()))
          propName = prop;
      }
    }
    if (propName != null) {
      res.remove(propName);
      res.add(0, propName);
    }

    return res;
  }

  /**
   * Placeholder row that shows only the property's label as given by the context.
   */
  static class ErrorCydeRexDocProperty extends ErrorModelDocProperty {
    public ErrorCydeRexDocProperty(IValidationProperty prop,
        IModelDocContext modelDocContext) {
      super(modelDocContext.getPropertyLabel(prop));
    }

    public ErrorCydeRexDocProperty(IPluginProperty prop,
        IModelDocContext modelDocContext) {
      super(modelDocContext.getPropertyLabel(prop));
    }
  }

  /**
   * Single "Derivation" column whose text comes from the context's label for the element's
   * derivation query. Non-element children give EMPTY. It depends on the context set late in the
   * list builder, since its constructor takes none.
   */
  static class DerivationQueryCydeRexDocProperty extends
      AttributeCydeRexDocProperty {
    public DerivationQueryCydeRexDocProperty(String id, String labelText) {
      super(id, labelText, null, IdRefType.NONE);
    }

    @Override
    protected Column[] getColumns() {
      return new Column[] { new AttributeColumn(this.attributeName,
          "Derivation", this.idRefType, this.defaultValue) {
        @Override
        public ModelDocPropertyValue evaluate(Object child) {
          if (child instanceof IMFElement) {
            return new ModelDocPropertyValue(DerivationQueryCydeRexDocProperty.this.modelDocContext
                .getLabelDerivationQuery((IMFElement) child));
          }
          return ModelDocPropertyValue.EMPTY;
        }
      } };
    }
  }

  public static class AttributeCydeRexDocProperty extends
      AttributeModelDocProperty {
    public AttributeCydeRexDocProperty(IValidationProperty prop,
        IModelDocContext modelDocContext) {
      this(prop.valueOf("@attributeName"), modelDocContext.getPropertyLabel(prop), prop
          .valueOf("@defaultValue"), IdRefType.NONE);
    }

    public AttributeCydeRexDocProperty(IPluginProperty prop, IModelDocContext modelDocContext) {
      this(prop.get("attributeName"), modelDocContext.getPropertyLabel(prop), prop
          .get("defaultValue"), IdRefType.NONE);
    }

    public AttributeCydeRexDocProperty(final String attributeName, final String label,
        final String defaultValue) {
      this(attributeName, label, defaultValue, IdRefType.NONE);
    }

    protected AttributeCydeRexDocProperty(final String attributeName, final String label,
        final String defaultValue, IdRefType idRefType) {
      super(attributeName, label, defaultValue, idRefType);
    }

  }

  /**
   * Shows an attribute through a label provider. Each child must be an IMFElement; an empty
   * attribute falls back to the default, and the provider turns the value into text for the
   * element's root.
   */
  public static class GlobalURLFragmentDocProperty extends
      AttributeModelDocProperty {
    final GlobalURLFragmentAttributeDescriptor.GlobalURLFragmentLabelProvider labelProvider;

    public GlobalURLFragmentDocProperty(final String attributeName, final String label,
        final String defaultValue,
        final GlobalURLFragmentAttributeDescriptor.GlobalURLFragmentLabelProvider labelProvider) {
      super(attributeName, label, defaultValue, IdRefType.NONE);
      this.labelProvider = labelProvider;
    }

    @Override
    protected Column[] getColumns() {
      return new Column[] { new AttributeColumn(this.attributeName, "Value",
          this.idRefType, this.defaultValue) {
        @Override
        public ModelDocPropertyValue evaluate(Object child) {
          final IMFElement element = (IMFElement) child;
          final IMFRootElement rootElement = element.getRootElement();
          // defaultIfEmpty applies the default to both null and "".
          final String value = StringUtils.defaultIfEmpty(element.valueOf(attributeName), defaultValue);
          return new ModelDocPropertyValue(labelProvider.getText(rootElement, value), "GlobalURLFragmentPropertyRef");
        }
      } };
    }
  }

  /**
   * One "Column(s)" row listing the role's join column names joined by ", "; columns A_ID and B_ID
   * give "A_ID, B_ID", and no columns give "".
   */
  public static class JoinColumnsDocProperty extends
      AttributeModelDocProperty {
    public JoinColumnsDocProperty() {
      super("JoinColumns", "Column(s)", "", IdRefType.NONE);
    }

    @Override
    protected Column[] getColumns() {
      return new Column[] { new AttributeColumn(this.attributeName, "Value",
          this.idRefType, this.defaultValue) {
        @Override
        public ModelDocPropertyValue evaluate(Object child) {
          final IAssociationRole role = (IAssociationRole) child;
          final List<String> names = Lists.newArrayList();
          for (final IJoinColumn joinColumn : role.getJoinColumnList()) {
            names.add(joinColumn.valueOf("@name"));
          }
          final String value = Joiner.on(", ").join(names);
          return new ModelDocPropertyValue(value, "JoinColumns");
        }
      } };
    }
  }

  /**
   * Same as the global variant, but uses the page label provider and tags the value with its own
   * class name.
   */
  public static class PageURLFragmentDocProperty extends
      AttributeModelDocProperty {
    final PageURLFragmentAttributeDescriptor.PageURLFragmentLabelProvider labelProvider;

    public PageURLFragmentDocProperty(final String attributeName, final String label,
        final String defaultValue,
        final PageURLFragmentAttributeDescriptor.PageURLFragmentLabelProvider labelProvider) {
      super(attributeName, label, defaultValue, IdRefType.NONE);
      this.labelProvider = labelProvider;
    }

    @Override
    protected Column[] getColumns() {
      return new Column[] { new AttributeColumn(this.attributeName, "Value",
          this.idRefType, this.defaultValue) {
        @Override
        public ModelDocPropertyValue evaluate(Object child) {
          final IMFElement element = (IMFElement) child;
          final IMFRootElement rootElement = element.getRootElement();
          final String value = StringUtils.defaultIfEmpty(element.valueOf(attributeName), defaultValue);
          return new ModelDocPropertyValue(labelProvider.getText(rootElement, value), "PagesURLFragmentPropertyRef");
        }
      } };
    }
  }

  /**
   * Boolean row. The three-argument constructor serves descriptor-based rows, including the manual
   * switches, which pass a null default.
   */
  static class BooleanCydeRexDocProperty extends
      BooleanModelDocProperty {
    public BooleanCydeRexDocProperty(IValidationProperty prop,
        IModelDocContext modelDocContext) {
      super(prop.valueOf("@attributeName"), modelDocContext.getPropertyLabel(prop), prop
          .valueOf("@defaultValue"), IdRefType.NONE);
    }

    public BooleanCydeRexDocProperty(IPluginProperty prop, IModelDocContext modelDocContext) {
      super(prop.get("attributeName"), modelDocContext.getPropertyLabel(prop), prop
          .get("defaultValue"), IdRefType.NONE);
    }

    public BooleanCydeRexDocProperty(String attributeName, String label, String defaultValue) {
      super(attributeName, label, defaultValue);
    }

  }

  /**
   * Extra row for the attribute holding allAttributeName, with the fixed label "Display All" and
   * no default.
   */
  static class DisplayAllCydeRexDocProperty extends
      AttributeCydeRexDocProperty {
    public DisplayAllCydeRexDocProperty(IPluginProperty prop, IModelDocContext modelDocContext) {
      super(prop.get("allAttributeName"), "Display All", null, IdRefType.NONE);
    }
  }

  /**
   * Shows a parameter reference. The raw attribute value is looked up among the parameters of the
   * unit returned by getReferredUnit, and that parameter's label replaces the raw value when
   * found.
   */
  static abstract class ParameterRefCydeRexDocProperty extends
      AttributeCydeRexDocProperty {
    public ParameterRefCydeRexDocProperty(final String attributeName, final String label,
        final String defaultValue) {
      super(attributeName, label, defaultValue);
    }

    /**
     * This constructor turns an empty or null default into "false"; the public one above passes
     * the default unchanged.
     */
    ParameterRefCydeRexDocProperty(final String attributeName, final String label,
        final String defaultValue, IdRefType idRefType) {
      super(attributeName, label, StringUtils.defaultIfEmpty(defaultValue, "false"), idRefType);
    }

    protected abstract IPluginComponent getReferredUnit(IMFElement element);

    @Override
    protected Column[] getColumns() {
      return new Column[] { new AttributeColumn(this.attributeName,
          "Parameter", this.idRefType, this.defaultValue) {
        @Override
        public ModelDocPropertyValue evaluate(Object child) {
          ModelDocPropertyValue value = super.evaluate(child);
          if (child instanceof IMFElement) {
            final IPluginComponent unit = getReferredUnit((IMFElement) child);
            // The cast requires an AbstractWebMLDocContext. The unit may be null when the subclass
            // finds no referred unit, and a null result keeps the raw value.
            final UnitParameter unitParameter = ((AbstractWebMLDocContext)modelDocContext)
                .getUnitParameter(unit, value.value);
            if (unitParameter != null) {
              return new ModelDocPropertyValue(unitParameter.label);
            }
          }
          return value;
        }
      } };
    }
  }

  /**
   * Password row; the plugin-property constructor reads the same keys as the attribute rows.
   */
  static class PasswordCydeRexDocProperty extends
      PasswordModelDocProperty {
    public PasswordCydeRexDocProperty(IPluginProperty prop, IModelDocContext modelDocContext) {
      super(prop.get("attributeName"), modelDocContext.getPropertyLabel(prop), prop
          .get("defaultValue"), IdRefType.NONE);
    }

    protected PasswordCydeRexDocProperty(String attributeName, String label, String defaultValue) {
      super(attributeName, label, defaultValue);
    }

  }

  /**
   * Reference row in which "#default#" and "#nc-links#" are reported with IdRefType.NONE, so the
   * renderer writes them as plain labels instead of resolving them.
   */
  static class CLPNavigatedLinkRefsCydeRexDocProperty extends 
      IdRefsCydeRexDocProperty {
    
    public CLPNavigatedLinkRefsCydeRexDocProperty(String attributeName, String label,
        IdRefType idRefType) {
      super(attributeName, label, idRefType);
    }

    @Override
    public IdRefType getIdRefType(String id, ModelDocPropertyValue value) {
      if (value != null) {
        String v = value.value;
        if ("#default#".equals(v)
            || "#nc-links#".equals(v)) {
          return IdRefType.NONE;
        }
      }
      return super.getIdRefType(id, value);
    }

  }
  
  /**
   * Reference row. Both property-based constructors fix the type to SINGLE_PATH, so each reference
   * renders as a single element link.
   */
  static class IdRefsCydeRexDocProperty extends
      IdRefsModelDocProperty {
    public IdRefsCydeRexDocProperty(IValidationProperty prop, IModelDocContext modelDocContext) {
      super(prop.valueOf("@attributeName"), modelDocContext.getPropertyLabel(prop), IdRefType.SINGLE_PATH);
    }

    public IdRefsCydeRexDocProperty(IPluginProperty prop, IModelDocContext modelDocContext) {
      super(prop.get("attributeName"), modelDocContext.getPropertyLabel(prop), IdRefType.SINGLE_PATH);
    }

    public IdRefsCydeRexDocProperty(final String attributeName, final String label, IdRefType idRefType) {
      super(attributeName, label, idRefType);
    }

  }

  static class ManualLayoutChildrenCydeRexDocProperty extends
      IdRefsCydeRexDocProperty {
    final ClipboardOrderAttributeDescriptor clipboardOrderAttributeDescriptor;

    public ManualLayoutChildrenCydeRexDocProperty(final String id,
        final String label, IdRefType idRefType,
        final ClipboardOrderAttributeDescriptor clipboardOrderAttributeDescriptor) {
      super(id, label, idRefType);
      this.clipboardOrderAttributeDescriptor = clipboardOrderAttributeDescriptor;
    }

    @Override
    protected Column[] getColumns() {
      return new Column[] { new AttributeColumn(this.attributeName, "Value",
          this.idRefType, this.defaultValue) {
        @Override
        public ModelDocPropertyValue evaluate(Object child) {
          if (child instanceof ILayoutComponent) {
            final ILayoutComponent unit = (ILayoutComponent) child;
            final List<IMFElement> nodes = clipboardOrderAttributeDescriptor
                .getSortChildren(unit);
            final List<String> idRefList = new ArrayList<String>();
            for (final IMFElement node : nodes) {
              idRefList.add(node.getXPath());
            }
            if (idRefList.isEmpty())
              return ModelDocPropertyValue.EMPTY;
            final String idRefs = StringUtils.join(idRefList, ' ');
            return new ModelDocPropertyValue("@XPATH_EXPRESSION@" + idRefs);
          }
          return ModelDocPropertyValue.EMPTY;
        }
      } };
    }
  }

  static class TypeCydeRexDocProperty extends
      AbstractModelDocProperty {
    private final Pair<String, String> typeAttr;
    private final Pair<String, String> subTypeAttr;

    public TypeCydeRexDocProperty(IPluginProperty prop, IModelDocContext modelDocContext) {
      super(new ModelDocPropertyValue(modelDocContext.getPropertyLabel(prop)));
      typeAttr = new Pair<String, String>(prop.get("typeAttributeName"), "Type");
      subTypeAttr = new Pair<String, String>(prop.get("subTypeAttributeName"), "SubType");
      this.setPropertyId(StringUtils.replace("" + this.typeAttr.first + "_" + this.subTypeAttr.first, "@", ""));
    }

    @Override
    protected Column[] getColumns() {
      return new Column[] { new AttributeColumn(this.typeAttr.first,
          this.typeAttr.second, IdRefType.NONE, null), new AttributeColumn(
          this.subTypeAttr.first, this.subTypeAttr.second,
          IdRefType.SINGLE_PATH, null) };
    }
  }

  /**
   * Value-to-label map filled from the enum items; with duplicate values the last label wins.
   */
  static class EnumCydeRexDocProperty extends
      AttributeCydeRexDocProperty {
    final Map<String, String> map = new HashMap<String, String>();

    public EnumCydeRexDocProperty(IValidationProperty prop,
        IModelDocContext modelDocContext) {
      super(prop.valueOf("@attributeName"), modelDocContext.getPropertyLabel(prop), prop
          .valueOf("@defaultValue"), IdRefType.NONE);
      final IEnumProperty enumProp = (IEnumProperty)prop;
      for (final IEnumItem enumItem : enumProp.getEnumItemList()) {
        final String value = enumItem.getStringValue(IEnumItem.Value.class);
        final String label = enumItem.getStringValue(IEnumItem.Label.class);
        this.map.put(value, label);
      }
    }

    public EnumCydeRexDocProperty(IPluginProperty prop,
        IModelDocContext modelDocContext) {
      super(prop.get("attributeName"), modelDocContext.getPropertyLabel(prop), prop
          .get("defaultValue"), IdRefType.NONE);
      final IEnumPluginProperty<?> enumProp = (IEnumPluginProperty<?>) prop;
      for (final com.cyderex.ide.units.core.IEnumItem item : enumProp.getItems()) {
        final String value = item.getValue();
        final String label = item.getLabel();
        this.map.put(value, label);
      }
    }

    @Override
    public Column[] getColumns() {
      return new Column[] { new AttributeColumn(this.attributeName, "Enum",
          this.idRefType, this.defaultValue) {
        @Override
        public ModelDocPropertyValue evaluate(Object child) {
          // A value with a non-empty label is replaced by it ("asc" with label "Ascending" shows
          // "Ascending"); unknown values stay as they are, and null becomes "".
          String value = super.evaluate(child).value;
          value = StringUtils.defaultIfEmpty(map.get(value), value);
          return new ModelDocPropertyValue(StringUtils.defaultString(value));
        }
      } };
    }
  }

  /**
   * The children are the elements selected by elementName under the given element, returned as an
   * unmodifiable list. Non-element input gives an empty list, and a blank elementName fails the
   * Assert in either constructor.
   */
  static class ListCydeRexDocProperty extends
      AttributeCydeRexDocProperty {
    private final String elementName;

    public ListCydeRexDocProperty(IValidationProperty prop,
        IModelDocContext modelDocContext) {
      super(prop, modelDocContext);
      this.elementName = prop.valueOf("@elementName");
      Assert.isTrue(!StringUtils.isBlank(this.elementName), "Invalid element name '"+ this.elementName + "'");
    }

    public ListCydeRexDocProperty(IPluginProperty prop,
        IModelDocContext modelDocContext) {
      super(prop, modelDocContext);
      this.elementName = prop.get("elementName");
      Assert.isTrue(!StringUtils.isBlank(this.elementName), 
          "Invalid element name '"+ this.elementName + "'");
    }

    @Override
    public List<Object> getChildren(Object element) {
      final List<Object> children = new ArrayList<Object>();
      if (element instanceof IMFElement)
        children.addAll(((IMFElement) element).selectElements(this.elementName));
      return Collections.unmodifiableList(children);
    }
  }

  /**
   * Shows an element's text content through a TextColumn. The id wraps the tag name, so
   * "description" gives "TEXT[description]" and a missing name gives "TEXT[]".
   */
  static class TextElementCydeRexDocProperty extends
      AbstractModelDocProperty {
    protected final String textTagName;

    public TextElementCydeRexDocProperty(IValidationProperty prop,
        IModelDocContext modelDocContext) {
      super(new ModelDocPropertyValue(modelDocContext.getPropertyLabel(prop)));
      this.textTagName = StringUtils.defaultString(prop
          .valueOf("@elementName"));
      this.setPropertyId("TEXT[" + this.textTagName + "]");
    }

    public TextElementCydeRexDocProperty(IPluginProperty prop,
        IModelDocContext modelDocContext) {
      super(new ModelDocPropertyValue(modelDocContext.getPropertyLabel(prop)));
      this.textTagName = StringUtils.defaultString(prop.get("elementName"));
      this.setPropertyId("TEXT[" + this.textTagName + "]");
    }

    @Override
    public Column[] getColumns() {
      return new Column[] { new TextColumn(this.textTagName, "Text") };
    }
  }

  /**
   * Child rows come from ListCydeRexDocProperty. The attribute column is a reference, and the
   * order column tags "ascending" and "descending" with separate class names; any other value gets
   * "".
   */
  static class SortAttributesCydeRexDocProperty extends
      ListCydeRexDocProperty {
    public SortAttributesCydeRexDocProperty(IPluginProperty prop,
        IModelDocContext modelDocContext) {
      super(prop, modelDocContext);
    }

    @Override
    protected Column[] getColumns() {
      final String orderAttrName = "order";
      return new Column[] {
          new AttributeColumn(this.attributeName, "Attribute",
              IdRefType.SINGLE_PATH, this.defaultValue),
          new AttributeColumn(orderAttrName, "Order", IdRefType.NONE, null) {
            @Override
            public ModelDocPropertyValue evaluate(Object child) {
              ModelDocPropertyValue webMLDocPropertyValue = super
                  .evaluate(child);
              final String value = webMLDocPropertyValue.value;
              String className = "";
              if ("ascending".equals(value)) {
                className = "CydeRexPropertyValue_Ascending";
              }
              else if ("descending".equals(value)) {
                className = "CydeRexPropertyValue_Descending";
              }
              return new ModelDocPropertyValue(value, className);
            }
          } };
    }
  }
  
  /**
   * Child rows come from ListCydeRexDocProperty. linkId is shown as a reference, and the action
   * column tags the VALIDATE and SKIP values with their own class names; other values get "".
   */
  static class ValidationLinksCydeRexDocProperty extends
      ListCydeRexDocProperty {
    public ValidationLinksCydeRexDocProperty(IValidationProperty prop,
        IModelDocContext modelDocContext) {
      super(prop, modelDocContext);
    }

    public ValidationLinksCydeRexDocProperty(IPluginProperty prop, 
        IModelDocContext modelDocContext) {
      super(prop, modelDocContext);
    }

    @Override
    protected Column[] getColumns() {
      return new Column[] {
          new AttributeColumn("linkId", "Link",
              IdRefType.SINGLE_PATH, this.defaultValue),
          new AttributeColumn("action", "Action", IdRefType.NONE, null) {
            @Override
            public ModelDocPropertyValue evaluate(Object child) {
              ModelDocPropertyValue webMLDocPropertyValue = super
                  .evaluate(child);
              final String value = webMLDocPropertyValue.value;
              String className = "";
              if (ValidationAction.VALIDATE.attributeValue.equals(value)) {
                className = "CydeRexPropertyValue_ValidationLinksValidate";
              }
              else if (ValidationAction.SKIP.attributeValue.equals(value)) {
                className = "CydeRexPropertyValue_ValidationLinksSkip";
              }
              return new ModelDocPropertyValue(value, className);
            }
          } };
    }
  }

  
  /**
   * The expression column shows the raw attribute value, rewritten by the context's
   * conditional-expression label whenever the child is a model element.
   */
  static class SelectionExpressionCydeRexDocProperty extends
      AttributeCydeRexDocProperty {

    public SelectionExpressionCydeRexDocProperty(IValidationProperty prop, IModelDocContext modelDocContext) {
      super(prop, modelDocContext);
    }

    public SelectionExpressionCydeRexDocProperty(IPluginProperty prop, IModelDocContext modelDocContext) {
      super(prop, modelDocContext);
    }

    @Override
    protected Column[] getColumns() {
      return new Column[] { new AttributeColumn(this.attributeName, "Expression",
          IdRefType.NONE, this.defaultValue) {
        @Override
        public ModelDocPropertyValue evaluate(Object child) {
          String value = super.evaluate(child).value;
          if (child instanceof IMFElement) {
            value = SelectionExpressionCydeRexDocProperty.this.modelDocContext.getLabelConditionalExpressionCustom(
                (IMFElement) child, value);
          }
          return new ModelDocPropertyValue(value);
        }
      } };
    }
  }

  /**
   * Documents a group of parameter couplings: the group's main parameter is
   * the property value, and each coupling is a child row showing the secondary
   * (source or target) parameter and the navigated flows.
   * NO_PARAMETER is returned for a parameter that is neither a source nor a
   * target parameter.
   */
  static class CouplingParameterWebMLDocProperty extends
      AbstractModelDocProperty {

    /**
     * Column titles; the secondary column shows the side opposite to the group's main parameter.
     */
    private static final String SOURCE_PARAMETER_TITLE = "Source Parameter";
    private static final String TARGET_PARAMETER_TITLE = "Target Parameter";

    private final IMFElement node;
    private final Group group;
    private final String secondaryParameterColumnTitle;

    /**
     * Shared value, text "None" with class "NoParameter".
     */
    private static final ModelDocPropertyValue NO_PARAMETER = new ModelDocPropertyValue(
        "None", "NoParameter");

    public CouplingParameterWebMLDocProperty(String propertyId, IMFElement node, 
        Group group) {
      // The main parameter is rendered with skipUnitRef true, so it shows only the label or
      // constant, never the referred element's id.
      super(getValue(group.param, "MAIN_PARAMETER", true));
      this.setPropertyId(propertyId);
      this.setLabelModelDocIdRefType(IdRefType.NONE);
      this.node = node;
      this.group = group;
      // A group holding source parameters shows target parameters in its secondary column, and the
      // other way round.
      this.secondaryParameterColumnTitle = group.containsSourceParameters ? TARGET_PARAMETER_TITLE
          : SOURCE_PARAMETER_TITLE;
    }

    @Override
    public List<Object> getChildren(Object element) {
      final List<Object> children = new ArrayList<Object>();
      // Child rows exist only for the exact node the row was built for, compared by identity; any
      // other element gets an empty list.
      if (element == this.node)
        children.addAll(this.group.getWebMLDocCouplingList());
      return Collections.unmodifiableList(children);
    }

    @Override
    protected Column[] getColumns() {
      return new Column[] { new SecondaryParameterColumn(),
          new NavigatedLinksColumn() };
    }

    @Override
    public String getInvalidIdRefChar(Object child) {
      // Coupling children return "" instead of the inherited value.
      if (child instanceof WebMLDocCoupling)
        return "";
      return super.getInvalidIdRefChar(child);
    }

    /**
     * Column that shows each coupling's secondary parameter, rendered as full paths.
     */
    private class SecondaryParameterColumn extends Column {
      public SecondaryParameterColumn() {
        super("SECONDARY_PARAMETER",
            CouplingParameterWebMLDocProperty.this.secondaryParameterColumnTitle);
      }

      @Override
      public ModelDocPropertyValue evaluate(Object child) {
        final WebMLDocCoupling coupling = (WebMLDocCoupling) child;
        final AbstractParam secondaryParameter = CouplingParameterWebMLDocProperty.this.group.containsSourceParameters ? coupling.targetParam
            : coupling.sourceParam;
        // Unlike the main parameter, the secondary one keeps its referred element id, so the cell
        // can link to it.
        return getValue(secondaryParameter, "", false);
      }

      @Override
      public IdRefType getIdRefType() {
        // FULL_PATH makes the renderer call addPathElements for the referenced element.
        return IdRefType.FULL_PATH;
      }
    }

    /**
     * Lists the ids of the flows each coupling was navigated through, as references.
     */
    private class NavigatedLinksColumn extends AttributeColumn {
      public NavigatedLinksColumn() {
        super("NAVIGATED_LINKS", "Navigated Flows", IdRefType.SINGLE_PATH,
            null);
      }

      @Override
      public ModelDocPropertyValue evaluate(Object child) {
        final WebMLDocCoupling coupling = (WebMLDocCoupling) child;
        final StringBuffer sb = new StringBuffer();
        // The ids are joined with one space and the trailing space is trimmed, so flows f1 and f2
        // give "f1 f2", and no flows give "".
        for (final IParameterFlow flow : coupling.navigatedFlows) {
          sb.append(flow.valueOf("@id") + " ");
        }
        return new ModelDocPropertyValue(sb.toString().trim());
      }
    }

    private static final ModelDocPropertyValue getValue(AbstractParam param,
        String className, boolean skipUnitRef) {
      if (param instanceof SourceParam) {
        final SourceParam sourceParam = (SourceParam) param;
        final UnitParameter unitParameter = sourceParam.unitParameter;
        String s = unitParameter != null ? unitParameter.label
            : sourceParam.constant;
        final IMFElement elem = sourceParam.getReferredElement();
        // With a blank text no separator is added, so the value is the id followed by one space
        // and the blank text.
        if (elem != null && !skipUnitRef) {
          if (!StringUtils.isBlank(s))
            s = "@PARAMETER_ITEM_SEP@ " + s;
          return new ModelDocPropertyValue(elem.valueOf("@id") + " " + s, className);
        }
        return new ModelDocPropertyValue(s, className);
      }
      else if (param instanceof TargetParam) {
        final TargetParam targetParam = (TargetParam) param;
        final UnitParameter unitParameter = targetParam.unitParameter;
        String s = unitParameter != null ? unitParameter.label
            : targetParam.usedAsKeyword ? "Used As Keyword" : "";
        final IMFElement elem = targetParam.getReferredElement();
        if (elem != null && !skipUnitRef) {
          if (!StringUtils.isBlank(s))
            s = "@PARAMETER_ITEM_SEP@ " + s;
          return new ModelDocPropertyValue(elem.valueOf("@id") + " " + s, className);
        }
        return new ModelDocPropertyValue(s, className);
      }
      else
        return NO_PARAMETER;
    }
  }

  /**
   * Public hook; rendering happens in the static method below.
   */
  @Override
  public void addModelDocPropertyValue(final ModelDocPropertyValue value, 
      final IdRefType webMLDocIdRefType, final Cell cell, 
      IModelDocContext modelDocContext, 
      IMFRootElement rootElem, final IMFElement element, 
      final IMFElement mainModel, final String invalidIdRefChar) {
    doAddModelDocPropertyValue(value, webMLDocIdRefType, cell, modelDocContext, 
        rootElem, element, mainModel, invalidIdRefChar);
  }

  /**
   * Writes one value into a cell. Without a reference type, or with an empty value, the text is
   * added as a single label. Otherwise the context splits the value into (text, element) pairs,
   * and each pair becomes an element link, a separator dot or a label.
   */
  private static void doAddModelDocPropertyValue(final ModelDocPropertyValue value, 
      final IdRefType webMLDocIdRefType, final Cell cell, 
      IModelDocContext modelDocContext, 
      IMFRootElement rootElem, final IMFElement element,  
      final IMFElement mainModel, final String invalidIdRefChar) {
    if (webMLDocIdRefType == null || webMLDocIdRefType == IdRefType.NONE ||
        StringUtils.isEmpty(value.value)) {
      cell.addLabel(value.value);
      return;
    }
    // invalidIdRefChar is passed on to the context's split; coupling rows pass "" here.
    final List<Pair<String, IMFElement>> idRefs = modelDocContext
        .getIdRefs(rootElem, value.value, invalidIdRefChar);
    // Once the separator has been written, later pairs are no longer rendered as links: a resolved
    // element after it falls through to the label branch and shows its text.
    boolean writtenCouplingDotName = false;
    String s;
    IMFElement refElem;
    for (int i = 0; i < idRefs.size(); i++) {
      final Pair<String, IMFElement> p = idRefs.get(i);
      final Pair<String, IMFElement> p_prev = i > 0 ? idRefs.get(i - 1) : null;
      final Pair<String, IMFElement> p_next = i < idRefs.size() - 1 ? idRefs
          .get(i + 1) : null;
      s = p.first;
      refElem = p.second;
      // FULL_PATH writes the path of the element, passing mainModel and element along, while
      // SINGLE_PATH writes one link.
      if (refElem != null && !writtenCouplingDotName) {
        if (webMLDocIdRefType == IdRefType.FULL_PATH) {
          cell.addDiv("item").addPathElements(refElem, true, 
              new IMFElement[] { mainModel, element });
        }
        else if (webMLDocIdRefType == IdRefType.SINGLE_PATH) {
          cell.addDiv("item").addElementRef(refElem, false);
        }
        else {
          // Any other reference type prints the top stack frame to stderr and writes nothing for
          // this pair.
          Exception exc = new Exception("Unexpected state"); 
          System.err.println(exc.getStackTrace()[0]);
        }
      }
      else if ("@PARAMETER_ITEM_SEP@".equals(s)) {
        cell.addDiv("ParameterItemSeparator").addLabel(".");
        writtenCouplingDotName = true;
      }
      else if ("|".equals(s)) {
        boolean veto = false;
        if (!veto && p_prev != null && "@PARAMETER_ITEM_SEP@".equals(p_prev.first))
          veto = true;
        if (!veto && p_next != null && "@PARAMETER_ITEM_SEP@".equals(p_next.first))
          veto = true;
        if (!veto)
          cell.addLabel(s);
      }
      else
        cell.addLabel(s);
    }
  }

}
