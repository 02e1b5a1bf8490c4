/*
 * Generates and deploys workbench projects from their webml model, then optionally runs them on
 * Tomcat or in a mobile emulator. The entry points build a DeployContext and call
 * prepareEnvironment, which edits the in-memory model through a WebProjectUpdater, writes
 * temporary project, database and i18n files, and then restores the model. They then queue
 * generation jobs on a JobsScheduler whose onFinish sends DeployCore's done or stopped notice and
 * whose finalizers dispose the contexts. Output folders come from ${name} templates filled from
 * workbench variables, and the user is prompted to define any that are undefined. The model, the
 * webml converter and the workbench variables are shared state, and each method leaves them as it
 * found them.
 */
package com.cyderex.ide.deploy.core;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.cyderex.cloud.model.ICloudService;
import com.cyderex.cloud.model.ICydeRexCloudService;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.base.io.Closeables2;
import com.cyderex.commons.db.DBPlugin;
import com.cyderex.commons.db.config.IDBType;
import com.cyderex.commons.eclipse.core.debug.LaunchConfigurations;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.internal.mf.FilteredXMLWriter;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.DefaultMFWriterFilter;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFExpander;
import com.cyderex.commons.mf.IMFModelConverter;
import com.cyderex.commons.mf.IMFSaveProcessor;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.jobs.JobsScheduler;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.i18n.I18NExtensionHelper;
import com.cyderex.commons.startup.Engine;
import com.cyderex.commons.startup.ProductUtils;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.commons.transform.groovy.GroovyHelper;
import com.cyderex.commons.transform.groovy.GroovyTemplate;
import com.cyderex.eclipse.cloud.core.CloudCore;
import com.cyderex.ide.core.WRVariablesUtils;
import com.cyderex.ide.deploy.core.jobs.ClearOutputFolderJob;
import com.cyderex.ide.deploy.core.jobs.GenerateWebAppJob;
import com.cyderex.ide.deploy.core.jobs.JobsFactory;
import com.cyderex.ide.deploy.core.jobs.TomcatRunnerJob;
import com.cyderex.ide.deploy.core.launching.DeployLaunchAttribute;
import com.cyderex.ide.deploy.core.mobile.jobs.EmulateMobileAppJob;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IPackage;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.ISubProject;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.WebMLModelConverter;
import com.cyderex.ide.ui.actions.VariablesPreferenceHelper;
import com.cyderex.ide.ui.i18n.model.BundleKeysProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrSubstitutor;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.hibernate.dialect.Dialect;
import org.osgi.framework.Bundle;

/**
 * Has only static members and keeps no state of its own; everything a run needs travels in the
 * DeployContext passed from method to method.
 */
public class DeployHelper {

    /**
     * Passed to every schedule call in this class, so the three entry points all run their jobs in
     * the same mode.
     */
    private static final boolean PARALLEL_EXECUTION = false;
    /**
     * Group 1 is the variable name between the braces; "${deploy_loc}/${project_name}" yields
     * deploy_loc and project_name, and a name cannot contain '}'.
     */
    private static final Pattern VAR_PATTERN = Pattern.compile("\\$\\{([^\\}]+)\\}");

    /**
     * computeOutputFolder picks one of these templates by project type and by whether the run is a
     * launch execution, then resolves it with StrSubstitutor against the workbench variables plus
     * project_name.
     */
    private static final String DEFAULT_WEB_BUILD_PATH = "${deploy_loc}/${project_name}";
    private static final String DEFAULT_BPM_BUILD_PATH = "${build_loc}/${project_name}";
    private static final String DEFAULT_WEB_OUTPUT_PATH = "${webapps_loc}/${project_name}";
    private static final String DEFAULT_BPM_OUTPUT_PATH = "${webapps_loc}/${project_name}";
    private static final String DEFAULT_MOBILE_BUILD_PATH = "${build_loc}/${project_name}";
    private static final String DEFAULT_MOBILE_OUTPUT_PATH = "${mobileapps_loc}/${project_name}";
    /**
     * The trailing slash lets the project name be appended directly; a cloud or launch BPM run
     * uses <output parent>/BPM engine/<project> as its container folder.
     */
    private static final String BPM_ENGINE_APP_FOLDER = "BPM engine/";
    /**
     * computeVariables hands back the computed path under this key, and its callers remove it
     * before substitution so it never acts as a variable.
     */
    private static final String TEMP_PATH_VAR_KEY = "$$$_TEMP_PATH_VAR_KEY_$$$";

    /**
     * Throws NullPointerException from checkNotNull when MFPlugin maps the model to no file, since
     * the owning project comes from that file.
     */
    @Deprecated
    public static JobsScheduler generateAndRun(IWebProject rootElement, final IProgressMonitor monitor)
            throws CoreException {
        IFile modelFile = MFPlugin.getDefault().getFile(rootElement);
        Preconditions.checkNotNull(modelFile);
        IProject project = modelFile.getProject();
        return generateAndRun(project, rootElement, monitor);
    }

    /**
     * Generates the whole project (phase ALL, no selected elements, so computeGenerationElements
     * returns just the root) and runs the result. Web and BPM projects end up with jobs in the
     * order stop Tomcat, [clear output for BPM], generation jobs, start Tomcat. Mobile projects
     * get the generation jobs followed by an emulator job. Any other project type raises
     * IllegalArgumentException, which the catch wraps in a CoreException.
     */
    public static JobsScheduler generateAndRun(final IProject project, final IWebProject rootElement, final IProgressMonitor monitor)
            throws CoreException {
        try {
            monitor.beginTask("Preparing Generation Environment", 5);
            monitor.worked(1);
            // Taken before the context is built, so the reported generation time includes
            // preparation as well as job execution.
            final long startTime = System.currentTimeMillis();
            final DeployContext context = new DeployContext(project, false);
            List<GenerationPhase> phases = GenerationPhase.toList(GenerationPhase.ALL);
            // A null project id is passed here because a project generated on its own is not a
            // sub-project with an id from an enterprise model.
            context.setRootElement(rootElement, null, computeGenerationElements(rootElement, null, phases), phases);
            context.setLaunchConfiguration(getLaunchConfiguration(project, rootElement));
            // The start notice goes out before the first cancel check, so stopCanceled's stopped
            // notice always follows a start.
            DeployCore.getDefault().notifyDeployStart(context, monitor);
            if (monitor.isCanceled()) {
                return stopCanceled(context);
            }
            // Mobile projects skip environment preparation in this method, but the tick is still
            // consumed in the else branch so the progress total stays the same.
            if (ProjectType.WEBPROJECT == context.getProjectType() || ProjectType.BPM == context.getProjectType()) {
                prepareEnvironment(context, new SubProgressMonitor(monitor, 1));
                if (monitor.isCanceled()) {
                    return stopCanceled(context);
                }
            } else {
                monitor.worked(1);
            }
            List<Job> jobs = JobsFactory.create(context, true);
            // Inserted at index 0, but the stop-Tomcat job inserted later goes in front of it, so
            // the output folder is cleared only after the server has stopped.
            if (ProjectType.BPM == context.getProjectType()) {
                jobs.add(0, new ClearOutputFolderJob(context));
            }
            if (ProjectType.WEBPROJECT == context.getProjectType() || ProjectType.BPM == context.getProjectType()) {
                URL browserURL = getBrowseURL(context, rootElement);
                // Tomcat home is the parent of the webapps_loc variable; for example,
                // "/opt/tomcat/webapps" gives "/opt/tomcat". An undefined variable makes new
                // File(null) throw NullPointerException, which is reported as a CoreException.
                File tomcatHome = new File(WRVariablesUtils.getVariables().get("webapps_loc")).getParentFile();
                // getBrowseURL reads the output folder set by prepareEnvironment, so it has to run
                // after the preparation above; the stop and start jobs both get the same URL.
                TomcatRunnerJob stopTomcatJob = new TomcatRunnerJob(tomcatHome, TomcatRunnerJob.Command.STOP);
                stopTomcatJob.setBrowseURL(browserURL);
                TomcatRunnerJob startTomcatJob = new TomcatRunnerJob(tomcatHome, TomcatRunnerJob.Command.START);
                startTomcatJob.setBrowseURL(browserURL);
                jobs.add(0, stopTomcatJob);
                jobs.add(startTomcatJob);
            } else if (ProjectType.MOBILE == context.getProjectType()) {
                jobs.add(new EmulateMobileAppJob(context));
            } else {
                throw new IllegalArgumentException("Unsupported GenerateAndRun project type "
                        + context.getProjectType());
            }
            monitor.worked(1);
            JobsScheduler scheduler = new JobsScheduler() {

                @Override
                protected void onFinish(IStatus status) {
                    // Only an OK status counts as success. CANCEL severity gives the user-cancel
                    // reason, and any other status, warnings included, is reported as a generation
                    // error.
                    if (status.isOK()) {
                        MFUIPlugin.showGenerationTimeMessage(System.currentTimeMillis() - startTime);
                        LaunchLogger.logInfo("Generation Time "
                                + formatDuration(System.currentTimeMillis() - startTime), context);
                        DeployCore.getDefault().notifyDeployDone(context);
                    } else {
                        String reason = status.getSeverity() == IStatus.CANCEL ? "Generation Canceled by User"
                                : "Generation Error";
                        Throwable exc = status != null ? status.getException() : null;
                        DeployCore.getDefault().notifyDeployStopped(context, reason, exc);
                    }
                }
            };
            // The finalizer disposes the context once this batch of jobs has ended, whatever its
            // status, so the context stays alive while the jobs use it.
            scheduler.addJobs(jobs, new JobsScheduler.Finalizer() {

                @Override
                public void doFinalize(IStatus status) {
                    context.dispose();
                }
            });
            // This is the last chance to cancel; no job has been scheduled yet, so stopping here
            // leaves nothing running.
            if (monitor.isCanceled()) {
                return stopCanceled(context);
            }
            scheduler.schedule(PARALLEL_EXECUTION);
            monitor.worked(1);
            return scheduler;
        } catch (Exception e) {
            throw new CoreException(Statuses.getErrorStatus(e, "An error occurred generating the application",
                    DeployCore.getDefault().getBundle()));
        }
    }

