/*
 * Copies deployment settings from an Eclipse launch configuration into a project's model, so the
 * built application carries the values chosen for the target environment. replace picks a mobile
 * or a web path by project type. The web path rewrites the project element first, then each
 * database, SMTP server, cookie storage provider, web service provider, XSD provider and service
 * data provider in turn, reporting progress on the caller's monitor. Values are read through
 * getProperty and getBooleanProperty, which build keys scoped by an element id or the project
 * name, and are written through the shared WebProjectUpdater. For a database bound to a cloud
 * database, connection details come from the configured cloud service, and for OpenShift this may
 * open an SSH session and create or replace a local and remote key pair.
 */
package com.cyderex.ide.deploy.core;

import com.amazonaws.services.rds.model.DBInstance;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;
import com.openshift.client.IApplication;
import com.openshift.client.IApplicationPortForwarding;
import com.openshift.client.IEnvironmentVariable;
import com.openshift.client.IOpenShiftConnection;
import com.openshift.client.IOpenShiftSSHKey;
import com.openshift.client.IUser;
import com.openshift.client.OpenShiftConnectionFactory;
import com.openshift.client.SSHPublicKey;
import com.openshift.client.cartridge.IEmbeddedCartridge;
import com.cyderex.cloud.CloudApplication;
import com.cyderex.cloud.Database;
import com.cyderex.cloud.CydeRexCloudClientFactory;
import com.cyderex.cloud.CydeRexCloudUtils;
import com.cyderex.cloud.client.Domain;
import com.cyderex.cloud.client.CydeRexCloudClient;
import com.cyderex.cloud.model.IAmazonElasticBeanstalkService;
import com.cyderex.cloud.model.ICloudService;
import com.cyderex.cloud.model.IOpenShiftService;
import com.cyderex.cloud.model.ICydeRexCloudService;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.db.DBPlugin;
import com.cyderex.commons.db.config.IDBType;
import com.cyderex.commons.eclipse.core.debug.LaunchConfigurations;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.ide.core.operations.WebProjectClipboardHandler;
import com.cyderex.ide.deploy.core.launching.DeployLaunchAttribute;
import com.cyderex.ide.model.ICookieStorageProvider;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IProperty;
import com.cyderex.ide.model.ISMTPServer;
import com.cyderex.ide.model.IServiceDataProvider;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.IWebServiceProvider;
import com.cyderex.ide.model.IXsdProvider;
import com.cyderex.ide.model.IXsdResource;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jgit.transport.CredentialsProviderUserInfo;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.jgit.util.FileUtils;

/**
 * Holds one deploy context and writes its launch configuration's values into that context's
 * project model; replace is the single entry point, and every other method is a private step it
 * calls directly or indirectly.
 */
public class LaunchConfigurationReplacer {

    /**
     * Source of the project type, the root project element, the launch configuration and the
     * project names used to scope attribute keys.
     */
    private final DeployContext           context;
    /**
     * Root element of the model being rewritten, taken from context.getRootElement() once at
     * construction.
     */
    private final IWebProject             webProject;
    /**
     * Launch configuration whose attributes supply every value written by this class.
     */
    private final ILaunchConfiguration    configuration;
    /**
     * Receives every attribute write, element removal and property addition; this class reads the
     * configuration but writes to the model only through this updater.
     */
    private final WebProjectUpdater       updater;
    /**
     * When true, replaceWebProject stops after the ports, replaceDatabase stops after the
     * connection settings, and the SMTP, cookie storage, web service, XSD and service data
     * provider steps write nothing.
     */
    private final boolean                 fakeConfiguration;

    public LaunchConfigurationReplacer(DeployContext context,
                                       WebProjectUpdater updater) {
        this.context = context;
        this.webProject = context.getRootElement();
        this.configuration = context.getLaunchConfiguration();
        this.updater = updater;

        // Any Throwable from reading the flag, including a CoreException from the configuration,
        // is swallowed and leaves the flag false, so the full replacement runs by default.
        boolean tempFakeConfiguration = false;
        try {
            tempFakeConfiguration = LaunchConfigurations.getBoolean(DeployLaunchAttribute.FAKE_CONFIGURATION,
                                                                    configuration);
        } catch (Throwable e) {
        }
        fakeConfiguration = tempFakeConfiguration;
    }

    public void replace(IProgressMonitor monitor) throws CoreException {
        // Only MOBILE takes the mobile path; every other type, including BPM, ENTERPRISE and
        // WEBPROJECT, goes through doWebReplace.
        if (ProjectType.MOBILE == context.getProjectType()) {
            doMobileReplace(monitor);
        } else {
            doWebReplace(monitor);
        }
    }

    /**
     * Rewrites the project element and then every provider element in a fixed order, one progress
     * unit per element.
     */
    private void doWebReplace(IProgressMonitor monitor) throws CoreException {
        // All six lists are read before beginTask so their sizes can form the total work count.
        List<IDatabase> dbs = webProject.getDomainModel().getDatabaseList();
        List<ISMTPServer> smtpServers = webProject.getServiceDataProviders()
                                                  .getSMTPServerList();
        List<ICookieStorageProvider> cookieStorageProviders = webProject.getServiceDataProviders()
                                                                        .getCookieStorageProviderList();
        List<IWebServiceProvider> webServices = webProject.getServiceDataProviders()
                                                          .getWebServiceProviderList();
        List<IXsdProvider> xsdProviders = webProject.getServiceDataProviders()
                                                    .getXsdProviderList();
        List<IServiceDataProvider> serviceDataProviders = webProject.getServiceDataProviders()
                                                                    .getServiceDataProviderList();

        // Total work is one unit for the project element, one per listed element and one closing
        // unit; for example two databases, one SMTP server and empty other lists give 2 + 2 + 1 =
        // 5 units.
        monitor.beginTask("Updataing Web Project", 2 + dbs.size() +
                                                   smtpServers.size() +
                                                   cookieStorageProviders.size() +
                                                   webServices.size() +
                                                   xsdProviders.size() +
                                                   serviceDataProviders.size());
        // The project element is handled before any provider, and its unit is reported before the
        // first setTaskName call.
        replaceWebProject(webProject);
        monitor.worked(1);
        for (IDatabase db : dbs) {
            // DeployHelper.getNameAndId labels each element in the progress text so a failure can
            // be traced to a specific element.
            monitor.setTaskName("Updating Database Mapping: " +
                                DeployHelper.getNameAndId(db));
            replaceDatabase(db);
            monitor.worked(1);
        }
        for (ISMTPServer smtpServer : smtpServers) {
            monitor.setTaskName("Updating SMTP Server: " +
                                DeployHelper.getNameAndId(smtpServer));
            replaceSMTPServer(smtpServer);
            monitor.worked(1);
        }
        for (ICookieStorageProvider cookieStorageProvider : cookieStorageProviders) {
            monitor.setTaskName("Updating Cookie Storage Provider: " +
                                DeployHelper.getNameAndId(cookieStorageProvider));
            replaceCookieStorageProvider(cookieStorageProvider);
            monitor.worked(1);
        }
        for (IWebServiceProvider webService : webServices) {
            monitor.setTaskName("Updating Web Wervice Provider: " +
                                DeployHelper.getNameAndId(webService));
            replaceWebService(webService);
            monitor.worked(1);
        }
        for (IXsdProvider xsdProvider : xsdProviders) {
            monitor.setTaskName("Updating XSD Provider: " +
                                DeployHelper.getNameAndId(xsdProvider));
            replaceXSDProvider(xsdProvider);
            monitor.worked(1);
        }
        for (IServiceDataProvider serviceDataProvider : serviceDataProviders) {
            monitor.setTaskName("Updating Service Data Provider: " +
                                DeployHelper.getNameAndId(serviceDataProvider));
            replaceServiceDataProvider(serviceDataProvider);
            monitor.worked(1);
        }
        
        // Only BPM projects get the engine database, schema, table prefix and mail provider
        // written onto the project element; no progress unit is counted for this step in the total
        // above.
        if(ProjectType.BPM == context.getProjectType()) {
            replaceDefaultServiceDataProviders(monitor);
        }

        // Closing unit, matching the second of the two fixed units added to the total.
        monitor.worked(1);
    }

