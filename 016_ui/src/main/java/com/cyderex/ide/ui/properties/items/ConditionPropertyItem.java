/*
 * Edits one kind of visibility condition, selected by a VisibilityConditionTypes.Type, on a model
 * element using a read-only combo and two hyperlinks. setModel does the work that the no-op
 * refresh skips. It reads the local condition id from the attribute or its "Variable" form, and
 * otherwise falls back to the condition the layout explorer resolves. It fills the combo with the
 * available ids behind an empty first entry and updates the link images. A combo selection issues
 * SetConditionCommand. The first link toggles the "Negated" attribute. The second edits the
 * element's conditional child elements in a dialog and issues SetConditionalVisibilityCommand if
 * the list changed. The values array is filled by setItems and read by the selection listener; its
 * indexes match the combo labels.
 */
package com.cyderex.ide.ui.properties.items;

import com.google.common.base.Strings;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;
import com.cyderex.commons.mf.ui.properties.AbstractMFPropertyItem;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.mf.ui.swt.CCombo2;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.operations.VisibilityConditionTypes;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.SetConditionCommand;
import com.cyderex.ide.ui.commands.SetConditionalVisibilityCommand;
import com.cyderex.ide.ui.dialogs.ConditionalVisibilityDialog;
import com.cyderex.ide.ui.dialogs.ConditionalVisibilityInfo;
import com.cyderex.model.query.AbstractLayoutModelExplorer;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

/**
 * A property item to choose a visibility condition, toggle its negation and edit its conditional definitions.
 * 
 */
public final class ConditionPropertyItem extends AbstractMFPropertyItem {

  //++ Fields

  private VisibilityConditionTypes.Type type;
  /**
   * These are condition ids at the same indexes as the combo labels, with the empty entry at index
   * 0; the combo listener maps a selection index back through this array.
   */
  public String[] values;

  //++ Constructor
  /**
   * Constructs a new ConditionPropertyItem.
   * 
   * @param type
   *          the value of type.
   * @param externalEditorsCount
   *          the number of the external editors.
   */
  public ConditionPropertyItem(final VisibilityConditionTypes.Type type, final int externalEditorsCount) {
    // The item label comes from the condition type.
    super(type.label, externalEditorsCount);
    this.type = type;
  }

  //++ Public Methods

  /** {@inheritDoc} */
  @Deprecated
  @Override
  public void refresh(final List<IMFElement> models, final IMFElement model, final IMFElement commonParent, Object data) {
    //do nothing
  }

  public void setModel(IMFElement model, AbstractLayoutModelExplorer<?> layoutUtils) {
    // The lookup order is "@" + attrName first, then "@" + attrName + "Variable" when the first is
    // null or empty.
    String localValue = model.valueOf("@" + type.attrName);
    if (Strings.isNullOrEmpty(localValue)) {
      localValue = model.valueOf("@" + type.attrName + "Variable");
    }
    // Only the exact string "true" counts as negated; any other value or an absent attribute means
    // not negated.
    boolean negated = model.valueOf("@" + type.attrName + "Negated").equals("true");
    // This is never read from the model here, so this call never makes refreshHyperlinkImages
    // choose NEGATED_HIN.
    boolean inheritedNegated = false;
    String inheritedValue;
    if (Strings.isNullOrEmpty(localValue)) {
      // With no local value, the layout explorer is asked which condition applies to the
      // underlying DOM element for this layout and condition type. orNull turns an absent id into
      // null, which setItems shows as "<Undefined>".
      String currentValue = layoutUtils.getCondition(((MFElement) model).getDOMElement(), 
          type.layoutType, type.conditionType)
              .getConditionId().orNull();
      inheritedValue = currentValue;
    } else {
      inheritedValue = localValue;
    }
    Pair<List<String>, List<String>> pair = ConditionalVisibilityDialog.getAvailableConditionExpressions(model);
    // The lists are copied so that inserting the empty entry does not modify the lists held by the
    // pair.
    List<String> idRefsList = new ArrayList<String>(pair.first);
    List<String> namesList = new ArrayList<String>(pair.second);

    // The blank entry is added to both lists at the same index so ids and labels stay aligned;
    // selecting it passes an empty id to SetConditionCommand.
    idRefsList.add(0, "");
    namesList.add(0, "");

    // When a local value exists it is passed as both current and inherited, so setItems takes its
    // local branch.
    setItems(idRefsList.toArray(new String[0]), namesList.toArray(new String[0]), localValue, inheritedValue);
    refreshHyperlinkImages(model, localValue, negated, inheritedNegated); 
  }

