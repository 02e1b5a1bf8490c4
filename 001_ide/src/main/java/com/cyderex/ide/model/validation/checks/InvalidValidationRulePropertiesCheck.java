/*
 * Checks the property values of validation rule elements and any nested sub-elements those rules
 * declare. For each rule, VRuleHelper returns a container that describes the rule's properties.
 * Each property is passed to a checker taken from a static map keyed by the property's public
 * type. Checkers are shared, stateless instances. They receive this check as the caller and use
 * its explorer, helper, project type and fix factory, and they report problems through its
 * createProblem. Property types that need no validation map to a no-op checker, while types absent
 * from the map are only logged.
 */
package com.cyderex.ide.model.validation.checks;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.validation.IFix;
import com.cyderex.ide.components.core.model.validation.IAssociationRoleChainProperty;
import com.cyderex.ide.components.core.model.validation.IAttributeProperty;
import com.cyderex.ide.components.core.model.validation.IAttributesProperty;
import com.cyderex.ide.components.core.model.validation.IBooleanProperty;
import com.cyderex.ide.components.core.model.validation.ICompanionProperty;
import com.cyderex.ide.components.core.model.validation.IDatabaseProperty;
import com.cyderex.ide.components.core.model.validation.IDomainClassProperty;
import com.cyderex.ide.components.core.model.validation.IEnumProperty;
import com.cyderex.ide.components.core.model.validation.IFileProperty;
import com.cyderex.ide.components.core.model.validation.IFloatProperty;
import com.cyderex.ide.components.core.model.validation.IIntegerProperty;
import com.cyderex.ide.components.core.model.validation.IListProperty;
import com.cyderex.ide.components.core.model.validation.IOrderingProperty;
import com.cyderex.ide.components.core.model.validation.ISelectionExpressionProperty;
import com.cyderex.ide.components.core.model.validation.IStoredProcedureProperty;
import com.cyderex.ide.components.core.model.validation.IStringProperty;
import com.cyderex.ide.components.core.model.validation.ISubElement;
import com.cyderex.ide.components.core.model.validation.ITextProperty;
import com.cyderex.ide.components.core.model.validation.IValidationContainer;
import com.cyderex.ide.components.core.model.validation.IValidationLinksProperty;
import com.cyderex.ide.components.core.model.validation.IValidationProperty;
import com.cyderex.ide.components.core.model.validation.IXsdProviderProperty;
import com.cyderex.ide.components.core.model.validation.IXsdTypeProperty;
import com.cyderex.ide.core.VRuleHelper;
import com.cyderex.ide.model.validation.AbstractIfmlCheck;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.mf.core.IModelProperty;
import com.cyderex.model.ProjectType;
import com.cyderex.model.elements.DomainClassElements;
import com.cyderex.model.elements.MElements;
import com.cyderex.model.elements.ValidationRuleElements;
import com.cyderex.model.mobile.elements.ScreenElements;
import com.cyderex.model.web.elements.PageElements;

import java.util.Collections;
import java.util.Map;

import org.dom4j.Element;
import org.eclipse.core.resources.IProject;

public final class InvalidValidationRulePropertiesCheck extends AbstractIfmlCheck {

  /**
   * Built once in the static block and then made read-only. Lookup uses the exact class returned
   * by getPublicType, so a type not listed here, even a subtype of a listed one, finds no checker
   * and is logged as an error by checkComponent.
   */
  private static final Map<Class<? extends IValidationProperty>, PropertyCheck> PROPERTY_CHECKS;

