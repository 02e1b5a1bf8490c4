/*
 * Turns a selector's condition expression into a readable label. An invalid expression keeps its
 * raw text and gets the error "Invalid value". A valid one is tokenized, and each token that names
 * a condition in the selector is replaced by that condition's expanded text. Instances compare and
 * hash by label and error message.
 */
package com.cyderex.ide.core;

import com.google.common.base.Objects;
import com.cyderex.commons.mf.IMFElement;

public final class LabelConditionalExpressionCustom {

	private LabelConditionalExpressionCustom(String label, String errorMessage) {
		super();
		this.label = label;
		this.errorMessage = errorMessage;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) { return true; }
		if (obj instanceof LabelConditionalExpressionCustom) {
			final LabelConditionalExpressionCustom other = (LabelConditionalExpressionCustom) obj;
			if (Objects.equal(this.label, other.label)
					&& Objects.equal(this.errorMessage, other.errorMessage)) { return true; }
			return false;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(this.label, this.errorMessage);
	}

	public final String	errorMessage;

	public final String	label;

	public static final LabelConditionalExpressionCustom getLabelConditionalExpressionCustom(
			IMFElement selector, String xmlAttrValue, int abbreviateWidth,
			IWebMLElementLabelProvider labelProvider) {

		// An invalid expression is returned unchanged, so the raw text can be shown next to the
		// error.
		if (!SelectionExpressionHelper.isValidExpression(selector, xmlAttrValue)) { return new LabelConditionalExpressionCustom(
				xmlAttrValue, "Invalid value"); }

		final String[] tokens = SelectionExpressionHelper.tokenize(xmlAttrValue);
		final StringBuffer sb = new StringBuffer();
		for (final String s : tokens) {

			if (!SelectionExpressionHelper.isReservedWord(s)) {

				// Tokens that are not reserved words are treated as element ids. An id not found
				// in the selector is shown as written.
				final IMFElement condition = selector.getElementById(s);
				String coreMsg = s;

				if (condition != null) {
					final ConditionalExpressionStaticInfo info =
							ConditionalExpressionStaticInfo.retrieveStaticInfos(condition,
									labelProvider);
					coreMsg = SelectionExpressionHelper.getExpandedCondition(condition,
							info.keyAttrLabel, abbreviateWidth, labelProvider);
				}
				sb.append(coreMsg);

			} else {
				// AND and OR get a space on each side, while other reserved words are appended
				// bare. For example, tokens c1, AND, c2 become "<c1 text> AND <c2 text>".
				if ("AND".equals(s) || "OR".equals(s))

				{
					sb.append(new StringBuilder(String.valueOf(' ')).append(s).append(' ')
							.toString());
				} else {
					sb.append(s);
				}
			}
		}
		// Trimming drops spaces at the edges, and a null error message marks the label as valid.
		return new LabelConditionalExpressionCustom(sb.toString().trim(), null);
	}

}
