/*
 * Moves the "validate" setting off flows and onto the places the target model reads it from.
 * collect walks the web model once, outside layout subtrees, and gathers ViewComponents containers
 * and all navigation and data flows, split by whether validate is "true". For each form-based view
 * component inside a page, each of its non-validating data flows that leads into an event, action
 * or input port is traced backwards to validating navigation flows of the same page. Each such
 * pair adds a VRValidationLink "skip" entry under the data flow's parent. Validating navigation
 * flows then move the flag onto their enclosing event, every collected flow loses its validate
 * attribute, and the VRValidationLink children of each touched element are merged to one per link
 * id.
 */
package com.cyderex.ide.model.transform.webml2ifml.rules;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.dom4j.transform.TransformationContext;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.transform.IdManager;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.PreTransformer;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.IPluginPropertyHolder;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

final class MoveFlowValidatePropertyTransformation extends AbstractNodeTransformation {
  private static final boolean SKIP_AS_DEFAULT = true;

  public MoveFlowValidatePropertyTransformation(IdManager idManager) {
    super(idManager);
  }

  /*
   * To avoid duplication of VRValidationLink nodes in unit skip list.
   */
  private static void compactVRValidationLinkNodes(Element source) {
    final Map<String, Boolean> validateFlagByFlowId = Maps.newHashMap();
    for (Element node : Lists.newArrayList(Elements.elements(source, "VRValidationLink"))) {
      final String linkId = node.attributeValue("linkId");
      final boolean validateFlag = "validate".equals(node.attributeValue("action"));
      Boolean previousFlag = validateFlagByFlowId.get(linkId);
      // A missing entry takes the current flag. A stored false is raised to true by a validate
      // entry, and a stored true is never lowered.
      if (previousFlag == null || (validateFlag && Boolean.FALSE.equals(previousFlag))) {
        previousFlag = validateFlag;
      }
      assert previousFlag != null;
      validateFlagByFlowId.put(linkId, previousFlag);
      node.detach();
    }
    // With no VRValidationLink children, nothing is re-added.
    if (validateFlagByFlowId.isEmpty()) {
      return;
    }
    for (Map.Entry<String, Boolean> entry : validateFlagByFlowId.entrySet()) {
      final Element node = source.addElement("VRValidationLink");
      node.addAttribute("linkId", entry.getKey());
      node.addAttribute("action", entry.getValue().booleanValue() ? "validate" : "skip");
    }
  }

  @Override
  public void doTransform(Node target, TransformationContext context) {
    final Element webModel = (Element) target;

    // DataFlowToFix does not override equals, so identical pairs can appear twice here. The
    // compaction step later merges the duplicate VRValidationLink entries they produce.
    final Collection<DataFlowToFix> dataFlowsToConvert = Sets.newHashSet();
    final Collection<Element> flowsWithValidate = Sets.newHashSet();
    final Collection<Element> flowsWithNoValidate = Sets.newHashSet();

    collect(dataFlowsToConvert, flowsWithValidate, flowsWithNoValidate, webModel);

    final Collection<Element> sources = Sets.newHashSet();

    for (DataFlowToFix dataFlowToFix : dataFlowsToConvert) {
      // The "skip" entry goes under the data flow's parent and names the validating navigation
      // flow by its id.
      final Element source = dataFlowToFix.dataFlow.getParent();
      source.addElement("VRValidationLink")
          .addAttribute("linkId", dataFlowToFix.navigationFlow.attributeValue("id"))
          .addAttribute("action", "skip");
      sources.add(source);
    }

    // A navigation flow whose parent is an event (not an OutputPort) passes validate="true" to
    // that event. The element above the Events container is then compacted. A navigation flow
    // under an OutputPort only loses its attribute. For a data flow, its parent is compacted.
    for (Element flow : flowsWithValidate) {
      final PreTransformer.FlowType flowType = PreTransformer.FlowType.getByQualifiedName(flow.getQualifiedName());
      if (PreTransformer.FlowType.NAVIGATION_FLOW == flowType) {
        final Element event = flow.getParent();
        if (!"OutputPort".equals(event.getQualifiedName())) {
          assert "Events".equals(event.getParent().getQualifiedName());
          event.addAttribute("validate", "true");
          sources.add(event.getParent().getParent());
        }
      } else if (PreTransformer.FlowType.DATA_FLOW == flowType) {
        sources.add(flow.getParent());
      } else {
        // preCollect gathers only NavigationFlow and DataFlow elements, so any other type reaching
        // this point is rejected.
        throw new RuntimeException("Unexpected flow type " + flowType);
      }
      // In dom4j, addAttribute with a null value removes the attribute.
      flow.addAttribute("validate", null);
    }

    for (Element flow : flowsWithNoValidate) {
      flow.addAttribute("validate", null);
    }
    // Compaction runs only after every entry has been added, so entries from different flows for
    // the same link are merged together.
    for (Element source : sources) {
      compactVRValidationLinkNodes(source);
    }
  }

