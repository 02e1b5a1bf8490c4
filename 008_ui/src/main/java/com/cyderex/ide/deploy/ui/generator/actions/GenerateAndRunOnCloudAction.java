/*
 * Decides whether a selected model may be run on a cloud service, opens the wizard for such a run,
 * and builds the launch configuration for a free cloud account. Eligibility has two layers:
 * computeEnabled() is the global switch, and computeEnabled(root) adds provider, model file,
 * project nature and model id checks on top of it. Both execute and
 * createFreeAccountLauchConfiguration refuse to work when the global switch is off. The launch
 * configuration binds each MySQL database of the model to the cloud application's database name
 * and password through per-database attribute keys.
 */
package com.cyderex.ide.deploy.ui.generator.actions;

import com.cyderex.cloud.CloudApplication;
import com.cyderex.cloud.model.ICloudService;
import com.cyderex.commons.db.DBPlugin;
import com.cyderex.commons.db.config.IDBType;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.dialogs.MFWizardDialog;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.commons.startup.ConfigurationOptionsHelper;
import com.cyderex.ide.deploy.core.DeployConstants;
import com.cyderex.ide.deploy.core.launching.DeployLaunchAttribute;
import com.cyderex.ide.deploy.ui.DeployUI;
import com.cyderex.ide.deploy.ui.DeployUIConstants;
import com.cyderex.ide.deploy.ui.wizard.GenerateAndRunOnCloudWizard;
import com.cyderex.ide.deploy.ui.wizard.GenerateAndRunOnCloudWizardController;
import com.cyderex.ide.deploy.ui.wizard.GenerateAndRunOnCloudWizardDialog;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IWebProject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchDelegate;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.custom.BusyIndicator;

public class GenerateAndRunOnCloudAction extends AbstractGenerationAction {

	/**
	 * The plug-in id reported in error statuses is the package name of DeployUIConstants.
	 */
	private static final String PLUGIN_ID = DeployUIConstants.class
			.getPackage().getName();

	@Override
	public void run() {
		// get the first selected element
		List<IMFElement> elements = SelectionHelper.getModelElements(
				getSelection(), true);
		if (elements == null || elements.isEmpty())
			return;
		// Only the root of the first selected element is checked and run.
		IMFRootElement root = elements.iterator().next().getRootElement();

		// verify if run on cloud is enabled
		if (computeEnabled(root))
			execute(root);
	}

	@Override
	protected boolean supportProject(IProject project) {
		// Only mobile projects are rejected here, and super.supportProject is not consulted.
		if (ProjectNatures.hasNature(project,
				"com.cyderex.ide.MobileNature"))
			return false;
		return true;
	}

	/**
	 * @param rootElement
	 */
	public static void execute(IMFRootElement rootElement) {
		// Callers must check computeEnabled first, because this method throws when cloud commands
		// are unsupported.
		if (!computeEnabled())
			throw new UnsupportedOperationException();

		final IWebProject webProject = AbstractGenerationAction
				.retrieveModelAndSaveAllEditors(rootElement);
		// A null web project means the model could not be retrieved, so no wizard is opened.
		if (webProject == null)
			return;

		// This one-slot array lets the anonymous Runnable hand the created dialog back to this
		// method.
		final MFWizardDialog[] dialog = new MFWizardDialog[1];

		// The controller, wizard and dialog are built under a busy cursor, and the dialog is
		// opened only after the busy indicator has finished.
		BusyIndicator.showWhile(Displays.getDisplay(), new Runnable() {
			@Override
			public void run() {
				try {
					GenerateAndRunOnCloudWizardController wizardController = new GenerateAndRunOnCloudWizardController(
							webProject);
					dialog[0] = new GenerateAndRunOnCloudWizardDialog(
							Workbenches.getActiveShell(),
							new GenerateAndRunOnCloudWizard(wizardController));
					// The wizard page size is fixed at 300 by 250 pixels.
					dialog[0].setPageSize(300, 250);

				} catch (Exception ex) {
					Logs.logError(ex, DeployUI.getDefault().getBundle());
				}
			}
		});

		dialog[0].open();
	}

