/*
 * Builds the property-editor controls for validation properties. The static initializer registers,
 * for each property type, the public (IValidationProperty, int) constructor of an editor class and
 * the number of external editors that editor needs; registration finishes before any static method
 * can run. createPropertyItem picks the constructor by the property's public type and builds the
 * item reflectively, and getMaxExternalEditorsCount takes the largest registered count over a
 * container's properties. Each nested class adapts a generic property item by reading its settings
 * from the property's string values, where only the exact string "true" turns a flag on. The
 * string item fills its combo from a Groovy proposal script on every refresh, and the text-area
 * item ties its move-to-file link to the file property of the enclosing validation container.
 */
package com.cyderex.ide.ui.properties.vrules;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.graphics.SystemColor;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.editors.script.ScriptProposalProvider;
import com.cyderex.commons.mf.ui.editors.script.assistant.IScriptProposalProvider;
import com.cyderex.commons.mf.ui.editors.script.helpers.ScriptKind;
import com.cyderex.commons.mf.ui.properties.AbstractMFPropertyItem;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.IPluginPropertyItemActivator;
import com.cyderex.commons.mf.ui.properties.IPropertyItem;
import com.cyderex.commons.mf.ui.properties.IntegerPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.swt.CCombo2;
import com.cyderex.commons.transform.groovy.GroovyHelper;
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
import com.cyderex.ide.components.ui.viewers.ComponentsViewers;
import com.cyderex.ide.core.VRuleHelper;
import com.cyderex.ide.model.ISubVRulesContainer;
import com.cyderex.ide.model.IUnitSubElement;
import com.cyderex.ide.model.IVRuleSubElement;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.properties.items.AssociationRoleChainPropertyItem;
import com.cyderex.ide.ui.properties.items.AttributePropertyItem;
import com.cyderex.ide.ui.properties.items.AttributesPropertyItem;
import com.cyderex.ide.ui.properties.items.CompanionPropertyItem;
import com.cyderex.ide.ui.properties.items.DatabasePropertyItem;
import com.cyderex.ide.ui.properties.items.DomainClassPropertyItem;
import com.cyderex.ide.ui.properties.items.EnumPropertyItem;
import com.cyderex.ide.ui.properties.items.FloatPropertyItem;
import com.cyderex.ide.ui.properties.items.ListPropertyItem;
import com.cyderex.ide.ui.properties.items.OrderingPropertyItem;
import com.cyderex.ide.ui.properties.items.SelectionExpressionPropertyItem;
import com.cyderex.ide.ui.properties.items.StoreProcedurePropertyItem;
import com.cyderex.ide.ui.properties.items.TextAreaPropertyItem;
import com.cyderex.ide.ui.properties.items.ValidationLinksPropertyItem;
import com.cyderex.ide.ui.properties.items.WorkspaceFilePropertyItem;
import com.cyderex.ide.ui.properties.items.XSDTypePropertyItem;
import com.cyderex.ide.ui.properties.items.XsdProviderPropertyItem;
import com.cyderex.xsd.mapping.XsdObjectType;

import groovy.lang.Binding;
import groovy.lang.Closure;
import groovy.lang.Script;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.codehaus.groovy.runtime.InvokerHelper;
import org.eclipse.core.resources.IProject;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

@SuppressWarnings("restriction")
public final class VRulePropertyItemFactory {

    /**
     * Keyed by the value of getPublicType, not by the runtime class of the property.
     * registerConstructor adds entries only when the constructor lookup succeeds, so a type that
     * failed to register has no entry and createPropertyItem returns null for it.
     */
    private static final Map<Class<? extends IValidationProperty>, Constructor<? extends IPropertyItem>> CONSTRUCTORS = new HashMap<Class<? extends IValidationProperty>, Constructor<? extends IPropertyItem>>();

    /**
     * Filled in the same step as CONSTRUCTORS and with the same key. A type whose constructor
     * lookup failed therefore has no count, and both count methods read it as 0.
     */
    private static final Map<Class<? extends IValidationProperty>, Integer> EXTERNAL_EDITORS_COUNT = new HashMap<Class<? extends IValidationProperty>, Integer>();

