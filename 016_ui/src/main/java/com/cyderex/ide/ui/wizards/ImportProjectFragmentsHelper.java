package com.cyderex.ide.ui.wizards;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.FilteredXMLWriter;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.startup.commons.UnmodifiablePair;
import com.cyderex.generator.helpers.MultiFileHelper;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IContextParameter;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.ISMTPServer;
import com.cyderex.ide.model.IServiceDataProviders;
import com.cyderex.ide.model.ISubType;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.IWebServiceProvider;
import com.cyderex.ide.model.IXsdProvider;
import com.cyderex.ide.model.MultiFileProjectConverterHelper;
import com.cyderex.ide.model.WRImportMultiFileProjectContext;
import com.cyderex.ide.model.WebMLModelConverter;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.units.core.IComponentProperty;
import com.cyderex.ide.units.core.IPluginProperty;
import com.cyderex.ide.units.core.IPluginPropertyHolder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Static helpers for importing model fragments from a source project: computing which referenced
 * elements the selection needs and which are already in the target, then writing the fragments,
 * bundles and project references into the target project.
 */
public final class ImportProjectFragmentsHelper {
	
	public final static boolean DEBUG = false;

	private ImportProjectFragmentsHelper() {
	}

	/**
	 * Returns the IDs of all elements required by the {@code mfSourceElement} element
	 * 
	 * @param mfSourceElement
	 * @param alreadyRequiredIds
	 * @param componentsProjectType
	 * @return the required IDs
	 */
	private static Collection<RequiredId> getRequiredIds(IMFElement mfSourceElement, Set<String> alreadyRequiredIds, ComponentsProjectType componentsProjectType) {
		// Walks id-ref attributes, plugin properties and children recursively. alreadyRequiredIds
		// is shared across the whole walk and mutated, so each id is reported at most once per
		// top-level call. A null element yields an immutable empty set, so callers must not add to
		// the result.
		Collection<RequiredId> requiredIds;
		if (mfSourceElement == null) {
			requiredIds = Collections.emptySet();
		} else {
			Collection<IMFElement> dataModelElementsRefercencingDatabase = new HashSet<IMFElement>();
			requiredIds = new HashSet<RequiredId>();
			AbstractMFClipboardHandler clipboardHandler = (AbstractMFClipboardHandler) mfSourceElement.getClipboardHandler();
			if (clipboardHandler != null) {
				for (IClipboardAttributeDescriptor attrDescr : clipboardHandler.getAttributesToCopy()) {
					if (!attrDescr.isIdRefsType()) {
						continue;
					}
					_processAttrRef(
							mfSourceElement, 
							attrDescr.getAttributeName(), 
							requiredIds, 
							dataModelElementsRefercencingDatabase,
							alreadyRequiredIds,
							componentsProjectType);
				}
	            IPluginPropertyHolder unitPropHolder = UnitHelper.getPluginPropertyHolder(mfSourceElement,componentsProjectType);
	            if (unitPropHolder != null) {
	                List<IPluginProperty> unitProperties = unitPropHolder.getProperties();
	                for (IPluginProperty property : unitProperties) {
	                    String attrName = property.get("attributeName");
	                    if (StringUtils.isBlank(attrName)) {
	                    	continue;
	                    }
						// Sort-attribute properties hold the reference on child elements selected
						// by elementName, not on the element itself.
						if (IComponentProperty.Type.SORT_ATTRIBUTES == property.getPropertyType()) {
							List<IMFElement> subChildren = mfSourceElement.selectElements(property.get("elementName"));
							for (IMFElement subChild : subChildren) {
								_processAttrRef(
										subChild, 
										attrName, 
										requiredIds, 
										dataModelElementsRefercencingDatabase,
										alreadyRequiredIds,
										componentsProjectType);								
							}
						} else {
							_processAttrRef(
									mfSourceElement, 
									attrName, 
									requiredIds, 
									dataModelElementsRefercencingDatabase,
									alreadyRequiredIds,
									componentsProjectType);
						}
	                }
	            }
				// Referenced domain classes and associations are scanned once each, even when their
				// id was already required. This lets their own references, such as a database, be
				// collected too.
				for (IMFElement elem : dataModelElementsRefercencingDatabase) {
					if (alreadyRequiredIds.add(SCANNED_DATA_MODEL_MARK + elem.valueOf("@id"))) {
						requiredIds.addAll(getRequiredIds(elem, alreadyRequiredIds, componentsProjectType));
					}
				}
				// Children are scanned so that references anywhere inside the subtree count as
				// requirements of this element.
				for (IMFElement child : mfSourceElement.selectElements("*")) {
					requiredIds.addAll(getRequiredIds(child, alreadyRequiredIds, componentsProjectType));
				}
			}
		}
		return requiredIds;
	}
	
	private static final String SCANNED_DATA_MODEL_MARK = "\u0000scanned:";

