/*
 * Imports a legacy style directory into an Eclipse project. importStyle reads _style.xml, turns
 * each page and frame layout into a template with a bundled XSL stylesheet, copies and converts
 * unit templates, copies static html resources and finally writes Layout.xml. Unit cores, group
 * cores and shared files are imported through separate public methods; they rewrite XSL text with
 * the regex-driven convertTemplate and link to a generated _sharedXSLs.xsl at the project root.
 * All conversions read the lookup maps built by the constructor, and per-file failures collect in
 * notImported, which callers read through getNotImportedFiles.
 */
package com.cyderex.ide.styles.ui.wizards;

import com.icl.saxon.TransformerFactoryImpl;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.ITopPluginType;
import com.cyderex.ide.units.core.IUnitProject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.Transformer;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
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
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.osgi.framework.Bundle;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * The node map and unitNames are per instance, but the attribute, quoted-string and namespace maps
 * are static, so every instance reads and refills the same three maps.
 */
public class WR4ImportStyleHelper {

    /**
     * Matches a layout- or webml-prefixed name. The possessive quantifier takes the whole name, so
     * "layout:fieldset" is one token and is not turned into "layout:Field" plus "set".
     */
    private static final Pattern NODE_PATTERN = Pattern
            .compile("(layout|webml):[\\w\\-_]++");

    /**
     * The greedy .* cannot cross a line terminator, so a match runs from the tag start to the last
     * "/>" on that line; two parameter tags on one line become a single match.
     */
    private static final Pattern LAYOUT_PARAMETER_PATTERN = Pattern
            .compile("<layout:core\\-parameter.*/>");

    private static final Pattern CORE_CONDITION_PATTERN = Pattern
            .compile("(\\[[\\s\\t]*@unit\\-core[\\s\\t]*\\='[^\\]]++\\])");

    /**
     * Captures only the attribute name after "@". The lookarounds keep "@" and the following
     * whitespace, "=", ",", ")" or double quote out of the match, so a replacement changes only
     * the name.
     */
    private static final Pattern ATTRIBUTE_PATTERN = Pattern
            .compile("(?<=@)[\\w]++(?=[\\s\\t\\=,\\)\"]++)");

    /**
     * Captures a word that sits directly between two single quotes, leaving the quotes in place.
     */
    private static final Pattern QUOTED_STRING_PATTERN = Pattern
            .compile("(?<=')[\\w]++(?=')");

    /**
     * Matches a whole namespace declaration including its double-quoted URI, so a conversion key
     * must equal the full declaration text.
     */
    private static final Pattern XMLNS_PATTERN = Pattern
            .compile("xmlns:[\\w]++\\=\"[^\"]++\"");

    /**
     * Same line-bound greedy matching as the parameter pattern: from "<xsl:include" to the last
     * "/>" on that line.
     */
    private static final Pattern INCLUDE_XSL_PATTERN = Pattern
            .compile("<xsl:include.*/>");

    /**
     * Maps an exact lower-case element name to its new name. convertTokens uses it to rewrite
     * whole tokens found by NODE_PATTERN.
     */
    private Map<String, String> nodeConversionMap;

    /**
     * Keys are upper-cased unit type names and values are the names as declared, so a directory
     * name in any case can be mapped back to the declared spelling.
     */
    private Map<String, String> unitNames;

    // Attributes
    public static Map<String, String> attrConversionMap = new HashMap<String, String>();

    // Quoted String
    public static Map<String, String> quotedStringConversionMap = new HashMap<String, String>();

    // XML namespaces
    public static Map<String, String> xmlNSConversionMap = new HashMap<String, String>();

