/*
 * Lets the user edit the whole list of custom bundle keys in a list dialog that adds entries
 * through an input dialog. On OK, the dialog's result replaces the custom keys on the I18N model
 * and the message table is refreshed. The key list must be supplied through setCurrentKeys before
 * run.
 */
package com.cyderex.ide.ui.i18n.actions;

import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.ui.dialogs.DynamicListSelectionDialog;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.i18n.dialogs.LocaleMessageComposite;
import com.cyderex.ide.ui.i18n.model.I18NInfo;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.Collections;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IInputValidator;

public final class DefineCustomKeysAction extends Action {
	private List<String> currentKeys;
	private I18NInfo i18n;
	private LocaleMessageComposite msgComp;

	public DefineCustomKeysAction(I18NInfo i18n, LocaleMessageComposite msgComp) {
		super("Edit Custom Keys...");
		setImageDescriptor(WebMLImages.ADD_CUSTOM_BUNDLE_KEY.getDescriptor());
		setEnabled(true);
		this.i18n = i18n;
		this.msgComp = msgComp;
	}

	public void setCurrentKeys(List<String> currentKeys) {
		this.currentKeys = currentKeys;
	}
	
	public void run() {
		// Sorts the supplied list itself, case-insensitively, so the caller's list is reordered
		// too.
		Collections.sort(currentKeys, String.CASE_INSENSITIVE_ORDER);
		final DynamicListSelectionDialog selDialog = new DynamicListSelectionDialog(Workbenches.getActiveShell(), 
				(List<Object>)(List)currentKeys, 
				false, false);
		selDialog.setInputDialogTitle("New Key");
		selDialog.setInputDialogMessage("Define a new key:");
		
		selDialog.setLabelProvider(WebMLElementLabelProvider.INSTANCE);
		selDialog.setTitle("Define Custom Keys");
		selDialog.setDescription("Define Custom Keys:");
		selDialog.setValidator(new IInputValidator() {
			
			@SuppressWarnings("rawtypes")
			public String isValid(String newText) {
				// Rejects null, empty or whitespace-only input.
				if(newText == null || newText.trim().equals("")) {
					return "Key cannot be empty";
				}
				// Duplicates are checked against the dialog's preview of the list with exact,
				// case-sensitive matching, so "Key" is accepted when "key" exists.
				List previewResult = (List)selDialog.getPreviewResult();
				if(previewResult.contains(newText)) {
					return "Already defined";
				}
				return null;
			}
		});
		if(selDialog.open() == Dialog.OK) {
			List<String> newKeys = Lists.newArrayList();
			for (Object obj: selDialog.getResult()) {
				newKeys.add((String)obj);
			}
			i18n.setCustomBundleKeys(newKeys);
			msgComp.refreshTable();
			
		}
	}
}
