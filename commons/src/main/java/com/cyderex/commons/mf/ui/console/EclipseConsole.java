package com.cyderex.commons.mf.ui.console;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;
import org.eclipse.ui.console.TextConsolePage;
import org.eclipse.ui.part.IPageBookViewPage;

/**
 * A message console of the Console view: messages by priority (each in its color, with an
 * optional time stamp), sessions (a session starts on a cleared console) and tool-bar actions.
 */
public class EclipseConsole {

	public enum Priority {
		DEBUG(SWT.COLOR_DARK_GRAY), INFO(SWT.COLOR_BLACK), WARN(SWT.COLOR_DARK_YELLOW), ERROR(SWT.COLOR_RED);

		private final int color;

		private Priority(int color) {
			this.color = color;
		}
	}

	/** An action of the console's tool bar (terminate, cancel...). */
	public interface ActionHandler {

		String getActionName();

		void execute(EclipseConsole console, Action action) throws Exception;
	}

	private final String name;

	private final ImageDescriptor image;

	private final String timePattern;

	private final List<ActionHandler> handlers;

	private MessageConsole console;

	private boolean autoFocus = true;

	EclipseConsole(String name, ImageDescriptor image, String timePattern, List<ActionHandler> handlers) {
		this.name = name;
		this.image = image;
		this.timePattern = timePattern;
		this.handlers = new ArrayList<ActionHandler>(handlers);
	}

	public String getName() {
		return name;
	}

	/** The console of the Console view, created and registered on first use. */
	public synchronized MessageConsole getConsole() {
		if (console == null) {
			console = new MessageConsole(name, image) {
				@Override
				public IPageBookViewPage createPage(IConsoleView view) {
					return new TextConsolePage(this, view) {
						@Override
						protected void configureToolBar(IToolBarManager manager) {
							super.configureToolBar(manager);
							for (final ActionHandler handler : handlers) {
								manager.add(new Action(handler.getActionName()) {
									@Override
									public void run() {
										try {
											handler.execute(EclipseConsole.this, this);
										} catch (Exception e) {
											printMessage(String.valueOf(e.getMessage()), Priority.ERROR);
										}
									}
								});
							}
						}
					};
				}
			};
			ConsolePlugin.getDefault().getConsoleManager().addConsoles(new IConsole[] { console });
		}
		return console;
	}

	/** A new stream of the priority's color; the caller closes it. */
	public MessageConsoleStream getStream(final Priority priority) {
		final MessageConsoleStream stream = getConsole().newMessageStream();
		final Display display = Display.getDefault();
		display.syncExec(new Runnable() {
			public void run() {
				Color color = display.getSystemColor(priority.color);
				stream.setColor(color);
			}
		});
		return stream;
	}

	public void printMessage(String message, Priority priority) {
		MessageConsoleStream stream = getStream(priority);
		try {
			String prefix = timePattern == null ? "" : new SimpleDateFormat(timePattern).format(new Date()) + " ";
			stream.println(prefix + message);
		} finally {
			closeQuietly(stream);
		}
	}

	/** Whether beginSession brings the console to the front. */
	public EclipseConsole setAutoFocus(boolean autoFocus) {
		this.autoFocus = autoFocus;
		return this;
	}

	/** Clears the console and, with auto focus, shows it. */
	public EclipseConsole beginSession() {
		MessageConsole messageConsole = getConsole();
		messageConsole.clearConsole();
		if (autoFocus) {
			ConsolePlugin.getDefault().getConsoleManager().showConsoleView(messageConsole);
		}
		return this;
	}

	/** Removes the console from the Console view. */
	public synchronized void destroy() {
		if (console != null) {
			IConsoleManager manager = ConsolePlugin.getDefault().getConsoleManager();
			manager.removeConsoles(new IConsole[] { console });
			console = null;
		}
	}

	public static void closeQuietly(MessageConsoleStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
	}
}
