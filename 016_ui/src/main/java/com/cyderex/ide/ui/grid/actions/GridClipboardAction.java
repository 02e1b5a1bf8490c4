/*
 * Wraps a clipboard action so that it can act as a lazy-selection action in the grid views. Its
 * id, text, tooltip and images are copied from the wrapped action when it is built, and later text
 * changes are forwarded by a listener. Enablement queries, runs and updates all go to the wrapped
 * action.
 */
package com.cyderex.ide.ui.grid.actions;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.actions.AbstractClipboardAction;
import com.cyderex.commons.mf.ui.actions.ILazySelectionAction2;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.grid.views.AbstractViewPageConfiguration;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IWorkbenchPart;

/**
 * The wrapped action is the source of truth: this class keeps no selection-based enablement of its
 * own.
 */
public final class GridClipboardAction extends LazySelectionAction implements
		ILazySelectionAction2 { 
	/**
	 * The expression is false, so the debug traces in setEnabled and isEnabled print nothing.
	 */
	public static final boolean DEBUG = "".equals("2"); //$NON-NLS-1$ //$NON-NLS-2$
	private final AbstractClipboardAction fWrappedAction;
	/**
	 * Holds the last value passed to setEnabled and is read only by the debug trace.
	 */
	private boolean oldEnabled;

	public GridClipboardAction(final IWorkbenchPart workbenchPart,
			final AbstractClipboardAction wrappedAction,
			final AbstractViewPageConfiguration<?> conf) {
		super(workbenchPart);
		Preconditions.checkNotNull(conf);
		this.fWrappedAction = wrappedAction;
		Preconditions.checkNotNull(wrappedAction);
		// Builds the id by prefixing the wrapped id, so wrappers of different clipboard actions
		// get different ids.
		setId(GridClipboardAction.class.getSimpleName() + '.'
				+ fWrappedAction.getId());
		fWrappedAction.addPropertyChangeListener(new IPropertyChangeListener() {

			@Override
			public void propertyChange(final PropertyChangeEvent event) {
				try {
					final String prop = event.getProperty();
					// Only TEXT changes are mirrored. Tooltip and image changes after construction
					// are not forwarded.
					if (Action.TEXT.equals(prop)) {
						setText(fWrappedAction.getText());
					}
				} catch (final Throwable exception) {
					// Errors are logged rather than thrown, so one bad listener does not stop the
					// property notification.
					Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
				}
			}
		});
		setText(fWrappedAction.getText());
		setToolTipText(fWrappedAction.getToolTipText());
		setImageDescriptor(fWrappedAction.getImageDescriptor());
		setDisabledImageDescriptor(fWrappedAction
				.getDisabledImageDescriptor());
	}

	@Override
	public void setEnabled(final boolean enabled) {
		super.setEnabled(enabled);
		if (DEBUG) {
			System.out.println(getText() + " setEnabled: " + oldEnabled + " => " + enabled); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		// The recorded value does not affect isEnabled, which always asks the wrapped action.
		this.oldEnabled = enabled; 
	}

	protected final boolean calculateEnabled() {
		return fWrappedAction.calculateEnabled();
	}

	@Override
	public final boolean isEnabled() {
		// Ignores the state stored by super.setEnabled and returns the wrapped action's live
		// state.
		final boolean enabled = fWrappedAction.isEnabled();
		if (DEBUG) {
			System.out.println(getText() + " isEnabled=" + enabled); //$NON-NLS-1$ 
		}
		return enabled;
	}

	@Override
	public final void runWithEvent(final Event event) {
		super.runWithEvent(event);
	}

	@Override
	public void run() {
		try {
			// A disabled wrapped action raises IllegalStateException, which the catch below logs
			// instead of running the action.
			Preconditions.checkState(fWrappedAction.isEnabled(), "Action %s not enabled", //$NON-NLS-1$
					getId());
			fWrappedAction.run();
		} catch (final Throwable exception) {
			Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin
					.getDefault().getBundle());
		}
	}

	@Override
	public final void update() {
		fWrappedAction.update();
		// Updates the wrapped action first, so that refresh sees its new state.
		refresh();
	}

}
