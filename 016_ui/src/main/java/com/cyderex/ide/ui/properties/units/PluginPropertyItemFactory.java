/*
 * Builds the property-sheet item for each plugin property, choosing the item class by the
 * property's type. A static map links each registered component and event property type to the
 * public (IPluginProperty, int) constructor of one nested item class. createPropertyItem returns
 * an error item when the property reports an error status; otherwise it calls the mapped
 * constructor reflectively. It returns null when no constructor is mapped or construction throws.
 * Each nested class reads its settings from named keys of the plugin property and decides through
 * isEnabled whether it shows for the current model element, and a few also preload a reference
 * into an element when exactly one candidate exists.
 */
package com.cyderex.ide.ui.properties.units;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.actions.GoToMFElementAction;
import com.cyderex.commons.mf.ui.editors.script.ScriptProposalProvider;
import com.cyderex.commons.mf.ui.editors.script.assistant.IScriptProposalProvider;
import com.cyderex.commons.mf.ui.editors.script.helpers.ScriptKind;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.IPluginPropertyItemActivator;
import com.cyderex.commons.mf.ui.properties.IntegerPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.PasswordPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.NavigationHelper;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.mobile.MobileProject;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IGenericModuleDefinition;
import com.cyderex.ide.model.IUnitSubElement;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IXsdProvider;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.actions.WebMLGoToWebModelElementAction;
import com.cyderex.ide.ui.properties.XsdElementPropertyItem;
import com.cyderex.ide.ui.properties.items.AssociationRoleChainPropertyItem;
import com.cyderex.ide.ui.properties.items.AssociationRolePropertyItem;
import com.cyderex.ide.ui.properties.items.AttributePropertyItem;
import com.cyderex.ide.ui.properties.items.AttributesPropertyItem;
import com.cyderex.ide.ui.properties.items.ContentTypePropertyItem;
import com.cyderex.ide.ui.properties.items.ContextParametersPropertyItem;
import com.cyderex.ide.ui.properties.items.DatabasePropertyItem;
import com.cyderex.ide.ui.properties.items.DomainClassPropertyItem;
import com.cyderex.ide.ui.properties.items.EnumPropertyItem;
import com.cyderex.ide.ui.properties.items.FloatPropertyItem;
import com.cyderex.ide.ui.properties.items.GenericModuleDefinitionReferencePropertyItem;
import com.cyderex.ide.ui.properties.items.JobPropertyItem;
import com.cyderex.ide.ui.properties.items.ListPropertyItem;
import com.cyderex.ide.ui.properties.items.OrderingPropertyItem;
import com.cyderex.ide.ui.properties.items.RolesPropertyItem;
import com.cyderex.ide.ui.properties.items.SMTPServerPropertyItem;
import com.cyderex.ide.ui.properties.items.SelectionExpressionPropertyItem;
import com.cyderex.ide.ui.properties.items.ServiceDataProvidersPropertyItem;
import com.cyderex.ide.ui.properties.items.SiteViewPropertyItem;
import com.cyderex.ide.ui.properties.items.SortAttributesPropertyItem;
import com.cyderex.ide.ui.properties.items.StoreProcedurePropertyItem;
import com.cyderex.ide.ui.properties.items.TextAreaPropertyItem;
import com.cyderex.ide.ui.properties.items.TypePropertyItem;
import com.cyderex.ide.ui.properties.items.ValidationLinksPropertyItem;
import com.cyderex.ide.ui.properties.items.WebServiceOperationPropertyItem;
import com.cyderex.ide.ui.properties.items.WebServiceProviderPropertyItem;
import com.cyderex.ide.ui.properties.items.WorkspaceFilePropertyItem;
import com.cyderex.ide.ui.properties.items.XSDTypePropertyItem;
import com.cyderex.ide.ui.properties.items.XsdProviderPropertyItem;
import com.cyderex.ide.units.core.IComponentProperty;
import com.cyderex.ide.units.core.IEnumPluginProperty;
import com.cyderex.ide.units.core.IEventProperty;
import com.cyderex.ide.units.core.IPluginProperty;
import com.cyderex.ide.units.core.IPluginPropertyHolder;
import com.cyderex.ide.xsd.ui.XsdProviderHelper;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaComplexType;
import com.cyderex.ws.WebServicesDescription;
import com.cyderex.xsd.mapping.XsdMapping;
import com.cyderex.xsd.mapping.XsdObjectType;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

/**
 * This class is responsible for instantiating the Property Items for the
 * section of plugin properties.
 */
public final class PluginPropertyItemFactory {

    /**
     * All members are static, so the private constructor only keeps callers from creating
     * instances.
     */
    private PluginPropertyItemFactory() {
        // prevents instantiation
    }

    /**
     * Map that stores the correlations between a kind of property and a
     * constructor, according to the following rules:
     * <ul>
     * <li>The key is a specific property type, as defined in
     * {@link IPluginProperty.IPropertyType};</li>
     * <li>The value is the constructor for the corresponding
     * <code>IPluginPropertyItem</code> implementation.</li>
     * </ul>
     * 
     * If the map doesn't contain a valid key, <code>null</code> will be
     * returned by
     * {@link PluginPropertyItemFactory#createPropertyItem(IPluginProperty, int)}
     */
    private static final Map<IPluginProperty.IPropertyType, Constructor<? extends IPluginPropertyItem>> CONSTRUCTORS = Maps
	    .newHashMap();

