/*
 * Turns the entries selected in the message table into custom keys by appending their keys to the
 * I18N model's custom key list, then refreshes the message composite.
 */
package com.cyderex.ide.ui.i18n.actions;

import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.i18n.dialogs.LocaleMessageComposite;
import com.cyderex.ide.ui.i18n.model.BundleEntryInfo;
import com.cyderex.ide.ui.i18n.model.I18NInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;

public class ConvertToCustomKeys extends Action {
	private TableViewer viewer;
	private I18NInfo i18n;
	private LocaleMessageComposite msgComp;
	
	public ConvertToCustomKeys(I18NInfo i18n, TableViewer viewer, LocaleMessageComposite msgComp) {
		super("Convert to Custom Keys", WebMLImages.ADD_CUSTOM_BUNDLE_KEY.getDescriptor());
		this.viewer = viewer;
		this.i18n = i18n;
		this.msgComp = msgComp;
	}

	@Override
	public void run() {
		List<?> tableElems = getTableSelectedElements();
		List<String> keys = new ArrayList<String>(i18n.getCustomBundleKeys());
		// Each selected element must be a BundleEntryInfo or the cast fails. Keys are appended in
		// selection order after the existing ones.
		for(Iterator<?> i = tableElems.iterator(); i.hasNext(); ) {
			BundleEntryInfo entry = (BundleEntryInfo)i.next();
			keys.add(entry.getKey());
		}
		// With an empty selection, the unchanged list is still stored and the table is refreshed.
		i18n.setCustomBundleKeys(keys);
		msgComp.refreshTable();
	}

	/**
	 * Returns the structured selection as a list, or an empty list for any other kind of
	 * selection.
	 */
	private List<?> getTableSelectedElements() {
		ISelection sel = viewer.getSelection();
		if (sel instanceof IStructuredSelection) {
			return ((IStructuredSelection)sel).toList();
		}
		return Collections.emptyList();
	}
}
