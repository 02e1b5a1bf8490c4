/*
 * Shows a navigation flow's component computations as a read-only count with two hyperlinks. The
 * edit link opens a dialog and applies its result through ComponentComputationsCommand. The clear
 * link runs the same command with a null map. refresh recomputes the count and stores it in a
 * field, updates the text, and enables the item only for flows that isChainEndingGenericFlow
 * accepts. setEnabledBtns reads the stored count so the clear link stays off when there is nothing
 * to clear. clearLink is assigned in createImageHyperlink for index 1, so refresh and
 * setEnabledBtns need that link to exist first.
 */
package com.cyderex.ide.ui.properties.items;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.AbstractMFPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.ide.core.operations.NavigationFlowPostUpdateStrategy;
import com.cyderex.ide.model.INavigationFlow;
import com.cyderex.ide.ui.commands.ComponentComputationsCommand;
import com.cyderex.ide.ui.dialogs.ComponentComputationsDialog;

import java.util.List;
import java.util.Map;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

/**
 * The property item showing the component computations of a navigation flow.
 * 
 */
public final class ComponentComputationsPropertyItem extends AbstractMFPropertyItem {

  //++ Fields

  private ImageHyperlink clearLink;
  /**
   * Cached by refresh so that setEnabledBtns can gate the clear link without reading the model. It
   * starts at 0, so the clear link stays disabled until the first refresh.
   */
  private int componentComputationsCount = 0;

  //++ Constructor

  /**
   * Constructs a new ComponentComputationsPropertyItem.
   * 
   * @param externalEditorsCount
   *          the number of the external editors.
   */
  public ComponentComputationsPropertyItem(final int externalEditorsCount) {
    super("Component Computations", externalEditorsCount);

    // This matches the two links that createImageHyperlink builds for indexes 0 and 1. A smaller
    // count throws IllegalArgumentException, but only after the superclass constructor has already
    // run.
    Preconditions.checkArgument(externalEditorsCount >= 2);
  }

  /** {@inheritDoc} */
  @SuppressWarnings("deprecation")
  @Override
  protected Control createPropertyControl(final Composite parent, final MFPropertySection propSection) {
    // The text only displays the count; setEnabledCtrl always passes false, so it is never
    // editable whatever the section requests.
    Text attrText = propSection.getWidgetFactory().createText(parent, "");
    return attrText;
  }

  /** {@inheritDoc} */
  @Override
  public void refresh(final List<IMFElement> models, final IMFElement model, final IMFElement commonParent, final Object data) {
    INavigationFlow flow = (INavigationFlow) model;
    // The plural form is chosen from the size, for example 0 gives "0 computations", 1 gives "1
    // computation" and 3 gives "3 computations".
    componentComputationsCount = flow.getComponentComputationList().size();
    String text = new StringBuilder()
        .append(componentComputationsCount)
        .append((componentComputationsCount != 1)? " computations" : " computation")
        .toString();
    ((Text) ctrl).setText(text);
    clearLink.setEnabled(componentComputationsCount > 0);
    // Whole-item enablement depends only on the kind of flow, not on the count; the clear link is
    // narrowed further in setEnabledBtns.
    setEnabled(NavigationFlowPostUpdateStrategy.isChainEndingGenericFlow(flow));
  }

  /** {@inheritDoc} */
  @Override
  protected void setEnabledCtrl(boolean ctrlEditable) {
    // The requested flag is ignored so the count text is always read-only.
    super.setEnabledCtrl(false);
  }

  /** {@inheritDoc} */
  @Override
  protected void setEnabledBtns(boolean btnEditable) {
    super.setEnabledBtns(btnEditable);
    // Applied after the super call so that, with an empty list, the clear link ends up disabled
    // whatever btnEditable says; with a non-empty list it follows btnEditable.
    clearLink.setEnabled(btnEditable && componentComputationsCount > 0);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected ImageHyperlink createImageHyperlink(final Composite parent, final MFPropertySection propSection, final int index) {
    // Index 0 is the edit link: dialog, then command, then valueChanged.
    if (index == 0) {
      ImageHyperlink editLink = createEditHyperlink(parent, propSection);
      editLink.addHyperlinkListener(new HyperlinkAdapter(){

        @Override
        public void linkActivated(HyperlinkEvent e) {
          INavigationFlow flow = (INavigationFlow) propSection.getSingleModel();
          // Without a single selected flow there is nothing to edit, so the click is ignored.
          if ( flow == null ) {
            return;
          }
            
          ComponentComputationsDialog dialog = new ComponentComputationsDialog(
            Workbenches.getActiveShell(), getLabelText(), flow);
          // Cancelling or closing the dialog leaves the model untouched.
          if ( dialog.open() != Window.OK ) {
            return;
          }
          Map<String, String> newComponentComputations = dialog.getResult();
          if ( newComponentComputations == null ) {
            return;
          }
          ComponentComputationsCommand command = new ComponentComputationsCommand(flow, 
            newComponentComputations, propSection.getEditPartViewer());
          if ( command != null && command.canExecute() ) {
            // The command is handed to the section rather than executed here, labelled for example
            // "Change Component Computations".
            propSection.valueChanged(getPropertyId(), command, "Change " + getLabelText());
          }
        }
      });
      return editLink;
    }
    if (index == 1) {
      clearLink = createClearHyperlink(parent, propSection);
      clearLink.addHyperlinkListener(new HyperlinkAdapter(){

        @Override
        public void linkActivated(HyperlinkEvent e) {
          INavigationFlow flow = (INavigationFlow) propSection.getSingleModel();
          if ( flow == null ) {
            return;
          }
          // A null map is what this link passes to request clearing, labelled "Clear Component
          // Computations".
          ComponentComputationsCommand command = new ComponentComputationsCommand(flow, 
            null, propSection.getEditPartViewer());
          if ( command != null && command.canExecute() ) {
            propSection.valueChanged(getPropertyId(), command, "Clear " + getLabelText());
          }
        }
      });
      return clearLink;
    }
    // Any other index gets no link.
    return null;
  }
}
