/*
 * Builds a new action definition from a collected DefinitionSource and rewires the flows around
 * it, with build as the only entry point. It creates the definition element and links its input
 * port to the source's input elements. It then adds success, error and data connections toward
 * output ports, and finally moves the source elements inside the definition. With more than one
 * input element, the input port feeds a generated switch unit that routes to each element by a
 * working-mode code; with exactly one, it flows straight to that element. Input port parameters
 * are shared by parameter binding target, and output ports and port parameters are recorded on an
 * AbstractOriginalDefinitionInfo whose done() result is returned; new flows reach their targets
 * through the context's incomingFlows.
 */
package com.cyderex.ide.model.transform.webml2ifml.rules.chain;

import static com.cyderex.ide.model.transform.webml2ifml.WebML2IFMLTransformerHelper.markAsNewElement;
import static com.cyderex.ide.model.transform.webml2ifml.WebML2IFMLTransformerHelper.toLogically;
import static com.cyderex.ide.model.transform.webml2ifml.rules.AbstractNodeTransformation.collectOutgoingFlowsLogically;

import com.google.common.base.Strings;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.ide.model.transform.webml2ifml.AbstractWebML2IFMLProjectConverterHandler;
import com.cyderex.ide.model.transform.webml2ifml.WebML2IFMLTransformerHelper;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.GraphNodeLocation;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.PreTransformer;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.PreTransformer.FlowType;
import com.cyderex.ide.model.transform.webml2ifml.rules.ActionDefinitionHandler;
import com.cyderex.ide.model.transform.webml2ifml.rules.ActionDefinitionHandler.ActionEventType;
import com.cyderex.ide.model.transform.webml2ifml.rules.ActionDefinitionHandler.ParameterHandler;
import com.cyderex.ide.model.transform.webml2ifml.rules.ActionDefinitionHandler.PortDefinitionHandler;
import com.cyderex.ide.model.transform.webml2ifml.rules.ActionDefinitionHandler.PortDefinitionHandlerType;
import com.cyderex.ide.model.transform.webml2ifml.rules.EntranceInfo;
import com.cyderex.ide.model.transform.webml2ifml.rules.EntranceInfo.ForcedIdInfo;
import com.cyderex.ide.model.transform.webml2ifml.rules.chain.DefinitionSourceCollectors.DefinitionSource;
import com.cyderex.ide.model.transform.webml2ifml.rules.chain.DefinitionSourceCollectors.EnteringDataFlowInfo;
import com.cyderex.ide.model.transform.webml2ifml.rules.chain.DefinitionSourceCollectors.ExitingDataFlowInfo;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.dom4j.Element;

/**
 * Static-only helper; the private constructor blocks instantiation.
 */
final class DefinitionInfoBuilder {
    
    private DefinitionInfoBuilder() {
    }