    /**
     * Builds the lookup maps. The unit entries are put after the fixed ones, so a unit type whose
     * lower-cased name equals a fixed key replaces that fixed entry.
     */
    public WR4ImportStyleHelper() {
        unitNames = new HashMap<String, String>();
        nodeConversionMap = new HashMap<String, String>();
        // Layout
        nodeConversionMap.put("layout:field", "layout:Field");
        nodeConversionMap
                .put("layout:selectionfield", "layout:SelectionField");
        nodeConversionMap.put("layout:multiselectionfield",
                "layout:MultiSelectionField");
        nodeConversionMap.put("layout:attribute", "layout:Attribute");
        nodeConversionMap.put("layout:link", "layout:Link");
        nodeConversionMap.put("layout:core-parameter",
                "layout:LayoutParameter");
        // These four targets drop the layout prefix, unlike the other layout entries.
        nodeConversionMap.put("layout:hierarchicalindexlevel",
                "HierarchicalIndexLevel");
        nodeConversionMap.put("layout:slot", "Slot");
        nodeConversionMap.put("layout:property", "Property");
        nodeConversionMap.put("layout:page", "Page");
        nodeConversionMap.put("layout:subpage", "layout:SubPage");
        // Webml
        nodeConversionMap.put("webml:link", "cyderex:Link");
        nodeConversionMap.put("webml:page", "cyderex:Page");
        // Components
        List<IUnitProject> unitProjects = UnitsPlugin.getUnitModel(
                ComponentsProjectType.WEB_OLD).getUnitProjects(null);
        // For a unit type named "DataUnit" this adds "DATAUNIT" -> "DataUnit" to unitNames and
        // "layout:dataunit" -> "layout:Unit" to the node map.
        for (IUnitProject unitProject : unitProjects) {
            List<ITopPluginType<?, ?, ?>> topPlugins = unitProject
                    .getTopPluginTypes();
            for (ITopPluginType<?, ?, ?> topPluginType : topPlugins) {
                String name = topPluginType.getName();
                unitNames.put(name.toUpperCase(), name);
                nodeConversionMap.put("layout:" + name.toLowerCase(),
                        "layout:Unit");
            }
        }

        // The static maps are filled again on every construction; the same keys are put each time,
        // so their contents do not grow.
        attrConversionMap.put("datatype", "type");
        // Old fashion content type
        attrConversionMap.put("contenttype", "contentType");
        // Attribute ID
        attrConversionMap.put("attrID", "attribute");
        // Field ID
        attrConversionMap.put("fieldID", "field");
        // Link ID
        attrConversionMap.put("linkID", "link");
        // Level ID
        attrConversionMap.put("levelID", "id");
        // Page ID
        attrConversionMap.put("pageID", "id");

        // Type
        quotedStringConversionMap.put("number", "decimal");
        quotedStringConversionMap.put("yes", "true");
        quotedStringConversionMap.put("no", "false");

        // Namespaces
        // Old Link module
        xmlNSConversionMap.put(
                "xmlns:layout=\"http://www.webml.org/layout\"",
                "xmlns:layout=\"http://www.cyderex.com/2006/WebML/Layout\"");
        // Old taglib
        xmlNSConversionMap
                .put("xmlns:webml=\"http://www.webml.org/taglib-3.0\"",
                        "xmlns:cyderex=\"http://www.cyderex.com/2006/TagLib/JSP20\"");
        xmlNSConversionMap
                .put("xmlns:c=\"http://java.sun.com/jstl/core\"",
                        "xmlns:c=\"http://java.sun.com/jsp/jstl/core\"");
        xmlNSConversionMap
                .put("xmlns:fmt=\"http://java.sun.com/jstl/fmt\"",
                        "xmlns:fmt=\"http://java.sun.com/jsp/jstl/fmt\"");
    }

    /**
     * Runs the import in a fixed order: page layouts, frame layouts, units, html resources, then
     * Layout.xml. Failures inside single page, frame or unit files are recorded in notImported
     * rather than thrown; only a missing or unparsable _style.xml stops the import.
     */
    public void importStyle(File sourceDir, IProject targetProject,
            IProgressMonitor monitor) throws CoreException {
        InputStream inStream = null;
        try {
            Document doc = getStyleConfiguration(sourceDir);
            Element stylesheet = doc.getRootElement();
            // The XPath is relative to the root element, so it selects page-layout children of
            // page-layouts directly under the root.
            List pages = stylesheet.selectNodes("page-layouts/page-layout");
            // import Page Layouts
            if (pages != null && !pages.isEmpty()) {
                // A new task is started for each section, sized to that section's element count.
                monitor.beginTask("Importing page layouts", pages.size());
                Iterator i = pages.iterator();
                while (i.hasNext()) {
                    Element page = (Element) i.next();
                    importPageLayout(page, sourceDir, targetProject);
                    monitor.worked(1);
                }
            }

            // import Frame Layouts
            List frames = stylesheet.selectNodes("unit-frames/unit-frame");
            if (frames != null && !frames.isEmpty()) {
                monitor.beginTask("Importing frame layouts", frames.size());
                Iterator i = frames.iterator();
                while (i.hasNext()) {
                    Element frame = (Element) i.next();
                    importFrameLayout(frame, sourceDir, targetProject);
                    monitor.worked(1);
                }
            }

            // import Units
            // Copy and convert the unit folders into the project folder Units
            File unitsDir = new File(sourceDir.getAbsolutePath()
                    + File.separatorChar + "units");
            // The Units folder is created even when the source has no units directory.
            IFolder unitsFolder = targetProject.getFolder("Units");
            if (!unitsFolder.exists()) {
                unitsFolder.create(true, true, null);
            }
            // Copy and convert units
            if (unitsDir.exists() && unitsDir.isDirectory()) {
                // Progress is reported for every entry, plain files included, though only
                // directories are imported as units.
                File[] units = unitsDir.listFiles();
                for (int i = 0; i < units.length; i++) {
                    if (units[i].isDirectory()) {
                        importClbes(units[i], unitsDir, targetProject);
                    }
                    monitor.worked(1);
                }
            }

            // import other static resources
            // Copy the non-empty folders under html, except xsl and preview,
            // into same-named project folders
            File htmlDir = new File(sourceDir.getAbsolutePath()
                    + File.separatorChar + "html");
            // Only top-level folders under html are handled here; files lying directly in html are
            // not copied.
            if (htmlDir.exists() && htmlDir.isDirectory()) {
                File[] resources = htmlDir.listFiles();
                if (resources.length != 0) {
                    for (int i = 0; i < resources.length; i++) {
                        // Skips the xsl and preview folders and any empty folder, so no empty
                        // project folders are created for them.
                        if (resources[i].isDirectory()
                                && !resources[i].getName().equals("xsl")
                                && !resources[i].getName().equals("preview")
                                && resources[i].listFiles().length != 0) {
                            IFolder folder = targetProject
                                    .getFolder(resources[i].getName());
                            if (!folder.exists()) {
                                folder.create(true, true, null);
                            }
                            importResources(resources[i], htmlDir, folder);
                        }
                        monitor.worked(1);
                    }
                }
            }
            // Written last, with minimal "<Layout/>" content. As an Eclipse create call it fails
            // with a CoreException if Layout.xml already exists in the project.
            IFile layoutFile = targetProject.getFile("Layout.xml");
            layoutFile.create(IOUtils.toInputStream("<Layout/>"), true, null);
        } catch (FileNotFoundException e) {
            // Both parse failures of _style.xml become a CoreException that carries the source
            // directory in its message.
            throw new CoreException(Statuses.getErrorStatus(e,
                    "Could not import style: " + sourceDir, StylesPlugin
                            .getDefault().getBundle()));
        } catch (DocumentException e) {
            throw new CoreException(Statuses.getErrorStatus(e,
                    "Could not import style: " + sourceDir, StylesPlugin
                            .getDefault().getBundle()));
        } finally {
            IOUtils.closeQuietly(inStream);
        }
    }

