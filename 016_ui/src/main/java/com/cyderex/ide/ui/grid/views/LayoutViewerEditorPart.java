/*
 * Hosts the layout view of a web project editor as a stack of cards: an empty placeholder panel
 * first, then one panel per view-page configuration, each made by an available UI layout system. A
 * selection passed to updateSelectedElements, or a direct setInputPage call, picks the page to
 * show. It then finds the layout system that governs that page and turns the stack to the matching
 * configuration, notifying input-page and configuration listeners. Element-change events from the
 * webml operation manager clear the cached GridHelper and recompute the current configuration;
 * command-stack events refresh undo and redo. fillPanel must run before any configuration switch,
 * because card turns go through the helper it builds, and dispose may run only once.
 */
package com.cyderex.ide.ui.grid.views;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.gef.actions.ActionRegistries;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.dialogs.StackLayoutHelper;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFElementChangedListener;
import com.cyderex.commons.mf.IMFElementDelta;
import com.cyderex.commons.mf.MFElementChangedEvent;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.actions.AutofitInWindowAction;
import com.cyderex.commons.mf.ui.actions.ConfirmDeleteAction;
import com.cyderex.commons.mf.ui.actions.CopyAction;
import com.cyderex.commons.mf.ui.actions.MFRedoAction;
import com.cyderex.commons.mf.ui.actions.MFSelectionAction;
import com.cyderex.commons.mf.ui.actions.MFUndoAction;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.core.grid.managers.ILayoutSystem;
import com.cyderex.ide.core.grid.managers.LayoutSystemManager;
import com.cyderex.ide.core.grid.managers.PageValidation;
import com.cyderex.ide.core.modeldoc.WebMLDocAttributeType;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.editors.WebProjectEditor;
import com.cyderex.ide.ui.grid.actions.GridClipboardAction;
import com.cyderex.ide.ui.grid.actions.RedirectGridViewPageAction;
import com.cyderex.ide.ui.grid.actions.UpGridAction;
import com.cyderex.ide.ui.grid.managers.IUILayoutSystem;
import com.cyderex.ide.ui.grid.managers.UILayoutSystemManager;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.KeyHandler;
import org.eclipse.gef.KeyStroke;
import org.eclipse.gef.commands.CommandStackListener;
import org.eclipse.gef.editparts.ZoomListener;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.SaveAction;
import org.eclipse.gef.ui.actions.SelectAllAction;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.gef.ui.actions.UpdateAction;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

/**
 * The constructor registers two listeners with shared services, and dispose removes them. Every
 * configuration receives this part and the graph editor, and reaches back through the package
 * methods below.
 */
public abstract class LayoutViewerEditorPart {

	/**
	 * The constructor registers every configuration here, so each one hears of input-page changes,
	 * not only the current one.
	 */
	private final LayoutViewerInputChangeListenersPart fLayoutViewerInputChangeListenersPart = new LayoutViewerInputChangeListenersPart();

	/**
	 * Filled through addViewPageConfigurationChangeListener. Its listeners are told each time
	 * activeGridViewPagePart runs, even when the configuration stays the same.
	 */
	private final ViewPageConfigurationChangeListenersPart fViewPageConfigurationChangeListenersPart = new ViewPageConfigurationChangeListenersPart();

	/**
	 * Set in dispose's finally block, so it becomes true even when doDispose throws. checkState
	 * then rejects a second dispose, and doElementChanged ignores events that arrive late.
	 */
	private boolean disposed;

	/**
	 * Re-entrancy guard: updateSelectedElements and setNoPage return at once while it is true, so
	 * a selection change caused by switching the page cannot start a nested switch.
	 */
	private boolean syncing;

	private boolean syncingFromOutline;

	/**
	 * Null means no page is shown. setInputPage then resolves to no configuration, which shows
	 * card 0.
	 */
	private IGenericPanelLike fInputPage;

	/**
	 * Built lazily from fInputPage by getGridHelper. It is cleared whenever the page changes or an
	 * element change makes it stale.
	 */
	private GridHelper fGridHelper;

	private WebProjectEditor webProjectEditor;

	private MFGraphEditor graphEditor;

	private StackLayoutHelper stackLayoutHelper;

	/**
	 * Null while the empty card is shown. Compared by identity in setCurrentConfiguration and
	 * activeGridViewPagePart.
	 */
	private AbstractViewPageConfiguration<?> currentConf;

	/**
	 * Its order fixes the card indexes: the configuration at position i is card i + 1 in the stack
	 * built by fillPanel.
	 */
	private final List<AbstractViewPageConfiguration<?>> confs;

