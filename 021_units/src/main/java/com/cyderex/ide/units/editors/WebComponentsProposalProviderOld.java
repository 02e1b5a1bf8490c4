/*
 * Builds content-assist proposals for templates under the wrunits nature. It loads member, inner
 * and outer proposals from the "TemplateEditor" resources of the units bundle. It then adds
 * variable, tag and function proposals from an assistant configuration file named after the
 * configuration.
 */
package com.cyderex.ide.units.editors;

import com.cyderex.commons.mf.ui.editors.script.TemplateProposalProvider;
import com.cyderex.commons.mf.ui.editors.script.helpers.ScriptKind;
import com.cyderex.commons.mf.ui.editors.script.helpers.TemplateEditorHelper;

import java.util.List;

import org.dom4j.Element;

class WebComponentsProposalProviderOld extends TemplateProposalProvider {

  public WebComponentsProposalProviderOld(String componentType,
      String confName) {
    // The script kind uses the lower-cased name, for example "logic", while the file name below
    // keeps the original case.
    super(ScriptKind.of(componentType, confName.toLowerCase()));

    loadMemberProposals("com.cyderex.ide.units", "TemplateEditor");
    loadInnerProposals("com.cyderex.ide.units", "TemplateEditor");
    loadOuterProposals("com.cyderex.ide.units", "TemplateEditor");

    // For "Output" this reads "OutputAssistantConf.xml"; when it yields null, only the
    // resource-loaded proposals remain.
    Element conf = readProposalConfig("com.cyderex.ide.units", "TemplateEditor",
        confName + "AssistantConf.xml");
    if (conf != null) {
      @SuppressWarnings("unchecked")
      List<Element> elements = conf.selectNodes("Variable|Tag|Function");
      for (Element element : elements) {
        // The script kind filters elements before they are dispatched by name.
        if (TemplateEditorHelper.acceptProposal(scriptKind, element)) {
          if ("Variable".equals(element.getName())) {
            addVariableProposal(TemplateEditorHelper.getVariableProposal(
                element));
          } else if ("Tag".equals(element.getName())) {
            registerGenerationTagProposal(TemplateEditorHelper
                .getTagProposal("", element.attributeValue("name"), element));
          } else {
            addFunctionProposal(TemplateEditorHelper.getFunctionProposal(
                element));
          }
        }
      }
    }
  }
}