	private static void _processAttrRef(
			IMFElement mfSourceElement, String attrName, 
			Collection<RequiredId> requiredIds, 
			Collection<IMFElement> dataModelElementsRefercencingDatabase, 
			Set<String> alreadyRequiredIds,
			ComponentsProjectType componentsProjectType) {
		
		Collection<IMFElement> newReferencedElements = new HashSet<IMFElement>();
		
		String value = mfSourceElement.valueOf('@' + attrName);
		if (StringUtils.isBlank(value)) {
			return;
		}		
		// Splits on every '.' or ' ' character, treating adjacent separators as one. For example,
		// "a1 b2.c3" gives a1, b2 and c3. Ids that resolve to nothing are skipped.
		for (String idRef : StringUtils.split(value, ". ")) {
			IMFElement refElem = mfSourceElement.getElementById(idRef);
			if (refElem == null) {
				continue;
			}
			// A role is never required on its own; its parent association is required instead.
			if (refElem instanceof IAssociationRole) {
				refElem = refElem.getParentElement();
			}
			String refElemId = refElem.valueOf("@id");

			// Only ids seen for the first time are recorded and queued for a recursive scan. The
			// set is updated in the same step so that later references to the same id are ignored.
			if (!alreadyRequiredIds.contains(refElemId)) {
				newReferencedElements.add(refElem);
				requiredIds.add(new RequiredId(refElemId, refElem.getPublicType()));
				alreadyRequiredIds.add(refElemId);
			}

			if (refElem instanceof IDomainClass) {
				dataModelElementsRefercencingDatabase.add(refElem);
			} else if (refElem instanceof IAssociation) {
				// An association always pulls in both its source and target classes, each recorded
				// once by id.
				IAssociation rel = (IAssociation)refElem;
				dataModelElementsRefercencingDatabase.add(rel);
				IDomainClass srcEntity = rel.getSourceDomainClass();
				dataModelElementsRefercencingDatabase.add(srcEntity);
				
				String srcId = srcEntity.valueOf("@id");
				if (!alreadyRequiredIds.contains(srcId)) {
					newReferencedElements.add(srcEntity);
					requiredIds.add(new RequiredId(srcId, srcEntity.getPublicType()));
					alreadyRequiredIds.add(srcId);
				}
				IDomainClass tgxEntity = rel.getTargetDomainClass();
				dataModelElementsRefercencingDatabase.add(tgxEntity);
				
				String tgxId = tgxEntity.valueOf("@id");
				if (!alreadyRequiredIds.contains(tgxId)) {
					newReferencedElements.add(tgxEntity);
					requiredIds.add(new RequiredId(tgxId, tgxEntity.getPublicType()));
					alreadyRequiredIds.add(tgxId);
				}
			}					
		}
		
		// Recursion runs after the loop so that every element newly found in this attribute is
		// scanned for its own requirements.
		for (IMFElement elem : newReferencedElements) {
			requiredIds.addAll(getRequiredIds(elem, alreadyRequiredIds, componentsProjectType));
		}
	}
	
	/**
	 * Has no equals or hashCode, so sets of RequiredId compare by identity. Deduplication by id
	 * relies on the alreadyRequiredIds set, not on the collection holding these objects.
	 */
	public final static class RequiredId {
		public final String id;
		public final Class<? extends IMFElement> referencedElementPublicType;
		public RequiredId(String id, Class<? extends IMFElement> referencedElementPublicType) {
			this.id = id;
			this.referencedElementPublicType = referencedElementPublicType;
		}
	}

    private final static String MODEL_ID = "webml";

    /**
     * Read once at class initialisation from the "webml" model factory. It decides whether a
     * fragment is written as a single file or as a folder.
     */
    private final static Set<String> LEAF_ROOT_QUALIFIED_NAMES = Collections.unmodifiableSet(MFRegistry.getModelFactory(MODEL_ID).getLeafRootConstructorQualifiedNames());

	/**
	 * Get the required ids by the {@code mfSourceElement} element. The ids of the required elements that are imported along with
	 * {@code allIdsToImport}, or that already exist in the target model, are not added to the returned set.
	 * 
	 * @param mfSourceElement
	 * @param allIdsToImport
	 * @param importProjectFragmentsContext
	 * @param requiredElementsAlreadyExisting
	 * @return the ids of the required elements missing in the target model
	 */
	private static Collection<String> computeMissingRequiredIds(IMFElement mfSourceElement, Collection<String> allIdsToImport, ImportProjectFragmentsContext importProjectFragmentsContext, Collection<RequiredId> requiredElementsAlreadyExisting) {
		// alreadyAddedIds is local to one call. The same existing target id can therefore be added
		// to requiredElementsAlreadyExisting by several calls; importFragments deduplicates it
		// later.
		Set<String> alreadyAddedIds = new HashSet<String>();
		Collection<String> missingRequiredIds = new HashSet<String>();
		ComponentsProjectType componentsProjectType = ComponentsProjectType.getSupportedType(importProjectFragmentsContext.targetProject);
		Collection<RequiredId> requiredIds = getRequiredIds(mfSourceElement, new HashSet<String>(), componentsProjectType);
		for (RequiredId requiredId : requiredIds) {
			String id = requiredId.id;
			// Ids inside the selection itself are never missing, because they are imported along
			// with it.
			if (allIdsToImport.contains(id)) {
				continue;
			}
			String finalId = MFElementHelper.getFinalId(id);
			// The reserved check uses the raw id. Reserved ids keep their final id unprefixed; all
			// others are looked up as prefix + final id.
			if (!ImportProjectFragmentsContext.RESERVED_IDS.contains(id)) {
				// replace oldId by id with the id prefix  
				finalId = importProjectFragmentsContext.getIdPrefix() + finalId;
			}
			boolean found = false;
			// This is a reverse lookup over the map values, which is a linear scan for each
			// required id. A match records the map key, not the value, as the existing element.
			for (Map.Entry<String, String> entry : importProjectFragmentsContext.sourceIdsMap.entrySet()) {
				if (finalId.equals(entry.getValue())) {
					String id2 = entry.getKey();
					if (!alreadyAddedIds.contains(id2)) {
						requiredElementsAlreadyExisting.add(new RequiredId(id2, requiredId.referencedElementPublicType));
						alreadyAddedIds.add(id2);
						found = true;
						break;
					}
				}
			}
			if (!found) {
				// missing required element
				missingRequiredIds.add(id);
			}
		}
		return missingRequiredIds;
	}
	
