/*
 * Builds one problem-finding step per model file and schedules a single job that runs them all.
 * For a project with the enterprise nature, every required project is checked from the root of its
 * model. Otherwise only the current project is checked, either fully or limited to the XPaths of
 * the current selection. Subclasses decide what a step is and how the job is built from the
 * ordered list of steps.
 */
package com.cyderex.ide.ui.actions;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.jobs.FindProblemsJob;
import com.cyderex.ide.ui.search.SearchQueryEngine;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.IWorkbenchPart;

abstract class AbstractFindImmediatelyProblemsAction<D extends FindProblemsJob.Data>
    extends AbstractFindProblemsAction {
  public AbstractFindImmediatelyProblemsAction(IWorkbenchPart part) {
    super(part);
  }

  @Override
  public final void runImmediately(boolean checkFullProject) throws IOException {
    List<D> steps = Lists.newArrayList();
    // The project is found through the file that holds the editor's web project model.
    IProject currentProject = MFPlugin.getDefault().getFile(getWebProject()).getProject();
    if (ProjectNatures.hasNature(currentProject, "com.cyderex.ide.EnterpriseNature")) {
      IProject[] projects = SearchQueryEngine.computeAllRequiredProjects(new IProject[]{currentProject});
      // Enterprise checks ignore both the checkFullProject flag and the selection, so every
      // required project is checked from its root element.
      Collection<String> xpaths = Sets.newHashSet("/WebProject");
      for (IProject prj: projects) {
        try {
          IFile file = prj.getFile("Model.wr");
          IWebProject webProject = (IWebProject) MFPlugin.getModelOrCreate(file, "webml");
          // If loading a project's model or creating its step fails, the whole run stops before
          // any job is scheduled, and the error is wrapped with that project's name.
          steps.add(createStep(file, webProject, xpaths));
        } catch(Throwable exception) {
          throw new RuntimeException("Cannot create job for project " + prj, exception);
        }
      }
    } else {
      Collection<String> xpaths;
      if (checkFullProject) {
        xpaths = Sets.newHashSet("/WebProject");
      } else {
        xpaths = getCurrentSelectionXPaths();
      }
      IFile file = currentProject.getFile("Model.wr");
      steps.add(createStep(file, getWebProject(), xpaths));
    }
    // The job is only scheduled, so this method returns without waiting for any results.
    Job job = createJob(steps);
    job.schedule();
  }

  protected abstract D createStep(IFile file, IWebProject webProject, Collection<String> xpaths)
      throws IOException;

  protected abstract Job createJob(List<D> steps)
      throws IOException;
}
