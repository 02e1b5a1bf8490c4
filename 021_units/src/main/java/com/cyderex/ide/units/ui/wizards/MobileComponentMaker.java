/*
 * Generates the files of a new mobile component. createServices picks a bundled script template by
 * component scope, substitutes the component name and writes it to the service file described by
 * the mobile sub-context. createOtherTemplates writes the logic template, which points at the
 * service's full name, and stores that file back in the sub-context. A layout sample is added only
 * for view-capable scopes. getFilesToOpen later reads the stored logic file, so it relies on
 * createOtherTemplates having run first. The two getters and the form bean method return fixed
 * template text.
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
 * Bound to the mobile project type through the super constructor. Every method below uses that
 * type as the key to fetch its sub-context.
 */
final class MobileComponentMaker extends AbstractComponentMaker {

  public MobileComponentMaker() {
    super(ComponentsProjectType.MOBILE);
  }

  @Override
  public void createServices(IProject componentsProject,
                             ComponentScope scope, boolean isFormBased,
                             ComponentWizardContext wizardContext)
                             throws CoreException, IOException {
    // The cast only holds if the wizard context registered a MobileComponentSubWizardContext under
    // the mobile type; any other object throws ClassCastException.
    MobileComponentSubWizardContext subComponentWizardContext = (MobileComponentSubWizardContext) wizardContext.getSubComponentWizardContext(getComponentsProjectType());
    ComponentsCore.ServiceInfo serviceInfo = subComponentWizardContext.getServiceInfo();
    // The text is built before anything is written, so an unknown scope or a missing template
    // throws before any folder is created.
    String content = computeServiceContent(scope, isFormBased, serviceInfo,
        wizardContext.getPluginElementName());
    // Parent folders are created first. The check below then throws IllegalStateException rather
    // than overwrite an existing service file.
    Workspaces.createFolders(serviceInfo.serviceFile, null);
    Preconditions.checkState(!serviceInfo.serviceFile.exists(), "%s already exists",
        serviceInfo.serviceFile);
    Workspaces.writeFile(serviceInfo.serviceFile,
        ByteSource.wrap(content.getBytes()), null);
  }

  private String computeServiceContent(ComponentScope scope, boolean isFormBased,
                                       ComponentsCore.ServiceInfo serviceInfo, String name)
                                       throws IOException {
    String masterResourceName;
    // A null or any other scope matches none of the three identity checks and reaches the
    // RuntimeException.
    if(ComponentScope.ONLY_VIEW_COMPONENT == scope) {
      masterResourceName = "ViewComponentService.js";
    } else if(ComponentScope.ONLY_OPERATION == scope) {
      masterResourceName = "OperationService.js";
    } else if(ComponentScope.BOTH == scope) {
      masterResourceName = "BothService.js";
    } else {
      throw new RuntimeException();
    }
    // The template is resolved relative to this class's package. Resources.getResource throws
    // IllegalArgumentException if it is absent.
    String content = Resources.toString(
    		Resources.getResource(getClass(), masterResourceName), 
    			Charsets.ISO_8859_1);
    // Every "name" variable in the template, written with the default delimiters, becomes the
    // plugin element name.
    StringReplacer stringReplacer = StringReplacer.withDefaultDelimiters()
        .var("name", name);
    content = stringReplacer.replace(content);
    return content;
  }
  
  @Override
  protected String getInputContent() {
    StringBuffer buf = new StringBuffer();
    // This header and setXMLOutput() open every XML template here. The sample parameter sits
    // inside an XML comment, so the generated list is empty until it is edited.
    buf.append("#?delimiters [%, %], [%=, %]\n");
    buf.append("[% setXMLOutput() %]\n");
    buf.append("<InputParameters>\n");
    buf.append("\t<!-- <InputParameter name=\"foo\" label=\"Foo\" /> -->\n");
    buf.append("</InputParameters>");
    return buf.toString();
  }

  @Override
  protected String getOutputContent() {
    StringBuffer buf = new StringBuffer();
    buf.append("#?delimiters [%, %], [%=, %]\n");
    buf.append("[% setXMLOutput() %]\n");
    buf.append("<OutputParameters>\n");
    buf.append("\t<!-- <OutputParameter name=\"bar\" label=\"Bar\" /> -->\n");
    buf.append("</OutputParameters>");
    return buf.toString();
  }

