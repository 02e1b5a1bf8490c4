package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * Implemented by the {@link com.cyderex.rtx.model.SiteView read-only model} of the <code>&lt;SiteView></code>
 * <em>IFML Concept</em>.
 * 
 *
 */
public interface ISiteView extends IMFElement, IFrontEndView, IModuleContainer, IAreaContainer,
        IPageContainer, IMasterContainerContainer, IComponentConfigurationHolder, ISecureElement, ILocalizedElement,
        ICustomURLNameElement, IHomeViewElementReference, ILandmarkElementsReference,
        IRunningProfilesReference, ISpecialPageHolder, ILayoutManagerConfigurator,
        IGridVisibilityConditionConfigurator, ICellVisibilityConditionConfigurator,
        IAttributeVisibilityConditionConfigurator, IFieldVisibilityConditionConfigurator,
        IEventVisibilityConditionConfigurator, ICellLayoutConfigurator,
        IGridLayoutConfigurator, IFrameLayoutConfigurator,
        IAttributeLayoutConfigurator, IFieldLayoutConfigurator,
        IEventLayoutConfigurator, IPageLayoutConfigurator {

    /**
     * The fully qualified (with a namespace prefix) name of the <code>&lt;SiteView></code> <em>IFML Concept</em>
     */
    public static final String QUALIFIED_NAME = "SiteView";
    
    /**
     * Returns true if this site view is the home site view. The home view element inside a site
     * view is a separate matter, reached through the inherited IHomeViewElementReference.
     */
    boolean isHomeSiteView();

}
