/*
 * Describes a named, labelled plugin property typed by an IPropertyType. It offers string
 * attributes by key or all at once, display hints, and an enabled check over a collection of model
 * elements.
 */
package com.cyderex.ide.units.core;

import com.cyderex.commons.mf.IMFElement;

import java.util.Collection;
import java.util.Map;

import javax.annotation.Nonnull;

import org.eclipse.swt.graphics.Image;

public interface IPluginProperty<T extends IPluginProperty.IPropertyType>
		extends IPluginModelElement {

	String getLabel();

	String getName();

	/**
	 * Annotated Nonnull, so implementers must always return a type and callers may skip null
	 * checks.
	 */
	@Nonnull
	T getPropertyType();

	String get(String key);

	Map<String, String> getAll();

	String getDescription();

	int getFigureDisplayOrder();

	boolean isEnabled(Collection<IMFElement> elements);

	int getExternalEditorsCount();

	boolean hideFigureWhenEmpty();

	public interface IPropertyType {

		String getElementName();

		Image getImage();

		int getExternalEditorsCount();

		String getSeparatorChars();

	}

}
