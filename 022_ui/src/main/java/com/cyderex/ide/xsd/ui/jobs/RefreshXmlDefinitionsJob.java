/*
 * Eclipse background job that reloads the XML schema collections and web service descriptions for
 * a list of provider elements while the workspace cache locator's refresh flag is set. The locator
 * comes from the project of the file that holds the first provider's root element, and every
 * provider in the list shares it. Failures are shown to the user in dialogs queued on the UI
 * thread and are returned as error statuses. The finally block clears the refresh flag however the
 * run ends.
 */
package com.cyderex.ide.xsd.ui.jobs;

import com.google.common.base.Joiner;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.ide.model.IWebServiceProvider;
import com.cyderex.ide.model.IXsdProvider;
import com.cyderex.ide.xsd.ui.UnavailableResourcesException;
import com.cyderex.ide.xsd.ui.WebServiceProviderHelper;
import com.cyderex.ide.xsd.ui.WorkspaceCachedResourceLocator;
import com.cyderex.ide.xsd.ui.XsdProviderHelper;
import com.cyderex.ide.xsd.ui.XsdUIPlugin;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;

public class RefreshXmlDefinitionsJob extends Job {

	/**
	 * Providers to refresh. The first element decides which project's cache is used, so the list
	 * needs at least one entry; an empty list makes get(0) throw, and the run then ends in the
	 * generic error branch.
	 */
	private final List<IMFElement> providers;

	public RefreshXmlDefinitionsJob(final List<IMFElement> providers) {
		super("Refresh XML Definitions");
		this.providers = providers;
	}

	@Override
	protected IStatus run(final IProgressMonitor monitor) {
		WorkspaceCachedResourceLocator locator = null;
		try {
			locator = this.getResourceLocator(this.providers.get(0)
					.getRootElement());
			// A null locator means the root element has no backing workspace file. The job then
			// returns CANCEL without starting any monitor work.
			if (locator == null) {
				return new Status(IStatus.CANCEL, "com.cyderex.ide.xsd.ui",
						"Unsupported XML definitions cache");
			}
			locator.setRefresh(true);
			// Total work is one unit per provider plus one. Only the per-provider units are
			// reported here, and done() in finally closes the task.
			monitor.beginTask("Refresh XML Definitions",
					this.providers.size() + 1);
			// Elements that are neither XSD nor web service providers are skipped but still count
			// one unit. The helpers' return values are not kept.
			for (final IMFElement provider : this.providers) {
				if (provider instanceof IXsdProvider) {
					// The task name is built from the provider's name and id attributes, for
					// example "Orders [id:p1]".
					monitor.setTaskName(provider.valueOf("@name") //$NON-NLS-1$
							+ " [id:" + provider.valueOf("@id") + "]"); //$NON-NLS-1$ //$NON-NLS-2$
					XsdProviderHelper.getSchemaCollection(
							(IXsdProvider) provider, locator);
				} else if (provider instanceof IWebServiceProvider) {
					monitor.setTaskName(provider.valueOf("@name") //$NON-NLS-1$
							+ " [id:" + provider.valueOf("@id") + "]"); //$NON-NLS-1$ //$NON-NLS-2$
					WebServiceProviderHelper.getDescription(
							(IWebServiceProvider) provider, locator);
				}
				monitor.worked(1);
			}
		} catch (final UnavailableResourcesException e) {
			// For resources a.xsd and b.wsdl, the message is the header, then "- a.xsd" and "-
			// b.wsdl" on separate lines, then the Error Log hint.
			final StringBuilder sb = new StringBuilder();
			sb.append("Unable to read the following resources:\n\n- "); //$NON-NLS-1$
			sb.append(Joiner.on("\n- ").join(e.getResources())); //$NON-NLS-1$
			sb.append("\n\nSee the Error Log view for more details about invalid resources."); //$NON-NLS-1$
			// The job runs off the UI thread, so the dialog is queued on the display thread with
			// asyncExec.
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					MessageDialog.openError(Workbenches.getActiveShell(),
							"Unable to refresh XML definitions cache",
							sb.toString());
				}
			});
			return Statuses.getErrorStatus(null,
					"Unable to refresh XML definitions cache",
					XsdUIPlugin.getDefault().getBundle());
		} catch (final Throwable e) { // NOSONAR
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					ExceptionDialog.openException(Workbenches.getActiveShell(),
							"XML Definitions Cache Error",
							"Unable to refresh XML definitions cache", e);
				}
			});
			Logs.logError(e, "Unable to refresh XML definitions cache", XsdUIPlugin.getDefault()
					.getBundle());
			return Statuses.getErrorStatus(null,
					"Unable to refresh XML definitions cache",
					XsdUIPlugin.getDefault().getBundle());
		} finally {
			// The refresh flag is cleared on every exit after a locator was obtained, so the
			// shared cache is not left in refresh mode.
			if (locator != null) {
				locator.setRefresh(false);
			}
			monitor.done();
		}
		return Status.OK_STATUS;
	}

	/**
	 * Returns null when the root element has no workspace file. A CoreException from the locator
	 * factory reaches run's catch-all handler.
	 */
	private WorkspaceCachedResourceLocator getResourceLocator(
			final IMFRootElement rootElement) throws CoreException {
		final IFile file = MFPlugin.getDefault().getFile(rootElement);
		if (file != null) {
			return (WorkspaceCachedResourceLocator) WorkspaceCachedResourceLocator.create(rootElement,
					file.getProject());
		}
		return null;
	}

}
