/*
 * Describes a module definition typed by DefinitionTypes.ContentModuleType that is also a web
 * panel and a grid container.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.core.DefinitionTypes;

public interface IContentModuleDefinition extends IMFElement,
		IWebPanel, IModuleDefinition<DefinitionTypes.ContentModuleType>, IGridContainer {

	public static final String QUALIFIED_NAME = "ContentModuleDefinition";

}
