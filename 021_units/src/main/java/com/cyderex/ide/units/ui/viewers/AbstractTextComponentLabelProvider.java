/*
 * Builds a short one-line label for a text-bearing component from its XML model element.
 * checkComponentType must run first: it looks up the TextComponentMainProperties for the
 * configured element name, file attribute name and priority. getLabel then uses the stored result
 * without a null check. Subclasses only fix those three constructor values.
 */
package com.cyderex.ide.units.ui.viewers;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.cyderex.commons.mf.ui.viewers.IMFElementLabelProvider;
import com.cyderex.ide.units.core.IPluginPropertyHolder;
import com.cyderex.ide.units.core.TextComponentMainProperties;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

abstract class AbstractTextComponentLabelProvider extends
		AbstractCustomComponentLabelProvider {

	/**
	 * Set by checkComponentType, so it is null until that runs, and each later call replaces it.
	 */
	private TextComponentMainProperties fProperties;
	private final String textElementName;
	private final String textFileAttributeName;
	private final int priority;

	public AbstractTextComponentLabelProvider(String textElementName,
			String textFileAttributeName, int priority) {
		this.textElementName = textElementName;
		this.textFileAttributeName = textFileAttributeName;
		this.priority = priority;
	}

	@Override
	public void checkComponentType(IPluginPropertyHolder componentType) {
		fProperties = TextComponentMainProperties.get(componentType,
				textElementName, textFileAttributeName, priority);
		if (fProperties == null) {
			throw new RuntimeException("Unsupported component type " //$NON-NLS-1$
					+ componentType);
		}
	}

	@Override
	public String getLabel(IPluginPropertyHolder componentType,
			Element modelElement, Function<String, String> labelByXPath) {
		String text = null;
		// When the properties define a message file attribute, its value takes precedence over the
		// inline element text.
		if (fProperties.fileMessageProperty != null) {
			text = modelElement.attributeValue(fProperties.fileMessageProperty
					.get("attributeName")); //$NON-NLS-1$
		}
		if (Strings.isNullOrEmpty(text)) {
			// XPath string() yields the child element's text content, or an empty string when that
			// element is absent.
			text = modelElement.valueOf("string(" //$NON-NLS-1$
					+ fProperties.messageProperty.get("elementName") //$NON-NLS-1$
					+ ")"); //$NON-NLS-1$
		}
		if (!Strings.isNullOrEmpty(text)) {
			// This is decided before trimming, so a label cut at a line break or at the width
			// limit gets an ellipsis; for example "Hello\nWorld" becomes "Hello...".
			boolean dots = text.indexOf('\n') >= 0 || text.indexOf('\r') >= 0
					|| text.length() > IMFElementLabelProvider.DEFAULT_ABBREVIATE_WIDTH;
			text = StringUtils.substringBefore(text, "\n"); //$NON-NLS-1$
			text = StringUtils.substringBefore(text, "\r"); //$NON-NLS-1$
			if (text.length() > IMFElementLabelProvider.DEFAULT_ABBREVIATE_WIDTH) {
				text = text.substring(0,
						IMFElementLabelProvider.DEFAULT_ABBREVIATE_WIDTH);
			}
			if (dots) {
				text += "..."; //$NON-NLS-1$
			}
			return text;
		}
		// Shown when neither the attribute nor the element supplies any text.
		return "?"; //$NON-NLS-1$
	}

}
