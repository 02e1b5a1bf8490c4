/*
 * Creates a typed action definition in a web project's action definitions editor and reports the
 * new element's ids back to the caller through a callback. The static block builds an immutable
 * map from each action definition type to its creator. Class initialization fails if a key differs
 * from its creator's type or if an enum value has no creator. create makes sure the project's
 * model editor is active and switches to the action definitions graph. It then schedules a command
 * on the display thread, and the command's hooks call the subclass's fillActionDefinition while
 * the element is built and fillResult after it runs, before handing the output map to postCreator.
 */
package com.cyderex.ide.ui.commands;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.cyderex.ide.model.IActionDefinition.ActionDefinitionType.BPM_COMPLEX_GATEWAY;
import static com.cyderex.ide.model.IActionDefinition.ActionDefinitionType.BPM_CONDITIONAL_EVENT;
import static com.cyderex.ide.model.IActionDefinition.ActionDefinitionType.BPM_DISTRIBUTION_POLICY;
import static com.cyderex.ide.model.IActionDefinition.ActionDefinitionType.BPM_SERVICE_TASK;
import static com.cyderex.ide.model.IActionDefinition.ActionDefinitionType.GENERIC;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.gef.EditParts;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.model.IActionDefinition;
import com.cyderex.ide.model.IActionDefinition.ActionDefinitionType;
import com.cyderex.ide.model.IActionDefinitionsBag;
import com.cyderex.ide.model.IErrorPortDefinition;
import com.cyderex.ide.model.IInputPortDefinition;
import com.cyderex.ide.model.IPortDefinitionParameter;
import com.cyderex.ide.model.ISuccessPortDefinition;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.commands.AddActionDefinitionWithTypeCommand.IActionDefinitionFiller;
import com.cyderex.ide.ui.editors.WebProjectEditor;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.Request;

public final class TypedActionDefinitionCreatorProvider {

  /**
   * Immutable lookup table; the checks in the static block guarantee it has exactly one entry per
   * enum constant, keyed by the creator's own type.
   */
  private static final Map<ActionDefinitionType, ITypedActionDefinitionCreator> CREATOR_BY_TYPE;
  
  static {
    ImmutableMap.Builder<ActionDefinitionType, ITypedActionDefinitionCreator> builder = ImmutableMap.builder();
    builder.put(GENERIC, new EmptyCreator(GENERIC));
    builder.put(BPM_SERVICE_TASK, new ServiceTaskCreator());
    builder.put(BPM_DISTRIBUTION_POLICY, new EmptyCreator(BPM_DISTRIBUTION_POLICY));
    builder.put(BPM_CONDITIONAL_EVENT, new EmptyCreator(BPM_CONDITIONAL_EVENT));
    builder.put(BPM_COMPLEX_GATEWAY, new ComplextGatewayCreator());
    CREATOR_BY_TYPE = builder.build();
    
    // check if map keys are equals to creator types!
    for (Entry<ActionDefinitionType, ITypedActionDefinitionCreator> entry : CREATOR_BY_TYPE.entrySet()) {
      // The cast holds because every value put above extends AbstractTypedActionDefinitionCreator.
      // Registering a creator under the wrong key, such as EmptyCreator(GENERIC) under
      // BPM_CONDITIONAL_EVENT, throws here and the class fails to initialize.
      Preconditions.checkState(entry.getKey() == ((AbstractTypedActionDefinitionCreator) entry.getValue()).type);
    }    
    
    // check if each type has an associated creator
    for (ActionDefinitionType type : ActionDefinitionType.values()) {
      // Adding a constant to ActionDefinitionType without registering a creator above makes this
      // class fail to initialize, rather than letting getCreator return null later.
      Preconditions.checkNotNull(CREATOR_BY_TYPE.get(type), "Missing creator for type %s", type);
    }
  }
  
  private TypedActionDefinitionCreatorProvider() {
    // private
  }
  
