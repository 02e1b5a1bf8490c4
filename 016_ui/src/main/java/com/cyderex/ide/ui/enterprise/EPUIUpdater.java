/*
 * Refreshes the models of open multi-page editors after a project is reported invalidated. Each
 * event queues a background task unless a queued task already has the same project. Because the
 * unbounded queue never fills, the executor uses one worker and runs tasks one at a time. A task
 * switches threads four times: on the UI thread it collects editors of other projects with their
 * current enterprise project; on the worker it refreshes caches; on the UI thread it applies
 * sub-project updates to each model and ends the session; on the worker it asks for each
 * enterprise project's working set.
 */
package com.cyderex.ide.ui.enterprise;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.ImmutableSetMultimap.Builder;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.base.Objects2;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.editors.Editors;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.MFOperationManager;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.ide.core.WRCoreDebug;
import com.cyderex.ide.core.enterprise.DocumentUpdaterException;
import com.cyderex.ide.core.enterprise.EPSubProjectDisposedException;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.core.enterprise.IEPSubProject;
import com.cyderex.ide.ui.WRUIPlugin;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IFileEditorInput;

final class EPUIUpdater implements EnterpriseCore.IValidationListener {

	/**
	 * The only instance, since the constructor is private; every event from any source goes
	 * through this one executor and queue.
	 */
	static final EPUIUpdater INSTANCE = new EPUIUpdater();

