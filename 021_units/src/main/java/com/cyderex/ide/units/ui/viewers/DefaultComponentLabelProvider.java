/*
 * Turns a default label template into a label by replacing a {label(xpath)} token with what
 * labelByXPath returns for that XPath. get splits the template into prefix, XPath and suffix, and
 * returns null when there is no usable token. The suffix is resolved the same way at label time,
 * so several tokens chain.
 */
package com.cyderex.ide.units.ui.viewers;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.ide.units.core.IPluginPropertyHolder;

import org.dom4j.Element;

public final class DefaultComponentLabelProvider extends
		AbstractCustomComponentLabelProvider {

	private static final String LABEL_TOKEN_START = "{label("; //$NON-NLS-1$
	private static final String TOKEN_END = ")}"; //$NON-NLS-1$

	private final String prefix;
	private final String suffix;
	private final String xPath;

	private DefaultComponentLabelProvider(String prefix, String suffix,
			String xPath) {
		this.prefix = Preconditions.checkNotNull(prefix);
		this.suffix = Preconditions.checkNotNull(suffix);
		this.xPath = xPath;
		Preconditions.checkArgument(!Strings.isNullOrEmpty(xPath));
	}

	@Override
	public void checkComponentType(IPluginPropertyHolder componentType) {
	}

	@Override
	public String getLabel(IPluginPropertyHolder componentType,
			Element modelElement, Function<String, String> labelByXPath) {
		return computeLabel(modelElement, labelByXPath);
	}

	private String computeLabel(Element modelElement,
			Function<String, String> labelByXPath) {
		String xPathValue = labelByXPath.apply(xPath);
		// The suffix may hold further tokens: suffix "B{label(y)}C" yields "B" plus the value for
		// y plus "C", while a suffix without a token is used unchanged.
		String subLabel = resolveLabel(suffix, modelElement, labelByXPath);
		return prefix + xPathValue + subLabel;
	}

	private static String resolveLabel(String defaultLabel,
			Element modelElement, Function<String, String> labelByXPath) {
		defaultLabel = Strings.nullToEmpty(defaultLabel);
		DefaultComponentLabelProvider subProvider = get(defaultLabel);
		if (subProvider == null) {
			return defaultLabel;
		}
		return subProvider.computeLabel(modelElement, labelByXPath);
	}

	static DefaultComponentLabelProvider get(String defaultLabel) {
		if (Strings.isNullOrEmpty(defaultLabel)) {
			return null;
		}
		// The start token is matched case-insensitively, so {LABEL( also works; the end token )}
		// is matched exactly.
		int labelStart = defaultLabel.toLowerCase().indexOf(LABEL_TOKEN_START);
		if (labelStart < 0) {
			return null;
		}
		String temp = defaultLabel.substring(labelStart
				+ LABEL_TOKEN_START.length());
		int labelEnd = temp.indexOf(TOKEN_END);
		if (labelEnd < 0) {
			return null;
		}
		// For "Call {label(@name)} now" this gives prefix "Call ", xPath "@name" and suffix "
		// now".
		String xPath = temp.substring(0, labelEnd);
		if (Strings.isNullOrEmpty(xPath)) {
			return null;
		}
		String prefix = defaultLabel.substring(0, labelStart);
		String suffix = temp.substring(labelEnd + TOKEN_END.length());
		return new DefaultComponentLabelProvider(prefix, suffix, xPath);
	}

}
