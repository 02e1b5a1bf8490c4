package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.ide.core.operations.GenericLinkPostUpdateStrategy;
import com.cyderex.ide.model.ILinkParameter;
import com.cyderex.ide.model.IOKLink;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * <p>Implementation for the type {@link IOKLink}. <!-- begin-user-doc -->
 * <!-- end-user-doc --></p>
 */
public class OKLink extends GenericLink implements IOKLink {

    /** {@inheritDoc} */
    public IMFPostUpdateStrategy getPostUpdateStrategy() {
        // Same strategy type as Link, but OKLink holds its own static instance.
        return POST_UPDATE_STRATEGY;
    }

    /**
     * <p>Implementation for the {@link QName} of the type {@link IOKLink}. <!--
     * begin-user-doc --> <!-- end-user-doc --></p>
     */
    public static final QName QNAME = getQName("OKLink", "webml");

    /**
     * <p>Public type for {@link IOKLink}. <!-- begin-user-doc --> <!--
     * end-user-doc --></p>
     */
    private static final Class<IOKLink> PUBLIC_TYPE = IOKLink.class;

   /**
     * <p>Post update strategy for the type {@link IOKLink}. <!-- begin-user-doc 
     * --> <!-- end-user-doc --></p>
     */
    private static final IMFPostUpdateStrategy POST_UPDATE_STRATEGY =
        new GenericLinkPostUpdateStrategy();

    /**
     * <p>Constructor for OKLink. <!-- begin-user-doc --> <!-- end-user-doc
     * --></p>
     */
    public OKLink(Element elem, String modelId) {
        super(elem, modelId);
    }

    /**
     * <p>The public type for this type. <!-- begin-user-doc --> <!--
     * end-user-doc --></p>
     */
    @Override
    public Class<IOKLink> getPublicType() {
        // Returns IOKLink rather than a generic link type.
        return PUBLIC_TYPE;
    }
    
    @Override
    public List<ILinkParameter> getLinkParameterList() {
       // Direct LinkParameter children, the same query Link uses. The list is not checked against
       // ILinkParameter.
       return selectElements("LinkParameter", null); //$NON-NLS-1$
    }

}
