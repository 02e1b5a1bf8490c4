/*
 * Static helpers that turn a CydeRex 4.x component directory into a Unit inside a workspace
 * project. The source directory is expected to hold base/descriptor.xml and an images folder.
 * getUnitDescriptor parses the descriptor, getUnitName reads its tag name, and
 * createUnitFolderHierarchy lays out Units/<name> with Images and Logic. importUnitConfiguration
 * then fills that layout: an XSL transform of the descriptor into Unit.xml, an optional Layout
 * folder, three logic templates from the plugin bundle, and icons copied or converted to PNG. The
 * hierarchy must exist first, since the import writes into Units/<name>, Logic and Images without
 * creating them.
 */
package com.cyderex.ide.units.ui.wizards;

import com.icl.saxon.TransformerFactoryImpl;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.DocumentSource;
import org.dom4j.io.SAXReader;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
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
import org.osgi.framework.Bundle;

/**
 * Helper for importing CydeRex 4.x components.
 *        In particular it provide options to:
 *        <ul>
 *          <li> Import/Convert icons
 *          <li> Configure a skeleton of resources for the new Unit (logic templates, etc) 
 *          <li> Importing/Converting CydeRex 4 descriptor into a Unit
 *        </ul>
 *         
 */
public class WR4ImportUnitHelper {

    /**
     * Private so the class is used only through its static methods.
     */
    private WR4ImportUnitHelper() {
        super();
    }

    /**
     * Gets the unit name from the given descriptor
     */
    public static final String getUnitName(final File sourceDir)
            throws DocumentException, IOException {
        // Parses the descriptor afresh on each call and returns the tag-name attribute of the root
        // unit-descriptor element, or an empty string when the attribute is absent.
        return getUnitDescriptor(sourceDir).valueOf(
                "unit-descriptor/@tag-name");
    }

    /**
     * Creates the unit folder structure on targetProject workspace folder
     */
    public static final void createUnitFolderHierarchy(final String unitName,
            final IProject targetProject) throws CoreException {
        // The shared Units folder is created only when missing. The unit folder and its Images and
        // Logic children are created unconditionally, so a second call for the same name fails
        // with a CoreException.
        IFolder unitsFolder = targetProject.getFolder("Units");
        if (!unitsFolder.exists()) {
            unitsFolder.create(true, true, null);
        }

        IFolder unitFolder = unitsFolder.getFolder(unitName);
        unitFolder.create(true, true, null);

        IFolder imgFolder = unitFolder.getFolder("Images");
        imgFolder.create(true, true, null);
        IFolder logicFolder = unitFolder.getFolder("Logic");
        logicFolder.create(true, true, null);
    }