    /**
     * Writes the BPM engine settings onto the project element, each only when the configuration
     * holds that attribute.
     */
    private void replaceDefaultServiceDataProviders(IProgressMonitor monitor) throws CoreException {
        monitor.beginTask("Updataing Default Service/Data Providers", 3);
        // getProperty returns null when the attribute is absent, so each null check below leaves
        // the corresponding project attribute untouched rather than writing a value.
        String dbId = getProperty(DeployLaunchAttribute.BPM_ENGINE_DATABASE);
        if (dbId != null) {
            updater.setAttribute(webProject, "db:database", dbId);
        }
        String schema = getProperty(DeployLaunchAttribute.BPM_ENGINE_SCHEMA);
        if (schema != null) {
            updater.setAttribute(webProject, "db:schema", schema);
        }
        String tablePrefix = getProperty(DeployLaunchAttribute.BPM_ENGINE_TABLE_PREFIX);
        if (tablePrefix != null) {
            updater.setAttribute(webProject, "db:tablePrefix", tablePrefix);
        }
        String mailProvider = getProperty(DeployLaunchAttribute.BPM_ENGINE_SMTP_SERVER);
        if (mailProvider != null) {
            updater.setAttribute(webProject, "mailProvider", mailProvider);
        }
    }

    private void doMobileReplace(IProgressMonitor monitor) throws CoreException {
        // Writes the three mobile settings onto the project element; the attribute names come from
        // WebProjectClipboardHandler's property descriptors, and a value is null when the
        // configuration lacks that attribute.
        monitor.beginTask("Updataing Mobile Project", 3);
        updater.setAttribute(webProject,
                             WebProjectClipboardHandler.APP_NAME_PROPERTY.getAttributeName(),
                             getProperty(DeployLaunchAttribute.APP_NAME));
        updater.setAttribute(webProject,
                             WebProjectClipboardHandler.BACK_END_BASE_URL_PROPERTY.getAttributeName(),
                             getProperty(DeployLaunchAttribute.BACK_END_BASE_URL));
        // getBooleanProperty yields the text "true" or "false", or null when the attribute is
        // missing.
        updater.setAttribute(webProject,
                             WebProjectClipboardHandler.CHECK_CREDENTIALS_ON_RESUME_PROPERTY.getAttributeName(),
                             getBooleanProperty(DeployLaunchAttribute.CHECK_CREDENTIALS_ON_RESUME));
    }

