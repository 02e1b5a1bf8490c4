package com.cyderex.ide.ui.viewers;

import java.io.File;

import org.eclipse.jface.text.IFindReplaceTarget;
import org.eclipse.swt.widgets.Composite;

/**
 * One way the runtime log view shows the log file (a card of the view): it makes its controls,
 * reads the file, and follows the project edited in the active editor.
 */
public interface IWRLogViewer {

	String getId();

	Composite createPartControl(Composite parent);

	/**
	 * Shows the file (null: nothing); reloadingSameLogFile when it is the file already shown,
	 * automatic when the view reloads it by itself as the file grows.
	 */
	void readLogFile(File file, boolean reloadingSameLogFile, boolean automatic);

	/** The project of the view changed. */
	void notifyWebProjectChanged();

	IFindReplaceTarget getFindReplaceTarget();

	void setFocus();

	void dispose();

	boolean isDisposed();

	/** Throws when the viewer is disposed. */
	void checkNotDisposed();
}
