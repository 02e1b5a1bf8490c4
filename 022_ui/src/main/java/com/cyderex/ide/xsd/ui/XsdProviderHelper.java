/*
 * Builds Apache XmlSchema collections either from the "XsdResource" children of a provider element
 * or from a single workspace schema file. The public entry points find the project directory and a
 * resource locator, then hand off to a private loader. The loader turns each resource into one or
 * more Sources: a plain file or URI, or the schemas embedded in a WADL or WSDL document. It reads
 * each Source whose normalized system id is not yet in the collection and always closes the
 * streams afterwards. Failures are logged and collected per resource, then thrown together once
 * every resource has been tried.
 */
package com.cyderex.ide.xsd.ui;

import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.base.io.Closeables2;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.ide.model.IXsdProvider;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchema;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.xsd.XmlSchemaCollectionFactory;
import com.cyderex.xsd.XsdResourceType;
import com.cyderex.xsd.resources.IResourceLocator;
import com.cyderex.xsd.resources.URIs;
import com.cyderex.xsd.resources.XsdSourceProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

public class XsdProviderHelper {

    /**
     * Only static helpers; not meant to be instantiated.
     */
    private XsdProviderHelper() {
    }

    /**
     * Create and read a schema collection
     *
     * @param xsdProvider
     * @return The schema collection
     * @throws CoreException
     */
    public static XmlSchemaCollection getSchemaCollection(IXsdProvider xsdProvider) throws CoreException {
        // Returns null, not an exception, when the provider's web project maps to no file, so
        // callers must handle a null collection. The project directory is the on-disk location of
        // the project that holds that file.
        IFile file = MFPlugin.getDefault().getFile(xsdProvider.getWebProject());
        if (file == null) {
            return null;
        }
        File projectDir = file.getProject().getLocation().toFile();
        // The provider must be an MFElement underneath; any other implementation fails this cast.
        return getSchemaCollection(((MFElement) xsdProvider).getDOMElement(), projectDir);
    }

    /**
     * Create and read a schema collection
     *
     * @param xsdProvider
     * @param resourceLocator
     * @return The schema collection
     * @throws CoreException
     */
    public static XmlSchemaCollection getSchemaCollection(IXsdProvider xsdProvider, IResourceLocator resourceLocator) throws CoreException {
        // Same lookup as the one-argument variant, but the caller supplies the locator instead of
        // a workspace-cached one.
        IFile file = MFPlugin.getDefault().getFile(xsdProvider.getWebProject());
        if (file == null) {
            return null;
        }
        File projectDir = file.getProject().getLocation().toFile();
        return getSchemaCollection(((MFElement) xsdProvider).getDOMElement(), projectDir, resourceLocator);
    }

    /**
     * Read a schema collection
     *
     * @param xsdProvider
     * @param projectDir
     * @return The schema collection
     * @throws CoreException
     */
    public static XmlSchemaCollection getSchemaCollection(Element xsdProvider, File projectDir) throws CoreException {
        // The locator is built from the root of the provider's whole document, not from the
        // provider element alone.
        IResourceLocator resourceLocator = WorkspaceCachedResourceLocator.create(xsdProvider.getDocument().getRootElement(), projectDir);
        return getSchemaCollection(xsdProvider, projectDir, resourceLocator);
    }