	/**
	 * Compute missing required elements in the target model from the given {@code sourceElementsToImport} elements to be imported
	 * 
	 * @param sourceElementsToImport
	 * @param requiredElementsAlreadyExisting
	 * @param missingRequiredOtherElements
	 * @param missingRequiredSubTypes
	 * @param missingRequiredContextParameters
	 * @param missingRequiredDatabases
	 * @param missingRequiredSMTPServers
	 * @param missingRequiredWebProviders
	 * @param missingRequiredXsdProviders
	 * @param missingDomainModelElements
	 * @param importProjectFragmentsContext
	 */
	public static void computeMissingRequiredElements(
			Collection<IMFElement> sourceElementsToImport,
			Collection<RequiredId> requiredElementsAlreadyExisting,
			Collection<IMFElement> missingRequiredOtherElements,
			Collection<ISubType> missingRequiredSubTypes,
			Collection<IContextParameter> missingRequiredContextParameters,
			Collection<IDatabase> missingRequiredDatabases,
			Collection<ISMTPServer> missingRequiredSMTPServers,
			Collection<IWebServiceProvider> missingRequiredWebProviders,
			Collection<IXsdProvider> missingRequiredXsdProviders,
			Map<String, UnmodifiablePair<String, String>> missingDomainModelElements,
			ImportProjectFragmentsContext importProjectFragmentsContext) {
		
		IWebProject sourceRootElement = importProjectFragmentsContext.getSourceRootElement(); // the source model (root node) from which the elements are imported
		// Collects the ids of the selected elements and of all their descendants. Elements without
		// an id attribute give "" and are skipped.
		Collection<String> allIdsToImport = new HashSet<String>();
		for (IMFElement mfSourceElement : sourceElementsToImport) {
			String id = mfSourceElement.valueOf("@id");
			if (!"".equals(id)) {
				allIdsToImport.add(id);
			}
			List<IMFElement> children = mfSourceElement.selectElements(".//*");
			for (IMFElement child : children) {	
				id = child.valueOf("@id");
				if (!"".equals(id)) {
					allIdsToImport.add(id);
				}
			}
		}
		Collection<String> missingRequiredIds = new HashSet<String>();
		for (IMFElement mfSourceElement : sourceElementsToImport) {
			Collection<String> localMissingRequiredIds = computeMissingRequiredIds(mfSourceElement, allIdsToImport, importProjectFragmentsContext, requiredElementsAlreadyExisting);
			if (localMissingRequiredIds != null && !localMissingRequiredIds.isEmpty()) {
				missingRequiredIds.addAll(localMissingRequiredIds);
			}
		}
		for (String missingRequiredId : missingRequiredIds) {
			// Missing ids were found through getElementById on the source model, so they are
			// expected to resolve in the source root.
			IMFElement requiredElement = sourceRootElement.getElementById(missingRequiredId);
			Class<? extends IMFElement> publicType = requiredElement.getPublicType();
            if (publicType ==  ISubType.class) {
            	missingRequiredSubTypes.add((ISubType) requiredElement);
            } else if (publicType == IContextParameter.class) {
            	missingRequiredContextParameters.add((IContextParameter) requiredElement);
            } else if (publicType ==  IDatabase.class) {
            	missingRequiredDatabases.add((IDatabase) requiredElement);
            } else if (publicType ==  ISMTPServer.class) {
            	missingRequiredSMTPServers.add((ISMTPServer) requiredElement);
            } else if (publicType ==  IWebServiceProvider.class) {
            	missingRequiredWebProviders.add((IWebServiceProvider) requiredElement);
            } else if (publicType ==  IXsdProvider.class) {
            	missingRequiredXsdProviders.add((IXsdProvider) requiredElement);
            } else if (publicType == IDomainClass.class || publicType == IAssociation.class) {
            	// The map value is a pair naming the target container. Classes and associations go
            	// under "DomainModel"; attributes go under their parent class id.
            	missingDomainModelElements.put(missingRequiredId, new UnmodifiablePair<String, String>("DomainModel", "DomainModel"));
            } else if (publicType == IAttribute.class) {
            	String parentEntityId = requiredElement.getParentElement().valueOf("@id");
            	// An attribute whose class is itself missing is not listed separately, because
            	// importing the class brings the attribute with it.
            	if (!missingRequiredIds.contains(parentEntityId)) {
            		missingDomainModelElements.put(missingRequiredId, new UnmodifiablePair<String, String>(parentEntityId, "DomainModel"));
            	}
            } else {
            	missingRequiredOtherElements.add(requiredElement);
            }
        }
	}