	/**
	 * Keyed by layoutSystemName. If two configurations share a name, the later one wins here, but
	 * both stay in confs and both get cards.
	 */
	private final Map<String, AbstractViewPageConfiguration<?>> confByLayoutManagerName;

	/**
	 * Union of the types every configuration reports. doElementChanged scans deltas only for these
	 * types.
	 */
	private final Set<Class<? extends IMFElement>> affactedElementPublicTypes;

	private ActionRegistry actionRegistry;

	private KeyHandler keyHandler;

	/**
	 * Creates one configuration per available UI layout system, in the manager's order, and stores
	 * the list, name map and type set as unmodifiable wrappers. The multi-editor is read before
	 * graphEditor itself is null-checked, so a null argument fails at that first call.
	 */
	public LayoutViewerEditorPart(MFGraphEditor graphEditor) {
		this.syncing = false;
		this.syncingFromOutline = false;
		this.webProjectEditor = ((WebProjectEditor) Preconditions
				.checkNotNull(graphEditor.getMultiEditor()));
		this.graphEditor = Preconditions
				.checkNotNull(graphEditor);
		List<AbstractViewPageConfiguration<?>> list = Lists.newArrayList();
		Map<String, AbstractViewPageConfiguration<?>> map = Maps.newHashMap();
		Set<Class<? extends IMFElement>> affactedElementPublicTypesTemp = Sets
				.newHashSet();
		for (IUILayoutSystem<?> uiLayoutSystem : UILayoutSystemManager.INSTANCE
				.getAvailableUILayoutSystems()) {
			AbstractViewPageConfiguration<?> conf = uiLayoutSystem
					.createViewPageConfiguration(this, graphEditor);
			// A layout system that returns null stops construction here, before either listener is
			// registered, so nothing needs to be removed.
			Preconditions.checkNotNull(conf);
			list.add(conf);
			this.fLayoutViewerInputChangeListenersPart
					.addInputPageChangeListener(conf);
			map.put(conf.layoutSystemName, conf);

			Set<Class<? extends IMFElement>> set = conf
					.getAffactedElementPublicTypes();
			// A null or empty type set adds nothing to the union.
			if (set != null && !set.isEmpty()) {
				affactedElementPublicTypesTemp.addAll(set);
			}
		}
		this.affactedElementPublicTypes = Collections
				.unmodifiableSet(affactedElementPublicTypesTemp);
		this.confs = Collections.unmodifiableList(list);
		this.confByLayoutManagerName = Collections.unmodifiableMap(map);
		// Registered last; doDispose removes both listeners again.
		this.webProjectEditor.getCommandStack().addCommandStackListener(
				this.fCommandStackListener);
		MFRegistry.getOperationManager("webml").addElementChangedListener(
				this.fMFElementChangedListener);
	}

	/**
	 * Turns the stack only when the identity changes. Example: null gives indexOf -1, so card 0
	 * (the empty panel); the third configuration gives index 2, so card 3. Needs the helper that
	 * fillPanel creates.
	 */
	private void setCurrentConfiguration(AbstractViewPageConfiguration<?> newConf) {
		if (this.currentConf == newConf) {
			return;
		}
		this.currentConf = newConf;
		// card 0 is the empty panel, configurations follow in order
		int index = this.confs.indexOf(this.currentConf) + 1;
		this.stackLayoutHelper.turnCard(index);
	}

	public final AbstractViewPageConfiguration<?> getCurrentConfiguration() {
		return this.currentConf;
	}

	public final ISelectionProvider getSelectionProvider() {
		return this.fSelectionProvider;
	}

	public final WebProjectEditor getWebProjectEditor() {
		return this.webProjectEditor;
	}

	public final IFile getFile() {
		return this.webProjectEditor.getModelFile();
	}

	/**
	 * Created on first use and shared by registerActions, the key handler and the command-stack
	 * listener. doDispose disposes it and sets it to null.
	 */
	ActionRegistry getActionRegistry() {
		if (this.actionRegistry == null) {
			this.actionRegistry = new ActionRegistry();
		}
		return this.actionRegistry;
	}

	private void checkState() {
		Preconditions.checkState(!this.disposed, "Disposed");
	}

	/**
	 * A second call throws IllegalStateException from checkState. The flag is set even if cleanup
	 * fails part-way.
	 */
	public void dispose() {
		checkState();
		try {
			doDispose();
		} finally {
			this.disposed = true;
		}
	}

