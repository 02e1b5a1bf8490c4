/*
 * Shows a small tool popup near the bottom right of the parent shell, with its text in an SWT
 * link. Picking the link closes the popup and calls linkActivated, which runs the platform's
 * update command unless a subclass overrides it. Bold and break tags are turned into plain text
 * and line breaks before the link sees them, so only anchor tags stay markup. launchUpdate can
 * also be called on its own and logs problems instead of throwing.
 */
package com.cyderex.commons.startup.commons.dialogs;

import com.cyderex.commons.eclipse.core.runtime.Logs;

import org.eclipse.core.commands.Command;
import org.eclipse.jface.dialogs.PopupDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;

/**
 * A notification in the bottom right corner of the window telling that updates are available.
 * The message may hold {@code <b>}, {@code <br/>} and {@code <a>} tags; a link starts the update.
 */
public class CydeRexUpgradePopup extends PopupDialog {

	/** The platform's "Check for Updates" command. */
	private static final String UPDATE_COMMAND_ID = "org.eclipse.equinox.p2.ui.sdk.update";

	private final String message;

	public CydeRexUpgradePopup(Shell parent, String title, String message) {
		// The five false flags turn off taking focus, persisting size and location, and the dialog
		// menu and its actions; no info text is given.
		super(parent, SWT.TOOL | SWT.ON_TOP, false, false, false, false, false, title, null);
		this.message = message;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		Link link = new Link(composite, SWT.WRAP);
		// Both patterns ignore case; for example "New <b>version</b>.<br/>Click <a>here</a>"
		// becomes "New version." and "Click <a>here</a>" on two lines.
		link.setText(message.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("(?i)</?b>", ""));
		GridData data = new GridData(GridData.FILL_BOTH);
		data.widthHint = 300;
		link.setLayoutData(data);
		link.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				close();
				linkActivated();
			}
		});
		return composite;
	}

	/** Starts the update. */
	protected void linkActivated() {
		launchUpdate();
	}

	@Override
	protected Point getDefaultLocation(Point initialSize) {
		Shell parent = getParentShell();
		// Without a parent, the primary monitor's client area is used, and the popup sits 10
		// pixels in from the right and bottom edges. For example, a 1000x800 area at 0,0 and a
		// 300x100 popup give the location 690,690.
		Rectangle area = parent != null ? parent.getBounds() : getShell().getDisplay().getPrimaryMonitor().getClientArea();
		return new Point(area.x + area.width - initialSize.x - 10, area.y + area.height - initialSize.y - 10);
	}

	/** Runs the platform's "Check for Updates"; logs when it is not installed. */
	public static void launchUpdate() {
		try {
			ICommandService commandService = PlatformUI.getWorkbench().getService(ICommandService.class);
			Command command = commandService.getCommand(UPDATE_COMMAND_ID);
			if (!command.isDefined()) {
				Logs.logWarning("The update command " + UPDATE_COMMAND_ID + " is not installed");
				return;
			}
			IHandlerService handlerService = PlatformUI.getWorkbench().getService(IHandlerService.class);
			handlerService.executeCommand(UPDATE_COMMAND_ID, (Event) null);
		} catch (Exception e) {
			Logs.logError(e, "Could not start the update", null);
		}
	}
}
