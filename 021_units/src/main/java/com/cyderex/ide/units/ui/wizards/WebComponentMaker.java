/*
 * Generates the files of a new Web component from the wizard's state. It copies a JavaScript
 * service file from a bundled resource chosen by component scope, and writes Logic, Layout,
 * form-bean, input and output templates. The service file location and full name come from the WEB
 * sub-wizard context's ServiceInfo, which is rebuilt from the plugin element name and target
 * project on each call. createOtherTemplates stores the Logic file in that sub-context, so it must
 * run before getFilesToOpen reads the file back.
 */
package com.cyderex.ide.units.ui.wizards;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.io.ByteSource;
import com.google.common.io.Resources;
import com.cyderex.commons.base.StringReplacer;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.ide.components.core.ComponentsCore;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.units.ComponentScope;

import java.io.IOException;
import java.util.Collection;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/**
 * Creates resources specific to the Web Components.
 * 
 * @see AbstractComponentMaker
 *
 */
final class WebComponentMaker extends AbstractComponentMaker {

	/**
	 * Main constructor
	 */
	public WebComponentMaker() {
		// Every getSubComponentWizardContext lookup below passes this project type, and each
		// result is cast to WebComponentSubWizardContext.
		super(ComponentsProjectType.WEB);
	}

	/**
	 * @see AbstractComponentMaker#createServices(IProject, ComponentScope,
	 *      boolean, ComponentWizardContext)
	 */
	@Override
	public void createServices(IProject componentsProject,
			ComponentScope scope, boolean isFormBased,
			ComponentWizardContext wizardContext) throws CoreException,
			IOException {
		WebComponentSubWizardContext subComponentWizardContext = (WebComponentSubWizardContext) wizardContext.getSubComponentWizardContext(getComponentsProjectType());
		ComponentsCore.ServiceInfo serviceInfo = subComponentWizardContext.getServiceInfo();
		// The content is computed before anything is touched on disk, so a missing resource or an
		// unsupported scope fails before any folder is created.
		String content = computeServiceContent(scope, isFormBased, serviceInfo,
				wizardContext.getPluginElementName());
		Workspaces.createFolders(serviceInfo.serviceFile, null);
		// The parent folders are created first, but the service file itself must not exist yet; an
		// existing one raises IllegalStateException and is never overwritten.
		Preconditions.checkState(!serviceInfo.serviceFile.exists(), "%s already exists", serviceInfo.serviceFile);
		Workspaces.writeFile(serviceInfo.serviceFile, ByteSource.wrap(content.getBytes()),
				null);
	}

	private String computeServiceContent(ComponentScope scope,
			boolean isFormBased, ComponentsCore.ServiceInfo serviceInfo, String name)
			throws IOException {
		String masterResourceName;
		// Picks one of three resources, looked up next to this class, by scope. Any other value,
		// null included because every == test fails, ends in a bare RuntimeException.
		if (ComponentScope.ONLY_VIEW_COMPONENT == scope)  {
			masterResourceName = "ViewComponentService.js";
		}
		else if (ComponentScope.ONLY_OPERATION == scope)  {
			masterResourceName = "OperationService.js";
		}
		else if (ComponentScope.BOTH == scope)  {		
			masterResourceName = "BothService.js";
		}
		else  {
			throw new RuntimeException();
		}

		// Reads the whole resource as ISO-8859-1; Resources.getResource throws
		// IllegalArgumentException when the resource is not on the classpath.
		String content = Resources.toString(
				Resources.getResource(getClass(), masterResourceName),
				Charsets.ISO_8859_1);
		// Replaces the "name" variable, written in StringReplacer's default delimiters, with the
		// plugin element name; for example, "myWidget" fills every such placeholder in the copied
		// script.
		content = StringReplacer.withDefaultDelimiters().var("name", name)
				.replace(content);
		return content;
	}
	
	@Override
	protected String getInputContent() {
		StringBuffer buf = new StringBuffer();
		// The header declares [% %] for code and [%= %] for printed expressions, the delimiters
		// the following template lines use.
		buf.append("#?delimiters [%, %], [%=, %]\n");
		buf.append("[% setXMLOutput() %]\n");
		buf.append("<InputParameters>\n");
		// The sample parameter, like the output one, sits inside an XML comment, so the generated
		// template declares no parameters until the user edits it.
		buf.append("	<!-- <InputParameter name=\"foo\" label=\"Foo\" /> -->\n");
		buf.append("</InputParameters>");

		return buf.toString();
	}
	
	@Override
	protected String getOutputContent() {
		StringBuffer buf = new StringBuffer();
		buf.append("#?delimiters [%, %], [%=, %]\n");
		buf.append("[% setXMLOutput() %]\n");
		buf.append("<OutputParameters>\n");
		buf.append("	<!-- <OutputParameter name=\"bar\" label=\"Bar\" /> -->\n");
		buf.append("</OutputParameters>");

		return buf.toString();
	}

