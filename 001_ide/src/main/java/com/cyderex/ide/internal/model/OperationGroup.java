package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.operations.OperationGroupUpdateStrategy;
import com.cyderex.ide.model.IKOLink;
import com.cyderex.ide.model.IOperationGroup;
import com.cyderex.ide.model.IOperationUnit;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * <p>Implementation for the type {@link IOperationGroup}. <!-- begin-user-doc
 * --> <!-- end-user-doc --></p>
 */
public class OperationGroup extends WebMLElement implements IOperationGroup {

    /** {@inheritDoc} */
    public IMFUpdateStrategy getUpdateStrategy() {
        // One update strategy instance is shared by every operation group.
        return UPDATE_STRATEGY;
    }

    /**
     * <p>Implementation for the {@link QName} of the type
     * {@link IOperationGroup}. <!-- begin-user-doc --> <!-- end-user-doc
     * --></p>
     */
    public static final QName QNAME = getQName("OperationGroup", "webml");

    /**
     * <p>Public type for {@link IOperationGroup}. <!-- begin-user-doc --> <!--
     * end-user-doc --></p>
     */
    private static final Class<IOperationGroup> PUBLIC_TYPE =
        IOperationGroup.class;

    /**
     * <p>Update strategy for the type {@link IOperationGroup}. <!--
     * begin-user-doc --> <!-- end-user-doc --></p>
     */
    private static final IMFUpdateStrategy UPDATE_STRATEGY =
        new OperationGroupUpdateStrategy();

    /**
     * <p>Constructor for OperationGroup. <!-- begin-user-doc --> <!--
     * end-user-doc --></p>
     */
    public OperationGroup(Element elem, String modelId) {
        super(elem, modelId);
    }

    /**
     * <p>The public type for this type. <!-- begin-user-doc --> <!--
     * end-user-doc --></p>
     */
    @Override
    public Class<IOperationGroup> getPublicType() {
        return PUBLIC_TYPE;
    }

    /**
     * <p>getOperationUnitList. <!-- begin-user-doc --> <!-- end-user-doc
     * --></p>
     */
    @SuppressWarnings("unchecked")
    public List<IOperationUnit> getOperationUnitList() {
        // Takes every child of the OperationUnits element whatever its name, so any element placed
        // there is returned as an operation unit without a type check.
        return selectElements("OperationUnits/*", null); //$NON-NLS-1$
    }

    /**
     * <p>getOutgoingKOLinkList. <!-- begin-user-doc --> <!-- end-user-doc
     * --></p>
     */
    @SuppressWarnings("unchecked")
    public List<IKOLink> getOutgoingKOLinkList() {
        // Only KOLink elements directly under the group count as its outgoing KO links.
        return selectElements("KOLink", null); //$NON-NLS-1$
    }

}