    /**
     * Turns one definition source into an action definition and returns the recorded mapping
     * between the original elements and the new ports and parameters; the steps run in a fixed
     * order because later steps read ports and parents set up by earlier ones.
     */
    static IOriginalInputDefinitionInfo build(DefinitionSourceCollectors.DefinitionSource source, 
            ChainTransformationContext chainTransformationContext, AbstractWebML2IFMLProjectConverterHandler converterHandler) {
        // The definition is created in the context's document under the source's name; its
        // element, port handlers and operationUnitsElement are the containers that the later steps
        // fill.
        ActionDefinitionHandler actionDef = ActionDefinitionHandler
                .createNewActionDefinition(source.getName(chainTransformationContext), chainTransformationContext.document);

        // A forced id from the source options is registered against the new definition element so
        // the converter handler can apply it; with no forced id nothing is registered.
        ForcedIdInfo forcedIdInfo = source.getOptions().getForcedId();
        if (forcedIdInfo != null) {
            converterHandler.registerForcingId(actionDef.element, forcedIdInfo);
        }

        // Transaction and protected flags are written only when true; a false option leaves the
        // attribute absent rather than writing false.
        if (source.getOptions().isTransaction()) {
            actionDef.element.addAttribute("transaction", "true");
        }
        if (source.getOptions().isProtected()) {
            actionDef.element.addAttribute("protected", "true");
        }
        
        // The steps below rely on createNewActionDefinition having built an input port and default
        // success and error ports; the asserts check this only when assertions are enabled.
        PortDefinitionHandler inputPortDef = actionDef.getInputPortDefinitionHandler();
        assert inputPortDef != null;

        assert actionDef.getDefaultSuccessPortDefinitionHandler() != null;
        assert actionDef.getDefaultErrorPortDefinitionHandler() != null;
        
        Collection<Element> inputElements = source.getInputElements();
        
        boolean isMulti;
        AbstractOriginalDefinitionInfo definitionInfo;
        
        // The count picks the wiring: for example, three input elements give a
        // MultiInputDefinitionInfo with a switch unit, one gives a SingleInputDefinitionInfo with
        // a direct flow, and zero fails below.
        int inputElementsCount = inputElements.size();
        if (inputElementsCount > 1) {
            
            isMulti = true;
            definitionInfo = new MultiInputDefinitionInfo(actionDef, inputElements);
            
            connectInputPortDefinitionToEveryInputElements(
                    inputPortDef,
                    source,
                    (MultiInputDefinitionInfo) definitionInfo,
                    chainTransformationContext
                    );
            
        } else if (inputElementsCount == 1) {
            
            isMulti = false;
            definitionInfo = new SingleInputDefinitionInfo(actionDef, inputElements.iterator().next());
            
            connectInputPortDefinitionToUniqueInputElement(
                    inputPortDef,
                    source,
                    (SingleInputDefinitionInfo) definitionInfo,
                    chainTransformationContext
                    );
            
        } else {
            
            // A source with no input elements cannot be given an entry point, so building stops
            // with an unchecked exception before any input wiring is done.
            throw new RuntimeException("Invalid empty input elements");
        }
        
        // Entering data flows are wired the same way in the single and multi cases, each becoming
        // a data flow from the input port to its original target.
        connectInputPortDefinitionToOriginalDataFlowTargets(
                source,
                inputPortDef,
                definitionInfo,
                chainTransformationContext
                );
        
        definitionInfo.registerOutputElements(
                source.getOutputElements(), 
                chainTransformationContext
                );
        
        // Success flows are processed before error flows and both before exiting data flows,
        // because processExitingDataFlows copies each data flow onto every output port handler,
        // including the ports added here.
        processExitingActionFlows(
                source,
                actionDef,
                PortDefinitionHandlerType.SUCCESS,
                FlowType.SUCCESS_FLOW,
                definitionInfo,
                chainTransformationContext
                );
        
        processExitingActionFlows(
                source,
                actionDef,
                PortDefinitionHandlerType.ERROR,
                FlowType.ERROR_FLOW,
                definitionInfo,
                chainTransformationContext
                );
        
        processExitingDataFlows(
                source,
                actionDef,
                definitionInfo,
                chainTransformationContext
                );
        
        // Entrance info is registered per input element after all wiring; the multi variant keys
        // it by element while the single variant stores the one info.
        for (Element inputElement : inputElements) {
            EntranceInfo info = source.getEntranceInfo(inputElement);
            if (isMulti) {
                ((MultiInputDefinitionInfo) definitionInfo).registerEntranceInfo(inputElement, info);
            } else {
                ((SingleInputDefinitionInfo) definitionInfo).registerEntranceInfo(info);
            }
            // Runs after registration, so the info is recorded before the element's entrance
            // properties are stripped and a new id is forced on it.
            info.removeEntrancePropertiesAndForceNewId(inputElement);
        }
        
        // Source elements are moved last. The parent name is read before detach, which clears the
        // parent, so each element must still be attached here.
        for (Element element : source.getElements()) {
            String parentQualifiedName = element.getParent().getQualifiedName();
            // Children of an Operations container go to the definition's operation units, children
            // of Events go to the definition's events node, and anything else becomes a direct
            // child of the definition element.
            if ("Operations".equals(parentQualifiedName)) {
                actionDef.operationUnitsElement.add(element.detach());
            } else if ("Events".equals(parentQualifiedName)) {
                WebML2IFMLTransformerHelper
                        .getOrCreateEventsNode(actionDef.element)
                        .add(element.detach());
            } else {
                actionDef.element.add(element.detach());
            }
        }
        
        // The result of done() is cast to the input-aware interface returned to callers.
        return (IOriginalInputDefinitionInfo) definitionInfo.done();
    }

