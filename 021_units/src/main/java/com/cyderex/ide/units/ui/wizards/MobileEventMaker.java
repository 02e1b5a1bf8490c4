/*
 * Generates the files of a new mobile event. createServices fills the bundled event script
 * template with the element name and writes it to the service file from the mobile event
 * sub-context. createOtherTemplates writes a logic template that points at the service's full name
 * and stores the file in the sub-context. getFilesToOpen then lists it first, so the stored file
 * must be set before that call.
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

final class MobileEventMaker extends AbstractEventMaker {

	public MobileEventMaker () {
		super(ComponentsProjectType.MOBILE);
	}
	
  @Override
  public void createServices(IProject componentsProject, EventWizardContext wizardContext) throws CoreException, IOException {
    // The cast requires that a MobileEventSubWizardContext was registered under the mobile type.
    MobileEventSubWizardContext subEventWizardContext = (MobileEventSubWizardContext) wizardContext.getSubComponentWizardContext(getComponentsProjectType());
    ComponentsCore.ServiceInfo serviceInfo = subEventWizardContext.getServiceInfo();
    // The template is resolved next to this class. A missing resource throws before anything is
    // written.
    String content = Resources.toString(Resources.getResource(getClass(), "EventService.js"), Charsets.ISO_8859_1);

    StringReplacer stringReplacer = StringReplacer.withDefaultDelimiters()
        .var("name", wizardContext.getPluginElementName());
    content = stringReplacer.replace(content);
    Workspaces.createFolders(serviceInfo.serviceFile, null);
    // Folders are created first. An existing service file then causes IllegalStateException
    // instead of being overwritten.
    Preconditions.checkState(!serviceInfo.serviceFile.exists(), "%s already exists", serviceInfo.serviceFile);
    Workspaces.writeFile(serviceInfo.serviceFile, ByteSource.wrap(content.getBytes()), null);
  }

  @Override
  public void createOtherTemplates(IFolder folder, EventWizardContext wizardContext) throws CoreException {
    MobileEventSubWizardContext subEventWizardContext = (MobileEventSubWizardContext) wizardContext.getSubComponentWizardContext(getComponentsProjectType());
    IFolder logicFolder = folder.getFolder("Logic");
    // The Logic folder may already exist, and creating it again would throw.
    if(!logicFolder.exists()) {
      logicFolder.create(true, true, null);
    }
    IFile logicFile = logicFolder.getFile("Logic.template");
    String serviceFullName = subEventWizardContext.getServiceInfo().fullName;
    logicFile.create(IOUtils.toInputStream(getLogicContent(serviceFullName)), true, null);
    // getFilesToOpen reads this file back.
    subEventWizardContext.setLogicFile(logicFile);
  }

  private static String getLogicContent(String service) {
    // The model line calls event.asJson(), where the component version calls component.asJson().
    // An empty or null service throws IllegalArgumentException.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(service));
    StringBuffer buf = new StringBuffer();
    buf.append("#?delimiters [%, %], [%=, %]\n");
    buf.append("[% setJSONOutput() %]\n");
    buf.append("{\n");
    buf.append("\t\"service\": \"" + service + "\",\n");
    buf.append("\t\"model\": [% printRaw(event.asJson()) %]\n");
    buf.append("}\n");
    return buf.toString();
  }

  @Override
  public Collection<IFile> getFilesToOpen(EventWizardContext wizardContext) {
    MobileEventSubWizardContext subEventWizardContext = (MobileEventSubWizardContext) wizardContext.getSubComponentWizardContext(getComponentsProjectType());
    Collection<IFile> filesToOpen = Lists.newArrayList();
    // The list order is the logic template, then the service file, then the plugin element XML
    // file.
    filesToOpen.add(subEventWizardContext.getLogicFile());
    filesToOpen.add(subEventWizardContext.getServiceInfo().serviceFile);
    filesToOpen.add(wizardContext.getPluginElementXMLFile());
    return filesToOpen;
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

}
