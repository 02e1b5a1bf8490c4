/*
 * Shows a component's required native plugins in a one-column JFace table built from the plugin
 * manager of the owning part's page. resetInput wraps each required plugin in a row item and adds
 * a separator row when any of them is builtin. The comparator then sorts non-builtin rows first,
 * the separator next and builtin rows last. Viewer selection changes and Delete key releases
 * without modifiers are forwarded to the registered listeners. createControl must run once before
 * the viewer-based methods, and after dispose the checkState-guarded methods throw
 * IllegalStateException.
 */
package com.cyderex.ide.units.internal.nativ.editors;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.viewers.Selections;
import com.cyderex.ide.units.UnitsPlugin;

import java.util.Collection;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

final class RequiredNativePluginsTablePart
{
   /**
    * The table's width hint is NAME_WIDTH + 30 = 180, and the resize handler subtracts the same
    * 30, so at that width the column gets 150.
    */
   protected static final int NAME_WIDTH = 150;

   public RequiredNativePluginsTablePart(RequiredNativePluginsPart requiredNativePluginsPart)
   {
      this.fRequiredNativePluginsPart = Preconditions.checkNotNull(requiredNativePluginsPart);
   }

   private void checkState()
   {
      Preconditions.checkState(!this.disposed, "Disposed");
   }

   public Control createControl(Composite parent)
   {
      checkState();

      // Only one control per part: a second call throws IllegalStateException.
      Preconditions.checkState(this.fControlPanel == null, "Control already created");
      this.fControlPanel = this.createControlPanel(parent);
      Preconditions.checkNotNull(this.fControlPanel);
      return this.fControlPanel;
   }

   private Composite createControlPanel(Composite parent)
   {
      Composite panel = new Composite(parent, SWT.NONE);
      panel.setFont(panel.getParent().getFont());
      GridDataFactory.swtDefaults().align(GridData.FILL, GridData.FILL).grab(true, true).span(1, 1).applyTo(panel);
      GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).spacing(0, 0).margins(0, 0).applyTo(panel);

      //Viewer
      this.fViewer = new TableViewer(panel);
      this.fViewer.setContentProvider(new ArrayContentProvider());
      // Rows are ordered by the comparator's category and, within one category, by label text,
      // since ViewerComparator's default compare uses the label provider's text.
      this.fViewer.setComparator(TableViewerComparator.INSTANCE);
      this.fViewer.setLabelProvider(_LabelProvider.INSTANCE);
      GridDataFactory.fillDefaults().grab(true, true).applyTo(this.fViewer.getControl());
      // Every viewer selection change, including programmatic ones from selectByLocalIndentifier,
      // is passed on to this part's listeners as its own SelectionChangedEvent.
      this.fViewer.addSelectionChangedListener(new ISelectionChangedListener()
      {
         public void selectionChanged(org.eclipse.jface.viewers.SelectionChangedEvent event)
         {
            notifySelection();
         }
      });

      final Table table = this.fViewer.getTable();
      GridDataFactory.fillDefaults().grab(true, true).hint(NAME_WIDTH + 30, -1).applyTo(table);
      table.setHeaderVisible(false);
      table.setLinesVisible(false);
      final TableColumn column = new TableColumn(table, SWT.LEFT, 0);
      column.setResizable(false);
      column.setMoveable(false);
      table.addControlListener(new ControlAdapter()
      {
         @Override
         public void controlResized(ControlEvent e)
         {
            try
            {
               // The column fills the table width minus 30 pixels, but is never narrower than 20:
               // a 200-wide table gives 170, a 40-wide table gives 20.
               column.setWidth(Math.max(table.getBounds().width - 30, 20));
            }
            catch (Throwable exception)
            {
               Logs.logError(exception, UnitsPlugin.getDefault().getBundle());
            }
         }

         @Override
         public void controlMoved(ControlEvent e)
         {
            super.controlResized(e);
         }
      });
      table.addKeyListener(this.fKeyListener);

      // Loads the rows and sends a first selection event; listeners added after createControl do
      // not receive this event.
      this.resetInput();
      this.notifySelection();

