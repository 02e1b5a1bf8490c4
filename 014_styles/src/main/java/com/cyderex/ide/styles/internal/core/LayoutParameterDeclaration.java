/*
 * Read-only view of one layout parameter, backed by the attribute map that ElementLayout extracts
 * from a wr:LayoutParameter tag. The type and the split list of values are computed on first
 * request and cached.
 */
package com.cyderex.ide.styles.internal.core;

import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.core.ILayoutParameterDeclaration;
import com.cyderex.ide.styles.core.IStyleModel;

import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class LayoutParameterDeclaration extends AbstractStyleModelElement implements ILayoutParameterDeclaration{

	private Map<String, String> attributes;
	private Type type;
	private String[] valuesArray;

	public LayoutParameterDeclaration(Map<String, String> attributes, IStyleModel styleModel, IElementLayout parentLayout) {
		super(styleModel, parentLayout);
		this.attributes = attributes;
	}

	@Override
	public String getLabel() {
		return this.attributes.get("label");
	}

	@Override
	public String getName() {
		return this.attributes.get("name");
	}

	@Override
	public Type getType() {
		// The text is upper-cased before the enum lookup, so "string" and "STRING" give the same
		// Type; a missing or unrecognised type becomes UNKNOWN.
		if (this.type == null) {
			try {
				this.type = Type.valueOf(StringUtils.defaultString(this.attributes.get("type")).toUpperCase());
			} catch(IllegalArgumentException e){
				this.type = Type.UNKNOWN;
			}
		}
		return this.type;
	}

	@Override
	public String getValues() {
		return this.attributes.get("values");
	}

	@Override
	public String[] getValuesArray() {
		if (this.valuesArray == null){
			// Splits on '|', and adjacent separators count as one, so "a||b&amp;c" gives ["a",
			// "b&c"] after unescaping.
			this.valuesArray = StringUtils.split(this.getValues(), '|');
			for (int i = 0; i < this.valuesArray.length; i++){
				try {
					// Turns XML entities such as &amp; back into characters.
					this.valuesArray[i] = StringEscapeUtils.unescapeXml(this.valuesArray[i]);
				} catch(Throwable e){
					// keep the raw value if unescaping fails
				}
			}
		}
		return this.valuesArray;
	}

	@Override
	public String getDefault() {
		return this.attributes.get("default");
	}

	@Override
	public String toString() {
		return this.getLabel();
	}
	
	@Override
	public String getDescription(){
		return this.attributes.get("description");
	}
}
