package com.cyderex.ide.core;

import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.eclipse.core.runtime.IDebug;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.startup.commons.resources.ResourceChangeListenerTester;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

/**
 * <p>
 * {@link WorkspaceChangeObserver} listens to workspace resource changes and
 * invalidates the cached data of {@link IFile}s that change inside the
 * "Model" folder of projects owning a "Model.wr" file, or of all the cached
 * files of a project that is opened or closed.
 * </p>
 * <p>
 * Every subclass specifies how to create the data of a {@link IFile}.
 * Registered {@link IValidationListener}s are notified of every
 * invalidation.
 * </p>
 * 
 * @param <T>
 */
public abstract class WorkspaceChangeObserver<T extends WorkspaceChangeObserver.IFileData> {

	/**
	 * Checked right after assignment, so a null debugger fails the constructor; the code below
	 * calls it without null checks.
	 */
	final IDebug fDebugger;

	public WorkspaceChangeObserver(final IDebug debugger) {
		fDebugger = debugger;
		Preconditions.checkNotNull(fDebugger);
		// The notifier is not kept in a field. It forwards each file it reports to updateStatuses.
		new WorkspaceChangeNotifier(WorkspaceChangeObserver.this) {
			protected void update(IFile eventFile) {
				updateStatuses(eventFile);
			}
		};
	}

	private boolean started;

	public final void start() {
		Preconditions.checkState(!started, "Already started!");
		started = true;
		try {
			ResourcesPlugin.getWorkspace().addResourceChangeListener(
					this.resourceChangeListener, IResourceChangeEvent.POST_CHANGE);
		} catch (Throwable t) {
			// A failure to register is logged and not thrown, so the observer stays usable but
			// receives no events.
			Logs.logError(t, t.getLocalizedMessage(), WRCorePlugin.getDefault().getBundle());
		}
	}

	public final void stop() {
		started = false;
		try {
			// This removes the same listener instance that start added, which is why that instance
			// is held in a final field.
			ResourcesPlugin.getWorkspace().removeResourceChangeListener(this.resourceChangeListener);
		} catch (Throwable t) {
			Logs.logError(t, t.getLocalizedMessage(), WRCorePlugin.getDefault().getBundle());
		}
	}

	private final IResourceChangeListener resourceChangeListener = new _ResourceChangeListener();

	private final class _ResourceChangeListener implements IResourceChangeListener {

		// marker, description, encoding, local and derived changes
		private static final int FLAGS_TO_SKIP = IResourceDelta.MARKERS | IResourceDelta.DESCRIPTION
				| IResourceDelta.ENCODING | IResourceDelta.LOCAL_CHANGED | IResourceDelta.DERIVED_CHANGED;

