/*
 * Lets the user pick which attributes a manual layout shows, replacing the parent item's chooser
 * with an attribute selection dialog. The current ids and the offered ids are resolved to
 * NavigatedAttributeInfo objects; the current ones are listed first and preselected. On OK the
 * chosen attributes are turned back into id strings, wrapped in their aggregate where one is set;
 * on cancel the method returns null.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.ide.core.LayoutComponentPartType;
import com.cyderex.ide.core.NavigationHelper.Aggregate;
import com.cyderex.ide.core.NavigationHelper.NavigatedAttributeInfo;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.ui.dialogs.AttributesSelectionDialog;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

public class ManualLayoutAttributesPropertyItem extends ManualLayoutElementsPropertyItem {

  public ManualLayoutAttributesPropertyItem(LayoutComponentPartType type, int externalEditorsCount,
      IClipboardAttributeDescriptor attributeDescriptor) {
    super(type, externalEditorsCount, attributeDescriptor);
  }

  @Override
  protected List<String> chooseNewIds(Shell shell, List<String> dialogInput, List<String> currentIds,
      TypeLabelProvider labelProvider, IMFRootElement rootElem) {
    // Current ids that do not resolve are dropped without notice.
    List<NavigatedAttributeInfo> currentAttributes = new java.util.ArrayList<NavigatedAttributeInfo>();
    if (currentIds != null) {
      for (String currentId : currentIds) {
        NavigatedAttributeInfo navigatedAttributeInfo = NavigatedAttributeInfo.getNavigatedAttributeInfo(
            rootElem, currentId, null, false);
        if (navigatedAttributeInfo != null) {
          currentAttributes.add(navigatedAttributeInfo);
        }
      }
    }
    // Current attributes come first, followed by offered ids not already current; the check
    // compares id strings, so a current id that failed to resolve is not offered again either.
    List<NavigatedAttributeInfo> dialogAttributes = new ArrayList<NavigatedAttributeInfo>(currentAttributes);
    for (String inputId : dialogInput) {
      if (currentIds != null && currentIds.contains(inputId)) {
        continue;
      }
      NavigatedAttributeInfo navigatedAttributeInfo = NavigatedAttributeInfo.getNavigatedAttributeInfo(
          rootElem, inputId, null, false);
      if (navigatedAttributeInfo != null) {
        dialogAttributes.add(navigatedAttributeInfo);
      }
    }

    AttributesSelectionDialog selDialog = new AttributesSelectionDialog(shell, dialogAttributes, null, null,
        true);
    selDialog.setHelpContextId("com.cyderex.ide.ui.ManualLayoutPropertyItemDialog");
    selDialog.setInitialElementSelections(currentAttributes);
    // With a label of "Attribute" the title reads "Shown Attributes Selection".
    selDialog.setTitle("Shown " + type.label + "s Selection");

    // The description names the layout component's reference element through the shared label
    // provider.
    IViewComponent refElem = labelProvider.layoutComponent.getReferenceElement();
    selDialog.setDescription("Choose shown " + type.label + "s for '"
        + WebMLElementLabelProvider.INSTANCE.getText(refElem) + "':");

    if (selDialog.open() == Window.OK) {
      Object[] newCheckedAtts = selDialog.getResult();
      List<String> newCheckedAttrIds = new ArrayList<String>();
      for (int i = 0; i < newCheckedAtts.length; i++) {
        NavigatedAttributeInfo navigatedAttributeInfo = (NavigatedAttributeInfo) newCheckedAtts[i];
        StringBuilder sb = new StringBuilder();
        Aggregate aggregate = navigatedAttributeInfo.getAggregate();
        // A blank or missing aggregate gives the plain id; an aggregate value "count" with id
        // "att1" gives "count(att1)".
        String aggregateValue = aggregate != null ? aggregate.value : "";
        if (!StringUtils.isBlank(aggregateValue)) {
          sb.append(aggregateValue + '(');
          sb.append(navigatedAttributeInfo.getId());
          sb.append(')');
        }
        else {
          sb.append(navigatedAttributeInfo.getId());
        }
        newCheckedAttrIds.add(sb.toString());
      }
      return newCheckedAttrIds;
    }
    // Cancel yields null rather than an empty list.
    return null;
  }
}