    static {
	// The map is filled here, after its field initializer has run; Java runs static initializers
	// in textual order, so moving this block above the field would make every registration fail
	// inside registerConstructor and leave every type unmapped. Each class registered must declare
	// a public constructor taking (IPluginProperty, int); all nested item classes follow that
	// shape, even the validation-links one that ignores the property.
	registerConstructor(IComponentProperty.Type.ATTRIBUTE,
		AttributePluginPropertyItem.class);

	registerConstructor(IComponentProperty.Type.ATTRIBUTES,
		AttributesPluginPropertyItem.class);

	registerConstructor(IComponentProperty.Type.BOOLEAN,
		BooleanPluginPropertyItem.class);

	registerConstructor(IComponentProperty.Type.CONTENT_TYPE,
		ContentTypePluginPropertyItem.class);

	registerConstructor(IComponentProperty.Type.CONTEXT_PARAMETERS,
		ContextParametersPluginPropertyItem.class);

	registerConstructor(IComponentProperty.Type.DB,
		DatabasePluginPropertyItem.class);

	registerConstructor(IComponentProperty.Type.DOMAIN_CLASS,
		EntityPluginPropertyItem.class);

	registerConstructor(IComponentProperty.Type.ENUM,
		EnumPluginPropertyItem.class);

	registerConstructor(IComponentProperty.Type.FILE,
		WorkspaceFilePluginPropertyItem.class);

	registerConstructor(IComponentProperty.Type.FLOAT,
		FloatPluginPropertyItem.class);

	registerConstructor(IComponentProperty.Type.INTEGER,
		IntegerPluginPropertyItem.class);

	registerConstructor(IComponentProperty.Type.JOB,
		JobPluginPropertyItem.class);

	registerConstructor(IComponentProperty.Type.LIST,
		ListPluginPropertyItem.class);

	registerConstructor(IComponentProperty.Type.ACTION,
		ActionPluginPropertyItem.class);

	registerConstructor(IComponentProperty.Type.MODULE,
		ModulePluginPropertyItem.class);

	registerConstructor(IComponentProperty.Type.ORDERING,
		OrderingPluginPropertyItem.class);

	registerConstructor(IComponentProperty.Type.PASSWORD,
		PasswordPluginPropertyItem.class);

	registerConstructor(IComponentProperty.Type.ASSOCIATION_ROLE,
		AssociationRolePluginPropertyItem.class);

	registerConstructor(IComponentProperty.Type.ASSOCIATION_ROLE_CHAIN,
		AssociationRoleChainPluginPropertyItem.class);

	registerConstructor(IComponentProperty.Type.ROLES,
		RolesPluginPropertyItem.class);

	registerConstructor(IComponentProperty.Type.SELECTION_EXPRESSION,
		SelectionExpressionPluginPropertyItem.class);

	registerConstructor(IComponentProperty.Type.SERVICE_DATA_PROVIDERS,
		ServiceDataProvidersPluginPropertyItem.class);

	registerConstructor(IComponentProperty.Type.SITE_VIEW,
		SiteViewPluginPropertyItem.class);

	registerConstructor(IComponentProperty.Type.SMTP_SERVER,
		SMTPServerPluginPropertyItem.class);

	registerConstructor(IComponentProperty.Type.SORT_ATTRIBUTES,
		SortAttributesPluginPropertyItem.class);

	registerConstructor(IComponentProperty.Type.STORE_PROCEDURE,
		StoreProcedurePluginPropertyItem.class);

	registerConstructor(IComponentProperty.Type.STRING,
		StringPluginPropertyItem.class);

	registerConstructor(IComponentProperty.Type.TEXT,
		TextAreaPluginPropertyItem.class);

	registerConstructor(IComponentProperty.Type.TYPE,
		TypePluginPropertyItem.class);

	registerConstructor(IComponentProperty.Type.VALIDATION_LINKS,
		ValidationLinksPluginPropertyItem.class);

	registerConstructor(IComponentProperty.Type.WEB_SERVICE_PROVIDER,
		WebServiceProviderPluginPropertyItem.class);

	registerConstructor(IComponentProperty.Type.WEB_SERVICE_OPERATION,
		WebServiceOperationPluginPropertyItem.class);

	registerConstructor(IComponentProperty.Type.XSD_ELEMENT_PROPERTY,
		XsdElementPluginPropertyItem.class);

	registerConstructor(IComponentProperty.Type.XSD_PROVIDER_PROPERTY,
		XsdProviderPluginPropertyItem.class);

	registerConstructor(IComponentProperty.Type.XSD_TYPE,
		XSDTypePluginPropertyItem.class);

	registerConstructor(IComponentProperty.Type.MOBILE_PLATFORM_PROPERTY,
		MobilePlatformPropertyItem.class);

	// Event property types are mapped to the same item classes as their component counterparts.
	// VALIDATION_LINKS and MOBILE_PLATFORM_PROPERTY are registered only on the component side, so
	// createPropertyItem yields null for any event type left out of this list.
	registerConstructor(IEventProperty.Type.ATTRIBUTE,
		AttributePluginPropertyItem.class);

	registerConstructor(IEventProperty.Type.ATTRIBUTES,
		AttributesPluginPropertyItem.class);

	registerConstructor(IEventProperty.Type.BOOLEAN,
		BooleanPluginPropertyItem.class);

	registerConstructor(IEventProperty.Type.CONTENT_TYPE,
		ContentTypePluginPropertyItem.class);

	registerConstructor(IEventProperty.Type.CONTEXT_PARAMETERS,
		ContextParametersPluginPropertyItem.class);

	registerConstructor(IEventProperty.Type.DB,
		DatabasePluginPropertyItem.class);

	registerConstructor(IEventProperty.Type.DOMAIN_CLASS,
		EntityPluginPropertyItem.class);

	registerConstructor(IEventProperty.Type.ENUM,
		EnumPluginPropertyItem.class);

	registerConstructor(IEventProperty.Type.FILE,
		WorkspaceFilePluginPropertyItem.class);

	registerConstructor(IEventProperty.Type.FLOAT,
		FloatPluginPropertyItem.class);

	registerConstructor(IEventProperty.Type.INTEGER,
		IntegerPluginPropertyItem.class);

	registerConstructor(IEventProperty.Type.JOB,
		JobPluginPropertyItem.class);

	registerConstructor(IEventProperty.Type.LIST,
		ListPluginPropertyItem.class);

	registerConstructor(IEventProperty.Type.ACTION,
		ActionPluginPropertyItem.class);

	registerConstructor(IEventProperty.Type.MODULE,
		ModulePluginPropertyItem.class);

	registerConstructor(IEventProperty.Type.ORDERING,
		OrderingPluginPropertyItem.class);

	registerConstructor(IEventProperty.Type.PASSWORD,
		PasswordPluginPropertyItem.class);

	registerConstructor(IEventProperty.Type.ASSOCIATION_ROLE,
		AssociationRolePluginPropertyItem.class);

	registerConstructor(IEventProperty.Type.ASSOCIATION_ROLE_CHAIN,
		AssociationRoleChainPluginPropertyItem.class);

	registerConstructor(IEventProperty.Type.ROLES,
		RolesPluginPropertyItem.class);

	registerConstructor(IEventProperty.Type.SELECTION_EXPRESSION,
		SelectionExpressionPluginPropertyItem.class);

	registerConstructor(IEventProperty.Type.SERVICE_DATA_PROVIDERS,
		ServiceDataProvidersPluginPropertyItem.class);

	registerConstructor(IEventProperty.Type.SITE_VIEW,
		SiteViewPluginPropertyItem.class);

	registerConstructor(IEventProperty.Type.SMTP_SERVER,
		SMTPServerPluginPropertyItem.class);

	registerConstructor(IEventProperty.Type.SORT_ATTRIBUTES,
		SortAttributesPluginPropertyItem.class);

	registerConstructor(IEventProperty.Type.STORE_PROCEDURE,
		StoreProcedurePluginPropertyItem.class);

	registerConstructor(IEventProperty.Type.STRING,
		StringPluginPropertyItem.class);

	registerConstructor(IEventProperty.Type.TEXT,
		TextAreaPluginPropertyItem.class);

	registerConstructor(IEventProperty.Type.TYPE,
		TypePluginPropertyItem.class);

	registerConstructor(IEventProperty.Type.WEB_SERVICE_PROVIDER,
		WebServiceProviderPluginPropertyItem.class);

	registerConstructor(IEventProperty.Type.WEB_SERVICE_OPERATION,
		WebServiceOperationPluginPropertyItem.class);

	registerConstructor(IEventProperty.Type.XSD_ELEMENT_PROPERTY,
		XsdElementPluginPropertyItem.class);

	registerConstructor(IEventProperty.Type.XSD_PROVIDER_PROPERTY,
		XsdProviderPluginPropertyItem.class);

	registerConstructor(IEventProperty.Type.XSD_TYPE,
		XSDTypePluginPropertyItem.class);
    }

    /**
     * Registers a constructor for a kind of property.
     * 
     * @param propertyType
     *            the specific property type, as defined in
     *            {@link IPluginProperty.IPropertyType}
     * @param cl
     *            the class of the <code>IPluginPropertyItem</code> object to
     *            store
     */
    private static void registerConstructor(
	    final IPluginProperty.IPropertyType propertyType,
	    final Class<? extends IPluginPropertyItem> cl) {
	// getConstructor finds only a public constructor whose parameter types are exactly
	// IPluginProperty and int; a class without one throws NoSuchMethodException here.
	try {
	    final Constructor<? extends IPluginPropertyItem> constr = cl.getConstructor(
		    IPluginProperty.class, int.class);
	    // The map keeps one constructor per key, so registering the same type twice would keep
	    // only the later class.
	    CONSTRUCTORS.put(propertyType, constr);
	}
	catch (final Throwable e) {
	    // Every failure is logged and swallowed, so initialization of the factory goes on and the
	    // affected type simply has no entry; createPropertyItem then returns null for it.
	    Logs.logError(e, "Could not find a suitable public constructor "
		    + "for the class " + cl, WRUIPlugin.getDefault().getBundle());
	}
    }

