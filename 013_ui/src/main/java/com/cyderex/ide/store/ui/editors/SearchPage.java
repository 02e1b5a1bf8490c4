/*
 * Builds and drives an editor page for searching store add-ons: a title, a keyword row with a user
 * part, a filter part beside a tab folder with one result area per SearchCategory, and a progress
 * strip. After the widgets are built, a deferred task checks authentication and starts the first
 * search. startSearch asks the store model to load while a modal wait shows progress, and
 * modelChanged turns each DONE, FAILED or LOADING state into engine results and UI updates, which
 * it posts with asyncExec. searchAndInstall records a pending item id, name and path, so the next
 * completed load searches for that item; installationChanged later hands the request to the
 * RECENTLY_UPDATED result area and clears it.
 */
package com.cyderex.ide.store.ui.editors;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.dialogs.Dialogs;
import com.cyderex.commons.eclipse.ui.operations.IOperationWithProgress;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.ide.store.core.IStoreCredentialsListener;
import com.cyderex.ide.store.core.IStoreModelListener;
import com.cyderex.ide.store.core.StoreCore;
import com.cyderex.ide.store.core.StoreException;
import com.cyderex.ide.store.core.StoreModel;
import com.cyderex.ide.store.core.StoreModel.State;
import com.cyderex.ide.store.core.model.IItem;
import com.cyderex.ide.store.core.model.IItem.Id;
import com.cyderex.ide.store.core.model.IItem.ResourceType;
import com.cyderex.ide.store.core.model.IItem.Status;
import com.cyderex.ide.store.core.model.IItem.Visibility;
import com.cyderex.ide.store.core.model.IStore;
import com.cyderex.ide.store.core.model.IVersion;
import com.cyderex.ide.store.ui.StoreUI;
import com.cyderex.ide.store.ui.editors.SearchEngine.SearchFilter;
import com.cyderex.ide.store.ui.operations.StoreOperations;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.operation.ModalContext;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IFormColors;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.FormToolkit;