  /** {@inheritDoc} */
  @Override
  protected ImageHyperlink createImageHyperlink( Composite parent, final MFPropertySection propSection, final int index) {
    if (index == 0) {
      Image image = WebMLImages.NEGATED.get();
      // The "Negated" link toggles the negation attribute of the local condition.
      final ImageHyperlink negHyperLink = createImageHyperlink(parent, propSection, "Negated", image, null);
      negHyperLink.addHyperlinkListener(new HyperlinkAdapter() {

        @Override
        public void linkActivated(HyperlinkEvent e) {
          IMFElement model = propSection.getSingleModel();
          if (model == null) {
            return;
          }
          // A web project selection is redirected to its web model, as in every handler of this
          // item.
          if (model instanceof IWebProject) {
            model = ((IWebProject) model).getWebModel();
          }
          String localValue = model.valueOf("@" + type.attrName);
          if (StringUtils.isBlank(localValue)) {
            localValue = model.valueOf("@" + type.attrName + "Variable");
          }
          // Toggling happens only when a local condition or variable is set, so an inherited
          // condition cannot be negated from here.
          if (!StringUtils.isBlank(localValue)) {
          boolean negated = model.valueOf("@" + type.attrName + "Negated").equals("true");
            // Writes "true" when not negated and null when negated; for example a current "true"
            // becomes null, which the command receives in place of a value.
            propSection.valueChanged("", new SetAttributeCommand(model, type.attrName + "Negated", negated? null : "true", model.getModelId(), propSection.getEditPartViewer()), "Change " + getLabelText()); 
          }
        }
      });
      return negHyperLink;
    }
    if (index == 1) {
      Image image = WebMLImages.CONDITIONAL.get();
      // The tooltip is built from the type, as "Conditional " + type.state.
      final ImageHyperlink condHyperLink = createImageHyperlink(parent, propSection, "Conditional " + type.state, image,
              null);
      condHyperLink.addHyperlinkListener(new HyperlinkAdapter() {

        @Override
        public void linkActivated(HyperlinkEvent e) {
          editConditionalVisibility( condHyperLink.getShell(), propSection);
        }
      });
      return condHyperLink;
    }
    return null;
  }

  /**
   * Builds dialog rows from the model's conditional child elements and keeps a parallel snapshot
   * so that only a real change produces a command.
   */
  protected void editConditionalVisibility( Shell shell, final MFPropertySection propSection) {
    IMFElement model = propSection.getSingleModel();
    if ( model == null ) {
      return;
    }
    if (model instanceof IWebProject) {
      model = ((IWebProject) model).getWebModel();
    }
    // Get from the model all the conditional visibility
    List<IMFElement> condtionalElems = getCondtionalElements(model);
    List<ConditionalVisibilityInfo> dialogInput = new ArrayList<ConditionalVisibilityInfo>();
    List<ConditionalVisibilityInfo> oldInfos = new ArrayList<ConditionalVisibilityInfo>();
    for( IMFElement condtionalElem : condtionalElems ) {
      String condId = condtionalElem.valueOf("@condition");
      // The id falls back to the conditionVariable attribute when the condition attribute is
      // empty.
      condId = StringUtils.defaultIfEmpty(condId, condtionalElem.valueOf("@conditionVariable"));
      String script = condtionalElem.getText();
      ConditionalVisibilityInfo info = new ConditionalVisibilityInfo(condId, script, model.getRootElement());
      dialogInput.add(info);
      // The dialog may edit the infos in dialogInput, so a copy is kept to compare against
      // afterwards.
      ConditionalVisibilityInfo oldInfo = new ConditionalVisibilityInfo(info);
      oldInfos.add(oldInfo);
    }
    ConditionalVisibilityDialog defDialog = new ConditionalVisibilityDialog(shell, dialogInput, type, model);
    if( defDialog.open() == Window.OK ) {
      List<ConditionalVisibilityInfo> newInfos = defDialog.getConditionalVisibilityList();
      // List equality compares the entries pairwise, so a dialog confirmed without changes issues
      // no command.
      if ( ! newInfos.equals(oldInfos)) {          
        propSection.valueChanged("", new SetConditionalVisibilityCommand(model, newInfos, type), "Change " + getLabelText());
      }
    }
  }

  //++ Protected Methods 

