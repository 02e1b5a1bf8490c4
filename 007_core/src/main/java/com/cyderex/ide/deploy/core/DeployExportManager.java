/*
 * Turns a web project's deployment configurations and deployment plans into Eclipse launch
 * configurations. exportDeployLaunchConfigurations reads the model root through
 * WebProjectPropertiesProvider and groups each plan under the configuration id named by its first
 * GENERATE_WEB_APPLICATION task. It pairs configurations and plans into Data entries, sorts them
 * by id and hands each one to writeDeploymentConfiguration. That method obtains a working copy
 * from createLaunchConfiguration according to the Mode, writes attributes, provider properties and
 * tasks, then saves it. A failure on one entry is logged and the export goes on with the next one.
 */
package com.cyderex.ide.deploy.core;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.base.collect.LoadingCaches;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProvider;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProviderContext;
import com.cyderex.commons.eclipse.core.debug.LaunchConfigurations;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.deploy.core.launching.DeployLaunchAttribute;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;

/**
 * 
 * Manages the export of the web project's deployment configurations and related deployment plans
 */
public final class DeployExportManager {
	
    /**
     * Chosen once per export from the caller's string, falling back to OVERWRITE, and read only by
     * createLaunchConfiguration; it matters only when a launch file with the computed name already
     * exists.
     */
    private enum Mode {
    	/**
    	 * don't export this deployment
    	 */
    	SKIP, 
    	
    	/**
    	 * overwrite any existing deployment with same name
    	 */
    	OVERWRITE,
    	
    	/**
    	 * create a new deployment even if one with the same name exists
    	 */
    	CREATE_NEW_ONE
    }

    /**
     * 
     * Holds a deployment configuration with a deployment plan
     */
    private static final class Data {
    	
    	/**
    	 * Written as "configurationId;planId" with "-" for a missing side; used as the sort key
    	 * and in toString for error messages.
    	 */
    	private final String id;
    	/**
    	 * Becomes the part of the launch configuration name after "<project> - ".
    	 */
    	private final String label;
    	
    	/**
    	 * the deployment configuration
    	 */
        public final WebProjectPropertiesProvider.IWebProjectNode deploymentConfiguration;
        
        /**
         * the deployment plan
         */
        public final WebProjectPropertiesProvider.IWebProjectNode deploymentPlan;

        /**
         * Creates a new instance
         * @param deploymentConfiguration
         * @param deploymentPlan
         */
        Data(WebProjectPropertiesProvider.IWebProjectNode deploymentConfiguration, WebProjectPropertiesProvider.IWebProjectNode deploymentPlan) {
            // Each non-null node must carry the expected tag, so a plan passed as a configuration
            // fails with IllegalArgumentException, which the caller catches and logs.
            this.deploymentConfiguration = deploymentConfiguration;
            if (this.deploymentConfiguration != null) {
                Preconditions.checkArgument("DeploymentConfiguration".equals(this.deploymentConfiguration.getTag()));
            }
            this.deploymentPlan = deploymentPlan;
            if (this.deploymentPlan != null) {
                Preconditions.checkArgument("DeploymentPlan".equals(this.deploymentPlan.getTag()));
            }
            // At least one side must be present; createLabel relies on this, because it calls
            // deploymentConfiguration.getLabel() whenever the plan is null.
            if (this.deploymentConfiguration == null && this.deploymentPlan == null) {
                throw new RuntimeException();
            }
            id = createId(deploymentConfiguration, deploymentPlan);
            label = createLabel(deploymentConfiguration, deploymentPlan);
        }
        
        /**
         * 
         * @param deploymentConfiguration
         * @param deploymentPlan
         * @return the id associate to given deploymentConfiguration and deploymentPlan
         */
        private static String createId(WebProjectPropertiesProvider.IWebProjectNode deploymentConfiguration, WebProjectPropertiesProvider.IWebProjectNode deploymentPlan) {
        	// For example, configuration "c1" with no plan gives "c1;-", and a plan "p2" with no
        	// configuration gives "-;p2".
        	StringBuilder sb  = new StringBuilder();
        	if (deploymentConfiguration != null) {
        		sb.append(deploymentConfiguration.getId());
        	} else {
        		sb.append("-");
        	}
        	sb.append(";");
        	if (deploymentPlan != null) {
        		sb.append(deploymentPlan.getId());
        	} else {
        		sb.append("-");
        	}
        	return sb.toString();
        }
        