  /**
   * For any non-null type, the static checks ensure a creator is returned.
   */
  public static ITypedActionDefinitionCreator getCreator(ActionDefinitionType actionDefinitionType) {
    return CREATOR_BY_TYPE.get(actionDefinitionType);
  }
  
  abstract static class AbstractTypedActionDefinitionCreator implements ITypedActionDefinitionCreator {
    
    /**
     * Package-private so the static block can compare it with the map key; it is also the type
     * passed to the command built in create.
     */
    final ActionDefinitionType type;

    public AbstractTypedActionDefinitionCreator(ActionDefinitionType type) {
      this.type = checkNotNull(type);
    }

    /**
     * Opens the project's root "Model.wr" with the web project editor and activates the graph for
     * the project's root path. It returns the model held by that editor, which replaces the
     * caller's webProject in create.
     */
    private IWebProject openProject(IProject project) {
      IWebProject webProject;
      // open project file
      IFile modelFile = project.getFile("Model.wr");
      MFMultiEditor multiEditor = MFMultiEditor.openMultiEditor(modelFile, WebProjectEditor.class.getName());
      webProject = (IWebProject) multiEditor.getInputModel();
      multiEditor.setActiveEditor(multiEditor.getGraphEditorByPath(webProject.getXPath()));
      return webProject;
    }
    
    @Override
    public void create(final Map<String, Object> input, IProject project, IWebProject webProject,
        final Function<Map<String, Object>, Object> postCreator) {
      
      // open the project if it is not open, or is not active
      if (MFPlugin.getDefault().getFile(webProject) == null) {
        // When MFPlugin knows no file for this model instance, the project is opened so that an
        // editor holds a live model.
        webProject = openProject(project);
      }
      IMFRootElement rootElement = MFUIPlugin.getActiveMultiEditor().getInputModel();
      // Identity comparison: if the active multi-editor shows another model, the project is
      // reopened so that its editor becomes active.
      if (rootElement != webProject) {
        webProject = openProject(project);
      }
      MFGraphEditor graphEditor = MFUIPlugin.getActiveGraphEditor();
      final MFGraphEditor actionDefinitionsGraphEditor;
      final MFMultiEditor multiEditor = graphEditor.getMultiEditor();
      rootElement = multiEditor.getInputModel();      
      // After the steps above, the active editor's model must be this exact web project. Otherwise
      // this throws IllegalStateException before any editor is switched or any element is created.
      Preconditions.checkState(rootElement == webProject);

      // open the action definitions editor
      final IActionDefinitionsBag actionDefinitionsBag = webProject.getActionDefinitionsBag();
      actionDefinitionsGraphEditor = multiEditor.getGraphEditorByPath(actionDefinitionsBag.getXPath());
      multiEditor.setActiveEditor(actionDefinitionsGraphEditor);

      // creating Action Definition Element
      final String defaultName = computeDefaultName(webProject);
      // The command is built and run on the display thread, so create returns before the element
      // exists. Callers get the results only through postCreator.
      Runnable runnable = new Runnable() {
        
        @Override
        public void run() {
          try {
            // Uses the default name computed before scheduling and adds the new definition to the
            // project's action definitions bag.
            AddActionDefinitionWithTypeCommand cmd = new AddActionDefinitionWithTypeCommand(type, 
                defaultName, true, multiEditor, actionDefinitionsBag) {
              
              @Override
              protected void fillActionDefinition(IActionDefinition actionDefinition,
                  IActionDefinitionFiller actionDefinitionFiller, IMFRootElement rootElement) {
                // The base filling runs first, so the subclass hook sees the ports it expects,
                // such as the first success port.
                super.fillActionDefinition(actionDefinition, actionDefinitionFiller, rootElement);
                AbstractTypedActionDefinitionCreator.this.fillActionDefinition(actionDefinition,
                    actionDefinitionFiller, rootElement, input);
              }
              
              @Override
              protected void notifyExecuted(IMFElement newElement) {
                // Every type reports "newValue" (the new element's id) and
                // "createdNewActionDefinition". fillResult then adds type-specific keys before
                // postCreator receives the map.
                String newElementId = newElement.valueOf("@id");
                Map<String, Object> output = Maps.newHashMap();
                output.put("newValue", newElementId);
                output.put("createdNewActionDefinition", Boolean.TRUE);
                AbstractTypedActionDefinitionCreator.this.fillResult((IActionDefinition) newElement, input, output);
                postCreator.apply(output);
              }
              
              @Override
              protected void directEdit(IMFElement elem) {
                try {
                  // open the outline view
                  Workbenches.getActivePage().showView("org.eclipse.ui.views.ContentOutline");
                  //restore focus
                  actionDefinitionsGraphEditor.getOutlinePage().setFocus();
                  // select and reveal the given element
                  selectReveal(elem, true, false);
                  
                  // get the element's outline part and trigger direct edit.
                  EditPartViewer outlineView = actionDefinitionsGraphEditor.getOutlinePage()
                      .getViewer();
                  // If the element has no part in the outline viewer, this returns null. The
                  // resulting exception is caught below and only logged, so the definition stays
                  // created without direct edit.
                  EditPart editPart = EditParts.getEditPartRegistry(outlineView).get(elem);
                  editPart.performRequest(new Request("direct edit"));
                } catch (Exception exception) {
                  Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
                }
              }
            };
            cmd.setEditor(actionDefinitionsGraphEditor);
            multiEditor.getCommandStack().execute(cmd);
          } catch (Throwable exception) {
            // Catching Throwable keeps failures from escaping the async runnable; errors are
            // logged against the UI plugin's bundle.
            Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
          }
        }
      };
      // asyncExec queues the runnable to run later on the UI thread; the calling thread does not
      // wait for it.
      Displays.getDisplay().asyncExec(runnable);
    }
    
