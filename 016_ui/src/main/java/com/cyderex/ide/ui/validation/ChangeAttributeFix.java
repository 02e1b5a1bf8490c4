/*
 * Queues a SetAttributeCommand that writes one fixed value into one named attribute of the element
 * the fix is applied to.
 */
package com.cyderex.ide.ui.validation;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;
import com.cyderex.ide.model.IWebMLElement;

import org.eclipse.gef.commands.CompoundCommand;

final class ChangeAttributeFix extends AbstractWRFix {

	private static final long serialVersionUID = -2344483069989823259L;
	
	private final String attribute;
	private final String value;

	public ChangeAttributeFix(String description, String attribute, String value) {
		super(description);
		this.attribute = attribute;
		// An empty value is stored as null, so the command receives null instead of an empty
		// string.
		this.value = Strings.emptyToNull(value);
		// Construction fails when attribute is null or empty.
		Preconditions.checkArgument(!Strings.isNullOrEmpty(attribute));
	}

	@Override
	protected void doApply(IWebMLElement element, CompoundCommand compoundCommand) {
		compoundCommand.add(new SetAttributeCommand(element, attribute, value, "webml", null));
	}
	
}
