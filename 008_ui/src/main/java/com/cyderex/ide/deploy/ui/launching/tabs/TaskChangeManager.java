/*
 * Defines the change events the deploy tab raises for its task list and keeps the listeners that
 * receive them. An event records its type, the affected tasks and its creation time, and each
 * event class restricts which types it accepts. Listeners are added once each, are called in
 * registration order, and one failing listener does not stop the rest.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.deploy.ui.DeployUI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

final class TaskChangeManager {
	
	public static interface ITaskChangeEvent {
		
		public static enum Type {
			ADD, REMOVE, INPUT_CHANGED, MODIFY 
		}
		
		public Type getType();
		
		public Collection<? extends DefaultDeployTaskBuilder.IDeployTask> getTasks();
	}
	
	private static abstract class AbstractTasksChangeEvent implements ITaskChangeEvent {

		private final long time;
		
		private final Type type;
		
		public AbstractTasksChangeEvent(final Type type) {
			this.time = System.currentTimeMillis();
			this.type = type;
			
			try {
				// checkType is called from the constructor, so an override can use only its
				// argument, not subclass fields, which are still unset; any failure is rethrown as
				// a RuntimeException naming the type.
				checkType(this.type);
			} catch (Throwable exception) {
				throw new RuntimeException("Invalid type " + this.type);
			}
		}
		
		@Override
		public final Type getType() {
			return this.type;
		}
		
		abstract void checkType(Type type);
		
		@Override
		public final String toString() {
			return getClass().getSimpleName() + "." + getType() + " current tasks = " + getTasks().size() + " (at " + time + ")";
		}
	}
	
	static class MultiTasksChangeEvent extends AbstractTasksChangeEvent {
		
		private final List<? extends DefaultDeployTaskBuilder.IDeployTask> tasks;
		
		public MultiTasksChangeEvent(final List<? extends DefaultDeployTaskBuilder.IDeployTask> tasks, final Type type) {
			super(type);
			if (tasks != null) {
				// The list is wrapped rather than copied, so later changes to the caller's list
				// show through; null becomes an empty list.
				this.tasks = Collections.unmodifiableList(tasks);
			} else {
				this.tasks = Collections.emptyList();
			}
		}
		
		@Override
		public final Collection<? extends DefaultDeployTaskBuilder.IDeployTask> getTasks() {
			return this.tasks;
		}
		
		@Override
		void checkType(final Type type) {
			// A plain multi-task event accepts ADD, REMOVE or INPUT_CHANGED but not MODIFY.
			Preconditions.checkState(type == Type.ADD || type == Type.REMOVE || type == Type.INPUT_CHANGED);
		}
	}
	
	static final class SingleTaskChangeEvent extends MultiTasksChangeEvent {
		
		final DefaultDeployTaskBuilder.IDeployTask task;
		
		public SingleTaskChangeEvent(final DefaultDeployTaskBuilder.IDeployTask task) {
			// MODIFY passes the check because the constructor's checkType call dispatches to this
			// class's override, not the parent's.
			super(Collections.singletonList(task), Type.MODIFY);
			
			this.task = task;

			// A null task is rejected only here, after the parent has already wrapped it in a
			// singleton list.
			Preconditions.checkNotNull(this.task);
		}
		
		@Override
		void checkType(final Type type) {
			Preconditions.checkState(type == Type.MODIFY);
		}
	}
	
	public interface ITaskChangeListener {
		
		public void taskChanged(final ITaskChangeEvent event);
		
	}
	
	private final List<ITaskChangeListener> taskChangeListeners;

	public TaskChangeManager() {
		this.taskChangeListeners = new ArrayList<ITaskChangeListener>();
	}

	public final void addTaskChangeListener(final ITaskChangeListener listener) {
		// Null and already registered listeners are ignored, so each listener is called at most
		// once per event.
		if ((this.taskChangeListeners == null) || (listener == null) || (this.taskChangeListeners.contains(listener))) {
			return;
		}
		this.taskChangeListeners.add(listener);
	}
	
	public final void removeTaskChangeListener(final ITaskChangeListener listener) {
		if ((this.taskChangeListeners == null) || (listener == null) || (!this.taskChangeListeners.contains(listener))) {
			return;
		}
		this.taskChangeListeners.remove(listener);
	}

	protected final void notifyTaskChanged(final ITaskChangeEvent event) {
		// Dispatch walks a copy, so a listener may add or remove listeners during the call without
		// disturbing this loop.
		for (final ITaskChangeListener listener : Lists.newArrayList(this.taskChangeListeners)) {
			try {
				listener.taskChanged(event);
			} catch (Throwable error) {
				// An error from one listener is logged and the remaining listeners are still
				// called.
				Logs.logError(error, error.getLocalizedMessage(), DeployUI.getDefault().getBundle());
			}
		}
	}
}