  static {
    Map<Class<? extends IValidationProperty>, PropertyCheck> map = Maps.newHashMap();
    map.put(IAttributeProperty.class, new AttributePropertyCheck());
    map.put(IDomainClassProperty.class, new DomainClassPropertyCheck());
    map.put(ICompanionProperty.class, new CompanionPropertyCheck());
    map.put(IIntegerProperty.class, new IIntegerPropertyCheck());
    map.put(IBooleanProperty.class, new IBooleanPropertyCheck());
    // These types are registered with the no-op checker so that checkComponent treats them as
    // known and does not log them as missing, even though their values are never inspected.
    map.put(IStringProperty.class, new EmptyPropertyCheck());
    map.put(IValidationLinksProperty.class, new EmptyPropertyCheck());
    map.put(IEnumProperty.class, new EmptyPropertyCheck());
    map.put(IListProperty.class, new EmptyPropertyCheck());
    map.put(IDatabaseProperty.class, new EmptyPropertyCheck());
    map.put(IFileProperty.class, new EmptyPropertyCheck());
    map.put(IFloatProperty.class, new FloatPropertyCheck());
    map.put(IOrderingProperty.class, new EmptyPropertyCheck());
    map.put(IAssociationRoleChainProperty.class, new EmptyPropertyCheck());
    map.put(ISelectionExpressionProperty.class, new EmptyPropertyCheck());
    map.put(IStoredProcedureProperty.class, new EmptyPropertyCheck());
    map.put(ITextProperty.class, new EmptyPropertyCheck());
    map.put(IXsdProviderProperty.class, new IXsdProviderPropertyCheck());
    map.put(IXsdTypeProperty.class, new EmptyPropertyCheck());
    PROPERTY_CHECKS = Collections.unmodifiableMap(map);
  }

  /**
   * Returns true only for elements that ValidationRuleElements recognizes as validation rules.
   */
  public boolean filterXMLElement(Element root) {
    return ValidationRuleElements.is(root);
  }

  @Override
  protected void doCheck(Element component) {
    checkComponent(component);
  }

  /**
   * Runs the property checkers for one element and then recurses. For each sub-element kind listed
   * by the container, every child of the element with that name is checked the same way, against
   * the container resolved for that child.
   */
  private void checkComponent(Element component) {
    // The project is found by the name of projectDir. If it is closed or missing, neither this
    // element nor its sub-elements are checked.
    IProject project =
        Workspaces.getRoot().getProject(projectDir.getName());
    if (!project.isAccessible()) {
      return;
    }

    // The path is recomputed for each element, so nested sub-elements resolve their own container
    // instead of reusing the parent's. A null container skips both the property checks and the
    // recursion.
    String path = VRuleHelper.getSubVRulePath(component);
    IValidationContainer validationContainer =
        VRuleHelper.getValidationContainer(path, project, null);
    if (validationContainer != null) {
      for (IValidationProperty property : validationContainer.getPropertyList()) {
        PropertyCheck checker = PROPERTY_CHECKS.get(property.getPublicType());
        if (checker == null) {
          // The message embeds the property's own string form, not its type, and the loop
          // continues with the next property.
          Logs.logError("Missing property checker for type " + property);
        } else {
          checker.check(component, property, this);
        }
      }
    }
    
    if (validationContainer != null) {
      for (ISubElement subSubElement : validationContainer.getSubElementList()) {
        for (Element subComponent : Elements.elements(component, subSubElement.getElementName())) {
          checkComponent(subComponent);
        }
      }
    }
  }
  
  private static abstract class PropertyCheck {
    public abstract void check(Element element,
                               IValidationProperty property,
                               InvalidValidationRulePropertiesCheck caller);
  }
  
