/*
 * Prepares a BPM engine web application in the context's container folder and, for cloud launches,
 * deploys that folder through the context's deployer. doRun finds the engine Ant script in the
 * engine bundle and calls prepareEngine. prepareEngine writes an engine properties file from the
 * project model, runs the update or prepare target, copies the JDBC drivers the database type
 * needs and checks that a schema is set. getDatabase and computeEngineProperties each parse the
 * temporary project file afresh. computeType turns the database type label into the engine's type
 * key.
 */
package com.cyderex.ide.deploy.core.jobs;

import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.Files;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.db.DBPlugin;
import com.cyderex.commons.db.config.IDBType;
import com.cyderex.commons.dom4j.Documents;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.ide.deploy.core.DeployContext;
import com.cyderex.ide.deploy.core.DeployCore;
import com.cyderex.ide.deploy.core.DeployHelper;
import com.cyderex.ide.deploy.core.DeploymentTaskType;

import java.io.File;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;

public class BpmEngineDeployerJob extends AbstractDeploymentJob {

	public BpmEngineDeployerJob(DeployContext context) {
		super(DeploymentTaskType.DEPLOY_BUSINESS_PROCESS, context);
	}

	/**
	 * Lets a caller in this package choose the task type while reusing this preparation and
	 * deployment.
	 */
	BpmEngineDeployerJob(DeploymentTaskType taskType, DeployContext context) {
		super(taskType, context);
	}

	@Override
	protected void configure(Map<String, String> properties)
			throws CoreException {
	}

	@Override
	protected String getStartName() {
		return "Deploying BPM Engine";
	}

	@Override
	protected String getCompletionName(boolean succeded) {
		return "BPM Engine deploy " + (succeded ? "done" : "error");
	}

	@Override
	protected void doRun(IProgressMonitor monitor, int port)
			throws CoreException {
		DeployContext context = getDeployContext();
		File engineAppDir = context.getContainerDir();
		// Whether a cloud service is configured decides both the Ant properties and whether the
		// prepared folder is deployed. Local runs stop after preparation.
		boolean cloudDeploy = DeployHelper.getCloudService(context.getLaunchConfiguration()) != null;
		try {
			URL url = Platform.getBundle("com.cyderex.bpm.engine").getEntry(
					"Scripts/engine.xml");
			File antBuildFile = new File(FileLocator.toFileURL(url).getFile());
			prepareEngine(antBuildFile, cloudDeploy, engineAppDir);
			if (cloudDeploy) {
				context.getDeployer().deploy(engineAppDir, monitor);
			}
		} catch (Throwable t) {
			throw new CoreException(Statuses.getErrorStatus(t, "Unable to deploy BPM Engine", DeployCore.getDefault()
					.getBundle()));
		}
	}

