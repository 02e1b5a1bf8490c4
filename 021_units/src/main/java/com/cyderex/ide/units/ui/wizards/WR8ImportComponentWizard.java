/*
 * Imports a CydeRex component from a zip into a workspace project, using a two-page wizard whose
 * pages share one string-keyed context map. The main page unpacks the zip into a temporary
 * directory and records its location, name, version and target project in that map. performFinish
 * reads those values back, checks the component name and asks before replacing a same-named
 * component the project already lists. It then copies the unpacked files inside a workspace
 * operation, opens the imported Component.xml in an editor and deletes the temporary directory.
 */
package com.cyderex.ide.units.ui.wizards;

import com.cyderex.commons.eclipse.ui.Workbenches;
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

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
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
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.ide.IDE;

public final class WR8ImportComponentWizard extends Wizard implements IImportWizard{
	private WR8ImportComponentWizardPage	mainPage;
	private WR5ImportUnitSummaryWizardPage	summaryPage;	 
	/**
	 * Both pages receive this same instance, so the keys the main page writes ("tempDir",
	 * "location", "unitName", "version", "project") are exactly what performFinish reads back.
	 */
	private Map<String, Object>				wizardContext	= new HashMap<String, Object>();
	/**
	 * Same key the main page reads to restore the last zip path, so the value saved on finish
	 * prefills the file field the next time the wizard opens.
	 */
	private static final String				SOURCE_DIR_ID	= "SOURCE_DIR";

	public void init(IWorkbench workbench, IStructuredSelection selection) {
		setWindowTitle("CydeRex Import Component Wizard");
		setNeedsProgressMonitor(true);
		// Settings are keyed by the simple class name, which gives this wizard its own section for
		// the remembered zip path.
		setDialogSettings(UnitsPlugin.getDefault().retrieveDialogSettings(
				getClass().getSimpleName()));
		
	    // The pages are built here rather than in addPages because they need the selection passed
	    // to init.
	    mainPage = new WR8ImportComponentWizardPage("CydeRex Component", selection, wizardContext);
	    summaryPage = new WR5ImportUnitSummaryWizardPage("CydeRex Component", selection, wizardContext);
	}
	
	@Override
	public void addPages() {
		super.addPages();
		addPage(mainPage);
		addPage(summaryPage);
	}
	
	@Override
	public boolean performFinish() {
		// The path is saved before the name check, so even a rejected finish remembers the chosen
		// zip.
		File tempDir = (File)wizardContext.get("tempDir");
		IDialogSettings settings = getDialogSettings();
		if (settings != null) {
			settings.put(SOURCE_DIR_ID, (String)wizardContext.get("location"));
		}
		
		final File sourceDir = new File(tempDir.getPath());
		final String unitName = (String) wizardContext.get("unitName");
		// The name becomes a folder under Components, so empty names, "." and ".." are refused
		// here; returning false keeps the wizard open.
		if (!isComponentFolderName(unitName)) {
			MessageDialog.openError(getContainer().getShell(),
					"Import problems", NLS.bind("Invalid component name: {0}", unitName));
			return false;
		}
		final IProject targetProject = (IProject) wizardContext.get("project");
		ComponentsProjectType type = ComponentsProjectType.getSupportedType(targetProject);
		IUnitProject unitProject = UnitsPlugin.getUnitModel(type).getUnitProject(targetProject.getName(), null);

		boolean importUnit = true;
		// Overwrite questions appear only when the model knows a top plugin type with this name
		// and the project lists it among its own types; otherwise the import goes ahead without
		// asking.
		ITopPluginType unitType = unitProject.getPluginModel().getTopPluginType(unitName, null);

		if (unitType != null) {
			if (unitProject.getTopPluginTypes().contains(unitType)) {
				String oldVersion = unitType.getVersion();
				String version = (String) wizardContext.get("version");
				// There are four cases: equal versions, an invalid workspace version, a lower
				// incoming version and a higher incoming version. The first three use a warning
				// dialog and the last a plain question. Example: incoming 1.2.0 against workspace
				// 1.3.0 counts as lower and gets the warning.
				if (version.equals(oldVersion)) {
					if (! openWarningQuestion(getShell(), "Component Exists"
							, "The target project already contains a component with name "
							+ unitName + ". "
							+ "The version of the component to be imported (" + oldVersion + ") is equal to the workspace component. "
							+ "The workspace component will be overwritten.\n"
							+ "Are you sure you want to proceed?")) {
						importUnit = false;
					}
				} else {
					if (! PluginTypeHelper.checkVersion(oldVersion)) {
						if (! openWarningQuestion(getShell(), "Component Exists"
								, "The target project already contains a component with name "
								+ unitName + ". "
								+ "The version of the workspace component is invalid. "
								+ "The workspace component will be overwritten.\n"
								+ "Are you sure you want to proceed?")) {
							importUnit = false;
						}
					} else {
						if (isOldVersion(version, oldVersion)) {
							if (! openWarningQuestion(getShell(), "Component Exists"
									, "The target project already contains a component with name "
									+ unitName + ". "
									+ "The version of the component to be imported (" + version + ") is lower than the workspace component (" + oldVersion + "). "
									+ "The workspace component will be overwritten.\n"
									+ "Are you sure you want to proceed?")) {
								importUnit = false;
							}
						} else {
							if (! MessageDialog.openQuestion(getShell(), "Component Exists"
									, "The target project already contains a component with name "
									+ unitName + ". "
									+ "The version of the component to be imported (" + version + ") is higher than the workspace component (" + oldVersion + "). "
									+ "The workspace unit will be overwritten.\n"
									+ "Are you sure you want to proceed?")) {
								importUnit = false;
							}
						}
					}
				}
			}
		}
	
		// Declining still returns true, so the wizard closes after the unpacked files are dropped.
		if (! importUnit) {
			if (tempDir != null && tempDir.exists()) {
				FileUtils.deleteQuietly(tempDir);
			}
			return true;
		}
		
		// The copy runs as a workspace operation, and the monitor is closed in the finally block
		// even if the copy throws.
		WorkspaceModifyOperation op = new WorkspaceModifyOperation(null) {
			@Override
			protected void execute(IProgressMonitor monitor)
					throws CoreException {
				try {
					monitor.beginTask("Importing", 2000);
					WR8ComponentImporter.importUnitFiles(sourceDir, unitName, targetProject);
					monitor.worked(2000);
				} finally {
					monitor.done();
				}
			}
		};

		try {
			// The operation runs forked and can be cancelled. A cancel arrives as
			// InterruptedException and keeps the wizard open. Copy failures arrive wrapped in
			// InvocationTargetException: a CoreException gets the detailed exception dialog, and
			// anything else shows only its message. In these cases the temporary directory is left
			// in place.
			getContainer().run(true, true, op);
		} catch (InterruptedException e) {
			return false;
		} catch (InvocationTargetException e) {
			if (e.getTargetException() instanceof CoreException) {
				ExceptionDialog.openException(getShell(), "Import problems",
						"Unable to import the component",
						e.getTargetException());
			} else {
				MessageDialog.openError(getContainer().getShell(),
						"Import problems", NLS.bind("Internal error: {0}", e
								.getTargetException().getMessage()));
			}
			return false;
		}
		
		// Opens Components/<unitName>/Component.xml in the target project, which is the descriptor
		// of the component just imported.
		IFile file = targetProject.getFile(new Path("Components/" + unitName + '/'
			+ "Component.xml"));
		try {
			IDE.openEditor(Workbenches.getActivePage(), file);
		} catch (PartInitException e) {
			// Reported without failing the finished import, so the temp directory cleanup below
			// still runs when the editor fails to open.
			ExceptionDialog.openException(getShell(), "Import problems",
					"Unable to open the component descriptor", e);
		}

		if (tempDir != null && tempDir.exists()) {
			FileUtils.deleteQuietly(tempDir);
		}
		
		return true;
	}