		@Override
		public final void resourceChanged(final IResourceChangeEvent event) {
			try {
				// This stays null when debugging is off, which disables all logging below. It is a
				// one-element array so the anonymous visitor can set it.
				boolean[] printedOutTitle = null;// title
				if (fDebugger != null && fDebugger.isEnabled())
					printedOutTitle = new boolean[] { false };

				final IResourceDelta eventDelta = event.getDelta();
				if (eventDelta == null)
					return;
				final Set<IResource> visitedResources = Sets.newHashSet();

				// first step: collect invalidated resources
				final boolean[] title = printedOutTitle;
				// Changed resources are collected over the whole delta first and invalidated
				// afterwards, so no cache entry is removed and no listener runs during the walk.
				eventDelta.accept(new IResourceDeltaVisitor() {

					@Override
					public boolean visit(final IResourceDelta delta) throws CoreException {
						try {
							if (delta == null)
								return true;

							IProject ownerProject = null;
							IResource resource = delta.getResource();

							// Return true on the root so its project children are visited.
							if (resource instanceof IWorkspaceRoot)
								return true;

							ownerProject = resource == null ? null : resource.getProject();
							if (ownerProject == null) {
								return false;
							}

							// project opened or closed: invalidate the whole project
							if ((delta.getFlags() & IResourceDelta.OPEN) != 0) {
								visitedResources.add(ownerProject);
								return false;
							}

							final IFile modelFile = ownerProject.getFile("Model.wr");
							// Projects without an accessible Model.wr are skipped together with
							// their whole subtree, after invalidating the project if it or its
							// Model.wr was removed.
							if (!modelFile.isAccessible()) {
								final IResourceDelta modelDelta = delta.findMember(modelFile.getProjectRelativePath());
								if (delta.getKind() == IResourceDelta.REMOVED
										|| (modelDelta != null && modelDelta.getKind() == IResourceDelta.REMOVED))
									visitedResources.add(ownerProject);
								return false;
							}
							final IFolder modelFolder = ownerProject.getFolder("Model");

							// Only folders are checked against Model, so files directly under the
							// project still reach the checks below. For example, Model/a/b passes,
							// Other/Model does not.
							if (resource instanceof IFolder) {
								if (!WorkspaceChangeObserver.isDescendant((IFolder) resource, modelFolder))
									return false;
							}

							if (!(resource instanceof IFile)) // root or
																// folder
								return true; // to iterate children

							// update our status
							int flags = delta.getFlags();
							final int kind = delta.getKind();
							// Flags of 0 (a plain add or remove) are kept. A change with only
							// skipped flags is ignored: MARKERS alone masks to 0, while
							// CONTENT|MARKERS keeps CONTENT.
							if (flags != 0) {
								flags &= ~FLAGS_TO_SKIP;
								if (flags == 0)
									return true;
							}

							// print log
							final IFile delFile = (IFile) resource;
							// Logging failures are logged and never stop collection.
							try {
								if (title != null) {
									ByteArrayOutputStream os = null;
									try {
										// The text is buffered so each file goes to the debugger
										// as one message.
										os = new ByteArrayOutputStream() {
											public void write(byte[] b) throws IOException {
											};

											public void close() throws IOException {
											};

											public void flush() throws IOException {
											};
										};

										final PrintStream log = new PrintStream(os);

										// The event header is printed once per event, before the
										// first file line.
										if (!title[0]) {
											title[0] = true;
											ResourceChangeListenerTester.printOut(event, null, log);
										}

										// "___" is printed when flags2String returns nothing for
										// the remaining flags.
										log.println(new StringBuilder().append("    ")
												.append(ResourceChangeListenerTester.kind2String(kind)).append(".")
												.append(Strings2.defaultIfEmpty(
														ResourceChangeListenerTester.flags2String(flags), "___"))
												.append(": ").append(resource).toString());

										WorkspaceChangeObserver.this.fDebugger
												.debug(new StringBuilder().append('\n').append(os.toString()).toString());
									} finally {
										IOUtils.closeQuietly(os);
									}
								}
							} catch (Throwable t) {
								Logs.logError(t, t.getLocalizedMessage(), WRCorePlugin.getDefault().getBundle());
							}

							// check if we already have invalidated the
							// project
							if (visitedResources.contains(ownerProject))
								return false;

							if (visitedResources.add(resource)) { // new
																	// added
																	// file
								return false;
							}

							visitedResources.add(delFile);

							return false;
						} catch (Throwable t) {
							Logs.logError(t, t.getLocalizedMessage(), WRCorePlugin.getDefault().getBundle());
						}
						return false;
					}
				}, false);

				// HashSet order is unspecified, so files are invalidated in arbitrary order. Any
				// exception here is caught below and ends the loop.
				for (IResource resource : visitedResources) {
					if (resource instanceof IFile)
						WorkspaceChangeObserver.this.invalidate(resource);
					else if (resource instanceof IProject)
						WorkspaceChangeObserver.this.invalidate(resource);
					else
						// unexpected
						throw new RuntimeException(new StringBuilder().append("Unexpected resource type ")
								.append(resource).toString());
				}
			} catch (Throwable t) {
				Logs.logError(t, t.getLocalizedMessage(), WRCorePlugin.getDefault().getBundle());
			}
		}
	}

	/**
	 * True if folder is modelFolder or lies anywhere beneath it. The walk stops at the project.
	 */
	private static boolean isDescendant(IFolder folder, IFolder modelFolder) {
		if (folder == null)
			return false;
		if (folder.equals(modelFolder))
			return true;
		IContainer parent = folder.getParent();
		if (parent instanceof IProject)
			return false;
		if (parent instanceof IFolder) {
			return isDescendant((IFolder) parent, modelFolder);
		}
		return false;
	}

	/**
	 * invalidate resources, removing entries from cache and firing
	 * *invalidated* event.
	 * 
	 * @param resource
	 */
	private void invalidate(@Nonnull IResource resource) {
		List<ValidationEvent> events = Lists.newArrayList();
		// This is the same lock getData uses, so an entry cannot be recreated while it is being
		// removed.
		synchronized (cache) {
			if (resource instanceof IProject) {
				final IProject prj = (IProject) resource;
				Set<IFile> files = cachedFilesByProject.get(prj);
				if (files == null || files.isEmpty())
					return;
				// Copy first, because invalidateFile removes entries from the multimap set being
				// iterated.
				files = Sets.newHashSet(files);
				for (IFile file : files) {
					events.add(invalidateFile(file));
				}
			} else if (resource instanceof IFile) {
				events.add(invalidateFile((IFile) resource));
			} else {
				return;
			}
		}

		// Listeners run outside the lock, so slow listeners do not block getData on other threads.
		for (ValidationEvent event : events)
			notifyInvalidated(event);
	}

	/**
	 * INVARIANT: called in a synchronized block, on cache.
	 * 
	 * @param file
	 * @return
	 */

	private ValidationEvent invalidateFile(IFile file) {
		// The cache and the per-project index are kept in step.
		cachedFilesByProject.remove(file.getProject(), file);
		final T data = cache.remove(file);
		// alreadyDisposed is true when nothing was cached, and the event is fired anyway.
		return new ValidationEvent(file, data == null);
	}

	/**
	 * The cache.
	 */
	private final Map<IFile, T> cache = Maps.newHashMap();

