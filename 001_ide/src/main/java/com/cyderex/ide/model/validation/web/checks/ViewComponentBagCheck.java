/*
 * Checks each view component held in a ViewComponents container. For every child, doCheck looks up
 * the component's type definition through explorer and reports an unknown type. It validates the
 * event referenced by each enabled AJAX tooltip, drag or drop feature, and reports navigation
 * flows under its events when the type definition does not allow layout components. It also
 * reports validation links whose linkId matches no logic submit flow of the component. Where a
 * problem can be removed, its fix is built by fixFactory and re-targeted through
 * fixFactory.distributed with an id-based selector, so it acts on the offending element rather
 * than on the container.
 */
package com.cyderex.ide.model.validation.web.checks;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.mf.ui.validation.IFix;
import com.cyderex.ide.model.validation.DependencyProblem;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.ide.model.validation.web.AbstractWebCheck;
import com.cyderex.model.elements.FlowElements;
import com.cyderex.model.elements.ViewComponentElements;

import java.util.Collection;
import java.util.List;

import org.dom4j.Element;

/**
 * ViewComponentBag checks
 *
 *
 */
public class ViewComponentBagCheck extends AbstractWebCheck {

    /**
     * Constructor
     */
    public ViewComponentBagCheck() {
        super("ViewComponents");
    }

