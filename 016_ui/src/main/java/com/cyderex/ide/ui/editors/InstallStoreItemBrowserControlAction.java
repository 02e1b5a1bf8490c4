/*
 * Browser-control action "InstallStoreItem" that starts installing a store item from request
 * parameters. execute reads the item id, the item name and a resource path, then starts a new
 * thread that posts the work to the SWT display's event queue. It returns at once, so
 * StoreViewers.openAndInstall runs later on the UI thread, after the browser already has its
 * reply.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.mf.ui.MFUIDebug;
import com.cyderex.commons.mf.ui.browsercontrol.BrowserControlActionResultHelper;
import com.cyderex.ide.store.ui.viewers.StoreViewers;
import com.cyderex.ide.ui.WRUIPlugin;

import java.util.Map;

public final class InstallStoreItemBrowserControlAction extends
		BrowserControlActionResultHelper.AbstractBrowserControlAction {

	public static final String ID = "InstallStoreItem";

	public static final BrowserControlActionResultHelper.IBrowserControlAction INSTANCE = new InstallStoreItemBrowserControlAction();

	private InstallStoreItemBrowserControlAction() {
		super(ID);
	}

	@Override
	public BrowserControlActionResultHelper.IBrowserControlActionResult execute(
			final Map<String, String> parameters) {
		// Keys that are absent yield null, which is passed on unchanged.
		final String itemId = parameters.get("itemId");
		final String itemName = parameters.get("itemName");
		final String resourcePathToOpen = parameters.get("resourcePathToOpen");
		try {
			MFUIDebug.BROWSER_INTEGRATION.debug("Install add-on by id %s or name %s",
					itemId, itemName);
			// The thread only queues a runnable with asyncExec, so execute never waits for the
			// installation.
			new Thread(new Runnable() {
				public void run() {
					try {
						Displays.getDisplay().asyncExec(new Runnable() {
							public void run() {
								try {
									MFUIDebug.BROWSER_INTEGRATION.debug("%s open and install item with id %s xor name %s",
											InstallStoreItemBrowserControlAction.class, itemId, itemName);
									// A non-empty item name turns on silent mode; a null or empty
									// name turns it off.
									boolean silentMode = !Strings.isNullOrEmpty(itemName);
									StoreViewers.openAndInstall(itemId,
											itemName, resourcePathToOpen,
											silentMode);
								} catch (Throwable exception) {
									// Failures during installation go to the debug channel and the
									// error log; the browser is not told.
									MFUIDebug.BROWSER_INTEGRATION.debug(Throwables
											.getStackTraceAsString(exception));
									Logs.logError(exception,
											exception.getLocalizedMessage(),
											WRUIPlugin.getDefault().getBundle());
								}
							}
						});
					} catch (Throwable exception) {
						Logs.logError(exception, exception.getLocalizedMessage(),
								WRUIPlugin.getDefault().getBundle());
					}
				}
			}).start();
		} catch (Throwable e) {
			// Only a failure while starting the thread produces an error reply.
			return BrowserControlActionResultHelper.getBrowserControlActionResult(
					"Cannot install required add-on", false);
		}
		// Success here means the work was queued, not that the installation finished.
		return BrowserControlActionResultHelper.getBrowserControlActionResult("Add-on installing started", true);
	}

}
