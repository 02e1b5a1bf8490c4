package com.cyderex.model.layout;

import com.cyderex.model.ApplicationType;
import com.cyderex.model.Constants;
import com.google.common.base.Optional;

import org.dom4j.QName;

/**
 * The kinds of layout template: each is chosen on a model element through a layout-namespace
 * attribute, lives in a file ending with ".SUFFIX.template", and some can be overridden by a
 * conditional layout element.
 */
public enum LayoutType {
	ATTRIBUTE("attr", "attributeLayout", "ConditionalAttributeLayout", true, true),
	CELL("cell", "cellLayout", null, true, true),
	FIELD("field", "fieldLayout", "ConditionalFieldLayout", true, true),
	FRAME("frame", "frameLayout", null, true, true),
	GRID("grid", "gridLayout", null, true, true),
	EVENT("event", "eventLayout", "ConditionalEventLayout", true, true),
	PAGE("page", "pageLayout", null, true, false),
	SCREEN("screen", "screenLayout", null, false, true),
	COMPONENT("comp", "componentLayout", null, true, true);

	private final String fileSuffix;
	private final QName attributeQName;
	private final Optional<QName> conditionalElementQName;
	private final boolean web;
	private final boolean mobile;

	private LayoutType(String fileSuffix, String attributeName, String conditionalElementName, boolean web,
			boolean mobile) {
		this.fileSuffix = fileSuffix;
		this.attributeQName = QName.get(attributeName, Constants.LAYOUT_NS);
		this.conditionalElementQName = conditionalElementName == null ? Optional.<QName> absent()
				: Optional.of(QName.get(conditionalElementName, Constants.LAYOUT_NS));
		this.web = web;
		this.mobile = mobile;
	}

	public String getFileSuffix() {
		return fileSuffix;
	}

	/** The layout-namespace attribute that names the chosen layout on a model element. */
	public QName getAttributeQName() {
		return attributeQName;
	}

	/** The attribute naming this layout in a style's layout configuration (no namespace). */
	public String getLayoutConfAttributeName() {
		return attributeQName.getName();
	}

	/** The value of the "type" attribute of a layout parameter declared for this kind. */
	public String getTypeValue() {
		return name().toLowerCase();
	}

	public Optional<QName> getConditionalElementQName() {
		return conditionalElementQName;
	}

	public boolean isSupported(ApplicationType applicationType) {
		return applicationType == ApplicationType.MOBILE ? mobile : web;
	}

	/** The type whose file suffix is given, or null. */
	public static LayoutType forFileSuffix(String suffix) {
		for (LayoutType t : values()) {
			if (t.fileSuffix.equals(suffix)) {
				return t;
			}
		}
		return null;
	}
}
