/*
 * Web component proposal provider that only sets the script kind, from the component type and
 * lower-cased configuration name.
 */
package com.cyderex.ide.units.editors;

import com.cyderex.commons.mf.ui.editors.script.TemplateProposalProvider;
import com.cyderex.commons.mf.ui.editors.script.helpers.ScriptKind;

class WebComponentsProposalProvider extends TemplateProposalProvider {

  public WebComponentsProposalProvider(String componentType, String confName) {
    super(ScriptKind.of(componentType, confName.toLowerCase()));

  }
}
