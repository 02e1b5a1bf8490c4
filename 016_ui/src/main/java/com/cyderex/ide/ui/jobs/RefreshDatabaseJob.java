/*
 * Refreshes database metadata by running an Ant script shipped in the commons DB bundle, which
 * writes an XML description of the database into the project's .Temp~ folder. The constructor
 * builds the Ant user properties from the database element (connection, decrypted password, regex
 * filters, read flags) and, for a partial refresh, from the selected model elements. Setters can
 * change properties or the output file before the run. runExternal times the run and turns
 * exceptions into statuses. refreshDatabase runs the script, refreshes the workspace and checks
 * the root element of the output file. The finally block of refreshDatabase clears and drops the
 * properties, project and output file, so each instance can run only once.
 */
package com.cyderex.ide.ui.jobs;

import com.cyderex.commons.db.DBPlugin;
import com.cyderex.commons.db.config.IDBType;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.PasswordHelper;
import com.cyderex.commons.mf.jobs.ExternalJob;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.classpath.AntClassPathBuilder;
import com.cyderex.commons.transform.TransformException;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.ant.LoggerBuildListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.osgi.framework.Bundle;
import org.xml.sax.SAXException;

/**
 * External job for the refresh of the database
 */
public class RefreshDatabaseJob extends ExternalJob {
	/**
	 * Ant user properties; every entry is passed to the Ant project as a user property when the
	 * job runs.
	 */
	private Map<String, String> properties = new HashMap<String, String>();
	private IProject project;
	/**
	 * Metadata file written by the Ant script; it always lives in the project's .Temp~ folder.
	 */
	private File outputFile;

	/**
	 * Create constructor for the database refresh job
	 *
	 * @param project
	 * @param db
	 * @param dbType
	 */
	public RefreshDatabaseJob(IProject project, IDatabase db, IDBType dbType) {
		// With no elements the job does a full refresh: no table list, and the partial-refresh and
		// retrieve-all-names flags are false.
		this(project, db, dbType, null);
	}

	/**
	 * Create constructor for the database refresh job
	 *
	 * @param project
	 * @param db
	 * @param dbType
	 * @param elements
	 */
	public RefreshDatabaseJob(IProject project, IDatabase db, IDBType dbType, Set<IMFElement> elements) {
		// Init super
		super("Refreshing database");

		// Init attributes
		this.project = project;
		// Default output file; setOutputFileName can replace it before the run.
		outputFile = new File(project.getLocation().toFile(), ".Temp~/DB.xml");

		// Init properties
		properties.put("eclipse.home", Platform.getInstallLocation().getURL().getFile());
		properties.put("driverDir", DBPlugin.getDefault().getDriverLocationPath());
		// Falls back to "dummy.jar" when the database type lists no driver files.
		properties.put("driverFiles", StringUtils.defaultIfEmpty(dbType.getDriverFileNames(), "dummy.jar"));
		properties.put("metaDataProviderClass", dbType.getMetaDataProviderClass());
		properties.put("metaDataProviderClasspath", DBPlugin.getDefault().getMetaDataProviderClasspath());
		properties.put("driverClass", dbType.getDriverClass());
		properties.put("url", getNormalizedURL(db));
		properties.put("username", db.valueOf("@username"));
		// The stored password is decrypted here, so the map holds the clear value until the run
		// clears it.
		properties.put("password", PasswordHelper.decrypt(db.valueOf("@password"), db.valueOf("@cryptedPassword")));
		properties.put("includeTables", "true");
		properties.put("includeViews", "true");
		properties.put("includeSynonyms", "true");
		properties.put("includePrimaryKeys", "true");
		// Foreign keys are off by default; setIncludeForeignKeys turns them on.
		properties.put("includeForeignKeys", "false");
		properties.put("schemaRegex", db.valueOf("@schemaRegex"));
		properties.put("tableRegex", db.valueOf("@tableRegex"));
		properties.put("readIndexes", db.valueOf("@readIndexes"));
		properties.put("readProcedures", db.valueOf("@readProcedures"));
		properties.put("processColumnsUsingSelect", db.valueOf("@processColumnsUsingSelect"));
        if (elements != null) {
            // Qualified table names joined with '|', e.g. "HR.EMP|HR.DEPT"; retrieveAllNames is
            // true when some selected element has no table of its own.
            properties.put("tablesToRefresh", StringUtils.join(getAllTables(elements), "|"));
            properties.put("retrieveAllNames", Boolean.toString(retrieveAllNames(elements)));
        } else {
            properties.put("tablesToRefresh", "");
            properties.put("retrieveAllNames", "false");
        }
		// A non-null element set means a partial refresh, even when that set is empty.
		properties.put("partialRefresh", elements != null ? "true" : "false");
		properties.put("readSQLDefinitions", "true");
	}