  /**
   * Checks an attribute reference whose class id comes from evaluating an expression against the
   * rule element. It returns silently when the class id is empty or the class is not found. The
   * first failing test reports a problem and returns, so at most one problem is added per call.
   */
  private static final class AttributePropertyCheck extends PropertyCheck {
    @Override
    public void check(Element component,
                      IValidationProperty property,
                      InvalidValidationRulePropertiesCheck caller) {
      // The property names an expression rather than an attribute. valueOf evaluates it against
      // the component and yields a string, which is empty when nothing matches.
      String dClassId = component.valueOf(property.getStringValue(IAttributesProperty.ClassIdExpr.class));
      String valRuleName = MElements.getName(component);
      Optional<Element> dClass;

      if (Strings.isNullOrEmpty(dClassId)) {
        return;
      }

      dClass = caller.explorer.getByIdOptional(dClassId);

      if (!dClass.isPresent()) {
        return;
      }

      // The property names the attribute of the rule element that holds the attribute id.
      String attrId = component.attributeValue(property.getStringValue(IAttributesProperty.AttributeName.class));
      if (Strings.isNullOrEmpty(attrId)) {
        return;
      }

      if(!caller.helper.isAttributeExpressionValid(dClassId, attrId)) {
        caller
            .createProblem(StructureProblem.VALUE_INVALID,
                "Invalid attribute '%s' specified for the validation rule '%s'",
                attrId,
                valRuleName, MElements.getName(component))
            .add();

        return;
      }

      // Derived classes are accepted only when IncludeDerived is exactly "true". Any other value,
      // including null or "TRUE", makes a derived class a REFERENCE_ILLEGAL problem.
      if (!"true".equals(property.getStringValue(IAttributesProperty.IncludeDerived.class))
          && DomainClassElements.isDerived(dClass.get())) {
        caller
            .createProblem(StructureProblem.REFERENCE_ILLEGAL,
                "Invalid derived class '%s' specified for the validation rule '%s'",
                DomainClassElements.getName(dClass.get()),
                valRuleName)
            .add();
        return;
      }
    }
  }

  /**
   * Checks a domain class reference read directly from an attribute of the rule element. Unlike
   * the attribute check, a class id that resolves to nothing is reported as REFERENCE_INVALID
   * rather than ignored. Derivation is tested through the explorer's data mapping, and the
   * include-derived flag is read using the IAttributesProperty key.
   */
  private static final class DomainClassPropertyCheck extends PropertyCheck {
    @Override
    public void check(Element component,
                      IValidationProperty property,
                      InvalidValidationRulePropertiesCheck caller) {
      String valRuleName = MElements.getName(component);
      String dClassId =
          component.attributeValue(property.getStringValue(IDomainClassProperty.AttributeName.class));
      if (Strings.isNullOrEmpty(dClassId)) {
        return;
      }

      Optional<Element> dClassOpt =
          caller.explorer.getByIdOptional(dClassId);
      if (!dClassOpt.isPresent()) {
        caller.createProblem(
            StructureProblem.REFERENCE_INVALID,
            "The class '%s' for the validation rule '%s' is invalid.",
            dClassId,
            MElements.getName(component)).add();
        return;
      }

      if (!"true".equals(property.getStringValue(IAttributesProperty.IncludeDerived.class))
          && caller.explorer.dataMapping().isDerived(dClassOpt.get())) {
        caller
            .createProblem(
                StructureProblem.REFERENCE_ILLEGAL,
                "Invalid derived class '%s' specified for the validation rule '%s'.",
                dClassId,
                valRuleName)
            .add();
        return;
      }
    }
  }

