/*
 * First page, where the user picks a zip archive and a target project that has the units nature.
 * Every edit of the path re-validates the archive. A valid archive is extracted into a fresh
 * temporary folder, whose Unit.properties supplies the name, author and version. These values, the
 * path, the folder and the selected project all go into the wizard context map that the summary
 * page and the wizard's finish read. Completion needs both an archive containing Units/Unit.xml
 * and a selected project, and the dialog settings restore the last archive path when the page is
 * built.
 */
package com.cyderex.ide.units.ui.wizards;

import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.resources.WorkspacePredicates;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.startup.commons.resources.JarHelper;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * The first Wizard's Page. This page essentially offers the user to choose the
 * archive file of the unit to import, and the target project where to save the
 * unit.
 *
 */
public class WR5ImportUnitWizardPage extends WizardPage {

  private IStructuredSelection initialSelection;
  private FileFieldEditor fileEditor;
  /**
   * Folder of the most recent extraction, replaced each time the archive is read again.
   */
  private File tempDir;
  private File unitProperties;
  private TableViewer projectsViewer;
  private Map<String, Object> wizardContext;
  private static final String SOURCE_DIR_ID = "SOURCE_DIR";

  public WR5ImportUnitWizardPage(String pageName, IStructuredSelection selection,
      Map<String, Object> wizardContext) {
    super(pageName);
    initialSelection = selection;
    this.wizardContext = wizardContext;
    setTitle("Import CydeRex Component");
    setDescription("Import the structure of an existing CydeRex component");
    setPageComplete(false);
    setErrorMessage(null);
  }

