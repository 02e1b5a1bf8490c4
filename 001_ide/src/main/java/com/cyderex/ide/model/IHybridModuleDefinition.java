package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.core.DefinitionTypes;

import java.util.List;

/**
 * The IFML Hybrid Module represents a view element in a hybrid
 * application. These can be motivated by different underlying technologies that
 * allow to compile and deploy specific implementation either on Client Side or
 * on Server Side.
 * 
 */
public interface IHybridModuleDefinition extends IMFElement, IFloatingEventsContainer,
		IModuleDefinition<DefinitionTypes.HybridModuleType>, IActionContainer, IModuleContainer, IAreaContainer, IPageContainer,
		IMasterContainerContainer, ILocalizedElement, ILandmarkElementsReference, 
		ICellLayoutConfigurator, IGridLayoutConfigurator, IFrameLayoutConfigurator, IAttributeLayoutConfigurator, IFieldLayoutConfigurator, IEventLayoutConfigurator, IPageLayoutConfigurator,  IScreenLayoutConfigurator {

	/**
	 * Bound to HybridModuleType through IModuleDefinition, which fixes its definition type.
	 */
	public static final String QUALIFIED_NAME = "HybridModuleDefinition";

	/**
	 * Attribute naming the content page, which getContentPage() returns as an IPage.
	 */
	public static final String CONTENT_PAGE_ATTRIBUTE_NAME = "contentPage"; //$NON-NLS-1$

	IPage getContentPage();

	List<IModuleMapping> getModuleMappingList();

}
