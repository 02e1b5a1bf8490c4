/*
 * Shows a layout document's script elements as a filtered tree, with four check boxes above it
 * that read and write "canPlace…" flags on the document's root element. The constructor builds the
 * check boxes, then the tree fed by the editor's dom4j document, then the actions and a context
 * menu rebuilt on every opening. Tree selection is forwarded to the managed form, so the details
 * block can switch pages. refresh() copies the flags from the root back into the buttons and
 * enables the controls. Add and Delete actions change the shared document, mark the page dirty and
 * ask it to refresh its editor pages. On a read-only page no change is written.
 */
package com.cyderex.ide.units.internal.editors;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.mf.ui.editors.ScriptNodesLabelProvider;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.units.ComponentsImages;
import com.cyderex.ide.units.internal.core.PluginTypeHelper;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.SectionPart;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.TableWrapData;

/**
 * Master section of the layout page; LayoutMasterDetailsBlock takes its tree viewer and shares it
 * with the detail pages.
 */
public final class LayoutHierarchyPart extends SectionPart {
   private final LayoutPage fLayoutPage;
   /**
    * Each button mirrors one flag on the root element: its listener writes the flag, and refresh()
    * reads it back.
    */
   private final Button fCanPlaceComponentInGridButton;
   private final Button fCanPlaceAttributesInGridButton;
   private final Button fCanPlaceFieldsInGridButton;
   private final Button fCanPlaceEventsInGridButton;
   private TreeViewer treeViewer;
   /**
    * The actions are built once in createActions() and reused each time fillContextMenu() fills
    * the menu.
    */
   private IAction addLayoutAttributesAction;
   private IAction addLayoutAttributeItemAction;
   private IAction addLayoutFieldsAction;
   private IAction addLayoutEventsAction;
   private IAction addI18NLabelsAction;
   private IAction addSubmitLinkIdsAction;
   private IAction deleteAction;

