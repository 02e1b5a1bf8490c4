/*
 * Adds one custom bundle key through a dialog. The dialog is seeded with the current locale's
 * keys. The new key is appended to a copy of that list and stored on the I18N model, an optional
 * message is set on the current locale, and then the message table is refreshed and scrolled to
 * the key.
 */
package com.cyderex.ide.ui.i18n.actions;

import com.google.common.collect.Lists;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.i18n.dialogs.EditCustomKeyDialog;
import com.cyderex.ide.ui.i18n.dialogs.LocaleMessageComposite;
import com.cyderex.ide.ui.i18n.model.I18NInfo;
import com.cyderex.ide.ui.i18n.model.LocaleInfo;

import java.util.List;

import org.eclipse.jface.action.Action;

public class AddCustomKeyAction extends Action {
	private List<String> currentKeys;
	private I18NInfo i18n;
	private LocaleInfo currentLocale;
	private LocaleMessageComposite msgComp;

	public AddCustomKeyAction(I18NInfo i18n, LocaleMessageComposite msgComp) {
		super("Add Custom Key...");
		setImageDescriptor(WebMLImages.ADD_CUSTOM_BUNDLE_KEY.getDescriptor());
		setEnabled(true);
		this.i18n = i18n;
		this.msgComp = msgComp;
	}

	/**
	 * Must be called before run, which reads both the locale and its key list.
	 */
	public void setCurrentLocale(LocaleInfo currentLocale) {
		this.currentLocale = currentLocale;
		this.currentKeys = currentLocale.getCustomBundleKeys();
	}
	
	public void run() {
		EditCustomKeyDialog dialog = new EditCustomKeyDialog(msgComp.getShell(), currentKeys, true, "", "");
		if(dialog.open() == EditCustomKeyDialog.OK) {
			String key = dialog.getKey();
			String value = dialog.getValue();
			// Works on a copy so the locale's own list is not changed in place. An empty value
			// leaves the new key without a message.
			List<String> newKeys = Lists.newArrayList(currentKeys);
			newKeys.add(key);
			i18n.setCustomBundleKeys(newKeys);
			if(!"".equals(value)) {
				currentLocale.setCustomBundleEntryMessage(key, value);
			}
			msgComp.refreshTable();
			msgComp.revealBundle(key);
		}
	}
}
