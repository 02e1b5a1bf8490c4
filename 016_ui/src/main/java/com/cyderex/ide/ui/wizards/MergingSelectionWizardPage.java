/*
 * Wraps a selection part in a JFace wizard page: the page registers itself with the part and
 * delegates control creation, visibility and the required flag to it. The page is complete from
 * construction. The first time it becomes visible it sends one StartedEvent to its listeners;
 * later show and hide calls only forward visibility to the part.
 */
package com.cyderex.ide.ui.wizards;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.collect.Lists.newArrayList;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.ui.WRUIPlugin;

import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

final class MergingSelectionWizardPage extends WizardPage {

	private boolean hidden2shownDone = false;
	
	private final IMergingSelectionPart part;

	public MergingSelectionWizardPage(final String pageName, final String title, final ImageDescriptor titleImage, final IMergingSelectionPart part) {
		
		super(pageName, title, titleImage);
		
		this.part = part;
		// The null check follows the assignment but precedes setWizardPage, so a null part fails
		// before the part is called.
		checkNotNull(part);
		part.setWizardPage(this);
		
		setPageComplete(true);
	}

	@Override
	public void createControl(final Composite parent) {
		setControl(doCreateControl(parent));
	}

	private Control doCreateControl(final Composite parent) {
		return part.createControl(parent);
	}
	
	@Override
	public void setVisible(final boolean visible) {
		super.setVisible(visible);
		// The flag makes the started notification happen once per page; it runs after the
		// superclass has shown the page and before the part is told.
		if (visible && !hidden2shownDone) {
			hidden2shownDone = true;
			notifyStarted(new StartedEvent(MergingSelectionWizardPage.this));
		}
		part.setVisible(visible);
	}

	public boolean isRequired() {
		return part.isRequired();
	}
	
	private final List<IListener> listeners = newArrayList();
	
	/**
	 * Null and already registered listeners, compared with equals, are ignored, so each listener
	 * is notified at most once per event.
	 */
	public final void addListener(final IListener listener) {
		if (listeners == null) {
			return;
		}
		if (listener == null) {
			return;
		}
		if (listeners.contains(listener)) {
			return;
		}
		listeners.add(listener);
	}

	public final void removeListener(final IListener listener) {
		if (listeners == null) {
			return;
		}
		if (listener == null) {
			return;
		}
		if (!listeners.contains(listener)) {
			return;
		}
		listeners.remove(listener);
	}

	private final void notifyStarted(final StartedEvent event) {
		// Iterating over a copy lets listeners add or remove listeners during notification, and
		// catching each Throwable lets the remaining listeners still run.
		for (final IListener listener : newArrayList(listeners)) {
			/*
			 * catches exceptions 
			 */
			try {
				listener.started(event);
			} catch (final Throwable throwable) {
				Logs.logError(throwable, throwable.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
			}
		}
	}
	
	public static interface IListener {

		public void started(final StartedEvent event);

	}
	
	public static final class StartedEvent {

		public final long time;
		
		public final Object object;
	
		private StartedEvent(final Object object) {
			// The timestamp is taken when the event is created, that is, at the first showing of
			// the page.
			this.time = System.currentTimeMillis();
			this.object = object;
		}
		
		private String asString;
		
		private String computeAsString() {
			final StringBuilder bb = new StringBuilder();
			bb.append(getClass().getSimpleName()).append(" {");
			bb.append("time=").append(time);
			bb.append(" object=").append(object);
			bb.append("}");
			return bb.toString();
		}
		
		@Override
		public String toString() {
			// The string is built on first use and then reused.
			if (asString == null) {
				asString = computeAsString();
			}
			if (asString != null) {
				return asString;
			}
			return super.toString();
		}
		
	}
	
}