  public void createControl(Composite parent) {
    initializeDialogUnits(parent);
    Composite topLevel = new Composite(parent, SWT.NONE);
    topLevel.setLayout(new GridLayout());
    topLevel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL
        | GridData.VERTICAL_ALIGN_FILL));
    topLevel.setFont(parent.getFont());
    Composite dirSelectionArea = new Composite(topLevel, SWT.NONE);
    GridData dirSelectionData = new GridData(GridData.FILL_HORIZONTAL);
    dirSelectionArea.setLayoutData(dirSelectionData);
    GridLayout dirSelectionLayout = new GridLayout();
    dirSelectionLayout.numColumns = 3;
    dirSelectionLayout.makeColumnsEqualWidth = false;
    dirSelectionLayout.marginWidth = 0;
    dirSelectionLayout.marginHeight = 0;
    dirSelectionArea.setLayout(dirSelectionLayout);
    fileEditor = new FileFieldEditor("directorySelect", "Select the zip file: ",
        dirSelectionArea);
    fileEditor.setFileExtensions(new String[] {"*.zip"});
    // Runs on every change of the path text. The archive is checked before the project, so a bad
    // archive's error wins. The error is cleared only when both checks pass.
    fileEditor.getTextControl(dirSelectionArea).addModifyListener(
        new ModifyListener() {
          public void modifyText(ModifyEvent e) {
            setPageComplete(validateSourceDirectory());
            if (isPageComplete()) {
              setPageComplete(validateTargetProject());
            }
            if (isPageComplete()) {
              setErrorMessage(null);
            }
          }
        });
    Label projectLabel = new Label(topLevel, SWT.LEFT);
    projectLabel.setFont(topLevel.getFont());
    projectLabel.setText("Target Project:");
    Table table = new Table(topLevel, SWT.SINGLE | SWT.H_SCROLL
        | SWT.V_SCROLL | SWT.BORDER);
    projectsViewer = new TableViewer(table);
    GridData data = new GridData(GridData.FILL_BOTH);
    data.heightHint = 300;
    table.setLayoutData(data);
    projectsViewer.setLabelProvider(new WorkbenchLabelProvider());
    // The input is ignored; every refresh lists all workspace projects that carry the units
    // nature.
    IStructuredContentProvider contentProvider = new IStructuredContentProvider() {

      public void dispose() {
      }

      public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
      }

      public Object[] getElements(Object inputElement) {
        return Lists.newArrayList(Workspaces.getProjects(WorkspacePredicates.hasNature("com.cyderex.ide.units.wrunitsnature"))).toArray();
      }
    };
    projectsViewer.setContentProvider(contentProvider);
    // Any non-null input makes the viewer ask the provider for its elements.
    projectsViewer.setInput(new Object());
    // When the wizard is opened on exactly one resource, that resource's project is preselected
    // and stored in the context.
    if (initialSelection.size() == 1
        && initialSelection.getFirstElement() instanceof IResource) {
      IResource resource = (IResource) initialSelection.getFirstElement();
      IProject project = resource.getProject();
      if (project != null) {
        projectsViewer.setSelection(new StructuredSelection(project), true);
        wizardContext.put("project", project);
      }
    }
    // Checks in the reverse order of the path listener, so here a missing project's error wins.
    // The context always receives the current selection, which is null when nothing is selected.
    projectsViewer.addSelectionChangedListener(new ISelectionChangedListener() {
      public void selectionChanged(SelectionChangedEvent event) {
        setPageComplete(validateTargetProject());
        if (isPageComplete()) {
          setPageComplete(validateSourceDirectory());
        }
        if (isPageComplete()) {
          setErrorMessage(null);
        }
        wizardContext.put("project", getTargetProject());
      }
    });
    // Restores the last path the wizard saved on finish and validates it at once. Exceptions from
    // the extraction are ignored here, and the message is cleared below in any case, so the page
    // never opens showing an error.
    IDialogSettings settings = getDialogSettings();
    if (settings != null) {
      try {
        fileEditor.setStringValue(settings.get(SOURCE_DIR_ID));
        updateSummary();
        setPageComplete(validateSourceDirectory()
            && validateTargetProject());
      } catch (IOException e) {
      }
    }
    setErrorMessage(null);
    setMessage(null);
    setControl(topLevel);
    PlatformUI
        .getWorkbench()
        .getHelpSystem()
        .setHelp(topLevel,
            "com.cyderex.ide.units." + getClass().getSimpleName());
  }

  /**
   * Returns the verdict and also sets the error message for the first failing check, storing the
   * path under "location" either way. The archive qualifies when any entry is named Units/Unit.xml
   * with either separator. On success, it extracts the archive through updateSummary, so an
   * IOException there, such as an incomplete Unit.properties, also produces the "could not be
   * read" message.
   */
  private boolean validateSourceDirectory() {
    String fileName = fileEditor.getStringValue();
    wizardContext.put("location", fileName);
    if (fileName == null) {
      setErrorMessage("The source file is not specified");
      return false;
    }
    File zipFile = new File(fileName);
    if (!zipFile.exists() || !zipFile.isFile()) {
      setErrorMessage("The source file does not exist");
      return false;
    }
    try {
      ZipFile zf = new ZipFile(fileName);
      try {
        ZipEntry unitFile = null;
        for (Enumeration<? extends ZipEntry> entries = zf.entries(); entries.hasMoreElements();) {
          ZipEntry entry = entries.nextElement();
          String zipEntryName = entry.toString();
          if (zipEntryName.equals("Units\\Unit.xml")
              || zipEntryName.equals("Units/Unit.xml")) {
            unitFile = entry;
          }
        }
        if (unitFile == null) {
          setErrorMessage("The source file does not contain a CydeRex component");
          return false;
        }
        updateSummary();
      } finally {
        // Closes the archive whether the entry was found or the extraction failed.
        zf.close();
      }
    } catch (IOException e) {
      setErrorMessage("The source file could not be read");
      return false;
    }
    return true;
  }

  /**
   * Extracts the whole archive into a new temp folder and reads Unit.properties from its root. The
   * first three non-blank lines are taken in fixed order as name, author and version, each being
   * the text after the last '='. For example, name=Motor, author=dev, version=1.2.0 give Motor,
   * dev and 1.2.0. Keys are not checked, and a line without '=' gives an empty value. When the
   * file is absent, the context keeps its earlier values.
   */
  private void updateSummary() throws IOException {
    String zipName = fileEditor.getStringValue();
    wizardContext.put("location", zipName);
    File zip = new File(zipName);
    tempDir = createTempDirectory();
    wizardContext.put("tempDir", tempDir);
    try {
      JarHelper.unjarDir(zip, tempDir);
    } finally {
      // Registers the folder for deletion at JVM exit even when the extraction throws.
      FileUtils.forceDeleteOnExit(tempDir);
    }
    unitProperties = new File(tempDir, "Unit.properties");
    if (unitProperties.exists()) {
      String props = FileUtils.readFileToString(unitProperties);
      // split treats \r and \n each as separators and drops empty pieces, so both line-ending
      // styles and blank lines are handled.
      String[] properties = StringUtils.split(props, "\r\n");
      if (properties == null || properties.length < 3) {
        throw new IOException("Unit.properties is incomplete");
      }
      String unitName = StringUtils.substringAfterLast(properties[0], "=");
      String author = StringUtils.substringAfterLast(properties[1], "=");
      String version = StringUtils.substringAfterLast(properties[2], "=");
      wizardContext.put("version", version);
      wizardContext.put("author", author);
      wizardContext.put("unitName", unitName);
    }
  }

  /**
   * Turns a unique temp file name into a folder by creating the file, deleting it and making a
   * directory under the same name. Any failed step throws an IOException without a message, which
   * validateSourceDirectory reports as an unreadable source file.
   */
  private File createTempDirectory() throws IOException {
    final File tempFile = File.createTempFile("wrtmp", null);
    if (!tempFile.getName().startsWith("wrtmp")) {
      throw new IOException();
    }
    if (!tempFile.delete()) {
      throw new IOException();
    }
    if (!tempFile.mkdir()) {
      throw new IOException();
    }
    FileUtils.forceDeleteOnExit(tempFile);
    return tempFile;
  }

  /**
   * Sets the error message when no project is selected.
   */
  private boolean validateTargetProject() {
    if (getTargetProject() == null) {
      setErrorMessage("The target project is not selected");
      return false;
    }
    return true;
  }

  /**
   * Returns null when the table has no selection. The table is single-selection, so there is at
   * most one project.
   */
  private IProject getTargetProject() {
    return (IProject) ((IStructuredSelection) projectsViewer.getSelection())
        .getFirstElement();
  }
  
  
}