	/**
	 * Imports the fragments computed by the given context into the target project.
	 * 
	 * @param importProjectFragmentsContext
	 * @param requiredElementsAlreadyExisting
	 * @param monitor
	 */
	public static void importFragments(ImportProjectFragmentsContext importProjectFragmentsContext, Collection<RequiredId> requiredElementsAlreadyExisting, IProgressMonitor monitor) {
		// The steps run in a fixed order: save prefix, rename source ids, compute fragments,
		// simplify ids, simplify target elements, write fragments, fix ids and flows, write
		// bundles, update project references. Any failure skips all remaining steps, is logged
		// rather than rethrown, and leaves earlier changes in place.
		MFUpdater.MFUpdaterDebugInfo debugInfo = MFUpdater.MFUpdaterDebugInfo.get();
	    try {
	        // Ten ticks are budgeted. The counter drops by one per step, even where worked(2) is
	        // reported, and the asserts stop a step from being added past the budget.
	        int monitorSize = 10; 
			if (monitor != null) {
				monitor.beginTask("Importing fragments ", monitorSize);
			}
	
			// saves the elements identifiers prefix in the target project
			if (monitor != null) {
				monitor.subTask("save id prefix");
			}
			try {
				String idPrefix = importProjectFragmentsContext.getIdPrefix();
				ProjectImportPropertiesHelper.saveProjectImportProperties(importProjectFragmentsContext.targetProject, importProjectFragmentsContext.sourceProject, importProjectFragmentsContext.getProps(), idPrefix);
			} catch (Throwable ex) {
				throw createRuntimeException("Cannot save id prefix", ex);
			}
			if (monitor != null) {
				monitor.worked(1);
				monitorSize--;
				Assert.isTrue(monitorSize >= 0);
				monitor.subTask("");
			}
	
			// add the id prefix to all imported elements identifiers ; 
			if (monitor != null) {
				monitor.subTask("insert id prefix");
			}
			IWebProject sourceRootElement = null;
			try {
				List<WRImportMultiFileProjectContext.ReplaceIdInfo> list =  new ArrayList<WRImportMultiFileProjectContext.ReplaceIdInfo>();
				sourceRootElement = importProjectFragmentsContext.getSourceRootElement();
				// BundleKey children are excluded from id replacement; bundles are handled in a
				// later step.
				List<IMFElement> children = sourceRootElement.selectElements("*[not(self::BundleKey)]");// exclude bundle 
				Map<String, String> oldId2newIdMap = importProjectFragmentsContext.getOldId2newIdMap();
				for (IMFElement child : children) {
					list.addAll(MultiFileProjectConverterHelper.replaceIdForElement(child, sourceRootElement, oldId2newIdMap, null));
				}
			} catch (Throwable ex) {
				throw createRuntimeException("Cannot replace ids with id prefix", ex);
			}
			if (monitor != null) {
				monitor.worked(1);
				monitorSize--;
				Assert.isTrue(monitorSize >= 0);
				monitor.subTask("");
			}
	
			// compute the fragments to insert
			if (monitor != null) {
				monitor.subTask("Build new fragments");
			}
			Collection<Element> sourceFragments;
			Collection<ImportProjectFragmentsContext.Coupling> couplings;
			try {
				sourceFragments = new HashSet<Element>();
				couplings = importProjectFragmentsContext.computeFragments();
				for (ImportProjectFragmentsContext.Coupling coupling : couplings) {
					sourceFragments.add(coupling.getSourceFragment());
				}
			} catch (Throwable ex) {
				throw createRuntimeException("Cannot compute fragments", ex);
			}
			if (monitor != null) {
				monitor.worked(1);
				monitorSize--;
				Assert.isTrue(monitorSize >= 0);
				monitor.subTask("");
			}
	
			// simplifies ids
			if (monitor != null) {
				monitor.subTask("update all identifiers ");
			}
			try {
				MultiFileHelper.multiSimplifyIds(
						((MFElement) sourceRootElement).getDOMElement(), 
						sourceFragments);
			} catch (Throwable ex) {
				throw createRuntimeException("Cannot simplify ids", ex);
			}
			if (monitor != null) {
				monitor.worked(1);
				monitorSize--;
				Assert.isTrue(monitorSize >= 0);
				monitor.subTask("");
			}
	
			// simplifies imported elements that already existing in target model
			if (monitor != null) {
				monitor.subTask("simplify used elements already existing in target project");
			}
			try {
				// The target model is loaded and saved only when some required elements already
				// exist there.
				if (!requiredElementsAlreadyExisting.isEmpty()) {
					IWebProject targetWebProject = importProjectFragmentsContext.loadTargetWebProject();
					Collection<Element> set = new HashSet<Element>(); 
					Collection<String> setIds = new HashSet<String>(); 
					for (RequiredId requiredId : requiredElementsAlreadyExisting) {
						String fullId = requiredId.id;
						// Removes duplicate ids that can arrive from separate
						// computeMissingRequiredIds calls.
						if (!setIds.contains(fullId)) {
							MFElement elem = (MFElement) targetWebProject.getElementById(fullId);
							setIds.add(fullId);
							set.add(elem.getDOMElement());
						}
					}
					MultiFileHelper.multiSimplifyIds(((MFElement) targetWebProject).getDOMElement(), set);
					importProjectFragmentsContext.saveTargetWebProject(targetWebProject);
				}
			} catch (Throwable ex) {
				throw createRuntimeException("Cannot simplify used elements already existing in target project", ex);
			}
			if (monitor != null) {
				monitor.worked(1);
				monitorSize--;
				Assert.isTrue(monitorSize >= 0);
				monitor.subTask("");
			}
	
			// insert fragments in the target project			
			if (monitor != null) {
				monitor.subTask("write fragments");
			}
			try {
				Element webProjectModelRootElement = null;
				Element dataModelRootElement = null;
				Element webModelRootElement = null;
				
				// The three target property files are each parsed once. All fragments are inserted
				// in memory, and each file is written at most once after the loop. If a file
				// cannot be found or read, the whole write step stops.
				IFile modelFile = importProjectFragmentsContext.targetProject.getFile("Model.wr");
				IFile dataModelFile = (IFile)importProjectFragmentsContext.targetProject.findMember("Model/DomainModel/Properties.wr");
				IFile webModelFile = (IFile)importProjectFragmentsContext.targetProject.findMember("Model/WebModel/Properties.wr");
				
				try {
					webProjectModelRootElement = MFPlugin.createReader(MODEL_ID).read(modelFile.getContents()).getRootElement();
				} catch (Throwable e) {
					throw new RuntimeException("Cannot read '" + modelFile + "' file", e);
				}
				try {
					dataModelRootElement = MFPlugin.createReader(MODEL_ID).read(dataModelFile.getContents()).getRootElement();
				} catch (Throwable e) {
					throw new RuntimeException("Cannot read '" + dataModelFile + "' file", e);
				}
				try {
					webModelRootElement = MFPlugin.createReader(MODEL_ID).read(webModelFile.getContents()).getRootElement();
				} catch (Throwable e) {
					throw new RuntimeException("Cannot read '" + webModelFile + "' file", e);
				}
				boolean saveModelFile = false;
				boolean saveDomainModelFile = false;
				boolean saveWebModelFile = false;
		
				for (ImportProjectFragmentsContext.Coupling coupling : couplings) {
					Element fragment = coupling.getSourceFragment();
					// Index 0 flags Model.wr, 1 flags the DomainModel properties file and 2 flags
					// the WebModel properties file. The result is null for folder targets or when
					// insertion failed and was logged.
					Boolean[] saved = insertFragment(
							fragment, 
							coupling.targetResource, coupling.targetId, 
							webProjectModelRootElement, 
							dataModelRootElement, 
							webModelRootElement);
					if (saved != null && Boolean.TRUE.equals(saved[0])) {
						saveModelFile = true;
						// Checks that a fragment marking a file dirty really targeted that file.
						Assert.isTrue(modelFile.equals(coupling.targetResource));
					}
					if (saved != null && Boolean.TRUE.equals(saved[1])) {
						saveDomainModelFile = true;
						Assert.isTrue(dataModelFile.equals(coupling.targetResource));
					}
					if (saved != null && Boolean.TRUE.equals(saved[2])) {
						saveWebModelFile = true;
						Assert.isTrue(webModelFile.equals(coupling.targetResource));
					}
				}			
				if (saveModelFile) {
					saveFragmentInExistingFile(webProjectModelRootElement, modelFile);
				}
				if (saveDomainModelFile) {
					saveFragmentInExistingFile(dataModelRootElement, dataModelFile);
				}
				if (saveWebModelFile) {
					saveFragmentInExistingFile(webModelRootElement, webModelFile);
				}
			} catch (Throwable ex) {
				throw createRuntimeException("Cannot save fragments", ex);
			}
			if (monitor != null) {
				monitor.worked(1);
				monitorSize--;
				Assert.isTrue(monitorSize >= 0);
				monitor.subTask("");
			}
			// fixes ids
			if (monitor != null) {
				monitor.subTask("align new identifiers");
			}
			try {
				// The target project is reloaded here so that the fragments just written to disk
				// are included before ids are fixed.
				IWebProject targetWebProject = importProjectFragmentsContext.loadTargetWebProject();
				MultiFileProjectConverterHelper.fixSyntaxId(
						targetWebProject, 
						importProjectFragmentsContext.targetProject, 
						MultiFileProjectConverterHelper.ReplacerConfiguration.get()
							.initIdProvider(true)
							.reuseOldIds(true));
				
	            // remove 'dangling' flows
				List<IMFElement> allFlows = Lists.newArrayList();
				allFlows.addAll(targetWebProject.getElementsByQualifiedName("DataFlow"));
				allFlows.addAll(targetWebProject.getElementsByQualifiedName("NavigationFlow"));
				allFlows.addAll(targetWebProject.getElementsByQualifiedName("SuccessFlow"));
				allFlows.addAll(targetWebProject.getElementsByQualifiedName("ErrorFlow"));
				List<IMFElement> flowsToRemove = new ArrayList<IMFElement>();
				// Flows whose target element cannot be resolved after import are removed. The cast
				// assumes all four flow kinds implement IParameterFlow.
				for (IMFElement flow : allFlows) {
					if (((IParameterFlow) flow).getTargetElement() == null) {
						flowsToRemove.add(flow);
					}
				}
				if (!flowsToRemove.isEmpty()) {
				    MFUpdater updater = targetWebProject.getModelUpdater();
				    // Deletion goes through the model updater; update(true) applies it before the
				    // project is saved.
				    updater.prepareToDelete(flowsToRemove, ImportProjectFragmentsHelper.class, debugInfo);
				    updater.update(true);
				}				
				importProjectFragmentsContext.saveTargetWebProject(targetWebProject);
			} catch (Throwable ex) {
				throw createRuntimeException("Cannot fix ids", ex);
			}
			if (monitor != null) {
				monitor.worked(2);
				monitorSize--;
				Assert.isTrue(monitorSize >= 0);
				monitor.subTask("");
			}
			
			// fixes bundles
			if (monitor != null) {
				monitor.subTask("import bundles");
			}
			try {
				// Each bundle file with missing entries is rewritten whole, with existing entries
				// first and then the missing ones. Files with nothing missing are left untouched.
				for (Map.Entry<IFile, UnmodifiablePair<Collection<Element>, Collection<Element>>> entry : importProjectFragmentsContext.getMissingBundleEntries().entrySet()) {
					UnmodifiablePair<Collection<Element>, Collection<Element>> pair = entry.getValue();
					Collection<Element> missingEntries = pair.second;
					if (missingEntries.isEmpty()) {
						continue;
					}
					Collection<Element> currentEntries = pair.first; 
					Document doc = DocumentHelper.createDocument();
					Element docRootElement = doc.addElement("Bundle");
					for (Element currentEntry : currentEntries) {
						// A dom4j element can have only one parent, so copies are added. This also
						// leaves the source documents unchanged.
						currentEntry = currentEntry.createCopy();								
						docRootElement.add(currentEntry);
					}
					for (Element missingEntry : missingEntries) {
						missingEntry = missingEntry.createCopy();								
						docRootElement.add(missingEntry);
					}
					IFile targetBundleFile = entry.getKey();
					StringWriter stringWriter = new StringWriter();
					OutputFormat outFormat = new OutputFormat();
					outFormat.setIndentSize(2);
					outFormat.setNewlines(true);
					outFormat.setPadText(true);
					outFormat.setEncoding("UTF-8");
					XMLWriter xmlWriter = new XMLWriter(stringWriter, outFormat);
					// Characters above 127 are written as character references, so the output is
					// pure ASCII. The default charset used by toInputStream then does not change
					// the bytes.
					xmlWriter.setMaximumAllowedCharacter(127);
					try {
						xmlWriter.write(doc);
						xmlWriter.flush();
						xmlWriter.close();
						InputStream inputStream = IOUtils.toInputStream(stringWriter.toString());
						if (targetBundleFile.isAccessible()) {
							targetBundleFile.setContents(inputStream, true, true, null);
						} else {
							// Only the immediate parent folder is created, and it is assumed to be
							// an IFolder rather than the project.
							IContainer folder = targetBundleFile.getParent();
							if (!folder.isAccessible()) {
								((IFolder)folder).create(true, true, null);
							}
							targetBundleFile.create(inputStream, IFile.FORCE | IFile.KEEP_HISTORY, null);
						}
					} catch(Throwable e) {
						throw new RuntimeException("Unable to write file " + targetBundleFile, e);
					}
				}
			} catch (Throwable ex) {
				throw createRuntimeException("Cannot fix ids", ex);
			}
			if (monitor != null) {
				monitor.worked(1);
				monitorSize--;
				Assert.isTrue(monitorSize >= 0);
				monitor.subTask("");
			}

			// updates the project references
			if (monitor != null) {
				monitor.subTask("update project dependencies");
			}
			try {
				// Existing references are merged with the new ones only when new projects are
				// needed. The HashSet removes duplicates but does not keep the original order.
				Collection<IProject> refPrjList = new HashSet<IProject>(importProjectFragmentsContext.getMissingRequiredProjects());
				if (!refPrjList.isEmpty()) {
					for (IProject prj : importProjectFragmentsContext.targetProject.getReferencedProjects()) {
						refPrjList.add(prj);
					}
					IProjectDescription description = 
							importProjectFragmentsContext.targetProject.getDescription();
					description.setReferencedProjects(refPrjList.toArray(new IProject[0]));
					importProjectFragmentsContext.targetProject.setDescription(description, null);
				}
			} catch (Throwable ex) {
				throw createRuntimeException("Cannot fix ids", ex);
			}
		} catch (Throwable t) {
			Logs.logError(t, WRUIPlugin.getDefault().getBundle());
		} finally {
			// The context is always disposed, whether the import succeeds or fails.
			importProjectFragmentsContext.dispose();
		}
	}

