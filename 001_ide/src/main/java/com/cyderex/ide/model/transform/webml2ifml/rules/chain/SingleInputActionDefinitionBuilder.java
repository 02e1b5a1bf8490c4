/*
 * Derives a standalone action definition for one input element of a multi-input action definition.
 * specialize creates the new definition, places an instance of the multi-input action inside it,
 * and wires the new input port to that action with a constant binding that fixes the working mode
 * plus one binding per input and data parameter. It then connects the placed action's success,
 * error and per-output events to matching ports on the new definition through
 * connectActionByNewFlow. Every created port and parameter is registered in a
 * SingleInputDefinitionInfoSpecialized, which maps the multi-input handlers to the new ones and is
 * returned once done() has been called.
 */
package com.cyderex.ide.model.transform.webml2ifml.rules.chain;

import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.cyderex.ide.model.transform.webml2ifml.WebML2IFMLTransformerHelper;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.GraphNodeLocation;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.PreTransformer;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.PreTransformer.FlowType;
import com.cyderex.ide.model.transform.webml2ifml.rules.ActionDefinitionHandler;
import com.cyderex.ide.model.transform.webml2ifml.rules.ActionDefinitionHandler.ActionEventHandler;
import com.cyderex.ide.model.transform.webml2ifml.rules.ActionDefinitionHandler.ActionHandler;
import com.cyderex.ide.model.transform.webml2ifml.rules.ActionDefinitionHandler.ParameterHandler;
import com.cyderex.ide.model.transform.webml2ifml.rules.ActionDefinitionHandler.PortDefinitionHandler;
import com.cyderex.ide.model.transform.webml2ifml.rules.chain.IMultiInputDefinitionInfo.IParameterBinding;

import org.dom4j.Element;

final class SingleInputActionDefinitionBuilder {
  
  /**
   * Holds only static helpers and is never instantiated.
   */
  private SingleInputActionDefinitionBuilder() { super(); }
  