	protected void prepareEngine(final File antBuildFile, boolean cloudDeploy,
			File engineAppDir) throws Exception {
		// The engine counts as installed only if the folder, its Engine.properties and the core
		// jar all exist. In that case the update target runs; otherwise the full prepare target
		// runs.
		boolean engineFound = engineAppDir.exists()
				&& new File(engineAppDir, "WEB-INF/conf/Engine.properties")
						.exists()
				&& new File(engineAppDir,
						"WEB-INF/lib/com.cyderex.bpm.core.jar").exists();
		Map<String, String> props = Maps.newHashMap();
		if (cloudDeploy) {
			// Cloud deploys pass an empty Swagger base path to the script.
			props.put("swaggerBasePath", "");
		}
		props.put("engineAppName", engineAppDir.getName());
		// The script works in the parent folder under the folder's own name: a container folder
		// X/engine gives outputDir X and engineAppName engine.
		props.put("outputDir", engineAppDir.getParentFile().getAbsolutePath());
		// The properties file is computed before Ant runs, so a model or type error stops the job
		// before the script touches the engine folder.
		props.put("enginePropertiesFile", this.computeEngineProperties(cloudDeploy).getAbsolutePath());
		if (engineFound) {
			this.runAnt(antBuildFile, "update.engine", props,
					new NullProgressMonitor());
		} else {
			this.runAnt(antBuildFile, "prepare.engine", props,
					new NullProgressMonitor());
		}
		// The database is looked up again after Ant has run. So when none is found, the engine has
		// already been prepared by the time the error is raised.
		Element database = this.getDatabase();
		IDBType dbType = null;
		if (database != null) {
			// The driver list comes from the DB plugin config, looked up by runtimeType when it is
			// set and by type otherwise.
			dbType = DBPlugin
					.getDefault()
					.getDBConfig()
					.getDBTypeByName(
							Strings2.defaultIfEmpty(
									database.valueOf("@runtimeType"),
									database.valueOf("@type")));
			if (dbType != null && !Strings2.isBlank(dbType.getDriverFileNames())) {
				File driverFolder = new File(DBPlugin.getDefault()
						.getDriverLocationPath());
				File libFolder = new File(engineAppDir, "WEB-INF/lib");
				List<File> missingDrivers = Lists.newArrayList();
				// Names are split on commas and empty pieces are skipped. Existing files are
				// copied into WEB-INF/lib, and missing ones are collected so one error lists them
				// all. For example, "a.jar,,b.jar" with b.jar absent copies a.jar and then reports
				// the full path of b.jar.
				for (String driverFilename : Splitter.on(",").omitEmptyStrings().split(dbType.getDriverFileNames())) {
					File driverFile = new File(driverFolder, driverFilename);
					if (driverFile.exists()) {
						FileUtils.copyFile(driverFile,
								new File(libFolder, driverFilename));
					} else {
						missingDrivers.add(driverFile);
					}
				}
				if (!missingDrivers.isEmpty()){
					StringBuilder sb = new StringBuilder("The following JDBC driver ");
					if(missingDrivers.size() == 1) {
						sb.append("file is missing: "); 
					} else {
						sb.append("files are missing: ");
					}
					sb.append(Joiner.on(",").join(missingDrivers));
					throw new CoreException(Statuses.getErrorStatus(null, sb.toString(), DeployCore.getDefault()
							.getBundle()));
				}
			} 
			// A blank schema fails only for types that need a default schema. getDatabase fills in
			// APP for an element whose type is exactly "Apache Derby", so that case passes here.
			if (Strings2.isBlank(database.valueOf("@schema"))) {
				String type = this.computeType(database);
				if ("ApacheDerby".equals(type)
						|| "PostgreSQL8".equals(type)
						|| "PostgreSQL9".equals(type)
						|| "MsSQLServer".equals(type)) {
					throw new CoreException(Statuses.getErrorStatus(null,"Missing mandatory default schema for DB type '"
							+ database.valueOf("@type") + "'", DeployCore.getDefault()
							.getBundle()));
				}
			}
		} else {
			Exception e = new Exception("Unspecified BPM Engine Database");
			throw new CoreException(Statuses.getErrorStatus(e, e.getMessage(),
					DeployCore.getDefault().getBundle()));
		}
	}

	/**
	 * Picks the database in this order: the one whose id is named by the root's db:database
	 * attribute, then the one with id CloudDB, then the only Database element if there is exactly
	 * one; otherwise it returns null. Apache Derby elements get defaults for a blank schema,
	 * username or password, but only on this parsed copy. The project file is never written.
	 */
	private Element getDatabase() throws CoreException {
		try {
			Document modelDoc = Documents.parse(Files
					.asByteSource(getDeployContext().getTempProjectFile()),
					DocumentFactory.getInstance());
			Element rootElement = modelDoc.getRootElement();
			Element database = (Element) rootElement
					.selectSingleNode(String.format(
							"DomainModel/db:Database[@id='%s']",
							rootElement.valueOf("@db:database")));
			if (database == null) {
				database = (Element) rootElement.selectSingleNode(String
						.format("DomainModel/db:Database[@id='%s']", "CloudDB"));
			}
			if (database == null) {
				List<Element> databases = Elements.selectElements(rootElement,
						"DomainModel/db:Database");
				if (databases.size() == 1) {
					database = databases.get(0);
				}
			}
			if (database != null
					&& database.valueOf("@type").equals("Apache Derby")) {
				if (Strings2.isBlank(database.valueOf("@schema"))) {
					database.addAttribute("schema", "APP");
				}
				if (Strings2.isBlank(database.valueOf("@username"))) {
					database.addAttribute("username", "manager");
				}
				if (Strings2.isBlank(database.valueOf("@password"))) {
					database.addAttribute("password", "manager");
				}
			}
			return database;
		} catch (Throwable t) {
			throw new CoreException(Statuses.getErrorStatus(t, "Unable to compute database properties", 
					DeployCore.getDefault().getBundle()));
		}
	}

