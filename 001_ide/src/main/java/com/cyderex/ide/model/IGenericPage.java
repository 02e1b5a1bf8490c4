package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

/**
 * Represents a flat page, representing a container of page components and
 * landmarks.
 * 
 */
public interface IGenericPage extends IMFElement, IWebPanel, ICustomLocationContainer, ITransparencyElement,
		IViewContainer, ILocalizedElement, IComponentConfigurationHolder, IGridVisibilityConditionConfigurator, 
		ICellVisibilityConditionConfigurator, IAttributeVisibilityConditionConfigurator, IFieldVisibilityConditionConfigurator, IEventVisibilityConditionConfigurator,
		ILayoutManagerConfigurator, ICellLayoutConfigurator, IGridLayoutConfigurator, IFrameLayoutConfigurator, IAttributeLayoutConfigurator, IFieldLayoutConfigurator, IEventLayoutConfigurator, 
		IPageLayoutConfigurator, IWebMLXYElement {
	/**
	 * Returns the inner Link sequences (for navigation pattern)
	 * 
	 * @return the link sequences
	 */
	List<ILinkSequence> getLinkSequenceList();

	/**
	 * Returns the Custom Link Propagation (for navigation pattern)
	 * 
	 * @return the custom link propagations
	 */
	List<ICustomLinkPropagations> getCustomLinkPropagations();

}