    /**
     * For each exiting flow of the given type, adds an output port of the matching kind and
     * records how it maps back to the original source and code. It then adds a new flow of the
     * same type from the original flow's parent to that port, copying every parameter binding so
     * it targets a fresh port parameter. Called once for success ports and once for error ports.
     */
    private static void processExitingActionFlows(
            DefinitionSource source, 
            ActionDefinitionHandler actionDef, 
            PortDefinitionHandlerType portDefinitionHandlerType, 
            FlowType exitingFlowType,
            AbstractOriginalDefinitionInfo definitionInfo,
            ChainTransformationContext chainTransformationContext
            ) {
        for (Element exitingActionFlow : source.getExitingFlowsByType(exitingFlowType)) {
            
            // Only success or error flows are expected here; data flows go through
            // processExitingDataFlows.
            assert FlowType.DATA_FLOW != PreTransformer.FlowType.getByQualifiedName(exitingActionFlow.getQualifiedName());
            
            // The source is recorded in its logical form, while the new flow is attached to the
            // physical parent below.
            Element exitingActionFlowSourceLogically = toLogically(exitingActionFlow.getParent());
            PortDefinitionHandler actionPortDef = actionDef.addPortDefinitionHandler(portDefinitionHandlerType,
                    exitingActionFlow.attributeValue("name"));
            Element parent = exitingActionFlow.getParent();
            
            // codeRef falls back to code when the codeRef attribute is missing, so code="ok"
            // without codeRef yields "ok". If both are missing and the parent is an action event
            // element, the parent's definition attribute is used; otherwise codeRef stays null.
            String codeRef = exitingActionFlow.attributeValue("codeRef", 
                    exitingActionFlow.attributeValue("code"));
            if ((codeRef == null)
                    && (ActionEventType.getByQualifiedName(parent.getQualifiedName()) != null)) {
                codeRef = parent.attributeValue("definition");
            }
            definitionInfo.registerOutputPortDefinition(
                    actionPortDef,
                    exitingActionFlowSourceLogically,
                    codeRef
                    );
            
            // The new flow copies name, code and codeRef. dom4j removes an attribute when given a
            // null value, so attributes missing on the original stay absent on the copy; the id
            // attribute carries the flow type's id generator code.
            Element newFlow = markAsNewElement(parent
                    .addElement(exitingFlowType.qualifiedName)
                    .addAttribute("id", exitingFlowType.idGeneratorCode)
                    .addAttribute("name", 
                            exitingActionFlow.attributeValue("name"))
                    .addAttribute("code", 
                            exitingActionFlow.attributeValue("code"))
                    .addAttribute("codeRef", 
                            exitingActionFlow.attributeValue("codeRef"))
                    );
            
            // The new flow is linked to the port element through incomingFlows, not through an
            // attribute set here.
            chainTransformationContext.incomingFlows.connectTarget(newFlow, actionPortDef.element);
            
            // Each binding gets its own port parameter named after it; false marks these as coming
            // from an action flow, whereas processExitingDataFlows passes true.
            for (Element parameterBinding : Elements.elements(exitingActionFlow, "ParameterBinding")) {
                
                ParameterHandler actionPortDefParam = actionPortDef
                        .addParameter(parameterBinding.attributeValue("name"));
                definitionInfo.registerOutputPortParameter(
                        exitingActionFlowSourceLogically,
                        parameterBinding,
                        actionPortDefParam,
                        false
                        );
                
                // The copy keeps the original source attributes but is retargeted to the new port
                // parameter's id, so the value reaches the output port instead of the original
                // target.
                markAsNewElement(newFlow
                            .addElement("ParameterBinding"))
                        .addAttribute("id", "prefix:par")
                        .addAttribute("name",
                                parameterBinding.attributeValue("name"))
                        .addAttribute("source",
                                parameterBinding.attributeValue("source"))
                        .addAttribute("sourceValue",
                                parameterBinding.attributeValue("sourceValue"))
                        .addAttribute("sourceParameterBinding",
                                parameterBinding.attributeValue("sourceParameterBinding"))
                        .addAttribute("target", actionPortDefParam.id)
                        ;
                
            }
        }
    }

