package com.cyderex.ide.model.validation.checks;

import com.google.common.collect.Iterables;
import com.cyderex.ide.model.validation.AbstractIfmlCheck;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.model.FlowType;
import com.cyderex.model.elements.InteractionModelElements;

import org.dom4j.Element;

/**
 * Checks that an {@link OutputPortDefinition} can not be source of any data and navigation flow model elements.
 */
public class FlowCardinalityForOutputPortDefinitionCheck extends AbstractIfmlCheck {

    public FlowCardinalityForOutputPortDefinitionCheck() {
        super("OutputPortDefinition");
    }

	/**
	 * Only outgoing flows are checked: incoming navigation and data flows are accepted, as the
	 * comments below note.
	 */
	@Override
	protected void doCheck(Element outputPortDef) {
		String name = InteractionModelElements.getName(outputPortDef);
		// keep navigation target
		
		// ignore data target
		
		// no navigation or data source
		if(!Iterables.isEmpty(InteractionModelElements.getOutgoingFlows(outputPortDef,FlowType.NAVIGATION))) {
            createProblem(StructureProblem.INVALID, "The Output Port Definition %s can not be source of a navigation flow", name)
                    .add();
        }
		if(!Iterables.isEmpty(InteractionModelElements.getOutgoingFlows(outputPortDef,FlowType.DATA))){
            createProblem(StructureProblem.INVALID, "The Output Port Definition %s can not be source of a data flow", name)
                    .add();
        }
	}

}