	/**
	 * Unwraps to the innermost cause, so the messages of intermediate wrappers are dropped. For
	 * example, a RuntimeException("Cannot read 'X' file") caused by an IOException becomes
	 * RuntimeException(title) caused directly by that IOException.
	 */
	private final static RuntimeException createRuntimeException(String title, Throwable error) {
		while (error != null && error.getCause() != null) {
			error = error.getCause();
		}
		return new RuntimeException(title, error);
	}
	
	private final static Boolean[] insertFragment(Element fragment, IResource targetResource, String targetId, Element webProjectModelRootElement, Element dataModelRootElement, Element webModelRootElement) {
		String id = null;
		String qualifiedName = fragment.getQualifiedName();
		// Root containers have no id of their own and use their qualified name instead.
		if ("WebProject".equals(qualifiedName)
				|| "DomainModel".equals(qualifiedName) 
				|| "WebModel".equals(qualifiedName)) {
			id = qualifiedName;
		} else {
			id = fragment.attributeValue("id", "");
		}
		Assert.isTrue(!StringUtils.isBlank(id), "Not found id for fragment to import");
		// Ids are used as file and folder names when inserting, and '#' is rejected.
		Assert.isTrue(id.indexOf('#') < 0, "Invalid id " + id);
		if (!(targetResource instanceof IFile) && !(targetResource instanceof IFolder)) {
			throw new RuntimeException("Invalid state");
		}
		try {
			if (targetResource instanceof IFile) {
				return insertFragmentIntoFile(id, fragment, (IFile) targetResource, targetId, webProjectModelRootElement, dataModelRootElement, webModelRootElement);
			} else if (targetResource instanceof IFolder) {
				insertFragmentIntoFolder(id, fragment, (IFolder) targetResource);
			}
		} catch (Throwable e) {
			// A failure on one fragment is logged and null is returned, so the remaining fragments
			// are still inserted and no file is marked dirty for the failed one.
			Logs.logError(e, "Cannot save fragment '" + id + "' into " + targetResource, WRUIPlugin.getDefault().getBundle());
		}
		return null;
	}

