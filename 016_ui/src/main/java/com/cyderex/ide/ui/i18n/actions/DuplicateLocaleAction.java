/*
 * Creates a new locale from an existing one. The user picks a locale in a dialog that is given the
 * locales already in the model. A LocaleInfo is then built from that locale and the one set
 * through setLocaleInfo, added to the model, and selected in the tree.
 */
package com.cyderex.ide.ui.i18n.actions;

import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.i18n.dialogs.LocaleSelectionDialog;
import com.cyderex.ide.ui.i18n.model.I18NInfo;
import com.cyderex.ide.ui.i18n.model.LocaleInfo;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;

/**
 * Duplicate the selected localeinfo
 *
 */
public class DuplicateLocaleAction extends Action {

	private I18NInfo i18n;
	private TreeViewer viewer;
	private LocaleInfo copy;

	public DuplicateLocaleAction(I18NInfo i18n, TreeViewer viewer) {
		super("Duplicate...", WebMLImages.I18N.getDescriptor(null, WebMLImages.NEW_OVR, null, null));
		this.i18n = i18n;
		this.viewer = viewer;
	}

	/**
	 * Supplies the LocaleInfo that run passes, together with the chosen locale, to the new
	 * LocaleInfo.
	 */
	public void setLocaleInfo(LocaleInfo copy) {
		this.copy = copy;
	}
	
	public void run() {
		Set<Locale> existingLocales = new HashSet<Locale>();
		for (LocaleInfo localeInfo : i18n.getLocales()) {
			existingLocales.add(localeInfo.asLocale());
		}
		LocaleSelectionDialog dialog = new LocaleSelectionDialog(null, existingLocales, 
				viewer.getControl().getShell());
		if(dialog.open() == LocaleSelectionDialog.OK) {
			Locale newLocale = (Locale)dialog.getFirstResult();
			LocaleInfo newLocaleInfo = new LocaleInfo(newLocale, copy);
			i18n.addLocale(newLocaleInfo);
			// The tree is refreshed first so the new element exists in it when it is selected.
			viewer.refresh();
			viewer.setSelection(new StructuredSelection(newLocaleInfo));
		}
	}
}