	/**
	 * Set a custom property
	 * 
	 * @param name
	 * @param value
	 */
	public void setProperty(String name, String value) {
		// Setters only take effect before the job runs, because the run clears and then drops this
		// map.
		properties.put(name, value);
	}

	/**
	 * Additionally read SQL Definitions or not
	 * 
	 * @param read
	 */
	public void setReadSQLDefinitions(boolean read) {
		properties.put("readSQLDefinitions", Boolean.toString(read));
	}

	/**
	 * Additionally read indices or not
	 * 
	 * @param read
	 */
	public void setReadIndices(boolean read) {
		properties.put("readIndexes", Boolean.toString(read));
	}

	/**
	 * Additionally read procedures or not
	 * 
	 * @param read
	 */
	public void setReadProcedures(boolean read) {
		properties.put("readProcedures", Boolean.toString(read));
	}

	public void setOutputFileName(String name) {
		// A null or empty name falls back to DB.xml, and the file always goes under .Temp~.
		outputFile = new File(project.getLocation().toFile(), ".Temp~/" + StringUtils.defaultIfEmpty(name, "DB.xml"));
	}

	public void setIncludeForeignKeys(boolean includeFKs) {
		properties.put("includeForeignKeys", Boolean.toString(includeFKs));
	}

	/*
	 * Helper methods for URL
	 */
	private String getNormalizedURL(IDatabase db) {
		// Expands the ${project_loc} placeholder in the stored URL, e.g.
		// "jdbc:h2:${project_loc}/db" becomes "jdbc:h2:/ws/p/db" for a project at /ws/p.
		return StringUtils.replace(db.valueOf("@url"), "${project_loc}", project.getLocation().toFile().getAbsolutePath());
	}

	@Override
	protected IStatus runExternal(IProgressMonitor monitor, int port) {
		// Init method parameters
		long t;

		try {
			// Move this method body in order to put the long job in one
			// single method, while keeping the try catch block only
			// for the catch clauses in a simple way

			// Init
			t = System.currentTimeMillis();

			// Refresh database
			IStatus status = refreshDatabase(monitor, port);

			// Result
			if (status != null) {
				// The elapsed time is shown only for a successful refresh, not for a cancelled
				// one.
				if (status.isOK()) {
					MFUIPlugin.showTimeMessage("Database refresh", System.currentTimeMillis() - t);
				}

				return status;
			}

			// Return
			return null;
		} catch (CoreException e) {
			// A CoreException keeps its own status; any other throwable becomes a generic error
			// status for the WR UI bundle.
			return e.getStatus();
		} catch (Throwable e) {
			return Statuses.getErrorStatus(e, "Unable to refresh the database", WRUIPlugin.getDefault().getBundle());
		}
	}

