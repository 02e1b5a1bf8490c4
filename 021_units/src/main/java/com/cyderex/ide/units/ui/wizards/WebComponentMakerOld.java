/*
 * Generates the files of a legacy Web component. It writes a Java service class under the
 * project's src folder, plus Logic, form-bean, input and output templates, and the Logic
 * descriptor names that class. The fully qualified class name comes from the WEB_OLD sub-wizard
 * context, which derives it from the plugin element name and target project. createServices stores
 * the class file and createOtherTemplates the Logic file in that sub-context, so both must run
 * before getFilesToOpen reads them back. The Java source is assembled as text; imports,
 * interfaces, methods and the result bean are chosen from the scope and the form flag.
 */
package com.cyderex.ide.units.ui.wizards;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.io.ByteSource;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.units.ComponentScope;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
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
final class WebComponentMakerOld extends AbstractComponentMaker {

	/**
	 * Main constructor
	 */
	public WebComponentMakerOld() {
		// Every sub-context lookup in this class passes WEB_OLD, and each result is cast to
		// WebComponentSubWizardContextOld.
		super(ComponentsProjectType.WEB_OLD);
	}

	/**
	 * @see AbstractComponentMaker#createServices(IProject, ComponentScope,
	 *      boolean, ComponentWizardContext)
	 */
	@Override
	public void createServices(IProject componentsProject,
			ComponentScope scope, boolean isFormBased,
			ComponentWizardContext wizardContext) throws CoreException, IOException {
		WebComponentSubWizardContextOld subComponentWizardContext = (WebComponentSubWizardContextOld) wizardContext.getSubComponentWizardContext(getComponentsProjectType());
		IFolder srcFolder = componentsProject.getFolder("src");
		// The class goes under src, so a missing or closed src folder raises IllegalStateException
		// before any folder or file is made.
		Preconditions.checkState(srcFolder.isAccessible());

		// The name must be fully qualified because it is split at its last dot: "a.b.FooService"
		// gives package "a.b" and class "FooService". A name with no dot makes substring(0, -1)
		// throw.
		String className = subComponentWizardContext.getClassName();
		String packagePart = className.substring(0,
				className.lastIndexOf("."));
		String classNamePart = className.substring(className
				.lastIndexOf(".") + 1);
		// Turns the package into a relative folder path; "a.b" becomes "a/b" where the file
		// separator is a slash.
		String packagePath = StringUtils.replace(packagePart, ".",
				File.separator);

		StringBuffer classContent = new StringBuffer();
		computeClassContent(classContent, scope,
				isFormBased, packagePart, classNamePart);

		// The file name repeats the class name, so the generated public class sits in a
		// compilation unit of the same name.
		IFile classFile = srcFolder.getFolder(packagePath).getFile(
				classNamePart + ".java");
		Workspaces.createFolders(classFile, null);
		// Existing source is never overwritten; the check raises IllegalStateException naming the
		// file.
		Preconditions.checkState(!classFile.exists(), "%s already exists",
				classFile);
		Workspaces.writeFile(classFile, ByteSource.wrap(classContent
				.toString().getBytes()), null);
		
		// Stored so getFilesToOpen can list the generated class.
		subComponentWizardContext.setClassFile(classFile);
	}

