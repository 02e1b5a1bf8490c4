/*
 * Radio item with the choices "one" and "many" that shows an association role's maximum
 * cardinality. Callers use refresh(role, enabled), which sets the selection from @maxCard. When
 * the domain class at that end is a singleton, it overrides the enabled flag and may report an
 * error.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.ui.properties.RadioPropertyItem;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IAssociationRole1;
import com.cyderex.ide.model.IDomainClass;

public final class MaxCardinalityPropertyItem extends RadioPropertyItem {

	public MaxCardinalityPropertyItem(String id, String labelText, int externalEditorsCount) {
		super(id, labelText, new String[] { "one", "many" }, externalEditorsCount);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.cyderex.commons.mf.ui.properties.RadioPropertyItem#setSelection(int)
	 */
	@Deprecated
	public void setSelection(int index) {
		// Direct index selection is blocked; refresh below calls the inherited setSelection.
		throw new RuntimeException("@Deprecated method");
	}

	public void refresh(IAssociationRole role, boolean enabled) {
		// Only the exact string "1" maps to "one" (index 0); any other value, such as "N", maps to
		// "many" (index 1).
		int index = role.valueOf("@maxCard").equals("1") ? 0 : 1;
		super.setSelection(index);

		String errorMsg = null;

		IAssociation association = role.getParentAssociation();
		IDomainClass dClass;
		// Role 1 is checked against the association's target class; any other role is checked
		// against the source class.
		if (role instanceof IAssociationRole1) {
			dClass = association.getTargetDomainClass();
		} else {
			dClass = association.getSourceDomainClass();
		}

		// Manage the "single object"
		if (dClass.isSingleton()) {
			// Singleton with "many": the item stays enabled and shows the error so the user can
			// switch to "one". Singleton with "one": the item is locked.
			if (index == 1) {
				enabled = true;
				errorMsg = "The max cardinality cannot be many";
			} else {
				enabled = false;
			}
		}

		setErrorStatus(errorMsg);
		setEnabled(enabled);
	}
}