  private void collect(Collection<DataFlowToFix> dataFlowsToConvert, Collection<Element> flowsWithValidate, Collection<Element> flowsWithNoValidate, Element webModel) {
    final Document document = webModel.getDocument();
    final Collection<Element> contentUnitsNodes = Sets.newHashSet();
    // Fills the three collections in a single walk of the tree.
    preCollect(webModel, contentUnitsNodes, flowsWithValidate/* out */, flowsWithNoValidate /* out */);
    if ("".equals("xxx")) {
      MFDebugHelper.printOutPending();
      final Collection<Element> contentUnitsNodes2 = Sets.newHashSet();
      final Collection<Element> flowsWithValidate2 = Sets.newHashSet();
      final Collection<Element> flowsWithNoValidate2 = Sets.newHashSet();
      contentUnitsNodes2.addAll(Elements.selectElements(webModel, ".//ViewComponents"));
      flowsWithValidate2.addAll(Elements.selectElements(webModel, ".//NavigationFlow[string(@validate) = 'true']"));
      flowsWithValidate2.addAll(Elements.selectElements(webModel, ".//DataFlow[string(@validate) = 'true']"));
      flowsWithNoValidate2.addAll(Elements.selectElements(webModel, ".//NavigationFlow[string(@validate) = 'false']"));
      flowsWithNoValidate2.addAll(Elements.selectElements(webModel, ".//DataFlow[string(@validate) = 'false']"));
      Preconditions.checkState(contentUnitsNodes2.equals(contentUnitsNodes));
      Preconditions.checkState(flowsWithValidate2.equals(flowsWithValidate));
      Preconditions.checkState(flowsWithNoValidate2.equals(flowsWithNoValidate));
    }
    for (final Element bag : contentUnitsNodes) {
      // ViewComponents containers outside any page are skipped, since the backward search needs a
      // page to compare against.
      final Element page = MoveFlowValidatePropertyTransformation.getPage(bag);
      if (page == null) {
        continue;
      }
      for (final Element viewComponent : Elements.elements(bag)) {
        if (!isFormBasedViewComponent(viewComponent)) {
          continue;
        }
        final Collection<Element> exitingFlows = collectOutgoingFlowsLogically(viewComponent);
        if ((exitingFlows == null) || exitingFlows.isEmpty()) {
          continue;
        }
        final Map<Element, Element> chainComponentByDataFlow = Maps.newHashMap();
        for (final Element flow : exitingFlows) {
          final String flowQualifiedName = flow.getQualifiedName();
          // Keeps only data flows that are not already validating.
          if ((PreTransformer.FlowType.getByQualifiedName(flowQualifiedName) != PreTransformer.FlowType.DATA_FLOW) || "true".equals(flow.attributeValue("validate"))) {
            // only data flow AND NO ALREADY VALIDATE
            continue;
          }
          // Guava's Optional.get throws IllegalStateException if the "to" id resolves to no
          // element.
          final Element targetElement = getElementById(document, flow.attributeValue("to")).get();
          if (!INPUT_CHAIN_COMPONENT_QUALIFIED_NAMES.contains(targetElement.getQualifiedName())) {
            continue;
          }
          // "SetContextEvent", "LandingEvent", "JumpEvent", "Action", "InputPort"
          chainComponentByDataFlow.put(flow, targetElement);
        }
        if (chainComponentByDataFlow.isEmpty()) {
          continue;
        }
        // One cache per view component, shared by the searches for all of that component's data
        // flows.
        final Cache cache = new Cache(getIdManager(), document);
        for (Map.Entry<Element, Element> entry : chainComponentByDataFlow.entrySet()) {
          final Element dataFlow = entry.getKey();
          final Element targetElement = entry.getValue();
          final Collection<Element> validatingNavigationFlows = Sets.newHashSet();
          // visited is fresh for each data flow, so an element already reached from a different
          // data flow is searched again.
          final Collection<Element> visited = Sets.newHashSet();
          retrieveValidatingNavigationFlows(validatingNavigationFlows/* out */, visited, targetElement, page, cache);
          if (validatingNavigationFlows.isEmpty()) {
            continue;
          }
          for (final Element navigationFlow : validatingNavigationFlows) {
            dataFlowsToConvert.add(new DataFlowToFix(dataFlow, navigationFlow));
          }
        }
      }
    }
  }