        /**
         * 
         * @param deploymentConfiguration
         * @param deploymentPlan
         * @return the label associated to the specified deploymentConfiguration and deploymentPlan
         */
        private static String createLabel(WebProjectPropertiesProvider.IWebProjectNode deploymentConfiguration, WebProjectPropertiesProvider.IWebProjectNode deploymentPlan) {
        	// Plan and configuration together take the plan label. A plan alone, labelled
        	// "Nightly", gives "Nightly (Deployment Plan)". A configuration alone takes its own
        	// label.
        	if (deploymentPlan != null) {
                if (deploymentConfiguration == null) {
                    return new StringBuilder(String.valueOf(deploymentPlan.getLabel())).append(" (Deployment Plan)").toString();
                } else {
                	return deploymentPlan.getLabel();
                }
        	} else {
        		return deploymentConfiguration.getLabel();
        	}
        }

        /**
         * Every instance returns the same hash, which stays consistent with equals without
         * depending on the nodes' hashes; in hash-based collections all entries share one bucket.
         */
        @Override
        public int hashCode() {
        	return Data.class.hashCode();
        }

        /**
         * Two instance are equal if the related deployment configurations are equal and the related deployment plans are equal
         */
        @Override
        public boolean equals(Object obj) {
            // Equality delegates to the nodes' own equals through Objects.equal, so id and label
            // play no part; the caller's duplicate check with dataList.contains depends on this.
            if (!(obj instanceof Data)) {
            	return false;
            }
        	Data data = (Data) obj;
        	if (!Objects.equal(deploymentConfiguration, data.deploymentConfiguration)) {
        		return false;
        	}
        	if (!Objects.equal(deploymentPlan, data.deploymentPlan)) {
        		return false;
        	}
        	return true;
        }

        /**
         * Gives text such as "Data[c1;p2]", which the export loop appends to its error message.
         */
        @Override
        public String toString() {
            return new StringBuilder(String.valueOf(Data.class.getSimpleName())).append('[').append(id).append(']').toString();
        }
    }

