package com.cyderex.ide.deploy.core.jobs;

import com.cyderex.cloud.model.ICloudService;
import com.cyderex.cloud.model.IOpenShiftService;
import com.cyderex.cloud.model.ICydeRexCloudService;
import com.cyderex.ide.deploy.core.DeployContext;
import com.cyderex.ide.deploy.core.DeployHelper;
import com.cyderex.ide.deploy.core.DeploymentTaskType;
import com.cyderex.ide.deploy.core.ProjectType;
import com.cyderex.ide.deploy.core.launching.DeployLaunchAttribute;
import com.cyderex.ide.deploy.core.mobile.jobs.GenerateMobileAppJob;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * Factory used to create the job to execute from the deployment plan
 */
public class JobsFactory {

    /**
     * Task type to job class, instantiated by reflection in create(Map, DeployContext). Every
     * class here needs a public constructor taking only a DeployContext. Without one, creating
     * the job list fails, because create throws a CoreException.
     */
    static private final Map<DeploymentTaskType, Class<? extends AbstractDeploymentJob>> JOB_CLASSES_BY_TASK;

    static {
        JOB_CLASSES_BY_TASK = new HashMap<DeploymentTaskType, Class<? extends AbstractDeploymentJob>>();
        JOB_CLASSES_BY_TASK
                .put(DeploymentTaskType.ANT,
                        AntScriptJob.class);
        JOB_CLASSES_BY_TASK
                .put(DeploymentTaskType.CLEAR_DEPLOYMENT_FOLDER,
                        ClearOutputFolderJob.class);
        JOB_CLASSES_BY_TASK
                .put(DeploymentTaskType.COPY_LOCAL_WEBAPP,
                        CopyLocalWebAppJob.class);
        JOB_CLASSES_BY_TASK
                .put(DeploymentTaskType.DELETE_HIBERNATE_JAVA_SOURCES,
                        DeleteHibernateJavaSourcesJob.class);
        JOB_CLASSES_BY_TASK
                .put(DeploymentTaskType.GENERATE_WEB_APPLICATION,
                        GenerateWebAppJob.class);
        JOB_CLASSES_BY_TASK
                .put(DeploymentTaskType.GENERATE_ENTERPRISE_APPLICATION,
                        GenerateEnterpriseAppJob.class);
        JOB_CLASSES_BY_TASK
                .put(DeploymentTaskType.JAR_DESCRIPTOR_FOLDER,
                        JARDescriptorsFolderJob.class);
        JOB_CLASSES_BY_TASK
                .put(DeploymentTaskType.WAR,
                        WarCreatorJob.class);
        JOB_CLASSES_BY_TASK
                .put(DeploymentTaskType.EAR,
                        EarCreatorJob.class);
        JOB_CLASSES_BY_TASK
                .put(DeploymentTaskType.EXECUTE_SQL,
                        ExecuteSQLJob.class);
        JOB_CLASSES_BY_TASK
                .put(DeploymentTaskType.COPY_ADDITIONAL_FOLDERS,
                        CopyAdditionalFoldersJob.class);
        JOB_CLASSES_BY_TASK
        .put(DeploymentTaskType.GENERATE_DOCUMENTATION,
                GenerateDocumentatioJob.class);
        JOB_CLASSES_BY_TASK
        .put(DeploymentTaskType.GENERATE_PROCESS_ARCHIVE,
                GenerateProcessArchiveJob.class);
        JOB_CLASSES_BY_TASK
        .put(DeploymentTaskType.DEPLOY_PROCESS_ARCHIVE,
                ProcessArchiveDeployerJob.class);
    }

    /**
     * Create the list of jobs relative to the task of the given context.
     * 
     * @param deployContext Deployment tasks context
     * @param ignoreTasks if true the tasks of the deployment plan in the
     *  launch configuration are ignored
     * @return Jobs list
     * @throws CoreException Error creating jobs, either invalid configuration
     *  or precondition error
     */
    public static List<Job> create(
        DeployContext deployContext, boolean ignoreTasks) throws CoreException {
        // Mobile projects always get only the mobile generation job. Plan tasks and ignoreTasks
        // are not consulted.
        if(ProjectType.MOBILE==deployContext.getProjectType()) {
        	return createMobileJobs(deployContext, ignoreTasks);
        } else if(ProjectType.BPM==deployContext.getProjectType()) {
            return createBPMJobs(deployContext, ignoreTasks);
        }
        return createWebJobs(deployContext, ignoreTasks);
    }

    /**
     * Create the list of jobs relative to the task of the given context.
     * 
     * @param deployContext Deployment tasks context
     * @param ignoreTasks if true the tasks of the deployment plan in the
     *  launch configuration are ignored
     * @return Jobs list
     * @throws CoreException Error creating jobs, either invalid configuration
     *  or precondition error
     */
    private static List<Job> createWebJobs(
            DeployContext deployContext, boolean ignoreTasks) throws CoreException {
        List<Job> jobs = new ArrayList<Job>();
        
        // For cloud deployments the surrounding jobs are predefined
        boolean cloudDeploy = DeployHelper
                .getCloudService(deployContext
                        .getLaunchConfiguration()) != null;
        // Cloud job order: clear output, generate, plan tasks, optional WAR, then application
        // deploy.
        if (cloudDeploy) {
            jobs.add(new ClearOutputFolderJob(
                    deployContext));
            jobs.add(new GenerateWebAppJob(deployContext));
        }
        ILaunchConfiguration configuration = deployContext
                .getLaunchConfiguration();
        if (ignoreTasks
                || configuration == null) {
            // Without plan tasks a non-cloud deploy gets just a generation job. A cloud deploy
            // already has one.
            if (!cloudDeploy)
                jobs.add(new GenerateWebAppJob(
                        deployContext));
        } else {
            String key = DeployLaunchAttribute.TASKS
                    .getKey()+".task";
            // Plan tasks are read from consecutive attributes ending ".task0", ".task1" and so on.
            // The first missing index ends the list, so any task after a gap is never read.
            int pos = 0;
            Map<String, String> properties = configuration
                    .getAttribute(key+(pos++), (Map<String, String>) null);
            while (properties != null) {
                AbstractDeploymentJob job = create(
                        properties, deployContext);
                // A null job means the task is skipped. It is left out of the list without
                // error.
                if (job != null)
                    jobs.add(job);
                properties = configuration
                        .getAttribute(key+(pos++),
                                (Map<String, String>) null);
            }
        }
        if (cloudDeploy) {
            if (supportWarDeploy(deployContext))
                jobs.add(new WarCreatorJob(
                        deployContext));
            jobs.add(new ApplicationDeployerJob(
                    deployContext));
        }
        return jobs;
    }
    
