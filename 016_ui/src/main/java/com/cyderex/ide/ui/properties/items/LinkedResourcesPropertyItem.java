/*
 * Shows, in a read-only text box, how many LinkedResource entries apply to a web element, and
 * offers two links: one opens a table dialog to edit them and one deletes them. refresh stores the
 * element in fModel, swapping a web project for its web model, and both link handlers read that
 * field, doing nothing while it is null. The count walks the DOM: first the element's own
 * LinkedResource nodes, then those of its layout style configuration, then the same search on each
 * parent. Edits go back through the property section as named commands.
 */
package com.cyderex.ide.ui.properties.items;

import com.google.common.base.Preconditions;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.commands.DeleteCommand;
import com.cyderex.commons.mf.ui.properties.AbstractMFPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.ide.core.WRContext;
import com.cyderex.ide.model.ILinkedResource;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.commands.UpdateLinkedResourcesPropertyCommand;
import com.cyderex.ide.ui.dialogs.LinkedResourceInfo;
import com.cyderex.ide.ui.dialogs.LinkedResourcesTableDialog;
import com.cyderex.model.query.AbstractLayoutModelExplorer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

/**
 * Linked Resources Section Property Item.
 */
@Deprecated
@SuppressWarnings("deprecation")
public final class LinkedResourcesPropertyItem extends AbstractMFPropertyItem {

  /**
   * Element whose resources are shown and edited; set by refresh, null when there is no model or a
   * project has no web model.
   */
  private IWebMLElement fModel;

  /**
   * Creates a new property item
   * 
   * @param labelText label
   * @param externalEditorsCount element count for external editors
   */
  public LinkedResourcesPropertyItem(String labelText, int externalEditorsCount) {
    super(labelText, externalEditorsCount);
  }

