/*
 * Contract for per-type component labels: CustomComponentLabelProviders calls checkComponentType
 * on reflectively loaded providers before use, and getLabel builds text, with labelByXPath
 * resolving XPath expressions.
 */
package com.cyderex.ide.units.ui.viewers;

import com.google.common.base.Function;
import com.cyderex.ide.units.core.IPluginPropertyHolder;

import org.dom4j.Element;

public interface ICustomComponentLabelProvider {
	/**
	 * @return Label for this component type
	 */
	public String getLabel(IPluginPropertyHolder componentType,
			Element modelElement, Function<String, String> labelByXPath);

	public void checkComponentType(IPluginPropertyHolder componentType);
}
