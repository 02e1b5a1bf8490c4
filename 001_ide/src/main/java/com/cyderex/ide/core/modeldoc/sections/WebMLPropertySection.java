/*
 * Property section for web model sheets. It fixes the extra arguments of the inherited
 * property-card builder and reroutes item, div, path and card creation to the shared web container
 * helpers. Reference checks go to the web sheet's static test. Its property card differs from the
 * one in WebMLDetailsSection only in the boolean flag, which here is set for plugin components
 * alone.
 */
package com.cyderex.ide.core.modeldoc.sections;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.DocSheetKind;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.model.AbstractContainer;
import com.cyderex.commons.mf.modeldoc.model.Card;
import com.cyderex.commons.mf.modeldoc.model.Div;
import com.cyderex.commons.mf.modeldoc.model.Item;
import com.cyderex.commons.mf.modeldoc.model.MFContainerUtils;
import com.cyderex.commons.mf.modeldoc.sections.DefaultPropertySection;
import com.cyderex.ide.core.modeldoc.model.WebMLContainerUtils;
import com.cyderex.ide.core.modeldoc.sheets.AbstractWebMLDocSheet;
import com.cyderex.ide.model.IPluginComponent;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class WebMLPropertySection extends DefaultPropertySection {

	public WebMLPropertySection(IMFElement model, ModelDocSheet ownerModelDocSheet, IModelDocContext modelDocContext) {
		super(model, ownerModelDocSheet, modelDocContext);
	}

	/**
	 * A null section group becomes an empty string, this section is passed as the owner, and the
	 * fixed set holds only "AJAX_NOT_ENABLED". Unlike WebMLDetailsSection, databases do not set
	 * the flag here.
	 */
	protected final void addPropertyCard(String localName, String sectionGroup, IMFElement element, IMFElement mainModel, boolean usedInPropertySection, AbstractContainer container, String elementType) {
		addPropertyCard(
			localName,
			StringUtils.defaultString(sectionGroup),
			element,
			mainModel,
			usedInPropertySection,
			this,
			container,
			elementType,
			element instanceof IPluginComponent,
			Collections.singleton("AJAX_NOT_ENABLED"));
	}

	protected final boolean canHaveReference(IMFElement node) {
		// Passes null as the second argument of the web sheet's check.
		return AbstractWebMLDocSheet.canHaveReference(node, null);
	}

	protected final Item createItem(	String label,
										IMFElement elementToRef,
										String tag,
										boolean isElementName,
										String img,
										List<Item.ItemCommentData> comments,
										DocSheetKind sheetKind,
										IModelDocContext modelDocContext) {
		// Forwards all eight arguments unchanged to the shared web helper.
		return WebMLContainerUtils.createItem(label, elementToRef, tag, isElementName, img, comments, sheetKind,modelDocContext);
	}

	protected final Div addDiv(String className, boolean addAnyway) {
		return WebMLContainerUtils.doAddDiv(className, addAnyway, this);
	}

	protected final void addPathElements(IMFElement element, Set<IMFElement> containerModels, Set<IMFElement> endingModelSet, boolean alwaysEnableHRef) {
		WebMLContainerUtils.doAddPathElements(element, containerModels, endingModelSet, alwaysEnableHRef, this);
	}

	protected final Card createCard(String name, String className) {
		return WebMLContainerUtils.createCard(name, className, this);
	}

	public final Element createElement() {
		// Builds this section's DOM element with the common container helper.
		return MFContainerUtils.createSectionElement(this);
	}
}
