/*
 * Sub-context for the WEB_OLD project type that adds nothing to its base class.
 */
package com.cyderex.ide.units.ui.wizards;

import com.cyderex.ide.components.core.ComponentsProjectType;

final class WebEventSubWizardContextOld extends AbstractEventSubWizardContext {

  public WebEventSubWizardContextOld(EventWizardContext wizardContext) {
    super(ComponentsProjectType.WEB_OLD, wizardContext);
  }

}
