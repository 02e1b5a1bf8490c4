/*
 * Extends the explorer delete action so that deleting projects keeps enterprise projects and their
 * working sets consistent. recomputeSelection replaces each enterprise working set in the
 * selection with its non-shared sub-projects. preRun records, for each accessible enterprise
 * project, the names of selected sub-projects that belong to it, and collects enterprise
 * working-set names. postRun reads that state after the delete: it removes those working sets, and
 * it strips matching SubProject entries from each enterprise project's Model.wr only when started
 * through runUpdatingEnterpriseProject. The fields filled in preRun are the state that postRun
 * consumes.
 */
package com.cyderex.ide.ui.explorer.actions;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.google.common.io.CharSink;
import com.cyderex.commons.base.Objects2;
import com.cyderex.commons.base.io.Closeables2;
import com.cyderex.commons.dom4j.Documents;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.eclipse.ui.editors.Editors;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.explorer.actions.MFDeleteResourceAction;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.core.enterprise.IEPSubProject;
import com.cyderex.ide.core.enterprise.IEnterpriseProject;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.enterprise.EnterpriseUI;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.IWorkingSetManager;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;

/**
 * Deleting action
 */
public class WRDeleteResourceAction
  extends MFDeleteResourceAction {

  /**
   * Maps each accessible enterprise project to the names of selected sub-projects belonging to it.
   * HashMultimap keeps a project/name pair once, even if it is added twice. It is reset at the
   * start of preRun, and in postRun when a selected project survived the delete.
   */
  private final SetMultimap<IProject, String> removingEnterpriseProjectsCache = HashMultimap
    .create();

  /**
   * True only while runUpdatingEnterpriseProject is running; postRun rewrites Model.wr only when
   * it is set.
   */
  private boolean updateEnterpriseProject = false;

  /**
   * Names of enterprise projects whose same-named working sets are removed after a successful
   * delete. It is a set, so a project selected both directly and through its working set is
   * counted once.
   */
  private final Set<String> workingSets = Sets.newHashSet();

  /**
   * WRDeleteResourceAction constructor
   * 
   * @param provider
   */
  public WRDeleteResourceAction(final IShellProvider provider) {
    super(provider);
  }

  /**
   * A null or empty selection is returned unchanged. Other elements are kept in order, except
   * working sets named after a project with the enterprise nature while enterprise support is
   * enabled. Such a working set is replaced by those of its projects whose sub-project is not
   * shared. Example: working set "Shop" with elements A (shared) and B (not shared) becomes [B];
   * with only shared elements it contributes nothing.
   */
  @Override
  protected final IStructuredSelection recomputeSelection(
    IStructuredSelection selection) {
    if (selection == null || selection.isEmpty()) {
      return selection;
    }

    // Enterprise working sets are replaced by their non-shared sub-projects
    List<Object> elements = Lists.newArrayList();
    for (Iterator<?> i = selection.iterator(); i.hasNext();) {
      Object obj = i.next();
      // Marks the current element as an enterprise working set, so it is expanded below instead of
      // being kept as is.
      boolean on = false;

      if (obj instanceof IWorkingSet) {
        IWorkingSet ws = (IWorkingSet) obj;
        String name = ws.getName();
        if (!Strings.isNullOrEmpty(name) && EnterpriseCore.isEnabled()
          && ProjectNatures.hasNature(Workspaces.getRoot().getProject(name),
            "com.cyderex.ide.EnterpriseNature")) {
          on = true;
        }
        if (on) {
          for (IAdaptable elem : ws.getElements()) {
            IProject prj = (elem != null)
              ? elem.getAdapter(IProject.class)
              : null;
            IEPSubProject subProject = EnterpriseCore.getDefault()
              .getEPSubProject(prj);
            // Shared sub-projects, and elements with no sub-project, are left out of the new
            // selection.
            if (subProject != null && !subProject.isShared()) {
              elements.add(prj);
            }
          }
        }
      }
      if (!on) {
        elements.add(obj);
      }
    }
    selection = new StructuredSelection(elements);

    return selection;
  }

  /**
   * Always returns true; the enterprise bookkeeping runs only when enterprise support is enabled.
   */
  @Override
  protected Boolean preRun() {

    removingEnterpriseProjectsCache.clear();
    workingSets.clear();

    if (EnterpriseCore.isEnabled()) {

      List<?> selectedResources = getSelectedResources();
      if (selectedResources != null && !selectedResources.isEmpty()) {
        for (Object obj : selectedResources) {
          if (!(obj instanceof IProject)) {
            continue;
          }
          IProject prj = (IProject) obj;
          // A selected enterprise project queues its own name, which is also the name of its
          // working set, for removal.
          if (ProjectNatures.hasNature(prj, "com.cyderex.ide.EnterpriseNature")) {
            workingSets.add(prj.getName());
          }
          IProject mainEP = null;
          // Only data model, web model and module projects are looked up as sub-projects. A
          // project is recorded only if its enterprise project can be found and is accessible.
          if (ProjectNatures.hasNature(prj, "com.cyderex.ide.DataModelNature")
            || ProjectNatures.hasNature(prj, "com.cyderex.ide.WebModelNature")
            || ProjectNatures.hasNature(prj, "com.cyderex.ide.ModuleNature")) {

            IEPSubProject subProject = EnterpriseCore.getDefault()
              .getEPSubProject(prj);
            if (subProject != null) {
              IEnterpriseProject enterpriseProject = subProject
                .getRelativeEnterpriseProject();
              if (enterpriseProject != null) {
                mainEP = enterpriseProject.getProject();
              }
            }
          }
          if (mainEP != null && mainEP.isAccessible()) {
            removingEnterpriseProjectsCache.put(mainEP, prj.getName());
          }
        }

      }

      // Working sets selected directly are resolved to the project of the same name, and only
      // enterprise-nature ones are queued.
      List<?> selectedNonResources = getSelectedNonResources();
      if (selectedNonResources != null && !selectedNonResources.isEmpty()) {
        for (Object obj : selectedNonResources) {
          if (obj instanceof IWorkingSet) {

            String name = ((IWorkingSet) obj).getName();
            IProject prj = Workspaces.getRoot().getProject(name);
            if (ProjectNatures.hasNature(prj, "com.cyderex.ide.EnterpriseNature")) {
              workingSets.add(prj.getName());
            }
          }
        }

      }

      // The enterprise projects that will lose sub-projects are handed to Editors.saveEditors
      // before the delete runs.
      if (!removingEnterpriseProjectsCache.asMap().isEmpty()) {
        Editors.saveEditors(removingEnterpriseProjectsCache.asMap().keySet(),
          true);
      }

    }

    return true;
  }

  @Override
  protected final void postRun() {

    // Stays true unless enterprise support is on and some selected project still exists; with
    // support off, the delete is always treated as successful.
    boolean deleteExecutionResult = true;

    if (EnterpriseCore.isEnabled()) {
      List<?> selectedResources = getSelectedResources();
      if (selectedResources != null && !selectedResources.isEmpty()) {
        for (Object obj : selectedResources) {
          if (!(obj instanceof IProject)) {
            continue;
          }
          IProject prj = (IProject) obj;
          if (prj.exists()) {
            deleteExecutionResult = false;
            break;
          }
        }

      }
    }

    // On failure, the recorded sub-projects are dropped so Model.wr is left alone. The queued
    // working sets are not removed and are reset by the next preRun.
    if (!deleteExecutionResult) {
      removingEnterpriseProjectsCache.clear();
    } else if (!workingSets.isEmpty()) {

      IWorkingSetManager manager = PlatformUI.getWorkbench().getWorkingSetManager();
      for (String wsName : workingSets) {
        IWorkingSet ws = manager.getWorkingSet(wsName);
        if (ws != null) {
          manager.removeWorkingSet(ws);
        }
        IProject prj = Workspaces.getRoot().getProject(wsName);
        // The enterprise UI is told to invalidate the working set for the project even when the
        // manager had no working set under that name.
        EnterpriseUI.getDefault().invalidateEnterpriseProjectWorkingSet(prj);
      }

      workingSets.clear();
    }

    if (!updateEnterpriseProject) {
      return;
    }

    if (removingEnterpriseProjectsCache.isEmpty()) {
      return;
    }

    // Each enterprise project is processed even if an earlier one fails. The failures are gathered
    // as error statuses and thrown together as one RuntimeException that wraps a CoreException
    // with a MultiStatus.
    List<IStatus> excs = Lists.newArrayList();
    for (Map.Entry<IProject, Collection<String>> entry : removingEnterpriseProjectsCache
      .asMap()
      .entrySet()) {
      IProject mainEP = entry.getKey();
      Collection<String> prjs = entry.getValue();
      try {
        removeSubProjectElement(mainEP, prjs);
      } catch (Throwable exception) {
        excs.add(Statuses.getErrorStatus(exception,
          exception.getLocalizedMessage(),
          WRUIPlugin.getDefault().getBundle()));
      }
    }

    if (excs != null && !excs.isEmpty()) {
      throw new RuntimeException(new CoreException(new MultiStatus(
        WRUIPlugin.getDefault().getBundle().getSymbolicName(),
        1,
        excs.toArray(new IStatus[0]),
        null,
        null)));
    }

  }

  /**
   * RemoveSubProjectElement method
   * 
   * @param mainEP
   * @param prjs
   * @throws PartInitException
   * @throws IOException
   * @throws DocumentException
   */
  @SuppressWarnings("unchecked")
  public static void removeSubProjectElement(final IProject mainEP,
    final Collection<String> prjs)
    throws PartInitException,
    IOException,
    DocumentException {
    // Parses mainEP's Model.wr with the "webml" document factory and finds direct children of the
    // root tagged SubProject whose name attribute is in prjs. It removes them, writes the document
    // back and reopens editors on the file. Elements are collected first and removed afterwards,
    // so the element list is not changed while it is being iterated. An empty prjs, or no matching
    // element, returns before the file is read or written.
    if (prjs.isEmpty()) {
      return;
    }
    IFile modelFile = mainEP.getFile("Model.wr");
    Document doc = Documents.parse(Workspaces.asByteSource(modelFile),
      MFRegistry.getDocumentFactory("webml"));
    Set<Element> elementsToRemove = Sets.newHashSet();
    for (Element element : ((List<Element>) doc.getRootElement()
      .elements())) {
      String tag = element.getQualifiedName();
      if ("SubProject".equals(tag)) {
        String name = element.attributeValue("name");
        if (prjs.contains(name)) {
          elementsToRemove.add(element);
        }
      }
    }
    if (elementsToRemove.isEmpty()) {
      return;
    }

    for (Element elementToRemove : elementsToRemove) {
      elementToRemove.getParent().remove(elementToRemove);
    }

    Writer writer = null;
    try {
      CharSink out = Workspaces.asCharSink(modelFile, Charsets.UTF_8.name());
      writer = out.openStream();
      Preconditions.checkNotNull(writer);
      OutputFormat outFormat = OutputFormat.createPrettyPrint();
      outFormat.setEncoding("UTF-8");
      XMLWriter xmlWriter = Documents.newFilteredXmlWriter(outFormat, null,
        null);
      xmlWriter.setWriter(writer);
      // Characters above 127 are written as character references, so the saved file stays within
      // ASCII even though it is declared UTF-8.
      xmlWriter.setMaximumAllowedCharacter(127);
      xmlWriter.write(doc);
      xmlWriter.flush();
    } finally {
      // The writer is closed even when writing throws.
      Closeables2.closeQuietly(writer);
    }

    // Any open editor whose input is Model.wr is reopened on the same file, so it shows the
    // rewritten content instead of its old buffer.
    IEditorReference[] editors = Editors.getEditors();
    for (IEditorReference editor : editors) {
      IFileEditorInput input = Objects2
        .as(editor.getEditorInput(), IFileEditorInput.class);
      if (input != null && modelFile.equals(input.getFile())) {
        Editors.reopenDiscardingChanges(editor,
          new FileEditorInput(input.getFile()));
      }
    }
  }

  /**
   * RunUpdatingEnterpriseProject method
   */
  public final void runUpdatingEnterpriseProject() {

    // The flag is set before run and reset in finally, so it is cleared even if run throws, and a
    // later plain delete does not rewrite Model.wr.
    try {
      updateEnterpriseProject = true;
      run();
    } finally {
      updateEnterpriseProject = false;
    }
  }

}
