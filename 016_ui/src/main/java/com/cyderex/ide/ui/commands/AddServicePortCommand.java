/*
 * Adds a service port to the single selected service view, together with an events container, an
 * operations container and one Solicit operation inside the operations container. execute resolves
 * the components project type from the root's file and uses it to look up the Solicit plugin type
 * among the referenced projects. That plugin type then supplies the operation's id prefix, name
 * prefix and default attribute values. undo deletes the port, and redo re-adds the same port
 * object.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IEvents;
import com.cyderex.ide.model.IOperation;
import com.cyderex.ide.model.IOperations;
import com.cyderex.ide.model.IServicePort;
import com.cyderex.ide.model.IServiceView;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.units.core.IPluginProperty;
import com.cyderex.ide.units.core.ITopPluginType;

import org.eclipse.core.resources.IProject;
import org.eclipse.draw2d.geometry.Point;

public final class AddServicePortCommand extends SelectionCommand {
  private IMFElement parent;
  private IServicePort newServicePort;

  public AddServicePortCommand(final String modelId){
    super(modelId);
  }
  
  @Override
  public final boolean canExecute() {
    final IMFElement model = getSingleSelectedModel();
    // False unless exactly one element is selected, and then true only for a service view.
    if ((getSelection() == null) || (getSelection().size() != 1)) {
      return false;
    }
    if (model instanceof IServiceView) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public final void execute() {
    parent = getSingleSelectedModel();
    setRootElement(parent);
    final IMFRootElement root = parent.getRootElement();
    final ComponentsProjectType componentsProjectType = ComponentsProjectType
        .getSupportedType(MFPlugin.getDefault().getFile(root).getProject());

    newServicePort = createElement(IServicePort.class, getModelId());

    // The drop point, if any, is made relative to the view and stored before gr:x and gr:y are
    // written.
    final Point location = getLocation();
    if (location != null) {
      WebMLElementCommandHelper.updateLocation(location, newServicePort, parent);
      setLocation(location);
    }
    setLocation(newServicePort, "gr:x", "gr:y");

    // The port id is the first free one under the view's id, and its index forms the name; e.g.
    // index 3 gives ServicePort 3.
    IMFIdProvider.FirstFreeId id = root.getIdProvider().getFirstFreeId(
        parent.valueOf("@id"), IServicePort.class, null, true);
    setAttribute(newServicePort, "id", id.idValue);
    setAttribute(newServicePort, "name", "ServicePort " + id.idIndex);
    addChild(newServicePort, parent, null);

    // An empty events container is added first, then the operations container that later receives
    // the solicit.
    addChild(createElement(IEvents.class, getModelId()), newServicePort, null);
    final IOperations operationUnits = createElement(IOperations.class, getModelId());
    addChild(operationUnits, newServicePort, null);

    // now add a solicit
    final IProject[] referencedProjects = MFPlugin.getDefault()
        .getReferencedProjects(root);
    final ITopPluginType<?, ?, ?> unitType = (ITopPluginType) UnitHelper.getTypeByName("Solicit",
        referencedProjects, componentsProjectType);
    final IOperation newUnit = (IOperation) createGenericElement(IOperation.class,
        unitType.getName(), getModelId());
    // The operation id is scoped to the port, which is the operations container's parent, and uses
    // the plugin type's id prefix instead of a model class.
    id = root.getIdProvider().getFirstFreeId(
        operationUnits.getParentElement().valueOf("@id"),
        unitType.getIdPrefix(), null, true);
    setAttribute(newUnit, "id", id.idValue);
    setAttribute(newUnit, "name",
        unitType.getNamePrefix() + id.idIndex);
    // Initialize unit default values
    for (final IPluginProperty prop : unitType.getProperties()) {
      // A property is written only when both its default value and its attribute name are
      // non-empty.
      final String defaultValue = prop.get("defaultValue");
      if (defaultValue.equals("")) {
        continue;
      }
      final String attrName = prop.get("attributeName");
      if (attrName.equals("")) {
        continue;
      }
      setAttribute(newUnit, attrName, defaultValue);
    }
    addChild(newUnit, operationUnits, null);
    
    endOperationSession();

    setLabel("Add " + WebMLElementLabelProvider.INSTANCE.getText(newServicePort));
    directEdit(newServicePort);
  }
  
  @Override
  public final void undo() {
    // Undo and redo act only on the port itself; the events, operations and solicit created in
    // execute are its children and are not handled separately here.
    delete(newServicePort);
    endOperationSession();
    select(parent);
  }
  
  @Override
  public final void redo() {
    addChild(newServicePort, parent, null);
    endOperationSession();
    select(newServicePort);
  }

}
