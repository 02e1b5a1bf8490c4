/*
 * Builds the editor section that lists the plugins a component requires, with a table on the left
 * and an Add/Remove button column on the right. The button actions change the page's
 * ComponentNativePluginManager. They then rebuild the table from that manager and mark the page
 * dirty. The table part reports selection changes and Delete key releases back through one
 * listener; a selection change re-runs update, and updateButtons enables the buttons from the
 * read-only flag and the current selection. The table part is created in the constructor but gets
 * its controls only in fillContentPanel, and doDispose disposes it.
 */
package com.cyderex.ide.units.internal.nativ.editors;

import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.model.query.mobile.nativ.PluginInstance;

import org.dom4j.Element;
import org.eclipse.core.resources.IMarker;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.FormToolkit;

final class RequiredNativePluginsPart extends AbstractNativePluginPart
{
   /**
    * Owned by this part: created in the constructor and disposed in doDispose, after which its
    * checkState-guarded methods throw IllegalStateException.
    */
   private final RequiredNativePluginsTablePart fRequiredNativePluginsTablePart;
   private Button fAddButton;
   private Button fRemoveButton;

   RequiredNativePluginsPart(NativePluginsPage nativePluginPage)
   {
      super(nativePluginPage, "Required Native Plugins", false, true);
      this.fRequiredNativePluginsTablePart = new RequiredNativePluginsTablePart(this);
   }

   @Override
   void fillContentPanel(Composite parent, FormToolkit toolkit)
   {
      //RequiredNativePluginsTablePart
      Composite panel = new Composite(parent, SWT.NONE);
      panel.setBackground(ColorConstants.white);
      panel.setFont(panel.getParent().getFont());
      GridDataFactory.fillDefaults().grab(true, true).applyTo(panel);
      GridLayoutFactory.swtDefaults().numColumns(2).margins(0, 0).extendedMargins(5, 5, 5, 0).applyTo(panel);

      this.fRequiredNativePluginsTablePart.createControl(panel);
      // Added after createControl, so the selection event that createControl sends for the initial
      // rows does not reach this part.
      this.fRequiredNativePluginsTablePart.addSelectionListener(this.fRequiredNativePluginsTableListener);

      //ControlPanelButons
      Composite controlPanel = new Composite(panel, SWT.NONE);
      controlPanel.setBackground(controlPanel.getParent().getBackground());
      controlPanel.setFont(controlPanel.getParent().getFont());
      GridLayoutFactory.fillDefaults().spacing(0, 5).applyTo(controlPanel);
      // The fixed width hint of CONTROL_BUTTONS_WIDTH (90) keeps the button column narrow while
      // the table grabs the spare width; -1 leaves the height to the layout.
      GridDataFactory.fillDefaults().grab(false, true).hint(CONTROL_BUTTONS_WIDTH, -1).applyTo(controlPanel);

      fAddButton = new Button(controlPanel, SWT.NONE);
      fAddButton.setText("Add...");
      GridDataFactory.fillDefaults().grab(true, false).applyTo(fAddButton);
      fAddButton.addSelectionListener(new InternalSelectionAdapter()
      {
         @Override
         public void widgetSelected(SelectionEvent e)
         {
            performAddButton();
         }
      });

      fRemoveButton = new Button(controlPanel, SWT.NONE);
      fRemoveButton.setText("Remove");
      GridDataFactory.fillDefaults().grab(true, false).applyTo(fRemoveButton);
      fRemoveButton.addSelectionListener(new InternalSelectionAdapter()
      {
         @Override
         public void widgetSelected(SelectionEvent e)
         {
            performRemoveButton();
         }
      });
   }

   private void performAddButton()
   {
      try
      {
         Shell shell = getControlPanel().getShell();
         ComponentNativePluginManager nativePluginManager = fNativePluginPage.getNativePluginManager();
         // Shows a chooser dialog; a null result means nothing was chosen, and then the manager,
         // table and dirty flag are left unchanged.
         PluginInstance pluginInstance = NativePluginManagerHelper.selectNativePlugin(shell, nativePluginManager, "Add Required Native Plugin", "Choose a native plugin to be required by the component.", null);
         if (pluginInstance != null)
         {
            // Only one required entry is kept per local identifier: an existing entry with the
            // chosen plugin's identifier is removed before the new one is added, so choosing it
            // again replaces it instead of listing it twice.
            ComponentNativePluginManager.RequiredNativePlugin oldRequiredNativePlugin = nativePluginManager.getRequiredNativePluginByLocalIdentifier(pluginInstance.getLocalIdentifier());
            if (oldRequiredNativePlugin != null)
            {
               nativePluginManager.removeRequiredNativePlugin(oldRequiredNativePlugin);
            }
            nativePluginManager.addRequiredNativePlugin(pluginInstance);

            // The rows are rebuilt from the manager rather than patched, so this must come after
            // the manager change; the new row is then found and selected by its identifier.
            this.fRequiredNativePluginsTablePart.resetInput();
            this.fRequiredNativePluginsTablePart.selectByLocalIndentifier(pluginInstance.getLocalIdentifier());

            // Replacing an existing entry changes the document too, so it also marks the page dirty.
            fNativePluginPage.setDirty();
         }
      }
      catch (Throwable exception)
      {
         // Any failure from the dialog, the manager or the table is logged rather than thrown into
         // the SWT event loop.
         Logs.logError(exception, UnitsPlugin.getDefault().getBundle());
      }
   }

