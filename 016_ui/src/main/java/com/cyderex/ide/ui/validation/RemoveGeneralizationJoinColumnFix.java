/*
 * Removes join columns held by a domain class's generalization, returning that generalization as
 * the container the base class searches.
 */
package com.cyderex.ide.ui.validation;

import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IWebMLElement;

final class RemoveGeneralizationJoinColumnFix extends AbstractRemoveJoinColumnFix {

	private static final long serialVersionUID = 5355423948913632913L;

	public RemoveGeneralizationJoinColumnFix(String description, String columnName, String attributeId) {
		super(description, columnName, attributeId);
	}

	@Override
	IWebMLElement getJoinColumnContainer(IWebMLElement element) {
		// The element must be an IDomainClass; a null generalization makes the base class add
		// nothing.
		return ((IDomainClass) element).getGeneralization();
	}

}
