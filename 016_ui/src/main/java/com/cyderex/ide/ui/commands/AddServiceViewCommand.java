/*
 * Adds a service view to a web model from a caller-supplied property map and opens its editor.
 * execute gives the view the first free service view id under the web model's parent id and takes
 * its name from props. It marks the view secure only when the secure entry is Boolean.TRUE. redo
 * re-adds the same view and reopens its editor, while undo only removes the view.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.ide.model.IServiceView;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.Map;

public final class AddServiceViewCommand extends AbstractMFCommand {
  private IWebModel webModel;
  private IServiceView newServiceView;
  private final Map<String, Object> props;
  private MFMultiEditor multiEditor;

    
  public AddServiceViewCommand(final IWebModel webModel, final Map<String, Object> props, final MFMultiEditor multiEditor) {
    super(webModel);
    this.webModel = webModel;
    this.props = props;
    this.multiEditor = multiEditor;
  }

  @Override
  public final void execute() {
    newServiceView = createElement(IServiceView.class, getModelId());
    final String parentId = MFElementHelper.getParentId(webModel);
    final IMFIdProvider.FirstFreeId id = webModel.getRootElement().getIdProvider().getFirstFreeId(parentId, IServiceView.class, null, true);
    setAttribute(newServiceView, "id", id.idValue);
    // A non-String name entry makes this cast throw ClassCastException.
    setAttribute(newServiceView, "name", (String) props.get("name"));
    // Boolean.TRUE.equals is false for a missing, null or non-Boolean entry, so the attribute is
    // only ever written as true.
    if (Boolean.TRUE.equals(props.get("secure"))) {
      setAttribute(newServiceView, "secure", "true");
    }  
    
    addChild(newServiceView, webModel, null);
    endOperationSession();
    setLabel("Add " + WebMLElementLabelProvider.INSTANCE.getText(newServiceView));
    // The editor is looked up after endOperationSession, once the view is attached to the web
    // model.
    setEditor(multiEditor.getEditor(newServiceView));
    activate(getEditor());
  }

  @Override
  public final void undo() {
    delete(newServiceView);
    endOperationSession();
  }

  @Override
  public final void redo() {
    addChild(newServiceView, webModel, null);
    endOperationSession();
    setEditor(multiEditor.getEditor(newServiceView));
    activate(getEditor());
  }

}
