/*
 * Builds one dom4j Document for a project's model by walking its Model folder tree. Model.wr at
 * the project root becomes the document, and each subfolder's Properties.wr and other element
 * files are parsed and appended under the element of the folder that holds them. readModel
 * recurses folder by folder in name order, while readAndAppendDOMSegment parses one file,
 * optionally rewrites project ids in its text, checks its id against its folder path and attaches
 * it. A ReaderContext carries the shared parser, optional file filter, id replacer, progress
 * monitor and the map of loaded elements, and its monitor must be set up once before loading.
 */
package com.cyderex.ide.core.resources;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static com.google.common.base.Strings.isNullOrEmpty;
import static com.google.common.base.Strings.nullToEmpty;

import com.google.common.collect.Lists;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFModelConverter;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.startup.commons.resources.ResourceHelper;
import com.cyderex.ide.core.WRCoreDebug;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.model.Constants;

import java.io.File;
import java.io.InputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class MultiFileProjectLoader {
	/**
	 * Per-load state shared by every recursive call; one instance serves a single readModel run
	 * because its monitor can be initialised only once.
	 */
	public static final class ReaderContext {
		private final SAXReader xmlReader = MFPlugin.createReader("webml");
		private final IValidation fileAccepter;
		private final MultiFileProjectSaver.IProjectIdsReplacer epProjectIds;
		/**
		 * Filled as each file is parsed, mapping the file to its root element after that element
		 * has been attached to the combined tree.
		 */
		private final Map<IFile, Element> dom4jElementsByFiles = new HashMap<IFile, Element>();

		private final IProgressMonitor fMonitor;
		private SubMonitor subMonitor;

		/**
		 * Monitor units left over after one unit per file; createBindingSubMonitor hands them to
		 * the work that follows loading.
		 */
		private int overheadSteps;

		public ReaderContext(IValidation fileAccepter,
				MultiFileProjectSaver.IProjectIdsReplacer epProjectIds, IProgressMonitor monitor) {
			this.fileAccepter = fileAccepter;
			this.epProjectIds = epProjectIds;
			this.fMonitor = checkNotNull(monitor != null ? monitor
					: new NullProgressMonitor());
		}

		public Map<IFile, Element> getDom4jElementsByFiles() {
			return Collections.unmodifiableMap(dom4jElementsByFiles);
		}

		private SubMonitor initLoadingMonitor(int steps) {
			final int originalSteps = steps;
			checkState(subMonitor == null, "SubMonitor already created");
			// Example: 10 files gives 11 steps, then 11*120/100 = 13, so overheadSteps = 13 - 10 =
			// 3; with 0 files it is 1 step and 1 overhead step.
			steps = Math.max(steps, 0) + 1; // increase one step for root Model
			// element
			steps = (steps * (100 + 20)) / 100; // increase estimated steps of
			// 20% for app overhead
			overheadSteps = Math.max(steps - originalSteps, 0);
			this.subMonitor = SubMonitor.convert(fMonitor, steps);
			return subMonitor;
		}

		/**
		 * Consumes one monitor unit per loaded file and turns a cancel request into
		 * InterruptedException, which the public readModel converts to MFException.
		 */
		private void subTask(final String name) throws InterruptedException {
			subMonitor.subTask(name);
			subMonitor.worked(1);
			if (subMonitor.isCanceled()) {
				throw new InterruptedException();
			}
		}

		/**
		 * Requires initLoadingMonitor to have run, otherwise subMonitor is null.
		 */
		public SubMonitor createBindingSubMonitor() {
			return subMonitor.newChild(overheadSteps);
		}
	}

	public static Document readModel(final IProject project,
			final @Nonnull ReaderContext readerContext) throws MFException,
			CoreException {
		if (project == null || !project.exists()) {
			throw new MFException("Could not read from a null project");
		}

		checkNotNull(readerContext, "Missing context");
		final long startTime = System.currentTimeMillis();

		final IFolder modelFolder = project.getFolder("Model");
		final Set<IFile> files = MultiFileProjectSaver.getModelFiles(project,
				true);
		// The monitor is sized from the full model file set before any folder is read.
		readerContext.initLoadingMonitor(files.size());
		Document doc = null;
		try {
			doc = readModel(modelFolder, null, null, readerContext);
		} catch (final InterruptedException e) {
			MFException exception = new MFException(
					"Opening was canceled by the user.");
			exception.setStackTrace(new StackTraceElement[0]);
			throw exception;
		}
		if (EnterpriseCore.isEnabled()) {
			if (WRCoreDebug.ENTERPRISE_PROJECT.isEnabled()) {
				WRCoreDebug.ENTERPRISE_PROJECT
						.debug("[%s] Read document of project %s in %s [ms]",
								MultiFileProjectLoader.class, project,
								System.currentTimeMillis() - startTime);
			}
		}
		return doc;
	}

	/**
	 * Returns parentDoc unchanged when the folder has no main file or the filter rejects it, which
	 * also skips the folder's whole subtree; for the root call parentDoc is null and the returned
	 * document is the one read from Model.wr.
	 */
	private static final Document readModel(final IFolder elementFolder,
			Document parentDoc, String projectId,
			final ReaderContext readerContext) throws MFException,
			CoreException, InterruptedException {
		final String elementFolderName = elementFolder.getName();
		final String elementFolderFullPath = elementFolder.getLocation()
				.toFile().getAbsolutePath();

		// getting the main model file
		IFile elementFile;
		final boolean isRootElement = elementFolderName
				.equals("Model");
		if (isRootElement) {
			final IProject project = elementFolder.getProject();
			// The root's main file sits at the project root beside the Model folder, not inside
			// it.
			elementFile = project.getFile("Model.wr");
		} else {
			elementFile = elementFolder.getFile("Properties.wr");
		}
		if (!elementFile.exists()) {
			return parentDoc;
		}

		if (readerContext.fileAccepter != null
				&& !readerContext.fileAccepter.acceptFile(elementFile)) {
			return parentDoc;
		}

		// appending main model markup to parent
		Document docElement = null;
		// The main file is appended to the caller's document, while the folder's other files are
		// appended to the main file's own document.
		final Documents docs = readAndAppendDOMSegment(elementFile, parentDoc,
				isRootElement, elementFolderName, elementFolderFullPath,
				projectId, readerContext);
		parentDoc = docs.parentDoc;
		docElement = docs.docElement;
		// A non-root main file may switch projectId through its ownerProjectId, and that id is
		// then used for its sibling files and subfolders.
		projectId = docs.projectId;
		// getting other files through homonym elements and appending them to
		// root
		if (elementFolder.isAccessible()) {
			for (final IFile file : MultiFileProjectSaver
					.findElementFiles(elementFolder)) {
				// skipping previously processed file
				if (file.equals(elementFile)) {
					continue;
				}
				if (readerContext.fileAccepter != null
						&& !readerContext.fileAccepter.acceptFile(file)) {
					continue;
				}
				readAndAppendDOMSegment(file, docElement, isRootElement,
						elementFolderName, elementFolderFullPath, projectId,
						readerContext);
			}
		}
		// Fails when the main file yielded no root element, since nothing could be attached
		// beneath it.
		if (docElement == null || docElement.getRootElement() == null) {
			throw new MFException("Missing document "
					+ elementFile.getFullPath());
		}
		if (elementFolder.isAccessible()) {
			final List<IFolder> subFolders = Lists.newArrayList();
			for (final IResource resource : elementFolder.members()) {
				if (resource instanceof IFolder) {
					IFolder subFolder = (IFolder) resource;
					String folderName = resource.getName();
					// Reserved team folders are not model content and are never recursed into.
					if (!ResourceHelper.RESERVED_TEAM_FOLDER_NAMES
							.contains(folderName)) {
						subFolders.add(subFolder);
					}
				}
			}
			// Sorting by name fixes the order in which sibling subtrees are appended to the parent
			// element.
			Collections.sort(subFolders, new Comparator<IFolder>() {
				@Override
				public int compare(IFolder o1, IFolder o2) {
					String n1 = o1.getName();
					String n2 = o2.getName();
					return n1.compareTo(n2);
				}
			});
			for (final IFolder subFolder : subFolders) {
				readModel(subFolder, docElement, projectId, readerContext);
			}
		}
		return parentDoc;
	}

	/**
	 * Filter consulted for every candidate file; NO_REQUIRED_UPDATER accepts all files.
	 */
	public static interface IValidation {
		public static final IValidation NO_REQUIRED_UPDATER = new IValidation() {
			@Override
			public boolean acceptFile(IFile file) {
				return true;
			}
		};

		public boolean acceptFile(IFile file);
	}

	public static final IPath getRelativePath(IFile file) {
		IPath path = file.getFullPath();
		// Drops up to three leading segments but always keeps the last: /proj/Model/Area1/Page.wr
		// becomes Page.wr, /proj/Model.wr also becomes Model.wr, and a one-segment path is left as
		// is.
		int cnt = Math.min(path.segmentCount() - 1, 3);
		if (cnt > 0) {
			path = path.removeFirstSegments(cnt);
		}
		return path;
	}

	/**
	 * Carries the three values that readAndAppendDOMSegment updates back to readModel.
	 */
	private static final class Documents {
		final Document parentDoc;
		final Document docElement;
		final String projectId;

		private Documents(Document parentDoc, Document docElement, String projectId) {
			super();
			this.parentDoc = parentDoc;
			this.docElement = docElement;
			this.projectId = projectId;
		}
	}

	private static final Documents readAndAppendDOMSegment(final IFile file,
			Document parentDoc, final boolean isRootElement,
			final String elementFolderName,
			final String elementFolderFullPath, String projectId,
			final ReaderContext readerContext) throws MFException,
			CoreException, InterruptedException {
		if (WRCoreDebug.ENTERPRISE_PROJECT.isEnabled()
				&& "".equals("2")) {
			WRCoreDebug.ENTERPRISE_PROJECT.debug(
					"[%s].readAndAppendDOMSegment: %s",
					MultiFileProjectLoader.class, file);
		}
		// Called outside the try so a cancel propagates as InterruptedException instead of being
		// wrapped in the catch below.
		readerContext.subTask("Loading " + getRelativePath(file));
		Document docElement = null;
		InputStream inStream = null;
		String fileName = file.getName();
		try {

			inStream = file.getContents();
			// With a non-empty replacer the whole file is read as text in its own charset,
			// rewritten, and re-encoded with the same charset for the parser.
			if (readerContext.epProjectIds != null
					&& !readerContext.epProjectIds.isEmpty()){
				String encoding = file.getCharset();
				String content = IOUtils.toString(inStream, encoding);
				// The original stream is closed here because the finally block only closes the
				// replacement stream.
				inStream.close();
				content = readerContext.epProjectIds.replacePhysicalToLocic(content, file);
				inStream = IOUtils.toInputStream(content, encoding);
			}
			
			try {
				docElement = readerContext.xmlReader.read(inStream);
			} catch (final DocumentException e) {
				final String msg = e.getLocalizedMessage();
				// Parse errors carry a filler that records the message and file on the model, and
				// name a UI handler class for them.
				throw new IMFModelConverter.ModelConverterException(msg, file.getProject(),
						new LoadingDocumentExceptionModelFiller(msg, file),
						"com.cyderex.ide.ui.editors.LoadingDocumentExceptionHandler",
						null);
			}
			checkNotNull(docElement);
			final Element currentRootElement = docElement.getRootElement();
			final String currentRootElementId = currentRootElement
					.attributeValue("id");
			// Only the root file defines the project id, from its own id attribute; a second root
			// file would fail this check.
			if (isRootElement) {
				checkState(projectId == null, "Unexpected project id %s",
						projectId);
				projectId = currentRootElementId;
			} else {
				final String ownerProjectId = currentRootElement
						.attributeValue("ownerProjectId");
				if (!isNullOrEmpty(ownerProjectId)) {
					projectId = ownerProjectId;
				}
			}
			checkFolderName(currentRootElement, isRootElement,
					elementFolderName, elementFolderFullPath, fileName,
					projectId);
			// The first file read becomes the document itself; later ones have their root element
			// moved under the parent's root.
			if (parentDoc == null) {
				parentDoc = docElement;
			} else {
				final Element parentRootElement = parentDoc.getRootElement();
				parentRootElement.add(currentRootElement);
			}
			readerContext.dom4jElementsByFiles.put(file, currentRootElement);
		} catch (final Throwable e) {
			// cleaning stacktrace as we don't want show underlying exception in
			// this point
			e.setStackTrace(new StackTraceElement[0]);
			// Any failure, including failed checks and parse errors, is rethrown as an MFException
			// naming the file, with stack traces cleared.
			final MFException exc = new MFException("Error loading file "
					+ file, e);
			exc.setStackTrace(new StackTraceElement[0]);
			// at this point we throw a custom exception with the related file
			throw exc;
		} finally {
			IOUtils.closeQuietly(inStream);
		}
		return new Documents(parentDoc, docElement, projectId);
	}

	/**
	 * Throws IllegalStateException when a file's root element does not match where it sits in the
	 * folder tree.
	 */
	private static final void checkFolderName(
			final Element currentElement, final boolean isRootElement,
			final String elementFolderName,
			final String elementFolderFullPath, String fileName,
			final String projectId) {
		if (isRootElement) {
			checkState("Model".equals(elementFolderName),
					"elementFolderName=%s", elementFolderName);
		} else {
			// Without an id the tag name must equal the folder name; with an id, it must start
			// with projectId# and match the folder path.
			final String rootElementId = currentElement.attributeValue("id");
			if (isNullOrEmpty(rootElementId)) {
				final String tagName = currentElement.getQualifiedName();
				checkState(tagName.equals(elementFolderName),
						"tagName=%s elementFolderName=%s", tagName,
						elementFolderName);
			} else {
				if (!isNullOrEmpty(projectId)) {
					final String startingStr = projectId + '#';
					checkState(rootElementId.startsWith(startingStr),
							"%s does not start with %s", rootElementId,
							startingStr);
				}

				// Points just past the last "/Model/" in the path; the first folder below Model is
				// then dropped, so .../Model/sv1/area1 yields area1, and with project P the
				// expected id is P#area1.
				final int modelIndex = elementFolderFullPath
						.lastIndexOf(File.separatorChar
								+ "Model"
								+ File.separatorChar)
						+ 1 + "Model".length() + 1;
				final String subPath = elementFolderFullPath
						.substring(modelIndex);
				// When there is no further separator, indexOf returns -1 and the +1 keeps the
				// whole sub-path.
				final int separatorIndex = subPath
						.indexOf(File.separatorChar) + 1;
				String expectedRootElementId = subPath.substring(separatorIndex)
						.replace(File.separatorChar, '#');

				if (!isNullOrEmpty(projectId)) {
					expectedRootElementId = projectId + '#'
							+ expectedRootElementId;
				}

				// Files other than Properties.wr add their base name, so Page1.wr extends the
				// expected id with the separator and Page1.
				if (!"Properties.wr".equals(fileName)) {
					expectedRootElementId += Constants.ID_SEPARATOR_PATH
							+ StringUtils.substringBeforeLast(fileName, ".");
				}
				// Only a suffix match is required, so the actual id may omit leading parts of the
				// expected one.
				checkState(expectedRootElementId.endsWith(rootElementId),
						"elementFolderName=%s rootElementId=%s  expectedRootElementId=%s",
						elementFolderName, rootElementId, expectedRootElementId);
			}
		}
	}

	/**
	 * Stores a load error on the root element as attributes so it can be shown from the model; the
	 * message is never null.
	 */
	public static final class LoadingDocumentExceptionModelFiller implements
			IMFModelConverter.ModelConverterException.IModelFiller {
		public static final String MESSAGE_ATTRIBUTE_NAME = "wrExceptionMessage";
		public static final String FILE_ATTRIBUTE_NAME = "wrExceptionFile";

		private final String message;
		private final String fileFullPath;

		private LoadingDocumentExceptionModelFiller(String message, IFile file) {
			this.message = nullToEmpty(message);
			this.fileFullPath = file != null ? file.getFullPath().toString()
					: null;
		}

		@Override
		public void fill(@Nonnull IMFRootElement rootElement) {
			// Assumes the root element is an MFElement; any other implementation fails with
			// ClassCastException.
			final MFElement element = (MFElement) rootElement;
			element.setAttribute(MESSAGE_ATTRIBUTE_NAME, message);
			// The file attribute is written only when a file was given.
			if (!isNullOrEmpty(fileFullPath)) {
				element.setAttribute(FILE_ATTRIBUTE_NAME, fileFullPath);
			}
		}
	}
}