    private static List<Job> createBPMJobs(DeployContext deployContext,boolean ignoreTasks) throws CoreException {
        List<Job> jobs = new ArrayList<Job>();
        
        // For cloud deployments the output folder is cleared first
        boolean cloudDeploy = DeployHelper
                .getCloudService(deployContext
                        .getLaunchConfiguration()) != null;
        if (cloudDeploy) {
            jobs.add(new ClearOutputFolderJob(
                    deployContext));
        }
        // BPM always generates the process archive first, whatever the plan contains.
        jobs.add(new GenerateProcessArchiveJob(deployContext));

        ILaunchConfiguration configuration = deployContext
                .getLaunchConfiguration();
        boolean processDeployerJobAdded = false;
        if (!ignoreTasks && configuration != null) {
            String key = DeployLaunchAttribute.TASKS
                    .getKey()+".task";
            int pos = 0;
            Map<String, String> properties= configuration
                                .getAttribute(key+(pos++),
                                        (Map<String, String>) null);
            while (properties != null) {
                AbstractDeploymentJob job = create(
                        properties, deployContext);
                if (job != null)
                    jobs.add(job);
                properties = configuration
                        .getAttribute(key+(pos++),
                                (Map<String, String>) null);
                // A null job is not a ProcessArchiveDeployerJob, so it never sets the flag.
                processDeployerJobAdded |= (job instanceof ProcessArchiveDeployerJob);
            }
        }
        // The default deployer is appended only when the plan did not already supply one. This
        // keeps the archive from being deployed twice.
        if(!processDeployerJobAdded){
            jobs.add(new ProcessArchiveDeployerJob(
                    deployContext));
        }
        return jobs;
    }
    
    private static List<Job> createMobileJobs(
    		DeployContext deployContext, boolean ignoreTasks) throws CoreException {
        List<Job> jobs = new ArrayList<Job>();
        jobs.add(new GenerateMobileAppJob(deployContext));
        return jobs;
    }
    
    /*
     * Check if the Cloud service wants the deploy war job.
     * "CydeRexCloud" & "Openshift" don't need
     * the deploy war job
     */
    private static boolean supportWarDeploy(DeployContext deployContext)
            throws CoreException {
        // False when no cloud service is configured. CydeRex cloud and OpenShift services get no
        // WAR job.
        ICloudService cs = DeployHelper
                .getCloudService(deployContext
                        .getLaunchConfiguration());
        if (cs != null) {
            if (cs instanceof ICydeRexCloudService
                    || cs instanceof IOpenShiftService)
                return false;
            return true;
        }
        return false;
    }    

    /**
     * Create the job relative to the task described in the properties.
     * 
     * @param properties Task properties
     * @param deployContext Deployment tasks context
     * @return Job created, or null if the task is skipped
     * @throws CoreException Error creating jobs, either invalid configuration
     *  or precondition error
     */
    private static AbstractDeploymentJob create(
        Map<String, String> properties, DeployContext deployContext)
        throws CoreException {
        DeploymentTaskType taskType = DeploymentTaskType
                .getType(properties.get("type"));
        // A type string that getType does not recognize fails creation of the whole job list, not
        // just this task.
        if (taskType == null) {
            throw new CoreException(new Status(
                    Status.ERROR, "com.cyderex.ide.deploy.core",
                    0, "Invalid task type: "+properties
                            .get("type"), null));
        }
        // SYNCHRONIZE_DATABASES tasks produce no job and are skipped.
        if (taskType == DeploymentTaskType.SYNCHRONIZE_DATABASES) {
            return null;
        }
        Class<? extends AbstractDeploymentJob> jobClass = JOB_CLASSES_BY_TASK
                .get(taskType);
        // A recognized type with no mapped class is an error, like the instantiation failures
        // below.
        if (jobClass == null) {
            throw new CoreException(new Status(
                    Status.ERROR, "com.cyderex.ide.deploy.core",
                    0, "Unknown job for task type: "+taskType,
                    null));
        }
        // Any failure in reflection or in configure fails the plan with a CoreException.
        try {
            AbstractDeploymentJob job = jobClass
                    .getConstructor(DeployContext.class)
                    .newInstance(deployContext);
            job.configure(properties);
            return job;
        } catch (CoreException e) {
            throw e;
        } catch (Exception e) {
            throw new CoreException(new Status(
                    Status.ERROR, "com.cyderex.ide.deploy.core",
                    0, "Cannot create job for task type: "+taskType,
                    e));
        }
    }
}
