/*
 * Launch-configurations dialog that narrows its configuration tree to given type ids and to
 * configurations stored in one project, adds a Reload from Project button to the tab viewer's
 * button row, and sends Help to a URL supplied by the active tab. Callers use
 * editLaunchConfiguration, which resolves the launch group and initial selection;
 * openLaunchConfigurationDialogOnGroup then builds and opens the dialog under a busy cursor and
 * returns its return code. The project and type-id filters are fixed at construction and read by
 * the tree filter on every refresh. Help takes two steps: createContents strips Help listeners
 * from the whole shell tree and installs one on the shell, and the toolbar help button sends a
 * Help event up from the focused control, so it reaches that shell listener unless a closer
 * control listens.
 */
package com.cyderex.ide.deploy.ui.dialogs;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.deploy.core.DeployCore;
import com.cyderex.ide.deploy.ui.DeployUI;
import com.cyderex.ide.deploy.ui.launching.tabs.IMainTab;
import com.cyderex.ide.ui.WRUIPlugin;

import java.net.URL;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.internal.core.LaunchConfigurationType;
import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.debug.internal.ui.launchConfigurations.LaunchConfigurationFilteredTree;
import org.eclipse.debug.internal.ui.launchConfigurations.LaunchConfigurationTabGroupViewer;
import org.eclipse.debug.internal.ui.launchConfigurations.LaunchConfigurationsDialog;
import org.eclipse.debug.internal.ui.launchConfigurations.LaunchGroupExtension;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.debug.ui.ILaunchGroup;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.ViewForm;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.HelpEvent;
import org.eclipse.swt.events.HelpListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;

/**
 * Needed because the class extends and uses internal org.eclipse.debug classes, which the compiler
 * flags with restriction warnings.
 */
@SuppressWarnings("restriction")
public final class DeployConfigurationsDialog extends LaunchConfigurationsDialog
{

   /**
    * When this is false, createLaunchConfigurationSelectionArea returns the selection area without
    * installing the project and type filter.
    */
   private static final boolean FILTER_ON_CURRENT_PROJECT = "".equals("");
   
   /**
    * True unless the system property disableCustomDeployConfigurationDialog is "true" in any case;
    * an unset property gives null, which equalsIgnoreCase treats as not equal, so the dialog stays
    * enabled.
    */
   public static final boolean ENABLED = !"true".equalsIgnoreCase(System.getProperty("disableCustomDeployConfigurationDialog"));
   
   /**
    * Project whose configurations stay visible; null turns off the project check, so
    * configurations from every project are shown.
    */
   private final IProject filterProject; 
   /**
    * Allowed launch-configuration type ids for both type nodes and configurations; null means
    * every type passes.
    */
   private final Collection<String> typeIdFilters;

   private DeployConfigurationsDialog(Shell shell, LaunchGroupExtension group, IProject filterProject, Collection<String> typeIdFilters)
   {
      super(shell, group);
      this.filterProject = filterProject;
      this.typeIdFilters = typeIdFilters;
   }

   /**
    * Help tool item, created in createHelpControl.
    */
   private ToolItem fHelpButton;

