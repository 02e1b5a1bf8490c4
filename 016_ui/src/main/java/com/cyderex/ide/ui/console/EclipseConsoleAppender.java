/*
 * Routes log4j events to an Eclipse message console, taking the default console builder's output
 * stream that matches the event's level. Each append opens that stream, wraps it in a fresh writer
 * handed to the inherited writer machinery, formats the event through the superclass and then
 * closes the stream.
 */
package com.cyderex.ide.ui.console;

import com.cyderex.commons.mf.ui.console.EclipseConsole;
import com.cyderex.commons.mf.ui.console.EclipseConsoleBuilder;

import java.io.OutputStreamWriter;
import java.io.Writer;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.spi.LoggingEvent;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

public class EclipseConsoleAppender extends ConsoleAppender {

	private Writer currentWriter = null;

	/**
	 * SimpleLayout prints the level, a dash and the message, e.g. "WARN - disk low".
	 */
	public EclipseConsoleAppender() {
		setLayout(new SimpleLayout());
		setName("CydeRexConsoleAppender");
	}

	/**
	 * @return the console of the default console builder
	 */
	public MessageConsole getConsole() {
		return EclipseConsoleBuilder.DEFAULT_INSTANCE.getConsole();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.log4j.WriterAppender#append(org.apache.log4j.spi.LoggingEvent)
	 */
	@Override
	public void append(LoggingEvent event) {
		MessageConsoleStream stream = null;
		try {
			// Levels are compared by identity; FATAL shares the ERROR stream, so both appear with
			// error priority.
			if (event.getLevel() == Level.DEBUG) {
				stream = EclipseConsoleBuilder.DEFAULT_INSTANCE.getStream(
						EclipseConsole.Priority.DEBUG);
			} else if (event.getLevel() == Level.INFO) {
				stream = EclipseConsoleBuilder.DEFAULT_INSTANCE.getStream(
						EclipseConsole.Priority.INFO);
			} else if (event.getLevel() == Level.WARN) {
				stream = EclipseConsoleBuilder.DEFAULT_INSTANCE.getStream(
						EclipseConsole.Priority.WARN);
			} else if (event.getLevel() == Level.ERROR) {
				stream = EclipseConsoleBuilder.DEFAULT_INSTANCE.getStream(
						EclipseConsole.Priority.ERROR);
			} else if (event.getLevel() == Level.FATAL) {
				stream = EclipseConsoleBuilder.DEFAULT_INSTANCE.getStream(
						EclipseConsole.Priority.ERROR);
			} else {
				// TRACE and any other level share the DEBUG priority stream.
				stream = EclipseConsoleBuilder.DEFAULT_INSTANCE.getStream(
						EclipseConsole.Priority.DEBUG);
			}

			// Pushes out text still buffered from the previous event before the field points at a
			// new writer; a failed flush is swallowed.
			if (currentWriter != null) {
				try {
					currentWriter.flush();
				} catch (Throwable t) {
				}
			}
			currentWriter = new OutputStreamWriter(stream);
			this.setWriter(currentWriter);

			super.append(event);
		} finally {
			// Runs even when formatting throws, so each event's stream is closed after its append.
			EclipseConsole.closeQuietly(stream);
		}
	}
}
