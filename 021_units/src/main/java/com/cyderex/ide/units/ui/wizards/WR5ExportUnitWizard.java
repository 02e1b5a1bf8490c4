/*
 * Exports one unit as a zip archive, reading its inputs from a context map shared with the wizard
 * pages: "unit", extra "files" with their archive "paths", the target "location" and the archive
 * "name". performFinish walks the unit's folder and gives each file an entry under Units/. It
 * writes a copy of the descriptor with its root renamed into a temporary directory, adds a
 * Unit.properties holding name, author and version, and hands two lists to createZip. Those lists
 * must stay index-aligned, because entry i of paths names file i. The temporary directory is
 * deleted once finishing ends.
 */
package com.cyderex.ide.units.ui.wizards;

import com.cyderex.ide.units.ComponentsImages;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.ITopPluginType;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbench;

public final class WR5ExportUnitWizard extends Wizard implements IExportWizard {

    /**
     * Dialog settings key under which performFinish stores the chosen export location.
     */
    private static final String SOURCE_DIR = "SOURCE_DIR";

    /**
     * Created in init and passed by reference to both pages, so values the pages put here are what
     * performFinish reads.
     */
    private Map<String, Object> wizardContext;

    /**
     * Built in init and added in addPages, so init must run before addPages.
     */
    private WR5ExportUnitWizardPage unitSelPage;

    private WR5ExportResourcesWizardPage javaSelPage;

    /* (non-Javadoc)
     * @see org.eclipse.jface.wizard.Wizard#performFinish()
     */
    public boolean performFinish() {
        // Copies into fresh lists so the additions below do not touch the lists held in the
        // context; a missing entry gives an empty list.
        List<File> files = new ArrayList<File>();
        if (wizardContext.get("files") != null) {
            files.addAll((List<File>) wizardContext.get("files"));
        }
        // paths.get(i) is the archive entry name for files.get(i); the code below always adds to
        // both lists together.
        List<String> paths = new ArrayList<String>();
        if (wizardContext.get("paths") != null) {
            paths.addAll((List<String>) wizardContext.get("paths"));
        }
        String location = (String) wizardContext.get("location");
        IDialogSettings settings = getDialogSettings();
        if (settings != null) {
            // Stores the raw location so later runs of the wizard can read it back from the same
            // settings section.
            settings.put(SOURCE_DIR, (String) wizardContext.get("location"));
        }
        String name = (String) wizardContext.get("name");
        // For example, "myunit" becomes "myunit.zip", while "a.zip" is left unchanged.
        if (!name.endsWith(".zip")) {
            name += ".zip";
        }
        File zipFile = new File(location, name);
        boolean finish = true;
        // The user is asked only when the target already exists; answering no makes performFinish
        // return false, which keeps the wizard open.
        if (zipFile.exists()) {
            finish = MessageDialog
                    .openQuestion(getShell(),
                            "Overwrite File",
                            "A file with the name " + name + " already exists in the selected location. Do you want to overwrite it?");
        }
        if (finish) {
            ITopPluginType unitType = (ITopPluginType) wizardContext
                    .get("unit");
            File unitFolder = unitType.getFolder().getLocation().toFile();
            Set<File> unitFiles = new HashSet<File>();
            // Index of the descriptor in files and paths; it stays -1 when the unit folder holds
            // no definition file at its top level.
            int descriptorIndex = -1;
            // getFiles fills unitFiles and returns a copy in the set's iteration order, and the
            // loop below walks the same unchanged set in that order. So at each step paths.size()
            // equals the index of f in files, provided the context's files and paths lists had
            // equal lengths.
            files.addAll(getFiles(unitFolder, unitFiles));
            for (File f : unitFiles) {
                // The entry name is the text after the last "<unit name><separator>" in the path,
                // prefixed with "Units". For example, unit MyUnit with file ".../MyUnit/res/a.txt"
                // gives "Units/res/a.txt", as createZip writes '/' separators. If the name is not
                // found in the path, only the prefix and separator remain.
                String path = "Units/"
                        + StringUtils.substringAfterLast(f.getPath(), unitType
                                .getName() + File.separator);
                // The descriptor goes under its 5.x name, Units/Unit.xml, which the 5.x import looks for.
                if (f.getParentFile().equals(unitFolder) && f.getName().equals(unitType.getDefinitionFileName())) {
                    path = "Units/Unit.xml";
                    // Taken before the add below, paths.size() is this file's index in files,
                    // because of the alignment described above.
                    descriptorIndex = paths.size();
                }
                paths.add(path);
            }
            File unitProperties = null;
            File tempDir = null;
            try {
                // The rewritten descriptor and Unit.properties are written here rather than into
                // the unit folder, which stays unchanged.
                tempDir = createTempDirectory();
                // The descriptor as a 5.x Unit.xml: its root <Unit>, which the 5.x converter turns back
                // into <Component>; the names inside, today's already, pass that converter unchanged.
                if (descriptorIndex >= 0) {
                    // A parse failure raises DocumentException, which the catch below turns into
                    // an error dialog.
                    Document descriptor = new SAXReader().read(files.get(descriptorIndex));
                    // Only the root element's name changes; its attributes and children are
                    // written back as they are.
                    descriptor.getRootElement().setName("Unit");
                    File unitXml = new File(tempDir, "Unit.xml");
                    try (FileOutputStream descriptorOut = new FileOutputStream(unitXml)) {
                        new XMLWriter(descriptorOut).write(descriptor);
                    }
                    // Swaps the original descriptor for the rewritten copy, so the archive gets
                    // the copy while the entry name stays Units/Unit.xml.
                    files.set(descriptorIndex, unitXml);
                }
                unitProperties = new File(tempDir, "Unit.properties");
                // FileWriter encodes with the platform default charset.
                BufferedWriter out = new BufferedWriter(new FileWriter(
                        unitProperties));
                try {
                    out.write("name=" + unitType.getName() + "\n");
                    out.write("author=" + unitType.getAuthor() + "\n");
                    out.write("version=" + unitType.getVersion() + "\n");
                    // Closing explicitly lets a flush failure surface as an IOException;
                    // closeQuietly in finally only matters when a write threw first.
                    out.close();
                } finally {
                    IOUtils.closeQuietly(out);
                }
                files.add(unitProperties);
                // The entry name has no folder part, so Unit.properties sits at the archive root.
                paths.add(unitProperties.getName());
                // createZip reports a failure to create or write the archive as
                // UncheckedIOException, which the catch below also handles.
                createZip(files, paths, new File(location, name));
            } catch (IOException | DocumentException | UncheckedIOException e) {
                // After the error dialog, returning false keeps the wizard open.
                MessageDialog.openError(getShell(), "Export Failed",
                        "The component could not be exported: " + e.getMessage());
                return false;
            } finally {
                // The directory was also registered for removal on JVM exit in
                // createTempDirectory.
                if (tempDir != null) {
                    FileUtils.deleteQuietly(tempDir);
                }
            }
            // Returning true lets the wizard close.
            return true;
        }
        return false;
    }

