/*
 * Converts a style project in place to newer naming. Layout.xml is rewritten by
 * LayoutXMLConverter, top-level .link.template files become .event.template, and .unit.template
 * files inside subfolders of Units become .comp.template. Each Units subfolder is renamed through
 * PreTransformer, and Units itself becomes Components. doConvert runs this inside a progress
 * dialog and logs failures to the handler instead of propagating them; openConvertionResults then
 * opens the files the handler recorded as converted. Resources are all gathered first and moved
 * afterwards, and a failure stops the remaining steps without undoing moves already made.
 */
package com.cyderex.ide.ui.projectconverters.style;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.SubProgressMonitorManager;
import com.cyderex.commons.mf.ui.dialogs.MFProgressMonitorDialog;
import com.cyderex.ide.model.transform.IProjectConverterHandler;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.PreTransformer;
import com.cyderex.ide.ui.projectconverters.AbstractProjectConverter;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.dom4j.DocumentException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;

public final class StyleProjectConverter extends AbstractProjectConverter {

  /*
   * Fields
   */
  private static final String LINK_TEMPLATE_EXT = ".link.template";

  private static final String EVENT_TEMPLATE_EXT = ".event.template";

  private static final String UNIT_TEMPLATE_EXT = ".unit.template";

  private static final String COMPONENT_TEMPLATE_EXT = ".comp.template";

  /*
   * Constructor
   */
  public StyleProjectConverter() {
    super("Style Project Converter");
  }