    /**
     * Reads the layout file at sourceDir/<rendering-language>/<src>, transforms it with the
     * bundled PageLayout.xsl and writes "<name>.page.template" at the project root. Any exception
     * is stored in notImported under the source file; a missing file is only printed and is not
     * recorded.
     */
    private final void importPageLayout(Element pageLayoutConf, File sourceDir,
            IProject targetProject) {
        String rendLang = pageLayoutConf.valueOf("@rendering-language");
        String pageLayoutName = pageLayoutConf.valueOf("@name");
        String src = pageLayoutConf.valueOf("@src");
        File file = new File(sourceDir, rendLang + File.separatorChar + src);
        InputStream inStream = null;
        try {
            if (file.exists() && file.isFile()) {
                Document pageLayoutDoc = getPageLayout(file);
                IFile wsFile = targetProject.getFile(pageLayoutName
                        + ".page.template");
                // The stylesheet is loaded from the plugin bundle, not from the source directory,
                // so it is always the same for every imported style.
                Bundle bundle = Platform.getBundle("com.cyderex.ide.styles");
                inStream = FileLocator.openStream(bundle, new Path(
                        "WR4Import/XSL/PageLayout.xsl"), false);
                // The Saxon factory is created directly instead of through the JAXP lookup, so
                // this transform always uses Saxon.
                TransformerFactoryImpl factory = new TransformerFactoryImpl();
                Transformer transformer = factory
                        .newTransformer(new StreamSource(inStream));
                StringWriter sw = new StringWriter();
                transformer.transform(new DocumentSource(pageLayoutDoc),
                        new StreamResult(sw));
                String text = sw.toString();
                // Removes two namespace declarations that the transform leaves in its output; only
                // an exact match including the leading space is removed.
                text = StringUtils
                        .replace(
                                text,
                                " xmlns:wr=\"http://www.cyderex.com/2006/WebML/GenTagLib\"",
                                "");
                text = StringUtils
                        .replace(text,
                                " xmlns:easystyle=\"http://www.webml.org/easystyle\"",
                                "");
                // Only page templates get the preamble; frame templates are written without it.
                text = getPagePreamble() + text;
                // getBytes uses the platform default charset.
                wsFile.create(new ByteArrayInputStream(text.getBytes()), true,
                        null);
            } else {
                System.err.println("File not found: " + file.getAbsolutePath());
            }
        } catch (Exception e) {
            notImported.put(file, e);
        } finally {
            IOUtils.closeQuietly(inStream);
        }
    }

    /**
     * Returns the live map itself, not a copy. It grows across every import run on this instance
     * and is never cleared here.
     */
    public Map<File, Exception> getNotImportedFiles() {
        return notImported;
    }

    /**
     * The resource is looked up relative to this class's package. A read failure propagates as
     * IOException into importPageLayout's catch and marks that page as not imported.
     */
    private String getPagePreamble() throws IOException {
        InputStream inStream = null;
        try {
            inStream = WR4ImportStyleHelper.class
                    .getResourceAsStream("PagePreamble.txt");
            return IOUtils.toString(inStream);
        } finally {
            IOUtils.closeQuietly(inStream);
        }
    }

