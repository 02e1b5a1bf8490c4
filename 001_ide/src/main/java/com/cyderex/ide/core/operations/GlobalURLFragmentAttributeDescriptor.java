/*
 * Describes the urlFragment attribute for clipboard copying and builds the model documentation
 * property that displays it. The stored value is a whitespace-separated list of tokens, and
 * getPropertyLabel turns it into a readable path. A shared label provider lets the documentation
 * property call the same formatting with the model root at hand.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.IPropertyGroup;
import com.cyderex.commons.mf.modeldoc.IModelDocProperty;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.ICustomClipboardAttributeDescriptor;
import com.cyderex.ide.core.modeldoc.WebMLDocPropertyFactory;
import com.cyderex.ide.model.IContextParameter;

import org.apache.commons.lang.StringUtils;

/**
 * The description of a global customizable URL fragment property
 */
public final class GlobalURLFragmentAttributeDescriptor extends ClipboardAttributeDescriptor implements ICustomClipboardAttributeDescriptor {

	public static final String ENABLE_URL_FRAGMENT_ATTRIBUTE_NAME = "enableURLFragments";
	public static final String URL_FRAGMENT_ATTRIBUTE_NAME = "urlFragment";
	public static final String URL_FRAGMENT_PROPERTY_LABEL = "Global URL Fragment";

	public static final String TARGET_URL_NAME_LABEL = "Target URL Name";
	/**
	 * Reserved token that is shown as the Target URL Name label instead of being looked up as an
	 * element id.
	 */
	public static final String TARGET_URL_NAME_VALUE = "targetURLName";

	public GlobalURLFragmentAttributeDescriptor(ModelDocAttributeType type, IPropertyGroup propertyGroup) {
		super(URL_FRAGMENT_ATTRIBUTE_NAME, URL_FRAGMENT_PROPERTY_LABEL, type, propertyGroup);
	}

	/*
	 * Methods of ICustomClipboardAttributeDescriptor
	 */
	
	public interface GlobalURLFragmentLabelProvider {
		public String getText(IMFRootElement mfRootElem, String value);
	}

	/**
	 * Stateless provider that only delegates to getPropertyLabel, so the one instance is reused by
	 * every documentation property this class creates.
	 */
	private static final GlobalURLFragmentLabelProvider _LABEL_PROVIDER = new GlobalURLFragmentLabelProvider() {
		@Override
		public String getText(IMFRootElement mfRoot, String value) {
			return getPropertyLabel(mfRoot, value);
		}
	};
	
	@Override
	public IModelDocProperty createModelDocProperty() {
		// The provider is handed over so the documentation property can format raw values against
		// a model root later.
		return new WebMLDocPropertyFactory.GlobalURLFragmentDocProperty(getAttributeName(), getLabel(), getDefaultValue(), _LABEL_PROVIDER);
	}
	
	public static final String getPropertyLabel(final IMFRootElement mfRootElem, final String value) {
		// A null value gives an empty string. An empty or blank value also gives an empty string,
		// because splitting it yields no tokens.
		if (value == null) {
			return "";
		} else {
			StringBuffer formattedGlobalUrlFragment = new StringBuffer();
			// Tokens are split on whitespace and empty tokens are dropped. For example,
			// "targetURLName p1 x9", where p1 is a context parameter named lang and x9 resolves to
			// nothing, gives "/{Target URL Name}/{lang}/{?x9?}".
			for (String attrIdRefValue: StringUtils.split(value)) {
				String urlFragmentPartLabel = "";
				if (TARGET_URL_NAME_VALUE.equals(attrIdRefValue)) {
					urlFragmentPartLabel = TARGET_URL_NAME_LABEL;
				} else {
					IMFElement mfElem = mfRootElem.getElementById(attrIdRefValue);
					// The instanceof test is false for null, so unknown ids and ids of other
					// element kinds both fall through to the ?id? form.
					if (mfElem instanceof IContextParameter) {
						urlFragmentPartLabel = mfElem.valueOf("@name");
					} else {
						urlFragmentPartLabel = '?' + attrIdRefValue + '?';
					}
				}
				// Each token adds one "/{label}" segment, so the output keeps the token order and
				// count.
				formattedGlobalUrlFragment.append("/{" + urlFragmentPartLabel + "}");
			}
			return formattedGlobalUrlFragment.toString();
		}
	}

}