    /**
     * Uses the ALL_FULL phase and a null element set, so the whole project is generated.
     */
    public static JobsScheduler generate(final IProject project, final IWebProject webProject, final IProgressMonitor monitor)
            throws CoreException {
        return generate(project, webProject, null, GenerationPhase.toList(GenerationPhase.ALL_FULL), monitor);
    }

    /**
     * @deprecated Use {@link #generate(IProject, IWebProject, Set, List, IProgressMonitor)}
     */
    @Deprecated
    public static JobsScheduler generate(final IWebProject webProject, final Set<IMFElement> elements,
            final List<GenerationPhase> phases, final IProgressMonitor monitor) throws CoreException {
        IFile modelFile = MFPlugin.getDefault().getFile(webProject);
        Preconditions.checkNotNull(modelFile);
        return generate(modelFile.getProject(), webProject, elements, phases, monitor);
    }

    /**
     * Generates without running. An enterprise project asked for a full phase (ALL_FULL, JSP_FULL
     * or LOGIC_FULL) goes to generateEnterpriseApplication. Every other request builds a context
     * with createContext, which also prepares the environment for non-mobile projects, and
     * schedules the factory's jobs. The scheduler reports the outcome and then calls doRedeploy on
     * success or failure alike.
     */
    public static JobsScheduler generate(final IProject project, final IWebProject webProject, final Set<IMFElement> elements,
            final List<GenerationPhase> phases, final IProgressMonitor monitor) throws CoreException {
        try {
            // An enterprise project asked only for incremental phases does not enter this branch
            // and takes the plain single-project path below.
            if (project.hasNature("com.cyderex.ide.EnterpriseNature")) {
                if (phases != null
                        && (phases.contains(GenerationPhase.ALL_FULL) || phases.contains(GenerationPhase.JSP_FULL) || phases
                                .contains(GenerationPhase.LOGIC_FULL))) {
                    DeployContext context = createContext(project, webProject, elements, phases, monitor);
                    return generateEnterpriseApplication(context, monitor);
                }
            }
            monitor.beginTask("Preparing Generation Environment", 3);
            final long startTime = System.currentTimeMillis();
            // createContext runs prepareEnvironment before the start notice. If the user declines
            // to define missing output variables, the monitor is marked cancelled, and the check
            // just after the notice stops the run.
            final DeployContext context = createContext(project, webProject, elements, phases, monitor);
            DeployCore.getDefault().notifyDeployStart(context, monitor);
            if (monitor.isCanceled()) {
                return stopCanceled(context);
            }
            JobsScheduler jobScheduler = new JobsScheduler() {

                @Override
                protected void onFinish(IStatus status) {
                    if (status.isOK()) {
                        MFUIPlugin.showGenerationTimeMessage(System.currentTimeMillis() - startTime);
                        LaunchLogger.logInfo("Generation Time "
                                + formatDuration(System.currentTimeMillis() - startTime), context);
                        DeployCore.getDefault().notifyDeployDone(context);
                    } else {
                        String reason = status.getSeverity() == IStatus.CANCEL ? "Generation Canceled by User"
                                : "Generation Error";
                        Throwable exc = status != null ? status.getException() : null;
                        DeployCore.getDefault().notifyDeployStopped(context, reason, exc);
                    }
                    // Runs after the done or stopped notice, so a redeploy template sees the
                    // outcome already reported; doRedeploy returns at once for launch, mobile and
                    // BPM runs.
                    doRedeploy(context);
                }
            };

            monitor.worked(1);
            jobScheduler.addJobs(JobsFactory.create(context, true), new JobsScheduler.Finalizer() {

                @Override
                public void doFinalize(IStatus status) {
                    context.dispose();
                }
            });
            monitor.worked(1);
            if (monitor.isCanceled()) {
                return stopCanceled(context);
            }

            jobScheduler.schedule(PARALLEL_EXECUTION);
            monitor.worked(1);
            return jobScheduler;

        } catch (Exception e) {
            throw new CoreException(Statuses.getErrorStatus(e, "An error occurred generating the application",
                    DeployCore.getDefault().getBundle()));
        }
    }

    /**
     * Runs an application-server specific Groovy template, /ApplicationServers/<server
     * name>/Redeploy.template from the deploy bundle, with the output path, project name, project
     * type and phases as parameters. It does nothing when the template is absent. Phases are
     * joined with "|", so [ALL, JSP] becomes "ALL|JSP". Failures are only logged, so a redeploy
     * problem never changes the generation result already reported.
     */
    private static void doRedeploy(DeployContext context) {
        try {
            if (context.isLaunchExecution() || ProjectType.MOBILE == context.getProjectType()
                    || ProjectType.BPM == context.getProjectType()) {
                return;
            }
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("outputPath", context.getOutputFolder().getAbsolutePath());
            params.put("projectName", context.getProject().getName());
            params.put("projectType", context.getProjectType().toString());
            params.put("phases", Joiner.on("|").join(context.getGenerationPhases()));
            URL entry = DeployCore.getDefault().getBundle()
                    .getEntry("/ApplicationServers/" + context.getApplicationServer().getName() + "/Redeploy.template");
            if (entry != null) {
                // FileLocator.toFileURL makes the bundle entry available on the file system, which
                // the template registry needs because it loads templates from a File.
                URL redeployTemplateURL = FileLocator.toFileURL(entry);
                if (redeployTemplateURL != null) {
                    File redeployTemplateFile = new File(FileLocator.toFileURL(redeployTemplateURL).getFile());
                    if (redeployTemplateFile.exists()) {
                        GroovyTemplate redeployTemplate = GroovyHelper.REGISTRY.getGroovyTemplate(redeployTemplateFile,
                                null, GroovyHelper.CLASS_LOADER);
                        redeployTemplate.evaluate(params, null);
                    }
                }
            }
        } catch (Exception e) {
            Logs.logError(e, "Unable to redeploy the application", DeployCore.getDefault().getBundle());
        }
    }

