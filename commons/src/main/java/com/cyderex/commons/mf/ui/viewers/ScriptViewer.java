package com.cyderex.commons.mf.ui.viewers;

/**
 * The script viewer of the forms; lineNumbers asks for a line number ruler (shown by the
 * source viewer when the platform supports it).
 */
public class ScriptViewer extends AbstractScriptViewer {

	private final boolean lineNumbers;

	public ScriptViewer(boolean editable) {
		this(editable, false);
	}

	public ScriptViewer(boolean editable, boolean lineNumbers) {
		super(editable);
		this.lineNumbers = lineNumbers;
	}

	public boolean hasLineNumbers() {
		return lineNumbers;
	}
}
