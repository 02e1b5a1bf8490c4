/*
 * After a confirmation prompt, overwrites the message of each entry selected in the table. The new
 * message is the entry's default message, following a reference prefix to another entry of the
 * same locale, or else the entry's key. The viewer is then refreshed.
 */
package com.cyderex.ide.ui.i18n.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.i18n.model.BundleEntryInfo;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;

/**
 * Copy the key name into the message using Default Values.
 * 
 */
public class CopyKeysIntoMessagesAction extends Action {

	private TableViewer viewer;

	public CopyKeysIntoMessagesAction(TableViewer viewer) {
		super("Set Default Messages", WebMLImages.USE_KEY.getDescriptor());
		this.viewer = viewer;
	}

	@Override
	public void run() {
		boolean execute = MessageDialog.openQuestion(Workbenches.getActiveShell(), "Confirm",
				"Each selected message will be replaced by its predefined message (if defined) or its key. Continue?");
		if(execute) {
			List<?> tableElems = getTableSelectedElements();
			for(Iterator<?> i = tableElems.iterator(); i.hasNext(); ) {
				BundleEntryInfo entry = (BundleEntryInfo)i.next();
				String message = entry.getDefaultMessage();
				// Example: a default of "$$ENTRY_REF$$title" is cut to "title" and looked up in
				// the entry's locale. If found, that entry's message is used, or its default when
				// the message is empty. If not found, "title" itself stays as the message.
				if(message != null && message.startsWith("$$ENTRY_REF$$")) {
					message = message.substring("$$ENTRY_REF$$".length());
					BundleEntryInfo refEntryInfo = entry.getLocaleInfo().getBundleEntryInfo(message);
					if(refEntryInfo != null) {
						message = StringUtils.defaultIfEmpty(refEntryInfo.getMessage(), refEntryInfo.getDefaultMessage());
					}
				}
				// A null or empty result falls back to the entry's key.
				entry.setMessage(StringUtils.defaultIfEmpty(message, entry.getKey()));
			}
			viewer.refresh();
		}
	}
	
	private List<?> getTableSelectedElements() {
		ISelection sel = viewer.getSelection();
		if (sel instanceof IStructuredSelection) {
			return ((IStructuredSelection)sel).toList();
		}
		return Collections.emptyList();
	}

}
