package com.cyderex.commons.eclipse.osgi;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.SynchronousBundleListener;

import com.cyderex.commons.base.Disposable;
import com.google.common.io.ByteSource;

public final class Bundles {

	/** The symbolic name of the framework's own bundle. */
	public static final String COMMONS_ID = "com.cyderex.commons.base";

	private Bundles() {
	}

	/** The bundle whose class loader defined the type, null outside an OSGi framework. */
	public static Bundle getDeclaringBundle(Class<?> type) {
		try {
			return FrameworkUtil.getBundle(type);
		} catch (RuntimeException | LinkageError e) {
			return null;
		}
	}

	/** The bytes of the bundle's entry at the path; reading fails with a FileNotFoundException when it has none. */
	public static ByteSource asByteSource(final Bundle bundle, final String path) {
		return new ByteSource() {
			@Override
			public InputStream openStream() throws IOException {
				URL url = bundle.getEntry(path);
				if (url == null) {
					throw new java.io.FileNotFoundException(path + " in bundle " + bundle.getSymbolicName());
				}
				return url.openStream();
			}
		};
	}

	/** The bundle's root folder on disk (a jar-packed bundle is extracted by the platform first). */
	public static File getDirectory(Bundle bundle) throws IOException {
		File file = FileLocator.getBundleFileLocation(bundle).orElse(null);
		if (file == null || !file.isDirectory()) {
			URL root = FileLocator.toFileURL(bundle.getEntry("/"));
			file = new File(root.getPath());
		}
		return file;
	}

	/** Disposes the object when the context's bundle stops. */
	public static void disposeOnClose(final BundleContext context, final Disposable disposable) {
		final Bundle bundle = context.getBundle();
		context.addBundleListener(new SynchronousBundleListener() {
			@Override
			public void bundleChanged(BundleEvent event) {
				if (event.getBundle() == bundle && event.getType() == BundleEvent.STOPPING) {
					bundle.getBundleContext().removeBundleListener(this);
					disposable.dispose();
				}
			}
		});
	}
}