	/**
	 * Disposes the card helper, then removes both listeners, then disposes each configuration,
	 * then drops its references. After this, getWebProjectEditor and getInputPage return null.
	 */
	private void doDispose() {
		if (this.stackLayoutHelper != null) {
			this.stackLayoutHelper.dispose();
			this.stackLayoutHelper = null;
		}

		MFRegistry.getOperationManager("webml").removeElementChangedListener(
				this.fMFElementChangedListener);

		this.webProjectEditor.getCommandStack().removeCommandStackListener(
				this.fCommandStackListener);

		for (AbstractViewPageConfiguration<?> conf : this.confs) {
			conf.dispose();
		}

		this.webProjectEditor = null;
		this.graphEditor = null;
		this.fInputPage = null;
		this.fGridHelper = null;

		if (this.actionRegistry != null) {
			this.actionRegistry.dispose();
			this.actionRegistry = null;
		}
	}

	boolean isSyncingFromOutline() {
		return this.syncingFromOutline;
	}

	void setSyncingFromOutline(boolean syncingFromOutline) {
		this.syncingFromOutline = syncingFromOutline;
	}

	void setSyncing(boolean syncing) {
		this.syncing = syncing;
	}

	boolean isSyncing() {
		return this.syncing;
	}

	/**
	 * setSyncingOn and setSyncingOff wrap each page switch in try/finally, so the flag is cleared
	 * even when an early return or an exception leaves the switch.
	 */
	void setSyncingOn() {
		setSyncing(true);
	}

	void setSyncingOff() {
		setSyncing(false);
	}

	/**
	 * With no input page, it clears the cache and returns null. Otherwise it builds one helper for
	 * the page and reuses it until invalidGridHelper clears it.
	 */
	public GridHelper getGridHelper() {
		if (this.fInputPage == null) {
			invalidGridHelper();
		} else if (this.fGridHelper == null) {
			this.fGridHelper = new GridHelper(this.fInputPage);
		}
		return this.fGridHelper;
	}

	private void invalidGridHelper() {
		this.fGridHelper = null;
	}

	public IGenericPanelLike getInputPage() {
		return this.fInputPage;
	}

	private void registerInputPage(IGenericPanelLike page) {
		// debug trace, always disabled
		if ("".equals("xxxx") && this.fInputPage != page) {
			System.out.println(this.graphEditor + "   "
					+ WebMLElementLabelProvider.INSTANCE.getText(this.fInputPage)
					+ " => " + WebMLElementLabelProvider.INSTANCE.getText(page));
		}
		// Only stores the reference; setInputPage does the invalidation and notification around
		// this call.
		this.fInputPage = page;
	}

	/**
	 * A read-only editor gets only the copy action. Otherwise the part registers undo, redo,
	 * select-all, delete, save, print and the editor's global handlers. Then every configuration
	 * adds its own actions, each SelectionAction is pointed at fSelectionProvider, outline pages
	 * are created, and the toolbar entries are added.
	 */
	public void registerActions() {
		ActionRegistry actionRegistry = getActionRegistry();
		CopyAction copyAction = this.webProjectEditor.createCopyAction(this.webProjectEditor);
		if (!this.webProjectEditor.isReadOnlyEditor()) {
			actionRegistry.registerAction(new MFUndoAction(this.webProjectEditor));
			actionRegistry.registerAction(new MFRedoAction(this.webProjectEditor));
			actionRegistry.registerAction(new SelectAllAction(this.webProjectEditor));
			actionRegistry.registerAction(new ConfirmDeleteAction(
					this.webProjectEditor, null) {
				@Override
				protected EditPartViewer getEditPartViewer() {
					if (LayoutViewerEditorPart.this.currentConf != null) {
						MFScrollingGraphicalViewer gridGraphicalViewer = LayoutViewerEditorPart.this.currentConf
								.getGridGraphicalViewer();
						if (gridGraphicalViewer != null) {
							return gridGraphicalViewer;
						}
					}
					return super.getEditPartViewer();
				}
			});
			actionRegistry.registerAction(new SaveAction(
					this.webProjectEditor));
			actionRegistry.registerAction(this.webProjectEditor
					.createPrintAction(this.webProjectEditor));
			for (IAction globalAction : this.webProjectEditor
					.createGlobalActionHandlers(this.webProjectEditor)) {
				actionRegistry.registerAction(globalAction);
			}
		} else {
			actionRegistry.registerAction(copyAction);
		}

		for (AbstractViewPageConfiguration<?> conf : this.confs) {
			conf.initActions(actionRegistry);
		}
		// Runs after every configuration's initActions, so the selection actions those
		// configurations add also read from fSelectionProvider, which follows the current
		// configuration.
		for (SelectionAction action : Iterables.filter(
				ActionRegistries.actionIterable(actionRegistry),
				SelectionAction.class)) {
			action.setSelectionProvider(getSelectionProvider());
		}

		// Created after all actions are registered, so each outline page can find them in the
		// registry.
		for (AbstractViewPageConfiguration<?> conf : this.confs) {
			conf.createGridOutlinePage();
		}

		registerToolBarActions(actionRegistry, this);
	}