    /**
     * Read a schema collection
     *
     * @param xsdProvider
     * @param projectDir
     * @param resourceLocator
     * @return The schema collection
     * @throws CoreException
     */
    @SuppressWarnings("unchecked")
    private static XmlSchemaCollection getSchemaCollection(Element xsdProvider, File projectDir, IResourceLocator resourceLocator) throws CoreException {
        // Every Source is opened through the same locator that this collection is created with.
        XmlSchemaCollection schemas = XmlSchemaCollectionFactory.create(resourceLocator);
        // Keeps failure descriptions in document order and drops identical ones, so the final
        // exception lists each unavailable resource once.
        Set<String> unavailableXsdResources = new LinkedHashSet<String>();
        try {
            // Holds the normalized source URI of every schema in the collection after each
            // resource. For example, resources pointing at ".../xsd/./a.xsd" and ".../xsd/a.xsd"
            // normalize to the same URI, so the second is not read again.
            Set<URI> loadedUris = new HashSet<URI>();
            for (Iterator<Element> it = xsdProvider.elementIterator("XsdResource"); it.hasNext();) {
                Element xsdResource = it.next();
                // Only the two embedded types go through WADL or WSDL extraction. Any other value,
                // including an unrecognized one, is treated as a plain XSD file or URI.
                XsdResourceType resType = XsdResourceType.getByValue(xsdResource.valueOf("@resourceType"));
                List<Source> sources = new ArrayList<Source>();
                try {
                    if (resType == XsdResourceType.EMBEDDED_WADL_SCHEMA || resType == XsdResourceType.EMBEDDED_WSDL_SCHEMA) {
                        sources.addAll(getEmbeddedXsdSources(xsdResource, projectDir, resourceLocator));
                    } else {
                        Source source = getXsdSource(xsdResource, projectDir, resourceLocator);
                        if (source != null) {
                            sources.add(source);
                        }
                    }
                    if (!sources.isEmpty()) {
                        for (Source source : sources) {
                            // A null or malformed system id makes the URI constructor throw, and
                            // the catch below then records the resource as unavailable.
                            if (!loadedUris.contains(new URI(source.getSystemId()).normalize())) {
                                schemas.read(source, null);
                            }
                        }
                        // The set is refreshed from the whole collection rather than from this
                        // resource's sources alone, so it covers every schema the collection now
                        // reports.
                        for (XmlSchema xmlSchema : schemas.getXmlSchemas()) {
                            if (xmlSchema.getSourceURI() != null) {
                                loadedUris.add(new URI(xmlSchema.getSourceURI()).normalize());
                            }
                        }
                    }
                } catch (Exception e) {
                    // Building the description can itself throw. Such an exception leaves this
                    // catch and aborts the whole load through the outer catch as a CoreException.
                    unavailableXsdResources.add(getDescription(xsdResource, projectDir, resourceLocator));
                    Logs.logError(e, "Unable to read XSD resource '" + xsdResource.valueOf("@name") + " [" + xsdResource.valueOf("@id") + "]'",
                            XsdUIPlugin.getDefault().getBundle());
                } finally {
                    // Runs whether or not a Source was read or skipped, because each StreamSource
                    // still holds the stream opened for it.
                    for (Source source : sources) {
                        if (source instanceof StreamSource) {
                            try {
                                Closeables2.closeQuietly(((StreamSource) source).getInputStream());
                            } catch (Exception e) {
                            }
                        }

                    }

                }
            }
        } catch (Exception e) {
            // Wraps anything that escapes the per-resource handling into a CoreException named
            // after the provider.
            throw new CoreException(Statuses.getErrorStatus(e,
                    "Unable ot read XSD resource '" + xsdProvider.valueOf("@name") + "[" + xsdProvider.valueOf("@id") + "]" + "'", XsdUIPlugin.getDefault()
                            .getBundle()));
        }
        // Raised only after every resource has been attempted, so one exception reports all of
        // them. The partly filled collection is not returned in that case.
        if (!unavailableXsdResources.isEmpty()) {
            throw new UnavailableResourcesException("Found unavailable XSD resources", unavailableXsdResources);
        }
        return schemas;
    }

    /**
     * Returns null when the file does not exist. Otherwise the collection holds just this schema
     * as read from the file's current contents.
     */
    public static XmlSchemaCollection getSchemaCollection(IMFRootElement rootElement, IFile schemaFile) throws CoreException {
        if (!schemaFile.exists()) {
            return null;
        }
        IResourceLocator resourceLocator = WorkspaceCachedResourceLocator.create(rootElement, schemaFile.getProject());
        XmlSchemaCollection schemas = XmlSchemaCollectionFactory.create(resourceLocator);
        File projectDir = new File(schemaFile.getProject().getLocation().toFile().getAbsolutePath());
        WorkspaceVariableResolver varResolver = new WorkspaceVariableResolver(projectDir);
        Source source = null;
        try {
            // The system id is the file's normalized file URI, with workspace variables resolved
            // into it before the source is built.
            String location = schemaFile.getLocation().toFile().toURI().normalize().toString();
            location = varResolver.resolveVariables(location);
            // getContents opens a stream, which the finally block closes whether or not the read
            // succeeds.
            source = XsdSourceProvider.getXsdSource(location, schemaFile.getContents());
            schemas.read(source, null);
        } catch (Exception e) {
            throw new CoreException(Statuses.getErrorStatus(e,
                    "Unable ot read XSD resource from file '" + schemaFile + "'", XsdUIPlugin.getDefault()
                    .getBundle()));
        } finally {
            if (source instanceof StreamSource) {
                Closeables2.closeQuietly(((StreamSource) source).getInputStream());
            }
        }
        return schemas;
    }

    /**
     * Produces "parentName/resourceName   [location]" for failure reports. The location is the
     * absolute path of the file when it can be found. Otherwise it is the unresolved file
     * attribute, or the uri attribute if that is empty, with variables resolved; if both are empty
     * it is "<location-not-defined>". For example, a parent named Orders, a resource named
     * Customer and file "xsd/c.xsd" under /ws/proj give "Orders/Customer   [/ws/proj/xsd/c.xsd]".
     */
    private static String getDescription(Element xsdResource, File projectDir, IResourceLocator resourceLocator) throws Exception {
        StringBuilder sb = new StringBuilder();
        sb.append(xsdResource.valueOf("../@name"));
        sb.append('/');
        sb.append(xsdResource.valueOf("@name"));
        sb.append("   [");
        String location = xsdResource.valueOf("@file");
        if (!Strings2.isBlank(location)) {
            String path = resourceLocator.resolveVariables(location);
            File xsdFile = getFile(path, xsdResource, projectDir);
            if (xsdFile != null) {
                location = xsdFile.getAbsolutePath();
            }
        }
        location = Strings2.defaultIfEmpty(location, xsdResource.valueOf("@uri"));
        location = resourceLocator.resolveVariables(location);
        sb.append(Strings2.defaultIfEmpty(location, "<location-not-defined>"));
        sb.append(']');
        return sb.toString();
    }

