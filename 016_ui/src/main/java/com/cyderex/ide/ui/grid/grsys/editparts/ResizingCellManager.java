/*
 * Tracks whether the including key is held on any hooked graphical viewer control and broadcasts
 * changes to registered listeners. A single shared instance hooks one listener object onto each
 * viewer's control for key and focus events. Pressing the including key switches the mode on, and
 * releasing it or losing focus switches it off. setIncludingMode fires an event only when the
 * state actually changes. Viewers must be unhooked through the same viewer object they were hooked
 * with, since the control is looked up in the map that hook fills.
 */
package com.cyderex.ide.ui.grid.grsys.editparts;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.ide.ui.WRUIPlugin;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.widgets.Control;

public final class ResizingCellManager {
	
	static final String INCLUDING_KEY_LABEL = "CTRL";
	/**
	 * Compared with KeyEvent.keyCode on both press and release.
	 */
	static final int INCLUDING_KEY_CODE = 0x00040000;
	
	public static final ResizingCellManager INSTANCE = new ResizingCellManager();
		
	/**
	 * Null until the first key or focus event; isIncludingMode treats null as off.
	 */
	private Boolean includingModeState;
	
	/**
	 * One listener instance is shared by all hooked controls, so each control adds and removes the
	 * same object.
	 */
	private final ControlListener controlListener = new ControlListener(this);
	private final Set<Control> hookedControls = Sets.newHashSet();
	/**
	 * Remembers each viewer's control so unhook removes the listeners from the control that was
	 * actually hooked.
	 */
	private final Map<MFScrollingGraphicalViewer, Control> viewerControls = Maps.newHashMap();

	private ResizingCellManager() {
		super();
	}
	
	ResizeCellTracker createTracker(AbstractCellEditPart<?> cellEditPart, int availableDirections, ResizeCellHandle resizeCellHandle) {
		return new ResizeCellTracker(cellEditPart, availableDirections, resizeCellHandle);
	}

	public boolean isIncludingMode() {		
		if ((includingModeState != null) && (includingModeState)) {
			return true;
		} else {
			return false;
		}		
	}
	
	public void hook(final MFScrollingGraphicalViewer gridGraphicalViewer) {
		try {
			Preconditions.checkNotNull(gridGraphicalViewer);
			final Control ctrl = gridGraphicalViewer.getControl();
			Preconditions.checkNotNull(ctrl);
			viewerControls.put(gridGraphicalViewer, ctrl);
			hook(ctrl);
		} catch (Throwable exception) {
			Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
		}
	}
	
	private void hook(Control control) {
		Preconditions.checkNotNull(control);
		// Rehooking first unhooks, so the listener is never registered twice on one control.
		if (this.hookedControls.contains(control)) {
			Logs.logWarning("Control already hooked", WRUIPlugin.getDefault().getBundle());
			unhook(control);
		}
		this.hookedControls.add(control);
		control.addKeyListener(controlListener);
		control.addFocusListener(controlListener);
	}
	
	public void unhook(final MFScrollingGraphicalViewer gridGraphicalViewer) {
		try {
			Preconditions.checkNotNull(gridGraphicalViewer);
			// An unknown viewer yields null here, which the check in unhook turns into a logged
			// error before the map removal runs.
			final Control ctrl = viewerControls.get(gridGraphicalViewer);
			unhook(ctrl);
			viewerControls.remove(gridGraphicalViewer);
		} catch (Throwable exception) {
			Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
		}
	}
	
	private void unhook(Control control) {
		Preconditions.checkNotNull(control);
		if (!this.hookedControls.contains(control)) {
			Logs.logWarning("Control is not hooked", WRUIPlugin.getDefault().getBundle());
		}
		this.hookedControls.remove(control);
		// A disposed control is only dropped from the set; its listeners are not removed.
		if (!control.isDisposed()) {
			control.removeFocusListener(controlListener);
			control.removeKeyListener(controlListener);	
		}
	}
	
	boolean setIncludingMode(boolean newIncludingMode) {
		// The first call always notifies, even when it sets false, because the state starts as
		// null.
		if ((this.includingModeState != null) && 
				(this.includingModeState == newIncludingMode)) {
			return false;
		} 
		
		this.includingModeState = newIncludingMode;
		notifyIncludingModeStateChanged(
				new IncludingModeStateChangedEvent(includingModeState));
		return true;
	}
	
	private static final class ControlListener implements FocusListener, KeyListener {
		private final ResizingCellManager fManager;
		private ControlListener(ResizingCellManager manager) {
			super();
			fManager = manager;
			Preconditions.checkNotNull(manager);
		}
		
		public void keyPressed(final KeyEvent e) {
			if (e.keyCode == INCLUDING_KEY_CODE) {
				fManager.setIncludingMode(true);
			} 
		}
		
		public void keyReleased(final KeyEvent e) {
			if (e.keyCode == INCLUDING_KEY_CODE) {
				fManager.setIncludingMode(false);
			}
		}

		/**
		 * Forcing the mode off on focus loss keeps it from staying on when the key is released
		 * while another control has focus.
		 */
		public void focusLost(final FocusEvent e) {
			fManager.setIncludingMode(false);
		}

		public void focusGained(final FocusEvent e) {
			// nothing
		}
	}
	
	public static interface IIncludingModeStateListener {
		public void includingModeStateChanged(IncludingModeStateChangedEvent event);
	}

	private final List<IIncludingModeStateListener> includingModeStateListeners = Lists.newArrayList();

	public final void addIncludingModeStateListener(IIncludingModeStateListener listener) {
		if ((includingModeStateListeners == null) || (listener == null)) {
			return;
		}
		// Duplicates and nulls are ignored, so each listener is notified at most once per change.
		if (!includingModeStateListeners.contains(listener)) {
			includingModeStateListeners.add(listener);
		}
	}

	public final void removeIncludingModeStateListener(IIncludingModeStateListener listener) {
		if ((includingModeStateListeners == null) || (listener == null)) {
			return;
		}
		if (includingModeStateListeners.contains(listener)) {
			includingModeStateListeners.remove(listener);
		}
	}
	
	private final void notifyIncludingModeStateChanged(final IncludingModeStateChangedEvent event) {
		// Iterating over a copy lets listeners add or remove listeners during the callback. Each
		// listener's failure is logged without stopping the others.
		for (IIncludingModeStateListener listener : Lists.newArrayList(this.includingModeStateListeners)) {
			try {
				listener.includingModeStateChanged(event);
			} catch (Throwable exception) {
				Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
			}
		}
	}

	public static final class IncludingModeStateChangedEvent {
	
		/**
		 * Taken when the event is created, which is when the state change is reported.
		 */
		public final long time = System.currentTimeMillis();
		/**
		 * The new mode: true when the including key went down, false when it was released or focus
		 * was lost.
		 */
		public final boolean isDown;
		private String asString;

		private IncludingModeStateChangedEvent(final boolean isDown) {
			super();
			this.isDown = isDown;
		}

		private String computeAsString() {
			return new StringBuilder()
					.append(getClass().getSimpleName())
					.append(" {")
					.append("time=").append(this.time)
					.append(" isDown=").append(this.isDown)
					.append("}")
					.toString();
		}

		@Override
		public String toString() {
			// The text is built once and cached.
			if (asString == null) {
				asString = computeAsString();
			}
			if (asString == null) {
				asString = super.toString();
			}
			return asString;
		}

	}
}
