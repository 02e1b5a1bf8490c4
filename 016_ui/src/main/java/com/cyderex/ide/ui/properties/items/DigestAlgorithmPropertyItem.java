/*
 * Gives a text-field property one extra link that opens the workbench preference dialog on the
 * runtime preference page. If the user confirms that dialog, the owning property section is
 * refreshed so the field shows any setting that changed.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public final class DigestAlgorithmPropertyItem extends TextFieldPropertyItem {

	public DigestAlgorithmPropertyItem(String id, String labelText,
			boolean readOnly, int externalEditorsCount) {
		super(id, labelText, readOnly, externalEditorsCount);
	}

	@Override
	protected final ImageHyperlink createImageHyperlink(Composite parent,
			final MFPropertySection propSection, int index) {
		// Only the first external-editor slot gets a link, and every other index returns null.
		if (index != 0) {
			return null;
		}
		final ImageHyperlink editLink = createBrowseHyperlink(parent, propSection);
		editLink.addHyperlinkListener(new HyperlinkAdapter() {

			@Override
			public void linkActivated(HyperlinkEvent e) {
				PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(
						editLink.getShell(), "com.cyderex.ide.ui.preferences.RuntimePreferencePage", null, null);
				// A cancelled dialog leaves the section as it is, so only OK triggers a refresh.
				if (dialog.open() == Window.OK) {
					propSection.refresh();
				}
			}
		});
		return editLink;
	}

}
