/*
 * Builds a new action definition in the document with a single logout component, and returns the
 * four ids other rules need in order to refer to it. create asks ActionDefinitionHandler for a
 * fresh definition and adds the logout element under its operation units. It then connects the
 * input port to the logout, and the logout to the default success port, with success flows, and
 * the logout to the default error port with an error flow. The logout's "modelElement" output is
 * bound to a new "ModelElement" parameter of the success port. The constructor rejects null or
 * empty ids, so a returned instance always carries all four.
 */
package com.cyderex.ide.model.transform.webml2ifml.rules;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.ide.model.transform.webml2ifml.WebML2IFMLTransformerHelper;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.GraphNodeLocation;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.PreTransformer;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

final class LogoutActionDefinition {

  /**
   * Private, so instances come only from create, which supplies ids taken from elements it has
   * just built.
   */
  private LogoutActionDefinition(String id, String successPortId, String errorPortId, String modelElementParameterId) {
    this.id = checkNotEmpty(id);
    this.successPortId = checkNotEmpty(successPortId);
    this.errorPortId = checkNotEmpty(errorPortId);
    this.modelElementParameterId = checkNotEmpty(modelElementParameterId);
  }

  /**
   * Throws IllegalArgumentException for null or empty values.
   */
  private static String checkNotEmpty(String value) {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(value));
    return value;
  }

  /**
   * Id of the action definition created by create.
   */
  public final String id;
  /*
   * The default success output port
   */
  public final String successPortId;
  /*
   * The default error output port
   */
  public final String errorPortId;
  /*
   * The parameter of the output port "successPortId"
   */
  public final String modelElementParameterId;

  public static LogoutActionDefinition create(Document document, DocumentFactory documentFactory, String name, String siteView, boolean invalidateSession) {
    final ActionDefinitionHandler actionDefinitionHandler = ActionDefinitionHandler.createNewActionDefinition(name, document);
    // Takes the first input port. If the handler has none, next() throws NoSuchElementException.
    final ActionDefinitionHandler.PortDefinitionHandler inputPortDefinitionHandler = actionDefinitionHandler
        .getPortDefinitionHandlersByType(ActionDefinitionHandler.PortDefinitionHandlerType.INPUT)
        .iterator()
        .next();
    final ActionDefinitionHandler.PortDefinitionHandler successPortDefinitionHandler = actionDefinitionHandler
        .getDefaultSuccessPortDefinitionHandler();
    final ActionDefinitionHandler.PortDefinitionHandler errorPortDefinitionHandler = actionDefinitionHandler
        .getDefaultErrorPortDefinitionHandler();

    // The element is flagged through markAsNewElement and then placed at graph position 200, 5.
    final Element logout = WebML2IFMLTransformerHelper
        .markAsNewElement(actionDefinitionHandler.operationUnitsElement.addElement(PreTransformer.getNewComponentQualifiedName("LogoutUnit")))
        .addAttribute("id", "prefix:lou");
    logout.addAttribute("name", name);
    GraphNodeLocation.write(logout, 200, 5);
    // siteView is written only when non-empty, and invalidateSession only when true, so otherwise
    // the attributes are absent.
    if (!Strings.isNullOrEmpty(siteView)) {
      logout.addAttribute("siteView", siteView);
    }
    if (invalidateSession) {
      logout.addAttribute("invalidateSession", "true");
    }
    // The parameter has to exist before the binding is built, because the binding uses its name
    // and id.
    final ActionDefinitionHandler.ParameterHandler modelElementParameterHandler = successPortDefinitionHandler
        .addParameter("ModelElement");
    AbstractNodeTransformation.connect(PreTransformer.FlowType.SUCCESS_FLOW, inputPortDefinitionHandler.element, logout);
    final Element successFlow = AbstractNodeTransformation.connect(PreTransformer.FlowType.SUCCESS_FLOW, logout, successPortDefinitionHandler.element);
    final Element parameter = WebML2IFMLTransformerHelper
        .markAsNewElement(successFlow.addElement("ParameterBinding"))
        .addAttribute("id", "prefix:par");
    // For a parameter handler named "p", the binding is named "Model Element_p".
    parameter.addAttribute("name", "Model Element_" + modelElementParameterHandler.name);
    parameter.addAttribute("source", "modelElement");
    parameter.addAttribute("target", modelElementParameterHandler.id);
    AbstractNodeTransformation.connect(PreTransformer.FlowType.ERROR_FLOW, logout, errorPortDefinitionHandler.element);
    return new LogoutActionDefinition(actionDefinitionHandler.id, successPortDefinitionHandler.id, errorPortDefinitionHandler.id, modelElementParameterHandler.id);
  }
}