	/**
	 * Lets a project invalidation find every cached file of that project.
	 */
	private final SetMultimap<IProject, IFile> cachedFilesByProject = HashMultimap.create();

	/**
	 * Returns the data related to <tt>file</tt>, computing it if
	 * necessary.<br/>
	 * This is a blocking method.
	 * 
	 * @param file
	 * @return
	 */
	public final T getData(IFile file) {
		// Returns null after logging instead of throwing.
		if (file == null) {
			// fail fast
			Logs.logError("Invalid null file", WRCorePlugin.getDefault().getBundle());
			return null;
		}
		// createData runs under the lock, so every getData waits while one subclass builds data. A
		// null result is stored but reads as a miss, so it is rebuilt on the next call.
		synchronized (this.cache) {
			T data = this.cache.get(file);
			if (data == null) {
				data = createData(file);
				this.cache.put(file, data);
				this.cachedFilesByProject.put(file.getProject(), file);
			}
			return data;
		}
	}

	/**
	 * Internal. Used through <tt>getData</tt>.
	 * 
	 * @param file
	 * @return
	 */
	private T createData(IFile file) {
		if (fDebugger.isEnabled())
			fDebugger.debug("[%s] Creating data for file %s", getClass(), file);
		fDebugger.debug("Creating data for %s", file);
		final T data = doCreateData(file);
		if (fDebugger.isEnabled())
			fDebugger.debug("[%s] Created data for file %s", getClass(), file);
		return data;
	}

	/**
	 * Callback. Creates data for specified file.
	 * 
	 * @param file
	 * @return
	 */
	public abstract T doCreateData(IFile file);

	/**
	 * Callback invoked by the change notifier to update the statuses related
	 * to the specified file.
	 * 
	 * @param file
	 */
	public abstract void updateStatuses(IFile file);

	public static interface IFileData {
		IFile getFile();
	}

	public static abstract class DefaultFileData implements IFileData {

		private final IFile fFile;

		protected final IProject project;

		public DefaultFileData(IFile file) {
			this.fFile = file;
			Preconditions.checkNotNull(fFile);
			this.project = fFile.getProject();
		}

		@Override
		public final IFile getFile() {
			return this.fFile;
		}
	}

	// //////////////////////////////////////////////////////////////////////////
	//
	// Generic event management (invalidated)
	//
	// //////////////////////////////////////////////////////////////////////////

	/**
	 * Listener notified when cached file data is invalidated.
	 */
	public static interface IValidationListener {
		void invalidated(ValidationEvent event);
	}

	/**
	 * Event describing the invalidation of the cached data of a file.
	 */
	public static final class ValidationEvent {
		/**
		 * Set when the event is created, not when it is delivered.
		 */
		private final long time = System.currentTimeMillis(); // for debugging,
																// reserved use

		public final IFile file;

		public final boolean alreadyDisposed;

		private ValidationEvent(IFile file, boolean alreadyDisposed) {
			this.file = file;

			Preconditions.checkNotNull(this.file);

			this.alreadyDisposed = alreadyDisposed;
		}

		private String computeAsString() {
			return new StringBuilder().append(getClass().getSimpleName()).append(" { ")
					.append(alreadyDisposed ? "*disposed* " : "").append("file=").append(file).append(" time=")
					.append(time).append(" }").toString();
		}

		private String asString;

		@Override
		public String toString() {
			// Built once and reused. All fields it prints are final.
			if (this.asString == null)
				asString = computeAsString();
			if (this.asString == null) // jic ;-)
				this.asString = super.toString();
			return asString;
		}
	}

	/**
	 * Add listener to invalidation of data within the workspace.
	 * 
	 * @param listener
	 */
	public final void addValidationListener(IValidationListener listener) {
		// Null and duplicate listeners are ignored.
		synchronized (this.validationListeners) {
			if (this.validationListeners == null || listener == null || this.validationListeners.contains(listener))
				return;
			this.validationListeners.add(listener);
		}
	}

	/**
	 * Remove listener to invalidation of data within the workspace.
	 * 
	 * @param listener
	 */
	public final void removeValidationListener(IValidationListener listener) {
		synchronized (this.validationListeners) {
			if (this.validationListeners == null || listener == null || !this.validationListeners.contains(listener))
				return;
			this.validationListeners.remove(listener);
		}
	}

	private final List<IValidationListener> validationListeners = Lists.newArrayList();

	private final void notifyInvalidated(ValidationEvent event) {
		if (fDebugger.isEnabled()) {
			fDebugger.debug("[%s] Notify invalidated resource %s (%s)", getClass(),
					event == null ? null : event.file, event);
		}
		// Iterating a copy lets listeners add or remove themselves during notification. One
		// listener's exception does not stop the others.
		final List<IValidationListener> listeners;
		synchronized (this.validationListeners) {
			listeners = Lists.newArrayList(this.validationListeners);
		}
		for (IValidationListener listener : listeners) {
			try {
				listener.invalidated(event);
			} catch (Throwable t) {
				Logs.logError(t, t.getLocalizedMessage(), WRCorePlugin.getDefault().getBundle());
			}
		}
	}
}