    /**
     * Replicates each exiting data flow onto every output port handler of the definition: one new
     * data flow per port, from the original physical source to the port element, each with its own
     * port parameters and retargeted bindings. For example, two output ports and a data flow with
     * three bindings yield two new data flows and six port parameters.
     */
    private static void processExitingDataFlows(
            DefinitionSource source, 
            ActionDefinitionHandler actionDef,
            AbstractOriginalDefinitionInfo definitionInfo,
            ChainTransformationContext chainTransformationContext
            ) {
        for (ExitingDataFlowInfo exitingDataFlowInfo : source.getExitingDataFlows()) {
            
            Element exitingDataFlow = exitingDataFlowInfo.getDataFlow();
            assert FlowType.DATA_FLOW == FlowType.getByQualifiedName(exitingDataFlow.getQualifiedName());
            
            // The floating source is what the port parameters are registered against, while the
            // physical source is the element that owns the new flows.
            Element outputElement = exitingDataFlowInfo.getOriginalFloatingSource();
            Element originalSourcePhysically = exitingDataFlowInfo.getOriginalSourcePhysically(); 
            
            // The binding list is read lazily on the first port and reused for the rest; with no
            // output port handlers it is never read.
            Collection<Element> parameterBindings = null;
            for (PortDefinitionHandler actionPortDef : actionDef.getOutputPortDefinitionHandlers()) {
                Element newFlow = markAsNewElement(originalSourcePhysically
                        .addElement(FlowType.DATA_FLOW.qualifiedName)
                        .addAttribute("id", FlowType.DATA_FLOW.idGeneratorCode)
                        .addAttribute("name", 
                                exitingDataFlow.attributeValue("name"))
                        );
                chainTransformationContext.incomingFlows.connectTarget(newFlow, actionPortDef.element);
                
                if (parameterBindings == null) {
                    parameterBindings = Elements.elements(exitingDataFlow, "ParameterBinding");
                }
                for (Element parameterBinding : parameterBindings) {
                    
                    ParameterHandler actionPortDefParam = actionPortDef
                            .addParameter(parameterBinding.attributeValue("name"));
                    // true marks the parameter as coming from a data flow.
                    definitionInfo.registerOutputPortParameter(outputElement, parameterBinding, actionPortDefParam, true);
                    
                    // Same copy as for action flows: original source attributes kept, target moved
                    // to the new port parameter.
                    markAsNewElement(newFlow
                            .addElement("ParameterBinding"))
                        .addAttribute("id", "prefix:par")
                        .addAttribute("name",
                                parameterBinding.attributeValue("name"))
                        .addAttribute("source",
                                parameterBinding.attributeValue("source"))
                        .addAttribute("sourceValue",
                                parameterBinding.attributeValue("sourceValue"))
                        .addAttribute("sourceParameterBinding",
                                parameterBinding.attributeValue("sourceParameterBinding"))
                        .addAttribute("target", actionPortDefParam.id)
                        ;
                }
            }
        }
    }

