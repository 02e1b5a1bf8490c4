/*
 * Hosts the definitions editor page as a stack of five panel cards: empty, module bag, action bag,
 * module container and action container. Only one card is visible at a time. fillFormBody creates
 * the cards and records each panel's card index in a bimap. updateControls runs on every model
 * change and editor selection change: it picks the panel for the editor's current elements, turns
 * to that card, clears the other panels when the card changes, and updates the chosen panel with
 * the outline selection. isActive and directEdit use the same index map, so they need fillFormBody
 * to have run first.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.base.Preconditions;
import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.dialogs.StackLayoutHelper;
import com.cyderex.commons.eclipse.ui.viewers.Selections;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFElementChangedEvent;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.ide.model.IActionDefinitionsBag;
import com.cyderex.ide.model.IGenericModuleDefinition;
import com.cyderex.ide.model.IModuleDefinitionsBag;
import com.cyderex.ide.ui.WRUIPlugin;

import java.util.List;

import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

final class DefinitionsEditorPagePart extends AbstractWebEditorPagePart {

	private StackLayoutHelper stackLayoutHelper;

	/**
	 * Two-way map between card index and panel part, built once in fillFormBody and null before it
	 * runs.
	 */
	private BiMap<Integer, AbstractDefinitionsEditorPanelPart> panelPartByIndex;

	private final AbstractDefinitionsEditorPanelPart fDefinitionsEditorEmptyPanelPart = new DefinitionsEditorEmptyPanelPart(
			this);

	private final AbstractDefinitionsEditorPanelPart fModuleDefinitionsBagEditorPanelPart = new DefinitionsBagEditorPanelPart(
			this, true);

	private final AbstractDefinitionsEditorPanelPart fActionDefinitionsBagEditorPanelPart = new DefinitionsBagEditorPanelPart(
			this, false);

	private final AbstractDefinitionsEditorPanelPart fModuleDefinitionsEditorPanelPart = new ModuleDefinitionContainerEditorPanelPart(
			this, true);

	private final AbstractDefinitionsEditorPanelPart fActionDefinitionsEditorPanelPart = new ModuleDefinitionContainerEditorPanelPart(
			this, false);

	private ScrolledForm form;

	public DefinitionsEditorPagePart(MFGraphEditor graphEditor) {
		super(graphEditor);
	}

	@Override
	protected boolean fillToolBarManager(final IToolBarManager toolBarManager) {
		return false;
	}

	@Override
	protected void doInitTitleBar(ScrolledForm form, Composite parent) {
		super.doInitTitleBar(form, parent);
		// The form is kept so that later panel clear and update calls can use it.
		this.form = Preconditions.checkNotNull(form);
	}

	@Override
	void fillFormBody(Composite contentPanel) {
		GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false)
				.spacing(0, 0).margins(6, 0).extendedMargins(0, 0, 0, 6)
				.applyTo(contentPanel);

		Composite mainPanel = new Composite(contentPanel, SWT.NONE);
		mainPanel.setFont(mainPanel.getParent().getFont());
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL)
				.grab(true, true).span(1, 1).applyTo(mainPanel);
		GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false)
				.spacing(0, 0).margins(0, 0).applyTo(mainPanel);
		ImmutableBiMap.Builder<Integer, AbstractDefinitionsEditorPanelPart> mapBuilder = ImmutableBiMap
				.builder();
		List<Composite> cards = Lists.newArrayList();
		// The order of these calls fixes the card indexes: empty 0, module bag 1, action bag 2,
		// module container 3, action container 4.
		buildPanel(cards, mainPanel, mapBuilder, fDefinitionsEditorEmptyPanelPart);
		buildPanel(cards, mainPanel, mapBuilder, fModuleDefinitionsBagEditorPanelPart);
		buildPanel(cards, mainPanel, mapBuilder, fActionDefinitionsBagEditorPanelPart);
		buildPanel(cards, mainPanel, mapBuilder, fModuleDefinitionsEditorPanelPart);
		buildPanel(cards, mainPanel, mapBuilder, fActionDefinitionsEditorPanelPart);
		panelPartByIndex = mapBuilder.build();
		stackLayoutHelper = new StackLayoutHelper(cards.toArray(new Composite[0]));
		// The empty panel is shown until the first updateControls picks a real one.
		stackLayoutHelper.turnCard(fDefinitionsEditorEmptyPanelPart
				.getControlPanel());
	}

	private static void buildPanel(
			List<Composite> cards,
			Composite mainPanel,
			ImmutableBiMap.Builder<Integer, AbstractDefinitionsEditorPanelPart> mapBuilder,
			AbstractDefinitionsEditorPanelPart panelPart) {
		// The index is read before the control is added, so it equals the control's position in
		// cards, which is the index StackLayoutHelper uses.
		mapBuilder.put(cards.size(), panelPart);
		cards.add(panelPart.createControl(mainPanel));
	}

	private void updateControls() {
		try {
			int activeCardIndex = stackLayoutHelper.getActiveCardIndex();
			// A null element makes checkNotNull throw; the outer catch logs it and the update is
			// skipped.
			IMFElement graphEditorElement = Preconditions.checkNotNull(getGraphEditor()
					.getGraphEditorElement());
			IMFElement graphEditorInputElement = Preconditions.checkNotNull(getGraphEditor()
					.getGraphEditorInputElement());
			AbstractDefinitionsEditorPanelPart requiredPanelPart = getPanelPartFor(graphEditorElement, graphEditorInputElement);
			Preconditions.checkNotNull(requiredPanelPart);
			int requiredCardIndex = panelPartByIndex.inverse().get(
					requiredPanelPart);
			// Other panels are cleared only when the card actually changes, not on every refresh
			// of the same card.
			if (requiredCardIndex != activeCardIndex) {
				stackLayoutHelper.turnCard(requiredCardIndex);
				/*
				 * clear all the not active panels when the panel change
				 */
				for (AbstractDefinitionsEditorPanelPart panelPart : panelPartByIndex
						.values()) {
					if (requiredPanelPart == panelPart)
						continue;
					// Each clear is guarded separately so that one failing panel does not stop the
					// others from being cleared.
					try {
						panelPart.clear(form);
					} catch (Throwable exception) {
						Logs.logError(exception, WRUIPlugin.getDefault()
								.getBundle());
					}
				}
			}
			IContentOutlinePage contentOutlinePage = getGraphEditor().getOutlinePage();
			// Without an outline page, panels receive an empty selection.
			ISelection selection = contentOutlinePage != null ? contentOutlinePage.getSelection() : Selections.EMPTY; 
			requiredPanelPart.update(graphEditorElement, graphEditorInputElement, selection, form);
		} catch (Throwable exception) {
			Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
		}
	}

	private AbstractDefinitionsEditorPanelPart getPanelPartFor(IMFElement graphEditorElement, IMFElement graphEditorInputElement) {
		// The input element is tested first, so an input that is a bag gets the bag panel.
		// Otherwise the editor element's bag type picks the container panel; for example, a
		// module-bag editor with a nested input gets card 3.
		if (graphEditorInputElement instanceof IModuleDefinitionsBag)
			return fModuleDefinitionsBagEditorPanelPart;
		if (graphEditorInputElement instanceof IActionDefinitionsBag)
			return fActionDefinitionsBagEditorPanelPart;
		if (graphEditorElement instanceof IModuleDefinitionsBag)
			return fModuleDefinitionsEditorPanelPart;
		if (graphEditorElement instanceof IActionDefinitionsBag)
			return fActionDefinitionsEditorPanelPart;
		// A null input or a generic module definition quietly gets the empty panel; any other
		// element is logged first and then falls back to it.
		if (graphEditorInputElement == null
				|| graphEditorInputElement instanceof IGenericModuleDefinition)
			return fDefinitionsEditorEmptyPanelPart;
		Logs.logError("Unsupported element "
				+ graphEditorInputElement);
		return fDefinitionsEditorEmptyPanelPart;
	}

	@Override
	public void refresh(MFElementChangedEvent event) {
		updateControls();
	}

	@Override
	protected void doNotifyMultiEditorSelectionChanged(MFGraphEditor graphEditor, ISelection selection) {
		updateControls();
	}

	@Override
	public void dispose() {
		// The outer catch also covers dispose being called before fillFormBody, when
		// panelPartByIndex is still null.
		try {
			/*
			 * dispose all panels
			 */
			for (AbstractDefinitionsEditorPanelPart panelPart : panelPartByIndex
					.values()) {
				try {
					panelPart.dispose();
				} catch (Throwable exception) {
					Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
				}
			}
		} catch (Throwable exception) {
			Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
		}
	}

	/**
	 * True only if this graph editor is the multi-editor's active one, the given panel's card is
	 * showing, and the graph panel is hidden.
	 */
	boolean isActive(
			AbstractDefinitionsEditorPanelPartWithList definitionsEditorPanelPartWithList) {
		if (getGraphEditor().getMultiEditor().getActiveGraphEditor() != getGraphEditor())
			return false;
		int index = panelPartByIndex.inverse().get(
				definitionsEditorPanelPartWithList);
		if (stackLayoutHelper.getActiveCardIndex() != index)
			return false;
		return !getGraphEditor().isShowingGraphPanel();
	}

	/**
	 * Activates the multi-editor, then forwards to the visible card's panel; that panel must be a
	 * list panel part, as the cast requires.
	 */
	void directEdit(IMFElement element) {
		Workbenches.getActivePage().activate(getGraphEditor().getMultiEditor());
		AbstractDefinitionsEditorPanelPart definitionsEditorPanelPart = panelPartByIndex
				.get(stackLayoutHelper.getActiveCardIndex());
		((AbstractDefinitionsEditorPanelPartWithList) definitionsEditorPanelPart)
				.directEdit(element);
	}

}
