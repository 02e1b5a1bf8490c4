package com.cyderex.ide.styles.core.resources;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.IStyleProject;
import com.cyderex.ide.styles.internal.editors.ResourcesModel;
import com.cyderex.model.layout.LayoutType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Collection;

import javax.annotation.Nonnull;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.xml.sax.SAXException;

/**
 * layout XML persister.
 */
public final class LayoutXMLPersister {
	public static final String OUTPUT_FOLDER_TAG = "OutputFolder";
	public static final String OUTPUT_FOLDER_PATH_ATTRIBUTE_NAME = "path";
	

	public static final String LAYOUT_PARAMETER_TAG = "LayoutParameter";
	public static final String LAYOUT_PARAMETER_NAME_ATTRIBUTE_NAME = "name";
	public static final String LAYOUT_PARAMETER_VALUE_ATTRIBUTE_NAME = "value";
	public static final String LAYOUT_PARAMETER_TYPE_ATTRIBUTE_NAME = "type";

	/**
	 * Prevents instantiation.
	 */
	private LayoutXMLPersister() {
	}

	/**
	 * Check if the Layout.xml document exists.
	 * 
	 * @param styleProject the style project.
	 * @return true if the Layout.xml document exists, false otherwise.
	 */
	public static boolean isDocumentAvailable(IStyleProject styleProject) {
		// Projects outside the workspace are read-only, so Layout.xml is checked directly on the
		// file system under their absolute path.
		boolean readOnly =  !styleProject.isWorkspaceProject();
		if (readOnly) {
			return new File(styleProject.getAbsolutePath()
					+ File.separator + "Layout.xml").exists();
		} else {
			// isAccessible is true only when the workspace file exists and its project is open.
			return styleProject.getProject().getFile("Layout.xml")
					.isAccessible();
		}
	}

	/**
	 * It encapsulates a styles document by wrapping {@link Document} components in a single
	 * object that provides some metadata about.
	 */
	public static final class LayoutXMLDocument {

		/** The document */
		public final Document document;
		
		/** Whether the document is read-only. */
		public final boolean readOnly;
		
		private LayoutXMLDocument(Document document, boolean readOnly) {
			// Callers can rely on document never being null.
			this.document = Preconditions.checkNotNull(document);
			this.readOnly = readOnly;
		}

	}
	
	/**
	 * Read a document.
	 * 
	 * @param styleProject the style project.
	 * @return the retrieved document, it encapsulates boolean flag. Check for LayoutXMLDocument.readOnly
	 * @throws FileNotFoundException if the Layout.xml file is not found.
	 * @throws CoreException if the read operation fail.
	 * @throws DocumentException if the document is not XML valid.
	 * @see #writeDocument(IStyleProject, Document, IProgressMonitor) for write operation.
	 */
	public static LayoutXMLDocument readDocument(IStyleProject styleProject) throws DocumentException,
	FileNotFoundException, CoreException {

		// Starts as null so the finally block can close whatever got opened; closeQuietly ignores
		// null and swallows close errors.
		InputStream inStream = null;
		try {
			boolean readOnly =  !styleProject.isWorkspaceProject();
			SAXReader xmlReader = new SAXReader();
			// do not resolve external entities
			try {
				// Both external-entity features must be off before read() runs, so entities in
				// Layout.xml never pull in other files or URLs.
				xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// A parser that rejects these features surfaces as a DocumentException, so callers
				// handle one parsing exception type.
				throw new DocumentException(e);
			}
			if (readOnly) {
				inStream = new FileInputStream(styleProject.getAbsolutePath()
						+ File.separator + "Layout.xml");
			} else {
				inStream = styleProject.getProject().getFile("Layout.xml").getContents();
			}
			org.dom4j.Document layoutDoc = xmlReader.read(inStream);
			return new LayoutXMLDocument(layoutDoc, readOnly);
		} finally {
			IOUtils.closeQuietly(inStream);
		}
	}