    /**
     * Rewrites the project element's own attributes and replaces its property list with the model
     * properties stored in the configuration; the parameter hides the field of the same name but
     * both refer to the root element.
     */
    private void replaceWebProject(IWebProject webProject) throws CoreException {
        ProjectType projectType = context.getProjectType();

        // used for applying Cloud rules like HTTP port
        ICloudService cloudService = DeployHelper.getCloudService(configuration);

        // A CydeRex cloud target forces ports 80 and 443 regardless of what the configuration
        // holds; any other service, or none, takes HTTP_PORT and HTTPS_PORT from the
        // configuration.
        if (cloudService instanceof ICydeRexCloudService) {
            updater.setAttribute(webProject,
                                 "httpPort", "80");
            updater.setAttribute(webProject,
                                 "httpsPort",
                                 "443");
        } else {
            updater.setAttribute(webProject,
                                 "httpPort",
                                 getProperty(DeployLaunchAttribute.HTTP_PORT));
            updater.setAttribute(webProject,
                                 "httpsPort",
                                 getProperty(DeployLaunchAttribute.HTTPS_PORT));
        }
        // With a fake configuration only the two ports are written; encodings, security, admin,
        // job store and model properties keep their current model values.
        if (fakeConfiguration) {
            return;
        }
        updater.setAttribute(webProject,
                             "defaultApplicationEncoding",
                             getProperty(DeployLaunchAttribute.DEFAULT_APPLICATION_ENCODING));
        updater.setAttribute(webProject,
                             "defaultServerEncoding",
                             getProperty(DeployLaunchAttribute.DEFAULT_SERVER_ENCODING));
        updater.setAttribute(webProject,
                             "serverName",
                             getProperty(DeployLaunchAttribute.SERVER_NAME));
        updater.setAttribute(webProject,
                             "useAbsoluteURL",
                             getBooleanProperty(DeployLaunchAttribute.USE_ABSOLUTE_URL));
        updater.setAttribute(webProject,
                             "useDefaultURLEncoding",
                             getBooleanProperty(DeployLaunchAttribute.USE_DEFAULT_URL_ENCODING));
        updater.setAttribute(webProject,
                             "sessionTimeout",
                             getProperty(DeployLaunchAttribute.SESSION_TIMEOUT));
        updater.setAttribute(webProject,
                             "maxUploadFileSize",
                             getProperty(DeployLaunchAttribute.MAX_UPLOAD_SIZE));
        updater.setAttribute(webProject,
                             "resourceServletPath",
                             getProperty(DeployLaunchAttribute.RESOURCE_SERVLET_PATH));
        updater.setAttribute(webProject,
                             "defaultCookieTimeout",
                             getProperty(DeployLaunchAttribute.DEFAULT_COOKIE_TIMEOUT));
        updater.setAttribute(webProject,
                             "enableBrowserIntegration",
                             getBooleanProperty(DeployLaunchAttribute.BROWSER_INTEGRATION));
        updater.setAttribute(webProject,
                             "enableInspectElements",
                             getBooleanProperty(DeployLaunchAttribute.INSPECT_ELEMENTS));
        updater.setAttribute(webProject,
                             "runningProfile",
                             getProperty(DeployLaunchAttribute.RUNNING_PROFILE));

        // Comparing with the literal "true" turns a missing attribute, where getBooleanProperty
        // returns null, into false; so "protectBLOB" is always written as "true" or "false", and
        // the five digest settings below are written only when it is true.
        boolean protectBLOB = "true".equals(getBooleanProperty(DeployLaunchAttribute.PROTECT_BLOB));
        updater.setAttribute(webProject,
                             "protectBLOB",
                             Boolean.toString(protectBLOB));
        if (protectBLOB) {
            updater.setAttribute(webProject,
                                 "blobDigestId",
                                 getProperty(DeployLaunchAttribute.BLOB_DIGEST_ID));
            updater.setAttribute(webProject,
                                 "blobDigestWithSessionId",
                                 getBooleanProperty(DeployLaunchAttribute.BLOB_DIGEST_WITH_SESSION_ID));
            updater.setAttribute(webProject,
                                 "blobDigestType",
                                 getProperty(DeployLaunchAttribute.BLOB_DIGEST_TYPE));
            updater.setAttribute(webProject,
                                 "blobDigestProviderClass",
                                 getProperty(DeployLaunchAttribute.BLOB_DIGEST_PROVIDER));
            updater.setAttribute(webProject,
                                 "blobDigestAlgorithm",
                                 getProperty(DeployLaunchAttribute.BLOB_DIGEST_ALGORITHM));
        }

        // Same scheme as protectBLOB: a missing PROTECT_URL writes "false" and leaves the URL
        // digest settings unchanged.
        boolean protectURL = "true".equals(getBooleanProperty(DeployLaunchAttribute.PROTECT_URL));
        updater.setAttribute(webProject,
                             "protectURL",
                             Boolean.toString(protectURL));
        if (protectURL) {
            updater.setAttribute(webProject,
                                 "digestId",
                                 getProperty(DeployLaunchAttribute.DIGEST_ID));
            updater.setAttribute(webProject,
                                 "digestWithSessionId",
                                 getBooleanProperty(DeployLaunchAttribute.DIGEST_WITH_SESSION_ID));
            updater.setAttribute(webProject,
                                 "digestType",
                                 getProperty(DeployLaunchAttribute.DIGEST_TYPE));
            updater.setAttribute(webProject,
                                 "digestProviderClass",
                                 getProperty(DeployLaunchAttribute.DIGEST_PROVIDER));
            updater.setAttribute(webProject,
                                 "digestAlgorithm",
                                 getProperty(DeployLaunchAttribute.DIGEST_ALGORITHM));
        }

        // Admin area and module access settings apply only to ENTERPRISE and WEBPROJECT projects;
        // other types keep whatever these attributes already hold.
        if (ProjectType.ENTERPRISE == projectType
            || ProjectType.WEBPROJECT == projectType) {
            // A missing ENABLE_ADMIN_AREA counts as false, so the admin path, user and password
            // are then left unchanged.
            boolean enableAdminArea = "true".equals(getBooleanProperty(DeployLaunchAttribute.ENABLE_ADMIN_AREA));
            updater.setAttribute(webProject,
                                 "adminArea",
                                 Boolean.toString(enableAdminArea));
            if (enableAdminArea) {
                updater.setAttribute(webProject,
                                     "adminPath",
                                     getProperty(DeployLaunchAttribute.ADMIN_PATH));
                updater.setAttribute(webProject,
                                     "adminUser",
                                     getProperty(DeployLaunchAttribute.ADMIN_USERNAME));
                updater.setAttribute(webProject,
                                     "adminPassword",
                                     getProperty(DeployLaunchAttribute.ADMIN_PASSWORD));
                updater.setAttribute(webProject,
                                     "adminCryptedPassword",
                                     getBooleanProperty(DeployLaunchAttribute.ADMIN_ENCRYPT_PASSWORD));
            }
            updater.setAttribute(webProject,
                                 "moduleDomainName",
                                 getProperty(DeployLaunchAttribute.MODULE_DOMAIN_NAME));
            updater.setAttribute(webProject,
                                 "strictModuleAccess",
                                 getBooleanProperty(DeployLaunchAttribute.STRICT_MODULE_ACCESS));
        }
        // Thread pool, web service and job store settings are written for every project type that
        // reaches this method without a fake configuration.
        updater.setAttribute(webProject,
                             "threadPoolSize",
                             getProperty(DeployLaunchAttribute.THREAD_POOL_SIZE));
        updater.setAttribute(webProject,
                             "wsTnsUri",
                             getProperty(DeployLaunchAttribute.TARGET_NAMESPACE_URI));
        updater.setAttribute(webProject,
                             "wsSoapVersion",
                             getProperty(DeployLaunchAttribute.SOAP_VERSION));
        updater.setAttribute(webProject,
                             "wsSoapBindingStyle",
                             getProperty(DeployLaunchAttribute.SOAP_BINDING_STYLE));
        updater.setAttribute(webProject,
                             "wsEnableRestSummaryPage",
                             getBooleanProperty(DeployLaunchAttribute.ENABLE_REST_SUMMARY_PAGE));
        updater.setAttribute(webProject,
                             "jobStoreType",
                             getProperty(DeployLaunchAttribute.JOB_STORE_TYPE));
        updater.setAttribute(webProject,
                             "db:jobDatabase",
                             getProperty(DeployLaunchAttribute.JOB_DATABASE));
        updater.setAttribute(webProject,
                             "db:jobSchema",
                             getProperty(DeployLaunchAttribute.JOB_SCHEMA));
        updater.setAttribute(webProject,
                             "db:jobTablePrefix",
                             getProperty(DeployLaunchAttribute.JOB_TABLE_PREFIX));
        updater.setAttribute(webProject,
                             "db:clusteredJobStore",
                             getBooleanProperty(DeployLaunchAttribute.CLUSTERED_JOB_STORE));
        updater.setAttribute(webProject,
                             "jobGroupName",
                             getProperty(DeployLaunchAttribute.JOB_GROUP_NAME));

        // Every existing property element is removed first, so the result holds only properties
        // present in the configuration and none survive from the previous model.
        for (IProperty property : webProject.getPropertyList()) {
            updater.removeElement(property);
        }
        // Merged property map; entries put later overwrite earlier ones with the same key.
        Map<Object, Object> properties = new HashMap<Object, Object>();
        // For types other than WEBPROJECT and BPM, the enterprise project's model properties form
        // the base layer; for ENTERPRISE that is the project itself, otherwise it is
        // context.getEnterpriseProject().
        if (projectType != ProjectType.WEBPROJECT
            && projectType != ProjectType.BPM) {
            String epProjectName = projectType == ProjectType.ENTERPRISE ? context.getProject()
                                                                                  .getName()
                                                                        : context.getEnterpriseProject()
                                                                                  .getName();
            // The key is built by ExportingContextBuilder from the MODEL context under the
            // enterprise project name, and the null default makes an absent attribute yield null
            // instead of an empty map.
            Map<?, ?> props = (Map<?, ?>) configuration.getAttribute(ExportingContextBuilder.get(DeployLaunchAttribute.MODEL)
                                                                                            .build(epProjectName)
                                                                                            .getAttribute(DeployLaunchAttribute.MODEL_PROPERTIES)
                                                                                            .getKey(),
                                                                     (Map) null);
            if (props != null) {
                properties.putAll(props);
            }
        }
        Map<?, ?> props = null;
        // Second layer: a non-ENTERPRISE project outside WEBPROJECT and BPM adds its own
        // project-scoped properties on top of the enterprise ones, so a key set in both takes the
        // project's value; an ENTERPRISE project adds nothing here because its layer was already
        // read above.
        if (projectType != ProjectType.WEBPROJECT
            && projectType != ProjectType.BPM) {
            if (projectType != ProjectType.ENTERPRISE) {
                props = (Map<?, ?>) configuration.getAttribute(ExportingContextBuilder.get(DeployLaunchAttribute.MODEL)
                                                                                       .build(context.getProject()
                                                                                                     .getName())
                                                                                       .getAttribute(DeployLaunchAttribute.MODEL_PROPERTIES)
                                                                                       .getKey(),
                                                               (Map) null);

            }
        } else {
            // WEBPROJECT and BPM projects read MODEL_PROPERTIES under its plain, unscoped key and
            // have no enterprise layer.
            props = (Map<?, ?>) configuration.getAttribute(DeployLaunchAttribute.MODEL_PROPERTIES.getKey(),
                                                           (Map) null);
        }
        if (props != null) {
            properties.putAll(props);
        }

        // HashMap iteration order is unspecified, so properties are added in no particular order;
        // a null value is passed through as null, while keys and other values are converted with
        // toString.
        for (Map.Entry<Object, Object> entry : properties.entrySet()) {
            updater.addProperty(webProject,
                                entry.getKey().toString(),
                                entry.getValue() != null ? entry.getValue()
                                                                .toString()
                                                        : null);
        }
    }

