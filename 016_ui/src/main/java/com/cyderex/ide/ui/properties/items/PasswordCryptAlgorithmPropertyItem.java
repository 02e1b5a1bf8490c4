/*
 * A combo property item with one extra browse link that opens the runtime preference page in the
 * workbench preferences dialog. When the dialog closes with OK, the whole property section is
 * refreshed.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public final class PasswordCryptAlgorithmPropertyItem extends ComboPropertyItem {

    public PasswordCryptAlgorithmPropertyItem(String id, String labelText, int externalEditorsCount) {
        super(id, labelText, externalEditorsCount);
    }

    @Override
    protected final ImageHyperlink createImageHyperlink(Composite parent, final MFPropertySection propSection, int index) {
    	// Only index 0 gets a link. Every other index gets null.
    	if (index != 0) {
    		return null;
    	}
		final ImageHyperlink editLink = createBrowseHyperlink(parent, propSection);
		editLink.addHyperlinkListener(new HyperlinkAdapter() {
			@Override
			public void linkActivated(HyperlinkEvent e) {
				// The dialog opens on the runtime preference page. Passing null for the displayed
				// ids shows all preference pages, and no data is passed to the page.
				PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(
					editLink.getShell(), 
					"com.cyderex.ide.ui.preferences.RuntimePreferencePage", null, null);
				int result = dialog.open();
				// Cancel skips the refresh, so the section keeps what it last showed.
				if(result == Window.OK) {
					propSection.refresh();
				}
			}
		});
		return editLink;
    }

}