	private static void computeClassContent(
			StringBuffer buf, ComponentScope scope, boolean isFormBased,
			String packagePart, String className) {
		String LS = System.getProperty("line.separator");

		buf.append("package " + packagePart + ";");
		buf.append(LS);
		// List, Collections and Locale are imported only for the four form methods appended at the
		// end.
		if (isFormBased) {
			buf.append("import java.util.List;\n");
			buf.append("import java.util.Collections;\n");
			buf.append("import java.util.Locale;\n");
		}
		buf.append("import java.util.Map;\n");
		buf.append("import org.dom4j.Element;\n");
		// Each conditional import mirrors a later use: ViewComponentService and OperationService
		// are implemented interfaces, and the chosen bean import matches the bean created in
		// execute.
		if (scope.canBeUsedAsViewComponent())
			buf.append("import com.cyderex.rtx.components.ViewComponentService;\n");
		buf.append("import com.cyderex.rtx.RTXException;\n");
		buf.append("import com.cyderex.rtx.RTXManager;\n");
		if (scope.canBeUsedAsOperation())
			buf.append("import com.cyderex.rtx.components.OperationService;\n");
		if (isFormBased) {
			buf.append("import com.cyderex.rtx.components.FormAwareService;\n");
			buf.append("import com.cyderex.rtx.beans.FormBean;\n");
			buf.append("import com.cyderex.rtx.components.FormField;\n");
		}
		// Both capabilities pick HybridComponentBean; otherwise the single capability's default
		// bean is chosen. This chain must stay in step with the one inside execute.
		if (scope.canBeUsedAsViewComponent() && scope.canBeUsedAsOperation())
			buf.append("import com.cyderex.rtx.beans.HybridComponentBean;\n");
		else if (scope.canBeUsedAsViewComponent())
			buf.append("import com.cyderex.rtx.beans.DefaultViewComponentBean;\n");
		else if (scope.canBeUsedAsOperation())
			buf.append("import com.cyderex.rtx.beans.DefaultOperationBean;\n");
		buf.append("import com.cyderex.rtx.context.NavigationContext;\n");
		buf.append("import com.cyderex.rtx.core.AbstractService;\n");
		buf.append(LS);
		buf.append(LS);
		// The implements clause joins the interfaces collected below; a view-only, form-based
		// scope gives "implements ViewComponentService, FormAwareService{".
		buf.append("public class " + className + " extends AbstractService implements ");
		List<String> interfaces = new ArrayList<String>();
		if (scope.canBeUsedAsViewComponent()) {
			interfaces.add("ViewComponentService");
		}
		if (scope.canBeUsedAsOperation()) {
			interfaces.add("OperationService");
		}
		if (isFormBased) {
			interfaces.add("FormAwareService");
		}
		buf.append(StringUtils.join(interfaces, ", "));
		buf.append("{");
		buf.append(LS);
		buf.append(LS);
		// The generated constructor passes id, manager and descriptor element straight to
		// AbstractService.
		buf.append("    public " + className + "(String id, RTXManager rtx, Element descr) throws RTXException {\n");
		buf.append("        super(id, rtx, descr);\n");
		buf.append("        // TODO Initialize service\n");
		buf.append("    }");
		buf.append(LS);
		buf.append(LS);
		// computeParameterValue is emitted only for view-capable scopes, matching the
		// ViewComponentService interface added above.
		if (scope.canBeUsedAsViewComponent()) {
			buf.append("    @Override\n");
			buf.append("    public Object computeParameterValue(String outputParamName, NavigationContext context) throws RTXException {\n");
			buf.append("        // TODO Compute the output prameter value\n");
			buf.append("        return null;\n");
			buf.append("    }");
			buf.append(LS);
			buf.append(LS);
		}
		buf.append("    @Override\n");
		buf.append("    public Object execute(NavigationContext context) throws RTXException {\n");
		// Uses the same three-way choice as the bean import, so the declared bean type has its
		// import.
		if (scope.canBeUsedAsViewComponent() && scope.canBeUsedAsOperation())
			buf.append("        HybridComponentBean bean = new HybridComponentBean();\n");
		else if (scope.canBeUsedAsViewComponent())
			buf.append("        DefaultViewComponentBean bean = new DefaultViewComponentBean();\n");
		else if (scope.canBeUsedAsOperation())
			buf.append("        DefaultOperationBean bean = new DefaultOperationBean();\n");
		buf.append("        // TODO fill result bean;\n");
		buf.append("        return bean;\n");
		buf.append("    }");
		buf.append(LS);
		buf.append(LS);
		// The four FormAwareService methods come last, as stubs: getFieldValue returns the raw
		// form bean entry, localizeFields is empty, getFields returns an empty list and
		// getFieldById returns null.
		if (isFormBased) {
			buf.append("    @Override\n");
			buf.append("    public Object getFieldValue(FormBean formBean, String fieldName, NavigationContext context) throws RTXException {\n");
			buf.append("        // TODO Auto-generated method stub\n");
			buf.append("        return formBean.get(fieldName);\n");
			buf.append("    }");
			buf.append(LS);
			buf.append(LS);
			buf.append("    @Override\n");
			buf.append("    public void localizeFields(FormBean formBean, Locale locale, NavigationContext context) throws RTXException {\n");
			buf.append("        // TODO Localize the form field value\n");
			buf.append("    }");
			buf.append(LS);
			buf.append(LS);
			buf.append("    @Override\n");
			buf.append("    public List<FormField> getFields() {\n");
			buf.append("        // TODO Auto-generated method stub\n");
			buf.append("        return Collections.emptyList();\n");
			buf.append("    }");
			buf.append(LS);
			buf.append(LS);
			buf.append("    @Override\n");
			buf.append("    public FormField getFieldById(String fieldId) {\n");
			buf.append("        // TODO Auto-generated method stub\n");
			buf.append("        return null;\n");
			buf.append("    }");
			buf.append(LS);
			buf.append(LS);
		}
		buf.append("}");
	}


