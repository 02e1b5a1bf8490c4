/*
 * Builds content-assist proposals for mobile component templates. It first loads member, inner and
 * outer proposals from the "MobileTemplateEditor" resources of the units bundle. It then adds
 * variable, tag and function proposals from an assistant configuration file named after the
 * configuration.
 */
package com.cyderex.ide.units.editors;

import com.cyderex.commons.mf.ui.editors.script.TemplateProposalProvider;
import com.cyderex.commons.mf.ui.editors.script.helpers.ScriptKind;
import com.cyderex.commons.mf.ui.editors.script.helpers.TemplateEditorHelper;

import java.util.List;

import org.dom4j.Element;

class MobileComponentsProposalProvider extends TemplateProposalProvider {

  public MobileComponentsProposalProvider(String componentType,
      String confName) {
    // The configuration name is lower-cased for the script kind, for example "Output" becomes
    // "output"; the unchanged name is still used for the file name below.
    super(ScriptKind.of(componentType, confName.toLowerCase()));

    loadMemberProposals("com.cyderex.ide.units", "MobileTemplateEditor");
    loadInnerProposals("com.cyderex.ide.units", "MobileTemplateEditor");
    loadOuterProposals("com.cyderex.ide.units", "MobileTemplateEditor");

    // For the name "Logic" this reads "LogicAssistantConf.xml"; a null result skips the loop,
    // leaving only the proposals loaded above.
    Element conf = readProposalConfig("com.cyderex.ide.units",
        "MobileTemplateEditor", confName + "AssistantConf.xml");
    if (conf != null) {
      @SuppressWarnings("unchecked")
      List<Element> elements = conf.selectNodes("Variable|Tag|Function");
      for (Element element : elements) {
        // Each element is first checked against the script kind set in the constructor; rejected
        // elements add nothing.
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