	/**
	 * @param project
	 * @param webProject
	 * @param cloudService
	 * @param cloudApplication
	 * @return the launch configuration, or <code>null</code> if a database
	 *         type is not allowed by a free account
	 * @throws CoreException 
	 */
	public static ILaunchConfigurationWorkingCopy createFreeAccountLauchConfiguration(
			IProject project, IWebProject webProject,
			ICloudService cloudService, CloudApplication cloudApplication) throws CoreException {

		// Any exception in this block, including the UnsupportedOperationException below, is
		// rethrown as a CoreException whose message names the cloud application.
		try {
			if (!computeEnabled())
				throw new UnsupportedOperationException();

			ILaunchManager launchManager = DebugPlugin.getDefault()
					.getLaunchManager();
			ILaunchConfigurationType type = launchManager
					.getLaunchConfigurationType("com.cyderex.ide.deploy.core.CydeRexCloudLaunchConfigurationType");

			// The working copy is placed in the project's deploy archive folder under the fixed
			// name CydeRexCloudDeploy.
			ILaunchConfigurationWorkingCopy launchConfig = type.newInstance(
					project
							.getFolder(DeployConstants.LaunchMode.DEPLOY.archiveFolderName),
					"CydeRexCloudDeploy");
			launchConfig.setAttribute(DeployLaunchAttribute.CLOUD_APPLICATION
					.getKey(), cloudApplication.getName());
			launchConfig.setAttribute(DeployLaunchAttribute.CLOUD_SERVICE
					.getKey(), cloudService.getId());
			launchConfig.setAttribute(
					DeployLaunchAttribute.HOST_ALWAYS_ALLOWED.getKey(), true);
			launchConfig.setAttribute(
					DeployLaunchAttribute.FAKE_CONFIGURATION.getKey(), true);

			for (IDatabase database : webProject.getDomainModel()
					.getDatabaseList()) {
				final IDBType dbType = DBPlugin.getDefault().getDBConfig()
						.getDBTypeByName(database.valueOf("@type"));

				// Derby databases are skipped: they get no cloud attributes and do not block a
				// free account.
				if ("Apache Derby".equals(dbType.getName()))
					continue;

				// Any type whose upper-cased name lacks MYSQL blocks the free account. An error
				// dialog is posted to the UI thread and null is returned at once, so the partly
				// filled working copy is never handed back.
				if (!dbType.getName().toUpperCase().contains("MYSQL")) {
					Displays.getDisplay().asyncExec(new Runnable() {
						@Override
						public void run() {
							MessageDialog
									.openError(
											Displays.getDisplay()
													.getActiveShell(),
											"Free Account Deploy Problem",
											new StringBuilder()
													.append("The database type ")
													.append(dbType.getName())
													.append(
															" is not allowed by a free account.\n\n")
													.append("On the database ")
													.append(
															database
																	.valueOf("@name"))
													.append("[").append(
															database
																	.valueOf("@id"))
													.append(
															"] select another type, for instance use Apache Derby or MySQL.")
													.toString());
						}
					});
					return null;
				}

				// The database's @id is embedded in each per-database attribute key below.
				String databaseId = database.valueOf("@id");

				String attributeKey = DeployLaunchAttribute.DATABASE_CLOUD
						.getKey();
				// The id is inserted at the key's first dot, so a key prefix.rest with id D1
				// becomes prefix.$D1$.rest; a key without a dot makes substring throw, which
				// surfaces as a CoreException.
				int dotIndex = attributeKey.indexOf('.');
				launchConfig.setAttribute(new StringBuilder()
						.append(attributeKey.substring(0, dotIndex)).append(
								".$").append(databaseId).append("$").append(
								attributeKey.substring(dotIndex)).toString(),
						cloudApplication.getDatabase().getDatabaseName());
				// Every MySQL database receives the same database name and password, both taken
				// from the cloud application's single database.
				attributeKey = DeployLaunchAttribute.DATABASE_RUNTIME_PASSWORD
						.getKey();
				dotIndex = attributeKey.indexOf('.');
				launchConfig.setAttribute(new StringBuilder().append(
						attributeKey.substring(0, dotIndex)).append(".$")
						.append(databaseId).append("$").append(
								attributeKey.substring(dotIndex)).toString(),
						cloudApplication.getDatabase().getPassword());
			}

			// A preferred delegate is set only for the cyderexBuild mode; if no delegate is
			// registered, the array access throws and is reported as a CoreException.
			Set<String> modes = new HashSet<String>();
			modes.add("cyderexBuild");
			// The first delegate registered for the "cyderexBuild" mode becomes the preferred
			// one.
			ILaunchDelegate selectedDelegate = type.getDelegates(modes)[0];
			launchConfig.setPreferredLaunchDelegate(modes, selectedDelegate
					.getId());

			return launchConfig;
		} catch (Exception ex) {
			throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID,
					new StringBuilder().append("Unable to create deploy configuration for free application '")
					.append(cloudApplication.getName()).append("'").toString(),
					ex));
		}
	}

	/**
	 * @return whether cloud commands are supported
	 */
	public static boolean computeEnabled() {
		// This global switch returns false, so computeEnabled(root) is false, and execute and
		// createFreeAccountLauchConfiguration throw UnsupportedOperationException for every
		// caller.
		return false;
	}

	/**
	 * @param root
	 * @return whether run on cloud is enabled for the given root element
	 */
	static boolean computeEnabled(IMFRootElement root) {
		// check if CydeRex supports cloud commands at all
		if (!computeEnabled())
			return false;

		// cloud commands work only if the CydeRex provide is installed
		if (!ConfigurationOptionsHelper.supporteWRCloudProviders())
			return false;

		// must return a file
		IFile modelFile = MFPlugin.getDefault().getFile(root);
		if (modelFile == null)
			return false;

		// check that the project has one of the supported natures
		IProject project = modelFile.getProject();
		// A project passes if it has any one of these three natures.
		if (!ProjectNatures.hasNature(project,
				"com.cyderex.ide.wrprojectnature")
				&& !ProjectNatures.hasNature(project,
						"com.cyderex.ide.DataServiceNature")
				&& !ProjectNatures.hasNature(project,
						"com.cyderex.bpm.businessmodelingnature"))
			return false;

		// business process projects refer to the project webml model
		if ("BPMProject".equals(root.getQualifiedName()))
			root = MFPlugin.getModelOrCreate(project
					.getFile("Model.wr"), "webml");

		// true only if selected root element is the webml model root
		if (!"webml".equals(root.getModelId()))
			return false;

		// Only a webml model root gets here, either selected directly or substituted for a
		// BPMProject root.
		return true;
	}
}