	@Override
	public void createOtherTemplates(IFolder folder,
			ComponentWizardContext wizardContext) throws CoreException {
		WebComponentSubWizardContextOld subComponentWizardContext = 
				(WebComponentSubWizardContextOld) wizardContext.getSubComponentWizardContext(getComponentsProjectType());
		// The Logic folder is created only when missing; IFile.create still fails if
		// Logic.template already exists.
		IFolder logicFolder = folder.getFolder("Logic");
		if (!logicFolder.exists()) {
			logicFolder.create(true, true, null);
		}
		IFile logicFile = logicFolder.getFile("Logic.template");
		// getClassName recomputes the name when the component name or target project has changed
		// since its last call. Otherwise it returns the stored name that createServices also used.
		String className = subComponentWizardContext.getClassName();
		logicFile.create(IOUtils.toInputStream(getLogicContent(className)), true, null);
		// Stored so getFilesToOpen can list the Logic template.
		subComponentWizardContext.setLogicFile(logicFile);
	}
	
	@Override
	protected String getInputContent() {
		StringBuffer buf = new StringBuffer();
		buf.append("#?delimiters [%, %], [%=, %]\n");
		buf.append("[%\n");
		buf.append("setXMLOutput()\n");
		// componentId holds the component's id at render time and prefixes the sample input
		// parameter, so id "search1" gives name "search1.foo". Unlike the newer maker, this sample
		// is active rather than commented out.
		buf.append("def componentId = component[\"id\"]\n");
		buf.append("%]\n");
		buf.append("<InputParameters>\n");
		buf.append("	<InputParameter name=\"[%= componentId %].foo\" label=\"Foo\" />\n");
		buf.append("</InputParameters>");

		return buf.toString();
	}
	
	@Override
	protected String getOutputContent() {
		StringBuffer buf = new StringBuffer();
		buf.append("#?delimiters [%, %], [%=, %]\n");
		buf.append("[% setXMLOutput() %]\n");
		buf.append("<OutputParameters>\n");
		// Unlike the input template, the sample output name carries no component id prefix.
		buf.append("	<OutputParameter name=\"bar\" label=\"Bar\" />\n");
		buf.append("</OutputParameters>");

		return buf.toString();
	}
	
	private static String getLogicContent(String service) {
		StringBuffer buf = new StringBuffer();
		buf.append("#?delimiters [%, %], [%=, %]\n");
		buf.append("[%\n");
		buf.append("setXMLOutput()\n");
		buf.append("def componentId = component[\"id\"]\n");
		buf.append("%]\n");
		// The descriptor's service attribute holds the fully qualified class name;
		// "a.b.FooService" gives <Descriptor service="a.b.FooService">.
		buf.append("<Descriptor service=\"");
		buf.append(service);
		buf.append("\">\n");
		// printRaw writes the component's XML serialization inside Descriptor as-is.
		buf.append("	[% printRaw(serializeXML(component, false)) %]\n");
		buf.append("</Descriptor>");

		return buf.toString();
	}


	@Override
	public void createFormBeanTemplate(IFolder componentFolder, ComponentWizardContext wizardContext)
			throws CoreException {
		IFolder logicFolder = componentFolder.getFolder("Logic");
		if (!logicFolder.exists()) {
			logicFolder.create(true, true, null);
		}
		// Only the template file is written, and no sub-context state changes; a second call fails
		// because FormBean.template already exists.
		logicFolder.getFile("FormBean.template").create(
				IOUtils.toInputStream(getFormBeanContent()), true, null);
	}

	private static String getFormBeanContent() {
		StringBuffer buf = new StringBuffer();
		buf.append("#?delimiters [%, %], [%=, %]\n");
		buf.append("[% setXMLOutput() %]\n");
		buf.append("<FormBean>\n\n");
		buf.append("	<!-- Component properties -->\n");
		buf.append("	<!-- <Property name=\"fieldName\" type=\"java.lang.String\"/> -->\n\n");
		buf.append("	<!-- Auxiliary properties -->\n");
		// At render time the auxiliary property is named after the component's id and typed as
		// java.lang.String.
		buf.append("	<Property name=\"[%= component[\"id\"] %]\" type=\"java.lang.String\"/>\n");
		buf.append("</FormBean>");

		return buf.toString();
	}

	/**
	 * @see AbstractComponentMaker#getFilesToOpen(com.cyderex.ide.units.ui.wizards.ComponentWizardContext)
	 */
	@Override
	public Collection<IFile> getFilesToOpen(ComponentWizardContext wizardContext) {
		WebComponentSubWizardContextOld subComponentWizardContext = 
				(WebComponentSubWizardContextOld) wizardContext.getSubComponentWizardContext(getComponentsProjectType());
		Collection<IFile> filesToOpen = Lists.newArrayList();
		// The order is plugin element XML, class file, then logic file; the last two are whatever
		// createServices and createOtherTemplates stored in the sub-context.
		filesToOpen.add(wizardContext.getPluginElementXMLFile());
		filesToOpen.add(subComponentWizardContext.getClassFile());
		filesToOpen.add(subComponentWizardContext.getLogicFile());
		return filesToOpen;
	}
	
}