    // A run cancelled after its start notice ends as its scheduler would have ended it: stopped,
    // then its context disposed.
    private static JobsScheduler stopCanceled(DeployContext context) {
        DeployCore.getDefault().notifyDeployStopped(context, "Generation Canceled by User", null);
        context.dispose();
        return null;
    }

    /**
     * Generates an enterprise project: one GenerateWebAppJob for the main context, then one per
     * accessible sub-project listed in the enterprise model. Data-model sub-projects are included
     * only when the phases cover logic (ALL_FULL, LOGIC_FULL, ALL or LOGIC). Other sub-projects
     * are included unless they are named in the context's excluded set. Each sub-context is fully
     * prepared before scheduling. When cancelled, this method returns null without a stopped
     * notice.
     */
    public static JobsScheduler generateEnterpriseApplication(final DeployContext mainContext,
            final IProgressMonitor monitor) throws CoreException {

        try {
            // The start notice is sent for the main context only; sub-contexts get no notice of
            // their own.
            DeployCore.getDefault().notifyDeployStart(mainContext, monitor);
            if (monitor.isCanceled()) {
                return null;
            }

            IProject epProject = mainContext.getProject();
            IProject enterpriseProject = null;
            IWebProject webProject = mainContext.getRootElement();
            List<GenerationPhase> phases = mainContext.getGenerationPhases();
            // The nature is checked here as well as by generate, because this method is public and
            // can be called directly; the CoreException raised here is wrapped again by the catch
            // at the end.
            if (!epProject.hasNature("com.cyderex.ide.EnterpriseNature")) {
                throw new CoreException(Statuses.getErrorStatus(null, "The project '" + epProject.getName()
                        + "' is not of type Enterprise", DeployCore.getDefault().getBundle()));
            }
            // Insertion order is kept, so sub-projects are prepared and queued in the order the
            // model lists them, and a name listed twice is added once.
            Set<IProject> subProjects = new LinkedHashSet<IProject>();
            if (epProject.hasNature("com.cyderex.ide.EnterpriseNature")) {
                enterpriseProject = epProject;
                Set<String> excludedProjects = mainContext.getExcludedSubProjects();
                for (ISubProject subProjectElemet : webProject.getSubProjectList()) {
                    // getProject returns a handle even for a name with no project behind it, so
                    // existence and accessibility are checked before use.
                    IProject subProject = epProject.getWorkspace().getRoot()
                            .getProject(subProjectElemet.valueOf("@name"));
                    if (subProject == null || !subProject.exists() || !subProject.isAccessible()) {
                        continue;
                    }
                    if (subProject.hasNature("com.cyderex.ide.DataModelNature")) {
                        if (!phases.contains(GenerationPhase.ALL_FULL) && !phases.contains(GenerationPhase.LOGIC_FULL)
                                && !phases.contains(GenerationPhase.ALL) && !phases.contains(GenerationPhase.LOGIC)) {
                            continue;
                        }
                    } else {
                        if (excludedProjects != null && excludedProjects.contains(subProject.getName())) {
                            continue;
                        }
                    }
                    subProjects.add(subProject);
                }
            } else {
                enterpriseProject = mainContext.getEnterpriseProject();
                if (enterpriseProject == null) {
                    String epName = webProject.valueOf("@currentEnterpriseProjectName");
                    enterpriseProject = Workspaces.getRoot().getProject(epName);
                }
            }

            // Maps the enterprise project name to its @id and each sub-project name to its
            // @projectId, read from the enterprise model; a sub-project absent from that list gets
            // a null id below.
            Map<String, String> projectIds = new HashMap<String, String>();
            if (enterpriseProject != null) {
                IWebProject epWebProject = getWebProject(enterpriseProject);
                projectIds.put(enterpriseProject.getName(), epWebProject.valueOf("@id"));
                for (ISubProject subProjectElement : epWebProject.getSubProjectList()) {
                    projectIds.put(subProjectElement.valueOf("@name"), subProjectElement.valueOf("@projectId"));
                }
            }

            // One tick each for scheduler setup, the main job and scheduling, plus one per
            // sub-project preparation; with 2 sub-projects the total is 5.
            monitor.beginTask("Preparing Generation Environment", 3 + subProjects.size());
            final long startTime = System.currentTimeMillis();

            if (monitor.isCanceled()) {
                return null;
            }

            JobsScheduler jobScheduler = new JobsScheduler() {

                @Override
                protected void onFinish(IStatus status) {
                    if (status.isOK()) {
                        MFUIPlugin.showGenerationTimeMessage(System.currentTimeMillis() - startTime);
                        LaunchLogger.logInfo("Generation Time "
                                + formatDuration(System.currentTimeMillis() - startTime), mainContext);
                        // A launch execution does not get the done notice here, while a failure
                        // still sends the stopped notice.
                        if (!mainContext.isLaunchExecution()) {
                            DeployCore.getDefault().notifyDeployDone(mainContext);
                        }
                    } else {
                        String reason = status.getSeverity() == IStatus.CANCEL ? "Generation Canceled by User"
                                : "Generation Error";
                        Throwable exc = status != null ? status.getException() : null;
                        DeployCore.getDefault().notifyDeployStopped(mainContext, reason, exc);
                    }
                    doRedeploy(mainContext);
                }
            };

            monitor.worked(1);

            List<Job> subJobs = new ArrayList<Job>();
            // The main job is added with no finalizer, so this method never disposes mainContext;
            // only the sub-contexts are disposed by the scheduler.
            subJobs.add(new GenerateWebAppJob(mainContext));
            jobScheduler.addJobs(subJobs, null);
            monitor.worked(1);
            for (IProject subProject : subProjects) {
                IFile modelFile = subProject.getFile("Model.wr");
                IWebProject subWebProject = (IWebProject) MFPlugin.getModelOrCreate(modelFile, "webml");
                // The sub-context is created from the main context and then given the main
                // context's launch configuration and stop-on-error setting, so all parts of the
                // enterprise build follow one configuration.
                final DeployContext subContext = new DeployContext(subProject, mainContext);
                String projectId = projectIds.get(subProject.getName());
                // The same phases are used for every sub-project, and the id comes from the
                // enterprise model's map above.
                subContext.setRootElement(subWebProject, projectId,
                        computeGenerationElements(subWebProject, null, phases), phases);
                subContext.setLaunchConfiguration(mainContext.getLaunchConfiguration());
                subContext.setStopPlanOnGenerationErrors(mainContext.stopPlanOnGenerationErrors());
                // Preparing every sub-project before scheduling means each one's model edits and
                // temporary files exist before any job runs.
                prepareEnvironment(subContext, new SubProgressMonitor(monitor, 1));

                if (monitor.isCanceled()) {
                    return null;
                }

                subJobs = new ArrayList<Job>();
                subJobs.add(new GenerateWebAppJob(subContext));
                jobScheduler.addJobs(subJobs, new JobsScheduler.Finalizer() {

                    @Override
                    public void doFinalize(IStatus status) {
                        subContext.dispose();
                    }
                });
                monitor.worked(1);
            }

            if (monitor.isCanceled()) {
                return null;
            }

            jobScheduler.schedule(PARALLEL_EXECUTION);
            monitor.worked(1);
            return jobScheduler;

        } catch (Exception e) {
            throw new CoreException(Statuses.getErrorStatus(e, "An error occurred generating the application",
                    DeployCore.getDefault().getBundle()));
        }
    }

