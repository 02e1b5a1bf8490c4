/*
 * Removes the given space-separated tokens from one attribute value of the element, then queues a
 * SetAttributeCommand with the trimmed remainder.
 */
package com.cyderex.ide.ui.validation;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;
import com.cyderex.ide.model.IWebMLElement;

import java.util.Collection;

import org.apache.commons.lang.StringUtils;
import org.eclipse.gef.commands.CompoundCommand;

final class RemoveAttributeTokensFix extends AbstractWRFix {

	private static final long serialVersionUID = 8507038465719134840L;

	private final String attribute;
	private final Collection<String> tokens;

	public RemoveAttributeTokensFix(String description, String attribute, Collection<String> tokens) {
		super(description);
		this.attribute = attribute;
		// The tokens are copied into an immutable list, and a null collection is rejected.
		this.tokens = ImmutableList.copyOf(Preconditions.checkNotNull(tokens));
		Preconditions.checkArgument(!Strings.isNullOrEmpty(attribute));
	}

	@Override
	protected void doApply(IWebMLElement element, CompoundCommand compoundCommand) {
		// Padding with spaces lets a token at either end match the space-token-space pattern. Each
		// token removes at most one occurrence: with value "a b a" and tokens [a], the result is
		// "b a".
		String newValue = ' ' + element.valueOf("@" + attribute) + ' ';
        for (String s : tokens) {
    		newValue = StringUtils.replace(' ' + newValue + ' ', ' ' + s + ' ', " ", 1);
		}
        newValue = newValue.trim();
        compoundCommand.add(new SetAttributeCommand(element, attribute, newValue, "webml", null));
	}

}
