/*
 * Turns grid tree elements into text and icons for the viewer. Nodes that wrap a view component,
 * module or toolbar show that model element through WebMLElementLabelProvider. Id-reference nodes,
 * custom location placeholders and FooGridTreeNode instances get their own handling, and bare
 * WebML elements go to the shared provider. No state is held, so the single shared instance can
 * serve every viewer.
 */
package com.cyderex.ide.ui.grid.views;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public final class GridTreeLabelProvider extends LabelProvider {

  public static final GridTreeLabelProvider INSTANCE = new GridTreeLabelProvider();

  @Override
  public String getText(Object element) {
    if (element instanceof GridTreeNodes.ViewComponentGridTreeNode)
      return WebMLElementLabelProvider.INSTANCE.getText(
          ((GridTreeNodes.ViewComponentGridTreeNode) element).getViewComponent());
    if (element instanceof GridTreeNodes.ModuleGridTreeNode)
      return WebMLElementLabelProvider.INSTANCE.getText(
          ((GridTreeNodes.ModuleGridTreeNode) element).getModule());
    if (element instanceof GridTreeNodes.ToolbarGridTreeNode)
      return WebMLElementLabelProvider.INSTANCE.getText(
          ((GridTreeNodes.ToolbarGridTreeNode) element).getToolbar());
    // For id-reference nodes, a part node shows only its mode's label. Otherwise the referenced
    // element's own text is used, and when the reference does not resolve, the raw id reference is
    // rendered as text against the owner's model root.
    if (element instanceof GridTreeNodes.IdRef<?>) {
      GridTreeNodes.IdRef<?> idRefNode = (GridTreeNodes.IdRef<?>) element;
      // A null mode is treated like FULL.
      if (idRefNode.mode != null && idRefNode.mode != GridTreeNodes.Mode.FULL)
        return idRefNode.mode.getLabel();
      IWebMLElement refElement = idRefNode.getRefElement();
      if (refElement != null)
        return WebMLElementLabelProvider.INSTANCE.getText(refElement);
      // Requires the owner to be an IMFElement, or the cast throws.
      return WebMLElementLabelProvider.getIdRefsValueAsText(
          ((IMFElement) idRefNode.owner).getRootElement(), idRefNode.idRef);
    }
    if (element instanceof GridTreeNodes.CustomLocationGridTreeNode) {
      return WebMLElementLabelProvider.INSTANCE.getText(
          ((GridTreeNodes.CustomLocationGridTreeNode) element).getName());
    }
    if (element instanceof IWebMLElement)
      return WebMLElementLabelProvider.INSTANCE.getText(element);
    // Checked after IWebMLElement, so an element that is also a WebML element takes the WebML
    // label.
    if (element instanceof GridTreeNodes.FooGridTreeNode)
      return ((GridTreeNodes.FooGridTreeNode) element).getLabel();
    return super.getText(element);
  }

  /**
   * Follows the same order as getText, except that id-reference nodes supply their own image and
   * every custom location placeholder shares one fixed icon.
   */
  @Override
  public Image getImage(Object element) {
    if (element instanceof GridTreeNodes.ViewComponentGridTreeNode)
      return WebMLElementLabelProvider.INSTANCE.getImage(
          ((GridTreeNodes.ViewComponentGridTreeNode) element).getViewComponent());
    if (element instanceof GridTreeNodes.ModuleGridTreeNode)
      return WebMLElementLabelProvider.INSTANCE.getImage(
          ((GridTreeNodes.ModuleGridTreeNode) element).getModule());
    if (element instanceof GridTreeNodes.ToolbarGridTreeNode)
      return WebMLElementLabelProvider.INSTANCE.getImage(
          ((GridTreeNodes.ToolbarGridTreeNode) element).getToolbar());
    if (element instanceof GridTreeNodes.IdRef) {
      GridTreeNodes.IdRef<?> idRefNode = (GridTreeNodes.IdRef<?>) element;
      return idRefNode.getImage();
    }
    if (element instanceof GridTreeNodes.CustomLocationGridTreeNode) {
      return WebMLImages.get(WebMLImages.Key.CUSTOM_LOCATION);
    }
    if (element instanceof IWebMLElement)
      return WebMLElementLabelProvider.INSTANCE.getImage(element);
    if (element instanceof GridTreeNodes.FooGridTreeNode)
      return ((GridTreeNodes.FooGridTreeNode) element).getImage();
    return super.getImage(element);
  }
}