    private static DeployContext createContext(IProject project, IWebProject webProject, Set<IMFElement> elements,
            List<GenerationPhase> phases, IProgressMonitor monitor) throws CoreException {
        try {
            String enterpriseProjectName = webProject.valueOf("@currentEnterpriseProjectName");
            DeployContext context;
            if (!StringUtils.isBlank(enterpriseProjectName)) {
                IProject enterpriseProject = Workspaces.getRoot().getProject(enterpriseProjectName);
                DeployContext enterpriseContext = new DeployContext(enterpriseProject, false);
                context = new DeployContext(project, enterpriseContext);
            } else {
                context = new DeployContext(project, false);
            }
            context.setRootElement(webProject, null, computeGenerationElements(webProject, elements, phases), phases);
            context.setLaunchConfiguration(getLaunchConfiguration(project, webProject));
            if (ProjectType.MOBILE != context.getProjectType()) {
                prepareEnvironment(context, new SubProgressMonitor(monitor, 100 /*
                                                                                 * dummy
                                                                                 * work
                                                                                 * tick
                                                                                 * count
                                                                                 */));
            }
            return context;
        } catch (Exception e) {
            throw new CoreException(Statuses.getErrorStatus(e,
                    "An error occurred preparing generation context for project '" + project.getName() + "'",
                    DeployCore.getDefault().getBundle()));
        }
    }

    /**
     * Chooses the model elements to generate. Any full phase returns {webProject} at once, even if
     * incremental phases are listed before it. With no selected elements the result is also
     * {webProject}. Otherwise the result holds each selected element and, for phases ALL or JSP,
     * the top-level page enclosing it. For example, a field F inside top-level page P with phase
     * JSP gives {F, P}.
     */
    private static Set<IMFElement> computeGenerationElements(IWebProject webProject, Set<IMFElement> elements,
            List<GenerationPhase> phases) {
        Set<IMFElement> result = new HashSet<IMFElement>();
        boolean includeTopLevelPages = false;
        for (GenerationPhase phase : phases) {
            if (phase == GenerationPhase.ALL_FULL || phase == GenerationPhase.JSP_FULL
                    || phase == GenerationPhase.LOGIC_FULL) {
                result.add(webProject);
                return result;
            }
            if (phase == GenerationPhase.ALL || phase == GenerationPhase.JSP) {
                includeTopLevelPages = true;
            }
        }
        if (elements != null && !elements.isEmpty()) {
            // Domain classes from all selected packages are pooled, so an association between
            // classes of two different selected packages is included too.
            Set<IDomainClass> packageEntities = Sets.newHashSet();
            for (IMFElement element : elements) {
                result.add(element);
                if (includeTopLevelPages) {
                    IPage page = getTopLevelAncestorPageOrSelf(element);
                    if (page != null) {
                        result.add(page);
                    }
                }
                if (element instanceof IPackage) {
                    packageEntities.addAll(((IPackage) element).getAllDomainClasses());
                }
            }
            if (!packageEntities.isEmpty()) {
                // An association is included only when both its ends are in the pool; with package
                // classes {A, B}, A→B is included and A→C is left out.
                for (IAssociation rel : webProject.<IAssociation>getElementsByQualifiedName("Association")) {
                    if (packageEntities.contains(rel.getSourceDomainClass())
                            && packageEntities.contains(rel.getTargetDomainClass())) {
                        result.add(rel);
                    }
                }
            }
        } else {
            result.add(webProject);
        }
        return result;
    }

    /**
     * Prepares the context for generation. It loads the model if the context lacks one, checks
     * dependencies, resolves the output folders, applies attribute edits, launch-configuration
     * replacements, database steps, domain-model updates and variable substitution, and then
     * writes the temporary project, DB-config and i18n files. A null output folder, meaning the
     * user declined to define missing variables, cancels the monitor and returns early. The
     * finally block restores the model, its expander and the converter state however the method
     * exits.
     */
    public static void prepareEnvironment(final DeployContext context, IProgressMonitor monitor) throws CoreException {
        IMFExpander expander = null;
        WebProjectUpdater updater = null;
        IMFModelConverter modelConverter = MFRegistry.getModelConverter("webml");
        try {
            // Modify-access checks stay off while the updater edits the model; the innermost
            // finally turns them back on even if restoring the model fails.
            modelConverter.setEnabledCheckModifyAccess(false);
            ILaunchConfiguration configuration = context.getLaunchConfiguration();
            // A launch configuration adds three ticks, for configuration replacement, database
            // synchronization and data-source creation.
            monitor.beginTask("Prepare Environment", configuration != null ? 8 : 5);
            IWebProject rootElement = context.getRootElement();
            if (rootElement == null) {
                rootElement = readModel(context.getProject());
                context.setRootElement(rootElement);
            }
            // The expander is saved before anything can return, so the finally block can reattach
            // it on every path, including the early cancel return.
            expander = rootElement.getElementExpander();
            if (monitor.isCanceled()) {
                return;
            }
            rootElement.setElementExpander(null);
            monitor.worked(1);
            if (context.validateProjectDependencies()) {
                validateProjectDependencies(context);
            }
            File outputFolder = computeOutputFolder(context);
            // Marking the monitor cancelled is how callers learn preparation was abandoned; they
            // check isCanceled after this method returns.
            if (outputFolder == null) {
                monitor.setCanceled(true);
                return;
            }
            context.setOutputFolder(outputFolder);
            context.setLocalWebAppFolder(computeLocalWebAppFolder(context));
            // Logs the parent of the output folder; an output folder of "/srv/webapps/Shop" logs
            // "/srv/webapps".
            LaunchLogger.logInfo("Output Folder: " + outputFolder.getParentFile().getAbsolutePath(), context);
            // The updater records each edit it makes, so restoreWebProject in the finally block
            // can undo them on the workspace model once the temporary files are written.
            updater = new WebProjectUpdater(rootElement);
            updater.setAttribute(rootElement, "projectType", context.getProjectType().toString());
            updater.setAttribute(rootElement, "projectName", context.getProject().getName());
            // The control value is computed from the DOM as it is now. That includes the
            // projectType and projectName just set, but none of the later edits.
            // A domain model sub-project has no WebModel, hence no control code (null).
            WebMLModelConverter.ControlCode controlCode = WebMLModelConverter.computeControlValue(((MFElement)rootElement).getDOMDocument());
            if (controlCode != null) {
                updater.setAttribute(rootElement, "crc", controlCode.controlCodeValue);
            }
            // Only a configuration whose cloud service is an ICydeRexCloudService marks the web
            // model with baseVersion "wrcloud".
            if (configuration != null && getCloudService(context.getLaunchConfiguration()) instanceof ICydeRexCloudService) {
                updater.setAttribute(rootElement.getWebModel(), "baseVersion", "wrcloud");
            }
            // Every project type other than WEBPROJECT and BPM gets the fixed ids prj0 and prj1
            // and the context's project id written into its model.
            if (context.getProjectType() != ProjectType.WEBPROJECT && context.getProjectType() != ProjectType.BPM) {
                updater.setAttribute(rootElement, "enterpriseProjectId", "prj0");
                updater.setAttribute(rootElement, "dataModelProjectId", "prj1");
                updater.setAttribute(rootElement, "id", context.getProjectId());
                if (context.getEnterpriseProject() != null) {
                    updater.setAttribute(rootElement, "currentEnterpriseProjectName", context.getEnterpriseProject()
                            .getName());
                }
                if (context.getProject().hasNature("com.cyderex.ide.wrprojectnature")) {
                    updater.setAttribute(rootElement, "webProject", "true");
                }
            }
            // The configuration steps run in this order; data sources are created whether or not a
            // synchronization task was configured.
            if (configuration != null) {
                LaunchConfigurationReplacer confReplacer = new LaunchConfigurationReplacer(context, updater);
                confReplacer.replace(monitor);
                monitor.worked(1);
                DatabasesHandler dbHandler = new DatabasesHandler(context, updater);
                if (syncDatabases(configuration)) {
                    dbHandler.synchronizeDatabases(monitor);
                }
                monitor.worked(1);
                dbHandler.createDataSources(monitor);
                monitor.worked(1);
            }
            // Domain-model failures get a message of their own; the outer catch then wraps that
            // CoreException once more.
            try {
                new DomainModelHandler(context, updater).updateProject();
            } catch (Exception e) {
                throw new CoreException(Statuses.getErrorStatus(e,
                        "An error occurred preparing domain-model for generation", DeployCore.getDefault().getBundle()));
            }
            // Runs after every other edit and before the project file is written, so the written
            // file carries the substituted moduleDomainName.
            replaceVariables(rootElement, updater, context);
            // The temporary file is written from the edited DOM while the edits are still in
            // place; the finally block undoes them in the workspace model afterwards.
            context.setTempProjectFile(createTempProjectFile(rootElement, context.getSelectedElements(),
                    context.getProject()));
            monitor.worked(1);
            context.setTempDBConfigFile(createTempDBConfigFile());
            monitor.worked(1);
            context.setTempI18NFiles(createTempI18NExtraBundleFile(rootElement),
                    createTempI18NBundleKeysFile(rootElement, context.getProject()));
            monitor.worked(1);
        } catch (Exception e) {
            throw new CoreException(Statuses.getErrorStatus(e,
                    "An error occurred during deploy environment initialization", DeployCore.getDefault().getBundle()));
        } finally {
            try {
                // Edits are undone only when the updater exists and MFPlugin maps the model to a
                // file.
                if (MFPlugin.getDefault().getFile(context.getRootElement()) != null && updater != null) {
                    updater.restoreWebProject();
                }
                if (context.getRootElement() != null) {
                    context.getRootElement().setElementExpander(expander);
                }
            } finally {
                // Kept in an inner finally so the converter check is turned back on and the webml
                // operation history cleared even if restoring the model throws.
                modelConverter.setEnabledCheckModifyAccess(true);
                MFRegistry.getOperationManager("webml").clear();
            }
            monitor.done();
        }
    }