    /**
     * 
     * Exports the deployment configurations and related deployment plans for the specified project and returns a 
     * collection containing the associated launch configurations
     * @param project
     * @param modeAsString export mode name (SKIP, OVERWRITE or CREATE_NEW_ONE); OVERWRITE is used when missing or unknown
     * @return the collection of launch configurations associated to the exported deployment configurations and deployment plans
     */
    public static Collection<ILaunchConfiguration> exportDeployLaunchConfigurations(IProject project, String modeAsString) {
        // Mode.valueOf is case-sensitive, so "skip" throws, is ignored, and the mode becomes
        // OVERWRITE, as it does for null.
        Mode mode = null;
        if (modeAsString != null) {
            try {
                mode = Mode.valueOf(modeAsString);
            } catch (IllegalArgumentException e) {
                // unknown mode name, the default mode is used
            }
        }
        if (mode == null) {
            mode = Mode.OVERWRITE;
        }
        Collection<ILaunchConfiguration> confs = Lists.newArrayList();  
        // When the project has no web project root, nothing is exported and the empty list is
        // returned.
        WebProjectPropertiesProvider webProjectPropertiesProvider = new WebProjectPropertiesProvider(project);
        WebProjectPropertiesProvider.IWebProjectNode webProjectRoot = webProjectPropertiesProvider.getWebProjectRoot();
        if (webProjectRoot == null) {
            return confs;
        }
        
        // Finds the deployment plans associated with different deployment configurations
        LoadingCache<String, Set<WebProjectPropertiesProvider.IWebProjectNode>> deploymentPlansByConfIdCache = LoadingCaches.newHashSetCache();
        // Each plan's tasks are scanned up to the first full-generation task. Earlier tasks file
        // the plan under the empty key, and that task files it under its configuration id, after
        // which the plan is removed from the empty key. Example: tasks [clear, generate(conf=c1)]
        // leave the plan only under "c1", while tasks [clear] leave it under "".
        l1: for (WebProjectPropertiesProvider.IWebProjectNode deploymentPlan : webProjectRoot.getChildren("DeploymentPlan")) {
            Iterator iterator = deploymentPlan.getChildren("DeploymentTask").iterator();
            boolean isFullGen;
            // A plan with no DeploymentTask children leaves on the first check without being filed
            // anywhere, so it produces no Data and no launch configuration.
            do {
                if (!iterator.hasNext()) {
                    continue l1;
                }
                WebProjectPropertiesProvider.IWebProjectNode fDeploymentTaskNode = (WebProjectPropertiesProvider.IWebProjectNode) iterator.next();
                // Only GENERATE_WEB_APPLICATION counts here; for any other task type the id stays
                // null and maps to the empty key.
                isFullGen = DeploymentTaskType.GENERATE_WEB_APPLICATION.id.equals(fDeploymentTaskNode.get("type"));
                String deploymentConfigurationId = null;
                if (isFullGen) {
                    // When this attribute is missing, the plan is filed under "" and then removed
                    // from it, so the plan ends up in no group.
                    deploymentConfigurationId = fDeploymentTaskNode.get("deploymentConfiguration");
                }
                ((Set) deploymentPlansByConfIdCache.getUnchecked(Strings.nullToEmpty(deploymentConfigurationId))).add(deploymentPlan);
            } while (!isFullGen);
            // deployment plan contains a full deployment task; removes the deployment plan from those not associated with any deployment configurations
            ((Set) deploymentPlansByConfIdCache.getUnchecked("")).remove(deploymentPlan);
        }
        
        // A configuration without an id is stored under "", and a later configuration with the
        // same id replaces an earlier one.
        Map<String, WebProjectPropertiesProvider.IWebProjectNode> deploymentConfigurationsById = Maps.newHashMap();
        for (WebProjectPropertiesProvider.IWebProjectNode deploymentConfiguration : webProjectRoot.getChildren("DeploymentConfiguration")) {
            String deploymentConfigurationId = Strings.nullToEmpty(deploymentConfiguration.getId());
            deploymentConfigurationsById.put(deploymentConfigurationId, deploymentConfiguration);
            // Touching the cache registers the id with an empty set, so a configuration with no
            // plans still appears among the keys and is exported on its own.
            deploymentPlansByConfIdCache.getUnchecked(deploymentConfigurationId);
        }
        
        // create deployment configurations and related deployment plans data
        Map<String, Set<WebProjectPropertiesProvider.IWebProjectNode>> map = deploymentPlansByConfIdCache.asMap();
        List<Data> dataList = Lists.newArrayList();
        // Keys are configuration ids plus "" for plans tied to no configuration; a key naming a
        // configuration absent from the model yields a null configuration and therefore plan-only
        // entries.
        for (String deploymentConfigurationId : map.keySet()) {
            WebProjectPropertiesProvider.IWebProjectNode deploymentConfiguration = deploymentConfigurationsById.get(deploymentConfigurationId);
            Collection<WebProjectPropertiesProvider.IWebProjectNode> deploymentPlans = map.get(deploymentConfigurationId);
            if (deploymentPlans != null && !deploymentPlans.isEmpty()) {
            	// deployment configuration has some deployment plans associated
                for (WebProjectPropertiesProvider.IWebProjectNode deploymentPlan : deploymentPlans) {
                    try {
                        // The constructor may throw on a tag mismatch. The checkState rejects a
                        // pair equal to one already collected. Either failure is logged and only
                        // that pair is skipped.
                        Data data = new Data(deploymentConfiguration, deploymentPlan);
                        Preconditions.checkState(!dataList.contains(data));
                        dataList.add(data);
                    } catch (Throwable e) {
                        Logs.logError(e, e.getLocalizedMessage(), DeployCore.getDefault().getBundle());
                    }
                }
            } else {
                // With no plans and no configuration, only the empty key is expected, for instance
                // after the cleanup step removed every plan from it; any other key fails this
                // check outside the try.
                if (deploymentConfiguration == null) {
                    Preconditions.checkState(Strings.isNullOrEmpty(deploymentConfigurationId));
                } else {
                	// deployment configuration has no deployment plans associated
                    try {
                        // A configuration with no plans gets one entry with a null plan, which
                        // makes writeTasks fall back to the default task types.
                        Data data = new Data(deploymentConfiguration, null);
                        Preconditions.checkState(!dataList.contains(data));
                        dataList.add(data);
                    } catch (Throwable e) {
                        Logs.logError(e, e.getLocalizedMessage(), DeployCore.getDefault().getBundle());
                    }
                }
            }
        }
        
        // sort data by id
        Collections.sort(dataList,  new Comparator<Data>() {
            // The ordering is case-insensitive, so "C1;-" and "c1;-" compare equal. Plan-only ids
            // starting with "-" sort ahead of ids that begin with a letter or digit.
            @Override
            public int compare(Data o1, Data o2) {
                return o1.id.compareToIgnoreCase(o2.id);
            }
        });
        
        // for each data creates a new deployment launch configuration
        for (Data data : dataList) {
            // Entries are written independently: a null result means SKIP left an existing file
            // untouched and is not returned, and a failure is logged with the Data text.
            try {
                ILaunchConfigurationWorkingCopy conf = writeDeploymentConfiguration(data, webProjectPropertiesProvider, mode);
                if (conf != null) {
                    confs.add(conf);
                }
            } catch (Throwable e) {
                Logs.logError(e, new StringBuilder("Cannot create deploy launch configuration for ").append(data).toString(), DeployCore.getDefault().getBundle());
            }
        }
        return confs;
    }