    /**
     * Wires an input port to several input elements through a generated switch unit. The port gets
     * a working-mode parameter, one common flow carries it to the switch, and the switch has one
     * case and one success flow per input element. Parameters of flows entering the input elements
     * become port parameters that ride the common flow as passing bindings and are bound again on
     * each case flow toward the original target.
     */
    private static void connectInputPortDefinitionToEveryInputElements(
            PortDefinitionHandler inputPortDef, 
            DefinitionSource source,
            MultiInputDefinitionInfo definitionInfo,
            ChainTransformationContext chainTransformationContext
            ) {
        
        Collection<Element> inputElements = source.getInputElements();
        
        // The switch is placed among the definition's operation units; its id is read back after
        // markAsNewElement so the working-mode binding refers to the id the element then carries.
        Element switchComp = markAsNewElement(inputPortDef.actionDefinitionHandler.operationUnitsElement
                .addElement(PreTransformer.getNewComponentQualifiedName("SwitchUnit"))
                .addAttribute("id", "prefix:switch")
                .addAttribute("name", "Switch")
                );
        String switchCompId = switchComp.attributeValue("id");
        
        ParameterHandler switchParam = inputPortDef.addParameter("Action Definition Working Mode");
        
        // A single success flow leads from the input port to the switch, and every passing binding
        // for every input element is added to it.
        Element commonFlow = markAsNewElement(inputPortDef.element
                .addElement(FlowType.SUCCESS_FLOW.qualifiedName)
                .addAttribute("id", FlowType.SUCCESS_FLOW.idGeneratorCode)
                );
        chainTransformationContext.incomingFlows.connectTarget(commonFlow, switchComp);

        // Feeds the working-mode parameter into the switch input, whose name is the switch id
        // followed by ".switch".
        markAsNewElement(commonFlow
                .addElement("ParameterBinding"))
            .addAttribute("id", "prefix:par")
            .addAttribute("name", "Working mode")
            .addAttribute("source", switchParam.id)
            .addAttribute("target", switchCompId + ".switch");
        
        // Tracks the smallest coordinates among the input elements so the switch can be placed to
        // their left.
        Integer minX = null;
        Integer minY = null;
        
        for (Element inputElement : inputElements) {
            
            // An element whose location cannot be read throws ExecutionException and is left out
            // of the minimum; its wiring still proceeds.
            try {

                GraphNodeLocation loc = GraphNodeLocation.read(inputElement);
                
                if (minX == null) {
                    minX = loc.x;
                } else {
                    minX = Math.min(minX, loc.x);
                }

                if (minY == null) {
                    minY = loc.y;
                } else {
                    minY = Math.min(minY, loc.y);
                }
                
            } catch (ExecutionException e) {
                // skip
            }
                    
            // The case code is "Case_" plus the input element's id: an element with id "op7" gives
            // "Case_op7", and a missing id gives "Case_null".
            String workingModeCode = new StringBuilder("Case_")
                    .append(inputElement.attributeValue("id"))
                    .toString();
            markAsNewElement(switchComp
                    .addElement("Case"))
                .addAttribute("value", workingModeCode)
                ;
            // Recording the element with the switch parameter and its case code ties this input
            // element to its branch.
            definitionInfo.registerInputBinding(inputElement, switchParam, workingModeCode);
            
            // Each case flow carries the case code and leads from the switch to its own input
            // element.
            Element switchFlow = markAsNewElement(switchComp
                    .addElement(FlowType.SUCCESS_FLOW.qualifiedName)
                    .addAttribute("id", FlowType.SUCCESS_FLOW.idGeneratorCode)
                    .addAttribute("code", workingModeCode)
                    );
            chainTransformationContext.incomingFlows.connectTarget(switchFlow, inputElement);
            
            // Entering flows here are action flows; entering data flows are handled separately.
            for (Element inputFlow : source.getEnteringFlowsByTarget(inputElement)) {

                assert !FlowType.getByQualifiedName(inputFlow.getQualifiedName()).equals(FlowType.DATA_FLOW);

                for (Element parameterBinding : Elements.elements(inputFlow, "ParameterBinding")) {
                    
                    String parameterBindingTarget = parameterBinding.attributeValue("target");
                    // Port parameters are keyed by binding target, so a later input element whose
                    // entering flow binds the same target reuses the earlier parameter; at most
                    // one match is expected.
                    Collection<ParameterHandler> alreadyCreatedParms = inputPortDef
                            .getParametersByParameterBindingTarget(parameterBindingTarget);
                    
                    assert (alreadyCreatedParms == null) || (alreadyCreatedParms.size() <= 1);
                    
                    ParameterHandler inputPortDefParam;
                    boolean alreadyCreated;
                    
                    if ((alreadyCreatedParms == null) || alreadyCreatedParms.isEmpty()) {
                        
                        inputPortDefParam = inputPortDef.addParameter(
                                parameterBinding.attributeValue("name"),
                                parameterBindingTarget
                                );
                        alreadyCreated = false;
                        
                    } else {
                        
                        inputPortDefParam = alreadyCreatedParms.iterator().next();
                        alreadyCreated = true;
                        
                        // Reuse is only expected for a non-empty, non-passing target.
                        assert !Strings.isNullOrEmpty(parameterBindingTarget);
                        assert !"true".equals(parameterBinding.attributeValue("passing"));
                    }
                    
                    // Registration happens even for a reused parameter, so each input element
                    // records its own mapping.
                    definitionInfo.registerInputPortParameter(inputElement, parameterBinding, inputPortDefParam);
                    // For a reused parameter, no new bindings are added to the common or case
                    // flow.
                    if (alreadyCreated) {
                        continue;
                    }
                    
                    // The passing binding is named with "_PASSING" appended, so "customer" gives
                    // "customer_PASSING"; a missing name gives "null_PASSING" through
                    // String.valueOf.
                    Element passingParam = markAsNewElement(commonFlow
                            .addElement("ParameterBinding"))
                            .addAttribute("id", "prefix:par")
                            .addAttribute("name", 
                                    new StringBuilder(String.valueOf(parameterBinding.attributeValue("name")))
                                        .append("_PASSING").toString()
                                    )
                            .addAttribute("source", inputPortDefParam.id)
                            .addAttribute("passing", "true")
                            ;
                    
                    // On the case flow, the value is taken from the passing binding by its id and
                    // sent to the original target, keeping the original passing flag.
                    Element newParameterBinding = markAsNewElement(switchFlow
                            .addElement("ParameterBinding"))
                            .addAttribute("id", "prefix:par")
                            .addAttribute("name", 
                                    parameterBinding.attributeValue("name")
                                    )
                            .addAttribute("sourceParameterBinding", 
                                    passingParam.attributeValue("id")
                                    )
                            .addAttribute("target", 
                                    parameterBinding.attributeValue("target"))
                            .addAttribute("passing",
                                    parameterBinding.attributeValue("passing"))
                            ;

                    // When the original binding was itself passing, flows leaving the input
                    // element that referred to it are pointed at the new binding.
                    if ("true".equals(parameterBinding.attributeValue("passing"))) {
                        updateOutgoingFlowsFosteredByPassingParameter(parameterBinding, newParameterBinding, inputElement);
                    }
                }
            }

            // Implicit input parameters are matched by name against binding targets and exposed as
            // port parameters named after their label.
            List<Element> inputParams = WebML2IFMLTransformerHelper.getTempInputParameters(inputElement);
            for (Element param : inputParams) {
                
                String parameterBindingTarget = param.attributeValue("name");

                Collection<ParameterHandler> alreadyCreatedParms = inputPortDef
                        .getParametersByParameterBindingTarget(parameterBindingTarget);
                
                ParameterHandler inputPortDefParam;
                boolean alreadyCreated;
                
                if ((alreadyCreatedParms == null) || alreadyCreatedParms.isEmpty()) {
                    
                    inputPortDefParam = inputPortDef.addParameter(param.attributeValue("label"), parameterBindingTarget);
                    alreadyCreated = false;
                    
                } else {
                    
                    // A second match here would break the one-parameter-per-target rule.
                    assert alreadyCreatedParms.size() == 1;
                    inputPortDefParam = alreadyCreatedParms.iterator().next();
                    alreadyCreated = true;
                    
                }
                // The implicit mapping is registered for every parameter, reused or not.
                definitionInfo.registerInputPortParameterForImplicitInputParam(inputPortDefParam, parameterBindingTarget, inputElement);
                
                if (alreadyCreated) {
                    continue;
                }
                
                // Only a newly created parameter is also registered as an ordinary input port
                // parameter of this element and given bindings.
                definitionInfo.registerInputPortParameter(inputElement, inputPortDefParam);
                
                // Carries the port parameter over the common flow to the switch, named after it
                // with "_PASSING" appended.
                Element passingParam = markAsNewElement(commonFlow
                        .addElement("ParameterBinding"))
                        .addAttribute("id", "prefix:par")
                        .addAttribute("name", 
                                new StringBuilder(String.valueOf(inputPortDefParam.name))
                                    .append("_PASSING").toString()
                                )
                        .addAttribute("source", inputPortDefParam.id)
                        .addAttribute("passing", "true")
                        ;
                
                // On the case flow, the value from the passing binding goes to the implicit
                // parameter's name; no passing attribute is set.
                markAsNewElement(switchFlow
                        .addElement("ParameterBinding"))
                        .addAttribute("id", "prefix:par")
                        .addAttribute("name", inputPortDefParam.name)
                        .addAttribute("sourceParameterBinding", 
                                    passingParam.attributeValue("id")
                                    )
                        .addAttribute("target", parameterBindingTarget)
                        ;
                
            }
        }
        
        // With no readable location, y falls back to the input port's y, read through
        // readUnchecked instead of the checked read.
        if (minY == null) {
            minY =  GraphNodeLocation.readUnchecked(inputPortDef.element).y;
        }
        
        // The switch sits 250 left of the leftmost input, so inputs at x=400 and x=300 put it at
        // x=50; with no readable location, x defaults to 200.
        if (minX == null) {
            minX = 200;
        } else {
            minX = minX - 250;
        }
        
        GraphNodeLocation.write(switchComp, minX, minY);
    }