    /**
     * Same steps as importPageLayout, but with FrameLayout.xsl, the ".frame.template" suffix and
     * no preamble.
     */
    private final void importFrameLayout(Element frameLayoutConf,
            File sourceDir, IProject targetProject) {
        String rendLang = frameLayoutConf.valueOf("@rendering-language");
        String frameLayoutName = frameLayoutConf.valueOf("@name");
        String src = frameLayoutConf.valueOf("@src");
        File file = new File(sourceDir, rendLang + File.separatorChar + src);
        InputStream inStream = null;
        try {
            if (file.exists() && file.isFile()) {
                Document frameLayoutDoc = getFrameLayout(file);
                IFile wsFile = targetProject.getFile(frameLayoutName
                        + ".frame.template");
                Bundle bundle = Platform.getBundle("com.cyderex.ide.styles");
                inStream = FileLocator.openStream(bundle, new Path(
                        "WR4Import/XSL/FrameLayout.xsl"), false);
                TransformerFactoryImpl factory = new TransformerFactoryImpl();
                Transformer transformer = factory
                        .newTransformer(new StreamSource(inStream));
                StringWriter sw = new StringWriter();
                transformer.transform(new DocumentSource(frameLayoutDoc),
                        new StreamResult(sw));
                String text = sw.toString();
                text = StringUtils
                        .replace(
                                text,
                                " xmlns:wr=\"http://www.cyderex.com/2006/WebML/GenTagLib\"",
                                "");
                text = StringUtils
                        .replace(text,
                                " xmlns:easystyle=\"http://www.webml.org/easystyle\"",
                                "");
                wsFile.create(new ByteArrayInputStream(text.getBytes()), true,
                        null);
            } else {
                System.err.println("File not found: " + file.getAbsolutePath());
            }
        } catch (Exception e) {
            notImported.put(file, e);
        } finally {
            IOUtils.closeQuietly(inStream);
        }
    }

