/*
 * Waits for a deployed cloud application to answer HTTP at its public URL, then opens that URL in
 * the workbench's external browser. Canceling interrupts the job thread, which ends the wait early
 * and skips opening the browser. A blank URL does nothing. Polling and browser errors are
 * swallowed, and the job still reports OK.
 */
package com.cyderex.ide.deploy.core.jobs;

import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.base.http.HttpResponse;
import com.cyderex.commons.base.http.HttpSender;
import com.cyderex.commons.eclipse.core.net.Proxies;

import java.net.URI;
import java.net.URL;

import org.apache.commons.httpclient.HttpClient;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;

public class OpenCloudApplicationInBrowserJob extends Job {

	private final String publicUrl;
	
	public OpenCloudApplicationInBrowserJob(String name, String publicUrl) {
		super(name);
		this.publicUrl = publicUrl;
	}

	@Override
	protected void canceling() {
		// The interrupt wakes the Thread.sleep calls in waitForServerStartup, so cancellation
		// takes effect mid-wait.
		Thread thread = getThread();
		if (thread != null) {
			thread.interrupt();
		}
	}

	protected IStatus run(IProgressMonitor monitor) {
		if(synchExec(monitor)) {
			return Status.OK_STATUS;
		}
		return null;
    }
	
	private boolean synchExec(IProgressMonitor monitor) {
		if(!Strings2.isBlank(publicUrl)) {
			waitForServerStartup();
			// The interrupt flag is restored by waitForServerStartup, so a cancel that happens
			// during polling is seen here.
			if (monitor.isCanceled() || Thread.currentThread().isInterrupted()) {
				return true;
			}
			try {
                monitor.setTaskName("Opening Browser ["+publicUrl+"]");
				IWorkbenchBrowserSupport support = PlatformUI.getWorkbench()
						.getBrowserSupport();
				IWebBrowser browser = support.getExternalBrowser();
				browser.openURL(new URL(publicUrl));
			} catch (Throwable e) {
				//Ignore we can't show
			}
		}
		return true;
	}
	
	private void waitForServerStartup() {

		// Polls at most 20 times, each after a 500 ms pause with 1 s connect and read timeouts, so
		// an unreachable server takes roughly 20 × 2.5 s = 50 s. After the last attempt it returns
		// without error and the browser still opens.
		for (int i = 0; i < 20; i++) {
			try {
				Thread.sleep(500);
				URI uri = new URI(publicUrl);
				// A new client is built for each attempt, with proxy settings chosen for this URI.
				HttpClient client = new HttpClient();
				Proxies.configureProxy(client,
						uri);
				client.getHttpConnectionManager()
						.getParams().setConnectionTimeout(1000);
				client.getHttpConnectionManager()
						.getParams().setSoTimeout(1000);

				HttpSender.Builder builder = new HttpSender.Builder(
						HttpSender.MethodType.GET).client(client).uri(publicUrl);
				HttpSender sender = builder.build();
				HttpResponse httpResponse = sender.send();
				int statusCode = httpResponse.getStatusCode();
				// Statuses 200–399 count as started. For example, 302 is accepted and 503 is
				// retried.
				if (statusCode < 200 || statusCode >= 400) {
					continue;
				}
				// Waits one more second after the first good response before returning.
				Thread.sleep(1000);
				break;
			} catch (InterruptedException e) {
				// Restores the interrupt flag that the sleep cleared, so synchExec returns without
				// opening the browser.
				Thread.currentThread().interrupt();
				return;
			} catch (Throwable t) {
				// Ignore
			}
		}
	}
}
