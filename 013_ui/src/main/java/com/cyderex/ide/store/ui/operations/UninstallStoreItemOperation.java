/*
 * Uninstalls a store item from a set of projects as an Eclipse WorkspaceModifyOperation, so
 * execute runs as one batched workspace change, and adapts that to IOperationWithProgress.
 * StoreCore does the uninstall itself; this class adds progress reporting, error wrapping and
 * labels built from the item's resource type.
 */
package com.cyderex.ide.store.ui.operations;

import com.cyderex.commons.base.Enums2;
import com.cyderex.commons.base.WordFormat;
import com.cyderex.commons.eclipse.core.runtime.ProgressMonitors;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.eclipse.osgi.Bundles;
import com.cyderex.commons.eclipse.ui.operations.IOperationWithProgress;
import com.cyderex.ide.store.core.StoreCore;
import com.cyderex.ide.store.core.StoreException;
import com.cyderex.ide.store.core.model.IItem;

import java.lang.reflect.InvocationTargetException;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.actions.WorkspaceModifyOperation;

final class UninstallStoreItemOperation extends WorkspaceModifyOperation implements IOperationWithProgress<Void> {
	private final IItem item;
	private final Set<IProject> projects;
	
	public UninstallStoreItemOperation(IItem item, Set<IProject> projects) {
		this.item = item;
		this.projects = projects;
	}

	@Override
	protected void execute(IProgressMonitor monitor) throws CoreException,
			InvocationTargetException, InterruptedException {
		// All 10 units go to the sub-monitor below, so StoreCore's own progress fills the whole
		// bar; the empty subtask clears any earlier label.
		monitor.beginTask("Uninstalling item", 10);
		monitor.subTask("");
		try {
			StoreCore.getDefault().uninstallItem(item, projects, ProgressMonitors.subMonitorFor(monitor, 10));
		} catch (StoreException e) {
			// StoreException is not in execute's throws list, so it is wrapped in an error status
			// tied to this class's bundle.
			throw new CoreException(Statuses.getErrorStatus(e, null, Bundles.getDeclaringBundle(getClass())));
		} finally {
			// Runs on success and failure alike, so the monitor is always closed.
			monitor.done();
		}
	}

	@Override
	public String getTaskName() {
		return String.format("Uninstalling %s",
				Enums2.toString(item.getResourceType(), WordFormat.UNCAPITALIZED_WORDS));
	}

	@Override
	public String getErrorMessage() {
		return String.format("An error occurred uninstalling %s",
				Enums2.toString(item.getResourceType(), WordFormat.UNCAPITALIZED_WORDS));
	}

	@Override
	public boolean isCancelable() {
		// Cannot be cancelled once started.
		return false;
	}

	@Override
	public Void get() {
		return null;
	}
	
}
