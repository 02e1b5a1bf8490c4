/*
 * Common base for elements that hold properties, sub-elements and conditional expressions, namely
 * the rule itself and each ISubElement. The raw prefix and label getters return stored values. The
 * getNormalized variants and every list and lookup method carry @CustomMethod(Components.class)
 * rather than mapping a single stored value.
 */
package com.cyderex.ide.components.core.model.validation;

import com.cyderex.ide.components.internal.core.Components;
import com.cyderex.mf.core.IModelProperty;
import com.cyderex.mf.core.annotations.CustomMethod;

import java.util.List;

public interface IValidationContainer extends IValidationElement {
	public interface IdPrefix extends IModelProperty {

	}

	public interface Label extends IModelProperty {

	}

	public interface NamePrefix extends IModelProperty {

	}

	public String getIdPrefix();

	public String getNamePrefix();

	public String getLabel();

	/**
	 * Normalized counterpart of getIdPrefix, computed through Components.
	 */
	@CustomMethod(Components.class)
	public String getNormalizedIdPrefix();

	@CustomMethod(Components.class)
	public String getNormalizedNamePrefix();

	@CustomMethod(Components.class)
	public String getNormalizedLabel();

	@CustomMethod(Components.class)
	public List<IValidationProperty> getPropertyList();

	/**
	 * Filters getPropertyList to one property type, e.g. getPropertyList(IStringProperty.class)
	 * gives only string properties.
	 */
	@CustomMethod(Components.class)
	public <T extends IValidationProperty> List<T> getPropertyList(Class<T> type);

	/**
	 * Looks up a direct sub-element by its element name.
	 */
	@CustomMethod(Components.class)
	public ISubElement getSubElement(String subElementName);

	@CustomMethod(Components.class)
	public List<ISubElement> getSubElementList();

	@CustomMethod(Components.class)
	public List<IConditionalExpression> getConditionalExpressionList();
}
