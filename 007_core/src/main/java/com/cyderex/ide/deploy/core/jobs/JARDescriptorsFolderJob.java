/*
 * Packs runtime descriptor folders into JARs by running the JARDescriptorFolder.xml plugin Ant
 * script once per folder. For enterprise projects, the folders are the output-folder subfolders
 * named after each included subproject that has the web model or module nature, and only the ones
 * that exist. For any other project type, the single folder is the output folder itself. Progress
 * gives one unit up front and one per folder, and the monitor is finished in finally whatever
 * happens.
 */
package com.cyderex.ide.deploy.core.jobs;

import com.cyderex.ide.deploy.core.DeployContext;
import com.cyderex.ide.deploy.core.DeploymentTaskType;
import com.cyderex.ide.deploy.core.ProjectType;
import com.cyderex.ide.model.ISubProject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Job to compress the folders that contain the runtime descriptors
 * in a JAR file
 * 
 */
public class JARDescriptorsFolderJob extends AbstractDeploymentJob {

    /**
     * Construct the job for the given plan execution context.
     * 
     * @param context
     *            Context of the plan execution
     */
    public JARDescriptorsFolderJob(
            DeployContext context) {
        super(DeploymentTaskType.JAR_DESCRIPTOR_FOLDER, context);
    }
    
    /**
     * No task properties are read. Everything the job needs comes from the deploy context.
     */
    @Override
    protected void configure(Map<String, String> properties) throws CoreException {}
    
    @Override
    protected String getStartName() {
        return "Creating runtime descriptors JAR";
    }
    
    @Override
    protected String getCompletionName(boolean succeded) {
        return "Runtime descriptors JAR creation "+(succeded ? "done" : "error");
    }
    
    @Override
    protected void doRun(
        IProgressMonitor monitor,
        int port) throws CoreException {
        try {
            DeployContext context = getDeployContext();
            List<String> folders = new ArrayList<String>();
            if (ProjectType.ENTERPRISE.equals(context.getProjectType())) {
                Set<String> excludedProjects = context
                        .getExcludedSubProjects();
                for (Iterator<ISubProject> i = context
                        .getRootElement()
                        .getSubProjectList()
                        .iterator(); i.hasNext();) {
                    ISubProject sp = i.next();
                    // A null exclusion set excludes nothing. Subprojects are matched by their
                    // @name attribute, and their @natureId must be one of the two listed natures.
                    if ((excludedProjects == null || !excludedProjects
                            .contains(sp.valueOf("@name")))
                            && ("com.cyderex.ide.WebModelNature"
                                    .equals(sp
                                            .valueOf("@natureId")) || "com.cyderex.ide.ModuleNature"
                                    .equals(sp.valueOf("@natureId")))) {
                        File folder = new File(context
                                .getOutputFolder(), sp
                                .valueOf("@name"));
                        // A subproject whose folder is absent from the output folder is skipped
                        // silently, so no JAR is built for it.
                        if (folder.exists())
                            folders.add(folder
                                    .getAbsolutePath());
                    }
                }
            } else {
                folders.add(context.getOutputFolder()
                        .getAbsolutePath());
            }
            // For example, 2 folders give 3 units, and the first unit is reported at once. With no
            // folders the task still ends after that single unit.
            monitor.beginTask("Compressing Descriptors", folders.size() + 1);
            monitor.worked(1);
            for (String folder : folders) {
                // A new map is built for each folder, so each Ant run sees only its own
                // OUTPUT_FOLDER.
                Map<String, String> antProperties = new HashMap<String, String>();
                antProperties.put("OUTPUT_FOLDER", folder);
                // Folders are processed one after another, and an exception here stops the
                // remaining folders before the finally runs.
                runPluginAnt("JARDescriptorFolder.xml",
                        antProperties, monitor);
                monitor.worked(1);
            }
        } finally {
            monitor.done();
        }
    }
}
