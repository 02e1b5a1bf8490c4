/*
 * Sets up the output parameters template editor by registering three pairings of a project-nature
 * path predicate with a template configuration. One pairing covers each of the wrunits, web
 * components and mobile components natures. Every configuration uses the "Output" prefix and the
 * "OutputParameter" runtime tag prefix, and only the proposal provider class differs. The static
 * openTemplate helper opens a template file in this editor.
 */
package com.cyderex.ide.units.editors;

import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.editors.script.assistant.ITemplateProposalProvider;
import com.cyderex.ide.units.UnitsPlugin;

import java.io.File;
import java.util.Collections;
import java.util.Set;

import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;

public class OutputParametersEditor extends AbstractUnitTemplateEditor {
  /**
   * Read-only set returned by all three configurations as their runtime tag prefixes.
   */
  private static final Set<String> OUTPUT_TAG_PREFIXES = Collections
      .unmodifiableSet(Sets.newHashSet("OutputParameter"
          ));

  /**
   * Registration happens once per editor instance; each predicate is paired with its own anonymous
   * configuration.
   */
  public OutputParametersEditor() {
    registerConfiguration(new WebComponentsNaturePredicateOld(),
        new AbstractTemplateEditorConfiguration() {
          @Override
          protected String getConfigurationPrefix() {
            return "Output";
          }

          public Set<String> getRuntimeTagPrefixes() {
            return OUTPUT_TAG_PREFIXES;
          }

          @Override
          public ITemplateProposalProvider createSpecializedProposalProvider(
              String templateType) {
            // "Output" becomes "output" in the provider's script kind; the file-reading providers
            // look for "OutputAssistantConf.xml".
            String confPrefix = getConfigurationPrefix();
            return new WebComponentsProposalProviderOld(templateType,
                confPrefix);
          }
        });

    registerConfiguration(new WebComponentsNaturePredicate(),
        new AbstractTemplateEditorConfiguration() {
          @Override
          protected String getConfigurationPrefix() {
            return "Output";
          }

          public Set<String> getRuntimeTagPrefixes() {
            return OUTPUT_TAG_PREFIXES;
          }

          @Override
          public ITemplateProposalProvider createSpecializedProposalProvider(
              String templateType) {
            String confPrefix = getConfigurationPrefix();
            // Unlike the other two providers, this one loads no proposals from resources.
            return new WebComponentsProposalProvider(templateType, confPrefix);
          }
        });

    registerConfiguration(new MobileComponentsNaturePredicate(),
        new AbstractTemplateEditorConfiguration() {
          @Override
          protected String getConfigurationPrefix() {
            return "Output";
          }

          public Set<String> getRuntimeTagPrefixes() {
            return OUTPUT_TAG_PREFIXES;
          }

          @Override
          public ITemplateProposalProvider createSpecializedProposalProvider(
              String templateType) {
            String confPrefix = getConfigurationPrefix();
            return new MobileComponentsProposalProvider(templateType,
                confPrefix);
          }
        });
  }

  /**
   * Uses this class's fully qualified name as the editor id, wrapping the file in a unit template
   * input.
   */
  public static void openTemplate(File file, IWorkbenchPage page) {
    try {
      IDE.openEditor(page, new UnitTemplateEditorInput(file),
          OutputParametersEditor.class.getName());
    } catch (PartInitException e) {
      // On PartInitException the failure is only logged, and the method returns without
      // rethrowing.
      Logs.logError(e,
          "Unable to open the output parameters editor for the template: "
              + file.getName(),
          UnitsPlugin.getDefault().getBundle());
    }
  }
}
