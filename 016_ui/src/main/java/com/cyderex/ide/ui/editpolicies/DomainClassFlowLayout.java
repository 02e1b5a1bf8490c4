/*
 * Ordered layout policy that counts only attributes as children, and allows attributes to be
 * reordered only while the parent model does not hide them.
 */
package com.cyderex.ide.ui.editpolicies;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editpolicies.MFOrderedLayoutEditPolicy;
import com.cyderex.ide.model.IAttribute;

import java.util.List;

import org.apache.commons.collections.Predicate;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;

public class DomainClassFlowLayout extends MFOrderedLayoutEditPolicy {
	/**
	 * Only IAttribute models take part in ordering.
	 */
	private static final Predicate FILTER = new Predicate() {
		public boolean evaluate(Object object) {
			return object instanceof IAttribute;
		}
	};

	public DomainClassFlowLayout() {
		// The order is kept under "attributeOrder", and the text is the label of the resulting
		// command.
		super(FILTER, "attributeOrder", "Change Attribute Order");
	}


	@Override
    protected Command createMoveChildCommand(List<EditPart> editParts,
            EditPart after, Predicate childrenFilter) {
	    // The parent comes from the first moved part, so editParts must be non-empty, and all
	    // moved parts are treated as sharing that parent.
	    EditPart parent = editParts.get(0).getParent();
	    IMFElement parentModel = (IMFElement) parent.getModel();
		// Null means no command, so the move is refused when the model is null or
		// "gr:hideAttributes" is exactly "true"; values such as "false" or an empty string allow
		// it.
		if (parentModel != null && !parentModel.valueOf("gr:hideAttributes")
				.equals("true")) {
			return super.createMoveChildCommand(editParts, after, childrenFilter);
		} else {
			return null;
		}
    }
	
}
