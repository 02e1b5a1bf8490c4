/*
 * Applies edits to a component's sub-units by turning each edit description into change infos,
 * which the superclass then applies. A new sub-unit is created from its sub-unit type's element
 * name, filled from the edit info and added under the edited element. An existing sub-unit gets a
 * change info for a changed name, changes reported by each of its property values, and a change
 * for a differing graphical comment.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.ui.commands.AbstractEditChildrenCommand;
import com.cyderex.ide.core.WebMLCommentProvider;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.ui.dialogs.ChangeWebMLCommentInfo;
import com.cyderex.ide.ui.dialogs.EditSubUnitsHelper;
import com.cyderex.ide.ui.dialogs.EditUnitProperty;
import com.cyderex.ide.units.core.ISubPluginType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;

public class EditComponentParametersCommand extends AbstractEditChildrenCommand {
	/**
	 * Deferred creation of one sub-unit under element. The sub-unit is built only when
	 * getOperations is called.
	 */
	private static final class CreateSubUnitInfo implements IChangeInfo {
		private final EditSubUnitsHelper.EditSubUnitInfo editSubUnitInfo;
		protected final IMFElement element;

		private CreateSubUnitInfo(IMFElement element, EditSubUnitsHelper.EditSubUnitInfo editSubUnitInfo) {
			this.element = element;
			this.editSubUnitInfo = editSubUnitInfo;
		}

		/**
		 * Creates and fills the sub-unit and appends it to newCreatedChildren. It returns the
		 * add-node operations for placing it under element; childrenToRemove is left untouched.
		 */
		public final RedoUndoOperations getOperations(IMFRootElement rootElement, List<IMFElement> newCreatedChildren, List<IMFElement> childrenToRemove) {
			ISubPluginType subUnitType = editSubUnitInfo.getSubUnitType();
			RedoUndoOperations operations = new RedoUndoOperations();
			IMFElement newChild = createSubUnit(subUnitType.getElementName());
			editSubUnitInfo.fill(newChild);
			newCreatedChildren.add(newChild);
			operations.addAll(getAddNodeOperations(newChild, element, rootElement));
			return operations;
		}
	}

	public EditComponentParametersCommand(IMFElement selectedElement, List<? extends EditMFChildInfo> editChildInfoList, String subUnitTag) {
		// The raw List cast lets the subtype list pass as the superclass's list type. subUnitTag
		// is passed through and the other arguments are null.
		super(selectedElement, (List) editChildInfoList, null, subUnitTag, null, null);
	}

	@Override protected IChangeInfo buildCreateChildInfo(IMFElement element, EditMFChildInfo editChildInfo) {
		// The cast expects every edit info to be an EditSubUnitInfo.
		return new CreateSubUnitInfo(element, (EditSubUnitsHelper.EditSubUnitInfo) editChildInfo);
	}

	@Override protected List<? extends IChangeInfo> computeChanges(IMFElement child, EditChildInfo editChildInfo) {
		return doComputeChanges((ISubUnit) child, (EditSubUnitsHelper.EditSubUnitInfo) editChildInfo, getRootElement());
	}

	/**
	 * Asserts that both arguments are non-null and that the ids match. It then adds a rename
	 * change only when the name differs.
	 */
	private final static List<IChangeInfo> doComputeChanges(ISubUnit subUnit, EditSubUnitsHelper.EditSubUnitInfo editSubUnitInfo, IMFRootElement rootElement) {
		Assert.isNotNull(subUnit);
		Assert.isNotNull(editSubUnitInfo);
		Assert.isTrue(subUnit.valueOf("@id").equals(editSubUnitInfo.getId()));
		List<IChangeInfo> res = new ArrayList<>();
		if (!subUnit.valueOf("@name").equals(editSubUnitInfo.getName())) {
			res.add(new ChangeAttributeInfo(subUnit, "name", editSubUnitInfo.getName()));
		}
		for (EditUnitProperty.IValue<?> propertyValue : editSubUnitInfo.getPropertyValues()) {
			Collection<? extends IChangeInfo> changes = propertyValue.computeChanges(subUnit);
			if (changes != null && !changes.isEmpty()) {
				res.addAll(changes);
			}
		}
		// Reads the current comment as a string through the root's graphical comment path.
		// Whitespace-only text counts as empty, so an existing "  " compared with an edited ""
		// produces no comment change.
		String txt = StringUtils.defaultIfEmpty(subUnit.valueOf("string(" + WebMLCommentProvider.INSTANCE.getGraphicalCommentXPath(rootElement) + ")"), "");
		txt = StringUtils.isWhitespace(txt) ? "" : txt;
		if (!txt.equals(editSubUnitInfo.getComment())) {
			((List) res).add(new ChangeWebMLCommentInfo(subUnit, editSubUnitInfo.getComment(), rootElement));
		}

		return res;
	}

	private final static ISubUnit createSubUnit(String elementName) {
		// Sub-units are created through the "webml" model factory as generic elements with the
		// given element name.
		return (ISubUnit) MFRegistry.getModelFactory("webml").createGenericElement(ISubUnit.class, elementName);
	}
}
