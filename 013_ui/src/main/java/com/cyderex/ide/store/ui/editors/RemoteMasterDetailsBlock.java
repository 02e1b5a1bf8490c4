/*
 * Lays out a master/details block whose master is the remote hierarchy part and whose details page
 * is chosen by a key. Items share one key, versions are keyed by their item's resource type, and
 * anything else is keyed by its class. Creating the page for each key is left to
 * RemoteStoreElementDetailsFormPart.newPage, which also receives this block.
 */
package com.cyderex.ide.store.ui.editors;

import com.cyderex.ide.store.core.model.IItem;
import com.cyderex.ide.store.core.model.IVersion;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.DetailsPart;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IDetailsPageProvider;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.MasterDetailsBlock;

/**
 * The publisher page's body: the tree of stores, items and versions on the left, the details of
 * the selected item (or version, one page per resource type) on the right.
 */
final class RemoteMasterDetailsBlock extends MasterDetailsBlock {

	@Override
	public void createContent(IManagedForm managedForm, Composite parent) {
		super.createContent(managedForm, parent);
		// sashForm only exists after super.createContent, so its layout data can only be set here;
		// this makes the sash fill the parent's grid both ways.
		GridDataFactory.fillDefaults().grab(true, true).applyTo(sashForm);
	}

	@Override
	protected void createMasterPart(IManagedForm managedForm, Composite parent) {
		RemoteHierarchyPart hierarchyPart = new RemoteHierarchyPart(managedForm.getToolkit(), parent);
		managedForm.addPart(hierarchyPart);
	}

	@Override
	protected void registerPages(DetailsPart detailsPart) {
		detailsPart.setPageProvider(new IDetailsPageProvider() {
			@Override
			public Object getPageKey(Object object) {
				if (object instanceof IItem) {
					return IItem.class;
				}
				// A version without an item skips this branch and is keyed by its class on the
				// next line, like any other object.
				if (object instanceof IVersion && ((IVersion) object).getItem() != null) {
					return ((IVersion) object).getItem().getResourceType();
				}
				// A null selection gives a null key.
				return object == null ? null : object.getClass();
			}

			@Override
			public IDetailsPage getPage(Object key) {
				return RemoteStoreElementDetailsFormPart.newPage(key, RemoteMasterDetailsBlock.this);
			}
		});
	}

	@Override
	protected void createToolBarActions(IManagedForm managedForm) {
	}
}
