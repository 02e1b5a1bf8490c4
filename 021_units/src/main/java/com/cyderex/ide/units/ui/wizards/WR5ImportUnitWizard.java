/*
 * Drives the component import through two pages that share one context map: the first fills it
 * from the chosen archive and project, the second checks it, and performFinish acts on it. On
 * finish, the wizard looks up any component of the same name already in the target project and
 * asks before overwriting, with a message chosen by comparing versions. It then copies the
 * extracted files into the project inside a workspace operation, opens the component's Unit.xml
 * and removes the temporary extraction folder. Declining a confirmation closes the wizard without
 * importing.
 */
package com.cyderex.ide.units.ui.wizards;

import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.ITopPluginType;
import com.cyderex.ide.units.core.IUnitProject;
import com.cyderex.ide.units.internal.core.PluginTypeHelper;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.actions.WorkspaceModifyOperation;

/**
 * This wizard imports an existing CydeRex component from a zip archive into
 * a target project.
 *
 */
public class WR5ImportUnitWizard extends Wizard implements IImportWizard {

  private WR5ImportUnitWizardPage mainPage;
  private WR5ImportUnitSummaryWizardPage summaryPage;
  /**
   * Created with the wizard and passed to both pages in init, so all three objects read and write
   * the same keys.
   */
  private Map<String, Object> wizardContext = new HashMap<String, Object>();
  /**
   * Same key the first page reads when it restores the last archive path.
   */
  private static final String SOURCE_DIR_ID = "SOURCE_DIR";

  public void init(IWorkbench workbench, IStructuredSelection selection) {
    setWindowTitle("CydeRex Import Component Wizard");
    setNeedsProgressMonitor(true);
    setDialogSettings(UnitsPlugin.getDefault().retrieveDialogSettings(
        getClass().getSimpleName()));
    // Both pages are built here so they receive the workbench selection and the same context map
    // before addPages registers them.
    mainPage = new WR5ImportUnitWizardPage("CydeRex Component",
        selection, wizardContext);
    summaryPage = new WR5ImportUnitSummaryWizardPage("CydeRex Component",
        selection, wizardContext);
  }

  @Override
  public void addPages() {
    super.addPages();
    addPage(mainPage);
    addPage(summaryPage);
  }

