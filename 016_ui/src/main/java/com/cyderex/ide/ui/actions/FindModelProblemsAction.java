/*
 * Finds problems in a web project's model on demand, through the shared immediate-problems base
 * class. run moves off the calling thread, takes the jobs scheduler lock, and posts the check back
 * to the UI thread; any failure is shown in an exception dialog. For each model file, createStep
 * builds a step with temporary project and database config files, the referenced projects and the
 * id map. createJob wraps all the steps in one FindProblemsJob.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.jobs.JobsSchedulerThread;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.startup.UsageStatisticsManager;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.jobs.FindProblemsJob;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

public final class FindModelProblemsAction
		extends
		AbstractFindImmediatelyProblemsAction<FindModelProblemsAction.ModelProblemData> {

	private final FindModelProblemsDropDownAction dropDownAction;

	private final boolean checkFullProject;

	/**
	 * Package-private constructor used with a drop-down owner. The public constructor passes null
	 * and false, so no drop-down is updated and runImmediately receives false.
	 */
	FindModelProblemsAction(final IWorkbenchPart part, FindModelProblemsDropDownAction dropDownAction, boolean checkFullProject) {
		super(part);
		this.dropDownAction = dropDownAction;
		this.checkFullProject = checkFullProject;
		setId(getClass().getName());
		setText("Find Model Problems");
		setDescription(getText());
		setImageDescriptor(WebMLImages.FIND_MODEL_PROBLEMS.getDescriptor());
	}

	public FindModelProblemsAction(IWorkbenchPart part) {
		this(part, null, false);
	}

	@Override
	public void run() {
		// Marks this action as the drop-down's top action before the check starts.
		if (dropDownAction != null)
			dropDownAction.setTopAction(this);
		Thread runThread = new Thread() {
			@Override
			public void run() {
				// asyncExec only queues the runnable, so the lock is held while it is posted, not
				// while runImmediately runs.
				synchronized (JobsSchedulerThread.LOCK) {
					PlatformUI.getWorkbench().getDisplay().asyncExec(
							new Runnable() {
								public void run() {
									try {
										runImmediately(checkFullProject);
									} catch (Throwable t) {
										ExceptionDialog.openException(
												Workbenches.getActiveShell(),
												"Problems",
												"Unable to find model problems",
												t);
									}
								}

							});
				}
			}
		};
		runThread.start();
	}

	@Override
	protected Job createJob(List<ModelProblemData> steps) throws IOException {
		// Each job creation adds one model warning generation to the usage statistics.
		UsageStatisticsManager.UsageStatisticsType.MODEL_WARNING_GENERATION.increment();
		return new FindProblemsJob<ModelProblemData>("Computing Model Problems", steps);
	}

	@Override
	protected ModelProblemData createStep(IFile modelFile,
			IWebProject webProject, Collection<String> xpaths)
			throws IOException {
		// Both temporary files are created anew for each step, that is, for each model file passed
		// in.
		File prjFile = createTempProjectFile(webProject, xpaths,
				modelFile.getProject());
		File dbConfigFile = createTempDBConfigFile();
		final IProject[] referencedProjects = MFPlugin.getDefault()
				.getReferencedProjects(webProject);
		return new ModelProblemData(modelFile, prjFile,
				dbConfigFile, referencedProjects, webProject
						.getIdsByFinalIdMap());
	}

	static final class ModelProblemData extends FindProblemsJob.Data {

		public ModelProblemData(final IFile projectFile, final File tempProjectFile,
				final File tempDBConfigFile,
				final IProject[] referencedProjects,
				final Map<String, Set<String>> idsByFinalIdMap) {
			super(projectFile, tempProjectFile, tempDBConfigFile, referencedProjects, idsByFinalIdMap);
		}
	}
}