	/**
	 * Adds six toolbar entries, each a RedirectGridViewPageAction made from an action id, this
	 * part and an image descriptor. Only the auto-fit entry carries extra state handling.
	 */
	private static void registerToolBarActions(ActionRegistry actionRegistry,
			LayoutViewerEditorPart layoutViewerEditorPart) {
		actionRegistry
				.registerAction(new RedirectGridViewPageAction(
						"com.cyderex.ide.ui.grid.actions.up_grid_action", layoutViewerEditorPart,
						UpGridAction.IMG_DESCRIPTOR));

		RedirectGridViewPageAction zoomInAction = new RedirectGridViewPageAction(
				"org.eclipse.gef.zoom_in", layoutViewerEditorPart,
				MFImages.getDescriptor(MFImages.Key.ZOOM_IN));
		actionRegistry.registerAction(zoomInAction);

		RedirectGridViewPageAction zoomOutAction = new RedirectGridViewPageAction(
				"org.eclipse.gef.zoom_out", layoutViewerEditorPart,
				MFImages.getDescriptor(MFImages.Key.ZOOM_OUT));
		actionRegistry.registerAction(zoomOutAction);

		RedirectGridViewPageAction zoomFitinWindowAction = new RedirectGridViewPageAction(
				"com.cyderex.commons.mf.fit_in_window", layoutViewerEditorPart,
				MFImages.getDescriptor(MFImages.Key.FIT_IN_WINDOW));
		actionRegistry.registerAction(zoomFitinWindowAction);

		RedirectGridViewPageAction defaultZoomAction = new RedirectGridViewPageAction(
				"com.cyderex.commons.mf.no_zoom",
				layoutViewerEditorPart, MFImages
						.getDescriptor(MFImages.Key.NO_ZOOM));
		actionRegistry.registerAction(defaultZoomAction);

		final RedirectGridViewPageAction autoFixInWindowRedirectAction = new RedirectGridViewPageAction(
				"com.cyderex.commons.mf.autofit_in_window", layoutViewerEditorPart,
				AutofitInWindowAction.IMG_DESCRIPTOR);
		// Starts unchecked. The listener below copies every later change of the checked state onto
		// the underlying auto-fit action.
		autoFixInWindowRedirectAction.setChecked(false);

		autoFixInWindowRedirectAction
				.addPropertyChangeListener(new IPropertyChangeListener() {

					@Override
					public void propertyChange(PropertyChangeEvent event) {
						try {
							// On a "checked" change, it casts the redirect's current action to
							// AutofitInWindowAction, copies the checked state to it, performs it,
							// and refreshes the redirect. Anything thrown, such as a failed cast,
							// is logged against the MF UI bundle instead of being passed on.
							if ("checked".equals(event.getProperty())) {
								AutofitInWindowAction action = (AutofitInWindowAction) autoFixInWindowRedirectAction
										.getCurrentAction();
								action.setChecked(autoFixInWindowRedirectAction
										.isChecked());
								action.perform();
								autoFixInWindowRedirectAction.update();
							}
						} catch (Throwable exception) {
							Logs.logError(exception, exception
									.getLocalizedMessage(), MFUIPlugin
									.getDefault().getBundle());
						}
					}
				});

		actionRegistry.registerAction(autoFixInWindowRedirectAction);
	}

