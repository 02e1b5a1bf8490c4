package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.ide.core.operations.GenericLinkPostUpdateStrategy;
import com.cyderex.ide.model.ILink;
import com.cyderex.ide.model.ILinkParameter;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * <p>Implementation for the type {@link ILink}. <!-- begin-user-doc -->
 * <!-- end-user-doc --></p>
 */
public class Link extends GenericLink implements ILink {

    /** {@inheritDoc} */
    public IMFPostUpdateStrategy getPostUpdateStrategy() {
        // Link and OKLink both use a GenericLinkPostUpdateStrategy, but each class holds its own
        // static instance.
        return POST_UPDATE_STRATEGY;
    }

    /**
     * <p>Implementation for the {@link QName} of the type {@link ILink}. <!--
     * begin-user-doc --> <!-- end-user-doc --></p>
     */
    public static final QName QNAME = getQName("Link", "webml");

    /**
     * <p>Public type for {@link ILink}. <!-- begin-user-doc --> <!--
     * end-user-doc --></p>
     */
    private static final Class<ILink> PUBLIC_TYPE = ILink.class;

    /**
     * <p>Post update strategy for the type {@link ILink}. <!-- begin-user-doc 
     * --> <!-- end-user-doc --></p>
     */
    private static final IMFPostUpdateStrategy POST_UPDATE_STRATEGY =
        new GenericLinkPostUpdateStrategy();

    /**
     * <p>Constructor for Link. <!-- begin-user-doc --> <!-- end-user-doc --></p>
     */
    public Link(Element elem, String modelId) {
        super(elem, modelId);
    }

    /**
     * <p>The public type for this type. <!-- begin-user-doc --> <!--
     * end-user-doc --></p>
     */
    @Override
    public Class<ILink> getPublicType() {
        // Returns the ILink interface, never a subtype.
        return PUBLIC_TYPE;
    }
   
    @Override
    public List<ILinkParameter> getLinkParameterList() {
       // Direct LinkParameter children of the link. The name is the same as LinkParameter.QNAME,
       // and the list is not checked against ILinkParameter.
       return selectElements("LinkParameter", null); //$NON-NLS-1$
    }

}
