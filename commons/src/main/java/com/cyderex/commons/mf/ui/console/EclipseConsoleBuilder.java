package com.cyderex.commons.mf.ui.console;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;

/** Builds the consoles of the IDE; DEFAULT_INSTANCE is the console of the system output. */
public final class EclipseConsoleBuilder {

	public static final EclipseConsole DEFAULT_INSTANCE = newConsole("System Output").logTime("HH:mm:ss,SSS").build();

	private final String name;

	private ImageDescriptor image;

	private String timePattern;

	private final List<EclipseConsole.ActionHandler> handlers = new ArrayList<EclipseConsole.ActionHandler>();

	private EclipseConsoleBuilder(String name) {
		this.name = name;
	}

	public static EclipseConsoleBuilder newConsole(String name) {
		return new EclipseConsoleBuilder(name);
	}

	public EclipseConsoleBuilder image(ImageDescriptor image) {
		this.image = image;
		return this;
	}

	/** Messages start with the time in this SimpleDateFormat pattern. */
	public EclipseConsoleBuilder logTime(String pattern) {
		this.timePattern = pattern;
		return this;
	}

	/** A tool-bar action that stops what writes to the console. */
	public EclipseConsoleBuilder withTerminate(EclipseConsole.ActionHandler handler) {
		handlers.add(handler);
		return this;
	}

	/** A tool-bar action that cancels (closes) the console. */
	public EclipseConsoleBuilder withCancel(EclipseConsole.ActionHandler handler) {
		handlers.add(handler);
		return this;
	}

	public EclipseConsole build() {
		return new EclipseConsole(name, image, timePattern, handlers);
	}
}
