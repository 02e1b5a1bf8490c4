/*
 * Shows a login panel's login flag as a three-state boolean item: UNKNOWN with no model, otherwise
 * CHECKED or UNCHECKED from isLogin. After each refresh the item is enabled only when the panel
 * has a parent login panel reference.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State;
import com.cyderex.ide.model.ILoginPanel;
import com.cyderex.ide.model.ILoginPanelReference;

import java.util.List;

public final class LoginStatusPropertyItem extends NewBooleanPropertyItem {

  public LoginStatusPropertyItem(int externalEditorsCount) {
    super("login", "Login", externalEditorsCount);
  }

  @Override
  protected State getSingleState(IMFElement model, Object data) {
    if (model == null) {
      return State.UNKNOWN;
    } else if (((ILoginPanel) model).isLogin()) {
      return State.CHECKED;
    } else {
      return State.UNCHECKED;
    }
  }

  @Override
  protected void handlePostRefresh(List<IMFElement> models, IMFElement model, IMFElement commonParent,
      Object data) {
    // The superclass refresh runs first so the enabled state set below is the last one applied.
    super.handlePostRefresh(models, model, commonParent, data);
    ILoginPanelReference holderRef = ((ILoginPanel) model).getParentLoginPanelReference();
    setEnabled(holderRef != null);
  }
}
