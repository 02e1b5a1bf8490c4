/*
 * Reacts to a container shutdown disconnect by relaunching the debug session for the target's
 * model file. perform returns the reason only for that case and hands the model file and
 * application name to manageContainerShutdown. That method checks the file on the UI thread, then
 * runs the retry loop on a new thread: it launches, waits, and checks whether debugging is running
 * again. During the retries the save-dirty-editors launch preference is set to "never" and it is
 * restored afterwards. A per-file reconnecting flag in WebDebugCore keeps a second shutdown for
 * the same file from starting a parallel loop.
 */
package com.cyderex.ide.debug.ui.adapters;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.debug.profile.DisconnectReason;
import com.cyderex.debug.protocol.DisconnectMessage;
import com.cyderex.ide.debug.core.IWebDebugDisconnectListener;
import com.cyderex.ide.debug.core.WebDebugCore;
import com.cyderex.ide.debug.core.model.WebDebugTarget;
import com.cyderex.ide.debug.ui.launcher.WebDebugLaunchShortcut;

import org.eclipse.core.resources.IFile;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Shell;

/**
 * Tries to relaunch the debug session when the debugged container shuts
 * down.
 */
final class WebDebugUIDisconnectListener
implements
	IWebDebugDisconnectListener {

	/**
	 * Key of the platform debug UI preference that is overridden while relaunching.
	 */
	private static final String PREF_SAVE_DIRTY_EDITORS_BEFORE_LAUNCH = "org.eclipse.debug.ui.save_dirty_editors_before_launch";

	/**
	 * Milliseconds to wait after each launch before checking whether debugging has resumed; with
	 * ten attempts the loop takes about 30 seconds at most.
	 */
	private static final int SINGLE_ATTEMPT_TIME_OUT = 3000;

	private static final int ATTEMPTS = 10;

	/**
	 * Relaunches the debug of the given model file in a background thread,
	 * retrying a fixed number of times, with dirty editors saving disabled
	 * while reconnecting.
	 * 
	 * @param modelFile
	 * @param applicationName
	 */
	private static final void manageContainerShutdown(
		final IFile modelFile, final String applicationName) {
		// The body runs on the UI thread because it needs the active shell and may open a dialog.
		Displays.getDisplay().asyncExec(new Runnable() {

			public void run() {
				try {
					final Shell shell = Workbenches.getActiveShell();
					Preconditions.checkNotNull(shell);
					// A missing, inaccessible or location-less file ends the attempt with a
					// warning, before any thread is started.
					if (modelFile == null || !modelFile.isAccessible()
						|| modelFile.getLocation() == null) {
						MessageDialog.openWarning(shell, "Warning", "Cannot to reconnect because the file is not accessible");
						return;
					}
					final String modelFileLocationPath = modelFile
						.getLocation().toString();
					final IPreferenceStore preferenceStore = DebugUITools
						.getPreferenceStore();
					// The retries run on their own thread so the sleeps do not freeze the UI.
					new Thread(new Runnable() {

						public void run() {
							// Stays null if reading the preference fails, and then the finally
							// block does not restore it.
							String backupSaveDirtyState = null;
							try {
								backupSaveDirtyState = preferenceStore
									.getString(PREF_SAVE_DIRTY_EDITORS_BEFORE_LAUNCH);
								preferenceStore.setValue(
									PREF_SAVE_DIRTY_EDITORS_BEFORE_LAUNCH,
									"never");
								// If a loop for this file is already running, this one stops. It
								// returns before the inner try, so it does not clear the other
								// loop's flag, but the preference is still restored.
								if (WebDebugCore.getDefault().isReconnecting(
									modelFileLocationPath)) {
									return;
								}
								WebDebugCore.getDefault().setTryToReconnect(
									modelFileLocationPath, true);
								try {
									// Stops at the first attempt after which the file is being
									// debugged again; only when all ten fail does the user get a
									// warning.
									for (int cnt = ATTEMPTS; cnt > 0; cnt--) {
										WebDebugLaunchShortcut
											.launchDebug(modelFile);
										Thread.sleep(SINGLE_ATTEMPT_TIME_OUT);
										if (WebDebugCore
											.isDebugging(modelFileLocationPath)) {
											return;
										}
									}
									// The failure dialog is sent back to the UI thread and uses
									// the shell captured before the thread started.
									Displays.getDisplay().asyncExec(new Runnable() {
										
										public void run() {
											MessageDialog
											.openWarning(
												shell,
												"Warning",
												"Unable to reconnect to debugged application "
													+ applicationName
													+ " after "
													+ ATTEMPTS
													+ " attempts.");
										}
									});
								} finally {
									// The flag is cleared on success, on failure and on
									// interruption, so a later shutdown can start a new loop.
									WebDebugCore.getDefault().setTryToReconnect(
										modelFileLocationPath, false);
								}
							} catch (Throwable exception) {
								Logs.logError(exception, null, null);
							} finally {
								try {
									if (backupSaveDirtyState != null) {
										preferenceStore
											.setValue(
												PREF_SAVE_DIRTY_EDITORS_BEFORE_LAUNCH,
												backupSaveDirtyState);
									}
								} catch (Throwable exception) {
									Logs.logError(exception, null, null);
								}
							}
						}
					}).start();
				} catch (Throwable exception) {
					Logs.logError(exception, null, null);
				}
			}
		});
	}

	/**
	 * @see com.cyderex.ide.debug.core.IWebDebugDisconnectListener#perform(com.cyderex.debug.protocol.DisconnectMessage,
	 *      com.cyderex.ide.debug.core.model.WebDebugTarget)
	 */
	public DisconnectReason perform(DisconnectMessage message,
		WebDebugTarget webDebugTarget) {
		// Null input gives a null result, the same as an unhandled reason.
		if (message == null || webDebugTarget == null) {
			return null;
		}
		IFile modelFile = webDebugTarget.getModelFile();
		DisconnectReason reason = message.getReason();
		// Only a container shutdown is handled and returned; any other reason returns null.
		if (DisconnectReason.CONTAINER_SHUTDOWN == reason) {
			manageContainerShutdown(modelFile, webDebugTarget.getApplicationName());
			return reason;	
		}
		return null;
	}
}