	/**
	 * True only for a single non-empty path segment other than "." or "..", with no forward or
	 * back slash, that also passes Eclipse's segment rules. Example: "Orders" passes, while "a/b"
	 * and ".." fail.
	 */
	private static boolean isComponentFolderName(String name) {
		if (StringUtils.isEmpty(name) || ".".equals(name) || "..".equals(name)) {
			return false;
		}
		return name.indexOf('/') < 0 && name.indexOf('\\') < 0 && Path.EMPTY.isValidSegment(name);
	}

	/**
	 * True when version is not higher than oldVersion, comparing major, minor and patch numbers in
	 * turn. Example: 1.4.2 against 1.4.3 reaches the patch step, where 2 - 3 is negative, so the
	 * result is true. Example: 1.5.0 against 1.4.9 returns false at the minor step. Equal versions
	 * also give true, but performFinish handles equality before calling this.
	 */
	private boolean isOldVersion(String version, String oldVersion) {
		String[] news = StringUtils.split(version, ".");
		String[] olds = StringUtils.split(oldVersion, ".");
		int[] nums;
		int[] oldNums;
		int result;
		nums = getNums(news);
		oldNums = getNums(olds);
		
		// the first differing component decides
		if ((result = nums[0] - oldNums[0]) != 0) {
			return result < 0;
		} else if ((result = nums[1] - oldNums[1]) != 0) {
			return result < 0;
		} else if ((result = nums[2] - oldNums[2]) > 0) {
			return false;
		}
		else
			return true;
	}

	/**
	 * Parses the first three dot-separated parts as ints and ignores any further parts. Fewer than
	 * three parts, or a part that is not a number, throws a runtime exception.
	 */
	private int[] getNums(String[] nums) {
		int[] intNums = new int[3];
		intNums[0] = Integer.parseInt(nums[0]);
		intNums[1] = Integer.parseInt(nums[1]);
		intNums[2] = Integer.parseInt(nums[2]);
		return intNums;
	}
		
	/**
	 * Shows a Yes/No warning with Yes as the default button. Only button index 0 (Yes) returns
	 * true, so any other result, including closing the dialog, counts as No.
	 */
	public static boolean openWarningQuestion(Shell parent, String title,
			String message) {
		MessageDialog dialog = new MessageDialog(parent, title, null, message, MessageDialog.WARNING, 
				new String[] { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL }, 0);
		
		if (dialog.open() == 0)
			return true;
		
		return false;
	}
}
