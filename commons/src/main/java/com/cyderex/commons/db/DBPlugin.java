package com.cyderex.commons.db;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;

import org.eclipse.core.runtime.Platform;
import org.hibernate.dialect.Dialect;
import org.osgi.framework.Bundle;

import com.cyderex.commons.db.config.DBConfig;
import com.cyderex.commons.db.config.IDBConfig;
import com.cyderex.commons.db.config.IDBType;
import com.cyderex.commons.eclipse.osgi.Bundles;
import com.google.common.base.Preconditions;

/**
 * Access to the database bundle "com.cyderex.commons.db": its database types (DBConfig.xml),
 * JDBC drivers (folder "drivers") and Ant scripts.
 */
public final class DBPlugin {

	public static final String PLUGIN_ID = "com.cyderex.commons.db";

	/** The database types, an entry of the bundle. */
	public static final String DB_CONFIG_ENTRY = "DBConfig.xml";

	/** The folder of the bundle holding the JDBC driver jars. */
	public static final String DRIVERS_FOLDER = "drivers";

	/** A system property that points the driver folder elsewhere. */
	public static final String DRIVERS_PROPERTY = "cyderex.db.drivers";

	private static final DBPlugin INSTANCE = new DBPlugin();

	private IDBConfig config;

	private DBPlugin() {
	}

	public static DBPlugin getDefault() {
		return INSTANCE;
	}

	/** The database bundle, null when it is not installed. */
	public Bundle getBundle() {
		return Platform.getBundle(PLUGIN_ID);
	}

	private Bundle requireBundle() {
		Bundle bundle = getBundle();
		Preconditions.checkState(bundle != null, "Bundle %s is not installed", PLUGIN_ID);
		return bundle;
	}

	/** The database types, read once from the bundle. */
	public synchronized IDBConfig getDBConfig() {
		if (config == null) {
			URL url = requireBundle().getEntry(DB_CONFIG_ENTRY);
			Preconditions.checkState(url != null, "%s has no %s", PLUGIN_ID, DB_CONFIG_ENTRY);
			try {
				InputStream in = url.openStream();
				try {
					config = new DBConfig(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				throw new IllegalStateException("Cannot read " + DB_CONFIG_ENTRY + " of " + PLUGIN_ID, e);
			}
		}
		return config;
	}

	/** A new instance of the type's Hibernate dialect. */
	public Dialect getDialect(IDBType dbType) throws DBException {
		if (dbType == null) {
			throw new DBException("Unknown database type");
		}
		String className = dbType.getSQLDialectClass();
		if (className == null) {
			throw new DBException("No SQL dialect for the database type " + dbType.getName());
		}
		try {
			return (Dialect) Class.forName(className, true, Dialect.class.getClassLoader()).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | ClassCastException | LinkageError e) {
			throw new DBException("Unable to load the SQL dialect class " + className, e);
		}
	}

	/** The absolute path of the folder holding the JDBC driver jars. */
	public String getDriverLocationPath() {
		String path = System.getProperty(DRIVERS_PROPERTY);
		if (path != null && !path.isEmpty()) {
			return new File(path).getAbsolutePath();
		}
		try {
			return new File(Bundles.getDirectory(requireBundle()), DRIVERS_FOLDER).getAbsolutePath();
		} catch (IOException e) {
			throw new IllegalStateException("Cannot locate the folder of " + PLUGIN_ID, e);
		}
	}

	/**
	 * The class path (path-separated) of the metadata provider classes that the MetaData.xml
	 * script loads: the database bundle's folder and the code of this class.
	 */
	public String getMetaDataProviderClasspath() {
		StringBuilder path = new StringBuilder();
		try {
			path.append(Bundles.getDirectory(requireBundle()).getAbsolutePath());
		} catch (IOException e) {
			throw new IllegalStateException("Cannot locate the folder of " + PLUGIN_ID, e);
		}
		CodeSource source = DBPlugin.class.getProtectionDomain().getCodeSource();
		if (source != null && source.getLocation() != null && "file".equals(source.getLocation().getProtocol())) {
			File location;
			try {
				location = new File(source.getLocation().toURI());
			} catch (URISyntaxException | IllegalArgumentException e) {
				location = new File(source.getLocation().getPath());
			}
			path.append(File.pathSeparator).append(location.getAbsolutePath());
		}
		return path.toString();
	}
}