    /**
     * Import CydeRex 4.x component descriptor from sourceDir directory
     * 
     * @param sourceDir
     */
    public static void importUnitConfiguration(final File sourceDir,
            final String unitName, final IProject targetProject)
            throws CoreException {
        InputStream inStream = null;
        try {
            IFolder unitFolder = targetProject.getFolder(new Path(
                    "Units/" + unitName));
            // The descriptor is parsed once and reused for the transform and for every later
            // attribute lookup.
            Document unitDescr = getUnitDescriptor(sourceDir);
            IFile unitFile = unitFolder.getFile("Unit.xml");
            Bundle bundle = Platform.getBundle("com.cyderex.ide.units");
            inStream = FileLocator.openStream(bundle, new Path(
                    "WR4Import/XSL/DescriptorToUnit.xsl"), false);

            // The Saxon factory is built directly, so the stylesheet always runs on Saxon. The
            // output is buffered in memory and then written as Unit.xml.
            TransformerFactoryImpl factory = new TransformerFactoryImpl();
            Transformer transformer = factory.newTransformer(new StreamSource(
                    inStream));
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            transformer.transform(new DocumentSource(unitDescr),
                    new StreamResult(outStream));
            unitFile.create(new ByteArrayInputStream(outStream.toByteArray()),
                    true, null);

            // Any type value containing the text content adds a Layout folder; other unit types
            // get none.
            if (unitDescr.valueOf("/unit-descriptor/@type").contains("content")) {
                IFolder layoutFolder = unitFolder.getFolder("Layout");
                layoutFolder.create(true, true, null);
            }

            IFolder logicFolder = unitFolder.getFolder("Logic");
            // Templates missing from the bundle are skipped without error by copyLogicTemplate.
            copyLogicTemplate("Input.template", logicFolder);
            copyLogicTemplate("Logic.template", logicFolder);
            copyLogicTemplate("Output.template", logicFolder);

            // The tree icon becomes Images/16.png and the diagram icon Images/32.png.
            importImage(sourceDir, unitDescr
                    .valueOf("unit-descriptor/@tree-icon-file"), unitFolder,
                    "16.png");

            importImage(sourceDir, unitDescr
                    .valueOf("unit-descriptor/@diagram-icon-file"), unitFolder,
                    "32.png");

            // Every sub-unit element at any depth below the root contributes its tree icon, saved
            // under its own tag name; a sub-unit tagged detail ends up as Images/detail.png.
            for (Iterator<?> i = unitDescr
                    .selectNodes("unit-descriptor//sub-unit").iterator(); i
                    .hasNext();) {
                Element subUnit = (Element) i.next();
                importImage(sourceDir, subUnit
                        .valueOf("@tree-icon-file"), unitFolder, subUnit
                        .valueOf("@tag-name")
                        + ".png");
            }
        } catch (DocumentException e) {
            // Each checked failure is wrapped in a CoreException carrying an ERROR status for the
            // com.cyderex.ide.units plugin, naming the source directory and keeping the cause.
            throw new CoreException(new Status(IStatus.ERROR,
                    "com.cyderex.ide.units",
                    IStatus.OK, "Could not import configuration for component: " + sourceDir,
                    e));
        } catch (FileNotFoundException e) {
            throw new CoreException(new Status(IStatus.ERROR,
                    "com.cyderex.ide.units",
                    IStatus.OK, "Could not import configuration for component: " + sourceDir,
                    e));
        } catch (IOException e) {
            throw new CoreException(new Status(IStatus.ERROR,
                    "com.cyderex.ide.units",
                    IStatus.OK, "Could not import configuration for component: " + sourceDir,
                    e));
        } catch (TransformerException e) {
            throw new CoreException(new Status(IStatus.ERROR,
                    "com.cyderex.ide.units",
                    IStatus.OK, "Could not import configuration for component: " + sourceDir,
                    e));
        } finally {
            // closeQuietly also accepts the null stream left when the failure happened before the
            // stylesheet was opened.
            IOUtils.closeQuietly(inStream);
        }
    }

    /**
     * Copies one file from WR4Import/Logic in the plugin bundle into the Logic folder under the
     * same name. An unreadable template is skipped, while a failure to create the workspace file
     * propagates as CoreException.
     */
    private static void copyLogicTemplate(final String name,
            final IFolder logicFolder) throws CoreException {
        InputStream inStream = null;
        try {
            Bundle bundle = Platform.getBundle("com.cyderex.ide.units");
            inStream = FileLocator.openStream(bundle, new Path(
                    "WR4Import/Logic/" + name), false);
            logicFolder.getFile(name).create(inStream, true, null);
        } catch (IOException e) {
            return;
        } finally {
            IOUtils.closeQuietly(inStream);
        }
    }

