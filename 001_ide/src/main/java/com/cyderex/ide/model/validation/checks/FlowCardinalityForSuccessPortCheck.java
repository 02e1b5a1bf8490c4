/*
 * Validates SuccessPortDefinition and ErrorPortDefinition elements with one shared rule set:
 * neither may be the source of a data, success or error flow. Incoming flows are not examined, and
 * each outgoing flow type that is present adds one INVALID problem.
 */
package com.cyderex.ide.model.validation.checks;

import com.google.common.collect.Iterables;
import com.cyderex.ide.model.validation.AbstractIfmlCheck;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.model.FlowType;
import com.cyderex.model.elements.InteractionModelElements;

import java.util.Collections;
import java.util.Set;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Checks that a {@link SuccessPortDefinition} and {@link ErrorPortDefinition} is not source of any data, 
 * success and error flows model elements.
 */
public class FlowCardinalityForSuccessPortCheck extends AbstractIfmlCheck {
    /**
     * Both element names go into one unmodifiable set handed to the super constructor, so this
     * check covers both definition kinds.
     */
    private final static Set<QName> QNAMES =
            Collections.unmodifiableSet(toQNames("SuccessPortDefinition", "ErrorPortDefinition"));

    public FlowCardinalityForSuccessPortCheck() {
        super(QNAMES);
    }

    @Override
    protected void doCheck(Element successOrErrorPortDef) {
        String name = InteractionModelElements.getName(successOrErrorPortDef);
        if(!Iterables.isEmpty(InteractionModelElements.getOutgoingFlows(successOrErrorPortDef, FlowType.DATA))) {
            // The element's own local name fills the first %s, so the message tells whether a
            // success or an error port definition broke the rule.
            createProblem(StructureProblem.INVALID, "The %s %s can not be source of a data flow",
                    successOrErrorPortDef.getName(), name).add();
        }
        if(!Iterables.isEmpty(InteractionModelElements.getOutgoingFlows(successOrErrorPortDef, FlowType.SUCCESS))) {
            createProblem(StructureProblem.INVALID, "The %s %s can not be source of a success flow",
                    successOrErrorPortDef.getName(), name).add();
        }
        if(!Iterables.isEmpty(InteractionModelElements.getOutgoingFlows(successOrErrorPortDef, FlowType.ERROR))) {
            createProblem(StructureProblem.INVALID, "The %s %s can not be source of a error flow",
                    successOrErrorPortDef.getName(), name).add();
        }
    }

}
