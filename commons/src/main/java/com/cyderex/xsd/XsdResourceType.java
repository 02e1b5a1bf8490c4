package com.cyderex.xsd;

/**
 * Where an XSD resource of a provider comes from: a plain schema document, or the schemas
 * embedded in a WSDL (types) or WADL (grammars) document.
 */
public enum XsdResourceType {

	XSD("XSD", "XML Schema"), EMBEDDED_WSDL_SCHEMA("EmbeddedWSDLSchema", "Schema embedded in WSDL"), EMBEDDED_WADL_SCHEMA(
			"EmbeddedWADLSchema", "Schema embedded in WADL");

	public static final XsdResourceType DEFAULT_VALUE = XSD;
	public static final String[] VALUES;
	public static final String[] LABELS;

	static {
		XsdResourceType[] types = values();
		VALUES = new String[types.length];
		LABELS = new String[types.length];
		for (int i = 0; i < types.length; i++) {
			VALUES[i] = types[i].value;
			LABELS[i] = types[i].label;
		}
	}

	public final String value;
	public final String label;

	private XsdResourceType(String value, String label) {
		this.value = value;
		this.label = label;
	}

	/** The type stored under the value; the default type for a blank or unknown value. */
	public static XsdResourceType getByValue(String value) {
		for (XsdResourceType type : values()) {
			if (type.value.equals(value)) {
				return type;
			}
		}
		return DEFAULT_VALUE;
	}
}