   public LayoutHierarchyPart(Composite parent, FormToolkit toolkit, LayoutPage editorPage) {
      super(parent, toolkit, Section.TITLE_BAR);
      this.fLayoutPage = editorPage;
      this.getSection().setText("Hierarchical Structure");
      this.getSection().marginWidth = 3;
      // One column, so the four buttons stack above the tree, which takes the remaining space.
      Composite client = this.createClientComposite(this.getSection(), 1, toolkit);
      // The button must be a toggle (SWT.CHECK), because its listener writes getSelection()
      // straight into the model as the new flag value.
      this.fCanPlaceComponentInGridButton = toolkit.createButton(client, "Can place in grid", SWT.CHECK);
      this.fCanPlaceComponentInGridButton.setImage(ComponentsImages.COMPONENT.get());
      this.fCanPlaceComponentInGridButton.addSelectionListener(new SelectionAdapter() {
         public void widgetSelected(SelectionEvent e) {
            // On a read-only page the click has already toggled the box, so refresh() puts it back
            // to the stored value.
            if (LayoutHierarchyPart.this.fLayoutPage.isReadOnly()) {
               LayoutHierarchyPart.this.refresh();
            } else {
               PluginTypeHelper.setAttribute(LayoutHierarchyPart.this.fLayoutPage.getRootElement(), "canPlaceLayoutComponent", Boolean.toString(LayoutHierarchyPart.this.fCanPlaceComponentInGridButton.getSelection()));
               LayoutHierarchyPart.this.fLayoutPage.setDirty();
               // Only this flag needs a refresh, because refresh() enables the other three buttons
               // and the tree from it.
               LayoutHierarchyPart.this.refresh();
            }

         }
      });
      this.fCanPlaceAttributesInGridButton = toolkit.createButton(client, "Can place individual layout attributes in grid", SWT.CHECK);
      this.fCanPlaceAttributesInGridButton.setImage(ComponentsImages.LAYOUT_ATTRIBUTE.get());
      this.fCanPlaceAttributesInGridButton.addSelectionListener(new SelectionAdapter() {
         public void widgetSelected(SelectionEvent e) {
            if (LayoutHierarchyPart.this.fLayoutPage.isReadOnly()) {
               LayoutHierarchyPart.this.refresh();
            } else {
               PluginTypeHelper.setAttribute(LayoutHierarchyPart.this.fLayoutPage.getRootElement(), "canPlaceLayoutAttributes", Boolean.toString(LayoutHierarchyPart.this.fCanPlaceAttributesInGridButton.getSelection()));
               // No refresh is needed here: this flag does not affect the enablement of any
               // control in refresh().
               LayoutHierarchyPart.this.fLayoutPage.setDirty();
            }

         }
      });
      this.fCanPlaceFieldsInGridButton = toolkit.createButton(client, "Can place individual layout fields in grid", SWT.CHECK);
      this.fCanPlaceFieldsInGridButton.setImage(ComponentsImages.LAYOUT_FIELD.get());
      this.fCanPlaceFieldsInGridButton.addSelectionListener(new SelectionAdapter() {
         public void widgetSelected(SelectionEvent e) {
            if (LayoutHierarchyPart.this.fLayoutPage.isReadOnly()) {
               LayoutHierarchyPart.this.refresh();
            } else {
               PluginTypeHelper.setAttribute(LayoutHierarchyPart.this.fLayoutPage.getRootElement(), "canPlaceLayoutFields", Boolean.toString(LayoutHierarchyPart.this.fCanPlaceFieldsInGridButton.getSelection()));
               LayoutHierarchyPart.this.fLayoutPage.setDirty();
            }
         }
      });
      this.fCanPlaceEventsInGridButton = toolkit.createButton(client, "Can place individual layout events in grid", SWT.CHECK);
      this.fCanPlaceEventsInGridButton.setImage(ComponentsImages.LAYOUT_EVENT.get());
      this.fCanPlaceEventsInGridButton.addSelectionListener(new SelectionAdapter() {
         public void widgetSelected(SelectionEvent e) {
            if (LayoutHierarchyPart.this.fLayoutPage.isReadOnly()) {
               LayoutHierarchyPart.this.refresh();
            } else {
               PluginTypeHelper.setAttribute(LayoutHierarchyPart.this.fLayoutPage.getRootElement(), "canPlaceLayoutEvents", Boolean.toString(LayoutHierarchyPart.this.fCanPlaceEventsInGridButton.getSelection()));
               LayoutHierarchyPart.this.fLayoutPage.setDirty();
            }

         }
      });
      this.treeViewer = new TreeViewer(client, SWT.H_SCROLL | SWT.V_SCROLL | toolkit.getBorderStyle());
      // The only top item is the root element (see getElements), so level 2 opens it and shows its
      // visible children.
      this.treeViewer.setAutoExpandLevel(2);
      Control control = this.treeViewer.getControl();
      GridData gd = new GridData(GridData.FILL_BOTH);
      control.setLayoutData(gd);
      // Which tags are visible depends on the project type; SubmitLinkIds nodes appear only for
      // WEB_OLD.
      LayoutHierarchyPart._TypeContentProvider contentProvider = new LayoutHierarchyPart._TypeContentProvider(this.fLayoutPage.getComponentsProjectType());
      this.treeViewer.setContentProvider(contentProvider);
      this.treeViewer.setLabelProvider(new LayoutHierarchyPart._TypeLabelProvider(editorPage.getEditorInput()));
      // The input is the whole Document; the content provider turns it into its root element.
      this.treeViewer.setInput(editorPage.getEditor().getDocument());
      this.treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
         public void selectionChanged(SelectionChangedEvent e) {
            // The details part picks its page from this forwarded selection, so without it no
            // detail page would open.
            LayoutHierarchyPart.this.getManagedForm().fireSelectionChanged(LayoutHierarchyPart.this, e.getSelection());
         }
      });
      this.createActions();
      MenuManager popupMenuManager = new MenuManager();
      IMenuListener listener = new IMenuListener() {
         public void menuAboutToShow(IMenuManager menuMgr) {
            LayoutHierarchyPart.this.fillContextMenu(menuMgr);
         }
      };
      popupMenuManager.addMenuListener(listener);
      // The menu is emptied before every showing, so fillContextMenu() rebuilds it from the
      // current selection instead of adding duplicates.
      popupMenuManager.setRemoveAllWhenShown(true);
      Menu menu = popupMenuManager.createContextMenu(this.treeViewer.getControl());
      control.setMenu(menu);
   }

   /**
    * Rereads the model after any change: it refreshes the tree, resets the selection and syncs the
    * buttons' checked and enabled states.
    */
   public void refresh() {
      super.refresh();
      this.treeViewer.refresh();
      boolean content = PluginTypeHelper.isContent(this.fLayoutPage.getRootElement());
      if (!content) {
         // Setting the empty selection goes through the selection listener, so the form sees
         // nothing selected either.
         this.treeViewer.setSelection(StructuredSelection.EMPTY);
      }

      boolean canPlaceLayoutComponent = PluginTypeHelper.canPlaceLayoutComponent(this.fLayoutPage.getRootElement());
      // The buttons always show the stored values, even when disabled; for example, with the
      // component flag false, the other three keep their checks but are greyed.
      this.fCanPlaceComponentInGridButton.setSelection(canPlaceLayoutComponent);
      this.fCanPlaceAttributesInGridButton.setSelection(PluginTypeHelper.canPlaceLayoutAttributes(this.fLayoutPage.getRootElement()));
      this.fCanPlaceFieldsInGridButton.setSelection(PluginTypeHelper.canPlaceLayoutFields(this.fLayoutPage.getRootElement()));
      this.fCanPlaceEventsInGridButton.setSelection(PluginTypeHelper.canPlaceLayoutEvents(this.fLayoutPage.getRootElement()));
      this.fCanPlaceComponentInGridButton.setEnabled(content);
      // Enabled only when both are true: content false or component flag false disables these
      // three buttons and the tree.
      this.fCanPlaceAttributesInGridButton.setEnabled(canPlaceLayoutComponent && content);
      this.fCanPlaceFieldsInGridButton.setEnabled(canPlaceLayoutComponent && content);
      this.fCanPlaceEventsInGridButton.setEnabled(canPlaceLayoutComponent && content);
      this.treeViewer.getTree().setEnabled(canPlaceLayoutComponent && content);
   }

   /**
    * Each add action is tied to the element name it creates, and its icon matches the one the
    * label provider uses for that name.
    */
   private void createActions() {
      this.addLayoutAttributesAction = new LayoutHierarchyPart.AddScriptElementAction("LayoutAttributes", "Add Layout Attributes Script");
      this.addLayoutAttributesAction.setImageDescriptor(ComponentsImages.LAYOUT_ATTRIBUTE.getDescriptor());
      this.addLayoutAttributeItemAction = new LayoutHierarchyPart.AddScriptElementAction("LayoutAttributeItem", "Add Layout Attribute Item Script");
      this.addLayoutAttributeItemAction.setImageDescriptor(ComponentsImages.LAYOUT_ATTRIBUTE.getDescriptor());
      this.addLayoutFieldsAction = new LayoutHierarchyPart.AddScriptElementAction("LayoutFields", "Add Layout Fields Script");
      this.addLayoutFieldsAction.setImageDescriptor(ComponentsImages.LAYOUT_FIELD.getDescriptor());
      this.addLayoutEventsAction = new LayoutHierarchyPart.AddScriptElementAction("LayoutEvents", "Add Layout Events Script");
      this.addLayoutEventsAction.setImageDescriptor(ComponentsImages.LAYOUT_EVENT.getDescriptor());
      this.addI18NLabelsAction = new LayoutHierarchyPart.AddScriptElementAction("I18NLabels", "Add Localization Keys Script");
      this.addI18NLabelsAction.setImageDescriptor(ComponentsImages.LOCALE.getDescriptor());
      this.addSubmitLinkIdsAction = new LayoutHierarchyPart.AddScriptElementAction("SubmitLinkIds", "Add Submit Link Identifiers Script");
      this.addSubmitLinkIdsAction.setImageDescriptor(ComponentsImages.SUBMIT_FLOWS.getDescriptor());
      ISharedImages sharedImages = PlatformUI.getWorkbench().getSharedImages();
      // run() depends on exactly one Element being selected; fillContextMenu() adds this action
      // only in that case.
      this.deleteAction = new Action("Delete", sharedImages.getImageDescriptor("IMG_TOOL_DELETE")) {
         public void run() {
            Element elem = LayoutHierarchyPart.this.getSingleSelectedElement();
            // Detaching removes the element and its whole subtree from the shared document.
            elem.detach();
            LayoutHierarchyPart.this.fLayoutPage.setDirty();
            LayoutHierarchyPart.this.fLayoutPage.refreshEditorPages();
         }
      };
   }

   /**
    * Adds nothing when the page is read-only or the selection is not exactly one Element. A
    * Component gets the add actions, and any other element gets only Delete.
    */
   private void fillContextMenu(IMenuManager menuMgr) {
      if (!this.fLayoutPage.isReadOnly()) {
         Element elem = this.getSingleSelectedElement();
         if (elem != null) {
            String name = elem.getName();
            if (name.equals("Component")) {
               // Each add action is offered only while the Component has no child of that name, so
               // the menu creates at most one of each kind.
               if (elem.element("LayoutAttributes") == null) {
                  menuMgr.add(this.addLayoutAttributesAction);
               }

               if (elem.element("LayoutAttributeItem") == null) {
                  menuMgr.add(this.addLayoutAttributeItemAction);
               }

               if (elem.element("LayoutFields") == null) {
                  menuMgr.add(this.addLayoutFieldsAction);
               }

               if (elem.element("LayoutEvents") == null) {
                  menuMgr.add(this.addLayoutEventsAction);
               }

               if (elem.element("I18NLabels") == null) {
                  menuMgr.add(this.addI18NLabelsAction);
               }

               // Submit link identifiers also require a WEB_OLD project and a form-based root.
               // This matches the content provider, which shows that tag only for WEB_OLD.
               if (elem.element("SubmitLinkIds") == null && ComponentsProjectType.WEB_OLD == this.fLayoutPage.getComponentsProjectType() && PluginTypeHelper.isFormBased(this.fLayoutPage.getRootElement())) {
                  menuMgr.add(this.addSubmitLinkIdsAction);
               }
            } else {
               // Elements other than Component, for example LayoutFields, can only be deleted; a
               // Component itself never gets Delete from this menu.
               menuMgr.add(new Separator());
               menuMgr.add(this.deleteAction);
            }
         }
      }
   }

   /**
    * Creates the section's client area as a grid with numCols columns and 4-pixel margins.
    * paintBordersFor lets toolkit-styled children such as the tree draw their borders.
    */
   protected final Composite createClientComposite(Section section, int numCols, FormToolkit toolkit) {
      Composite client = toolkit.createComposite(section);
      GridLayout layout = new GridLayout();
      layout.marginWidth = 4;
      layout.marginHeight = 4;
      layout.numColumns = numCols;
      client.setLayout(layout);
      section.setClient(client);
      toolkit.paintBordersFor(client);
      return client;
   }

   /**
    * Makes a control fill and grab space across colspan columns; TableWrapData applies inside a
    * TableWrapLayout parent.
    */
   protected final void setFillGrabTableLayoutData(Control control, int colspan) {
      TableWrapData td = new TableWrapData(TableWrapData.FILL_GRAB);
      td.colspan = colspan;
      control.setLayoutData(td);
   }

   /**
    * LayoutMasterDetailsBlock reads this so that its detail pages and selectAndReveal use the same
    * viewer.
    */
   public TreeViewer getTreeViewer() {
      return this.treeViewer;
   }

   /**
    * Returns null for an empty or multiple selection, and for a single item that is not a dom4j
    * Element.
    */
   private Element getSingleSelectedElement() {
      IStructuredSelection sel = (IStructuredSelection)this.treeViewer.getSelection();
      if (sel.size() != 1) {
         return null;
      } else {
         return sel.getFirstElement() instanceof Element ? (Element)sel.getFirstElement() : null;
      }
   }

   /**
    * The new selection goes through the selection listener to the form, so the details page for
    * the element opens as well.
    */
   private void selectAndReveal(Element elem) {
      this.treeViewer.setSelection(new StructuredSelection(elem), true);
      this.treeViewer.reveal(elem);
   }

   /**
    * Gives readable titles to the known script tags and icons to them and to Component; other
    * names, including Component, are shown as raw tag names.
    */
   private static final class _TypeLabelProvider extends ScriptNodesLabelProvider {
      public _TypeLabelProvider(IEditorInput input) {
         // Editor inputs not backed by a workspace file pass null as the file.
         super(input instanceof IFileEditorInput ? ((IFileEditorInput)input).getFile() : null);
      }

      public String getText(Object obj) {
         Element elem = (Element)obj;
         String name = elem.getName();
         if ("LayoutAttributes".equals(name)) {
            return "Layout Attributes";
         } else if ("LayoutAttributeItem".equals(name)) {
            return "Layout Attribute Item";
         } else if ("LayoutFields".equals(name)) {
            return "Layout Fields";
         } else if ("LayoutEvents".equals(name)) {
            return "Layout Events";
         } else if ("I18NLabels".equals(name)) {
            return "Localization Keys";
         } else {
            // Any unlisted name, such as Component, falls through to the tag name itself.
            return "SubmitLinkIds".equals(name) ? "Submit Link Identifiers" : name;
         }
      }

      public Image getImage(Object obj) {
         Element elem = (Element)obj;
         String elemName = elem.getName();
         Image image;
         if (elemName.equals("Component")) {
            image = ComponentsImages.COMPONENT.get();
         } else if (elemName.equals("LayoutAttributes")) {
            image = ComponentsImages.LAYOUT_ATTRIBUTE.get();
         } else if (elemName.equals("LayoutAttributeItem")) {
            image = ComponentsImages.LAYOUT_ATTRIBUTE.get();
         } else if (elemName.equals("LayoutFields")) {
            image = ComponentsImages.LAYOUT_FIELD.get();
         } else if (elemName.equals("LayoutEvents")) {
            image = ComponentsImages.LAYOUT_EVENT.get();
         } else if (elemName.equals("I18NLabels")) {
            image = ComponentsImages.LOCALE.get();
         } else if (elemName.equals("SubmitLinkIds")) {
            image = ComponentsImages.SUBMIT_FLOWS.get();
         } else {
            image = null;
         }

         // Unlisted names reach this decoration call with a null image.
         return this.decorateWithProblemTicks(image, elem);
      }
   }

   /**
    * Shows only the tags in fVisibleTags and hides every other child element, along with
    * everything beneath it.
    */
   private static final class _TypeContentProvider implements ITreeContentProvider {
      private final Set<String> fVisibleTags;

      private _TypeContentProvider(ComponentsProjectType componentsProjectType) {
         // Set order does not matter: children keep their document order, because getChildren
         // filters a list built from elements().
         Set<String> set = Sets.newHashSet();
         set.add("Component");
         set.add("LayoutAttributes");
         set.add("LayoutAttributeItem");
         if (ComponentsProjectType.WEB_OLD == componentsProjectType) {
            set.add("SubmitLinkIds");
         }

         set.add("LayoutFields");
         set.add("LayoutEvents");
         set.add("I18NLabels");
         this.fVisibleTags = Collections.unmodifiableSet(set);
      }

      public Object[] getChildren(Object obj) {
         if (obj instanceof Element) {
            Element elem = (Element)obj;
            // dom4j's elements() is a live list, as AddScriptElementAction relies on, so it is
            // copied first; removing through the iterator then leaves the document unchanged.
            List<?> children = Lists.newArrayList(elem.elements());
            Iterator<?> i = children.iterator();

            while(i.hasNext()) {
               Element child = (Element)i.next();
               String name = child.getName();
               if (!this.fVisibleTags.contains(name)) {
                  i.remove();
               }
            }

            return children.toArray();
         } else {
            // Any non-Element is treated as the viewer input Document, and its root becomes the
            // single top item, whatever its tag.
            return new Object[]{((Document)obj).getRootElement()};
         }
      }

      public Object getParent(Object obj) {
         if (obj instanceof Element) {
            Element elem = (Element)obj;
            Element parentElem = elem.getParent();
            if (parentElem != null) {
               return parentElem;
            } else {
               // The root element has no parent Element, so its Document, which is the viewer
               // input, is reported instead.
               return elem.getDocument();
            }
         } else {
            return null;
         }
      }

      public boolean hasChildren(Object element) {
         // Builds the full filtered list, so an element whose children are all hidden tags shows
         // no expand arrow.
         return this.getChildren(element).length > 0;
      }

      /**
       * Called with the Document input, so it returns the root element.
       */
      public Object[] getElements(Object inputElement) {
         return this.getChildren(inputElement);
      }

      public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
      }

      public void dispose() {
      }
   }

   /**
    * Appends an empty script element named elemName as the last child of the single selected
    * element, then selects it.
    */
   private final class AddScriptElementAction extends Action {
      private String elemName;

      public AddScriptElementAction(String elemName, String text) {
         super(text);
         this.elemName = elemName;
      }

      public void run() {
         Element parentElem = LayoutHierarchyPart.this.getSingleSelectedElement();
         Element newElem = DocumentHelper.createElement(this.elemName);
         // Marks the new element with xml:space="preserve", so that XML processors keep the
         // whitespace of the script text it will hold.
         newElem.addAttribute(DocumentHelper.createQName("space", Namespace.XML_NAMESPACE), "preserve");
         // Adding to the live elements() list changes the document directly, putting the new
         // element after the existing children.
         parentElem.elements().add(newElem);
         LayoutHierarchyPart.this.fLayoutPage.setDirty();
         LayoutHierarchyPart.this.fLayoutPage.refreshEditorPages();
         // The page refresh comes first so that the tree already contains the new element when it
         // is selected.
         LayoutHierarchyPart.this.selectAndReveal(newElem);
      }
   }
}
