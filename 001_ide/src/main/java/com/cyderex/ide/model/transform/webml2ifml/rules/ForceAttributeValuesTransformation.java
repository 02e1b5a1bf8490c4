/*
 * Overwrites attributes of an element with the values the converter handler has recorded for it.
 * Each ForcingChangeInfo returned for the element sets the attribute named by its attributeQName
 * to its value. A null or empty collection leaves the element untouched.
 */
package com.cyderex.ide.model.transform.webml2ifml.rules;

import com.google.common.base.Preconditions;
import com.cyderex.commons.dom4j.transform.TransformationContext;
import com.cyderex.ide.model.transform.IdManager;
import com.cyderex.ide.model.transform.webml2ifml.AbstractWebML2IFMLProjectConverterHandler;
import com.cyderex.ide.model.transform.webml2ifml.AbstractWebML2IFMLProjectConverterHandler.ForcingChangeInfo;
import com.cyderex.ide.model.transform.webml2ifml.WebML2IFMLTransformerHelper;

import java.util.Collection;

import org.dom4j.Element;
import org.dom4j.Node;

final class ForceAttributeValuesTransformation extends AbstractNodeTransformation {

  /**
   * Required non-null; the only source of forced values.
   */
  private final AbstractWebML2IFMLProjectConverterHandler fConverterHandler;

  public ForceAttributeValuesTransformation(
      IdManager idManager,
      AbstractWebML2IFMLProjectConverterHandler converterHandler) {
    super(idManager);
    fConverterHandler = Preconditions
        .checkNotNull(converterHandler);
  }

  @Override
  public void doTransform(Node target, TransformationContext context) {
    Element element = (Element) target;
    Collection<ForcingChangeInfo> attributesToChange = fConverterHandler
        .getAttributesToForceByElement(element);
    if (attributesToChange == null || attributesToChange.isEmpty()) {
      return;
    }

    for (ForcingChangeInfo info : attributesToChange) {
      // With assertions enabled, checks that each change was recorded for this element's rnd id.
      assert info.getAttriubuteToChange().rndId
          .equals(WebML2IFMLTransformerHelper.getRndId(element));

      // A same-named attribute that already exists gets the forced value in place of its old one.
      element.addAttribute(info.getAttriubuteToChange().attributeQName,
          info.getValue());
    }
  }

}
