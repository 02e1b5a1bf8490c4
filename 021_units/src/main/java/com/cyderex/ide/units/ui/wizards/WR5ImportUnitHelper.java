/*
 * Static helpers that copy an extracted unit folder from disk into a workspace project and then
 * show a file. importUnitFiles creates Units/<unitName> and puts Unit.xml there, skips
 * Unit.properties, and places other top-level files and directories at the project root. A
 * top-level directory named Units is merged into the unit folder. importDirectory and importFile
 * copy recursively and overwrite existing files, and openFile selects and opens a file on the UI
 * thread.
 */
package com.cyderex.ide.units.ui.wizards;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.ISetSelectionTarget;

public class WR5ImportUnitHelper {

    /**
     * Holds only static methods, so there are no instances.
     */
    private WR5ImportUnitHelper() {
    }

    public static final void importUnitFiles(File sourceDir, String unitName,
            IProject targetProject) throws CoreException {
        IFolder unitsFolder = targetProject.getFolder("Units");
        if (!unitsFolder.exists()) {
            unitsFolder.create(true, true, null);
        }
        IFolder unitFolder = unitsFolder.getFolder(unitName);
        // A creation failure, for example when the folder already exists, is ignored so that
        // importing again merges into the existing folder.
        try {
            unitFolder.create(true, true, null);
        } catch (CoreException e) {
        }
        // Regular files directly inside sourceDir only; subdirectories are handled by the loop
        // below.
        for (File file : toFileArray(sourceDir
                .listFiles((java.io.FileFilter) FileFilterUtils
                        .makeCVSAware(FileFilterUtils
                                .makeSVNAware(FileFilterUtils
                                        .fileFileFilter()))))) {
            // For example, Unit.xml goes to Units/<unitName>/Unit.xml, readme.txt goes to the
            // project root, and Unit.properties is not copied.
            if (file.getName().equals("Unit.xml")) {
                importFile(file, unitFolder.getFile(file.getName()));
            } else if (!file.getName().equals("Unit.properties")) {
                importFile(file, targetProject.getFile(file.getName()));
            }
        }
        for (File dir : toFileArray(sourceDir
                .listFiles((java.io.FileFilter) FileFilterUtils
                        .makeCVSAware(FileFilterUtils
                                .makeSVNAware(FileFilterUtils
                                        .directoryFileFilter()))))) {
            // For example, source Units/res/a.txt lands in Units/<unitName>/res/a.txt, while
            // source lib/x.jar lands in lib/x.jar.
            if (dir.getName().equals("Units")) {
                importDirectory(dir, unitFolder);
            } else {
                importDirectory(dir, targetProject.getFolder(dir.getName()));
            }

        }
    }

    /**
     * Copies a directory tree, subdirectories before files, skipping subdirectories named CVS or
     * .svn.
     */
    private static final void importDirectory(File sourceDir,
            IFolder targetFolder) {
        try {
            // A failure here, such as the folder already existing, is ignored so that files merge
            // into what is already there.
            targetFolder.create(true, true, null);
        } catch (CoreException e) {
        }
        for (File dir : toFileArray(sourceDir
                .listFiles((java.io.FileFilter) FileFilterUtils
                        .makeCVSAware(FileFilterUtils
                                .makeSVNAware(FileFilterUtils
                                        .directoryFileFilter()))))) {
            importDirectory(dir, targetFolder.getFolder(dir.getName()));
        }
        for (File file : toFileArray(sourceDir.listFiles((java.io.FileFilter) FileFilterUtils
                .fileFileFilter()))) {
            importFile(file, targetFolder.getFile(file.getName()));
        }
    }

    /**
     * Copies one file into the workspace, creating or overwriting the target. IO and resource
     * failures are rethrown as RuntimeException, which ends the import, and the stream is always
     * closed.
     */
    private static final void importFile(File sourceFile, IFile targetFile) {
        InputStream inStream = null;
        try {
            inStream = FileUtils.openInputStream(sourceFile);
            try {
                // An existing target gets its content replaced, so imported content always replaces
                // it. Resource failures abort the import.
                if (!targetFile.exists()) {
                    targetFile.create(inStream, true, null);
                } else {
                    targetFile.setContents(inStream, true, false, null);
                }
            } catch (CoreException e) {
                throw new RuntimeException(e);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            IOUtils.closeQuietly(inStream);
        }
    }

    /**
     * listFiles returns null for a non-directory or on an I/O error; mapping that to an empty
     * array lets callers loop zero times.
     */
    private static final File[] toFileArray(File[] files) {
        if (files == null) {
            return FileUtils.EMPTY_FILE_ARRAY;
        }
        return files;
    }

    /**
     * If the active part can take a selection, the file is revealed in it; the file is then opened
     * in an editor. A failure to open the editor is ignored.
     */
    public static void openFile(final IFile file, Display display) {
        // Do the work within an async since this might be run within a
        // different thread than the UI thread.
        display.asyncExec(new Runnable() {
            public void run() {
                IWorkbenchWindow window = PlatformUI.getWorkbench()
                        .getActiveWorkbenchWindow();
                IWorkbenchPage page = window.getActivePage();
                if (page != null) {
                    IWorkbenchPart focusPart = page
                            .getActivePart();
                    // Select the file in the view containing the activity.
                    if (focusPart instanceof ISetSelectionTarget) {
                        ISelection selection = new StructuredSelection(file);
                        ((ISetSelectionTarget) focusPart)
                                .selectReveal(selection);
                    }

                    // Open an editor on the activity.
                    try {
                        // Passing true activates the editor, so it takes focus.
                        IDE.openEditor(page, file, true);
                    } catch (PartInitException e) {
                    }
                }
            }
        });
    }

}
