/*
 * Models a custom location under the layout prefix. It extends LayoutLocation with shared static
 * update and post-update strategies and a link to the container that holds it.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.operations.CustomLocationPostUpdateStrategy;
import com.cyderex.ide.core.operations.CustomLocationUpdateStrategy;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.ICustomLocationContainer;

import org.dom4j.Element;
import org.dom4j.QName;

@SuppressWarnings("deprecation")
public final class CustomLocation extends LayoutLocation implements
	ICustomLocation {

    public static final QName QNAME = WebMLElement
	    .getQName("layout:CustomLocation");

    private static final Class<ICustomLocation> PUBLIC_TYPE = ICustomLocation.class;
    private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new CustomLocationUpdateStrategy();
    private static final IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY = new CustomLocationPostUpdateStrategy();

    public CustomLocation(final Element elem, final String modelId) {
	super(elem, modelId);
    }
    
    public final IMFUpdateStrategy<?> getUpdateStrategy() {
	return UPDATE_STRATEGY;
    }

    public final IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
	return POST_UPDATE_STRATEGY;
    }

    @Override
    public final Class<ICustomLocation> getPublicType() {
	return PUBLIC_TYPE;
    }
    
    @Override
    public final ICustomLocationContainer getParentCustomLocationContainer() {
	// The container is found with the ".." path, so the location must sit directly inside an
	// ICustomLocationContainer. Any other parent makes the cast fail.
	return (ICustomLocationContainer) selectSingleElement("..", null);
    }  
}
