package com.cyderex.cloud;

/** Follows the upload of an application to a controller. */
public interface UploadMonitor {

	void beginTask(String title, int totalWork);

	void setTaskName(String message);

	void worked(int units);

	void done();

	void logInfo(String message);

	void logVerbose(String message);

	void logError(String message, Throwable e);
}
