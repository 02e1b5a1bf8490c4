/*
 * Shows, read-only, the label of the login definition that GotoLoginDefinitionAction resolves for
 * the selected element, and offers one link that runs that action to open the definition. refresh
 * looks the definition up and passes it through the shared label provider into the text widget.
 * The link handler reads the section's single model at click time and targets the web model of
 * that element's project. createPropertyControl must have run before refresh or setText, since
 * both write to the text field it creates.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.AbstractMFPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.ide.core.operations.WebModelClipboardHandler;
import com.cyderex.ide.model.ILoginDefinition;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.actions.GotoLoginDefinitionAction;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public final class LoginDefinitionPropertyItem extends AbstractMFPropertyItem {

  /**
   * Created by createPropertyControl; null until then.
   */
  private Text text;

  public LoginDefinitionPropertyItem(int externalEditorsCount) {
    // The label comes from the LOGIN_DEFINITION_PROPERTY descriptor rather than from the caller.
    super(WebModelClipboardHandler.LOGIN_DEFINITION_PROPERTY.getLabel(), externalEditorsCount);
  }

  public void setText(String value) {
    text.setText(value);
  }

  @Override
  public void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, Object data) {
    // Resolution from the selected element to its login definition is left to the action's static
    // helper.
    ILoginDefinition loginDefinition = GotoLoginDefinitionAction.getLoginDefinition(model);
    setText(WebMLElementLabelProvider.INSTANCE.getText(loginDefinition));
  }

  @Override
  protected ImageHyperlink createImageHyperlink(Composite parent, final MFPropertySection propSection,
      int index) {
    // Only index 0 yields a link; any other index yields null.
    switch (index) {
    case 0:
      // The same image is passed for both image arguments.
      Image img = WebMLImages.LOGIN.get();
      ImageHyperlink jumpToHome = createImageHyperlink(parent, propSection, "Go to " + getLabelText(), img,
          img);
      jumpToHome.addHyperlinkListener(new HyperlinkAdapter() {
        @Override
        public void linkActivated(HyperlinkEvent e) {
          // The model is fetched when the link is clicked, not when it is built; with no single
          // model the click does nothing.
          IMFElement model = propSection.getSingleModel();
          if (model == null) {
            return;
          }
          // The action is given the project's web model, not the selected element.
          IWebModel webModel = ((IWebMLElement) model).getWebProject().getWebModel();
          GotoLoginDefinitionAction action = new GotoLoginDefinitionAction(propSection.getPart(), webModel);
          action.run();
        }
      });
      return jumpToHome;
    default:
      break;
    }
    return null;
  }

  @Override
  protected Control createPropertyControl(Composite parent, MFPropertySection propSection) {
    text = propSection.getWidgetFactory().createText(parent, "", SWT.READ_ONLY);
    return text;
  }

  @Override
  protected void setEnabledCtrl(boolean ctrlEditable) {
    super.setEnabledCtrl(false);
  }
}