  /**
   * The multi-input definition must provide a parameter binding for inputElement, because its code
   * drives both the fallback name and the mode-selecting binding.
   */
  static ISingleInputDefinitionInfo specialize(IMultiInputDefinitionInfo multiBaseDef, Element inputElement, ChainTransformationContext chainTransformationContext) {
    final ActionDefinitionHandler multiActionDefinition = multiBaseDef.getDefinition();
    final IParameterBinding parameterBinding = multiBaseDef.getInputBinding(inputElement);

    String actionDefinitionHandlerName = inputElement.attributeValue("name");
    if (Strings.isNullOrEmpty(actionDefinitionHandlerName)) {
      // Example: a multi definition named "Save" and a binding code "INS" give "Save [INS]";
      // String.valueOf turns a missing name into the text "null" instead of failing.
      actionDefinitionHandlerName = new StringBuilder(String.valueOf(multiActionDefinition.element.attributeValue("name")))//
          .append(" [")//
          .append(parameterBinding.getCode())//
          .append("]")//
          .toString();
    }

    ActionDefinitionHandler actionDef = ActionDefinitionHandler.createNewActionDefinition(
        actionDefinitionHandlerName, //
        chainTransformationContext.document);

    PortDefinitionHandler inputPortDef = actionDef.getInputPortDefinitionHandler();

    // The new definition is expected to come with an input port and default success and error
    // ports, which the steps below use.
    assert (inputPortDef != null);
    assert (actionDef.getDefaultSuccessPortDefinitionHandler() != null);
    assert (actionDef.getDefaultErrorPortDefinitionHandler() != null);

    SingleInputDefinitionInfoSpecialized defInfo = new SingleInputDefinitionInfoSpecialized(actionDef, multiBaseDef, inputElement);

    // The multi action is placed inside the new definition at x = 200, at the same y as the input
    // port so it lines up with it, and registered so its events can be looked up later.
    ActionHandler actionHandler = chainTransformationContext.actionHandlersCollection
        .registerActionHandler(multiActionDefinition.placeAction(//
            actionDef.element,//
            null,//
            GraphNodeLocation.get(200, GraphNodeLocation.readUnchecked(inputPortDef.element).y)//
        ));

    Element inputFlow = WebML2IFMLTransformerHelper.markAsNewElement(inputPortDef.element
        .addElement(PreTransformer.FlowType.SUCCESS_FLOW.qualifiedName)// 
        .addAttribute("id", PreTransformer.FlowType.SUCCESS_FLOW.idGeneratorCode));
    chainTransformationContext.incomingFlows.connectTarget(inputFlow, actionHandler.element);
    // This first binding passes the constant binding code as sourceValue into the mode parameter,
    // so the placed action always runs in the mode of this input element.
    WebML2IFMLTransformerHelper.markAsNewElement(inputFlow.addElement("ParameterBinding"))//
        .addAttribute("id", "prefix:par")//
        .addAttribute("name", "Working mode")//
        .addAttribute("sourceValue", parameterBinding.getCode())//
        .addAttribute("target", parameterBinding.getParameter().getIdAsInputOf(actionHandler));

    // Input-port parameters of this input come first, then the data-input parameters; the mode
    // parameter must not appear in either list, since it is bound above from a constant.
    for (ParameterHandler actionInputParam : Iterables.concat(//
        multiBaseDef.getInputPortParameters(inputElement),//
        multiBaseDef.getDataInputPortParameters())) {

      assert (parameterBinding.getParameter() != actionInputParam);

      // Looking up before creating lets a parameter that occurs in both lists reuse one input port
      // parameter instead of adding a second one.
      ParameterHandler inputPortParam = defInfo.getSpecializedParameterDefinitionHandler(actionInputParam);
      if (inputPortParam == null) {
        inputPortParam = inputPortDef.addParameter(actionInputParam.name);
        defInfo.registerSpecializedParameterDefinitionHandler(actionInputParam, inputPortParam);
      }

      WebML2IFMLTransformerHelper.markAsNewElement(inputFlow.addElement("ParameterBinding"))//
          .addAttribute("id", "prefix:par")//
          .addAttribute("source", inputPortParam.id)//
          .addAttribute("target", actionInputParam.getIdAsInputOf(actionHandler));

    }

    {
      // The placed action's success event is found through the multi definition's default success
      // port and routed to the new definition's own default success port.
      ActionEventHandler successEvent = actionHandler
          .getActionEventHandlerByDefinition(multiActionDefinition.getDefaultSuccessPortDefinitionHandler());
      connectActionByNewFlow(//
          successEvent,//
          actionDef.getDefaultSuccessPortDefinitionHandler(),//
          defInfo,//
          chainTransformationContext);
    }

    {
      ActionEventHandler errorEvent = actionHandler
          .getActionEventHandlerByDefinition(multiActionDefinition.getDefaultErrorPortDefinitionHandler());
      connectActionByNewFlow(//
          errorEvent,//
          actionDef.getDefaultErrorPortDefinitionHandler(),//
          defInfo,//
          chainTransformationContext);
    }

    // Each output port reachable from this input is copied onto the new definition with the same
    // type and name, registered as its specialization, then fed from the matching event of the
    // placed action.
    for (Element outputElement : multiBaseDef.getOutputElements(inputElement)) {
      for (PortDefinitionHandler actionOutputPort : multiBaseDef.getOutputPortDefinitions(outputElement)) {
        PortDefinitionHandler outputPort = actionDef.addPortDefinitionHandler(
            actionOutputPort.type, actionOutputPort.element.attributeValue("name"));
        defInfo.registerSpecializedPortDefinitionHandler(actionOutputPort, outputPort);
        ActionEventHandler actionEvent = actionHandler
            .getActionEventHandlerByDefinition(actionOutputPort);
        connectActionByNewFlow(//
            actionEvent,//
            outputPort,//
            defInfo,//
            chainTransformationContext);
      }
    }

    // Every registration, including those made by connectActionByNewFlow, happens before this
    // call.
    defInfo.done();

    return defInfo;

  }

  /**
   * Connect and populates a sequence flow of parameters.
   */
  private static void connectActionByNewFlow(ActionEventHandler sourceActionEvent, PortDefinitionHandler targetPortDef, SingleInputDefinitionInfoSpecialized defInfo, ChainTransformationContext chainTransformationContext) {
    // The flow element's qualified name and id code come from the source event's type, so each
    // event kind gets its own kind of flow.
    FlowType flowType = sourceActionEvent.type.flowType;
    Element outputFlow = WebML2IFMLTransformerHelper.markAsNewElement(sourceActionEvent.element.addElement(flowType.qualifiedName)//
        .addAttribute("id", flowType.idGeneratorCode));
    chainTransformationContext.incomingFlows.connectTarget(outputFlow, targetPortDef.element);
    // For every parameter of the source event's port, a same-named parameter is added to the
    // target port, recorded as its specialization, and bound source to target on the new flow.
    for (ParameterHandler actionParam : sourceActionEvent.portDefinitionHandler.getParameters()) {

      ParameterHandler newActionPortParam = targetPortDef.addParameter(actionParam.name);
      defInfo.registerSpecializedParameterDefinitionHandler(actionParam, newActionPortParam);

      WebML2IFMLTransformerHelper.markAsNewElement(outputFlow.addElement("ParameterBinding"))//
          .addAttribute("id", "prefix:par")//
          .addAttribute("source", actionParam.id)//
          .addAttribute("target", newActionPortParam.id);
    }
  }
}