    /**
     * Rewrites one database element from attributes scoped by its id; when DATABASE_CLOUD names a
     * cloud database, the runtime connection is derived from the cloud service instead of from the
     * configured runtime settings.
     */
    private void replaceDatabase(IDatabase db) throws CoreException {
        // The element's id scopes every key read below through getProperty(dbId, ...) and
        // getBooleanProperty(dbId, ...).
        String dbId = db.valueOf("@id");
        String cloudDatabaseName = getProperty(dbId,
                                               DeployLaunchAttribute.DATABASE_CLOUD);
        ICloudService cloudService = DeployHelper.getCloudService(configuration);
        // The mapping connection (type, credentials, URL, schema) is written for both local and
        // cloud databases.
        updater.setAttribute(db,
                             "type",
                             getProperty(dbId,
                                         DeployLaunchAttribute.DATABASE_MAPPING_TYPE));
        updater.setAttribute(db,
                             "username",
                             getProperty(dbId,
                                         DeployLaunchAttribute.DATABASE_MAPPING_USERNAME));
        updater.setAttribute(db,
                             "password",
                             getProperty(dbId,
                                         DeployLaunchAttribute.DATABASE_MAPPING_PASSWORD));
        updater.setAttribute(db,
                             "cryptedPassword",
                             getBooleanProperty(dbId,
                                                DeployLaunchAttribute.ENCRYPT_DATABASE_MAPPING_PASSWORD));
        updater.setAttribute(db,
                             "url",
                             getProperty(dbId,
                                         DeployLaunchAttribute.DATABASE_MAPPING_URL));
        updater.setAttribute(db,
                             "schema",
                             getProperty(dbId,
                                         DeployLaunchAttribute.DEFAULT_SCHEMA));

        // A blank cloud database name, including null when the attribute is absent, means the
        // runtime connection is described entirely by the configuration's JNDI and runtime
        // settings.
        if (Strings2.isBlank(cloudDatabaseName)) {
            updater.setAttribute(db,
                                 "jndiName",
                                 getProperty(dbId,
                                             DeployLaunchAttribute.DATABASE_JNDI_NAME));
            updater.setAttribute(db,
                                 "runtimeType",
                                 getProperty(dbId,
                                             DeployLaunchAttribute.DATABASE_RUNTIME_TYPE));
            updater.setAttribute(db,
                                 "runtimeUsername",
                                 getProperty(dbId,
                                             DeployLaunchAttribute.DATABASE_RUNTIME_USERNAME));
            updater.setAttribute(db,
                                 "runtimePassword",
                                 getProperty(dbId,
                                             DeployLaunchAttribute.DATABASE_RUNTIME_PASSWORD));
            updater.setAttribute(db,
                                 "runtimeCryptedPassword",
                                 getBooleanProperty(dbId,
                                                    DeployLaunchAttribute.ENCRYPT_DATABASE_RUNTIME_PASSWORD));
            updater.setAttribute(db,
                                 "runtimeURL",
                                 getProperty(dbId,
                                             DeployLaunchAttribute.DATABASE_RUNTIME_URL));
            updater.setAttribute(db,
                                 "validateConnection",
                                 getBooleanProperty(dbId,
                                                    DeployLaunchAttribute.VALIDATE_CONNECTION));
            updater.setAttribute(db,
                                 "validationQuery",
                                 getProperty(dbId,
                                             DeployLaunchAttribute.VALIDATION_QUERY));
            updater.setAttribute(db,
                                 "connectionCount",
                                 getProperty(dbId,
                                             DeployLaunchAttribute.CONNECTIONS));
            updater.setAttribute(db,
                                 "ignoreSchema",
                                 getBooleanProperty(dbId,
                                                    DeployLaunchAttribute.IGNORE_SCHEMA));
            updater.setAttribute(db,
                                 "connectionProvider",
                                 getProperty(dbId,
                                             DeployLaunchAttribute.CONNECTION_PROVIDER));
        } else {
            // Both start empty so that, when no cloud entry matches the name, runtimeURL and
            // runtimeUsername are written as empty text below rather than left unchanged.
            String username = "";
            String url = "";
            try {
                // Amazon Elastic Beanstalk: scans the service's RDS instances for one whose
                // database name equals the configured name and stops at the first match.
                if (cloudService instanceof IAmazonElasticBeanstalkService) {
                    for (DBInstance dbInstance : ((IAmazonElasticBeanstalkService) cloudService).getDBInstanceListCallable()
                                                                                                .call()) {
                        if (cloudDatabaseName.equals(dbInstance.getDBName())) {
                            // Only engines whose name contains "mysql", in any case, are accepted;
                            // any other engine throws, and the catch below turns that into a
                            // CoreException naming this database.
                            if (dbInstance.getEngine()
                                          .toLowerCase()
                                          .indexOf("mysql") == -1) {
                                throw new UnsupportedOperationException("Unsupported database engine '" +
                                                                        dbInstance.getEngine() +
                                                                        "'");
                            }
                            // The runtime type is written before
                            // DeployHelper.getRuntimeDatabaseType(db) is asked for the sample URL
                            // whose placeholders are filled next.
                            updater.setAttribute(db,
                                                 "runtimeType",
                                                 "MySQL (InnoDB)");
                            username = dbInstance.getMasterUsername();
                            url = DeployHelper.getRuntimeDatabaseType(db)
                                              .getSampleURL();
                            url = url.replace("<host>",
                                              dbInstance.getEndpoint()
                                                        .getAddress());
                            url = url.replace("<port>",
                                              Integer.toString(dbInstance.getEndpoint()
                                                                         .getPort()));
                            url = url.replace("<database>",
                                              dbInstance.getDBName());
                            // The JNDI name is cleared so the explicit runtime URL is the one that
                            // describes the connection.
                            updater.setAttribute(db, "jndiName", "");
                            break;
                        }
                    }
                } else if (cloudService instanceof ICydeRexCloudService) {
                    ICydeRexCloudService wrCloudService = (ICydeRexCloudService) cloudService;
                    // CydeRex cloud: a client is built from the service's API and secret keys, and
                    // the domain's applications are searched for the first whose attached database
                    // has the configured name.
                    CydeRexCloudClient client = CydeRexCloudClientFactory.getClient(wrCloudService.getApiKey(),
                                                                                      wrCloudService.getSecretKey());
                    Database cloudDb = null;
                    // Always true here, since a null name is blank and was handled by the local
                    // branch above.
                    if (cloudDatabaseName != null) {
                        Domain domain = CydeRexCloudUtils.getDomain(client);
                        for (CloudApplication app : CydeRexCloudUtils.getApplications(client,
                                                                                       domain)) {
                            Database appDb = app.getDatabase();
                            if (appDb != null
                                && cloudDatabaseName.equals(appDb.getDatabaseName())) {
                                cloudDb = appDb;
                                break;
                            }
                        }
                    }
                    if (cloudDb != null) {
                        updater.setAttribute(db,
                                             "runtimeType",
                                             cloudDb.getDatabaseType());
                        // The cloud database type name is resolved through the DB plugin's
                        // configuration to get that type's sample URL.
                        IDBType dbType = DBPlugin.getDefault()
                                                 .getDBConfig()
                                                 .getDBTypeByName(cloudDb.getDatabaseType());
                        url = dbType.getSampleURL();
                        // StringUtils.replace returns null for a null text and leaves the text
                        // unchanged for a null replacement, so a missing host or port leaves its
                        // placeholder in place instead of throwing.
                        url = StringUtils.replace(url,
                                                  "<host>",
                                                  cloudDb.getPrivateHost());
                        url = StringUtils.replace(url,
                                                  "<port>",
                                                  cloudDb.getJdbcPort());
                        url = StringUtils.replace(url,
                                                  "<database>",
                                                  cloudDb.getDatabaseName());
                        username = cloudDb.getUsername();
                        // The cloud database name is recorded on the element alongside the runtime
                        // connection.
                        updater.setAttribute(db,
                                             "cloudDbName",
                                             cloudDb.getDatabaseName());
                    }
                } else if (cloudService instanceof IOpenShiftService) {
                    // OpenShift: the cloud database is looked for among the embedded cartridges of
                    // the application named by CLOUD_APPLICATION.
                    IOpenShiftService osCloudService = (IOpenShiftService) cloudService;
                    IEmbeddedCartridge dbCartridge = null;
                    String cloudApplicationName = getProperty(DeployLaunchAttribute.CLOUD_APPLICATION);
                    if (cloudDatabaseName != null) {
                        List<IEmbeddedCartridge> cartridgeList = osCloudService.getCloudDatabaseListCallable(cloudApplicationName)
                                                                               .call();
                        for (IEmbeddedCartridge cartridge : cartridgeList) {
                            // The test compares the configured database name with the application
                            // name's text before its first '-', not with any cartridge field, so
                            // when they are equal the first cartridge in the list is taken.
                            if (cloudDatabaseName.equals(cloudApplicationName.split("-")[0])) {
                                dbCartridge = cartridge;
                                break;
                            }
                        }
                    }
                    if (dbCartridge != null) {
                        // The OpenShift path always records the runtime type as MySQL and uses the
                        // MySQL sample URL from the DB plugin's configuration.
                        updater.setAttribute(db,
                                             "runtimeType",
                                             "MySQL");
                        IDBType dbType = DBPlugin.getDefault()
                                                 .getDBConfig()
                                                 .getDBTypeByName("MySQL");
                        url = dbType.getSampleURL();

                        IApplication application = dbCartridge.getApplication();
                        // A MYSQL_DB_URL environment variable on the application supplies
                        // host:port directly; when it is absent, retrieveOSDatabaseProperties
                        // opens an SSH session to find the forwarded MySQL port and stores that
                        // variable for later runs.
                        IEnvironmentVariable remoteDbUrl = application.getEnvironmentVariable("MYSQL_DB_URL");
                        String dbURL = remoteDbUrl != null
                                                          ? remoteDbUrl.getValue()
                                                          : retrieveOSDatabaseProperties((IOpenShiftService) cloudService,
                                                                                         application);
                        String[] tokens = StringUtils.split(dbURL, ':');
                        url = StringUtils.replace(url, "<host>", tokens[0]);
                        url = StringUtils.replace(url, "<port>", tokens[1]);
                        url = StringUtils.replace(url,
                                                  "<database>",
                                                  application.getName());

                        // The runtime user comes from the cartridge's username property.
                        username = dbCartridge.getProperties()
                                              .getPropertyValue("username");
                        updater.setAttribute(db,
                                             "cloudDbName",
                                             application.getName());
                    }
                }
            } catch (Exception e) {
                // Any failure in the cloud lookup, including the unsupported engine case, becomes
                // a CoreException whose message names the database by name and id.
                throw new CoreException(Statuses.getErrorStatus(e,
                                                                "Unable to retrieve the cloud database info for "
                                                                        + DeployHelper.getNameAndId(db),
                                                                DeployCore.getDefault()
                                                                          .getBundle()));
            }
            // generic
            updater.setAttribute(db, "runtimeURL", url);
            // These runtime settings are written for every cloud-bound database, even when no
            // cloud entry matched the name.
            updater.setAttribute(db, "runtimeUsername", username);
            updater.setAttribute(db,
                                 "runtimePassword",
                                 getProperty(dbId,
                                             DeployLaunchAttribute.DATABASE_RUNTIME_PASSWORD));
            updater.setAttribute(db,
                                 "runtimeCryptedPassword",
                                 getBooleanProperty(dbId,
                                                    DeployLaunchAttribute.ENCRYPT_DATABASE_RUNTIME_PASSWORD));
            // The configured cloud database name is stored as databaseName, separate from the
            // cloudDbName written by the CydeRex and OpenShift branches.
            updater.setAttribute(db, "databaseName", cloudDatabaseName);
        }
        // With a fake configuration the schema and table filters, reading options, export prefixes
        // and database properties keep their current model values.
        if (fakeConfiguration) {
            return;
        }
        updater.setAttribute(db,
                             "schemaRegex",
                             getProperty(dbId,
                                         DeployLaunchAttribute.SCHEMA_MASK));
        updater.setAttribute(db,
                             "tableRegex",
                             getProperty(dbId, DeployLaunchAttribute.TABLE_MASK));
        updater.setAttribute(db,
                             "showSQL",
                             getBooleanProperty(dbId,
                                                DeployLaunchAttribute.SHOW_SQL_IN_CONSOLE));
        updater.setAttribute(db,
                             "readIndexes",
                             getBooleanProperty(dbId,
                                                DeployLaunchAttribute.READ_INDEXES));
        updater.setAttribute(db,
                             "readProcedures",
                             getBooleanProperty(dbId,
                                                DeployLaunchAttribute.READ_PROCEDURES));
        updater.setAttribute(db,
                             "tableExportPrefix",
                             getProperty(dbId,
                                         DeployLaunchAttribute.TABLE_EXPORT_PREFIX));
        updater.setAttribute(db,
                             "viewExportPrefix",
                             getProperty(dbId,
                                         DeployLaunchAttribute.VIEW_EXPORT_PREFIX));
        updater.setAttribute(db,
                             "disableViewExportSuffix",
                             getBooleanProperty(dbId,
                                                DeployLaunchAttribute.DISABLE_VIEW_EXPORT_SUFFIX));

        // properties
        for (IProperty property : db.getPropertyList()) {
            // Existing property elements are removed first, so the element ends up holding only
            // the properties stored for this database id.
            updater.removeElement(property);
        }

        // Database properties are read from a map attribute whose key ExportingContextBuilder
        // derives from the provider context and this database id; a missing attribute gives null
        // and leaves the element with no properties.
        Map<?, ?> properties = (Map<?, ?>) configuration.getAttribute(ExportingContextBuilder.EXPORTING_PROVIDER_CONTEXT.build(dbId)
                                                                                          .getAttribute(DeployLaunchAttribute.DATABASE_PROPERTIES)
                                                                                          .getKey(),
                                                                      (Map) null);
        if (properties != null) {
            for (Map.Entry<?, ?> entry : properties.entrySet()) {
                updater.addProperty(db,
                                    entry.getKey().toString(),
                                    entry.getValue() != null ? entry.getValue()
                                                                    .toString()
                                                            : null);
            }
        }
    }

