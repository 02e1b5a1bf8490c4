/*
 * Holds an application server's controllers as an unmodifiable view, so callers cannot change the
 * list through getControllers.
 */
package com.cyderex.cloud;

import java.util.Collections;
import java.util.List;

/** Where a cloud application runs: its controllers. */
public class ApplicationServer {

	private final List<Controller> controllers;

	public ApplicationServer(List<Controller> controllers) {
		this.controllers = Collections.unmodifiableList(controllers);
	}

	public List<Controller> getControllers() {
		return controllers;
	}
}
