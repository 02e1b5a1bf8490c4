/*
 * Base for text-area property items with a move-to-file step. moveToFileLinkRun writes the current
 * text to a workspace file chosen in a dialog and, when a file attribute name is given, records a
 * command that links the element to that file. Element labels come from the shared WebML label
 * provider.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.commands.MoveToFilePropertyCommand;
import com.cyderex.commons.mf.ui.properties.AbstractTextAreaPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.mf.ui.viewers.AbstractMFElementLabelProvider;
import com.cyderex.ide.ui.dialogs.WorkspaceFileSelectionDialog;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;

public abstract class TextAreaPropertyItem extends
		AbstractTextAreaPropertyItem {

	public TextAreaPropertyItem(final String labelText, final String elemName,
			final String contentType, final boolean canMoveToFile, final int externalEditorsCount) {
		super(labelText, elemName, contentType, canMoveToFile, externalEditorsCount);
	}

	protected final void moveToFileLinkRun(final MFPropertySection propSection,
			final String fileAttrName, final String fileExtension) {
		final IMFElement model = propSection.getSingleModel();
		// The text is captured before the dialog opens, so the file receives what the field showed
		// when the link was activated.
		final String currentText = retrieveCurrentText();
		WorkspaceFileSelectionDialog.DialogResult path_file = WorkspaceFileSelectionDialog.chooseFile(
				elem, fileAttrName, fileExtension, Workbenches.getActiveShell(),
				"Select a file for '" + WebMLElementLabelProvider.INSTANCE.getText(model) + "':",
				getMoveToFileLinkToolTip());
		// A cancelled dialog, or a result without a path or without a file, ends the method with
		// nothing written.
		final IPath path = path_file != null ? path_file.path : null;
		if (path == null) {
			return;
		}
		final IFile wsFile = path_file != null ? path_file.file : null;
		if (wsFile == null) {
			return;
		}
		try {
			// The current text is turned into bytes by MFPlugin.getContents and streamed into the
			// file.
			InputStream inputStream = new ByteArrayInputStream(MFPlugin.getContents(currentText));
			// An existing file is overwritten with force and local history enabled; a missing file
			// is created with force.
			if(wsFile.exists()) {
				wsFile.setContents(inputStream, true, true, null);
			} else {
				wsFile.create(inputStream, true, null);
			}
			// With a blank attribute name the file is still written, but the model is left
			// unchanged.
			if (!StringUtils.isBlank(fileAttrName)) {
				// The property id is empty because the MoveToFilePropertyCommand carries the
				// change, labelled "Change <label>" for undo.
				propSection.valueChanged("",
						new MoveToFilePropertyCommand(
								elem, elemName, fileAttrName, path,
								getTextNodePublicType()),
								"Change " + getLabelText());
			}
		} catch (final Throwable exc) {
			// Any failure while writing or recording the change is logged with the file's full
			// path.
			Logs.logError(exc, "Unable to write the file: " + (wsFile != null ? wsFile.getFullPath() : "?"), MFUIPlugin.getDefault().
					getBundle());
		}
	}

	@Override
	protected AbstractMFElementLabelProvider getMFElementLabelProvider() {
		return WebMLElementLabelProvider.INSTANCE;
	}
}
