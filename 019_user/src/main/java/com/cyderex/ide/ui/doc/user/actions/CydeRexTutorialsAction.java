/*
 * Lets the user pick one tutorial cheat sheet from a list dialog and opens it. run first builds
 * the list by scanning cheat-sheet contributions in the extension registry for those in a fixed
 * category. It wraps each id and name in a small holder whose toString gives the name, and shows
 * every entry with the same tutorial icon. Only a confirmed single selection counts a tutorial use
 * and opens the cheat sheet.
 */
package com.cyderex.ide.ui.doc.user.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.ui.dialogs.ListSelectionDialog;
import com.cyderex.commons.startup.UsageStatisticsManager;
import com.cyderex.ide.ui.doc.user.DocImages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.cheatsheets.OpenCheatSheetAction;

public class CydeRexTutorialsAction implements IWorkbenchWindowActionDelegate {
  /**
   * Pairs a cheat sheet id with its display name. The dialog shows the name, and the id is kept
   * for opening the cheat sheet.
   */
  private static final class CheatSheet {
    public final String id;
    public final String name;

    public CheatSheet(String id, String name) {
      this.id = id;
      this.name = name;
    }

    @Override
    public String toString() {
      return name;
    }
  }

  @Override
  public void init( IWorkbenchWindow window ) {}

  @Override
  public void run( IAction action ) {
    // When no cheat sheets match, the list is empty but the dialog still opens.
    ListSelectionDialog dialog = new ListSelectionDialog( Workbenches.getActiveShell(), getCydeRexCheatSheets(), true );
    dialog.setDescription("Select a tutorial:");
    dialog.setTitle( "CydeRex Tutorials" );
    // Only the image is overridden, so the text falls back to LabelProvider's default of the
    // element's toString, which is the cheat sheet name.
    dialog.setLabelProvider( new LabelProvider(){
      @Override
      public Image getImage( Object element ) {
        return DocImages.get( DocImages.Key.TUTORIAL );
      }
    } );
    if (dialog.open() == Window.OK) {
      // Any result length other than one, including zero, opens nothing and counts nothing.
      if (dialog.getResult().length == 1) {
        String cheatSheetId = ((CheatSheet)dialog.getResult()[0]).id;
        UsageStatisticsManager.UsageStatisticsType.WR_TUTORIAL.increment();
        new OpenCheatSheetAction( cheatSheetId ).run();
      }
    }
  }

  @Override
  public void selectionChanged( IAction action, ISelection selection ) {}

  @Override
  public void dispose() {}

  /**
   * Collects cheatsheet elements in the CydeRex category, in the order the registry returns them.
   */
  private List<CheatSheet> getCydeRexCheatSheets() {
    List<CheatSheet> cheatSheets = new ArrayList<CheatSheet>();
    IExtensionRegistry xregistry = Platform.getExtensionRegistry();
    IExtensionPoint point = xregistry.getExtensionPoint( "org.eclipse.ui.cheatsheets", "cheatSheetContent" );
    // Without the cheat-sheet extension point there is nothing to scan, so an empty list is
    // returned.
    if (point == null) {
      return cheatSheets;
    }
    for (IExtension extension : point.getExtensions()) {
      for (IConfigurationElement elem : extension.getConfigurationElements()) {
        // Only elements named cheatsheet are read, so category entries and other children are
        // skipped. A missing category attribute fails the equals check rather than throwing.
        if ("cheatsheet".equals( elem.getName() )) {
          String category = elem.getAttribute( "category" );
          if ("com.cyderex.ide.ui.doc.user.CydeRexCategory".equals( category )) {
            String id = elem.getAttribute( "id" );
            cheatSheets.add( new CheatSheet( id, elem.getAttribute( "name" ) ) );
          }
        }
      }
    }
    return cheatSheets;
  }
}