   protected Control createHelpControl(Composite parent)
  {
      Image helpImage = JFaceResources.getImage("dialog_help_image");
      ToolBar toolBar = new ToolBar(parent, SWT.FLAT | SWT.NO_FOCUS);
      ((GridLayout)parent.getLayout()).numColumns++;
      toolBar.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));

      // The help cursor is an OS resource, so the dispose listener frees it together with the
      // toolbar.
      final Cursor cursor = new Cursor(parent.getDisplay(), SWT.CURSOR_HELP);
      toolBar.setCursor(cursor);
      toolBar.addDisposeListener(new DisposeListener()
      {
         public void widgetDisposed(DisposeEvent e)
         {
            cursor.dispose();
         }
      });

      fHelpButton = new ToolItem(toolBar, SWT.PUSH);

      if (helpImage != null)
      {
         fHelpButton.setImage(helpImage);
      }

      fHelpButton.setToolTipText(JFaceResources.getString("helpToolTip"));

      fHelpButton.addSelectionListener(new SelectionAdapter()
      {
         public void widgetSelected(SelectionEvent e)
         {
            try 
            {
               // send the help event to the focused control or to its first
               // ancestor that is listening for help
               if (getShell() == null)
               {
                  return; 
               }
               // Walks from the focused control up through its parents and fires Help on the first
               // one listening; after createContents this is normally the shell, whose listener
               // calls openHelp.
               Control c = getShell().getDisplay().getFocusControl();
               while (c != null) 
               {
                  if (c.isListening(SWT.Help)) 
                  {
                     c.notifyListeners(SWT.Help, new Event());
                     return;
                  }
                  c = c.getParent();
               }
            } catch(Exception ex)
            {
               Logs.logError(ex, WRUIPlugin.getDefault().getBundle());
            }
         }
      });
      return toolBar;
  }  
   
   @Override
   protected Control createContents(Composite parent)
   {
      // The parent must build all widgets first, because the next call walks the finished shell
      // tree to remove its default Help listeners before the single shell listener is added.
      Control control = super.createContents(parent);
      removeHelpListeners(getShell());
      getShell().addHelpListener(new HelpListener()
      {

         public void helpRequested(HelpEvent e)
         {
            openHelp();
            
         }
      });
      return control;
   }
   
   private void openHelp()
   {
      try
      {
         // Only tabs implementing ILaunchConfigurationTabWithHelp have help; for any other active
         // tab, or none, nothing opens.
         ILaunchConfigurationTab activeTab = getActiveTab();
         if(!(activeTab instanceof ILaunchConfigurationTabWithHelp))
         {
            return;
         }
         String urlAsString = ((ILaunchConfigurationTabWithHelp)activeTab).getHelpURL();
         // A null or empty URL throws IllegalStateException here and a malformed one throws
         // MalformedURLException on the next line; both end in the catch below and are only
         // logged.
         Preconditions.checkState(!Strings.isNullOrEmpty(urlAsString), "Missing url");
         
         URL url = new URL(urlAsString);
         IWorkbenchBrowserSupport support = PlatformUI.getWorkbench().getBrowserSupport();
         // Opens the page in an external browser whose id is this class's name and whose tooltip
         // is the dialog title.
         IWebBrowser browser = support.createBrowser(IWorkbenchBrowserSupport.AS_EXTERNAL, getClass().getName(), getShellTitle(), null);
         browser.openURL(url);
      } catch(Exception e)
      {
         Logs.logError(e, "Error opening help in browser", WRUIPlugin.getDefault().getBundle());
      }
      
   }

/**
 * Removes every Help listener from the control and then recurses into each child of a composite,
 * so the whole subtree loses its Help handling.
 */
