/*
 * Moves model XML elements and attributes between projects of an enterprise. Promoting detaches
 * elements from their current model, attaches them under a parent chosen in the target project,
 * then copies selected attribute values onto target elements. Demoting lets the project reorganize
 * copied elements and attaches each one to a destination. DestintationInfo pairs a file from
 * DestinationFileInfoCache with the DOM element that receives children.
 * _AbstractDestintationInfoFactory supplies the shared flow and helpers that locate standard
 * parents in Model.wr or in the multi-file Properties.wr files, while subclasses choose
 * destinations per element or attribute.
 */
package com.cyderex.ide.core.enterprise;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.io.ByteSource;
import com.cyderex.commons.base.io.Closeables2;
import com.cyderex.commons.dom4j.Documents;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.core.runtime.ProgressMonitors;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ModelAccessException;
import com.cyderex.ide.core.WRCorePlugin;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.WRImportMultiFileProjectContext;
import com.cyderex.ide.model.WebMLModelConverter;

import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.dom4j.Element;
import org.dom4j.QName;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

public
interface IDestintationInfoFactory {

	/**
	 * Immutable destination for one attach: the cached file whose document is edited and the
	 * element that becomes the new parent.
	 */
	public static final class DestintationInfo {
		public final DestinationFileInfo destinationFileInfo;
		public final Element targetParent;

		DestintationInfo(DestinationFileInfo destinationFileInfo,
				Element targetParent) {
			super();
			this.destinationFileInfo = destinationFileInfo;
			this.targetParent = targetParent;
			// The null checks run after assignment, but a null argument still makes the
			// constructor throw NullPointerException, so no instance with a null field escapes.
			Preconditions.checkNotNull(destinationFileInfo);
			Preconditions.checkNotNull(targetParent);
		}
	}
	
	/**
	 * Value object that pairs a source element with the names of its attributes to carry over
	 * during promotion.
	 */
	public static final class AttributesToMove {
		
		public final IMFElement sourceElement;
		public final Set<String> attributeNames;
		private final int fHashCode;

		public AttributesToMove(IMFElement sourceElement,
				Set<String> attributeNames) {
			super();
			this.sourceElement = sourceElement;
			Preconditions.checkNotNull(sourceElement);
			// The hash uses only the source element, which stays consistent with equals. Entries
			// for the same element with different name sets share a hash but compare unequal.
			this.fHashCode = sourceElement.hashCode();
			// A null name set becomes empty. A non-null set is wrapped as a read-only view, so
			// later changes to the caller's set still show through.
			if(attributeNames != null) {
				this.attributeNames = Collections.unmodifiableSet(attributeNames);
			} else {
				this.attributeNames = Collections.emptySet();
			}
		}
		
		@Override
		public int hashCode() {
			return fHashCode;
		}
		
		@Override
		public boolean equals(Object obj) {
			if(!(obj instanceof AttributesToMove))
				return false;
			AttributesToMove other = (AttributesToMove) obj;
			if(!Objects.equal(sourceElement, other.sourceElement))
				return false;
			if(!Objects.equal(attributeNames, other.attributeNames))
				return false;
			return true;
		}
		
	}

	/**
	 * Base implementation bound to one non-null project. Demoting throws RuntimeException unless a
	 * subclass overrides both createDemotingCopy and computeDemotingDestinationInfo.
	 */
	abstract class _AbstractDestintationInfoFactory implements IDestintationInfoFactory {

		private final IProject fProject;

		protected _AbstractDestintationInfoFactory(IProject project) {
			this.fProject = project;
			Preconditions.checkNotNull(project);
		}
		
		protected final IProject getProject() {
			return fProject;
		}
		
		public abstract DestintationInfo computePromotingDestinationInfo(
				MFElement model,
				DestinationFileInfoCache fileInfoCache);

		public abstract Element computeTargetElementForPromotingAttributeFrom(
				String attribute, IMFElement element,
				DestinationFileInfoCache fileInfoCache);

		/**
		 * An override must return a non-empty set of non-null elements, since pasteDemoting
		 * rejects anything else through Preconditions.
		 */
		public Set<Element> createDemotingCopy(Iterable<Element> copiedElements) {
			throw new RuntimeException("Unsupported method for project "
					+ getProject());
		}
		public DestintationInfo computeDemotingDestinationInfo(
				String tagQualifiedName,
				DestinationFileInfoCache fileInfoCache) {
			throw new RuntimeException("Unsupported method for project "
					+ getProject());
		}