      return panel;
   }

   private void notifySelection()
   {
      this.notifySelectionChanged(new SelectionChangedEvent(getSelection()));
   }

   private void performDeleteKeyReleased()
   {
      this.notifyDeleteKeyReleased();
   }

   private final KeyAdapter fKeyListener = new KeyAdapter()
   {
      public void keyReleased(KeyEvent e)
      {
         try
         {
            // Only Delete with no modifier keys counts; Shift+Delete, for example, has a non-zero
            // stateMask and is ignored.
            if (e.keyCode == SWT.DEL && e.stateMask == 0)
            {
               performDeleteKeyReleased();
            }
         }
         catch (Exception exception)
         {
            Logs.logError(exception, exception.getLocalizedMessage(), UnitsPlugin.getDefault().getBundle());
         }
      };
   };

   public void dispose()
   {
      // A second dispose fails here in checkState; disposed is set in finally, so the part counts
      // as disposed even if clearing the listeners throws.
      this.checkState();
      try
      {
         this.doDispose();
      }
      finally
      {
         this.disposed = true;
      }
   }

   private void doDispose()
   {
      this.selectionListeners.clear();
   }

   public void resetInput()
   {
      this.checkState();
      // Reads the manager through the owning part's page, so the rows always reflect the manager's
      // state at the moment of this call.
      ComponentNativePluginManager nativePluginManager = fRequiredNativePluginsPart.fNativePluginPage.getNativePluginManager();
      Iterable<ComponentNativePluginManager.RequiredNativePlugin> requiredNativePlugins = nativePluginManager.getRequiredNativePlugins();

      // ImmutableSet drops items equal to ones already added; its order does not matter for
      // display because the comparator re-sorts the rows.
      ImmutableSet.Builder<NativePluginItem> builder = ImmutableSet.builder();
      boolean builtinFound = false;
      for (ComponentNativePluginManager.RequiredNativePlugin requiredNativePlugin : requiredNativePlugins)
      {
         // Becomes true if at least one plugin is builtin; for example, plugins A (not builtin)
         // and B (builtin) give rows A, B and one separator.
         builtinFound |= requiredNativePlugin.isBuiltin();
         builder.add(new NativePluginItem.RequiredNativePluginItem(requiredNativePlugin));
      }

      if (builtinFound)
      {
         // Added last but shown between the two groups because of its category; with no builtin
         // plugin there is nothing to separate, so it is left out.
         builder.add(new NativePluginItem.Separator());
      }
      this.fViewer.setInput(builder.build());
      this.fViewer.refresh();
   }

   public void refresh()
   {
      this.checkState();
      this.fViewer.refresh();
   }

   static final class TableViewerComparator extends ViewerComparator
   {
      static final ViewerComparator INSTANCE = new TableViewerComparator();

      private TableViewerComparator()
      {
      }

      @Override
      public int category(Object element)
      {
         // Categories are 0 for non-builtin items, 1 for the separator and 2 for builtin items,
         // which places the separator between the groups; any other element type throws.
         if (element instanceof NativePluginItem.Separator)
         {
            return 1;
         }
         else if (element instanceof NativePluginItem.AbstractNativePluginItem)
         {
            if (((NativePluginItem.AbstractNativePluginItem) element).isBuiltin())
            {
               return 2;
            }
            return 0;
         }
         throw new RuntimeException("Unexpected element " + element);
      }
   }

   static final class _LabelProvider extends LabelProvider implements ITableLabelProvider, ITableColorProvider
   {
      static final _LabelProvider INSTANCE = new _LabelProvider();

      private _LabelProvider()
      {
      }

      @Override
      public String getText(Object element)
      {
         return this.getColumnText(element, 0);
      }

      public String getColumnText(Object element, int columnIndex)
      {
         if (element instanceof NativePluginItem.Separator)
         {
            return "----- System Plugins -----";
         }
         else if (element instanceof NativePluginItem.AbstractNativePluginItem)
         {
            NativePluginItem.AbstractNativePluginItem item = (NativePluginItem.AbstractNativePluginItem) element;
            // For example, a plugin named Camera with plugin version 1.2 is shown as "Camera
            // (1.2)".
            return item.getName() + " (" + item.getPluginVersion() + ")";
         }
         throw new RuntimeException("Unexpected element " + element);
      }

      public Image getColumnImage(Object element, int columnIndex)
      {
         if (element instanceof NativePluginItem.Separator)
         {
            return PlatformUI.getWorkbench().getSharedImages().getImage("IMG_OBJ_SEPARATOR");
         }
         else if (element instanceof NativePluginItem.AbstractNativePluginItem)
         {
            return null;
         }
         throw new RuntimeException("Unexpected element " + element);
      }

      public Color getForeground(Object element, int columnIndex)
      {
         if (element instanceof NativePluginItem.RequiredNativePluginItem)
         {
            NativePluginItem.RequiredNativePluginItem item = (NativePluginItem.RequiredNativePluginItem) element;
            // Required plugins that are not available are drawn in red; available ones fall
            // through to black.
            if (!item.isAvailable())
            {
               return ColorConstants.red;
            }
         }
         else if (element instanceof NativePluginItem.Separator)
         {
            return NativePluginItem.Separator.FOREGROUND_COLOR;
         }
         return ColorConstants.black;
      }

      public Color getBackground(Object element, int columnIndex)
      {
         // null keeps the table's default background.
         return null;
      }
   }

   public IStructuredSelection getSelection()
   {
      return Selections.toStructuredSelection(this.fViewer.getSelection());
   }

   public void selectByLocalIndentifier(String localIndentifier)
   {

      NativePluginItem.RequiredNativePluginItem itemToSelect = null;
      // A null or empty identifier skips the search and clears the selection.
      if (!Strings.isNullOrEmpty(localIndentifier))
      {
         @SuppressWarnings("unchecked")
         Collection<NativePluginItem> input = (Collection<NativePluginItem>) this.fViewer.getInput();
         for (NativePluginItem item : input)
         {
            if (item instanceof NativePluginItem.RequiredNativePluginItem)
            {
               if (localIndentifier.equals(((NativePluginItem.RequiredNativePluginItem) item).getLocalIdentifier()))
               {
                  // There is no break, so if several rows share the identifier, the last one in
                  // input order is selected.
                  itemToSelect = (NativePluginItem.RequiredNativePluginItem) item;
               }
            }
         }

      }
      if (itemToSelect != null)
      {
         // true also scrolls the table so the selected row is visible.
         this.fViewer.setSelection(new StructuredSelection(itemToSelect), true);
      }
      else
      {
         // No matching row clears the selection, which still fires a selection event to the
         // listeners.
         this.fViewer.setSelection(StructuredSelection.EMPTY);
      }
   }

   /**
    * Holds both the selection and the delete-key listeners; dispose clears it.
    */
   private final List<RequiredNativePluginsTablePartListener> selectionListeners = Lists.newArrayList();

   public final void addSelectionListener(RequiredNativePluginsTablePartListener listener)
   {
      // Null and duplicate listeners are ignored, so each listener is called at most once per
      // event.
      if (this.selectionListeners != null && listener != null)
      {
         if (!this.selectionListeners.contains(listener))
         {
            this.selectionListeners.add(listener);
         }
      }
   }

   public final void removeSelectionListener(RequiredNativePluginsTablePartListener listener)
   {
      if (this.selectionListeners != null && listener != null)
      {
         if (this.selectionListeners.contains(listener))
         {
            this.selectionListeners.remove(listener);
         }
      }
   }

   private final void notifySelectionChanged(SelectionChangedEvent event)
   {
      // Iterates over a copy so a listener may add or remove listeners while being notified; a
      // throwing listener is logged and the remaining ones still run.
      for (RequiredNativePluginsTablePartListener listener : Lists.newArrayList(this.selectionListeners))
      {
         try
         {
            listener.selectionChanged(event);
         }
         catch (Throwable exception)
         {
            Logs.logError(exception, exception.getLocalizedMessage(), UnitsPlugin.getDefault().getBundle());
         }
      }
   }

   private final void notifyDeleteKeyReleased()
   {
      // Uses the same copy-and-log handling as selection notification, sent to the same listener
      // list.
      for (RequiredNativePluginsTablePartListener listener : Lists.newArrayList(this.selectionListeners))
      {
         try
         {
            listener.deleteKeyReleased();
         }
         catch (Throwable exception)
         {
            Logs.logError(exception, exception.getLocalizedMessage(), UnitsPlugin.getDefault().getBundle());
         }
      }
   }

   public static interface RequiredNativePluginsTablePartListener
   {
      public void selectionChanged(SelectionChangedEvent event);

      public void deleteKeyReleased();
   }

   public static final class SelectionChangedEvent
   {
      public final IStructuredSelection selection;
      /**
       * Wall-clock milliseconds taken when the event object is built.
       */
      public final long time = System.currentTimeMillis();

      /**
       * Private, so only this class creates events.
       */
      private SelectionChangedEvent(IStructuredSelection selection)
      {
         this.selection = selection;
      }
   }

   private final RequiredNativePluginsPart fRequiredNativePluginsPart;
   private TableViewer fViewer;
   private Composite fControlPanel;
   private boolean disposed;
}
