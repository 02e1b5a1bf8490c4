/*
 * Lays out the documentation page as a master/details block: the master side is a DocHierarchyPart
 * registered with the managed form, and the details side picks a page for each selected element.
 * Pages are keyed by element name; the three description tags get a page of their own kind, and
 * every other String key gets the page built with an empty kind. The tree viewer captured in
 * createMasterPart is handed to each details page, so pages rely on the master part having been
 * created first.
 */
package com.cyderex.ide.units.internal.editors;

import com.cyderex.ide.units.editors.AbstractPluginElementFormEditor;

import org.dom4j.Element;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.DetailsPart;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IDetailsPageProvider;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.MasterDetailsBlock;
import org.eclipse.ui.forms.widgets.FormToolkit;

final class DocMasterDetailsBlock extends MasterDetailsBlock implements
    IDetailsPageProvider
{
  private final DocPage fEditorPage;
  private TreeViewer treeViewer;

  public DocMasterDetailsBlock(
      AbstractPluginElementFormEditor<?> editor, DocPage editorPage)
  {
    fEditorPage = editorPage;
  }

  protected void createMasterPart(IManagedForm managedForm, Composite parent)
  {
    FormToolkit toolkit = managedForm.getToolkit();
    sashForm.setSashWidth(4);
    
    DocHierarchyPart sectionPart = new DocHierarchyPart(parent, toolkit,
        fEditorPage);
    treeViewer = sectionPart.getTreeViewer();
    managedForm.addPart(sectionPart);
  }

  @Override
  protected void createToolBarActions(IManagedForm managedForm)
  {
  }

  protected void registerPages(DetailsPart detailsPart)
  {
    // Lets the details part cache up to 10 pages, one per key.
    detailsPart.setPageLimit(10);
    detailsPart.setPageProvider(this);
  }

  @Override
  public Object getPageKey(Object object)
  {
    if (object instanceof Element)
    {
      // Non-element selections get a null key and so no details page.
      return ((Element) object).getName();
    }
    return null;
  }

  @Override
  public IDetailsPage getPage(Object key)
  {
    if (key instanceof String)
    {
      if (key.equals("InputDescription") || key.equals("OutputDescription") || key.equals("BeanDescription"))
        return DocDetailsFormPart.newPage((String)key, fEditorPage, treeViewer);
      else
        return DocDetailsFormPart.newPage("", fEditorPage, treeViewer);
    }
    return null;
  }


}
