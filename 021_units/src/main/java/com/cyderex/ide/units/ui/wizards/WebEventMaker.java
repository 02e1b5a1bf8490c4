/*
 * Creates the web-specific files for a new event. createServices writes a JavaScript service file
 * from the EventService.js template, and createOtherTemplates writes Logic/Logic.template, which
 * names that service. getFilesToOpen then lists the files that were produced. Each method casts
 * the WEB sub-context to WebEventSubWizardContext, which supplies the service info and carries the
 * logic file from one call to the next.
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

import java.io.IOException;
import java.util.Collection;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

final class WebEventMaker extends AbstractEventMaker {


  public WebEventMaker() {
    super(ComponentsProjectType.WEB);
  }

  @Override
  public void createServices(IProject componentsProject, EventWizardContext wizardContext)
      throws CoreException, IOException {
    // The cast assumes the sub-context registered for the WEB type is a WebEventSubWizardContext;
    // any other type throws ClassCastException.
    WebEventSubWizardContext subEventWizardContext = (WebEventSubWizardContext) wizardContext
        .getSubComponentWizardContext(getComponentsProjectType());
    ComponentsCore.ServiceInfo serviceInfo = subEventWizardContext.getServiceInfo();
    
    String content = Resources.toString(Resources.getResource(getClass(), "EventService.js"),
        Charsets.ISO_8859_1);
    // Fills the template's name variable with the plugin element name.
    content = StringReplacer.withDefaultDelimiters().var("name",
        wizardContext.getPluginElementName()).replace(content);
    // Parent folders are created first. The check then refuses to overwrite an existing service
    // file and throws IllegalStateException naming that file.
    Workspaces.createFolders(serviceInfo.serviceFile, null);
    Preconditions.checkState(!serviceInfo.serviceFile.exists(), "%s already exists",
        serviceInfo.serviceFile);
    // getBytes encodes with the platform default charset.
    Workspaces.writeFile(serviceInfo.serviceFile, ByteSource.wrap(content.getBytes()), null);
  }

  @Override
  public void createOtherTemplates(IFolder folder, EventWizardContext wizardContext)
      throws CoreException {
    WebEventSubWizardContext subEventWizardContext = (WebEventSubWizardContext) wizardContext
        .getSubComponentWizardContext(getComponentsProjectType());
    IFolder logicFolder = folder.getFolder("Logic");
    // An existing Logic folder is reused, but creating Logic.template throws CoreException if that
    // file already exists.
    if (!logicFolder.exists()) {
      logicFolder.create(true, true, null);
    }
    IFile logicFile = logicFolder.getFile("Logic.template");
    String serviceFullName = subEventWizardContext.getServiceInfo().fullName;
    logicFile.create(IOUtils.toInputStream(getLogicContent(serviceFullName)), true, null);
    // Stored so that getFilesToOpen can return it, so this method has to run before that one.
    subEventWizardContext.setLogicFile(logicFile);
  }

  private static String getLogicContent(String service) {
    // Throws IllegalArgumentException on a null or empty name. Example: service a.FooService
    // yields a JSON template whose service field is "a.FooService" and whose model comes from
    // event.asJson() at render time.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(service));
    StringBuffer buf = new StringBuffer();
    buf.append("#?delimiters [%, %], [%=, %]\n");
    buf.append("[% setJSONOutput() %]\n");
    buf.append("{\n");
    buf.append("\t\"service\": \"").append(service).append("\",\n");
    buf.append("\t\"model\": [% printRaw(event.asJson()) %]\n");
    buf.append("}\n");
    return buf.toString();
  }

  @Override
  public Collection<IFile> getFilesToOpen(EventWizardContext wizardContext) {
    WebEventSubWizardContext subEventWizardContext = (WebEventSubWizardContext) wizardContext
        .getSubComponentWizardContext(getComponentsProjectType());
    Collection<IFile> filesToOpen = Lists.newArrayList();
    // The list holds the logic file, then the service file, then the plugin element XML file.
    filesToOpen.add(subEventWizardContext.getLogicFile());
    filesToOpen.add(subEventWizardContext.getServiceInfo().serviceFile);
    filesToOpen.add(wizardContext.getPluginElementXMLFile());
    return filesToOpen;
  }

  @Override
  protected String getOutputContent() {
    // Produces an XML output template whose only sample parameter is commented out, so it declares
    // no output parameters by default.
    StringBuffer buf = new StringBuffer();
    buf.append("#?delimiters [%, %], [%=, %]\n");
    buf.append("[% setXMLOutput() %]\n");
    buf.append("<OutputParameters>\n");
    buf.append("\t<!-- <OutputParameter name=\"bar\" label=\"Bar\" /> -->\n");
    buf.append("</OutputParameters>");
    return buf.toString();
  }

}
