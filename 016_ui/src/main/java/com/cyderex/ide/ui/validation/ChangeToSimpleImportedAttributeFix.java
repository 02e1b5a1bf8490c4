/*
 * Turns an element's mapping into a plain one. It optionally sets one attribute to a new value,
 * clears any non-empty db:schema, db:table and db:column attributes, and deletes every
 * db:JoinColumn child. Each change is a separate command appended to the compound command, and
 * every command uses the element's model id.
 */
package com.cyderex.ide.ui.validation;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.DeleteCommand;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;
import com.cyderex.ide.model.IWebMLElement;

import java.util.List;

import org.eclipse.gef.commands.CompoundCommand;

final class ChangeToSimpleImportedAttributeFix extends AbstractWRFix {

	private static final long serialVersionUID = 1269573214116111929L;
	
	private final String attribute;
	private final String newValue;

	public ChangeToSimpleImportedAttributeFix(String description,
			String attribute, String value) {
		super(description);
		this.attribute = attribute;
		newValue = value;
		Preconditions.checkArgument(!Strings.isNullOrEmpty(attribute));
	}

	@Override
	protected void doApply(IWebMLElement element, CompoundCommand compoundCommand) {
		// A null or empty newValue skips only this write; the clean-up steps below still run.
		if (!Strings.isNullOrEmpty(newValue)) {
			compoundCommand.add(new SetAttributeCommand(element, attribute,
					newValue, element.getModelId(), null));
		}
        // Each db attribute is cleared by setting it to null, and only when it is currently
        // non-empty, so no empty-effect commands are queued.
        if (!Strings.isNullOrEmpty(element.valueOf("@db:schema"))) {
            compoundCommand.add(new SetAttributeCommand(element, "db:schema", null, element.getModelId(), null));
        }
        if (!Strings.isNullOrEmpty(element.valueOf("@db:table"))) {
        	compoundCommand.add(new SetAttributeCommand(element, "db:table", null, element.getModelId(), null));
        }
        if(!Strings.isNullOrEmpty(element.valueOf("@db:column"))) {
        	compoundCommand.add(new SetAttributeCommand(element, "db:column", null, element.getModelId(), null));
        }
        List<IMFElement> jcSet = element.selectElements("db:JoinColumn");
        if (!jcSet.isEmpty()) {
            compoundCommand.add(new DeleteCommand(jcSet));
        }
	}

}