  /**
   * Walks backwards from element over its incoming flows. A flow inside the same page is collected
   * if it is a validating navigation flow. A flow outside any page continues the search from the
   * element it leaves. A flow from another page is ignored. For example, a flow leaving a
   * SuccessEvent resumes at the enclosing Action two levels up. A flow leaving an OutputPort
   * resumes at every InputPort of its Module. visited stops cycles.
   */
  private static void retrieveValidatingNavigationFlows(Collection<Element> validatingNavigationFlows, Collection<Element> visited, Element element, Element page, Cache cache) {
    assert INPUT_CHAIN_COMPONENT_QUALIFIED_NAMES.contains(element.getQualifiedName());
    if (visited.contains(element)) {
      // avoid duplicated visits & loops
      return;
    }
    visited.add(element);
    final Collection<Element> incomingFlows = cache.getIncomingFlows(element);
    if ((incomingFlows == null) || incomingFlows.isEmpty()) {
      return;
    }
    for (final Element flow : incomingFlows) {
      final Element sourcePage = getPage(flow);
      // Pages are compared by identity, as returned by getPage.
      if (sourcePage == page) {
        assert descedent(flow, page);
        final PreTransformer.FlowType flowType = PreTransformer.FlowType.getByQualifiedName(flow.getQualifiedName());
        if ((PreTransformer.FlowType.NAVIGATION_FLOW == flowType) && "true".equals(flow.attributeValue("validate"))) {
          validatingNavigationFlows.add(flow);
        }
      } else if (sourcePage == null) {
        // the flow is outside any page: continue the search from the element it comes from
        Element targetElement = flow.getParent();
        final String targetElementQualifiedName = targetElement.getQualifiedName();
        final Collection<Element> inputNodes;
        if ("SuccessEvent".equals(targetElementQualifiedName) || "ErrorEvent".equals(targetElementQualifiedName)) {
          targetElement = targetElement.getParent().getParent();
          assert "Action".equals(targetElement.getQualifiedName());
          inputNodes = ImmutableSet.of(targetElement);
        } else if ("OutputPort".equals(targetElementQualifiedName)) {
          targetElement = targetElement.getParent();
          assert "Module".equals(targetElement.getQualifiedName());
          inputNodes = Elements.elements(targetElement, "InputPort");
        } else {
          inputNodes = ImmutableSet.of(targetElement);
        }
        // A Module with no InputPort ends this branch.
        if (inputNodes.isEmpty()) {
          continue;
        }
        for (Element inputNode : inputNodes) {
          retrieveValidatingNavigationFlows(validatingNavigationFlows, visited, inputNode, page, cache);
        }
      }
    }
  }

  /**
   * True if page is element itself or one of its ancestors. Reaching null means no match.
   */
  private static boolean descedent(Element element, Element page) {
    if (element == page) {
      return true;
    }
    if (element == null) {
      return false;
    }
    return descedent(element.getParent(), page);
  }