    /**
     * Writes a deployment launch configuration for the provided data
     * @param data 
     * @param webProjectPropertiesProvider 
     * @param mode Export mode
     * @return the written launch configuration, or null if it is skipped
     * @throws CoreException
     */
    private static ILaunchConfigurationWorkingCopy writeDeploymentConfiguration(Data data, WebProjectPropertiesProvider webProjectPropertiesProvider, Mode mode) throws CoreException {
        // The project comes from the provider, so the launch file location and the nature check
        // below both use the exported project.
        IProject project = webProjectPropertiesProvider.getProject();
        
        // The name lookup and the Mode decision happen before anything is written; a null result
        // means nothing is written for this entry.
        ILaunchConfigurationWorkingCopy conf = createLaunchConfiguration(project, data, mode, DeployConstants.LaunchMode.DEPLOY);
        if (conf == null) {
            return null;
        }
        
        WebProjectPropertiesProvider.IWebProjectNode deploymentConfiguration = data.deploymentConfiguration;
        if (deploymentConfiguration != null) {
        	// write the deployment configuration properties (WebProject properties)
            for (String attributeName : WebProjectPropertiesProvider.getModelAttributes("WebProject")) {
                String value = deploymentConfiguration.get(attributeName);
                if (Strings.isNullOrEmpty(value)) {
                    continue;
                }
                // When no launch attribute maps the model attribute, the value is skipped.
                ILaunchAttributeProvider attribute = WebProjectPropertiesProvider.getLaunchAttribute(attributeName, "WebProject");
                Class<?> attrType = WebProjectPropertiesProvider.getNativeAttributeType(attribute);
                
                ILaunchAttributeProvider attr = attribute;
                if (attr == null) {
                    continue;
                }
                // Boolean attributes are true only for the exact text "true", so "TRUE" or "yes"
                // is written as false; types other than String and Boolean are logged as warnings
                // and not written.
                if (attrType == String.class) {
                    LaunchConfigurations.set(attr, value, conf);
                } else if (attrType == Boolean.class) {
                    LaunchConfigurations.set(attr, Boolean.valueOf("true".equals(value)), conf);
                } else {
                    Logs.logWarning(null, new StringBuilder("Unsupported native attribute type ").append(attrType).toString(), DeployCore.getDefault().getBundle());
                }
            }
            
            // writes miscellaneous properties
            retrieveAndWriteOtherPropertiesMap(conf, DeployLaunchAttribute.MODEL_PROPERTIES.getKey(), deploymentConfiguration);
            
            // writes cookieStorageProvider name and related properties 
            for (WebProjectPropertiesProvider.IWebProjectNode node : deploymentConfiguration.getChildren("CookieStorageProvider")) {
                // The helper returns null when the node names no provider, and in that case
                // neither the provider's attributes nor its free properties are written.
                ILaunchAttributeProviderContext context = writeProperties(conf, webProjectPropertiesProvider, node, "CookieStorageProvider", "cookieStorageProvider");
                if (context == null) {
                    continue;
                }
                // The provider context must supply a properties attribute; if it is missing the
                // error is logged and the free properties are dropped, while the scalar attributes
                // written above remain.
                ILaunchAttributeProvider attr = null;
                try {
                    attr = context.getAttribute(DeployLaunchAttribute.COOKIE_STORAGE_PROVIDER_PROPERTIES);
                    Preconditions.checkNotNull(attr, "Attribute not available for context %s", new Object[] {
                        context
                    });
                } catch (Throwable exception) {
                    Logs.logError(exception, exception.getLocalizedMessage(), DeployCore.getDefault().getBundle());
                }
                if (attr != null) {
                    retrieveAndWriteOtherPropertiesMap(conf, attr.getKey(), node);
                }
            }
            
            // writes database name and related properties
            for (WebProjectPropertiesProvider.IWebProjectNode node : deploymentConfiguration.getChildren("DatabaseConfiguration")) {
                // Works like the cookie storage block above, with the "database" reference, the
                // Database model tag and the DATABASE_PROPERTIES attribute.
                ILaunchAttributeProviderContext context = writeProperties(conf, webProjectPropertiesProvider, node, "Database", "database");
                if (context == null) {
                    continue;
                }
                ILaunchAttributeProvider attr = null;
                try {
                    attr = context.getAttribute(DeployLaunchAttribute.DATABASE_PROPERTIES);
                    Preconditions.checkNotNull(attr, "Attribute not available for context %s", new Object[] {
                        context
                    });
                } catch (Throwable exception) {
                    Logs.logError(exception, exception.getLocalizedMessage(), DeployCore.getDefault().getBundle());
                }
                if (attr != null) {
                    retrieveAndWriteOtherPropertiesMap(conf, attr.getKey(), node);
                }
            }
            
            // writes SMTP server name and related properties
            for (WebProjectPropertiesProvider.IWebProjectNode node : deploymentConfiguration.getChildren("SMTPServerConfiguration")) {
                // Works like the block above, with the "smtpServer" reference, the SMTPServer
                // model tag and the SMTP_SERVER_PROPERTIES attribute.
                ILaunchAttributeProviderContext context = writeProperties(conf, webProjectPropertiesProvider, node, "SMTPServer", "smtpServer");
                if (context == null) {
                    continue;
                }
                ILaunchAttributeProvider attr = null;
                try {
                    attr = context.getAttribute(DeployLaunchAttribute.SMTP_SERVER_PROPERTIES);
                    Preconditions.checkNotNull(attr, "Attribute not available for context %s", new Object[] {
                        context
                    });
                } catch (Throwable exception) {
                    Logs.logError(exception, exception.getLocalizedMessage(), DeployCore.getDefault().getBundle());
                }
                if (attr != null) {
                    retrieveAndWriteOtherPropertiesMap(conf, attr.getKey(), node);
                }
            }
        }
        
        // finds the default task types
        DeploymentTaskType[] types = null;
        // Enterprise-nature projects default to generating an enterprise application instead of a
        // web application; these defaults are used only when the entry has no plan.
        if (ProjectNatures.hasNature(project, "com.cyderex.ide.EnterpriseNature")) {
            types = new DeploymentTaskType[] {
                DeploymentTaskType.CLEAR_DEPLOYMENT_FOLDER, DeploymentTaskType.GENERATE_ENTERPRISE_APPLICATION
            };
        } else {
            types = new DeploymentTaskType[] {
                DeploymentTaskType.CLEAR_DEPLOYMENT_FOLDER, DeploymentTaskType.GENERATE_WEB_APPLICATION
            };
        }
        writeTasks(data.deploymentPlan, conf, types);
        // Saving happens only after all attributes and tasks are set, so an exception earlier in
        // this method leaves the configuration unsaved.
        conf.doSave();
        return conf;
    }