    /**
     * Rewrites one SMTP server element either as a JNDI lookup or as a direct server connection;
     * never both.
     */
    private void replaceSMTPServer(ISMTPServer smtpServer) throws CoreException {
        if (fakeConfiguration) {
            return;
        }

        String smtpId = smtpServer.valueOf("@id");
        // A non-blank JNDI name selects the JNDI form; a blank or missing one selects the direct
        // connection settings.
        String jndiName = getProperty(smtpId,
                                      DeployLaunchAttribute.SMTP_JNDI_NAME);
        if (Strings2.isBlank(jndiName)) {
            // The JNDI name is cleared so the element is not left pointing at a previously
            // configured JNDI resource.
            updater.setAttribute(smtpServer, "jndiName", "");
            updater.setAttribute(smtpServer,
                                 "url",
                                 getProperty(smtpId,
                                             DeployLaunchAttribute.SMTP_URL));
            updater.setAttribute(smtpServer,
                                 "port",
                                 getProperty(smtpId,
                                             DeployLaunchAttribute.SMTP_PORT));
            updater.setAttribute(smtpServer,
                                 "useSsl",
                                 getBooleanProperty(smtpId,
                                                    DeployLaunchAttribute.SMTP_USE_SSL));
            updater.setAttribute(smtpServer,
                                 "username",
                                 getProperty(smtpId,
                                             DeployLaunchAttribute.SMTP_USERNAME));
            updater.setAttribute(smtpServer,
                                 "password",
                                 getProperty(smtpId,
                                             DeployLaunchAttribute.SMTP_PASSWORD));
            updater.setAttribute(smtpServer,
                                 "cryptedPassword",
                                 getBooleanProperty(smtpId,
                                                    DeployLaunchAttribute.ENCRYPT_SMTP_PASSWORD));
        } else {
            // In the JNDI form every direct connection attribute is cleared, so no stale host,
            // port or credentials remain on the element.
            updater.setAttribute(smtpServer, "jndiName", jndiName);
            updater.setAttribute(smtpServer, "url", "");
            updater.setAttribute(smtpServer, "port", "");
            updater.setAttribute(smtpServer, "useSsl", "");
            updater.setAttribute(smtpServer, "username", "");
            updater.setAttribute(smtpServer, "password", "");
            updater.setAttribute(smtpServer, "cryptedPassword", "");
        }
        // The default sender address is written in both forms.
        updater.setAttribute(smtpServer,
                             "defaultFrom",
                             getProperty(smtpId,
                                         DeployLaunchAttribute.SMTP_FROM));

        // properties
        for (IProperty property : smtpServer.getPropertyList()) {
            updater.removeElement(property);
        }
        // SMTP properties are read from the provider-context key for this server id and replace
        // the ones just removed; a missing map leaves none.
        Map<?, ?> properties = (Map<?, ?>) configuration.getAttribute(ExportingContextBuilder.EXPORTING_PROVIDER_CONTEXT.build(smtpId)
                                                                                          .getAttribute(DeployLaunchAttribute.SMTP_SERVER_PROPERTIES)
                                                                                          .getKey(),
                                                                      (Map) null);
        if (properties != null) {
            for (Map.Entry<?, ?> entry : properties.entrySet()) {
                updater.addProperty(smtpServer,
                                    entry.getKey().toString(),
                                    entry.getValue() != null ? entry.getValue()
                                                                    .toString()
                                                            : null);
            }
        }
    }

