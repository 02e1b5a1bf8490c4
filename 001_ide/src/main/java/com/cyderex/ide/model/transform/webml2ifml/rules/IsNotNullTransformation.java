/*
 * Rewires the flows around elements whose old tag was IsNotNullUnit; any other element is left
 * alone. In incoming flows, bindings that target "<to>.isnotnull" are pointed at "<to>.switch".
 * Outgoing error flows are renamed to success flows with code "<EMPTY>". In every outgoing flow of
 * a known type, bindings with source "inputValue" now read from "switch".
 */
package com.cyderex.ide.model.transform.webml2ifml.rules;

import com.google.common.base.Preconditions;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.dom4j.transform.TransformationContext;
import com.cyderex.ide.model.transform.IdManager;
import com.cyderex.ide.model.transform.webml2ifml.AbstractWebML2IFMLProjectConverterHandler;
import com.cyderex.ide.model.transform.webml2ifml.WebML2IFMLTransformerHelper;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.PreTransformer.FlowType;

import java.util.Collection;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Node;

final class IsNotNullTransformation extends AbstractNodeTransformation {

    private final AbstractWebML2IFMLProjectConverterHandler fConverterHandler;

    public IsNotNullTransformation(
            IdManager idManager,
            AbstractWebML2IFMLProjectConverterHandler converterHandler) {
        super(idManager);
        fConverterHandler = Preconditions.checkNotNull(converterHandler);
    }

    @Override
    public void doTransform(Node target, TransformationContext context) {
        Element isNotNullUnit = (Element) target;
        // The check uses the old tag recorded by the helper rather than the element's current
        // name.
        if (!"IsNotNullUnit".equals(WebML2IFMLTransformerHelper.getOldTag(isNotNullUnit))) {
            return;
        }
        // Taken from the root so that renamed flows are built by the same factory as the rest of
        // the document.
        DocumentFactory documentFactory = target.getDocument().getRootElement().getQName().getDocumentFactory();
        // incoming
        Collection<Element> incomingFlows = collectIncomingFlows(isNotNullUnit, getIdManager());
        for (Element flow : incomingFlows) {
            String to = flow.attributeValue("to");
            // String.valueOf turns a missing "to" into "null" instead of throwing. For "u5",
            // bindings targeting "u5.isnotnull" are changed to "u5.switch".
            String targetToReplace = new StringBuilder(String.valueOf(to)).append(".isnotnull").toString();
            String newTarget = new StringBuilder(String.valueOf(to)).append(".switch").toString();
            for (Element parameterBinding : Elements.elements(flow, "ParameterBinding")) {
                if (targetToReplace.equals(parameterBinding.attributeValue("target"))) {
                    parameterBinding.addAttribute("target", newTarget);
                }
            }
        }
        // outgoing flows
        Collection<Element> outgoingFlows = collectOutgoingFlows(isNotNullUnit);
        for (Element flow : outgoingFlows) {
            FlowType flowType = FlowType.getByQualifiedName(flow.getQualifiedName());
            // A flow whose tag is no known FlowType keeps its type, and its bindings are not
            // redirected.
            if (flowType == null) {
                continue;
            }
            // The error outcome becomes a success flow whose code is "<EMPTY>".
            if (FlowType.ERROR_FLOW == flowType) {
                WebML2IFMLTransformerHelper.changeQName(flow, FlowType.SUCCESS_FLOW.qualifiedName, documentFactory);
                flow.addAttribute("code", "<EMPTY>");
            }
            // parameter redirect
            for (Element parameterBinding : Elements.elements(flow, "ParameterBinding")) {
                if ("inputValue".equals(parameterBinding.attributeValue("source"))) {
                    parameterBinding.addAttribute("source", "switch");
                }
            }
        }
    }

}
