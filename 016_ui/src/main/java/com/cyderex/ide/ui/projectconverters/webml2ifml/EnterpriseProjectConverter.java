/*
 * Converts an enterprise project with its subprojects by reading the document of every subproject
 * that lacks the web nature, using an ids replacer derived from the enterprise Model.wr. Each root
 * is tagged with the enterprise name. Only after all documents are read is the cross-project
 * collection info built and handed to the handler. Then each document has its qualified names
 * updated and is wrapped as an Input. Reading everything first matters because the builder must
 * include every document before processElementQNames can look up local info.
 */
package com.cyderex.ide.ui.projectconverters.webml2ifml;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.dom4j.Documents;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.core.resources.MultiFileProjectSaver;
import com.cyderex.ide.model.transform.IProjectConverterHandler;
import com.cyderex.ide.model.transform.Input;
import com.cyderex.ide.model.transform.webml2ifml.AbstractWebML2IFMLProjectConverterHandler;
import com.cyderex.ide.model.transform.webml2ifml.WebML2IFMLElementsCollectionInfo;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Shell;

public final class EnterpriseProjectConverter extends
		AbstractWebProjectConverter {

	public EnterpriseProjectConverter() {
		super("Enterprise Project Converter");
	}

	@Override
	protected Collection<Input> createInputs(
			IProject mainEnterpriseProject,
			IProjectConverterHandler converterHandler, Shell shell)
			throws InvocationTargetException, IOException, DocumentException {
		// Fails with IllegalArgumentException unless the given project has the enterprise nature.
		Preconditions.checkArgument(ProjectNatures.hasNature(mainEnterpriseProject, "com.cyderex.ide.EnterpriseNature"));
		String mainEnterpriseProjectName = mainEnterpriseProject.getName();
		// The handler must be an AbstractWebML2IFMLProjectConverterHandler, or this cast throws
		// ClassCastException.
		AbstractWebML2IFMLProjectConverterHandler webML2IFMLProjectConverterHandler = (AbstractWebML2IFMLProjectConverterHandler)converterHandler;
		Map<IProject, Document> documentsByProject = Maps.newHashMap();
		Map<String, String> logicIdByProjectName = computeLogicIdByProjectNameMap(mainEnterpriseProject);
		WebML2IFMLElementsCollectionInfo.Builder builder = WebML2IFMLElementsCollectionInfo.builder();
		for(IProject prj : EnterpriseCore.readSubProjects(mainEnterpriseProject)) {
			if(ProjectNatures.hasNature(prj, "com.cyderex.ide.wrprojectnature")) {
				continue;
			}
			MultiFileProjectSaver.IProjectIdsReplacer projectIdsReplacer = computeProjectIdsReplacer(
					prj, logicIdByProjectName);
			Document doc = DocumentPersisters.readInput(prj, projectIdsReplacer, webML2IFMLProjectConverterHandler, shell);
			// A null document means the read failed or was cancelled in the dialog; the whole
			// conversion stops here.
			if(doc==null) {
				throw new InvocationTargetException(null, "Cancelled");
			}
			documentsByProject.put(prj, doc);
			builder.include(doc);
			// The save filter drops this attribute from WebProject elements for non-web natures.
			doc.getRootElement().addAttribute("currentEnterpriseProjectName", mainEnterpriseProjectName);
		}
		
		// compute cross element reference info
		WebML2IFMLElementsCollectionInfo elementsCollectionInfo = builder.build();
		webML2IFMLProjectConverterHandler.setElementsCollectionInfo(elementsCollectionInfo);
		
		Set<Input> inputs = Sets.newHashSet();
		// HashMap iteration order is unspecified, so projects are processed in no fixed order.
		for(Map.Entry<IProject, Document> entry : documentsByProject.entrySet()) {
			IProject prj = entry.getKey();
			Document doc = entry.getValue();
			// update cross project element qualified names
			DocumentPersisters.processElementQNames(doc, prj, elementsCollectionInfo, webML2IFMLProjectConverterHandler, shell);
			inputs.add(new Input(doc, prj, elementsCollectionInfo.getLocalInfo(doc).size()));
		}
		return inputs;
	}

	/**
	 * Enterprise and data model projects get the fixed id pairs "prj0" and "prj1". Web model and
	 * module projects use the root id from their Model.wr as the physical id, and the logic id
	 * from the enterprise map, falling back to the physical id. Example: physical "p7" with no map
	 * entry gives ("p7", "p7"). A project with none of these natures throws RuntimeException.
	 */
	private static MultiFileProjectSaver.IProjectIdsReplacer computeProjectIdsReplacer(
			IProject prj, Map<String, String> logicIdByProjectName)
			throws IOException, DocumentException {
		String projectName = prj.getName();
		if(ProjectNatures.hasNature(prj, "com.cyderex.ide.EnterpriseNature")) {
			return EnterpriseCore.buildProjectIdsReplacer(
					"prj0",
					"prj0");
		} else if(ProjectNatures.hasNature(prj, "com.cyderex.ide.DataModelNature")) {
			return EnterpriseCore.buildProjectIdsReplacer(
					"prj1",
					"prj1");
		} else if(ProjectNatures.hasNature(prj, "com.cyderex.ide.WebModelNature") ||
			ProjectNatures.hasNature(prj, "com.cyderex.ide.ModuleNature")) {
			Element rootElement = Documents.parse(Workspaces.asCharSource(prj.getFile("Model.wr")), MFRegistry.getDocumentFactory("webml")).getRootElement();
			String physicalProjectId = rootElement.attributeValue("id");
			// A web model or module Model.wr whose root has no id fails with
			// IllegalStateException.
			Preconditions.checkState(!Strings.isNullOrEmpty(physicalProjectId), "Missing physical project id for project " + projectName);
			String usedProjectId = logicIdByProjectName.get(projectName);
			if(usedProjectId==null) {
				usedProjectId = physicalProjectId;
			}
			return EnterpriseCore.buildProjectIdsReplacer(usedProjectId, physicalProjectId);
		} else {
			throw new RuntimeException(new StringBuilder("Unexpected nature for project ").append(projectName).toString());
		}
	}

	/**
	 * Scans only direct SubProject children of the enterprise root and skips enterprise and data
	 * model entries. It maps name to projectId when projectId is non-empty. A repeated name keeps
	 * its last entry.
	 */
	private static Map<String, String> computeLogicIdByProjectNameMap(
			IProject mainEnterpriseProject) throws IOException,
			DocumentException {
		Map<String, String> logicIdByProjectName = Maps.newHashMap();
		Element rootElement = Documents.parse(Workspaces.asCharSource(mainEnterpriseProject.getFile("Model.wr")), MFRegistry.getDocumentFactory("webml")).getRootElement();
		for(Element child : Elements.elements(rootElement)) {
			String tag = child.getQualifiedName();
			if("SubProject".equals(tag)) {
				String natureId = child.attributeValue("natureId");
				if("com.cyderex.ide.EnterpriseNature".equals(natureId) ||
					"com.cyderex.ide.DataModelNature".equals(natureId)) {
					continue;
				}
				String projectName = child.attributeValue("name");
				String logicId = child.attributeValue("projectId");
				if(!Strings.isNullOrEmpty(logicId)) {
					logicIdByProjectName.put(projectName, logicId);
				}
			}
		}
		return logicIdByProjectName;
	}
}
