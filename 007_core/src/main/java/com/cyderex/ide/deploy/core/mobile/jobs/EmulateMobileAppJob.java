/*
 * An Eclipse job that brings up mobile emulation for a project and reports its progress to the
 * mobile build dashboard. It first marks the emulation and server waits as running, then ensures
 * Node.js is available. Next it obtains the Ripple and PhoneGap emulator processes from the
 * registry for the context's output folder, which GenerateMobileAppJob stores on the shared
 * context. If any step throws, it logs the error, marks both waits unavailable and returns
 * CANCEL_STATUS.
 */
package com.cyderex.ide.deploy.core.mobile.jobs;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.deploy.core.DeployContext;
import com.cyderex.ide.deploy.core.DeployCore;
import com.cyderex.ide.deploy.core.mobile.dashboard.MobileBuildDashboard;
import com.cyderex.ide.deploy.core.mobile.emulation.EmulatorProcess;
import com.cyderex.ide.deploy.core.mobile.emulation.MobileEmulatorRegistry;
import com.cyderex.ide.deploy.core.mobile.emulation.Nodejs;

import java.io.File;
import java.net.InetAddress;
import java.net.URL;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class EmulateMobileAppJob extends Job {

	/**
	 * Captured at construction and used as the dashboard key for every report this job makes.
	 */
	private final String projectName;

	private final DeployContext context;

	public EmulateMobileAppJob(DeployContext context) {
		super("Emulate Mobile Application");
		this.projectName = context.getProject().getName();
		this.context = context;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		try {
			// Progress totals 100 units, but only 20 are reported explicitly: 10 after Node.js is
			// ready and 10 after emulation.
			monitor.beginTask("", 100);

			// Both waits are marked running before any work starts, so the dashboard shows them
			// pending while Node.js is checked.
			DeployCore
					.getDefault()
					.getMobileBuildDashboard()
					.reportEmulationWait(projectName,
							MobileBuildDashboard.WaitState.RUNNING);
			DeployCore
					.getDefault()
					.getMobileBuildDashboard()
					.reportServerWait(projectName,
							MobileBuildDashboard.WaitState.RUNNING);

			monitor.subTask("Starting Emulator...");

			Nodejs.ensureAvailability(context, monitor);
			monitor.worked(10);

			emulateApplication(Nodejs.getDirectory(), context.getOutputFolder());
			monitor.worked(10);

			// Reached only when every earlier step succeeded.
			DeployCore.getDefault().notifyDeployDone(context);

			return Status.OK_STATUS;
		} catch (Throwable e) {
			Logs.logError(e, "Unable to emulate mobile application",
					DeployCore.getDefault().getBundle());
			// The waits marked running above end, so the dashboard stops showing them as running.
			DeployCore
					.getDefault()
					.getMobileBuildDashboard()
					.reportEmulationWait(projectName,
							MobileBuildDashboard.WaitState.UNAVAILABLE);
			DeployCore
					.getDefault()
					.getMobileBuildDashboard()
					.reportServerWait(projectName,
							MobileBuildDashboard.WaitState.UNAVAILABLE);

			// A failure ends the job as cancelled rather than as an error status.
			return Status.CANCEL_STATUS;
		}
	}

	private void emulateApplication(File nodejsDir, File outputDir)
			throws Throwable {
		// Uses the address chosen by Network, so the URLs carry a non-loopback IPv4 address when
		// one exists instead of localhost.
		InetAddress address = Network.getLocalHost();

		EmulatorProcess rippleEmulator = MobileEmulatorRegistry
				.locateRippleEmulator(outputDir, nodejsDir, context);
		URL rippleUrl = new URL("http://" + address.getHostAddress() + ":"
				+ rippleEmulator.getPort() + "/?enableripple=cordova-3.0.0");
		DeployCore
				.getDefault()
				.getMobileBuildDashboard()
				.reportEmulationReady(projectName, rippleUrl);

		// Ripple is reported ready before the PhoneGap server is obtained; if obtaining that
		// server throws, the catch block marks emulation unavailable again.
		EmulatorProcess phoneGapProcess = MobileEmulatorRegistry
				.locatePhoneGapEmulator(outputDir, nodejsDir, context);
		DeployCore
				.getDefault()
				.getMobileBuildDashboard()
				.reportServerReady(projectName, address,
						phoneGapProcess.getPort());
	}
}