    static {
        // The third argument is the external editor count stored for the type. Keys are distinct,
        // so the order of these calls does not matter. The largest count registered here is 3, for
        // IFileProperty.
        registerConstructor(IAttributeProperty.class, AttributeVRulePropertyItem.class, 1);
        registerConstructor(IAttributesProperty.class, AttributesVRulePropertyItem.class, 1);
        registerConstructor(IBooleanProperty.class, BooleanVRulePropertyItem.class, 0);
        registerConstructor(IDatabaseProperty.class, DatabaseVRulePropertyItem.class, 2);
        registerConstructor(IDomainClassProperty.class, EntityVRulePropertyItem.class, 2);
        registerConstructor(IEnumProperty.class, EnumVRulePropertyItem.class, 0);
        registerConstructor(ICompanionProperty.class, CompanionVRulePropertyItem.class, 2);
        registerConstructor(IFileProperty.class, WorkspaceFileVRulePropertyItem.class, 3);
        registerConstructor(IFloatProperty.class, FloatVRulePropertyItem.class, 0);
        registerConstructor(IIntegerProperty.class, IntegerVRulePropertyItem.class, 0);
        registerConstructor(IListProperty.class, ListVRulePropertyItem.class, 1);
        registerConstructor(IOrderingProperty.class, OrderingVRulePropertyItem.class, 2);
        registerConstructor(IAssociationRoleChainProperty.class, AssociationRoleChainVRulePropertyItem.class, 1);
        registerConstructor(ISelectionExpressionProperty.class, SelectionExpressionVRulePropertyItem.class, 2);
        registerConstructor(IStoredProcedureProperty.class, StoreProcedureVRulePropertyItem.class, 0);
        registerConstructor(IStringProperty.class, StringVRulePropertyItem.class, 0);
        registerConstructor(ITextProperty.class, TextAreaVRulePropertyItem.class, 2);
        registerConstructor(IXsdProviderProperty.class, XsdProviderVRulePropertyItem.class, 2);
        registerConstructor(IXsdTypeProperty.class, XsdTypeVRulePropertyItem.class, 2);
        registerConstructor(IValidationLinksProperty.class, ValidationLinksVRulePropertyItem.class, 2);
    }

    /**
     * Not instantiable, because all members are static.
     */
    private VRulePropertyItemFactory() {
    }

    /**
     * The suppression covers the cast of the reflectively found constructor to the map's value
     * type.
     */
    @SuppressWarnings("unchecked")
    private static void registerConstructor(Class<? extends IValidationProperty> valPropClazz,
            Class<? extends IPropertyItem> cl, int externalEditorsCoute) {
        // getConstructor finds only a public constructor whose parameter types are exactly
        // IValidationProperty and primitive int. Every nested item class declares such a
        // constructor, even when the class itself is private.
        try {
            Constructor<? extends IPropertyItem> constr = (Constructor<? extends IPropertyItem>) cl.getConstructor(
                    new Class<?>[] { IValidationProperty.class, int.class });
            CONSTRUCTORS.put(valPropClazz, constr);
            EXTERNAL_EDITORS_COUNT.put(valPropClazz, externalEditorsCoute);
        } catch (Throwable e) {
            Logs.logError(e, "Could not find a suitable public constructor for the class " + cl, WRUIPlugin
                    .getDefault().getBundle());
        }
    }

    /**
     * The element with the given id in the model of element: the getById(id) function of the
     * proposal scripts, as the enabling conditions of the properties have it.
     */
    private static IMFElement getById(IMFElement element, String id) {
        // StringVRulePropertyItem.refresh calls this through its getById closure and passes the
        // element being refreshed as element.
        return element.getElementById(id);
    }

    /**
     * Instances a property control for the supplied <code>prop</code>.
     * 
     * @param prop
     *            the {@link IValidationProperty} for which the control shall be instantiated
     * @param externalEditorsCount
     *            the number of external editors to be added to the property item.
     * @return the created property item, or <code>null</code> if none could be created
     */
    public final static AbstractMFPropertyItem createPropertyItem(IValidationProperty prop, int externalEditorsCount) {
        // A null prop, or a public type with no registered constructor, leaves constr null and the
        // method returns null.
        Constructor<? extends IPropertyItem> constr = prop != null ? CONSTRUCTORS.get(prop.getPublicType()) : null;
        if (constr != null) {
            try {
                // Validation-links properties are registered, so they have a constructor and an
                // external editor count, but this method builds no item for them and returns null.
                if (IValidationLinksProperty.class == prop.getPublicType()) {
                    return null;
                }
                // The count is boxed into the argument array and unboxed by reflection into the
                // int parameter. An exception thrown inside the constructor (wrapped in
                // InvocationTargetException) or a failing cast lands in the catch below.
                return (AbstractMFPropertyItem) constr.newInstance(new Object[] { prop, externalEditorsCount });
            } catch (Throwable e) {
                Logs.logError(e, "Could not create an object of class " + constr.getDeclaringClass(), WRUIPlugin
                        .getDefault().getBundle());
                return null;
            }
        }
        return null;
    }

