/*
 * Sets up the logic template editor by registering three pairings of a project-nature path
 * predicate with a template configuration, one each for the wrunits nature, the web components
 * nature and the mobile components nature. All three configurations share the "Logic" prefix and
 * the same runtime tag prefixes. They differ only in which proposal provider class builds content
 * assist for a template type. The static openTemplate helper opens a template file in this editor
 * from outside the class.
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

public class LogicUnitEditor extends AbstractUnitTemplateEditor {
  /**
   * Runtime tag prefixes reported by every configuration below; the set is read-only, so callers
   * cannot add prefixes through it.
   */
  private static final Set<String> LOGIC_TAG_PREFIXES = Collections
      .unmodifiableSet(Sets.newHashSet("Descriptor"
          ));

  /**
   * Each configuration is registered together with a predicate that tests a template path; all
   * registrations happen once, at construction.
   */
  public LogicUnitEditor() {
    registerConfiguration(new WebComponentsNaturePredicateOld(),
        new AbstractTemplateEditorConfiguration() {
          @Override
          protected String getConfigurationPrefix() {
            return "Logic";
          }

          public Set<String> getRuntimeTagPrefixes() {
            return LOGIC_TAG_PREFIXES;
          }

          @Override
          public ITemplateProposalProvider createSpecializedProposalProvider(
              String templateType) {
            // The prefix "Logic" is lower-cased to "logic" for the script kind, and providers that
            // read a file read "LogicAssistantConf.xml".
            String confPrefix = getConfigurationPrefix();
            return new WebComponentsProposalProviderOld(templateType,
                confPrefix);
          }
        });

    registerConfiguration(new WebComponentsNaturePredicate(),
        new AbstractTemplateEditorConfiguration() {
          @Override
          protected String getConfigurationPrefix() {
            return "Logic";
          }

          public Set<String> getRuntimeTagPrefixes() {
            return LOGIC_TAG_PREFIXES;
          }

          @Override
          public ITemplateProposalProvider createSpecializedProposalProvider(
              String templateType) {
            String confPrefix = getConfigurationPrefix();
            // This provider only sets the script kind and loads no proposals of its own.
            return new WebComponentsProposalProvider(templateType, confPrefix);
          }
        });

    registerConfiguration(new MobileComponentsNaturePredicate(),
        new AbstractTemplateEditorConfiguration() {
          @Override
          protected String getConfigurationPrefix() {
            return "Logic";
          }

          public Set<String> getRuntimeTagPrefixes() {
            return LOGIC_TAG_PREFIXES;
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
   * The editor id passed to the workbench is this class's fully qualified name.
   */
  public static void openTemplate(File file, IWorkbenchPage page) {
    try {
      IDE.openEditor(page, new UnitTemplateEditorInput(file),
          LogicUnitEditor.class.getName());
    } catch (PartInitException e) {
      // A failed open is only logged with the file name; the method returns normally, so callers
      // get no signal that the editor did not open.
      Logs.logError(e,
          "Unable to open the logic editor for the template: " + file.getName(),
          UnitsPlugin.getDefault().getBundle());
    }
  }
}