    /**
     * Wires an input port straight to its one input element with a single success flow. The
     * element's entering-flow bindings and implicit parameters are copied onto that flow, with no
     * switch and no passing bindings.
     */
    private static void connectInputPortDefinitionToUniqueInputElement(
            PortDefinitionHandler inputPortDef, 
            DefinitionSource source,
            SingleInputDefinitionInfo definitionInfo,
            ChainTransformationContext chainTransformationContext
            ) {

        Collection<Element> inputElements = source.getInputElements();
        Element inputElement = inputElements.iterator().next();

        Element commonFlow = markAsNewElement(inputPortDef.element
                .addElement(FlowType.SUCCESS_FLOW.qualifiedName)
                .addAttribute("id", FlowType.SUCCESS_FLOW.idGeneratorCode)
                );
        // The common flow reaches the input element directly through incomingFlows.
        chainTransformationContext.incomingFlows.connectTarget(commonFlow, inputElement);
        
        for (Element inputFlow : source.getEnteringFlowsByTarget(inputElement)) {

            assert !FlowType.getByQualifiedName(inputFlow.getQualifiedName()).equals(FlowType.DATA_FLOW);

            // true skips adding a second binding when a target already has a port parameter, so
            // two entering flows binding the same target add one binding.
            createNewParameterBindings(inputFlow, commonFlow, inputPortDef, definitionInfo, inputElement, true);
        }

        // Same matching rule for implicit parameters as in the multi-input case.
        List<Element> inputParams = WebML2IFMLTransformerHelper.getTempInputParameters(inputElement);
        for (Element param : inputParams) {

            String parameterBindingTarget = param.attributeValue("name");

            Collection<ParameterHandler> alreadyCreatedParms = inputPortDef
                    .getParametersByParameterBindingTarget(parameterBindingTarget);

            ParameterHandler inputPortDefParam;
            boolean alreadyCreated;

            if ((alreadyCreatedParms == null) || alreadyCreatedParms.isEmpty()) {

                inputPortDefParam = inputPortDef.addParameter(param.attributeValue("label"), parameterBindingTarget);
                alreadyCreated = false;

            } else {

                assert alreadyCreatedParms.size() == 1;
                inputPortDefParam = alreadyCreatedParms.iterator().next();
                alreadyCreated = true;

            }
            definitionInfo.registerInputPortParameterForImplicitInputParam(inputPortDefParam, parameterBindingTarget,
                    inputElement);

            if (alreadyCreated) {
                continue;
            }

            // Binds the port parameter directly to the implicit parameter's name on the common
            // flow.
            markAsNewElement(commonFlow
                    .addElement("ParameterBinding"))
                    .addAttribute("id", "prefix:par")
                    .addAttribute("name", inputPortDefParam.name)
                    .addAttribute("source", inputPortDefParam.id)
                    .addAttribute("target", parameterBindingTarget)
                    ;
        }
    }