    /**
     * Import an wr4 icon and in case the icon is a gif it converts it into the
     * equivalent png and copy it into the unit folder.
     * 
     * @param sourceDir
     *            the sourceDir path
     * @param sourcePath
     *            the path of the wr4 icon, relative to the images folder
     * @param unitFolder
     *            the unit folder
     * @param targetName
     *            the file name of the icon inside the unit Images folder
     */
    private static void importImage(final File sourceDir,
            final String sourcePath, final IFolder unitFolder, final String targetName) {
        // The icon path is resolved under the images subfolder of the source directory; a
        // tree-icon-file of icons/tree.gif names sourceDir/images/icons/tree.gif.
        File icon = new File(sourceDir, "images" + IOUtils.DIR_SEPARATOR
                + sourcePath);
        // Missing icons, directories and names without an extension are ignored, so a descriptor
        // without icons still imports.
        if (!icon.exists() || !icon.isFile()) {
            return;
        }

        int dotIndex = icon.getName().lastIndexOf('.');
        if (dotIndex == -1) {
            return;
        }

        // The extension test ignores case. PNG files are copied as they are, GIF files are
        // re-encoded, and any other type is skipped.
        if (icon.getName().toLowerCase().endsWith(".png")) {
            copyImage(icon, unitFolder.getFile(new Path("Images/" + targetName)));
        } else if (icon.getName().toLowerCase().endsWith(".gif")) {
            convertGIFImage(icon, unitFolder.getFile(new Path("Images/"
                    + targetName)));
        }
    }

    /**
     * An existing target is left untouched, and any error while reading or creating is swallowed,
     * so a failed copy only means the icon is absent.
     */
    private static void copyImage(final File imageFile, final IFile file) {
        if (!file.exists()) {
            InputStream inStream = null;
            try {
                inStream = new FileInputStream(imageFile);
                file.create(inStream, true, null);
            } catch (Throwable e) {
                return;
            } finally {
                IOUtils.closeQuietly(inStream);
            }
        }
    }

    /**
     * Decodes the GIF with ImageIO and re-encodes it as PNG in memory before creating the
     * workspace file. As with copyImage, an existing target is kept and every error is swallowed.
     */
    private static void convertGIFImage(final File imageFile, final IFile file) {
        if (!file.exists()) {
            try {
                ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                BufferedImage image = ImageIO.read(imageFile);
                ImageIO.write(image, "png", outStream);
                file.create(new ByteArrayInputStream(outStream.toByteArray()),
                        true, null);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Reads sourceDir/base/descriptor.xml with UnitDescriptorEntityResolver set as the entity
     * resolver. The stream is closed once parsing ends, and the returned in-memory Document no
     * longer depends on it.
     */
    private static final Document getUnitDescriptor(final File sourceDir)
            throws FileNotFoundException, DocumentException {
        File descrFile = new File(sourceDir, "base" + IOUtils.DIR_SEPARATOR
                + "descriptor.xml");
        SAXReader xmlReader = new SAXReader();
        xmlReader.setEntityResolver(UnitDescriptorEntityResolver.INSTANCE);
        InputStream inStream = null;
        try {
            inStream = new FileInputStream(descrFile);
            return xmlReader.read(inStream);
        } finally {
            IOUtils.closeQuietly(inStream);
        }
    }

    /**
     * Defers the work to the UI thread through asyncExec, so callers on other threads may use it;
     * it returns before the editor opens.
     */
    public static void openFile(final IFile file, final Display display) {
        display.asyncExec(new Runnable() {
            @Override
            public void run() {
                IWorkbenchWindow window = PlatformUI.getWorkbench()
                        .getActiveWorkbenchWindow();
                IWorkbenchPage page = window.getActivePage();
                IWorkbenchPart focusPart = page.getActivePart();
                // If the focused part can take a selection, the file is selected and revealed
                // there before the editor opens.
                if (focusPart instanceof ISetSelectionTarget) {
                    ISelection selection = new StructuredSelection(file);
                    ((ISetSelectionTarget) focusPart).selectReveal(selection);
                }
                // Opens the file and activates its editor; a PartInitException is ignored.
                try {
                    IDE.openEditor(page, file, true);
                } catch (PartInitException e) {
                }
            }
        });
    }
}