	/**
	 * Built once. The delete entry takes whatever action the registry holds under the delete id at
	 * that moment, so registerActions should run before the first call.
	 */
	KeyHandler getCommonKeyHandler() {
		if (this.keyHandler == null) {
			this.keyHandler = new KeyHandler();
			this.keyHandler.put(KeyStroke.getPressed((char) 127, 127, 0),
					getActionRegistry().getAction(ActionFactory.DELETE.getId()));

			// accelerators are Ctrl+C, Ctrl+X and Ctrl+V
			registerKeyHandler(
					this.keyHandler,
					GridClipboardAction.class.getSimpleName() + '.'
							+ ActionFactory.COPY.getId(), (char) 3, 99,
					262211);

			registerKeyHandler(
					this.keyHandler,
					GridClipboardAction.class.getSimpleName() + '.'
							+ ActionFactory.CUT.getId(), (char) 24, 120,
					262232);

			registerKeyHandler(
					this.keyHandler,
					GridClipboardAction.class.getSimpleName() + '.'
							+ ActionFactory.PASTE.getId(), (char) 22, 118,
					262230);
		}
		return this.keyHandler;
	}

	/**
	 * The bound action always reports itself enabled. When run, it looks up actionId in the
	 * registry at that moment, so the target can be registered after the binding. It runs the
	 * target only if it exists and is enabled, and logs anything thrown. The key is bound with
	 * SWT.MOD1; keyAcc is set as the action's accelerator.
	 */
	private void registerKeyHandler(KeyHandler keyHandler,
			final String actionId, char character, int keyCode, int keyAcc) {
		IAction action = new MFSelectionAction(this.webProjectEditor) {

			@Override
			protected boolean calculateEnabled() {
				return true;
			}

			@Override
			public void run() {
				try {
					IAction refAction = LayoutViewerEditorPart.this
							.getActionRegistry().getAction(actionId);
					if (refAction != null && refAction.isEnabled()) {
						refAction.run();
					}
				} catch (Throwable exception) {
					Logs.logError(exception, exception.getLocalizedMessage(),
							WRUIPlugin.getDefault().getBundle());
				}
			}
		};
		keyHandler.put(KeyStroke.getPressed(character, keyCode, SWT.MOD1),
				action);
		action.setAccelerator(keyAcc);
	}

	/**
	 * Does nothing unless this part's editor is the workbench's active editor. Otherwise it
	 * refreshes every UpdateAction in the registry, including those the configurations added.
	 */
	public void updateSelectionActions() {
		if (getWebProjectEditor() != Workbenches.getActiveEditor()) {
			return;
		}
		for (UpdateAction action : Iterables.filter(
				ActionRegistries.actionIterable(getActionRegistry()),
				UpdateAction.class)) {
			action.update();
		}
	}

	public void addViewPageConfigurationChangeListener(
			ViewPageConfigurationChangeListenersPart.IViewPageConfigurationChangeListener listener) {
		this.fViewPageConfigurationChangeListenersPart
				.addViewPageConfigurationChangeListener(listener);
	}

	/**
	 * Card 0 is a white panel whose message depends on whether the project has the mobile nature.
	 * Then comes one card per configuration, in confs order, and each viewer's zoom manager
	 * reports to fZoomListener. Each createControl must leave a non-null grid viewer.
	 */
	public final void fillPanel(Composite parent) {
		Composite panel = new Composite(parent, SWT.NONE);
		panel.setFont(panel.getParent().getFont());
		GridDataFactory.swtDefaults().align(4, 4).grab(true, true).span(1, 1)
				.applyTo(panel);
		GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false)
				.spacing(0, 0).margins(0, 0).applyTo(panel);

		List<Composite> cardList = Lists.newArrayList();

