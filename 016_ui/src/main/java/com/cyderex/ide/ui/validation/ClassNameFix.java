/*
 * Queues a FixClassNameCommand for each element whose id appears in a space-separated list,
 * looking each id up from the element the fix is applied to.
 */
package com.cyderex.ide.ui.validation;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.commands.FixClassNameCommand;

import java.util.Set;

import org.eclipse.gef.commands.CompoundCommand;

final class ClassNameFix extends AbstractWRFix {

	private static final long serialVersionUID = -5779543580961175172L;
	
	private final String entityIds;

	public ClassNameFix(String description, String entityIds) {
		super(description);
		this.entityIds = entityIds;
	}

	@Override
	protected void doApply(IWebMLElement element, CompoundCommand compoundCommand) {
        if (Strings.isNullOrEmpty(entityIds)) {
        	return;
        }
		// The ids go into a set, so an id listed twice, as in "c1 c1", yields only one command.
		Set<String> ids = Sets.newHashSet(Splitter.on(' ').split(entityIds));
        if (ids.isEmpty()) {
            return;
        }
        for (String id : ids) {
			IMFElement elem = element.getElementById(id);
	        // Ids that resolve to no element are skipped without error.
	        if (elem != null) {
	            compoundCommand.add(new FixClassNameCommand(elem, "webml", null));
	        }
		}
	}

}