    /**
     * Copies each binding of masterFlow onto newFlow as a binding from an input port parameter to
     * the same target. The parameter is created on first use of a target and registered as a data
     * or regular input parameter depending on masterFlow's type.
     */
    private static void createNewParameterBindings(
            Element masterFlow,
            Element newFlow,
            PortDefinitionHandler inputPortDef,
            AbstractOriginalDefinitionInfo definitionInfo,
            Element target,
            boolean checkAlreadyCreatedDefParam
            ) {
        
        FlowType flowType = FlowType.getByQualifiedName(masterFlow.getQualifiedName());
        
        for (Element parameterBinding : Elements.elements(masterFlow, "ParameterBinding")) {

            String parameterBindingTarget = parameterBinding.attributeValue("target");
            Collection<ParameterHandler> alreadyCreatedParms = inputPortDef
                    .getParametersByParameterBindingTarget(parameterBindingTarget);

            assert (alreadyCreatedParms == null) || (alreadyCreatedParms.size() <= 1);

            ParameterHandler inputPortDefParam;
            boolean alreadyCreated;

            if ((alreadyCreatedParms == null) || alreadyCreatedParms.isEmpty()) {

                inputPortDefParam = inputPortDef.addParameter(
                        parameterBinding.attributeValue("name"),
                        parameterBindingTarget);
                alreadyCreated = false;

            } else {

                inputPortDefParam = alreadyCreatedParms.iterator().next();
                alreadyCreated = true;

                assert !Strings.isNullOrEmpty(parameterBindingTarget);
                assert !"true".equals(parameterBinding.attributeValue("passing"));
            }

            // Data flows register through the data-specific call; action flows through the regular
            // one.
            if (FlowType.DATA_FLOW == flowType) {
                definitionInfo.registerDataInputPortParameter(target, parameterBinding, inputPortDefParam);
            } else {
                definitionInfo.registerInputPortParameter(target, parameterBinding, inputPortDefParam);
            }

            // The flag decides whether a reused parameter still gets a binding. The single-input
            // path passes true and skips it, while the data-flow path passes false: two entering
            // data flows bound to target t share one port parameter, but each new flow still gets
            // its own binding.
            if (alreadyCreated && checkAlreadyCreatedDefParam) {
                continue;
            }

            Element newParameterBinding = markAsNewElement(newFlow
                    .addElement("ParameterBinding"))
                    .addAttribute("id", "prefix:par")
                    .addAttribute("name",
                            parameterBinding.attributeValue("name"))
                    .addAttribute("source", inputPortDefParam.id)
                    .addAttribute("target", parameterBindingTarget)
                    .addAttribute("passing",
                            parameterBinding.attributeValue("passing"))
                    ;

            // A passing binding also redirects references held by flows leaving the target.
            if ("true".equals(parameterBinding.attributeValue("passing"))) {
                updateOutgoingFlowsFosteredByPassingParameter(parameterBinding, newParameterBinding, target);
            }
        }
    }

