/*
 * Models a ReferencedProject element, exposing the IReferencedProject public type and an update
 * strategy.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.operations.ReferencedProjectUpdateStrategy;
import com.cyderex.ide.model.IReferencedProject;

import org.dom4j.Element;
import org.dom4j.QName;

public final class ReferencedProject extends WebMLElement implements
		IReferencedProject {
    public final static QName QNAME;

    static {
	QNAME = getQName("ReferencedProject");
    }

    private static final Class<IReferencedProject> PUBLIC_TYPE = IReferencedProject.class;

    /**
     * One strategy object is created when the class loads and handed out by every instance through
     * getUpdateStrategy, so it is shared across all referenced projects.
     */
    private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new ReferencedProjectUpdateStrategy();

    public ReferencedProject(Element elem, String modelId) {
	super(elem, modelId);
    }

    public final IMFUpdateStrategy<?> getUpdateStrategy() {
	return UPDATE_STRATEGY;
    }

    @Override
    public final Class<IReferencedProject> getPublicType() {
	return PUBLIC_TYPE;
    }

}