    /**
     * Returns the largest count, not the sum. For example, a container holding a string property
     * (0), a file property (3) and a text property (2) gives 3. A null container, or one with no
     * properties, gives 0.
     */
    public final static int getMaxExternalEditorsCount(IValidationContainer validationContainer) {
        if (validationContainer == null) {
            return 0;
        }

        int res = 0;
        // The instanceof test below checks the runtime type, while the lookup after it uses the
        // public type.
        for (IValidationProperty prop : validationContainer.getPropertyList()) {
            if (prop instanceof IValidationLinksProperty) {
                // validation links properties do not count for external editors
                continue;
            }

            // A property whose public type is not registered counts as 0.
            Integer v = EXTERNAL_EDITORS_COUNT.get(prop.getPublicType());
            if (v == null) {
                v = 0;
            }
            // res starts at 0, so the result is never negative.
            res = Math.max(res, v);
        }
        return res;
    }

    /**
     * Takes the property class directly instead of an instance. A null class or an unregistered
     * one gives 0.
     */
    public final static int getExternalEditorCount(Class<? extends IValidationProperty> prop) {
        if (prop == null) {
            return 0;
        }

        if (EXTERNAL_EDITORS_COUNT.get(prop) == null) {
            return 0;
        }
        return EXTERNAL_EDITORS_COUNT.get(prop);
    }

    /**
     * Package-visible, unlike most item classes here. It passes the attribute name, the label
     * text, the class-id expression and the include-derived flag. A null or differently cased
     * value such as "TRUE" counts as false.
     */
    static final class AttributeVRulePropertyItem extends AttributePropertyItem {

        public AttributeVRulePropertyItem(IValidationProperty prop, int externalEditorsCount) {
            super(prop.getStringValue(IAttributeProperty.AttributeName.class),
                    ComponentsViewers.LABEL_PROVIDER.getText(prop),
                    prop.getStringValue(IAttributeProperty.ClassIdExpr.class),
                    "true".equals(prop.getStringValue(IAttributeProperty.IncludeDerived.class)),
                    externalEditorsCount);
        }
    }

    /**
     * The literal arguments (null, null, true, false) are the same for every vrule attributes
     * property. Only the label, attribute name, class-id expression and the two flags come from
     * prop.
     */
    private static final class AttributesVRulePropertyItem extends AttributesPropertyItem {

        public AttributesVRulePropertyItem(IValidationProperty prop, int externalEditorsCount) {
            super(ComponentsViewers.LABEL_PROVIDER.getText(prop),
                    prop.getStringValue(IAttributesProperty.AttributeName.class),
                    null,
                    null,
                    "true".equals(prop.getStringValue(IAttributesProperty.IncludeDerived.class)),
                    true,
                    false,
                    prop.getStringValue(IAttributesProperty.ClassIdExpr.class),
                    "true".equals(prop.getStringValue(IAttributesProperty.EnabledImportExtraAttributes.class)),
                    externalEditorsCount);
        }
    }

    /**
     * Only the attribute name and label come from the property. It is registered with 0 external
     * editors.
     */
    private static final class BooleanVRulePropertyItem extends NewBooleanPropertyItem {

        public BooleanVRulePropertyItem(IValidationProperty prop, int externalEditorsCount) {
            super(prop.getStringValue(IBooleanProperty.AttributeName.class), ComponentsViewers.LABEL_PROVIDER.getText(prop),
                    externalEditorsCount);
        }
    }

    /**
     * Passes the attribute name, the label and the external editor count unchanged to the database
     * item.
     */
    private static final class DatabaseVRulePropertyItem extends DatabasePropertyItem {

        public DatabaseVRulePropertyItem(IValidationProperty prop, int externalEditorsCount) {
            super(prop.getStringValue(IDatabaseProperty.AttributeName.class), ComponentsViewers.LABEL_PROVIDER.getText(prop),
                    externalEditorsCount);
        }
    }