   private void performRemoveButton()
   {
      try
      {
         IStructuredSelection selection = this.fRequiredNativePluginsTablePart.getSelection();
         if (selection.isEmpty())
         {
            return;
         }

         // Set only when at least one selected row is a required-plugin item, so a selection
         // holding just the separator changes nothing and does not mark the page dirty.
         boolean changed = false;
         for (Object obj : selection.toList())
         {
            NativePluginItem item = (NativePluginItem) obj;
            if (item instanceof NativePluginItem.RequiredNativePluginItem)
            {
               NativePluginItem.RequiredNativePluginItem requiredNativePluginItem = (NativePluginItem.RequiredNativePluginItem) item;
               fNativePluginPage.getNativePluginManager().removeRequiredNativePlugin(requiredNativePluginItem.getRequiredNativePlugin());
               changed = true;
            }
         }
         if (changed)
         {
            this.fRequiredNativePluginsTablePart.resetInput();
            fNativePluginPage.setDirty();
         }
      }
      catch (Throwable exception)
      {
         Logs.logError(exception, UnitsPlugin.getDefault().getBundle());
      }
   }

   @Override
   void applyLayout(Composite controlPanel)
   {
      GridLayoutFactory.fillDefaults().spacing(0, 0).extendedMargins(5, 3, 12, 11).applyTo(controlPanel);
      GridDataFactory.fillDefaults().grab(true, true).applyTo(controlPanel);
   }

   @Override
   void doDispose()
   {
      try
      {
         this.fRequiredNativePluginsTablePart.dispose();
      }
      catch (Exception e)
      {
         Logs.logError(e, null);
      }
   }

   @Override
   void doUpdate()
   {
      this.updateButtons();
      // refresh re-reads labels and colours of the current rows without rebuilding them; when the
      // manager's list has changed, resetRequiredNativePluginsTablePart is needed instead.
      this.fRequiredNativePluginsTablePart.refresh();
   }

   /**
    * Rebuilds the rows from the manager's current required plugins, adding the separator row if
    * any of them is builtin.
    */
   void resetRequiredNativePluginsTablePart()
   {
      this.fRequiredNativePluginsTablePart.resetInput();
   }

   private void updateButtons()
   {
      // A read-only page disables both buttons whatever is selected.
      if (fNativePluginPage.isReadOnly())
      {
         this.fAddButton.setEnabled(false);
         this.fRemoveButton.setEnabled(false);
      }
      else
      {
         this.fAddButton.setEnabled(true);
         IStructuredSelection selection = this.fRequiredNativePluginsTablePart.getSelection();
         if (selection.isEmpty())
         {
            this.fRemoveButton.setEnabled(false);
         }
         else
         {
            // Remove stays disabled if the separator row is part of the selection, even mixed with
            // real entries; for example, selecting two plugins plus the separator disables it.
            for (Object obj : selection.toList())
            {
               NativePluginItem item = (NativePluginItem) obj;
               if (item instanceof NativePluginItem.Separator)
               {
                  this.fRemoveButton.setEnabled(false);
                  return;
               }
            }
            this.fRemoveButton.setEnabled(true);
         }
      }
   }

   final void addSelectionListener(RequiredNativePluginsTablePart.RequiredNativePluginsTablePartListener listener)
   {
      this.checkState();
      this.fRequiredNativePluginsTablePart.addSelectionListener(listener);
   }

   private void requiredNativePluginsTableSelectionChanged(RequiredNativePluginsTablePart.SelectionChangedEvent event)
   {
      this.update();
   }

   /**
    * The Delete key follows the Remove button's enabled state, so it does nothing on a read-only
    * page, with an empty selection, or when the separator is selected.
    */
   private void deleteKeyReleased()
   {
      if (fRemoveButton.isEnabled())
      {
         performRemoveButton();
      }
   }

   /**
    * Routes the table's events into this part, logging exceptions so a failing handler does not
    * escape into the table's notification loop.
    */
   private final RequiredNativePluginsTablePart.RequiredNativePluginsTablePartListener fRequiredNativePluginsTableListener = new RequiredNativePluginsTablePart.RequiredNativePluginsTablePartListener()
   {
      @Override
      public void selectionChanged(RequiredNativePluginsTablePart.SelectionChangedEvent event)
      {
         try
         {
            requiredNativePluginsTableSelectionChanged(event);
         }
         catch (Exception exception)
         {
            Logs.logError(exception, UnitsPlugin.getDefault().getBundle());
         }
      }

      @Override
      public void deleteKeyReleased()
      {
         try
         {
            RequiredNativePluginsPart.this.deleteKeyReleased();
         }
         catch (Exception exception)
         {
            Logs.logError(exception, UnitsPlugin.getDefault().getBundle());
         }
      }
   };

   private static final int CONTROL_BUTTONS_WIDTH = 90;

   /**
    * Reads the required plugin's local identifier from the marker and returns false when that
    * attribute is missing or empty. Once an identifier exists it returns true even if no row
    * matches, in which case the table selection ends up cleared.
    */
   public boolean selectAndReveal(Element element, IMarker marker)
   {
      String localIdentifier = marker.getAttribute("com.cyderex.ide.units.REQUIRED_NATIVE_PLUGIN_ID", null);
      if(Strings.isNullOrEmpty(localIdentifier))
      {
         return false;
      }
      this.fRequiredNativePluginsTablePart.selectByLocalIndentifier(localIdentifier);
      return true;

   }

   
}
