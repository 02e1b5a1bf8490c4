/*
 * Base class for native plugin UI parts that build their control once, optionally inside a titled
 * or collapsible section, and are then updated and disposed through final template methods.
 * Subclasses supply the layout, content, update and disposal steps. createControl, update and
 * dispose all fail with IllegalStateException once the part is disposed. An updating flag,
 * readable by subclasses, is true only while doUpdate runs.
 */
package com.cyderex.ide.units.internal.nativ.editors;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

abstract class AbstractNativePluginPart implements INativePluginPart {

	private boolean disposed;

	private Composite fControlPanel;

	protected static final int NATIVE_PLUGIN_NAME_WIDTH = 150;

	final NativePluginsPage fNativePluginPage;

	private final String fTitle;

	private final boolean fHasTitle;

	private final boolean fCanBeExpanded;

	private final boolean fStartExpanded;

	/**
	 * Stays null when the part has neither a title nor expansion, and setExpanded needs it to
	 * exist.
	 */
	private Section section;

	private boolean updating;

	AbstractNativePluginPart(NativePluginsPage nativePluginPage, String title,
			boolean canBeExpanded, boolean startExpanded) {
		fNativePluginPage = Preconditions.checkNotNull(nativePluginPage);
		fTitle = Strings.nullToEmpty(title);
		// A null title becomes "", so null and empty both mean no title.
		fHasTitle = !Strings.isNullOrEmpty(fTitle);
		fCanBeExpanded = canBeExpanded;
		fStartExpanded = startExpanded;
		// A part that starts collapsed must be collapsible; startExpanded false with canBeExpanded
		// false throws IllegalArgumentException.
		if (!fStartExpanded) {
			Preconditions.checkArgument(fCanBeExpanded);
		}
	}

	protected final void checkState() {
		Preconditions.checkState(!disposed, "Disposed");
	}

	@Override
	public final Composite createControl(Composite parent, FormToolkit toolkit) {
		checkState();
		Preconditions.checkState(fControlPanel == null,
				"Control already created");
		fControlPanel = createControlPanel(parent, toolkit);
		Preconditions.checkNotNull(fControlPanel);
		return fControlPanel;
	}

	protected final Composite getControlPanel() {
		return fControlPanel;
	}

	final boolean isControlReady() {
		if (fControlPanel != null && !fControlPanel.isDisposed()) {
			return true;
		}
		return false;
	}

	private final Composite createControlPanel(Composite parent,
			FormToolkit toolkit) {
		Composite controlPanel = new Composite(parent, SWT.NONE);
		controlPanel.setFont(controlPanel.getParent().getFont());
		controlPanel.setBackground(ColorConstants.white);
		applyLayout(controlPanel);
		Composite contentPanel;
		if (fHasTitle || fCanBeExpanded) {
			// Style by case: titled and expandable gives TWISTIE|EXPANDED|TITLE_BAR, untitled and
			// expandable adds NO_TITLE, and titled but fixed gives TITLE_BAR only.
			section = toolkit.createSection(controlPanel, (fHasTitle ? 0
					: Section.NO_TITLE)
					| (fCanBeExpanded ? Section.TWISTIE | Section.EXPANDED : 0)
					| Section.TITLE_BAR);
			section.setText(fTitle);
			if (fCanBeExpanded) {
				// When expandable, the content is the section's client, so the twistie hides it;
				// otherwise it is a sibling under the control panel and the section is just a
				// title bar that grabs horizontal space only.
				contentPanel = toolkit.createComposite(section);
				section.setClient(contentPanel);
				GridDataFactory.fillDefaults().grab(true, true)
						.applyTo(section);
				GridLayoutFactory.fillDefaults().applyTo(section);
			} else {
				GridDataFactory.fillDefaults().grab(true, false)
						.applyTo(section);
				GridLayoutFactory.fillDefaults().applyTo(section);
				contentPanel = new Composite(controlPanel, SWT.NONE);
				contentPanel.setFont(contentPanel.getParent().getFont());
			}
			contentPanel.setBackground(controlPanel.getBackground());
			toolkit.paintBordersFor(contentPanel);
			GridDataFactory.fillDefaults().grab(true, true)
					.applyTo(contentPanel);
			GridLayoutFactory.fillDefaults().spacing(0, 0)
					.applyTo(contentPanel);
		} else {
			contentPanel = controlPanel;
		}
		// Content is filled while a collapsible section still carries the EXPANDED style, and only
		// then is the start state applied.
		fillContentPanel(contentPanel, toolkit);
		if (section != null) {
			section.setExpanded(fStartExpanded);
		}
		return controlPanel;
	}

	abstract void applyLayout(Composite parent);

	abstract void fillContentPanel(Composite contentPanel, FormToolkit toolkit);

	final void setExpanded(boolean expanded) {
		section.setExpanded(expanded);
	}

	@Override
	public final void dispose() {
		checkState();
		try {
			doDispose();
		} finally {
			// Marked disposed even if doDispose throws, so a second dispose fails in checkState
			// instead of running doDispose again.
			disposed = true;
		}
	}

	abstract void doDispose();

	@Override
	public final void update() {
		checkState();
		updating = true;
		try {
			doUpdate();
		} finally {
			// Reset in finally so an exception from doUpdate cannot leave isUpdating stuck at
			// true.
			updating = false;
		}
	}

	protected final boolean isUpdating() {
		return updating;
	}

	abstract void doUpdate();

	// -------------------------------------------------------------------------
	// support
	// -------------------------------------------------------------------------

	abstract static class InternalSelectionAdapter implements SelectionListener {

		/**
		 * A default selection is routed to widgetSelected, so subclasses handle both events in one
		 * method.
		 */
		@Override
		public final void widgetDefaultSelected(SelectionEvent e) {
			widgetSelected(e);
		}

	}

}