    /**
     * Hook called inside command execution after the base filling, with the caller's input map, to
     * add type-specific children to the new definition.
     */
    protected abstract void fillActionDefinition(IActionDefinition actionDefinition,IActionDefinitionFiller actionDefinitionFiller, 
        IMFRootElement rootElement, Map<String, Object> input);
    
    /**
     * Hook called after execution to put type-specific id mappings into output, which postCreator
     * then receives.
     */
    protected abstract void fillResult(IActionDefinition actionDefinition, Map<String, Object> input, Map<String, Object> output);
    
  }
  
  /**
   * Used for GENERIC, BPM_DISTRIBUTION_POLICY and BPM_CONDITIONAL_EVENT. Their output holds only
   * the two keys set in notifyExecuted.
   */
  private static final class EmptyCreator extends AbstractTypedActionDefinitionCreator {

    public EmptyCreator(ActionDefinitionType type) {
      super(type);
    }

    @Override
    protected void fillActionDefinition(IActionDefinition actionDefinition, IActionDefinitionFiller actionDefinitionFiller,
        IMFRootElement rootElement, Map<String, Object> input) {
      // nothing to do
    }

    @Override
    protected void fillResult(IActionDefinition actionDefinition, Map<String, Object> input, Map<String, Object> output) {
      // nothing to do
    }
    
  }
  
  private static final class ServiceTaskCreator extends AbstractTypedActionDefinitionCreator {

    public ServiceTaskCreator() {
      super(BPM_SERVICE_TASK);
    }