		/**
		 * Each reorganized element is routed by its qualified tag name. A null destination means
		 * the project has no place for that tag and aborts the paste, and elements attached before
		 * the failure stay attached.
		 */
		@Override
		public final void pasteDemoting(Iterable<Element> masterCopiedElements,
				final DestinationFileInfoCache destinationFileInfoCache) {
			Preconditions.checkNotNull(masterCopiedElements);
			Preconditions.checkNotNull(destinationFileInfoCache);
			Set<Element> reorganizedElements = createDemotingCopy(masterCopiedElements);
			Preconditions.checkNotNull(reorganizedElements);
			Preconditions.checkState(!reorganizedElements.isEmpty());
			for (Element element : reorganizedElements) {
				Preconditions.checkNotNull(element);
				DestintationInfo destinationInfo = computeDemotingDestinationInfo(
						element.getQualifiedName(), destinationFileInfoCache);
				if (destinationInfo == null) {
					throw new RuntimeException("Unexpected element "
							+ element.getQualifiedName() + " ["
							+ element.valueOf("@id") + "] to append to project "
							+ getProject());
				}
				attachElement(element, destinationInfo);
			}
		}

		@Override
		public void movePromoting(Set<IMFElement> elements, 
				Set<AttributesToMove> attributesToMoveSet, 
				final DestinationFileInfoCache destinationFileInfoCache) {
			// Each element, and its model parent, must be an MFElement, or the casts throw
			// ClassCastException.
			for (final IMFElement obj : elements) {
				final MFElement mfElement = (MFElement) obj;
				final MFElement mfParent = (MFElement) mfElement
						.getParentElement();
				// The destination is computed before this element is detached, so an unplaceable
				// element aborts with itself untouched, though elements earlier in the loop are
				// already moved.
				DestintationInfo destinationInfo = computePromotingDestinationInfo(
						mfElement, destinationFileInfoCache);
				if (destinationInfo == null) {
					throw new RuntimeException("Unexpected element "
							+ mfElement.getPublicType() + " ["
							+ mfElement.valueOf("@id") + "] to append to project "
							+ getProject());
				}
				// The model tree and the DOM are detached in separate steps. A
				// ModelAccessException on the model side is ignored, and the DOM detach below
				// still runs.
				try {
					mfParent.removeChild(mfElement);
				} catch (ModelAccessException e) {
					// ignore
				}
				Element element = mfElement.getDOMElement();
				Element parent = element.getParent();
				if (parent != null) {
					parent.remove(element);
				}
				// the owner marks the promote wizard set (the second is refused once the first is set)
				for (String ownerAttribute : new String[] { "ownerProjectId", "ownerProjectName" }) {
					if (element.attribute(ownerAttribute) != null) {
						element.remove(element.attribute(ownerAttribute));
					}
				}
				// When a subclass reports a match, the element stays removed from its source and
				// is attached nowhere.
				if(alreadyExists(element, destinationInfo)) {
					continue;
				}
				attachElement(element, destinationInfo);
			}
			// Attribute promotion runs only after every element has been moved.
			if (attributesToMoveSet == null || attributesToMoveSet.isEmpty()) {
				return;
			}

			for (IDestintationInfoFactory.AttributesToMove attributesToMove : attributesToMoveSet) {
				IMFElement sourceElement = attributesToMove.sourceElement;
				for (String attrName : attributesToMove.attributeNames) {
					// attrName is a pure attribute name (without '@')
					String attrValue = sourceElement.valueOf(new StringBuilder()
							.append('@').append(attrName).toString());
					
					/*
					 * layout:layoutManager must be copied even if it has an
					 * empty value
					 */
					if (Strings.isNullOrEmpty(attrValue)
							&& !"layout:layoutManager".equals(attrName)) {
						continue;
					}
					// A null target means this attribute is not promoted for this source element.
					Element targetElement = computeTargetElementForPromotingAttributeFrom(
							attrName, sourceElement, destinationFileInfoCache);
					if (targetElement == null) {
						// attribute not promoted
						continue;
					}
					// The name is resolved through MFElementHelper for the webml model and used
					// both to read and to write on the target.
					QName attrQName = MFElementHelper.getQName(attrName,
							"webml");
					/*
					 * I retrieve the old value for comparison with attrValue
					 */
					String attrOldValue = targetElement.attributeValue(attrQName, "");
					// A missing target attribute reads as "". For example, an empty
					// layout:layoutManager against an absent target attribute compares "" with ""
					// and writes nothing, while any differing value overwrites the target.
					if (attrValue.equals(attrOldValue)) {
						continue;
					}
					targetElement.addAttribute(attrQName, attrValue);
				}
			}
		}

