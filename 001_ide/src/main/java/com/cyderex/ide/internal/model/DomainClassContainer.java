/*
 * Base for model elements that directly contain domain classes and packages, giving each subclass
 * the same pair of shared update and post-update strategies. Its two list methods select the Class
 * and Package children of this element, with no XPath variables bound.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.operations.DomainClassContainerPostUpdateStrategy;
import com.cyderex.ide.core.operations.DomainClassContainerUpdateStrategy;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IDomainClassContainer;
import com.cyderex.ide.model.IPackage;

import java.util.List;

import org.dom4j.Element;

abstract class DomainClassContainer extends WebMLElement implements
		IDomainClassContainer {

	private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new DomainClassContainerUpdateStrategy();

	private static final IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY = new DomainClassContainerPostUpdateStrategy();

	public DomainClassContainer(Element elem, String modelId) {
		super(elem, modelId);
	}

	public final IMFUpdateStrategy<?> getUpdateStrategy() {
		return UPDATE_STRATEGY;
	}

	public final IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
		return POST_UPDATE_STRATEGY;
	}

	@Override
	public final List<IPackage> getPackageList() {
		return selectElements("Package", null);
	}

	@Override
	public final List<IDomainClass> getDomainClassList() {
		// Contrast with DomainModel.getAllDomainClasses, which gathers classes by qualified-name
		// lookup rather than by this child selection.
		return selectElements("Class", null);
	}
}