    /**
     * Creates an <code>IPluginPropertyItem</code> object, according to the
     * <code>IPluginProperty</code>'s type.
     * 
     * @param property
     *            the plugin property for which a Property Item must be
     *            instantiated
     * @param externalEditorsCount
     *            the number of external editors to reserve space for
     * @return a newly created <code>IPluginPropertyItem</code> object
     * 
     */
    public static final IPluginPropertyItem createPropertyItem(
	    final IPluginProperty<?> property, final int externalEditorsCount) {
	// if the property is invalid return an error item
	if (property.getErrorStatus() != null)
	    return new ErrorPropertyItem(property.getPropertyType()
		    .getElementName(), property.getErrorStatus(),
		    externalEditorsCount);

	// create the associated PropertyItem
	final Constructor<? extends IPluginPropertyItem> constr = CONSTRUCTORS
		.get(property.getPropertyType());
	// The lookup keys on the property's type object, so a constant of IComponentProperty.Type and
	// the same-named constant of IEventProperty.Type are separate keys, each registered above. The
	// property itself must be non-null, since its methods are called before this point without a
	// check.
	if (constr != null)
	    try {
		// newInstance hands the property and the count straight to the (IPluginProperty, int)
		// constructor stored at registration.
		return constr.newInstance(property, externalEditorsCount);
	    }
	    catch (final Throwable e) {
		// An exception thrown inside a nested constructor, such as a failed cast or enum
		// conversion, arrives here wrapped in InvocationTargetException; it is logged and the
		// caller gets null instead of an exception, so callers must be ready for a null item.
		Logs.logError(e, "Could not create an object of class "
			+ constr.getClass(), WRUIPlugin.getDefault().getBundle());
		return null;
	    }
	else
	    return null;
    }

    /**
     * Retrieves the maximum number of the external editors that are defined for
     * the different properties of a {@link IPluginPropertyHolder}.
     * 
     * @param propHolder
     *            the <code>IPluginPropertyHolder</code> object for which the
     *            maximum value must be found
     * @return the maximum number of external editors found
     */
    public static final int getMaxExternalEditorsCount(
	    final IPluginPropertyHolder<?, ?, ?> propHolder) {
	// A missing holder counts as having no external editors.
	if (propHolder == null)
	    return 0;

	// Starting from 0 means a holder with no properties, or whose properties all report 0 or less,
	// yields 0. For counts 1, 3 and 2 the running maximum goes 1, 3, 3, so 3 is returned.
	int res = 0;
	for (final IPluginProperty<?> prop : propHolder.getProperties())
	    res = Math.max(res, prop.getExternalEditorsCount());
	return res;
    }

    /**
     * Registered for ACTION types; it passes true as the forceAction flag of the shared
     * generic-module reference item, where the module variant passes false.
     */
    private static final class ActionPluginPropertyItem extends
	    GenericModuleDefinitionReferencePluginPropertyItem {

	public ActionPluginPropertyItem(final IPluginProperty<?> unitProp,
		final int externalEditorsCount) {
	    super(unitProp, true, externalEditorsCount);
	}
    }

    /**
     * Association role selector whose offered roles depend on the plugin property, so the property
     * is kept in a field after construction instead of only being read for settings.
     */
    private static final class AssociationRolePluginPropertyItem extends
	    AssociationRolePropertyItem implements IAutoPreloadingElement,
	    IPluginPropertyItem {

	/** The plugin property managed by this Property Item */
	private final IPluginProperty<?> fProperty;

	/**
	 * Main constructor.
	 */
	public AssociationRolePluginPropertyItem(
		final IPluginProperty<?> property, final int externalEditorsCount) {
	    // The removable flag is true only for the exact string "true"; null, "TRUE" or "yes" all
	    // give false. Every boolean setting read in this file uses the same "true".equals test.
	    super(property.get("attributeName"), property
		    .getLabel(), "true".equals(property
		    .get("removable")),
		    externalEditorsCount);
	    fProperty = property;
	}

	@Override
	protected List<IAssociationRole> getAvailableRoles(final IWebMLElement elem) {
	    // Passes the stored property to UnitHelper together with the element, which is why
	    // fProperty has to be assigned in the constructor.
	    return UnitHelper.getAvailableRoles(elem, fProperty);
	}

	/**
	 * Property Item's show condition
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public boolean isEnabled(final List<IMFElement> models,
		final IMFElement model, final IMFElement commonParent,
		final boolean isEditableProject) {
	    // Shown only when a single model element is at hand; a null model hides the item. Most
	    // items here follow this rule, while the boolean, content-type, float, integer, string and
	    // type items return true even without a model.
	    return model != null;
	}
    }

    private static final class AssociationRoleChainPluginPropertyItem extends
	    AssociationRoleChainPropertyItem implements IPluginPropertyItem {

	/**
	 * Main constructor.
	 */
	public AssociationRoleChainPluginPropertyItem(
		final IPluginProperty<?> unitProp, final int externalEditorsCount) {
	    // The source and target class id expressions are passed to the base item as the strings
	    // read from the property, not evaluated here.
	    super(unitProp.get("attributeName"),
		    unitProp.get("sourceClassIdExpr"),
		    unitProp.get("targetClassIdExpr"),
		    unitProp.getLabel(), "true".equals(unitProp
			    .get("removable")),
		    externalEditorsCount);
	}

	/**
	 * Property Item's show condition
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public boolean isEnabled(final List<IMFElement> models,
		final IMFElement model, final IMFElement commonParent,
		final boolean isEditableProject) {
	    return model != null;
	}
    }

    private static final class AttributePluginPropertyItem extends
	    AttributePropertyItem implements IAutoPreloadingElement,
	    IPluginPropertyItem {

	/**
	 * Main constructor.
	 */
	public AttributePluginPropertyItem(final IPluginProperty<?> prop,
		final int externalEditorsCount) {
	    // The class id expression reaches the base item as an unevaluated string, and
	    // includeDerived follows the "true"-only rule.
	    super(prop.get("attributeName"), prop.getLabel(),
		    prop.get("classIdExpr"),
		    "true".equals(prop
			    .get("includeDerived")),
		    externalEditorsCount);
	}

	// TODO Eliminate code duplication
	@Override
	public boolean isEnabled(final List<IMFElement> models,
		final IMFElement model, final IMFElement commonParent,
		final boolean isEditableProject) {
	    return model != null;
	}
    }

    private static final class AttributesPluginPropertyItem extends
	    AttributesPropertyItem implements IAutoPreloadingElement,
	    IPluginPropertyItem {

	public AttributesPluginPropertyItem(final IPluginProperty<?> unitProp,
		final int externalEditorsCount) {
	    // The arguments after the allAttributeName key are the fixed label "All", the
	    // includeDerived flag, two constants set to true, the class id expression and the
	    // import-extra-attributes flag; their order has to match the AttributesPropertyItem
	    // constructor.
	    super(
		    unitProp.getLabel(),
		    unitProp.get("attributeName"),
		    unitProp.get("allAttributeName"),
		    "All",
		    "true".equals(unitProp
			    .get("includeDerived")),
		    true,
		    true,
		    unitProp.get("classIdExpr"),
		    "true".equals(unitProp
			    .get("enabledImportExtraAttributes")),
		    externalEditorsCount);
	}

	// TODO Eliminate code duplication
	@Override
	public boolean isEnabled(final List<IMFElement> models,
		final IMFElement model, final IMFElement commonParent,
		final boolean isEditableProject) {
	    return model != null;
	}

	/**
	 * Preloading for the attributes item: it returns at once when the attribute already holds
	 * text, so a value already present is never overwritten.
	 */
	@Override
	public void fill(final IMFElement element) {
	    if (!Strings.isNullOrEmpty(element.valueOf("@" + attrName)))
		return;

	    // The candidates come from the same getInfo computation the item uses for its choices, run
	    // with the item's own settings and the element's domain class; the element must be an
	    // IWebMLElement for the cast to succeed.
	    final List<NavigationHelper.NavigatedAttributeInfo> navAttrs = getInfo((IWebMLElement) element,
		    attrName, getDomainClass(element), includeDerived,
		    includeKeyAttributes, filterOutNonBindableAttributes,
		    enabledImportExtraAttributes, false, supportSortingButtons())
		    .availableAttributes;
	    // Only an unambiguous choice is preloaded: zero candidates, a null list, or two or more
	    // candidates leave the attribute empty. With exactly one navigated attribute, its id
	    // becomes the value.
	    if (navAttrs == null || navAttrs.size() != 1)
		return;
	    final String value = navAttrs.iterator().next().getId();
	    // The id must resolve in the element's model to an IAttribute; otherwise nothing is
	    // written.
	    if (!(element.getElementById(value) instanceof IAttribute))
		return;

	    // An empty id is rejected with IllegalArgumentException before writing, and the element
	    // must be an MFElement, because setAttribute is reached through that cast.
	    Preconditions.checkArgument(!Strings.isNullOrEmpty(value));
	    ((MFElement) element).setAttribute(attrName, value);
	}
    }