		Composite emptyPanel = new Composite(panel, SWT.NONE);
		emptyPanel.setBackground(ColorConstants.white);
		Label label = new Label(emptyPanel, SWT.NONE);
		label.setText("");
		if (ProjectNatures.hasNature(getFile().getProject(),
				"com.cyderex.ide.MobileNature")) {
			label.setText("Select a screen or a toolbar to display its layout.");
		} else {
			label.setText("Select a page to display its layout.");
		}
		emptyPanel.setFont(emptyPanel.getParent().getFont());
		GridDataFactory.swtDefaults().indent(5, 5).applyTo(label);
		GridDataFactory.swtDefaults().align(4, 4).grab(true, true).span(1, 1)
				.applyTo(emptyPanel);
		GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false)
				.spacing(0, 0).margins(0, 0).applyTo(emptyPanel);
		cardList.add(emptyPanel);

		for (AbstractViewPageConfiguration<?> conf : this.confs) {
			cardList.add(conf.createControl(panel));
			ZoomManager zoomManager = conf.getGridGraphicalViewer()
					.getZoomManager();
			zoomManager.addZoomListener(this.fZoomListener);
		}

		this.stackLayoutHelper = new StackLayoutHelper(cardList
				.toArray(new Composite[0]));
		// Shows the empty card, matching the null currentConf that construction leaves.
		this.stackLayoutHelper.turnCard(0);
	}

	/**
	 * Only the current configuration recomputes; the others keep their state until they become
	 * current.
	 */
	private void recompute() {
		if (this.currentConf != null) {
			this.currentConf.recompute();
		}
	}

	/**
	 * Clears the helper first, so a recompute that calls getGridHelper gets a fresh one built from
	 * the current page.
	 */
	public void forceInvalidAndRecompute() {
		invalidGridHelper();
		recompute();
	}

	/**
	 * Returns null for unknown names; createNewConfResult then falls back to "standard".
	 */
	private AbstractViewPageConfiguration<?> getConfiguration(
			String name) {
		return this.confByLayoutManagerName.get(name);
	}

	/**
	 * Returns null while the empty card is shown.
	 */
	public IContentOutlinePage getContentOutlinePage() {
		if (this.currentConf != null) {
			return this.currentConf.getGridOutlinePage();
		}
		return null;
	}

	/**
	 * Ignores events once disposed, and events that do not touch this editor's project root.
	 * Example: a delta with only ATTRIBUTE_CHANGED whose attribute is documented as LAYOUT clears
	 * the helper and recomputes. The same delta on an attribute with no descriptor gets a null
	 * type, matches nothing, and is ignored.
	 */
	private void doElementChanged(MFElementChangedEvent event) {
		if (this.disposed) {
			return;
		}
		IWebProject webProject = (IWebProject) this.webProjectEditor
				.getInputModel();

		if (!event.isRootAffected(webProject)) {
			return;
		}

		boolean makeInvalid = false;

		if (this.currentConf != null) {
			// Any change to an attribute named "name" invalidates at once, whatever its element
			// type.
			if (!event.getDeltasByAttributeName("name").isEmpty()) {
				makeInvalid = true;
			}

			// The outer loop stops as soon as the name check or an earlier type has set
			// makeInvalid.
			for (Class<? extends IMFElement> publicType : this.affactedElementPublicTypes) {
				if (makeInvalid) {
					break;
				}
				for (Object deltaObject : event.getDeltas(publicType)) {
					IMFElementDelta delta = (IMFElementDelta) deltaObject;
					int kinds = delta.getKinds();

					// structural changes (kinds 0x1, 0x10, 0x1000) always invalidate
					if (((kinds & IMFElementDelta.ADDED) != 0)
							|| ((kinds & IMFElementDelta.REMOVED) != 0)
							|| ((kinds & 0x1000) != 0)) {
						makeInvalid = true;
						break;
					}

					// attribute changes invalidate only for layout-relevant attribute types
					if ((kinds & IMFElementDelta.ATTRIBUTE_CHANGED) != 0) {
						// The clipboard handler is looked up for each public type. Each changed
						// attribute name is mapped to its documented type, and a name without a
						// descriptor yields null.
						AbstractMFClipboardHandler clipboardHandler = (AbstractMFClipboardHandler) webProject
								.getClipboardHandler(publicType);
						for (String attributeName : delta
								.getChangedAttributeNames()) {
							IClipboardAttributeDescriptor attributeDescriptor = clipboardHandler
									.getAttributeDescriptorByName(attributeName);
							ModelDocAttributeType attributeType = attributeDescriptor != null ? attributeDescriptor
									.getDocAttributeType() : null;
							if ((ModelDocAttributeType.GENERAL == attributeType)
									|| (WebMLDocAttributeType.LAYOUT == attributeType)
									|| (WebMLDocAttributeType.CONDITION == attributeType)
									|| (WebMLDocAttributeType.AJAX == attributeType)) {
								makeInvalid = true;
								break;
							}
						}
					}

					if (makeInvalid) {
						break;
					}
				}
			}
		} else {
			// With the empty card showing, every event for this project calls
			// forceInvalidAndRecompute. Its recompute step does nothing then, so only the helper
			// is cleared.
			makeInvalid = true;
		}

		if (makeInvalid) {
			forceInvalidAndRecompute();
		}
	}

	/**
	 * Public and non-final, and read on each call to createNewConfResult, so changing it affects
	 * later page switches.
	 */
	public static boolean EXPERIMENT = "".equals("xxxx");

	/**
	 * For a page, it asks that page's current layout system for a validation built from
	 * getGridHelper(). This relies on setInputPage having stored the page first. Without a page,
	 * with EXPERIMENT set, it uses the system named "grid" and no validation. If the name lookup
	 * and the "standard" fallback both find nothing, NewConfResult throws NullPointerException.
	 */
	private NewConfResult createNewConfResult(IGenericPanelLike page) {
		if ((page == null) && (!EXPERIMENT)) {
			return null;
		}
		ILayoutSystem layoutSystem;
		PageValidation pageValidation;
		if (page != null) {
			layoutSystem = LayoutSystemManager.INSTANCE
					.getCurrentLayoutSystem(page);
			pageValidation = layoutSystem.getPageValidation(getGridHelper(),
					true);
		} else {
			layoutSystem = LayoutSystemManager.INSTANCE
					.getLayoutSystemByName("grid");
			pageValidation = null;
		}

		AbstractViewPageConfiguration<?> conf = getConfiguration(layoutSystem
				.getName());
		if (conf == null) {
			conf = getConfiguration("standard");
		}
		return new NewConfResult(conf, pageValidation);
	}

	/**
	 * Pairs a non-null configuration with a validation that is null when no page was given.
	 */
	private static final class NewConfResult {
		public final AbstractViewPageConfiguration<?> newConf;
		public final PageValidation pageValidation;

		private NewConfResult(AbstractViewPageConfiguration<?> newConf,
				PageValidation pageValidation) {
			this.newConf = ((AbstractViewPageConfiguration<?>) Preconditions
					.checkNotNull(newConf));
			this.pageValidation = pageValidation;
		}
	}

	/**
	 * An empty selection, or a first element that is not an EditPart, changes nothing. With a
	 * configuration, that configuration extracts the model and picks the page, and a null page
	 * keeps the current one. Without one, an IWebMLElement model leads to its page grid owner.
	 * Every return still clears the syncing flag.
	 */
	void updateSelectedElements(IStructuredSelection selection) {
		if (isSyncing()) {
			return;
		}
		try {
			setSyncingOn();
			Object firstSelectedElement = selection.getFirstElement();
			if (!(firstSelectedElement instanceof EditPart)) {
				return;
			}
			EditPart firstEditPart = (EditPart) firstSelectedElement;
			Object model = null;
			if (this.currentConf != null) {
				model = this.currentConf.extractModel(firstEditPart);
			} else if (firstEditPart.getModel() instanceof IWebMLElement) {
				model = firstEditPart.getModel();
			}
			if (model == null) {
				return;
			}
			IGenericPanelLike page = null;
			if (this.currentConf != null) {
				page = this.currentConf.getNewPage(model);
				if (page == null) {
					return;
				}
			} else if (model instanceof IWebMLElement) {
				page = GridHelper.getPageGridOwner((IWebMLElement) model);
			}

			// A page without a root element is handled as no page at all.
			if ((page != null) && (page.getRootElement() == null)) {
				page = null;
			}

			setInputPage(page, selection);
			updateSelectionActions();
		} finally {
			setSyncingOff();
		}
	}

	/**
	 * Passes an empty selection, not null, so listeners always receive a selection object.
	 */
	public void setNoPage() {
		if (isSyncing()) {
			return;
		}
		try {
			setSyncingOn();
			setInputPage(null, new StructuredSelection());
			updateSelectionActions();
		} finally {
			setSyncingOff();
		}
	}

	/**
	 * Passes through null so that the second call sees pageChanged true. This rebuilds the helper
	 * and consults the page's validation again. Example: with page P shown, listeners see P leave
	 * and then return. Unlike setNoPage, it is not guarded by the syncing flag.
	 */
	public void resetCurrentInputPage() {
		IGenericPanelLike inputPage = getInputPage();
		setInputPage(null, null);
		if (inputPage != null) {
			setInputPage(inputPage, null);
		}
	}

	/**
	 * pageChanged compares by identity. The page is stored before listeners are notified and
	 * before the configuration is resolved, because createNewConfResult reads it through
	 * getGridHelper. problemFound is true only for a changed page whose validation exists and is
	 * not READY. Listeners are notified again after the switch when the configuration changed.
	 */
	public void setInputPage(IGenericPanelLike page, IStructuredSelection sel) {
		boolean pageChanged = getInputPage() != page;

		if (pageChanged || page == null) {
			invalidGridHelper();
		}

		registerInputPage(page);

		this.fLayoutViewerInputChangeListenersPart.notifyInputPageChanged(page,
				pageChanged, sel);

		NewConfResult newConfResult = createNewConfResult(page);

		if (newConfResult != null) {
			boolean problemFound = (pageChanged)
					&& (newConfResult.pageValidation != null)
					&& (newConfResult.pageValidation.type != PageValidation.PageValidationType.READY);
			if (activeGridViewPagePart(newConfResult.newConf, sel,
					problemFound)) {
				this.fLayoutViewerInputChangeListenersPart
						.notifyInputPageChanged(page, pageChanged, sel);
			}
		} else {
			notifyIsNoAvailablePagePanel();
		}
	}

	/**
	 * Returns true exactly when the configuration identity changes. Configuration-change listeners
	 * are notified on every call, changed or not.
	 */
	private final boolean activeGridViewPagePart(
			AbstractViewPageConfiguration<?> conf, IStructuredSelection sel,
			boolean problemFound) {
		boolean result = this.currentConf != conf;
		setCurrentConfiguration(conf);
		this.fViewPageConfigurationChangeListenersPart
				.notifyViewPageConfigurationChanged(this.currentConf);
		return result;
	}

	/**
	 * Passing null turns the stack to card 0, because indexOf returns -1.
	 */
	private final void notifyIsNoAvailablePagePanel() {
		activeGridViewPagePart(null, null, false);
	}

	/**
	 * Focuses the current grid viewer's control when there is one. Failures are logged, not
	 * thrown.
	 */
	void setFocus() {
		try {
			if (this.currentConf == null) {
				return;
			}
			MFScrollingGraphicalViewer gridGraphicalViewer = this.currentConf
					.getGridGraphicalViewer();
			if (gridGraphicalViewer == null) {
				return;
			}
			gridGraphicalViewer.getControl().setFocus();
		} catch (Throwable exception) {
			Logs.logError(exception, exception.getLocalizedMessage(),
					WRUIPlugin.getDefault().getBundle());
		}
	}

	void revealCurrentHighlightSelection() {
		if (this.currentConf != null) {
			this.currentConf.revealCurrentHighlightSelection();
		}
	}

	/**
	 * Covers every configuration, not only the current one, so hidden cards keep no highlight.
	 */
	void hideAllHighlightSelections() {
		for (AbstractViewPageConfiguration<?> conf : this.confs) {
			conf.hideAllHighlightSelections();
		}
	}

	/**
	 * Looks up undo and redo on each stack change. In a read-only editor neither is registered, so
	 * the null checks skip both.
	 */
	private final CommandStackListener fCommandStackListener = new CommandStackListener() {
		public void commandStackChanged(EventObject event) {
			IAction undoAction = LayoutViewerEditorPart.this.getActionRegistry().getAction(
					ActionFactory.UNDO.getId());
			if (undoAction != null) {
				((UpdateAction) undoAction).update();
			}
			IAction redoAction = LayoutViewerEditorPart.this.getActionRegistry().getAction(
					ActionFactory.REDO.getId());
			if (redoAction != null) {
				((UpdateAction) redoAction).update();
			}
		}
	};

	/**
	 * Forwards every event; doElementChanged does the disposed check and the filtering.
	 */
	private final IMFElementChangedListener fMFElementChangedListener = new IMFElementChangedListener() {
		public void elementChanged(MFElementChangedEvent event) {
			LayoutViewerEditorPart.this.doElementChanged(event);
		}
	};

	/**
	 * A zoom change on any configuration's viewer refreshes the actions, but only while this
	 * editor is active.
	 */
	private final ZoomListener fZoomListener = new ZoomListener() {
		public void zoomChanged(double zoom) {
			updateSelectionActions();
		}
	};

	/**
	 * Listeners are attached to every configuration, so they stay connected across configuration
	 * switches. getSelection reads the current configuration or returns EMPTY, and setSelection
	 * throws UnsupportedOperationException.
	 */
	private final ISelectionProvider fSelectionProvider = new ISelectionProvider() {
		public void addSelectionChangedListener(
				ISelectionChangedListener listener) {
			for (AbstractViewPageConfiguration<?> conf : LayoutViewerEditorPart.this.confs) {
				conf.addSelectionChangedListener(listener);
			}
		}

		public ISelection getSelection() {
			if (LayoutViewerEditorPart.this.currentConf != null) {
				return LayoutViewerEditorPart.this.currentConf.getSelection();
			}
			return StructuredSelection.EMPTY;
		}

		public void removeSelectionChangedListener(
				ISelectionChangedListener listener) {
			for (AbstractViewPageConfiguration<?> conf : LayoutViewerEditorPart.this.confs) {
				conf.removeSelectionChangedListener(listener);
			}
		}

		public void setSelection(ISelection selection) {
			throw new UnsupportedOperationException();
		}
	};
}