    /**
     * Writes one entry per index i, holding the bytes of files.get(i) under paths.get(i), with
     * platform separators turned into '/'. One 8192-byte buffer is reused for every copy. An
     * IOException from the outer block is rethrown as UncheckedIOException.
     */
    private void createZip(List<File> files, List<String> paths, File zipFile) {
        byte[] buf = new byte[8192];

        ZipOutputStream out = null;
        try {
            out = new ZipOutputStream(new FileOutputStream(zipFile));
            for (int i = 0; i < files.size(); i++) {
                FileInputStream in = null;
                try {
                    in = new FileInputStream(files.get(i));

                    // Add ZIP entry to output stream.
                    out.putNextEntry(new ZipEntry(paths.get(i).replace(File.separatorChar, '/')));

                    // Transfer bytes from the file to the ZIP file
                    int len;
                    // read returns -1 at end of stream, so the loop ends there.
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }

                    // Complete the entry
                    out.closeEntry();
                } catch (IOException e) {
                    // TODO exception handling
                } finally {
                    // Each input stream is closed after its entry, whether or not the copy
                    // succeeded.
                    IOUtils.closeQuietly(in);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            // Closing the ZipOutputStream writes the archive's central directory, so the zip is
            // complete only after this point.
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * Recursively adds every regular file under element to files and returns a new list of the
     * set's contents. The filter leaves out directories named CVS or .svn. A non-File element, or
     * a directory that cannot be listed, adds nothing.
     */
    private List<File> getFiles(Object element, Set<File> files) {
        if (element != null && element instanceof File) {
            File[] listed = ((File) element).listFiles((java.io.FileFilter) FileFilterUtils.makeCVSAware(FileFilterUtils.makeSVNAware(null)));
            List<File> children = listed != null ? Arrays.asList(listed) : null;
            if (children != null) {
                for (File child : children) {
                    // Any other child, whether a directory or a file already in the set, goes to
                    // the recursive call. For a file, listFiles returns null there, so nothing is
                    // added.
                    if (child.isFile() && !files.contains(child)) {
                        files.add(child);
                    } else {
                        getFiles(child, files);
                    }
                }
            }
            return new ArrayList<File>(files);
        }
        return new ArrayList<File>(files);
    }

    /**
     * Makes a fresh directory by creating a uniquely named temp file, deleting it and making a
     * directory at the same path. Each failed step throws an IOException that has no message.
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
        // Registers the directory for deletion on JVM exit, as a backup to the delete in
        // performFinish.
        FileUtils.forceDeleteOnExit(tempFile);
        return tempFile;
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.ui.IWizard#addPages()
     */
    @Override
    public void addPages() {
        super.addPages();

        // Both pages are built in init, so they are non-null here only if init ran first.
        super.addPage(unitSelPage);
        super.addPage(javaSelPage);
    }

    public void init(IWorkbench workbench, IStructuredSelection selection) {

        // The settings section is keyed by this class's simple name, so the location stored in
        // performFinish is available the next time the wizard opens.
        IDialogSettings pluginSettings = UnitsPlugin.getDefault()
                .retrieveDialogSettings(getClass().getSimpleName());
        setDialogSettings(pluginSettings);

        // A new map for each run of the wizard, handed to both pages below.
        wizardContext = new HashMap<String, Object>();
        setNeedsProgressMonitor(true);
        setWindowTitle("Export Component");
        setDefaultPageImageDescriptor(ComponentsImages.ADD_UNITS_PROJECT_WIZBAN
                .getDescriptor());
        unitSelPage = new WR5ExportUnitWizardPage("UnitSelectionPage",
                selection, wizardContext);
        unitSelPage.setTitle("Select Component");
        unitSelPage
                .setDescription("Select the custom component you want to export.");
        javaSelPage = new WR5ExportResourcesWizardPage("JavaFileSelectionPage",
                wizardContext);
        javaSelPage.setTitle("Select Resources");
        javaSelPage
                .setDescription("Select the files you want to export with the component.");

    }

}
