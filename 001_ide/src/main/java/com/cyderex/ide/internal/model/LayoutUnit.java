package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.ide.core.operations.LayoutUnitPostUpdateStrategy;
import com.cyderex.ide.model.ILayoutAttribute;
import com.cyderex.ide.model.ILayoutField;
import com.cyderex.ide.model.ILayoutLink;
import com.cyderex.ide.model.ILayoutUnit;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * <p>Implementation for the type {@link ILayoutUnit}. <!-- begin-user-doc -->
 * <!-- end-user-doc --></p>
 */
public class LayoutUnit extends WebMLElement implements ILayoutUnit {

    /** {@inheritDoc} */
    public IMFPostUpdateStrategy getPostUpdateStrategy() {
        // One strategy instance serves every layout unit, since the field is static and final, so
        // it must hold no per-unit state.
        return POST_UPDATE_STRATEGY;
    }

    /**
     * <p>Implementation for the {@link QName} of the type {@link ILayoutUnit}. <!--
     * begin-user-doc --> <!-- end-user-doc --></p>
     */
    public static final QName QNAME = getQName("layout:Unit", "webml");

    /**
     * <p>Public type for {@link ILayoutUnit}. <!-- begin-user-doc --> <!--
     * end-user-doc --></p>
     */
    private static final Class<ILayoutUnit> PUBLIC_TYPE = ILayoutUnit.class;

    /**
     * <p>Post update strategy for the type {@link ILayoutUnit}. <!--
     * begin-user-doc --> <!-- end-user-doc --></p>
     */
    private static final IMFPostUpdateStrategy POST_UPDATE_STRATEGY =
        new LayoutUnitPostUpdateStrategy();

    /**
     * <p>Constructor for LayoutUnit. <!-- begin-user-doc --> <!-- end-user-doc
     * --></p>
     */
    public LayoutUnit(Element elem, String modelId) {
        super(elem, modelId);
    }

    /**
     * <p>The public type for this type. <!-- begin-user-doc --> <!--
     * end-user-doc --></p>
     */
    @Override
    public Class<ILayoutUnit> getPublicType() {
        // A static constant, so every instance reports the same interface.
        return PUBLIC_TYPE;
    }

    /**
     * <p>getLayoutAttributeList. <!-- begin-user-doc --> <!-- end-user-doc
     * --></p>
     */
    @SuppressWarnings("unchecked")
    public List<ILayoutAttribute> getLayoutAttributeList() {
        // Direct children named layout:Attribute. The list is cast to the element type without a
        // check, which is why the warning is suppressed.
        return selectElements("layout:Attribute", null); //$NON-NLS-1$
    }

    /**
     * <p>getLayoutFieldList. <!-- begin-user-doc --> <!-- end-user-doc --></p>
     */
    @SuppressWarnings("unchecked")
    public List<ILayoutField> getLayoutFieldList() {
        // Same query, for the layout:Field children.
        return selectElements("layout:Field", null); //$NON-NLS-1$
    }

    /**
     * <p>getLayoutLinkList. <!-- begin-user-doc --> <!-- end-user-doc --></p>
     */
    @SuppressWarnings("unchecked")
    public List<ILayoutLink> getLayoutLinkList() {
        // Same query, for the layout:Link children.
        return selectElements("layout:Link", null); //$NON-NLS-1$
    }

}