    /**
     * A reduced preparation for mobile builds: it validates dependencies, substitutes variables
     * and writes the temporary project file, with no output-folder, attribute or
     * launch-configuration steps. It returns that file, which is also stored in the context. The
     * finally block undoes edits, reattaches the expander and clears the webml operation history,
     * the same as in prepareEnvironment.
     */
    public static File createCompilableMobileProjectFile(DeployContext context) throws Exception {
        IMFModelConverter modelConverter = MFRegistry.getModelConverter("webml");
        IMFExpander expander = null;
        WebProjectUpdater updater = null;
        try {
            IWebProject rootElement = context.getRootElement();
            expander = rootElement.getElementExpander();
            rootElement.setElementExpander(null);
            if (context.validateProjectDependencies()) {
                validateProjectDependencies(context);
            }
            updater = new WebProjectUpdater(rootElement);
            replaceVariables(rootElement, updater, context);
            context.setTempProjectFile(createTempProjectFile(rootElement, context.getSelectedElements(),
                    context.getProject()));
        } catch (Exception e) {
            throw new CoreException(Statuses.getErrorStatus(e,
                    "An error occurred during deploy environment initialization", DeployCore.getDefault().getBundle()));
        } finally {
            try {
                if (MFPlugin.getDefault().getFile(context.getRootElement()) != null && updater != null) {
                    updater.restoreWebProject();
                }
                if (context.getRootElement() != null) {
                    context.getRootElement().setElementExpander(expander);
                }
            } finally {
                modelConverter.setEnabledCheckModifyAccess(true);
                MFRegistry.getOperationManager("webml").clear();
            }
        }
        return context.getTempProjectFile();
    }

    private static void replaceVariables(IWebProject webProject, WebProjectUpdater updater, DeployContext context) {
        if (context.getProjectType() == ProjectType.MODULE || context.getProjectType() == ProjectType.WEBMODEL
                || context.getProjectType() == ProjectType.WEBPROJECT) {
            String moduleDomainName = webProject.valueOf("@moduleDomainName");
            if (!StringUtils.isBlank(moduleDomainName)) {
                // The model's @currentEnterpriseProjectName takes priority, and the context's
                // enterprise project is used only when that attribute is blank.
                String enterpriseProjectName = context.getRootElement().valueOf("@currentEnterpriseProjectName");
                if (StringUtils.isBlank(enterpriseProjectName) && context.getEnterpriseProject() != null) {
                    enterpriseProjectName = context.getEnterpriseProject().getName();
                }
                Map<String, String> vars = WRVariablesUtils.getVariables();
                vars.put("project_name", context.getProject().getName());
                vars.put("enterprise_project_name", enterpriseProjectName);
                moduleDomainName = new StrSubstitutor(vars).replace(moduleDomainName);
                updater.setAttribute(webProject, "moduleDomainName", moduleDomainName);
            }
        }
    }

