/*
 * Redirects property changes made on a web project to that project's web model before the
 * inherited mobile layout section builds the command.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IWebProject;

import org.eclipse.gef.commands.Command;

public class WebProjectLayoutMobilePropertySection extends WebModelLayoutMobilePropertySection {

  public Command getCommand(
      String qname, IMFElement model, Object value, boolean isSingleModel) {
    if (model instanceof IWebProject) {
      model = ((IWebProject)model).getWebModel();
    }
    return super.getCommand(qname, model, value, isSingleModel);
  }

}