	/**
	 * @param localId
	 * @param fragment
	 * @param targetResource
	 * @param targetId
	 * @param webProjectModelRootElement
	 * @param dataModelRootElement
	 * @param webModelRootElement
	 * @throws IOException
	 * @throws CoreException
	 */
	private static Boolean[] insertFragmentIntoFile(String localId, Element fragment, IFile targetResource, String targetId, Element webProjectModelRootElement, Element dataModelRootElement, Element webModelRootElement) throws IOException, CoreException {
		String parentFolderName = targetResource.getParent().getName();
		
		String qualifiedName = fragment.getQualifiedName();
		if ("Class".equals(qualifiedName)
				|| "Association".equals(qualifiedName)
				|| "db:Database".equals(qualifiedName)
				|| "SubType".equals(qualifiedName)) {
			// Domain elements must target a file inside the DomainModel folder. Preconditions
			// throws IllegalStateException, while the Assert calls throw AssertionFailedException;
			// both are caught by insertFragment.
			Preconditions.checkState("DomainModel".equals(parentFolderName));
			dataModelRootElement.add(fragment);
			return new Boolean[] { false, true, false };
		} else if("Attribute".equals(qualifiedName)) {
			Preconditions.checkState("DomainModel".equals(parentFolderName));
			Element targetEntity = null;
			// Only direct children of the domain model root are searched for the class whose id
			// equals targetId.
			for (Object child : dataModelRootElement.elements()) {
				if (child instanceof Element && targetId.equals(((Element)child).attributeValue("id"))) {
					targetEntity = (Element) child;
					break;
				}
			}
			Assert.isNotNull(targetEntity, "Target class '" + targetId + "' not found");
			
			targetEntity.add(fragment);
			return new Boolean[] { false, true, false };
		} else if("SiteView".equals(qualifiedName)
				|| "ServiceView".equals(qualifiedName)
				|| "ModuleView".equals(qualifiedName)
				|| "ContextParameter".equals(qualifiedName)) {
			Assert.isTrue("WebModel".equals(parentFolderName));
			webModelRootElement.add(fragment);
			return new Boolean[] { false, false, true };
		} else if ("SMTPServer".equals(qualifiedName)
				|| "WebServiceProvider".equals(qualifiedName)
				|| "XsdProvider".equals(qualifiedName)) {
			// Service and data providers belong in Model.wr at the project root, under a
			// ServiceDataProviders element created on first use.
			Assert.isTrue(targetResource.getParent() == targetResource.getProject());
			Assert.isTrue(targetResource.getName().equals("Model.wr"));
			Object newParent = webProjectModelRootElement.selectSingleNode("ServiceDataProviders");
			if (newParent == null) {
				newParent = webProjectModelRootElement.addElement("ServiceDataProviders");
			}
			Assert.isNotNull(newParent, IServiceDataProviders.class + " not found");
			((Element)newParent).add(fragment);
			return new Boolean[] { true, false, false };
		} else {
			throw new RuntimeException("Invalid state");
		}
	}
	
