/*
 * Shows a model root element in a tree dialog with three columns: the element tag with its
 * attributes, child counts, and a text size. The dialog lets the user hide the parts of the model
 * owned by individual enterprise sub-projects. _Provider holds the shared state: it feeds the
 * tree, caches children and sizes, keeps per-project colours and the set of shown project ids. The
 * checkbox panel, the column label providers and the paint listener all read that state. When the
 * local project has one of four listed natures, column 0 is painted by hand so each attribute can
 * take its owner project's colours. "Copy Full XML" serialises the root through FilteredElement,
 * which applies the same project filter to the text put on the clipboard.
 */
package com.cyderex.ide.ui.properties;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.CommonUIPlugin;
import com.cyderex.commons.eclipse.ui.dialogs.Dialogs;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.dialogs.SimpleTreeTableViewer;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.core.enterprise.IEPSubProject;
import com.cyderex.ide.core.enterprise.IEnterpriseProject;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.ui.viewers.WebMLTreeChildrenComparator;

import java.io.IOException;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.QName;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.dom4j.tree.AbstractElement;
import org.dom4j.tree.ContentListFacade;
import org.eclipse.core.resources.IProject;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;

/**
 * Holds only static helpers and nested types; showModelDialog is the entry point and the rest
 * serves it.
 */
final class WebMLModelViewerPart
{
   /**
    * Column headers, parallel to PROPERTY_WIDTH: index 0 is the element column, index 1 the
    * direct/deep child count, index 2 the formatted size from computeSize.
    */
   private static final String[] PROPERTY_NAMES = new String[] { "Element", "Children", "Bytes" };

   /**
    * Initial width per column; the 0 for the element column is replaced after creation by the
    * space the two 80-pixel columns leave.
    */
   private static final int[] PROPERTY_WIDTH    = new int[] { 0, 80, 80, };

   /**
    * Builds the dialog first and adds columns, painting and menus only after dialog.create(),
    * because the tree viewer does not exist before then. Propagates whatever the _Provider
    * constructor throws, such as the RuntimeException for a sub-project nature with no palette.
    */
   public static void showModelDialog(final IMFRootElement rootElement) throws Throwable
   {
      final Shell shell = Displays.getDisplay().getActiveShell();
      final _Provider provider = new _Provider(rootElement);
      // Custom painting is tied to the same nature check that enables per-project colours, so
      // other projects keep the standard label rendering.
      final boolean useCustomPainter = provider.isGenericEnterpriseProject;

      // One-slot holder, since the anonymous dialog subclass cannot assign a local variable;
      // create() fills it and the code after dialog.create() reads it.
      final TreeViewer[] treeViewer = new TreeViewer[1];
      final ElementTreeSelectionDialog dialog = new ElementTreeSelectionDialog(shell, provider, provider)
      {
         @Override
         protected TreeViewer doCreateTreeViewer(Composite parent, int style)
         {
            // FULL_SELECTION highlights a selected row across every column rather than only the
            // first cell.
            return new TreeViewer(new Tree(parent, style | SWT.FULL_SELECTION))
            {
               // Every refresh, including those from the project checkboxes, runs under a busy
               // cursor when a display exists, followed by a full redraw so the paint listener
               // repaints column 0 under the new filter.
               @Override
               public void refresh()
               {
                  final Display display = Displays.getDisplay();
                  if (display != null)
                  {
                     BusyIndicator.showWhile(display, () ->
                     {
                        super.refresh();
                        getTree().redraw();
                     });
                  }
                  else
                  {
                     super.refresh();
                     getTree().redraw();
                  }
               }
            };
         }

         @Override
         public void create()
         {
            // The viewer only exists once super.create() has built the dialog area, so it is
            // captured here.
            super.create();
            treeViewer[0] = getTreeViewer();
         }

         @Override
         protected Label createMessageArea(Composite composite)
         {
            // When prjIds is empty, for example because no enterprise project was found, the panel
            // gets no border and a height hint of 0 so it takes no space.
            final boolean hasPrjs = !provider.prjIds.isEmpty();
            final Composite msgPanel = new Composite(composite, hasPrjs ? SWT.BORDER : SWT.NONE);
            GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).spacing(0, 0).margins(0, 0).
                  applyTo(msgPanel);
            GridDataFactory.swtDefaults().align(SWT.FILL, SWT.BEGINNING).grab(false, false).span(1, 1).hint(SWT.DEFAULT,
                  !hasPrjs ? 0 : SWT.DEFAULT).
                  applyTo(msgPanel);
            msgPanel.setFont(msgPanel.getParent().getFont());

            // One checkbox per project id, kept so the popup menu items can set every box to match
            // the provider state.
            final Map<String, Button> prjButtons = Maps.newHashMap();
            // check/uncheck all
            {
               // A single popup menu is shared by every project row; Check All and Uncheck All
               // update each checkbox and the provider's shown set, then do one viewer refresh.
               final Menu popupMenu = new Menu(msgPanel);

               final MenuItem checkAllItem = new MenuItem(popupMenu, SWT.PUSH);
               checkAllItem.setText("Check All");
               checkAllItem.addSelectionListener(new SelectionAdapter()
               {
                  @Override
                  public void widgetSelected(SelectionEvent e)
                  {
                     for (String prjId : provider.prjIds)
                     {
                        final Button chkBtn = prjButtons.get(prjId);
                        chkBtn.setSelection(true);
                        provider.setShown(prjId, true);
                     }
                     // setShown has already cleared the provider's child caches, so this refresh
                     // rebuilds the tree under the new filter.
                     getTreeViewer().refresh();
                  }
               });
               final MenuItem uncheckAllItem = new MenuItem(popupMenu, SWT.PUSH);
               uncheckAllItem.setText("Uncheck All");
               uncheckAllItem.addSelectionListener(new SelectionAdapter()
               {
                  @Override
                  public void widgetSelected(SelectionEvent e)
                  {
                     for (String prjId : provider.prjIds)
                     {
                        final Button chkBtn = prjButtons.get(prjId);
                        chkBtn.setSelection(false);
                        provider.setShown(prjId, false);
                     }
                     getTreeViewer().refresh();
                  }
               });

               // One row per project id, in the provider's category-then-name order, coloured with
               // that project's foreground and background so the rows match the tree colouring.
               for (final String prjId : provider.prjIds)
               {
                  final IEPSubProject p = provider.prjs.get(prjId);

                  final Composite myPanel = new Composite(msgPanel, SWT.NONE);
                  myPanel.setFont(myPanel.getParent().getFont());

                  myPanel.setForeground(provider.getForegroundById(prjId));
                  myPanel.setBackground(provider.getBackgroundById(prjId));

                  GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).span(1, 1).
                        applyTo(myPanel);
                  GridLayoutFactory.swtDefaults().numColumns(3).equalWidth(false).spacing(0, 0).margins(2, 2).applyTo(
                        myPanel);

                  final Button checkBtn = new Button(myPanel, SWT.CHECK);
                  // Boxes start from the provider state, in which every project is shown after
                  // construction.
                  checkBtn.setSelection(provider.isShown(prjId));
                  checkBtn.addSelectionListener(new SelectionListener()
                  {
                     @Override
                     public void widgetDefaultSelected(SelectionEvent e)
                     {
                        widgetSelected(e);
                     }

                     @Override
                     public void widgetSelected(SelectionEvent e)
                     {
                        // Toggling updates the shown set and clears the cached children before the
                        // refresh, so hidden elements leave the tree and the Children and Bytes
                        // columns.
                        provider.setShown(prjId, checkBtn.getSelection());
                        getTreeViewer().refresh();
                     }
                  });
                  prjButtons.put(prjId, checkBtn);
                  GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(false, true).span(1, 1).
                        applyTo(checkBtn);

                  final Label label1 = new Label(myPanel, SWT.NONE);
                  label1.setImage(WebMLElementLabelProvider.SubProjectLabelProvider.getWebMLElementImage(
                        p.getNatureId(), false));
                  GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(false, true).span(1, 1).
                        applyTo(label1);

                  final Label label2 = new Label(myPanel, SWT.NONE);
                  // Marks the sub-project whose underlying project is the one that holds the
                  // edited model file.
                  final boolean isLocal = provider.localProject.equals(p.getProject());
                  final String txt0 = (isLocal ? "(Local) " : "") + p.getName();
                  // With the enterprise project known, the label reads name[physicalId -> usedId]
                  // - natureId; e.g. a local sub-project "A" with physical id "p1" used as "w1"
                  // shows "(Local) A[p1 -> w1] - " followed by its nature id.
                  if (provider.mainEPSubProject != null)
                  {
                     String usedId = provider.mainEPSubProject.getUsedProjectId(p.getName());
                     label2.setText(txt0 + "[" + p.getPhysicalProjectId() + " -> " + usedId + "] - " + p.getNatureId());
                  }
                  else
                  {
                     label2.setText(txt0 + "[" + p.getPhysicalProjectId() + "] - " + p.getNatureId());
                  }
                  GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(false, true).span(1, 1).
                        applyTo(label2);

                  // Give child controls the panel colors
                  for (Control child : myPanel.getChildren())
                  {
                     child.setBackground(myPanel.getBackground());
                     child.setForeground(myPanel.getForeground());
                  }

                  myPanel.setMenu(popupMenu);
               }
            }

            // The standard message label is still created because the superclass contract returns
            // it, but a 0x0 size hint keeps it from taking space.
            final Label label = super.createMessageArea(composite);

            GridDataFactory.swtDefaults().align(SWT.BEGINNING, SWT.BEGINNING).grab(false, false).span(1, 1).hint(0, 0).
                  applyTo(label);

            return label;
         }