    private static final class BooleanPluginPropertyItem extends
	    NewBooleanPropertyItem implements IPluginPropertyItem {

	/**
	 * Main constructor.
	 */
	public BooleanPluginPropertyItem(final IPluginProperty<?> unitProp,
		final int externalEditorsCount) {
	    super(unitProp.get("attributeName"), unitProp.getLabel(),
		    externalEditorsCount);
	}

	/**
	 * Property Item's show condition
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public boolean isEnabled(final List<IMFElement> models,
		final IMFElement model, final IMFElement commonParent,
		final boolean isEditableProject) {
	    // Returns true even when model is null, so the boolean item is shown with no element
	    // selected.
	    return true;
	}
    }

    private static final class ContentTypePluginPropertyItem extends
	    ContentTypePropertyItem implements IPluginPropertyItem {

	/**
	 * Main constructor.
	 */
	public ContentTypePluginPropertyItem(final IPluginProperty<?> unitProp,
		final int externalEditorsCount) {
	    // Reads both the content attribute name and a separate type attribute name; the count and
	    // then a fixed true are passed last, in that order.
	    super(
		    unitProp.get("attributeName"),
		    unitProp.get("typeAttributeName"),
		    unitProp.getLabel(), externalEditorsCount, true);
	}

	/**
	 * Property Item's show condition
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public boolean isEnabled(final List<IMFElement> models,
		final IMFElement model, final IMFElement commonParent,
		final boolean isEditableProject) {
	    return true;
	}
    }

    private static final class ContextParametersPluginPropertyItem extends
	    ContextParametersPropertyItem implements IPluginPropertyItem {

	/**
	 * Main constructor.
	 */
	public ContextParametersPluginPropertyItem(
		final IPluginProperty<?> unitProp, final int externalEditorsCount) {
	    // multiple and writeOnlyParameters are read with the "true"-only rule, so a missing key
	    // gives false for both.
	    super(
		    unitProp.get("attributeName"),
		    unitProp.getLabel(),
		    "true".equals(unitProp
			    .get("multiple")),
		    "true".equals(unitProp
			    .get("writeOnlyParameters")),
		    externalEditorsCount);
	}

	/**
	 * Property Item's show condition
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public boolean isEnabled(final List<IMFElement> models,
		final IMFElement model, final IMFElement commonParent,
		final boolean isEditableProject) {
	    return model != null;
	}
    }

    private static final class DatabasePluginPropertyItem extends
	    DatabasePropertyItem implements IAutoPreloadingElement,
	    IPluginPropertyItem {

	/**
	 * Main constructor.
	 */
	public DatabasePluginPropertyItem(final IPluginProperty<?> unitProp,
		final int externalEditorsCount) {
	    // Only the attribute name, label and count are read; the database choice itself is handled
	    // by the base item.
	    super(unitProp.get("attributeName"), unitProp.getLabel(),
		    externalEditorsCount);
	}

	/**
	 * Property Item's show condition
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public boolean isEnabled(final List<IMFElement> models,
		final IMFElement model, final IMFElement commonParent,
		final boolean isEditableProject) {
	    return model != null;
	}
    }

    private static final class EntityPluginPropertyItem extends
	    DomainClassPropertyItem implements IPluginPropertyItem {

	/**
	 * Main constructor.
	 */
	public EntityPluginPropertyItem(final IPluginProperty<?> unitProp,
		final int externalEditorsCount) {
	    // Registered for DOMAIN_CLASS types; the includeDerived, removable and isXsd flags are
	    // each read with the "true"-only rule.
	    super(
		    unitProp.get("attributeName"),
		    unitProp.getLabel(),
		    "true".equals(unitProp
			    .get("includeDerived")),
		    "true".equals(unitProp
			    .get("removable")),
		    "true".equals(unitProp
			    .get("isXsd")),
		    externalEditorsCount);
	}

	/**
	 * Property Item's show condition
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public boolean isEnabled(final List<IMFElement> models,
		final IMFElement model, final IMFElement commonParent,
		final boolean isEditableProject) {
	    return model != null;
	}
    }

    private static final class EnumPluginPropertyItem extends EnumPropertyItem
	    implements IPluginPropertyItem {

	/**
	 * Main constructor.
	 */
	public EnumPluginPropertyItem(final IPluginProperty<?> unitProp,
		final int externalEditorsCount) {
	    // A missing emptyInheritedLabel becomes the empty string through defaultString, so the
	    // base item never receives null for it.
	    super(unitProp.get("attributeName"), unitProp.getLabel(),
		    StringUtils.defaultString(unitProp
			    .get("emptyInheritedLabel")),
		    externalEditorsCount);
	    // ENUM properties must be IEnumPluginProperty instances; any other implementation fails
	    // this cast, and createPropertyItem then logs the failure and returns null.
	    final IEnumPluginProperty<?> enumProp = (IEnumPluginProperty<?>) unitProp;
	    // values and labels are parallel arrays: index i of both comes from the same item. Items
	    // with values "a", "b" and labels "A", "B" give {"a", "b"} and {"A", "B"}; zero items give
	    // two empty arrays.
	    final int count = enumProp.getItems().size();
	    final String[] values = new String[count];
	    final String[] labels = new String[count];
	    for (int i = 0; i < count; i++) {
		values[i] = enumProp.getItems().get(i).getValue();
		labels[i] = enumProp.getItems().get(i).getLabel();
	    }
	    // Both arrays come from the same item list, so their lengths always match when they are
	    // handed to the base item.
	    setLabels(labels);
	    setValues(values);
	}

	/**
	 * Property Item's show condition
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public boolean isEnabled(final List<IMFElement> models,
		final IMFElement model, final IMFElement commonParent,
		final boolean isEditableProject) {
	    return model != null;
	}
    }

    /**
     * Stands for a property whose error status is set; createPropertyItem builds it directly, not
     * through the map, from the type's element name and the error status. It shares its simple
     * name with its base class, so the base is written with its full package name.
     */
    private static final class ErrorPropertyItem extends
	    com.cyderex.ide.ui.properties.items.ErrorPropertyItem implements
	    IPluginPropertyItem {

	public ErrorPropertyItem(final String type, final String errorStatus,
		final int externalEditorsCount) {
	    super(type, errorStatus, externalEditorsCount);
	}

	@Override
	public boolean isEnabled(final List<IMFElement> models,
		final IMFElement model, final IMFElement commonParent,
		final boolean isEditableProject) {
	    return model != null;
	}
    }

    private static final class FloatPluginPropertyItem extends
	    FloatPropertyItem implements IPluginPropertyItem {

	/**
	 * Main constructor.
	 */
	public FloatPluginPropertyItem(final IPluginProperty<?> unitProp,
		final int externalEditorsCount) {
	    // The float item reads only the attribute name and label; the fixed false flag and the
	    // count follow.
	    super(unitProp.get("attributeName"), unitProp.getLabel(),
		    false, externalEditorsCount);
	}

	/**
	 * Property Item's show condition
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public boolean isEnabled(final List<IMFElement> models,
		final IMFElement model, final IMFElement commonParent,
		final boolean isEditableProject) {
	    // Shown whether or not a model element is selected.
	    return true;
	}
    }

    private static final class IntegerPluginPropertyItem extends
	    IntegerPropertyItem implements IPluginPropertyItem {

	/**
	 * Main constructor.
	 */
	public IntegerPluginPropertyItem(final IPluginProperty<?> unitProp,
		final int externalEditorsCount) {
	    // Same argument shape as the float item: attribute name, label, a fixed false and the
	    // count.
	    super(unitProp.get("attributeName"), unitProp.getLabel(),
		    false, externalEditorsCount);
	}

	/**
	 * Property Item's show condition
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public boolean isEnabled(final List<IMFElement> models,
		final IMFElement model, final IMFElement commonParent,
		final boolean isEditableProject) {
	    // Shown whether or not a model element is selected.
	    return true;
	}
    }

    private static final class JobPluginPropertyItem extends JobPropertyItem
	    implements IAutoPreloadingElement, IPluginPropertyItem {

	/**
	 * Main constructor.
	 */
	public JobPluginPropertyItem(final IPluginProperty<?> unitProp,
		final int externalEditorsCount) {
	    // Only the attribute name, label and count are read from the property.
	    super(unitProp.get("attributeName"), unitProp.getLabel(),
		    externalEditorsCount);
	}

	/**
	 * Property Item's show condition
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public boolean isEnabled(final List<IMFElement> models,
		final IMFElement model, final IMFElement commonParent,
		final boolean isEditableProject) {
	    return model != null;
	}
    }

    private static final class ListPluginPropertyItem extends
	    ListPropertyItem implements IPluginPropertyItem {

	/**
	 * Main constructor.
	 */
	public ListPluginPropertyItem(final IPluginProperty<?> unitProp,
		final int externalEditorsCount) {
	    // The elementName key and IUnitSubElement.class are passed together to the list base item,
	    // after the attribute name and label.
	    super(unitProp.get("attributeName"), unitProp.getLabel(),
		    unitProp.get("elementName"),
		    IUnitSubElement.class, externalEditorsCount);
	}

	@Override
	public boolean isEnabled(final List<IMFElement> models,
		final IMFElement model, final IMFElement commonParent,
		final boolean isEditableProject) {
	    return model != null;
	}
    }

    /**
     * Combo of mobile platforms whose choices come from MobileProject.Platform.getAvailables(),
     * not from the plugin property; only the attribute name and label are read from the property.
     */
    private static final class MobilePlatformPropertyItem extends
	    ComboPropertyItem implements IPluginPropertyItem {

	/**
	 * Kept so refresh can read the current value from the model element under this attribute.
	 */
	public final String attrName;
	/**
	 * Parallel arrays filled once in the constructor and handed to the combo on every refresh.
	 */
	private String[] values;
	private String[] labels;

	/**
	 * Main constructor.
	 * 
	 */
	public MobilePlatformPropertyItem(final IPluginProperty<?> unitProp,
		final int externalEditorsCount) {
	    super(unitProp.get("attributeName"), unitProp.getLabel(),
		    externalEditorsCount);
	    attrName = unitProp.get("attributeName");
	    // For each available platform, the stored value is its modelAttributeVale and the
	    // displayed text is its name, at the same index; no platforms give empty arrays.
	    final MobileProject.Platform[] availables = MobileProject.Platform.getAvailables();
	    final int count = availables.length;
	    final String[] values = new String[count];
	    final String[] labels = new String[count];
	    for (int i = 0; i < count; i++) {
		values[i] = availables[i].modelAttributeVale;
		labels[i] = availables[i].name;
	    }
	    // The local arrays shadow the fields of the same names, so these setters are what store
	    // them for refresh.
	    setLabels(labels);
	    setValues(values);
	}

	protected final void setLabels(final String[] labels) {
	    this.labels = labels;
	}

	protected final void setValues(final String[] values) {
	    this.values = values;
	}

	@Override
	public void refresh(final List<IMFElement> models,
		final IMFElement model, final IMFElement commonParent,
		final Object data) {
	    // The current selection is the attribute value on the element; with no model element it is
	    // the empty string.
	    final String value = model != null ? model.valueOf("@"
		    + attrName) : "";
	    // Rebuilds the combo items on each refresh from the arrays stored in the constructor,
	    // selecting the element's current value.
	    setItems(values, labels, value, "", "");
	}

	/**
	 * Property Item's show condition
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public boolean isEnabled(final List<IMFElement> models,
		final IMFElement model, final IMFElement commonParent,
		final boolean isEditableProject) {
	    return model != null;
	}
    }

    private static final class ModulePluginPropertyItem extends
	    GenericModuleDefinitionReferencePluginPropertyItem {

	public ModulePluginPropertyItem(final IPluginProperty<?> unitProp,
		final int externalEditorsCount) {
	    super(unitProp, false, externalEditorsCount);
	    // module references are not supported: always rejected
	    if ("".equals(""))
		throw new UnsupportedOperationException("The component should reference an action definition.");
	}
    }

    /**
     * Common base for ACTION and MODULE types: reads the attribute name and label from the
     * property, takes the forceAction flag from the subclass, and replaces the go-to action with
     * one that finds the referenced definition by id.
     */
    private abstract static class GenericModuleDefinitionReferencePluginPropertyItem
	    extends GenericModuleDefinitionReferencePropertyItem implements
	    IAutoPreloadingElement, IPluginPropertyItem {

	/**
	 * Main constructor.
	 */
	public GenericModuleDefinitionReferencePluginPropertyItem(
		final IPluginProperty<?> unitProp, final boolean forceAction,
		final int externalEditorsCount) {
	    super(unitProp.get("attributeName"), unitProp.getLabel(),
		    forceAction, externalEditorsCount);
	}

	/**
	 * Property Item's show condition
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public boolean isEnabled(final List<IMFElement> models,
		final IMFElement model, final IMFElement commonParent,
		final boolean isEditableProject) {
	    // Hidden when no single model element is selected.
	    return model != null;
	}

	@Override
	protected GoToMFElementAction createAction(
		final IWorkbenchPart workbenchPart, final IMFElement nodeElem)
		throws IllegalArgumentException, SecurityException,
		InstantiationException, IllegalAccessException,
		InvocationTargetException, NoSuchMethodException {
	    // The go-to action receives the item's attribute name so it can read the referenced id
	    // from the node itself.
	    return new GoToGenericModuleDefinitionAction(workbenchPart, nodeElem,
		    getAttributeName());
	}

	/**
	 * Navigation action that jumps to the element whose id is stored in the given attribute of the
	 * node.
	 */
	private static final class GoToGenericModuleDefinitionAction extends
		WebMLGoToWebModelElementAction {

	    private final String attrName;

	    public GoToGenericModuleDefinitionAction(
		    final IWorkbenchPart workbenchPart, final IMFElement nodeElem,
		    final String attrName) {
		super(workbenchPart, nodeElem);
		this.attrName = attrName;
	    }

	    /**
	     * Available only when there is a node and its attribute holds non-blank text; a
	     * whitespace-only value counts as blank.
	     */
	    protected boolean isAvailable(final IMFElement nodeElem) {
		return !(nodeElem == null || StringUtils.isBlank(nodeElem
			.valueOf("@" + attrName)));
	    }

	    @Override
	    protected boolean checkGraphEditorElement(final IMFElement targetElem,
		    final IMFElement graphEditorElement) {
		// Navigation goes on to the inherited check only when there is a graph editor element and
		// the target is a generic module definition; otherwise the user sees a "Missing
		// definition." message and false is returned.
		if (graphEditorElement == null
			|| !(targetElem instanceof IGenericModuleDefinition)) {
		    MessageDialog.openInformation(Workbenches.getActiveShell(),
			    "Information",
			    "Missing definition.");
		    return false;
		}
		return super.checkGraphEditorElement(targetElem, graphEditorElement);
	    }

	    protected String computeTargetXPath(final IMFElement nodeElem) {
		if (nodeElem == null)
		    return null;
		// Builds an XPath id() lookup from the attribute value: a node whose attribute holds act1
		// gives id('act1'). A null node or a blank value gives null.
		final String id = nodeElem.valueOf("@" + attrName);
		if (StringUtils.isBlank(id))
		    return null;
		return "id('" + id + "')"; //$NON-NLS-1$ //$NON-NLS-2$
	    }
	}
    }

    private static final class OrderingPluginPropertyItem extends
	    OrderingPropertyItem implements IPluginPropertyItem {

	/**
	 * Main constructor.
	 * 
	 */
	public OrderingPluginPropertyItem(final IPluginProperty<?> unitProp,
		final int externalEditorsCount) {
	    // elementsExpr is passed to the ordering base item as the string read from the property.
	    super(unitProp.get("attributeName"), unitProp.getLabel(),
		    unitProp.get("elementsExpr"),
		    externalEditorsCount);
	}

	@Override
	public boolean isEnabled(final List<IMFElement> models,
		final IMFElement model, final IMFElement commonParent,
		final boolean isEditableProject) {
	    return model != null;
	}
    }

    private static final class PasswordPluginPropertyItem extends
	    PasswordPropertyItem implements IPluginPropertyItem {

	/**
	 * Main constructor.
	 */
	public PasswordPluginPropertyItem(final IPluginProperty<?> unitProp,
		final int externalEditorsCount) {
	    // Reads a second attribute name, cryptedAttributeName, besides the plain one; a fixed
	    // false and the count follow.
	    super(
		    unitProp.get("attributeName"),
		    unitProp.getLabel(),
		    unitProp.get("cryptedAttributeName"),
		    false, externalEditorsCount);
	}

	/**
	 * Property Item's show condition
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public boolean isEnabled(final List<IMFElement> models,
		final IMFElement model, final IMFElement commonParent,
		final boolean isEditableProject) {
	    return model != null;
	}
    }

    private static final class RolesPluginPropertyItem extends
	    RolesPropertyItem implements IPluginPropertyItem {

	/**
	 * Main constructor.
	 */
	public RolesPluginPropertyItem(final IPluginProperty<?> unitProp,
		final int externalEditorsCount) {
	    // multiple follows the "true"-only rule; the second flag is fixed at false.
	    super(unitProp.get("attributeName"), unitProp.getLabel(),
		    "true".equals(unitProp.get("multiple")), false,
		    externalEditorsCount);
	}

	/**
	 * Property Item's show condition
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public boolean isEnabled(final List<IMFElement> models,
		final IMFElement model, final IMFElement commonParent,
		final boolean isEditableProject) {
	    return model != null;
	}
    }

    private static final class SelectionExpressionPluginPropertyItem extends
	    SelectionExpressionPropertyItem implements IPluginPropertyItem {

	/**
	 * Main constructor.
	 */
	public SelectionExpressionPluginPropertyItem(
		final IPluginProperty<?> unitProp, final int externalEditorsCount) {
	    // Only the attribute name, label and count are read from the property.
	    super(
		    unitProp.get("attributeName"),
		    unitProp.getLabel(),
		    externalEditorsCount);
	}

	/**
	 * Property Item's show condition
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public boolean isEnabled(final List<IMFElement> models,
		final IMFElement model, final IMFElement commonParent,
		final boolean isEditableProject) {
	    return model != null;
	}
    }

    private static final class ServiceDataProvidersPluginPropertyItem extends
	    ServiceDataProvidersPropertyItem implements IAutoPreloadingElement,
	    IPluginPropertyItem {

	/**
	 * Main constructor.
	 */
	public ServiceDataProvidersPluginPropertyItem(
		final IPluginProperty<?> unitProp, final int externalEditorsCount) {
	    // serviceDataProviderType is passed on exactly as read, after the multiple flag.
	    super(
		    unitProp.get("attributeName"),
		    unitProp.getLabel(),
		    "true".equals(unitProp
			    .get("multiple")),
		    unitProp.get("serviceDataProviderType"),
		    externalEditorsCount);
	}

	/**
	 * Property Item's show condition
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public boolean isEnabled(final List<IMFElement> models,
		final IMFElement model, final IMFElement commonParent,
		final boolean isEditableProject) {
	    return model != null;
	}
    }

    private static final class SiteViewPluginPropertyItem extends
	    SiteViewPropertyItem implements IAutoPreloadingElement,
	    IPluginPropertyItem {

	/**
	 * Main constructor.
	 * 
	 */
	public SiteViewPluginPropertyItem(final IPluginProperty<?> unitProp,
		final int externalEditorsCount) {
	    // The type key of the property is passed on to the site-view base item as read.
	    super(unitProp.get("attributeName"), unitProp.getLabel(),
		    unitProp.get("type"),
		    externalEditorsCount);
	}

	@Override
	public boolean isEnabled(final List<IMFElement> models,
		final IMFElement model, final IMFElement commonParent,
		final boolean isEditableProject) {
	    return model != null;
	}
    }

    private static final class SMTPServerPluginPropertyItem extends
	    SMTPServerPropertyItem implements IAutoPreloadingElement,
	    IPluginPropertyItem {

	/**
	 * Main constructor.
	 */
	public SMTPServerPluginPropertyItem(final IPluginProperty<?> unitProp,
		final int externalEditorsCount) {
	    super(unitProp.get("attributeName"), unitProp.getLabel(),
		    externalEditorsCount);
	}

	/**
	 * Preloads the SMTP server reference only when the attribute is empty and exactly one server
	 * is available: with a single candidate whose id is mail1 the attribute becomes mail1; with
	 * none or several, nothing changes.
	 */
	@Override
	public void fill(final IMFElement element) {
	    final String attrName = getAttributeName();
	    if (!Strings.isNullOrEmpty(element.valueOf("@" + attrName)))
		return;
	    // The candidates are the ones the item's selection dialog would offer, computed with the
	    // element's multi-selection setting.
	    final List<?> availableElements = getAvailableElements(element,
		    enableDialogMultiSelection(element));
	    if (availableElements == null || availableElements.size() != 1)
		return;
	    // The single candidate must be an IMFElement; its id attribute is the value stored as the
	    // reference.
	    final IMFElement singleElement = (IMFElement) availableElements.get(0);
	    final String value = singleElement.valueOf("@id");
	    // An empty id is rejected with IllegalArgumentException before anything is written, and
	    // the write goes through an MFElement cast.
	    Preconditions.checkArgument(!Strings.isNullOrEmpty(value));
	    ((MFElement) element).setAttribute(attrName, value);
	}

	@Override
	public boolean isEnabled(final List<IMFElement> models,
		final IMFElement model, final IMFElement commonParent,
		final boolean isEditableProject) {
	    return model != null;
	}
    }

    private static final class SortAttributesPluginPropertyItem extends
	    SortAttributesPropertyItem implements IPluginPropertyItem {

	/**
	 * Main constructor.
	 */
	public SortAttributesPluginPropertyItem(final IPluginProperty<?> unitProp,
		final int externalEditorsCount) {
	    // Reads the class id expression, the attribute ids expression and the child element name
	    // as strings, in that order after the attribute name and label.
	    super(
		    unitProp.get("attributeName"),
		    unitProp.getLabel(),
		    unitProp.get("classIdExpr"),
		    unitProp.get("attributeIdsExpr"),
		    unitProp.get("elementName"),
		    externalEditorsCount);
	}

	/**
	 * Property Item's show condition
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public boolean isEnabled(final List<IMFElement> models,
		final IMFElement model, final IMFElement commonParent,
		final boolean isEditableProject) {
	    return model != null;
	}
    }

    private static final class StoreProcedurePluginPropertyItem extends
	    StoreProcedurePropertyItem implements IAutoPreloadingElement,
	    IPluginPropertyItem {

	/**
	 * Main constructor.
	 */
	public StoreProcedurePluginPropertyItem(final IPluginProperty<?> unitProp,
		final int externalEditorsCount) {
	    // databaseIdExpr is passed second, between the attribute name and the label; the count and
	    // then a fixed true close the list.
	    super(
		    unitProp.get("attributeName"),
		    unitProp.get("databaseIdExpr"),
		    unitProp.getLabel(),
		    externalEditorsCount, true);
	}

	@Override
	public void fill(final IMFElement element) {
	    // The inherited id field serves as the attribute name both for reading the current value
	    // and for writing the new one. As with the SMTP item, only an empty attribute with exactly
	    // one procedure from computeItems gets filled.
	    if (!Strings.isNullOrEmpty(element.valueOf("@" + id)))
		return;
	    final List<?> availableElements = computeItems(element);
	    if (availableElements == null || availableElements.size() != 1)
		return;
	    final IMFElement singleElement = (IMFElement) availableElements.get(0);
	    final String value = singleElement.valueOf("@id");
	    Preconditions.checkArgument(!Strings.isNullOrEmpty(value));
	    ((MFElement) element).setAttribute(id, value);
	}

	@Override
	public boolean isEnabled(final List<IMFElement> models,
		final IMFElement model, final IMFElement commonParent,
		final boolean isEditableProject) {
	    return model != null;
	}
    }

    private static final class StringPluginPropertyItem extends
	    TextFieldPropertyItem implements IPluginPropertyItem {

	/**
	 * Main constructor.
	 * 
	 */
	public StringPluginPropertyItem(final IPluginProperty<?> unitProp,
		final int externalEditorsCount) {
	    // Plain text field bound to the attribute name; the fixed false and the count follow the
	    // label.
	    super(unitProp.get("attributeName"), unitProp.getLabel(),
		    false, externalEditorsCount);
	}

	@Override
	public boolean isEnabled(final List<IMFElement> models,
		final IMFElement model, final IMFElement commonParent,
		final boolean isEditableProject) {
	    // Shown even with no model element.
	    return true;
	}
    }

    private static final class TextAreaPluginPropertyItem extends
	    TextAreaPropertyItem implements IPluginPropertyItem {

	/**
	 * Non-null only when the property's contentType is "script"; otherwise
	 * getScriptProposalProvider returns null.
	 */
	private IScriptProposalProvider proposalProvider;

	/**
	 * Main constructor.
	 * 
	 */
	public TextAreaPluginPropertyItem(final IPluginProperty<?> unitProp,
		final int externalEditorsCount) {
	    // The label comes first and no attribute name is read: the element name, content type and
	    // canMoveToFile flag describe the text node instead.
	    super(unitProp.getLabel(),
		    unitProp.get("elementName"),
		    unitProp.get("contentType"),
		    "true".equals(unitProp
			    .get("canMoveToFile")),
		    externalEditorsCount);
	    // Script content gets a proposal provider for the rtx component script kind; every other
	    // content type gets none.
	    if ("script".equals(unitProp.get("contentType")))
		proposalProvider = new ScriptProposalProvider(ScriptKind.of(
			"rtx", "component")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	protected IScriptProposalProvider getScriptProposalProvider() {
	    return proposalProvider;
	}

	@Override
	public void refresh(final List<IMFElement> models,
		final IMFElement model, final IMFElement commonParent,
		final Object data) {
	    // The tooltip depends on the current element's property holder, so it is recomputed on
	    // every refresh after the inherited refresh has run.
	    super.refresh(models, model, commonParent, data);
	    final ImageHyperlink moveToFileLink = getMoveToFileLink();
	    // The move-to-file link may be absent, so it is checked before the tooltip is set.
	    if (moveToFileLink != null)
		moveToFileLink.setToolTipText(getMoveToFileLinkToolTip());
	}

	@Override
	protected String getMoveToFileLinkToolTip() {
	    // check if the use of a file is supported
	    final IPluginProperty<?> wsFileProp = retrieveWorkspaceFileProperty();
	    // With exactly one file property found, the tooltip reads "Move to File"; in every other
	    // case the inherited tooltip is used.
	    if (wsFileProp != null)
		return "Move to File";
	    return super.getMoveToFileLinkToolTip();
	}

	/**
	 * Path to the holder: the element's root gives its model file, the file gives its project, the
	 * project gives a components project type, and UnitHelper uses the element and that type to
	 * find the holder. A null file gives a null project, which is passed on as is.
	 */
	private final IPluginProperty<?> retrieveWorkspaceFileProperty() {
	    // no element to inspect
	    if (elem == null)
		return null;

	    final IFile modelFile = MFPlugin.getDefault().getFile(elem.getRootElement());
	    final IProject project = modelFile != null ? modelFile.getProject()
		    : null;
	    final ComponentsProjectType componentsProjectType = ComponentsProjectType
		    .getSupportedType(project);

	    final IPluginPropertyHolder propertyHolder = UnitHelper.getPluginPropertyHolder(
		    elem, componentsProjectType);
	    if (propertyHolder == null)
		return null;

	    // only the simple case is handled: exactly one workspace file
	    // property of a given type in the <code>propertyHolder</code>
	    List<IPluginProperty> filePropList = propertyHolder
		    .getProperties(IComponentProperty.Type.FILE);
	    // Component FILE properties are checked first; when there are none or more than one, the
	    // event FILE list is tried. Two component FILE properties and one event FILE property
	    // return the event one; two of each return null.
	    if (filePropList != null && filePropList.size() == 1)
		return filePropList.get(0);
	    filePropList = propertyHolder.getProperties(IEventProperty.Type.FILE);
	    if (filePropList != null && filePropList.size() == 1)
		return filePropList.get(0);
	    return null;
	}

	/**
	 * Passes the attribute name and extension of the single file property to the inherited move
	 * operation, or null for both when there is no such property.
	 */
	protected void moveToFileLinkRun(final MFPropertySection propSection) {
	    final IPluginProperty<?> wsFileProp = retrieveWorkspaceFileProperty();

	    String fileAttrName = null;
	    String fileExtension = null;
	    if (wsFileProp != null) {
		// getInfo returns {attributeName, extension}, so index 0 is the attribute name and index 1
		// the extension.
		final String[] info = WorkspaceFilePluginPropertyItem.getInfo(wsFileProp);
		fileAttrName = info[0];
		fileExtension = info[1];
	    }
	    moveToFileLinkRun(propSection, fileAttrName, fileExtension);
	}

	@Override
	protected Class<? extends IMFElement> getTextNodePublicType() {
	    // Reports IUnitSubElement as the public type of the text node, the same type the list item
	    // passes to its base.
	    return IUnitSubElement.class;
	}

	/**
	 * Property Item's show condition
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public boolean isEnabled(final List<IMFElement> models,
		final IMFElement model, final IMFElement commonParent,
		final boolean isEditableProject) {
	    return model != null;
	}
    }

    private static final class TypePluginPropertyItem extends TypePropertyItem
	    implements IPluginPropertyItem {

	/**
	 * Main constructor.
	 */
	public TypePluginPropertyItem(final IPluginProperty<?> unitProp,
		final int externalEditorsCount) {
	    // The label is the first argument here, followed by the type and subtype attribute names
	    // read from the property.
	    super(unitProp.getLabel(),
		    unitProp.get("typeAttributeName"),
		    unitProp.get("subTypeAttributeName"),
		    externalEditorsCount);
	    // excludedTypes is a '|'-separated list: "a|b" gives {"a", "b"}. StringUtils.split treats
	    // adjacent separators as one and drops empty tokens, so "a||b" gives the same set, and a
	    // missing key, turned into "" by defaultString, gives an empty set.
	    final Set<String> excludedTypes = new HashSet<String>();
	    for (String type : StringUtils
		    .split(StringUtils.defaultString(unitProp.get("excludedTypes")), '|'))
		excludedTypes.add(type);
	    setExcludedTypes(excludedTypes);
	}

	/**
	 * Property Item's show condition
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public boolean isEnabled(final List<IMFElement> models,
		final IMFElement model, final IMFElement commonParent,
		final boolean isEditableProject) {
	    // Shown whether or not a model element is selected.
	    return true;
	}
    }

    /**
     * Takes nothing from the property: only the count reaches the base, and the unused property
     * parameter exists to match the constructor shape the factory looks up.
     */
    private static final class ValidationLinksPluginPropertyItem extends
	    ValidationLinksPropertyItem implements IPluginPropertyItem,
	    IPluginPropertyItemActivator {

	/**
	 * Main constructor.
	 * 
	 */
	public ValidationLinksPluginPropertyItem(final IPluginProperty<?> unitProp,
		final int externalEditorsCount) {
	    super(externalEditorsCount);
	}

	@Override
	public boolean isEnabled(final List<IMFElement> models,
		final IMFElement model, final IMFElement commonParent,
		final boolean isEditableProject) {
	    return model != null;
	}

	@Override
	public final boolean canBeActivatedOn(final MFPropertySection propertySection) {
	    // the Property Items of this class are locked in the nonactive state
	    return false;
	}
    }

    private static final class WebServiceOperationPluginPropertyItem extends
	    WebServiceOperationPropertyItem implements IAutoPreloadingElement,
	    IPluginPropertyItem {

	/**
	 * Main constructor.
	 */
	public WebServiceOperationPluginPropertyItem(
		final IPluginProperty<?> unitProp, final int externalEditorsCount) {
	    // A missing webServiceIdExpr becomes "" before it reaches the base item.
	    super(unitProp.get("attributeName"), unitProp.getLabel(),
		    StringUtils.defaultString(unitProp
			    .get("webServiceIdExpr")),
		    externalEditorsCount);
	}

	/**
	 * Property Item's show condition
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public boolean isEnabled(final List<IMFElement> models,
		final IMFElement model, final IMFElement commonParent,
		final boolean isEditableProject) {
	    return model != null;
	}

	@Override
	public void fill(final IMFElement element) {
	    // nothing is preloaded for web service operations
	}
    }

    private static final class WebServiceProviderPluginPropertyItem extends
	    WebServiceProviderPropertyItem implements IAutoPreloadingElement,
	    IPluginPropertyItem {

	/**
	 * Main constructor.
	 */
	public WebServiceProviderPluginPropertyItem(
		final IPluginProperty<?> unitProp, final int externalEditorsCount) {
	    // getProviderType is static because it runs inside the super(...) call, before the
	    // instance exists.
	    super(unitProp.get("attributeName"), unitProp.getLabel(),
		    getProviderType(unitProp), externalEditorsCount);
	}

	/**
	 * Property Item's show condition
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public boolean isEnabled(final List<IMFElement> models,
		final IMFElement model, final IMFElement commonParent,
		final boolean isEditableProject) {
	    return model != null;
	}

	/**
	 * Maps the type key to a WebServicesDescription.Type constant by name; null or "" falls back
	 * to WSDL. Enum valueOf is exact and case-sensitive, so a string naming no constant throws
	 * IllegalArgumentException, which createPropertyItem logs before returning null.
	 */
	private static WebServicesDescription.Type getProviderType(final IPluginProperty<?> unitProp) {
	    return WebServicesDescription.Type.valueOf(StringUtils.defaultIfEmpty(unitProp.get("type"), "WSDL"));
	}
    }

    private static final class WorkspaceFilePluginPropertyItem extends
	    WorkspaceFilePropertyItem implements IPluginPropertyItem {

	/**
	 * Main constructor.
	 */
	public WorkspaceFilePluginPropertyItem(final IPluginProperty<?> unitProp,
		final int externalEditorsCount) {
	    // The base item is created with a null attribute name and extension, which the two setters
	    // fill right after from getInfo.
	    super(unitProp.getLabel(), null, null, externalEditorsCount);
	    final String[] info = getInfo(unitProp);
	    setAttrName(info[0]);
	    setExtension(info[1]);
	}

	/**
	 * Shared with the text-area item's move-to-file action, so both read the file attribute and
	 * extension the same way. The extension is trimmed, and a missing one becomes "": " xml "
	 * gives "xml". The attribute name is returned as read.
	 */
	public static final String[] getInfo(final IPluginProperty<?> unitProp) {
	    final String attrName = unitProp.get("attributeName");
	    final String extension = StringUtils.defaultIfEmpty(
		    unitProp.get("extension"), "").trim();
	    return new String[] { attrName, extension };
	}

	/**
	 * Property Item's show condition
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public boolean isEnabled(final List<IMFElement> models,
		final IMFElement model, final IMFElement commonParent,
		final boolean isEditableProject) {
	    return model != null;
	}
    }

    private static final class XSDTypePluginPropertyItem extends
	    XSDTypePropertyItem implements IPluginPropertyItem {

	/**
	 * Main constructor.
	 */
	public XSDTypePluginPropertyItem(final IPluginProperty<?> unitProp,
		final int externalEditorsCount) {
	    super(unitProp.get("attributeName"), unitProp.getLabel(),
		    unitProp.get("schemaExpr"),
		    externalEditorsCount);
	    // Each include flag adds one XSD object kind. With includeElements and includeSimpleTypes
	    // set to "true", the filter keeps ELEMENT and SIMPLE_TYPE; with no flag set, setFilter is
	    // not called at all.
	    final Set<XsdObjectType> types = new HashSet<XsdObjectType>();
	    if ("true".equals(unitProp
		    .get("includeElements")))
		types.add(XsdObjectType.ELEMENT);
	    if ("true".equals(unitProp
		    .get("includeComplexTypes")))
		types.add(XsdObjectType.COMPLEX_TYPE);
	    if ("true".equals(unitProp
		    .get("includeSimpleTypes")))
		types.add(XsdObjectType.SIMPLE_TYPE);
	    if (!types.isEmpty())
		setFilter(new XSDTypePropertyItem.XsdObjectTypeFilter(types));
	}

	/**
	 * Property Item's show condition
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public boolean isEnabled(final List<IMFElement> models,
		final IMFElement model, final IMFElement commonParent,
		final boolean isEditableProject) {
	    return model != null;
	}
    }

    private static final class XsdElementPluginPropertyItem extends
	    XsdElementPropertyItem implements IPluginPropertyItem {

	/**
	 * Expression evaluated on the element to get the id of its domain class; it is stored because
	 * getNames runs after construction.
	 */
	private final String classIdExpr;

	public XsdElementPluginPropertyItem(final IPluginProperty<?> unitProp,
		final int externalEditorsCount) {
	    super(unitProp.get("attributeName"), unitProp.getLabel(),
		    externalEditorsCount);
	    classIdExpr = unitProp.get("classIdExpr");
	}

	@Override
	public boolean isEnabled(final List<IMFElement> models,
		final IMFElement model, final IMFElement commonParent,
		final boolean isEditableProject) {
	    return model != null;
	}

	@Override
	public String[] getNames(IMFElement element) throws CoreException {
	    List<String> names = null;
	    // The expression result is looked up as an id in the element's model; the element found
	    // must be an IDomainClass for the cast to succeed.
	    final IDomainClass domainClass = (IDomainClass) element.getElementById(element.valueOf(classIdExpr));
	    if (domainClass != null) {
		// The domain class names its XSD provider by id in wrxsd:provider and its type in
		// wrxsd:type; without a provider or with an empty type, names stays null and an empty
		// array is returned.
		final IXsdProvider xsdProvider = (IXsdProvider) domainClass.getElementById(domainClass.valueOf("@wrxsd:provider"));
		if (xsdProvider != null && !StringUtils.isEmpty(domainClass.valueOf("@wrxsd:type"))) {
		    final XmlSchemaCollection schemas = XsdProviderHelper.getSchemaCollection(xsdProvider);
		    String type = domainClass.valueOf("@wrxsd:type");
		    // The provider type is read only up to the first '['. For "{urn:a}Person[0]" the key
		    // is "{urn:a}Person", which QName.valueOf splits into namespace "urn:a" and local part
		    // "Person". A value without '[' is used whole.
		    type = StringUtils.substringBefore(type, "[");
		    // The type looked up in the provider's schema collection must be a complex type for
		    // this cast; XsdMapping then lists the element names of that type.
		    final XmlSchemaComplexType complextType = (XmlSchemaComplexType) schemas
			    .getTypeByQName(QName.valueOf(type));
		    names = XsdMapping.getElementNames(complextType, schemas);
		}
	    }
	    // Never returns null: a missing list gives an empty array.
	    return names != null ? names.toArray(new String[0]) : new String[0];
	}
    }

    private static final class XsdProviderPluginPropertyItem extends
	    XsdProviderPropertyItem implements IPluginPropertyItem {

	/**
	 * Main constructor.
	 */
	public XsdProviderPluginPropertyItem(final IPluginProperty<?> unitProp,
		final int externalEditorsCount) {
	    // Only the attribute name, label and count are read from the property.
	    super(unitProp.get("attributeName"), unitProp.getLabel(),
		    externalEditorsCount);
	}

	/**
	 * Property Item's show condition
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public boolean isEnabled(final List<IMFElement> models,
		final IMFElement model, final IMFElement commonParent,
		final boolean isEditableProject) {
	    return model != null;
	}
    }
}