		/**
		 * Hook for subclasses. The default never reports a duplicate, so every moved element is
		 * attached.
		 */
		public boolean alreadyExists(Element element, DestintationInfo destinationInfo) {
			return false;
		}

		/**
		 * Actually does the attach from promoting or demoting.
		 * 
		 * @param element
		 * @param destinationInfo
		 */
		private static void attachElement(Element element,
				DestintationInfo destinationInfo) {
			// With a non-empty id, any direct child of the target parent carrying the same id
			// makes checkState throw before anything is added. Elements without an id are appended
			// unchecked.
			String id = element.attributeValue("id");
			if (!Strings.isNullOrEmpty(id)) {
				// Check if the id has been already used
				String qualifiedName = element.getQualifiedName();
				for (Object e : destinationInfo.targetParent.elements()) {
					if (e instanceof Element) {
						Element child = (Element) e;
						Preconditions
								.checkState(
										!id.equals(child.attributeValue("id")),
										"%s element with id %s already exists",
										qualifiedName, id);
					}
				}
			}
			destinationInfo.targetParent.add(element);
		}

		/**
		 * Does nothing by default; subclasses override it to support this kind of move.
		 */
		public void movePromotingElementsTo(
				TargetEnterpriseSubProjectInfo targetSubProjectInfo,
				Set<String> movedElementIds, IWebProject srcWebProject,
				List<WRImportMultiFileProjectContext.ReplaceIdInfo> replaceIdInfoList,
				final DestinationFileInfoCache destinationFileInfoCache)
				throws IOException {
		}

		/**
		 * Targets the root element of the project's Model.wr.
		 */
		protected final DestintationInfo getWebProjectDestinationInfo(
				DestinationFileInfoCache destinationFileInfoCache) {
			IFile modelFile = getProject().getFile("Model.wr");
			DestinationFileInfo destinationFileInfo = destinationFileInfoCache.get(modelFile);
			Element targetParent = destinationFileInfo.getRootElement();
			return new DestintationInfo(destinationFileInfo,
					targetParent);
		}

		protected final DestintationInfo getRunningProfilesDestinationInfo(DestinationFileInfoCache destinationFileInfoCache) {
			IFile modelFile = getProject().getFile("Model.wr");
			DestinationFileInfo destinationFileInfo = destinationFileInfoCache.get(modelFile);
			// Uses the RunningProfiles child of the Model.wr root. If that child is missing, the
			// DestintationInfo constructor throws.
			Element targetParent = (Element) destinationFileInfo.getRootElement().selectSingleNode("RunningProfiles");
			return new DestintationInfo(destinationFileInfo, targetParent);
		}
		
		protected final DestintationInfo getServiceDataProvidersDestinationInfo(DestinationFileInfoCache destinationFileInfoCache) {
			IFile modelFile = getProject().getFile("Model.wr");
			DestinationFileInfo destinationFileInfo = destinationFileInfoCache.get(modelFile);
			Element targetParent = (Element) destinationFileInfo.getRootElement().selectSingleNode("ServiceDataProviders");
			// Unlike RunningProfiles, a missing ServiceDataProviders element is created under the
			// root, so this helper always yields a parent.
			if(targetParent == null) {
				targetParent = destinationFileInfo.getRootElement().addElement("ServiceDataProviders");
			}
			return new DestintationInfo(destinationFileInfo, targetParent);
		}
		