final class SearchPage extends AbstractEditorPage
		implements IStoreModelListener, IStoreCredentialsListener, SearchEngine.Listener {

	static final String ITEM_ALREADY_INSTALLED = "Add-on already installed";
	
	static final String STORE_ITEM_NOT_FOUND = "Add-on not found";

	/**
	 * Obtained once in the constructor; this page reads the model's state and store list from it.
	 */
	private StoreModel storeModel;

	private Text searchText;

	private Button searchButton;

	/**
	 * Last keyword text captured by startSearch; modelChanged uses it as the search filter
	 * whenever no install id is pending.
	 */
	private String searchFilter;

	private ProgressResultPart2 progressResultPart;

	/**
	 * One area per tab, added by addResultTab in SearchCategory order; most refreshes only touch
	 * the area whose isSelected() is true.
	 */
	private List<SearchResultArea> searchResultAreas = Lists.newArrayList();

	private UserPart userPart;

	private SearchEngine engine;

	private FilterPart filterPart;

	private CTabFolder folder;

	/**
	 * Pending install request set by searchAndInstall; installationChanged consumes it and resets
	 * all three fields to null afterwards.
	 */
	private String itemIdToInstall;

	private String itemNameToInstall;

	private String resourcePathToOpen;

	/**
	 * Root of the page's controls; it stays null until createPartControl runs, and that method
	 * refuses to run twice.
	 */
	private Composite content;

	/**
	 * Registers with the search engine before any widget exists; store and credential listeners
	 * are added later by bindControls and removed in dispose.
	 */
	SearchPage(FormEditor editor) {
		super(editor, "Search", "CydeRex Add-ons");
		storeModel = StoreCore.getDefault().getStoreModel();
		engine = new SearchEngine();
		engine.addListener(this);
	}

	@Override
	@Deprecated
	public final IManagedForm getManagedForm() {
		return super.getManagedForm();
	}

	/**
	 * Managed-form content is not used: the page builds its own controls in createPartControl, so
	 * this route throws UnsupportedOperationException.
	 */
	@Override
	protected final void createFormContent(IManagedForm managedForm) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void createPartControl(final Composite parent) {
		final Display display = parent.getDisplay();
		// A second call throws IllegalStateException, which keeps a second widget tree from being
		// built under the same page.
		Preconditions.checkState(content == null);
		content = new Composite(parent, SWT.NONE);
		getToolkit().adapt(content);
		content.setFont(content.getParent().getFont());
		GridDataFactory.fillDefaults().grab(true, true).applyTo(content);
		GridLayoutFactory.fillDefaults().spacing(0, 0).applyTo(content);
		// Building the widgets runs synchronously under a busy cursor, so every control and
		// listener exists before the deferred task below touches userPart.
		BusyIndicator.showWhile(display, new Runnable() {
			@Override
			public void run() {
				doFillContent(content);
			}
		});
		// Deferred until the UI thread is free; authentication runs first so that the following
		// search and the user part update see the outcome of the credential check.
		display.asyncExec(new Runnable() {
			@Override
			public void run() {
				startAndWaitAuthentication();
				startSearch();
				userPart.updateControl();
			}
		});
	}

	@Override
	public final Control getPartControl() {
		return content;
	}

	/**
	 * Puts a header label with the form title above a body composite, then hands the body to
	 * fillBody for the real layout.
	 */
	private final void doFillContent(final Composite content) {
		Label head = new Label(content, SWT.NONE);
		head.setBackground(getToolkit().getColors().getBackground());
		head.setForeground(getToolkit().getColors().getColor(IFormColors.TITLE));
		head.setFont(JFaceResources.getHeaderFont());
		head.setText(getFormTitle());
		GridDataFactory.fillDefaults().grab(true, false).indent(6, 6).applyTo(head);
		Composite body = new Composite(content, SWT.NONE);
		body.setFont(body.getParent().getFont());
		GridDataFactory.fillDefaults().grab(true, true).indent(0, 0).applyTo(body);
		fillBody(body);
	}

	@Override
	protected void fillBody(final Composite body) {
		// Stacks the search row, then a two-column main area (filters on the left, result tabs on
		// the right), then the progress strip; bindControls runs last because it needs folder,
		// searchButton, searchText and filterPart to exist.
		GridLayoutFactory.fillDefaults().margins(12, 12).spacing(0, 3).applyTo(body);
		Control searchArea = createSearchArea(body);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(searchArea);
		Composite mainArea = getToolkit().createComposite(body);
		GridDataFactory.fillDefaults().grab(true, true).indent(0, 5).applyTo(mainArea);
		GridLayoutFactory.fillDefaults().margins(2, 2).numColumns(2).applyTo(mainArea);
		Control categoryArea = createCategoryArea(mainArea);
		GridDataFactory.fillDefaults().grab(false, true).applyTo(categoryArea);
		Control resultArea = createResultArea(mainArea);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(resultArea);
		Composite progressArea = createProgressArea(body);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(progressArea);
		bindControls();
	}

	@Override
	protected void performGlobalAction(String id) {
	}

	private Control createSearchArea(final Composite body) {
		final Composite searchArea = getToolkit().createComposite(body);
		GridLayoutFactory.fillDefaults().applyTo(searchArea);
		{
			Composite firstRow = getToolkit().createComposite(searchArea);
			GridDataFactory.fillDefaults().grab(true, false).applyTo(firstRow);
			GridLayoutFactory.fillDefaults().numColumns(2).applyTo(firstRow);
			Label searchLabel = getToolkit().createLabel(firstRow, "Enter keywords:");
			GridDataFactory.fillDefaults().grab(false, false).applyTo(searchLabel);
			userPart = new UserPart(getToolkit());
			Control userControl = userPart.createControl(firstRow);
			GridDataFactory.fillDefaults().grab(true, false).align(SWT.RIGHT, SWT.CENTER).applyTo(userControl);
		}
		{
			Composite secondRow = getToolkit().createComposite(searchArea);
			GridDataFactory.fillDefaults().grab(true, false).applyTo(secondRow);
			GridLayoutFactory.fillDefaults().numColumns(3).applyTo(secondRow);
			searchText = getToolkit().createText(secondRow, "");
			// Width hint of about 60 characters in the body's font; the height keeps its default.
			GridDataFactory.fillDefaults().grab(false, false).hint(Dialogs.charsToPixels(body, 60, 1).x, SWT.DEFAULT).applyTo(searchText);
			searchButton = getToolkit().createButton(secondRow, "Search", SWT.PUSH);
			GridDataFactory.fillDefaults().grab(false, false).applyTo(searchButton);
			Label spaceLabel = getToolkit().createLabel(secondRow, "");
			GridDataFactory.fillDefaults().grab(true, false).applyTo(spaceLabel);
		}
		return searchArea;
	}

	private Control createCategoryArea(final Composite parent) {
		// Filter changes are posted to the UI thread; only the selected area is refilled, with
		// DONE state and the engine's items narrowed to the chosen types and tags.
		FilterPart.Listener listener = new FilterPart.Listener() {
			@Override
			public void filterChanged(
					final Set<ResourceType> types,
					final Set<String> tags) {
				Displays.getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						for (SearchResultArea searchResultArea : searchResultAreas) {
							if (!searchResultArea.isSelected()) {
								continue;
							}
							searchResultArea.update(
									State.DONE, 
									engine.getFilteredItems(searchResultArea.getCategory(), types, tags), 
									true);
						}
					}
				});
			}
		};
		filterPart = new FilterPart(getToolkit(), listener);
		return filterPart.createControl(parent);
	}

	private Control createResultArea(final Composite parent) {
		folder = new CTabFolder(parent, SWT.BORDER);
		getToolkit().adapt(folder);
		folder.setSelectionBackground(
			new Color[] {
				getToolkit().getColors().getColor(IFormColors.TB_BG),
				getToolkit().getColors().getBackground() },
			new int[] { 100 }, true);
		folder.setSimple(false);
		folder.setUnselectedImageVisible(true);
		folder.setUnselectedCloseVisible(false);
		folder.setBorderVisible(true);
		// One tab per SearchCategory, in enum order; tab index 3 is handled specially by the
		// folderSelectionListener field.
		for (SearchCategory category : SearchCategory.values()) {
			addResultTab(folder, category);
		}
		// On a tab change, each unselected area is updated with null state and items, and the
		// selected area gets the model's current state and its category's unfiltered items, since
		// both filter sets are empty.
		SelectionListener folderSelectionListener = new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				BusyIndicator.showWhile(null, new Runnable() {
					@Override
					public void run() {
						try {
							CTabItem selectedItem = folder.getSelection();
							SearchResultArea selectedSearchResultArea = (SearchResultArea) selectedItem.getData(SearchResultArea.class.getName());
							State state = storeModel.getState();
							for (CTabItem item : folder.getItems()) {
								SearchResultArea fSearchResultArea = (SearchResultArea) item.getData(SearchResultArea.class.getName());
								if (selectedItem != item) {
									// Asserts that each area's own selection flag agrees with the
									// folder; a mismatch throws and is only logged by the catch
									// below.
									Preconditions.checkState(!fSearchResultArea.isSelected());
									fSearchResultArea.update(null, null, true);
								}
							}
							Preconditions.checkState(selectedSearchResultArea.isSelected());
							selectedSearchResultArea.update(
									state, 
									engine.getFilteredItems(
											selectedSearchResultArea.getCategory(),
											ImmutableSet.<ResourceType>of(),
											ImmutableSet.<String>of()),
									true);
						} catch (Throwable exception) {
							Logs.logError(exception, exception.getLocalizedMessage(), StoreUI.getDefault().getBundle());
						}
					}
				});
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		};
		folder.addSelectionListener(folderSelectionListener);
		// setSelection does not fire selection events, so the listener is called directly to fill
		// the first tab; it never reads its event, which makes the null argument harmless.
		folder.setSelection(folder.getItem(0));
		folderSelectionListener.widgetSelected(null);
		return folder;
	}

	private SearchResultArea addResultTab(
			final CTabFolder folder, 
			final SearchCategory category) {
		// Created with the CLOSE style, but the close button is hidden immediately afterwards.
		CTabItem item = new CTabItem(folder, SWT.CLOSE);
		item.setText(category.toString());
		item.setImage(category.getImageProvider().get());
		item.setShowClose(false);
		SearchResultArea searchResultArea = new SearchResultArea(this, category, engine, getToolkit());
		searchResultAreas.add(searchResultArea);
		searchResultArea.createControl(item);
		// The area is stored under its class name so that the selection listener can fetch it from
		// a CTabItem.
		item.setData(SearchResultArea.class.getName(), searchResultArea);
		return searchResultArea;
	}

	private Composite createProgressArea(final Composite parent) {
		Composite progressArea = getToolkit().createComposite(parent, SWT.NONE);
		GridLayoutFactory.fillDefaults().numColumns(2).equalWidth(true).applyTo(progressArea);
		// Gives refreshStores its progress monitor and lets modelChanged show progress or an
		// error.
		progressResultPart = new ProgressResultPart2(progressArea, false);
		progressResultPart.setBackground(getToolkit().getColors().getBackground());
		GridDataFactory.fillDefaults().grab(true, false).indent(5, 0).applyTo(progressResultPart);
		return progressArea;
	}

	private FormToolkit getToolkit() {
		return getEditor().getToolkit();
	}

	/**
	 * Turns off keyword entry, the Search button and the filters while tab index 3 is selected;
	 * the index follows the SearchCategory order used when the tabs were added.
	 */
	private final Listener folderSelectionListener = new Listener() {
		@Override
		public void handleEvent(Event event) {
			boolean searchEnabled = folder.getSelectionIndex() != 3;
			searchText.setEditable(searchEnabled);
			searchButton.setEnabled(searchEnabled);
			filterPart.setEnabled(searchEnabled);
		}
	};
	
	private void bindControls() {
		folder.addListener(SWT.Selection, folderSelectionListener);
		searchButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				startSearch();
			}
		});
		searchText.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				// Enter is detected on key release as a '\r' character; it starts a search unless
				// tab index 3 is selected.
				if (e.character == '\r' && folder.getSelectionIndex() != 3) {
					startSearch();
					return;
				}
			}
		});
		// These registrations are undone in dispose.
		StoreCore.getDefault().getStoreModel().addListener(this);
		StoreCore.getDefault().addCredentialsListener(this);
	}

	/**
	 * The check runs on its own thread, but join() makes the caller wait until it ends. With a
	 * missing username or token the thread finishes at once, and StoreException and interruption
	 * are both swallowed, so a failed check does not stop the search that follows.
	 */
	private void startAndWaitAuthentication() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				if (!Strings.isNullOrEmpty(StoreCore.getDefault().getStoreUsername())
				&& !Strings.isNullOrEmpty(StoreCore.getDefault().getStoreToken())) {
					try {
						StoreCore.getDefault().checkCurrentAuthentication();
					} catch (StoreException e) {
						// Not relevant.
					}
				}
			}
		};
		thread.start();
		try {
			thread.join();
		} catch (InterruptedException e) {
			// Not relevant.
		}
	}

	private synchronized void setFilter(String searchFilter) {
		this.searchFilter = searchFilter;
	}

	/**
	 * The text is captured in every state, but a reload starts only from STARTED, DONE or FAILED.
	 * In other states, such as LOADING, the load already running ends in modelChanged, which then
	 * uses this newest text.
	 */
	void startSearch() {
		setFilter(searchText.getText());
		switch (storeModel.getState()) {
		case STARTED:
		case DONE:
		case FAILED:
			refreshStores();
			break;
		default:
			break;
		}
	}

	State getState() {
		return storeModel.getState();
	}

	private void refreshStores() {
		// Loading is requested first, then the wait operation runs forked through ModalContext
		// with the progress part's monitor; the results arrive through modelChanged, and
		// interrupted or failed waits are ignored.
		StoreCore.getDefault().getStoreModel().loadStores();
		IOperationWithProgress<Void> op = StoreOperations.newWaitForStoreLoadingOperation();
		try {
			ModalContext.run(op, true, progressResultPart.showProgressPart(), getPartControl().getDisplay());
		} catch (InterruptedException | InvocationTargetException e) {
			// Not relevant.
		}
	}

	/**
	 * Widgets are touched only inside asyncExec runnables; filtering and engine.search happen
	 * directly on the calling thread.
	 */
	@Override
	public void modelChanged(
			final State state, 
			final List<IStore> stores, 
			final IStatus errorStatus) {
		if (state == State.DONE) {
			List<IItem> items = Lists.newArrayList();
			for (IStore store : stores) {
				for (IItem item : store.getItemList()) {
					// Debug dump per item, active when the system property equals "true" in any
					// case; ids are zero-padded to three digits, so id 7 prints as "Item[007]".
					if ("true".equalsIgnoreCase(System.getProperty("com.cyderex.ide.store.ui.editors.DebugSearchPage"))) {
						System.out.println(
							new StringBuilder()
								.append("Item[")
								.append(Strings.padStart(Integer.toString(item.getId()), 3, '0')).append("]: '")
								.append(item.getName()).append("'")
								.append("   Author=").append(item.getAuthor())
								.append("   TempName=").append(item.getTempName())
								.append("   ResourceType=").append(item.getResourceType())
								.append("   Status=").append(item.getStatus())
								.append("   Visibility=").append(item.getVisibility())
								.toString());
					}
					// An item is kept only if its resource type is known, its status is ENABLED
					// and its visibility is PUBLIC.
					if (item.getResourceType() == ResourceType.UNKNOWN) {
						continue;
					}
					if (item.getStatus() != Status.ENABLED) {
						continue;
					}
					if (!isVisible(item)) {
						continue;
					}
					items.add(item);
				}
			}
			SearchFilter filter;
			// A pending install id takes precedence over the keywords, so the load started by
			// searchAndInstall searches for that item and not for the cleared text box.
			if (!Strings.isNullOrEmpty(itemIdToInstall)) {
				filter = new SearchFilter(itemIdToInstall);				
			} else {
				filter = new SearchFilter(searchFilter, false);
			}
			// The search completes before the UI runnable is posted, so getFilteredItems inside it
			// reads these results.
			engine.search(items, filter);
			Displays.getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					progressResultPart.showProgressPart();
					filterPart.refresh(engine);
					for (SearchResultArea searchResultArea : searchResultAreas) {
						if (!searchResultArea.isSelected()) {
							continue;
						}
						searchResultArea.update(state, engine.getFilteredItems(
								searchResultArea.getCategory(),
								ImmutableSet.<ResourceType>of(),
								ImmutableSet.<String>of()),
								true);
					}
				}
			});
		} else if (state == State.FAILED) {
			// The failure's exception goes to the progress part, filters are refreshed from the
			// engine, and the selected area is emptied.
			Displays.getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					progressResultPart.showErrorMessage(errorStatus.getException());
					filterPart.refresh(engine);
					for (SearchResultArea searchResultArea : searchResultAreas) {
						if (!searchResultArea.isSelected()) {
							continue;
						}
						searchResultArea.update(
								state, 
								ImmutableList.<IItem>of(), 
								true);
					}
				}
			});
		} else if (state == State.LOADING) {
			// The selected area is emptied and switched to its loading display while stores load.
			Displays.getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					for (SearchResultArea searchResultArea : searchResultAreas) {
						if (!searchResultArea.isSelected()) {
							continue;
						}
						searchResultArea.update(
								state, 
								ImmutableList.<IItem>of(), 
								true);
						searchResultArea.loading();
					}
				}
			});
		}
	}

	/**
	 * True only for PUBLIC; every other visibility is hidden from the results.
	 */
	private boolean isVisible(IItem item) {
		if (item.getVisibility() == Visibility.PUBLIC) {
			return true;
		}
		return false;
	}

	/**
	 * Both credential callbacks only refresh the user part, and they do it on the UI thread.
	 */
	@Override
	public void credentialsChanged() {
		Displays.getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				userPart.updateControl();
			}
		});
	}

	@Override
	public void authenticationChanged() {
		Displays.getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				userPart.updateControl();
			}
		});
	}
	
	@Override
	public void dispose() {
		StoreCore.getDefault().getStoreModel().removeListener(this);
		StoreCore.getDefault().removeCredentialsListener(this);
		super.dispose();
	}

	@Override
	public void itemUpdated(IItem item) {
	}

	@Override
	public void installationChanged() {
		// Refreshes the INSTALLED area only when it is the selected tab; then, if an install is
		// pending, runs it through the RECENTLY_UPDATED area.
		Displays.getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				for (SearchResultArea searchResultArea : searchResultAreas) {
					if (!searchResultArea.isSelected()) {
						continue;
					}
					if (searchResultArea.getCategory() != SearchCategory.INSTALLED) {
						continue;
					}
					searchResultArea.update(
							State.DONE, 
							engine.getFilteredItems(
									searchResultArea.getCategory(),
									ImmutableSet.<ResourceType>of(),
									ImmutableSet.<String>of()),
							true);
				}
				if (itemIdToInstall != null || itemNameToInstall != null) {
					for (SearchResultArea searchResultArea : searchResultAreas) {
						if (searchResultArea.getCategory() == SearchCategory.RECENTLY_UPDATED) {
							try {
								// The pending values are passed as arguments, so resetting the
								// fields in finally does not affect this install; the reset also
								// runs if install throws, so each request is attempted at most
								// once.
								install(searchResultArea, itemIdToInstall, itemNameToInstall, resourcePathToOpen);
							} finally {
								itemIdToInstall = null;
								itemNameToInstall = null;
								resourcePathToOpen = null;
							}
							break;
						}
					}
				}
			}
		});
	}
	
	List<IItem> getInstalledItems() {
		return engine.getFilteredItems(SearchCategory.INSTALLED, ImmutableSet.<ResourceType>of(), ImmutableSet.<String>of());
	}

	/**
	 * Needs a non-empty id or name; otherwise the precondition throws, is only logged, and no
	 * field is set. The text box is cleared and a search is started on the UI thread, and
	 * installationChanged performs the actual install.
	 */
	void searchAndInstall(
			final String itemId, 
			final String itemName, 
			final String resourcePathToOpen) {
		try {
			Preconditions.checkState(!Strings.isNullOrEmpty(itemId) || !Strings.isNullOrEmpty(itemName), 
					"Invalid empty item id and name");
			itemIdToInstall = itemId;
			itemNameToInstall = itemName;
			this.resourcePathToOpen = resourcePathToOpen;
			Displays.getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					try {
						searchText.setText("");
						startSearch();
					} catch (Throwable exception) {
						Logs.logError(exception, exception.getLocalizedMessage(), StoreUI.getDefault().getBundle());
					}
				}
			});
		} catch (Throwable exception) {
			Logs.logError(exception, exception.getLocalizedMessage(), StoreUI.getDefault().getBundle());
		}
	}

	/**
	 * The new thread immediately syncExecs back to the UI thread, so installItem runs there, but
	 * only after the calling runnable has returned. A non-empty error message is thrown and logged
	 * in silent mode; otherwise it is shown in a warning dialog.
	 */
	private void install(
			final SearchResultArea searchResultArea, 
			final String itemId, 
			final String itemName, 
			final String resourcePathToOpen) {
		try {
			new Thread(new Runnable() {
				@Override
				public void run() {
					final Display display = Displays.getDisplay();
					display.syncExec(new Runnable() {
						@Override
						public void run() {
							try {
								if (Strings.isNullOrEmpty(itemId) && Strings.isNullOrEmpty(itemName)) {
									throw new RuntimeException("Invalid empty item id and name");
								}
								String errorMessage = searchResultArea.installItem(itemId, itemName, resourcePathToOpen);
								if (!Strings.isNullOrEmpty(errorMessage)) {
									if (StoreUI.getDefault().isSilentMode()) {
										throw new RuntimeException(errorMessage);
									}
									MessageDialog.openWarning(
											display.getActiveShell(), 
											"Warning", 
											errorMessage);
								}
							} catch (Throwable exception) {
								Logs.logError(exception, exception.getLocalizedMessage(), StoreUI.getDefault().getBundle());
							}
						}
					});
				}
			}).start();
		} catch (Throwable exception) {
			Logs.logError(exception, exception.getLocalizedMessage(), StoreUI.getDefault().getBundle());
		}
	}

	/**
	 * Programmatic selection fires no event, so the enablement listener is called by hand; the
	 * result-area refresh listener is not invoked. Returns whether the folder now shows the
	 * requested tab.
	 */
	boolean selectTab(CTabItem tabItem) {
		folder.setSelection(tabItem);
		folderSelectionListener.handleEvent(null);
		if (folder.getSelection() == tabItem) {
			return true;
		}
		return false;
	}

	void relayoutSearchResultAreas() {
		for (SearchResultArea searchResultArea : searchResultAreas) {
			searchResultArea.relayoutScrolledArea();
		}
	}

	/**
	 * Scans every item of every loaded store and compares its Id string value; the first match's
	 * last installable version is returned, or null when no store holds the id.
	 */
	IVersion getLastInstallableVersion(String itemId) {
		for (IStore store : storeModel.getStores()) {
			for (IItem item : store.getItemList()) {
				if (item.getStringValue(Id.class).equals(itemId)) {
					return item.getLastInstallableVersion();
				}
			}
		}
		return null;
	}
}
