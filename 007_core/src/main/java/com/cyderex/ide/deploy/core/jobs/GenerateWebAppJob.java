/*
 * Generates the web application for the context's project and reports generation errors. A
 * generation configuration document is written to GenerationConfig.xml in the project's .Temp~
 * folder, and a Generator is built from that file. The context's extra resources are then copied
 * into the output folder, the generator runs, and the recorded errors either fail the job or are
 * logged as a warning. Each stage is skipped once the monitor is canceled. Afterwards, for
 * enterprise and web projects, an expiration date may be written into the web MVC jar, and any
 * failure in that step is ignored.
 */
package com.cyderex.ide.deploy.core.jobs;

import com.google.common.base.Optional;
import com.google.common.io.Files;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.startup.Configuration;
import com.cyderex.commons.startup.Engine;
import com.cyderex.commons.startup.UsageStatisticsManager;
import com.cyderex.generator.helpers.XMLUtils;
import com.cyderex.generator.webapp.Generator;
import com.cyderex.generator.webapp.GeneratorFinalizer;
import com.cyderex.ide.deploy.core.DeployContext;
import com.cyderex.ide.deploy.core.DeployCore;
import com.cyderex.ide.deploy.core.DeployHelper;
import com.cyderex.ide.deploy.core.DeploymentTaskType;
import com.cyderex.ide.deploy.core.GenerationConfFactory;
import com.cyderex.ide.deploy.core.LaunchLogger;
import com.cyderex.ide.deploy.core.ProjectType;

import java.io.File;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Job used to generate the web application
 *
 */
public final class GenerateWebAppJob extends AbstractDeploymentJob {

    /**
     * Static, so every instance in the JVM hands this same object to generateWebApp.
     */
    private static final Object GENERATION_LOCK = new Object();;


    /**
     * Set by configure. When true, generation errors fail the job even if the context does not ask
     * to stop the plan.
     */
    private boolean stopOnErrors;
    
    public GenerateWebAppJob(
        DeployContext context) {
        super(DeploymentTaskType.GENERATE_WEB_APPLICATION, context);
    }
    
    @Override
    protected void configure(Map<String, String> properties) throws CoreException {
        // Only the exact string "true" enables this. A missing key or "TRUE" leaves it false.
        this.stopOnErrors = "true".equals(properties.get("stopOnErrors"));
    }
    
    @Override
    protected String getStartName() {
        return "Generating web application";
    }

    @Override
    protected String getCompletionName(boolean succeded) {
        return "Web application generation "+(succeded ? "done" : "error");
    }
    
