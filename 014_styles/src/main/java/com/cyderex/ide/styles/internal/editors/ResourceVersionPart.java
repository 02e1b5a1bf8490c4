/*
 * Edits a resource version in one SWT text field, validating each edit and keeping a stored
 * version and a status that listeners observe. Each change first goes to updateStatus, which fires
 * a status event only when the status differs from the last one. It then goes to setNewValue,
 * which stores the text through setVersion or, with restoring on and invalid text, warns and
 * pushes the stored version back into the field. setVersion fires a version event and then
 * rewrites the field through updateControls. createControl may run once, and after dispose the
 * listeners are cleared and setVersion does nothing.
 */
package com.cyderex.ide.styles.internal.editors;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.fieldassist.ControlDecorations;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.ide.styles.ResourceVersionComparator;
import com.cyderex.ide.styles.StylesPlugin;

import java.util.List;

import javax.annotation.Nonnull;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

public class ResourceVersionPart {
	
	private boolean disposed;
	private Control fControl;
	private String version;
	private IStatus status;
	private Text text;
	private ControlDecoration textDecoration;
	/**
	 * When true, an invalid edit is not stored: a warning is shown and the field is reset to the
	 * last stored version.
	 */
	private boolean restoreLastValidVersion;
	
	public ResourceVersionPart(boolean restoreLastValidVersion) {
		this.restoreLastValidVersion = restoreLastValidVersion;
		// This built-in listener keeps the field's decoration in step with each status change. It
		// is registered in the constructor, so it runs before any listener added later.
		addVersionChangeListener(new VersionChangeAdapter() {
			@Override
			public void statusChanged(StatusChangedEvent event) {
				updateTextDecorations(event.status);
			}
		});
	}
	
	private void checkState() {
		Preconditions.checkState(!disposed, "Disposed"); //$NON-NLS-1$
	}
	
	// ******************** Public APIs ********************
	
	public final Control createControl(Composite parent) {
		checkState();
		// A second call fails, so each part owns one text field.
		Preconditions.checkState(fControl == null, "Control already created"); //$NON-NLS-1$
		
		fControl = doCreateControl(parent);
		Preconditions.checkNotNull(fControl);
		
		return fControl;
	}

	private Control doCreateControl(Composite parent) {
		text = new Text(parent, SWT.BORDER);
		text.setText(""); //$NON-NLS-1$
		
		textDecoration = new ControlDecoration(text, SWT.TOP | SWT.LEFT);

		GridDataFactory.swtDefaults()
			.align(SWT.FILL, SWT.FILL)
			.grab(false, false)
			.indent(4, 0)
			.hint(80, SWT.DEFAULT)
			.applyTo(text);
		
		// On every change the status is updated before the value, so status listeners learn the
		// verdict on the new text before any version event fires.
		TextChangeHelper.install(text, new TextChangeHelper.TextChangeAdapter() {
			@Override
			public void notifyChanging(String newValue) {
				updateStatus(newValue);
				setNewValue(newValue);
			}
		});
		
		return text;
	}
	
	private void updateStatus(String newValue) {
		// The shared version syntax check runs first, and the subclass hook validate runs only
		// when that passes. A null from the hook counts as OK.
		IStatus newStatus = ResourceVersionComparator.validate(newValue); 
		newStatus = Preconditions.checkNotNull(newStatus);

		if(newStatus.isOK()) {
			newStatus = validate(newValue);
		}
		if(newStatus==null) {
			newStatus = Status.OK_STATUS;
		}

		// Identical statuses are swallowed, so listeners and the decoration only hear about
		// transitions, such as OK to error and back.
		if(compareStatuses(newStatus, status)) {
			return;
		}

		status = newStatus;
		notifyStatusChanged(new StatusChangedEvent(status));
	}
	
	/**
	 * Copies whatever the field holds into the stored version, even invalid text, and then
	 * revalidates the stored value.
	 */
	public void flush() {
		setVersion(text.getText());
		updateStatus(getVersion());
	}
	
	public String getEditingVersion() {
		return this.text.getText();
	}
	
	/**
	 * Hook for subclasses to add checks after the syntax check passes; returning null means no
	 * objection.
	 */
	protected IStatus validate(String version) {
		return null;
	}
	