    /**
     * Include-derived and removable are read as "true" flags. The fifth argument is always false
     * for vrule properties.
     */
    private static final class EntityVRulePropertyItem extends DomainClassPropertyItem {

        public EntityVRulePropertyItem(IValidationProperty prop, int externalEditorsCount) {
            super(prop.getStringValue(IDomainClassProperty.AttributeName.class),
                    ComponentsViewers.LABEL_PROVIDER.getText(prop),
                    "true".equals(prop.getStringValue(IDomainClassProperty.IncludeDerived.class)),
                    "true".equals(prop.getStringValue(IDomainClassProperty.Removable.class)),
                    false,
                    externalEditorsCount);
        }
    }

    /**
     * Besides the name and label, passes the label shown for an empty inherited value, then fills
     * the choices from the property's enum items.
     */
    private static final class EnumVRulePropertyItem extends EnumPropertyItem {

        public EnumVRulePropertyItem(IValidationProperty prop, int externalEditorsCount) {
            super(prop.getStringValue(IEnumProperty.AttributeName.class),
                    ComponentsViewers.LABEL_PROVIDER.getText(prop),
                    prop.getStringValue(IEnumProperty.EmptyInheritedLabel.class),
                    externalEditorsCount);
            // Assumes the runtime object implements IEnumProperty. If it does not, the
            // ClassCastException reaches the catch in createPropertyItem, which logs it and
            // returns null.
            IEnumProperty enumProp = (IEnumProperty) prop;
            List<IEnumItem> enumItems = enumProp.getEnumItemList();
            int count = enumItems.size();
            // values and labels are parallel arrays. Index i of both comes from the same enum
            // item, in list order, so an empty list gives two empty arrays.
            String[] values = new String[count];
            String[] labels = new String[count];
            int i = 0;
            for (IEnumItem enumItem : enumItems) {
                values[i] = enumItem.getStringValue(IEnumItem.Value.class);
                labels[i] = ComponentsViewers.LABEL_PROVIDER.getText(enumItem);
                ++i;
            }
            setLabels(labels);
            setValues(values);
        }
    }

    /**
     * Passes only the attribute name, the label and the count.
     */
    private static final class CompanionVRulePropertyItem extends CompanionPropertyItem {

        public CompanionVRulePropertyItem(IValidationProperty prop, int externalEditorsCount) {
            super(prop.getStringValue(ICompanionProperty.AttributeName.class),
                    ComponentsViewers.LABEL_PROVIDER.getText(prop),
                    externalEditorsCount);
        }
    }

    /**
     * The attribute name and extension are passed as null to the superclass and set afterwards
     * from getInfo. The text-area item reuses the same getInfo to read a file property.
     */
    private static final class WorkspaceFileVRulePropertyItem extends WorkspaceFilePropertyItem {

        public WorkspaceFileVRulePropertyItem(IValidationProperty prop, int externalEditorsCount) {
            super(ComponentsViewers.LABEL_PROVIDER.getText(prop), null, null, externalEditorsCount);
            String[] info = getInfo(prop);
            setAttrName(info[0]);
            setExtension(info[1]);
        }

        /**
         * Returns a two-element array: [0] is the attribute name, left untrimmed and possibly
         * null, and [1] is the extension, never null. A null or empty extension becomes "", and "
         * xml " becomes "xml".
         */
        public final static String[] getInfo(IValidationProperty prop) {
            String attrName = prop.getStringValue(IFileProperty.AttributeName.class);
            String extension = StringUtils.defaultIfEmpty(prop.getStringValue(IFileProperty.Extension.class), "")
                    .trim();
            return new String[] { attrName, extension };
        }
    }

    /**
     * The third superclass argument is always false here.
     */
    private static final class FloatVRulePropertyItem extends FloatPropertyItem {

        public FloatVRulePropertyItem(IValidationProperty prop, int externalEditorsCount) {
            super(prop.getStringValue(IFloatProperty.AttributeName.class), ComponentsViewers.LABEL_PROVIDER.getText(prop),
                    false,
                    externalEditorsCount);
        }
    }

    /**
     * Same shape as the float item, with the same fixed false argument.
     */
    private static final class IntegerVRulePropertyItem extends IntegerPropertyItem {