private static void removeHelpListeners(Control ctrl)
   {
      for (Listener l : Lists.newArrayList(ctrl.getListeners(SWT.Help)))
      {
         ctrl.removeListener(SWT.Help, l);
      }
      if (ctrl instanceof Composite)
      {
         for (Control child : ((Composite)ctrl).getChildren())
         {
            removeHelpListeners(child);
         }
      }
   }
   
   @Override
   protected void setTabViewer(LaunchConfigurationTabGroupViewer viewer)
   {
      super.setTabViewer(viewer);

      // Reaches the button row through fixed child indexes: the viewer's second child must be a
      // ViewForm, whose content's second child holds the button composite as its second child; any
      // other widget shape makes a cast or index throw.
      Composite fViewerControl = (Composite) viewer.getControl();
      ViewForm viewForm = (ViewForm) fViewerControl.getChildren()[1];
      Composite mainComp = (Composite) viewForm.getContent();
      Composite blComp = (Composite) mainComp.getChildren()[1];
      Composite buttonComp = (Composite) blComp.getChildren()[1];
      
      
      final Button loadFromProjectButton = new Button(buttonComp, SWT.PUSH);
      loadFromProjectButton.setText("Reload from Project");
      loadFromProjectButton.addSelectionListener(new SelectionListener()
         {
            
            // Reentry guard so a click arriving while performLoadFromProject still runs is
            // ignored; it is reset in finally, even when loading fails.
            private boolean running;
            
            public void widgetSelected(SelectionEvent e)
            {
               if(running)
               {
                  return;
               }
               try
               {
                  running = true;
                  IMainTab mainTab = null;
                  // The first tab implementing IMainTab does the reload; without one, checkNotNull
                  // throws and the error is logged.
                  ILaunchConfigurationTab[] tabs = getTabs();
                  if(tabs != null)
                  {
                     for (ILaunchConfigurationTab tab : tabs)
                     {
                        if(tab instanceof IMainTab)
                        {
                           mainTab = (IMainTab) tab;
                           break;
                        }
                     }
                  }
                  Preconditions.checkNotNull(mainTab, "Main tab not found");
                  mainTab.performLoadFromProject();
               } catch(Throwable exception)
               {
                  Logs.logError(exception, exception.getLocalizedMessage(), DeployUI.getDefault().getBundle());
               } finally
               {
                  running = false;
               }
            }
            
            
            public void widgetDefaultSelected(SelectionEvent e)
            {
               widgetSelected(e);
            }
         });
      GridLayout gridLayout = (GridLayout) buttonComp.getLayout();
      // Reinstalls a copy of the row's GridLayout with three columns instead of changing the
      // existing object in place.
      gridLayout = GridLayoutFactory.copyLayout(gridLayout);
      gridLayout.numColumns = 3;
      buttonComp.setLayout(gridLayout);
      GridDataFactory.fillDefaults().applyTo(loadFromProjectButton);
      
      // Child 2 is taken as the Apply button (the row holds Show Command Line, Revert, Apply).
      Button applyButton = (Button) buttonComp.getChildren()[2];
      // The anonymous listener needs a final reference to the Apply button.
      final Button finalApplyButton = applyButton;
      Listener applyButtonListener = new Listener()
         {

            // Mirrors Apply's visibility onto the reload button, so it is shown and hidden
            // together with Apply; the event argument is not read, which is why null is passed
            // below.
            public void handleEvent(Event event)
            {
               try 
               {
                  boolean newValue = finalApplyButton.isVisible();
                  if(newValue != loadFromProjectButton.isVisible())
                  {
                     loadFromProjectButton.setVisible(newValue);
                  }
               } catch(Throwable exception)
               {
                  Logs.logError(exception, exception.getLocalizedMessage(), DeployUI.getDefault().getBundle());
               }
            }
            
         };
      // Aligns visibility at once, before any paint happens.
      applyButtonListener.handleEvent(null);
      // Visibility changes send no paint-independent event here, so the check reruns on each
      // repaint of Apply and of the button row.
      applyButton.addListener(SWT.Paint, applyButtonListener);
      buttonComp.addListener(SWT.Paint, applyButtonListener);

      
      
   }

   @Override
   protected Control createLaunchConfigurationSelectionArea(Composite parent)
   {
      Composite area = (Composite) super.createLaunchConfigurationSelectionArea(parent);
      if(!FILTER_ON_CURRENT_PROJECT)
      {
         return area;
      }
      // The filter goes on the tree found by a depth-first search of the area built by the parent.
      LaunchConfigurationFilteredTree tree = findTree(area);
      tree.getLaunchConfigurationViewer().addFilter(new ViewerFilter()
         {

            // Type nodes pass only if their id is in typeIdFilters, and no type node passes when
            // the edition is BPM_Platform_Community_Edition. A configuration must pass the type
            // check and, when both its file and filterProject exist, live in filterProject; for
            // example, a configuration whose file is in project Q is hidden while filtering on P.
            // Configurations without a file, other elements and any failure all stay visible.
            public boolean select(Viewer viewer, Object parentElement, Object element)
            {
               try
               {
                  if(element instanceof LaunchConfigurationType)
                  {
                     LaunchConfigurationType type = (LaunchConfigurationType) element;
                     if(WRUIStartupPlugin.EditionId.BPM_Platform_Community_Edition ==  WRUIStartupPlugin.EDITION_ID)
                     {
                        return false;
                     }
                     if(typeIdFilters != null)
                     {
                        String typeId = type.getIdentifier();
                        if(!typeIdFilters.contains(typeId))
                        {
                           return false;
                        }
                     }
                     return true;
                  }
                  if(!(element instanceof ILaunchConfiguration))
                  {
                     return true;
                  }
                  ILaunchConfiguration conf = (ILaunchConfiguration) element;
                  if(typeIdFilters != null)
                  {
                     String typeId = conf.getType().getIdentifier();
                     if(!typeIdFilters.contains(typeId))
                     {
                        return false;
                     }
                  }
                  IFile file = conf.getFile();
                  if(file == null || filterProject == null)
                  {
                     return true;
                  }
                  return filterProject.equals(file.getProject());
               } catch(Throwable exception)
               {
                  Logs.logError(exception, exception.getLocalizedMessage(), DeployUI.getDefault().getBundle());
                  return true;
               }
            }
         });
      return area;
   }
   
   /**
    * Depth-first, in child order; returns the first LaunchConfigurationFilteredTree found, or null
    * when the composite is null or holds none.
    */
   private LaunchConfigurationFilteredTree findTree(Composite composite)
   {
      if(composite == null)
      {
         return null;
      }
      for (Control child : composite.getChildren())
      {
         if(child instanceof LaunchConfigurationFilteredTree)
         {
            return (LaunchConfigurationFilteredTree) child;
         }
         if(child instanceof Composite)
         {
            LaunchConfigurationFilteredTree tree = findTree((Composite) child);
            if(tree != null)
            {
               return tree;
            }
         }
      }
      return null;
   }
   
   private static int openLaunchConfigurationDialogOnGroup(final IStructuredSelection selection, final String groupIdentifier, final IProject filterProject, final Collection<String> typeIdFilters)
   {
      // One-element array so the runnable can hand the return code back; it stays CANCEL_ID if
      // opening fails.
      final int[] result= {IDialogConstants.CANCEL_ID};
      Runnable r= new Runnable() {
         @Override
         public void run()
         {
            boolean opening = false;
            try
            {
               // Only one launch-configuration dialog may be visible at a time; if one is, this
               // throws, the error is logged and CANCEL_ID is returned.
               Preconditions.checkState(LaunchConfigurationsDialog.getCurrentlyVisibleLaunchConfigurationDialog() == null,
                  "Launch configuration dialog is already visible.");
               opening = true;
               
               LaunchGroupExtension ext = DebugUIPlugin.getDefault().getLaunchConfigurationManager().getLaunchGroup(groupIdentifier);
               Preconditions.checkNotNull(ext, "Missing launch group extension");
               DeployConfigurationsDialog dialog = new DeployConfigurationsDialog(Workbenches.getActiveShell(), ext, filterProject, typeIdFilters);
               // Opens with the initial selection selected in the tree; a null selection opens
               // with nothing chosen.
               dialog.setOpenMode(LaunchConfigurationsDialog.LAUNCH_CONFIGURATION_DIALOG_OPEN_ON_SELECTION);
               dialog.setInitialSelection(selection);
               dialog.setInitialStatus(null);
               result[0] = dialog.open();
            } catch(Throwable exception)
            {
               Logs.logError(exception, exception.getLocalizedMessage(), DeployUI.getDefault().getBundle());
            } finally
            {
               // Clears the static visible-dialog slot once this request passed the check, so later
               // opens pass the check above.
               if (opening)
               {
                  LaunchConfigurationsDialog.setCurrentlyVisibleLaunchConfigurationDialog(null);
               }
            }
         }
      };
      // Runs the runnable synchronously on the display while showing a busy cursor; open blocks
      // until the dialog closes, so result[0] is set when this returns.
      BusyIndicator.showWhile(Displays.getDisplay(), r);
      return result[0];
   }
   
   /**
    * Opens the dialog on launchGroupId and returns its return code. A null configuration opens
    * with no selection; CANCEL_ID is returned without opening when the configuration's group for
    * modeId is missing or differs from launchGroupId, or when a file-backed configuration is not
    * found.
    */
   public static int editLaunchConfiguration(ILaunchConfiguration configuration, IProject filterProject, Collection<String> typeIdFilters, String launchGroupId, String modeId) throws CoreException
   {
      if (configuration == null) 
      {
          return openLaunchConfigurationDialogOnGroup(null, launchGroupId, filterProject, typeIdFilters);
      }  
      ILaunchConfigurationType launchConfigurationType = configuration.getType();
      ILaunchGroup group= DebugUITools.getLaunchGroup(configuration, modeId);
      if (group == null) 
      {
          Logs.logError(null, "Group not available for type " + launchConfigurationType, DeployUI.getDefault().getBundle());
          return IDialogConstants.CANCEL_ID;
      }
      String groupIdentifier = group.getIdentifier();
      // launchGroupId must be the group that DebugUITools resolves for this configuration and
      // mode.
      if (!launchGroupId.equals(group.getIdentifier())) 
      {
          Logs.logError(null, "Invalid group " + groupIdentifier, DeployUI.getDefault().getBundle());
          return IDialogConstants.CANCEL_ID;
      }
      
      IFile configurationFile = configuration.getFile();
      // A configuration without a file is selected as passed in.
      if (configurationFile == null)
      {
          return openLaunchConfigurationDialogOnGroup(new StructuredSelection(configuration), launchGroupId, filterProject, typeIdFilters);
      }
      // For a file-backed configuration, looks up the configurations of the same project and type
      // through DeployCore, then selects the first whose name matches, so the selection holds the
      // instance from that list.
      List<ILaunchConfiguration> configurations = DeployCore.getLaunchConfigurations(configurationFile.getProject(), new String[] {launchConfigurationType.getIdentifier()});
      for (ILaunchConfiguration conf : configurations)
      {
          if (conf.getName().equals(configuration.getName()))
           {
              IStructuredSelection selection= new StructuredSelection(conf);
              return openLaunchConfigurationDialogOnGroup(selection, launchGroupId, filterProject, typeIdFilters);
           }
      }
      Logs.logError(null, "Configuration not found", DeployUI.getDefault().getBundle());
      return IDialogConstants.CANCEL_ID;
  }  
  
}
