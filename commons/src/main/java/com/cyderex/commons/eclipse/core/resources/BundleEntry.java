package com.cyderex.commons.eclipse.core.resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.osgi.framework.Bundle;

/** A path inside a bundle. */
public final class BundleEntry {

	private final Bundle bundle;

	private final IPath path;

	public BundleEntry(Bundle bundle, IPath path) {
		this.bundle = bundle;
		this.path = path;
	}

	public Bundle getBundle() {
		return bundle;
	}

	public IPath getPath() {
		return path;
	}

	/** The entry at the path below this one. */
	public BundleEntry append(IPath relativePath) {
		return new BundleEntry(bundle, path.append(relativePath));
	}

	/** The URL of the entry (searched in the bundle and its fragments), null when it is missing. */
	public URL getURL() {
		return FileLocator.find(bundle, path, null);
	}

	public boolean exists() {
		return getURL() != null;
	}

	public InputStream openStream() throws IOException {
		URL url = getURL();
		if (url == null) {
			throw new java.io.FileNotFoundException(toString());
		}
		return url.openStream();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof BundleEntry && bundle.equals(((BundleEntry) obj).bundle) && path.equals(((BundleEntry) obj).path);
	}

	@Override
	public int hashCode() {
		return bundle.hashCode() * 31 + path.hashCode();
	}

	@Override
	public String toString() {
		return bundle.getSymbolicName() + ":" + path;
	}
}