    /**
     * Imports every non-CVS entry of units/<unit>/templates into Units/<UnitName>. Errors here are
     * only printed, while errors for single templates are recorded by importClbe.
     */
    private final void importClbes(File unitDir, File unitsDir,
            IProject targetProject) {
        InputStream inStream = null;
        IFolder unitsFolder = targetProject.getFolder("Units");
        // Built from unitsDir plus the unit name, which is the same path as unitDir/templates.
        File templateDir = new File(unitsDir.getAbsolutePath()
                + File.separatorChar + unitDir.getName() + File.separatorChar
                + "templates");
        // listFiles returns null when templates is missing or is not a directory; the check below
        // turns that into an early return.
        File[] clbes = templateDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return !isCVSFolder(pathname);
            }
        });

        try {
            if (clbes == null || clbes.length == 0 || !unitDir.isDirectory()) {
                return;
            }
            // Restores camel case by fixed word replacement: "multichoiceunit" becomes
            // "Multichoiceunit", then "MultichoiceUnit", then "MultiChoiceUnit". Words not in this
            // list keep their lower case.
            String unitName = unitDir.getName();
            unitName = StringUtils.capitalize(unitName);
            unitName = StringUtils.replace(unitName, "unit", "Unit");
            unitName = StringUtils.replace(unitName, "calendar", "Calendar");
            unitName = StringUtils.replace(unitName, "event", "Event");
            unitName = StringUtils.replace(unitName, "data", "Data");
            unitName = StringUtils.replace(unitName, "choice", "Choice");
            unitName = StringUtils.replace(unitName, "entry", "Entry");
            unitName = StringUtils.replace(unitName, "index", "Index");
            IFolder unitFolder = unitsFolder.getFolder(unitName);
            if (!unitFolder.exists()) {
                unitFolder.create(true, true, null);
            }
            // Directories that pass the filter reach importClbe too, which only reports them as
            // not found.
            for (int k = 0; k < clbes.length; k++) {
                importClbe(clbes[k], templateDir, unitFolder);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(inStream);
        }
    }

    /**
     * Converts one template's text with convertTemplate and writes it as "<base
     * name>.unit.template"; the parameter part of the conversion result is discarded here.
     */
    private final void importClbe(File clbeConf, File templateDir,
            IFolder unitFolder) {
        InputStream inStream = null;
        try {
            File file = new File(templateDir, clbeConf.getName());
            if (file.exists() && file.isFile()) {
                // Drops the extension of the name, dot included.
                String fileName = FilenameUtils.removeExtension(
                        file.getName());
                // For "list.xsl" the workspace file becomes "list.unit.template".
                IFile wsFile = unitFolder.getFile(fileName
                        + ".unit.template");
                inStream = new FileInputStream(file);
                // IOUtils.toString and toInputStream both use the platform default charset, so
                // bytes are decoded and re-encoded with it.
                String template = IOUtils.toString(inStream);
                template = convertTemplate(template).first;
                wsFile.create(IOUtils.toInputStream(template), true, null);
            } else {
                System.err.println("File not found: " + file.getAbsolutePath());
            }
        } catch (Exception e) {
            notImported.put(clbeConf, e);
        } finally {
            IOUtils.closeQuietly(inStream);
        }
    }

    /**
     * Copies the tree under htmlDir/<resourceDir name> into folder, recursing into subfolders. CVS
     * folders and empty subfolders are skipped.
     */
    private void importResources(File resourceDir, File htmlDir, IFolder folder) {
        InputStream inStream = null;
        File fileDir = new File(htmlDir.getAbsolutePath() + File.separatorChar
                + resourceDir.getName());
        File[] files = fileDir.listFiles();
        try {
            if (files == null || files.length == 0) {
                return;
            }
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    // folder and then subfolders added
                    if (!isCVSFolder(files[i])
                            && files[i].listFiles().length != 0) {
                        // A subfolder is created only when its source is non-empty, so no empty
                        // folders are produced.
                        IFolder subFolder = folder.getFolder(files[i].getName());
                        if (!subFolder.exists()) {
                            subFolder.create(true, true, null);
                        }
                        // The current directory is passed as the new parent, so in the recursive
                        // call fileDir resolves to files[i] itself.
                        importResources(files[i], resourceDir, subFolder);
                    }
                } else {
                    // Plain files are copied byte for byte, with no conversion.
                    importFile(files[i], resourceDir, folder);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(inStream);
        }
    }

    /**
     * Copies one file into folder under the same name. Failures are recorded in notImported under
     * fileConf; a missing file is only printed.
     */
    private final void importFile(File fileConf, File resourceDir,
            IFolder folder) throws IOException {
        InputStream inStream = null;
        try {
            File file = new File(resourceDir, fileConf.getName());
            if (file.exists() && file.isFile()) {
                IFile wsFile = folder.getFile(file.getName());
                inStream = new FileInputStream(file);
                wsFile.create(inStream, true, null);
            } else {
                System.err.println("File not found: " + file.getAbsolutePath());
            }
        } catch (Exception e) {
            notImported.put(fileConf, e);
        } finally {
            IOUtils.closeQuietly(inStream);
        }
    }

    /**
     * Parses sourceDir/_style.xml. A missing file raises FileNotFoundException and bad XML raises
     * DocumentException; importStyle wraps both in a CoreException.
     */
    private final Document getStyleConfiguration(File sourceDir)
            throws FileNotFoundException, DocumentException {
        File styleFile = new File(sourceDir, "_style.xml");
        SAXReader xmlReader = createReader();
        InputStream inStream = null;
        try {
            inStream = new FileInputStream(styleFile);
            return xmlReader.read(inStream);
        } finally {
            IOUtils.closeQuietly(inStream);
        }
    }

    private final Document getPageLayout(File file)
            throws FileNotFoundException, DocumentException {
        SAXReader xmlReader = createReader();
        InputStream inStream = null;
        try {
            inStream = new FileInputStream(file);
            return xmlReader.read(inStream);
        } finally {
            IOUtils.closeQuietly(inStream);
        }
    }

    private final Document getFrameLayout(File file)
            throws FileNotFoundException, DocumentException {
        SAXReader xmlReader = createReader();
        InputStream inStream = null;
        try {
            inStream = new FileInputStream(file);
            return xmlReader.read(inStream);
        } finally {
            IOUtils.closeQuietly(inStream);
        }
    }

    /**
     * Every external entity, DTDs included, resolves to empty input. Parsing therefore never
     * fetches or needs the referenced DTD files.
     */
    private static SAXReader createReader() {
        SAXReader xmlReader = new SAXReader();
        xmlReader.setEntityResolver(new EntityResolver() {
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        return xmlReader;
    }

    /**
     * The map must hold a non-null "unit" String, a "name" String and a "file" File. The core XSL
     * is converted and written as "<name>.xsl" in Units/<unit>, along with a
     * "<name>.unit.template" built from the extracted parameters.
     */
    public void importUnitCore(Map core, IProject targetProject,
            SubProgressMonitor monitor) throws CoreException {
        String oldUnitName = (String) core.get("unit");
        // Maps the old name back to the declared case, for example "dataunit" to "DataUnit". An
        // unknown name is used as given.
        String unitName = unitNames.get(oldUnitName.toUpperCase());
        if (StringUtils.isBlank(unitName)) {
            unitName = oldUnitName;
        }
        String templateName = (String) core.get("name");
        File coreFile = (File) core.get("file");
        IFolder unitsFolder = targetProject.getFolder("Units");
        if (!unitsFolder.exists()) {
            unitsFolder.create(true, true, null);
        }
        IFolder unitFolder = unitsFolder.getFolder(unitName);
        if (!unitFolder.exists()) {
            unitFolder.create(true, true, null);
        }
        String xsl = "";
        FileInputStream in = null;
        Pair<String, String> convertedCore = null;
        try {
            in = new FileInputStream(coreFile);
            xsl = IOUtils.toString(in);
            convertedCore = convertTemplate(xsl);
            xsl = convertedCore.first;
        } catch (Throwable t) {
            // Read and conversion failures, including Errors, become a CoreException. The Units
            // folders created above are left in place.
            throw new CoreException(Statuses.getErrorStatus(t,
                    "Could not convert file: " + coreFile, StylesPlugin
                            .getDefault().getBundle()));
        } finally {
            IOUtils.closeQuietly(in);
        }
        // The include is inserted right after the first ">" following "<xsl:stylesheet", which
        // ends the opening tag. Without a stylesheet element the text is written unchanged.
        StringBuffer buf = new StringBuffer(xsl);
        int index = buf.indexOf("<xsl:stylesheet");
        if (index != -1) {
            index = buf.indexOf(">", index);
            IPath unitPath = unitFolder.getProjectRelativePath();
            String path = "";
            // One "../" per path segment reaches the project root, where importSharedFiles writes
            // _sharedXSLs.xsl. For "Units/DataUnit" there are two segments, giving
            // "../../_sharedXSLs.xsl".
            int size = StringUtils.split(unitPath.toString(), "/").length;
            for (int i = 0; i < size; i++) {
                path += "../";
            }
            path += "_sharedXSLs.xsl";

            String ln = SystemUtils.LINE_SEPARATOR;
            String includes = ln + ln + "  <xsl:include href=\"" + path + "\"/>"
                    + ln;
            buf.insert(index + 1, includes);
        }
        // The ".xsl" file is created first, because getXSLTemplate reads its name for the $$XSL$$
        // placeholder.
        IFile coreIFile = unitFolder.getFile(templateName + ".xsl");
        coreIFile.create(IOUtils.toInputStream(buf.toString()), true, null);
        IFile templateIFile = unitFolder.getFile(templateName
                + ".unit.template");
        String text = getXSLTemplate(coreIFile, convertedCore.second, false);
        templateIFile.create(IOUtils.toInputStream(text), true, null);
    }

    /**
     * Works like importUnitCore, but writes the ".xsl" and ".cell.template" files at the project
     * root. The include therefore names _sharedXSLs.xsl with no relative prefix.
     */
    public void importGroupCore(Map groupcore, IProject targetProject,
            SubProgressMonitor monitor) throws CoreException {
        String templateName = (String) groupcore.get("name");
        File coreFile = (File) groupcore.get("file");
        String xsl = "";
        FileInputStream in = null;
        Pair<String, String> convertedCore = null;
        try {
            in = new FileInputStream(coreFile);
            xsl = IOUtils.toString(in);
            convertedCore = convertTemplate(xsl);
            xsl = convertedCore.first;
        } catch (Throwable t) {
            throw new CoreException(Statuses.getErrorStatus(t,
                    "Could not convert file: " + coreFile, StylesPlugin
                            .getDefault().getBundle()));
        } finally {
            IOUtils.closeQuietly(in);
        }
        StringBuffer buf = new StringBuffer(xsl);
        int index = buf.indexOf("<xsl:stylesheet");
        if (index != -1) {
            index = buf.indexOf(">", index);
            String ln = SystemUtils.LINE_SEPARATOR;
            String includes = ln + ln
                    + "  <xsl:include href=\"_sharedXSLs.xsl\"/>" + ln;
            buf.insert(index + 1, includes);
        }
        IFile coreIFile = targetProject.getFile(templateName + ".xsl");
        coreIFile.create(IOUtils.toInputStream(buf.toString()), true, null);
        IFile templateIFile = targetProject.getFile(templateName
                + ".cell.template");
        // Passing true fills $$CTX$$ with "cell" instead of "unit".
        String text = getXSLTemplate(coreIFile, convertedCore.second, true);
        templateIFile.create(IOUtils.toInputStream(text), true, null);
    }

    /**
     * Fills the BaseXSLTemplate.txt resource with the parameter tags, the XSL file name and the
     * context word "cell" or "unit". Each placeholder is replaced at every occurrence.
     */
    private String getXSLTemplate(IFile xslIFile, String parameters,
            boolean isGroup) {
        String template = "";
        InputStream in = null;
        try {
            in = WR4ImportStyleHelper.class
                    .getResourceAsStream("BaseXSLTemplate.txt");
            template = IOUtils.toString(in);
            template = StringUtils.replace(template, "$$PARAMETERS$$",
                    parameters);
            template = StringUtils.replace(template, "$$XSL$$",
                    xslIFile.getName());
            template = StringUtils.replace(template, "$$CTX$$",
                    isGroup ? "cell" : "unit");
        } catch (Throwable t) {
            // A failure does not propagate; the returned error text and stack trace are written
            // into the template file by the caller.
            return "Unable to generate template\n"
                    + ExceptionUtils.getFullStackTrace(t);
        } finally {
            IOUtils.closeQuietly(in);
        }
        return template;
    }

    /**
     * Converts the .xsl files of the sibling shared-files directory into SharedFiles and those of
     * each unit's sub-elements into SharedFiles/Units/<unit>. It then writes _sharedXSLs.xsl at
     * the project root, which includes every converted file. Nothing is created when shared-files
     * is missing.
     */
    public void importSharedFiles(File sourceDir, IProject targetProject,
            SubProgressMonitor monitor) throws CoreException {

        Set<IFile> files = new HashSet<IFile>();

        // Resolved next to sourceDir, not inside it.
        File sharedFiles = new File(sourceDir.getParent(), "shared-files");
        if (sharedFiles.exists() && sharedFiles.isDirectory()) {
            IFolder sharedFilesFolder = targetProject.getFolder("SharedFiles");
            if (!sharedFilesFolder.exists()) {
                sharedFilesFolder.create(true, true, null);
            }

            // Only .xsl files directly in shared-files are taken here; its subfolders are handled
            // only through the units loop below.
            files.addAll(convertFolderXSLs(sharedFiles, sharedFilesFolder));

            File units = new File(sharedFiles, "units");
            IFolder unitsFolder = sharedFilesFolder.getFolder("Units");
            if (!unitsFolder.exists()) {
                unitsFolder.create(true, true, null);
            }

            // A missing shared-files/units directory yields no units.
            for (File unit : units.isDirectory() ? units.listFiles() : new File[0]) {
                // Plain files and CVS folders are skipped, so only unit directories are
                // considered.
                if (unit.isFile() || isCVSFolder(unit)) {
                    continue;
                }
                File subElements = new File(unit, "sub-elements");
                if (subElements.exists()) {
                    String unitName = unit.getName();
                    // Restores the declared case of the unit name when it is known, so these
                    // folders line up with the Units folders made by importUnitCore.
                    if (unitNames.containsKey(unitName.toUpperCase())) {
                        unitName = unitNames.get(unitName.toUpperCase());
                    }
                    IFolder unitFolder = unitsFolder.getFolder(unitName);
                    if (!unitFolder.exists()) {
                        unitFolder.create(true, true, null);
                    }
                    files.addAll(convertFolderXSLs(subElements, unitFolder));
                }
            }
            // Includes use project-relative paths, which resolve correctly because this stylesheet
            // sits at the project root.
            StringBuffer buffer = new StringBuffer();
            buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            buffer.append(SystemUtils.LINE_SEPARATOR);
            buffer.append("<xsl:stylesheet xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" xmlns:layout=\"http://www.cyderex.com/2006/WebML/Layout\" version=\"1.0\">");
            buffer.append(SystemUtils.LINE_SEPARATOR);
            buffer.append(SystemUtils.LINE_SEPARATOR);
            buffer.append("      <xsl:output encoding=\"UTF-8\" method=\"html\" omit-xml-declaration=\"yes\"/>");
            buffer.append(SystemUtils.LINE_SEPARATOR);
            buffer.append(SystemUtils.LINE_SEPARATOR);
            // Iteration order comes from a HashSet, so the order of includes is not fixed.
            for (IFile file : files) {
                IPath path = file.getProjectRelativePath();
                buffer.append("      <xsl:include href=\""
                        + path.toString() + "\"/>");
                buffer.append(SystemUtils.LINE_SEPARATOR);
            }
            buffer.append(SystemUtils.LINE_SEPARATOR);
            buffer.append("      <xsl:param name=\"ctxId\"/>");
            buffer.append(SystemUtils.LINE_SEPARATOR);
            buffer.append(SystemUtils.LINE_SEPARATOR);
            buffer.append("      <xsl:key name=\"id\" match=\"*\" use=\"@id\"/>");
            buffer.append(SystemUtils.LINE_SEPARATOR);
            buffer.append("      <xsl:key name=\"lu\" match=\"layout:Unit\" use=\"@id\"/>");
            buffer.append(SystemUtils.LINE_SEPARATOR);
            buffer.append(SystemUtils.LINE_SEPARATOR);
            buffer.append(SystemUtils.LINE_SEPARATOR);
            // The root template applies "core" mode templates to the layout:Unit whose id equals
            // the ctxId parameter, found through the "lu" key.
            buffer.append("      <xsl:template match=\"/\">");
            buffer.append(SystemUtils.LINE_SEPARATOR);
            buffer.append("          <xsl:apply-templates select=\"key('lu',$ctxId)\" mode=\"core\"/>");
            buffer.append(SystemUtils.LINE_SEPARATOR);
            buffer.append("      </xsl:template>");
            buffer.append(SystemUtils.LINE_SEPARATOR);
            buffer.append(SystemUtils.LINE_SEPARATOR);
            buffer.append("</xsl:stylesheet>");
            // Written last, after every shared file exists.
            IFile includeAll = targetProject.getFile("_sharedXSLs.xsl");
            includeAll.create(IOUtils.toInputStream(buffer.toString()), true,
                    null);
        }
    }

    /**
     * Converts each top-level .xsl file of folder, except the indenter and default-style files,
     * into a same-named file in wrFolder and returns the created files. The first failure aborts
     * the loop with a CoreException.
     */
    @SuppressWarnings("unchecked")
    private Set<IFile> convertFolderXSLs(File folder, IFolder wrFolder)
            throws CoreException {
        Set<IFile> files = new HashSet<IFile>();
        // The false flag makes the listing non-recursive, and the extension filter keeps only
        // names ending in ".xsl".
        for (File file : (List<File>) FileUtils.listFiles(folder, new String[] {
                "xsl" }, false)) {
            if (file.getName().equals("_indenter.xsl")
                    || file.getName().equals("_common-default-styles.xsl")) {
                continue;
            }
            String xsl = "";
            FileInputStream in = null;
            try {
                in = new FileInputStream(file);
                xsl = IOUtils.toString(in);
                xsl = convertTemplate(xsl).first;
            } catch (Throwable t) {
                throw new CoreException(Statuses.getErrorStatus(t,
                        "Could not convert file: " + file, StylesPlugin
                                .getDefault().getBundle()));
            } finally {
                IOUtils.closeQuietly(in);
            }
            IFile coreIFile = wrFolder.getFile(file.getName());
            coreIFile.create(IOUtils.toInputStream(xsl), true, null);
            files.add(coreIFile);
        }
        return files;
    }

    /**
     * Returns the converted template as first and the collected parameter tags as second.
     * Parameters are extracted before any rewriting, because node conversion renames the
     * "layout:core-parameter" text that LAYOUT_PARAMETER_PATTERN looks for.
     */
    public Pair<String, String> convertTemplate(String template) {
        String parameters = "";
        StringBuffer buffer = new StringBuffer();
        Matcher matcher = LAYOUT_PARAMETER_PATTERN.matcher(template);
        while (matcher.find()) {
            String param = matcher.group().trim();
            // Drops the tag name and the trailing "/>": '<layout:core-parameter name="x" values="a
            // b c"/>' leaves 'name="x" values="a b c"'.
            param = StringUtils.substring(param, param.indexOf(" "), param.length() - 2).trim();
            buffer.append("<wr:LayoutParameter ");
            String newParam = param;
            // The offset 8 is the length of 'values="'. Continuing the example, the values become
            // "a|b|c", the rest of the text after the closing quote is kept, and ' type="enum"' is
            // appended.
            int valuesIndex = param.indexOf("values=\"");
            if (valuesIndex != -1) {
                newParam = param.substring(0, valuesIndex + 8);
                int endValues = param.indexOf("\"", valuesIndex + 8);
                String values = param.substring(valuesIndex + 8, endValues);
                // Only single spaces are turned into bars; after the trim, runs of spaces become
                // repeated bars.
                values = StringUtils.replace(values.trim(), " ", "|");
                newParam += values + "\"" + param.substring(endValues + 1);
                newParam += " type=\"enum\"";
            }
            buffer.append(newParam);
            buffer.append("/>" + SystemUtils.LINE_SEPARATOR);
        }
        parameters = buffer.toString();
        // Element names are converted first, while they still hold their old lower-case spelling
        // that the node map keys on.
        String newTemplate = convertTokens(NODE_PATTERN, nodeConversionMap,
                template);
        // Removes every matched predicate together with its brackets.
        newTemplate = CORE_CONDITION_PATTERN.matcher(newTemplate).replaceAll("");
        // Drops include tags, since the generated files get their include of _sharedXSLs.xsl
        // elsewhere.
        newTemplate = INCLUDE_XSL_PATTERN.matcher(newTemplate).replaceAll("");
        newTemplate = LAYOUT_PARAMETER_PATTERN.matcher(newTemplate).replaceAll("");
        // Renames attribute references: "@attrID)" becomes "@attribute)", and "@pageID=" becomes
        // "@id=".
        newTemplate = convertTokens(ATTRIBUTE_PATTERN, attrConversionMap,
                newTemplate);
        // Rewrites quoted values: "'yes'" becomes "'true'" and "'number'" becomes "'decimal'".
        // This applies to any quoted word in the text, not only attribute values.
        newTemplate = convertTokens(QUOTED_STRING_PATTERN,
                quotedStringConversionMap, newTemplate);
        newTemplate = convertTokens(XMLNS_PATTERN, xmlNSConversionMap,
                newTemplate);
        return new Pair<String, String>(newTemplate, parameters);
    }

    /**
     * True only for a directory named exactly "CVS"; a plain file with that name returns false.
     */
    private static boolean isCVSFolder(File file) {
        if (file.isDirectory() && file.getName().equals("CVS")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Copies text unchanged except for each match of pattern that is an exact key of
     * tokenConversion, which is replaced by its value. With NODE_PATTERN, "<layout:field/>"
     * becomes "<layout:Field/>", while "<layout:other/>" is left as is.
     */
    private String convertTokens(Pattern pattern,
            Map<String, String> tokenConversion, String text) {
        int lastPos = 0;
        StringBuffer buffer = new StringBuffer();
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            int start = matcher.start();
            buffer.append(StringUtils.substring(text, lastPos, start));
            String value = matcher.group();
            // Matches without a map entry are appended as they are, so unknown tokens pass through
            // untouched.
            if (tokenConversion.containsKey(value)) {
                buffer.append(tokenConversion.get(value));
            } else {
                buffer.append(value);
            }
            lastPos = matcher.end();
        }
        // Appends the text after the last match, or the whole text when nothing matched.
        buffer.append(StringUtils.substring(text, lastPos));
        return buffer.toString();
    }

    /**
     * Maps each source file that failed to the exception raised. A later failure on the same file
     * replaces the earlier one.
     */
    public Map<File, Exception> notImported = new HashMap<File, Exception>();
}