    /**
     * Reports whether the launch configuration has a database-synchronization task. Tasks are read
     * as attributes "<TASKS key>.task0", ".task1", and so on, and the scan stops at the first
     * missing index; with task0 and task2 only, task2 is never read. The method returns true at
     * the first SYNCHRONIZE_DATABASES task, and any exception while reading gives false.
     */
    private static boolean syncDatabases(ILaunchConfiguration configuration) throws CoreException {
        try {
            String key = DeployLaunchAttribute.TASKS.getKey() + ".task";
            int pos = 0;
            Map<String, String> properties = configuration.getAttribute(key + pos, (Map<String, String>) null);
            while (properties != null) {
                DeploymentTaskType taskType = DeploymentTaskType.getType(properties.get("type"));
                if (taskType == DeploymentTaskType.SYNCHRONIZE_DATABASES) {
                    return true;
                }
                pos++;
                properties = configuration.getAttribute(key + pos, (Map<String, String>) null);
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Writes one DBType element per configured database type, copying its driver, SQL-function and
     * persister settings plus the quote characters of its Hibernate dialect, to a temp file
     * deleted at JVM exit.
     */
    public static File createTempDBConfigFile() throws Exception {
        Document doc = DocumentHelper.createDocument();
        Element root = doc.addElement("DBConfig");
        for (Iterator<?> dbTypeIterator = DBPlugin.getDefault().getDBConfig().getDBTypes().iterator(); dbTypeIterator
                .hasNext();) {
            IDBType dbType = (IDBType) dbTypeIterator.next();
            Dialect sqlDialect = DBPlugin.getDefault().getDialect(dbType);
            Element elem = root.addElement("DBType");
            elem.addAttribute("name", dbType.getName());
            elem.addAttribute("driverDirectoryPath", DBPlugin.getDefault().getDriverLocationPath());
            elem.addAttribute("driverFileNames", dbType.getDriverFileNames());
            elem.addAttribute("sqlDialectClass", dbType.getSQLDialectClass());
            elem.addAttribute("formatNumberFunction", dbType.getFormatNumberFunction());
            elem.addAttribute("formatDateFunction", dbType.getFormatDateFunction());
            elem.addAttribute("formatTimeFunction", dbType.getFormatTimeFunction());
            elem.addAttribute("formatTimestampFunction", dbType.getFormatTimestampFunction());
            elem.addAttribute("intervalToSecondsFunction", dbType.getIntervalToSecondsFunction());
            elem.addAttribute("extractTimeFunction", dbType.getExtractTimeFunction());
            elem.addAttribute("driverClass", dbType.getDriverClass());
            elem.addAttribute("blobReaderClass", dbType.getBlobReaderClass());
            elem.addAttribute("blobPersisterClass", dbType.getBlobPersisterClass());
            elem.addAttribute("clobPersisterClass", dbType.getClobPersisterClass());
            elem.addAttribute("inClauseMaxCardinality", Integer.toString(dbType.getInClauseMaxCardinality()));
            elem.addAttribute("quartzDelegateClass", dbType.getQuartzDelegateClass());
            elem.addAttribute("openQuote", Character.toString(sqlDialect.openQuote()));
            elem.addAttribute("closeQuote", Character.toString(sqlDialect.closeQuote()));
        }
        Writer writer = null;
        try {
            File tempFile = File.createTempFile("WRDBConfig", ".xml");
            tempFile.deleteOnExit();
            writer = new FileWriter(tempFile);
            OutputFormat outFormat = OutputFormat.createPrettyPrint();
            outFormat.setEncoding("UTF-8");
            outFormat.setNewlines(false);
            outFormat.setIndent(false);
            XMLWriter xmlWriter = new XMLWriter(writer, outFormat);
            // Characters above 127 are written as character references, which keeps the output
            // ASCII, so the FileWriter's platform charset agrees with the declared UTF-8.
            xmlWriter.setMaximumAllowedCharacter(127);
            xmlWriter.write(doc);
            xmlWriter.flush();
            xmlWriter.close();
            return tempFile;
        } finally {
            Closeables2.closeQuietly(writer);
        }
    }

    /**
     * Runs the webml save processor on the model, then writes the whole DOM to a temp .wr file,
     * adding a temporary _sel attribute that marks selection. Inside an element with a non-blank
     * ownerProjectId, elements are written with _sel="f". Selected elements and everything under
     * the outermost selected element get "t". Everything else gets no marker. For example,
     * selecting page P writes P and its fields with "t" and leaves sibling pages unmarked.
     */
    private static File createTempProjectFile(IWebProject webProject, final Set<IMFElement> selectedElements,
            IProject project) throws IOException {
        final Document doc = ((MFElement) webProject).getDOMDocument();
        Writer writer = null;
        try {
            IMFSaveProcessor processor = MFRegistry.getSaveProcessor("webml");
            if (processor != null) {
                processor.process(webProject, project);
            }
            File tempFile = File.createTempFile("Project", ".wr");
            tempFile.deleteOnExit();
            writer = new FileWriter(tempFile);
            OutputFormat outFormat = OutputFormat.createPrettyPrint();
            outFormat.setEncoding("UTF-8");
            outFormat.setNewlines(false);
            outFormat.setIndent(false);
            // Selection is matched by DOM node identity while writing, so the selected model
            // elements are mapped to their DOM elements first.
            final Set<Element> dom4jElements = new HashSet<Element>();
            for (IMFElement element : selectedElements) {
                dom4jElements.add(((MFElement) element).getDOMElement());
            }
            FilteredXMLWriter xmlWriter = new FilteredXMLWriter(writer, outFormat, DefaultMFWriterFilter.INSTANCE) {

                // Holds the innermost element carrying ownerProjectId that is being written;
                // cleared when writing of that element ends.
                private Element extElement;
                // Holds the outermost selected element being written, so its descendants are
                // marked as selected too; set only when no selected ancestor is already open.
                private Element selectedAncestor;

                @Override
                protected void writeElement(Element element) throws IOException {
                    try {
                        if (!StringUtils.isBlank(element.attributeValue("ownerProjectId"))) {
                            this.extElement = element;
                        } else if (dom4jElements.contains(element) && this.selectedAncestor == null) {
                            this.selectedAncestor = element;
                        }
                        super.writeElement(element);
                    } finally {
                        if (element == this.extElement) {
                            this.extElement = null;
                        }
                        if (element == this.selectedAncestor) {
                            this.selectedAncestor = null;
                        }
                    }
                }

                @Override
                protected void writeAttributes(Element element) throws IOException {
                    // The owner-project check comes first, so a selected element inside such a
                    // subtree is still written with "f".
                    if (this.extElement != null) {
                        try {
                            element.addAttribute("_sel", "f");
                            super.writeAttributes(element);
                        } finally {
                            // Setting the attribute to null removes it again, so the marker exists
                            // only while these attributes are written and the DOM is unchanged
                            // afterwards.
                            element.addAttribute("_sel", null);
                        }
                    } else if (dom4jElements.contains(element)
                            || (this.selectedAncestor != null && this.extElement == null)) {
                        try {
                            element.addAttribute("_sel", "t");
                            super.writeAttributes(element);
                        } finally {
                            element.addAttribute("_sel", null);
                        }
                    } else {
                        super.writeAttributes(element);
                    }
                }
            };
            xmlWriter.setMaximumAllowedCharacter(127);
            xmlWriter.write(doc);
            xmlWriter.flush();
            xmlWriter.close();
            return tempFile;
        } finally {
            Closeables2.closeQuietly(writer);
        }
    }

    /**
     * Returns the element itself if it is a top-level page, otherwise the nearest enclosing
     * top-level page found walking up the parents, or null when there is none.
     */
    private static IPage getTopLevelAncestorPageOrSelf(IMFElement element) {
        if (element instanceof IPage && ((IPage) element).isTopLevel()) {
            return (IPage) element;
        } else {
            for (IMFElement parent = element.getParentElement(); parent != null; parent = parent.getParentElement()) {
                IPage page = getTopLevelAncestorPageOrSelf(parent);
                if (page != null) {
                    return page;
                }
            }
        }
        return null;
    }

    /**
     * Writes the extra default i18n bundle entries as a properties file deleted at JVM exit. It
     * returns null when there are no entries, and also on any error, which is logged rather than
     * thrown so preparation carries on without the file.
     */
    public static File createTempI18NExtraBundleFile(IWebProject webProject) {
        try {
            Set<Pair<String, String>> entries = I18NExtensionHelper.getExtraDefaultBundleEntries(webProject);
            if (entries == null || entries.isEmpty()) {
                return null;
            }
            Properties props = new Properties();
            for (Pair<String, String> pair : entries) {
                props.put(pair.first, pair.second);
            }
            File tempFile = File.createTempFile("ExtraBundleEntries", ".properties");
            tempFile.deleteOnExit();
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(tempFile);
                props.store(out, null);
            } finally {
                IOUtils.closeQuietly(out);
            }
            return tempFile;
        } catch (Throwable e) {
            Logs.logError(e, "Unable to compute the extra default bundle entries", DeployCore.getDefault().getBundle());
            return null;
        }
    }

    private static File createTempI18NBundleKeysFile(IWebProject webProject, IProject project) {
        try {
            if (!"Database".equals(webProject.valueOf("@bundleStoreType"))) {
                return null;
            }

            Document doc = BundleKeysProvider.createBundleKeysDocument(webProject, project);
            if (doc == null) {
                return null;
            }

            File file = File.createTempFile("I18NBundle", ".keys");
            OutputStream output = null;
            try {
                output = new FileOutputStream(file);
                OutputFormat outFormat = new OutputFormat();
                outFormat.setIndent(true);
                outFormat.setNewlines(true);
                outFormat.setTrimText(true);
                outFormat.setEncoding("UTF-8");
                outFormat.setNewLineAfterDeclaration(true);
                XMLWriter xmlWriter = new XMLWriter(output, outFormat);
                xmlWriter.setMaximumAllowedCharacter(127);
                xmlWriter.write(doc);
                xmlWriter.flush();
            } finally {
                IOUtils.closeQuietly(output);
            }

            return file;
        } catch (Throwable e) {
            Logs.logError(e, "Unable to compute the I18N bundle keys file", DeployCore.getDefault().getBundle());
            return null;
        }
    }

    /**
     * Falls back in order: the engine's feature version, this bundle's OSGi version, then the
     * product version, or "" when that is null.
     */
    public static final String getIDEFeatureVersion() {
        String version = Engine.getIDEFeatureVersion();
        if (!Strings.isNullOrEmpty(version)) {
            return version;
        }
        try {
            return DeployCore.getDefault().getBundle().getVersion().toString();
        } catch (Exception e) {
            return Strings.nullToEmpty(ProductUtils.CYDEREX_VERSION.fullVersion);
        }
    }

    /**
     * Returns the registered cloud service whose id equals the configuration's cloud-service
     * attribute; a null configuration, an empty id or no matching service gives null.
     */
    public static final ICloudService getCloudService(ILaunchConfiguration configuration) throws CoreException {
        if (configuration == null) {
            return null;
        }
        String serviceId = LaunchConfigurations.getString(DeployLaunchAttribute.CLOUD_SERVICE, configuration);
        if (Strings.isNullOrEmpty(serviceId)) {
            return null;
        }
        for (ICloudService service : CloudCore.getDefault().getCloudServices().getCloudServiceList()) {
            if (serviceId.equals(service.getId())) {
                return service;
            }
        }
        return null;
    }

    public static IDBType getRuntimeDatabaseType(IDatabase db) {
        String type = Strings2.defaultIfEmpty(db.valueOf("@runtimeType"), db.valueOf("@type"));
        IDBType dbType = DBPlugin.getDefault().getDBConfig().getDBTypeByName(type);
        if (dbType != null) {
            return dbType;
        }
        throw new InvalidParameterException("Invalid database type '" + type + "'");
    }

    public static IDBType getLocalDatabaseType(IDatabase db) {
        String type = db.valueOf("@type");
        IDBType dbType = DBPlugin.getDefault().getDBConfig().getDBTypeByName(type);
        if (dbType != null) {
            return dbType;
        }
        throw new InvalidParameterException("Invalid database type '" + type + "'");
    }

    /**
     * Formats as name[id]; an element named Home with id pg1 gives "Home[pg1]".
     */
    public static String getNameAndId(IMFElement element) {
        return element.valueOf("@name") + "[" + element.valueOf("@id") + "]";
    }

    /**
     * Prefers the model already loaded by MFPlugin and reads Model.wr from disk only when none is
     * loaded.
     */
    private static IWebProject getWebProject(IProject project) throws Exception {
        IFile modelFile = project.getFile("Model.wr");
        IWebProject webProject = (IWebProject) MFPlugin.getDefault().getModel(modelFile);
        if (webProject == null) {
            webProject = readModel(project);
        }
        return webProject;
    }

    /**
     * Reads through the webml persister, so the result is a fresh model object and not the one
     * MFPlugin holds.
     */
    private static IWebProject readModel(IProject project) throws Exception {
        IFile modelFile = project.getFile("Model.wr");
        return (IWebProject) MFRegistry.getModelPersister("webml").readModel(modelFile, null).rootElement;
    }

    private static File computeOutputFolder(DeployContext context) throws CoreException {
        boolean launchExecution = context.isLaunchExecution();
        String projectName = StringUtils.defaultIfEmpty(context.getRootElement().valueOf("@projectName"), context
                .getProject().getName());
        // Spaces are removed so the name is usable in folder and URL paths; "My Shop" becomes
        // "MyShop".
        projectName = StringUtils.remove(projectName, " ");
        String enterpriseProjectName = context.getRootElement().valueOf("@currentEnterpriseProjectName");
        if (StringUtils.isBlank(enterpriseProjectName) && context.getEnterpriseProject() != null) {
            enterpriseProjectName = context.getEnterpriseProject().getName();
        }
        String path = null;

        if (ProjectType.BPM == context.getProjectType()) {
            path = launchExecution ? DEFAULT_BPM_BUILD_PATH : StringUtils.defaultIfEmpty(context.getRootElement()
                    .valueOf("@outputPath"), DEFAULT_BPM_OUTPUT_PATH);
        } else if (ProjectType.MOBILE == context.getProjectType()) {
            path = launchExecution ? DEFAULT_MOBILE_BUILD_PATH : DEFAULT_MOBILE_OUTPUT_PATH;
        } else {
            path = context.getRootElement().valueOf("@outputPath");
            if (!StringUtils.isBlank(enterpriseProjectName)) {
                IProject enterpriseProject = context.getProject().getWorkspace().getRoot()
                        .getProject(enterpriseProjectName);
                if (enterpriseProject != null && enterpriseProject.exists() && enterpriseProject.isAccessible()) {
                    IFile modelFile = enterpriseProject.getFile("Model.wr");
                    path = MFPlugin.getModelOrCreate(modelFile, "webml").valueOf("@outputPath");
                }
            } else if (launchExecution) {
                path = DEFAULT_WEB_BUILD_PATH;
            }
            if (context.getLaunchConfiguration() != null) {
                path = StringUtils.defaultIfEmpty(
                        LaunchConfigurations.getString(DeployLaunchAttribute.OUTPUT_PATH, context.getLaunchConfiguration()),
                        path);
            }
            path = StringUtils.defaultIfEmpty(path, DEFAULT_WEB_OUTPUT_PATH);
        }

        // The untouched template is kept because computeVariables adds .ear and module suffixes to
        // its input, and the second call has to start from the same base.
        String basePath = path;
        Map<String, String> vars = computeVariables(projectName, context, basePath, enterpriseProjectName);
        // The computed path is removed from the map so it is not also offered to StrSubstitutor as
        // a variable.
        path = vars.remove(TEMP_PATH_VAR_KEY);
        if (!checkOutputVariables(path)) {
            return null;
        }

        // the missing variables may have been defined meanwhile, so recompute
        // the vars and the path
        vars = computeVariables(projectName, context, basePath, enterpriseProjectName);
        path = vars.remove(TEMP_PATH_VAR_KEY);

        File outputDir = new File(new StrSubstitutor(vars).replace(path));
        // A local non-launch BPM deploy uses the resolved folder as its container. Otherwise the
        // container is "BPM engine/<project>" next to it, so "/srv/webapps/Flow" gives
        // "/srv/webapps/BPM engine/Flow". The BPM output folder itself is then always the build
        // path.
        if (ProjectType.BPM == context.getProjectType()) {
            if (getCloudService(context.getLaunchConfiguration()) == null && !context.isLaunchExecution()) {
                context.setContainerDir(outputDir);
            } else {
                context.setContainerDir(new File(outputDir.getParentFile(), BPM_ENGINE_APP_FOLDER + projectName));
            }
            outputDir = new File(new StrSubstitutor(vars).replace(DEFAULT_BPM_BUILD_PATH));
        }
        return outputDir;
    }

    /**
     * Returns the workbench variables plus project_name, with the module path stored under
     * TEMP_PATH_VAR_KEY. For types other than WEBPROJECT, MOBILE and BPM, project_name becomes the
     * enterprise name when one is known. A non-launch path gets ".ear", and data-model or web
     * modules get a jar or war suffix. For example, module "Orders" under "Corp" with
     * "${webapps_loc}/${project_name}" gives "${webapps_loc}/${project_name}.ear/Orders.war", with
     * project_name set to Corp.
     */
    private static Map<String, String> computeVariables(final String projectName, final DeployContext context,
            String path, final String enterpriseProjectName) {
        Map<String, String> vars = WRVariablesUtils.getVariables();
        if (context.getProjectType() == ProjectType.WEBPROJECT || context.getProjectType() == ProjectType.MOBILE
                || context.getProjectType() == ProjectType.BPM) {
            vars.put("project_name", projectName);
        } else {
            vars.put("project_name", StringUtils.defaultIfEmpty(enterpriseProjectName, projectName));
            // The endsWith check keeps a base path that already names an .ear from getting a
            // second suffix.
            if (!context.isLaunchExecution() && !path.endsWith(".ear")) {
                path += ".ear";
            }
            if (ProjectType.DATAMODEL == context.getProjectType()) {
                path += "/" + projectName + ".jar";
            } else if (ProjectType.WEBMODEL == context.getProjectType() || ProjectType.MODULE == context.getProjectType()) {
                path += "/" + projectName + ".war";
            }
        }
        vars.put(TEMP_PATH_VAR_KEY, path);
        return vars;
    }

    private static File computeLocalWebAppFolder(DeployContext context) throws CoreException {
        if (ProjectType.MOBILE == context.getProjectType()) {
            return null;
        }
        String path = StringUtils.defaultIfEmpty(context.getRootElement().valueOf("@outputPath"), DEFAULT_WEB_OUTPUT_PATH);
        if (!checkOutputVariables(path)) {
            return null;
        }
        Map<String, String> vars = WRVariablesUtils.getVariables();
        vars.put("project_name", context.getProject().getName());

        return new File(new StrSubstitutor(vars).replace(path));
    }

    /**
     * Returns true when the path has no undefined variables, or when the user defines all of them
     * in the prompt. The prompt runs synchronously on the UI thread, and the one-element array
     * carries its answer out of the Runnable. Declining, or leaving some undefined, gives false.
     */
    private static boolean checkOutputVariables(String path) {
        final Set<String> missingVars = checkVariables(path);
        if (missingVars != null && !missingVars.isEmpty()) {
            final Boolean[] res = new Boolean[] {Boolean.FALSE};
            final Display display = PlatformUI.getWorkbench().getDisplay();
            display.syncExec(new Runnable() {

                @Override
                public void run() {
                    res[0] = VariablesPreferenceHelper.defineMissingVariables(missingVars);
                }
            });
            if (res[0]) {
                Set<String> missingVars2 = checkVariables(path);
                if (missingVars2 != null && !missingVars2.isEmpty()) {
                    return false;
                }
            } else {
                return res[0];
            }
        }
        return true;
    }

    /**
     * Returns the names referenced by ${...} whose workbench value is missing or empty, never
     * null; "${webapps_loc}/x" with webapps_loc empty gives {"webapps_loc"}.
     */
    private static Set<String> checkVariables(String str) {
        Map<String, String> vars = WRVariablesUtils.getVariables();
        Set<String> missingVars = Sets.newHashSet();
        Matcher matcher = VAR_PATTERN.matcher(str);
        while (matcher.find()) {
            String varName = matcher.group(1);
            if (StringUtils.isEmpty(vars.get(varName))) {
                missingVars.add(varName);
            }
        }

        return missingVars;
    }

    /**
     * Natures are tested in order, so a project that has both a web nature and the enterprise
     * nature gets the local type. A project with none of the listed natures raises
     * RuntimeException.
     */
    public static String getLocalLaunchConfigurationTypeId(IProject project) {
        Preconditions.checkNotNull(project);
        if (ProjectNatures.hasNature(project, "com.cyderex.ide.wrprojectnature") || ProjectNatures.hasNature(project, "com.cyderex.ide.WebNature")) {
            return "com.cyderex.ide.deploy.core.LocalLaunchConfigurationType";
        } else if (ProjectNatures.hasNature(project, "com.cyderex.ide.DataServiceNature")) {
            return "com.cyderex.ide.deploy.core.LocalLaunchConfigurationType";
        } else if (ProjectNatures.hasNature(project, "com.cyderex.bpm.businessmodelingnature")) {
            return "com.cyderex.ide.deploy.core.LocalLaunchConfigurationType";
        } else if (ProjectNatures.hasNature(project, "com.cyderex.ide.EnterpriseNature")) {
            return "com.cyderex.ide.deploy.core.LocalEnterpriseLaunchConfigurationType";
        }
        throw new RuntimeException("Invalid project nature for " + project.getName());
    }

    private static ILaunchConfiguration getLaunchConfiguration(IProject project, IWebProject webProject) {
        if (webProject == null) {
            return null;
        }
        String confName = webProject.valueOf("@localDeploy");
        if (!Strings2.isBlank(confName)) {
            String typeId = getLocalLaunchConfigurationTypeId(project);
            return DeployCore.getLaunchConfiguration(project, typeId, confName);
        }
        return null;
    }

    private static URL getBrowseURL(DeployContext context, IWebProject webProject) throws MalformedURLException {
        String outputPath = context.getOutputFolder().getAbsolutePath();
        if (StringUtils.isBlank(outputPath)) {
            return null;
        }
        String appName = new File(outputPath).getName();
        if (StringUtils.isBlank(appName)) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("http://localhost");
        String port = StringUtils.defaultIfBlank(webProject.valueOf("@httpPort"), MFUIPlugin.getDefault()
                .getPreferenceStore().getString("RUNTIME_TOMCAT_DEFAULT_PORT"));
        if (!port.equals("") && !port.equals("80")) {
            sb.append(':').append(port);
        }
        sb.append('/').append(appName);

        return new URL(sb.toString());
    }

    /**
     * Queues a workspace refresh on the UI thread without waiting for it and ignores refresh
     * errors. It then parses <project>/.Temp~/Generation.xml as UTF-8 and returns its root
     * element. A missing or unreadable file is logged and gives null.
     */
    public static Element getGenerationErrors(final IProject project) {
        Displays.getDisplay().asyncExec(new Runnable() {

            @Override
            public void run() {
                try {
                    project.refreshLocal(IProject.DEPTH_INFINITE, null);
                } catch (Throwable ex) {
                }
            }
        });
        InputStream input = null;
        try {
            File generationXml = new File(project.getLocation().toFile(), ".Temp~/Generation.xml");
            input = new FileInputStream(generationXml);
            SAXReader reader = new SAXReader();
            reader.setEncoding("UTF-8");
            return reader.read(input).getRootElement();
        } catch (Throwable e) {
            Logs.logError(e, "Unable to read '.Temp~/Generation.xml file", DeployCore
                    .getDefault().getBundle());
            return null;
        } finally {
            Closeables2.closeQuietly(input);
        }
    }

    protected static void validateProjectDependencies(DeployContext context) throws CoreException {
        IWebProject webProject = context.getRootElement();
        if (!"true".equals(webProject.valueOf("@enableProjectDependencies"))) {
            return;
        }
        IProject project = context.getProject();
        Set<String> wrongProjects = new HashSet<String>();
        Set<IProject> dependencies = new HashSet<IProject>();
        for (IMFElement refProject : webProject.selectElements("ReferencedProject")) {
            String name = refProject.valueOf("@name");
            Bundle bundle = Platform.getBundle(name);
            if (bundle != null) {
                // Skip dependencies provided by installed bundles
                continue;
            }
            IProject refWsProject = project.getWorkspace().getRoot().getProject(name);
            if (refWsProject != null && refWsProject.exists() && refWsProject.isAccessible()) {
                dependencies.add(refWsProject);
            } else {
                wrongProjects.add(name);
            }
        }
        if (!wrongProjects.isEmpty()) {
            throw new CoreException(Statuses.getErrorStatus(null,
                    "Found not accessible dependency projects (" + Joiner.on(", ").join(wrongProjects) + ")",
                    DeployCore.getDefault().getBundle()));
        }
        for (IProject depProject : dependencies) {
            if (2 == depProject.findMaxProblemSeverity(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE)) {
                wrongProjects.add(depProject.getName());
            }
        }
        if (!wrongProjects.isEmpty()) {
            throw new CoreException(Statuses.getErrorStatus(null,
                    "Found errors on dependency projects (" + Joiner.on(", ").join(wrongProjects) + ")",
                    DeployCore.getDefault().getBundle()));

        }
    }

    /**
     * Durations over one minute are shown in minutes with one tenth digit when it is non-zero. For
     * example, 90000 ms gives 30000 % 60000 → 300 tenths-of-seconds → 300 / 60 = 5, so "1.5 mins",
     * and 61000 ms gives "1 mins". Exactly 60000 ms gives "60 secs".
     */
    public static String formatDuration(long duration) {
        if (duration > 60000L) {
            long minFraction = (duration % (60 * 1000L) / 100) / 60;
            if (minFraction > 0) {
                return duration / 60000L + "." + minFraction + " mins";
            }
            return duration / 60000L + " mins";
        }
        return duration / 1000L + " secs";
    }
}