  public boolean performFinish() {
    // tempDir, location, unitName and project were put into the context by the first page. Finish
    // is only enabled once every page is complete, and the summary page completes only after it
    // has been shown.
    final File tempDir = (File) wizardContext.get("tempDir");
    IDialogSettings settings = getDialogSettings();
    if (settings != null) {
      // Saves the archive path so the first page can prefill it the next time the wizard opens.
      settings.put(SOURCE_DIR_ID, (String) wizardContext.get("location"));
    }
    final File sourceDir = new File(tempDir.getPath());
    final String unitName = (String) wizardContext.get("unitName");
    final IProject targetProject = (IProject) wizardContext.get("project");
    boolean importUnit = true;
    ComponentsProjectType type = ComponentsProjectType.getSupportedType(targetProject);
    IUnitProject unitProject = UnitsPlugin.getUnitModel(type)
        .getUnitProject(targetProject.getName(), null);
    ITopPluginType unitType = unitProject.getPluginModel()
        .getTopPluginType(unitName, null);
    // Confirmation is needed only when the model returns a type for this name and that type is
    // among the project's own top plugin types. The branches are tried in order: identical version
    // strings, an invalid workspace version, an older incoming version, and otherwise a newer one.
    // Only the last uses the plain question dialog instead of the warning variant.
    if (unitType != null && unitProject.getTopPluginTypes().contains(unitType)) {
      String oldVersion = unitType.getVersion();
      String version = (String) wizardContext.get("version");
      if (version.equals(oldVersion)) {
        if (!openWarningQuestion(getShell(), "Component Exists",
            "The target project already contains a component with name "
                + unitName
                + ". The version of the component to be imported ("
                + oldVersion
                + ") is equal to the workspace component. "
                + "The workspace component will be overwritten.\nAre you sure you want to proceed?")) {
          importUnit = false;
        }
      } else if (!PluginTypeHelper.checkVersion(oldVersion)) {
        if (!openWarningQuestion(getShell(), "Component Exists",
            "The target project already contains a component with name "
                + unitName
                + ". The version of the workspace component is invalid. "
                + "The workspace component will be overwritten.\nAre you sure you want to proceed?")) {
          importUnit = false;
        }
      } else if (isOldVersion(version, oldVersion)) {
        if (!openWarningQuestion(getShell(), "Component Exists",
            "The target project already contains a component with name "
                + unitName
                + ". The version of the component to be imported ("
                + version
                + ") is lower than the workspace component ("
                + oldVersion + "). "
                + "The workspace component will be overwritten.\nAre you sure you want to proceed?")) {
          importUnit = false;
        }
      } else if (!MessageDialog
          .openQuestion(
              getShell(),
              "Component Exists",
              "The target project already contains a component with name "
                  + unitName
                  + ". The version of the component to be imported ("
                  + version
                  + ") is higher than the workspace component ("
                  + oldVersion
                  + "). "
                  + "The workspace unit will be overwritten.\nAre you sure you want to proceed?")) {
        importUnit = false;
      }
    }
    // Declining returns true, which closes the wizard as finished but leaves the project
    // untouched.
    if (!importUnit) {
      return true;
    }
    // The copy runs as a workspace modification in a forked, cancelable context, so progress is
    // shown in the wizard while files are written.
    WorkspaceModifyOperation op = new WorkspaceModifyOperation(null) {
      @Override
      protected void execute(IProgressMonitor monitor) throws CoreException {
        try {
          // Progress is reported in one step: all 2000 units are counted after the copy returns.
          monitor.beginTask("Importing", 2000); //$NON-NLS-1$
          WR5ImportUnitHelper.importUnitFiles(sourceDir, unitName, targetProject);
          monitor.worked(2000);
        } finally {
          // done is called even when the copy throws, so the monitor is always closed.
          monitor.done();
        }
      }
    };
    try {
      getContainer().run(true, true, op);
    } catch (InterruptedException ie) {
      // A cancelled operation returns false and keeps the wizard open.
      return false;
    } catch (InvocationTargetException ite) {
      // A CoreException gets the detailed exception dialog, while any other failure shows only its
      // message. Both paths return false so the user can retry.
      if (ite.getTargetException() instanceof CoreException) {
        ExceptionDialog.openException(getShell(), "Import problems",
            "Unable to import the component", ite.getTargetException());
      } else {
        MessageDialog.openError(
            getContainer().getShell(),
            "Import problems",
            NLS.bind("Internal error: {0}",
                ite.getTargetException().getMessage()));
      }
      return false;
    }
    // Opens the imported descriptor at Units/<name>/Unit.xml in the target project. For the name
    // Motor, that is Units/Motor/Unit.xml.
    WR5ImportUnitHelper.openFile(targetProject.getFile(new Path("Units/" + unitName
        + "/Unit.xml")), getShell().getDisplay());
    // This removal happens only after a successful import; the first page also registered the
    // folder for deletion when the JVM exits.
    if (tempDir != null && tempDir.exists()) {
      tempDir.delete();
    }
    return true;
  }

  /**
   * Compares the first three dot-separated numbers from most to least significant and returns true
   * unless the incoming version is higher. For example, 1.2.3 against 1.3.0 ties on the major
   * part, finds 2 - 3 < 0 on the minor part and returns true. 2.0.0 against 1.9.9 returns false at
   * the major part. Equal third parts also return true, but identical strings were already handled
   * by the caller.
   */
  private boolean isOldVersion(String version, String oldVersion) {
    String[] news = StringUtils.split(version, ".");
    String[] olds = StringUtils.split(oldVersion, ".");
    int[] nums = getNums(news);
    int[] oldNums = getNums(olds);
    int result = nums[0] - oldNums[0];
    if (result > 0) {
      return false;
    }
    if (result < 0) {
      return true;
    }
    result = nums[1] - oldNums[1];
    if (result > 0) {
      return false;
    }
    if (result < 0) {
      return true;
    }
    result = nums[2] - oldNums[2];
    if (result > 0) {
      return false;
    }
    return true;
  }

  /**
   * Expects at least three parts, each a decimal integer. Fewer parts throw
   * ArrayIndexOutOfBoundsException, non-numeric parts throw NumberFormatException, and any fourth
   * part is ignored.
   */
  private int[] getNums(String[] nums) {
    return new int[] { Integer.parseInt(nums[0]),
        Integer.parseInt(nums[1]), Integer.parseInt(nums[2]) };
  }

  /**
   * Opens a Yes/No question dialog with a warning icon.
   *
   * @param parent
   *          Parent shell
   * @param title
   *          Title
   * @param message
   *          Message
   * @return same behaviour as MessageDialog.openQuestion but sets the icon to
   *         MessageDialog.WARNING
   */
  public static boolean openWarningQuestion(Shell parent, String title, String message) {
    MessageDialog dialog = new MessageDialog(parent, title, null, // no image
        message, MessageDialog.WARNING, new String[] { IDialogConstants.YES_LABEL,
            IDialogConstants.NO_LABEL }, 0); // yes is the default
    return dialog.open() == 0; // 0 is the first button, i. e. yes
  }
  

}