	/**
	 * Builds the engine properties from the root's table prefix and schema, the chosen database's
	 * connection settings and the mail provider's SMTP server. It writes them to a temporary file
	 * that is deleted when the JVM exits.
	 */
	private File computeEngineProperties(boolean cloudDeploy) throws CoreException {
		try {
			Document modelDoc = Documents.parse(Files
					.asByteSource(getDeployContext().getTempProjectFile()),
					DocumentFactory.getInstance());
			Element rootElement = modelDoc.getRootElement();
			Properties props = new Properties();
			String tablePrefix = rootElement.valueOf("@db:tablePrefix");
			String schema = rootElement.valueOf("@db:schema");
			Element database = this.getDatabase();
			if (database != null) {
				// The model-level schema wins; the database's schema is used only when the model's
				// is empty.
				schema = Strings2.defaultIfEmpty(schema, database.valueOf("@schema"));
				String dbType = this.computeType(database);
				String connectionUrl = Strings2.defaultIfEmpty(
						database.valueOf("@runtimeURL"),
						database.valueOf("@url"));
				// derby.system.home is passed on from this JVM, when set, only for local,
				// non-cloud Derby network URLs.
				if ("ApacheDerby".equals(dbType) && !cloudDeploy
						&& connectionUrl.startsWith("jdbc:derby://")
						&& System.getProperty("derby.system.home") != null) {
					props.put("derby.system.home",
							System.getProperty("derby.system.home"));
				}
				props.put("engine.ds.database.type", dbType);
				props.put("engine.ds.connection.url", connectionUrl);
				props.put(
						"engine.ds.connection.username",
						Strings2.defaultIfEmpty(database.valueOf("@runtimeUsername"),
								database.valueOf("@username")));
				// When a runtime password is set, it is used together with its runtime crypted
				// flag; otherwise the design-time password and flag are used. The two pairs are
				// never mixed.
				String password = database.valueOf("@runtimePassword");
				if (Strings2.isBlank(password)) {
					props.put("engine.ds.connection.password",
							database.valueOf("@password"));
					props.put(
							"engine.ds.cyderex.connection.cryptedPassword",
							Boolean.toString("true".equals(database
									.valueOf("@cryptedPassword"))));
				} else {
					props.put("engine.ds.connection.password", password);
					props.put(
							"engine.ds.cyderex.connection.cryptedPassword",
							Boolean.toString("true".equals(database
									.valueOf("@runtimeCryptedPassword"))));
				}
			}
			// Written whether or not a database was found.
			props.put("engine.ds.schema", schema);
			props.put("engine.ds.tablePrefix", tablePrefix);
	
			// The SMTP server is the ServiceDataProviders entry whose id matches the root's
			// mailProvider attribute.
			Element smtpServer = (Element) rootElement
					.selectSingleNode(String
							.format("ServiceDataProviders/SMTPServer[@id='%s']",
									rootElement.valueOf("@mailProvider")));
			if (smtpServer != null) {
				for (Attribute attribute : Elements
						.attributeIterable(smtpServer)) {
					// Each attribute becomes engine.smtp.<name>. The id and _sel keys are removed
					// afterwards, and nested Property elements are added last, so a Property with
					// the same name overrides an attribute.
					props.put("engine.smtp." + attribute.getName(),
							attribute.getValue());
				}
				props.remove("engine.smtp.id");
				props.remove("engine.smtp._sel");
	
				for (Element property : Elements.selectElements(smtpServer,
						"Property")) {
					props.put(
							"engine.smtp." + property.valueOf("@name"),
							property.valueOf("@value"));
				}
			}
	
			File tempFile = File.createTempFile("engine", ".properties");
			tempFile.deleteOnExit();
			Writer stringOut = new StringWriter();
			props.store(stringOut, null);
			String propsContent = stringOut.toString();
			String sep = System.getProperty("line.separator");
			// Properties.store writes a timestamp comment as its first line. Everything up to the
			// first line separator is cut and replaced with a fixed header.
			propsContent = propsContent.substring(propsContent.indexOf(sep)
					+ sep.length());
			propsContent = "# BPM Engine Properties" + sep + propsContent;
			com.google.common.io.Files.write(propsContent, tempFile, Charsets.UTF_8);
			return tempFile;
		} catch (Throwable t) {
			throw new CoreException(Statuses.getErrorStatus(t, "Unable to compute database properties", 
					DeployCore.getDefault().getBundle()));
		}
	}

	/**
	 * Maps the runtimeType label, or the type label when that is empty, to the engine key by
	 * prefix: "MySQL 5.7" gives MySQL5 and "PostgreSQL 9.6" gives PostgreSQL9. Apache Derby must
	 * match exactly. Any other label throws UnsupportedOperationException, which doRun or
	 * computeEngineProperties rethrows as a CoreException.
	 */
	private String computeType(Element database) {
		String type = Strings2.defaultIfEmpty(database.valueOf("@runtimeType"),
				database.valueOf("@type"));
		if (type.startsWith("MySQL")) {
			type = "MySQL5";
		} else if (type.equals("Apache Derby")) {
			type = "ApacheDerby";
		} else if (type.startsWith("Microsoft SQL Server")) {
			type = "MsSQLServer";
		} else if (type.startsWith("Oracle 10g")) {
			type = "Oracle10g";
		} else if (type.startsWith("Oracle 11g")) {
			type = "Oracle11g";
		} else if (type.startsWith("PostgreSQL 8")) {
			type = "PostgreSQL8";
		} else if (type.startsWith("PostgreSQL 9")) {
			type = "PostgreSQL9";
		} else {
			throw new UnsupportedOperationException(String.format(
					"Unsupported database type '%s'", type));
		}
		return type;
	}
}