	private static void saveFragmentInExistingFile(Element rootElement, IFile file) {
		try {
			Assert.isTrue(file != null && file.exists(), "File '" + file + "' not found");
			Document doc = rootElement.getDocument();
			// The WebModel root gets its control attribute recomputed from the updated document
			// before it is written.
			if (rootElement.getQualifiedName().equals("WebModel")) {
				WebMLModelConverter.ControlCode controlCode = WebMLModelConverter.computeControlValue(doc);
				if (controlCode != null) {
					controlCode.controlCodeOwnerElement.addAttribute("control", controlCode.controlCodeValue);
				}
			}
			StringWriter writer = new StringWriter();
			try {
				OutputFormat outFormat = OutputFormat.createPrettyPrint();
				outFormat.setEncoding("UTF-8");
				outFormat.setSuppressDeclaration(false);
				outFormat.setPadText(false);
				FilteredXMLWriter xmlWriter = new FilteredXMLWriter(writer, outFormat, null);
				xmlWriter.setMaximumAllowedCharacter(127);
				xmlWriter.write(doc);
				xmlWriter.flush();
				xmlWriter.close();
				writer.flush();
			} finally {
				IOUtils.closeQuietly(writer);
			}
	        // Leading whitespace before the XML declaration is removed.
	        String newContent = StringUtils.stripStart(writer.toString(), null);
	        InputStream inputStream = null;
			try {
				inputStream = new ByteArrayInputStream(MFPlugin.getContents(newContent));
				file.setContents(inputStream, true, true, null);
			} finally {
				IOUtils.closeQuietly(inputStream);
			}
			
		} catch (Throwable t) {
			throw new RuntimeException("Cannot save '" + file + "' file", t);
		}
	}
	