    /**
     * Writes the cookie name, domain, timeout and encryption key scoped by the provider's id; each
     * value is null when its attribute is absent.
     */
    private void replaceCookieStorageProvider(ICookieStorageProvider csp) throws CoreException {
        if (fakeConfiguration) {
            return;
        }

        String cspId = csp.valueOf("@id");
        updater.setAttribute(csp,
                             "cookieName",
                             getProperty(cspId,
                                         DeployLaunchAttribute.COOKIE_STORAGE_PROVIDER_COOKIE_NAME));
        updater.setAttribute(csp,
                             "domain",
                             getProperty(cspId,
                                         DeployLaunchAttribute.COOKIE_STORAGE_PROVIDER_DOMAIN));
        updater.setAttribute(csp,
                             "timeout",
                             getProperty(cspId,
                                         DeployLaunchAttribute.COOKIE_STORAGE_PROVIDER_TIMEOUT));
        updater.setAttribute(csp,
                             "encryptionKey",
                             getProperty(cspId,
                                         DeployLaunchAttribute.COOKIE_STORAGE_PROVIDER_ENCRYPTION_KEY));
    }

    /**
     * Rewrites one web service provider's WSDL location and property list.
     */
    private void replaceWebService(IWebServiceProvider webService) throws CoreException {
        if (fakeConfiguration) {
            return;
        }

        String webServiceId = webService.valueOf("@id");
        String file = getProperty(webServiceId,
                                  DeployLaunchAttribute.WEB_SERVICE_WSDL_FILE);
        String uri = getProperty(webServiceId,
                                 DeployLaunchAttribute.WEB_SERVICE_WSDL_URI);
        // A non-blank URI takes precedence and clears the file; otherwise a non-blank file is
        // written and the URI is left as it was; when both are blank neither attribute is touched.
        if (!StringUtils.isBlank(uri)) {
            updater.setAttribute(webService, "uri", uri);
            updater.setAttribute(webService, "file", "");
        } else if (!StringUtils.isBlank(file)) {
            updater.setAttribute(webService, "file", file);
        }

        // properties
        for (IProperty property : webService.getPropertyList()) {
            updater.removeElement(property);
        }
        // Web service properties replace the removed ones from the provider-context map keyed by
        // this provider's id.
        Map<?, ?> properties = (Map<?, ?>) configuration.getAttribute(ExportingContextBuilder.EXPORTING_PROVIDER_CONTEXT.build(webServiceId)
                                                                                          .getAttribute(DeployLaunchAttribute.WEB_SERVICE_PROPERTIES)
                                                                                          .getKey(),
                                                                      (Map) null);
        if (properties != null) {
            for (Map.Entry<?, ?> entry : properties.entrySet()) {
                updater.addProperty(webService,
                                    entry.getKey().toString(),
                                    entry.getValue() != null ? entry.getValue()
                                                                    .toString()
                                                            : null);
            }
        }
    }

    /**
     * Replaces an XSD provider's properties and then rewrites each of its XSD resources; the
     * resources are reached only through here, so a fake configuration skips them too.
     */
    private void replaceXSDProvider(IXsdProvider xsdProvider) throws CoreException {
        if (fakeConfiguration) {
            return;
        }

        String xsdProviderId = xsdProvider.valueOf("@id");
        // properties
        for (IProperty property : xsdProvider.getPropertyList()) {
            updater.removeElement(property);
        }
        // The provider's own properties come from the provider-context map for its id, separate
        // from each resource's properties.
        Map<?, ?> properties = (Map<?, ?>) configuration.getAttribute(ExportingContextBuilder.EXPORTING_PROVIDER_CONTEXT.build(xsdProviderId)
                                                                                          .getAttribute(DeployLaunchAttribute.XSD_PROVIDER_PROPERTIES)
                                                                                          .getKey(),
                                                                      (Map) null);
        if (properties != null) {
            for (Map.Entry<?, ?> entry : properties.entrySet()) {
                updater.addProperty(xsdProvider,
                                    entry.getKey().toString(),
                                    entry.getValue() != null ? entry.getValue()
                                                                    .toString()
                                                            : null);
            }
        }

        // Each resource is handled with its own id, so resource keys never mix with the provider's
        // keys.
        for (IXsdResource xsdResouce : xsdProvider.getXsdResourceList()) {
            replaceXSDResource(xsdResouce);
        }
    }

