/*
 * Decides whether grid elements may be deleted and builds the delete command. A static table maps
 * each element's public type to a predicate that says whether it is deletable. Most types have a
 * fixed answer, while grids depend on their parent. Only the policy of the first selected part
 * handles a delete request. It returns one DeleteCommand covering all selected models, or no
 * command at all if any one of them is not deletable.
 */
package com.cyderex.ide.ui.grid.std.editparts;

import com.google.common.collect.Maps;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.DeleteCommand;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IContentModuleDefinition;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.ILayoutAttribute;
import com.cyderex.ide.model.ILayoutComponent;
import com.cyderex.ide.model.ILayoutEvent;
import com.cyderex.ide.model.ILayoutField;
import com.cyderex.ide.model.ILayoutFragment;
import com.cyderex.ide.model.ILayoutModule;
import com.cyderex.ide.model.IMasterContainer;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IPanel;
import com.cyderex.ide.model.IScreen;
import com.cyderex.ide.model.ISubPage;
import com.cyderex.ide.model.IToolbar;
import com.cyderex.ide.model.IViewComponents;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.PredicateUtils;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.ComponentEditPolicy;
import org.eclipse.gef.requests.GroupRequest;

final class GridComponentEditPolicy extends ComponentEditPolicy {
	/**
	 * Lookups use the type returned by getPublicType, not the concrete class; types with no entry
	 * here have no predicate.
	 */
	private static final Map<Class<? extends IMFElement>, Predicate> PREDICATES = Maps
			.newHashMap();

	static {
		// deletable items
		PREDICATES.put(ICustomLocation.class, PredicateUtils.truePredicate());
		// non deletable items
		PREDICATES.put(IViewComponents.class, PredicateUtils.falsePredicate());
		PREDICATES.put(ICell.class, PredicateUtils.falsePredicate());
		// deletable items
		PREDICATES.put(ISubPage.class, PredicateUtils.truePredicate());
		PREDICATES
				.put(ILayoutAttribute.class, PredicateUtils.truePredicate());
		PREDICATES.put(ILayoutField.class, PredicateUtils.truePredicate());
		PREDICATES.put(ILayoutEvent.class, PredicateUtils.truePredicate());
		PREDICATES.put(ILayoutFragment.class, PredicateUtils.truePredicate());
		PREDICATES.put(ILayoutComponent.class, PredicateUtils.truePredicate());
		PREDICATES.put(ILayoutModule.class, PredicateUtils.truePredicate());
		// non deletable items
		PREDICATES.put(IContentModuleDefinition.class,
				PredicateUtils.falsePredicate());
		PREDICATES.put(IPage.class, PredicateUtils.falsePredicate());
		PREDICATES.put(IScreen.class, PredicateUtils.falsePredicate());
		PREDICATES.put(IToolbar.class, PredicateUtils.falsePredicate());
		PREDICATES.put(IMasterContainer.class, PredicateUtils.falsePredicate());
		// grids are deletable unless owned by a panel or a content module definition
		PREDICATES.put(IGrid.class, new Predicate() {

			@Override
			public boolean evaluate(Object object) {
				IGrid grid = (IGrid) object;
				// A grid owned by a panel or a content module definition is kept; a grid under any
				// other parent, or with no parent, may be deleted.
				IMFElement parent = grid.getParentElement();
				if (parent instanceof IPanel
						|| parent instanceof IContentModuleDefinition) {
					return false;
				}
				return true;
			}
		});
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Command createDeleteCommand(GroupRequest request) {
		List<?> editParts = request.getEditParts();
		// Every selected part's policy receives the same request, so answering only from the first
		// part's host builds the command once instead of once per part.
		if (editParts.get(0) != getHost()) {
			return null;
		}
		List<IMFElement> modelElems = new ArrayList<IMFElement>(
				editParts.size());
		for (EditPart editPart : (List<EditPart>) editParts) {
			IMFElement elem = (IMFElement) editPart.getModel();
			// One non-deletable element blocks the whole group: if a cell and a sub-page are
			// selected together, nothing is deleted.
			if (!PREDICATES.get(elem.getPublicType()).evaluate(elem)) {
				return null;
			}
			modelElems.add(elem);
		}
		return new DeleteCommand(modelElems);
	}

}