         @Override
         protected void createButtonsForButtonBar(Composite parent)
         {
            // Copies the whole model, not the selection, serialised through the provider's project
            // filter.
            final Button copyXmlButton = createButton(parent, IDialogConstants.CLIENT_ID, "Copy Full XML", false);
            copyXmlButton.addSelectionListener(new SelectionAdapter()
            {
               @Override
               public void widgetSelected(SelectionEvent e)
               {
                  final Display display = Displays.getDisplay();
                  // Deferred with asyncExec, so the button's selection handler returns first; the
                  // XML is then built under a busy cursor.
                  display.asyncExec(new Runnable()
                  {
                     @Override
                     public void run()
                     {
                        BusyIndicator.showWhile(display, new Runnable()
                        {
                           @Override
                           public void run()
                           {
                              final String mxl = generateXML(rootElement, provider);
                              // The clipboard is disposed in finally, so it is released even if
                              // setContents throws; the text is offered as plain text only.
                              final Clipboard cb = new Clipboard(Displays.getDisplay());
                              try
                              {
                                 cb.setContents(new String[] { mxl }, new Transfer[] { TextTransfer.getInstance() });
                              }
                              finally
                              {
                                 cb.dispose();
                              }
                           }
                        });
                     }
                  });
               }
            });
            super.createButtonsForButtonBar(parent);
         }
      };
      dialog.setAllowMultiple(true);
      dialog.setTitle("Model");
      // Dialog position and size are stored in the common UI plugin's dialog settings under this
      // class name, so they persist between openings.
      dialog.setDialogBoundsSettings(Dialogs.getDialogSettings(CommonUIPlugin.getDefault(), WebMLModelViewerPart.class
            .getName()), Dialog.DIALOG_PERSISTLOCATION | Dialog.DIALOG_PERSISTSIZE);
      dialog.setMessage("");
      // The input is _Root, whose single child is the model root element, so the root itself
      // appears as a tree node.
      dialog.setInput(provider.root);

      // Builds the shell and tree without opening them, so the columns below can be added before
      // the dialog is shown.
      dialog.create();

      final TreeViewer viewer = treeViewer[0];
      viewer.setColumnProperties(PROPERTY_NAMES);

      final Tree tree = viewer.getTree();

      final TableColumn[] columns = new TableColumn[PROPERTY_NAMES.length];

      // Sum of the widths of every column but the first, used later to give column 0 the remaining
      // space.
      int fixedWidth = 0;
      for (int i = 0; i < columns.length; i++)
      {
         final int columnIndex = i;

         // Columns are inserted at explicit indexes matching PROPERTY_NAMES, and each label
         // provider captures its own index.
         final TreeViewerColumn viewerColumn = new TreeViewerColumn(viewer, SWT.LEFT, columnIndex);
         viewerColumn.setLabelProvider(new ColumnLabelProvider()
         {
            @Override
            public Color getBackground(Object element)
            {
               if (useCustomPainter && columnIndex == -1)
               {
                  return null;
               }
               return provider.getBackground(element);
            }

            @Override
            public Color getForeground(Object element)
            {
               // With the custom painter, column 0 gets no foreground and no text from this
               // provider, leaving the text to the paint listener; the image is still supplied
               // below.
               if (useCustomPainter && columnIndex == 0)
               {
                  return null;
               }
               return provider.getForeground(element);
            }

            @Override
            public Image getImage(Object element)
            {
               // Only column 0 gets an image; getColumnImage returns null for the others.
               return provider.getColumnImage(element, columnIndex);
            }

            @Override
            public String getText(Object element)
            {
               if (useCustomPainter && columnIndex == 0)
               {
                  return null;
               }
               return provider.getColumnText(element, columnIndex);
            }
         });

         final TreeColumn col = viewerColumn.getColumn();
         col.setText(PROPERTY_NAMES[columnIndex]);
         col.setResizable(true);
         col.setMoveable(true);

         final int width = PROPERTY_WIDTH[columnIndex];
         col.setWidth(width);
         // Column 0 is left out of fixedWidth because its width is computed from the others
         // afterwards.
         if (columnIndex != 0)
         {
            fixedWidth += width;
         }
      }
      tree.setHeaderVisible(true);
      tree.setLinesVisible(true);

      // Draws column 0 by hand: for each tree item it writes "<", the tag name, each visible
      // attribute and ">" inside the column, colouring each piece by its owner project. Registered
      // only when useCustomPainter is true.
      final Listener paintListener = new Listener()
      {
         @Override
         public void handleEvent(Event event)
         {
            try
            {
               // Only events with index 0 are painted; any Throwable is logged to the UI plugin
               // instead of leaving the SWT listener.
               if (event.index == 0)
               {
                  final int columnWidth = tree.getColumns()[0].getWidth();
                  paintItems(event.gc, tree.getItems(), event.index, columnWidth);
               }
            }
            catch (Throwable exception)
            {
               Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
            }
         }

         // Recurses through item.getItems(), so nested items are painted too; an item with no data
         // is skipped together with its children.
         private void paintItems(final GC gc, final TreeItem[] items, final int columnIndex, final int columnWidth)
         {
            if (items == null || items.length <= 0)
            {
               return;
            }
            for (TreeItem item : items)
            {
               final Object obj = item.getData();
               if (obj == null)
               {
                  continue;
               }

               final Rectangle bounds = item.getBounds();
               // The clip runs from the item's bounds.x to the right edge of column 0; e.g. an
               // item at x=60 in a 300-pixel column gets a 240-pixel clip.
               final Rectangle clip = new Rectangle(bounds.x, bounds.y, columnWidth - bounds.x, bounds.height);

               final Element element = ((MFElement) obj).getDOMElement();
               final String elementOwnerProjectId = provider.getOwnerProjectId(element);

               // The tag is written only while room remains; after each piece the clip moves right
               // by the width drawText returns.
               if (clip.width > 0)
               {
                  int width = drawText(gc, "<", clip, elementOwnerProjectId, true);
                  clip.x += width;
                  clip.width -= width;

                  width = drawText(gc, element.getQName().getQualifiedName(), clip, elementOwnerProjectId, false);
                  clip.x += width;
                  clip.width -= width;

                  width = drawText(gc, "  ", clip, elementOwnerProjectId, true);
                  clip.x += width;
                  clip.width -= width;
               }

               // Attributes come from the cached map in id, name, then alphabetical order; those
               // owned by a hidden project are skipped, and the loop stops once the clip width is
               // used up.
               for (_Provider.AttributeInfo attributeInfo : provider.attributesByElement.getUnchecked(element)
                     .values())
               {
                  if (clip.width <= 0)
                  {
                     break;
                  }
                  if (!Strings.isNullOrEmpty(attributeInfo.ownerProjectId)
                        && !provider.shownPrjIds.contains(attributeInfo.ownerProjectId))
                  {
                     continue;
                  }

                  int width = drawText(gc, attributeInfo.text, clip, attributeInfo.ownerProjectId, false);
                  clip.x += width;
                  clip.width -= width;

                  // The separator after an attribute uses the element owner's colours, not the
                  // attribute owner's.
                  width = drawText(gc, "  ", clip, elementOwnerProjectId, true);
                  clip.x += width;
                  clip.width -= width;
               }

               {
                  // drawText narrows the clip to the smaller of the remaining width and the text
                  // width before drawing the closing bracket.
                  int width = drawText(gc, ">", clip, elementOwnerProjectId, true);
                  clip.x += width;
                  clip.width -= width;
               }

               paintItems(gc, item.getItems(), columnIndex, columnWidth);
            }
         }

         // Draws one piece at clip.x in the owner's colours and returns its full measured width
         // even when only part fits; e.g. with 30 pixels left and 50-pixel text, the clip is cut
         // to 30, the text is drawn truncated, 50 is returned and the caller's remaining width
         // becomes -20, which ends the attribute loop. clip.width is restored before returning.
         private int drawText(final GC gc, final String text, final Rectangle clip, final String ownerProjectId,
               boolean isTransparent)
         {
            final int w = clip.width;

            gc.setForeground(provider.getForegroundById(ownerProjectId));
            gc.setBackground(provider.getBackgroundById(ownerProjectId));
            final int textW = gc.textExtent(text).x;
            clip.width = Math.min(clip.width, textW);
            gc.setClipping(clip);
            // Opaque pieces (tag name and attributes) get a background filled in the owner colour;
            // brackets and separators are drawn transparently.
            if (!isTransparent)
            {
               gc.fillRectangle(clip);
            }
            // Blank text such as the two-space separator is only measured, not drawn, yet still
            // advances the position.
            if (!Strings2.isBlank(text))
            {
               gc.drawText(text, clip.x, clip.y, true);
            }

            clip.width = w;
            return textW;
         }
      };

      if (useCustomPainter)
      {
         tree.addListener(SWT.Paint, paintListener);
      }

      {
         // Context menu with expand-all and collapse-all actions for the viewer.
         final MenuManager popupMenuManager = new MenuManager();
         popupMenuManager.add(SimpleTreeTableViewer.createExpandCollapseAction(viewer, true));
         popupMenuManager.add(SimpleTreeTableViewer.createExpandCollapseAction(viewer, false));

         tree.setMenu(popupMenuManager.createContextMenu(tree));
      }

      // Column 0 takes the tree width minus the fixed columns and 16 pixels, but at least 10; e.g.
      // a 600-pixel tree gives 600 - 160 - 16 = 424.
      tree.getColumns()[0].setWidth(Math.max(tree.getSize().x - fixedWidth - 16, 10));

      viewer.refresh();
      // Expands _Root, the model root and its WebModel child element so the usual starting point
      // is open.
      viewer.setExpandedElements(
            new Object[] { provider.root, provider.root.rootElement,
                  provider.root.rootElement.selectSingleElement("WebModel"), });

      dialog.open();
   }

   /**
    * Reads the ownerProjectId attribute of the element that
    * EnterpriseCore.getOwnerProjectIdElement returns; when that is null it uses the id attribute
    * of the document's root element. dom4j's valueOf gives an empty string when the attribute is
    * absent.
    */
   static String computeOwnerProjectId(final Element element)
   {
      final Element owner = EnterpriseCore.getOwnerProjectIdElement(element);
      final String ownerProjectId = owner != null ? owner.valueOf("@ownerProjectId") : element.getDocument().
            getRootElement().valueOf("@id");
      return ownerProjectId;
   }

   /**
    * Serialises through a FilteredElement, so elements and attributes of hidden projects are left
    * out. Output is pretty-printed, and setMaximumAllowedCharacter(127) makes the writer escape
    * characters above 127 as character references. An IOException is ignored and whatever text was
    * written so far is returned.
    */
   static String generateXML(final IMFElement element, final _Provider provider)
   {
      final StringWriter sw = new StringWriter();
      final OutputFormat outFormat = OutputFormat.createPrettyPrint();
      outFormat.setEncoding("UTF-8");
      try
      {
         final XMLWriter xmlWriter = new XMLWriter(sw, outFormat);
         xmlWriter.setMaximumAllowedCharacter(127);
         xmlWriter.write(new FilteredElement(((MFElement) element).getDOMElement(), provider));
         xmlWriter.flush();
         xmlWriter.close();
      }
      catch (IOException e)
      {
      }
      return sw.toString();
   }

   /**
    * Content, label and colour provider for the tree, and holder of the dialog's filter state.
    * Children, child counts, deep counts and sizes are cached per node in four maps that setShown
    * clears. Owner ids and attribute infos sit in Guava loading caches that setShown leaves alone,
    * since they do not depend on which projects are shown.
    */
   static final class _Provider extends LabelProvider implements ITreeContentProvider, ITableLabelProvider,
         IColorProvider
   {
      /**
       * Palettes per nature. Enterprise and data model have one colour pair; the others have four,
       * indexed by the order in which projects of that nature are met, with later projects reusing
       * the last entry.
       */
      static final Color[] ENTERPRISE_FG_COLORS          = new Color[] { new Color(null, 0, 0, 0) };
      static final Color[] ENTERPRISE_BG_COLORS          = new Color[] { new Color(null, 230, 230, 230) };

      static final Color[] DATAMODEL_FG_COLORS           = new Color[] { new Color(null, 0, 0, 0) };
      static final Color[] DATAMODEL_BG_COLORS           = new Color[] { new Color(null, 179, 255, 179) };

      static final Color[] WEBMODEL_FG_COLORS            = new Color[] { new Color(null, 255, 255, 255),
            new Color(null, 0, 0, 0), new Color(null, 0, 0, 0), new Color(null, 255, 255, 255), };
      static final Color[] WEBMODEL_BG_COLORS            = new Color[] { new Color(null, 47, 52, 255),
            new Color(null, 204, 153, 247), new Color(null, 117, 193, 255), new Color(null, 3, 128, 252), };

      static final Color[] MODULE_FG_COLORS              = new Color[] { new Color(null, 255, 255, 255),
            new Color(null, 0, 0, 0), new Color(null, 0, 0, 0), new Color(null, 0, 0, 0), };
      static final Color[] MODULE_BG_COLORS              = new Color[] { new Color(null, 171, 14, 21),
            new Color(null, 237, 28, 36), new Color(null, 255, 187, 187), new Color(null, 252, 238, 190), };

      static final Color[] WEBPROJECT_FG_COLORS          = new Color[] { new Color(null, 0, 0, 0),
            new Color(null, 0, 0, 0), new Color(null, 0, 0, 0), new Color(null, 0, 0, 0), };
      static final Color[] WEBPROJECT_BG_COLORS          = new Color[] { new Color(null, 148, 201, 201),
            new Color(null, 116, 186, 186), new Color(null, 97, 175, 175), new Color(null, 72, 145, 145), };

      /**
       * Keyed by used project id; ids with no entry get black foreground and white background from
       * the getters.
       */
      private final Map<String, Color> fgColors          = Maps.newHashMap();
      private final Map<String, Color> bgColors          = Maps.newHashMap();

      /**
       * Project ids in display order: nature category first, then name ignoring case;
       * unmodifiable.
       */
      final List<String>                prjIds;
      /**
       * Maps each used project id, as returned by getUsedProjectId, to its sub-project; filled
       * only when the enterprise project was resolved.
       */
      final Map<String, IEPSubProject> prjs              = Maps.newHashMap();
      private final _Root              root;

      /**
       * Ids currently shown; elements and attributes with an empty owner id are never filtered
       * out.
       */
      final Set<String>                shownPrjIds       = Sets.newHashSet();
      final IProject                   localProject;

      /**
       * The enterprise project named by the model root; stays null when it cannot be resolved.
       */
      IEnterpriseProject               mainEPSubProject  = null;
      private final boolean            isGenericEnterpriseProject;
      /**
       * Per-node caches filled together by getElements: child array, direct child count, total
       * descendant count and text size.
       */
      private final Map<Object, Object[]> childrenMap         = Maps.newHashMap();
      private final Map<Object, Integer> childrenSizeMap      = Maps.newHashMap();
      private final Map<Object, Integer> childrenDeepSizeMap  = Maps.newHashMap();
      private final Map<Object, Integer> sizeMap              = Maps.newHashMap();

      /**
       * Per element, its non-empty attributes in display order, each with the project it is
       * attributed to; shared by the painter and FilteredElement.
       */
      final LoadingCache<Element, Map<QName, AttributeInfo>> attributesByElement = CacheBuilder.newBuilder().
            build(new CacheLoader<Element, Map<QName, AttributeInfo>>()
            {
               @Override
               public Map<QName, AttributeInfo> load(Element element) throws Exception
               {
                  return computeAttributeInfoMap(element);
               }
            });

      /**
       * nullToEmpty is needed because a Guava LoadingCache rejects a null from its loader; an
       * empty id then means the element is never filtered.
       */
      private final LoadingCache<Element, String>      ownerProjectIds    = CacheBuilder.newBuilder().
            build(new CacheLoader<Element, String>()
            {
               @Override
               public String load(Element element) throws Exception
               {
                  return Strings.nullToEmpty(computeOwnerProjectId(element));
               }
            });

      final String getOwnerProjectId(Element element)
      {
         return ownerProjectIds.getUnchecked(element);
      }

      /**
       * Resolves the local project from the model file. For the four listed natures it reads the
       * root's currentEnterpriseProjectName attribute to find the enterprise project. A failure
       * there is logged and leaves mainEPSubProject null, so no project rows or colours are set
       * up.
       */
      private _Provider(final IMFRootElement rootElement) throws Throwable
      {
         this.root = new _Root(rootElement);

         Preconditions.checkNotNull(rootElement);
         localProject = MFPlugin.getDefault().getFile(rootElement).getProject();
         isGenericEnterpriseProject = ProjectNatures.hasNature(localProject, "com.cyderex.ide.EnterpriseNature")
               || ProjectNatures.hasNature(localProject, "com.cyderex.ide.DataModelNature")
               || ProjectNatures.hasNature(localProject, "com.cyderex.ide.WebModelNature")
               || ProjectNatures.hasNature(localProject, "com.cyderex.ide.ModuleNature");
         if (isGenericEnterpriseProject)
         {
            {
               try
               {
                  final String currentEnterpriseProjectName = rootElement
                        .valueOf("@currentEnterpriseProjectName");
                  Preconditions.checkState(!Strings.isNullOrEmpty(currentEnterpriseProjectName),
                        "Missing current enterprise project name editing %s", localProject);

                  final IProject currentEnterpriseProject = Workspaces.getRoot().getProject(
                        currentEnterpriseProjectName);
                  mainEPSubProject = (IEnterpriseProject) EnterpriseCore.getDefault().getEPSubProject(
                        currentEnterpriseProject);
                  Preconditions.checkNotNull(mainEPSubProject, "Missing Enterprise Project for %s", localProject);
               }
               catch (Throwable exception)
               {
                  Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
               }

               if (mainEPSubProject != null)
               {
                  int dataModelProjectsCount = 0;
                  int webModelProjectsCount = 0;
                  int moduleProjectsCount = 0;
                  int webProjectsCount = 0;

                  // Sorting by name first makes the palette index each sub-project gets
                  // independent of the order getEPSubProjects returns; null entries are removed
                  // beforehand.
                  final List<IEPSubProject> pp = Lists.newArrayList(mainEPSubProject.getEPSubProjects());
                  pp.remove(null);
                  Collections.sort(pp, new Comparator<IEPSubProject>()
                  {
                     @Override
                     public int compare(IEPSubProject o1, IEPSubProject o2)
                     {
                        return o1.getName().compareTo(o2.getName());
                     }
                  });
                  for (IEPSubProject p : pp)
                  {
                     // Sub-projects that have no used id in the enterprise project are left out
                     // entirely.
                     String webProjectId = mainEPSubProject.getUsedProjectId(p.getName());
                     if (Strings.isNullOrEmpty(webProjectId))
                     {
                        continue;
                     }
                     prjs.put(webProjectId, p);
                     final String natureId = p.getNatureId();
                     if ("com.cyderex.ide.EnterpriseNature".equals(natureId))
                     {
                        fgColors.put(webProjectId, ENTERPRISE_FG_COLORS[0]);
                        bgColors.put(webProjectId, ENTERPRISE_BG_COLORS[0]);
                     }
                     else if ("com.cyderex.ide.DataModelNature".equals(natureId))
                     {
                        // Each nature keeps its own counter and Math.min clamps the index; e.g.
                        // the fifth web model project gets index min(4, 3) = 3 in the web model
                        // palettes.
                        fgColors.put(webProjectId, DATAMODEL_FG_COLORS[
                              Math.min(dataModelProjectsCount, DATAMODEL_FG_COLORS.length - 1)]);
                        bgColors.put(webProjectId, DATAMODEL_BG_COLORS[
                              Math.min(dataModelProjectsCount, DATAMODEL_BG_COLORS.length - 1)]);
                        dataModelProjectsCount++;
                     }
                     else if ("com.cyderex.ide.WebModelNature".equals(natureId))
                     {
                        fgColors.put(webProjectId, WEBMODEL_FG_COLORS[
                              Math.min(webModelProjectsCount, WEBMODEL_FG_COLORS.length - 1)]);
                        bgColors.put(webProjectId, WEBMODEL_BG_COLORS[
                              Math.min(webModelProjectsCount, WEBMODEL_BG_COLORS.length - 1)]);
                        webModelProjectsCount++;
                     }
                     else if ("com.cyderex.ide.ModuleNature".equals(natureId))
                     {
                        fgColors.put(webProjectId, MODULE_FG_COLORS[
                              Math.min(moduleProjectsCount, MODULE_FG_COLORS.length - 1)]);
                        bgColors.put(webProjectId, MODULE_BG_COLORS[
                              Math.min(moduleProjectsCount, MODULE_BG_COLORS.length - 1)]);
                        moduleProjectsCount++;
                     }
                     else if ("com.cyderex.ide.wrprojectnature".equals(natureId))
                     {
                        fgColors.put(webProjectId, WEBPROJECT_FG_COLORS[
                              Math.min(webProjectsCount, WEBPROJECT_FG_COLORS.length - 1)]);
                        bgColors.put(webProjectId, WEBPROJECT_BG_COLORS[
                              Math.min(webProjectsCount, WEBPROJECT_BG_COLORS.length - 1)]);
                        webProjectsCount++;
                     }
                     else
                     {
                        // Any other nature aborts construction, and with it the dialog, with a
                        // RuntimeException.
                        throw new RuntimeException();
                     }
                  }
               }
            }
         }

         // Order: wr project nature, then enterprise, data model, web model, module; within one
         // category, names compare ignoring case.
         final List<String> ids = Lists.newArrayList(prjs.keySet());
         Collections.sort(ids, new Comparator<String>()
         {
            private int getCategory(final String projectNatureId)
            {
               if ("com.cyderex.ide.wrprojectnature".equals(projectNatureId))
               {
                  return 0;
               }
               else if ("com.cyderex.ide.EnterpriseNature".equals(projectNatureId))
               {
                  return 1;
               }
               else if ("com.cyderex.ide.DataModelNature".equals(projectNatureId))
               {
                  return 2;
               }
               else if ("com.cyderex.ide.WebModelNature".equals(projectNatureId))
               {
                  return 3;
               }
               else if ("com.cyderex.ide.ModuleNature".equals(projectNatureId))
               {
                  return 4;
               }
               else
               {
                  throw new RuntimeException("Unexpected nature " + projectNatureId);
               }
            }

            @Override
            public int compare(String o1, String o2)
            {
               final IEPSubProject p1 = prjs.get(o1);
               final IEPSubProject p2 = prjs.get(o2);
               final int cat1 = getCategory(p1.getNatureId());
               final int cat2 = getCategory(p2.getNatureId());
               if (cat1 == cat2)
               {
                  return p1.getName().compareToIgnoreCase(p2.getName());
               }
               return cat1 - cat2;
            }
         });
         this.prjIds = Collections.unmodifiableList(ids);

         // Every project starts shown.
         this.shownPrjIds.addAll(prjIds);
      }

      /**
       * Clearing the four per-node caches forces the next getElements call to recompute children,
       * counts and sizes under the new filter.
       */
      public void setShown(String prjId, boolean selection)
      {
         if (selection)
         {
            shownPrjIds.add(prjId);
         }
         else
         {
            shownPrjIds.remove(prjId);
         }
         childrenMap.clear();
         childrenSizeMap.clear();
         childrenDeepSizeMap.clear();
         sizeMap.clear();
      }

      public boolean isShown(String prjId)
      {
         return shownPrjIds.contains(prjId);
      }

      @Override
      public Object getParent(Object element)
      {
         if (element == null)
         {
            return null;
         }
         // The model root's parent is _Root, matching how computeElements presents it as _Root's
         // only child.
         if (element == root.rootElement)
         {
            return root;
         }
         return ((IMFElement) element).getParentElement();
      }

      /**
       * On the first request for a node, this computes and caches the children, then the deep
       * count by walking the whole subtree through getElements, then the size. The array must be
       * in childrenMap before getChildrenDeepSize runs, since that calls getElements on this same
       * node and must find it cached instead of recursing again.
       */
      @Override
      public Object[] getElements(Object inputElement)
      {
         Object[] children = childrenMap.get(inputElement);
         if (children == null)
         {
            children = computeElements(inputElement);
            childrenMap.put(inputElement, children);
            childrenSizeMap.put(inputElement, children.length);
            final int deepSize = getChildrenDeepSize(inputElement);
            childrenDeepSizeMap.put(inputElement, deepSize);
            final int size = computeSize(inputElement);
            sizeMap.put(inputElement, size);
         }
         return children;
      }
      
      /**
       * Returns 0 for anything that is not an IMFElement, such as _Root. Otherwise it returns the
       * length of the element's toString() text after two steps: each whitespace run that lies
       * before the next "<" with no ">" in between is collapsed to one space, and then every "> <"
       * is deleted.
       */
      private static int computeSize(Object inputElement)
      {
        if(!(inputElement instanceof IMFElement))
          return 0;
        IMFElement element = (IMFElement) inputElement;
        String txt = element.toString();
        txt = txt.replaceAll("(?s)\\s+(?=[^>]*<)", " ");
        txt = txt.replace("> <", "");
        return txt.length();
      }

      /**
       * Counts all descendants: direct children plus, recursively, theirs; e.g. 3 children with 2
       * children each gives 3 + 6 = 9. Null and childless nodes give 0.
       */
      private int getChildrenDeepSize(Object inputElement)
      {
         if (inputElement == null)
         {
            return 0;
         }
         final Object[] children = getElements(inputElement);
         if (children != null && children.length > 0)
         {
            int cnt = children.length;
            for (Object child : children)
            {
               cnt += getChildrenDeepSize(child);
            }
            return cnt;
         }
         else
         {
            return 0;
         }
      }

      /**
       * _Root yields only the model root. Any other node yields its child elements selected with
       * "*", minus those whose owner project is hidden, sorted with WebMLTreeChildrenComparator.
       */
      private Object[] computeElements(Object inputElement)
      {
         if (inputElement == root)
         {
            return new Object[] { root.rootElement };
         }
         List<IMFElement> children = Lists.newArrayList();
         for (IMFElement child : ((IMFElement) inputElement).selectElements("*"))
         {
            final String ownerProjectId = getOwnerProjectId(((MFElement) child).getDOMElement());
            if (!Strings.isNullOrEmpty(ownerProjectId) && !shownPrjIds.contains(ownerProjectId))
            {
               continue;
            }
            children.add(child);
         }
         Collections.sort(children, WebMLTreeChildrenComparator.INSTANCE);
         return children.toArray();
      }

      @Override
      public Object[] getChildren(Object parentElement)
      {
         return getElements(parentElement);
      }

      @Override
      public boolean hasChildren(Object element)
      {
         // Goes through the cached child array, so it also fills the count and size caches for
         // that node.
         final Object[] children = getChildren(element);
         if (children != null && children.length > 0)
         {
            return true;
         }
         return false;
      }

      @Override
      public void dispose()
      {
      }

      @Override
      public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
      {
      }

      @Override
      public Image getColumnImage(Object element, int columnIndex)
      {
         // Takes the element image from WebMLElementLabelProvider, or the generic image for the
         // element's class when none is found.
         if (columnIndex == 0 && element != null)
         {
            Image img = WebMLElementLabelProvider.INSTANCE.getImage(element);
            if (img == null)
            {
               img = WebMLElementLabelProvider.INSTANCE.getGenericImage(element.getClass());
            }
            return img;
         }
         return null;
      }

      /**
       * Default-locale number format for the Bytes column; e.g. 12345 prints as "12,345" in an
       * English locale.
       */
      private static final DecimalFormat format = (DecimalFormat) DecimalFormat.getInstance();

      @Override
      public String getColumnText(Object obj, int columnIndex)
      {
         // Column 0 text matches the painted form, listing every non-empty attribute whatever its
         // owner project.
         if (columnIndex == 0)
         {
            final IMFElement element = (IMFElement) obj;
            StringBuilder sb = new StringBuilder();
            sb.append("<" + element.getQName().getQualifiedName() + " ");

            final List<String> attrNames = Lists.newArrayList();

            for (Iterator<?> attrIterator = ((MFElement) element).getDOMElement().attributeIterator(); attrIterator
                  .hasNext();)
            {
               final Attribute attribute = (Attribute) attrIterator.next();
               if (!Strings.isNullOrEmpty(attribute.getValue()))
               {
                  attrNames.add(attribute.getQualifiedName());
               }
            }
            Collections.sort(attrNames);
            // Moving "name" to the front and then "id" ahead of it puts id first and name second;
            // e.g. [alpha, id, name, type] becomes [id, name, alpha, type].
            if (attrNames.remove("name"))
            {
               attrNames.add(0, "name");
            }
            if (attrNames.remove("id"))
            {
               attrNames.add(0, "id");
            }

            for (String attrName : attrNames)
            {
               final String attrValue = element.valueOf("" + '@' + attrName);
               sb.append(attrName + "=\"" + attrValue + "\" ");
            }

            sb.append(">");
            return sb.toString();
         }
         else if (columnIndex == 1)
         {
            // getChildrenDeepSize goes first because its getElements call fills childrenSizeMap,
            // which the next line unboxes. The cell shows "direct/deep", e.g. "3/9", or " -" when
            // there are no children.
            int deepSize = getChildrenDeepSize(obj);
            int children = childrenSizeMap.get(obj);
            if(children <= 0) return " -";
            return childrenSizeMap.get(obj) + "/" + deepSize;
         }
         else if (columnIndex == 2)
         {
           // The size exists only after getElements has run for this node; until then the cell is
           // empty.
           if(!sizeMap.containsKey(obj)) return "";
           return format.format(sizeMap.get(obj));
         }
         return null;
      }

      @Override
      public Image getImage(Object element)
      {
         return getColumnImage(element, 0);
      }

      @Override
      public Color getForeground(Object obj)
      {
         final String ownerProjectId = getOwnerProjectId(((MFElement) obj).getDOMElement());
         return getForegroundById(ownerProjectId);
      }

      /**
       * Ids without a colour entry, including the empty id, get black.
       */
      public Color getForegroundById(final String ownerProjectId)
      {
         final Color color = fgColors.get(ownerProjectId);
         if (color == null)
         {
            return ColorConstants.black;
         }
         return color;
      }

      @Override
      public Color getBackground(Object obj)
      {
         final String ownerProjectId = getOwnerProjectId(((MFElement) obj).getDOMElement());
         return getBackgroundById(ownerProjectId);
      }

      /**
       * Ids without a colour entry, including the empty id, get white.
       */
      final Color getBackgroundById(final String ownerProjectId)
      {
         final Color color = bgColors.get(ownerProjectId);
         if (color == null)
         {
            return ColorConstants.white;
         }
         return color;
      }

      /**
       * Builds the ordered attribute map: non-empty attributes by qualified name in id, name,
       * alphabetical order, each wrapped in an AttributeInfo. The element's owner id and that
       * sub-project's nature are looked up once and passed to every AttributeInfo. ImmutableMap
       * keeps insertion order, so painting follows it.
       */
      final Map<QName, AttributeInfo> computeAttributeInfoMap(Element element)
      {
         if (element == null)
         {
            return ImmutableMap.of();
         }

         final List<String> attrNames = Lists.newArrayList();

         final Map<String, Attribute> map = Maps.newHashMap();
         for (Iterator<?> attrIterator = element.attributeIterator(); attrIterator.hasNext();)
         {
            final Attribute attribute = (Attribute) attrIterator.next();
            if (!Strings.isNullOrEmpty(attribute.getValue()))
            {
               final String attrName = attribute.getQualifiedName();
               attrNames.add(attrName);
               map.put(attrName, attribute);
            }
         }
         if (attrNames.isEmpty())
         {
            return ImmutableMap.of();
         }

         Collections.sort(attrNames);
         if (attrNames.remove("name"))
         {
            attrNames.add(0, "name");
         }
         if (attrNames.remove("id"))
         {
            attrNames.add(0, "id");
         }

         final ImmutableMap.Builder<QName, AttributeInfo> builder = ImmutableMap.builder();

         final String candidateOwnerProjectId = getOwnerProjectId(element);
         // prjs is keyed by used project id, so an owner id not in the map leaves the nature null
         // and every attribute of the element without an owner.
         final IEPSubProject candidateEPSubProject = prjs.get(candidateOwnerProjectId);
         final String candidateNatureId = candidateEPSubProject != null ? candidateEPSubProject.getNatureId() : null;

         for (String attrName : attrNames)
         {
            final Attribute attribute = map.get(attrName);
            final AttributeInfo attributeInfo = new AttributeInfo(attribute, candidateOwnerProjectId,
                  candidateNatureId);

            builder.put(attributeInfo.qName, attributeInfo);
         }

         return builder.build();
      }

      /**
       * Pre-rendered name="value" text for one attribute and the project it is attributed to; a
       * null owner means the attribute is never hidden.
       */
      final class AttributeInfo
      {
         public final QName  qName;
         public final String text;
         public final String ownerProjectId;

         private AttributeInfo(Attribute attribute, final String candidateOwnerProjectId,
               final String candidateNatureId)
         {
            Preconditions.checkNotNull(attribute);

            qName = attribute.getQName();
            final String value = attribute.getValue();
            text = attribute.getQualifiedName() + "=\"" + value + "\"";

            // If some sub-projects refuse the attribute under
            // EnterpriseCore.acceptWritingAttribute and some accept it, the owner becomes the
            // physical project id of the first acceptor in prjs' iteration order. If all accept or
            // none do, the element's owner is kept. The scan stops once both a refusal and an
            // acceptor have been seen.
            if (!Strings.isNullOrEmpty(candidateNatureId))
            {
               IEPSubProject firstValidSubProject = null;
               boolean allOk = true;
               for (IEPSubProject epSubProject : prjs.values())
               {
                  final IProject project = epSubProject.getProject();
                  if (!EnterpriseCore.acceptWritingAttribute(attribute, project))
                  {
                     allOk = false;
                  }
                  else
                  {
                     if (firstValidSubProject == null)
                     {
                        firstValidSubProject = epSubProject;
                     }
                  }
                  if (!allOk && firstValidSubProject != null)
                  {
                     break;
                  }
               }
               String prjId = null;
               if (!allOk && firstValidSubProject != null)
               {
                  prjId = firstValidSubProject.getPhysicalProjectId();
               }
               else
               {
                  prjId = candidateOwnerProjectId;
               }

               {
                  this.ownerProjectId = prjId;
               }
            }
            else
            {
               this.ownerProjectId = null;
            }
         }
      }
   }

   /**
    * Tree input that holds the model root, so the root appears as a child node whose getParent
    * points back here.
    */
   private static final class _Root
   {
      public final IMFRootElement rootElement;

      private _Root(IMFRootElement rootElement)
      {
         this.rootElement = rootElement;
      }
   }

   /**
    * Element view that hides the delegate's elements and attributes owned by hidden projects. Each
    * child element is wrapped in a new FilteredElement, so the filter reaches every depth as the
    * writer walks the tree.
    */
   static final class FilteredElement extends StubElement
   {
      private static final long serialVersionUID = 8693420346092357863L;

      final _Provider           provider;

      FilteredElement(Element element, final _Provider provider)
      {
         super(element);
         this.provider = Preconditions.checkNotNull(provider);
      }

      @Override
      protected List<Attribute> interceptAttributeList(int size)
      {
         // The lookup uses attribute.getParent(), the delegate element, so it hits the same cache
         // entry the painter uses. Attributes missing from the map, such as those with empty
         // values, are kept.
         final List<Attribute> attributesList = delegate.attributes();

         final Iterable<Attribute> visibleAttributes = Iterables.filter(attributesList, new Predicate<Attribute>()
         {
            @Override
            public boolean apply(Attribute attribute)
            {
               final _Provider.AttributeInfo attributeInfo = provider.attributesByElement.getUnchecked(
                     attribute.getParent()).get(attribute.getQName());
               if (attributeInfo != null)
               {
                  if (!Strings.isNullOrEmpty(attributeInfo.ownerProjectId)
                        && !provider.shownPrjIds.contains(attributeInfo.ownerProjectId))
                  {
                     return false;
                  }
               }
               return true;
            }
         });

         return Lists.newArrayList(visibleAttributes);
      }

      @Override
      protected List<Node> interceptContentList(int size)
      {
         // Non-element nodes such as text pass through; elements with a hidden owner project are
         // dropped.
         final List<Node> contentList = delegate.content();

         Iterable<Node> visibleNodes = Iterables.filter(contentList, new Predicate<Node>()
         {
            @Override
            public boolean apply(Node node)
            {
               if (node instanceof Element)
               {
                  final Element element = (Element) node;
                  final String ownerProjectId = provider.getOwnerProjectId(element);
                  if (!Strings.isNullOrEmpty(ownerProjectId) && !provider.shownPrjIds.contains(ownerProjectId))
                  {
                     return false;
                  }
                  return true;
               }
               else
               {
                  return true;
               }
            }
         });

         visibleNodes = Iterables.transform(visibleNodes, new Function<Node, Node>()
         {
            @Override
            public Node apply(Node node)
            {
               if (node instanceof Element)
               {
                  return new FilteredElement((Element) node, provider);
               }
               else
               {
                  return node;
               }
            }
         });

         // Copies the lazy filtered and transformed view into a new list, so each call re-runs the
         // filter and creates fresh wrappers.
         return Lists.newArrayList(visibleNodes);
      }
   }

   /**
    * dom4j AbstractElement that forwards parent, document and name to a wrapped element. Its
    * attribute and content lists come only from the two abstract intercept methods, so subclasses
    * decide what is visible.
    */
   private static abstract class StubElement extends AbstractElement
   {
      private static final long   serialVersionUID        = -5524604815670005829L;

      /**
       * Size hints handed to the intercept methods when no other size is given.
       */
      protected static final int  DEFAULT_ATTRIBUTE_LIST_SIZE = 10;
      protected static final int  DEFAULT_CONTENT_LIST_SIZE   = 5;

      protected final Element delegate;

      StubElement(Element element)
      {
         this.delegate = Preconditions.checkNotNull(element);
      }

      // Tree-Structure of Node interface methods
      // -------------------------------------------------------------------------
      public Element getParent()
      {
         return delegate.getParent();
      }

      public void setParent(Element parent)
      {
         delegate.setParent(parent);
      }

      public Document getDocument()
      {
         return delegate.getDocument();
      }

      public void setDocument(Document document)
      {
         delegate.setDocument(document);
      }

      // Tree-Structure of Element interface methods
      // -------------------------------------------------------------------------
      public QName getQName()
      {
         return delegate.getQName();
      }

      public void setQName(QName qname)
      {
         delegate.setQName(qname);
      }

      /**
       * Wraps the intercepted list in dom4j's ContentListFacade with this element as owner.
       */
      @SuppressWarnings("unchecked")
      public List<Attribute> attributes()
      {
         return new ContentListFacade(this, attributeList());
      }

      protected List<Attribute> attributeList()
      {
         return interceptAttributeList(DEFAULT_ATTRIBUTE_LIST_SIZE);
      }

      protected List<Attribute> attributeList(int attributeCount)
      {
         return interceptAttributeList(attributeCount);
      }

      /**
       * Throws UnsupportedOperationException when there is no backing list and attributes are
       * given; otherwise replaces the contents of the intercepted list.
       */
      public void setAttributes(List attributes)
      {
         final List<Attribute> attrs = interceptAttributeList(DEFAULT_ATTRIBUTE_LIST_SIZE);
         if (attrs == null && attributes != null)
         {
            throw new UnsupportedOperationException("Unable to modify an element with no storage");
         }
         else if (attrs != null)
         {
            attrs.clear();
            if (attributes != null)
            {
               attrs.addAll(attributes);
            }
         }
      }

      @SuppressWarnings("unchecked")
      public List<Node> content()
      {
         return new ContentListFacade(this, contentList());
      }

      protected List<Node> contentList()
      {
         return interceptContentList(DEFAULT_CONTENT_LIST_SIZE);
      }

      public void clearContent()
      {
         final List<Node> nodes = interceptContentList(DEFAULT_CONTENT_LIST_SIZE);
         if (nodes != null)
         {
            nodes.clear();
         }
      }

      /**
       * Replaces the contents of the list returned by interceptContentList; a null content list
       * only clears it.
       */
      public void setContent(List content)
      {
         final List<Node> nodes = interceptContentList(DEFAULT_CONTENT_LIST_SIZE);
         nodes.clear();
         if (content != null)
         {
            nodes.addAll(content);
         }
      }

      protected final List<Attribute> createAttributeList()
      {
         return interceptAttributeList(DEFAULT_ATTRIBUTE_LIST_SIZE);
      }

      protected final List<Attribute> createAttributeList(int size)
      {
         return interceptAttributeList(size);
      }

      /**
       * <p>
       * Provides the <code>List</code> of attributes of this <code>Element</code>.
       * </p>
       * 
       * @param size
       *           is the current size of the list so that it can be used in
       *           size estimation strategies.
       */
      protected abstract List<Attribute> interceptAttributeList(int size);

      protected final List<Node> createContentList()
      {
         return interceptContentList(DEFAULT_CONTENT_LIST_SIZE);
      }

      protected final List<Node> createContentList(int size)
      {
         return interceptContentList(size);
      }

      /**
       * <p>
       * Provides the <code>List</code> used to manage the contents of this
       * <code>Element</code>.
       * </p>
       * 
       * @param size
       *           is the current size of the list so that it can be used in
       *           size estimation strategies.
       */
      protected abstract List<Node> interceptContentList(int size);
   }
}