  /**
   * Subtrees whose name starts with "layout:" are skipped. Flows are leaves: a flow with validate
   * "false" or no validate attribute goes to flowsWithNoValidate, and the search does not descend
   * into it.
   */
  private static void preCollect(Element element, Collection<Element> viewComponents,
          Collection<Element> flowsWithValidate, Collection<Element> flowsWithNoValidate) {
    final String qualifiedName = element.getQualifiedName();
    if (qualifiedName.startsWith("layout:")) {
      return;
    }
    if ("ViewComponents".equals(qualifiedName)) {
      viewComponents.add(element);
    }
    if ("NavigationFlow".equals(qualifiedName) || "DataFlow".equals(qualifiedName)) {
      if ("true".equals(element.attributeValue("validate"))) {
        flowsWithValidate.add(element);
      } else {
        flowsWithNoValidate.add(element); // collected to remove the validate attribute
      }
      return;
    }
    for (final Element child : Elements.elements(element)) {
      preCollect(child, viewComponents, flowsWithValidate, flowsWithNoValidate);
    }
  }

  /**
   * Returns the nearest Page or MasterContainer, starting from element itself, whose parent is not
   * a Page, Alternative or ContentModuleDefinition. A Page nested in an Alternative is therefore
   * passed over in favour of an enclosing qualifying page. An element with no parent yields null.
   */
  private static Element getPage(Element element) {
    if (element == null) {
      return null;
    }
    final Element parent = element.getParent();
    if (parent == null) {
      return null;
    }
    final String qualifiedName = element.getQualifiedName();
    if ("Page".equals(qualifiedName) || "MasterContainer".equals(qualifiedName)) {
      final String parentQualifiedName = parent.getQualifiedName();
      if (!("Page".equals(parentQualifiedName)) && !("Alternative".equals(parentQualifiedName)) && !("ContentModuleDefinition".equals(parentQualifiedName))) {
        return element;
      }
    }
    return getPage(parent);
  }

  private static final class DataFlowToFix {
    public DataFlowToFix(Element dataFlow, Element navigationFlow) {
      this.dataFlow = dataFlow;
      this.navigationFlow = navigationFlow;
      assert (dataFlow != null && navigationFlow != null);
      assert !"true".equals(dataFlow.attributeValue("validate"));
      assert "true".equals(navigationFlow.attributeValue("validate"));
    }

    final Element dataFlow;
    final Element navigationFlow;
  }

  /**
   * Memoizes incoming flows per element and leaves out null or detached flows. Each result is
   * unmodifiable.
   */
  private static final class Cache {
    public Cache(IdManager idManager, Document document) {
      this.idManager = idManager;
      this.document = document;
      assert (this.idManager != null && this.document != null);
    }

    public Collection<Element> getIncomingFlows(Element element) {
      Preconditions.checkNotNull(element);
      Collection<Element> flows = incomingFlows.get(element);
      if (flows == null) {
        flows = Sets.newHashSet();
        for (final Element flow : collectIncomingFlows(element, this.idManager)) {
          if ((flow != null) && (flow.getParent() != null)) {
            flows.add(flow);
          }
        }
        flows = Collections.unmodifiableCollection(flows);
        this.incomingFlows.put(element, flows);
      }
      assert flows != null;
      return flows;
    }

    private final IdManager idManager;
    private final Document document;
    private final Map<Element, Collection<Element>> incomingFlows = Maps.newHashMap();
  }

  /**
   * Element names the backward search may start from or pass through, checked by the assertion in
   * retrieveValidatingNavigationFlows.
   */
  private static final Set<String> INPUT_CHAIN_COMPONENT_QUALIFIED_NAMES = ImmutableSet.<String> builder()
      .add("SetContextEvent")
      .add("LandingEvent")
      .add("JumpEvent")
      .add("Action")
      .add("InputPort")
      .build();

  /**
   * Looks up the component type registered for the element name under the old web project type.
   * Names with no IComponentType are treated as not form-based.
   */
  private static boolean isFormBasedViewComponent(Element child) {
    assert "ViewComponents".equals(child.getParent().getQualifiedName());
    final String qualifiedName = child.getQualifiedName();
    final IPluginPropertyHolder holder = UnitHelper.getTypeByName(qualifiedName, null, ComponentsProjectType.WEB_OLD);
    if (holder instanceof IComponentType) {
      return ((IComponentType) holder).isFormBased();
    }
    return false;
  }
}
