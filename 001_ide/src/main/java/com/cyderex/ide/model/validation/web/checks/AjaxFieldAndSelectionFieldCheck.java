/*
 * Validates the AJAX references of Field and SelectionField elements. Three independent switches,
 * for events, autocompletion and upload, each require a reference attribute. An empty reference is
 * reported without a fix, and an id the explorer cannot find is reported with a fix that removes
 * the attribute. All problems are REFERENCE_MISSING and open the AJAX property tab.
 */
package com.cyderex.ide.model.validation.web.checks;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.cyderex.commons.mf.ui.validation.IFix;
import com.cyderex.ide.model.WebMLPropertyGroup;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.ide.model.validation.web.AbstractWebCheck;
import com.cyderex.model.elements.GenericFieldElements;

import org.dom4j.Element;
import org.dom4j.QName;

public class AjaxFieldAndSelectionFieldCheck extends AbstractWebCheck {
  static final ImmutableSet<QName> QNAMES = ImmutableSet.of(
      QName.get("Field"), QName.get("SelectionField")
  );

  public AjaxFieldAndSelectionFieldCheck() {
    super(QNAMES);
  }

  @Override
  protected void doCheck(Element fieldOrSelField) {
    // Only the exact string "true" turns a feature on; a missing attribute, "TRUE" or "yes" leave
    // it off. The three flags are read independently, so one element can raise several problems.
    boolean isAjaxEnabled = "true".equals(fieldOrSelField.attributeValue("ajaxEventEnabled"));
    boolean isAjaxAutocompleteEnabled = "true".equals(fieldOrSelField.attributeValue("ajaxAutocompleteEnabled"));
    boolean isAjaxUploadEnabled = "true".equals(fieldOrSelField.attributeValue("ajaxUploadEnabled"));

    if (isAjaxEnabled) {
    	
      String ajaxEventEvent = fieldOrSelField.attributeValue("ajaxEventEvent");
      if (Strings.isNullOrEmpty(ajaxEventEvent)) {
        // There is nothing to remove when the attribute is empty, so this problem has no fix;
        // getName() supplies the element's tag, Field or SelectionField, for the message.
        createProblem(
            StructureProblem.REFERENCE_MISSING,
            "The AJAX event event is unspecified for the %s %s",
            fieldOrSelField.getName(),
            GenericFieldElements.getName(fieldOrSelField)
        ).propertyTabId(WebMLPropertyGroup.AJAX.getId())
        .add();
      } else if (! explorer.getByIdOptional(ajaxEventEvent).isPresent()) {
        // The fix removes only the attribute and leaves ajaxEventEnabled true, so the next
        // validation reports the unspecified-event problem instead.
        IFix<?> fix = fixFactory.removeAttribute(
            "Remove the invalid event " + ajaxEventEvent,
            "ajaxEventEvent"
        );
        createProblem(
            StructureProblem.REFERENCE_MISSING,
            "Invalid AJAX event event %s specified for the %s %s.",
            ajaxEventEvent, fieldOrSelField.getName(), GenericFieldElements.getName(fieldOrSelField)
        ).propertyTabId(WebMLPropertyGroup.AJAX.getId())
         .withFix(fix)
        .add();
      }
    }

    // Autocompletion checks two attributes: the event is required, while the depending reference
    // is optional.
    if (isAjaxAutocompleteEnabled) {
      String ajaxAutocompleteEvent = fieldOrSelField.attributeValue("ajaxAutocompleteEvent");
      if (Strings.isNullOrEmpty(ajaxAutocompleteEvent)) {
        createProblem(
            StructureProblem.REFERENCE_MISSING,
            "The AJAX autocompletion event is unspecified for the %s %s.",
            fieldOrSelField.getName(), GenericFieldElements.getName(fieldOrSelField)
        ).propertyTabId(WebMLPropertyGroup.AJAX.getId())
        .add();
      } else if (! explorer.getByIdOptional(ajaxAutocompleteEvent).isPresent()) {
        IFix<?> fix = fixFactory.removeAttribute(
            "Remove the invalid link " + ajaxAutocompleteEvent,
            "ajaxAutocompleteEvent"
        );
        createProblem(
            StructureProblem.REFERENCE_MISSING,
            "Invalid AJAX autocompletion event %s specified for the %s %s.",
            ajaxAutocompleteEvent, fieldOrSelField.getName(), GenericFieldElements.getName(fieldOrSelField)
        ).propertyTabId(WebMLPropertyGroup.AJAX.getId())
        .withFix(fix)
        .add();
      }

      // This is checked apart from the event, so one element can get both autocompletion problems
      // at once, e.g. an empty event plus an unknown depending id.
      String ajaxAutocompleteDepending = fieldOrSelField.attributeValue("ajaxAutocompleteDepending");
      if (! Strings.isNullOrEmpty(ajaxAutocompleteDepending) &&
          ! explorer.getByIdOptional(ajaxAutocompleteDepending).isPresent()) {
        // Once removed, the optional reference no longer triggers any problem.
        IFix<?> fix = fixFactory.removeAttribute(
            "Remove the invalid field " + ajaxAutocompleteDepending,
            "ajaxAutocompleteDepending"
        );
        createProblem(
            StructureProblem.REFERENCE_MISSING,
            "Invalid AJAX autocompletion referenced flow %s specified for the %s %s.",
            ajaxAutocompleteDepending, fieldOrSelField.getName(), GenericFieldElements.getName(fieldOrSelField)
        ).propertyTabId(WebMLPropertyGroup.AJAX.getId())
        .withFix(fix)
        .add();
      }
    }

    // Same required-reference pattern as the event, applied to the upload page id.
    if (isAjaxUploadEnabled) {
      String ajaxUploadPage = fieldOrSelField.attributeValue("ajaxUploadPage");
      if (Strings.isNullOrEmpty(ajaxUploadPage)) {
        createProblem(
            StructureProblem.REFERENCE_MISSING,
            "The AJAX upload page is unspecified for the %s %s",
            fieldOrSelField.getName(), GenericFieldElements.getName(fieldOrSelField)
        ).propertyTabId(WebMLPropertyGroup.AJAX.getId())
        .add();
      } else if (! explorer.getByIdOptional(ajaxUploadPage).isPresent()) {
        IFix<?> fix = fixFactory.removeAttribute(
            "Remove the invalid upload page " + ajaxUploadPage,
            "ajaxUploadPage"
        );
        createProblem(
            StructureProblem.REFERENCE_MISSING,
            "Invalid AJAX upload page %s specified for the %s %s.",
            ajaxUploadPage, fieldOrSelField.getName(), GenericFieldElements.getName(fieldOrSelField)
        ).propertyTabId(WebMLPropertyGroup.AJAX.getId())
        .withFix(fix)
        .add();
      }
    }
  }
}