        public IntegerVRulePropertyItem(IValidationProperty prop, int externalEditorsCount) {
            super(prop.getStringValue(IIntegerProperty.AttributeName.class),
                    ComponentsViewers.LABEL_PROVIDER.getText(prop),
                    false,
                    externalEditorsCount);
        }
    }

    /**
     * Passes the element name of the list entries and IVRuleSubElement as the element type handed
     * to the list item.
     */
    private static final class ListVRulePropertyItem extends ListPropertyItem {

        public ListVRulePropertyItem(IValidationProperty prop, int externalEditorsCount) {
            super(prop.getStringValue(IListProperty.AttributeName.class),
                    ComponentsViewers.LABEL_PROVIDER.getText(prop),
                    prop.getStringValue(IListProperty.ElementName.class),
                    IVRuleSubElement.class,
                    externalEditorsCount);
        }
    }

    /**
     * The elements expression comes from the property as a raw string and is passed on unchanged.
     */
    private static final class OrderingVRulePropertyItem extends OrderingPropertyItem {

        public OrderingVRulePropertyItem(IValidationProperty prop, int externalEditorsCount) {
            super(prop.getStringValue(IOrderingProperty.AttributeName.class),
                    ComponentsViewers.LABEL_PROVIDER.getText(prop),
                    prop.getStringValue(IOrderingProperty.ElementsExpr.class),
                    externalEditorsCount);
        }
    }

    /**
     * Argument order differs from most items: the source and target entity-id expressions come
     * before the label, and the removable flag comes after it.
     */
    private static final class AssociationRoleChainVRulePropertyItem extends AssociationRoleChainPropertyItem {

        public AssociationRoleChainVRulePropertyItem(IValidationProperty prop, int externalEditorsCount) {
            super(prop.getStringValue(IAssociationRoleChainProperty.AttributeName.class),
                    prop.getStringValue(IAssociationRoleChainProperty.SourceEntityIdExpr.class),
                    prop.getStringValue(IAssociationRoleChainProperty.TargetEntityIdExpr.class),
                    ComponentsViewers.LABEL_PROVIDER.getText(prop),
                    "true".equals(prop.getStringValue(IAssociationRoleChainProperty.Removable.class)),
                    externalEditorsCount);
        }
    }

    /**
     * Passes only the attribute name, the label and the count.
     */
    private static final class SelectionExpressionVRulePropertyItem extends SelectionExpressionPropertyItem {

        public SelectionExpressionVRulePropertyItem(IValidationProperty prop, int externalEditorsCount) {
            super(prop.getStringValue(ISelectionExpressionProperty.AttributeName.class),
                    ComponentsViewers.LABEL_PROVIDER.getText(prop),
                    externalEditorsCount);
        }
    }

    /**
     * The database-id expression sits between the attribute name and the label. The last
     * superclass argument is always true.
     */
    private static final class StoreProcedureVRulePropertyItem extends StoreProcedurePropertyItem {

        public StoreProcedureVRulePropertyItem(IValidationProperty prop, int externalEditorsCount) {
            super(prop.getStringValue(IStoredProcedureProperty.AttributeName.class),
                    prop.getStringValue(IStoredProcedureProperty.DatabaseIdExpr.class),
                    ComponentsViewers.LABEL_PROVIDER.getText(prop),
                    externalEditorsCount,
                    true);
        }
    }

    // 0 external editors for this
    static final class StringVRulePropertyItem extends ComboPropertyItem {

        /**
         * Proposal script source, never null: it is "" when the property has no script text.
         */
        private final String fProposalScript;

        public StringVRulePropertyItem(IValidationProperty prop, int externalEditorsCount) {
            super(prop.getStringValue(IStringProperty.AttributeName.class),
                    ComponentsViewers.LABEL_PROVIDER.getText(prop),
                    externalEditorsCount,
                    true);
            // The cast assumes the runtime object implements IStringProperty, in the same way the
            // enum item relies on IEnumProperty.
            fProposalScript = Strings.nullToEmpty(((IStringProperty) prop).getProposalsScriptText());
        }

