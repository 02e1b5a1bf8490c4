/*
 * Records, for each navigation flow that another rule turned into a data flow, the rnd id of the
 * replacing data flow, keyed by the old flow's "id" attribute. LinkSequenceElementsTransformation
 * reads the map back through getNewDataFlowRndId, so registration has to finish before link
 * sequences are rewritten.
 */
package com.cyderex.ide.model.transform.webml2ifml.rules;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.cyderex.ide.model.transform.webml2ifml.WebML2IFMLTransformerHelper;

import java.util.Map;

import org.dom4j.Element;

public final class LinkSequenceTransformationReport {
  private final Map<String, String> automaticId2newDataRndId = Maps.newHashMap();

  void register(Element masterFlow, Element newDataFlow) {
    final String automaticId = masterFlow.attributeValue("id");
    final String newRndId = WebML2IFMLTransformerHelper.getRndId(newDataFlow);
    Preconditions.checkState(!Strings.isNullOrEmpty(automaticId));
    Preconditions.checkState(!Strings.isNullOrEmpty(newRndId));
    // Keeps the map one-to-one: registering the same id twice, or reusing an rnd id, throws
    // IllegalStateException.
    Preconditions.checkState(!automaticId2newDataRndId.containsKey(automaticId));
    Preconditions.checkState(!automaticId2newDataRndId.containsValue(newRndId));
    automaticId2newDataRndId.put(automaticId, newRndId);
  }

  public String getNewDataFlowRndId(String automaticId) {
    // Returns null for an id that was never registered.
    return automaticId2newDataRndId.get(automaticId);
  }
}
