/*
 * Builds and refreshes the property sheet for an attributes restriction condition: id, name,
 * attributes, predicate, ignore-case flag, boolean operator and value editors, all placed in one
 * grid composite. createControls must run before refresh, because refresh uses the item fields
 * that createControls assigns. The attributes picker finds its domain class through the
 * condition's parent data service restriction, and refresh enables it only when such a class
 * exists. The predicate code stored in @predicate controls both the ignore-case toggle and the
 * value field, and the value validator applies the same unary rule. In a non-editable project,
 * refresh locks every item except the id.
 */
package com.cyderex.ide.ui.properties;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.IPropertyValidator;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.NamePropertyItem;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.core.mobile.DataServiceRestrictions;
import com.cyderex.ide.core.operations.AttributesRestrictionConditionClipboardHandler;
import com.cyderex.ide.model.IAttributesRestrictionCondition;
import com.cyderex.ide.model.IDataServiceRestriction;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.ui.properties.items.AttributesPropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public final class AttributesRestrictionConditionPropertySection
    extends AbstractWebMLPropertySection {

  private IdPropertyItem idItem;

  private NamePropertyItem nameItem;

  private AttributesPropertyItem attributesPropertyItem;

  private ComboPropertyItem predicateItem;

  private NewBooleanPropertyItem ignoreCaseItem;

  private ComboPropertyItem booleanOperatorItem;

  private TextFieldPropertyItem valueItem;
  
  private ComboPropertyItem requiredItem;

  /**
   * {@inheritDoc}
   */
  @Override
  public void createControls(
      final Composite parent,
      final TabbedPropertySheetPage aTabbedPropertySheetPage) {
    super.createControls(parent, aTabbedPropertySheetPage);
    Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
    // The same external editor count of 1 is passed to every item in this section.
    int externalEditorsCount = 1;
    idItem = new IdPropertyItem(externalEditorsCount);
    idItem.createControls(gridComposite, this);
    nameItem = new NamePropertyItem(externalEditorsCount);
    nameItem.createControls(gridComposite, this);
    // The anonymous subclass turns off sorting buttons and resolves the domain class by following
    // condition, then parent data service restriction, then domain class. It returns null at the
    // first missing link, including a null element.
    attributesPropertyItem = new AttributesPropertyItem(
        AttributesRestrictionConditionClipboardHandler.ATTRIBUTES_PROPERTY.getLabel(),
        AttributesRestrictionConditionClipboardHandler.ATTRIBUTES_PROPERTY.getAttributeName(),
        null,
        null,
        true,
        true,
        false,
        null,
        true,
        externalEditorsCount) {
      @Override
      protected boolean supportSortingButtons() {
        return false;
      }

      @Override
      public IDomainClass getDomainClass(IMFElement element) {
        // The cast requires the element to be an attributes restriction condition; any other type
        // throws ClassCastException.
        IAttributesRestrictionCondition condition = (IAttributesRestrictionCondition) element;
        IDataServiceRestriction restriction = condition != null ? condition.getParentDataServiceRestriction() : null;
        IDomainClass dClass = restriction != null ? restriction.getDomainClass() : null;
        return dClass;
      }
    };
    attributesPropertyItem.createControls(gridComposite, this);
    predicateItem = new ComboPropertyItem(
        AttributesRestrictionConditionClipboardHandler.PREDICATE_PROPERTY,
        externalEditorsCount);
    predicateItem.createControls(gridComposite, this);
    // Only predicates flagged isUsedByAttributes are offered, in enum declaration order, because
    // values() is walked in order and the list keeps insertion order.
    List<DataServiceRestrictions.Predicate> predicates = Lists.newArrayList();
    for (DataServiceRestrictions.Predicate predicate : DataServiceRestrictions.Predicate.values()) {
      if (predicate.isUsedByAttributes()) {
        predicates.add(predicate);
      }
    }
    // The static fillItem helper from DataServiceRestrictionPropertySection is reused here to load
    // the filtered predicates and preselect the attributes-condition default.
    DataServiceRestrictionPropertySection.fillItem(
        predicateItem,
        predicates.toArray(new DataServiceRestrictions.Predicate[0]),
        DataServiceRestrictions.Predicate.getDefaultItemForAttributesRestrictionCondition());
    ignoreCaseItem = new NewBooleanPropertyItem(
        AttributesRestrictionConditionClipboardHandler.IGNORE_CASE_PROPERTY,
        externalEditorsCount);
    ignoreCaseItem.createControls(gridComposite, this);
    booleanOperatorItem = new ComboPropertyItem(
        AttributesRestrictionConditionClipboardHandler.BOOLEAN_OPERATOR_PROPERTY,
        externalEditorsCount);
    booleanOperatorItem.createControls(gridComposite, this);
    DataServiceRestrictionPropertySection.fillItem(
        booleanOperatorItem,
        DataServiceRestrictions.BooleanOperator.values(),
        DataServiceRestrictions.BooleanOperator.getDefaultItemForAttributesRestrictionCondition());
    valueItem = new TextFieldPropertyItem(
        AttributesRestrictionConditionClipboardHandler.VALUE_PROPERTY_GENERAL,
        false,
        externalEditorsCount);
    // A null or empty value is rejected only when the model's predicate code resolves to a
    // non-unary predicate. For example, a blank value with a unary predicate passes, and a blank
    // value with an unrecognised code also passes because predicateEnumItem is null.
    valueItem.setPropertyValidator(new IPropertyValidator() {
      @Override
      public String validate(List<IMFElement> models, IMFElement model, Object commonValue) {
        DataServiceRestrictions.Predicate predicateEnumItem = DataServiceRestrictions.Predicate
            .getItemByCode(model.valueOf("@predicate"));
        if ((Strings.isNullOrEmpty((String) commonValue))
            && (predicateEnumItem != null && !predicateEnumItem.isUnary())) {
          return "The value is required";
        }
        return null;
      }
    });
    valueItem.createControls(gridComposite, this);
  }

  /**
   * {@inheritDoc}
   */
  protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent,
      boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
    IAttributesRestrictionCondition condition = (IAttributesRestrictionCondition) model;
    IDataServiceRestriction restriction = condition != null ? condition.getParentDataServiceRestriction() : null;
    idItem.refresh(models, condition, commonParent, null);
    nameItem.refresh(models, condition, commonParent, null);
    attributesPropertyItem.refresh(models, condition, commonParent, null);
    // The same lookup chain as the anonymous getDomainClass decides this, so a condition with no
    // parent restriction, or a restriction with no domain class, leaves the attributes picker
    // disabled.
    attributesPropertyItem.setEnabled(attributesPropertyItem.getDomainClass(condition) != null);
    predicateItem.refresh(models, condition, commonParent, null);
    ignoreCaseItem.refresh(models, model, commonParent, null);
    // If getItemByCode returns null for this code, both ignore-case and value are disabled below.
    DataServiceRestrictions.Predicate predicateEnumItem = DataServiceRestrictions.Predicate
        .getItemByCode(model.valueOf("@predicate"));
    // Ignore case is enabled only for a known predicate that reports supportIgnoreCase.
    ignoreCaseItem.setEnabled(
        (predicateEnumItem != null) ?  predicateEnumItem.supportIgnoreCase() : false);
    booleanOperatorItem.refresh(models, condition, commonParent, null);
    valueItem.refresh(models, condition, commonParent, null);
    // The value field is enabled only for a known, non-unary predicate, which matches the
    // condition the validator uses to demand a value.
    valueItem.setEnabled((predicateEnumItem!=null)?  !predicateEnumItem.isUnary() : false);
    // The id item is left untouched. Text items are locked through setReadOnly, while the combo,
    // attributes and boolean items are locked through setEditable(false).
    if (!isEditableProject) {
      nameItem.setReadOnly(true);
      attributesPropertyItem.setEditable(false);
      predicateItem.setEditable(false);
      ignoreCaseItem.setEditable(false);
      booleanOperatorItem.setEditable(false);
      valueItem.setReadOnly(true);
    }
  }

}