	/**
	 * Leaf root types are saved as "<id>.wr" directly in the folder. Other types get a new "<id>"
	 * subfolder containing Properties.wr, and that subfolder must not exist yet.
	 */
	private static void insertFragmentIntoFolder(String localId, Element fragment, IFolder targetResource) throws IOException, CoreException {
		String qualifiedName = fragment.getQualifiedName();
		boolean isLeaf = LEAF_ROOT_QUALIFIED_NAMES.contains(qualifiedName);
		if (isLeaf) {
			IFile file = targetResource.getFile(localId + '.' + "wr");
			saveFragmentAsNewFile(fragment, file);
		} else {
			IFolder subFolder = targetResource.getFolder(localId);
			Assert.isTrue(subFolder != null && !subFolder.exists(), "Folder '" + subFolder + "' already exists");
			MFPlugin.mkdirs(subFolder);
			IFile file = subFolder.getFile("Properties.wr");
			saveFragmentAsNewFile(fragment, file);
		}
	}
	
	private static void saveFragmentAsNewFile(Element fragment, IFile file) throws IOException, CoreException {
		// Never overwrites: an existing file fails the assert before anything is written.
		Assert.isTrue(file != null && !file.exists(), "File '" + file + "' already exists");
		StringWriter writer = new StringWriter();
		try {
			OutputFormat outFormat = OutputFormat.createPrettyPrint();
			outFormat.setEncoding("UTF-8");
			outFormat.setSuppressDeclaration(false);
			outFormat.setPadText(false);
			FilteredXMLWriter xmlWriter = new FilteredXMLWriter(writer, outFormat, null);
			xmlWriter.setMaximumAllowedCharacter(127);
			xmlWriter.write(fragment);
			xmlWriter.flush();
			xmlWriter.close();
			writer.flush();
		} finally {
			IOUtils.closeQuietly(writer);
		}
        String newContent = StringUtils.stripStart(writer.toString(), null);
        InputStream inputStream = null;
		try {
			inputStream = new ByteArrayInputStream(MFPlugin.getContents(newContent));
			file.create(inputStream, true, null);
		} finally {
			IOUtils.closeQuietly(inputStream); 
		}
	}
	
	/**
	 * These dump fragments to standard error, framed by 120-character lines of '*', for debugging.
	 */
	private final static void printOutFragments(Collection<Element> fragments) {
		for (Element fragment : fragments) {
			printOutFragment(fragment);
		}
	}
			
	private final static void printOutFragment(Element fragment) {
		String line = StringUtils.repeat("*", 120);
		String title = fragment.getQualifiedName() + " " + fragment.attributeValue("id", "");
		System.err.println(line);
		System.err.println("* " + title);
		System.err.println(line);
		System.err.println(fragment.asXML());
		System.err.println(line);				
	}
}
