package com.cyderex.commons.mf.ui.editors;

import org.eclipse.gef.commands.CommandStack;

import com.cyderex.commons.mf.ui.actions.ClipboardManager;

/** What a multi-editor's model adds to the clipboard and to the diagram filters (created by {@link MFMultiEditor#createMFMultiEditorClipboardHelper()}). */
public class MFMultiEditorClipboardHelper {

	public ClipboardManager createClipboardManager(CommandStack commandStack, MFMultiEditor multiEditor) {
		return new ClipboardManager(commandStack, multiEditor.getModelId(), new String[] { ClipboardManager.DEFAULT_DATA_ID });
	}

	/** The keys of the diagram transparency filters the editor offers. */
	public String[] getAlphaFigureManagerKeys() {
		return new String[0];
	}

	/** The initial value of a filter (0: nothing faded). */
	public int getDefaultFilterValue(String key) {
		return 0;
	}
}
