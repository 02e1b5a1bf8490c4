/*
 * Edits an action's URL fragment attribute, a space-separated list of ids that refer to port
 * definition parameters, chosen in a multi-selection dialog. refresh runs the inherited refresh
 * first and then replaces the text with a "/{label}" path built from those ids, enabling the field
 * only when URL fragments apply. The dialog offers the parameters the action can use, sorted by
 * label, with the already checked ones moved to the front.
 */
package com.cyderex.ide.ui.properties.items;

import com.google.common.collect.Lists;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.IdRefsPropertyItem;
import com.cyderex.commons.mf.ui.viewers.IMFElementLabelProvider;
import com.cyderex.ide.core.operations.ActionClipboardHandler;
import com.cyderex.ide.core.operations.ActionPostUpdateStrategy;
import com.cyderex.ide.model.IAction;
import com.cyderex.ide.model.IPortDefinitionParameter;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.viewers.WebMLCaseInsensitiveLabelComparator;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.swt.widgets.Text;

public final class URLFragmentPropertyItem extends IdRefsPropertyItem {

  public URLFragmentPropertyItem(int externalEditorsCount) {
    this(ActionClipboardHandler.URL_FRAGMENT_PROPERTY.getLabel(), externalEditorsCount);
  }

  private URLFragmentPropertyItem(final String labelText, int externalEditorsCount) {
    super(ActionClipboardHandler.URL_FRAGMENT_PROPERTY.getAttributeName(), labelText, "Choose " + labelText + ':', false, externalEditorsCount);
  }

  public boolean enableDialogMultiSelection(IMFElement elem) {
    return true;
  }

  @Override
  public void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, Object data) {
    // The inherited refresh runs first so the text and enablement set below take precedence over
    // it.
    super.refresh(models, model, commonParent, data);
    if (model == null) {
      ((Text) ctrl).setText("");
      setEnabled(false);
    } else { 
      IWebModel webModel = ((IWebProject) model.getRootElement()).getWebModel();
      IAction action = (IAction) model;
      // Both conditions are needed: the web model must have @enableURLFragments exactly "true",
      // and the action must have a definition.
      boolean urlFragmentsEnabled = "true".equals(webModel.valueOf("@enableURLFragments")) && action.getDefinition() != null;
      if (urlFragmentsEnabled) {
        String value = model.valueOf('@' + getAttributeName());
        StringBuffer sb = new StringBuffer();
        // Each id becomes one segment; for example "p1 p2" with labels Id and Name shows as
        // "/{Id}/{Name}".
        for (String token : StringUtils.split(value, ' ')) {
          String label = WebMLElementLabelProvider.getIdRefsValueAsText(model.getRootElement(), token);
          sb.append("/{" + label + "}");
        }
        ((Text) ctrl).setText(sb.toString());
      } else {
        ((Text) ctrl).setText("");
      }
      setEnabled(urlFragmentsEnabled);
    }
  }

  protected String getHelpContextId() {
    return null;
  }

  @Override
  protected IBaseLabelProvider getDialogLabelProvider() {
    return WebMLElementLabelProvider.INSTANCE;
  }

  @Override
  protected List<?> getAvailableElements(IMFElement elem, boolean multiple) {
    IAction action = (IAction) elem;
    List<IPortDefinitionParameter> parameters = ActionPostUpdateStrategy.getAvailableURLFragmentParameters(action);
    // The list returned by the helper is sorted in place before it is handed to the dialog.
    Collections.sort(parameters, WebMLCaseInsensitiveLabelComparator.INSTANCE);
    return parameters;
  }

  @Override
  protected void reorderAvailableElements(List<IMFElement> allElements, List<IMFElement> checkedElements) {
    List<IMFElement> oldList = Lists.newArrayList(allElements);
    List<IMFElement> newList = Lists.newArrayList(checkedElements);
    oldList.removeAll(checkedElements);
    newList.addAll(oldList);
    // The caller's list is rewritten in place instead of being replaced, so its reference stays
    // valid.
    allElements.clear();
    allElements.addAll(newList);
  }

  @Override
  protected final IMFElementLabelProvider getMFElementLabelProvider() {
    return WebMLElementLabelProvider.INSTANCE;
  }

}