    @Override
    protected void doCheck(final Element viewComponentBag) {
        // Every direct child is treated as a view component, whatever its element name.
        List<Element> viewComponents = viewComponentBag.elements();
        viewComponentBag.attributeValue("name");
        for (Element viewComponent : viewComponents) {
            // Missing id and name read as empty strings, so the id selectors and the name
            // placeholders below receive empty text instead of null.
            String vcId = viewComponent.attributeValue("id", "");
            String vcName = viewComponent.attributeValue("name", "");
            String vcType = ViewComponentElements.getType(viewComponent);
            Element vcDef = explorer.viewComponentTypes()
                    .getDefinition(vcType);

            // 1. Component type doesn't exist
            if (vcDef == null) {
                createProblem(
                        DependencyProblem.COMPONENT_DEFINITION,
                        "The view component %s belongs to an unrecognized component type: %s",
                        new Object[] { vcName, vcType }).add();
            }

            // 2. ajaxTooltip flow doesn't exist
            if (viewComponent.attributeValue("ajaxTooltipEnabled", "").equals(
                    "true")) {
                // An enabled feature with no event id is reported without a fix; an id that
                // explorer cannot resolve is reported with a fix that removes the attribute.
                if (Strings.isNullOrEmpty(viewComponent.attributeValue(
                        "ajaxTooltipEvent", ""))) {
                    createProblem(StructureProblem.REFERENCE_MISSING,
                            "The AJAX tooltip flow is unspecified for the component %s",
                            new Object[] { vcName }).add();
                } else if (!explorer.getByIdOptional(
                        viewComponent.attributeValue("ajaxTooltipEvent", ""))
                        .isPresent()) {
                    IFix<?> fix = fixFactory.removeAttribute(
                            "Remove the invalid link "
                                    + viewComponent.attributeValue(
                                            "ajaxTooltipEvent", ""),
                            "ajaxTooltipEvent");
                    // The removal is aimed at this component through the selector id('<vcId>').
                    fix = fixFactory.distributed("id('" + vcId + "')", fix);
                    createProblem(
                            StructureProblem.REFERENCE_MISSING,
                            "Invalid AJAX tooltip Event %s specified for the component %s",
                            new Object[] {
                                    viewComponent
                                            .attributeValue("ajaxTooltipEvent"),
                                    vcName }).withFix(fix).add();
                }
            }

            // 3. ajaxDrag flow doesn't exist
            if (viewComponent.attributeValue("ajaxDragEnabled", "").equals(
                    "true")) {
                if (Strings.isNullOrEmpty(viewComponent.attributeValue(
                        "ajaxDragEvent", ""))) {
                    createProblem(StructureProblem.REFERENCE_MISSING,
                            "The AJAX drag flow is unspecified for the component %s",
                            new Object[] { vcName }).add();
                } else if (!explorer.getByIdOptional(
                        viewComponent.attributeValue("ajaxDragEvent", ""))
                        .isPresent()) {
                    IFix<?> fix = fixFactory.removeAttribute(
                            "Remove the invalid link "
                                    + viewComponent.attributeValue(
                                            "ajaxDragEvent", ""),
                            "ajaxDragEvent");
                    fix = fixFactory.distributed("id('" + vcId + "')", fix);
                    createProblem(
                            StructureProblem.REFERENCE_MISSING,
                            "Invalid AJAX drag event %s specified for the component %s",
                            new Object[] {
                                    viewComponent
                                            .attributeValue("ajaxDragEvent"),
                                    vcName }).withFix(fix).add();
                }
            }

            // 4. ajaxDrop flow doesn't exist
            if (viewComponent.attributeValue("ajaxDropEnabled", "").equals(
                    "true")) {
                if (Strings.isNullOrEmpty(viewComponent.attributeValue(
                        "ajaxDropEvent", ""))) {
                    createProblem(StructureProblem.REFERENCE_MISSING,
                            "The AJAX drop flow is unspecified for the component %s",
                            new Object[] { vcName }).add();
                } else if (!explorer.getByIdOptional(
                        viewComponent.attributeValue("ajaxDropEvent", ""))
                        .isPresent()) {
                    IFix<?> fix = fixFactory.removeAttribute(
                            "Remove the invalid link "
                                    + viewComponent
                                            .attributeValue("ajaxDropEvent"),
                            "ajaxDropEvent");
                    fix = fixFactory.distributed("id('" + vcId + "')", fix);
                    createProblem(
                            StructureProblem.REFERENCE_MISSING,
                            "Invalid AJAX drop event %s specified for the component %s",
                            new Object[] {
                                    viewComponent.attributeValue("ajaxDropEvent"),
                                    vcName }).withFix(fix).add();
                }
            }

            // 5. Incorrect use of navigation flow
            if (vcDef != null
                    && !"true".equals(vcDef.attributeValue(
                            "canPlaceLayoutComponent", ""))) {
                List<Element> incorrectFlows = Elements.selectElements(viewComponent,
                        "Events/*/NavigationFlow");
                for (Element incorrectFlow : incorrectFlows) {
                    // Each offending flow gets its own fix, which removes that flow element,
                    // addressed by the flow's own id.
                    IFix<?> fix = fixFactory.removeElement("Remove the "
                            + incorrectFlow.getName());
                    fix = fixFactory.distributed(
                            "id('" + FlowElements.getId(incorrectFlow) + "')", fix);
                    createProblem(
                            StructureProblem.INVALID,
                            "The flow %s is not correct. Only Data Flows are allowed.",
                            new Object[] { FlowElements.getName(incorrectFlow) })
                            .withFix(fix).add();
                }
            }

            // 6. Validation flow does not bind to a submit flow
            Collection<Element> submitFlows = explorer.validation()
                    .getLogicSubmitFlows(viewComponent);
            // Submit flow ids are collected as strings, with a missing id stored as empty, so a
            // VRValidationLink without a linkId matches a submit flow that has no id.
            List<String> submitFlowsIds = Lists.newArrayList();
            for (Element submitFlow : submitFlows) {
                submitFlowsIds.add(submitFlow.attributeValue("id", ""));
            }
            List<Element> validationFlows = viewComponent
                    .elements("VRValidationLink");
            // Validation links are the direct VRValidationLink children; each one whose linkId is
            // not among the submit flow ids is reported.
            for (Element valFlow : validationFlows) {
                String flowId = valFlow.attributeValue("linkId", "");
                if (!submitFlowsIds.contains(flowId)) {
                    IFix<?> fix = fixFactory
                            .removeElement("Remove the invalid validation flow"
                                    + flowId);
                    // The selector finds the link by its linkId among the direct children of this
                    // component, aimed at the component by its id.
                    fix = fixFactory.distributed(
                            "id('" + vcId + "')/VRValidationLink[@linkId='" + flowId + "']",
                            fix);
                    // The message names the link's parent, which is this view component, and the
                    // link itself, both through FlowElements.getName.
                    createProblem(
                            StructureProblem.REFERENCE_INVALID,
                            "The element %s has an invalid validation flow %s",
                            new Object[] {
                                    FlowElements.getName(valFlow.getParent()),
                                    FlowElements.getName(valFlow) })
                            .withFix(fix).add();
                }
            }
        }
    }

}