	@Override
	public void createOtherTemplates(IFolder folder,
			ComponentWizardContext wizardContext) throws CoreException {
		WebComponentSubWizardContext subComponentWizardContext = 
				(WebComponentSubWizardContext) wizardContext.getSubComponentWizardContext(getComponentsProjectType());
		// The Logic folder is created only when missing, but IFile.create fails if Logic.template
		// already exists.
		IFolder logicFolder = folder.getFolder("Logic");
		if (!logicFolder.exists()) {
			logicFolder.create(true, true, null);
		}
		IFile logicFile = logicFolder.getFile("Logic.template");
		String serviceFullName = subComponentWizardContext.getServiceInfo().fullName;
		// getLogicContent rejects a null or empty service name with IllegalArgumentException; the
		// file is then stored in the sub-context for getFilesToOpen.
		logicFile.create(IOUtils.toInputStream(getLogicContent(serviceFullName)), true, null);
		subComponentWizardContext.setLogicFile(logicFile);
		
		// A Layout sample is produced only for scopes usable as view components, so operation-only
		// components get just the Logic template.
		if (wizardContext.getComponentScope().canBeUsedAsViewComponent())  {
			IFolder layoutFolder = folder.getFolder("Layout");
			IFile sampleTemplateFile = layoutFolder.getFile("Sample.template");
			Workspaces.createFolders(sampleTemplateFile, null);
			sampleTemplateFile.create(IOUtils.toInputStream(getSampleTemplateContent()), true, null);
		}
	}
	
	private static String getSampleTemplateContent() {
		StringBuffer buf = new StringBuffer();
		buf.append("#?delimiters [%, %], [%=, %]\n");
		buf.append("[% setHTMLOutput() %]\n");

		return buf.toString();
	}
	
	private static String getLogicContent(String service) {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(service));
		StringBuffer buf = new StringBuffer();
		buf.append("#?delimiters [%, %], [%=, %]\n");
		buf.append("[% setJSONOutput() %]\n");
		buf.append("{\n");
		// For example, the service name "acme.MyService" yields the line "service":
		// "acme.MyService", ahead of the model entry.
		buf.append("	\"service\": \"" + service + "\",\n");
		buf.append("	\"model\": [% printRaw(component.asJson()) %]\n");
		buf.append("}\n");

		return buf.toString();
	}


	@Override
	public void createFormBeanTemplate(IFolder folder, ComponentWizardContext wizardContext)
			throws CoreException {
		IFolder logicFolder = folder.getFolder("Logic");
		if (!logicFolder.exists()) {
			logicFolder.create(true, true, null);
		}
		logicFolder.getFile("FormBean.template").create(
				IOUtils.toInputStream(getFormBeanContent()), true, null);

	}

	private static String getFormBeanContent() {
		StringBuffer buf = new StringBuffer();
		buf.append("#?delimiters [%, %], [%=, %]\n");
		buf.append("[% setXMLOutput() %]\n");
		buf.append("<Form viewRef=\"form\">\n");
		buf.append("	\n");
		buf.append("	<!-- Stand-alone properties -->\n");
		buf.append("	<!--\n");
		buf.append("	<Property name=\"propertyName\"/>\n");
		buf.append("	-->\n");
		buf.append("	\n");
		buf.append("	<!-- Properties bound to modeled fields -->\n");
		buf.append("	<!--\n");
		// At render time the loop writes one Property per Field or SelectionField whose hidden
		// value is not "true". The field id fills both name and fieldId, so id "email" gives
		// name="email" fieldId="email".
		buf.append("	[% for (field in component.selectNodes(\"Field | SelectionField\")) { %]\n");
		buf.append("		[% if (field[\"hidden\"] != \"true\") { %]\n");
		buf.append("			<Property name=\"[%= field[\"id\"] %]\" fieldId=\"[%= field[\"id\"] %]\"/>\n");	
		buf.append("		[% } %]\n");
		buf.append("	[% } %]\n");
		buf.append("	-->\n");
		buf.append("	\n");
		buf.append("</Form>\n");

		return buf.toString();
	}

	/**
	 * @see AbstractComponentMaker#getFilesToOpen(com.cyderex.ide.units.ui.wizards.ComponentWizardContext)
	 */
	@Override
	public Collection<IFile> getFilesToOpen(ComponentWizardContext wizardContext) {
		WebComponentSubWizardContext subComponentWizardContext = 
				(WebComponentSubWizardContext) wizardContext.getSubComponentWizardContext(getComponentsProjectType());

		// The order is logic template, service file, then plugin element XML. The service file
		// comes from a freshly built ServiceInfo, so it matches the one createServices wrote only
		// while the name and project are unchanged.
		Collection<IFile> filesToOpen = Lists.newArrayList();
		filesToOpen.add(subComponentWizardContext.getLogicFile());
		filesToOpen.add(subComponentWizardContext.getServiceInfo().serviceFile);
		filesToOpen.add(wizardContext.getPluginElementXMLFile());
		return filesToOpen;
	}
	
}
