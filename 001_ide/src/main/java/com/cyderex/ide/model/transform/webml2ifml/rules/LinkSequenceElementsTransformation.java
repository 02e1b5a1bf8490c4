/*
 * Rewrites the space-separated "links" attribute of a link-sequence element so that it matches
 * flows that other rules have already changed. Each token is looked up as an element id. A token
 * is dropped when its flow points at a SetContextEvent. A navigation flow that the shared
 * LinkSequenceTransformationReport records as converted is replaced by the id of its new data
 * flow, which is found through its rnd id. The ElementsByRndIdFinder is built on the first call
 * and reused afterwards, so every call on one instance must use the same document, and the
 * attribute is written back only if some token changed.
 */
package com.cyderex.ide.model.transform.webml2ifml.rules;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.dom4j.Elements2;
import com.cyderex.commons.dom4j.transform.TransformationContext;
import com.cyderex.ide.model.transform.IdManager;
import com.cyderex.ide.model.transform.webml2ifml.WebML2IFMLTransformerHelper;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.PreTransformer;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

final class LinkSequenceElementsTransformation extends AbstractNodeTransformation {
  private final LinkSequenceTransformationReport report;

  public LinkSequenceElementsTransformation(IdManager idManager, LinkSequenceTransformationReport report) {
    super(idManager);
    this.report = report;
  }

  @Override
  public void doTransform(Node target, TransformationContext context) {
    final Element linkSq = (Element) target;
    final Document document = linkSq.getDocument();

    // The finder indexes the document it was built from, so its answers are only valid while every
    // later target belongs to that same document.
    if (fElementsByRndIdFinder == null) {
      fElementsByRndIdFinder = new ElementsByRndIdFinder(document);
    } else {
      // document must NOT change during the transformation
      assert fElementsByRndIdFinder.getDocument() == document;
    }

    boolean changed = false;
    final List<String> newTokens = Lists.newArrayList();

    // Tokens keep their order, and a token with no matching element is copied through unchanged.
    for (String token : Elements2.attributeTokens(linkSq, "links")) {
      final Optional<Element> opt = getElementById(document, token);
      if (opt.isPresent()) {
        final Element element = opt.get();
        final Optional<Element> optTgx = getElementById(document, element.attributeValue("to"));
        // Skipping the add removes the token, so "a b c" whose flow b targets a SetContextEvent
        // becomes "a c".
        if (optTgx.isPresent() && "SetContextEvent".equals(optTgx.get().getQualifiedName())) {
          // the target node is a 'SetContextEvent': we discard it
          if ("".equals("xxx")) {
            System.out.println("See " + OnLoadPatternTransformation.class);
          }
          changed = true;
          continue;
        }
        if (PreTransformer.FlowType.NAVIGATION_FLOW == PreTransformer.FlowType.getByQualifiedName(element.getQualifiedName())) {
          final String oldId = WebML2IFMLTransformerHelper.getOldId(element);
          // The report is keyed by the flow's old id. A null or empty answer means the flow was
          // not converted and its token stays as it is.
          final String newDataFlowRndId = report.getNewDataFlowRndId(oldId);
          if (!Strings.isNullOrEmpty(newDataFlowRndId)) {
            changed = true;
            // this navigation flow changed its type -> so we need to update link sequence's "links" attribute
            final Element newDataFlow = fElementsByRndIdFinder.getElementByRndId(newDataFlowRndId);
            // The token becomes the current "id" attribute of the replacing data flow, not its rnd
            // id.
            token = newDataFlow.attributeValue("id");
          }
        }
      }
      newTokens.add(token);
    }

    if (changed) {
      // In dom4j, addAttribute on an existing attribute replaces its value. Tokens are rejoined
      // with single spaces.
      linkSq.addAttribute("links", Joiner.on(' ').join(newTokens));
    }
  }

  private ElementsByRndIdFinder fElementsByRndIdFinder = null;
}