    /**
     * Collects the node's Property children into one map, keyed by name or, when the name is
     * empty, by id. Entries with neither are dropped, and a repeated key keeps the last value. The
     * map is stored under the given attribute key only when it is non-empty.
     */
    private static void retrieveAndWriteOtherPropertiesMap(ILaunchConfigurationWorkingCopy conf, String key, WebProjectPropertiesProvider.IWebProjectNode webProjectNode) {
        Map<String, String> properties = Maps.newHashMap();
        for (WebProjectPropertiesProvider.IWebProjectNode fPropertyNode : webProjectNode.getChildren("Property")) {
            properties.put(Strings.nullToEmpty(Strings2.defaultIfEmpty(fPropertyNode.get("name"), fPropertyNode.get("id"))), Strings.nullToEmpty(fPropertyNode.get("value")));
        }
        properties.remove("");
        if (!properties.isEmpty()) {
            conf.setAttribute(key, properties);
        }
    }

    /**
     * The name is "<project> - <label>" and the file is "<archiveFolderName>/<name>.launch" inside
     * the project; for example, project "Shop" with label "Prod" gives "Shop - Prod.launch".
     */
    private static final ILaunchConfigurationWorkingCopy createLaunchConfiguration(IProject project, Data data, Mode mode, DeployConstants.LaunchMode launchMode) throws CoreException {
        String name = new StringBuilder(String.valueOf(project.getName())).append(" - ").append(data.label).toString();
        ILaunchManager launchManager = DebugPlugin.getDefault().getLaunchManager();

        ILaunchConfiguration launchConfiguration = launchManager.getLaunchConfiguration(project.getFile(new StringBuilder(String.valueOf(launchMode.archiveFolderName)).append("/").append(name).append(".launch").toString()));
        // When the file exists, SKIP returns null and OVERWRITE edits the existing configuration.
        // CREATE_NEW_ONE falls through to creation, as every mode does when no file exists.
        if (launchConfiguration != null && launchConfiguration.exists()) {
            if (mode == Mode.SKIP) {
                return null;
            }
            if (mode == Mode.OVERWRITE) {
                return launchConfiguration.getWorkingCopy();
            }
        }
        
        // A new configuration uses the launch type that DeployHelper chooses for this project.
        String typeId = DeployHelper.getLocalLaunchConfigurationTypeId(project);
        ILaunchConfigurationType launchConfigurationType = launchManager.getLaunchConfigurationType(typeId);
        return DeployCore.createNewLaunchConfiguration(launchConfigurationType, project, name, launchMode);
    }

