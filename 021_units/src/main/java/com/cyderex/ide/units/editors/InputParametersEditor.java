/*
 * Template editor for input parameter templates. The constructor registers three configurations,
 * each paired with WebComponentsNaturePredicateOld, WebComponentsNaturePredicate or
 * MobileComponentsNaturePredicate. All three use the "Input" prefix and the single runtime tag
 * prefix "InputParameter", and they differ only in the proposal provider class they create.
 * openTemplate opens a plain file on disk in this editor through a UnitTemplateEditorInput.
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

public class InputParametersEditor extends AbstractUnitTemplateEditor {
	
      /**
       * One unmodifiable set, returned by all three configurations.
       */
      private final static Set<String> INPUT_TAG_PREFIXES 
              = Collections.unmodifiableSet(Sets.newHashSet("InputParameter"));

	public InputParametersEditor() {
		super();
		registerConfiguration(new WebComponentsNaturePredicateOld(), new AbstractTemplateEditorConfiguration() {
			
			@Override
			protected String getConfigurationPrefix() {
				return "Input";
			}
			
			@Override
			public Set<String> getRuntimeTagPrefixes() {
				return INPUT_TAG_PREFIXES;
			}
			
			@Override
			public ITemplateProposalProvider createSpecializedProposalProvider(String templateType) {
				String confPrefix = getConfigurationPrefix();
				// Each provider receives the template type passed in, together with the "Input"
				// prefix.
				return new WebComponentsProposalProviderOld(templateType, confPrefix);
			}
		});
		registerConfiguration(new WebComponentsNaturePredicate(), new AbstractTemplateEditorConfiguration() {
			
			@Override
			protected String getConfigurationPrefix() {
				return "Input";
			}
			
			@Override
			public Set<String> getRuntimeTagPrefixes() {
				return INPUT_TAG_PREFIXES;
			}
			
			@Override
			public ITemplateProposalProvider createSpecializedProposalProvider(String templateType) {
				String confPrefix = getConfigurationPrefix();
				return new WebComponentsProposalProvider(templateType, confPrefix);
			}
		});
		registerConfiguration(new MobileComponentsNaturePredicate(), new AbstractTemplateEditorConfiguration() {
			
			@Override
			protected String getConfigurationPrefix() {
				return "Input";
			}
			
			@Override
			public Set<String> getRuntimeTagPrefixes() {
				return INPUT_TAG_PREFIXES;
			}
			
			@Override
			public ITemplateProposalProvider createSpecializedProposalProvider(String templateType) {
				String confPrefix = getConfigurationPrefix();
				return new MobileComponentsProposalProvider(templateType, confPrefix);
			}
		});
	}
	
	public static void openTemplate(File file, IWorkbenchPage page) {
		try {
			// The editor id passed is this class's fully qualified name.
			IDE.openEditor(page, new UnitTemplateEditorInput(file), InputParametersEditor.class.getName());
		} catch (PartInitException e) {
			Logs.logError(e, "Unable to open the input parameters editor for the template: " + file.getName(),
					UnitsPlugin.getDefault().getBundle());
		}
	}

}