  /*
   * Protected methods
   */
  @Override
  protected boolean doConvert(
      @Nonnull IProject project,
      @Nonnull final IProjectConverterHandler converterHandler,
      Shell shell,
      boolean silent) throws InvocationTargetException, InterruptedException, IOException, DocumentException {
    // Errors from the conversion are caught inside the runnable and reported through logError, so
    // the dialog run returns normally and doConvert returns true even when conversion failed
    // partway.
    new MFProgressMonitorDialog(shell).run(false, false, new IRunnableWithProgress() {
      @Override
      public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
          try {
          conveterStyleProject(project, converterHandler, monitor);
        } catch (Throwable e) { converterHandler.logError(e.getLocalizedMessage(), e);
        } finally {
          /* Check if current operation has been canceled and stop */
          SubProgressMonitorManager.checkCancelledMonitor(monitor);
          monitor.done(); }
      }
    });
    return true;
  }

  @Override
  public void openConvertionResults(
      @Nonnull IProject selectedProject,
      @Nonnull IProjectConverterHandler converterHandler) throws PartInitException {
    /* Open layout resources */
    for (IResource res: converterHandler.getConvertedResources()) {
      if (res instanceof IFile) {
        // Only IFile entries are opened, such as Layout.xml reported through notifyConverted by
        // LayoutXMLConverter; folders are skipped.
        IDE.openEditor(Workbenches.getActivePage(), (IFile)res);
      }
    }
  }

  /*
   * Private static methods
   */
  private static void conveterStyleProject(
      @Nonnull IProject project,
      @Nullable IProjectConverterHandler converterHandler,
      IProgressMonitor monitor) {
    /* Scan file to be converted */
    Collection<IFile> layoutXMLFiles = Sets.newHashSet();
    IFile layoutXMLFile = project.getFile("Layout.xml");
    // Layout.xml at the project root is mandatory; without it the whole conversion fails with
    // IllegalStateException before any scanning.
    Preconditions.checkState(layoutXMLFile.isAccessible());
    layoutXMLFiles.add(layoutXMLFile);

    Collection<IFile> oldLinkTemplateFiles = Sets.newHashSet();
    // Stays null when the project has no Units folder, which skips both the unit-template scan and
    // the folder renaming step.
    IFolder unitsFolder = null;
    try {
      // Only direct members of the project are scanned, so link templates inside subfolders are
      // not collected.
      for (IResource child: project.members()) {
        if (child instanceof IFolder && child.getName().equals("Units")) {
          Preconditions.checkState(unitsFolder == null);
          unitsFolder = (IFolder) child;
        }
        if (child instanceof IFile && child.getName().endsWith(LINK_TEMPLATE_EXT)) {
          Preconditions.checkState(child.isAccessible());
          oldLinkTemplateFiles.add((IFile) child);
        }
      }
    } catch (Exception e) {
      throw Throwables.propagate(e);
    }

    Collection<IFile> oldUnitTemplateFiles = Sets.newHashSet();
    if (unitsFolder != null && unitsFolder.isAccessible() ) {
      try {
        for (IResource child: unitsFolder.members()) {
          if (child instanceof IFolder) {
            // Unit templates are looked for exactly two levels down, in Units/<folder>/; files
            // directly in Units or deeper are ignored.
            for (IResource unitChild: ((IFolder) child).members()) {
              if (unitChild instanceof IFile && unitChild.getName().endsWith(UNIT_TEMPLATE_EXT)) {
                Preconditions.checkState(unitChild.isAccessible());
                oldUnitTemplateFiles.add((IFile) unitChild);
              }
            }
          }
        }
      } catch (Exception e) {
        throw Throwables.propagate(e);
      }
    }

    // One work unit per collected file plus one for the whole Units step: Layout.xml, two link
    // templates and three unit templates with a Units folder give 1 + 2 + 3 + 1 = 7.
    SubMonitor sub = SubMonitor.convert(monitor,
        layoutXMLFiles.size() + oldLinkTemplateFiles.size() + oldUnitTemplateFiles.size() + (unitsFolder != null ? 1 : 0));
    sub.setTaskName(new StringBuilder("Convert project ").append(project.getName()).toString());
    try {
      /* Transform Layout.xml file */
      for (IFile file: layoutXMLFiles) {
        try {
          LayoutXMLConverter.convertFile(file, converterHandler);
        } catch (Exception e) {
          throw new RuntimeException(project + ": cannot convert file " + file, e);
        }
        sub.worked(1);
      }

      /* Transform .link.template files */
      for (IFile file: oldLinkTemplateFiles) {
        try {
          String name = file.getName();
          // For a.link.template, the part before the first .link.template is kept, giving
          // a.event.template in the same folder.
          String newName = new StringBuilder(name.substring(0, name.indexOf(LINK_TEMPLATE_EXT))).append(EVENT_TEMPLATE_EXT).toString();
          // With force set to true, the file is moved even if the workspace is out of sync with
          // the file system.
          file.move(file.getParent().getFullPath().append(newName), true, new NullProgressMonitor());
        } catch (Exception e) {
          throw new RuntimeException(project + ": cannot convert file " + file, e);
        }
        sub.worked(1);
      }

      /* Transform .unit.template files */
      for (IFile file: oldUnitTemplateFiles) {
        try {
          String name = file.getName();
          String newName = new StringBuilder(name.substring(0, name.indexOf(UNIT_TEMPLATE_EXT))).append(COMPONENT_TEMPLATE_EXT).toString();
          // Unit templates must be moved before their parent folders are renamed below, because
          // the collected IFile handles still point at the old folder paths.
          file.move(((IFolder) file.getParent()).getFile(newName).getFullPath(), true, new NullProgressMonitor());
        } catch (Exception e) {
          throw new RuntimeException(project + ": cannot convert file " + file, e);
        }
        sub.worked(1);
      }

      /* Transform Units folder */
      if (unitsFolder != null) {
        try {
          for (IResource res: unitsFolder.members()) {
            if (res instanceof IFolder) {
              final String folderName = res.getName();
              final String newFolderName = PreTransformer.getNewComponentQualifiedName(folderName);
              // Only subfolders whose mapped name differs are moved, each staying inside Units
              // under its new name.
              if (!folderName.equals(newFolderName)) {
                try {
                  ((IFolder) res).move(((IFolder) res.getParent()).getFolder(newFolderName).getFullPath(), true, new NullProgressMonitor());
                } catch (Throwable e) {
                  throw new RuntimeException(project + ": cannot rename folder " + unitsFolder, e);
                }
              }
            }
          }
        } catch (Exception ex) {
          Throwables.propagate(ex);
        }
        try {
          // Units is renamed last, after its children, because the renames above resolve their
          // target paths through Units; Components ends up beside the project's other top-level
          // members.
          unitsFolder.move(unitsFolder.getParent().getFullPath().append("Components"), true, new NullProgressMonitor());
        } catch (Exception e) {
          throw new RuntimeException(project + ": cannot rename folder " + unitsFolder, e);
        }
        sub.worked(1);
      }
    } finally {
      sub.done();
    }
  }

}