    @Override
    protected void fillActionDefinition(IActionDefinition actionDefinition, IActionDefinitionFiller actionDefinitionFiller,
        IMFRootElement rootElement, Map<String, Object> input) {
      // input must contain "activityParameterNames"; a missing entry makes the loop below throw
      // NullPointerException.
      List<String> parameterNames = (List<String>) input.get("activityParameterNames");
      IInputPortDefinition inputPortDef = actionDefinition.getInputPortDefinition();
      // Only the first success port receives parameters, so at least one success port must exist
      // after the base filling.
      ISuccessPortDefinition successPortDef = actionDefinition.getSuccessPortDefinitionList().iterator().next();
      
      // Each name yields one parameter on the input port and one on the first success port. For
      // example, names [a, b] give two parameters on each port.
      for (String name : parameterNames) {
        MFElement inputPortParamDef = WebMLElementHelper.createElement(IPortDefinitionParameter.class, 
            inputPortDef, rootElement, true, false);
        inputPortParamDef.setAttribute("name", name);
        ((MFElement) inputPortDef).addChild(inputPortParamDef, null);
        MFElement successPortParamDef = WebMLElementHelper.createElement(IPortDefinitionParameter.class, 
            successPortDef, rootElement, true, false);
        successPortParamDef.setAttribute("name", name);
        ((MFElement) successPortDef).addChild(successPortParamDef, null);
      }
    }
    
    @Override
    protected void fillResult(IActionDefinition actionDefinition, Map<String, Object> input, Map<String, Object> output) {
     // activityParametersByName must hold every parameter name created above; a missing name makes
     // get return null and the valueOf call throw.
     Map<String, IMFElement>  activityParametersByName = (Map<String, IMFElement>) input.get("activityParametersByName");
     Map<String, String> inputParamIdByActivityParamId = Maps.newHashMap();
     for (IPortDefinitionParameter param: actionDefinition.getInputPortDefinition().getPortDefinitionParameterList()) {
       String name = param.valueOf("@name");
       String activityParameterId = activityParametersByName.get(name).valueOf("@id");
       String paramId = param.valueOf("@id");
       // Keys are activity parameter ids. If two parameters share a name, they resolve to the same
       // activity parameter and the later id overwrites the earlier one.
       inputParamIdByActivityParamId.put(activityParameterId, paramId);
     }
     output.put("inputParamIdByActivityParamId", inputParamIdByActivityParamId);

     Map<String, String> successParamIdByActivityParamId = Maps.newHashMap();
     for (IPortDefinitionParameter param : actionDefinition.getSuccessPortDefinitionList().iterator().next().getPortDefinitionParameterList()) {
       String name = param.valueOf("@name");
       String activityParameterId = activityParametersByName.get(name).valueOf("@id");
       String paramId = param.valueOf("@id");
       successParamIdByActivityParamId.put(activityParameterId, paramId);
     }
     output.put("successParamIdByActivityParamId", successParamIdByActivityParamId);
    }
  }
  
  private static final class ComplextGatewayCreator extends AbstractTypedActionDefinitionCreator {

    /**
     * Vertical spacing in gr:y units between consecutive success ports, and between the last
     * success port and the error port.
     */
    private static final int DELTA_Y = 270;

    public ComplextGatewayCreator() {
      super(BPM_COMPLEX_GATEWAY);
    }