  @Override
  public void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, Object data) {

    // A null model clears the text and fModel but leaves the enabled state as it was.
    if (model != null) {
      IMFRootElement rootElement = model.getRootElement();
      // Every non-null model is cast to IWebMLElement; a project is replaced by its web model so
      // the resources are read from the model.
      fModel = (IWebMLElement) model;
      if (fModel instanceof IWebProject) {
        fModel = ((IWebProject) fModel).getWebModel();
      }

      // A project without a web model leaves nothing to show, so the item is cleared and disabled.
      if (fModel == null) {
        ((Text) ctrl).setText("");
        setEnabled(false);
        return;
      }

      AbstractLayoutModelExplorer<?> layoutUtils = new WRContext(rootElement).getExplorer().layoutModel();

      String inherited = "";
      // Only the element's own children count here; resources found through a style or a parent
      // are still counted below but leave the item disabled, e.g. none of its own and two from its
      // style gives "2 inherited linked resource(s)".
      boolean haveLinkedResources = !fModel.selectElements("LinkedResource").isEmpty();
      if (!haveLinkedResources) {
        inherited = " inherited";
      }
      String linkedResources = getLinkedResources(layoutUtils, ((MFElement) fModel).getDOMElement()).size()
          + inherited + " linked resource(s)";

      ((Text) ctrl).setText(linkedResources);
      setEnabled(haveLinkedResources);
    }
    else {
      fModel = null;
      ((Text) ctrl).setText("");
    }
  }
  
  /**
   * Returns the nearest applicable resources: the element's own nodes, else copies of the style
   * configuration's nodes, else the parent's result; a null element, reached above the document
   * root, gives an empty list.
   */
  private List<Element> getLinkedResources(AbstractLayoutModelExplorer<?> layoutUtils, Element elem) {
    // Checked at every recursion step, though only the style lookup needs it.
    Preconditions.checkNotNull(layoutUtils);
    if(elem == null){
      return new ArrayList<Element>();
    }
  
    List<Element> linkedResources = elem.selectNodes("LinkedResource");
    if(!linkedResources.isEmpty()){
      return linkedResources;
    }
    
    
    String style = elem.valueOf("@layout:style");
    Element layoutElem = layoutUtils.styles().getConfiguration(style);
    linkedResources = layoutElem.selectNodes("LinkedResource");
    if(!linkedResources.isEmpty()){
      // Copies are made so the added path prefix leaves the configuration's own nodes unchanged;
      // e.g. style "main" and path "css/a.css" gives "main/css/a.css", and a missing path gives
      // "main/".
      List<Element> fullLinkedResources = new ArrayList<Element>(linkedResources.size());
      for (Element res : linkedResources) {
        fullLinkedResources.add(res.createCopy().addAttribute("path", style + '/' + res.attributeValue("path", "")));
      }
      return fullLinkedResources;
    }
    
    // dom4j returns null as the parent of the root element, which ends the recursion through the
    // null check above.
    return getLinkedResources(layoutUtils, elem.getParent());
  }

  /**
   * Index 0 gives the edit link, index 1 the clear link, any other index no link.
   */
  @Override
  protected ImageHyperlink createImageHyperlink(Composite parent, final MFPropertySection propSection, int index) {
    if (index == 0) {
      final ImageHyperlink editLink = createBrowseHyperlink(parent, propSection);
      editLink.setToolTipText("Select Resources");
      editLink.addHyperlinkListener(new HyperlinkAdapter() {
        @Override
        public void linkActivated(HyperlinkEvent e) {
          selectResources(editLink.getShell(), propSection);
        }
      });
      return editLink;
    }
    if (index == 1) {
      final ImageHyperlink clearLink = createClearHyperlink(parent, propSection);
      clearLink.setToolTipText("Clear All Resources");
      clearLink.addHyperlinkListener(new HyperlinkAdapter() {
        @Override
        public void linkActivated(HyperlinkEvent e) {
          deleteAllResources(propSection);
        }
      });
      return clearLink;
    }
    return null;
  }

  @Override
  protected Control createPropertyControl(Composite parent, MFPropertySection propSection) {
    return propSection.getWidgetFactory().createText(parent, "");
  }

  /**
   * Always passes false, so the text is never editable and changes are made only through the
   * links.
   */
  @Override
  protected void setEnabledCtrl(boolean ctrlEditable) {
    super.setEnabledCtrl(false);
  }

  private void deleteAllResources(MFPropertySection propSection) {
    if (fModel == null) {
      return;
    }
    // Only the element's own LinkedResource children are deleted; inherited ones are not touched.
    List<IMFElement> elements = fModel.selectElements("LinkedResource");
    propSection.valueChanged("", new DeleteCommand(elements), "Clear Linked Resources");
  }

  /**
   * Builds the dialog input from the linkedResourceOrder attribute, so the table follows that
   * order rather than document order.
   */
  private void selectResources(Shell shell, MFPropertySection propSection) {
    if (fModel == null) {
      return;
    }
    List<LinkedResourceInfo> oldResInfos = new ArrayList<LinkedResourceInfo>();
    List<LinkedResourceInfo> newResInfos = new ArrayList<LinkedResourceInfo>();
    String idRefs = fModel.valueOf("@linkedResourceOrder");
    Set<String> paths = new HashSet<String>();
    // StringUtils.split without a separator splits on whitespace; e.g. "r1 r2 r1" gives three ids,
    // and the repeated r1 is skipped below because its path is already taken.
    for (String idRef : StringUtils.split(idRefs)) {
      // The id is placed between single quotes inside the XPath predicate.
      IMFElement res = fModel.selectSingleElement("LinkedResource[@id = '" + idRef + "']");
      // Ids with no matching child are dropped, and for resources sharing a path only the first
      // listed is kept.
      if (res == null || paths.contains(res.valueOf("@path"))) {
        continue;
      }
      paths.add(res.valueOf("@path"));
      // Two separate info objects per resource: the dialog edits newResInfos while oldResInfos
      // keeps the starting state for comparison.
      oldResInfos.add(new LinkedResourceInfo((ILinkedResource) res));
      newResInfos.add(new LinkedResourceInfo((ILinkedResource) res));
    }
    LinkedResourcesTableDialog selDialog = new LinkedResourcesTableDialog(shell, newResInfos, fModel);
    // A command is issued only when the dialog ends with OK and List.equals finds the lists
    // differ, so an unchanged OK adds no command.
    if (selDialog.open() == Window.OK && !newResInfos.equals(oldResInfos)) {
      propSection.valueChanged("",
          new UpdateLinkedResourcesPropertyCommand(fModel, newResInfos), "Change Linked Resources");
    }
  }
}
