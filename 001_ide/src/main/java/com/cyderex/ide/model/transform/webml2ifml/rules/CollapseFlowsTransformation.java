/*
 * Merges parallel flows that run between the same source and target element. The web model is
 * walked recursively, skipping any subtree whose name starts with "layout:". Flows that have a
 * passing parameter binding, or whose target id cannot be resolved, are not grouped. The other
 * flows are grouped by their (source, target) pair. In each group of two or more that contains
 * data flows, one main flow is chosen, and the parameter bindings of the other data flows move
 * into it before those flows are detached. Flows that are not data flows are never removed.
 */
package com.cyderex.ide.model.transform.webml2ifml.rules;

import com.google.common.base.Optional;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.dom4j.transform.TransformationContext;
import com.cyderex.ide.model.transform.IdManager;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.PreTransformer;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.PreTransformer.FlowType;

import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

final class CollapseFlowsTransformation extends AbstractNodeTransformation {

    public CollapseFlowsTransformation(IdManager idManager) {
        super(idManager);
    }

    @Override
    public void doTransform(Node target, TransformationContext context) {
        final Element webModel = (Element) target;
        final Document document = webModel.getDocument();
        // Groups flows by their source and target pair; FlowInfo supplies the key equality.
        final HashMultimap<FlowInfo, Element> flowInfoMap = HashMultimap.create();
        fillFlowInfoMap(flowInfoMap, webModel, document);
        final Map<Element, String> newSourceParameterBindings = Maps.newHashMap();
        for (Collection<Element> flows : flowInfoMap.asMap().values()) {
            // A single flow between a pair has nothing to merge with.
            if (flows.size() <= 1) {
                continue;
            }
            boolean useNavFlow = false;
            Element mainFlow = null;
            Element navFlow = null;
            Collection<Element> flowsToCollapse = Sets.newHashSet();
            for (Element flow : flows) {
                FlowType flowType = FlowType.getByQualifiedName(flow.getQualifiedName());
                // The first non-data flow becomes the navigation candidate. A second non-data flow
                // turns useNavFlow off, so the main flow then falls back to a data flow.
                if (flowType != FlowType.DATA_FLOW) {
                    if (navFlow == null) {
                        navFlow = flow;
                        useNavFlow = true;
                    } else {
                        useNavFlow = false;
                    }
                } else {
                    flowsToCollapse.add(flow);
                    if (mainFlow == null) {
                        mainFlow = flow;
                    }
                }
            }
            if (!flowsToCollapse.isEmpty()) {
                // For example, a group {nav, data1, data2} merges both data flows into nav. A
                // group {nav1, nav2, data1} has a single data flow, which is picked as main and
                // removed from the list, so nothing is merged.
                if (useNavFlow) {
                    mainFlow = navFlow;
                }
                assert mainFlow != null;
                // The main flow is removed from the set, so it is never detached. When it is the
                // navigation flow, this removal has no effect, because that flow was never added.
                flowsToCollapse.remove(mainFlow);
                if (!flowsToCollapse.isEmpty()) {
                    collapseFlows(mainFlow, flowsToCollapse, newSourceParameterBindings);
                }
            }
        }
        for (Map.Entry<Element, String> entry : newSourceParameterBindings.entrySet()) {
            entry.getKey().addAttribute("sourceParameterBinding", entry.getValue());
        }
    }

    /**
     * Moves every ParameterBinding child of each flow into mainFlow, then detaches the now empty
     * flow.
     */
    private void collapseFlows(Element mainFlow, Collection<Element> flowsToCollapse, Map<Element, String> newSourceParameterBindings) {
        for (Element flow : flowsToCollapse) {
            assert PreTransformer.FlowType.getByQualifiedName(flow.getQualifiedName()) == PreTransformer.FlowType.DATA_FLOW;
            for (Element parameterBinding : Elements.elements(flow, "ParameterBinding")) {
                mainFlow.add(parameterBinding.detach());
            }
            flow.detach();
        }
    }

    private void fillFlowInfoMap(HashMultimap<FlowInfo, Element> flowInfoMap, Element element, Document document) {
        final String qualifiedName = element.getQualifiedName();
        // Layout subtrees are skipped entirely, so their flows are never grouped.
        if (qualifiedName.startsWith("layout:")) {
            return;
        }
        for (Element child : Elements.elements(element)) {
            final FlowType flowType = FlowType.getByQualifiedName(child.getQualifiedName());
            // Children that are not flows are searched recursively. Flows themselves are not
            // searched below.
            if (flowType == null) {
                fillFlowInfoMap(flowInfoMap, child, document);
                continue;
            }
            // check whether flow has a passing parameter
            boolean hasPassing = false;
            for (Element parameterBinding : Elements.elements(child, "ParameterBinding")) {
                // A single binding with passing="true" excludes the whole flow from merging.
                if ("true".equals(parameterBinding.attributeValue("passing"))) {
                    hasPassing = true;
                    break;
                }
            }
            if (hasPassing) {
                continue;
            }
            Element source = child.getParent();
            Optional<Element> op = getElementById(document, child.attributeValue("to"));
            // Flows whose "to" id does not resolve to an element are left out of every group.
            if (!op.isPresent()) {
                continue;
            }
            Element target = op.get();
            flowInfoMap.put(new FlowInfo(source, target), child);
        }
    }

    /**
     * Map key comparing the source and target with null-safe equals. The hash is the XOR of both
     * hashes, computed once in the constructor.
     */
    private static final class FlowInfo {
        public final Element source, target;
        private final int fHashCode;

        public FlowInfo(Element source, Element target) {
            this.source = source;
            this.target = target;
            this.fHashCode = ObjectUtils.hashCode(source) ^ ObjectUtils.hashCode(target);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof FlowInfo) {
                FlowInfo other = (FlowInfo) obj;
                if (!ObjectUtils.equals(source, other.source) || !ObjectUtils.equals(target, other.target)) {
                    return false;
                } else {
                    return true;
                }
            }
            return false;
        }

        @Override
        public int hashCode() {
            return fHashCode;
        }
    }

}
