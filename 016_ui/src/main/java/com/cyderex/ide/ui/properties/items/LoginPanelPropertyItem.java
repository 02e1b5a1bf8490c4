/*
 * Shows, read-only, the label of the login panel that a selected login panel reference points to,
 * with one link that runs GotoLoginPanelAction to open it. refresh and the link handler both cast
 * the model to ILoginPanelReference, so the item only works on such elements. The label given to
 * the constructor is kept and reused for the link tooltip and passed to the action.
 * createPropertyControl must run before refresh, since refresh writes to the text it creates.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.properties.AbstractMFPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.ide.model.ILoginPanel;
import com.cyderex.ide.model.ILoginPanelReference;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.actions.GotoLoginPanelAction;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public final class LoginPanelPropertyItem extends AbstractMFPropertyItem {

  /**
   * Same label as given to the superclass, kept for the tooltip and the action.
   */
  private final String  fLabel;

  /**
   * Created by createPropertyControl; null until then.
   */
  private Text text;

  public LoginPanelPropertyItem(String label, int externalEditorsCount) {
    super(label, externalEditorsCount);
    fLabel = label;
  }

  public void setText(String value) {
    text.setText(value);
  }

  @Override
  public void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, Object data) {
    // A model of another type throws ClassCastException, and a null model throws
    // NullPointerException.
    ILoginPanel loginPanel = ((ILoginPanelReference) model).getLoginPanel();
    setText(WebMLElementLabelProvider.INSTANCE.getText(loginPanel));
  }

  @Override
  protected ImageHyperlink createImageHyperlink(Composite parent, final MFPropertySection propSection,
      int index) {
    // Only index 0 yields a link; any other index yields null.
    switch (index) {
    case 0: {
      // The login image is paired with the disabled form of the browse image as the second image
      // argument.
      ImageHyperlink jumpToHome = createImageHyperlink(parent, propSection, "Go to " + fLabel,
          WebMLImages.LOGIN.get(), MFImages.BROWSE.getDisabled());
      jumpToHome.addHyperlinkListener(new HyperlinkAdapter() {
        @Override
        public void linkActivated(HyperlinkEvent e) {
          // Read at click time; with no single model the click does nothing.
          IMFElement model = propSection.getSingleModel();
          if (model == null) {
            return;
          }
          GotoLoginPanelAction action = new GotoLoginPanelAction(propSection.getPart(),
              (ILoginPanelReference) model, fLabel);
          action.run();
        }
      });
      return jumpToHome;
    }
    default: {
      break;
    }
    }
    return null;
  }

  @Override
  protected Control createPropertyControl(Composite parent, MFPropertySection propSection) {
    this.text = propSection.getWidgetFactory().createText(parent, "", SWT.READ_ONLY);
    return this.text;
  }

  @Override
  protected void setEnabledCtrl(boolean ctrlEditable) {
    // Always passes false, so the text is never editable.
    super.setEnabledCtrl(false);
  }

}
