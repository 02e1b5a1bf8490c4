package com.cyderex.ide.xsd.ui;

import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.base.io.Closeables2;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.xsd.resources.IResourceLocator;
import com.cyderex.xsd.resources.URIs;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.xml.sax.InputSource;

/**
 * This class implements {@link IResourceLocator} in order to cache remote
 * resources into the Workspace.
 */
public class WorkspaceCachedResourceLocator implements IResourceLocator {
	
	/**
	 * Orders cache entries by their uri ignoring case, so the saved file lists entries in a stable
	 * order whatever order they were added in.
	 */
	private static final Comparator<Element> CACHE_ENTRY_COMPARATOR = new Comparator<Element>() {
		@Override
		public int compare(Element o1, Element o2) {
			return o1.attributeValue("uri").compareToIgnoreCase(
					o2.attributeValue("uri"));
		}
	};
	
	private final IProject project;
	private final IFile cacheFile;
	private final WorkspaceVariableResolver workspaceVariableResolver;
	
	private boolean refresh = false;
	
	public WorkspaceCachedResourceLocator(File projectDir) throws CoreException {
		// The project is looked up by the directory's last name segment, so a path such as
		// "App/../Ent" resolves to the workspace project "Ent".
		this.project = Workspaces.getRoot().getProject(projectDir.getName());
		IFolder config = project.getFolder("Config");
		if(!config.exists()) {
			// The Config folder must exist before the cache file can be created in it on the first
			// save.
			config.create(true, true, new NullProgressMonitor());
		}
		cacheFile = config.getFile("XmlDefinitions.cache");
		workspaceVariableResolver = new WorkspaceVariableResolver(projectDir);
	}
	
	/**
	 * @param refresh true to refresh the cached resources, false to use only
	 * the cache
	 */
	public void setRefresh(boolean refresh) {
		this.refresh = refresh;
	}

	/* (non-Javadoc)
	 * @see com.cyderex.xsd.resources.IResourceLocator#getResourceStream(java.net.URI)
	 */
	public InputStream getResourceStream(URI uri) throws Exception {
		if(uri == null) {
			return null;
		}
		// Local file resources bypass the cache completely and are read on every call.
		if("file".equals(uri.getScheme())) {
			// File resources are not cached
			return URIs.getInputStream(uri);
		} else {
			// Normalizing lets equivalent spellings such as "a/./b.xsd" and "a/b.xsd" share one
			// entry; the match is exact and case-sensitive.
			String uriString = uri.normalize().toString();
			Document doc = getCache();
			Element cachedEntry = null;
			for (Iterator<?> iterator = doc.getRootElement().elementIterator(); iterator.hasNext();) {
				Element element = (Element) iterator.next();
				if(uriString.equals(element.attributeValue("uri"))) {
					// With refresh on, a matching entry is only remembered so it can be replaced
					// by a fresh download. With refresh off, the cached text is returned and the
					// remote resource is not read. If no entry matches, the content is fetched
					// whatever the flag.
					if(refresh) {
						cachedEntry = element;
					} else {
						// If refresh flag is off use the cached content
						return new ByteArrayInputStream(element.getText().getBytes("UTF-8"));
					}
					break;
				}
			}
			// The old entry is detached before the new one is added, so each uri keeps only one
			// entry.
			if(cachedEntry != null) {
				// Remove old cache element
				cachedEntry.detach();
			}
			String content = getContentAsString(uri);
			// Using > 0 rather than >= 0 leaves content untouched when it already starts with "<"
			// or has no "<" at all. For example, "\n\n<xs:schema..." becomes "<xs:schema...".
			if(content.indexOf("<") > 0) {
				// Remove all char that are present before the root element start-tag
				content = content.substring(content.indexOf("<"));
			}
			Element entry = doc.getRootElement().addElement("Entry");
			entry.addAttribute("uri", uriString);
			// The content is stored as CDATA so its markup stays text inside the cache document
			// and getText returns it unchanged.
			entry.add(DocumentFactory.getInstance().createCDATA(content));
			// The whole cache file is rewritten after every fetch.
			saveCache(doc);
			return new ByteArrayInputStream(content.getBytes("UTF-8"));
		}
	}

	/* (non-Javadoc)
	 * @see com.cyderex.xsd.resources.IResourceLocator#getResourceStream(java.lang.String)
	 */
	public InputStream getResourceStream(String path) throws Exception {
		if(Strings2.isBlank(path)) {
			return null;
		}
		// Checked before the "://" test, so file URIs written with a single slash are also read
		// directly and never cached.
		if(path.startsWith("file:/")) {
			return URIs.getInputStream(new URI(path));
		}
		if(path.indexOf("://") != -1) {
			// The path is an URI, so delegate to getResourceStream(java.net.URI)
			return getResourceStream(new URI(path));
		}
		// A relative path is tried against the project first, then against "../" + path.
		IFile resourceFile = project.getFile(path);
		if(!resourceFile.exists()) {
			// Fall back to the path relative to the project's parent
			resourceFile = project.getFile("../" + path);
		}
		if(resourceFile.exists()) {
			return resourceFile.getContents();
		}
		return null;
	}
	
	/**
	 * Retrieves the XML document that contains the cached resources.
	 * 
	 * @return the cached resources
	 * @throws CoreException if an issue happens reading the cache
	 */
	private Document getCache() throws CoreException {
		// A missing cache file gives an empty in-memory document. Nothing is written until the
		// first saveCache.
		if(!cacheFile.exists()) {
			Document doc = DocumentFactory.getInstance().createDocument();
			doc.addElement("Cache");
			return doc;
		}
		InputStream input = null;
		try {
			input = cacheFile.getContents();
			SAXReader reader = new SAXReader();
			// Do not resolve external entities
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// Decoded as UTF-8 to match the bytes written by saveCache.
			return reader.read(
					new InputSource(new InputStreamReader(input, "UTF-8")));
		} catch (Exception e) {
			throw new CoreException(Statuses.getErrorStatus(e, 
					"An error occurred reading the schema cache", XsdUIPlugin.getDefault().getBundle()));
		} finally {
			Closeables2.closeQuietly(input);
		}
	}
	
