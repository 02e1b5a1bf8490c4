/*
 * Adapts storage-backed editor inputs. asByteSource exposes an input's storage as a Guava
 * ByteSource, and bundleEntryStorageEditorInput builds a read-only input on a file inside a
 * bundle. That input delegates contents, name and equality to a BundleEntryStorage. The storage
 * locates the entry with FileLocator on each read, so a missing entry surfaces as a CoreException
 * when contents are requested and as false from exists(). Two inputs are equal when their bundles
 * are the same object and their paths are equal.
 */
package com.cyderex.commons.eclipse.ui.editors;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.IStorageEditorInput;

import com.cyderex.commons.eclipse.core.resources.BundleEntry;
import com.cyderex.commons.eclipse.ui.CommonUIPlugin;
import com.google.common.io.ByteSource;

public class EditorInputs {

	protected EditorInputs() {
	}

	/** The bytes of the input's storage, read afresh each time a stream is opened. */
	public static ByteSource asByteSource(IStorageEditorInput input) throws CoreException {
		// The storage is fetched once, here, so its CoreException surfaces at this call. Its
		// contents are opened anew on each openStream.
		final IStorage storage = input.getStorage();
		return new ByteSource() {
			@Override
			public InputStream openStream() throws IOException {
				try {
					return storage.getContents();
				} catch (CoreException e) {
					// Wrapped because openStream may throw only IOException. The status message
					// becomes the exception message and the CoreException is kept as its cause.
					throw new IOException(e.getStatus().getMessage(), e);
				}
			}
		};
	}

	/** A read-only editor input on a file inside a bundle. */
	public static IStorageEditorInput bundleEntryStorageEditorInput(BundleEntry entry) {
		return new BundleEntryEditorInput(entry);
	}

	private static final class BundleEntryStorage extends PlatformObject implements IStorage {
		private final BundleEntry entry;

		BundleEntryStorage(BundleEntry entry) {
			this.entry = entry;
		}

		public InputStream getContents() throws CoreException {
			URL url = FileLocator.find(entry.getBundle(), entry.getPath(), null);
			// FileLocator gives no URL for a path absent from the bundle. The error names both the
			// path and the bundle's symbolic name.
			if (url == null) {
				throw new CoreException(new Status(IStatus.ERROR, CommonUIPlugin.PLUGIN_ID,
						"No entry " + entry.getPath() + " in " + entry.getBundle().getSymbolicName()));
			}
			try {
				return url.openStream();
			} catch (IOException e) {
				throw new CoreException(new Status(IStatus.ERROR, CommonUIPlugin.PLUGIN_ID, e.getMessage(), e));
			}
		}

		public IPath getFullPath() {
			return entry.getPath();
		}

		public String getName() {
			return entry.getPath().lastSegment();
		}

		public boolean isReadOnly() {
			return true;
		}

		@Override
		public boolean equals(Object obj) {
			// Bundles are compared by identity and paths by equals. hashCode uses the path alone,
			// which stays consistent with this.
			return obj instanceof BundleEntryStorage && ((BundleEntryStorage) obj).entry.getBundle() == entry.getBundle()
					&& ((BundleEntryStorage) obj).entry.getPath().equals(entry.getPath());
		}

		@Override
		public int hashCode() {
			return entry.getPath().hashCode();
		}
	}

	private static final class BundleEntryEditorInput extends PlatformObject implements IStorageEditorInput {
		private final BundleEntryStorage storage;
		private final BundleEntry entry;

		BundleEntryEditorInput(BundleEntry entry) {
			this.entry = entry;
			this.storage = new BundleEntryStorage(entry);
		}

		public IStorage getStorage() {
			return storage;
		}

		public boolean exists() {
			// The entry is looked up afresh on each call rather than remembered.
			return FileLocator.find(entry.getBundle(), entry.getPath(), null) != null;
		}

		public ImageDescriptor getImageDescriptor() {
			return null;
		}

		public String getName() {
			return storage.getName();
		}

		public IPersistableElement getPersistable() {
			// No persistable element, so the workbench does not save this input across sessions.
			return null;
		}

		public String getToolTipText() {
			// Example: bundle "a.b" with path "x/y.txt" gives "a.b/x/y.txt".
			return entry.getBundle().getSymbolicName() + "/" + entry.getPath();
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof BundleEntryEditorInput && ((BundleEntryEditorInput) obj).storage.equals(storage);
		}

		@Override
		public int hashCode() {
			return storage.hashCode();
		}
	}
}