	/**
	 * The core size is 1 and the queue is unbounded, so the executor never starts a second thread.
	 * Tasks run one after another in submission order.
	 */
	private final ThreadPoolExecutor tpe = new ThreadPoolExecutor(1, 2, 1,
			TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
	/**
	 * Shared by every task. Each task reads it at the start of run and returns without work when
	 * it yields true.
	 */
	private final Supplier<Boolean> isShuttindDownSupplier = new Supplier<Boolean>() {

		@Override
		public Boolean get() {
			return false;
		}
	};

	private EPUIUpdater() {
	}

	/**
	 * Looks only at tasks still waiting in the executor queue, not at the one a worker has already
	 * taken. Projects are matched with equals.
	 */
	private boolean isQueued(final IProject project) {
		for (final Runnable r : tpe.getQueue()) {
			if (r instanceof _Runnable && ((_Runnable) r).eventProject.equals(project)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void invalidated(@Nonnull EnterpriseCore.ValidationEvent event) {
		// Submitted minus completed counts the running task plus queued ones. Example: 5
		// submitted, 3 completed gives 2 pending, so this event is dropped if a queued task has its
		// project; 4 and 3 gives 1, so a new task is queued behind the running one.
		final long taskCount = tpe.getTaskCount();
		// Both counts are read without locking, so a task may finish between the two reads.
		final long completedTaskCount = tpe.getCompletedTaskCount();
		final long waitingTask = taskCount - completedTaskCount;
		// An event is dropped only when a queued task already has the same event project.
		if (1 < waitingTask && isQueued(event.project)) {
			if (WRCoreDebug.ENTERPRISE_PROJECT.isEnabled()) {
				WRCoreDebug.ENTERPRISE_PROJECT.debug("");
				WRCoreDebug.ENTERPRISE_PROJECT.debug("[%s] T.---> Already scheduled task", EPUIUpdater.class);
				WRCoreDebug.ENTERPRISE_PROJECT.debug("");
			}
		} else {
			// The id is the submitted count at the time of the event. For example, the event after
			// five submissions gets "T5".
			final _Runnable task = new _Runnable("T" + taskCount, event.project, isShuttindDownSupplier);
			tpe.execute(task);
		}
	}

	/**
	 * One refresh request for one invalidated project, handed to the executor. All real work is
	 * delegated to doRun.
	 */
	private static final class _Runnable implements Runnable {

		/**
		 * Each task owns its own formatter and Date, and uses them only for debug timestamps. No
		 * formatter instance is shared across threads.
		 */
		private final DateFormat df = new SimpleDateFormat("HH:mm:ss:SSS");

		private final Date d = new Date();
		private final String id;
		private final Supplier<Boolean> isShuttindDownSupplier;
		private final IProject eventProject;

		public _Runnable(final String id, final IProject eventProject, final Supplier<Boolean> isShuttindDownSupplier) {
			this.id = id;
			this.isShuttindDownSupplier = isShuttindDownSupplier;
			// A null supplier or project fails here with a NullPointerException in the caller's
			// thread, before anything is queued.
			checkNotNull(isShuttindDownSupplier);
			this.eventProject = eventProject;
			checkNotNull(eventProject);
			
			if (WRCoreDebug.ENTERPRISE_PROJECT.isEnabled()) {
				d.setTime(System.currentTimeMillis());
				WRCoreDebug.ENTERPRISE_PROJECT.debug("");
				WRCoreDebug.ENTERPRISE_PROJECT.debug("[%s] T.---> Schedule new task %s at %s", EPUIUpdater.class, this.id, df.format(d));
				WRCoreDebug.ENTERPRISE_PROJECT.debug("");
			}

		}

		@Override
		public final void run() {
			final long startTime = System.currentTimeMillis();
			// A true answer skips the whole refresh for this task. Tasks queued later still run
			// and check again.
			if (isShuttindDownSupplier.get()) {
				if (WRCoreDebug.ENTERPRISE_PROJECT.isEnabled()) {
					d.setTime(startTime);
					WRCoreDebug.ENTERPRISE_PROJECT.debug("");
					WRCoreDebug.ENTERPRISE_PROJECT.debug("[%s] T.---> Skip task %s at %s", EPUIUpdater.class, this.id, df.format(d));
					WRCoreDebug.ENTERPRISE_PROJECT.debug("");
				}
				return;
			}
			
			if (WRCoreDebug.ENTERPRISE_PROJECT.isEnabled()) {
				WRCoreDebug.ENTERPRISE_PROJECT.debug("");
				WRCoreDebug.ENTERPRISE_PROJECT.debug("[%s] T.---> Start task %s at %s", EPUIUpdater.class, this.id, df.format(d));
			}
			// Everything doRun throws, including the checkNotNull and checkState failures, is
			// logged here instead of being passed to the executor.
			try {
				EPUIUpdater.doRun(eventProject);
			} catch (final Throwable exception) {
				Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
			}
			if (WRCoreDebug.ENTERPRISE_PROJECT.isEnabled()) {
				final long endTime = System.currentTimeMillis();
				d.setTime(endTime);
				WRCoreDebug.ENTERPRISE_PROJECT.debug("[%s] T.---> End task %s at %s after %s [ms]", EPUIUpdater.class, this.id, df.format(d), endTime - startTime);
				WRCoreDebug.ENTERPRISE_PROJECT.debug("");
				WRCoreDebug.ENTERPRISE_PROJECT.debug("");
				WRCoreDebug.ENTERPRISE_PROJECT.debug("");
			}
		}
	}

	/**
	 * Runs on the executor's worker thread. Two of its steps are pushed onto the UI thread with
	 * syncExec, so the worker blocks until each one finishes.
	 */
	private static void doRun(final IProject eventProject) {
		final Display display = Displays.getDisplay();
		checkNotNull(display, "Missing display");
		// A disposed display ends the task quietly, for instance while the workbench is closing.
		if (display.isDisposed()) {
			return;

		}
		// Both maps are filled on the UI thread and then read on the worker. syncExec returns only
		// after the runnable completes, so the worker sees the finished maps.
		final Map<IProject, MFMultiEditor> editingProjects = Maps.newHashMap();
		final Map<IProject, IProject> projectsToCurrentEnterprise = Maps
				.newHashMap();

		display.syncExec(new Runnable() {

			@Override
			public void run() {
				try {
					findEditingProjects(editingProjects, projectsToCurrentEnterprise, eventProject);
				} catch (final Throwable exception) {
					Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
					// Only editingProjects is cleared here. If projectsToCurrentEnterprise is left
					// non-empty, the checkState below fails and run logs the exception.
					editingProjects.clear();
				}
			}
		});
		// Both maps are keyed by edited project and must hold the same keys, because
		// findEditingProjects always puts a project into both maps together.
		checkState(editingProjects.keySet().equals(projectsToCurrentEnterprise.keySet()));
		
		if (editingProjects.isEmpty()) {
			return;
		}
		
		// Only projects whose cache refresh returned at least one sub-project get entries.
		// Projects with none are absent from the built map.
		final Builder<IProject, IEPSubProject> subProjectsBuilder = ImmutableSetMultimap.builder();
		try {
			// Runs outside syncExec, so the UI thread is not held while the caches refresh.
			refreshCaches(projectsToCurrentEnterprise, subProjectsBuilder, display);

		} catch (final Throwable exception) {
			Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
			return;
		}
		final Map<IProject, Collection<IEPSubProject>> map = subProjectsBuilder.build().asMap();
		// If no project has sub-projects, there is nothing to apply, and the working-set step is
		// skipped as well.
		if (map.isEmpty()) {
			return;
		}
		
		display.syncExec(new Runnable() {

			@Override
			public void run() {
				try {
					updateModels(map, editingProjects);
				} catch (final Throwable exception) {
					Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
				}
			}
		});

		try {
			// Called once per map value, so an enterprise project shared by two edited projects is
			// passed twice. The returned working set is discarded, and each failure is logged
			// without stopping the loop.
			for(final IProject ep : projectsToCurrentEnterprise.values()) {
				try {
					EnterpriseUI.getDefault().getEnterpriseProjectWorkingSet(ep);
				} catch(final Throwable exception) {
					Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
				}
			}
		} catch(final Throwable exception) {
			Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
		}
	}

	/**
	 * Must run on the UI thread, because it walks the workbench editors. Failures are caught per
	 * editor, so one bad editor does not stop the scan.
	 */
	private static void findEditingProjects(final Map<IProject, MFMultiEditor> editingProjects,
			final Map<IProject, IProject> projectsToCurrentEnterprise,
			final IProject eventProject) {
		final long t0 = System.currentTimeMillis();
		try {
			// With no active window, both maps stay empty and doRun returns after the checkState.
			if (Workbenches.getActiveWindow() == null) {
				return;
			}
			for (final IEditorReference editorRef : Editors
					.getEditors()) {
				try {
					// Passing false means editors that have not been restored yet return null.
					// Those are skipped by the instanceof test below.
					final IEditorPart part = editorRef.getEditor(false);
					if (!(part instanceof MFMultiEditor)) {
						continue;
					}
					final MFMultiEditor editor = (MFMultiEditor) part;
					// Non-file inputs give a null file and a null project. Such an editor is kept
					// only if one of the nature checks passes for that null project.
					final IFileEditorInput input = Objects2.as(
							editor.getEditorInput(), IFileEditorInput.class);
					final IFile file = input != null ? input.getFile() : null;
					final IProject project = file != null ? file.getProject()
							: null;
					// Skips editors of the invalidated project itself and projects with none of
					// the four natures. Example: with event project A, editors on A, on a module
					// project B, and on a plain project C record only B.
					if (eventProject.equals(project) || !(
						ProjectNatures.hasNature(project, "com.cyderex.ide.EnterpriseNature")
						|| ProjectNatures.hasNature(project, "com.cyderex.ide.DataModelNature")
						|| ProjectNatures.hasNature(project, "com.cyderex.ide.WebModelNature")
						|| ProjectNatures.hasNature(project, "com.cyderex.ide.ModuleNature")
					)) {
						continue;
					}
					final IMFRootElement rootElement = editor.getInputModel();
					checkNotNull(rootElement);
					// A missing or empty name throws here. The catch below logs it and that editor
					// is left out of both maps.
					final String currentEnterpriseProjectName = rootElement.valueOf("@currentEnterpriseProjectName");
					checkState(!Strings.isNullOrEmpty(currentEnterpriseProjectName),
							"Missing current enterprise project name editing %s", project);
					// Only a handle is taken. Whether the named project exists is not checked
					// here.
					final IProject currentEnterpriseProject = Workspaces.getRoot().getProject(currentEnterpriseProjectName);
					// When two editors share a project, the later one overwrites the earlier in
					// both maps, so each project keeps exactly one editor.
					editingProjects.put(project, editor);
					projectsToCurrentEnterprise.put(project, currentEnterpriseProject);
				} catch (final Throwable exception) {
					Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
				}
			}
		} finally {
			if (WRCoreDebug.ENTERPRISE_PROJECT.isEnabled()) {
				WRCoreDebug.ENTERPRISE_PROJECT.debug("[%s] Retrieved %s editing projects in %s [ms]",
						EPUIUpdater.class, editingProjects.size(),
						System.currentTimeMillis() - t0);
			}
		}
	}

	/**
	 * Runs on the worker thread, one project at a time. A failure for one project is logged or
	 * shown, and the loop moves on to the next project.
	 */
	private static void refreshCaches(
			final Map<IProject, IProject> projectsToCurrentEnterprise,
			final Builder<IProject, IEPSubProject> subProjectsBuilder,
			final Display display) {
		final long t0 = System.currentTimeMillis();
		try {
			if (null == projectsToCurrentEnterprise || projectsToCurrentEnterprise.isEmpty()) {
				return;
			}
			for (final Entry<IProject, IProject> entry : projectsToCurrentEnterprise.entrySet()) {
				final IProject project = entry.getKey();
				final IProject mainEnterpriseProject = entry.getValue();
				try {
					// Each edited project is paired with its current enterprise project as read
					// from the editor model in findEditingProjects.
					final Collection<IEPSubProject> subProjects = EnterpriseCore.getDefault().refreshRequiredCaches(project, mainEnterpriseProject);
					if (null != subProjects && !subProjects.isEmpty()) {
						subProjectsBuilder.putAll(project, subProjects);
					}
				} catch (final DocumentUpdaterException e) {
					// The worker blocks here until the modal information dialog is closed on the
					// UI thread. Only then does it continue with the next project.
					display.syncExec(new Runnable() {

						@Override
						public void run() {
							try {
								MessageDialog.openInformation(display.getActiveShell(), "TODO...",
										"TODO pending close editor?\n" + e.getLocalizedMessage());
							} catch (final Throwable exception) {
								Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
							}
						}

					});
				} catch (final Throwable exception) {
					Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
				}
			}
		} finally {
			if (WRCoreDebug.ENTERPRISE_PROJECT.isEnabled()) {
				WRCoreDebug.ENTERPRISE_PROJECT.debug("[%s] Refreshed caches for %s projects in %s [ms]",
						EPUIUpdater.class, projectsToCurrentEnterprise.size(),
						System.currentTimeMillis() - t0);
			}
		}
	}

	/**
	 * Runs on the UI thread. For each project that still has an open editor and a loaded model, it
	 * pushes every sub-project's changes into the model, then ends the operation session.
	 */
	private static void updateModels(final Map<IProject, Collection<IEPSubProject>> subProjectsMap,
			final Map<IProject, MFMultiEditor> editingProjects) {
		
		for (final Entry<IProject, Collection<IEPSubProject>> entry : subProjectsMap.entrySet()) {
			try {
				final IProject project = entry.getKey();
				
				final Collection<IEPSubProject> subProjects = entry.getValue();
				if (null == subProjects || subProjects.isEmpty()) {
					/**
					 * Should never happen!
					 */
					continue;
				}
				
				/**
				 * Check if there is an editor open for the project
				 */
				final MFMultiEditor editor = editingProjects.get(project);
				// The editor may have been closed between the first syncExec and this one.
				if (null == editor || editor.isDisposed()) {
					/**
					 * The editor has just been closed
					 */
					if (WRCoreDebug.ENTERPRISE_PROJECT.isEnabled()) {
						WRCoreDebug.ENTERPRISE_PROJECT.debug("[%s] Closed editor for project %s", EPUIUpdater.class, project);
					}
					continue;
				}
				
				// Reads the shared model of the project's Model.wr file, not the editor's own
				// reference. A null model means it is not loaded, and the project is skipped.
				final IMFRootElement rootElement = MFPlugin.getDefault().getModel(project.getFile("Model.wr"));
				if (null == rootElement) {
					if (WRCoreDebug.ENTERPRISE_PROJECT.isEnabled()) {
						WRCoreDebug.ENTERPRISE_PROJECT.debug("[%s] Not availabled model for project %s", EPUIUpdater.class, project);
					}
					continue;
				} else if (WRCoreDebug.ENTERPRISE_PROJECT.isEnabled()) {
					// This identity check runs only when debug is on. A mismatch throws, and the
					// outer catch logs it and skips this project.
					checkState(editor.getInputModel() == rootElement, "Wrong model for project %s", project);
				}
				
				/**
				 * Both editor and model are open
				 */

				final String currentEntepriseProjectName = rootElement.valueOf("@currentEnterpriseProjectName");
				// The name is read again from the current model rather than reused from the first
				// UI pass. Unlike findEditingProjects, nothing here checks that it is non-empty.
				final IProject mainEnterpriseProject = Workspaces.getRoot().getProject(currentEntepriseProjectName);
				// The same operation manager is returned for every project in this loop. Its
				// deltas pile up across sub-project updates until endSession.
				final MFOperationManager opMgr = MFRegistry.getOperationManager("webml");

				final long t0 = System.currentTimeMillis();
				if (WRCoreDebug.ENTERPRISE_PROJECT.isEnabled()) {
					WRCoreDebug.ENTERPRISE_PROJECT.debug("[%s] R1.A. Refresh model of %s", EPUIUpdater.class, project);
				}
				
				try {
					// Holds every sub-project's workspace project. Only the sub-project that owns
					// the edited project receives this set, through updateOwnerModel.
					final Collection<IProject> workspaceSubProjects = Sets.newHashSet();
					
					for (final IEPSubProject p : subProjects) {
						workspaceSubProjects.add(p.getProject());
					}

					int lastDiffCount = 0;
					for (final IEPSubProject p : subProjects) {
						int modelChangesCount = 0;
						if (project.equals(p.getProject())) {
							modelChangesCount = p.updateOwnerModel(rootElement, opMgr, project, mainEnterpriseProject, workspaceSubProjects);
						} else {
							modelChangesCount = p.updateModel(rootElement, opMgr, project, mainEnterpriseProject);
						}

						if (WRCoreDebug.ENTERPRISE_PROJECT.isEnabled()) {
							// The delta size is cumulative, so the previous value is subtracted.
							// Example: sizes of 3 and then 7 log 3 and 4 UI refreshes.
							final int diffCount = opMgr.getDeltaSize();
							final int localDiffCount = diffCount - lastDiffCount;
							lastDiffCount = diffCount;
							WRCoreDebug.ENTERPRISE_PROJECT.debug("[%s]       %s applied %s changes to the model of %s requiring %s UI refreshes",
									EPUIUpdater.class, p.getClass().getSimpleName(), modelChangesCount,
									project, localDiffCount);
						}
					}
				} catch (final EPSubProjectDisposedException e) {
					if (WRCoreDebug.ENTERPRISE_PROJECT.isEnabled()) {
						WRCoreDebug.ENTERPRISE_PROJECT.debug("[%s] R1.B. Failed refresh model of %s in %s [ms]"
								, EPUIUpdater.class, project, System.currentTimeMillis() - t0);
					}
					/**
					 * Such exception is thrown if one of the processed enterprise sub-projects
					 * is disposed.
					 */
					if (opMgr.hasDeltas()) {
						// Ending the session here lets the changes applied before the disposal be
						// flushed. The next project then starts with no pending deltas.
						opMgr.endSession();
					}
					continue;
				}

				if (WRCoreDebug.ENTERPRISE_PROJECT.isEnabled()) {
					WRCoreDebug.ENTERPRISE_PROJECT.debug("[%s] R1.B. Refreshed model of %s in %s [ms]"
							, EPUIUpdater.class, project, System.currentTimeMillis() - t0);
				}

				if (opMgr.hasDeltas()) {
					final long t = System.currentTimeMillis();
					if (WRCoreDebug.ENTERPRISE_PROJECT.isEnabled()) {
						WRCoreDebug.ENTERPRISE_PROJECT.debug("[%s] R2.A. Refresh UI of %s", EPUIUpdater.class, project);
					}
					// The session is ended once per project, after all of its sub-projects have
					// been applied, so that project's changes are flushed together before the next
					// project starts.
					opMgr.endSession();
					if (WRCoreDebug.ENTERPRISE_PROJECT.isEnabled()) {
						WRCoreDebug.ENTERPRISE_PROJECT.debug("[%s] R2.B. UI of %s refreshed in %s [ms]", EPUIUpdater.class, project, System.currentTimeMillis() - t);
					}
				} else if (WRCoreDebug.ENTERPRISE_PROJECT.isEnabled()) {
					WRCoreDebug.ENTERPRISE_PROJECT.debug("[%s] R2. UI refresh is not required for project %s", EPUIUpdater.class, project);
				}
			} catch (final Throwable exception) {
				Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
			}
		}
	}
}
