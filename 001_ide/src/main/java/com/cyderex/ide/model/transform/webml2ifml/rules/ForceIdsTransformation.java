/*
 * Assigns forced ids. For each element outside the "temp" prefix that has a forced id, the id
 * becomes the nearest ancestor's id, then '#', then the forced value, so ancestor "sv1" and value
 * "home" give "sv1#home". The changes map lives as long as the instance and is never cleared, so a
 * second element receiving the same id at any point throws.
 */
package com.cyderex.ide.model.transform.webml2ifml.rules;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.cyderex.commons.dom4j.transform.TransformationContext;
import com.cyderex.ide.model.transform.IdManager;
import com.cyderex.ide.model.transform.webml2ifml.AbstractWebML2IFMLProjectConverterHandler;
import com.cyderex.ide.model.transform.webml2ifml.AbstractWebML2IFMLProjectConverterHandler.ForcingChangeInfo;

import java.util.Map;

import org.dom4j.Element;
import org.dom4j.Node;

final class ForceIdsTransformation extends AbstractNodeTransformation {

  private final AbstractWebML2IFMLProjectConverterHandler fConverterHandler;
  /**
   * Every id assigned so far, mapped to the element that got it; used to detect duplicates.
   */
  private final Map<String, Element> changes = Maps.newHashMap();

  public ForceIdsTransformation(
      IdManager idManager,
      AbstractWebML2IFMLProjectConverterHandler converterHandler) {
    super(idManager);
    fConverterHandler = Preconditions
        .checkNotNull(converterHandler);
  }

  @Override
  public void doTransform(Node target, TransformationContext context) {
    Element element = (Element) target;
    // Elements with the "temp" namespace prefix never get a forced id.
    if ("temp".equals(element.getQName().getNamespacePrefix())) {
      return;
    }
    ForcingChangeInfo forceIdInfo = fConverterHandler
        .getForceIdsByElement(element);
    if (forceIdInfo == null) {
      return;
    }
    Element parent = element.getParent();
    String parentId = getParentId(parent);
    assert !Strings.isNullOrEmpty(parentId);
    String newId = new StringBuilder(parentId).append('#')
        .append(forceIdInfo.getValue()).toString();
    // A repeated id stops the transformation with a RuntimeException that shows the element
    // already holding that id.
    if (changes.containsKey(newId)) {
      Element e = changes.get(newId);
      throw new RuntimeException(new StringBuilder("Id '").append(newId)
          .append("' has been already added to element '").append(e.asXML())
          .append("'").toString());
    }
    element.addAttribute("id", newId);
    changes.put(newId, element);
  }

  /**
   * Walks up through the ancestors until one has a non-empty id. It returns "" after the top,
   * which the assertion in doTransform rejects.
   */
  private final static String getParentId(Element parent) {
    if (parent == null) {
      return "";
    }
    String id = parent.attributeValue("id");
    if (!Strings.isNullOrEmpty(id)) {
      return id;
    }
    return getParentId(parent.getParent());
  }
}
