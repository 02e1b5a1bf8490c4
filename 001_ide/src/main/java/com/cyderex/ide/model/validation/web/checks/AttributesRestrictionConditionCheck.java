/*
 * Checks that every id referenced by a condition's attributes value resolves in the model. It
 * reports a single invalid-reference problem on the first id that does not resolve and stops
 * there. An absent or empty value is accepted.
 */
package com.cyderex.ide.model.validation.web.checks;

import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.ide.model.validation.web.AbstractWebCheck;

import org.dom4j.Element;

public class AttributesRestrictionConditionCheck extends AbstractWebCheck {
	public AttributesRestrictionConditionCheck() {
		super("AttributesRestrictionCondition");
	}

	@Override
	protected void doCheck(Element condition) {
		String attributes = condition.attributeValue("attributes");
		if (Strings.isNullOrEmpty(attributes)) {
			return;
		}
		for (String token : Splitter.on(' ').omitEmptyStrings().split(
				attributes)) {
			// Only the text inside the first parentheses of a token is kept. For example, x(a.b)
			// becomes a.b, which is split on dots into ids a and b. A token without '(' is split
			// whole.
			int beginIndex = token.indexOf('(');
			if (beginIndex >= 0) {
				token = token.substring(beginIndex + 1);
				int endIndex = token.indexOf(')');
				if (endIndex >= 0) {
					token = token.substring(0, endIndex);
				}
			}
			for (String idRef : Splitter.on('.').omitEmptyStrings()
					.split(token)) {
				Optional<Element> elem = explorer.getByIdOptional(idRef);
				if (!elem.isPresent()) {
					createProblem(StructureProblem.REFERENCE_INVALID,
							"Invalid Attributes reference(s)").add();
					return;
				}
			}
		}
	}
}