    /**
     * Writes the tasks to be executed in the given launch configuration starting from the specified deployment plan and considering the specified task types
     * 
     * @param deploymentPlanNode
     * @param conf
     * @param types
     */
    private static void writeTasks(WebProjectPropertiesProvider.IWebProjectNode deploymentPlanNode, ILaunchConfigurationWorkingCopy conf, DeploymentTaskType[] types) {
        // Numbers task attributes sequentially from zero, giving keys "<TASKS key>.task0", "<TASKS
        // key>.task1" and so on, in execution order.
        int cnt = 0;
        // Without a plan, each given type becomes one task map holding its type id and its
        // non-empty default property values.
        if (deploymentPlanNode == null) {
            // no deployment plan, so the given task types are written with their default values
            DeploymentTaskType[] typesCopy = types;
            int length = types.length;
            for (int i = 0; i < length; i++) {
                DeploymentTaskType deploymentTaskType = typesCopy[i];
                String taskKey = new StringBuilder(String.valueOf(DeployLaunchAttribute.TASKS.getKey())).append(".task").append(cnt++).toString();
                Map<String, String> map = Maps.newHashMap();
                map.put("type", deploymentTaskType.id);
                for (DeploymentTaskType.Property prop : deploymentTaskType.getProperties()) {
                    String attrName = prop.attrName;
                    String value = prop.defaultValue;
                    if (!Strings.isNullOrEmpty(value)) {
                        map.put(attrName, value);
                    }
                }
                conf.setAttribute(taskKey, map);
            }
            return;
        }
        
        // determines all the deployment tasks
        List<WebProjectPropertiesProvider.IWebProjectNode> deploymentTasks = Lists.newArrayList();
        // The plan's space-separated taskOrder sets the order first, and ids are looked up
        // anywhere below the plan. Ids that match no node are skipped.
        for (String taskId : Splitter.on(' ').split(deploymentPlanNode.get("taskOrder"))) {
            WebProjectPropertiesProvider.IWebProjectNode deploymentTask = deploymentPlanNode.getChildByIdRecursively(taskId);
            if (deploymentTask != null) {
                deploymentTasks.add(deploymentTask);
            }
        }
        // Direct DeploymentTask children missing from taskOrder are appended in model order; the
        // contains check keeps tasks already placed by the order from repeating.
        for (WebProjectPropertiesProvider.IWebProjectNode deploymentTask : deploymentPlanNode.getChildren("DeploymentTask")) {
            if (deploymentTask != null && !deploymentTasks.contains(deploymentTask)) {
                deploymentTasks.add(deploymentTask);
            }
        }
        
        for (WebProjectPropertiesProvider.IWebProjectNode deploymentTask : deploymentTasks) {
            // A task of unknown type is skipped before the counter advances, so keys stay
            // contiguous: known, unknown, known tasks become task0 and task1.
            DeploymentTaskType deploymentTaskType = DeploymentTaskType.getType(deploymentTask.get("type"));
            if (deploymentTaskType == null) {
                continue;
            }
            String taskKey = new StringBuilder(String.valueOf(DeployLaunchAttribute.TASKS.getKey())).append(".task").append(cnt++).toString();
            Map<String, String> map = Maps.newHashMap();
            map.put("type", deploymentTaskType.id);
            
            for (DeploymentTaskType.Property prop : deploymentTaskType.getProperties()) {
                String attrName = prop.attrName;
                // A property set on the task overrides the type's default; if both are empty, the
                // property is omitted from the map.
                String value = Strings2.defaultIfEmpty(deploymentTask.get(attrName), prop.defaultValue);
                if (!Strings.isNullOrEmpty(value)) {
                    map.put(attrName, value);
                }
            }
            conf.setAttribute(taskKey, map);
        }
    }