	/**
	 * Uses 100 monitor ticks in all: 5 after setup and 90 given to the main monitor for the Ant
	 * run. It returns a cancel status when the output root is JobCanceled, and OK for any other
	 * root name.
	 */
	private IStatus refreshDatabase(IProgressMonitor monitor, int port) throws CoreException, IOException, TransformException, DocumentException,
			SAXException, ParserConfigurationException {
		// Init method variables
		InputStream inStream = null;

		// Init monitor
		monitor.beginTask(getName(), 100);

		// Try to run the Ant build
		try {
			// Init
			properties.put("outputPath", outputFile.getAbsolutePath());
			// The project's class path is built for the script and passed as a property.
			properties.put("cyderex.classpath.file", AntClassPathBuilder.createClassPath(project));

			Logger consoleLogger = Logger.getLogger("CydeRexConsoleLogger");

			// Delete previous file
			if (outputFile.exists() && outputFile.isFile()) {
				// The old file is deleted first, so a run that writes nothing cannot leave stale
				// metadata behind to be read.
				outputFile.delete();
			}
			outputFile.getParentFile().mkdirs();

			// Get script file
			Bundle commonsDBBundle = Platform.getBundle("com.cyderex.commons.db");
			// toFileURL gives a plain file path to the script inside the bundle, which the Ant
			// helper needs in order to parse it.
			URL antScriptURL = FileLocator.toFileURL(commonsDBBundle.getEntry("MetaData.xml"));
			File antScriptFile = new File(antScriptURL.getFile());

			// Create Ant project
			Project antProject = new Project();
			antProject.init();
			ProjectHelper helper = ProjectHelper.getProjectHelper();
			for (Map.Entry<String, String> prop : properties.entrySet()) {
				antProject.setUserProperty(prop.getKey(), prop.getValue());
			}
			antProject.setUserProperty("ant.file", antScriptFile.getAbsolutePath());
			// The port passed to runExternal is handed to the script so it can send events back to
			// this job.
			antProject.setUserProperty("eventSocketPort", String.valueOf(port));
			antProject.addReference("ant.projectHelper", helper);
			// All user properties are set before parsing, since Ant user properties cannot be
			// overridden by the script's own definitions.
			helper.parse(antProject, antScriptFile);
			antProject.addBuildListener(new LoggerBuildListener(consoleLogger));

			// update monitor
			monitor.worked(5);

			// The main monitor gets 90 of the 100 ticks for the length of the Ant run.
			initMainMonitor(new SubProgressMonitor(monitor, 90));

			// Execute Ant project
			antProject.executeTarget(antProject.getDefaultTarget());

			// Refresh the project
			project.refreshLocal(IResource.DEPTH_ONE, null);

			// The project is refreshed first so that .Temp~ is known; refreshing .Temp~ then makes
			// the new output file visible to findMember.
			IResource tempFolder = project.findMember(".Temp~");
			if (tempFolder != null) {
				tempFolder.refreshLocal(IResource.DEPTH_ONE, null);
			}

			// Check output objects
			SAXReader saxReader = new SAXReader();
			IFile dbFile = (IFile) project.findMember(".Temp~/" + outputFile.getName());
			// A missing file means the script wrote nothing to the expected path.
			if (dbFile == null) {
				throw new IOException("Database metadata file not found: " + project.getName() + "/.Temp~/" + outputFile.getName());
			}
			inStream = dbFile.getContents();
			Document outputDoc = saxReader.read(inStream);
			Element rootElem = outputDoc.getRootElement();
			if (rootElem == null) {
				throw new DocumentException("Expected either <DBMetaData> or <DBError> in file: " + project.getName() + "/.Temp~/"
						+ outputFile.getName());
			}

			// Result
			if (rootElem.getName().equals("JobCanceled"))
				return new Status(IStatus.CANCEL, "com.cyderex.ide.ui", 0, "", null);
			else
				return new Status(IStatus.OK, "com.cyderex.ide.ui", 0, "", null);
		} finally {
			// close resources
			IOUtils.closeQuietly(inStream);

			// Stop monitor
			monitor.done();

			// Clearing and nulling the fields here runs on every path, including failures, so this
			// job instance cannot be run again.
			if (properties != null) {
				properties.clear();
				properties = null;
			}
			project = null;
			outputFile = null;
		}
	}

    /**
     * Collects "schema.table" names, or just the table name when the schema is blank, e.g. schema
     * HR and table EMP give "HR.EMP". Elements with a blank table are skipped. For a domain class,
     * the tables of all its attributes are added through a recursive call. The set removes
     * duplicates.
     */
    private Set<String> getAllTables(Collection<? extends IMFElement> elements) {
        Set<String> tables = new HashSet<String>();
        if (elements == null)
            return tables;
        for (IMFElement element : elements) {
            String table = DomainModelHelper.getCurrentTable(element);
            if (StringUtils.isBlank(table)) {
                continue;
            }
            String schema = DomainModelHelper.getCurrentSchema(element);
            String qTable = schema;
            if (!StringUtils.isBlank(qTable)) {
                qTable += ".";
            }
            qTable += table;
            tables.add(qTable);
            if (element instanceof IDomainClass) {
                tables.addAll(getAllTables(((IDomainClass) element).getAllAttributeList()));
            }
        }
        return tables;
    }

    /**
     * True as soon as a selected element has a blank table, or a derived attribute whose
     * derivation query is not simple has no table. For a class, each of its attributes is checked;
     * other elements only count through their own table.
     */
    private boolean retrieveAllNames(Set<IMFElement> elements) {
        if (elements == null) {
            return false;
        }
        for (IMFElement mfElement : elements) {
            if (StringUtils.isBlank(DomainModelHelper.getCurrentTable(mfElement)))
                return true;
            if (mfElement instanceof IDomainClass) {
                List<IAttribute> attrs = ((IDomainClass) mfElement).getAllAttributeList();
                for (IAttribute attribute : attrs) {
                    if (attribute.hasDerivationQuery() && !DomainModelHelper.isSimpleDerived(attribute)) {
                        if (StringUtils.isBlank(DomainModelHelper.getCurrentTable(attribute))) {
                            return true;
                        }
                    }
                }
            } else if (mfElement instanceof IAttribute) {
                IAttribute attr = (IAttribute) mfElement;
                if (attr.hasDerivationQuery() && !DomainModelHelper.isSimpleDerived(attr)) {
                    if (StringUtils.isBlank(DomainModelHelper.getCurrentTable(attr))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
