package com.cyderex.project.build;

import java.util.Map;

/** Runs or installs a built package on this machine (e.g. a Windows app), with launch parameters. */
public interface ILocalRunnable {

	void run(Map<String, String> parameters) throws Exception;
}
