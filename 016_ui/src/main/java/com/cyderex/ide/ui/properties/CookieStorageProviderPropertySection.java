/*
 * Edits a cookie storage provider. createControls lays out the id, name, cookie name, domain and
 * timeout editors, then a "Security" separator and the encryption key editor, all in one grid with
 * an external editor count of 0. refresh reloads each stored item from the selection and, for
 * projects that cannot be edited, locks all but the id. The separator is not kept in a field
 * because refresh never touches it. Subclasses extend refresh by calling it first, as the deploy
 * variant does.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.SeparatorPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class CookieStorageProviderPropertySection extends AbstractWebMLPropertySection {

	private IdPropertyItem idItem;
	private TextFieldPropertyItem nameItem;
	private TextFieldPropertyItem cookieNameItem;
	private TextFieldPropertyItem domainItem;
	private TextFieldPropertyItem encryptionKeyItem;
	private TextFieldPropertyItem timeoutItem;

	@Override
	public void createControls(final Composite parent, final TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		final Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		final int externalEditorsCount = 0;
		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);
		nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount);
		nameItem.createControls(gridComposite, this);
		cookieNameItem = new TextFieldPropertyItem("cookieName", "Cookie Name", false,
				externalEditorsCount);
		cookieNameItem.createControls(gridComposite, this);
		
		domainItem = new TextFieldPropertyItem("domain", "Domain", false, externalEditorsCount);
		domainItem.createControls(gridComposite, this);
		timeoutItem = new TextFieldPropertyItem("timeout", "Timeout", false, externalEditorsCount);
		timeoutItem.createControls(gridComposite, this);

		// The separator is created inline and not stored, so it only adds a heading row between
		// the timeout and encryption key editors.
		new SeparatorPropertyItem("Security").createControls(gridComposite, this);

		// Created after the separator so it sits under the Security heading, since the grid places
		// rows in creation order, not in the order the fields are declared.
		encryptionKeyItem = new TextFieldPropertyItem("encryptionKey", "Encryption Key", false,
				externalEditorsCount);
		encryptionKeyItem.createControls(gridComposite, this);
	}

	@Override
	protected void refresh(final List<IMFElement> models, final IMFElement model, final IMFElement commonParent,
			final boolean isEditableProject, final IMFRootElement rootElement,
			final IProject[] referencedProjects) {
		// Each item reloads on its own from the same selection, common parent and a null last
		// argument, so the order here sets no dependency between them.
		idItem.refresh(models, model, commonParent, null);
		nameItem.refresh(models, model, commonParent, null);
		cookieNameItem.refresh(models, model, commonParent, null);
		domainItem.refresh(models, model, commonParent, null);
		timeoutItem.refresh(models, model, commonParent, null);
		encryptionKeyItem.refresh(models, model, commonParent, null);
		// Locking mixes two calls: name, cookie name and domain get setReadOnly, the encryption
		// key gets both setReadOnly and setEditable(false), and timeout gets only
		// setEditable(false).
		if (!isEditableProject) {
			nameItem.setReadOnly(true);
			cookieNameItem.setReadOnly(true);
			domainItem.setReadOnly(true);
			encryptionKeyItem.setReadOnly(true);
			encryptionKeyItem.setEditable(false);
			timeoutItem.setEditable(false);
		}
	}
}