	/**
	 * Two statuses count as equal when exception, message, plugin id, code and severity all match,
	 * with the objects compared by reference. If exactly one of them is null, the result is false.
	 */
	private boolean compareStatuses(IStatus s1, IStatus s2) {
		if(s1!=null && s2==null) {
			return false;
		}
		if(s1==null && s2!=null) {
			return false;
		}

		if(	s1.getException()==s2.getException() &&
			s1.getMessage()==s2.getMessage() &&
			s2.getPlugin()==s1.getPlugin() &&
			s1.getCode()==s2.getCode() &&
			s1.getSeverity()==s2.getSeverity()) {
			return true;
		}
		
		return false;
	}
	
	private void setNewValue(String newValue) {
		// The check uses the field's current text rather than the argument.
		String newVersion = text.getText();
		IStatus status = ResourceVersionComparator.validate(newVersion);
		if ((status != null && !status.isOK()) && restoreLastValidVersion) {
			// The reset is queued to run later on the UI thread, after the current change
			// handling. By then the control may have been disposed, so the run first checks for
			// that.
			Displays.getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					try {
						if (fControl == null || fControl.isDisposed()) {
							return;
						}

						String message = ""; //$NON-NLS-1$
						if (message.equals("")) { //$NON-NLS-1$
							MessageDialog.openWarning(Workbenches.getActiveShell(), "Resource version", status.getMessage()); //$NON-NLS-1$
						}

						// Setting the stored version to itself stores nothing new. The finally
						// block of setVersion still calls updateControls, which writes the stored
						// version back over the invalid text.
						setVersion(getVersion());
					} catch (Throwable exception) {
						Logs.logError(exception, exception.getLocalizedMessage(), StylesPlugin.getDefault().getBundle());
					}
				}
			});
		} else {
			// Reached when the text is valid or restoring is off, so even invalid text is stored
			// in that case.
			setVersion(newVersion);
		}
	}
	
	public final void dispose() {
		checkState();
		try {
			// disposed is set even if cleanup throws, so any later dispose or createControl fails
			// the state check.
			doDispose();
		} finally {
			disposed = true;
		}
	}
	
	private void doDispose() {
		versionChangeListener.clear();
	}
	
	/******************************* Helper for UI updates ***********************************/
	
	private void updateControls() {
		// Does nothing before createControl or after the widget is disposed.
		if(fControl==null || fControl.isDisposed()) {
			return;
		}

		String newText = getVersion();
		String oldText = text.getText();

		// Leaves the field untouched when it already shows the stored version, as right after the
		// user typed it.
		if(oldText.equals(newText)) {
			return;
		}
		text.setText(newText);
	}
	
	/**************************** Getters/setters ********************************/
	
	public final void setEnabled(boolean enabled) {
		
		if(text == null || text.isDisposed()) {
			return;
		}

		text.setEnabled(enabled);
	}
	
	public final boolean isEnabled() {
		
		if(text == null || text.isDisposed() || !text.isEnabled()) {
			return false;
		}

		return true;
	}
	
	/**
	 * Set version value.
	 * 
	 * @param newVersion the new version, null is treated as empty
	 */
	public final void setVersion(String newVersion) {

		// After dispose, every set request is ignored.
		if(disposed) {
			return;
		}

		try {
			// avoid any null value
			newVersion = Strings.nullToEmpty(newVersion);

			// An equal value fires no event, but the finally block still refreshes the field.
			if(getVersion().equals(newVersion)) {
				return;
			}

			// 1-step: set value locally
			version = newVersion;

			// 2-step: notify listeners (i.e. by updating views)
			notifyVersionChanged(new VersionChangedEvent(version));
		} finally {
			// Runs on every path, including the early return; the invalid-edit restore depends on
			// this.
			updateControls();
		}
	}

	/**
	 * Return a non-null value
	 */
	public final String getVersion() {
		return Strings.nullToEmpty(version);
	}
	
	private void updateTextDecorations(IStatus status) {
		if(textDecoration==null) {
			return;
		}
		ControlDecorations.update(textDecoration, status);
	}
	
	
	/************************* Version change listeners *******************************/
	
	/**
	 * The list of listeners.
	 */
	private final List<IVersionChangeListener> versionChangeListener = Lists.newArrayList();
	
	/**
	 * Add a version change listener.
	 * 
	 * @param listener a non-null listener instance
	 */
	public final void addVersionChangeListener(IVersionChangeListener listener) {
		if (versionChangeListener == null) {
			return;
		}

		if (listener == null) {
			return;
		}

		// don't add twice
		if (versionChangeListener.contains(listener)) {
			return;
		}

		// add
		versionChangeListener.add(listener);
	}
	
	/**
	 * Remove a version change listener.
	 * 
	 * @param listener a non-null listener instance
	 */
	public final void removeVersionChangeListener(IVersionChangeListener listener) {
		if (versionChangeListener == null) {
			return;
		}

		if (listener == null) {
			return;
		}

		// skip if it doesn't exist
		if (!versionChangeListener.contains(listener)) {
			return;
		}

		versionChangeListener.remove(listener);
	}
	
	/**
	 * Notify listeners.
	 */
	private final void notifyVersionChanged(VersionChangedEvent event) {
		// Iterates over a copy, so a listener may add or remove listeners during the event. A
		// listener that throws is logged, and the remaining listeners still run.
		for(IVersionChangeListener listener : Lists.newArrayList(versionChangeListener)) {
			try {
				listener.versionChanged(event);
			} catch(Throwable exception) {
				Logs.logError(exception, exception.getLocalizedMessage(), StylesPlugin.getDefault().getBundle());
			}
		}
	}
	
	private final void notifyStatusChanged(StatusChangedEvent event) {
		for(IVersionChangeListener listener : Lists.newArrayList(versionChangeListener)) {
			try {
				listener.statusChanged(event);
			} catch(Throwable exception) {
				Logs.logError(exception, exception.getLocalizedMessage(), StylesPlugin.getDefault().getBundle());
			}
		}
	}

	public static class VersionChangeAdapter implements IVersionChangeListener {
		@Override
		public void versionChanged(VersionChangedEvent event) {
			// nothing
		}
		@Override
		public void statusChanged(StatusChangedEvent event) {
		}
	}
	
	public interface IVersionChangeListener {

		public void versionChanged(VersionChangedEvent event);

		public void statusChanged(StatusChangedEvent event);
	}
	
	/**************************************** Event definitions ***************************************/

	public static final class VersionChangedEvent {
		/**
		 * Creation time in milliseconds, shown by toString.
		 */
		public final long time = System.currentTimeMillis();

		@Nonnull
		public final String version;

		private String asString;

		private VersionChangedEvent(String version) {
			this.version = Preconditions.checkNotNull(version);
		}

		private String computeAsString() {
			StringBuilder builder = new StringBuilder();
			builder.append(getClass().getSimpleName());
			builder.append(" {"); //$NON-NLS-1$
			builder.append("time=").append(time); //$NON-NLS-1$
			builder.append(" version=").append(version);
			builder.append("}");
			return builder.toString();
		}

		@Override
		public String toString() {

			// check cache
			if(asString == null) {
				// The text is built once and cached; it cannot go stale because time and version
				// are final.
				asString = computeAsString();
			}

			// fallback
			if(asString == null) {
				asString = super.toString();
			}

			return asString;
		}
	}
	
	public static final class StatusChangedEvent {
		public final long time = System.currentTimeMillis();

		@Nonnull
		public final IStatus status;

		private String asString;

		/**
		 * Private constructor, so only the enclosing part creates these events, and never with a
		 * null status.
		 */
		private StatusChangedEvent(IStatus status) {
			this.status = Preconditions.checkNotNull(status);
		}

		private String computeAsString() {
			StringBuilder builder = new StringBuilder();
			builder.append(getClass().getSimpleName());
			builder.append(" {"); //$NON-NLS-1$
			builder.append("time=").append(time); //$NON-NLS-1$
			builder.append(" status=").append(status);
			builder.append("}");
			return builder.toString();
		}

		@Override
		public String toString() {

			// check cache
			if(asString == null) {
				asString = computeAsString();
			}

			// fallback
			if(asString == null) {
				asString = super.toString();
			}

			return asString;
		}
	}
}