    /**
     * Reads the provider id from the node attribute named by attributeRefName, such as "database".
     * It writes the node's tag-model attributes through the provider's context and returns that
     * context so the caller can find the provider's properties attribute. A blank provider id
     * returns null and writes nothing.
     */
    private static ILaunchAttributeProviderContext writeProperties(ILaunchConfigurationWorkingCopy conf, WebProjectPropertiesProvider webProjectPropertiesProvider, WebProjectPropertiesProvider.IWebProjectNode node, String tag, String attributeRefName) {
        String providerId = node.get(attributeRefName);
        if (Strings2.isBlank(providerId)) {
            return null;
        }
        
        ILaunchAttributeProviderContext context = ExportingContextBuilder.EXPORTING_PROVIDER_CONTEXT.build(providerId);
        for (String attributeName : WebProjectPropertiesProvider.getModelAttributes(tag)) {
            String value = node.get(attributeName);
            if (Strings.isNullOrEmpty(value)) {
                continue;
            }
            ILaunchAttributeProvider attribute = WebProjectPropertiesProvider.getLaunchAttribute(attributeName, tag);
            Class<?> attrType = WebProjectPropertiesProvider.getNativeAttributeType(attribute);
            ILaunchAttributeProvider attr = context != null ? context.getAttribute(attribute) : null;
            if (attrType == String.class) {
                LaunchConfigurations.set(attr, value, conf);
            } else if (attrType == Boolean.class) {
                LaunchConfigurations.set(attr, Boolean.valueOf("true".equals(value)), conf);
            } else {
                Logs.logWarning(null, new StringBuilder("Unsupported native attribute type ").append(attrType).toString(), DeployCore.getDefault().getBundle());
            }
        }
        return context;
    }
}