	/**
	 * Saves the XML document that contains the cached resources.
	 * 
	 * @param doc the XML document that contains the cached resources
	 * @throws CoreException if an issue happens saving the cache
	 */
	private void saveCache(Document doc) throws CoreException {
		// Entries are detached and re-added in sorted order, because dom4j has no in-place sort of
		// child elements.
		List<Element> elements = new ArrayList<Element>();
		for (Iterator<?> iterator = doc.getRootElement().elementIterator(); iterator
				.hasNext();) {
			Element element = (Element) iterator.next();
			elements.add((Element) element.detach());
		}
		// Sort the cache XML Document before saving
		Collections.sort(elements, CACHE_ENTRY_COMPARATOR);
		for (Element element : elements) {
			doc.getRootElement().add(element);
		}
		InputStream input = null;
		try {
			StringWriter stringWriter = new StringWriter();
			OutputFormat outFormat = new OutputFormat();
			outFormat.setIndent(true);
			outFormat.setNewlines(true);
			outFormat.setTrimText(true);
			outFormat.setEncoding("UTF-8");
			outFormat.setNewLineAfterDeclaration(true);
			XMLWriter xmlWriter = new XMLWriter(stringWriter, outFormat);
			xmlWriter.setMaximumAllowedCharacter(127);
			xmlWriter.write(doc);
			xmlWriter.flush();
			xmlWriter.close();
			String content = stringWriter.toString();
			// setContents overwrites an existing file and create writes the first one. Both use
			// force, so the write goes ahead even if the workspace is out of sync with the file
			// system.
			if(cacheFile.exists()) {
				cacheFile.setContents(
						new ByteArrayInputStream(
								content.getBytes("UTF-8")), true, true, new NullProgressMonitor());
			} else {
				cacheFile.create(
						new ByteArrayInputStream(
								content.getBytes("UTF-8")), true, new NullProgressMonitor());
			}
		} catch (Exception e) {
			throw new CoreException(Statuses.getErrorStatus(e, 
					"An error occurred saving the schema cache", XsdUIPlugin.getDefault().getBundle()));
		} finally {
			Closeables2.closeQuietly(input);
		}
	}
	
	/**
	 * Loads a resource's content as a String.
	 * 
	 * @param uri the resource's URI
	 * @return the resource's content as String
	 * @throws Exception if an error occurred
	 */
	private static String getContentAsString(URI uri) throws Exception {
		if (uri == null) {
			throw new IllegalArgumentException("URI cannot be null.");
		}
		// The stream is always decoded as UTF-8, whatever encoding the resource declares.
		InputStream content = URIs.getInputStream(uri);
		try {
			StringWriter sw = new StringWriter();
			InputStreamReader in = new InputStreamReader(content, "UTF-8");
			char[] buffer = new char[4096];
			int n = 0;
			while (-1 != (n = in.read(buffer))) {
				sw.write(buffer, 0, n);
			}
			return sw.toString();
		} finally {
			Closeables2.closeQuietly(content);
		}
	}
	
	/**
	 * Creates a {@link WorkspaceCachedResourceLocator} for a project containing the given {@link Element}.
	 * 
	 * @param rootElement a DOM4J Element 
	 * @param projectDir a project
	 * @return a {@link WorkspaceCachedResourceLocator}
	 * @throws CoreException if an issue happens
	 */
	public static IResourceLocator create(Element rootElement, File projectDir) throws CoreException {
		// Returns null instead of a locator when the directory is null or missing.
		if(projectDir == null || !projectDir.exists()) {
			return null;
		}
		// A non-blank currentEnterpriseProjectName redirects to the sibling project, e.g.
		// "/ws/App" with "Ent" becomes "/ws/App/../Ent".
		String enterpriseProjectName = rootElement.valueOf("@currentEnterpriseProjectName");
		if(!Strings2.isBlank(enterpriseProjectName)) {
			projectDir = new File(projectDir, "../" + enterpriseProjectName);
		}
		return create(projectDir);
	}
	
	/**
	 * Creates an IResourceLocator.
	 * 
	 * @param rootElement the root element
	 * @param project the project
	 * @return an IResourceLocator
	 * @throws CoreException if an issue happens
	 */
	public static IResourceLocator create(IMFRootElement rootElement, IProject project) throws CoreException {
		if(project == null || !project.exists()) {
			return null;
		}
		File projectDir = project.getLocation().toFile();
		String enterpriseProjectName = rootElement.valueOf("@currentEnterpriseProjectName");
		if(!Strings2.isBlank(enterpriseProjectName)) {
			projectDir = new File(projectDir, "../" + enterpriseProjectName);
		}
		return create(projectDir);
	}
	
	/**
	 * Creates a {@link WorkspaceCachedResourceLocator} for a given project.
	 * 
	 * @param projectDir a project
	 * @return a {@link WorkspaceCachedResourceLocator}
	 * @throws CoreException if an issue happens
	 */
	public static IResourceLocator create(File projectDir) throws CoreException {
		return new WorkspaceCachedResourceLocator(projectDir);
	}

	/**
	 * Resolve any variables referenced in the configuration load path.
	 */
	@Override
	public String resolveVariables(String value) throws Exception {
		return workspaceVariableResolver.resolveVariables(value);
	}
	
}