    @Override
    protected void doRun(
        IProgressMonitor monitor,
        int port) throws CoreException {
        // Counted before any work starts, so runs that later fail are counted too.
        UsageStatisticsManager.UsageStatisticsType.WEB_GENERATION.increment();
        DeployContext context = getDeployContext();
        try {
            // The total is 200 units plus one per resource. For example, 3 resources give 203
            // units: 200 go to the main sub monitor and 3 are ticked while copying.
            monitor.beginTask("Generating", 200 + context.getResources().size());
            initMainMonitor(new SubProgressMonitor(monitor, 200));
            Document conf = GenerationConfFactory
                    .createNew(context, port);
            IFolder tempFoler = context.getProject().getFolder(".Temp~");
            if(!tempFoler.exists()){
                tempFoler.create(true, true,
                        new NullProgressMonitor());
            }
            IFile configFile = tempFoler.getFile("GenerationConfig.xml");
            String content = XMLUtils.serializeXML(conf, false);
            // The refresh brings the workspace in sync with the file system first, because
            // setContents without the force flag fails on a resource that is out of sync.
            if(configFile.exists()){
                configFile.refreshLocal(IFile.DEPTH_ONE,
                        new NullProgressMonitor());
                configFile.setContents(
                        IOUtils.toInputStream(content), 0,
                        new NullProgressMonitor());
            } else{
                configFile.create(
                        IOUtils.toInputStream(content),
                        true, new NullProgressMonitor());
            }
            // The generator reads the configuration from its file-system location, so the file
            // must be written before this call.
            Generator generator = Generator
                    .createFromConfig(configFile
                            .getLocation().toFile());
            if (!monitor.isCanceled()) {
                // Keys are paths relative to the output folder and values are source files. For
                // example, key "css/a.css" is copied to outputFolder/css/a.css after its parent
                // folders are created.
                for (Map.Entry<String, File> entry : context.getResources().entrySet()) {
                    try {
                        File targetFile = new File(context.getOutputFolder(), entry.getKey());
                        targetFile.getParentFile().mkdirs();
                        Files.copy(entry.getValue(), targetFile);
                        monitor.worked(1);
                    } catch (Exception e) {
                        // The first copy failure stops the job, and the message names both the
                        // source file and the target key.
                        throw new CoreException(
                                Statuses.getErrorStatus(
                                        e,
                        "An error occurred copying the file '"+entry.getValue()+"' to '"+entry.getKey()+"'",
                                        DeployCore.getDefault()
                                                .getBundle()));
                    }
                }
            }
            if (!monitor.isCanceled()) {
                generator
                        .generateWebApp(Optional.of(GENERATION_LOCK));
            }
            if (!monitor.isCanceled()) {
                // A null element means no errors were recorded. Otherwise each "Exception" child
                // counts as one error.
                Element errors = DeployHelper.getGenerationErrors(context
                        .getProject());
                int errorCount = errors == null ? 0 : errors
                        .selectNodes("Exception").size();
                if (errorCount > 0) {
                    String hint = "See the Generation Errors view or the "+context
                            .getProject().getName()
                            +"/.Temp~/Generation.xml file for more details.";
                    // Either the job's own stopOnErrors property or the context's plan setting is
                    // enough to fail the job.
                    if (this.stopOnErrors || context.stopPlanOnGenerationErrors()) {
                        throw new CoreException(Statuses
                                .getErrorStatus(
                                        null,
                                        "Errors occurred generating the project "+context
                                                .getProject().getName()+".\n"+hint,
                                        DeployCore.getDefault()
                                                .getBundle()));
                    } else {
                        LaunchLogger.logWarn(
                            "Web application ("+context.getProject().getName()+") generated with "
                        + errorCount+" error(s). "+ hint, context);
                    }
                }
            }

        } catch (CoreException e) {
            // Rethrown unchanged so the catch-all below does not wrap it a second time.
            throw e;
        } catch (Throwable e) {
            // Any other throwable, including runtime errors from the generator, becomes a
            // CoreException that names the project.
            throw new CoreException(Statuses.getErrorStatus(e,
                    "Unable to generate the application '"+context.getProject()
                    .getName()+"'",
                    DeployCore.getDefault().getBundle()));
        } finally {
            try {
            	// Runs after failures as well as after success, but does nothing once the monitor
            	// is canceled.
            	if(!monitor.isCanceled()) {
                	File outputFolder = context.getOutputFolder();
                	
                	if(ProjectType.ENTERPRISE.equals(context.getProjectType()) ||
                			ProjectType.WEBPROJECT.equals(context.getProjectType())) {
                		// The jar is looked up first under WEB-INF/lib. Only for enterprise
                		// projects is the lookup moved to lib/ when that first path is missing.
                		File wrMvcJar = new File(outputFolder, "WEB-INF/lib/com.cyderex.web.mvc.jar");
                		if(!wrMvcJar.exists()) {
                			if(context.getProjectType()==ProjectType.ENTERPRISE) {
                				wrMvcJar = new File(outputFolder, "lib/com.cyderex.web.mvc.jar");
                			} else if(context.getProjectType()==ProjectType.WEBPROJECT) {
                				//WEB-INF Folder is output folder
                			} else {
                				wrMvcJar = new File(outputFolder, "../lib/com.cyderex.web.mvc.jar");
                			}
                		}

                		// When no jar is found, no expiration date is written.
                		if(wrMvcJar.exists()) {
	                		Configuration.BombRTMode bombRTMode = Engine.getCurrentConfiguration().getBombRT();
	                		if(Configuration.BombRTMode.DAYS_90==bombRTMode) {
	                			// Ninety days is 7,776,000,000 ms, which is beyond the int range,
	                			// so the 1000L literal keeps the product in long arithmetic.
	                			long expDate = System.currentTimeMillis()+ (90 * 24 * 60 * 60 * 1000L);
	                			GeneratorFinalizer.setExpirationDate(wrMvcJar.getAbsolutePath(), expDate);
	                		} else if(Configuration.BombRTMode.BY_ACTIVATION==bombRTMode) {
	                			// Uses the configured expiration date. Any other mode writes no
	                			// date.
	                			GeneratorFinalizer.setExpirationDate(wrMvcJar.getAbsolutePath(),
	                					Engine.getCurrentConfiguration().getExpirationDate().getTime());
	                		}
                		}
                        // Reached only when the monitor is not canceled and nothing in this block
                        // threw.
                        monitor.done();
                	}
                }
            } catch (Throwable e) {
                // ignored
            }
        }
    }



}