    /**
     * Resolves a path in up to two tries and returns null if neither file exists. For example,
     * "xsd/a.xsd" becomes projectDir/xsd/a.xsd, while "/other/a.xsd" is taken from the project
     * directory's parent, projectDir/../other/a.xsd. As a fallback it tries
     * projectDir/../<currentEnterpriseProjectName>/path when the document root names an enterprise
     * project.
     */
    private static File getFile(String path, Element xsdResource, File projectDir) {
        File xsdFile = new File(projectDir, path);
        if (path.startsWith("/")) {
            xsdFile = new File(new File(projectDir, ".."), path);
        }
        if (xsdFile == null || !xsdFile.exists()) {
            String enterpriseProjectName = xsdResource.getDocument().getRootElement().valueOf("@currentEnterpriseProjectName");
            if (!Strings2.isBlank(enterpriseProjectName)) {
                projectDir = new File(projectDir, "../" + enterpriseProjectName);
                xsdFile = new File(projectDir, path);
            }
        }
        if (xsdFile != null && xsdFile.exists()) {
            return xsdFile;
        }
        return null;
    }

    /**
     * The file attribute takes precedence over the uri attribute. If both are blank it returns
     * null, which the caller skips without reporting an error. A file that cannot be found raises
     * FileNotFoundException, so the resource is recorded as unavailable. The stream opened here is
     * closed by the caller's finally block.
     */
    private static Source getXsdSource(Element xsdResource, File projectDir, IResourceLocator resourceLocator) throws Exception, IOException,
            URISyntaxException, DocumentException {
        String path = xsdResource.valueOf("@file");
        String uri = xsdResource.valueOf("@uri");
        if (!Strings2.isBlank(path)) {
            path = resourceLocator.resolveVariables(path);
            File file = getFile(path, xsdResource, projectDir);
            if (file == null || !file.exists()) {
                throw new FileNotFoundException(path);
            }
            String location = file.toURI().normalize().toString();
            return XsdSourceProvider.getXsdSource(location, new FileInputStream(file));
        } else if (!Strings2.isBlank(uri)) {
            uri = resourceLocator.resolveVariables(uri);
            URI uriObj = new URI(uri).normalize();
            return XsdSourceProvider.getXsdSource(uriObj.toString(), URIs.getInputStream(uriObj, resourceLocator));
        }
        return null;
    }

    /**
     * Finds the WADL or WSDL document from the file or uri attribute in the same order as
     * getXsdSource, then extracts its embedded schemas. If both attributes are blank, location
     * stays null and building the URI throws, so the caller reports the resource as unavailable.
     */
    private static List<Source> getEmbeddedXsdSources(Element xsdResource, File projectDir, IResourceLocator resourceLocator) throws Exception {
        List<Source> sources = new ArrayList<Source>();
        String path = xsdResource.valueOf("@file");
        String uri = xsdResource.valueOf("@uri");
        XsdResourceType resType = XsdResourceType.getByValue(xsdResource.valueOf("@resourceType"));
        String location = null;
        if (!Strings2.isBlank(path)) {
            path = resourceLocator.resolveVariables(path);
            File file = getFile(path, xsdResource, projectDir);
            if (file == null || !file.exists()) {
                throw new FileNotFoundException(path);
            }
            location = file.toURI().normalize().toString();
        } else if (!Strings2.isBlank(uri)) {
            location = resourceLocator.resolveVariables(uri);
        }
        InputStream input = null;
        try {
            URI uriObj = new URI(location).normalize();
            input = URIs.getInputStream(uriObj, resourceLocator);
            // The type is read again from the attribute. A type other than the two embedded ones
            // yields an empty list.
            if (resType == XsdResourceType.EMBEDDED_WADL_SCHEMA) {
                sources.addAll(XsdSourceProvider.getWadlEmbeddedXsdSources(uriObj.toString(), input));
            } else if (resType == XsdResourceType.EMBEDDED_WSDL_SCHEMA) {
                sources.addAll(XsdSourceProvider.getWsdlEmbeddedXsdSources(uriObj.toString(), input));
            }
        } finally {
            // The container document's stream is closed here once extraction has finished, even if
            // extraction throws.
            Closeables2.closeQuietly(input);
        }
        return sources;
    }
}