		protected final DestintationInfo getDomainModelDestinationInfo(DestinationFileInfoCache destinationFileInfoCache) {
			// A readable Model/DomainModel/Properties.wr is used directly, and its root becomes
			// the parent.
			IFile dataModelFile = getProject().getFile("Model/DomainModel/Properties.wr");
			if (!dataModelFile.isAccessible()) {
				/*
				 * Non-multi-file
				 */
				IFile modelFile = getProject().getFile("Model.wr");

				// If the format check throws, the project is treated as multi-file and goes on to
				// the file-creation branch.
				boolean isMultiFileProject = true;
				try {
					isMultiFileProject = WebMLModelConverter
							.isMultiFileProject(modelFile);
				} catch (MFException e) {
					// ignore.
				}
				if (!isMultiFileProject) {
					DestinationFileInfo destinationFileInfo = destinationFileInfoCache.get(modelFile);
					// For a single-file project, the parent is the DomainModel child of the
					// Model.wr root.
					Element targetParent = (Element) destinationFileInfo
							.getRootElement().selectSingleNode(
									"DomainModel");
					return new DestintationInfo(destinationFileInfo,
							targetParent);
				}

				/*
				 * Multi-file
				 */
				IEPSubProject subProject = EnterpriseCore.getDefault()
						.getEPSubProject(getProject());
				// The sub project's nature must allow a domain model before the file is created.
				Preconditions.checkState(EnterpriseCore.canBeContainedBy(
						IDomainModel.class, subProject.getNatureId()));
				Writer writer = null;
				try {
					// Creates the folders, writes a Properties.wr whose root is an empty
					// DomainModel, then parses it. Any failure is logged and the method returns
					// null instead of a destination.
					byte[] data = "<DomainModel/>".getBytes();
					ByteSource in = ByteSource.wrap(data);
					Workspaces.createFolders(dataModelFile,
							ProgressMonitors.emptyMonitor());
					Workspaces.writeFile(dataModelFile, in,
							ProgressMonitors.emptyMonitor());
					Documents.parse(Workspaces.asByteSource(dataModelFile), MFRegistry.getDocumentFactory("webml"));
				} catch (Throwable e) {
					Logs.logError(e, WRCorePlugin.getDefault().getBundle());
					return null;
				} finally {
					Closeables2.closeQuietly(writer);
				}
			}
			// Confirms the file exists, whether found or just created, before it is loaded through
			// the cache.
			Preconditions.checkState(dataModelFile.isAccessible(),
					"Unaccessible file %s", dataModelFile);
			DestinationFileInfo destinationFileInfo = destinationFileInfoCache.get(dataModelFile);
			Element targetParent = destinationFileInfo.getRootElement();
			return new DestintationInfo(destinationFileInfo, targetParent);
		}

		protected final DestintationInfo getWebModelDestinationInfo(DestinationFileInfoCache destinationFileInfoCache) {
			IFile webModelFile = getProject().getFile("Model/WebModel/Properties.wr");
			// The multi-file Model/WebModel/Properties.wr root is preferred. Otherwise the
			// WebModel child of Model.wr is used, and if that child is missing the constructor
			// throws.
			if (webModelFile.isAccessible()) {
				DestinationFileInfo destinationFileInfo = destinationFileInfoCache.get(webModelFile);
				Element targetParent = destinationFileInfo.getRootElement();
				return new DestintationInfo(destinationFileInfo,
						targetParent);
			} else {
				IFile modelFile = getProject().getFile("Model.wr");
				DestinationFileInfo destinationFileInfo = destinationFileInfoCache.get(modelFile);
				Element targetParent = (Element) destinationFileInfo
						.getRootElement().selectSingleNode("WebModel");
				return new DestintationInfo(destinationFileInfo,
						targetParent);
			}
		}
	}

	/**
	 * @param elements the elements to move if any
	 * @param attributesToMoveSet the attributes to move/copy to some destination elements. 
	 * @param destinationFileInfoCache cache of the destination files
	 */
	
	void movePromoting(Set<IMFElement> elements, Set<AttributesToMove> attributesToMoveSet,
			DestinationFileInfoCache destinationFileInfoCache);

	void movePromotingElementsTo(
			TargetEnterpriseSubProjectInfo targetSubProjectInfo,
			Set<String> movedElementIds,
			IWebProject srcWebProject,
			List<WRImportMultiFileProjectContext.ReplaceIdInfo> replaceIdInfos, 
			DestinationFileInfoCache destinationFileInfoCache)
			throws IOException;

	/**
	 * The base class implements this as a final method that delegates the reorganizing and routing
	 * to overridable hooks.
	 */
	void pasteDemoting(Iterable<Element> copiedElements,
			final DestinationFileInfoCache destinationFileInfoCache);

}
