/*
 * Adds a site view to a web model from caller-supplied properties and opens its editor. When the
 * web model has no home site view, the new view becomes the home. The changedHomeRef flag records
 * at execute time whether the home reference was taken over, and undo clears and redo restores the
 * reference only in that case. Attributes are written directly on the MFElement rather than
 * through setAttribute.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.Map;

public final class AddSiteViewCommand extends AbstractMFCommand {
  private IWebModel webModel;
  private ISiteView newView;
  private final Map<String, Object> props;
  private MFMultiEditor multiEditor;
 
  /**
   * True only when execute found homeSiteView empty, so undo and redo never touch a home reference
   * that belonged to another view.
   */
  private boolean changedHomeRef;
  
  public AddSiteViewCommand(final IWebModel webModel, final Map<String, Object> props, final MFMultiEditor multiEditor) {
    super(webModel);
    this.webModel = webModel;
    this.props = props;
    this.multiEditor = multiEditor;
  }

  @Override
  public final void execute() {
    final String parentId = MFElementHelper.getParentId(webModel);
    newView = createElement(ISiteView.class, getModelId());
    final IMFIdProvider.FirstFreeId id = webModel.getRootElement().getIdProvider().getFirstFreeId(parentId, ISiteView.class, null, true);
    ((MFElement) newView).setAttribute("id", id.idValue);
    ((MFElement) newView).setAttribute("name", (String) props.get("name"));
    // Each flag is written only for an entry equal to Boolean.TRUE; absent, null or false entries
    // leave the attribute off.
    if (Boolean.TRUE.equals(props.get("protected"))) {
      ((MFElement) newView).setAttribute("protected", "true");
    }  
    if (Boolean.TRUE.equals(props.get("secure"))) {
      ((MFElement) newView).setAttribute("secure", "true");
    }  
    if (Boolean.TRUE.equals(props.get("localized"))) {
      ((MFElement) newView).setAttribute("localized", "true");
    }  
    addChild(newView, webModel, null);
    // An empty homeSiteView means no home is set yet, e.g. when this is the web model's first site
    // view.
    if (webModel.valueOf("@homeSiteView").equals("")) {
      changedHomeRef = true;
      ((MFElement) webModel).setAttribute("homeSiteView", newView.valueOf("@id"));
    }
    endOperationSession();
    setLabel("Add " + WebMLElementLabelProvider.INSTANCE.getText(newView));
    setEditor(multiEditor.getEditor(newView));
    activate(getEditor());
  }

  @Override
  public final void undo() {
    // Clearing to null instead of restoring an earlier value is enough, because the flag is set
    // only when the value was empty.
    if (changedHomeRef) {
      ((MFElement) webModel).setAttribute("homeSiteView", null);
    }
    delete(newView);
    endOperationSession();
  }
  
  @Override
  public final void redo() {
    addChild(newView, webModel, null);
    if (changedHomeRef) {
      ((MFElement) webModel).setAttribute("homeSiteView", newView.valueOf("@id"));
    }
    endOperationSession();
    setEditor(multiEditor.getEditor(newView));
    activate(getEditor());
  }

}