        /**
         * Runs the proposal script again on every refresh, against the element being shown. A List
         * result becomes the combo's choices, while the text always shows the models' common
         * value.
         */
        @Override
        public void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, Object data) {
            // ctrl is the control created by ComboPropertyItem and is assumed to be a CCombo2.
            CCombo2 combo = (CCombo2) ctrl;
            combo.setEditable(true);
            List<?> values = null;
            // With no model, the script is not run and the combo gets no proposals.
            if (model != null) {
                try {
                    // Takes the script class for fProposalScript from GroovyHelper's registry,
                    // loaded through the helper's class loader.
                    Class<?> scriptClazz = GroovyHelper.REGISTRY.getGroovyScript(fProposalScript,
                            GroovyHelper.CLASS_LOADER, null).getScriptClass();
                    Binding binding = new Binding();
                    // The script sees the DOM element of the current model as the variable
                    // element. The cast assumes model is an MFElement.
                    binding.setVariable("element", ((MFElement) model).getDOMElement());
                    // A script call such as getById("x") reaches call(Object), which looks up "x"
                    // in the model being refreshed. A non-String argument fails the cast and the
                    // error surfaces from run.
                    Closure getByIdClosure = new Closure(scriptClazz) {
                        private static final long serialVersionUID = 1L;

                        @Override
                        public Object call(Object arg) {
                            return getById(model, (String) arg);
                        }
                    };
                    binding.setVariable("getById", getByIdClosure);
                    // A fresh script instance is created with this binding on every refresh, so
                    // variables set by one run do not carry over to the next.
                    Script scriptObject = InvokerHelper.createScript(scriptClazz, binding);
                    Object result = scriptObject.run();
                    // A result that is not a List, such as a single String or an array, is ignored
                    // and leaves values null.
                    if (result instanceof List<?>) {
                        values = (List<?>) result;
                    }
                } catch (Throwable t) {
                }
            }
            // If loading or running the script threw, the catch above left values null, so the
            // combo ends up with an empty item array and no proposals.
            String[] items = new String[0];
            if (values != null && !values.isEmpty()) {
                // Each element is shown by its string form. Null elements stay null.
                items = new String[values.size()];
                for (int i = 0; i < items.length; i++) {
                    Object value = values.get(i);
                    items[i] = value != null ? value.toString() : null;
                }
            }
            // items is never null here, so the arrow shows exactly when the script produced at
            // least one entry.
            combo.setArrowVisibility(items != null && items.length > 0);
            // A null common value is shown as an empty string.
            String commonValue = Strings.nullToEmpty(getCommonValue(models, model, data));
            setItems(items, commonValue, null, null);
            combo.setTextForeground(SystemColor.BLACK.get());
        }
    }

    // external editors count is 2
    private static final class TextAreaVRulePropertyItem extends TextAreaPropertyItem {
        /**
         * Set only when the content type is "script". Otherwise it stays null and
         * getScriptProposalProvider returns null.
         */
        private IScriptProposalProvider proposalProvider;

        public TextAreaVRulePropertyItem(IValidationProperty prop, int externalEditorsCount) {
            super(ComponentsViewers.LABEL_PROVIDER.getText(prop), prop.getStringValue(ITextProperty.ElementName.class),
                    prop.getStringValue(ITextProperty.ContentType.class),
                    "true".equals(prop.getStringValue(ITextProperty.CanMoveToFile.class)),
                    externalEditorsCount);
            // The content type is read a second time here, after the superclass has received it,
            // to decide whether script proposals apply.
            if ("script".equals(prop.getStringValue(ITextProperty.ContentType.class))) {
                proposalProvider = new ScriptProposalProvider(ScriptKind.of(
                        "rtx",
                        "vrule"));
            }
        }

        @Override
        public void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, Object data) {
            // The superclass refresh runs first, then the link's tooltip is set again from the
            // overridden getMoveToFileLinkToolTip.
            super.refresh(models, model, commonParent, data);
            ImageHyperlink moveToFileLink = getMoveToFileLink();
            if (moveToFileLink != null) {
                moveToFileLink.setToolTipText(getMoveToFileLinkToolTip());
            }
        }

        @Override
        protected String getMoveToFileLinkToolTip() {
            // The fixed "Move to File" text applies only when the enclosing container declares a
            // file property. Otherwise the superclass tooltip is used.
            IValidationProperty wsFileProp = retrieveWorkspaceFileProperty();
            if (wsFileProp != null) {
                return "Move to File";
            }
            return super.getMoveToFileLinkToolTip();
        }

        private final IValidationProperty retrieveWorkspaceFileProperty() {
            // elem is the element the item edits. Only ISubVRulesContainer elements can have a
            // validation container.
            if (!(elem instanceof ISubVRulesContainer)) {
                return null;
            }
            // checkNotNull throws NullPointerException when the root element's file has no
            // project, and nothing in this class catches it.
            IProject project = Preconditions.checkNotNull(MFPlugin.getDefault().getFile(elem.getRootElement())
                    .getProject());
            IValidationContainer holder = VRuleHelper.getValidationContainer((ISubVRulesContainer) elem, project);
            if (holder == null) {
                return null;
            }
            // Returns the first IFileProperty in the container's property order, or null if there
            // is none.
            return Iterables.find(
                    holder.getPropertyList(),
                    Predicates.instanceOf(IFileProperty.class),
                    null);
        }

        /**
         * Without a file property, the attribute name and extension reach the three-argument
         * overload as null.
         */
        protected void moveToFileLinkRun(MFPropertySection propSection) {
            IValidationProperty wsFileProp = retrieveWorkspaceFileProperty();
            String fileAttrName = null;
            String fileExtension = null;
            if (wsFileProp != null) {
                // Uses the same extraction as the file item, so the extension here is trimmed and
                // never null.
                String[] info = WorkspaceFileVRulePropertyItem.getInfo(wsFileProp);
                fileAttrName = info[0];
                fileExtension = info[1];
            }
            moveToFileLinkRun(propSection, fileAttrName, fileExtension);
        }

        /**
         * Text nodes created by this item use IUnitSubElement as their public type.
         */
        @Override
        protected Class<? extends IMFElement> getTextNodePublicType() {
            return IUnitSubElement.class;
        }

        protected IScriptProposalProvider getScriptProposalProvider() {
            return proposalProvider;
        }
    }

    /**
     * Package-visible. It passes the attribute name, the label and the count.
     */
    static final class XsdProviderVRulePropertyItem extends XsdProviderPropertyItem {

        public XsdProviderVRulePropertyItem(IValidationProperty prop, int externalEditorsCount) {
            super(prop.getStringValue(IXsdProviderProperty.AttributeName.class),
                    ComponentsViewers.LABEL_PROVIDER.getText(prop),
                    externalEditorsCount);
        }
    }

    /**
     * Besides the name and label, passes the expression that gives the XSD provider id.
     */
    static final class XsdTypeVRulePropertyItem extends XSDTypePropertyItem {

        public XsdTypeVRulePropertyItem(IValidationProperty prop, int externalEditorsCount) {
            super(prop.getStringValue(IXsdTypeProperty.AttributeName.class),
                    ComponentsViewers.LABEL_PROVIDER.getText(prop),
                    prop.getStringValue(IXsdTypeProperty.XsdProviderIdExpr.class),
                    externalEditorsCount);
            // Collects the object kinds whose include flag is exactly "true". For example,
            // IncludeElements "true" and IncludeSimpleTypes "true" give {ELEMENT, SIMPLE_TYPE}.
            Set<XsdObjectType> types = new HashSet<XsdObjectType>();
            if ("true".equals(prop.getStringValue(IXsdTypeProperty.IncludeElements.class))) {
                types.add(XsdObjectType.ELEMENT);
            }
            if ("true".equals(prop.getStringValue(IXsdTypeProperty.IncludeComplexTypes.class))) {
                types.add(XsdObjectType.COMPLEX_TYPE);
            }
            if ("true".equals(prop.getStringValue(IXsdTypeProperty.IncludeSimpleTypes.class))) {
                types.add(XsdObjectType.SIMPLE_TYPE);
            }
            // When no flag is "true", setFilter is not called and the item keeps its superclass
            // default.
            if (!types.isEmpty()) {
                setFilter(new XsdObjectTypeFilter(types));
            }
        }
    }

    /**
     * Registered with 2 external editors, but createPropertyItem returns null for this property
     * type before reaching this constructor.
     */
    private static final class ValidationLinksVRulePropertyItem extends ValidationLinksPropertyItem implements
            IPluginPropertyItemActivator {

        public ValidationLinksVRulePropertyItem(IValidationProperty prop, int externalEditorsCount) {
            // The property is not used; only the count reaches the superclass.
            super(externalEditorsCount);
        }

        @Override
        public final boolean canBeActivatedOn(MFPropertySection propertySection) {
            // Always false, whatever property section is passed.
            return false;
        }
    }
}