  /**
   * set the elements of the combo control.
   * 
   * @param comboValues
   *          the values of the combo.
   * @param comboLabels
   *          the labels of the values of the combo.
   * @param currentValue
   *          the current value of the combo
   * @param inheritedValue
   *          the inherited value of the combo
   */
  private void setItems( String[] comboValues,  String[] comboLabels,
                         String currentValue, String inheritedValue) {
    // The ids are stored before the labels are shown, so the listener's index lookup matches the
    // new items.
    values = comboValues;
    CCombo2 combo = (CCombo2) ctrl;
    // Setting items
    combo.setItems(comboLabels);
    String errMsg = null;
    // There are five outcomes. No local and no inherited id shows "<Undefined>" in gray. A
    // resolved inherited id shows its label in gray. An unresolved inherited id shows the raw id
    // in the inherited error color with an error. A resolved local id shows its label in the
    // normal color. An unresolved local id shows the raw id in the error color with an error.
    if(Strings.isNullOrEmpty(currentValue)) {
      if(Strings.isNullOrEmpty(inheritedValue)) {
        combo.setText("<Undefined>");
        combo.setTextForeground( combo.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
      }
      else {
        // For example, with ids ["", "c1"] and labels ["", "Logged in"], the inherited id "c1" is
        // found at index 1 and "Logged in" is shown.
        int index = ArrayUtils.indexOf(comboValues, inheritedValue);
        if(index == -1) {
          combo.setText(inheritedValue);
          combo.setTextForeground(ComboPropertyItem.INHERITED_ERROR_COLOR);
          errMsg = "Inherited condition not found";
        }
        else {
          combo.setText(comboLabels[index]);
          combo.setTextForeground( combo.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
        }
      }
    }
    else {
      int index = ArrayUtils.indexOf(comboValues, currentValue);
      if(index == -1 ) {
        combo.setText(currentValue);
        combo.setTextForeground(JFaceColors.getErrorText(combo.getDisplay()));
        errMsg = "Condition not found";
      }
      else {
        combo.setText(comboLabels[index]);
        combo.setTextForeground(combo.getForeground());
      } 
    }
    
    // errMsg is still null here whenever the id resolved or nothing was set.
    setErrorStatus(errMsg);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected Control createPropertyControl(final Composite parent, final MFPropertySection propSection) {
    // READ_ONLY limits the user to the listed entries, so every valid selection index maps into
    // values.
    final CCombo2 combo = CCombo2.createFormCCombo2(parent, SWT.READ_ONLY, propSection.getWidgetFactory());
    combo.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
    SelectionListener comboListener = new SelectionAdapter() {

      public void widgetSelected(SelectionEvent event) {
        IMFElement model = propSection.getSingleModel();
        if (model == null) {
          return;
        }
        if (model instanceof IWebProject) {
          model = ((IWebProject) model).getWebModel();
        }
        int index = combo.getSelectionIndex();
        String choosenValue = null;
        // An index outside values, such as -1 for no selection, is ignored.
        if (index >= 0 && index < values.length) {
          choosenValue = values[index];
          if(choosenValue != null) {
            propSection.valueChanged(type.attrName, new SetConditionCommand(model, type.attrName, choosenValue, null), "Change " + getLabelText());
          }
          else {
            // A null id issues no command and only redraws the section.
            propSection.refresh();
          }
        }
      }
    };
    combo.addSelectionListener(comboListener);
    return combo;
  }


  /**
   * Refresh the images of the hyperlinks of the item.
   * 
   * @param model the model.
   * @param localValue the local condition value.
   * @param negated <tt>true</tt> if the assigned value is negated,
   *        otherwise <tt>false</tt>.
   * @param inheritedNegated <tt>true</tt> if the inherited variable is negated,
   *        otherwise <tt>false</tt>.
   */
  public void refreshHyperlinkImages(IMFElement model, String localValue, boolean negated, boolean inheritedNegated) {
    // Set negated images
    if (StringUtils.isBlank(localValue)) {
      // Negation image rules: with no local value, NEGATED_HIN is used if inheritedNegated is set,
      // otherwise NEGATED_DIS. With a local value, NEGATED is used when negated, otherwise
      // NEGATED_DIS.
      if (inheritedNegated) {
        setHyperlinkImage(0, WebMLImages.NEGATED_HIN.get());
      } else {
        setHyperlinkImage(0, WebMLImages.NEGATED_DIS.get());
      }
    } else if (negated) {
      setHyperlinkImage(0, WebMLImages.NEGATED.get());
    } else {
      setHyperlinkImage(0, WebMLImages.NEGATED_DIS.get());
    }
    
    // Set conditional images
    List<IMFElement> condtionalElems = getCondtionalElements(model);
    // The element's own conditional children take priority and show DEFINED_CONDITIONAL.
    if(!condtionalElems.isEmpty()) {
      setHyperlinkImage(1, WebMLImages.DEFINED_CONDITIONAL.get());
    }
    else {
      // Look for a conditional element in the model or its ancestors
      IMFElement ownerAttrValue = null;
      IMFElement condElem = null;
      // The search starts at the model itself, climbs through its parents and stops at the first
      // element that has a matching child.
      for(IMFElement elem = model; elem != null && condElem == null; elem = elem.getParentElement()) {
        condElem = elem.selectSingleElement(type.conditionalElementName);
      }
      if(condElem != null) {
        ownerAttrValue = condElem.getParentElement();
      }
      if (ownerAttrValue != null) {
        // A conditional element found at or above the model shows the inherited image; when none
        // is found, the plain CONDITIONAL image is used.
        setHyperlinkImage(1, WebMLImages.CONDITIONAL_INHERITED.get());
      } else {
        setHyperlinkImage(1, WebMLImages.CONDITIONAL.get());
      }
    }
  }


  private List<IMFElement> getCondtionalElements(IMFElement model) {
    // Only direct child elements named by the type are selected; both the dialog and the image
    // refresh rely on this.
    final List<IMFElement> condtionalElems = model.selectElements(type.conditionalElementName);
    return condtionalElems;
  }

}