	/**
	 * Write the Layout.xml document of the given style project, overwriting
	 * the existing file.
	 * 
	 * @param styleProject
	 *            the style project.
	 * @param document
	 *            the document to flush.
	 * @param monitor
	 *            the monitor about the operation.
	 * @throws IOException
	 *             if there are some I/O problems.
	 * @throws CoreException
	 *             if there are some errors.
	 * @see #readDocument(IStyleProject) for the read operation.
	 */
	public static void writeDocument(@Nonnull IStyleProject styleProject,
			@Nonnull Document document, IProgressMonitor monitor) throws IOException,
			CoreException {
		// Writing always goes through the workspace file, unlike readDocument, which uses the file
		// system for read-only projects.
		IFile file = styleProject.getProject().getFile(
				"Layout.xml");
		Preconditions.checkNotNull(file);
		Preconditions.checkNotNull(document);

		// The whole document is serialized in memory first, so a serialization failure leaves the
		// existing file untouched.
		StringWriter stringWriter = new StringWriter();

		OutputFormat outFormat = OutputFormat.createPrettyPrint();
		outFormat.setEncoding("UTF-8");

		XMLWriter xmlWriter = new XMLWriter(stringWriter, outFormat);
		// Text and attribute characters above 127 are written as character references, so the
		// serialized content stays within ASCII.
		xmlWriter.setMaximumAllowedCharacter(127);
		xmlWriter.write(document);
		xmlWriter.flush();
		xmlWriter.close();

		// The default-charset conversion gives the same bytes as the declared UTF-8 as long as the
		// output is pure ASCII.
		InputStream stream = IOUtils.toInputStream(stringWriter.toString());
		if (file.exists()) {
			// FORCE overwrites even when the workspace is out of sync with the disk, and
			// KEEP_HISTORY keeps the previous content in local history.
			file.setContents(stream, IResource.FORCE | IResource.KEEP_HISTORY,
					null);
		} else {
			// This case should never happen, but we can't know...
			RuntimeException exc = new RuntimeException("Missing file: "
					+ file + ".  Projec exits ? " 
					+ file.getProject().exists()
					);
			Logs.logError(exc, StylesPlugin.getDefault().getBundle());
			throw exc;
		}
	}

	/**
	 * Normalize the given document as the UI expects to work with a "normalized" document
	 * @param document
	 * 		the document to normalize
	 * @throws NullPointerException if document is null
	 */
	public static void normalize( Document document )
	{
		Preconditions.checkNotNull(document);
		final Element rootElement = document.getRootElement();
		ResourcesModel.normalize( rootElement );
	}

	/**
	 * Return the list of Layout parameters. If filteringType is not null
	 * the list is filtered on parameter with specified type.
	 */
	public static Collection<LayoutParameterElement> readLayoutParameters(Element layoutElement, LayoutType filteringType) {
		// A null layoutElement yields an empty, modifiable list.
		Collection<LayoutParameterElement> result = Lists.newArrayList();
		if (null != layoutElement) {
			for (Element element : Elements.elements(layoutElement)) {
				// The qualified name is compared, so a prefixed LayoutParameter element does not
				// match.
				if ( !LAYOUT_PARAMETER_TAG.equals(element.getQualifiedName())) {
					continue;
				}
				LayoutParameterElement layoutParameterInfo = LayoutParameterElement.build(element);
				// A null filteringType keeps every parameter; otherwise the type attribute must
				// equal the filter's type value exactly.
				if( filteringType != null && !layoutParameterInfo.type.equals(filteringType.getTypeValue() ) )
					// filter parameters on type
					continue;

				result.add(layoutParameterInfo);
			}
		}
		return result;
	}
	
	/**
	 * Value object for one LayoutParameter element; two parameters are equal only if name, value
	 * and type all match.
	 */
	public static final class LayoutParameterElement {

		public final String name;
		public final String value;
		public final String type;

		private LayoutParameterElement(Element element) {
			// A missing attribute becomes an empty string, so these fields are never null.
			this.name = element.attributeValue(LAYOUT_PARAMETER_NAME_ATTRIBUTE_NAME, "");
			this.value = element.attributeValue(LAYOUT_PARAMETER_VALUE_ATTRIBUTE_NAME, "");
			this.type = element.attributeValue(LAYOUT_PARAMETER_TYPE_ATTRIBUTE_NAME, "");
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj instanceof LayoutParameterElement) {
				LayoutParameterElement other = (LayoutParameterElement) obj;
				if (Objects.equal(this.name, other.name) && Objects.equal(this.value, other.value) && Objects.equal(this.type, other.type)) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(name, value, type);
		}

		public static final LayoutParameterElement build(Element element) {
			return new LayoutParameterElement(element);
		}
	}

}