  /**
   * Checks a companion reference. Its form depends on whether the rule lies inside a domain class,
   * and for web or mobile projects it also checks that the referenced field shares the rule's page
   * or screen.
   */
  private static final class CompanionPropertyCheck extends PropertyCheck {
    @Override
    public void check(Element component,
                      IValidationProperty property,
                      InvalidValidationRulePropertiesCheck caller) {
      String valRuleName = MElements.getName(component);
      String companionId =
          component.attributeValue(property.getStringValue(ICompanionProperty.AttributeName.class));
      if (Strings.isNullOrEmpty(companionId)) {
        return;
      }

      boolean isInDomainModel = false;
      Element e = component;
      // The walk starts at the component itself and climbs through getParent until the root, whose
      // parent is null.
      while (e != null) {
        if (DomainClassElements.is(e)) {
          isInDomainModel = true;
          break;
        }
        e = e.getParent();
      }
      if (isInDomainModel) {
        for (String idRef :
            Splitter.on('.').omitEmptyStrings().split(companionId)) {
          if (!caller.explorer.getByIdOptional(idRef).isPresent()) {
            caller
                .createProblem(
                    StructureProblem.REFERENCE_INVALID,
                    "The attribute '%s' for the validation rule '%s' is invalid",
                    companionId,
                    valRuleName)
                .add();
          }
        }
        return;
      }

      // Outside a domain class, the whole value is treated as a single element id.
      Optional<Element> companion =
          caller.explorer.getByIdOptional(companionId);
      if (!companion.isPresent()) {
        caller.createProblem(
            StructureProblem.REFERENCE_INVALID,
            "The field '%s' for the validation rule '%s' is invalid",
            companionId,
            valRuleName).add();
      }  else if (caller.projectType.equals(ProjectType.WEBPROJECT)) {
        Optional<Element> sourceTopLevelPage =
            caller.explorer.asOldWeb().webModel().getClosestTopGenericPage(component);
        Optional<Element> targetTopLevelPage =
            caller.explorer.asOldWeb().webModel().getClosestTopGenericPage(companion.get());
        // The Optionals are compared by equals, which compares the contained elements. No problem
        // is added if either side has no closest page or is not a Page element.
        if (sourceTopLevelPage.isPresent()
            && targetTopLevelPage.isPresent()
            && PageElements.is(sourceTopLevelPage.get())
            && PageElements.is(targetTopLevelPage.get())
            && !sourceTopLevelPage.equals(targetTopLevelPage)) {
          caller.createProblem(
              StructureProblem.REFERENCE_ILLEGAL,
              "The field '%s' referenced by the validation rule '%s' belongs to a different page",
              MElements.getName(companion.get()),
              valRuleName).add();
        }
      }  else if (caller.projectType.equals(ProjectType.MOBILE)) {
        Optional<Element> sourceTopLevelScreen =
            caller.explorer.asMobile().mobileModel().getClosestScreen(component);
        Optional<Element> targetTopLevelScreen =
            caller.explorer.asMobile().mobileModel().getClosestScreen(companion.get());
        // This follows the same rule as the web branch, using the closest screen. Other project
        // types get only the existence test above.
        if (sourceTopLevelScreen.isPresent()
            && targetTopLevelScreen.isPresent()
            && ScreenElements.is(sourceTopLevelScreen.get())
            && ScreenElements.is(targetTopLevelScreen.get())
            && !sourceTopLevelScreen.equals(targetTopLevelScreen)) {
          caller.createProblem(
              StructureProblem.REFERENCE_ILLEGAL,
              "The field '%s' referenced by the validation rule '%s' belongs to a different page",
              MElements.getName(companion.get()),
              valRuleName).add();
        }
      }
    }
  }

  /**
   * Requires the value to parse as a Java int that is at least 1. For example, "0" and "-3" are
   * reported as not positive, while "abc" and "2147483648" fail to parse and are reported as not
   * an integer. The label is computed before the empty-value test, so getLabel's state check
   * applies even when the attribute is absent.
   */
  private static final class IIntegerPropertyCheck extends PropertyCheck {
    @Override
    public void check(Element component,
                      IValidationProperty property,
                      InvalidValidationRulePropertiesCheck caller) {
      String valRuleName = MElements.getName(component);
      String value =
          component.attributeValue(property.getStringValue(IIntegerProperty.AttributeName.class));
      String label = getLabel(
          component,
          property,
          IIntegerProperty.Label.class,
          IIntegerProperty.AttributeName.class);
      if (Strings.isNullOrEmpty(value)) {
        return;
      }

      int number;
      try {
        number = Integer.parseInt(value);
        if (number < 1) {
          caller
              .createProblem(
                  StructureProblem.VALUE_INVALID,
                  "The value '%s' for the integer attribute '%s' of the validation rule '%s' is not a positive integer.",
                  value,
                  label,
                  valRuleName)
              .addTo(component);
        }

      } catch (NumberFormatException e) {
        caller
            .createProblem(
                StructureProblem.VALUE_INVALID,
                "The value '%s' for the integer attribute '%s' of the validation rule '%s' is not an integer value.",
                value,
                label,
                valRuleName)
            .addTo(component);
      }
    }
  }

