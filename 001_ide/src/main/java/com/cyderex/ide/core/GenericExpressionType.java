/*
 * A closed set of expression types, each keyed by a unique non-empty string in a shared map.
 * Twelve come from DataType attribute values and one, CLASS, from a literal string. Each
 * constructor registers its instance while the class initializes, and getByValue reads that map. A
 * supplier also gives the boolean expressions available to a model element; it checks that each
 * one returns the BOOLEAN type.
 */
package com.cyderex.ide.core;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.ide.model.IGenericExpression;
import com.cyderex.model.domain.DataType;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.dom4j.Element;

public final class GenericExpressionType {

	/**
	 * Declared before the constants because static fields initialize in textual order; if it came
	 * later, the map would still be null when the constructors below call put.
	 */
	private static final Map<String, GenericExpressionType> TYPE_BY_VALUE = Maps.newHashMap();
	
	public static final GenericExpressionType BLOB = new GenericExpressionType(DataType.BLOB);
	public static final GenericExpressionType BOOLEAN = new GenericExpressionType(DataType.BOOLEAN);
	public static final GenericExpressionType DATE = new GenericExpressionType(DataType.DATE);
	public static final GenericExpressionType DECIMAL = new GenericExpressionType(DataType.DECIMAL);
	public static final GenericExpressionType FLOAT = new GenericExpressionType(DataType.FLOAT);
	public static final GenericExpressionType INTEGER = new GenericExpressionType(DataType.INTEGER);
	public static final GenericExpressionType PASSWORD = new GenericExpressionType(DataType.PASSWORD);
	public static final GenericExpressionType STRING = new GenericExpressionType(DataType.STRING);
	public static final GenericExpressionType TEXT = new GenericExpressionType(DataType.TEXT);
	public static final GenericExpressionType TIME = new GenericExpressionType(DataType.TIME);
	public static final GenericExpressionType TIMESTAMP = new GenericExpressionType(DataType.TIMESTAMP);
	public static final GenericExpressionType URL = new GenericExpressionType(DataType.URL);
	public static final GenericExpressionType CLASS = new GenericExpressionType("class");
	
	private String value;
	
	/**
	 * Takes its key from the DataType attribute value. An empty or duplicate key throws during
	 * class initialization, so the class cannot load.
	 */
	private GenericExpressionType(DataType dataType) {
		this.value = dataType.getAttributeValue();
		Preconditions.checkArgument(!Strings.isNullOrEmpty(this.value));
		Preconditions.checkState(!TYPE_BY_VALUE.containsKey(this.value));
		TYPE_BY_VALUE.put(value, this);
	}
	
	private GenericExpressionType(String valueText) {
		this.value = valueText;
		Preconditions.checkArgument(!Strings.isNullOrEmpty(this.value));
		Preconditions.checkState(!TYPE_BY_VALUE.containsKey(this.value));
		TYPE_BY_VALUE.put(value, this);
	}

	/**
	 * Throws IllegalArgumentException for null or empty input, and returns null for a value that
	 * no constant registered.
	 */
	public static final GenericExpressionType getByValue(String value) {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(value));
		return TYPE_BY_VALUE.get(value);
	}
	
	@SuppressWarnings("unchecked")
	private static List<IGenericExpression> computeAvailableBooleanExpressions(final IMFElement element) {
		final List<IGenericExpression> conditions = Lists.newArrayList();
		final Element domElement = ((MFElement) element).getDOMElement();
		final IMFRootElement rootElement = element.getRootElement();
		WRContext context = new WRContext(rootElement);
		for (Element e : context.getExplorer().expressions().getAvailableActivationExpressions(domElement)) {
			// Each DOM expression is mapped back to its model element by its id attribute, and
			// that element is cast to IGenericExpression.
			IMFElement mfElement = rootElement.getElementById(e.attributeValue("id"));
			IGenericExpression genericExpression = (IGenericExpression) mfElement;
			// Compares by identity with the BOOLEAN constant; any other return type throws
			// IllegalStateException naming the element.
			Preconditions.checkState(
					BOOLEAN == genericExpression.getReturnType(),
					"Wrong return type for expression %s", new Object[] { mfElement });
			conditions.add(genericExpression);
		}
		return conditions;
	}

	/**
	 * The null check runs at once, but the list is recomputed on every get() call and never
	 * cached.
	 */
	public static Supplier<List<IGenericExpression>> getAvailableBooleanExpressionsSupplier(@Nonnull final IMFElement element) {
		Preconditions.checkNotNull(element);
		return new Supplier<List<IGenericExpression>>() {

			@Override
			public List<IGenericExpression> get() {
				return computeAvailableBooleanExpressions(element);
			}
		};
	}

}