    /**
     * For each data flow entering the source, adds a data flow from the input port to that flow's
     * original floating target, keeping its name, and copies its bindings through
     * createNewParameterBindings.
     */
    private static void connectInputPortDefinitionToOriginalDataFlowTargets(
            DefinitionSource source, 
            PortDefinitionHandler inputPortDef,
            AbstractOriginalDefinitionInfo definitionInfo,
            ChainTransformationContext chainTransformationContext
            ) {

        for (EnteringDataFlowInfo enteringDataFlowInfo : source.getEnteringDataFlows()) {
            
            Element enteringDataFlow = enteringDataFlowInfo.getDataFlow();
            Element originalTarget = enteringDataFlowInfo.getOriginalFloatingTarget();
            
            Element newFlow = markAsNewElement(inputPortDef.element
                    .addElement(FlowType.DATA_FLOW.qualifiedName)
                    .addAttribute("id", FlowType.DATA_FLOW.idGeneratorCode)
                    .addAttribute("name", 
                            enteringDataFlow.attributeValue("name")));
            // The new data flow is linked to the original target through incomingFlows.
            chainTransformationContext.incomingFlows.connectTarget(newFlow, originalTarget);
            
            assert FlowType.getByQualifiedName(enteringDataFlow.getQualifiedName()) == FlowType.DATA_FLOW;

            createNewParameterBindings(enteringDataFlow, newFlow, inputPortDef, definitionInfo,
                    originalTarget, false);
        }
    }
    
    /**
     * Redirects sourceParameterBinding references in flows leaving inputElement from the original
     * passing binding's id to the new binding's id, so later flows read the value through the
     * binding created inside the definition. Only exact id matches are changed; other bindings are
     * left untouched.
     */
    private static void updateOutgoingFlowsFosteredByPassingParameter(
            Element parameterBinding,
            Element newParameterBinding,
            Element inputElement
            ) {
        
        assert "true".equals(parameterBinding.attributeValue("passing"));
        
        // retrieve the id of the related parameterBinding
        String parameterBindingId = parameterBinding.attributeValue("id");
        
        // retrieve the id that will be associated with the new parameter binding
        String newParameterBindingId = newParameterBinding.attributeValue("id");
        
        // For each outgoingFlow of input element
        for (Element internalFlow : collectOutgoingFlowsLogically(inputElement)) {
            // For each parameterBinding of internalFlow
            for (Element internalFlowParameterBinding : Elements.elements(internalFlow, "ParameterBinding")) {
                // If parameterBinding is sourceParameterBinding of internalFlowParameterBinding
                if (parameterBindingId.equals(internalFlowParameterBinding.attributeValue("sourceParameterBinding"))) {
                    // Replace id of parameterBinding with the id assigned to newParameterBinding in inputElement context
                    internalFlowParameterBinding.addAttribute("sourceParameterBinding", newParameterBindingId);
                }
            }
        }
    }
}
