/*
 * Validates the layout settings on elements that hold layout decoration. The layout:style
 * attribute must name a configured style, and each referenced layout template, conditional layout
 * and component layout must resolve to an existing file through the explorer's styles service.
 * doCheck runs the style check first, then the element templates, the conditional entries and
 * finally the component layout. Each failure becomes a problem on the layout property tab, usually
 * with a fix that removes the offending attribute or element. The steps share only the inherited
 * explorer, fixFactory and createProblem.
 */
package com.cyderex.ide.model.validation.checks;

import com.google.common.base.Strings;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.mf.ui.validation.AbstractXMLCheck;
import com.cyderex.commons.mf.ui.validation.IFix;
import com.cyderex.ide.model.WebMLPropertyGroup;
import com.cyderex.ide.model.validation.AbstractIfmlCheck;
import com.cyderex.ide.model.validation.LayoutProblem;
import com.cyderex.model.Constants;
import com.cyderex.model.layout.LayoutType;
import com.cyderex.model.webold.elements.OldWebElements;

import java.io.File;

import org.dom4j.Element;
import org.dom4j.QName;

public class GenericLayoutElemCheck extends AbstractIfmlCheck {

	/**
	 * Only elements that OldWebElements reports as layout decoration holders reach doCheck.
	 */
	public boolean filterXMLElement(Element element) {
		return OldWebElements.isLayoutDecorationHolder(element);
	}

	@Override
	protected void doCheck(Element genericLayoutElement) {
		checkStyle(genericLayoutElement);
		checkLayout(genericLayoutElement);
	}

	private void checkLayout(Element genericLayoutElement) {
		checkElementLayout(genericLayoutElement);
		checkConditionalElementLayout(genericLayoutElement);
		checkUnitLayout(genericLayoutElement, LayoutType.COMPONENT);
	}

	private void checkConditionalElementLayout(Element genericLayoutElement) {
		checkConditional(genericLayoutElement, LayoutType.ATTRIBUTE);
		checkConditional(genericLayoutElement, LayoutType.FIELD);
		checkConditional(genericLayoutElement, LayoutType.EVENT);
	}

	/**
	 * Layout types without a conditional element QName are skipped. For the others, each
	 * layout:<conditional name> child is read for the type's layout attribute and resolved to a
	 * file, and a non-empty value whose file does not exist is reported.
	 */
	private void checkConditional(Element genericLayoutElement, LayoutType type) {
		QName conditionalElementQName = type.getConditionalElementQName()
				.orNull();
		if (conditionalElementQName == null) {
			return;
		}
		for (Element cond : Elements.selectElements(genericLayoutElement,
				"layout:" + conditionalElementQName.getName())) {
			String elemLayout = cond.attributeValue(type.getAttributeQName()
					.getName());
			// The lookup runs before the emptiness test, but its result is only used when
			// elemLayout is non-empty.
			File file = explorer.styles().getLayoutFile(elemLayout, type);
			if (!Strings.isNullOrEmpty(elemLayout) && !file.exists()) {
				// replaceFirst changes only the first capital L, so an attribute name such as
				// "fieldLayout" reads "field layout" in the fix text and "field Layout" in the
				// problem message.
				IFix<?> fix = fixFactory
						.removeElement(
								"Remove the invalid conditional "
										+ type.getAttributeQName().getName()
												.replaceFirst("L", " l") + " "
										+ elemLayout);
				// The removal fix is wrapped by fixFactory.distributed, keyed on the same
				// layout:<conditional name> path that selected the elements.
				fix = fixFactory.distributed(
						"layout:"
								+ type.getConditionalElementQName()
										.orNull().getName(), fix);
				createProblem(
						LayoutProblem.FILE_MISSING,
						"Conditional %s %s not found.",
						type.getAttributeQName().getName()
								.replaceFirst("L", " L"), elemLayout)
						.propertyTabId(WebMLPropertyGroup.LAYOUT.getId())
						.withFix(fix).add();
			}
		}
	}

	private void checkElementLayout(Element genericLayoutElement) {
		checkTemplateFile(genericLayoutElement, LayoutType.ATTRIBUTE);
		checkTemplateFile(genericLayoutElement, LayoutType.FIELD);
		checkTemplateFile(genericLayoutElement, LayoutType.EVENT);
		checkTemplateFile(genericLayoutElement, LayoutType.PAGE);
		checkTemplateFile(genericLayoutElement, LayoutType.GRID);
		checkTemplateFile(genericLayoutElement, LayoutType.CELL);
		checkTemplateFile(genericLayoutElement, LayoutType.FRAME);
		checkTemplateFile(genericLayoutElement, LayoutType.SCREEN);
	}

