/*
 * Splits the layout page into a master tree and a details pane. LayoutHierarchyPart is the master,
 * and its tree viewer is kept. A details page is chosen by the tag name of the selected element
 * and built by LayoutDetailsFormPart.newPage with the same viewer. selectAndReveal selects an
 * element, then passes a marker to the current detail page.
 */
package com.cyderex.ide.units.internal.editors;

import com.cyderex.ide.units.editors.AbstractPluginElementFormEditor;

import org.dom4j.Element;
import org.eclipse.core.resources.IMarker;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.DetailsPart;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IDetailsPageProvider;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.MasterDetailsBlock;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class LayoutMasterDetailsBlock extends MasterDetailsBlock implements IDetailsPageProvider {
   private LayoutPage editorPage;
   private TreeViewer treeViewer;

   public LayoutMasterDetailsBlock(AbstractPluginElementFormEditor<?> editor, LayoutPage editorPage) {
      this.editorPage = editorPage;
   }

   protected void createMasterPart(IManagedForm managedForm, Composite parent) {
      FormToolkit toolkit = managedForm.getToolkit();
      this.sashForm.setSashWidth(4);
      LayoutHierarchyPart sectionPart = new LayoutHierarchyPart(parent, toolkit, this.editorPage);
      // Kept for getPage and selectAndReveal, which both need the master's viewer.
      this.treeViewer = sectionPart.getTreeViewer();
      managedForm.addPart(sectionPart);
   }

   protected void createToolBarActions(IManagedForm managedForm) {
   }

   protected void registerPages(DetailsPart detailsPart) {
      // Caps how many created detail pages the details part keeps cached.
      detailsPart.setPageLimit(10);
      detailsPart.setPageProvider(this);
   }

   /**
    * The key is the tag name, so all elements with the same tag share one page; non-Element
    * selections get no key and no page.
    */
   public Object getPageKey(Object object) {
      if (object instanceof Element) {
         return ((Element)object).getName();
      } else {
         return null;
      }
   }

   public IDetailsPage getPage(Object key) {
      return key instanceof String ? LayoutDetailsFormPart.newPage((String)key, this.editorPage, this.treeViewer) : null;
   }

   public void selectAndReveal(Element scriptElement, IMarker marker) {
      this.treeViewer.setSelection(new StructuredSelection(scriptElement), true);
      // The page is checked after the selection is set, because setting it is what switches the
      // details part to the element's page.
      if (this.detailsPart.getCurrentPage() instanceof LayoutDetailsFormPart) {
         ((LayoutDetailsFormPart)this.detailsPart.getCurrentPage()).selectAndReveal(marker);
      }

   }
}
