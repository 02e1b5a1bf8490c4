/*
 * Base for one section of the project editor main page. createControl builds either a titled,
 * optionally collapsible form Section or a plain composite. It lays out the subclass control
 * beside an optional buttons column and attaches a context menu that is rebuilt each time it
 * opens. refresh, driven by model change events or by setEnabled, re-reads the control, applies
 * the enabled flag and refreshes the buttons, but only after createControl has run. Commands go to
 * the graph editor's command stack, and failures in dispose, execute, the context menu and
 * selection notification are logged rather than thrown.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.forms.Forms;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFElementChangedEvent;
import com.cyderex.commons.mf.ui.MFEditDomain;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.explorer.views.WRExplorerLabelProvider;
import com.cyderex.ide.ui.explorer.views.WRExplorerView;

import javax.annotation.Nonnull;

import org.eclipse.gef.commands.Command;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.events.IExpansionListener;
import org.eclipse.ui.forms.widgets.Section;

abstract class AbstractProjectEditorSubPart {

	/**
	 * Suffix of the per-class preference key that stores a section's expanded state.
	 */
	private static final String EXPAND_SECTION = "EXPAND_SECTION";

	protected static final WRExplorerLabelProvider EXPLORER_LABEL_PROVIDER = WRExplorerView.createLabelProvider();

	private final ProjectEditorMainPagePart fMainPart;
	private Control fControl;
	private final String fTitle;
	private final String fDescription;
	private boolean fIsEnabled = true;

	public AbstractProjectEditorSubPart(ProjectEditorMainPagePart mainPart, String title, String description) {
		fMainPart = mainPart;
		Preconditions.checkNotNull(mainPart);
		fTitle = Strings.emptyToNull(title);
		fDescription = Strings.emptyToNull(description);
		// Registers the default expanded state under the class-based key, so a stored user choice
		// later overrides isExpandedAsDefault. Both methods run from the constructor, before
		// subclass fields are initialized, so overrides must not depend on those fields.
		WRUIPlugin.getDefault().getPreferenceStore().setDefault(getExpandPreferenceId(), isExpandedAsDefault());
	}
	
	final void dispose() {
		try {
			doDispose();
		} catch (Throwable exception) {
			Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
		}
	}
	
	abstract void doDispose();

	protected boolean isExpandedAsDefault() {
		return true;
	}
	
	protected String getExpandPreferenceId() {
		// The key is the runtime simple class name plus the suffix, so a class named FooPart uses
		// "FooPartEXPAND_SECTION".
		return getClass().getSimpleName() + EXPAND_SECTION;
	}
	
	protected final String getTitle() {
		return fTitle;
	}

	public final void setEnabled(boolean enabled) {
		// Does nothing when the flag is unchanged; otherwise refresh(null) forces a refresh that
		// bypasses event filtering.
		if (isEnabled() == enabled) {
			return;
		}
		fIsEnabled = enabled;
		refresh(null);
	}

	public final boolean isEnabled() {
		return fIsEnabled;
	}

	final IMFElement getGraphEditorElement() {
		IMFElement element = fMainPart.getGraphEditor().getGraphEditorElement();
		// Throws NullPointerException when the graph editor has no element.
		Preconditions.checkNotNull(element);
		return element;
	}

	protected final void execute(Command command) {
		// Failures, including a missing edit domain, are logged and swallowed, so callers cannot
		// tell whether the command ran.
		try {
			MFEditDomain editDomain = fMainPart.getGraphEditor().getEditDomain();
			Preconditions.checkNotNull(editDomain, "Missing edit domain");
			editDomain.getCommandStack().execute(command);
		} catch (Throwable exception) {
			Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
		}
	}

	protected final ProjectEditorMainPagePart getMainPart() {
		return fMainPart;
	}
	
	protected boolean isExpandable() {
		return true;
	}
	
	/**
	 * A non-null value overrides both the default and the stored preference. The base returns
	 * true, so a subclass must return null to let the preference decide.
	 */
	protected Boolean getForcedExpandableState() {
		return true;
	}

	public final Control createControl(Composite parent) {
		Preconditions.checkState(fControl == null, "Control already created");
		boolean hasButtonsPanel = hasButtonsPanel();
		Composite controlParent = null;
		Composite layoutParent = null;
		Section section = null;
		if (fTitle != null) {
			// TITLE_BAR is always set, DESCRIPTION only when a description exists, and TWISTIE
			// with initial EXPANDED only when the section is expandable.
			section = ProjectEditorMainPagePart.getFormToolkit().createSection(parent, (fDescription != null ? Section.DESCRIPTION : 0) | Section.TITLE_BAR | (isExpandable() ? Section.EXPANDED | Section.TWISTIE : 0));
			section.setText(fTitle);
			Composite mainArea = ProjectEditorMainPagePart.getFormToolkit().createComposite(section);
			GridDataFactory.fillDefaults().grab(true, true).applyTo(mainArea);
			ProjectEditorMainPagePart.getFormToolkit().paintBordersFor(mainArea);
			section.setClient(mainArea);
			controlParent = mainArea;
			layoutParent = section;
			boolean expandFlag;
			boolean usePreference;
			// A non-expandable section is expanded with no preference. A forced state is applied
			// as given. A null forced state reads the stored preference and then keeps it updated.
			if (!isExpandable()) {
				expandFlag = true;
				usePreference = false;
			} else {
				Boolean b = getForcedExpandableState();
				if (b != null) {
					expandFlag = b.booleanValue();
					usePreference = false;
				} else {
					expandFlag = WRUIPlugin.getDefault().getPreferenceStore().getBoolean(getExpandPreferenceId());
					usePreference = true;
				}
			}
			section.setExpanded(expandFlag);
			if (usePreference) {
				section.addExpansionListener(new IExpansionListener() {

					@Override
					public void expansionStateChanging(ExpansionEvent e) {
						
					}

					@Override
					public void expansionStateChanged(ExpansionEvent e) {
						// Persists the new state and re-lays out the page, because collapsing or
						// expanding changes the section's height.
						WRUIPlugin.getDefault().getPreferenceStore().setValue(getExpandPreferenceId(), e.getState());
		                getMainPart().relayoutContentPanel();
					}
				});
			}
			ToolBarManager toolBarManager = Forms.addToolBar(section);
			fillToolBarManager(toolBarManager);
		} else {
			controlParent = ProjectEditorMainPagePart.getFormToolkit().createComposite(parent);
			layoutParent = controlParent;
		}
		Preconditions.checkNotNull(layoutParent);
		// minSize keeps at least 20 pixels of height for the section or plain composite.
		GridDataFactory.fillDefaults().grab(true, true).indent(0, 0).minSize(SWT.DEFAULT, 20).applyTo(layoutParent);
		Preconditions.checkNotNull(controlParent);
		// Two columns when a buttons panel follows the subclass control, otherwise one.
		GridLayoutFactory.swtDefaults().numColumns(hasButtonsPanel ? 2 : 1).margins(0, 0).extendedMargins(0, 0, 0, 0).applyTo(controlParent);
		if (fDescription != null) {
			if (section != null) {
				section.setDescription(fDescription);
			} else {
				// Without a section there is no description area, so the description becomes
				// read-only wrapped text placed above the control.
				Text text = new Text(controlParent, SWT.MULTI | SWT.WRAP);
				text.setEditable(false);
				text.setText(fDescription);
				GridDataFactory.fillDefaults().grab(true, false).applyTo(text);
				ProjectEditorMainPagePart.getFormToolkit().adapt(text, false, false);
			}
		}
		// doCreateControl must return non-null. A null result fails the check below and leaves
		// fControl null, so refresh stays a no-op and creation may be retried.
		fControl = doCreateControl(controlParent);
		Preconditions.checkNotNull(fControl);
		MenuManager popupMenuManager = new MenuManager();
		popupMenuManager.addMenuListener(new IMenuListener() {
			
			@Override
			public void menuAboutToShow(IMenuManager manager) {
				try {
					// The menu is emptied and rebuilt on every opening so its entries reflect the
					// current state.
					manager.removeAll();
					buildContextMenu(manager);
				} catch (Throwable exception) {
					Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
				}
			}
		});
		Menu menu = popupMenuManager.createContextMenu(fControl);
		fControl.setMenu(menu);
		if (hasButtonsPanel) {
			Composite buttonsPanel = ProjectEditorMainPagePart.getFormToolkit().createComposite(controlParent);
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(false, false).applyTo(buttonsPanel);
			GridLayoutFactory.swtDefaults().margins(0, 0).applyTo(buttonsPanel);
			addButtons(buttonsPanel);
			// Filler that grabs the remaining vertical space, so the buttons stay packed at the
			// top of the column.
			Composite fooPanel = new Composite(buttonsPanel, SWT.NONE);
			fooPanel.setFont(fooPanel.getParent().getFont());
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.BEGINNING).grab(true, true).minSize(SWT.DEFAULT, 1).applyTo(fooPanel);
			GridLayoutFactory.swtDefaults().applyTo(fooPanel);
			ProjectEditorMainPagePart.getFormToolkit().adapt(fooPanel);
		}
		return fControl;
	}
	
	protected void buildContextMenu(IMenuManager manager) {
	}

	protected void fillToolBarManager(ToolBarManager toolBarManager) {
	}

	protected void addButtons(Composite buttonsPanel) {
	}

	abstract Control doCreateControl(Composite parent);

	boolean hasButtonsPanel() {
		return true;
	}

	public final void refresh(MFElementChangedEvent event) {
		// A refresh before createControl is ignored. A null event skips isAffected and always
		// refreshes.
		if (fControl == null) {
			return;
		}
		if (event != null && !isAffected(event)) {
			return;
		}
		refreshControl();
		fControl.setEnabled(isEnabled());
		refreshButtons();
	}

	abstract boolean isAffected(@Nonnull MFElementChangedEvent event);

	protected void refreshButtons() {
	}

	abstract void refreshControl();

	public final void notifyMultiEditorSelectionChanged(ISelection selection) {
		try {
			doNotifyMultiEditorSelectionChanged(selection);
		} catch (Throwable exception) {
			Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
		}
	}
	
	void doNotifyMultiEditorSelectionChanged(ISelection selection) {
	}

}