    /**
     * Rewrites one XSD resource's type, location and properties from attributes scoped by the
     * resource id.
     */
    private void replaceXSDResource(IXsdResource xsdResource) throws CoreException {
        String xsdResourceId = xsdResource.valueOf("@id");
        String xsdResourceType = getProperty(xsdResourceId,
                                             DeployLaunchAttribute.XSD_RESOURCE_TYPE);
        String xsdFile = getProperty(xsdResourceId,
                                     DeployLaunchAttribute.XSD_RESOURCE_FILE);
        String xsdUri = getProperty(xsdResourceId,
                                    DeployLaunchAttribute.XSD_RESOURCE_URI);
        // The resource type is written even when absent from the configuration, in which case
        // getProperty passes null.
        updater.setAttribute(xsdResource, "resourceType", xsdResourceType);
        // Same precedence as for web services: a URI clears the file, a file alone is written, and
        // both blank leave the location unchanged.
        if (!Strings2.isBlank(xsdUri)) {
            updater.setAttribute(xsdResource, "uri", xsdUri);
            updater.setAttribute(xsdResource, "file", "");
        } else if (!Strings2.isBlank(xsdFile)) {
            updater.setAttribute(xsdResource, "file", xsdFile);
        }

        // properties
        for (IProperty property : xsdResource.getPropertyList()) {
            updater.removeElement(property);
        }
        // Resource properties come from the provider-context map for this resource id and replace
        // all previous ones.
        Map<?, ?> properties = (Map<?, ?>) configuration.getAttribute(ExportingContextBuilder.EXPORTING_PROVIDER_CONTEXT.build(xsdResourceId)
                                                                                          .getAttribute(DeployLaunchAttribute.XSD_RESOURCE_PROPERTIES)
                                                                                          .getKey(),
                                                                      (Map) null);
        if (properties != null) {
            for (Map.Entry<?, ?> entry : properties.entrySet()) {
                updater.addProperty(xsdResource,
                                    entry.getKey().toString(),
                                    entry.getValue() != null ? entry.getValue()
                                                                    .toString()
                                                            : null);
            }
        }

    }

    @SuppressWarnings("unchecked")
    private void replaceServiceDataProvider(IServiceDataProvider serviceDataProvider) throws CoreException {
        if (fakeConfiguration) {
            return;
        }

        // Unlike the other providers, a service data provider's attributes are not listed by name;
        // every configuration key under this provider's prefix is copied.
        String sdpId = serviceDataProvider.valueOf("@id");
        // The closing '$' keeps one id from matching another that merely starts with it; for id
        // sdp1 the prefix providers.$sdp1$ does not match keys for sdp10.
        String prefix = "providers.$" + sdpId + "$";
        // Keys of the launch configuration's attribute map are strings, which the cast below
        // relies on.
        Map<?, ?> map = configuration.getAttributes();
        for (Object keyObject : map.keySet()) {
            String key = (String) keyObject;
            // The attribute name is the text after the last '_'; for example a key
            // providers.$sdp1$.attr_timeout writes attribute timeout, and keys without '_' are
            // skipped.
            if (key.startsWith(prefix) && key.indexOf('_') >= 0) {
                String attrName = Strings2.substringAfterLast(key, "_");
                Object value = map.get(key);
                // A null value is written as an empty string; any other value is converted with
                // toString.
                updater.setAttribute(serviceDataProvider,
                                     attrName,
                                     value != null ? value.toString() : "");
            }
        }

        // properties
        for (IProperty property : serviceDataProvider.getPropertyList()) {
            updater.removeElement(property);
        }
        // The property map key is derived by ExportingContextBuilder for this provider id and the
        // OTHER_PROVIDER_PROPERTIES attribute.
        String propsKey = ExportingContextBuilder.EXPORTING_PROVIDER_CONTEXT.build(sdpId)
                                                                             .getAttribute(DeployLaunchAttribute.OTHER_PROVIDER_PROPERTIES)
                                                                             .getKey();
        Map<?, ?> properties = (Map<?, ?>) configuration.getAttribute(propsKey,
                                                                      (Map) null);
        if (properties != null) {
            for (Map.Entry<?, ?> entry : properties.entrySet()) {
                updater.addProperty(serviceDataProvider,
                                    entry.getKey().toString(),
                                    entry.getValue() != null ? entry.getValue()
                                                                    .toString()
                                                            : null);
            }
        }

    }

