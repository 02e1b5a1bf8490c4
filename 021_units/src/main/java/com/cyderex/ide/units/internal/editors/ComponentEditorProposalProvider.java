/*
 * Builds script content assist for component scripts. It always offers a component variable of
 * type Element, then loads member proposals from the template editor matching the project type.
 * Any other type, including null, throws a RuntimeException.
 */
package com.cyderex.ide.units.internal.editors;

import com.cyderex.commons.mf.ui.editors.script.ScriptProposalProvider;
import com.cyderex.commons.mf.ui.editors.script.assistant.VariableProposal;
import com.cyderex.commons.mf.ui.editors.script.helpers.ScriptKind;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.units.ComponentsImages;

public final class ComponentEditorProposalProvider extends ScriptProposalProvider {
	public ComponentEditorProposalProvider(ComponentsProjectType componentsProjectType) {
		// The script kind is keyed by the units plugin id and the name "comp".
		super(ScriptKind.of("com.cyderex.ide.units", "comp"));
		VariableProposal elementVar = new VariableProposal("component", //$NON-NLS-1$
				"Element", //$NON-NLS-1$
				"The component element", 
				ComponentsImages.COMPONENT.get());
		addVariableProposal(elementVar);
		
		// Enum constants are compared by identity; a null type matches none of the branches and
		// ends in the exception below.
		if (ComponentsProjectType.MOBILE == componentsProjectType) {
			loadMemberProposals("com.cyderex.ide.units", "MobileTemplateEditor");
		} else if (ComponentsProjectType.WEB == componentsProjectType) {
			loadMemberProposals("com.cyderex.ide.units", "WebTemplateEditor");
		} else if (ComponentsProjectType.WEB_OLD == componentsProjectType) {
			loadMemberProposals("com.cyderex.ide.units", "TemplateEditor");
		} else {
			throw new RuntimeException("Unexpected type " + componentsProjectType);
		}
	}
}