	/**
	 * Reads two attributes for the type: the namespaced layout:<name> through XPath, and the plain
	 * <name>, which is used as the path for getLayoutFile. A non-empty layout:<name> without a
	 * plain path is reported as MISSING. A path whose file cannot be resolved or does not exist is
	 * reported as FILE_MISSING.
	 */
	private void checkTemplateFile(Element genericLayoutElement,
			LayoutType type) {
		String layoutName = type.getAttributeQName().getName();
		String elemLayout = genericLayoutElement.valueOf("@layout:"
				+ layoutName);
		String layoutPath = genericLayoutElement.attributeValue(layoutName);
		// "None" on frameLayout, and "Print Frame" or "None" on cellLayout, are accepted values
		// that bypass all file checks.
		if ("None".equals(elemLayout) && "frameLayout".equals(layoutName)) {
			// ignore frame layout none layout
			return;
		}
		if (("Print Frame".equals(elemLayout) || "None".equals(elemLayout))
				&& "cellLayout".equals(layoutName)) {
			return;
		}
		if (!Strings.isNullOrEmpty(elemLayout)) {
			if (layoutPath != null) {
				// If the style that the layout model gives for this element is not among the
				// configured styles, the template check ends here without a problem.
				String style = explorer.layoutModel().getStyle(
						genericLayoutElement);
				if (!explorer.styles()
						.getConfigured().contains(style)) {
					return;
				}
				File layoutFile;
				// Any exception from getLayoutFile is treated the same as a file that does not
				// exist.
				try {
					layoutFile = explorer.styles().getLayoutFile(layoutPath,
							type);
				} catch (Exception e) {
					layoutFile = null;
				}
				if (layoutFile == null || !layoutFile.exists()) {
					IFix<?> fix = fixFactory.removeAttribute("layout:"
							+ layoutName);
					createProblem(LayoutProblem.FILE_MISSING,
							"Layout element '%s' not found", layoutName)
							.propertyTabId(WebMLPropertyGroup.LAYOUT.getId())
							.withFix(fix).add();
				}
			} else {
				createProblem(LayoutProblem.MISSING,
						"There is no filepath specified for layout: %s",
						layoutName)
						.propertyTabId(WebMLPropertyGroup.LAYOUT.getId()).add();
			}
		}
	}

	/**
	 * The style is read from layout:style in Constants.LAYOUT_NS. An absent or empty value passes,
	 * and any other value must appear in the configured styles.
	 */
	private void checkStyle(Element genericLayoutElement) {
		String style = genericLayoutElement.attributeValue(QName.get("style",
				Constants.LAYOUT_NS));
		boolean isStyleValid = explorer.styles().getConfigured()
				.contains(style);
		if (!Strings.isNullOrEmpty(style) && !isStyleValid) {
			IFix<?> fix = fixFactory.removeAttribute("layout:style");
			createProblem(LayoutProblem.MISSING, "Style %s not found", style)
					.propertyTabId(WebMLPropertyGroup.LAYOUT.getId())
					.withFix(fix).add();
		}
	}

	/**
	 * The type argument is always COMPONENT here. The check stops silently when
	 * layout:componentLayout is empty or componentId is absent. Otherwise the layout is resolved
	 * using the name of the element that componentId refers to.
	 */
	private void checkUnitLayout(Element genericLayoutElement, LayoutType type) {
		String componentLayout = genericLayoutElement
				.attributeValue(QName.get("componentLayout",
						Constants.LAYOUT_NS));
		if (Strings.isNullOrEmpty(componentLayout)) {
			return;
		}
		String componentId = genericLayoutElement.attributeValue("componentId");
		if (componentId == null) {
			return;
		}
		Element viewComponent = explorer.getById(componentId);
		File file = null;
		// If getById yields null, the NullPointerException from getName is caught here, file stays
		// null, and the layout is reported as not found.
		try {
			file = explorer.styles().getLayoutFile(componentLayout, type,
					viewComponent.getName());
		} catch (Exception e) {
			// Ignore
		}
		if (!Strings.isNullOrEmpty(componentLayout)
				&& (file == null || !file.exists())) {
			IFix<?> fix = fixFactory.removeAttribute(
					"Remove the invalid Component Layout " + componentLayout,
					"layout:componentLayout");
			createProblem(LayoutProblem.MISSING,
					"Component layout '%s' not found", componentLayout)
					.propertyTabId(WebMLPropertyGroup.LAYOUT.getId())
					.withFix(fix).add();
		}
	}
}