    /**
     * Reads a string attribute scoped by an element id, returning null when the scoped key is
     * absent and the stored text otherwise.
     */
    private String getProperty(String dbId,
                               DeployLaunchAttribute attribute) throws CoreException {
        String key = attribute.getKey();
        // The id is inserted after the first dot of the attribute's key, for example key a.b with
        // id 42 becomes a.$42$.b; a key without a dot makes substring(0, -1) throw.
        int dotIndex = key.indexOf('.');
        key = key.substring(0, dotIndex) + ".$" + dbId + "$" +
              key.substring(dotIndex);

        // hasAttribute separates an absent key, which yields null, from a present one; the empty
        // default is used only if the stored value is unavailable.
        if (configuration.hasAttribute(key)) {
            return configuration.getAttribute(key, "");
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private String getProperty(DeployLaunchAttribute attribute) throws CoreException {
        // Only project types other than WEBPROJECT, MOBILE and BPM store project-scoped keys; for
        // them a key a.b in project shop becomes a.$shop$.b and wins over the plain a.b when
        // present.
        if (context.getProjectType() != ProjectType.WEBPROJECT
            && context.getProjectType() != ProjectType.MOBILE
            && context.getProjectType() != ProjectType.BPM) {
            String key = attribute.getKey();
            int dotIndex = key.indexOf('.');
            key = key.substring(0, dotIndex) + ".$" +
                  context.getProject().getName() + "$" +
                  key.substring(dotIndex);

            // When the scoped key is absent, the plain attribute key is tried next, and null is
            // returned only when neither exists.
            if (configuration.getAttributes().containsKey(key)) {
                return configuration.getAttribute(key, "");
            }
        }
        if (attribute == null) {
            return null;
        }

        if (configuration.hasAttribute(attribute.getKey())) {
            return configuration.getAttribute(attribute.getKey(), "");
        }

        return null;
    }

    /**
     * Boolean counterpart of the id-scoped getProperty: the same key derivation, returning "true",
     * "false" or null when absent.
     */
    private String getBooleanProperty(String dbId,
                                      DeployLaunchAttribute attribute) throws CoreException {
        String key = attribute.getKey();
        int dotIndex = key.indexOf('.');
        key = key.substring(0, dotIndex) + ".$" + dbId + "$" +
              key.substring(dotIndex);

        if (configuration.hasAttribute(key)) {
            // The stored boolean is turned into text because the updater takes string values.
            return Boolean.toString(configuration.getAttribute(key, false));
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private String getBooleanProperty(DeployLaunchAttribute attribute) throws CoreException {
        if (context.getProjectType() != ProjectType.WEBPROJECT
            && context.getProjectType() != ProjectType.MOBILE
            && context.getProjectType() != ProjectType.BPM) {
            String key = attribute.getKey();
            int dotIndex = key.indexOf('.');
            key = key.substring(0, dotIndex) + ".$" +
                  context.getProject().getName() + "$" +
                  key.substring(dotIndex);

            // A present scoped key wins even when it holds false; the plain key is checked only
            // when the scoped one is missing.
            if (configuration.getAttributes().containsKey(key)) {
                return Boolean.toString(configuration.getAttribute(key, false));
            }
        }
        if (attribute == null) {
            return null;
        }

        if (configuration.hasAttribute(attribute.getKey())) {
            return Boolean.toString(configuration.getAttribute(attribute.getKey(),
                                                               false));
        }

        return null;
    }

    /**
     * Finds the remote MySQL address of an OpenShift application over SSH and stores it as
     * application environment variables, returning host:port or an empty string when no mysql port
     * is forwardable.
     */
    private String retrieveOSDatabaseProperties(IOpenShiftService openShiftService,
                                                IApplication application) throws Exception {
        // JSch.setConfig is static, so this setting applies to every JSch session created
        // afterwards in this JVM.
        JSch.setConfig("StrictHostKeyChecking", "no");
        // An empty or missing server URL falls back to the default OpenShift host, which also
        // selects the host naming scheme used for the SSH session below.
        String openshiftServer = Strings2.defaultIfEmpty(openShiftService.getServerURL(),
                                                         "openshift.redhat.com");

        IOpenShiftConnection connection = new OpenShiftConnectionFactory().getConnection("show-domain-info",
                                                                                         openShiftService.getUsername(),
                                                                                         openShiftService.getPassword(),
                                                                                         openshiftServer);
        // The user is needed to compare and, when necessary, upload the SSH key named default.
        IUser user = connection.getUser();

        JSch jsch = new JSch();
        String remoteDBUrl = "";

        String usrHome = System.getProperty("user.home");
        String fileSep = System.getProperty("file.separator");

        // make sure a matching default key pair exists locally and remotely
        if (mustGenerateKeyPair(user, jsch)) {
            generateKeyPair(user, jsch);
        }
        // The private key at ~/.ssh/id_rsa is used for the session; after the step above it
        // matches the default key registered for the user.
        jsch.addIdentity(usrHome + fileSep + ".ssh" + fileSep + "id_rsa");

        Session session = null;
        // On the default server the SSH host is the application's own host name, built as
        // name-domainId.suffix; any other server URL is used as the host as given.
        if (openshiftServer.equals("openshift.redhat.com")) {
            session = jsch.getSession(application.getUUID(),
                                      application.getName() + "-" +
                                              application.getDomain().getId() +
                                              "." +
                                              application.getDomain().getSuffix());
        } else {
            session = jsch.getSession(application.getUUID(), openshiftServer);
        }
        // Specify direct SSH user info
        UserInfo info = new CredentialsProviderUserInfo(session,
                                                        new UsernamePasswordCredentialsProvider(openShiftService.getUsername(),
                                                                                                openShiftService.getPassword()));
        // The account's user name and password are offered through JGit's credentials adapter when
        // JSch asks for credentials during connect.
        session.setUserInfo(info);
        session.connect();
        try {
        // The application gets the connected session so it can list forwardable ports over SSH.
        application.setSSHSession(session);

        // retrieve forwardable ports
        for (IApplicationPortForwarding portForwarding : application.getForwardablePorts()) {
            // Only the first port forwarding named mysql is used; if none exists the method
            // returns the empty string it started with.
            if (portForwarding.getName()
                              .equals("mysql")) {
                remoteDBUrl = portForwarding.getRemoteAddress() + ":" +
                              Integer.toString(portForwarding.getRemotePort());

                application.addEnvironmentVariable("MYSQL_DB_URL", remoteDBUrl);
                application.addEnvironmentVariable("MYSQL_LOCAL_DB_URL",
                                                   "127.0.0.1:" +
                                                           Integer.toString(portForwarding.getRemotePort() +
                                                                            1));
                break;
            }
        }

        } finally {
            // disconnect ssh session
            session.disconnect();
        }
        return remoteDBUrl;
    }

    /**
     * Decides whether a new default key pair is needed, returning true on the first mismatch or
     * missing piece.
     */
    private static boolean mustGenerateKeyPair(IUser user, JSch jsch) throws Exception {
        String usrHome = System.getProperty("user.home");
        String fileSep = System.getProperty("file.separator");

        // check whether there is a ssh key called
        // default on remote server
        if (user.getSSHKeyByName("default") == null) return true;

        File publicKeyFile = new File(usrHome + fileSep + ".ssh",
                                      "id_rsa.pub");
        IOpenShiftSSHKey remoteKey = user.getSSHKeyByName("default");

        // check whether the local public key file exists
        if (publicKeyFile.exists()) {
            // The local public key file is parsed so its key text can be compared with the key
            // stored remotely under the name default.
            SSHPublicKey publicKey = new SSHPublicKey(publicKeyFile);
            // compare remote and local key
            if (!remoteKey.getPublicKey().equals(publicKey.getPublicKey())) {
                return true;
            }
        } else {
            // no local key
            return true;
        }

        // private key file
        File privateKeyFile = new File(usrHome + fileSep + ".ssh", "id_rsa");
        // A matching public key alone is not enough; the private key file must also exist for the
        // SSH identity to load.
        if (!privateKeyFile.exists()) {
            return true;
        }

        return false; // default key pair is present locally and on remote
                      // machine
    }

    // generate default key pair
    private static void generateKeyPair(IUser user, JSch jsch) throws Exception {
        // Creates ~/.ssh if needed, writes a fresh RSA pair there and registers its public key
        // remotely as default.
        String usrHome = System.getProperty("user.home");
        String fileSep = System.getProperty("file.separator");

        // The directory is created together with any missing parents, and an existing directory is
        // accepted.
        FileUtils.mkdir(new File(usrHome + fileSep + ".ssh"), true);

        KeyPair kpair = KeyPair.genKeyPair(jsch, KeyPair.RSA);
        File f = new File(usrHome + fileSep + ".ssh", "id_rsa");
        // Any existing id_rsa and id_rsa.pub are deleted, so the user's previous default local key
        // pair is replaced by the new one.
        if (f.exists()) {
            f.delete();
        }
        f = new File(usrHome + fileSep + ".ssh", "id_rsa.pub");
        if (f.exists()) {
            f.delete();
        }
        kpair.writePrivateKey(usrHome + fileSep + ".ssh" + fileSep + "id_rsa");
        kpair.writePublicKey(usrHome + fileSep + ".ssh" + fileSep +
                                     "id_rsa.pub", "OpenShift public key");

        // The public key is read back from the file just written so it can be uploaded in the
        // client's key format.
        SSHPublicKey publicKey = new SSHPublicKey(usrHome + fileSep + ".ssh" +
                                                  fileSep + "id_rsa.pub");
        // An existing remote default key is destroyed before the new one is put under the same
        // name.
        if (user.getSSHKeyByName("default") != null) {
            user.getSSHKeyByName("default").destroy();
        }
        user.putSSHKey("default", publicKey);
    }
}
