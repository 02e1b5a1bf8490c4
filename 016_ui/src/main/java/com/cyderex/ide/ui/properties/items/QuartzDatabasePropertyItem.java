/*
 * Property item for an id-ref attribute whose choices are the databases of the element's web
 * project domain model, using a fixed "Choose a database:" dialog prompt.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.ide.model.IWebMLElement;

import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public final class QuartzDatabasePropertyItem extends WebMLIdRefPropertyItem {

	/**
	 * Creates a QuartzDatabasePropertyItem without a clear link
	 * 
	 * @param attrName
	 * @param labelText
	 * @param externalEditorsCount
	 */
	public QuartzDatabasePropertyItem(String attrName, String labelText,
			int externalEditorsCount) {
		// The shorter constructor always turns the clear link off.
		this(attrName, labelText, false, externalEditorsCount);
	}

	/**
	 * Creates a QuartzDatabasePropertyItem
	 * 
	 * @param attrName
	 * @param labelText
	 * @param enableClearLink
	 * @param externalEditorsCount
	 */
	public QuartzDatabasePropertyItem(String attrName, String labelText,
			boolean enableClearLink, int externalEditorsCount) {
		super(attrName, labelText, "Choose a database:",
				enableClearLink, externalEditorsCount);
	}

	@Override
	protected List<?> getAvailableElements(IMFElement elem, boolean multiple) {
		// Assumes the element is an IWebMLElement that belongs to a web project.
		return ((IWebMLElement) elem).getWebProject().getDomainModel()
				.getDatabaseList();
	}

	@Override
	protected ImageHyperlink createImageHyperlink(Composite parent,
			MFPropertySection propSection, int index) {
		// Delegates unchanged to the inherited link creation.
		return super.createImageHyperlink(parent, propSection, index);
	}
}
