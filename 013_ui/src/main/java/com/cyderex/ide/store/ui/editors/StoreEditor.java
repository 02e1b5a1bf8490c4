/*
 * Multi-page form editor: the search page and the remote page are always present, and two
 * management pages exist only while the store role is MANAGER. A credentials listener adds or
 * removes those management pages on the display thread when authentication changes. Other code
 * queries the search page through this editor for readiness, installed items and installs.
 * Switching back to the search page triggers a relayout of its result areas.
 */
package com.cyderex.ide.store.ui.editors;

import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.osgi.Bundles;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.ide.store.core.IStoreCredentialsListener;
import com.cyderex.ide.store.core.StoreCore;
import com.cyderex.ide.store.core.StoreModel;
import com.cyderex.ide.store.core.model.IAuthorization;
import com.cyderex.ide.store.core.model.IItem;
import com.cyderex.ide.store.core.model.IVersion;
import com.cyderex.ide.store.ui.graphics.StoreImage;

import java.lang.reflect.Field;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public final class StoreEditor extends FormEditor {

	/**
	 * Keys for data stored on controls. SearchResultArea stores each navigation link's target-page
	 * supplier under GO_TO_PAGE_RETRIEVER_DATA.
	 */
	public static final String ITEM_ID_RETRIEVER_DATA = StoreEditor.class
			.getName() + ".itemIdRetriever";
	
	public static final String GO_TO_PAGE_RETRIEVER_DATA = StoreEditor.class
			.getName() + ".pageIdRetriever";

	/**
	 * A single shared input for opening the editor.
	 */
	public static final IEditorInput EDITOR_INPUT = new EditorInput();

	private SearchPage fSearchPage;

	/**
	 * Index that addPage returned for the search page, compared in pageChange.
	 */
	private int searchPageIndex;

	protected void addPages() {
		try {
			fSearchPage = new SearchPage(this);
			searchPageIndex = addPage(fSearchPage);
			
			addPage(new RemotePage(this));
			
			StoreCore.getDefault().addCredentialsListener(
					new IStoreCredentialsListener() {
				@Override
				public void credentialsChanged() {
				}
				
				@Override
				public void authenticationChanged() {
					final IAuthorization.Role role = StoreCore.getDefault().getStoreRole();
					if (role == IAuthorization.Role.MANAGER) {
						final int pageCount = getPageCount();
						// Two pages means the management pages have not been added yet.
						if (pageCount == 2) {
							Displays.getDisplay().asyncExec(new Runnable() {
								@Override
								public void run() {
									// Checked again inside the runnable because the page count may
									// have changed between posting and running.
									if (getPageCount() != 2) {
										return;
									}
									try {
										addPage(new ToolVersionsPage(
												StoreEditor.this));
										addPage(new RolesPage(StoreEditor.this));
									} catch (PartInitException exc) {
										Logs.logError(
												exc,
												"Unable to update the "
														+ "Nimbus Add-ons editor",
												Bundles.getDeclaringBundle(getClass()));
									}
								}
							});
						}
					} else {
						final int pageCount = getPageCount();
						if (pageCount == 4) {
							// Page removal is posted to the display thread as well.
							Displays.getDisplay().asyncExec(new Runnable() {
								@Override
								public void run() {
									if (getPageCount() != 4) {
										return;
									}
									// Removing index 3 first keeps index 2 pointing at the other
									// management page.
									removePage(3);
									removePage(2);
								}
							});
						}
					}
				}
			});

		} catch (final PartInitException exc) {
			Logs.logError(exc, "Unable to open the " + "Nimbus Add-ons editor",
					Bundles.getDeclaringBundle(getClass()));
		}
	}

	protected FormToolkit createToolkit(final Display display) {
		final FormToolkit toolkit = new FormToolkit(display) {

			@Override
			public Section createSection(final Composite parent,
					final int sectionStyle) {
				final Section section = super.createSection(parent,
						sectionStyle);

				// A section's description control passes focus straight back to the parent
				// composite.
				if (section.getDescriptionControl() != null) {
					section.getDescriptionControl().addFocusListener(
							new FocusListener() {

								@Override
								public void focusLost(
										final FocusEvent event) {
								}

								@Override
								public void focusGained(
										final FocusEvent event) {
									parent.forceFocus();
								}
							});
				}

				return section;
			}
		};

		// Uses reflection to set the private isActiveForegroundSet flag of the toolkit's hyperlink
		// group to false. If the field is missing or cannot be written, nothing changes.
		final Field[] declaredFields = toolkit.getHyperlinkGroup().getClass()
				.getDeclaredFields();
		for (final Field field : declaredFields) {
			final String fieldName = field.getName();
			if (fieldName.equals("isActiveForegroundSet")) {
				field.setAccessible(true);
				try {
					field.setBoolean(toolkit.getHyperlinkGroup(), false);
				} catch (IllegalArgumentException exc) {
				} catch (IllegalAccessException exc) {
				}
			}
		}
		// Fields get their native border on every platform, as the pages expect (the details part
		// switches it off for its read-only texts only).
		toolkit.setBorderStyle(SWT.BORDER);
		return toolkit;
	}

	public void doSave(IProgressMonitor monitor) {
	}

	public void doSaveAs() {
	}

	public boolean isSaveAsAllowed() {
		return false;
	}

	public boolean isReady() {
		// True only once the search page has reached the DONE state.
		if (fSearchPage.getState() == StoreModel.State.DONE) {
			return true;
		}
		
		return false;
	}
	
	public IVersion getLastInstallableVersion(final String itemId) {
		return fSearchPage.getLastInstallableVersion(itemId);
	}

	public void searchAndInstall(
			final String itemId, final String itemName,
			final String resourcePathToOpen) {		
		fSearchPage.searchAndInstall(itemId, itemName, resourcePathToOpen);
	}
	
	/**
	 * Unlike installItem, each installed item is checked against both the id and the name. The
	 * first item matching either one is returned, and null when none matches.
	 */
	public IItem getInstalledItem(final String itemId,
			final String itemName) {
		if (Strings.isNullOrEmpty(itemId) 
				&& Strings.isNullOrEmpty(itemName)) {
			throw new RuntimeException("Invalid empty item id and name");
		}
		
		final List<IItem> installedItems = fSearchPage.getInstalledItems();
		for (final IItem item : installedItems) {
			if (!Strings.isNullOrEmpty(itemId)) {
				final String objItemId = item.getStringValue(IItem.Id.class);
				if (itemId.equals(objItemId)) {
					return item;
				}
			}
			if (!Strings.isNullOrEmpty(itemName)) {
				final String objItemName = item.getStringValue(IItem.Name.class);
				if (itemName.equals(objItemName)) {
					return item;
				}
			}
		}
		
		return null;
	}
	
	@Override
	protected void pageChange(int newPageIndex) {
		super.pageChange(newPageIndex);
		
		// Search result areas are relaid out only when the search page becomes active.
		if (newPageIndex == searchPageIndex) {
			fSearchPage.relayoutSearchResultAreas();
		}
	}
	
	/**
	 * Input that Eclipse treats as nonexistent and not persistable, so the editor is not kept
	 * among recent files or restored in a later session.
	 */
	private static class EditorInput implements IEditorInput {

		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		public Object getAdapter(final Class adapter) {
			return null;
		}

		@Override
		public boolean exists() {
			return false;
		}

		@Override
		public ImageDescriptor getImageDescriptor() {
			return StoreImage.STORE.getDescriptor();
		}

		@Override
		public String getName() {
			return "Nimbus Add-ons";
		}

		@Override
		public IPersistableElement getPersistable() {
			return null;
		}

		@Override
		public String getToolTipText() {
			return getName();
		}

	}

}