    @Override
    protected void fillActionDefinition(IActionDefinition actionDefinition, IActionDefinitionFiller actionDefinitionFiller,
        IMFRootElement rootElement, Map<String, Object> input) {
      List<String> parameterNames = (List<String>) input.get("activityParameterNames");
      // Besides the parameter names, input must contain "targetNodeNames", one success port per
      // target node.
      List<String> targetNodeNames = (List<String>) input.get("targetNodeNames");
      IInputPortDefinition inputPortDef = actionDefinition.getInputPortDefinition();
      ISuccessPortDefinition firstSuccessPortDef = actionDefinition.getSuccessPortDefinitionList().iterator().next();
      IErrorPortDefinition errrorPortDef = actionDefinition.getErrorPortDefinitionList().iterator().next();
      
      // Unlike the service task, parameters go only on the input port.
      for (String name : parameterNames) {
        MFElement inputPortParamDef = WebMLElementHelper.createElement(IPortDefinitionParameter.class, 
            inputPortDef, rootElement, true, false);
        inputPortParamDef.setAttribute("name", name);
        ((MFElement) inputPortDef).addChild(inputPortParamDef, null);
      }
      
      // no target nodes, nothing else to do..
      if (targetNodeNames.isEmpty()) {
        // With no target nodes, the base success port keeps its name and the error port keeps its
        // position.
        return;
      }
      
      // update firstSuccessPortDef
      int y = Integer.parseInt(firstSuccessPortDef.valueOf("@gr:y"));      
      // The existing first success port is reused for the first target, and each later target gets
      // a new port.
      boolean first = true;
      for (String name : targetNodeNames) {
        ISuccessPortDefinition successPortDef;
        if (first) {
          successPortDef = firstSuccessPortDef;
          first=false;
        } else {
          MFElement portDef = WebMLElementHelper.createElement(ISuccessPortDefinition.class, 
              actionDefinition, rootElement, true, false);
          portDef.setAttribute("gr:y", Integer.toString(y));
          ((MFElement) actionDefinition).addChild(portDef, null);
          successPortDef = (ISuccessPortDefinition) portDef;
        }
        ((MFElement) successPortDef).setAttribute("name", name);
        // Example: starting y 100 with targets [A, B, C]. A renames the existing port, and y
        // becomes 370. B is added at 370, and y becomes 640. C is added at 640, y becomes 910, and
        // the error port moves to 910.
        y+= DELTA_Y;
      }
      ((MFElement) errrorPortDef).setAttribute("gr:y", Integer.toString(y));
    }
    
    @Override
    protected void fillResult(IActionDefinition actionDefinition, Map<String, Object> input, Map<String, Object> output) {
      Map<String, IMFElement> activityParametersByName = (Map<String, IMFElement>) input.get("activityParametersByName");
      Map<String, IMFElement> targetNodesByNames = (Map<String, IMFElement>) input.get("targetNodesByNames");
      Map<String, String> inputParamIdByActivityParamId = Maps.newHashMap();
      
      for (IPortDefinitionParameter param: actionDefinition.getInputPortDefinition().getPortDefinitionParameterList()) {
        String name = param.valueOf("@name");
        String activityParameterId = activityParametersByName.get(name).valueOf("@id");
        String paramId = param.valueOf("@id");
        inputParamIdByActivityParamId.put(activityParameterId, paramId);
      }
      output.put("inputParamIdByActivityParamId", inputParamIdByActivityParamId);
      
      Map<String, String> successPortIdByTargetNodeId = Maps.newHashMap();
      for (ISuccessPortDefinition successPort: actionDefinition.getSuccessPortDefinitionList()) {
        String name = successPort.valueOf("@name");
        IMFElement targetNode = targetNodesByNames.get(name);
        // Success ports whose name matches no entry in targetNodesByNames are left out of the map.
        if (targetNode == null) {
          continue;
        }
        String targetNodeId = targetNode.valueOf("@id");
        String paramId = successPort.valueOf("@id");
        // Maps each target node id to the id of the success port named after it.
        successPortIdByTargetNodeId.put(targetNodeId, paramId);
      }
      output.put("successPortIdByTargetNodeId", successPortIdByTargetNodeId);
    }
    
  }
  
  /**
   * Returns the generic action definition name followed by the first number not yet used by any
   * ActionDefinition in the whole document. The candidate is inserted into a single-quoted XPath
   * literal.
   */
  public static String computeDefaultName(IMFRootElement rootElement) {
    String base = WebMLElementHelper.getGenericName(IActionDefinition.class);
    int index = 1;
    String name = base + " " + index;
    // index++ is a post-increment, so the first collision rebuilds the same name. If "X 1" exists,
    // the loop recomputes "X 1", finds it again, then tries "X 2", which costs one extra query but
    // still returns the lowest free number.
    while (rootElement.selectSingleElement("//ActionDefinition[string(@name) = '" + name + "']") != null) {
      // already another element with the same name.
      name = base + " " + index++;
    }
    return name;
  }
  
}
