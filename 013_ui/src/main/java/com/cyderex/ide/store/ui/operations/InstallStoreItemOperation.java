/*
 * Workspace-modifying operation that installs a prepared installation assembly and then records
 * the installed item's id with the store core. A StoreException becomes a CoreException carrying
 * an error status for the declaring bundle, and the monitor is finished in every case. The task
 * and error messages name the item's resource type in uncapitalized words. The operation cannot be
 * cancelled and has no result.
 */
package com.cyderex.ide.store.ui.operations;

import com.cyderex.commons.base.Enums2;
import com.cyderex.commons.base.WordFormat;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.eclipse.osgi.Bundles;
import com.cyderex.commons.eclipse.ui.operations.IOperationWithProgress;
import com.cyderex.ide.store.core.StoreCore;
import com.cyderex.ide.store.core.StoreException;
import com.cyderex.ide.store.core.StoreInstallationAssembly;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.actions.WorkspaceModifyOperation;

final class InstallStoreItemOperation extends WorkspaceModifyOperation implements IOperationWithProgress<Void> {

	private final StoreInstallationAssembly assembly;

	public InstallStoreItemOperation(StoreInstallationAssembly assembly) {
		this.assembly = assembly;
	}

	@Override
	protected void execute(IProgressMonitor monitor) throws CoreException, InvocationTargetException, InterruptedException {
		// Ten work units are declared, but no worked calls follow here; the empty subtask clears
		// any earlier detail text.
		monitor.beginTask(getTaskName(), 10);
		monitor.subTask("");
		try {
			assembly.install();
			// Recorded only after install returns, so a failed install is not reported as
			// installed.
			StoreCore.getDefault().itemInstalled(assembly.getVersion().getItem().getId());
		} catch (StoreException e) {
			throw new CoreException(Statuses.getErrorStatus(e, null, Bundles.getDeclaringBundle(getClass())));
		} finally {
			monitor.done();
		}
	}

	public String getTaskName() {
		return String.format("Installing %s", Enums2.toString(assembly.getVersion().getItem().getResourceType(), WordFormat.UNCAPITALIZED_WORDS));
	}

	@Override
	public String getErrorMessage() {
		return String.format("An error occurred installing %s", Enums2.toString(assembly.getVersion().getItem().getResourceType(), WordFormat.UNCAPITALIZED_WORDS));
	}

	public boolean isCancelable() {
		return false;
	}

	@Override
	public Void get() {
		return null;
	}

}
