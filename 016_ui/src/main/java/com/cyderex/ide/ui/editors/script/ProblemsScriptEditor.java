/*
 * Sets up the problems script editor with three configurations, each paired with a
 * development-nature predicate: older web components, web components and mobile components. The
 * configurations differ only in the proposal provider they build from the script kind string. When
 * that string is null, each one falls back to the inherited default.
 */
package com.cyderex.ide.ui.editors.script;

import com.cyderex.commons.mf.ui.editors.script.ScriptEditor;
import com.cyderex.commons.mf.ui.editors.script.assistant.IScriptProposalProvider;
import com.cyderex.ide.units.editors.MobileComponentsNaturePredicate;
import com.cyderex.ide.units.editors.WebComponentsNaturePredicate;
import com.cyderex.ide.units.editors.WebComponentsNaturePredicateOld;

import javax.annotation.Nullable;

/**
 * Specialized implementation of {@link ScriptEditor} for problems scripts,
 * configured per development-nature.
 */
public class ProblemsScriptEditor
		extends
		ScriptEditor {

	public ProblemsScriptEditor() {
		// The older web configuration uses WebProblemsScriptProposalProviderOld, which loads the
		// same "ProblemsScriptEditor" member proposals as the current web provider.
		registerConfiguration(new WebComponentsNaturePredicateOld(),
				new ProblemsScriptEditorConfiguration() {
					@Nullable
					@SuppressWarnings("deprecation")
					@Override
					public IScriptProposalProvider createSpecializedProposalProvider(
							String scriptKindString) {
						// A null kind skips the specialized provider, and the inherited method
						// then decides the result, which may be null.
						if (scriptKindString != null) {
							return new WebProblemsScriptProposalProviderOld(
									scriptKindString);
						}
						return super
								.createSpecializedProposalProvider(scriptKindString);
					}
				});
		
		registerConfiguration(new WebComponentsNaturePredicate(),
				new ProblemsScriptEditorConfiguration() {
					@Nullable
					@SuppressWarnings("deprecation")
					@Override
					public IScriptProposalProvider createSpecializedProposalProvider(
							String scriptKindString) {
						if (scriptKindString != null) {
							return new WebProblemsScriptProposalProvider(
									scriptKindString);
						}
						return super
								.createSpecializedProposalProvider(scriptKindString);
					}
				});
		
		// Unlike the two web configurations, the mobile provider loads its member proposals from
		// "MobileProblemsScriptEditor".
		registerConfiguration(new MobileComponentsNaturePredicate(),
				new ProblemsScriptEditorConfiguration() {
					@Nullable
					@Override
					public IScriptProposalProvider createSpecializedProposalProvider(
							String scriptKindString) {
						if (scriptKindString != null) {
							return new MobileProblemsScriptProposalProvider(
									scriptKindString);
						}
						return super
								.createSpecializedProposalProvider(scriptKindString);
					}
				});
	}

}