  @Override
  public void createOtherTemplates(IFolder folder,
                                   ComponentWizardContext wizardContext)
                                   throws CoreException {
    MobileComponentSubWizardContext subComponentWizardContext = (MobileComponentSubWizardContext) wizardContext.getSubComponentWizardContext(getComponentsProjectType());
    // The folder is created only when absent because createFormBeanTemplate also creates Logic,
    // and either method may run first.
    IFolder logicFolder = folder.getFolder("Logic");
    if(!logicFolder.exists()) {
      logicFolder.create(true, true, null);
    }
    IFile logicFile = logicFolder.getFile("Logic.template");
    String serviceFullName = subComponentWizardContext.getServiceInfo().fullName;
    // IFile.create throws CoreException if Logic.template already exists.
    logicFile.create(IOUtils.toInputStream(getLogicContent(serviceFullName)), true,
        null);
    // getFilesToOpen reads this value back.
    subComponentWizardContext.setLogicFile(logicFile);
    // Only scopes that can act as a view component get a Layout folder with a sample template.
    if(wizardContext.getComponentScope().canBeUsedAsViewComponent()) {
      IFolder layoutFolder = folder.getFolder("Layout");
      IFile sampleTemplateFile = layoutFolder.getFile("Sample.template");
      Workspaces.createFolders(sampleTemplateFile, null);
      sampleTemplateFile.create(IOUtils.toInputStream(getSampleTemplateContent()),
          true, null);
    }
  }

  private static String getSampleTemplateContent() {
    StringBuffer buf = new StringBuffer();
    buf.append("#?delimiters [%, %], [%=, %]\n");
    buf.append("[% setHTMLOutput() %]\n");
    return buf.toString();
  }

  private static String getLogicContent(String service) {
    // An empty or null service name throws IllegalArgumentException. Otherwise the name is pasted
    // verbatim, so service "abc" yields the line "service": "abc",.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(service));
    StringBuffer buf = new StringBuffer();
    buf.append("#?delimiters [%, %], [%=, %]\n");
    buf.append("[% setJSONOutput() %]\n");
    buf.append("{\n");
    buf.append("\t\"service\": \"" + service + "\",\n");
    buf.append("\t\"model\": [% printRaw(component.asJson()) %]\n");
    buf.append("}\n");
    return buf.toString();
  }
  
  @Override
  public void createFormBeanTemplate(IFolder folder, ComponentWizardContext wizardContext)
	      throws CoreException {
    IFolder logicFolder = folder.getFolder("Logic");
    if(!logicFolder.exists()) {
      logicFolder.create(true, true, null);
    }
    // This fails with CoreException if FormBean.template already exists.
    logicFolder.getFile("FormBean.template").create(IOUtils.toInputStream(getFormBeanContent()), true, null);
  }
  
  private static String getFormBeanContent() {
    StringBuffer buf = new StringBuffer();
    buf.append("#?delimiters [%, %], [%=, %]\n");
    buf.append("[% setXMLOutput() %]\n");
    buf.append("<Form viewRef=\"form\">\n");
    buf.append("\t\n");
    buf.append("\t<!-- Stand-alone properties -->\n");
    buf.append("\t<!--\n");
    buf.append("\t<Property name=\"propertyName\"/>\n");
    buf.append("\t-->\n");
    buf.append("\t\n");
    buf.append("\t<!-- Properties bound to modeled fields -->\n");
    buf.append("\t<!--\n");
    // The field loop is emitted between XML comment markers, so its generated properties stay
    // commented out until the markers are removed.
    buf.append("\t[% for (field in component.selectNodes(\"Field | SelectionField\")) { %]\n");
    buf.append("\t\t[% if (field[\"hidden\"] != \"true\") { %]\n");
    buf.append("\t\t\t<Property name=\"[%= field[\"id\"] %]\" fieldId=\"[%= field[\"id\"] %]\"/>\n");
    buf.append("\t\t[% } %]\n");
    buf.append("\t[% } %]\n");
    buf.append("\t-->\n");
    buf.append("\t\n");
    buf.append("</Form>\n");
    return buf.toString();
  }

  @Override
  public Collection<IFile> getFilesToOpen(ComponentWizardContext wizardContext) {
    MobileComponentSubWizardContext subComponentWizardContext = (MobileComponentSubWizardContext) wizardContext.getSubComponentWizardContext(getComponentsProjectType());
    // The list order is the logic template, then the service file, then the plugin element XML
    // file. The logic entry comes from the sub-context and depends on createOtherTemplates having
    // stored it.
    Collection<IFile> filesToOpen = Lists.newArrayList();
    filesToOpen.add(subComponentWizardContext.getLogicFile());
    filesToOpen.add(subComponentWizardContext.getServiceInfo().serviceFile);
    filesToOpen.add(wizardContext.getPluginElementXMLFile());
    return filesToOpen;
  }

}