  /**
   * Only the exact lowercase strings "true" and "false" pass, so "True" or "1" is reported. An
   * absent or empty attribute is skipped.
   */
  private static final class IBooleanPropertyCheck extends PropertyCheck {
    @Override
    public void check(Element component,
                      IValidationProperty property,
                      InvalidValidationRulePropertiesCheck caller) {
      String valRuleName = MElements.getName(component);
      String value =
          component.attributeValue(property.getStringValue(IBooleanProperty.AttributeName.class));
      String label = getLabel(
          component,
          property,
          IBooleanProperty.Label.class,
          IBooleanProperty.AttributeName.class);
      if (Strings.isNullOrEmpty(value)) {
        return;
      }
      
      if (!"true".equals(value) && !"false".equals(value)) {
        caller.createProblem(
            StructureProblem.VALUE_INVALID,
            "The value '%s' for the boolean attribute %s of the validation rule %s is not a boolean value",
            value,
            label,
            valRuleName)
            .addTo(component);
      }
    }
  }

  /**
   * Reports a provider id that resolves to no element and offers a fix. providerId is the name of
   * the attribute holding the reference, and xsdProvider is the id stored in it.
   */
  private static final class IXsdProviderPropertyCheck extends PropertyCheck {

    @Override
    public void check(Element component,
                      IValidationProperty property,
                      InvalidValidationRulePropertiesCheck caller) {
      String valRuleName = MElements.getName(component);
      String providerId =
          property.getStringValue(IXsdProviderProperty.AttributeName.class);
      String xsdProvider = component.attributeValue(providerId);
      if (Strings.isNullOrEmpty(xsdProvider)) {
        return;
      }
      
      if (!caller.explorer.getByIdOptional(xsdProvider).isPresent()) {
        // The attached fix removes the checked provider attribute from the component.
        IFix<?> fix =
            caller.fixFactory.removeAttribute(
                "Remove the invalid reference " + xsdProvider,
                providerId);
        caller
            .createProblem(
                StructureProblem.REFERENCE_INVALID,
                "The XSD provider '%s' for the validation rule %s is invalid.",
                xsdProvider,
                valRuleName)
            .withFix(fix)
            .addTo(component);
        return;
      }
    }
  }

  /**
   * Accepts anything Float.parseFloat accepts. This includes "1e3", "NaN", "Infinity", a trailing
   * type suffix as in "1.5f", and surrounding whitespace.
   */
  private static final class FloatPropertyCheck extends PropertyCheck {
    @Override
    public void check(Element component,
                      IValidationProperty property,
                      InvalidValidationRulePropertiesCheck caller) {
      String valRuleName = MElements.getName(component);
      String floatValue =
          component.attributeValue(property.getStringValue(IFloatProperty.AttributeName.class));
      String floatLabel =
          getLabel(
              component,
              property,
              IFloatProperty.Label.class,
              IFloatProperty.AttributeName.class);
      if (Strings.isNullOrEmpty(floatValue)) {
        return;
      }
      
      try {
        Float.parseFloat(floatValue);
      } catch (NumberFormatException e) {
        caller.createProblem(
            StructureProblem.VALUE_INVALID,
            "The value '%s' for the float attribute %s of the component %s isn't a float value.",
            floatValue,
            floatLabel,
            valRuleName)
            .addTo(component);
      }
    }
  }
  
  private static final class EmptyPropertyCheck extends PropertyCheck {
    @Override
    public void check(Element component, IValidationProperty property, InvalidValidationRulePropertiesCheck caller) {
      
    }
  }

  /**
   * Builds the label used in problem messages. The label property's value is preferred. If it is
   * empty, the label is derived from the attribute name by turning its camel case into a
   * capitalized phrase. If both are empty, checkState throws IllegalStateException, which ends the
   * current checker.
   */
  private static String getLabel(Element element,
                                 IValidationProperty property,
                                 Class<? extends IModelProperty> labelProp,
                                 Class<? extends IModelProperty> attrProp) {
    String labelAttrName = null;
    if (labelProp != null) {
      labelAttrName = property.getStringValue(labelProp);
    }
    if (Strings.isNullOrEmpty(labelAttrName) && attrProp != null) {
      labelAttrName =
          Strings2.capitalize(Strings2.camelCaseToPhrase(property.getStringValue(attrProp)));
    }
    Preconditions.checkState(!Strings.isNullOrEmpty(labelAttrName));
    return labelAttrName;
  }
}
